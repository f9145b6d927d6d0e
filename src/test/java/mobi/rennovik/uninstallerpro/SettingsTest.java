/*
 * Checks the settings screen and the small activities that it and the main menu open: the
 * notification checkbox, the language choice, sharing and the follow-us pages. Rows are clicked by
 * position through clickRow, which idles afterwards. Each started activity is read from the shadow
 * and then built from the same intent, so each flow can be followed one screen further.
 */
package mobi.rennovik.uninstallerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static void clickRow(SettingActivity activity, int position) {
		ListView listView = activity.getListView();
		// A real row view from the adapter is passed in, unlike the menu clicks elsewhere that
		// pass null; idle then runs whatever the click posted.
		listView.performItemClick(listView.getAdapter().getView(position, null, listView),
				position, position);
		TestApps.idle();
	}

	private static NotificationManager notifications() {
		return (NotificationManager) TestApps.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void notificationCheckboxShowsAndRemovesTheNotification() {
		// With auto-startup stored as true, the first click on row 2 posts the notification. The
		// second click removes it and leaves enableAutoRun false.
		PreferenceManager.getDefaultSharedPreferences(TestApps.app()).edit()
				.putBoolean("setting_auto_startup", true).commit();
		SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
		clickRow(activity, 2);
		assertEquals(1, shadowOf(notifications()).size());
		Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals(UninstallerActivity.class.getName(), shadowOf(notification.contentIntent)
				.getSavedIntent().getComponent().getClassName());

		clickRow(activity, 2);
		assertEquals(0, shadowOf(notifications()).size());
		assertFalse(SettingActivity.enableAutoRun(activity));
	}

	@Test
	public void languageChoiceIsAppliedAfterRestart() {
		SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
		// Row 4 opens a list dialog; item 2 stores the language code zh and starts
		// UninstallerActivity again.
		clickRow(activity, 4);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		TestApps.idle();
		assertEquals("zh", SettingActivity.getLanguage(activity));
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(UninstallerActivity.class.getName(), restart.getComponent().getClassName());

		// The restarted activity must show the stored language in its configuration and in the
		// translated title of its first tab.
		UninstallerActivity restarted = Robolectric.buildActivity(UninstallerActivity.class, restart)
				.setup().get();
		assertEquals("zh", restarted.getResources().getConfiguration().locale.getLanguage());
		assertEquals("全部应用", restarted.getSupportActionBar().getTabAt(0).getText());
	}

	@Test
	public void sharePreferenceOpensTheChooserWithTheMarketLink() {
		SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
		// Row 6 starts ShareActivity, which starts a chooser right away and finishes itself.
		clickRow(settings, 6);
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());

		ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The shared text is a fixed sentence followed by the market link, with the app's own
		// package as both the package and the campaign.
		assertEquals("A handy app to uninstall apps: "
				+ Markets.google.getAppMarketLink(activity.getPackageName(), activity.getPackageName()),
				chooser.<Intent> getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void followUsFromTheMenuOpensThePages() {
		UninstallerActivity main = Robolectric.setupActivity(UninstallerActivity.class);
		ListView menu = (ListView) main.findViewById(R.id.menu_listview);
		// Menu position 2 is the follow-us row.
		menu.performItemClick(null, 2, 2);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(FollowUsActivity.class.getName(), intent.getComponent().getClassName());

		FollowUsActivity activity = Robolectric.buildActivity(FollowUsActivity.class, intent).setup().get();
		// The buttons sit in the second child of the content view's first grandchild, and each
		// button group holds its clickable view at index 0.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) activity
				.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getChildAt(1);
		// The three buttons open these pages in this order, and the activity finishes after the
		// clicks.
		String[] pages = { "http://m.facebook.com/exampleco", "https://mobile.twitter.com/EXAMPLE_CO",
				"https://plus.google.com/100000000000000000000" };
		for (int i = 0; i < pages.length; i++) {
			((ViewGroup) buttons.getChildAt(i)).getChildAt(0).performClick();
			assertEquals(pages[i], shadowOf(activity).getNextStartedActivity().getDataString());
		}
		assertTrue(activity.isFinishing());

		// Once an app that answers a text/plain ACTION_SEND is registered, the second button opens
		// that app's profile activity instead of the web page.
		ResolveInfo twitter = new ResolveInfo();
		twitter.activityInfo = new ActivityInfo();
		twitter.activityInfo.packageName = "com.twitter.android";
		twitter.activityInfo.name = "com.twitter.android.PostActivity";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
		((ViewGroup) buttons.getChildAt(1)).getChildAt(0).performClick();
		assertEquals("com.twitter.android.ProfileActivity",
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
