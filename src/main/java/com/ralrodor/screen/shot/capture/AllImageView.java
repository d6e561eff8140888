/*
 * Shows filtered versions of a base bitmap and layers colour adjustments over them through the
 * view's colour filter, without changing pixels. process runs a FilterEffect off the main thread
 * and sets the result as the image. Each of the four setters stores one value and rebuilds a
 * single ColorMatrix from all four, so the adjustments survive filter changes and always apply in
 * the same order.
 */
package com.ralrodor.screen.shot.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import effects.FilterEffect;
import effects.FilterEffect.Type;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The editor's image. It shows a base bitmap with one of the FilterEffect filters, and draws it
 * through a colour filter for the brightness, contrast, saturation and hue adjustments.
 */
public class AllImageView extends AppCompatImageView {

    private Context interfaceContext;

    /**
     * Starts at Normal; process replaces it before the filter runs.
     */
    private Type type = Type.Normal;

    /**
     * Adjustments as the editor passes them, each in -100..100 (hue in degrees).
     */
    private float bright, contrast, saturation, hue;

    public AllImageView(Context context) {
        super(context);
    }

    public AllImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the context the view reports to.
     */
    public void setInterfaceContext(Context context) {
        this.interfaceContext = context;
    }

    /**
     * Sets the current filter type.
     */
    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Sets type and shows base with that filter. The filter runs on a computation thread and the
     * result is shown on the main thread; base itself is not modified. The observer gets
     * onSubscribe at once, then onNext (the type's name) and onComplete after the result is
     * shown, or onError with what failed, an OutOfMemoryError included.
     */
    public void process(final Bitmap base, final Type type, Observer<String> observer) {
        setType(type);
        // Errors from FilterEffect.apply are caught here so they reach the observer through
        // onError. tryOnError drops the error instead of raising it elsewhere if the observer has
        // already disposed.
        Observable.<Bitmap>create(emitter -> {
            try {
                emitter.onNext(FilterEffect.apply(base, type));
                emitter.onComplete();
            } catch (Throwable t) {
                emitter.tryOnError(t);
            }
        })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .map(result -> {
                    setImageBitmap(result);
                    return type.name();
                })
                .subscribe(observer);
    }

    /**
     * Brightness: adds value to each colour channel (0..255 scale).
     */
    public void setBright(float value) {
        bright = value;
        updateColorFilter();
    }

    /**
     * Contrast: scales the channels around mid grey by 1 + value / 100.
     */
    public void setContrast(float value) {
        contrast = value;
        updateColorFilter();
    }

    /**
     * Saturation: 1 + value / 100 times the normal saturation (-100 is grey, 100 is double).
     */
    public void setSaturation(float value) {
        saturation = value;
        updateColorFilter();
    }

    /**
     * Hue: rotates the hue by value degrees.
     */
    public void setHue(float value) {
        hue = value;
        updateColorFilter();
    }

    /**
     * Puts the four adjustments on the view as one colour filter: contrast and brightness first,
     * then saturation, then hue.
     */
    private void updateColorFilter() {
        // Example: contrast 50 gives scale 1.5 and offset 128 * -0.5 = -64. A channel value of 128
        // stays 128, while 200 becomes 236, and bright then shifts every channel further.
        final float scale = 1 + contrast / 100f;
        final float offset = 128 * (1 - scale) + bright;
        final ColorMatrix matrix = new ColorMatrix(new float[]{
                scale, 0, 0, 0, offset,
                0, scale, 0, 0, offset,
                0, 0, scale, 0, offset,
                0, 0, 0, 1, 0});
        final ColorMatrix saturationMatrix = new ColorMatrix();
        // Saturation -100 passes 0 (fully grey), and 0 passes 1 (unchanged).
        saturationMatrix.setSaturation(1 + saturation / 100f);
        // postConcat applies its argument after the current matrix, which gives the order contrast
        // and brightness, then saturation, then hue.
        matrix.postConcat(saturationMatrix);
        matrix.postConcat(hueMatrix(hue));
        setColorFilter(new ColorMatrixColorFilter(matrix));
    }

    /**
     * Hue rotation by degrees that keeps luminance.
     */
    private static ColorMatrix hueMatrix(float degrees) {
        final double radians = Math.toRadians(degrees);
        final float cos = (float) Math.cos(radians);
        final float sin = (float) Math.sin(radians);
        // At 0 degrees cos is 1 and sin is 0. Each diagonal entry becomes l + (1 - l) = 1 and the
        // off-diagonal terms cancel to 0, which leaves the identity.
        final float lr = 0.213f, lg = 0.715f, lb = 0.072f;
        return new ColorMatrix(new float[]{
                lr + cos * (1 - lr) - sin * lr, lg - cos * lg - sin * lg, lb - cos * lb + sin * (1 - lb), 0, 0,
                lr - cos * lr + sin * 0.143f, lg + cos * (1 - lg) + sin * 0.140f, lb - cos * lb - sin * 0.283f, 0, 0,
                lr - cos * lr - sin * (1 - lr), lg - cos * lg + sin * lg, lb + cos * (1 - lb) + sin * lb, 0, 0,
                0, 0, 0, 1, 0});
    }
}
