/*
 * main runs the nested Robolectric test through JUnitCore and turns its outcome into the exit
 * code. The test starts Backend, grants the permissions EmailAvailability checks, sets up
 * ScrSplash and draws its window into target/screen.png. It then advances the main looper for a
 * while and prints which activity the splash screen started next, if any.
 */
package com.dordavia.sling;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordavia.sling.stubs.backend.Backend;
import com.dordavia.sling.ui.ScrSplash;
import com.dordavia.sling.util.EmailAvailability;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command: runs the launcher activity under Robolectric with the backend replacement
 * started, prints the screen that shows and its visible texts, and saves target/screen.png.
 */
public class StartScreen {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exits 0 only when every test passed and 1 otherwise, so a script can check the status.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {

        @Test
        public void start() throws Exception {
            Backend.start();
            // Granted before the activity starts, so permission checks made during its start-up
            // succeed.
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(EmailAvailability.PERMISSIONS);
            // setup drives the activity through create, start, resume and visible before returning
            // it.
            Activity splash = Robolectric.buildActivity(ScrSplash.class).setup().get();
            // Runs the tasks already queued on the main looper, so work posted during start-up is
            // done before the screenshot.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            show(splash, "target/screen.png");
            // Twenty steps of 100 ms move the main looper's clock on by 2 s in total, letting
            // delayed posts fire. The real 50 ms sleeps give work on other threads time to finish
            // between steps.
            for (int i = 0; i < 20; i++) {
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            // Reads the first started activity still queued. It is null when the splash screen
            // started none.
            Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("Then: " + next.getComponent().getShortClassName());
            }
        }

        private static void show(Activity activity, String png) throws Exception {
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            printTexts(root);
            // Width and height are kept at least 1 because createBitmap rejects a zero size, which
            // a view that has not been laid out can have.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                // The quality argument of 100 has no effect for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png);
        }

        private static void printTexts(View view) {
            // A view that is not VISIBLE is skipped along with its whole subtree, so hidden or
            // gone containers print nothing.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            // Buttons and edit texts extend TextView, so their labels print too. Empty texts are
            // left out.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printTexts(group.getChildAt(i));
                }
            }
        }
    }
}
