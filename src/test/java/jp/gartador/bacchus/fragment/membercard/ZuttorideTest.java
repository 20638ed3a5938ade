package jp.gartador.bacchus.fragment.membercard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.storage.SessionPrefs;
import jp.gartador.bacchus.testing.AppHarness;

/** Zuttoride member login and member card; road service request mail. */
@RunWith(RobolectricTestRunner.class)
public class ZuttorideTest {
    private AppHarness app;
    /** The Zuttoride server's member M100 (Taro, Gold plan until 2030-04-01, CB400 "A 12-34"). */
    private JSONObject member;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        images(app);
        app.appCustomize.getJSONObject("button1").put("type", "M2M,,member");
        app.registeredUser();
        member = app.seed.getJSONObject("tenants").getJSONObject("zuttoride").getJSONArray("members").getJSONObject(0);
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** The Zuttoride screens' images in the common zip (both the language and the common folder). */
    static void images(AppHarness app) throws Exception {
        for (String name : ("member_bar member_card_bg member_card_btn-other member_card_btn-update member_card_addbtn"
                + " member_login-box member_login-btn member_login-input member_login-inputnote roadservice_bar"
                + " roadservice_btn_left roadservice_btn_right roadservice_input_caution roadservice_error"
                + " roadservice_input roadservice_map_btn_next roadservice_input_btn_tel roadservice_caution"
                + " roadservice_input_btn_re").split(" ")) {
            app.common("ja/zuttoride/" + name, "common/zuttoride/" + name);
        }
    }

    /** A member logs in by member code and name; the token from the login fetches the member card. */
    @Test
    public void memberLogsInAndSeesCard() throws Exception {
        logIn(app, "M100", "Taro");
        app.waitFor("card list", () -> texts(app.fragment("fragment_list_member_car")).contains("Gold"));
        List<String> card = texts(app.fragment("fragment_list_member_car"));
        assertTrue(card.toString(), card.containsAll(List.of("Taro", "CB400", "A 12-34", "2030/04/01")));
        assertEquals("&member_cd=M100&member_name=Taro&mobile_number=7", app.api.requests.stream()
                .filter(r -> r.getPath().equals("/zuttoride/member/login")).findFirst().get().getBody().readUtf8());
        String token = member.getJSONArray("tokens").getString(0);
        assertEquals("&token=" + token + "&mobile_number=7", app.api.last("zuttoride").getBody().readUtf8());
        // the token is kept under the member code: the next visit goes straight to the card
        assertEquals(token, SessionPrefs.getInstance(app.context).getZuttorideToken("M100"));
    }

    /** Result 4: the membership has run out; the user is told so and no card is fetched. */
    @Test
    public void expiredMembershipIsRefused() throws Exception {
        member.put("expiration_date", "2020-04-01");
        logIn(app, "M100", "Taro");
        String message = app.context.getString(R.string.dialog_member_zuttoride_expired);
        app.waitFor("error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertEquals(1, app.api.paths().stream().filter(p -> p.startsWith("/zuttoride")).count());
        assertNull(app.fragment("fragment_list_member_car"));
    }

    /**
     * Two members log in one after the other (the second from the card list's add button) and both
     * cards are listed; they ask for road service: "breakdown", the place, a phone number; the server
     * gets the mail with the place, map link, phone and both members' data, the soonest expiry first
     * as the list is sorted. (The map is the Maps stand-in's: its pin and the place come from the
     * device location and the address field.)
     */
    @Test
    public void membersRequestRoadService() throws Exception {
        app.appSetting.put("coupon_navigation", "M1M,,coupon");
        LocationManager lm = (LocationManager) app.context.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location("gps");
        here.setLatitude(35.5);
        here.setLongitude(139.7);
        shadowOf(lm).setProviderEnabled("gps", true);
        shadowOf(lm).simulateLocation(here);
        logIn(app, "M100", "Taro");
        app.waitFor("card list", () -> texts(app.fragment("fragment_list_member_car")).contains("Gold"));
        app.fragment("fragment_list_member_car").getView().findViewById(R.id.btn_add_car).performClick();
        enter(app, "M101", "Jiro");
        app.waitFor("both cards", () -> texts(app.fragment("fragment_list_member_car")).containsAll(List.of("Gold", "Silver")));
        clickables(app.fragment("fragment_footer").getView().findViewById(R.id.coupon_frame)).get(0).performClick();
        app.waitFor("load service", () -> clickables(view("MOVE_M1M")).size() >= 2);
        clickables(view("MOVE_M1M")).get(0).performClick(); // 故障
        app.waitFor("map", () -> clickables(view("fragment_road_service")).size() == 1);
        GoogleMap[] map = new GoogleMap[1];
        find(view("fragment_road_service"), MapView.class).get(0).getMapAsync(m -> map[0] = m);
        app.waitFor("pin", () -> map[0] != null && map[0].getMarkers().size() == 1);
        assertEquals(new LatLng(35.5, 139.7), map[0].getMarkers().get(0).getPosition()); // where the member is
        assertEquals(new LatLng(35.5, 139.7), map[0].getCameraPosition().target);
        ((RoadServiceMapFragment) app.fragment("fragment_road_service")).addressInput.setText("Tokyo 1-2");
        clickables(view("fragment_road_service")).get(0).performClick();
        app.waitFor("input", () -> clickables(view("fragment_road_service_input")).size() > 0);
        ((RoadServiceInputFragment) app.fragment("fragment_road_service_input")).telInput.setText("0901234");
        clickables(view("fragment_road_service_input")).get(0).performClick();
        app.waitFor("mail", () -> app.api.last("zuttoride").getPath().equals("/zuttoride/mail/apps_id/12"));
        String body = URLDecoder.decode(app.api.last("zuttoride").getBody().readUtf8(), "UTF-8");
        for (String line : List.of("■依頼内容： 故障", "■住所： Tokyo 1-2", "maps?q=35.5,139.7", "■お名前： Jiro", "■連絡先：0901234",
                "■会員番号  :M101\n■プラン名  :Silver\n■氏名  :   Jiro\n■有効期限  :2029/10/01\n■車種   :  Ninja\n■ナンバー  :C 90-12\n"
                + "----------------------------------\n■会員番号  :M100\n■プラン名  :Gold\n■氏名  :   Taro\n"
                + "■有効期限  :2030/04/01\n■車種   :  CB400\n■ナンバー  :A 12-34\n")) {
            assertTrue(line + " in " + body, body.contains(line));
        }
        assertEquals(body.substring("&mail_body=".length()), app.seed.getJSONObject("tenants").getJSONObject("zuttoride")
                .getJSONArray("mails").getJSONObject(0).getString("mail_body"));
    }

    /**
     * The app's screen goes away (turned, or ended by the system in the background) while the login
     * screen is still being built (700 ms): its build, when it comes, does not crash the app.
     */
    @Test
    public void loginScreenGoneWhileBuilding() throws Exception {
        app.launchToTop();
        app.fragment("fragment_top").getView().findViewWithTag("button1").performClick();
        app.waitFor("login screen", () -> app.fragment("fragment_zuttoride_member_login") != null);
        app.closeWhileBuilding();
    }

    /**
     * The member ends the name with Enter (which closes the keyboard) before tapping login: the
     * name typed with a trailing space is sent trimmed, as without Enter, and the member is let in.
     */
    @Test
    public void nameEndedWithEnterIsSentOnce() throws Exception {
        app.launchToTop();
        app.fragment("fragment_top").getView().findViewWithTag("button1").performClick();
        app.waitFor("login", () -> find(view("fragment_zuttoride_member_login"), EditText.class).size() == 2);
        List<EditText> fields = find(view("fragment_zuttoride_member_login"), EditText.class);
        fields.get(0).setText("M100");
        fields.get(1).setText("Taro ");
        fields.get(1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        clickables(view("fragment_zuttoride_member_login")).get(0).performClick();
        app.waitFor("card list", () -> texts(app.fragment("fragment_list_member_car")).contains("Gold"));
        assertEquals("&member_cd=M100&member_name=Taro&mobile_number=7", app.api.requests.stream()
                .filter(r -> r.getPath().equals("/zuttoride/member/login")).findFirst().get().getBody().readUtf8());
    }

    /** The login screen restored from saved state (rotation, process death) is built again and its progress ends. */
    @Test
    public void restoredLoginScreenIsBuilt() throws Exception {
        app.launchToTop();
        app.fragment("fragment_top").getView().findViewWithTag("button1").performClick();
        app.waitFor("login", () -> find(view("fragment_zuttoride_member_login"), EditText.class).size() == 2);
        MemberLoginFragment restored = app.restore("fragment_zuttoride_member_login", new MemberLoginFragment());
        app.waitFor("login again", () -> restored.getView() != null && find(restored.getView(), EditText.class).size() == 2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The app's screen goes away while the road service form is still being built (400 ms): its
     * build, when it comes, does not crash the app.
     */
    @Test
    public void roadServiceFormGoneWhileBuilding() throws Exception {
        app.launchToTop();
        app.controller.get().logEvent("RoadServiceMapFragment", "move_road_service_input", null); // the map's next button
        app.waitFor("road service form", () -> app.fragment("fragment_road_service_input") != null);
        app.closeWhileBuilding();
    }

    /** Taps the M2M button and logs in on the member login screen. */
    static void logIn(AppHarness app, String code, String name) {
        app.launchToTop();
        app.fragment("fragment_top").getView().findViewWithTag("button1").performClick();
        enter(app, code, name);
    }

    /** Logs in on the member login screen. */
    static void enter(AppHarness app, String code, String name) {
        app.waitFor("login", () -> find(view(app, "fragment_zuttoride_member_login"), EditText.class).size() == 2);
        View login = view(app, "fragment_zuttoride_member_login");
        find(login, EditText.class).get(0).setText(code);
        find(login, EditText.class).get(1).setText(name);
        clickables(login).get(0).performClick();
    }

    private View view(String tag) {
        return view(app, tag);
    }

    static View view(AppHarness app, String tag) {
        return app.fragment(tag) == null ? null : app.fragment(tag).getView();
    }

    static List<String> texts(androidx.fragment.app.Fragment fragment) {
        List<String> texts = new ArrayList<>();
        if (fragment != null) for (TextView t : find(fragment.getView(), TextView.class)) texts.add(t.getText().toString());
        return texts;
    }

    static List<View> clickables(View root) {
        List<View> found = new ArrayList<>();
        for (View v : find(root, View.class)) if (v.hasOnClickListeners()) found.add(v);
        return found;
    }

    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }
}
