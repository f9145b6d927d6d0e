/*
 * Holds the helpers the Robolectric tests share: reaching the test application, adding and
 * removing packages in the shadow package manager, sending package broadcasts and waiting for
 * background work. uninstall deletes the package first and then sends ACTION_PACKAGE_REMOVED.
 * broadcast always idles afterwards, so receivers have run before the caller asserts.
 */
package mobi.rennovik.uninstallerpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.rennovik.common.app.AppInfo;

/** Installs and removes packages in Robolectric's package manager, as the system would. */
final class TestApps {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The app names that a list shows, in order. */
	static List<String> names(ListView listView) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			names.add(((AppInfo) listView.getAdapter().getItem(i)).getAppName());
		}
		return names;
	}

	static PackageInfo install(String packageName, String label, long firstInstallTime, int apkBytes)
			throws IOException {
		// The apk is a temp file of apkBytes zero bytes named by sourceDir, so size checks see
		// exactly that count; 2048 bytes shows as 2KB in the reminder test.
		PackageInfo pi = new PackageInfo();
		pi.packageName = packageName;
		pi.versionName = "1.0";
		pi.firstInstallTime = firstInstallTime;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = packageName;
		pi.applicationInfo.nonLocalizedLabel = label;
		File apk = File.createTempFile("app", ".apk");
		apk.deleteOnExit();
		FileOutputStream out = new FileOutputStream(apk);
		out.write(new byte[apkBytes]);
		out.close();
		pi.applicationInfo.sourceDir = apk.getPath();
		shadowOf(app().getPackageManager()).installPackage(pi);
		return pi;
	}

	static void broadcast(String action, String packageName) {
		// The package travels as a package: URI, the form the receivers get as the intent's data.
		app().sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
		idle();
	}

	static void uninstall(String packageName) {
		shadowOf(app().getPackageManager()).deletePackage(packageName);
		broadcast(Intent.ACTION_PACKAGE_REMOVED, packageName);
	}

	/** Lets the list tasks and the low-priority detail threads finish. */
	static void idle() {
		// Twenty rounds of idling plus a 30 ms sleep give other threads about 600 ms to post
		// results; the final idle runs whatever arrived during the last sleep.
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}
}
