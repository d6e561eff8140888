/*
 * A plain mutable holder whose fields mirror the parameters of CropImageView's startCrop,
 * setCropRect and setRotatedDegrees; nothing here checks their ranges. With the defaults,
 * RESIZE_INSIDE has no effect, because startCrop only resizes when both reqWidth and reqHeight are
 * above 0.
 */
package com.ralrodor.screen.shot.capture.crop_image;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

/**
 * Settings for a crop made with {@link CropImageView}: where the result goes, its size limit and
 * encoding, and an optional preset crop window and rotation.
 */
public class CropImageOptions {

    /** Where the cropped image is written; null means the caller picks the URI. */
    public Uri outputUri = null;

    /** Largest width of the result in pixels; 0 means no limit. */
    public int reqWidth = 0;

    /** Largest height of the result in pixels; 0 means no limit. */
    public int reqHeight = 0;

    /** How reqWidth and reqHeight are applied. */
    public CropImageView.RequestSizeOptions reqSizeMode = CropImageView.RequestSizeOptions.RESIZE_INSIDE;

    /**
     * Passed on to Bitmap.compress; JPEG has no alpha channel, so transparent parts of a source
     * come out opaque.
     */
    public Bitmap.CompressFormat outputFormat = Bitmap.CompressFormat.JPEG;

    /** Compression quality, 0 to 100. */
    public int outputQuality = 90;

    /** Crop window to show once the image is loaded, in image pixels; null keeps the default. */
    public Rect cropRect = null;

    /** Rotation to show once the image is loaded, in degrees; -1 means none. */
    public int rotationDegrees = -1;
}
