/*
 * Loads a bitmap from a URI in two passes. The first reads only the dimensions to choose a
 * power-of-two sample size against the screen, and the second decodes at that size. Any failure,
 * an OutOfMemoryError included, becomes a null result.
 */
package bitmaps;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.InputStream;

/**
 * Decodes images from content: and file: URIs for the editor.
 */
public final class BitmapLoader {

    private BitmapLoader() {
    }

    /**
     * Decodes the image at uri as an ARGB_8888 bitmap, or returns null if it cannot be read or
     * decoded. An image larger than the screen is subsampled by the largest power of two that
     * still leaves it at least as wide or as tall as the screen.
     */
    public static Bitmap load(Context context, Uri uri) {
        try {
            final ContentResolver resolver = context.getContentResolver();
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Bounds-only pass: decodeStream allocates no pixels and only fills outWidth and
            // outHeight.
            try (InputStream in = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int sample = 1;
            // Keeps doubling while one more halving would still reach the screen's width or
            // height. For example, a 4000x3000 image on a 1080x1920 screen stops at 2, which gives
            // 2000x1500.
            while (options.outWidth / (sample * 2) >= metrics.widthPixels
                    || options.outHeight / (sample * 2) >= metrics.heightPixels) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap;
            // The first stream has already been consumed, so the URI is opened again for the real
            // decode.
            try (InputStream in = resolver.openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            // inPreferredConfig is only a preference, so a bitmap in any other config is copied to
            // ARGB_8888.
            if (bitmap != null && bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            }
            return bitmap;
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }
}
