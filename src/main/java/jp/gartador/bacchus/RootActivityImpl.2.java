package jp.gartador.bacchus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;
import jp.gartador.bacchus.beacon.BeaconMonitor;
import jp.gartador.bacchus.common.custom_layout.MenuItemView;
import jp.gartador.bacchus.common.helper.FragmentHelper;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.fragment.CommonDialog;
import jp.gartador.bacchus.fragment.NavigationFragment;
import jp.gartador.bacchus.fragment.register.RegistrationHelper;
import jp.gartador.bacchus.model.ActivityParams;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.AppSettings;
import jp.gartador.bacchus.model.CartItem;
import jp.gartador.bacchus.model.ConnectionManager;
import jp.gartador.bacchus.model.CouponDataList;
import jp.gartador.bacchus.model.DbHelper;
import jp.gartador.bacchus.model.DeepLinkParser;
import jp.gartador.bacchus.model.MemberInfo;
import jp.gartador.bacchus.model.MemberInfo2;
import jp.gartador.bacchus.model.NewsList;
import jp.gartador.bacchus.model.ReserveData;
import jp.gartador.bacchus.model.ReserveInfo;
import jp.gartador.bacchus.model.ShopCategory;
import jp.gartador.bacchus.model.ShopInfoData;
import jp.gartador.bacchus.model.ShopListData;
import jp.gartador.bacchus.model.StampCardData;
import jp.gartador.bacchus.model.StateStore;
import jp.gartador.bacchus.model.ThemeData;
import jp.gartador.bacchus.model.TicketList;
import jp.gartador.bacchus.network.api.ApiTask;
import jp.gartador.bacchus.network.api.NetworkClient;
import jp.gartador.bacchus.network.service.AlertBroadcastReceiver;
import jp.gartador.bacchus.storage.SessionPrefs;
import org.json.JSONException;
import org.json.JSONObject;

public class RootActivityImpl extends FragmentActivity implements SensorEventListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        BeaconMonitor.BeaconListener, FragmentHelper.FragmentCallback, CommonDialog.DismissListener,
        NetworkClient.ResponseListener, ApiTask.Callback {

    private final String tag = "RootActivity";

    public final String logTag = "255";

    private static String baseUrl;

    public NetworkClient apiRequester;
    /**
     * Network timeout in milliseconds: 30000 is 30 seconds.
     */
    public static int timeoutMillis = 30000;
    public String appId;

    private Context appContext;
    public DrawerLayout drawerLayout;

    private String textFJ = "";
    private String installTag = "";
    private boolean flagFL = false;
    private boolean flagFM = false;
    private boolean flagFN = false;

    private AlertDialog alertDialogFO = null;

    private ReentrantLock lockFR = new ReentrantLock();

    private AlertDialog alertDialog = null;

    public boolean flagF = false;
    public boolean flagG3 = false;
    public boolean isActive = false;

    public static String languageCode;

    boolean flagJ = false;
    public static StateStore managerBl = new StateStore();

    public static ThemeData baseData = new ThemeData();
    int backStackDepth = 1;

    public static StampCardData appSettings3 = new StampCardData();
    public static ReserveInfo mailSettings = new ReserveInfo();
    public static ShopInfoData favoriteStore = new ShopInfoData();
    public static ShopCategory beaconManager = new ShopCategory();
    public static ShopListData managerBy = new ShopListData();
    public static ReserveData managerBz = new ReserveData();
    public static CartItem itemCatalog = new CartItem();
    public static NewsList managerBB = new NewsList();
    public static CouponDataList couponStore = new CouponDataList();
    public static MemberInfo analyticsTracker = new MemberInfo();

    /**
     * The request codes 1000 to 1002 must stay distinct so each result can be told apart.
     */
    public final int requestCodeCamera = 1000;
    public final int intN = 1001;
    public final int requestCodeStorage = 1002;
    public boolean busyFlag = false;

    public NavigationFragment bottomMenuFragment;

    public boolean flagB;
    public boolean flagC;
    public boolean flagD;
    public boolean downloadInProgress;

    public String currentUrl = "";
    private ProgressDialog progressDialog2 = null;
    public float touchStartX = 0;

    private float floatFV = 0;
    private float floatFW = 0;
    private float floatFX = 0;
    private float floatFY = 0;
    private float baseScale = 0f;
    public float touchStartY = 1f;
    private boolean flagGa = false;
    private boolean flagGb = false;

    private boolean flagGc = false;
    private boolean flagGd = false;
    public boolean flagW2 = false;
    public boolean debugLogEnabled = false;
    public final boolean debugMode = false;
    public boolean dataLoaded = false;
    public boolean flagG = false;
    public boolean flagI2 = false;
    public boolean cartDirty = false;
    public boolean analyticsOptOut = false;
    public boolean flagM = false;
    public static boolean isPaused;
    public String lastMoveTarget = "", lastTitle = "";
    public int couponCount;
    public String currentTitle;
    private boolean flagGi = false;
    public static MemberInfo2 userInfo;
    public static MemberInfo2 registeredUserData;
    public static ConnectionManager connectionManager;
    boolean flagR = true;
    public int retryCount = 0;
    public int currentPage = 0;
    private int retryCount2 = 0;
    private AlertBroadcastReceiver googleClient = new AlertBroadcastReceiver();

    private boolean beaconStopped = false;
    private boolean flagGU = false;
    private boolean beaconReady = false;
    public boolean beaconSent = false;
    private boolean flagGW = false;
    private boolean beaconHandled = false;
    public boolean flagCi = false;
    private boolean flagGY = false;
    private String beaconUuid = "";
    private String beaconMajor = "";
    private String beaconMinor = "";
    private Intent pendingIntent = null;
    private String beaconValue = "";
    private String textHf = "";

    public MediaPlayer adSoundPlayer = null;
    public MediaPlayer alertPlayer = null;
    private Vibrator vibrator = null;

    private boolean flagHh = false;
    boolean flagCp = false;

    public static AppSettings appSettings;

    /**
     * Both maps are keyed by an Integer id; shopDistances holds a Double per id.
     */
    public HashMap<Integer, Long> lastUpdateTimes = new HashMap<Integer, Long>();
    public HashMap<Integer, Double> shopDistances = new HashMap<Integer, Double>();
    private static final String INSTALL_TAG = "INSTALL_TAG";
    private static final String INSTALL_END = "INSTALL_END";
    private static final String USER_ID = "USERS_ID";
    private static final String IS_UPDATE_INSTALL = "IS_UPDATE_INSTALL";

    private int countHq = 0;
    private int countHr = 0;
    public boolean flagCH = false;
    private int countHF = 0;
    private long lastShakeTime = 0;
    private boolean flagHL = false;
    public boolean flagCQ = false;
    public boolean flagCR = false;
    public boolean flagCV = false;
    public boolean flagCW = false;

    public int countEe = 0;
    public boolean flagEf = false;
    public String industryCategory = "default";
    public boolean flagEh = false;
    public boolean flagEi = false;
    public boolean flagEj = false;
    public int countEk = 0;
    public boolean flagEn = false;
    public boolean appIdFromIntent = false;
    public boolean flagEp = false;
    public boolean flagEq = false;
    public String lastQuery = "";
    public boolean flagEs = false;
    public String lastTag = "";
    public boolean flagEu = false;
    public boolean flagEv = false;
    public boolean flagEw = false;
    public boolean flagEx = false;
    public boolean flagEA = false;
    public boolean carListRetry = false;
    public String bannerUrl = "";
    public String bannerTitle = "";
    public boolean flagEE = false;
    public boolean flagEF = false;
    public boolean flagEG = false;
    public boolean flagEH = false;
    public String lastShopName = "";
    public boolean flagEJ = false;
    public boolean flagEK = false;
    public String lastCategory = "", lastSubCategory = "";
    public ArrayList<Integer> listEN = null;
    private String lastAddress = "";
    public int countEO = 0;
    public int countEP = 0;
    public boolean flagEQ = false;
    public boolean flagER = false;
    public boolean flagES = false;
    public boolean databaseChecked = false;
    public boolean flagEU = false;
    public boolean flagEW = false;
    public boolean flagEX = false;
    public boolean flagEZ = false;
    public boolean flagFa = false;
    public boolean flagFb = false;
    public boolean detailsOpen = false;
    public String lastReviewText = "";
    public boolean flagFg = true;
    public boolean flagFh = false;
    public boolean flagFi = false;
    public boolean flagFj = true;
    public boolean allowTemplateSwitch = false;
    public boolean flagFl = false;
    public boolean flagFm = true;
    public boolean flagFn = true;
    public boolean flagFo = true;
    public boolean flagFp = true;
    public boolean flagFq = false;
    public boolean flagFr = false;
    public boolean flagFs = false;
    public boolean flagFt = true;
    public boolean flagFu = true;
    public boolean flagFv = true;
    public boolean flagFw = true;
    public boolean flagFx = true;
    public boolean flagFy = true;
    public boolean flagFz = true;
    public boolean flagFA = true;
    private TicketList.Ticket listenerHP = null;

    public boolean flagFB = false, flagFC = false, flagFD = false, flagFE = false;
    private DeepLinkParser deepLinkHandler = null;

    public ActivityParams helperFF = null;
    public DbHelper cameraHelper = null;

    private View.OnClickListener drawerClickListener = new View.OnClickListener() {
        // Only MenuItemView instances may use this listener, since any other view fails the cast.
        @Override
        public void onClick(View view) {
            MenuItemView menuItem = (MenuItemView) view;
            RootActivityImpl.this.drawerLayout.f(3);
            RootActivityImpl.this.handleMenuItemClick("Drawer", menuItem);
        }
    };

    private String textHT = "";

    /** Sends the refreshed push token to the server for a registered user. */
    private BroadcastReceiver tokenRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String token = SessionPrefs.getInstance(RootActivityImpl.this.getApplication()).getPushToken();
            RootActivityImpl.userInfo.setPushDeviceId(token);
            // The server is told about the new token only when a user id exists. For an anonymous
            // user the token is still stored locally in userInfo.
            if (RootActivityImpl.userInfo.getUserId() != null && !RootActivityImpl.userInfo.getUserId().equals("")) {
                String params = "push_device_id_fcm=" + RootActivityImpl.userInfo.getPushDeviceId() + "&device_type=android";
                RootActivityImpl.this.apiRequester.sendRequest("USER_UPDATE_REQUEST", RootActivityImpl.this, params, null);
            }
            if (RootActivityImpl.this.flagI2) {
                RegistrationHelper helper = new RegistrationHelper(RootActivityImpl.this,
                        new RegistrationHelper.Listener() {
                    @Override
                    public void onRegistered(String value) {}

                    @Override
                    public void onUnregistered(String value) {}

                    @Override
                    public void onSuccess(String value) {}

                    @Override
                    public void onFailure(String value) {}

                    @Override
                    public void onCanceled(String value) {}

                    @Override
                    public void onCompleted(String value) {}
                });
                // The registration flow starts only if the helper reports that it is needed. Its
                // listener ignores every outcome.
                if (helper.isRequired()) {
                    helper.start();
                }
            }
        }
    };

    private class JsAlertChromeClient extends WebChromeClient {
        /**
         * Returning true stops the WebView from showing its own alert dialog. The page's message
         * is shown through introduceFragment instead, and empty messages are not shown at all.
         */
        @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            webView.setVisibility(View.INVISIBLE);
            if (message != null && message.length() != 0) introduceFragment.showMessage(message);
            return true;
        }
    }

    /** Maps the given locale to one of the supported language codes. */
    private void resolveLocale(String locale) {
        String code = "vi";
        if(!locale.contains(code)) {
            code = "ja";
            if(!locale.contains(code)) {
                code = "th";
                if(!locale.contains(code)) {
                    // Stored as the full "zh_TW" form, not a two-letter code.
                    if(locale.equals("zh_TW")) {
                        RootActivityImpl.languageCode = locale;
                        return;
                    }

                    // Checked with equals rather than contains, unlike the codes above.
                    code = "yo";
                    if(!locale.equals(code)) {
                        locale = "en";
                        RootActivityImpl.languageCode = locale;
                        return;
                    }
                }
            }
        }

        RootActivityImpl.languageCode = code;
    }

    /** Returns the shared value of the field over all shops, "MULTI" if several shops have one, or null. */
    private String findShopValue(String field) {
        String value = "";
        int matchCount = 0;
        for(Integer shopId: RootActivityImpl.managerBz.getShopIds()) {
            JSONObject extension = RootActivityImpl.managerBy.getShop(shopId.intValue()).getExtension();
            if(extension != null && !extension.isNull(field)) {
                try {
                    String candidate = extension.getString(field);
                    if(candidate != null && candidate.length() > 0) {
                        // Keeps the last non-empty value seen, so the result is used only when
                        // matchCount ends at exactly 1.
                        value = new String(candidate);
                        ++matchCount;
                    }
                }
                catch(JSONException e) {
                }
            }
        }

        // Also covers an empty shop id list, which leaves matchCount at 0.
        if(matchCount == 0 || value.length() == 0) {
            return null;
        }

        if(matchCount > 1){
            return "MULTI";
        }

        return value;
    }

    /**
     * Clears the stored market token and hide flag for this appId before the error is shown, so
     * the user has to log in again.
     */
    private void showLoginErrorDialog(String msg) {
        SessionPrefs.getInstance(this).setMarketToken("token_" + appId, "");
        SessionPrefs.getInstance(this).setMarketHideBike("");

        alertDialog = new AlertDialog.Builder(this).setTitle(this.getString(R.string.dialog_error)).setMessage(msg).setPositiveButton(
                this.getString(R.string.title_button_no), new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        alertDialog = null;
                        logEvent(tag, "zuttoride_market_login",
                                (Object) null);
                    }
                }).show();
        // Not cancelable, so the dialog closes only through its button, which also clears
        // alertDialog.
        alertDialog.setCancelable(false);
        showProgress(false);
    }

    /**
     * Browser choice falls back in order: the preferred browser package, then the first browser
     * that supports custom tabs, then no package. With no package the system picks the handler. A
     * null or empty url does nothing.
     */
    private void openCustomTab(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        ArrayList<ResolveInfo> customTabBrowsers =
                findCustomTabBrowsers(appContext);
        String browserPackage =
                getPreferredBrowserPackage(appContext);
        CustomTabsIntent intentBuilder = new CustomTabsIntent.Builder().build();
        if (browserPackage != null) {
            intentBuilder.intent.setPackage(browserPackage);
        }
        else if (customTabBrowsers.size() > 0) {
            intentBuilder.intent.setPackage(customTabBrowsers.get(0).activityInfo.packageName);
        }
        intentBuilder.launchUrl(appContext, Uri.parse(url));
    }

    private void initFlagsFromConfig() {

        Resources resources = getResources();

        if (AppConfig.getInstance().getContainerAppId().equals("104")) {
            flagF = true;
        }

        if (AppConfig.getInstance().getContainerAppId().equals("10")) {
            flagG3 = true;
        }

        if (AppConfig.getInstance().getContainerAppId().equals("700")) {
            isActive = true;
        }

        if (resources.getString(R.string.custom_member_flag).equals("1")) {
            cartDirty = true;
        }

        // analyticsOptOut is always the opposite of the configured opt-in.
        if (AppConfig.getInstance().getAnalyticsOptIn()) {
            analyticsOptOut = false;
        } else {
            analyticsOptOut = true;
        }
        // currentTitle must be non-null before this method runs, or equals throws.
        if (currentTitle.equals(baseUrl)) {
            downloadInProgress = true;
        }
        if (currentTitle.equals("200")) {
            flagJ = true;
        }
        if (getResources().getString(R.string.ticket_display_btn_sales_online).equals("1")) {
            flagEW = true;
        }

        // A non-zero container type always sets flagCR, plus at most one type-specific flag for 1
        // to 6. A value of 0 leaves all of them false.
        int containerType = AppConfig.getInstance().getContainer();

        if(containerType != 0) {
            flagCR = true;
            if (containerType == 1) {
                flagEG = true;
            } else if(containerType == 2) {
                flagEH = true;
            }else if(containerType == 3) {
                flagEQ = true;
            }else if(containerType == 5) {
                databaseChecked = true;
            }else if(containerType == 4) {
                flagER = true;
            }else if(containerType == 6) {
                flagES = true;
            }
        }
        // appId is first assigned here. Code that builds preference keys from appId, such as
        // migrateInstallData, must run after this method.
        appId = AppConfig.getInstance().getContainerAppId();
        if(appId.equals("976")) {
            flagEp = true;
        }
        if(getResources().getString(R.string.max_shop_flg).equals("1")) {
            flagEE = true;
        }
        if(getResources().getString(R.string.register_name_flg).equals("1")) {
            flagEF = true;
        }
    }

    /** Moves install data of an older version to the keys of this app id, once. */
    private void migrateInstallData() {
        SharedPreferences pref = getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + appId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Once the marker exists, nothing below runs again for this app id.
        if (pref.contains(IS_UPDATE_INSTALL)) {
            return;
        }
        installTag = pref.getString(INSTALL_TAG, "");
        if (installTag != null && installTag.length() > 0) {
            // Copies the value to a key suffixed with appId before the unsuffixed key is removed,
            // so the install state is not lost between the two steps.
            editor.putString(INSTALL_TAG + "_" + appId, installTag);
            try {
                // Credentials are cleared only for an install that had reached INSTALL_END. A
                // failure here is ignored so the key move still finishes.
                if (installTag.equals(INSTALL_END)) {
                    CommonUtils.saveCredentials(this, "", appId);
                }
            } catch (IOException e) {

            }
            editor.remove(INSTALL_TAG);
            // Committed right away, separately from the marker write at the end.
            editor.commit();
        }

        String usersId = pref.getString(USER_ID, "");
        // An old user id is never applied over an existing login without asking. The dialog
        // appears only when a login id is already stored for this appId; otherwise the old id is
        // copied silently.
        if (usersId != null && usersId.length() > 0) {
            String loginId = SessionPrefs.getInstance(this).getUserId(appId);
            if (loginId != null && loginId.length() > 0) {
                String title = getResources().getString(R.string.dialog_confirm_title);
                getResources().getString(R.string.dialog_transfer_error);
                String ok = getResources().getString(R.string.dialog_button_yes);
                String ng = getResources().getString(R.string.dialog_button_no);
                new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage("\u5fa9\u5143\u53ef\u80fd\u306a\u30e2\u30d0\u30a4\u30eb\u4f1a\u54e1\u756a\u53f7\u3001" + usersId + "\u304c\u5b58\u5728\u3057\u307e\u3059\u3002\u5fa9\u5143\u3057\u307e\u3059\u304b?\n\u30bf\u30c3\u30d7\u5f8c\u306f\u30a2\u30d7\u30ea\u3092\u518d\u8d77\u52d5\u304f\u3060\u3055\u3044\u3002")
                        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs only on the positive button. The negative button leaves the
                                // stored login id as it is, and the marker below still stops the
                                // question from being asked again.
                                SessionPrefs.getInstance(RootActivityImpl.this).setUserId(RootActivityImpl.this.appId, usersId);
                            }
                        })
                        .setNegativeButton(ng, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show()
                        .setCancelable(false);
            } else {
                SessionPrefs.getInstance(this).setUserId(appId, usersId);
            }
        }

        // Written whether or not any old data was found, so a fresh install also skips the
        // migration next time.
        editor.putBoolean(IS_UPDATE_INSTALL, true).commit();
    }

    /**
     * The action name is built from the package name, so only broadcasts for this app's own action
     * reach googleClient.
     */
    private void registerSleepReceiver() {
        String action = getPackageName() + ".sleep.recieve";
        IntentFilter intentFilter = new IntentFilter(action);
        registerReceiver(googleClient, intentFilter);
    }

    /**
     * Must pair with registerSleepReceiver, because unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private void unregisterSleepReceiver() {
        unregisterReceiver(googleClient);
    }

    /** Releases the shared data holders, listeners and helpers of the activity. */
    private void releaseResources() {
        if (apiRequester != null) {
            // Released before the reference is dropped, so the requester can free its own
            // resources first.
            apiRequester.release();
            apiRequester = null;
        }
        if (managerBl != null) {managerBl = null;}
        if (baseData != null) {
            baseData.clearAll();
            baseData = null;
        }
        if (appSettings3 != null) {
            appSettings3.release();
            appSettings3 = null;
        }
        if (mailSettings != null) {
            mailSettings.release();
            mailSettings = null;
        }
        if (favoriteStore != null) {
            favoriteStore.release();
            favoriteStore = null;
        }
        if (beaconManager != null) {
            beaconManager.release();
            beaconManager = null;
        }
        if (managerBy != null) {
            // managerBy is emptied with clearShops rather than release before it is dropped.
            managerBy.clearShops();
            managerBy = null;
        }
        if (itemCatalog != null) {
            itemCatalog.release();
            itemCatalog = null;
        }
        if (managerBB != null) {
            managerBB.release();
            managerBB = null;
        }
        if (couponStore != null) {
            couponStore.release();
            couponStore = null;
        }

        if (drawerState != null) {drawerState = null;}

        if (managerBE != null) {managerBE = null;}
        if (beaconRegistry != null) {
            beaconRegistry.release();
            beaconRegistry = null;
        }
        if (analyticsTracker != null) {
            analyticsTracker.release();
            analyticsTracker = null;
        }
        if (cartStore != null) {cartStore = null;}
        if (userInfo != null) {
            userInfo.release();
            userInfo = null;
        }
        if (registeredUserData != null) {
            registeredUserData.release();
            registeredUserData = null;
        }
        if (connectionManager != null) {
            connectionManager.release();
            connectionManager = null;
        }
        if (appSettings != null) {
            appSettings.reset();
            appSettings = null;
        }

        if (customLayout != null) {
            // The click listener is detached before release so the layout no longer points back at
            // this activity.
            customLayout.setOnClickListener(null);
            customLayout.release();
            customLayout = null;
        }

        if (drawerClickListener != null) {drawerClickListener = null;}
        if (layoutCB != null) {layoutCB = null;}
        if (dataStore != null) {dataStore = null;}
        if (viewCa != null) {viewCa = null;}
        if (maintenanceHistoryResponse != null) {maintenanceHistoryResponse = null;}

        if (appVersionInfo != null) {
            appVersionInfo.release();
            appVersionInfo = null;
        }

        if (deepLinkHandler != null) {deepLinkHandler = null;}
        if (helperFF != null) {helperFF = null;}

        if (cameraHelper != null) {
            // The only release call that needs the activity passed in.
            cameraHelper.release(this);
            cameraHelper = null;
        }
    }

}
