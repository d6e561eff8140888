/*
 * Tests the splash screen's tick counter, read by reflection from tickCount. Offline, the splash
 * goes home at tick two; online, it waits for tick five, pausing stops the ticks, and resuming
 * continues them. Every path must start MainActivity, pass through the splash ad so the appOpenAd
 * preferences record a shown time, and clear AppConfig.showSplash. Ticks keep advancing while the
 * test only sleeps and never idles the main looper, so the tests wait in real time.
 */
package com.ralrodor.screen.shot.capture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.ralrodor.screen.shot.capture.activities.MainActivity;
import com.ralrodor.screen.shot.capture.activities.SplashActivity;
import com.ralrodor.screen.shot.capture.screenShot.CaptureScreenApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The splash's own rules; AppStartTest runs it into home. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private CaptureScreenApplication app;

    @Before
    public void setUp() {
        AppHost.providers();
        app = CaptureScreenApplication.getInstance();
    }

    /**
     * Reads the splash's private tick counter by reflection.
     */
    private static int ticks(SplashActivity splash) {
        return ReflectionHelpers.<Integer>getField(splash, "tickCount");
    }

    private void assertWentHomeThroughTheSplashAd(SplashActivity splash) throws Exception {
        Intent next = HomeTest.started(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // isFinishing is polled for up to 5 s because the ad's listener finishes the splash from
        // another thread.
        AppHost.waitFor(5000, splash::isFinishing); // the ad's listener runs on its own thread
        assertTrue(app.getSharedPreferences("appOpenAd", Context.MODE_PRIVATE).getLong("interstitialShownTime", 0) > 0);
        assertFalse(AppConfig.showSplash);
    }

    @Test
    public void withoutNetworkItGoesHomeAtTheSecondTick() throws Exception {
        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the splash takes the offline path.
        shadowOf(net).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertWentHomeThroughTheSplashAd(splash);
        assertEquals(2, ticks(splash));
    }

    @Test
    public void withNetworkItWaitsForTickFiveAndAPauseKeepsTheTicksReached() throws Exception {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        // Polls for up to about 3 s (150 × 20 ms) until tick 2 before pausing.
        for (int i = 0; i < 150 && ticks(splash) < 2; i++) {
            Thread.sleep(20);
        }
        controller.pause();
        int reached = ticks(splash);
        assertTrue(reached < 5);
        // The test waits 1.2 s of real time while paused and then idles the looper; the tick count
        // must not move and no activity may start.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no ticks while paused", reached, ticks(splash));
        assertNull(shadowOf(splash).getNextStartedActivity());

        controller.resume();
        // After resume, the test waits for exactly one further tick.
        for (int i = 0; i < 150 && ticks(splash) == reached; i++) {
            Thread.sleep(20);
        }
        assertEquals("the ticks go on", reached + 1, ticks(splash));
        assertWentHomeThroughTheSplashAd(splash);
        assertTrue(ticks(splash) >= 5);
    }

    private void assertHeldMainThreadUntilTickGoesHomeOnce(SplashActivity splash, int tick) throws Exception {
        // Ticks keep counting while the test holds the main thread without idling, so the due move
        // home can only run afterwards; it must still happen, and only once.
        while (ticks(splash) < tick) {
            Thread.sleep(20); // the main looper runs nothing meanwhile
        }
        assertWentHomeThroughTheSplashAd(splash);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("home opens once", shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aMainThreadHeldPastTickFiveStillGoesHomeOnce() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waits for tick 4, then holds the main thread through tick 6, past the online deadline of
        // tick five.
        AppHost.waitFor(10000, () -> ticks(splash) >= 4);
        assertHeldMainThreadUntilTickGoesHomeOnce(splash, 6);
    }

    @Test
    public void withoutNetworkAMainThreadHeldPastTickTwoStillGoesHomeOnce() throws Exception {
        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(net).setActiveNetworkInfo(null);
        // Offline, the main thread is held until tick 4, past the deadline of tick two.
        assertHeldMainThreadUntilTickGoesHomeOnce(Robolectric.buildActivity(SplashActivity.class).setup().get(), 4);
    }
}
