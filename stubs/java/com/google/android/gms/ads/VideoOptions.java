/*
 * Stands in for the Google Mobile Ads SDK class VideoOptions: how an ad's video plays. The
 * stand-in's ads have no video, so the options are not kept.
 */
package com.google.android.gms.ads;

public class VideoOptions {

    private VideoOptions() {
    }

    public static class Builder {

        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
