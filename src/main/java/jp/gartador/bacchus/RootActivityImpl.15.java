package jp.gartador.bacchus;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.util.List;

import jp.gartador.bacchus.beacon.BeaconCallbacks;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.FragmentUtils;
import jp.gartador.bacchus.model.AppConfig2;
import jp.gartador.bacchus.model.AppSettings;
import jp.gartador.bacchus.model.AppsConfig;
import jp.gartador.bacchus.model.BeaconDataManager;
import jp.gartador.bacchus.model.CarData;
import jp.gartador.bacchus.model.DemoShopRecord;
import jp.gartador.bacchus.model.MemberInfo;
import jp.gartador.bacchus.model.MemberInfo2;
import jp.gartador.bacchus.model.ReserveInfo;
import jp.gartador.bacchus.model.ShopCategory;
import jp.gartador.bacchus.model.ShopInfoData;
import jp.gartador.bacchus.model.TimelineList;
import jp.gartador.bacchus.fragment.CategoryFragment;
import jp.gartador.bacchus.fragment.CouponDetailFragment;
import jp.gartador.bacchus.fragment.CouponListFragment;
import jp.gartador.bacchus.fragment.FooterFragment;
import jp.gartador.bacchus.fragment.GuideFragment;
import jp.gartador.bacchus.fragment.HistoryFragment;
import jp.gartador.bacchus.fragment.IntroduceFragment;
import jp.gartador.bacchus.fragment.MemberAttributeFragment;
import jp.gartador.bacchus.fragment.MemberCardFragment;
import jp.gartador.bacchus.fragment.MemberCardFragment2;
import jp.gartador.bacchus.fragment.MemberCardNewFragment;
import jp.gartador.bacchus.fragment.NewsDetailFragment;
import jp.gartador.bacchus.fragment.NewsFragment;
import jp.gartador.bacchus.fragment.NewsListFragment;
import jp.gartador.bacchus.fragment.PointDetailFragment;
import jp.gartador.bacchus.fragment.PointFragment;
import jp.gartador.bacchus.fragment.ShopMemberFragment;
import jp.gartador.bacchus.network.api.ApiRequest;
import jp.gartador.bacchus.network.api.AppVersionChecker;
import jp.gartador.bacchus.network.api.NetworkClient;
import jp.gartador.bacchus.storage.SessionPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RootActivityImpl extends FragmentActivity implements SensorEventListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, BeaconCallbacks.BeaconListener,
        AbstractCommonFragment.FragmentCallback,
        jp.gartador.bacchus.fragment.BeaconDialogFragment.DismissListener, NetworkClient.ResponseListener,
        ApiRequest.Callback {

    public static boolean analyticsEnabled;
    public static AppsConfig appConfig;
    public static MemberInfo2 memberInfo;
    public static MemberInfo2 registeredUserData;
    public static TimelineList connectionManager;
    public static int timeoutMillis = 30000;
    public static ReserveInfo mailSettings = new ReserveInfo();
    public static ShopInfoData favoriteStore = new ShopInfoData();
    public static ShopCategory beaconManager = new ShopCategory();
    public static MemberInfo analyticsTracker = new MemberInfo();
    public static AppSettings appSettings = new AppSettings();
    public static AppSettings appSettings2 = new AppSettings();
    public static AppConfig2 appConfig2 = new AppConfig2();
    public static BeaconDataManager cartHolder = new BeaconDataManager();
    public boolean isStartupDone;
    public boolean isMenuOpened;
    public boolean isDialogShown;
    public String pushMessage;
    public boolean isMultiShop;
    public jp.gartador.bacchus.fragment.registration.RegistrationChangeFragment registrationChangeFragment;
    public jp.gartador.bacchus.fragment.appsearch.MyListShopFragment myListShopFragment;
    public jp.gartador.bacchus.fragment.wagamachi.WagamachiMyListShopFragment wagamachiMyListShopFragment;
    public jp.gartador.bacchus.fragment.appsearch.EditShopFragment editShopFragment;
    public jp.gartador.bacchus.fragment.wagamachi.WagamachiEditShopFragment wagamachiEditShopFragment;
    public jp.gartador.bacchus.fragment.omisesearch.OmiseSearchDetailFragment omiseSearchDetailFragment;
    public jp.gartador.bacchus.fragment.bikeshop.BikeShopLoadServiceFragment bikeShopLoadServiceFragment;
    public jp.gartador.bacchus.fragment.carshop.CarShopTopFragment carShopTopFragment;
    public jp.gartador.bacchus.fragment.carshop.CarShopMapFragment carShopMapFragment;
    public jp.gartador.bacchus.fragment.carshop.CarShopAdvancedSearchFragment carShopAdvancedSearchFragment;
    public jp.gartador.bacchus.fragment.carshop.CarShopEditShopFragment carShopEditShopFragment;
    public jp.gartador.bacchus.fragment.carshop.CarShopListShopFragment carShopListShopFragment;
    public jp.gartador.bacchus.fragment.roadservice.RoadServiceMapFragment commonRoadServiceFragment;
    public jp.gartador.bacchus.fragment.roadservice.RoadServiceInputFragment commonRoadServiceInputFragment;
    public jp.gartador.bacchus.fragment.roadservice.LoadServiceFragment commonLoadServiceFragment;
    public jp.gartador.bacchus.fragment.market.MarketLoginFragment marketLoginFragment;
    public jp.gartador.bacchus.fragment.mybike.MyBikeFragment myBikeFragment;
    public jp.gartador.bacchus.fragment.market.MarketMaintenanceHistoryFragment marketMaintenanceHistoryFragment;
    public jp.gartador.bacchus.fragment.partnerpoint.PartnerPointFragment partnerPointFragment;
    public jp.gartador.bacchus.fragment.cartplus.CartPlusLoginFragment cartPlusLoginFragment;
    public jp.gartador.bacchus.fragment.cartplus.CartPlusDetailsFragment cartPlusDetailsFragment;
    public jp.gartador.bacchus.fragment.pointcard.PointCardLoginFragment pointCardLoginFragment;
    public jp.gartador.bacchus.fragment.pointcard.PointCardFragment pointCardFragment;
    public jp.gartador.bacchus.fragment.registration.RegistrationFormFragment registrationFormFragment;
    public jp.gartador.bacchus.fragment.appsearch.AppSearchFragment appSearchFragment;
    public jp.gartador.bacchus.fragment.wagamachi.WagamachiAppSearchFragment wagamachiAppSearchFragment;
    public MemberCardNewFragment memberFragment;
    public IntroduceFragment introduceFragment;
    public jp.gartador.bacchus.fragment.SettingFragment settingFragment;
    public jp.gartador.bacchus.fragment.ShopDetailFragment shopDetailFragment;
    public FooterFragment footerFragment;
    public jp.gartador.bacchus.fragment.WebFragment webFragment;
    public jp.gartador.bacchus.fragment.membercard.MemberWebFragment memberWebFragment;
    public PointFragment pointFragment;
    public PointDetailFragment pointDetailFragment;
    public jp.gartador.bacchus.fragment.membercard.RoadServiceMapFragment roadServiceFragment;
    public jp.gartador.bacchus.fragment.membercard.RoadServiceInputFragment roadServiceInputFragment;
    public jp.gartador.bacchus.fragment.membercard.MemberLoginFragment memberLoginFragment;
    public jp.gartador.bacchus.fragment.membercard.ListMemberCardFragment listMemberCarFragment;
    public jp.gartador.bacchus.fragment.membercard.MemberCardMenuFragment memberCardMenuFragment;
    public jp.gartador.bacchus.fragment.mycar.MyCarMaintenanceHistoryFragment myCarMaintenanceHistoryFragment;
    public jp.gartador.bacchus.fragment.mycar.MyCarDataFragment myCarDataFragment;
    public jp.gartador.bacchus.fragment.shopdetails.OmiseSearchTopFragment omiseSearchTopFragment;
    public jp.gartador.bacchus.fragment.shopdetails.OmiseSearchMapFragment omiseSearchMapFragment;
    public jp.gartador.bacchus.fragment.omisesearch.OmiseSearchAdvancedSearchFragment omiseSearchAdvancedSearchFragment;
    public jp.gartador.bacchus.fragment.omisesearch.OmiseSearchEditShopFragment omiseSearchEditShopFragment;
    public jp.gartador.bacchus.fragment.omisesearch.OmiseSearchListShopFragment omiseSearchListShopFragment;
    public boolean isInstalled;
    public jp.gartador.bacchus.fragment.pointcard.PointCardHistoryFragment pointCardHistoryFragment;
    public jp.gartador.bacchus.fragment.pointcard.PointCardRegisterFragment pointCardRegisterFragment;
    public jp.gartador.bacchus.fragment.pointcard.PointCardConfirmRegisterFragment pointCardConfirmRegisterFragment;
    public jp.gartador.bacchus.fragment.pointcard.PointCardRegisterCompleteFragment pointCardRegisterCompleteFragment;
    public jp.gartador.bacchus.fragment.smsauth.SmsTutorialFragment smsTutorialFragment;
    public jp.gartador.bacchus.fragment.smsauth.SmsTelFragment smsTelFragment;
    public jp.gartador.bacchus.fragment.sanaioil.SmsCodeFragment smsCodeFragment;
    public jp.gartador.bacchus.fragment.sanaioil.SmsCompleteFragment smsCompleteFragment;
    public NetworkClient apiRequester;
    public String appId;
    boolean useShopAccess;
    private AppVersionChecker appVersionInfo;
    private CouponDetailFragment couponDetailFragment;
    private jp.gartador.bacchus.fragment.BeaconDialogFragment beaconDialogFragment;
    private jp.gartador.bacchus.fragment.ticket.TicketDetailFragment ticketDetailFragment;
    private jp.gartador.bacchus.fragment.ticket.OnetimeTicketDetailFragment onetimeTicketDetailFragment;
    private jp.gartador.bacchus.fragment.futurepay.FuturePayRegistFragment futurePayRegistFragment;
    private CouponListFragment couponFragment2;
    private jp.gartador.bacchus.fragment.membercard.LoadServiceFragment loadServiceFragment;
    private jp.gartador.bacchus.fragment.mycar.MyCarLoginFragment myCarLoginFragment;
    private Context appContext;
    Resources resources;
    private FragmentManager fragmentManager;
    int backStackDepth;

    @Override
    public void logEvent(String tag, String tag2, Object obj) {
        if (appContext == null) {
            appContext = this;
        }
        // 画面遷移中は多重に遷移させない
        if (isTransitioning) {
            return;
        }
        // Set before any branch runs, so a second event that arrives during a transition is
        // dropped at the check above. Branches that open no screen clear it again themselves;
        // otherwise later events would be ignored.
        isTransitioning = true;

        if (timelineFragment != null) {
            timelineFragment = null;
        }

        try {
            hideKeyboard(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 戻る処理の場合
        if (tag2.equals("move_back")) {
            String id = (String) obj;
            // Flag 0 pops every entry above the back-stack entry named id but keeps that entry, so
            // the screen registered under id becomes visible again.
            getSupportFragmentManager().popBackStack(id, 0);

            clearBackFlag();

        } else if (tag.equals("FooterFragment")) {
            // Index of the most recently attached fragment. This assumes at least one fragment is
            // attached: with an empty list the index is -1 and get throws.
            int index = fragmentManager.getFragments().size() - 1;

            Fragment fragment = fragmentManager.getFragments().get(index);

            if (fragment != null) {
                if (!fragment.getTag().equals("fragment_top")) {
                    // The footer always leads back to the top screen. Popping with flag 0 keeps
                    // the "fragment_top" entry itself, so the top screen stays on the stack.
                    getSupportFragmentManager().popBackStack("fragment_top", 0);
                } else {
                    clearBackFlag();
                }
            }
        }

        if (tag2.equals("move_app_omise")) {
            appSearchFragment = new jp.gartador.bacchus.fragment.appsearch.AppSearchFragment();
            appSearchFragment.setListener(this);
            replaceFragment(appSearchFragment, "fragment_app_search_omise", false, true);
        } else if (tag2.equals("move_list_shop")) {
            listShopFragment = new jp.gartador.bacchus.fragment.appsearch.ListShopFragment();
            listShopFragment.setListener(this);
            // 拡張パラメタを設定
            listShopFragment.setArguments((Bundle) obj);

            addFragment(listShopFragment, "fragment_list_shop", false, true);
            needsShopListReload = false;
        } else if (tag2.equals("move_my_list_shop")) {
            fetchMemberStatus();
            myListShopFragment = new jp.gartador.bacchus.fragment.appsearch.MyListShopFragment();
            myListShopFragment.setListener(this);

            addFragment(myListShopFragment, "fragment_my_list_shop", false, true);
        } else if (tag2.equals("move_edit_shop")) {
            editShopFragment = new jp.gartador.bacchus.fragment.appsearch.EditShopFragment();
            editShopFragment.setListener(this);

            addFragment(editShopFragment, "fragment_edit_shop", false, true);
        } else if (tag2.equals("move_app_wagamachi")) {
            wagamachiAppSearchFragment = new jp.gartador.bacchus.fragment.wagamachi.WagamachiAppSearchFragment();
            wagamachiAppSearchFragment.setListener(this);
            replaceFragment(wagamachiAppSearchFragment, "fragment_app_search_wagamachi", false, true);
        } else if (tag2.equals("move_list_shop_wagamachi")) {
            wagamachiListShopFragment = new jp.gartador.bacchus.fragment.wagamachi.WagamachiListShopFragment();
            wagamachiListShopFragment.setListener(this);

            // 拡張パラメタを設定
            wagamachiListShopFragment.setArguments((Bundle) obj);
            addFragment(wagamachiListShopFragment, "fragment_list_shop_wagamachi", false, true);
            needsShopListReload = false;
        } else if (tag2.equals("move_my_list_shop_wagamachi")) {
            fetchMemberStatus();
            wagamachiMyListShopFragment = new jp.gartador.bacchus.fragment.wagamachi.WagamachiMyListShopFragment();
            wagamachiMyListShopFragment.setListener(this);

            addFragment(wagamachiMyListShopFragment, "fragment_my_list_shop_wagamachi", false, true);
        } else if (tag2.equals("move_edit_shop_wagamachi")) {
            wagamachiEditShopFragment = new jp.gartador.bacchus.fragment.wagamachi.WagamachiEditShopFragment();
            wagamachiEditShopFragment.setListener(this);

            addFragment(wagamachiEditShopFragment, "fragment_edit_shop_wagamachi", false, true);
        } else if (tag2.equals("move_registration")) {
            // ログイン済の場合、登録変更
            if (isActive) {
                registrationChangeFragment = new jp.gartador.bacchus.fragment.registration.RegistrationChangeFragment();
                registrationChangeFragment.setListener(this);
                replaceFragment(registrationChangeFragment, "fragment_regist_user", false, true);
            } else {
                registrationFormFragment = new jp.gartador.bacchus.fragment.registration.RegistrationFormFragment();
                registrationFormFragment.setListener(this);
                replaceFragment(registrationFormFragment, "fragment_regist_user", false, true);
            }
        } else if (tag2.equals("move_transfer")) {
            transferFragment = new jp.gartador.bacchus.fragment.transfer.TransferFragment();
            transferFragment.setListener(this);
            replaceFragment(transferFragment, "fragment_transfer", false, true);
        } else if (tag2.equals("move_omise_search_app")) {
            fetchMemberStatus();

            if (omiseSearchTopFragment == null) {
                if (isBikeShopMode) {
                    omiseSearchTopFragment = new jp.gartador.bacchus.fragment.bikeshop.BikeShopOmiseSearchTopFragment();
                } else {
                    omiseSearchTopFragment = new jp.gartador.bacchus.fragment.shopdetails.OmiseSearchTopFragment();
                }
                // リスナーを設定
                omiseSearchTopFragment.setListener(this);
            }

            replaceFragment(omiseSearchTopFragment, "fragment_omise_search_top");
        } else if (tag2.equals("move_apple_car_app")) {
            fetchMemberStatus();
            if (carShopTopFragment == null) {
                carShopTopFragment = new jp.gartador.bacchus.fragment.carshop.CarShopTopFragment();
                carShopTopFragment.setListener(this);
            }
            replaceFragment(carShopTopFragment, "fragment_apple_car_top");
        } else if (tag2.equals("move_list_shop_omise_search")) {
            if (isBikeShopMode) {
                omiseSearchListShopFragment = new jp.gartador.bacchus.fragment.bikeshop.BikeShopListShopFragment();
            } else {
                omiseSearchListShopFragment = new jp.gartador.bacchus.fragment.omisesearch.OmiseSearchListShopFragment();
            }
            omiseSearchListShopFragment.setListener(this);
            addFragment(omiseSearchListShopFragment, "fragment_omise_search_list_shop", false, true);
            omiseSearchListShopFragment.needsReload = false;
        } else if (tag2.equals("move_edit_shop_omise_search")) {
            Bundle bundle = (Bundle) obj;
            if (isBikeShopMode) {
                omiseSearchEditShopFragment = new jp.gartador.bacchus.fragment.bikeshop.BikeShopEditShopFragment();
            } else {
                omiseSearchEditShopFragment = new jp.gartador.bacchus.fragment.omisesearch.OmiseSearchEditShopFragment();
            }
            // リスナーを設定
            omiseSearchEditShopFragment.setListener(this);

            // 拡張パラメタを設定
            omiseSearchEditShopFragment.setArguments(bundle);
            addFragment(omiseSearchEditShopFragment, "fragment_omise_search_edit_shop", false, true);
        } else if (tag2.equals("move_list_shop_apple_car")) {
            carShopListShopFragment = new jp.gartador.bacchus.fragment.carshop.CarShopListShopFragment();
            carShopListShopFragment.setListener(this);
            addFragment(carShopListShopFragment, "fragment_apple_car_list_shop", false, true);
            carShopListShopFragment.needsReload = false;

        } else if (tag2.equals("move_edit_shop_apple_car")) {
            Bundle bundle = (Bundle) obj;
            carShopEditShopFragment = new jp.gartador.bacchus.fragment.carshop.CarShopEditShopFragment();

            // リスナーを設定
            carShopEditShopFragment.setListener(this);

            // 拡張パラメタを設定
            carShopEditShopFragment.setArguments(bundle);
            addFragment(carShopEditShopFragment, "fragment_app_search_omise", false, true);
        } else if (tag2.equals("move_advanced_search")) {
            if (omiseSearchAdvancedSearchFragment == null) {
                if (isBikeShopMode) {
                    omiseSearchAdvancedSearchFragment = new jp.gartador.bacchus.fragment.bikeshop.BikeShopAdvancedSearchFragment();
                } else {
                    omiseSearchAdvancedSearchFragment = new jp.gartador.bacchus.fragment.omisesearch.OmiseSearchAdvancedSearchFragment();
                }
                omiseSearchAdvancedSearchFragment.setListener(this);
            }
            addFragment(omiseSearchAdvancedSearchFragment, "fragment_omise_search_advanced_search", true, true);
        } else if (tag2.equals("move_advanced_search_apple_car")) {
            if (carShopAdvancedSearchFragment == null) {
                carShopAdvancedSearchFragment = new jp.gartador.bacchus.fragment.carshop.CarShopAdvancedSearchFragment();
                carShopAdvancedSearchFragment.setListener(this);
            }
            addFragment(carShopAdvancedSearchFragment, "fragment_apple_car_advanced_search", true, true);
        } else if (tag2.equals("move_map_search_omise_search")) {
            // マップ表示の場合
            if (omiseSearchMapFragment == null) {
                if (isBikeShopMode) {
                    omiseSearchMapFragment = new jp.gartador.bacchus.fragment.bikeshop.BikeShopMapFragment();
                } else {
                    omiseSearchMapFragment = new jp.gartador.bacchus.fragment.shopdetails.OmiseSearchMapFragment();
                }
                omiseSearchMapFragment.setListener(this);
                omiseSearchMapFragment.setArguments((Bundle) obj);
            }
            addFragment(omiseSearchMapFragment, "fragment_omise_search_map", true, true);
            omiseSearchTopFragment.needsReload = false;
        } else if (tag2.equals("move_map_apple_car")) {
            // マップ表示の場合
            if (carShopMapFragment == null) {
                carShopMapFragment = new jp.gartador.bacchus.fragment.carshop.CarShopMapFragment();
                carShopMapFragment.setListener(this);
                carShopMapFragment.setArguments((Bundle) obj);
            }
            addFragment(carShopMapFragment, "fragment_apple_car_map", true, true);
            carShopTopFragment.needsReload = false;
        } else if (tag2.equals("move_login_cart_plus")) {
            if (cartPlusLoginFragment == null) {
                cartPlusLoginFragment = new jp.gartador.bacchus.fragment.cartplus.CartPlusLoginFragment();
                cartPlusLoginFragment.setListener(this);
            }
            replaceFragment(cartPlusLoginFragment, "MOVE_LOGIN_CART_PLUS");
        } else if (tag2.equals("move_attr")) {
            if (memberAttributeFragment == null) {
                memberAttributeFragment = new MemberAttributeFragment();
            } else {
                memberAttributeFragment = new MemberAttributeFragment();
            }

            // 引数を設定（新規）
            Bundle args = new Bundle();
            // MEMBER_ID 3 selects the attribute-screen mode. Both attribute branches always build
            // a fresh fragment with the same arguments.
            args.putInt("MEMBER_ID", 3);
            memberAttributeFragment.setArguments(args);

            memberAttributeFragment.setListener(this);
            replaceFragment(memberAttributeFragment, "fragment_member_attr", false, true);
        } else if (tag2.equals("move_attr_shop")) {
            if (memberAttributeFragment == null) {
                memberAttributeFragment = new MemberAttributeFragment();
            } else {
                memberAttributeFragment = new MemberAttributeFragment();
            }

            // 引数を設定（新規）
            Bundle args = new Bundle();
            args.putInt("MEMBER_ID", 3);
            memberAttributeFragment.setArguments(args);

            memberAttributeFragment.setListener(this);
            replaceFragment(memberAttributeFragment, "fragment_member_attr", false, true);
        } else if (tag2.equals("move_futurepay_top")) {

            // コンテンツ用フラグメントを作成
            jp.gartador.bacchus.fragment.futurepay.FuturePayTopFragment fragment = new jp.gartador.bacchus.fragment.futurepay.FuturePayTopFragment();
            fragment.setListener(this);

            Bundle args = new Bundle();
            args.putBoolean("INSTALL", isInstalled);
            fragment.setArguments(args);

            replaceFragment(fragment, "fragment_futurepay_top");

        } else if (tag2.equals("move_futurepay_carduser")) {

            futurePayRegistFragment = new jp.gartador.bacchus.fragment.futurepay.FuturePayRegistFragment();
            futurePayRegistFragment.setListener(this);

            // 拡張パラメタを設定
            Bundle args = new Bundle();
            args.putBoolean("REGISTRATION", false);
            args.putBoolean("INSTALL", isInstalled);
            futurePayRegistFragment.setArguments(args);
            replaceFragment(futurePayRegistFragment, "fragment_futurepay_regist");
        } else if (tag2.equals("move_futurepay_regist")) {

            futurePayRegistFragment = new jp.gartador.bacchus.fragment.futurepay.FuturePayRegistFragment();
            futurePayRegistFragment.setListener(this);

            // 拡張パラメタを設定
            Bundle args = new Bundle();
            args.putBoolean("INSTALL", isInstalled);
            args.putBoolean("REGISTRATION", true);
            futurePayRegistFragment.setArguments(args);
            replaceFragment(futurePayRegistFragment, "fragment_futurepay_regist");

        } else if (tag2.equals("move_futurepay_detail")) {
            jp.gartador.bacchus.fragment.futurepay.FuturePayDetailFragment fragment = new jp.gartador.bacchus.fragment.futurepay.FuturePayDetailFragment();
            fragment.setListener(this);
            replaceFragment(fragment, "fragment_futurepay_detail");
        } else if (tag2.equals("move_futurepay_history")) {
            jp.gartador.bacchus.fragment.futurepay.FuturePayHistoryFragment fragment = new jp.gartador.bacchus.fragment.futurepay.FuturePayHistoryFragment();
            fragment.setListener(this);
            replaceFragment(fragment, "fragment_futurepay_history");

        } else if (tag2.equals("move_home")) {

            // スタックのクリア
            clearBackFlag();

            isInstalled = true;

            fetchMemberStatus();

            if (isAuthHomePending && useAuthHome) {

                // The pending flag is cleared first, so the authenticated home page opens only
                // once. Later home events fall through to the normal pop below.
                isAuthHomePending = false;

                // The member number is zero-padded to seven digits, so 42 becomes "0000042".
                // Integer.valueOf throws NumberFormatException when the stored member number is
                // not numeric.
                String sCustomerId = String.format("%1$07d", Integer.valueOf(memberInfo.getMemberNumber()));
                String sUrl = appSettings2.getHomeUrl();
                // The parameter is joined with "&" when the URL already has a query, so
                // ".../home?a=1" becomes ".../home?a=1&members=0000042". A URL without a query,
                // such as ".../home", becomes ".../home?members=0000042".
                if (sUrl.contains("?") && !sUrl.contains("&members")) {
                    sUrl = sUrl + "&members=" + sCustomerId;
                } else {
                    sUrl = sUrl + "?members=" + sCustomerId;
                }
                // Always joined with "&" because a "?" is present by this point.
                if (isFirstLaunch) {
                    sUrl = sUrl + "&init=1";
                }
                moveAuthWeb(sUrl);
                return;
            }

            // スタックのクリア
            getSupportFragmentManager().popBackStack("fragment_top", 0);

        } else if (tag2.equals("move_search_list")) {
            CategoryFragment fragment = new CategoryFragment();
            fragment.setArguments((Bundle) obj);
            fragment.setListener(this);
            replaceFragment(fragment, "fragment_category");
        } else if (tag2.equals("move_search_map")) {
            recalculateDistances();

            jp.gartador.bacchus.fragment.ShopListFragment fragment = new jp.gartador.bacchus.fragment.ShopListFragment();
            fragment.setArguments((Bundle) obj);
            fragment.setListener(this);
            replaceFragment(fragment, "fragment_shop");
        } else if (tag2.equals("move_member")) {

            // The non-short-circuit | evaluates both flags, with the same result as ||. The member
            // card login flow below runs when either flag is set.
            if (!(useMemberCardLogin | useAltMemberInfo)) {

                // Member types "2" and "3" use the cart-plus login and details flow. Every other
                // type uses the member card screen or the external member page.
                if (!appConfig.getMemberType().equals("2") && !appConfig.getMemberType().equals("3")) {
                    if (appConfig2.externalMemberEnabled) {
                        openMemberPage();
                        return;
                    }

                    if (!FragmentUtils.isFragmentReady(memberFragment)) {
                        // コンテンツ用フラグメントを作成
                        memberFragment = new MemberCardNewFragment();
                        memberFragment.setListener(this);

                        // 引数を設定（新規）
                        Bundle args = new Bundle();
                        // Arguments are set only when the fragment is created or is not ready. A
                        // reused ready fragment keeps its earlier arguments.
                        args.putInt("MEMBER_ID", 1);
                        memberFragment.setArguments(args);
                    }
                    replaceFragment(memberFragment, "MOVE_MEMBER");
                } else if (SessionPrefs.getInstance(appContext).getCartPlusToken(appId).equals("")) {
                    if (cartPlusLoginFragment == null) {
                        cartPlusLoginFragment = new jp.gartador.bacchus.fragment.cartplus.CartPlusLoginFragment();
                        cartPlusLoginFragment.setListener(this);
                    }
                    replaceFragment(cartPlusLoginFragment, "MOVE_LOGIN_CART_PLUS");
                } else {
                    if (cartPlusDetailsFragment == null) {
                        cartPlusDetailsFragment = new jp.gartador.bacchus.fragment.cartplus.CartPlusDetailsFragment();
                        cartPlusDetailsFragment.setListener(this);
                    }
                    showProgress(true);
                    // The two member types request different endpoints. Type 2 returns early, so
                    // type 3 is the fallthrough case.
                    if (appConfig.getMemberType().equals("2")) {
                        requestCartPlusType2();
                        return;
                    }
                    requestCartPlusType3();
                }
                return;
            }

            cartHolder.clear();

            // String.split drops trailing empty strings. An empty stored value yields one element,
            // [""], so the loop still runs once with an empty code. A value made only of commas
            // yields an empty array, which leads to the login screen after the if.
            String[] ss = SessionPrefs.getInstance(appContext).getMemberCardCodes().split(",");
            final Bundle bundle = new Bundle();
            if (ss.length != 0) {
                // Each stored code either opens the login screen or starts a member-info request.
                // hasMemberToken ends up reflecting only the last code checked.
                for (int i = 0; i < ss.length; i++) {
                    String bCode = ss[i];
                    String token = SessionPrefs.getInstance(appContext).getMemberCardToken(bCode);
                    if (token.equals("")) {
                        hasMemberToken = false;
                        isMemberVerified = false;
                        bundle.putBoolean("ICON_MENU", true);
                        memberLoginFragment = new jp.gartador.bacchus.fragment.membercard.MemberLoginFragment();
                        memberLoginFragment.setArguments(bundle);
                        memberLoginFragment.setListener(this);
                        replaceFragment(memberLoginFragment, "fragment_zuttoride_member_login");
                    } else {
                        hasMemberToken = true;
                        showProgress(true);
                        String params = "&token=" + token + "&mobile_number=" + memberInfo.getMemberNumber();
                        if (useAltMemberInfo) {
                            apiRequester.startRequest("UMEDIA_MEMBER_INFO", this, params, null);
                        } else {
                            apiRequester.startRequest("ZUTTORIDE_MEMBER_INFO", this, params, null);
                        }
                    }
                }
                // After a fixed 1000 ms the card list replaces the current screen, but only if the
                // last code had a token. The delay is not tied to the member-info response
                // arriving.
                Handler handler1 = new Handler();
                handler1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (hasMemberToken) {
                            if (listMemberCarFragment == null) {
                                listMemberCarFragment = new jp.gartador.bacchus.fragment.membercard.ListMemberCardFragment();
                                // The list fragment is created once. On reuse it keeps the
                                // arguments it was first given.
                                listMemberCarFragment.setArguments(bundle);
                                listMemberCarFragment.setListener(RootActivityImpl.this);
                            }
                            replaceFragment(listMemberCarFragment, "fragment_list_member_car");
                        }
                    }
                }, 1000);
                return;
            }
            memberLoginFragment = new jp.gartador.bacchus.fragment.membercard.MemberLoginFragment();
            memberLoginFragment.setArguments(bundle);
            memberLoginFragment.setListener(this);
            replaceFragment(memberLoginFragment, "fragment_zuttoride_member_login");
        } else if (tag2.equals("move_member_old")) {
            // コンテンツ用フラグメントを作成
            if (oldMemberFragment == null) {
                oldMemberFragment = new MemberAttributeFragment();
                oldMemberFragment.setListener(this);

                // 引数を設定（新規）
                Bundle args = new Bundle();
                args.putInt("MEMBER_ID", 1);
                oldMemberFragment.setArguments(args);
            }
            replaceFragment(oldMemberFragment, "MOVE_MEMBER_OLD");
        } else if (tag2.equals("move_first_guide")) {
            try {
                // Blocks the calling thread for 200 ms before the first guide is built. An
                // interrupt is swallowed and the guide is shown anyway.
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            isFirstGuide = true;

            Bundle args = new Bundle();
            args.putInt("GUIDE_ID", 0);

            guideFragment = new GuideFragment();
            guideFragment.setArguments(args);
            guideFragment.setListener(this);

            replaceFragment(guideFragment, "fragment_first_guide");
        } else if (tag2.equals("move_stamp_cart_plus")) {
            if (stampFragment == null) {
                stampFragment = new jp.gartador.bacchus.fragment.StampFragment();
                stampFragment.setListener(this);
            }
            // Unlike the "move_stamp" branch, this branch only issues the request. Showing the
            // stamp screen is left to the response handling.
            isContentRequest = true;
            isBusy = true;
            showProgress(true);
            apiRequester.startRequest("STAMP_REQUEST", this, null, null);
        } else if (tag2.equals("move_details_cart_plus")) {
            if (cartPlusDetailsFragment == null) {
                cartPlusDetailsFragment = new jp.gartador.bacchus.fragment.cartplus.CartPlusDetailsFragment();
                cartPlusDetailsFragment.setListener(this);
            }
            replaceFragment(cartPlusDetailsFragment, "MOVE_DETAILS_CART_PLUS");
        } else if (tag2.equals("move_stamp")) {
            if (appConfig.isPointEnabled()) {
                // An empty point token means the user is not linked to the point service, so the
                // point screen is shown without any request.
                if (SessionPrefs.getInstance(appContext).getPointToken(appId).equals("")) {

                    if (pointFragment == null) {
                        pointFragment = new PointFragment();
                        pointFragment.setListener(this);
                    }
                    replaceFragment(pointFragment, "fragment point");
                    return;
                }

                if (pointDetailFragment == null) {
                    pointDetailFragment = new PointDetailFragment();
                    pointDetailFragment.setListener(this);
                }

                showProgress(true);
                apiRequester.startRequest("GET_POINT", this, null, null);
                // The first check runs 800 ms after the request, then every 200 ms until
                // analyticsTracker.resultCode is set. If it never becomes non-null, the polling
                // never stops.
                final Handler handler = new Handler();
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // ポイント情報の取得完了まで待つ
                        if (analyticsTracker.resultCode == null) {
                            handler.postDelayed(this, 200);
                        } else {
                            handler.removeCallbacks(this);

                            // Result code "100" opens the point detail screen. Any other code
                            // falls back to the point screen.
                            if (analyticsTracker.resultCode.equals("100")) {
                                replaceFragment(pointDetailFragment, "fragment_point_detail");
                            } else {
                                if (pointFragment == null) {
                                    pointFragment = new PointFragment();
                                    pointFragment.setListener(RootActivityImpl.this);
                                }
                                replaceFragment(pointFragment, "fragment_point");
                            }
                        }
                    }
                };
                handler.postDelayed(runnable, 800);
            } else {
                if (stampFragment == null) {
                    stampFragment = new jp.gartador.bacchus.fragment.StampFragment();
                    stampFragment.setListener(this);
                }
                showProgress(true);
                apiRequester.startRequest("STAMP_REQUEST", this, null, null);
                final Handler handler1 = new Handler();
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        replaceFragment(stampFragment, "fragment_stamp");
                    }
                };
                // The stamp screen is shown after a fixed 2000 ms, whether or not the stamp
                // request has finished.
                handler1.postDelayed(runnable, 2000);
            }
        } else if (tag2.equals("move_point_detail")) {
            if (pointDetailFragment == null) {
                pointDetailFragment = new PointDetailFragment();
                pointDetailFragment.setListener(this);
            }
            replaceFragment(pointDetailFragment, "fragment_point_detail");
        } else if (tag2.equals("move_point")) {
            if (pointFragment == null) {
                pointFragment = new PointFragment();
                pointFragment.setListener(this);
            }
            replaceFragment(pointFragment, "fragment_point");
        } else if (tag2.equals("move_point_univa")) {
            if (partnerPointFragment == null) {
                partnerPointFragment = new jp.gartador.bacchus.fragment.partnerpoint.PartnerPointFragment();
                partnerPointFragment.setListener(this);
            }
            replaceFragment(partnerPointFragment, "MOVE_POINT_UNIVA");
        } else if (tag2.equals("move_member_barcode")) {
            final String number = (String) obj;

            if (memberCardFragment == null) {
                // コンテンツ用フラグメントを作成
                memberCardFragment = new MemberCardFragment();
                memberCardFragment.setListener(this);
            }

            // A null number and an empty number both leave the card with an empty member number.
            if (number != null && !number.equals("")) {
                memberCardFragment.memberNumber = number;
            } else {
                memberCardFragment.memberNumber = "";
            }

            // Shown in-stack rather than as a modal. The fragment is reused, so this flag is reset
            // on every visit.
            memberCardFragment.isModal = false;
            addFragment(memberCardFragment, "fragment_member_barcode", false, true);
        } else if (tag2.equals("move_qrcode")) {
            // エラーフラグが立ってる場合エラー画面をだす
            if (hasNetworkError) {
                // No screen opens on this path, so the transition lock is released before the
                // error dialog.
                isTransitioning = false;
                showAlertDialog(resources.getString(R.string.dialog_error_title), resources.getString(R.string.dialog_stamp_network_error), resources.getString(R.string.dialog_button_ok));
                return;
            }

            // QRコードリーダを呼び出す
            jp.gartador.bacchus.fragment.scanner.QrCodeFragment qrCodeFragment = new jp.gartador.bacchus.fragment.scanner.QrCodeFragment();
            qrCodeFragment.setListener(this);
            replaceFragment(qrCodeFragment, "fragment_qrcode");
        } else if (tag2.equals("move_barcode")) {
            jp.gartador.bacchus.fragment.barcode.BarcodeCameraFragment barcodeFragment = new jp.gartador.bacchus.fragment.barcode.BarcodeCameraFragment();
            barcodeFragment.setListener(this);
            if (obj != null) {
                Bundle b = (Bundle) obj;
                barcodeFragment.setArguments(b);
            }
            replaceFragment(barcodeFragment, "fragment_barcode");
        } else if (tag2.equals("move_returns_result_barcode_to_fragment_web")) {
            // 読み取り結果をWeb画面へ返す
            if (webFragment != null) {
                Bundle bundle = (Bundle) obj;
                // Nothing is sent to the web screen unless the payload names the bridge message.
                // BARCODE_RESULT may be null.
                if (bundle != null && bundle.containsKey("OMISE_MESSAGE")) {
                    String stringName = bundle.getString("OMISE_MESSAGE");
                    String dataBarcode = bundle.getString("BARCODE_RESULT");
                    webFragment.notifyBridge(stringName, (Object) dataBarcode);
                }
            }
        } else if (tag2.equals("move_timeline")) {

            if (timelineFragment == null) {
                timelineFragment = new jp.gartador.bacchus.fragment.TimelineEditFragment();
                timelineFragment.setListener(this);
            }
            timelineFragment.setArguments((Bundle) obj);
            replaceFragment(timelineFragment, "fragment_timeline");

        } else if (tag2.equals("move_reserve")) {
            jp.gartador.bacchus.fragment.ReserveAddFragment fragment = new jp.gartador.bacchus.fragment.ReserveAddFragment();

            fragment.setArguments((Bundle) obj);
            fragment.setListener(this);

            replaceFragment(fragment, "fragment_reserve");
        } else if (tag2.equals("move_timeline_detail")) {
            jp.gartador.bacchus.fragment.TimelineDetailFragment fragment = new jp.gartador.bacchus.fragment.TimelineDetailFragment();
            fragment.setListener(this);
            replaceFragment(fragment, "fragment_timeline_detail");
        } else if (tag2.equals("move_timeline_editor")) {

            timelineFragment = new jp.gartador.bacchus.fragment.TimelineEditFragment();
            timelineFragment.setArguments((Bundle) obj);
            timelineFragment.setListener(this);
            replaceFragment(timelineFragment, "fragment_timeline", false, false);

        } else if (tag2.equals("move_ticket_detail")) {

            // A null navigation state selects the normal ticket detail screen. Any state selects
            // the one-time ticket screen.
            if (getNavigationState() == null) {
                ticketDetailFragment = new jp.gartador.bacchus.fragment.ticket.TicketDetailFragment();
                ticketDetailFragment.setArguments((Bundle) obj);
                ticketDetailFragment.setListener(this);
                replaceFragment(ticketDetailFragment, "fragment_ticket_detail");
            } else {
                onetimeTicketDetailFragment = new jp.gartador.bacchus.fragment.ticket.OnetimeTicketDetailFragment();
                onetimeTicketDetailFragment.setArguments((Bundle) obj);
                onetimeTicketDetailFragment.setListener(this);
                replaceFragment(onetimeTicketDetailFragment, "fragment_onetime_ticket_detail");
            }

        } else if (tag2.equals("move_news")) {
            if (newsFragment == null) {
                newsFragment = new NewsFragment();
                newsFragment.setListener(this);
            }
            // リクエストスタート
            isContentRequest = true;
            // params is built but the request is started with null parameters, unlike the
            // top-image news request below, which passes apps_id.
            String params = "apps_id=" + appId;
            apiRequester.startRequest("NEWS_REQUEST", this, null, null);
        } else if (tag2.equals("move_zrmarket")) {
            isTransitioning = false;
            // A null market token and an empty one both mean "not logged in". With a token, the
            // list request is re-sent as an update instead of showing the login screen.
            if (SessionPrefs.getInstance(this).getMarketToken("token_" + appId) == null || SessionPrefs.getInstance(this).getMarketToken("token_" + appId).isEmpty()) {

                marketLoginFragment = new jp.gartador.bacchus.fragment.market.MarketLoginFragment();
                marketLoginFragment.setListener(this);
                replaceFragment(marketLoginFragment, "fragment_zuttoride_market_login");
            } else {
                Bundle bundle = new Bundle();
                bundle.putBoolean("IS_UPDATE", true);
                sendEvent("", "request_zuttoride_market_list", bundle);
            }
        } else if (tag2.equals("move_facebook")) {
            if (facebookFragment == null) {
                facebookFragment = new jp.gartador.bacchus.network.twitter.FacebookFragment();
                facebookFragment.setListener(this);
            }
            replaceFragment(facebookFragment, "fragment_facebook");
        } else if (tag2.equals("move_news_detail")) {
            newsDetailFragment = new jp.gartador.bacchus.fragment.NewsDetailFragment2();
            newsDetailFragment.setArguments((Bundle) obj);
            newsDetailFragment.setListener(this);
            replaceFragment(newsDetailFragment, "fragment_news_detail");
        } else if (tag2.equals("move_web")) {

            Bundle bundle = (Bundle) obj;
            final String url = bundle.getString("MOVE_URL");

            // pdfの場合は外部アプリで開く
            if (url != null && url.endsWith(".pdf")) {
                openPdf(url);
                return;
            }

            // The page opens inside the app only when analytics is off, OPENWEB is absent and the
            // URL matches no keyword. Everything else falls through to the external-browser path.
            if (!analyticsEnabled && !bundle.containsKey("OPENWEB") && !matchesKeyword(url)) {
                if (beaconDialogFragment != null) {
                    dismissBeaconDialog();
                }
                // Layout type 10 without the web-tab mode opens the URL through openMoveUrl,
                // unless the event came from the drawer.
                if (!isWebTabMode && layoutType == 10 && !bundle.containsKey("Drawer")) {
                    openMoveUrl(bundle.getString("MOVE_URL"), bundle);
                    return;
                }

                webFragment = new jp.gartador.bacchus.fragment.WebFragment();
                webFragment.setArguments(bundle);
                webFragment.setListener(this);
                // Without an active login the web screen is added on top of the current one. With
                // a login it replaces the current screen.
                if (!isActive) {
                    addFragment(webFragment, "fragment_web", false, true);
                } else {
                    replaceFragment(webFragment, "fragment_web", false, true);
                }
                return;
            }

            // 外部ブラウザでオープンする
            String webUrl = appendMembersParam(url);

            // アドレスが不正な場合エラー
            if (!webUrl.startsWith("http")) {
                isTransitioning = false;
                final String title = resources.getString(R.string.dialog_error_title);
                final String msg = resources.getString(R.string.dialog_address_enabled);
                final String okbutton = resources.getString(R.string.dialog_button_close);
                AlertDialog.Builder builder = new AlertDialog.Builder(RootActivityImpl.this);
                builder.setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(okbutton, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show()
                        .setCancelable(false);
                return;
            }

            // A custom tab takes precedence over the external browser. isBrowserLaunched is set
            // only on the external-browser path.
            if (appSettings2.useCustomTab()) {
                openCustomTab(webUrl);
                return;
            }

            isBrowserLaunched = true;
            Uri webpage = Uri.parse(webUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivity(intent);
        } else if (tag2.equals("move_web_zuttoride")) {
            if (!analyticsEnabled) {
                memberWebFragment = new jp.gartador.bacchus.fragment.membercard.MemberWebFragment();
                memberWebFragment.setArguments((Bundle) obj);
                memberWebFragment.setListener(this);

                replaceFragment(memberWebFragment, "fragment_web_zuttoride", false, true);
            } else {

                Bundle bundle = (Bundle) obj;
                final String url = appendMembersParam(bundle.getString("MOVE_URL"));

                // アドレスが不正な場合エラー
                if (!url.startsWith("http")) {
                    isTransitioning = false;
                    final String title = resources.getString(R.string.dialog_error_title);
                    final String msg = resources.getString(R.string.dialog_address_enabled);
                    final String okbutton = resources.getString(R.string.dialog_button_close);
                    AlertDialog.Builder builder = new AlertDialog.Builder(RootActivityImpl.this);
                    builder.setTitle(title)
                            .setMessage(msg)
                            .setPositiveButton(okbutton, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show()
                            .setCancelable(false);
                    return;
                }

                Uri webpage = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(intent);
            }
        } else if (tag2.equals("move_web_shake")) {
            if (!analyticsEnabled) {
                Bundle bundle = (Bundle) obj;
                webFragment = new jp.gartador.bacchus.fragment.WebFragment();
                webFragment.setArguments(bundle);
                webFragment.setListener(this);
                addFragment(webFragment, "fragment_web", false, true);
                // The shake sound is started only if it is not already playing, so repeated shakes
                // do not restart it.
                if (!shakeSoundPlayer.isPlaying()) {
                    shakeSoundPlayer.start();
                }
                return;
            }

            final String url = ((Bundle) obj).getString("MOVE_URL");

            // アドレスが不正な場合エラー
            if (!url.startsWith("http")) {
                isTransitioning = false;
                final String title = resources.getString(R.string.dialog_error_title);
                final String msg = resources.getString(R.string.dialog_address_enabled);
                final String okbutton = resources.getString(R.string.dialog_button_close);
                AlertDialog.Builder builder = new AlertDialog.Builder(RootActivityImpl.this);
                builder.setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(okbutton, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show()
                        .setCancelable(false);
                return;
            }

            Uri webpage = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivity(intent);
        } else if (tag2.equals("move_introduce")) {
            if (introduceFragment == null) {
                introduceFragment = new IntroduceFragment();
                introduceFragment.setListener(this);
            }
            replaceFragment(introduceFragment, "fragment_introduce");
        } else if (tag2.equals("move_coupon")) {
            // Posting to the main looper defers the work until after the current call returns. obj
            // is captured by the Runnable, so it must stay effectively final.
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    fragmentManager.b();
                    couponFragment2 = new CouponListFragment();
                    couponFragment2.setArguments((Bundle) obj);
                    couponFragment2.setListener(RootActivityImpl.this);
                    replaceFragment(couponFragment2, "fragment_coupon", false, true);
                }
            });

        } else if (tag2.equals("move_coupon_detail")) {
            couponDetailFragment = new CouponDetailFragment();
            couponDetailFragment.setArguments((Bundle) obj);
            couponDetailFragment.setListener(this);
            replaceFragment(couponDetailFragment, "fragment_coupon_detail");
        } else if (tag2.equals("move_scratch")) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    fragmentManager.b();
                    couponDetailFragment = new CouponDetailFragment();
                    couponDetailFragment.setArguments((Bundle) obj);
                    couponDetailFragment.setListener(RootActivityImpl.this);
                    replaceFragment(couponDetailFragment, "fragment_coupon_detail", false, true);
                }
            });
        } else if (tag2.equals("move_shop_member")) {

            Bundle bundle = (Bundle) obj;

            ShopMemberFragment fragment = new ShopMemberFragment();
            fragment.setArguments(bundle);
            fragment.setListener(this);

            replaceFragment(fragment, "fragment_shop", false, true);
        } else if (tag2.equals("move_shop")) {
            Bundle bundle = (Bundle) obj;
            // The bundle from the caller is modified in place. TYPE_SEARCH is forced to
            // "search_list" before the list fragment reads it.
            bundle.putString("TYPE_SEARCH", "search_list");

            jp.gartador.bacchus.fragment.ShopListFragment fragment = new jp.gartador.bacchus.fragment.ShopListFragment();
            fragment.setArguments(bundle);
            fragment.setListener(this);
            bundle.getInt("CATEGORY_ID");
            replaceFragment(fragment, "fragment_shop", false, true);
        } else if (tag2.equals("move_category")) {
            Bundle bundle = (Bundle) obj;

            CategoryFragment fragment = new CategoryFragment();
            fragment.setArguments(bundle);
            fragment.setListener(this);
            replaceFragment(fragment, "fragment_category", false, true);
        } else if (tag2.equals("move_access")) {
            // アクセス情報
            if (useShopAccess) {
                // Multi-shop apps pass the chosen shop_id, defaulting to 0 when there is no
                // payload. Single-shop apps pass INFO_ID -1 instead.
                isMultiShop = appConfig.isMultiShop();
                int id = 0;
                boolean v = false;
                Bundle b = (Bundle) obj;
                if (b != null) {
                    v = b.getBoolean("is_from_shop", false);
                    if (isMultiShop) {
                        id = b.getInt("shop_id");
                    }
                }
                Bundle newArgs = new Bundle();
                if (isMultiShop) {
                    newArgs.putInt("shop_id", id);
                } else {
                    newArgs.putInt("INFO_ID", -1);
                }
                newArgs.putBoolean("is_from_shop", v);

                jp.gartador.bacchus.fragment.AccessFragment fragment = new jp.gartador.bacchus.fragment.AccessFragment();
                fragment.setArguments(newArgs);
                fragment.setListener(this);

                replaceFragment(fragment, "fragment_access", false, true);
            } else {
                // Without shop access the screen always gets INFO_ID -1. is_from_shop is copied
                // only when a payload exists.
                Bundle newArgsV2 = new Bundle();
                newArgsV2.putInt("INFO_ID", -1);
                Bundle b = (Bundle) obj;
                if (b != null) {
                    boolean v = b.getBoolean("is_from_shop", false);
                    newArgsV2.putBoolean("is_from_shop", v);
                }

                jp.gartador.bacchus.fragment.AccessFragment fragment = new jp.gartador.bacchus.fragment.AccessFragment();
                fragment.setArguments(newArgsV2);
                fragment.setListener(this);

                replaceFragment(fragment, "fragment_access", false, true);
            }
        } else if (tag2.equals("move_access_branch")) {
            // アクセス情報（枝用）
            jp.gartador.bacchus.fragment.AccessFragment fragment = new jp.gartador.bacchus.fragment.AccessFragment();
            fragment.setArguments((Bundle) obj);
            fragment.setListener(this);

            replaceFragment(fragment, "fragment_access_branch", false, true);
        } else if (tag2.equals("move_branch")) {
            // アクセス情報（枝用）
            jp.gartador.bacchus.fragment.AccessFragment fragment = new jp.gartador.bacchus.fragment.AccessFragment();
            fragment.setArguments((Bundle) obj);
            fragment.setListener(this);

            replaceFragment(fragment, "fragment_branch", false, true);
        } else if (tag2.equals("move_menu_category")) {
            NewsListFragment fragment = new NewsListFragment();
            fragment.setListener(this);

            // タグには呼び出し元の名前を使う
            replaceFragment(fragment, tag, false, true);
        } else if (tag2.equals("move_menu_detail")) {
            NewsDetailFragment fragment = new NewsDetailFragment();
            fragment.setArguments((Bundle) obj);
            fragment.setListener(this);

            replaceFragment(fragment, "fragment_menu_detail", false, true);
        } else if (tag2.equals("move_menu")) {

            jp.gartador.bacchus.fragment.NewsListFragment2 fragment = new jp.gartador.bacchus.fragment.NewsListFragment2();
            fragment.setArguments((Bundle) obj);
            fragment.setListener(this);

            replaceFragment(fragment, "fragment_menu", false, true);
        } else if (tag2.equals("move_setting")) {
            settingFragment = new jp.gartador.bacchus.fragment.SettingFragment();
            settingFragment.setListener(this);
            replaceFragment(settingFragment, "fragment_setting", false, true);
        } else if (tag2.equals("move_settingtrans")) {
            jp.gartador.bacchus.fragment.settings.SettingTransferFragment fragment = new jp.gartador.bacchus.fragment.settings.SettingTransferFragment();
            fragment.setListener(this);

            replaceFragment(fragment, "fragment_changetrans", false, true);

        } else if (tag2.equals("move_changetrans")) {

            transferSettingFragment = new jp.gartador.bacchus.fragment.setting.TransferSettingFragment();
            transferSettingFragment.setListener(this);
            replaceFragment(transferSettingFragment, "fragment_changetrans", false, true);

        } else if (tag2.equals("move_faq")) {
            Bundle args = new Bundle();
            args.putInt("SETTING_ID", 0);

            jp.gartador.bacchus.fragment.SettingTableFragment fragment = new jp.gartador.bacchus.fragment.SettingTableFragment();
            fragment.setArguments(args);
            fragment.setListener(this);

            replaceFragment(fragment, "fragment_setting_table", false, true);
        } else if (tag2.equals("move_howto")) {
            Bundle args = new Bundle();
            args.putInt("SETTING_ID", 1);

            jp.gartador.bacchus.fragment.SettingTableFragment fragment = new jp.gartador.bacchus.fragment.SettingTableFragment();
            fragment.setArguments(args);
            fragment.setListener(this);
            replaceFragment(fragment, "fragment_setting_table", false, false);
        } else if (tag2.equals("move_guide")) {

            Bundle args = new Bundle();
            args.putInt("GUIDE_ID", 1);

            // The guide is created once with GUIDE_ID 1. Later visits call reset() and keep the
            // original arguments, including after the first-guide branch has replaced it with
            // GUIDE_ID 0.
            if (guideFragment == null) {
                guideFragment = new GuideFragment();
                guideFragment.setArguments(args);
                guideFragment.setListener(this);
            } else {
                guideFragment.reset();
            }

            replaceFragment(guideFragment, "fragment_guide", false, false);

        } else if (tag2.equals("move_rule")) {
            Bundle b = new Bundle();
            b.putInt("ACCESS", 1);
            String url = appSettings2.ruleUrl;

            openMoveUrl(url, b);
        } else if (tag2.equals("move_privacy")) {

            Bundle b = new Bundle();
            b.putInt("ACCESS", 1);
            String url = appSettings2.privacyUrl;

            openMoveUrl(url, b);
        } else if (tag2.equals("move_license")) {

            Bundle args = new Bundle();
            args.putInt("SETTING_ID", 1);

            jp.gartador.bacchus.fragment.license.LicenseFragment fragment = new jp.gartador.bacchus.fragment.license.LicenseFragment();
            fragment.setArguments(args);
            fragment.setListener(this);

            replaceFragment(fragment, "fragment_license", false, false);
        } else if (tag2.equals("move_contact")) {
            Bundle b = (Bundle) obj;

            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            // Using ACTION_SENDTO with a bare "mailto:" limits the chooser to mail apps. The
            // recipient goes in EXTRA_EMAIL.
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{appSettings.supportEmail});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.subject_email));

            StringBuilder sb = new StringBuilder();

            if (appSettings.isMemberLogin()) {
                sb.append(getResources().getString(R.string.title_email));
            } else {
                sb.append(appSettings.getSupportHeader());
            }
            // The body uses "\n\r" line breaks throughout, and the other contact mails follow the
            // same layout.
            sb.append("\n\r" + " " + "\n\r" + resources.getString(R.string.username_email) + memberInfo.getUserName());
            sb.append("\n\r" + resources.getString(R.string.content_email));
            sb.append("\n\r" + "\n\r" + "_____________________________");
            sb.append("\n\r" + resources.getString(R.string.info_phone));
            sb.append("\n\r" + "\n\r" + resources.getString(R.string.os_phone) + "Android - " + Build.VERSION.RELEASE);
            sb.append("\n\r" + resources.getString(R.string.info_version) + Build.MANUFACTURER + " - " + Build.MODEL);

            // Mails from the shop-search app report the stored app name. All others report the
            // member number and the configured app name.
            if (b != null && b.getBoolean("IS_APP_OMISE_SEARCH")) {
                sb.append("\n\r" + resources.getString(R.string.name_app) + SessionPrefs.getInstance(this).getAppName());
            } else {
                sb.append("\n\r" + resources.getString(R.string.usernumber_phone) + memberInfo.getMemberNumber());
                sb.append("\n\r" + resources.getString(R.string.name_app) + appConfig.getAppName());
            }
            sb.append("\n\r" + resources.getString(R.string.version_app) + appVersionInfo.versionName);
            sb.append("\n\r");

            emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());

            Intent mailer = Intent.createChooser(emailIntent, null);
            startActivity(mailer);

        } else if (tag2.equals("move_contact_hakuju")) {
            Bundle b = (Bundle) obj;

            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "info_app@support.example", null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "会員登録情報の変更・確認申請");
            StringBuilder sb = new StringBuilder();
            sb.append("下記の項目を記入してください。追ってご返信いたします。\nお名前：\n電話番号：\nメールアドレス：\n\n〈以下のいずれかをご入力下さい〉\n会員IDについて:\n\n登録情報変更について:\n");

            sb.append("\n\n" + "_____________________________");
            sb.append("\n" + resources.getString(R.string.info_phone));
            sb.append("\n\n" + resources.getString(R.string.os_phone) + "Android - " + Build.VERSION.RELEASE);
            sb.append("\n" + resources.getString(R.string.info_version) + Build.MANUFACTURER + " - " + Build.MODEL);
            sb.append("\n" + resources.getString(R.string.usernumber_phone) + memberInfo.getMemberNumber());
            sb.append("\n" + resources.getString(R.string.name_app) + appConfig.getAppName());
            sb.append("\n" + resources.getString(R.string.version_app) + appVersionInfo.versionName);
            sb.append("\n");
            emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
            Intent mailer = Intent.createChooser(emailIntent, null);
            startActivity(mailer);

        } else if (tag2.equals("send_code_omise_search")) {

            Bundle b = (Bundle) obj;

            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "", null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.ofuro_search_send_code_to_mail_subject));
            StringBuilder sb = new StringBuilder();
            sb.append(resources.getString(R.string.ofuro_search_send_code_to_mail_content));

            String strvalue2 = SessionPrefs.getInstance(this).getTransferShopsJson();

            // Gson returns null for a null or empty JSON string, so the null check keeps a missing
            // list from throwing. An empty list adds no transfer section.
            List<DemoShopRecord> lists2 = new Gson().fromJson(strvalue2, new TypeToken<List<DemoShopRecord>>() {
            }.getType());

            // 引継ぎ情報を店舗ごとに追記する
            if (lists2 != null && lists2.size() > 0) {
                sb.append("\n\n【引継ぎ情報】");
                for (DemoShopRecord shopData : lists2) {
                    sb.append("\n");
                    sb.append("店舗名 : ");
                    sb.append(shopData.getName());
                    sb.append("\n");
                    sb.append("アプリ会員番号 : ");
                    sb.append(SessionPrefs.getInstance(this).getMemberNumber(String.valueOf(shopData.getId())));
                    sb.append("\n");
                    sb.append("引継ぎ用暗証番号 : ");
                    sb.append(SessionPrefs.getInstance(this).getTransferPin(String.valueOf(shopData.getId())));
                    sb.append("\n");
                }
            }

            emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
            Intent mailer = Intent.createChooser(emailIntent, null);
            startActivity(mailer);

        } else if (tag2.equals("move_contact_gnote")) {
            Bundle b = (Bundle) obj;

            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{appSettings.contactEmail});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.subject_email));
            emailIntent.putExtra(Intent.EXTRA_CC, new String[]{appSettings.contactCc});
            emailIntent.putExtra(Intent.EXTRA_BCC, new String[]{appSettings.contactBcc});

            StringBuilder sb = new StringBuilder();
            sb.append(appSettings.contactBody);

            sb.append("\n\r" + " " + "\n\r" + resources.getString(R.string.username_email) + memberInfo.getUserName());
            sb.append("\n\r■電話番号 : ");
            sb.append("\n\r" + resources.getString(R.string.content_email));
            sb.append("\n\r" + "\n\r" + "\n\r");
            sb.append("\n\r" + resources.getString(R.string.info_phone));
            sb.append("\n\r" + "\n\r");
            sb.append("\n\r" + resources.getString(R.string.os_phone) + "Android - " + Build.VERSION.RELEASE);
            sb.append("\n\r" + resources.getString(R.string.info_version) + Build.MANUFACTURER + " - " + Build.MODEL);
            sb.append("\n\r" + resources.getString(R.string.usernumber_phone) + memberInfo.getMemberNumber());

            // App name and version are added only when a payload is present.
            if (b != null) {
                sb.append("\n\r" + resources.getString(R.string.name_app) + appConfig.getAppName());
                sb.append("\n\r" + resources.getString(R.string.version_app) + appVersionInfo.versionName);
                sb.append("\n\r");
            }

            // 登録済みの車両情報を追記する
            String strvalue = SessionPrefs.getInstance(this).getCarListJson();

            List<CarData> lists = new Gson().fromJson(strvalue, new TypeToken<List<CarData>>() {
            }.getType());

            // With no stored cars, blank car-model and car-number fields are added for the user to
            // fill in.
            if (lists != null && lists.size() > 0) {
                for (CarData carData : lists) {
                    sb.append("\n\r");
                    sb.append("店舗名 : ");
                    sb.append(carData.getShopName());
                    sb.append("\n\r");
                    sb.append("お車ナンバー : ");
                    sb.append(carData.getCarNumber());
                    sb.append("\n\r");
                }
            } else {
                sb.append("\n\r\n\r");
                sb.append("車種名 : ");
                sb.append("\n\r");
                sb.append("お車ナンバー : ");
            }

            emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());

            Intent mailer = Intent.createChooser(emailIntent, null);
            startActivity(mailer);

        } else if (tag2.equals("send_code_omise_search")) {

            Bundle b = (Bundle) obj;

            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "", null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.send_code_to_mail_omise_search_subject));
            StringBuilder sb = new StringBuilder();
            sb.append(resources.getString(R.string.send_code_to_mail_content));

            String strvalue2 = SessionPrefs.getInstance(this).getTransferShopsJson();

            List<DemoShopRecord> lists2 = new Gson().fromJson(strvalue2, new TypeToken<List<DemoShopRecord>>() {
            }.getType());

            if (lists2.size() > 0) {
                sb.append("\n\n【引継情報】");
            }
            for (DemoShopRecord shopData : lists2) {
                sb.append("\n");
                sb.append("アプリ名 : ");
                sb.append(shopData.getName());
                sb.append("\n");
                sb.append("アプリ会員番号 : ");
                sb.append(SessionPrefs.getInstance(this).getMemberNumber(String.valueOf(shopData.getId())));
                sb.append("\n");
                sb.append("引継用暗証番号 : ");
                sb.append(SessionPrefs.getInstance(this).getTransferPin(String.valueOf(shopData.getId())));
                sb.append("\n");
            }

            emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
            Intent mailer = Intent.createChooser(emailIntent, null);
            startActivity(mailer);

        } else if (tag2.equals("move_timeline_howto")) {
            String url = getResources().getString(R.string.timeline_howto_url);
            Bundle args = new Bundle();
            args.putBoolean("IS_TIMELINE_HOWTO", true);
            openMoveUrl(url, args);
        } else if (tag2.equals("move_web_a2w")) {
            Bundle b = new Bundle();
            String url = resources.getString(R.string.a2w_url_976);

            openMoveUrl(url, b);
        } else if (tag2.equals("move_web_c2w")) {
            Bundle b = new Bundle();
            String url = resources.getString(R.string.c2w_url_976);

            openMoveUrl(url, b);
        } else if (tag2.equals("move_web_pdf")) {

            String url = ((Bundle) obj).getString("MOVE_URL");

            // contains is looser than the endsWith check in "move_web", so a URL with ".pdf"
            // anywhere in it is accepted.
            if (!url.contains(".pdf")) {
                return;
            }

            Uri uri = Uri.parse(url);
            // If no app can show PDFs, startActivity throws ActivityNotFoundException. It is
            // caught and ignored, so nothing appears.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            try {
                startActivity(intent);
            } catch (Exception e) {
            }
        } else if (tag2.equals("move_setting_detail")) {

            jp.gartador.bacchus.fragment.SettingDetailFragment fragment = new jp.gartador.bacchus.fragment.SettingDetailFragment();
            fragment.setArguments((Bundle) obj);
            fragment.setListener(this);

            replaceFragment(fragment, "fragment_setting_detail", false, false);
        } else if (tag2.equals("move_mypage")) {

            jp.gartador.bacchus.fragment.ctc.TutorialFragment fragment = new jp.gartador.bacchus.fragment.ctc.TutorialFragment();
            fragment.setListener(this);

            replaceFragment(fragment, "fragment_ctc_tutorial", false, false);
        } else if (tag2.equals("move_loadservice")) {

            loadServiceFragment = new jp.gartador.bacchus.fragment.membercard.LoadServiceFragment();
            loadServiceFragment.setArguments((Bundle) obj);
            loadServiceFragment.setListener(this);

            replaceFragment(loadServiceFragment, "fragment_load_service");
        } else if (tag2.equals("move_loadservice_common")) {

            commonLoadServiceFragment = new jp.gartador.bacchus.fragment.roadservice.LoadServiceFragment();
            commonLoadServiceFragment.setArguments((Bundle) obj);
            commonLoadServiceFragment.setListener(this);

            replaceFragment(commonLoadServiceFragment, "fragment_load_service_common");
        } else if (tag2.equals("move_road_service")) {
            if (isBikeShopMode) {
                roadServiceFragment = new jp.gartador.bacchus.fragment.bikeshop.BikeShopRoadServiceFragment();
            } else {
                roadServiceFragment = new jp.gartador.bacchus.fragment.membercard.RoadServiceMapFragment();
            }

            roadServiceFragment.setArguments((Bundle) obj);
            roadServiceFragment.setListener(this);
            replaceFragment(roadServiceFragment, "fragment_road_service");
        } else if (tag2.equals("move_road_service_common")) {

            commonRoadServiceFragment = new jp.gartador.bacchus.fragment.roadservice.RoadServiceMapFragment();
            commonRoadServiceFragment.setArguments((Bundle) obj);
            commonRoadServiceFragment.setListener(this);
            replaceFragment(commonRoadServiceFragment, "fragment_road_service_common");
        } else if (tag2.equals("move_road_service_input")) {
            if (isBikeShopMode) {
                roadServiceInputFragment = new jp.gartador.bacchus.fragment.bikeshop.BikeShopRoadServiceInputFragment();
            } else {
                roadServiceInputFragment = new jp.gartador.bacchus.fragment.membercard.RoadServiceInputFragment();
            }

            roadServiceInputFragment.setArguments((Bundle) obj);
            roadServiceInputFragment.setListener(this);
            replaceFragment(roadServiceInputFragment, "fragment_road_service_input");
        } else if (tag2.equals("move_road_service_input_common")) {

            commonRoadServiceInputFragment = new jp.gartador.bacchus.fragment.roadservice.RoadServiceInputFragment();
            commonRoadServiceInputFragment.setArguments((Bundle) obj);
            commonRoadServiceInputFragment.setListener(this);
            replaceFragment(commonRoadServiceInputFragment, "fragment_road_service_input_common");
        } else if (tag2.equals("move_zuttoride_login")) {

            // This is the same per-code token check as in "move_member", with the same split
            // behaviour and the same 1000 ms delayed list display.
            String[] ss = SessionPrefs.getInstance(appContext).getMemberCardCodes().split(",");
            if (ss.length != 0) {
                for (int i = 0; i < ss.length; i++) {
                    String bCode = ss[i];
                    String token = SessionPrefs.getInstance(appContext).getMemberCardToken(bCode);
                    if (token.equals("")) {
                        hasMemberToken = false;
                        isMemberVerified = false;
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("ICON_MENU", true);
                        memberLoginFragment = new jp.gartador.bacchus.fragment.membercard.MemberLoginFragment();
                        memberLoginFragment.setArguments(bundle);
                        memberLoginFragment.setListener(this);
                        replaceFragment(memberLoginFragment, "fragment_zuttoride_member_login");
                    } else {
                        hasMemberToken = true;
                        showProgress(true);
                        String params = "&token=" + token + "&mobile_number=" + memberInfo.getMemberNumber();
                        if (useAltMemberInfo) {
                            apiRequester.startRequest("UMEDIA_MEMBER_INFO", this, params, null);
                        } else {
                            apiRequester.startRequest("ZUTTORIDE_MEMBER_INFO", this, params, null);
                        }
                    }
                }
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (hasMemberToken) {
                            if (listMemberCarFragment == null) {
                                listMemberCarFragment = new jp.gartador.bacchus.fragment.membercard.ListMemberCardFragment();
                                // Here the list receives the incoming payload. The member branch
                                // passes its own bundle instead.
                                listMemberCarFragment.setArguments((Bundle) obj);
                                listMemberCarFragment.setListener(RootActivityImpl.this);
                            }
                            replaceFragment(listMemberCarFragment, "fragment_list_member_car");
                        }
                    }
                }, 1000);
                return;
            }
            memberLoginFragment = new jp.gartador.bacchus.fragment.membercard.MemberLoginFragment();
            memberLoginFragment.setArguments((Bundle) obj);
            memberLoginFragment.setListener(this);
            replaceFragment(memberLoginFragment, "fragment_zuttoride_member_login");
        } else if (tag2.equals("move_zuttoride_member_login")) {

            if (isBikeShopMode) {
                memberLoginFragment = new jp.gartador.bacchus.fragment.bikeshop.BikeShopMemberLoginFragment();
            } else {
                memberLoginFragment = new jp.gartador.bacchus.fragment.membercard.MemberLoginFragment();
            }
            memberLoginFragment.setArguments((Bundle) obj);
            memberLoginFragment.setListener(this);
            replaceFragment(memberLoginFragment, "fragment_zuttoride_member_login");

        } else if (tag2.equals("move_list_car")) {

            listMemberCarFragment = new jp.gartador.bacchus.fragment.membercard.ListMemberCardFragment();
            listMemberCarFragment.setArguments((Bundle) obj);
            listMemberCarFragment.setListener(this);

            replaceFragment(listMemberCarFragment, "fragment_list_member_car");
        } else if (tag2.equals("move_member_car_menu")) {

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            memberCardMenuFragment = jp.gartador.bacchus.fragment.membercard.MemberCardMenuFragment.newInstance();
            memberCardMenuFragment.setArguments((Bundle) obj);
            // The menu is shown as a dialog through its own transaction, not pushed onto the
            // container's back stack.
            memberCardMenuFragment.show(ft, "Tag");
        } else if (tag.equals("NavigationFragment")) {
            // ナビゲーションからの遷移は会員証とタイムラインのみ受け付ける
            if (tag2.equals("move_member_card")) {
                if (memberCard2Fragment == null) {
                    memberCard2Fragment = new MemberCardFragment2();
                }
                Bundle args = new Bundle();
                args.putInt("MEMBER_ID", 1);
                // Arguments are set only on the first display. Later visits keep MEMBER_ID 1 from
                // the first setting.
                if (memberCard2Fragment.getArguments() == null) {
                    memberCard2Fragment.setArguments(args);
                }
                memberCard2Fragment.setListener(this);
                replaceFragment(memberCard2Fragment, "MOVE_MEACA", false, false);
                apiRequester.startRequest("USER_REQUEST", this, null, "UPDATE_LANGUAGE");
            } else if (tag2.equals("move_timeline")) {
                timelineFragment = new jp.gartador.bacchus.fragment.TimelineEditFragment();
                timelineFragment.setArguments((Bundle) obj);
                timelineFragment.setListener(this);
                replaceFragment(timelineFragment, "fragment_timeline", false, false);
            }
        } else if (tag2.equals("move_mycar_login")) {

            myCarLoginFragment = new jp.gartador.bacchus.fragment.mycar.MyCarLoginFragment();
            myCarLoginFragment.setListener(this);

            addFragment(myCarLoginFragment, "fragment_mycar_member_login", false, true);
        } else if (tag2.equals("move_mycar_data")) {

            if (myCarDataFragment == null) {
                myCarDataFragment = new jp.gartador.bacchus.fragment.mycar.MyCarDataFragment();
                myCarDataFragment.setListener(this);
            }

            addFragment(myCarDataFragment, "fragment_mycar_data", false, true);
        } else if (tag2.equals("move_history_car")) {

            myCarMaintenanceHistoryFragment = new jp.gartador.bacchus.fragment.mycar.MyCarMaintenanceHistoryFragment();
            myCarMaintenanceHistoryFragment.setArguments((Bundle) obj);
            myCarMaintenanceHistoryFragment.setListener(this);
            addFragment(myCarMaintenanceHistoryFragment, "fragment_mycar_maintenance_history", true, true);
        } else if (tag2.equals("move_loadservice_bikeshop")) {

            if (bikeShopLoadServiceFragment == null) {
                bikeShopLoadServiceFragment = new jp.gartador.bacchus.fragment.bikeshop.BikeShopLoadServiceFragment();
            }

            bikeShopLoadServiceFragment.setListener(this);
            replaceFragment(bikeShopLoadServiceFragment, "fragment_loadservices_bikeshop", true, true);
        } else if (tag2.equals("move_top_image")) {
            // トップ下の画像からの遷移処理
            int id = Integer.valueOf((String) obj);
            String type = "";
            String url = "";
            for (AppsConfig.TopImage entry : appConfig.getTopImages()) {
                if (id == entry.getId()) {
                    type = entry.getType();
                    // This placeholder type means no destination is chosen, so url is cleared and
                    // the loop moves on.
                    if (type.equals("遷移先を選択")) {
                        url = "";
                        continue;
                    }
                    boolean openInWeb = topImageOption;
                    url = entry.getUrl();
                }
            }

            if (type == null) {
                isTransitioning = false;
                return;
            }

            if (type.equals("クーポン一覧表")) {
                if (couponFragment2 == null) {
                    couponFragment2 = new CouponListFragment();
                    couponFragment2.setListener(this);
                }

                isContentRequest = true;
                isBusy = true;
                showProgress(true);
                apiRequester.startRequest("APPS_REQUEST_COUPON", this, null, "COUPON_REQUEST_IN_APP");
                return;
            } else if (type.equals("ニュース一覧表")) {
                if (newsFragment == null) {
                    newsFragment = new NewsFragment();
                    newsFragment.setListener(this);
                }

                // リクエストスタート
                isContentRequest = true;
                isBusy = true;
                showProgress(true);
                String params = "apps_id=" + appId;
                apiRequester.startRequest("NEWS_REQUEST", this, params, null);
                return;
            } else if (type.equals("メニュー一覧表")) {
                NewsListFragment fragment = new NewsListFragment();
                fragment.setListener(this);

                getSupportFragmentManager().beginTransaction()
                        .b(R.id.container, fragment, "fragment_menu").addToBackStack("fragment_menu").b();
                return;
            } else if (type.equals("お友達に紹介の最初の画面")) {
                if (introduceFragment == null) {
                    introduceFragment = new IntroduceFragment();
                    introduceFragment.setListener(this);
                }

                getSupportFragmentManager().beginTransaction()
                        .b(R.id.container, introduceFragment, "fragment_introduce").addToBackStack("fragment_introduce").b();
                return;
            } else if (!type.equals("来店履歴の最初の画面")) {
                if (type.equals("生協")) {
                    // For this type the url holds a JSON array of {code, url} entries, not a plain
                    // URL.
                    final String coopUrl = new String(url);

                    jp.gartador.bacchus.fragment.ctc.CtcController ctcCtrl = new jp.gartador.bacchus.fragment.ctc.CtcController(this,
                            new jp.gartador.bacchus.fragment.ctc.CtcController.CtcResultListener() {

                        @Override
                        public void onLoginSuccess(String result) {
                        }

                        @Override
                        public void onLoginFailed(String result) {
                        }

                        @Override
                        public void onLoginCanceled(String result) {
                        }

                        @Override
                        public void onProfileReceived(String profileJson) {
                            try {
                                // 生協コードに対応するURLを選ぶ。見つからなければコード"0"のURLを使う
                                JSONArray coopJson = new JSONArray(coopUrl);
                                JSONObject tokenJson = new JSONObject(profileJson);
                                if (tokenJson.isNull("coopCode")) {
                                    isTransitioning = false;
                                    return;
                                }

                                String param = tokenJson.getString("coopCode");

                                String usrSet = "";
                                String dfSet = "";
                                // An exact code match is used and ends the search. Otherwise the
                                // entry with code "0" is the default. With
                                // [{"code":"0","url":A},{"code":"12","url":B}], code "12" selects
                                // B and code "5" selects A.
                                for (int i = 0; i < coopJson.length(); i++) {
                                    JSONObject json = coopJson.getJSONObject(i);
                                    String code = json.getString("code");

                                    if (code.equals(param)) {
                                        usrSet = json.getString("url");
                                        break;
                                    }
                                    if (code.equals("0")) {
                                        dfSet = json.getString("url");
                                    }
                                }

                                // If neither an exact nor a default entry exists, selectedUrl is
                                // "" and openMoveUrl receives an empty URL.
                                String selectedUrl = usrSet == null || usrSet.length() == 0 ? dfSet : usrSet;

                                final String finalUrl = new String(selectedUrl);
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                // Posted to the main looper so the screen change runs on the main
                                // thread, whatever thread the profile callback uses.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Bundle b = new Bundle();
                                        b.putString("MOVE_URL", finalUrl);
                                        b.putString("ACCESS", "1");
                                        openMoveUrl(finalUrl, b);
                                    }
                                });
                                return;
                            } catch (JSONException e) {
                            } finally {
                                // The finally block runs on every path through the try, including
                                // the early returns and a JSON error, so the lock is always
                                // released here.
                                isTransitioning = false;
                            }
                        }

                        @Override
                        public void onLogout(String result) {
                        }

                        @Override
                        public void onError(String result) {
                        }
                    });

                    // アクセストークンを持っていない場合はWeb画面を開く
                    if (!ctcCtrl.hasAccessToken()) {
                        jp.gartador.bacchus.fragment.ctc.CtcWebFragment ctcWebFrag = new jp.gartador.bacchus.fragment.ctc.CtcWebFragment();
                        ctcWebFrag.setListener(this);
                        Bundle args = new Bundle();
                        args.putString("TARGET_URL", url);
                        ctcWebFrag.setArguments(args);
                        getSupportFragmentManager().beginTransaction()
                                .b(R.id.container, ctcWebFrag, "fragment_linkpage").addToBackStack("fragment_linkpage").b();
                        return;
                    }
                    ctcCtrl.startLogin();
                    return;
                }

                // pdfの場合は外部アプリで開く
                if (url.endsWith(".pdf")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                    return;
                }

                // Reached only after url.endsWith has already been called, so a null url throws
                // earlier. Empty urls stop here and release the lock.
                if (url == null || url.equals("")) {
                    isTransitioning = false;
                    return;
                }

                // 外部ブラウザでオープンする
                if (analyticsEnabled || matchesKeyword(url)) {

                    isTransitioning = false;
                    if (url.startsWith("http")) {
                        if (appSettings2.useCustomTab()) {
                            openCustomTab(url);
                            return;
                        }

                        isBrowserLaunched = true;
                        // The members parameter is added only on the external-browser path, not
                        // for custom tabs.
                        Uri webpage = Uri.parse(appendMembersParam(url));
                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                        startActivity(intent);
                        return;
                    }
                    final String title = resources.getString(R.string.dialog_error_title);
                    final String msg = resources.getString(R.string.dialog_address_enabled);
                    final String okbutton = resources.getString(R.string.dialog_button_close);
                    AlertDialog.Builder builder = new AlertDialog.Builder(RootActivityImpl.this);
                    builder.setTitle(title)
                            .setMessage(msg)
                            .setPositiveButton(okbutton, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show()
                            .setCancelable(false);
                    return;
                }

                if (!url.startsWith("http") && !url.startsWith("https")) {
                    isTransitioning = false;
                    return;
                }

                Bundle b = new Bundle();
                b.putString("MOVE_URL", url);

                webFragment = new jp.gartador.bacchus.fragment.WebFragment();
                webFragment.setArguments(b);
                webFragment.setListener(this);
                getSupportFragmentManager().beginTransaction()
                        .b(R.id.container, webFragment, "fragment_web").addToBackStack("fragment_web").b();
                return;
            }

            if (historyFragment == null) {
                historyFragment = new HistoryFragment();
                historyFragment.setListener(this);
            }

            isContentRequest = true;
            isBusy = true;
            showProgress(true);
            apiRequester.startRequest("TIMELINE_REQUEST", this, null, null);
        } else if (tag2.equals("zuttoride_market_login")) {
            isTransitioning = false;
            // This is the inverse of the "move_zrmarket" check: with a non-empty market token the
            // list request is re-sent as an update, and only otherwise is the login screen shown.
            if (SessionPrefs.getInstance(this).getMarketToken("token_" + appId) != null
                    && !SessionPrefs.getInstance(this).getMarketToken("token_" + appId).isEmpty()) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("IS_UPDATE", true);
                sendEvent("", "request_zuttoride_market_list", bundle);
                return;
            }
            marketLoginFragment = new jp.gartador.bacchus.fragment.market.MarketLoginFragment();
            marketLoginFragment.setListener(this);
            showFragment(marketLoginFragment, "fragment_zuttoride_market_login", true, true);
        } else if (tag2.equals("zuttoride_market_login_success")) {
            isTransitioning = false;
            myBikeFragment = new jp.gartador.bacchus.fragment.mybike.MyBikeFragment();
            myBikeFragment.setListener(this);
            replaceFragment(myBikeFragment, "fragment_zuttoride_mybike");
        } else if (tag2.equals("zrmarket_maintenance_history")) {
            isTransitioning = false;
            marketMaintenanceHistoryFragment = new jp.gartador.bacchus.fragment.market.MarketMaintenanceHistoryFragment();
            marketMaintenanceHistoryFragment.setListener(this);
            addFragment(marketMaintenanceHistoryFragment, "fragment_zrmarket_maintenance_history", true, true);
        } else if (tag2.equals("move_history")) {
            clearBackFlag();
            if (historyFragment == null) {
                historyFragment = new HistoryFragment();
                historyFragment.setListener(this);
            }

            isContentRequest = true;
            isBusy = true;
            showProgress(true);
            apiRequester.startRequest("TIMELINE_REQUEST", this, null, null);
        } else if (tag2.equals("move_history_push")) {
            historyFragment = new HistoryFragment();
            historyFragment.setListener(this);
            replaceFragment(historyFragment, "fragment_history");
        } else if (tag2.equals("move_point_card_hakuju")) {
            pointCardFragment = new jp.gartador.bacchus.fragment.pointcard.PointCardFragment();
            pointCardFragment.setListener(this);
            replaceFragment(pointCardFragment, "fragment_point_card_hakuju");
        } else if (tag2.equals("move_history_hakuju")) {
            pointCardHistoryFragment = new jp.gartador.bacchus.fragment.pointcard.PointCardHistoryFragment();
            pointCardHistoryFragment.setListener(this);
            replaceFragment(pointCardHistoryFragment, "fragment_history_hakuju");
        } else if (tag2.equals("move_register_hakuju")) {
            pointCardRegisterFragment = new jp.gartador.bacchus.fragment.pointcard.PointCardRegisterFragment();
            pointCardRegisterFragment.setListener(this);
            replaceFragment(pointCardRegisterFragment, "fragment_register_hakuju");
        } else if (tag2.equals("move_confirm_register_hakuju")) {
            pointCardConfirmRegisterFragment = new jp.gartador.bacchus.fragment.pointcard.PointCardConfirmRegisterFragment();
            pointCardConfirmRegisterFragment.setArguments((Bundle) obj);
            pointCardConfirmRegisterFragment.setListener(this);
            replaceFragment(pointCardConfirmRegisterFragment, "fragment_confirm_register_hakuju");
        } else if (tag2.equals("move_register_complete_hakuju")) {
            pointCardRegisterCompleteFragment = new jp.gartador.bacchus.fragment.pointcard.PointCardRegisterCompleteFragment();
            pointCardRegisterCompleteFragment.setListener(this);
            replaceFragment(pointCardRegisterCompleteFragment, "fragment_register_complete_hakuju");
        } else if (tag2.equals("move_login_hakuju")) {
            // A stored point-card token skips login and goes straight to the point request.
            if (!SessionPrefs.getInstance(this).getPointCardToken("token_" + appId).equals("")) {
                Bundle bundle = new Bundle();
                bundle.putString("type_hakuju", "GET_POINT");
                sendEvent("", "request_hakuju_get_point", bundle);
                return;
            }
            pointCardLoginFragment = new jp.gartador.bacchus.fragment.pointcard.PointCardLoginFragment();
            pointCardLoginFragment.setListener(this);
            replaceFragment(pointCardLoginFragment, "MOVE_H2HAKUJU");
        } else if (tag2.equals("move_login_hakuju_repair")) {
            if (pointCardLoginFragment == null) {
                pointCardLoginFragment = new jp.gartador.bacchus.fragment.pointcard.PointCardLoginFragment();
            }
            pointCardLoginFragment.setListener(this);
            replaceFragment(pointCardLoginFragment, "MOVE_H2HAKUJU");
        } else if (tag2.equals("move_sanaioil_tutorial")) {
            if (smsTutorialFragment == null) {
                smsTutorialFragment = new jp.gartador.bacchus.fragment.smsauth.SmsTutorialFragment();
            }
            smsTutorialFragment.setListener(this);
            replaceFragment(smsTutorialFragment, "move_sanaioil_tutorial");
        } else if (tag2.equals("move_sanaioil_sms_tel")) {
            if (smsTelFragment == null) {
                smsTelFragment = new jp.gartador.bacchus.fragment.smsauth.SmsTelFragment();
            } else {
                // A reused SMS screen is reset so that input from an earlier visit does not show
                // again. The SMS code screen below does the same.
                smsTelFragment.reset();
            }
            Bundle bundle = (Bundle) obj;
            // The slide-right option is read from the payload. A null payload means a normal
            // replace.
            boolean slideRight = bundle != null ? bundle.getBoolean("IS_MOVE_SLIDE_RIGHT", false) : false;
            smsTelFragment.setArguments(bundle);
            smsTelFragment.setListener(this);
            if (slideRight) {
                slideInFragment(smsTelFragment, "move_sanaioil_sms_tel", true, true);
                return;
            }
            replaceFragment(smsTelFragment, "move_sanaioil_sms_tel");
        } else if (tag2.equals("move_sanaioil_sms_code")) {
            if (smsCodeFragment == null) {
                smsCodeFragment = new jp.gartador.bacchus.fragment.sanaioil.SmsCodeFragment();
            } else {
                smsCodeFragment.reset();
            }
            smsCodeFragment.setArguments((Bundle) obj);
            smsCodeFragment.setListener(this);
            replaceFragment(smsCodeFragment, "move_sanaioil_sms_code");
        } else if (tag2.equals("move_sanaioil_sms_complete")) {
            if (smsCompleteFragment == null) {
                smsCompleteFragment = new jp.gartador.bacchus.fragment.sanaioil.SmsCompleteFragment();
            }
            smsCompleteFragment.setListener(this);
            replaceFragment(smsCompleteFragment, "move_sanaioil_sms_complete");
        }
    }
}
