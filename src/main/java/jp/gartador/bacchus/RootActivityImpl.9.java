package jp.gartador.bacchus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.gartador.bacchus.beacon.BeaconCallbacks;
import jp.gartador.bacchus.common.custom_layout.CustomLayout;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.helper.AppHelper;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.fragment.BeaconDialogFragment;
import jp.gartador.bacchus.fragment.CartMembershipFragment;
import jp.gartador.bacchus.fragment.CouponDetailFragment;
import jp.gartador.bacchus.fragment.HomeFragment;
import jp.gartador.bacchus.fragment.InfoFragment;
import jp.gartador.bacchus.fragment.MemberCardFragment;
import jp.gartador.bacchus.fragment.NewsFragment;
import jp.gartador.bacchus.fragment.PointDetailFragment;
import jp.gartador.bacchus.fragment.PointFragment;
import jp.gartador.bacchus.fragment.SettingFragment;
import jp.gartador.bacchus.fragment.TimelineEditFragment;
import jp.gartador.bacchus.fragment.cart.CartSearchFragment;
import jp.gartador.bacchus.fragment.cart.CartShopEditFragment;
import jp.gartador.bacchus.fragment.cart.CartTopFragment;
import jp.gartador.bacchus.fragment.ctc.CtcController;
import jp.gartador.bacchus.fragment.futurepay.FuturePayShopFragment;
import jp.gartador.bacchus.fragment.futurepay.FuturePayUserFragment;
import jp.gartador.bacchus.fragment.futurepay.FuturePayRegistFragment;
import jp.gartador.bacchus.fragment.listshop.ListShopDetailFragment;
import jp.gartador.bacchus.fragment.listshop.ListShopFragment;
import jp.gartador.bacchus.fragment.listshop.ListShopMapFragment;
import jp.gartador.bacchus.fragment.mycar.MycarDataFragment;
import jp.gartador.bacchus.fragment.mycar.MycarLoginFragment;
import jp.gartador.bacchus.fragment.omise.OmiseReserveFragment;
import jp.gartador.bacchus.fragment.omise.OmiseTopFragment;
import jp.gartador.bacchus.fragment.qrcode.QrStampFragment;
import jp.gartador.bacchus.fragment.ticket.OnetimeTicketDetailFragment;
import jp.gartador.bacchus.fragment.ticket.TicketDetailFragment;
import jp.gartador.bacchus.fragment.ticket.TicketListFragment;
import jp.gartador.bacchus.fragment.ticket.TicketQrcodeFragment;
import jp.gartador.bacchus.fragment.ticket.TicketUseFragment;
import jp.gartador.bacchus.fragment.transfer.TransferFragment;
import jp.gartador.bacchus.fragment.setting.TransferSettingFragment;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.AppInfo;
import jp.gartador.bacchus.model.AppSettings;
import jp.gartador.bacchus.model.CarData;
import jp.gartador.bacchus.model.NetworkRequest;
import jp.gartador.bacchus.model.PointInfo;
import jp.gartador.bacchus.model.RankUpInfo;
import jp.gartador.bacchus.model.ResourceXmlParser;
import jp.gartador.bacchus.model.SessionData;
import jp.gartador.bacchus.model.ShopAppList;
import jp.gartador.bacchus.model.StampCardData;
import jp.gartador.bacchus.model.UserInfo;
import jp.gartador.bacchus.model.ZuttorideInfo;
import jp.gartador.bacchus.network.api.ApiRequest;
import jp.gartador.bacchus.network.api.AppVersionChecker;
import jp.gartador.bacchus.network.api.NetworkClient;
import jp.gartador.bacchus.storage.SessionPrefs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Root activity of the app: owns the shared model singletons and drives every server exchange
 * through dispatchRequest, where each step names the next step as the tag handed to startRequest.
 */
public class RootActivityImpl extends FragmentActivity implements SensorEventListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        BeaconCallbacks.BeaconListener, AbstractCommonFragment.FragmentCallback, BeaconDialogFragment.DismissListener,
        NetworkClient.ResponseListener, ApiRequest.Callback
{
    /**
     * Static state is shared by every fragment and outlives this activity instance; anything
     * stored here must be reset explicitly, because recreating the activity does not clear it.
     */
    public static boolean analyticsEnabled;
    public static AppSettings appConfig;
    public static UserInfo memberInfo;
    public static int timeoutMillis = 30000;
    public static String languageCode;
    public static StampCardData appSettings3 = new StampCardData();
    public static RankUpInfo imageState = new RankUpInfo();
    public static PointInfo pointInfo = new PointInfo();
    public static ShopAppList itemStore = new ShopAppList();
    public static AppInfo appInfo = new AppInfo();
    // zuttorideManager
    public static ZuttorideInfo zuttorideManager = new ZuttorideInfo();
    // carManager
    public static CarData carManager = new CarData();
    // sessionManager
    public static SessionData sessionManager = new SessionData();
    // requestManager
    public static NetworkRequest requestManager = new NetworkRequest();
    public boolean isActive;
    public boolean isAppActive;
    public String currentTitle;
    public FuturePayShopFragment futurePayShopFragment;
    public ListShopFragment listShopFragment;
    public OmiseReserveFragment omiseReserveFragment;
    public ListShopMapFragment listShopMapFragment;
    public FuturePayUserFragment futurePayUserFragment;
    public ListShopDetailFragment listShopDetailFragment;
    public OmiseTopFragment omiseTopFragment;
    public MemberCardFragment memberCardFragment;
    public SettingFragment settingFragment;
    public HomeFragment homeFragment;
    public InfoFragment infoFragment;
    public PointFragment pointFragment;
    public PointDetailFragment pointDetailFragment;
    public MycarDataFragment mycarDataFragment;
    public CartTopFragment cartTopFragment;
    public CartShopEditFragment cartShopEditFragment;
    public CartSearchFragment cartSearchFragment;
    public boolean futurePayDetailEnabled;
    public NetworkClient apiRequester;
    String cachedPushTypeA;
    String cachedPushTypeB;
    String cachedPushTypeC;
    String cachedPushTypeD;
    public String appId;
    public String searchWord;
    public JSONArray shopArray;
    private CouponDetailFragment couponDetailFragment;
    private TicketListFragment ticketListFragment;
    private TicketDetailFragment ticketDetailFragment;
    private OnetimeTicketDetailFragment onetimeTicketDetailFragment;
    private FuturePayRegistFragment futurePayRegistFragment;
    private MycarLoginFragment mycarLoginFragment;
    private Context appContext; //この画面のコンテキスト
    Resources r;
    private androidx.fragment.app.j fragmentManager;
    private TransferFragment transferFragment;
    private TransferSettingFragment transferSettingFragment;
    private CartMembershipFragment membershipFragment;
    private TimelineEditFragment timelineEditFragment;
    private NewsFragment newsFragment;
    public boolean downloadInProgress;
    public AppHelper appHelper;
    public CustomLayout customLayout;
    public CookieManager cookieManager;
    public int selected;
    public boolean dataFetcherInProgress;
    public final String appTag;
    private String installTag;
    private AlertDialog alertDialog;
    public boolean cartDirty;
    public boolean multipleCardNumbers;
    public boolean analyticsOptOut;
    boolean refreshInProgress;
    int backStackDepth;
    public final int requestCodeCamera;
    public final int requestCodeStorage;
    public final int requestCodeBluetooth;
    public boolean busyFlag;
    public float touchStartX;
    public float touchStartY;
    public boolean baseThemeLoaded;
    public boolean debugLogEnabled;
    public final boolean testMode;
    public boolean firstLaunch;
    public boolean ctcMode;
    public boolean isBackNavigation;
    public boolean busy;
    public String lastMoveTarget;
    boolean isPaused;
    public int currentPage;
    private int retryCount;
    private boolean stampUpdating;
    private boolean rankUpPending;
    private boolean scanBusy;
    public boolean timelineRemoving;
    public boolean userSaved;
    public String industryCategory;
    public int shopCount;
    public boolean umediaMode;
    public boolean carListRetry;
    public String bannerUrl;
    public boolean listShopMode;
    public boolean wagamachiMode;
    public boolean databaseChecked;
    public boolean qrTicketBusy;

    /**
     * Receives the alert raised by the script that PageWebViewClient injects, and shows its text
     * in the app instead of a browser dialog.
     */
    private class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The web view is hidden before the text is shown, so the page never appears and only
            // its extracted text is displayed.
            webView.setVisibility(View.INVISIBLE);
            // set dialog message
            if (message != null && message.length() != 0) {
                // An empty or null message is skipped, so a page with no matching element shows
                // nothing.
                introduceFragment.showText(message);
            }
            // do not show real dialog
            return true;
        }
    }

    /**
     * Keeps every navigation inside the web view and, once a page loads, extracts the text of its
     * first code element through an injected alert.
     */
    private class PageWebViewClient extends WebViewClient {

        /**
         * Created lazily on the first page start and reused for every later page.
         */
        private ProgressDialog progressDialog;

        public PageWebViewClient() {
            super();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // ページをクリックして、別ページへ遷移するときに呼ばれます
            if (linkUrl != null) {
                // When linkUrl is set, a redirect to this exact authorize URL is swapped for
                // linkUrl; every other URL loads as it is.
                if (url.equals("https://twitter.com/oauth/authorize")) {
                    view.loadUrl(linkUrl);
                } else {
                    view.loadUrl(url);
                }
            } else {
                view.loadUrl(url);
            }
            // Returning true means the web view loads the URL itself instead of handing it to an
            // outside browser.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Only one dialog is ever built; later pages show the same instance again.
            if(progressDialog == null){
                // ページ読み込み開始時に呼ばれます
                // プログレスダイアログが表示されていなければ、ここで表示
                String message = r.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(message);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            progressDialog.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // ページ読み込み完了時に呼ばれます

            // プログレスダイアログが表示されていれば、ここで非表示
            progressDialog.hide();

            // The injected script alerts the first text node of the first code element, which
            // JsAlertChromeClient catches; a page without a code element raises no alert.
            final String jsFunction = "javascript:var elem = document.getElementsByTagName('code')[0];"
                    + " if(elem) alert(elem.childNodes[0].nodeValue);";

            view.loadUrl(jsFunction);

        }

    }


    /**
     * Central state machine: request names the step that has just finished or should start, and
     * most steps call apiRequester.startRequest with the tag of the next step, so the callback
     * re-enters this method under that tag.
     */
    public void dispatchRequest(String request, String requestData, Object responseData)
    {
        // Callbacks can arrive before appContext is set, so the activity itself stands in as the
        // context.
        if ( appContext == null ) appContext = this;
        // Any exception in any step, including a cast, parse or null dereference, ends in
        // checkNetworkConnection instead of a crash.
        try {
            // 1回目の通信まで全てロックさせる
            if ( request.equals("BASE_THEMA_REQUEST_START") ) {
                // busyFlag stays true until the startup chain reaches the menu or news step, which
                // locks the UI until the first full exchange is done.
                this.busyFlag = true;
                this.baseThemeLoaded = false;
                showProgress(true);
                // Startup chain: BASE_THEMA_REQUEST, then APP_INFO_REQUEST, then either the user
                // path or straight to the menu.
                apiRequester.startRequest("BASE_REQUEST", this, null, "BASE_THEMA_REQUEST");
            }
            else
            if ( request.equals("BASE_THEMA_REQUEST") ) {
                apiRequester.startRequest("APPS_REQUEST", this, null, "APP_INFO_REQUEST");
            }
            else
            if( request.equals("APP_INFO_REQUEST") ) {
                String userId = SessionPrefs.getInstance( this ).getUserId( appId );
                String transferCode = SessionPrefs.getInstance( appContext ).getTransperCode( appId );
                String appToken = SessionPrefs.getInstance( appContext ).getAppToken( appId );
                // An empty stored user id means no registered user yet; the chain skips the user
                // steps and goes directly to the menu.
                if ( userId.equals("") ) {
                    this.busyFlag = false;
                    apiRequester.startRequest( "MENU_REQUEST", this, null, "MENU_INFO_REQUEST" );
                }
                else {
                    // A user without a stored transfer code or app token first gets a new token,
                    // keyed by the stored id.
                    if( transferCode.equals("") || appToken.equals("")){

                        String param = "id=" + userId;
                        apiRequester.startRequest( "USER_REQUEST", this, param, "REQUEST_NEW_TOKEN" );
                    }else{
                        // 会員チェック
                        apiRequester.startRequest( "USER_REQUEST", this, null, "USER_INFO_REQUEST" );
                    }
                }
            }
            else
            if( request.equals("REQUEST_NEW_TOKEN") ) {
                // The new user number and transfer code are saved before TokenNew, so the auth
                // query built next reads the updated values.
                SessionPrefs.getInstance( this ).setUserId( appId, memberInfo.getUserNumber() );
                SessionPrefs.getInstance( appContext ).setTransperCode( appId, memberInfo.getTransferCode() );
                String param_auth = apiRequester.buildAuthQuery();
                apiRequester.startRequest( "TokenNew", this, param_auth, "USER_INFO_REQUEST" );

            }
            else
            if( request.equals("USER_INFO_REQUEST") ) {
                // Offset of the device zone as a "Z" pattern string, for example "+0900" on a
                // device set nine hours ahead of UTC.
                Date nxadate = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).getTime();
                // SimpleDateFormat uses the default time zone, so the GMT calendar only supplies
                // the instant and the output is the device offset.
                String timezone = new SimpleDateFormat("Z").format(nxadate);

                String param_language =  "apps_id=" + appId + "&language=" + languageCode + "&timezone="+ timezone;
                apiRequester.startRequest( "UPDATE_LANGUAGE", this, param_language , "UPDATE_LANGUAGE");

                String setting_version = CommonUtils.getAppVersion(this);
                // Badge flags are reset only when the installed version passes the 3.8.5 check and
                // the server's latest version is missing or fails it; the direction of each check
                // depends on isVersionCompatible.
                if ((setting_version ==null || AppVersionChecker.isVersionCompatible( setting_version , "3.8.5" )) && (memberInfo.getLatestVersion() ==null || !AppVersionChecker.isVersionCompatible( memberInfo.getLatestVersion() , "3.8.5" )))
                {
                    // Builds a JSON object keyed by the user number with every badge category set
                    // to true, for example {"123":{"stamp" : true, ...}}.
                    String message_badge =
                            "{" +
                                    "\"" + memberInfo.getUserNumber() + "\"" +":{" +
                                    "\"stamp\" : true," +
                                    " \"news\" : true," +
                                    " \"coupon\" : true," +
                                    " \"timeline\" : true," +
                                    " \"ticket\" : true }" +
                                    "}";
                    this.saveBadgeFlags(message_badge);

                }

                String param_fcm2 =  "device_type=android&push_message_badge=0&APP_VERSION=" + memberInfo.getAppVersion();
                apiRequester.startRequest( "USER_UPDATE_REQUEST", this, param_fcm2 , "BADGE_UPDATE_REQUEST");


            }
            else if (request.equals("BADGE_UPDATE_REQUEST") ){

                // A non-empty transfer code goes on to the news step; otherwise the code is
                // cleared and checked on the server under a new value.
                if ( memberInfo.getTransferCode() != null && !memberInfo.getTransferCode().equals("") ) {

                    apiRequester.startRequest( "RESERVE_REQUEST", this, null, "NEWS_INFO_REQUEST" );
                }

                else {
                    memberInfo.clearTransferCode();
                    String param_transfer = "apps_id=" + appId + "&name=TRANSFER_CODE"+ "&value=" + memberInfo.getTransferCode();
                    // RETRY_TRANSFER_INFO_REQUEST loops back here until the server reports no
                    // match for the code.
                    apiRequester.startRequest( "USER_CHECK_REQUEST", this, param_transfer, "RETRY_TRANSFER_INFO_REQUEST" );
                }

            }

            else
            if(request.equals("RETRY_TRANSFER_INFO_REQUEST")){
                ResourceXmlParser resourceXmlParser = new ResourceXmlParser();
                resourceXmlParser.parse( requestData );
                // No nested values in the response means the candidate code is unused, so it is
                // registered to this user; otherwise the code is cleared again and the check
                // repeats.
                if ( resourceXmlParser.getNestedValues().size() == 0 ) {
                    saveInstallTag(this.appId, "USERNUMBER_REGIST");
                    // USER_NUMBER registration also resends the badge reset values, matching the
                    // earlier badge update.
                    String param_user = "TRANSFER_CODE=" + memberInfo.getTransferCode() + "&USER_NUMBER=" + memberInfo.getUserNumber() + "&device_type=android&push_message_badge=0";
                    apiRequester.startRequest( "USER_UPDATE_REQUEST", this, param_user, "TIMELINE_INFO_REQUEST" );
                }
                else {
                    memberInfo.clearTransferCode();
                    String param_transfer = "apps_id=" + appId + "&name=TRANSFER_CODE"+ "&value=" + memberInfo.getTransferCode();
                    // This retry has no limit; the loop ends only when the server returns an empty
                    // result for the candidate code.
                    apiRequester.startRequest( "USER_CHECK_REQUEST", this, param_transfer, "RETRY_TRANSFER_INFO_REQUEST" );
                }
            }
            else
            if( request.equals("TIMELINE_INFO_REQUEST") ) {
                apiRequester.startRequest( "RESERVE_REQUEST", this, null, "NEWS_INFO_REQUEST" );
            }
            else if(request.equals("NEWS_INFO_REQUEST")) {
                // The startup lock is released here, before favourites and the menu load, so later
                // steps run with the UI unlocked.
                this.busyFlag = false;

                // Favourites load only when either favourite feature is on; both branches end at
                // MENU_INFO_REQUEST.
                if ( appConfig.isFavoriteAvailable() || appConfig.isFavoriteShopCategoryFlag() ) {
                    apiRequester.startRequest( "FAVORITE_REQUEST", this, null, "FAVORITE_INFO_REQUEST" );
                }
                else {
                    apiRequester.startRequest( "MENU_REQUEST", this, null, "MENU_INFO_REQUEST" );
                }
            }
            else
            if( request.equals("FAVORITE_INFO_REQUEST")) {
                apiRequester.startRequest("MENU_REQUEST",this,null,"MENU_INFO_REQUEST");
            }
            else
            if( request.equals("MENU_INFO_REQUEST") ) {
                // App本体でiBeaconを利用する場合、App管理のiBeacon広告を取得
                if (appConfig.isIbeaconFlag()) {
                    apiRequester.startRequest("BEACON_AD_REQUEST", this, null, "BEACON_AD_INFO_REQUEST");
                }
                else{
                    // Without beacon advertising, startup ends here; with it, showContent runs
                    // after the beacon steps instead.
                    showContent();
                }
            }
            else if (request.equals("GET_SHOP")) {
                apiRequester.startRequest("GET_SHOP", this, null, "");
            }
            else
            if( request.equals("BEACON_AD_INFO_REQUEST") ) {
                apiRequester.startRequest("BEACON_REQUEST", this, null, "BEACON_INFO_REQUEST");
            }
            else
            if( request.equals("BEACON_INFO_REQUEST") ) {
                showContent();
            }
            else
            if (request.equals("COUPON_REQUEST_IN_APP")) {
                apiRequester.startRequest("COUPON_REQUEST", this, null, null);

                long time = new Date().getTime();
                SessionPrefs prefs = SessionPrefs.getInstance(this);
                prefs.setTimeApp(appId, time);
            }
            else
            if(request.equals("GET_LIST_SHOP_CODE")){
                apiRequester.startRequest("LIST_SHOP_CODE", this, requestData, "GET_LIST_SHOP_CODE_END");
            }
            else
            if(request.equals("GET_LIST_SHOP_CODE_END")){
                // The 500 ms delay gives the shop list response time to land in itemStore before
                // it is read; with no delay, the check could see the previous list.
                Handler handler2 = new Handler();
                handler2.postDelayed(new Runnable() {
                    public void run() {
                        // An empty result shows the shop-code error dialog and leaves the screen
                        // where it was.
                        if(itemStore.getList().size() > 0){

                                // The list screen opens through a logged navigation event; when
                                // neither mode flag is set, nothing happens even though shops were
                                // found.
                                if ( listShopMode ){
                                    Bundle bundle = new Bundle();
                                    bundle.putString("TYPE","default");
                                    bundle.putString("TYPE_VALUE","");
                                    logEvent("RootActivity","move_list_shop",bundle);
                                }else if ( wagamachiMode ){
                                    Bundle bundle = new Bundle();
                                    bundle.putString("TYPE","default");
                                    bundle.putString("TYPE_VALUE","");
                                    logEvent("RootActivity","move_list_shop_wagamachi",bundle);
                                }

                        }else{
                            String title = r.getString(R.string.error_title);
                            String message = r.getString(R.string.app_search_shopcode_error);
                            String button = r.getString(R.string.dialog_button_close);
                            showAlertDialog(title, message, button);
                        }
                    }
                }, 500);
            }
            else
            if(request.equals("GET_LIST_SHOP_SEARCH_WORD")){
                apiRequester.startRequest("LIST_SHOP_CODE", this, requestData, "GET_LIST_SHOP_SEARCH_WORD_END");
            }else

            if(request.equals("GET_LIST_SHOP_SEARCH_WORD_END")){
                Handler handler2 = new Handler();
                handler2.postDelayed(new Runnable() {
                    public void run() {
                        if(itemStore.getList().size() > 0){
                            if ( listShopMode ){
                                Bundle bundle = new Bundle();
                                bundle.putString("TYPE","search_word");
                                bundle.putString("TYPE_VALUE",searchWord);
                                logEvent("RootActivity","move_list_shop",bundle);
                            }else if ( wagamachiMode ){
                                Bundle bundle = new Bundle();
                                bundle.putString("TYPE","search_word");
                                bundle.putString("TYPE_VALUE",searchWord);
                                logEvent("RootActivity","move_list_shop_wagamachi",bundle);
                            }

                        }else{
                            String title = r.getString(R.string.error_title);
                            String message = r.getString(R.string.app_search_shopcode_error);
                            String button = r.getString(R.string.dialog_button_close);
                            showAlertDialog(title, message, button);
                        }
                    }
                }, 500);
            }
            else
            if(request.equals("GET_LIST_SHOP_INDUSTRY_CATEGORY")){
                apiRequester.startRequest("LIST_SHOP_CODE", this, requestData, "GET_LIST_SHOP_INDUSTRY_CATEGORY_END");
            }else
            if(request.equals("GET_LIST_SHOP_INDUSTRY_CATEGORY_END")){
                Handler handler2 = new Handler();
                handler2.postDelayed(new Runnable() {
                    public void run() {
                        if(itemStore.getList().size() > 0){

                            if ( listShopMode ){
                                Bundle bundle = new Bundle();
                                bundle.putString("TYPE","industry_category");
                                bundle.putString("TYPE_VALUE",industryCategory);
                                logEvent("RootActivity","move_list_shop",bundle);
                            }else if ( wagamachiMode ){
                                Bundle bundle = new Bundle();
                                bundle.putString("TYPE","industry_category");
                                bundle.putString("TYPE_VALUE",industryCategory);
                                logEvent("RootActivity","move_list_shop_wagamachi",bundle);
                            }

                        }else{
                            String title = r.getString(R.string.error_title);
                            String message = r.getString(R.string.app_search_shopcode_error);
                            String button = r.getString(R.string.dialog_button_close);
                            showAlertDialog(title, message, button);
                        }
                    }
                }, 500);
            }else
            if(request.equals("LOAD_MORE_APP_SHOP")){
                apiRequester.startRequest( "LOAD_MORE_APP", this, requestData, null );
            }else
            if(request.equals("MOVE_USER_CHECK_REQUEST_START")) {
                // Locks the UI while an existing account is checked for transfer to this device.
                this.busyFlag = true;
                showProgress(true);
                apiRequester.startRequest("USER_CHECK_REQUEST", this, requestData, "MOVE_USER_CHECK_REQUEST");

            }else if(request.equals("MOVE_USER_CHECK_REQUEST")) {
                ResourceXmlParser resourceXmlParser = new ResourceXmlParser();
                resourceXmlParser.parse(requestData, true);
                // Success requires at least one result and the typed app holder code among the
                // returned keys; any other result falls through to the error dialog below.
                if (resourceXmlParser.getNestedValues().size() >= 1) {
                    // The edit boxes are read as SpannableStringBuilder; a different Editable type
                    // would throw and end in checkNetworkConnection.
                    String appHolderCode = ((SpannableStringBuilder) transferFragment.getAppHolderCodeInput().getEditBox().getText()).toString();
                    String user_number = ((SpannableStringBuilder) transferFragment.getNameInput().getEditBox().getText()).toString();
                    if (resourceXmlParser.getKeys().contains(appHolderCode)) {
                        // This editor is created and never committed, so this line writes nothing.
                        this.getSharedPreferences( AppConfig.getInstance().getPrefKey() + "_" + this.appId, Context.MODE_PRIVATE ).edit();
                        saveInstallTag(this.appId, "APP_TRANSFER");
                        memberInfo.setAppHolderCode(appHolderCode);
                        memberInfo.setName(user_number);
                        SessionPrefs.getInstance( appContext ).setUserId( appId, appHolderCode );
                        SessionPrefs.getInstance( appContext ).setTransperCode( appId, memberInfo.getTransferCode() );
                        String param_auth = apiRequester.buildAuthQuery();
                        // TokenNew goes back to APP_INFO_REQUEST, which reruns the startup chain
                        // with the transferred identity.
                        apiRequester.startRequest( "TokenNew", this, param_auth, "APP_INFO_REQUEST" );
                        // Returning here keeps the failure dialog below from also showing.
                        return;
                    }
                }
                String title;String message; String button; Resources r = this.getResources();
                title = r.getString(R.string.dialog_confirm_title);
                message = r.getString(R.string.dialog_transfer_error);
                button = r.getString(R.string.dialog_button_close);
                // Non-cancelable dialog; only its button releases the lock and clears the inputs,
                // so the user must acknowledge before trying again.
                new android.app.AlertDialog.Builder(this)
                        .setTitle(title).setMessage( message )
                        .setPositiveButton(button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                busyFlag = false;
                                showProgress(false);
                                transferFragment.resetInputs();
                            }
                        })
                        .show().setCancelable(false);



            }else if ( request.equals("USER_REGIST_REQUEST_START") ) {
                this.busyFlag = true;
                showProgress(true);
                if ( debugLogEnabled )  Toast.makeText(this, "10001",  Toast.LENGTH_LONG).show();

                // Registration starts from a cleared state so values from an earlier attempt are
                // not reused.
                clearRegistState();

                String android_id = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                // Default parameters; in ctc mode this is the final base string, because the
                // fragment fields apply only outside ctc mode.
                requestData = "&device_id=" + android_id + "&device_type=android&app_version="+ memberInfo.getAppVersion() + "&combined_app=" + AppConfig.getInstance().getContainer();
                if ( this.ctcMode == false ) {
                    if ( this.futurePayUserFragment != null ) {
                        requestData = "&device_id=" + android_id + this.futurePayUserFragment.getUserParams() +"&device_type=android&app_version="+ memberInfo.getAppVersion() + "&combined_app=" + AppConfig.getInstance().getContainer();
                    }
                    else {
                        requestData = "&device_id=" + android_id + "&device_type=android&app_version="+ memberInfo.getAppVersion() + "&combined_app=" + AppConfig.getInstance().getContainer();
                    }
                }
                // A stored invite tag is sent as users_id; it is removed only when registration
                // fails and the error dialog is closed.
                String tag = getSharedPreferences( AppConfig.getInstance().getPrefKey() + "_" + this.appId, Context.MODE_PRIVATE ).getString( "INVITE_TAG", "");

                if ( tag != null && tag.length() > 0) {
                    requestData += "&users_id="+ tag;
                }



                // Favourite shops come from the shop fragment in ctc mode and from the user
                // fragment otherwise; each id is added as a shops_id[] array entry, for example
                // "&shops_id[]=3&shops_id[]=7".
                if ( appConfig.isFavoriteAvailable() ) {
                    // In ctc mode futurePayShopFragment is dereferenced without a null check; a
                    // missing fragment throws into the catch block and registration never sends.
                    if ( this.ctcMode == true ) {
                        if ( this.futurePayShopFragment.getShopIds() != null ) {
                            for( int number : this.futurePayShopFragment.getShopIds() ) {
                                requestData += "&shops_id[]="+ number;
                            }
                        }
                    } else {
                        if ( this.futurePayUserFragment != null && this.futurePayUserFragment.getShopIds() != null ) {
                            for( int number : this.futurePayUserFragment.getShopIds() ) {
                                requestData += "&shops_id[]="+ number;
                            }
                        }
                    }
                }

                // A stored push id is preferred; otherwise the Firebase token is used when
                // present, and the request goes without a push id when both are absent.
                if( memberInfo.getPushDeviceId() != null && !memberInfo.getPushDeviceId().equals("") ){
                    requestData += "&push_device_id_fcm=" + memberInfo.getPushDeviceId();

                    if(ctcMode){
                        // All callbacks are empty, so registerDevice results are ignored here.
                        CtcController.CtcResultListener listener = new CtcController.CtcResultListener() {
                            @Override
                            public void onSetupResult(String result) {

                            }

                            @Override
                            public void onDetailResult(String result) {

                            }

                            @Override
                            public void onUserInfoResult(String result) {

                            }

                            @Override
                            public void onLoginResult(String result) {

                            }

                            @Override
                            public void onRegisterResult(String result) {

                            }

                            @Override
                            public void onCardResult(String result) {

                            }
                        };
                        CtcController ctc = new CtcController(this,listener);
                        if(ctc.isLoggedIn()){
                            ctc.registerDevice();
                        }
                    }
                }
                else {
                    if (FirebaseInstanceId.getInstance().getToken() !=null){
                        requestData += "&push_device_id_fcm=" + FirebaseInstanceId.getInstance().getToken();
                    }

                }
                apiRequester.startRequest("USER_REGIST", this, requestData, "USER_REGIST_REQUEST");


            }
            else
            if ( request.equals("USER_REGIST_REQUEST") ) {
                ResourceXmlParser resourceXmlParser = new ResourceXmlParser();
                resourceXmlParser.parse( requestData );
                // On error, an invite-limit message gets its own text; every other error
                // increments the INVITE_FAILE counter, which starts at 1, so the first failure
                // stores 2.
                if ( resourceXmlParser.hasError()) {
                    SharedPreferences pref = getSharedPreferences( AppConfig.getInstance().getPrefKey() + "_" + this.appId, Context.MODE_PRIVATE );
                    String title;String message; String button; Resources r = this.getResources();
                    title = r.getString(R.string.dialog_confirm_title); message = r.getString(R.string.dialog_invite_notfound);
                    String msg = resourceXmlParser.getResult();
                    // Matched against the server's Japanese result text, so a change in that
                    // wording sends the error down the counter path instead.
                    if(!TextUtils.isEmpty(msg) && msg.contains("紹介数が上限を超過しています")){
                        message = r.getString(R.string.dialog_invite_over);
                    }else {
                        int count = pref.getInt("INVITE_FAILE",1)+1;
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putInt("INVITE_FAILE",count);
                        editor.commit();
                    }
                    button = r.getString(R.string.dialog_button_close);

                    // Only one dialog at a time; alertDialog is cleared when its button is
                    // pressed, so a second error before then shows nothing.
                    if (this.alertDialog == null) {
                        this.alertDialog = new android.app.AlertDialog.Builder(this)
                                .setTitle(title).setMessage(message)
                                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        alertDialog = null;
                                        logEvent("RootActivity","move_back",null);
                                        busyFlag = false;
                                        showProgress(false);
                                        SharedPreferences.Editor editor = getSharedPreferences(  AppConfig.getInstance().getPrefKey()+ "_" + appId , Context.MODE_PRIVATE ).edit();
                                        // Dropping the invite tag means the next registration
                                        // attempt is sent without it.
                                        editor.remove("INVITE_TAG");
                                        editor.commit();
                                    }
                                }).show();
                        this.alertDialog.setCancelable(false);
                    }



                }
                else {
                    // equals runs before the null check, so a null user number throws here instead
                    // of being skipped.
                    if ( !memberInfo.getUserNumber().equals("") && memberInfo.getUserNumber() != null ) {
                        if (shopArray != null  && shopArray.length() != 0 && !memberInfo.getUserNumber().equals("") )  {
                            SessionPrefs.getInstance( appContext ).setArrayShop( shopArray.toString() );
                        }
                        SessionPrefs.getInstance( appContext ).setUserId( appId, memberInfo.getUserNumber() );
                        SessionPrefs.getInstance( appContext ).setTransperCode( appId, memberInfo.getTransferCode() );
                        SessionPrefs.getInstance( appContext ).setAppToken( appId, memberInfo.getAppToken() );

                    }
                    // Called directly rather than through a request callback, so the update chain
                    // starts synchronously.
                    dispatchRequest("USER_REGIST_REQUEST_UPDATE", "", null);
                }
            }
            else
            if ( request.equals("USER_REGIST_REQUEST_UPDATE") ) {

                String param_user = "USER_NUMBER=" + memberInfo.getUserNumber();
                // Both requests share USER_REGIST_REQUEST_END as their callback tag; with
                // favourites on, the end step can run twice.
                apiRequester.startRequest( "USER_UPDATE_REQUEST", this, param_user, "USER_REGIST_REQUEST_END" );

                // Without favourites, only the user update finishes the chain.
                if (!appConfig.isFavoriteAvailable() && !appConfig.isFavoriteShopCategoryFlag() ) {
                    return;
                }

                apiRequester.startRequest( "FAVORITE_REQUEST", this, null, "USER_REGIST_REQUEST_END" );
            }
            else
            if ( request.equals("USER_REGIST_REQUEST_END") ) {



                if ( debugLogEnabled )  Toast.makeText(this, "10025",  Toast.LENGTH_LONG).show();
                if ( debugLogEnabled )  Toast.makeText(this, "USER_REGIST_REQUEST spinner false",  Toast.LENGTH_LONG).show();
                // Unlock happens here, after the news and timeline fetch is started rather than
                // after it returns.
                fetchNewsAndTimeline();
                this.busyFlag = false;
                showProgress(false);

                Date nxadate = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).getTime();
                String timezone = new SimpleDateFormat("Z").format(nxadate);

                String param_language =  "apps_id=" + appId + "&language=" + languageCode + "&timezone="+ timezone;
                apiRequester.startRequest( "UPDATE_LANGUAGE", this, param_language , "UPDATE_LANGUAGE");

                if ( !memberInfo.getUserNumber().equals("") && memberInfo.getUserNumber() != null ) {

                    // Session data and the shop count are saved only when shops were chosen; the
                    // block below repeats the save for users not yet saved.
                    if ( shopArray != null  && shopArray.length() != 0 && !memberInfo.getUserNumber().equals("") )  {


                        SessionPrefs.getInstance( appContext ).setArrayShop( shopArray.toString() );

                        SessionPrefs.getInstance( appContext ).setUserId( appId, memberInfo.getUserNumber() );
                        SessionPrefs.getInstance( appContext ).setTransperCode( appId, memberInfo.getTransferCode() );
                        SessionPrefs.getInstance( appContext ).setAppToken( appId, memberInfo.getAppToken() );
                        shopCount = shopArray.length(); // 店舗のカウント


                        // refreshState runs only while the install tag is not INSTALL_END, so a
                        // finished install is not reset; a null installTag throws into the catch
                        // block.
                        if( !installTag.equals("INSTALL_END")  ){
                            refreshState();
                        }
                    }

                    if ( userSaved == false )  {
                        SessionPrefs.getInstance( appContext ).setUserId( appId, memberInfo.getUserNumber() );
                        SessionPrefs.getInstance( appContext ).setTransperCode( appId, memberInfo.getTransferCode() );
                        SessionPrefs.getInstance( appContext ).setAppToken( appId, memberInfo.getAppToken() );
                        if( !installTag.equals("INSTALL_END")  ){
                            refreshState();
                        }
                    }

                }

                // Network status is checked one second after registration finishes, once the
                // requests started above are in flight.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        checkNetworkConnection();
                    }
                }, 1000);

            }
            else if ( request.equals("CHECK_DEVICE_REQUEST_START") ) {
                if ( debugLogEnabled )  Toast.makeText(this, "10023",  Toast.LENGTH_LONG).show();

                // Both checks test for the same empty string; a null value throws into the catch
                // block instead of returning.
                if( memberInfo.getUserNumber().isEmpty() || memberInfo.getUserNumber().equals("")){
                    return;
                }
                if( memberInfo.getPushDeviceId().isEmpty() || memberInfo.getPushDeviceId().equals("") ){
                    return;
                }
                String cpushDeviceId = "apps_id=" + appInfo.appsId + "&name=push_device_id_fcm&value=" + memberInfo.getPushDeviceId();
                apiRequester.startRequest( "USER_UPDATE_REQUEST", this, cpushDeviceId, "" );
            }
            else
            if (request.equals("STAMP_COMPLETE_COUPON_REQUEST") ) {
                // Asks for as many completion coupons as the stamp card reports.
                requestData = "quantity=" + appSettings3.getStampCount();
                apiRequester.startRequest("STAMP_COUPON_REQUEST", this, requestData, "STAMP_COUPON_REQUEST");
            }
            else
            if (request.equals("STAMP_COUPON_REQUEST") ) {
                // The coupon list is refreshed first; the rank-up animation plays only once per
                // pending flag, which is cleared before the animation runs.
                apiRequester.startRequest("COUPON_REQUEST", this, null, "UNREAD_STAMP_REQUEST_START");
                if( appConfig.isRankupStampOn() && rankUpPending ) {
                    rankUpPending = false;
                    showStampAnimation( imageState.isRankUp(), imageState.getStampRank() );
                }

            }
            else
            if (request.equals("UNREAD_STAMP_REQUEST_START") ) {
                // Unlocks before the unread count update, and again at the end of the chain; both
                // calls are harmless repeats.
                this.busyFlag = false;
                showProgress(false);
                requestData = "UNREAD_STAMP_ADDNUM=" + appSettings3.getAuthorCount();
                this.apiRequester.startRequest( "USER_UPDATE_REQUEST", this, requestData, "UNREAD_STAMP_REQUEST" );
            }
            else
            if (request.equals("UNREAD_STAMP_REQUEST") ) {
                this.apiRequester.startRequest("USER_REQUEST", this, null, "UNREAD_STAMP_REQUEST_END");
            }
            else
            if (request.equals("UNREAD_STAMP_REQUEST_END") ) {
                this.busyFlag = false;
                showProgress(false);
                refreshFragments();
                // Clearing stampUpdating at the end of the chain allows the next stamp update to
                // start.
                stampUpdating = false;
            }
            else
            if (request.equals("RESERVE_ADD_REQUEST_START") ) {
                showProgress(true);
                apiRequester.startRequest("RESERVE_ADD_REQUEST", this, requestData, "RESERVE_ADD_REQUEST");

            }
            else
            if (request.equals("RESERVE_ADD_REQUEST") ) {
                ResourceXmlParser resourceXmlParser = new ResourceXmlParser();
                resourceXmlParser.parse( requestData );

                // Any result other than "ok" hides the spinner and shows the registration error;
                // the reservation list is not reloaded.
                if ( resourceXmlParser.getResult().equals("ok") ) {
                    apiRequester.startRequest( "RESERVE_REQUEST", this, null, "RESERVE_ADD_INFO_REQUEST" );
                }else{
                    showProgress(false);
                    String title = r.getString(R.string.dialog_error_title);
                    String message = r.getString(R.string.dialog_regist_error);
                    String button = r.getString(R.string.dialog_button_close);
                    showAlertDialog(title, message, button);
                }
            }
            else
            if (request.equals("RESERVE_ADD_INFO_REQUEST") ) {
                this.openReceive();

                // The back-stack pop is posted to the main looper because this step can run off
                // the UI thread.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        showProgress(false);
                        fragmentManager.b();
                    }
                });

            }
            else
            if (request.equals("IMAGE_ADD_REQUEST_START") ) {
                apiRequester.startRequest("IMAGE_REGIST", this, requestData, "IMAGE_ADD_REQUEST");

            }
            else
            if (request.equals("OPEN_NEWS_REQUEST_START") ) {
                apiRequester.startRequest("NEWS_READ_REQUEST", this, requestData, "OPEN_NEWS_REQUEST");
            }
            else
            if (request.equals("OPEN_NEWS_REQUEST") ) {
                newsFragment.markNewsRead();

            }
            else
            if (request.equals("UPDATE_UNREAD_NEWS_START") ) {
                apiRequester.startRequest("USER_UPDATE_REQUEST", this, requestData, "UPDATE_UNREAD_NEWS");
            }
            else
            if (request.equals("UPDATE_UNREAD_NEWS") ) {
                apiRequester.startRequest("USER_REQUEST", this, null, "UPDATE_UNREAD_NEWS_END");
            }
            else
            if (request.equals("UPDATE_UNREAD_NEWS_END") ) {
            }
            else
            if (request.equals("UPDATE_UNREAD_TIMELINE_START") ) {
                apiRequester.startRequest("USER_UPDATE_REQUEST", this, requestData, "UPDATE_UNREAD_TIMELINE");
            }
            else
            if (request.equals("UPDATE_UNREAD_TIMELINE") ) {
                apiRequester.startRequest("USER_REQUEST", this, null, "UPDATE_UNREAD_TIMELINE_END");
            }
            else
            if (request.equals("UPDATE_UNREAD_TIMELINE_END") ) {
            }
            else
            if (request.equals("TIMELINE_ADD_IMAGE_REQUEST_START") ) {

                String comment = timelineEditFragment.getComment();
                // An empty comment blocks posting before any image upload starts.
                if ( comment.isEmpty() || comment.length() == 0 ) {
                    this.busyFlag = false;
                    showProgress(false);
                    String title;
                    String message;
                    String button;
                    title = r.getString(R.string.dialog_error_title);
                    message = r.getString(R.string.dialog_timeline_error);
                    button = r.getString(R.string.dialog_button_close);
                    new android.app.AlertDialog.Builder(this)
                            .setTitle(title).setMessage( message )
                            .setPositiveButton(button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show().setCancelable(false);
                }
                else {
                    this.busyFlag = true;
                    showProgress(true);
                    // Images upload one at a time: each IMAGE_ADD_REQUEST stores the returned id
                    // and asks for the next image until none are left, then the post is sent.
                    if ( timelineEditFragment.hasNextImage() ) {
                        Uri uri = timelineEditFragment.nextImageUri();
                        String path = "";
                        if ( uri != null ) path = uri.toString();

                        apiRequester.startRequest("IMAGE_REGIST", this, path, "IMAGE_ADD_REQUEST");
                    }
                    else {
                        showMessage( "TIMELINE_ADD_REQUEST_START", null );
                    }
                }
            }
            else if (request.equals("IMAGE_ADD_REQUEST") ) {
                ResourceXmlParser resourceXmlParser = new ResourceXmlParser();
                resourceXmlParser.parse( requestData );
                // A missing or non-numeric id throws NumberFormatException into the catch block,
                // which stops the upload chain.
                timelineEditFragment.addImageId(Integer.valueOf(resourceXmlParser.getLastId()).intValue());
                if ( timelineEditFragment.hasNextImage() ) {
                    Uri uri = timelineEditFragment.nextImageUri();
                    String path = "";
                    if ( uri != null ) path = uri.toString();
                    apiRequester.startRequest("IMAGE_REGIST", this, path, "IMAGE_ADD_REQUEST");
                }
                else {
                    showMessage( "TIMELINE_ADD_REQUEST_START", null );
                }
            }
            else if (request.equals("TIMELINE_ADD_REQUEST_START") ) {
                // Skipped while a submit is already running, so a repeated trigger does not post
                // twice.
                if (timelineEditFragment.isSubmitting()) {
                    return;
                }
                String comment = timelineEditFragment.getComment();
                if ( comment.isEmpty() || comment.length() == 0 ) {
                    this.busyFlag = false;
                    showProgress(false);
                    String title;
                    String message;
                    String button;
                    title = r.getString(R.string.dialog_error_title);
                    message = r.getString(R.string.dialog_timeline_error);
                    button = r.getString(R.string.dialog_button_close);
                    new android.app.AlertDialog.Builder(this)
                            .setTitle(title).setMessage( message )
                            .setPositiveButton(button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show().setCancelable(false);
                }
                else {

                    apiRequester.startRequest("TIMELINE_ADD_REQUEST", this, comment, "TIMELINE_ADD_INFO_REQUEST");
                }
            }
            else if (request.equals("TIMELINE_REMOVE_REQUEST_START") ) {
                // Removal goes through the same TIMELINE_ADD_REQUEST endpoint with the fragment's
                // post parameters; the busy flag is cleared at once, but the spinner stays until
                // the reload finishes.
                this.busyFlag = false;
                timelineRemoving = true;
                showProgress(true);
                if (timelineEditFragment.isSubmitting()) {
                    return;
                }
                String field = timelineEditFragment.getPostParams();
                apiRequester.startRequest("TIMELINE_ADD_REQUEST", this, field, "TIMELINE_ADD_INFO_REQUEST");
            }
            else
            if (request.equals("TIMELINE_ADD_INFO_REQUEST") ) {
                apiRequester.startRequest( "TIMELINE_REQUEST", this, null, "TIMELINE_ADD_REQUEST" );
            }
            else
            if (request.equals("TIMELINE_ADD_REQUEST") ) {
                this.busyFlag = false;
                showProgress(false);

                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        fragmentManager.b();
                    }
                });

            }
            else
            if (request.equals("UPDATE_UNREAD_COUPON_START") ) {
                apiRequester.startRequest("USER_UPDATE_REQUEST", this, requestData, "UPDATE_UNREAD_COUPON");
            }
            else
            if (request.equals("UPDATE_UNREAD_COUPON") ) {
                apiRequester.startRequest("USER_REQUEST", this, null, "UPDATE_UNREAD_COUPON_END");
            }
            else
            if (request.equals("UPDATE_UNREAD_COUPON_END") ) {

            }
            else
            if ( request.equals("COUPON_SCRATCH_CLEAR_REQUEST_START") ) {
                showProgress(true);
                apiRequester.startRequest( "COUPON_SCRATCH_REQUEST", this, requestData, "COUPON_SCRATCH_CLEAR_REQUEST");
            }
            else if ( request.equals("COUPON_SCRATCH_CLEAR_REQUEST") ) {
                apiRequester.startRequest( "COUPON_REQUEST", this, null, "COUPON_SCRATCH_INFO_REQUEST" );
            }
            else if ( request.equals("COUPON_SCRATCH_INFO_REQUEST") ) {
                showProgress(false);
                couponDetailFragment.openScratchScreen();
            }
            else
            if ( request.equals("COUPON_USE_REQUEST_START") ) {
                showProgress(true);
                apiRequester.startRequest( "COUPON_USE_REQUEST", this, requestData, "COUPON_USE_REQUEST");
            }
            else
            if ( request.equals("COUPON_USE_REQUEST") ) {
                ResourceXmlParser resourceXmlParser = new ResourceXmlParser();
                resourceXmlParser.parse( requestData );
                // Only "ok" counts as used; in that case the coupon list reloads, and on failure
                // the spinner is left for the fragment to handle.
                if ( !resourceXmlParser.getResult().equals("ok") ) {
                    couponDetailFragment.onUseResult(false);
                    return;
                }
                couponDetailFragment.onUseResult(true);
                apiRequester.startRequest( "COUPON_REQUEST", this, null, "COUPON_USE_INFO_REQUEST" );
            }
            else if ( request.equals("COUPON_USE_INFO_REQUEST") ) {
                showProgress(false);
            }
            else if ( request.equals("SETTING_IMAGE_REQUEST_START") ) {
                Uri uri = settingFragment.getImageUri();
                String path = "";
                if ( uri != null ) path = uri.toString();


                showProgress(true);
                apiRequester.startRequest("IMAGE_REGIST", this, path, "SETTING_REQUEST");

            }
            else if ( request.equals("SETTING_REQUEST") ) {
                ResourceXmlParser resourceXmlParser = new ResourceXmlParser();
                resourceXmlParser.parse( requestData );
                // No new image id means the upload did not register; the chain jumps to the end
                // step, which only hides the spinner.
                if ( resourceXmlParser.getLastId().equals("") ) {
                    showMessage( "SETTING_PHOTO_UPDATE_REQUEST", null );
                    return;
                }
                settingFragment.setSelectedIndex( Integer.valueOf(resourceXmlParser.getLastId()).intValue() );

                // Sends memberInfo's image id, which is expected to change when the selected index
                // is set above.
                requestData = "USER_IMAGE_ID=" + String.valueOf( memberInfo.getImageId() );
                apiRequester.startRequest("USER_UPDATE_REQUEST", this, requestData, "SETTING_PHOTO_UPDATE_REQUEST");
            }
            else if ( request.equals("SETTING_PHOTO_UPDATE_REQUEST") ) {
                showProgress(false);
            }
            else if ( request.equals("SETTING_NAME_REQUEST_START") ) {
                requestData = "USER_NAME=" + memberInfo.getName();
                apiRequester.startRequest("USER_UPDATE_REQUEST", this, requestData, "SETTING_NAME_REQUEST");
            }
            else if ( request.equals("SETTING_BIRTH_REQUEST_START") ) {
                requestData = "USER_BIRTHDAY=" + memberInfo.getBirthday();
                apiRequester.startRequest("USER_UPDATE_REQUEST", this, requestData, "SETTING_BIRTH_REQUEST");
            }
            else if ( request.equals("SETTING_GENDER_REQUEST_START") ) {
                requestData = "gender=" + memberInfo.getGender();
                apiRequester.startRequest("USER_UPDATE_REQUEST", this, requestData, "SETTING_GENDER_REQUEST");
            }
            else if ( request.equals("SETTING_AGE_REQUEST_START") ) {
                requestData = "age=" + memberInfo.getAge();
                apiRequester.startRequest("USER_UPDATE_REQUEST", this, requestData, "SETTING_AGE_REQUEST");
            }
            else if ( request.equals("SETTING_WORK_REQUEST_START") ) {
                requestData = "jobs=" + memberInfo.getWork();
                apiRequester.startRequest("USER_UPDATE_REQUEST", this, requestData, "SETTING_WORK_REQUEST");
            }
            else if ( request.equals("SETTING_ATTR1_REQUEST_START") ) {
                requestData = "property_param1=" + memberInfo.getAttr1();
                apiRequester.startRequest("USER_UPDATE_REQUEST", this, requestData, "SETTING_ATTR1_REQUEST");
            }
            else if ( request.equals("SETTING_ATTR2_REQUEST_START") ) {
                requestData = "property_param2=" + memberInfo.getAttr2();
                apiRequester.startRequest("USER_UPDATE_REQUEST", this, requestData, "SETTING_ATTR2_REQUEST");
            }
            else if ( request.equals("SETTING_PUBLISH_REQUEST_START") ) {
                String val = "0";
                if ( memberInfo.isPublishOn() ) {
                    val = "1";
                }
                requestData = "push_message_on_flag=" + val;
                apiRequester.startRequest("USER_UPDATE_REQUEST", this, requestData, "SETTING_PUBLISH_REQUEST");
            }
            else if ( request.equals("MEMBER_CARD_NUMBER_REQUEST_START") ) {

                String client_id = this.appId;
                if(multipleCardNumbers){
                    // With multiple card numbers, the four stored numbers are joined by commas in
                    // a fixed order.
                    requestData = "membership_number=" + memberInfo.getMembershipNumber1()+","+ memberInfo.getMembershipNumber2()+","+ memberInfo.getMembershipNumber3()+","+ memberInfo.getMembershipNumber4();
                }else {
                    // App id 255 sends the number as card_number; every other app sends
                    // membership_number.
                    if (client_id.equals("255")) {
                        requestData = "card_number=" + memberInfo.getMemberNumber();
                    } else {
                        requestData = "membership_number=" + memberInfo.getMemberNumber();
                    }
                }
                apiRequester.startRequest("USER_UPDATE_REQUEST", this, requestData, "MEMBER_CARD_NUMBER_REQUEST");
            }
            else if ( request.equals("MEMBER_CARD_NUMBER_REQUEST") ) {
                ResourceXmlParser resourceXmlParser = new ResourceXmlParser();
                resourceXmlParser.parse( requestData ,true);

                if( resourceXmlParser.hasError()){
                    // A rejected number is cleared locally, so the stored number does not keep the
                    // refused value.
                    memberInfo.setMembershipNumber("");
                    String title;String message;String button;

                    title = r.getString(R.string.dialog_error_title); message = r.getString(R.string.dialog_members_duplicate_error); button = r.getString(R.string.dialog_button_close);
                    showProgress(false);

                    if (this.alertDialog == null) {
                        this.alertDialog = new android.app.AlertDialog.Builder(this)
                                .setTitle(title).setMessage(message)
                                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        alertDialog = null;
                                        logEvent("RootActivity","move_back","fragment_member_barcode");
                                    }
                                }).show();
                        this.alertDialog.setCancelable(false);
                    }
                    return;
                }

                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        busyFlag = false;
                        showProgress(false);
                        logEvent("RootActivity","move_back","MOVE_MEMBER");
                    }
                });
            }

            else
            if(request.equals("MEMBERSHIP_NUMBER_INSERT_START") ) {
                // Input is "number,shopId[,name]"; fewer than two fields throws
                // ArrayIndexOutOfBounds into the catch block, and a missing name is sent as empty.
                String member_params[] = new String[3];
                member_params[0] = requestData.split(",")[0];
                member_params[1] = requestData.split(",")[1];

                if(requestData.split(",").length == 2){
                    member_params[2] = "";
                }else {
                    member_params[2] = requestData.split(",")[2];
                }

                if (appConfig.isFavoriteShopCategoryFlag()){
                    // With shop categories on, the shop id is also sent; both forms write slot 1.
                    requestData = "membership_numbers1_shops_id=" + member_params[1]+ "&membership_numbers1_membership_number=" + member_params[0]+ "&membership_numbers1_membership_name=" + member_params[2];
                }else{
                    requestData = "membership_numbers1_membership_number=" + member_params[0] +"&membership_numbers1_membership_name=" + member_params[2];
                }
                apiRequester.startRequest("USER_UPDATE_REQUEST", this, requestData, "MEMBERSHIP_NUMBER_INSERT_REQUEST");
            }
            else
            if(request.equals("MEMBERSHIP_NUMBER_DELETE_START") ) {
                requestData = "membership_numbers1_id=" + requestData;
                apiRequester.startRequest("USER_UPDATE_REQUEST", this, requestData, "MEMBERSHIP_NUMBER_DELETE_REQUEST");
            }
            else
            if(request.equals("MEMBERSHIP_NUMBER_UPDATE_NAME_START") ) {

                // Input is "slot,shopId,number,name,id", for example "2,5,A123,Main,9" writes
                // membership_numbers2_* fields; fewer than five fields throws into the catch
                // block.
                String member_params[] = requestData.split(",");

                if (appConfig.isFavoriteShopCategoryFlag()){
                    requestData = "membership_numbers"+member_params[0]+"_shops_id=" + member_params[1]+ "&membership_numbers"+member_params[0]+"_membership_number=" + member_params[2] +"&membership_numbers"+member_params[0]+"_membership_name=" + member_params[3] +"&membership_numbers"+member_params[0]+"_id=" + member_params[4];
                }else{
                    requestData = "membership_numbers"+member_params[0]+"_membership_number=" + member_params[2] +"&membership_numbers"+member_params[0]+"_membership_name=" + member_params[3]+"&membership_numbers"+member_params[0]+"_id=" + member_params[4];
                }
                apiRequester.startRequest("USER_UPDATE_REQUEST", this, requestData, "MEMBERSHIP_NUMBER_UPDATE_NAME_REQUEST");
            }
            else
            if(request.equals("MEMBERSHIP_NUMBER_INSERT_REQUEST")) {
                ResourceXmlParser resourceXmlParser = new ResourceXmlParser();
                resourceXmlParser.parse( requestData,true);

                if( resourceXmlParser.hasError()){
                    String title;String message;String button;
                    title = r.getString(R.string.dialog_error_title);
                    message = r.getString(R.string.dialog_members_duplicate_error);
                    button = r.getString(R.string.dialog_button_close);
                    showProgress(false);
                    // Releases the fragment's submit guard so the user can try again after the
                    // error.
                    membershipFragment.submitting = false;
                    if (this.alertDialog == null) {
                        this.alertDialog = new android.app.AlertDialog.Builder(this)
                                .setTitle(title).setMessage(message)
                                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        alertDialog = null;
                                        logEvent("RootActivity","move_back","fragment_member_barcode");
                                    }
                                }).show();
                        this.alertDialog.setCancelable(false);
                    }
                    return;
                }
                apiRequester.startRequest("USER_REQUEST", this, null, "MEMBERSHIP_NUMBER_INSERT_REQUEST_END");
            }
            else
            if(request.equals("MEMBERSHIP_NUMBER_UPDATE_NAME_REQUEST")) {
                ResourceXmlParser resourceXmlParser = new ResourceXmlParser();
                resourceXmlParser.parse( requestData,true);

                if( resourceXmlParser.hasError()){
                    String title;String message;String button;
                    title = r.getString(R.string.dialog_error_title);
                    message = r.getString(R.string.dialog_members_duplicate_error);
                    button = r.getString(R.string.dialog_button_close);
                    showProgress(false);
                    if (this.alertDialog == null) {
                        this.alertDialog = new android.app.AlertDialog.Builder(this)
                                .setTitle(title).setMessage(message)
                                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        alertDialog = null;
                                    }
                                }).show();
                        this.alertDialog.setCancelable(false);
                    }
                    return;
                }
                apiRequester.startRequest("USER_REQUEST", this, null, "MEMBERSHIP_NUMBER_UPDATE_NAME_REQUEST_END");
            }
            else
            if(request.equals("MEMBERSHIP_NUMBER_DELETE_REQUEST")) {
                ResourceXmlParser resourceXmlParser = new ResourceXmlParser();
                resourceXmlParser.parse( requestData,true);

                if( resourceXmlParser.hasError()){
                    memberInfo.setMembershipNumber("");
                    String title;String message;String button;
                    title = r.getString(R.string.dialog_error_title);
                    message = r.getString(R.string.dialog_members_duplicate_error);
                    button = r.getString(R.string.dialog_button_close);
                    showProgress(false);
                    if (this.alertDialog == null) {
                        this.alertDialog = new android.app.AlertDialog.Builder(this)
                                .setTitle(title).setMessage(message)
                                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        alertDialog = null;
                                        logEvent("RootActivity","move_back","fragment_member_barcode");
                                    }
                                }).show();
                        this.alertDialog.setCancelable(false);
                    }
                    return;
                }
                apiRequester.startRequest("USER_REQUEST", this, null, "MEMBERSHIP_NUMBER_DELETE_REQUEST_END");
            }
            else
            if (request.equals("MEMBERSHIP_NUMBER_INSERT_REQUEST_END")) {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        logEvent("RootActivity","move_back","MOVE_MEMBER");
                    }
                });
            }
            else
            if (request.equals("MEMBERSHIP_NUMBER_UPDATE_NAME_REQUEST_END")) {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        memberCardFragment.updateCardItems();
                    }
                });
            }
            else
            if (request.equals("MEMBERSHIP_NUMBER_DELETE_REQUEST_END")) {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        memberCardFragment.reloadCards();
                    }
                });
            }
            else
            if ( request.equals("FAVORITE_CHANGE_REGIST_START") ) {
                apiRequester.startRequest( "FAVORITE_REGIST_REQUEST", this, requestData, "FAVORITE_CHANGE_REQUEST");
            }
            else if ( request.equals("FAVORITE_CHANGE_DELETE_START") ) {
                apiRequester.startRequest( "FAVORITE_DELETE_REQUEST", this, requestData, "FAVORITE_CHANGE_REQUEST" );
            }
            else if (request.equals("FAVORITE_CHANGE_REQUEST")){
                apiRequester.startRequest( "FAVORITE_REQUEST", this, null, "BEACON_INFO_REQUEST" );
            }
            else
            if (request.equals("QRCODE_STAMP_ADD_REQUEST_START") ) {
                apiRequester.startRequest("QRCODE_STAMP_REQUEST", this, requestData, "QRCODE_STAMP_ADD_REQUEST_END");
            }
            else
            if (request.equals("QRCODE_STAMP_ADD_REQUEST_END") ) {
                // QR Check
                QrStampFragment qrStampFragment = (QrStampFragment) responseData;
                String title = r.getString(R.string.dialog_error_title);
                String button = r.getString(R.string.dialog_button_close);
                // On success the chain continues into the shared stamp refresh; every failure
                // clears scanBusy so scanning can resume.
                if ( qrStampFragment.getStampResult() == QrStampFragment.StampResult.SUCCESS) {
                    showMessage( "STAMP_BEACON_REQUEST", null );
                }
                else {
                    // A result value not listed below shows the dialog with an empty message.
                    String message = "";
                    if ( qrStampFragment.getStampResult() == QrStampFragment.StampResult.NOT_EXIST ) {
                        message = r.getString(R.string.dialog_qrcode_exist_error);
                    }
                    else if ( qrStampFragment.getStampResult() == QrStampFragment.StampResult.ALREADY_USED ) {
                        message = r.getString(R.string.dialog_qrcode_used_error);
                    }
                    else if ( qrStampFragment.getStampResult() == QrStampFragment.StampResult.EXPIRED ) {
                        message = r.getString(R.string.dialog_qrcode_expired_error);
                    }
                    scanBusy = false;
                    showProgress(false);
                    showAlertDialog(title, message, button);
                }
            }
            else
            if (request.equals("STAMP_NEC_ADD_REQUEST_START") ) {
                // Beacon-stamp apps give the beacon stamp amount instead of the NEC amount.
                String write = "author=" + requestData + "&quantity=" +
                        appConfig.getNecStamps();
                if( appConfig.isBeaconStamp() ){
                    write = "author=" + requestData + "&quantity=" +
                             String.valueOf(appConfig.getIbeaconStamps());
                }
                apiRequester.startRequest("STAMP_ADD_REQUEST", this, write, "STAMP_BEACON_REQUEST");
            }
            else if (request.equals("BEACON_NOTICE_REQUEST")){
                apiRequester.startRequest("BEACON_NOTICE_REQUEST", this, requestData, "BEACON_NOTICE_REQUEST_START");
            }
            else
                if (request.equals("STAMP_BEACON_ADD_REQUEST_START")) {
                    String write = "author=" + requestData + "&quantity=" + String.valueOf(appConfig.getIbeaconStamps());
                    apiRequester.startRequest("STAMP_ADD_REQUEST", this, write, "STAMP_BEACON_REQUEST");

            }
            else
                if (request.equals("STAMP_BEACON_REQUEST") ) {
                    apiRequester.startRequest("STAMP_REQUEST", this, null, "STAMP_QUANTITY");
            }
            else
                if (request.equals("STAMP_QUANTITY")) {

                    apiRequester.startRequest("STAMP_QUANTITY", this, null, "STAMP_BEACON_REQUEST_END");
                }
            else if (request.equals("STAMP_BEACON_REQUEST_END") ) {
                showProgress(false);
                finishStampAdd();
            }
            else
            if ( request.equals("CHANGE_TRANSFER_REQUEST_START") ) {
                this.busyFlag = true;
                showProgress(true);


                String transferCode = CommonUtils.getTextString(transferSettingFragment.getCodeInput().getEditBox());
                // Codes must be exactly six characters; the empty check below is never reached,
                // because an empty code already fails this test.
                if ( transferCode.length() != 6 ) {
                    this.busyFlag = false;
                    showProgress(false);
                    String title;String message;String button;
                    title = r.getString(R.string.dialog_error_title);
                    message = r.getString(R.string.dialog_change_code_error);
                    button = r.getString(R.string.dialog_button_close);
                    showAlertDialog(title, message, button);
                    return;
                }
                if ( transferCode.equals("") ) {
                    this.busyFlag = false;
                    showProgress(false);
                    return;
                }
                requestData = "TRANSFER_CODE=" + transferCode + "&device_type=android";
                // The new code is set locally before the server confirms it.
                memberInfo.setTransferCode( transferCode );
                apiRequester.startRequest( "USER_UPDATE_REQUEST", this, requestData, "CHANGE_TRANSFER_REQUEST" );
            }
            else
            if ( request.equals("CHANGE_TRANSFER_REQUEST") ) {
                // Saves the app holder code under the transfer-code key, not the new transfer
                // code.
                SessionPrefs.getInstance( this ).setTransperCode( appId, memberInfo.getAppHolderCode() );
                this.apiRequester.startRequest("USER_REQUEST", this, null, "CHANGE_TRANSFER_REQUEST_END");
            }
            else
            if ( request.equals("CHANGE_TRANSFER_REQUEST_END") ) {

                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        busyFlag = false;
                        showProgress(false);
                        fragmentManager.b();
                    }
                });
            }
            else
            if (request.equals("GET_POINT_REQUEST_START") ) {
                Bundle bundle = (Bundle) responseData;
                String mail = bundle.getString("mail_address");
                String name_kana = bundle.getString("name_kana");
                requestData = "mail_address=" + mail + "&name_kana=" + name_kana;
                apiRequester.startRequest("GET_POINT", this, requestData, "GET_POINT_REQUEST_END");
            }
            else
            if (request.equals("GET_POINT_REQUEST_END") ) {
                String title = r.getString(R.string.dialog_error_title);
                String button = r.getString(R.string.dialog_button_close);
                String message = "";
                showProgress(false);
                // Result 100 opens the point detail screen; the listed codes map to fixed
                // messages, and any other code shows the dialog with an empty message.
                if( pointInfo.resultCode.equals("100")){
                    logEvent("RootActivity","move_point_detail",null);
                    return;
                }else if( pointInfo.resultCode.equals("111")){
                    message = "認証エラー";
                }else if( pointInfo.resultCode.equals("112")){
                    message = "認証パラメータエラー";
                }else if( pointInfo.resultCode.equals("131")){
                    message = "会員未登録エラー";
                }else if( pointInfo.resultCode.equals("999")){
                    message = "エラー";
                }else if( pointInfo.resultCode.equals("1111")){
                    message = "サーバ疎通エラー";
                }
                showAlertDialog(title, message, button);
            }
            else
            if (request.equals("GET_POINT_RESULT") ) {

                // A null result code does nothing; 100 opens the detail screen, and any other code
                // opens the point entry screen. Each screen is created once and reused.
                if (pointInfo.resultCode != null) {
                    AbstractCommonFragment fragment;
                    String tag;
                    if (pointInfo.resultCode.equals("100")) {
                        if (pointDetailFragment == null) {
                            pointDetailFragment = new PointDetailFragment();
                            pointDetailFragment.setRootActivity(this);
                        }
                        fragment = pointDetailFragment;
                        tag = "fragment_point_detail";
                    } else {
                        if (pointFragment == null) {
                            pointFragment = new PointFragment();
                            pointFragment.setRootActivity(this);
                        }
                        fragment = pointFragment;
                        tag = "fragment_point";
                    }
                    pushFragment(fragment, tag);
                }

            }
            else
            if (request.equals("GET_CART_PLUS_REQUEST_START") ) {

                Bundle bundle = (Bundle) responseData;
                String mail = bundle.getString("mail_address");
                String name_kana = bundle.getString("name_kana");

                String home = r.getString(R.string.cliend_id);
                String input = home;

                // The user number is zero-padded to seven digits, for example 42 becomes
                // "0000042"; a non-numeric number throws into the catch block.
                int sequenceNumber = Integer.valueOf(memberInfo.getUserNumber());
                String strNum = String.format("%1$07d", sequenceNumber);

                new CartPlusLoginTask().execute(mail, name_kana,input,strNum);


            }
            else
            if (request.equals("GET_POINT_UNIVA_REQUEST_START") ) {

                Bundle bundle = (Bundle) responseData;
                String mail = bundle.getString("mail_address");
                String name_kana = bundle.getString("name_kana");

                String home = AppConfig.getInstance().getClientIdUniva();
                String input = home;

                String client_user_id = memberInfo.getUserNumber();


                new LoginTask2().execute(mail, name_kana,input,client_user_id);

            }
            else
            if(request.equals("TICKET_REQUEST") ){
                showProgress(true);
                apiRequester.startRequest("TICKET_REQUEST", this, null, "TICKET_REQUEST_END");
            }
            else if(request.equals("TICKET_REQUEST_END") ){
                showProgress(false);
                ticketListFragment.refreshList();
            }
            else if(request.equals("TICKET_DETAIL_REQUEST") ){
                showProgress(true);
                apiRequester.startRequest("TICKET_REQUEST", this, null, "TICKET_DETAIL_REQUEST_END");
            }
            else if(request.equals("TICKET_DETAIL_REQUEST_END") ){
                showProgress(false);
                if(getNavigationState() == null){
                    ticketDetailFragment.refreshTickets();
                }else {
                    onetimeTicketDetailFragment.refreshList();
                }
            }
            else if(request.equals("TICKET_READ_REQUEST") ){
                showProgress(true);
                apiRequester.startRequest("TICKET_READ_REQUEST", this, requestData,"TICKET_READ_REQUEST_END");
            }
            else if(request.equals("TICKET_READ_REQUEST_END") ){
                refreshFragments();
                showProgress(false);
            }
            else if(request.equals("FUTURE_PAY_USER_REQUEST_START") ){
                showProgress(true);
                String params = futurePayUserFragment.getUserParams();
                apiRequester.startRequest("USER_UPDATE_REQUEST", this, params, "FUTURE_PAY_USER_REQUEST_END");
            }else if(request.equals("FUTURE_PAY_USER_REQUEST_END") ){
                ResourceXmlParser resourceXmlParser = new ResourceXmlParser();
                resourceXmlParser.parse( requestData,true);
                // Each retry resends the full request; after the sixth failure, retryCount reaches
                // 6 and the error dialog shows. retryCount is never reset here, so later flows
                // inherit the count.
                if( retryCount > 5){
                    showProgress(false);
                    String title = r.getString(R.string.dialog_error_title);
                    String message = r.getString(R.string.dialog_regist_error);
                    String button = r.getString(R.string.dialog_button_close);
                    showProgress(false);
                    showAlertDialog(title, message, button);
                    return;
                }
                if( !resourceXmlParser.getResult().equals("ok")  ){
                    retryCount++;
                    showMessage("FUTURE_PAY_USER_REQUEST_START", null);
                    return;
                }

                showProgress(false);
                futurePayUserFragment.onRegistered();
                logEvent("RootActivity","move_futurepay_top",null);

            }else if(request.equals("FUTURE_PAY_REGIST_NUMBER") ){
                showProgress(true);
                String params = futurePayRegistFragment.getCardNumberParam();
                apiRequester.startRequest("USER_UPDATE_REQUEST", this, params, "FUTURE_PAY_REGIST_NUMBER_END");
            }else if(request.equals("FUTURE_PAY_REGIST_NUMBER_END") ){
                ResourceXmlParser resourceXmlParser = new ResourceXmlParser();
                resourceXmlParser.parse( requestData,true);
                if( retryCount > 5){
                    showProgress(false);
                    String title = r.getString(R.string.dialog_error_title);
                    String message = r.getString(R.string.dialog_regist_error);
                    String button = r.getString(R.string.dialog_button_close);
                    showProgress(false);
                    showAlertDialog(title, message, button);
                    return;
                }
                if( !resourceXmlParser.getResult().equals("ok")  ){
                    retryCount++;
                    showMessage("FUTURE_PAY_REGIST_NUMBER", null);
                    return;
                }

                showProgress(false);
                futurePayRegistFragment.saveCardNumber();
                if(!futurePayDetailEnabled){
                    moveAfterInstall(false);
                }else{
                    logEvent("RootActivity","move_futurepay_detail",null);
                }
            }else if(request.equals("FUTURE_PAY_ACTIVATE_START") ){
                //フューチャーペイ有効化
                showProgress(true);
                apiRequester.startRequest("FUTUREPAY_REGIST", this, null, "FUTURE_PAY_ACTIVATE_END");
            }
            else if(request.equals("FUTURE_PAY_ACTIVATE_END") ){
                ResourceXmlParser resourceXmlParser = new ResourceXmlParser();
                resourceXmlParser.parse( requestData,true);

                if( retryCount > 5){
                    showProgress(false);
                    String title = r.getString(R.string.dialog_error_title);
                    String message = r.getString(R.string.dialog_regist_error);
                    String button = r.getString(R.string.dialog_button_close);
                    showAlertDialog(title, message, button);
                    return;
                }
                // Activation goes ahead only on a non-"empty" result with a FuturePay code
                // present; the inner empty check can never be true.
                if( !resourceXmlParser.getResult().equals("empty") && !memberInfo.getFuturePayCode().equals("")) {
                    if(memberInfo.getFuturePayCode().equals("")){
                        retryCount++;
                        return;
                    }
                    showProgress(false);
                    futurePayRegistFragment.activateCard();
                }else {
                    showProgress(false);
                    String title = r.getString(R.string.dialog_server_error_title);
                    String message = r.getString(R.string.future_pay_regist_server_error );
                    String button = r.getString(R.string.dialog_button_close);
                    showAlertDialog(title, message, button);
                }
            }

            else
            if(request.equals("GET_DATA_APP_SETING")){
                Bundle bundle = (Bundle) responseData;
                String app_setting = bundle.getString("APP_ID");
                // For example, APP_ID "12" gives "12&app_setting_12.dat".
                String app_params = app_setting +"&app_setting_"+app_setting +".dat" ;
                apiRequester.startRequest("APP_SETING_OMISE", this, app_params, null);
            }
            else if ( request.equals("PUSH_NOTIFICATION_NEWS_REQUEST")) {
                busyFlag = true;
                showProgress(true);
                String params = "apps_id=" + appId;
                apiRequester.startRequest("NEWS_REQUEST", this, params, "PUSH_NOTIFICATION_END");
            }
            else if ( request.equals("PUSH_NOTIFICATION_COUPON_REQUEST")) {
                busyFlag = true;
                showProgress(true);
                apiRequester.startRequest("COUPON_REQUEST", this, null, "PUSH_NOTIFICATION_END");

                long time = new Date().getTime();
                SessionPrefs prefs = SessionPrefs.getInstance(this);
                prefs.setTimeApp(appId, time);

            }
            else if ( request.equals("PUSH_NOTIFICATION_TICKET_REQUEST")) {
                busyFlag = true;
                showProgress(true);
                apiRequester.startRequest("TICKET_REQUEST", this, null, "PUSH_NOTIFICATION_END");
            }
            else if ( request.equals("PUSH_NOTIFICATION_TIMELINE_REQUEST")) {
                busyFlag = true;
                showProgress(true);
                apiRequester.startRequest("TIMELINE_REQUEST", this, null, "PUSH_NOTIFICATION_END");
            }
            else
            if ( request.equals("PUSH_NOTIFICATION_END")) {
                this.busyFlag = false;
                showProgress(false);
                // Stored ids hold the literal "null" when unset; the first set one, in the order
                // news, coupon, ticket, timeline, is opened. A non-numeric id throws into the
                // catch block.
                cachedPushTypeA = SessionPrefs.getInstance( appContext ).getNewsId(appId);
                cachedPushTypeB = SessionPrefs.getInstance( appContext ).getCouponId(appId);
                cachedPushTypeC = SessionPrefs.getInstance( appContext ).getTicketId(appId);
                cachedPushTypeD = SessionPrefs.getInstance( appContext ).getTimelineId(appId);

                if (!cachedPushTypeA.equals("null")) {
                    openNewsDetail(Integer.parseInt(cachedPushTypeA));
                }else if (!cachedPushTypeB.equals("null")) {
                    showCouponDetail(Integer.parseInt(cachedPushTypeB));
                }else if (!cachedPushTypeC.equals("null")) {
                    openTicketDetail(Integer.parseInt(cachedPushTypeC));
                }else if (!cachedPushTypeD.equals("null")) {
                    moveTimelineDetail(Integer.parseInt(cachedPushTypeD));
                }

            }
            else if ( request.equals("UPDATE_TIMELINE_LIST") ) {
                busyFlag = true;
                showProgress(true);
                apiRequester.startRequest("TIMELINE_REQUEST", this, null, "UPDATE_TIMELINE_LIST_END");
            }
            else
            if( request.equals("UPDATE_TIMELINE_LIST_END") ) {
                busyFlag = false;
                showProgress(false);
                logEvent("RootActivity","move_timeline_detail",null);
            }
            else if ( request.equals("SEND_MAIL_ZUTTORIDE")) {
                // Delayed one second before the mail body is built, which gives the inquiry data
                // time to settle.
                final Handler inquiryHandler = new Handler();
                inquiryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String add_param = "&mail_body=";
                        if(umediaMode){
                            add_param += buildRequestMailBody();
                        }else{
                            add_param += buildInquiryBody();
                        }
                        apiRequester.startRequest("SEND_MAIL_ZUTTORIDE",RootActivityImpl.this,add_param,null);
                    }
                }, 1000);
            }
            else if( request.equals("ZUTTORIDE_LOGIN") || request.equals("UMEDIA_LOGIN")  ) {
                this.busyFlag = true;
                showProgress(true);
                if(umediaMode){
                    apiRequester.startRequest("UMEDIA_LOGIN", this, requestData, "UMEDIA_GET_INFO");
                }else{
                    apiRequester.startRequest("ZUTTORIDE_LOGIN", this, requestData, "ZUTTORIDE_GET_INFO");
                }
            }
            else
            if( request.equals("ZUTTORIDE_GET_INFO") || request.equals("UMEDIA_GET_INFO") ) {
                // Status "1" continues to the member-info step; "4" means expired, and any other
                // status is reported as no member info.
                if(zuttorideManager.getStatus().equals("1")){

                    // The phone number sent is the user number until databaseChecked is set, and
                    // currentTitle after that.
                    String parameter =  "&token=" + SessionPrefs.getInstance( appContext ).getZuttorideToken(bannerUrl);
                    if(! databaseChecked ){
                        parameter = parameter + "&mobile_number=" + memberInfo.getUserNumber();
                    }else{
                        parameter = parameter + "&mobile_number=" + currentTitle;
                    }

                    if(umediaMode){
                        apiRequester.startRequest("UMEDIA_MEMBER_INFO", this, parameter, "UMEDIA_LOGIN_END");
                    }else{
                        apiRequester.startRequest("ZUTTORIDE_MEMBER_INFO", this, parameter, "ZUTTORIDE_LOGIN_END");
                    }
                }else{
                    String msg;
                    if(zuttorideManager.getStatus().equals("4")){
                        this.busyFlag = false;
                        showProgress(false);
                        msg = r.getString(R.string.dialog_member_zuttoride_expired);
                    }
                    else{
                        this.busyFlag = false;
                        showProgress(false);
                        msg = r.getString(R.string.dialog_not_info_member_zuttoride);
                    }
                    showErrorDialog(msg);
                }
            }
            else
            if( request.equals("ZUTTORIDE_LOGIN_END") || request.equals("UMEDIA_LOGIN_END")) {
                this.busyFlag = false;
                showProgress(false);
                if(carListRetry){
                    carListRetry = false;
                    try {
                        // This sleeps on whichever thread delivered the callback; on the UI thread
                        // it blocks for 500 ms before the back-stack pop.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            fragmentManager.b();
                        }
                    });
                }else {
                    logEvent("RootActivity", "move_list_car", null);
                }
            }
            else if( request.equals("GET_ZUTTORIDE_MEMBER_INFO") || request.equals("GET_UMEDIA_MEMBER_INFO")  ) {
                // one member info request per stored token key
                String[] tokenKeys = SessionPrefs.getInstance( appContext ).getZuttorideTokenKeys().split(",");
                for (int index = 0; index < tokenKeys.length; index++) {
                    if (!tokenKeys[index].equals("")) {
                        String parameter = "&token=" + SessionPrefs.getInstance( appContext ).getZuttorideToken(tokenKeys[index]);
                        if(! databaseChecked ){
                            parameter = parameter + "&mobile_number=" + memberInfo.getUserNumber();
                        }else{
                            parameter = parameter + "&mobile_number=" + currentTitle;
                        }
                        if(umediaMode){
                            apiRequester.startRequest("UMEDIA_MEMBER_INFO", this, parameter, null);
                        }else{
                            apiRequester.startRequest("ZUTTORIDE_MEMBER_INFO", this, parameter, null);
                        }
                    }
                }

            }
            else if( request.equals("DO_MYCAR_LOGIN") ) {
                String domain = AppConfig.getInstance().getBaseUrl();
                String url = getResources().getString(R.string.mycar_login_url);
                String mLoginUrl = domain + url;

                JSONObject jsonObject = new JSONObject(requestData);
                new LoginTask(mLoginUrl, jsonObject).execute();
            }
            else if( request.equals("DO_MYCAR_LOGIN_REFRESH") ) {
                String domain = AppConfig.getInstance().getBaseUrl();
                String url    = getResources().getString(R.string.mycar_login_url);
                String mLoginUrl = domain + url;
                JSONObject jsonObject = new JSONObject(requestData);
                new LoginTask(mLoginUrl, jsonObject).setRefreshMode(true).execute();
            }
            else if( request.equals("DO_MYCAR_LOGIN_END") ) {
                requestManager.parse( requestData );
                // Only code 100 stores the account and fetches cars; every other code hides the
                // spinner and shows the login error, and the separate branches for 111, 201 and
                // 112 all do the same thing.
                if ( requestManager.getResultCode().equals("100") ) {
                    JSONObject object = (JSONObject) responseData;
                    SessionPrefs.getInstance( getApplicationContext() ).setUserMycar(object.toString());
                    this.busyFlag = false;
                    showProgress(false);
                    showMessage("MYCAR_GET_INFO_CAR", object.toString());
                    return;
                }
                if ( requestManager.getResultCode().equals("111") ) {
                    this.busyFlag = false;
                    showProgress(false);
                }
                else if (  requestManager.getResultCode().equals("201") ) {
                    this.busyFlag = false;
                    showProgress(false);
                }
                else if (  requestManager.getResultCode().equals("112") ) {
                    this.busyFlag = false;
                    showProgress(false);
                }
                else {
                    this.busyFlag = false;
                    showProgress(false);
                }
                mycarLoginFragment.showError();
            }
            else if( request.equals("DO_MYCAR_LOGIN_END_REFRESH") ) {
                requestManager.parse( requestData );
                if ( requestManager.getResultCode().equals("100") ) {
                    JSONObject object = (JSONObject) responseData;
                    SessionPrefs.getInstance( getApplicationContext() ).setUserMycar(object.toString());
                    this.busyFlag = false;
                    showProgress(false);
                    showMessage("MYCAR_GET_INFO_CAR_REFRESH", object.toString());

                }
            }
            else if( request.equals("DO_MYCAR_UPDATE_LIST") ) {
                String domain = AppConfig.getInstance().getBaseUrl();
                String url = getResources().getString(R.string.mycar_update_url);
                String urlUpdate = domain + url;

                new HttpPostTask(urlUpdate, requestData).execute();
            }
            else if( request.equals("DO_MYCAR_UPDATE_LIST_END") ) {
                sessionManager.reset();
                sessionManager.parse(requestData);
                // 100 reloads the car list; 203 drops the stored account and returns to login; any
                // other code leaves the screen as it is.
                if ( sessionManager.getResultCode().equals("100") ) {
                    showMessage("MYCAR_GET_INFO_CAR_UPDATE", "{}");
                }
                else if ( sessionManager.getResultCode().equals("203") ) {
                    SessionPrefs.getInstance( getApplicationContext() ).setUserMycar("{}");
                    logEvent("RootActivity","move_mycar_login",null);
                }
            }
            else if( request.equals("MYCAR_GET_INFO_CAR") ) {
                String domain = AppConfig.getInstance().getBaseUrl();
                String url = getResources().getString(R.string.mycar_get_info_car_url);
                String urlCarInfo = domain + url;
                new CarInfoTask("GET_INFO_CAR").execute(urlCarInfo, requestData);
            }
            else  if( request.equals("MYCAR_GET_INFO_CAR_REFRESH") ) {
                String domain = AppConfig.getInstance().getBaseUrl();
                String url = getResources().getString(R.string.mycar_get_info_car_url);
                String urlCarInfo = domain + url;
                new CarInfoTask("GET_INFO_CAR_REFRESH_UPDATE").execute(urlCarInfo, requestData);

            }
            else if( request.equals("MYCAR_GET_INFO_CAR_END") ) {
                // Cars are parsed, sorted and deduplicated before use; an empty list drops the
                // stored account and returns to login.
                carManager.reset();
                carManager.parse(requestData);
                carManager.sortCars();
                carManager.removeDuplicates();

                this.busyFlag = false;
                showProgress(false);

                if (carManager.getCars().size() > 0) {
                    String parameter2 = new Gson().toJson(carManager.getCars());
                    SessionPrefs.getInstance( appContext ).setArrayShopGnote( parameter2 );
                    logEvent("RootActivity","move_mycar_data",null);

                } else {
                    requestManager.reset();
                    SessionPrefs.getInstance( getApplicationContext() ).setUserMycar("{}");
                    logEvent("RootActivity","move_mycar_login",null);
                }


            }
            else if( request.equals("MYCAR_GET_INFO_CAR_REFRESH_END") ) {
                carManager.reset();
                carManager.parse(requestData);
                carManager.sortCars();
                carManager.removeDuplicates();
                this.busyFlag = false;
                showProgress(false);

                if ( carManager.getCars().size() > 0 ) {
                    String carListJson = new Gson().toJson(carManager.getCars());
                    SessionPrefs.getInstance( appContext ).setArrayShopGnote( carListJson );

                    // The list is saved even when the data screen was never created; only the
                    // reload is skipped.
                    if (mycarDataFragment == null ) return;
                    mycarDataFragment.reload();
                }

            }
            else if( request.equals("MYCAR_GET_INFO_CAR_UPDATE") ) {
                String domain = AppConfig.getInstance().getBaseUrl();
                String url = getResources().getString(R.string.mycar_get_info_car_url);
                String urlCarInfo = domain + url;

                new CarInfoTask("GET_INFO_CAR_UPDATE").execute(urlCarInfo, requestData);
            }
            else if( request.equals("MYCAR_GET_INFO_CAR_REFRESH_UPDATE") ) {
                String domain = AppConfig.getInstance().getBaseUrl();
                String url = getResources().getString(R.string.mycar_get_info_car_url);
                String urlCarInfo = domain + url;

                new CarInfoTask("MYCAR_GET_INFO_CAR_REFRESH_END").execute(urlCarInfo, requestData);
            }
            else if( request.equals("MYCAR_GET_INFO_CAR_UPDATE_END") ) {
                carManager.reset();
                carManager.parse(requestData);
                carManager.sortCars();
                carManager.removeDuplicates();
                this.busyFlag = false;
                showProgress(false);

                if ( carManager.getCars().size() > 0 ) {
                    // Unlike the refresh path, this dereferences mycarDataFragment without a null
                    // check.
                    mycarDataFragment.reload();
                }
                else {
                    requestManager.reset();
                    SessionPrefs.getInstance( getApplicationContext() ).setUserMycar("{}");
                    logEvent("RootActivity","move_mycar_login",null);
                }
            }
            else if( request.equals("MYCAR_GET_INFO_CAR_LOGINED") ) {
                String object = SessionPrefs.getInstance( getApplicationContext() ).getUserMycar();

                String domain = AppConfig.getInstance().getBaseUrl();
                String url = getResources().getString(R.string.mycar_get_info_car_url);
                String urlCarInfo = domain + url;

                new CarInfoTask("GET_INFO_CAR").execute(urlCarInfo, object );
            }
            else if( request.equals("QRCODE_TICKET_ADD_REQUEST_START") ) {
                showProgress(true);
                apiRequester.startRequest("QRCODE_TICKET_REQUEST", this, requestData, "QRCODE_TICKET_ADD_REQUEST_END");
            }
            else if( request.equals("QRCODE_TICKET_ADD_REQUEST_END") ) {

                TicketQrcodeFragment fragment = (TicketQrcodeFragment) responseData;
                if (fragment.isSuccess()) {
                    // After a successful ticket scan, scanning stays blocked for five seconds,
                    // then qrTicketBusy is cleared; on failure it is cleared at once.
                    CountDownTimer timer = new CountDownTimer(5000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            qrTicketBusy = false;
                        }
                    };
                    timer.start();

                    ticketListFragment.onRefresh();
                    fetchMemberStatus();
                    return;
                }
                String message  = getResources().getString(R.string.dialog_error_title);
                String text    = getResources().getString(R.string.dialog_qrcode_exist_error);
                String buttle = getResources().getString(R.string.dialog_button_close);
                qrTicketBusy = false;
                showAlertDialog(message, text, buttle);
            }
            else if( request.equals("TICKET_USE_REQUEST_START") ) {
                showProgress(true);
                apiRequester.startRequest("TICKET_USE_REQUEST", this, requestData, "TICKET_USE_REQUEST_END");
            }
            else if( request.equals("TICKET_USE_REQUEST_END") ) {

                TicketUseFragment fragment = (TicketUseFragment) responseData;

                if(fragment.isSuccess()){
                    // A null navigation state means the regular ticket detail screen is showing;
                    // otherwise the one-time ticket screen is showing.
                    if(getNavigationState() == null){
                        ticketDetailFragment.refreshTickets();
                    }else {
                        onetimeTicketDetailFragment.refreshList();
                    }
                    return;
                }else{
                    String message  = getResources().getString(R.string.dialog_error_title);
                    String text    = getResources().getString(R.string.ticket_use_failed);
                    String buttle = getResources().getString(R.string.dialog_button_close);
                    scanBusy = false;
                    showAlertDialog(message, text, buttle);
                }
            }
            else if ( request.equals("SEND_MAIL_LOAD_SERVICE")){
                final Bundle bundle = (Bundle) responseData;
                final Handler inquiryHandler = new Handler();
                inquiryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String add_param = "&mail_body=";
                        add_param += buildInquiryMessage(bundle);
                        apiRequester.startRequest("SEND_MAIL_LOAD_SERVICE",RootActivityImpl.this,add_param,null);
                    }
                }, 1000);
            }
            else if ( request.isEmpty()  ||  request.equals("")  ||  request.equals("null") ) {
                showProgress(false);
            }

        } catch ( Exception e ) {
            // Every failure in any step is treated as a possible connection problem and rechecked,
            // so the busy flag can stay set when a step throws.
            checkNetworkConnection();
        }
    }

}
