/*
 * Starts the app as the launcher does and checks the first screen. The launch intent resolves to
 * UninstallerActivity, which shows two tabs and a three-row side menu that the home button
 * toggles. It also offers a settings entry in the options menu and an app list holding the one
 * installed package.
 */
package mobi.rennovik.uninstallerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mobi.rennovik.common.app.AppInfo;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensTabsMenuAndAppList() throws Exception {
		// TestApps gives every package version 1.0, so the single row reads Notes 1.0.
		TestApps.install("com.example.notes", "Notes", 0, 10);
		Intent launch = TestApps.app().getPackageManager()
				.getLaunchIntentForPackage(TestApps.app().getPackageName());
		assertEquals(UninstallerActivity.class.getName(), launch.getComponent().getClassName());
		UninstallerActivity activity = Robolectric.buildActivity(UninstallerActivity.class, launch)
				.setup().get();
		// The app list fills in from background work, so idle must run before the adapter is
		// counted.
		TestApps.idle();

		ActionBar actionBar = activity.getSupportActionBar();
		assertEquals(2, actionBar.getTabCount());
		assertEquals("All apps", actionBar.getTabAt(0).getText());
		assertEquals("App usage", actionBar.getTabAt(1).getText());

		ListView menu = (ListView) activity.findViewById(R.id.menu_listview);
		assertEquals(3, menu.getAdapter().getCount());
		String[] rows = { "Uninstall history", "Storage reminder", "Follow us" };
		for (int i = 0; i < rows.length; i++) {
			// Menu rows are maps whose label sits under Common.MENU_TEXT.
			assertEquals(rows[i], ((java.util.Map<?, ?>) menu.getAdapter().getItem(i))
					.get(Common.MENU_TEXT));
		}

		// The first press of home shows the menu and the second hides it.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(View.VISIBLE, menu.getVisibility());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(View.GONE, menu.getVisibility());
		// Clearing the started activities ensures the next one read comes from menu item 1, the
		// settings screen.
		shadowOf(activity).clearNextStartedActivities();
		shadowOf(activity).clickMenuItem(1);
		assertEquals(SettingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		ListView apps = (ListView) activity.findViewById(R.id.installed_apps_listview);
		assertNotNull(apps.getAdapter());
		assertEquals(1, apps.getAdapter().getCount());
		assertEquals("Notes 1.0", ((AppInfo) apps.getAdapter().getItem(0)).getTitleWithVersion());
	}
}
