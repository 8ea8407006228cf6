/*
 * Tests the static helpers of PlatformUtilities against an AppActivity that Robolectric builds and
 * starts before each test. Each test changes device state through Robolectric shadows and then
 * checks the helper's answer. That state includes installed packages, the install source, network,
 * SIM, Build fields, locale and permissions. Intents the helpers start are read from the
 * activity's shadow. Results that go to the game side are read back from NativeShadows. setUp
 * clears the recorded native calls and the isRooted field, and tearDown puts the default locale
 * back.
 */
package org.cocos2dx.cpp;

import static org.cocos2dx.cpp.NativeShadows.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import androidx.tracing.Trace$$ExternalSyntheticApiModelOutline0;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;

@RunWith(RobolectricTestRunner.class)
public class PlatformUtilitiesTest {
    /**
     * Captured when JUnit creates the instance for each test, so tearDown restores whatever locale
     * was in force before that test changed it.
     */
    private final Locale defaultLocale = Locale.getDefault();
    private AppActivity activity;
    private ShadowActivity shadowActivity;
    private ShadowPackageManager packageManager;

    @Before
    public void setUp() {
        // The recorded calls are static and would otherwise carry over from an earlier test.
        NativeShadows.calls.clear();
        // Reset so that each test starts with the static isRooted field unset.
        PlatformUtilities.isRooted = null;
        // setup() takes the activity through create, start, resume and visible before any helper
        // is called.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadowActivity = shadowOf(activity);
        packageManager = shadowOf(activity.getPackageManager());
    }

    @After
    public void tearDown() {
        Locale.setDefault(defaultLocale);
    }

    /**
     * A PackageInfo carrying only the package name, which is enough for the lookups these tests
     * make by name.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packageManager.installPackage(info);
    }

    @Test
    public void installedPackagesAndLuckyPatcher() {
        install("com.example.installed");
        assertTrue(PlatformUtilities.isAppInstalled("com.example.installed"));
        assertFalse(PlatformUtilities.isAppInstalled("com.example.missing"));

        assertFalse(PlatformUtilities.isLuckyPatcherInstalled());
        // Installing this one package name is enough for isLuckyPatcherInstalled to report true.
        install("com.android.vending.billing.InAppBillingService.COIN");
        assertTrue(PlatformUtilities.isLuckyPatcherInstalled());
    }

    @Test
    public void deviceIdSurvivesTheFactoryBeingDropped() {
        String id = PlatformUtilities.getDeviceId1();
        // The test expects the same id back after onDestroy as before it.
        PlatformUtilities.onDestroy();
        assertEquals(id, PlatformUtilities.getDeviceId1());
    }

    @Test
    public void connectivitySimCountryAndLocale() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each row gives a connectivity type and subtype, and the matching row of expected gives
        // internet, Wi-Fi and fast in that order. For example, mobile on LTE is expected to give
        // {true, false, true}, and mobile on EDGE {true, false, false}.
        int[][] networks = {
                {ConnectivityManager.TYPE_WIFI, 0},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE}};
        boolean[][] expected = {{true, true, true}, {true, false, true}, {true, false, false}};
        for (int i = 0; i < networks.length; i++) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    networks[i][0], networks[i][1], true, NetworkInfo.State.CONNECTED));
            assertArrayEquals("network " + i, expected[i], new boolean[]{PlatformUtilities.isConnectedToInternet(),
                    PlatformUtilities.isConnectedToWifi(), PlatformUtilities.isConnectedFast()});
        }
        // With no active network, all three checks must report false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(PlatformUtilities.isConnectedToInternet() || PlatformUtilities.isConnectedToWifi()
                || PlatformUtilities.isConnectedFast());

        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("tr");
        assertEquals("tr", PlatformUtilities.getSimCountry());
        Locale.setDefault(Locale.FRANCE);
        // The expected value is the country part of Locale.FRANCE, FR, not the language part, fr.
        assertEquals("FR", PlatformUtilities.getDeviceLocale());
    }

    @Test
    public void shareAndEmailIntentsCarryTheirText() {
        PlatformUtilities.shareTextWithShareIntent("Join my table");
        Intent share = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Join my table", share.getStringExtra(Intent.EXTRA_TEXT));

        PlatformUtilities.sendEmail("help@example.com", "Bug", "It froze");
        // The email intent is not started directly. It travels as the EXTRA_INTENT extra of the
        // intent that is started.
        Intent email = shadowActivity.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"help@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bug", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = email.getStringExtra(Intent.EXTRA_TEXT);
        // The body must begin with the given text and a newline, followed by device lines that
        // contain "\n MODEL:" and "\n PRODUCT:". Passing text as the message shows the whole body
        // if the check fails.
        assertTrue(text, text.startsWith("It froze\n") && text.contains("\n MODEL:") && text.contains("\n PRODUCT:"));
    }

    @Test
    public void clearAllPreferencesEmptiesTheCocosPrefs() {
        // commit() writes synchronously, so the value is stored before clearAllPreferences runs.
        activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit().putInt("chips", 500).commit();
        PlatformUtilities.clearAllPreferences();
        assertTrue(activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void emulatorAndRootChecks() {
        // Robolectric's default Build values are expected to count as neither an emulator nor a
        // rooted device.
        assertFalse(PlatformUtilities.isEmulator());
        assertFalse(PlatformUtilities.isRooted());
        ShadowBuild.setHardware("ranchu");
        assertTrue(PlatformUtilities.isEmulator());
        ShadowBuild.setHardware("qcom");
        // The hardware is set back to a non-emulator value, so this time only the generic
        // fingerprint can make isEmulator report true.
        ShadowBuild.setFingerprint("generic/sdk_gphone64_x86_64/emu64x:14/release-keys");
        assertTrue(PlatformUtilities.isEmulator());

        // Reset before each root check so that one check's answer does not carry into the next.
        PlatformUtilities.isRooted = null;
        ShadowBuild.setTags("test-keys");
        assertTrue(PlatformUtilities.isRooted());
        // The tags are set back to release-keys, so only the installed package can make the second
        // root check report true.
        ShadowBuild.setTags("release-keys");
        PlatformUtilities.isRooted = null;
        install("com.topjohnwu.magisk");
        assertTrue(PlatformUtilities.isRooted());
    }

    @Test
    public void signatureCheckStaysInForceAndListsEachCertificate() throws Exception {
        Signature[] signatures = {new Signature("0102"), new Signature("a0ff")};
        // Writing to the internal package info makes getPackageInfo for the app return these two
        // certificates.
        packageManager.getInternalMutablePackageInfo(activity.getPackageName()).signatures = signatures;

        // The two made-up certificates are expected not to pass the signature check.
        assertFalse(PlatformUtilities.doesApkSignatureMatch());
        StringBuilder expected = new StringBuilder();
        for (Signature signature : signatures) {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signature.toByteArray());
            // %040X writes the 20-byte SHA-1 digest as 40 upper-case hex digits and keeps leading
            // zeros that BigInteger would drop. A digest that starts with byte 0x0A, for example,
            // gives "0A..." rather than "A...". BigInteger(1, digest) reads the digest as
            // positive. Each fingerprint is followed by "||||", including the last one.
            expected.append(String.format("%040X", new BigInteger(1, digest))).append("||||");
        }
        assertEquals(expected.toString(), PlatformUtilities.getSignature());
    }

    @Test
    public void installedFromStoreOnlyForThePlayStore() {
        packageManager.setInstallSourceInfo(activity.getPackageName(), "com.android.vending", "com.android.vending");
        assertTrue(PlatformUtilities.isInstalledFromStore());
        // Any installer other than com.android.vending is expected to give false.
        packageManager.setInstallSourceInfo(activity.getPackageName(), "com.amazon.venezia", "com.amazon.venezia");
        assertFalse(PlatformUtilities.isInstalledFromStore());
    }

    @Test
    public void referralCodeIsKept() {
        PlatformUtilities.setReferralCodeFromPlaystore("utm_source=friend");
        assertEquals("utm_source=friend", PlatformUtilities.getReferralCodeFromPlaystore());
    }

    @Test
    public void galleryPickGivesTheGameACopyOrAnEmptyPath() throws Exception {
        PlatformUtilities.openGalleryForProfilePicSelection();
        Intent pick = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The gallery is opened for a result and asks for any image type.
        assertEquals("image/*", pick.getType());

        Uri image = Uri.parse("content://media/external/images/7");
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // Makes the content resolver return these bytes when the helper opens the image Uri.
        shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(bytes));
        shadowActivity.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        // A cancelled pick follows the successful one. idle() then runs the posted work, so both
        // reach the game side in this order.
        shadowActivity.receiveResult(pick, Activity.RESULT_CANCELED, null);
        idle();

        String path = (String) NativeShadows.callsOf("nativeOnGalleryPicSelection").get(0).get(0);
        // The first call's path must point to a file holding the same bytes as the picked image,
        // which shows the helper passed on a copy.
        assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
        // A cancelled pick is expected to give an empty path, with CamPicHelper.MAX_SIZE still
        // sent as the size.
        assertEquals(Arrays.asList("", CamPicHelper.MAX_SIZE), NativeShadows.callsOf("nativeOnGalleryPicSelection").get(1));
    }

    @Test
    public void notificationPermission() {
        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        assertTrue(PlatformUtilities.shouldShowNotificationRequestPermissionRationale());
        // The rationale flag being set does not grant the permission, so the check still reports
        // false.
        assertFalse(PlatformUtilities.hasNotificationPermission());

        PlatformUtilities.askForNotificationPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowActivity.getLastRequestedPermission().requestedPermissions);
        // The permission is granted on the application, and the helper's check is expected to see
        // it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(PlatformUtilities.hasNotificationPermission());
    }

    @Test
    public void firebaseTokenIsTheLastOneReceived() {
        // Before any token arrives, the helper gives an empty string.
        assertEquals("", PlatformUtilities.getFirebaseNotificationToken());
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", PlatformUtilities.getFirebaseNotificationToken());
    }

    @Test
    public void consentModeChoicesReachFirebase() {
        // The map keeps insertion order. The expected log still lists AD_STORAGE before
        // AD_USER_DATA and leaves functionality_storage out, with true sent as GRANTED and false
        // as DENIED.
        Map<String, Boolean> choices = new LinkedHashMap<>();
        choices.put("ad_user_data", false);
        choices.put("ad_storage", true);
        choices.put("functionality_storage", true);
        PlatformUtilities.updateGoogleConsentModeV2(choices);

        // Only the newest FirebaseAnalytics log line is checked, so earlier lines under that tag
        // do not matter.
        ShadowLog.LogItem last = ShadowLog.getLogsForTag("FirebaseAnalytics").get(ShadowLog.getLogsForTag("FirebaseAnalytics").size() - 1);
        assertEquals("setConsent {AD_STORAGE=GRANTED, AD_USER_DATA=DENIED}", last.msg);
    }

    @Test
    public void sendToBackMovesTheTask() {
        PlatformUtilities.sendToBack();
        // The move to the back is expected to happen in posted work, which idle() runs before the
        // check.
        idle();
        assertTrue(shadowActivity.isTaskMovedToBack());
    }

    @Test
    public void traceHelperQueueAndTopicsCast() {
        PriorityQueue<Integer> reversed = Trace$$ExternalSyntheticApiModelOutline0.newPriorityQueue(Collections.reverseOrder());
        PriorityQueue<Integer> natural = Trace$$ExternalSyntheticApiModelOutline0.newPriorityQueue(null);
        reversed.addAll(Arrays.asList(2, 9, 4));
        natural.addAll(Arrays.asList(2, 9, 4));
        // The queue with reverseOrder polls its largest element first, 9. The one given a null
        // comparator uses natural order and polls its smallest first, 2.
        assertEquals(Arrays.asList(9, 2), Arrays.asList(reversed.poll(), natural.poll()));

        // A null passes through the cast, while any other object type throws ClassCastException.
        assertNull(Trace$$ExternalSyntheticApiModelOutline0.toGetTopicsResponse(null));
        try {
            Trace$$ExternalSyntheticApiModelOutline0.toGetTopicsResponse("not a response");
            fail();
        } catch (ClassCastException expected) {
            // the cast refuses another object
        }
    }
}
