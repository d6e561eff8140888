/*
 * Stands in for the Google Mobile Ads SDK class AdRequest: the request passed to every load. It
 * carries nothing here.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
