/*
 * Holds what the app lists show for one package: label, title with version, icon, APK size,
 * install time and the checked state. The install constructor reads a PackageInfo and leaves icon
 * and size for the loaders to fill later. The history constructor keeps a bare package name with a
 * given title and removal time. Equality and hashing use only the package name, so a bare AppInfo
 * can find a full one in a list.
 */
package mobi.rennovik.common.app;

import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;

import java.text.DateFormat;
import java.util.Date;

import mobi.rennovik.uninstallerpro.Utils;

/**
 * One app as the lists show it. Two AppInfos are equal when they name the same package.
 */
public class AppInfo {

	private PackageInfo packageInfo;
	private String appName;
	private String titleWithVersion;
	private Drawable icon;
	private long appSize;
	private long firstInstalledTime;
	private String formattedFirstInstalledTime;
	private boolean selected;
	private String lastUseTimeStr;
	private long lastUseTimeLong;

	public AppInfo(PackageInfo packageInfo, String appName, Drawable icon) {
		this.packageInfo = packageInfo;
		this.appName = appName;
		// A missing versionName leaves the bare label; otherwise label "Notes" and version "1.0"
		// give "Notes 1.0".
		this.titleWithVersion = packageInfo.versionName == null ? appName
				: appName + " " + packageInfo.versionName;
		this.icon = icon;
		this.firstInstalledTime = packageInfo.firstInstallTime;
		// The date is formatted once, here, in the default locale's date style, so later lookups
		// just read the string.
		this.formattedFirstInstalledTime = DateFormat.getDateInstance().format(
				new Date(firstInstalledTime));
	}

	/**
	 * A row of the uninstall history: the time is when the app was removed.
	 */
	public AppInfo(String packageName, Drawable icon, String title, String time, long timeMillis) {
		// Only packageName is set, which is all that equality, hashing and getPackageName need.
		this.packageInfo = new PackageInfo();
		this.packageInfo.packageName = packageName;
		this.appName = title;
		this.titleWithVersion = title;
		this.icon = icon;
		// In a history row the install-time fields hold the removal time and its text, so the same
		// row views show it.
		this.formattedFirstInstalledTime = time;
		this.firstInstalledTime = timeMillis;
	}

	public PackageInfo getPackageInfo() {
		return packageInfo;
	}

	public String getPackageName() {
		return packageInfo.packageName;
	}

	public String getAppName() {
		return appName;
	}

	public String getTitleWithVersion() {
		return titleWithVersion;
	}

	public String getAppNameWithVersion() {
		// Gives the same string as getTitleWithVersion.
		return titleWithVersion;
	}

	public Drawable getIcon() {
		return icon;
	}

	void setIcon(Drawable icon) {
		this.icon = icon;
	}

	long getAppSize() {
		return appSize;
	}

	void setAppSize(long appSize) {
		this.appSize = appSize;
	}

	public String getFormattedAppSize() {
		return Utils.formatSize(appSize);
	}

	public long getFirstInstalledTime() {
		return firstInstalledTime;
	}

	public String getFormattedFirstInstalledTime() {
		return formattedFirstInstalledTime;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setLastUseTimeStr(String lastUseTimeStr) {
		this.lastUseTimeStr = lastUseTimeStr;
	}

	public long getLastUseTimeLong() {
		return lastUseTimeLong;
	}

	public void setLastUseTimeLong(long lastUseTimeLong) {
		this.lastUseTimeLong = lastUseTimeLong;
	}

	@Override
	public boolean equals(Object o) {
		// This lets the adapter's remove() and other list lookups use an AppInfo built from a
		// package name alone as the key.
		return o instanceof AppInfo
				&& getPackageName().equals(((AppInfo) o).getPackageName());
	}

	@Override
	public int hashCode() {
		// Kept consistent with equals: same package, same hash.
		return getPackageName().hashCode();
	}
}
