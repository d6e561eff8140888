/*
 * Draws freehand strokes over an image and keeps them in the undo and redo stacks owned by the
 * hosting CaptureImageEditActivity. A touch-down starts a new StrokePath and adds it to the undo
 * stack, clears the redo stack and updates the undo, clear and redo buttons. Later moves extend
 * that same path, and a touch-up ends it. Every touch event calls invalidate, so onDraw replays
 * the whole undo stack and then draws a cursor at the last touch point.
 */
package com.ralrodor.screen.shot.capture.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ralrodor.screen.shot.capture.R;

@SuppressLint("ViewConstructor")
public class DrawingView extends View {

    /**
     * When true, onDraw draws the cursor markers at touchX/touchY after the strokes.
     */
    protected boolean showCursor = true;
    Context context;
    Paint dotPaint;
    Paint ringPaint;
    /**
     * One Paint is shared by every stroke and is reconfigured from each path's own settings in
     * onDraw.
     */
    private Paint strokePaint;//that's like a brush
    private CaptureImageEditActivity editActivity;
    /**
     * Holds the stroke being drawn from down to up. The same object sits in the undo stack, so
     * points added on move show up on the next redraw.
     */
    private StrokePath currentPath;
    private float touchX;
    private float touchY;

    public DrawingView(Context context, int width, int height) {
        super(context);

        try {
            this.context = context;
            // The cast needs the context to be a CaptureImageEditActivity, because the view reads
            // its stacks, brush settings and buttons.
            this.editActivity = (CaptureImageEditActivity) context;
            strokePaint = new Paint();
            // Integer division puts the first cursor at the centre, rounded down: a width of 1081
            // gives 540.
            touchX = width / 2;
            touchY = height / 2;

            ringPaint = new Paint();
            ringPaint.setColor(Color.RED);
            ringPaint.setAntiAlias(true);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(3f);

            dotPaint = new Paint();
            dotPaint.setColor(Color.GREEN);
            dotPaint.setAntiAlias(true);
            dotPaint.setStyle(Paint.Style.FILL);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only the undo stack is emptied and the redo stack stays as it is; the redraw then shows no
     * strokes.
     */
    public void clearDrawing() {
        try {
            editActivity.undoStack.clear();
            invalidate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try {
            // Strokes are replayed oldest first, so later strokes paint over earlier ones.
            for (StrokePath path : editActivity.undoStack) {
                strokePaint.setAntiAlias(true);
                strokePaint.setColor(path.color);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeJoin(Paint.Join.ROUND);
                strokePaint.setStrokeCap(Paint.Cap.ROUND);
                strokePaint.setStrokeWidth(path.width);
                // setAlpha has to come after setColor, because setColor also takes the alpha from
                // the colour; in this order the stroke's own alpha wins.
                strokePaint.setAlpha(path.alpha);

                canvas.drawPath(path, strokePaint);
            }

            if (showCursor) {
                // A green dot of radius 10 marks the touch point, and a red ring sized by the
                // current brush size previews the brush.
                canvas.drawCircle(touchX, touchY, 10, dotPaint);
                canvas.drawCircle(touchX, touchY, editActivity.brushSize, ringPaint);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            float eventX = event.getX();
            float eventY = event.getY();
            // The cursor follows every touch event, including moves and the final lift.
            touchX = event.getX();
            touchY = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A new stroke starts a new history, so strokes that were undone can no longer
                    // be redone.
                    editActivity.redoStack.clear();
                    // The brush colour, size and opacity are copied when the stroke starts, so
                    // changing them later does not alter this stroke.
                    currentPath = new StrokePath(editActivity.brushColor, editActivity.brushSize, editActivity.brushOpacity);
                    currentPath.moveTo(eventX, eventY);
                    // The path goes into the stack at touch-down, so it is drawn while the finger
                    // is still moving.
                    editActivity.undoStack.add(currentPath);
                    if (editActivity.undoStack.size() > 0) {
                        editActivity.undoButton.setClickable(true);
                        editActivity.undoButton.setAlpha(1.0f);
                        editActivity.undoButton.setTextColor(ContextCompat.getColor(context, R.color.White));
                        editActivity.clearButton.setClickable(true);
                        editActivity.clearButton.setAlpha(1.0f);
                        editActivity.clearButton.setTextColor(ContextCompat.getColor(context, R.color.White));
                    } else {
                        editActivity.undoButton.setClickable(false);
                        editActivity.undoButton.setAlpha(0.5f);
                        editActivity.undoButton.setTextColor(ContextCompat.getColor(context, R.color.disable_color));
                    }
                    if (editActivity.redoStack.size() > 0) {
                        editActivity.redoButton.setClickable(true);
                        editActivity.redoButton.setAlpha(1.0f);
                        editActivity.redoButton.setTextColor(ContextCompat.getColor(context, R.color.White));
                    } else {
                        editActivity.redoButton.setClickable(false);
                        editActivity.redoButton.setAlpha(0.5f);
                        editActivity.redoButton.setTextColor(ContextCompat.getColor(context, R.color.disable_color));
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Extends the path that is already in the undo stack; no new entry is added.
                    currentPath.lineTo(eventX, eventY);
                    break;
                case MotionEvent.ACTION_UP:
                    // The finished stroke stays in the undo stack; only the reference to the
                    // active stroke is dropped.
                    currentPath = null;
                    break;
            }

            invalidate();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Returning true claims the gesture, so the later MOVE and UP events are delivered to this
        // view.
        return true;
    }

}
