package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONException;

import jp.gartador.bacchus.testing.AppHarness;

/**
 * The stamp card tests on the seed: the card's PNGs in the common zip, and looking at the
 * card. The card itself (3×1) and the member's stamps are
 * the seed's (apps."12".app.stamp, members[0].stamps).
 */
final class StampServer {

    StampServer(AppHarness app) throws JSONException {
        app.common("common/stamp/stamp_nomal", "ja/stamp/stamp_complete_silver", "ja/stamp/stampcard_base3_2_silver");
    }

    /** Launches to the home screen and taps its STAMP button (app_customize button1); waits for the card. */
    static StampFragment openCard(AppHarness app) {
        app.launchToTop();
        app.fragment("fragment_top").getView().findViewWithTag("button1").performClick();
        app.waitFor("stamp card", () -> app.fragment("fragment_stamp") != null
                && ((StampFragment) app.fragment("fragment_stamp")).countText != null);
        StampFragment card = (StampFragment) app.fragment("fragment_stamp");
        assertNotNull(card.getView());
        return card;
    }

    /** The text of every TextView under v, joined. */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return all.toString();
    }

    /** The stamp views the card shows (tags STAMP_0, STAMP_1, ...). */
    static int shown(StampFragment card) {
        int n = 0;
        while (card.getView() != null && card.getView().findViewWithTag("STAMP_" + n) != null) n++;
        return n;
    }
}
