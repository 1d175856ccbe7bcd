// Stand-in for Google Play Billing's client library (not served by any registry reachable here): only
// the members that BillingManager and the fragments call. See BillingClient for how it answers.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {

    private final String mProductId;

    private final long mPurchaseTime;

    private final int mPurchaseState;

    boolean mAcknowledged;

    /** Made by a test, to hand to BillingClient.setOwnedPurchases or setFlowOutcome. */
    public Purchase(String productId, long purchaseTime, int purchaseState, boolean acknowledged) {
        mProductId = productId;
        mPurchaseTime = purchaseTime;
        mPurchaseState = purchaseState;
        mAcknowledged = acknowledged;
    }

    public List<String> getProducts() {
        return Collections.singletonList(mProductId);
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }

    /**
     * Built here as productId:purchaseTime; Play Billing returns an opaque token from Google Play.
     */
    public String getPurchaseToken() {
        return mProductId + ":" + mPurchaseTime;
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }
}
