/*
 * Hosts the game on Android. onCreate starts each Java-side helper in turn, and the activity's
 * permission, activity-result, pause, focus and destroy callbacks are passed on to the helpers
 * that need them. PlatformUtilities is given this activity right after its own onCreate and before
 * the other helpers start. The camPicHelper field is created here and is later handed results in
 * onActivityResult, so it exists only once onCreate has run. Consent choices reach Firebase
 * Analytics through updateGoogleConsentModeV2RelatedChanges.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.EnumMap;
import java.util.Map;

import org.cocos2dx.cpp.geolocation.GeoLocationProvider;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity. onCreate sets every Java-side part going; the activity's callbacks are
 * handed on to the parts that need them.
 */
public class AppActivity extends Cocos2dxActivity {
    private static final String TAG = "AppActivity";

    /**
     * Set in onCreate; onActivityResult calls it without a null check, so it relies on onCreate
     * having run first.
     */
    public CamPicHelper camPicHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base activity is set up before any helper is handed this activity.
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        PlatformUtilities.onCreate();
        PlatformUtilities.setActivity(this);
        camPicHelper = new CamPicHelper(this);
        GoogleConsent.getInstance().checkOnOnCreate(this);
        PurchaseAndroidHandler.getInstance().initialize(this);
        GeoLocationProvider.getInstance().init(this);
        GooglePlayAgeSignalManager.getInstance().initialize(this);
        FacebookAndroidHandler.getInstance().init(this);
        Log.i(TAG, "onCreate: all parts started");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result is passed on to GeoLocationProvider with its request code; it is
        // the only helper that receives them here.
        GeoLocationProvider.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
        // Each result goes to both helpers. CamPicHelper returns early unless the code is
        // GALLERY_PICK_REQUEST_CODE, and FacebookAndroidHandler hands the result to its callback
        // manager once init has run.
        camPicHelper.onActivityResult(requestCode, resultCode, data);
        FacebookAndroidHandler.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pause and a focus loss both call this same hook. It therefore fires on a focus loss
        // even while the activity keeps running, and it can fire twice when both happen.
        PlatformUtilities.onReviewFocusLostOrPaused();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            PlatformUtilities.onReviewFocusLostOrPaused();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        PlatformUtilities.onDestroy();
    }

    /**
     * Hands the game's Consent Mode v2 choices to Firebase: each known key maps to its consent
     * type, true to GRANTED and false to DENIED; other keys are skipped.
     */
    public void updateGoogleConsentModeV2RelatedChanges(Map<String, Boolean> consentParams) {
        // Example: {"ad_storage": true, "foo": false} gives {AD_STORAGE: GRANTED}, and foo only
        // produces a warning.
        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentMap =
                new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        for (Map.Entry<String, Boolean> entry : consentParams.entrySet()) {
            FirebaseAnalytics.ConsentType type;
            switch (entry.getKey()) {
                case "ad_storage":
                    type = FirebaseAnalytics.ConsentType.AD_STORAGE;
                    break;
                case "analytics_storage":
                    type = FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE;
                    break;
                case "ad_user_data":
                    type = FirebaseAnalytics.ConsentType.AD_USER_DATA;
                    break;
                case "ad_personalization":
                    type = FirebaseAnalytics.ConsentType.AD_PERSONALIZATION;
                    break;
                default:
                    Log.w(TAG, "Unknown consent key skipped: " + entry.getKey());
                    continue;
            }
            // A null value fails the equals check, so it is sent as DENIED instead of throwing.
            consentMap.put(type, Boolean.TRUE.equals(entry.getValue())
                    ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
        }
        // Only the types present in the input are sent; an empty input map sends an empty map.
        FirebaseAnalytics.getInstance(this).setConsent(consentMap);
    }
}
