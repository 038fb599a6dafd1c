/*
 * Asks the system for one permission; the answer comes back to the activity's
 * onRequestPermissionsResult tagged with requestId.
 */
package com.cylalia.tracking.Utils;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

public abstract class PermissionUtils {
    public static void requestPermission(Activity activity, int requestId, String permission, boolean finishActivity) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
    }
}
