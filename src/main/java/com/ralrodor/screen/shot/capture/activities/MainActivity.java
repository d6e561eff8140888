/*
 * Runs the main screen of a screen-capture app. Three bounce-animated buttons start or stop a
 * floating capture service, open an app picker, and open a gallery of saved captures, and a
 * settings button opens a sound player after an interstitial. Each main click stores an action
 * number in pendingAction and passes through PermissionHelper; the real work happens in that
 * button's onAnimationEnd listener, so the permission result can replay an action by replaying its
 * bounce. Starting needs overlay permission and then media projection consent; on approval the
 * consent is stored on the application object and the bubble service is started and bound. A
 * "serviceRunning" preference mirrors the service state and is resynced from the running-service
 * list in onResume.
 */
package com.ralrodor.screen.shot.capture.activities;

import ads.NativeAdHolder;
import ads.NetworkChecker;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.capture.BackgroundTaskRunner;

import base.BaseActivity;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.ralrodor.screen.shot.capture.AppConfig;
import com.ralrodor.screen.shot.capture.R;
import com.ralrodor.screen.shot.capture.exitpage.ExitActivity;
import com.ralrodor.screen.shot.capture.screenShot.CaptureScreenApplication;
import com.ralrodor.screen.shot.capture.services.ScreenCaptureBubbleService;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ui.adapter.AppListAdapter;

import permissions.PermissionHelper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Implements the bubble service's StopListener, so the bound service can call back into this
 * activity to reset the start/stop button.
 */
public class MainActivity extends BaseActivity implements ScreenCaptureBubbleService.StopListener {
    private ImageButton startStopButton, addAppsButton, creationsButton;
    private ImageView settingsButton, titleImage;
    private CardView optionsCard;

    /**
     * Each trigger has its own Animation instance because each gets its own listener in onCreate;
     * five of them load the same bounce resource, and sharing one instance would share one
     * listener.
     */
    private Animation startStopAnimation, addAppsAnimation, creationsAnimation, playerAnimation, dialogButtonAnimation, cardAnimation, titleAnimation, settingsAnimation;

    private TextView startStopText;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Local copy of the "serviceRunning" preference, reread before each use in onResume and in the
     * start/stop listener.
     */
    private boolean serviceRunning;

    /**
     * Cleared and set to null in onDestroy, so every activityRef.get() call must happen before
     * that.
     */
    private WeakReference<MainActivity> activityRef;
    private ScreenCaptureBubbleService bubbleService;
    /**
     * Set true only in onServiceConnected and back to false by onRecordingReset; it guards
     * unbindService so that unbinding happens only after a connection was made.
     */
    private boolean serviceBound = false;
    private MediaProjectionManager projectionManager;
    /**
     * Value of the "from_apps_activity" extra; "apps_activity" shows the app list dialog shortly
     * after launch and makes the exit path set AppConfig.fromAppsActivity.
     */
    private String launchSource;

    private View nativeAdContainer;
    private NativeAd nativeAd;
    private NativeAdView nativeAdView;

    private Dialog appsDialog;
    /**
     * pendingAction is 1 for start/stop, 2 for add apps and 3 for creations;
     * onRequestPermissionsResult reads it to replay the matching bounce. screenWidth and
     * screenHeight are in pixels and size the app list dialog.
     */
    private int screenWidth, screenHeight,pendingAction;
    private Handler dismissHandler;
    /**
     * Non-null while a screenshot count is pending. Package-private so ScreenshotCheckTask can
     * reset it to null when its result arrives.
     */
    BackgroundTaskRunner.BackgroundTask<Boolean> creationsCheckTask;
    private NativeAdHolder nativeAdHolder;

    static { System.loadLibrary("NativeImageProcessor"); }

    /**
     * Reads the picked package names, stored as a JSON string array under "my_saving_array_list"
     * in the default shared preferences. Gson returns null for a null string, so this returns null
     * when nothing has been saved yet; showAppListDialog checks for that.
     */
    private ArrayList<String> loadSavedApps() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Gson gson = new Gson();
        String jsonString = prefs.getString("my_saving_array_list", null);
        Type type = new TypeToken<ArrayList<String>>() {}.getType();
        return gson.fromJson(jsonString, type);
    }

    /**
     * The screenshot count starts only when PermissionHelper runs the action; the count then
     * decides whether an interstitial comes before the gallery.
     */
    private void openCreationsWithPermission() {
        PermissionHelper.runWithPermission(this, this::loadCreationsCheck);
    }

    /**
     * The sound player opens from the callback passed to the ad manager's showInterstitial, not
     * directly.
     */
    private void openPlayerWithAd() {
        CaptureScreenApplication.getInstance().getAdManager().showInterstitial(this::openPlayerSoundActivity, 1);
    }

    /**
     * Matches the bubble service by class name among running services; Integer.MAX_VALUE asks for
     * the full list so no entry is cut off. Both onStart and onResume depend on this answer.
     */
    private boolean isBubbleServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service  :manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ScreenCaptureBubbleService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A package counts as installed only if it has a launch intent and that intent resolves to at
     * least one activity, so an installed package without a launcher entry is treated as gone.
     */
    private boolean isAppInstalled(Context ctx, String pkg) {
        PackageManager pm = ctx.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(pkg);
        return launchIntent != null && !pm.queryIntentActivities(launchIntent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * Starts at most one count at a time: a second tap while the task is pending does nothing
     * until onResultReceived clears creationsCheckTask.
     */
    private void loadCreationsCheck() {
        try {
            if (creationsCheckTask == null) {
                creationsCheckTask = new ScreenshotCheckTask(this);
                BackgroundTaskRunner.execute(creationsCheckTask);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void openPlayerSoundActivity() {
        try {
            Intent intent = new Intent(getApplicationContext(),MyPlayerSoundActivity.class);
            startActivity(intent);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fetches MediaProjectionManager on first use and opens the system consent screen with request
     * code 100, whose answer onActivityResult handles. It is posted one second after overlay
     * permission comes back granted.
     */
    private void requestScreenCapture() {
        try {
            if (projectionManager == null) {
                projectionManager = (MediaProjectionManager) getApplication().getSystemService(MEDIA_PROJECTION_SERVICE);
            }
            if (projectionManager != null) {
                Intent captureIntent = projectionManager.createScreenCaptureIntent();
                startActivityForResult(captureIntent, 100);
            } else {
                Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Wrapper for the one-second post in onCreate, so an error while building the dialog is caught
     * and logged.
     */
    private void showAppListDialogDelayed() {
        try {
            showAppListDialog();
        } catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Posted 500 ms after onCreate; the view becomes visible together with its entrance animation.
     */
    private void showTitleAnimation() {
        try {
            titleImage.startAnimation(titleAnimation);
            titleImage.setVisibility(View.VISIBLE);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Callback for an ad loaded after onCreate. If the activity is finishing, destroyed or
     * changing configuration by the time the ad arrives, the ad is destroyed rather than attached
     * to a view of an activity that is going away.
     */
    private void inflateNativeAd(FrameLayout adContainer, NativeAd nativeAd) {
        try {
            if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                nativeAd.destroy();
                return;
            }
            this.nativeAd = nativeAd;
            // Inflated without a parent; showNativeAd puts it into the placeholder.
            this.nativeAdContainer = getLayoutInflater().inflate(R.layout.unified_native_layout, null);
            this.nativeAdView = nativeAdContainer.findViewById(R.id.ad);
            showNativeAd(nativeAdContainer,adContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted 800 ms after onCreate, 300 ms after the title, so the options card and settings
     * button appear last.
     */
    private void showOptionsAnimation() {
        try {
            optionsCard.startAnimation(cardAnimation);
            optionsCard.setVisibility(View.VISIBLE);
            settingsButton.startAnimation(settingsAnimation);
            settingsButton.setVisibility(View.VISIBLE);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Action passed to PermissionHelper for start/stop; the bounce's end listener then decides
     * between stopping and starting capture.
     */
    private void runStartStopAction() {
        try {
            pendingAction = 1;
            animateStartStop();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * pendingAction is set before the permission call, so if a permission dialog interrupts,
     * onRequestPermissionsResult knows which bounce to replay.
     */
    private void onStartStopClick(View v) {
        try {
            pendingAction = 1;
            PermissionHelper.runWithPermission(activityRef.get(), this::runStartStopAction);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as start/stop: the bounce's end listener opens the app picker with request code
     * 4748.
     */
    private void runAddAppsAction() {
        try {
            pendingAction = 2;
            animateAddApps();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records action 2 before the permission check, matching the replay switch in
     * onRequestPermissionsResult.
     */
    private void onAddAppsClick(View v) {
        pendingAction = 2;
        PermissionHelper.runWithPermission(activityRef.get(),this::runAddAppsAction);
    }

    /**
     * The bounce's end listener runs openCreationsWithPermission, which goes through
     * PermissionHelper a second time.
     */
    private void runCreationsAction() {
        try {
            pendingAction = 3;
            animateCreations();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records action 3; on denial this action is not replayed.
     */
    private void onCreationsClick(View v) {
        pendingAction = 3;
        PermissionHelper.runWithPermission(activityRef.get(),this::runCreationsAction);
    }

    /**
     * Unlike the three main buttons, this skips PermissionHelper and leaves pendingAction
     * unchanged.
     */
    private void onSettingsClick(View v) {
        try {
            // The settings button opens the sound player once its bounce finishes
            settingsButton.startAnimation(playerAnimation);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses only when the dialog exists and is showing, so a tap after the auto-dismiss does
     * nothing.
     */
    private void onDialogCloseClick(View v) {
        try {
            if (appsDialog != null && appsDialog.isShowing()) {
                appsDialog.dismiss();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only bounces the button; that animation's listener closes the dialog and opens the app
     * picker.
     */
    private void onDialogAddClick(android.widget.Button btn, View v) {
        try {
            btn.startAnimation(dialogButtonAnimation);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Target of the three-second auto-dismiss. It checks isShowing because the user may already
     * have closed the dialog.
     */
    private void dismissAppsDialogIfShowing() {
        try {
            if (appsDialog != null && appsDialog.isShowing()) {
                appsDialog.dismiss();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starting the bounce is the whole step; the action itself lives in the listener set on this
     * animation in onCreate.
     */
    private void animateStartStop() {
        try {
            startStopButton.startAnimation(startStopAnimation);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener on addAppsAnimation opens ApplicationListActivity when this bounce ends.
     */
    private void animateAddApps() {
        try {
            addAppsButton.startAnimation(addAppsAnimation);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener on creationsAnimation starts the permission-gated screenshot count when this
     * bounce ends.
     */
    private void animateCreations() {
        try {
            creationsButton.startAnimation(creationsAnimation);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills nativeAdView with the current ad and makes the container the placeholder's only child;
     * removeAllViews keeps a second ad view from stacking on a first.
     */
    private void showNativeAd(View view, FrameLayout layout) {
        try {
            CaptureScreenApplication.getInstance().getAdManager().populateNativeAdView(nativeAd, nativeAdView);
            layout.removeAllViews();
            layout.addView(view);
            layout.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new dialog on each call, listing saved apps in a three-column grid and sized from
     * the screen: 7/8 wide, 5/8 tall normally, 3/7 tall for fewer than four apps, and 3.5/9 tall
     * with an empty message when none remain. For a 1080×2340 screen that gives 945 wide and 1462,
     * 1002 or 910 tall.
     */
    private void showAppListDialog() {
        try {
            appsDialog = new Dialog(activityRef.get(), R.style.CustomDialog);
            appsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater li = getLayoutInflater();
            View dialogView = li.inflate(R.layout.seltd_apps_list_dialog_pop, null);
            appsDialog.setContentView(dialogView);
            if (appsDialog.getWindow() != null) {
                appsDialog.getWindow().getAttributes().width = (int) (screenWidth * 7 / 8.0f);
                appsDialog.getWindow().getAttributes().height = (int) (screenHeight * 5 / 8.0f);
                appsDialog.getWindow().setBackgroundDrawableResource(R.color.transparent_color);
                appsDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
            }
            appsDialog.setCancelable(true);
            appsDialog.setCanceledOnTouchOutside(true);

            RecyclerView rv = dialogView.findViewById(R.id.seltd_apps_recycler_view);
            TextView emptyText = dialogView.findViewById(R.id.tv_empty_recycle_app);
            TextView dialogTitle = dialogView.findViewById(R.id.tv_dialog_title);
            Button addBtn = dialogView.findViewById(R.id.bt_dialog_add_apps);
            ImageButton closeBtn = dialogView.findViewById(R.id.img_btn_dialog_close);

            GridLayoutManager gl = new GridLayoutManager(getApplicationContext(), 3, RecyclerView.VERTICAL, false);
            rv.setLayoutManager(gl);

            // sList is null when nothing was saved; packages then stays empty and the empty layout
            // is used.
            ArrayList<String> sList = loadSavedApps();
            ArrayList<String> packages = new ArrayList<>();
            try {
                if (sList != null) {
                    // Keep only apps that are still installed and save the list again if it changed
                    for (String packageName : sList) {
                        if (isAppInstalled(getApplicationContext(), packageName)) {
                            packages.add(packageName);
                        }
                    }
                    // A size difference means at least one saved package is no longer installed,
                    // so the filtered list replaces the stored one.
                    if (sList.size() != packages.size()) {
                        String json = new Gson().toJson(packages);
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("my_saving_array_list", json).apply();
                    } else {
                        // With equal sizes the lists are compared in order, and the first mismatch
                        // triggers a single save.
                        for (int i = 0; i < sList.size(); i++) {
                            if (!sList.get(i).equals(packages.get(i))) {
                                String json = new Gson().toJson(packages);
                                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("my_saving_array_list", json).apply();
                                break;
                            }
                        }
                    }
                    // Only the loaded copy is cleared; packages still holds the filtered list used
                    // below.
                    sList.clear();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            try {
                // Fewer than four apps fill at most one row of the three-column grid, so the
                // dialog is made shorter.
                if (packages.size() < 4) {
                    appsDialog.getWindow().getAttributes().width = (int) (screenWidth * 7 / 8.0f);
                    appsDialog.getWindow().getAttributes().height = (int) (screenHeight * 3 / 7.0f);
                }
                rv.setAdapter(new AppListAdapter(activityRef.get(), AppConfig.AppListType.SELTD_APPS_LIST, packages, false));
            } catch(Exception e){
                e.printStackTrace();
            }
            // An empty list also passed the shorter-height step above; this block overrides that
            // height and swaps the grid and title for the empty message.
            if (packages.isEmpty()) {
                try {
                    appsDialog.getWindow().getAttributes().width = (int) (screenWidth * 7 / 8.0f);
                    appsDialog.getWindow().getAttributes().height = (int) (screenHeight * 3.5 / 9.0);
                    dialogTitle.setVisibility(View.INVISIBLE);
                    rv.setVisibility(View.INVISIBLE);
                    emptyText.setVisibility(View.VISIBLE);
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
            // Close dismisses at once; add bounces first and then dismisses through the dialog
            // button's animation listener.
            closeBtn.setOnClickListener(v -> onDialogCloseClick(v));
            addBtn.setOnClickListener(v -> onDialogAddClick(addBtn, v));
            try {
                if (appsDialog != null && !appsDialog.isShowing()) {
                    appsDialog.show();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            // The dialog closes by itself three seconds after it is shown. The handler is kept in
            // a field so the exit path in onActivityResult, and the next dialog, can cancel the
            // pending dismissal.
            if (dismissHandler != null) {
                dismissHandler.removeCallbacksAndMessages(null);
            }
            dismissHandler = new Handler();
            dismissHandler.postDelayed(this::dismissAppsDialogIfShowing, 3000);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * From Android M on, overlay permission is required first: without it the settings screen
     * opens with code 1234 and the capture request waits for that result. With it, or below M,
     * projection consent is requested directly with code 100.
     */
    private void startCaptureFlow() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    requestOverlayPermission();
                } else {
                    try {
                        if (projectionManager == null) {
                            projectionManager = (MediaProjectionManager) getApplication().getSystemService(MEDIA_PROJECTION_SERVICE);
                        }
                        if (projectionManager != null) {
                            Intent captureIntent = projectionManager.createScreenCaptureIntent();
                            startActivityForResult(captureIntent, 100);
                        } else {
                            Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    if (projectionManager == null) {
                        projectionManager = (MediaProjectionManager) getApplication().getSystemService(MEDIA_PROJECTION_SERVICE);
                    }
                    if (projectionManager != null) {
                        Intent captureIntent = projectionManager.createScreenCaptureIntent();
                        startActivityForResult(captureIntent, 100);
                    } else {
                        Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts the screen width from pixels to dp for an anchored adaptive banner, for example
     * 1080 px at density 2.625 gives 411 dp. Only the banner size is passed to the ad manager
     * here.
     */
    private void loadBannerAd() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getApplicationContext(), adWidth);
        CaptureScreenApplication.getInstance().getAdManager().setBannerSize(adSize);
    }

    /**
     * Called by the bubble service through StopListener. It resets the button to its start state
     * only; the preference is left for onResume to resync from the running services.
     */
    @Override
    public void onRecordingStop() {
        try {
            startStopButton.setImageResource(R.drawable.ic_new_start);
            startStopText.setText(getResources().getString(R.string.start));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Detaches from the bubble service when bound, and is called from onStop and before the
     * start/stop listener stops the service. The listener is cleared first so the service stops
     * calling into this activity. If unbindService throws IllegalArgumentException, the service's
     * bubble is stopped and the flag is still cleared.
     */
    @Override
    public void onRecordingReset() {
        if (serviceBound) {
            try {
                if (bubbleService != null) {
                    bubbleService.setStopListener(null);
                }
                if (serviceConnection != null) {
                    unbindService(serviceConnection);
                }
                serviceBound = false;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                try {
                    if (bubbleService != null) {
                        bubbleService.stopBubble();
                    }
                    serviceBound = false;
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dispatches on request code: 100 for projection consent, 1234 for overlay settings, 4748 for
     * the app picker and 40 for the exit screen.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == 100) {
                // Denied or cancelled consent puts both the button and the stored flag back to
                // stopped.
                if (resultCode != Activity.RESULT_OK) {
                    startStopButton.setImageResource(R.drawable.ic_new_start);
                    startStopText.setText(getResources().getString(R.string.start));
                    preferencesEditor.putBoolean("serviceRunning", false);
                    preferencesEditor.apply();
                } else {
                    // RESULT_OK without data returns early and leaves the UI and the preference as
                    // they were.
                    if (data == null) {
                        return;
                    }
                    preferencesEditor.putBoolean("serviceRunning", true);
                    preferencesEditor.apply();
                    startStopButton.setImageResource(R.drawable.ic_new_stop);
                    startStopText.setText(getResources().getString(R.string.stop));
                    ((CaptureScreenApplication) getApplication()).setProjectionResultCode(resultCode);
                    ((CaptureScreenApplication) getApplication()).setProjectionData(data);
                    // The consent code and intent are stored on the application object before the
                    // service is started.
                    Intent i = new Intent(getApplicationContext(), ScreenCaptureBubbleService.class);
                    startService(i);
                    // startService keeps the service alive after onStop unbinds; the binding only
                    // connects the StopListener.
                    bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
                    // Moves the whole task to the background, leaving the bubble over whatever
                    // screen lies beneath.
                    moveTaskToBack(true);
                }
            } else if (requestCode == 1234) {
                // The overlay permission is checked directly instead of trusting resultCode; when
                // granted, consent is requested one second later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this)) {
                        Toast.makeText(getApplicationContext(), "Please accept overlay permission", Toast.LENGTH_SHORT).show();
                    } else {
                        new Handler().postDelayed(this::requestScreenCapture, 1000);
                    }
                }
            } else if (requestCode == 4748) {
                // The dialog is rebuilt from the refreshed saved list only when the picker returns
                // RESULT_OK.
                if (resultCode == Activity.RESULT_OK) {
                    showAppListDialog();
                }
            } else if (requestCode == 40) {
                // RESULT_OK from the exit screen finishes this activity, and any pending
                // auto-dismiss is cancelled so it does not run against a finishing activity.
                if (resultCode == Activity.RESULT_OK) {
                    if (launchSource != null && launchSource.equals("apps_activity")) {
                        AppConfig.fromAppsActivity = true;
                    }
                    finish();
                    if (dismissHandler != null) {
                        dismissHandler.removeCallbacksAndMessages(null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back does not close the screen directly: the exit screen opens with code 40 and its
     * RESULT_OK finishes this activity. The ad manager is marked as having an exit pending.
     */
    @Override
    public void onBackPressed() {
        try {
            Intent i = new Intent(getApplicationContext(), ExitActivity.class);
            startActivityForResult(i, 40);
            CaptureScreenApplication.getInstance().getAdManager().setExitPending(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activityRef must be set before PermissionHelper.setupActivity and all later
        // activityRef.get() calls.
        activityRef = new WeakReference<>(this);
        PermissionHelper.setupActivity(activityRef.get(), "Screenshot Capture");
        setContentView(R.layout.activity_main);
        // Reset on each launch; only the exit path with launchSource "apps_activity" sets it back
        // to true.
        AppConfig.fromAppsActivity = false;
        try {
            Intent it = getIntent();
            if (it.getExtras() != null) {
                try {
                    // Defaults to "" when the extra is missing; only "apps_activity" opens the app
                    // list dialog, one second after create.
                    launchSource = it.getExtras().getString("from_apps_activity", "");
                    if (launchSource != null && launchSource.equals("apps_activity")) {
                        new Handler().postDelayed(this::showAppListDialogDelayed, 1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            loadBannerAd();
            // The named "ScreenCapture" file holds the service flag, separate from the default
            // preferences that hold the saved app list.
            preferences = getApplicationContext().getSharedPreferences("ScreenCapture", MODE_PRIVATE);
            preferencesEditor = preferences.edit();
            titleImage = findViewById(R.id.text_rel_layout);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            screenWidth = metrics.widthPixels;
            // Pixel size of the display, used later as the base for the dialog's width and height
            // fractions.
            screenHeight = metrics.heightPixels;
            optionsCard = findViewById(R.id.main_page_options_card_view);
            startStopButton = findViewById(R.id.img_btn_start_stop);
            addAppsButton = findViewById(R.id.img_btn_add_apps);
            creationsButton = findViewById(R.id.img_btn_creations);
            settingsButton = findViewById(R.id.img_btn_settings);
            startStopText = findViewById(R.id.tv_start_stop);
            startStopAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce);
            addAppsAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce);
            creationsAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce);
            playerAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce);
            dialogButtonAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce);
            cardAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
            titleAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_title_animation);
            settingsAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_title_animation_2);
            // The title starts at 500 ms, then the options card and settings button at 800 ms.
            Handler handler = new Handler();
            handler.postDelayed(this::showTitleAnimation, 500);
            handler.postDelayed(this::showOptionsAnimation, 800);
            startStopButton.setOnClickListener(this::onStartStopClick);
            addAppsButton.setOnClickListener(this::onAddAppsClick);
            creationsButton.setOnClickListener(this::onCreationsClick);
            settingsButton.setOnClickListener(this::onSettingsClick);
            // The start/stop action runs when the bounce ends and reads the stored flag to choose
            // between stopping the running service and starting the capture flow.
            startStopAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) { }
                @Override public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    serviceRunning = preferences.getBoolean("serviceRunning", false);
                    if (serviceRunning) {
                        try {
                            preferencesEditor.putBoolean("serviceRunning", false);
                            preferencesEditor.apply();
                            // Unbinding comes before stopService because a service with bound
                            // clients created through BIND_AUTO_CREATE keeps running after
                            // stopService.
                            onRecordingReset();
                            Intent intent = new Intent(getApplicationContext(), ScreenCaptureBubbleService.class);
                            stopService(intent);
                            startStopButton.setImageResource(R.drawable.ic_new_start);
                            startStopText.setText(getResources().getString(R.string.start));
                            Toast.makeText(getApplication(), "Successfully Stopped!", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            // The projection manager is fetched again on every start, replacing
                            // any earlier instance.
                            MainActivity.this.projectionManager = (MediaProjectionManager) getApplication().getSystemService(MEDIA_PROJECTION_SERVICE);
                            MainActivity.this.startCaptureFlow();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
            addAppsAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) { }
                @Override public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        // Code 4748 brings the picker's result back to onActivityResult, which
                        // reopens the dialog.
                        Intent addAppsIntent = new Intent(getApplicationContext(), ApplicationListActivity.class);
                        addAppsIntent.putExtra("from", "fromActivity");
                        startActivityForResult(addAppsIntent, 4748);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            creationsAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) { }
                @Override public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        openCreationsWithPermission();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            playerAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) { }
                @Override public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        openPlayerWithAd();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            dialogButtonAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) { }
                @Override public void onAnimationRepeat(Animation animation) { }

                // The open dialog is closed before the picker starts; it is built again when the
                // picker returns RESULT_OK.
                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        if (appsDialog != null && appsDialog.isShowing()) {
                            appsDialog.dismiss();
                        }
                        Intent intent = new Intent(getApplicationContext(), ApplicationListActivity.class);
                        intent.putExtra("from", "fromActivity");
                        startActivityForResult(intent, 4748);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Uses an ad already held by the ad manager when there is one; otherwise it loads a
            // new ad if the network is up, or hides the placeholder.
            FrameLayout adContainer = findViewById(R.id.popup_ad_place_holder);
            nativeAdHolder = CaptureScreenApplication.getInstance().getAdManager().getNativeAdHolder();
            if (nativeAdHolder != null) {
                this.nativeAd = nativeAdHolder.getNativeAd();
            }
            if (nativeAd != null) {
                this.nativeAdContainer = getLayoutInflater().inflate(R.layout.unified_native_layout, null);
                this.nativeAdView = nativeAdContainer.findViewById(R.id.ad);
                showNativeAd(nativeAdContainer, adContainer);
            } else {
                if (NetworkChecker.isNetworkAvailable(getApplicationContext())) {
                    // The loaded ad arrives through a callback, possibly after this activity has
                    // begun finishing, which inflateNativeAd checks.
                    CaptureScreenApplication.getInstance().getAdManager().loadNativeAdWithId(getString(R.string.unified_native_ad), nativeAd -> MainActivity.this.inflateNativeAd(adContainer, nativeAd));
                } else {
                    adContainer.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The ad view is destroyed; the ad and its holder references are only set to null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (activityRef != null) {
                activityRef.clear();
                activityRef = null;
            }
            if (nativeAd != null) {
                nativeAd = null;
            }
            if (nativeAdView != null) {
                nativeAdView.destroy();
                nativeAdView = null;
            }
            if (nativeAdHolder != null) {
                nativeAdHolder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Granted replays the pending button's bounce. Denied replays start/stop and add apps only:
        // creations' action can only ask again.
        PermissionHelper.handleResult(activityRef.get(),requestCode, permissions, grantResults,
                new PermissionHelper.PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionHelper.PermissionResult result) {
                        try {
                            // pendingAction still holds the value set by the click that led to the
                            // permission request.
                            switch (pendingAction) {
                                case 1: {
                                    animateStartStop();
                                    break;
                                }
                                case 2: {
                                    animateAddApps();
                                    break;
                                }
                                case 3: {
                                    animateCreations();
                                    break;
                                }
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onPermissionDenied() {
                        try {
                            switch (pendingAction) {
                                case 1: {
                                    animateStartStop();
                                    break;
                                }
                                case 2: {
                                    animateAddApps();
                                    break;
                                }
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // These outcomes leave the pending action unrun.
                    @Override public void onPermissionUnavailable() { }
                    @Override public void onPermissionShown() { }
                    @Override public void onPermissionCancelled() { }
                });
    }

    /**
     * The live service list takes priority over the stored flag: the button and "serviceRunning"
     * are set from isBubbleServiceRunning, so a service that ended while this screen was away
     * shows as stopped.
     */
    @Override
    protected void onResume() {
        try {
            serviceRunning = preferences.getBoolean("serviceRunning", false);
            if (isBubbleServiceRunning()) {
                try {
                    startStopButton.setImageResource(R.drawable.ic_new_stop);
                    startStopText.setText(getResources().getString(R.string.stop));
                    preferencesEditor.putBoolean("serviceRunning", true);
                    preferencesEditor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    startStopButton.setImageResource(R.drawable.ic_new_start);
                    startStopText.setText(getResources().getString(R.string.start));
                    preferencesEditor.putBoolean("serviceRunning", false);
                    preferencesEditor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            super.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On connect, it takes the service from its local binder, registers this activity as stop
     * listener and marks the binding. Disconnects are ignored; unbinding is left to
     * onRecordingReset.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                ScreenCaptureBubbleService.LocalBinder binder = (ScreenCaptureBubbleService.LocalBinder) service;
                bubbleService = binder.getService();
                bubbleService.setStopListener(activityRef.get());
                serviceBound = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        @Override public void onServiceDisconnected(ComponentName name) { }
    };

    /**
     * Rebinds only when the service is already running, which restores the stop listener on
     * return; binding otherwise would create the service through BIND_AUTO_CREATE.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            if (isBubbleServiceRunning()) {
                Intent bindIntent = new Intent(getApplicationContext(), ScreenCaptureBubbleService.class);
                bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unbinds on every stop, pairing with the bind made in onStart or in onActivityResult.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            onRecordingReset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the overlay permission screen for this package with code 1234. If no activity handles
     * it, the app details screen is tried, and if that is missing too, a toast asks the user to
     * grant overlay permission manually. canDrawOverlays needs Android M, which the caller checks.
     */
    public void requestOverlayPermission() {
        if (!Settings.canDrawOverlays(getApplicationContext())) {
            try {
                Intent intentOverLay = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intentOverLay, 1234);
            } catch (ActivityNotFoundException e) {
                try {
                    Intent intentOverLay = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intentOverLay, 1234);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(),
                            "Your device doesn't support this.Go to settings page and take overlay permission", Toast.LENGTH_LONG).show();
                }
                e.printStackTrace();
            }
        }
    }
}
