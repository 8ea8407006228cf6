/* Stand-in for the consent SDK (com.google.ads.consent): its service cannot run here. */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
