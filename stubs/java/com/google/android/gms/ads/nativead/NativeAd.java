/*
 * Stands in for the Google Mobile Ads SDK class NativeAd: a native ad's assets. The stand-in's ads
 * are empty: they have no headline, body, call to action or icon.
 */
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

public class NativeAd {

    private boolean destroyed;

    /**
     * The SDK's NativeAd is abstract, but this one is concrete so that empty ads can be made.
     */
    public NativeAd() {
    }

    public String getHeadline() {
        return null;
    }

    public String getBody() {
        return null;
    }

    public String getCallToAction() {
        return null;
    }

    public Image getIcon() {
        return null;
    }

    /** Marks the ad destroyed. */
    public void destroy() {
        destroyed = true;
    }

    /** An image asset of a native ad. */
    public abstract static class Image {

        public abstract Drawable getDrawable();
    }

    /** Receives each ad an AdLoader loads. */
    public interface OnNativeAdLoadedListener {

        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
