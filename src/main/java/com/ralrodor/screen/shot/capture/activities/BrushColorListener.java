/*
 * Receives color changes from a ColorPickerSeekBar and writes each one into the edit activity's
 * brushColor field; the touch start and stop callbacks do nothing.
 */
package com.ralrodor.screen.shot.capture.activities;

import android.widget.SeekBar;

import com.ralrodor.screen.shot.capture.ColorPickerSeekBar;

class BrushColorListener implements ColorPickerSeekBar.OnColorSeekBarChangeListener {
    final CaptureImageEditActivity activity;

    BrushColorListener(CaptureImageEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onColorChanged(SeekBar seekBar, int color, boolean fromUser) {
        try {
            // The color is stored whether or not the change came from the user, and nothing is
            // redrawn here.
            activity.brushColor = color;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
