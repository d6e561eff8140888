/*
 * Launches the splash screen under Robolectric and checks three things: once its wait ends it
 * starts the home screen, it finishes itself, and home opens with capture not running, so its
 * toggle reads Start.
 */
package com.ralrodor.screen.shot.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ralrodor.screen.shot.capture.activities.MainActivity;
import com.ralrodor.screen.shot.capture.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashRunsOutIntoHome() throws Exception {
        AppHost.providers();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();

        // The one-slot array lets the lambda store the intent it finds, because a lambda may only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        // The splash gets up to 15000 ms to start an activity. getNextStartedActivity removes the
        // intent it returns, so the intent is kept in the array for the checks below.
        AppHost.waitFor(15000, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        // Home is built from the very intent the splash sent, so it sees the same extras.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        assertEquals("Start", ((android.widget.TextView) home.findViewById(R.id.tv_start_stop)).getText().toString());
    }
}
