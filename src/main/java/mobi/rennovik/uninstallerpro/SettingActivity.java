/*
 * Shows the preference screen loaded from R.xml.setting. Its static helpers read and write the
 * app's settings in the default shared preferences, each key with its own fallback, and other
 * classes such as MenuListAdapter call them directly. Clicking the notification checkbox switches
 * the notification on or off through Utils. Picking a language stores its ISO code and posts
 * MSG_RESTART_APP to mHandler, which relaunches the app and then kills the current process.
 */
package mobi.rennovik.uninstallerpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

public class SettingActivity extends SherlockPreferenceActivity {

	private CheckBoxPreference autoStartCheckBoxPreference;
	private CheckBoxPreference notificationCheckBoxPreference;
	private CheckBoxPreference clearAppListCheckBoxPreference;
	private Context mContext;
	/**
	 * Message code for mHandler's restart branch; any other code is ignored.
	 */
	private static final int MSG_RESTART_APP = 0x10001;
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_RESTART_APP:
				// The launch intent is started before finish and killSelf, so the relaunch has
				// already been requested when the process ends.
				Intent i = getBaseContext().getPackageManager()
						.getLaunchIntentForPackage(getBaseContext().getPackageName());
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				SettingActivity.this.finish();
				killSelf(mContext);
				break;

			default:
				break;
			}
		}

	};

	public void onCreate(Bundle savedInstanceState) {

		// Theme and action bar flags are applied before super.onCreate so they are in place when
		// the activity builds its window.
		setTheme(R.style.Theme_ATMTheme);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);
		// A zero cache colour hint lets the atm_bg background show while the list scrolls.
		getListView().setCacheColorHint(0);
		getListView().setBackgroundResource(R.color.atm_bg);
		mContext = this;

		autoStartCheckBoxPreference = (CheckBoxPreference) findPreference("setting_auto_startup");
		
		notificationCheckBoxPreference = (CheckBoxPreference) findPreference("setting_show_notification");
		notificationCheckBoxPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Acts on the stored checkbox value. When notifications end up off, auto
						// start is unchecked as well.
						if (enableNotification(SettingActivity.this)) {
							Utils.enableNotification(SettingActivity.this);
						} else {
							autoStartCheckBoxPreference.setChecked(false);
							Utils.disableNotification(SettingActivity.this);
							
						}
						return false;
					}
				});

		// Channels whose shouldShowShare is false lose the whole share category; the null check
		// covers a screen without that category.
		if (!Utils.market.shouldShowShare()) {
			PreferenceCategory sharePreferenceCategory = (PreferenceCategory) findPreference("setting_share");
			if (sharePreferenceCategory != null) {
				getPreferenceScreen().removePreference(
						sharePreferenceCategory);
			}
		}
		// Pro builds drop the translate entry; both lookups are null-checked before removal.
		if (Utils.isProVersion) {
			PreferenceCategory categoryUpdate = (PreferenceCategory) findPreference("setting_others");
			Preference translatePreference = findPreference("setting_translate");
			if (categoryUpdate!=null && translatePreference!=null) {
				categoryUpdate.removePreference(translatePreference);
			}
		}

		Preference languagePreference = findPreference("setting_language");
		languagePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference pref) {
				// isoLanguages and languages are parallel arrays, so entry i of one labels entry i
				// of the other. The first label is replaced with the auto-select text.
				final CharSequence[] isoLanguages = mContext.getResources().getStringArray(R.array.iso_languages);
				final CharSequence[] languages = mContext.getResources().getStringArray(R.array.languages);
				languages[0] = mContext.getResources().getString(R.string.auto_select_language);

				String selected = getLanguage(mContext);
				// Stays at index 0 when the stored code matches no entry; if codes repeat, the
				// last match wins.
				int selectedIdx = 0;
				for (int i = 0; i < isoLanguages.length; i++) {
					if (TextUtils.equals(isoLanguages[i], selected)) {
						selectedIdx = i;
					}
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setSingleChoiceItems(languages, selectedIdx, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						CharSequence selectedIso = isoLanguages[which];
						Utils.log("selected: " + which + ", language: " + selectedIso);
						setLanguage(mContext, selectedIso.toString());
						dialog.dismiss();
						// The restart is posted instead of run here, so it happens after this
						// click callback has returned.
						mHandler.obtainMessage(MSG_RESTART_APP).sendToTarget();
					}
				});
				builder.show();
				return false;
			}
		});

	}

	/**
	 * The notification is removed first, because killing the process leaves no later chance to do
	 * it.
	 */
	private void killSelf(Context context) {
		Utils.disableNotification(context);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// Returns true for every menu item, not only home.
		return true;
	}

	/**
	 * Auto start and notification default to off when unset, while batch uninstall, auto update
	 * and remind notification default to on.
	 */
	@SuppressWarnings("deprecation")
	public static boolean enableAutoRun(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("setting_auto_startup", false);
	}

	@SuppressWarnings("deprecation")
	public static boolean enableNotification(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("setting_show_notification", false);
	}

	@SuppressWarnings("deprecation")
	public static boolean enableBatchUninstall(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("setting_batch_uninstall", true);
	}

	@SuppressWarnings("deprecation")
	public static boolean enableAutoUpdate(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("setting_auto_update", true);
	}

	@SuppressWarnings("deprecation")
	public static boolean enableRemindNotification(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("setting_remind_notification", true);
	}

	@SuppressWarnings("deprecation")
	public static void setRemindNotification(Context context, boolean isRemind) {
		// commit writes synchronously and its success result is ignored here, as in the other
		// setters.
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		sharedPreferences.edit()
				.putBoolean("setting_remind_notification", isRemind)
				.commit();
	}
	
	@SuppressWarnings("deprecation")
	public static boolean enableShowRemindNotification(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("show_remind_notification", false);
	}
	
	@SuppressWarnings("deprecation")
	public static void setShowRemindNotification(Context context, boolean isShowRemind) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		sharedPreferences.edit()
				.putBoolean("show_remind_notification", isShowRemind)
				.commit();
	}

	@SuppressWarnings("deprecation")
	public static void setTimeType(Context context, int type) {
		// Stores the spinner index chosen in MenuListAdapter.
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		sharedPreferences.edit()
				.putInt("setting_remind_time_type", type).commit();
	}

	@SuppressWarnings("deprecation")
	public static int getTimeType(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getInt("setting_remind_time_type", 1);
	}

	@SuppressWarnings("deprecation")
	public static void setRemindRequireProportion(Context context, int size) {
		// Writes the same setting_remind_require_type key that getRemindRequireProportion reads;
		// MenuListAdapter shows it as a percentage.
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		sharedPreferences.edit()
				.putInt("setting_remind_require_type", size)
				.commit();
	}

	@SuppressWarnings("deprecation")
	public static int getRemindRequireProportion(Context context) {
		// The default of 5 matches the fallback MenuListAdapter uses when its button text yields
		// no number.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getInt("setting_remind_require_type", 5);
	}

	@SuppressWarnings("deprecation")
	public static void setDefaultSortType(Context context, int sortType) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		sharedPreferences.edit()
		.putInt("setting_default_sort_type", sortType)
		.commit();
	}

	@SuppressWarnings("deprecation")
	public static boolean getIsWarning(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("setting_history_warning", true);
	}

	@SuppressWarnings("deprecation")
	public static void setIsWarning(Context context, boolean isWarningVal) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		sharedPreferences.edit()
				.putBoolean("setting_history_warning", isWarningVal).commit();
	}

	@SuppressWarnings("deprecation")
	public static boolean enableCacheAppList(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("setting_cache_app_list", false);
	}

	public static int getDefaultSortType(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getInt("setting_default_sort_type", 0);
	}

	@SuppressWarnings("deprecation")
	public static int getAndIncreaseStartupTimes(Context context) {
		// Returns the count from before this call and stores one more: the first call returns 0
		// and saves 1, the next returns 1.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		int startupTimes = settings.getInt("startup_times", 0);
		settings.edit().putInt("startup_times", startupTimes+1).commit();
		return startupTimes;
	}

	public static String getLanguage(Context context) {
		// "auto" is the default; the language dialog looks this value up in iso_languages to
		// preselect an entry.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("setting_language", "auto");
	}

	public static void setLanguage(Context context, String iso) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		pref.edit().putString("setting_language", iso).commit();
	}
}
