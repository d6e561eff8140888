/*
 * Shows the splash layout and ticks a timer once a second, and each tick runs a readiness check on
 * the UI thread. With a network the check waits for an interstitial to be ready or for the fifth
 * tick; without one it waits for the second tick. It then cancels and nulls the timer and asks the
 * ad manager to show the splash interstitial, passing the call that opens MainActivity and
 * finishes the splash. The timer is the shared state: a null timer means the splash has already
 * moved on, pausing cancels the timer and resuming replaces it.
 */
package com.ralrodor.screen.shot.capture.activities;

import android.content.Intent;
import android.os.Bundle;

import com.ralrodor.screen.shot.capture.AppConfig;
import com.ralrodor.screen.shot.capture.R;
import com.ralrodor.screen.shot.capture.screenShot.CaptureScreenApplication;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends base.BaseActivity {

    /**
     * Built in the constructor, so onCreate can schedule it at once; it is set to null when the
     * splash proceeds.
     */
    private Timer timer;
    /**
     * Keeps counting across pause and resume, because onResume does not reset it.
     */
    private int tickCount = 0;
    private boolean paused;

    public SplashActivity() {
        timer = new Timer();
    }

    private void openMainActivity() {
        try {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void openMainActivityAfterAd() {
        try {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread, so the timer is cancelled and nulled before the ad call and no later
     * tick can proceed a second time.
     */
    private void checkReadyToProceed() {

        if (ads.NetworkChecker.isNetworkAvailable(getApplicationContext())) {

            // With network, this proceeds as soon as an interstitial is reported ready, or else
            // from tick 5 on, about 4 seconds in. A null timer means an earlier check proceeded.
            if (timer != null && (CaptureScreenApplication.getInstance().getAdManager().getInterstitialReady() || tickCount >= 5)) {

                try {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    // Type 0 selects the splash interstitial. openMainActivity runs after the ad
                    // closes, or straight away when no ad is loaded or one was shown within the
                    // last minute.
                    CaptureScreenApplication.getInstance().getAdManager().showInterstitial(this::openMainActivity, 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

        } else {
            //no internet just wait for 2 seconds
            try {

                // Tick 2 arrives about 1 second after the timer starts. A null timer means an
                // earlier check proceeded.
                if (timer != null && tickCount >= 2) {

                    try {
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                        CaptureScreenApplication.getInstance().getAdManager().showInterstitial(this::openMainActivityAfterAd, 0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Called on the Timer's background thread, so the check is posted to the UI thread before it
     * touches the activity.
     */
    private void onTimerTick() {
        try {
            tickCount++;
            runOnUiThread(this::checkReadyToProceed);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Ads are loaded here only when the ad manager has splash ads enabled.
            if (CaptureScreenApplication.getInstance().getAdManager().getSplashAdsEnabled()) {
                CaptureScreenApplication.getInstance().getAdManager().loadAllAds();
            }
            AppConfig.showSplash = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        setContentView(R.layout.splash_layout);

        try {
            // With no delay and a 1000 ms period, ticks arrive at about 0, 1, 2 seconds and so on,
            // so tick n comes about n−1 seconds in.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onTimerTick();
                }
            }, 0, 1000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            paused = true;
            if (timer != null) {
                // A cancelled Timer cannot schedule again, so onResume builds a new one.
                timer.cancel();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (paused) {
            try {
                // A new timer is made only while the old one is non-null; once the splash has
                // proceeded nothing restarts.
                if (timer != null) {
                    timer = new Timer();
                }
                if (timer != null) {
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            onTimerTick();
                        }
                    }, 0, 1000);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

}
