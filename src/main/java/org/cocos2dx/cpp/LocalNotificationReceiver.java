/*
 * Wraps the POST_NOTIFICATIONS runtime permission, which only exists from API 33 (TIRAMISU). On
 * older devices the request does nothing, the permission is reported as granted and no rationale
 * is asked for, so callers can use the same three calls on every version.
 */
package org.cocos2dx.cpp;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The POST_NOTIFICATIONS runtime permission, which exists from API 33. Below 33 notifications need
 * no request: the permission counts as granted and no rationale is shown.
 */
public class LocalNotificationReceiver {
    /**
     * The result of the request comes back to the activity's onRequestPermissionsResult under this
     * code.
     */
    public static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 35;

    public static void askForNotificationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST_CODE);
        }
    }

    public static boolean hasPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return false;
        }
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS);
    }
}
