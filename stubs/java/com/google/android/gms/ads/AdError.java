/*
 * Stands in for the Google Mobile Ads SDK class AdError: the reason an ad could not be loaded or
 * shown, given as a code, a message and the code's domain. Nothing reads them back, so they are
 * not kept.
 */
package com.google.android.gms.ads;

public class AdError {

    public AdError(int code, String message, String domain) {
    }
}
