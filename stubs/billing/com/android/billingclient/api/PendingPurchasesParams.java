/*
 * Stand-in for Google Play Billing, which no registry here serves: only the members that
 * MainActivity calls. It answers unpaid: its catalogue and its purchases start empty, and only
 * code in this package among the tests adds to them.
 */
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    private PendingPurchasesParams() {}
    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        public Builder enableOneTimeProducts() { return this; }
        public PendingPurchasesParams build() { return new PendingPurchasesParams(); }
    }
}
