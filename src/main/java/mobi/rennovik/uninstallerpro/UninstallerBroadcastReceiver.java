/*
 * Checks, on boot and on the app's own remind broadcast, whether free storage is below the user's
 * threshold, then either posts a low-storage notification or schedules the next check. warning
 * reads the threshold, and checkStorageProportion computes free storage as a fraction of total and
 * fills the three storage strings passed to remindNotification. On boot it also enables a
 * notification when auto-run is on. After a remind-triggered notification the remind flag is set,
 * and UninstallRemindDialogActivity clears it.
 */
package mobi.rennovik.uninstallerpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mobi.rennovik.common.app.AppManager;

public class UninstallerBroadcastReceiver extends BroadcastReceiver 
{
	
	/**
	 * These values are filled by checkStorageProportion during warning() and read right after,
	 * within the same onReceive call.
	 */
	private int appAmount;
	private Context mContext;
	private String absStorage;
	private String totalStorage;
	private String lastStoragePro;

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		mContext = context;
		
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
			// When reminders are off at boot, or storage is above the threshold, only the next
			// check is scheduled.
			if(SettingActivity.enableRemindNotification(mContext)){
				if(warning()){
					appAmount = AppManager.getAppAmount(mContext);
					Utils.remindNotification(context, appAmount, absStorage, totalStorage, lastStoragePro);
				}else{
					Utils.sendRemindTime(mContext, SettingActivity.getTimeType(mContext));
				}
			}else{
				Utils.sendRemindTime(mContext, SettingActivity.getTimeType(mContext));
			}

			if (SettingActivity.enableAutoRun(context))
                            Utils.enableNotification(context);
		}else if(intent.getAction().equals(Common.ACTION_REMIND)){
			if(warning()){
				appAmount = AppManager.getAppAmount(mContext);
				Utils.remindNotification(context, appAmount, absStorage, totalStorage, lastStoragePro);
				SettingActivity.setRemindNotification(mContext, true);
			}else{
				Utils.sendRemindTime(mContext, SettingActivity.getTimeType(mContext));
			}
		}
	}

	private boolean warning() 
	{
		int remindRequirePro = SettingActivity.getRemindRequireProportion(mContext);
		return checkStorageProportion(remindRequirePro);
	}
	
	// Fills the storage strings and returns true when free storage is below the required percentage
	private boolean checkStorageProportion(int remindRequirePro){
		long total = Utils.getTotalPhoneStorageSize();
		float proportion = (float)Utils.getAvailPhoneStorageSize()/total;
		
		totalStorage = Utils.formatSize(total);
		absStorage = Utils.formatSize((long)(total*proportion));
		// Rounds the percentage to the nearest whole number: 0.123 free gives 12.3 + 0.5 = 12.8,
		// which floors to 12, and 0.126 gives 13.
		lastStoragePro = String.valueOf((int)Math.floor(100*proportion+0.5f));
		
		// A threshold of 10 compares against 0.10, so 0.123 free does not warn but 0.08 does.
		return proportion < (remindRequirePro * 0.01);
	}
}
