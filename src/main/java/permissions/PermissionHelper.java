/*
 * Picks the image-reading permission for the running Android version. If that permission is
 * already granted, the caller's action runs at once; otherwise the system request starts under a
 * fixed request code. The action is not stored. When the permission is missing it does not run
 * now, and after a grant the listener receives only the requested permission names, so the caller
 * has to run the action again itself.
 */
package permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Runs an action once the app may read the user's images, asking for that permission first when
 * it is missing. The answer comes back through the activity's onRequestPermissionsResult, which
 * hands it to handleResult.
 */
public class PermissionHelper {

    /**
     * Marks this helper's request; handleResult compares against it to tell this answer apart from
     * others delivered to the same activity.
     */
    static final int REQUEST_CODE = 5123;

    /**
     * Reading images is READ_MEDIA_IMAGES from Android 13 on and READ_EXTERNAL_STORAGE before.
     */
    static String imagePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    public static void setupActivity(Activity activity, String title) {
        activity.setTitle(title);
    }

    public static void runWithPermission(Activity activity, Runnable action) {
        String permission = imagePermission();
        // Below Android 6.0 (API 23) permissions are granted at install, so the action runs
        // straight away; checkSelfPermission exists only from that level on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            action.run();
        } else {
            // Asynchronous: nothing runs here, and the answer arrives later in the activity's
            // onRequestPermissionsResult.
            activity.requestPermissions(new String[]{permission}, REQUEST_CODE);
        }
    }

    /**
     * Answers only this helper's request: granted when every asked permission was granted,
     * denied otherwise.
     */
    public static void handleResult(Activity activity, int requestCode, String[] permissions, int[] grantResults, PermissionListener listener) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // An empty result array, as when the request is cancelled, counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            // A single result that is not granted makes the whole answer denied. Example:
            // {GRANTED, DENIED} gives false.
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            listener.onPermissionGranted(new PermissionResult(permissions));
        } else {
            listener.onPermissionDenied();
        }
    }

    public static class PermissionResult {
        public final String[] permissions;

        PermissionResult(String[] permissions) {
            this.permissions = permissions;
        }
    }

    public interface PermissionListener {
        void onPermissionGranted(PermissionResult result);
        void onPermissionDenied();
        void onPermissionUnavailable();
        void onPermissionShown();
        void onPermissionCancelled();
    }
}
