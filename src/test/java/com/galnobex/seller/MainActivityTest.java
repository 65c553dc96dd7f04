/*
 * Runs MainActivity under Robolectric and fires downloads through the listener the WebView
 * captured. The tests check that an APK is queued with DownloadManager to a fixed file in the
 * app's external Downloads folder and is opened through a FileProvider content URI when the
 * completion broadcast arrives. Without install permission, the unknown-sources setting opens and
 * nothing is queued, while any other file goes to the browser. Each test builds a fresh activity
 * in launch, so its download ids count up from 0.
 */
package com.galnobex.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String APK = "application/vnd.android.package-archive";
    private static final String URL = "http://localhost:8080/seller.apk";

    private MainActivity activity;
    private WebView web;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The WebView from onCreate is the only content view, so it is child 0 of
        // android.R.id.content.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void download(String url, String contentDisposition, String mime) {
        // Calls the listener that MainActivity registered, as if the page had started the
        // download; the length of 10 is never asserted.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "agent", contentDisposition, mime, 10);
    }

    private void allowInstalls(boolean allowed) {
        // This sets the answer canRequestPackageInstalls gives, which decides between queueing the
        // APK and opening the setting.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private File saved() {
        // This must equal the destination the installer gives DownloadManager. The tests write
        // bytes here themselves, since the shadow manager only records requests.
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "galnobex-update.apk");
    }

    /** Broadcasts the end of a download as DownloadManager does; Robolectric numbers a test's downloads from 0. */
    private Intent complete(long id) {
        // Idling the main looper delivers the broadcast to the installer's receiver before the
        // started activity is read; null means no installer was launched.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void apkUpdateIsDownloadedThenInstalled() throws Exception {
        allowInstalls(true);
        download(URL, null, APK);

        assertEquals(1, downloads().getRequestCount());
        DownloadManager.Request request = downloads().getRequest(0);
        assertEquals(Uri.parse(URL), shadowOf(request).getUri());
        assertEquals(Uri.fromFile(saved()), shadowOf(request).getDestination());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Downloading…"));

        // Three bytes make the file present and non-empty, which the completion handling needs
        // before it launches the installer.
        Files.write(saved().toPath(), new byte[] {1, 2, 3});
        Intent install = complete(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.galnobex.seller.fileprovider", install.getData().getAuthority());
        assertEquals(APK, install.getType());
        // The flags are compared exactly, so any extra flag on the install intent fails this test.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags());
    }

    @Test
    public void apkWithoutInstallPermissionOpensTheSetting() {
        allowInstalls(false);
        download(URL, null, APK);

        // The setting opens straight from the download callback, before any request is queued.
        Intent setting = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.getAction());
        assertEquals(Uri.parse("package:com.galnobex.seller"), setting.getData());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Allow installs"));
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void otherFileOpensInBrowser() {
        assertEquals("http://localhost:8080/", shadowOf(web).getLastLoadedUrl());
        download("http://localhost:8080/invoice.pdf", "attachment; filename=invoice.pdf", "application/pdf");

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse("http://localhost:8080/invoice.pdf"), browser.getData());
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void apkIsFoundByMimeTypeUrlOrFileName() {
        allowInstalls(true);
        // Each call matches by one route alone: the APK mime type with no .apk in the URL, an
        // uppercase .APK in the URL, or a quoted name in the content disposition.
        download("http://localhost:8080/get?id=1", null, APK);
        download("http://localhost:8080/Seller.APK", null, "application/octet-stream");
        download("http://localhost:8080/get?id=2", "attachment; filename=\"Seller.apk\"", "application/octet-stream");

        assertEquals(3, downloads().getRequestCount());
    }

    @Test
    public void failedDownloadGivesNoInstaller() throws Exception {
        allowInstalls(true);
        download(URL, null, APK);
        Files.write(saved().toPath(), new byte[] {1});
        // Id 7 matches no request this test queued, so the broadcast is ignored even though the
        // file exists.
        assertNull(complete(7)); // another download's id is ignored

        // With the file gone, completing id 0 counts as a failure.
        saved().delete();
        assertNull(complete(0));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Download failed"));

        download(URL, null, APK);
        // An empty file also fails; this second request in the test has id 1.
        Files.write(saved().toPath(), new byte[0]);
        assertNull(complete(1));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Download failed"));
    }
}
