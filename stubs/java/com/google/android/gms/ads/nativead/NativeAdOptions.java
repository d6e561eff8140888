/*
 * Stands in for the Google Mobile Ads SDK class NativeAdOptions: how native ads are loaded. The
 * stand-in's ads are always the same empty ad, so the options are not kept.
 */
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoOptions;

public class NativeAdOptions {

    private NativeAdOptions() {
    }

    public static class Builder {

        public Builder setVideoOptions(VideoOptions videoOptions) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
