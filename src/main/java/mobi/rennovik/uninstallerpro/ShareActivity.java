/*
 * Hands the app's share title, message and package name to Utils.shareApp, then finishes at once.
 */
package mobi.rennovik.uninstallerpro;

import android.app.Activity;
import android.os.Bundle;

public class ShareActivity extends Activity {
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.shareApp(this, getString(R.string.share_send_title), getString(R.string.share_send_msg), getPackageName());
		finish();
	}
}
