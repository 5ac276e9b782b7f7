/*
 * Test-side setup shared by the activity tests. start gives the app a package entry for its own
 * uid, a temporary external storage directory, refused all files access and a config.json built
 * from the shipped one plus per-test overrides, then builds MainActivity and runs it through
 * setup(). The other helpers act on the activity or dialogs that start produced: pressing dialog
 * buttons, long-pressing through the WebView's hit test and listing a context menu's titles.
 */
package com.nh.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.MenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The host's part that a device has and Robolectric lacks; the app's code is left as it is. */
final class Host {

    /**
     * AppOps operation code passed to the AppOpsManager shadow for all files access.
     */
    private static final int OP_MANAGE_EXTERNAL_STORAGE = 92;

    private Host() {
    }

    /** Starts MainActivity from the intent, with the shipped config.json changed by the given keys. */
    static ActivityController<MainActivity> start(Intent intent, String configChanges) throws IOException, JSONException {
        Application app = RuntimeEnvironment.getApplication();
        // Maps this process's uid to the app's package name in the package manager shadow, so
        // uid-to-package lookups find the app.
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        // Each start makes a new temporary directory and uses it as both the external storage root
        // and the public directory root. Downloads therefore resolves inside it, and files from
        // earlier starts are not seen.
        File external = ShadowEnvironment.addExternalDir(Files.createTempDirectory("external").toString());
        ShadowEnvironment.setExternalStorageDirectory(external.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(external.toPath());
        // Access is reset to refused on every start, so tests that need downloads must grant it
        // afterwards and cycle the activity.
        setAllFilesAccess(false);
        // The overlay is added before the activity is built, so the launch sees the changed
        // values.
        overlayConfig(app, configChanges);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static ActivityController<MainActivity> start(String configChanges) throws IOException, JSONException {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), configChanges);
    }

    /** Clicks a dialog's button and lets the main looper run what the click posts. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the page where the hit test finds the given type and extra; returns the context menu shown. */
    static AlertDialog longPress(MainActivity activity, int type, String extra) {
        shadowOf(activity.webView).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        // openContextMenu makes the activity build its menu from the hit test result set just
        // above.
        activity.openContextMenu(activity.webView);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static List<String> items(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        // Each adapter item is a MenuItem, and titles are collected in adapter order.
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            titles.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** All files access as the settings screen sets it; a new install has none. */
    static void setAllFilesAccess(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        // Only MODE_ALLOWED is used for granted; refused access is recorded as MODE_ERRORED.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(OP_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static void overlayConfig(Application app, String configChanges) throws IOException, JSONException {
        // The path is relative to the module directory, which is the working directory for Gradle
        // unit tests.
        JSONObject config = new JSONObject(Files.readString(Paths.get("src/main/assets/config.json")));
        JSONObject changes = new JSONObject(configChanges);
        // Each top-level key in the changes replaces the shipped value; a nested object is
        // replaced whole rather than merged, since JSONObject.put overwrites.
        for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            config.put(key, changes.get(key));
        }
        // The merged config is written as assets/config.json inside a temporary zip, which is
        // added as an asset path so the app's AssetManager can return it for config.json.
        File apk = File.createTempFile("config", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/config.json"));
            out.write(config.toString().getBytes(StandardCharsets.UTF_8));
        }
        app.getAssets().addAssetPath(apk.getPath());
    }
}
