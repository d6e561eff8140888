/*
 * ShadowFrameImageReader passes each image its frame through setFrame, and getPlanes builds the
 * padded plane on first use and then keeps it.
 */
package stubs.capture;

import android.graphics.Bitmap;
import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;

/**
 * Stands in for the graphics buffer behind an image acquired from an ImageReader: one plane for the
 * reader's RGBA_8888 format, holding the frame {@link ShadowFrameImageReader} copied when the image
 * was acquired. Rows are padded as on a device: pixelStride is 4 and rowStride is the smallest
 * multiple of 64 bytes greater than width * 4, so every row ends in zero bytes. Each pixel's four
 * bytes are the bitmap's own, the layout Bitmap.copyPixelsFromBuffer reads for ARGB_8888: R, G, B,
 * A on a device, but B, G, R, A under Robolectric's NATIVE graphics, so the app's own decoding gets
 * exactly the frame's pixels back. Width, height, format and close() are Robolectric's (the
 * reader's size and format).
 */
@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowFrameImage extends ShadowImageReader.ShadowSurfaceImage {

    private Bitmap frame;
    private Image.Plane[] planes;

    void setFrame(Bitmap frame) {
        this.frame = frame;
    }

    @Implementation
    protected Image.Plane[] getPlanes() {
        // A real image throws IllegalStateException once it is closed, but this shadow still
        // returns the planes.
        if (planes == null) {
            planes = new Image.Plane[]{new FramePlane(frame)};
        }
        return planes.clone();
    }

    private static class FramePlane extends Image.Plane {
        private final int rowStride;
        private final ByteBuffer buffer;

        FramePlane(Bitmap frame) {
            int width = frame.getWidth();
            int height = frame.getHeight();
            rowStride = (width * 4 / 64 + 1) * 64;
            ByteBuffer pixels = ByteBuffer.allocate(width * height * 4);
            frame.copyPixelsToBuffer(pixels);
            buffer = ByteBuffer.allocateDirect(rowStride * height);
            for (int y = 0; y < height; y++) {
                buffer.position(y * rowStride);
                buffer.put(pixels.array(), y * width * 4, width * 4);
            }
            buffer.rewind();
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 4;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
