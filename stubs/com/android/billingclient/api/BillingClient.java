// Stand-in for Google Play Billing's client library (not served by any registry reachable here): only
// the members that BillingManager and the fragments call. There is no store behind it: it answers
// unpaid, with no purchase owned and every purchase flow ending as not completed, and only a test's
// own call to setOwnedPurchases or setFlowOutcome makes it answer otherwise. Like the real client it
// answers on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillingClient {

    private static final List<Purchase> sOwnedPurchases = new ArrayList<>();

    private static int sFlowResponseCode;

    private static Purchase sFlowPurchase;

    static {
        reset();
    }

    /** For tests: back to unpaid. */
    public static synchronized void reset() {
        sOwnedPurchases.clear();
        setFlowOutcome(BillingResponseCode.BILLING_UNAVAILABLE, null);
    }

    /** For tests: the purchases that count as owned. */
    public static synchronized void setOwnedPurchases(Purchase... purchases) {
        sOwnedPurchases.clear();
        sOwnedPurchases.addAll(Arrays.asList(purchases));
    }

    /** For tests: how the next purchase flows end; a purchase that ends OK is owned from then on. */
    public static synchronized void setFlowOutcome(int responseCode, Purchase purchase) {
        sFlowResponseCode = responseCode;
        sFlowPurchase = purchase;
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final PurchasesUpdatedListener mPurchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        mPurchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> purchases;
        synchronized (BillingClient.class) {
            purchases = new ArrayList<>(sOwnedPurchases);
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases);
            }
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> productDetailsList = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.mProductList)
            productDetailsList.add(new ProductDetails());
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), productDetailsList);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final int responseCode;
        final List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            responseCode = sFlowResponseCode;
            if (sFlowPurchase != null) {
                purchases.add(sFlowPurchase);
                if (responseCode == BillingResponseCode.OK)
                    sOwnedPurchases.add(sFlowPurchase);
            }
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mPurchasesUpdatedListener.onPurchasesUpdated(new BillingResult(responseCode), purchases);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        int responseCode = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (Purchase purchase : sOwnedPurchases)
                if (purchase.getPurchaseToken().equals(params.mPurchaseToken)) {
                    purchase.mAcknowledged = true;
                    responseCode = BillingResponseCode.OK;
                }
        }
        final BillingResult billingResult = new BillingResult(responseCode);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(billingResult);
            }
        });
    }

    public static final class Builder {

        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }
}
