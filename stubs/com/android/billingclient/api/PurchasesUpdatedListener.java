// Stand-in for com.android.billingclient.api.PurchasesUpdatedListener (Google Play Billing library, not served here).
package com.android.billingclient.api;

import java.util.List;

/**
 * Told the outcome of every purchase flow; purchases is null unless the result is OK.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
