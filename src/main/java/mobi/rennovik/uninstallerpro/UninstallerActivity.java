/*
 * Sets up the main screen. Before any view exists it applies the saved language. It then adds two
 * tab fragments, keeping both and hiding the usage tab, and links each action bar tab to its
 * fragment through the tab tag. Every change in the search field goes to both fragments. The left
 * menu is a list of row maps shared with MenuListAdapter. Tapping the remind row adds or removes
 * the reminder rows, and the home button shows or hides the whole menu. On each start the reminder
 * alarm is set again from the saved time type.
 */
package mobi.rennovik.uninstallerpro;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The launcher: the "All apps" and "App usage" tabs, the search field, and the left menu that the
 * action bar's home button shows and hides.
 */
public class UninstallerActivity extends SherlockFragmentActivity implements
		ActionBar.TabListener, AdapterView.OnItemClickListener {

	/**
	 * True while the left menu shows the storage reminder rows (threshold button and frequency).
	 */
	public static boolean isRemindItemOpen = false;
	/**
	 * Item id of the settings action, told apart from android.R.id.home in onOptionsItemSelected.
	 */
	private static final int MENU_SETTING = 1;

	private AllAppsFragment mAllAppsFragment;
	private AppUsageFragment mAppUsageFragment;
	private ListView mMenuListView;
	private MenuListAdapter mMenuListAdapter;
	/**
	 * The same list object is handed to MenuListAdapter, so rows added or removed here show after
	 * notifyDataSetChanged.
	 */
	private List<HashMap<String, Object>> mMenuList = new ArrayList<HashMap<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The language goes into the configuration before any view is made.
		applyLanguage();
		// The language must be set before this call, because the layout is inflated after it with
		// the updated configuration.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uninstaller);

		mAllAppsFragment = AllAppsFragment.newInstance();
		// Both fragments are made once and kept for the activity's life; the tabs only show and
		// hide them.
		mAppUsageFragment = AppUsageFragment.newInstance();
		// Both tabs stay alive, so both follow the search text and the package broadcasts.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_container, mAllAppsFragment)
				.add(R.id.fragment_container, mAppUsageFragment).hide(mAppUsageFragment)
				.commit();

		ActionBar actionBar = getSupportActionBar();
		// Makes the home button clickable; onOptionsItemSelected uses it to show or hide the left
		// menu.
		actionBar.setHomeButtonEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// The tag holds the fragment, so the tab listener can show or hide it without a lookup.
		actionBar.addTab(actionBar.newTab().setText(R.string.tab_all_apps)
				.setTag(mAllAppsFragment).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.tab_app_usage)
				.setTag(mAppUsageFragment).setTabListener(this));

		EditText searchEdit = (EditText) findViewById(R.id.search_edit);
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Both tabs get the keyword, including the hidden one, so switching tabs keeps the
				// filter.
				mAllAppsFragment.searchByKeyword(s.toString());
				mAppUsageFragment.searchByKeyword(s.toString());
			}
		});

		initMenu();
		// The alarm is set again on every launch, counted from now by the saved time type.
		Utils.sendRemindTime(this, SettingActivity.getTimeType(this));
		// From API 33 posting notifications needs a runtime permission, asked for here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 0);
		}
	}

	private void applyLanguage() {
		String language = SettingActivity.getLanguage(this);
		// "auto" keeps the system locale; any other value is used as a language code.
		if (!"auto".equals(language)) {
			Resources res = getResources();
			Configuration config = res.getConfiguration();
			// Sets the locale field of the resources' configuration directly, then applies it with
			// updateConfiguration.
			config.locale = new Locale(language);
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
	}

	private void initMenu() {
		// The flag is static and lives past a recreated activity, so it is reset to match the
		// closed menu built here.
		isRemindItemOpen = false;
		// The order sets the positions onItemClick tests: 0 history, 1 remind, and the follow-us
		// row last.
		mMenuList.add(menuRow(R.string.menu_history));
		mMenuList.add(menuRow(R.string.menu_remind));
		mMenuList.add(menuRow(R.string.menu_follow_us));
		mMenuListAdapter = new MenuListAdapter(this, mMenuList);
		mMenuListView = (ListView) findViewById(R.id.menu_listview);
		mMenuListView.setAdapter(mMenuListAdapter);
		mMenuListView.setOnItemClickListener(this);
	}

	private HashMap<String, Object> menuRow(int textId) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Each row is a map with its text under Common.MENU_TEXT.
		map.put(Common.MENU_TEXT, getString(textId));
		return map;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position == 0) {
			startActivity(new Intent(this, UninstallHistoryActivity.class));
		} else if (position == 1) {
			toggleRemindItems();
		} else if (position == mMenuList.size() - 1) {
			startActivity(new Intent(this, FollowUsActivity.class));
		}
	}

	// Opening puts the button and spinner rows between the remind row and the last row.
	private void toggleRemindItems() {
		isRemindItemOpen = !isRemindItemOpen;
		if (isRemindItemOpen) {
			// Opening takes row 2 (follow-us), adds the button and spinner rows, then adds
			// follow-us again so it stays last.
			mMenuListAdapter.removeCheckItem(2);
			mMenuList.add(menuRow(R.string.menu_remind_button));
			mMenuListAdapter.addCheckItem(getResources().getStringArray(R.array.remind_time_list),
					getString(R.string.menu_remind_time));
			mMenuList.add(menuRow(R.string.menu_follow_us));
		} else {
			// Closing removes position 3 before position 2, so the first removal does not shift
			// the second.
			mMenuListAdapter.removeCheckItem(3);
			mMenuListAdapter.removeCheckItem(2);
		}
		// One notify after all the row changes redraws the menu once.
		mMenuListAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SETTING, 0, R.string.setting).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button only flips the menu's visibility between VISIBLE and GONE.
			mMenuListView.setVisibility(mMenuListView.getVisibility() == View.VISIBLE ? View.GONE
					: View.VISIBLE);
			return true;
		case MENU_SETTING:
			startActivity(new Intent(this, SettingActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The framework supplies and commits the transaction; only the fragment from the tag is
		// shown or hidden.
		ft.show((Fragment) tab.getTag());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		ft.hide((Fragment) tab.getTag());
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
