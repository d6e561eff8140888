/*
 * Stands in for the Google Mobile Ads SDK class AdSize: a banner's size in dp.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    /** Height in dp of the plain phone banner. */
    private static final int BANNER_HEIGHT = 50;

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** A banner width dp wide and 50 dp high. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // This is fixed at 50 dp here, whereas the SDK picks the adaptive height from the width
        // and the device.
        return new AdSize(width, BANNER_HEIGHT);
    }

    /** The height converted with the display density, rounded. */
    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }

    /** The width converted with the display density, rounded; AdView measures with it. */
    int getWidthInPixels(Context context) {
        return Math.round(width * context.getResources().getDisplayMetrics().density);
    }
}
