/*
 * Stands in for the Google Mobile Ads SDK class AdView: a banner view. Each load is filled at once
 * with an empty banner (the view shows nothing) and reported to the AdListener. Once a size is
 * set, the view measures to that size.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    /** The unit ID is not kept: every unit gets the same empty banner. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Calls the listener's onAdLoaded() before returning, if a listener is set. */
    public void loadAd(AdRequest request) {
        if (adListener != null) {
            // The SDK throws unless the size and unit ID are set, and it reports asynchronously.
            // This stub checks neither and reports at once.
            adListener.onAdLoaded();
        }
    }

    /** Drops the listener, so the view no longer holds what the listener refers to. */
    public void destroy() {
        adListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize != null) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    adSize.getWidthInPixels(getContext()), MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    adSize.getHeightInPixels(getContext()), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
