/*
 * Decides whether a download link should be installed in-app or opened in a browser, and runs the
 * in-app install. onDownload treats a link as an APK when the MIME type matches or ".apk" appears
 * in the URL or Content-Disposition; anything else, and any failure, goes to openInBrowser. If the
 * app may not yet request installs, it opens the per-app unknown-sources screen and the user has
 * to tap download again. Otherwise start queues a DownloadManager job to one fixed file and
 * registers a receiver on the application context. When the matching completion broadcast arrives,
 * that receiver hands the file to the package installer.
 */
package com.galnobex.seller;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

/**
 * In-app APK updater. Anything that is not an APK download is handed to a
 * browser instead.
 *
 * It downloads the APK to app-private external storage and then fires an
 * ACTION_VIEW install intent (FLAG_ACTIVITY_NEW_TASK) through a FileProvider.
 * If the user hasn't allowed "install unknown apps" yet we deep-link them to
 * that setting instead of dead-ending.
 */
final class ApkInstaller {

    private static final String FILE_NAME = "galnobex-update.apk";
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private ApkInstaller() {}

    static void onDownload(Activity activity, String url, String mime, String contentDisposition) {
        boolean isApk = APK_TYPE.equals(mime)
                || (url != null && url.toLowerCase().contains(".apk"))
                || (contentDisposition != null && contentDisposition.toLowerCase().contains(".apk"));
        if (!isApk) {
            // Not an APK — hand the URL to whatever browser can handle it.
            openInBrowser(activity, url);
            return;
        }
        // Installing needs the user's explicit go-ahead for "unknown sources".
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            // Nothing is queued on this path; the request is dropped until the user comes back and
            // triggers it again.
            toast(activity, "ইনস্টল করার অনুমতি দিন, তারপর আবার ডাউনলোড চাপুন / Allow installs, then tap download again");
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (ActivityNotFoundException e) {
                // When the device has no such settings screen, the browser fetches the file
                // instead.
                openInBrowser(activity, url);
            }
            return;
        }
        try {
            start(activity, url);
        } catch (Exception e) {
            openInBrowser(activity, url); // last resort: let a browser fetch it
        }
    }

    private static void start(final Activity activity, String url) {
        final Context app = activity.getApplicationContext();
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) throw new IllegalStateException("no storage");
        final File file = new File(dir, FILE_NAME);
        // Removing a leftover update first means an APK from an earlier run cannot pass the
        // receiver's existence and length check.
        if (file.exists()) file.delete();

        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url))
                .setMimeType(APK_TYPE)
                .setTitle("Galnobex")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(app, Environment.DIRECTORY_DOWNLOADS, FILE_NAME);
        // The receiver uses this id to tell our job apart from every other download on the device.
        final long id = dm.enqueue(req);
        toast(activity, "ডাউনলোড হচ্ছে… / Downloading…");

        // The receiver is bound to the application context, so it outlives the activity. It stays
        // registered until a broadcast for this id arrives.
        ContextCompat.registerReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                long done = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Broadcasts for other jobs are ignored, and so are broadcasts that carry no id
                // (which read as -1).
                if (done != id) return;
                // Unregistering twice throws IllegalArgumentException, and that is ignored here.
                try { app.unregisterReceiver(this); } catch (IllegalArgumentException ignored) {}
                // The completion broadcast is also sent for failed jobs, so a missing or empty
                // file is the only failure signal.
                if (!file.exists() || file.length() == 0) {
                    toast(activity, "ডাউনলোড হয়নি, আবার চেষ্টা করুন / Download failed, try again");
                    return;
                }
                // The installer runs in another app, so it gets a content URI and reads the file
                // through the read grant below.
                Uri content = FileProvider.getUriForFile(app,
                        app.getPackageName() + ".fileprovider", file);
                Intent install = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(content, APK_TYPE)
                        // NEW_TASK is needed when starting an activity from the application context.
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    app.startActivity(install);
                } catch (ActivityNotFoundException e) {
                    toast(activity, "ইনস্টলার খোলা গেল না / Could not open the installer");
                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
           ContextCompat.RECEIVER_EXPORTED);
    }

    private static void openInBrowser(Activity activity, String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // With BROWSABLE added, only activities that accept links as a browser does are
            // matched. If none exist, nothing happens.
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            activity.startActivity(i);
        } catch (ActivityNotFoundException ignored) {}
    }

    private static void toast(final Activity activity, final String msg) {
        // Posting to the activity's UI thread lets any caller show a toast.
        activity.runOnUiThread(() ->
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show());
    }
}
