/*
 * Answers questions about apps' leftover storage paths, using a bundled SQLite table that maps
 * package names to app names and to paths relative to external storage. initSync must run first:
 * it copies the table out of the db.zip asset into app files storage, extracts it again when the
 * asset's version is above the one saved in default shared preferences, and sets mDbManager. Until
 * then every lookup returns null or false. Lookups combine table rows with PackageManager checks
 * of which packages are installed and File checks of which paths exist.
 */
package mobi.rennovik.uninstallerpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipException;

import mobi.rennovik.db.AppInfoDBService;

public class PathManager {

	public interface Callbacks{
		void DBInited(boolean isInited);
	}

	static final String DBNAME = "package_path";
	/**
	 * Initialised by calling getExternalStorageDirPath while the field is still null, so the root
	 * is read once at class load and then cached.
	 */
	static String SDCARD_PATH = getExternalStorageDirPath();
	/**
	 * Null until initSync opens the database; each query method checks it first.
	 */
	AppInfoDBService mDbManager = null;

	Callbacks mCallback;

	Context mContext;
	

	public PathManager(Context ctx,  Callbacks c){
		mContext = ctx;
		mCallback = c;
	}
	
	

	public static String getExternalStorageDirPath() {
		if (SDCARD_PATH == null) {
			File sdCardDir = Environment.getExternalStorageDirectory();
			SDCARD_PATH = sdCardDir.getAbsolutePath();
		}
		return SDCARD_PATH;
	}

	public static boolean isSDCardMounted(Context context) {
		// If the storage was mounted on, SD card exists.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
			return true;
		return false;
	}

	/**
	 * Joins a relative path onto the cached root, for example "a/b" becomes root + "/a/b".
	 */
	public static String getFullPath(String path) {
		return SDCARD_PATH + File.separator + path;
	}

	boolean isPathExist(String path) {
		String p = SDCARD_PATH + File.separator + path;
		File f = new File(p);
		return f.exists();
	}

	/**
	 * getPackageInfo throws for an unknown package, so any exception is read as not installed.
	 */
	boolean isPackageNameInstalled(String pname) {
		PackageManager pm = mContext.getPackageManager();
		try {
			pm.getPackageInfo(pname, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Uses the app name in column 1 of the first row for the package; null when there are no rows.
	 */
	public String getAppNameFromUninstalledPackageName(String pname) {
		if (pname == null || mDbManager == null) {
			return null;
		}
		String appName = null;
		ArrayList<String[]> list = mDbManager.getPathFromPackageName(pname);
		if (list != null && list.size() > 0) {
			appName = list.get(0)[1];
		}
		return appName;
	}

	public String getAppNameFromPath(String path) {
		if (path == null || mDbManager == null) {
			return null;
		}
		String appName = null;
		ArrayList<String[]> list = mDbManager.getPackageNameFromPath(path);
		if (list != null && list.size() > 0) {
			appName = list.get(0)[1];
		}
		return appName;
	}

	/**
	 * Rows looked up by path hold the package name in column 0 and the app name in column 1.
	 */
	public String getPackageNameFromPath(String path) {
		if (path == null || mDbManager == null) {
			return null;
		}
		String packageName = null;
		ArrayList<String[]> list = mDbManager.getPackageNameFromPath(path);
		Utils.log("pathlist : " + list + ", size() = " + (list != null ? list.size() : 0));
		if(list != null && list.size() > 0){
			packageName = list.get(0)[0];
		}
		return packageName;
	}

	/**
	 * Builds the paths to offer once pname is gone.
	 */
	public ArrayList<String> getPathForUninstalledPackageName(
			String pname) {
		if (pname == null || mDbManager == null) {
			return null;
		}

		ArrayList<String> pathList = new ArrayList<String>();
		ArrayList<String[]> dbPathList = mDbManager
				.getPathFromPackageName(pname);
		if (dbPathList != null) {
			for (int i = 0; i < dbPathList.size(); i++) {
				String[] dbPath = dbPathList.get(i);
				// A row whose column 3 is "0" is kept only if its path exists on storage.
				if (dbPath[3].equals("0")) {
					if (isPathExist(dbPath[2])) {
						pathList.add(dbPath[2]);
					}
				} else {
					// Any other row is kept, whether or not the path exists, unless some different
					// package listed for the same path is still installed; for example a path also
					// listed for an installed package is dropped.
					ArrayList<String[]> packageList = mDbManager
							.getPackageNameFromPath(dbPath[2]);
					boolean ask = true;
					if (packageList != null) {
						for (int j = 0; j < packageList.size(); j++) {
							String[] oldPkg = packageList.get(j);
							String newPackageName = oldPkg[0];
							if (!newPackageName.equals(pname)) {
								if (isPackageNameInstalled(newPackageName)) {
									ask = false;
									break;
								}
							}
						}
					}
					if (ask) {
						pathList.add(dbPath[2]);
					}
				}
			}
		}
		return pathList;
	}
	
	/**
	 * True only when the table lists the path for at least one package and none of those packages
	 * is installed; unknown paths give false.
	 */
	public boolean isResidualPath(String path){
		if (path == null || mDbManager == null) {
			return false;
		}
		
		ArrayList<String[]> packageList = mDbManager.getPackageNameFromPath(path);
		if(packageList != null && packageList.size() > 0){
			boolean hasInstalled = false;
			
			for(int i = 0; i < packageList.size(); i++){
				String[] oldPkg = packageList.get(i);
				String pname = oldPkg[0];
				if(isPackageNameInstalled(pname)){
					hasInstalled = true;
					break;
				}
			}
			
			if(!hasInstalled){
				return true;					
			}
			
		}
		
		
		return false;
	}
	




	/**
	 * Returns true only when mDbManager is set, on this call or an earlier one.
	 */
	public boolean initSync() {
		boolean ret = false;
		String fullpath = mContext.getFilesDir() + File.separator
				+ DBNAME;
		File out = new File(fullpath);
		SQLiteDatabase db = null;
		try {
			InputStream in = mContext.getAssets().open("db.zip");
			if (!out.exists()) {
				out.createNewFile();
				final FileOutputStream toFile = new FileOutputStream(out);
				int version = ZipUtils.upZipFile(in, toFile);
				// A version below 1 returns false before the database is opened.
				if(version < 1){
					return ret;
				}
				db = mContext.openOrCreateDatabase(fullpath, Context.MODE_PRIVATE, null);
				if(db != null){
					mDbManager = new AppInfoDBService(mContext, db);
					setDbVersion(mContext, version);
				}else{
					setDbVersion(mContext, 0);
				}
				in.close();
			} else {
				// getZipVersion closes the asset stream, which is why the replacement branch opens
				// db.zip again.
				int version = ZipUtils.getZipVersion(in);
				in.close();
				int db_version = getDbVersion(mContext);
				// The saved version defaults to 0, so a cleared preference forces extraction
				// again; for example saved 3 and asset 4 replace the file and save 4.
				if (db_version >= version) {
					db = mContext.openOrCreateDatabase(fullpath, Context.MODE_PRIVATE, null);
					if(db != null){
						mDbManager = new AppInfoDBService(mContext, db);
					}
				} else {
					//replace old db
					InputStream newzip = mContext.getAssets().open("db.zip");
					if (out.delete()) {
						out.createNewFile();
						final FileOutputStream newout = new FileOutputStream(
								out);
						ZipUtils.upZipFile(newzip, newout);
						newout.close();
					}
					newzip.close();
					db = mContext.openOrCreateDatabase(fullpath, Context.MODE_PRIVATE, null);
					if(db != null){
						mDbManager = new AppInfoDBService(mContext, db);
						setDbVersion(mContext, version);
					}else{
						setDbVersion(mContext, 0);
					}
				}
			}
			
		} catch (FileNotFoundException e) {
			// Failures are only logged; the result then depends on whether mDbManager was set.
			e.printStackTrace();
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(mDbManager != null){
			ret = true;
		}
		return ret;
	}

	public static void setDbVersion(Context context, int version){
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		sharedPreferences.edit().putInt("setting_my_db_version", version).commit();
	}
	
	public static int getDbVersion(Context context){
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sharedPreferences.getInt("setting_my_db_version", 0);
	}

}
