package app.security;

import android.content.Context;

import androidx.annotation.RecentlyNonNull;

import platform.SdkVersion;

/**
 * Detects whether the app is running as an instant app.
 */

public class InstantAppDetector {

    /**
     * One-entry cache keyed by the identity of the application context; any other application
     * context triggers a fresh lookup.
     */
    private static Context cachedContext;
    private static Boolean cachedResult;

    /**
     * Determines whether the current context is retrieved from an instant app.
     *
     * @param context with {@link Context#getApplicationContext()} available.
     */

    public static synchronized boolean isInstantApp(@RecentlyNonNull Context context) {
        Context applicationContext = context.getApplicationContext();

        // applicationContext could be memoized.
        if (cachedContext != null && cachedResult != null && cachedContext == applicationContext) {
            return cachedResult;
        }

        // Cleared first, and cachedContext is stored only after a result exists, so a lookup that
        // throws leaves nothing for a later call to reuse.
        cachedResult = null;

        if(SdkVersion.isAtLeastO()) {
             cachedResult = applicationContext.getPackageManager().isInstantApp();
        } else {
            try {
                // Without platform support, the instant apps runtime class is only loadable inside an instant app.
                context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                cachedResult = Boolean.TRUE;
            } catch (ClassNotFoundException e) {
                cachedResult = Boolean.FALSE;
            }
        }

        cachedContext = applicationContext;
        return cachedResult;
    }

}
