/*
 * Checks how NavigationDrawer assembles its item list from the activity's footer and drawer item
 * fields, the customize buttons and the app settings. setUp fills footer item 1, drawer items 1 to
 * 5 and an empty customize style. Each test changes some of these, builds a fresh drawer and
 * compares getMenuItems() in order.
 */
package jp.gartador.bacchus.common.custom_layout;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;

import java.util.Arrays;

import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.model.AppSettings;
import jp.gartador.bacchus.model.DisplayStyle;
import jp.gartador.bacchus.model.ThemeData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTest {

    private RootActivityImpl activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(RootActivityImpl.class).get();
        activity.appId = "12";
        activity.skipIconLoading = true;
        RootActivityImpl.appSettings = new AppSettings(activity);
        RootActivityImpl.appSettings.parse("<root><button_id1>1</button_id1><button_id2>2</button_id2></root>");
        RootActivityImpl.loadedAppSettings = new AppSettings();
        RootActivityImpl.baseData = new ThemeData();
        customize("{}");
        activity.footerMenuItem1 = "HOME,";
        activity.drawerMenuItem1 = "NEWS,true";
        activity.drawerMenuItem2 = "COUPON,false";
        activity.drawerMenuItem3 = "STAMP,";
        activity.drawerMenuItem5 = "WEB,https://localhost/a";
        // The expected lists put WEB (item 5) before SETTING (item 4), so the drawer does not take
        // its items in field order.
        activity.drawerMenuItem4 = "SETTING,";
    }

    private static void customize(String json) throws Exception {
        DisplayStyle style = new DisplayStyle();
        style.load(new JSONObject(json));
        // The loaded and the current customize style get the same object, so each customize() call
        // covers whichever one the drawer reads.
        RootActivityImpl.loadedAppCustomize = style;
        RootActivityImpl.appCustomizeSettings = style;
    }

    private NavigationDrawer rebuilt() {
        NavigationDrawer drawer = new NavigationDrawer(activity);
        drawer.rebuildMenu();
        return drawer;
    }

    /** Items flagged false are left out; a trailing true flag is cut off. */
    @Test
    public void plainMenuDropsFalseItemsAndStripsTrue() {
        // The list is footer HOME, then MEMBER, then drawer NEWS with "true" cut off, STAMP, WEB
        // and SETTING. COUPON,false is gone.
        assertEquals(Arrays.asList("HOME,", "MEMBER,", "NEWS,", "STAMP,", "WEB,https://localhost/a", "SETTING,"),
                rebuilt().getMenuItems());
    }

    @Test
    public void memberItemIsHiddenWithoutItsFlag() {
        activity.showMemberMenuItems = false;
        assertEquals(Arrays.asList("HOME,", "NEWS,", "STAMP,", "WEB,https://localhost/a", "SETTING,"),
                rebuilt().getMenuItems());
    }

    /** Customize buttons go in at their drawer_index, or at the end when the index is past it. */
    @Test
    public void customizeButtonsGoInAtTheirIndex() throws Exception {
        customize("{\"button1\":{\"type\":\"TICKET,\",\"drawer_index\":1},\"button2\":{\"type\":\"POINT,\",\"drawer_index\":99}}");
        // With customize buttons present, footer items 2 to 5 appear in place of the drawer items:
        // NEWS, COUPON, MENU and SETTING are present, while STAMP and WEB are not.
        activity.footerMenuItem2 = "NEWS,";
        activity.footerMenuItem3 = "COUPON,";
        activity.footerMenuItem4 = "MENU,";
        activity.footerMenuItem5 = "SETTING,";

        assertEquals(Arrays.asList("HOME,", "TICKET,", "MEMBER,", "NEWS,", "COUPON,", "MENU,", "SETTING,", "POINT,"),
                rebuilt().getMenuItems());
    }

    /** The first item of each target stays; web items stay when their URLs differ. */
    @Test
    public void duplicatesAreRemovedPerTarget() throws Exception {
        customize("{\"button1\":{\"type\":\"WEB,https://localhost/a\",\"drawer_index\":9},"
                + "\"button2\":{\"type\":\"WEB,https://localhost/b\",\"drawer_index\":9},"
                + "\"button3\":{\"type\":\"WEB,https://localhost/a\",\"drawer_index\":9}}");
        // With isApp976 set, "C2W" and "A2W" follow HOME. The second HOME and the repeated WEB URL
        // are removed, while the two distinct WEB URLs stay.
        activity.isApp976 = true;
        activity.footerMenuItem4 = "NEWS,";
        activity.footerMenuItem5 = "HOME,";
        NavigationDrawer drawer = rebuilt();

        drawer.removeDuplicateItems();

        assertEquals(Arrays.asList("HOME,", "C2W", "A2W", "NEWS,", "WEB,https://localhost/a", "WEB,https://localhost/b"),
                drawer.getMenuItems());
    }

    /** When the app lets it move, the member item goes to the customize member_index. */
    @Test
    public void memberItemMovesToMemberIndex() throws Exception {
        // member_movable "1" in the loaded settings lets member_index 2 place MEMBER third, after
        // HOME and NEWS.
        RootActivityImpl.loadedAppSettings.fromJson(new JSONObject("{\"member_movable\":\"1\"}"));
        customize("{\"member_index\":2}");
        NavigationDrawer drawer = new NavigationDrawer(activity);

        // No rebuildMenu() call is made here; attachTo alone produces the list checked below.
        drawer.attachTo(new LinearLayout(activity));

        assertEquals(Arrays.asList("HOME,", "NEWS,", "MEMBER,", "STAMP,", "WEB,https://localhost/a", "SETTING,"),
                drawer.getMenuItems());
    }
}
