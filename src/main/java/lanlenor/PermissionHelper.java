/*
 * Thin wrappers over the activity's runtime permission calls: two request methods that differ only
 * in request code, 1 or MainActivity.DEFAULT_REQUEST_CODE, and a check of the
 * write-external-storage permission.
 */
package lanlenor;

import android.Manifest;

import com.nh.webapp.MainActivity;

public abstract class PermissionHelper {

    public static void requestPermissionsCode1(MainActivity activity, String[] perms) {
        activity.requestPermissions(perms, 1);
    }

    public static void requestPermissionsCode0(MainActivity activity, String[] perms) {
        activity.requestPermissions(perms, MainActivity.DEFAULT_REQUEST_CODE);
    }

    public static int checkWriteExternalStoragePermission(MainActivity activity) {
        return activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

}
