/*
 * Tests PackageHelper and AppInfoRepository against packages registered in Robolectric's shadow
 * PackageManager by install(). It covers label, icon, PackageInfo and ApplicationInfo lookups,
 * NameNotFoundException for names never registered, permission checks for a package and for the
 * caller, and matching uids to packages. It also checks that instant-app detection follows the
 * Binder calling uid. setUp creates a new helper on the test application before each test.
 */
package com.ralrodor.screen.shot.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import app.security.PackageHelper;
import apps.AppInfoRepository;

@RunWith(RobolectricTestRunner.class)
public class PackageHelperTest {
    private static final String PKG = "org.example.notes";
    private static final int UID = 10077;
    private Application app;
    private PackageHelper helper;

    @Before
    public void setUp() {
        AppHost.providers();
        app = RuntimeEnvironment.getApplication();
        helper = new PackageHelper(app);
    }

    /**
     * Registers a package labelled "Notes" with the given name, uid and private flags that
     * requests CAMERA as already granted; InstantAppDetectorTest also calls it to mark the app's
     * own package as instant.
     */
    static void install(Application app, String name, int uid, int privateFlags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        // The two arrays are parallel: flag i belongs to permission i, so only CAMERA is requested
        // and granted.
        info.requestedPermissions = new String[] {Manifest.permission.CAMERA};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = "Notes";
        info.applicationInfo.uid = uid;
        info.applicationInfo.privateFlags = privateFlags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void knownPackageGivesLabelAndIcon() throws Exception {
        install(app, PKG, UID, 0);
        Drawable icon = new ColorDrawable(0xFF00FF00);
        shadowOf(app.getPackageManager()).setApplicationIcon(PKG, icon);

        AppInfoRepository repository = new AppInfoRepository(app);
        assertEquals("Notes", repository.getAppLabel(PKG));
        // The repository must hand back the very drawable set on the shadow, not a copy.
        assertSame(icon, repository.getAppIcon(PKG));
        assertEquals("Notes", helper.getAppLabelAndIcon(PKG).first.toString());
        assertEquals(PKG, helper.getPackageInfo(PKG, 0).packageName);
        assertEquals(UID, helper.getApplicationInfo(PKG, 0).uid);
    }

    @Test
    public void unknownPackageIsNotFound() {
        Class<PackageManager.NameNotFoundException> e = PackageManager.NameNotFoundException.class;
        assertThrows(e, () -> new AppInfoRepository(app).getAppLabel(PKG));
        assertThrows(e, () -> helper.getAppLabelAndIcon(PKG));
        assertThrows(e, () -> helper.getPackageInfo(PKG, 0));
        assertThrows(e, () -> helper.getApplicationInfo(PKG, 0));
    }

    @Test
    public void permissionsAndUids() {
        install(app, PKG, UID, 0);
        assertEquals(PackageManager.PERMISSION_GRANTED, helper.checkPackagePermission(Manifest.permission.CAMERA, PKG));
        // RECORD_AUDIO was never requested, so it counts as denied.
        assertEquals(PackageManager.PERMISSION_DENIED, helper.checkPackagePermission(Manifest.permission.RECORD_AUDIO, PKG));

        // Calling permission depends on the test app's own grants, not on the installed package,
        // so CAMERA stays denied until it is granted to the app.
        assertEquals(PackageManager.PERMISSION_DENIED, helper.checkCallingPermission(Manifest.permission.CAMERA));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(PackageManager.PERMISSION_GRANTED, helper.checkCallingPermission(Manifest.permission.CAMERA));

        assertTrue(helper.isPackageOfUid(UID, PKG));
        assertTrue(helper.isPackageOfUid(Process.myUid(), app.getPackageName()));
        // A wrong uid or a name never registered both give false.
        assertFalse(helper.isPackageOfUid(UID + 1, PKG));
        assertFalse(helper.isPackageOfUid(UID, "org.example.missing"));
    }

    @Test
    public void callerInstantAppByCallingUid() {
        install(app, PKG, UID, ApplicationInfo.PRIVATE_FLAG_INSTANT);
        // With the calling uid left at its default the instant package is not the caller; a uid
        // that owns no package also gives false, and only the package's own uid gives true.
        assertFalse(helper.isCallerInstantApp());

        ShadowBinder.setCallingUid(UID + 1);
        assertFalse(helper.isCallerInstantApp());
        ShadowBinder.setCallingUid(UID);
        assertTrue(helper.isCallerInstantApp());
    }
}
