/*
 * onCreate stores this object in a static field and creates the AdsManager once, so getInstance
 * and getAdManager give null until the framework has run onCreate. The projection result code and
 * intent are plain fields: one component stores them and another reads them later, and nothing
 * here checks or clears them.
 */
package com.ralrodor.screen.shot.capture.screenShot;

import android.app.Application;
import android.content.Intent;

import com.ralrodor.screen.shot.capture.ads.AdsManager;

/**
 * Holds the one AdsManager and the screen-capture consent that MainActivity receives and the
 * bubble service turns into a projection.
 */
public class CaptureScreenApplication extends Application {

    /**
     * Assigned in onCreate; static so code without a Context can reach the application.
     */
    private static CaptureScreenApplication instance;

    private AdsManager adManager;
    /**
     * Zero until a caller sets it.
     */
    private int projectionResultCode;
    private Intent projectionData;

    public static CaptureScreenApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        adManager = new AdsManager(this);
    }

    public AdsManager getAdManager() {
        return adManager;
    }

    public int getProjectionResultCode() {
        return projectionResultCode;
    }

    public void setProjectionResultCode(int projectionResultCode) {
        this.projectionResultCode = projectionResultCode;
    }

    public Intent getProjectionData() {
        return projectionData;
    }

    public void setProjectionData(Intent projectionData) {
        this.projectionData = projectionData;
    }
}
