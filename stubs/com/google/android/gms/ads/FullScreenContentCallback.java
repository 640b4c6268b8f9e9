// Stand-in for com.google.android.gms.ads.FullScreenContentCallback (Google Mobile Ads, not served here).
package com.google.android.gms.ads;

/**
 * Told when a full-screen ad is closed.
 */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }
}
