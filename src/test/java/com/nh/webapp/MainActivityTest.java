/*
 * Checks how MainActivity applies config.json at launch: the URL loaded, the WebView settings, the
 * window flags and brightness, the user agent override and deep link handling. Each test starts
 * the activity through Host with a few config keys changed and reads the state the launch leaves
 * behind.
 */
package com.nh.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsConfiguredUrlWithConfiguredSettings() throws Exception {
        // The display options are turned on together so one launch checks all of them; the
        // expected URL and user agent are the shipped config's values.
        MainActivity activity = Host.start("{\"fullscreen\": true, \"desktopMode\": true, \"cacheMode\": true,"
                + " \"fontSize\": 20, \"maxBrightness\": true, \"keepScreenOn\": true, \"blockScreenshot\": true}").get();

        assertEquals("https://example.com", shadowOf(activity.webView).getLastLoadedUrl());
        WebSettings settings = activity.webView.getSettings();
        assertEquals("Mozilla/5.0 (Linux; Android 14) WebApp", settings.getUserAgentString());
        assertTrue(settings.supportZoom());
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getUseWideViewPort());
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, settings.getCacheMode());
        assertEquals(20, settings.getDefaultFontSize());
        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SECURE;
        // Masking with the expected flags ignores any other flags the window carries.
        assertEquals(flags, window.flags & flags);
        // maxBrightness shows up as a window brightness of 1, the top of the 0 to 1 range.
        assertEquals(1F, window.screenBrightness, 0F);
    }

    @Test
    public void userAgentNotOverriddenKeepsTheWebViewDefault() throws Exception {
        // The default is read before launch so it can be compared with what the activity leaves in
        // place when userAgent is notOverride.
        String defaultAgent = WebSettings.getDefaultUserAgent(null);
        MainActivity activity = Host.start("{\"userAgent\": \"notOverride\"}").get();
        assertEquals(defaultAgent, activity.webView.getSettings().getUserAgentString());
    }

    @Test
    public void deepLinkOpensTheIntentUrlOnlyWhenSupported() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/news?id=7"));
        // A VIEW intent's data URL replaces the configured start page, unless deepLinkSupport is
        // false.
        MainActivity activity = Host.start(view, "{}").get();
        assertEquals("https://example.com/news?id=7", shadowOf(activity.webView).getLastLoadedUrl());

        activity = Host.start(view, "{\"deepLinkSupport\": false}").get();
        assertEquals("https://example.com", shadowOf(activity.webView).getLastLoadedUrl());
    }
}
