/*
 * Records every call the app makes to its native game side during Robolectric tests, so that tests
 * can check what the game would have been told. The nested classes are Robolectric shadows. Each
 * @Implementation method runs in place of the method with the same signature in the class named by
 * @Implements, and appends the method name and its arguments to the shared static calls list.
 * Tests clear that list in setUp, drive the app, run the main looper with idle or waitForCalls,
 * and then read the arguments back with callsOf or lastCall.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand for the game's native side in tests: each native method records the call it gets. */
public final class NativeShadows {
    /**
     * Each entry is one call: the native method's name at index 0, then its arguments in order.
     * The list is static, so its entries outlive a test unless a setUp clears them.
     */
    public static final List<List<Object>> calls = new ArrayList<>();

    /**
     * Locks on the NativeShadows class, as callsOf does, so a call recorded from another thread is
     * not added while callsOf is reading the list.
     */
    static synchronized void record(Object... call) {
        calls.add(Arrays.asList(call));
    }

    /** The arguments of each recorded call of the named native method, oldest first. */
    public static synchronized List<List<Object>> callsOf(String name) {
        List<List<Object>> found = new ArrayList<>();
        for (List<Object> call : calls) {
            // A call recorded as ["nativeOnLogin", true, "{}"] comes back from
            // callsOf("nativeOnLogin") as [true, "{}"]. The subList drops the name and is a view
            // of the stored list, not a copy.
            if (call.get(0).equals(name)) {
                found.add(call.subList(1, call.size()));
            }
        }
        return found;
    }

    static void idle() {
        // Runs every task already due on the main looper, which is where posted callbacks reach
        // the shadows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the named native method has had count calls, five seconds at most. */
    static void waitForCalls(String nativeMethod, int count) throws InterruptedException {
        // Up to 50 rounds of a 100 ms sleep followed by a looper run make the five seconds. It
        // stops early once count calls are recorded, and returns without failing if they never
        // come, so the caller's own assertions decide the outcome.
        for (int i = 0; i < 50 && callsOf(nativeMethod).size() < count; i++) {
            Thread.sleep(100);
            idle();
        }
    }

    static List<Object> lastCall(String nativeMethod) {
        List<List<Object>> calls = callsOf(nativeMethod);
        // With no recorded call, the test fails with "<name> was not called". Otherwise the newest
        // call's arguments are returned.
        assertFalse(nativeMethod + " was not called", calls.isEmpty());
        return calls.get(calls.size() - 1);
    }

    @Implements(PurchaseNativeHelperInJava.class)
    public static class Purchases {
        @Implementation
        protected void nativeOnPayResult(int resultcode, String msg, String receipt, String user_parm) {
            record("nativeOnPayResult", resultcode, msg, receipt, user_parm);
        }

        @Implementation
        protected void nativeOnPayResult2(int resultcode, String msg, String receipt, String user_parm, String extData1, String extData2) {
            record("nativeOnPayResult2", resultcode, msg, receipt, user_parm, extData1, extData2);
        }

        @Implementation
        protected void nativeOnConsumed(String sku, String originJson, String signature, String orderid, String inneeded) {
            record("nativeOnConsumed", sku, originJson, signature, orderid, inneeded);
        }

        @Implementation
        protected void nativeOnRequestResult(int resultcode, String message, String infostr, String extStr) {
            record("nativeOnRequestResult", resultcode, message, infostr, extStr);
        }
    }

    @Implements(FacebookNativeHelperInJava.class)
    public static class Facebook {
        @Implementation
        protected void nativeOnAPI(String apiPath, String data) {
            record("nativeOnAPI", apiPath, data);
        }

        @Implementation
        protected void nativeOnLogin(boolean hasLogin, String data) {
            record("nativeOnLogin", hasLogin, data);
        }

        @Implementation
        protected void nativeOnPermission(boolean hasLogin, String data) {
            record("nativeOnPermission", hasLogin, data);
        }
    }

    @Implements(PlatformUtilities.class)
    public static class Platform {
        /**
         * Declared static, unlike the Purchases and Facebook methods, to match the signature of
         * the PlatformUtilities method it replaces.
         */
        @Implementation
        protected static void nativeHandlePlayAgeSignalResult(int requestedMinimumAge, int userMinAgeLower, int userMinAgeUpper,
                                                              long lastUpdateTimeMillis, String installId, int userStatus, long detectedSendToPlayAt) {
            record("nativeHandlePlayAgeSignalResult", requestedMinimumAge, userMinAgeLower, userMinAgeUpper,
                    lastUpdateTimeMillis, installId, userStatus, detectedSendToPlayAt);
        }

        @Implementation
        protected static void nativeOnGalleryPicSelection(String filePath, int maxSize) {
            record("nativeOnGalleryPicSelection", filePath, maxSize);
        }
    }
}
