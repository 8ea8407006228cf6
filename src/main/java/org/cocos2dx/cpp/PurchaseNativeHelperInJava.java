/*
 * Turns a JSON store configuration into a static map of products and hands the work of querying
 * and buying to PurchaseAndroidHandler. It also relays billing results back to native code.
 * initIAP fills mProductMap and sets the handler's publicKey, then asks the handler to query
 * product details and fetch the billing locale. Each on* callback posts a Runnable to the GL
 * thread. That Runnable creates a new instance only so it can call the matching instance native
 * method. If no native implementation is linked, the result is logged and dropped.
 */
package org.cocos2dx.cpp;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseNativeHelperInJava {

    private static final String TAG = "PurchaseAndroidHandler";
    private static final String PurchaseNativeHelperInJava = "InAppPurchaseHandler";
    //-------------------------------------------------------------------------------------------------

    public static class IABProduct {
        private IABProduct() {
        }

        /**
         * Type codes stored in IABProduct.type; initIAP picks one from the item's optional "type"
         * string.
         */
        public static final int CONSUMABLE = 0;
        public static final int NON_CONSUMABLE = 1;
        public static final int SUBSCRIPTION = 2;
        public String name;
        public String sku;
        public int type;
    }

    /**
     * Keyed by the JSON item name, not the SKU. The map is static, so calling initIAP again
     * overwrites entries with the same names and keeps all others.
     */
    public static ConcurrentHashMap<String, IABProduct> mProductMap = new ConcurrentHashMap<>();

    //-------------------------------------------------------------------------------------------------

    public static boolean initIAP(String message)
    {
        try {
            // Expected shape: {"android":{"iap":{"key":..., "items":{name:{"id":sku,
            // "type":...}}}}}. If "android" or "iap" is missing, nothing is parsed but the product
            // query still runs. If "items" or an item's "id" is missing, a JSONException skips
            // everything after it.
            JSONObject configJson = new JSONObject(message);
            if (configJson.has("android")){
                JSONObject androidJson = configJson.getJSONObject("android");

                if (androidJson.has("iap")){ // 添加商品列表
                    JSONObject iapJson = androidJson.getJSONObject("iap");
                    if(iapJson.has("key")){
                        String key = iapJson.getString("key");//append key
                        PurchaseAndroidHandler.getInstance().publicKey = key;
                    }

                    JSONObject items = iapJson.getJSONObject("items");
                    for (int i = 0; i < items.length(); i++) {
                        IABProduct iabProduct = new IABProduct();

                        iabProduct.name = items.names().getString(i);
                        JSONObject item = items.getJSONObject(iabProduct.name);

                        iabProduct.sku = item.getString("id");

                        // Only the prefix of the lowercased value is checked. For example,
                        // "Non-Consumable" becomes "non-consumable" and maps to NON_CONSUMABLE,
                        // and "subs" or "subscription" maps to SUBSCRIPTION. "inapp", any other
                        // value, or a missing key falls back to CONSUMABLE.
                        if (item.has("type")) {
                            String type = item.getString("type").toLowerCase();
                            if (type.startsWith("non")) {
                                iabProduct.type = IABProduct.NON_CONSUMABLE;
                            } else if (type.startsWith("subs")) {
                                iabProduct.type = IABProduct.SUBSCRIPTION;
                            } else {
                                iabProduct.type = IABProduct.CONSUMABLE;
                            }
                        } else {
                            iabProduct.type = IABProduct.CONSUMABLE;
                        }

                        mProductMap.put(iabProduct.name, iabProduct);
                    }
                }
            }

            // The handler query and the locale fetch are reached only when parsing threw nothing,
            // because a JSONException jumps straight to the catch.
            Log.i(TAG, "initIAP : " + mProductMap.toString());
            // 验证内购的所有商品
            PurchaseAndroidHandler.getInstance().queryProductDetails();
            fetchPlayStoreBillingLocale();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns true even when parsing failed, so the caller cannot detect a bad configuration
        // from this value.
        return true;
    }
    
    /**
     * The item name goes through unchanged. The true result means only that the request was taken;
     * the purchase outcome, a failure to start included, arrives separately through the on* callbacks.
     */
    public static boolean purchase(String name)
    {
        PurchaseAndroidHandler.getInstance().launchPurchaseFlow(name);
        return true;
    }
    //-------------------------------------------------------------------------------------------------
    native void nativeOnPayResult(int resultcode, String msg, String receipt, String user_parm);
    /**
     * These natives are instance methods, which is why every callback below builds a throwaway
     * instance to reach them.
     */
    native void nativeOnPayResult2(int resultcode, String msg, String receipt, String user_parm, String extData1, String extData2);
    native void nativeOnConsumed(String sku, String originJson, String signature, String orderid, String inneeded);
    native void nativeOnPurchaseHistory(String value);
    native void nativeOnRestoreComplete(boolean result, String userparam);
    native void nativeOnRequestResult(int resultcode, String message, String infostr, String extStr);
    //-------------------------------------------------------------------------------------------------
    public static void onPayResult(final int code, final String message) {
        // Unlike the five-argument overload, message is passed on without replacing null, and
        // receipt and user_parm are sent as empty strings.
        // The work is queued rather than run here, so the native side always receives results on
        // the GL thread and this method returns before the native call happens.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PurchaseNativeHelperInJava helper = new PurchaseNativeHelperInJava();
                    helper.nativeOnPayResult(code, message, "", "");
                } catch (UnsatisfiedLinkError e) {
                    Log.d(TAG, "can't find native method" + e.toString());
                }
            }
        });
    }

    public static void onPayResult(final int resultcode, String message, final String receipt, final String user_parm, final String orderId) {
        Log.d(TAG, "onPayResult receipt= " + receipt);
        // Null arguments become "" so the native side always receives non-null strings. orderId is
        // sent as extData1, and extData2 is always empty.
        final String msg = message != null ? message : "";
        final String receipt_str = receipt != null ? receipt : "";
        final String user_parm_str = user_parm != null ? user_parm : "";
        final String order_id = orderId != null ? orderId : "";
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PurchaseNativeHelperInJava helper = new PurchaseNativeHelperInJava();
                    helper.nativeOnPayResult2(resultcode, msg, receipt_str, user_parm_str, order_id, "");
                } catch (UnsatisfiedLinkError e) {
                    Log.d(TAG, "can't find native method" + e.toString());
                }
            }
        });
    }

    /**
     * All five values go through unchanged, nulls included.
     */
    public static void onConsumed(final String sku, final String originJson, final String signature, final String orderid, final String data) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PurchaseNativeHelperInJava helper = new PurchaseNativeHelperInJava();
                    helper.nativeOnConsumed(sku, originJson, signature, orderid, data);
                } catch (UnsatisfiedLinkError e) {
                    Log.d(TAG, "can't find native method" + e.toString());
                }
            }
        });
    }

    /**
     * The purchases string is passed on as received.
     */
    public static void onPurchaseHistory(final String purchases) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PurchaseNativeHelperInJava helper = new PurchaseNativeHelperInJava();
                    helper.nativeOnPurchaseHistory(purchases);
                } catch (UnsatisfiedLinkError e) {
                    Log.d(TAG, "can't find native method" + e.toString());
                }
            }
        });
    }

    public static void onRestoreComplete(final boolean result, final String userparam) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PurchaseNativeHelperInJava helper = new PurchaseNativeHelperInJava();
                    helper.nativeOnRestoreComplete(result, userparam);
                } catch (UnsatisfiedLinkError e) {
                    Log.d(TAG, "can't find native method" + e.toString());
                }

            }
        });
    }

    /**
     * data is sent as the native infostr argument, and extStr is always empty.
     */
    public static void onRequestResult(final int code, final String message, final String data) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PurchaseNativeHelperInJava helper = new PurchaseNativeHelperInJava();
                    helper.nativeOnRequestResult(code, message, data, "");
                } catch (UnsatisfiedLinkError e) {
                    Log.d(TAG, "can't find native method" + e.toString());
                }

            }
        });
    }

    //-------------------------------------------------------------------------------------------------
    private static void fetchPlayStoreBillingLocale() {
        // Delegates to the handler singleton; initIAP calls this only after the product query has
        // been requested.
        PurchaseAndroidHandler.getInstance().fetchPlayStoreBillingLocale();
    }

}
