/*
 * Tests MediaStoreHelper against the providers registered by AppHost.providers(). insertBitmap
 * must write a JPEG row whose name and dates come from the given time, and that row must show up
 * on the creations screen. deleteMedia must remove one row and its file while leaving other rows
 * alone, and return null both after a normal delete and when the provider throws
 * SecurityException. column() reads a row's DATA path and is how the tests find the backing file
 * and confirm a row is gone.
 */
package com.ralrodor.screen.shot.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrodor.screen.shot.capture.activities.CreationsDisplay;
import com.ralrodor.screen.shot.capture.media.Media;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;

import app.capture.MediaStoreHelper;
import stubs.media.MediaProviderStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaStoreHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void insertedBitmapIsAJpegInTheCreationsBucket() throws Exception {
        AppHost.providers();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(20, 180, 60));
        // The time 1234 ms drives three columns: DISPLAY_NAME "1234.jpg", DATE_TAKEN 1234, and
        // DATE_ADDED 1, because it is stored in seconds and 1234 / 1000 rounds down to 1.
        Uri uri = MediaStoreHelper.insertBitmap(context, bitmap, 1234L);

        String[] columns = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.DATE_TAKEN,
                MediaStore.MediaColumns.DATE_ADDED};
        try (Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null)) {
            // The message names both ways the new row could be missing from a plain query.
            assertTrue("row is missing or still pending", cursor.moveToFirst());
            assertEquals("1234.jpg", cursor.getString(0));
            assertEquals("image/jpg", cursor.getString(1));
            assertEquals("Screenshot Capture", cursor.getString(2));
            assertEquals(1234L, cursor.getLong(3));
            assertEquals("seconds", 1L, cursor.getLong(4));
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Bitmap saved = BitmapFactory.decodeStream(in);
            assertEquals(40, saved.getWidth());
            assertEquals(30, saved.getHeight());
            // Samples the centre pixel (20, 15) of the decoded 40 x 30 image against the fill
            // colour.
            BubbleServiceTest.assertColor(Color.rgb(20, 180, 60), saved.getPixel(20, 15));
        }

        // My creations lists what the bubble saves.
        CreationsDisplay creations = Robolectric.buildActivity(CreationsDisplay.class).setup().get();
        RecyclerView grid = creations.findViewById(R.id.grid_view);
        // The grid has no adapter yet when setup() returns, so the main looper is idled every 30
        // ms until one appears or 5 s pass; the grid must then hold exactly the one inserted
        // image.
        long deadline = System.currentTimeMillis() + 5000;
        while (grid.getAdapter() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    @Test
    public void deleteMediaRemovesRowAndFile() {
        AppHost.providers();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // kept is a second row that must survive the delete of uri.
        Uri kept = MediaStoreHelper.insertBitmap(context, bitmap, 1L);
        Uri uri = MediaStoreHelper.insertBitmap(context, bitmap, 2L);
        File file = new File(column(uri));
        assertTrue(file.exists());

        Media media = new Media();
        media.setUri(uri.toString());
        // The media id is taken from the last path segment of the content Uri.
        media.setId(Long.parseLong(uri.getLastPathSegment()));
        // A null result is what the test expects after a delete that went through with nothing
        // left to confirm.
        assertNull(MediaStoreHelper.deleteMedia(context, media));
        assertNull(column(uri));
        assertFalse(file.exists());
        assertTrue(new File(column(kept)).exists());

        // A provider that refuses with a plain SecurityException: nothing to confirm, no crash.
        Robolectric.setupContentProvider(RefusingProvider.class, "refusing");
        media.setUri("content://refusing/images/1");
        assertNull(MediaStoreHelper.deleteMedia(context, media));
    }

    /**
     * Inherits everything from MediaProviderStandIn except delete, which always throws
     * SecurityException.
     */
    public static class RefusingProvider extends MediaProviderStandIn {
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new SecurityException("not yours");
        }
    }

    /**
     * Returns the DATA path of the row at uri, or null when the query finds no row.
     */
    private String column(Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
