/*
 * Robolectric scenarios for the home screen of a registered user whose top web view and top page
 * URL are switched on in setUp. They cover the top page URL and its replacement by the payment
 * page, the slider image and its link, the STAMP button, and a hidden top button. The find helper
 * does a depth-first search for the first view of a class. The helper is package-visible, unlike
 * the other private helpers.
 */
package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.testing.AppHarness;

/** Use the home screen (top web page, top-image slider, top buttons). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
        // The web view must be visible, or there is no WebView on the home screen for find to
        // return.
        app.appCustomize.put("webview_visible", true);
        app.apps.put("top_function", "1").put("top_url", "https://localhost/top?a=1");
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /**
     * The top web page is the APPS_REQUEST top URL; a slider image loads by IMAGE_REQUEST and its
     * tap opens the image's target URL in the in-app browser; the STAMP top button opens the card.
     */
    @Test
    public void topPageSliderAndButtons() throws Exception {
        app.apps.put("top_images", new JSONArray().put(new JSONObject().put("image_id", 5).put("target", "URL")
                .put("target_url", "https://localhost/sale").put("sort_order", 1)));
        app.launchToTop();
        View top = app.fragment("fragment_top").getView();

        WebView web = find(top, WebView.class);
        assertEquals("https://localhost/top?a=1", shadowOf(web).getLastLoadedUrl());

        app.waitFor("slider image", () -> app.api.last("image_request") != null);
        // The image is fetched by id in the request body. The slide view is tagged with the same
        // id, which the click below relies on.
        assertEquals("id=5", app.api.last("image_request").getBody().readUtf8());
        top.findViewWithTag("5").performClick();
        app.waitFor("web page", () -> app.fragment("fragment_web") != null
                && shadowOf(find(app.fragment("fragment_web").getView(), WebView.class)).getLastLoadedUrl() != null);
        // The app appends members= and the user id to the target URL before loading it in the
        // in-app browser.
        assertEquals("https://localhost/sale?members=" + AppHarness.USER_ID,
                shadowOf(find(app.fragment("fragment_web").getView(), WebView.class)).getLastLoadedUrl());

        // The back press must return to the same top fragment, so the earlier top view is still
        // valid for the button1 lookup.
        app.controller.get().onBackPressed();
        app.waitFor("top again", () -> app.fragment("fragment_top").isVisible());
        top.findViewWithTag("button1").performClick();
        app.waitFor("stamp card", () -> app.fragment("fragment_stamp") != null
                && ((StampFragment) app.fragment("fragment_stamp")).countText != null);
        assertTrue(app.api.last("stamp_request") != null);
    }

    /** A custom layout whose only top button is hidden opens the home screen without it. */
    @Test
    public void hiddenTopButtonIsLeftOut() throws Exception {
        app.appCustomize.getJSONObject("button1").put("top_visible", false);
        app.launchToTop();
        View top = app.fragment("fragment_top").getView();
        // A GONE footer is the signal that the top buttons were built without the hidden one.
        // Checking for the tag earlier could pass before the layout exists.
        app.waitFor("home built", () -> top.findViewById(R.id.top_footer).getVisibility() == View.GONE);
        assertNull(top.findViewWithTag("button1"));
    }

    /** With payment on, the top page is the payment page, opened with the client id and secret headers. */
    @Test
    public void paymentPageWinsOverTopUrl() throws Exception {
        // payment_on replaces the top_url from setUp, and the client id and secret go as extra
        // HTTP headers.
        app.apps.put("payment_on", "1").put("payment_url", "https://localhost/pay")
                .put("payment_client_id", "cid").put("payment_client_secret", "sec");
        app.launchToTop();

        WebView web = find(app.fragment("fragment_top").getView(), WebView.class);
        assertEquals("https://localhost/pay", shadowOf(web).getLastLoadedUrl());
        assertEquals(Map.of("X-Pallet-Client-Id", "cid", "X-Pallet-Client-Secret", "sec"),
                shadowOf(web).getLastAdditionalHttpHeaders());
    }

    /**
     * The search is pre-order and checks v itself first. It returns the first match among children
     * in index order, or null when none is found.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
