/*
 * Loads and shows Google Mobile Ads for the app: a splash interstitial, a wall interstitial and a
 * native ad, plus native ads loaded on demand for a caller's listener. It registers itself as an
 * activity lifecycle callback, so currentActivity follows the started or resumed app activity, and
 * showInterstitial uses that activity to host full-screen ads. Interstitial loads are
 * asynchronous: their callbacks store the ad or null, and the loaded checks read those fields. The
 * time of the last dismissal is kept in shared preferences to space interstitials about a minute
 * apart, and each dismissed ad is dropped so a new one has to be loaded.
 */
package com.ralrodor.screen.shot.capture.ads;

import ads.NativeAdHolder;
import helpers.NativeLoadListener;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.ralrodor.screen.shot.capture.R;
import com.ralrodor.screen.shot.capture.screenShot.CaptureScreenApplication;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AdsManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    private CaptureScreenApplication app;
    private NativeAdHolder nativeAdHolder;
    private int nativeStage = 0;
    private int nativeStatus = -1;
    /**
     * The activity that full-screen ads are shown on. The started and resumed callbacks set it,
     * and it is cleared when that activity is destroyed.
     */
    private Activity currentActivity;
    /**
     * Null until a load completes, and null again after the ad is dismissed or fails to show.
     */
    private InterstitialAd splashInterstitial;
    private boolean interstitialReady;
    private boolean adShowing;
    /**
     * When true, a dismissed wall ad starts loading its replacement at once.
     */
    private boolean reloadWallAfterClose;

    /**
     * Stores interstitialShownTime in epoch milliseconds; showInterstitial uses it for the
     * one-minute gap.
     */
    private SharedPreferences prefs;
    private AdSize bannerSize;

    /**
     * Same life cycle as splashInterstitial, but loaded from the wall ad unit.
     */
    private InterstitialAd wallInterstitial;

    private boolean splashAdsEnabled;

    private boolean exitPending;

    /**
     * Registering first lets currentActivity be tracked from the first activity onward. The
     * test-device configuration is set before the first loads, so requests from that device get
     * test ads.
     */
    public AdsManager(CaptureScreenApplication application) {

        try {
            this.app = application;
            this.app.registerActivityLifecycleCallbacks(this);
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

            prefs = app.getSharedPreferences("appOpenAd", Context.MODE_PRIVATE);
            List<String> testDeviceIds = Collections.singletonList(app.getString(R.string.test_device));
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);

            loadAllAds();
            setSplashAdsEnabled(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public interface AdClosedListener {
        void onAdClosed();
    }

    /**
     * Receives each native ad loaded through loadNativeAds. The previous ad is destroyed before
     * the new one is stored, so the holder keeps one live ad; the holder itself is created on the
     * first ad.
     */
    private void replaceNativeAd(NativeAd nativeAd) {
        try {
            if (nativeAdHolder != null) {

                NativeAd toDestroy = nativeAdHolder.getNativeAd();
                toDestroy.destroy();
            } else {
                nativeAdHolder = new NativeAdHolder();
            }
            nativeAdHolder.setNativeAd(nativeAd);

            if (this.nativeStage == 1 && this.nativeStatus == 2) {
                this.nativeStage = 0;
                this.nativeStatus = -1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }



    private static void notifyNativeLoaded(NativeLoadListener l, NativeAd ad) {
        try {

            l.onNativeAdLoaded(ad);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Video assets start muted. The failure callback is empty, so a failed load leaves the
     * holder's current ad in place.
     */
    private void loadNativeWithOptions(final AdLoader.Builder builder, final int stage) {
        try {
            VideoOptions videoOptions =
                    new VideoOptions.Builder().setStartMuted(true).build();

            NativeAdOptions adOptions =
                    new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

            builder.withNativeAdOptions(adOptions);
            AdListener adListener =
                    new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                        }
                    };
            AdLoader adLoader = builder.withAdListener(adListener).build();

            adLoader.loadAd(getAdRequest());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns early while a wall ad is held, so at most one is kept. The load finishes later on
     * the callback, which stores the ad or resets the field to null.
     */
    private void loadWallInterstitial() {

        if (this.isWallLoaded()) {
            return;
        }

        InterstitialAdLoadCallback adListener = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd loadedAd) {
                AdsManager.this.wallInterstitial = loadedAd;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                AdsManager.this.wallInterstitial = null;
            }

        };
        AdRequest adRequest = getAdRequest();

        InterstitialAd.load(this.app, app.getString(R.string.wall_id), adRequest, adListener);
    }

    /**
     * Each load builds a fresh default request.
     */
    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    private boolean isWallLoaded() {
        return this.wallInterstitial != null;
    }

    /**
     * The interstitial loaders skip work when their ad is already held, while the native load
     * always fetches a new ad that replaces the stored one.
     */
    public void loadAllAds() {
        try {

            loadSplashInterstitial();
            loadWallInterstitial();
            loadNativeAds();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void loadNativeAds() {
        try {

            final int stage = 2;

            AdLoader.Builder builder = new AdLoader.Builder(this.app, app.getString(R.string.unified_native_ad));
            builder.forNativeAd(this::replaceNativeAd);

            loadNativeWithOptions(builder, stage);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The adView layout must contain the ad_media, ad_headline, ad_body, ad_call_to_action and
     * ad_app_icon ids. Each optional asset view is hidden when the ad lacks that asset and shown
     * when it has it.
     */
    public void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        try {

            MediaView mediaView = adView.findViewById(R.id.ad_media);
            adView.setMediaView(mediaView);

            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_app_icon));


            if (adView.getHeadlineView() != null) {
                ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
            }

            // When the body view itself is missing, the else branch also skips it, so absent views
            // are simply left alone; the call-to-action and icon follow the same pattern.
            if (nativeAd.getBody() == null && adView.getBodyView() != null) {
                adView.getBodyView().setVisibility(View.GONE);
            } else {
                if (adView.getBodyView() != null) {
                    adView.getBodyView().setVisibility(View.VISIBLE);
                    ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
                }
            }

            if (nativeAd.getCallToAction() == null && adView.getCallToActionView() != null) {
                adView.getCallToActionView().setVisibility(View.GONE);
            } else {
                if (adView.getCallToActionView() != null) {
                    adView.getCallToActionView().setVisibility(View.VISIBLE);
                    ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
                }
            }

            if (nativeAd.getIcon() == null && adView.getIconView() != null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                if (adView.getIconView() != null) {
                    ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
                    adView.getIconView().setVisibility(View.VISIBLE);
                }
            }

            mediaView.setOnHierarchyChangeListener(
                    new ViewGroup.OnHierarchyChangeListener() {
                        @Override
                        public void onChildViewAdded(View parent, View child) {
                            // adjustViewBounds lets an image added to the media view scale while
                            // keeping its aspect ratio.
                            if (child instanceof ImageView) {
                                ImageView imageView = (ImageView) child;
                                imageView.setAdjustViewBounds(true);
                            }
                        }

                        @Override
                        public void onChildViewRemoved(View parent, View child) {
                        }
                    });

            // The ad is attached last, after every asset view is registered and filled.
            adView.setNativeAd(nativeAd);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //Load native Ad with a given ID
    public void loadNativeAdWithId(String id, final NativeLoadListener nativeLoadListener) {
        // The loaded ad goes to the caller's listener rather than the holder, and this manager
        // keeps no reference to it. The test-device configuration is set again on every call.
        try {
            AdLoader.Builder builder = new AdLoader.Builder(this.app, id);
            builder.forNativeAd(ad -> notifyNativeLoaded(nativeLoadListener, ad));

            VideoOptions videoOptions =
                    new VideoOptions.Builder().setStartMuted(true).build();

            NativeAdOptions adOptions =
                    new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

            builder.withNativeAdOptions(adOptions);

            AdListener adListener =
                    new AdListener() {

                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                        }

                    };
            AdLoader adLoader = builder.withAdListener(adListener).build();

            List<String> testDeviceIds = Collections.singletonList(app.getString(R.string.test_device));
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);

            adLoader.loadAd(getAdRequest());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setBannerSize(AdSize bannerSize) {
        this.bannerSize = bannerSize;
    }

    /**
     * Set by home when the user goes to the exit page.
     */
    public void setExitPending(boolean exitPending) {
        this.exitPending = exitPending;
    }

    public void setSplashAdsEnabled(boolean enabled) {
        this.splashAdsEnabled = enabled;
    }

    /**
     * Type 0 shows the splash interstitial and type 1 the wall interstitial. Any other type shows
     * nothing and never calls the listener. The listener always runs on a new thread. If an
     * interstitial was dismissed less than about a minute ago, or the chosen ad is not loaded, the
     * listener runs at once with no ad; it also runs when the ad fails to show.
     */
    public void showInterstitial(AdClosedListener adClosedListener, int type) {

        try {

            //skip the ad if one was shown within the last minute
            if (!isWithinInterval(0.01667, prefs.getLong("interstitialShownTime", 0))) {

                if (type == 0) {
                    if (this.isSplashInterstitialLoaded()) {

                        this.splashInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {

                            @Override
                            public void onAdDismissedFullScreenContent() {

                                try {
                                    // adShowing is true from the moment the ad is shown until it
                                    // is dismissed.
                                    adShowing = false;

                                    if (adClosedListener != null) {

                                        Thread t =
                                                new Thread(
                                                        adClosedListener::onAdClosed);
                                        t.start();
                                    }

                                    // The time is recorded only on dismissal, so an ad that fails
                                    // to show does not start the one-minute wait.
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putLong("interstitialShownTime", new Date().getTime());
                                    editor.apply();

                                    // An interstitial is used once. Dropping it lets
                                    // loadSplashInterstitial fetch a new one; unlike the wall ad,
                                    // no reload starts here.
                                    splashInterstitial.setFullScreenContentCallback(null);
                                    splashInterstitial = null;
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {

                                try {

                                    // A failed show drops the ad, and the caller goes on as when
                                    // no ad is loaded.
                                    splashInterstitial = null;
                                    if (adClosedListener != null) {
                                        Thread t = new Thread(adClosedListener::onAdClosed);
                                        t.start();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {

                                adShowing = true;
                            }
                        });
                        // Needs currentActivity, which the lifecycle callbacks set. It is null
                        // after the current activity is destroyed and before the next one starts.
                        this.splashInterstitial.show(currentActivity);

                    } else if (adClosedListener != null) {

                        Thread t = new Thread(adClosedListener::onAdClosed);
                        t.start();
                    }
                } else if (type == 1) {

                    if (this.isWallLoaded()) {
                        this.wallInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {

                            @Override
                            public void onAdDismissedFullScreenContent() {

                                try {
                                    adShowing = false;

                                    if (adClosedListener != null) {

                                        Thread t =
                                                new Thread(
                                                        adClosedListener::onAdClosed);
                                        t.start();
                                    }

                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putLong("interstitialShownTime", new Date().getTime());
                                    editor.apply();

                                    wallInterstitial.setFullScreenContentCallback(null);
                                    wallInterstitial = null;
                                    // Without this flag the wall slot stays empty until
                                    // loadWallInterstitial or loadAllAds runs again.
                                    if (reloadWallAfterClose) {
                                        loadWallInterstitial();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {

                                try {
                                    wallInterstitial = null;
                                    if (adClosedListener != null) {
                                        Thread t = new Thread(adClosedListener::onAdClosed);
                                        t.start();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {

                                adShowing = true;
                            }
                        });
                        // Shown on the same tracked currentActivity as the splash ad.
                        this.wallInterstitial.show(currentActivity);

                    } else if (adClosedListener != null) {

                        Thread t =
                                new Thread(
                                        adClosedListener::onAdClosed);
                        t.start();
                    }
                }
            } else if (adClosedListener != null) {
                // The skip path also uses a new thread, so the listener runs off the UI thread in
                // every case and must switch back itself before touching views.
                Thread t =
                        new Thread(
                                adClosedListener::onAdClosed);
                t.start();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * interval is in hours: 0.01667 × 60 × 60 × 1000 is 60,012 ms, about one minute. A missing
     * preference reads as 0, so the elapsed time is huge, the result is false and an ad may show.
     * A timestamp in the future gives a negative difference and counts as within the interval.
     */
    public boolean isWithinInterval(double interval, long time) {

        return new Date().getTime() - time < interval * 60 * 60 * 1000;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

        // Activities with "google" in their local class name are never tracked, so a full-screen
        // activity such as the ads SDK's own never becomes the showing target. A destroyed
        // activity clears the reference only when it is the current one.
        if (!activity.getLocalClassName().contains("google") && activity == currentActivity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

        // Re-applies the same filter as onActivityStarted, so an app activity becomes the target
        // again when it comes back to the front.
        if (activity.getLocalClassName().contains("google")) {

            String adActivity = activity.getLocalClassName();
        } else {

            currentActivity = activity;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Activities whose local class name contains "google" are left out; any other started
        // activity becomes the target for showing.
        if (activity.getLocalClassName().contains("google")) {
            activity.getLocalClassName();
        } else {
            currentActivity = activity;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    /**
     * Same pattern as loadWallInterstitial, using the splash ad unit. It returns early while an ad
     * is held, and the callback fills or clears the field later.
     */
    public void loadSplashInterstitial() {
        if (isSplashInterstitialLoaded()) {
            return;
        }

        InterstitialAdLoadCallback adListener = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd loadedAd) {
                splashInterstitial = loadedAd;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                splashInterstitial = null;
            }

        };
        AdRequest adRequest = getAdRequest();

        InterstitialAd.load(this.app, app.getString(R.string.splash_wall_id), adRequest, adListener);
    }

    public AdSize getBannerSize() {
        return this.bannerSize;
    }

    public NativeAdHolder getNativeAdHolder() {
        return nativeAdHolder;
    }

    public boolean getInterstitialReady() {
        return this.interstitialReady;
    }

    /**
     * showInterstitial checks this before showing the splash ad; without a loaded ad the listener
     * runs at once.
     */
    public boolean isSplashInterstitialLoaded() {
        return this.splashInterstitial != null;
    }

    public boolean getSplashAdsEnabled() {
        return this.splashAdsEnabled;
    }


}
