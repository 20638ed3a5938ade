package jp.gartador.bacchus.fragment.futurepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.testing.AppHarness;
import jp.gartador.bacchus.testing.StandInApi;

/** J31: FuturePay (ORIX prepaid card): register the card, activate it, see balance and history. */
@RunWith(RobolectricTestRunner.class)
public class J31FuturePayTest {
    private AppHarness app;
    private final List<JSONObject> payCalls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
        app.appSetting.put("coupon_navigation", "FUTUREPAY,,futurepay");
        app.api.on("apps_request", "<root><app_name>Shop</app_name><app_version>1.0</app_version>"
                + "<theme_version>1.0</theme_version><language>ja</language><theme_id>1</theme_id>"
                + "<button_id1>1</button_id1><button_id2>1</button_id2><orix_future_pay_on>1</orix_future_pay_on>"
                + "<shops><resource><id>1</id><shop_name>Main shop</shop_name></resource></shops></root>");
        app.api.on("user_request", "<root><users_id>7</users_id><app_token>token7</app_token>"
                + "<resource><name>orix_future_pay_account_id</name><value>FP7</value></resource>"
                + "<resource><name>orix_future_pay_account_key</name><value>KEY7</value></resource></root>");
        List<String> common = new ArrayList<>(List.of("common/ja/stamp/stamp_complete.png",
                "common/common/web/homepage_controll_back.png"));
        for (String png : new String[] {"entry_title", "entry-choose_user", "entry-choose_new", "entry-skip",
                "entry-btn_register", "login-btn_history", "login_money-bg", "login_money-btn", "login_point-bg",
                "login_rank"}) {
            common.add("common/ja/orix/" + png + ".png");
        }
        app.api.on("download_common", r -> StandInApi.zip(common.toArray(new String[0])));
        app.api.on("user_update_request", "<root><result>1</result></root>");
        // the card server: the balance of card 1234567890 with PIN 4321, its history, its activation
        app.api.on("futurepay_api", r -> {
            try {
                JSONObject in = new JSONObject(r.getBody().readUtf8());
                payCalls.add(in);
                JSONObject out;
                if (!"1234567890".equals(in.optString("card_no"))
                        || in.has("pin_code") && !"4321".equals(in.getString("pin_code"))) {
                    out = new JSONObject().put("error", "E01");
                } else if (in.getString("Path").equals("inquiry_history")) {
                    out = new JSONObject().put("history", new org.json.JSONArray().put(new JSONObject()
                            .put("date", "2020-04-01").put("name", "Main shop").put("amount", "1500")));
                } else {
                    out = new JSONObject().put("basic", new JSONObject().put("balance", "1000"))
                            .put("bonus", new JSONObject().put("balance", "200"))
                            .put("coupon", new JSONObject().put("balance", "34"))
                            .put("point", new JSONObject().put("balance", "56").put("expiration", "2021-03-31"))
                            .put("card_rank_name", "Gold");
                }
                // the server sends the JSON as a quoted Java string literal
                return new MockResponse().setBody("\"" + out.toString().replace("\"", "\\\"") + "\"");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /**
     * A card holder opens FuturePay, enters the card number and PIN, the card is checked and stored
     * on the server; opening FuturePay again shows the balance, points and rank, and the history.
     */
    @Test
    public void cardUserRegistersCardAndSeesBalanceAndHistory() throws Exception {
        app.launchToTop();
        tapFuturePayTab();
        FuturePayTopFragment top = shown(FuturePayTopFragment.class);
        app.waitFor("choices", () -> top.skipButton != null);
        top.getView().findViewById(R.id.userButton).performClick();

        FuturePayRegistFragment regist = shown(FuturePayRegistFragment.class);
        app.waitFor("card form", () -> regist.pinCodeField != null);
        regist.cardNumberField.getEditBox().setText("1234567890");
        regist.pinCodeField.getEditBox().setText("4321");
        regist.registerButton.performClick();

        app.waitFor("card stored", () -> payCalls.size() == 1 && body(app.api.last("user_update_request")).contains("orix"));
        assertEquals("{\"Path\":\"inquiry_balance\",\"card_no\":\"1234567890\",\"pin_code\":\"4321\"}",
                payCalls.get(0).toString());
        assertTrue(body(app.api.last("user_update_request")).contains("&orix_future_pay_card_number=1234567890"));
        app.waitFor("home", () -> app.fragment("fragment_top").isVisible());

        tapFuturePayTab();
        FuturePayDetailFragment detail = shown(FuturePayDetailFragment.class);
        app.waitFor("balance", () -> detail.moneyText != null && detail.moneyText.getText().length() > 0);
        assertEquals("1,234", detail.moneyText.getText().toString());
        assertEquals("56", detail.pointText.getText().toString());
        assertEquals("Gold", detail.rankText.getText().toString());
        assertEquals(View.VISIBLE, detail.rankLayout.getVisibility());
        assertEquals("ポイント有効期限：2021年03月31日", detail.pointExpiryText.getText().toString());
        assertEquals("1234567890", payCalls.get(1).getString("card_no"));

        detail.historyButton.performClick();
        FuturePayHistoryFragment history = shown(FuturePayHistoryFragment.class);
        app.waitFor("history", () -> history.historyLayout.getChildCount() == 1);
        ViewGroup row = (ViewGroup) history.historyLayout.getChildAt(0);
        assertEquals("2020-04-01\nMain shop", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("1,500円", ((TextView) row.getChildAt(1)).getText().toString());
        assertEquals("inquiry_history", payCalls.get(2).getString("Path"));
    }

    /** A wrong PIN is refused by the card server: the user is told so and no card is stored. */
    @Test
    public void wrongPinIsRefused() throws Exception {
        app.launchToTop();
        tapFuturePayTab();
        FuturePayTopFragment top = shown(FuturePayTopFragment.class);
        app.waitFor("choices", () -> top.skipButton != null);
        top.getView().findViewById(R.id.userButton).performClick();
        FuturePayRegistFragment regist = shown(FuturePayRegistFragment.class);
        app.waitFor("card form", () -> regist.pinCodeField != null);
        regist.cardNumberField.getEditBox().setText("1234567890");
        regist.pinCodeField.getEditBox().setText("1111");
        regist.registerButton.performClick();

        app.waitFor("error", () -> alertShown("カード番号または暗証番号が正しくありません。"));
        assertFalse(body(app.api.last("user_update_request")).contains("orix"));
        assertTrue(regist.isVisible());
    }

    /**
     * A new user asks for a FuturePay card: the app server issues it (FUTUREPAY_REGIST) and the
     * card server activates it; the user is taken home.
     */
    @Test
    public void newUserActivatesIssuedCard() throws Exception {
        app.api.on("futurepay_api_regist", "<root><users_id>7</users_id>"
                + "<resource><name>orix_future_pay_account_id</name><value>FP7</value></resource>"
                + "<resource><name>orix_future_pay_account_key</name><value>KEY7</value></resource>"
                + "<resource><name>orix_future_pay_card_number</name><value>1234567890</value></resource></root>");
        app.launchToTop();
        tapFuturePayTab();
        FuturePayTopFragment top = shown(FuturePayTopFragment.class);
        app.waitFor("choices", () -> top.skipButton != null);
        top.getView().findViewById(R.id.registButton).performClick();
        FuturePayRegistFragment regist = shown(FuturePayRegistFragment.class);
        app.waitFor("card page", () -> regist.registerButton != null);
        regist.registerButton.performClick();

        app.waitFor("activated", () -> payCalls.size() == 1);
        assertEquals("/futurepay_api_regist/apps_id/12", app.api.last("futurepay_api_regist").getPath());
        assertEquals("{\"Path\":\"activation\",\"card_no\":\"1234567890\",\"account_type\":\"0\",\"amount\":\"0\"}",
                payCalls.get(0).toString());
        app.waitFor("home", () -> app.fragment("fragment_top").isVisible());
    }

    private void tapFuturePayTab() {
        ViewGroup tab = app.fragment("fragment_footer").getView().findViewById(R.id.coupon_frame);
        for (int i = 0; i < tab.getChildCount(); i++) {
            if (tab.getChildAt(i) instanceof NavigationButton) {
                assertEquals(NavigationButton.MoveTarget.MOVE_FUTUREPAY, ((NavigationButton) tab.getChildAt(i)).moveTarget);
                tab.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no FuturePay tab");
    }

    static boolean alertShown(String message) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return true;
        }
        return false;
    }

    private static String body(RecordedRequest r) {
        return r.getBody().clone().readUtf8();
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T shown(Class<T> type) {
        app.waitFor(type.getSimpleName(), () -> visible(type) != null);
        return (T) visible(type);
    }

    private Fragment visible(Class<?> type) {
        for (Fragment f : app.controller.get().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) return f;
        }
        return null;
    }
}
