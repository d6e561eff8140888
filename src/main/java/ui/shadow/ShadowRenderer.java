/*
 * Paints soft shadow bands with gradients of one base color, fading from a darker alpha to fully
 * transparent. drawEdge fills a rectangle with a vertical linear gradient, and drawCorner fills an
 * arc with a radial one. Both draw under the given matrix and restore the canvas afterwards. Both
 * also modify the RectF passed in, and the gradient color and stop arrays are static, so every
 * instance rewrites them before each draw.
 */
package ui.shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

// Draws shadow gradients for edges and corners.
public class ShadowRenderer {

    private static final float[] linearStops = new float[] {0.0f, 0.5f, 1.0f};
    private static final int[] linearColors = new int[3];
    private int darkColor;
    private int mediumColor;
    private int lightColor;

    private Paint pathPaint = new Paint();
    private final Paint linearPaint;
    private final Paint radialPaint;

    /**
     * radialStops[1] and radialStops[2] are rewritten on each drawCorner call from offset and
     * radius. The first and last stops stay at 0 and 1.
     */
    private static final float[] radialStops = new float[] {0.0f, 0.0f, 0.5f, 1.0f};
    private static final int[] radialColors = new int[4];

    private final Path path = new Path();

    private final Paint colorPaint = new Paint();

    public ShadowRenderer() {
        this(Color.BLACK);
    }

    public ShadowRenderer(int color) {
        setBaseColor(color);
        pathPaint.setColor(Color.TRANSPARENT);

        radialPaint = new Paint(Paint.DITHER_FLAG);
        radialPaint.setStyle(Paint.Style.FILL);
        // This copies radialPaint after it has been configured, so the linear paint also gets
        // dithering and fill style.
        linearPaint = new Paint(radialPaint);
    }

    public void drawCorner(Canvas canvas, Matrix matrix, RectF bounds, int offset, float startAngle, float sweep) {
        // A negative sweep means the shadow lies inside the shape: the gradient darkens towards
        // the rim, and the bounds are used as given. Otherwise the wedge is recorded first, and
        // the bounds grow by offset on every side.
        final boolean drawInsideShape = sweep < 0;

        final Path arcPath = path;
        if (drawInsideShape) {

            radialColors[0] = Color.TRANSPARENT;
            radialColors[1] = lightColor;
            radialColors[2] = mediumColor;
            radialColors[3] = darkColor;
        } else {
            arcPath.rewind();
            arcPath.moveTo(bounds.centerX(), bounds.centerY());
            arcPath.arcTo(
                    bounds,
                    startAngle,
                    sweep
            );
            arcPath.close();

            // Growing the bounds after arcPath is built keeps the path at the original wedge. That
            // wedge is then clipped out, so only the ring outside it is shaded.
            bounds.inset(-offset, -offset);
            radialColors[0] = Color.TRANSPARENT;
            radialColors[1] = darkColor;
            radialColors[2] = mediumColor;
            radialColors[3] = lightColor;

        }

        float radius = bounds.width() / 2f;
        // A zero or negative radius draws nothing. The return comes before canvas.save, so no
        // restore is owed.
        if (radius <= 0) {

            return;
        }

        // The band covers the outer offset pixels of the radius. For example, radius 20 and offset
        // 8 give startRatio 0.6 and stops {0, 0.6, 0.8, 1}, so the color is transparent up to 60%
        // and runs through the three shades over the rest.
        float startRatio = 1f - ((float)offset /radius);
        radialStops[1] = startRatio;
        radialStops[2] = startRatio + ((1f - startRatio) / 2f);

        radialPaint.setShader(
                new RadialGradient(
                        bounds.centerX(),
                        bounds.centerY(),
                        radius,
                        radialColors,
                        radialStops,
                        Shader.TileMode.CLAMP
                )
        );

        canvas.save();
        canvas.concat(matrix);
        if(!drawInsideShape) {
            canvas.clipPath(arcPath, Region.Op.DIFFERENCE);
            canvas.drawPath(arcPath, pathPaint);
        }

        canvas.drawArc(bounds, startAngle, sweep, true, radialPaint);
        canvas.restore();

    }

    public void drawEdge(Canvas canvas, Matrix matrix, RectF bounds, int offset) {
        // These two steps extend the rect downward by offset and then shift it up by offset, so
        // the top moves up by offset while the bottom stays put. For example, top 0, bottom 10 and
        // offset 4 become top -4, bottom 10.
        bounds.bottom += offset;
        bounds.offset(0, -offset);
        linearColors[0] = lightColor;
        linearColors[1] = mediumColor;
        linearColors[2] = darkColor;
        // The gradient runs vertically from light at the new top to dark at the bottom, so the
        // darkest part lies along the rect's unchanged bottom edge.
        linearPaint.setShader(
                new LinearGradient(
                        bounds.left,
                        bounds.top,
                        bounds.left,
                        bounds.bottom,
                        linearColors,
                        linearStops,
                        Shader.TileMode.CLAMP
                )
        );

        canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(bounds, linearPaint);
        canvas.restore();
    }

    public Paint getColorPaint() {
        return colorPaint;
    }

    public void setBaseColor(int color) {

        // Derive the gradient colors from the base color with decreasing alpha
        darkColor = ColorUtils.setAlphaComponent(color, (int) (.27 * 255));
        // This gives dark an alpha of (int)(.27 * 255) = 68 and medium an alpha of (int)(.08 *
        // 255) = 20, with light at alpha 0. colorPaint takes the dark shade.
        mediumColor = ColorUtils.setAlphaComponent(color, (int) (.08 * 255));
        lightColor = ColorUtils.setAlphaComponent(color, 0);
        colorPaint.setColor(darkColor);
    }
}
