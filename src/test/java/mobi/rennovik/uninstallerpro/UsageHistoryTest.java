/*
 * Covers the app-usage tab and the uninstall history screen. Installed packages come from
 * TestApps, and history rows come from AppInfoDBService through saveRow, which then rewrites the
 * newest row's time with raw SQL. Recent tasks are faked on the shadowed activity manager. The
 * tests check list order, row texts, the uninstall intent, and the removal of old rows and of the
 * whole history.
 */
package mobi.rennovik.uninstallerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.rennovik.common.app.AppInfo;
import mobi.rennovik.db.AppInfoDBService;
import mobi.rennovik.db.DBOpenHelper;

@RunWith(RobolectricTestRunner.class)
public class UsageHistoryTest {

	private static final long DAY = 86400000L;

	/** Saves a history row of the package, dated timeMillis. */
	private static void saveRow(String packageName, String title, long timeMillis) {
		AppInfoDBService db = new AppInfoDBService(TestApps.app());
		db.save(new AppInfo(packageName, TestApps.app().getPackageManager()
				.getDefaultActivityIcon(), title, "", 0));
		// save takes no time value, so a second connection sets timeMillis on the row with the
		// largest _id, the one just saved.
		SQLiteDatabase sql = new DBOpenHelper(TestApps.app()).getWritableDatabase();
		sql.execSQL("update appInfo set timeMillis=? where _id=(select max(_id) from appInfo)",
				new Object[] { timeMillis });
		sql.close();
	}

	@Test
	public void usageListsUnusedFirstThenOldestUseWithStoredTimes() throws Exception {
		TestApps.install("com.example.a", "Alpha", 0, 10);
		TestApps.install("com.example.b", "Beta", 0, 10);
		TestApps.install("com.example.c", "Gamma", 0, 10);
		TestApps.install("com.example.d", "Delta", 0, 10);
		// Beta gets rows at 500 and 3000 and is later shown at 3000, so its newest stored time is
		// the one used.
		saveRow("com.example.b", "Beta", 500);
		saveRow("com.example.b", "Beta", 3000);
		saveRow("com.example.c", "Gamma", 2000);
		List<ActivityManager.RecentTaskInfo> recent = new ArrayList<ActivityManager.RecentTaskInfo>();
		// Alpha and Beta appear as recent tasks, keyed by the package of their base intent.
		for (String pkg : new String[] { "com.example.a", "com.example.b" }) {
			ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
			task.baseIntent = new Intent().setClassName(pkg, pkg + ".Main");
			recent.add(task);
		}
		shadowOf((ActivityManager) TestApps.app().getSystemService(Context.ACTIVITY_SERVICE))
				.setRecentTasks(recent);
		UninstallerActivity activity = Robolectric.setupActivity(UninstallerActivity.class);
		TestApps.idle();
		ListView listView = (ListView) activity.findViewById(R.id.task_listview);
		// a stored time wins over the recent tasks; a recent app without one was used now
		assertEquals(Arrays.asList("Delta", "Gamma", "Beta", "Alpha"), TestApps.names(listView));
		// Delta, with no stored time and no recent task, shows the no-use text; Beta at row 2
		// shows its later stored time, 3000.
		View row = listView.getAdapter().getView(0, null, listView);
		assertEquals("No use recorded",
				((TextView) row.findViewById(R.id.app_usage_item_wakeup_times)).getText());
		row = listView.getAdapter().getView(2, null, listView);
		assertEquals(Utils.formatAppUsageTime(activity, 3000),
				((TextView) row.findViewById(R.id.app_usage_item_wakeup_times)).getText());
	}

	@Test
	public void usageTapUninstallsAndSavesHistory() throws Exception {
		TestApps.install("com.example.a", "Alpha", 0, 10);
		// The controller is kept so the activity can be paused and resumed after the uninstall.
		ActivityController<UninstallerActivity> controller = Robolectric.buildActivity(
				UninstallerActivity.class).setup();
		TestApps.idle();
		UninstallerActivity activity = controller.get();
		shadowOf(activity).clearNextStartedActivities();
		ListView listView = (ListView) activity.findViewById(R.id.task_listview);
		// Tapping the only usage row starts ACTION_DELETE with the package URI; the test then
		// removes the package itself, as the system would after confirmation.
		listView.performItemClick(null, 0, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, intent.getAction());
		assertEquals("package:com.example.a", intent.getDataString());
		TestApps.uninstall("com.example.a");
		// After the pause and resume, one history row for the removed package must exist.
		controller.pause().resume();
		List<AppInfo> history = new AppInfoDBService(activity).getUninstallHistoryData();
		assertEquals(1, history.size());
		assertEquals("com.example.a", history.get(0).getPackageName());
	}

	@Test
	public void historyShowsNewestFirstAndDeletesOldRows() throws Exception {
		long now = System.currentTimeMillis();
		// Rows are dated 31, 2 and 1 days back. The list shows the two recent ones newest first,
		// and after idle the 31-day row is gone from the table too.
		saveRow("com.example.old", "Old", now - 31 * DAY);
		saveRow("com.example.a", "Alpha", now - 2 * DAY);
		saveRow("com.example.b", "Beta", now - DAY);
		UninstallHistoryActivity activity = Robolectric.setupActivity(UninstallHistoryActivity.class);
		ListView listView = (ListView) activity.findViewById(R.id.uninstalled_history_listview);
		assertEquals(Arrays.asList("Beta", "Alpha"), TestApps.names(listView));
		View row = listView.getAdapter().getView(0, null, listView);
		assertEquals("Beta", ((TextView) row.findViewById(R.id.un_his_app_title)).getText());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.history_warning_layout).getVisibility());
		TestApps.idle();
		assertEquals(2, new AppInfoDBService(activity).getCount());

		// Tapping a history row opens the market link for that package, with the app's own package
		// as the campaign.
		listView.performItemClick(null, 1, 1);
		assertEquals(Markets.google.getAppMarketLink("com.example.a", activity.getPackageName()),
				shadowOf(activity).getNextStartedActivity().getDataString());

		// Confirming the clean menu item empties both the table and the list, shows a toast and
		// reveals the empty view.
		activity.onMenuItemSelected(0, activity.mSubMenu.getItem());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete the whole uninstall history?", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApps.idle();
		assertEquals(0, new AppInfoDBService(activity).getCount());
		assertEquals(0, listView.getAdapter().getCount());
		assertEquals("History deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_history).getVisibility());
	}

	@Test
	public void emptyHistoryCleanToastsAndHomeFinishes() {
		UninstallHistoryActivity activity = Robolectric.setupActivity(UninstallHistoryActivity.class);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_history).getVisibility());
		// On an empty history the same item only shows a toast, and the home item finishes the
		// activity.
		activity.onMenuItemSelected(0, activity.mSubMenu.getItem());
		assertEquals("No uninstall history", ShadowToast.getTextOfLatestToast());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}
}
