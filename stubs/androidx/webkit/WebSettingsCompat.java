// Stand-in for androidx.webkit's WebSettingsCompat: of the served androidx.webkit, 1.4.0 lacks
// setAlgorithmicDarkeningAllowed, and from 1.15.0 it needs the WebView APK's own support, which
// Robolectric's WebView lacks, so the start throws. It hands on to the platform's own call
// (Android 13+, where WebViewFeature reports the feature supported).
package androidx.webkit;

import android.webkit.WebSettings;

public final class WebSettingsCompat {

    private WebSettingsCompat() {
    }

    public static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow) {
        // Unlike androidx.webkit, there is no feature check first.
        settings.setAlgorithmicDarkeningAllowed(allow);
    }
}
