/*
 * Holds one NativeAd reference from preloading until display; it starts null, and setNativeAd
 * replaces any earlier ad without doing anything else with it.
 */
package ads;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Keeps the native ad that AdsManager preloaded until a screen shows it.
 */
public class NativeAdHolder {
    private NativeAd nativeAd;

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }
}
