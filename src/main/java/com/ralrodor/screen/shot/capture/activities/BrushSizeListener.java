/*
 * Copies the size seek bar's progress into the edit activity's brushSize and asks the drawing view
 * to redraw; touch start and stop are ignored.
 */
package com.ralrodor.screen.shot.capture.activities;

import android.widget.SeekBar;

class BrushSizeListener implements SeekBar.OnSeekBarChangeListener {
    final CaptureImageEditActivity activity;

    BrushSizeListener(CaptureImageEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        try {
            // Progress 0 or below becomes size 1, so this listener never stores a size below 1;
            // progress 25 is stored as 25.
            if (progress <= 0) activity.brushSize = 1;
            else activity.brushSize = progress;
            activity.drawView.invalidate();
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
