/*
 * Checks each permission itself and calls the delegate at once when all are held. Otherwise it
 * stores the delegate under the request code and asks the system. The activity's
 * onRequestPermissionsResult must then reach onRequestPermissionsResult here, which removes the
 * stored delegate and calls it once, granted only when every result is granted.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks the system for an activity's permissions and tells each request's delegate the answer.
 */
public class PermissionManager {
    private final Activity activity;
    /**
     * Keyed by request code; a second request with the same code before the answer arrives
     * replaces the first delegate.
     */
    private final SparseArray<PermissionDelegate> delegates = new SparseArray<>();

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    public void requestPermissions(int requestCode, String[] permissions, PermissionDelegate delegate, @Nullable String rationale) {
        boolean granted = true;
        boolean showRationale = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                // True when the system suggests a rationale for any permission that is missing;
                // permissions already held are not asked about.
                showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }

        if (granted) {
            delegate.onPermissionGranted();
            return;
        }

        // The rationale toast shows only when a text is given and some missing permission calls
        // for it.
        if (rationale != null && showRationale) {
            Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
        }
        delegates.put(requestCode, delegate);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionDelegate delegate = delegates.get(requestCode);
        // Unknown codes, and codes already answered, are ignored because their delegate was
        // removed.
        if (delegate == null) {
            return;
        }
        delegates.remove(requestCode);

        // An interrupted request comes back with no results, and counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            // For example results {DENIED, GRANTED} leave granted false, so onPermissionDenied
            // runs.
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }

        if (granted) {
            delegate.onPermissionGranted();
        } else {
            delegate.onPermissionDenied();
        }
    }
}
