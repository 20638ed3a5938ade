package jp.gartador.bacchus.fragment.appsearch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.gartador.bacchus.fragment.registration.RegistrationTopFragment.RegistrationButton;
import jp.gartador.bacchus.storage.SessionPrefs;
import jp.gartador.bacchus.testing.AppHarness;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/** What the multi-shop tests share: a container app whose zips hold the shop-search images. */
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
     * Makes the harness's app container {@code container} (1 omise app ... 6 ofuro search), with the
     * shop-search images in the zips of every seeded app.
     */
    public static void container(AppHarness app, int container) throws Exception {
        app.config.getJSONObject("CONTAINER_SETTING").put("container", container);
        List<String> common = new ArrayList<>(List.of("web/homepage_controll_back", "news/news_list_no_img",
                "common/common_line", "common/common_dot_line"));
        for (String name : IMAGES.split(" ")) {
            common.add("omiseapp/" + name);
            common.add("ofurosearch/" + name);
        }
        JSONObject apps = app.seed.getJSONObject("apps");
        for (Iterator<String> it = apps.keys(); it.hasNext(); ) {
            JSONObject images = apps.getJSONObject(it.next()).getJSONObject("images");
            add(images.getJSONObject("common").getJSONArray("lang"), common);
            add(images.getJSONObject("common").getJSONArray("common"), common);
            add(images.getJSONObject("template").getJSONArray("lang"), List.of("nav_icon_back"));
        }
    }

    private static void add(JSONArray names, List<String> more) {
        List<Object> have = new ArrayList<>();
        for (int i = 0; i < names.length(); i++) have.add(names.opt(i));
        for (String name : more) {
            if (!have.contains(name)) names.put(name);
        }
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

    /** Registers on the registration screen the app shows, as a new member of app {@code appId}. */
    public static void register(AppHarness app, String appId) {
        app.waitFor("registration", () -> app.fragment("fragment_registration") != null
                && find(app.fragment("fragment_registration").getView(), RegistrationButton.class, null) != null);
        find(app.fragment("fragment_registration").getView(), RegistrationButton.class, null).performClick();
        app.waitFor("registered", () -> !TextUtils.isEmpty(SessionPrefs.getInstance(app.context).getUserId(appId)));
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

    /** Shop images slide by themselves, every 3 s, and the first shop app has three of them. */
    public static void slidingImages(AppHarness app) throws Exception {
        app.appSetting.put("flagM", "1").put("coupon_count", "3000");
        String image = app.api.baseUrl() + "app_icon/34.png";
        app.seed.getJSONArray("shop_apps").getJSONObject(0).put("image1", image).put("image2", image).put("image3", image);
    }

    /** After the first slide turn, a drag and then a plain tap on the pager: the pages turned in the next 3 s. */
    public static int pagesTurnedAfterDragAndTap(ViewPager pager) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        int[] dragThenTap = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int action : dragThenTap) pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        int page = pager.getCurrentItem();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        return pager.getCurrentItem() - page;
    }
}
