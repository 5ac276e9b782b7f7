/*
 * Handles WebView browser-chrome events for the main activity. Geolocation and media permission
 * requests are granted only when the requesting origin has the same scheme and authority as the
 * activity's configured webUrl. Fullscreen custom views are added over the window's decor view.
 * File-chooser requests go to a system picker. The fullscreen path keeps state between calls:
 * onShowCustomView stores the view and the prior requested orientation, and onHideCustomView uses
 * both to restore the window. The pending file callback is parked in the activity's
 * filePathCallback field while the picker runs under request code 100.
 */
package lanlenor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.nh.webapp.MainActivity;

public final class AppChromeClient extends WebChromeClient {

    public final MainActivity activity;
    /**
     * Non-null while a fullscreen view is attached to decorView, and cleared when it is hidden.
     */
    public View customView = null;
    /**
     * Requested orientation saved when fullscreen begins and put back when it ends.
     */
    public int originalOrientation;
    public final FrameLayout decorView;

    public AppChromeClient(MainActivity activity) {
        this.activity = activity;
        // The cast requires the activity's decor view to be a FrameLayout, since custom views are
        // added to it as full-size children.
        decorView = (FrameLayout) activity.getWindow().getDecorView();
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        super.onGeolocationPermissionsShowPrompt(origin, callback);
        // Both the grant and the retain flag follow the origin check. For example, an origin with
        // the configured URL's scheme and host but a different port is refused, because
        // getAuthority includes the port.
        boolean allowed = isSiteOrigin(Uri.parse(origin));
        callback.invoke(origin, allowed, allowed);
    }

    // only the configured site's own pages get device access
    private boolean isSiteOrigin(Uri origin) {
        Uri site = Uri.parse(activity.webUrl);
        // The comparison is exact and case-sensitive on the string forms of scheme and authority.
        return site.getScheme().equals(origin.getScheme()) && site.getAuthority().equals(origin.getAuthority());
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        // Removing the view and clearing the field lets the next onShowCustomView take the show
        // branch again. The orientation saved at show time is then restored.
        decorView.removeView(customView);
        customView = null;
        activity.setRequestedOrientation(originalOrientation);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        if (isSiteOrigin(request.getOrigin())) {
            // Grants every resource the page asked for, such as camera or microphone, in one call.
            request.grant(request.getResources());
        } else {
            request.deny();
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        // A second show while a view is still attached hides the current view and does not attach
        // the new one.
        if (customView != null) {
            onHideCustomView();
        } else {
            // Saved before switching to user orientation so onHideCustomView can put it back.
            originalOrientation = activity.getRequestedOrientation();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            customView = view;
            FrameLayout.LayoutParams parameters = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            decorView.addView(view, parameters);
            customView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        if (activity.filePathCallback != null) {
            // An earlier chooser that never got a result is completed with null, so only one
            // callback is pending at a time.
            activity.filePathCallback.onReceiveValue(null);
        }
        activity.filePathCallback = filePathCallback;

        Intent intent = fileChooserParams.createIntent();
        try {
            activity.startActivityForResult(intent, 100);
        } catch (ActivityNotFoundException e) {
            // With no app able to handle the picker intent, the stored callback is dropped.
            // Returning false tells the WebView this callback will not be invoked.
            activity.filePathCallback = null;
            return false;
        }
        return true;
    }

}
