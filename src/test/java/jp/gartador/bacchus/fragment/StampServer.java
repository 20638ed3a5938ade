package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.gartador.bacchus.testing.AppHarness;
import jp.gartador.bacchus.testing.StandInApi;
import okhttp3.mockwebserver.MockResponse;

/**
 * The stamp card part of the stand-in server for J05-J09: the user's stamps (their authors) on a
 * 3×1 card, changed by what the app sends (STAMP_ADD_REQUEST, or a QR stamp the test grants).
 */
final class StampServer {
    final List<String> stamps = new CopyOnWriteArrayList<>();
    /** More card settings sent with the stamps (e.g. the rank sheets). */
    String extra = "";

    StampServer(AppHarness app) {
        app.api.on("stamp_request", r -> new MockResponse().setBody(card()));
        app.api.on("stamp_add_request", r -> {
            Matcher m = Pattern.compile("author=([^&]*)&quantity=(\\d+)").matcher(r.getBody().clone().readUtf8());
            if (m.find()) for (int i = 0; i < Integer.parseInt(m.group(2)); i++) stamps.add(m.group(1));
            return new MockResponse().setBody("<root><result>ok</result></root>");
        });
        app.api.on("download_common", r -> StandInApi.zip("common/ja/stamp/stamp_complete.png",
                "common/common/web/homepage_controll_back.png", "common/common/stamp/stamp_nomal.png",
                "common/ja/stamp/stamp_complete_silver.png", "common/ja/stamp/stampcard_base3_2_silver.png"));
    }

    /** Answers APPS_REQUEST as the harness does, with these extra elements under root. */
    static void apps(AppHarness app, String extra) {
        app.api.on("apps_request", "<root><app_name>Shop</app_name><app_version>1.0</app_version>"
                + "<theme_version>1.0</theme_version><language>ja</language><theme_id>1</theme_id>"
                + "<button_id1>1</button_id1><button_id2>1</button_id2>" + extra
                + "<shops><resource><id>1</id><shop_name>Main shop</shop_name></resource></shops></root>");
    }

    String card() {
        StringBuilder xml = new StringBuilder("<root><stamp>3\u00d71</stamp>" + extra);
        for (String author : stamps) {
            xml.append("<resource><author>").append(author).append("</author><created>2024-05-01 10:00:00</created></resource>");
        }
        return xml.append("</root>").toString();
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
