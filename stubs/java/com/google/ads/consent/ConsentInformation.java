/*
 * Stand-in for the consent SDK's ConsentInformation (com.google.ads.consent): its service cannot
 * run here. The request location is settled on the device: the debug geography counts only on a
 * registered test device; otherwise the location is in the EEA or unknown when the device's
 * country is an EEA member or empty. Listeners are answered on the main looper.
 */
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ConsentInformation {
    private static final List<String> EEA_COUNTRIES = Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IS", "IE",
            "IT", "LV", "LI", "LT", "LU", "MT", "NL", "NO", "PL", "PT", "RO", "SK", "SI", "ES", "SE");
    private static ConsentInformation instance = null;

    private final Context context;
    private final Set<String> testDevices = new HashSet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DebugGeography debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;
    private boolean inEeaOrUnknown = true;

    private ConsentInformation(Context context) {
        this.context = context;
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation(context.getApplicationContext());
        }
        return instance;
    }

    public void addTestDevice(String deviceId) {
        testDevices.add(deviceId);
    }

    public void setDebugGeography(DebugGeography debugGeography) {
        this.debugGeography = debugGeography;
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return inEeaOrUnknown;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        if (publisherIds == null || publisherIds.length == 0) {
            mainHandler.post(() -> listener.onFailedToUpdateConsentInfo("No publisher ids were given"));
            return;
        }
        for (String publisherId : publisherIds) {
            if (publisherId == null || publisherId.isEmpty()) {
                mainHandler.post(() -> listener.onFailedToUpdateConsentInfo("A publisher id is empty"));
                return;
            }
        }
        // The consent SDK asks its server for the location and the saved status; this stub settles
        // the location on the device and always reports UNKNOWN.
        mainHandler.post(() -> {
            inEeaOrUnknown = settleLocation();
            listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
        });
    }

    private boolean settleLocation() {
        if (debugGeography != DebugGeography.DEBUG_GEOGRAPHY_DISABLED && testDevices.contains(thisDeviceId())) {
            return debugGeography == DebugGeography.DEBUG_GEOGRAPHY_EEA;
        }
        String country = Locale.getDefault().getCountry();
        // For example, a default locale of de-DE gives true and en-US gives false.
        return country.isEmpty() || EEA_COUNTRIES.contains(country.toUpperCase(Locale.US));
    }

    private String thisDeviceId() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(androidId.getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
