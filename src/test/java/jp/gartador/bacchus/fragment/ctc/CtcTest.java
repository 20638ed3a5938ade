package jp.gartador.bacchus.fragment.ctc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.method.CipherUtil;
import jp.gartador.bacchus.fragment.WebFragment;
import jp.gartador.bacchus.testing.AppHarness;

/**
 * CTC co-op login, my page, favourite shops. The co-op server signs every call with HTTP
 * Digest; the app's own Digest credentials are its hidden asset data/ctc.dat, which is not shipped.
 */
@RunWith(RobolectricTestRunner.class)
public class CtcTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
        // the co-op server's own base URL (the other ctc_* keys are paths under it), on the stand-in
        app.config.getJSONObject("API").put("ctc_base", app.api.baseUrl());
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Pixel Build/AP3A)"); // set on a device
        app.common("ja/shop/favorite_list_title", "ja/shop/favorite_list_noimg", "ja/shop/favorite_list_btn_chirashi",
                "ja/shop/favorite_list_btn_news", "common/shop/favorite_list_line");
    }

    @After
    public void tearDown() throws Exception {
        app.close();
        System.clearProperty("http.agent");
    }

    /**
     * The member's favourite co-op shops, newest first, each with its flyer button opening the
     * shop's extension1 page.
     */
    @Test
    public void favouriteShopsOpenTheirFlyers() throws Exception {
        app.appSetting.put("coupon_navigation", "AD,,ad");
        app.apps.put("favorite_shop_category_flag", 1).put("shop", new JSONArray().put(shop(1, "Kita")).put(shop(2, "Minami")));
        app.seedApp.getJSONArray("members").getJSONObject(0).put("favorites", new JSONArray().put(1).put(2));
        app.launchToTop();
        tapTab(NavigationButton.MoveTarget.MOVE_AD);

        CtcFavoriteFragment favourites = shown(CtcFavoriteFragment.class);
        app.waitFor("list", () -> !views(favourites.getView(), ListView.class).isEmpty());
        ListView list = (ListView) views(favourites.getView(), ListView.class).get(0);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Minami", ((TextView) first.findViewById(R.id.ctc_shop_name)).getText().toString());
        first.findViewById(R.id.ctc_shop_button).performClick();
        assertTrue(webUrl(), webUrl().startsWith("https://localhost/coop/flyer2"));
    }

    /**
     * The member logs in with the co-op ID and password. The login is sent, but the app has no
     * Digest credentials of its own to sign it (data/ctc.dat), so the server refuses it: the user
     * sees the refusal and no co-op credentials are stored.
     */
    @Test
    public void loginIsRefusedWithoutTheAppsDigestCredentials() throws Exception {
        app.appSetting.put("coupon_navigation", "MYPAGE,,mypage");
        app.launchToTop();
        tapTab(NavigationButton.MoveTarget.MOVE_MYPAGE);

        RegistrationFragment page = shown(RegistrationFragment.class);
        app.waitFor("login form", () -> page.getView() != null && !views(page.getView(), Button.class).isEmpty());
        List<View> inputs = views(page.getView(), android.widget.EditText.class);
        ((TextView) inputs.get(0)).setText("coop01");
        ((TextView) inputs.get(1)).setText("pass\"1");
        views(page.getView(), Button.class).get(0).performClick();

        app.waitFor("refusal", () -> alertShown(app.context.getString(R.string.ctc_mypage_dialog_error404)));
        RecordedRequest login = app.api.last("ctc_members_auth");
        assertEquals("application/json; charset=UTF-8", login.getHeader("Content-Type"));
        assertNull(login.getHeader("Authorization"));
        JSONObject body = new JSONObject(login.getBody().readUtf8());
        assertEquals("0000007", body.getString("appUserId"));
        assertEquals("coop01", body.getString("loginId"));
        assertEquals("pass\"1", body.getString("password"));
        assertEquals(2, body.getInt("os"));
        assertEquals("", prefs().getString("CTC_ID", ""));
    }

    /**
     * With the co-op account stored from an earlier login (the seed's member 1001) the my page
     * opens at once; the use history is asked for, but without the app's Digest credentials
     * (data/ctc.dat) the call goes unsigned and the co-op server refuses it, which the user is told.
     */
    @Test
    public void storedCredentialsOpenMyPage() throws Exception {
        prefs().edit().putString("CTC_ID", CipherUtil.encrypt(app.context, "1001"))
                .putString("CTC_PASS", CipherUtil.encrypt(app.context, "k1001")).commit();
        app.appSetting.put("coupon_navigation", "MYPAGE,,mypage");
        app.launchToTop();
        tapTab(NavigationButton.MoveTarget.MOVE_MYPAGE);

        RegistrationFragment page = shown(RegistrationFragment.class);
        app.waitFor("my page", () -> page.getView() != null && !views(page.getView(), Button.class).isEmpty());
        Button storeHistory = (Button) views(page.getView(), Button.class).get(0);
        assertEquals("店舗のご利用履歴", storeHistory.getText().toString());
        storeHistory.performClick();

        app.waitFor("refusal", () -> alertShown(app.context.getString(R.string.ctc_mypage_dialog_error404)));
        assertEquals("/ctc_amount/", app.api.last("ctc_amount").getPath());
        assertNull(app.api.last("ctc_amount").getHeader("Authorization"));
    }

    /**
     * The co-op tutorial, as the app opens it after install for a co-op app (moveAfterInstall's
     * "move_mypage"; this build never sets isCtcApp, so no tap reaches it): its first page shows
     * the tutorial image and the two pager dots.
     */
    @Test
    public void tutorialFirstPageShows() throws Exception {
        TutorialFragment tutorial = openTutorial();

        View page = tutorial.getChildFragmentManager().getFragments().get(0).getView();
        LinearLayout layout = page.findViewById(R.id.ctc_tutorialpage_layout);
        assertEquals(2, layout.getChildCount());
        assertEquals(2, ((ViewGroup) layout.getChildAt(1)).getChildCount());
    }

    /**
     * The tutorial re-created from its saved state (as after a rotation): the system makes its
     * pages again, and the first one builds its view as before.
     */
    @Test
    public void restoredTutorialBuildsItsFirstPage() throws Exception {
        openTutorial();

        TutorialFragment restored = app.restore("fragment_ctc_tutorial", new TutorialFragment());
        app.waitFor("first page again", () -> !restored.getChildFragmentManager().getFragments().isEmpty()
                && restored.getChildFragmentManager().getFragments().get(0).getView() != null);
        View page = restored.getChildFragmentManager().getFragments().get(0).getView();
        LinearLayout layout = page.findViewById(R.id.ctc_tutorialpage_layout);
        assertEquals(2, layout.getChildCount());
    }

    /** Opens the tutorial as moveAfterInstall does ("move_mypage") and waits for its first page's view. */
    private TutorialFragment openTutorial() {
        RootActivityImpl activity = app.launchToTop();
        activity.logEvent("RootActivity", "move_mypage", null);
        TutorialFragment tutorial = shown(TutorialFragment.class);
        app.waitFor("first page", () -> !tutorial.getChildFragmentManager().getFragments().isEmpty()
                && tutorial.getChildFragmentManager().getFragments().get(0).getView() != null);
        return tutorial;
    }

    private static JSONObject shop(int id, String name) throws Exception {
        return new JSONObject().put("id", id).put("shop_name", name).put("shop_image_id", 0)
                .put("shop_extension", new JSONObject().put("extension1", "https://localhost/coop/flyer" + id).toString());
    }

    private android.content.SharedPreferences prefs() {
        return app.context.getSharedPreferences("bacchus_" + AppHarness.APP_ID, Context.MODE_PRIVATE);
    }

    private static boolean alertShown(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return true;
        }
        return false;
    }

    private String webUrl() {
        WebFragment web = shown(WebFragment.class);
        app.waitFor("page", () -> !views(web.getView(), WebView.class).isEmpty()
                && shadowOf((WebView) views(web.getView(), WebView.class).get(0)).getLastLoadedUrl() != null);
        return shadowOf((WebView) views(web.getView(), WebView.class).get(0)).getLastLoadedUrl();
    }

    private void tapTab(NavigationButton.MoveTarget target) {
        ViewGroup tab = app.fragment("fragment_footer").getView().findViewById(R.id.coupon_frame);
        NavigationButton button = (NavigationButton) views(tab, NavigationButton.class).get(0);
        assertEquals(target, button.moveTarget);
        button.performClick();
    }

    static List<View> views(View root, Class<?> type) {
        List<View> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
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
