/*
 * Robolectric tests of the favourite-apps picker and of how its choice reaches the home screen.
 * setUp turns the splash off and installs two apps into the shadow package manager, each with a
 * launcher intent filter and the same icon. The saved selection lives in default preferences as a
 * JSON array string. picker starts the activity and then alternates short real sleeps with looper
 * runs until the list has children. Rows are found by searching the view tree for a TextView with
 * the app's label.
 */
package com.ralrodor.screen.shot.capture;

import static com.ralrodor.screen.shot.capture.AppHost.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrodor.screen.shot.capture.activities.ApplicationListActivity;
import com.ralrodor.screen.shot.capture.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class AppPickerTest {
    /**
     * Package names of the two apps installed for every test.
     */
    static final String A = "com.example.alpha", B = "com.example.beta";
    /**
     * One drawable shared by both apps, so a test can check by identity that a row shows the app's
     * icon.
     */
    static final Drawable ICON = new ColorDrawable(1);
    private boolean splash;

    @Before
    public void setUp() {
        AppHost.providers();
        // The old value is kept and put back in tearDown, because the static field outlives this
        // test class.
        splash = AppConfig.showSplash;
        AppConfig.showSplash = false;
        install(A, "Alpha");
        install(B, "Beta");
    }

    @After
    public void tearDown() {
        AppConfig.showSplash = splash;
    }

    /** A device app with a launcher activity, a label and an icon. */
    static void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel gives the app a label without a string resource; the tests find rows
        // by this text.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(pm()).installPackage(info);
        shadowOf(pm()).setApplicationIcon(pkg, ICON);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The activity together with an ACTION_MAIN and CATEGORY_LAUNCHER filter makes the package
        // count as launchable.
        shadowOf(pm()).addActivityIfNotPresent(main(pkg));
        shadowOf(pm()).addIntentFilterForActivity(main(pkg), filter);
    }

    /** The app stays installed but has no launcher activity any more. */
    static void unlaunch(String pkg) {
        // Removes only the intent filter: the package and its activity stay, so the app is still
        // installed but no launcher query finds it.
        shadowOf(pm()).clearIntentFilterForActivity(main(pkg));
    }

    static ComponentName main(String pkg) {
        // The activity name is the package plus .Main, so install and unlaunch refer to the same
        // component.
        return new ComponentName(pkg, pkg + ".Main");
    }

    static android.content.pm.PackageManager pm() {
        return RuntimeEnvironment.getApplication().getPackageManager();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void save(String json) {
        // commit writes synchronously, so the activity started next reads this value.
        prefs().edit().putString("my_saving_array_list", json).commit();
    }

    static String saved() {
        return prefs().getString("my_saving_array_list", null);
    }

    /** The picker with its list loaded on the computation thread. */
    static ActivityController<ApplicationListActivity> picker(String from) throws Exception {
        ActivityController<ApplicationListActivity> c = Robolectric.buildActivity(ApplicationListActivity.class,
                new Intent().putExtra("from", from)).setup();
        androidx.recyclerview.widget.RecyclerView list = c.get().findViewById(R.id.apps_list_recycler_view);
        // At most 100 rounds of 50 ms, about five seconds. If the list is still empty, the picker
        // is returned anyway and the test's own checks fail.
        for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
            Thread.sleep(50);
            // idle(0) runs only tasks already due on the main looper, which delivers what the
            // background load has posted.
            idle(0);
        }
        return c;
    }

    /** The row or tile showing this label, or null. */
    static View row(View root, String label) {
        // The row is taken to be the label's direct parent, so the label TextView must sit
        // directly inside the row layout.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(label)) return (View) root.getParent();
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = row(((ViewGroup) root).getChildAt(i), label);
                // Depth-first, so the first match in child order wins; null when no TextView has
                // exactly this text.
                if (found != null) return found;
            }
        }
        return null;
    }

    static boolean checked(Activity picker, String label) {
        // Throws a NullPointerException when no row shows the label, which fails the test.
        return ((CheckBox) row(picker.getWindow().getDecorView(), label).findViewById(R.id.app_selected_check_box)).isChecked();
    }

    @Test
    public void pickerRestoresTogglesAndReturnsSelectionToHome() throws Exception {
        // Beta is saved first, so the picker has to restore its check box.
        save("[\"" + B + "\"]");
        ActivityController<ApplicationListActivity> c = picker("fromActivity");
        ApplicationListActivity picker = c.get();
        // isActive is expected true while the picker is in front and false again after pause.
        assertTrue(prefs().getBoolean("isActive", false));
        View alpha = row(picker.getWindow().getDecorView(), "Alpha");
        assertSame(ICON, ((ImageView) alpha.findViewById(R.id.app_icon_img_view)).getDrawable());
        assertTrue(checked(picker, "Beta"));
        assertFalse(checked(picker, "Alpha"));

        alpha.performClick();
        assertTrue(checked(picker, "Alpha"));
        assertEquals("Alpha added to Favourite Apps", ShadowToast.getTextOfLatestToast());

        picker.findViewById(R.id.img_done_apps_save).performClick();
        // One second of looper time runs before the checks, so work the done click schedules on
        // the main looper gets to run.
        idle(1000);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The newly checked app is added after the restored one, and the array is written with no
        // spaces.
        assertEquals("[\"" + B + "\",\"" + A + "\"]", saved());
        c.pause();
        assertFalse(prefs().getBoolean("isActive", true));

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Home was not started from the picker here, so its onActivityResult is called directly
        // with the picker's result intent.
        home.onActivityResult(4748, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog must list both the restored app and the newly added one.
        assertNotNull(row(dialog.getWindow().getDecorView(), "Alpha"));
        assertNotNull(row(dialog.getWindow().getDecorView(), "Beta"));
    }

    @Test
    public void savedListKeepsOnlyLaunchableAppsAndIsRewrittenOnlyWhenChanged() throws Exception {
        install("com.example.tool", "Tool");
        // Tool is installed but not launchable, so the picker must neither list it nor keep it in
        // the saved list.
        unlaunch("com.example.tool");
        ActivityController<ApplicationListActivity> c = picker("fromActivity");
        // With nothing saved, opening the picker writes nothing.
        assertNull(saved());
        assertNull(row(c.get().getWindow().getDecorView(), "Tool"));
        assertFalse(checked(c.get(), "Alpha"));

        // The saved list holds an unknown package, a non-launchable one and spaces after commas.
        // Opening the picker keeps only B and A, in their saved order, and rewrites the array
        // compactly.
        save("[\"" + B + "\", \"gone\", \"com.example.tool\", \"" + A + "\"]");
        c = picker("fromActivity");
        assertEquals("[\"" + B + "\",\"" + A + "\"]", saved());
        assertTrue(checked(c.get(), "Alpha") && checked(c.get(), "Beta"));

        // Spacing that differs from the compact form survives when every entry is valid, showing
        // the list is rewritten only when entries are dropped.
        save("[ \"" + A + "\" ]");
        picker("fromActivity");
        assertEquals("[ \"" + A + "\" ]", saved());
    }

    @Test
    public void togglingRemovesAndAddsAndDoneSavesOnlyLaunchableApps() throws Exception {
        save("[\"" + A + "\",\"" + B + "\"]");
        // Started without "from", as from the launcher.
        ApplicationListActivity picker = picker(null).get();
        // Tapping a checked row unchecks it and removes the app, with a toast of its own.
        row(picker.getWindow().getDecorView(), "Beta").performClick();
        assertFalse(checked(picker, "Beta"));
        assertEquals("Beta removed from Favourite Apps", ShadowToast.getTextOfLatestToast());
        View alpha = row(picker.getWindow().getDecorView(), "Alpha");
        // Two taps return Alpha to checked, showing that each tap toggles.
        alpha.performClick();
        alpha.performClick();
        assertTrue(checked(picker, "Alpha"));

        // Alpha stops being launchable after it was checked, so done checks launchability again
        // when saving. Together with Beta's removal, this leaves an empty array.
        unlaunch(A);
        picker.findViewById(R.id.img_done_apps_save).performClick();
        idle(1000);
        assertEquals("[]", saved());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void doneFromBubbleOpensHomeWithTheDialogOneSecondLater() throws Exception {
        save("[\"" + B + "\"]");
        // Started with from set to fromService, as when the picker is opened from the bubble.
        ApplicationListActivity picker = picker("fromService").get();
        row(picker.getWindow().getDecorView(), "Alpha").performClick();
        picker.findViewById(R.id.img_done_apps_save).performClick();
        idle(1000);
        assertTrue(picker.isFinishing());
        // Instead of returning a result, done starts home with an extra and
        // FLAG_ACTIVITY_CLEAR_TASK, so home replaces the existing task.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("apps_activity", next.getStringExtra("from_apps_activity"));
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // Reference time for the one-second check. The loop below runs due tasks one by one, and
        // runOneTask moves the clock only up to each task, so it stops just before start + 1000
        // ms.
        long start = android.os.SystemClock.uptimeMillis();
        org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
        Robolectric.buildActivity(MainActivity.class, next).setup();
        while (looper.getNextScheduledTaskTime().toMillis() < start + 1000) looper.runOneTask();
        // No dialog may be shown before the second has passed.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // Crossing the one-second mark lets home show the dialog with both apps.
        idle(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(row(dialog.getWindow().getDecorView(), "Alpha"));
        assertNotNull(row(dialog.getWindow().getDecorView(), "Beta"));
    }
}
