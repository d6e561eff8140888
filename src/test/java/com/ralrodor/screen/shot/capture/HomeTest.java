/*
 * Drives MainActivity, the home screen, through its buttons. The tests cover the read-images
 * permission request and the replay of the pressed button once it is answered, and the overlay and
 * screen-capture consent steps that start and bind the bubble service. They also cover the way to
 * the creations and settings screens through the wall ad, the native ad placeholder, and the exit
 * page. setUp builds a fresh home before each test with open. press and started read what home
 * started next, and started polls in real time for work done off the main thread.
 */
package com.ralrodor.screen.shot.capture;

import static com.ralrodor.screen.shot.capture.AppHost.idle;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrodor.screen.shot.capture.activities.*;
import com.ralrodor.screen.shot.capture.exitpage.ExitActivity;
import com.ralrodor.screen.shot.capture.screenShot.CaptureScreenApplication;
import com.ralrodor.screen.shot.capture.services.ScreenCaptureBubbleService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSettings;


@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The application singleton. It holds the projection consent, the ad manager and the shared
     * preferences the tests read.
     */
    private CaptureScreenApplication app;
    private MainActivity home;

    @Before
    public void setUp() {
        AppHost.providers();
        app = CaptureScreenApplication.getInstance();
        home = open();
    }

    static MainActivity open() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000); // the buttons appear at 800 ms
        return home;
    }

    /** The next screen started, waiting in real time for work on other threads. */
    static Intent started(Activity from) throws InterruptedException {
        // 200 tries 30 ms apart give other threads about 6 s.
        for (int i = 0; i < 200; i++) {
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(30);
            // Runs whatever those threads posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // null means nothing was started in that time.
        return null;
    }

    private IntentForResult press(int button) {
        home.findViewById(button).performClick();
        // The press's work is posted, so the looper runs for 500 ms before reading.
        idle(500);
        return shadowOf(home).getNextStartedActivityForResult();
    }

    private String startStopText() {
        return ((TextView) home.findViewById(R.id.tv_start_stop)).getText().toString();
    }

    @Test
    public void buttonsAskToReadImagesThenReplayWhenGrantedOrDenied() {
        // Without the permission, the add-apps button only asks for READ_MEDIA_IMAGES.
        press(R.id.img_btn_add_apps);
        PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertArrayEquals(new String[]{READ_MEDIA_IMAGES}, asked.requestedPermissions);
        assertNull("the picker waits for the answer", shadowOf(home).getNextStartedActivityForResult());
        // Even a denial replays the button, opening the app picker with code 4748.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PERMISSION_DENIED});
        idle(500);
        IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ApplicationListActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(4748, picker.requestCode);

        press(R.id.img_btn_start_stop);
        // An answer under a different request code must replay nothing.
        home.onRequestPermissionsResult(asked.requestCode + 1, asked.requestedPermissions, new int[]{PERMISSION_GRANTED});
        idle(500);
        assertNull("another request's answer replays nothing", shadowOf(home).getNextStartedActivityForResult());
        // The matching answer replays start/stop, which asks under 1234.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PERMISSION_GRANTED});
        idle(500);
        assertEquals(1234, shadowOf(home).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void refusedCreationsAsksNoMore() {
        press(R.id.img_btn_creations);
        // The creations button's request arrives as a started activity, so the answer is fed back
        // as its result.
        Intent request = shadowOf(home).getNextStartedActivity();
        shadowOf(home).receiveResult(request, RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{READ_MEDIA_IMAGES})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PERMISSION_DENIED}));
        // Runs the looper 2 s so any repeated request or delayed start would show up.
        idle(2000);
        assertNull("no second request, and nothing opens", shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void startAsksOverlayAndConsentThenRunsTheBubbleUntilStop() {
        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES);
        ComponentName bubble = new ComponentName(app, ScreenCaptureBubbleService.class);
        // Binding to the bubble component hands back the real service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(bubble,
                Robolectric.buildService(ScreenCaptureBubbleService.class).get().onBind(null));
        // With no overlay permission, start sends the user to the overlay settings under 1234.
        ShadowSettings.setCanDrawOverlays(false);
        IntentForResult overlay = press(R.id.img_btn_start_stop);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals(1234, overlay.requestCode);

        ShadowSettings.setCanDrawOverlays(true);
        // The result code is ignored: the permission is checked again, and once granted the
        // capture consent is requested under 100.
        home.onActivityResult(1234, RESULT_CANCELED, null);
        idle(1000);
        assertEquals(100, shadowOf(home).getNextStartedActivityForResult().requestCode);

        Intent consent = new Intent();
        // An accepted consent is stored on the application and starts and binds the bubble
        // service. Home then moves to the back and the button reads Stop.
        home.onActivityResult(100, RESULT_OK, consent);
        assertEquals(RESULT_OK, app.getProjectionResultCode());
        assertSame(consent, app.getProjectionData());
        assertEquals(bubble, shadowOf(app).getNextStartedService().getComponent());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertTrue(shadowOf(home).isTaskMovedToBack());
        assertEquals("Stop", startStopText());

        // A declined consent sets the label back to Start.
        home.onActivityResult(100, RESULT_CANCELED, null);
        assertEquals("declined shows Start again", "Start", startStopText());
        home.onActivityResult(100, RESULT_OK, consent);
        assertNull("Stop opens nothing", press(R.id.img_btn_start_stop));
        // Runs the posted stop work before checking the service.
        idle(0);
        assertEquals(bubble, shadowOf(app).getNextStoppedService().getComponent());
        assertEquals("unbound before it stops", 1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals("Start", startStopText());
    }

    @Test
    public void creationsChecksScreenshotsAndSettingsOpensThroughTheWallAd() throws Exception {
        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES);
        home.findViewById(R.id.img_btn_creations).performClick(); // granted: no request comes first
        idle(500);
        assertEquals(CreationsDisplay.class.getName(), started(home).getComponent().getClassName());

        home.findViewById(R.id.img_btn_settings).performClick();
        idle(500);
        assertEquals(MyPlayerSoundActivity.class.getName(), started(home).getComponent().getClassName());
        // A shown wall ad records a non-zero interstitialShownTime.
        assertTrue("the wall ad was shown", app.getSharedPreferences("appOpenAd", Context.MODE_PRIVATE)
                .getLong("interstitialShownTime", 0) > 0);
    }

    @Test
    public void afterTheSplashAndThePauseSettingsOpensOnTheFirstTap() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] next = new Intent[1];
        // The splash hands over to home within 15 s, and home is built from that intent.
        AppHost.waitFor(15000, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        home = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        splash.pause().stop().destroy(); // the finished splash goes after home has resumed
        SharedPreferences prefs = app.getSharedPreferences("appOpenAd", Context.MODE_PRIVATE);
        // Moves the last ad time 61 s earlier so the pause the test name mentions is over.
        long pauseOver = prefs.getLong("interstitialShownTime", 0) - 61_000;
        prefs.edit().putLong("interstitialShownTime", pauseOver).commit();

        home.findViewById(R.id.img_btn_settings).performClick();
        idle(500);
        assertEquals(MyPlayerSoundActivity.class.getName(), started(home).getComponent().getClassName());
        // The time moved forward, so the wall ad showed on this first tap.
        assertTrue("the wall ad was shown", prefs.getLong("interstitialShownTime", 0) > pauseOver);
    }

    @Test
    public void nativeAdFillsThePlaceholderAndHidesOffline() {
        FrameLayout holder = home.findViewById(R.id.popup_ad_place_holder);
        assertNotNull("the preloaded ad is shown", holder.findViewById(R.id.ad));

        // With no held ad, a new home has to load its own.
        app.getAdManager().getNativeAdHolder().setNativeAd(null);
        holder = open().findViewById(R.id.popup_ad_place_holder);
        assertNotNull("an ad is loaded for the screen", holder.findViewById(R.id.ad));

        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the placeholder is hidden and left empty.
        shadowOf(net).setActiveNetworkInfo(null);
        holder = open().findViewById(R.id.popup_ad_place_holder);
        assertEquals(View.GONE, holder.getVisibility());
        assertEquals(0, holder.getChildCount());
    }

    @Test
    public void backOpensTheExitPageWhoseYesClosesHome() {
        home.onBackPressed();
        IntentForResult exit = shadowOf(home).getNextStartedActivityForResult();
        // Back opens the exit page for a result under 40.
        assertEquals(40, exit.requestCode);

        ExitActivity page = Robolectric.buildActivity(ExitActivity.class, exit.intent).setup().get();
        page.findViewById(R.id.exit_no).performClick();
        assertTrue(page.isFinishing());
        assertEquals(RESULT_CANCELED, shadowOf(page).getResultCode());
        // The page was built on its own, so its result is handed to home by hand. A cancel keeps
        // home open.
        home.onActivityResult(40, RESULT_CANCELED, null);
        assertFalse(home.isFinishing());

        page = Robolectric.buildActivity(ExitActivity.class, exit.intent).setup().get();
        page.findViewById(R.id.exit_yes).performClick();
        assertTrue(page.isFinishing());
        assertEquals(RESULT_OK, shadowOf(page).getResultCode());
        // RESULT_OK from the exit page finishes home.
        home.onActivityResult(40, RESULT_OK, null);
        assertTrue(home.isFinishing());
    }
}
