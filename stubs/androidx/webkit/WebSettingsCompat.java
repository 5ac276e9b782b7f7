// Stand-in for androidx.webkit's WebSettingsCompat: the registry serves androidx.webkit only up to
// 1.4.0, which lacks setAlgorithmicDarkeningAllowed. It hands on to the platform's own call
// (Android 13+, where WebViewFeature reports the feature supported).
package androidx.webkit;

import android.webkit.WebSettings;

public final class WebSettingsCompat {

    private WebSettingsCompat() {
    }

    public static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow) {
        settings.setAlgorithmicDarkeningAllowed(allow);
    }
}
