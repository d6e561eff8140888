/*
 * Turns a seek bar's progress into a colour by linear interpolation across the same nine stops
 * that paint its gradient track. setOnColorSeekBarChangeListener wraps the listener in a plain
 * OnSeekBarChangeListener, so setting an ordinary seek bar listener afterwards replaces it.
 */
package com.ralrodor.screen.shot.capture;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * Seek bar whose track is a colour gradient (black, the hues red to violet, white). Each progress
 * value maps to the colour at that point of the track.
 */
public class ColorPickerSeekBar extends AppCompatSeekBar {

    /**
     * Like SeekBar.OnSeekBarChangeListener, with the progress reported as a colour.
     */
    public interface OnColorSeekBarChangeListener {
        void onColorChanged(SeekBar seekBar, int color, boolean fromUser);

        void onStartTrackingTouch(SeekBar seekBar);

        void onStopTrackingTouch(SeekBar seekBar);
    }

    /**
     * The track's stops, evenly spaced. colorAt reads the same array, so the reported colour
     * matches what is drawn.
     */
    private static final int[] COLORS = {
            Color.BLACK, Color.RED, 0xFFFF7F00, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE,
            0xFF8B00FF, Color.WHITE
    };

    public ColorPickerSeekBar(Context context) {
        super(context);
        init();
    }

    public ColorPickerSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        GradientDrawable track = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, COLORS);
        // Rounds the track ends by 4 dp, converted to pixels.
        track.setCornerRadius(4 * getResources().getDisplayMetrics().density);
        setProgressDrawable(track);
    }

    public void setOnColorSeekBarChangeListener(final OnColorSeekBarChangeListener listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onColorChanged(seekBar, colorAt(progress), fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(seekBar);
            }
        });
    }

    /** The track colour at progress, blending the two gradient colours either side of it. */
    private int colorAt(int progress) {
        // Maps progress onto 0..8 across the eight gaps between stops. With max 100, progress 10
        // gives 0.8, between BLACK and RED, so red = round(255 * 0.8) = 204 and the colour is
        // rgb(204, 0, 0).
        float position = (float) progress / getMax() * (COLORS.length - 1);
        // At full progress, position is 8. Capping i at 7 keeps i + 1 inside the array, and with f
        // = 1 the result is the last stop.
        int i = Math.min((int) position, COLORS.length - 2);
        float f = position - i;
        int from = COLORS[i];
        int to = COLORS[i + 1];
        return Color.rgb(
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * f),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * f),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f));
    }
}
