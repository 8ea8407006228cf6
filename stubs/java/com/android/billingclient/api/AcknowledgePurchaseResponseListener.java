/* Stand-in for Play Billing (com.android.billingclient.api): the store cannot run here. */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
