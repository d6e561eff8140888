/*
 * Wraps Robolectric's reader surface so that drawing lands in one frame bitmap, which is kept from
 * frame to frame. Each image the reader sets up gets its own copy of that bitmap, and posting
 * still goes to Robolectric's own surface.
 */
package stubs.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;

/**
 * Stands in for the buffer queue behind an ImageReader's surface, keeping the pixels drawn on it.
 * It extends Robolectric's LEGACY ShadowImageReader, which only counts frames, and is used in every
 * graphics mode: Robolectric's NATIVE ImageReader never returns from acquireLatestImage. Here the
 * surface draws into a bitmap the reader's size, and each acquired image takes a copy of it for
 * {@link ShadowFrameImage} to hand out as planes. Drawing changes real pixels only in NATIVE
 * graphics mode; under LEGACY the frame stays blank.
 */
@Implements(ImageReader.class)
public class ShadowFrameImageReader extends ShadowImageReader {

    @RealObject
    private ImageReader reader;

    private Surface surface;
    private Bitmap frame;

    @Implementation
    @Override
    protected Surface nativeGetSurface() {
        if (surface == null) {
            surface = new FrameSurface(super.nativeGetSurface());
        }
        return surface;
    }

    @Implementation(minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE, methodName = "nativeImageSetup")
    @Override
    protected int nativeImageSetupFromU(Image image) {
        int result = super.nativeImageSetupFromU(image);
        if (result == 0) {
            ShadowFrameImage shadowImage = Shadow.extract(image);
            shadowImage.setFrame(frame.copy(Bitmap.Config.ARGB_8888, false));
        }
        return result;
    }

    /** Draws into the frame bitmap; posting passes the frame on to Robolectric's surface. */
    private class FrameSurface extends Surface {
        private final Surface queue;

        FrameSurface(Surface queue) {
            this.queue = queue;
        }

        @Override
        public Canvas lockCanvas(Rect inOutDirty) {
            if (frame == null) {
                frame = Bitmap.createBitmap(reader.getWidth(), reader.getHeight(),
                        Bitmap.Config.ARGB_8888);
            }
            return new Canvas(frame);
        }

        @Override
        public Canvas lockHardwareCanvas() {
            return lockCanvas(null);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            queue.unlockCanvasAndPost(canvas);
        }
    }
}
