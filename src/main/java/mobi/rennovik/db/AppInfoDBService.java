/*
 * Stores a record of each app in a local SQLite table "appInfo" and reads those records back as an
 * uninstall history. Every method gets a database handle from the shared helper, runs one
 * statement or query, and closes the handle before returning, so callers never hold a connection
 * between calls. save turns the app's icon into PNG bytes through drawable2Bitmap and stamps the
 * current time. update rewrites title and times in place, and getUninstallHistoryData and
 * getTimeRecord rebuild AppInfo or AppTimes values from stored rows.
 */
package mobi.rennovik.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import mobi.rennovik.common.app.AppInfo;
import mobi.rennovik.uninstallerpro.Utils;

public class AppInfoDBService {
	/**
	 * Every method takes its own database handle from this helper and closes it before returning.
	 */
	private DBOpenHelper dbOpenHelper;

	public AppInfoDBService(Context context) {
		this.dbOpenHelper = new DBOpenHelper(context);
	}

	public void save(AppInfo appInfo) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		String packageName = appInfo.getPackageInfo().packageName;
		// The icon becomes a bitmap and then PNG bytes for the blob column; PNG is lossless, so
		// the quality of 100 has no effect.
		Bitmap bitmap = drawable2Bitmap(appInfo.getIcon());
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		bitmap.compress(CompressFormat.PNG, 100, os);
		// Nothing checks for an existing row, so saving the same package twice leaves two rows;
		// getTimeRecord then picks the newest by timeMillis.
		db.execSQL(
				"insert into appInfo(icon,packageName,title,time,timeMillis) values(?,?,?,?,?)",
				new Object[] { os.toByteArray(), packageName,
						appInfo.getTitleWithVersion(), Utils.getNowTime(),Utils.getNowTimeMillis() });
		db.close();

	}

	public Bitmap drawable2Bitmap(Drawable drawable) {
		// Translucent drawables get ARGB_4444 so their alpha survives, while opaque ones use
		// RGB_565, which has no alpha channel; both take two bytes per pixel.
		Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Config.ARGB_4444
				: Config.RGB_565;
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), config);
		Canvas canvas = new Canvas(bitmap);
		// Bounds must match the bitmap before drawing, because a drawable paints only inside its
		// bounds.
		drawable.setBounds(new Rect(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight()));
		drawable.draw(canvas);
		return bitmap;
	}

	public void delete(String packageName) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		// Removes every row of the package, including duplicates left by repeated saves.
		db.execSQL("delete from appInfo where packageName=?",
				new Object[] { packageName });
		db.close();
	}

	/**
	 * Rewrites all rows for the package. The time columns get the first installed time here, while
	 * save writes the current time.
	 */
	public void update(AppInfo appInfo) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		String packageName = appInfo.getPackageInfo().packageName;
		db.execSQL("update appInfo set title=?,time=?,timeMillis=? where packageName=?",
				new Object[] { appInfo.getTitleWithVersion(), appInfo.getFormattedFirstInstalledTime(),
						appInfo.getFirstInstalledTime(), packageName });
		db.close();

	}

	public List<AppInfo> getUninstallHistoryData() {
		List<AppInfo> arrayList = new ArrayList<AppInfo>();
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		// No selection or ordering is passed, so all rows and columns come back in whatever order
		// SQLite returns them.
		Cursor cursor = db.query("appInfo", null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			String pkgName = cursor.getString(cursor
					.getColumnIndex("packageName"));
			// Decodes the PNG blob written by save back into a drawable.
			Drawable icon = Drawable.createFromStream(new ByteArrayInputStream(
					cursor.getBlob(cursor.getColumnIndex("icon"))), null);
			String title = cursor.getString(cursor
					.getColumnIndex("title"));
			String time = cursor.getString(cursor
					.getColumnIndex("time"));
			long timeMillis = cursor.getLong(cursor
					.getColumnIndex("timeMillis"));
			arrayList.add(new AppInfo(pkgName, icon, title, time, timeMillis));
		}
		cursor.close();
		db.close();
		return arrayList;
	}

	/**
	 * The time of the newest row of the package, or null when it has none.
	 */
	public AppTimes getTimeRecord(String packageName) {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		// Sorting by timeMillis descending and keeping one row picks the newest: with rows at 1000
		// and 2000 the 2000 row is returned.
		Cursor cursor = db.rawQuery(
				"select time,timeMillis from appInfo where packageName=? order by timeMillis desc limit 1",
				new String[] { packageName });
		AppTimes appTimes = null;
		if (cursor.moveToFirst()) {
			appTimes = new AppTimes(cursor.getString(0), cursor.getLong(1));
		}
		cursor.close();
		db.close();
		return appTimes;
	}

	public static class AppTimes {
		private String timeStr;
		private long timeLong;

		AppTimes(String timeStr, long timeLong) {
			this.timeStr = timeStr;
			this.timeLong = timeLong;
		}

		public String getTimeStr() {
			return timeStr;
		}

		public long getTimeLong() {
			return timeLong;
		}
	}

	public long getCount() {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select count(*) from appInfo", null);
		// count(*) always yields exactly one row, so moving to it without a check is enough; an
		// empty table gives 0.
		cursor.moveToFirst();
		long lcount = cursor.getLong(0);
		cursor.close();
		db.close();
		return lcount;
	}
}
