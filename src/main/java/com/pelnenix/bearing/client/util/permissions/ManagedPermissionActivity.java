/*
 * Gives a FragmentActivity its own PermissionManager and passes the system's permission answers on
 * to it, so a request started through getPermissionManager reaches its delegate.
 */
package com.pelnenix.bearing.client.util.permissions;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

/**
 * An activity that asks for permissions through its PermissionManager.
 */
public class ManagedPermissionActivity extends FragmentActivity {
    /**
     * Built with this activity, which the manager uses to check and request permissions.
     */
    private final PermissionManager permissionManager = new PermissionManager(this);

    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs after the super call so fragments get the result too; the manager ignores request
        // codes it has no delegate for.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
