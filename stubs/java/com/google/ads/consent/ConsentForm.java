/* Stand-in for the consent SDK (com.google.ads.consent): its service cannot run here. */
package com.google.ads.consent;

/** Only the type of a field that GoogleConsent declares. */
public class ConsentForm {
}
