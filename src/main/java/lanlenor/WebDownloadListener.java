/*
 * Starts downloads that the WebView hands over. Ordinary URLs go straight to the activity's
 * download dialog, with the page title as file name. A blob: URL can only be read inside the page.
 * So the listener stores the MIME type, user agent and a guessed file name in JsBridge's static
 * fields, then loads a script that fetches the blob, converts it to a base64 data: URL and passes
 * it to getBase64FromBlobData.
 */
package lanlenor;

import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import com.nh.webapp.MainActivity;

public final class WebDownloadListener implements DownloadListener {

    public final MainActivity activity;

    public WebDownloadListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        if (url.startsWith("blob:")) {
            JsBridge.mimeType = mimetype;
            JsBridge.userAgent = userAgent;
            // guessFileName combines the Content-Disposition header, the URL and the MIME type.
            // These statics must be set before the script runs, because its callback reads them.
            JsBridge.fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
            // The script calls back only on HTTP status 200; any other status or a failed request
            // produces no dialog.
            activity.webView.loadUrl("javascript: var xhr = new XMLHttpRequest();" +
                    "xhr.open('GET', '" + url + "', true);" +
                    "xhr.setRequestHeader('Content-type','" + mimetype + "');" +
                    "xhr.responseType = 'blob';" +
                    "xhr.onload = function(e) {" +
                    "    if (this.status == 200) {" +
                    "        var blob = this.response;" +
                    "        var reader = new FileReader();" +
                    "        reader.readAsDataURL(blob);" +
                    "        reader.onloadend = function() {" +
                    "            base64data = reader.result;" +
                    "            Android.getBase64FromBlobData(base64data);" +
                    "        }" +
                    "    }" +
                    "};" +
                    "xhr.send();"
            );
        } else {
            // Non-blob URLs pass the page title, not a name guessed from the URL, as the file-name
            // argument.
            activity.showDownloadDialog(url, contentDisposition, mimetype, userAgent, activity.webView.getTitle());
        }
    }

}
