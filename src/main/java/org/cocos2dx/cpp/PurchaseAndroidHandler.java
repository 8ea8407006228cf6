/*
 * Wraps the Google Play Billing client for a cocos2d-x app as one shared object and reports every
 * outcome through static callbacks on PurchaseNativeHelperInJava. initialize must run first: it
 * builds the BillingClient with a purchase-update listener. Once the connection is set up, it
 * fetches the billing country and queries details for each product in
 * PurchaseNativeHelperInJava.mProductMap, caching them in productDetailsMap. launchPurchaseFlow
 * depends on that cache, and its result returns through handlePurchaseResult. That method records
 * purchased items in the shared mPurchaseList (guarded by mPurchaseListLock), then acknowledges,
 * consumes, verifies and notifies native code. Consume callbacks look purchases up in
 * mPurchaseList by token, so a purchase must be recorded there before it is consumed.
 */
package org.cocos2dx.cpp;

import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Billing state lives in instance fields of the single object handed out by getInstance, so every
 * caller sees the same cache, purchase list and consume queue.
 */
public class PurchaseAndroidHandler {
    private static final String TAG = "PurchaseAndroidHandler";
    /**
     * When this is null or empty, purchaseVerifiAndNotify skips the local signature check and
     * reports purchases to native code as successful straight away.
     */
    public String publicKey = null;
    private static PurchaseAndroidHandler single_instance = null;
    private AppActivity activity;
    private BillingClient billingClient;

    /**
     * Country code from BillingConfig; it stays empty until the getBillingConfigAsync callback
     * succeeds.
     */
    public String billingLocale = "";
    /**
     * Keyed by product id and filled from the queryProductDetails response; launchPurchaseFlow
     * reports failure code 1 for any id missing here.
     */
    Map<String, ProductDetails> productDetailsMap = new HashMap<String, ProductDetails>();
    /**
     * Holds only PURCHASED purchases, at most one per order id, sorted newest first; every read or
     * write takes mPurchaseListLock.
     */
    private List<Purchase> mPurchaseList = new Vector<Purchase>();
    private ReentrantLock mPurchaseListLock = new ReentrantLock();
    private int purchaseHistoryFlag;


    /**
     * FIFO queue of purchase tokens waiting in toConsum; mConsumeing is true while one of them is
     * being consumed, so at most one queued consume runs at a time.
     */
    private List<String> mConsumeToken = new Vector<String>();
    private boolean mConsumeing = false;
    /**
     * Raw argument of the last launchPurchaseFlow call (name or sku), consumed again when the
     * store answers ITEM_ALREADY_OWNED.
     */
    private String mCurPurchaseItem = "";
	/**
	 * When true, the Java signature check is skipped and the original JSON and signature go to
	 * native code with result code 0.
	 */
	private boolean userSideVerification=false;


    /**
     * Callback pair for reporting either a detected billing country code or the exception that
     * prevented detecting it.
     */
    public interface BillingCountryListener {
        void onCountryDetected(String countryCode);
        void onError(Exception e);
    }
    /**
     * Creates the instance on the first call and returns that same instance on later calls.
     */
    public static PurchaseAndroidHandler getInstance()
    {
        if (single_instance == null)
            single_instance = new PurchaseAndroidHandler();
        return single_instance;
    }

    /**
     * Keeps the activity because launchBillingFlow needs it later. Enabling pending purchases for
     * one-time products means updates can arrive in PENDING state; the handlers below act only on
     * PURCHASED ones.
     */
    public void initialize(AppActivity appActivity) {
        this.activity=appActivity;

        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                handlePurchaseResult(billingResult,purchases,false);
            }
        };
        PendingPurchasesParams pendingPurchasesParams =
                PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build();

        billingClient = BillingClient.newBuilder(appActivity)
                .setListener(purchasesUpdatedListener)
                .enableAutoServiceReconnection()
                .enablePendingPurchases(pendingPurchasesParams)
                .build();
        // Connection setup is asynchronous, so product details exist only after the OK callback; a
        // purchase launched earlier fails with "no product details".
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    fetchPlayStoreBillingLocale();
                    queryProductDetails();
                    Log.i(TAG,"onBillingSetupFinished OK");
                }
                else {
                    Log.i(TAG,"onBillingSetupFinished NOT OK");
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.i(TAG,"onBillingServiceDisconnected");
            }
        });
    }

    /**
     * Requests every product in mProductMap as INAPP; when the map is null the request is built
     * with an empty product list.
     */
    public void queryProductDetails() {
        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<QueryProductDetailsParams.Product>();
        if( PurchaseNativeHelperInJava.mProductMap != null) {
            for (Map.Entry<String, PurchaseNativeHelperInJava.IABProduct> entry : PurchaseNativeHelperInJava.mProductMap.entrySet()) {
                PurchaseNativeHelperInJava.IABProduct product = entry.getValue();
                productList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(product.sku)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()
                );
            }
        }
        QueryProductDetailsParams  queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(
                            BillingResult billingResult,
                            QueryProductDetailsResult result
                    ) {
                        // check billingResult
                        // process returned productDetailsList
                        if(billingResult.getResponseCode() !=  BillingClient.BillingResponseCode.OK) {
                            Log.i(TAG,"queryProductDetailsAsyncfailed");
                            return;
                        }
                        // Each returned detail overwrites its map entry by product id, so a
                        // repeated query refreshes the cache; the full list is then serialized and
                        // sent to native code.
                        List<ProductDetails> productDetailsList = result.getProductDetailsList();
                        Log.i(TAG,"onProductDetailsResponse :: total products = "+productDetailsList.size());
                        for(ProductDetails details : productDetailsList) {
                            Log.i(TAG,"name="+details.getName() + ",id="+details.getProductId()+",tostring"+details.toString());
                            productDetailsMap.put(details.getProductId(),details);
                        }
                        sendProductDetailListToNative(productDetailsList);
                    }
                }
        );
    }
    /**
     * Dispatches a store result to onPayResult (0 verified purchase, 1 failure, 2 user cancel, 3
     * each restored item) or, when restore is true, to onRestoreComplete. The update listener in
     * initialize always passes false.
     */
    private void handlePurchaseResult(BillingResult billingResult, List<Purchase> purchases,boolean restore) {
        Log.d(TAG,"handlePurchaseResult:"+ getDescriptionOfResult(billingResult));
        switch (billingResult.getResponseCode()){
            case BillingClient.BillingResponseCode.OK :
                Log.d(TAG,"billing response ok");
                // Recording first lets the restore loop include these purchases and lets later
                // consume callbacks find them by token.
                addPurchaseList(purchases);

                if(restore) {

                    // In restore mode every recorded purchase is reported with code 3, not only
                    // those in this result, newest first because the list is sorted. The lock
                    // stays held across the native calls, and onRestoreComplete(true) follows.
                    mPurchaseListLock.lock();
                    try {
                        for(Purchase purchase:mPurchaseList) {
                            Log.d(TAG,"handlePurchaseResult: purchase : "+purchase);
                            PurchaseNativeHelperInJava.onPayResult(3,purchase.getProducts().get(0),purchase.getOriginalJson(),purchase.getSignature(),purchase.getOrderId());
                        }
                    } catch (Exception e) {
                    }
                    finally {
                        mPurchaseListLock.unlock();
                    }
                    PurchaseNativeHelperInJava.onRestoreComplete(true, "");
                }
                else {
                    Log.d(TAG,"purchaseVerifiAndNotify : "+purchases);
                    purchaseVerifiAndNotify(purchases);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED :
                // Handle an error caused by a user cancelling the purchase flow.
                Log.i(TAG,"User canceled the purchase");
                if(restore) {
                    PurchaseNativeHelperInJava.onRestoreComplete(false, getDescriptionOfResult(billingResult));
                }
                else {
                    PurchaseNativeHelperInJava.onPayResult(2, getDescriptionOfResult(billingResult));
                }
                break;
            // Because isAutoConsume returns true, each PURCHASED entry here is queued through
            // toConsum, and the last requested item is consumed by querying owned purchases. The
            // caller still receives failure code 1 with the result description.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                if(isAutoConsume()) {
                    if (purchases != null) {
                        for (Purchase p : purchases) {
                            if (Purchase.PurchaseState.PURCHASED != p.getPurchaseState()) {
                                continue;
                            }
                            toConsum(p.getPurchaseToken());
                        }
                    }
                    // consume the current item as well.
                    consumeProduct(mCurPurchaseItem);
                }

                if(restore) {
                    PurchaseNativeHelperInJava.onRestoreComplete(false, getDescriptionOfResult(billingResult));
                }
                else {
                    PurchaseNativeHelperInJava.onPayResult(1, getDescriptionOfResult(billingResult));
                }

                break;
            // DEVELOPER_ERROR, ERROR and every other unhandled code share this failure path, and
            // the message takes the form "code debugMessage".
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
            default:
                if(restore) {
                    PurchaseNativeHelperInJava.onRestoreComplete(false, getDescriptionOfResult(billingResult));
                }
                else {
                    PurchaseNativeHelperInJava.onPayResult(1, getDescriptionOfResult(billingResult));
                }
                break;
        }

    }

    /**
     * Handles only purchases with exactly one product in PURCHASED state, so pending or
     * multi-product purchases produce no callback here. A null list reports code 1 with "purchase
     * failed".
     */
    private void purchaseVerifiAndNotify(List<Purchase> purchases) {
        if(purchases ==null) {
            PurchaseNativeHelperInJava.onPayResult(1, "purchase failed");
            return ;
        }
        for(Purchase purchase :purchases) {
            if ( (purchase.getProducts().size() == 1) &&
                    (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState())) {

                // Every handled purchase is acknowledged first, consumables included.
                acknowledgeProductByToken(purchase.getPurchaseToken());

                // Consumables are consumed 1000 ms later on a new Timer thread. The consume
                // callback finds the purchase in mPurchaseList by token, which addPurchaseList
                // already filled, and then calls onConsumed.
                if(isConsumable( purchase.getProducts().get(0))  ) {
                    Log.d(TAG,"auto consume flag:" + isAutoConsume());
                    if(isAutoConsume()) {
                        Log.d(TAG,"consume product:" +purchase.getProducts().get(0));
                        String ptoken=purchase.getPurchaseToken();
                        (new Timer()).schedule(new TimerTask() {
                            public void run() {
                                consumProductByToken(ptoken);
                            }
                        }, 1000);
                    }
                }
                Log.d(TAG,"user side verification:" + userSideVerification);
                // Either branch ends in onPayResult; local verification runs only when a public
                // key is set and user-side verification is off.
                if(userSideVerification || TextUtils.isEmpty(publicKey)) {
                    Log.d(TAG,"user side verification enable" );
                    PurchaseNativeHelperInJava.onPayResult(0, purchase.getProducts().get(0),purchase.getOriginalJson(), purchase.getSignature(),purchase.getOrderId());
                }
                else {
                    Log.d(TAG,"user side verification disable : " +purchase );
                    // The listener receives the purchase. On failure, native code gets code 1 with
                    // the verifier's error appended; on success, it gets the same payload as the
                    // unverified branch.
                    PurchaseSecurity.verifyPurchase(publicKey, purchase.getOriginalJson(), purchase.getSignature(), new PurchaseSecurity.VerificationListener(purchase) {
                        @Override
                        public void onSignatureVerificationFailed(Purchase purchase, String error) {
                            Log.d(TAG,"verify "+purchase.getProducts().get(0)+" failed:"+error);
                            PurchaseNativeHelperInJava.onPayResult(1, "Signature verification failed for sku, error:" + error);
                        }
                        @Override
                        public void onSignatureVerificationSuccess(Purchase purchase) {
                            Log.d(TAG,"verify success " + purchase );
                            PurchaseNativeHelperInJava.onPayResult(0, purchase.getProducts().get(0),purchase.getOriginalJson(), purchase.getSignature(),purchase.getOrderId());
                        }
                    });
                }
            }
        }
    }
    /**
     * Accepts either a product name or a sku: getSkuByName matches names case-insensitively and
     * returns that product's sku, otherwise the argument is used unchanged. The outcome arrives
     * later through the purchase-update listener, not as a return value.
     */
    public void launchPurchaseFlow(String sku) {
        mCurPurchaseItem=sku;
        String skuByName = getSkuByName(sku);
        if(skuByName.length() != 0) {
            sku = skuByName;
        }
        if(!productDetailsMap.containsKey(sku) || (productDetailsMap.get(sku) == null)){
            PurchaseNativeHelperInJava.onPayResult(1, "no product details for " + sku);
            return;
        }
        ProductDetails productDetails = productDetailsMap.get(sku);
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(productDetails)
                                .build()
                );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        // Launch the billing flow
        billingClient.launchBillingFlow(activity, billingFlowParams);

    }
    /**
     * Returns quietly when the client is not ready or data is empty. Otherwise it lists owned
     * INAPP purchases, merges them into mPurchaseList and finds the newest one for the resolved
     * sku. Consumables are consumed; other products are only acknowledged.
     */
    public void consumeProduct(String data) {
        if(billingClient == null || !billingClient.isReady()) {
            Log.w(TAG,"billingClient is null or not ready");
            return ;
        }

        if(data != null && data.length() != 0) {
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult,
                                                             List<Purchase> purchases) {
                            if(!purchases.isEmpty()) {
                                addPurchaseList(purchases);
                                // The lookup by name is repeated here because data may be either a
                                // product name or a sku, as in launchPurchaseFlow.
                                String sku = getSkuByName(data);
                                if(sku.length() == 0) {
                                    sku=data;
                                }
                                Purchase purchase = findPurchaseBySku(sku);
                                if(purchase == null) {
                                    return;
                                }
                                if(isConsumable(sku)) {
                                    consumProductByToken(purchase.getPurchaseToken());
                                }
                                else {
                                    acknowledgeProductByToken(purchase.getPurchaseToken());
                                }
                            }
                        }
                    });
        }

    }


    /**
     * Acknowledges one purchase token; empty tokens are ignored and the response code is only
     * logged.
     */
    private synchronized void acknowledgeProductByToken(String token) {
        if(token == null || token.length() == 0) {
            return;
        }
        final AcknowledgePurchaseParams.Builder acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(token);
        billingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Log.d(TAG,"Acknowledga product response code:" + billingResult.getResponseCode());
            }
        });

    }


    /**
     * Consumes one token immediately, bypassing the toConsum queue. The callback reports
     * onConsumed only if the token belongs to a recorded single-product purchase.
     */
    public void consumProductByToken(String token) {

        if(token == null || token.length() == 0)
            return ;

        ConsumeParams.Builder consumParams =  ConsumeParams.newBuilder().setPurchaseToken(token);
        ConsumeParams consumeParams = consumParams.build();
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String token) {
                Log.d(TAG, "consume product response code:" +billingResult.getResponseCode());

                // The purchase must already be in mPurchaseList for its product and JSON to reach
                // native code; otherwise only an error is logged.
                Purchase purchase = findPurchaseByToken(token);
                if(purchase == null) {
                    Log.e(TAG,"Consume success, but not find purchase");
                    return;
                }
                if(purchase.getProducts().size() == 1) {
                    PurchaseNativeHelperInJava.onConsumed(purchase.getProducts().get(0),purchase.getOriginalJson(), purchase.getSignature(),purchase.getOrderId(), getDescriptionOfResult(billingResult));
                }
            }
        });
    }

    /**
     * Serializes consumes. Trace with tokens A then B: A is queued, removed and started, and
     * mConsumeing becomes true. B is then queued and the method returns. When A's callback runs,
     * the flag clears and B is removed and passed back in, which re-queues and starts it.
     * synchronized keeps the add, check and remove steps together across callers.
     */
    private synchronized void toConsum(String token) {

        if(token == null || token.length()==0) {
            return;
        }
        mConsumeToken.add(token);
        if(mConsumeing) {
            return ;
        }
        String tmpToken = mConsumeToken.remove(0);
        mConsumeing = true;
        Log.d(TAG, "to consume product");
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(tmpToken).build();
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String token) {
                // The flag is cleared and the next token started before reporting, so a lookup
                // failure below never stalls the queue.
                mConsumeing = false;
                if(!mConsumeToken.isEmpty()) {
                    toConsum(mConsumeToken.remove(0));
                }
                Log.d(TAG, "consume product response code:" +billingResult.getResponseCode());

                Purchase purchase = findPurchaseByToken(token);
                if(purchase == null) {
                    Log.e(TAG,"Consume success, but not find purchase");
                    return;
                }
                if(purchase.getProducts().size() == 1) {
                    PurchaseNativeHelperInJava.onConsumed(purchase.getProducts().get(0),purchase.getOriginalJson(), purchase.getSignature(),purchase.getOrderId(), getDescriptionOfResult(billingResult));
                }
            }
        });
    }

    /**
     * Skips non-PURCHASED entries and removes any recorded purchase with the same order id before
     * adding, so a fresher copy replaces the older one. An exception ends the merge early but the
     * lock is still released, and the list is re-sorted afterwards.
     */
    public void addPurchaseList(List<Purchase> list) {
        if (null == list)
            return;
        mPurchaseListLock.lock();
        try {
            for (Purchase purchase : list) {
                if (Purchase.PurchaseState.PURCHASED != purchase.getPurchaseState())
                    continue;

                for (int i = mPurchaseList.size() - 1; i >= 0; i--) {
                    if (mPurchaseList.get(i).getOrderId().equals(purchase.getOrderId()))
                        mPurchaseList.remove(i);
                }
                mPurchaseList.add(purchase);
            }
        } catch (Exception e) {

        }
        finally {
            mPurchaseListLock.unlock();
        }

        sortPurchaseList();
    }

    /**
     * Orders by purchase time, newest first. With times 100 and 200 the diff is -100, so the
     * method returns 1 and 200 sorts before 100. Returning the sign instead of casting the long
     * diff to int avoids overflow on large gaps.
     */
    public void sortPurchaseList() {
        mPurchaseListLock.lock();
        try {
            Collections.sort(mPurchaseList, new Comparator<Purchase>() {
                @Override
                public int compare(Purchase p1, Purchase p2) {
                    long diff = p1.getPurchaseTime() - p2.getPurchaseTime();
                    if (diff < 0)
                        return 1;
                    else if (diff > 0)
                        return -1;
                    else
                        return 0;
                }
            });
        } catch (Exception e) {

        }
        finally {
            mPurchaseListLock.unlock();
        }
    }

    /**
     * Returns the newest single-product purchase whose product id matches case-insensitively, or
     * null when none matches or the scan throws.
     */
    private Purchase findPurchaseBySku(String sku){
        mPurchaseListLock.lock();
        try {
            for (Purchase purchase : mPurchaseList) {
                if(purchase.getProducts().size() == 1 && purchase.getProducts().get(0).equalsIgnoreCase(sku)) {
                    return purchase;
                  }
            }
            return null;

        } catch (Exception e) {
            return null;
        }
        finally {
            mPurchaseListLock.unlock();
        }
    }

    /**
     * Returns the first recorded purchase whose token matches case-insensitively, or null when
     * none matches or the scan throws.
     */
    private Purchase findPurchaseByToken(String token){
        mPurchaseListLock.lock();
        try {
            for (Purchase purchase : mPurchaseList) {
                if(purchase.getPurchaseToken().equalsIgnoreCase(token)) {
                    return purchase;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
        finally {
            mPurchaseListLock.unlock();
        }
    }



    /**
     * Uses the first mProductMap entry whose sku matches case-insensitively, and type 0 marks it
     * consumable. An unknown sku gives false, so consumeProduct would only acknowledge it.
     */
    private boolean isConsumable(String sku) {
        boolean consumable = false;

        Collection<PurchaseNativeHelperInJava.IABProduct> products = PurchaseNativeHelperInJava.mProductMap.values();
        for (PurchaseNativeHelperInJava.IABProduct p : products) {
            if (p.sku.equalsIgnoreCase(sku)) {
                if (p.type == 0) {
                    consumable = true;
                }

                break;
            }
        }

        return consumable;
    }

    /**
     * Returns an empty string for OK; otherwise the response code and debug message joined by a
     * space, so code 1 with message "Canceled" becomes "1 Canceled".
     */
    private String getDescriptionOfResult(BillingResult billingResult) {
        String msg;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            msg = "";
        } else
            msg = (billingResult.getResponseCode() + " " + billingResult.getDebugMessage());

        return msg;
    }

    /**
     * Returns the sku of the first product whose name matches case-insensitively, or an empty
     * string; callers then fall back to the raw argument.
     */
    private String getSkuByName(String data) {
        Collection<PurchaseNativeHelperInJava.IABProduct> products = PurchaseNativeHelperInJava.mProductMap.values();
        for (PurchaseNativeHelperInJava.IABProduct p: products) {
            if (p.name.equalsIgnoreCase(data)) {
                return p.sku;
            }
        }

        return "";
    }


    /**
     * Sends each product's id, title, description and one-time offer price to native code with
     * result code 0. priceValue is micros divided by 1e6, so 1990000 becomes 1.99. A JSONException
     * is only logged, and native code then receives nothing.
     */
    private void sendProductDetailListToNative(List<ProductDetails> productDetailsList) {
        try {
            JSONArray data = new JSONArray();
            for (ProductDetails details :productDetailsList) {
                JSONObject obj = new JSONObject();

                obj.put("id", details.getProductId());
                obj.put("title", details.getTitle());
                obj.put("desc", details.getDescription());
                obj.put("price", details.getOneTimePurchaseOfferDetails().getFormattedPrice());
                obj.put("currencyCode", details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                obj.put("priceValue", details.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1e6);

                data.put(obj);
            }

            PurchaseNativeHelperInJava.onRequestResult(0, "", data.toString());

        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Fetches the Play Store billing country once the billing client is ready.
     */
    public void fetchPlayStoreBillingLocale() {
        // Runs only with a ready client; in this class it is called from the successful setup
        // callback.
        if (billingClient != null && billingClient.isReady()) {
            try {
                GetBillingConfigParams params = GetBillingConfigParams.newBuilder().build();
                billingClient.getBillingConfigAsync(params, new BillingConfigResponseListener() {
                    @Override
                    public void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && billingConfig != null) {
                            // Stored for getPlayStoreBillingLocale; a failed or empty response
                            // leaves the previous value in place.
                            billingLocale = billingConfig.getCountryCode();
                            Log.d(TAG, "Play Store country: " + billingConfig.getCountryCode());
                        } else {
                            Log.e(TAG, "Failed to get BillingConfig: " + billingResult.getDebugMessage());
                        }
                    }
                });
            } catch (Exception e) {
                Log.d(TAG, "error in fetching country related data.");
            }
        } else {
            Log.d(TAG, "Billing client is not ready.");
        }
    }

    /**
     * Returns an empty string until the BillingConfig callback has succeeded.
     */
    public String getPlayStoreBillingLocale() {
        return billingLocale;
    }



    /**
     * Returns a constant true, so the auto-consume branches in handlePurchaseResult and
     * purchaseVerifiAndNotify always run.
     */
    private boolean isAutoConsume() {
        return true;
    }

}
