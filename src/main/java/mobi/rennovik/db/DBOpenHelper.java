/*
 * Creates the SQLite file that holds the appInfo history table at schema version 1 and rebuilds
 * that table on upgrade.
 */
package mobi.rennovik.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper{

	public DBOpenHelper(Context context) {
		super(context, "uninstaller.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLite does not enforce varchar lengths, so longer titles still fit.
		db.execSQL("CREATE TABLE appInfo(_id integer primary key autoincrement,"
				+ "icon blob," +
				"packageName varchar(20)," +
				"title varchar(20)," +
				"time varchar(20)," +
				"timeMillis integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		 String sql = "DROP TABLE IF EXISTS " + "appInfo"; 
		 // Upgrading discards all stored history and recreates an empty table.
		 db.execSQL(sql);
         onCreate(db);
		
	}

}
