/*
 * Stands in for the Google Mobile Ads SDK class MobileAds: the SDK-wide settings. It keeps the
 * request configuration set last.
 */
package com.google.android.gms.ads;

public class MobileAds {

    private static RequestConfiguration requestConfiguration;

    private MobileAds() {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }
}
