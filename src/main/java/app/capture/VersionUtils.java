/*
 * Android release checks: one for Q or later, and one for releases strictly after Q.
 */
package app.capture;

import android.os.Build;

public class VersionUtils {
    public static boolean isQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isAboveQ() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;
    }
}
