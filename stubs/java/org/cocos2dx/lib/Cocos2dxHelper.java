/*
 * Stand-in for the cocos2d-x engine's helper. There is no GL thread here, so runOnGLThread queues
 * the runnable on the main looper.
 */
package org.cocos2dx.lib;

import android.os.Handler;
import android.os.Looper;

public class Cocos2dxHelper {
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static void runOnGLThread(final Runnable runnable) {
        sMainHandler.post(runnable);
    }
}
