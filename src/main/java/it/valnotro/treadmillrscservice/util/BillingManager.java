/*
 * Each public call builds a new client into mBillingClient, starts its connection and carries on
 * in the setup callback. The ownership query lists in-app purchases and keeps the paid one. The
 * purchase call fetches the product's details, launches the billing flow, then sorts the result
 * that reaches its PurchasesUpdatedListener, acknowledging a paid purchase before it reports it.
 * The nested callbacks read mBillingClient when they run, so they use whichever client the latest
 * call stored. A failed setup is reported as no purchase, or as a generic failure.
 */
package it.valnotro.treadmillrscservice.util;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import it.valnotro.treadmillrscservice.interfaces.PurchaseInAppProductListener;
import it.valnotro.treadmillrscservice.interfaces.QueryProductPurchasedListener;

import java.util.Collections;
import java.util.List;

/**
 * Asks Google Play Billing whether an in-app product is owned, and runs its purchase. The client
 * answers on the main thread, and so do the listeners.
 */
public class BillingManager {

    /**
     * Overwritten by every call to either public method.
     */
    private BillingClient mBillingClient;

    /**
     * Calls the listener once the store answers: with the first paid purchase of productId, or
     * with null.
     */
    public void queryProductPurchased(Activity activity, final String productId, final QueryProductPurchasedListener listener) {
        // The client is not built without a listener of purchase updates, though a query has none.
        mBillingClient = BillingClient.newBuilder(activity).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            }
        }).enablePendingPurchases().build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A failed setup gives the same null answer as a product that is not owned.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    listener.onQueryProductPurchasedCompleted(null);
                    return;
                }
                // Only in-app product purchases are listed; subscriptions are not.
                mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                // A pending purchase is not paid yet, so it does not count as owned.
                                Purchase purchase = findPurchase(purchases, productId);
                                listener.onQueryProductPurchasedCompleted(purchase != null &&
                                        purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ? purchase : null);
                            }
                        });
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * The listener gets one of its four calls when the flow ends, or a generic failure if setup or
     * the details query fails first.
     */
    public void purchaseInAppProduct(final Activity activity, final String productId, final PurchaseInAppProductListener listener) {
        mBillingClient = BillingClient.newBuilder(activity).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // The purchases list can be null; findPurchase then returns null, which makes ok
                // false.
                final Purchase purchase = findPurchase(purchases, productId);
                boolean ok = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchase != null;

                // The order of the checks matters. Cancellation wins whatever the list holds, and
                // pending is checked before paid. Traces: OK with PENDING gives pending; OK with
                // PURCHASED and already acknowledged gives completed; OK with a list lacking the
                // product gives failed; any other code gives failed.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
                    listener.onPurchaseInAppProductCanceled();
                else if (ok && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
                    listener.onPurchaseInAppProductPending();
                else if (!ok || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                    listener.onPurchaseInAppProductFailedGeneric();
                else if (purchase.isAcknowledged())
                    listener.onPurchaseInAppProductCompleted(purchase);
                else
                    // Play refunds a purchase that is not acknowledged within three days.
                    mBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                            new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                    // Completion is reported only after the acknowledgement
                                    // succeeds; a paid purchase whose acknowledgement fails is
                                    // reported as a failure.
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                        listener.onPurchaseInAppProductCompleted(purchase);
                                    else
                                        listener.onPurchaseInAppProductFailedGeneric();
                                }
                            });
            }
        }).enablePendingPurchases().build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A failed setup ends the attempt before any flow is shown.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    listener.onPurchaseInAppProductFailedGeneric();
                    return;
                }
                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build();
                mBillingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build(),
                        new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                                // An empty list means the store returned no details for the
                                // product id.
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || productDetailsList.isEmpty()) {
                                    listener.onPurchaseInAppProductFailedGeneric();
                                    return;
                                }
                                // Exactly one product was asked for, so only the first details are
                                // used.
                                BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetailsList.get(0)).build();
                                // The outcome comes back to the PurchasesUpdatedListener.
                                mBillingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(Collections.singletonList(productDetailsParams)).build());
                            }
                        });
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Returns the first purchase whose products include productId, so a purchase covering several
     * products matches if any of them is that id. Returns null for a null list or when nothing
     * matches.
     */
    private static Purchase findPurchase(List<Purchase> purchases, String productId) {
        if (purchases != null)
            for (Purchase purchase : purchases)
                if (purchase.getProducts().contains(productId))
                    return purchase;
        return null;
    }
}
