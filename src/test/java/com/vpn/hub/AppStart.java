/*
 * Launches the app the way a device would, rather than checking it. It takes the launch intent
 * from the package manager, lets each splash run out and follows the screen it opens until it
 * reaches one that stays. It then prints the visible texts of that screen and saves it as a PNG.
 * The local API replacement runs for the whole start and is stopped in finally, even when a step
 * throws.
 */
package com.vpn.hub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetro.vpnsecurity.privacy.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import vpnapi.VpnApiServer;

/**
 * The start (not a test): runs the app as its host would, from the manifest's launcher activity
 * through the splash to the screen it reaches, prints that screen's visible texts and writes
 * target/screenshots/start.png. Run it with: mvn -B -ntp test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        TestSupport.startApi();
        try {
            Intent launch = TestSupport.app().getPackageManager().getLaunchIntentForPackage(TestSupport.app().getPackageName());
            // The first activity class comes from the launch intent's component.
            Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            Intent next;
            // Each pass gives a screen eight seconds. A screen that finishes is replaced by the
            // activity it started; a screen that stays ends the loop.
            while ((next = runSplash(screen)) != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            TestSupport.idleUntil(() -> true);
            // Two more seconds let late work on the main looper settle before printing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            System.out.println("Screen reached: " + screen.getClass().getName());
            printTexts(screen.getWindow().getDecorView());
            View root = screen.getWindow().getDecorView();
            // The bitmap matches the decor view's size. NATIVE graphics mode makes draw render
            // real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screenshots/start.png");
            // Creates target/screenshots if it does not exist yet.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            VpnApiServer.stop();
        }
    }

    /** Lets a splash screen run out; returns the screen it opens, or null on a screen that stays. */
    private static Intent runSplash(Activity screen) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // Only a finishing screen counts as a splash that handed over.
        return screen.isFinishing() ? shadowOf(screen).getNextStartedActivity() : null;
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
