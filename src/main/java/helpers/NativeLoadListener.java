/*
 * Single-method callback through which a loaded NativeAd reaches the screen that asked for it.
 */
package helpers;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Receives a native ad that AdsManager loaded for one screen.
 */
public interface NativeLoadListener {
    void onNativeAdLoaded(NativeAd nativeAd);
}
