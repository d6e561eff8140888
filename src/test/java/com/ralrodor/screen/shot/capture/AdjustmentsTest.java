/*
 * Robolectric tests, with native graphics, of the editor's four adjustment bars. Each test opens
 * the editor through the open helper imported from EditorOpenTest and reaches the adjust panel. It
 * then drags a bar and reads the pixel at (280, 80) of the shown bitmap, comparing it with the
 * colour expected for that value; the label beside the bar is checked too. Returning a bar to its
 * middle must restore the original pixel.
 */
package com.ralrodor.screen.shot.capture;

import static com.ralrodor.screen.shot.capture.EditorOpenTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.TextView;

import com.ralrodor.screen.shot.capture.activities.CaptureImageEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdjustmentsTest {

    /** Drags bar (168 px wide: track 8..160 for -1000..1000) from its middle to x; returns the red pixel shown. */
    static int slide(CaptureImageEditActivity a, int bar, float x) {
        // 84 is the middle of the track, value 0; y = 20 keeps the drag on the bar.
        drag(a.findViewById(bar), 84, 20, x, 20);
        return shown(a).getPixel(280, 80);
    }

    static String label(CaptureImageEditActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static CaptureImageEditActivity openAdjust() {
        CaptureImageEditActivity a = open(200, 100, true);
        // The bars are reached through these two clicks, in this order.
        click(a, R.id.effects_view);
        click(a, R.id.show_edit_relative_layout);
        return a;
    }

    @Test
    public void theFourBarsAdjustTheShownImage() {
        CaptureImageEditActivity a = openAdjust();
        // The pixel before any change, which every bar's middle position must restore.
        int red = shown(a).getPixel(280, 80);
        int[] bars = {R.id.brightness_seekBar, R.id.contrast_seekBar, R.id.saturation_seekBar, R.id.hue_seekBar};
        int[] labels = {R.id.brightness_value, R.id.contrast_value, R.id.saturation_value, R.id.hue_value};
        int[] lowest = new int[4];
        for (int i = 0; i < 4; i++) {
            // x = 8 is the left end of the track, value -1000, which the label shows as -100.
            lowest[i] = slide(a, bars[i], 8);
            assertEquals("-100", label(a, labels[i]));
            // Back at the middle the pixel must equal the original exactly, so each bar's change
            // is undone before the next bar is tried.
            assertEquals(red, slide(a, bars[i], 84));
            assertEquals("0", label(a, labels[i]));
        }
        // Brightness -100 takes 100 off each channel; contrast -100 leaves mid grey; saturation
        // -100 leaves the luminance as grey; hue -100 turns red about 100 degrees back, to violet.
        assertNear(Color.rgb(Color.red(red) - 100, 0, 0), lowest[0]);
        assertEquals(0xFF808080, lowest[1]);
        assertNear(Color.rgb(73, 73, 73), lowest[2]);
        float[] hsv = new float[3];
        Color.colorToHSV(lowest[3], hsv);
        // Hue is compared within 10 degrees: starting from pure red at 0, turning back 100 degrees
        // gives 360 - 100 = 260.
        assertEquals(260, hsv[0], 10);
    }

    @Test
    public void theLabelShowsATenthCutToAWholeNumberAndAFilterResetsTheImage() {
        CaptureImageEditActivity a = openAdjust();
        // The expected brightened colour below keeps red at 255, since red plus 55 passes the top
        // and is clamped, while green and blue each gain 55.
        int red = shown(a).getPixel(280, 80);
        // x = 126 is value 553: the label shows 55 and the image gets 55.3.
        assertEquals(Color.rgb(255, Color.green(red) + 55, Color.blue(red) + 55), slide(a, R.id.brightness_seekBar, 126));
        assertEquals("55", label(a, R.id.brightness_value));
        click(a, R.id.show_filter_relative_layout);
        // FiltersTest.choose picks strip entry 0. After it the image is expected to lose the
        // adjustment while the bar label keeps its value.
        FiltersTest.choose(a, 0);
        assertNear(red, shown(a).getPixel(280, 80));
        assertEquals("55", label(a, R.id.brightness_value));
    }
}
