/*
 * Receives data: URLs from the script that WebDownloadListener injects for blob downloads. It
 * opens the download dialog with the MIME type, user agent and file name that the listener stored
 * in these static fields before loading that script.
 */
package lanlenor;

import android.webkit.JavascriptInterface;

import com.nh.webapp.MainActivity;

public final class JsBridge {

    public static String mimeType;
    public static String userAgent;
    public static String fileName;
    public final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void getBase64FromBlobData(String base64Data) {
        activity.showDownloadDialog(base64Data, "", mimeType, userAgent, fileName);
    }

}
