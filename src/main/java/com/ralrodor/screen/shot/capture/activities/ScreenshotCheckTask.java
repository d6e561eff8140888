/*
 * Counts, through BackgroundTaskRunner, the media-store images in two capture folders, then opens
 * the creations gallery for MainActivity: after an interstitial when any exist, directly when none
 * do. When it finishes it clears MainActivity's creationsCheckTask so the next tap can start a new
 * check.
 */
package com.ralrodor.screen.shot.capture.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import app.capture.BackgroundTaskRunner;

import com.ralrodor.screen.shot.capture.screenShot.CaptureScreenApplication;

class ScreenshotCheckTask extends BackgroundTaskRunner.BackgroundTask<Boolean> {

    final MainActivity activity;

    ScreenshotCheckTask(MainActivity activity) {
        this.activity = activity;
    }

    private void openCreations() {
        try {
            Intent intent = new Intent(activity.getApplicationContext(), CreationsDisplay.class);
            intent.putExtra("showBannerAd", true);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the row count is used: images whose bucket name matches either folder are queried, and
     * true means at least one row. A null cursor or an exception gives a count of zero and so
     * false.
     */
    @Override
    public Boolean countScreenshots() {
        int screenshotCount = 0;
        try {
            String[] projection = new String[]{MediaStore.Images.Media.DISPLAY_NAME};
            String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=? OR " +
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=? ";
            String[] selectionArgs = new String[]{"Screenshot Capture", "Screenshot Capture Ralrodor"};
            String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";

            ContentResolver contentResolver = activity.getContentResolver();
            Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                screenshotCount = cursor.getCount();
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenshotCount > 0;
    }

    @Override
    public void onResultReceived(Boolean hasScreenshots) {
        try {
            if (hasScreenshots) {
                CaptureScreenApplication.getInstance().getAdManager().showInterstitial(() -> {
                    openCreations();
                },1);
            } else {
                Intent intent = new Intent(activity.getApplicationContext(), CreationsDisplay.class);
                intent.putExtra("showBannerAd", false);
                activity.startActivity(intent);
            }
            activity.creationsCheckTask = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
