/*
 * Shows a settings screen with a sound toggle, a link that opens an update page, a back button, a
 * version label and an optional banner ad. The toggle's state lives in default shared preferences
 * under "player_condition". That key is read on start, written back once, and rewritten on every
 * toggle change. The banner is built after the container is posted and is torn down in onDestroy.
 * Each UI step is wrapped in try/catch, so a failure is printed rather than thrown.
 */
package com.ralrodor.screen.shot.capture.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ralrodor.screen.shot.capture.R;
import com.ralrodor.screen.shot.capture.SwitchButton;
import com.ralrodor.screen.shot.capture.screenShot.CaptureScreenApplication;
import base.BaseActivity;

public class MyPlayerSoundActivity extends BaseActivity {
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;


    /**
     * Reads the toggle state and treats a missing key as true. It also refreshes the shared
     * preferences field as a side effect.
     */
    private boolean getPlayerCondition() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean("player_condition", true);
    }

    FrameLayout adContainer;
    AdView adView;
    /**
     * Sizes the container to the banner height before loading the ad. If the application reports
     * no banner size, the container is hidden and no AdView is created.
     */
    private void loadBannerAd() {
        AdSize adSize = CaptureScreenApplication.getInstance().getAdManager().getBannerSize();
        if (adSize != null) {
            // The cast requires the container's parent to be a ConstraintLayout. This runs in a
            // posted runnable outside onCreate's try block.
            ConstraintLayout.LayoutParams p = (ConstraintLayout.LayoutParams) adContainer.getLayoutParams();
            p.height = adSize.getHeightInPixels(getApplicationContext());
            adContainer.setLayoutParams(p);
            // The adView field is kept so onDestroy can destroy it; it stays null when no banner
            // was created.
            adView = new AdView(getApplicationContext());
            adView.setAdUnitId(getString(R.string.banner_id));
            adView.setAdSize(adSize);
            adView.setAdListener(new BannerAdListener(this));
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            adContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_player_sound);
        try {
            adContainer = findViewById(R.id.ad_view_container);
            // Posting defers the ad load to a later message on the UI thread, after onCreate and
            // the layout inflation have finished.
            adContainer.post(() -> loadBannerAd());

            Animation bounce = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce);
            final FrameLayout btn_check_updates = findViewById(R.id.tv_check_updates);

            SwitchButton toggleSoundCompat = findViewById(R.id.toggle_sound);

            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            editor = preferences.edit();
            // Writes the current value back so the key exists from now on. On a first run with
            // nothing stored, this saves true.
            editor.putBoolean("player_condition", getPlayerCondition());
            editor.apply();

            toggleSoundCompat.setChecked(getPlayerCondition());
            // The listener ignores its boolean argument and re-reads isChecked. Every flip is
            // saved immediately, so the stored value always matches the switch.
            toggleSoundCompat.setOnCheckedChangeListener((compoundButton, b) -> {
                try {
                    savePlayerCondition(toggleSoundCompat.isChecked());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
            btn_check_updates.setOnClickListener(v -> {
                try {
                    Uri uri = Uri.parse(getString(R.string.update_uri_path));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
            findViewById(R.id.back).setOnClickListener(v -> {
                try {
                    onBackPressed();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });

            // When the bounce animation ends, it opens the same update URI as the button click
            // does.
            bounce.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        Uri uri = Uri.parse(getString(R.string.update_uri_path));
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            ((TextView) findViewById(R.id.tv_version_num)).setText("1.9");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The super call runs first. Clearing the container detaches the banner, then the AdView is
     * destroyed and nulled so a second call skips it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (adContainer != null){
                adContainer.removeAllViews();
            }
            if (adView != null){
                adView.destroy();
                adView = null;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reacquires the preferences and an editor on each call. apply() commits the change to memory
     * at once and writes it to disk asynchronously.
     */
    private void savePlayerCondition(boolean condition) {
        try {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            editor = preferences.edit();
            editor.putBoolean("player_condition", condition);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
