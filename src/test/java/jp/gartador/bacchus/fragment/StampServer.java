package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import jp.gartador.bacchus.testing.AppHarness;

/**
 * The stamp card jobs (J04-J09) on the seed: the card's PNGs in the common zip, APPS_REQUEST
 * fields for a test, and looking at the card. The card itself (3×1) and the member's stamps are
 * the seed's (apps."12".app.stamp, members[0].stamps).
 */
final class StampServer {

    StampServer(AppHarness app) throws JSONException {
        app.common("common/stamp/stamp_nomal", "ja/stamp/stamp_complete_silver", "ja/stamp/stampcard_base3_2_silver");
    }

    /** Puts these APPS_REQUEST elements (a value, or a list of resource rows) into the seed's app definition. */
    static void apps(AppHarness app, String elements) throws Exception {
        NodeList fields = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<root>" + elements + "</root>"))).getDocumentElement().getChildNodes();
        for (int i = 0; i < fields.getLength(); i++) {
            NodeList rows = fields.item(i).getChildNodes();
            if (rows.getLength() == 0 || rows.item(0).getNodeType() == Node.TEXT_NODE) {
                app.apps.put(fields.item(i).getNodeName(), fields.item(i).getTextContent());
                continue;
            }
            JSONArray list = new JSONArray();
            for (int r = 0; r < rows.getLength(); r++) {
                JSONObject row = new JSONObject();
                NodeList values = rows.item(r).getChildNodes();
                for (int v = 0; v < values.getLength(); v++) row.put(values.item(v).getNodeName(), values.item(v).getTextContent());
                list.put(row);
            }
            app.apps.put(fields.item(i).getNodeName(), list);
        }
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
