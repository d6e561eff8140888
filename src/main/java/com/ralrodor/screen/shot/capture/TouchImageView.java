/*
 * Keeps the image's placement in one Matrix that is set as the image matrix. resetZoom rebuilds it
 * as a centred fit whenever the image or the size changes. Pinches post-scale it around the
 * fingers, one-finger moves post-translate it while zoomed, and after each change keepInBounds
 * shifts it back inside the view. scale tracks the zoom relative to the fitted size, so zooming
 * below the fit is refused.
 */
package com.ralrodor.screen.shot.capture;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view with pinch zoom (scale 1 to 4) and, while zoomed, dragging the image. The image
 * is fitted inside the view and centred at scale 1, and never leaves the view's bounds: a side
 * smaller than the view stays centred, a larger one leaves no gap at its edges.
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * Upper limit of scale, relative to the fitted size.
     */
    private static final float MAX_SCALE = 4f;

    // Null until init runs; the super constructor may already set an image from XML.
    private Matrix matrix;
    private ScaleGestureDetector scaleDetector;
    /**
     * Zoom relative to the fitted image; it stays within 1..MAX_SCALE.
     */
    private float scale = 1f;
    /**
     * Last position of the dragging pointer; each move translates the image by the difference from
     * it.
     */
    private final PointF last = new PointF();
    /**
     * The pointer followed for dragging, so a second finger does not make the image jump.
     */
    private int activePointerId;

    public TouchImageView(Context context) {
        super(context);
        init();
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        // Quick scale (double tap and drag) is turned off, so only two-finger pinches zoom.
        scaleDetector.setQuickScaleEnabled(false);
        resetZoom();
    }

    /**
     * Back to scale 1 with the image fitted inside the view and centred.
     */
    public void resetZoom() {
        // Image setters called from the super constructor arrive here before init creates the
        // matrix; init then calls resetZoom again.
        if (matrix == null)
            return;
        scale = 1f;
        matrix.reset();
        int width = contentWidth();
        int height = contentHeight();
        // With no image or a zero size the matrix stays the identity; onSizeChanged fits the image
        // once the view has been laid out.
        if (hasImage() && width > 0 && height > 0) {
            Drawable drawable = getDrawable();
            RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix.setRectToRect(image, new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first so it can keep its own pinch state.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // When the dragging finger lifts, the drag goes on with another one.
                int up = event.getActionIndex();
                if (event.getPointerId(up) == activePointerId) {
                    // Only pointers 0 and 1 are considered; the drag continues with whichever of
                    // them did not lift.
                    int other = up == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(other);
                    last.set(event.getX(other), event.getY(other));
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(activePointerId);
                if (index < 0)
                    break;
                float x = event.getX(index);
                float y = event.getY(index);
                // Only a zoomed image is dragged, and dragging pauses while a pinch runs. last is
                // still updated, so the drag resumes without a jump.
                if (scale > 1f && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(x - last.x, y - last.y);
                    keepInBounds();
                    setImageMatrix(matrix);
                }
                last.set(x, y);
                break;
            }
            default:
                break;
        }
        // While pinching, a parent such as a ViewPager must not take the gesture. A drag is left
        // to the zoomed image through canScrollHorizontally.
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(event.getPointerCount() > 1);
        // Returning true keeps the rest of the gesture's events coming to this view.
        return true;
    }

    /**
     * True while the zoomed image can still move that way (negative: to show more of its left
     * side). A ViewPager then leaves the drag to the image, and swipes once it is at the edge.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (scale <= 1f || !hasImage())
            return false;
        Drawable drawable = getDrawable();
        RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(image);
        // The 0.5 px slack stops rounding left over from keepInBounds from reporting a scroll that
        // cannot happen.
        return direction < 0 ? image.left < -0.5f : image.right > contentWidth() + 0.5f;
    }

    private boolean hasImage() {
        Drawable drawable = getDrawable();
        return drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0;
    }

    private int contentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int contentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * Shifts the matrix so the image is centred on each axis where it is smaller than the view,
     * and otherwise covers the view edge to edge.
     */
    private void keepInBounds() {
        if (!hasImage())
            return;
        Drawable drawable = getDrawable();
        RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(image);
        matrix.postTranslate(shift(image.left, image.right, contentWidth()),
                shift(image.top, image.bottom, contentHeight()));
    }

    private static float shift(float start, float end, float size) {
        // Image smaller than the view: it is translated to the centre. For example, start 50,
        // width 200 and size 400 give 100 - 50 = 50, moving the image's start to 100.
        if (end - start <= size)
            return (size - (end - start)) / 2 - start;
        // Image larger than the view: a gap on the left is closed by moving back by start, and a
        // gap on the right by moving forward. For example, start 20 gives -20.
        if (start > 0)
            return -start;
        if (end < size)
            return size - end;
        return 0;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Example: at scale 3.5, a factor of 1.5 would give 5.25, so newScale is 4 and the
            // matrix is scaled by only 4 / 3.5.
            float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
            float factor = newScale / scale;
            scale = newScale;
            // The focus is shifted by the padding because the image matrix works in content
            // coordinates, inside the padding.
            matrix.postScale(factor, factor, detector.getFocusX() - getPaddingLeft(),
                    detector.getFocusY() - getPaddingTop());
            keepInBounds();
            setImageMatrix(matrix);
            return true;
        }
    }
}
