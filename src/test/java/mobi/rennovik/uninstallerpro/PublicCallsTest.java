/*
 * Calls the history database service, the market enum and the zip helpers directly, with no
 * activity involved. Each test builds its input in memory or in a temp file and checks what the
 * public calls return. The only shared state is the application that TestApps.app supplies to the
 * database service.
 */
package mobi.rennovik.uninstallerpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mobi.rennovik.common.app.AppInfo;
import mobi.rennovik.db.AppInfoDBService;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

	@Test
	public void dbServiceSavesUpdatesAndDeletesByPackage() {
		AppInfoDBService db = new AppInfoDBService(TestApps.app());
		Drawable icon = TestApps.app().getPackageManager().getDefaultActivityIcon();
		// Saving the same package twice gives two rows, and the list keeps insertion order, so
		// index 1 is Alpha 2.0 and index 2 is Beta 1.0.
		db.save(new AppInfo("com.example.a", icon, "Alpha 1.0", "", 0));
		db.save(new AppInfo("com.example.a", icon, "Alpha 2.0", "", 0));
		db.save(new AppInfo("com.example.b", icon, "Beta 1.0", "", 0));
		assertEquals(3, db.getCount());
		assertEquals("Beta 1.0", db.getUninstallHistoryData().get(2).getTitleWithVersion());
		assertEquals("Alpha 2.0", db.getUninstallHistoryData().get(1).getTitleWithVersion());

		// update matches rows by package name, and the loop checks every com.example.a row, so
		// both Alpha rows must carry the new title and time text.
		db.update(new AppInfo("com.example.a", icon, "Alpha 3.0", "today", 0));
		for (AppInfo appInfo : db.getUninstallHistoryData()) {
			if (appInfo.getPackageName().equals("com.example.a")) {
				assertEquals("Alpha 3.0", appInfo.getTitleWithVersion());
				assertEquals("today", appInfo.getFormattedFirstInstalledTime());
			}
		}
		// delete removes every row of the package, so the count drops from 3 to 1 and no time
		// record is left, while Beta keeps a positive time stamp.
		db.delete("com.example.a");
		assertEquals(1, db.getCount());
		assertNull(db.getTimeRecord("com.example.a"));
		assertTrue(db.getTimeRecord("com.example.b").getTimeLong() > 0);
	}

	@Test
	public void marketsSwitchesAndLinks() {
		// The first link carries a URL-encoded referrer whose campaign is the second argument; the
		// second constant's link uses only the package name.
		assertEquals("http://market.android.com/details?id=a.b&referrer=utm_source%3Dgoogle"
				+ "%26utm_medium%3Dshare%26utm_term%3Dsamplepublisher%26utm_campaign%3Dc.d",
				Markets.google.getAppMarketLink("a.b", "c.d"));
		assertEquals("http://www.amazon.com/gp/mas/dl/android/a.b",
				Markets.amazon.getAppMarketLink("a.b", "c.d"));
		// The flags differ per constant, and getChannelName can differ from the constant name, as
		// nineone returns 91.
		assertTrue(Markets.google.enableSearchGoogleMarket() && Markets.google.shouldShowShare());
		assertFalse(Markets.hiapk.enableSearchGoogleMarket());
		assertTrue(Markets.hiapk.shouldShowShare());
		assertFalse(Markets.tstore.shouldShowShare());
		assertEquals("91", Markets.nineone.getChannelName());
	}

	@Test
	public void zipVersionIsTheNumericEntryAndUnzipWritesPackagePath() throws Exception {
		// The archive holds an empty entry, the package_path entry with three bytes, and an empty
		// entry named 7; the version comes from the numeric entry.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("notes"));
		zip.putNextEntry(new ZipEntry("package_path"));
		zip.write(new byte[] { 1, 2, 3 });
		zip.putNextEntry(new ZipEntry("7"));
		zip.close();

		assertEquals(7, ZipUtils.getZipVersion(new ByteArrayInputStream(bytes.toByteArray())));
		File out = File.createTempFile("path", ".db");
		out.deleteOnExit();
		// A fresh input stream is needed because the first call consumed the first one; upZipFile
		// returns the same version and copies only package_path's bytes.
		assertEquals(7, ZipUtils.upZipFile(new ByteArrayInputStream(bytes.toByteArray()),
				new FileOutputStream(out)));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(out.toPath()));
	}
}
