// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads, not served here).
package com.google.android.gms.ads;

/**
 * A request for one ad; the app sets nothing on it.
 */
public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
