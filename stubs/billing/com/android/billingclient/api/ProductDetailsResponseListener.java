/*
 * Stand-in for Google Play Billing, which no registry here serves: only the members that
 * MainActivity calls. It answers unpaid: its catalogue and its purchases start empty, and only
 * code in this package among the tests adds to them.
 */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
}
