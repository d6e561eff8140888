/*
 * Exercises the floating capture service under Robolectric. The service adds three overlay windows
 * (bubble, remove target and preview), and the tests feed touch events to the bubble's root view
 * to drag, release and tap it. A tap hides the bubble and runs a capture through the
 * ShadowMediaProjection stub, which saves a MediaStore row and shows the preview with delete,
 * share and edit buttons. The projection result is read from the application, so setUp must set it
 * before the service is created. The edge-snap and capture checks use a 320 by 470 screen.
 */
package com.ralrodor.screen.shot.capture;

import static com.ralrodor.screen.shot.capture.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrodor.screen.shot.capture.activities.CaptureImageEditActivity;
import com.ralrodor.screen.shot.capture.activities.MainActivity;
import com.ralrodor.screen.shot.capture.activities.MyShareActivity;
import com.ralrodor.screen.shot.capture.media.Media;
import com.ralrodor.screen.shot.capture.screenShot.CaptureScreenApplication;
import com.ralrodor.screen.shot.capture.services.ScreenCaptureBubbleService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.List;

import stubs.capture.ShadowMediaProjection;

@RunWith(RobolectricTestRunner.class)
public class BubbleServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenCaptureBubbleService service;
    /**
     * These are the three overlay root views, in the order the service adds them to the window
     * manager.
     */
    private View bubble, remove, preview;
    /**
     * Filled by the ShadowMediaPlayer create listener in setUp, so it holds the last MediaPlayer
     * the service created.
     */
    private MediaPlayer player;

    @Before
    public void start() {
        AppHost.providers();
        // Robolectric's own view-animation runner fails on a window's root view (the bubble's
        // bounce); the platform's animation code runs instead.
        ShadowView.setUseRealViewAnimations(true);
        // Every data source is given empty media info, so the shadow player accepts whatever sound
        // the service loads.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        ((CaptureScreenApplication) app).setProjectionResultCode(Activity.RESULT_OK);
        ((CaptureScreenApplication) app).setProjectionData(new Intent());
        service = Robolectric.buildService(ScreenCaptureBubbleService.class).create().get();
        // idle(0) runs what onCreate posted, after which exactly three windows must exist.
        idle(0);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        assertEquals(3, views.size());
        bubble = views.get(0);
        remove = views.get(1);
        preview = views.get(2);
    }

    @After
    public void restore() {
        // The flag is static, so it is reset after each test to keep it from reaching other test
        // classes.
        ShadowView.setUseRealViewAnimations(false);
    }

    @Test
    public void startPostsNotificationAndAddsOverlays() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("channel").getImportance());
        assertEquals(1337, shadowOf(service).getLastForegroundNotificationId());
        // The foreground notification's content intent must open the home screen.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        for (View view : new View[]{bubble, remove, preview}) {
            assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) view.getLayoutParams()).type);
        }
        // Only the bubble starts visible; the remove target and the preview appear on demand.
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals(View.GONE, remove.getVisibility());
        assertEquals(View.GONE, preview.getVisibility());
    }

    @Test
    public void dragMovesBubbleAndReleaseSnapsToNearestEdge() throws Exception {
        // While dragging, x = rawX - half and y = rawY - half - statusBar, so the move to (250,
        // 200) gives 250 - half and 200 - half - statusBar.
        int half = bubble.getWidth() / 2, statusBar = service.getStatusBarHeight(service);
        touch(MotionEvent.ACTION_DOWN, 20, 80);
        touch(MotionEvent.ACTION_MOVE, 250, 200);
        assertEquals(250 - half, params().x);
        assertEquals(200 - half - statusBar, params().y);
        // The remove target shows only while a drag is in progress.
        assertEquals(View.VISIBLE, remove.getVisibility());
        // Releasing at x 250, right of the middle at 160, snaps the bubble to the right edge: x =
        // 320 - width, with y unchanged.
        release(250, 200);
        assertEquals(320 - bubble.getWidth(), params().x);
        assertEquals(200 - half - statusBar, params().y);
        assertEquals(View.GONE, remove.getVisibility());

        // Releasing near the top clamps y to 0, and near the left edge sets x to 0. Near the
        // bottom, x keeps the finger position (60 - half) while y is clamped to 470 - height.
        drag(150, 30);
        assertEquals(0, params().y);
        drag(40, 300);
        assertEquals(0, params().x);
        drag(60, 465);
        assertEquals(60 - half, params().x);
        assertEquals(470 - bubble.getHeight(), params().y);
        // None of these positions is on the remove target, so the service keeps running.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void removeTargetVibratesOncePerEntry() {
        ShadowVibrator vibrator = shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        touch(MotionEvent.ACTION_DOWN, 20, 80);
        // The first move to the bottom centre only reveals the target, and the next move inside it
        // vibrates. After 300 ms that vibration has ended, and further moves inside start no new
        // one. Leaving at x 40 and entering again vibrates anew.
        touch(MotionEvent.ACTION_MOVE, 160, 460);
        assertFalse(vibrator.isVibrating());
        touch(MotionEvent.ACTION_MOVE, 165, 460);
        assertTrue(vibrator.isVibrating());
        idle(300);
        touch(MotionEvent.ACTION_MOVE, 170, 460);
        assertFalse(vibrator.isVibrating());
        touch(MotionEvent.ACTION_MOVE, 40, 460);
        touch(MotionEvent.ACTION_MOVE, 160, 460);
        touch(MotionEvent.ACTION_MOVE, 160, 460);
        assertTrue(vibrator.isVibrating());
    }

    @Test
    public void releaseOnRemoveTargetStopsServiceAndResetsHome() throws Exception {
        // Home is bound to this service instance and given a successful projection result, which
        // starts capture, shows Stop and sets serviceRunning in the ScreenCapture preferences.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ScreenCaptureBubbleService.class), service.onBind(new Intent()));
        home.onActivityResult(100, Activity.RESULT_OK, new Intent());
        idle(0);
        TextView label = home.findViewById(R.id.tv_start_stop);
        assertEquals("Stop", label.getText().toString());
        assertTrue(app.getSharedPreferences("ScreenCapture", 0).getBoolean("serviceRunning", false));

        // A release at (30, 440) is off the target, so the service lives on. A release at (160,
        // 440) is on it: it stops the service, hides the bubble, resets home to Start, unbinds
        // home and clears serviceRunning.
        drag(30, 440);
        assertFalse(shadowOf(service).isStoppedBySelf());
        drag(160, 440);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(View.GONE, bubble.getVisibility());
        assertEquals("Start", label.getText().toString());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertFalse(app.getSharedPreferences("ScreenCapture", 0).getBoolean("serviceRunning", true));
        // onDestroy must remove all three overlay windows from the window manager.
        service.onDestroy();
        List<View> left = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        for (View view : new View[]{bubble, remove, preview}) {
            assertFalse(left.contains(view));
        }
    }

    @Test
    public void tapWithoutAProjectionBringsTheBubbleBack() {
        ((CaptureScreenApplication) app).setProjectionResultCode(Activity.RESULT_CANCELED);
        tap();
        assertEquals(View.GONE, bubble.getVisibility());
        idle(1500);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals(0, rows());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tapCapturesSavesAndPreviewsTheScreen() {
        // The 320 by 470 screen is rgb(30, 60, 200) with transparent columns at x < 10, x >= 310
        // and x == 160. It also has a black column at x 10 and a red block over x 11 to 59 for y <
        // 50.
        Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.rgb(30, 60, 200));
        for (int y = 0; y < 470; y++) {
            for (int x = 0; x < 320; x++) {
                if (x < 10 || x >= 310 || x == 160) {
                    screen.setPixel(x, y, Color.TRANSPARENT);
                } else if (x == 10 || x < 60 && y < 50) {
                    screen.setPixel(x, y, x == 10 ? Color.BLACK : Color.RED);
                }
            }
        }
        Uri saved = capture(screen);

        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.final_preview_img_view)).getDrawable()).getBitmap();
        // The transparent side strips are cropped, leaving 300 by 470 from column 10. The black
        // column becomes the left edge, and the transparent column at x 160 inside is kept.
        assertTrue(Bitmap.createBitmap(screen, 10, 0, 300, 470).sameAs(shown));
        Bitmap file = decode(saved);
        assertEquals(300, file.getWidth());
        assertEquals(470, file.getHeight());
        assertColor(Color.RED, file.getPixel(20, 20));
        assertColor(Color.rgb(30, 60, 200), file.getPixel(100, 300));

        // The bubble stays hidden during capture and is back at full alpha within 1000 ms. The
        // preview stays up until 3000 ms more have passed.
        assertEquals(View.GONE, bubble.getVisibility());
        idle(1000);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals(1f, bubble.getAlpha(), 0f);
        assertEquals(View.VISIBLE, preview.getVisibility());
        idle(3000);
        assertEquals(View.GONE, preview.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tapRulesSoundSlowPressAndNewPreviewTimer() throws Exception {
        // Sound is switched off in the default preferences, so captures must not start the player.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("player_condition", false).apply();
        touch(MotionEvent.ACTION_DOWN, 20, 90);
        // A 200 ms press exceeds the tap limit, so the release triggers no capture and the bubble
        // stays shown.
        Thread.sleep(200);
        touch(MotionEvent.ACTION_UP, 20, 90);
        idle(400);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals(0, rows());

        capture(null);
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        idle(3000);
        // The second capture shows the preview again, which is still up 2000 ms later, and adds a
        // second row.
        capture(null);
        idle(2000);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(2, rows());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void previewDeleteRemovesTheScreenshot() {
        Uri saved = capture(null);
        // The DATA column gives the file's path, so the file's removal can be checked afterwards.
        File file = new File(column(saved, MediaStore.MediaColumns.DATA));
        assertTrue(file.exists());
        // Delete removes both the MediaStore row and the file, shows the toast and hides the
        // preview.
        preview.findViewById(R.id.img_btn_delete).performClick();
        assertEquals(0, rows());
        assertFalse(file.exists());
        assertEquals("Screenshot deleted successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, preview.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void previewShareAndEditOpenTheirScreens() {
        Uri saved = capture(null);
        // Share and edit each start their screen with the saved URI in a Media extra; share also
        // sets isFrom and hides the preview.
        preview.findViewById(R.id.img_btn_share).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(MyShareActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getBooleanExtra("isFrom", false));
        assertEquals(saved.toString(), ((Media) share.getParcelableExtra("media_object")).getUri());
        assertEquals(View.GONE, preview.getVisibility());

        preview.findViewById(R.id.edit).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(CaptureImageEditActivity.class.getName(), edit.getComponent().getClassName());
        Media media = edit.getParcelableExtra("media_object");
        assertEquals(saved.toString(), media.getUri());
        // The Media id is the numeric last segment of the content URI, which is the row's _ID.
        assertEquals(Long.parseLong(saved.getLastPathSegment()), media.getId());
    }

    /** Taps the bubble and lets the capture run; returns the saved image's URI. */
    private Uri capture(Bitmap screen) {
        // Tests pass null when the captured picture itself is not checked.
        ShadowMediaProjection.setScreen(screen);
        int before = rows();
        tap();
        assertEquals(View.GONE, bubble.getVisibility());
        // 400 ms gives the capture time to save one new row and show the preview.
        idle(400);
        assertEquals(before + 1, rows());
        assertEquals(View.VISIBLE, preview.getVisibility());
        try (Cursor cursor = query()) {
            // Rows are sorted by _ID ascending, so the last row is the one just saved, and its id
            // is appended to form the content URI.
            cursor.moveToLast();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(0));
        }
    }

    private void tap() {
        // A tap is a release within 150 ms of the press, in real time: on a cold JVM the first
        // release can take longer, so the tap is repeated until the bubble hides for the capture.
        for (int i = 0; i < 3 && bubble.getVisibility() == View.VISIBLE; i++) {
            touch(MotionEvent.ACTION_DOWN, 20, 90);
            touch(MotionEvent.ACTION_UP, 20, 90);
        }
    }

    private void drag(int rawX, int rawY) throws InterruptedException {
        // The press lands at offset (20, 40) from the bubble window's origin, so the drag starts
        // on the bubble.
        int x = params().x + 20, y = params().y + 40;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, rawX, rawY);
        release(rawX, rawY);
    }

    /** A release after a press held longer than a tap. */
    private void release(int rawX, int rawY) throws InterruptedException {
        Thread.sleep(160);
        touch(MotionEvent.ACTION_UP, rawX, rawY);
        // idle(0) runs anything posted on release before the caller reads the layout.
        idle(0);
    }

    /** A touch at screen coordinates, located in the bubble's window as the system delivers it. */
    private void touch(int action, float rawX, float rawY) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, rawX, rawY, 0);
        // obtain places the event at the screen point; shifting it by the window's x and y makes
        // its local position relative to the bubble window.
        event.offsetLocation(-params().x, -params().y);
        bubble.dispatchTouchEvent(event);
        event.recycle();
    }

    private WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) bubble.getLayoutParams();
    }

    private Cursor query() {
        return app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID}, null, null, MediaStore.MediaColumns._ID);
    }

    private int rows() {
        try (Cursor cursor = query()) {
            return cursor.getCount();
        }
    }

    private String column(Uri uri, String name) {
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{name}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    private Bitmap decode(Uri uri) {
        try (java.io.InputStream in = app.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The saved file is a JPEG, so each channel may differ a little from the screen's. */
    static void assertColor(int expected, int actual) {
        // Checks blue, green and red (shifts 0, 8 and 16), each within 12 of the expected value;
        // alpha is not compared.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(Integer.toHexString(actual), (expected >> shift) & 0xFF, (actual >> shift) & 0xFF, 12);
        }
    }
}
