/*
 * Robolectric tests of the share screen (MyShareActivity), run on real solid-colour images saved
 * through MediaStoreHelper. They cover single-image mode and the looping pager, the per-app share
 * intents, deletion through a confirmation dialog, deletion that needs the user's consent, and the
 * home button. The helpers build the image list, open the screen with the extras its callers pass,
 * run the main looper while drawing frames so pager scrolls settle, simulate finger drags, and
 * tell which image a page shows from its dominant colour. Image i is red, green or blue by i % 3,
 * so a colour identifies a page by its index.
 */
package com.ralrodor.screen.shot.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.app.RemoteAction;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.ralrodor.screen.shot.capture.activities.MainActivity;
import com.ralrodor.screen.shot.capture.activities.MyShareActivity;
import com.ralrodor.screen.shot.capture.media.Media;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.capture.MediaEventHandler;
import app.capture.MediaStoreHelper;
import stubs.media.MediaProviderStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
    /**
     * The codes colour() returns; for image i from images(), the code equals i % 3.
     */
    static final int RED = 0, GREEN = 1, BLUE = 2;

    /** Saves red, green, blue, red... images through the app's helper, listed as My creations does. */
    static ArrayList<Media> images(int n) {
        // Images are stored through the app's helper, so the providers must be in place before the
        // first insert.
        AppHost.providers();
        ArrayList<Media> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Bitmap b = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);
            // Solid fills cycle by index; for example, the fourth image (i = 3) is red again.
            b.eraseColor(new int[]{Color.RED, Color.GREEN, Color.BLUE}[i % 3]);
            Uri uri = MediaStoreHelper.insertBitmap(RuntimeEnvironment.getApplication(), b, 1000 + i);
            Media m = new Media();
            m.setUri(uri.toString());
            // The id is parsed from the inserted URI, so each Media id matches the provider row
            // that rows() counts and that deletion removes.
            m.setId(ContentUris.parseId(uri));
            list.add(m);
        }
        return list;
    }

    /** The share screen as My creations opens it (one-based position), or for position 0 as the
     * bubble and the editor do (one image). */
    static ActivityController<MyShareActivity> open(ArrayList<Media> list, int position) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyShareActivity.class);
        // Position is one-based. For 0, max(0, 1) - 1 still selects element 0, and position 3
        // selects list.get(2).
        intent.putExtra("media_object", list.get(Math.max(position, 1) - 1));
        // isFrom marks single-image mode, and only positive positions also pass the whole list and
        // the position.
        intent.putExtra("isFrom", position == 0);
        if (position > 0) {
            intent.putExtra("position", position);
            intent.putParcelableArrayListExtra("media_object_paths", list);
        }
        ActivityController<MyShareActivity> c = Robolectric.buildActivity(MyShareActivity.class, intent).setup();
        // Settles the screen's initial loading and layout before the caller inspects it.
        frames(c.get());
        return c;
    }

    /** Runs background work and due posts, drawing frames so that pager animations settle. */
    static void frames(Activity a) throws InterruptedException {
        View root = a.getWindow().getDecorView();
        // The canvas matches the decor view's laid-out size, and drawing into it runs the draw
        // passes that move pager scroll animations forward.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Each of the eight rounds gives background threads real time (25 ms sleep) and then
        // advances the looper by 120 ms, about 960 ms of looper time in all.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
            root.draw(canvas);
        }
    }

    /** A horizontal finger drag over the middle of the view, lifted at the end if up. */
    static void drag(View v, float dx, boolean up) {
        long t = SystemClock.uptimeMillis();
        // Touches start at the view's centre.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten MOVE events 10 ms apart spread dx evenly; for example, dx -200 moves 20 px left per
        // step. Without the UP event, the gesture stays mid-drag.
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        if (up)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /** The image view (by id) of the page on screen. */
    static ImageView onScreen(ViewPager pager, int id) {
        return page(pager, id, 0);
    }

    /** The image view of the page shift pages right of the one on screen. */
    static ImageView page(ViewPager pager, int id, int shift) {
        // Pages sit side by side at multiples of the pager width, so the page on screen has its
        // left edge at scrollX and shift -1 finds its left neighbour. The result is null when no
        // laid-out page is at that spot.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX() + shift * pager.getWidth())
                return pager.getChildAt(i).findViewById(id);
        return null;
    }

    /** RED, GREEN or BLUE: the strongest channel of the image the view shows. */
    static int colour(ImageView v) {
        // The images are solid, so the single pixel at (5, 5) stands for the whole image.
        int p = ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(5, 5);
        int r = Color.red(p), g = Color.green(p), b = Color.blue(p);
        // The strongest channel wins; pure green fails r > g, then g > b holds, giving GREEN.
        return r > g && r > b ? RED : g > b ? GREEN : BLUE;
    }

    static int indicator(MyShareActivity a, String field) {
        // Reads the indicator view's private field by reflection; the tests use count, selection
        // and offset.
        return ReflectionHelpers.getField(a.findViewById(R.id.indicator), field);
    }

    @Test
    public void singleImageIsShownAndShared() throws Exception {
        // Opening at position 0 shows list.get(0), the red image, in the plain image view, and
        // hides both the pager and the delete button.
        ArrayList<Media> list = images(2);
        MyShareActivity a = open(list, 0).get();
        ImageView image = a.findViewById(R.id.share_image_view);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.viewpager).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.delete).getVisibility());
        assertEquals(RED, colour(image));

        a.findViewById(R.id.more_constraint_layout).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The more button wraps the send intent in a chooser, and the image URI travels as
        // EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse(list.get(0).getUri()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void pagerLoopsPastBothEndsAndIndicatorFollows() throws Exception {
        MyShareActivity a = open(images(3), 2).get();
        ViewPager pager = a.findViewById(R.id.viewpager);
        assertEquals(View.GONE, a.findViewById(R.id.share_image_view).getVisibility());
        // Position 2 of the list is page 2; the adapter adds a page before and after the three.
        assertEquals(5, pager.getAdapter().getCount());
        // The current item equals the one-based position because page 0 is the extra leading page.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(GREEN, colour(onScreen(pager, R.id.preview_image)));
        assertEquals(3, indicator(a, "count"));
        // The indicator counts only real images and its selection is zero-based, so list item 2 is
        // selection 1.
        assertEquals(1, indicator(a, "selection"));

        // A 100 px left drag without lifting leaves the pager between pages, and the indicator's
        // offset must follow with a fraction strictly between 0 and 1.
        drag(pager, -100, false);
        float offset = ReflectionHelpers.getField(a.findViewById(R.id.indicator), "offset");
        assertTrue(offset > 0.1f && offset < 0.9f);
        // A further 200 px drag that is lifted settles on page 3, the blue image, at selection 2.
        drag(pager, -200, true);
        frames(a);
        assertEquals(3, pager.getCurrentItem());
        assertEquals(BLUE, colour(onScreen(pager, R.id.preview_image)));
        assertEquals(2, indicator(a, "selection"));

        // Past the last item: the extra page shows the first and the pager jumps to its page.
        drag(pager, -200, true);
        frames(a);
        // The pager jumps from extra page 4 back to the real first page, so the current item is 1
        // rather than 4 and the selection is 0 again.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(RED, colour(onScreen(pager, R.id.preview_image)));
        assertEquals(0, indicator(a, "selection"));
        // The extra page before the first shows the last.
        assertEquals(BLUE, colour(page(pager, R.id.preview_image, -1)));

        // Swiping right from page 1 reaches extra page 0, which shows blue, and the pager jumps to
        // page 3.
        drag(pager, 200, true);
        frames(a);
        assertEquals(3, pager.getCurrentItem());
        assertEquals(BLUE, colour(onScreen(pager, R.id.preview_image)));
        assertEquals(2, indicator(a, "selection"));
    }

    @Test
    public void shareTargetsSendTheImageOnScreen() throws Exception {
        ArrayList<Media> list = images(3);
        MyShareActivity a = open(list, 2).get();
        // One swipe left from position 2 puts the blue image, list.get(2), on screen, so every
        // share below must send its URI.
        drag(a.findViewById(R.id.viewpager), -200, true);
        frames(a);
        Uri blue = Uri.parse(list.get(2).getUri());
        int[] ids = {R.id.face_book_constraint_layout, R.id.whats_app_constraint_layout,
                R.id.twitter_constraint_layout, R.id.inst_constraint_layout};
        String[] packages = {"com.facebook.katana", "com.whatsapp", "com.twitter.android", "com.instagram.android"};
        String[] names = {"Facebook", "WhatsApp", "Twitter", "Instagram"};
        // For each target, while its package is absent nothing starts and a toast names the app.
        // After the package is installed through the package manager shadow, a SEND intent
        // addressed to that package carries image/png and the URI of the image on screen.
        for (int i = 0; i < 4; i++) {
            a.findViewById(ids[i]).performClick();
            assertNull(shadowOf(a).getNextStartedActivity());
            assertEquals(names[i] + " is not currently installed on your phone", ShadowToast.getTextOfLatestToast());
            PackageInfo info = new PackageInfo();
            info.packageName = packages[i];
            shadowOf(a.getPackageManager()).installPackage(info);
            a.findViewById(ids[i]).performClick();
            Intent sent = shadowOf(a).getNextStartedActivity();
            // Facebook's share goes through a chooser over its own targets.
            if (i == 0)
                sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(packages[i], sent.getPackage());
            assertEquals("image/png", sent.getType());
            assertEquals(blue, sent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        a.findViewById(R.id.more_constraint_layout).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The generic chooser's inner intent names no package, so the user picks the target.
        assertNull(send.getPackage());
        assertEquals(blue, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Records the ids from the handler's deletion report in the order given.
     */
    static class Reports extends MediaEventHandler {
        final List<Long> deleted = new ArrayList<>();

        @Override
        public void onMediaDeleted(ArrayList<Media> mediaList) {
            // Clearing first keeps only the latest report, so the test compares against the final
            // reported list.
            deleted.clear();
            for (Media m : mediaList)
                deleted.add(m.getId());
        }
    }

    static int rows() {
        // Counts every row of the external images collection, meaning how many saved images still
        // exist; try-with-resources closes the cursor.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void deleteAsksWrapsToFirstAndClosesWithDeletedList() throws Exception {
        Reports reports = new Reports();
        // Installs the recorder as the shared handler instance so the test sees what the screen
        // reports. Each test sets the instance again, since the field is static.
        MediaEventHandler.instance = reports;
        ArrayList<Media> list = images(3);
        // Deleted last, first, middle: the order the screen is expected to report.
        List<Long> expected = List.of(list.get(2).getId(), list.get(0).getId(), list.get(1).getId());
        // Position 3 shows the last, blue image, and the dialog's preview must show the same
        // image.
        MyShareActivity a = open(list, 3).get();
        ViewPager pager = a.findViewById(R.id.viewpager);
        a.findViewById(R.id.delete).performClick();
        frames(a);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(BLUE, colour(dialog.findViewById(R.id.image_icon)));
        // Answering no closes the dialog and leaves all three rows in place.
        dialog.findViewById(R.id.no).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(3, rows());

        a.findViewById(R.id.delete).performClick();
        // This reuses the first dialog's reference, which relies on the screen showing that same
        // dialog again for each delete.
        dialog.findViewById(R.id.yes).performClick();
        frames(a);
        assertFalse(dialog.isShowing());
        assertEquals("Deleted successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows());
        // The last image went, so the pager wraps to the first.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(RED, colour(onScreen(pager, R.id.preview_image)));
        // The indicator count drops with the list.
        assertEquals(2, indicator(a, "count"));

        a.findViewById(R.id.delete).performClick();
        dialog.findViewById(R.id.yes).performClick();
        frames(a);
        // One image left: no extra loop pages.
        assertEquals(1, pager.getAdapter().getCount());
        // With blue and red deleted, only green remains.
        assertEquals(GREEN, colour(onScreen(pager, R.id.preview_image)));
        a.findViewById(R.id.delete).performClick();
        dialog.findViewById(R.id.yes).performClick();
        frames(a);

        // With the last image deleted, the screen finishes with RESULT_OK, and deleted_list holds
        // the images in deletion order, the same order the handler received.
        assertEquals(0, rows());
        assertTrue(a.isFinishing());
        ShadowActivity shadow = shadowOf(a);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        ArrayList<Media> deleted = shadow.getResultIntent().getParcelableArrayListExtra("deleted_list");
        assertEquals(expected, List.of(deleted.get(0).getId(), deleted.get(1).getId(), deleted.get(2).getId()));
        assertEquals(expected, reports.deleted);
    }

    /** The media provider as on a device where the app's rows need the user's consent to go. */
    public static class ConsentProvider extends MediaProviderStandIn {
        /**
         * The flag is static so the test can switch consent between delete attempts on a provider
         * instance that Robolectric creates.
         */
        static boolean consented;

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Without consent, delete throws a RecoverableSecurityException whose RemoteAction
            // holds the PendingIntent the screen must launch to ask the user.
            if (!consented) {
                PendingIntent ask = PendingIntent.getActivity(getContext(), 0, new Intent("consent"), PendingIntent.FLAG_IMMUTABLE);
                throw new RecoverableSecurityException(new SecurityException(), "consent",
                        new RemoteAction(Icon.createWithBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)), "t", "d", ask));
            }
            // Once consent is given, the row is deleted by the inherited provider logic.
            return super.delete(uri, selection, selectionArgs);
        }
    }

    @Test
    public void deleteAfterConsentAndBackReturnsDeletedList() throws Exception {
        Reports reports = new Reports();
        MediaEventHandler.instance = reports;
        ArrayList<Media> list = images(4);
        long blue = list.get(2).getId(), last = list.get(3).getId();
        // Registered after images() has saved all four images, so only the later deletes meet the
        // consent check.
        Robolectric.setupContentProvider(ConsentProvider.class, "media");
        ConsentProvider.consented = false;
        ActivityController<MyShareActivity> c = open(list, 3);
        MyShareActivity a = c.get();
        ViewPager pager = a.findViewById(R.id.viewpager);

        a.findViewById(R.id.delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.yes).performClick();
        // The refused delete makes the screen start the intent sender with request code 40045, and
        // the test then delivers that code back through onActivityResult.
        ShadowActivity.IntentSenderRequest request = shadowOf(a).getLastIntentSenderRequest();
        assertEquals(40045, request.requestCode);
        // State saved while the user is asked reports nothing deleted yet.
        c.saveInstanceState(new Bundle());
        assertTrue(reports.deleted.isEmpty());
        // A cancelled result deletes nothing, so all four rows remain.
        a.onActivityResult(40045, Activity.RESULT_CANCELED, null);
        frames(a);
        assertEquals(4, rows());

        a.findViewById(R.id.delete).performClick();
        dialog.findViewById(R.id.yes).performClick();
        // Consent is granted before the result arrives, and the result is delivered while the
        // activity is stopped; after restart and resume, the delete must still be applied.
        ConsentProvider.consented = true;
        c.pause().stop();
        a.onActivityResult(40045, Activity.RESULT_OK, null);
        c.restart().resume();
        frames(a);
        assertEquals(3, rows());
        // Blue left page 3, so the next image, the fourth (i = 3, red), now takes page 3.
        assertEquals(3, pager.getCurrentItem());
        assertEquals(RED, colour(onScreen(pager, R.id.preview_image)));

        // The last image goes after consent: the pager wraps to the first.
        ConsentProvider.consented = false;
        a.findViewById(R.id.delete).performClick();
        dialog.findViewById(R.id.yes).performClick();
        ConsentProvider.consented = true;
        a.onActivityResult(40045, Activity.RESULT_OK, null);
        frames(a);
        assertEquals(2, rows());
        // Deleting the last image wraps the pager to the first page.
        assertEquals(1, pager.getCurrentItem());

        // Leaving with back must still return both deleted ids, blue first and then the last
        // image, in deleted_list.
        a.onBackPressed();
        frames(a);
        assertTrue(a.isFinishing());
        ArrayList<Media> deleted = shadowOf(a).getResultIntent().getParcelableArrayListExtra("deleted_list");
        assertEquals(List.of(blue, last), List.of(deleted.get(0).getId(), deleted.get(1).getId()));
    }

    @Test
    public void homeReturnsToMainActivity() throws Exception {
        // Position 1 opens the pager on the first image.
        MyShareActivity a = open(images(2), 1).get();
        a.findViewById(R.id.home).performClick();
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Home must start MainActivity with exactly CLEAR_TOP and SINGLE_TOP and finish the share
        // screen.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
        assertTrue(a.isFinishing());
    }
}
