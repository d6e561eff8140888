/*
 * Answers package questions for the held context. It reads package and application info, labels
 * and icons through the PackageManager, checks permissions, tests whether a UID owns a package,
 * and decides whether the current binder caller is an instant app. The lookup methods pass
 * PackageManager.NameNotFoundException straight to the caller instead of handling it.
 * isCallerInstantApp hands same-process calls to InstantAppDetector, whose answer is cached per
 * application context.
 */
package app.security;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Process;

import androidx.annotation.RecentlyNonNull;

import util.ValuePair;

import platform.SdkVersion;

/**
 * Helpers to get information like package infos and app info.
 */

public class PackageHelper {
    /**
     * Every lookup goes through this context's PackageManager or system services, and the
     * constructor sets it once.
     */
    @RecentlyNonNull
    protected final Context context;

    public PackageHelper(@RecentlyNonNull Context context) {
        this.context = context;
    }

    /**
     * Get package info for a package
     * @param packageName package to get info about
     * @param flags See PackageManager.GET_.
     * @return package information
     * @throws PackageManager.NameNotFoundException
     */
    @RecentlyNonNull
    public PackageInfo getPackageInfo(@RecentlyNonNull String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }


    public boolean isCallerInstantApp() {
        // Outside a binder transaction, getCallingUid returns this process's own UID, so local
        // calls also take this branch and use the cached instant-app check.
        if (Binder.getCallingUid() == Process.myUid()) {
            return InstantAppDetector.isInstantApp(context);
        }
        // Extra checks for instant app
        if (SdkVersion.isAtLeastO()) {
            // This maps the calling UID to a package name. Null means the UID is unknown, and the
            // method then falls through to false.
            String instantAppPackageName = context.getPackageManager().getNameForUid(Binder.getCallingUid());
            if(instantAppPackageName != null) {
                return context.getPackageManager().isInstantApp(instantAppPackageName);
            }

        }
        // Below Android O, a caller from another process is never reported as an instant app.
        return false;
    }

    @TargetApi(19)
    public final boolean isPackageOfUid(int uid, @RecentlyNonNull String packageName) {
        if (SdkVersion.isAtLeastKitKat()) {
            try {
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                if (appOpsManager == null) {
                    throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
                } else {
                    // checkPackage returns normally only if packageName belongs to uid, and throws
                    // SecurityException otherwise, which becomes false below. A missing
                    // AppOpsManager is not caught here and reaches the caller as a
                    // NullPointerException.
                    appOpsManager.checkPackage(uid, packageName);
                    return true;
                }
            } catch (SecurityException unused) {
                return false;
            }
        } else {
            // Before KitKat, ownership is a linear search of the packages that share the UID. A
            // null package name, or a UID with no packages, yields false.
            String[] packagesForUid = context.getPackageManager().getPackagesForUid(uid);
            if (packageName != null && packagesForUid != null) {
                for (String str : packagesForUid) {
                    if (packageName.equals(str)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public int checkPackagePermission(@RecentlyNonNull String perm, @RecentlyNonNull String packageName) {
        return context.getPackageManager().checkPermission(perm, packageName);
    }

    public int checkCallingPermission(@RecentlyNonNull String perm) {
        // This grants if either the current IPC caller or this app itself holds the permission, so
        // outside a binder call it reports on this app only.
        return context.checkCallingOrSelfPermission(perm);
    }


    /**
     * Returns the application info of a package.
     * @throws PackageManager.NameNotFoundException
     */
    @RecentlyNonNull
    public ApplicationInfo getApplicationInfo(@RecentlyNonNull String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    @RecentlyNonNull
    public CharSequence getAppLabel(@RecentlyNonNull String packageName) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    @RecentlyNonNull
    public ValuePair<CharSequence, Drawable> getAppLabelAndIcon(@RecentlyNonNull String packageName) throws PackageManager.NameNotFoundException {
        // A single ApplicationInfo lookup, with flags 0, serves both the label and the icon, so
        // the package is resolved once.
        final ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
        return ValuePair.of(
                context.getPackageManager().getApplicationLabel(applicationInfo),
                context.getPackageManager().getApplicationIcon(applicationInfo)
        );
    }
}
