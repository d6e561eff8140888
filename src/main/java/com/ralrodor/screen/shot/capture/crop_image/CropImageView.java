/*
 * Shows a bitmap scaled to fit the view under a draggable crop window. Images are loaded and saved
 * on one shared background thread, and the results come back through a main-thread Handler to the
 * two listener interfaces. The window is kept in pixels of the shown bitmap: fitImage derives
 * scale and imageRect, onDraw maps the window into view coordinates, and onTouchEvent maps touches
 * back into image pixels. A drag starts in hitTest, which picks edge flags or MOVE; each later
 * move rebuilds the window from startWindow through moveWindow, or through resizeWindow and
 * keepAspectRatio. Loading or rotating an image always resets the window.
 */
package com.ralrodor.screen.shot.capture.crop_image;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows an image fitted inside the view with a crop window over it. The user drags the window to
 * move it and drags its edges or corners to resize it; the window stays inside the image and the
 * area outside it is dimmed. The window is kept in image pixels, so it survives layout changes.
 */
public class CropImageView extends View {

    /** Whether the crop window shows rule-of-thirds lines. */
    public enum Guidelines {
        /**
         * With ON, onDraw draws two vertical and two horizontal lines at thirds of the window.
         */
        OFF, ON
    }

    /** How startCrop applies the requested width and height. */
    public enum RequestSizeOptions {
        /** Keep the cropped size. */
        NONE,
        /** Scale down, aspect kept, to fit inside the requested size. */
        RESIZE_INSIDE
    }

    public interface OnSetImageUriCompleteListener {
        /** Called on the main thread when setImageUriAsync finishes; error is null on success. */
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        /** Called on the main thread when startCrop finishes. */
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /** Outcome of startCrop: the saved URI on success, or null and the error on failure. */
    public static class CropResult {
        private final Uri uri;
        private final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }

    // Parts of the window being dragged: edge flags, or MOVE for the whole window.
    private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 16;
    /** Distance in dp from an edge within which a touch grabs it. */
    private static final float HANDLE_DP = 24;
    /** Smallest window side in dp while resizing. */
    private static final float MIN_WINDOW_DP = 40;

    /** Decoding and writing run here, one job at a time, so a write and a later read of the same file keep their order. */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Background jobs hand their results back through this handler, so original, shown, the window
     * and the listener calls are only touched on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * FILTER_BITMAP_FLAG smooths the bitmap when it is drawn scaled into imageRect.
     */
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidelinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Read once at construction; it turns HANDLE_DP, MIN_WINDOW_DP and the stroke widths from dp
     * into view pixels, and dividing again by scale gives image pixels.
     */
    private final float density;

    /** The decoded image, and the image as shown (rotated); all window maths uses the shown one. */
    private Bitmap original, shown;
    /** Where the shown image is drawn, in view coordinates, and view pixels per image pixel. */
    private final RectF imageRect = new RectF();
    /**
     * 0 means nothing can be shown yet (no image, or no laid-out size), and onDraw and
     * onTouchEvent then do nothing. Example: a 2000x1000 image in a 1000x1000 area gives 0.5.
     */
    private float scale;
    /** The crop window in image pixels, and the same in view coordinates for drawing. */
    private final RectF window = new RectF();
    /**
     * Rebuilt from window on every draw; it holds no state of its own.
     */
    private final RectF viewWindow = new RectF();

    /**
     * Both values are used as divisors in resetWindow and keepAspectRatio, so they must be
     * positive while the ratio is fixed.
     */
    private int aspectX = 1, aspectY = 1;
    private boolean fixedAspectRatio;
    private Guidelines guidelines = Guidelines.OFF;

    // Drag state: what is dragged, where the touch started (image pixels) and the window then.
    private int dragging;
    /**
     * dragging 0 means no drag is in progress; otherwise it holds the LEFT, TOP, RIGHT and BOTTOM
     * flags or MOVE.
     */
    private float downX, downY;
    /**
     * Every move is recomputed from this snapshot with the total offset, so clamping and rounding
     * do not pile up over many small moves.
     */
    private final RectF startWindow = new RectF();

    private OnSetImageUriCompleteListener setImageListener;
    private OnCropImageCompleteListener cropListener;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fixed for the view's lifetime, because it is read only here.
        density = getResources().getDisplayMetrics().density;
        dimPaint.setColor(0x99000000);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xFFFFFFFF);
        borderPaint.setStrokeWidth(2 * density);
        guidelinePaint.setStyle(Paint.Style.STROKE);
        guidelinePaint.setColor(0x99FFFFFF);
        guidelinePaint.setStrokeWidth(density);
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    /** Sets the x:y ratio used while the ratio is fixed; if it is fixed now, re-fits the window. */
    public void setAspectRatio(int aspectX, int aspectY) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        if (fixedAspectRatio) {
            // Re-fitting throws away the window the user had set.
            resetWindow();
        }
    }

    /** When true the window keeps the aspect ratio and is re-fitted to it; when false it is free. */
    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
        // Turning the ratio off keeps the current window unchanged.
        if (fixed) {
            resetWindow();
        }
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        // Only one listener is kept; a later call replaces the earlier one, and null stops the
        // reports.
        setImageListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        cropListener = listener;
    }

    /**
     * Decodes the image at uri off the main thread, then shows it unrotated with a reset window
     * and reports to the OnSetImageUriCompleteListener. On failure the current image stays.
     */
    public void setImageUriAsync(Uri uri) {
        // The resolver is taken on the calling thread; the background job uses only it and the
        // URI.
        ContentResolver resolver = getContext().getContentResolver();
        // EXECUTOR is static, so jobs from every CropImageView instance queue behind each other,
        // and a load queued after a crop waits until that crop's file is written.
        EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            Exception error = null;
            // try-with-resources closes the stream even when decoding fails; an exception from
            // openInputStream for a URI it cannot open lands in the same catch.
            try (InputStream in = resolver.openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in);
                // decodeStream returns null, rather than throwing, for data it cannot decode, so
                // null is turned into an exception and reported like any other error.
                if (bitmap == null) {
                    throw new IOException("Cannot decode image " + uri);
                }
            } catch (Exception e) {
                error = e;
            }
            // These effectively final copies are what the posted lambda can capture.
            Bitmap loaded = bitmap;
            Exception failure = error;
            mainHandler.post(() -> onImageLoaded(uri, loaded, failure));
        });
    }

    private void onImageLoaded(Uri uri, Bitmap bitmap, Exception error) {
        // A failed load leaves original, shown and the window untouched, yet the listener is still
        // told, with the error. A successful load drops any earlier rotation, because shown
        // becomes the new original.
        if (bitmap != null) {
            original = bitmap;
            shown = bitmap;
            fitImage();
            resetWindow();
        }
        if (setImageListener != null) {
            setImageListener.onSetImageUriComplete(this, uri, error);
        }
    }

    /** Sets the window to rect, in pixels of the shown image, clipped to the image. */
    public void setCropRect(Rect rect) {
        // Before any image has loaded the call is ignored.
        if (shown == null) {
            return;
        }
        // Each side is clamped on its own and the fixed aspect ratio is not applied. Example: on
        // an 800x600 image, (-10, 50, 900, 700) becomes (0, 50, 800, 600).
        window.set(clamp(rect.left, 0, shown.getWidth()), clamp(rect.top, 0, shown.getHeight()),
                clamp(rect.right, 0, shown.getWidth()), clamp(rect.bottom, 0, shown.getHeight()));
        invalidate();
    }

    /** The crop window in pixels of the shown image, rounded as startCrop cuts it. */
    public Rect getCropRect() {
        // Math.round rounds halves up, so a window edge at 10.5 is cut at pixel 11.
        return new Rect(Math.round(window.left), Math.round(window.top),
                Math.round(window.right), Math.round(window.bottom));
    }

    /** Shows the loaded image rotated clockwise by degrees and resets the window. */
    public void setRotatedDegrees(int degrees) {
        // Ignored until an image has loaded, because rotation always starts from original.
        if (original == null) {
            return;
        }
        // Any multiple of 360, including 0 and -360, shows original itself without making a copy.
        if (degrees % 360 == 0) {
            shown = original;
        } else {
            Matrix matrix = new Matrix();
            // Starting from original each time means calls do not add up: 90 followed by 180 shows
            // 180, not 270.
            matrix.postRotate(degrees);
            // At 90 degrees an 800x600 image becomes 600x800; other angles give the larger box
            // that bounds the rotated image.
            shown = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
        }
        // The new shown size changes both the fit and the window bounds, so the old window is
        // discarded.
        fitImage();
        resetWindow();
    }

    /**
     * Cuts the window's area out of the shown image, scales it down to fit inside
     * reqWidth x reqHeight when both are above 0 and options is RESIZE_INSIDE, and writes it to
     * saveUri with format and quality. This runs off the main thread; the result goes to the
     * OnCropImageCompleteListener on the main thread.
     */
    public void startCrop(Uri saveUri, int reqWidth, int reqHeight, RequestSizeOptions options,
                          Bitmap.CompressFormat format, int quality) {
        // The image and the window are captured here on the calling thread, so later changes to
        // shown or to the window do not affect this job.
        ContentResolver resolver = getContext().getContentResolver();
        Bitmap image = shown;
        Rect area = getCropRect();
        EXECUTOR.execute(() -> {
            CropResult result;
            try {
                if (image == null) {
                    throw new IllegalStateException("No image loaded");
                }
                // Math.max(1, ...) turns a zero-size window into a one-pixel cut, because
                // createBitmap throws for a width or height of 0.
                Bitmap cropped = Bitmap.createBitmap(image, area.left, area.top,
                        Math.max(1, area.width()), Math.max(1, area.height()));
                int width = cropped.getWidth();
                int height = cropped.getHeight();
                // This only scales down; a crop already within the requested size is written at
                // its own size.
                if (options == RequestSizeOptions.RESIZE_INSIDE && reqWidth > 0 && reqHeight > 0
                        && (width > reqWidth || height > reqHeight)) {
                    // Example: a 1200x800 crop with a 600x600 request gives min(0.5, 0.75) = 0.5,
                    // so the result is 600x400.
                    float factor = Math.min(reqWidth / (float) width, reqHeight / (float) height);
                    cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(width * factor)),
                            Math.max(1, Math.round(height * factor)), true);
                }
                // The stream is closed even when compress fails, and the exception then goes to
                // the catch below.
                try (OutputStream out = openOutput(resolver, saveUri)) {
                    if (!cropped.compress(format, quality, out)) {
                        throw new IOException("Cannot write " + saveUri);
                    }
                }
                result = new CropResult(saveUri, null);
            } catch (Exception e) {
                result = new CropResult(null, e);
            }
            CropResult done = result;
            mainHandler.post(() -> {
                // cropListener is read when the result is delivered, so a listener set after
                // startCrop still receives it.
                if (cropListener != null) {
                    cropListener.onCropImageComplete(this, done);
                }
            });
        });
    }

    /**
     * Opens saveUri for writing, replacing its content. A file: URI is opened as a plain file,
     * anything else through the ContentResolver.
     */
    private static OutputStream openOutput(ContentResolver resolver, Uri saveUri) throws IOException {
        // A FileOutputStream truncates an existing file, which matches the "wt" (write and
        // truncate) mode used for other schemes.
        if (ContentResolver.SCHEME_FILE.equals(saveUri.getScheme())) {
            return new FileOutputStream(saveUri.getPath());
        }
        return resolver.openOutputStream(saveUri, "wt");
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the fit changes on a resize; the window is kept in image pixels, so it covers the
        // same area afterwards.
        fitImage();
    }

    /** Fits the shown image inside the padded view, centred with its aspect kept. */
    private void fitImage() {
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // scale 0 marks "nothing to draw"; imageRect keeps its old value, but onDraw and
        // onTouchEvent check scale first.
        if (shown == null || availableWidth <= 0 || availableHeight <= 0) {
            scale = 0;
            return;
        }
        // Example: a 2000x1000 image in a 1000x800 area gives min(0.5, 0.8) = 0.5, so it is drawn
        // 1000x500, with top = paddingTop + (800 - 500) / 2 = paddingTop + 150.
        scale = Math.min(availableWidth / (float) shown.getWidth(), availableHeight / (float) shown.getHeight());
        float left = getPaddingLeft() + (availableWidth - shown.getWidth() * scale) / 2;
        float top = getPaddingTop() + (availableHeight - shown.getHeight() * scale) / 2;
        imageRect.set(left, top, left + shown.getWidth() * scale, top + shown.getHeight() * scale);
        invalidate();
    }

    /** Sets the window to the whole image, or to the largest centred rectangle of the fixed ratio. */
    private void resetWindow() {
        if (shown == null) {
            return;
        }
        float imageWidth = shown.getWidth();
        float imageHeight = shown.getHeight();
        float width = imageWidth;
        float height = imageHeight;
        if (fixedAspectRatio) {
            // Example with 4:3 on a 1000x1000 image: height = 750 fits, giving (0, 125, 1000,
            // 875). With 3:4, height 1333 is too tall, so height = 1000 and width = 750, giving
            // (125, 0, 875, 1000).
            height = width * aspectY / aspectX;
            if (height > imageHeight) {
                height = imageHeight;
                width = height * aspectX / aspectY;
            }
        }
        window.set((imageWidth - width) / 2, (imageHeight - height) / 2,
                (imageWidth + width) / 2, (imageHeight + height) / 2);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until an image has loaded and the view has a size.
        if (shown == null || scale == 0) {
            return;
        }
        // A null source rect draws the whole bitmap, scaled into imageRect.
        canvas.drawBitmap(shown, null, imageRect, bitmapPaint);
        // An image pixel maps to the view as imageRect's origin plus its value times scale;
        // onTouchEvent applies the inverse.
        viewWindow.set(imageRect.left + window.left * scale, imageRect.top + window.top * scale,
                imageRect.left + window.right * scale, imageRect.top + window.bottom * scale);
        RectF w = viewWindow;
        // Dim the image around the window: full-width bands above and below, then the sides.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, w.top, dimPaint);
        canvas.drawRect(imageRect.left, w.bottom, imageRect.right, imageRect.bottom, dimPaint);
        // The side bands span only the window's height, so they do not overlap the bands above and
        // below, and no area is dimmed twice.
        canvas.drawRect(imageRect.left, w.top, w.left, w.bottom, dimPaint);
        canvas.drawRect(w.right, w.top, imageRect.right, w.bottom, dimPaint);
        if (guidelines == Guidelines.ON) {
            for (int i = 1; i <= 2; i++) {
                float x = w.left + w.width() * i / 3;
                float y = w.top + w.height() * i / 3;
                canvas.drawLine(x, w.top, x, w.bottom, guidelinePaint);
                canvas.drawLine(w.left, y, w.right, y, guidelinePaint);
            }
        }
        // The border is drawn last, so it sits on top of the dimming and the guidelines.
        canvas.drawRect(w, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false before an image is laid out lets the touch go to the parent.
        if (shown == null || scale == 0) {
            return false;
        }
        // Touch position in image pixels.
        float x = (event.getX() - imageRect.left) / scale;
        // Example: with scale 0.5 and imageRect.left at 100, a touch at view x 400 is image x 600.
        float y = (event.getY() - imageRect.top) / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on ACTION_DOWN means this view gets no more events of the
                // gesture, so a touch outside the window and its handles is left to the parent.
                dragging = hitTest(x, y);
                if (dragging == 0) {
                    return false;
                }
                downX = x;
                downY = y;
                startWindow.set(window);
                ViewParent parent = getParent();
                if (parent != null) {
                    // Stops a scrolling parent from taking over the gesture in the middle of a
                    // drag.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging == MOVE) {
                    // Offsets are measured from the down point, not from the previous move.
                    moveWindow(x - downX, y - downY);
                } else if (dragging != 0) {
                    resizeWindow(x - downX, y - downY);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the flag makes any further move events do nothing until the next
                // ACTION_DOWN.
                dragging = 0;
                return true;
            default:
                // Other actions, such as a second pointer, are consumed and change nothing.
                return true;
        }
    }

    /**
     * Returns the edges near the point (image pixels), MOVE when inside the window, else 0. An
     * edge reaches at most a quarter of the window's side, so a small window keeps a middle to
     * move it by.
     */
    private int hitTest(float x, float y) {
        // HANDLE_DP in image pixels. Example: density 2 and scale 0.5 give a reach of 96.
        float reach = HANDLE_DP * density / scale;
        // Example: a 200-pixel-wide window limits reachX to min(96, 50) = 50.
        float reachX = Math.min(reach, window.width() / 4);
        float reachY = Math.min(reach, window.height() / 4);
        int edges = 0;
        // A side edge is grabbed only when y lies within the window's span widened by reachY, so a
        // touch far above the window never takes the left edge.
        if (y > window.top - reachY && y < window.bottom + reachY) {
            float toLeft = Math.abs(x - window.left);
            float toRight = Math.abs(x - window.right);
            if (Math.min(toLeft, toRight) < reachX) {
                // When both sides are within reach, the nearer one wins.
                edges |= toLeft < toRight ? LEFT : RIGHT;
            }
        }
        if (x > window.left - reachX && x < window.right + reachX) {
            float toTop = Math.abs(y - window.top);
            float toBottom = Math.abs(y - window.bottom);
            if (Math.min(toTop, toBottom) < reachY) {
                edges |= toTop < toBottom ? TOP : BOTTOM;
            }
        }
        // Corners combine a horizontal and a vertical flag, for example LEFT | TOP = 3; MOVE is
        // returned only when no edge was hit.
        if (edges == 0 && window.contains(x, y)) {
            return MOVE;
        }
        return edges;
    }

    /** Moves the window from where the drag started by dx, dy, stopping at the image edges. */
    private void moveWindow(float dx, float dy) {
        // Clamping the offset rather than the result keeps the size fixed. Example:
        // startWindow.left is 30 and dx is -50, so dx becomes -30 and the window stops at the left
        // edge.
        dx = clamp(dx, -startWindow.left, shown.getWidth() - startWindow.right);
        dy = clamp(dy, -startWindow.top, shown.getHeight() - startWindow.bottom);
        window.set(startWindow);
        window.offset(dx, dy);
    }

    /** Moves the dragged edges from where the drag started by dx, dy, inside the image. */
    private void resizeWindow(float dx, float dy) {
        float imageWidth = shown.getWidth();
        float imageHeight = shown.getHeight();
        // 40 dp in image pixels, but never more than the image's shorter side, so the clamp bounds
        // below stay in order on a small image.
        float min = Math.min(MIN_WINDOW_DP * density / scale, Math.min(imageWidth, imageHeight));
        RectF r = new RectF(startWindow);
        // hitTest sets at most one horizontal and one vertical flag, so each moving edge is
        // clamped against the opposite edge of startWindow and the window never turns inside out.
        if ((dragging & LEFT) != 0) r.left = clamp(r.left + dx, 0, r.right - min);
        if ((dragging & RIGHT) != 0) r.right = clamp(r.right + dx, r.left + min, imageWidth);
        if ((dragging & TOP) != 0) r.top = clamp(r.top + dy, 0, r.bottom - min);
        if ((dragging & BOTTOM) != 0) r.bottom = clamp(r.bottom + dy, r.top + min, imageHeight);
        if (fixedAspectRatio) {
            // The ratio is applied after the free resize, so the limits above are a first pass and
            // keepAspectRatio makes the final shape.
            keepAspectRatio(r, imageWidth, imageHeight);
        }
        window.set(r);
    }

    /**
     * Reshapes r, the freely resized window, to the fixed ratio. A corner follows whichever side
     * changed more; a side drag sets the other side. The edges opposite the dragged ones stay put
     * (the centre line for an undragged direction), and the size shrinks to fit inside the image.
     */
    private void keepAspectRatio(RectF r, float imageWidth, float imageHeight) {
        float ratio = aspectX / (float) aspectY;
        boolean horizontal = (dragging & (LEFT | RIGHT)) != 0;
        boolean vertical = (dragging & (TOP | BOTTOM)) != 0;
        float width;
        float height;
        // Example: a 400x300 start dragged to 500x310 gives factors 1.25 and 1.03; width changed
        // more, so width becomes 500 and height becomes 500 / ratio.
        if (horizontal && vertical) {
            float widthFactor = r.width() / startWindow.width();
            float heightFactor = r.height() / startWindow.height();
            float factor = Math.abs(widthFactor - 1) > Math.abs(heightFactor - 1) ? widthFactor : heightFactor;
            width = startWindow.width() * factor;
        } else if (horizontal) {
            width = r.width();
        } else {
            // A top or bottom drag leaves the width undragged, so the width is derived from the
            // dragged height.
            width = r.height() * ratio;
        }
        height = width / ratio;

        float centerX = r.centerX();
        float centerY = r.centerY();
        // The room left for the width: the fixed right edge for a left drag, the space right of
        // the fixed left edge for a right drag, and otherwise twice the distance from the centre
        // to the nearer side (centreX 300 in a 1000-wide image gives 600).
        float maxWidth = (dragging & LEFT) != 0 ? r.right
                : (dragging & RIGHT) != 0 ? imageWidth - r.left
                : 2 * Math.min(centerX, imageWidth - centerX);
        float maxHeight = (dragging & TOP) != 0 ? r.bottom
                : (dragging & BOTTOM) != 0 ? imageHeight - r.top
                : 2 * Math.min(centerY, imageHeight - centerY);
        // The width cap is applied first, then the height cap; the height step only shrinks, so
        // both limits hold afterwards.
        if (width > maxWidth) {
            width = maxWidth;
            height = width / ratio;
        }
        if (height > maxHeight) {
            height = maxHeight;
            width = height * ratio;
        }

        // The anchor is the edge opposite the dragged one, or the centre when that direction was
        // not dragged.
        float left = (dragging & LEFT) != 0 ? r.right - width
                : (dragging & RIGHT) != 0 ? r.left
                : centerX - width / 2;
        float top = (dragging & TOP) != 0 ? r.bottom - height
                : (dragging & BOTTOM) != 0 ? r.top
                : centerY - height / 2;
        r.set(left, top, left + width, top + height);
    }

    private static float clamp(float value, float min, float max) {
        // When min is greater than max, the result is min.
        return Math.max(min, Math.min(max, value));
    }
}
