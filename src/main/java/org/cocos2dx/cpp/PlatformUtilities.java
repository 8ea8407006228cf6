/*
 * Static bridge that native game code calls to reach Android services: device identity,
 * connectivity, consent, sharing and email, install-integrity checks, notification permission,
 * geolocation, billing and locale, age signals and app rating. Methods that use mActivity depend
 * on setActivity having stored the activity first, and several use it without a null check. Others
 * reach a context through the static getContext of the activity classes instead. The rating path
 * launches the in-app review flow and arms a delayed, token-guarded check that opens the store
 * page unless onReviewFocusLostOrPaused cancels it first.
 */
package org.cocos2dx.cpp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.cocos2dx.cpp.geolocation.GeoLocationProvider;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Static helpers that expose platform functionality to native code.
 */
public class PlatformUtilities {
    /**
     * Built lazily by getDeviceId1; onCreate and onDestroy reset it to null so the next call
     * builds a fresh factory from the current context.
     */
    public static DeviceUuidFactory deviceUuidFactory = null;
    private static AppActivity mActivity = null;
    /**
     * Cached root-check result; null means it has not been computed yet, so isRooted queries
     * SecurityUtils only until a non-null value is stored.
     */
    public static Boolean isRooted = null;

    public static String emailAddr = "";

    private static final String TAG = "PlatformUtilities";
    /**
     * Holds an empty string until setReferralCodeFromPlaystore stores a value; the getter returns
     * it unchanged.
     */
    private static String referralCodeFromPlaystore = "";

    /**
     * Bound to the main looper, so the delayed fallback check always runs on the UI thread.
     */
    private static final Handler reviewFocusHandler = new Handler(Looper.getMainLooper());
    /**
     * True only between arming the fallback and either its firing or a focus-loss cancel;
     * onReviewFocusLostOrPaused ignores calls while this is false.
     */
    private static boolean waitingForReviewFocusLoss = false;
    private static boolean reviewLostFocusOrPaused = false;
    /**
     * Generation counter for the fallback runnable. Each arm or cancel increments it, so a
     * runnable holding an older value exits. Example: arming sets it to 1 and captures 1; a focus
     * loss raises it to 2; after the delay the runnable sees 1 != 2 and does nothing.
     */
    private static int reviewFocusCheckToken = 0;
    /**
     * The fallback fires 1500 ms after the review launch unless cancelled.
     */
    private static final int REVIEW_FOCUS_FALLBACK_DELAY_MS = 1500;

    public static void onCreate(){
        deviceUuidFactory = null;
    }
    public static void onDestroy(){
        deviceUuidFactory = null;
    }
    public static void setActivity(AppActivity activity){mActivity = activity;
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, so the result is
     * true only when the lookup returns normally.
     */
    public static boolean isAppInstalled(final String packageUri) {
        final Context context = AppActivity.getContext();
        PackageManager pm = context.getPackageManager();
        boolean appInstalled = false;
        try {
            pm.getPackageInfo(packageUri, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }
    /**
     * Creates the factory on first use, then returns the UUID it yields in its standard hyphenated
     * string form.
     */
    public static String getDeviceId1() {

        if(deviceUuidFactory == null) {
            deviceUuidFactory = new DeviceUuidFactory(Cocos2dxActivity.getContext());
        }

        UUID deviceId = deviceUuidFactory.getDeviceUuid();

        return deviceId.toString();
    }

    /**
     * Returns silently when no activity is registered. moveTaskToBack(true) moves the whole task
     * to the background whether or not this activity is the task root.
     */
    public static void sendToBack(){
        if(mActivity == null)
            return;

        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // mActivity is read again when the posted runnable runs, because it may have been
                // replaced or cleared since the post.
                if(mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() { @Override public void run() { if(mActivity != null) mActivity.moveTaskToBack(true); } });
                }
            }
        });

    }

    /**
     * The connectivity checks delegate to PlatformUtilConnectivity using the context from
     * AppActivity rather than mActivity.
     */
    public static boolean isConnectedToInternet(){
        return PlatformUtilConnectivity.isConnected(AppActivity.getContext());
    }
    public static boolean isConnectedFast(){
        return PlatformUtilConnectivity.isConnectedFast(AppActivity.getContext());
    }
    public static boolean isConnectedToWifi(){
        return PlatformUtilConnectivity.isConnectedWifi(AppActivity.getContext());
    }

    /**
     * Returns the integer consent state from GoogleConsent unchanged.
     */
    public static int isGDPRUser(){
        return GoogleConsent.getInstance().isGDPRUser();
    }

    /**
     * Starts the send intent directly, without a chooser, and requires mActivity to be set.
     */
    public static void shareTextWithShareIntent(String text) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.setType("text/plain");
        mActivity.startActivity(share);
    }

    public static void clearAllPreferences(){
        Log.i(TAG, "---clearAllPreferences---");
        // commit writes synchronously, so the whole preferences file is empty when this method
        // returns.
        final SharedPreferences prefs = mActivity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
    }

    public static void sendEmail(String emailId, String subject, String message){

        // Appends the kernel version from os.version and build fields to the message body.
        // Build.VERSION.SDK is the SDK level as a string.
        String deviceInfo = "\n" + System.getProperty("os.version")
                + "\n SDK VERSION:" + Build.VERSION.SDK
                + "\n DEVICE:" + Build.DEVICE
                + "\n MODEL:" + Build.MODEL
                + "\n PRODUCT:" + Build.PRODUCT;

        String messageWithDeviceInfo = message + deviceInfo;

        // ACTION_SENDTO with a bare mailto URI limits handlers to email apps; the recipient,
        // subject and body travel as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("message/rfc822");
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL  , new String[]{emailId});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT   , messageWithDeviceInfo);

        try {
            mActivity.startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            // Without any email handler, a short toast is shown instead of the chooser.
            Toast.makeText(mActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isEmulator(){
        Context context = Cocos2dxActivity.getContext();

        return SecurityUtils.isEmulator(context);
    }

    /**
     * The first call runs the root check and caches it; later calls reuse the cached value.
     */
    public static boolean isRooted(){
        if(isRooted == null){
            isRooted = SecurityUtils.isRooted(Cocos2dxActivity.getContext());
        }

        // If the check yielded null, false is returned and the next call tries again.
        if(isRooted == null)
            return false;

        return isRooted;
    }

    public static boolean isLuckyPatcherInstalled() {
        // True if any of the six packages is installed; evaluation stops at the first match.
        return (isAppInstalled("com.dimonvideo.luckypatcher")
                || isAppInstalled("com.chelpus.lackypatch")
                || isAppInstalled("com.android.vending.billing.InAppBillingService.LACK")
                || isAppInstalled("com.android.vending.billing.InAppBillingService.CLON")
                || isAppInstalled("com.android.vending.billing.InAppBillingService.CRAC")
                || isAppInstalled("com.android.vending.billing.InAppBillingService.COIN"));
    }

    /**
     * A NameNotFoundException from the validation is reported as a non-matching signature.
     */
    public static boolean doesApkSignatureMatch(){
        try{
            SignatureCheck check = new SignatureCheck();
            return  check.validateAppSignature(mActivity.getApplicationContext());
        }catch (PackageManager.NameNotFoundException ex){
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the merged signature data from SignatureCheck, or an empty string when any exception
     * is thrown.
     */
    public static String getSignature(){
        try
        {
            String signatureData = "";
            SignatureCheck check = new SignatureCheck();

            signatureData = check.getAllSignaturesMerged(mActivity.getApplicationContext());

            return signatureData;
        }
        catch(Exception e){
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Any exception from the installer check is reported as not installed from the store.
     */
    public static boolean isInstalledFromStore(){
        try
        {
            return SecurityInstallerVerifier.isInstalledFromStore(mActivity.getApplicationContext());
        }
        catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public static String getReferralCodeFromPlaystore(){
        Log.i(TAG,"getReferralCodeFromPlaystore : "+referralCodeFromPlaystore);
        return referralCodeFromPlaystore;
    }

    public static void setReferralCodeFromPlaystore(String referralCode){
        Log.i(TAG,"setReferralCodeFromPlaystore : "+referralCode);
        referralCodeFromPlaystore = referralCode;
    }

    /**
     * Hands the gallery pick to the activity's camPicHelper; mActivity must be set.
     */
    public static void openGalleryForProfilePicSelection()
    {
        Log.i("PlatformUtilities.java","openGalleryForProfilePicSelection : ");
        mActivity.camPicHelper.selectGalleryImage();

    }

    /**
     * The three notification permission helpers delegate to LocalNotificationReceiver with
     * mActivity.
     */
    public static void askForNotificationPermission()
    {
        Log.i("PlatformUtilities.java","askForNotificationPermission : ");

        LocalNotificationReceiver.askForNotificationPermission(mActivity);

    }

    public static boolean hasNotificationPermission()
    {
        Log.i("PlatformUtilities.java","hasNotificationPermission : ");

        return LocalNotificationReceiver.hasPermission(mActivity);

    }

    public static boolean shouldShowNotificationRequestPermissionRationale()
    {
        Log.i("PlatformUtilities.java","shouldShowNotificationRequestPermissionRationale : ");

        return LocalNotificationReceiver.shouldShowRequestPermissionRationale(mActivity);

    }

    /**
     * Passes the flag straight to the shared GeoLocationProvider; status and coordinates are read
     * afterwards via the getters below.
     */
    public static void checkAndReceiveLocation(boolean needLocation){
        GeoLocationProvider.getInstance().checkAndReceiveLocation(needLocation);
    }

    //return value same as GeoLocationStatus values
    public static int getGeoLocationStatus(){
        return GeoLocationProvider.getInstance().getStatus().getValue();
    }

    /**
     * Both getters return whatever coordinates the provider currently holds.
     */
    public static double getGeoLatitude(){
        return GeoLocationProvider.getInstance().getLatitude();
    }

    public static double getGeoLongitude(){
        return GeoLocationProvider.getInstance().getLongitude();
    }

    /**
     * Returns an empty string when no activity is registered; otherwise the token saved by
     * MyFirebaseMessagingService.
     */
    public static String getFirebaseNotificationToken(){
        if(mActivity == null)
            return "";
        return MyFirebaseMessagingService.getSavedToken(mActivity);
    }

    /**
     * Forwards the consent parameter map to the activity; the call is dropped when no activity is
     * registered.
     */
    public static void updateGoogleConsentModeV2(Map<String, Boolean> additionalZmParams)
    {
        if(mActivity == null)
            return;

        mActivity.updateGoogleConsentModeV2RelatedChanges(additionalZmParams);
    }

    //Triggers the Google Play Core In-App Review dialog (If available), and falls back to opening the Google Play Store page when the in-app review flow is unavailable or not shown
    public static void triggerGooglePlayInAppReview() {
        if (mActivity == null)
            return;

        // The whole review flow starts on the UI thread, and an attempt event is logged before the
        // review info is requested.
        mActivity.runOnUiThread(() -> {
            final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
            firebaseAnalytics.logEvent("zm_review_attempt", null);

            Log.d("ReviewFocusCheck", "before requestReviewFlow");
            final com.google.android.play.core.review.ReviewManager reviewManager =
                    com.google.android.play.core.review.ReviewManagerFactory.create(mActivity);

            com.google.android.gms.tasks.Task<com.google.android.play.core.review.ReviewInfo> requestTask =
                    reviewManager.requestReviewFlow();

            // Logs a request-stage result event whether the request succeeded or failed.
            requestTask.addOnCompleteListener(req -> {
                Log.d("ReviewFocusCheck", "requestReviewFlow complete success=" + req.isSuccessful());

                Bundle resultBundle = new Bundle();
                resultBundle.putString("stage", "request");
                resultBundle.putString("result", req.isSuccessful() ? "success" : "failed");
                firebaseAnalytics.logEvent("zm_review_result", resultBundle);

                if (req.isSuccessful()) {
                    com.google.android.play.core.review.ReviewInfo reviewInfo = req.getResult();
                    Log.d("ReviewFocusCheck", "before launchReviewFlow");

                    // The fallback is armed right after the launch call. The launch completion
                    // listener below only logs and never cancels it, so only a focus loss or pause
                    // within the delay prevents the store page from opening.
                    com.google.android.gms.tasks.Task<Void> launchTask =
                            reviewManager.launchReviewFlow(mActivity, reviewInfo);

                    //Opens the Play Store later if the review UI never takes focus
                    startReviewFocusFallback();

                    launchTask.addOnCompleteListener(launchReq -> {
                        Log.d("ReviewFocusCheck", "launchReviewFlow complete success=" + launchReq.isSuccessful());

                        Bundle launchResultBundle = new Bundle();
                        launchResultBundle.putString("stage", "launch");
                        launchResultBundle.putString("result", launchReq.isSuccessful() ? "success" : "failed");
                        firebaseAnalytics.logEvent("zm_review_result", launchResultBundle);

                    });
                } else {
                    // A failed request skips launching and opens the store page immediately,
                    // tagged as a fallback.
                    Log.e("ReviewFocusCheck", "requestReviewFlow failed", req.getException());
                    Bundle fallbackBundle = new Bundle();
                    fallbackBundle.putString("reason", "request_failed");
                    firebaseAnalytics.logEvent("zm_review_fallback", fallbackBundle);
                    openGooglePlayStoreReviewPage(true);
                }
            });
        });
    }

    //If Google's In-App Review flow does not show a dialog, opens Google Play Store as a fallback to prevent a dead tap
    private static void startReviewFocusFallback()
    {
        // Re-arming clears any earlier focus-loss flag and takes a new token, which also
        // invalidates a runnable left from an earlier launch.
        waitingForReviewFocusLoss = true;
        reviewLostFocusOrPaused = false;
        reviewFocusCheckToken++;
        final int token = reviewFocusCheckToken;

        reviewFocusHandler.postDelayed(() -> {
            if (token != reviewFocusCheckToken) {
                return;
            }
            // Exits if a focus loss or pause arrived within the delay; only a still-armed,
            // uncancelled check opens the store.
            if (!waitingForReviewFocusLoss || reviewLostFocusOrPaused) {
                return;
            }
            Log.d("ReviewFocusCheck", "review did not take focus, opening Play Store");
            // Disarms before opening the store, so a focus loss caused by the store page itself is
            // ignored.
            waitingForReviewFocusLoss = false;
            openGooglePlayStoreReviewPage(true);
        }, REVIEW_FOCUS_FALLBACK_DELAY_MS);
    }

    //Cancels the pending Play Store fallback when focus loss or pause indicates that the in-app review UI is showing
    public static void onReviewFocusLostOrPaused() {
        // Focus loss or pause outside an armed review check is ignored.
        if (!waitingForReviewFocusLoss) {
            return;
        }
        //Focus loss is taken as the review UI having been shown
        Log.d("ReviewFocusCheck", "review focus loss/pause detected");
        reviewLostFocusOrPaused = true;
        waitingForReviewFocusLoss = false;
        // Incrementing the token makes the pending runnable exit when it runs.
        reviewFocusCheckToken++;
    }

    /**
     * Logs an open event tagged with the source and flow, then tries the store app and falls back
     * to the web page on any exception.
     */
    public static void openGooglePlayStoreReviewPage(boolean showingInAppReviewAsFallback) {
        if (mActivity == null) return;
        final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
        
        Bundle openBundle = new Bundle();
        // True marks a fallback from the in-app review; false marks a direct tap on the rate
        // button.
        String source = showingInAppReviewAsFallback ? "in_app_review_fallback" : "rate_button_click";
        openBundle.putString("source", source);
        openBundle.putString("flow", showingInAppReviewAsFallback ? "fallback" : "direct");
        openBundle.putString("method", "market_uri");
        firebaseAnalytics.logEvent("zm_rate_app_playstore_open", openBundle);

        try {
            // setPackage restricts the market URI to the Play Store app, so its absence throws and
            // the catch opens the web URL.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivity.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.vending");
            mActivity.startActivity(intent);
        } catch (Exception e) {
            // Fallback to web URL if Play Store app is not available
            Bundle fallbackBundle = new Bundle();
            fallbackBundle.putString("source", source);
            fallbackBundle.putString("flow", showingInAppReviewAsFallback ? "fallback" : "direct");
            fallbackBundle.putString("method", "web_url");
            // A separate fallback event records that the web URL was used, with the same source
            // and flow.
            firebaseAnalytics.logEvent("zm_rate_app_playstore_open_fallback", fallbackBundle);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + mActivity.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(intent);
        }
    }

    /**
     * Returns the billing locale reported by PurchaseAndroidHandler, logging it first.
     */
    public static String getBillingCountryLocale(){
        String billingCountry = PurchaseAndroidHandler.getInstance().getPlayStoreBillingLocale();
        Log.i(TAG,"billingCountry Code : "+ billingCountry);

        return billingCountry;
    }

    /**
     * Delegates to PlatformUtilConnectivity with the AppActivity context.
     */
    public static String getSimCountry(){
        return PlatformUtilConnectivity.getSimCountry(AppActivity.getContext());
    }

    public static String getDeviceLocale(){
        // Returns the country code of the default locale, which is empty when that locale has no
        // country.
        return Locale.getDefault().getCountry();
    }

    /**
     * Age-signal fetching, test scenarios and the debug-override check all delegate to the
     * GooglePlayAgeSignalManager singleton.
     */
    public static void fetchPlayAgeSignals() {
        GooglePlayAgeSignalManager.getInstance().fetchPlayAgeSignals();
    }

    public static void testPlayAgeSignals(String testCaseName) {
        GooglePlayAgeSignalManager.getInstance().implementFakeAgeSignalsManagerTesting(testCaseName);
    }

    public static boolean hasPlayAgeSignalDebugOverride() {
        return GooglePlayAgeSignalManager.getInstance().hasFakeScenarioNameFromLaunchIntent();
    }

    /**
     * Implemented in native code; Java passes age-signal results across through this method.
     */
    public static native void nativeHandlePlayAgeSignalResult(
            int requestedMinimumAge,
            int userMinAgeLower,
            int userMinAgeUpper,
            long lastUpdateTimeMillis,
            String installId,
            int userStatus,
            long detectedSendToPlayAt);

    /**
     * Implemented in native code; receives a selected gallery image path and a size value.
     */
    public static native void nativeOnGalleryPicSelection(String filePath, int maxSize);

}
