/*
 * Runs when the user confirms the download dialog and takes one of two paths by URL. A data: URL
 * is base64-decoded into a file from the activity's getUniqueDownloadFile, registered with the
 * media scanner, and announced with a notification and a toast. Any other URL is enqueued with the
 * system DownloadManager, sending the user agent and the current page as Referer, and is saved
 * under the public Downloads folder. The two paths name the file differently: fileName for data:
 * URLs, the edited fileNameInput text for the rest.
 */
package lanlenor;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Toast;

import com.nh.webapp.MainActivity;
import com.nh.webapp.sample.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class DownloadClickListener implements DialogInterface.OnClickListener {

    public final EditText fileNameInput;
    public final MainActivity activity;
    public final String fileName;
    public final String mimeType;
    public final String url;
    public final String userAgent;

    public DownloadClickListener(MainActivity activity, String url, String fileName, String mimeType, String userAgent, EditText fileNameInput) {
        this.activity = activity;
        this.url = url;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.userAgent = userAgent;
        this.fileNameInput = fileNameInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (url.startsWith("data:")) {
            try {
                File file = activity.getUniqueDownloadFile(fileName);
                // Everything after the first comma is decoded, e.g. for
                // data:image/png;base64,<payload> only <payload> is passed to Base64.decode.
                byte[] decodedBytes = Base64.decode(url.substring(url.indexOf(",") + 1), Base64.DEFAULT);
                // try-with-resources closes the stream even when the write throws; the IOException
                // then reaches the catch below.
                try (OutputStream outputStream = new FileOutputStream(file)) {
                    outputStream.write(decodedBytes);
                }
                MediaScannerConnection.scanFile(activity, new String[]{file.toString()}, null, new MediaScanCompletedListener());
                // The text between the first colon and the first slash is the MIME top-level type,
                // e.g. image for data:image/png;base64,..., and it is passed to the notification.
                activity.showDownloadNotification(url.substring(url.indexOf(":") + 1, url.indexOf("/")), file);
                Toast.makeText(activity, R.string.file_downloaded, Toast.LENGTH_LONG).show();
            } catch (IOException ignored) {
                // Any IOException from creating or writing the file ends in the error toast
                // instead of the notification.
                Toast.makeText(activity.getApplicationContext(), R.string.fileDownloading_toast_error, Toast.LENGTH_LONG).show();
            }
        } else {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType);
            // Sending the WebView's user agent, with the current page as Referer, lets servers
            // that check either header return the same file the page would get.
            request.addRequestHeader("User-Agent", userAgent);
            request.addRequestHeader("Referer", activity.webView.getUrl());
            request.setTitle(fileNameInput.getText().toString());
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The edited name from the dialog sets both the notification title and the file name
            // in Downloads.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileNameInput.getText().toString());
            DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // enqueue returns at once and the system service runs the download, so the toast only
            // reports that it started.
            downloadManager.enqueue(request);
            Toast.makeText(activity, R.string.fileDownloading_toast, Toast.LENGTH_LONG).show();
        }
    }

}
