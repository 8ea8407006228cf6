/*
 * Tests in-app purchases end to end: PurchaseNativeHelperInJava and PurchaseAndroidHandler working
 * with the BillingClient on the test classpath. That client sells the products of its catalogue.
 * Each billing flow is cancelled unless BillingClient.testSigningKey is set, in which case the
 * purchase is bought and signed with that key. Each test starts an AppActivity and calls initIAP
 * with a JSON config that maps item names to store ids and carries the public key used for
 * verification. The test then calls purchase or consumeProduct, runs the main looper, and reads
 * what the game side was told from NativeShadows. tearDown clears the signing key and restores the
 * locale.
 */
package org.cocos2dx.cpp;

import static org.cocos2dx.cpp.NativeShadows.idle;
import static org.cocos2dx.cpp.NativeShadows.lastCall;
import static org.cocos2dx.cpp.NativeShadows.waitForCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    private final Locale defaultLocale = Locale.getDefault();

    @Before
    public void setUp() {
        NativeShadows.calls.clear();
        // The product map is static, so items from an earlier test's config would otherwise still
        // be known.
        PurchaseNativeHelperInJava.mProductMap.clear();
    }

    @After
    public void tearDown() {
        BillingClient.testSigningKey = null;
        Locale.setDefault(defaultLocale);
    }

    private static void start(String publicKey) {
        Robolectric.buildActivity(AppActivity.class).setup();
        // The config has three items. "small" is chips_small and is consumable by default, "vip"
        // is chips_large marked non-consumable, and "ghost" is not_sold, an id missing from the
        // catalogue. idle() lets the posted connection and product-query answers arrive.
        PurchaseNativeHelperInJava.initIAP("{\"android\":{\"iap\":{\"key\":\"" + publicKey + "\",\"items\":{"
                + "\"small\":{\"id\":\"chips_small\"},"
                + "\"vip\":{\"id\":\"chips_large\",\"type\":\"non-consumable\"},"
                + "\"ghost\":{\"id\":\"not_sold\"}}}}}");
        idle();
    }

    /** Turns the store paid with a key pair of the test's own; returns the matching public key. */
    private static String payWithNewKey() throws Exception {
        // A fresh 2048-bit RSA pair. The private half goes to the store for signing, and the
        // public half is returned in its X.509 encoding as Base64, the form initIAP takes as its
        // key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        BillingClient.testSigningKey = keyPair.getPrivate();
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    @Test
    public void initIAPSendsTheStoresProductsOfTheConfig() throws Exception {
        start("");

        // The arguments are resultcode, message, infostr and extStr. The product list is the JSON
        // array in infostr.
        List<Object> call = lastCall("nativeOnRequestResult");
        assertEquals(0, call.get(0));
        JSONArray products = new JSONArray((String) call.get(2));
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            ids.add(product.getString("id"));
            if (product.getString("id").equals("chips_small")) {
                assertEquals("Small Chip Pack", product.getString("title"));
                assertEquals(0.99, product.getDouble("priceValue"), 1e-9);
                assertEquals("USD", product.getString("currencyCode"));
            }
        }
        // Only two products come back, because the catalogue has no entry for ghost's id not_sold.
        assertEquals(2, ids.size());
        assertTrue(ids.contains("chips_small") && ids.contains("chips_large"));

        // A config with no items adds none, and the store is still asked for the known ones.
        NativeShadows.calls.clear();
        // No key is given here, and initIAP still reports true.
        assertTrue(PurchaseNativeHelperInJava.initIAP("{\"android\":{\"iap\":{\"items\":{}}}}"));
        idle();
        assertEquals(2, new JSONArray((String) lastCall("nativeOnRequestResult").get(2)).length());
    }

    @Test
    public void purchaseUnpaidReportsCancelled() {
        start("");

        assertTrue(PurchaseNativeHelperInJava.purchase("small"));
        idle();

        // A cancelled flow reaches the game as result code 2, not the billing code USER_CANCELED,
        // which is 1.
        assertEquals(2, lastCall("nativeOnPayResult").get(0));
        assertTrue(NativeShadows.callsOf("nativeOnPayResult2").isEmpty());
    }

    @Test
    public void purchaseOfAnItemTheStoreDoesNotSellReportsFailure() {
        start("");

        PurchaseNativeHelperInJava.purchase("ghost");
        idle();

        // An item the store does not sell is expected to give result code 1.
        assertEquals(1, lastCall("nativeOnPayResult").get(0));
    }

    @Test
    public void paidPurchaseIsVerifiedReportedAndAutoConsumed() throws Exception {
        start(payWithNewKey());

        PurchaseNativeHelperInJava.purchase("small");
        idle();

        // The arguments are result code, product id, receipt JSON, signature, order id and one
        // more string. Here the receipt is the signed purchase JSON and the signature must not be
        // empty.
        List<Object> paid = lastCall("nativeOnPayResult2");
        assertEquals(0, paid.get(0));
        assertEquals("chips_small", paid.get(1));
        JSONObject receipt = new JSONObject((String) paid.get(2));
        assertEquals("chips_small", receipt.getString("productId"));
        assertFalse(((String) paid.get(3)).isEmpty());
        assertEquals(receipt.getString("orderId"), paid.get(4));

        // Auto-consumption has not happened right after the purchase. waitForCalls gives it up to
        // five seconds.
        assertTrue(NativeShadows.callsOf("nativeOnConsumed").isEmpty());
        waitForCalls("nativeOnConsumed", 1);
        List<Object> consumed = lastCall("nativeOnConsumed");
        assertEquals("chips_small", consumed.get(0));
        assertEquals(paid.get(2), consumed.get(1));
        // An auto-consume is expected to send an empty string as the last argument.
        assertEquals("", consumed.get(4));
    }

    @Test
    public void paidPurchaseWithAnotherKeyFailsVerification() throws Exception {
        String otherKey = payWithNewKey();
        // A second call replaces the signing key, so purchases are signed with a key that does not
        // match otherKey, which the app uses to verify.
        payWithNewKey();
        start(otherKey);

        PurchaseNativeHelperInJava.purchase("vip");
        idle();

        List<Object> result = lastCall("nativeOnPayResult");
        assertEquals(1, result.get(0));
        // The failure reaches the game as result code 1 with a message starting "Signature
        // verification failed", and no nativeOnPayResult2 is sent.
        assertTrue(((String) result.get(1)).startsWith("Signature verification failed"));
        assertTrue(NativeShadows.callsOf("nativeOnPayResult2").isEmpty());
    }

    @Test
    public void consumeProductConsumesConsumablesAndOnlyAcknowledgesOthers() throws Exception {
        start(payWithNewKey());
        PurchaseNativeHelperInJava.purchase("vip");
        PurchaseNativeHelperInJava.purchase("small");
        idle();
        assertEquals(2, NativeShadows.callsOf("nativeOnPayResult2").size());

        // The count is taken before consuming "vip", so the check after it sees exactly one new
        // acknowledgement.
        int acknowledged = acknowledgements();
        PurchaseAndroidHandler.getInstance().consumeProduct("vip");
        idle();
        // A non-consumable is acknowledged, not consumed, so the game gets no nativeOnConsumed.
        assertTrue(NativeShadows.callsOf("nativeOnConsumed").isEmpty());
        assertEquals(acknowledged + 1, acknowledgements());

        PurchaseAndroidHandler.getInstance().consumeProduct("small");
        idle();
        List<Object> consumed = lastCall("nativeOnConsumed");
        assertEquals("chips_small", consumed.get(0));
        // Consuming "small" by hand also sends an empty string as the last argument.
        assertEquals("", consumed.get(4));

        // The handler's own auto-consume of "small" follows a second later.
        waitForCalls("nativeOnConsumed", 2);
    }

    private static int acknowledgements() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PurchaseAndroidHandler")) {
            // Counts only successful acknowledgements, matched on the exact text
            // PurchaseAndroidHandler logs.
            if (item.msg.startsWith("Acknowledga product response code:0")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void verifyPurchaseFailsForMalformedKeyEmptySignatureAndTamperedData() throws Exception {
        String publicKey = payWithNewKey();
        // Signs the chips_small JSON with the test key, so the signature is valid for that exact
        // text only.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(BillingClient.testSigningKey);
        signer.update("{\"productId\":\"chips_small\"}".getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        final List<String> failures = new ArrayList<>();
        PurchaseSecurity.VerificationListener listener = new PurchaseSecurity.VerificationListener(null) {
            @Override
            public void onSignatureVerificationSuccess(Purchase purchase) {
                // Success adds null and failure adds the error text, so three non-null entries
                // show that all three calls failed.
                failures.add(null);
            }

            @Override
            public void onSignatureVerificationFailed(Purchase purchase, String error) {
                failures.add(error);
            }
        };

        PurchaseSecurity.verifyPurchase("not-a-key", "{\"productId\":\"chips_small\"}", signature, listener);
        PurchaseSecurity.verifyPurchase(publicKey, "{\"productId\":\"chips_small\"}", "", listener);
        // The signature is valid for the chips_small text, so changing the data to chips_large
        // must break the match.
        PurchaseSecurity.verifyPurchase(publicKey, "{\"productId\":\"chips_large\"}", signature, listener);

        assertEquals(3, failures.size());
        assertTrue(failures.get(0).startsWith("invalid public key"));
        assertEquals("the signature is empty", failures.get(1));
        assertEquals("the signature does not match the data", failures.get(2));
    }

    @Test
    public void billingCountryIsTheDevicesOnceBillingIsSetUp() {
        // Set before start so the billing config, which uses the default locale's country, reports
        // DE.
        Locale.setDefault(Locale.GERMANY);
        start("");

        assertEquals("DE", PlatformUtilities.getBillingCountryLocale());
    }
}
