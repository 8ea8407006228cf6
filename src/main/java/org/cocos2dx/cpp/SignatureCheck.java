/*
 * Computes uppercase hex SHA-1 fingerprints of the signing certificates that the package manager
 * reports for the running app. validateAppSignature compares the first fingerprint against
 * APP_SIGNATURE, and getAllSignaturesMerged joins all of them. Both fetch PackageInfo with
 * GET_SIGNATURES and pass each signature's bytes through getSHA1, then bytesToHex.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureCheck {

    private static final String APP_SIGNATURE = "AAAAA";

    private static final String TAG = "SignatureCheck";

    public boolean validateAppSignature(Context context) throws PackageManager.NameNotFoundException {
        boolean valid = false;
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        Signature[] signatures = packageInfo.signatures;
        // Only the first signature is compared; an empty array leaves the result false.
        if (signatures.length > 0) {
            valid = APP_SIGNATURE.equals(getSHA1(signatures[0].toByteArray()));
        }
        return valid;
    }

    public String getAllSignaturesMerged(Context context) throws PackageManager.NameNotFoundException {
        String result = "";
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        Signature[] sigs = packageInfo.signatures;
        for (Signature sig : sigs) {
            // Each fingerprint is followed by "||||", including the last one. Two certificates
            // give "H1||||H2||||", and none gives "".
            result += getSHA1(sig.toByteArray()) + "||||";
        }
        return result;
    }

    public static String getSHA1(byte[] byteStr) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        messageDigest.update(byteStr);
        return bytesToHex(messageDigest.digest());
    }

    public static String bytesToHex(byte[] bytes) {
        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns the signed byte into 0..255, so the shift indexes hexArray
            // correctly. For example, byte -1 becomes 255 and gives "FF", and 0x0A gives "0A". A
            // 20-byte SHA-1 digest yields 40 characters.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

}
