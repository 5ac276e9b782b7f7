/*
 * Drives MainActivity's download paths under Robolectric: the all files access prompt, link and
 * blob downloads, saving an image from the context menu, file name cleaning and name clashes in
 * the public Downloads directory. Each test starts the activity through Host, which gives it a
 * fresh temporary external storage directory. It then calls the WebView's download listener, the
 * JsBridge or the activity's download methods directly. The checks cover the naming dialog, the
 * DownloadManager request, the written file, the notification and the toasts. Dialog buttons are
 * pressed with Host.click, so work posted on the main looper has run before the assertions.
 */
package com.nh.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.nh.webapp.sample.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import lanlenor.JsBridge;
import lanlenor.WebDownloadListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * User agent passed into each download call; the link test checks it is forwarded as the
     * request's User-Agent header.
     */
    private static final String AGENT = "Mozilla/5.0 (Linux; Android 14) WebApp";

    /**
     * Host.start leaves all files access refused, so the launch shows the access prompt. Granting
     * access and then pausing and resuming lets the activity see the grant on resume, the point at
     * which the first test shows it installing the download listener.
     */
    private static MainActivity withStorageAccess() throws Exception {
        ActivityController<MainActivity> controller = Host.start("{}");
        Host.setAllFilesAccess(true);
        return controller.pause().resume().get();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the file name the naming dialog proposes from the first child of the dialog's view,
     * which these tests cast to an EditText.
     */
    private static String nameIn(AlertDialog dialog) {
        return ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).getText().toString();
    }

    /**
     * Returns the first request queued on the DownloadManager shadow; each caller reads it right
     * after enqueueing its only request.
     */
    private static DownloadManager.Request enqueued(MainActivity activity) {
        return shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0);
    }

    /**
     * Without access, the launch shows exactly one dialog, a toast and no download listener. The
     * positive button opens the all files access settings for this package, and after access is
     * granted the next resume stores writeGranted and installs both the listener and the Android
     * JavaScript interface.
     */
    @Test
    public void storageAccessIsAskedForThenSetsUpDownloads() throws Exception {
        ActivityController<MainActivity> controller = Host.start("{}");
        MainActivity activity = controller.get();
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.memory_access_message), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(null, shadowOf(activity.webView).getDownloadListener());

        Host.click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:com.nh.webapp.sample", settings.getDataString());

        Host.setAllFilesAccess(true);
        // Pausing and resuming mimics coming back from the settings screen.
        controller.pause().resume();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("writeGranted", false));
        assertTrue(shadowOf(activity.webView).getDownloadListener() instanceof WebDownloadListener);
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("Android") instanceof JsBridge);
    }

    @Test
    public void linkDownloadAsksForTheNameThenEnqueuesIt() throws Exception {
        MainActivity activity = withStorageAccess();
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("https://example.com/get?id=1", AGENT,
                "attachment; filename=\"re:port?.pdf\"", "application/pdf", 10);
        AlertDialog dialog = latestDialog();
        assertEquals("report.pdf", nameIn(dialog));

        Host.click(dialog, AlertDialog.BUTTON_POSITIVE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(enqueued(activity));
        assertEquals("https://example.com/get?id=1", request.getUri().toString());
        assertEquals("report.pdf", request.getTitle());
        assertEquals("application/pdf", request.getMimeType());
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", AGENT)));
        assertTrue(request.getRequestHeaders().contains(Pair.create("Referer", "https://example.com")));
        // The destination is the public Downloads directory inside the temporary external storage
        // that Host set up.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf"),
                new File(request.getDestination().getPath()));
        assertEquals(activity.getString(R.string.fileDownloading_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blobDownloadIsReadByThePageAndDataIsWrittenToDownloads() throws Exception {
        MainActivity activity = withStorageAccess();
        // For a blob: URL the listener loads a javascript: URL instead. That script reads the blob
        // with XMLHttpRequest inside the page and hands the result to the Android bridge's
        // getBase64FromBlobData.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("blob:https://example.com/5d1c", AGENT, "",
                "text/plain", 5);
        String script = shadowOf(activity.webView).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:"));
        assertTrue(script.contains("xhr.open('GET', 'blob:https://example.com/5d1c', true);"));
        assertTrue(script.contains("Android.getBase64FromBlobData(base64data);"));

        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // Pre-creating 5d1c.txt forces a clash. The proposed name is the blob URL's last segment
        // plus .txt for text/plain, so the file is saved as 5d1c (1).txt.
        Files.writeString(new File(downloads, "5d1c.txt").toPath(), "taken");
        JsBridge bridge = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("Android");
        // The page's callback delivers a data URL; the bridge shows the naming dialog, and
        // confirming it writes the payload into Downloads, whose text is asserted below.
        bridge.getBase64FromBlobData("data:text/plain;base64,aGVsbG8=");
        AlertDialog dialog = latestDialog();
        assertEquals("5d1c.txt", nameIn(dialog));
        Host.click(dialog, AlertDialog.BUTTON_POSITIVE);

        File saved = new File(downloads, "5d1c (1).txt");
        assertEquals("hello", Files.readString(saved.toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.toString()));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("WebApp", notification.getChannelId());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("content://com.nh.webapp.sample.provider/downloads/5d1c%20(1).txt", open.getDataString());
        assertEquals("text/*", open.getType());
        assertEquals(activity.getString(R.string.file_downloaded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveImageFromTheContextMenuAsksForTheImageName() throws Exception {
        MainActivity activity = withStorageAccess();
        AlertDialog menu = Host.longPress(activity, WebView.HitTestResult.IMAGE_TYPE, "https://example.com/img/cat.jpg");
        assertEquals(Arrays.asList("Save image", "Share link"), Host.items(menu));

        shadowOf(menu).clickOnItem(0);
        AlertDialog dialog = latestDialog();
        assertEquals("cat.jpg", nameIn(dialog));
        Host.click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://example.com/img/cat.jpg", shadowOf(enqueued(activity)).getUri().toString());
    }

    @Test
    public void fileNameParameterInTheUrlWinsOverTheHeaderAndIsCleaned() throws Exception {
        MainActivity activity = withStorageAccess();
        // A filename query parameter is preferred over Content-Disposition. Its decoded value,
        // a<b>|.zip, loses '<', '>' and '|' to give ab.zip.
        activity.showDownloadDialog("https://example.com/dl?filename=a%3Cb%3E%7C.zip&k=1", "attachment; filename=\"c.zip\"",
                "application/zip", AGENT, "page");
        assertEquals("ab.zip", nameIn(latestDialog()));
        // With no query parameter the header name is used, and the backslash in c\d.zip is dropped
        // to give cd.zip.
        activity.showDownloadDialog("https://example.com/dl", "attachment; filename=\"c\\d.zip\"", "application/zip", AGENT, "page");
        assertEquals("cd.zip", nameIn(latestDialog()));
    }

    @Test
    public void takenNamesCountUpAndAFailedWriteIsToasted() throws Exception {
        MainActivity activity = withStorageAccess();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // With log and log (1) taken, log gets (2). For b (1).pdf the existing " (1)" stays part
        // of the name and the new number goes after it, before the extension; with b (1) (2).pdf
        // taken the expected result is b (1) (3).pdf.
        for (String taken : new String[] {"log", "log (1)", "b (1).pdf", "b (1) (2).pdf"}) {
            Files.writeString(new File(downloads, taken).toPath(), "");
        }
        assertEquals(new File(downloads, "log (2)"), activity.getUniqueDownloadFile("log"));
        assertEquals(new File(downloads, "b (1) (3).pdf"), activity.getUniqueDownloadFile("b (1).pdf"));

        // A name of 300 characters, "log" repeated 100 times, is longer than file systems commonly
        // allow for one name, and the save ends in the error toast.
        activity.showDownloadDialog("data:text/plain;base64,aGVsbG8=", "", "text/plain", AGENT, "log".repeat(100));
        Host.click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.fileDownloading_toast_error), ShadowToast.getTextOfLatestToast());
    }
}
