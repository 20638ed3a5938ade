package jp.gartador.bacchus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.gartador.bacchus.beacon.BeaconCallbacks;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.base.ImageDialogFragment;
import jp.gartador.bacchus.common.custom_layout.CustomLayoutAction;
import jp.gartador.bacchus.common.custom_layout.CustomLayoutView;
import jp.gartador.bacchus.common.helper.CommonHelper;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.fragment.BeaconDialogFragment;
import jp.gartador.bacchus.fragment.CategoryFragment;
import jp.gartador.bacchus.fragment.ContentFragment;
import jp.gartador.bacchus.fragment.HistoryFragment;
import jp.gartador.bacchus.fragment.IntroduceFragment;
import jp.gartador.bacchus.fragment.StampFragment;
import jp.gartador.bacchus.fragment.applecar.AppleCarAdvancedFragment;
import jp.gartador.bacchus.fragment.applecar.AppleCarMapFragment;
import jp.gartador.bacchus.fragment.applecar.AppleCarTopFragment;
import jp.gartador.bacchus.fragment.applecar.GuideFragment;
import jp.gartador.bacchus.fragment.card.CardFragment;
import jp.gartador.bacchus.fragment.card.CardListFragment;
import jp.gartador.bacchus.fragment.panel.PanelFragment;
import jp.gartador.bacchus.fragment.registration.RegistrationFragment;
import jp.gartador.bacchus.fragment.sheet.SheetFragment;
import jp.gartador.bacchus.fragment.shopdetails.AdvancedSearchFragment;
import jp.gartador.bacchus.fragment.shopdetails.OmiseSearchGuideFragment;
import jp.gartador.bacchus.fragment.shopdetails.OmiseSearchMapFragment;
import jp.gartador.bacchus.fragment.shopdetails.OmiseSearchShopListFragment;
import jp.gartador.bacchus.fragment.shopdetails.OmiseSearchTopFragment;
import jp.gartador.bacchus.fragment.shopdetails.ShopDetailsFragment;
import jp.gartador.bacchus.fragment.shopdetails.ShopDetailsRegisteredFragment;
import jp.gartador.bacchus.fragment.ticket.TicketListFragment;
import jp.gartador.bacchus.fragment.ticket.TicketQrCodeFragment;
import jp.gartador.bacchus.fragment.variant.NavShopDetailsFragment;
import jp.gartador.bacchus.fragment.variant.NavShopDetailsRegisteredFragment;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.AppSettings;
import jp.gartador.bacchus.model.DemoShopRecord;
import jp.gartador.bacchus.model.FileChooserHelper;
import jp.gartador.bacchus.model.GeoLocation;
import jp.gartador.bacchus.model.MemberInfo2;
import jp.gartador.bacchus.model.OneTimeTokenResult;
import jp.gartador.bacchus.model.OttResult;
import jp.gartador.bacchus.model.ShopRecord;
import jp.gartador.bacchus.network.api.ApiRequest;
import jp.gartador.bacchus.network.api.NetworkClient;
import jp.gartador.bacchus.storage.SessionPrefs;
import jp.gartador.bacchus.repository.AppleCarShopRepository;
import jp.gartador.bacchus.repository.OmiseShopRepository;
import org.xmlpull.v1.XmlPullParserException;

public class RootActivityImpl extends FragmentActivity implements SensorEventListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        BeaconCallbacks.BeaconListener,
        AbstractCommonFragment.FragmentCallback,
        BeaconDialogFragment.DismissListener,
        NetworkClient.ResponseListener,
        ApiRequest.Callback
{
    public static AppSettings appConfig;
    public static MemberInfo2 memberInfo;

    public static int timeoutMillis = 30000;

    public static DemoShopRecord listenerBW = new DemoShopRecord();
    public static ShopRecord appleCarShopList = new ShopRecord();
    public static GeoLocation geoLocation = new GeoLocation();

    public String currentTitle;
    public ShopDetailsFragment shopDetailsFragment;
    public ShopDetailsRegisteredFragment shopDetailsRegisteredFragment;
    public AppleCarTopFragment appleCarTopFragment;
    public AppleCarMapFragment appleCarMapFragment;
    public AppleCarAdvancedFragment appleCarAdvancedFragment;
    public GuideFragment appleCarGuideFragment;
    public jp.gartador.bacchus.fragment.applecar.ShopDetailsFragment appleCarNotRegisteredShopFragment;
    public jp.gartador.bacchus.fragment.applecar.ShopDetailsRegisteredFragment appleCarShopDetailFragment;
    public PanelFragment panelFragment;
    public SheetFragment sheetFragment;
    public IntroduceFragment introduceFragment;
    public ContentFragment contentFragment;
    public CardFragment cardFragment;
    public CardListFragment cardListFragment;
    public OmiseSearchTopFragment omiseSearchFragment;
    public OmiseSearchMapFragment omiseSearchMapFragment;
    public AdvancedSearchFragment carListFragment;
    public OmiseSearchGuideFragment omiseSearchGuideFragment;
    public OmiseSearchShopListFragment omiseSearchShopListFragment;
    public boolean busyFlag;
    public String appId;
    public OmiseShopRepository omiseShopRepository;
    public AppleCarShopRepository appleCarShopRepository;
    public String memberBarcode;
    public String searchWord;
    public double latitude;
    public double longitude;
    ImageDialogFragment common_dialog_fragment;
    private TicketListFragment ticketListFragment;
    private Context appContext;
    Resources resources;
    private FragmentManager fragmentManager;
    private RegistrationFragment registrationFragment;
    private StampFragment stampFragment;
    private HistoryFragment historyFragment;
    public boolean downloadInProgress;
    public CommonHelper commonHelper;
    public DrawerLayout drawerLayout;
    public CustomLayoutView customLayout;
    public CookieManager cookieManager;
    public final String logTag;
    public boolean isStarted;
    public boolean foreground;
    boolean waiting;
    public final int requestCodeCamera;
    public final int requestCodeFile;
    public final int requestCodeStorage;
    public boolean isActive;
    private boolean nfcReading;
    public boolean hasMemberCard;
    public boolean connected;
    public String lastMoveTarget;
    boolean restored;
    private int retryCount;
    private boolean stampCompleteRequested;
    private boolean stampCompletePending;
    private boolean beaconHandled;
    public boolean omiseOpened;
    public int omiseOpenCount;
    public String industryCategory;
    public boolean navigationLocked;
    public int appMoveType;
    public boolean isUmedia;
    public boolean isOmiseApp;
    public boolean isWagamachiApp;
    private String lastAddress;
    public boolean isOmiseSearchApp;
    public boolean isAppleCarApp;
    public boolean isOmiseSearchMode;
    public boolean databaseChecked;
    public boolean ticketQrScanned;
    public boolean autoRegister;
    public FileChooserHelper cameraHelper;

    private class JsAlertChromeClient extends WebChromeClient
    {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {
            // The page is hidden before the alert text is handed on, and the alert is consumed by
            // returning true without confirming the JsResult.
            webView.setVisibility(View.INVISIBLE);
            if (message != null && message.length() != 0)
            {
                introduceFragment.onTwitterPinEntered(message);
            }
            return true;
        }
    }

    private class PageWebViewClient extends WebViewClient
    {
        private ProgressDialog progressDialog;

        public PageWebViewClient()
        {
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            progressDialog.hide();
            // reads the first <code> element of the page back through onJsAlert
            String scriptText = "javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);";
            view.loadUrl(scriptText);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap bitmap)
        {
            // One progress dialog is created on the first load and reused for every later page.
            if (progressDialog == null)
            {
                String message = resources.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(message);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            progressDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // linkUrl replaces this one authorize address. Every other URL loads in the same
            // WebView.
            if (linkUrl != null && url.equals("https://twitter.com/oauth/authorize"))
            {
                url = linkUrl;
            }
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    public void sendEvent(final String tag, String message, final Object parameter)
    {

        if (appContext == null)
        {
            appContext = this;
        }
        String paramText = null;
        if (message.equals("maintenance"))
        {
            // Maintenance restarts the theme request and returns before the dispatch below.
            showMessage("BASE_THEMA_REQUEST_START", (String)null);
            return;
        }
        if (message.equals("page_back"))
        {
            getSupportFragmentManager().b();
            return;
        }
        // the back_* messages pop the back stack and then go on to the dispatch below
        if (message.equals("back_omise_app"))
        {
            // The loop continues after a match, so every back-stack entry with either tag is
            // handled. The stack count is re-read on each pass.
            for (int i5 = 0; i5 < getSupportFragmentManager().d(); i5++)
            {
                if (getSupportFragmentManager().a(i5).h().equals("fragment_app_search_omise")
                        || getSupportFragmentManager().a(i5).h().equals("MOVE_OMISEAPP")){
                    // appMoveType 0 keys on the search tag at i5 + 1. Any other value keys on the
                    // entry's own tag, using i5 + 1 for the MOVE_ tag and i5 for the search tag.
                    if (appMoveType == 0)
                    {
                        getSupportFragmentManager().a("fragment_app_search_omise", i5 + 1);
                    }
                    else
                    {
                        if (getSupportFragmentManager().a(i5).h()
                                .equals("MOVE_OMISEAPP"))
                        {
                            getSupportFragmentManager().a("MOVE_OMISEAPP", i5 + 1);
                        }
                        else
                        {
                            getSupportFragmentManager().a("fragment_app_search_omise", i5);
                        }
                    }
                }
            }
        }
        if (message.equals("back_wagamachi_app"))
        {
            for (int i = 0; i < getSupportFragmentManager().d(); i++)
            {
                if (getSupportFragmentManager().a(i).h()
                        .equals("fragment_app_search_wagamachi")
                        || getSupportFragmentManager().a(i).h().equals("MOVE_WAGAMACHIAPP"))
                {
                    if (appMoveType == 0)
                    {
                        getSupportFragmentManager().a("fragment_app_search_wagamachi", i + 1);
                    }
                    else
                    {
                        if (getSupportFragmentManager().a(i).h()
                                .equals("MOVE_WAGAMACHIAPP"))
                        {
                            getSupportFragmentManager().a("MOVE_WAGAMACHIAPP", i + 1);
                        }
                        else
                        {
                            getSupportFragmentManager().a("fragment_app_search_wagamachi", i);
                        }
                    }
                }
            }
        }
        if (message.equals("back_omise_search_app"))
        {
            // The walk runs from the top of the back stack down and stops at the first
            // omise-search top, MOVE_OMISE_SEARCH or fragment_top entry. Every entry above that
            // anchor is handled by name, and the anchor itself is left alone.
            for (int i4 = getSupportFragmentManager().d() - 1; i4 >= 0; i4--)
            {
                String str4 = getSupportFragmentManager().a(i4).h();
                if (str4.equals("fragment_omise_search_top"))
                {
                    break;
                }
                if (str4.equals("MOVE_OMISE_SEARCH"))
                {
                    break;
                }
                if (str4.equals("fragment_top"))
                {
                    break;
                }
                getSupportFragmentManager().a(str4, 1);
            }
        }
        if (message.equals("back_apple_car_app"))
        {
            // Same downward walk as back_omise_search_app, anchored on the apple-car top or
            // MOVE_APPLE_CAR. There is no fragment_top anchor here, so with neither tag present
            // the walk reaches index 0.
            for (int i3 = getSupportFragmentManager().d() - 1; i3 >= 0; i3--)
            {
                String str3 = getSupportFragmentManager().a(i3).h();
                if (str3.equals("fragment_apple_car_top"))
                {
                    break;
                }
                if (str3.equals("MOVE_APPLE_CAR"))
                {
                    break;
                }
                getSupportFragmentManager().a(str3, 1);
            }
        }
        if (message.equals("search_app_omise"))
        {
            this.searchWord = ((Bundle)parameter).getString("SEARCH_WORD");
            // The search word is concatenated without URL encoding. For example, latitude 35.0,
            // longitude 139.0 and word "abc" give
            // "latitude=35.0&longitude=139.0&search_word=abc&page=1".
            paramText = "latitude=" + String.valueOf(this.latitude) + "&longitude=" + String.valueOf(this.longitude) + "&search_word=" + this.searchWord + "&page=1";
            showMessage("GET_LIST_SHOP_SEARCH_WORD", paramText);
        }
        else if (message.equals("search_app_omise_search"))
        {
            this.searchWord = ((Bundle) parameter).getString("SEARCH_WORD");
            // This Handler binds to the current thread's looper, so this event has to arrive on a
            // looper thread such as the UI thread. The search runs 500 ms later, not inside
            // sendEvent.
            final Handler handler = new Handler();
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            // listenerBW is static and shared by every omise-search flow. It is
                            // cleared and refilled with page 1, 10 shops per page, and its page
                            // index is reset to 0 (page index = repository page - 1).
                            listenerBW.clear();
                            RootActivityImpl.this.omiseShopRepository.searchByWord(RootActivityImpl.this.latitude, RootActivityImpl.this.longitude, RootActivityImpl.this.searchWord, null);
                            listenerBW.getShopList().addAll(RootActivityImpl.this.omiseShopRepository.getPage(1, 10));
                            listenerBW.setPage(0);
                            // An empty result shows the shop-code error dialog. Both outcomes
                            // clear the top fragment's busy flag so the search can be started
                            // again.
                            if (listenerBW.getShopList().size() > 0) {
                                RootActivityImpl.this.logEvent(tag, "move_list_shop_omise_search", null);
                                // The runnable is already running when this is called, so removing
                                // it only drops repeats still queued on this handler.
                                handler.removeCallbacks(this);
                                if (omiseSearchFragment != null && omiseSearchFragment.busy) {
                                    omiseSearchFragment.busy = false;
                                }
                            } else {
                                String str = resources.getString(R.string.error_title);
                                String message = resources.getString(R.string.app_search_shopcode_error);
                                String buttonLabel = resources.getString(R.string.dialog_button_close);
                                RootActivityImpl.this.showAlertDialog(str, message, buttonLabel);
                                if (omiseSearchFragment != null && omiseSearchFragment.busy) {
                                    omiseSearchFragment.busy = false;
                                }
                            }
                        }
                    },
                    500L);
        }
        else if (message.equals("select_ids_omise_app"))
        {
            // The code list is captured as final because the runnable reads it 10 ms later. The
            // list is refreshed only when omiseSearchFragment exists.
            final ArrayList<String> arrayStr = ((Bundle)parameter).getStringArrayList("shop_code");
            final Handler handler = new Handler();
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            listenerBW.clear();
                            RootActivityImpl.this.omiseShopRepository.searchByCodes(arrayStr);
                            listenerBW.getShopList().addAll(RootActivityImpl.this.omiseShopRepository.getPage(1, 10));
                            listenerBW.setPage(0);
                            if (omiseSearchFragment != null) {
                                omiseSearchFragment.reloadList();
                            }
                        }
                    },
                    10L);
        }
        else if (message.equals("search_app_apple_car"))
        {
            this.searchWord = ((Bundle)parameter).getString("SEARCH_WORD");
            final Handler handler = new Handler();
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            // appleCarShopList is the static counterpart of listenerBW for the
                            // apple-car flows and follows the same clear, fill with page 1 of 10,
                            // set page 0 order.
                            appleCarShopList.clear();
                            RootActivityImpl.this.appleCarShopRepository.search(RootActivityImpl.this.latitude, RootActivityImpl.this.longitude, RootActivityImpl.this.searchWord, null);
                            appleCarShopList.getShopList().addAll(RootActivityImpl.this.appleCarShopRepository.getPage(1, 10));
                            appleCarShopList.setPage(0);
                            if (appleCarShopList.getShopList().size() > 0) {
                                RootActivityImpl.this.logEvent(tag, "move_list_shop_apple_car", null);
                                handler.removeCallbacks(this);
                                // navigating is cleared on both success and failure so the top
                                // screen can search again.
                                if (appleCarTopFragment != null && appleCarTopFragment.navigating) {
                                    appleCarTopFragment.navigating = false;
                                }
                            } else {
                                String str = resources.getString(R.string.error_title);
                                String message = resources.getString(R.string.app_search_shopcode_error);
                                String buttonLabel = resources.getString(R.string.dialog_button_close);
                                RootActivityImpl.this.showAlertDialog(str, message, buttonLabel);
                                if (appleCarTopFragment != null && appleCarTopFragment.navigating) {
                                    appleCarTopFragment.navigating = false;
                                }
                            }
                        }
                    },
                    500L);
        }
        else if (message.equals("move_guide_omise_search_fragment"))
        {
            Bundle argsClone = (Bundle)parameter;
            omiseSearchGuideFragment = new OmiseSearchGuideFragment();
            omiseSearchGuideFragment.setListener(this);
            omiseSearchGuideFragment.setArguments(argsClone);
            // Every move_* branch here builds a new fragment, registers this activity as its
            // listener, passes the caller's Bundle as its arguments unchanged, and hands it to
            // remove() with the two true flags.
            remove(omiseSearchGuideFragment, "fragment_omise_search_guide", true, true);
            if (omiseSearchFragment != null) {
                omiseSearchFragment.busy = false;
            }
        }
        else if (message.equals("move_shop_details"))
        {
            Bundle argsClone = (Bundle)parameter;
            // When databaseChecked is set, the Nav* variant of the details screen is used. The
            // field keeps its declared base type in both cases.
            if (this.databaseChecked)
            {
                shopDetailsRegisteredFragment = new NavShopDetailsRegisteredFragment();
            }
            else
            {
                shopDetailsRegisteredFragment = new ShopDetailsRegisteredFragment();
            }
            shopDetailsRegisteredFragment.setListener(this);
            shopDetailsRegisteredFragment.setArguments(argsClone);
            remove(shopDetailsRegisteredFragment, "fragment_omise_search_shop_details_registered", true, true);
        }
        else if (message.equals("move_shop_details_not_registered"))
        {
            Bundle argsClone = (Bundle)parameter;
            if (this.databaseChecked)
            {
                shopDetailsFragment = new NavShopDetailsFragment();
            }
            else
            {
                shopDetailsFragment = new ShopDetailsFragment();
            }
            shopDetailsFragment.setListener(this);
            shopDetailsFragment.setArguments(argsClone);
            remove(shopDetailsFragment, "fragment_omise_search_shop_details", true, true);
        }
        else if (message.equals("move_guide_apple_car_fragment"))
        {
            Bundle argsClone = (Bundle)parameter;
            appleCarGuideFragment = new GuideFragment();
            appleCarGuideFragment.setListener(this);
            appleCarGuideFragment.setArguments(argsClone);
            remove(appleCarGuideFragment, "fragment_apple_car_guide", true, true);
            if (appleCarTopFragment != null) {
                appleCarTopFragment.navigating = false;
            }
        }
        else if (message.equals("move_shop_details_apple_car"))
        {
            Bundle bundle = (Bundle) parameter;
            appleCarShopDetailFragment = new jp.gartador.bacchus.fragment.applecar.ShopDetailsRegisteredFragment();
            appleCarShopDetailFragment.setListener(this);
            appleCarShopDetailFragment.setArguments(bundle);
            remove(appleCarShopDetailFragment, "fragment_apple_car_shop_details_registered", true, true);
        }
        else if (message.equals("move_shop_details_not_registered_apple_car"))
        {
            Bundle bundle = (Bundle) parameter;
            appleCarNotRegisteredShopFragment = new jp.gartador.bacchus.fragment.applecar.ShopDetailsFragment();
            appleCarNotRegisteredShopFragment.setListener(this);
            appleCarNotRegisteredShopFragment.setArguments(bundle);
            remove(appleCarNotRegisteredShopFragment, "fragment_apple_car_shop_details", true, true);
        }
        else if (message.equals("load_app_omise"))
        {
            int shop_id = ((Bundle)parameter).getInt("SHOP_ID");
            // The shop id goes to ThemeDownloadTask as a string, followed by the two setting
            // names.
            new ThemeDownloadTask().execute(String.valueOf(shop_id), "app_setting", "app_customize");
        }
        else if (message.equals("search_all_app_omise"))
        {
            paramText = "latitude=" + String.valueOf(this.latitude) + "&longitude=" + String.valueOf(this.longitude) + "&page=1";
            showMessage("GET_LIST_SHOP_CODE", paramText);
        }
        else if (message.equals("search_all_app_omise_search"))
        {
            final Handler handler = new Handler();
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            listenerBW.clear();
                            RootActivityImpl.this.omiseShopRepository.search(RootActivityImpl.this.latitude, RootActivityImpl.this.longitude, null, null);
                            listenerBW.getShopList().addAll(RootActivityImpl.this.omiseShopRepository.getPage(1, 10));
                            listenerBW.setPage(0);
                            if (listenerBW.getShopList().size() > 0) {
                                RootActivityImpl.this.logEvent(tag, "move_list_shop_omise_search", null);
                                handler.removeCallbacks(this);
                                if (omiseSearchFragment != null && omiseSearchFragment.busy) {
                                    omiseSearchFragment.busy = false;
                                }
                                // searchPending on the map fragment is cleared next to busy so
                                // both entry points unlock.
                                if (omiseSearchMapFragment != null && omiseSearchMapFragment.searchPending) {
                                    omiseSearchMapFragment.searchPending = false;
                                }
                            } else {
                                String str = resources.getString(R.string.error_title);
                                String message = resources.getString(R.string.app_search_shopcode_error);
                                String buttonLabel = resources.getString(R.string.dialog_button_close);
                                RootActivityImpl.this.showAlertDialog(str, message, buttonLabel);
                                if (omiseSearchFragment != null && omiseSearchFragment.busy) {
                                    omiseSearchFragment.busy = false;
                                }
                                if (omiseSearchMapFragment != null && omiseSearchMapFragment.searchPending) {
                                    omiseSearchMapFragment.searchPending = false;
                                }
                            }
                        }
                    },
                    500L);
        }
        else if (message.equals("search_all_app_apple_car"))
        {
            final Handler handler = new Handler();
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            appleCarShopList.clear();
                            RootActivityImpl.this.appleCarShopRepository.search(RootActivityImpl.this.latitude, RootActivityImpl.this.longitude, null, null);
                            appleCarShopList.getShopList().addAll(RootActivityImpl.this.appleCarShopRepository.getPage(1, 10));
                            appleCarShopList.setPage(0);
                            if (appleCarShopList.getShopList().size() > 0) {
                                RootActivityImpl.this.logEvent(tag, "move_list_shop_apple_car", null);
                                handler.removeCallbacks(this);
                                if (appleCarTopFragment != null && appleCarTopFragment.navigating) {
                                    appleCarTopFragment.navigating = false;
                                }
                                if (appleCarMapFragment != null && appleCarMapFragment.searchStarted) {
                                    appleCarMapFragment.searchStarted = false;
                                }
                            } else {
                                String str = resources.getString(R.string.error_title);
                                String message = resources.getString(R.string.app_search_shopcode_error);
                                String buttonLabel = resources.getString(R.string.dialog_button_close);
                                RootActivityImpl.this.showAlertDialog(str, message, buttonLabel);
                                if (appleCarTopFragment != null && appleCarTopFragment.navigating) {
                                    appleCarTopFragment.navigating = false;
                                }
                                if (appleCarMapFragment != null && appleCarMapFragment.searchStarted) {
                                    appleCarMapFragment.searchStarted = false;
                                }
                            }
                        }
                    },
                    500L);
        }
        else if (message.equals("search_all_app_wagamachi"))
        {
            paramText = "latitude=" + String.valueOf(this.latitude) + "&longitude=" + String.valueOf(this.longitude) + "&page=1";
            showMessage("GET_LIST_SHOP_CODE", paramText);
        }
        else if (message.equals("search_all_app_omise_search_map"))
        {
            final Handler handler = new Handler();
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The map variants only run the search and pass TYPE "default" with an
                            // empty TYPE_VALUE to the move event. They do not fill listenerBW.
                            Bundle bundle = new Bundle();
                            bundle.putString("TYPE", "default");
                            bundle.putString("TYPE_VALUE", "");
                            RootActivityImpl.this.omiseShopRepository.search(RootActivityImpl.this.latitude, RootActivityImpl.this.longitude,
                                    null, null);
                            RootActivityImpl.this.logEvent(tag, "move_map_search_omise_search", bundle);
                            handler.removeCallbacks(this);
                            if (omiseSearchFragment != null && omiseSearchFragment.busy) {
                                omiseSearchFragment.busy = false;
                            }
                        }
                    },
                    500L);
        }
        else if (message.equals("search_all_app_apple_car_map"))
        {
            final Handler handler = new Handler();
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            Bundle data = new Bundle();
                            data.putString("TYPE", "default");
                            data.putString("TYPE_VALUE", "");
                            RootActivityImpl.this.appleCarShopRepository.search(RootActivityImpl.this.latitude, RootActivityImpl.this.longitude,
                                    null, null);
                            RootActivityImpl.this.logEvent(tag, "move_map_apple_car", data);
                            handler.removeCallbacks(this);
                            if (appleCarTopFragment != null && appleCarTopFragment.navigating) {
                                appleCarTopFragment.navigating = false;
                            }
                        }
                    },
                    500L);
        }
        else if (message.equals("search_app_shop"))
        {
            this.industryCategory = ((Bundle)parameter).getString("INDUSTRY_CATEGORY");
            paramText = "latitude=" + String.valueOf(this.latitude) + "&longitude=" + String.valueOf(this.longitude) + "&industry_type=" + this.industryCategory + "&page=1";
            showMessage("GET_LIST_SHOP_INDUSTRY_CATEGORY", paramText);
        }
        else if (message.equals("search_app_shop_omise_search"))
        {
            this.industryCategory = ((Bundle)parameter).getString("INDUSTRY_CATEGORY");
            final Handler handler = new Handler();
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            listenerBW.clear();
                            RootActivityImpl.this.omiseShopRepository.search(RootActivityImpl.this.latitude, RootActivityImpl.this.longitude,
                                    null, RootActivityImpl.this.industryCategory);
                            listenerBW.getShopList().addAll(RootActivityImpl.this.omiseShopRepository.getPage(1, 10));
                            listenerBW.setPage(0);
                            if (listenerBW.getShopList().size() > 0) {
                                RootActivityImpl.this.logEvent(tag, "move_list_shop_omise_search", null);
                                handler.removeCallbacks(this);
                            } else {
                                String str = resources.getString(R.string.error_title);
                                String message = resources.getString(R.string.app_search_shopcode_error);
                                String buttonLabel = resources.getString(R.string.dialog_button_close);
                                RootActivityImpl.this.showAlertDialog(str, message, buttonLabel);
                                // Only the failure path here clears a flag, and it clears the
                                // advanced-search fragment's searchPending, not the top fragment's
                                // busy flag.
                                if (carListFragment != null) {
                                    carListFragment.searchPending = false;
                                }
                            }
                        }
                    },
                    500L);
        }
        else if (message.equals("search_app_shop_apple_car"))
        {
            this.industryCategory = ((Bundle)parameter).getString("INDUSTRY_CATEGORY");
            final Handler handler = new Handler();
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            appleCarShopList.clear();
                            RootActivityImpl.this.appleCarShopRepository.search(RootActivityImpl.this.latitude, RootActivityImpl.this.longitude,
                                    null, RootActivityImpl.this.industryCategory);
                            appleCarShopList.getShopList().addAll(RootActivityImpl.this.appleCarShopRepository.getPage(1, 10));
                            appleCarShopList.setPage(0);
                            if (appleCarShopList.getShopList().size() > 0) {
                                RootActivityImpl.this.logEvent(tag, "move_list_shop_apple_car", null);
                                handler.removeCallbacks(this);
                            } else {
                                String str = resources.getString(R.string.error_title);
                                String message = resources.getString(R.string.app_search_shopcode_error);
                                String buttonLabel = resources.getString(R.string.dialog_button_close);
                                RootActivityImpl.this.showAlertDialog(str, message, buttonLabel);
                                if (appleCarAdvancedFragment != null) {
                                    appleCarAdvancedFragment.searchPending = false;
                                }
                            }
                        }
                    },
                    500L);
        }
        else if (message.equals("load_more_app_shop"))
        {
            Bundle bundle = (Bundle)parameter;
            String str = bundle.getString("TYPE");
            String str2 = bundle.getString("TYPE_VALUE");
            String str3 = bundle.getString("Page");
            // TYPE selects the query form: "default", "search_word" or "industry_category". Any
            // other TYPE leaves paramText null, and that null is still passed on. Page comes from
            // the "Page" string key.
            if (str.equals("default"))
            {
                paramText = "latitude=" + String.valueOf(this.latitude) + "&longitude=" + String.valueOf(this.longitude) + "&page=" + str3;
            }
            else
            {
                if (str.equals("search_word"))
                {
                    paramText = "latitude=" + String.valueOf(this.latitude) + "&longitude=" + String.valueOf(this.longitude) + "&search_word=" + str2 + "&page=" + str3;
                }
                else
                {
                    if (str.equals("industry_category"))
                    {
                        paramText = "latitude=" + String.valueOf(this.latitude) + "&longitude=" + String.valueOf(this.longitude) + "&industry_type=" + str2 + "&page=" + str3;
                    }
                }
            }
            showMessage("LOAD_MORE_APP_SHOP", paramText);
        }
        else if (message.equals("load_more_app_shop_omise_search"))
        {
            // PAGE is the zero-based index the list shows. The repository is asked for PAGE + 1,
            // so PAGE 0 loads repository page 1 (shops 1 to 10) and PAGE 2 loads shops 21 to 30.
            int page = ((Bundle)parameter).getInt("PAGE");
            listenerBW.clear();
            listenerBW.getShopList().addAll(this.omiseShopRepository.getPage(page + 1, 10));
            listenerBW.setPage(page);
        }
        else if (message.equals("load_more_app_shop_apple_car"))
        {
            int page = ((Bundle)parameter).getInt("PAGE");
            appleCarShopList.clear();
            appleCarShopList.getShopList().addAll(this.appleCarShopRepository.getPage(page + 1, 10));
            appleCarShopList.setPage(page);
        }
        else if (message.equals("request_app_data"))
        {
            String str = ((Bundle)parameter).getString("APP_ID");
            showMessage("GET_DATA_APP_SETING", str);
        }
        else if (message.equals("member_transfer"))
        {
            String str2 = ((Bundle)parameter).getString("TRANSFER");
            paramText = "name=TRANSFER_CODE&value=" + str2;
            showMessage("MOVE_USER_CHECK_REQUEST_START", paramText);
        }
        else if (message.equals("member_introduce"))
        {
            String str2 = ((Bundle)parameter).getString("INVITE");
            // Preferences are per app: the file name is the configured key, an underscore and
            // appId. Mode 0 is MODE_PRIVATE.
            SharedPreferences prefs = getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + this.appId, 0);
            // Five or more stored INVITE_FAILE counts block invite entry. The dialog cannot be
            // cancelled, and closing it re-enables the registration buttons.
            if (prefs.getInt("INVITE_FAILE", 0) >= 5)
            {
                String str3 = resources.getString(R.string.dialog_confirm_title);
                String str4 = resources.getString(R.string.dialog_invite_enabled);
                String str5 = resources.getString(R.string.dialog_button_close);
                new AlertDialog.Builder(this)
                        .setTitle(str3)
                        .setMessage(str4)
                        .setPositiveButton(
                                str5,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        RootActivityImpl.this.registrationFragment.resetButtonsClickable();
                                    }
                                })
                        .show()
                        .setCancelable(false);
                return;
            }
            else
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("INVITE_TAG", str2);
                // commit() writes synchronously, so INVITE_TAG is stored before the registration
                // screen opens.
                editor.commit();
                this.logEvent(tag, "move_registration", null);
            }
        }
        else if (message.equals("change_transcode"))
        {
            showMessage("CHANGE_TRANSFER_REQUEST_START", paramText);
        }
        else if (message.equals("member_regist"))
        {
            Bundle bundle = (Bundle)parameter;
            // A single space stands for "key absent". Callers that pass a real space as a code are
            // treated the same as callers that pass none.
            String transCode = bundle.containsKey("TRANSFER") ? bundle.getString("TRANSFER") : " ";
            String inviteCode = bundle.containsKey("INVITE") ? bundle.getString("INVITE") : " ";
            boolean attrSet = bundle.containsKey("ATTR_SET") ? bundle.getBoolean("ATTR_SET") : false;
            boolean attrRegist = bundle.containsKey("ATTR_REGIST") ? bundle.getBoolean("ATTR_REGIST") : false;
            // A transfer code takes priority over everything else, and invite and attribute flags
            // are then ignored.
            if (!transCode.equals(" ")) // user has transfer code
            {
                String str3 = "name=TRANSFER_CODE&value=" + transCode;
                showMessage("MOVE_USER_CHECK_REQUEST_START", str3);
            }
            else // user has no transfer code
            {
                // An invite of "-" or absent, or an attribute registration, skips invite handling.
                // attrSet then opens the attribute screen; otherwise ATTR_REGIST_REQUEST or
                // USER_REGIST_REQUEST_START is sent.
                if (inviteCode.equals("-") || inviteCode.equals(" ") || attrRegist)
                {
                    if (attrSet)
                    {
                        this.logEvent(tag, "move_attr", null);
                        return;
                    }
                    else
                    {
                        showMessage(attrRegist ? "ATTR_REGIST_REQUEST" : "USER_REGIST_REQUEST_START", paramText);
                        return;
                    }
                }
                else
                {
                    String message2;
                    String message3;
                    DialogInterface.OnClickListener listener;
                    SharedPreferences prefs = getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + this.appId, 0);
                    if (prefs.getInt("INVITE_FAILE", 0) >= 5)
                    {
                        message2 = resources.getString(R.string.dialog_confirm_title);
                        message3 = resources.getString(R.string.dialog_invite_enabled);
                        String button = resources.getString(R.string.dialog_button_close);
                        listener =
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    RootActivityImpl.this.registrationFragment.resetButtonsClickable();
                                }
                            };
                        new AlertDialog.Builder(this).setTitle(message2).setMessage(message3).setPositiveButton(
                            button, listener).show().setCancelable(false);
                        return;
                    }
                    else
                    {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("INVITE_TAG", inviteCode);
                        editor.commit();
                        // autoRegister registers straight away. Otherwise the registration screen
                        // opens, with the invite code already stored.
                        if (!this.autoRegister)
                        {
                            this.logEvent(tag, "move_registration", null);
                        }
                        else
                        {
                            showMessage("USER_REGIST_REQUEST_START", paramText);
                        }
                    }
                }
            }
        }
        else if (message.equals("member_user"))
        {
            // retryCount is reset whenever a new user request starts, so earlier retries do not
            // count toward this one.
            retryCount = 0;
            showMessage("FUTURE_PAY_USER_REQUEST_START", paramText);
        }
        else if (message.equals("ATTR_ALERT"))
        {

            String str = resources.getString(R.string.dialog_error_title);
            String str2 = resources.getString(R.string.dialog_attribute_notenter);
            String str3 = resources.getString(R.string.dialog_button_close);
            new AlertDialog.Builder(this)
                    .setTitle(str)
                    .setMessage(str2)
                    .setPositiveButton(
                            str3,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .show()
                    .setCancelable(false);
        }
        else if (message.equals("update_card_number"))
        {
            String str = (String)parameter;
            showMessage("MEMBER_CARD_NUMBER_REQUEST_START", str);
        }
        else if (message.equals("insert_membership_number"))
        {
            String str = (String)parameter;
            showMessage("MEMBERSHIP_NUMBER_INSERT_START", str);
        }
        else if (message.equals("delete_membership_number"))
        {
            String str = (String)parameter;
            showMessage("MEMBERSHIP_NUMBER_DELETE_START", str);
        }
        else if (message.equals("update_membership_name"))
        {
            Bundle bundle = (Bundle)parameter;
            String str = bundle.getString("position");
            String str2 = bundle.getString("shop_id");
            String str3 = bundle.getString("number");
            String str4 = bundle.getString("member_id");
            // The fields are joined in the order position, shop_id, number, name, member_id. For
            // example, "0,12,345,Name,7". The commas are not escaped, so a comma inside a value
            // shifts the fields after it.
            String value = str + "," + str2 + "," + str3 + "," + bundle.getString("name") + "," + str4;
            showProgress(true);
            showMessage("MEMBERSHIP_NUMBER_UPDATE_NAME_START", value);
        }
        else if (message.equals("CALL_RESERVE"))
        {
            callReserve();
        }
        else if (tag.equals("NavigationFragment"))
        {
            if (message.equals("navigation_left"))
            {
                int i = (Integer)parameter;
                String str;
                hideKeyboard(this);
                // The keyboard is hidden before the lock check, so a locked navigation still hides
                // it.
                if (this.navigationLocked) {
                    return;
                }
                switch (i)
                {
                    case 0:
                        if (this.drawerLayout.g(3))
                        {
                            this.drawerLayout.f(3);
                        } else
                        {
                            this.drawerLayout.e(3);
                        }
                        break;
                    case 1:
                        if (this.common_dialog_fragment != null && this.common_dialog_fragment.getShowsDialog())
                        {
                            this.common_dialog_fragment.dismiss();
                            this.common_dialog_fragment = null;
                        }
                        this.getSupportFragmentManager().b();
                        break;
                    case 2:
                        this.getSupportFragmentManager().b();
                        break;
                    // Cases 4 and 5 choose the same destination by priority: omise, then
                    // wagamachi, then omise-search (app, mode or databaseChecked), then apple-car.
                    // Case 4 also counts the openings.
                    case 4:
                        omiseOpened = true;
                        omiseOpenCount += 1;
                        if (isOmiseApp)
                        {
                            str = "move_app_omise";
                            this.logEvent(tag, str, null);
                        }
                        else if (this.isWagamachiApp)
                        {
                            str = "move_app_wagamachi";
                            this.logEvent(tag, str, null);
                        }
                        else if (this.isOmiseSearchApp || this.isOmiseSearchMode || this.databaseChecked)
                        {
                            str = "move_omise_search_app";
                            this.logEvent(tag, str, null);
                        }
                        else if (this.isAppleCarApp)
                        {
                            str = "move_apple_car_app";
                            this.logEvent(tag, str, null);
                        }
                        break;
                    case 5:
                        if (this.isOmiseApp)
                        {
                            str = "move_app_omise";
                            this.logEvent(tag, str, null);
                        }
                        else if (this.isWagamachiApp)
                        {
                            str = "move_app_wagamachi";
                            this.logEvent(tag, str, null);
                        }
                        else if (this.isOmiseSearchApp || this.isOmiseSearchMode || this.databaseChecked)
                        {
                            str = "move_omise_search_app";
                            this.logEvent(tag, str, null);
                        }
                        else if (this.isAppleCarApp)
                        {
                            str = "move_apple_car_app";
                            this.logEvent(tag, str, null);
                        }
                        break;
                    case 6:
                        this.getSupportFragmentManager().a("fragment_top", 0);
                        break;
                    case 7:
                        // An empty favourite member shop takes the plain step; any other value
                        // targets fragment_member_barcode.
                        this.memberBarcode = SessionPrefs.getInstance(this.appContext).getFavouriteMemberShop();
                        if (this.memberBarcode.equals(""))
                        {
                            this.getSupportFragmentManager().b();
                        }
                        else
                        {
                            this.getSupportFragmentManager().a("fragment_member_barcode", 0);
                        }
                        break;
                    case 8:
                        str = "move_news";
                        this.logEvent(tag, str, null);
                        break;
                    case 9:
                        this.logEvent("", "move_history_push", null);
                        break;
                    default:
                        break;
                }
            }
            else if (message.equals("navigation_right"))
            {
                int i = (Integer)parameter;
                hideKeyboard(this);
                // For the right menu, the drawer check runs before the lock check, unlike the left
                // menu.
                if (drawerLayout.g(3))
                {
                    drawerLayout.f(3);
                }
                if (this.navigationLocked) {
                    return;
                }
                // failures while navigating from the right menu are ignored
                try
                {
                    switch (i)
                    {
                        case 0:
                            if (this.downloadInProgress)
                            {
                                this.logEvent("Drawer", "move_setting", null);
                            } else
                            {
                                String to = !this.hasMemberCard ? "move_member" : "move_member_card";
                                this.logEvent(tag, to, null);
                            }
                            if (this.drawerLayout.g(3))
                            {
                                this.drawerLayout.f(3);
                            }
                            break;
                        case 1:
                            this.historyFragment.open();
                            if (this.drawerLayout.g(3))
                            {
                                this.drawerLayout.f(3);
                            }
                            break;
                        case 2:
                            if (this.common_dialog_fragment != null && this.common_dialog_fragment.getShowsDialog()) {
                                this.common_dialog_fragment.dismiss();
                                this.common_dialog_fragment = null;
                            }
                            this.getSupportFragmentManager().a("fragment_top", 0);
                            break;
                        case 3:
                            this.showMessage("TIMELINE_ADD_IMAGE_REQUEST_START", null);
                            break;
                        case 5:
                            this.getSupportFragmentManager().b();
                            break;
                        case 6:
                        {
                            String to;
                            if (this.isOmiseApp)
                            {
                                to = "move_app_omise";
                            }
                            else if (this.isWagamachiApp)
                            {
                                to = "move_app_wagamachi";
                            }
                            else if (!this.isOmiseSearchApp && !this.isOmiseSearchMode && !this.databaseChecked)
                            {
                                if (!this.isAppleCarApp)
                                {
                                    return;
                                }
                                to = "move_apple_car_app";
                            }
                            else
                            {
                                to = "move_omise_search_app";
                            }
                            this.logEvent(tag, to, null);
                            break;
                        }
                        case 7:
                            // Same matching as back_omise_app, but it returns after the first
                            // match and never falls through to the databaseChecked check.
                            if (this.isOmiseApp)
                            {
                                for (int i1 = 0; i1 < getSupportFragmentManager().d(); i1++)
                                {
                                    if (getSupportFragmentManager().a(i1).h().equals("fragment_app_search_omise")
                                            || getSupportFragmentManager().a(i1).h().equals("MOVE_OMISEAPP"))
                                    {
                                        if (appMoveType == 0)
                                        {
                                            getSupportFragmentManager().a("fragment_app_search_omise", i1 + 1);
                                        }
                                        else if (getSupportFragmentManager().a(i1).h().equals("MOVE_OMISEAPP"))
                                        {
                                            getSupportFragmentManager().a("MOVE_OMISEAPP", i1 + 1);
                                        }
                                        else
                                        {
                                            getSupportFragmentManager().a("fragment_app_search_omise", i1);
                                        }
                                        return;
                                    }
                                }
                                return;
                            }
                            if (this.isWagamachiApp)
                            {
                                for (int i1 = 0; i1 < getSupportFragmentManager().d(); i1++)
                                {
                                    if (getSupportFragmentManager().a(i1).h().equals("fragment_app_search_wagamachi")
                                            || getSupportFragmentManager().a(i1).h().equals("MOVE_WAGAMACHIAPP"))
                                    {
                                        if (appMoveType == 0)
                                        {
                                            getSupportFragmentManager().a("fragment_app_search_wagamachi", i1 + 1);
                                        }
                                        else if (getSupportFragmentManager().a(i1).h().equals("MOVE_WAGAMACHIAPP"))
                                        {
                                            getSupportFragmentManager().a("MOVE_WAGAMACHIAPP", i1 + 1);
                                        }
                                        else
                                        {
                                            getSupportFragmentManager().a("fragment_app_search_wagamachi", i1);
                                        }
                                        return;
                                    }
                                }
                                return;
                            }
                            // Case 7 reuses the back_omise_search_app handling by dispatching it
                            // through sendEvent with a null parameter.
                            if (this.databaseChecked)
                            {
                                sendEvent(tag, "back_omise_search_app", null);
                            }
                            break;
                        case 10:
                        {
                            CustomLayoutAction action = new CustomLayoutAction(this);
                            action.configure("MYPAGE,,", CustomLayoutAction.NavigationType.NAVIGATION_DRAWER, false);
                            performCustomAction(tag, action);
                            break;
                        }
                        case 11:
                            // The logout flag is stored before the move home, so the refreshed
                            // home screen can read it.
                            SessionPrefs.getInstance(this.appContext).setLogoutFlag(true);
                            this.logEvent(tag, "move_home", null);
                            refreshHome();
                            break;
                        default:
                            break;
                    }
                }
                catch (Exception e)
                {
                    // ignore
                }
            }
            else
            {
                if (!message.equals("navigation_custom")) {
                    return;
                }
                int i = (Integer)parameter;
                if (this.navigationLocked) {
                    return;
                }
                // Every custom action except 1 runs the drawer check first. Action 1 handles the
                // drawer on its own below.
                if (i != 1)
                {
                    if (this.drawerLayout.g(3)) {
                        this.drawerLayout.f(3);
                    }
                }
                switch (i) {
                    case 1:
                        if (this.drawerLayout.g(3)) {
                            this.drawerLayout.f(3);
                        } else {
                            this.drawerLayout.e(3);
                        }
                        break;
                    case 2:
                        // These objects are created and then dropped; only the fragment-manager
                        // step has an effect.
                        new CategoryFragment();
                        new Bundle();
                        this.getSupportFragmentManager().b();
                        break;
                    case 3:
                        this.getSupportFragmentManager().b();
                        break;
                    case 4:
                        if (this.downloadInProgress)
                        {
                            this.logEvent("Drawer", "move_setting", null);
                            if (this.drawerLayout.g(3))
                            {
                                this.drawerLayout.f(3);
                            }
                        } else
                        {
                            String to = !this.hasMemberCard ? "move_member" : "move_member_card";
                            this.logEvent(tag, to, null);
                            if (this.drawerLayout.g(3))
                            {
                                this.drawerLayout.f(3);
                            }
                        }
                        break;
                    case 5:
                        this.getSupportFragmentManager().a("fragment_top", 0);
                        break;
                    case 6:
                        this.historyFragment.open();
                        if (this.drawerLayout.g(3))
                        {
                            this.drawerLayout.f(3);
                        }
                        break;
                    case 7:
                        this.showMessage("TIMELINE_ADD_IMAGE_REQUEST_START", paramText);
                        break;
                    case 9:
                        this.logEvent("Drawer", "move_setting", null);
                        if (this.drawerLayout.g(3))
                        {
                            this.drawerLayout.f(3);
                        }
                        break;
                    case 10:
                    {
                        CustomLayoutAction action = new CustomLayoutAction(this);
                        action.configure("MYPAGE,,", CustomLayoutAction.NavigationType.NAVIGATION_DRAWER, false);
                        performCustomAction(tag, action);
                        break;
                    }
                    // Unknown custom actions return without doing anything.
                    default:
                        return;
                }
            }
        }
        else if (tag.equals("StampFragment"))
        {
            // stampCompleteRequested is set before the request goes out, so a second
            // "complete_stamp" is ignored. Nothing in this method resets it.
            if (message.equals("complete_stamp") && !stampCompleteRequested)
            {
                stampCompleteRequested = true;
                stampCompletePending = true;
                showMessage("STAMP_COMPLETE_COUPON_REQUEST", null);
                // With rank-up stamps off, completion is handled here right away, and the pending
                // flag is cleared first so the step runs only once. With rank-up stamps on, the
                // flag stays set, and handleStampComplete is left to whatever later reads
                // stampCompletePending.
                if (! appConfig.isRankupStampOn() && stampCompletePending)
                {
                    stampCompletePending = false;
                    handleStampComplete();
                }
            }
            else if (message.equals("unread_stamp_update"))
            {
                showMessage("UNREAD_STAMP_REQUEST_START", paramText);
            }
            else if (message.equals("nec_stamp_add"))
            {
                boolean result = ((Bundle)parameter).getBoolean("RESULT");
                if (result)
                {
                    // Once a stamp has been taken by this path or the stamp card is complete,
                    // further stamp attempts only show the network-error dialog. beaconHandled is
                    // the shared one-shot guard for the NEC, QR and NFC stamp paths.
                    if (beaconHandled || stampCompleteRequested)
                    {
                        String errorTitle = resources.getString(R.string.dialog_error_title);
                        String errorMessage = resources.getString(R.string.dialog_stamp_network_error);
                        String buttonLabel = resources.getString(R.string.dialog_button_ok);
                        showAlertDialog(errorTitle, errorMessage, buttonLabel);
                    }
                    else
                    {
                        beaconHandled = true;
                        String paramText1 = "StampPlus";
                        showMessage("STAMP_NEC_ADD_REQUEST_START", paramText1);
                    }
                }
                else
                {
                    String errorTitle = resources.getString(R.string.dialog_error_title);
                    String errorMessage = resources.getString(R.string.dialog_stamp_add_error);
                    String buttonLabel = resources.getString(R.string.dialog_button_ok);
                    showAlertDialog(errorTitle, errorMessage, buttonLabel);
                }
            } else if (message.equals("open_nfc_dialog"))
            {
                // NFC reading is switched off when a stamp has already been handled, so the dialog
                // opens only while the one-shot guard is still clear.
                if (beaconHandled)
                {
                    nfcReading = false;
                    String errorTitle = resources.getString(R.string.dialog_error_title);
                    String errorMessage = resources.getString(R.string.dialog_stamp_network_error);
                    String buttonLabel = resources.getString(R.string.dialog_button_ok);
                    showAlertDialog(errorTitle, errorMessage, buttonLabel);
                }
                else if (this.stampFragment != null)
                {
                    this.stampFragment.showNfcDialog();
                }
            }
        }
        else if (tag.equals("FuturePayRegistFragment"))
        {
            if (message.equals("futurepay_regist_number"))
            {
                retryCount = 0;
                showMessage("FUTURE_PAY_REGIST_NUMBER", paramText);
            }
            else if (message.equals("futurepay_activate"))
            {
                retryCount = 0;
                showMessage("FUTURE_PAY_ACTIVATE_START", paramText);
            }
        }
        else if (tag.equals("QRCodeCameraFragment"))
        {
            if (message.equals("qrcode_stamp"))
            {
                // The step called on the fragment manager runs before the guard check, so it
                // happens even when the stamp is refused.
                fragmentManager.b();
                Bundle bundle = (Bundle)parameter;
                // Same one-shot guard as the NEC and NFC paths: beaconHandled is set before the
                // request is sent, so a second scan before the response comes back is refused.
                if (beaconHandled || stampCompleteRequested)
                {
                    String str = resources.getString(R.string.dialog_error_title);
                    String str2 = resources.getString(R.string.dialog_stamp_network_error);
                    String str3 = resources.getString(R.string.dialog_button_ok);
                    showAlertDialog(str, str2, str3);
                }
                else
                {
                    beaconHandled = true;
                    String str = this.appId;
                    String str4 = bundle.getString("QRCODE_ID", "");
                    paramText = "apps_id=" + str + "&qr_codes_id=" + str4;
                    showMessage("QRCODE_STAMP_ADD_REQUEST_START", paramText);
                }
            }
        }
        else if (tag.equals("NFCStamp"))
        {
            if (message.equals("nfc_stamp"))
            {
                Bundle bundle = (Bundle)parameter;
                // NFC stamps reuse the QR stamp request and its QRCODE_ID key. A missing id falls
                // back to "" and is still sent as qr_codes_id=.
                if (beaconHandled || stampCompleteRequested)
                {
                    String str = resources.getString(R.string.dialog_error_title);
                    String str2 = resources.getString(R.string.dialog_stamp_network_error);
                    String str3 = resources.getString(R.string.dialog_button_ok);
                    showAlertDialog(str, str2, str3);
                }
                else
                {
                    beaconHandled = true;
                    String str = this.appId;
                    String str4 = bundle.getString("QRCODE_ID", "");
                    paramText = "apps_id=" + str + "&qr_codes_id=" + str4;
                    showMessage("QRCODE_STAMP_ADD_REQUEST_START", paramText);
                }
            }
        }
        else if (tag.equals("ReserveFragment"))
        {
            if (message.equals("reserve_add"))
            {
                Bundle bundle = (Bundle)parameter;
                int id = bundle.getInt("RESERVE_ID", -1);
                String str5 = bundle.getString("RESERVE_CONTENT", "");
                String reserveDate = bundle.getString("RESERVE_DATE", "");
                String reserveStart = bundle.getString("RESERVE_START", "");
                String reserveEnd = bundle.getString("RESERVE_END", "");
                // A reservation needs the member's mobile number. Without one, only the
                // registration error is shown.
                String str10 = memberInfo.getMobileNumber();
                if (str10 == null || str10.length() <= 0)
                {
                    String str = resources.getString(R.string.dialog_error_title);
                    String str2 = resources.getString(R.string.dialog_regist_error);
                    String str3 = resources.getString(R.string.dialog_button_close);
                    showAlertDialog(str, str2, str3);
                }
                else
                {
                    String param1 = "";
                    if (id != -1)
                    {
                        param1 += "&id=" + String.valueOf(id);
                    }
                    // RESERVE_DATE is expected as "year/month/day", for example "2024/5/1" giving
                    // year=2024&month=5&date=1. A date with fewer than three parts throws
                    // ArrayIndexOutOfBoundsException.
                    String[] dateSlash = reserveDate.split("/");
                    param1 += "&year=" + dateSlash[0];
                    param1 += "&month=" + dateSlash[1];
                    param1 += "&date=" + dateSlash[2];
                    // An empty start is still sent as "start=", an empty end is left out, and
                    // empty content is sent as a single space.
                    if (reserveStart.isEmpty() || reserveStart.equals(""))
                    {
                        param1 += "&start=";
                    }
                    else
                    {
                        param1 += "&start=" + reserveStart;
                    }
                    if (!reserveEnd.isEmpty() && !reserveEnd.equals(""))
                    {
                        param1 += "&end=" + reserveEnd;
                    }
                    if (str5.isEmpty() || str5.equals(""))
                    {
                        param1 += "&content= ";
                    }
                    else
                    {
                        param1 += "&content=" + str5;
                    }
                    showMessage("RESERVE_ADD_REQUEST_START", param1);
                }
            }
        }
        else if (tag.equals("TimelineDetailFragment"))
        {
            if (message.equals("timeline_detail_magnify"))
            {
                this.common_dialog_fragment = new ImageDialogFragment();
                this.common_dialog_fragment.setData(parameter);
                this.common_dialog_fragment.show(fragmentManager, "close");
            }
            else if (message.equals("update_unread_timeline"))
            {
                Bundle bundle = (Bundle)parameter;
                // UNREAD_TIMELINE_LIST is always sent empty. Only the add count comes from
                // memberInfo.
                paramText = "UNREAD_TIMELINE_LIST=&UNREAD_TIMELINE_ADDNUM=" + String.valueOf(memberInfo.getUnreadTimelineAddNum());
                showMessage("UPDATE_UNREAD_TIMELINE_START", paramText);
            }
        }
        else if (tag.equals("TimelineEditFragment"))
        {
            if (message.equals("timeline_edit_get"))
            {
                Intent intent;
                // Below API 19, ACTION_GET_CONTENT is used; from 19, ACTION_OPEN_DOCUMENT with the
                // openable category is used. Gallery pick is offered as an extra choice, and the
                // result comes back under request code 1000.
                if (Build.VERSION.SDK_INT < 19)
                {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                }
                else
                {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                }
                intent.setType("image/*");
                Intent selectImage = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                selectImage.setType("image/*");
                Intent intentChooser = Intent.createChooser(intent, "Select Image");
                intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{selectImage});
                startActivityForResult(intentChooser, 1000);
            }
            else if (message.equals("timeline_edit_remove"))
            {
                showMessage("TIMELINE_REMOVE_REQUEST_START", paramText);
            }
        }
        else if (tag.equals("TicketListFragment"))
        {
            if (message.equals("update_ticket"))
            {
                showMessage("TICKET_REQUEST", paramText);
            }
            else if (message.equals("move_qrcode"))
            {
                TicketQrCodeFragment ticketQrCodeFragment = new TicketQrCodeFragment();
                ticketQrCodeFragment.setListener(this);
                pushFragment(ticketQrCodeFragment, "fragment_ticket_qrcode");
            }
        }
        else if (tag.equals("TicketDetailFragment") || tag.equals("OnetimeTicketDetailFragment"))
        {
            if (message.equals("update_ticket"))
            {
                showMessage("TICKET_DETAIL_REQUEST", paramText);
            }
            else if (message.equals("update_read_ticket"))
            {
                Bundle bundle = (Bundle)parameter;
                String str6 = bundle.getString("TICKET_ID", "");
                paramText = "id=" + str6;
                showMessage("TICKET_READ_REQUEST", paramText);
            }
            else if (message.equals("ticket_use_ticket"))
            {
                Bundle bundle = (Bundle)parameter;
                String str8 = String.valueOf(bundle.getInt("ID", 0));
                String str9 = String.valueOf(bundle.getInt("NUMBER", 0));
                // A quantity or ticket id of 0 (also the default when the key is missing) sends
                // nothing.
                if (str9.equals("0"))
                {
                    return;
                }
                if (str8.equals("0"))
                {
                    return;
                }
                paramText = "users_tickets_id=" + str8 + "&use_quantity=" + str9;
                showMessage("TICKET_USE_REQUEST_START", paramText);
            }
        }
        else if (tag.equals("TicketQRCodeCameraFragment"))
        {
            if (message.equals("qrcode_ticket"))
            {
                fragmentManager.b();
                // The empty-ticket alert is suppressed before the scan result is sent.
                // ticketQrScanned lets later handling know the list changed because of a scan.
                this.ticketListFragment.showEmptyAlert = false;
                ticketQrScanned = true;
                Bundle bundle = (Bundle)parameter;
                String str = this.appId;
                String str4 = bundle.getString("QRCODE_ID", "");
                paramText = "qr_code=" + str4;
                showMessage("QRCODE_TICKET_ADD_REQUEST_START", paramText);
            }
        }
        else if (tag.equals("NewsDetailFragment"))
        {
            if (message.equals("open_news"))
            {
                int newsId = ((Bundle)parameter).getInt("NEWS_ID");
                paramText = "news_id=" + String.valueOf(newsId);
                showMessage("OPEN_NEWS_REQUEST_START", paramText);
            }
            else if (message.equals("news_unread_update"))
            {
                int newsId = ((Bundle)parameter).getInt("NEWS_ID");
                this.sendJsonToServer("news", String.valueOf(newsId));
            }
        }
        else if (tag.equals("WebFragment"))
        {
            if (message.equals("open_file"))
            {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                Intent intentChooser = Intent.createChooser(intent,
                        resources.getString(R.string.file_selection));
                startActivityForResult(intentChooser, 1002);
            }
            else if (message.equals("choose_file"))
            {
                if (this.cameraHelper != null)
                {
                    // Before API 23, permissions are granted at install time, so the chooser opens
                    // straight away. From 23, it opens only if cameraHelper reports the
                    // permission.
                    if (Build.VERSION.SDK_INT < 23)
                    {
                        this.cameraHelper.openChooser(this);
                        return;
                    }
                    if (this.cameraHelper.hasPermission(this))
                    {
                        this.cameraHelper.openChooser(this);
                    }
                }
            }
        }
        else if (tag.equals("CouponDetailFragment"))
        {
            if (message.equals("scratch_clear"))
            {
                // COUPON_ID is read as an Object here, so any stored type is turned into text,
                // while COUPON_USE reads it as an int.
                Object couponId = ((Bundle)parameter).get("COUPON_ID");
                paramText = "id=" + couponId + "&scratched_flag=1";
                showMessage("COUPON_SCRATCH_CLEAR_REQUEST_START", paramText);
            }
            else if (message.equals("COUPON_USE"))
            {
                int couponId = ((Bundle)parameter).getInt("COUPON_ID");
                paramText = "id=" + String.valueOf(couponId);
                showMessage("COUPON_USE_REQUEST_START", paramText);
            }
            else if (message.equals("OPEN_URL"))
            {
                Uri uri = Uri.parse(appConfig.getReserveUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
            else if (message.equals("CALLING"))
            {
                // ACTION_CALL dials directly and needs the CALL_PHONE permission at run time.
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + appConfig.getReserveTel())));
            }
            else if (message.equals("update_unread_coupon"))
            {
                return;
            }
            else if (message.equals("coupon_stamp_end"))
            {
                // The five-second pause runs on whichever thread delivered this event, before the
                // move to the coupon screen is posted to the main looper. Nothing else in this
                // branch runs until the pause ends.
                try
                {
                    Thread.sleep(5000);
                }
                catch (InterruptedException e)
                {
                    // ignore
                }
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        logEvent("", "move_coupon", null);
                    }
                });
            }
        }
        else if (tag.equals("AccessFragment"))
        {
            if (message.equals("FAVORITE_CHANGE"))
            {
                Bundle bundle = (Bundle)parameter;
                int ids = bundle.getInt("FAVORITE_ID");
                message = (bundle.getBoolean("FAVORITE_REGIST")) ? "FAVORITE_CHANGE_REGIST_START" : "FAVORITE_CHANGE_DELETE_START";
                paramText = "shops_id=" + String.valueOf(ids);
                showMessage(message, paramText);
            }
            else if (message.equals("CALLING"))
            {
                String tel = (String)parameter;
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel)));
            }
            else if (message.equals("open_map"))
            {
                try
                {
                    Bundle bundle = (Bundle)parameter;
                    String formatLocation = bundle.getString("LOCATION");
                    Uri gmmIntentUri;
                    // The geo URI takes the form "geo:lat,lng?q=lat,lng(name)&z=16". Only the
                    // query part is encoded, and any failure to start a map app is dropped.
                    String encodeText = Uri.encode(formatLocation + "(" + bundle.getString("SHOP_NAME") + ")");
                    String baseText = "geo:" + formatLocation + "?q=" + encodeText + "&z=16";
                    gmmIntentUri = Uri.parse(baseText);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    startActivity(mapIntent);
                }
                catch (Exception e)
                {
                    // ignore error
                }
            }
            else if (message.equals("open_url"))
            {
                return;
            }
            else if (message.equals("open_mail"))
            {
                String mail = ((Bundle)parameter).getString("SHOP_MAIL", null);
                // A null or empty address opens nothing.
                if (mail == null || mail.length() == 0) return;
                Intent in = new Intent();
                in.setAction(Intent.ACTION_SEND);
                in.setType("message/rfc822");
                in.putExtra(Intent.EXTRA_EMAIL, new String[] {mail});
                startActivity(in);
            }
        }
        else if (tag.equals("ShopFragment"))
        {
            if (message.equals("FAVORITE_CHANGE"))
            {
                Bundle bundle = (Bundle)parameter;
                int ids = bundle.getInt("FAVORITE_ID");
                message = (bundle.getBoolean("FAVORITE_REGIST")) ? "FAVORITE_CHANGE_REGIST_START" : "FAVORITE_CHANGE_DELETE_START";
                paramText = "shops_id=" + String.valueOf(ids);
                showMessage(message, paramText);
            }
        }
        else if (tag.equals("MemberCardNewFragment"))
        {
            // Every message from this tag sends a request: "update_timeline" maps to
            // UPDATE_TIMELINE_LIST, and anything else maps to SETTING_NAME_REQUEST_START.
            message = message.equals("update_timeline") ? "UPDATE_TIMELINE_LIST" : "SETTING_NAME_REQUEST_START";
            showMessage(message, null);
        }
        else if (tag.equals("CustomMyCarDataAdapter"))
        {
            if (message.equals("pick_car_image"))
            {
                Bundle bundle = (Bundle)parameter;
                // The selected car id is kept in lastAddress for when the picked image returns
                // under request code 1003. Bikes use the same field with code 1004.
                this.lastAddress = bundle.getString("CAR_ID");
                Intent intent;
                if (Build.VERSION.SDK_INT < 19)
                {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                }
                else
                {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                }
                intent.setType("image/*");
                Intent selectImage = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                selectImage.setType("image/*");
                Intent intentChooser = Intent.createChooser(intent, "Select Image");
                intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{selectImage});
                startActivityForResult(intentChooser, 1003);
            }
        }
        else if (tag.equals("ZuttorideMarketMybikeAdapter"))
        {
            if (message.equals("pick_bike_image"))
            {
                Bundle bundle = (Bundle)parameter;
                this.lastAddress = bundle.getString("BIKE_ID");
                Intent intent;
                if (Build.VERSION.SDK_INT < 19)
                {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                }
                else
                {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                }
                intent.setType("image/*");
                Intent selectImage = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                selectImage.setType("image/*");
                Intent intentChooser = Intent.createChooser(intent, "Select Image");
                intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{selectImage});
                startActivityForResult(intentChooser, 1004);
            }
        }
        else if (tag.equals("SettingFragment"))
        {
            if (message.equals("setting_img_get"))
            {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, 1001);
            }
            else
            {
                // Each setting message is renamed to its request name and sent with the same
                // paramText. Unknown messages return without sending.
                if (message.equals("setting_img_regist"))
                {
                    message = "SETTING_IMAGE_REQUEST_START";
                }
                else if (message.equals("update_name"))
                {
                    message = "SETTING_NAME_REQUEST_START";
                }
                else if (message.equals("update_gender"))
                {
                    message = "SETTING_GENDER_REQUEST_START";
                }
                else if (message.equals("update_age"))
                {
                    message = "SETTING_AGE_REQUEST_START";
                }
                else if (message.equals("update_work"))
                {
                    message = "SETTING_WORK_REQUEST_START";
                }
                else if (message.equals("update_attr1"))
                {
                    message = "SETTING_ATTR1_REQUEST_START";
                }
                else if (message.equals("update_attr2"))
                {
                    message = "SETTING_ATTR2_REQUEST_START";
                }
                else if (message.equals("setting_regist_birth"))
                {
                    message = "SETTING_BIRTH_REQUEST_START";
                }
                else if (message.equals("PUBLISH_UPDATE"))
                {
                    message = "SETTING_PUBLISH_REQUEST_START";
                }
                else if (message.equals("FAVORITE_CHANGE"))
                {
                    Bundle bundle = (Bundle)parameter;
                    int ids = bundle.getInt("FAVORITE_ID");
                    message = (bundle.getBoolean("FAVORITE_REGIST")) ? "FAVORITE_CHANGE_REGIST_START" : "FAVORITE_CHANGE_DELETE_START";
                    paramText = "shops_id=" + String.valueOf(ids);
                    showMessage(message, paramText);
                    return;
                }
                else
                {
                    return;
                }
                showMessage(message, paramText);
            }
        }
        else if (tag.equals("DatePickerDialog"))
        {
            if (message.equals("setting_regist_birth"))
            {
                message = "SETTING_BIRTH_REQUEST_START";
                showMessage(message, null);
            }
        }
        else if (message.equals("beacon_notice"))
        {
            int beacon_id = ((Bundle)parameter).getInt("BEACON_ID");
            paramText = "ibeacons_id=" + String.valueOf(beacon_id);
            showMessage("BEACON_NOTICE_REQUEST", paramText);
        }
        else if (message.equals("zuttoride_login"))
        {
            Bundle bundle = (Bundle)parameter;
            String userMobile = bundle.getString("USER_MOBILE");
            String userName = bundle.getString("USER_NAME");
            // When databaseChecked is set, currentTitle is sent as the mobile number instead of
            // the member's number.
            String deviceMobile = (databaseChecked) ? currentTitle : memberInfo.getMobileNumber();
            if (isUmedia)
            {
                // Only the umedia login adds member_class=220.
                paramText = "&member_cd=" + userMobile + "&member_name=" + userName
                        + "&mobile_number=" + deviceMobile + "&member_class=220";
            }
            else
            {
                paramText = "&member_cd=" + userMobile + "&member_name=" + userName
                        + "&mobile_number=" + deviceMobile;
            }
            message = (isUmedia) ? "UMEDIA_LOGIN" : "ZUTTORIDE_LOGIN";
            showMessage(message, paramText);
        }
        else if (message.equals("get_zuttoride_member_info"))
        {
            message = (isUmedia) ? "GET_UMEDIA_MEMBER_INFO" : "GET_ZUTTORIDE_MEMBER_INFO";
            showMessage(message, paramText);
        }
        else if (message.equals("MYCAR_LOGIN"))
        {
            Bundle bundle = (Bundle)parameter;
            String plate_number = bundle.getString("USER_CAR_NUMBER");
            String phone_number = bundle.getString("USER_PHONE_NUMBER");
            // The JSON is built by concatenation, so a quote in the plate or phone number breaks
            // the document.
            paramText = "{\"car_no\":\"" + plate_number + "\",\"phone_no\":\"" + phone_number + "\"}";
            message = "DO_MYCAR_LOGIN";
            showMessage(message, paramText);
        }
        else if (message.equals("MYCAR_LOGIN_REFRESH"))
        {
            Context ctx = this.getApplicationContext();
            String users_car = SessionPrefs.getInstance(ctx).getUserMycar();
            paramText = users_car;
            message = "DO_MYCAR_LOGIN_REFRESH";
            showMessage(message, paramText);
        }
        else if (message.equals("MYCAR_UPDATE_LIST"))
        {
            Bundle bundle = (Bundle)parameter;
            String car_id = bundle.getString("car_id");
            paramText = "users_car_id=" + car_id;
            message = "DO_MYCAR_UPDATE_LIST";
            showMessage(message, paramText);
        }
        else if (message.equals("request_ott_gnote"))
        {
            final String accessToken = SessionPrefs.getInstance(this).getAppToken(appId);
            final String userId = SessionPrefs.getInstance(this).getUserId(appId);
            final HashMap<String, String> headers = new HashMap<String, String>(){{
                put("x-omise-app-access-token", accessToken);
                put("x-omise-app-users-id", userId);
            }};
            // The fixed credential strings are passed to the builder as they are, and the result
            // parser's failures are only printed.
            ApiRequest.Builder requestBuilder = new ApiRequest.Builder(AppConfig.getInstance().getBaseUrl() + getString(R.string.mycar_registration) + "?", "hoge", "hoge", new ApiRequest.Callback()
            {
                @Override
                public void onComplete(String tag, String result, Object userData, boolean success)
                {
                    try
                    {
                        OttResult ottResult = new OttResult();
                        ottResult.parse(result);
                        final String ott = ottResult.getOtt();
                        String url = getString(R.string.mycar_customer_insert) + "?ott=" + ott;
                        moveMyCarWeb(url);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    catch (XmlPullParserException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            requestBuilder.setAuthType(ApiRequest.AuthType.BASIC)
                    .setMethod(ApiRequest.RequestMethod.GET)
                    .setHeaders(headers);
            ApiRequest request = requestBuilder.build();
            request.execute();
            showProgress(true);
        }
        else if (message.equals("COUPON_DIALOG_BARCODE_USE"))
        {
            Bundle bundle = (Bundle)parameter;
            int coupon_id = bundle.getInt("COUPON_ID");
            String coupon_id_str = String.valueOf(coupon_id);
            paramText = "id=" + coupon_id_str;
            message = "COUPON_USE_REQUEST_START";
            showMessage(message, paramText);
        }
        else if (message.equals("request_one_time_token_umedia"))
        {
            Context ctx = appContext;
            String token = SessionPrefs.getInstance(ctx).getArrayUser();
            // Each comma-separated user with a stored token starts its own request and opens its
            // own web page. Users with an empty token are skipped.
            String[] arrTokens = token.split(",");
            if (arrTokens.length != 0)
            {
                for (int i = 0; i < arrTokens.length; i++)
                {
                    String tokenZuttoride = arrTokens[i];
                    String tokenU = SessionPrefs.getInstance(appContext).getZuttorideToken(tokenZuttoride);
                    if (tokenU.equals(""))
                    {
                        continue;
                    }
                    else
                    {
                        String deviceMobile = memberInfo.getMobileNumber();
                        String url = getString(R.string.get_one_time_token)
                                + "?token=" + tokenU + "&mobile_number=" + deviceMobile;
                        String paramsEncoding = "";
                        String userAgent = "";
                        ApiRequest.Builder requestBuilder = new ApiRequest.Builder(url, paramsEncoding, userAgent, new ApiRequest.Callback()
                        {
                            @Override
                            public void onComplete(String tag, String result, Object userData, boolean success)
                            {
                                try
                                {
                                    OneTimeTokenResult oneTimeTokenResult = new OneTimeTokenResult();
                                    oneTimeTokenResult.parse(result);
                                    String one_time_token = oneTimeTokenResult.getOneTimeToken();
                                    String web_url = getString(R.string.umedia_store_top) + "umedia/updateflow" + "?onetimetoken=" + one_time_token + "&members=" + memberInfo.getMobileNumber();
                                    moveMyCarWeb(web_url);
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                                catch (XmlPullParserException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });
                        requestBuilder.setAuthType(ApiRequest.AuthType.BASIC)
                                .setMethod(ApiRequest.RequestMethod.GET);
                        ApiRequest request = requestBuilder.build();
                        request.execute();
                        showProgress(true);
                    }
                }
            }
        }
        else if (message.equals("request_zuttoride_market_login"))
        {
            Bundle bundle = (Bundle)parameter;
            String login_id = bundle.getString("login_id");
            String password = bundle.getString("password");
            String url = resources.getString(R.string.url_login_zrmarket);
            final Map<String, String> headers = new HashMap<String, String>();
            String headerKey = resources.getString(R.string.bikeshop_api_key_title);
            String headerValue = resources.getString(R.string.bikeshop_api_key_value);
            headers.put(headerKey, headerValue);
            final Map<String, String> params = new HashMap<String, String>();
            String loginIdKey = "login_id";
            params.put(loginIdKey, login_id);
            String passwordKey = "password";
            params.put(passwordKey, password);
            String phoneKey = resources.getString(R.string.bikeshop_phone_number_title);
            String phoneValue = memberInfo.getMobileNumber();
            params.put(phoneKey, phoneValue);
            String digestAuthenUserName = resources.getString(R.string.bikeshop_digest_auth_user_name);
            String digestAuthenUserPass = resources.getString(R.string.bikeshop_digest_auth_user_pass);
            String requestTag = "zuttoride_market_login_success";
            ApiRequest.Builder requestBuilder = new ApiRequest.Builder(url, digestAuthenUserName, digestAuthenUserPass, this)
                    .setTag(requestTag)
                    .setAuthType(ApiRequest.AuthType.DIGEST)
                    .setHeaders(headers)
                    .setMethod(ApiRequest.RequestMethod.POST_FORM)
                    .setParams(params);
            ApiRequest request = requestBuilder.build();
            request.execute();
            showProgress(true);
        }
        else if (message.equals("request_zuttoride_market_list"))
        {
            final Map<String, String> headers = new HashMap<String, String>();
            String headerKey = resources.getString(R.string.bikeshop_api_key_title);
            String headerValue = resources.getString(R.string.bikeshop_api_key_value);
            headers.put(headerKey, headerValue);
            String headerToken = SessionPrefs.getInstance(this).getZuttorideMarketToken("token_" + appId);
            headers.put("token", headerToken);
            final Map<String, String> params = new HashMap<String, String>();
            String phoneKey = resources.getString(R.string.bikeshop_phone_number_title);
            String phoneValue = memberInfo.getMobileNumber();
            params.put(phoneKey, phoneValue);
            String url = resources.getString(R.string.url_getlist_zrmarket) + String.valueOf("?" + "mobile_number=" + memberInfo.getMobileNumber());
            String digestAuthenUserName = resources.getString(R.string.bikeshop_digest_auth_user_name);
            String digestAuthenUserPass = resources.getString(R.string.bikeshop_digest_auth_user_pass);
            ApiRequest.Builder requestBuilder = new ApiRequest.Builder(url, digestAuthenUserName, digestAuthenUserPass, this);
            Bundle bundle = (Bundle)parameter;
            // IS_UPDATE only chooses the response tag, so the list handler can tell an update from
            // a first load.
            boolean needEmit = bundle.getBoolean("IS_UPDATE", false);
            requestBuilder.setPayload((Object) null);
            requestBuilder.setTag(needEmit ? "request_zuttoride_market_list_update" : "request_zuttoride_market_list_new");
            requestBuilder.setAuthType(ApiRequest.AuthType.DIGEST)
                    .setHeaders(headers)
                    .setParams(params);
            ApiRequest request = requestBuilder.build();
            request.execute();
            showProgress(true);
        }
        else if (message.equals("zuttoride_market_logout"))
        {
            final Map<String, String> headers = new HashMap<String, String>();
            String headerKey = resources.getString(R.string.bikeshop_api_key_title);
            String headerValue = resources.getString(R.string.bikeshop_api_key_value);
            headers.put(headerKey, headerValue);
            String headerToken = SessionPrefs.getInstance(this).getZuttorideMarketToken("token_" + appId);
            headers.put("token", headerToken);
            final Map<String, String> params = new HashMap<String, String>();
            String phoneKey = resources.getString(R.string.bikeshop_phone_number_title);
            String phoneValue = memberInfo.getMobileNumber();
            params.put(phoneKey, phoneValue);
            String url = resources.getString(R.string.url_logout_zrmarket);
            String digestAuthenUserName = resources.getString(R.string.bikeshop_digest_auth_user_name);
            String digestAuthenUserPass = resources.getString(R.string.bikeshop_digest_auth_user_pass);
            String requestTag = "request_zuttoride_market_logout";
            Object payload = null;
            ApiRequest.Builder requestBuilder = new ApiRequest.Builder(url, digestAuthenUserName, digestAuthenUserPass, this)
                    .setTag(requestTag)
                    .setPayload(payload)
                    .setAuthType(ApiRequest.AuthType.DIGEST)
                    .setHeaders(headers)
                    .setMethod(ApiRequest.RequestMethod.POST_FORM)
                    .setParams(params);
            ApiRequest request = requestBuilder.build();
            request.execute();
            showProgress(true);
        }
        else if (message.equals("request_zuttoride_market_history_maintain_list"))
        {
            Bundle bundle = (Bundle)parameter;
            String string = bundle.getString("ID");
            final Map<String, String> headers = new HashMap<String, String>();
            String headerKey = resources.getString(R.string.bikeshop_api_key_title);
            String headerValue = resources.getString(R.string.bikeshop_api_key_value);
            headers.put(headerKey, headerValue);
            String headerToken = SessionPrefs.getInstance(this).getZuttorideMarketToken("token_" + appId);
            headers.put("token", headerToken);
            final Map<String, String> params = new HashMap<String, String>();
            String phoneKey = resources.getString(R.string.bikeshop_phone_number_title);
            String phoneValue = memberInfo.getMobileNumber();
            params.put(phoneKey, phoneValue);
            // An empty ID is replaced by "0" in the path.
            String url = resources.getString(R.string.url_maintence_zrmarket) + ((string.isEmpty() ? "0" : string)) + String.valueOf("?" + "mobile_number=" + memberInfo.getMobileNumber());
            String digestAuthenUserName = resources.getString(R.string.bikeshop_digest_auth_user_name);
            String digestAuthenUserPass = resources.getString(R.string.bikeshop_digest_auth_user_pass);
            ApiRequest.Builder requestBuilder = new ApiRequest.Builder(url, digestAuthenUserName, digestAuthenUserPass, this)
                    .setTag("request_zuttoride_market_history_maintain_list")
                    .setAuthType(ApiRequest.AuthType.DIGEST)
                    .setHeaders(headers)
                    .setParams(params);
            ApiRequest request = requestBuilder.build();
            request.execute();
            showProgress(true);
        }
        else if (message.equals("request_regist_user_hakuju"))
        {
            Bundle bundle = (Bundle)parameter;
            String name = bundle.getString("Name");
            String kanaName = bundle.getString("NameKana");
            String sex = bundle.getString("Gender");
            String birthday = bundle.getString("Birthday");
            String postalCode = bundle.getString("Zipcode");
            String address1 = bundle.getString("Address");
            String address2 = bundle.getString("Address2");
            String address3 = bundle.getString("Address3");
            // The "Phone" value goes into the password parameter, and "Category" goes into
            // prefectures.
            String prefectures = bundle.getString("Phone");
            String storeName_nh = bundle.getString("Category");
            String shop = bundle.getString("Shop");
            String mailAddress = bundle.getString("mail_address");
            String retry = bundle.getString("Retry");
            String url = this.resources.getString(R.string.url_register_hakuju);
            final Map<String, String> headers = new HashMap<String, String>();
            String headerKey = resources.getString(R.string.hakuju_api_key_title);
            String headerValue = resources.getString(R.string.hakuju_api_key_value);
            headers.put(headerKey, headerValue);
            final Map<String, String> params = new HashMap<String, String>();
            String mobileKey = "mobile_number";
            String mobileValue = memberInfo.getMobileNumber();
            params.put(mobileKey, mobileValue);
            String passwordKey = "password";
            params.put(passwordKey, prefectures);
            String nameKey = "name";
            params.put(nameKey, name);
            String kanaNameKey = "kana_name";
            params.put(kanaNameKey, kanaName);
            String sexKey = "sex";
            params.put(sexKey, sex);
            String birthdayKey = "birthday";
            params.put(birthdayKey, birthday);
            String postalCodeKey = "postal_code";
            params.put(postalCodeKey, postalCode);
            String address1Key = "address1";
            params.put(address1Key, address1);
            String address2Key = "address2";
            params.put(address2Key, address2);
            String address3Key = "address3";
            params.put(address3Key, address3);
            String prefecturesKey = "prefectures";
            params.put(prefecturesKey, storeName_nh);
            String storeNameKey = "store_name";
            params.put(storeNameKey, shop);
            String mailAddressKey = "mail_address";
            params.put(mailAddressKey, mailAddress);
            // retry is sent only when it equals "1". A missing Retry key throws
            // NullPointerException here.
            if (retry.equals("1"))
            {
                String retryKey = "retry";
                params.put(retryKey, retry);
            }
            String basicAuthenName = resources.getString(R.string.hakuju_basic_authen_user_name);
            String basicAuthenPass = resources.getString(R.string.hakuju_basic_authen_use_pass);
            String workTag = "hakuju_regist_success";
            ApiRequest.Builder requestBuilder = new ApiRequest.Builder(url, basicAuthenName, basicAuthenPass, this)
                    .setTag(workTag)
                    .setAuthType(ApiRequest.AuthType.BASIC)
                    .setHeaders(headers)
                    .setMethod(ApiRequest.RequestMethod.POST_FORM)
                    .setParams(params)
                    .setConnectTimeout(60);
            ApiRequest request = requestBuilder.build();
            request.execute();
            showProgress(true);
        }
        else if (message.equals("get_location_hakuju"))
        {
            Bundle bundle = (Bundle)parameter;
            String zipCode = bundle.getString("zipcode");
            String url = this.resources.getString(R.string.url_get_zipcode_hakuju) + "?address=" + zipCode;
            String paramsAddress1 = url + "&language=ja";
            String paramsAddress2 = paramsAddress1 + "&sensor=false";
            String paramsAddress3 = paramsAddress2 + "&key=" + this.resources.getString(R.string.api_key_zipcode);
            ApiRequest.Builder requestBuilder = new ApiRequest.Builder(paramsAddress3, "", "", this)
                    .setTag("get_location_hakuju_success")
                    .setMethod(ApiRequest.RequestMethod.GET)
                    .setConnectTimeout(60);
            ApiRequest request = requestBuilder.build();
            request.execute();
            showProgress(true);
        }
        else if (message.equals("request_login_hakuju"))
        {
            Bundle bundle = (Bundle)parameter;
            String login_id = bundle.getString("hakuju_id");
            String password = bundle.getString("password");
            String phone_number = bundle.getString("mobile_number");
            String url = resources.getString(R.string.url_login_hakuju);
            final Map<String, String> headers = new HashMap<String, String>();
            String headerKey = resources.getString(R.string.hakuju_api_key_title);
            String headerValue = resources.getString(R.string.hakuju_api_key_value);
            headers.put(headerKey, headerValue);
            final Map<String, String> params = new HashMap<String, String>();
            String loginIdKey = "hakuju_id";
            params.put(loginIdKey, login_id);
            String passwordKey = "password";
            params.put(passwordKey, password);
            String mobileKey = "mobile_number";
            params.put(mobileKey, phone_number);
            String user = resources.getString(R.string.hakuju_basic_authen_user_name);
            String pass = resources.getString(R.string.hakuju_basic_authen_use_pass);
            ApiRequest.Builder requestBuilder = new ApiRequest.Builder(url, user, pass, this)
                    .setTag("hakuju_login_success")
                    .setAuthType(ApiRequest.AuthType.BASIC)
                    .setHeaders(headers)
                    .setMethod(ApiRequest.RequestMethod.POST_FORM)
                    .setParams(params)
                    .setConnectTimeout(60);
            ApiRequest request = requestBuilder.build();
            // Unlike the other hakuju requests, no progress indicator is shown for login.
            request.execute();
        }
        else if (message.equals("request_hakuju_get_point"))
        {
            final Map<String, String> headers = new HashMap<String, String>();
            String headerKey = resources.getString(R.string.hakuju_api_key_title);
            String headerValue = resources.getString(R.string.hakuju_api_key_value);
            headers.put(headerKey, headerValue);
            String headerToken = SessionPrefs.getInstance(this).getHakujuToken("token_" + appId);
            headers.put("token", headerToken);
            Bundle bundle = (Bundle)parameter;
            String type = bundle.getString("type_hakuju");
            String url;
            String requestTag;
            // Any type other than GET_POINT requests the history.
            if (type.equals("GET_POINT"))
            {
                url = resources.getString(R.string.url_get_point_hakuju);
                requestTag = "hakuju_get_point";
            } else
            {
                url = resources.getString(R.string.url_get_history_hakuju);
                requestTag = "hakuju_get_history";
            }
            String url_get_point = url + "?mobile_number=" + memberInfo.getMobileNumber();
            String digestAuthenUserName = resources.getString(R.string.hakuju_basic_authen_user_name);
            String digestAuthenUserPass = resources.getString(R.string.hakuju_basic_authen_use_pass);
            ApiRequest.Builder requestBuilder = new ApiRequest.Builder(url_get_point, digestAuthenUserName, digestAuthenUserPass, this)
                    .setTag(requestTag)
                    .setAuthType(ApiRequest.AuthType.BASIC)
                    .setHeaders(headers)
                    .setMethod(ApiRequest.RequestMethod.GET)
                    .setConnectTimeout(60);
            ApiRequest request = requestBuilder.build();
            request.execute();
            showProgress(true);
        }
        else if (message.equals("get_address_hakuju"))
        {
            String latlng = geoLocation.getLatLng();
            String url = this.resources.getString(R.string.url_get_zipcode_hakuju) + "?latlng=" + latlng;
            String zipCode1 = url + "&language=ja";
            String zipCode2 = zipCode1 + "&sensor=false";
            String zipCode3 = zipCode2 + "&key=" + this.resources.getString(R.string.api_key_zipcode);
            ApiRequest.Builder paramsRequest = new ApiRequest.Builder(zipCode3, "", "", this)
                    .setTag("get_address_hakuju_success")
                    .setMethod(ApiRequest.RequestMethod.GET)
                    .setConnectTimeout(60);
            ApiRequest paramsRequestBuilder = paramsRequest.build();
            paramsRequestBuilder.execute();
            showProgress(true);
        }
        else if (message.equals("request_sanaioil_api_sms_tel"))
        {

            Bundle bundle = (Bundle)parameter;
            String telephone = bundle.getString("telephone");
            String mobile_number = bundle.getString("mobile_number");
            String apiSMS = bundle.getString("API_SMS_PARAM", "");
            String workTag = "request_sanaioil_api_sms_tel_success";
            String url = "";
            final Map<String, String> params = new HashMap<String, String>();
            String telephoneKey = "telephone";
            params.put(telephoneKey, telephone);
            String mobileKey = "mobile_number";
            params.put(mobileKey, mobile_number);
            // Only "1" selects the change endpoint. "0", empty and any other value use the normal
            // SMS endpoint.
            if (apiSMS.equals("0"))
            {
                url = CommonUtils.concat(resources.getString(R.string.sanaioil_base_url), resources.getString(R.string.sanaioil_api_sms_tel));
            }
            else if (!apiSMS.equals("1"))
            {
                url = CommonUtils.concat(resources.getString(R.string.sanaioil_base_url), resources.getString(R.string.sanaioil_api_sms_tel));
            } else
            {
                url = CommonUtils.concat(resources.getString(R.string.sanaioil_base_url), resources.getString(R.string.sanaioil_api_sms_tel_change));
            }
            String user = resources.getString(R.string.sanaioil_basic_id);
            String pass = resources.getString(R.string.sanaioil_basic_pass);
            ApiRequest.Builder requestBuilder = new ApiRequest.Builder(url, user, pass, this)
                    .setTag(workTag)
                    .setAuthType(ApiRequest.AuthType.BASIC)
                    .setMethod(ApiRequest.RequestMethod.POST_FORM)
                    .setParams(params)
                    .setConnectTimeout(60);
            requestBuilder.build().execute();
            showProgress(true);
        }
        else if (message.equals("request_sanaioil_api_sms_code"))
        {
            Bundle config = (Bundle)parameter;
            String code = config.getString("code");
            String mobile_number = config.getString("mobile_number");
            String workTag = "request_sanaioil_api_sms_code_success";
            String url = CommonUtils.concat(resources.getString(R.string.sanaioil_base_url), resources.getString(R.string.sanaioil_api_sms_code));
            final Map<String, String> params = new HashMap<String, String>();
            String codeKey = "code";
            params.put(codeKey, code);
            String mobileKey = "mobile_number";
            params.put(mobileKey, mobile_number);
            String user = resources.getString(R.string.sanaioil_basic_id);
            String pass = resources.getString(R.string.sanaioil_basic_pass);
            ApiRequest.Builder requestBuilder = new ApiRequest.Builder(url, user, pass, this)
                    .setTag(workTag)
                    .setAuthType(ApiRequest.AuthType.BASIC)
                    .setMethod(ApiRequest.RequestMethod.POST_FORM)
                    .setParams(params)
                    .setConnectTimeout(60);
            requestBuilder.build().execute();
            showProgress(true);
        }
        else if (message.equals("request_sanaioil_api_user_status"))
        {

            Bundle bundle = (Bundle)parameter;
            String mobile_number = bundle.getString("mobile_number");
            // The response tag comes from the caller, so the caller decides how the reply is
            // handled.
            String workTag = bundle.getString("response_tag");
            String url = CommonUtils.concat(resources.getString(R.string.sanaioil_base_url), resources.getString(R.string.sanaioil_api_user_status));
            final Map<String, String> params = new HashMap<String, String>();
            String mobileKey = "mobile_number";
            params.put(mobileKey, mobile_number);
            String user = resources.getString(R.string.sanaioil_basic_id);
            String pass = resources.getString(R.string.sanaioil_basic_pass);
            ApiRequest.Builder requestBuilder = new ApiRequest.Builder(url, user, pass, this)
                    .setTag(workTag)
                    .setAuthType(ApiRequest.AuthType.BASIC)
                    .setMethod(ApiRequest.RequestMethod.POST_FORM)
                    .setParams(params)
                    .setConnectTimeout(60);
            requestBuilder.build().execute();
            showProgress(true);
        }
        else if (message.equals("request_sanaioil_api_user_stamp"))
        {

            Bundle bundle = (Bundle)parameter;
            String mobile_number = bundle.getString("mobile_number");
            String workTag = "request_sanaioil_api_user_stamp_success";
            String url = CommonUtils.concat(resources.getString(R.string.sanaioil_base_url), resources.getString(R.string.sanaioil_api_user_stamp));
            final Map<String, String> params = new HashMap<String, String>();
            String mobileKey = "mobile_number";
            params.put(mobileKey, mobile_number);
            String user = resources.getString(R.string.sanaioil_basic_id);
            String pass = resources.getString(R.string.sanaioil_basic_pass);
            ApiRequest.Builder requestBuilder = new ApiRequest.Builder(url, user, pass, this)
                    .setTag(workTag)
                    .setAuthType(ApiRequest.AuthType.BASIC)
                    .setMethod(ApiRequest.RequestMethod.POST_FORM)
                    .setParams(params)
                    .setConnectTimeout(60);
            requestBuilder.build().execute();
            showProgress(true);
        }
    }
}
