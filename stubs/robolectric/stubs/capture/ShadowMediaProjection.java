/*
 * Fakes screen capture for tests by painting a static bitmap, chosen beforehand, once into the
 * surface given to createVirtualDisplay, after clearing it and scaling the bitmap to the requested
 * size, while DisplayManager makes the display itself.
 */
package stubs.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the system mirroring the device screen into a MediaProjection's virtual display.
 * The "screen" is a bitmap the test chooses with {@link #setScreen}; creating a virtual display
 * draws it once into the display's surface, so an ImageReader behind that surface gets one frame.
 * stop() is the platform's own and needs no stand-in.
 */
@Implements(MediaProjection.class)
public class ShadowMediaProjection {

    private static Bitmap screen;

    /**
     * Sets what the screen shows; null (the initial value) gives a blank frame. Robolectric does
     * not reset a custom shadow's static state, so the screen stays set for later tests in the
     * same run until it is set again.
     */
    public static void setScreen(Bitmap bitmap) {
        screen = bitmap;
    }

    /**
     * Makes the virtual display through DisplayManager, then draws the screen into the surface as
     * one whole frame, scaled to width x height when its size differs. Unlike the platform it does
     * not require a registered MediaProjection.Callback, and the display's callback gets no calls.
     */
    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi,
                                                  int flags, Surface surface,
                                                  VirtualDisplay.Callback callback,
                                                  Handler handler) {
        DisplayManager displayManager = (DisplayManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DISPLAY_SERVICE);
        VirtualDisplay display = displayManager.createVirtualDisplay(name, width, height, dpi,
                surface, flags, callback, handler);
        if (surface != null) {
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (screen != null) {
                canvas.drawBitmap(screen, null, new Rect(0, 0, width, height), null);
            }
            surface.unlockCanvasAndPost(canvas);
        }
        return display;
    }
}
