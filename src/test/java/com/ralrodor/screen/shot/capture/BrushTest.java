/*
 * Drives the editor's brush mode, where strokes are drawn by dragging on the drawing view that
 * paint mode puts into brushLayout. The tests check how colour, size and opacity reach the
 * stroke's pixels and how Apply merges the stroke into the base image. They also check how undo,
 * redo and clear move strokes between the activity's undoStack and redoStack and enable or dim the
 * buttons, and how Cancel and Back unwind the panels. Open, click, drag, snap and shown come from
 * EditorOpenTest.
 */
package com.ralrodor.screen.shot.capture;

import static com.ralrodor.screen.shot.capture.EditorOpenTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.ralrodor.screen.shot.capture.activities.CaptureImageEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrushTest {

    /**
     * Opens paint mode and waits until the brush options are shown. The drawing view is then the
     * first child of brushLayout, and callers drag on it.
     */
    static View paint(CaptureImageEditActivity a) {
        click(a, R.id.paint_view);
        waitFor(() -> a.findViewById(R.id.brushOptions).isShown());
        return ((ViewGroup) a.findViewById(R.id.brushLayout)).getChildAt(0);
    }

    /**
     * Idling the main looper runs anything onBackPressed posted before the caller checks which
     * panels are open.
     */
    static void back(CaptureImageEditActivity a) {
        a.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * A button counts as enabled only if it is clickable and drawn at full alpha; a disabled one
     * fails either test.
     */
    static boolean enabled(View button) {
        return button.isClickable() && button.getAlpha() == 1f;
    }

    @Test
    public void aStrokeInTheChosenColourSizeAndOpacityIsFlattenedIntoTheImageByApply() {
        CaptureImageEditActivity a = open(200, 100, true);
        View drawing = paint(a);
        click(a, R.id.brush_color_linear);
        assertTrue(a.findViewById(R.id.brushColorPicker).isShown());
        ((SeekBar) a.findViewById(R.id.brushColorPicker)).setProgress(50);
        ((SeekBar) a.findViewById(R.id.brushSizeSeekBar)).setProgress(20);
        ((SeekBar) a.findViewById(R.id.brushOpacitySeekBar)).setProgress(128);
        drag(drawing, 20, 40, 300, 40);
        Bitmap stroke = snap(drawing);
        // With the colour picker at 50 and opacity at 128, the stroke pixel on its path is
        // half-alpha pure green, 0x8000FF00.
        assertEquals(0x8000FF00, stroke.getPixel(240, 40));
        // Size 20 makes the stroke reach 8 px below its centre line at y 40 but not 13 px, where
        // the pixel is fully transparent.
        assertEquals(0x8000FF00, stroke.getPixel(240, 48));
        assertEquals(0, Color.alpha(stroke.getPixel(240, 53)));

        click(a, R.id.apply);
        assertFalse(a.findViewById(R.id.brushOptions).isShown());
        assertTrue(a.findViewById(R.id.main_page).isShown());
        // Apply removes the drawing view, so from here the stroke exists only in the base image.
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.brushLayout)).getChildCount());
        // Half green over red; the Normal filter redraws the new base, the stroke included.
        int mixed = Color.rgb(Color.red(RED) / 2, (Color.green(RED) + 255) / 2, Color.blue(RED) / 2);
        assertNear(mixed, shown(a).getPixel(240, 40));
        click(a, R.id.effects_view);
        // Choosing filter 0 after Apply must keep the stroke, which shows it was merged into the
        // base, while a point off its path at y 70 stays plain RED.
        FiltersTest.choose(a, 0);
        assertNear(mixed, shown(a).getPixel(240, 40));
        assertNear(RED, shown(a).getPixel(240, 70));
    }

    @Test
    public void undoRedoAndClearMoveStrokesBetweenTheStacksAndSetTheButtons() {
        CaptureImageEditActivity a = open(200, 100, true);
        View drawing = paint(a);
        // Before any stroke, undo, redo and clear all start disabled.
        assertFalse(enabled(a.undoButton) || enabled(a.redoButton) || enabled(a.clearButton));
        drag(drawing, 20, 20, 100, 20);
        drag(drawing, 20, 60, 100, 60);
        assertEquals(2, a.undoStack.size());
        assertTrue(enabled(a.undoButton) && enabled(a.clearButton) && !enabled(a.redoButton));

        // Undo moves the top stroke from undoStack to redoStack, leaving one on each and enabling
        // both buttons.
        click(a, R.id.undo_linear);
        assertEquals(1, a.undoStack.size());
        assertEquals(1, a.redoStack.size());
        assertTrue(enabled(a.undoButton) && enabled(a.redoButton));
        drawing = ((ViewGroup) a.findViewById(R.id.brushLayout)).getChildAt(0);
        // The view is read again from brushLayout before sampling. After the undo, the second
        // stroke at y 60 is gone and the first at y 20 is still painted.
        assertEquals(0, Color.alpha(snap(drawing).getPixel(60, 60)));
        assertTrue(Color.alpha(snap(drawing).getPixel(60, 20)) > 0);
        // Undoing the last stroke empties undoStack and disables undo; redo then brings one stroke
        // back and re-enables undo.
        click(a, R.id.undo_linear);
        assertFalse(enabled(a.undoButton));
        click(a, R.id.redo_linear);
        assertEquals(1, a.undoStack.size());
        assertTrue(enabled(a.undoButton) && enabled(a.redoButton));

        // A new stroke drops what could be redone.
        drawing = ((ViewGroup) a.findViewById(R.id.brushLayout)).getChildAt(0);
        drag(drawing, 20, 100, 100, 100);
        assertEquals(0, a.redoStack.size());
        assertFalse(enabled(a.redoButton));
        // Clear empties undoStack, erases the remaining strokes and disables every button; for
        // clear itself only clickability is checked.
        click(a, R.id.brush_clear_linear);
        assertEquals(0, a.undoStack.size());
        assertFalse(enabled(a.undoButton) || enabled(a.redoButton) || a.clearButton.isClickable());
        assertEquals(0, Color.alpha(snap(drawing).getPixel(60, 20)));
    }

    @Test
    public void cancelAndBackDropTheDrawingAndBackClosesOnePanelAtATime() {
        CaptureImageEditActivity a = open(200, 100, true);
        // The base pixel under the stroke's path is recorded so that a dropped stroke can be
        // detected by comparison.
        int before = shown(a).getPixel(240, 40);
        drag(paint(a), 20, 40, 300, 40);
        click(a, R.id.brush_size_linear);
        assertTrue(a.findViewById(R.id.brushSizeSeekBar).isShown());
        // Opening the opacity panel closes the size panel, so only one option panel is open at a
        // time.
        click(a, R.id.brush_opacity_linear);
        assertFalse(a.findViewById(R.id.brushSizeSeekBar).isShown());
        // Each Back closes only the innermost open panel. The first closes the opacity seek bar
        // and the second closes the brush options, which also drops the unapplied stroke.
        back(a);
        assertFalse(a.findViewById(R.id.brushOpacitySeekBar).isShown());
        assertTrue(a.findViewById(R.id.brushOptions).isShown());
        back(a);
        assertFalse(a.findViewById(R.id.brushOptions).isShown());
        assertTrue(a.findViewById(R.id.main_page).isShown());
        assertEquals(before, shown(a).getPixel(240, 40));

        drag(paint(a), 20, 40, 300, 40);
        click(a, R.id.brush_color_linear);
        // Cancel, even with the colour picker open, closes everything at once and removes the
        // drawing view, leaving the base pixel unchanged.
        click(a, R.id.cancel);
        assertFalse(a.findViewById(R.id.brushColorPicker).isShown() || a.findViewById(R.id.brushOptions).isShown());
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.brushLayout)).getChildCount());
        assertEquals(before, shown(a).getPixel(240, 40));

        click(a, R.id.effects_view);
        // With the filters panel open, Back only closes it. With nothing open, Back finishes the
        // editor and stops the bubble service.
        back(a);
        assertFalse(a.findViewById(R.id.filters_rel_layout).isShown());
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(bubble).isStoppedBySelf());
    }
}
