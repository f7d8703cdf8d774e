/*
 * Stand-in for Google Play Billing, which no registry here serves: only the members that
 * MainActivity calls. It answers unpaid: its catalogue and its purchases start empty, and only
 * code in this package among the tests adds to them.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    /** What the stand-in's store sells; empty until a test adds a product. */
    static final List<ProductDetails> catalogue = new ArrayList<>();
    /** Purchases held; none until a test adds one. */
    static final List<Purchase> achats = new ArrayList<>();

    public static final class BillingResponseCode {
        public static final int USER_CANCELED = 1;
        public static final int OK = 0;
        public static final int ITEM_ALREADY_OWNED = 7;
        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
        private ProductType() {}
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public boolean isReady() { return ready; }

    public void startConnection(BillingClientStateListener l) {
        ready = true;
        l.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() { ready = false; }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products)
            for (ProductDetails d : catalogue)
                if (d.getProductId().equals(p.productId) && d.getProductType().equals(p.productType)) found.add(d);
        l.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), new QueryProductDetailsResult(found));
    }

    /** Opens no payment screen: the purchases listener hears ITEM_ALREADY_OWNED or USER_CANCELED. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String id = params.productDetailsParamsList.get(0).productDetails.getProductId();
        int code = BillingResponseCode.USER_CANCELED;
        for (Purchase a : achats) if (a.getProducts().contains(id)) code = BillingResponseCode.ITEM_ALREADY_OWNED;
        if (listener != null) listener.onPurchasesUpdated(new BillingResult(code), null);
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase a : achats) if (a.productType.equals(params.productType)) found.add(a);
        l.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private Builder() {}
        public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }
        public Builder enablePendingPurchases(PendingPurchasesParams p) { return this; }
        public Builder enableAutoServiceReconnection() { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }
}
