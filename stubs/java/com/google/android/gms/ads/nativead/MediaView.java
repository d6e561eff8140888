/*
 * Stands in for the Google Mobile Ads SDK class MediaView: the view a native ad's main image or
 * video goes into. Here it is a plain FrameLayout, usable from XML, that stays empty.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
