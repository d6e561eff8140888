package com.ralrodor.screen.shot.capture;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.ralrodor.screen.shot.capture.exitpage.ExitActivity;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import stubs.media.MediaProviderStandIn;

/**
 * What a device gives the app that Robolectric does not: it creates no content provider from the
 * manifest, so the start and the tests register the app's providers and the media stand-in here.
 */
public final class AppHost {
    private AppHost() {
    }

    public static void providers() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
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
