package jp.gartador.bacchus.fragment.cartplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.storage.SessionPrefs;
import jp.gartador.bacchus.testing.AppHarness;
import jp.gartador.bacchus.testing.StandInApi;
import okhttp3.mockwebserver.MockResponse;

/** J39: Cart Plus point card: log in with mail and password, see the member card. */
@RunWith(RobolectricTestRunner.class)
public class J39CartPlusTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.api.on("download_common", r -> StandInApi.zip("common/ja/point/point_login_card.png",
                "common/ja/point/point_login_btn.png"));
        // a Cart Plus shop: the member button leads to the Cart Plus card
        app.api.on("apps_request", "<root><app_name>Shop</app_name><app_version>1.0</app_version>"
                + "<theme_version>1.0</theme_version><language>ja</language><theme_id>1</theme_id>"
                + "<button_id1>1</button_id1><button_id2>1</button_id2><biz_palette_store_on>3</biz_palette_store_on>"
                + "<app_type>3</app_type><shops><resource><id>1</id><shop_name>Main shop</shop_name></resource></shops></root>");
        app.appCustomize.getJSONObject("button1").put("type", "MEMBER,,member");
        app.registeredUser();
        app.api.on("cartplus", r -> new MockResponse().setBody(r.getPath().equals("/cartplus/login")
                ? (r.getBody().clone().readUtf8().startsWith("mail_address=a%40b.jp&password=pw&")
                        ? "{\"code\":\"200\",\"result\":{\"token\":\"cp1\",\"member_id\":\"M9\"}}" : "{\"code\":\"201\"}")
                : "{\"code\":\"200\",\"result\":{\"current_point\":\"120\",\"limit_date\":\"2026-03-31\","
                + "\"expire_point\":\"10\",\"class_id\":\"2\",\"first_mobile_number\":\"12345\",\"member_id\":\"M9\"}}"));
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** The member logs in; the app keeps the token and shows the card with the card number. */
    @Test
    public void memberLogsInAndSeesCard() throws Exception {
        logIn("pw");
        app.waitFor("card", () -> texts(app.fragment("fragment_details_cart_plus")).contains("12345"));
        String login = app.api.requests.stream().filter(r -> r.getPath().equals("/cartplus/login")).findFirst().get()
                .getBody().readUtf8();
        assertEquals("mail_address=a%40b.jp&password=pw&client_id=" + app.context.getString(R.string.cliend_id)
                + "&mobile_number=0000007", login);
        assertEquals("/cartplus/info?client_id=" + app.context.getString(R.string.cliend_id) + "&member_id=M9",
                app.api.last("cartplus").getPath());
        assertEquals("cp1", SessionPrefs.getInstance(app.context).getTokenCartPlus(AppHarness.APP_ID));
    }

    /** 201: no card registered for this login; the user is told so and no card is fetched. */
    @Test
    public void unknownMemberIsTold() throws Exception {
        logIn("bad");
        String message = app.context.getString(R.string.error_201_cart_plus);
        app.waitFor("error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertEquals(1, app.api.paths().stream().filter(p -> p.startsWith("/cartplus")).count());
        assertNull(app.fragment("fragment_details_cart_plus"));
    }

    private void logIn(String password) {
        app.launchToTop();
        app.fragment("fragment_top").getView().findViewWithTag("button1").performClick();
        app.waitFor("login", () -> login() != null && login().passwordInput != null);
        login().mailInput.setText("a@b.jp");
        login().passwordInput.setText(password);
        for (View v : views(login().getView())) if (v.hasOnClickListeners()) v.performClick();
    }

    private CartPlusLoginFragment login() {
        return (CartPlusLoginFragment) app.fragment("MOVE_LOGIN_CART_PLUS");
    }

    private static List<String> texts(androidx.fragment.app.Fragment fragment) {
        List<String> texts = new ArrayList<>();
        if (fragment != null && fragment.getView() != null) {
            for (View v : views(fragment.getView())) if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        }
        return texts;
    }

    private static List<View> views(View root) {
        List<View> found = new ArrayList<>(List.of(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return found;
    }
}
