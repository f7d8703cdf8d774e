/*
 * Stand-in for Google Play Billing, which no registry here serves: only the members that
 * MainActivity calls. It answers unpaid: its catalogue and its purchases start empty, and only
 * code in this package among the tests adds to them.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    final String productType;
    private final String token;
    private final List<String> products;
    private final int state;

    Purchase(String productId, String productType, String token, int state) {
        this.productType = productType;
        this.token = token;
        this.products = Collections.singletonList(productId);
        this.state = state;
    }

    public int getPurchaseState() { return state; }
    public String getPurchaseToken() { return token; }
    public List<String> getProducts() { return products; }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
        private PurchaseState() {}
    }
}
