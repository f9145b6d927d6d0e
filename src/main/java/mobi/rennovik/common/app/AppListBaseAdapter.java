/*
 * Backs an app ListView with two lists: the caller's list, which holds the rows on screen, and a
 * full copy that filtering never shrinks. add, remove and clear change both lists. filter rebuilds
 * the visible list from the full one. sort orders both lists by the chosen type, so a later filter
 * keeps that order. Every change ends in notifyDataSetChanged, so callers need not refresh the
 * view themselves.
 */
package mobi.rennovik.common.app;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Shows the list it is given, in place: filter, sort, add, remove and clear change that list. All
 * apps, whatever the filter, stay in a second list, which the detail loaders walk.
 */
public abstract class AppListBaseAdapter extends BaseAdapter {

	/**
	 * The list passed in is kept by reference and changed in place, so the caller's list always
	 * matches the rows shown.
	 */
	private List<AppInfo> mAppList;
	/**
	 * Package-private so the loaders in AppManager can walk every app, filtered out or not.
	 */
	final List<AppInfo> mAllAppList;
	// -1 keeps the order the list came in
	private int mSortType = -1;
	private String mKeyword = "";

	public AppListBaseAdapter(Context context, List<AppInfo> appList) {
		mAppList = appList;
		// A separate copy, so clearing the visible list during a filter never loses apps.
		mAllAppList = new ArrayList<AppInfo>(appList);
	}

	@Override
	public int getCount() {
		return mAppList.size();
	}

	@Override
	public Object getItem(int position) {
		return mAppList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void add(AppInfo appInfo) {
		mAllAppList.add(appInfo);
		// A new app shows only if it matches the current keyword, but it always joins the full
		// list.
		if (matches(appInfo)) {
			mAppList.add(appInfo);
		}
		// Sorting again puts the new app in place and also notifies the view.
		sort();
	}

	public void remove(String packageName) {
		// Only the package name is filled in, which is enough because AppInfo equality compares
		// package names.
		AppInfo appInfo = new AppInfo(packageName, null, null, null, 0);
		mAllAppList.remove(appInfo);
		mAppList.remove(appInfo);
		notifyDataSetChanged();
	}

	public void clear() {
		mAllAppList.clear();
		mAppList.clear();
		notifyDataSetChanged();
	}

	public int getCurrentSortType() {
		return mSortType;
	}

	/**
	 * 0 name A to Z, 1 install date newest first, 2 size largest first, 3 size smallest first.
	 */
	public void sort(int sortType) {
		mSortType = sortType;
		sort();
	}

	public void sort() {
		// With no sort chosen the lists keep their order, but the view is still notified.
		if (mSortType >= 0) {
			Comparator<AppInfo> comparator = new Comparator<AppInfo>() {
				@Override
				public int compare(AppInfo a, AppInfo b) {
					switch (mSortType) {
					case 1:
						// The arguments are swapped for a descending order: install times 3000,
						// 2000 and 1000 come out in that order.
						return compareLong(b.getFirstInstalledTime(), a.getFirstInstalledTime());
					case 2:
						return compareLong(b.getAppSize(), a.getAppSize());
					case 3:
						return compareLong(a.getAppSize(), b.getAppSize());
					default:
						// Type 0 and any unknown type fall back to the name, ignoring case, so
						// "alpha" comes before "Beta".
						return a.getAppName().compareToIgnoreCase(b.getAppName());
					}
				}
			};
			Collections.sort(mAllAppList, comparator);
			// Sorting the full list as well means a filter rebuilt from it comes out already in
			// order.
			Collections.sort(mAppList, comparator);
		}
		notifyDataSetChanged();
	}

	// Long.compare needs API 19
	private static int compareLong(long x, long y) {
		return x < y ? -1 : (x == y ? 0 : 1);
	}

	/**
	 * Keeps the apps whose name holds the keyword, ignoring case; an empty keyword keeps all.
	 */
	public void filter(String keyword) {
		// The keyword is lowercased once here, so matches() lowercases only the name: "LP" becomes
		// "lp" and matches "Alpha" and "Alps".
		mKeyword = keyword.toLowerCase(Locale.getDefault());
		// The rebuild walks the full list, which is kept sorted, so the result is in the current
		// sort order.
		mAppList.clear();
		for (AppInfo appInfo : mAllAppList) {
			if (matches(appInfo)) {
				mAppList.add(appInfo);
			}
		}
		notifyDataSetChanged();
	}

	private boolean matches(AppInfo appInfo) {
		// An empty keyword is contained in every name, so it keeps all apps.
		return appInfo.getAppName().toLowerCase(Locale.getDefault()).contains(mKeyword);
	}
}
