/*
 * Stand-in for Play Billing's client (com.android.billingclient.api): the store cannot run here.
 * It sells the products of catalogue.json beside it and answers unpaid: a billing flow ends with
 * USER_CANCELED. Only tests make it paid, by setting testSigningKey; each flow then buys the
 * product, signed with that key. Every listener is answered on the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BillingClient {
    /** Set by tests alone: with a key the store takes payment and signs each purchase with it. */
    public static PrivateKey testSigningKey = null;

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Purchase> ownedPurchases = new ArrayList<>();
    private volatile boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.context = context;
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Ignored here, unlike Play Billing, which turns on automatic reconnection.
         */
        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * A missing listener is accepted, unlike Play Billing, whose build throws.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    /**
     * Setup always succeeds here, with no real service to bind to.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> found = new ArrayList<>();
        BillingResult billingResult = result(BillingResponseCode.OK, "");
        try {
            JSONArray catalogue = readCatalogue();
            for (QueryProductDetailsParams.Product product : params.productList) {
                for (int i = 0; i < catalogue.length(); i++) {
                    JSONObject item = catalogue.getJSONObject(i);
                    if (item.getString("productId").equals(product.productId)) {
                        found.add(new ProductDetails(product.productId, item.getString("title"),
                                item.getString("description"), item.getLong("priceMicros"), item.getString("currencyCode")));
                    }
                }
            }
        } catch (IOException | JSONException e) {
            billingResult = result(BillingResponseCode.ERROR, "catalogue unreadable: " + e);
        }
        final BillingResult answer = billingResult;
        mainHandler.post(() -> listener.onProductDetailsResponse(answer, new QueryProductDetailsResult(found)));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        if (testSigningKey == null) {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    result(BillingResponseCode.USER_CANCELED, "no payment taken"), null));
            return result(BillingResponseCode.OK, "");
        }
        try {
            final Purchase purchase = newSignedPurchase(details.getProductId());
            synchronized (ownedPurchases) {
                ownedPurchases.add(purchase);
            }
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    result(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
        } catch (GeneralSecurityException | JSONException e) {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    result(BillingResponseCode.ERROR, e.toString()), null));
        }
        return result(BillingResponseCode.OK, "");
    }

    /**
     * The product type in params is ignored, and all owned purchases are returned.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> purchases;
        synchronized (ownedPurchases) {
            purchases = new ArrayList<>(ownedPurchases);
        }
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        // Always answers OK here, without checking that the token belongs to an owned purchase,
        // unlike Play Billing.
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, "")));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        boolean removed = false;
        synchronized (ownedPurchases) {
            for (int i = 0; i < ownedPurchases.size() && !removed; i++) {
                if (ownedPurchases.get(i).getPurchaseToken().equals(params.purchaseToken)) {
                    ownedPurchases.remove(i);
                    removed = true;
                }
            }
        }
        final BillingResult answer = removed ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "no owned purchase has this token");
        mainHandler.post(() -> listener.onConsumeResponse(answer, params.purchaseToken));
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, final BillingConfigResponseListener listener) {
        // The country comes from the device's default locale, not from the store account as in
        // Play Billing.
        final BillingConfig config = new BillingConfig(Locale.getDefault().getCountry());
        mainHandler.post(() -> listener.onBillingConfigResponse(result(BillingResponseCode.OK, ""), config));
    }

    private Purchase newSignedPurchase(String productId) throws GeneralSecurityException, JSONException {
        JSONObject json = new JSONObject();
        json.put("orderId", "GPA." + UUID.randomUUID());
        json.put("packageName", context.getPackageName());
        json.put("productId", productId);
        json.put("purchaseTime", System.currentTimeMillis());
        json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
        json.put("purchaseToken", UUID.randomUUID().toString());
        json.put("acknowledged", false);
        String originalJson = json.toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(testSigningKey);
        signer.update(originalJson.getBytes(StandardCharsets.UTF_8));
        return new Purchase(originalJson, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    }

    private static JSONArray readCatalogue() throws IOException, JSONException {
        try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.json")) {
            if (in == null) {
                throw new IOException("catalogue.json is missing");
            }
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }
}
