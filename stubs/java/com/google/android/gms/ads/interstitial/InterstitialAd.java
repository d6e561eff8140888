/*
 * Stands in for the Google Mobile Ads SDK class InterstitialAd: a full-screen ad. Loads are filled
 * at once with an empty ad, and showing one reports it shown and then dismissed at once, since
 * there is nothing to display.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {

    private FullScreenContentCallback fullScreenContentCallback;

    private InterstitialAd() {
    }

    /** Calls callback.onAdLoaded with a new empty ad before returning. */
    public static void load(Context context, String adUnitId, AdRequest request,
                            InterstitialAdLoadCallback callback) {
        // The SDK loads over the network and calls back later, on the main thread.
        callback.onAdLoaded(new InterstitialAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    /**
     * Reports onAdShowedFullScreenContent() then onAdDismissedFullScreenContent() to the callback
     * set at the time of the call. With a null activity it reports
     * onAdFailedToShowFullScreenContent instead.
     */
    public void show(Activity activity) {
        FullScreenContentCallback callback = fullScreenContentCallback;
        if (callback == null) {
            // The SDK shows the ad even with no callback set, but here nothing happens.
            return;
        }
        if (activity == null) {
            callback.onAdFailedToShowFullScreenContent(
                    new AdError(0, "No activity to show the ad on.", "com.google.android.gms.ads"));
            return;
        }
        callback.onAdShowedFullScreenContent();
        callback.onAdDismissedFullScreenContent();
    }
}
