/*
 * Robolectric tests of the settings screen (MyPlayerSoundActivity). They cover the sound switch
 * and the value it keeps in default shared preferences under "player_condition", the version
 * label, the update and back buttons, and a banner container whose state depends on whether home
 * has run. Each test gets a fresh activity from open(), which also runs the main looper's pending
 * work so the views show stored state before any assertion.
 */
package com.ralrodor.screen.shot.capture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrodor.screen.shot.capture.activities.MyPlayerSoundActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        AppHost.providers();
    }

    private static MyPlayerSoundActivity open() {
        // setup() takes the activity through create, start and resume, and AppHost.idle(0) then
        // runs what it posted, so the switch already reflects the stored preference when the test
        // reads it.
        MyPlayerSoundActivity settings = Robolectric.buildActivity(MyPlayerSoundActivity.class).setup().get();
        AppHost.idle(0);
        return settings;
    }

    @Test
    public void soundSwitchIsOnByDefaultAndStoresEachToggleAtOnce() {
        MyPlayerSoundActivity settings = open();
        SwitchButton sound = settings.findViewById(R.id.toggle_sound);
        assertTrue(sound.isChecked());
        // The check uses contains rather than getBoolean because the screen must write the default
        // when it opens, not only read it.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).contains("player_condition"));

        sound.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("player_condition", true));
        // A second, freshly built activity must show the stored false, so the switch state comes
        // from preferences rather than from a default of on.
        sound = open().findViewById(R.id.toggle_sound);
        assertFalse("the stored choice is shown again", sound.isChecked());
        sound.performClick();
        // Both activities use the same default preferences file, so the first activity's context
        // sees the write made through the second one.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("player_condition", false));
    }

    @Test
    public void updatesVersionAndBack() {
        MyPlayerSoundActivity settings = open();
        assertEquals("1.9", ((TextView) settings.findViewById(R.id.tv_version_num)).getText().toString());

        settings.findViewById(R.id.tv_check_updates).performClick();
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The update button must start a VIEW intent whose data is exactly the update_uri_path
        // string resource.
        assertEquals(settings.getString(R.string.update_uri_path), store.getDataString());

        settings.findViewById(R.id.back).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void bannerTakesTheSizeHomeSetAndIsHiddenWithoutOne() {
        FrameLayout banner = open().findViewById(R.id.ad_view_container);
        // With no banner size set yet, the container stays GONE.
        assertEquals(View.GONE, banner.getVisibility());

        // Running home first gives the banner its size. The expected height is 50 dp in pixels,
        // rounded, so a density of 2 gives 100 px, and the container must then hold one visible
        // child.
        HomeTest.open();
        banner = open().findViewById(R.id.ad_view_container);
        float density = banner.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(50 * density), banner.getLayoutParams().height);
        assertEquals(1, banner.getChildCount());
        assertEquals(View.VISIBLE, banner.getChildAt(0).getVisibility());
    }
}
