/*
 * Builds a stroke's geometry with the ordinary Path calls, while its colour, width and alpha are
 * fixed once at construction.
 */
package com.ralrodor.screen.shot.capture.activities;

import android.graphics.Path;

/**
 * One brush stroke with the colour, width and alpha it was drawn with.
 */
public class StrokePath extends Path {
    final int color;
    final int width;
    final int alpha;

    StrokePath(int color, int width, int alpha) {
        this.color = color;
        this.width = width;
        this.alpha = alpha;
    }
}
