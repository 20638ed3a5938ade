/*
 * Finds views by walking a tree depth-first with a predicate, returning the first match or null;
 * tab and byText are predicates over that walk.
 */
package jp.gartador.bacchus.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.testing.AppHarness;

/** Finding what the user taps in the member card and setting screens. */
final class SettingViews {
    private SettingViews() {
    }

    /** The footer tab that moves to this target (e.g. "MOVE_SETTING"). */
    static View tab(AppHarness app, String target) {
        View tab = find(app.fragment("fragment_footer").getView(),
                v -> v instanceof NavigationButton && ((NavigationButton) v).moveTarget.name().equals(target));
        if (tab == null) throw new AssertionError("no footer tab " + target);
        return tab;
    }

    static View byText(View root, String text) {
        // Whole-text equality, unlike ScreenSteps.text, which matches a substring.
        return find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    static View find(View v, java.util.function.Predicate<View> test) {
        // A null root gives null; a root that passes the test is returned before its children are
        // looked at.
        if (v == null || test.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }
}
