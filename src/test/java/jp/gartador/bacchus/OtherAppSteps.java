/*
 * Static helpers shared by the tests whose taps start other apps. views walks the view tree
 * depth-first, text finds a view by the text it contains, and screen and tapRow build on text to
 * wait for a screen and tap a row. started drains the activity's list of started intents and
 * returns the newest relevant one, and install registers a fake launcher app with the package
 * manager.
 */
package jp.gartador.bacchus;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.testing.AppHarness;

/** Shared screen steps of the tests whose taps start other apps (shops, sharing, web pages, mail, call, partner apps): tabs, rows, screens, the intents started, installed apps. */
public final class OtherAppSteps {
    /**
     * Not meant to be instantiated; only the static methods are used.
     */
    private OtherAppSteps() {
    }

    /** Taps the button of a footer tab (R.id.access_frame, ...). */
    public static void tab(AppHarness app, int frame) {
        // Clicks the first NavigationButton among the frame's direct children, and fails the test
        // when there is none.
        ViewGroup tab = app.fragment("fragment_footer").getView().findViewById(frame);
        for (int i = 0; i < tab.getChildCount(); i++) {
            if (tab.getChildAt(i) instanceof NavigationButton) {
                tab.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no tab button");
    }

    /** Waits until the fragment with this tag is resumed and has built its rows, and returns it. */
    public static Fragment screen(AppHarness app, String tag, String shownText) {
        // All four checks are needed: a fragment can be resumed before it has a view, and a view
        // can exist before its rows show the expected text.
        app.waitFor(tag, () -> app.fragment(tag) != null && app.fragment(tag).isResumed()
                && app.fragment(tag).getView() != null && text(app.fragment(tag).getView(), shownText) != null);
        return app.fragment(tag);
    }

    /** The views of this class under root, in tree order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root is checked before its children, so results come in depth-first tree order and a
        // match higher in the tree comes first.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The text view under root whose text contains this text, or null. */
    public static TextView text(View root, String text) {
        for (TextView v : views(root, TextView.class)) {
            // Uses contains, not equals, so a label with extra text around it still matches; the
            // first match in tree order wins.
            if (v.getText().toString().contains(text)) return v;
        }
        return null;
    }

    /** Taps the nearest clickable view holding this text (a list row, a menu cell). */
    public static void tapRow(View root, String text) {
        View v = text(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** The last activity the app started since the previous call (an intent to another app), or null. */
    public static Intent started(AppHarness app) {
        app.waitFor("idle", () -> true);
        Intent last = null;
        // getNextStartedActivity removes each intent it returns, so the loop empties the list and
        // a later call sees only newer starts.
        for (Intent i; (i = shadowOf(app.controller.get()).getNextStartedActivity()) != null; ) { // newest first
            // Keeps the first intent that is not the Bluetooth enable request; every older intent
            // is drained and dropped.
            if (last == null && !BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(i.getAction())) last = i; // asked at start-up
        }
        return last;
    }

    /** Installs another app with a launcher activity under this label. */
    public static void install(AppHarness app, String pkg, String label) {
        // The activity is named after the package with .Main appended; for example, com.x gives
        // com.x.Main.
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.context.getPackageManager()).addActivityIfNotPresent(c).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN and LAUNCHER filter makes the fake app show up in queries for launcher
        // activities.
        shadowOf(app.context.getPackageManager()).addIntentFilterForActivity(c, filter);
    }
}
