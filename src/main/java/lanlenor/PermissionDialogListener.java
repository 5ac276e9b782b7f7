/*
 * Handles a button on the permission explanation dialog. The behavior is picked by the action
 * given at construction, and shared state is kept in PermissionManager's static fields.
 */
package lanlenor;

import android.content.DialogInterface;

public final class PermissionDialogListener implements DialogInterface.OnClickListener {

    public final int action;

    public PermissionDialogListener(int action) {
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 0 retries the pending permission request, anything else closes the app
        switch (action) {
            case 0:
                // If any permission was denied in the last round, the next requestPermissions call
                // sends the user to the app's settings page instead of asking again.
                PermissionManager.shouldOpenSettings = !PermissionManager.deniedPermissions.isEmpty();
                PermissionManager.requestPermissions(PermissionManager.pendingPermissions.toArray(new String[0]));
                break;
            default:
                // The task goes to the background before the process ends, so the app leaves the
                // screen first.
                PermissionManager.activity.moveTaskToBack(true);
                System.exit(0);
                break;
        }
    }

}
