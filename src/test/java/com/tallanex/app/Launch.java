/*
 * Manual runner rather than an assertion test. It stores the panel address and starts
 * MainActivity. It can tap one of its buttons and build the activity that tap asked for. It then
 * polls until the visible texts settle, prints them, and renders the root view into a PNG. Each
 * system property has a default, so the run works with none given.
 */
package com.tallanex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host here, Robolectric, against a running panel (stubs/panel.py):
 * {@code mvn test -Dtest=Launch -Dpanel=http://localhost:8080 -Dscreen=Plans}. Taps the button
 * named by screen, if any, prints the texts on screen and writes target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class Launch {

    @Test public void start() throws Exception {
        // commit writes synchronously, so the address is stored before any activity reads it.
        Prefs.of(RuntimeEnvironment.getApplication()).edit()
                .putString("panel", System.getProperty("panel", "http://localhost:8080")).commit();
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            // The screen name goes through T.r, so the English label still finds the button when
            // the saved language is another.
            ScreenTest.tap(ScreenTest.root(a), T.r(screen));
            Intent next = shadowOf(a).getNextStartedActivity();
            // Robolectric only records the started Intent, so the target activity is built by hand
            // from that Intent's class name.
            a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        // Waits for the panel's answer: until the texts stay the same for a second, ten at most.
        View root = ScreenTest.root(a);
        long end = System.currentTimeMillis() + 10_000, still = System.currentTimeMillis();
        List<String> last = ScreenTest.texts(root);
        // Texts that change at 300 ms and then hold stop the loop around 1300 ms. Texts that keep
        // changing stop it at ten seconds. Neither case fails the run.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - still < 1000) {
            // A condition that is always true makes waitUntil idle the main looper just once,
            // which lets posted Api replies reach the views.
            ScreenTest.waitUntil(() -> true);
            Thread.sleep(100);
            List<String> now = ScreenTest.texts(root);
            if (!now.equals(last)) still = System.currentTimeMillis();
            last = now;
        }
        for (String t : last) System.out.println(t);

        // Relies on setup having laid out the root with a nonzero size, since createBitmap rejects
        // a zero width or height.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/launch.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/launch.png");
    }
}
