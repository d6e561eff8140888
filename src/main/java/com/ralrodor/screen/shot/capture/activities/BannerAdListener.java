package com.ralrodor.screen.shot.capture.activities;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.ralrodor.screen.shot.capture.R;

/**
 * Attaches the loaded banner to the display's container and slides it in. It serves both
 * CreationsDisplay and MyPlayerSoundActivity, which each create their ad view before this
 * listener.
 */
class BannerAdListener extends AdListener {

    final Context context;
    final FrameLayout adContainer;
    final AdView adView;

    BannerAdListener(CreationsDisplay creationsDisplay) {
        this(creationsDisplay, creationsDisplay.adContainer, creationsDisplay.adView);
    }

    /**
     * Holds the activity so it can reach the ad container and ad view when a load finishes.
     */
    BannerAdListener(MyPlayerSoundActivity activity) {
        this(activity, activity.adContainer, activity.adView);
    }

    private BannerAdListener(Context context, FrameLayout adContainer, AdView adView) {

        super();

        this.context = context;
        this.adContainer = adContainer;
        this.adView = adView;
    }

    @Override
    public void onAdLoaded() {

        super.onAdLoaded();

        // Cleared first, so only this banner is attached, even if ads load again. It stays hidden
        // until added, then the slide-down animation starts.
        adContainer.removeAllViews();

        Animation slideDown =
                AnimationUtils.loadAnimation(
                        context.getApplicationContext(),
                        R.anim.banner_slide_down
                );

        adView.setVisibility(View.INVISIBLE);
        adContainer.addView(adView);
        adView.setVisibility(View.VISIBLE);
        adView.startAnimation(slideDown);
    }
}
