/*
 * Grants a MediaProjection for any RESULT_OK result that carries an Intent, backed by a null proxy
 * rather than a token issued by the system.
 */
package stubs.capture;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the system's screen-capture service behind MediaProjectionManager, which the
 * Robolectric host does not have. createScreenCaptureIntent needs no stand-in: the platform code
 * already builds the consent Intent under Robolectric.
 */
@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {

    /**
     * A projection for a granted consent result (RESULT_OK with data), null otherwise, as on the
     * platform. Unlike the platform, any non-null data is accepted: the consent token the system
     * would put in it does not exist here. The projection's link to the system does nothing.
     */
    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            return null;
        }
        return new MediaProjection(RuntimeEnvironment.getApplication(),
                ReflectionHelpers.createNullProxy(IMediaProjection.class));
    }
}
