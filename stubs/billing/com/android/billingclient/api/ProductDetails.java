/*
 * Stand-in for Google Play Billing, which no registry here serves: only the members that
 * MainActivity calls. It answers unpaid: its catalogue and its purchases start empty, and only
 * code in this package among the tests adds to them.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    private final String productId, productType;
    private final List<SubscriptionOfferDetails> offers;

    /** A subscription with one offer whose first pricing phase shows the given price. */
    ProductDetails(String productId, String productType, String offerToken, String formattedPrice) {
        this.productId = productId;
        this.productType = productType;
        this.offers = Collections.singletonList(new SubscriptionOfferDetails(offerToken,
                new PricingPhases(Collections.singletonList(new PricingPhase(formattedPrice)))));
    }

    public String getProductId() { return productId; }
    public String getProductType() { return productType; }
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return offers; }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases phases;
        SubscriptionOfferDetails(String offerToken, PricingPhases phases) { this.offerToken = offerToken; this.phases = phases; }
        public String getOfferToken() { return offerToken; }
        public PricingPhases getPricingPhases() { return phases; }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;
        PricingPhases(List<PricingPhase> list) { this.list = list; }
        public List<PricingPhase> getPricingPhaseList() { return list; }
    }

    public static final class PricingPhase {
        private final String formattedPrice;
        PricingPhase(String formattedPrice) { this.formattedPrice = formattedPrice; }
        public String getFormattedPrice() { return formattedPrice; }
    }
}
