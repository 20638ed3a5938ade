package jp.gartador.bacchus.fragment.appsearch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.bacchus.fragment.registration.RegistrationTopFragment.RegistrationButton;
import jp.gartador.bacchus.storage.SessionPrefs;
import jp.gartador.bacchus.testing.AppHarness;
import jp.gartador.bacchus.testing.StandInApi;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/** What the multi-shop jobs (J27-J30) share: a container app whose zips hold the shop-search images. */
public final class MultiShop {
    private static final String IMAGES = "nav_bar_bg nav_icon_back nav_icon_close nav_icon_menu nav_icon_list"
            + " nav_icon_map nav_icon_access nav_icon_top top_input_code top_input_code_ver3 top_searchbtn_genre"
            + " top_searchbtn_gps top_searchbtn_map top_searchbtn_list top_btn_mylist top_title_favorite top_banner"
            + " float_btn_search float_btn_refinesearch shopcode-ttl shopcode-ttl_ver3 distance-ttl btn_add btn_open"
            + " btn-edit list_btn_edit icon_list_delete edit_btn_delete edit_icon_change edit_icon_minus map_pin"
            + " map_float-btn pop_bottom-btn_search pop_btn-genre_off pop_btn-genre_on shop_btn_favorite"
            + " shop_btn_favorite_registered shop_btn_reserve shop_icon-co shop_icon-pin appguide_1 appguide_btn_skip"
            + " appguide_btn_start";

    private MultiShop() {
    }

    /**
     * Makes the harness's app container {@code container} (1 omise app ... 6 ofuro search); every
     * shop app's settings (/config_base/&lt;id&gt;/app_setting_&lt;id&gt;.dat) name that app.
     */
    public static void container(AppHarness app, int container) throws Exception {
        app.config.getJSONObject("CONTAINER_SETTING").put("container", container);
        app.api.on("config_base", r -> {
            if (!r.getPath().contains("app_setting")) return StandInApi.dat(app.appCustomize);
            try {
                return StandInApi.dat(new JSONObject(app.appSetting.toString()).put("apps_id", r.getPath().split("/")[2]));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        List<String> common = new ArrayList<>(List.of("common/ja/stamp/stamp_complete.png"));
        for (String dir : new String[] {"common/common/", "common/ja/"}) {
            for (String name : ("web/homepage_controll_back news/news_list_no_img common/common_line"
                    + " common/common_dot_line").split(" ")) common.add(dir + name + ".png");
            for (String name : IMAGES.split(" ")) {
                common.add(dir + "omiseapp/" + name + ".png");
                common.add(dir + "ofurosearch/" + name + ".png");
            }
        }
        app.api.on("download_common", r -> StandInApi.zip(common.toArray(new String[0])));
        List<String> template = new ArrayList<>(List.of("template/ja/top_btn_stamp.png", "template/ja/nav_icon_back.png",
                "template/common/tab_bar_bg.png", "template/common/nav_bar_bg.png"));
        for (String page : AppHarness.DRAWER_PAGES) {
            template.add("template/ja/drawer_menu_" + page + ".png");
            template.add("template/ja/drawer_menu_" + page + "_selected.png");
        }
        app.api.on("download_laguage", r -> StandInApi.zip(template.toArray(new String[0])));
    }

    /** The phone is at this place (GPS). */
    public static void location(AppHarness app, double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        LocationManager manager = (LocationManager) app.context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Registers on the registration screen the app shows; the server makes the user {@code usersId} of app {@code appId}. */
    public static void register(AppHarness app, String appId, String usersId) {
        app.waitFor("registration", () -> app.fragment("fragment_registration") != null
                && find(app.fragment("fragment_registration").getView(), RegistrationButton.class, null) != null);
        app.api.on("user_regist_url", "<root><users_id>" + usersId + "</users_id><app_token>t</app_token>"
                + "<resource><name>TRANSFER_CODE</name><value>T" + usersId + "</value></resource></root>");
        find(app.fragment("fragment_registration").getView(), RegistrationButton.class, null).performClick();
        app.waitFor("registered", () -> usersId.equals(SessionPrefs.getInstance(app.context).getUserId(appId)));
    }

    /** The messages of the alert dialogs now showing. */
    public static List<String> shownMessages() {
        List<String> messages = new ArrayList<>();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof android.app.AlertDialog) {
                CharSequence message = shadowOf((android.app.AlertDialog) dialog).getMessage();
                if (message != null) messages.add(message.toString());
            }
        }
        return messages;
    }

    /** The view after {@code view} in its parent. */
    public static View next(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        return parent.getChildAt(parent.indexOfChild(view) + 1);
    }

    /** The first view under {@code root} that is a {@code type}, or (type TextView) shows {@code text}. */
    public static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().contains(text))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lays the list out on a phone-sized screen so its rows are bound. */
    public static RecyclerView rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }
}
