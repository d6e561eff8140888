/*
 * Stands in for the Google Mobile Ads SDK class AdListener: the callbacks of an AdView (or an
 * AdLoader). Both methods do nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
