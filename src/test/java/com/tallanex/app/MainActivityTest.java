/*
 * Checks that each start-screen button fires an Intent for its activity. It also checks that
 * picking Bangla rebuilds the screen, translates through T.r, and is restored on a fresh start.
 * The @After resets the language to English because T keeps it in a static field that the tests
 * share.
 */
package com.tallanex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;

public class MainActivityTest extends ScreenTest {

    @After public void english() {
        T.set(app, T.EN);
    }

    @Test public void eachButtonOpensItsScreen() {
        MainActivity a = start(MainActivity.class);
        tap(root(a), "Servers");
        assertEquals(ServersActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        tap(root(a), "Plans");
        assertEquals(PlansActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        tap(root(a), "Split tunneling");
        assertEquals(SplitActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void banglaIsShownAndRestoredByTheNextStart() throws Exception {
        // recreate builds a new activity object, so a lifecycle callback captures the latest one
        // created. The first activity's views never change language.
        Activity[] shown = new Activity[1];
        ((Application) app).registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { shown[0] = a; }
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        });
        tap(root(start(MainActivity.class)), "বাংলা");
        // The screen is built again, in Bangla.
        waitFor(root(shown[0]), "প্ল্যান");
        assertEquals("প্ল্যান", T.r("Plans"));
        // A string with no entry in the table comes back unchanged.
        assertEquals("Not in the table", T.r("Not in the table"));

        // A new start of the app: the language in memory is gone, the saved one comes back.
        java.lang.reflect.Field lang = T.class.getDeclaredField("lang");
        lang.setAccessible(true);
        lang.set(null, T.EN);
        waitFor(root(start(MainActivity.class)), "স্প্লিট টানেলিং");

        T.set(app, T.EN);
        assertEquals("Plans", T.r("Plans"));
    }
}
