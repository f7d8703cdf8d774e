/*
 * Stand-in for Google Play Billing, which no registry here serves: only the members that
 * MainActivity calls. It answers unpaid: its catalogue and its purchases start empty, and only
 * code in this package among the tests adds to them.
 */
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> productDetailsParamsList;
    final String obfuscatedAccountId;

    private BillingFlowParams(List<ProductDetailsParams> list, String account) {
        productDetailsParamsList = list;
        obfuscatedAccountId = account;
    }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<ProductDetailsParams> list;
        private String account;
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> l) { list = l; return this; }
        public Builder setObfuscatedAccountId(String a) { account = a; return this; }
        public BillingFlowParams build() { return new BillingFlowParams(list, account); }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;
        final String offerToken;
        private ProductDetailsParams(ProductDetails d, String t) { productDetails = d; offerToken = t; }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails details;
            private String token;
            public Builder setProductDetails(ProductDetails d) { details = d; return this; }
            public Builder setOfferToken(String t) { token = t; return this; }
            public ProductDetailsParams build() { return new ProductDetailsParams(details, token); }
        }
    }
}
