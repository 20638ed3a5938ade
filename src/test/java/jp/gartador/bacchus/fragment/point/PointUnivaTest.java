/*
 * Runs the Point Univa login inside the app under Robolectric. setUp serves the login and card
 * images, points button1 on the top screen at POINT_UNIVA, and registers the user. The test taps
 * that button, fills the two login inputs and submits, then waits for the detail screen to show
 * the points. It then checks the form bodies posted to the login and points endpoints, and the
 * member id kept in SessionPrefs. The views helpers walk a fragment's whole view tree, so inputs
 * and texts are found by class, not by id.
 */
package jp.gartador.bacchus.fragment.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.storage.SessionPrefs;
import jp.gartador.bacchus.testing.AppHarness;

/** Point Univa: log in with the partner's mail and password, see points and their expiry. */
@RunWith(RobolectricTestRunner.class)
public class PointUnivaTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.common("ja/point/point_login_card", "ja/point/point_login_btn", "common/point/point_card_bg_un",
                "common/point/point_btn_history_2", "common/point/point_btn_exchange");
        // Set before the app is launched, so button1 on the top screen opens the Point Univa
        // screen that the test later finds as MOVE_POINT_UNIVA.
        app.appCustomize.getJSONObject("button1").put("type", "POINT_UNIVA,,point");
        app.registeredUser();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** The Univa member a@b.jp (U77, 350 points until 2030-03-31) logs in; the Univa id is kept and the card shows the points. */
    @Test
    public void memberLogsInAndSeesPoints() throws Exception {
        app.launchToTop();
        app.fragment("fragment_top").getView().findViewWithTag("button1").performClick();
        // The form counts as ready only once both inputs exist; by tree order the first is then
        // filled as the mail field and the second as the password.
        app.waitFor("login", () -> views(app.fragment("MOVE_POINT_UNIVA")).stream().filter(v -> v instanceof EditText).count() == 2);
        List<View> login = views(app.fragment("MOVE_POINT_UNIVA"));
        List<EditText> inputs = new ArrayList<>();
        for (View v : login) if (v instanceof EditText) inputs.add((EditText) v);
        inputs.get(0).setText("a@b.jp");
        inputs.get(1).setText("pw");
        // Every view with a click listener is clicked, rather than one button looked up by id, so
        // the form is submitted whichever view carries the login action.
        for (View v : login) if (v.hasOnClickListeners()) v.performClick();
        app.waitFor("points", () -> texts(app.fragment("fragment_point_univa_detail")).contains("350P"));
        assertTrue(texts(app.fragment("fragment_point_univa_detail")).contains("UN-0001"));
        assertTrue(texts(app.fragment("fragment_point_univa_detail")).stream().anyMatch(t -> t.startsWith("2030")));
        // The body is form-encoded, so the @ in the mail address is sent as %40, and the fields
        // arrive in this fixed order.
        assertEquals("mail_address=a%40b.jp&password=pw&client_id=C1&mobile_number=7",
                app.api.requests.stream().filter(r -> r.getPath().equals("/univa/login")).findFirst().get().getBody().readUtf8());
        // The points request identifies the member by the id U77 rather than by the mail address
        // used to log in.
        assertEquals("client_id=C1&member_id=U77", app.api.last("univa").getBody().readUtf8());
        assertEquals("U77", SessionPrefs.getInstance(app.context).getIdPointUniva(AppHarness.APP_ID));
    }

    private static List<String> texts(androidx.fragment.app.Fragment fragment) {
        List<String> texts = new ArrayList<>();
        for (View v : views(fragment)) if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        return texts;
    }

    /**
     * Gives an empty list while the fragment is missing or has no view yet, so waitFor conditions
     * can poll it before the screen exists.
     */
    private static List<View> views(androidx.fragment.app.Fragment fragment) {
        return fragment == null || fragment.getView() == null ? new ArrayList<>() : views(fragment.getView());
    }

    private static List<View> views(View root) {
        // The root comes first and then each child's subtree in order, so the result is a
        // pre-order walk; List.of rejects null, so root must not be null.
        List<View> found = new ArrayList<>(List.of(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return found;
    }
}
