/*
 * Receives the theme-color script result and sets the window's status bar to the parsed color.
 */
package lanlenor;

import android.webkit.ValueCallback;

import com.nh.webapp.MainActivity;

public final class StatusBarColorCallback implements ValueCallback<String> {

    public final MainActivity activity;

    public StatusBarColorCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(String value) {
        // An empty result is skipped. Any parse error, e.g. for a JSON null or an unsupported
        // color format, leaves the current color unchanged.
        if (!value.isEmpty()) {
            try {
                activity.getWindow().setStatusBarColor(AppUtils.parseColor(value));
            } catch (Exception ignored) {
            }
        }
    }

}
