/*
 * Stands in for the Google Mobile Ads SDK class FullScreenContentCallback: what a full-screen ad
 * reports while it is shown. All methods do nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
