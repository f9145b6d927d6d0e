/*
 * Lists installed apps ordered by last use, starts an uninstall when one is tapped, and saves the
 * tapped app through AppInfoDBService once its removal is seen. A background AsyncTask builds the
 * list, then binds an adapter and starts a low-priority thread that loads icons. A package
 * broadcast receiver forwards added or removed package names to mHandler, which changes the
 * adapter; icon and app-info callbacks also post to mHandler to redraw the list. The tapped app
 * stays in currentAppInfo: its removal broadcast sets isUninstalled, and the next onResume saves
 * it and clears both.
 */
package mobi.rennovik.uninstallerpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.List;

import mobi.rennovik.common.app.AppInfo;
import mobi.rennovik.common.app.AppListBaseAdapter;
import mobi.rennovik.common.app.AppManager;
import mobi.rennovik.db.AppInfoDBService;

public class AppUsageFragment extends SherlockFragment
		implements AppManager.OnAppIconLoadListener, AppManager.OnAppInfoChangedListener {

	/**
	 * Message codes dispatched by mHandler; they must stay distinct.
	 */
	private static final int REFRESH_APP_LIST = 1;
	private static final int NOTIFY_DATASET_CHANGED = 2;
	private static final int PACKAGE_ADDED_MSG_ID = 3;
	private static final int PACKAGE_REMOVED_MSG_ID = 4;
	public static final String PACKAGE_NAME = "PackageName";

	private LinearLayout mProgressBar;
	private ArrayList<AppInfo> mArrayList;

	private ListView mListView;
	private Context mContext;
	private AppUsageAdapter mAdapter;
	private AppInfoDBService dbService;
	private AppInfo currentAppInfo ;

	/**
	 * Built with the default constructor, so messages run on the looper of the thread that
	 * constructs the fragment; every adapter change from broadcasts and loader callbacks goes
	 * through here.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_APP_LIST:
				refreshAppList();
				break;
			case NOTIFY_DATASET_CHANGED: {
				mAdapter.notifyDataSetChanged();
				break;
			}
			case PACKAGE_ADDED_MSG_ID: {
				// mAdapter is null until the first load binds it, so package broadcasts that
				// arrive earlier are dropped.
				if (mAdapter != null) {
					Bundle data = msg.getData();
					String packageName = data.getString(PACKAGE_NAME);
					try {
						PackageManager pm = mContext.getPackageManager();
						// The PackageInfo, including requested permissions, is turned into a full
						// AppInfo; this fragment gets its icon and info callbacks.
						PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
						AppInfo appInfo = AppManager.createAppInfoCompletely(mContext, packageInfo,	AppUsageFragment.this);
						if (appInfo != null) {
							mAdapter.add(appInfo);
						}
					} catch (PackageManager.NameNotFoundException e) {
						// getPackageInfo throws when the name is no longer installed; the list is
						// then left unchanged.
						e.printStackTrace();
					}

				}
			}
				break;
			case PACKAGE_REMOVED_MSG_ID: {
				Bundle data = msg.getData();
				String packageName = data.getString(PACKAGE_NAME);
				if (mAdapter != null) {
					mAdapter.remove(packageName);
					// Only flags a match with the last tapped app; the save itself waits for
					// onResume.
					if(currentAppInfo != null){
						if(packageName.equals(currentAppInfo.getPackageName())){
							isUninstalled = true;
						}
					}
					
				}
			}

				break;
			}
		}

	};

	private void refreshAppList() {
		listInstalledAppsInAsyncTask();
	}

	public static AppUsageFragment newInstance() {
		return new AppUsageFragment();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onCreateView, so each view lifetime registers the
		// receiver exactly once.
		mContext.unregisterReceiver(broadcastReceiver);
	}
	
	private boolean isUninstalled = false;

	@Override
	public void onResume() {
		super.onResume();
		// Both flags are cleared after saving, so one uninstall is saved once.
		if(isUninstalled){
			if(currentAppInfo != null){
				AppInfoDBService historyService = new AppInfoDBService(mContext);
				historyService.save(currentAppInfo);
				isUninstalled = false;
				currentAppInfo = null;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Activity is kept as the context for the package manager, the database, the receiver
		// and the adapter.
		mContext = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_appusage, container, false);

		mListView = (ListView) view.findViewById(R.id.task_listview);
		mProgressBar = (LinearLayout) view.findViewById(R.id.app_usage_loading_progress_bar);
		listInstalledAppsInAsyncTask();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: URI, so without this scheme the filter matches none
		// of them.
		intentFilter.addDataScheme("package");
		mContext.registerReceiver(broadcastReceiver, intentFilter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Overwritten on every tap, so only the most recently tapped app can be saved
				// after removal.
				currentAppInfo = (AppInfo) mAdapter.getItem(position);
				if (currentAppInfo != null){
					String packageName = currentAppInfo.getPackageName();
					Utils.uninstallPackage(mContext, packageName);
				}
			}
		});

		return view;
	}

	private void loadAppIconsInThread() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				AppManager.loadAppIcons(mContext, mListView, AppUsageFragment.this);
			}
		});
		// Minimum priority keeps icon loading from competing with the UI; progress comes back
		// through onAppIconLoading.
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	private void listInstalledAppsInAsyncTask() {
		new ListInstalledAppsAsyncTask().execute();
	}

	private void bindDataToList() {
		// Each completed load replaces the adapter, discarding any filter applied to the old one.
		mAdapter = new AppUsageAdapter(mContext, mArrayList);
		mListView.setAdapter(mAdapter);
		loadAppIconsInThread();
	}

	/**
	 * Runs on the AsyncTask worker thread. Example: A has no record and is not recent, B has
	 * stored time 500, C has 200; the result is [A, C, B].
	 */
	private List<AppInfo> initData() {
		mArrayList = new ArrayList<AppInfo>();

		// 有使用记录的应用，按上次使用时间递增排序，排在无记录的应用之后
		List<AppInfo> usedApps = new ArrayList<AppInfo>();

		// 最近使用应用
		List<AppInfo> recentApps = AppManager.getRecentAppInfos(mContext);
		// 市场下载或者安装的应用
		List<AppInfo> downloadApps = AppManager.getInstalledAppList2(mContext);
		dbService = new AppInfoDBService(mContext);

		if (downloadApps != null) {
			for (AppInfo appInfo : downloadApps) {
				// A stored time record takes precedence over membership in the recent-apps list.
				AppInfoDBService.AppTimes appTime = dbService.getTimeRecord(appInfo.getPackageName());
				if (appTime != null) {
					appInfo.setLastUseTimeStr(appTime.getTimeStr());
					appInfo.setLastUseTimeLong(appTime.getTimeLong());
				} else {
					// Relies on AppInfo equality; a recent app without a record is stamped with
					// the current time.
					if (recentApps.contains(appInfo)) {
						appInfo.setLastUseTimeStr(Utils.getNowTime());
						appInfo.setLastUseTimeLong(Utils.getNowTimeMillis());
					}
				}
				// A zero time means no known use, so the app goes in the front group.
				if (appInfo.getLastUseTimeLong() == 0) {
					mArrayList.add(appInfo);
				} else {
					usedApps.add(appInfo);
				}

			}
		}

		sortByTime(usedApps);
		mArrayList.addAll(usedApps);
		return mArrayList;
	}

	/**
	 * Bubble sort, ascending by last-use time; swapping only on strictly smaller keeps equal times
	 * in order. Example [300,100,200]: first pass gives [100,200,300], later passes change
	 * nothing.
	 */
	private void sortByTime(List<AppInfo> list) {
		int count = list.size();
		for (int i = 0; i < count; i++) {
			for (int j = 0; j < count - 1 - i; j++) {
				if (list.get(j + 1).getLastUseTimeLong() < list.get(j).getLastUseTimeLong()) {
					AppInfo appInfo = list.get(j);
					list.set(j, list.get(j + 1));
					list.set(j + 1, appInfo);
				}
			}
		}
	}

	/********************************************** Adapter **************************************************/

	public class AppUsageAdapter extends AppListBaseAdapter {

		private LayoutInflater inflater;

		public AppUsageAdapter(Context context, List<AppInfo> list) {
			super(context, list);
			inflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			Holder holder;
			// Recycled rows keep their child views in a Holder tag, avoiding repeated
			// findViewById.
			if(convertView == null){
				holder = new Holder();
				convertView = inflater.inflate(R.layout.app_usage_listview_item, null);
				holder.iconImageView = (ImageView) convertView.findViewById(R.id.app_usage_item_app_icon);
				holder.nameTextView = (TextView) convertView.findViewById(R.id.app_usage_item_name);
				holder.timesTextView = (TextView) convertView.findViewById(R.id.app_usage_item_wakeup_times);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			
			
			AppInfo info = (AppInfo) super.getItem(position);
			if(info == null){
				convertView = null;
			}else{
				holder.iconImageView.setImageDrawable(info.getIcon());
				holder.nameTextView.setText(info.getAppName());
				long time = info.getLastUseTimeLong();
				// Zero marks an app with no usage record, shown with the no-tracking text.
				if (time == 0) {
					holder.timesTextView.setText(getResources().getString(R.string.no_usage_tracking));
				} else {
					holder.timesTextView.setText(Utils.formatAppUsageTime(mContext, time));
				}
			}
			
			return convertView;
		}

		class Holder{
            ImageView iconImageView;
            TextView nameTextView;
            TextView timesTextView;
		}
	}

	/********************************************** ListInstalledAppsAsyncTask **************************************************/

	class ListInstalledAppsAsyncTask extends AsyncTask<Void, Void, List<AppInfo>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<AppInfo> doInBackground(Void... params) {
			return initData();
		}

		@Override
		protected void onPostExecute(List<AppInfo> result) {
			super.onPostExecute(result);
			// A null result schedules another load through mHandler instead of binding.
			if (result == null) {
				mHandler.obtainMessage(REFRESH_APP_LIST).sendToTarget();
			} else {
				bindDataToList();
				// The progress bar hides only after the adapter is bound and icon loading has
				// started.
				mProgressBar.setVisibility(View.GONE);
			}
		}
	}

	/********************************************** 广播接收器 **************************************************/

	public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				Uri uri = intent.getData();
				// For a package: URI the scheme-specific part is the package name.
				String pkgName = uri.getEncodedSchemeSpecificPart();
				// Posting hands the change to mHandler so the adapter is modified on its thread.
				Message msg = mHandler.obtainMessage(PACKAGE_ADDED_MSG_ID);
				Bundle data = new Bundle();
				data.putString(PACKAGE_NAME, pkgName);
				msg.setData(data);
				msg.sendToTarget();
			} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
				Uri uri = intent.getData();
				String pkgName = uri.getEncodedSchemeSpecificPart();

				Message msg = mHandler.obtainMessage(PACKAGE_REMOVED_MSG_ID);
				Bundle data = new Bundle();
				data.putString(PACKAGE_NAME, pkgName);
				msg.setData(data);
				msg.sendToTarget();
			}
		}
	};

	@Override
	public void onAppIconLoading() {
		// Called from the icon thread; posting moves notifyDataSetChanged onto the handler thread,
		// as Android adapters require.
		mHandler.obtainMessage(NOTIFY_DATASET_CHANGED).sendToTarget();
	}

	public void searchByKeyword(String keyword) {
		if (mAdapter != null) {
			// Before the first load finishes there is no adapter, and the search is ignored.
			mAdapter.filter(keyword);
		}
	}

	@Override
	public void onAppInfoChanged() {
		mHandler.obtainMessage(NOTIFY_DATASET_CHANGED).sendToTarget();
	}
	
}
