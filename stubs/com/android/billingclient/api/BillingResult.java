// Stand-in for com.android.billingclient.api.BillingResult (Google Play Billing library, not served here).
package com.android.billingclient.api;

/**
 * Response code and debug message of one billing call.
 */
public class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
