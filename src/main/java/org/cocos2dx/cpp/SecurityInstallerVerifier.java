/*
 * Reports whether the installing package is one of two Play Store installer names. It uses
 * getInstallSourceInfo from API 30 (R) and the older getInstallerPackageName below that. A null
 * installer counts as not from the store, and an unknown own package name throws
 * NameNotFoundException to the caller.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

/**
 * Tells whether the app was installed by the Play Store.
 */
public class SecurityInstallerVerifier {
    private static final List<String> STORE_INSTALLERS = Arrays.asList("com.android.vending", "com.google.android.feedback");

    public static boolean isInstalledFromStore(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        String installer;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            installer = pm.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
        } else {
            installer = pm.getInstallerPackageName(context.getPackageName());
        }
        return installer != null && STORE_INSTALLERS.contains(installer);
    }
}
