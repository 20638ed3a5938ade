package jp.gartador.bacchus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import jp.gartador.bacchus.model.MemberInfo;
import jp.gartador.bacchus.model.PointInfo;
import jp.gartador.bacchus.model.RankUpInfo;
import jp.gartador.bacchus.model.ReserveInfo;
import jp.gartador.bacchus.model.ActivityParams;
import jp.gartador.bacchus.model.ShopAppList;
import jp.gartador.bacchus.model.ShopCategory;
import jp.gartador.bacchus.model.ShopRecord;
import jp.gartador.bacchus.model.DemoShopRecord;
import jp.gartador.bacchus.model.ShopListData;
import jp.gartador.bacchus.model.ShopInfoData;
import jp.gartador.bacchus.model.CartItem;
import jp.gartador.bacchus.model.NewsList;
import jp.gartador.bacchus.model.StampCardData;
import jp.gartador.bacchus.model.ResultData;
import jp.gartador.bacchus.model.StateStore;
import jp.gartador.bacchus.model.TicketList;
import jp.gartador.bacchus.model.TimelineList;
import jp.gartador.bacchus.model.DeepLinkParser;
import jp.gartador.bacchus.model.MemberInfo2;
import jp.gartador.bacchus.model.MyCarInfo;
import jp.gartador.bacchus.model.MemberCarData;
import jp.gartador.bacchus.model.BeaconDataManager;
import jp.gartador.bacchus.model.NetworkRequest;
import jp.gartador.bacchus.model.SessionData;
import jp.gartador.bacchus.model.AppSettings;
import jp.gartador.bacchus.model.AppConfig2;
import jp.gartador.bacchus.model.DisplayStyle;
import jp.gartador.bacchus.model.ThemeData;
import jp.gartador.bacchus.model.UserResource;
import jp.gartador.bacchus.model.PointInfo2;
import jp.gartador.bacchus.model.CouponDataList;
import jp.gartador.bacchus.model.DialogAdManager;
import jp.gartador.bacchus.model.DataHolder;
import jp.gartador.bacchus.model.ReserveData;
import jp.gartador.bacchus.model.DbHelper;
import jp.gartador.bacchus.model.HakujuHistoryResponse;
import jp.gartador.bacchus.model.HakujuPointResponse;
import jp.gartador.bacchus.model.CarData;
import jp.gartador.bacchus.model.SearchCallbackData;
import jp.gartador.bacchus.model.AppDataStore;
import jp.gartador.bacchus.model.LanguageData;
import jp.gartador.bacchus.model.HakujuAddressResponse;
import jp.gartador.bacchus.fragment.PointDetailFragment;
import jp.gartador.bacchus.fragment.PointFragment;
import jp.gartador.bacchus.fragment.WebFragment2;
import jp.gartador.bacchus.fragment.CouponDetailFragment;
import jp.gartador.bacchus.fragment.CouponListFragment;
import jp.gartador.bacchus.fragment.FooterFragment;
import jp.gartador.bacchus.fragment.GuideFragment;
import jp.gartador.bacchus.fragment.HistoryFragment;
import jp.gartador.bacchus.fragment.IntroduceFragment;
import jp.gartador.bacchus.fragment.MemberCardFragment;
import jp.gartador.bacchus.fragment.MemberCardFragment2;
import jp.gartador.bacchus.fragment.MemberCardNewFragment;
import jp.gartador.bacchus.fragment.MemberAttributeFragment;
import jp.gartador.bacchus.fragment.NewsFragment;

import org.json.JSONArray;
import org.w3c.dom.NodeList;

/**
 * Main activity of the app, and the single receiver for sensor, Google API connection, beacon,
 * fragment, dialog-dismiss and network callbacks, all through the interfaces it implements.
 */
public class RootActivityImpl extends androidx.fragment.app.FragmentActivity
        implements SensorEventListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        jp.gartador.bacchus.beacon.BeaconScanner.BeaconListener,
        jp.gartador.bacchus.common.helper.FragmentHelper.FragmentCallback,
        jp.gartador.bacchus.fragment.BeaconDialogFragment.DismissListener,
        jp.gartador.bacchus.network.api.NetworkClient.ResponseListener,
        jp.gartador.bacchus.network.api.ApiTask.Callback {

    /**
     * Static fields outlive any one instance of this activity, so their values carry over when the
     * activity is recreated.
     */
    public static boolean analyticsEnabled;
    public static boolean couponDisplayed;
    public static AppSettings appConfig;
    public static MemberInfo2 memberInfo;
    public static MemberInfo2 registeredUserData;
    public static TimelineList connectionManager;
    /**
     * In milliseconds, so 30000 is 30 seconds. It is public and non-final, so any caller can
     * change it for the whole process.
     */
    public static int timeoutMillis = 30000;
    public static String languageCode;
    public static boolean beaconActive;
    public static boolean appRestarted;
    private static String launchParam;
    private static String launchQuery;

    /**
     * These holders are created once when the class loads and then shared by every fragment that
     * reads them through this class.
     */
    public static StateStore stateStore = new StateStore();
    public static SearchCallbackData shopSearchData = new SearchCallbackData();
    public static ThemeData baseData = new ThemeData();
    public static UserResource userResource = new UserResource();
    public static StampCardData appSettings3 = new StampCardData();
    public static ResultData resultData = new ResultData();
    public static ReserveInfo mailSettings = new ReserveInfo();
    public static ShopInfoData favoriteStore = new ShopInfoData();
    public static ShopCategory beaconManager = new ShopCategory();
    public static ShopListData shopListData = new ShopListData();
    public static ReserveData reserveData = new ReserveData();
    public static CartItem itemCatalog = new CartItem();
    public static NewsList newsList = new NewsList();
    public static CouponDataList couponStore = new CouponDataList();
    public static DataHolder drawerState = new DataHolder();
    public static AppDataStore appDataStore = new AppDataStore();
    public static DialogAdManager beaconRegistry = new DialogAdManager();
    public static BeaconDataManager beaconRegistry2 = new BeaconDataManager();
    public static RankUpInfo imageState = new RankUpInfo();
    public static LanguageData languageStore = new LanguageData();
    public static MemberInfo analyticsTracker = new MemberInfo();
    public static TicketList ticketList = new TicketList();
    public static ShopAppList itemStore = new ShopAppList();
    public static AppConfig2 appSettings = new AppConfig2();
    public static DisplayStyle appCustomizeSettings = new DisplayStyle();
    public static AppConfig2 appSettings2 = new AppConfig2();
    public static DisplayStyle appState = new DisplayStyle();
    public static ShopAppList currentShop = new ShopAppList();
    public static MyCarInfo myCarInfo = new MyCarInfo();
    public static MemberCarData cartHolder = new MemberCarData();
    public static CarData carData = new CarData();
    public static SessionData sessionData = new SessionData();
    public static NetworkRequest networkRequest = new NetworkRequest();
    public static DemoShopRecord demoShopList = new DemoShopRecord();
    public static DemoShopRecord currentCourse = new DemoShopRecord();
    public static ShopRecord appleCarShopList = new ShopRecord();
    public static ShopRecord currentDevice = new ShopRecord();
    public static jp.gartador.bacchus.fragment.mybike.BikeList bikeList = new jp.gartador.bacchus.fragment.mybike.BikeList();
    public static jp.gartador.bacchus.fragment.mybike.MaintenanceStatus maintenanceHistoryResponse = new jp.gartador.bacchus.fragment.mybike.MaintenanceStatus();
    public static PointInfo cartPlusStore = new PointInfo();
    public static PointInfo2 cartStore = new PointInfo2();
    public static HakujuPointResponse hakujuPointResponse = new HakujuPointResponse();
    public static HakujuHistoryResponse hakujuHistoryResponse = new HakujuHistoryResponse();
    public static HakujuAddressResponse hakujuAddressResponse = new HakujuAddressResponse();

    /**
     * These stay null until set elsewhere, so readers must handle null before the paths and URLs
     * are filled in.
     */
    public static String baseUrl = null;
    public static String contentUrl = null;
    public static String appDataDir = null;
    public static String zipDir = null;
    public static String cacheDirPath = null;
    public static String themeName = null;
    public static String themeCode = null;
    public static String appId = null;

    public boolean isBusy;
    public boolean firstLaunch;
    public boolean isPaused;
    public boolean isStarted;
    public String currentTitle;
    public boolean isLoading;
    public int couponCount;
    public AlertDialog errorDialog;
    public jp.gartador.bacchus.fragment.registration.RegistrationInputFragment registrationInputFragment;
    public jp.gartador.bacchus.fragment.appsearch.MyListShopFragment myListShopFragment;
    public jp.gartador.bacchus.fragment.appsearch2.MyListShopFragment cartFragment;
    public jp.gartador.bacchus.fragment.appsearch.EditShopFragment beaconFragment;
    public jp.gartador.bacchus.fragment.appsearch2.EditShopFragment editShopWagamachiFragment;
    public jp.gartador.bacchus.fragment.shopdetails.ShopDetailsFragment shopDetailsFragment;
    public jp.gartador.bacchus.fragment.shopdetails.ShopDetailsRegisteredFragment shopDetailsRegisteredFragment;
    public jp.gartador.bacchus.fragment.shopdetails.WebFragment shopDetailsWebFragment;
    public jp.gartador.bacchus.fragment.navbar.RoadServiceDrawerFragment roadServiceDrawerFragment;
    public jp.gartador.bacchus.fragment.applecar.AppleCarTopFragment appleCarTopFragment;
    public jp.gartador.bacchus.fragment.applecar.AppleCarMapFragment appleCarMapFragment;
    public jp.gartador.bacchus.fragment.applecar.AppleCarDetailFragment appleCarDetailFragment;
    public jp.gartador.bacchus.fragment.applecar.EditShopFragment appSearchOmiseFragment;
    public jp.gartador.bacchus.fragment.applecar.GuideFragment appleCarGuideFragment;
    public jp.gartador.bacchus.fragment.applecar.AppleCarShopListFragment appleCarListShopFragment;
    public jp.gartador.bacchus.fragment.applecar.ShopDetailsFragment appleCarNotRegisteredShopFragment;
    public jp.gartador.bacchus.fragment.applecar.ShopDetailsRegisteredFragment appleCarShopDetailFragment;
    public jp.gartador.bacchus.fragment.applecar.WebFragment appleCarWebFragment;
    public jp.gartador.bacchus.fragment.loadservice.RoadServiceMapFragment loadServiceMapFragment;
    public jp.gartador.bacchus.fragment.loadservice.RoadServiceInputFragment loadServiceInputFragment;
    public jp.gartador.bacchus.fragment.loadservice.LoadServiceFragment loadServiceFragment;
    public jp.gartador.bacchus.fragment.mybike.ZuttorideMarketLoginFragment zuttorideMarketLoginFragment;
    public jp.gartador.bacchus.fragment.mybike.MyBikeFragment myBikeFragment;
    public jp.gartador.bacchus.fragment.mybike.MyGarageFragment myGarageFragment;
    public jp.gartador.bacchus.fragment.mybike.WebFragment myBikeWebFragment;
    public jp.gartador.bacchus.fragment.point.PointUnivaFragment pointUnivaFragment;
    public jp.gartador.bacchus.fragment.point.PointUnivaDetailFragment pointUnivaDetailFragment;
    public jp.gartador.bacchus.fragment.point2.PointFragment2 cartLoginFragment;
    public jp.gartador.bacchus.fragment.point2.PointFragment cartFragment2;
    public jp.gartador.bacchus.fragment.hakuju.LoginHakujuFragment loginHakujuFragment;
    public jp.gartador.bacchus.fragment.hakuju.PointCardHakujuFragment pointCardHakujuFragment;
    public jp.gartador.bacchus.fragment.registration.RegistrationConfirmFragment registrationConfirmFragment;
    public jp.gartador.bacchus.fragment.appsearch.AppSearchFragment appSearchOmiseFragment2;
    public jp.gartador.bacchus.fragment.appsearch2.AppSearchOmiseFragment appSearchWagamachiFragment;
    public MemberCardNewFragment memberFragment;
    public IntroduceFragment introduceFragment;
    public jp.gartador.bacchus.fragment.SettingFragment settingFragment;
    public jp.gartador.bacchus.fragment.NavigationFragment bottomMenuFragment;
    public FooterFragment mainFragment;
    public jp.gartador.bacchus.fragment.WebFragment contentFragment;
    public jp.gartador.bacchus.fragment.membercard.MemberCardPointFragment cartFragment3;
    public PointFragment pointFragment;
    public PointDetailFragment detailFragment;
    public jp.gartador.bacchus.fragment.membercard.RoadServiceMapFragment addressForm;
    public jp.gartador.bacchus.fragment.membercard.RoadServiceInputFragment contactInfoForm;
    public jp.gartador.bacchus.fragment.membercard.MemberLoginFragment memberLoginFragment;
    public jp.gartador.bacchus.fragment.membercard.ListMemberCardFragment bookmarkFragment;
    public jp.gartador.bacchus.fragment.membercard.MemberCardMenuFragment couponFragment;
    public jp.gartador.bacchus.fragment.mycar.MyCarMaintenanceHistoryFragment myCarMaintenanceHistoryFragment;
    public jp.gartador.bacchus.fragment.mycar.MyCarDataFragment formFragment;
    public jp.gartador.bacchus.fragment.mycar.WebFragment cartFragment4;
    public jp.gartador.bacchus.fragment.shopdetails.OmiseSearchTopFragment omiseSearchFragment;
    public jp.gartador.bacchus.fragment.shopdetails.OmiseSearchMapFragment omiseSearchMapFragment;
    public jp.gartador.bacchus.fragment.shopdetails.AdvancedSearchFragment carListFragment;
    public jp.gartador.bacchus.fragment.shopdetails.EditShopFragment shopDetailsEditShopFragment;
    public jp.gartador.bacchus.fragment.shopdetails.OmiseSearchGuideFragment omiseSearchGuideFragment;
    public jp.gartador.bacchus.fragment.shopdetails.OmiseSearchShopListFragment omiseSearchShopListFragment;
    public boolean dialogShowing;
    public jp.gartador.bacchus.fragment.hakuju.HistoryHakujuFragment historyHakujuFragment;
    public jp.gartador.bacchus.fragment.hakuju.RegisterHakujuFragment registerHakujuFragment;
    public jp.gartador.bacchus.fragment.hakuju.ConfirmRegisterHakujuFragment confirmRegisterHakujuFragment;
    public jp.gartador.bacchus.fragment.hakuju.RegisterCompleteHakujuFragment registerCompleteHakujuFragment;
    public WebFragment2 webFragment2;
    public jp.gartador.bacchus.fragment.sanaioil.SanAiOilTutorialFragment sanAiOilTutorialFragment;
    public jp.gartador.bacchus.fragment.sanaioil.SanAiOilSmsTelFragment sanAiOilSmsTelFragment;
    public jp.gartador.bacchus.fragment.sanaioil.SmsCodeFragment smsCodeFragment;
    public jp.gartador.bacchus.fragment.sanaioil.SmsCompleteFragment smsCompleteFragment;
    public jp.gartador.bacchus.network.api.NetworkClient apiRequester;
    String commonZipPath;
    public jp.gartador.bacchus.common.custom_layout.CustomLayout2 customLayout;
    String cachedPushTypeA;
    String cachedPushTypeB;
    String cachedPushTypeC;
    String cachedPushTypeD;
    AlertDialog messageDialog;
    String remoteFileName;
    String apiBaseUrl;
    int commonVersion;
    int retryCount;
    int loadCount;
    int errorCount;
    SensorManager sensorManager;
    public String decryptedSettingsJson;
    List<ShopAppList> beaconList;
    public String settingsVersion;
    public String headerText;
    public String bodyText;
    public String footerText;
    boolean isDownloading;
    ProgressDialog progressDialog;
    Dialog loadingDialog;
    NodeList settingNodes;
    public String mapUrl;
    public String couponUrl;
    public String stampUrl;
    public String newsUrl;
    public String menuUrl;
    public String reserveUrl;
    public String shopListUrl;
    public String recruitUrl;
    public String campaignUrl;
    public String inquiryUrl;
    public String profileUrl;
    public String settingUrl;
    public String ticketUrl;
    public String pointUrl;
    public String timelineUrl;
    public String historyUrl;
    public String catalogUrl;
    public String galleryUrl;
    public String movieUrl;
    public String blogUrl;
    public String twitterUrl;
    public String facebookUrl;
    public String instagramUrl;
    public String lineUrl;
    public String youtubeUrl;
    public String deviceId;
    public String appName;
    public String appVersion;
    public String shopCode;
    public String shopName;
    public String companyName;
    public String termsUrl;
    public String privacyUrl;
    public String contactUrl;
    public String helpUrl;
    public String faqUrl;
    public String homeUrl;
    public boolean fragmentsIncomplete;
    public boolean webViewShown;
    public String memberId;
    public String memberPassword;
    public String memberName;
    public String memberEmail;
    public boolean openedFromDeepLink;
    public boolean backToTop;
    public boolean campaignWebViewShown;
    public String pushToken;
    public String registrationId;
    public String userAgent;
    public String osVersion;
    public String modelName;
    public String carrierName;
    public jp.gartador.bacchus.database.ShopDatabaseHelper shopDatabaseHelper;
    public jp.gartador.bacchus.database.ShopDatabase appleCarShopRepository;
    public String memberBarcode;
    public String primaryUrlMarker;
    public String tertiaryUrlMarker;
    public JSONArray categoryArray;
    public boolean locationEnabled;
    public boolean locationRequested;
    public double latitude;
    public double longitude;
    jp.gartador.bacchus.common.helper.FragmentStateHelper fragmentStateHelper;
    private jp.gartador.bacchus.network.api.ApiClient apiClient;
    private AlertDialog confirmDialog;
    List<DemoShopRecord> demoShopLists;
    List<ShopRecord> shopRecords;
    private CouponDetailFragment couponDetailFragment;
    private jp.gartador.bacchus.fragment.BeaconDialogFragment adDialog;
    private jp.gartador.bacchus.fragment.ticket.TicketListFragment ticketListFragment;
    private jp.gartador.bacchus.fragment.ticket.TicketDetailFragment ticketDetailFragment;
    private jp.gartador.bacchus.fragment.ticket.OnetimeTicketDetailFragment onetimeTicketDetailFragment;
    private jp.gartador.bacchus.fragment.futurepay.FuturePayRegistFragment futurePayRegistFragment;
    private CouponListFragment couponFragment2;
    private jp.gartador.bacchus.fragment.ctc.CtcFavoriteFragment favoriteFragment;
    private jp.gartador.bacchus.fragment.ctc.RegistrationFragment ctcRegistrationFragment;
    private jp.gartador.bacchus.fragment.appsearch.WebFragment appSearchWebFragment;
    private jp.gartador.bacchus.fragment.appsearch2.WebFragment appSearch2WebFragment;
    private jp.gartador.bacchus.fragment.membercard.LoadServiceFragment memberCardLoadServiceFragment;
    private jp.gartador.bacchus.fragment.mycar.MyCarLoginFragment carLoginFragment;
    private WebView webView;
    private String linkUrl;
    private GoogleCloudMessaging gcm;
    private Tracker tracker;
    private Context context;
    Resources resources;
    private androidx.fragment.app.j fragmentManager;
    private androidx.fragment.app.q fragmentTransaction;
    private jp.gartador.bacchus.fragment.registration.RegistrationCallback dataFragment;
    private jp.gartador.bacchus.fragment.appsearch.ShopMapFragment appSearchMapFragment;
    private jp.gartador.bacchus.fragment.appsearch2.ShopMapFragment appSearch2MapFragment;
    private jp.gartador.bacchus.fragment.topics.TopicsFragment topicsFragment;
    private jp.gartador.bacchus.fragment.form.FormFragment formInputFragment;
    private MemberAttributeFragment memberAttributeFragment;
    private MemberCardFragment memberCardFragment;
    private MemberAttributeFragment memberAttributeFragment2;
    private MemberCardFragment2 memberCardFragment2;
    private GuideFragment guideFragment;
    private jp.gartador.bacchus.fragment.HomeFragment homeFragment;
    private jp.gartador.bacchus.fragment.TimelineFragment timelineFragment;
    private HistoryFragment historyFragment;
    private jp.gartador.bacchus.fragment.TicketFragment ticketFragment;
    private jp.gartador.bacchus.network.download.FileDownloader fileDownloader;
    private NewsFragment newsFragment;
    private jp.gartador.bacchus.fragment.ShopListFragment shopListFragment;
    public boolean isForeground;
    private float shakeX;
    private float shakeY;
    private float shakeZ;
    private float shakeSpeed;
    private int shakeCount;
    private IntentFilter intentFilter;
    private float gravityX;
    private float gravityY;
    private float gravityZ;
    private jp.gartador.bacchus.common.method.LocationTracker locationTracker;
    private Location lastLocation;
    private FirebaseAnalytics firebaseAnalytics;
    private jp.gartador.bacchus.beacon.BeaconScanner beaconScanner;
    private File rootDir;
    private File zipFile;
    private File unzipDir;
    private File imageDir;
    private File dataDir;
    private File settingsFile;
    private File tempDir;
    private String rootPath;
    private String zipPath;
    private String unzipPath;
    private String imagePath;
    private String dataPath;
    private String settingsPath;
    private String tempPath;
    private String settingsFileName;
    public jp.gartador.bacchus.common.config.ConfigManager configManager;
    public DrawerLayout drawerLayout;
    public jp.gartador.bacchus.common.custom_layout.MenuLayout menuLayout;
    public CookieManager cookieManager;
    public int displayWidth;
    public boolean menuOpen;
    private final String preferenceName;
    public final String tag;
    private String pushMessage;
    private String pushTitle;
    private boolean pushReceived;
    private boolean pushOpened;
    private boolean pushHandled;
    private AlertDialog pushDialog;
    /**
     * Any method that takes this lock must release it on every exit path, or later callers will
     * block.
     */
    private ReentrantLock lock;
    private AlertDialog updateDialog;
    public boolean isInitialized;
    public boolean isReady;
    public boolean closing;
    boolean backPressed;
    int backPressCount;
    public final int requestCodeCamera;
    public final int requestCodeLocation;
    public final int requestCodeStorage;
    public boolean sensorRegistered;
    private ProgressDialog downloadDialog;
    public float density;
    private float touchStartX;
    private float touchStartY;
    private float touchEndX;
    private float touchEndY;
    private float touchThreshold;
    public float scale;
    private boolean swipeEnabled;
    private boolean swipeStarted;
    private boolean swipeLeft;
    private boolean swipeRight;
    public boolean webViewActive;
    public boolean xmlLoaded;
    public final boolean isDebug;
    public boolean menuEnabled;
    public boolean footerVisible;
    public boolean headerVisible;
    public boolean drawerEnabled;
    public boolean backEnabled;
    public boolean shareEnabled;
    public String shareText;
    public String shareUrl;
    public String shareTitle;
    private boolean shareShown;
    boolean permissionRequested;
    public int footerHeight;
    public int headerHeight;
    private int permissionRequestCode;
    private jp.gartador.bacchus.network.service.ServiceHelper serviceHelper;
    private boolean serviceBound;
    private boolean serviceStarted;
    private boolean serviceStopped;
    public boolean beaconEnabled;
    private boolean beaconScanning;
    private boolean beaconRanging;
    public boolean beaconFound;
    private boolean beaconRegistered;
    private String beaconUuid;
    private String beaconMajor;
    private String beaconMinor;
    private Intent launchIntent;
    private String pushUrl;
    private String pushId;
    public MediaPlayer soundPlayer;
    public MediaPlayer alertPlayer;
    private Vibrator vibrator;
    private boolean vibrateEnabled;
    boolean soundEnabled;
    /**
     * Both maps use Integer keys, so boxed values are compared with equals, not identity.
     */
    public HashMap<Integer, Long> beaconTimestamps;
    public HashMap<Integer, Double> beaconDistances;
    private int beaconCount;
    private int beaconLimit;
    public boolean beaconNotified;
    private int stepCount;
    private long lastSensorTime;
    private boolean sensorActive;
    public boolean mapShown;
    public boolean mapReady;
    public boolean listShown;
    public boolean listReady;
    public int selectedIndex;
    public boolean gpsPendingOnResume;
    public String industryCategory;
    public boolean searchStarted;
    public boolean searchFinished;
    public boolean searchFailed;
    public int searchCount;
    public boolean shopRegistered;
    public boolean shopEdited;
    public boolean shopDeleted;
    public boolean shopSelected;
    public String searchWord;
    public boolean searchByKeyword;
    public String languageSetting;
    public boolean gpsEnabled;
    public boolean gpsRequested;
    public boolean gpsReceived;
    public boolean gpsFailed;
    public boolean mapMoved;
    public boolean carListRetry;
    public String bannerUrl;
    public String bannerTitle;
    public boolean bannerShown;
    public boolean bannerClicked;
    public boolean bannerLoaded;
    public boolean bannerClosed;
    public String bannerImageUrl;
    public boolean fromMyGarage;
    public boolean returningFromEditShop;
    public String lastCategory;
    public String lastSubCategory;
    public ArrayList<Integer> categoryIds;
    private String lastAddress;
    public int categoryIndex;
    public int subCategoryIndex;
    public boolean waitingBatteryJson;
    public boolean batteryReloadOnSearch;
    public boolean batteryReloadOnMap;
    public boolean databaseChecked;
    public boolean adDialogShown;
    public boolean adDialogClosed;
    public boolean upsellMail;
    public boolean mailAnalytics;
    public boolean mailOpened;
    public boolean mailClicked;
    public boolean detailsOpen;
    public String lastReviewText;
    public boolean horizontalAnimation;
    public boolean verticalAnimation;
    public boolean fadeAnimation;
    public boolean animating;
    public boolean allowTemplateSwitch;
    public boolean robotProject;
    public boolean launchedFromPush;
    public boolean launchedFromDeepLink;
    public boolean fromQrTimeline;
    public boolean showTutorial;
    public boolean tutorialShown;
    public boolean robotTimelineShown;
    public boolean rotated;
    public boolean blankWordAfterRestart;
    public boolean fixedAmountOnRestart;
    public boolean fixedAmountOnResume;
    public boolean blankWordOnRestart;
    public boolean locationSet;
    public boolean locationTrigger;
    public boolean afterTemplateSwitch;
    public boolean industryCategoryChanged;
    private TicketList.Ticket selectedTicket;
    public boolean calledFromUrl;
    private DeepLinkParser deepLinkHandler;
    public boolean mapButtonMode;
    public boolean locationChanged;
    public boolean fromTimeline;
    public ActivityParams activityParams;
    public DbHelper cameraHelper;
    private View.OnClickListener menuClickListener;
    private String lastTemplateId;
    private BroadcastReceiver receiver;

    // Hides the web view and hands a non-empty alert message to the introduce fragment.
    private class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                JsResult result) {
            // The web view is hidden before the message is checked, so even an empty alert leaves
            // the page invisible.
            webView.setVisibility(View.INVISIBLE);

            // A null or empty message is dropped here, so the introduce fragment is only called
            // with text it can use.
            if(message==null || message.length()==0)
            {
                // Returning true tells the WebView the alert was handled, so no default alert
                // dialog appears.
                return true;
            }

            // This relies on introduceFragment being set before any page in this web view can
            // raise an alert.
            introduceFragment.onTwitterPinEntered( message );

            // Returning true again keeps the system from showing its own alert box for the same
            // message.
            return true;
        }
    }

    // Shows a progress dialog while a page loads and reads the first <code> element through an alert.
    private class PageWebViewClient extends
            WebViewClient {
        /**
         * One dialog per client is reused across page loads. It is hidden between loads rather
         * than dismissed, so it can be shown again.
         */
        private ProgressDialog progressDialog;

        public PageWebViewClient() {
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onPageFinished(WebView view, String url) {

            // hide() keeps the dialog object alive for the next onPageStarted, which then only
            // calls show() on it.
            progressDialog.hide();

            // This script reads the text of the first code element and passes it out through
            // alert(). onJsAlert in JsAlertChromeClient receives that text, so this step only has
            // an effect when that chrome client is installed on the same web view. If the page has
            // no code element, the if check skips alert() and no callback fires.
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // The dialog is built lazily on the first page start and kept afterwards, so later
            // loads do not stack new dialogs.
            if (progressDialog == null) {
                // The message comes from app resources, so it follows the device language.
                String dialog_mess = resources.getString(R.string.dialog_load_message);

                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(dialog_mess);
                // The spinner style shows no percentage, since page loads report no progress here.
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            // It is shown on every page start, including redirects. Each one is matched by a hide
            // in onPageFinished.
            progressDialog.show();

        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // The authorize page is replaced by the stored link when one is set
            if (linkUrl != null && url.equals("https://twitter.com/oauth/authorize")) {
                url = linkUrl;
            }
            // Loading the URL in this same view and returning true keeps every navigation inside
            // the app instead of opening an external browser.
            view.loadUrl(url);
            return true;

        }

    }

}
