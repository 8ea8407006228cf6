/*
 * Gives heuristic emulator and root checks. isEmulator matches Build fields against emulator
 * names. isRooted tries, in order, the build tags, a list of su file paths and a list of root
 * manager packages, and returns on the first hit.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;

/**
 * Emulator and root checks from the device's Build fields, files and installed packages.
 */
public class SecurityUtils {
    private static final String TAG = "SecurityUtils";

    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/su/bin/su"
    };

    private static final String[] ROOT_PACKAGES = {
            "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.noshufou.android.su",
            "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.yellowes.su"
    };

    public static boolean isEmulator(Context context) {
        // Lowercased so that "SDK" and "sdk" both match; the other fields are matched
        // case-sensitively.
        String product = Build.PRODUCT.toLowerCase();
        String model = Build.MODEL.toLowerCase();
        return Build.FINGERPRINT.startsWith("generic")
                || Build.DEVICE.startsWith("generic")
                || Build.BRAND.startsWith("generic")
                || product.contains("sdk") || product.contains("emulator")
                || model.contains("sdk") || model.contains("emulator")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
                || Build.MANUFACTURER.contains("Genymotion");
    }

    /**
     * True for test-keys builds, an su binary in the usual paths or an installed root manager;
     * false otherwise; null only when the check itself failed.
     */
    public static Boolean isRooted(Context context) {
        try {
            if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
                return true;
            }
            for (String path : SU_PATHS) {
                if (new File(path).exists()) {
                    return true;
                }
            }
            // getPackageInfo throws NameNotFoundException for a package that isn't installed, so
            // reaching the return below it means the package is present.
            PackageManager pm = context.getPackageManager();
            for (String packageName : ROOT_PACKAGES) {
                try {
                    pm.getPackageInfo(packageName, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not installed
                }
            }
            return false;
        } catch (Exception e) {
            Log.w(TAG, "root check failed", e);
            return null;
        }
    }
}
