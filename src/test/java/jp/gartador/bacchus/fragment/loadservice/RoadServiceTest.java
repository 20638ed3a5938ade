package jp.gartador.bacchus.fragment.loadservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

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

import jp.gartador.bacchus.OtherAppSteps;
import jp.gartador.bacchus.R;
import jp.gartador.bacchus.testing.AppHarness;

/**
 * Road service request, common version: kind of trouble, place (device location plus the
 * pin the user moves on the map, and the user's description), name and phone; the shop gets the mail.
 */
@RunWith(RobolectricTestRunner.class)
public class RoadServiceTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        for (String name : ("member_login-input_memo roadservice_bar roadservice_btn_under roadservice_btn_up roadservice_error"
                + " roadservice_input roadservice_input_btn_any roadservice_input_btn_re roadservice_input_btn_required"
                + " roadservice_input_btn_tel roadservice_input_caution roadservice_map_btn_next").split(" ")) {
            app.common("ja/roadservice/" + name, "common/roadservice/" + name);
        }
        app.registeredUser();
        LocationManager lm = (LocationManager) app.context.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location("gps");
        here.setLatitude(34.7);
        here.setLongitude(135.5);
        shadowOf(lm).setProviderEnabled("gps", true);
        shadowOf(lm).simulateLocation(here);
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /**
     * From a top-screen button to MOVE_ROADSERVICE: "Accident", the place (the map shows the user's
     * position; the user taps the map to move the pin, and describes the place), name and a note;
     * without a phone the request is refused, with one the shop gets the request mail.
     */
    @Test
    public void userSendsRoadServiceRequestFromMenu() throws Exception {
        openMap(); // 事故
        MapView mapView = OtherAppSteps.views(app.fragment("fragment_road_service_common").getView(), MapView.class).get(0);
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        app.waitFor("pin", () -> map[0] != null && map[0].getMarkers().size() == 1);
        assertEquals(new LatLng(34.7, 135.5), map[0].getMarkers().get(0).getPosition()); // where the user is
        assertEquals(new LatLng(34.7, 135.5), map[0].getCameraPosition().target);
        // a tap right of the pin moves it there
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, mapView.getWidth() * 0.75f, mapView.getHeight() / 2f, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, mapView.getWidth() * 0.75f, mapView.getHeight() / 2f, 0));
        app.waitFor("pin moved", () -> !map[0].getMarkers().isEmpty()); // the address is looked up off the main thread
        assertEquals(1, map[0].getMarkers().size());
        LatLng pin = map[0].getMarkers().get(0).getPosition();
        assertTrue(pin.longitude > 135.5);
        assertEquals(pin, map[0].getCameraPosition().target);
        inputs("fragment_road_service_common").get(0).setText("Osaka 3-4");
        clickables("fragment_road_service_common").get(0).performClick(); // next
        app.waitFor("input", () -> app.fragment("fragment_road_service_input_common") != null
                && ((RoadServiceInputFragment) app.fragment("fragment_road_service_input_common")).noteInput != null);
        RoadServiceInputFragment input = (RoadServiceInputFragment) app.fragment("fragment_road_service_input_common");
        input.nameInput.setText("Jiro");
        input.noteInput.setText("flat tyre");
        clickables("fragment_road_service_input_common").get(0).performClick(); // call / send, no phone
        String message = app.context.getString(R.string.dialog_required_input);
        app.waitFor("error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        input.telInput.setText("0801112222");
        clickables("fragment_road_service_input_common").get(0).performClick();
        app.waitFor("mail", () -> app.seedApp.has("mails"));
        assertEquals("/road_service_mail/apps_id/12", app.api.last("road_service_mail").getPath());
        assertEquals(1, app.seedApp.getJSONArray("mails").length()); // the refused tap sent nothing
        JSONObject mail = app.seedApp.getJSONArray("mails").getJSONObject(0);
        assertEquals(7, mail.getInt("users_id"));
        for (String line : List.of("■依頼内容：事故", "■住所：Osaka 3-4", "maps?q=" + pin.latitude + "," + pin.longitude,
                "■お名前：Jiro", "■連絡先：0801112222", "■メモ：flat tyre", "モバイル会員番号：7")) {
            assertTrue(line + " in " + mail, mail.getString("mail_body").contains(line));
        }
    }

    /** The map screen restored from saved state (as after a rotation) is built again: the map and the place box. */
    @Test
    public void mapScreenIsRebuiltWhenRestored() throws Exception {
        openMap();
        // the system restores the screen as a new instance from its saved state
        RoadServiceMapFragment restored = app.restore("fragment_road_service_common", new RoadServiceMapFragment());
        app.waitFor("map again", () -> inputs("fragment_road_service_common").size() == 1);
        assertEquals(1, OtherAppSteps.views(restored.getView(), MapView.class).size());
    }

    /** The input screen opened and left within its 400 ms build delay: the late build does not run on the gone screen. */
    @Test
    public void inputScreenGoneWhileBuilding() throws Exception {
        openMap();
        clickables("fragment_road_service_common").get(0).performClick(); // next
        app.waitFor("input", () -> app.fragment("fragment_road_service_input_common") != null);
        app.closeWhileBuilding();
    }

    /** The input screen restored from saved state (as after a rotation) is built again and its progress ends. */
    @Test
    public void inputScreenIsRebuiltWhenRestored() throws Exception {
        openMap();
        clickables("fragment_road_service_common").get(0).performClick(); // next
        app.waitFor("input", () -> app.fragment("fragment_road_service_input_common") != null
                && ((RoadServiceInputFragment) app.fragment("fragment_road_service_input_common")).noteInput != null);
        RoadServiceInputFragment restored = app.restore("fragment_road_service_input_common", new RoadServiceInputFragment());
        app.waitFor("input again", () -> restored.noteInput != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** From a top-screen button to MOVE_ROADSERVICE, "Accident": the map screen with its place box. */
    private void openMap() throws Exception {
        app.appCustomize.getJSONObject("button1").put("type", "MOVE_ROADSERVICE,,roadservice");
        app.launchToTop();
        app.fragment("fragment_top").getView().findViewWithTag("button1").performClick();
        app.waitFor("load service", () -> clickables("MOVE_ROADSERVICE").size() == 2);
        clickables("MOVE_ROADSERVICE").get(0).performClick();
        app.waitFor("map", () -> inputs("fragment_road_service_common").size() == 1);
    }

    private List<View> clickables(String tag) {
        List<View> found = new ArrayList<>();
        for (View v : views(tag)) if (v.hasOnClickListeners()) found.add(v);
        return found;
    }

    private List<EditText> inputs(String tag) {
        List<EditText> found = new ArrayList<>();
        for (View v : views(tag)) if (v instanceof EditText) found.add((EditText) v);
        return found;
    }

    private List<View> views(String tag) {
        List<View> found = new ArrayList<>();
        if (app.fragment(tag) != null && app.fragment(tag).getView() != null) collect(app.fragment(tag).getView(), found);
        return found;
    }

    private static void collect(View v, List<View> found) {
        found.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), found);
    }
}
