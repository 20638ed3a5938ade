/*
 * A configurable Android button for the top bar, drawer or footer. It turns a comma-separated
 * definition string into a move target, a link URL, a badge, left and right button types and
 * optional state-dependent background images. configure drives the work in a fixed order: parse
 * the target, rewrite it from account and app settings, resolve the link, pick the icon name and
 * load the bitmaps, then choose the bar button types. Settings come from static fields on
 * RootActivityImpl and from SessionPrefs, so those must be populated before configure runs. Icon
 * bitmaps are read from local files under the session's URL template prefix and scaled by the
 * activity's X factor.
 */
package jp.gartador.bacchus.common.custom_layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;

import java.io.File;
import java.util.Arrays;

import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * A Button that holds its own navigation state; callers read the public fields (badge, linkUrl,
 * moveTarget, leftButtonType, rightButtonType) after configure or setNavigation returns.
 */
public class NavigationButton extends android.widget.Button {
    /**
     * Set from the constructor's context by a cast, and used for resources, scaling, the app id,
     * the meaca flag and the icon-loading switch.
     */
    private RootActivityImpl activity;
    /**
     * Icon name fragment spliced into the icon file names; it keeps its previous value for targets
     * that loadIcons does not map.
     */
    private String pageName = "";
    /**
     * Reset to BADGE_NONE at the start of each configure and then set by loadIcons for the stamp,
     * history, news, coupon, ticket, M5M and M3M targets.
     */
    public BadgeType badge;
    /**
     * Full path of the main icon file, rebuilt on every redraw and null when the navigation type
     * is NAVIGATION_NONE.
     */
    private String iconPath;
    /**
     * Either the explicit URL from field 1 of the definition or the value chosen by
     * resolveLinkUrl; otherwise it keeps whatever value it already had.
     */
    public String linkUrl;
    /**
     * Second icon path, used only for drawer and footer buttons; when null the button gets a
     * single drawable with no states.
     */
    private String selectedIconPath;
    public NavigationType navigationType;
    private Drawable imageOn = null;
    private Drawable imageOff = null;
    public NavigationButtonType leftButtonType = NavigationButtonType.NAVIGATION_BUTTON_NONE;
    public NavigationButtonType rightButtonType = NavigationButtonType.NAVIGATION_BUTTON_NONE;
    public MoveTarget moveTarget = MoveTarget.MOVE_NONE;
    /**
     * When true, the account rewrites, link resolution and page-name rewrites are all skipped, so
     * the definition string is used as written.
     */
    boolean skipAdjust = false;

    /**
     * Move targets with numeric codes in two bands, 0–34 and 100–122; -1 marks no target, and
     * parseMoveTarget can match a plain digit string against these codes.
     */
    public static enum MoveTarget {
        MOVE_NONE(-1),
        MOVE_HOME(0),
        MOVE_MEMBER(1),
        MOVE_STAMP(2),
        MOVE_HISTORY(3),
        MOVE_NEWS(4),
        MOVE_WEB(5),
        MOVE_FRIENDS(6),
        MOVE_COUPON(7),
        MOVE_ACCESS(8),
        MOVE_MENU(9),
        MOVE_SETTING(10),
        MOVE_MAIL(11),
        MOVE_TEL(12),
        MOVE_POINT(13),
        MOVE_SEARCH(14),
        MOVE_TICKET(15),
        MOVE_FUTUREPAY(16),
        MOVE_CODE(17),
        MOVE_APPHOME(18),
        MOVE_CODELIST(19),
        MOVE_OPENAPP(20),
        MOVE_SHOPCODE(21),
        MOVE_OMISEAPP(22),
        MOVE_OPENWEB(23),
        MOVE_A2W(24),
        MOVE_M2W(25),
        MOVE_M1M(26),
        MOVE_M2M(27),
        MOVE_M5M(28),
        MOVE_M4M(29),
        MOVE_M3M(30),
        MOVE_C2M(31),
        MOVE_C2W(32),
        MOVE_WAGAMACHIAPP(33),
        MOVE_DRAWER(34),
        MOVE_WEB_SELECTED(100),
        MOVE_ACCESS_SELECTED(101),
        MOVE_MEACA(102),
        MOVE_AD(103),
        MOVE_SHOPNEWS(104),
        MOVE_MYPAGE(105),
        MOVE_APILINK(106),
        MOVE_OMISE_SEARCH(107),
        MOVE_MYCARDATA(108),
        MOVE_APPLE_CAR(109),
        MOVE_ROADSERVICE(110),
        MOVE_OFURO_SEARCH(111),
        MOVE_POINT_UNIVA(112),
        MOVE_ZRMARKET(113),
        MOVE_ZUTTORIDE(114),
        MOVE_S2W(115),
        MOVE_H2HAKUJU(116),
        MOVE_W2S(117),
        MOVE_MAIL_HAKUJU(118),
        MOVE_GNOTE(119),
        MOVE_LOGOUT_GNOTE(120),
        MOVE_UMEDIA_LOAD_SERVICE(121),
        MOVE_UMEDIA_LOGIN(122);


        private int value;

        private MoveTarget(int value) {
            this.value = value;
        }

        /**
         * Linear scan over all constants that returns the first one whose code equals value, or
         * null when none matches (for example 50).
         */
        public static MoveTarget fromValue(int value) {
            return Arrays.stream(MoveTarget.values())
                    .filter(
                            target -> value == target.getValue()
                    ).findFirst().orElse(null);
        }

        /**
         * @return the value
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * Which counter badge the button shows; the value is chosen in loadIcons from the move target.
     */
    public static enum BadgeType {
        BADGE_NONE,
        BADGE_STAMP,
        BADGE_NEWS,
        BADGE_COUPON,
        BADGE_TIMELINE,
        BADGE_TICKET
    }

    /**
     * Enum for navigation button types
     */
    public static enum NavigationButtonType {
        /**
         * Codes 0–10 match the numeric spellings accepted by parseButtonType.
         */
        NAVIGATION_BUTTON_NONE(0),
        NAVIGATION_BUTTON_MENU(1),
        NAVIGATION_BUTTON_BACK(2),
        NAVIGATION_BUTTON_CANCEL(3),
        NAVIGATION_BUTTON_MEMBER(4),
        NAVIGATION_BUTTON_CLOSE(5),
        NAVIGATION_BUTTON_ADD(6),
        NAVIGATION_BUTTON_DONE(7),
        NAVIGATION_BUTTON_TRANSPARENT(8),
        NAVIGATION_BUTTON_SETTING(9),
        NAVIGATION_BUTTON_MYPAGE(10);
        
        private int value;
        
        NavigationButtonType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Enum for navigation types
     */
    public static enum NavigationType {
        NAVIGATION_NONE,
        NAVIGATION_TOP,
        NAVIGATION_DRAWER,
        NAVIGATION_FOOTER
    }

    // Constructor
    public NavigationButton(Context context) {
        // The context must be a RootActivityImpl, because the cast on the next line throws
        // ClassCastException for any other context.
        super(context);
        this.activity = (RootActivityImpl) context;
    }

    /**
     * Maps the first definition field to a target by comparing its upper-cased text against fixed
     * names; every input ends in a non-null target. For example "stamp" gives MOVE_STAMP, "105"
     * gives MOVE_MYPAGE, "50" gives MOVE_HOME and "xyz" gives MOVE_HOME. MOVE_CODE, MOVE_APPHOME
     * and MOVE_CODELIST can be reached only by their numbers 17, 18 and 19. MOVE_NONE is never
     * produced, because "-1" fails the digit pattern.
     */
    private void parseMoveTarget(String str) {
        MoveTarget target;
        String upperCase = str.toUpperCase();

        if (upperCase.equals("HOME")) {
            target = MoveTarget.MOVE_HOME;
        } else if (upperCase.equals("MEMBER")) {
            target = MoveTarget.MOVE_MEMBER;
        } else if (upperCase.equals("STAMP")) {
            target = MoveTarget.MOVE_STAMP;
        } else if (upperCase.equals("HISTORY")) {
            target = MoveTarget.MOVE_HISTORY;
        } else if (upperCase.equals("NEWS")) {
            target = MoveTarget.MOVE_NEWS;
        } else if (upperCase.equals("WEB")) {
            target = MoveTarget.MOVE_WEB;
        } else if (upperCase.equals("FRIENDS")) {
            target = MoveTarget.MOVE_FRIENDS;
        } else if (upperCase.equals("COUPON")) {
            target = MoveTarget.MOVE_COUPON;
        } else if (upperCase.equals("ACCESS")) {
            target = MoveTarget.MOVE_ACCESS;
        } else if (upperCase.equals("MENU")) {
            target = MoveTarget.MOVE_MENU;
        } else if (upperCase.equals("SETTING")) {
            target = MoveTarget.MOVE_SETTING;
        } else if (upperCase.equals("MAIL")) {
            target = MoveTarget.MOVE_MAIL;
        } else if (upperCase.equals("TEL")) {
            target = MoveTarget.MOVE_TEL;
        } else if (upperCase.equals("POINT")) {
            target = MoveTarget.MOVE_POINT;
        } else if (upperCase.equals("SEARCH")) {
            target = MoveTarget.MOVE_SEARCH;
        } else if (upperCase.equals("TICKET")) {
            target = MoveTarget.MOVE_TICKET;
        } else if (upperCase.equals("FUTUREPAY")) {
            target = MoveTarget.MOVE_FUTUREPAY;
        } else if (upperCase.equals("OPENAPP")) {
            target = MoveTarget.MOVE_OPENAPP;
        } else if (upperCase.equals("DRAWER")) {
            target = MoveTarget.MOVE_DRAWER;
        } else if (upperCase.equals("WEB_SELECTED")) {
            target = MoveTarget.MOVE_WEB_SELECTED;
        } else if (upperCase.equals("ACCESS_SELECTED")) {
            target = MoveTarget.MOVE_ACCESS_SELECTED;
        } else if (upperCase.equals("SHOPCODE")) {
            target = MoveTarget.MOVE_SHOPCODE;
        } else if (upperCase.equals("OMISEAPP")) {
            target = MoveTarget.MOVE_OMISEAPP;
        } else if (upperCase.equals("OPENWEB")) {
            target = MoveTarget.MOVE_OPENWEB;
        } else if (upperCase.equals("MEACA")) {
            target = MoveTarget.MOVE_MEACA;
        } else if (upperCase.equals("AD")) {
            target = MoveTarget.MOVE_AD;
        } else if (upperCase.equals("SHOPNEWS")) {
            target = MoveTarget.MOVE_SHOPNEWS;
        } else if (upperCase.equals("MYPAGE")) {
            target = MoveTarget.MOVE_MYPAGE;
        } else if (upperCase.equals("APILINK")) {
            target = MoveTarget.MOVE_APILINK;
        } else if (upperCase.equals("A2W")) {
            target = MoveTarget.MOVE_A2W;
        } else if (upperCase.equals("M2W")) {
            target = MoveTarget.MOVE_M2W;
        } else if (upperCase.equals("M2M")) {
            target = MoveTarget.MOVE_M2M;
        } else if (upperCase.equals("M1M")) {
            target = MoveTarget.MOVE_M1M;
        } else if (upperCase.equals("M5M")) {
            target = MoveTarget.MOVE_M5M;
        } else if (upperCase.equals("M4M")) {
            target = MoveTarget.MOVE_M4M;
        } else if (upperCase.equals("M3M")) {
            target = MoveTarget.MOVE_M3M;
        } else if (upperCase.equals("C2M")) {
            target = MoveTarget.MOVE_C2M;
        } else if (upperCase.equals("C2W")) {
            target = MoveTarget.MOVE_C2W;
        } else if (upperCase.equals("WAGAMACHIAPP")) {
            target = MoveTarget.MOVE_WAGAMACHIAPP;
        } else if (upperCase.equals("OMISE_SEARCH")) {
            target = MoveTarget.MOVE_OMISE_SEARCH;
        } else if (upperCase.equals("MYCARDATA")) {
            target = MoveTarget.MOVE_MYCARDATA;
        } else if (upperCase.equals("APPLE_CAR")) {
            target = MoveTarget.MOVE_APPLE_CAR;
        } else if (upperCase.equals("MOVE_ROADSERVICE")) {
            target = MoveTarget.MOVE_ROADSERVICE;
        } else if (upperCase.equals("MOVE_ZRMARKET")) {
            target = MoveTarget.MOVE_ZRMARKET;
        } else if (upperCase.equals("OFURO_SEARCH")) {
            target = MoveTarget.MOVE_OFURO_SEARCH;
        } else if (upperCase.equals("POINT_UNIVA")){
            target = MoveTarget.MOVE_POINT_UNIVA;
        } else if (upperCase.equals("MOVE_ZUTTORIDE")) {
            target = MoveTarget.MOVE_ZUTTORIDE;
        } else if (upperCase.equals("S2W")) {
            target = MoveTarget.MOVE_S2W;
        } else if (upperCase.equals("H2HAKUJU")) {
            target = MoveTarget.MOVE_H2HAKUJU;
        } else if (upperCase.equals("W2S")) {
            target = MoveTarget.MOVE_W2S;
        } else if (upperCase.equals("MAIL_HAKUJU")) {
            target = MoveTarget.MOVE_MAIL_HAKUJU;
        } else if (upperCase.equals("MOVE_GNOTE")) {
            target = MoveTarget.MOVE_GNOTE;
        } else if (upperCase.equals("MOVE_LOGOUT_GNOTE")) {
            target = MoveTarget.MOVE_LOGOUT_GNOTE;
        } else if (upperCase.equals("UMEDIA_LOAD_SERVICE")) {
            target = MoveTarget.MOVE_UMEDIA_LOAD_SERVICE;
        } else if (upperCase.equals("UMEDIA_LOGIN")) {
            target = MoveTarget.MOVE_UMEDIA_LOGIN;
        } else if (upperCase.matches("^[0-9]+$")) {
            try {
                // A digit string too large for an int, such as "99999999999", throws
                // NumberFormatException and is treated the same as an unknown code.
                target = MoveTarget.fromValue(Integer.parseInt(upperCase));
            } catch (NumberFormatException e) {
                target = null;
            }
            // Unknown numeric codes fall back to MOVE_HOME, as unknown names do.
            if (target == null) target = MoveTarget.MOVE_HOME;
        } else {
            target = MoveTarget.MOVE_HOME;
        }

        this.moveTarget = target;
    }

    /**
     * Picks the icon name for the move target and, when redrawing, loads the background images
     */
    private void loadIcons(String overridePageName, boolean redrawing) {
        // Several targets share one icon name; for example MOVE_MEACA, MOVE_UMEDIA_LOGIN and
        // MOVE_MEMBER all use "member". MOVE_NONE, MOVE_CODE and any target without a case leave
        // pageName and badge untouched.
        switch (moveTarget) {
            default:
            case MOVE_NONE:
                break;
            case MOVE_HOME:
                pageName = "home";
                break;
            case MOVE_MEACA:
            case MOVE_UMEDIA_LOGIN:
            case MOVE_MEMBER:
                pageName = "member";
                break;
            case MOVE_STAMP:
                pageName = "stamp";
                badge = BadgeType.BADGE_STAMP;
                break;
            case MOVE_CODE:
                break;
            case MOVE_HISTORY:
                pageName = "history";
                badge = BadgeType.BADGE_TIMELINE;
                break;
            case MOVE_NEWS:
                pageName = "news";
                badge = BadgeType.BADGE_NEWS;
                break;
            case MOVE_WEB:
            case MOVE_TEL:
                pageName = "homepage";
                break;
            case MOVE_LOGOUT_GNOTE:
                pageName = "logout";
            case MOVE_FRIENDS:
            case MOVE_ZRMARKET:
            case MOVE_UMEDIA_LOAD_SERVICE:
                pageName = "friends";
                break;
            case MOVE_COUPON:
                pageName = "coupon";
                badge = BadgeType.BADGE_COUPON;
                break;
            case MOVE_ACCESS:
                pageName = "access";
                break;
            case MOVE_MENU:
            case MOVE_DRAWER:
                pageName = "menu";
                break;
            case MOVE_SETTING:
                pageName = "setting";
                break;
            case MOVE_MAIL:
            case MOVE_OPENWEB:
            case MOVE_WEB_SELECTED:
            case MOVE_ACCESS_SELECTED:
                pageName = "";
                break;
            case MOVE_POINT:
            case MOVE_POINT_UNIVA:
                pageName = "s2p";
                break;
            case MOVE_SEARCH:
                pageName = "search";
                break;
            case MOVE_TICKET:
                pageName = "h2t";
                badge = BadgeType.BADGE_TICKET;
                break;
            case MOVE_FUTUREPAY:
                pageName = "s2orix";
                break;
            case MOVE_OPENAPP:
                pageName = "";
            case MOVE_SHOPCODE:
                pageName = "shopcode";
                break;
            case MOVE_OMISEAPP:
            case MOVE_OMISE_SEARCH:
            case MOVE_APPLE_CAR:
            case MOVE_OFURO_SEARCH:
                pageName = "omiseapp";
                break;
            case MOVE_AD:
                pageName = "fav_flyer";
                break;
            case MOVE_SHOPNEWS:
                pageName = "fav_news";
                break;
            case MOVE_MYPAGE:
                pageName = "mypage";
                break;
            case MOVE_APILINK:
                pageName = "";
            case MOVE_A2W:
                pageName = "a2w";
                break;
            case MOVE_M2W:
                pageName = "m2w";
                break;
            case MOVE_M2M:
                pageName = "m-2_member";
                break;
            case MOVE_M1M:
                pageName = "m-1_service";
                break;
            case MOVE_M5M:
                pageName = "m-5_news";
                badge = BadgeType.BADGE_NEWS;
                break;
            case MOVE_M4M:
                pageName = "m-4_column";
                break;
            case MOVE_M3M:
                pageName = "m-3_stamp";
                badge = BadgeType.BADGE_STAMP;
                break;
            case MOVE_C2M:
                pageName = "c2m";
                break;
            case MOVE_C2W:
                pageName = "c2w";
                break;
            case MOVE_WAGAMACHIAPP:
                pageName = "wagamachi";
                break;
            case MOVE_MYCARDATA:
                pageName = "p-1";
            break;
            case MOVE_ROADSERVICE:
                pageName = "dial";
                break;
            case MOVE_ZUTTORIDE:
                pageName = "w-5";
                break;
            case MOVE_S2W:
                pageName = "s2w";
                break;
            case MOVE_H2HAKUJU:
                pageName = "h2hakuju";
                break;
            case MOVE_W2S:
                pageName = "w2s";
                break;
            case MOVE_MAIL_HAKUJU:
                pageName = "sendmail";
                break;
            case MOVE_GNOTE:
                pageName = "h2t";
                break;
        }

        // Without redrawing, only pageName and badge change; no paths are built and no file is
        // read.
        if (!redrawing)
            return;

        // Page-name rewrites run before the override is applied, so an icon name given in the
        // definition always takes precedence over them.
        resolvePageName();

        // Empty overrides are ignored here as well, so an empty name gives the same result as
        // null.
        if(overridePageName != null && !overridePageName.equals("")) {
            pageName = overridePageName;
        }

        // Both paths are cleared first, so a top button, or a NAVIGATION_NONE button, never keeps
        // a stale selected path from an earlier configuration.
        iconPath = null;
        selectedIconPath = null;
        if (this.navigationType == NavigationType.NAVIGATION_NONE) {
            return;
        }
        // Paths are the template prefix plus a fixed file name; for example, a drawer button with
        // pageName "news" gets "drawer_menu_news.png" and "drawer_menu_news_selected.png".
        if (this.navigationType == NavigationType.NAVIGATION_TOP) {
            iconPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_btn_" + pageName + ".png";
        } else if (this.navigationType == NavigationType.NAVIGATION_DRAWER) {
            iconPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlTemplate() + "drawer_menu_" + pageName + ".png";
            selectedIconPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlTemplate() + "drawer_menu_" + pageName + "_selected.png";
        } else if (this.navigationType == NavigationType.NAVIGATION_FOOTER) {
            // For the footer, iconPath names the "_selected" file and selectedIconPath names the
            // plain one; the state list below relies on this pairing.
            iconPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlTemplate() + "tab_bar_icon_" + pageName + "_selected.png";
            selectedIconPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlTemplate() + "tab_bar_icon_" + pageName + ".png";
        }

        // With icon loading switched off, the paths are still computed so callers can read them,
        // but no bitmap is decoded and the background stays as it was.
        if (activity.skipIconLoading) {
            return;
        }

        File iconFile = new File(iconPath);
        Bitmap image = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
        // If the main icon cannot be decoded, the method returns before changing imageOn or the
        // background, and it logs the attempted path.
        if (image == null) {
            Log.d("TAGAAAAAA", iconFile.getAbsolutePath());
            return;
        }
        Drawable drawable;

        // Scaling applies only when the factor differs from 1; for example, a 100x40 bitmap at
        // factor 1.5 becomes 150x60.
        if (activity.getAccelX() != 1.0f) {
            image = CommonUtils.scaleBitmap(image,
                    image.getWidth() * activity.getAccelX(),
                    image.getHeight() * activity.getAccelX());
        }

        // imageOn is assigned before the second file is read, so a failure in the second decode
        // leaves imageOn updated but the background unchanged.
        imageOn  = new BitmapDrawable(activity.getResources(),image);

        if (selectedIconPath != null){
            iconFile = new File(selectedIconPath);
            image = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
            if (image==null)return;

            if (activity.getAccelX() != 1.0f) {
                image = CommonUtils.scaleBitmap(image,
                        image.getWidth() * activity.getAccelX(),
                        image.getHeight() * activity.getAccelX());
            }
            imageOff = new BitmapDrawable(activity.getResources(),image);
            StateListDrawable states = new StateListDrawable();
            // Footer buttons switch images on the selected state and drop their padding; other
            // buttons switch on the pressed state, showing imageOff while pressed.
            if (navigationType == NavigationType.NAVIGATION_FOOTER) {
                states.addState(new int[] { android.R.attr.state_selected }, imageOff);
                states.addState(new int[] { -android.R.attr.state_selected }, imageOn);
                setPadding( 0, 0, 0, 0);
            } else{
                states.addState(new int[] { android.R.attr.state_pressed }, imageOff);
                states.addState(new int[] { -android.R.attr.state_pressed }, imageOn);
            }
            drawable = states;
        } else {
            // A top button has no selected path, so it gets the single scaled image with no state
            // switching.
            drawable = imageOn;
        }
        setBackground(drawable);
        // The size comes from the last bitmap decoded, which is the selected image when one
        // exists; both images are scaled by the same factor.
        setWidth(image.getWidth());
        setHeight(image.getHeight());

        return;
    }

    /**
     * Parse button type from string
     */
    private NavigationButtonType parseButtonType(String type) {
        // Matching is case-sensitive and accepts either the name or its code; for example, "BACK"
        // and "2" give NAVIGATION_BUTTON_BACK, while "back" and "11" fall through to
        // NAVIGATION_BUTTON_NONE.
        if (type.equals("NONE") || type.equals("0")) {
            return NavigationButtonType.NAVIGATION_BUTTON_NONE;
        } else if (type.equals("MENU") || type.equals("1")) {
            return NavigationButtonType.NAVIGATION_BUTTON_MENU;
        } else if (type.equals("BACK") || type.equals("2")) {
            return NavigationButtonType.NAVIGATION_BUTTON_BACK;
        } else if (type.equals("CANCEL") || type.equals("3")) {
            return NavigationButtonType.NAVIGATION_BUTTON_CANCEL;
        } else if (type.equals("MEMBER") || type.equals("4")) {
            return NavigationButtonType.NAVIGATION_BUTTON_MEMBER;
        } else if (type.equals("CLOSE") || type.equals("5")) {
            return NavigationButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (type.equals("ADD") || type.equals("6")) {
            return NavigationButtonType.NAVIGATION_BUTTON_ADD;
        } else if (type.equals("DONE") || type.equals("7")) {
            return NavigationButtonType.NAVIGATION_BUTTON_DONE;
        } else if (type.equals("TRANSPARENT") || type.equals("8")) {
            return NavigationButtonType.NAVIGATION_BUTTON_TRANSPARENT;
        } else if (type.equals("SETTING") || type.equals("9")) {
            return NavigationButtonType.NAVIGATION_BUTTON_SETTING;
        } else if (type.equals("MYPAGE") || type.equals("10")) {
            return NavigationButtonType.NAVIGATION_BUTTON_MYPAGE;
        }
        return NavigationButtonType.NAVIGATION_BUTTON_NONE;
    }

    /**
     * Check if button1 configuration exists
     */
    private boolean hasButton1Config() {
        // Returns true only when the customize settings exist, are loaded, have the custom menu
        // turned on and hold JSON with a "button1" key; when it returns true, configure skips
        // adjustForAccount.
        if (RootActivityImpl.appCustomizeSettings == null ||
            !RootActivityImpl.appCustomizeSettings.loaded ||
            !RootActivityImpl.appCustomizeSettings.customMenuEnabled ||
            RootActivityImpl.appCustomizeSettings.json == null) {
            return false;
        }
        return RootActivityImpl.appCustomizeSettings.json.has("button1");
    }

    /**
     * Adjust move target and badge based on app settings
     */
    private void adjustForAccount() {
        // Rewrites the parsed target to fit the account. The order matters: when both the
        // point-system and future-pay checks are true, a stamp target becomes MOVE_POINT, because
        // the else-if never reaches MOVE_FUTUREPAY.
        if (this.skipAdjust) return;

        if (SessionPrefs.getInstance(getContext().getApplicationContext()).isPointSystem(activity.appId) &&
                moveTarget == MoveTarget.MOVE_STAMP) {
            moveTarget = MoveTarget.MOVE_POINT;
            this.badge = BadgeType.BADGE_NONE;
        } else if (SessionPrefs.getInstance(getContext().getApplicationContext()).isFuturePay(activity.appId) &&
                   moveTarget == MoveTarget.MOVE_STAMP) {
            moveTarget = MoveTarget.MOVE_FUTUREPAY;
            this.badge = BadgeType.BADGE_NONE;
        }

        // Ticket accounts turn history into MOVE_TICKET. loadIcons later sets BADGE_TICKET for
        // that target, so the badge cleared here does not stay cleared after a ticket rewrite.
        if (SessionPrefs.getInstance(getContext().getApplicationContext()).isTicket(activity.appId) &&
            moveTarget == MoveTarget.MOVE_HISTORY) {
            moveTarget = MoveTarget.MOVE_TICKET;
            this.badge = BadgeType.BADGE_NONE;
        }

        // A web target becomes MOVE_TEL only when the phone menu is enabled and the reserve number
        // is non-null and non-empty; resolveLinkUrl then sees MOVE_TEL.
        if (RootActivityImpl.appSettings.isMenuPhoneEnabled()) {
            if (RootActivityImpl.appSettings.getReserveTel() != null) {
                if (!RootActivityImpl.appSettings.getReserveTel().equals("")) {
                    if(moveTarget == MoveTarget.MOVE_WEB) {
                        moveTarget = MoveTarget.MOVE_TEL;
                    }
                }
            }
        }

        if (RootActivityImpl.appSettings.isSearchEnabled() == true && moveTarget == MoveTarget.MOVE_ACCESS) {
            moveTarget = MoveTarget.MOVE_SEARCH;
            this.badge = BadgeType.BADGE_NONE;
        }
        // With meaca enabled, a member target becomes MOVE_MEACA, which loadIcons still maps to
        // the "member" icon.
        if (this.activity.meacaEnabled == true) {
            if (moveTarget == MoveTarget.MOVE_MEMBER) {
                moveTarget = MoveTarget.MOVE_MEACA;
                this.badge = BadgeType.BADGE_NONE;
            }
        }
    }

    /**
     * Resolve link URL for web/tel/open actions
     */
    private void resolveLinkUrl() {
        // Acts only on web, tel and open-web targets; for any other target, linkUrl keeps its
        // prior value. It runs after adjustForAccount, so a WEB target that became TEL is resolved
        // as TEL.
        if (skipAdjust) return;

        if (moveTarget == MoveTarget.MOVE_WEB || moveTarget == MoveTarget.MOVE_TEL || moveTarget == MoveTarget.MOVE_OPENWEB) {
            // The button name lookup must return non-null here, because equals is called on it
            // directly.
            String navigationName = RootActivityImpl.baseData.getButtonName(RootActivityImpl.appSettings.getButtonId1());

            // Checks run in order of precedence: payment URL, then web URL, then reserve number,
            // then search URL, then shop URL. Payment wins even for a tel target.
            if (RootActivityImpl.appSettings.isPaymentEnabled() || navigationName.equals("Payment")) {
                linkUrl = RootActivityImpl.appSettings.getPaymentUrl();
            } else if ((RootActivityImpl.appSettings.getWebLinkMode().equals("1") || RootActivityImpl.appSettings.isMenuPhoneEnabled()) && MoveTarget.MOVE_WEB == moveTarget) {
                linkUrl = RootActivityImpl.appSettings.getWebUrl();
            } else if (RootActivityImpl.appSettings.isMenuPhoneEnabled() && MoveTarget.MOVE_TEL == moveTarget) {
                linkUrl = RootActivityImpl.appSettings.getReserveTel();
            } else if (RootActivityImpl.appSettings.isSearchEnabled()) {
                linkUrl = RootActivityImpl.appSettings.getSearchUrl();
                // An empty or null search URL falls back to the shop URL; for example, with search
                // enabled and a search URL of "", linkUrl ends as the shop URL.
                if (linkUrl != null && !linkUrl.equals("")) return;
                linkUrl = RootActivityImpl.shopInfoData.getUrl();
            } else {
                linkUrl = RootActivityImpl.shopInfoData.getUrl();
            }
        }
    }

    /**
     * Resolve page name adjustments based on configuration
     */
    private void resolvePageName() {
        // Runs only on redraw, from loadIcons, and rewrites three icon names from app settings.
        // Button names are compared in lower case; for example, a button 1 named "Cart" gives
        // "shop", "Payment" gives "pallet" and any other name leaves "homepage".
        if (skipAdjust) return;

        if (pageName.equals("history")) {
            String functionName = RootActivityImpl.baseData.getButtonName(RootActivityImpl.appSettings.getButtonId2()).toLowerCase();

            // Without tickets, "history" changes only when button 2 is named hospital; otherwise
            // it stays "history".
            if (!RootActivityImpl.appSettings.isTicketEnabled()) {
                if (!functionName.equals("hospital")) return;
                pageName = "hospital";
                return;
            }
            pageName = "h2t";
        } else if (pageName.equals("homepage")) {
            String buttonName = RootActivityImpl.baseData.getButtonName(RootActivityImpl.appSettings.getButtonId1()).toLowerCase();

            if (RootActivityImpl.appSettings.isPaymentEnabled() || buttonName.equals("payment")) {
                pageName = "pallet";
                return;
            } else if (buttonName.equals("reservation")) {
                pageName = "reservation";
                return;
            } else if (!buttonName.equals("cart")) return;

            pageName = "shop";
        } else if (pageName.equals("access")) {
            // This also covers access targets that adjustForAccount skipped, such as when button1
            // config exists, by mapping the icon to "search".
            if (!RootActivityImpl.appSettings.isSearchEnabled()) return;
            pageName = "search";
        }
    }

    /**
     * Update left button type based on move target
     */
    private void updateLeftButton() {
        // Chosen only when the definition gives no left type. MOVE_MAIL and MOVE_TEL give
        // NAVIGATION_BUTTON_NONE, and every other target gives NAVIGATION_BUTTON_MENU. moveTarget
        // must be non-null, because name() is called on it.
        NavigationButtonType buttonType;

        if (moveTarget.name().equals("MOVE_HOME") ||
                moveTarget.name().equals("MOVE_MEMBER") ||
                moveTarget.name().equals("MOVE_STAMP") ||
                moveTarget.name().equals("MOVE_HISTORY") ||
                moveTarget.name().equals("MOVE_NEWS") ||
                moveTarget.name().equals("MOVE_WEB") ||
                moveTarget.name().equals("MOVE_FRIENDS") ||
                moveTarget.name().equals("MOVE_COUPON") ||
                moveTarget.name().equals("MOVE_ACCESS") ||
                moveTarget.name().equals("MOVE_MENU") ||
                moveTarget.name().equals("MOVE_SETTING")) {
            buttonType = NavigationButtonType.NAVIGATION_BUTTON_MENU;
        } else if (moveTarget.name().equals("MOVE_MAIL") || moveTarget.name().equals("MOVE_TEL")) {
            buttonType = NavigationButtonType.NAVIGATION_BUTTON_NONE;
        } else if (moveTarget.name().equals("MOVE_POINT") ||
                   moveTarget.name().equals("MOVE_ZRMARKET") ||
                   moveTarget.name().equals("MOVE_SEARCH") ||
                   moveTarget.name().equals("MOVE_TICKET") ||
                   moveTarget.name().equals("MOVE_OPENAPP") ||
                   moveTarget.name().equals("MOVE_WEB_SELECTED") ||
                   moveTarget.name().equals("MOVE_ACCESS_SELECTED") ||
                   moveTarget.name().equals("MOVE_MEACA") ||
                   moveTarget.name().equals("MOVE_AD") ||
                   moveTarget.name().equals("MOVE_SHOPNEWS") ||
                   moveTarget.name().equals("MOVE_MYPAGE") ||
                   moveTarget.name().equals("MOVE_APILINK") ||
                   moveTarget.name().equals("MOVE_SHOPCODE") ||
                   moveTarget.name().equals("MOVE_OMISEAPP")) {
            buttonType = NavigationButtonType.NAVIGATION_BUTTON_MENU;
        } else {
            buttonType = NavigationButtonType.NAVIGATION_BUTTON_MENU;
        }

        leftButtonType = buttonType;
    }

    /**
     * Update right button type based on move target
     */
    private void updateRightButton() {
        // Chosen only when the definition gives no right type. MOVE_HOME gives MEMBER,
        // MOVE_HISTORY gives ADD, MOVE_MAIL and MOVE_TEL give NONE, and every other target gives
        // CLOSE.
        NavigationButtonType buttonType;

        if (moveTarget.name().equals("MOVE_HOME")) {
            buttonType = NavigationButtonType.NAVIGATION_BUTTON_MEMBER;
        } else if (moveTarget.name().equals("MOVE_MEMBER") || moveTarget.name().equals("MOVE_STAMP")) {
            buttonType = NavigationButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (moveTarget.name().equals("MOVE_HISTORY")) {
            buttonType = NavigationButtonType.NAVIGATION_BUTTON_ADD;
        } else if (moveTarget.name().equals("MOVE_NEWS") ||
                   moveTarget.name().equals("MOVE_WEB") ||
                   moveTarget.name().equals("MOVE_FRIENDS") ||
                   moveTarget.name().equals("MOVE_COUPON") ||
                   moveTarget.name().equals("MOVE_ACCESS") ||
                   moveTarget.name().equals("MOVE_MENU") ||
                   moveTarget.name().equals("MOVE_SETTING")) {
            buttonType = NavigationButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (moveTarget.name().equals("MOVE_MAIL") || moveTarget.name().equals("MOVE_TEL")) {
            rightButtonType = NavigationButtonType.NAVIGATION_BUTTON_NONE;
            return;
        } else if (moveTarget.name().equals("MOVE_POINT") ||
                   moveTarget.name().equals("MOVE_ZRMARKET") ||
                   moveTarget.name().equals("MOVE_SEARCH") ||
                   moveTarget.name().equals("MOVE_TICKET") ||
                   moveTarget.name().equals("MOVE_OPENAPP") ||
                   moveTarget.name().equals("MOVE_WEB_SELECTED") ||
                   moveTarget.name().equals("MOVE_ACCESS_SELECTED") ||
                   moveTarget.name().equals("MOVE_MEACA") ||
                   moveTarget.name().equals("MOVE_AD") ||
                   moveTarget.name().equals("MOVE_SHOPNEWS") ||
                   moveTarget.name().equals("MOVE_MYPAGE") ||
                   moveTarget.name().equals("MOVE_APILINK")) {
            buttonType = NavigationButtonType.NAVIGATION_BUTTON_CLOSE;
        } else {
            buttonType = NavigationButtonType.NAVIGATION_BUTTON_CLOSE;
        }
        
        rightButtonType = buttonType;
    }

    /**
     * Drops all references, including the activity, the click listener and the background. The
     * enum fields become null rather than their declared defaults, so code reading them after
     * reset must handle null.
     */
    public void reset() {
        this.activity = null;
        this.pageName = "";
        this.iconPath = "";
        this.selectedIconPath = "";
        if (imageOn != null) {
            imageOn = null;
        }
        if (imageOff != null) {
            imageOff = null;
        }
        this.leftButtonType = null;
        this.rightButtonType = null;
        this.navigationType = null;
        this.moveTarget = null;
        this.badge = null;

        this.setOnClickListener(null);
        this.setBackgroundDrawable(null);
        this.setBackground(null);
    }

    /**
     * Both drawables and their constant states must be non-null. Each button gets new instances
     * built from the shared constant state, and the off image is shown while the button is
     * pressed.
     */
    public void setImages(Drawable drawableOn, Drawable drawableOff) {
        Drawable drawable;
        this.imageOn  = drawableOn.getConstantState().newDrawable();
        this.imageOff = drawableOff.getConstantState().newDrawable();

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_pressed }, imageOff);
        states.addState(new int[] { -android.R.attr.state_pressed }, imageOn);
        drawable = states;

        setBackground(drawable);
    }

    /**
     * Always loads the icon images, unlike configure with redrawing set to false.
     */
    public void setNavigation(String str, NavigationType type) {
        configure(str, type, true);
    }

    /**
     * Parses a comma separated button definition:
     * target, link URL, icon name, skip flag, left button type, right button type
     */
    public void configure(String str, NavigationType navigationType, boolean redrawing) {
        // A null or empty definition returns at once and leaves every field, including the
        // previous badge and target, unchanged.
        if (str == null || str.length() <= 0) {
            return;
        }
        // Stored before parsing, because loadIcons reads it to choose the file-name pattern.
        this.navigationType = navigationType;
        badge = BadgeType.BADGE_NONE;
        MoveTarget oldMoveTarget = moveTarget;
        
        // Fields are positional: 0 move target, 1 link URL, 2 icon name override, 3 skip flag (any
        // non-empty text sets skipAdjust), 4 left button type, 5 right button
        // type. For example "STAMP,,,,BACK" yields target MOVE_STAMP, no link, no icon override,
        // adjustments on, left BACK, right from updateRightButton. String.split drops trailing
        // empty fields, so "WEB,," gives one part.
        String[] parts = str.split(",");
        String linkUrlStr = "", iconStr = "";
        String leftButtonTypeStr = "", rightButtonTypeStr = "";

        // Fields beyond parts[0] default to empty strings when missing, and each later step treats
        // an empty string as "not given".
        if(parts.length > 1 && parts[1] != null) linkUrlStr = parts[1];
        if(parts.length > 2 && parts[2] != null) iconStr = parts[2];
        if(parts.length > 4 && parts[4] != null) leftButtonTypeStr = parts[4];
        if(parts.length > 5 && parts[5] != null) rightButtonTypeStr = parts[5];

        // The target is parsed before the skip flag is read, but every step that uses skipAdjust
        // comes after it is set below.
        this.parseMoveTarget(parts[0]);
        if (parts.length > 3 && parts[3] != null && parts[3].length() > 0) {
            skipAdjust = true;
        } else {
            skipAdjust = false;
        }
        // The account rewrite must run before link and icon resolution, because both depend on the
        // final moveTarget.
        if (!hasButton1Config()) {
            this.adjustForAccount();
        }
        
        // An explicit link in the definition bypasses resolveLinkUrl entirely, even for web or tel
        // targets.
        if (linkUrlStr.length() > 0) {
            linkUrl = linkUrlStr;
        } else {
            this.resolveLinkUrl();
        }
        
        if (iconStr.length() > 0) {
            loadIcons(iconStr, redrawing);
        } else {
            this.loadIcons(null, redrawing);
        }
        
        // Explicit button types override the target-based defaults independently, so one side can
        // be set while the other is derived.
        if (leftButtonTypeStr.length() > 0) {
            leftButtonType = this.parseButtonType(leftButtonTypeStr);
        } else {
            this.updateLeftButton();
        }
        
        if (rightButtonTypeStr.length() > 0) {
            rightButtonType = this.parseButtonType(rightButtonTypeStr);
        } else {
            this.updateRightButton();
        }

    }
    
    /**
     * Returns the state image last set by loadIcons or setImages, or null if neither has set one
     * or reset has cleared it.
     */
    public Drawable getImageOff() {
        return imageOff;
    }

    public Drawable getImageOn() {
        return imageOn;
    }
}
