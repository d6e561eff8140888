/*
 * Exercises the editor's crop mode on a 200 x 100 shot opened through EditorOpenTest. The pixel
 * checks show the shot with BLUE on its left and RED on its right. Crop rectangles are in the
 * image's 320 x 160 coordinates, while drag takes view coordinates, so every y is written as TOP
 * plus an image y. The helpers open crop mode, tap ratio items and save, each waiting for the
 * view, layout or bitmap to change. The tests check the rectangle after ratio taps and drags, the
 * overlay pixels, the saved cut, and that cancel or back keep the image and reset the chosen
 * ratio.
 */
package com.ralrodor.screen.shot.capture;

import static com.ralrodor.screen.shot.capture.EditorOpenTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrodor.screen.shot.capture.activities.CaptureImageEditActivity;
import com.ralrodor.screen.shot.capture.crop_image.CropImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ui.adapter.AspectRatioAdapter;

/** The crop view is 320 x 309 and shows the 320 x 160 snapshot at scale 1, from y = 74.5. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropTest {
    static final float TOP = 74.5f;

    static CropImageView crop(CaptureImageEditActivity a) {
        // Crop mode shows its view asynchronously, so the test waits until it is shown.
        click(a, R.id.crop_view);
        CropImageView view = a.findViewById(R.id.cropImageView);
        waitFor(view::isShown);
        return view;
    }

    static RecyclerView ratios(CaptureImageEditActivity a) {
        return a.findViewById(R.id.crop_recyclerview);
    }

    static void ratio(CaptureImageEditActivity a, int position) {
        // The ratio list only has views for laid-out positions, so it scrolls there first.
        ratios(a).scrollToPosition(position);
        waitFor(() -> ratios(a).getLayoutManager().findViewByPosition(position) != null);
        ratios(a).getLayoutManager().findViewByPosition(position).performClick();
        // A tap re-marks the ratio icons, so the test waits for the relayout to finish before
        // reading them.
        waitFor(() -> !ratios(a).isLayoutRequested());
    }

    static ImageView icon(CaptureImageEditActivity a, int position) {
        return ratios(a).getLayoutManager().findViewByPosition(position).findViewById(R.id.imageView);
    }

    static Bitmap save(CaptureImageEditActivity a) {
        // Saving puts a new bitmap object in the editor, so identity against the old one tells
        // when it is done.
        Bitmap before = FiltersTest.bitmapOf(a);
        click(a, R.id.save);
        waitFor(() -> FiltersTest.bitmapOf(a) != before);
        assertFalse(a.findViewById(R.id.crop_layout).isShown());
        return FiltersTest.bitmapOf(a);
    }

    @Test
    public void aSquareMovedToTheLeftCutsTheBlueHalfAndBecomesTheImage() {
        CaptureImageEditActivity a = open(200, 100, true);
        CropImageView view = crop(a);
        // There are 18 ratio items, free first.
        assertEquals(18, ratios(a).getAdapter().getItemCount());
        // Position 1 is 1:1. Its largest centred square is 160 x 160, from x 80 to 240.
        ratio(a, 1);
        assertNotNull(icon(a, 1).getColorFilter());
        assertNull(icon(a, 0).getColorFilter());
        assertEquals(new Rect(80, 0, 240, 160), view.getCropRect());
        // Dragging the middle 200 px to the left pushes the square past the edge, and it stops at
        // x 0.
        drag(view, 160, TOP + 80, -40, TOP + 80);
        assertEquals(new Rect(0, 0, 160, 160), view.getCropRect());
        // The image outside the window is dimmed; a guideline crosses it at a third.
        Bitmap s = snap(view);
        // Outside the window the red is dimmed to under half its strength.
        assertTrue(Color.red(s.getPixel(280, 150)) < Color.red(RED) / 2);
        assertNear(BLUE, s.getPixel(30, 150));
        // x 53 is about a third of the 160 px window. The guideline brightens the blue there.
        assertTrue(Color.red(s.getPixel(53, 150)) > Color.red(BLUE) + 20);

        Bitmap cut = save(a);
        assertEquals(160, cut.getWidth());
        assertEquals(160, cut.getHeight());
        assertNear(BLUE, cut.getPixel(10, 80));
        assertNear(BLUE, cut.getPixel(150, 150));
        // The image area reshapes to the square cut.
        assertEquals(320, a.findViewById(R.id.midRelative).getWidth());
        assertEquals(320, a.findViewById(R.id.midRelative).getHeight());
        click(a, R.id.effects_view);
        FiltersTest.choose(a, 0);
        // Filter 0 reproduces the cut, so filters work from the cropped image.
        assertTrue(cut.sameAs(FiltersTest.bitmapOf(a)));
    }

    @Test
    public void eachRatioPositionFitsTheLargestCentredWindowOfItsRatioAndACornerDragKeepsIt() {
        CaptureImageEditActivity a = open(200, 100, true);
        CropImageView view = crop(a);
        // Each pair is the expected width : height for that list position.
        int[][] ratio = {{1, 1}, {1, 1}, {4, 5}, {9, 16}, {4, 3}, {90, 39}, {2, 3}, {16, 9}, {2, 1},
                {3, 1}, {5, 4}, {3, 4}, {4, 3}, {2, 3}, {3, 2}, {9, 16}, {16, 9}, {1, 2}};
        for (int p = 17; p >= 0; p--) {
            ratio(a, p);
            Rect r = view.getCropRect();
            // The height must match the width scaled by the ratio, within one pixel.
            assertEquals("position " + p, r.width() * ratio[p][1] / (float) ratio[p][0], r.height(), 1);
            // The window fills the full width or the full height. 16:9, for example, fits as 284 x
            // 160, since 160 * 16 / 9 is about 284 and below 320.
            assertTrue(r.width() == 320 || r.height() == 160);
            assertEquals(160, r.centerX(), 1);
            assertEquals(80, r.centerY(), 1);
        }
        ratio(a, 7);
        Rect r = view.getCropRect();
        // Dragging the bottom-right corner up and left shrinks the window while it keeps 16:9.
        drag(view, r.right, TOP + r.bottom, r.right - 100, TOP + r.bottom - 30);
        r = view.getCropRect();
        assertTrue(r.width() < 250);
        assertEquals(16 / 9f, r.width() / (float) r.height(), 0.02);
        Bitmap cut = save(a);
        // The image is at scale 1, so the cut has exactly the rectangle's size.
        assertEquals(r.width(), cut.getWidth());
        assertEquals(r.height(), cut.getHeight());
    }

    @Test
    public void aFreeWindowResizesAndMovesOnlyInsideTheImage() {
        CaptureImageEditActivity a = open(200, 100, true);
        CropImageView view = crop(a);
        // Free mode starts with the whole image.
        assertEquals(new Rect(0, 0, 320, 160), view.getCropRect());
        // Moving the right edge 120 px in gives 200. The next drag lifts the bottom from 160 to
        // 120.
        drag(view, 318, TOP + 80, 198, TOP + 80);
        drag(view, 100, TOP + 159, 100, TOP + 119);
        assertEquals(new Rect(0, 0, 200, 120), view.getCropRect());
        // The left edge stops 40 px short of the right one; a move stops at the image's edge.
        drag(view, 1, TOP + 60, 300, TOP + 60);
        assertEquals(new Rect(160, 0, 200, 120), view.getCropRect());
        // A move from inside by (320, 140) is clamped to the image, so the 40 x 120 window ends at
        // the bottom-right corner.
        drag(view, 180, TOP + 60, 500, TOP + 200);
        assertEquals(new Rect(280, 40, 320, 160), view.getCropRect());
        Bitmap cut = save(a);
        assertEquals(40, cut.getWidth());
        assertEquals(120, cut.getHeight());
        // The window lies in the RED half.
        assertNear(RED, cut.getPixel(20, 60));
    }

    @Test
    public void cancelAndBackLeaveTheImageAndFreeTheRatio() {
        CaptureImageEditActivity a = open(200, 100, true);
        Bitmap before = FiltersTest.bitmapOf(a);
        // 0 stands for leaving by the back key instead of a button.
        for (int exit : new int[]{R.id.cancel_crop, 0}) {
            crop(a);
            ratio(a, 1);
            if (exit == 0) {
                BrushTest.back(a);
            } else {
                click(a, exit);
            }
            assertFalse(a.findViewById(R.id.crop_layout).isShown());
            // Leaving resets the ratio choice to position 0, the free one.
            assertEquals(0, ((AspectRatioAdapter) ratios(a).getAdapter()).selectedPosition);
            // The same bitmap object is still shown, so nothing was cut.
            assertSame(before, FiltersTest.bitmapOf(a));
            crop(a);
            assertEquals(new Rect(0, 0, 320, 160), a.<CropImageView>findViewById(R.id.cropImageView).getCropRect());
            assertNotNull(icon(a, 0).getColorFilter());
            assertNull(icon(a, 1).getColorFilter());
            // Closes crop mode again so the next pass starts from the editor.
            click(a, R.id.cancel_crop);
        }
        // Back inside crop mode leaves only crop mode, not the editor.
        assertFalse(a.isFinishing());
    }
}
