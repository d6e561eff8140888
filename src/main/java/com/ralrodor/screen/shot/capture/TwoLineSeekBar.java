/*
 * Keeps a float value within min..max and maps it linearly onto a track inset by the thumb radius
 * at each end, so the thumb never runs past the padding. Drawing consists of the track line, a
 * highlight from origin to the thumb, and the thumb itself. Touch maps x back to a value snapped
 * to step. Only touch changes notify the listener, and onSeekStart carries the value from before
 * the touch.
 */
package com.ralrodor.screen.shot.capture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal adjustment bar drawn as two lines: the full track, and over it a highlighted line
 * from the origin value to a round thumb. Values run from min to max; touch input is snapped to
 * the step.
 */
public class TwoLineSeekBar extends View {

    /**
     * Told when a touch starts on the bar and as it moves the value.
     */
    public interface OnSeekChangeListener {
        /**
         * @param value the value before the touch moved it
         * @param step the step
         */
        void onSeekStart(float value, float step);

        /**
         * @param value the new value
         * @param step the step
         */
        void onSeekChanged(float value, float step);
    }

    private static final int TRACK_COLOR = 0xFFBDBDBD;
    private static final int HIGHLIGHT_COLOR = 0xFFFFFFFF;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Also the inset at each end of the track, so the thumb circle fits inside the padding at min
     * and at max.
     */
    private final float thumbRadius;

    /**
     * Until setRange is called, the range is 0..100 with origin 0 and step 1.
     */
    private float min = 0;
    private float max = 100;
    private float origin = 0;
    private float step = 1;
    private float value = 0;
    private OnSeekChangeListener listener;

    public TwoLineSeekBar(Context context) {
        this(context, null);
    }

    public TwoLineSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 8 * density;
        trackPaint.setColor(TRACK_COLOR);
        trackPaint.setStrokeWidth(2 * density);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        highlightPaint.setColor(HIGHLIGHT_COLOR);
        highlightPaint.setStrokeWidth(3 * density);
        highlightPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Sets the value range, the value the highlight starts from and the touch step. The current
     * value is clamped into the new range.
     */
    public void setRange(float min, float max, float origin, float step) {
        this.min = min;
        this.max = max;
        this.origin = origin;
        this.step = step;
        // Narrowing the range may move the value; the listener is not called for it.
        value = clamp(value);
        invalidate();
    }

    /**
     * Moves the thumb to value, clamped to the range. The listener is not called.
     */
    public void setValue(float value) {
        this.value = clamp(value);
        invalidate();
    }

    /**
     * Puts the value back to the origin.
     */
    public void reset() {
        // Like setValue, this does not notify the listener.
        value = origin;
        invalidate();
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height fits the thumb's diameter plus padding; the width is left to the parent.
        int height = (int) Math.ceil(2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float thumbX = toX(value);
        canvas.drawLine(trackLeft(), cy, trackRight(), cy, trackPaint);
        // The highlight runs from origin toward the thumb in either direction, so on -100..100
        // with origin 0 it grows to the left for negative values.
        canvas.drawLine(toX(origin), cy, thumbX, cy, highlightPaint);
        canvas.drawCircle(thumbX, cy, thumbRadius, highlightPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keep a scrolling parent from taking the drag.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    // Called before value is moved, so the listener gets the value from before
                    // this touch.
                    listener.onSeekStart(value, step);
                }
                // A tap moves the thumb straight to the touched spot.
                value = fromX(event.getX());
                invalidate();
                if (listener != null) {
                    listener.onSeekChanged(value, step);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float newValue = fromX(event.getX());
                // Values are snapped, so moves within one step change nothing and produce no
                // callback.
                if (newValue != value) {
                    value = newValue;
                    invalidate();
                    if (listener != null) {
                        listener.onSeekChanged(value, step);
                    }
                }
                return true;
            default:
                // Up and cancel events are consumed too; the value stays where the last move left
                // it.
                return true;
        }
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float toX(float v) {
        // Example: with range -100..100, origin 0 maps to the middle of the track.
        return trackLeft() + (v - min) / (max - min) * (trackRight() - trackLeft());
    }

    /** The value under touch position x, snapped to the step and clamped to the range. */
    private float fromX(float x) {
        // Example: range -100..100, step 10, and a touch 27% along the track give v = -46. Then (v
        // - min) / step = 5.4 rounds to 5, giving -50. A touch left of the track gives a value
        // below min, which clamp turns into min.
        float v = min + (x - trackLeft()) / (trackRight() - trackLeft()) * (max - min);
        return clamp(min + Math.round((v - min) / step) * step);
    }

    private float clamp(float v) {
        return Math.max(min, Math.min(max, v));
    }
}
