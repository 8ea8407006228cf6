/*
 * Fetches Google Play age signals and hands every outcome, success or failure, to native code
 * through a single PlatformUtilities call. Absent numbers are sent as -1, a missing install id as
 * an empty string, and the fetch time in Unix seconds. initialize must run first; without it a
 * real fetch reports INTERNAL_ERROR at once. Real fetches retry selected errors with growing
 * delays on the main looper. In debuggable builds, a launch-intent extra switches to canned fake
 * scenarios that take the same result and failure paths but are never retried.
 */
package org.cocos2dx.cpp;

import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.model.AgeSignalsErrorCode;
import com.google.android.play.agesignals.model.AgeSignalsVerificationStatus;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class GooglePlayAgeSignalManager {

    private static final String TAG = "PlayAgeSignalManager";
    private static final int MAX_RETRY_ATTEMPTS = 3;
    private static final long RETRY_DELAY_MS = 2000;

    private static final boolean USE_FAKE_SIGNALS_FOR_TESTING = false;

    private static final String EXTRA_FAKE_AGE_SIGNAL = "fake_age_signal";
    /**
     * Order matters: a NEXT request walks this array in sequence and wraps around. The first nine
     * names build results and the last eleven build exceptions; each exception name has a matching
     * branch in buildFakeAgeSignalsException.
     */
    private static final String[] FAKE_TEST_SCENARIOS = {
            "VERIFIED",
            "DECLARED_18_PLUS",
            "DECLARED_18_BELOW",
            "SUPERVISED",
            "SUPERVISED_APPROVAL_PENDING",
            "NOT_IN_REGULATED_REGION",
            "SUPERVISED_APPROVAL_DENIED",
            "UNKNOWN",
            "NULL_RESULT",
            "APP_NOT_OWNED",
            "NETWORK_ERROR",
            "INTERNAL_ERROR",
            "CANNOT_BIND_TO_SERVICE",
            "CLIENT_TRANSIENT_ERROR",
            "API_NOT_AVAILABLE",
            "SDK_VERSION_OUTDATED",
            "PLAY_STORE_NOT_FOUND",
            "PLAY_STORE_VERSION_OUTDATED",
            "PLAY_SERVICES_VERSION_OUTDATED",
            "PLAY_SERVICES_NOT_FOUND"
    };
    /**
     * Used by normalizeFakeTestScenarioName to check requested names against the scenario list.
     */
    private static final Set<String> FAKE_TEST_SCENARIO_SET = new HashSet<>(Arrays.asList(FAKE_TEST_SCENARIOS));

    public static final int AgeSignalsVerificationStatus_NOT_FETCHED_YET = -2;
    public static final int AgeSignalsVerificationStatus_NOT_IN_REGULATED_REGION = -1;

    private static GooglePlayAgeSignalManager single_instance = null;
    private static AppActivity myactivity = null;

    private AgeSignalsManager ageSignalsManager;
    /**
     * Retries are posted here, so any retried fetch starts from the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Cursor for the next NEXT scenario; it is kept on the singleton, so it advances across calls.
     */
    private int fakeTestScenarioIndex = 0;

    private GooglePlayAgeSignalManager() {}

    public static GooglePlayAgeSignalManager getInstance() {
        if (single_instance == null) {
            single_instance = new GooglePlayAgeSignalManager();
        }
        return single_instance;
    }

    public void initialize(AppActivity activity) {
        myactivity = activity;
        // The application context is used instead of the activity itself; myactivity is stored
        // only for the debuggable and intent checks.
        ageSignalsManager = AgeSignalsManagerFactory.create(activity.getApplicationContext());
    }

    public void fetchPlayAgeSignals() {
        // Debuggable builds can run a fake scenario passed in the launch intent extra "fake_age_signal".
        String fakeScenarioNameFromLaunchIntent = getFakeScenarioNameFromLaunchIntent();
        // The fake path skips fetchPlayAgeSignals(int), so fake scenarios are never retried.
        if (fakeScenarioNameFromLaunchIntent != null) {
            implementFakeAgeSignalsManagerTesting(fakeScenarioNameFromLaunchIntent);
        } else {
            // Starts the real fetch with zero failures counted.
            fetchPlayAgeSignals(0);
        }
    }

    public boolean hasFakeScenarioNameFromLaunchIntent() {
        return getFakeScenarioNameFromLaunchIntent() != null;
    }

    private String getFakeScenarioNameFromLaunchIntent() {
        // Returns null in release builds or before initialize, so in those cases the real fetch
        // runs even if the extra is present.
        if (!isDebuggable() || myactivity == null || myactivity.getIntent() == null) {
            return null;
        }

        String fakeScenarioName = myactivity.getIntent().getStringExtra(EXTRA_FAKE_AGE_SIGNAL);
        if (fakeScenarioName == null || fakeScenarioName.trim().length() == 0) {
            return null;
        }
        // The value is returned untrimmed and in its original case; normalizeFakeTestScenarioName
        // trims it and uppercases it later.
        return fakeScenarioName;
    }

    private boolean isDebuggable() {
        return myactivity != null
                && (myactivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * retryCount is the number of failed attempts so far. For example, a CLIENT_TRANSIENT_ERROR at
     * count 0 schedules attempt 1 after 2000 ms. Listeners go through getInstance(), which returns
     * this same singleton.
     */
    private void fetchPlayAgeSignals(final int retryCount) {
        if (ageSignalsManager == null) {
            handlePlayAgeSignalsFailure(null);
            return;
        }

        AgeSignalsRequest request = AgeSignalsRequest.builder().build();
        ageSignalsManager.checkAgeSignals(request)
                .addOnSuccessListener(result -> getInstance().handlePlayAgeSignalsResult(result))
                .addOnFailureListener(e -> {
                    if (e instanceof AgeSignalsException) {
                        AgeSignalsException signalsException = (AgeSignalsException) e;
                        if (shouldRetry(signalsException.getErrorCode(), retryCount)) {
                            scheduleRetry(retryCount + 1);
                        } else {
                            getInstance().handlePlayAgeSignalsFailure(signalsException);
                        }
                    } else {
                        // A failure that is not an AgeSignalsException is reported as
                        // INTERNAL_ERROR and is not retried.
                        getInstance().handlePlayAgeSignalsFailure(null);
                    }
                });
    }

    public void handlePlayAgeSignalsResult(AgeSignalsResult result) {
        // Seconds are taken by integer division of milliseconds, so any fraction of a second is
        // dropped.
        long fetchedAtUnixTimestampSeconds = System.currentTimeMillis() / 1000L;
        // A null result is reported the same way as a failure, with UNKNOWN status and the
        // INTERNAL_ERROR code.
        if (result == null) {
            PlatformUtilities.nativeHandlePlayAgeSignalResult(
                    AgeSignalsVerificationStatus.UNKNOWN,
                    -1,
                    -1,
                    -1,
                    "",
                    AgeSignalsErrorCode.INTERNAL_ERROR,
                    fetchedAtUnixTimestampSeconds
            );
            return;
        }

        int verificationStatus = getMappedStatus(result.userStatus());
        int ageLower = result.ageLower() == null ? -1 : result.ageLower();
        int ageUpper = result.ageUpper() == null ? -1 : result.ageUpper();
        // This value is in milliseconds since the epoch (Date.getTime), while the fetch time is
        // sent in seconds.
        long mostRecentApprovalDate = result.mostRecentApprovalDate() == null ? -1 : result.mostRecentApprovalDate().getTime();
        String installId = result.installId();

        Log.i(TAG, "Play age signal status: " + verificationStatus);

        PlatformUtilities.nativeHandlePlayAgeSignalResult(verificationStatus, ageLower, ageUpper, mostRecentApprovalDate, installId == null ? "" : installId, AgeSignalsErrorCode.NO_ERROR, fetchedAtUnixTimestampSeconds);
    }

    public void handlePlayAgeSignalsFailure(AgeSignalsException exception) {
        // A null exception covers a missing manager and non-age-signal failures, and both are
        // reported as INTERNAL_ERROR.
        int errorCode = exception == null ? AgeSignalsErrorCode.INTERNAL_ERROR : exception.getErrorCode();
        long fetchedAtUnixTimestampSeconds = System.currentTimeMillis() / 1000L;

        PlatformUtilities.nativeHandlePlayAgeSignalResult(AgeSignalsVerificationStatus.UNKNOWN,
                -1, -1, -1, "", errorCode, fetchedAtUnixTimestampSeconds);
    }

    // Known Play user status codes (0-5) are passed through; null maps to -1.
    private int getMappedStatus(Integer status) {
        // A null status, as built by the NOT_IN_REGULATED_REGION and NULL_RESULT fake scenarios,
        // becomes -1.
        if (status == null) {
            return AgeSignalsVerificationStatus_NOT_IN_REGULATED_REGION;
        }
        if (status.equals(AgeSignalsVerificationStatus.VERIFIED)) {
            return AgeSignalsVerificationStatus.VERIFIED;
        }
        if (status.equals(AgeSignalsVerificationStatus.DECLARED)) {
            return AgeSignalsVerificationStatus.DECLARED;
        }
        if (status.equals(AgeSignalsVerificationStatus.UNKNOWN)) {
            return AgeSignalsVerificationStatus.UNKNOWN;
        }
        if (status.equals(AgeSignalsVerificationStatus.SUPERVISED)) {
            return AgeSignalsVerificationStatus.SUPERVISED;
        }
        if (status.equals(AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_PENDING)) {
            return AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_PENDING;
        }
        if (status.equals(AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_DENIED)) {
            return AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_DENIED;
        }

        // Unrecognized codes are also returned unchanged after the warning, so every non-null
        // input comes back as itself.
        Log.w(TAG, "Unrecognized Play age signal status from Google: " + status);
        return status;
    }

    // Exponential backoff: 2s, 4s, 8s.
    private void scheduleRetry(final int nextRetryCount) {
        // Math.max keeps the shift from going negative if nextRetryCount is 0. For example,
        // nextRetryCount 3 gives a multiplier of 1<<2 = 4, which is 8000 ms.
        long delayMultiplier = 1L << Math.max(0, nextRetryCount - 1);
        long delayMs = RETRY_DELAY_MS * delayMultiplier;
        mainHandler.postDelayed(() -> fetchPlayAgeSignals(nextRetryCount), delayMs);
    }

    public void implementFakeAgeSignalsManagerTesting() {
        // Advances the shared cursor, so repeated calls step through every scenario in array
        // order.
        implementFakeAgeSignalsManagerTesting("NEXT");
    }

    /**
     * A new fake manager is built on each call and the real ageSignalsManager field is left alone.
     * An exception scenario takes precedence, and a result is built only when
     * buildFakeAgeSignalsException returns null.
     */
    public void implementFakeAgeSignalsManagerTesting(String fakeTestScenarioName) {
        String fakeTestScenario = normalizeFakeTestScenarioName(fakeTestScenarioName);
        FakeAgeSignalsManager fakeAgeSignalsManager = new FakeAgeSignalsManager();
        AgeSignalsException fakeException = buildFakeAgeSignalsException(fakeTestScenario);
        if (fakeException != null) {
            fakeAgeSignalsManager.setNextAgeSignalsException(fakeException);
        } else {
            fakeAgeSignalsManager.setNextAgeSignalsResult(buildFakeAgeSignalsResult(fakeTestScenario));
        }

        Log.i(TAG, "Running fake Play age signal scenario: " + fakeTestScenario);

        AgeSignalsRequest request = AgeSignalsRequest.builder().build();
        fakeAgeSignalsManager.checkAgeSignals(request)
                .addOnSuccessListener(result -> getInstance().handlePlayAgeSignalsResult(result))
                .addOnFailureListener(e -> {
                    if (e instanceof AgeSignalsException) {
                        getInstance().handlePlayAgeSignalsFailure((AgeSignalsException) e);
                    } else {
                        getInstance().handlePlayAgeSignalsFailure(null);
                    }
                });
    }

    private String normalizeFakeTestScenarioName(String fakeTestScenarioName) {
        // Names are matched ignoring case and surrounding spaces, so " verified" becomes VERIFIED.
        String requestedScenario = fakeTestScenarioName == null ? "" : fakeTestScenarioName.trim().toUpperCase();
        if (requestedScenario.length() == 0 || requestedScenario.equals("NEXT")) {
            String nextScenarioName = FAKE_TEST_SCENARIOS[fakeTestScenarioIndex];
            // The cursor wraps at the array length; at index 19 this returns
            // PLAY_SERVICES_NOT_FOUND and resets the cursor to 0.
            fakeTestScenarioIndex = (fakeTestScenarioIndex + 1) % FAKE_TEST_SCENARIOS.length;
            return nextScenarioName;
        }
        // Unknown names fall back to the same cursor step as NEXT, so the cursor moves on even for
        // a typo.
        if (!FAKE_TEST_SCENARIO_SET.contains(requestedScenario)) {
            Log.w(TAG, "Unknown fake Play age signal scenario: " + fakeTestScenarioName + ". Falling back to NEXT.");
            String nextScenarioName = FAKE_TEST_SCENARIOS[fakeTestScenarioIndex];
            fakeTestScenarioIndex = (fakeTestScenarioIndex + 1) % FAKE_TEST_SCENARIOS.length;
            return nextScenarioName;
        }
        return requestedScenario;
    }

    private AgeSignalsResult buildFakeAgeSignalsResult(String fakeTestScenarioName) {
        AgeSignalsResult.Builder fakeResultBuilder = AgeSignalsResult.builder()
                .setInstallId("fake_install_id_" + fakeTestScenarioName.toLowerCase());

        if (fakeTestScenarioName.equals("VERIFIED")) {
            return fakeResultBuilder
                    .setUserStatus(AgeSignalsVerificationStatus.VERIFIED)
                    .setAgeLower(18)
                    .setAgeUpper(100)
                    .build();
        }
        if (fakeTestScenarioName.equals("DECLARED_18_PLUS")) {
            return fakeResultBuilder
                    .setUserStatus(AgeSignalsVerificationStatus.DECLARED)
                    .setAgeLower(18)
                    .setAgeUpper(20)
                    .build();
        }
        if (fakeTestScenarioName.equals("DECLARED_18_BELOW")) {
            return fakeResultBuilder
                    .setUserStatus(AgeSignalsVerificationStatus.DECLARED)
                    .setAgeLower(16)
                    .setAgeUpper(18)
                    .build();
        }
        if (fakeTestScenarioName.equals("SUPERVISED")) {
            return fakeResultBuilder
                    .setUserStatus(AgeSignalsVerificationStatus.SUPERVISED)
                    .setAgeLower(13)
                    .setAgeUpper(17)
                    .build();
        }
        if (fakeTestScenarioName.equals("SUPERVISED_APPROVAL_PENDING")) {
            return fakeResultBuilder
                    .setUserStatus(AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_PENDING)
                    .setAgeLower(13)
                    .setAgeUpper(17)
                    .build();
        }
        if (fakeTestScenarioName.equals("SUPERVISED_APPROVAL_DENIED")) {
            return fakeResultBuilder
                    .setUserStatus(AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_DENIED)
                    .build();
        }
        if (fakeTestScenarioName.equals("UNKNOWN")) {
            return fakeResultBuilder
                    .setUserStatus(AgeSignalsVerificationStatus.UNKNOWN)
                    .build();
        }
        // NULL_RESULT still builds a result object; only its user status is null, so it maps to -1
        // and not to the null-result branch.
        if (fakeTestScenarioName.equals("NULL_RESULT")) {
            return fakeResultBuilder
                    .setUserStatus(null)
                    .build();
        }

        // NOT_IN_REGULATED_REGION ends up here with no user status set. Exception scenario names
        // never get here, because implementFakeAgeSignalsManagerTesting checks for an exception
        // first.
        return fakeResultBuilder.build();
    }

    private AgeSignalsException buildFakeAgeSignalsException(String fakeTestScenarioName) {
        if (fakeTestScenarioName.equals("APP_NOT_OWNED")) {
            return new AgeSignalsException(AgeSignalsErrorCode.APP_NOT_OWNED);
        }
        if (fakeTestScenarioName.equals("NETWORK_ERROR")) {
            return new AgeSignalsException(AgeSignalsErrorCode.NETWORK_ERROR);
        }
        if (fakeTestScenarioName.equals("INTERNAL_ERROR")) {
            return new AgeSignalsException(AgeSignalsErrorCode.INTERNAL_ERROR);
        }
        if (fakeTestScenarioName.equals("CANNOT_BIND_TO_SERVICE")) {
            return new AgeSignalsException(AgeSignalsErrorCode.CANNOT_BIND_TO_SERVICE);
        }
        if (fakeTestScenarioName.equals("CLIENT_TRANSIENT_ERROR")) {
            return new AgeSignalsException(AgeSignalsErrorCode.CLIENT_TRANSIENT_ERROR);
        }
        if (fakeTestScenarioName.equals("API_NOT_AVAILABLE")) {
            return new AgeSignalsException(AgeSignalsErrorCode.API_NOT_AVAILABLE);
        }
        if (fakeTestScenarioName.equals("SDK_VERSION_OUTDATED")) {
            return new AgeSignalsException(AgeSignalsErrorCode.SDK_VERSION_OUTDATED);
        }
        if (fakeTestScenarioName.equals("PLAY_STORE_NOT_FOUND")) {
            return new AgeSignalsException(AgeSignalsErrorCode.PLAY_STORE_NOT_FOUND);
        }
        if (fakeTestScenarioName.equals("PLAY_STORE_VERSION_OUTDATED")) {
            return new AgeSignalsException(AgeSignalsErrorCode.PLAY_STORE_VERSION_OUTDATED);
        }
        if (fakeTestScenarioName.equals("PLAY_SERVICES_VERSION_OUTDATED")) {
            return new AgeSignalsException(AgeSignalsErrorCode.PLAY_SERVICES_VERSION_OUTDATED);
        }
        if (fakeTestScenarioName.equals("PLAY_SERVICES_NOT_FOUND")) {
            return new AgeSignalsException(AgeSignalsErrorCode.PLAY_SERVICES_NOT_FOUND);
        }
        // Returning null tells the caller that this scenario builds a result instead of an
        // exception.
        return null;
    }

    // Retries only cannot-bind, client-transient and internal errors.
    private boolean shouldRetry(int errorCode, int retryCount) {
        // With MAX_RETRY_ATTEMPTS at 3, failures at counts 0, 1 and 2 can retry, so at most four
        // requests are made before the failure is reported.
        if (retryCount >= MAX_RETRY_ATTEMPTS) {
            return false;
        }
        return errorCode == AgeSignalsErrorCode.CANNOT_BIND_TO_SERVICE
                || errorCode == AgeSignalsErrorCode.CLIENT_TRANSIENT_ERROR
                || errorCode == AgeSignalsErrorCode.INTERNAL_ERROR;
    }
}
