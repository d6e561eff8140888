/*
 * Pixel tests of ShadowRenderer with native graphics: drawEdge and drawCorner draw into a 100x100
 * ARGB bitmap through an identity matrix. The tests check how each call grows the RectF it is
 * given by the shadow size, how alpha fades across the shadow, and where nothing is drawn. The
 * remaining test checks that the base colour sets the paint colour under a fixed alpha of 0x44.
 */
package com.ralrodor.screen.shot.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ui.shadow.ShadowRenderer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShadowRendererTest {
    /**
     * JUnit builds a new instance for each test, so every test starts from a fully transparent
     * bitmap and a red renderer.
     */
    private final Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    private final Canvas canvas = new Canvas(bitmap);
    private final ShadowRenderer renderer = new ShadowRenderer(Color.RED);

    @Before
    public void setUp() {
        AppHost.providers();
    }

    /**
     * Reads only the alpha channel, because the shadow's strength is carried by alpha.
     */
    private int alpha(int x, int y) {
        return Color.alpha(bitmap.getPixel(x, y));
    }

    @Test
    public void edgeFadesFromBaseColourUpward() {
        RectF bounds = new RectF(0, 20, 100, 40);
        // A shadow size of 10 moves the bounds' top from 20 up to 10, so the shadow band covers y
        // 10 to 40, fading from its bottom edge upward.
        renderer.drawEdge(canvas, new Matrix(), bounds, 10);

        assertEquals(new RectF(0, 10, 100, 40), bounds);
        // The bottom row is near the paint's 0x44 alpha (68), about 20 remains at y 25, nearly
        // nothing remains at y 11, and rows outside 10..40 stay untouched.
        assertTrue(alpha(50, 39) > 60 && alpha(50, 39) <= 70);
        assertTrue(Math.abs(alpha(50, 25) - 20) <= 4);
        assertTrue(alpha(50, 11) < 3);
        assertEquals(0, alpha(50, 9));
        assertEquals(0, alpha(50, 41));
        int pixel = bitmap.getPixel(50, 39);
        assertTrue(Color.red(pixel) > 240 && Color.blue(pixel) < 16);
    }

    @Test
    public void cornerShadowsOutsideOrInsideTheShape() {
        RectF outer = new RectF(20, 20, 60, 60);
        // With a positive 90-degree sweep from angle 0, the oval grows by 10 on every side (20..60
        // becomes 10..70), and the shadow is drawn only outside the original shape, in the
        // lower-right quadrant.
        renderer.drawCorner(canvas, new Matrix(), outer, 10, 0, 90);
        assertEquals(new RectF(10, 10, 70, 70), outer);
        assertEquals(0, alpha(47, 47));     // inside the shape: clipped out
        assertTrue(alpha(55, 55) > 40);     // just past the shape's edge: dark
        assertEquals(0, alpha(25, 55));     // outside the sweep

        bitmap.eraseColor(Color.TRANSPARENT);
        RectF inner = new RectF(20, 20, 60, 60);
        // A negative sweep leaves the bounds as given and puts the shadow inside the shape, in the
        // upper-right quadrant: dark at the rim and clear toward the centre.
        renderer.drawCorner(canvas, new Matrix(), inner, 10, 0, -90);
        assertEquals(new RectF(20, 20, 60, 60), inner);
        assertTrue(alpha(53, 27) > 40);     // near the outer radius: dark
        assertTrue(alpha(43, 37) < 3);      // near the centre: clear
        assertEquals(0, alpha(53, 53));     // outside the sweep

        // Even for an empty rect, the save count must be back at 1, so every canvas save made
        // during the call is matched by a restore.
        renderer.drawCorner(canvas, new Matrix(), new RectF(), 5, 0, -90);
        assertEquals(1, canvas.getSaveCount());
    }

    @Test
    public void baseColourSetsTheAlphas() {
        // Red under alpha 0x44 gives 0x44FF0000, and the no-argument constructor gives the same
        // alpha over black.
        assertEquals(0x44FF0000, renderer.getColorPaint().getColor());
        renderer.setBaseColor(Color.BLUE);
        assertEquals(0x440000FF, renderer.getColorPaint().getColor());
        assertEquals(0x44000000, new ShadowRenderer().getColorPaint().getColor());

        // A draw after setBaseColor must use the new blue base.
        renderer.drawEdge(canvas, new Matrix(), new RectF(0, 20, 100, 40), 10);
        int pixel = bitmap.getPixel(50, 39);
        assertTrue(Color.blue(pixel) > 240 && Color.red(pixel) < 16);
    }
}
