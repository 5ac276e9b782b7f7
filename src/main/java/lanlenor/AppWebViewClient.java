/*
 * Drives per-page behavior of the WebView for the main activity. On each page start and finish it
 * runs a script that reads the page's theme-color meta tag or body background and hands the result
 * to StatusBarColorCallback. It also injects the activity's hideScript when that is non-empty.
 * Page finish stops the pull-to-refresh spinner and flushes cookies. In desktop mode every loaded
 * resource re-applies a 1024-pixel-wide viewport, and tel:, mailto: and tg: links are handed to
 * other apps instead of loading in the view.
 */
package lanlenor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nh.webapp.MainActivity;

public final class AppWebViewClient extends WebViewClient {

    // Returns the page's theme-color meta value, or the body background color
    private static final String themeColorJs = "(function() { var meta = document.querySelector('meta[name=\"theme-color\"]'); if (meta) { return meta.getAttribute('content'); } var color = window.getComputedStyle(document.body, null).backgroundColor; return color; })();";

    public final MainActivity activity;

    public AppWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoadResource(WebView webView, String url) {
        // Runs on every resource load, so a viewport set by page scripts is overwritten again. The
        // scale is the view width over 1024, e.g. about 0.4 for a 412-pixel-wide view.
        if (activity.desktopMode) {
            webView.evaluateJavascript("document.querySelector('meta[name=\"viewport\"]').setAttribute(" +
                    "'content', 'width=1024px, initial-scale=' + " +
                    "(document.documentElement.clientWidth / 1024));", null);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // A new callback is made per call; it sets the status bar color when the script's result
        // is non-empty.
        activity.webView.evaluateJavascript(themeColorJs, new StatusBarColorCallback(activity));
        // An empty hideScript skips the extra evaluation.
        if (activity.hideScript.length() > 0) {
            view.evaluateJavascript(activity.hideScript.toString(), null);
        }
        // Ends the refresh spinner on every finished load, whether or not a pull started it.
        activity.swipeRefresh.setRefreshing(false);
        // Writes cookies set during the load to persistent storage.
        activity.cookieManager.flush();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Also run at page start so the bar can change color before the load completes; the finish
        // call applies it again once the page is built.
        activity.webView.evaluateJavascript(themeColorJs, new StatusBarColorCallback(activity));
        if (activity.hideScript.length() > 0) {
            view.evaluateJavascript(activity.hideScript.toString(), null);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // Each matched scheme returns true whether or not an app handled the intent, so the
        // WebView never loads these URLs itself. A missing handler is silently ignored.
        if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
            return true;
        } else if (url.startsWith("mailto:")) {
            // ACTION_SENDTO with the mailto: URI opens an email composer with the address filled
            // in.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
            return true;
        } else if (url.startsWith("tg:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
            return true;
        } else {
            // Other URLs take the default path and load inside the WebView.
            return super.shouldOverrideUrlLoading(webView, request);
        }
    }

}
