// Stand-in for com.android.billingclient.api.Purchase (Google Play Billing library, not served here).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * One paid, not yet consumed purchase of a product. The stand-in only makes these through
 * BillingClient.testPurchase.
 */
public class Purchase {
    private final String productId;
    private final String productType;
    private final String purchaseToken;

    Purchase(String productId, String productType, String purchaseToken) {
        this.productId = productId;
        this.productType = productType;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Always PURCHASED here; Play Billing can also report a pending purchase.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    String getProductType() {
        return productType;
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }
}
