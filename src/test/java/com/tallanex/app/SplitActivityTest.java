/*
 * Checks that the split tunneling screen lists launcher apps from the package manager sorted by
 * label and leaves out this app itself. It also checks that switching an app off stores its
 * package name in Prefs as an exclusion.
 */
package com.tallanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.Switch;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class SplitActivityTest extends ScreenTest {

    /**
     * Builds the minimum ResolveInfo the screen needs: a fixed label plus the package name on both
     * the activity and its application info.
     */
    private static ResolveInfo launcher(String pkg, String label) {
        ResolveInfo ri = new ResolveInfo();
        ri.nonLocalizedLabel = label;
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = pkg;
        return ri;
    }

    @Test public void launcherAppsAreSortedAndTheirSwitchesStoreExclusions() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo ri : Arrays.asList(launcher("com.zeta.bank", "Zeta Bank"),
                launcher(app.getPackageName(), "This app"), launcher("com.alpha.chat", "alpha chat"))) {
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(main, ri);
        }
        SplitActivity a = start(SplitActivity.class);
        waitFor(root(a), "Zeta Bank");
        List<String> t = texts(root(a));
        // Lowercase alpha chat comes before Zeta Bank, so sorting ignores case.
        assertTrue(t.indexOf("alpha chat") < t.indexOf("Zeta Bank"));
        assertFalse(t.contains("This app"));

        Switch bank = null;
        for (Switch s : all(root(a), Switch.class)) {
            // Switches are told apart by content description, which carries the app label.
            if ("Zeta Bank".contentEquals(s.getContentDescription())) bank = s;
        }
        // A switch starts on for an app that is not excluded. Turning it off adds the package to
        // the set, and turning it on again removes it.
        assertTrue(bank.isChecked());
        bank.performClick();
        assertEquals(Prefs.excludedApps(app), Set.of("com.zeta.bank"));
        bank.performClick();
        assertTrue(Prefs.excludedApps(app).isEmpty());
    }
}
