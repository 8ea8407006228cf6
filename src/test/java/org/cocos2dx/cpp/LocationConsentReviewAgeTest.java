/*
 * Robolectric tests for location, GDPR consent, in-app review and Play age signals, as the game
 * sees them through PlatformUtilities and the native calls recorded by NativeShadows. setUp clears
 * the recorded calls and sets the single_instance field of three singletons to null by reflection,
 * so each test starts them afresh in a new activity. Location tests answer permission requests by
 * calling onRequestPermissionsResult directly. The review test polls for its result, and the age
 * signal tests compare the leading arguments of each native result call.
 */
package org.cocos2dx.cpp;

import static org.cocos2dx.cpp.NativeShadows.idle;
import static org.cocos2dx.cpp.NativeShadows.waitForCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import org.cocos2dx.cpp.geolocation.EGeoLocationStatus;
import org.cocos2dx.cpp.geolocation.GeoLocationProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocationConsentReviewAgeTest {
    private static final String[] COARSE = {Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Saved so tearDown can undo the locale changes made by the GDPR test.
     */
    private final Locale defaultLocale = Locale.getDefault();
    private AppActivity activity;
    private ShadowActivity shadowActivity;

    @Before
    public void setUp() {
        NativeShadows.calls.clear();
        for (Class<?> singleton : new Class<?>[]{GeoLocationProvider.class, GoogleConsent.class, GooglePlayAgeSignalManager.class}) {
            // Without this, a singleton left over from an earlier test would keep its old activity
            // and state.
            ReflectionHelpers.setStaticField(singleton, "single_instance", null);
        }
        launch(new Intent());
    }

    @After
    public void tearDown() {
        Locale.setDefault(defaultLocale);
    }

    private void launch(Intent intent) {
        activity = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
        shadowActivity = shadowOf(activity);
    }

    @Test
    public void grantedPermissionFetchesTheLastKnownLocation() {
        // The latitude reads -200 before any location has been received.
        assertEquals(-200, PlatformUtilities.getGeoLatitude(), 0);
        PlatformUtilities.checkAndReceiveLocation(true);
        assertEquals(Arrays.asList(COARSE), Arrays.asList(shadowActivity.getLastRequestedPermission().requestedPermissions));

        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(41.01);
        location.setLongitude(28.97);
        location.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled and given a last known fix before the permission is granted, so
        // the fix is there when the grant arrives.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        activity.onRequestPermissionsResult(GeoLocationProvider.REQUEST_PERMISSIONS_REQUEST_CODE, COARSE,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();

        assertEquals(EGeoLocationStatus.LOCATION_RECEIVED.getValue(), PlatformUtilities.getGeoLocationStatus());
        assertEquals(41.01, PlatformUtilities.getGeoLatitude(), 1e-9);
        assertEquals(28.97, PlatformUtilities.getGeoLongitude(), 1e-9);
    }

    @Test
    public void interruptedRequestIsAskedAgainButADenialIsNot() {
        PlatformUtilities.checkAndReceiveLocation(true);
        // An empty result array, which is what an interrupted request delivers, gives status 3
        // (PERMISSION_INTERRUPTED).
        activity.onRequestPermissionsResult(GeoLocationProvider.REQUEST_PERMISSIONS_REQUEST_CODE, COARSE, new int[0]);
        assertEquals(3, PlatformUtilities.getGeoLocationStatus());

        PlatformUtilities.checkAndReceiveLocation(true);
        ShadowActivity.PermissionsRequest secondRequest = shadowActivity.getLastRequestedPermission();
        activity.onRequestPermissionsResult(GeoLocationProvider.REQUEST_PERMISSIONS_REQUEST_CODE, COARSE,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(2, PlatformUtilities.getGeoLocationStatus());

        PlatformUtilities.checkAndReceiveLocation(true);
        // After a denial, asking again starts no new request, and the longitude still reads -200.
        assertSame(secondRequest, shadowActivity.getLastRequestedPermission());
        assertEquals(-200, PlatformUtilities.getGeoLongitude(), 0);
    }

    @Test
    public void gdprUserFollowsTheDeviceCountry() {
        ReflectionHelpers.setStaticField(GoogleConsent.class, "single_instance", null);
        Locale.setDefault(Locale.GERMANY);
        GoogleConsent.getInstance().checkOnOnCreate(activity);
        // The flag reads -1 until the main looper runs the check. After that, a German default
        // locale gives 1 and a US one gives 0.
        assertEquals(-1, PlatformUtilities.isGDPRUser());
        idle();
        assertEquals(1, PlatformUtilities.isGDPRUser());

        Locale.setDefault(Locale.US);
        GoogleConsent.getInstance().checkOnOnCreate(activity);
        idle();
        assertEquals(0, PlatformUtilities.isGDPRUser());
    }

    private static List<String> analyticsEvents() {
        List<String> events = new ArrayList<>();
        // Analytics events are read from the log output under the FirebaseAnalytics tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.add(item.msg);
        }
        return events;
    }

    @Test
    public void failedInAppReviewOpensThePlayStorePageOnce() throws InterruptedException {
        PlatformUtilities.triggerGooglePlayInAppReview();
        Intent store = null;
        // Polls for up to about five seconds, because the review outcome arrives asynchronously
        // and the store page only opens after it.
        for (int i = 0; i < 50 && store == null; i++) {
            Thread.sleep(100);
            idle();
            store = shadowActivity.getNextStartedActivity();
        }

        // On failure the fallback opens the app's market page inside the Play Store package.
        assertEquals("market://details?id=com.drabenix.poker", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        // A further wait in which no new activity starts shows that the fallback opens the store
        // only once.
        Thread.sleep(300);
        idle();
        assertNull(shadowActivity.getNextStartedActivity());
        String events = analyticsEvents().toString();
        // The events have to include the attempt, a failed result, a fallback with reason
        // request_failed, and the fallback source.
        assertTrue(events, events.contains("logEvent zm_review_attempt")
                && events.contains("logEvent zm_review_result") && events.contains("result=failed")
                && events.contains("logEvent zm_review_fallback reason=request_failed")
                && events.contains("source=in_app_review_fallback"));
    }

    @Test
    public void rateButtonOpensThePlayStorePageDirectly() {
        PlatformUtilities.openGooglePlayStoreReviewPage(false);

        // The rate button skips the in-app review and logs rate_button_click as its source.
        assertEquals("market://details?id=com.drabenix.poker", shadowActivity.getNextStartedActivity().getDataString());
        assertTrue(analyticsEvents().toString().contains("source=rate_button_click"));
    }

    @Test
    public void fakeAgeSignalScenarios() {
        // A padded lowercase name is still accepted, and "NEXT" and an unknown name each still
        // produce a result call, as calls 2 and 3 show.
        PlatformUtilities.testPlayAgeSignals("VERIFIED");
        PlatformUtilities.testPlayAgeSignals(" network_error ");
        PlatformUtilities.testPlayAgeSignals("NEXT");
        PlatformUtilities.testPlayAgeSignals("NO_SUCH_SCENARIO");
        idle();

        List<List<Object>> calls = NativeShadows.callsOf("nativeHandlePlayAgeSignalResult");
        // Only the leading arguments are compared, and the test expects the calls in the order
        // they were requested.
        assertEquals(Arrays.asList(0, 18, 100, -1L, "fake_install_id_verified", 0), calls.get(0).subList(0, 6));
        assertEquals(Arrays.asList(4, -1, -1, -1L, "", -3), calls.get(1).subList(0, 6));
        assertEquals(Arrays.asList(0, 18, 100), calls.get(2).subList(0, 3));
        assertEquals(Arrays.asList(5, 18, 20, -1L, "fake_install_id_declared_18_plus"), calls.get(3).subList(0, 5));
    }

    @Test
    public void realAgeSignalFetchReportsTheLibrarysErrorWithoutRetry() throws InterruptedException {
        PlatformUtilities.fetchPlayAgeSignals();
        // Waits for the real library's answer, which comes back asynchronously.
        waitForCalls("nativeHandlePlayAgeSignalResult", 1);

        List<List<Object>> calls = NativeShadows.callsOf("nativeHandlePlayAgeSignalResult");
        assertEquals(1, calls.size());
        // A single call shows that no retry follows the library's error; its last compared value
        // differs from the one the fake network error gives.
        assertEquals(Arrays.asList(4, -1, -1, -1L, "", -2), calls.get(0).subList(0, 6));
    }

    @Test
    public void debugOverrideNeedsADebuggableAppAndTheExtra() {
        // The override needs both a debuggable app and the fake_age_signal extra on the launching
        // intent; either one alone gives false.
        assertEquals(false, PlatformUtilities.hasPlayAgeSignalDebugOverride());
        launch(new Intent().putExtra("fake_age_signal", "SUPERVISED"));
        assertEquals(false, PlatformUtilities.hasPlayAgeSignalDebugOverride());

        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(true, PlatformUtilities.hasPlayAgeSignalDebugOverride());
        launch(new Intent());
        // Relaunching without the extra turns the override off even with the debuggable flag set.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(false, PlatformUtilities.hasPlayAgeSignalDebugOverride());
    }
}
