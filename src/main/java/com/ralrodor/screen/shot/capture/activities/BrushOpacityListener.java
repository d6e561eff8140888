/*
 * Copies the opacity seek bar's progress into the edit activity's brushOpacity field as the bar
 * moves; touch start and stop are ignored.
 */
package com.ralrodor.screen.shot.capture.activities;

import android.widget.SeekBar;

class BrushOpacityListener implements SeekBar.OnSeekBarChangeListener {
    final CaptureImageEditActivity activity;

    BrushOpacityListener(CaptureImageEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        try {
            // Only negative progress is replaced, by 1; a progress of 0 is stored as 0, and 200 as
            // 200.
            if (progress < 0) activity.brushOpacity = 0x01;
            else activity.brushOpacity = progress;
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
