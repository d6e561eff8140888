/*
 * Stands in for the Google Mobile Ads SDK class RequestConfiguration: settings for all later
 * requests. The stand-in's ads are the same on every device, so the test device IDs are not kept.
 */
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {

    private RequestConfiguration() {
    }

    public static class Builder {

        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
