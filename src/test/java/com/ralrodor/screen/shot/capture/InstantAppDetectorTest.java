/*
 * Checks that InstantAppDetector.isInstantApp answers from a cache tied to the application
 * context. After the app's own package is re-registered as instant, a wrapper around the same
 * application still gets the old false. A context that returns itself as its application context
 * gets a fresh true, and after that the app reads true as well.
 */
package com.ralrodor.screen.shot.capture;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.security.InstantAppDetector;

@RunWith(RobolectricTestRunner.class)
public class InstantAppDetectorTest {

    @Test
    public void answerIsCachedPerApplicationContext() {
        AppHost.providers();
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(InstantAppDetector.isInstantApp(app));

        // Re-registers the app's own package under its own uid with PRIVATE_FLAG_INSTANT, using
        // PackageHelperTest.install.
        PackageHelperTest.install(app, app.getPackageName(), Process.myUid(), ApplicationInfo.PRIVATE_FLAG_INSTANT);
        assertFalse(InstantAppDetector.isInstantApp(new ContextWrapper(app)));

        // Reporting itself as its application context makes this wrapper look like a different
        // application to the detector.
        Context other = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        assertTrue(InstantAppDetector.isInstantApp(other));
        // The earlier false for app is not kept once another application context has been queried.
        assertTrue(InstantAppDetector.isInstantApp(app));
    }
}
