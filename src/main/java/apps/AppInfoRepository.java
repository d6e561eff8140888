/*
 * Lists launchable packages through the package manager and looks up their labels and icons
 * through PackageHelper. getInstalledApps builds fresh AppInfo objects, all with selected false.
 * Labels and icons are fetched one package at a time, and those calls throw NameNotFoundException
 * when the package cannot be found.
 */
package apps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.security.PackageHelper;

/**
 * The device's launchable apps and their labels and icons.
 */
public class AppInfoRepository {
    private final Context context;
    private final PackageHelper packageHelper;

    public AppInfoRepository(Context context) {
        this.context = context;
        this.packageHelper = new PackageHelper(context);
    }

    /**
     * Every package with a launcher activity, once each, in the package manager's order.
     */
    public List<AppInfo> getInstalledApps() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // An app with several launcher activities is listed once; the linked set keeps the order
        // in which each package was first seen.
        Set<String> packages = new LinkedHashSet<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcher, 0)) {
            packages.add(info.activityInfo.packageName);
        }
        List<AppInfo> apps = new ArrayList<>();
        for (String packageName : packages) {
            apps.add(new AppInfo(packageName));
        }
        return apps;
    }

    public String getAppLabel(String packageName) throws PackageManager.NameNotFoundException {
        return packageHelper.getAppLabel(packageName).toString();
    }

    public Drawable getAppIcon(String packageName) throws PackageManager.NameNotFoundException {
        // getAppLabelAndIcon returns a pair; the icon is its second element, and the label in it
        // is not used here.
        return packageHelper.getAppLabelAndIcon(packageName).second;
    }
}
