/*
 * Shows the device's installed apps in a list, lets the user sort, filter, select and uninstall
 * them, and records uninstalled apps through AppInfoDBService. The list is loaded by
 * ListInstalledAppsAsyncTask, bound to a new adapter, and then filled in by a low-priority thread.
 * That thread, the package broadcast receiver and the sort dialog all post messages to mHandler,
 * which is the only place that adds, removes, re-sorts or redraws items in response. An uninstall
 * sets pendingUninstall and snapshots the affected apps, and onResume later compares list sizes
 * against that snapshot to decide what to save. onCreate must run before onCreateView, because
 * every later step reads mContext.
 */
package mobi.rennovik.uninstallerpro;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.List;

import mobi.rennovik.common.app.AppInfo;
import mobi.rennovik.common.app.AppManager;
import mobi.rennovik.db.AppInfoDBService;

public class AllAppsFragment extends SherlockFragment implements
		AppManager.OnAppInfoChangedListener {

	/**
	 * These ids are only compared against msg.what inside mHandler, so each must stay distinct
	 * from the others.
	 */
	private static final int SORT_MSG_ID = 1048577;
	private static final int PACKAGE_ADDED_MSG_ID = 1048581;
	private static final int PACKAGE_REMOVED_MSG_ID = 1048582;
	private static final int NOTIFY_DATASET_CHANGED = 1048592;
	private static final int REFRESH_APP_LIST = 1048593;
	public static final String PACKAGE_NAME = "PackageName";

	private TextView mStorageAvailLabel;
	private TextView mStorageTotalLabel;
	private TextView mAppsLabel;
	private TextView mAppsSelectedLabel;
	private ImageButton mSortButton;
	private ImageButton mSelectAllButton;
	private ListView mAppListView;
	private Button mUninstallButton;
	private LinearLayout mControllLinearLayout;
	private LinearLayout mLoadingProgressBar;
	private LinearLayout mLoadingErrorLayout;
	private String mTotalStorage;
	private String uninstallerStr;

	private boolean enableBatchUninstall;

	public InstalledAppListAdapter mAppListAdapter = null;

	private int mAppListingRetryTime = 0;

	private AppInfo mCurrentAppInfo;
	private Context mContext;

	/**
	 * A Handler built with no Looper argument binds to the thread that constructs the fragment, so
	 * every message below is handled on that thread no matter which thread sent it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SORT_MSG_ID:
				int sortType = msg.getData().getInt("SORT_TYPE");
				// The choice is saved before sorting, so the next bindDataToList applies the same
				// sort type as its default.
				SettingActivity.setDefaultSortType(mContext, sortType);
				if (mAppListAdapter != null) {
					mAppListAdapter.sort(sortType);
				}
				break;
			case PACKAGE_ADDED_MSG_ID:
				if (mAppListAdapter != null) {
					String packageName = msg.getData().getString(PACKAGE_NAME);
					try {
						// The package is looked up again when the message is handled; if it is
						// already gone, NameNotFoundException is only printed and nothing is
						// added.
						PackageInfo packageInfo = mContext.getPackageManager()
								.getPackageInfo(packageName,
										PackageManager.GET_PERMISSIONS);
						AppInfo appInfo = AppManager.createAppInfoCompletely(
								mContext, packageInfo, AllAppsFragment.this);
						if (appInfo != null) {
							mAppListAdapter.add(appInfo);
						}

					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
				break;
			case PACKAGE_REMOVED_MSG_ID:
				String packageName = msg.getData().getString(PACKAGE_NAME);

				if (mAppListAdapter != null) {
					mAppListAdapter.remove(packageName);
				}
				break;
			case NOTIFY_DATASET_CHANGED:
				// onAppInfoChanged posts this message from the detail-loading thread, so
				// re-sorting and redrawing happen here instead of on that thread.
				if (mAppListAdapter != null) {
					if (mAppListAdapter.getCurrentSortType() == 2
							|| mAppListAdapter.getCurrentSortType() == 3) {
						mAppListAdapter.sort();
					}
					mAppListAdapter.notifyDataSetChanged();
				}
				break;
			case REFRESH_APP_LIST:
				refreshAppList();
				break;
			}
		}
	};

	private void refreshAppList() {
		listInstalledAppsInAsyncTask();
	}

	public static AllAppsFragment newInstance() {
		return new AllAppsFragment();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This undoes the registration made in onCreateView.
		mContext.unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver, handler, dialogs and both background loaders all use this context.
		this.mContext = getActivity();

	}

	/**
	 * The receiver only turns package broadcasts into handler messages and leaves the adapter
	 * alone; for data "package:com.example.app", getEncodedSchemeSpecificPart gives
	 * "com.example.app".
	 */
	public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				Uri data = intent.getData();
				String packageName = data.getEncodedSchemeSpecificPart();
				Message msg = mHandler.obtainMessage(PACKAGE_ADDED_MSG_ID);
				Bundle bundle = new Bundle();
				bundle.putString(PACKAGE_NAME, packageName);
				msg.setData(bundle);
				msg.sendToTarget();

			} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
				Uri data = intent.getData();
				String packageName = data.getEncodedSchemeSpecificPart();
				Message msg = mHandler.obtainMessage(PACKAGE_REMOVED_MSG_ID);
				Bundle bundle = new Bundle();
				bundle.putString(PACKAGE_NAME, packageName);
				msg.setData(bundle);
				msg.sendToTarget();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The order matters: the batch flag is read before initViews, which hides the controls
		// when it is false, and the views exist before loading starts because onPreExecute changes
		// them.
		View view = inflater.inflate(R.layout.drawer_content, null);
		enableBatchUninstall = SettingActivity.enableBatchUninstall(mContext);
		initViews(view);
		listInstalledAppsInAsyncTask();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		intentFilter.addDataScheme("package");
		mContext.registerReceiver(broadcastReceiver, intentFilter);

		return view;

	}

	public void listInstalledAppsInAsyncTask() {
		// Each call starts a fresh task; the retry path in onPostExecute comes back here through
		// REFRESH_APP_LIST.
		new ListInstalledAppsAsyncTask().execute();
	}

	/**
	 * Every successful load replaces the adapter, applies the saved sort type, fills the status
	 * labels, and then starts the detail loader on the same list.
	 */
	public void bindDataToList(List<AppInfo> appList) {
		mAppListAdapter = new InstalledAppListAdapter(mContext, appList,
				R.layout.uninstall_list_item);
		mAppListView.setAdapter(mAppListAdapter);
		mAppListAdapter.sort(SettingActivity.getDefaultSortType(mContext));
		showStatus();
		loadAppListDetailsInThread(appList);
	}

	public void loadAppListDetailsInThread(final List<AppInfo> appList) {
		// The loader gets the adapter and this fragment as listener, so each change it reports
		// reaches the UI only through onAppInfoChanged and the handler.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				AppManager.loadAppListInfoCompletely(mContext, mAppListAdapter,
						AllAppsFragment.this);
			}
		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	@Override
	public void onAppInfoChanged() {
		// Called from the loader thread; posting a message moves the redraw onto the handler's
		// thread.
		mHandler.obtainMessage(NOTIFY_DATASET_CHANGED).sendToTarget();
	}

	private void showStatus() {
		if (mAppListAdapter != null) {

			mStorageAvailLabel.setText(Utils.formatSize(Utils
					.getAvailPhoneStorageSize()));
			mTotalStorage = Utils
					.formatSize(Utils.getTotalPhoneStorageSize());
			mStorageTotalLabel.setText(mTotalStorage);
			// The app count is taken when the list is bound and is not changed here by later adds
			// or removes.
			mAppsLabel.setText(String.valueOf(mAppListAdapter.getCount()));
		}
	}

	private void sortAppList() {
		// When no adapter exists yet, -1 is passed as the checked item, so the dialog opens with
		// nothing preselected.
		int currentSortType = -1;
		if (mAppListAdapter != null) {
			currentSortType = mAppListAdapter.getCurrentSortType();
		}

		new AlertDialog.Builder(mContext).setSingleChoiceItems(
				R.array.sort_list, currentSortType,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Message msg = mHandler
								.obtainMessage(SORT_MSG_ID);
						Bundle bundle = new Bundle();
						// The chosen row index is passed on as the sort type itself, so the rows
						// in sort_list must follow the adapter's sort-type numbering.
						bundle.putInt("SORT_TYPE", which);
						msg.setData(bundle);
						msg.sendToTarget();
						dialog.dismiss();
					}
				}).show();
	}

	private void checkAll() {
		// This reads the setting again rather than the cached enableBatchUninstall field.
		if (SettingActivity.enableBatchUninstall(mContext)) {
			toogleAllSelect();
		} else {
			new AlertDialog.Builder(mContext)
					.setTitle(R.string.menu_check_or_uncheck_all)
					.setMessage(R.string.cannot_check_all_msg)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								// The listener does nothing; the dialog closes on its own when the
								// button is pressed.
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();

		}

	}

	private void toogleAllSelect() {
		if (mAppListAdapter != null) {
			// If any item is selected, all are cleared; otherwise all are selected. With 5 items
			// and 1 selected, all 5 become unselected; with 0 selected, all 5 become selected.
			boolean selected = false;
			int n = mAppListAdapter.getCount();
			for (int i = 0; i < n; i++) {
				AppInfo appInfo = (AppInfo) mAppListAdapter.getItem(i);
				if (appInfo.isSelected()) {
					selected = true;
					break;
				}
			}
			if (selected) {
				for (int i = 0; i < n; i++) {
					AppInfo appInfo = (AppInfo) mAppListAdapter.getItem(i);
					appInfo.setSelected(false);
				}
			} else {
				for (int i = 0; i < n; i++) {
					AppInfo appInfo = (AppInfo) mAppListAdapter.getItem(i);
					appInfo.setSelected(true);
				}
			}
			mAppListAdapter.notifyDataSetChanged();
			updateSelectedAppsCount();
		}

	}

	private void updateSelectedAppsCount() {
		if (mAppListAdapter != null) {
			int selectedCount = mAppListAdapter.getSelectedAppsCount();

			mAppsSelectedLabel.setText(String.valueOf(selectedCount));
			// For a label "Uninstall" and 3 selected apps, the button reads "Uninstall(3)".
			if (selectedCount == 0) {
				mUninstallButton.setText(uninstallerStr);
				mAppsSelectedLabel.setText("0");
			} else {
				mUninstallButton.setText(uninstallerStr + "(" + selectedCount + ")");
			}

			// With an empty adapter, 0 equals 0 here, so the select-all button is also marked
			// selected.
			if (selectedCount == mAppListAdapter.getCount()) {
				mSelectAllButton.setSelected(true);
			} else {
				mSelectAllButton.setSelected(false);
			}
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// This picks up a change made in settings while the fragment was stopped. For example, if
		// the cached flag is false and the setting is now true, the control bar is shown and the
		// cache becomes true.
		if (enableBatchUninstall != SettingActivity
				.enableBatchUninstall(mContext)) {
			if (enableBatchUninstall) {
				mControllLinearLayout.setVisibility(View.GONE);
			} else {
				mControllLinearLayout.setVisibility(View.VISIBLE);
			}
			enableBatchUninstall = SettingActivity.enableBatchUninstall(mContext);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Utils.log("all fragment onResume");
		updateSelectedAppsCount();
		// pendingUninstall is set when an uninstall is launched and is read here, when the fragment
		// resumes after the uninstall screen. It is reset to 0 below so each launch is checked only
		// once.
		switch (pendingUninstall) {
		case 1:
			// A batch counts as done when fewer apps are still selected than were backed up; for
			// example, 3 backed up and 1 still selected gives true, and history is recorded.
			if (isBatchUnistalled()) {
				add2HistoryList();
			}
			break;
		case 2:
			if (isOneUnistalled()) {
				// The app saved by backUpOneAppInfo is written only when the list has shrunk since
				// the click.
				AppInfoDBService dbService = new AppInfoDBService(mContext);
				dbService.save(backUpAppInfo);
			}
			break;

		}
		pendingUninstall = 0;
	}

	/**
	 * Apps that are still selected were not removed, so they are dropped from the snapshot and the
	 * rest are saved. For example, with A, B and C backed up and C still selected, only A and B
	 * are stored. Any exception here is swallowed.
	 */
	private void add2HistoryList() {
		try {

			AppInfoDBService dbService = new AppInfoDBService(mContext);
			stillSelectedList = mAppListAdapter.getSelectedAppInfos();
			if (stillSelectedList.size() != 0) {
				for (AppInfo ai : stillSelectedList) {
					backUpList.remove(ai);
				}
			}

			if ((backUpList != null) && backUpList.size() != 0) {
				for (AppInfo appInfo : backUpList) {
					dbService.save(appInfo);
				}
				backUpList = null;
			}
		} catch (Exception e) {
		}

	}

	private boolean isBatchUnistalled() {
		// Removed apps leave the adapter through PACKAGE_REMOVED messages, so their selections no
		// longer count here.
		return mAppListAdapter.getSelectedAppsCount() < backUpList.size();
	}

	private boolean isOneUnistalled() {
		// oldSize is the list size recorded when the single uninstall was started, so a smaller
		// count now means the app was removed.
		return mAppListAdapter.getCount() < oldSize;
	}

	private void backUpSelectedAppInfo() {
		if (mAppListAdapter != null) {
			// The snapshot is taken before any uninstall request, so it holds every app that was
			// selected when the button was pressed.
			backUpList = mAppListAdapter.getSelectedAppInfos();
		}
	}

	private void backUpOneAppInfo(int position) {
		// Callers record oldSize before this, so onResume can later compare the list size against
		// it.
		backUpAppInfo = (AppInfo) mAppListAdapter.getItem(position);
	}

	void uninstallPackage(AppInfo appInfo, boolean check) {
		Utils.uninstallPackage(mContext, appInfo.getPackageName());
		// The value 2 routes onResume to the single-app check.
		pendingUninstall = 2;
	}

	private void uninstallSelectedApps() {
		if (mAppListAdapter != null) {
			int count = 0;
			int N = mAppListAdapter.getCount();
			for (int i = 0; i < N; i++) {
				AppInfo appInfo = (AppInfo) mAppListAdapter.getItem(i);
				if (appInfo.isSelected()) {
					// Each selected app gets its own uninstall request. pendingUninstall = 1 marks a
					// batch so onResume can record history.
					Utils.uninstallPackage(mContext, appInfo.getPackageName());
					pendingUninstall = 1;
					count++;
				}
			}
			// When nothing is selected, a toast is shown and pendingUninstall keeps its previous
			// value.
			if (count == 0) {
				Toast.makeText(mContext, R.string.no_app_selected,
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	// Pending uninstall kind checked in onResume: 1 = batch, 2 = single app
	private int pendingUninstall = 0;
	/**
	 * backUpList is filled by backUpSelectedAppInfo and cleared after saving; oldSize is set on
	 * item clicks and on the long-press uninstall choice.
	 */
	private List<AppInfo> backUpList, stillSelectedList;
	private AppInfo backUpAppInfo;
	private int oldSize;

	private void initViews(View view) {
		mUninstallButton = (Button) view
				.findViewById(R.id.uninstall_selected_apps_button);
		mAppListView = (ListView) view.findViewById(R.id.installed_apps_listview);

		mControllLinearLayout = (LinearLayout) view
				.findViewById(R.id.controll_linearlayout);
		mLoadingProgressBar = (LinearLayout) view
				.findViewById(R.id.loading_progress_bar);

		mStorageAvailLabel = (TextView) view.findViewById(R.id.storage_avail_label);
		mStorageTotalLabel = (TextView) view
				.findViewById(R.id.storage_total_label);
		mAppsLabel = (TextView) view.findViewById(R.id.apps_label);
		mAppsSelectedLabel = (TextView) view
				.findViewById(R.id.apps_selected_label);
		mSortButton = (ImageButton) view.findViewById(R.id.sort_button);
		mSelectAllButton = (ImageButton) view.findViewById(R.id.select_all_button);
		// This is the base label that updateSelectedAppsCount adds the selected count to.
		uninstallerStr = getResources().getString(
				R.string.uninstall_selected_apps);
		mLoadingErrorLayout = (LinearLayout) view
				.findViewById(R.id.loading_error);

		mSortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sortAppList();
			}
		});
		mSelectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAll();
			}
		});

		// This sets only the initial visibility; onStart toggles it later when the setting
		// changes.
		if (!enableBatchUninstall) {
			mControllLinearLayout.setVisibility(View.GONE);
		}

		mUninstallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The order matters: the snapshot must be taken before the uninstall requests, and
				// the count is refreshed afterwards.
				backUpSelectedAppInfo();
				uninstallSelectedApps();
				updateSelectedAppsCount();
			}
		});

		mAppListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long arg3) {

				AppInfo appInfo = (AppInfo) mAppListAdapter.getItem(position);
				// oldSize is recorded on every click, but only the single-uninstall path reads it.
				oldSize = mAppListAdapter.getCount();

				// In batch mode a click only toggles the item's selection; otherwise it starts
				// uninstalling that single app right away.
				if (enableBatchUninstall) {
					appInfo.setSelected(!appInfo.isSelected());
					mAppListAdapter.notifyDataSetChanged();
					updateSelectedAppsCount();
				} else {
					backUpOneAppInfo(position);
					uninstallPackage(appInfo, true);

				}

			}
		});
		mAppListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View view,
					final int position, long arg3) {
				// The long-pressed app is kept in a field so the dialog's click listener can act
				// on it after this method returns.
				mCurrentAppInfo = (AppInfo) mAppListAdapter.getItem(position);
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						mContext);
				Drawable d = mCurrentAppInfo.getIcon();
				int size = getResources().getDimensionPixelSize(
						R.dimen.app_manager_dialog_icon_size);
				d = Utils.resizeDrawable(d, size, size);
				builder.setIcon(d);
				builder.setTitle(mCurrentAppInfo.getAppNameWithVersion());

				// The switch below acts on the row index within whichever array is shown.
				int resId = R.array.long_click_item_list;
				if (!Utils.market.enableSearchGoogleMarket()) {
					resId = R.array.long_click_item_list_no_google;
				}

				builder.setItems(resId, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mCurrentAppInfo != null) {
							switch (which) {
							case 0:
								oldSize = mAppListAdapter.getCount();
								backUpOneAppInfo(position);
								uninstallPackage(mCurrentAppInfo, true);
								break;
							case 1:
								AppManager.launchApp(mContext,
										mCurrentAppInfo.getPackageName());
								break;
							case 2:
								Utils.showApplicationInfo(mContext,
										mCurrentAppInfo.getPackageName());
								break;
							case 3:
								Utils.shareApp(mContext,
										mCurrentAppInfo.getAppNameWithVersion(),
										mContext.getString(
												R.string.share_app_msg,
												mCurrentAppInfo.getAppName()),
										mCurrentAppInfo.getPackageName());
								break;
							case 4:
								Utils.gotoMarket(mContext,
										mCurrentAppInfo.getPackageName());
								break;
							}
						}

					}
				});

				builder.create().show();

				return true;
			}
		});
	}

	public void searchByKeyword(String keyword) {
		if (mAppListAdapter != null) {
			// keyword must not be null, since toString is called on it before filtering.
			mAppListAdapter.filter(keyword.toString());
		}
	}

	class ListInstalledAppsAsyncTask extends AsyncTask<Void, Void, List<AppInfo>> {

		@Override
		protected void onPreExecute() {
			// While loading, the list and error views are hidden, the progress view is shown, and
			// sorting is disabled.
			mSortButton.setEnabled(false);
			mLoadingProgressBar.setVisibility(View.VISIBLE);
			mAppListView.setVisibility(View.GONE);
			mLoadingErrorLayout.setVisibility(View.GONE);
		}

		@Override
		protected List<AppInfo> doInBackground(Void... params) {
			// Runs off the main thread; a null result is handled as a failed load in
			// onPostExecute.
			return AppManager.getInstalledAppList2(mContext);
		}

		@Override
		protected void onPostExecute(List<AppInfo> appList) {
			if (appList != null) {
				bindDataToList(appList);
				mAppListView.setVisibility(View.VISIBLE);
			}
			mLoadingProgressBar.setVisibility(View.GONE);
			mSortButton.setEnabled(true);
			// The counter starts at 0 and a retry is posted while it is at most 5, so six retries
			// follow the first failure. The seventh null result in a row finds the counter at 6
			// and shows the error layout instead.
			if (appList == null) {
				if (mAppListingRetryTime > 5) {
					mLoadingErrorLayout.setVisibility(View.VISIBLE);
				} else {
					mAppListingRetryTime++;
					mHandler.obtainMessage(REFRESH_APP_LIST).sendToTarget();
				}
			}
		}

	}
}
