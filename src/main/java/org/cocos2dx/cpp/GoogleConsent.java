/*
 * Asks Google's consent SDK whether the device's request location is in the EEA or unknown, and
 * keeps the answer as a three-state flag on a lazily created singleton. checkOnOnCreate stores the
 * activity, configures the shared ConsentInformation, and then starts an asynchronous update.
 * isGDPRUser only reads the cached answer, which stays -1 until the update callback succeeds.
 */
package org.cocos2dx.cpp;

import android.util.Log;

import com.drabenix.poker.R;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;

import java.net.URL;

public class GoogleConsent {
    private static AppActivity myactivity = null;
    private static GoogleConsent single_instance = null;

    private String privacyUrlPath = "http://www.privacy-site.example/privacypolicy.html";
    URL privacyUrl = null;

    /**
     * -1 means not yet known (no callback yet, or the update failed), 1 means the location is in
     * the EEA or unknown, and 0 means it is outside.
     */
    private int isGDPRUser = -1;
    private ConsentForm consentForm;

    private GoogleConsent() {
    }

    public static GoogleConsent getInstance() {
        if (single_instance == null) {
            single_instance = new GoogleConsent();
        }
        return single_instance;
    }

    public int isGDPRUser() {
        return isGDPRUser;
    }

    public void checkOnOnCreate(AppActivity activity) {
        myactivity = activity;

        // The test devices and the debug geography are set on the same ConsentInformation instance
        // before the update request, so that request uses them.
        ConsentInformation.getInstance(AppActivity.getContext()).addTestDevice("57D3185DA2AEDF1E6FD06DEE23E19E05");
        ConsentInformation.getInstance(AppActivity.getContext()).addTestDevice("BCAD63391484EE70585DB58F9C0EE55A");
        ConsentInformation.getInstance(AppActivity.getContext()).addTestDevice("327FF21C1EEF69F6EBF59B735100ECC9");
        ConsentInformation.getInstance(AppActivity.getContext()).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);

        ConsentInformation consentInformation = ConsentInformation.getInstance(AppActivity.getContext());
        Log.v("GDPR GoogleConsent.java", "1");
        // The publisher id comes from a string resource. The listener runs later, so isGDPRUser
        // may still be -1 right after this call returns.
        consentInformation.requestConsentInfoUpdate(new String[]{activity.getString(R.string.admob_publisher_id)},
                new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                        Log.v("GDPR GoogleConsent.java", "2");
                        boolean isGDPR = ConsentInformation.getInstance(AppActivity.getContext()).isRequestLocationInEeaOrUnknown();
                        isGDPRUser = isGDPR ? 1 : 0;
                        if (isGDPR) {
                            Log.v("GDPR GoogleConsent.java", "3");
                        } else {
                            Log.v("GDPR GoogleConsent.java", "4");
                        }

                    }

                    @Override
                    public void onFailedToUpdateConsentInfo(String errorDescription) {
                        // On failure isGDPRUser is left unchanged, so it stays -1 unless an
                        // earlier update already set it.
                        Log.v("GDPR GoogleConsent.java", "5");
                    }
                });
    }


}
