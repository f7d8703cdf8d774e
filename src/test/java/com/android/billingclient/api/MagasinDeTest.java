package com.android.billingclient.api;

/** Test-only access to the billing stand-in's store: the one place that lists a product or pays. */
public final class MagasinDeTest {
    private MagasinDeTest() {}

    public static void proposer(String productId, String formattedPrice) {
        BillingClient.catalogue.add(new ProductDetails(productId, BillingClient.ProductType.SUBS, "offre-1", formattedPrice));
    }

    public static void payer(String productId, String token) {
        BillingClient.achats.add(new Purchase(productId, BillingClient.ProductType.SUBS, token, Purchase.PurchaseState.PURCHASED));
    }

    public static void vider() {
        BillingClient.catalogue.clear();
        BillingClient.achats.clear();
    }
}
