/*
 * Shows a low-storage dialog filled from intent extras (app count, free and total storage strings,
 * free percentage), and lets the user open the uninstaller, snooze the reminder or turn it off.
 * Opening the dialog clears the remind-notification flag. okRemind either opens
 * UninstallerActivity or, when the never-again box is checked, stores time type 4 instead.
 * cancelRemind schedules the next reminder with the time type read in onCreate.
 */
package mobi.rennovik.uninstallerpro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import mobi.rennovik.common.app.AppManager;

public class UninstallRemindDialogActivity extends Activity {

	private Context mContext;
	private CheckBox box;
	private boolean isNever = false;
	/**
	 * Read in onCreate after init, and handed back to Utils.sendRemindTime when the user cancels.
	 */
	private int timeType;
	private LinearLayout checkLayout;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.remind_activity_dialog);
		
		mContext = this;
		// setFinishOnTouchOutside exists only above API 10, hence the version check and the NewApi
		// suppression; older devices skip the call.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			setFinishOnTouchOutside(false);
		}
		init();
		timeType = SettingActivity.getTimeType(this);
		SettingActivity.setRemindNotification(mContext, false);
	}
	
	public void okRemind(View v){
		if(isNever){
			SettingActivity.setTimeType(this, 4);
		}else{
			Intent intent = new Intent(this, UninstallerActivity.class);
			startActivity(intent);
		}
		finish();
	}
	
	public void cancelRemind(View v){
		Utils.sendRemindTime(mContext, timeType);
		finish();
	}
	
	private void init() {
		// The intent must carry these extras, and PRO_STORAGE must hold an integer string because
		// it is parsed for the progress bar.
		Bundle bundle = getIntent().getExtras();
		
		int appAmount = bundle.getInt(Common.APP_AMOUNT);
		String absStorage = bundle.getString(Common.ABS_STORAGE);
		String totalStorage = bundle.getString(Common.TOTAL_STORAGE);
		String lastStoragePro = bundle.getString(Common.PRO_STORAGE);
		
		TextView freeText = (TextView)findViewById(R.id.dialog_freeMemory);
		TextView totalText = (TextView)findViewById(R.id.dialog_totalMemory);
		TextView appMessage = (TextView)findViewById(R.id.dialog_message);
		
		box = (CheckBox)findViewById(R.id.dialog_box);
		checkLayout = (LinearLayout)findViewById(R.id.dialog_checkLayout);
		ProgressBar bar = (ProgressBar)findViewById(R.id.dialog_progressBar);
		freeText.setText(absStorage);
		totalText.setText(totalStorage);
		long appStorage = AppManager.getAppStorageSize(this);
		// The message is built from three string resources placed around the app count and the
		// formatted total app size.
		appMessage.setText(getString(R.string.dialog_message1) + 
				appAmount +
				getString(R.string.dialog_message2) + 
				Utils.formatSize(appStorage) + 
				getString(R.string.dialog_message3));
		bar.setProgress(Integer.parseInt(lastStoragePro));
	    checkLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Tapping anywhere on the row flips the box and keeps isNever equal to its new
				// checked state.
				isNever = !box.isChecked();
				box.setChecked(isNever);
			}
			
		});
	}
}
