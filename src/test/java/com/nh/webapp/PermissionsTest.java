/*
 * Covers MainActivity's runtime permission flow through lanlenor.PermissionManager. It checks
 * which permissions the launch requests for a given config, the refusal dialog with Grant and
 * Exit, and how Grant asks again. Results are delivered by calling onRequestPermissionsResult
 * directly with request code 1. Grant either re-requests the refused permissions or, when Android
 * will not show its prompt again, opens the app's settings screen and requests again once that
 * screen returns.
 */
package com.nh.webapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.provider.Settings;

import lanlenor.PermissionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    /**
     * Both location permissions, in the order the activity requests them and the results report
     * them.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Both denied, matching LOCATION index for index.
     */
    private static final int[] REFUSED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    private static MainActivity startWithLocation() throws Exception {
        return Host.start("{\"canDownload\": false, \"geolocationEnabled\": true}").get();
    }

    /**
     * Returns the permissions of the latest request, after checking it used request code 1, the
     * code all these tests expect.
     */
    private static String[] asked(MainActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        return request.requestedPermissions;
    }

    /**
     * Returns the latest dialog after checking it is showing, with Grant as the positive button
     * and Exit as the negative.
     */
    private static AlertDialog refusalDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Grant", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        return dialog;
    }

    @Test
    public void startAsksForThePermissionsTheConfigTurnsOn() throws Exception {
        MainActivity activity = Host.start("{\"canDownload\": false, \"geolocationEnabled\": true,"
                + " \"cameraEnabled\": true, \"microphoneEnabled\": true}").get();
        // The location, camera and microphone options add their permissions in this order, and the
        // microphone option brings MODIFY_AUDIO_SETTINGS along with RECORD_AUDIO.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS},
                asked(activity));
        // For this input, filterPermissions drops WRITE_EXTERNAL_STORAGE and keeps CAMERA.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                PermissionManager.filterPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA));

        activity = Host.start("{\"canDownload\": false}").get();
        // With no permission option on and downloads off, the launch requests nothing.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void grantAsksAgainForWhatWasRefused() throws Exception {
        MainActivity activity = startWithLocation();
        // A rationale flag means Android would still show its prompt, so Grant can request again
        // directly instead of opening settings.
        for (String permission : LOCATION) {
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        // Only fine location was denied, so Grant re-requests just that one.
        activity.onRequestPermissionsResult(1, LOCATION, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED});
        Host.click(refusalDialog(), AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, asked(activity));
    }

    @Test
    public void grantOpensSettingsWhenAndroidWillNotAskAgainAndAsksOnReturn() throws Exception {
        MainActivity activity = startWithLocation();
        // With no rationale flag set, a denial counts as Android no longer asking. Grant therefore
        // opens the app details settings for a result under request code 1.
        activity.onRequestPermissionsResult(1, LOCATION, REFUSED);
        Host.click(refusalDialog(), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.nh.webapp.sample", settings.intent.getDataString());
        assertEquals(1, settings.requestCode);

        // Any return from settings, even a cancel, triggers a new request for both location
        // permissions.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertArrayEquals(LOCATION, asked(activity));
    }

    @Test
    public void nothingIsShownWhenAllAreGranted() throws Exception {
        MainActivity activity = startWithLocation();
        // With everything granted no refusal dialog appears, and with downloads off no other
        // dialog appears either.
        activity.onRequestPermissionsResult(1, LOCATION, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowDialog.getLatestDialog());
    }
}
