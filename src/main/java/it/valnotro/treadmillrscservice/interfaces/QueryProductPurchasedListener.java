package it.valnotro.treadmillrscservice.interfaces;

import com.android.billingclient.api.Purchase;

/**
 * The answer to BillingManager.queryProductPurchased, given on the main thread.
 */
public interface QueryProductPurchasedListener {

    /** The purchase is null when the product is not owned or billing could not answer. */
    void onQueryProductPurchasedCompleted(Purchase purchase);
}
