/*
 * Tests the saved-apps dialog in both of its hosts: MainActivity shows it when the picker returns
 * RESULT_OK, and ScreenCaptureBubbleService shows it on a tap of the bubble's apps icon. The saved
 * list, written and read through AppPickerTest's save and saved, is cut down to installed packages
 * and shown in three columns. The dialog's size follows the number of apps, and its add button
 * opens ApplicationListActivity with a "from" extra naming the host. setUp installs A and B and
 * turns the splash off. Timed steps use AppHost.idle with a millisecond count.
 */
package com.ralrodor.screen.shot.capture;

import static com.ralrodor.screen.shot.capture.AppHost.idle;
import static com.ralrodor.screen.shot.capture.AppPickerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrodor.screen.shot.capture.activities.ApplicationListActivity;
import com.ralrodor.screen.shot.capture.activities.MainActivity;
import com.ralrodor.screen.shot.capture.services.ScreenCaptureBubbleService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SavedAppsDialogTest {
    /**
     * Keeps the global showSplash value so tearDown can restore it for later tests.
     */
    private boolean splash;

    @Before
    public void setUp() {
        AppHost.providers();
        splash = AppConfig.showSplash;
        AppConfig.showSplash = false;
        install(A, "Alpha");
        install(B, "Beta");
    }

    @After
    public void tearDown() {
        AppConfig.showSplash = splash;
    }

    /** The saved-apps dialog home shows when the picker returns RESULT_OK. */
    static Dialog homeDialog(MainActivity home) {
        // Passes a picker result straight to the activity; only RESULT_OK shows the dialog, which
        // getLatestDialog returns once the looper has run.
        home.onActivityResult(4748, Activity.RESULT_OK, null);
        idle(0);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the width and height in px that the dialog set on its window.
     */
    static int[] size(Dialog dialog) {
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        return new int[] {p.width, p.height};
    }

    static void assertEmptyState(Dialog dialog, boolean empty) {
        // In the empty state the empty text shows while the title and grid are INVISIBLE rather
        // than GONE; otherwise it is the other way round.
        int shown = empty ? View.VISIBLE : View.INVISIBLE, hidden = empty ? View.INVISIBLE : View.VISIBLE;
        assertEquals(shown, dialog.findViewById(R.id.tv_empty_recycle_app).getVisibility());
        assertEquals(hidden, dialog.findViewById(R.id.tv_dialog_title).getVisibility());
        assertEquals(hidden, dialog.findViewById(R.id.seltd_apps_recycler_view).getVisibility());
    }

    /** The bubble's dialog, opened by a tap on the bubble's apps icon. */
    static Dialog bubbleDialog(ScreenCaptureBubbleService service) {
        // Clicks the apps icon in every overlay view the service added to its WindowManager.
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            View icon = view.findViewById(R.id.float_image_view_apps);
            if (icon != null) icon.performClick();
        }
        idle(0);
        return ShadowDialog.getLatestDialog();
    }

    static ScreenCaptureBubbleService bubble() {
        // The overlay permission is granted before the service is created.
        ShadowSettings.setCanDrawOverlays(true);
        return Robolectric.buildService(ScreenCaptureBubbleService.class).create().get();
    }

    @Test
    public void homeDialogShowsSavedAppsInThreeColumnsAndClosesAfterThreeSeconds() {
        // "gone" is not installed; opening the dialog drops it and writes the list back as B then
        // A, keeping their order.
        save("[\"" + B + "\",\"gone\",\"" + A + "\"]");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = homeDialog(home);
        assertTrue(dialog.isShowing());
        RecyclerView grid = dialog.findViewById(R.id.seltd_apps_recycler_view);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertNotNull(row(grid, "Alpha"));
        assertNotNull(row(grid, "Beta"));
        assertEmptyState(dialog, false);
        assertEquals("[\"" + B + "\",\"" + A + "\"]", saved());

        // The dialog closes at 3000 ms: still showing after 2900, hidden 100 ms later.
        idle(2900);
        assertTrue(dialog.isShowing());
        idle(100);
        assertFalse(dialog.isShowing());

        // A cancelled result shows no new dialog, so the latest one is still the closed one.
        home.onActivityResult(4748, Activity.RESULT_CANCELED, null);
        idle(0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void homeDialogSizeFollowsTheNumberOfApps() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric's screen is 320 x 470 px: 7/8 of the width, and 3.5/9, 3/7 or 5/8 of the height.
        Dialog dialog = homeDialog(home);
        // No apps uses 3.5/9 of 470, which is 182; one app uses 3/7, giving 201; four apps use
        // 5/8, giving 293; all are truncated, and the width is always 320 × 7/8 = 280.
        assertArrayEquals(new int[] {280, 182}, size(dialog));
        assertEmptyState(dialog, true);

        save("[\"" + A + "\"]");
        assertArrayEquals(new int[] {280, 201}, size(homeDialog(home)));

        install("com.example.c", "Gamma");
        install("com.example.d", "Delta");
        save("[\"" + A + "\",\"" + B + "\",\"com.example.c\",\"com.example.d\"]");
        dialog = homeDialog(home);
        assertArrayEquals(new int[] {280, 293}, size(dialog));
        assertEmptyState(dialog, false);
    }

    @Test
    public void homeDialogAddAppsOpensThePicker() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = homeDialog(home);
        dialog.findViewById(R.id.bt_dialog_add_apps).performClick();
        // The test waits 1000 ms before checking that the dialog closed and the picker was started
        // for a result with "fromActivity".
        idle(1000);
        assertFalse(dialog.isShowing());
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ApplicationListActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("fromActivity", picker.getStringExtra("from"));
    }

    @Test
    public void bubbleDialogLaunchesTheTappedAppAndCloses() {
        save("[\"" + B + "\",\"gone\",\"" + A + "\"]");
        Dialog dialog = bubbleDialog(bubble());
        assertTrue(dialog.isShowing());
        RecyclerView grid = dialog.findViewById(R.id.seltd_apps_recycler_view);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertNotNull(row(grid, "Beta"));
        assertEquals("[\"" + B + "\",\"" + A + "\"]", saved());

        row(grid, "Alpha").performClick();
        // A row tap launches the app's main component and closes the dialog at once, with no idle
        // needed.
        assertFalse(dialog.isShowing());
        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(main(A), launched.getComponent());
    }

    @Test
    public void bubbleDialogTapOnAppWithoutLauncherShowsErrorAndCloses() {
        save("[\"" + A + "\"]");
        Dialog dialog = bubbleDialog(bubble());
        // A and its row are present, but launching fails; the toast names the package, and nothing
        // is started.
        unlaunch(A);
        row(dialog.findViewById(R.id.seltd_apps_recycler_view), "Alpha").performClick();
        assertFalse(dialog.isShowing());
        assertEquals(A + " Error, Please Try Again.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void bubbleAddAppsOpensThePickerUnlessItIsInFront() throws Exception {
        ScreenCaptureBubbleService service = bubble();
        Dialog dialog = bubbleDialog(service);
        assertEmptyState(dialog, true);
        assertArrayEquals(new int[] {280, 182}, size(dialog));
        dialog.findViewById(R.id.bt_dialog_add_apps).performClick();
        idle(1000);
        assertFalse(dialog.isShowing());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ApplicationListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("fromService", intent.getStringExtra("from"));

        // Once the picker reports being opened from the service, a second tap on add still closes
        // the dialog but starts nothing.
        picker("fromService");
        dialog = bubbleDialog(service);
        dialog.findViewById(R.id.bt_dialog_add_apps).performClick();
        idle(1000);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
