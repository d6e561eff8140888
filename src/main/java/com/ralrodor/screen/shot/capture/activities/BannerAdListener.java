package com.ralrodor.screen.shot.capture.activities;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.android.gms.ads.AdListener;
import com.ralrodor.screen.shot.capture.R;

/**
 * Attaches the loaded banner to the display's container and slides it in.
 */
class BannerAdListener extends AdListener {

    final CreationsDisplay display;

    BannerAdListener(CreationsDisplay creationsDisplay) {

        super();

        display = creationsDisplay;
    }

    @Override
    public void onAdLoaded() {

        super.onAdLoaded();

        // Cleared first, so only this banner is attached. It stays hidden until added, then the
        // slide-down animation starts.
        display.adContainer.removeAllViews();

        Animation slideDown =
                AnimationUtils.loadAnimation(
                        display.getApplicationContext(),
                        R.anim.banner_slide_down
                );

        display.adView.setVisibility(View.INVISIBLE);
        display.adContainer.addView(display.adView);
        display.adView.setVisibility(View.VISIBLE);
        display.adView.startAnimation(slideDown);
    }
}
