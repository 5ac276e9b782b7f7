/*
 * Handles the long-press context menu on the WebView, acting on the hit-test result captured when
 * the menu was built. Item ids 0 to 3 in turn open the download dialog for an image, copy the
 * target URL, copy a link's text via requestFocusNodeHref, and share the URL through a chooser.
 * Any other id does nothing, but the click is still reported as handled.
 */
package lanlenor;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.webkit.WebView;

import com.nh.webapp.MainActivity;
import com.nh.webapp.sample.R;

public final class ContextMenuItemClickListener implements MenuItem.OnMenuItemClickListener {

    public final MainActivity activity;
    public final WebView.HitTestResult hitTestResult;

    public ContextMenuItemClickListener(MainActivity activity, WebView.HitTestResult hitTestResult) {
        this.activity = activity;
        this.hitTestResult = hitTestResult;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                // The page title is passed as the file-name argument, and the MIME type is fixed
                // to image/jpeg whatever the image's real format.
                activity.showDownloadDialog(hitTestResult.getExtra(), "", "image/jpeg", activity.webView.getSettings().getUserAgentString(), activity.webView.getTitle());
                break;
            case 1:
                AppUtils.copyToClipboard(hitTestResult.getExtra());
                break;
            case 2:
                // getHandler returns null when the WebView is not attached to a window; nothing is
                // copied then.
                Handler handler = activity.webView.getHandler();
                if (handler != null) {
                    Message message = handler.obtainMessage();
                    activity.webView.requestFocusNodeHref(message);
                    // requestFocusNodeHref fills the message's data bundle with url, title and src
                    // keys for the focused link; the title key holds the anchor text.
                    AppUtils.copyToClipboard(message.getData().getString("title"));
                }
                break;
            case 3:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, hitTestResult.getExtra());
                activity.startActivity(Intent.createChooser(intent, activity.getString(
                        R.string.share_title)));
                break;
        }
        return true;
    }

}
