/*
 * Acts on the storage-permission dialog's button according to the API level. From Android 11 it
 * opens the all-files-access settings screen if that access is missing. On Android 6 through 10 it
 * asks for write-external-storage at runtime unless that is already granted. Below 6 it records
 * the grant directly. Every path then clears the activity's permissionDialog reference.
 */
package lanlenor;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.nh.webapp.MainActivity;

import java.util.Locale;

public final class StoragePermissionClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public StoragePermissionClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                // The package: URI points the settings screen at this app's own entry.
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse(String.format(Locale.ENGLISH, "package:%s", activity.getApplicationContext().getPackageName())));
                // This path does not update the writeGranted preference.
                activity.startActivity(intent);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionHelper.checkWriteExternalStoragePermission(activity) != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives through the activity's permission-result callback under
                // DEFAULT_REQUEST_CODE.
                PermissionHelper.requestPermissionsCode0(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
            } else {
                AppUtils.setWriteGranted(true);
            }
        } else {
            AppUtils.setWriteGranted(true);
        }
        activity.permissionDialog = null;
    }

}
