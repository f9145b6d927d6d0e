/*
 * Robolectric tests of the "All apps" tab, driven through UninstallerActivity. Each test installs
 * fake packages through TestApps, starts the activity and checks the list rows. They also cover
 * the sort dialog, batch and single uninstall, select-all, the long-press dialog, package
 * broadcasts and search. The uninstall history is read back from the database after a pause and
 * resume. Utils.market is static, so it is reset after each test.
 */
package mobi.rennovik.uninstallerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import mobi.rennovik.common.app.AppInfo;
import mobi.rennovik.db.AppInfoDBService;

@RunWith(RobolectricTestRunner.class)
public class AllAppsTest {

	private ActivityController<UninstallerActivity> controller;

	@After
	public void tearDown() {
		// longPressDialogItems switches the market to hiapk, and the static value would otherwise
		// carry into later tests.
		Utils.market = Markets.google;
	}

	private UninstallerActivity start() {
		// setup() runs create, start and resume, so the list is built before the test looks at it.
		controller = Robolectric.buildActivity(UninstallerActivity.class).setup();
		TestApps.idle();
		// Drops activities started during startup, so each test's getNextStartedActivity sees only
		// what the test itself starts.
		shadowOf(controller.get()).clearNextStartedActivities();
		return controller.get();
	}

	private static ListView list(UninstallerActivity activity) {
		return (ListView) activity.findViewById(R.id.installed_apps_listview);
	}

	private static String text(UninstallerActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void tap(ListView listView, int position) {
		// No row view is passed; the position also serves as the id.
		listView.performItemClick(null, position, position);
	}

	private List<String> history() {
		List<String> titles = new ArrayList<String>();
		// The uninstall history rows are read back as their titles, such as "Alpha 1.0".
		for (AppInfo appInfo : new AppInfoDBService(TestApps.app()).getUninstallHistoryData()) {
			titles.add(appInfo.getTitleWithVersion());
		}
		return titles;
	}

	private static void setBatch(boolean on) {
		// Writes the batch uninstall setting straight into the default preferences before the
		// activity reads it.
		PreferenceManager.getDefaultSharedPreferences(TestApps.app()).edit()
				.putBoolean("setting_batch_uninstall", on).commit();
	}

	@Test
	public void listsUserAppsWithDetailsAndHeader() throws Exception {
		// The arguments are package, label, install time and size: one day after the epoch and
		// 2000 bytes.
		TestApps.install("com.example.notes", "Notes", 86400000L, 2000);
		PackageInfo system = new PackageInfo();
		system.packageName = "com.example.system";
		system.applicationInfo = new ApplicationInfo();
		system.applicationInfo.packageName = system.packageName;
		// Flagged as a system app, so AppManager leaves it out and only Notes is counted.
		system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
		shadowOf(TestApps.app().getPackageManager()).installPackage(system);

		UninstallerActivity activity = start();
		ListView listView = list(activity);
		assertEquals(1, listView.getAdapter().getCount());
		assertEquals("1", text(activity, R.id.apps_label));
		View row = listView.getAdapter().getView(0, null, listView);
		assertEquals("Notes 1.0", ((TextView) row.findViewById(R.id.app_title)).getText());
		// 2000 bytes formats to 1.95KB through Utils.formatSize.
		assertEquals("1.95KB", ((TextView) row.findViewById(R.id.app_size)).getText());
		assertEquals(DateFormat.getDateInstance().format(new Date(86400000L)),
				((TextView) row.findViewById(R.id.app_last_modified)).getText());
		assertNotNull(((AppInfo) listView.getAdapter().getItem(0)).getIcon());
	}

	@Test
	public void sortDialogRowIsTheSortTypeAndIsSaved() throws Exception {
		TestApps.install("com.example.b", "Beta", 1000, 300);
		TestApps.install("com.example.a", "alpha", 3000, 100);
		TestApps.install("com.example.g", "Gamma", 2000, 200);
		UninstallerActivity activity = start();
		// The rows are sort types 0 to 3: name A to Z ignoring case; newest install (3000, 2000,
		// 1000); largest size (300, 200, 100); smallest size (100, 200, 300).
		String[][] orders = { { "alpha", "Beta", "Gamma" }, { "alpha", "Gamma", "Beta" },
				{ "Beta", "Gamma", "alpha" }, { "alpha", "Gamma", "Beta" } };
		for (int type = 0; type < orders.length; type++) {
			activity.findViewById(R.id.sort_button).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
			TestApps.idle();
			assertEquals(Arrays.asList(orders[type]), TestApps.names(list(activity)));
		}
		// The last choice, type 3, is what gets saved as the default.
		assertEquals(3, SettingActivity.getDefaultSortType(activity));

		SettingActivity.setDefaultSortType(activity, 2);
		// A freshly started activity applies the saved default type 2, largest first.
		assertEquals(Arrays.asList(orders[2]), TestApps.names(list(start())));
	}

	@Test
	public void batchUninstallSendsOneRequestPerCheckedAppAndSavesHistory() throws Exception {
		TestApps.install("com.example.a", "Alpha", 0, 10);
		TestApps.install("com.example.b", "Beta", 0, 10);
		TestApps.install("com.example.c", "Gamma", 0, 10);
		UninstallerActivity activity = start();
		ListView listView = list(activity);
		tap(listView, 0);
		// Row 2 is tapped twice, which unchecks it, so only rows 0 and 1 stay checked and the
		// button shows 2.
		tap(listView, 2);
		tap(listView, 2);
		tap(listView, 1);
		assertEquals("Uninstall(2)", text(activity, R.id.uninstall_selected_apps_button));

		activity.findViewById(R.id.uninstall_selected_apps_button).performClick();
		// the newest request comes first
		for (String pkg : new String[] { "com.example.b", "com.example.a" }) {
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_DELETE, intent.getAction());
			assertEquals("package:" + pkg, intent.getDataString());
		}
		assertNull(shadowOf(activity).getNextStartedActivity());

		TestApps.uninstall("com.example.a");
		TestApps.uninstall("com.example.b");
		// The packages are gone before the resume, and the history and list are checked after it.
		controller.pause().resume();
		assertEquals(Arrays.asList("Alpha 1.0", "Beta 1.0"), history());
		// Only Gamma is left in the list.
		assertEquals(1, listView.getAdapter().getCount());
	}

	@Test
	public void selectAllTogglesAndEmptyUninstallToasts() throws Exception {
		TestApps.install("com.example.a", "Alpha", 0, 10);
		TestApps.install("com.example.b", "Beta", 0, 10);
		UninstallerActivity activity = start();
		ListView listView = list(activity);
		View selectAll = activity.findViewById(R.id.select_all_button);
		tap(listView, 0);
		// With one row checked, the first press clears all, the second checks both, and the third
		// clears again.
		selectAll.performClick();
		assertEquals("0", text(activity, R.id.apps_selected_label));
		selectAll.performClick();
		assertEquals("2", text(activity, R.id.apps_selected_label));
		assertTrue(selectAll.isSelected());
		selectAll.performClick();

		activity.findViewById(R.id.uninstall_selected_apps_button).performClick();
		// With nothing checked, no uninstall starts and a toast explains why.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("No app is selected.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withBatchOffTapUninstallsOneAndSelectAllExplains() throws Exception {
		setBatch(false);
		TestApps.install("com.example.a", "Alpha", 0, 10);
		TestApps.install("com.example.b", "Beta", 0, 10);
		UninstallerActivity activity = start();
		// With batch off, the selection controls are hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.controll_linearlayout).getVisibility());
		activity.findViewById(R.id.select_all_button).performClick();
		assertEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage(),
				activity.getString(R.string.cannot_check_all_msg));

		tap(list(activity), 1);
		// With batch off, a tap uninstalls that app at once.
		assertEquals("package:com.example.b", shadowOf(activity).getNextStartedActivity()
				.getDataString());
		controller.pause().resume();
		// Beta is still installed when the activity resumes, so nothing goes into the history.
		assertTrue(history().isEmpty());

		tap(list(activity), 1);
		TestApps.uninstall("com.example.b");
		controller.pause().resume();
		assertEquals(Arrays.asList("Beta 1.0"), history());
	}

	@Test
	public void longPressDialogItems() throws Exception {
		TestApps.install("com.example.a", "Alpha", 0, 10);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.example.a", "com.example.a.Main");
		// A launcher activity is registered so the package has a launch intent and the Open item
		// can start it.
		shadowOf(TestApps.app().getPackageManager()).addActivityIfNotPresent(main.getComponent());
		shadowOf(TestApps.app().getPackageManager()).addIntentFilterForActivity(
				main.getComponent(), new android.content.IntentFilter(Intent.ACTION_MAIN) {
					{
						addCategory(Intent.CATEGORY_LAUNCHER);
					}
				});
		UninstallerActivity activity = start();
		ListView listView = list(activity);
		String link = Markets.google.getAppMarketLink("com.example.a", activity.getPackageName());
		String[] actions = { Intent.ACTION_DELETE, Intent.ACTION_MAIN,
				Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Intent.ACTION_CHOOSER,
				Intent.ACTION_VIEW };
		for (int item = 0; item < actions.length; item++) {
			listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Alpha 1.0", shadowOf(dialog).getTitle());
			// With the google market the dialog offers uninstall, open, details, share and store.
			assertEquals(5, shadowOf(dialog).getItems().length);
			shadowOf(dialog).clickOnItem(item);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(actions[item], intent.getAction());
			// The share item's intent is wrapped in a chooser, so the text ending with the market
			// link is in the inner intent.
			if (item == 3) {
				assertTrue(intent.<Intent> getParcelableExtra(Intent.EXTRA_INTENT)
						.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
			} else if (item == 4) {
				assertEquals(link, intent.getDataString());
			} else if (item != 1) {
				assertEquals("package:com.example.a", intent.getDataString());
			}
		}
		Utils.market = Markets.hiapk;
		listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
		// With the hiapk market the dialog has one item fewer.
		assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);

		// the Uninstall item, with no tap on a row before it, is saved to the history on return
		TestApps.uninstall("com.example.a");
		controller.pause().resume();
		assertEquals(Arrays.asList("Alpha 1.0"), history());
	}

	@Test
	public void packageBroadcastsAddAndRemoveRowsInBothTabs() throws Exception {
		TestApps.install("com.example.a", "Alpha", 0, 10);
		UninstallerActivity activity = start();
		ListView usage = (ListView) activity.findViewById(R.id.task_listview);
		TestApps.install("com.example.b", "Beta", 0, 10);
		// The added package is broadcast to the activity, and both tabs add a row for it.
		TestApps.broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.b");
		assertEquals(Arrays.asList("Alpha", "Beta"), TestApps.names(list(activity)));
		// The usage tab's row count also grows to 2.
		assertEquals(2, usage.getAdapter().getCount());

		TestApps.uninstall("com.example.a");
		// After the uninstall Alpha is gone from both tabs.
		assertEquals(Arrays.asList("Beta"), TestApps.names(list(activity)));
		assertEquals(Arrays.asList("Beta"), TestApps.names(usage));
	}

	@Test
	public void searchFiltersBothTabsByName() throws Exception {
		TestApps.install("com.example.a", "Alpha", 0, 10);
		TestApps.install("com.example.b", "Beta", 0, 10);
		TestApps.install("com.example.c", "Alps", 0, 10);
		UninstallerActivity activity = start();
		ListView usage = (ListView) activity.findViewById(R.id.task_listview);
		EditText search = (EditText) activity.findViewById(R.id.search_edit);
		// "LP" matches Alpha and Alps regardless of case, but not Beta, in both tabs.
		search.setText("LP");
		assertEquals(Arrays.asList("Alpha", "Alps"), TestApps.names(list(activity)));
		assertEquals(2, usage.getAdapter().getCount());
		// An empty keyword brings back all three apps in both tabs.
		search.setText("");
		assertEquals(3, TestApps.names(list(activity)).size());
		assertEquals(3, usage.getAdapter().getCount());
	}
}
