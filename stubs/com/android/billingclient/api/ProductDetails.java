// Stand-in for Google Play Billing's client library (not served by any registry reachable here): only
// the members that BillingManager and the fragments call. See BillingClient for how it answers.
package com.android.billingclient.api;

public final class ProductDetails {

    ProductDetails() {
    }
}
