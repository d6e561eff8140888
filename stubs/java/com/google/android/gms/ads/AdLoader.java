/*
 * Stands in for the Google Mobile Ads SDK class AdLoader: loads native ads. Each load is filled at
 * once with a new empty NativeAd handed to the forNativeAd listener; the AdListener is told
 * nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {

    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;

    private AdLoader(NativeAd.OnNativeAdLoadedListener nativeAdListener) {
        this.nativeAdListener = nativeAdListener;
    }

    /** Calls the forNativeAd listener with a new empty ad before returning. */
    public void loadAd(AdRequest request) {
        // The SDK loads over the network and calls back later, but here the callback runs before
        // loadAd returns.
        nativeAdListener.onNativeAdLoaded(new NativeAd());
    }

    /** The context, unit ID, options and AdListener are not kept; every load gives the same ad. */
    public static class Builder {

        private NativeAd.OnNativeAdLoadedListener nativeAdListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeAdListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(nativeAdListener);
        }
    }
}
