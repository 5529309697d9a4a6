// Stand-in for Google Play Billing's Purchase: the store's purchase JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String originalJson;
    private final JSONObject json;

    /**
     * The signature is ignored here, and no getSignature is offered.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        originalJson = jsonPurchaseInfo;
        json = new JSONObject(jsonPurchaseInfo);
    }

    /** The store's purchaseState 0 is purchased, 4 pending. */
    public int getPurchaseState() { return json.optInt("purchaseState", 0) == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED; }
    public boolean isAcknowledged() { return json.optBoolean("acknowledged", false); }
    public String getPurchaseToken() { return json.optString("purchaseToken", json.optString("token")); }
    public String getOriginalJson() { return originalJson; }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
