package com.ralrodor.screen.shot.capture;

import android.graphics.Bitmap;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.ralrodor.screen.shot.capture.exitpage.ExitActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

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
     * The host's first screen loads its classes and resources, which can take seconds on a busy
     * machine. The splash counts real-time ticks on the main looper meanwhile, so that load is done
     * on a throwaway screen first.
     */
    public static void warmUp() {
        Robolectric.buildActivity(ExitActivity.class).setup().destroy();
    }
}
