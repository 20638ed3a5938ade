package jp.gartador.bacchus;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.common.api.GoogleApiClient;

import jp.gartador.bacchus.beacon.BeaconMonitor;
import jp.gartador.bacchus.common.base.BaseFragment;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.imagecache.FileBitmapStore;
import jp.gartador.bacchus.common.method.FragmentUtil;
import jp.gartador.bacchus.fragment.AccessFragment;
import jp.gartador.bacchus.fragment.BeaconDialogFragment;
import jp.gartador.bacchus.fragment.CategoryFragment;
import jp.gartador.bacchus.fragment.ChoiceFragment;
import jp.gartador.bacchus.fragment.CouponFragment;
import jp.gartador.bacchus.fragment.HistoryFragment;
import jp.gartador.bacchus.fragment.InfoFragment;
import jp.gartador.bacchus.fragment.IntroduceFragment;
import jp.gartador.bacchus.fragment.MainSearchShopFragment;
import jp.gartador.bacchus.fragment.MemberCardFragment;
import jp.gartador.bacchus.fragment.MemberFragment;
import jp.gartador.bacchus.fragment.MenuFragment;
import jp.gartador.bacchus.fragment.NewsFragment;
import jp.gartador.bacchus.fragment.PointFragment;
import jp.gartador.bacchus.fragment.PointResultFragment;
import jp.gartador.bacchus.fragment.SettingFragment;
import jp.gartador.bacchus.fragment.StampFragment;
import jp.gartador.bacchus.fragment.TimelineEditFragment;
import jp.gartador.bacchus.fragment.TopFragment;
import jp.gartador.bacchus.fragment.WebFragment;
import jp.gartador.bacchus.fragment.applecar.AppleCarTopFragment;
import jp.gartador.bacchus.fragment.cartplus.CartPlusLoginFragment;
import jp.gartador.bacchus.fragment.cartplus.CartPlusPointFragment;
import jp.gartador.bacchus.fragment.ctc.CtcFavoriteFragment;
import jp.gartador.bacchus.fragment.ctc.MyPageFragment;
import jp.gartador.bacchus.fragment.customsearch.CustomSearchTopFragment;
import jp.gartador.bacchus.fragment.futurepay.FuturePayDetailFragment;
import jp.gartador.bacchus.fragment.futurepay.FuturePayTopFragment;
import jp.gartador.bacchus.fragment.hakuju.LoginHakujuFragment;
import jp.gartador.bacchus.fragment.hakuju.RegisterHakujuFragment;
import jp.gartador.bacchus.fragment.market.MarketLoginFragment;
import jp.gartador.bacchus.fragment.mycar.MyCarLoginFragment;
import jp.gartador.bacchus.fragment.shopdetails.EditShopFragment;
import jp.gartador.bacchus.fragment.shopdetails.OmiseSearchTopFragment;
import jp.gartador.bacchus.fragment.registration.FuturePayRegistrationFragment;
import jp.gartador.bacchus.fragment.roadservice.RoadServiceFragment;
import jp.gartador.bacchus.fragment.ticket.TicketListFragment;
import jp.gartador.bacchus.fragment.point.PointUnivaDetailFragment;
import jp.gartador.bacchus.fragment.point.PointUnivaFragment;
import jp.gartador.bacchus.fragment.zuttoride.ListMemberCarFragment;
import jp.gartador.bacchus.fragment.zuttoride.LoadServiceFragment;
import jp.gartador.bacchus.fragment.zuttoride.MemberInputFragment;
import jp.gartador.bacchus.fragment.membercard.MemberLoginFragment;
import jp.gartador.bacchus.fragment.zuttoride.MemberMapFragment;
import jp.gartador.bacchus.fragment.zuttoride.MemberMenuFragment;
import jp.gartador.bacchus.fragment.zuttoride.MemberServiceFragment;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.AppSettings;
import jp.gartador.bacchus.model.DisplayStyle;
import jp.gartador.bacchus.model.MemberCarStore;
import jp.gartador.bacchus.model.PointSettings;
import jp.gartador.bacchus.model.ShopListData;
import jp.gartador.bacchus.model.UserProfile;
import jp.gartador.bacchus.network.api.ApiTask;
import jp.gartador.bacchus.network.api.NetworkClient;
import jp.gartador.bacchus.storage.SessionPrefs;
import org.json.JSONException;

public class RootActivityImpl extends FragmentActivity
        implements SensorEventListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, BeaconMonitor.BeaconListener, BaseFragment.FragmentCallback,
        BeaconDialogFragment.DismissListener, NetworkClient.ResponseListener, ApiTask.ResultCallback {
    /**
     * Static fields are shared by every instance of this activity and outlive any single one.
     */
    public static AppSettings appSettings;
    public static UserProfile userProfile;
    /**
     * 30000 ms is 30 seconds.
     */
    public static int timeoutMillis = 30000;
    public static boolean beaconActive;
    public static boolean appInForeground;
    public static ShopListData shopListData = new ShopListData();
    public static PointSettings pointSettings = new PointSettings();
    public static DisplayStyle displayStyle = new DisplayStyle();
    public static MemberCarStore memberCarStore = new MemberCarStore();
    public boolean sensorRegistered;
    public boolean beaconScanning;
    public boolean pushOpened;
    public jp.gartador.bacchus.fragment.omise.MyListShopFragment omiseMyListShopFragment;
    public jp.gartador.bacchus.fragment.wagamachi.MyListShopFragment wagamachiMyListShopFragment;
    public AppleCarTopFragment appleCarTopFragment;
    public RoadServiceFragment roadServiceFragment;
    public MarketLoginFragment marketLoginFragment;
    public PointUnivaFragment pointUnivaFragment;
    public PointUnivaDetailFragment pointUnivaDetailFragment;
    public CartPlusLoginFragment cartPlusLoginFragment;
    public CartPlusPointFragment cartPlusPointFragment;
    public LoginHakujuFragment loginHakujuFragment;
    public FuturePayRegistrationFragment futurePayRegistrationFragment;
    public jp.gartador.bacchus.fragment.appsearch.AppSearchFragment omiseAppSearchFragment;
    public jp.gartador.bacchus.fragment.appsearch.AppSearchFragment wagamachiAppSearchFragment;
    public MemberFragment memberFragment;
    public IntroduceFragment introduceFragment;
    public SettingFragment settingFragment;
    public InfoFragment infoFragment;
    public WebFragment webFragment;
    public MemberMenuFragment memberMenuFragment;
    public PointFragment pointFragment;
    public PointResultFragment pointResultFragment;
    public MemberMapFragment memberMapFragment;
    public MemberInputFragment memberInputFragment;
    public MemberLoginFragment memberLoginFragment;
    public ListMemberCarFragment listMemberCarFragment;
    public MemberServiceFragment memberServiceFragment;
    public OmiseSearchTopFragment omiseSearchTopFragment;
    public EditShopFragment editShopFragment;
    public boolean isFreshInstall;
    public RegisterHakujuFragment registerHakujuFragment;
    public NetworkClient networkClient;
    public String appId;
    private BeaconDialogFragment beaconDialogFragment;
    private TicketListFragment ticketListFragment;
    private CouponFragment couponFragment;
    private CtcFavoriteFragment favoriteFragment;
    private MyPageFragment myPageFragment;
    private LoadServiceFragment loadServiceFragment;
    private MyCarLoginFragment myCarLoginFragment;
    private Context appContext;
    Resources resources;
    private androidx.fragment.app.j fragmentManager;
    private MemberCardFragment memberCardFragment;
    private TopFragment topFragment;
    private StampFragment stampFragment;
    private HistoryFragment historyFragment;
    private TimelineEditFragment timelineEditFragment;
    private NewsFragment newsFragment;
    public boolean dialogShowing;
    public FileBitmapStore bitmapStore;
    public DrawerLayout drawerLayout;
    public CookieManager cookieManager;
    public int currentTabIndex;
    public boolean needsReload;
    public final String logTag;
    private boolean callPermissionMissing;
    public boolean isFirstLaunch;
    public boolean isDownloading;
    int backStackDepth;
    public final int requestCodeDefault;
    public final int requestCodeStorage;
    public final int requestCodeCamera;
    public boolean busyFlag;
    public float touchStartX;
    public float touchStartY;
    private boolean isNavigating;
    public final boolean debugMode;
    public boolean isPaused;
    public String lastMoveTarget;
    boolean needDestroyFragment;
    public boolean isRequesting;
    public boolean isShopListMode;
    public int shopScreenCount;
    public boolean fromAppSearch;
    public boolean searchInitialized;
    public boolean isA2w976;
    public boolean isUmediaApp;
    public boolean isSanaiOilApp;
    public boolean hasMemberToken;
    public boolean memberCarListShown;
    public boolean isOmiseApp;
    public boolean isWagamachiApp;
    public boolean useCustomSearch;
    public boolean openUnivaDetail;
    public String univaDetailUrl;
    public boolean useShopSearch;

    /**
     * Handles JavaScript alerts from the login web page. A non-empty alert message is passed on as
     * the entered PIN, and an empty or null message is ignored.
     */
    private class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView webView, String str, String str2, JsResult jsResult) {
            RootActivityImpl.this.loadingView.setVisibility(4);
            if (str2 != null && str2.length() != 0) {
                RootActivityImpl.this.introduceFragment.onTwitterPinEntered(str2);
            }
            // Returning true tells the WebView that the alert has been handled, so it does not
            // show its own dialog.
            return true;
        }
    }

    @Override
    public void openPage(String str, NavigationButton navigationButton) {
        // Falls back to this activity when the context has not been set yet, because the
        // SessionPrefs calls below need a context.
        if (appContext == null) {
            appContext = this;
        }
        // Ignores taps that arrive while a navigation is still in progress. The flag is set just
        // below and is cleared in this method only on the market, Hakuju contact and Univa
        // redirect paths.
        if (isNavigating) {
            return;
        }
        isNavigating = true;
        // Any pending timeline edit screen is dropped on every navigation.
        if (timelineEditFragment != null) {
            timelineEditFragment = null;
        }
        final Bundle bundle = new Bundle();
        // These values tell the new screen which left and right navigation buttons to show. The AD
        // and shop-news link paths overwrite both with -1.
        bundle.putInt("LEFT_NAVIGATION", navigationButton.leftButtonType.getValue());
        bundle.putInt("RIGHT_NAVIGATION", navigationButton.rightButtonType.getValue());
        BaseFragment fVar = null;
        // access, setting, search and category screens replace the current fragment instead of being pushed
        boolean replace = false;
        // When handleNavigationItem refuses home, the top page is reloaded from its base URL
        // instead of popping the back stack.
        if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_HOME) {
            if (handleNavigationItem(navigationButton, "fragment_top")) {
                clearBackFlag();
                // Pops back to the top fragment. Flag 0 keeps the top entry itself on the stack.
                getSupportFragmentManager().a("fragment_top", 0);
            } else {
                topFragment.restoreBaseUrl();
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_MEMBER) {
            // A BizPalette store setting of "2" or "3" sends the member button to CartPlus instead
            // of the member screen. With a stored CartPlus token, "2" refreshes the token and "3"
            // requests a new one. Without a token, the CartPlus login is pushed.
            if (!appSettings.getBizPaletteStoreOn().equals("2") && !appSettings.getBizPaletteStoreOn().equals("3")) {
                if (displayStyle.memberTypeEnable) {
                    showMemberScreen();
                } else if (handleNavigationItem(navigationButton, "fragment_member")) {
                    if (!FragmentUtil.isAlive(memberFragment)) {
                        memberFragment = new MemberFragment();
                        memberFragment.setListener(this);
                    }
                    bundle.putInt("MEMBER_ID", 1);
                    fVar = memberFragment;
                }
            } else if (!SessionPrefs.getInstance(appContext).getTokenCartPlus(this.appId).equals("")) {
                if (cartPlusPointFragment == null) {
                    cartPlusPointFragment = new CartPlusPointFragment();
                    cartPlusPointFragment.setListener(this);
                }
                // The progress view stays up until the token response arrives. The points screen
                // is shown from that response, not here.
                showProgress(true);
                if (appSettings.getBizPaletteStoreOn().equals("2")) {
                    requestCartPlusRefreshToken();
                } else {
                    requestCartPlusToken();
                }
            } else {
                if (cartPlusLoginFragment == null) {
                    cartPlusLoginFragment = new CartPlusLoginFragment();
                    cartPlusLoginFragment.setListener(this);
                }
                pushFragment(cartPlusLoginFragment, "MOVE_LOGIN_CART_PLUS");
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_STAMP) {
            if (handleNavigationItem(navigationButton, "fragment_stamp")) {
                if (stampFragment == null) {
                    stampFragment = new StampFragment();
                    stampFragment.setListener(this);
                }
                // The request flags are set before the request starts so that the response handler
                // can tell a menu-driven load from others. The fragment is shown from the
                // response, which is why fVar stays null here.
                isRequesting = true;
                busyFlag = true;
                showProgress(true);
                this.networkClient.startRequest("STAMP_REQUEST", this, null, null);
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_HISTORY) {
            if (handleNavigationItem(navigationButton, "fragment_history")) {
                if (historyFragment == null) {
                    historyFragment = new HistoryFragment();
                    historyFragment.setListener(this);
                }
                isRequesting = true;
                busyFlag = true;
                showProgress(true);
                this.networkClient.startRequest("TIMELINE_REQUEST", this, null, null);
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_NEWS) {
            if (handleNavigationItem(navigationButton, "fragment_news")) {
                if (newsFragment == null) {
                    newsFragment = new NewsFragment();
                    newsFragment.setListener(this);
                }
                isRequesting = true;
                busyFlag = true;
                showProgress(true);
                // The returned Resources is not used.
                getResources();
                this.networkClient.startRequest("NEWS_REQUEST", this, "apps_id=" + this.appId, null);
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_WEB) {
            if (handleWebNavigation(navigationButton, "fragment_web") && beaconDialogFragment != null) {
                dismissLoadingWithTimer();
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_FRIENDS) {
            if (handleNavigationItem(navigationButton, "fragment_introduce")) {
                if (introduceFragment == null) {
                    introduceFragment = new IntroduceFragment();
                    introduceFragment.setListener(this);
                }
                fVar = introduceFragment;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_COUPON) {
            if (handleNavigationItem(navigationButton, "fragment_coupon")) {
                if (couponFragment == null) {
                    couponFragment = new CouponFragment();
                    couponFragment.setListener(this);
                }
                isRequesting = true;
                busyFlag = true;
                showProgress(true);
                this.networkClient.startRequest("APPS_REQUEST_COUPON", this, null, "COUPON_REQUEST_IN_APP");
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_ACCESS) {
            if (handleNavigationItem(navigationButton, "fragment_access")) {
                bundle.putInt("INFO_ID", -1);
                AccessFragment accessFragment = new AccessFragment();
                fVar = accessFragment;
                accessFragment.setListener(this);
                replace = true;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_MENU) {
            if (handleNavigationItem(navigationButton, str)) {
                MenuFragment menuFragment = new MenuFragment();
                fVar = menuFragment;
                menuFragment.setListener(this);
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_SETTING) {
            if (handleNavigationItem(navigationButton, "fragment_setting")) {
                settingFragment = new SettingFragment();
                settingFragment.setListener(this);
                fVar = settingFragment;
                replace = true;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_MAIL) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.SEND");
            intent.setType("message/rfc822");
            intent.putExtra("android.intent.extra.EMAIL", new String[]{navigationButton.linkUrl});
            startActivity(intent);
            return;
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_TEL) {
            // The permission state is stored before the confirm dialog, so the dialog's answer can
            // tell whether the call permission still has to be asked for.
            callPermissionMissing = !hasPermissions(this, new String[]{"android.permission.CALL_PHONE"});
            showCallConfirm(navigationButton.linkUrl);
            return;
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_POINT) {
            // A stored auth token skips the point entry screen and fetches the point result
            // directly. An empty token shows the point entry screen.
            if (!SessionPrefs.getInstance(appContext).getAuthToken(this.appId).equals("")) {
                if (pointResultFragment == null) {
                    pointResultFragment = new PointResultFragment();
                    pointResultFragment.setListener(this);
                }
                showProgress(true);
                this.networkClient.startRequest("GET_POINT", this, null, "GET_POINT_RESULT");
            } else if (handleNavigationItem(navigationButton, "fragment point")) {
                if (pointFragment == null) {
                    pointFragment = new PointFragment();
                    pointFragment.setListener(this);
                }
                fVar = pointFragment;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_ZRMARKET) {
            // Cleared up front because this branch never pushes through fVar. Either a dispatched
            // action or a direct push follows.
            isNavigating = false;
            // A null or empty market token means the user is not signed in, so the market login is
            // shown.
            if (SessionPrefs.getInstance(this).getZuttorideMarketToken("token_" + this.appId) != null
                    && !SessionPrefs.getInstance(this).getZuttorideMarketToken("token_" + this.appId).isEmpty()) {
                Bundle bundle2 = new Bundle();
                bundle2.putBoolean("IS_UPDATE", true);
                dispatchAction("", "request_zuttoride_market_list", bundle2);
            } else {
                this.marketLoginFragment = new MarketLoginFragment();
                this.marketLoginFragment.setListener(this);
                pushFragment(this.marketLoginFragment, "fragment_zuttoride_market_login");
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_POINT_UNIVA) {
            // A stored Univa id fetches points in the background task. Without an id, the Univa
            // entry screen is shown.
            if (!SessionPrefs.getInstance(appContext).getIdPointUniva(this.appId).equals("")) {
                if (pointUnivaDetailFragment == null) {
                    pointUnivaDetailFragment = new PointUnivaDetailFragment();
                    pointUnivaDetailFragment.setListener(this);
                }
                new PointUnivaTask().execute(new String[]{AppConfig.getInstance().getClientIdUniva(),
                        SessionPrefs.getInstance(appContext).getIdPointUniva(this.appId)});
            } else if (handleNavigationItem(navigationButton, "fragment point")) {
                if (pointUnivaFragment == null) {
                    pointUnivaFragment = new PointUnivaFragment();
                    pointUnivaFragment.setListener(this);
                }
                fVar = pointUnivaFragment;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_SEARCH) {
            if (handleNavigationItem(navigationButton, "fragment_category")) {
                if (useShopSearch) {
                    MainSearchShopFragment mainSearchShopFragment = new MainSearchShopFragment();
                    fVar = mainSearchShopFragment;
                    mainSearchShopFragment.setListener(this);
                } else {
                    CategoryFragment categoryFragment = new CategoryFragment();
                    fVar = categoryFragment;
                    categoryFragment.setListener(this);
                }
                replace = true;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_TICKET) {
            if (handleNavigationItem(navigationButton, "fragment_ticket_list")) {
                ticketListFragment = new TicketListFragment();
                ticketListFragment.setListener(this);
                ticketListFragment.fromMenu = true;
                isRequesting = true;
                busyFlag = true;
                showProgress(true);
                this.networkClient.startRequest("TICKET_REQUEST", this, null, null);
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_FUTUREPAY) {
            if (handleNavigationItem(navigationButton, "fragment_futurepay_detail")) {
                // FuturePay registration needs both id and token. With both present, a saved card
                // leads to the detail screen. Without a saved card, the top screen opens and is
                // told whether this is a fresh install.
                if (userProfile.getFuturePayId() != null && userProfile.getFuturePayId().length() != 0
                        && userProfile.getFuturePayToken() != null && userProfile.getFuturePayToken().length() != 0) {
                    if (userProfile.getFuturePayCard() != null && userProfile.getFuturePayCard().length() != 0) {
                        FuturePayDetailFragment detailFragment = new FuturePayDetailFragment();
                        fVar = detailFragment;
                        detailFragment.setListener(this);
                    } else {
                        FuturePayTopFragment topPayFragment = new FuturePayTopFragment();
                        fVar = topPayFragment;
                        topPayFragment.setListener(this);
                        bundle.putBoolean("INSTALL", isFreshInstall);
                    }
                } else {
                    if (futurePayRegistrationFragment == null) {
                        futurePayRegistrationFragment = new FuturePayRegistrationFragment();
                        futurePayRegistrationFragment.setListener(this);
                    }
                    fVar = futurePayRegistrationFragment;
                }
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_OPENAPP) {
            // linkUrl must have the form "package:second part". Without a colon, split[1] is out
            // of range.
            String[] split = navigationButton.linkUrl.split(":");
            if (isAppInstalled(split[0], split[1])) {
                try {
                    startActivity(getPackageManager().getLaunchIntentForPackage(split[0]));
                } catch (Exception e) {
                    // the app could not be launched; stay on the current screen
                }
            } else {
                // When the app is not installed, the store page for the package before the colon
                // is opened instead.
                startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse("https://play.google.com/store/apps/details?id=" + split[0])));
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_DRAWER) {
            if (drawerLayout.g(3)) {
                drawerLayout.f(3);
            } else {
                drawerLayout.e(3);
            }
            // The drawer button never changes the fragment stack, so it returns early after
            // resetting the back flag.
            clearBackFlag();
            return;
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_WEB_SELECTED) {
            if (handleNavigationItem(navigationButton, "fragment_choice")) {
                ChoiceFragment choiceFragment = new ChoiceFragment();
                fVar = choiceFragment;
                choiceFragment.setListener(this);
                // Both choice targets share ChoiceFragment. CHOICE_ID 1 is web and 2 is access.
                bundle.putInt("CHOICE_ID", 1);
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_ACCESS_SELECTED) {
            if (handleNavigationItem(navigationButton, "fragment_choice")) {
                ChoiceFragment choiceFragment = new ChoiceFragment();
                fVar = choiceFragment;
                choiceFragment.setListener(this);
                bundle.putInt("CHOICE_ID", 2);
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_MEACA) {
            if (handleNavigationItem(navigationButton, "fragment_member_card")) {
                memberCardFragment = new MemberCardFragment();
                memberCardFragment.setListener(this);
                fVar = memberCardFragment;
            }
            // The user request is sent even when handleNavigationItem refuses the screen.
            this.networkClient.startRequest("USER_REQUEST", this, null, "UPDATE_LANGUAGE");
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_A2W) {
            if (handleNavigationItem(navigationButton, str)) {
                // The a2w URL depends on the isA2w976 flag.
                if (isA2w976) {
                    bundle.putString("MOVE_URL", this.resources.getString(R.string.a2w_url_976));
                } else {
                    bundle.putString("MOVE_URL", this.resources.getString(R.string.zuttoride_a2w_url));
                }
                webFragment = new WebFragment();
                webFragment.setArguments(bundle);
                webFragment.setListener(this);
                fVar = webFragment;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_M2W) {
            if (handleNavigationItem(navigationButton, str)) {
                bundle.putString("MOVE_URL", this.resources.getString(R.string.zuttoride_m2w_url));
                webFragment = new WebFragment();
                webFragment.setArguments(bundle);
                webFragment.setListener(this);
                fVar = webFragment;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_ROADSERVICE) {
            if (handleNavigationItem(navigationButton, str)) {
                roadServiceFragment = new RoadServiceFragment();
                roadServiceFragment.setListener(this);
                fVar = roadServiceFragment;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_M1M
                || navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_ZUTTORIDE
                || navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_UMEDIA_LOAD_SERVICE) {
            if (handleNavigationItem(navigationButton, str)) {
                loadServiceFragment = new LoadServiceFragment();
                loadServiceFragment.setListener(this);
                fVar = loadServiceFragment;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_M2M
                || navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_UMEDIA_LOGIN) {
            if (handleNavigationItem(navigationButton, str)) {
                // Cars from an earlier member lookup are cleared before any new member info
                // arrives.
                memberCarStore.clear();
                String[] split2 = SessionPrefs.getInstance(appContext).getArrayUser().split(",");
                // String.split never returns an empty array for an empty string. "" gives [""],
                // which has length 1 and goes to the loop with an empty user key. Length 0 only
                // happens when the string is made of commas alone, such as ",,".
                if (split2.length == 0) {
                    memberLoginFragment = new MemberLoginFragment();
                    memberLoginFragment.setArguments(bundle);
                    memberLoginFragment.setListener(this);
                    pushFragment(memberLoginFragment, "fragment_zuttoride_member_login");
                } else {
                    for (int i = 0; i < split2.length; i++) {
                        String str2 = split2[i];
                        String zuttorideToken = SessionPrefs.getInstance(appContext).getZuttorideToken(str2);
                        if (zuttorideToken.equals("")) {
                            hasMemberToken = false;
                            memberCarListShown = false;
                            bundle.putBoolean("ICON_MENU", true);
                            memberLoginFragment = new MemberLoginFragment();
                            memberLoginFragment.setArguments(bundle);
                            memberLoginFragment.setListener(this);
                            pushFragment(memberLoginFragment, "fragment_zuttoride_member_login");
                        } else {
                            hasMemberToken = true;
                            showProgress(true);
                            // The token and mobile number go in as an extra query string. The
                            // Umedia app uses its own member-info request.
                            String str3 = "&token=" + zuttorideToken + "&mobile_number=" + userProfile.getMobileNumber();
                            if (isUmediaApp) {
                                this.networkClient.startRequest("UMEDIA_MEMBER_INFO", this, str3, null);
                            } else {
                                this.networkClient.startRequest("ZUTTORIDE_MEMBER_INFO", this, str3, null);
                            }
                        }
                    }
                    // Runs 1000 ms after the loop and reads hasMemberToken at that moment. Each
                    // user in the loop overwrites the flag, so the last user decides. For "a,b",
                    // where a has a token and b has none, the flag ends up false: only the login
                    // screen is pushed and no car list appears.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (RootActivityImpl.this.hasMemberToken) {
                                if (RootActivityImpl.this.listMemberCarFragment == null) {
                                    RootActivityImpl.this.listMemberCarFragment = new ListMemberCarFragment();
                                    RootActivityImpl.this.listMemberCarFragment.setArguments(bundle);
                                    RootActivityImpl.this.listMemberCarFragment.setListener(RootActivityImpl.this);
                                }
                                RootActivityImpl.this.pushFragment(RootActivityImpl.this.listMemberCarFragment,
                                        "fragment_list_member_car");
                            }
                        }
                    }, 1000L);
                }
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_M3M) {
            // Unlike MOVE_STAMP, this target does not ask handleNavigationItem and does not set
            // busyFlag.
            if (stampFragment == null) {
                stampFragment = new StampFragment();
                stampFragment.setListener(this);
            }
            isRequesting = true;
            showProgress(true);
            requestFeature("stamp");
            this.networkClient.startRequest("STAMP_REQUEST", this, null, null);
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_M4M) {
            if (handleNavigationItem(navigationButton, str)) {
                bundle.putString("MOVE_URL", this.resources.getString(R.string.zuttoride_column_url));
                webFragment = new WebFragment();
                webFragment.setArguments(bundle);
                webFragment.setListener(this);
                fVar = webFragment;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_M5M) {
            if (handleNavigationItem(navigationButton, str)) {
                newsFragment = new NewsFragment();
                newsFragment.setListener(this);
                showProgress(true);
                isRequesting = true;
                this.networkClient.startRequest("NEWS_REQUEST", this, "apps_id=" + this.appId, null);
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_C2M) {
            if (handleNavigationItem(navigationButton, str)) {
                MenuFragment menuFragment = new MenuFragment();
                fVar = menuFragment;
                menuFragment.setListener(this);
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_MEACA) {
            // never reached: MOVE_MEACA is already handled above
            if (getCurrentTag().equals("MOVE_MEMBER") || getCurrentTag().equals("fragment_member")) {
                fragmentManager.b();
                return;
            }
            if (handleNavigationItem(navigationButton, "fragment_member_card")) {
                if (memberCardFragment == null) {
                    memberCardFragment = new MemberCardFragment();
                    memberCardFragment.setListener(this);
                }
                bundle.putInt("MEMBER_ID", 1);
                fVar = memberCardFragment;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_AD) {
            // && binds tighter than ||. The category screen is shown when the shop list is null or
            // empty, or when no shop has an extension1 value. Only otherwise is findShopValue's
            // result known to be non-null below.
            if (shopListData.getShops() != null && shopListData.getShops().size() == 0
                    || shopListData.getShops() == null || findShopValue("extension1") == null) {
                if (handleNavigationItem(navigationButton, "fragment_category")) {
                    // The bundle holds no shop_id yet, so Bundle.getInt returns 0 and shop_id is
                    // stored as 0.
                    bundle.putInt("shop_id", bundle.getInt("shop_id"));
                    bundle.putBoolean("memberToShop", false);
                    CategoryFragment categoryFragment = new CategoryFragment();
                    fVar = categoryFragment;
                    categoryFragment.setArguments(bundle);
                    categoryFragment.setListener(this);
                    replace = true;
                }
            } else {
                String findShopValue = findShopValue("extension1");
                // Any value other than "MULTI" is taken as a URL. It replaces the button's link
                // and is opened by openMoveUrl at the end with both navigation buttons hidden
                // (-1). "MULTI" shows the favorite list instead.
                if (!findShopValue.equals("MULTI")) {
                    navigationButton.linkUrl = findShopValue;
                    bundle.putString("ACCESS", "1");
                    bundle.putInt("LEFT_NAVIGATION", -1);
                    bundle.putInt("RIGHT_NAVIGATION", -1);
                } else if (handleNavigationItem(navigationButton, "fragment_ctc_favorite")) {
                    favoriteFragment = new CtcFavoriteFragment();
                    favoriteFragment.setListener(this);
                    bundle.putBoolean("isAD", true);
                    fVar = favoriteFragment;
                }
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_MYPAGE) {
            if (handleNavigationItem(navigationButton, "fragment_ctc_mypage")) {
                myPageFragment = new MyPageFragment();
                myPageFragment.setListener(this);
                bundle.putBoolean("isRegist", false);
                fVar = myPageFragment;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_APILINK) {
            // Only marks the bundle; the button's link is then opened by openMoveUrl below.
            bundle.putInt("IS_APILINK", 1);
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_SHOPCODE) {
            showMyCarScreen();
            // The shop screen count goes up even when no list screen is shown.
            shopScreenCount++;
            if (isOmiseApp) {
                if (handleNavigationItem(navigationButton, "fragment_my_list_shop")) {
                    if (omiseMyListShopFragment == null) {
                        omiseMyListShopFragment = new jp.gartador.bacchus.fragment.omise.MyListShopFragment();
                        omiseMyListShopFragment.setListener(this);
                    }
                    isShopListMode = true;
                    fVar = omiseMyListShopFragment;
                }
            } else if (isWagamachiApp && handleNavigationItem(navigationButton, "fragment_my_list_shop_wagamachi")) {
                if (wagamachiMyListShopFragment == null) {
                    wagamachiMyListShopFragment = new jp.gartador.bacchus.fragment.wagamachi.MyListShopFragment();
                    wagamachiMyListShopFragment.setListener(this);
                }
                isShopListMode = true;
                fVar = wagamachiMyListShopFragment;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_OMISEAPP) {
            if (handleNavigationItem(navigationButton, "fragment_app_search_omise")) {
                if (omiseAppSearchFragment == null) {
                    omiseAppSearchFragment = new jp.gartador.bacchus.fragment.appsearch.AppSearchFragment();
                    omiseAppSearchFragment.setListener(this);
                }
                isShopListMode = true;
                fromAppSearch = true;
                fVar = omiseAppSearchFragment;
                shopScreenCount++;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_OMISE_SEARCH) {
            showMyCarScreen();
            if (handleNavigationItem(navigationButton, "fragment_omise_search_top")) {
                if (omiseSearchTopFragment == null) {
                    // The search top fragment is created once. useCustomSearch is read only on
                    // first creation, so a later change of the flag has no effect until the field
                    // is cleared.
                    omiseSearchTopFragment = useCustomSearch ? new CustomSearchTopFragment()
                            : new OmiseSearchTopFragment();
                    omiseSearchTopFragment.setListener(this);
                }
                OmiseSearchTopFragment searchTopFragment = omiseSearchTopFragment;
                fVar = searchTopFragment;
                // Skips the fragment's own setup on this entry.
                searchTopFragment.needsSetup = false;
                isShopListMode = true;
                fromAppSearch = true;
                searchInitialized = false;
                shopScreenCount++;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_APPLE_CAR) {
            showMyCarScreen();
            if (handleNavigationItem(navigationButton, "fragment_apple_car_top")) {
                if (appleCarTopFragment == null) {
                    appleCarTopFragment = new AppleCarTopFragment();
                    appleCarTopFragment.setListener(this);
                }
                isShopListMode = true;
                fromAppSearch = true;
                searchInitialized = false;
                fVar = appleCarTopFragment;
                shopScreenCount++;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_C2W) {
            openMoveUrl(this.resources.getString(R.string.c2w_url_976), bundle);
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_MYCARDATA
                || navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_GNOTE) {
            if (handleNavigationItem(navigationButton, str)) {
                String userMycar = SessionPrefs.getInstance(getApplicationContext()).getUserMycar();
                // An empty string or "{}" means no car login is stored.
                if (userMycar.length() <= 0 || userMycar.equals("{}")) {
                    if (myCarLoginFragment == null) {
                        myCarLoginFragment = new MyCarLoginFragment();
                        myCarLoginFragment.setListener(this);
                    }
                    fVar = myCarLoginFragment;
                } else {
                    sendMyCarRequest("MYCAR_GET_INFO_CAR_LOGINED", (String) null);
                }
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_LOGOUT_GNOTE) {
            if (handleNavigationItem(navigationButton, str)) {
                String userMycar2 = SessionPrefs.getInstance(getApplicationContext()).getUserMycar();
                // The list is refreshed from position 0 only when car data is stored.
                if (userMycar2.length() > 0 && !userMycar2.equals("{}")) {
                    bundle.putInt("position", 0);
                    dispatchAction("", "MYCAR_UPDATE_LIST", bundle);
                }
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_MAIL_HAKUJU) {
            if (handleNavigationItem(navigationButton, str)) {
                // Cleared before navigateTo so that the nested navigation is not blocked by the
                // guard above.
                isNavigating = false;
                navigateTo(str, "move_contact_hakuju", (Object) null);
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_H2HAKUJU) {
            if (handleNavigationItem(navigationButton, str)) {
                // An empty Hakuju token shows the login. Otherwise the points are requested
                // through a dispatched action.
                if (SessionPrefs.getInstance(this).getHakujuToken("token_" + this.appId).equals("")) {
                    if (loginHakujuFragment == null) {
                        loginHakujuFragment = new LoginHakujuFragment();
                        loginHakujuFragment.setListener(this);
                    }
                    fVar = loginHakujuFragment;
                } else {
                    bundle.putString("type_hakuju", "GET_POINT");
                    dispatchAction("", "request_hakuju_get_point", bundle);
                }
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_W2S) {
            if (handleNavigationItem(navigationButton, str)) {
                if (stampFragment == null) {
                    stampFragment = new StampFragment();
                    stampFragment.setListener(this);
                }
                isRequesting = true;
                busyFlag = true;
                showProgress(true);
                this.networkClient.startRequest("STAMP_REQUEST", this, null, null);
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_WAGAMACHIAPP) {
            if (handleNavigationItem(navigationButton, "fragment_app_search_wagamachi")) {
                if (wagamachiAppSearchFragment == null) {
                    wagamachiAppSearchFragment = new jp.gartador.bacchus.fragment.appsearch.AppSearchFragment();
                    wagamachiAppSearchFragment.setListener(this);
                }
                isShopListMode = true;
                fromAppSearch = true;
                fVar = wagamachiAppSearchFragment;
                shopScreenCount++;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_SHOPNEWS) {
            // Same rule as the MOVE_AD branch, but keyed on extension2. The isAD flag is false
            // here so the favorite screen can tell the two apart.
            if (shopListData.getShops() != null && shopListData.getShops().size() == 0
                    || shopListData.getShops() == null || findShopValue("extension2") == null) {
                if (handleNavigationItem(navigationButton, "fragment_category")) {
                    bundle.putInt("shop_id", bundle.getInt("shop_id"));
                    bundle.putBoolean("memberToShop", false);
                    CategoryFragment categoryFragment = new CategoryFragment();
                    fVar = categoryFragment;
                    categoryFragment.setArguments(bundle);
                    categoryFragment.setListener(this);
                    replace = true;
                }
            } else {
                String findShopValue2 = findShopValue("extension2");
                if (!findShopValue2.equals("MULTI")) {
                    navigationButton.linkUrl = findShopValue2;
                    bundle.putString("ACCESS", "1");
                    bundle.putInt("LEFT_NAVIGATION", -1);
                    bundle.putInt("RIGHT_NAVIGATION", -1);
                } else if (handleNavigationItem(navigationButton, "fragment_ctc_favorite")) {
                    favoriteFragment = new CtcFavoriteFragment();
                    favoriteFragment.setListener(this);
                    bundle.putBoolean("isAD", false);
                    fVar = favoriteFragment;
                }
            }
        }

        // Many fragments are kept and reused. Arguments are replaced only while the fragment is
        // not visible, because setArguments on an attached, visible fragment is not allowed by the
        // fragment library.
        if (fVar != null) {
            if (!fVar.isVisible()) {
                fVar.setArguments(bundle);
            }
            // The move target's enum name becomes the back-stack tag, so the same screen always
            // gets the same tag.
            String name = navigationButton.moveTarget.name();
            if (replace) {
                replaceFragment(fVar, name, false, true);
            } else {
                pushFragment(fVar, name);
            }
        } else {
            // no fragment to show: open the link of the button, or just reset the back flag
            if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_WEB) {
                // A web link containing any configured point URL key is redirected to the Univa
                // point screen. This happens only while no Univa id is stored. Once an id exists,
                // the link opens normally.
                if (pointSettings.pointUrlKeys != null) {
                    int length = pointSettings.pointUrlKeys.length();
                    for (int i2 = 0; i2 < length; i2++) {
                        String string;
                        try {
                            string = pointSettings.pointUrlKeys.getString(i2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            string = null;
                        }
                        if (navigationButton.linkUrl.contains(string)
                                && SessionPrefs.getInstance(appContext).getIdPointUniva(this.appId).equals("")) {
                            isNavigating = false;
                            // Records whether the link points at the Univa detail page, so that
                            // the point screen can open that page after sign-in.
                            if (navigationButton.linkUrl.contains(univaDetailUrl)) {
                                openUnivaDetail = true;
                            } else {
                                openUnivaDetail = false;
                            }
                            navigateTo("", "move_point_univa", (Object) null);
                            return;
                        }
                    }
                }
                // Sanai Oil store links first need the user's status. requestUserStatus takes
                // over, and the link is not opened here.
                if (isSanaiOilApp && navigationButton.linkUrl != null && navigationButton.linkUrl
                        .contains(getResources().getString(R.string.sanaioil_url_store_query))) {
                    requestUserStatus(navigationButton.linkUrl, bundle);
                    return;
                }
            } else if ((navigationButton.moveTarget != NavigationButton.MoveTarget.MOVE_AD
                    || navigationButton.linkUrl == null || navigationButton.linkUrl.length() <= 0)
                    && (navigationButton.moveTarget != NavigationButton.MoveTarget.MOVE_SHOPNEWS
                    || navigationButton.linkUrl == null || navigationButton.linkUrl.length() <= 0)
                    && navigationButton.moveTarget != NavigationButton.MoveTarget.MOVE_APILINK) {
                if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_OPENWEB) {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse(navigationButton.linkUrl)));
                    return;
                }
                clearBackFlag();
                return;
            }
            openMoveUrl(navigationButton.linkUrl, bundle);
        }
    }
}
