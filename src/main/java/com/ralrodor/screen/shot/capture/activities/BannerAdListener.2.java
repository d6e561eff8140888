package com.ralrodor.screen.shot.capture.activities;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.android.gms.ads.AdListener;
import com.ralrodor.screen.shot.capture.R;

/**
 * Holds the activity so it can reach the ad container and ad view when a load finishes.
 */
class BannerAdListener extends AdListener {
    final MyPlayerSoundActivity activity;

    BannerAdListener(MyPlayerSoundActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        // Clearing first keeps the container holding the ad view only once, even if ads load
        // again.
        activity.adContainer.removeAllViews();
        Animation slideDown = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.banner_slide_down);
        activity.adView.setVisibility(View.INVISIBLE);
        activity.adContainer.addView(activity.adView);
        activity.adView.setVisibility(View.VISIBLE);
        activity.adView.startAnimation(slideDown);
    }
}
