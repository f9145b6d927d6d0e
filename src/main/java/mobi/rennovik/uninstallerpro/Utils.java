/*
 * Gathers the static helpers used across the app. It formats times and byte sizes, reads storage
 * of the data partition, redraws a drawable at a fixed size, and starts system screens for
 * uninstall, app details, sharing and the store. It also schedules the storage-reminder alarm by
 * time type and posts two kinds of notification. The notifications share one channel and are told
 * apart by id.
 */
package mobi.rennovik.uninstallerpro;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;

public class Utils {

	private static final String TAG = "Uninstaller";
	private static final String CHANNEL_ID = "uninstaller";
	/**
	 * The ongoing notification and the reminder have different ids, so posting one never replaces
	 * the other.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final int REMIND_NOTIFICATION_ID = 2;
	// Reminder intervals in days, by time type; type 4 is never
	private static final int[] REMIND_DAYS = { 1, 3, 7, 30 };

	/**
	 * The market is static, so changing it affects every later share and store link; the tests set
	 * it back after use.
	 */
	public static Markets market = Markets.google;
	// This package is the pro version
	public static boolean isProVersion = true;

	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	public static String getNowTime() {
		return DateFormat.getDateTimeInstance().format(new Date());
	}

	public static long getNowTimeMillis() {
		return System.currentTimeMillis();
	}

	public static String formatAppUsageTime(Context context, long time) {
		// Gives a relative span from now at minute resolution, such as a few minutes ago or in a
		// few minutes.
		return DateUtils.getRelativeTimeSpanString(time, getNowTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS).toString();
	}

	public static String formatSize(long size) {
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		double value = size;
		int unit = 0;
		// Divides by 1024 until the value is under 1024 or the units run out: 2000 gives 1.953125
		// KB, and huge sizes stay in TB.
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		// "0.##" keeps at most two decimals and drops trailing zeros: 2000 gives "1.95KB", 1536
		// gives "1.5KB" and 500 gives "500B".
		return new DecimalFormat("0.##").format(value) + units[unit];
	}

	@SuppressWarnings("deprecation")
	public static long getAvailPhoneStorageSize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// Casting to long before multiplying keeps large partitions from overflowing int.
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}

	@SuppressWarnings("deprecation")
	public static long getTotalPhoneStorageSize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return (long) stat.getBlockCount() * stat.getBlockSize();
	}

	@SuppressWarnings("deprecation")
	public static Drawable resizeDrawable(Drawable drawable, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The bounds are set on the drawable passed in, so it keeps them after this call.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(new Canvas(bitmap));
		return new BitmapDrawable(bitmap);
	}

	public static void uninstallPackage(Context context, String packageName) {
		// ACTION_DELETE with a package: URI makes the system ask the user to confirm the
		// uninstall.
		context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
	}

	public static void showApplicationInfo(Context context, String packageName) {
		context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + packageName)));
	}

	public static void shareApp(Context context, String title, String msg, String packageName) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The shared text is the message, a space, and the market link for the package.
		intent.putExtra(Intent.EXTRA_TEXT,
				msg + " " + market.getAppMarketLink(packageName, context.getPackageName()));
		// The chooser lets the user pick the app that receives the text.
		context.startActivity(Intent.createChooser(intent, title));
	}

	public static void gotoMarket(Context context, String packageName) {
		context.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse(market.getAppMarketLink(packageName, context.getPackageName()))));
	}

	/**
	 * Sets the alarm of the next storage check, the interval of the time type from now.
	 */
	public static void sendRemindTime(Context context, int timeType) {
		// Type 4 and above mean never, so no alarm is set.
		if (timeType >= REMIND_DAYS.length) {
			return;
		}
		Intent intent = new Intent(context, UninstallerBroadcastReceiver.class);
		intent.setAction(Common.ACTION_REMIND);
		// The same receiver, action and request code give the same PendingIntent each time, so a
		// new alarm replaces the earlier one.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The delay is the day count times a day in milliseconds: type 2 gives 7 × 86,400,000 =
		// 604,800,000 ms.
		am.set(AlarmManager.RTC_WAKEUP,
				getNowTimeMillis() + REMIND_DAYS[timeType] * AlarmManager.INTERVAL_DAY, pi);
	}

	public static void remindNotification(Context context, int appAmount, String absStorage,
			String totalStorage, String proStorage) {
		Intent intent = new Intent(context, UninstallRemindDialogActivity.class);
		intent.putExtra(Common.APP_AMOUNT, appAmount);
		intent.putExtra(Common.ABS_STORAGE, absStorage);
		intent.putExtra(Common.TOTAL_STORAGE, totalStorage);
		intent.putExtra(Common.PRO_STORAGE, proStorage);
		notify(context, REMIND_NOTIFICATION_ID, intent,
				context.getString(R.string.remind_notification_text, proStorage + "%"), false);
	}

	public static void enableNotification(Context context) {
		// The ongoing notification opens the main screen and stays until disableNotification
		// cancels its id.
		notify(context, NOTIFICATION_ID, new Intent(context, UninstallerActivity.class),
				context.getString(R.string.notification_text), true);
	}

	public static void disableNotification(Context context) {
		getNotificationManager(context).cancel(NOTIFICATION_ID);
	}

	private static NotificationManager getNotificationManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@SuppressWarnings("deprecation")
	private static void notify(Context context, int id, Intent intent, String text, boolean ongoing) {
		// Starting an activity from a notification, outside an activity context, needs a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The notification id is the request code, and FLAG_UPDATE_CURRENT puts the latest extras
		// into the existing PendingIntent.
		PendingIntent pi = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager nm = getNotificationManager(context);
		Notification.Builder builder = new Notification.Builder(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating the channel again on each post is allowed; an existing channel with this id
			// keeps its settings.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId(CHANNEL_ID);
		}
		builder.setSmallIcon(R.drawable.icon).setContentTitle(context.getString(R.string.app_name))
				.setContentText(text).setContentIntent(pi).setOngoing(ongoing)
				.setAutoCancel(!ongoing);
		nm.notify(id, builder.getNotification());
	}
}
