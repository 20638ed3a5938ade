/*
 * Runs app 70's point-card flows through its footer tab: login with points and history, a restored
 * card, a new member's registration, and a fall-back to login when the stored token has expired.
 * setUp makes the harness an installed user of this app by writing the user id, token, transfer
 * code and install-end tag under keys built from the app id. It also keeps a handle on this
 * tenant's seed data, so tests can alter members or read back what the server stored. Screens are
 * driven through views found by walking the hierarchy. Sent requests are read from app.api, and
 * form bodies are checked field by field with assertForm.
 */
package jp.gartador.bacchus.fragment.hakuju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.fragment.membercard.MemberPointCardFragment;
import jp.gartador.bacchus.storage.SessionPrefs;
import jp.gartador.bacchus.testing.AppHarness;

/** Hakuju point card (app id 70): log in or register, see points and history. */
@RunWith(RobolectricTestRunner.class)
public class HakujuTest {
    /**
     * The app id is used in every app-scoped key, for example token_70, hakuju_id_70,
     * INSTALL_TAG_70 and the prefs file bacchus_70.
     */
    private static final String HAKUJU = "70";
    private AppHarness app;
    /** The Hakuju server's data: its members (5550001, phone 09012345678, 1234 points), the next id. */
    private JSONObject hakuju;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        // Set before the prefs are written, so that the harness and those prefs use the same app
        // id.
        app.appId(HAKUJU);
        // user 0000007 of the Hakuju app, who finished install before
        SessionPrefs prefs = SessionPrefs.getInstance(app.context);
        prefs.setUserId(HAKUJU, AppHarness.USER_ID);
        prefs.setAppToken(HAKUJU, "token7");
        prefs.setTransperCode(HAKUJU, "ABC123");
        // The file name and key are both built from HAKUJU, giving INSTALL_TAG_70 in bacchus_70.
        app.context.getSharedPreferences("bacchus_" + HAKUJU, Context.MODE_PRIVATE).edit()
                .putString("INSTALL_TAG_" + HAKUJU, "INSTALL_END").commit();
        // tapTab later asserts that the button placed on the coupon tab targets MOVE_H2HAKUJU.
        app.appSetting.put("coupon_navigation", "H2HAKUJU,,hakuju");
        for (String png : new String[] {"login_btn_login", "login_btn_new-entry", "login_btn_skip",
                "point_btn_appdata", "point_btn_back", "point_btn_history", "point_card_gold", "point_card_regular",
                "point_history_box", "register_btn_check", "register_btn_login", "register_arrow-down",
                "register_btn_zip", "register_check_box", "register_check_checkes", "register_require",
                "register_btn_entry", "register_btn_back"}) {
            app.common("ja/hakuju/" + png);
        }
        // A live reference into app.seed. Tests change a member's tokens through it and count the
        // members after registration.
        hakuju = app.seed.getJSONObject("tenants").getJSONObject("hakuju");
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /**
     * The member logs in with the Hakuju ID and phone number, sees the gold card with the points
     * and the ID barcode, and the point history.
     */
    @Test
    public void memberLogsInAndSeesPointsAndHistory() throws Exception {
        logIn();

        MemberPointCardFragment card = shown(MemberPointCardFragment.class);
        // last gives the newest request to this tenant, which is the points query made after
        // login.
        RecordedRequest sent = app.api.last("hakuju");
        assertEquals("/hakuju/point?mobile_number=7", sent.getPath());
        assertEquals("hakuju-api-key", sent.getHeader("X-Api-Key"));
        // Besides the session token, the points query carries the API key and a Basic
        // Authorization header.
        assertEquals("Basic aGFrdWp1Omhha3VqdS1wYXNz", sent.getHeader("Authorization"));
        // sent picks the first request whose path starts with /hakuju/login, so the login form can
        // be checked although later requests followed it.
        assertForm(sent("/hakuju/login"), "hakuju_id=5550001", "password=09012345678", "mobile_number=7");
        // The token the server issued to the first member; the app must store it under token_70
        // and send it in the token header.
        String token = hakuju.getJSONArray("members").getJSONObject(0).getJSONArray("tokens").getString(0);
        assertEquals(token, SessionPrefs.getInstance(app.context).getHakujuToken("token_" + HAKUJU));
        assertEquals(token, sent.getHeader("token"));
        // The points appear with a thousands separator somewhere in the card's views.
        app.waitFor("card", () -> text(card.getView(), "1,234"));

        // the history button is the first tappable image below the barcode
        taps(card.getView(), ImageView.class).get(0).performClick();
        HistoryHakujuFragment history = shown(HistoryHakujuFragment.class);
        app.waitFor("history list", () -> history.adapter != null);
        // Two history entries are expected; index 1 below is the second one.
        assertEquals(2, history.adapter.getCount());
        View row = history.adapter.getView(1, null, null);
        assertEquals("2020/04/02", ((TextView) row.findViewById(R.id.txtDate)).getText().toString());
        // The txtGender view holds the entry's kind label in this row layout.
        assertEquals("利用", ((TextView) row.findViewById(R.id.txtGender)).getText().toString());
        assertEquals("300", ((TextView) row.findViewById(R.id.txtPoint)).getText().toString());
    }

    /** The point card restored from saved state (rotation, process death) is built again. */
    @Test
    public void restoredCardIsBuilt() throws Exception {
        logIn();
        // Waits until the first card shows its points before restoring, so the restore starts from
        // a built screen.
        app.waitFor("card", () -> text(shown(MemberPointCardFragment.class).getView(), "1,234"));

        // Recreates the fragment under the tag fragment_point_card_hakuju from saved state and
        // shows it again.
        MemberPointCardFragment restored = app.restore("fragment_point_card_hakuju", new MemberPointCardFragment());
        app.waitFor("card again", () -> restored.getView() != null && text(restored.getView(), "1,234"));
    }

    /** Logs in from the tab with the Hakuju ID and phone number. */
    private void logIn() {
        app.launchToTop();
        tapTab();
        LoginHakujuFragment login = shown(LoginHakujuFragment.class);
        // phoneInput becomes non-null once the login form's views are bound.
        app.waitFor("login form", () -> login.phoneInput != null);
        login.memberIdInput.setText("5550001");
        login.phoneInput.setText("09012345678");
        // The first tappable image on the login screen is the login button.
        taps(login.getView(), ImageView.class).get(0).performClick();
    }

    /**
     * A new member registers: the address is looked up from the zip code (Geocoding), the form is
     * confirmed and sent; the phone is one the Hakuju server knows already, so it asks first, and
     * on "register anyway" issues a new Hakuju ID, which is kept for the card.
     */
    @Test
    public void newMemberRegisters() throws Exception {
        // One prefecture category (id 13) with one shop in it. The form's pickers select index 0
        // of each, and the request sends the names 東京都 and 銀座店.
        app.apps.put("shop_categories", new JSONArray().put(new JSONObject().put("id", 13).put("name", "東京都")))
                .put("shop", new JSONArray().put(new JSONObject().put("id", 1).put("shop_name", "銀座店").put("category_id", 13)));
        app.launchToTop();
        tapTab();
        LoginHakujuFragment login = shown(LoginHakujuFragment.class);
        app.waitFor("login form", () -> login.phoneInput != null);
        List<View> images = taps(login.getView(), ImageView.class);
        // The new-entry button is the last tappable image on the login screen.
        images.get(images.size() - 1).performClick(); // new entry

        RegisterHakujuFragment form = shown(RegisterHakujuFragment.class);
        app.waitFor("form", () -> form.termsCheckMark != null);
        form.nameInput.setText("白寿花子");
        form.kanaInput.setText("ハクジュハナコ");
        ((View) form.genderValue.getParent()).performClick();
        // Index 1 in the gender dialog is what the request later sends as sex=2.
        form.genderDialog.setSelection(1);
        form.zipInput.setText("1040061");
        // The first tappable image on the form is the zip lookup, and its result fills
        // addressInput.
        taps(form.getView(), ImageView.class).get(0).performClick();
        app.waitFor("address", () -> form.addressInput.getText().length() > 0);
        assertEquals("東京都中央区銀座", form.addressInput.getText().toString());
        // The lookup ends in a reverse-geocode request by coordinates, sent with the key from
        // api_key_zipcode.
        assertEquals("/maps/api/geocode/json?latlng=35.67,139.76&language=ja&sensor=false&key="
                + app.context.getString(R.string.api_key_zipcode), app.api.last("maps").getPath());
        form.homeNumberInput.setText("1-2-3");
        form.phoneInput.setText("09012345678");
        ((View) form.prefectureValue.getParent()).performClick();
        form.prefectureDialog.setSelection(0);
        ((View) form.shopValue.getParent()).performClick();
        form.shopDialog.setSelection(0);
        ((View) form.termsCheckMark.getParent()).performClick();
        ((View) form.birthdayValue.getParent()).performClick();
        // The birthday row opens a dialog holding a date_picker, which may not be shown at once,
        // hence the wait.
        app.waitFor("date picker", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.date_picker) != null);
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        ((android.widget.DatePicker) picker.findViewById(R.id.date_picker)).updateDate(1980, 0, 5);
        // The first Button in the dialog's decor view is its confirm button.
        taps(picker.getWindow().getDecorView(), android.widget.Button.class).get(0).performClick(); // OK
        assertEquals("1980/01/05", form.birthdayValue.getText().toString());
        // The second tappable image on the form moves on to the confirm page.
        taps(form.getView(), ImageView.class).get(1).performClick();

        ConfirmRegisterHakujuFragment confirm = shown(ConfirmRegisterHakujuFragment.class);
        // The confirm page has two tappable images; the first one sends the form.
        app.waitFor("confirm page", () -> confirm.getView() != null && taps(confirm.getView(), ImageView.class).size() == 2);
        taps(confirm.getView(), ImageView.class).get(0).performClick();

        // Because the server already knows the phone, it replies with a question, shown as an
        // alert whose message starts with this text.
        app.waitFor("phone known", () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && String.valueOf(org.robolectric.Shadows.shadowOf(
                (android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).startsWith("電話番号がすでに登録されています"));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();

        shown(RegisterCompleteHakujuFragment.class);
        assertEquals("/hakuju/register", app.api.last("hakuju").getPath());
        // Values that are not ASCII are compared URL-encoded, the way they appear in the form
        // body.
        assertForm(app.api.last("hakuju"), "name=" + enc("白寿花子"), "sex=2", "birthday=19800105", "postal_code=1040061",
                "address1=" + enc("東京都中央区銀座"), "address2=1-2-3", "password=09012345678",
                "prefectures=" + enc("東京都"), "store_name=" + enc("銀座店"), "mobile_number=7", "retry=1");
        // The new Hakuju ID 5550002 follows the seeded 5550001 and is stored under hakuju_id_70.
        assertEquals("5550002", SessionPrefs.getInstance(app.context).getHakujuId("hakuju_id_" + HAKUJU));
        // The server's member list has grown from one to two.
        assertEquals(2, hakuju.getJSONArray("members").length());
    }

    private static String enc(String s) throws Exception {
        // Encodes the way a form body does, as UTF-8 percent escapes.
        return java.net.URLEncoder.encode(s, "UTF-8");
    }

    /**
     * With a stored token the tab asks for the points at once; a token past its expiry is refused
     * (200), dropped, and the login screen says so.
     */
    @Test
    public void expiredTokenLeadsBackToLogin() throws Exception {
        // The token expired yesterday; LocalDate.toString gives the ISO yyyy-MM-dd form.
        hakuju.getJSONArray("members").getJSONObject(0).put("tokens", new JSONArray().put("OLD"))
                .put("token_expires", java.time.LocalDate.now().minusDays(1).toString());
        SessionPrefs.getInstance(app.context).setHakujuToken("token_" + HAKUJU, "OLD");
        app.launchToTop();
        tapTab();

        LoginHakujuFragment login = shown(LoginHakujuFragment.class);
        // The points query went out at once with the stored token, before any login.
        assertEquals("OLD", app.api.last("hakuju").getHeader("token"));
        app.waitFor("message", () -> login.serverErrorFrame != null && login.serverErrorFrame.getVisibility() == View.VISIBLE);
        assertEquals("トークン期限切れ", login.serverErrorText.getText().toString());
        // The refused token is cleared to an empty string.
        assertEquals("", SessionPrefs.getInstance(app.context).getHakujuToken("token_" + HAKUJU));
    }

    private RecordedRequest sent(String pathStart) {
        // Returns the first match in send order, or null if no path starts with pathStart.
        for (RecordedRequest r : app.api.requests) if (r.getPath().startsWith(pathStart)) return r;
        return null;
    }

    /** The form holds these fields (the app sends them from a HashMap, in no fixed order). */
    private static void assertForm(RecordedRequest r, String... fields) {
        // Wrapping the body in & lets every field, first and last included, be matched as
        // "&name=value&". For example, "a=1&sex=2" becomes "&a=1&sex=2&", which contains
        // "&sex=2&", while "sex=20" would not match.
        String form = "&" + r.getBody().readUtf8() + "&";
        for (String field : fields) assertTrue(form, form.contains("&" + field + "&"));
    }

    private void tapTab() {
        // Takes the first NavigationButton among the coupon frame's direct children. It asserts
        // the target before clicking and throws if there is none.
        ViewGroup tab = app.fragment("fragment_footer").getView().findViewById(R.id.coupon_frame);
        for (int i = 0; i < tab.getChildCount(); i++) {
            if (tab.getChildAt(i) instanceof NavigationButton) {
                assertEquals(NavigationButton.MoveTarget.MOVE_H2HAKUJU, ((NavigationButton) tab.getChildAt(i)).moveTarget);
                tab.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no Hakuju tab");
    }

    /** The views of this type with a click listener, in layout order. */
    static List<View> taps(View root, Class<?> type) {
        List<View> found = new ArrayList<>();
        // Collects the whole tree first and then keeps only matching views with a click listener.
        // The order stays depth-first, each parent before its children.
        collect(root, found);
        found.removeIf(v -> !type.isInstance(v) || !v.hasOnClickListeners());
        return found;
    }

    static boolean text(View root, String text) {
        List<View> found = new ArrayList<>();
        collect(root, found);
        // The match is on the full text, so "1,234" does not match "1,2345".
        for (View v : found) if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        return false;
    }

    private static void collect(View v, List<View> out) {
        // Pre-order: each view is added before its children, so the list follows layout order.
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T shown(Class<T> type) {
        // Polls until a visible instance exists, then looks it up again; the cast holds because
        // visible only returns instances of type.
        app.waitFor(type.getSimpleName(), () -> visible(type) != null);
        return (T) visible(type);
    }

    private Fragment visible(Class<?> type) {
        // Only the activity's top-level fragments are checked; the first visible instance of the
        // type is returned.
        for (Fragment f : app.controller.get().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) return f;
        }
        return null;
    }
}
