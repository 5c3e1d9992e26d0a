/*
 * Base for a permission request's callback: a subclass must handle the granted case, and by
 * default a denial shows a short toast. It keeps the activity and the permission names it was
 * given, for subclasses to use.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;
import android.widget.Toast;

import com.pelnenix.bearing.R;

/**
 * Told by the PermissionManager whether the permissions it asked for were granted.
 */
public abstract class PermissionDelegate {
    protected final Activity activity;
    protected final String[] permissions;

    public PermissionDelegate(Activity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    public abstract void onPermissionGranted();

    public void onPermissionDenied() {
        Toast.makeText(activity, R.string.permissions_denied_toast, Toast.LENGTH_SHORT).show();
    }
}
