/*
 * Robolectric tests of AdsManager's interstitial and native ads, using the application's single
 * instance. setUp registers the providers and opens an ExitActivity so an activity is on screen.
 * show requests an interstitial of a given type and waits up to 300 ms for its closed callback,
 * returning the thread that callback ran on. The last-shown time is read from, and rewound in, the
 * appOpenAd preferences to step past the one-minute wait between ads. The tests then check which
 * ad was used up and whether that time moved.
 */
package com.ralrodor.screen.shot.capture;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.nativead.NativeAd;
import com.ralrodor.screen.shot.capture.ads.AdsManager;
import com.ralrodor.screen.shot.capture.exitpage.ExitActivity;
import com.ralrodor.screen.shot.capture.screenShot.CaptureScreenApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {
    private AdsManager ads;
    private SharedPreferences prefs;
    /**
     * Kept so a test can destroy it and leave no activity for ads to show on.
     */
    private ActivityController<ExitActivity> screen;

    @Before
    public void setUp() {
        AppHost.providers();
        ads = CaptureScreenApplication.getInstance().getAdManager();
        prefs = CaptureScreenApplication.getInstance().getSharedPreferences("appOpenAd", Context.MODE_PRIVATE);
        screen = Robolectric.buildActivity(ExitActivity.class).setup();
    }

    /** The thread the closed-listener ran on, or null when it was not called. */
    private Thread show(int type) throws InterruptedException {
        CountDownLatch closed = new CountDownLatch(1);
        // A one-element array, because the lambda can only capture effectively final locals; it
        // stays null when the callback never runs.
        Thread[] on = new Thread[1];
        ads.showInterstitial(() -> {
            on[0] = Thread.currentThread();
            closed.countDown();
        }, type);
        // The await result is not checked: a timeout just leaves on[0] null, which is what show
        // then returns.
        closed.await(300, TimeUnit.MILLISECONDS);
        return on[0];
    }

    private long shownAt() {
        // Zero means no interstitial has been recorded as shown yet.
        return prefs.getLong("interstitialShownTime", 0);
    }

    private void aMinuteLater() {
        // Moves the stored time back 61 s, one second past the one-minute wait, so the next
        // request falls outside the cooldown without sleeping.
        prefs.edit().putLong("interstitialShownTime", shownAt() - 61_000).commit();
    }

    @Test
    public void typeZeroShowsTheSplashAdOneTheWallAdOthersNothing() throws Exception {
        // Type 2 matches neither ad: the callback is not called within the wait and no show time
        // is stored.
        assertNull(show(2));
        assertEquals(0, shownAt());
        assertTrue(ads.isSplashInterstitialLoaded());

        Thread closedOn = show(0);
        assertNotNull(closedOn);
        // The callback ran on a thread other than the test's, which is why show waits on a latch
        // instead of checking right away.
        assertNotSame(Thread.currentThread(), closedOn);
        assertFalse("the splash ad is used up", ads.isSplashInterstitialLoaded());
        assertTrue(shownAt() > 0);

        aMinuteLater();
        long before = shownAt();
        assertNotNull(show(1));
        assertTrue("the wall ad was shown", shownAt() > before);

        aMinuteLater();
        before = shownAt();
        // Callers get their callback even when no ad is ready, so screens waiting on it still go
        // on.
        assertNotNull(show(1));
        assertNotNull(show(0));
        assertEquals("neither ad is loaded again after closing", before, shownAt());
    }

    @Test
    public void aDismissedAdStartsAOneMinuteCooldown() throws Exception {
        assertNotNull(show(1));
        long shown = shownAt();
        // Requested within the minute after the wall ad: the callback still runs, but the splash
        // ad stays loaded and the stored time is unchanged.
        assertNotNull(show(0));
        assertTrue("no ad during the cooldown", ads.isSplashInterstitialLoaded());
        assertEquals(shown, shownAt());

        aMinuteLater();
        assertNotNull(show(0));
        assertFalse(ads.isSplashInterstitialLoaded());
    }

    @Test
    public void adsShowOnTheTrackedActivityOnly() throws Exception {
        screen.pause().stop().destroy();
        // No screen to show on: each ad fails and is dropped, and the caller still goes on.
        assertNotNull(show(0));
        assertFalse(ads.isSplashInterstitialLoaded());
        assertNotNull(show(1));
        assertEquals(0, shownAt());

        Robolectric.buildActivity(ExitActivity.class).setup();
        // A new activity alone does not bring the dropped ads back; they have to be loaded again
        // before one can show.
        ads.loadAllAds();
        assertNotNull(show(1));
        assertTrue(shownAt() > 0);
    }

    @Test
    public void aNewNativeAdReplacesAndDestroysTheHeldOne() {
        boolean[] destroyed = new boolean[1];
        // Records whether destroy was called on it; set as the ad already held before a new load.
        NativeAd held = new NativeAd() {
            @Override
            public void destroy() {
                destroyed[0] = true;
            }
        };
        ads.getNativeAdHolder().setNativeAd(held);
        // The assertions follow with no wait, so the new native ad is expected to be in the holder
        // as soon as loadNativeAds returns.
        ads.loadNativeAds();
        assertTrue(destroyed[0]);
        assertNotNull(ads.getNativeAdHolder().getNativeAd());
        assertNotSame(held, ads.getNativeAdHolder().getNativeAd());
    }
}
