/*
 * Builds NavigationButtons directly on a RootActivityImpl whose static settings are replaced by
 * fresh objects. Each test checks how configure() turns a comma-separated item string into a move
 * target, link URL, header button types and badge. Tests set prefs for app id 12 or parse root
 * fields into appSettings before calling button(), so the settings are in place when the item is
 * read.
 */
package jp.gartador.bacchus.common.custom_layout;

import static org.junit.Assert.assertEquals;

import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.custom_layout.NavigationButton.BadgeType;
import jp.gartador.bacchus.common.custom_layout.NavigationButton.MoveTarget;
import jp.gartador.bacchus.common.custom_layout.NavigationButton.NavigationButtonType;
import jp.gartador.bacchus.model.AppSettings;
import jp.gartador.bacchus.model.DisplayStyle;
import jp.gartador.bacchus.model.ShopInfoData;
import jp.gartador.bacchus.model.ThemeData;
import jp.gartador.bacchus.storage.SessionPrefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationButtonTest {

    private RootActivityImpl activity;
    private SessionPrefs prefs;

    @Before
    public void setUp() throws Exception {
        // get() builds the activity without running its lifecycle, so the test sets appId and the
        // static settings itself.
        activity = Robolectric.buildActivity(RootActivityImpl.class).get();
        activity.appId = "12";
        RootActivityImpl.appSettings = new AppSettings(activity);
        RootActivityImpl.baseData = new ThemeData();
        RootActivityImpl.appCustomizeSettings = new DisplayStyle();
        RootActivityImpl.shopInfoData = new ShopInfoData();
        prefs = SessionPrefs.getInstance(activity.getApplicationContext());
        // Point, future pay and ticket all start off for app 12, the id also given to
        // activity.appId. Each test then turns on only what it checks.
        prefs.setPointSystem("12", false);
        prefs.setFuturePay("12", false);
        prefs.setTicket("12", false);
        apps("<button_id1>1</button_id1><button_id2>2</button_id2>");
    }

    private void apps(String rootFields) throws Exception {
        // Wraps bare fields in a root element so tests can pass short XML fragments.
        RootActivityImpl.appSettings.parse("<root>" + rootFields + "</root>");
    }

    private NavigationButton button(String item) {
        NavigationButton button = new NavigationButton(activity);
        // Every button is configured as a drawer item with the last argument false, so only the
        // item string and the shared settings vary between tests.
        button.configure(item, NavigationButton.NavigationType.NAVIGATION_DRAWER, false);
        return button;
    }

    /** The first field names a target in any case or by its number; anything else goes home. */
    @Test
    public void targetIsReadByNameOrNumber() {
        assertEquals(MoveTarget.MOVE_COUPON, button("coupon,").moveTarget);
        assertEquals(MoveTarget.MOVE_AD, button("103").moveTarget);
        assertEquals(MoveTarget.MOVE_HOME, button("NOSUCHPAGE").moveTarget);
    }

    /** Fields 2, 5 and 6 give the link and the header buttons; without them the target decides. */
    @Test
    public void linkAndHeaderButtonsComeFromTheFieldsOrTheTarget() {
        // Fields by comma: 1 is NEWS, 2 the link, 3 and 4 empty, 5 BACK for the left button, and 6
        // the value 7, which comes back as the DONE right button. The NEWS target also brings the
        // news badge.
        NavigationButton given = button("NEWS,https://localhost/n,,,BACK,7");
        assertEquals("https://localhost/n", given.linkUrl);
        assertEquals(NavigationButtonType.NAVIGATION_BUTTON_BACK, given.leftButtonType);
        assertEquals(NavigationButtonType.NAVIGATION_BUTTON_DONE, given.rightButtonType);
        assertEquals(BadgeType.BADGE_NEWS, given.badge);

        // With no sixth field the right button follows the target: none for MAIL, the member
        // button for HOME.
        NavigationButton mail = button("MAIL,mailto:a@localhost");
        assertEquals(NavigationButtonType.NAVIGATION_BUTTON_NONE, mail.rightButtonType);
        assertEquals(NavigationButtonType.NAVIGATION_BUTTON_MEMBER, button("HOME").rightButtonType);
    }

    /** The account's point, ticket and MEACA settings and the app's search/tel flags retarget items. */
    @Test
    public void accountSettingsRetargetItems() throws Exception {
        // With these settings each item below is moved. STAMP becomes POINT without a badge,
        // HISTORY becomes TICKET, MEMBER becomes MEACA, ACCESS becomes SEARCH, and WEB becomes TEL
        // with reserve_tel as its link.
        prefs.setPointSystem("12", true);
        prefs.setTicket("12", true);
        activity.meacaEnabled = true;
        apps("<search>1</search><menu_phone_flag>1</menu_phone_flag><reserve_tel>tel:0312345678</reserve_tel>");

        NavigationButton stamp = button("STAMP,");
        assertEquals(MoveTarget.MOVE_POINT, stamp.moveTarget);
        assertEquals(BadgeType.BADGE_NONE, stamp.badge);
        assertEquals(MoveTarget.MOVE_TICKET, button("HISTORY,").moveTarget);
        assertEquals(MoveTarget.MOVE_MEACA, button("MEMBER,").moveTarget);
        assertEquals(MoveTarget.MOVE_SEARCH, button("ACCESS,").moveTarget);
        NavigationButton web = button("WEB,");
        assertEquals(MoveTarget.MOVE_TEL, web.moveTarget);
        assertEquals("tel:0312345678", web.linkUrl);
    }

    @Test
    public void futurePayTakesTheStampItemWhenThereAreNoPoints() {
        prefs.setFuturePay("12", true);
        // Points stay off here, so future pay is what replaces the stamp item.
        assertEquals(MoveTarget.MOVE_FUTUREPAY, button("STAMP,").moveTarget);
    }

    /** A fourth field, whatever its text, turns the account adjustments off. */
    @Test
    public void fourthFieldKeepsTheTarget() {
        prefs.setPointSystem("12", true);
        // The point setting is on as in accountSettingsRetargetItems, yet "STAMP,,,x" stays
        // MOVE_STAMP.
        assertEquals(MoveTarget.MOVE_STAMP, button("STAMP,,,x").moveTarget);
    }

    /** With customize buttons (button1) the items are taken as written. */
    @Test
    public void customizeButtonsKeepTheTarget() throws Exception {
        prefs.setPointSystem("12", true);
        // Loading only a button1 entry into appCustomizeSettings is enough to stop STAMP becoming
        // POINT.
        RootActivityImpl.appCustomizeSettings.load(new JSONObject("{\"button1\":{\"type\":\"STAMP,\",\"drawer_index\":0}}"));
        assertEquals(MoveTarget.MOVE_STAMP, button("STAMP,").moveTarget);
    }

    /** A web item's URL: the payment page wins, then the app's web URL, then the shop homepage. */
    @Test
    public void webLinkFollowsPaymentThenWebThenShopPage() throws Exception {
        // copyFromLast runs after parse, and the button then reads this shop's shop_url.
        RootActivityImpl.shopInfoData.parse("<root><shops><resource><id>1</id><shop_url>https://localhost/shop</shop_url></resource></shops></root>");
        RootActivityImpl.shopInfoData.copyFromLast();
        assertEquals("https://localhost/shop", button("WEB,").linkUrl);

        // With web_link_mode 1, web_url takes over from the shop page.
        apps("<web_link_mode>1</web_link_mode><web_url>https://localhost/web</web_url>");
        assertEquals("https://localhost/web", button("WEB,").linkUrl);

        apps("<payment_on>1</payment_on><payment_url>localhost/pay</payment_url>");
        assertEquals("https://localhost/pay", button("WEB,").linkUrl);
    }
}
