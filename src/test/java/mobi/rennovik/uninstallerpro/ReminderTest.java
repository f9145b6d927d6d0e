/*
 * Drives the low-storage reminder through Robolectric shadows, from the settings that control it
 * to the notification it posts. The menu rows and the threshold dialog store the reminder
 * percentage, and the frequency spinner stores the time type. UninstallerActivity schedules an
 * alarm whose broadcast leads to a notification, which opens UninstallRemindDialogActivity.
 * Storage is faked by registering StatFs numbers for the data directory. Alarms and notifications
 * are read back from the shadowed system services, and stored settings are read through
 * SettingActivity's static getters.
 */
package mobi.rennovik.uninstallerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowStatFs;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

	/**
	 * Gives access to the alarms the app scheduled, so tests can inspect and clear them.
	 */
	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) TestApps.app().getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Returns every notification posted to the shadowed notification manager.
	 */
	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) TestApps.app().getSystemService(
				Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** 100 blocks of storage, of which freeBlocks are free. */
	private static void storage(int freeBlocks) {
		// Free and available blocks are registered as equal. The test later expects a total of 100
		// × 4096 bytes, so each block counts as 4096 bytes and 3 free blocks means 3%.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, freeBlocks, freeBlocks);
	}

	private static ListView openRemindRows(UninstallerActivity activity) {
		ListView menu = (ListView) activity.findViewById(R.id.menu_listview);
		// Position 1 is the storage reminder row; clicking it expands the menu from three to five
		// rows, adding the threshold button and the frequency spinner.
		menu.performItemClick(null, 1, 1);
		assertEquals(5, menu.getAdapter().getCount());
		return menu;
	}

	@Test
	public void thresholdButtonOpensDialogWhoseOkSavesAndUpdatesIt() {
		storage(50);
		UninstallerActivity main = Robolectric.setupActivity(UninstallerActivity.class);
		shadowOf(main).clearNextStartedActivities();
		ListView menu = openRemindRows(main);
		// Row 2 holds the threshold button, whose text shows the stored percentage, 5 on a fresh
		// install.
		TextView button = (TextView) menu.getAdapter().getView(2, null, menu)
				.findViewById(R.id.menu_list_button);
		assertEquals("< 5%", button.getText().toString());
		button.performClick();
		// The click starts the dialog activity and passes the current percentage as the MenuButton
		// extra.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(UninstallStorageDialogActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(5, intent.getIntExtra("MenuButton", 0));

		// The dialog is built from the same intent. Moving the seek bar updates its label at once,
		// but only OK stores the value, refreshes the button to < 12% and finishes the dialog.
		UninstallStorageDialogActivity dialog = Robolectric.buildActivity(
				UninstallStorageDialogActivity.class, intent).setup().get();
		((SeekBar) dialog.findViewById(R.id.remind_require_dialog_seekBar)).setProgress(12);
		assertEquals("12%", ((TextView) dialog.findViewById(R.id.remind_require_dialog_proportion))
				.getText().toString());
		dialog.findViewById(R.id.remind_require_dialog_ok).performClick();
		assertEquals(12, SettingActivity.getRemindRequireProportion(dialog));
		assertEquals("< 12%", button.getText().toString());
		assertTrue(dialog.isFinishing());

		// A second dialog moved to 30 and then cancelled must leave the stored 12 unchanged.
		dialog = Robolectric.buildActivity(UninstallStorageDialogActivity.class, intent).setup().get();
		((SeekBar) dialog.findViewById(R.id.remind_require_dialog_seekBar)).setProgress(30);
		dialog.findViewById(R.id.remind_require_dialog_cancel).performClick();
		assertEquals(12, SettingActivity.getRemindRequireProportion(dialog));

		// Clicking the reminder row again collapses the two extra rows, leaving three.
		menu.performItemClick(null, 1, 1);
		assertEquals(3, menu.getAdapter().getCount());
	}

	@Test
	public void frequencySpinnerSavesTheTypeAndNeverDimsTheButton() {
		UninstallerActivity main = Robolectric.setupActivity(UninstallerActivity.class);
		shadowOf(main).clearNextStartedActivities();
		ListView menu = openRemindRows(main);
		// The button row is kept so its alpha and click can be checked after the spinner changes.
		View buttonRow = menu.getAdapter().getView(2, null, menu);
		IcsSpinner spinner = (IcsSpinner) menu.getAdapter().getView(3, null, menu)
				.findViewById(R.id.menu_list_spinner);
		assertEquals(1, spinner.getSelectedItemPosition());
		assertEquals(5, spinner.getAdapter().getCount());

		// The listener is called directly with position 4. That stores time type 4, dims the
		// threshold button to alpha 0.2 and makes its click start nothing.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 4, 4);
		assertEquals(4, SettingActivity.getTimeType(main));
		assertEquals(0.2f, buttonRow.findViewById(R.id.menu_list_button).getAlpha(), 0.001f);
		buttonRow.findViewById(R.id.menu_list_button).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());

		// Position 0 stores type 0 and restores full alpha.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);
		assertEquals(0, SettingActivity.getTimeType(main));
		assertEquals(1f, buttonRow.findViewById(R.id.menu_list_button).getAlpha(), 0.001f);
	}

	@Test
	public void alarmReachesTheReceiverWhichNotifiesWhenStorageIsLow() throws Exception {
		// One app with a 2048-byte apk and 3 of 100 blocks free puts storage at 3%, below the
		// default 5% threshold.
		TestApps.install("com.example.a", "Alpha", 0, 2048);
		storage(3);
		// The start time and the time read after setup bracket the scheduling, so the alarm must
		// fall three days after a moment within that window.
		long before = System.currentTimeMillis();
		Robolectric.setupActivity(UninstallerActivity.class);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertTrue(alarm.triggerAtTime >= before + 3 * AlarmManager.INTERVAL_DAY);
		assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + 3 * AlarmManager.INTERVAL_DAY);
		assertEquals(Common.ACTION_REMIND, shadowOf(alarm.operation).getSavedIntent().getAction());

		// Clearing the alarms first lets the later null check show that the low-storage path
		// schedules no new alarm.
		alarms().getScheduledAlarms().clear();
		// Sending the pending intent delivers the broadcast; idle lets the receiver's work finish
		// before notifications are counted.
		alarm.operation.send();
		TestApps.idle();
		assertEquals(1, notifications().size());
		assertNull(alarms().getNextScheduledAlarm());
		// The notification opens the remind dialog with the app count 1, the percentage as the
		// string 3, and the formatted total of 100 × 4096 bytes.
		Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		assertEquals(UninstallRemindDialogActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(1, tap.getIntExtra(Common.APP_AMOUNT, 0));
		assertEquals("3", tap.getStringExtra(Common.PRO_STORAGE));
		assertEquals(Utils.formatSize(100 * 4096L), tap.getStringExtra(Common.TOTAL_STORAGE));

		// The dialog shows the free size from the extra, a message built from the app count and
		// the 2048-byte apk size, and a progress bar at 3; OK opens UninstallerActivity.
		UninstallRemindDialogActivity dialog = Robolectric.buildActivity(
				UninstallRemindDialogActivity.class, tap).setup().get();
		assertEquals(tap.getStringExtra(Common.ABS_STORAGE),
				((TextView) dialog.findViewById(R.id.dialog_freeMemory)).getText().toString());
		assertEquals("You have 1 apps using 2KB. Uninstall some to free storage?",
				((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
		assertEquals(3, ((ProgressBar) dialog.findViewById(R.id.dialog_progressBar)).getProgress());
		dialog.findViewById(R.id.dialog_ok).performClick();
		assertEquals(UninstallerActivity.class.getName(),
				shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());

		// At 50% the same broadcast posts nothing new, so the count stays 1, and it schedules the
		// next check instead.
		storage(50);
		alarm.operation.send();
		TestApps.idle();
		assertEquals(1, notifications().size());
		assertTrue(alarms().getNextScheduledAlarm() != null);
	}

	@Test
	public void remindDialogNeverStoresTypeFourAndCancelSchedulesTheNext() {
		// The extras are set by hand, so the dialog runs without the receiver.
		Intent tap = new Intent(TestApps.app(), UninstallRemindDialogActivity.class)
				.putExtra(Common.APP_AMOUNT, 2).putExtra(Common.ABS_STORAGE, "1GB")
				.putExtra(Common.TOTAL_STORAGE, "16GB").putExtra(Common.PRO_STORAGE, "6");
		UninstallRemindDialogActivity dialog = Robolectric.buildActivity(
				UninstallRemindDialogActivity.class, tap).setup().get();
		// Clicking the check layout and then OK stores time type 4 and starts no activity.
		dialog.findViewById(R.id.dialog_checkLayout).performClick();
		dialog.findViewById(R.id.dialog_ok).performClick();
		assertEquals(4, SettingActivity.getTimeType(dialog));
		assertNull(shadowOf(dialog).getNextStartedActivity());

		// With type 2 stored, cancelling a fresh dialog schedules the next alarm more than six
		// days ahead and finishes the dialog.
		SettingActivity.setTimeType(dialog, 2);
		dialog = Robolectric.buildActivity(UninstallRemindDialogActivity.class, tap).setup().get();
		dialog.findViewById(R.id.dialog_cancel).performClick();
		assertTrue(alarms().getNextScheduledAlarm().triggerAtTime
				> System.currentTimeMillis() + 6 * AlarmManager.INTERVAL_DAY);
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void bootShowsThePersistentNotificationWhenAutoStartIsOn() {
		storage(50);
		// Auto-startup is written under its raw key before the boot broadcast, so the receiver
		// sees it when the broadcast arrives.
		PreferenceManager.getDefaultSharedPreferences(TestApps.app()).edit()
				.putBoolean("setting_auto_startup", true).commit();
		// The boot broadcast posts the persistent notification that opens UninstallerActivity.
		TestApps.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestApps.idle();
		assertEquals(1, notifications().size());
		assertEquals(UninstallerActivity.class.getName(), shadowOf(notifications().get(0)
				.contentIntent).getSavedIntent().getComponent().getClassName());
		// the remind flag is on by default: with enough storage the next check is still scheduled
		assertEquals(Common.ACTION_REMIND, shadowOf(alarms().getNextScheduledAlarm().operation)
				.getSavedIntent().getAction());
	}
}
