/*
 * Drives the CreationsDisplay grid against a media store seeded by put, and checks which images it
 * lists and in what order, how tall each tile is, selection by long press, and deletion through
 * its dialog or the system consent request. Each test inserts its rows before calling start, so
 * they already exist when the screen is built and fills its grid. card, shown and count then read
 * the live views, and delete drives the latest dialog. Row counts come from ShareTest.rows, and
 * the deletion tests compare them with the grid's item count.
 */
package com.ralrodor.screen.shot.capture;

import static com.ralrodor.screen.shot.capture.AppHost.idle;
import static com.ralrodor.screen.shot.capture.ShareTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrodor.screen.shot.capture.activities.CreationsDisplay;
import com.ralrodor.screen.shot.capture.activities.MyShareActivity;
import com.ralrodor.screen.shot.capture.media.Media;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CreationsDisplayTest {
    /**
     * Set by start. It stays null in a test until start has run.
     */
    private CreationsDisplay screen;

    @Before
    public void setUp() {
        // Runs before each test and before any put, since put and the screen both go through the
        // application's content resolver.
        AppHost.providers();
    }

    /** Puts a w x h JPEG (none when w is 0) in the bucket, taken at the given time; returns its id. */
    private static long put(String bucket, int w, int h, long taken) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, taken + ".jpg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, taken);
        // The relative path decides the bucket, so the same helper can fill the two bucket names
        // and the Camera folder.
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/" + bucket + "/");
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // With w of 0 the row exists but no bytes are written, which lets a test check that such
        // an entry gets no tile.
        if (w > 0) {
            try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri)) {
                Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // The new row's id is the last segment of the returned uri, for example 7 for a uri ending
        // in /7. Tests compare it with Media.getId.
        return Long.parseLong(uri.getLastPathSegment());
    }

    private void start() throws Exception {
        // setup takes the activity through create, start and resume. The grid's adapter is not
        // there yet.
        screen = Robolectric.buildActivity(CreationsDisplay.class).setup().get();
        // The adapter arrives asynchronously, so this polls for up to 4000 ms before any tile is
        // read.
        AppHost.waitFor(4000, () -> grid().getAdapter() != null);
        // Lets the grid lay out its first tiles after the adapter is set.
        idle(300);
    }

    private RecyclerView grid() {
        return screen.findViewById(R.id.grid_view);
    }

    private View card(int i) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out yet,
        // so the looper is idled before every lookup.
        idle(300);
        return grid().findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.creations_card_view);
    }

    private int shown(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private String count() {
        return ((TextView) screen.findViewById(R.id.delete_count)).getText().toString();
    }

    /** Presses Delete, then the dialog's button; returns whether the dialog had shown. */
    private boolean delete(int button) {
        screen.findViewById(R.id.delete_button).performClick();
        // The delete button shows a new dialog each time, so the latest one is the one just
        // opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean showing = dialog.isShowing();
        dialog.findViewById(button).performClick();
        idle(300);
        // This is true only when the dialog was showing before the tap and dismissed after it.
        return showing && !dialog.isShowing();
    }

    @Test
    public void gridShowsBothBucketsOldestFirstAndTapOpensShareScreen() throws Exception {
        // DATE_TAKEN gives the order a (1000), b (2000), c (3000), whatever the insertion order
        // and whichever of the two buckets each is in.
        long c = put("Screenshot Capture", 40, 80, 3000);
        long a = put("Screenshot Capture Ralrodor", 80, 40, 1000);
        long b = put("Screenshot Capture", 60, 60, 2000);
        // This row is outside both buckets, so it must not appear.
        put("Camera", 60, 60, 1500);
        // This row has no image bytes. Together with the Camera row left out, that keeps the count
        // at 3.
        put("Screenshot Capture", 0, 0, 2500);
        start();

        assertEquals(View.GONE, shown(R.id.ad_view_container));
        assertEquals(View.GONE, shown(R.id.noImage));
        assertEquals(3, grid().getAdapter().getItemCount());
        // Column width 160 (320 px screen): height = 160 * h / w.
        assertEquals(80, card(0).getLayoutParams().height);
        // b is 60 x 60, so its tile is one column high. c at 40 x 80 gives 160 * 80 / 40 = 320,
        // and a at 80 x 40 gives 80.
        assertEquals(160, card(1).getLayoutParams().height);
        assertEquals(320, card(2).getLayoutParams().height);
        ImageView tile = card(2).findViewById(R.id.creation_imageView);
        // The tile's bitmap is decoded off the main thread, so this waits until a BitmapDrawable
        // has been set.
        AppHost.waitFor(4000, () -> tile.getDrawable() instanceof BitmapDrawable);

        card(1).performClick();
        ShadowActivity.IntentForResult share = shadowOf(screen).getNextStartedActivityForResult();
        // The share screen is started for a result, so deletions made there come back through
        // onActivityResult.
        assertEquals(MyShareActivity.class.getName(), share.intent.getComponent().getClassName());
        assertEquals(12345, share.requestCode);
        assertEquals(2, share.intent.getIntExtra("position", 0));
        // The whole ordered list goes to the share screen, not just the tapped item.
        ArrayList<Media> list = share.intent.getParcelableArrayListExtra("media_object_paths");
        assertEquals(a, list.get(0).getId());
        assertEquals(b, list.get(1).getId());
        assertEquals(c, list.get(2).getId());

        // Only b is reported deleted, so c moves up to position 1 and keeps its 320 px height.
        ArrayList<Media> deleted = new ArrayList<>();
        deleted.add(list.get(1));
        shadowOf(screen).receiveResult(share.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("deleted_list", deleted));
        idle(300);
        assertEquals(2, grid().getAdapter().getItemCount());
        assertEquals(320, card(1).getLayoutParams().height);
    }

    @Test
    public void longPressSelectsTapsToggleAndCancelOrBackLeaveSelection() throws Exception {
        put("Screenshot Capture", 60, 60, 1000);
        put("Screenshot Capture", 60, 60, 2000);
        start();

        // A long press returns true when consumed. It shows the delete bar in place of the title
        // and ticks the pressed tile.
        assertTrue(card(0).performLongClick());
        assertEquals(View.VISIBLE, shown(R.id.delete_button));
        assertEquals(View.GONE, shown(R.id.text_creation));
        assertEquals(View.VISIBLE, card(0).findViewById(R.id.done_image_view).getVisibility());
        // In selection mode a tap toggles the tile's tick, and the counter shows how many are
        // selected.
        card(1).performClick();
        assertEquals("2", count());
        card(1).performClick();
        assertEquals("1", count());
        assertEquals(View.GONE, card(1).findViewById(R.id.done_image_view).getVisibility());
        // While selecting, taps start no screen.
        assertTrue(shadowOf(screen).getNextStartedActivity() == null);

        // Cancel leaves selection, bringing back the title and clearing every tick.
        screen.findViewById(R.id.cancel_image_view).performClick();
        idle(300);
        assertEquals(View.VISIBLE, shown(R.id.text_creation));
        assertEquals(View.GONE, card(0).findViewById(R.id.done_image_view).getVisibility());

        card(1).performLongClick();
        // Back while selecting only leaves selection. The activity stays open.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals(View.VISIBLE, shown(R.id.back));
        assertEquals(View.GONE, shown(R.id.delete_button));
        // Deselecting the only item also leaves selection; a tap then opens the share screen.
        card(0).performLongClick();
        card(0).performClick();
        assertEquals(View.GONE, shown(R.id.delete_count));
        card(0).performClick();
        assertEquals(MyShareActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Outside selection, back finishes the screen.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deleteOneAsksFirstThenRemovesItsRowAndTile() throws Exception {
        put("Screenshot Capture", 60, 60, 1000);
        put("Screenshot Capture", 40, 80, 2000);
        start();

        card(0).performLongClick();
        // No closes the dialog and keeps both rows.
        assertTrue(delete(R.id.no));
        assertEquals(2, rows());
        // Yes deletes the long-pressed first item, a 60 x 60 row.
        assertTrue(delete(R.id.yes));
        assertEquals(1, rows());
        assertEquals(1, grid().getAdapter().getItemCount());
        // The remaining 40 x 80 image is now at position 0, so its height is 160 * 80 / 40 = 320.
        assertEquals(320, card(0).getLayoutParams().height);
        // After the delete, the screen is back out of selection mode.
        assertEquals(View.VISIBLE, shown(R.id.text_creation));

        // After the user's consent (40046), the selected item is deleted and removed.
        card(0).performLongClick();
        shadowOf(screen).callOnActivityResult(40046, Activity.RESULT_OK, null);
        idle(300);
        assertEquals(0, rows());
        assertEquals(0, grid().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, shown(R.id.noImage));
    }

    @Test
    public void deleteSeveralByOneSystemRequestAboveQAndOneByOneBelow() throws Exception {
        // Item i is 60 x 20i and taken at i ms. Tile heights come out as 53, 106, 160, 213 and
        // 266.
        for (int i = 1; i <= 5; i++) put("Screenshot Capture", 60, 20 * i, i);
        start();

        card(0).performLongClick();
        card(1).performClick();
        // The two oldest items are selected, and both go into one request.
        assertTrue(delete(R.id.yes));
        // The deletion goes through a single system request under code 40047.
        assertEquals(40047, shadowOf(screen).getLastIntentSenderRequest().requestCode);
        assertEquals(3, rows());
        // The grid keeps all five tiles until that request comes back with RESULT_OK.
        assertEquals(5, grid().getAdapter().getItemCount());
        shadowOf(screen).callOnActivityResult(40047, Activity.RESULT_OK, null);
        idle(300);
        assertEquals(3, grid().getAdapter().getItemCount());
        // The old third item, 60 x 60, is now first: 160 px.
        assertEquals(160, card(0).getLayoutParams().height);

        card(0).performLongClick();
        card(2).performClick();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to P to take the path that deletes items one at a time without a
        // system request.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            assertTrue(delete(R.id.yes));
        } finally {
            // The real level is restored in finally so a failed assertion cannot leak P into later
            // tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Of items 3, 4 and 5, the first and third were selected. Only item 4 (60 x 80) remains.
        assertEquals(1, rows());
        assertEquals(1, grid().getAdapter().getItemCount());
        // 160 * 80 / 60 = 213.3, truncated to 213.
        assertEquals(213, card(0).getLayoutParams().height);
        // Emptying the selection by deleting also ends selection mode.
        assertEquals(View.GONE, shown(R.id.delete_button));
    }
}
