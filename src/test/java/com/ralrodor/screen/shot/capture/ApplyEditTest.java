/*
 * Covers saving an edit. The editor's Apply writes the filtered image back over the opened
 * screenshot's MediaStore row and hands it to the share screen, and MediaStoreHelper.updateBitmap
 * replaces an existing image in place. The editor test reuses EditorOpenTest's open, click and
 * assertNear helpers and its shot and bubble fields, plus FiltersTest.choose to pick a filter.
 * Native graphics mode gives real pixel data to compare.
 */
package com.ralrodor.screen.shot.capture;

import static com.ralrodor.screen.shot.capture.EditorOpenTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import app.capture.MediaStoreHelper;
import com.ralrodor.screen.shot.capture.activities.CaptureImageEditActivity;
import com.ralrodor.screen.shot.capture.activities.MyShareActivity;
import com.ralrodor.screen.shot.capture.media.Media;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApplyEditTest {

    /**
     * Decodes whatever image bytes the content resolver serves for the URI and closes the stream
     * afterwards, so checks see what was actually stored rather than an in-memory bitmap.
     */
    static Bitmap read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void applySavesTheEditedImageOverTheShotOpensItsShareScreenAndStopsTheBubble() throws Exception {
        CaptureImageEditActivity a = open(200, 100, true);
        click(a, R.id.effects_view);
        // Filter 3 is chosen and confirmed with save_filterImage before Apply, so the bitmap Apply
        // writes is the filtered one.
        FiltersTest.choose(a, 3);
        click(a, R.id.save_filterImage);
        click(a, R.id.apply);

        Bitmap saved = read(shot);
        assertEquals(320, saved.getWidth());
        assertEquals(160, saved.getHeight());
        // Subtraction binds tighter than |, so the expected value is the colour's complement with
        // alpha forced opaque; for 0xFF0000FF that is 0x00FFFF00 | 0xFF000000 = 0xFFFFFF00.
        assertNear(0xFFFFFFFF - BLUE | 0xFF000000, saved.getPixel(40, 80));
        assertNear(0xFFFFFFFF - RED | 0xFF000000, saved.getPixel(280, 80));
        // After Apply the share screen must receive isFrom and the screenshot's URI inside the
        // Media extra, the editor must finish, and the bubble service must stop itself.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MyShareActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getBooleanExtra("isFrom", false));
        assertEquals(shot.toString(), ((Media) share.getParcelableExtra("media_object")).getUri());
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(bubble).isStoppedBySelf());
    }

    @Test
    public void updateBitmapRewritesTheRowItNamesAndNoOther() throws Exception {
        AppHost.providers();
        Application app = RuntimeEnvironment.getApplication();
        Bitmap first = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        first.eraseColor(Color.RED);
        Uri uri = MediaStoreHelper.insertBitmap(app, first, 1000L);
        Bitmap second = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        second.eraseColor(Color.BLUE);
        // The update must return the URI it was given and replace the pixels, size included, under
        // that same row.
        assertEquals(uri, MediaStoreHelper.updateBitmap(app, second, uri, 2000L));
        Bitmap saved = read(uri);
        assertEquals(60, saved.getWidth());
        assertNear(Color.BLUE, saved.getPixel(30, 30));
        // Exactly one row afterwards shows the update rewrote the existing row instead of
        // inserting a second one.
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        // An id with no matching row makes updateBitmap return null.
        assertNull(MediaStoreHelper.updateBitmap(app, second, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "99"), 3000L));
    }
}
