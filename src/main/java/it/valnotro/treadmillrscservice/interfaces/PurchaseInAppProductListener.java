/*
 * Receives the outcome of BillingManager.purchaseInAppProduct: completed with the purchase,
 * pending, cancelled by the user, or failed otherwise.
 */
package it.valnotro.treadmillrscservice.interfaces;

import com.android.billingclient.api.Purchase;

public interface PurchaseInAppProductListener {

    void onPurchaseInAppProductCompleted(Purchase purchase);

    void onPurchaseInAppProductPending();

    void onPurchaseInAppProductCanceled();

    void onPurchaseInAppProductFailedGeneric();
}
