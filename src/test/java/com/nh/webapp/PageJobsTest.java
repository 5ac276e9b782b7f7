/*
 * Exercises the page-level behaviour MainActivity wires into its WebView. This covers the
 * WebViewClient's scripts and link routing, pull to refresh, back handling and the long-press
 * menu, plus the WebChromeClient's file chooser, full screen video and permission prompts. Each
 * test starts the activity through Host with config overrides, then calls the clients registered
 * on the WebView shadow directly. It checks the scripts evaluated, the intents started, the window
 * state or the answers passed to callbacks. No real page runs, so values a page would return, such
 * as the colour, are fed to the callbacks by hand.
 */
package com.nh.webapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nh.webapp.sample.R;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {

    /**
     * Expected hide script: one try block per class name, each hiding only the first element with
     * that class, then one per id. Each block catches its own error, so a missing element does not
     * stop the rest.
     */
    private static final String HIDE = "(function() { try { document.getElementsByClassName('ad')[0].style.display='none'; } catch (e) {}"
            + "try { document.getElementsByClassName('banner')[0].style.display='none'; } catch (e) {}"
            + "try { document.getElementById('top').style.display='none'; } catch (e) {}})();";

    private static MainActivity start(String configChanges) throws Exception {
        return Host.start(configChanges).get();
    }

    @Test
    public void hideScriptRunsWhenAPageStartsAndFinishesOnlyWhenConfigured() throws Exception {
        MainActivity activity = start("{\"hideElementsByClassNames\": \"ad,banner\", \"hideElementsByIds\": \"top\"}");
        ShadowWebView page = shadowOf(activity.webView);
        // The hide script runs on both page start and page finish, so elements are hidden early
        // and again once the page has loaded.
        page.getWebViewClient().onPageStarted(activity.webView, "https://example.com", null);
        assertEquals(HIDE, page.getLastEvaluatedJavascript());
        page.getWebViewClient().onPageFinished(activity.webView, "https://example.com");
        assertEquals(HIDE, page.getLastEvaluatedJavascript());

        activity = start("{}");
        page = shadowOf(activity.webView);
        // Without hide settings, the last script on finish is the theme-color query, not a hide
        // script.
        page.getWebViewClient().onPageFinished(activity.webView, "https://example.com");
        assertTrue(page.getLastEvaluatedJavascript().contains("theme-color"));
    }

    @Test
    public void desktopModeSetsTheViewportOnEachResource() throws Exception {
        MainActivity activity = start("{\"desktopMode\": true}");
        shadowOf(activity.webView).getWebViewClient().onLoadResource(activity.webView, "https://example.com/a.css");
        // In desktop mode each loaded resource reapplies a 1024px-wide viewport; without it,
        // onLoadResource evaluates nothing.
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("'width=1024px, initial-scale='"));

        activity = start("{}");
        shadowOf(activity.webView).getWebViewClient().onLoadResource(activity.webView, "https://example.com/a.css");
        assertNull(shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void pullToRefreshReloadsAndStopsWhenThePageFinishes() throws Exception {
        MainActivity activity = start("{}");
        // SwipeRefreshLayout exposes no getter for its refresh listener, so the listener the
        // activity set is read from the private field by reflection.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(activity.swipeRefresh, "mListener");
        listener.onRefresh();
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        // Refreshing is set by hand so the test can see onPageFinished clear it.
        activity.swipeRefresh.setRefreshing(true);
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "https://example.com");
        assertFalse(activity.swipeRefresh.isRefreshing());

        assertTrue(activity.swipeRefresh.isEnabled());
        assertFalse(start("{\"swipeRefresh\": false}").swipeRefresh.isEnabled());
    }

    @Test
    public void pageColourBecomesTheStatusBarColour() throws Exception {
        MainActivity activity = start("{}");
        ShadowWebView page = shadowOf(activity.webView);
        page.getWebViewClient().onPageStarted(activity.webView, "https://example.com", null);
        // The result callback of the colour query evaluated at page start is fed values in
        // evaluateJavascript's JSON-quoted form.
        ValueCallback<String> colour = page.getLastEvaluatedJavascriptCallback();
        colour.onReceiveValue("\"rgb(10, 20, 30)\"");
        // rgb(10, 20, 30) becomes the bytes 0x0A, 0x14 and 0x1E with opaque alpha 0xFF; an rgba
        // alpha of 0 gives alpha 0x00 and 0.5 gives 0x80.
        assertEquals(0xFF0A141E, activity.getWindow().getStatusBarColor());
        colour.onReceiveValue("\"rgba(10, 20, 30, 0)\"");
        assertEquals(0x000A141E, activity.getWindow().getStatusBarColor());
        // A null result leaves the previous colour unchanged.
        colour.onReceiveValue("null");
        assertEquals(0x000A141E, activity.getWindow().getStatusBarColor());
        colour.onReceiveValue("\"rgba(10, 20, 30, 0.5)\"");
        assertEquals(0x800A141E, activity.getWindow().getStatusBarColor());
        colour.onReceiveValue("\"#102030\"");
        // A hex colour with no alpha is made opaque.
        assertEquals(0xFF102030, activity.getWindow().getStatusBarColor());
    }

    /**
     * Builds a WebResourceRequest as a dynamic proxy whose every method returns the parsed URI,
     * which is what getUrl needs.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void specialLinksOpenTheirAppsAndOthersStayInThePage() throws Exception {
        MainActivity activity = start("{}");
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // tel opens the dialer, mailto a mail composer and tg a plain VIEW intent; each intent's
        // data is the link itself.
        String[][] links = {{"tel:+123", Intent.ACTION_DIAL}, {"mailto:a@b.org", Intent.ACTION_SENDTO},
                {"tg://resolve?domain=x", Intent.ACTION_VIEW}};
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(link[0])));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[0], started.getDataString());
        }
        // An https link returns false, so the WebView loads it in the page, and no intent is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://example.com/next")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // no app on the device handles the link
        shadowOf(activity.getApplication()).checkActivities(true);
        // checkActivities(true) makes startActivity fail for intents that nothing resolves. The
        // link is still reported as handled, so the WebView does not load the tg URL itself.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("tg://resolve?domain=x")));
    }

    @Test
    public void backGoesBackThenAsksForASecondPressToExit() throws Exception {
        MainActivity activity = start("{}");
        shadowOf(activity.webView).setCanGoBack(true);
        // When the WebView has history, back navigates within it instead of leaving.
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());

        shadowOf(activity.webView).setCanGoBack(false);
        // At the start of history, the first press only warns with a toast; a second press right
        // after it finishes the activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.backExit_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linkContextMenuCopiesAndSharesTheLink() throws Exception {
        MainActivity activity = start("{}");
        AlertDialog menu = Host.longPress(activity, WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/about");
        // Menu titles for a link, in order: item 0 copies the URL and item 2 shares it.
        assertEquals(Arrays.asList("Copy link", "Copy link text", "Share link"), Host.items(menu));
        shadowOf(menu).clickOnItem(0);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // The clip holds the hit test's extra, the link URL.
        assertEquals("https://example.com/about", clipboard.getPrimaryClip().getItemAt(0).getText());
        assertEquals(activity.getString(R.string.copied_toast), ShadowToast.getTextOfLatestToast());

        menu = Host.longPress(activity, WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/about");
        shadowOf(menu).clickOnItem(2);
        // Sharing wraps an ACTION_SEND text intent in a chooser, carried as the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://example.com/about", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fileChooserHandsThePickedFileOrNothingToThePage() throws Exception {
        // the system WebView's provider parses the chooser's result; Robolectric has none
        WebViewFactoryProvider.Statics statics = (WebViewFactoryProvider.Statics) Proxy.newProxyInstance(
                WebViewFactoryProvider.Statics.class.getClassLoader(), new Class<?>[] {WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> (int) args[0] == Activity.RESULT_OK ? new Uri[] {((Intent) args[1]).getData()} : null);
        // A proxy provider whose statics return the intent's data URI for RESULT_OK and null
        // otherwise is installed as WebViewFactory's static instance before start. The static
        // field is cleared at the end of the test.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(
                WebViewFactoryProvider.class.getClassLoader(), new Class<?>[] {WebViewFactoryProvider.class},
                (proxy, method, args) -> statics));
        MainActivity activity = start("{}");
        // Params whose createIntent asks for images with ACTION_GET_CONTENT; the activity starts a
        // chooser for a result from it.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // Each value the page callback receives is appended, so the first chooser's answer is at
        // index 0 and the second's at index 1.
        List<Uri[]> received = new ArrayList<>();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();

        assertTrue(chrome.onShowFileChooser(activity.webView, received::add, params));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // RESULT_OK with a data URI reaches the page as a one-element array, and a cancel reaches
        // it as null, so the page is answered either way.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertTrue(chrome.onShowFileChooser(activity.webView, received::add, params));
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Uri[] {Uri.parse("content://media/1")}, received.get(0));
        assertNull(received.get(1));
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
    }

    @Test
    public void fullScreenVideoCoversTheWindowUntilHidden() throws Exception {
        MainActivity activity = start("{}");
        // Portrait is requested first, so the test can see full screen video switch to the user's
        // orientation and then restore the earlier request.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        View video = new View(activity);
        chrome.onShowCustomView(video, () -> { });
        // The video view is attached directly to the decor view, covering the window, and is
        // detached again on hide.
        assertEquals(activity.getWindow().getDecorView(), video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void pagePermissionPromptsAreGrantedToTheSiteOnly() throws Exception {
        MainActivity activity = start("{}");
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        List<Object> answers = new ArrayList<>();
        chrome.onGeolocationPermissionsShowPrompt("https://example.com",
                (origin, allow, retain) -> answers.addAll(Arrays.asList(origin, allow, retain)));
        // Geolocation for the site the app loads is allowed, and the choice is retained.
        assertEquals(Arrays.asList("https://example.com", true, true), answers);

        String[] asked = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        // Camera and microphone requests from the app's own site are granted in full; the same
        // request from other.org is denied.
        for (String site : new String[] {"https://example.com/", "https://other.org/"}) {
            chrome.onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(site); }
                public String[] getResources() { return asked; }
                public void grant(String[] resources) { answers.add(resources); }
                public void deny() { answers.add("denied"); }
            });
        }
        // Indexes 0 to 2 hold the first geolocation answer, so the granted array is at 3 and the
        // denial at 4.
        assertArrayEquals(asked, (String[]) answers.get(3));
        assertEquals("denied", answers.get(4));
        chrome.onGeolocationPermissionsShowPrompt("https://other.org/",
                (origin, allow, retain) -> answers.addAll(Arrays.asList(origin, allow, retain)));
        // Geolocation for another origin is refused and not retained.
        assertEquals(Arrays.asList("https://other.org/", false, false), answers.subList(5, 8));
    }
}
