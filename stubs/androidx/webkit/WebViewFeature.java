// Stand-in for androidx.webkit's WebViewFeature, beside the WebSettingsCompat stand-in (which says
// why the served versions don't run here). Only the members the app calls; the platform's
// WebSettings has algorithmic darkening from Android 13 on.
package androidx.webkit;

import android.os.Build;

public final class WebViewFeature {

    public static final String ALGORITHMIC_DARKENING = "ALGORITHMIC_DARKENING";

    private WebViewFeature() {
    }

    public static boolean isFeatureSupported(String feature) {
        // Only the API level counts here; androidx.webkit also asks the WebView APK.
        return ALGORITHMIC_DARKENING.equals(feature) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
}
