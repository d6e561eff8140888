package com.ralrodor.screen.shot.capture;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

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
}
