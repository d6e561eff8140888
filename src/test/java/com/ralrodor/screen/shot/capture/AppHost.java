/*
 * Shared set-up for the Robolectric tests. providers runs at the start of each test, before any
 * activity. It warms the native graphics runtime on the test thread, clears Picasso's static
 * instance before registering PicassoProvider, and registers the lifecycle provider and the media
 * provider. waitFor and idle drive the paused main looper: idle advances its clock, and waitFor
 * alternates a short real sleep with 50 ms of looper time until a condition holds or a real-time
 * limit passes.
 */
package com.ralrodor.screen.shot.capture;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.media.MediaProviderStandIn;

/**
 * What a device gives the app that Robolectric does not: it creates no content provider from the
 * manifest, so the start and the tests register the app's providers and the media stand-in here.
 */
public final class AppHost {
    private AppHost() {
    }

    public static void providers() {
        // Sets up the native graphics runtime's JNI class cache on the test thread. Left to a
        // background thread (Picasso's, say) it can fail and abort the JVM.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // Picasso keeps one instance per process, with its cache and in-flight loads; each test is
        // a fresh process, whose media rows reuse the same ids.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
    }

    /**
     * Runs the main looper, in 50 ms steps of its clock, until done holds, waiting in real time for
     * the app's background threads; fails after millis.
     */
    public static void waitFor(long millis, BooleanSupplier done) {
        // The limit is in wall-clock time, because the looper clock moves only when idle runs.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            // Checked only while the condition is false, so a condition that already holds passes
            // at once.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The real sleep gives background threads time to post their results before the
                // looper runs them.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(50);
        }
    }

    /** Runs the main looper through the next millis of its clock. */
    public static void idle(long millis) {
        // Runs the tasks due within the next millis and moves the paused clock forward by that
        // much; idle(0) runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
