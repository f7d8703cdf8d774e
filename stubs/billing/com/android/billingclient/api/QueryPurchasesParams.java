/*
 * Stand-in for Google Play Billing, which no registry here serves: only the members that
 * MainActivity calls. It answers unpaid: its catalogue and its purchases start empty, and only
 * code in this package among the tests adds to them.
 */
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    final String productType;
    private QueryPurchasesParams(String productType) { this.productType = productType; }
    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private String productType;
        public Builder setProductType(String t) { productType = t; return this; }
        public QueryPurchasesParams build() { return new QueryPurchasesParams(productType); }
    }
}
