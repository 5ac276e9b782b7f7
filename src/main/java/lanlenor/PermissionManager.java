/*
 * Keeps app-wide runtime permission state in static fields and issues permission requests through
 * activity, which must be assigned before any request. Each request clears deniedPermissions. It
 * then either opens the app's system settings page once, when shouldOpenSettings is set, or clears
 * pendingPermissions and asks the system with request code 1. PermissionDialogListener reads the
 * lists to retry the pending permissions and to set shouldOpenSettings.
 */
package lanlenor;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.nh.webapp.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class PermissionManager {

    public static final ArrayList<String> pendingPermissions = new ArrayList<>();
    public static final ArrayList<String> deniedPermissions = new ArrayList<>();
    public static boolean shouldOpenSettings;
    public static MainActivity activity;

    // Drops WRITE_EXTERNAL_STORAGE on SDK levels above 30
    public static String[] filterPermissions(String... perms) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            ArrayList<String> list = new ArrayList<>(Arrays.asList(perms));
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    list.remove(i);
                }
            }
            // For example, on an SDK 31 device CAMERA with WRITE_EXTERNAL_STORAGE becomes just
            // CAMERA.
            perms = list.toArray(new String[list.size()]);
        }
        return perms;
    }

    public static void requestPermissions(String... perms) {
        String[] permissions = filterPermissions(perms);
        // Denials are reset at the start of each round so the next results begin from an empty
        // list.
        deniedPermissions.clear();
        if (shouldOpenSettings) {
            // The flag is cleared at once so only one settings trip follows a denial, and the next
            // call goes back to the system dialog.
            shouldOpenSettings = false;
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            // The settings screen is started with request code 1, the same code as the permission
            // request.
            activity.startActivityForResult(intent, 1);
        } else {
            // Pending entries are cleared before asking, since they belong to the previous round.
            pendingPermissions.clear();
            PermissionHelper.requestPermissionsCode1(activity, permissions);
        }
    }

}
