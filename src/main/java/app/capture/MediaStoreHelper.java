/*
 * Uses one path on Android R and later and another on older releases. On R and later, the image
 * row is marked pending, the JPEG bytes are streamed in through the content resolver, and the row
 * is then marked not pending. On older releases, the JPEG is written to a file in the public
 * Pictures folder and the row's DATA column points to that file. Deletion either deletes a single
 * row directly or builds one system delete request for several items.
 */
package app.capture;

import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.ralrodor.screen.shot.capture.media.Media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes bitmaps as JPEGs under Pictures/Screenshot Capture, the bucket that My creations reads,
 * and deletes media. No method throws: failures print a stack trace and return null.
 */
public class MediaStoreHelper {

    /**
     * Returns null when the delete succeeds or fails in a way the user cannot resolve. A non-null
     * sender is for the caller to launch so the user can grant access. The selection matches the
     * row by its id within the item's own URI.
     */
    public static IntentSender deleteMedia(Context activity, Media media) {
        IntentSender intentSender = null;
        try {

            activity.getContentResolver().delete(
                    Uri.parse(media.getUri()),
                    MediaStore.Files.FileColumns._ID + "=?",
                    new String[]{
                            String.valueOf(media.getId())
                    }
            );

        } catch (SecurityException e) {
            // Below Q, and for a plain SecurityException, the exception is swallowed and null is
            // returned.
            if (VersionUtils.isQOrLater() && e instanceof RecoverableSecurityException) {
                RecoverableSecurityException recoverableSecurityException = (RecoverableSecurityException) e;
                // The sender comes from the exception's user action, the prompt that lets the user
                // allow access to this item.
                intentSender = recoverableSecurityException.getUserAction().getActionIntent().getIntentSender();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intentSender;
    }

    /**
     * Builds a single delete request covering every given item and returns its sender, or null if
     * building it throws an exception. MediaStore.createDeleteRequest exists only on Android R and
     * later, so callers must check the release first.
     */
    public static IntentSender createDeleteRequest(Context context, List<Media> mediaList) {
        try {
            List<Uri> uris = new ArrayList<>();
            for (Media media : mediaList) {
                uris.add(Uri.parse(media.getUri()));
            }
            PendingIntent editPendingIntent = MediaStore.createDeleteRequest(context.getContentResolver(), uris);
            return editPendingIntent.getIntentSender();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rewrites the image behind an existing savedUri with a fresh JPEG and returns savedUri, or
     * null on failure. currentTimeMillis feeds both the name and the times: 12345678 gives the
     * name 12345678.jpg and added and modified times of 12345 seconds.
     */
    public static Uri updateBitmap(Context context, Bitmap bitmap, Uri savedUri, long currentTimeMillis) {
        try {
            ContentResolver contentResolver = context.getContentResolver();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                File relativePath = new File(Environment.DIRECTORY_PICTURES, "Screenshot Capture");
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, currentTimeMillis + ".jpg");
                values.put(MediaStore.Images.Media.DATE_ADDED, currentTimeMillis / 1000);
                values.put(MediaStore.Images.Media.DATE_TAKEN, currentTimeMillis);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
                values.put(MediaStore.Images.Media.DATE_MODIFIED, currentTimeMillis / 1000);
                // The trailing separator gives a value such as Pictures/Screenshot Capture/.
                values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath + File.separator);
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
                try {

                    // Mode "wt" truncates, so when the new JPEG is shorter, no bytes of the old
                    // image remain after it.
                    OutputStream outputStream = contentResolver.openOutputStream(savedUri, "wt");
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                    outputStream.flush();
                    outputStream.close();
                    // Only IS_PENDING = 0 reaches the row in this branch, so the row's existing
                    // name, dates and path stay unchanged.
                    values.clear();
                    values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    contentResolver.update(savedUri, values, null, null);
                    new MediaScanNotifier(context, savedUri.toString());
                    return savedUri;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {

                // Before R the file goes straight into the public Pictures folder, and mkdirs
                // creates the folder on first use.
                File downLoadsDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshot Capture");
                if (!downLoadsDirectory.exists()) {
                    downLoadsDirectory.mkdirs();
                }
                String file_name = currentTimeMillis + ".jpg";
                // The file name is the timestamp, so two saves within the same millisecond write
                // to the same file.
                File desFile = new File(downLoadsDirectory, file_name);
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA,
                        desFile.getAbsolutePath());
                values.put(MediaStore.Images.Media.DISPLAY_NAME, currentTimeMillis + ".jpg");
                values.put(MediaStore.Images.Media.DATE_ADDED, currentTimeMillis / 1000);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
                values.put(MediaStore.Images.Media.DATE_MODIFIED, currentTimeMillis / 1000);
                try {
                    OutputStream outputStream = new FileOutputStream(desFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                    // On this path the row's DATA column is pointed at the new timestamped file;
                    // the previous file is not removed here.
                    contentResolver.update(savedUri, values, null, null);
                    outputStream.flush();
                    outputStream.close();
                    // The scanner gets the absolute file path so that it indexes the file just
                    // written.
                    new MediaScanNotifier(context, desFile.getAbsolutePath());
                    return savedUri;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Creates a new media row and a JPEG for the bitmap and returns the new content URI, or null
     * if any step fails.
     */
    public static Uri insertBitmap(Context context, Bitmap bitmap, long currentTimeMillis) {
        try {
            ContentResolver contentResolver = context.getContentResolver();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                File relativePath = new File(Environment.DIRECTORY_PICTURES, "Screenshot Capture");
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, currentTimeMillis + ".jpg");
                values.put(MediaStore.Images.Media.DATE_ADDED, currentTimeMillis / 1000);
                values.put(MediaStore.Images.Media.DATE_TAKEN, currentTimeMillis);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
                values.put(MediaStore.Images.Media.DATE_MODIFIED, currentTimeMillis / 1000);
                values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath + File.separator);
                // The pending flag keeps other apps from seeing the row until the bytes are
                // written; it is cleared after the stream closes.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
                Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                try {
                    OutputStream outputStream = contentResolver.openOutputStream(uri);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                    outputStream.flush();
                    outputStream.close();
                    values.clear();
                    values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    contentResolver.update(uri, values, null, null);
                    new MediaScanNotifier(context, uri.toString());
                    return uri;
                } catch (IOException e) {
                    e.printStackTrace();
                    // The pending row holds no image, so it is dropped.
                    contentResolver.delete(uri, null, null);
                }
            } else {

                File downLoadsDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshot Capture");
                if (!downLoadsDirectory.exists()) {
                    downLoadsDirectory.mkdirs();
                }
                String file_name = currentTimeMillis + ".jpg";
                File desFile = new File(downLoadsDirectory, file_name);
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA,
                        desFile.getAbsolutePath());
                values.put(MediaStore.Images.Media.DISPLAY_NAME, currentTimeMillis + ".jpg");
                values.put(MediaStore.Images.Media.DATE_ADDED, currentTimeMillis / 1000);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
                values.put(MediaStore.Images.Media.DATE_MODIFIED, currentTimeMillis / 1000);
                Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                try {
                    OutputStream outputStream = new FileOutputStream(desFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                    // The same values are written again, after the JPEG has been compressed into
                    // the file.
                    contentResolver.update(uri, values, null, null);
                    outputStream.flush();
                    outputStream.close();
                    new MediaScanNotifier(context, desFile.getAbsolutePath());
                    return uri;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


}
