/*
 * Lets the user pick, with a seek bar, the free-storage percentage below which reminders fire, and
 * shows that percentage and its absolute size as the bar moves. The starting value comes from the
 * MENU_BUTTON extra and defaults to 5. okRequire saves the value through SettingActivity and
 * updates the static proportionButton label, while cancelRequire just closes.
 */
package mobi.rennovik.uninstallerpro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

public class UninstallStorageDialogActivity extends Activity {

	private SeekBar mSeekBar;
	private TextView mStoragePro, mStorageAbs;
	/**
	 * Follows the seek bar, so okRequire saves the starting value when the bar was never moved.
	 */
	private int proportion;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.remind_require_activity_dialog);
		
		init();
	}
	
	private void init() {
		mStoragePro = (TextView) findViewById(R.id.remind_require_dialog_proportion);
		mStorageAbs = (TextView) findViewById(R.id.remind_require_dialog_absolute);
		mSeekBar = (SeekBar) findViewById(R.id.remind_require_dialog_seekBar);
		proportion = getIntent().getIntExtra(Common.MENU_BUTTON, 5);
		mSeekBar.setProgress(proportion);
		mStoragePro.setText(proportion + "%");
		mStorageAbs.setText(" (" + getAbsStorage2show(proportion) + ")");
		
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mStoragePro.setText(progress + "%");
				mStorageAbs.setText("(" + getAbsStorage2show(progress) + ")");
				proportion = progress;
			}
		});
	}

	private String getAbsStorage2show(int value){
		long total = Utils.getTotalPhoneStorageSize();
		// Multiplying before dividing keeps precision: 16,000,000,000 bytes at 5 gives 800,000,000
		// bytes, and long division drops any remainder.
		long abs = total * value/100;
		return Utils.formatSize(abs);
	}

	public void okRequire(View v){
		SettingActivity.setRemindRequireProportion(this, proportion);
		String blank = getString(R.string.blank_sign);
		// Writes to a static button held by MenuListAdapter, which must already be set when this
		// runs.
		MenuListAdapter.proportionButton.setText("<" + blank + proportion + "%");
		finish();
	}
	
	public void cancelRequire(View v){
		finish();
	}
}
