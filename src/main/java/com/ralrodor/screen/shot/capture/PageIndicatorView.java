/*
 * Draws count grey dots in a centred row, plus one coloured dot whose x is interpolated by offset
 * between the selected dot and the next. setSelection snaps the highlight onto a dot, while
 * setProgress lets it slide during a scroll; past the last dot it slides back toward the first.
 * The view's size comes from the dot count, the 4 dp radius and the 8 dp spacing.
 */
package com.ralrodor.screen.shot.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, with the selected dot highlighted. While the pager scrolls the
 * highlight slides from one dot to the next.
 */
public class PageIndicatorView extends View {

    private static final int DOT_COLOR = 0xFFBDBDBD;
    private static final int SELECTED_COLOR = 0xFF3F51B5;

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;

    private int count;
    private int selection;
    private float offset;

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 4 * density;
        spacing = 8 * density;
        dotPaint.setColor(DOT_COLOR);
        selectedPaint.setColor(SELECTED_COLOR);
    }

    public void setCount(int count) {
        this.count = count;
        // The width depends on count, so a new layout pass is needed as well as a redraw.
        requestLayout();
        invalidate();
    }

    public void setSelection(int index) {
        selection = index;
        offset = 0;
        invalidate();
    }

    /**
     * Puts the highlight between dot index and the next one (the first after the last), offset
     * 0..1 of the way.
     */
    public void setProgress(int index, float offset) {
        selection = index;
        this.offset = offset;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(dotsWidth()) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    private float dotsWidth() {
        // Example at density 1: three dots take 3 * 8 + 2 * 8 = 40 px, and zero dots take no
        // width.
        return count > 0 ? count * 2 * radius + (count - 1) * spacing : 0;
    }

    /** Centre x of dot i, with the row centred in the view. */
    private float dotX(int i) {
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // Leftover width is split evenly on both sides of the row.
        float start = getPaddingLeft() + (contentWidth - dotsWidth()) / 2;
        return start + radius + i * (2 * radius + spacing);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count <= 0)
            return;
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float y = getPaddingTop() + contentHeight / 2f;
        for (int i = 0; i < count; i++)
            canvas.drawCircle(dotX(i), y, radius, dotPaint);
        // A selection outside 0..count - 1 draws the dots with no highlight.
        if (selection < 0 || selection >= count)
            return;
        int next = selection + 1 < count ? selection + 1 : 0;
        // With three dots, selection 2 and offset 0.5, next wraps to 0, and the highlight is drawn
        // halfway from the last dot back to the first.
        float x = dotX(selection) + (dotX(next) - dotX(selection)) * offset;
        canvas.drawCircle(x, y, radius, selectedPaint);
    }
}
