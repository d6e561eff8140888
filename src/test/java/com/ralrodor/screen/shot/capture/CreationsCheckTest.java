/*
 * Covers the home screen's Creations button. A tap counts saved screenshots on
 * BackgroundTaskRunner's background thread, then opens CreationsDisplay, asking for a banner only
 * when screenshots exist. A tap while a count is still running starts nothing. Because the count
 * runs on a real thread, the helpers poll in real time while idling the main looper, so that
 * results posted back to it are delivered.
 */
package com.ralrodor.screen.shot.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import com.ralrodor.screen.shot.capture.activities.CreationsDisplay;
import com.ralrodor.screen.shot.capture.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import app.capture.BackgroundTaskRunner;
import app.capture.MediaStoreHelper;

@RunWith(RobolectricTestRunner.class)
public class CreationsCheckTest {
    private ShadowApplication app;
    private MainActivity home;

    @Before
    public void setUp() {
        AppHost.providers();
        app = shadowOf(RuntimeEnvironment.getApplication());
        // Permission to read images is granted before the home screen is built.
        app.grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two seconds of main-looper time let home's start-up work run. Any activities it started
        // are then drained, so nextScreen sees only what a tap starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        while (app.getNextStartedActivity() != null) ;
    }

    private void tap() {
        home.findViewById(R.id.img_btn_creations).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Polls for up to 3 s of real time, idling the main looper every 30 ms so a background result
     * can be delivered. Returns the first started activity, or null if none arrives.
     */
    private Intent nextScreen() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(30)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = app.getNextStartedActivity();
            if (next != null) return next;
        }
        return null;
    }

    @Test
    public void creationsButtonCountsThenOpensTheGridWithBannerAfterTheWallAd() throws Exception {
        // One saved screenshot makes the count non-zero.
        MediaStoreHelper.insertBitmap(home, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 1000);
        tap();
        Intent next = nextScreen();
        assertEquals(CreationsDisplay.class.getName(), next.getComponent().getClassName());
        assertEquals(true, next.getBooleanExtra("showBannerAd", false));
        // The wall ad was shown and dismissed: its cooldown is stamped.
        assertNotEquals(0, home.getSharedPreferences("appOpenAd", 0).getLong("interstitialShownTime", 0));
        // With screenshots, the grid must put an AdView into its ad container once posted work has
        // run.
        ViewGroup ads = Robolectric.buildActivity(CreationsDisplay.class, next).setup().get().findViewById(R.id.ad_view_container);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ads.getChildAt(0) instanceof AdView);
    }

    @Test
    public void noScreenshotsOpensTheGridWithoutBannerAndASecondTapWhileCountingStartsNothing() throws Exception {
        // The latch keeps the blocking task running until both taps have been made.
        CountDownLatch busy = new CountDownLatch(1);
        // Holds the runner's one background thread, so the check stays in flight.
        BackgroundTaskRunner.execute(new BackgroundTaskRunner.BackgroundTask<Object>() {
            public Object countScreenshots() {
                // An interrupt just ends the wait early, and the task returns null.
                try { busy.await(); } catch (InterruptedException e) { }
                return null;
            }
            public void onResultReceived(Object result) { }
        });
        // Both taps land while the runner is busy, yet only one grid must open once it is freed.
        tap();
        tap();
        busy.countDown();
        Intent next = nextScreen();
        assertEquals(CreationsDisplay.class.getName(), next.getComponent().getClassName());
        // The store is empty, so the grid is asked for no banner.
        assertEquals(false, next.getBooleanExtra("showBannerAd", true));
        CreationsDisplay grid = Robolectric.buildActivity(CreationsDisplay.class, next).setup().get();
        // Polls up to 3 s, idling the main looper, until the grid shows noImage.
        for (long end = System.currentTimeMillis() + 3000; grid.findViewById(R.id.noImage).getVisibility() != View.VISIBLE && System.currentTimeMillis() < end; Thread.sleep(30)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, grid.findViewById(R.id.noImage).getVisibility());
        assertEquals(View.GONE, grid.findViewById(R.id.ad_view_container).getVisibility());
        // No second grid arrives, which shows the second tap was ignored rather than queued.
        assertNull(nextScreen());
        // Once the result is handled, a new tap checks again.
        tap();
        assertNotNull(nextScreen());
    }

    @Test
    public void runnerCountsOffTheMainThreadAndDeliversOnIt() throws Exception {
        // seen[0] records the thread that ran countScreenshots and seen[1] the thread that ran
        // onResultReceived.
        Thread[] seen = new Thread[2];
        BackgroundTaskRunner.execute(new BackgroundTaskRunner.BackgroundTask<String>() {
            public String countScreenshots() {
                seen[0] = Thread.currentThread();
                return "n";
            }
            public void onResultReceived(String result) {
                seen[1] = Thread.currentThread();
            }
        });
        // Waits up to 3 s for the delivery, idling the main looper so a result posted to it can
        // run.
        for (long end = System.currentTimeMillis() + 3000; seen[1] == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotEquals(Looper.getMainLooper().getThread(), seen[0]);
        assertEquals(Looper.getMainLooper().getThread(), seen[1]);
    }
}
