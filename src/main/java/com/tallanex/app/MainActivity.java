/*
 * Builds the start screen in code: a language switch on top, then one wide button per screen, each
 * starting its activity with an explicit Intent. T.init runs before any view is built, so every
 * label passed through T.r comes out in the saved language.
 */
package com.tallanex.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The launcher: restores the language, then opens the Servers, Plans and Split tunneling screens.
 */
public class MainActivity extends Activity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        T.init(this);
        LinearLayout root = Ui.column(this);
        int pad = Ui.dp(this, 18);
        root.setPadding(pad, Ui.dp(this, 16), pad, Ui.dp(this, 28));
        // Rebuilding the screen switches every text to the new language at once.
        root.addView(Ui.languageSwitch(this, this::recreate), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        screen(root, "Servers", ServersActivity.class);
        screen(root, "Plans", PlansActivity.class);
        screen(root, "Split tunneling", SplitActivity.class);
        setContentView(Ui.scroller(this, root));
    }

    private void screen(LinearLayout root, String label, Class<? extends Activity> activity) {
        // The label is translated once, when the button is built, so a language change only shows
        // after the rebuild done by recreate.
        TextView b = Ui.button(this, T.r(label), false);
        b.setOnClickListener(v -> startActivity(new Intent(this, activity)));
        root.addView(b, Ui.wide(this, 12));
    }
}
