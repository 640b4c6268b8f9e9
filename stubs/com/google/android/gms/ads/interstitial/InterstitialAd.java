// Stand-in for com.google.android.gms.ads.interstitial.InterstitialAd (Google Mobile Ads, not served here).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * An interstitial with no ad network: loading always succeeds, and showing displays nothing and
 * reports the ad as closed. Callbacks come on the main thread after the call
 * returns. The real load also takes an ad unit id; with no network there is no unit to name.
 */
public class InterstitialAd {
    private static final String TAG = "InterstitialAd";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FullScreenContentCallback fullScreenContentCallback;

    private InterstitialAd() {
    }

    public static void load(Context context, AdRequest request, final InterstitialAdLoadCallback callback) {
        final InterstitialAd ad = new InterstitialAd();
        ad.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onAdLoaded(ad);
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        Log.d(TAG, "show: nothing is displayed");
        final FullScreenContentCallback callback = fullScreenContentCallback;
        if (callback == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
