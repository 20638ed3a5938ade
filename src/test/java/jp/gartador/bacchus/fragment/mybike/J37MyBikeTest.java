package jp.gartador.bacchus.fragment.mybike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.storage.SessionPrefs;
import jp.gartador.bacchus.testing.AppHarness;
import jp.gartador.bacchus.testing.StandInApi;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** J37: Zuttoride Market "My bike": log in, see bikes and maintenance, log out (digest auth, API key). */
@RunWith(RobolectricTestRunner.class)
public class J37MyBikeTest {
    private AppHarness app;
    private String loginCode = "100";

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        List<String> files = new ArrayList<>();
        for (String name : ("login_header caution input-area login_button account_button mybike_button mycardate_header"
                + " mycardate_noimage mycardate_point mycardate_popup mycardate_button_history mycardate_button_history2"
                + " mycardate_button_mygarage mycardate_button_reservation mycardate_button_yes mycardate_button_no"
                + " icon-battery icon-bike icon-engineoil icon-maintenance icon-oilelement icon-tire status_ng status_ok")
                .split(" ")) {
            files.add("common/ja/bikeshop/" + name + ".png");
            files.add("common/common/bikeshop/" + name + ".png");
        }
        files.add("common/common/beacon/pop_close.png");
        files.add("common/common/news/news_btn_read.png");
        app.api.on("download_common", r -> StandInApi.zip(files.toArray(new String[0])));
        app.appCustomize.getJSONObject("button1").put("type", "MOVE_ZRMARKET,,market");
        app.registeredUser();
        app.api.on("zrmarket", r -> digest(r, r.getPath().equals("/zrmarket/login")
                ? "{\"result_code\":\"" + loginCode + "\",\"token\":\"mk1\",\"message\":\"\"}"
                : r.getPath().startsWith("/zrmarket/list") ? "{\"result_code\":100,\"list\":[{\"id\":\"5\",\"name\":\"CB400\","
                + "\"first_yearmonth\":\"2020/04\",\"model_code\":\"NC42\",\"maker\":\"Honda\",\"displacement\":\"400\","
                + "\"model_year\":\"2020\",\"inspection_limit\":\"2026/04/01\",\"CALI_date\":\"2026/05/01\"}]}"
                : r.getPath().startsWith("/zrmarket/maintenance/5") ? "{\"result_code\":100,\"exec_date\":\"2024/01/10\","
                + "\"mileage\":\"1200\",\"reserved_oil_remaining\":\"2\",\"oil_date\":\"2024/01/10\",\"tire_date\":\"2023/06/01\","
                + "\"battery_date\":\"null\",\"oilelement_date\":\"null\",\"maintenance\":[{\"id\":\"1\",\"name\":\"Oil\","
                + "\"schedule_date\":\"2024/07/10\",\"exec_date\":\"null\"}]}"
                : "{\"result_code\":\"100\"}"));
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** The rider logs in, sees the bike the market holds, and opens its maintenance ("my garage"). */
    @Test
    public void riderLogsInAndSeesBikeAndMaintenance() throws Exception {
        logIn();
        app.waitFor("my bike", () -> texts(app.fragment("fragment_zuttoride_mybike")).contains("CB400"));
        assertEquals(Set.of("login_id=rider", "password=pw", "mobile_number=7"), Set.of(app.api.requests.stream()
                .filter(r -> r.getPath().equals("/zrmarket/login")).findFirst().get().getBody().readUtf8().split("&")));
        assertEquals("mk1", app.api.last("zrmarket").getHeader("token"));
        assertEquals("/zrmarket/list?mobile_number=7", app.api.last("zrmarket").getPath());

        app.fragment("fragment_zuttoride_mybike").getView().findViewById(R.id.img_button_mygarage).performClick();
        app.waitFor("my garage", () -> texts(app.fragment("fragment_zrmarket_maintenance_history")).contains("2024/07/10"));
        assertTrue(app.api.last("zrmarket").getPath().startsWith("/zrmarket/maintenance/5?mobile_number=7"));
    }

    /** A wrong id or password (122): the login screen shows the failure and no token is kept. */
    @Test
    public void wrongPasswordIsShown() {
        loginCode = "122";
        logIn();
        ZuttorideMarketLoginFragment login = (ZuttorideMarketLoginFragment) app.fragment("fragment_zuttoride_market_login");
        app.waitFor("error", () -> login.errorText.getVisibility() == View.VISIBLE);
        assertEquals(app.context.getString(R.string.mybike_login_error_message_for_login_failed_with_code_122),
                login.errorText.getText().toString());
        assertEquals("", SessionPrefs.getInstance(app.context).getZuttorideMarketToken("token_12"));
    }

    /** Signed in before: the bikes come at once; hiding the last bike logs out at the market. */
    @Test
    public void hidingLastBikeLogsOut() {
        SessionPrefs.getInstance(app.context).setZuttorideMarketToken("token_12", "mk1");
        app.launchToTop();
        app.fragment("fragment_top").getView().findViewWithTag("button1").performClick();
        app.waitFor("my bike", () -> texts(app.fragment("fragment_zuttoride_mybike")).contains("CB400"));
        app.fragment("fragment_zuttoride_mybike").getView().findViewById(R.id.img_button_close).performClick();
        app.waitFor("dialog", () -> app.fragment("Tag") != null && ((DialogFragment) app.fragment("Tag")).getDialog() != null);
        View dialog = ((DialogFragment) app.fragment("Tag")).getDialog().getWindow().getDecorView();
        clickables(dialog).get(1).performClick(); // yes
        app.waitFor("login", () -> app.fragment("fragment_zuttoride_market_login") != null
                && ((ZuttorideMarketLoginFragment) app.fragment("fragment_zuttoride_market_login")).passwordInput != null);
        assertEquals("/zrmarket/logout", app.api.last("zrmarket").getPath());
        assertEquals("mk1", app.api.last("zrmarket").getHeader("token"));
        assertEquals("", SessionPrefs.getInstance(app.context).getZuttorideMarketToken("token_12"));
    }

    private void logIn() {
        app.launchToTop();
        app.fragment("fragment_top").getView().findViewWithTag("button1").performClick();
        app.waitFor("login", () -> app.fragment("fragment_zuttoride_market_login") != null
                && ((ZuttorideMarketLoginFragment) app.fragment("fragment_zuttoride_market_login")).passwordInput != null);
        ZuttorideMarketLoginFragment login = (ZuttorideMarketLoginFragment) app.fragment("fragment_zuttoride_market_login");
        login.usernameInput.setText("rider");
        login.passwordInput.setText("pw");
        clickables(login.getView()).get(0).performClick();
    }

    /** The market's server: HTTP Digest (qop=auth) for bikeshop/bikeshop-pass plus the API key header. */
    private static MockResponse digest(RecordedRequest r, String body) {
        String auth = r.getHeader("Authorization");
        Map<String, String> f = new HashMap<>();
        if (auth != null && auth.startsWith("Digest ")) {
            Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(auth.substring(7));
            while (m.find()) f.put(m.group(1), m.group(2));
        }
        String expected = md5(md5("bikeshop:zr:bikeshop-pass") + ":n1:" + f.get("nc") + ":" + f.get("cnonce")
                + ":auth:" + md5(r.getMethod() + ":" + r.getPath()));
        if (!expected.equals(f.get("response")) || !"bikeshop-api-key".equals(r.getHeader("X-Api-Key"))) {
            return new MockResponse().setResponseCode(401)
                    .setHeader("WWW-Authenticate", "Digest realm=\"zr\", nonce=\"n1\", qop=\"auth\"");
        }
        return new MockResponse().setBody(body);
    }

    private static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> texts(Fragment fragment) {
        List<String> texts = new ArrayList<>();
        if (fragment != null && fragment.getView() != null) {
            for (View v : views(fragment.getView())) if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        }
        return texts;
    }

    private static List<View> clickables(View root) {
        List<View> found = new ArrayList<>();
        for (View v : views(root)) if (v.hasOnClickListeners()) found.add(v);
        return found;
    }

    private static List<View> views(View root) {
        List<View> found = new ArrayList<>(List.of(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return found;
    }
}
