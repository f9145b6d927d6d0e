/*
 * Reads the installed packages and turns each user app into an AppInfo, dropping system apps and
 * this app. The lists are built quickly with the default activity icon and size 0. The load
 * methods later fill in the real icon and APK size, app by app, and call back after each app so
 * the screen can refresh. Other helpers count the apps, sum their APK sizes, list the packages of
 * recent tasks and launch an app.
 */
package mobi.rennovik.common.app;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the installed user apps: no system apps and not this app. Icons and sizes are slow to
 * read, so the lists come with the default icon and the loaders fill in the rest.
 */
public class AppManager {

	/**
	 * The most recent tasks asked for in one call.
	 */
	private static final int MAX_RECENT_TASKS = 100;

	public interface OnAppInfoChangedListener {
		void onAppInfoChanged();
	}

	public interface OnAppIconLoadListener {
		void onAppIconLoading();
	}

	public static List<AppInfo> getInstalledAppList2(Context context) {
		List<AppInfo> list = new ArrayList<AppInfo>();
		// Flag 0 asks for no extra package details; the applicationInfo used below is read from
		// each result.
		for (PackageInfo packageInfo : context.getPackageManager().getInstalledPackages(0)) {
			AppInfo appInfo = createAppInfo(context, packageInfo);
			if (appInfo != null) {
				list.add(appInfo);
			}
		}
		return list;
	}

	/**
	 * Returns null for a system app or this app.
	 */
	private static AppInfo createAppInfo(Context context, PackageInfo packageInfo) {
		ApplicationInfo ai = packageInfo.applicationInfo;
		// A package with no applicationInfo, a system app or this app's own package is left out.
		if (ai == null || (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0
				|| packageInfo.packageName.equals(context.getPackageName())) {
			return null;
		}
		PackageManager pm = context.getPackageManager();
		// The label is read now, but the icon is the shared default until loadAppInfo or
		// loadAppIcons replaces it.
		return new AppInfo(packageInfo, ai.loadLabel(pm).toString(), pm.getDefaultActivityIcon());
	}

	public static AppInfo createAppInfoCompletely(Context context, PackageInfo packageInfo,
			OnAppInfoChangedListener listener) {
		AppInfo appInfo = createAppInfo(context, packageInfo);
		// For a package that is left out, null comes back and the listener is not called.
		if (appInfo != null) {
			loadAppInfo(context, appInfo);
			listener.onAppInfoChanged();
		}
		return appInfo;
	}

	private static void loadAppInfo(Context context, AppInfo appInfo) {
		ApplicationInfo ai = appInfo.getPackageInfo().applicationInfo;
		appInfo.setIcon(ai.loadIcon(context.getPackageManager()));
		appInfo.setAppSize(getApkSize(ai));
	}

	private static long getApkSize(ApplicationInfo ai) {
		// The size is the length of the APK file at sourceDir only, not data or cache; with no
		// sourceDir it is 0.
		return ai.sourceDir == null ? 0 : new File(ai.sourceDir).length();
	}

	/**
	 * Loads the icon and size of every app the adapter holds, shown or filtered out.
	 */
	public static void loadAppListInfoCompletely(Context context, AppListBaseAdapter adapter,
			OnAppInfoChangedListener listener) {
		// The loop walks a copy, so a filter, add or remove on the adapter while loading cannot
		// disturb it; the listener fires once per app.
		for (AppInfo appInfo : new ArrayList<AppInfo>(adapter.mAllAppList)) {
			loadAppInfo(context, appInfo);
			listener.onAppInfoChanged();
		}
	}

	public static void loadAppIcons(Context context, ListView listView,
			OnAppIconLoadListener listener) {
		// The ListView's adapter must be an AppListBaseAdapter, or this cast throws.
		AppListBaseAdapter adapter = (AppListBaseAdapter) listView.getAdapter();
		PackageManager pm = context.getPackageManager();
		for (AppInfo appInfo : new ArrayList<AppInfo>(adapter.mAllAppList)) {
			appInfo.setIcon(appInfo.getPackageInfo().applicationInfo.loadIcon(pm));
			listener.onAppIconLoading();
		}
	}

	/**
	 * The apps of the recent tasks, known by package name only.
	 */
	public static List<AppInfo> getRecentAppInfos(Context context) {
		List<AppInfo> list = new ArrayList<AppInfo>();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Each task gives a package-only AppInfo. Nothing removes duplicates, so a package with
		// several tasks appears several times.
		for (ActivityManager.RecentTaskInfo task : am.getRecentTasks(MAX_RECENT_TASKS, 0)) {
			ComponentName component = task.baseIntent.getComponent();
			// Tasks whose base intent names no component are skipped.
			if (component != null) {
				list.add(new AppInfo(component.getPackageName(), null, null, null, 0));
			}
		}
		return list;
	}

	public static int getAppAmount(Context context) {
		// Each call reads and labels every package again; nothing is cached.
		return getInstalledAppList2(context).size();
	}

	public static long getAppStorageSize(Context context) {
		long size = 0;
		for (AppInfo appInfo : getInstalledAppList2(context)) {
			// The total is the sum of the APK file lengths, so 2000 and 10 bytes give 2010.
			size += getApkSize(appInfo.getPackageInfo().applicationInfo);
		}
		return size;
	}

	public static void launchApp(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		// A package with no launcher activity has no launch intent, so nothing is started.
		if (intent != null) {
			context.startActivity(intent);
		}
	}
}
