/*
 * Starts the app's main activity under Robolectric and prints how it came up. main stores the
 * optional URL argument in a system property and then runs start through JUnit, since only the
 * Robolectric runner provides the Android environment. The property is the only link between main
 * and the test. start turns the URL into a launcher or VIEW intent, starts the activity through
 * Host, and prints its WebView settings, window flags and any dialog still showing. Failures print
 * their traces, and the exit code reports success.
 */
package com.nh.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.junit.runner.Result;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host, Robolectric, as Android would (from a launcher intent, or a VIEW
 * intent when a URL is given) and prints what it did. Not a test: surefire does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // The property must be set before runClasses, because the test reads it later in the same
        // JVM; an empty value stands for no argument.
        System.setProperty("start.url", args.length > 0 ? args[0] : "");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit code is 0 only when the run had no failures, so a caller can check the result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String url = System.getProperty("start.url", "");
        // An empty property gives ACTION_MAIN with CATEGORY_LAUNCHER; any other value is parsed as
        // a Uri and sent with ACTION_VIEW.
        Intent intent = url.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        MainActivity activity = Host.start(intent, "{}").get();
        WebSettings settings = activity.webView.getSettings();
        // flags is a bitmask, so each flag below counts as set when masking it leaves a nonzero
        // value.
        int flags = activity.getWindow().getAttributes().flags;
        System.out.println("loaded URL:        " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("user agent:        " + settings.getUserAgentString());
        System.out.println("zoom:              " + settings.supportZoom());
        System.out.println("JavaScript:        " + settings.getJavaScriptEnabled());
        System.out.println("DOM storage:       " + settings.getDomStorageEnabled());
        System.out.println("wide viewport:     " + settings.getUseWideViewPort());
        System.out.println("cache mode:        " + settings.getCacheMode());
        System.out.println("font size:         " + settings.getDefaultFontSize());
        System.out.println("fullscreen:        " + ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0));
        System.out.println("keep screen on:    " + ((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
        System.out.println("block screenshots: " + ((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0));
        System.out.println("brightness:        " + activity.getWindow().getAttributes().screenBrightness);
        System.out.println("pull to refresh:   " + activity.swipeRefresh.isEnabled());
        // This is null when no dialog was created, and isShowing skips one that was already
        // dismissed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("dialog shown:      " + shadowOf(dialog).getTitle() + ": " + message.getText());
        }
    }
}
