/*
 * Runs as a foreground service that keeps a draggable bubble over other apps and turns a quick tap
 * on it into a screenshot. onCreate posts the notification, then initViews, readMetrics and
 * setupWindowViews inflate the bubble, the remove target and the preview and attach them as
 * overlay windows. That order matters because setupWindowViews fills the params and attaches the
 * views that initViews creates. A tap runs startCapture, which builds an ImageReader, gets a
 * MediaProjection from consent data held by the application object and mirrors the screen into the
 * reader; onImageAvailable then saves the frame through MediaStoreHelper, shows a timed preview
 * and tears the projection down. The single media field links the saved image to the preview's
 * share, edit and delete buttons, and dropping the bubble in the bottom-centre zone stops the
 * service.
 */
package com.ralrodor.screen.shot.capture.services;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrodor.screen.shot.capture.AppConfig;
import com.ralrodor.screen.shot.capture.R;
import com.ralrodor.screen.shot.capture.activities.ApplicationListActivity;
import com.ralrodor.screen.shot.capture.activities.CaptureImageEditActivity;
import com.ralrodor.screen.shot.capture.activities.MainActivity;
import com.ralrodor.screen.shot.capture.activities.MyShareActivity;
import com.ralrodor.screen.shot.capture.media.Media;
import com.ralrodor.screen.shot.capture.screenShot.CaptureScreenApplication;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import ui.adapter.AppListAdapter;

import app.capture.MediaStoreHelper;
import capture.ScreenCaptureCallback;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Serves as its own ImageReader listener, app-list callback and capture callback; clients that
 * bind get the instance through LocalBinder and may register one StopListener.
 */
@SuppressWarnings("deprecation")
public class ScreenCaptureBubbleService extends Service implements ImageReader.OnImageAvailableListener, AppListAdapter.AppOpenListener, ScreenCaptureCallback {
    /**
     * bubbleView is the draggable capture button, removeView the drop target shown only during a
     * drag, and previewView the thumbnail with share, delete and edit buttons; all three are
     * separate overlay windows.
     */
    private View bubbleView,removeView,previewView;
    private ImageView removeImageView,bubbleIcon,previewImageView;
    private RelativeLayout previewLayout,previewImageLayout;
    private WindowManager.LayoutParams bubbleParams, removeParams,previewParams;
    private WindowManager windowManager;
    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;
    /**
     * Set once the buzz for entering the remove zone has fired, so a drag vibrates once per entry;
     * cleared whenever the bubble is outside the zone.
     */
    boolean vibrated;
    /**
     * True after any move event in the current gesture; reset on ACTION_DOWN and returned by
     * onTouch for actions the switch does not handle.
     */
    private boolean moved;
    /**
     * Raw screen coordinates of the latest touch event, stored before the action switch runs.
     */
    private float touchX, touchY;
    /**
     * metricsWidth and metricsHeight come from DisplayMetrics and drive edge snapping and dialog
     * sizing; displayWidth and displayHeight come from Display.getSize and drive the remove-zone
     * test; statusBarHeight offsets drag positions.
     */
    private int metricsWidth, metricsHeight, statusBarHeight,displayWidth,displayHeight;
    /**
     * Null between captures: requestMediaProjection sets it and stopCapture stops and clears it.
     */
    private MediaProjection mediaProjection;
    /**
     * Replaced by a fresh reader on every capture, sized from captureWidth, captureHeight and
     * captureDensity, which readDisplaySize fills.
     */
    private ImageReader imageReader = null;
    private int captureWidth = 0;
    private int captureHeight = 0;
    private int captureDensity = 0;
    /**
     * Created on the main thread with the service, so the virtual display callbacks it receives
     * run there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Set by startCapture and cleared by the virtual display's first onResumed, which then keeps
     * the bubble hidden instead of showing it.
     */
    private boolean capturing;
    /**
     * Holds the list last parsed by loadSavedApps; it becomes null when nothing is stored and is
     * emptied by showAppListDialog after filtering.
     */
    private ArrayList<String> savedApps = new ArrayList<>();
    private Dialog appListDialog;
    /**
     * Editor for the private "ScreenCapture" preferences, used to record serviceRunning as false
     * when the bubble is stopped.
     */
    private SharedPreferences.Editor prefsEditor;
    private final IBinder binder = new LocalBinder();
    private StopListener stopListener;
    private ImageButton shareButton,deleteButton,editButton;
    /**
     * One Media instance reused across captures; saveScreenshot overwrites its uri, id and name,
     * so the preview buttons act on the most recently saved shot.
     */
    private final Media media  = new Media();
    /**
     * hideRunnable is the hide task posted by showPreview; removeCallbacks matches by instance, so
     * only the most recently posted hide can be cancelled.
     */
    private final Handler hideHandler = new Handler();
    private Runnable hideRunnable;
    /**
     * Bounce used by the dialog's add-apps button; showAppListDialog attaches its listener to it,
     * replacing the one from any earlier dialog.
     */
    private Animation bounceAnimation;

    /**
     * Fills metricsWidth, metricsHeight and statusBarHeight once from onCreate; the values stay as
     * read at service start.
     */
    private void readMetrics() {
        try {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager =(WindowManager) getSystemService(Context.WINDOW_SERVICE) ;
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        metricsWidth = displayMetrics.widthPixels;
        metricsHeight = displayMetrics.heightPixels;
        statusBarHeight = getStatusBarHeight(this);

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches the three overlay windows and installs the bubble's touch handling. It must run
     * after initViews, which creates the views and LayoutParams objects this fills. Each addView
     * has its own BadTokenException catch, so a failure on one window still lets the next ones be
     * added.
     */
    @SuppressLint({"ClickableViewAccessibility", "InlinedApi"})
    private void setupWindowViews() {
        try {
        // From Android O on, third-party overlays must use TYPE_APPLICATION_OVERLAY; older
        // releases use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bubbleParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            bubbleParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        bubbleParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        bubbleParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        bubbleParams.x = 0;
        bubbleParams.y = 50;
        // With LEFT|TOP gravity, x and y are pixel offsets from the top-left corner, which the
        // drag, snap and remove-zone code all assume.
        bubbleParams.gravity = Gravity.LEFT | Gravity.TOP;
        bubbleParams.format = PixelFormat.RGBA_8888;
        // FLAG_NOT_FOCUSABLE keeps key input with the app underneath and lets touches outside the
        // overlay reach the windows behind it.
        bubbleParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

            try {
                windowManager.addView(bubbleView, bubbleParams);
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            removeParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            removeParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        removeParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        removeParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        removeParams.x = 0;
        removeParams.y = 50;
        // With BOTTOM gravity the y of 50 is measured up from the bottom edge, so the target sits
        // centred 50 px above it; the preview uses the same placement.
        removeParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        removeParams.format = PixelFormat.RGBA_8888;
        removeParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

            try {
                windowManager.addView(removeView, removeParams);
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            previewParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            previewParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        previewParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        previewParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        previewParams.x = 0;
        previewParams.y = 50;
        previewParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        previewParams.format = PixelFormat.RGBA_8888;
        previewParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

            try {
                windowManager.addView(previewView, previewParams);
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }

            bubbleView.setOnTouchListener(new View.OnTouchListener() {
                // Time of the last ACTION_DOWN, compared on release to tell a tap from a drag.
                private long touchDownTime = 0;

                // Starts a capture and drops the earlier preview's pending hide; showPreview posts
                // a new hide once the new shot is saved.
                private void runCapture() {
                    try {
                        startCapture();
                        // Cancel the pending preview hide
                        if (hideRunnable != null) {
                            hideHandler.removeCallbacks(hideRunnable);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                @SuppressLint("NewApi")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Read for every action, so the move branch below always positions the bubble
                    // from this event.
                    touchX = event.getRawX();
                    touchY = event.getRawY();

                    switch (event.getAction()) {
                        // Returning true on down is what makes this view receive the following
                        // move and up events of the gesture.
                        case MotionEvent.ACTION_DOWN:
                            try {
                                moved = false;
                                touchDownTime = System.currentTimeMillis();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;

                        case MotionEvent.ACTION_UP:
                            try {
                                // The bubble snaps to its nearest edge on every release, tap or
                                // drag.
                                snapToEdge();
                                removeView.setVisibility(View.GONE);
                                // Check for quick tap
                                if (System.currentTimeMillis() - touchDownTime < 150) { //  if tap is quick enough
                                    try {
                                        removeView.setVisibility(View.GONE);
                                        // A bounce of its own: the add-apps listener of the
                                        // app list dialog sits on bounceAnimation.
                                        bubbleView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce));
                                        // Hide the bubble before capture and restore after
                                        bubbleView.setAlpha(0f); // Make it invisible
                                        bubbleView.setVisibility(View.GONE); // Hide the view temporarily

                                        // The bubble was just hidden so it stays out of the
                                        // mirrored frame; posting with no delay runs the capture
                                        // after this touch event returns instead of inside it.
                                        // stopCapture brings the bubble back.
                                        new Handler().postDelayed(this::runCapture, 0); // millisec delay

                                        // Sound plays by default: player_condition defaults to
                                        // true in the default preferences.
                                        if (isSoundEnabled()) {
                                            try {
                                                // The player made in onCreate is reused; a new one
                                                // is created here only when that reference is null.
                                                if (mediaPlayer == null) {
                                                    mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.screen_shot_sound);
                                                }
                                                if (mediaPlayer != null) {
                                                    mediaPlayer.start();
                                                } else {
                                                    Toast.makeText(getApplicationContext(), "Error in media player", Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Stop zone: lower fifth of the screen and middle third
                                // horizontally, tested on bubbleParams. With displayWidth 1080 and
                                // displayHeight 2340, x must lie strictly between 360 and 720 and
                                // y must exceed 1872.
                                if (bubbleParams.y > displayHeight * 0.8 && bubbleParams.x > displayWidth / 3 && bubbleParams.x < displayWidth * 2 / 3) {
                                    bubbleView.setVisibility(View.GONE);
                                    Toast.makeText(getApplication(), "Successfully Stopped!", Toast.LENGTH_SHORT).show();
                                    try {
                                        // The listener, when one is set, is told to stop and then
                                        // to reset, in that order.
                                        if (stopListener != null) {
                                            stopListener.onRecordingStop();
                                            stopListener.onRecordingReset();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    removeView.setVisibility(View.GONE);
                                    // The flag is written to the private preferences before
                                    // stopSelf ends the service; onDestroy then removes the
                                    // overlay windows.
                                    prefsEditor.putBoolean("serviceRunning", false);
                                    prefsEditor.apply();
                                    stopSelf();
                                }
                                return true;

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;

                        case MotionEvent.ACTION_MOVE:
                            try {
                                // Same zone test as on release, but made before this event moves
                                // the bubble, so it reflects the position set by the previous
                                // move.
                                if (bubbleParams.y > displayHeight * 0.8 && bubbleParams.x > displayWidth / 3 && bubbleParams.x < displayWidth * 2 / 3) {
                                    if (!vibrated) {
                                        // Vibrates for 200 ms once per entry into the zone;
                                        // vibrated resets only when the bubble leaves it.
                                        vibrator.vibrate(200);
                                        vibrated = true;
                                    }
                                    // The target grows to 1.2x while the bubble is in the zone and
                                    // returns to 1.0x outside; the next line copies the X scale to
                                    // Y.
                                    removeImageView.setScaleX(1.2f);
                                } else {
                                    vibrated = false;
                                    removeImageView.setScaleX(1.0f);
                                }
                                removeImageView.setScaleY(removeImageView.getScaleX());
                                moved = true;
                                removeView.setVisibility(View.VISIBLE);
                                // Centres the bubble under the finger. Example: touchX 500, touchY
                                // 1000, a 120x120 bubble and a 63 px status bar give x = 500 - 60
                                // = 440 and y = 1000 - 60 - 63 = 877, since raw Y counts from the
                                // top of the screen.
                                bubbleParams.x = (int) ((touchX) - (bubbleView.getMeasuredWidth() / 2));
                                bubbleParams.y = (int) ((touchY) - (bubbleView.getMeasuredHeight() / 2) - statusBarHeight);
                                windowManager.updateViewLayout(bubbleView, bubbleParams);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                    }
                    // Reached for actions the switch does not handle, such as ACTION_CANCEL, and
                    // reports whether this gesture moved.
                    return moved;
                }
            });

            // Clicks on the icon open a freshly built dialog of selected apps.
            bubbleIcon.setOnClickListener(view->onBubbleClick(view));

        // Capture size and density are read here, after the windows are added; startCapture sizes
        // its reader from them.
        readDisplaySize();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the single plane of an RGBA_8888 frame into a bitmap. Rows may be longer than width
     * times pixel size, so the bitmap is made wide enough to take the padding, and
     * trimBlankColumns cuts blank columns off afterwards. Example: width 1080, pixelStride 4 and
     * rowStride 4352 give rowPadding 32 bytes, 8 extra pixels and a 1088-wide bitmap. Returns null
     * for a null image or on any exception.
     */
    private Bitmap imageToBitmap(Image image) {
        Bitmap bitmap = null;
        try {
            bubbleView.setAlpha(0f); // Make it invisible
            bubbleView.setVisibility(View.GONE);

        if (image == null) return null;
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        final Image.Plane[] planes = image.getPlanes();
            System.out.println("SOURYA 11 "+planes.length);
        // RGBA_8888 frames carry all pixels in one plane, so only plane 0 is read.
        final ByteBuffer buffer = planes[0].getBuffer();

        int pixelStride = planes[0].getPixelStride();

        int rowStride = planes[0].getRowStride();
        int rowPadding = rowStride - pixelStride * imageWidth;
            System.out.println("SOURYA 22 "+buffer.capacity());

        // copyPixelsFromBuffer reads from the buffer's current position, so rewinding makes the
        // copy start at the first pixel.
        buffer.rewind(); // Rewind the buffer before copying from it.

        // Counting the padding pixels in the width lets each bitmap row line up with one buffer
        // row, so the copy does not shear the image.
        bitmap = Bitmap.createBitmap(imageWidth + (rowPadding / pixelStride), imageHeight, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        bitmap = trimBlankColumns(bitmap);
        // Closing hands the slot back to the reader, which was created with room for two images.
        image.close();
        bubbleView.setAlpha(0f); // Make it invisible
        bubbleView.setVisibility(View.GONE);
        } catch (Exception e){
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Mirrors the default display into the current imageReader's surface at capture size and
     * density; when mediaProjection is null nothing is created. The callbacks run on mainHandler
     * and keep the bubble hidden except on a resume outside a capture.
     */
    @SuppressLint("NewApi")
    private void startScreenMirror() {
        try {
            bubbleView.setAlpha(0f);
            bubbleView.setVisibility(View.GONE);
            if (mediaProjection != null) {
                mediaProjection.createVirtualDisplay("screencap", captureWidth, captureHeight,
                        captureDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        imageReader.getSurface(), new VirtualDisplay.Callback() {
                            @Override
                            public void onPaused() {
                                try {
                                    bubbleView.setAlpha(0f);
                                    bubbleView.setVisibility(View.GONE);
                                    super.onPaused();
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onResumed() {
                                try {
                                    // The first resume during a capture consumes the capturing
                                    // flag and leaves the bubble hidden; a later resume shows it
                                    // again.
                                    if (capturing) {
                                        bubbleView.setAlpha(0f); // Make it invisible
                                        bubbleView.setVisibility(View.GONE); // Hide the view temporarily
                                        capturing = false;
                                    } else {
                                        bubbleView.setAlpha(1f); // Make it visible
                                        bubbleView.setVisibility(View.VISIBLE); // Show the view
                                    }
                                    super.onResumed();
                                    } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onStopped() {
                                try {
                                    super.onStopped();
                                    bubbleView.setAlpha(0f); // Make it invisible
                                    bubbleView.setVisibility(View.GONE); // Hide the view temporarily
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }, mainHandler);
            }
            bubbleView.setAlpha(0f); // Make it invisible
            bubbleView.setVisibility(View.GONE); // Hide the view temporarily
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fills the capture size from the Display getters, which the class-wide SuppressWarnings
     * covers, and captureDensity from the display's dpi.
     */
    private void readDisplaySize() {
        try {
        WindowManager windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        captureWidth = windowManager.getDefaultDisplay().getWidth();
        captureHeight = windowManager.getDefaultDisplay().getHeight();
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);
        captureDensity = metrics.densityDpi;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isSoundEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("player_condition", true);
    }

    /**
     * Parses the JSON list stored under my_saving_array_list into savedApps and returns that
     * field. A missing key gives a null string, which Gson turns into null, so callers must handle
     * a null list; on a parse error the previous value is returned.
     */
    private ArrayList<String> loadSavedApps() {

        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            Gson gson = new Gson();
            String json = sharedPreferences.getString("my_saving_array_list", null);
            Type type = new TypeToken<ArrayList<String>>() {
            }.getType();
            savedApps = gson.fromJson(json, type);
        } catch (Exception e){
            e.printStackTrace();
        }
        return savedApps;
    }

    /**
     * Creates the window manager, the shared bounce animation, the three LayoutParams and the
     * three inflated views, leaving remove and preview hidden; nothing is attached to a window
     * yet.
     */
    @SuppressLint("InflateParams")
    private void initViews() { // Initial views
        try {

            // Window manager setup
            windowManager =(WindowManager) getSystemService(Context.WINDOW_SERVICE);

            bounceAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce);

            Display display = windowManager.getDefaultDisplay(); // Get the WindowManager and the default display
            Point size = new Point(); // Create a Point to store the display size
            // These sizes come from getSize, separately from the DisplayMetrics values in
            // readMetrics; only the remove-zone test uses them.
            display.getSize(size);// Get the display size
            displayWidth = size.x;// Retrieve the screen width
            displayHeight = size.y;// Retrieve the screen height

            // Initialize LayoutParams for all views
            bubbleParams = new WindowManager.LayoutParams();
            removeParams = new WindowManager.LayoutParams();
            previewParams = new WindowManager.LayoutParams();

            LayoutInflater inflater = LayoutInflater.from(this);

            // Bubble view
            bubbleView = inflater.inflate(R.layout.float_view_image_layout, null);

            bubbleIcon = bubbleView.findViewById(R.id.float_image_view_apps);

            // Remove view (initially hidden)
            removeView = inflater.inflate(R.layout.remove_layout, null);

            removeImageView = removeView.findViewById(R.id.chatremove_imageview);
            removeView.setVisibility(View.GONE);

            // Preview view (screenshot preview)
            previewView = inflater.inflate(R.layout.screen_shot_preview_layout, null);

            previewLayout = previewView.findViewById(R.id.scrn_shot_img_rl_layout);

            previewImageLayout = previewView.findViewById(R.id.preview_img_rel_layout);

            previewImageView = previewView.findViewById(R.id.final_preview_img_view);

            shareButton = previewView.findViewById(R.id.img_btn_share);

            deleteButton = previewView.findViewById(R.id.img_btn_delete);

            editButton = previewView.findViewById(R.id.edit);

            previewView.setVisibility(View.GONE);

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Counts an app as installed only when it has a launch intent that resolves to at least one
     * activity, so packages without a launcher entry are also dropped from the dialog.
     */
    private boolean isAppInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return !activities.isEmpty();
    }

    /**
     * Each click builds a new dialog rather than reusing the last one.
     */
    private void onBubbleClick(View view) {
        try {
            showAppListDialog();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Applies one frame of the snap animation; the keys X and Y must match the holder names in
     * createPositionAnimator. The attach check skips updates once the bubble is removed, since
     * updateViewLayout rejects views the window manager does not hold.
     */
    private void updateBubblePosition(ValueAnimator animation) {
        try {
            Integer x = (Integer) animation.getAnimatedValue("X");
            Integer y = (Integer) animation.getAnimatedValue("Y");

            bubbleParams.x = x;
            bubbleParams.y = y;

            if (bubbleView != null && bubbleView.isAttachedToWindow()) {
                windowManager.updateViewLayout(bubbleView, bubbleParams);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs 4 seconds after showPreview unless runCapture cancels it first.
     */
    private void hidePreview() { // Method to hide the preview after a specified delay
        previewView.setVisibility(View.GONE);
    }

    /**
     * Tapping the preview's frame dismisses it without acting on the screenshot.
     */
    private void onPreviewClick(View view) {
        try {
            previewView.setVisibility(View.GONE);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Deletes whatever media currently points at, the latest saved shot, then hides the preview;
     * the toast shows whenever deleteMedia returns without throwing.
     */
    private void onDeleteClick(View view) {
        try {
            MediaStoreHelper.deleteMedia(getApplicationContext(), media);
            Toast.makeText(getApplicationContext(), "Screenshot deleted successfully", Toast.LENGTH_SHORT).show();
            previewView.setVisibility(View.GONE);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens MyShareActivity with the current media and isFrom true, the same as the share button.
     * NEW_TASK is required to start an activity from a service, and with CLEAR_TASK any existing
     * task for it is cleared first.
     */
    private void onPreviewImageClick(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), MyShareActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            Bundle bundle = new Bundle();
            bundle.putParcelable("media_object", media);
            intent.putExtras(bundle);
            intent.putExtra("isFrom",true);
            startActivity(intent);
            previewView.setVisibility(View.GONE);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void onShareButtonClick(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), MyShareActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            Bundle bundle = new Bundle();
            bundle.putParcelable("media_object", media);
            intent.putExtras(bundle);
            intent.putExtra("isFrom",true);
            startActivity(intent);
            previewView.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the editor with the current media but without the isFrom extra the share paths add.
     */
    private void onEditClick(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), CaptureImageEditActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            Bundle bundle = new Bundle();
            bundle.putParcelable("media_object", media);
            intent.putExtras(bundle);
            startActivity(intent);
            previewView.setVisibility(View.GONE);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only starts the bounce; the button's real action runs in the listener showAppListDialog
     * attached, once the animation ends.
     */
    private void animateButton(Button button, View view) {
        try {
            button.startAnimation(bounceAnimation);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void onDialogCloseClick(View view) {
        try {
            if (appListDialog != null && appListDialog.isShowing()) {
                appListDialog.dismiss();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Restores both alpha and visibility, since the capture path clears both.
     */
    private void showBubble() {
        try {
            bubbleView.setAlpha(1f); // Make it visible again
            bubbleView.setVisibility(View.VISIBLE);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a 100 ms decelerating animator over two int holders named X and Y, from the start to
     * the end position; returns null if building throws.
     */
    private ValueAnimator createPositionAnimator(int startX, int endX, int startY, int endY) {
        ValueAnimator valueAnimator = null;
        try {
             valueAnimator = ValueAnimator.ofPropertyValuesHolder(
                    PropertyValuesHolder.ofInt("X", startX, endX),
                    PropertyValuesHolder.ofInt("Y", startY, endY)
            );
            valueAnimator.setDuration(100);
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            valueAnimator.addUpdateListener(animator -> updateBubblePosition(animator));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return valueAnimator;
    }

    /**
     * Sizes the preview frame to a 130 dp height with the shot's aspect ratio, slides it in and
     * schedules its hide after 4 s. The divisions by 3 cancel out, leaving width / height.
     * Example: a 1080x2340 shot at 420 dpi gives a height of 341 px and a width of 157 px.
     */
    private void showPreview(Bitmap bitmap) {
        try {
            bubbleView.setAlpha(0f); // Make it invisible
            bubbleView.setVisibility(View.GONE);
            bubbleView.setAlpha(0f); // Make it invisible
            float ratio = bitmap.getWidth() / 3f / (bitmap.getHeight() / 3f);
            int height = dpToPx(130, getBaseContext());
            int width = (int) (height * ratio);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(width, height);

            // Places the frame above the options row, against its parent's right edge.
            rlp.addRule(RelativeLayout.ABOVE, R.id.scrn_shot_optn_lin_layout);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rlp.setMargins(5, 5, 5, 5);

            previewLayout.setLayoutParams(rlp);
            previewImageView.setImageBitmap(bitmap);

            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_left_in_2);
            previewImageLayout.startAnimation(animation);

            previewView.setVisibility(View.VISIBLE);
            hideRunnable = this::hidePreview;
            hideHandler.postDelayed(hideRunnable, 4000);

            // Listeners are set again on each preview, replacing the earlier ones; each reads the
            // shared media when clicked.
            previewImageLayout.setOnClickListener(view -> onPreviewClick(view));

            deleteButton.setOnClickListener(view -> onDeleteClick(view));

            previewImageView.setOnClickListener(view -> onPreviewImageClick(view));

            shareButton.setOnClickListener(view -> onShareButtonClick(view));

            editButton.setOnClickListener(view -> onEditClick(view));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Moves the bubble to the edge nearest its centre and animates it there. Example: metrics
     * 1080x2340 and a 120x120 bubble at (100, 1000) give top 1060, left 160, right 920 and bottom
     * 1280, so only x changes, to 0. Every edge that equals the minimum is applied, so a tie
     * between a side and the top or bottom sends the bubble into that corner.
     */
    private void snapToEdge() { // snap to edge from touch
        try {
            int bubbleWidth = bubbleView.getMeasuredWidth();
            int bubbleHeight = bubbleView.getMeasuredHeight();

            int topDistance = bubbleParams.y + bubbleHeight / 2;
            int leftDistance = bubbleParams.x + bubbleWidth / 2;
            int rightDistance = metricsWidth - bubbleParams.x - bubbleWidth / 2;
            int bottomDistance = metricsHeight - bubbleParams.y - bubbleHeight / 2;

            int lowestDistance = Math.min(Math.min(leftDistance, rightDistance), Math.min(topDistance, bottomDistance));

            // The start is taken before bubbleParams is set to the target, so the animator runs
            // from where the finger left the bubble.
            int startX = bubbleParams.x;
            int startY = bubbleParams.y;

            if (lowestDistance == topDistance) {
                bubbleParams.y = 0;
            }
            if (lowestDistance == leftDistance) {
                bubbleParams.x = 0;
            }
            if (lowestDistance == rightDistance) {
                bubbleParams.x = metricsWidth - bubbleWidth;
            }
            if (lowestDistance == bottomDistance) {
                bubbleParams.y = metricsHeight - bubbleHeight;
            }

            ValueAnimator valueAnimator = createPositionAnimator(startX, bubbleParams.x, startY, bubbleParams.y);
            valueAnimator.start();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Takes the newest frame, converts it, stores it through MediaStoreHelper under the current
     * time and fills media from the returned uri before showing the preview. A null frame only
     * hides views; a null bitmap or a null uri gives a toast and no preview.
     */
    private void saveScreenshot(ImageReader imageReader) {
        try {
            bubbleView.setAlpha(0f); // Make it invisible

            Image image = imageReader.acquireLatestImage();
            System.out.println("SATISH 22 "+image);

            bubbleView.setAlpha(0f); // Make it invisible
            bubbleView.setVisibility(View.GONE);

            if (image != null) {
                Bitmap bitmap = imageToBitmap(image);
                System.out.println("SATISH 33 "+bitmap);

                // The same millisecond value goes to insertBitmap and into the name, so a time of
                // 123456 gives 123456.jpg.
                long time = System.currentTimeMillis();

                if(bitmap != null) {
                    System.out.println("SATISH 44 ");
                    Uri uri = MediaStoreHelper.insertBitmap(getApplicationContext(), bitmap, time);
                    if (uri != null) {
                        media.setUri(uri.toString());
                        // parseId reads the trailing numeric segment of the content uri as the row
                        // id.
                        media.setId(ContentUris.parseId(uri));
                        media.setName(time + ".jpg");
                        showPreview(bitmap);
                    } else {
                        Toast.makeText(getApplicationContext(), "Oops! no image created.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Oops! no image created.", Toast.LENGTH_SHORT).show();
                }
            }

            bubbleView.setAlpha(0f); // Make it invisible
            bubbleView.setVisibility(View.GONE);
            removeView.setVisibility(View.GONE);
        } catch (UnsupportedOperationException e) {
            Toast.makeText(getApplicationContext(), "Capture unsupported", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the main thread from the tap handler. The projection is fetched again on every
     * call because stopCapture clears it after each shot.
     */
    private void startCapture() { // on quick tap of the bubble
        try {
            capturing = true;

            imageReader = ImageReader.newInstance(captureWidth, captureHeight, PixelFormat.RGBA_8888, 2);
            // A null handler delivers the callbacks on the calling thread's looper, here the main
            // one.
            imageReader.setOnImageAvailableListener(this,  null);

            bubbleView.setAlpha(0f); // Make it invisible
            bubbleView.setVisibility(View.GONE);

            if (mediaProjection != null) {
                bubbleView.setAlpha(0f); // Make it invisible
                bubbleView.setVisibility(View.GONE);

            } else {
                bubbleView.setAlpha(0f); // Make it invisible
                bubbleView.setVisibility(View.GONE);

                Log.e("ContentValues", "MediaProjection instance is null");
                requestMediaProjection();
            }

            // This needs both the reader created above and a projection. With a null projection,
            // startScreenMirror creates nothing and no frame arrives, so the capture is stopped
            // here: the reader is closed and the bubble comes back.
            startScreenMirror();
            if (mediaProjection == null) {
                stopCapture(imageReader);
            }

            bubbleView.setAlpha(0f); // Make it invisible
            bubbleView.setVisibility(View.GONE);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Waits 300 ms on the main looper before saving and stopping, so saveScreenshot picks the
     * newest frame at that moment; stopCapture then closes this reader and ends the projection.
     */
    @Override
    public void onImageAvailable(ImageReader imageReader) {
        try {
            System.out.println("SRINIVAS 33");
            bubbleView.setAlpha(0f); // Make it invisible
            bubbleView.setVisibility(View.GONE); // Hide the view temporarily

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    saveScreenshot(imageReader);
                    stopCapture(imageReader);
                }
            }, 300);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the reader, stops and clears the projection and brings the bubble back a second
     * later. A null reader or projection is skipped, so it also serves after a failed start, and
     * the next startCapture has to obtain a new projection.
     */
    @SuppressLint("NewApi")
    private void stopCapture(ImageReader imageReader) {
        try {
            bubbleView.setAlpha(0f); // Make it invisible
            bubbleView.setVisibility(View.GONE);

            if (imageReader != null) {
                imageReader.close();

                bubbleView.setAlpha(0f); // Make it invisible
                bubbleView.setVisibility(View.GONE);
            }

            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;

                bubbleView.setAlpha(0f); // Make it invisible
                bubbleView.setVisibility(View.GONE);

            }
            bubbleView.postDelayed(()-> showBubble(), 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Crops blank columns from the left and right edges
    private Bitmap trimBlankColumns(Bitmap bitmap) {
        // Pixels are read row-major, so pixel (x, y) sits at x + y * width. A column counts as
        // blank only when every pixel is exactly 0, fully transparent black.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        // left ends at the first column holding a non-zero pixel. Example: in a 1088-wide bitmap
        // whose columns 1080 to 1087 are all zero and whose column 0 has content, left stays 0.
        int left = 0;
        outer:
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (pixels[x + (y * bitmap.getWidth())] != 0) {
                    break outer;
                }
            }
            left++;
        }
        // A fully blank bitmap keeps its left edge
        if (left >= bitmap.getWidth()) {
            left = 0;
        }

        // right is one past the last non-blank column, scanned from the right edge but never
        // beyond left; in the example it becomes 1080, giving a 1080-wide result. With no
        // non-blank column it stays at width and the whole bitmap is kept.
        int right = width;
        outer:
        for (int x = bitmap.getWidth() - 1; x >= left; x--) {
            for (int y = bitmap.getHeight() - 1; y >= 0; y--) {
                if (pixels[x + (y * bitmap.getWidth())] != 0) {
                    right = x + 1;
                    break outer;
                }
            }
        }

        return Bitmap.createBitmap(bitmap, left, 0, right - left, height);
    }

    /**
     * Converts with densityDpi / 160 and truncates; at 420 dpi, 130 dp gives 341 px.
     */
    public int dpToPx(float dp, Context context) {
        float density = context.getResources().getDisplayMetrics().densityDpi / 160.0f;
        return (int) (dp * density);
    }

    /**
     * Builds a projection from the result code and intent the application object holds from the
     * screen-capture consent; no prompt is shown here. If that fails, the exception is caught and
     * mediaProjection keeps its null, which startCapture checks.
     */
    @SuppressLint("NewApi")
    public void requestMediaProjection() {
        try {
            bubbleView.setAlpha(0f); // Make it invisible
            Intent data = ((CaptureScreenApplication) getApplication()).getProjectionData();
            int resultCode = ((CaptureScreenApplication) getApplication()).getProjectionResultCode();
            MediaProjectionManager projectionManager = (MediaProjectionManager) getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);

            bubbleView.setAlpha(0f); // Make it invisible
            mediaProjection = projectionManager.getMediaProjection(resultCode, data);

            bubbleView.setAlpha(0f); // Make it invisible
            bubbleView.setVisibility(View.GONE);

        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension; 0 when the resource is not found.
     */
    public int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Called through ScreenCaptureCallback and changes visibility only.
     */
    @Override
    public void onSelectionCleared() {
        try {
            bubbleView.setVisibility(View.VISIBLE); // Show the float view again
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only result code 50 closes the dialog; any other code leaves it open.
     */
    @Override
    public void onAppOpen(int resultCode) {
        if (resultCode == 50) {
            try {
                if (appListDialog != null && appListDialog.isShowing()) {
                    appListDialog.dismiss();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Every client gets the same LocalBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Goes foreground before any window is added; if an earlier step throws, the outer catch skips
     * the view setup that follows.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // These private preferences hold only serviceRunning; sound, app list and isActive
            // live in the default preferences.
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("ScreenCapture", MODE_PRIVATE);
            prefsEditor = sharedPreferences.edit();

            mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.screen_shot_sound);
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            Intent intent = new Intent(this, MainActivity.class);
            // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for pending
            // intents on Android 12 and later.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Create a notification channel if needed
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channels exist only from Android O on; low importance keeps the ongoing
                // notification quiet.
                NotificationChannel notificationChannel = new NotificationChannel("channel", "Service Notification", NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Both branches post the same notification under id 1337; before O the compat
                    // builder is used without a channel.
                    startForeground(1337, new Notification.Builder(this, "channel")
                            .setContentTitle("Screen Capture")
                            .setContentText("Screen Capture App Running")
                            .setSmallIcon(R.mipmap.screen_capture)
                            .setContentIntent(pendingIntent)
                            .setChannelId("channel")
                            .build());
                } else {
                    startForeground(1337, new NotificationCompat.Builder(this)
                            .setSmallIcon(R.mipmap.screen_capture)
                            .setContentTitle("Screen Capture")
                            .setContentText("Screen Capture App Running")
                            .setContentIntent(pendingIntent)
                            .build());
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            // Views first, then metrics, then the windows that use both.
            initViews();
            readMetrics();
            setupWindowViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only views still attached, since removeView throws for one the window manager does
     * not hold, then dismisses the dialog and releases the player.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            for (View view : new View[]{bubbleView, removeView, previewView}) {
                if (view.isAttachedToWindow()) {
                    windowManager.removeView(view);
                }
            }
            if (appListDialog != null && appListDialog.isShowing()) {
                appListDialog.dismiss();
            }
            // Release MediaPlayer when the service is destroyed
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }  catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * For bound clients: records serviceRunning as false and stops the service, without calling
     * the StopListener as the drag-to-remove path does.
     */
    public void stopBubble() {
        try {
            removeView.setVisibility(View.GONE);
            prefsEditor.putBoolean("serviceRunning",false);
            prefsEditor.apply();
            stopSelf(); // Stop the service
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Hands out the service object itself, so it works only for clients in the same process.
     */
    public class LocalBinder extends Binder {
        public ScreenCaptureBubbleService getService() {
            return ScreenCaptureBubbleService.this;
        }
    }

    /**
     * Builds an overlay dialog listing the saved apps that are still installed and writes the list
     * back when any were dropped. Its size depends on the count: 7/8 of the width and 5/8 of the
     * height normally, 3/7 of the height with fewer than four apps and 3.5/9 when empty; with
     * metrics 1080x2340 that is 945 wide and 1462, 1002 or 910 high.
     */
    public void showAppListDialog() {
        try {
            
            appListDialog = new Dialog(this, R.style.CustomDialog);
            appListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.seltd_apps_list_popup, null);

            appListDialog.setContentView(dialogView);

            if(appListDialog.getWindow() != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // A service has no activity window, so the dialog needs an overlay window
                        // type to be shown at all.
                        appListDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    } else {
                        appListDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    }

                    WindowManager.LayoutParams params = appListDialog.getWindow().getAttributes();
                    params.width = (int) (7 * metricsWidth / 8f);
                    params.height = (int) (5 * metricsHeight / 8f);
                    appListDialog.getWindow().setBackgroundDrawableResource(R.color.transparent_color);
                    appListDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            appListDialog.setCancelable(true);
            appListDialog.setCanceledOnTouchOutside(true);

            RecyclerView recyclerView = dialogView.findViewById(R.id.seltd_apps_recycler_view);
            TextView title = dialogView.findViewById(R.id.tv_dialog_title);
            TextView textView = dialogView.findViewById(R.id.tv_empty_recycle_app);
            ImageButton closeButton = dialogView.findViewById(R.id.img_btn_dialog_close);
            Button button = dialogView.findViewById(R.id.bt_dialog_add_apps);

            // Three columns laid out top to bottom.
            recyclerView.setLayoutManager(new GridLayoutManager(this, 3, RecyclerView.VERTICAL, false));

            ArrayList<String> savedList = loadSavedApps();
            ArrayList<String> filteredList = new ArrayList<>();

            try {
                if (savedList != null) {
                    for (String packageName : savedList) {
                        // Filtering keeps the stored order and only drops entries.
                        if (isAppInstalled(getApplicationContext(), packageName)) {
                            filteredList.add(packageName);
                        }
                    }
                    // Save the list again when uninstalled apps were dropped from it
                    boolean changed = savedList.size() != filteredList.size();
                    // Since filteredList keeps savedList's order and only removes items, equal
                    // sizes already mean equal lists; the element check confirms it.
                    if (!changed) {
                        for (int i = 0; i < savedList.size(); i++) {
                            if (!savedList.get(i).equals(filteredList.get(i))) {
                                changed = true;
                                break;
                            }
                        }
                    }
                    if (changed) {
                        String json = new Gson().toJson(filteredList);
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("my_saving_array_list", json).apply();
                    }
                    // savedList is the savedApps field itself, so clearing it also empties
                    // savedApps until the next load.
                    savedList.clear();
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            try {
                // Fewer than four apps fit in one three-column row, so the dialog gets the shorter
                // height; the adapter is the same in both branches.
                if (filteredList.size() < 4) {
                    appListDialog.getWindow().getAttributes().width = (int) (7 * metricsWidth / 8f);
                    appListDialog.getWindow().getAttributes().height = (int) (3 * metricsHeight / 7f);
                    recyclerView.setAdapter(new AppListAdapter(this, AppConfig.AppListType.SELTD_APPS_LIST, filteredList, true));
                    textView.setVisibility(View.INVISIBLE);
                } else {
                    recyclerView.setAdapter(new AppListAdapter(this, AppConfig.AppListType.SELTD_APPS_LIST, filteredList, true));
                    textView.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            // An empty list overrides the height again and swaps the title and grid for the
            // empty-state text.
            if (filteredList.isEmpty()) {
                try {
                    WindowManager.LayoutParams params = appListDialog.getWindow().getAttributes();
                    params.width = (int) (7 * metricsWidth / 8f);
                    params.height = (int) (metricsHeight * 3.5 / 9.0);
                    title.setVisibility(View.INVISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                    textView.setVisibility(View.VISIBLE);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            closeButton.setOnClickListener(view -> onDialogCloseClick(view));

            // The button only plays the bounce; the work happens in the listener below when it
            // ends.
            button.setOnClickListener(view -> animateButton(button, view));

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

            // Read once while the dialog is built, so the listener uses the value from that
            // moment.
            boolean isActive = preferences.getBoolean("isActive", false);

            Animation.AnimationListener bounceAnimationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                // Always dismisses the dialog; when isActive is false it also opens
                // ApplicationListActivity with from set to fromService.
                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        if (isActive) {
                            try {
                                if (appListDialog != null && appListDialog.isShowing()) {
                                    appListDialog.dismiss();
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                if (appListDialog != null && appListDialog.isShowing()) {
                                    appListDialog.dismiss();
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                            Intent intent = new Intent(getApplicationContext(), ApplicationListActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("from", "fromService");
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }

                        try {
                            if (appListDialog != null && appListDialog.isShowing()) {
                                appListDialog.dismiss();
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            };
            // An Animation holds a single listener, so this replaces the one from any earlier
            // dialog.
            bounceAnimation.setAnimationListener(bounceAnimationListener);

            try {
                if (appListDialog != null && !appListDialog.isShowing()) {
                    appListDialog.show();
                }
            } catch (Exception e){
                e.printStackTrace();
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Keeps one listener; a later call replaces the earlier one.
     */
    public void setStopListener(StopListener listener) {
        try {
            stopListener = listener;
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Both methods are called, stop first and then reset, when the bubble is dropped on the remove
     * target.
     */
    public interface StopListener {
        void onRecordingStop();
        void onRecordingReset();
    }

}
