/*
 * Launches the app from SplashActivity under Robolectric on a 360x640 dp screen and follows each
 * activity it starts, building the next one from the started intent. The walk ends when
 * MainActivity is reached or when no activity starts within 20 s. Each screen reached is drawn
 * into a bitmap and saved as a numbered PNG under target/screens, and its visible non-empty texts
 * are printed in depth-first view order.
 */
package com.ralrodor.screen.shot.capture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrodor.screen.shot.capture.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app on Robolectric from its launcher activity, the way a user opens it: the splash
 * runs out into the home screen. Each screen shown is written as a PNG under target/screens and
 * its visible texts are printed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.providers();

        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Screen numbers start at 1 for the splash and prefix the PNG names, for example
        // 2-MainActivity.png.
        int shown = 1;
        show(screen, shown);
        while (true) {
            // A null result means 20 s passed with nothing started, which ends the walk.
            Intent next = waitForNextScreen(20000);
            if (next == null) {
                break;
            }
            // The started intent's component class is loaded by name, and asSubclass throws if
            // that class is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
            // Let the screen's entrance animations and posted work run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            show(screen, ++shown);
            // The walk stops once the home screen has been shown.
            if (type.getSimpleName().equals("MainActivity")) {
                break;
            }
        }
    }

    /** The next screen the app starts, waiting in real time for the splash's timer thread. */
    private static Intent waitForNextScreen(long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        // Each round idles the main looper so posted work runs, checks for a started activity, and
        // then sleeps 100 ms to give the splash's timer thread real time.
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static void show(Activity activity, int number) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's size, which setup() has already measured and laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs returns false without error when the directory already exists.
        dir.mkdirs();
        // The screen number comes first, so the files sort in the order the screens were reached.
        File png = new File(dir, number + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen " + number + ": " + activity.getClass().getSimpleName() + " -> " + png.getPath());
        for (String text : texts) {
            System.out.println("    " + text);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view and its whole subtree are skipped; isShown is false when any ancestor is
        // not visible.
        if (!view.isShown()) {
            return;
        }
        // Only TextViews, including subclasses, with non-empty text are recorded.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Children are visited recursively in index order, giving a depth-first listing.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
