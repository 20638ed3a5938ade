/*
 * Robolectric tests of the car screens, run through the app harness with the top screen's button1
 * set to open the car flow. A test either logs in by typing the plate and phone into the two
 * EditTexts of the login fragment, or sets up an earlier login by adding member "7" to the seeded
 * customer and saving the same pair in SessionPrefs. The tests check the car list texts, the
 * headers of the last recorded car request, dates saved through the history screen's date picker,
 * the update dialog removing a car from the seeded list, and the web form's refusal of a page with
 * a certificate error. Helpers walk the view tree depth-first, and buttons are picked by their
 * position among the clickable views.
 */
package jp.gartador.bacchus.fragment.mycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.storage.SessionPrefs;
import jp.gartador.bacchus.testing.AppHarness;

/** My car (Gnote): log in by plate and phone, see cars and maintenance dates, update the car list. */
@RunWith(RobolectricTestRunner.class)
public class MyCarTest {
    private AppHarness app;
    /** The shop's customer with plate 1234 and phone 0901234567, and the cars (31, 32) it holds. */
    private JSONObject customer;
    /**
     * Holds the seeded customer's own car array, not a copy; userUpdatesCarList waits for its
     * length to drop to one after the update.
     */
    private JSONArray cars;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.common("common/beacon/pop_close");
        // Splits the space-separated names and calls app.common once per name, pairing each
        // ja/gnote path with the matching common/gnote path.
        for (String name : ("btn_add_mycar caution history_button history_unregistered icon-airfilter icon-battery"
                + " icon-engineoil icon-oilfilter icon-washer icon-wiper input_button_input input_button_next input_header"
                + " login_popup mycardate_button_history mycardate_button_no mycardate_button_reservation"
                + " mycardate_button_yes mycardate_header mycardate_noimage mycardate_point mycardate_popup").split(" ")) {
            app.common("ja/gnote/" + name, "common/gnote/" + name);
        }
        // Points button1 on the top screen at the car flow; openLogin and the tests that start
        // from a saved login tap that button.
        app.appCustomize.getJSONObject("button1").put("type", "MYCARDATA,,mycar");
        app.registeredUser();
        // Keeps the first customer of the mycar tenant so tests can add "members" to it or check
        // it afterwards.
        customer = app.seed.getJSONObject("tenants").getJSONObject("mycar").getJSONArray("customers").getJSONObject(0);
        cars = customer.getJSONArray("cars");
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** The user logs in with plate and phone and sees the cars the shop holds, then their maintenance screen. */
    @Test
    public void userLogsInAndSeesCars() {
        logIn("0901234567");
        app.waitFor("my car", () -> texts(app.fragment("fragment_mycar_data")).contains("Car31"));
        assertTrue(texts(app.fragment("fragment_mycar_data")).containsAll(List.of("Maker31", "12-31")));
        // The last car request must carry this exact Basic credential and, in
        // x-omise-app-users-id, the registered user's id.
        assertEquals("Basic YXBwOnNlY3JldA==", app.api.last("mycar").getHeader("Authorization"));
        assertEquals(AppHarness.USER_ID, app.api.last("mycar").getHeader("x-omise-app-users-id"));
        // After a successful login, the user's car entry in SessionPrefs holds the plate "1234".
        assertTrue(SessionPrefs.getInstance(app.context).getUserMycar().contains("1234"));

        // maintenance dates: the user records a car wash on the car's history screen
        app.fragment("fragment_mycar_data").getView().findViewById(R.id.img_button_history).performClick();
        // history() is null until the fragment is added, and washerImage stays null until its view
        // is bound, so both are checked.
        app.waitFor("history", () -> history() != null && history().washerImage != null);
        history().washerImage.performClick();
        app.waitFor("date picker", () -> app.fragment("Tag") instanceof DatePickerFragment
                && ((DatePickerFragment) app.fragment("Tag")).datePicker != null);
        DatePickerFragment picker = (DatePickerFragment) app.fragment("Tag");
        // DatePicker months count from zero, so 0 is January and the date is 15 January 2024,
        // shown as "2024/01/15".
        picker.datePicker.updateDate(2024, 0, 15);
        // The first Button found depth-first in the picker dialog is the one clicked to confirm
        // the date.
        views(picker.getDialog().getWindow().getDecorView()).stream().filter(v -> v instanceof Button).findFirst().get().performClick();
        app.waitFor("date", () -> history().washerDate.getVisibility() == View.VISIBLE);
        assertEquals("2024/01/15", history().washerDate.getText().toString());
        // The saved key joins "DATE_WASHER_MYCAR_" with the history screen's carId, so each car
        // keeps its own washer date.
        assertEquals("2024/01/15", SessionPrefs.getInstance(app.context).getRawString1("DATE_WASHER_MYCAR_" + history().carId));
    }

    /** A date kept month first (English) opens the picker on that same date. */
    @Test
    public void monthFirstDateReopensOnThatDate() {
        logIn("0901234567");
        app.waitFor("my car", () -> texts(app.fragment("fragment_mycar_data")).contains("Car31"));
        app.fragment("fragment_mycar_data").getView().findViewById(R.id.img_button_history).performClick();
        app.waitFor("history", () -> history() != null && history().washerImage != null);
        // Keeps the current default locale so the finally block can put it back and later tests
        // are not affected.
        java.util.Locale locale = java.util.Locale.getDefault();
        // With Locale.US the same date is shown month first, as "01/15/2024".
        java.util.Locale.setDefault(java.util.Locale.US);
        try {
            history().washerImage.performClick();
            DatePickerFragment picker = picker();
            picker.datePicker.updateDate(2024, 0, 15);
            views(picker.getDialog().getWindow().getDecorView()).stream().filter(v -> v instanceof Button).findFirst().get().performClick();
            app.waitFor("date", () -> history().washerDate.getVisibility() == View.VISIBLE);
            assertEquals("01/15/2024", history().washerDate.getText().toString());

            // Tapping the shown date opens the picker again, and the picker must read the
            // month-first text back.
            history().washerDate.performClick();
            // Waits for a new fragment under "Tag" so the first picker, which may still be found
            // there, is not read.
            app.waitFor("picker again", () -> app.fragment("Tag") != picker);
            DatePicker shown = picker().datePicker;
            // The reopened picker must show year 2024, month 0 and day 15, the date typed before.
            assertEquals(List.of(2024, 0, 15), List.of(shown.getYear(), shown.getMonth(), shown.getDayOfMonth()));
        } finally {
            java.util.Locale.setDefault(locale);
        }
    }

    /** The history button of the second card (car 31, the later inspection comes first), seen at the pager's edge, opens its history. */
    @Test
    public void nextCarHistoryOpensThatCar() {
        logIn("0901234567");
        app.waitFor("my car", () -> texts(app.fragment("fragment_mycar_data")).contains("Car31"));
        MyCarDataFragment data = (MyCarDataFragment) app.fragment("fragment_mycar_data");
        // The pager starts on page 0, so the card tagged 1 is the next page and not the one shown.
        assertEquals(0, data.pager.getCurrentItem());
        // Reaches the second card through its tag 1 while it is laid out beside the current page;
        // per the test's comment, that card is car 31.
        data.pager.findViewWithTag(1).findViewById(R.id.img_button_history).performClick();
        app.waitFor("history", () -> history() != null && history().washerImage != null);
        // carId is kept as a String, so the expected value is "31".
        assertEquals("31", history().carId);
    }

    /** Logged in before: the cars come at once; "update" takes a car off and the list is reloaded. */
    @Test
    public void userUpdatesCarList() throws Exception {
        customer.put("members", new JSONArray().put("7")); // member 0000007 logged in before
        // Saves the same plate and phone pair the login form would store, so the car list loads
        // without the form.
        SessionPrefs.getInstance(app.context).setUserMycar("{\"car_no\":\"1234\",\"phone_no\":\"0901234567\"}");
        app.launchToTop();
        app.fragment("fragment_top").getView().findViewWithTag("button1").performClick();
        app.waitFor("my car", () -> texts(app.fragment("fragment_mycar_data")).contains("Car31"));
        app.fragment("fragment_mycar_data").getView().findViewById(R.id.img_button_close).performClick();
        app.waitFor("dialog", () -> app.fragment("Tag") instanceof MyCarUpdateDialogFragment
                && ((MyCarUpdateDialogFragment) app.fragment("Tag")).getDialog() != null);
        View dialog = ((MyCarUpdateDialogFragment) app.fragment("Tag")).getDialog().getWindow().getDecorView();
        // skip(1) takes the second view with a click listener in the dialog.
        views(dialog).stream().filter(View::hasOnClickListeners).skip(1).findFirst().get().performClick(); // yes
        // Waits until the seeded car array on the server side is down to one car.
        app.waitFor("update", () -> cars.length() == 1);
        // Reads the name of the car still in the seeded array; the reload wait then requires the
        // screen's "Car..." texts to be exactly that one name.
        String left = cars.getJSONObject(0).getString("car_name");
        // the car on screen went to the server, which took it off; the list on screen follows
        app.waitFor("reload", () -> texts(app.fragment("fragment_mycar_data")).stream().filter(t -> t.startsWith("Car"))
                .collect(java.util.stream.Collectors.toList()).equals(List.of(left)));
    }

    /** The login screen re-created from its saved state (as after a process restore) is built again and its progress ends. */
    @Test
    public void loginScreenComesBackFromSavedState() {
        openLogin();
        // Replaces the login fragment tagged "MOVE_MYCARDATA" with a fresh instance rebuilt from
        // saved state.
        MyCarLoginFragment restored = app.restore("MOVE_MYCARDATA", new MyCarLoginFragment());
        app.waitFor("login again", () -> views(restored).stream().filter(v -> v instanceof EditText).count() == 2);
        // Requires the latest dialog, the login screen's progress dialog, to be closed once the
        // restored screen is built.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The app closed while the login screen (700 ms) or, logged in before, the car screen (400 ms) still waits to build does not crash. */
    @Test
    public void loginScreenGoneWhileBuilding() throws Exception {
        app.launchToTop();
        app.fragment("fragment_top").getView().findViewWithTag("button1").performClick();
        // Waits only until the fragment exists, so the close happens while its 700 ms build is
        // still pending.
        app.waitFor("login screen", () -> app.fragment("MOVE_MYCARDATA") != null);
        app.closeWhileBuilding();
    }

    @Test
    public void carScreenGoneWhileBuilding() throws Exception {
        customer.put("members", new JSONArray().put("7"));
        SessionPrefs.getInstance(app.context).setUserMycar("{\"car_no\":\"1234\",\"phone_no\":\"0901234567\"}");
        app.launchToTop();
        app.fragment("fragment_top").getView().findViewWithTag("button1").performClick();
        // The close happens while the car screen's 400 ms build is still pending.
        app.waitFor("car screen", () -> app.fragment("fragment_mycar_data") != null);
        app.closeWhileBuilding();
    }

    /** The customer form's page with a certificate error is not loaded, even when the user taps continue on the warning. */
    @Test
    public void certificateErrorPageIsNotLoaded() {
        openLogin();
        // skip(2) takes the third view with a click listener on the login screen.
        views(app.fragment("MOVE_MYCARDATA")).stream().filter(View::hasOnClickListeners).skip(2).findFirst().get().performClick(); // input
        app.waitFor("customer form", () -> app.fragment("fragment_web_mycar") != null
                && ((WebFragment) app.fragment("fragment_web_mycar")).webView != null);
        WebView webView = ((WebFragment) app.fragment("fragment_web_mycar")).webView;
        // Records which handler method the web view client calls.
        List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { answers.add("proceed"); }
            @Override public void cancel() { answers.add("cancel"); }
        };
        // Calls the web view client's SSL error callback directly, with an expired-certificate
        // error for the last loaded URL, so no real connection is needed.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler,
                new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, shadowOf(webView).getLastLoadedUrl()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // continue
        app.waitFor("answer", () -> !answers.isEmpty());
        // Exactly one answer, "cancel", must come back, even though the positive button was
        // pressed.
        assertEquals(List.of("cancel"), answers);
    }

    /** A plate/phone pair the shop does not know: the login screen shows its error. */
    @Test
    public void unknownCarIsRefused() throws Exception {
        // The phone number does not match the seeded customer, so the shop refuses the pair.
        logIn("0900000000");
        MyCarLoginFragment login = (MyCarLoginFragment) app.fragment("MOVE_MYCARDATA");
        app.waitFor("error", () -> login.errorView.getVisibility() == View.VISIBLE);
        // The stored car entry stays "{}", and the seeded customer never gains a "members" list.
        assertEquals("{}", SessionPrefs.getInstance(app.context).getUserMycar());
        assertTrue(!customer.has("members"));
    }

    /**
     * Fills the first EditText with plate "1234" and the second with the given phone, then presses
     * the second view with a click listener.
     */
    private void logIn(String phone) {
        openLogin();
        List<View> all = views(app.fragment("MOVE_MYCARDATA"));
        List<EditText> inputs = new ArrayList<>();
        for (View v : all) if (v instanceof EditText) inputs.add((EditText) v);
        inputs.get(0).setText("1234");
        inputs.get(1).setText(phone);
        all.stream().filter(View::hasOnClickListeners).skip(1).findFirst().get().performClick(); // next
    }

    /**
     * Waits for two EditTexts, the plate and phone fields, which mark the login form as built.
     */
    private void openLogin() {
        app.launchToTop();
        app.fragment("fragment_top").getView().findViewWithTag("button1").performClick();
        app.waitFor("login", () -> views(app.fragment("MOVE_MYCARDATA")).stream().filter(v -> v instanceof EditText).count() == 2);
    }

    /**
     * Waits until the fragment under "Tag" is a DatePickerFragment whose datePicker is bound, then
     * returns it.
     */
    private DatePickerFragment picker() {
        app.waitFor("date picker", () -> app.fragment("Tag") instanceof DatePickerFragment
                && ((DatePickerFragment) app.fragment("Tag")).datePicker != null);
        return (DatePickerFragment) app.fragment("Tag");
    }

    /**
     * Returns null while no fragment with this tag is present, and callers check for that.
     */
    private MyCarMaintenanceHistoryFragment history() {
        return (MyCarMaintenanceHistoryFragment) app.fragment("fragment_mycar_maintenance_history");
    }

    /**
     * Goes through views(Fragment), so a missing fragment or view gives an empty list instead of
     * throwing.
     */
    private static List<String> texts(Fragment fragment) {
        List<String> texts = new ArrayList<>();
        for (View v : views(fragment)) if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        return texts;
    }

    /**
     * Returns a new empty list when the fragment or its view is null, which lets waitFor
     * conditions poll before the screen exists.
     */
    private static List<View> views(Fragment fragment) {
        return fragment == null || fragment.getView() == null ? new ArrayList<>() : views(fragment.getView());
    }

    /**
     * Walks the tree in pre-order: the root first, then each child's subtree in child-index order.
     */
    private static List<View> views(View root) {
        List<View> found = new ArrayList<>(List.of(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return found;
    }
}
