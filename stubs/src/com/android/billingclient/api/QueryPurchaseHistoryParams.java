// Stand-in for Google Play Billing's QueryPurchaseHistoryParams.
package com.android.billingclient.api;

public final class QueryPurchaseHistoryParams {
    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        /**
         * The type is ignored here.
         */
        public Builder setProductType(String productType) { return this; }
        public QueryPurchaseHistoryParams build() { return new QueryPurchaseHistoryParams(); }
    }
}
