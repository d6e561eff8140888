/*
 * Checks the editor's filter panel: its 21 filters, which label is marked, and that each
 * position's result equals FilterEffect.apply on the unfiltered base with the Type at that index.
 * It also checks how the image area shrinks while the panel is open and is restored afterwards.
 * bitmapOf reads the bitmap the editor currently shows, and choose relies on every filter
 * producing a new bitmap object to know when the asynchronous work is done. CropTest reuses both
 * helpers.
 */
package com.ralrodor.screen.shot.capture;

import static com.ralrodor.screen.shot.capture.EditorOpenTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrodor.screen.shot.capture.activities.CaptureImageEditActivity;

import effects.FilterEffect;
import effects.FilterEffect.Type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FiltersTest {

    static Bitmap bitmapOf(CaptureImageEditActivity a) {
        // This gives the bitmap object itself, so callers can compare by identity to spot a
        // change.
        return ((BitmapDrawable) ((AllImageView) a.findViewById(R.id.copyImage)).getDrawable()).getBitmap();
    }

    /** Taps the filter at position and waits until the image shows something other than before. */
    static void choose(CaptureImageEditActivity a, int position) {
        RecyclerView list = a.findViewById(R.id.filters_recycle);
        list.scrollToPosition(position);
        // The item needs a view before it can be clicked.
        waitFor(() -> list.getLayoutManager().findViewByPosition(position) != null);
        Bitmap before = bitmapOf(a);
        list.getLayoutManager().findViewByPosition(position).performClick();
        // The test also waits for the progress bar to hide, so no intermediate image is read.
        waitFor(() -> bitmapOf(a) != before && a.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    static int labelColour(CaptureImageEditActivity a, int position) {
        RecyclerView list = a.findViewById(R.id.filters_recycle);
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(R.id.filter_label)).getCurrentTextColor();
    }

    @Test
    public void choosingAFilterShowsItOnTheImageAndMarksIt() {
        CaptureImageEditActivity a = open(200, 100, true);
        click(a, R.id.effects_view);
        RecyclerView list = a.findViewById(R.id.filters_recycle);
        waitFor(() -> list.getChildCount() > 3);
        assertEquals(21, list.getAdapter().getItemCount());
        // Position 0 starts marked with this label colour.
        assertEquals(0xFFFFC107, labelColour(a, 0));
        choose(a, 3);
        // Filter3 inverts the colours.
        Bitmap s = shown(a);
        // Alpha is OR-ed back in, because subtracting an opaque colour from 0xFFFFFFFF leaves
        // alpha at zero.
        assertNear(0xFFFFFFFF - BLUE | 0xFF000000, s.getPixel(40, 80));
        assertNear(0xFFFFFFFF - RED | 0xFF000000, s.getPixel(280, 80));
        assertEquals(0xFFFFC107, labelColour(a, 3));
        // Marking moves: the new label takes the marked colour and position 0 goes back to the
        // plain one.
        assertEquals(0xFFDDDDDD, labelColour(a, 0));
    }

    @Test
    public void eachPositionAppliesItsOwnFilterToTheUnfilteredBase() {
        CaptureImageEditActivity a = open(24, 12, true);
        Bitmap base = bitmapOf(a);
        click(a, R.id.effects_view);
        Bitmap[] results = new Bitmap[21];
        // Every filter is applied once, and each tap must yield a new bitmap for choose to return.
        for (int p = 20; p >= 0; p--) {
            choose(a, p);
            results[p] = bitmapOf(a);
            // The result must equal that filter applied to the base alone, so filters never stack
            // on the previous choice.
            assertTrue("position " + p, FilterEffect.apply(base, Type.values()[p]).sameAs(results[p]));
            // No two positions may give the same pixels.
            for (int q = 20; q > p; q--) {
                assertFalse(p + " looks like " + q, results[p].sameAs(results[q]));
            }
        }
        // Position 0 leaves the base unchanged.
        assertTrue(base.sameAs(results[0]));
    }

    @Test
    public void theEffectsPanelFitsTheImageAboveItAndSaveAndBackRestoreTheLayout() {
        // A 1:2 portrait shot, so the area's width is half its height.
        CaptureImageEditActivity a = open(100, 200, true);
        View area = a.findViewById(R.id.midRelative), panel = a.findViewById(R.id.filters_rel_layout);
        // 0 stands for leaving by the back key instead of the save button.
        for (int exit : new int[]{R.id.save_filterImage, 0}) {
            click(a, R.id.effects_view);
            assertTrue(panel.isShown());
            assertFalse(a.findViewById(R.id.main_page).isShown());
            // 470 - panel - applyRelative (56) - 15 px padding, at the shot's 1:2.
            int height = 470 - panel.getHeight() - 56 - 15;
            assertEquals(height, area.getHeight());
            // Width follows the 1:2 shot.
            assertEquals(height / 2, area.getWidth());
            // The area's bottom, offset by main_layout's top, must not run under the panel.
            assertTrue(area.getBottom() + a.findViewById(R.id.main_layout).getTop() <= panel.getTop());
            if (exit == 0) {
                a.onBackPressed();
                // Back's effects are posted, so the main looper is run before the checks.
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            } else {
                click(a, exit);
            }
            assertFalse(panel.isShown());
            assertTrue(a.findViewById(R.id.main_page).isShown());
            assertEquals(164, area.getWidth());
            // The original fit is restored: 329 high, and 329 / 2 = 164.5 wide, truncated to 164.
            assertEquals(329, area.getHeight());
        }
    }
}
