/*
 * Drives CreationsActivity, which lists the image files in a Screenshot Capture folder on external
 * storage, newest modification time first. The tests check which files get tiles, how tall the
 * tiles are, what a tap sends to the share screen, and that a delete removes both the files and
 * their media rows. file writes a real file with its media row, and start waits for the adapter
 * and checks that the loading view is gone before any tile is read.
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
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrodor.screen.shot.capture.activities.CreationsActivity;
import com.ralrodor.screen.shot.capture.activities.MyShareActivity;
import com.ralrodor.screen.shot.capture.media.Media;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** CreationsActivity: the creations-folder screen of another version, started by explicit intent. */
@RunWith(RobolectricTestRunner.class)
public class CreationsFolderTest {
    /**
     * setUp creates this folder before each test, so file can write into it directly.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "Screenshot Capture");
    private CreationsActivity screen;

    @Before
    public void setUp() {
        AppHost.providers();
        dir.mkdirs();
    }

    /** Writes a w x h image (none when w is 0) modified at the given time, with its media row. */
    private File file(String name, int w, int h, long modified) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // With w of 0 the file is created empty. Every image is PNG data whatever its name's
            // extension says.
            if (w > 0) Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The modification time is what orders the tiles.
        file.setLastModified(modified);
        ContentValues values = new ContentValues();
        // Only DATA is set, so the row just points at the file path. rows counts these rows.
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    private void start() throws Exception {
        screen = Robolectric.buildActivity(CreationsActivity.class).setup().get();
        AppHost.waitFor(4000, () -> grid().getAdapter() != null);
        // The loading view must be hidden once the adapter is in place.
        assertEquals(View.GONE, screen.findViewById(R.id.loadingDialog).getVisibility());
    }

    private RecyclerView grid() {
        return screen.findViewById(R.id.grid_view);
    }

    private View card(int i) {
        // The looper is idled so the position is laid out before the view holder is looked up.
        idle(100);
        return grid().findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.creations_card_view);
    }

    private int ticked(int i) {
        return card(i).findViewById(R.id.tick_symbol).getVisibility();
    }

    private Uri opened(int i) {
        card(i).performClick();
        // The share screen gets one Media with isFrom set, under request code 125, rather than a
        // list.
        ShadowActivity.IntentForResult share = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MyShareActivity.class.getName(), share.intent.getComponent().getClassName());
        assertEquals(125, share.requestCode);
        assertTrue(share.intent.getBooleanExtra("isFrom", false));
        return Uri.parse(share.intent.<Media>getParcelableExtra("media_object").getUri());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void folderImagesShowNewestFirstAndTapOpensOneOnTheShareScreen() throws Exception {
        // Modification order is b, c, a, then e. notes.txt is newer but has no image extension,
        // and d.png is a directory, so neither gets a tile.
        File a = file("a.jpg", 60, 60, 1000_000);
        // The upper-case .PNG and the .jpeg extension still count as images.
        File b = file("b.PNG", 40, 80, 3000_000);
        File c = file("c.jpeg", 80, 40, 2000_000);
        file("notes.txt", 0, 0, 4000_000);
        file("e.png", 0, 0, 500_000);
        new File(dir, "d.png").mkdir();
        start();

        // e.png does not decode and still gets its (last) tile.
        assertEquals(4, grid().getAdapter().getItemCount());
        // Column width 160 (320 px screen): height = 160 / (w / h).
        assertEquals(320, card(0).getLayoutParams().height);
        // c is 80 x 40, so 160 / 2 = 80. a is square and gets 160.
        assertEquals(80, card(1).getLayoutParams().height);
        assertEquals(160, card(2).getLayoutParams().height);
        ImageView tile = card(0).findViewById(R.id.creation_imageView);
        // The bitmap loads asynchronously, so the test waits up to 4000 ms for it.
        AppHost.waitFor(4000, () -> tile.getDrawable() instanceof BitmapDrawable);
        // The second tile is c, opened by its file uri.
        assertEquals(Uri.fromFile(c), opened(1));

        // The share screen reports b deleted: later tiles move up with their heights and images.
        shadowOf(screen).callOnActivityResult(125, Activity.RESULT_OK, new Intent().putExtra("deleted_path", b.getAbsolutePath()));
        assertEquals(3, grid().getAdapter().getItemCount());
        // After b goes, c and a sit at positions 0 and 1 with their own heights.
        assertEquals(80, card(0).getLayoutParams().height);
        assertEquals(160, card(1).getLayoutParams().height);
        assertEquals(Uri.fromFile(a), opened(1));
    }

    @Test
    public void longPressSelectsAndTheDialogDeletesTheFilesAndTheirRows() throws Exception {
        // Order on screen is c, b, a, from the newest modification time.
        File a = file("a.jpg", 60, 60, 1000_000);
        File b = file("b.jpg", 40, 80, 2000_000);
        File c = file("c.jpg", 80, 40, 3000_000);
        start();

        // A long press starts selection and ticks c.
        assertTrue(card(0).performLongClick());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.delete_button).getVisibility());
        assertEquals(View.VISIBLE, ticked(0));
        card(1).performClick();
        assertEquals(View.VISIBLE, ticked(1));
        card(1).performClick();
        assertEquals(View.GONE, ticked(1));
        // The back button clears the selection without finishing the screen, and it starts no
        // activity.
        screen.findViewById(R.id.back).performClick();
        assertFalse(screen.isFinishing());
        assertEquals(View.GONE, ticked(0));
        assertTrue(shadowOf(screen).getNextStartedActivity() == null);

        // c and a are selected. b is left alone.
        card(0).performLongClick();
        card(2).performClick();
        screen.findViewById(R.id.delete_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // No dismisses the dialog and leaves both files on disk.
        dialog.findViewById(R.id.delete_no_button).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(a.exists() && c.exists());
        screen.findViewById(R.id.delete_button).performClick();
        // Pressing delete again reuses the same dialog, so the old reference is clicked.
        dialog.findViewById(R.id.delete_yes_button).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(a.exists() || c.exists());
        // Both the files and their media rows are gone. Only b's row is left.
        assertEquals(1, rows());
        assertEquals(1, grid().getAdapter().getItemCount());
        // b is 40 x 80: 160 / 0.5 = 320.
        assertEquals(320, card(0).getLayoutParams().height);
        assertEquals(Uri.fromFile(b), opened(0));

        // Deselecting the only selected tile leaves selection; deleting the last shows the placeholder.
        card(0).performLongClick();
        card(0).performClick();
        // After deselecting the last tile, the delete button becomes INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.delete_button).getVisibility());
        card(0).performLongClick();
        screen.findViewById(R.id.delete_button).performClick();
        dialog.findViewById(R.id.delete_yes_button).performClick();
        // Deleting the last file empties the store and shows the noImage placeholder.
        assertEquals(0, rows());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noImage).getVisibility());
        // Outside selection, back finishes the screen.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
