/*
 * Robolectric tests that open the share screen through ShareTest helpers, tap a preview to bring
 * up the full-screen image viewer fragment, and check what it shows, how it zooms and pages, and
 * how it closes. viewer() checks the back stack and returns the viewer's root view. pinchOut
 * builds a spreading two-finger gesture from twoFingers events, and scale reads the zoom back from
 * an ImageView's matrix. Every action is followed by frames(a) before the next assertion.
 */
package com.ralrodor.screen.shot.capture;

import static com.ralrodor.screen.shot.capture.ShareTest.BLUE;
import static com.ralrodor.screen.shot.capture.ShareTest.GREEN;
import static com.ralrodor.screen.shot.capture.ShareTest.RED;
import static com.ralrodor.screen.shot.capture.ShareTest.colour;
import static com.ralrodor.screen.shot.capture.ShareTest.drag;
import static com.ralrodor.screen.shot.capture.ShareTest.frames;
import static com.ralrodor.screen.shot.capture.ShareTest.images;
import static com.ralrodor.screen.shot.capture.ShareTest.onScreen;
import static com.ralrodor.screen.shot.capture.ShareTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ralrodor.screen.shot.capture.activities.MyShareActivity;
import com.ralrodor.screen.shot.capture.media.Media;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import app.capture.ImageViewerFragment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {

    /**
     * Fails unless exactly one transaction is on the back stack and the fragment in the content
     * container is an ImageViewerFragment, then returns that fragment's view so callers can find
     * the viewer's own widgets.
     */
    static View viewer(MyShareActivity a) {
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
        Fragment f = a.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(f instanceof ImageViewerFragment);
        return f.getView();
    }

    /**
     * Builds a two-pointer event with ids 0 and 1 placed at x - half and x + half on row y; down
     * is the gesture start and t the event time, for example x = 160 and half = 100 puts the
     * fingers at 60 and 260.
     */
    static MotionEvent twoFingers(long down, long t, int action, float x, float y, float half) {
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        p[0].id = 0;
        p[1].id = 1;
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        c[0].x = x - half;
        c[1].x = x + half;
        c[0].y = c[1].y = y;
        // After the coords come meta state 0, button state 0, x and y precision 1, then device,
        // edge flags, source and flags all 0.
        return MotionEvent.obtain(down, t, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers spread apart over the middle of the view. */
    static void pinchOut(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        // Pointer down and up actions carry the index of the changing pointer above
        // ACTION_POINTER_INDEX_SHIFT, so this marks the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The first finger lands alone at x - 100, exactly where twoFingers puts pointer 0 with
        // half 100, so the gesture has no jump.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 100, y, 0));
        v.dispatchTouchEvent(twoFingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, x, y, 100));
        // Ten moves 10 ms apart widen half from 105 to 150, so the gap between the fingers grows
        // from 200 to 300 px.
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(twoFingers(t, t + 10 + i * 10, MotionEvent.ACTION_MOVE, x, y, 100 + i * 5));
        v.dispatchTouchEvent(twoFingers(t, t + 130, MotionEvent.ACTION_POINTER_UP | second, x, y, 150));
        // The last finger lifts at x - 150, where pointer 0 was in the final move.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 140, MotionEvent.ACTION_UP, x - 150, y, 0));
    }

    /**
     * Index 0 of the matrix values is the x scale; the tests compare it with the value taken
     * before a gesture instead of inspecting pixels.
     */
    static float scale(ImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        return m[0];
    }

    /**
     * A single image opens the viewer with its pager layout gone and its own image showing RED.
     * Closing it with the button or with one back press empties the back stack but leaves the
     * activity open, and only a second back press finishes it.
     */
    @Test
    public void singleImageViewerClosesWithButtonAndBack() throws Exception {
        MyShareActivity a = open(images(1), 0).get();
        ImageView image = a.findViewById(R.id.share_image_view);
        image.performClick();
        frames(a);
        View viewer = viewer(a);
        assertEquals(View.GONE, viewer.findViewById(R.id.view_pager_lay).getVisibility());
        assertEquals(RED, colour(viewer.findViewById(R.id.share_image_view)));

        viewer.findViewById(R.id.bt_close).performClick();
        frames(a);
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
        // The close button must detach the fragment, not just hide it.
        assertTrue(a.getSupportFragmentManager().getFragments().isEmpty());
        assertFalse(a.isFinishing());

        image.performClick();
        frames(a);
        viewer(a);
        // The first back press only pops the viewer.
        a.onBackPressed();
        frames(a);
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(a.isFinishing());
        // With the back stack empty, back now reaches the activity itself.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /**
     * The share screen starts on item 2, and the viewer's pager opens on the same item, showing
     * GREEN. A pinch zooms it, drags page to item 3 and back, and the returning page must be
     * fitted again. Closing on item 3 moves the share screen's pager there, and sharing then sends
     * the third list entry.
     */
    @Test
    public void pagerViewerSwipeResetsZoomAndHandsPositionBack() throws Exception {
        ArrayList<Media> list = images(3);
        // By the final assertion, pager item 3 is expected to hold list index 2.
        Uri blue = Uri.parse(list.get(2).getUri());
        MyShareActivity a = open(list, 2).get();
        ViewPager pager = a.findViewById(R.id.viewpager);
        onScreen(pager, R.id.preview_image).performClick();
        frames(a);
        View viewer = viewer(a);
        // With several images the viewer hides its single-image view and uses its own ViewPager
        // instead.
        assertEquals(View.GONE, viewer.findViewById(R.id.share_image_view).getVisibility());
        ViewPager pages = viewer.findViewById(R.id.images_viewpager);
        assertEquals(2, pages.getCurrentItem());
        ImageView green = onScreen(pages, R.id.preview_touch_image);
        assertEquals(GREEN, colour(green));
        // The fitted scale before any gesture is the baseline for the zoom checks.
        float fitted = scale(green);

        pinchOut(pages);
        frames(a);
        // The pinch must raise the scale by more than 20 %.
        assertTrue(scale(green) > fitted * 1.2f);
        // The zoomed image takes the first drag until its edge, the pager the next one.
        drag(pages, -1000, true);
        frames(a);
        assertEquals(2, pages.getCurrentItem());
        drag(pages, -200, true);
        frames(a);
        assertEquals(3, pages.getCurrentItem());
        // The green page keeps its zoom while it is off screen.
        assertTrue(scale(green) > fitted * 1.2f);
        drag(pages, 200, true);
        frames(a);
        assertEquals(2, pages.getCurrentItem());
        // The page that comes back is the same ImageView instance, so the reset to the fitted
        // scale is applied to the reused view rather than coming from a new one.
        assertSame(green, onScreen(pages, R.id.preview_touch_image));
        assertEquals(fitted, scale(green), 0.01f);

        // Ends on item 3 again so that closing hands that position back to the share screen.
        drag(pages, -200, true);
        frames(a);
        viewer.findViewById(R.id.bt_close).performClick();
        frames(a);
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(3, pager.getCurrentItem());
        a.findViewById(R.id.more_constraint_layout).performClick();
        // The started intent wraps the send intent under EXTRA_INTENT, and its stream must be the
        // third image's Uri.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(blue, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * The viewer, moved to item 3, must survive activity recreation as the only fragment, still on
     * item 3 and showing BLUE. Back then pops it, leaves the share screen's pager on item 3 and
     * does not finish the activity.
     */
    @Test
    public void viewerStateSurvivesRecreation() throws Exception {
        ActivityController<MyShareActivity> c = open(images(3), 2);
        MyShareActivity a = c.get();
        onScreen(a.findViewById(R.id.viewpager), R.id.preview_image).performClick();
        frames(a);
        drag(viewer(a).findViewById(R.id.images_viewpager), -200, true);
        frames(a);

        c.recreate();
        a = c.get();
        frames(a);
        // Exactly one fragment after recreation, so the restored viewer is not joined by a second
        // one.
        assertEquals(1, a.getSupportFragmentManager().getFragments().size());
        ViewPager pages = viewer(a).findViewById(R.id.images_viewpager);
        assertEquals(3, pages.getCurrentItem());
        assertEquals(BLUE, colour(onScreen(pages, R.id.preview_touch_image)));

        a.onBackPressed();
        frames(a);
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
        ViewPager pager = a.findViewById(R.id.viewpager);
        assertEquals(3, pager.getCurrentItem());
        assertEquals(BLUE, colour(onScreen(pager, R.id.preview_image)));
        assertFalse(a.isFinishing());
    }
}
