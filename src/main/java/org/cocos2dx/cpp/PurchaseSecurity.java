/*
 * Verifies a billing purchase by checking its signature over the signed data with the app's RSA
 * public key. verifyPurchase answers through the listener, passing back the Purchase the listener
 * was built with. It reports success when the signature matches, and failure with a reason for an
 * empty signature, an unusable key, a mismatch or a failed check.
 */
package org.cocos2dx.cpp;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature against the app's base64 X.509 RSA public key with SHA1withRSA,
 * and tells the listener the outcome.
 */
public class PurchaseSecurity {
    private static final String TAG = "PurchaseSecurity";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    public abstract static class VerificationListener {
        /**
         * Held so verifyPurchase can hand the same purchase back in whichever callback it fires.
         */
        private final Purchase purchase;

        public VerificationListener(Purchase purchase) {
            this.purchase = purchase;
        }

        public abstract void onSignatureVerificationSuccess(Purchase purchase);

        public abstract void onSignatureVerificationFailed(Purchase purchase, String error);
    }

    public static void verifyPurchase(String base64PublicKey, String signedData, String signature, VerificationListener listener) {
        if (TextUtils.isEmpty(signature)) {
            listener.onSignatureVerificationFailed(listener.purchase, "the signature is empty");
            return;
        }
        PublicKey key;
        try {
            // A malformed base64 key throws IllegalArgumentException, which is caught along with
            // the key-spec errors and reported as an invalid key.
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Invalid public key", e);
            listener.onSignatureVerificationFailed(listener.purchase, "invalid public key: " + e);
            return;
        }
        try {
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            // The signature is base64 as well; bad base64 here ends up in the catch below.
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                listener.onSignatureVerificationSuccess(listener.purchase);
            } else {
                listener.onSignatureVerificationFailed(listener.purchase, "the signature does not match the data");
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Signature verification failed", e);
            listener.onSignatureVerificationFailed(listener.purchase, "signature check failed: " + e);
        }
    }
}
