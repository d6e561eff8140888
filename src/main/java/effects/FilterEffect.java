/*
 * Applies the editor's colour filters to a bitmap. apply copies the source and reads every pixel
 * into an int array. For each pixel, the chosen Effect computes new red, green and blue values
 * while the alpha byte is kept, and the array is then written back into the copy. Effects are
 * built once in a static table by the rgb and mono helpers. The enum ordinal minus one picks the
 * table entry, so the enum and the table must stay the same length and in the same order.
 */
package effects;

import android.graphics.Bitmap;

/**
 * The editor's colour filters. Each filter maps every pixel through a colour matrix and may then
 * posterize the result to a few levels per channel.
 */
public final class FilterEffect {

    /**
     * The filters in the order the editor lists them. Normal leaves the image as it is.
     */
    public enum Type {
        /**
         * Ordinal 0 is Normal, which has no table entry; Filter1 at ordinal 1 maps to EFFECTS[0].
         */
        Normal, Filter1, Filter2, Filter3, Filter4, Filter5, Filter6, Filter7, Filter8, Filter9,
        Filter10, Filter11, Filter12, Filter13, Filter14, Filter15, Filter16, Filter17, Filter18,
        Filter19, Filter20
    }

    /**
     * Effects of Filter1..Filter20, in order.
     */
    private static final Effect[] EFFECTS = {
            mono(1, 1, 1, 0, 0, 0),                                    // Filter1: grayscale
            rgb(.393, .769, .189, 0, .349, .686, .168, 0, .272, .534, .131, 0), // Filter2: sepia
            rgb(-1, 0, 0, 255, 0, -1, 0, 255, 0, 0, -1, 255),         // Filter3: invert
            rgb(1.2, 0, 0, 15, 0, 1.05, 0, 5, 0, 0, .8, 0),           // Filter4: warm
            rgb(.8, 0, 0, 0, 0, 1.05, 0, 5, 0, 0, 1.25, 20),          // Filter5: cool
            rgb(1.6, 0, 0, -77, 0, 1.6, 0, -77, 0, 0, 1.6, -77),      // Filter6: high contrast
            rgb(.65, 0, 0, 70, 0, .65, 0, 70, 0, 0, .65, 70),         // Filter7: fade
            rgb(.5, .4, .1, 40, .3, .55, .1, 25, .2, .3, .25, 10),    // Filter8: vintage
            rgb(0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 0),                  // Filter9: red and blue swapped
            rgb(0, 1, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0),                  // Filter10: channels rotated
            rgb(1.787, -.715, -.072, 0, -.213, 1.285, -.072, 0, -.213, -.715, 1.928, 0), // Filter11: vivid
            rgb(1, 0, 0, 60, 0, 1, 0, 60, 0, 0, 1, 60),               // Filter12: bright
            rgb(.6, 0, 0, 0, 0, .6, 0, 0, 0, 0, .6, 0),               // Filter13: dark
            mono(1, .75, .8, 50, 0, 20),                              // Filter14: rose monochrome
            rgb(.9, 0, 0, 0, 0, 1.3, 0, 10, 0, 0, .9, 0),             // Filter15: green boost
            mono(.4, .7, 1, 0, 20, 60),                               // Filter16: cyanotype
            mono(.2, 1.5, .2, 0, -40, 0),                             // Filter17: night vision
            rgb(1.1, 0, 0, -10, 0, 1.2, -.1, 0, .1, 0, .7, 40),       // Filter18: cross-process
            rgb(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0).posterize(4),     // Filter19: posterize
            mono(1, 1, 1, 0, 0, 0).posterize(2),                      // Filter20: black and white
    };

    /**
     * Only static members; no instance is created.
     */
    private FilterEffect() {
    }

    /**
     * Returns a new ARGB_8888 bitmap holding src with the type's effect; src is left untouched.
     * For Normal the copy is unchanged.
     */
    public static Bitmap apply(Bitmap src, Type type) {
        // Copying with mutable set to true gives a writable ARGB_8888 bitmap whatever the source's
        // config, so setPixels below works on it.
        final Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        if (type == Type.Normal) {
            return out;
        }
        // Example: Filter3 has ordinal 3 and takes EFFECTS[2], the invert matrix.
        final Effect effect = EFFECTS[type.ordinal() - 1];
        final int w = out.getWidth();
        final int h = out.getHeight();
        final int[] pixels = new int[w * h];
        // Rows are read with stride w, so pixels[y * w + x] is the pixel at (x, y).
        out.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            final int c = pixels[i];
            // Unpacks a packed ARGB int: red is bits 16 to 23, green bits 8 to 15, blue bits 0 to
            // 7.
            final int r = (c >> 16) & 0xFF;
            final int g = (c >> 8) & 0xFF;
            final int b = c & 0xFF;
            // The original alpha is kept. Each channel value is already limited to 0..255, so the
            // shifted values never overlap.
            pixels[i] = (c & 0xFF000000)
                    | effect.channel(0, r, g, b) << 16
                    | effect.channel(1, r, g, b) << 8
                    | effect.channel(2, r, g, b);
        }
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Three rows (new red, green, blue), each the weights of the old red, green and blue plus an
     * offset in 0..255.
     */
    private static Effect rgb(double... m) {
        // The array is kept as given: twelve values, row by row. posterize can be chained on the
        // returned Effect.
        return new Effect(m);
    }

    /**
     * Luminance scaled per channel and shifted by an offset: a tinted monochrome.
     */
    private static Effect mono(double sr, double sg, double sb, double or, double og, double ob) {
        // Each output row is the luminance weights .299, .587 and .114, scaled by that channel's
        // factor, so all three channels follow one grey value. Example: grayscale, mono(1, 1, 1,
        // 0, 0, 0), turns pure red (255, 0, 0) into about 76 in every channel.
        return rgb(.299 * sr, .587 * sr, .114 * sr, or,
                .299 * sg, .587 * sg, .114 * sg, og,
                .299 * sb, .587 * sb, .114 * sb, ob);
    }

    /**
     * One filter: a 3x4 colour matrix and the number of posterize levels (0 for none).
     */
    private static final class Effect {
        /**
         * Twelve entries: indices 0 to 3 make the new red, 4 to 7 the new green and 8 to 11 the
         * new blue. The fourth entry of each row is the offset.
         */
        private final double[] m;
        /**
         * Zero or one means no posterizing, because channel only quantizes when levels is above 1.
         */
        private int levels;

        Effect(double[] m) {
            this.m = m;
        }

        /**
         * Sets the level count on this same Effect and returns it, so the call can be chained
         * inside the table initializer.
         */
        Effect posterize(int levels) {
            this.levels = levels;
            return this;
        }

        /**
         * The new value (0..255) of channel row for a pixel with the given red, green and blue.
         */
        int channel(int row, int r, int g, int b) {
            final int k = row * 4;
            // The weighted sum plus offset can fall outside 0..255, so it is clamped next. For
            // example, high contrast gives 1.6 * 255 - 77 = 331 for a full channel.
            double v = m[k] * r + m[k + 1] * g + m[k + 2] * b + m[k + 3];
            v = Math.max(0, Math.min(255, v));
            if (levels > 1) {
                // Quantizes to evenly spaced values from 0 to 255. With 4 levels the step is 85,
                // so 100 becomes round(1.18) * 85 = 85 and 200 becomes round(2.35) * 85 = 170.
                // With 2 levels, values below 127.5 become 0 and the rest 255.
                final double step = 255.0 / (levels - 1);
                v = Math.round(v / step) * step;
            }
            // Rounded after clamping and quantizing, so the result is a whole number from 0 to 255
            // that fits one byte.
            return (int) Math.round(v);
        }
    }
}
