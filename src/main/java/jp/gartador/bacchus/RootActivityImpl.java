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
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import jp.gartador.bacchus.model.MaintenanceData;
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
import jp.gartador.bacchus.model.PlaceholderData;
import jp.gartador.bacchus.model.LanguageData;
import jp.gartador.bacchus.model.GeoLocation;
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
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.FragmentActivity;
import java.io.IOException;
import jp.gartador.bacchus.beacon.BeaconCallbacks;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.fragment.BeaconDialogFragment;
import jp.gartador.bacchus.fragment.NavigationFragment;
import jp.gartador.bacchus.fragment.ctc.CtcController;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.network.api.ApiRequest;
import jp.gartador.bacchus.network.api.NetworkClient;
import jp.gartador.bacchus.network.service.AlertBroadcastReceiver;
import jp.gartador.bacchus.storage.SessionPrefs;
import org.json.JSONException;
import org.json.JSONObject;
import android.graphics.Point;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import androidx.fragment.app.FragmentManager;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.imagecache.FileBitmapStore;
import jp.gartador.bacchus.common.method.CipherUtil;
import jp.gartador.bacchus.fragment.SettingFragment;
import jp.gartador.bacchus.fragment.StampFragment;
import jp.gartador.bacchus.fragment.TopFragment;
import jp.gartador.bacchus.fragment.appsearch2.MyListShopFragment;
import jp.gartador.bacchus.fragment.membercard.ListMemberCardFragment;
import jp.gartador.bacchus.fragment.membercard.MemberCardMenuFragment;
import jp.gartador.bacchus.fragment.membercard.MemberLoginFragment;
import jp.gartador.bacchus.fragment.membercard.RoadServiceInputFragment;
import jp.gartador.bacchus.fragment.shopdetails.AdvancedSearchFragment;
import jp.gartador.bacchus.fragment.mycar.MyCarDataFragment;
import jp.gartador.bacchus.fragment.shopdetails.OmiseSearchTopFragment;
import jp.gartador.bacchus.network.api.AppVersionChecker;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import jp.gartador.bacchus.fragment.registration.RegistrationTopFragment;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.core.app.ActivityCompat;
import com.google.gson.Gson;
import jp.gartador.bacchus.common.custom_layout.NavigationDrawer;
import jp.gartador.bacchus.model.NavigationTitleData;
import jp.gartador.bacchus.fragment.WebFragment;
import jp.gartador.bacchus.fragment.navbar.OmiseSearchFragment;
import jp.gartador.bacchus.fragment.cartplus.CartPlusLoginFragment;
import jp.gartador.bacchus.fragment.NewsDetailFragment;
import jp.gartador.bacchus.fragment.NewsListFragment;
import jp.gartador.bacchus.fragment.mybike.ZuttorideMarketLoginFragment;
import jp.gartador.bacchus.fragment.NewsDetailFragment2;
import org.w3c.dom.Element;
import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.res.Configuration;
import android.provider.Settings;
import androidx.core.content.ContextCompat;
import com.google.firebase.iid.FirebaseInstanceId;
import java.util.Timer;
import java.util.TimerTask;
import jp.gartador.bacchus.beacon.BeaconHelper;
import jp.gartador.bacchus.fragment.appsearch.AppSearchFragment;
import jp.gartador.bacchus.fragment.shopdetails.OmiseSearchMapFragment;
import android.content.pm.ApplicationInfo;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import jp.gartador.bacchus.common.method.CsvParser;
import jp.gartador.bacchus.database.ShopDatabaseHelper;
import jp.gartador.bacchus.fragment.shopdetails.OmiseSearchShopListFragment;
import android.webkit.ValueCallback;
import com.google.gson.reflect.TypeToken;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import android.os.CountDownTimer;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.Toast;
import java.util.TimeZone;
import jp.gartador.bacchus.fragment.AccessFragment;
import jp.gartador.bacchus.fragment.TimelineEditFragment;
import jp.gartador.bacchus.fragment.registration.RegistrationFragment;
import jp.gartador.bacchus.fragment.futurepay.FuturePayRegistFragment;
import jp.gartador.bacchus.fragment.appsearch.AppSearchOmiseFragment;
import jp.gartador.bacchus.fragment.mycar.MyCarLoginFragment;
import jp.gartador.bacchus.fragment.ReserveAddFragment;
import jp.gartador.bacchus.fragment.qr.QrStampFragment;
import jp.gartador.bacchus.fragment.ticket.OnetimeTicketDetailFragment;
import jp.gartador.bacchus.fragment.ticket.TicketDetailFragment;
import jp.gartador.bacchus.fragment.ticket.TicketListFragment;
import jp.gartador.bacchus.fragment.ticket.OkResponseHandler;
import jp.gartador.bacchus.fragment.transfer.TransferFragment;
import jp.gartador.bacchus.fragment.setting.TransferSettingFragment;
import jp.gartador.bacchus.model.ResourceXmlParser;
import jp.gartador.bacchus.fragment.hakuju.ConfirmRegisterHakujuFragment;
import jp.gartador.bacchus.fragment.hakuju.LoginHakujuFragment;
import jp.gartador.bacchus.fragment.hakuju.RegisterHakujuFragment;
import jp.gartador.bacchus.fragment.mybike.BikeList;
import jp.gartador.bacchus.fragment.mybike.MaintenanceStatus;
import jp.gartador.bacchus.fragment.mybike.MyBikeFragment;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.io.StringReader;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import jp.gartador.bacchus.fragment.CategoryFragment;
import jp.gartador.bacchus.loader.XmlResultParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;
import android.view.Gravity;
import jp.gartador.bacchus.fragment.applecar.AppleCarTopFragment;
import jp.gartador.bacchus.fragment.ChoiceFragment;
import jp.gartador.bacchus.fragment.MainSearchShopFragment;
import jp.gartador.bacchus.fragment.ctc.CtcFavoriteFragment;
import jp.gartador.bacchus.fragment.futurepay.FuturePayDetailFragment;
import jp.gartador.bacchus.fragment.futurepay.FuturePayTopFragment;
import jp.gartador.bacchus.fragment.shopdetails.EditShopFragment;
import jp.gartador.bacchus.fragment.point.PointUnivaDetailFragment;
import jp.gartador.bacchus.fragment.point.PointUnivaFragment;
import jp.gartador.bacchus.fragment.membercard.LoadServiceFragment;
import jp.gartador.bacchus.beacon.model.BeaconData;
import jp.gartador.bacchus.database.ShopDatabase;
import jp.gartador.bacchus.fragment.ShopListFragment;
import jp.gartador.bacchus.network.service.SleepAlertDialogActivity;
import jp.gartador.bacchus.fragment.ShopMemberFragment;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.builders.Actions;
import android.provider.MediaStore;
import java.util.Map;
import jp.gartador.bacchus.common.base.ImageDialogFragment;
import jp.gartador.bacchus.fragment.applecar.AppleCarAdvancedFragment;
import jp.gartador.bacchus.fragment.applecar.AppleCarMapFragment;
import jp.gartador.bacchus.fragment.shopdetails.OmiseSearchGuideFragment;
import jp.gartador.bacchus.fragment.shopdetails.ShopDetailsFragment;
import jp.gartador.bacchus.fragment.shopdetails.ShopDetailsRegisteredFragment;
import jp.gartador.bacchus.fragment.ticket.TicketQRCodeCameraFragment;
import jp.gartador.bacchus.model.OneTimeTokenResult;
import jp.gartador.bacchus.model.OttResult;
import android.view.KeyEvent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import jp.gartador.bacchus.model.DeviceInfo;
import android.content.ContentResolver;
import android.hardware.Sensor;
import android.os.PowerManager;
import android.text.Html;
import android.view.Menu;
import com.google.android.gms.common.ConnectionResult;
import java.net.URLDecoder;
import jp.gartador.bacchus.common.custom_layout.TimelineImageSaver;
import jp.gartador.bacchus.common.method.ReceiveActivity;
import jp.gartador.bacchus.model.AdInfo;
import jp.gartador.bacchus.network.twitter.FacebookFragment;
import android.hardware.SensorEvent;
import android.view.MenuItem;
import android.view.Window;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import jp.gartador.bacchus.common.imagecache.BitmapLruCache;
import android.content.ServiceConnection;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import javax.crypto.NoSuchPaddingException;
import jp.gartador.bacchus.common.method.CryptoUtils;
import jp.gartador.bacchus.common.method.LocationService;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.regex.Pattern;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import javax.net.ssl.HttpsURLConnection;
import jp.gartador.bacchus.loader.PalletXmlLoader;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import org.json.XML;
import jp.gartador.bacchus.model.MenuItem2;

/**
 * Main activity of the app, and the single receiver for sensor, Google API connection, beacon,
 * fragment, dialog-dismiss and network callbacks, all through the interfaces it implements.
 */
public class RootActivityImpl extends FragmentActivity implements SensorEventListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        BeaconCallbacks.BeaconListener, AbstractCommonFragment.FragmentCallback,
        BeaconDialogFragment.DismissListener, NetworkClient.ResponseListener,
        ApiRequest.Callback {
    public static boolean couponDisplayed;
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
    public static ThemeData baseData = new ThemeData();
    public static UserResource userResource = new UserResource();
    public static StampCardData stampCardData = new StampCardData();
    public static ShopInfoData shopInfoData = new ShopInfoData();
    public static ShopCategory shopCategory = new ShopCategory();
    public static CartItem itemCatalog = new CartItem();
    public static NewsList newsList = new NewsList();
    public static CouponDataList couponStore = new CouponDataList();
    public static DataHolder drawerState = new DataHolder();
    public static PlaceholderData appDataStore = new PlaceholderData();
    public static DialogAdManager dialogAdManager = new DialogAdManager();
    public static BeaconDataManager beaconDataManager = new BeaconDataManager();
    public static LanguageData languageStore = new LanguageData();
    public static TicketList ticketList = new TicketList();
    public static ShopAppList shopCodeAppList = new ShopAppList();
    public static DisplayStyle appCustomizeSettings = new DisplayStyle();
    public static DisplayStyle loadedAppCustomize = new DisplayStyle();
    public static ShopAppList currentShop = new ShopAppList();
    public static MyCarInfo myCarInfo = new MyCarInfo();
    public static MemberCarData memberCarData = new MemberCarData();
    public static DemoShopRecord demoShopList = new DemoShopRecord();
    public static DemoShopRecord currentSearchShop = new DemoShopRecord();
    public static ShopRecord appleCarShopList = new ShopRecord();
    public static ShopRecord currentAppleCarShop = new ShopRecord();
    public static PointInfo univaPointInfo = new PointInfo();
    public static PointInfo2 cartPlusPointInfo = new PointInfo2();
    public static HakujuPointResponse hakujuPointResponse = new HakujuPointResponse();
    public static HakujuHistoryResponse hakujuHistoryResponse = new HakujuHistoryResponse();

    /**
     * These stay null until set elsewhere, so readers must handle null before the paths and URLs
     * are filled in.
     */
    public static String baseUrl = null;
    public static String contentUrl = null;
    public static String appDataDir = null;
    public static String zipDir = null;
    public static String cacheDirPath = null;

    public boolean isBusy;
    public boolean firstLaunch;
    public boolean isStarted;
    public String containerAppId;
    public boolean isLoading;
    public int slideInterval;
    public AlertDialog errorDialog;
    public jp.gartador.bacchus.fragment.appsearch.MyListShopFragment myListShopFragment;
    public jp.gartador.bacchus.fragment.shopdetails.ShopDetailsFragment shopDetailsFragment;
    public jp.gartador.bacchus.fragment.shopdetails.ShopDetailsRegisteredFragment shopDetailsRegisteredFragment;
    public jp.gartador.bacchus.fragment.shopdetails.WebFragment shopDetailsWebFragment;
    public jp.gartador.bacchus.fragment.navbar.RoadServiceDrawerFragment roadServiceDrawerFragment;
    public jp.gartador.bacchus.fragment.applecar.AppleCarTopFragment appleCarTopFragment;
    public jp.gartador.bacchus.fragment.applecar.AppleCarMapFragment appleCarMapFragment;
    public jp.gartador.bacchus.fragment.applecar.ShopDetailsRegisteredFragment appleCarDetailFragment;
    public jp.gartador.bacchus.fragment.applecar.EditShopFragment appleCarEditShopFragment;
    public jp.gartador.bacchus.fragment.applecar.GuideFragment appleCarGuideFragment;
    public jp.gartador.bacchus.fragment.applecar.AppleCarShopListFragment appleCarListShopFragment;
    public jp.gartador.bacchus.fragment.applecar.ShopDetailsFragment appleCarNotRegisteredShopFragment;
    public jp.gartador.bacchus.fragment.applecar.ShopDetailsRegisteredFragment appleCarShopDetailFragment;
    public jp.gartador.bacchus.fragment.applecar.WebFragment appleCarWebFragment;
    public jp.gartador.bacchus.fragment.loadservice.RoadServiceMapFragment loadServiceMapFragment;
    public jp.gartador.bacchus.fragment.loadservice.RoadServiceInputFragment loadServiceInputFragment;
    public jp.gartador.bacchus.fragment.mybike.MyBikeFragment myBikeFragment;
    public jp.gartador.bacchus.fragment.mybike.MyGarageFragment myGarageFragment;
    public jp.gartador.bacchus.fragment.mybike.WebFragment myBikeWebFragment;
    public jp.gartador.bacchus.fragment.point.PointUnivaFragment pointUnivaFragment;
    public jp.gartador.bacchus.fragment.point.PointUnivaDetailFragment pointUnivaDetailFragment;
    public jp.gartador.bacchus.fragment.point2.PointFragment cartPlusInfoFragment;
    public jp.gartador.bacchus.fragment.hakuju.LoginHakujuFragment loginHakujuFragment;
    public jp.gartador.bacchus.fragment.membercard.MemberPointCardFragment pointCardHakujuFragment;
    public jp.gartador.bacchus.fragment.hakuju.ConfirmRegisterHakujuFragment registrationConfirmFragment;
    public jp.gartador.bacchus.fragment.appsearch.AppSearchFragment singleShopAppSearchOmiseFragment;
    public jp.gartador.bacchus.fragment.appsearch.AppSearchFragment appSearchWagamachiFragment;
    public IntroduceFragment introduceFragment;
    public jp.gartador.bacchus.fragment.SettingFragment settingFragment;
    public jp.gartador.bacchus.fragment.NavigationFragment bottomMenuFragment;
    public jp.gartador.bacchus.fragment.membercard.MemberPointCardFragment cartFragment3;
    public PointFragment pointFragment;
    public jp.gartador.bacchus.fragment.membercard.MemberLoginFragment memberLoginFragment;
    public jp.gartador.bacchus.fragment.mycar.MyCarMaintenanceHistoryFragment myCarMaintenanceHistoryFragment;
    public jp.gartador.bacchus.fragment.mycar.MyCarDataFragment myCarDataFragment;
    public jp.gartador.bacchus.fragment.mycar.WebFragment myCarWebFragment;
    public jp.gartador.bacchus.fragment.shopdetails.OmiseSearchTopFragment omiseSearchFragment;
    public jp.gartador.bacchus.fragment.shopdetails.OmiseSearchMapFragment omiseSearchMapFragment;
    public jp.gartador.bacchus.fragment.shopdetails.OmiseSearchGuideFragment omiseSearchGuideFragment;
    public jp.gartador.bacchus.fragment.shopdetails.OmiseSearchShopListFragment omiseSearchShopListFragment;
    public jp.gartador.bacchus.fragment.hakuju.HistoryHakujuFragment historyHakujuFragment;
    public jp.gartador.bacchus.fragment.hakuju.RegisterHakujuFragment registerHakujuFragment;
    public jp.gartador.bacchus.fragment.hakuju.RegisterCompleteHakujuFragment registerCompleteHakujuFragment;
    public WebFragment2 webFragment2;
    public jp.gartador.bacchus.fragment.sanaioil.SanAiOilTutorialFragment sanAiOilTutorialFragment;
    public jp.gartador.bacchus.fragment.sanaioil.SmsCodeFragment smsCodeFragment;
    public jp.gartador.bacchus.fragment.sanaioil.SmsCompleteFragment smsCompleteFragment;
    public jp.gartador.bacchus.network.api.NetworkClient apiRequester;
    String commonZipPath;
    String cachedPushNewsId;
    String cachedPushCouponId;
    String cachedPushTicketId;
    String cachedPushTimelineId;
    AlertDialog messageDialog;
    String remoteFileName;
    String apiBaseUrl;
    int commonVersion;
    int loadCount;
    int errorCount;
    SensorManager sensorManager;
    public String decryptedSettingsJson;
    List<ShopAppList> registeredShopApps;
    public String settingsVersion;
    public String headerText;
    public String bodyText;
    public String footerText;
    ProgressDialog loadingDialog;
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
    public String memberBarcode;
    public String primaryUrlMarker;
    public String tertiaryUrlMarker;
    public JSONArray categoryArray;
    public boolean locationEnabled;
    public boolean locationRequested;
    public double latitude;
    public double longitude;
    private AlertDialog confirmDialog;
    private CouponDetailFragment couponDetailFragment;
    private jp.gartador.bacchus.fragment.BeaconDialogFragment adDialog;
    private jp.gartador.bacchus.fragment.ticket.TicketDetailFragment ticketDetailFragment;
    private jp.gartador.bacchus.fragment.ticket.OnetimeTicketDetailFragment onetimeTicketDetailFragment;
    private jp.gartador.bacchus.fragment.futurepay.FuturePayRegistFragment futurePayRegistFragment;
    private CouponListFragment couponListFragment;
    private jp.gartador.bacchus.fragment.ctc.CtcFavoriteFragment favoriteFragment;
    private jp.gartador.bacchus.fragment.ctc.RegistrationFragment ctcRegistrationFragment;
    private jp.gartador.bacchus.fragment.appsearch.WebFragment appSearchWebFragment;
    private jp.gartador.bacchus.fragment.appsearch2.WebFragment appSearch2WebFragment;
    private jp.gartador.bacchus.fragment.membercard.LoadServiceFragment memberCardLoadServiceFragment;
    private WebView webView;
    private String linkUrl;
    Resources resources;
    private jp.gartador.bacchus.fragment.shopdetails.OmiseSearchMapFragment appSearchMapFragment;
    private jp.gartador.bacchus.fragment.shopdetails.OmiseSearchMapFragment appSearch2MapFragment;
    private jp.gartador.bacchus.fragment.NewsFragment topicsFragment;
    private MemberAttributeFragment memberAttributeFragment;
    private MemberAttributeFragment memberAttributeFragment2;
    private MemberCardFragment2 memberCardFragment2;
    private GuideFragment guideFragment;
    private jp.gartador.bacchus.fragment.TimelineEditFragment timelineFragment;
    private HistoryFragment historyFragment;
    public jp.gartador.bacchus.fragment.ticket.TicketListFragment ticketFragment;
    private NewsFragment newsFragment;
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
    private Location lastLocation;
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
    public DrawerLayout drawerLayout;
    public CookieManager cookieManager;
    public int displayWidth;
    public boolean menuOpen;
    private String preferenceName;
    private String pushTitle;
    private boolean pushHandled;
    private AlertDialog pushDialog;
    private AlertDialog updateDialog;
    public boolean isInitialized;
    public boolean isReady;
    public boolean closing;
    boolean backPressed;
    int backPressCount;
    public int requestCodeLocation;
    public boolean sensorRegistered;
    public float density;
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
    public boolean isDebug;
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
    private boolean serviceBound;
    private boolean serviceStarted;
    public boolean serviceStopped;
    public boolean beaconEnabled;
    private boolean beaconRanging;
    public boolean beaconFound;
    private boolean beaconRegistered;
    private String pushUrl;
    private String pushId;
    public MediaPlayer soundPlayer;
    public MediaPlayer alertPlayer;
    private Vibrator vibrator;
    private boolean vibrateEnabled;
    boolean soundEnabled;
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
    public boolean bannerShown;
    public boolean bannerClicked;
    public boolean bannerLoaded;
    public boolean bannerClosed;
    public String bannerImageUrl;
    public boolean fromMyGarage;
    public boolean returningFromEditShop;
    public ArrayList<Integer> categoryIds;
    public int categoryIndex;
    public int subCategoryIndex;
    public boolean waitingBatteryJson;
    public boolean batteryReloadOnSearch;
    public boolean batteryReloadOnMap;
    public boolean isBikeShopSearchContainer;
    public boolean adDialogShown;
    public boolean adDialogClosed;
    public boolean upsellMail;
    public boolean mailAnalytics;
    public boolean mailOpened;
    public boolean mailClicked;
    public boolean detailsOpen;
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
    private View.OnClickListener menuClickListener;
    private String lastTemplateId;
    private BroadcastReceiver receiver;

    private final String tag = "RootActivity";

    private Context appContext;

    private String textFJ = "";
    private String installTag = "";
    private boolean flagFL = false;
    private boolean flagFM = false;
    private boolean flagFN = false;

    private AlertDialog alertDialogFO = null;

    private ReentrantLock lockFR = new ReentrantLock();

    private AlertDialog alertDialog = null;

    public boolean flagF = false;
    public boolean useFourCardNumbers = false;
    public boolean isActive = false;

    boolean flagJ = false;
    int backStackDepth = 1;
    public static ShopListData shopListData = new ShopListData();
    public static ReserveData favoriteShopData = new ReserveData();

    /**
     * The request codes 1000 to 1002 must stay distinct so each result can be told apart.
     */
    public final int requestCodeCamera = 1000;
    public final int intN = 1001;
    public final int requestCodeStorage = 1002;
    public boolean busyFlag = false;

    public boolean flagB;
    public boolean flagC;
    public boolean flagD;
    public boolean downloadInProgress;

    public String currentUrl = "";

    private float floatFV = 0;
    private float floatFW = 0;
    private float floatFX = 0;
    private float floatFY = 0;
    public float baseScale = 0f;
    public float touchStartY = 1f;
    private boolean flagGa = false;
    private boolean flagGb = false;

    private boolean flagGc = false;
    private boolean flagGd = false;
    public boolean flagW2 = false;
    public boolean debugLogEnabled = false;
    public final boolean debugMode = false;
    public boolean dataLoaded = false;
    public boolean isMeacaApp = false;
    public boolean isCtcApp = false;
    public boolean cartDirty = false;
    public boolean analyticsOptOut = false;
    public boolean autoSlideShopImages = false;
    public String lastMoveTarget = "", lastTitle = "";
    private boolean flagGi = false;
    public static MemberInfo2 userInfo;
    public static HashSet<Integer> newsOpenHistory = new HashSet<Integer>();
    boolean flagR = true;
    public int currentPage = 0;
    private int retryCount2 = 0;
    private AlertBroadcastReceiver sleepAlertReceiver = new AlertBroadcastReceiver();
    private boolean flagGU = false;
    private boolean beaconReady = false;
    public boolean beaconSent = false;
    private boolean flagGW = false;
    private boolean beaconHandled = false;
    public boolean stampScreenActive = false;
    private boolean flagGY = false;
    private String beaconUuid = "";
    private String beaconMajor = "";
    private String beaconMinor = "";
    private Intent pendingIntent = null;
    private String beaconValue = "";
    private String textHf = "";

    public MediaPlayer adSoundPlayer = null;

    private boolean flagHh = false;
    boolean flagCp = false;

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
    public boolean isContainerApp = false;
    public boolean flagCV = false;
    public boolean flagCW = false;

    public int countEe = 0;
    public boolean flagEf = false;
    public String industryCategory = "default";
    public boolean flagEh = false;
    public boolean flagEi = false;
    public boolean flagEj = false;
    public int registeredShopAppCount = 0;
    public boolean flagEn = false;
    public boolean appIdFromIntent = false;
    public boolean isApp976 = false;
    public boolean myBikeHistoryEnabled = false;
    public String myBikeReservationPath = "";
    public boolean marketForgotPasswordEnabled = false;
    public String marketForgotPasswordUrl = "";
    public boolean isEuApp = false;
    public boolean isUmediaApp = false;
    public boolean isSanAiOilApp = false;
    public boolean flagEx = false;
    public boolean flagEA = false;
    public String zuttorideMobileNumber = "";
    public String shopModeGuideUrl = "";
    public boolean suppressShopList = false;
    public boolean isOmiseAppContainer = false;
    public boolean isWagamachiAppContainer = false;
    public String lastShopName = "";
    public boolean flagEJ = false;
    public boolean memberChoseShop = false;
    public String lastCategory = "", lastSubCategory = "";
    public ArrayList<Integer> listEN = null;
    private String lastAddress = "";
    public int selectedBikePosition = 0;
    public int countEP = 0;
    public boolean isOmiseSearchContainer = false;
    public boolean isAppleCarContainer = false;
    public boolean isOfuroSearchContainer = false;
    public boolean flagEU = false;
    public boolean showTicketSaleButton = false;
    public boolean ticketQrUnavailable = false;
    public boolean flagEZ = false;
    public boolean flagFa = false;
    public boolean flagFb = false;
    public String footerMenuItem3Url = "";
    public boolean flagFg = true;
    public boolean isHakujuApp = false;
    public boolean isGnoteApp = false;
    public boolean flagFj = true;
    public boolean flagFl = false;
    public boolean flagFm = true;
    public boolean flagFn = true;
    public boolean flagFo = true;
    public boolean showStampUserNumber = true;
    public boolean flagFq = false;
    public boolean flagFr = false;
    public boolean flagFs = false;
    public boolean flagFt = true;
    public boolean showMemberMenuItems = true;
    public boolean flagFv = true;
    public boolean flagFw = true;
    public boolean showCardScanRow = true;
    public boolean showShopNameInput = true;
    public boolean flagFz = true;
    public boolean flagFA = true;
    private TicketList.Ticket currentTicket = null;

    public boolean flagFB = false, sanAiOilBackBlocked = false, flagFD = false, flagFE = false;

    public ActivityParams helperFF = null;
    public DbHelper cameraHelper = null;

    private View.OnClickListener drawerClickListener = new View.OnClickListener() {
        // Only NavigationButton instances may use this listener, since any other view fails the cast.
        @Override
        public void onClick(View view) {
            NavigationButton menuItem = (NavigationButton) view;
            RootActivityImpl.this.drawerLayout.closeDrawer(Gravity.LEFT);
            RootActivityImpl.this.openPage("Drawer", menuItem);
        }
    };

    private String textHT = "";

    /** Sends the refreshed push token to the server for a registered user. */
    private BroadcastReceiver tokenRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String token = SessionPrefs.getInstance(RootActivityImpl.this.getApplication()).getDeviceFcm();
            RootActivityImpl.userInfo.setPushDeviceId(token);
            // The server is told about the new token only when a user id exists. For an anonymous
            // user the token is still stored locally in userInfo.
            if (RootActivityImpl.userInfo.getUserId() != null && !RootActivityImpl.userInfo.getUserId().equals("")) {
                String params = "push_device_id_fcm=" + RootActivityImpl.userInfo.getPushDeviceId() + "&device_type=android";
                RootActivityImpl.this.apiRequester.startRequest("USER_UPDATE_REQUEST", RootActivityImpl.this, params, null);
            }
            if (RootActivityImpl.this.isCtcApp) {
                CtcController helper = new CtcController(RootActivityImpl.this,
                        new CtcController.CtcResultListener() {
                    @Override
                    public void onRegisterResult(String value) {}

                    @Override
                    public void onLoginResult(String value) {}

                    @Override
                    public void onSetupResult(String value) {}

                    @Override
                    public void onDetailResult(String value) {}

                    @Override
                    public void onUserInfoResult(String value) {}

                    @Override
                    public void onCardResult(String value) {}
                });
                // The registration flow starts only if the helper reports that it is needed. Its
                // listener ignores every outcome.
                if (helper.isLoggedIn()) {
                    helper.registerDevice();
                }
            }
        }
    };

	public final String logTag = this.getClass().getSimpleName() ;
	public static TimelineList timelineList = null;
	public static ReserveInfo reserveInfo = new ReserveInfo();
	public int currentFragmentIndex;

	private TopFragment topFragment;
	private MemberAttributeFragment preloadedAttributeFragment;
	private StampFragment stampFragment;

	private AppVersionChecker appVersionInfo ;
	public FileBitmapStore dataStore ;
	private static String deviceResolution;

	public MemberCardMenuFragment couponFragment;
	public ListMemberCardFragment listMemberCardFragment;

	private float displayHeight;
	private float barHeight;
	
	private boolean pendingFlag ;
	boolean pendingRefresh ;

	private boolean initFlag;
    public jp.gartador.bacchus.fragment.appsearch2.WebFragment appSearchDetailFragment;
    String pushNewsId;
    String pushCouponId;
    String pushTicketId;
    String pushTimelineId;
    List<ShopRecord> registeredAppleCarShops;
    private FragmentTransaction fragmentTransaction;
    private RegistrationTopFragment registrationTopFragment;
    public int defaultIntValue;
    public boolean usingOnTouchEvent;
    boolean favoriteVisible;
    public int shopCount;
    public boolean singleShopMode;
    public boolean footerInsideMenu;

    public TopFragment pageFragment;

    public NewsDetailFragment2 noticeFragment;

    public MemberAttributeFragment userInfoFragment;

    public NewsFragment noticeListFragment;

    public SettingFragment userSettingFragment;


    public OmiseSearchFragment bikeTopFragment;

    public PointDetailFragment pointDetailFragment;

    public jp.gartador.bacchus.fragment.navbar.NavigationFragment bikeMemberLoginFragment;

    public NewsDetailFragment menuDetailFragment;

    private boolean checkDeviceRequestPending;

    public ActivityParams pendingMoveParams;


    private boolean stampAnimating;

    private boolean stampDismissBlocked;

        public boolean reloadRequired;

    public boolean useMemberCard;

    public boolean stampShowing;

    int counter;

    public boolean smsResultHandled;

    // GCM
    private GoogleCloudMessaging gcmClient = null;
    public AppSearchFragment appSearchFragment = null;

    private FirebaseAnalytics analytics;

    private BeaconCallbacks beaconCallbacks;
    private boolean beaconStarted = false;

    // パーミッション説明ダイアログのテーマ
    public int dialogTheme = 0;

    public boolean needsPhoneState = false;

    public boolean overrideBackKey = false;

    private boolean beaconAlertShowing;

    private boolean gcmRegistered = false;
    private boolean loadFailed = false;
    private boolean loadRetried = false;
    public boolean restarted = false;

    public boolean downloadShopDb = false;
    public boolean updateShopDb = false;

    public boolean backKeyConsumed = false;
    public boolean userStatusRequesting;
    boolean loaded;
    int permissionRequestCode;
    public int baseWidth;
    public int baseHeight;
    private boolean storagePermissionRequested = false;
    private boolean callPermissionRequested = false;

    public boolean foreground = false;

    // ビーコンアラートを再び表示できるまでの秒数
    public String beaconWaitSeconds;
    public int requestCode;
    public boolean showLoadingSpinner;
    public boolean isSuspended;
    public OmiseSearchShopListFragment shopSearchFragment;
    public boolean appendMemberId;        // trueの場合、外部URLに会員番号を付与する
    public boolean externalBrowserOpened;        // 外部ブラウザ表示フラグ
    public boolean skipOncePopup;
    private boolean moveUrlPending;
    public boolean moveToMyPage;
    private boolean beaconRepeatAllowed;

    public ActivityParams storeParams;
    public boolean isResumed;
    public boolean isAuthJoyCar;


    public static MemberInfo pointInfo = new MemberInfo();
    // carManager
    public static CarData carManager = new CarData();
    // sessionManager
    public static SessionData sessionManager = new SessionData();
    // requestManager
    public static NetworkRequest requestManager = new NetworkRequest();
    public boolean isAppActive;
    public AppSearchOmiseFragment listShopFragment;
    public ReserveAddFragment omiseReserveFragment;
    public OmiseSearchMapFragment listShopMapFragment;
    public jp.gartador.bacchus.fragment.appsearch.WebFragment listShopDetailFragment;
    public AppSearchFragment omiseTopFragment;
    public AccessFragment infoFragment;
    public MyListShopFragment cartTopFragment;
    public jp.gartador.bacchus.fragment.appsearch2.EditShopFragment cartShopEditFragment;
    public AppSearchFragment cartSearchFragment;
    public boolean futurePayDetailEnabled;
    public JSONArray shopArray;
    private TransferFragment transferFragment;
    private TransferSettingFragment transferSettingFragment;
    public int selected;
    public boolean dataFetcherInProgress;
    public String appTag;
    public boolean multipleCardNumbers;
    boolean refreshInProgress;
    public int requestCodeBluetooth;
    public boolean baseThemeLoaded;
    public boolean testMode;
    public boolean ctcMode;
    public boolean isBackNavigation;
    public boolean busy;
    private boolean stampUpdating;
    private boolean scanBusy;
    public boolean timelineRemoving;
    public boolean userSaved;
    public boolean qrTicketBusy;

    public String appId;

    public static int timeoutMillis = 30000;

    // マイバイク関連
    public static BikeList bikeList = new BikeList();
    public static MaintenanceStatus maintenanceHistoryResponse = new MaintenanceStatus();// 新規登録確認
    public boolean initialized;
    public boolean active;
    public int updateCount;
    public float touchStartX;

    public jp.gartador.bacchus.fragment.sanaioil.SanAiOilSmsTelFragment smsTelFragment;// 認証番号入力・登録完了画面
    public boolean dialogShowing;

    public static boolean analyticsEnabled;
    public static MaintenanceData responseStatus = new MaintenanceData();
    public static ResultData stampQuantity = new ResultData();
    public static RankUpInfo rankUpInfo = new RankUpInfo();
    public static String themeId = null;
    public static String textColor = null;
    public static String menuBackgroundColor = null;
    public static String menuBackgroundOpacity = null;
    public boolean menuVisible;
    public boolean loginChecked;
    public TopFragment homeFragment;
    public NewsListFragment menuFragment;
    public boolean launched;
    boolean favoriteShopCategory;
    NodeList rootNodes;
    private float localBaseScore;
    private float remoteBaseScore;
    private float localTemplateScore;
    private float remoteTemplateScore;
    private int installedThemeVersion;
    private File appDataFolder;
    private File commonFile;
    private String dataUrl;
    private String commonDownloadUrl;
    private String baseThemeUrl;
    private String templateUrl;
    private String appsVersion;
    private String themeVersion;
    private String serverThemeVersion;
    public NavigationDrawer customLayout;
    public boolean resumed;
    int backStackCount;
    public boolean retrySettingsLoaded;
    public boolean pushReceived;
    private boolean appendUrlsEnabled;
    boolean restored;
    private int requiredThemeVersion;
    public boolean openFragmentAfterLoad;
    public String loginAppId;
    public boolean appsLoaded;
    public WebFragment contentFragment;

    public boolean myListShopActive;
    public boolean cartActive;
    public jp.gartador.bacchus.fragment.appsearch2.MyListShopFragment wagamachiMyListShopFragment;

    boolean isBackFor;
    /**
     * Static fields are shared by every instance of this activity and outlive any single one.
     */
    public static AppSettings appSettings;
    public static boolean appInForeground;
    public boolean beaconScanning;
    public boolean pushOpened;
    public ZuttorideMarketLoginFragment marketLoginFragment;
    public CartPlusLoginFragment cartPlusLoginFragment;
    public jp.gartador.bacchus.fragment.point2.PointFragment cartPlusPointFragment;
    public FuturePayRegistFragment futurePayRegistrationFragment;
    public jp.gartador.bacchus.fragment.appsearch.AppSearchFragment omiseAppSearchFragment;
    public jp.gartador.bacchus.fragment.appsearch.AppSearchFragment wagamachiAppSearchFragment;
    public MemberCardMenuFragment memberMenuFragment;
    public PointDetailFragment pointResultFragment;
    public RoadServiceInputFragment memberInputFragment;
    public LoadServiceFragment memberServiceFragment;
    public boolean isFreshInstall;
    private BeaconDialogFragment beaconDialogFragment;
    private jp.gartador.bacchus.fragment.ctc.RegistrationFragment myPageFragment;
    private MyCarLoginFragment myCarLoginFragment;
    public int currentTabIndex;
    public boolean needsReload;
    private boolean callPermissionMissing;
    public boolean isFirstLaunch;
    public boolean isDownloading;
    public int requestCodeDefault;
    public boolean isPaused;
    boolean needDestroyFragment;
    public boolean isShopListMode;
    public int shopScreenCount;
    public boolean fromAppSearch;
    public boolean searchInitialized;
    public boolean hasMemberToken;
    public boolean memberCarListShown;
    public boolean openUnivaDetail;
    public String univaDetailUrl;
    public boolean useShopSearch;
    public ShopListFragment listingFragment;
    public String eventChoiceUrl1;
    public String eventChoiceUrl2;
    public String eventChoiceUrl3;
    public String drawerMenuItem1;
    public String drawerMenuItem2;
    public String drawerMenuItem3;
    public String drawerMenuItem4;
    public String drawerMenuItem5;
    public String footerMenuItem1;
    public String footerMenuItem2;
    public String footerMenuItem3;
    public String footerMenuItem4;
    public String footerMenuItem5;
    public String euDrawerMenuItem1;
    public String euDrawerMenuItem2;
    public String euDrawerMenuItem3;
    public String euDrawerMenuItem4;
    public String euDrawerMenuItem5;
    public String euDrawerMenuItem6;
    public String euDrawerMenuItem7;
    public String euDrawerMenuItem8;
    public String textDS;
    public String textDT;
    public String textDU;
    public String textDV;
    public String textDW;
    public String textDX;
    public String textDY;
    public String eventChoiceUrl4;
    public String eventChoiceUrl5;
    public String eventChoiceUrl6;
    public String eventChoiceUrl7;
    public String accessChoiceInfoId1;
    public String accessChoiceInfoId2;
    public String accessChoiceInfoId3;
    public String accessChoiceInfoId4;
    public String accessChoiceInfoId6;
    public String accessChoiceInfoId7;
    public boolean flagDl;
    public boolean flagDm;
    public String pointNewUserUrl;
    public String pointCardHistoryUrl;
    public String pointCardAboutUrl;
    public String textDq;
    public boolean flagDr;
    public boolean flagDs;
    public boolean memberModeEnabled;
    public String textDu;
    public String textDv;
    public String textDw;
    public String textDx;
    public String textDy;
    public String textDz;
    public ShopDatabase appleCarShopRepository;
    public boolean flagEl;
    public boolean flagEm;
    private FragmentManager fragmentManager;
    public boolean progressLocked;
    public boolean beaconStopped;
    private TicketList.Listener ticketListener;
    public static MemberInfo2 inviteUserInfo;
    public boolean isStartupDone;
    public boolean isMenuOpened;
    public boolean isDialogShown;
    public String pushMessage;
    public boolean isMultiShop;
    public jp.gartador.bacchus.fragment.appsearch.EditShopFragment editShopFragment;
    public jp.gartador.bacchus.fragment.appsearch2.EditShopFragment wagamachiEditShopFragment;
    public jp.gartador.bacchus.fragment.shopdetails.ShopDetailsFragment omiseSearchDetailFragment;
    public jp.gartador.bacchus.fragment.navbar.RoadServiceDrawerFragment bikeShopLoadServiceFragment;
    public jp.gartador.bacchus.fragment.applecar.AppleCarShopListFragment carShopListShopFragment;
    public jp.gartador.bacchus.fragment.loadservice.RoadServiceMapFragment commonRoadServiceFragment;
    public jp.gartador.bacchus.fragment.loadservice.RoadServiceInputFragment commonRoadServiceInputFragment;
    public jp.gartador.bacchus.fragment.loadservice.LoadServiceFragment commonLoadServiceFragment;
    public jp.gartador.bacchus.fragment.mybike.MyGarageFragment marketMaintenanceHistoryFragment;
    public jp.gartador.bacchus.fragment.point.PointUnivaFragment partnerPointFragment;
    public jp.gartador.bacchus.fragment.point2.PointFragment cartPlusDetailsFragment;
    public jp.gartador.bacchus.fragment.membercard.MemberPointCardFragment pointCardFragment;
    public jp.gartador.bacchus.fragment.registration.RegistrationFragment registrationFormFragment;
    public MemberCardNewFragment memberFragment;
    public jp.gartador.bacchus.fragment.AccessFragment shopDetailFragment;
    public jp.gartador.bacchus.fragment.mybike.WebFragment zuttorideWebFragment;
    public jp.gartador.bacchus.fragment.membercard.RoadServiceMapFragment roadServiceFragment;
    public jp.gartador.bacchus.fragment.membercard.RoadServiceInputFragment roadServiceInputFragment;
    public jp.gartador.bacchus.fragment.membercard.MemberCardMenuFragment memberCardMenuFragment;
    public jp.gartador.bacchus.fragment.shopdetails.EditShopFragment omiseSearchEditShopFragment;
    public jp.gartador.bacchus.fragment.shopdetails.OmiseSearchShopListFragment omiseSearchListShopFragment;
    public boolean isInstalled;
    public jp.gartador.bacchus.fragment.hakuju.HistoryHakujuFragment pointCardHistoryFragment;
    public jp.gartador.bacchus.fragment.hakuju.ConfirmRegisterHakujuFragment pointCardConfirmRegisterFragment;
    public jp.gartador.bacchus.fragment.hakuju.RegisterCompleteHakujuFragment pointCardRegisterCompleteFragment;
    public jp.gartador.bacchus.fragment.sanaioil.SanAiOilTutorialFragment smsTutorialFragment;
    boolean useShopAccess;
    private jp.gartador.bacchus.fragment.membercard.LoadServiceFragment loadServiceFragment;
    public boolean optionFlag;
    public MemberCardFragment memberCardFragment;
    public boolean stateFlag;
    public String tagName;
    public int retryCount;

    private jp.gartador.bacchus.fragment.appsearch.WebFragment webFragment;

    public static DemoShopRecord omiseSearchShopList = new DemoShopRecord();
    public static GeoLocation geoLocation = new GeoLocation();
    public AppleCarAdvancedFragment appleCarAdvancedFragment;
    public FooterFragment panelFragment;
    public NavigationFragment sheetFragment;
    public MemberCardNewFragment cardFragment;
    public AdvancedSearchFragment advancedSearchFragment;
    ImageDialogFragment common_dialog_fragment;
    boolean waiting;
    public int requestCodeFile;
    private boolean nfcReading;
    public boolean hasMemberCard;
    public boolean connected;
    private boolean stampCompleteRequested;
    private boolean stampCompletePending;
    public boolean omiseOpened;
    public int omiseOpenCount;
    public boolean navigationLocked;
    public boolean ticketQrScanned;
    public boolean autoRegister;

    public static int connectionTimeout = 30000;

    public jp.gartador.bacchus.fragment.shopdetails.WebFragment omiseSearchWebFragment;
    public jp.gartador.bacchus.fragment.mybike.WebFragment marketWebFragment;
    public FooterFragment footerFragment;

    public WebFragment2 authWebFragment;

    private jp.gartador.bacchus.fragment.appsearch2.WebFragment wagamachiWebFragment;

    private Tracker analyticsTracker;
    private File templateFolder;
    private File templateVersionFolder;
    private File commonVersionFolder;
    boolean loadingFlag;
    public boolean backDialogFlag;
    private float touchZ;

    private boolean backFlag;
    boolean beaconErrorShown;
    public boolean skipUserCheck;

    public int registeredAppleCarShopCount;

    public boolean finishOnBack;
    public boolean isAppleCar;
    public boolean appBackMode;
    public boolean appMoveMode;
    public boolean shopListEditMode;

    public DeviceInfo deviceInfo;
    /**
     * ブロードキャスト Action名
     */
    public static String broadcastAction = null;
    public AlertDialog dlg;
    public boolean started;
    public TimelineImageSaver imageSaver;
    /**
     * 広告の再表示までの秒数
     */
    public String adIntervalSeconds;
    public ShopDatabaseHelper shopDbHelper;
    public List<DemoShopRecord> cachedDetails;
    private BeaconDialogFragment currentAdDialog;
    private FacebookFragment facebookLogin;
    public boolean menuMode;
    private IntentFilter tokenFilter;
    private File externalDir;
    private boolean callDialogPending;
    private AlertDialog callConfirmDialog;
    public boolean resumeFlag;
    public int requestCodeGallery;
    private boolean returnedFromActivity;
    private boolean callRequested;
    boolean beaconDisplayEnabled;
    private boolean beaconScanStarted;
    /**
     * フラグ　一斉配信ページを表示
     */
    public boolean showBroadcastPage;
    public boolean loadSettingsOnStart;
    public static boolean isInForeground;
    AlertDialog notificationDialog;
    public int requestCodeCallPhone;
    public int requestCodePhoneState;
    public boolean returnToTopOnRestart;

    private boolean storageGrantPending;
    public WebFragment browseFragment;
    boolean refreshRequested;
    private boolean shouldCheckUpdate;
    private boolean launchHandled;
    private boolean updateChecking;
    private float lastSensorX;
    private float lastSensorY;
    private float lastSensorZ;
    public boolean reloadTheme;
    public boolean skipResume;
    private File commonLangFolder;
    private File zipFolder;
    private File templateLangFolder;
    public int displayMode;
    private ServiceConnection serviceConnector;
    public static	AppSettings               loadedAppSettings = new AppSettings();
    Dialog dialog;
    public    String    secondaryUrlMarker;
    private LocationService locationProvider;

    public boolean enableTouch;

    public boolean settingsApplied;
    boolean reloadRequested;
    public int countTabClick;

    //会員パラメータ付きURLを開いたかどうかのフラグ
    private boolean membersLinkOpened;

    /* 連携状態を判断するためのフラグ */
    public CartPlusLoginFragment cartLoginFragment;
    public boolean statusFlag;
    public boolean activeFlag;
    public boolean readyFlag;
    boolean resetPending;
    public float posX;
    public float posY;
    public boolean flagH;
    public OmiseSearchShopListFragment shopListFragment;
    public boolean resourceLoaded;
	ProgressDialog progressDialog;
	int requiredTemplateSize;
	private int templateRetryCount;
	private int unzipRetryCount;
	private String templateVersion;
	public int firstRequestCode;
	public int secondRequestCode;
	public int thirdRequestCode;
	public float widthScale;
	public float heightScale;
    public boolean featureEnabled;
    private int networkErrorCount;
    int templateUpdateVersion;
    int themeUpdateVersion;
    boolean sessionFlag;
    public jp.gartador.bacchus.fragment.appsearch2.AppSearchOmiseFragment2 wagamachiListShopFragment;
    private MemberAttributeFragment oldMemberFragment;
    private jp.gartador.bacchus.fragment.NewsDetailFragment2 newsDetailFragment;
    public boolean needsShopListReload;
    public boolean isAuthHomePending;
    public boolean useAuthHome;
    public boolean useMemberCardLogin;
    public boolean isFirstGuide;
    public boolean hasNetworkError;
    public boolean isWebTabMode;
    public int layoutType;
    public boolean topImageOption;
    private Object viewCa;
    public ArrayList<MenuItem2> memberList;
    public String checkInContent;
    public String checkInSortOrder;
    // Read by other files.
    public boolean addCardFirst;
    public boolean advancedSearchShown;
    public boolean alternateButtonImages;
    public boolean alternateMenuMode;
    public boolean appendMembersEnabled;
    public boolean appleCarListActive;
    public boolean attributeSectionEnabled;
    public boolean autoMemberIssued;
    public boolean autoMemberSet;
    public boolean autoScrollEnabled;
    public boolean autoSlideEnabled;
    public boolean backButtonFlag;
    public boolean badgeDataLoaded;
    public boolean badgeDataReady;
    public boolean badgeReady;
    public boolean badgeUpdateDisabled;
    public boolean birthdayEnabled;
    public boolean birthdayInputEnabled;
    public boolean bottomMenuPushMode;
    public boolean cardNumberEnabled;
    public boolean cardNumberSplitMode;
    public boolean compactLayout;
    public boolean ctcEnabled;
    public boolean defaultCategoryMode;
    public boolean disableBackKey;
    public boolean favoriteLimitEnabled;
    public boolean favoriteSectionEnabled;
    public boolean flagLiteMode;
    public boolean flagZ;
    public boolean fragmentActive;
    public boolean freeMember;
    public boolean hamburgerFlag;
    public boolean headerImageChanged;
    public boolean hideTicket;
    public boolean iconDownloadEnabled;
    public boolean iconFromServer;
    public boolean initialLoginMode;
    public boolean initialLoginShown;
    public boolean isDialogShowing;
    public boolean isFavoriteApp;
    public boolean isFragmentCreated;
    public boolean isMemberToShop;
    public boolean isShopMode;
    public boolean isTopPage;
    public boolean legacyMode;
    public boolean linkCompleted;
    public boolean linkFailed;
    public boolean localFavoriteMode;
    public boolean meacaEnabled;
    public boolean meacaMode;
    public boolean memberAttrEnabled;
    public boolean memberAttributeEnabled;
    public boolean memberCardCreated;
    public boolean memberCardShown;
    public boolean memberRegistered;
    public boolean memberUrlEnabled;
    public boolean menuRefreshedOnResume;
    public boolean myListRequested;
    public boolean nameInputEnabled;
    public boolean navigationOverrideActive;
    public boolean navigationOverrideEnabled;
    public boolean numberOnlyMode;
    public boolean omiseSearchShown;
    public boolean omiseSearchTopActive;
    public boolean pageScrollLocked;
    public boolean pointCardShowing;
    public boolean pointStopped;
    public boolean privacyEnabled;
    public boolean profileEnabled;
    public boolean profileUpdated;
    public boolean qmarkFlag;
    public boolean reRegisterRequested;
    public boolean refreshMenuOnResume;
    public boolean regularCardFirst;
    public boolean reloadPending;
    public boolean resourcesLoaded;
    public boolean rightMenuEnabled;
    public boolean rightMenuHidden;
    public boolean ruleEnabled;
    public boolean screenFlag;
    public boolean searchResultActive;
    public boolean shopDetailActive;
    public boolean showCloseButton;
    public boolean showDefaultIcon;
    public boolean showUserName;
    public boolean skipButtonShown;
    public boolean skipIconLoading;
    public boolean ticketButtonSet;
    public boolean timelineReloadRequested;
    public boolean topActive;
    public boolean topScreenShown;
    public boolean transitionPending;
    public boolean uploadTopLayout;
    public boolean useAccountIcon;
    public boolean useAlternateAssets;
    public boolean useCourseIcon;
    public boolean useCourseImage;
    public boolean useCourseLogo;
    public boolean useEan13;
    public boolean useMemberIcon;
    public boolean useProfileIcon;
    public boolean userStepEnabled;
    public boolean fullHeightLayout = true;
    public int carPosition;
    public int clickedId;
    public int currentBikeIndex;
    public int initialCardPosition;
    public int selectedCarPosition;
    public float baseDensity;
    public String arbeitUrl;
    public String branchlessAppId;
    public String hakujuIdSuffix;
    public String lineAppId;
    public String navLabel1;
    public String navLabel2;
    public String navLabel3;
    public String navLabel4;
    public String navLabel5;
    public String nightUrl;
    public String pointAboutUrl;
    public String pointHistoryUrl;
    public String shainUrl;
    public String accessChoiceInfoId5;
    public HashMap<Integer, Long> couponEndTimes = new HashMap<>();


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
        for(Integer shopId: RootActivityImpl.favoriteShopData.getShopIds()) {
            JSONObject extension = RootActivityImpl.shopListData.getShop(shopId.intValue()).getExtension();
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
        SessionPrefs.getInstance(this).setZuttorideMarketToken("token_" + appId, "");
        SessionPrefs.getInstance(this).setZuttorideMarketHideBike("");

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
                getCustomTabsPackages(appContext);
        String browserPackage =
                findChromePackage(appContext);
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
            useFourCardNumbers = true;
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
        // containerAppId must be non-null before this method runs, or equals throws.
        if (containerAppId.equals(baseUrl)) {
            downloadInProgress = true;
        }
        if (containerAppId.equals("200")) {
            flagJ = true;
        }
        if (getResources().getString(R.string.ticket_display_btn_sales_online).equals("1")) {
            showTicketSaleButton = true;
        }

        // A non-zero container type always sets isContainerApp, plus at most one type-specific flag for 1
        // to 6. A value of 0 leaves all of them false.
        int containerType = AppConfig.getInstance().getContainer();

        if(containerType != 0) {
            isContainerApp = true;
            if (containerType == 1) {
                isOmiseAppContainer = true;
            } else if(containerType == 2) {
                isWagamachiAppContainer = true;
            }else if(containerType == 3) {
                isOmiseSearchContainer = true;
            }else if(containerType == 5) {
                isBikeShopSearchContainer = true;
            }else if(containerType == 4) {
                isAppleCarContainer = true;
            }else if(containerType == 6) {
                isOfuroSearchContainer = true;
            }
        }
        // The omise and ofuro search modes fetch the shop CSV before their settings load.
        downloadShopDb = isOmiseSearchContainer || isOfuroSearchContainer;
        // appId is first assigned here. Code that builds preference keys from appId, such as
        // migrateInstallData, must run after this method.
        appId = AppConfig.getInstance().getContainerAppId();
        if(appId.equals("976")) {
            isApp976 = true;
        }
        if(getResources().getString(R.string.max_shop_flg).equals("1")) {
            suppressShopList = true;
        }
        if(getResources().getString(R.string.register_name_flg).equals("1")) {
            nameInputEnabled = true;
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
     * reach sleepAlertReceiver.
     */
    private void registerSleepReceiver() {
        String action = getPackageName() + ".sleep.recieve";
        IntentFilter intentFilter = new IntentFilter(action);
        registerReceiver(sleepAlertReceiver, intentFilter);
    }

    /**
     * Must pair with registerSleepReceiver, because unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private void unregisterSleepReceiver() {
        unregisterReceiver(sleepAlertReceiver);
    }

    /** Releases the shared data holders, listeners and helpers of the activity. */
    private void releaseResources() {
        if (apiRequester != null) {
            // Released before the reference is dropped, so the requester can free its own
            // resources first.
            apiRequester.release();
            apiRequester = null;
        }
        if (stateStore != null) {stateStore = null;}
        if (baseData != null) {
            baseData.clearAll();
            baseData = null;
        }
        if (stampCardData != null) {
            stampCardData.release();
            stampCardData = null;
        }
        if (reserveInfo != null) {
            reserveInfo.release();
            reserveInfo = null;
        }
        if (shopInfoData != null) {
            shopInfoData.release();
            shopInfoData = null;
        }
        if (shopCategory != null) {
            shopCategory.release();
            shopCategory = null;
        }
        if (shopListData != null) {
            // shopListData is emptied with clearShops rather than release before it is dropped.
            shopListData.clearShops();
            shopListData = null;
        }
        if (itemCatalog != null) {
            itemCatalog.release();
            itemCatalog = null;
        }
        if (newsList != null) {
            newsList.release();
            newsList = null;
        }
        if (couponStore != null) {
            couponStore.releaseLists();
            couponStore = null;
        }

        if (drawerState != null) {drawerState = null;}

        if (appDataStore != null) {appDataStore = null;}
        if (dialogAdManager != null) {
            dialogAdManager.release();
            dialogAdManager = null;
        }
        if (pointInfo != null) {
            pointInfo.release();
            pointInfo = null;
        }
        if (cartPlusPointInfo != null) {cartPlusPointInfo = null;}
        if (userInfo != null) {
            userInfo.release();
            userInfo = null;
        }
        if (inviteUserInfo != null) {
            inviteUserInfo.release();
            inviteUserInfo = null;
        }
        if (timelineList != null) {
            timelineList.release();
            timelineList = null;
        }
        if (appSettings != null) {
            appSettings.release();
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
        if (imageSaver != null) {imageSaver = null;}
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
            cameraHelper.clearPendingPhoto(this);
            cameraHelper = null;
        }
    }

	/**
	 * Only drops the references, and leaves the fragment manager untouched.
	 */
	private void releaseFragments() {
		if ( footerFragment != null ) {
			footerFragment = null;
		}
		if ( settingFragment != null ) {
			settingFragment = null;
		}
		if ( topFragment != null ) {
			topFragment = null;
		}
		if ( memberAttributeFragment != null ) {
			memberAttributeFragment = null;
		}
		if ( preloadedAttributeFragment != null ) {
			preloadedAttributeFragment = null;
		}
		if ( memberLoginFragment != null ) {
			memberLoginFragment = null;
		}
		if ( stampFragment != null ) {
			stampFragment = null;
		}
	}

	/**
	 * Only one update check runs while the update dialog is on screen, because the guard returns
	 * early.
	 */
	private void showUpdateCheck() {

		if ( updateDialog != null && updateDialog.isShowing() ) {
			return ;
		}
		appVersionInfo = new AppVersionChecker( RootActivityImpl.this );
		appVersionInfo.setCallback( new AppVersionChecker.VersionCallback() {
			
			@Override
			public void onResult(int resultCode) {
                // 最新版である場合
                if ( resultCode == 0 ) {

                    initLanguage() ;

                }
                // アップデートが必要な場合
                else if ( resultCode == 1 ) {
                    // アップデート要求ダイアログを表示
                    new Handler().post ( new Runnable(){
                        @Override
                        public void run(){

                            String title = resources.getString( R.string.dialog_update_title );
                            String message = resources.getString( R.string.dialog_app_version_error );
                            String pbText = resources.getString( R.string.dialog_button_exit );
                            String nbText = resources.getString( R.string.dialog_button_googlestore );

                            // Any earlier update dialog is dismissed before a new one is built, so
                            // at most one is shown.
                            if ( updateDialog != null && updateDialog.isShowing() ) {
                                updateDialog.dismiss() ;
                            }
                            updateDialog = new AlertDialog.Builder( RootActivityImpl.this )
                                    .setTitle( title )
                                    .setMessage( message )
                                    .setNegativeButton(
                                            nbText,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Uri uri = Uri
                                                            .parse("https://play.google.com/store/apps/details?id=" + getPackageName());
                                                    Intent i = new Intent(
                                                            Intent.ACTION_VIEW, uri);
                                                    startActivity(i);
                                                    dialog.dismiss();
                                                    // Clearing the reference lets a later check show the
                                                    // dialog again.
                                                    updateDialog = null;
                                                }
                                            }
                                    )
                                    .setPositiveButton(
                                            pbText,
                                            new DialogInterface.OnClickListener(){
                                                @Override
                                                public void onClick(DialogInterface d,int w) {
                                                    // The exit button closes this activity without going
                                                    // to the store.
                                                    finish() ;
                                                }
                                            }
                                    )
                                    .show();
                            // The dialog cannot be cancelled, so the user must either open the
                            // store or exit.
                            updateDialog.setCancelable(false);
                        }
                    });
                }
                // 通信エラーの場合
                else {
                    String eeTitle = resources.getString(R.string.dialog_error_title);
                    String eeMessage = resources.getString(R.string.dialog_error_get_data);
                    String eeNText = resources.getString(R.string.dialog_button_close);
                    showAlertDialog(eeTitle, eeMessage, eeNText);
                }
            }
		});
		appVersionInfo.checkVersion(this);
		
	}

	private void initParts(){
		initFlag = false ;
		appContext = this;
		resources = appContext.getResources();
		fragmentManager = getSupportFragmentManager();
		Display display = (( WindowManager ) getApplicationContext()
				.getSystemService( WINDOW_SERVICE ) )
				.getDefaultDisplay();

		Point size = new Point();
		display.getSize( size );
		// touchStartX holds the screen width in pixels here, and the scale and bar height below
		// are derived from it.
		touchStartX = size.x;
		displayHeight = size.y;

		float density = getResources().getDisplayMetrics().density ;
		DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
		int dpi = metrics.densityDpi;
		// xdpi is truncated to an int.
		currentFragmentIndex = ( int )metrics.xdpi;
		int baseWidth = 0;

		// Maps the screen density to a design base width and scale. For density 2.0 that is
		// baseWidth 720 and baseScale 1.0; for 3.0 it is 1080 and 1.5. At density 1.5 or below,
		// touchStartY is left as it was.
		if ( density <= 1.5 ) {

			baseWidth = 540;
			deviceResolution = "hdpi";
			baseScale = 0.75f;

		} else if ( density > 1.5 && density < 2.5 ) {

			baseWidth = 720;
			deviceResolution = "xhdpi";
			baseScale = 1.0f;
			// This is densityDpi relative to the bucket's nominal dpi, so 320 dpi gives 1.0 and
			// 360 dpi gives 1.125.
			touchStartY = (float)dpi/320;

		} else if ( density >= 2.5 && density < 3.5 ) {

			baseWidth = 1080;
			deviceResolution = "xxhdpi";
			baseScale = 1.5f;
			touchStartY = (float)dpi/480;

		} else if ( density >= 3.5 ) {

			baseWidth = 1440;
			deviceResolution = "xxxhdpi";
			baseScale = 2.0f;
			touchStartY = (float)dpi/560;

		}

		// This is the ratio of real width to design width. A 1080 px wide screen on an xxhdpi
		// device gives 1080 / 1080 = 1.0, and on an xhdpi base of 720 it would give 1.5.
		widthScale =  touchStartX / baseWidth;
		// The bar height is 15.3% of the screen width, for example 0.153 * 1080 ≈ 165 px.
		barHeight = 0.153f * touchStartX;
		widthScale =  touchStartX / baseWidth;
		// Each shared model is created only when it is null, so objects nulled by releaseManagers
		// or releaseAllManagers are rebuilt here, while existing ones and their data are kept.
		if ( apiRequester == null ) {
			apiRequester = new NetworkClient( RootActivityImpl.this );
			apiRequester.setListener( this );
		}
		if ( stateStore == null ) {
			stateStore = new StateStore();
		}

		// stateStore is guaranteed non-null by the check above, so the size can be set
		// unconditionally.
		stateStore.setScreenSize(touchStartX,displayHeight);

		if ( baseData == null ) {
			baseData = new ThemeData();
		}
		if ( appSettings == null ) {
			appSettings = new AppSettings( RootActivityImpl.this );
		}
		if ( userInfo == null ) {
			userInfo = new MemberInfo2( RootActivityImpl.this );
		}
		if ( inviteUserInfo == null ) {
			inviteUserInfo = new MemberInfo2( RootActivityImpl.this );
		}
		if ( stampCardData == null ) {
			stampCardData = new StampCardData();
		}
		if ( maintenanceHistoryResponse == null ) {
			maintenanceHistoryResponse = new MaintenanceStatus();
		}
		if ( reserveInfo == null ) {
			reserveInfo = new ReserveInfo();
		}

		if ( timelineList == null ) {
			timelineList = new TimelineList(RootActivityImpl.this);
		}
		
		if ( shopInfoData == null ) {
			shopInfoData = new ShopInfoData();
		}
		if ( shopCategory == null ) {
			shopCategory = new ShopCategory();
		}
		if ( shopListData == null ) {
			shopListData = new ShopListData();
		}
		if ( itemCatalog == null ) {
			itemCatalog = new CartItem();
		}
		if ( newsList == null ) {
			newsList = new NewsList();
		}
		if ( couponStore == null ) {
			couponStore = new CouponDataList();
		}
		if ( drawerState == null ) {
			drawerState = new DataHolder();
		}
		if ( appDataStore == null ) {
			appDataStore = new PlaceholderData();
		}
		if ( dialogAdManager == null ) {
			dialogAdManager = new DialogAdManager();
		}
		if ( pointInfo == null ) {
			pointInfo = new MemberInfo();
		}
		if ( cartPlusPointInfo == null ) {
			cartPlusPointInfo = new PointInfo2();
		}
		if ( preloadedAttributeFragment == null ) {
			preloadedAttributeFragment = new MemberAttributeFragment();
		}
		if ( memberLoginFragment == null ) {
			memberLoginFragment = new MemberLoginFragment();
		}
		if ( dataStore == null ) {
			dataStore = new FileBitmapStore( RootActivityImpl.this );
		}
		
		// Cookieの有効化
		if ( cookieManager == null ) {
			// CookieSyncManager.createInstance must run before the first CookieManager.getInstance
			// on older platform levels. The null check keeps this to one run per activity
			// instance.
			CookieSyncManager.createInstance( this );
			cookieManager = CookieManager.getInstance();
		}
		adSoundPlayer = MediaPlayer.create( this, R.raw.push_sound );
		alertPlayer = MediaPlayer.create( this, R.raw.shake_sound );
		vibrator = (Vibrator) getSystemService( VIBRATOR_SERVICE );
		// appId must already be set, because it is part of both the preferences file name and the
		// INSTALL_TAG key.
		SharedPreferences prefs = getSharedPreferences( AppConfig.getInstance().getPrefKey() + "_" +appId, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit() ;
		installTag = prefs.getString("INSTALL_TAG_" + appId ,"");
		// Only the exact value "INSTALL_END" turns the flag on. A missing tag reads as "" and
		// turns it off.
		if ( installTag.equals("INSTALL_END") ) {
			dialogShowing = true ;
		} else {
			dialogShowing = false ;
		}
		editor.putBoolean( "FuturePayRegist", dialogShowing );
		// commit() writes synchronously, so the stored flag is already on disk when this method
		// returns.
		editor.commit();
	}

	/**
	 * Full teardown. Unlike releaseManagers, this also clears themeData and appSettings, so
	 * initParts must run again before any shared model is used.
	 */
	private void releaseAllManagers(){

		apiRequester = null;

		if ( baseData != null ) baseData.clearLists();
		baseData = null;
		if ( appSettings != null ) appSettings.resetImages();
		appSettings = null;
		if ( userInfo != null ) userInfo.reset();
		userInfo = null;
		if ( stampCardData != null ) stampCardData.clear();
		stampCardData = null;

		if ( reserveInfo != null ) reserveInfo.clearItems();
		reserveInfo = null;

		if ( timelineList != null ) timelineList.clear();
		timelineList = null;

		if ( shopInfoData != null ) shopInfoData.resetShops();
		shopInfoData = null;

		if ( shopCategory != null ) shopCategory.clearChildren();
		shopCategory = null;
		
		if ( shopListData != null ) shopListData.resetShops();
		shopListData = null;

		if ( itemCatalog != null ) itemCatalog.reset();
		itemCatalog = null;

		if ( newsList != null ) newsList.reset();
		newsList = null;

		if ( couponStore != null ) couponStore.clearAll();
		couponStore = null;

		// Loading is stopped and the clients are detached before destroy(), so no page or JS
		// callback reaches this activity during or after teardown.
		if ( webView != null ) {
			webView.stopLoading();
			webView.setWebViewClient(null);
			webView.setWebChromeClient(null);
			webView.destroy();
			webView = null;
		}

		FragmentManager supportFragmentManager = getSupportFragmentManager() ;
		int bscount = supportFragmentManager.getBackStackEntryCount();
		// The loop runs once for each back stack entry counted before it starts, and not at all
		// when the stack is empty.
		while(--bscount >= 0){
			supportFragmentManager.popBackStack();
		}

		System.gc();

	}

	/**
	 * Same as releaseAllManagers, except that themeData and appSettings are kept.
	 */
	private void releaseManagers(){

		apiRequester = null;

		if ( userInfo != null ) userInfo.reset();
		userInfo = null;

		if ( stampCardData != null ) stampCardData.clear();
		stampCardData = null;

		if ( reserveInfo != null ) reserveInfo.clearItems();
		reserveInfo = null;

		if ( timelineList != null ) timelineList.clear();
		timelineList = null;
		
		if ( shopInfoData != null ) shopInfoData.resetShops();
		shopInfoData = null;
		
		if ( shopCategory != null ) shopCategory.clearChildren();
		shopCategory = null;
		
		if ( shopListData != null ) shopListData.resetShops();
		shopListData = null;
		if ( itemCatalog != null ) itemCatalog.reset();
		itemCatalog = null;
		if ( newsList != null ) newsList.reset();
		newsList = null;
		
		if ( couponStore != null ) couponStore.clearAll();
		couponStore = null;

		if ( webView != null ) {
			webView.stopLoading();
			webView.setWebViewClient(null);
			webView.setWebChromeClient(null);
			webView.destroy();
			webView = null;
		}
		FragmentManager supportFragmentManager = getSupportFragmentManager();
		int bscount = supportFragmentManager.getBackStackEntryCount();
		while(--bscount >= 0){
			supportFragmentManager.popBackStack();
		}

		System.gc();

	}
	
    /**
     * Re-encrypts the stored OAuth token and secret once. CRYPT_TYPE 0 (also the default when the
     * key is absent) marks values still in the old format, and writing 1 at the end keeps this
     * from running again.
     */
    private void migrateTokenEncryption() {
        SharedPreferences prefs = getSharedPreferences( AppConfig.getInstance().getPrefKey() + "_" +AppConfig.getInstance().getContainerAppId(), Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = prefs.edit() ;
        int cryptType = prefs.getInt( "CRYPT_TYPE", 0 );

        // Each stored value is a Base64 encoding of the CipherUtil ciphertext string, so it is
        // Base64-decoded first and then decrypted.
        if ( cryptType == 0 ) { // Base64のもののみ暗号化し直す
            String EncOldToken = null;
            String EncOldTokenSecret = null;

            String DecOldToken = null;
            String DecOldTokenSecret = null;
            //Token(暗号化)
            EncOldToken = prefs.getString( "OAUTH_TOKEN", null );
            //Token(復号化)
            if( EncOldToken !=null ){
                // A null from getString means the key was never written, and nothing is decoded
                // for it.
                byte[] bt = Base64.decode( EncOldToken, Base64.DEFAULT);
                String b64str = new String( bt );
                new CipherUtil(getApplicationContext());
                DecOldToken = CipherUtil.decrypt(this, b64str);
            }

            //TokenSecret(暗号化)
            EncOldTokenSecret = prefs.getString( "OAUTH_TOKEN_SECRET", null );
            //TokenSecret(復号化)
            if( EncOldTokenSecret !=null ){
                byte[] bt = Base64.decode(EncOldTokenSecret, Base64.DEFAULT);
                String b64str = new String(bt);
                new CipherUtil(getApplicationContext());
                DecOldTokenSecret = CipherUtil.decrypt(this, b64str);
            } else {
                DecOldToken = "";
            }
            // Only values that were actually recovered are written back, so a missing entry stays
            // missing instead of being stored as an encrypted null.
            if( DecOldToken != null ) {
                //Token(暗号化)
                new CipherUtil(getApplicationContext());
                // The new ciphertext gets the same Base64 wrapping as before, so readers keep
                // decoding and then decrypting in that order.
                String EncToken = CipherUtil.encrypt(this, DecOldToken);
                EncToken = Base64.encodeToString( EncToken.getBytes(), Base64.DEFAULT);
                editor.putString( "OAUTH_TOKEN", EncToken );
            }

            if( DecOldTokenSecret != null ){
                //TokenSecret(暗号化)
                new CipherUtil(getApplicationContext());
                String EncTokenSecret = CipherUtil.encrypt(this, DecOldTokenSecret);
                EncTokenSecret = Base64.encodeToString( EncTokenSecret.getBytes(), Base64.DEFAULT);
                editor.putString( "OAUTH_TOKEN_SECRET", EncTokenSecret );
            }
            // The version flag is written in the same editor batch as the tokens, so apply()
            // stores both or neither.
            editor.putInt("CRYPT_TYPE", 1);
            editor.apply();
        }
    }

    private void initScreen() {

        // The work is posted to the main looper so that every fragment transaction and view change
        // happens on the UI thread. The Runnable runs only after initScreen has returned.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {

            // Any exception inside the Runnable is caught and dropped. A failure part way through
            // leaves the screens built up to that point, and onScreenInitialized is not called.
            try {
                setupDrawer();
                updateLocation();
                // Every add is guarded by a tag lookup, so running this again does not stack
                // duplicate navigation, footer or top fragments.
                if (fragmentManager.findFragmentByTag("fragment_navigation") == null) {
                    fragmentTransaction = fragmentManager.beginTransaction();
                    bottomMenuFragment = new NavigationFragment();
                    bottomMenuFragment.setRootActivity(RootActivityImpl.this);
                    fragmentTransaction.add(R.id.header, bottomMenuFragment, "fragment_navigation");
                    fragmentTransaction.addToBackStack("fragment_navigation");
                    fragmentTransaction.commit();
                }
                if (fragmentManager.findFragmentByTag("fragment_footer") == null) {
                    fragmentTransaction = fragmentManager.beginTransaction();
                    footerFragment = new FooterFragment();
                    // The footer goes into a different container depending on footerInsideMenu.
                    // Both branches use the same tag, so only one footer can exist.
                    if (footerInsideMenu) {
                        footerFragment.setRootActivity(RootActivityImpl.this);
                        fragmentTransaction.add(R.id.footer_inside_menu, footerFragment, "fragment_footer");
                    } else {
                        footerFragment.setRootActivity(RootActivityImpl.this);
                        fragmentTransaction.add(R.id.footer, footerFragment, "fragment_footer");
                    }
                    fragmentTransaction.addToBackStack("fragment_footer");
                    fragmentTransaction.commit();
                }

                Fragment introFragment = fragmentManager.findFragmentByTag("fragment_top");
                if (introFragment == null) {
                    fragmentTransaction = fragmentManager.beginTransaction();
                    topFragment = new TopFragment();
                    topFragment.setRootActivity(RootActivityImpl.this);
                    Bundle bundle = new Bundle();
                    NavigationButton navButton;

                    // HOMEメニューのナビゲーションボタン種別をトップ画面に渡す
                    for (int i = 0; i < customLayout.getMenuItems().size(); i++) {
                        String values = customLayout.getMenuItems().get(i);
                        if (values.startsWith("HOME,") || values.startsWith("0,")) {
                            navButton = new NavigationButton(RootActivityImpl.this);
                            navButton.configure(values, jp.gartador.bacchus.common.custom_layout.NavigationButton.NavigationType.NAVIGATION_DRAWER, false);
                            bundle.putInt("LEFT_NAVIGATION", navButton.leftButtonType.getValue());
                            bundle.putInt("RIGHT_NAVIGATION", navButton.rightButtonType.getValue());
                            topFragment.setArguments(bundle);
                            break;
                        }
                    }
                    fragmentTransaction.add(R.id.container, topFragment, "fragment_top");
                    fragmentTransaction.addToBackStack("fragment_top");
                    fragmentTransaction.commit();
                }

                // プッシュ通知によるポップアップ画面表示待ち
                if (SessionPrefs.getInstance(appContext).isOpenPop(appId)) {
                    SessionPrefs.getInstance(appContext).setOpenPop(appId, false);
                    String proximityUuid = SessionPrefs.getInstance(appContext).getBeaconUuid(appId);
                    String major = SessionPrefs.getInstance(appContext).getBeaconMajor(appId);
                    adDialog = null;
                    showDialogAd(proximityUuid, major, "1");
                }

                // プッシュ通知による詳細画面表示
                if (SessionPrefs.getInstance(appContext).isStartActivitySuccess()) {
                    SessionPrefs.getInstance(getApplicationContext()).setStartActivitySuccess(false);
                    pushNewsId = SessionPrefs.getInstance(appContext).getNewsId(appId);
                    pushCouponId = SessionPrefs.getInstance(appContext).getCouponId(appId);
                    pushTicketId = SessionPrefs.getInstance(appContext).getTicketId(appId);
                    pushTimelineId = SessionPrefs.getInstance(appContext).getTimelineId(appId);

                    // Missing ids are stored as the literal text "null". Any other value, an empty
                    // string included, counts as present. Only one screen is opened, in this
                    // priority: news, then coupon, then ticket, then timeline.
                    if (!pushNewsId.equals("null")) {
                        showMessage("PUSH_NOTIFICATION_NEWS_REQUEST", (String) null);
                    } else if (!pushCouponId.equals("null")) {
                        showMessage("PUSH_NOTIFICATION_COUPON_REQUEST", (String) null);
                    } else if (!pushTicketId.equals("null")) {
                        showMessage("PUSH_NOTIFICATION_TICKET_REQUEST", (String) null);
                    } else if (!pushTimelineId.equals("null")) {
                        showMessage("PUSH_NOTIFICATION_TIMELINE_REQUEST", (String) null);
                    }
                }

                // The preferences file is kept per app, and its name is the configured key plus
                // "_" plus appId.
                String prefKey = AppConfig.getInstance().getPrefKey() + "_" + appId;
                final SharedPreferences prefs = getSharedPreferences(prefKey, Context.MODE_PRIVATE);
                installTag = prefs.getString("INSTALL_TAG_" + appId, "");
                boolean loggedIn = false;

                // A user counts as logged in exactly when the stored user id is non-empty.
                if (!SessionPrefs.getInstance(appContext).getUserId(appId).equals("")) { // ログイン済みかを確認
                    loggedIn = true;
                }

                // インストール完了前かつ未ログインの場合
                if (!installTag.equals("INSTALL_END") && !loggedIn) {
                    // The footer is hidden on this path, and that hide is committed in its own
                    // transaction.
                    getSupportFragmentManager().beginTransaction().hide(footerFragment).commit();
                    SharedPreferences.Editor editor = prefs.edit();
                    // The key removed here is "INSTALL_TAG" with no appId suffix. It is not the
                    // suffixed key read above.
                    editor.remove("INSTALL_TAG");
                    editor.apply();

                    // A single transaction is shared by all of the branches below, and each branch
                    // commits it at most once.
                    fragmentTransaction = fragmentManager.beginTransaction();
                    if (!isContainerApp) {
                        if (fragmentManager.findFragmentByTag("fragment_registration") == null) {
                            registrationTopFragment = new RegistrationTopFragment();
                            registrationTopFragment.setRootActivity(RootActivityImpl.this);
                            fragmentTransaction.replace(R.id.container, registrationTopFragment, "fragment_registration");
                            fragmentTransaction.addToBackStack("fragment_registration");
                            fragmentTransaction.commit();
                        }
                    } else if (!dataLoaded) {
                        // 表示モードに応じた店舗数を取得する
                        if (!isOmiseSearchContainer && !isOfuroSearchContainer && !isBikeShopSearchContainer) {
                            if (isAppleCarContainer) {
                                if (registeredAppleCarShops != null) {
                                    shopCount = registeredAppleCarShops.size();
                                }
                            } else if (registeredShopApps != null) {
                                shopCount = registeredShopApps.size();
                            }
                        } else if (cachedDetails != null) {
                            shopCount = cachedDetails.size();
                        }
                        // 複数店舗の場合は店舗一覧画面を表示する
                        if (shopCount > 1) {
                            if (isOmiseAppContainer) {
                                if (fragmentManager.findFragmentByTag("fragment_my_list_shop") == null) {
                                    myListShopFragment = new jp.gartador.bacchus.fragment.appsearch.MyListShopFragment();
                                    myListShopFragment.setRootActivity(RootActivityImpl.this);
                                    fragmentTransaction.replace(R.id.container, myListShopFragment, "fragment_my_list_shop");
                                    fragmentTransaction.addToBackStack("fragment_my_list_shop");
                                    fragmentTransaction.commit();
                                }
                            } else if (isWagamachiAppContainer) {
                                if (fragmentManager.findFragmentByTag("fragment_my_list_shop_wagamachi") == null) {
                                    wagamachiMyListShopFragment = new jp.gartador.bacchus.fragment.appsearch2.MyListShopFragment();
                                    wagamachiMyListShopFragment.setRootActivity(RootActivityImpl.this);
                                    fragmentTransaction.replace(R.id.container, wagamachiMyListShopFragment, "fragment_my_list_shop_wagamachi");
                                    fragmentTransaction.addToBackStack("fragment_my_list_shop_wagamachi");
                                    fragmentTransaction.commit();
                                }
                            } else if (!isOmiseSearchContainer && !isOfuroSearchContainer && !isBikeShopSearchContainer) {
                                // If isAppleCarContainer is off on this path, no screen is added and the
                                // transaction is left uncommitted.
                                if (isAppleCarContainer && fragmentManager.findFragmentByTag("fragment_apple_car_top") == null) {
                                    appleCarTopFragment = new jp.gartador.bacchus.fragment.applecar.AppleCarTopFragment();
                                    appleCarTopFragment.setRootActivity(RootActivityImpl.this);
                                    fragmentTransaction.replace(R.id.container, appleCarTopFragment, "fragment_apple_car_top");
                                    fragmentTransaction.addToBackStack("fragment_apple_car_top");
                                    fragmentTransaction.commit();
                                }
                            } else if (fragmentManager.findFragmentByTag("fragment_omise_search_top") == null) {
                                // isBikeShopSearchContainer chooses the navbar search fragment. Both choices
                                // use the same tag, so only one of them can be present.
                                if (isBikeShopSearchContainer) {
                                    omiseSearchFragment = new jp.gartador.bacchus.fragment.navbar.OmiseSearchFragment();
                                } else {
                                    omiseSearchFragment = new jp.gartador.bacchus.fragment.shopdetails.OmiseSearchTopFragment();
                                }
                                omiseSearchFragment.setRootActivity(RootActivityImpl.this);
                                fragmentTransaction.replace(R.id.container, omiseSearchFragment, "fragment_omise_search_top");
                                fragmentTransaction.addToBackStack("fragment_omise_search_top");
                                fragmentTransaction.commit();
                            }
                        // 1店舗のみの場合は検索画面を表示する
                        } else {
                            // singleShopMode is set even when the shop count is 0.
                            singleShopMode = true;
                            if (isOmiseAppContainer) {
                                if (fragmentManager.findFragmentByTag("fragment_app_search_omise") == null) {
                                    singleShopAppSearchOmiseFragment = new jp.gartador.bacchus.fragment.appsearch.AppSearchFragment();
                                    singleShopAppSearchOmiseFragment.setRootActivity(RootActivityImpl.this);
                                    fragmentTransaction.replace(R.id.container, singleShopAppSearchOmiseFragment, "fragment_app_search_omise");
                                    fragmentTransaction.addToBackStack("fragment_app_search_omise");
                                    fragmentTransaction.commit();
                                }
                            } else if (isWagamachiAppContainer) {
                                if (fragmentManager.findFragmentByTag("fragment_app_search_wagamachi") == null) {
                                    appSearchWagamachiFragment = new jp.gartador.bacchus.fragment.appsearch.AppSearchFragment();
                                    appSearchWagamachiFragment.setRootActivity(RootActivityImpl.this);
                                    fragmentTransaction.replace(R.id.container, appSearchWagamachiFragment, "fragment_app_search_wagamachi");
                                    fragmentTransaction.addToBackStack("fragment_app_search_wagamachi");
                                    fragmentTransaction.commit();
                                }
                            } else if (!isOmiseSearchContainer && !(isOfuroSearchContainer | isBikeShopSearchContainer)) {
                                if (isAppleCarContainer && fragmentManager.findFragmentByTag("fragment_apple_car_top") == null) {
                                    appleCarTopFragment = new jp.gartador.bacchus.fragment.applecar.AppleCarTopFragment();
                                    appleCarTopFragment.setRootActivity(RootActivityImpl.this);
                                    fragmentTransaction.replace(R.id.container, appleCarTopFragment, "fragment_apple_car_top");
                                    fragmentTransaction.addToBackStack("fragment_apple_car_top");
                                    fragmentTransaction.commit();
                                }
                            } else if (fragmentManager.findFragmentByTag("fragment_omise_search_top") == null) {
                                if (isBikeShopSearchContainer) {
                                    omiseSearchFragment = new jp.gartador.bacchus.fragment.navbar.OmiseSearchFragment();
                                } else {
                                    omiseSearchFragment = new jp.gartador.bacchus.fragment.shopdetails.OmiseSearchTopFragment();
                                }
                                omiseSearchFragment.setRootActivity(RootActivityImpl.this);
                                fragmentTransaction.replace(R.id.container, omiseSearchFragment, "fragment_omise_search_top");
                                fragmentTransaction.addToBackStack("fragment_omise_search_top");
                                fragmentTransaction.commit();
                            }
                        }
                    } else if (fragmentManager.findFragmentByTag("fragment_registration") == null) {
                        registrationTopFragment = new RegistrationTopFragment();
                        registrationTopFragment.setRootActivity(RootActivityImpl.this);
                        fragmentTransaction.replace(R.id.container, registrationTopFragment, "fragment_registration");
                        fragmentTransaction.addToBackStack("fragment_registration");
                        fragmentTransaction.commit();
                    }
                } else if (userInfo.getUserId().equals("")) {
                    String title = getString(R.string.dialog_error_title);
                    String message = getString(R.string.dialog_error_get_data);
                    String buttonText = getString(R.string.dialog_button_close);
                    showAlertDialog(title, message, buttonText);
                } else {
                    // The cachedDetails count is taken first. It is overwritten by the banner or
                    // beacon count whenever that list is non-null, so the later list wins.
                    if ((isOmiseSearchContainer || isOfuroSearchContainer || isBikeShopSearchContainer) && cachedDetails != null) {
                        shopCount = cachedDetails.size();
                    }
                    if (isAppleCarContainer) {
                        if (registeredAppleCarShops != null) {
                            shopCount = registeredAppleCarShops.size();
                        }
                    } else if (registeredShopApps != null) {
                        shopCount = registeredShopApps.size();
                    }
                    // The main screen is prepared only once, before any shop list is shown.
                    // afterMainScreenShown follows whether or not a list was added.
                    if (!dataLoaded) {
                        prepareMainScreen();
                        // suppressShopList suppresses the shop list even when there is more than one
                        // shop.
                        if (!suppressShopList && shopCount > 1) {
                            if (isOmiseAppContainer) {
                                if (fragmentManager.findFragmentByTag("fragment_my_list_shop") == null) {
                                    myListShopFragment = new jp.gartador.bacchus.fragment.appsearch.MyListShopFragment();
                                    myListShopFragment.setRootActivity(RootActivityImpl.this);
                                    fragmentTransaction.replace(R.id.container, myListShopFragment, "fragment_my_list_shop");
                                    fragmentTransaction.addToBackStack("fragment_my_list_shop");
                                    fragmentTransaction.commit();
                                }
                            } else if (isWagamachiAppContainer) {
                                if (fragmentManager.findFragmentByTag("fragment_my_list_shop_wagamachi") == null) {
                                    wagamachiMyListShopFragment = new jp.gartador.bacchus.fragment.appsearch2.MyListShopFragment();
                                    wagamachiMyListShopFragment.setRootActivity(RootActivityImpl.this);
                                    fragmentTransaction.replace(R.id.container, wagamachiMyListShopFragment, "fragment_my_list_shop_wagamachi");
                                    fragmentTransaction.addToBackStack("fragment_my_list_shop_wagamachi");
                                    fragmentTransaction.commit();
                                }
                            } else if (!isOmiseSearchContainer && !isOfuroSearchContainer && !isBikeShopSearchContainer) {
                                if (isAppleCarContainer && fragmentManager.findFragmentByTag("fragment_apple_car_top") == null) {
                                    appleCarTopFragment = new jp.gartador.bacchus.fragment.applecar.AppleCarTopFragment();
                                    appleCarTopFragment.setRootActivity(RootActivityImpl.this);
                                    fragmentTransaction.replace(R.id.container, appleCarTopFragment, "fragment_apple_car_top");
                                    fragmentTransaction.addToBackStack("fragment_apple_car_top");
                                    fragmentTransaction.commit();
                                }
                            } else if (fragmentManager.findFragmentByTag("fragment_omise_search_top") == null) {
                                if (isBikeShopSearchContainer) {
                                    omiseSearchFragment = new jp.gartador.bacchus.fragment.navbar.OmiseSearchFragment();
                                } else {
                                    omiseSearchFragment = new jp.gartador.bacchus.fragment.shopdetails.OmiseSearchTopFragment();
                                }
                                omiseSearchFragment.setRootActivity(RootActivityImpl.this);
                                fragmentTransaction.replace(R.id.container, omiseSearchFragment, "fragment_omise_search_top");
                                fragmentTransaction.addToBackStack("fragment_omise_search_top");
                                fragmentTransaction.commit();
                            }
                        }
                        afterMainScreenShown();
                    }
                }
                // This is reached on every path that completes without an exception, including the
                // error-dialog path.
                onScreenInitialized();
            } catch (Exception ex) {

            }
            }
        };

        mainHandler.post(myRunnable);

        // This flag is set before the posted Runnable has run, so beaconReady can be true while
        // the screens are still being built.
        beaconReady = true;
    }

    /**
     * @category 画面制御
     */

    private void setupDrawer() {
        // Any failure while building the drawer is swallowed, so the drawer may stay partly set
        // up.
        try {
            drawerLayout = findViewById(R.id.drawer_layout);
            drawerLayout.isDrawerOpen(Gravity.LEFT);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            LinearLayout left = findViewById(R.id.left_drawer_linear);
            // The drawer width comes from touchStartX, cast to int pixels.
            DrawerLayout.LayoutParams layoutParams = new DrawerLayout.LayoutParams((int) touchStartX, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = 3;
            left.setLayoutParams(layoutParams);
            if (customLayout == null) {
                customLayout = new NavigationDrawer(this);
                customLayout.setOnClickListener(drawerClickListener);
            }

            // The menu is rebuilt on every call and then saved under appId as JSON. This keeps the
            // saved copy in step with what is shown.
            customLayout.rebuildMenu();
            ArrayList<String> navigationMenu = customLayout.getMenuItems();
            if (navigationMenu != null) {
                String json = new Gson().toJson(navigationMenu);
                SessionPrefs.getInstance(appContext).setDrawer(appId, json);
            }

            customLayout.attachTo(left);
        } catch (Exception localException) {
        }
    }

    private void refreshState() {
        moveAfterInstall(true);
    }

    private void handleInstallTag() {
        // The preference file name is the configured prefix plus "_" plus appId. The install tag
        // is stored under that file and is keyed by appId as well.
        SharedPreferences prefs = getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + appId, MODE_PRIVATE);
        installTag = prefs.getString("INSTALL_TAG_" + appId, "");

        // A missing tag reads as "", which counts as a normal start and calls initScreen.
        if ((!installTag.equals("APP_TRANSFER"))) {
            initScreen();
        } else {
            // The "APP_TRANSFER" path runs once, because it rewrites the tag to "INSTALL_END"
            // before doing anything else.
            saveInstallTag(appId, "INSTALL_END");
            if (shopArray != null && shopArray.length() != 0) {
                if (appContext == null) {
                    appContext = this;
                }
                String data = shopArray.toString();
                SessionPrefs.getInstance(appContext).setArrayShop(data);
            }
            // The move to home is posted, so it runs after this method has finished.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    logEvent("RootActivity", "move_home", null);
                }
            });
        }
        if (isOmiseSearchContainer || isOfuroSearchContainer || isBikeShopSearchContainer) {

            // These lists must not be null once their mode flags are set, or the loop throws. When
            // nothing matches, the current record stays as it was.
            for (DemoShopRecord record : cachedDetails) {
                // Integer.valueOf(appId) throws if appId is not numeric. With ==, the result is
                // unboxed only when getAppId returns a primitive int; if it returns Integer, this
                // compares references instead.
                if (record.getAppId() == Integer.valueOf(appId)) {
                    currentSearchShop = record;
                    break;
                }
            }
        }
        if (isAppleCarContainer) {

            for (ShopRecord store : registeredAppleCarShops) {
                if (store.getAppId() == Integer.valueOf(appId)) {
                    currentAppleCarShop = store;
                    break;
                }
            }
        } else {

            // Whenever isAppleCarContainer is off, beaconList is the one searched.
            for (ShopAppList place : registeredShopApps) {
                if (place.getId() == Integer.valueOf(appId)) {
                    currentShop = place;
                    break;
                }
            }
        }

        // The pending check-device request is sent at most once, and only after the install has
        // completed.
        if (installTag.equals("INSTALL_END")) {
            if (checkDeviceRequestPending) {
                checkDeviceRequestPending = false;
                showMessage("CHECK_DEVICE_REQUEST_START", null);
            }
        }
        openReceive();
    }

    private void handlePendingMove() {
        if (deepLinkHandler == null) return;
        // When the stored mobile number is empty, an error is shown and the deep link is kept.
        // getMobileNumber must not return null.
        if (userInfo != null && userInfo.getUserId().equals("")) {
            showAlertDialog(getString(R.string.dialog_error_title), getString(R.string.dialog_error_get_data), getString(R.string.dialog_button_close));
            return;
        }

        if (deepLinkHandler.view != null && deepLinkHandler.view.equals("member")) {
            // The "member" link is cleared before any of these checks. If one of these screens is
            // already showing, nothing else happens.
            deepLinkHandler = null;
            if (isFragmentShown("MOVE_LOGIN_CART_PLUS", cartLoginFragment)) {
                return;
            }
            if (isFragmentShown("MOVE_MEMBER", memberFragment)) {
                return;
            }
            if (isFragmentShown("fragment_zuttoride_member_login", bikeMemberLoginFragment)) {
                return;
            }
            if (isFragmentShown("fragment_list_member_car", listMemberCardFragment)) {
                return;
            }
            // Which member screen opens depends on useMemberCard.
            String action = useMemberCard ? "move_member_card" : "move_member";
            logEvent("NavigationFragment", action, null);
        }
        // In SanAiOil mode the parser is kept so the link can still be handled at the next back
        // key.
        if (!isSanAiOilApp) {
            deepLinkHandler = null;
        }
    }

    /**
     * For example, 180 degrees becomes PI.
     */
    private double toRadians(double degrees) {
        return degrees * (Math.PI / 180.0);
    }

    /**
     * ディレクトリ内のファイルサイズの合計を返します。
     */
    public static int getDirectorySize(File directory) {
        // listFiles returns null for a path that is not a directory, or one that cannot be read.
        // The loop then throws.
        File[] files = directory.listFiles();
        int size = 0;
        for (File child : files) {
            if (child.isFile()) {
                // The total is held in an int, so any sum above Integer.MAX_VALUE bytes, about 2
                // GB, overflows.
                size = (int) (size + child.length());
            } else {
                size += getDirectorySize(child);
            }
        }
        return size;
    }

    private String getElementValue(String tagName, Element element) {
        // This takes the text of the first matching child tag. It throws if the tag is missing or
        // has no children.
        return element.getElementsByTagName(tagName).item(0).getChildNodes().item(0).getNodeValue();
    }

    private static String toHexString(byte[] bytes) {
        String result = "";
        for (int i = 0; i < bytes.length; i++) {
            // Adding 256 and dropping the first character always yields two lowercase hex digits.
            // For example, 0x0a gives 256+10=266, which is "10a" in hex and becomes "0a".
            result = result + Integer.toString((bytes[i] & 0xff) + 256, 16).substring(1);
        }
        return result;
    }

    public static void hideKeyboard(Activity activity) {
        // getCurrentFocus can be null; the exception that follows is caught and logged.
        try {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * One parser is created on first use and then reused for every later link.
     */
    private void handleDeepLink(Uri uri) {
        if (deepLinkHandler == null) {
            deepLinkHandler = new DeepLinkParser(this);
        }
        deepLinkHandler.parse(uri);
    }

    private void showFragment(Fragment fragment, String tag) {
        replaceFragment(fragment, tag, true, true);
    }

    /**
     * データディレクトリ内のファイルを削除します。
     */
    static public void deleteCacheFile(String fileName) {
        // The path is relative to appDataDir, which must already be set; while it is null, the
        // path begins with "null/". The result of delete is not checked.
        File target = new File(appDataDir + "/" + fileName);
        target.delete();
    }

    /**
     * ユーザー情報をサーバーから取得します。
     */
    private void requestUserStatus(String message, Bundle extras) {
        showProgress(true);

        // The requested move is saved here so the status response can finish it.
        if (pendingMoveParams == null) {
            pendingMoveParams = new ActivityParams();
        }
        pendingMoveParams.setMessage(message);
        pendingMoveParams.setExtras(extras);

        // The mobile number is zero-padded to seven digits, so 1234 becomes "0001234". It must
        // parse as an int, or this throws NumberFormatException.
        String mobileNumber = String.format("%1$07d", Integer.valueOf(userInfo.getUserId()));
        Bundle eventData = new Bundle();
        eventData.putString("mobile_number", mobileNumber);
        // This tag sends the status response back to the step that opens the reservation page.
        eventData.putString("response_tag", "request_sanaioil_api_user_status_success_before_move_reserve_page");

        sendEvent("", "request_sanaioil_api_user_status", eventData);
    }

    private void handleSmsResult(JSONObject response) {
        // Responses are ignored outside SanAiOil mode.
        if (!isSanAiOilApp) {
            return;
        }
        smsResultHandled = true;
        try {
            if (response.getString("result").equals("OK")) {
                int sms = response.getInt("sms");
                // sms 0, or any result other than "OK", sends the user to the tutorial. sms 1 with
                // store 0 opens the my-shop registration web page. Any other value does nothing.
                if (sms == 0) {
                    logEvent("RootActivity", "move_sanaioil_tutorial", null);
                } else if (sms == 1) {
                    int store = response.getInt("store");
                    if (pendingMoveParams == null) {
                        pendingMoveParams = new ActivityParams();
                    }
                    pendingMoveParams.setCode(store);
                    if (store == 0) {
                        String webUrl = resources.getString(R.string.sanaioil_web_base_url);
                        String targetUrl = CommonUtils.concat(webUrl, resources.getString(R.string.sanaioil_url_myshop));

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("IS_REMOVE_NAVIGATION_LR", true);
                        bundle.putBoolean("IS_OVERRIDE_BACKKEY_EVENT", true);
                        bundle.putString("MOVE_URL", targetUrl);
                        bundle.putBoolean("IS_USE_NAVIGATION_TITLE_TEXT", true);
                        // The title font is 18 scaled by getAccelX.
                        int fontSize = (int) (18f * getAccelX());
                        NavigationTitleData titleData = new NavigationTitleData(resources.getString(R.string.sanaioil_myshop_register_title_text), fontSize, Color.rgb(77, 128, 255), true);
                        bundle.putSerializable("NAVIGATION_TITLE_DATA", titleData);
                        logEvent("RootActivity", "move_web", bundle);
                    }
                }
            } else {
                logEvent("RootActivity", "move_sanaioil_tutorial", null);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 指定された全てのパーミッションが許可されているかを返します。
     */
    static public boolean hasPermissions(Context context, String... permissions) {
        // Before Android M, and when context or permissions are null, this returns true. An empty
        // list also returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    private void showStampAnimation(boolean hasStamp, String stampId) {
        // With the completion animation turned off, only the progress fragment is updated.
        if (!loadedAppSettings.isStampCompleteEnabled()) {
            refreshStampViews(hasStamp, stampId);
            return;
        }

        final RelativeLayout root = (RelativeLayout) findViewById(R.id.root_layout);
        final ImageView overlay = new ImageView(this);
        overlay.setBackgroundColor(Color.BLACK);
        // A 60% black overlay covers the whole root layout until the stamp is tapped.
        overlay.setAlpha(0.6f);
        overlay.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(overlay);

        // The default image is used when there is no stamp, and for any stampId not listed below.
        String imagePath = SessionPrefs.getInstance(appContext.getApplicationContext()).getUrlCommon() + "stamp/stamp_complete.png";
        if (hasStamp) {
            // When hasStamp is true, stampId must not be null.
            if (stampId.equals("bronze")) {
                imagePath = SessionPrefs.getInstance(appContext.getApplicationContext()).getUrlCommon() + "stamp/stamp_complete_bronze.png";
            } else if (stampId.equals("silver")) {
                imagePath = SessionPrefs.getInstance(appContext.getApplicationContext()).getUrlCommon() + "stamp/stamp_complete_silver.png";
            } else if (stampId.equals("gold")) {
                imagePath = SessionPrefs.getInstance(appContext.getApplicationContext()).getUrlCommon() + "stamp/stamp_complete_gold.png";
            } else if (stampId.equals("platinum")) {
                imagePath = SessionPrefs.getInstance(appContext.getApplicationContext()).getUrlCommon() + "stamp/stamp_complete_platinum.png";
            } else if (stampId.equals("add1")) {
                imagePath = SessionPrefs.getInstance(appContext.getApplicationContext()).getUrlCommon() + "stamp/stamp_complete_additional1.png";
            } else if (stampId.equals("add2")) {
                imagePath = SessionPrefs.getInstance(appContext.getApplicationContext()).getUrlCommon() + "stamp/stamp_complete_additional2.png";
            } else if (stampId.equals("add3")) {
                imagePath = SessionPrefs.getInstance(appContext.getApplicationContext()).getUrlCommon() + "stamp/stamp_complete_additional3.png";
            }
        }

        // decodeFile returns null for a missing file, and then getWidth throws.
        Bitmap bitmap = BitmapFactory.decodeFile(new File(imagePath).getAbsolutePath());
        Bitmap scaledBitmap = bitmap;
        if (widthScale != 1.0f) {
            scaledBitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * widthScale, bitmap.getHeight() * widthScale);
        }

        // The margins are design values, 19 and 250, scaled by the screen scale times the image
        // scale. For example, a scale of 2 gives margins of 38 and 500.
        float scale = baseScale * widthScale;
        final ImageView stampView = new ImageView(this);
        stampView.setImageBitmap(scaledBitmap);


        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        double leftMargin = 19;
        params.leftMargin = (int) (leftMargin * scale);

        double topMargin = 250.0;
        params.topMargin = (int) (topMargin * scale);

        stampView.setLayoutParams(params);
        // The stamp cannot be tapped until the animation ends.
        stampView.setEnabled(false);

        root.addView(stampView);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.stamp_complete_anim);
        animation.cancel();

        final String finalStampId = stampId;
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                stampAnimating = true;
                stampShowing = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                stampView.setEnabled(true);
                stampFragment.removeStampViews();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        stampView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissal is posted to the main thread. When stampDismissBlocked is true, the
                // stamp stays on screen.
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (stampDismissBlocked) {
                            return;
                        }

                        stampAnimating = false;
                        stampShowing = false;

                        root.removeView(stampView);
                        root.removeView(overlay);

                        // The count is refreshed for the earned stamp type, or for the user's rank
                        // when there is no stamp.
                        if (hasStamp) {
                            stampFragment.restoreCountView();
                            stampFragment.refreshStampsForType(true, finalStampId);
                        } else {
                            stampFragment.restoreCountView();
                            stampFragment.refreshStampsForType(true, userInfo.getStampType());
                        }
                    }
                });
            }
        });

        stampView.startAnimation(animation);
    }

    private void showMyBikeLoginError(boolean isSuccess, String code, String message) {
        if (isSuccess) {
            String displayMessage;
            switch (code) {
                case "111":
                case "121":
                case "123":
                case "124":
                    // The server message is used unless it is empty or the literal text "null".
                    // Every other case falls back to a fixed string.
                    displayMessage = (message.isEmpty() || message.equals("null")) ?
                            resources.getString(R.string.mybike_login_error_message_for_other_code_999) : message;
                    marketLoginFragment.showErrorMessage(displayMessage, true);
                    break;
                case "122":
                    displayMessage = resources.getString(R.string.mybike_login_error_message_for_login_failed_with_code_122);
                    marketLoginFragment.showErrorMessage(displayMessage, true);
                    break;
                default:
                    displayMessage = resources.getString(R.string.mybike_login_error_message_for_other_code_999);
                    marketLoginFragment.showErrorMessage(displayMessage, true);
                    break;
            }
        } else {
            // A failed request always shows the server message, whatever the code.
            switch (code) {
                case "111":
                case "121":
                    showLoginErrorDialog(message);
                    break;
                default:
                    showLoginErrorDialog(message);
                    break;
            }
        }
    }

    private boolean isFragmentShown(String tag, Fragment fragment) {
        Fragment current;
        if (fragment == null) {
            return false;
        }
        // This looks up the fragment by tag and compares its class with the class of the given
        // fragment.
        current = fragmentManager.findFragmentByTag(tag);
        if (current == null) {
            return false;
        } else if (!current.isVisible()) {
            // When the tagged fragment exists but is hidden behind the web content, the back stack
            // is popped to it and it counts as shown.
            if (contentFragment != null && contentFragment.isVisible()) {
                getSupportFragmentManager().popBackStack(tag, 0);
                return true;
            }
            return false;
        } else if (current.getClass().equals(fragment.getClass())) {
            return true;
        } else {
            return false;
        }
    }

    private boolean handleNavigationItem(NavigationButton item, String tag) {
        String targetTag = "fragment_top";
        NavigationButton.NavigationType navigationType = item.navigationType;
        // Only footer and drawer items are checked; every other type moves at once.
        if (navigationType != NavigationButton.NavigationType.NAVIGATION_FOOTER && navigationType != NavigationButton.NavigationType.NAVIGATION_DRAWER) {
            return true;
        }

        List<Fragment> fragmentList = fragmentManager.getFragments();
        for (Fragment currentFragment : fragmentList) {
            if (currentFragment != null && currentFragment.isVisible()) {
                String currentTag = currentFragment.getTag();
                // The navigation and footer fragments are always visible, so they are skipped.
                if (currentTag.equals("fragment_navigation") || currentTag.equals("fragment_footer")) {
                    continue;
                }
                // If the target screen is already visible, nothing moves and false is returned.
                if (currentTag.equals(item.moveTarget.name())) {
                    clearBackFlag();
                    return false;
                }
                if (currentTag.equals(tag)) {
                    clearBackFlag();
                    return false;
                }
                // For any other screen, the back stack is popped to the top screen before the
                // move. Only the first visible content fragment is checked.
                if (!currentTag.equals(targetTag)) {
                    getSupportFragmentManager().popBackStack(targetTag, 0);
                }
                return true;
            }
        }
        return true;
    }

    private class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The web view is hidden whenever an alert arrives. Only a non-empty message is handed
            // to introduceFragment as the PIN. Returning true means no native alert dialog is
            // shown.
            webView.setVisibility(View.INVISIBLE);
            if (message != null && message.length() != 0) {
                introduceFragment.onTwitterPinEntered(message);
            }
            return true;
        }
    }

    private boolean handleBackKey() {
        if (!overrideBackKey) {
            return false;
        }

        if (backKeyConsumed) {
            backKeyConsumed = false;
            return false;
        }

        // A pending deep link takes priority over the user-status request. It is consumed only
        // once: the handler is dropped and backKeyConsumed is set, so the next back press goes to
        // the default handling and resets the flag.
        if (deepLinkHandler != null && deepLinkHandler.handle()) {
            DeepLinkParser parser = deepLinkHandler;
            if (parser.resetRequested) {
                String url = parser.resultUrl;
                Bundle args = new Bundle();
                args.putBoolean("IS_REMOVE_NAVIGATION_LR", parser.passwordReset);
                args.putBoolean("IS_OVERRIDE_BACKKEY_EVENT", true);
                args.putString("MOVE_URL", url);
                // The target URL goes to the web fragment that is already showing. Otherwise a
                // move_web event is logged with the same arguments.
                if (isFragmentShown("fragment_web", contentFragment)) {
                    contentFragment.applyArguments(args);
                } else {
                    logEvent("RootActivity", "move_web", args);
                }
            }
            deepLinkHandler = null;
            backKeyConsumed = true;
            return false;
        } else {
            // While a user-status request is in flight, further back presses still return true but
            // do not send a second request.
            if (!userStatusRequesting) {

                showProgress(true);

                Bundle params = new Bundle();
                // The member ID is zero-padded to at least seven digits. For example, 4521 becomes
                // "0004521", while longer IDs stay as they are.
                params.putString("mobile_number", String.format("%1$07d", userInfo.getUserNumber()));
                params.putString("response_tag", "request_sanaioil_api_user_status_success");
                sendEvent("", "request_sanaioil_api_user_status", params);

            }
        }

        // Returning true means the back key is handled here and the default back behaviour is
        // skipped.
        return true;
    }

    /**
     * gcmの通信処理
     */
    private void registerGcm() {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                if (resources == null) {
                    resources = getResources();
                }
                // An empty string means success. The IOException message is returned, but
                // onPostExecute ignores it, and gcmRegistered stays false.
                String msg = "";
                try {
                    if (gcmClient == null) {
                        gcmClient = GoogleCloudMessaging.getInstance(appContext);
                    }
                    String senderId = AppConfig.getInstance().getRegistrationId();
                    String registrationId = gcmClient.register(senderId);
                    userInfo.setRegistrationId(registrationId);

                    userInfo.setPushDeviceId(FirebaseInstanceId.getInstance().getToken());

                    gcmRegistered = true;
                    showMessage("CHECK_DEVICE_REQUEST_START", (String) null);

                } catch (IOException e) {
                    msg = "Error :" + e.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        };
        task.execute(null, null, null);
    }

    /**
     * showMemberCard メンバーカードの表示
     */
    private void showMemberCard() {
        if (loadedAppCustomize.memberType != null && !loadedAppCustomize.memberType.isEmpty()) {
            String[] types = loadedAppCustomize.memberType.split(",");
            if (types.length > 0) {
                String cardType = types[0];

                // The memberType value has the form "WEB,<url>". When the URL part is present and
                // non-empty, it opens the URL instead of the card. Any other value falls through
                // to the native member card.
                if (cardType != null && cardType.equals("WEB") && types.length > 1) {

                    String urlPath = types[1];
                    if (urlPath != null && !urlPath.equals("")) {
                        openMoveUrl(urlPath, new Bundle());
                        return;
                    }
                }
            }
        }
        // The fragment is created and given its arguments only when CommonUtils reports it is not
        // ready. Otherwise the existing instance is pushed again.
        if (!CommonUtils.isFragmentReady(memberFragment)) {
            memberFragment = new MemberCardNewFragment();
            memberFragment.setListener(this);

            Bundle args = new Bundle();
            args.putInt("MEMBER_ID", 1);
            memberFragment.setArguments(args);
        }
        showFragment(memberFragment, "MOVE_MEMBER");
    }


    private String currentVisibleTag() {
        for (Fragment f : fragmentManager.getFragments()) {
            if (f != null && f.isVisible()) {
                String tag = f.getTag();
                // Navigation and footer are skipped so the content fragment's tag is returned. The
                // result is "" when no other fragment is visible. A visible fragment without a tag
                // would throw here.
                if (tag.equals("fragment_navigation") || tag.equals("fragment_footer")) {
                    continue;
                }
                return tag;
            }
        }
        return "";
    }


    /**
     * showNormalStamp 通常のスタンプを押す。
     */
    private void showNormalStamp() {
        showStampAnimation(false, "normal");
    }


    private void openStartTarget() {
        // The reservation URL takes priority over the phone number. When both are empty, nothing
        // happens.
        if (appSettings.getReserveUrl() != null && !appSettings.getReserveUrl().equals("")) {
            Bundle args = new Bundle();
            args.putString("MOVE_URL", appSettings.getReserveUrl());
            args.putString("ACCESS", "1");
            logEvent("RootActivity", "move_web", args);
        } else if (appSettings.getReserveTel() != null && !appSettings.getReserveTel().equals("")) {
            showCallConfirm(appSettings.getReserveTel());
        }
    }

    private void startBeaconScan() {
        // This guard makes beacon setup run at most once per activity instance, even if the posted
        // work returns early because the activity is finishing.
        if (beaconStarted) {
            return;
        }
        beaconStarted = true;
        Handler dialogHandler = new Handler(Looper.getMainLooper());
        dialogHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                BeaconHelper.init(RootActivityImpl.this);
                beaconCallbacks = new BeaconCallbacks(RootActivityImpl.this);
                beaconCallbacks.setListener(RootActivityImpl.this);
                int st = beaconCallbacks.getAdapterState();
                // 2: Bluetooth が無効なので有効化を要求する
                if (st != 1 && st == 2) {
                    Intent intentBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    RootActivityImpl.this.startActivityForResult(intentBluetooth, 1);
                }

            }
        });
    }

    private void showBeaconAlert() {
        Resources resources = getResources();
        AlertDialog dialog;
        String title = resources.getString(R.string.dialog_confirm_title);
        String message = resources.getString(R.string.beacon_stamp_deafult);
        String buttonLabel = resources.getString(R.string.dialog_button_close);

        dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishBeaconAlert();
                    }
                })
                .show();
        // Cancelling is turned off after show(), so only the close button leads to
        // finishBeaconAlert. The sound plays only if it is not already playing.
        dialog.setCancelable(false);
        if (!adSoundPlayer.isPlaying()) {
            adSoundPlayer.start();
        }
    }


    /**
     * 待機タイマーを開始し、振動させてスタンプ表示を更新する。
     */
    private void finishBeaconAlert() {
        // beaconWaitSeconds is parsed as a whole number of seconds, so a null or non-numeric value
        // throws here before the timer, the vibration or the stamp refresh happen. For example,
        // "30" gives a timeout of 30000 ms.
        final long timeout = Integer.valueOf(beaconWaitSeconds) * 1000; // ミリ秒
        final long start = System.currentTimeMillis();
        // The timer polls every 100 ms, starting after 100 ms. Once more than timeout ms have
        // passed since start, it clears beaconAlertShowing and cancels itself. The flag is written
        // from the timer thread, not the main thread.
        final Timer cancelTimer = new Timer(false);
        cancelTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                long elapsed = System.currentTimeMillis() - start;
                if (timeout < elapsed) {
                    beaconAlertShowing = false;
                    cancelTimer.cancel();
                }
            }
        }, 100, 100);

        vibrator.vibrate(1000);
        Handler dialogHandler = new Handler(Looper.getMainLooper());

        // The stamp views are rebuilt on the main looper because they are views owned by
        // stampFragment. The order matters: clear first, then build, then refresh.
        dialogHandler.post(new Runnable() {

            @Override
            public void run() {
                stampFragment.clearStampViews();
                stampFragment.buildStampView();
                stampFragment.refreshStamps(false);
            }
        });
    }

    private void requestCallPermission() {
        callDialogPending = true;
        // パーミッションの確認
        if (Integer.valueOf(Build.VERSION.SDK_INT) >= Build.VERSION_CODES.M) {
            String[] callPermissions = {
                    Manifest.permission.CALL_PHONE,
            };
            int callPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
            if (callPermission != PackageManager.PERMISSION_GRANTED) {
                // The permission request is repeated only if the system would show a rationale, or
                // if it has never been asked in this activity. Otherwise the method returns
                // without showing callDialog, and callPermissionPending stays true.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE) || !callPermissionRequested) {
                    callPermissionRequested = true;
                    ActivityCompat.requestPermissions(
                            this,
                            callPermissions,
                            1001
                    );
                }
                return;
            }
        }

        // This is reached only when CALL_PHONE is already granted, or below API 23.
        callConfirmDialog.show();
        callDialogPending = false;
    }

    private void showPermissionSettingsDialog() {
        String title = getResources().getString(R.string.dialog_error_title);
        String sub_title = getResources().getString(R.string.dialog_permission_error);
        String btn_title = getResources().getString(R.string.dialog_button_permission_set);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(sub_title)
                .setPositiveButton(btn_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(settingsIntent);
                    }
                })
                .create()
                .show();
    }

    private void showPermissionExplainDialog() {
        String title = getResources().getString(R.string.button_location_on);
        String message = getResources().getString(R.string.dialog_explain_permission);
        String btn_agree = getResources().getString(R.string.dialog_expalain_permission_agree);
        String btn_disagree = getResources().getString(R.string.dialog_expalain_permission_disagree);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int mode = getResources().getConfiguration().uiMode &
                    Configuration.UI_MODE_NIGHT_MASK;
            // On API 29 and above the dialog theme follows night mode, 3 for light and 2 for dark.
            // An undefined night mode keeps the previous dialogTheme.
            switch (mode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    dialogTheme = AlertDialog.THEME_HOLO_LIGHT;
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    dialogTheme = AlertDialog.THEME_HOLO_DARK;
                    break;
            }
        } else {
            dialogTheme = AlertDialog.THEME_HOLO_LIGHT;
        }

        errorDialog = new AlertDialog.Builder(this, dialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(btn_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (Integer.valueOf(Build.VERSION.SDK_INT) >= Build.VERSION_CODES.M) {
                            SessionPrefs prefs = SessionPrefs.getInstance(getApplicationContext());
                            prefs.setShowDialogPermission(true);

                            String[] permissions = {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.BLUETOOTH,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                            };

                            // The base permission set is replaced in two cases: READ_PHONE_STATE
                            // is added when needsPhoneState is set, and for the two sanaioil app
                            // IDs location is dropped.
                            if (needsPhoneState) {
                                permissions = new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.BLUETOOTH,
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.READ_PHONE_STATE
                                };
                            } else {
                                if (appId.equals(getResources().getString(R.string.app_id_sanaioil)) ||
                                        appId.equals(getResources().getString(R.string.app_id_sanaioil_honban))) {
                                    permissions = new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.BLUETOOTH,
                                    };
                                }
                            }

                            boolean hasBlePermission = hasPermissions(RootActivityImpl.this, permissions);

                            int permission = ContextCompat.checkSelfPermission(RootActivityImpl.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            // The request is sent when external-storage write is missing or any
                            // permission in permissions is missing. The rationale check looks
                            // only at WRITE_EXTERNAL_STORAGE.
                            if (permission != PackageManager.PERMISSION_GRANTED || !hasBlePermission) {
                                // 許可されていない時
                                if (ActivityCompat.shouldShowRequestPermissionRationale(RootActivityImpl.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        || !storagePermissionRequested) {
                                    storagePermissionRequested = true;
                                    ActivityCompat.requestPermissions(
                                            RootActivityImpl.this,
                                            permissions,
                                            permissionRequestCode
                                    );
                                }
                            } else {
                                // When everything is granted, a pending call permission is handled
                                // first. Otherwise shop DB download or the settings load starts.
                                if (callDialogPending) {
                                    requestCallPermission();
                                } else {
                                    if (downloadShopDb || updateShopDb) {
                                        new ShopDatabaseDownloadTask().execute(new Void[0]);
                                    } else {
                                        startSettingsLoad();
                                    }
                                }
                            }
                        } else {
                            if (downloadShopDb || updateShopDb) {
                                new ShopDatabaseDownloadTask().execute(new Void[0]);
                            } else {
                                startSettingsLoad();
                            }
                        }

                        // The retry state is reset whichever branch was taken above.
                        loadFailed = false;
                        loadRetried = false;
                        retryCount = 0;
                        CookieSyncManager.getInstance().startSync();
                    }
                })
                .setPositiveButton(btn_disagree, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Declining the explanation closes the activity.
                        finish();
                    }
                })
                .show();
        errorDialog.setCancelable(false);
    }

    private void showDataErrorDialog() {
        String title = getString(R.string.dialog_error);
        String message = getString(R.string.dialog_error_get_data);
        String btnStr = getString(R.string.title_button_no);
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(btnStr, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // NO ボタン押下
                        alertDialog = null;
                    }
                })
                .show();
        alertDialog.setCancelable(false);

        showProgress(false);
    }

    private void initAnalytics() {

        analytics = FirebaseAnalytics.getInstance(this);

        if (analytics != null) {
            try {
                logHomeEvent();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void logHomeEvent() {
        Bundle bundle = new Bundle();
        // The build ID and device name are added only when they are non-empty.
        if (Build.ID != null && !Build.ID.isEmpty()) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Build.ID);
        }
        if (Build.DEVICE != null && !Build.DEVICE.isEmpty()) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Build.DEVICE);
        }
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "AndroidApps");
        analytics.logEvent("HOME", bundle);
    }

    public static void deleteFilePath(String path) {
        File file = new File(path);
        file.delete();
    }

    private String findChromePackage(Context context) {
        String resultPackage = null;

        String[] chromePackageNames = {
                "com.android.chrome",   // Chrome
                "com.chrome.beta",      // Chrome Beta
                "com.chrome.dev",       // Chrome Dev
                "com.chrome.canary",    // Chrome Canary
                "com.google.android.apps.chrome"    // Google Chrome
        };

        ArrayList<ResolveInfo> resolveInfos = getCustomTabsPackages(context);
        // The order of the names sets the priority: the first Chrome variant that can handle
        // Custom Tabs wins. The result is null when none is installed.
        for (String chromePackageName : chromePackageNames) {
            for (ResolveInfo resolveInfo : resolveInfos) {
                if (chromePackageName.equals(resolveInfo.activityInfo.packageName)) {
                    resultPackage = chromePackageName;
                    break;
                }
            }
            if (resultPackage != null) {
                break;
            }
        }
        return resultPackage;
    }

    /**
     * 広告を表示する
     */
    private void showAdDialog(String regionUuid, String beaconId, String major, String minor) {

        // Only one ad dialog is shown at a time. adDialog is only cleared elsewhere (presumably by
        // the dismiss callback), so until then later requests are dropped.
        if (adDialog != null) {
            // 既に表示されている場合は何もしない
            return;
        }

        // ビーコン広告の場合は通知を表示する
        if (beaconId.equals("-1")) {
            BeaconHelper.showNotice(this, regionUuid, major, minor);
        } else {
            // sharedpreferenceに通知した日時を記録する
            SharedPreferences.Editor editor = appContext.getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + appId, Context.MODE_PRIVATE).edit();
            // 現在の日付を取得
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            Date date = calendar.getTime();

            String language = Locale.getDefault().toString();
            // 言語に応じて日付のフォーマットを変える yyyy/MM/dd or dd/MM/yyyy
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");

            // The date is formatted by the device locale: year-first for Japanese and related
            // locales, day-first for Thai and Vietnamese, and month-first otherwise. For example,
            // 5 March 2024 is stored as 2024/03/05 for ja_JP and as 03/05/2024 for en_US.
            if (language.contains("ja") || language.equals("zh_TW") || language.equals("yo")) {
                dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            } else if (language.contains("th") || language.contains("vi")) {
                dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            }
            String dateString = dateFormat.format(date);
            editor.putString("DIALOG_AD_DATE", dateString);
            editor.apply();
        }

        // ダイアログ表示
        adDialog = new BeaconDialogFragment();
        beaconUuid = "";
        adDialog.setCancelable(false);
        adDialog.setDismissListener(this);

        // The dismiss key is the region UUID joined with the major value, with no separator
        // between them.
        String dismissKey = regionUuid + major;

        Bundle args = new Bundle();
        args.putString("NEWS_UUID", dismissKey);
        args.putString("NEWS_ID", beaconId);
        // The ad sound is not restarted if it is already playing.
        if (!adSoundPlayer.isPlaying()) {
            adSoundPlayer.start();
        }
        adDialog.setArguments(args);
        adDialog.show(getSupportFragmentManager(), "open_ad");
    }

    // 外部URL、またはPDFを開く
    private void openMoveUrl(String url, Bundle args) {

        // 外部ブラウザで開く場合
        if (analyticsEnabled || matchesKeyword(url)) {
            if (url.startsWith("http")) {
                // appendMemberIdがtrueの場合、urlに会員番号を付与する
                // urlに&memberと?が含まれている場合は&で繋げる
                if (appendMemberId) {
                    String memberid = userInfo.getUserId();
                    // The member id is zero-padded to 7 digits, e.g. "123" becomes "0000123". A
                    // non-numeric id throws NumberFormatException, and an id longer than 7 digits
                    // is not truncated.
                    String members = String.format("%1$07d", Integer.valueOf(memberid));
                    // "&" is used only when the URL already has both "?" and "&member"; in every
                    // other case "?" is appended, even when the URL already contains a query.
                    if (url.contains("&member") && url.contains("?")) {
                        url = url + "&members=" + members;
                    } else {
                        url = url + "?members=" + members;
                    }
                } else {
                    url = appendMembersParam(url);
                }

                if (loadedAppSettings.isCustomTabEnabled()) {
                    openCustomTab(url);
                } else {
                    externalBrowserOpened = true;
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            } else {
                moveUrlPending = false;
                String title = resources.getString(R.string.dialog_error_title);
                String msg = resources.getString(R.string.dialog_address_enabled);
                String buttonLabel = resources.getString(R.string.dialog_button_close);
                showAlertDialog(title, msg, buttonLabel);
            }
        } else if (url != null && url.endsWith(".pdf")) {

            // Pdfを開く
            args.putString("MOVE_URL", url);
            openPdf(url);

        } else {
            // アプリ内WebFragmentで開く
            args.putString("MOVE_URL", url);

            if (contentFragment == null) {
                contentFragment = new WebFragment();
            }
            contentFragment.setArguments(args);
            contentFragment.setListener(this);
            // Fragmentをセット
            FragmentTransaction tx = fragmentManager.beginTransaction();
            tx.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
            // If a web fragment is already in the manager, its arguments are updated in place
            // instead of being added again, so the back stack does not grow with duplicate
            // entries.
            if (fragmentManager.findFragmentByTag("fragment_web") != null) {
                contentFragment.applyArguments(args);
            } else {
                tx.replace(R.id.container, contentFragment, "fragment_web").addToBackStack("fragment_web").commit();
            }
        }
    }


    /**
     * 店舗数を設定し、ホーム画面へ遷移する
     */
    private void handleStoreResponse(JSONObject response) {
        try {
            if (response.getString("result").equals("OK")) {
                int count = response.getInt("store");
                if (storeParams == null) {
                    storeParams = new ActivityParams();
                }
                storeParams.setCode(count);
            }
            logEvent("RootActivity", "move_home", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void refreshStampViews(boolean isStampComplete, String stampType) {
        stampFragment.removeStampViews();
        if (isStampComplete) {
            stampFragment.restoreCountView();
            stampFragment.refreshStampsForType(true, stampType);
        } else {
            stampFragment.restoreCountView();
            stampFragment.refreshStampsForType(true, userInfo.getStampType());
        }
    }

    private boolean checkNavigationTransition(NavigationButton button, String tagNext) {

        if (button.navigationType == NavigationButton.NavigationType.NAVIGATION_FOOTER
                || button.navigationType == NavigationButton.NavigationType.NAVIGATION_DRAWER) {

            // Only the first visible fragment that isn't the navigation drawer or footer decides
            // the result.
            for (Fragment now : fragmentManager.getFragments()) {
                if (now != null && now.isVisible()) {
                    String tagNow = now.getTag();

                    if (tagNow.equals("fragment_navigation") || tagNow.equals("fragment_footer")) {
                        // ナビゲーションやフッターの場合はパス
                        continue;
                    }

                    // 表示中のFragmentと指定のタグが同じ場合はFragmentの再生成をしない
                    if (tagNow.equals(tagNext)) {
                        WebFragment tmpFrag = (WebFragment) now;
                        button.linkUrl.equals(tmpFrag.getCurrentUrl());
                        clearBackFlag();
                        return false;
                    } else {
                        // Moving to another screen first pops the back stack back to the top
                        // fragment, unless the top fragment is already showing or analyticsEnabled
                        // is set.
                        if (!tagNow.equals("fragment_top") && !analyticsEnabled) {
                            getSupportFragmentManager().popBackStack("fragment_top", 0);
                        }
                        return true;
                    }
                }
            }
        } else {
            // それ以外は再生成をさせる
            return true;
        }
        return true;
    }

    private void showDialogAd(String regionUuid, String major, String minor) {
        showAdDialog(regionUuid, "-1", major, minor);
    }

    private void moveAfterInstall(final boolean isMoveFuturePayRegistTop) {
        if (userInfo.getUserId() != null && !userInfo.getUserId().equals("")) {
            saveInstallTag(appId, "INSTALL_END");
        }

        // Navigation is skipped when the fragment manager has no fragments yet; the install tag is
        // still saved before this check.
        if (fragmentManager.getFragments() == null || fragmentManager.getBackStackEntryCount() == 0) {
            return;
        }

        // Posted to the main looper so that fragment transitions run on the UI thread after the
        // current work finishes.
        final Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (moveToMyPage) {
                    logEvent("RootActivity", "move_mypage", null);
                } else if (appSettings.isOrixFuturePayEnabled() && userInfo.getFuturePayAccountId() != null && userInfo.getFuturePayAccountId().length() > 0 && userInfo.getFuturePayAccountKey() != null && userInfo.getFuturePayAccountKey().length() > 0 && isMoveFuturePayRegistTop) {
                    logEvent("RootActivity", "move_futurepay_top", null);
                } else {
                    if (isHakujuApp) {
                        Bundle args = new Bundle();
                        args.putBoolean("isFirst", true);
                        logEvent("RootActivity", "move_login_hakuju", args);
                    } else if (appSettings.isIntroductionEnabled()) {
                        logEvent("RootActivity", "move_first_guide", null);
                    } else if (isSanAiOilApp) {
                        logEvent("RootActivity", "move_sanaioil_tutorial", null);
                    } else {
                        logEvent("RootActivity", "move_home", null);

                        // The once-only popup runs beacon processing on the first home visit only;
                        // the flag is saved first so it won't run again.
                        if (!skipOncePopup) {
                            SessionPrefs prefs = SessionPrefs.getInstance(RootActivityImpl.this);
                            if (!prefs.isOncePopup()) {
                                SessionPrefs.getInstance(appContext).setOncePopup(true);
                                processBeacons();
                            }
                        }
                    }

                    // アプリ登録完了フラグ設定
                    dialogShowing = true;
                    // The registration-complete flag is written with commit, which writes
                    // synchronously, on every path except the my-page and FuturePay branches.
                    SharedPreferences.Editor mEditor = getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + appId, Context.MODE_PRIVATE).edit();
                    mEditor.putBoolean("FuturePayRegist_" + appId, true);    // アプリ登録完了フラグを設定する
                    mEditor.commit();
                }
            }
        });
    }

    /**
     * ビーコンの通知を表示する
     */
    private void scheduleBeaconNotice(String uuid, String major, String minor) {
        // A beacon notice is handled only once unless repeats are allowed. The attempt is used up
        // only when the beacon is found.
        if (beaconHandled && !beaconRepeatAllowed) {
            return;
        }

        // 範囲にあるBeacon領域に存在するかチェックする
        BeaconDataManager.BeaconEntry beaconEntry = null;
        List<BeaconDataManager.BeaconEntry> entries = beaconDataManager.getBeaconEntries();
        for (BeaconDataManager.BeaconEntry region : entries) {
            // A beacon matches only when uuid, major and minor are all equal as strings; the first
            // entry that matches is used.
            if (region.getUuid().equals(uuid)) {
                if (region.getMajor().equals(major) && region.getMinor().equals(minor)) {
                    beaconEntry = region;
                    break;
                }
            }
        }

        if (beaconEntry == null) {
            return;
        }
        beaconHandled = true;

        BeaconHelper.showNotice(this, uuid, major, minor);

        final int beaconId = beaconEntry.getId();
        final Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Bundle args = new Bundle();
                args.putInt("BEACON_ID", beaconId);
                sendEvent("RootActivity", "beacon_notice", args);
                String beaconKey = "beacon." + String.valueOf(beaconId);
                showMessage("STAMP_BEACON_ADD_REQUEST_START", beaconKey);
            }
        });
    }

    /**
     * インストール状態を保存する
     */
    private void saveInstallTag(String appId, String status) {
        // Saving a new install state resets the retry counter. The preference file is keyed by the
        // field appId, while the entry key uses the parameter appId.
        retryCount = 0;
        SharedPreferences sp = getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + this.appId, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = sp.edit();
        String key = "INSTALL_TAG_" + appId;
        mEditor.putString(key, status);
        mEditor.commit();
        installTag = status;

        try {
            // ログイン終了
            if (installTag.equals("LOGIN_END")) {
                // ログイン情報を保存
                CommonUtils.saveLoginData(this, userInfo.getUserId());
            }

        } catch (IOException e) {

        }
    }

    /**
     * 広告を表示する
     */
    private void showNewsAd(String regionUuid, String beaconId) {

        if (adDialog != null) {
            // 既に表示されている場合は何もしない
            return;
        }

        // ビーコン広告の場合は通知を表示する
        if (beaconId.equals("-1")) {
            BeaconHelper.showNotice(this, regionUuid, beaconMajor, beaconMinor);
        } else {
            // sharedpreferenceに通知した日時を記録する
            SharedPreferences.Editor editor = appContext.getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + appId, Context.MODE_PRIVATE).edit();
            // 現在の日付を取得
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            Date date = calendar.getTime();

            String language = Locale.getDefault().toString();
            // 言語に応じて日付のフォーマットを変える yyyy/MM/dd or dd/MM/yyyy
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");

            if (language.contains("ja") || language.equals("zh_TW") || language.equals("yo")) {
                dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            } else if (language.contains("th") || language.contains("vi")) {
                dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            }

            String dateString = dateFormat.format(date);
            editor.putString("DIALOG_AD_DATE", dateString);
            editor.apply();
        }

        // ダイアログ表示
        adDialog = new BeaconDialogFragment();
        beaconUuid = "";
        adDialog.setCancelable(false);
        adDialog.setDismissListener(this);
        Bundle args = new Bundle();
        args.putString("NEWS_UUID", regionUuid);
        args.putString("NEWS_ID", beaconId);
        if (!adSoundPlayer.isPlaying()) {
            adSoundPlayer.start();
        }
        adDialog.setArguments(args);
        adDialog.show(getSupportFragmentManager(), "open_ad");
    }

    /**
     * アプリインストールの確認
     */
    private boolean isAppInstalled(String packageName, String appLabel) {
        boolean installed = false;
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> listAppcations = pm
                .getInstalledApplications(0);
        if (listAppcations != null) {
            for (ApplicationInfo ai : listAppcations) {

                // A match is accepted on either app label, or on the package name compared against
                // the first argument only.
                if (ai.loadLabel(pm).toString().equals(packageName)
                        || ai.loadLabel(pm).toString().equals(appLabel)
                        || ai.packageName.toString().equals(packageName)) {
                    installed = true;
                    break;
                }
            }

        }
        return installed;
    }

    private void handleStoreCountResponse(JSONObject response) {
        try {
            if (response.getString("result").equals("OK")) {
                int count = response.getInt("store");
                // Unlike handleStoreResponse, a count of zero is not stored here.
                if (count > 0) {
                    if (storeParams == null) {
                        storeParams = new ActivityParams();
                    }
                    storeParams.setCode(count);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private static boolean deleteRecursively(File file) {
        // 存在するか否か
        if (file.exists()) {
            File[] files = file.listFiles();    // ファイルリストの取得
            // If the directory can't be listed, the method returns true without deleting anything.
            if (files == null) {
                return true;
            }

            // ディレクトリ内ループして再帰実行
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    // Deleting the files first is what leaves the directory empty, so the final
                    // delete below can succeed.
                    deleteRecursively(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }

        return (file.delete());    // ファイル・空フォルダの削除
    }

    private void importCsvFile(File file) {
        BufferedReader br = null;
        List<String> rowList = new ArrayList<>();

        try {

            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));

            String line = br.readLine();
            // The first line is a header whose second comma-separated field is the CSV version. A
            // file with no comma in its first line throws ArrayIndexOutOfBounds here, and an empty
            // file makes line null.
            String version = line.split(",")[1];
            SessionPrefs preferenceManager = SessionPrefs.getInstance(getApplicationContext());
            // The stored version is updated before any rows are parsed, so if parsing fails later
            // the same file version is not imported again.
            if (!version.equals(preferenceManager.getVersionCsvOmiseSearch())) {
                preferenceManager.setVersionCsvOmiseSearch(version);
                // This discards the second line (the column header row) before data rows are
                // collected.
                line = br.readLine();
                while (true) {
                    line = br.readLine();
                    if (line == null) {
                        break;
                    }
                    rowList.add(line);
                }
            } else {
                // バージョンが同じ場合は取り込まない
                return;
            }
        } catch (IOException e) {
            // 読み込みに失敗した場合は再取得する
            if (file.delete()) {
                new ShopDatabaseDownloadTask().execute();
            }
        } finally {
            // 忘れずに閉じる
            try {
                if (br != null)
                    br.close();
                // The file is deleted in every case, including when the version matched and the
                // import was skipped, so each downloaded CSV is read at most once.
                file.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Rows are rebuilt into 21-field records: a quoted field with a line break is split across
        // several entries of rowList, so following entries are appended with "\n" until the parser
        // sees at least 21 fields. If the last record never reaches 21 fields, i runs past the end
        // of rowList and get(i) throws.
        for (int i = 0; i < rowList.size(); i++) {
            // Each record starts from one raw line; i is advanced inside the loop for the lines
            // that get joined on, so the outer loop continues after them.
            StringBuffer strBuf = new StringBuffer();
            strBuf.append(rowList.get(i));
            // 改行を含む行は21項目になるまで次の行と連結する
            while (true) {
                List<String> testData = CsvParser.parseLine(strBuf.toString());
                if(testData.size()>= 21){
                    break;
                }
                ++i;
                strBuf.append("\n");
                strBuf.append(rowList.get(i));
            }

            // 解析
            List<String> data = CsvParser.parseLine(strBuf.toString());
            // Records that still don't have exactly 21 fields after joining are skipped. Only
            // fields 0 to 19 are read below; field 20 is counted but not stored.
            if (data == null || data.size() != 21) {
                continue;
            }
            for (int j = 0; j < data.size(); j++) {
                data.set(j, CsvParser.stripQuotes(data.get(j)));
            }

            DemoShopRecord item = new DemoShopRecord();
            // Id and app id must be integers and latitude and longitude floats, otherwise parseInt
            // or parseFloat throws and ends the whole import loop. An empty latitude, longitude or
            // app id leaves that field unset.
            item.setId(Integer.parseInt(data.get(0)));
            item.setShopName(data.get(1));
            item.setAddress(data.get(2));
            if (!data.get(3).equals("")) {
                item.setLatitude(Float.parseFloat(data.get(3)));
            }
            if (!data.get(4).equals("")) {
                item.setLongitude(Float.parseFloat(data.get(4)));
            }
            item.setCompanyName(data.get(5));
            item.setIdCategory(data.get(6));
            item.setTextExplain(data.get(7));
            item.setUrl(data.get(8));
            item.setPhoneNumber(data.get(9));
            item.setWorkTime(data.get(10));
            item.setDayOff(data.get(11));
            item.setImage1(data.get(12));
            item.setImage2(data.get(13));
            item.setImage3(data.get(14));
            item.setImage4(data.get(15));
            item.setAppIcon(data.get(16));
            if (!data.get(17).equals("")) {
                item.setAppId(Integer.parseInt(data.get(17)));
            }
            item.setShopCode(data.get(18));
            item.setKeyword(data.get(19));


            // Upsert by id: a row whose id already exists overwrites the stored shop, so duplicate
            // ids in one file keep the last row.
            if (shopDbHelper.hasShop(item.getId())) {
                shopDbHelper.updateShop(item);

            } else {
                shopDbHelper.insertShop(item);
            }
        }
    }

    /**
     * Per-language directory. Example: with container id 12 and language "en", the result is
     * <externalFilesDir>/<app_name>_12/common/en/ with a trailing slash.
     */
    public String getCacheDirPath() {
        StringBuilder commonDir = new StringBuilder();
        commonDir.append(getExternalFilesDir(null)).append("/").append(resources.getString(R.string.app_name))
                .append("_").append(AppConfig.getInstance().getContainerAppId())
                .append("/common").append("/")
                .append(SessionPrefs.getInstance(getApplicationContext()).getLanguage(AppConfig.getInstance().getContainerAppId()))
                .append("/");

        return commonDir.toString();
    }

    /**
     * Same root as getCacheDirPath, but with the fixed segment "common" where the language would
     * go. Example: <externalFilesDir>/<app_name>_12/common/common/.
     */
    public String getCommonDirPath() {
        StringBuilder commonDir = new StringBuilder();
        commonDir.append(getExternalFilesDir(null)).append("/").append(resources.getString(R.string.app_name))
                .append("_").append(AppConfig.getInstance().getContainerAppId())
                .append("/common/common/");
        return commonDir.toString();
    }

    /**
     * Returns null on any failure, including a missing file or an unavailable algorithm. Callers
     * must treat null as "no hash", not as a mismatch.
     */
    public static String fileMd5(String filePath){
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            // Reads until read() returns -1. A read of 0 bytes is skipped rather than ending the
            // loop.
            while (numRead != -1) {
                numRead = inputStream.read(buffer);
                if (numRead > 0)
                    digest.update(buffer, 0, numRead);
            }
            byte [] md5Bytes = digest.digest();
            return toHexString(md5Bytes);
        } catch (Exception e) {
            return null;
        }
        finally {
            // The stream is closed on every path. A failure while closing is ignored and does not
            // change the returned value.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public void fetchUnivaPoints() {
        PointUnivaTask myAsyncTask = new PointUnivaTask();
        myAsyncTask.execute(AppConfig.getInstance().getPointServiceClientId(), SessionPrefs.getInstance(appContext).getIdPointUniva(this.appId));
    }

    public void fetchCartPlusInfo() {
        CartPlusInfoTask myAsyncTask = new CartPlusInfoTask();
        myAsyncTask.execute(SessionPrefs.getInstance(appContext).getMemberIdCartPlus(this.appId), resources.getString(R.string.cliend_id));
    }

    public void fetchCartJoyInfo() {
        CartPlusInfoTask myAsyncTask = new CartPlusInfoTask();
        myAsyncTask.execute(SessionPrefs.getInstance(appContext).getMemberIdCartJoy(this.appId), resources.getString(R.string.cliend_id));
    }

    public void showMessage(String message, String url) {
        dispatchRequest(message, url, (Object) null);
    }

    public void openFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // The helper is created once and kept.
        if (cameraHelper == null) {
            cameraHelper = new DbHelper();
        }
        cameraHelper.setFileChooserCallback(valueCallback, fileChooserParams);
    }

    public TicketList.Ticket getNavigationState() {
        return currentTicket;
    }

    // Browsers that also offer a Custom Tabs service.
    public ArrayList<ResolveInfo> getCustomTabsPackages(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent browsableIntent = new Intent()
                .setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.fromParts("http", "", null));
        List<ResolveInfo> resolvedActivities = packageManager.queryIntentActivities(browsableIntent, 0);
        ArrayList<ResolveInfo> customTabsPackages = new ArrayList<>();
        for (ResolveInfo info : resolvedActivities) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(info.activityInfo.packageName);
            if (packageManager.resolveService(serviceIntent, 0) != null) {
                customTabsPackages.add(info);
            }
        }
        return customTabsPackages;
    }

    public void clearBikeshopFragments() {
        getSupportFragmentManager().popBackStack();
        int i;
        for (i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
            String entryName = getSupportFragmentManager().getBackStackEntryAt(i).getName();
            if (entryName.equals("fragment_loadservices_bikeshop")) {
                getSupportFragmentManager().popBackStack("fragment_loadservices_bikeshop", i);
            }
        }
    }

    public void clearLoadServiceFragments() {
        getSupportFragmentManager().popBackStack();
        int i;
        for (i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
            String entryName = getSupportFragmentManager().getBackStackEntryAt(i).getName();
            if (entryName.equals("fragment_load_service")) {
                getSupportFragmentManager().popBackStack("fragment_load_service", i + 1);
            }
        }
    }

    public void replaceFragment(Fragment fragment, String tag, boolean allowStateLoss, boolean addToBackStack) {
        try {
            // A failure to hide the keyboard is logged and does not stop the fragment transaction.
            hideKeyboard(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction()
                .replace(R.id.container, fragment, tag)
                .addToBackStack(tag);
        // The flag chooses between the two commit calls. The state-loss variant is for calls made
        // after the activity may have saved its state.
        if (allowStateLoss) {
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.commit();
        }
    }

    // Great-circle distance in km from the last known location.
    public double distanceKm(double lat2, double lon2) {
        // With no known location this starts a location update and returns 0. A caller cannot tell
        // this apart from a real distance of 0.
        if (lastLocation == null) {
            updateLocation();
            return 0;
        }
        double lat1 = lastLocation.getLatitude();
        double lon1 = lastLocation.getLongitude();
        // Haversine formula with mean Earth radius in km. As a check, 1 degree of latitude gives
        // about 6371.01 × π/180 ≈ 111.19 km.
        double earthRadius = 6371.01;

        double deltaLatitude = toRadians(lat2 - lat1);
        double deltaLongitude = toRadians(lon2 - lon1);

        double a = Math.sin(deltaLatitude / 2) * Math.sin(deltaLatitude / 2)
                + Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) *
                Math.sin(deltaLongitude / 2)* Math.sin(deltaLongitude / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        return earthRadius * c;
    }

    public boolean matchesKeyword(String text) {
        // With no keyword list this always returns false. Otherwise it returns true on the first
        // keyword contained in text.
        if (appSettings.keywords != null) {
            int length = appSettings.keywords.length();
            for (int index = 0; index < length; index++) {
                String keyword;
                try {
                    keyword = appSettings.keywords.getString(index);
                } catch (JSONException e) {
                    e.printStackTrace();
                    keyword = null;
                }
                if (text.contains(keyword)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void saveFavorites() {

        // An id of 0 means "no record", both in the list and in the database result. When
        // beaconList is null or empty, the previous cachedDetails is written again unchanged.
        if (registeredShopApps != null && registeredShopApps.size() > 0) {
            cachedDetails = new ArrayList<>();
            for (ShopAppList shopApp: registeredShopApps) {
                if (shopApp.getId() != 0) {
                    int shopId = shopApp.getId();
                    String shopCode = shopApp.getShopCode();
                    DemoShopRecord demoShopDetail = shopDbHelper.getShop(shopId, shopCode);
                    if (demoShopDetail.getId() != 0) {
                        cachedDetails.add(demoShopDetail);
                    }
                }
            }
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<DemoShopRecord>>() {
        }.getType();
        String json = gson.toJson(cachedDetails, type);
        // Persisting also clears the update flag, so the saved list is considered current.
        SessionPrefs.getInstance(this).setArrayShop(json);
        SessionPrefs.getInstance(this).setIsUpdateOmise(false);
    }

    public void recalculateDistances() {
        // The location is refreshed before measuring. Without a location every shop gets distance
        // 0 before sorting.
        updateLocation();
        ArrayList<ShopListData> shops;
        int index = 0;
        shops = shopListData.getShops();
        for (index = 0; index < shops.size(); index++) {
            double distance = distanceKm(shopListData.getShops().get(index).getLatitude(), shopListData.getShops().get(index).getLongitude());
            ShopListData shopData = shopListData.getShops().get(index);
            shopData.setDistance(distance);
        }
        shopListData.sortByDistance();
    }

    /**
     * Adds one shop to the saved list held in prefs. Shops are matched by shop code compared as
     * text. A shop already in the list is not added again.
     */
    public void updateFavoriteState(final int id, final String shop_code) {
        DemoShopRecord demoShopDetail = null;
        Gson gson = new Gson();
        DemoShopRecord savedDemoShopDetail = null;

        shopArray = new JSONArray();
        // Stored counter used as the id of the next saved shop. It is advanced by one each time a
        // shop is added.
        int nextSavedId = SessionPrefs.getInstance(appContext).getId();
        String arrayShop = SessionPrefs.getInstance(appContext).getArrayShop();
        Gson savedListGson = new Gson();
        Type savedListType = new TypeToken<List<DemoShopRecord>>() {
        }.getType();
        ArrayList<DemoShopRecord> savedShops = savedListGson.fromJson(arrayShop, savedListType);

        // An empty or unparsable-to-null preference is treated as an empty list, so the loops
        // below run zero times.
        if (savedShops == null || savedShops.size() == 0) {
            savedShops = new ArrayList<>();
        }
        for (DemoShopRecord savedShop : savedShops) {
            if (String.valueOf(savedShop.getShopCode()).equals(shop_code)) {
                savedDemoShopDetail = savedShop;
                break;
            }
        }
        // Only a shop not yet saved is taken from the database and given the next index.
        if (savedDemoShopDetail == null) {
            for (DemoShopRecord dbShop : shopDbHelper.getShops()) {
                if (String.valueOf(dbShop.getShopCode()).equals(shop_code) && dbShop.getId() == id) {
                    // Replaces the database id with the stored counter before saving. The record
                    // therefore keeps the counter value, not its database id.
                    dbShop.setId(nextSavedId);
                    SessionPrefs.getInstance(appContext).setId(nextSavedId + 1);
                    demoShopDetail = dbShop;
                    break;
                }
            }
        }
        if (demoShopDetail != null) {
            String myJson = gson.toJson(demoShopDetail);

            try {
                // The extra "null" check covers a list that was serialized from null, which Gson
                // writes as the text "null".
                if (arrayShop.length() != 0 && !arrayShop.equals("null")) {
                    shopArray = new JSONArray(arrayShop);
                }
                // A JSON parse error is ignored. Whatever shopArray holds at that point stays in
                // place.
                shopArray.put(new JSONObject(myJson));
            } catch (JSONException e) {
            }
            // The preference is written back only when some saved entry shares the new shop's app
            // id. The in-memory cachedDetails is rebuilt from shopArray either way.
            for (DemoShopRecord savedDetail : savedShops) {
                if (savedDetail.getAppId() == demoShopDetail.getAppId()) {
                    SessionPrefs.getInstance(getApplicationContext()).setArrayShop(shopArray.toString());
                    Gson cacheGson = new Gson();
                    Type cacheListType = new TypeToken<List<DemoShopRecord>>() {
                    }.getType();
                    cachedDetails = cacheGson.fromJson(shopArray.toString(), cacheListType);

                    break;
                }
            }

            Gson cacheGson = new Gson();
            Type cacheListType = new TypeToken<List<DemoShopRecord>>() {
            }.getType();
            cachedDetails = cacheGson.fromJson(shopArray.toString(), cacheListType);


        }
    }

    public void openNewsDetail(int newsId) {
        NewsList.NewsItem newsInfo = null;
        for (NewsList.NewsItem item : newsList.getItems()) {
            if (item.getId() == newsId) {
                newsInfo = item;
                break;
            }
        }
        // Date parts are joined without zero padding, in the order year/month/day.
        String newsDate = newsInfo.getYear() + "/" + newsInfo.getMonth() + "/" + newsInfo.getDay();
        int foundId = newsInfo.getId();
        Bundle bundle = new Bundle();
        bundle.putString("NEWS_DATE", newsDate);
        bundle.putInt("NEWS_ID", foundId);
        logEvent("RootActivity", "move_news_detail", bundle);
    }

    public void openPdf(String url) {
        // Only URLs containing ".pdf" anywhere are opened. If no app can view the PDF, the
        // exception is swallowed and nothing happens.
        if (url.contains(".pdf")) {
            Uri path = Uri.parse(url);
            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
            pdfIntent.setDataAndType(path, "application/pdf");
            pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                startActivity(pdfIntent);
            } catch (Exception e) {
            }
        }
    }


    /**
     * Missing bundle keys become empty text. memberInfo and appConfig must already be set, because
     * both are read without a null check.
     */
    public String buildInquiryMessage(Bundle inquiryBundle) {
        // The bundle's POSITION value is appended as-is to the maps query, so it is expected to be
        // in a form the query accepts, such as "lat,lng".
        String description = "\u25a0\u4ef6\u540d\n" +
                "\u30ed\u30fc\u30c9\u30b5\u30fc\u30d3\u30b9\u4f9d\u983c\n\n" +
                "\u25a0\u672c\u6587\n" +
                "\u30a2\u30d7\u30ea\u304b\u3089\u3001\u30ed\u30fc\u30c9\u30b5\u30fc\u30d3\u30b9\u4f9d\u983c\u304c\u5c4a\u304d\u307e\u3057\u305f\u3002\n\n" +
                "\u4e0b\u8a18\u306e\u5185\u5bb9\u3092\u3054\u78ba\u8a8d\u306e\u3046\u3048\u3001\u3054\u5bfe\u5fdc\u304a\u9858\u3044\u3044\u305f\u3057\u307e\u3059\u3002\n\n" +
                "----------------------------------\n" +
                "\u25a0\u4f9d\u983c\u5185\u5bb9\uff1a" + inquiryBundle.getString("TITLE", "") + "\n" +
                "\u25a0\u4f4f\u6240\uff1a" + inquiryBundle.getString("ADDRESS_DESCRIPTION", "") + "\n" +
                        "Google map\u30ea\u30f3\u30af : https://maps.google.com/maps?q=" + inquiryBundle.getString("POSITION", "") + "\n" +
                "\u25a0\u304a\u540d\u524d\uff1a" + inquiryBundle.getString("NAME", "") + "\n" +
                "\u25a0\u9023\u7d61\u5148\uff1a" + inquiryBundle.getString("TEL", "") + "\n" +
                        "\u25a0\u30e1\u30e2\uff1a" + inquiryBundle.getString("NOTE", "") + "\n" +
                "----------------------------------\n" +
                "\u6a5f\u7a2eOS\uff1a Android " + android.os.Build.VERSION.RELEASE  + "\n" +
                "\u6a5f\u7a2e\u60c5\u5831\uff1a " + android.os.Build.MODEL + "\n" +
                "\u30e2\u30d0\u30a4\u30eb\u4f1a\u54e1\u756a\u53f7\uff1a" + userInfo.getUserId() + "\n" +
                "\u30a2\u30d7\u30ea\u540d\uff1a" + appSettings.getAppName() + "\n" +
                "\u30a2\u30d7\u30ea\u30d0\u30fc\u30b8\u30e7\u30f3\uff1a" + appVersion +
                "\n----------------------------------";
        return description;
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
                SessionPrefs.getInstance( this ).setUserId( appId, userInfo.getUserId() );
                SessionPrefs.getInstance( appContext ).setTransperCode( appId, userInfo.getTransferCode() );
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
                if ((setting_version ==null || AppVersionChecker.isVersionCompatible( setting_version , "3.8.5" )) && (userInfo.getLatestVersion() ==null || !AppVersionChecker.isVersionCompatible( userInfo.getLatestVersion() , "3.8.5" )))
                {
                    // Builds a JSON object keyed by the user number with every badge category set
                    // to true, for example {"123":{"stamp" : true, ...}}.
                    String message_badge =
                            "{" +
                                    "\"" + userInfo.getUserId() + "\"" +":{" +
                                    "\"stamp\" : true," +
                                    " \"news\" : true," +
                                    " \"coupon\" : true," +
                                    " \"timeline\" : true," +
                                    " \"ticket\" : true }" +
                                    "}";
                    this.sendJsonRequest(message_badge);

                }

                String param_badge =  "device_type=android&push_message_badge=0&APP_VERSION=" + userInfo.getAppVersion();
                apiRequester.startRequest( "USER_UPDATE_REQUEST", this, param_badge , "BADGE_UPDATE_REQUEST");


            }
            else if (request.equals("BADGE_UPDATE_REQUEST") ){

                // A non-empty transfer code goes on to the news step; otherwise the code is
                // cleared and checked on the server under a new value.
                if ( userInfo.getTransferCode() != null && !userInfo.getTransferCode().equals("") ) {

                    apiRequester.startRequest( "RESERVE_REQUEST", this, null, "NEWS_INFO_REQUEST" );
                }

                else {
                    userInfo.clearTransferCode();
                    String param_transfer = "apps_id=" + appId + "&name=TRANSFER_CODE"+ "&value=" + userInfo.getTransferCode();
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
                    String param_user = "TRANSFER_CODE=" + userInfo.getTransferCode() + "&USER_NUMBER=" + userInfo.getUserId() + "&device_type=android&push_message_badge=0";
                    apiRequester.startRequest( "USER_UPDATE_REQUEST", this, param_user, "TIMELINE_INFO_REQUEST" );
                }
                else {
                    userInfo.clearTransferCode();
                    String param_transfer = "apps_id=" + appId + "&name=TRANSFER_CODE"+ "&value=" + userInfo.getTransferCode();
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
                if ( appSettings.isFavoriteFeatureEnabled() || appSettings.isFavoriteShopCategoryEnabled() ) {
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
                if (appSettings.isIbeaconEnabled()) {
                    apiRequester.startRequest("BEACON_AD_REQUEST", this, null, "BEACON_AD_INFO_REQUEST");
                }
                else{
                    // Without beacon advertising, startup ends here; with it, showContent runs
                    // after the beacon steps instead.
                    handleInstallTag();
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
                handleInstallTag();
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
                // The 500 ms delay gives the shop list response time to land in shopCodeAppList before
                // it is read; with no delay, the check could see the previous list.
                Handler handler2 = new Handler();
                handler2.postDelayed(new Runnable() {
                    public void run() {
                        // An empty result shows the shop-code error dialog and leaves the screen
                        // where it was.
                        if(shopCodeAppList.getList().size() > 0){

                                // The list screen opens through a logged navigation event; when
                                // neither mode flag is set, nothing happens even though shops were
                                // found.
                                if ( isOmiseAppContainer ){
                                    Bundle bundle = new Bundle();
                                    bundle.putString("TYPE","default");
                                    bundle.putString("TYPE_VALUE","");
                                    logEvent("RootActivity","move_list_shop",bundle);
                                }else if ( isWagamachiAppContainer ){
                                    Bundle bundle = new Bundle();
                                    bundle.putString("TYPE","default");
                                    bundle.putString("TYPE_VALUE","");
                                    logEvent("RootActivity","move_list_shop_wagamachi",bundle);
                                }

                        }else{
                            String title = resources.getString(R.string.error_title);
                            String message = resources.getString(R.string.app_search_shopcode_error);
                            String button = resources.getString(R.string.dialog_button_close);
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
                        if(shopCodeAppList.getList().size() > 0){
                            if ( isOmiseAppContainer ){
                                Bundle bundle = new Bundle();
                                bundle.putString("TYPE","search_word");
                                bundle.putString("TYPE_VALUE",searchWord);
                                logEvent("RootActivity","move_list_shop",bundle);
                            }else if ( isWagamachiAppContainer ){
                                Bundle bundle = new Bundle();
                                bundle.putString("TYPE","search_word");
                                bundle.putString("TYPE_VALUE",searchWord);
                                logEvent("RootActivity","move_list_shop_wagamachi",bundle);
                            }

                        }else{
                            String title = resources.getString(R.string.error_title);
                            String message = resources.getString(R.string.app_search_shopcode_error);
                            String button = resources.getString(R.string.dialog_button_close);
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
                        if(shopCodeAppList.getList().size() > 0){

                            if ( isOmiseAppContainer ){
                                Bundle bundle = new Bundle();
                                bundle.putString("TYPE","industry_category");
                                bundle.putString("TYPE_VALUE",industryCategory);
                                logEvent("RootActivity","move_list_shop",bundle);
                            }else if ( isWagamachiAppContainer ){
                                Bundle bundle = new Bundle();
                                bundle.putString("TYPE","industry_category");
                                bundle.putString("TYPE_VALUE",industryCategory);
                                logEvent("RootActivity","move_list_shop_wagamachi",bundle);
                            }

                        }else{
                            String title = resources.getString(R.string.error_title);
                            String message = resources.getString(R.string.app_search_shopcode_error);
                            String button = resources.getString(R.string.dialog_button_close);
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
                    String appHolderCode = ((SpannableStringBuilder) transferFragment.getAppHolderBox().getEditBox().getText()).toString();
                    String user_number = ((SpannableStringBuilder) transferFragment.getTransHolderBox().getEditBox().getText()).toString();
                    if (resourceXmlParser.getKeys().contains(appHolderCode)) {
                        // This editor is created and never committed, so this line writes nothing.
                        this.getSharedPreferences( AppConfig.getInstance().getPrefKey() + "_" + this.appId, Context.MODE_PRIVATE ).edit();
                        saveInstallTag(this.appId, "APP_TRANSFER");
                        userInfo.setUserId(appHolderCode);
                        userInfo.setTransferCode(user_number);
                        SessionPrefs.getInstance( appContext ).setUserId( appId, appHolderCode );
                        SessionPrefs.getInstance( appContext ).setTransperCode( appId, userInfo.getTransferCode() );
                        String param_auth = apiRequester.buildAuthQuery();
                        // TokenNew goes back to APP_INFO_REQUEST, which reruns the startup chain
                        // with the transferred identity.
                        apiRequester.startRequest( "TokenNew", this, param_auth, "APP_INFO_REQUEST" );
                        // Returning here keeps the failure dialog below from also showing.
                        return;
                    }
                }
                String title;String message; String button; Resources resources = this.getResources();
                title = resources.getString(R.string.dialog_confirm_title);
                message = resources.getString(R.string.dialog_transfer_error);
                button = resources.getString(R.string.dialog_button_close);
                // Non-cancelable dialog; only its button releases the lock and clears the inputs,
                // so the user must acknowledge before trying again.
                new android.app.AlertDialog.Builder(this)
                        .setTitle(title).setMessage( message )
                        .setPositiveButton(button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                busyFlag = false;
                                showProgress(false);
                                transferFragment.enableTransferButton();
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
                requestData = "&device_id=" + android_id + "&device_type=android&app_version="+ userInfo.getAppVersion() + "&combined_app=" + AppConfig.getInstance().getContainer();
                if ( this.ctcMode == false ) {
                    if ( this.registrationFormFragment != null ) {
                        requestData = "&device_id=" + android_id + this.registrationFormFragment.buildParams() +"&device_type=android&app_version="+ userInfo.getAppVersion() + "&combined_app=" + AppConfig.getInstance().getContainer();
                    }
                    else {
                        requestData = "&device_id=" + android_id + "&device_type=android&app_version="+ userInfo.getAppVersion() + "&combined_app=" + AppConfig.getInstance().getContainer();
                    }
                }
                // A stored invite tag is sent as users_id; it is removed only when registration
                // fails and the error dialog is closed.
                String tag = getSharedPreferences( AppConfig.getInstance().getPrefKey() + "_" + this.appId, Context.MODE_PRIVATE ).getString( "INVITE_TAG", "");

                if ( tag != null && tag.length() > 0) {
                    requestData += "&users_id="+ tag;
                }



                // Favourite shops come from the registration screen, unchecked in ctc mode; each
                // id is added as a shops_id[] array entry, for example
                // "&shops_id[]=3&shops_id[]=7".
                if ( appSettings.isFavoriteFeatureEnabled() ) {
                    // In ctc mode registrationFormFragment is dereferenced without a null check; a
                    // missing fragment throws into the catch block and registration never sends.
                    if ( this.ctcMode == true ) {
                        if ( this.registrationFormFragment.getFavoriteIds() != null ) {
                            for( int number : this.registrationFormFragment.getFavoriteIds() ) {
                                requestData += "&shops_id[]="+ number;
                            }
                        }
                    } else {
                        if ( this.registrationFormFragment != null && this.registrationFormFragment.getFavoriteIds() != null ) {
                            for( int number : this.registrationFormFragment.getFavoriteIds() ) {
                                requestData += "&shops_id[]="+ number;
                            }
                        }
                    }
                }

                // A stored push id is preferred; otherwise the Firebase token is used when
                // present, and the request goes without a push id when both are absent.
                if( userInfo.getPushDeviceId() != null && !userInfo.getPushDeviceId().equals("") ){
                    requestData += "&push_device_id_fcm=" + userInfo.getPushDeviceId();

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
                    String title;String message; String button; Resources resources = this.getResources();
                    title = resources.getString(R.string.dialog_confirm_title); message = resources.getString(R.string.dialog_invite_notfound);
                    String msg = resourceXmlParser.getResult();
                    // Matched against the server's Japanese result text, so a change in that
                    // wording sends the error down the counter path instead.
                    if(!TextUtils.isEmpty(msg) && msg.contains("紹介数が上限を超過しています")){
                        message = resources.getString(R.string.dialog_invite_over);
                    }else {
                        int count = pref.getInt("INVITE_FAILE",1)+1;
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putInt("INVITE_FAILE",count);
                        editor.commit();
                    }
                    button = resources.getString(R.string.dialog_button_close);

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
                    if ( !userInfo.getUserId().equals("") && userInfo.getUserId() != null ) {
                        if (shopArray != null  && shopArray.length() != 0 && !userInfo.getUserId().equals("") )  {
                            SessionPrefs.getInstance( appContext ).setArrayShop( shopArray.toString() );
                        }
                        SessionPrefs.getInstance( appContext ).setUserId( appId, userInfo.getUserId() );
                        SessionPrefs.getInstance( appContext ).setTransperCode( appId, userInfo.getTransferCode() );
                        SessionPrefs.getInstance( appContext ).setAppToken( appId, userInfo.getAppToken() );

                    }
                    // Called directly rather than through a request callback, so the update chain
                    // starts synchronously.
                    dispatchRequest("USER_REGIST_REQUEST_UPDATE", "", null);
                }
            }
            else
            if ( request.equals("USER_REGIST_REQUEST_UPDATE") ) {

                String param_user = "USER_NUMBER=" + userInfo.getUserId();
                // Both requests share USER_REGIST_REQUEST_END as their callback tag; with
                // favourites on, the end step can run twice.
                apiRequester.startRequest( "USER_UPDATE_REQUEST", this, param_user, "USER_REGIST_REQUEST_END" );

                // Without favourites, only the user update finishes the chain.
                if (!appSettings.isFavoriteFeatureEnabled() && !appSettings.isFavoriteShopCategoryEnabled() ) {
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

                if ( !userInfo.getUserId().equals("") && userInfo.getUserId() != null ) {

                    // Session data and the shop count are saved only when shops were chosen; the
                    // block below repeats the save for users not yet saved.
                    if ( shopArray != null  && shopArray.length() != 0 && !userInfo.getUserId().equals("") )  {


                        SessionPrefs.getInstance( appContext ).setArrayShop( shopArray.toString() );

                        SessionPrefs.getInstance( appContext ).setUserId( appId, userInfo.getUserId() );
                        SessionPrefs.getInstance( appContext ).setTransperCode( appId, userInfo.getTransferCode() );
                        SessionPrefs.getInstance( appContext ).setAppToken( appId, userInfo.getAppToken() );
                        shopCount = shopArray.length(); // 店舗のカウント


                        // refreshState runs only while the install tag is not INSTALL_END, so a
                        // finished install is not reset; a null installTag throws into the catch
                        // block.
                        if( !installTag.equals("INSTALL_END")  ){
                            refreshState();
                        }
                    }

                    if ( userSaved == false )  {
                        SessionPrefs.getInstance( appContext ).setUserId( appId, userInfo.getUserId() );
                        SessionPrefs.getInstance( appContext ).setTransperCode( appId, userInfo.getTransferCode() );
                        SessionPrefs.getInstance( appContext ).setAppToken( appId, userInfo.getAppToken() );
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
                if( userInfo.getUserId().isEmpty() || userInfo.getUserId().equals("")){
                    return;
                }
                if( userInfo.getPushDeviceId().isEmpty() || userInfo.getPushDeviceId().equals("") ){
                    return;
                }
                String param_push = "apps_id=" + myCarInfo.appsId + "&name=push_device_id_fcm&value=" + userInfo.getPushDeviceId();
                apiRequester.startRequest( "USER_UPDATE_REQUEST", this, param_push, "" );
            }
            else
            if (request.equals("STAMP_COMPLETE_COUPON_REQUEST") ) {
                // Asks for as many completion coupons as the stamp card reports.
                requestData = "quantity=" + stampCardData.getStampCount();
                apiRequester.startRequest("STAMP_COUPON_REQUEST", this, requestData, "STAMP_COUPON_REQUEST");
            }
            else
            if (request.equals("STAMP_COUPON_REQUEST") ) {
                // The coupon list is refreshed first; the rank-up animation plays only once per
                // pending flag, which is cleared before the animation runs.
                apiRequester.startRequest("COUPON_REQUEST", this, null, "UNREAD_STAMP_REQUEST_START");
                if( appSettings.isRankupStampEnabled() && stampCompletePending ) {
                    stampCompletePending = false;
                    showStampAnimation( rankUpInfo.isRankUp(), rankUpInfo.getStampRank() );
                }

            }
            else
            if (request.equals("UNREAD_STAMP_REQUEST_START") ) {
                // Unlocks before the unread count update, and again at the end of the chain; both
                // calls are harmless repeats.
                this.busyFlag = false;
                showProgress(false);
                requestData = "UNREAD_STAMP_ADDNUM=" + stampCardData.getAuthorCount();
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
                    String title = resources.getString(R.string.dialog_error_title);
                    String message = resources.getString(R.string.dialog_regist_error);
                    String button = resources.getString(R.string.dialog_button_close);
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
                        fragmentManager.popBackStack();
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
                newsDetailFragment.markNewsRead();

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

                String comment = timelineFragment.buildCommentParams();
                // An empty comment blocks posting before any image upload starts.
                if ( comment.isEmpty() || comment.length() == 0 ) {
                    this.busyFlag = false;
                    showProgress(false);
                    String title;
                    String message;
                    String button;
                    title = resources.getString(R.string.dialog_error_title);
                    message = resources.getString(R.string.dialog_timeline_error);
                    button = resources.getString(R.string.dialog_button_close);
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
                    if ( timelineFragment.hasPendingImage() ) {
                        Uri uri = timelineFragment.getPendingUri();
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
                timelineFragment.setPendingImageId(Integer.valueOf(resourceXmlParser.getLastId()).intValue());
                if ( timelineFragment.hasPendingImage() ) {
                    Uri uri = timelineFragment.getPendingUri();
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
                if (timelineFragment.beginRequest()) {
                    return;
                }
                String comment = timelineFragment.buildCommentParams();
                if ( comment.isEmpty() || comment.length() == 0 ) {
                    this.busyFlag = false;
                    showProgress(false);
                    String title;
                    String message;
                    String button;
                    title = resources.getString(R.string.dialog_error_title);
                    message = resources.getString(R.string.dialog_timeline_error);
                    button = resources.getString(R.string.dialog_button_close);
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
                if (timelineFragment.beginRequest()) {
                    return;
                }
                String dateQuery = timelineFragment.buildDateQuery();
                apiRequester.startRequest("TIMELINE_ADD_REQUEST", this, dateQuery, "TIMELINE_ADD_INFO_REQUEST");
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
                        fragmentManager.popBackStack();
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
                couponDetailFragment.moveToScratch();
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
                    couponDetailFragment.onBarcodeResult(false);
                    return;
                }
                couponDetailFragment.onBarcodeResult(true);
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
                requestData = "USER_IMAGE_ID=" + String.valueOf( userInfo.getImageId() );
                apiRequester.startRequest("USER_UPDATE_REQUEST", this, requestData, "SETTING_PHOTO_UPDATE_REQUEST");
            }
            else if ( request.equals("SETTING_PHOTO_UPDATE_REQUEST") ) {
                showProgress(false);
            }
            else if ( request.equals("SETTING_NAME_REQUEST_START") ) {
                requestData = "USER_NAME=" + userInfo.getName();
                apiRequester.startRequest("USER_UPDATE_REQUEST", this, requestData, "SETTING_NAME_REQUEST");
            }
            else if ( request.equals("SETTING_BIRTH_REQUEST_START") ) {
                requestData = "USER_BIRTHDAY=" + userInfo.getBirthday();
                apiRequester.startRequest("USER_UPDATE_REQUEST", this, requestData, "SETTING_BIRTH_REQUEST");
            }
            else if ( request.equals("SETTING_GENDER_REQUEST_START") ) {
                requestData = "gender=" + userInfo.getGender();
                apiRequester.startRequest("USER_UPDATE_REQUEST", this, requestData, "SETTING_GENDER_REQUEST");
            }
            else if ( request.equals("SETTING_AGE_REQUEST_START") ) {
                requestData = "age=" + userInfo.getAge();
                apiRequester.startRequest("USER_UPDATE_REQUEST", this, requestData, "SETTING_AGE_REQUEST");
            }
            else if ( request.equals("SETTING_WORK_REQUEST_START") ) {
                requestData = "jobs=" + userInfo.getWork();
                apiRequester.startRequest("USER_UPDATE_REQUEST", this, requestData, "SETTING_WORK_REQUEST");
            }
            else if ( request.equals("SETTING_ATTR1_REQUEST_START") ) {
                requestData = "property_param1=" + userInfo.getAttr1();
                apiRequester.startRequest("USER_UPDATE_REQUEST", this, requestData, "SETTING_ATTR1_REQUEST");
            }
            else if ( request.equals("SETTING_ATTR2_REQUEST_START") ) {
                requestData = "property_param2=" + userInfo.getAttr2();
                apiRequester.startRequest("USER_UPDATE_REQUEST", this, requestData, "SETTING_ATTR2_REQUEST");
            }
            else if ( request.equals("SETTING_PUBLISH_REQUEST_START") ) {
                String val = "0";
                if ( userInfo.isNewsPublish() ) {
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
                    requestData = "membership_number=" + userInfo.getCardNumber2()+","+ userInfo.getCardNumber3()+","+ userInfo.getCardNumber4()+","+ userInfo.getCardNumber5();
                }else {
                    // App id 255 sends the number as card_number; every other app sends
                    // membership_number.
                    if (client_id.equals("255")) {
                        requestData = "card_number=" + userInfo.getCardNumber();
                    } else {
                        requestData = "membership_number=" + userInfo.getCardNumber();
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
                    userInfo.setCardNumber("");
                    String title;String message;String button;

                    title = resources.getString(R.string.dialog_error_title); message = resources.getString(R.string.dialog_members_duplicate_error); button = resources.getString(R.string.dialog_button_close);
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

                if (appSettings.isFavoriteShopCategoryEnabled()){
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

                if (appSettings.isFavoriteShopCategoryEnabled()){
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
                    title = resources.getString(R.string.dialog_error_title);
                    message = resources.getString(R.string.dialog_members_duplicate_error);
                    button = resources.getString(R.string.dialog_button_close);
                    showProgress(false);
                    // Releases the fragment's submit guard so the user can try again after the
                    // error.
                    memberCardFragment.submitting = false;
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
                    title = resources.getString(R.string.dialog_error_title);
                    message = resources.getString(R.string.dialog_members_duplicate_error);
                    button = resources.getString(R.string.dialog_button_close);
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
                    userInfo.setCardNumber("");
                    String title;String message;String button;
                    title = resources.getString(R.string.dialog_error_title);
                    message = resources.getString(R.string.dialog_members_duplicate_error);
                    button = resources.getString(R.string.dialog_button_close);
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
                        memberFragment.updateCardItems();
                    }
                });
            }
            else
            if (request.equals("MEMBERSHIP_NUMBER_DELETE_REQUEST_END")) {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        memberFragment.reloadCards();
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
                String title = resources.getString(R.string.dialog_error_title);
                String button = resources.getString(R.string.dialog_button_close);
                // On success the chain continues into the shared stamp refresh; every failure
                // clears scanBusy so scanning can resume.
                if ( qrStampFragment.getStampResult() == QrStampFragment.StampResult.SUCCESS) {
                    showMessage( "STAMP_BEACON_REQUEST", null );
                }
                else {
                    // A result value not listed below shows the dialog with an empty message.
                    String message = "";
                    if ( qrStampFragment.getStampResult() == QrStampFragment.StampResult.NOT_EXIST ) {
                        message = resources.getString(R.string.dialog_qrcode_exist_error);
                    }
                    else if ( qrStampFragment.getStampResult() == QrStampFragment.StampResult.ALREADY_USED ) {
                        message = resources.getString(R.string.dialog_qrcode_used_error);
                    }
                    else if ( qrStampFragment.getStampResult() == QrStampFragment.StampResult.EXPIRED ) {
                        message = resources.getString(R.string.dialog_qrcode_expired_error);
                    }
                    scanBusy = false;
                    showProgress(false);
                    showAlertDialog(title, message, button);
                }
            }
            else
            if (request.equals("STAMP_NEC_ADD_REQUEST_START") ) {
                // Beacon-stamp apps give the beacon stamp amount instead of the NEC amount.
                String stampParams = "author=" + requestData + "&quantity=" +
                        appSettings.getNecStamps();
                if( appSettings.isBeaconStampEnabled() ){
                    stampParams = "author=" + requestData + "&quantity=" +
                             String.valueOf(appSettings.getIbeaconStamps());
                }
                apiRequester.startRequest("STAMP_ADD_REQUEST", this, stampParams, "STAMP_BEACON_REQUEST");
            }
            else if (request.equals("BEACON_NOTICE_REQUEST")){
                apiRequester.startRequest("BEACON_NOTICE_REQUEST", this, requestData, "BEACON_NOTICE_REQUEST_START");
            }
            else
                if (request.equals("STAMP_BEACON_ADD_REQUEST_START")) {
                    String stampParams = "author=" + requestData + "&quantity=" + String.valueOf(appSettings.getIbeaconStamps());
                    apiRequester.startRequest("STAMP_ADD_REQUEST", this, stampParams, "STAMP_BEACON_REQUEST");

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
                showNormalStamp();
            }
            else
            if ( request.equals("CHANGE_TRANSFER_REQUEST_START") ) {
                this.busyFlag = true;
                showProgress(true);


                String transferCode = CommonUtils.getTextString(transferSettingFragment.getEditBox().getEditBox());
                // Codes must be exactly six characters; the empty check below is never reached,
                // because an empty code already fails this test.
                if ( transferCode.length() != 6 ) {
                    this.busyFlag = false;
                    showProgress(false);
                    String title;String message;String button;
                    title = resources.getString(R.string.dialog_error_title);
                    message = resources.getString(R.string.dialog_change_code_error);
                    button = resources.getString(R.string.dialog_button_close);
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
                userInfo.setTransferCode( transferCode );
                apiRequester.startRequest( "USER_UPDATE_REQUEST", this, requestData, "CHANGE_TRANSFER_REQUEST" );
            }
            else
            if ( request.equals("CHANGE_TRANSFER_REQUEST") ) {
                // Saves the app holder code under the transfer-code key, not the new transfer
                // code.
                SessionPrefs.getInstance( this ).setTransperCode( appId, userInfo.getUserId() );
                this.apiRequester.startRequest("USER_REQUEST", this, null, "CHANGE_TRANSFER_REQUEST_END");
            }
            else
            if ( request.equals("CHANGE_TRANSFER_REQUEST_END") ) {

                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        busyFlag = false;
                        showProgress(false);
                        fragmentManager.popBackStack();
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
                String title = resources.getString(R.string.dialog_error_title);
                String button = resources.getString(R.string.dialog_button_close);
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
                    showFragment(fragment, tag);
                }

            }
            else
            if (request.equals("GET_CART_PLUS_REQUEST_START") ) {

                Bundle bundle = (Bundle) responseData;
                String mail = bundle.getString("mail_address");
                String name_kana = bundle.getString("name_kana");

                String clientId = resources.getString(R.string.cliend_id);

                // The user number is zero-padded to seven digits, for example 42 becomes
                // "0000042"; a non-numeric number throws into the catch block.
                int sequenceNumber = Integer.valueOf(userInfo.getUserId());
                String strNum = String.format("%1$07d", sequenceNumber);

                new CartPlusLoginTask().execute(mail, name_kana,clientId,strNum);


            }
            else
            if (request.equals("GET_POINT_UNIVA_REQUEST_START") ) {

                Bundle bundle = (Bundle) responseData;
                String mail = bundle.getString("mail_address");
                String name_kana = bundle.getString("name_kana");

                String clientId = AppConfig.getInstance().getPointServiceClientId();

                String client_user_id = userInfo.getUserId();


                new LoginTask2().execute(mail, name_kana,clientId,client_user_id);

            }
            else
            if(request.equals("TICKET_REQUEST") ){
                showProgress(true);
                apiRequester.startRequest("TICKET_REQUEST", this, null, "TICKET_REQUEST_END");
            }
            else if(request.equals("TICKET_REQUEST_END") ){
                showProgress(false);
                ticketFragment.refreshList();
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
                    onetimeTicketDetailFragment.onTicketUpdated();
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
                String params = registrationFormFragment.buildParams();
                apiRequester.startRequest("USER_UPDATE_REQUEST", this, params, "FUTURE_PAY_USER_REQUEST_END");
            }else if(request.equals("FUTURE_PAY_USER_REQUEST_END") ){
                ResourceXmlParser resourceXmlParser = new ResourceXmlParser();
                resourceXmlParser.parse( requestData,true);
                // Each retry resends the full request; after the sixth failure, retryCount reaches
                // 6 and the error dialog shows. retryCount is never reset here, so later flows
                // inherit the count.
                if( retryCount > 5){
                    showProgress(false);
                    String title = resources.getString(R.string.dialog_error_title);
                    String message = resources.getString(R.string.dialog_regist_error);
                    String button = resources.getString(R.string.dialog_button_close);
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
                registrationFormFragment.saveUserInfo();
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
                    String title = resources.getString(R.string.dialog_error_title);
                    String message = resources.getString(R.string.dialog_regist_error);
                    String button = resources.getString(R.string.dialog_button_close);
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
                if(!isInstalled){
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
                    String title = resources.getString(R.string.dialog_error_title);
                    String message = resources.getString(R.string.dialog_regist_error);
                    String button = resources.getString(R.string.dialog_button_close);
                    showAlertDialog(title, message, button);
                    return;
                }
                // Activation goes ahead only on a non-"empty" result with a FuturePay code
                // present; the inner empty check can never be true.
                if( !resourceXmlParser.getResult().equals("empty") && !userInfo.getFuturePayAccountId().equals("")) {
                    if(userInfo.getFuturePayAccountId().equals("")){
                        retryCount++;
                        return;
                    }
                    showProgress(false);
                    futurePayRegistFragment.activateCard();
                }else {
                    showProgress(false);
                    String title = resources.getString(R.string.dialog_server_error_title);
                    String message = resources.getString(R.string.future_pay_regist_server_error );
                    String button = resources.getString(R.string.dialog_button_close);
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
                cachedPushNewsId = SessionPrefs.getInstance( appContext ).getNewsId(appId);
                cachedPushCouponId = SessionPrefs.getInstance( appContext ).getCouponId(appId);
                cachedPushTicketId = SessionPrefs.getInstance( appContext ).getTicketId(appId);
                cachedPushTimelineId = SessionPrefs.getInstance( appContext ).getTimelineId(appId);

                if (!cachedPushNewsId.equals("null")) {
                    openNewsDetail(Integer.parseInt(cachedPushNewsId));
                }else if (!cachedPushCouponId.equals("null")) {
                    showCouponDetail(Integer.parseInt(cachedPushCouponId));
                }else if (!cachedPushTicketId.equals("null")) {
                    openTicketDetail(Integer.parseInt(cachedPushTicketId));
                }else if (!cachedPushTimelineId.equals("null")) {
                    moveTimelineDetail(Integer.parseInt(cachedPushTimelineId));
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
                        if(isUmediaApp){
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
                if(isUmediaApp){
                    apiRequester.startRequest("UMEDIA_LOGIN", this, requestData, "UMEDIA_GET_INFO");
                }else{
                    apiRequester.startRequest("ZUTTORIDE_LOGIN", this, requestData, "ZUTTORIDE_GET_INFO");
                }
            }
            else
            if( request.equals("ZUTTORIDE_GET_INFO") || request.equals("UMEDIA_GET_INFO") ) {
                // Status "1" continues to the member-info step; "4" means expired, and any other
                // status is reported as no member info.
                if(myCarInfo.getResultCode().equals("1")){

                    // The phone number sent is the user number until isBikeShopSearchContainer is set, and
                    // containerAppId after that.
                    String parameter =  "&token=" + SessionPrefs.getInstance( appContext ).getZuttorideToken(zuttorideMobileNumber);
                    if(! isBikeShopSearchContainer ){
                        parameter = parameter + "&mobile_number=" + userInfo.getUserId();
                    }else{
                        parameter = parameter + "&mobile_number=" + containerAppId;
                    }

                    if(isUmediaApp){
                        apiRequester.startRequest("UMEDIA_MEMBER_INFO", this, parameter, "UMEDIA_LOGIN_END");
                    }else{
                        apiRequester.startRequest("ZUTTORIDE_MEMBER_INFO", this, parameter, "ZUTTORIDE_LOGIN_END");
                    }
                }else{
                    String msg;
                    if(myCarInfo.getResultCode().equals("4")){
                        this.busyFlag = false;
                        showProgress(false);
                        msg = resources.getString(R.string.dialog_member_zuttoride_expired);
                    }
                    else{
                        this.busyFlag = false;
                        showProgress(false);
                        msg = resources.getString(R.string.dialog_not_info_member_zuttoride);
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
                            fragmentManager.popBackStack();
                        }
                    });
                }else {
                    logEvent("RootActivity", "move_list_car", null);
                }
            }
            else if( request.equals("GET_ZUTTORIDE_MEMBER_INFO") || request.equals("GET_UMEDIA_MEMBER_INFO")  ) {
                // one member info request per stored token key
                String[] tokenKeys = SessionPrefs.getInstance( appContext ).getArrayUser().split(",");
                for (int index = 0; index < tokenKeys.length; index++) {
                    if (!tokenKeys[index].equals("")) {
                        String parameter = "&token=" + SessionPrefs.getInstance( appContext ).getZuttorideToken(tokenKeys[index]);
                        if(! isBikeShopSearchContainer ){
                            parameter = parameter + "&mobile_number=" + userInfo.getUserId();
                        }else{
                            parameter = parameter + "&mobile_number=" + containerAppId;
                        }
                        if(isUmediaApp){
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
                myCarLoginFragment.showError();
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
                carManager.sortByInspectionDate();
                carManager.resolveLatestCarId();

                this.busyFlag = false;
                showProgress(false);

                if (carManager.getCars().size() > 0) {
                    String carsJson = new Gson().toJson(carManager.getCars());
                    SessionPrefs.getInstance( appContext ).setArrayShopGnote( carsJson );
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
                carManager.sortByInspectionDate();
                carManager.resolveLatestCarId();
                this.busyFlag = false;
                showProgress(false);

                if ( carManager.getCars().size() > 0 ) {
                    String carListJson = new Gson().toJson(carManager.getCars());
                    SessionPrefs.getInstance( appContext ).setArrayShopGnote( carListJson );

                    // The list is saved even when the data screen was never created; only the
                    // reload is skipped.
                    if (myCarDataFragment == null ) return;
                    myCarDataFragment.reload();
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
                carManager.sortByInspectionDate();
                carManager.resolveLatestCarId();
                this.busyFlag = false;
                showProgress(false);

                if ( carManager.getCars().size() > 0 ) {
                    // Unlike the refresh path, this dereferences myCarDataFragment without a null
                    // check.
                    myCarDataFragment.reload();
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

                OkResponseHandler fragment = (OkResponseHandler) responseData;
                if (fragment.getResult()) {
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

                    ticketFragment.onRefresh();
                    fetchMemberStatus();
                    return;
                }
                String message  = getResources().getString(R.string.dialog_error_title);
                String text    = getResources().getString(R.string.dialog_qrcode_exist_error);
                String closeLabel = getResources().getString(R.string.dialog_button_close);
                qrTicketBusy = false;
                showAlertDialog(message, text, closeLabel);
            }
            else if( request.equals("TICKET_USE_REQUEST_START") ) {
                showProgress(true);
                apiRequester.startRequest("TICKET_USE_REQUEST", this, requestData, "TICKET_USE_REQUEST_END");
            }
            else if( request.equals("TICKET_USE_REQUEST_END") ) {

                OkResponseHandler fragment = (OkResponseHandler) responseData;

                if(fragment.getResult()){
                    // A null navigation state means the regular ticket detail screen is showing;
                    // otherwise the one-time ticket screen is showing.
                    if(getNavigationState() == null){
                        ticketDetailFragment.refreshTickets();
                    }else {
                        onetimeTicketDetailFragment.onTicketUpdated();
                    }
                    return;
                }else{
                    String message  = getResources().getString(R.string.dialog_error_title);
                    String text    = getResources().getString(R.string.ticket_use_failed);
                    String closeLabel = getResources().getString(R.string.dialog_button_close);
                    scanBusy = false;
                    showAlertDialog(message, text, closeLabel);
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

    /**
     * Single dispatch point for every network/API result; the action string selects the branch and
     * unknown actions fall through silently. The progress indicator is always hidden first, so
     * every branch starts with no spinner showing.
     */
    @Override
    public void onComplete(String action, String response, Object obj, boolean moveToPrevious) {

        showProgress(false);

        // A back request takes priority over any payload: the response is ignored entirely, even
        // if non-empty.
        if (moveToPrevious) { // 戻る要求

            resetAfterLogin();

        }else if(response != null && !response.isEmpty()) {

            // result_code arrives as a string here, so "100" is compared as text; a JSON parse
            // failure leaves resultCode empty and nothing at all is shown.
            if (action.equals("zuttoride_market_login_success")) {

                String resultCode = "";

                String message_login = "";
                String token = "";
                try {
                    JSONObject mainObject = new JSONObject(response.toString());
                    resultCode = mainObject.getString("result_code");
                    if (mainObject.has("token")) {
                        token = mainObject.getString("token");
                    }
                    if (mainObject.has("message")) {
                        message_login = mainObject.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!resultCode.isEmpty()) {
                    // On success the stored token is only overwritten when the server sent one, so
                    // a success without a token keeps the previous token.
                    if (resultCode.equals("100")) {
                        if (!token.isEmpty()) {
                            // The preference key is scoped per app, e.g. appId "42" gives key
                            // "token_42".
                            SessionPrefs.getInstance(this).setZuttorideMarketToken("token_" + appId, token);
                        }
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("IS_UPDATE", false);
                        // IS_UPDATE false marks this as the initial list load after login, not a
                        // refresh.
                        sendEvent("", "request_zuttoride_market_list", bundle);

                    } else {
                        // The response is parsed a second time only to read "message"; if parsing
                        // failed above, this fails the same way and the message stays empty.
                        try {
                            JSONObject mainObject = new JSONObject(response.toString());
                            if (mainObject.has("message")) {
                                message_login = mainObject.getString("message");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        showMyBikeLoginError(true, resultCode, message_login);
                    }
                }
            } else if (action.equals("request_zuttoride_market_list_new")) {

                // The shared static list is cleared before parsing so a failed or partial response
                // never leaves items from an earlier request mixed in.
                bikeList.clear();
                bikeList.parseResponse(response);
                // Excluded entries are removed even when the result code is an error, so whatever
                // was parsed is always filtered.
                bikeList.removeExcluded(this);
                if(bikeList.getResultCode() == 100) {
                    logEvent("", "zuttoride_market_login_success", null);
                }else {
                    String message_login = "";
                    try {
                        JSONObject mainObject = new JSONObject(response.toString());
                        if (mainObject.has("message")) {
                            message_login = mainObject.getString("message");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    showMyBikeLoginError(false, String.valueOf(bikeList.getResultCode()), message_login);
                }
            } else if (action.equals("request_zuttoride_market_list_update")) {
                bikeList.clear();
                bikeList.parseResponse(response);
                if (bikeList.getResultCode() != 100) {
                    // Codes 111 and 121 surface a login error; any other non-100 code is treated
                    // as a soft failure that only decrements the pending update counter.
                    if (bikeList.getResultCode() != 111 && bikeList.getResultCode() != 121) {
                        // The counter is clamped at zero: with updateCount 0 it stays 0 rather
                        // than going to -1.
                        if (updateCount - 1 >= 0) {
                            updateCount--;
                        } else {
                            updateCount = 0;
                        }
                        bikeList.removeExcluded(this);
                    } else {
                        String message_login = "";
                        try {
                            JSONObject mainObject = new JSONObject(response.toString());
                            if (mainObject.has("message")) {
                                message_login = mainObject.getString("message");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        showMyBikeLoginError(false, String.valueOf(bikeList.getResultCode()), message_login);
                    }
                } else {
                    bikeList.removeExcluded(this);
                }

                if (myBikeFragment != null) {
                    // With an empty back stack there is no screen to refresh, and the success
                    // event below is skipped too because of the early return.
                    if (fragmentManager.getBackStackEntryCount() <= 0) {
                        return;
                    }
                    // If the bike screen is already on top, its items are reloaded in place
                    // instead of popping the stack, and the success event is again skipped.
                    if (fragmentManager.getFragments().get(fragmentManager.getFragments().size() - 1).getTag().equals("fragment_zuttoride_mybike")) {
                        myBikeFragment.reloadItems();//バイクリストリロード
                        return;
                    }
                    try {
                        // Otherwise the back stack is popped back to the bike screen; flag 0 keeps
                        // that entry itself on the stack.
                        fragmentManager.popBackStack("fragment_zuttoride_mybike", 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached only when no bike fragment exists or the pop was attempted, so the
                // success event is logged on those paths only.
                logEvent("", "zuttoride_market_login_success", null);
            } else if (action.equals("request_zuttoride_market_logout")) {

                String resultCode = "";

                try {
                    JSONObject mainObject = new JSONObject(response.toString());
                    resultCode = mainObject.getString("result_code");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // An empty resultCode (parse failure) is reported as an error too, unlike the
                // login branch which shows nothing.
                if (resultCode.isEmpty() || !resultCode.equals("100")) {
                    String message_login = "";
                    try {
                        JSONObject mainObject = new JSONObject(response.toString());
                        if (mainObject.has("message")) {
                            message_login = mainObject.getString("message");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    showMyBikeLoginError(false, resultCode, message_login);
                } else {
                    // On logout both the stored token and the hidden-bike setting are reset to
                    // empty strings.
                    SessionPrefs.getInstance(this).setZuttorideMarketToken("token_" + appId, "");
                    SessionPrefs.getInstance(this).setZuttorideMarketHideBike("");
                    logEvent("RootActivity", "zuttoride_market_login", null);
                }

            } else if (action.equals("request_zuttoride_market_history_maintain_list")) {

                maintenanceHistoryResponse.clear();
                maintenanceHistoryResponse.parseResponse(response);

                if (maintenanceHistoryResponse.getResultCode() == 100) {
                    logEvent("", "zrmarket_maintenance_history", null);
                }else {
                    String message_login = "";
                    try {
                        JSONObject mainObject = new JSONObject(response.toString());
                        if (mainObject.has("message")) {
                            message_login = mainObject.getString("message");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    showMyBikeLoginError(false, String.valueOf(maintenanceHistoryResponse.getResultCode()), message_login);
                }
            }
            else if (action.equals("hakuju_regist_success")) {

                String resultCode = "";

                String message_hakuju = "";

                String hakujuId="";
                String retry="";

                try {
                    JSONObject mainObject = new JSONObject(response.toString());
                    resultCode = mainObject.getString("result_code");
                    if (mainObject.has("hakuju_id")) {
                        hakujuId = mainObject.getString("hakuju_id");
                    }
                    if (mainObject.has("retry")) {
                        retry = mainObject.getString("retry");
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!resultCode.isEmpty()) {
                    if (resultCode.equals("100")) {
                        // retry "1" means the phone number is already registered; only without it
                        // is the id saved and the completion screen opened.
                        if(!retry.equals("1")) {

                            // The second check repeats the first; a non-empty id is the only
                            // condition for saving.
                            if(!hakujuId.isEmpty() && !hakujuId.equals("")) {
                                SessionPrefs.getInstance(this).setHakujuId("hakuju_id_" + appId, hakujuId);
                            }
                            logEvent("RootActivity", "move_register_complete_hakuju", null);
                        }else{
                            String confirmTitle = getResources().getString(R.string.dialog_confirm_title);
                            String negativeText = getResources().getString(R.string.dialog_button_cancel);
                              // The negative button continues registration, passing "1" to
                              // submitRegistration, while the positive button, labelled cancel,
                              // just dismisses.
                              alertDialog = new AlertDialog.Builder(this)
                                      .setTitle(confirmTitle)
                                      .setMessage("電話番号がすでに登録されています。\nキャンセルし、お持ちの友の会カードの会員Noでのログインをお勧めします。\n\nなお、新たに登録する場合はポイント等が引継ぎされませんのでご注意ください。")
                                      .setNegativeButton("新規登録", new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        // 新規登録を続行
                                        pointCardConfirmRegisterFragment.sendRegistration("1");
                                    }
                                })
                                    .setPositiveButton(negativeText, new DialogInterface.OnClickListener(){
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            alertDialog.dismiss();
                                        }
                                    }).show();
                            // Set after show(), so it applies to the dialog that is already
                            // visible; back and outside taps do not close it.
                            alertDialog.setCancelable(false);
                            showProgress(false);
                        }

                    } else {
                        try {
                            JSONObject mainObject = new JSONObject(response.toString());
                            if (mainObject.has("err_msg")) {
                                message_hakuju = mainObject.getString("err_msg");
                            }
                            // For known codes a fixed local message replaces any err_msg from the
                            // server; unknown codes keep err_msg, or empty if it is absent.
                            if (resultCode.equals("124")) {
                                message_hakuju = "ログインに失敗しました。";
                            } else if (resultCode.equals("200")) {
                                message_hakuju = "トークン期限切れ";
                            } else if (resultCode.equals("123")) {
                                message_hakuju = "パラメータエラー";
                            } else if (resultCode.equals("111")) {
                                message_hakuju = "認証エラー";
                            } else if (resultCode.equals("999")) {
                                message_hakuju = "その他エラー";
                            }
                            showErrorDialog(message_hakuju);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else if (action.equals("hakuju_login_success")) {

                String resultCode = "";
                String token = "";
                String message_hakuju = "";
                try {
                    JSONObject mainObject = new JSONObject(response.toString());
                    resultCode = mainObject.getString("result_code");
                    if (mainObject.has("token")) {
                        token = mainObject.getString("token");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!resultCode.isEmpty()) {
                     // The login flag is cleared only when a result code was parsed; on a parse
                     // failure it stays set.
                     loginHakujuFragment.loginInProgress = false;
                    if (resultCode.equals("100")) {
                        // The member id typed in the form is saved together with the token, and
                        // only when a token came back.
                        if (!token.isEmpty()) {
                            SessionPrefs.getInstance(this).setHakujuToken("token_" + appId, token);
                            SessionPrefs.getInstance(this).setHakujuId("hakuju_id_" + appId, loginHakujuFragment.memberIdInput.getText().toString());
                        }
                        //ログイン成功なのでポイントを取得
                        Bundle bundle = new Bundle();
                        bundle.putString("type_hakuju", "GET_POINT");

                        // A successful login immediately chains into the point request.
                        sendEvent("", "request_hakuju_get_point", bundle);
                    } else {
                        try {
                            JSONObject mainObject = new JSONObject(response.toString());
                            if (mainObject.has("err_msg")) {
                                message_hakuju = mainObject.getString("err_msg");
                            }
                            if (resultCode.equals("124")) {
                                message_hakuju = "ログインに失敗しました。";
                            } else if (resultCode.equals("200")) {
                                message_hakuju = "トークン期限切れ";
                            } else if (resultCode.equals("123")) {
                                message_hakuju = "パラメータエラー";
                            } else if (resultCode.equals("111")) {
                                message_hakuju = "認証エラー";
                            } else if (resultCode.equals("999")) {
                                message_hakuju = "その他エラー";
                            }
                            loginHakujuFragment.showServerError(message_hakuju);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Repeats the call made at the top of the method; the hakuju point request above
                // may already have started.
                showProgress(false);

            } else if (action.equals("hakuju_get_point")) {
                hakujuPointResponse.reset();
                hakujuPointResponse.parseResponse(response);

                if (hakujuPointResponse.getResultCode() == 100) {
                    logEvent("", "move_point_card_hakuju", null);
                }else {
                    try {
                        String displayErrMsgHakuju = "";
                        // Codes are ints here, unlike the string codes in the login branches;
                        // these messages serve only as the fallback when the server sends no
                        // "message".
                        if (hakujuPointResponse.getResultCode() == 124) {
                            displayErrMsgHakuju = "データ取得に失敗しました。";
                        } else if (hakujuPointResponse.getResultCode() == 200) {
                            displayErrMsgHakuju = "トークン期限切れ";
                        } else if (hakujuPointResponse.getResultCode() == 123) {
                            displayErrMsgHakuju = "パラメータエラー";
                        } else if (hakujuPointResponse.getResultCode() == 111) {
                            displayErrMsgHakuju = "認証エラー";
                        } else if (hakujuPointResponse.getResultCode() == 999) {
                            displayErrMsgHakuju = "その他エラー";
                        }
                        JSONObject mainObject = new JSONObject(response.toString());
                        // A server "message" always wins; e.g. code 200 with no message gives
                        // "トークン期限切れ".
                        final String displayErrMsg = mainObject.has("message") ? mainObject.getString("message") : displayErrMsgHakuju;
                        //再ログインが必要な為トークン削除
                        SessionPrefs.getInstance(this).setHakujuToken("token_" + appId, "");
                        logEvent("RootActivity", "move_login_hakuju_repair", "");

                        // 画面遷移の後にエラーメッセージを表示する
                        Handler handler = new Handler();
                        // The 600 ms delay lets the transition to the login screen finish before
                        // the error is shown; the login fragment field must be set by then.
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                //再ログインを促すメッセージ表示
                                loginHakujuFragment.showServerError(displayErrMsg);
                            }
                        }, 600);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            } else if (action.equals("hakuju_get_history")) {
                // Same handling as the point branch: any failure clears the token and sends the
                // user back to login.
                hakujuHistoryResponse.clear();
                hakujuHistoryResponse.parseResponse(response);

                if (hakujuHistoryResponse.getResultCode() == 100) {
                    logEvent("", "move_history_hakuju", null);
                }else {
                    try {
                        String displayErrMsgHakuju = "";
                        if (hakujuHistoryResponse.getResultCode() == 124) {
                            displayErrMsgHakuju = "データ取得に失敗しました。";
                        } else if (hakujuHistoryResponse.getResultCode() == 200) {
                            displayErrMsgHakuju = "トークン期限切れ";
                        } else if (hakujuHistoryResponse.getResultCode() == 123) {
                            displayErrMsgHakuju = "パラメータエラー";
                        } else if (hakujuHistoryResponse.getResultCode() == 111) {
                            displayErrMsgHakuju = "認証エラー";
                        } else if (hakujuHistoryResponse.getResultCode() == 999) {
                            displayErrMsgHakuju = "その他エラー";
                        }
                        JSONObject mainObject = new JSONObject(response.toString());
                        final String displayErrMsg = mainObject.has("message") ? mainObject.getString("message") : displayErrMsgHakuju;
                        //再ログインが必要な為トークン削除
                        SessionPrefs.getInstance(this).setHakujuToken("token_" + appId, "");
                        logEvent("RootActivity", "move_login_hakuju_repair", "");

                        // 画面遷移の後にエラーメッセージを表示する
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                loginHakujuFragment.showServerError(displayErrMsg);
                            }
                        }, 600);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            } else if (action.equals("get_address_hakuju_success")) {

                // The address result is reduced to a single string handed to the registration
                // form, which must already exist.
                geoLocation.clearResults();
                geoLocation.parseResults(response);

                String addressName = geoLocation.getAddressName();
                registerHakujuFragment.setAddress(addressName);
                showProgress(false);
            } else if (action.equals("get_location_hakuju_success")) {

                // The location result is parsed first so the follow-up address request can use it;
                // that request arrives back as get_address_hakuju_success.
                geoLocation.clearResults();
                geoLocation.parseLocation(response);
                sendEvent("RootActivity", "get_address_hakuju", "");
                showProgress(false);

            } else if(action.equals("request_sanaioil_api_sms_tel_success")) {

                try {
                    // These branches expect a string "result" field; if it is missing a
                    // JSONException is thrown and the callback is skipped, though the spinner is
                    // still hidden.
                    JSONObject result = new JSONObject(response);
                    String resultValue = result.getString("result");

                    if(!resultValue.isEmpty()){
                        // The fragment may already be gone when the response arrives, so it is
                        // null-checked.
                        if(smsTelFragment != null) {
                            smsTelFragment.handleSmsResult(resultValue);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showProgress(false);

            } else if(action.equals("request_sanaioil_api_sms_code_success")) {

                try {
                    JSONObject result = new JSONObject(response);
                    String resultValue = result.getString("result");

                    if(!resultValue.isEmpty()){
                        if(smsCodeFragment != null) {
                            smsCodeFragment.onSmsResult(resultValue, false);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showProgress(false);

            } else if(action.equals("request_sanaioil_api_user_status_success")) {

                try {
                    JSONObject result = new JSONObject(response);
                    String resultValue = result.getString("result");

                    if(!resultValue.isEmpty()){
                        handleSmsResult(result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showProgress(false);
            } else if(action.equals("request_sanaioil_api_user_status_success_check_store")) {

                try {
                    JSONObject result = new JSONObject(response);
                    String resultValue = result.getString("result");

                    if(!resultValue.isEmpty()){
                        handleStoreResponse(result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showProgress(false);
            } else if(action.equals("request_sanaioil_api_user_status_success_set_store")) {

                try {
                    JSONObject result = new JSONObject(response);
                    String resultValue = result.getString("result");

                    if(!resultValue.isEmpty()){
                        // Store counts are updated before the code screen is notified, with true
                        // marking a store-setting result.
                        handleStoreCountResponse(result);
                        if(smsCodeFragment != null) {
                            smsCodeFragment.onSmsResult(resultValue, true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showProgress(false);
            } else if(action.equals("request_sanaioil_api_user_status_success_before_move_reserve_page")) {

                try {
                    JSONObject result = new JSONObject(response);
                    String resultValue = result.getString("result");

                    if(!resultValue.isEmpty()){
                        handleStoreCountResponse(result);

                        // requestUserStatus stored the move in pendingMoveParams; the stored page
                        // is opened only once the status comes back non-empty.
                        openMoveUrl(pendingMoveParams.getMessage(),pendingMoveParams.getExtras());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showProgress(false);

            } else if(action.equals("request_sanaioil_api_user_stamp_success")) {

                try {
                    JSONObject result = new JSONObject(response);
                    String resultValue = result.getString("result");

                    // Only the exact text "OK" counts as success; anything else shows the coupon
                    // registration error.
                    if(resultValue.equals("OK")){
                        sendEvent("StampFragment", "complete_stamp", null);
                    }else {
                        CommonUtils.showAlertDialog(this, resources.getString(R.string.error_title),
                                resources.getString(R.string.sanaioil_coupon_regist_error),
                                resources.getString(R.string.dialog_button_close));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showProgress(false);
            }
        }
    }

    @Override
    public void onRequestResult(String requestType, String response, String extra) {

        if (appContext == null) {
            appContext = this;
        }
        XmlResultParser apiResultObject = null;
        try {
            // The parsed result is discarded, but any IOException or XmlPullParserException it
            // throws lands in the catch blocks at the end. Those show the error dialog before any
            // request type is handled.
            new ResourceXmlParser().parse(response);

            // With no response at all, the app cannot continue. The dialog cannot be cancelled,
            // and its only button finishes the activity.
            if (response == null) {
                busyFlag = false;
                showProgress(false);
                String confirmTitle = this.resources.getString(R.string.dialog_confirm_title);
                String errorMes = this.resources.getString(R.string.dialog_error_mes);
                String buttonClose = this.resources.getString(R.string.dialog_button_close);

                AlertDialog.Builder build = new AlertDialog.Builder(this);

                AlertDialog alert = build.setTitle(confirmTitle).setMessage(errorMes)
                        .setPositiveButton(buttonClose, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                        .show();
                alert.setCancelable(false);
                return;
            }

            // Reset before parsing so that an error from an earlier response does not carry over
            // to this one.
            responseStatus.reset();
            responseStatus.parse(response);

            FrameLayout error_frame = (FrameLayout) this.findViewById(R.id.cution_frame);

            // A server-reported error stops here. The message is shown in the inline error frame,
            // and no handler below runs for this response.
            if (responseStatus.isMaintenance()) {
                busyFlag = false;
                showProgress(false);
                TextView error_text = (TextView) this.findViewById(R.id.cution_text);

                // Without a message from the server, the frame keeps whatever text it already
                // holds.
                if (responseStatus.getText() != null && !responseStatus.getText().isEmpty()) {
                    error_text.setText(responseStatus.getText());
                }
                error_frame.setVisibility(View.VISIBLE);
                return;

            }
            // A successful response hides an error frame left visible by an earlier failure.
            if (error_frame.getVisibility() != View.INVISIBLE) {
                error_frame.setVisibility(View.INVISIBLE);
            }
            if (requestType.equals("TokenNewError")) {
                String confirmTitle = this.resources.getString(R.string.dialog_confirm_title);
                String messageError = this.resources.getString(R.string.dialog_app_token_error);
                // The APPNAME and NUMBER placeholders in the resource string are replaced. NUMBER
                // becomes the user id stored for this app.
                messageError = messageError.replace("APPNAME", this.resources.getString(R.string.app_name));
                String buttonRegist = this.resources.getString(R.string.dialog_button_ok);
                String buttonDel = this.resources.getString(R.string.dialog_button_delete);

                String phoneNum = SessionPrefs.getInstance(appContext).getUserId(appId);

                messageError = messageError.replace("NUMBER", phoneNum);
                this.showConfirmDialog(confirmTitle, messageError, buttonRegist, buttonDel);
                return;
            }
            if (requestType.equals("GET_LANGUAGE")) {
                languageStore.reset();
                languageStore.parse(response);
                // With more than one language, the user picks one. With exactly one, it is applied
                // at once without asking.
                if (languageStore.getLanguages().size() > 1) {
                    showLanguageDialog();
                } else {
                    languageCode = languageStore.getLanguages().get(0);
                    applyLocale(languageCode);
                }
            } else if (requestType.equals("RETRY_DOWNLOAD")) {
                // First step of the startup chain. RETRY_DOWNLOAD starts GET_VERSION_UPDATE, which
                // starts GET_TEMPLATE_ID. If a step fails before issuing its request, the chain
                // stops there.
                try {
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                    // external entities are never loaded
                    dBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

                    StringReader input = new StringReader(response);
                    InputSource is = new InputSource(input);
                    Document doc = dBuilder.parse(is);
                    doc.getDocumentElement().normalize();
                    rootNodes = doc.getElementsByTagName("root");
                    // Every root element writes the same keys, so the last one wins.
                    for (int g = 0; g < rootNodes.getLength(); g++) {
                        Node nNode = rootNodes.item(g);
                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element element = (Element) nNode;
                            SessionPrefs.getInstance(this).setRetryMessage(appId, getElementValue("retry_message", element));
                            // A non-numeric or missing retry_num throws here. The generic catch
                            // below then stores the default values instead.
                            SessionPrefs.getInstance(this).setNumberRetry(appId, Integer.parseInt(getElementValue("retry_num", element)));
                        }
                    }
                    retrySettingsLoaded = true;
                    String versionQuery = "apps_id=" + appId + "&device_type=android&device_resolution=" + deviceResolution;
                    apiRequester.startRequest("GET_VERSION_UPDATE", this, versionQuery, "GET_VERSION_UPDATE");
                } catch (SAXException | ParserConfigurationException e) {
                    // a malformed response is ignored
                } catch (Exception e) {
                    // fall back to the default retry settings
                    SessionPrefs.getInstance(this).setNumberRetry(appId, 3);
                    SessionPrefs.getInstance(this).setRetryMessage(appId, "\u901a\u4fe1\u96fb\u6ce2\u306e\u826f\u3044\u5834\u6240\u3067\u518d\u5ea6\u304a\u8a66\u3057\u4e0b\u3055\u3044");
                    String versionQuery = "apps_id=" + appId + "&device_type=android&device_resolution=" + deviceResolution;
                    apiRequester.startRequest("GET_VERSION_UPDATE", this, versionQuery, "GET_VERSION_UPDATE");
                }
            } else if (requestType.equals("GET_VERSION_UPDATE")) {
                try {
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                    // external entities are never loaded
                    dBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

                    StringReader input = new StringReader(response);
                    InputSource is = new InputSource(input);
                    Document doc = dBuilder.parse(is);
                    doc.getDocumentElement().normalize();
                    rootNodes = doc.getElementsByTagName("root");
                    for (int g = 0; g < rootNodes.getLength(); g++) {
                        Node nNode = rootNodes.item(g);
                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element element = (Element) nNode;
                            // The server versions are stored here and read back as floats in the
                            // GET_TEMPLATE_ID step.
                            SessionPrefs.getInstance(this).setVersionServer(appId, getElementValue("version", element));
                            SessionPrefs.getInstance(this).setVersionThemeServer(appId, getElementValue("theme_version", element));
                        }
                    }
                    // Nothing is sent onward if parsing fails, because the catch below is empty.
                    apiRequester.startRequest("GET_TEMPLATE_ID", this, null, "GET_TEMPLATE_ID");
                } catch (Exception e) {
                    // a failed version check is ignored
                }
            } else if (requestType.equals("GET_TEMPLATE_ID")) {
                try {
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

                    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                    // external entities are never loaded
                    dBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

                    StringReader input = new StringReader(response);
                    InputSource is = new InputSource(input);
                    Document doc = dBuilder.parse(is);
                    doc.getDocumentElement().normalize();
                    rootNodes = doc.getElementsByTagName("root");
                    for (int g = 0; g < rootNodes.getLength(); g++) {
                        Node nNode = rootNodes.item(g);
                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element element = (Element) nNode;
                            // As above, the last root element determines the theme and menu
                            // colours.
                            themeId = getElementValue("theme_id", element);
                            textColor = getElementValue("color_text", element);
                            menuBackgroundColor = getElementValue("bg_color_menu", element);
                            menuBackgroundOpacity = getElementValue("bg_opacity_menu", element);
                        }
                    }

                    // the theme has changed: reset the downloaded data
                    if (!themeId.equals(SessionPrefs.getInstance(this).getThemeId(appId))) {
                        SessionPrefs.getInstance(this).setFinishDownload(appId, false);
                        SessionPrefs.getInstance(this).setVersionApp(appId, "1.0");
                        SessionPrefs.getInstance(this).setVersionThemeApp(appId, "1.0");
                        SessionPrefs.getInstance(this).setDownloadSuccess(appId, false);
                        //remove folder hien tai neu ton tai
                        if (appDataFolder.exists()) {
                            deleteRecursively(appDataFolder);
                        }
                        if (!SessionPrefs.getInstance(this).isRemoveFolder(appId)) {
                            if (appDataFolder.exists()) {
                                deleteRecursively(appDataFolder);
                            }
                        }
                    }
                    //so sanh version cua server va version ung dung da co
                    appsVersion = SessionPrefs.getInstance(appContext).getVersionApp(appId);
                    templateVersion = SessionPrefs.getInstance(appContext).getVersionServer(appId);
                    themeVersion = SessionPrefs.getInstance(appContext).getVersionThemeApp(appId);
                    serverThemeVersion = SessionPrefs.getInstance(appContext).getVersionThemeServer(appId);
                    // Versions are compared as floats, not as dotted versions. For example, "1.10"
                    // parses to 1.1, which is lower than "1.9" at 1.9. A non-numeric value throws,
                    // and the empty catch below ends this step silently.
                    localBaseScore = Float.parseFloat(appsVersion);
                    remoteBaseScore = Float.parseFloat(templateVersion);
                    localTemplateScore = Float.parseFloat(themeVersion);
                    remoteTemplateScore = Float.parseFloat(serverThemeVersion);
                    // A missing data folder, or a missing common or language folder together with
                    // its file, marks the download as unfinished. This sends the code into the
                    // branch below that rebuilds the data.
                    if (!appDataFolder.exists()) {
                        SessionPrefs.getInstance(this).setFinishDownload(appId, false);
                    }
                    if (!templateFolder.exists() && !commonFile.exists()) {
                        SessionPrefs.getInstance(this).setFinishDownload(appId, false);
                    }
                    if (!templateLangFolder.exists() && !commonLangFolder.exists()) {
                        SessionPrefs.getInstance(this).setFinishDownload(appId, false);
                    }
                    // requiredThemeVersion is fixed at 1. With switching allowed, a stored local
                    // version of 0 or less forces the full rebuild path.
                    installedThemeVersion = SessionPrefs.getInstance(appContext).getVersionAppLocal();
                    requiredThemeVersion = 1;
                    if (installedThemeVersion < requiredThemeVersion && allowTemplateSwitch) {
                        SessionPrefs.getInstance(this).setFinishDownload(appId, false);
                        // The flag was set to false just above, so this test always passes in this
                        // branch.
                        if (!SessionPrefs.getInstance(this).isFinishDownload(appId)) {
                            dataUrl = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getDownloadLanguageUrl() + "device_type/android/device_resolution/" + deviceResolution + "/apps_id/" + appId + "/language/" + languageCode;
                            commonDownloadUrl = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getDownloadCommonUrl() + "device_type/android/device_resolution/" + deviceResolution + "/apps_id/" + appId;
                            if (!appDataFolder.exists() || requiredThemeVersion > installedThemeVersion && allowTemplateSwitch) {
                                SessionPrefs.getInstance(this).setVersionApp(appId, "1.0");
                                appDataFolder.mkdirs();
                                //theme
                                zipFolder.mkdir();
                                //noMedia
                                File noMedia = new File(appDataDir + "/.nomedia");
                                if (!noMedia.exists()) {
                                    try {
                                        noMedia.createNewFile();
                                    } catch (IOException e) {
                                    }
                                }

                                // Marks that this app's folder was created here, and records the
                                // language it was built for.
                                SessionPrefs.getInstance(this).setRemoveFolder(appId, true);
                                SessionPrefs.getInstance(this).setLanguage(appId, languageCode);
                            }
                            //download common file
                            if (requiredThemeVersion > installedThemeVersion && allowTemplateSwitch || !templateFolder.exists() && !commonFile.exists()) {
                                new CommonDownloadTask().execute(commonDownloadUrl);
                            }
                            if (requiredThemeVersion > installedThemeVersion && allowTemplateSwitch || remoteTemplateScore > localTemplateScore) {
                                baseThemeUrl = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getDownloadTemplateUpdateUrl() + "apps_id/" + appId + "/device_type/android/device_resolution/" + deviceResolution + "/apps_version/" + appsVersion + "/language/" + languageCode;
                                templateUrl = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getDownloadTemplateUpdateUrl() + "apps_id/" + appId + "/device_type/android/device_resolution/" + deviceResolution + "/apps_version/" + appsVersion + "/theme_version/" + themeVersion + "/language/" + languageCode;
                            }
                            // The theme request starts only once the folders, the language file
                            // and the finished flag are all present.
                            if (appDataFolder.exists() && templateLangFolder.exists() && commonLangFolder.exists() && SessionPrefs.getInstance(this).isFinishDownload(appId)) {
                                showMessage("BASE_THEMA_REQUEST_START", (String) null);
                            }
                        }
                    } else if (!SessionPrefs.getInstance(this).isFinishDownload(appId)) {
                        dataUrl = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getDownloadLanguageUrl() + "device_type/android/device_resolution/" + deviceResolution + "/apps_id/" + appId + "/language/" + languageCode;
                        commonDownloadUrl = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getDownloadCommonUrl() + "device_type/android/device_resolution/" + deviceResolution + "/apps_id/" + appId;
                        if (!appDataFolder.exists()) {
                            SessionPrefs.getInstance(this).setVersionApp(appId, "1.0");
                            appDataFolder.mkdirs();
                            //theme
                            zipFolder.mkdir();
                            //noMedia
                            File noMedia = new File(appDataDir + "/.nomedia");
                            if (!noMedia.exists()) {
                                try {
                                    noMedia.createNewFile();
                                } catch (IOException e) {
                                }
                            }

                            SessionPrefs.getInstance(this).setRemoveFolder(appId, true);
                            SessionPrefs.getInstance(this).setLanguage(appId, languageCode);
                        }
                        //download common file
                        if (!templateFolder.exists() && !commonFile.exists()) {
                            new CommonDownloadTask().execute(commonDownloadUrl);
                        }
                        if (remoteBaseScore > localBaseScore || remoteTemplateScore > localTemplateScore) {
                            baseThemeUrl = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getDownloadTemplateUpdateUrl() + "apps_id/" + appId + "/device_type/android/device_resolution/" + deviceResolution + "/apps_version/" + appsVersion + "/language/" + languageCode;
                            templateUrl = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getDownloadTemplateUpdateUrl() + "apps_id/" + appId + "/device_type/android/device_resolution/" + deviceResolution + "/apps_version/" + appsVersion + "/theme_version/" + themeVersion + "/language/" + languageCode;
                        }
                        if (appDataFolder.exists() && templateLangFolder.exists() && commonLangFolder.exists() && SessionPrefs.getInstance(this).isFinishDownload(appId)) {
                            showMessage("BASE_THEMA_REQUEST_START", (String) null);
                        }
                    } else {
                        if (localBaseScore < remoteBaseScore || remoteTemplateScore > localTemplateScore) {
                            baseThemeUrl = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getDownloadTemplateUpdateUrl() + "apps_id/" + appId + "/device_type/android/device_resolution/" + deviceResolution + "/apps_version/" + appsVersion + "/language/" + languageCode;
                            templateUrl = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getDownloadTemplateUpdateUrl() + "apps_id/" + appId + "/device_type/android/device_resolution/" + deviceResolution + "/apps_version/" + appsVersion + "/theme_version/" + themeVersion + "/language/" + languageCode;
                        }
                        // A newer template takes precedence over a newer base. Only one update
                        // task starts per pass.
                        if (remoteTemplateScore > localTemplateScore) {
                            new TemplateUpdateDownloadTask().execute(templateUrl);
                        } else if (remoteBaseScore > localBaseScore) {
                            new ThemeUpdateDownloadTask().execute(baseThemeUrl);
                        } else {
                            fragmentManager.getFragments();
                            showMessage("BASE_THEMA_REQUEST_START", (String) null);
                        }
                    }

                } catch (Exception e) {
                }
            } else if (requestType.equals("BASE_REQUEST")) {
                // The theme and button names read in APPS_REQUEST come from this data, so
                // BASE_REQUEST has to be handled first.
                baseData.clearLists();
                baseData.parse(response);
            } else if (requestType.equals("APPS_REQUEST")) {
                appSettings.resetImages();
                appSettings.parse(response);
                appSettings.sortTopImages();
                favoriteShopCategory = appSettings.isFavoriteShopCategoryEnabled();
                // The app, theme and language versions from the server become the local versions.
                // The float comparison on the next startup uses them.
                SessionPrefs.getInstance(appContext).setVersionThemeApp(appId, appSettings.getThemeVersion());
                SessionPrefs.getInstance(appContext).setLanguage(appId, appSettings.getLanguage());
                SessionPrefs.getInstance(appContext).setVersionApp(appId, appSettings.getAppVersion());
                // point_flag, orix_future_pay_on and ticket_flag turn the STAMP and HISTORY buttons
                // into POINT, FUTUREPAY and TICKET.
                SessionPrefs.getInstance(appContext).setPointSystem(appId, appSettings.isPointEnabled());
                SessionPrefs.getInstance(appContext).setFuturePay(appId, appSettings.isOrixFuturePayEnabled());
                SessionPrefs.getInstance(appContext).setTicket(appId, appSettings.isTicketEnabled());
                if (appendUrlsEnabled) {
                    appSettings.getAppendUrls(this);
                }

                String themeName = baseData.getThemeName(appSettings.getThemeId());
                String button1Name = baseData.getButtonName(appSettings.getButtonId1());
                String button2Name = baseData.getButtonName(appSettings.getButtonId2());
                // When payment is on, "Payment" replaces the second button's name in the tracked
                // event.
                String eventLabel = appSettings.isPaymentEnabled() ? "Payment" : button2Name;
                trackEvent(themeName, button1Name, eventLabel);

                stampCardData.clearSheets();
                stampCardData.parse(response);

                shopCategory.clearChildren();
                shopCategory.parse(response);

                shopInfoData.resetShops();
                shopInfoData.parse(response);
                // The call order matters here: copy from the last entry, then reverse the shop
                // order.
                shopInfoData.copyFromLast();
                shopInfoData.reverseShops();
                // The image id is stored only when this app is the container app.
                if (AppConfig.getInstance().getContainerAppId().equals(appId)) {
                    SessionPrefs.getInstance(appContext).setImageOmise(shopInfoData.getImageId());
                }

                shopListData.resetShops();
                shopListData.parse(response);
                // The first shop comes from the shop list parsed just above, so the list must be
                // parsed before this call.
                appSettings.setFirstShop(shopListData);
                couponStore.clearCoupons();
                couponStore.parse(response);
                couponStore.dedupeStamps();
                // Set only after every part of the app data has been parsed.
                appsLoaded = true;
            } else if (requestType.equals("APPS_REQUEST_COUPON")) {
                couponStore.clearCoupons();
                couponStore.parse(response);
                couponStore.dedupeStamps();
            } else if (requestType.equals("LIST_SHOP_CODE")) {
                shopCodeAppList.clearList();
                shopCodeAppList.parse(response);
            } else if (requestType.equals("LOAD_MORE_APP")) {
                shopCodeAppList.parse(response);
            } else if (requestType.equals("USER_REGIST")) {
                userInfo.parse(response);
            } else if (requestType.equals("USER_REQUEST")) {

                // extra tells an invite lookup apart from the user's own data. Here extra must be
                // non-null.
                if (extra.equals("INVITE_USER_INFO_REQUEST")) {
                    inviteUserInfo.parse(response);
                } else {
                    userInfo.reset();
                    userInfo.parse(response);
                    // The current push token is attached before the push device id is sent to the
                    // server in USER_UPDATE_REQUEST.
                    String deviceToken = FirebaseInstanceId.getInstance().getToken();
                    userInfo.setPushDeviceId(deviceToken);
                    SessionPrefs.getInstance(this).setTransperCode(appId, userInfo.getTransferCode());
                    String userId = "push_device_id_fcm=" + userInfo.getPushDeviceId() + "&device_type=android";
                    apiRequester.startRequest("USER_UPDATE_REQUEST", this, userId, null);
                }
            } else if (requestType.equals("CHECK_DEVICE_REQUEST") || requestType.equals("USER_CHECK_REQUEST")
                    || requestType.equals("USER_UPDATE_REQUEST") || requestType.equals("IMAGE_REGIST")
                    || requestType.equals("IMAGE_REQUEST")) {
                // nothing to parse
            } else if (requestType.equals("STAMP_REQUEST")) {
                stampCardData.clear();
                stampCardData.parse(response);
                // The stamp count depends on the member id, so user data must be loaded before
                // stamps.
                stampCardData.computeStampCount(userInfo.getStampType());
                // The stamp screen opens only after STAMP_QUANTITY returns, not here.
                apiRequester.startRequest("STAMP_QUANTITY", this, null, null);
            } else if (requestType.equals("STAMP_QUANTITY")) {
                stampQuantity.parse(response);
                // The posted task runs after this method returns, so dispatchRequest below runs
                // before the fragment is pushed. The task clears the flag so that later responses
                // do not open the screen again.
                if (openFragmentAfterLoad) {
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            openFragmentAfterLoad = false;
                            busyFlag = false;
                            stampFragment = new StampFragment();
                            stampFragment.setRootActivity(RootActivityImpl.this);
                            showFragment(stampFragment, "fragment_stamp");
                        }
                    });
                }
            } else if (requestType.equals("STAMP_COUPON_REQUEST")) {
                rankUpInfo.reset();
                rankUpInfo.parse(response);
                stampCardData.clear();
                stampCardData.parse(response);
                // Rank, label and stamp count change only on a rank-up.
                if (rankUpInfo.isRankUp()) {
                    userInfo.setStampRank(rankUpInfo.getStampRank());
                    userInfo.setStampLabel(rankUpInfo.getStampLabel());
                    stampCardData.computeStampCount(userInfo.getStampType());
                }
            } else if (requestType.equals("RESERVE_REQUEST")) {
                reserveInfo.clearItems();
                reserveInfo.parse(response);
                reserveInfo.sortItems();
                // Sorted before duplicates are removed; the order of these calls is kept.
                reserveInfo.removeDuplicates();
                this.openReceive();
            } else if (requestType.equals("RESERVE_ADD_REQUEST")) {
                // nothing to parse
            } else if (requestType.equals("TIMELINE_REQUEST")) {
                timelineList.clear();
                timelineList.parse(response);
                // Only the newest entry is checked. It is marked read only when the user wrote it.
                if (timelineList.getItems().size() > 0) {
                    TimelineList.TimelineItem timelineData = timelineList.getItems().get(0);
                    if (timelineData.getAuthor().equals("user")) {
                        sendJsonToServer("timeline", String.valueOf(timelineData.getId()));
                    }
                }
                timelineList.load();
                timelineList.removeDeleted();

                if (openFragmentAfterLoad) {
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            openFragmentAfterLoad = false;
                            busyFlag = false;
                            showFragment(historyFragment, "fragment_history");
                        }
                    });
                }
            } else if (requestType.equals("TIMELINE_ADD_REQUEST")) {
                // nothing to parse
            } else if (requestType.equals("NEWS_REQUEST")) {

                // member attributes used to filter the news
                String setFilters[] = new String[4];
                String notSelectedLabel = getResources().getString(R.string.attribute_not_selected);
                if (userInfo.getAge().isEmpty() || userInfo.getAge().equals("")) {
                    setFilters[0] = notSelectedLabel;
                } else {
                    setFilters[0] = userInfo.getAge();
                }
                if (userInfo.getGender().isEmpty() || userInfo.getGender().equals("")) {
                    setFilters[1] = notSelectedLabel;
                } else {
                    setFilters[1] = userInfo.getGender();
                }
                if (userInfo.getWork().isEmpty() || userInfo.getWork().equals("")) {
                    setFilters[2] = notSelectedLabel;
                } else {
                    setFilters[2] = userInfo.getWork();
                }
                if (userInfo.getAddress().isEmpty() || userInfo.getAddress().equals("")) {
                    setFilters[3] = notSelectedLabel;
                } else {
                    setFilters[3] = userInfo.getAddress();
                }
                // The list is parsed, then filtered, then committed. The filters must be set
                // between prepare and finish.
                newsList.reset();
                newsList.parse(response);
                newsList.prepare();
                newsList.setFilters(setFilters);
                newsList.finish();
                newsList.commit();
                if (openFragmentAfterLoad) {
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            openFragmentAfterLoad = false;
                            busyFlag = false;
                            showFragment(newsFragment, "fragment_news");
                        }
                    });
                }
            } else if (requestType.equals("NEWS_READ_REQUEST")) {
                // nothing to parse
            } else if (requestType.equals("GET_SHOP")) {
                shopListData.resetShops();
                shopListData.parse(response);
                // A shop list response always opens the category screen, with memberToShop set to
                // false.
                CategoryFragment categoryFragment = new CategoryFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("memberToShop", false);
                categoryFragment.setArguments(bundle);
                categoryFragment.setRootActivity(this);
                showFragment(categoryFragment, "fragment_category");
            } else if (requestType.equals("FAVORITE_REQUEST")) {
                favoriteShopData.reset();
                favoriteShopData.parse(response);
            } else if (requestType.equals("BEACON_REQUEST")) {
                // Beacon scanning needs the Bluetooth Low Energy API from API level 18 on. Older
                // devices ignore the response.
                if (Integer.valueOf(Build.VERSION.SDK_INT) >= 18) {
                    beaconDataManager.clearLists();
                    beaconDataManager.parse(response);
                    // The beacon data is saved before scanning starts, so the scanner works on the
                    // list just parsed.
                    beaconDataManager.saveBeaconData(this);
                    BeaconHelper.startScanning(this);
                    startBeaconScan();
                }
            } else if (requestType.equals("BEACON_AD_REQUEST")) {
                dialogAdManager.clearAds();
                dialogAdManager.parse(response);
            } else if (requestType.equals("MENU_REQUEST")) {
                itemCatalog.reset();
                itemCatalog.parse(response);
                itemCatalog.prepare();
            } else if (requestType.equals("COUPON_REQUEST")) {
                couponStore.clearUsages();
                couponStore.parse(response);
                // Sorted by points and then by date. Expiry and unused counts are worked out on
                // the final order.
                couponStore.sortUsages();
                couponStore.removeDuplicateUsages();
                couponStore.removeInvalidUsages();
                couponStore.filterUsages();

                if (openFragmentAfterLoad) {
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            openFragmentAfterLoad = false;
                            busyFlag = false;
                            couponDisplayed = false;
                            showFragment(couponListFragment, "fragment_coupon");
                        }
                    });
                }
            } else if (requestType.equals("COUPON_ADD_REQUEST") || requestType.equals("COUPON_USE_REQUEST")
                    || requestType.equals("COUPON_SCRATCH_REQUEST")) {
                // nothing to parse
            } else if (requestType.equals("GET_POINT")) {
                pointInfo.clearChildren();
                pointInfo.parse(response);
                // A null point value leaves the stored points unchanged.
                if (pointInfo.getPoints() != null) {
                    SessionPrefs.getInstance(appContext).setPoint(appId, pointInfo.getPoints());
                }
                // The token lets the next visit fetch the points without the mail and kana name.
                if (pointInfo.getAuthToken() != null) {
                    SessionPrefs.getInstance(appContext).setAuthToken(appId, pointInfo.getAuthToken());
                }
            } else if (requestType.equals("QRCODE_STAMP_REQUEST")) {
                QrStampFragment qrStampFragment = new QrStampFragment(RootActivityImpl.this);
                // Fragments that parse their own response are passed to dispatchRequest as the
                // result object.
                apiResultObject = qrStampFragment;
                qrStampFragment.parse(response);
                appSettings.updateQrStamp(qrStampFragment.getQrStamp());
            } else if (requestType.equals("TICKET_REQUEST")) {
                ticketList.clear();
                ticketList.parse(response);
                // The order of the ticket steps is kept. Entries are expanded and filtered before
                // expiry, counts and the final sort.
                ticketList.expandOneTime();
                ticketList.keepActive();
                ticketList.keepAvailable();
                ticketList.markExpired();
                ticketList.countNew();
                ticketList.sortByStatus();

                if (openFragmentAfterLoad) {
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            openFragmentAfterLoad = false;
                            busyFlag = false;
                            showFragment(ticketFragment, "fragment_ticket_list");
                        }
                    });
                }
            } else if (requestType.equals("FUTUREPAY_REGIST")) {
                userInfo.parse(response);
            } else if (requestType.equals("ZUTTORIDE_LOGIN") || requestType.equals("UMEDIA_LOGIN")) {
                myCarInfo.parse(response);
                // keep the token only when the login succeeded
                if (myCarInfo.getToken() != null && !myCarInfo.getToken().equals("") && myCarInfo.getResultCode().equals("1")) {
                    SessionPrefs.getInstance(appContext).setZuttorideToken(zuttorideMobileNumber, myCarInfo.getToken());
                    String storedUsers = SessionPrefs.getInstance(appContext).getArrayUser();
                    // The logged-in member codes form a comma-separated list, for example "a" then
                    // "a,b". An id is appended again on each successful login, with no check for
                    // one already present.
                    if (storedUsers.equals("")) {
                        SessionPrefs.getInstance(appContext).setArrayUser(zuttorideMobileNumber);
                    } else {
                        SessionPrefs.getInstance(appContext).setArrayUser(storedUsers + "," + zuttorideMobileNumber);
                    }
                }
            } else if (requestType.equals("ZUTTORIDE_MEMBER_INFO") || requestType.equals("UMEDIA_MEMBER_INFO")) {
                memberCarData.reset();
                memberCarData.parse(response);
                memberCarData.sort();
                memberCarData.finish();
            } else if (requestType.equals("GET_ZUTTORIDE_MEMBER_INFO") || requestType.equals("GET_UMEDIA_MEMBER_INFO")) {
                memberCarData.reset();
                memberCarData.parse(response);
                memberCarData.sort();
                memberCarData.finish();
            } else if (requestType.equals("MYCAR_CAR_DATA")) {
                carManager.reset();
                carManager.parse(response);
            } else if (requestType.equals("GET_MYCAR_CAR_DATA")) {
                carManager.reset();
                carManager.parse(response);
            } else if (requestType.equals("QRCODE_TICKET_REQUEST")) {
                OkResponseHandler qrTicketFragment = new OkResponseHandler();
                apiResultObject = qrTicketFragment;
                qrTicketFragment.parse(response);
            } else if (requestType.equals("TICKET_USE_REQUEST")) {
                OkResponseHandler ticketUseFragment = new OkResponseHandler();
                apiResultObject = ticketUseFragment;
                ticketUseFragment.parse(response);
            } else if (requestType.equals("TokenNew")) {
                userInfo.parse(response);
                SessionPrefs.getInstance(appContext).setAppToken(appId, userInfo.getAppToken());
                // retry the request that failed, encoded as "type:data:extra"
                if (!extra.isEmpty() && extra.contains(":")) {
                    String array[] = extra.split(":");
                    String retryParams = array.length > 2 && array[2] != null && array[2].length() > 0 ? array[2] : "";
                    String retryExtra = array.length > 1 && array[1] != null && array[1].length() > 0 ? array[1] : "";
                    String retryType;
                    if (array[0] != null && array[0].length() > 0) {
                        retryType = array[0];
                        if (retryType.equals("USER_REQUEST")) {
                            retryParams = "";
                        }
                    } else {
                        retryType = "";
                    }
                    apiRequester.startRequest(retryType, this, retryParams, retryExtra);
                    // Returning skips dispatchRequest, so the caller is told only when the resent
                    // request answers.
                    return;
                }
            }
        } catch (IOException e) {
            // A read failure also clears the busy flag and the progress indicator, which the
            // parser-error path below leaves as they are.
            busyFlag = false;
            showProgress(false);
            showAlertDialog(this.resources.getString(R.string.dialog_confirm_title),
                    this.resources.getString(R.string.dialog_error_mes),
                    this.resources.getString(R.string.dialog_button_close));
            return;
        } catch (XmlPullParserException e) {
            showAlertDialog(this.resources.getString(R.string.dialog_confirm_title),
                    this.resources.getString(R.string.dialog_error_mes),
                    this.resources.getString(R.string.dialog_button_close));
            return;
        }
        showProgress(false);
        // A null extra is dispatched as an empty string.
        if (extra == null) {
            dispatchRequest("", response, apiResultObject);
        } else {
            dispatchRequest(extra, response, apiResultObject);
        }
    }

    /**
     * Shows a confirmation for the current appId. Confirming wipes that app's stored credentials;
     * the negative button does nothing beyond closing the dialog.
     */
    public void showConfirmDialog(String shopName, String message, String negative, String positive) {
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(shopName)
                .setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The field is cleared first so the activity no longer holds the dismissed
                        // dialog.
                        alertDialog = null;
                        // 保存されているAPPIDに対してユーザーID・トランザコードを全て初期化
                        SessionPrefs.getInstance(appContext).setUserId(appId, "");
                        SessionPrefs.getInstance(appContext).setTransperCode(appId, "");
                        SessionPrefs.getInstance(appContext).setAppToken(appId, "");
                        saveInstallTag(appId, "");
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .show();

        /* ダイアログサイズ変更 */
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Window attributes can only be changed once show() has created the window, so this resize
        // has to follow show().
        layoutParams.copyFrom(alertDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        alertDialog.getWindow().setAttributes(layoutParams);
        // The dialog can't be cancelled with Back or an outside tap, so it closes only through one
        // of its two buttons.
        alertDialog.setCancelable(false);

        // The progress indicator is turned off once the confirmation is visible.
        showProgress(false);
    }

    /**
     * @param shopName
     * @param message
     * @param positive
     * @param negative
     * @param shopAppList
     */
    public void showActionDialog(String shopName, String message, String positive, String negative, ShopAppList shopAppList) {
        final ShopAppList appList = shopAppList;
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(shopName)
                .setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        removeInstallTag(String.valueOf(appList.getId()), String.valueOf(appList.getId()));
                        // The my-list screen takes priority. The cart list reloads only when
                        // my-list is not active, and nothing reloads when neither is active.
                        if (myListShopActive) {
                            myListShopFragment.loadShops();
                            return;
                        }
                        if (!cartActive) {
                            return;
                        }
                        wagamachiMyListShopFragment.loadShops();
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();

        dialog.setCancelable(false);
        // Dialog views exist only after show(), so the message view is looked up after it.
        TextView tx = (TextView) dialog.findViewById(android.R.id.message);
        tx.setGravity(Gravity.CENTER);
    }

    /**
     * @param shopName
     * @param message
     * @param positive
     * @param negative
     * @param shopRecord
     */
    public void showItemDialog(String shopName, String message, String positive, String negative, ShopRecord shopRecord) {
        final ShopRecord record = shopRecord;
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(shopName)
                .setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        removeInstallTag(String.valueOf(record.getAppId()), String.valueOf(record.getId()));
                        if (appleCarTopFragment != null) {
                            appleCarTopFragment.reload();
                        }
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();

        dialog.setCancelable(false);
        TextView tx = (TextView) dialog.findViewById(android.R.id.message);
        tx.setGravity(Gravity.CENTER);
    }

    /**
     * @param shopName
     * @param message
     * @param positive
     * @param negative
     * @param demoShop
     */
    public void showPageDialog(String shopName, String message, String positive, String negative, final DemoShopRecord demoShop) {
        final DemoShopRecord shopRecord = demoShop;
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(shopName)
                .setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        removeInstallTag(String.valueOf(shopRecord.getAppId()), String.valueOf(shopRecord.getId()));
                        if (omiseSearchFragment != null) {
                            omiseSearchFragment.reloadShopList();
                        }
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();

        dialog.setCancelable(false);
        TextView tx = (TextView) dialog.findViewById(android.R.id.message);
        tx.setGravity(Gravity.CENTER);
    }

    @Override
    public void openPage(String pageTag, NavigationButton navigationButton) {
        // Falls back to this activity when the context has not been set yet, because the
        // SessionPrefs calls below need a context.
        if (appContext == null) {
            appContext = this;
        }
        // Ignores taps that arrive while a navigation is still in progress. The flag is set just
        // below and is cleared in this method only on the call, market, Hakuju contact and Univa
        // redirect paths.
        if (backFlag) {
            return;
        }
        backFlag = true;
        // Any pending timeline edit screen is dropped on every navigation.
        if (timelineFragment != null) {
            timelineFragment = null;
        }
        final Bundle bundle = new Bundle();
        // These values tell the new screen which left and right navigation buttons to show. The AD
        // and shop-news link paths overwrite both with -1.
        bundle.putInt("LEFT_NAVIGATION", navigationButton.leftButtonType.getValue());
        bundle.putInt("RIGHT_NAVIGATION", navigationButton.rightButtonType.getValue());
        AbstractCommonFragment targetFragment = null;
        // access, setting, search and category screens replace the current fragment instead of being pushed
        boolean replace = false;
        // When handleNavigationItem refuses home, the top page is reloaded from its base URL
        // instead of popping the back stack.
        if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_HOME) {
            if (handleNavigationItem(navigationButton, "fragment_top")) {
                clearBackFlag();
                // Pops back to the top fragment. Flag 0 keeps the top entry itself on the stack.
                getSupportFragmentManager().popBackStack("fragment_top", 0);
            } else {
                topFragment.restoreBaseUrl();
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_MEMBER) {
            // A BizPalette store setting of "2" or "3" sends the member button to CartPlus instead
            // of the member screen. With a stored CartPlus token, "2" refreshes the token and "3"
            // requests a new one. Without a token, the CartPlus login is pushed.
            if (!appSettings.getBizPaletteStoreOn().equals("2") && !appSettings.getBizPaletteStoreOn().equals("3")) {
                if (appCustomizeSettings.memberTypeEnable) {
                    showMemberCard();
                } else if (handleNavigationItem(navigationButton, "fragment_member")) {
                    if (!CommonUtils.isFragmentReady(memberFragment)) {
                        memberFragment = new MemberCardNewFragment();
                        memberFragment.setListener(this);
                    }
                    bundle.putInt("MEMBER_ID", 1);
                    targetFragment = memberFragment;
                }
            } else if (!SessionPrefs.getInstance(appContext).getTokenCartPlus(this.appId).equals("")) {
                if (cartPlusPointFragment == null) {
                    cartPlusPointFragment = new jp.gartador.bacchus.fragment.point2.PointFragment();
                    cartPlusPointFragment.setListener(this);
                }
                // The progress view stays up until the token response arrives. The points screen
                // is shown from that response, not here.
                showProgress(true);
                if (appSettings.getBizPaletteStoreOn().equals("2")) {
                    fetchCartJoyInfo();
                } else {
                    fetchCartPlusInfo();
                }
            } else {
                if (cartPlusLoginFragment == null) {
                    cartPlusLoginFragment = new CartPlusLoginFragment();
                    cartPlusLoginFragment.setListener(this);
                }
                showFragment(cartPlusLoginFragment, "MOVE_LOGIN_CART_PLUS");
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_STAMP) {
            if (handleNavigationItem(navigationButton, "fragment_stamp")) {
                if (stampFragment == null) {
                    stampFragment = new StampFragment();
                    stampFragment.setListener(this);
                }
                // The request flags are set before the request starts so that the response handler
                // can tell a menu-driven load from others. The fragment is shown from the
                // response, which is why targetFragment stays null here.
                openFragmentAfterLoad = true;
                busyFlag = true;
                showProgress(true);
                this.apiRequester.startRequest("STAMP_REQUEST", this, null, null);
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_HISTORY) {
            if (handleNavigationItem(navigationButton, "fragment_history")) {
                if (historyFragment == null) {
                    historyFragment = new HistoryFragment();
                    historyFragment.setListener(this);
                }
                openFragmentAfterLoad = true;
                busyFlag = true;
                showProgress(true);
                this.apiRequester.startRequest("TIMELINE_REQUEST", this, null, null);
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_NEWS) {
            if (handleNavigationItem(navigationButton, "fragment_news")) {
                if (newsFragment == null) {
                    newsFragment = new NewsFragment();
                    newsFragment.setListener(this);
                }
                openFragmentAfterLoad = true;
                busyFlag = true;
                showProgress(true);
                // The returned Resources is not used.
                getResources();
                this.apiRequester.startRequest("NEWS_REQUEST", this, "apps_id=" + this.appId, null);
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_WEB) {
            if (checkNavigationTransition(navigationButton, "fragment_web") && beaconDialogFragment != null) {
                dismissLoadingWithTimer();
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_FRIENDS) {
            if (handleNavigationItem(navigationButton, "fragment_introduce")) {
                if (introduceFragment == null) {
                    introduceFragment = new IntroduceFragment();
                    introduceFragment.setListener(this);
                }
                targetFragment = introduceFragment;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_COUPON) {
            if (handleNavigationItem(navigationButton, "fragment_coupon")) {
                if (couponListFragment == null) {
                    couponListFragment = new CouponListFragment();
                    couponListFragment.setListener(this);
                }
                openFragmentAfterLoad = true;
                busyFlag = true;
                showProgress(true);
                this.apiRequester.startRequest("APPS_REQUEST_COUPON", this, null, "COUPON_REQUEST_IN_APP");
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_ACCESS) {
            if (handleNavigationItem(navigationButton, "fragment_access")) {
                bundle.putInt("INFO_ID", -1);
                AccessFragment accessFragment = new AccessFragment();
                targetFragment = accessFragment;
                accessFragment.setListener(this);
                replace = true;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_MENU) {
            if (handleNavigationItem(navigationButton, pageTag)) {
                NewsListFragment menuFragment = new NewsListFragment();
                targetFragment = menuFragment;
                menuFragment.setListener(this);
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_SETTING) {
            if (handleNavigationItem(navigationButton, "fragment_setting")) {
                settingFragment = new SettingFragment();
                settingFragment.setListener(this);
                targetFragment = settingFragment;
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
            backFlag = false;
            showCallConfirm(navigationButton.linkUrl);
            return;
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_POINT) {
            // A stored auth token skips the point entry screen and fetches the point result
            // directly. An empty token shows the point entry screen.
            if (!SessionPrefs.getInstance(appContext).getAuthToken(this.appId).equals("")) {
                if (pointResultFragment == null) {
                    pointResultFragment = new PointDetailFragment();
                    pointResultFragment.setListener(this);
                }
                showProgress(true);
                this.apiRequester.startRequest("GET_POINT", this, null, "GET_POINT_RESULT");
            } else if (handleNavigationItem(navigationButton, "fragment point")) {
                if (pointFragment == null) {
                    pointFragment = new PointFragment();
                    pointFragment.setListener(this);
                }
                targetFragment = pointFragment;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_ZRMARKET) {
            // Cleared up front because this branch never pushes through fVar. Either a dispatched
            // action or a direct push follows.
            backFlag = false;
            // A null or empty market token means the user is not signed in, so the market login is
            // shown.
            if (SessionPrefs.getInstance(this).getZuttorideMarketToken("token_" + this.appId) != null
                    && !SessionPrefs.getInstance(this).getZuttorideMarketToken("token_" + this.appId).isEmpty()) {
                Bundle updateArgs = new Bundle();
                updateArgs.putBoolean("IS_UPDATE", true);
                sendEvent("", "request_zuttoride_market_list", updateArgs);
            } else {
                this.marketLoginFragment = new ZuttorideMarketLoginFragment();
                this.marketLoginFragment.setListener(this);
                showFragment(this.marketLoginFragment, "fragment_zuttoride_market_login");
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_POINT_UNIVA) {
            // A stored Univa id fetches points in the background task. Without an id, the Univa
            // entry screen is shown.
            if (!SessionPrefs.getInstance(appContext).getIdPointUniva(this.appId).equals("")) {
                if (pointUnivaDetailFragment == null) {
                    pointUnivaDetailFragment = new PointUnivaDetailFragment();
                    pointUnivaDetailFragment.setListener(this);
                }
                new PointUnivaTask().execute(new String[]{AppConfig.getInstance().getPointServiceClientId(),
                        SessionPrefs.getInstance(appContext).getIdPointUniva(this.appId)});
            } else if (handleNavigationItem(navigationButton, "fragment point")) {
                if (pointUnivaFragment == null) {
                    pointUnivaFragment = new PointUnivaFragment();
                    pointUnivaFragment.setListener(this);
                }
                targetFragment = pointUnivaFragment;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_SEARCH) {
            if (handleNavigationItem(navigationButton, "fragment_category")) {
                if (useShopSearch) {
                    MainSearchShopFragment mainSearchShopFragment = new MainSearchShopFragment();
                    targetFragment = mainSearchShopFragment;
                    mainSearchShopFragment.setListener(this);
                } else {
                    CategoryFragment categoryFragment = new CategoryFragment();
                    targetFragment = categoryFragment;
                    categoryFragment.setListener(this);
                }
                replace = true;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_TICKET) {
            if (handleNavigationItem(navigationButton, "fragment_ticket_list")) {
                ticketFragment = new TicketListFragment();
                ticketFragment.setListener(this);
                ticketFragment.showEmptyAlert = true;
                openFragmentAfterLoad = true;
                busyFlag = true;
                showProgress(true);
                this.apiRequester.startRequest("TICKET_REQUEST", this, null, null);
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_FUTUREPAY) {
            if (handleNavigationItem(navigationButton, "fragment_futurepay_detail")) {
                // FuturePay registration needs both id and token. With both present, a saved card
                // leads to the detail screen. Without a saved card, the top screen opens and is
                // told whether this is a fresh install.
                if (userInfo.getFuturePayAccountId() != null && userInfo.getFuturePayAccountId().length() != 0
                        && userInfo.getFuturePayAccountKey() != null && userInfo.getFuturePayAccountKey().length() != 0) {
                    if (userInfo.getFuturePayCardNumber() != null && userInfo.getFuturePayCardNumber().length() != 0) {
                        FuturePayDetailFragment detailFragment = new FuturePayDetailFragment();
                        targetFragment = detailFragment;
                        detailFragment.setListener(this);
                    } else {
                        FuturePayTopFragment topPayFragment = new FuturePayTopFragment();
                        targetFragment = topPayFragment;
                        topPayFragment.setListener(this);
                        bundle.putBoolean("INSTALL", isInstalled);
                    }
                } else {
                    if (futurePayRegistrationFragment == null) {
                        futurePayRegistrationFragment = new FuturePayRegistFragment();
                        futurePayRegistrationFragment.setListener(this);
                    }
                    targetFragment = futurePayRegistrationFragment;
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
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawer(Gravity.LEFT);
            } else {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
            // The drawer button never changes the fragment stack, so it returns early after
            // resetting the back flag.
            clearBackFlag();
            return;
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_WEB_SELECTED) {
            if (handleNavigationItem(navigationButton, "fragment_choice")) {
                ChoiceFragment choiceFragment = new ChoiceFragment();
                targetFragment = choiceFragment;
                choiceFragment.setListener(this);
                // Both choice targets share ChoiceFragment. CHOICE_ID 1 is web and 2 is access.
                bundle.putInt("CHOICE_ID", 1);
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_ACCESS_SELECTED) {
            if (handleNavigationItem(navigationButton, "fragment_choice")) {
                ChoiceFragment choiceFragment = new ChoiceFragment();
                targetFragment = choiceFragment;
                choiceFragment.setListener(this);
                bundle.putInt("CHOICE_ID", 2);
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_MEACA) {
            if (handleNavigationItem(navigationButton, "fragment_member_card")) {
                memberCardFragment = new MemberCardFragment();
                memberCardFragment.setListener(this);
                targetFragment = memberCardFragment;
            }
            // The user request is sent even when handleNavigationItem refuses the screen.
            this.apiRequester.startRequest("USER_REQUEST", this, null, "UPDATE_LANGUAGE");
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_A2W) {
            if (handleNavigationItem(navigationButton, pageTag)) {
                // The a2w URL depends on the isApp976 flag.
                if (isApp976) {
                    bundle.putString("MOVE_URL", this.resources.getString(R.string.a2w_url_976));
                } else {
                    bundle.putString("MOVE_URL", this.resources.getString(R.string.zuttoride_a2w_url));
                }
                contentFragment = new WebFragment();
                contentFragment.setArguments(bundle);
                contentFragment.setListener(this);
                targetFragment = contentFragment;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_M2W) {
            if (handleNavigationItem(navigationButton, pageTag)) {
                bundle.putString("MOVE_URL", this.resources.getString(R.string.zuttoride_m2w_url));
                contentFragment = new WebFragment();
                contentFragment.setArguments(bundle);
                contentFragment.setListener(this);
                targetFragment = contentFragment;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_ROADSERVICE) {
            if (handleNavigationItem(navigationButton, pageTag)) {
                commonLoadServiceFragment = new jp.gartador.bacchus.fragment.loadservice.LoadServiceFragment();
                commonLoadServiceFragment.setListener(this);
                targetFragment = commonLoadServiceFragment;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_M1M
                || navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_ZUTTORIDE
                || navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_UMEDIA_LOAD_SERVICE) {
            if (handleNavigationItem(navigationButton, pageTag)) {
                loadServiceFragment = new LoadServiceFragment();
                loadServiceFragment.setListener(this);
                targetFragment = loadServiceFragment;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_M2M
                || navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_UMEDIA_LOGIN) {
            if (handleNavigationItem(navigationButton, pageTag)) {
                // Cars from an earlier member lookup are cleared before any new member info
                // arrives.
                memberCarData.reset();
                String[] userCodes = SessionPrefs.getInstance(appContext).getArrayUser().split(",");
                // String.split never returns an empty array for an empty string. "" gives [""],
                // which has length 1 and goes to the loop with an empty user key. Length 0 only
                // happens when the string is made of commas alone, such as ",,".
                if (userCodes.length == 0) {
                    memberLoginFragment = new MemberLoginFragment();
                    memberLoginFragment.setArguments(bundle);
                    memberLoginFragment.setListener(this);
                    showFragment(memberLoginFragment, "fragment_zuttoride_member_login");
                } else {
                    for (int i = 0; i < userCodes.length; i++) {
                        String userCode = userCodes[i];
                        String zuttorideToken = SessionPrefs.getInstance(appContext).getZuttorideToken(userCode);
                        if (zuttorideToken.equals("")) {
                            hasMemberToken = false;
                            memberCarListShown = false;
                            bundle.putBoolean("ICON_MENU", true);
                            memberLoginFragment = new MemberLoginFragment();
                            memberLoginFragment.setArguments(bundle);
                            memberLoginFragment.setListener(this);
                            showFragment(memberLoginFragment, "fragment_zuttoride_member_login");
                        } else {
                            hasMemberToken = true;
                            showProgress(true);
                            // The token and mobile number go in as an extra query string. The
                            // Umedia app uses its own member-info request.
                            String memberInfoParams = "&token=" + zuttorideToken + "&mobile_number=" + userInfo.getUserId();
                            if (isUmediaApp) {
                                this.apiRequester.startRequest("UMEDIA_MEMBER_INFO", this, memberInfoParams, null);
                            } else {
                                this.apiRequester.startRequest("ZUTTORIDE_MEMBER_INFO", this, memberInfoParams, null);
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
                                if (RootActivityImpl.this.listMemberCardFragment == null) {
                                    RootActivityImpl.this.listMemberCardFragment = new ListMemberCardFragment();
                                    RootActivityImpl.this.listMemberCardFragment.setArguments(bundle);
                                    RootActivityImpl.this.listMemberCardFragment.setListener(RootActivityImpl.this);
                                }
                                RootActivityImpl.this.showFragment(RootActivityImpl.this.listMemberCardFragment,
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
            openFragmentAfterLoad = true;
            showProgress(true);
            fetchMemberFeature("stamp");
            this.apiRequester.startRequest("STAMP_REQUEST", this, null, null);
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_M4M) {
            if (handleNavigationItem(navigationButton, pageTag)) {
                bundle.putString("MOVE_URL", this.resources.getString(R.string.zuttoride_column_url));
                contentFragment = new WebFragment();
                contentFragment.setArguments(bundle);
                contentFragment.setListener(this);
                targetFragment = contentFragment;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_M5M) {
            if (handleNavigationItem(navigationButton, pageTag)) {
                newsFragment = new NewsFragment();
                newsFragment.setListener(this);
                showProgress(true);
                openFragmentAfterLoad = true;
                this.apiRequester.startRequest("NEWS_REQUEST", this, "apps_id=" + this.appId, null);
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_C2M) {
            if (handleNavigationItem(navigationButton, pageTag)) {
                NewsListFragment menuFragment = new NewsListFragment();
                targetFragment = menuFragment;
                menuFragment.setListener(this);
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_MEACA) {
            // never reached: MOVE_MEACA is already handled above
            if (currentVisibleTag().equals("MOVE_MEMBER") || currentVisibleTag().equals("fragment_member")) {
                fragmentManager.popBackStack();
                return;
            }
            if (handleNavigationItem(navigationButton, "fragment_member_card")) {
                if (memberCardFragment == null) {
                    memberCardFragment = new MemberCardFragment();
                    memberCardFragment.setListener(this);
                }
                bundle.putInt("MEMBER_ID", 1);
                targetFragment = memberCardFragment;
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
                    targetFragment = categoryFragment;
                    categoryFragment.setArguments(bundle);
                    categoryFragment.setListener(this);
                    replace = true;
                }
            } else {
                String extension1Value = findShopValue("extension1");
                // Any value other than "MULTI" is taken as a URL. It replaces the button's link
                // and is opened by openMoveUrl at the end with both navigation buttons hidden
                // (-1). "MULTI" shows the favorite list instead.
                if (!extension1Value.equals("MULTI")) {
                    navigationButton.linkUrl = extension1Value;
                    bundle.putString("ACCESS", "1");
                    bundle.putInt("LEFT_NAVIGATION", -1);
                    bundle.putInt("RIGHT_NAVIGATION", -1);
                } else if (handleNavigationItem(navigationButton, "fragment_ctc_favorite")) {
                    favoriteFragment = new CtcFavoriteFragment();
                    favoriteFragment.setListener(this);
                    bundle.putBoolean("isAD", true);
                    targetFragment = favoriteFragment;
                }
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_MYPAGE) {
            if (handleNavigationItem(navigationButton, "fragment_ctc_mypage")) {
                myPageFragment = new jp.gartador.bacchus.fragment.ctc.RegistrationFragment();
                myPageFragment.setListener(this);
                bundle.putBoolean("isRegist", false);
                targetFragment = myPageFragment;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_APILINK) {
            // Only marks the bundle; the button's link is then opened by openMoveUrl below.
            bundle.putInt("IS_APILINK", 1);
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_SHOPCODE) {
            fetchMemberStatus();
            // The shop screen count goes up even when no list screen is shown.
            shopScreenCount++;
            if (isOmiseAppContainer) {
                if (handleNavigationItem(navigationButton, "fragment_my_list_shop")) {
                    if (myListShopFragment == null) {
                        myListShopFragment = new jp.gartador.bacchus.fragment.appsearch.MyListShopFragment();
                        myListShopFragment.setListener(this);
                    }
                    isShopListMode = true;
                    targetFragment = myListShopFragment;
                }
            } else if (isWagamachiAppContainer && handleNavigationItem(navigationButton, "fragment_my_list_shop_wagamachi")) {
                if (wagamachiMyListShopFragment == null) {
                    wagamachiMyListShopFragment = new jp.gartador.bacchus.fragment.appsearch2.MyListShopFragment();
                    wagamachiMyListShopFragment.setListener(this);
                }
                isShopListMode = true;
                targetFragment = wagamachiMyListShopFragment;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_OMISEAPP) {
            if (handleNavigationItem(navigationButton, "fragment_app_search_omise")) {
                if (omiseAppSearchFragment == null) {
                    omiseAppSearchFragment = new jp.gartador.bacchus.fragment.appsearch.AppSearchFragment();
                    omiseAppSearchFragment.setListener(this);
                }
                isShopListMode = true;
                fromAppSearch = true;
                targetFragment = omiseAppSearchFragment;
                shopScreenCount++;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_OMISE_SEARCH) {
            fetchMemberStatus();
            if (handleNavigationItem(navigationButton, "fragment_omise_search_top")) {
                if (omiseSearchFragment == null) {
                    // The search top fragment is created once. useCustomSearch is read only on
                    // first creation, so a later change of the flag has no effect until the field
                    // is cleared.
                    omiseSearchFragment = isBikeShopSearchContainer ? new OmiseSearchFragment()
                            : new OmiseSearchTopFragment();
                    omiseSearchFragment.setListener(this);
                }
                OmiseSearchTopFragment searchTopFragment = omiseSearchFragment;
                targetFragment = searchTopFragment;
                // Skips the fragment's own setup on this entry.
                searchTopFragment.needsSetup = false;
                isShopListMode = true;
                fromAppSearch = true;
                searchInitialized = false;
                shopScreenCount++;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_APPLE_CAR) {
            fetchMemberStatus();
            if (handleNavigationItem(navigationButton, "fragment_apple_car_top")) {
                if (appleCarTopFragment == null) {
                    appleCarTopFragment = new AppleCarTopFragment();
                    appleCarTopFragment.setListener(this);
                }
                isShopListMode = true;
                fromAppSearch = true;
                searchInitialized = false;
                targetFragment = appleCarTopFragment;
                shopScreenCount++;
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_C2W) {
            openMoveUrl(this.resources.getString(R.string.c2w_url_976), bundle);
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_MYCARDATA
                || navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_GNOTE) {
            if (handleNavigationItem(navigationButton, pageTag)) {
                String userMycar = SessionPrefs.getInstance(getApplicationContext()).getUserMycar();
                // An empty string or "{}" means no car login is stored.
                if (userMycar.length() <= 0 || userMycar.equals("{}")) {
                    if (myCarLoginFragment == null) {
                        myCarLoginFragment = new MyCarLoginFragment();
                        myCarLoginFragment.setListener(this);
                    }
                    targetFragment = myCarLoginFragment;
                } else {
                    showMessage("MYCAR_GET_INFO_CAR_LOGINED", (String) null);
                }
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_LOGOUT_GNOTE) {
            if (handleNavigationItem(navigationButton, pageTag)) {
                String savedMycar = SessionPrefs.getInstance(getApplicationContext()).getUserMycar();
                // The list is refreshed from position 0 only when car data is stored.
                if (savedMycar.length() > 0 && !savedMycar.equals("{}")) {
                    bundle.putInt("position", 0);
                    sendEvent("", "MYCAR_UPDATE_LIST", bundle);
                }
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_MAIL_HAKUJU) {
            if (handleNavigationItem(navigationButton, pageTag)) {
                // Cleared before navigateTo so that the nested navigation is not blocked by the
                // guard above.
                backFlag = false;
                logEvent(pageTag, "move_contact_hakuju", (Object) null);
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_H2HAKUJU) {
            if (handleNavigationItem(navigationButton, pageTag)) {
                // An empty Hakuju token shows the login. Otherwise the points are requested
                // through a dispatched action.
                if (SessionPrefs.getInstance(this).getHakujuToken("token_" + this.appId).equals("")) {
                    if (loginHakujuFragment == null) {
                        loginHakujuFragment = new LoginHakujuFragment();
                        loginHakujuFragment.setListener(this);
                    }
                    targetFragment = loginHakujuFragment;
                } else {
                    bundle.putString("type_hakuju", "GET_POINT");
                    sendEvent("", "request_hakuju_get_point", bundle);
                }
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_W2S) {
            if (handleNavigationItem(navigationButton, pageTag)) {
                if (stampFragment == null) {
                    stampFragment = new StampFragment();
                    stampFragment.setListener(this);
                }
                openFragmentAfterLoad = true;
                busyFlag = true;
                showProgress(true);
                this.apiRequester.startRequest("STAMP_REQUEST", this, null, null);
            }
        } else if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_WAGAMACHIAPP) {
            if (handleNavigationItem(navigationButton, "fragment_app_search_wagamachi")) {
                if (wagamachiAppSearchFragment == null) {
                    wagamachiAppSearchFragment = new jp.gartador.bacchus.fragment.appsearch.AppSearchFragment();
                    wagamachiAppSearchFragment.setListener(this);
                }
                isShopListMode = true;
                fromAppSearch = true;
                targetFragment = wagamachiAppSearchFragment;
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
                    targetFragment = categoryFragment;
                    categoryFragment.setArguments(bundle);
                    categoryFragment.setListener(this);
                    replace = true;
                }
            } else {
                String extension2Value = findShopValue("extension2");
                if (!extension2Value.equals("MULTI")) {
                    navigationButton.linkUrl = extension2Value;
                    bundle.putString("ACCESS", "1");
                    bundle.putInt("LEFT_NAVIGATION", -1);
                    bundle.putInt("RIGHT_NAVIGATION", -1);
                } else if (handleNavigationItem(navigationButton, "fragment_ctc_favorite")) {
                    favoriteFragment = new CtcFavoriteFragment();
                    favoriteFragment.setListener(this);
                    bundle.putBoolean("isAD", false);
                    targetFragment = favoriteFragment;
                }
            }
        }

        // Many fragments are kept and reused. Arguments are replaced only while the fragment is
        // not visible, because setArguments on an attached, visible fragment is not allowed by the
        // fragment library.
        if (targetFragment != null) {
            if (!targetFragment.isVisible()) {
                targetFragment.setArguments(bundle);
            }
            // The move target's enum name becomes the back-stack tag, so the same screen always
            // gets the same tag.
            String name = navigationButton.moveTarget.name();
            if (replace) {
                replaceFragment(targetFragment, name, false, true);
            } else {
                showFragment(targetFragment, name);
            }
        } else {
            // no fragment to show: open the link of the button, or just reset the back flag
            if (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_WEB) {
                // A web link containing any configured point URL key is redirected to the Univa
                // point screen. This happens only while no Univa id is stored. Once an id exists,
                // the link opens normally.
                if (appSettings.pointUrlKeys != null) {
                    int length = appSettings.pointUrlKeys.length();
                    for (int keyIndex = 0; keyIndex < length; keyIndex++) {
                        String pointUrlKey;
                        try {
                            pointUrlKey = appSettings.pointUrlKeys.getString(keyIndex);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            pointUrlKey = null;
                        }
                        if (navigationButton.linkUrl.contains(pointUrlKey)
                                && SessionPrefs.getInstance(appContext).getIdPointUniva(this.appId).equals("")) {
                            backFlag = false;
                            // Records whether the link points at the Univa detail page, so that
                            // the point screen can open that page after sign-in.
                            if (navigationButton.linkUrl.contains(univaDetailUrl)) {
                                openUnivaDetail = true;
                            } else {
                                openUnivaDetail = false;
                            }
                            logEvent("", "move_point_univa", (Object) null);
                            return;
                        }
                    }
                }
                // Sanai Oil store links first need the user's status. requestUserStatus takes
                // over, and the link is not opened here.
                if (isSanAiOilApp && navigationButton.linkUrl != null && navigationButton.linkUrl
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

    @Override
    public void onBeaconChanged(BeaconData data) {}

    @Override
    public void handleBeaconEvent(BeaconData beacon, int type) {
        if(this.isFinishing())
            return;

        // Events are ignored until install is marked complete, and also when a member exists whose
        // member code is empty.
        if(!installTag.equals("INSTALL_END")||(userInfo!=null&&userInfo.getUserId().equals("")))
            return;

        if(beaconStopped)
            return;

        try{
            boolean flagRegionSystem = BeaconHelper.isRegistered(RootActivityImpl.this, beacon);
            String uuid = beacon.getUuid();

            if(!flagRegionSystem)
            return;

            // Type 1 passes straight on; types 2 and 3 stop here when the beacon's trigger type is
            // 2.
            if(type != 1 && (type == 2 || type == 3)) {
                if (BeaconHelper.getTriggerType(this, beacon) == 2)
                    return;

            }

            // Schedule, interval and limit must all pass before either trigger type is handled,
            // and any one failing stops the event.
            if(flagRegionSystem) {
                if (!BeaconHelper.checkSchedule(this, beacon))
                    return;

                if (!BeaconHelper.checkInterval(this, beacon))
                    return;

                if (!BeaconHelper.checkLimit(this, beacon))
                    return;

                if (BeaconHelper.getTriggerType(this, beacon) == 3) {

                    if (beaconActive) {

                        // beaconSent lets only the first matching event through while beaconActive
                        // is set, whether or not a dialog is shown.
                        if (beaconSent)
                            return;

                        if (beaconReady) {

                            beaconSent = true;
                            // Major and minor pass through parseInt and back to text, so leading
                            // zeros are dropped. Example: "0012" becomes "12". Text that is not a
                            // number throws, and the empty catch below silently ignores the event.
                            int major = Integer.parseInt(beacon.getMajor());
                            int minor = Integer.parseInt(beacon.getMinor());
                            beaconMajor = String.valueOf(major);
                            beaconMinor = String.valueOf(minor);
                            showDialogAd(uuid, beaconMajor, beaconMinor);

                        } else {

                            beaconSent = true;

                        }

                    } else {

                        // The beacon is recorded only once, until the pending intent exists
                        if (pendingIntent == null) {

                            beaconUuid = beacon.getUuid();
                            beaconValue = beacon.getMajor();
                            beaconValue = String.valueOf(Integer.parseInt(beacon.getMajor()));
                            SessionPrefs.getInstance(appContext).setBeaconUuid(appId,  beaconUuid);
                            SessionPrefs.getInstance(appContext).setBeaconMajor(appId, beaconValue);
                            SessionPrefs.getInstance(appContext).setOpenPop(appId, true);
                            BeaconHelper.recordHit(this, beacon);
                            pendingIntent = new Intent(this, SleepAlertDialogActivity.class);
                        }

                    }

                } else if (BeaconHelper.getTriggerType(this, beacon) == 2) {

                    // For trigger type 2 a notice is scheduled only when beaconReady and stampScreenActive
                    // are set and beaconHandled is not.
                    if (!beaconReady)
                        return;

                    if (stampScreenActive) {

                        if (!beaconHandled) {

                            String noticeUuid = beacon.getUuid();
                            int major = Integer.parseInt(beacon.getMajor());
                            int minor = Integer.parseInt(beacon.getMinor());
                            scheduleBeaconNotice(noticeUuid, String.valueOf(major), String.valueOf(minor));

                        }
                    }

                }
            }
        }catch(Exception e){
        }
    }

    public void setTicketListener(TicketList.Listener ticketListener) {
        this.ticketListener = ticketListener;
    }

    // 読み込み中ダイアログの表示・非表示
    public void showProgress(boolean show) {
        // A finishing activity gets no dialog change, which avoids showing a window on an activity
        // that is going away.
        if (isFinishing()) {
            return;
        }
        if (show) {
            if (loadingDialog == null) {
                final String dialogMessage = getResources().getString(jp.gartador.bacchus.R.string.dialog_load_message);
                loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(dialogMessage);
                loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                loadingDialog.setCancelable(false);
                loadingDialog.show();
            }
        } else if (!progressLocked) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
    }

    public void loadSettings(){

        isMeacaApp = loadedAppSettings.flagG;
        flagDl = loadedAppSettings.isFlagDl();
        flagDm = loadedAppSettings.isFlagDm();

        if (appId.equals(loadedAppSettings.getAppIdF())) {
            flagF = true;
        }
        if (appId.equals(loadedAppSettings.getAppIdG3())) {
            useFourCardNumbers = true;
        }
        if (appId.equals(loadedAppSettings.getAppIdActive())) {
            isActive = true;
        }

        if (appId.equals(loadedAppSettings.getAppIdEu())) {
            isEuApp = true;
        }
        if (appId.equals("70")) {
            isHakujuApp = true;
        }
        if (appId.equals(loadedAppSettings.getTemplateSwitchAppId())) {
            allowTemplateSwitch = true;
        }
        if (appId.equals("53")||appId.equals(getResources().getString(R.string.app_id_logout_gnote_honban))) {
            isGnoteApp = true;
        }
        if (appId.equals(("86"))||appId.equals(getResources().getString(R.string.app_id_umedia_honban))) {
            isUmediaApp = true;
        }
        if (appId.equals(getResources().getString(R.string.app_id_sanaioil))||appId.equals(getResources().getString(R.string.app_id_sanaioil_honban))) {
            isSanAiOilApp = true;
        }
        flagEl = loadedAppSettings.isFlagEl();
        flagEm = loadedAppSettings.isFlagEm();

        myBikeHistoryEnabled = loadedAppSettings.isFlagEq();
        useShopAccess = loadedAppSettings.useShopAccess();
        useShopSearch = loadedAppSettings.useShopSearch();

        myBikeReservationPath = loadedAppSettings.getLastQuery();
        flagFg = loadedAppSettings.isFlagFg();
        // Client id "1032" always turns flagFg off, whatever the settings say.
        if(AppConfig.getInstance().getContainerAppId().equals("1032"))
            flagFg = false;

        marketForgotPasswordEnabled = loadedAppSettings.isFlagEs();
        marketForgotPasswordUrl= loadedAppSettings.getLastTag();

        textDX = loadedAppSettings.getTextDX();
        textDY =  loadedAppSettings.getTextDY();
        textDv = loadedAppSettings.getTextDv();

        analyticsEnabled = loadedAppSettings.analyticsEnabled;
        // containerAppId must be set before this call; a null value throws here.
        if (containerAppId.equals(loadedAppSettings.getDownloadTitle()))
            downloadInProgress = true;
        if (containerAppId.equals(loadedAppSettings.getFlagJTitle()))
            flagJ = true;
        lastMoveTarget = loadedAppSettings.getLastMoveTarget();
        currentUrl = loadedAppSettings.getCurrentUrl();
        lastTitle = loadedAppSettings.getLastTitle();
        autoSlideShopImages = loadedAppSettings.isFlagM();
        // The coupon count is stored as text, so a non-numeric value throws NumberFormatException
        // out of loadSettings.
        slideInterval = Integer.parseInt(loadedAppSettings.getCouponCount());
        flagGi = loadedAppSettings.isFlagGi();
        textDw = loadedAppSettings.getTextDw();
        textDz = loadedAppSettings.getTextDz();
        textDx = loadedAppSettings.getTextDx();
        textDy = loadedAppSettings.getTextDy();

        eventChoiceUrl1 = loadedAppSettings.getTextCX();
        eventChoiceUrl2 = loadedAppSettings.getTextCY();
        eventChoiceUrl3 = loadedAppSettings.getTextCZ();
        eventChoiceUrl4 = loadedAppSettings.getTextDa();
        eventChoiceUrl5 = loadedAppSettings.getTextDb();
        eventChoiceUrl6 = loadedAppSettings.getTextDc();
        eventChoiceUrl7 = loadedAppSettings.getTextDd();
        accessChoiceInfoId1 = loadedAppSettings.getTextDe();

        accessChoiceInfoId2 = loadedAppSettings.getTextDf();
        accessChoiceInfoId3 = loadedAppSettings.getTextDg();
        accessChoiceInfoId4 = loadedAppSettings.getTextDh();
        deviceId = loadedAppSettings.getDeviceId();
        accessChoiceInfoId6 = loadedAppSettings.getTextDj();
        accessChoiceInfoId7 = loadedAppSettings.getTextDk();
        pointNewUserUrl = loadedAppSettings.getTextDn();
        pointCardHistoryUrl = loadedAppSettings.getTextDo();
        pointCardAboutUrl = loadedAppSettings.getTextDp();
        textDq = loadedAppSettings.getTextDq();

        flagDr = loadedAppSettings.isFlagDr();
        flagDs = loadedAppSettings.isFlagDs();
        memberModeEnabled = loadedAppSettings.isMemberMode();
        // 会員登録フォームと設定画面の項目
        birthdayInputEnabled = loadedAppSettings.isBirthdayInputEnabled();
        cardNumberEnabled = loadedAppSettings.isCardNumberEnabled();
        memberAttrEnabled = loadedAppSettings.isMemberAttributeEnabled();
        memberAttributeEnabled = loadedAppSettings.isMemberAttributeEnabled();
        userStepEnabled = loadedAppSettings.isUserStepEnabled();
        profileEnabled = loadedAppSettings.isProfileEnabled();
        showUserName = loadedAppSettings.isUserNameEnabled();
        birthdayEnabled = loadedAppSettings.isBirthdayEnabled();
        attributeSectionEnabled = loadedAppSettings.isAttributeSectionEnabled();
        favoriteSectionEnabled = loadedAppSettings.isFavoriteSectionEnabled();
        ruleEnabled = !loadedAppSettings.ruleUrl.equals("");
        privacyEnabled = !loadedAppSettings.privacyUrl.equals("");
        textDu = loadedAppSettings.getTextDu();
        drawerMenuItem1 = loadedAppSettings.getTextDA();
        drawerMenuItem2 =  loadedAppSettings.getTextDB();
        drawerMenuItem3 = loadedAppSettings.getTextDC();
        drawerMenuItem4 = loadedAppSettings.getTextDD();
        drawerMenuItem5 = loadedAppSettings.getTextDE();
        footerMenuItem1 = loadedAppSettings.getTextDF();
        footerMenuItem2 = loadedAppSettings.getTextDG();
        footerMenuItem3 = loadedAppSettings.getTextDH();

        // This reads appSettings, not loadedAppSettings. The second comma-separated field becomes
        // footerMenuItem3Url. Example: "a,b,c" gives "b". With no comma, the previous value is kept.
        String[] splitList = appSettings.getTextDH().split(",");
        if(splitList.length > 1) {
            footerMenuItem3Url = splitList[1];
        }

        footerMenuItem4 = loadedAppSettings.getTextDI();

        footerMenuItem5 = loadedAppSettings.getTextDJ();
        // These texts are loaded only for the app whose id set isEuApp above.
        if(isEuApp){
            euDrawerMenuItem1 = loadedAppSettings.getTextDK();
            euDrawerMenuItem2 =  loadedAppSettings.getTextDL();
            euDrawerMenuItem3 = loadedAppSettings.getTextDM();
            euDrawerMenuItem4 =  loadedAppSettings.getTextDN();
            euDrawerMenuItem5 = loadedAppSettings.getTextDO();
            euDrawerMenuItem6 = loadedAppSettings.getTextDP();
            euDrawerMenuItem7 = loadedAppSettings.getTextDQ();
            euDrawerMenuItem8 = loadedAppSettings.getTextDR();
        }

        primaryUrlMarker = loadedAppSettings.getPrimaryUrlMarker();
        memberBarcode = loadedAppSettings.getMemberBarcode();
        tertiaryUrlMarker = loadedAppSettings.getTertiaryUrlMarker();
        textDS = loadedAppSettings.getTextDS();
        textDU = loadedAppSettings.getTextDU();
        textDT = loadedAppSettings.getTextDT();
        textDV = loadedAppSettings.getTextDV();
        textDW = loadedAppSettings.getTextDW();

        isCtcApp = false;
        shopModeGuideUrl = loadedAppSettings.getBannerTitle();

        flagFl = loadedAppSettings.isFlagFl();
        flagFm = loadedAppSettings.isFlagFm();
        flagFn = loadedAppSettings.isFlagFn();
        flagFo = loadedAppSettings.isFlagFo();
        showStampUserNumber = loadedAppSettings.isFlagFp();
        flagFq = loadedAppSettings.isFlagFq();

        flagFt = loadedAppSettings.isFlagFt();
        showMemberMenuItems = loadedAppSettings.isFlagFu();
        flagFv = loadedAppSettings.isFlagFv();
        flagFw = loadedAppSettings.isFlagFw();

        showCardScanRow = loadedAppSettings.isFlagFx();
        showShopNameInput = loadedAppSettings.isFlagFy();
        flagFz = loadedAppSettings.isFlagFz();
        flagFA = loadedAppSettings.isFlagFA();
        flagFs = loadedAppSettings.isFlagFs();

        // The screens read these under their own names: the same switches as the flags above.
        meacaEnabled = isMeacaApp;
        hasMemberCard = isMeacaApp;
        useMemberCard = isMeacaApp;
        multipleCardNumbers = useFourCardNumbers;
        serviceStopped = isApp976;
        myListShopActive = isOmiseAppContainer;
        cartActive = isWagamachiAppContainer;
        autoSlideEnabled = autoSlideShopImages;
        ctcMode = isCtcApp;
        ctcEnabled = isCtcApp;
        moveToMyPage = isCtcApp;
        freeMember = loadedAppSettings.isFreeMember();
    }

    public void showCouponDetail(int couponNumber){

        CouponDataList.CouponUsage foundUsage = null;
        for (CouponDataList.CouponUsage couponUsage : couponStore.getUsages()) {
            if (couponUsage.getCouponsId() == couponNumber) {
                foundUsage = couponUsage;
                break;
            }
        }
        // This throws NullPointerException when no coupon usage has the given number.
        int couponId = foundUsage.getId();

        Bundle bundle = new Bundle();
        bundle.putInt("COUPON_ID", couponId);

        logEvent("RootActivity", "move_coupon_detail", bundle);
    }

    // 未保存の店舗をリポジトリから探し、新しいIDを付けて保存済みリストに追加
    public void addAppleCarShop(int shopId, String shopCode) {

        Gson gson = new Gson();
        shopArray = new JSONArray();
        int id = SessionPrefs.getInstance(appContext).getId();
        String arrayShopStr = SessionPrefs.getInstance(appContext).getArrayShop();

        Gson gsonArrayRet = new Gson();
        ArrayList<ShopRecord> arrayShopItem;
        List<ShopRecord> list = gsonArrayRet.fromJson(arrayShopStr, new TypeToken<List<ShopRecord>>() {}.getType());

        // A missing or empty stored list becomes an empty ArrayList, so the cast below and the
        // loops over it cannot hit null.
        if (list == null || list.size() == 0) list = new ArrayList<>();
        arrayShopItem = (ArrayList<ShopRecord>) list;

        ShopRecord storedShop = null;
        for (ShopRecord shop : arrayShopItem) {
            if (String.valueOf(shop.getShopCode()).equals(shopCode)) {
                storedShop = shop;
                break;
            }
        }
        ShopRecord foundShop = null;
        // The repository is searched only when the shop code is not already in the stored list, so
        // a stored shop is never added a second time.
        if(storedShop == null){
            for (ShopRecord shop : appleCarShopRepository.getShops()){
                if(String.valueOf(shop.getShopCode()).equals(shopCode)){
                    // A shop matches only when both its code and its id match, and its id is then
                    // overwritten with the next counter value.
                    if (shop.getId() == shopId) {
                        foundShop = shop;
                        foundShop.setId(id);
                        // The counter advances only when a shop is actually added, so each added
                        // shop gets a distinct id. Example: a stored counter of 5 gives the shop
                        // id 5 and stores 6.
                        SessionPrefs.getInstance(appContext).setId(id + 1);
                        break;
                    }
                }
            }
        }

        if(foundShop != null) {
            String shopJson = gson.toJson(foundShop);
            try {
                // An empty string or the literal "null" leaves shopArray as a new empty array, so
                // the found shop becomes its only entry.
                if (arrayShopStr.length() != 0 && !arrayShopStr.equals("null"))
                    shopArray = new JSONArray(arrayShopStr);
                shopArray.put(new JSONObject(shopJson));
            } catch (JSONException e) {
            }

            // The new list is saved to preferences only when some stored shop already has the same
            // app id; otherwise registeredAppleCarShops still gets the new list, but it is not persisted.
            for (ShopRecord shop : arrayShopItem) {
                if (shop.getAppId() == foundShop.getAppId()) {
                    SessionPrefs.getInstance(getApplicationContext()).setArrayShop(shopArray.toString());
                    registeredAppleCarShops = new Gson().fromJson(shopArray.toString(), new TypeToken<List<ShopRecord>>() {
                    }.getType());
                    break;
                }
            }
            registeredAppleCarShops = new Gson().fromJson(shopArray.toString(), new TypeToken<List<ShopRecord>>() {
            }.getType());
        }
    }

    // フラグメントの追加処理
    public void replaceFragmentAnimated(Fragment fragment, String tag, boolean addToBackStack, boolean animated) {
        FragmentTransaction ft = fragmentManager.beginTransaction();

        if (animated) {
            ft.setCustomAnimations(R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_right_exit,
                    R.anim.fragment_slide_left_enter,
                    R.anim.fragment_slide_left_exit);
        }
        // The fragment is added to the back stack under its tag even when addToBackStack is false.
        ft.replace(R.id.container, fragment, tag).addToBackStack(tag).commit();
    }

    // タグの無効化処理
    public void removeInstallTag(String shopCode,String currentId ){

        Gson gson = new Gson();
        String arrayShopStr;
        JSONArray objShop = new JSONArray();
        arrayShopStr = SessionPrefs.getInstance(appContext).getArrayShop();

        Gson gsonArrayRet = new Gson();
        ArrayList<ShopAppList> arrayShopItem;

        List<ShopAppList> list = gsonArrayRet.fromJson(arrayShopStr, new TypeToken<List<ShopAppList>>() {}.getType());
        arrayShopItem = (ArrayList<ShopAppList>) list;
        // An empty stored string leaves objShop empty, so the stored shop list is overwritten with
        // "[]" and beaconList becomes an empty list.
        if(arrayShopStr.length() != 0){
            for(int item  =0; item<arrayShopItem.size(); item++) {
                if(!arrayShopItem.get(item).getShopCode().equals(shopCode)) {
                    String shopStr = gson.toJson(arrayShopItem.get(item));
                    try {

                        objShop.put(new JSONObject(shopStr));
                    } catch (JSONException e) {

                    }
                }
            }
        }
        SessionPrefs.getInstance(this).setArrayShop(objShop.toString());
        registeredShopApps = new Gson().fromJson(objShop.toString(), new TypeToken<List<ShopAppList>>(){}.getType());
        registeredShopAppCount = registeredShopApps.size();
        SessionPrefs.getInstance(this).setLanguage(currentId,"");
        // The per-id preferences file is named as prefix, underscore, id. Example: prefix "app"
        // with currentId "12" gives "app_12", from which INSTALL_TAG_12 and FuturePayRegist_12 are
        // removed.
        String prefsName = AppConfig.getInstance().getPrefKey()+"_"+currentId;
        SharedPreferences.Editor editor = getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.remove("INSTALL_TAG_"+currentId);
        editor.remove("FuturePayRegist_"+currentId);
        // apply() writes asynchronously, so a read from another process right after this call can
        // still see the removed keys.
        editor.apply();
        SessionPrefs.getInstance(this).setUserId(currentId,"");
    }

    @Override
    public void logEvent(String tag, String action, Object obj) {
        if (appContext == null) {
            appContext = this;
        }
        // 画面遷移中は多重に遷移させない
        if (backFlag) {
            return;
        }
        // Set before any branch runs, so a second event that arrives during a transition is
        // dropped at the check above. Branches that open no screen clear it again themselves;
        // otherwise later events would be ignored.
        backFlag = true;

        if (timelineFragment != null) {
            timelineFragment = null;
        }

        try {
            hideKeyboard(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 戻る処理の場合
        if (action.equals("move_back")) {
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

        if (action.equals("move_app_omise")) {
            appSearchFragment = new jp.gartador.bacchus.fragment.appsearch.AppSearchFragment();
            appSearchFragment.setListener(this);
            replaceFragment(appSearchFragment, "fragment_app_search_omise", false, true);
        } else if (action.equals("move_list_shop")) {
            listShopFragment = new jp.gartador.bacchus.fragment.appsearch.AppSearchOmiseFragment();
            listShopFragment.setListener(this);
            // 拡張パラメタを設定
            listShopFragment.setArguments((Bundle) obj);

            addFragment(listShopFragment, "fragment_list_shop", false, true);
            needsShopListReload = false;
        } else if (action.equals("move_my_list_shop")) {
            fetchMemberStatus();
            myListShopFragment = new jp.gartador.bacchus.fragment.appsearch.MyListShopFragment();
            myListShopFragment.setListener(this);

            addFragment(myListShopFragment, "fragment_my_list_shop", false, true);
        } else if (action.equals("move_edit_shop")) {
            editShopFragment = new jp.gartador.bacchus.fragment.appsearch.EditShopFragment();
            editShopFragment.setListener(this);

            addFragment(editShopFragment, "fragment_edit_shop", false, true);
        } else if (action.equals("move_app_wagamachi")) {
            wagamachiAppSearchFragment = new jp.gartador.bacchus.fragment.appsearch.AppSearchFragment();
            wagamachiAppSearchFragment.setListener(this);
            replaceFragment(wagamachiAppSearchFragment, "fragment_app_search_wagamachi", false, true);
        } else if (action.equals("move_list_shop_wagamachi")) {
            wagamachiListShopFragment = new jp.gartador.bacchus.fragment.appsearch2.AppSearchOmiseFragment2();
            wagamachiListShopFragment.setListener(this);

            // 拡張パラメタを設定
            wagamachiListShopFragment.setArguments((Bundle) obj);
            addFragment(wagamachiListShopFragment, "fragment_list_shop_wagamachi", false, true);
            needsShopListReload = false;
        } else if (action.equals("move_my_list_shop_wagamachi")) {
            fetchMemberStatus();
            wagamachiMyListShopFragment = new jp.gartador.bacchus.fragment.appsearch2.MyListShopFragment();
            wagamachiMyListShopFragment.setListener(this);

            addFragment(wagamachiMyListShopFragment, "fragment_my_list_shop_wagamachi", false, true);
        } else if (action.equals("move_edit_shop_wagamachi")) {
            wagamachiEditShopFragment = new jp.gartador.bacchus.fragment.appsearch2.EditShopFragment();
            wagamachiEditShopFragment.setListener(this);

            addFragment(wagamachiEditShopFragment, "fragment_edit_shop_wagamachi", false, true);
        } else if (action.equals("move_registration")) {
            // ログイン済の場合、登録変更
            if (isActive) {
                registrationFormFragment = new jp.gartador.bacchus.fragment.registration.RegistrationFragment();
                registrationFormFragment.setListener(this);
                replaceFragment(registrationFormFragment, "fragment_regist_user", false, true);
            } else {
                registrationFormFragment = new jp.gartador.bacchus.fragment.registration.RegistrationFragment();
                registrationFormFragment.setListener(this);
                replaceFragment(registrationFormFragment, "fragment_regist_user", false, true);
            }
        } else if (action.equals("move_transfer")) {
            transferFragment = new jp.gartador.bacchus.fragment.transfer.TransferFragment();
            transferFragment.setListener(this);
            replaceFragment(transferFragment, "fragment_transfer", false, true);
        } else if (action.equals("move_omise_search_app")) {
            fetchMemberStatus();

            if (omiseSearchFragment == null) {
                if (isBikeShopSearchContainer) {
                    omiseSearchFragment = new jp.gartador.bacchus.fragment.navbar.OmiseSearchFragment();
                } else {
                    omiseSearchFragment = new jp.gartador.bacchus.fragment.shopdetails.OmiseSearchTopFragment();
                }
                // リスナーを設定
                omiseSearchFragment.setListener(this);
            }

            showFragment(omiseSearchFragment, "fragment_omise_search_top");
        } else if (action.equals("move_apple_car_app")) {
            fetchMemberStatus();
            if (appleCarTopFragment == null) {
                appleCarTopFragment = new jp.gartador.bacchus.fragment.applecar.AppleCarTopFragment();
                appleCarTopFragment.setListener(this);
            }
            showFragment(appleCarTopFragment, "fragment_apple_car_top");
        } else if (action.equals("move_list_shop_omise_search")) {
            if (isBikeShopSearchContainer) {
                omiseSearchListShopFragment = new jp.gartador.bacchus.fragment.shopdetails.OmiseSearchShopListFragment();
            } else {
                omiseSearchListShopFragment = new jp.gartador.bacchus.fragment.shopdetails.OmiseSearchShopListFragment();
            }
            omiseSearchListShopFragment.setListener(this);
            addFragment(omiseSearchListShopFragment, "fragment_omise_search_list_shop", false, true);
            omiseSearchListShopFragment.navigating = false;
        } else if (action.equals("move_edit_shop_omise_search")) {
            Bundle bundle = (Bundle) obj;
            if (isBikeShopSearchContainer) {
                omiseSearchEditShopFragment = new jp.gartador.bacchus.fragment.shopdetails.EditShopFragment();
            } else {
                omiseSearchEditShopFragment = new jp.gartador.bacchus.fragment.shopdetails.EditShopFragment();
            }
            // リスナーを設定
            omiseSearchEditShopFragment.setListener(this);

            // 拡張パラメタを設定
            omiseSearchEditShopFragment.setArguments(bundle);
            addFragment(omiseSearchEditShopFragment, "fragment_omise_search_edit_shop", false, true);
        } else if (action.equals("move_list_shop_apple_car")) {
            carShopListShopFragment = new jp.gartador.bacchus.fragment.applecar.AppleCarShopListFragment();
            carShopListShopFragment.setListener(this);
            addFragment(carShopListShopFragment, "fragment_apple_car_list_shop", false, true);
            carShopListShopFragment.busy = false;

        } else if (action.equals("move_edit_shop_apple_car")) {
            Bundle bundle = (Bundle) obj;
            appleCarEditShopFragment = new jp.gartador.bacchus.fragment.applecar.EditShopFragment();

            // リスナーを設定
            appleCarEditShopFragment.setListener(this);

            // 拡張パラメタを設定
            appleCarEditShopFragment.setArguments(bundle);
            addFragment(appleCarEditShopFragment, "fragment_app_search_omise", false, true);
        } else if (action.equals("move_advanced_search")) {
            if (advancedSearchFragment == null) {
                if (isBikeShopSearchContainer) {
                    advancedSearchFragment = new jp.gartador.bacchus.fragment.shopdetails.AdvancedSearchFragment();
                } else {
                    advancedSearchFragment = new jp.gartador.bacchus.fragment.shopdetails.AdvancedSearchFragment();
                }
                advancedSearchFragment.setListener(this);
            }
            addFragment(advancedSearchFragment, "fragment_omise_search_advanced_search", true, true);
        } else if (action.equals("move_advanced_search_apple_car")) {
            if (appleCarAdvancedFragment == null) {
                appleCarAdvancedFragment = new jp.gartador.bacchus.fragment.applecar.AppleCarAdvancedFragment();
                appleCarAdvancedFragment.setListener(this);
            }
            addFragment(appleCarAdvancedFragment, "fragment_apple_car_advanced_search", true, true);
        } else if (action.equals("move_map_search_omise_search")) {
            // マップ表示の場合
            if (omiseSearchMapFragment == null) {
                if (isBikeShopSearchContainer) {
                    omiseSearchMapFragment = new jp.gartador.bacchus.fragment.shopdetails.OmiseSearchMapFragment();
                } else {
                    omiseSearchMapFragment = new jp.gartador.bacchus.fragment.shopdetails.OmiseSearchMapFragment();
                }
                omiseSearchMapFragment.setListener(this);
                omiseSearchMapFragment.setArguments((Bundle) obj);
            }
            addFragment(omiseSearchMapFragment, "fragment_omise_search_map", true, true);
            omiseSearchFragment.needsSetup = false;
        } else if (action.equals("move_map_apple_car")) {
            // マップ表示の場合
            if (appleCarMapFragment == null) {
                appleCarMapFragment = new jp.gartador.bacchus.fragment.applecar.AppleCarMapFragment();
                appleCarMapFragment.setListener(this);
                appleCarMapFragment.setArguments((Bundle) obj);
            }
            addFragment(appleCarMapFragment, "fragment_apple_car_map", true, true);
            appleCarTopFragment.needsReload = false;
        } else if (action.equals("move_login_cart_plus")) {
            if (cartPlusLoginFragment == null) {
                cartPlusLoginFragment = new jp.gartador.bacchus.fragment.cartplus.CartPlusLoginFragment();
                cartPlusLoginFragment.setListener(this);
            }
            showFragment(cartPlusLoginFragment, "MOVE_LOGIN_CART_PLUS");
        } else if (action.equals("move_attr")) {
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
        } else if (action.equals("move_attr_shop")) {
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
        } else if (action.equals("move_futurepay_top")) {

            // コンテンツ用フラグメントを作成
            jp.gartador.bacchus.fragment.futurepay.FuturePayTopFragment fragment = new jp.gartador.bacchus.fragment.futurepay.FuturePayTopFragment();
            fragment.setListener(this);

            Bundle args = new Bundle();
            args.putBoolean("INSTALL", isInstalled);
            fragment.setArguments(args);

            showFragment(fragment, "fragment_futurepay_top");

        } else if (action.equals("move_futurepay_carduser")) {

            futurePayRegistFragment = new jp.gartador.bacchus.fragment.futurepay.FuturePayRegistFragment();
            futurePayRegistFragment.setListener(this);

            // 拡張パラメタを設定
            Bundle args = new Bundle();
            args.putBoolean("REGISTRATION", false);
            args.putBoolean("INSTALL", isInstalled);
            futurePayRegistFragment.setArguments(args);
            showFragment(futurePayRegistFragment, "fragment_futurepay_regist");
        } else if (action.equals("move_futurepay_regist")) {

            futurePayRegistFragment = new jp.gartador.bacchus.fragment.futurepay.FuturePayRegistFragment();
            futurePayRegistFragment.setListener(this);

            // 拡張パラメタを設定
            Bundle args = new Bundle();
            args.putBoolean("INSTALL", isInstalled);
            args.putBoolean("REGISTRATION", true);
            futurePayRegistFragment.setArguments(args);
            showFragment(futurePayRegistFragment, "fragment_futurepay_regist");

        } else if (action.equals("move_futurepay_detail")) {
            jp.gartador.bacchus.fragment.futurepay.FuturePayDetailFragment fragment = new jp.gartador.bacchus.fragment.futurepay.FuturePayDetailFragment();
            fragment.setListener(this);
            showFragment(fragment, "fragment_futurepay_detail");
        } else if (action.equals("move_futurepay_history")) {
            jp.gartador.bacchus.fragment.futurepay.FuturePayHistoryFragment fragment = new jp.gartador.bacchus.fragment.futurepay.FuturePayHistoryFragment();
            fragment.setListener(this);
            showFragment(fragment, "fragment_futurepay_history");

        } else if (action.equals("move_home")) {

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
                String sCustomerId = String.format("%1$07d", Integer.valueOf(userInfo.getUserId()));
                String sUrl = loadedAppSettings.getHomeUrl();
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

        } else if (action.equals("move_search_list")) {
            CategoryFragment fragment = new CategoryFragment();
            fragment.setArguments((Bundle) obj);
            fragment.setListener(this);
            showFragment(fragment, "fragment_category");
        } else if (action.equals("move_search_map")) {
            recalculateDistances();

            jp.gartador.bacchus.fragment.ShopListFragment fragment = new jp.gartador.bacchus.fragment.ShopListFragment();
            fragment.setArguments((Bundle) obj);
            fragment.setListener(this);
            showFragment(fragment, "fragment_shop");
        } else if (action.equals("move_member")) {

            // The non-short-circuit | evaluates both flags, with the same result as ||. The member
            // card login flow below runs when either flag is set.
            if (!(useMemberCardLogin | isUmediaApp)) {

                // Member types "2" and "3" use the cart-plus login and details flow. Every other
                // type uses the member card screen or the external member page.
                if (!appSettings.getBizPaletteStoreOn().equals("2") && !appSettings.getBizPaletteStoreOn().equals("3")) {
                    if (loadedAppSettings.externalMemberEnabled) {
                        showMemberCard();
                        return;
                    }

                    if (!CommonUtils.isFragmentReady(memberFragment)) {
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
                    showFragment(memberFragment, "MOVE_MEMBER");
                } else if (SessionPrefs.getInstance(appContext).getTokenCartPlus(appId).equals("")) {
                    if (cartPlusLoginFragment == null) {
                        cartPlusLoginFragment = new jp.gartador.bacchus.fragment.cartplus.CartPlusLoginFragment();
                        cartPlusLoginFragment.setListener(this);
                    }
                    showFragment(cartPlusLoginFragment, "MOVE_LOGIN_CART_PLUS");
                } else {
                    if (cartPlusDetailsFragment == null) {
                        cartPlusDetailsFragment = new jp.gartador.bacchus.fragment.point2.PointFragment();
                        cartPlusDetailsFragment.setListener(this);
                    }
                    showProgress(true);
                    // The two member types request different endpoints. Type 2 returns early, so
                    // type 3 is the fallthrough case.
                    if (appSettings.getBizPaletteStoreOn().equals("2")) {
                        fetchCartJoyInfo();
                        return;
                    }
                    fetchCartPlusInfo();
                }
                return;
            }

            memberCarData.reset();

            // String.split drops trailing empty strings. An empty stored value yields one element,
            // [""], so the loop still runs once with an empty code. A value made only of commas
            // yields an empty array, which leads to the login screen after the if.
            String[] userCodes = SessionPrefs.getInstance(appContext).getArrayUser().split(",");
            final Bundle bundle = new Bundle();
            if (userCodes.length != 0) {
                // Each stored code either opens the login screen or starts a member-info request.
                // hasMemberToken ends up reflecting only the last code checked.
                for (int i = 0; i < userCodes.length; i++) {
                    String userCode = userCodes[i];
                    String token = SessionPrefs.getInstance(appContext).getZuttorideToken(userCode);
                    if (token.equals("")) {
                        hasMemberToken = false;
                        memberCarListShown = false;
                        bundle.putBoolean("ICON_MENU", true);
                        memberLoginFragment = new jp.gartador.bacchus.fragment.membercard.MemberLoginFragment();
                        memberLoginFragment.setArguments(bundle);
                        memberLoginFragment.setListener(this);
                        showFragment(memberLoginFragment, "fragment_zuttoride_member_login");
                    } else {
                        hasMemberToken = true;
                        showProgress(true);
                        String params = "&token=" + token + "&mobile_number=" + userInfo.getUserId();
                        if (isUmediaApp) {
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
                            if (listMemberCardFragment == null) {
                                listMemberCardFragment = new jp.gartador.bacchus.fragment.membercard.ListMemberCardFragment();
                                // The list fragment is created once. On reuse it keeps the
                                // arguments it was first given.
                                listMemberCardFragment.setArguments(bundle);
                                listMemberCardFragment.setListener(RootActivityImpl.this);
                            }
                            showFragment(listMemberCardFragment, "fragment_list_member_car");
                        }
                    }
                }, 1000);
                return;
            }
            memberLoginFragment = new jp.gartador.bacchus.fragment.membercard.MemberLoginFragment();
            memberLoginFragment.setArguments(bundle);
            memberLoginFragment.setListener(this);
            showFragment(memberLoginFragment, "fragment_zuttoride_member_login");
        } else if (action.equals("move_member_old")) {
            // コンテンツ用フラグメントを作成
            if (oldMemberFragment == null) {
                oldMemberFragment = new MemberAttributeFragment();
                oldMemberFragment.setListener(this);

                // 引数を設定（新規）
                Bundle args = new Bundle();
                args.putInt("MEMBER_ID", 1);
                oldMemberFragment.setArguments(args);
            }
            showFragment(oldMemberFragment, "MOVE_MEMBER_OLD");
        } else if (action.equals("move_first_guide")) {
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

            showFragment(guideFragment, "fragment_first_guide");
        } else if (action.equals("move_stamp_cart_plus")) {
            if (stampFragment == null) {
                stampFragment = new jp.gartador.bacchus.fragment.StampFragment();
                stampFragment.setListener(this);
            }
            // Unlike the "move_stamp" branch, this branch only issues the request. Showing the
            // stamp screen is left to the response handling.
            openFragmentAfterLoad = true;
            busyFlag = true;
            showProgress(true);
            apiRequester.startRequest("STAMP_REQUEST", this, null, null);
        } else if (action.equals("move_details_cart_plus")) {
            if (cartPlusDetailsFragment == null) {
                cartPlusDetailsFragment = new jp.gartador.bacchus.fragment.point2.PointFragment();
                cartPlusDetailsFragment.setListener(this);
            }
            showFragment(cartPlusDetailsFragment, "MOVE_DETAILS_CART_PLUS");
        } else if (action.equals("move_stamp")) {
            if (appSettings.isPointEnabled()) {
                // An empty point token means the user is not linked to the point service, so the
                // point screen is shown without any request.
                if (SessionPrefs.getInstance(appContext).getTokenUniva(appId).equals("")) {

                    if (pointFragment == null) {
                        pointFragment = new PointFragment();
                        pointFragment.setListener(this);
                    }
                    showFragment(pointFragment, "fragment point");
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
                        if (pointInfo.resultCode == null) {
                            handler.postDelayed(this, 200);
                        } else {
                            handler.removeCallbacks(this);

                            // Result code "100" opens the point detail screen. Any other code
                            // falls back to the point screen.
                            if (pointInfo.resultCode.equals("100")) {
                                showFragment(pointDetailFragment, "fragment_point_detail");
                            } else {
                                if (pointFragment == null) {
                                    pointFragment = new PointFragment();
                                    pointFragment.setListener(RootActivityImpl.this);
                                }
                                showFragment(pointFragment, "fragment_point");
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
                        showFragment(stampFragment, "fragment_stamp");
                    }
                };
                // The stamp screen is shown after a fixed 2000 ms, whether or not the stamp
                // request has finished.
                handler1.postDelayed(runnable, 2000);
            }
        } else if (action.equals("move_point_detail")) {
            if (pointDetailFragment == null) {
                pointDetailFragment = new PointDetailFragment();
                pointDetailFragment.setListener(this);
            }
            showFragment(pointDetailFragment, "fragment_point_detail");
        } else if (action.equals("move_point")) {
            if (pointFragment == null) {
                pointFragment = new PointFragment();
                pointFragment.setListener(this);
            }
            showFragment(pointFragment, "fragment_point");
        } else if (action.equals("move_point_univa")) {
            if (partnerPointFragment == null) {
                partnerPointFragment = new jp.gartador.bacchus.fragment.point.PointUnivaFragment();
                partnerPointFragment.setListener(this);
            }
            showFragment(partnerPointFragment, "MOVE_POINT_UNIVA");
        } else if (action.equals("move_member_barcode")) {
            final String number = (String) obj;

            if (memberCardFragment == null) {
                // コンテンツ用フラグメントを作成
                memberCardFragment = new MemberCardFragment();
                memberCardFragment.setListener(this);
            }

            // A null number and an empty number both leave the card with an empty member number.
            if (number != null && !number.equals("")) {
                memberCardFragment.pendingBarcode = number;
            } else {
                memberCardFragment.pendingBarcode = "";
            }

            // The fragment is reused, so its submit guard is reset on every visit.
            memberCardFragment.submitting = false;
            addFragment(memberCardFragment, "fragment_member_barcode", false, true);
        } else if (action.equals("move_qrcode")) {
            // エラーフラグが立ってる場合エラー画面をだす
            if (hasNetworkError) {
                // No screen opens on this path, so the transition lock is released before the
                // error dialog.
                backFlag = false;
                showAlertDialog(resources.getString(R.string.dialog_error_title), resources.getString(R.string.dialog_stamp_network_error), resources.getString(R.string.dialog_button_ok));
                return;
            }

            // QRコードリーダを呼び出す
            jp.gartador.bacchus.fragment.scanner.QrCodeFragment qrCodeFragment = new jp.gartador.bacchus.fragment.scanner.QrCodeFragment();
            qrCodeFragment.setListener(this);
            showFragment(qrCodeFragment, "fragment_qrcode");
        } else if (action.equals("move_barcode")) {
            jp.gartador.bacchus.fragment.barcode.BarcodeCameraFragment barcodeFragment = new jp.gartador.bacchus.fragment.barcode.BarcodeCameraFragment();
            barcodeFragment.setListener(this);
            if (obj != null) {
                barcodeFragment.setArguments((Bundle) obj);
            }
            showFragment(barcodeFragment, "fragment_barcode");
        } else if (action.equals("move_returns_result_barcode_to_fragment_web")) {
            // 読み取り結果をWeb画面へ返す
            if (contentFragment != null) {
                Bundle bundle = (Bundle) obj;
                // Nothing is sent to the web screen unless the payload names the bridge message.
                // BARCODE_RESULT may be null.
                if (bundle != null && bundle.containsKey("OMISE_MESSAGE")) {
                    String stringName = bundle.getString("OMISE_MESSAGE");
                    String dataBarcode = bundle.getString("BARCODE_RESULT");
                    contentFragment.notifyBridge(stringName, (Object) dataBarcode);
                }
            }
        } else if (action.equals("move_timeline")) {

            if (timelineFragment == null) {
                timelineFragment = new jp.gartador.bacchus.fragment.TimelineEditFragment();
                timelineFragment.setListener(this);
            }
            timelineFragment.setArguments((Bundle) obj);
            showFragment(timelineFragment, "fragment_timeline");

        } else if (action.equals("move_reserve")) {
            jp.gartador.bacchus.fragment.ReserveAddFragment fragment = new jp.gartador.bacchus.fragment.ReserveAddFragment();

            fragment.setArguments((Bundle) obj);
            fragment.setListener(this);

            showFragment(fragment, "fragment_reserve");
        } else if (action.equals("move_timeline_detail")) {
            jp.gartador.bacchus.fragment.TimelineDetailFragment fragment = new jp.gartador.bacchus.fragment.TimelineDetailFragment();
            fragment.setListener(this);
            showFragment(fragment, "fragment_timeline_detail");
        } else if (action.equals("move_timeline_editor")) {

            timelineFragment = new jp.gartador.bacchus.fragment.TimelineEditFragment();
            timelineFragment.setArguments((Bundle) obj);
            timelineFragment.setListener(this);
            replaceFragment(timelineFragment, "fragment_timeline", false, false);

        } else if (action.equals("move_ticket_detail")) {

            // A null navigation state selects the normal ticket detail screen. Any state selects
            // the one-time ticket screen.
            if (getNavigationState() == null) {
                ticketDetailFragment = new jp.gartador.bacchus.fragment.ticket.TicketDetailFragment();
                ticketDetailFragment.setArguments((Bundle) obj);
                ticketDetailFragment.setListener(this);
                showFragment(ticketDetailFragment, "fragment_ticket_detail");
            } else {
                onetimeTicketDetailFragment = new jp.gartador.bacchus.fragment.ticket.OnetimeTicketDetailFragment();
                onetimeTicketDetailFragment.setArguments((Bundle) obj);
                onetimeTicketDetailFragment.setListener(this);
                showFragment(onetimeTicketDetailFragment, "fragment_onetime_ticket_detail");
            }

        } else if (action.equals("move_news")) {
            if (newsFragment == null) {
                newsFragment = new NewsFragment();
                newsFragment.setListener(this);
            }
            // リクエストスタート
            openFragmentAfterLoad = true;
            // params is built but the request is started with null parameters, unlike the
            // top-image news request below, which passes apps_id.
            String params = "apps_id=" + appId;
            apiRequester.startRequest("NEWS_REQUEST", this, null, null);
        } else if (action.equals("move_zrmarket")) {
            backFlag = false;
            // A null market token and an empty one both mean "not logged in". With a token, the
            // list request is re-sent as an update instead of showing the login screen.
            if (SessionPrefs.getInstance(this).getZuttorideMarketToken("token_" + appId) == null || SessionPrefs.getInstance(this).getZuttorideMarketToken("token_" + appId).isEmpty()) {

                marketLoginFragment = new jp.gartador.bacchus.fragment.mybike.ZuttorideMarketLoginFragment();
                marketLoginFragment.setListener(this);
                showFragment(marketLoginFragment, "fragment_zuttoride_market_login");
            } else {
                Bundle bundle = new Bundle();
                bundle.putBoolean("IS_UPDATE", true);
                sendEvent("", "request_zuttoride_market_list", bundle);
            }
        } else if (action.equals("move_facebook")) {
            if (facebookLogin == null) {
                facebookLogin = new jp.gartador.bacchus.network.twitter.FacebookFragment();
                facebookLogin.setListener(this);
            }
            showFragment(facebookLogin, "fragment_facebook");
        } else if (action.equals("move_news_detail")) {
            newsDetailFragment = new jp.gartador.bacchus.fragment.NewsDetailFragment2();
            newsDetailFragment.setArguments((Bundle) obj);
            newsDetailFragment.setListener(this);
            showFragment(newsDetailFragment, "fragment_news_detail");
        } else if (action.equals("move_web")) {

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
                    finishBeaconAlert();
                }
                // Layout type 10 without the web-tab mode opens the URL through openMoveUrl,
                // unless the event came from the drawer.
                if (!isWebTabMode && layoutType == 10 && !bundle.containsKey("Drawer")) {
                    openMoveUrl(bundle.getString("MOVE_URL"), bundle);
                    return;
                }

                contentFragment = new jp.gartador.bacchus.fragment.WebFragment();
                contentFragment.setArguments(bundle);
                contentFragment.setListener(this);
                // Without an active login the web screen is added on top of the current one. With
                // a login it replaces the current screen.
                if (!isActive) {
                    addFragment(contentFragment, "fragment_web", false, true);
                } else {
                    replaceFragment(contentFragment, "fragment_web", false, true);
                }
                return;
            }

            // 外部ブラウザでオープンする
            String webUrl = appendMembersParam(url);

            // アドレスが不正な場合エラー
            if (!webUrl.startsWith("http")) {
                backFlag = false;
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
            if (loadedAppSettings.isCustomTabEnabled()) {
                openCustomTab(webUrl);
                return;
            }

            analyticsEnabled = true;
            Uri webpage = Uri.parse(webUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivity(intent);
        } else if (action.equals("move_web_zuttoride")) {
            if (!analyticsEnabled) {
                zuttorideWebFragment = new jp.gartador.bacchus.fragment.mybike.WebFragment();
                zuttorideWebFragment.setArguments((Bundle) obj);
                zuttorideWebFragment.setListener(this);

                replaceFragment(zuttorideWebFragment, "fragment_web_zuttoride", false, true);
            } else {

                Bundle bundle = (Bundle) obj;
                final String url = appendMembersParam(bundle.getString("MOVE_URL"));

                // アドレスが不正な場合エラー
                if (!url.startsWith("http")) {
                    backFlag = false;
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
        } else if (action.equals("move_web_shake")) {
            if (!analyticsEnabled) {
                Bundle bundle = (Bundle) obj;
                contentFragment = new jp.gartador.bacchus.fragment.WebFragment();
                contentFragment.setArguments(bundle);
                contentFragment.setListener(this);
                addFragment(contentFragment, "fragment_web", false, true);
                // The shake sound is started only if it is not already playing, so repeated shakes
                // do not restart it.
                if (!alertPlayer.isPlaying()) {
                    alertPlayer.start();
                }
                return;
            }

            final String url = ((Bundle) obj).getString("MOVE_URL");

            // アドレスが不正な場合エラー
            if (!url.startsWith("http")) {
                backFlag = false;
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
        } else if (action.equals("move_introduce")) {
            if (introduceFragment == null) {
                introduceFragment = new IntroduceFragment();
                introduceFragment.setListener(this);
            }
            showFragment(introduceFragment, "fragment_introduce");
        } else if (action.equals("move_coupon")) {
            // Posting to the main looper defers the work until after the current call returns. obj
            // is captured by the Runnable, so it must stay effectively final.
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    fragmentManager.popBackStack();
                    couponListFragment = new CouponListFragment();
                    couponListFragment.setArguments((Bundle) obj);
                    couponListFragment.setListener(RootActivityImpl.this);
                    replaceFragment(couponListFragment, "fragment_coupon", false, true);
                }
            });

        } else if (action.equals("move_coupon_detail")) {
            couponDetailFragment = new CouponDetailFragment();
            couponDetailFragment.setArguments((Bundle) obj);
            couponDetailFragment.setListener(this);
            showFragment(couponDetailFragment, "fragment_coupon_detail");
        } else if (action.equals("move_scratch")) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    fragmentManager.popBackStack();
                    couponDetailFragment = new CouponDetailFragment();
                    couponDetailFragment.setArguments((Bundle) obj);
                    couponDetailFragment.setListener(RootActivityImpl.this);
                    replaceFragment(couponDetailFragment, "fragment_coupon_detail", false, true);
                }
            });
        } else if (action.equals("move_shop_member")) {

            Bundle bundle = (Bundle) obj;

            ShopMemberFragment fragment = new ShopMemberFragment();
            fragment.setArguments(bundle);
            fragment.setListener(this);

            replaceFragment(fragment, "fragment_shop", false, true);
        } else if (action.equals("move_shop")) {
            Bundle bundle = (Bundle) obj;
            // The bundle from the caller is modified in place. TYPE_SEARCH is forced to
            // "search_list" before the list fragment reads it.
            bundle.putString("TYPE_SEARCH", "search_list");

            jp.gartador.bacchus.fragment.ShopListFragment fragment = new jp.gartador.bacchus.fragment.ShopListFragment();
            fragment.setArguments(bundle);
            fragment.setListener(this);
            bundle.getInt("CATEGORY_ID");
            replaceFragment(fragment, "fragment_shop", false, true);
        } else if (action.equals("move_category")) {
            Bundle bundle = (Bundle) obj;

            CategoryFragment fragment = new CategoryFragment();
            fragment.setArguments(bundle);
            fragment.setListener(this);
            replaceFragment(fragment, "fragment_category", false, true);
        } else if (action.equals("move_access")) {
            // アクセス情報
            if (useShopAccess) {
                // Multi-shop apps pass the chosen shop_id, defaulting to 0 when there is no
                // payload. Single-shop apps pass INFO_ID -1 instead.
                isMultiShop = appSettings.isMultiShop();
                int id = 0;
                boolean fromShop = false;
                Bundle b = (Bundle) obj;
                if (b != null) {
                    fromShop = b.getBoolean("is_from_shop", false);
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
                newArgs.putBoolean("is_from_shop", fromShop);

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
                    newArgsV2.putBoolean("is_from_shop", b.getBoolean("is_from_shop", false));
                }

                jp.gartador.bacchus.fragment.AccessFragment fragment = new jp.gartador.bacchus.fragment.AccessFragment();
                fragment.setArguments(newArgsV2);
                fragment.setListener(this);

                replaceFragment(fragment, "fragment_access", false, true);
            }
        } else if (action.equals("move_access_branch")) {
            // アクセス情報（枝用）
            jp.gartador.bacchus.fragment.AccessFragment fragment = new jp.gartador.bacchus.fragment.AccessFragment();
            fragment.setArguments((Bundle) obj);
            fragment.setListener(this);

            replaceFragment(fragment, "fragment_access_branch", false, true);
        } else if (action.equals("move_branch")) {
            // アクセス情報（枝用）
            jp.gartador.bacchus.fragment.AccessFragment fragment = new jp.gartador.bacchus.fragment.AccessFragment();
            fragment.setArguments((Bundle) obj);
            fragment.setListener(this);

            replaceFragment(fragment, "fragment_branch", false, true);
        } else if (action.equals("move_menu_category")) {
            NewsListFragment fragment = new NewsListFragment();
            fragment.setListener(this);

            // タグには呼び出し元の名前を使う
            replaceFragment(fragment, tag, false, true);
        } else if (action.equals("move_menu_detail")) {
            NewsDetailFragment fragment = new NewsDetailFragment();
            fragment.setArguments((Bundle) obj);
            fragment.setListener(this);

            replaceFragment(fragment, "fragment_menu_detail", false, true);
        } else if (action.equals("move_menu")) {

            jp.gartador.bacchus.fragment.NewsListFragment2 fragment = new jp.gartador.bacchus.fragment.NewsListFragment2();
            fragment.setArguments((Bundle) obj);
            fragment.setListener(this);

            replaceFragment(fragment, "fragment_menu", false, true);
        } else if (action.equals("move_setting")) {
            settingFragment = new jp.gartador.bacchus.fragment.SettingFragment();
            settingFragment.setListener(this);
            replaceFragment(settingFragment, "fragment_setting", false, true);
        } else if (action.equals("move_settingtrans")) {
            jp.gartador.bacchus.fragment.settings.SettingTransferFragment fragment = new jp.gartador.bacchus.fragment.settings.SettingTransferFragment();
            fragment.setListener(this);

            replaceFragment(fragment, "fragment_changetrans", false, true);

        } else if (action.equals("move_changetrans")) {

            transferSettingFragment = new jp.gartador.bacchus.fragment.setting.TransferSettingFragment();
            transferSettingFragment.setListener(this);
            replaceFragment(transferSettingFragment, "fragment_changetrans", false, true);

        } else if (action.equals("move_faq")) {
            Bundle args = new Bundle();
            args.putInt("SETTING_ID", 0);

            jp.gartador.bacchus.fragment.SettingTableFragment fragment = new jp.gartador.bacchus.fragment.SettingTableFragment();
            fragment.setArguments(args);
            fragment.setListener(this);

            replaceFragment(fragment, "fragment_setting_table", false, true);
        } else if (action.equals("move_howto")) {
            Bundle args = new Bundle();
            args.putInt("SETTING_ID", 1);

            jp.gartador.bacchus.fragment.SettingTableFragment fragment = new jp.gartador.bacchus.fragment.SettingTableFragment();
            fragment.setArguments(args);
            fragment.setListener(this);
            replaceFragment(fragment, "fragment_setting_table", false, false);
        } else if (action.equals("move_guide")) {

            Bundle args = new Bundle();
            args.putInt("GUIDE_ID", 1);

            // The guide is created once with GUIDE_ID 1. Later visits go back to the first page and
            // keep the original arguments, including after the first-guide branch has replaced it with
            // GUIDE_ID 0.
            if (guideFragment == null) {
                guideFragment = new GuideFragment();
                guideFragment.setArguments(args);
                guideFragment.setListener(this);
            } else {
                guideFragment.setCurrentPage(1);
            }

            replaceFragment(guideFragment, "fragment_guide", false, false);

        } else if (action.equals("move_rule")) {
            Bundle b = new Bundle();
            b.putInt("ACCESS", 1);
            String url = loadedAppSettings.ruleUrl;

            openMoveUrl(url, b);
        } else if (action.equals("move_privacy")) {

            Bundle b = new Bundle();
            b.putInt("ACCESS", 1);
            String url = loadedAppSettings.privacyUrl;

            openMoveUrl(url, b);
        } else if (action.equals("move_license")) {

            Bundle args = new Bundle();
            args.putInt("SETTING_ID", 1);

            jp.gartador.bacchus.fragment.setting.SettingTableFragment fragment = new jp.gartador.bacchus.fragment.setting.SettingTableFragment();
            fragment.setArguments(args);
            fragment.setListener(this);

            replaceFragment(fragment, "fragment_license", false, false);
        } else if (action.equals("move_contact")) {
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
            sb.append("\n\r" + " " + "\n\r" + resources.getString(R.string.username_email) + userInfo.getName());
            sb.append("\n\r" + resources.getString(R.string.content_email));
            sb.append("\n\r" + "\n\r" + "_____________________________");
            sb.append("\n\r" + resources.getString(R.string.info_phone));
            sb.append("\n\r" + "\n\r" + resources.getString(R.string.os_phone) + "Android - " + Build.VERSION.RELEASE);
            sb.append("\n\r" + resources.getString(R.string.info_version) + Build.MANUFACTURER + " - " + Build.MODEL);

            // Mails from the shop-search app report the stored app name. All others report the
            // member number and the configured app name.
            if (b != null && b.getBoolean("IS_APP_OMISE_SEARCH")) {
                sb.append("\n\r" + resources.getString(R.string.name_app) + SessionPrefs.getInstance(this).getAppNameOfuro());
            } else {
                sb.append("\n\r" + resources.getString(R.string.usernumber_phone) + userInfo.getUserId());
                sb.append("\n\r" + resources.getString(R.string.name_app) + appSettings.getAppName());
            }
            sb.append("\n\r" + resources.getString(R.string.version_app) + appVersionInfo.currentVersion);
            sb.append("\n\r");

            emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());

            Intent mailer = Intent.createChooser(emailIntent, null);
            startActivity(mailer);

        } else if (action.equals("move_contact_hakuju")) {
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
            sb.append("\n" + resources.getString(R.string.usernumber_phone) + userInfo.getUserId());
            sb.append("\n" + resources.getString(R.string.name_app) + appSettings.getAppName());
            sb.append("\n" + resources.getString(R.string.version_app) + appVersionInfo.currentVersion);
            sb.append("\n");
            emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
            Intent mailer = Intent.createChooser(emailIntent, null);
            startActivity(mailer);

        } else if (action.equals("send_code_omise_search")) {

            Bundle b = (Bundle) obj;

            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "", null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.ofuro_search_send_code_to_mail_subject));
            StringBuilder sb = new StringBuilder();
            sb.append(resources.getString(R.string.ofuro_search_send_code_to_mail_content));

            String savedShopsJson = SessionPrefs.getInstance(this).getArrayShop();

            // Gson returns null for a null or empty JSON string, so the null check keeps a missing
            // list from throwing. An empty list adds no transfer section.
            List<DemoShopRecord> savedShops = new Gson().fromJson(savedShopsJson, new TypeToken<List<DemoShopRecord>>() {
            }.getType());

            // 引継ぎ情報を店舗ごとに追記する
            if (savedShops != null && savedShops.size() > 0) {
                sb.append("\n\n【引継ぎ情報】");
                for (DemoShopRecord shopData : savedShops) {
                    sb.append("\n");
                    sb.append("店舗名 : ");
                    sb.append(shopData.getShopName());
                    sb.append("\n");
                    sb.append("アプリ会員番号 : ");
                    sb.append(SessionPrefs.getInstance(this).getUserId(String.valueOf(shopData.getId())));
                    sb.append("\n");
                    sb.append("引継ぎ用暗証番号 : ");
                    sb.append(SessionPrefs.getInstance(this).getTransperCode(String.valueOf(shopData.getId())));
                    sb.append("\n");
                }
            }

            emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
            Intent mailer = Intent.createChooser(emailIntent, null);
            startActivity(mailer);

        } else if (action.equals("move_contact_gnote")) {
            Bundle b = (Bundle) obj;

            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{appSettings.contactEmail});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.subject_email));
            emailIntent.putExtra(Intent.EXTRA_CC, new String[]{appSettings.contactCc});
            emailIntent.putExtra(Intent.EXTRA_BCC, new String[]{appSettings.contactBcc});

            StringBuilder sb = new StringBuilder();
            sb.append(appSettings.contactBody);

            sb.append("\n\r" + " " + "\n\r" + resources.getString(R.string.username_email) + userInfo.getName());
            sb.append("\n\r■電話番号 : ");
            sb.append("\n\r" + resources.getString(R.string.content_email));
            sb.append("\n\r" + "\n\r" + "\n\r");
            sb.append("\n\r" + resources.getString(R.string.info_phone));
            sb.append("\n\r" + "\n\r");
            sb.append("\n\r" + resources.getString(R.string.os_phone) + "Android - " + Build.VERSION.RELEASE);
            sb.append("\n\r" + resources.getString(R.string.info_version) + Build.MANUFACTURER + " - " + Build.MODEL);
            sb.append("\n\r" + resources.getString(R.string.usernumber_phone) + userInfo.getUserId());

            // App name and version are added only when a payload is present.
            if (b != null) {
                sb.append("\n\r" + resources.getString(R.string.name_app) + appSettings.getAppName());
                sb.append("\n\r" + resources.getString(R.string.version_app) + appVersionInfo.currentVersion);
                sb.append("\n\r");
            }

            // 登録済みの車両情報を追記する
            String savedCarsJson = SessionPrefs.getInstance(this).getUserMycar();

            List<CarData> lists = new Gson().fromJson(savedCarsJson, new TypeToken<List<CarData>>() {
            }.getType());

            // With no stored cars, blank car-model and car-number fields are added for the user to
            // fill in.
            if (lists != null && lists.size() > 0) {
                for (CarData car : lists) {
                    sb.append("\n\r");
                    sb.append("店舗名 : ");
                    sb.append(car.getShopName());
                    sb.append("\n\r");
                    sb.append("お車ナンバー : ");
                    sb.append(car.getCarNumber());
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

        } else if (action.equals("send_code_omise_search")) {

            Bundle b = (Bundle) obj;

            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "", null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.send_code_to_mail_omise_search_subject));
            StringBuilder sb = new StringBuilder();
            sb.append(resources.getString(R.string.send_code_to_mail_content));

            String savedShopsJson = SessionPrefs.getInstance(this).getArrayShop();

            List<DemoShopRecord> savedShops = new Gson().fromJson(savedShopsJson, new TypeToken<List<DemoShopRecord>>() {
            }.getType());

            if (savedShops.size() > 0) {
                sb.append("\n\n【引継情報】");
            }
            for (DemoShopRecord shopData : savedShops) {
                sb.append("\n");
                sb.append("アプリ名 : ");
                sb.append(shopData.getShopName());
                sb.append("\n");
                sb.append("アプリ会員番号 : ");
                sb.append(SessionPrefs.getInstance(this).getUserId(String.valueOf(shopData.getId())));
                sb.append("\n");
                sb.append("引継用暗証番号 : ");
                sb.append(SessionPrefs.getInstance(this).getTransperCode(String.valueOf(shopData.getId())));
                sb.append("\n");
            }

            emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
            Intent mailer = Intent.createChooser(emailIntent, null);
            startActivity(mailer);

        } else if (action.equals("move_timeline_howto")) {
            String url = getResources().getString(R.string.timeline_howto_url);
            Bundle args = new Bundle();
            args.putBoolean("IS_TIMELINE_HOWTO", true);
            openMoveUrl(url, args);
        } else if (action.equals("move_web_a2w")) {
            Bundle b = new Bundle();
            String url = resources.getString(R.string.a2w_url_976);

            openMoveUrl(url, b);
        } else if (action.equals("move_web_c2w")) {
            Bundle b = new Bundle();
            String url = resources.getString(R.string.c2w_url_976);

            openMoveUrl(url, b);
        } else if (action.equals("move_web_pdf")) {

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
        } else if (action.equals("move_setting_detail")) {

            jp.gartador.bacchus.fragment.SettingDetailFragment fragment = new jp.gartador.bacchus.fragment.SettingDetailFragment();
            fragment.setArguments((Bundle) obj);
            fragment.setListener(this);

            replaceFragment(fragment, "fragment_setting_detail", false, false);
        } else if (action.equals("move_mypage")) {

            jp.gartador.bacchus.fragment.ctc.TutorialFragment fragment = new jp.gartador.bacchus.fragment.ctc.TutorialFragment();
            fragment.setListener(this);

            replaceFragment(fragment, "fragment_ctc_tutorial", false, false);
        } else if (action.equals("move_loadservice")) {

            loadServiceFragment = new jp.gartador.bacchus.fragment.membercard.LoadServiceFragment();
            loadServiceFragment.setArguments((Bundle) obj);
            loadServiceFragment.setListener(this);

            showFragment(loadServiceFragment, "fragment_load_service");
        } else if (action.equals("move_loadservice_common")) {

            commonLoadServiceFragment = new jp.gartador.bacchus.fragment.loadservice.LoadServiceFragment();
            commonLoadServiceFragment.setArguments((Bundle) obj);
            commonLoadServiceFragment.setListener(this);

            showFragment(commonLoadServiceFragment, "fragment_load_service_common");
        } else if (action.equals("move_road_service")) {
            if (isBikeShopSearchContainer) {
                roadServiceFragment = new jp.gartador.bacchus.fragment.navbar.NavigationFragment3();
            } else {
                roadServiceFragment = new jp.gartador.bacchus.fragment.membercard.RoadServiceMapFragment();
            }

            roadServiceFragment.setArguments((Bundle) obj);
            roadServiceFragment.setListener(this);
            showFragment(roadServiceFragment, "fragment_road_service");
        } else if (action.equals("move_road_service_common")) {

            commonRoadServiceFragment = new jp.gartador.bacchus.fragment.loadservice.RoadServiceMapFragment();
            commonRoadServiceFragment.setArguments((Bundle) obj);
            commonRoadServiceFragment.setListener(this);
            showFragment(commonRoadServiceFragment, "fragment_road_service_common");
        } else if (action.equals("move_road_service_input")) {
            if (isBikeShopSearchContainer) {
                roadServiceInputFragment = new jp.gartador.bacchus.fragment.navbar.NavigationFragment2();
            } else {
                roadServiceInputFragment = new jp.gartador.bacchus.fragment.membercard.RoadServiceInputFragment();
            }

            roadServiceInputFragment.setArguments((Bundle) obj);
            roadServiceInputFragment.setListener(this);
            showFragment(roadServiceInputFragment, "fragment_road_service_input");
        } else if (action.equals("move_road_service_input_common")) {

            commonRoadServiceInputFragment = new jp.gartador.bacchus.fragment.loadservice.RoadServiceInputFragment();
            commonRoadServiceInputFragment.setArguments((Bundle) obj);
            commonRoadServiceInputFragment.setListener(this);
            showFragment(commonRoadServiceInputFragment, "fragment_road_service_input_common");
        } else if (action.equals("move_zuttoride_login")) {

            // This is the same per-code token check as in "move_member", with the same split
            // behaviour and the same 1000 ms delayed list display.
            String[] userCodes = SessionPrefs.getInstance(appContext).getArrayUser().split(",");
            if (userCodes.length != 0) {
                for (int i = 0; i < userCodes.length; i++) {
                    String userCode = userCodes[i];
                    String token = SessionPrefs.getInstance(appContext).getZuttorideToken(userCode);
                    if (token.equals("")) {
                        hasMemberToken = false;
                        memberCarListShown = false;
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("ICON_MENU", true);
                        memberLoginFragment = new jp.gartador.bacchus.fragment.membercard.MemberLoginFragment();
                        memberLoginFragment.setArguments(bundle);
                        memberLoginFragment.setListener(this);
                        showFragment(memberLoginFragment, "fragment_zuttoride_member_login");
                    } else {
                        hasMemberToken = true;
                        showProgress(true);
                        String params = "&token=" + token + "&mobile_number=" + userInfo.getUserId();
                        if (isUmediaApp) {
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
                            if (listMemberCardFragment == null) {
                                listMemberCardFragment = new jp.gartador.bacchus.fragment.membercard.ListMemberCardFragment();
                                // Here the list receives the incoming payload. The member branch
                                // passes its own bundle instead.
                                listMemberCardFragment.setArguments((Bundle) obj);
                                listMemberCardFragment.setListener(RootActivityImpl.this);
                            }
                            showFragment(listMemberCardFragment, "fragment_list_member_car");
                        }
                    }
                }, 1000);
                return;
            }
            memberLoginFragment = new jp.gartador.bacchus.fragment.membercard.MemberLoginFragment();
            memberLoginFragment.setArguments((Bundle) obj);
            memberLoginFragment.setListener(this);
            showFragment(memberLoginFragment, "fragment_zuttoride_member_login");
        } else if (action.equals("move_zuttoride_member_login")) {

            if (isBikeShopSearchContainer) {
                memberLoginFragment = new jp.gartador.bacchus.fragment.navbar.NavigationFragment();
            } else {
                memberLoginFragment = new jp.gartador.bacchus.fragment.membercard.MemberLoginFragment();
            }
            memberLoginFragment.setArguments((Bundle) obj);
            memberLoginFragment.setListener(this);
            showFragment(memberLoginFragment, "fragment_zuttoride_member_login");

        } else if (action.equals("move_list_car")) {

            listMemberCardFragment = new jp.gartador.bacchus.fragment.membercard.ListMemberCardFragment();
            listMemberCardFragment.setArguments((Bundle) obj);
            listMemberCardFragment.setListener(this);

            showFragment(listMemberCardFragment, "fragment_list_member_car");
        } else if (action.equals("move_member_car_menu")) {

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            memberCardMenuFragment = jp.gartador.bacchus.fragment.membercard.MemberCardMenuFragment.newInstance();
            memberCardMenuFragment.setArguments((Bundle) obj);
            // The menu is shown as a dialog through its own transaction, not pushed onto the
            // container's back stack.
            memberCardMenuFragment.show(ft, "Tag");
        } else if (tag.equals("NavigationFragment")) {
            // ナビゲーションからの遷移は会員証とタイムラインのみ受け付ける
            if (action.equals("move_member_card")) {
                if (memberCardFragment2 == null) {
                    memberCardFragment2 = new MemberCardFragment2();
                }
                Bundle args = new Bundle();
                args.putInt("MEMBER_ID", 1);
                // Arguments are set only on the first display. Later visits keep MEMBER_ID 1 from
                // the first setting.
                if (memberCardFragment2.getArguments() == null) {
                    memberCardFragment2.setArguments(args);
                }
                memberCardFragment2.setListener(this);
                replaceFragment(memberCardFragment2, "MOVE_MEACA", false, false);
                apiRequester.startRequest("USER_REQUEST", this, null, "UPDATE_LANGUAGE");
            } else if (action.equals("move_timeline")) {
                timelineFragment = new jp.gartador.bacchus.fragment.TimelineEditFragment();
                timelineFragment.setArguments((Bundle) obj);
                timelineFragment.setListener(this);
                replaceFragment(timelineFragment, "fragment_timeline", false, false);
            }
        } else if (action.equals("move_mycar_login")) {

            myCarLoginFragment = new jp.gartador.bacchus.fragment.mycar.MyCarLoginFragment();
            myCarLoginFragment.setListener(this);

            addFragment(myCarLoginFragment, "fragment_mycar_member_login", false, true);
        } else if (action.equals("move_mycar_data")) {

            if (myCarDataFragment == null) {
                myCarDataFragment = new jp.gartador.bacchus.fragment.mycar.MyCarDataFragment();
                myCarDataFragment.setListener(this);
            }

            addFragment(myCarDataFragment, "fragment_mycar_data", false, true);
        } else if (action.equals("move_history_car")) {

            myCarMaintenanceHistoryFragment = new jp.gartador.bacchus.fragment.mycar.MyCarMaintenanceHistoryFragment();
            myCarMaintenanceHistoryFragment.setArguments((Bundle) obj);
            myCarMaintenanceHistoryFragment.setListener(this);
            addFragment(myCarMaintenanceHistoryFragment, "fragment_mycar_maintenance_history", true, true);
        } else if (action.equals("move_loadservice_bikeshop")) {

            if (bikeShopLoadServiceFragment == null) {
                bikeShopLoadServiceFragment = new jp.gartador.bacchus.fragment.navbar.RoadServiceDrawerFragment();
            }

            bikeShopLoadServiceFragment.setListener(this);
            replaceFragment(bikeShopLoadServiceFragment, "fragment_loadservices_bikeshop", true, true);
        } else if (action.equals("move_top_image")) {
            // トップ下の画像からの遷移処理
            int id = Integer.valueOf((String) obj);
            String type = "";
            String url = "";
            for (AppSettings.TopImage entry : appSettings.getTopImages()) {
                if (id == entry.getImageId()) {
                    type = entry.getTarget();
                    // This placeholder type means no destination is chosen, so url is cleared and
                    // the loop moves on.
                    if (type.equals("遷移先を選択")) {
                        url = "";
                        continue;
                    }
                    boolean openInWeb = topImageOption;
                    url = entry.getTargetUrl();
                }
            }

            if (type == null) {
                backFlag = false;
                return;
            }

            if (type.equals("クーポン一覧表")) {
                if (couponListFragment == null) {
                    couponListFragment = new CouponListFragment();
                    couponListFragment.setListener(this);
                }

                openFragmentAfterLoad = true;
                busyFlag = true;
                showProgress(true);
                apiRequester.startRequest("APPS_REQUEST_COUPON", this, null, "COUPON_REQUEST_IN_APP");
                return;
            } else if (type.equals("ニュース一覧表")) {
                if (newsFragment == null) {
                    newsFragment = new NewsFragment();
                    newsFragment.setListener(this);
                }

                // リクエストスタート
                openFragmentAfterLoad = true;
                busyFlag = true;
                showProgress(true);
                String params = "apps_id=" + appId;
                apiRequester.startRequest("NEWS_REQUEST", this, params, null);
                return;
            } else if (type.equals("メニュー一覧表")) {
                NewsListFragment fragment = new NewsListFragment();
                fragment.setListener(this);

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, fragment, "fragment_menu").addToBackStack("fragment_menu").commit();
                return;
            } else if (type.equals("お友達に紹介の最初の画面")) {
                if (introduceFragment == null) {
                    introduceFragment = new IntroduceFragment();
                    introduceFragment.setListener(this);
                }

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, introduceFragment, "fragment_introduce").addToBackStack("fragment_introduce").commit();
                return;
            } else if (!type.equals("来店履歴の最初の画面")) {
                if (type.equals("生協")) {
                    // For this type the url holds a JSON array of {code, url} entries, not a plain
                    // URL.
                    final String coopUrl = new String(url);

                    jp.gartador.bacchus.fragment.ctc.CtcController ctcCtrl = new jp.gartador.bacchus.fragment.ctc.CtcController(this,
                            new jp.gartador.bacchus.fragment.ctc.CtcController.CtcResultListener() {

                        @Override
                        public void onLoginResult(String result) {
                        }

                        @Override
                        public void onRegisterResult(String result) {
                        }

                        @Override
                        public void onSetupResult(String result) {
                        }

                        @Override
                        public void onUserInfoResult(String profileJson) {
                            try {
                                // 生協コードに対応するURLを選ぶ。見つからなければコード"0"のURLを使う
                                JSONArray coopJson = new JSONArray(coopUrl);
                                JSONObject tokenJson = new JSONObject(profileJson);
                                if (tokenJson.isNull("coopCode")) {
                                    backFlag = false;
                                    return;
                                }

                                String coopCode = tokenJson.getString("coopCode");

                                String matchedUrl = "";
                                String defaultUrl = "";
                                // An exact code match is used and ends the search. Otherwise the
                                // entry with code "0" is the default. With
                                // [{"code":"0","url":A},{"code":"12","url":B}], code "12" selects
                                // B and code "5" selects A.
                                for (int i = 0; i < coopJson.length(); i++) {
                                    JSONObject json = coopJson.getJSONObject(i);
                                    String code = json.getString("code");

                                    if (code.equals(coopCode)) {
                                        matchedUrl = json.getString("url");
                                        break;
                                    }
                                    if (code.equals("0")) {
                                        defaultUrl = json.getString("url");
                                    }
                                }

                                // If neither an exact nor a default entry exists, selectedUrl is
                                // "" and openMoveUrl receives an empty URL.
                                String selectedUrl = matchedUrl == null || matchedUrl.length() == 0 ? defaultUrl : matchedUrl;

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
                                backFlag = false;
                            }
                        }

                        @Override
                        public void onDetailResult(String result) {
                        }

                        @Override
                        public void onCardResult(String result) {
                        }
                    });

                    // アクセストークンを持っていない場合はWeb画面を開く
                    if (!ctcCtrl.isLoggedIn()) {
                        jp.gartador.bacchus.fragment.WebFragment ctcWebFrag = new jp.gartador.bacchus.fragment.WebFragment();
                        ctcWebFrag.setListener(this);
                        Bundle args = new Bundle();
                        args.putString("TARGET_URL", url);
                        ctcWebFrag.setArguments(args);
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, ctcWebFrag, "fragment_linkpage").addToBackStack("fragment_linkpage").commit();
                        return;
                    }
                    ctcCtrl.fetchUserInfo();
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
                    backFlag = false;
                    return;
                }

                // 外部ブラウザでオープンする
                if (analyticsEnabled || matchesKeyword(url)) {

                    backFlag = false;
                    if (url.startsWith("http")) {
                        if (loadedAppSettings.isCustomTabEnabled()) {
                            openCustomTab(url);
                            return;
                        }

                        analyticsEnabled = true;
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
                    backFlag = false;
                    return;
                }

                Bundle b = new Bundle();
                b.putString("MOVE_URL", url);

                contentFragment = new jp.gartador.bacchus.fragment.WebFragment();
                contentFragment.setArguments(b);
                contentFragment.setListener(this);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, contentFragment, "fragment_web").addToBackStack("fragment_web").commit();
                return;
            }

            if (historyFragment == null) {
                historyFragment = new HistoryFragment();
                historyFragment.setListener(this);
            }

            openFragmentAfterLoad = true;
            busyFlag = true;
            showProgress(true);
            apiRequester.startRequest("TIMELINE_REQUEST", this, null, null);
        } else if (action.equals("zuttoride_market_login")) {
            backFlag = false;
            // This is the inverse of the "move_zrmarket" check: with a non-empty market token the
            // list request is re-sent as an update, and only otherwise is the login screen shown.
            if (SessionPrefs.getInstance(this).getZuttorideMarketToken("token_" + appId) != null
                    && !SessionPrefs.getInstance(this).getZuttorideMarketToken("token_" + appId).isEmpty()) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("IS_UPDATE", true);
                sendEvent("", "request_zuttoride_market_list", bundle);
                return;
            }
            marketLoginFragment = new jp.gartador.bacchus.fragment.mybike.ZuttorideMarketLoginFragment();
            marketLoginFragment.setListener(this);
            replaceFragment(marketLoginFragment, "fragment_zuttoride_market_login", true, true);
        } else if (action.equals("zuttoride_market_login_success")) {
            backFlag = false;
            myBikeFragment = new jp.gartador.bacchus.fragment.mybike.MyBikeFragment();
            myBikeFragment.setListener(this);
            showFragment(myBikeFragment, "fragment_zuttoride_mybike");
        } else if (action.equals("zrmarket_maintenance_history")) {
            backFlag = false;
            marketMaintenanceHistoryFragment = new jp.gartador.bacchus.fragment.mybike.MyGarageFragment();
            marketMaintenanceHistoryFragment.setListener(this);
            addFragment(marketMaintenanceHistoryFragment, "fragment_zrmarket_maintenance_history", true, true);
        } else if (action.equals("move_history")) {
            clearBackFlag();
            if (historyFragment == null) {
                historyFragment = new HistoryFragment();
                historyFragment.setListener(this);
            }

            openFragmentAfterLoad = true;
            busyFlag = true;
            showProgress(true);
            apiRequester.startRequest("TIMELINE_REQUEST", this, null, null);
        } else if (action.equals("move_history_push")) {
            historyFragment = new HistoryFragment();
            historyFragment.setListener(this);
            showFragment(historyFragment, "fragment_history");
        } else if (action.equals("move_point_card_hakuju")) {
            pointCardFragment = new jp.gartador.bacchus.fragment.membercard.MemberPointCardFragment();
            pointCardFragment.setListener(this);
            showFragment(pointCardFragment, "fragment_point_card_hakuju");
        } else if (action.equals("move_history_hakuju")) {
            pointCardHistoryFragment = new jp.gartador.bacchus.fragment.hakuju.HistoryHakujuFragment();
            pointCardHistoryFragment.setListener(this);
            showFragment(pointCardHistoryFragment, "fragment_history_hakuju");
        } else if (action.equals("move_register_hakuju")) {
            registerHakujuFragment = new jp.gartador.bacchus.fragment.hakuju.RegisterHakujuFragment();
            registerHakujuFragment.setListener(this);
            showFragment(registerHakujuFragment, "fragment_register_hakuju");
        } else if (action.equals("move_confirm_register_hakuju")) {
            pointCardConfirmRegisterFragment = new jp.gartador.bacchus.fragment.hakuju.ConfirmRegisterHakujuFragment();
            pointCardConfirmRegisterFragment.setArguments((Bundle) obj);
            pointCardConfirmRegisterFragment.setListener(this);
            showFragment(pointCardConfirmRegisterFragment, "fragment_confirm_register_hakuju");
        } else if (action.equals("move_register_complete_hakuju")) {
            pointCardRegisterCompleteFragment = new jp.gartador.bacchus.fragment.hakuju.RegisterCompleteHakujuFragment();
            pointCardRegisterCompleteFragment.setListener(this);
            showFragment(pointCardRegisterCompleteFragment, "fragment_register_complete_hakuju");
        } else if (action.equals("move_login_hakuju")) {
            // A stored point-card token skips login and goes straight to the point request.
            if (!SessionPrefs.getInstance(this).getHakujuToken("token_" + appId).equals("")) {
                Bundle bundle = new Bundle();
                bundle.putString("type_hakuju", "GET_POINT");
                sendEvent("", "request_hakuju_get_point", bundle);
                return;
            }
            loginHakujuFragment = new jp.gartador.bacchus.fragment.hakuju.LoginHakujuFragment();
            loginHakujuFragment.setListener(this);
            showFragment(loginHakujuFragment, "MOVE_H2HAKUJU");
        } else if (action.equals("move_login_hakuju_repair")) {
            if (loginHakujuFragment == null) {
                loginHakujuFragment = new jp.gartador.bacchus.fragment.hakuju.LoginHakujuFragment();
            }
            loginHakujuFragment.setListener(this);
            showFragment(loginHakujuFragment, "MOVE_H2HAKUJU");
        } else if (action.equals("move_sanaioil_tutorial")) {
            if (smsTutorialFragment == null) {
                smsTutorialFragment = new jp.gartador.bacchus.fragment.sanaioil.SanAiOilTutorialFragment();
            }
            smsTutorialFragment.setListener(this);
            showFragment(smsTutorialFragment, "move_sanaioil_tutorial");
        } else if (action.equals("move_sanaioil_sms_tel")) {
            if (smsTelFragment == null) {
                smsTelFragment = new jp.gartador.bacchus.fragment.sanaioil.SanAiOilSmsTelFragment();
            } else {
                // A reused SMS screen is reset so that input from an earlier visit does not show
                // again. The SMS code screen below does the same.
                smsTelFragment.clearInputs();
            }
            Bundle bundle = (Bundle) obj;
            // The slide-right option is read from the payload. A null payload means a normal
            // replace.
            boolean slideRight = bundle != null ? bundle.getBoolean("IS_MOVE_SLIDE_RIGHT", false) : false;
            smsTelFragment.setArguments(bundle);
            smsTelFragment.setListener(this);
            if (slideRight) {
                replaceFragment(smsTelFragment, "move_sanaioil_sms_tel", true, true);
                return;
            }
            showFragment(smsTelFragment, "move_sanaioil_sms_tel");
        } else if (action.equals("move_sanaioil_sms_code")) {
            if (smsCodeFragment == null) {
                smsCodeFragment = new jp.gartador.bacchus.fragment.sanaioil.SmsCodeFragment();
            } else {
                smsCodeFragment.clearInputs();
            }
            smsCodeFragment.setArguments((Bundle) obj);
            smsCodeFragment.setListener(this);
            showFragment(smsCodeFragment, "move_sanaioil_sms_code");
        } else if (action.equals("move_sanaioil_sms_complete")) {
            if (smsCompleteFragment == null) {
                smsCompleteFragment = new jp.gartador.bacchus.fragment.sanaioil.SmsCompleteFragment();
            }
            smsCompleteFragment.setListener(this);
            showFragment(smsCompleteFragment, "move_sanaioil_sms_complete");
        }
    }

    public void showAlertDialog(String title, String message, String text) {
        // AlertDialog.Builderインスタンス作成
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The field is cleared before the search flags are reset, so it is null
                        // again once the dialog is dismissed. Resetting both isSearching flags
                        // and the member card submit button lets the user retry after an error.
                        alertDialog = null;
                        if (singleShopAppSearchOmiseFragment != null) {
                            singleShopAppSearchOmiseFragment.isSearching = false;
                        }
                        if (appSearchWagamachiFragment != null) {
                            appSearchWagamachiFragment.isSearching = false;
                        }
                        if (memberCardFragment != null && memberCardFragment.submitButton != null) {
                            memberCardFragment.submitButton.setClickable(true);
                        }
                    }
                })
                .show();

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Attributes can only be changed after show(), because the window attributes are read from
        // the shown dialog. Copying them keeps the other settings and widens the dialog to full
        // width.
        layoutParams.copyFrom(alertDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        alertDialog.getWindow().setAttributes(layoutParams);
        // The dialog cannot be cancelled, so the positive button is the only way out. That
        // guarantees the reset in onClick always runs.
        alertDialog.setCancelable(false);
        showProgress(false);
    }

    public void showNavigationFooter(String tag, jp.gartador.bacchus.common.custom_layout.NavigationButton navigationButton) {
        // With no button given, a footer button is built from the tag alone so its index can be
        // looked up in customLayout.
        if (navigationButton == null) {
            navigationButton = new jp.gartador.bacchus.common.custom_layout.NavigationButton(this);
            navigationButton.configure(tag, NavigationButton.NavigationType.NAVIGATION_FOOTER, false);
        }
        int footerItemIndex = customLayout.indexOfFooterItem(navigationButton);
        footerFragment.deselectTab(footerItemIndex);
    }

    public void setFooterFragmentVisible(boolean visible) {
        if (stateStore.displayType != 0) {
            ImageView imageView = (ImageView) drawerLayout.findViewById(R.id.imageView1);
            // The image is visible only while retryCount is 0, and this only applies when
            // displayType is non-zero.
            imageView.setVisibility((retryCount == 0 ? View.VISIBLE : View.INVISIBLE));
        }

        if (visible) {
            // The footer flag is set before the fragment is shown when making it visible, and
            // after it is hidden when hiding it.
            footerFragment.setFooterVisible(visible);
            getSupportFragmentManager().beginTransaction()
                    .show(footerFragment)
                    .commit();
        } else {
            getSupportFragmentManager().beginTransaction().hide(footerFragment)
                    .commit();
            footerFragment.setFooterVisible(visible);
        }
    }

    /**
     * インデックス登録用アクションのインスタンスを生成
     */
    public Action buildAppIndexAction() {
        return Actions.newView("http://host/path", "android-app://" + this.getPackageName() + "/http/host/path");
    }

    /**
     * 選択されたチケット詳細を開く
     */
    public void openTicketDetail(int ticketsId) {
        TicketList.Ticket selectedTicket = null;
        // The ticket is matched by getTicketId(). If no ticket matches, the method returns without
        // navigating.
        for (TicketList.Ticket item : ticketList.getTickets()) {
            if (item.getTicketsId() == ticketsId) {
                selectedTicket = item;
                break;
            }
        }
        if (selectedTicket == null) {
            return;
        }

        int ticketId = selectedTicket.getTicketsId();
        int id = selectedTicket.getId();

        String side = "RootActivity";
        String key = "move_ticket_detail";

        Bundle params = new Bundle();
        params.putInt("TICKET_ID", ticketId);
        params.putInt("ID", id);
        logEvent(side, key, params);

    }

    public void addFragment(Fragment fragment, String tag, boolean addToBackStack, boolean setPendingTransition) {
        // The tag doubles as the back-stack name, so the transaction can be popped by that tag.
        // addToBackStack and setPendingTransition are not read.
        fragmentManager.beginTransaction()
                .replace(R.id.container, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    public void openWebFragment(String insertUrl) {
        Bundle arguments = new Bundle();
        arguments.putString("MOVE_URL", insertUrl);


        // URLs ending in ".pdf" (case-sensitive) go to openPdf. Everything else, including null,
        // opens in a new WebFragment.
        if (insertUrl != null && insertUrl.endsWith(".pdf")) {
            openPdf(insertUrl);
        } else {

            webFragment = new jp.gartador.bacchus.fragment.appsearch.WebFragment();
            webFragment.setArguments(arguments);
            webFragment.setListener(this);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.fragment_slide_left_enter,
                    R.anim.fragment_slide_left_exit,
                    R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_right_exit);
            String tag = "fragment_web_omise";
            transaction.replace(R.id.container,
                    webFragment, tag
            )
                    .addToBackStack(tag)
                    .commit();
        }
    }

    public void removeOmiseSearchShop(String shop, String id) {
        boolean appStillUsed = false;
        Gson gson = new Gson();
        JSONArray putArray = new JSONArray();
        // ローカルデータを呼び出し
        String strShopData = SessionPrefs.getInstance(appContext).getArrayShop();
        ArrayList<jp.gartador.bacchus.model.DemoShopRecord> locShopData = new Gson().fromJson(strShopData,  new TypeToken<List<jp.gartador.bacchus.model.DemoShopRecord>>(){}.getType());
        // strShopData is dereferenced here and its length checked only after fromJson. If it is
        // empty, putArray stays empty and every shop is removed from storage.
        if (strShopData.length() != 0) {
            // 抹消対象の店を除いたJSONArrayを作成
            for (int i = 0; i < locShopData.size(); i++) {
                DemoShopRecord savedShop = locShopData.get(i);
                // Records whose shop code equals the shop argument are dropped. The rest are
                // round-tripped through Gson and JSONObject, and any record that fails to convert
                // is silently skipped.
                if (!savedShop.getShopCode().equals(shop)) {
                    String shopJson = gson.toJson(locShopData.get(i));
                    try {
                        putArray.put(new JSONObject(shopJson));
                    } catch (JSONException e) {

                    }
                }
            }

        }
        // 新しい状態でローカルデータを更新
        SessionPrefs.getInstance(this).setArrayShop(putArray.toString());
        // The cached list and shopCount are rebuilt from the array that was just saved, so they
        // match the stored data.
        cachedDetails = new Gson().fromJson(putArray.toString(),  new TypeToken<List<DemoShopRecord>>(){}.getType()); // Detailsの更新

        shopCount = cachedDetails.size();
        for (int i = 0; i < cachedDetails.size(); i++) {
            DemoShopRecord savedShop = cachedDetails.get(i);
            // id must be a decimal integer string, or parseInt throws NumberFormatException. For
            // example, removing the last shop with app id "12" leaves no match, so the data for
            // app 12 is cleared.
            if (savedShop.getAppId() == Integer.parseInt(id)) {
                appStillUsed = true;
                break;
            }
        }
        // 該当アプリの店舗が残っていなければアプリのデータを消去
        if (!appStillUsed) {
            SessionPrefs.getInstance(this).setLanguage(id, "");
            // The per-app preferences file is named prefKey + "_" + id. Only the install tag and
            // the FuturePay registration keys are removed from it.
            SharedPreferences sp  = getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + id, Context.MODE_PRIVATE);
            SharedPreferences.Editor spe  = sp.edit();
            spe.remove("INSTALL_TAG_" + id);
            spe.remove("FuturePayRegist_" + id);
            spe.apply();

            dataLoaded = false;
            // Clearing the language and user id for this app, and resetting dataLoaded, forces the
            // data to be loaded again next time.
            SessionPrefs.getInstance(this).setUserId(id, "");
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
            getSupportFragmentManager().popBackStack();
            return;
        }
        // the back_* messages pop the back stack and then go on to the dispatch below
        if (message.equals("back_omise_app"))
        {
            // The loop continues after a match, so every back-stack entry with either tag is
            // handled. The stack count is re-read on each pass.
            for (int entryIndex = 0; entryIndex < getSupportFragmentManager().getBackStackEntryCount(); entryIndex++)
            {
                if (getSupportFragmentManager().getBackStackEntryAt(entryIndex).getName().equals("fragment_app_search_omise")
                        || getSupportFragmentManager().getBackStackEntryAt(entryIndex).getName().equals("MOVE_OMISEAPP")){
                    // registeredShopAppCount 0 keys on the search tag at entryIndex + 1. Any other value keys on the
                    // entry's own tag, using entryIndex + 1 for the MOVE_ tag and entryIndex for the search tag.
                    if (registeredShopAppCount == 0)
                    {
                        getSupportFragmentManager().popBackStack("fragment_app_search_omise", entryIndex + 1);
                    }
                    else
                    {
                        if (getSupportFragmentManager().getBackStackEntryAt(entryIndex).getName()
                                .equals("MOVE_OMISEAPP"))
                        {
                            getSupportFragmentManager().popBackStack("MOVE_OMISEAPP", entryIndex + 1);
                        }
                        else
                        {
                            getSupportFragmentManager().popBackStack("fragment_app_search_omise", entryIndex);
                        }
                    }
                }
            }
        }
        if (message.equals("back_wagamachi_app"))
        {
            for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++)
            {
                if (getSupportFragmentManager().getBackStackEntryAt(i).getName()
                        .equals("fragment_app_search_wagamachi")
                        || getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("MOVE_WAGAMACHIAPP"))
                {
                    if (registeredShopAppCount == 0)
                    {
                        getSupportFragmentManager().popBackStack("fragment_app_search_wagamachi", i + 1);
                    }
                    else
                    {
                        if (getSupportFragmentManager().getBackStackEntryAt(i).getName()
                                .equals("MOVE_WAGAMACHIAPP"))
                        {
                            getSupportFragmentManager().popBackStack("MOVE_WAGAMACHIAPP", i + 1);
                        }
                        else
                        {
                            getSupportFragmentManager().popBackStack("fragment_app_search_wagamachi", i);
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
            for (int entryIndex = getSupportFragmentManager().getBackStackEntryCount() - 1; entryIndex >= 0; entryIndex--)
            {
                String entryName = getSupportFragmentManager().getBackStackEntryAt(entryIndex).getName();
                if (entryName.equals("fragment_omise_search_top"))
                {
                    break;
                }
                if (entryName.equals("MOVE_OMISE_SEARCH"))
                {
                    break;
                }
                if (entryName.equals("fragment_top"))
                {
                    break;
                }
                getSupportFragmentManager().popBackStack(entryName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
        if (message.equals("back_apple_car_app"))
        {
            // Same downward walk as back_omise_search_app, anchored on the apple-car top or
            // MOVE_APPLE_CAR. There is no fragment_top anchor here, so with neither tag present
            // the walk reaches index 0.
            for (int entryIndex = getSupportFragmentManager().getBackStackEntryCount() - 1; entryIndex >= 0; entryIndex--)
            {
                String entryName = getSupportFragmentManager().getBackStackEntryAt(entryIndex).getName();
                if (entryName.equals("fragment_apple_car_top"))
                {
                    break;
                }
                if (entryName.equals("MOVE_APPLE_CAR"))
                {
                    break;
                }
                getSupportFragmentManager().popBackStack(entryName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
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
                            // omiseSearchShopList is static and shared by every omise-search flow. It is
                            // cleared and refilled with page 1, 10 shops per page, and its page
                            // index is reset to 0 (page index = repository page - 1).
                            omiseSearchShopList.resetShopList();
                            RootActivityImpl.this.shopDbHelper.loadNearbyShops(RootActivityImpl.this.latitude, RootActivityImpl.this.longitude, RootActivityImpl.this.searchWord, null);
                            omiseSearchShopList.getShopDataOmise2List().addAll(RootActivityImpl.this.shopDbHelper.getLimitedShops(1, 10));
                            omiseSearchShopList.setCurrentPage(0);
                            // An empty result shows the shop-code error dialog. Both outcomes
                            // clear the top fragment's busy flag so the search can be started
                            // again.
                            if (omiseSearchShopList.getShopDataOmise2List().size() > 0) {
                                RootActivityImpl.this.logEvent(tag, "move_list_shop_omise_search", null);
                                // The runnable is already running when this is called, so removing
                                // it only drops repeats still queued on this handler.
                                handler.removeCallbacks(this);
                                if (omiseSearchFragment != null && omiseSearchFragment.busy) {
                                    omiseSearchFragment.busy = false;
                                }
                            } else {
                                String title = resources.getString(R.string.error_title);
                                String message = resources.getString(R.string.app_search_shopcode_error);
                                String buttonLabel = resources.getString(R.string.dialog_button_close);
                                RootActivityImpl.this.showAlertDialog(title, message, buttonLabel);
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
                            omiseSearchShopList.resetShopList();
                            RootActivityImpl.this.shopDbHelper.loadShopsByCodes(arrayStr);
                            omiseSearchShopList.getShopDataOmise2List().addAll(RootActivityImpl.this.shopDbHelper.getLimitedShops(1, 10));
                            omiseSearchShopList.setCurrentPage(0);
                            if (omiseSearchFragment != null) {
                                omiseSearchFragment.reloadShopList();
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
                            // appleCarShopList is the static counterpart of omiseSearchShopList for the
                            // apple-car flows and follows the same clear, fill with page 1 of 10,
                            // set page 0 order.
                            appleCarShopList.resetShopList();
                            RootActivityImpl.this.appleCarShopRepository.searchShops(RootActivityImpl.this.latitude, RootActivityImpl.this.longitude, RootActivityImpl.this.searchWord, null);
                            appleCarShopList.getShopDataAppleCar().addAll(RootActivityImpl.this.appleCarShopRepository.getShopsLimit(1, 10));
                            appleCarShopList.setCurrentPage(0);
                            if (appleCarShopList.getShopDataAppleCar().size() > 0) {
                                RootActivityImpl.this.logEvent(tag, "move_list_shop_apple_car", null);
                                handler.removeCallbacks(this);
                                // navigating is cleared on both success and failure so the top
                                // screen can search again.
                                if (appleCarTopFragment != null && appleCarTopFragment.navigating) {
                                    appleCarTopFragment.navigating = false;
                                }
                            } else {
                                String title = resources.getString(R.string.error_title);
                                String message = resources.getString(R.string.app_search_shopcode_error);
                                String buttonLabel = resources.getString(R.string.dialog_button_close);
                                RootActivityImpl.this.showAlertDialog(title, message, buttonLabel);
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
            replaceFragment(omiseSearchGuideFragment, "fragment_omise_search_guide", true, true);
            if (omiseSearchFragment != null) {
                omiseSearchFragment.busy = false;
            }
        }
        else if (message.equals("move_shop_details"))
        {
            Bundle argsClone = (Bundle)parameter;
            // When isBikeShopSearchContainer is set, the Nav* variant of the details screen is used. The
            // field keeps its declared base type in both cases.
            if (this.isBikeShopSearchContainer)
            {
                shopDetailsRegisteredFragment = new ShopDetailsRegisteredFragment();
            }
            else
            {
                shopDetailsRegisteredFragment = new ShopDetailsRegisteredFragment();
            }
            shopDetailsRegisteredFragment.setListener(this);
            shopDetailsRegisteredFragment.setArguments(argsClone);
            replaceFragment(shopDetailsRegisteredFragment, "fragment_omise_search_shop_details_registered", true, true);
        }
        else if (message.equals("move_shop_details_not_registered"))
        {
            Bundle argsClone = (Bundle)parameter;
            if (this.isBikeShopSearchContainer)
            {
                shopDetailsFragment = new ShopDetailsFragment();
            }
            else
            {
                shopDetailsFragment = new ShopDetailsFragment();
            }
            shopDetailsFragment.setListener(this);
            shopDetailsFragment.setArguments(argsClone);
            replaceFragment(shopDetailsFragment, "fragment_omise_search_shop_details", true, true);
        }
        else if (message.equals("move_guide_apple_car_fragment"))
        {
            Bundle argsClone = (Bundle)parameter;
            appleCarGuideFragment = new jp.gartador.bacchus.fragment.applecar.GuideFragment();
            appleCarGuideFragment.setListener(this);
            appleCarGuideFragment.setArguments(argsClone);
            replaceFragment(appleCarGuideFragment, "fragment_apple_car_guide", true, true);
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
            replaceFragment(appleCarShopDetailFragment, "fragment_apple_car_shop_details_registered", true, true);
        }
        else if (message.equals("move_shop_details_not_registered_apple_car"))
        {
            Bundle bundle = (Bundle) parameter;
            appleCarNotRegisteredShopFragment = new jp.gartador.bacchus.fragment.applecar.ShopDetailsFragment();
            appleCarNotRegisteredShopFragment.setListener(this);
            appleCarNotRegisteredShopFragment.setArguments(bundle);
            replaceFragment(appleCarNotRegisteredShopFragment, "fragment_apple_car_shop_details", true, true);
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
                            omiseSearchShopList.resetShopList();
                            RootActivityImpl.this.shopDbHelper.searchShops(RootActivityImpl.this.latitude, RootActivityImpl.this.longitude, null, null);
                            omiseSearchShopList.getShopDataOmise2List().addAll(RootActivityImpl.this.shopDbHelper.getLimitedShops(1, 10));
                            omiseSearchShopList.setCurrentPage(0);
                            if (omiseSearchShopList.getShopDataOmise2List().size() > 0) {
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
                                String title = resources.getString(R.string.error_title);
                                String message = resources.getString(R.string.app_search_shopcode_error);
                                String buttonLabel = resources.getString(R.string.dialog_button_close);
                                RootActivityImpl.this.showAlertDialog(title, message, buttonLabel);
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
                            appleCarShopList.resetShopList();
                            RootActivityImpl.this.appleCarShopRepository.searchShops(RootActivityImpl.this.latitude, RootActivityImpl.this.longitude, null, null);
                            appleCarShopList.getShopDataAppleCar().addAll(RootActivityImpl.this.appleCarShopRepository.getShopsLimit(1, 10));
                            appleCarShopList.setCurrentPage(0);
                            if (appleCarShopList.getShopDataAppleCar().size() > 0) {
                                RootActivityImpl.this.logEvent(tag, "move_list_shop_apple_car", null);
                                handler.removeCallbacks(this);
                                if (appleCarTopFragment != null && appleCarTopFragment.navigating) {
                                    appleCarTopFragment.navigating = false;
                                }
                                if (appleCarMapFragment != null && appleCarMapFragment.searchStarted) {
                                    appleCarMapFragment.searchStarted = false;
                                }
                            } else {
                                String title = resources.getString(R.string.error_title);
                                String message = resources.getString(R.string.app_search_shopcode_error);
                                String buttonLabel = resources.getString(R.string.dialog_button_close);
                                RootActivityImpl.this.showAlertDialog(title, message, buttonLabel);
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
                            // empty TYPE_VALUE to the move event. They do not fill omiseSearchShopList.
                            Bundle bundle = new Bundle();
                            bundle.putString("TYPE", "default");
                            bundle.putString("TYPE_VALUE", "");
                            RootActivityImpl.this.shopDbHelper.searchShops(RootActivityImpl.this.latitude, RootActivityImpl.this.longitude,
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
                            RootActivityImpl.this.appleCarShopRepository.searchShops(RootActivityImpl.this.latitude, RootActivityImpl.this.longitude,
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
                            omiseSearchShopList.resetShopList();
                            RootActivityImpl.this.shopDbHelper.searchShops(RootActivityImpl.this.latitude, RootActivityImpl.this.longitude,
                                    null, RootActivityImpl.this.industryCategory);
                            omiseSearchShopList.getShopDataOmise2List().addAll(RootActivityImpl.this.shopDbHelper.getLimitedShops(1, 10));
                            omiseSearchShopList.setCurrentPage(0);
                            if (omiseSearchShopList.getShopDataOmise2List().size() > 0) {
                                RootActivityImpl.this.logEvent(tag, "move_list_shop_omise_search", null);
                                handler.removeCallbacks(this);
                            } else {
                                String title = resources.getString(R.string.error_title);
                                String message = resources.getString(R.string.app_search_shopcode_error);
                                String buttonLabel = resources.getString(R.string.dialog_button_close);
                                RootActivityImpl.this.showAlertDialog(title, message, buttonLabel);
                                // Only the failure path here clears a flag, and it clears the
                                // advanced-search fragment's searchPending, not the top fragment's
                                // busy flag.
                                if (advancedSearchFragment != null) {
                                    advancedSearchFragment.searching = false;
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
                            appleCarShopList.resetShopList();
                            RootActivityImpl.this.appleCarShopRepository.searchShops(RootActivityImpl.this.latitude, RootActivityImpl.this.longitude,
                                    null, RootActivityImpl.this.industryCategory);
                            appleCarShopList.getShopDataAppleCar().addAll(RootActivityImpl.this.appleCarShopRepository.getShopsLimit(1, 10));
                            appleCarShopList.setCurrentPage(0);
                            if (appleCarShopList.getShopDataAppleCar().size() > 0) {
                                RootActivityImpl.this.logEvent(tag, "move_list_shop_apple_car", null);
                                handler.removeCallbacks(this);
                            } else {
                                String title = resources.getString(R.string.error_title);
                                String message = resources.getString(R.string.app_search_shopcode_error);
                                String buttonLabel = resources.getString(R.string.dialog_button_close);
                                RootActivityImpl.this.showAlertDialog(title, message, buttonLabel);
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
            String listType = bundle.getString("TYPE");
            String typeValue = bundle.getString("TYPE_VALUE");
            String pageNumber = bundle.getString("Page");
            // TYPE selects the query form: "default", "search_word" or "industry_category". Any
            // other TYPE leaves paramText null, and that null is still passed on. Page comes from
            // the "Page" string key.
            if (listType.equals("default"))
            {
                paramText = "latitude=" + String.valueOf(this.latitude) + "&longitude=" + String.valueOf(this.longitude) + "&page=" + pageNumber;
            }
            else
            {
                if (listType.equals("search_word"))
                {
                    paramText = "latitude=" + String.valueOf(this.latitude) + "&longitude=" + String.valueOf(this.longitude) + "&search_word=" + typeValue + "&page=" + pageNumber;
                }
                else
                {
                    if (listType.equals("industry_category"))
                    {
                        paramText = "latitude=" + String.valueOf(this.latitude) + "&longitude=" + String.valueOf(this.longitude) + "&industry_type=" + typeValue + "&page=" + pageNumber;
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
            omiseSearchShopList.resetShopList();
            omiseSearchShopList.getShopDataOmise2List().addAll(this.shopDbHelper.getLimitedShops(page + 1, 10));
            omiseSearchShopList.setCurrentPage(page);
        }
        else if (message.equals("load_more_app_shop_apple_car"))
        {
            int page = ((Bundle)parameter).getInt("PAGE");
            appleCarShopList.resetShopList();
            appleCarShopList.getShopDataAppleCar().addAll(this.appleCarShopRepository.getShopsLimit(page + 1, 10));
            appleCarShopList.setCurrentPage(page);
        }
        else if (message.equals("request_app_data"))
        {
            showMessage("GET_DATA_APP_SETING", ((Bundle)parameter).getString("APP_ID"));
        }
        else if (message.equals("member_transfer"))
        {
            paramText = "name=TRANSFER_CODE&value=" + ((Bundle)parameter).getString("TRANSFER");
            showMessage("MOVE_USER_CHECK_REQUEST_START", paramText);
        }
        else if (message.equals("member_introduce"))
        {
            String invite = ((Bundle)parameter).getString("INVITE");
            // Preferences are per app: the file name is the configured key, an underscore and
            // appId. Mode 0 is MODE_PRIVATE.
            SharedPreferences prefs = getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + this.appId, Context.MODE_PRIVATE);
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
                                        RootActivityImpl.this.registrationTopFragment.resetButtonsClickable();
                                    }
                                })
                        .show()
                        .setCancelable(false);
                return;
            }
            else
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("INVITE_TAG", invite);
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
                showMessage("MOVE_USER_CHECK_REQUEST_START", "name=TRANSFER_CODE&value=" + transCode);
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
                    String inviteTitle;
                    String inviteMessage;
                    DialogInterface.OnClickListener listener;
                    SharedPreferences prefs = getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + this.appId, Context.MODE_PRIVATE);
                    if (prefs.getInt("INVITE_FAILE", 0) >= 5)
                    {
                        inviteTitle = resources.getString(R.string.dialog_confirm_title);
                        inviteMessage = resources.getString(R.string.dialog_invite_enabled);
                        String button = resources.getString(R.string.dialog_button_close);
                        listener =
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    RootActivityImpl.this.registrationTopFragment.resetButtonsClickable();
                                }
                            };
                        new AlertDialog.Builder(this).setTitle(inviteTitle).setMessage(inviteMessage).setPositiveButton(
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

            String attributeTitle = resources.getString(R.string.dialog_error_title);
            String attributeMessage = resources.getString(R.string.dialog_attribute_notenter);
            String attributeButton = resources.getString(R.string.dialog_button_close);
            new AlertDialog.Builder(this)
                    .setTitle(attributeTitle)
                    .setMessage(attributeMessage)
                    .setPositiveButton(
                            attributeButton,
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
            showMessage("MEMBER_CARD_NUMBER_REQUEST_START", (String)parameter);
        }
        else if (message.equals("insert_membership_number"))
        {
            showMessage("MEMBERSHIP_NUMBER_INSERT_START", (String)parameter);
        }
        else if (message.equals("delete_membership_number"))
        {
            showMessage("MEMBERSHIP_NUMBER_DELETE_START", (String)parameter);
        }
        else if (message.equals("update_membership_name"))
        {
            Bundle bundle = (Bundle)parameter;
            String position = bundle.getString("position");
            String shopId = bundle.getString("shop_id");
            String number = bundle.getString("number");
            String membershipMemberId = bundle.getString("member_id");
            // The fields are joined in the order position, shop_id, number, name, member_id. For
            // example, "0,12,345,Name,7". The commas are not escaped, so a comma inside a value
            // shifts the fields after it.
            String value = position + "," + shopId + "," + number + "," + bundle.getString("name") + "," + membershipMemberId;
            showProgress(true);
            showMessage("MEMBERSHIP_NUMBER_UPDATE_NAME_START", value);
        }
        else if (message.equals("CALL_RESERVE"))
        {
            openStartTarget();
        }
        else if (tag.equals("NavigationFragment"))
        {
            if (message.equals("navigation_left"))
            {
                int i = (Integer)parameter;
                String moveAction;
                hideKeyboard(this);
                // The keyboard is hidden before the lock check, so a locked navigation still hides
                // it.
                if (this.navigationLocked) {
                    return;
                }
                switch (i)
                {
                    case 0:
                        if (this.drawerLayout.isDrawerOpen(Gravity.LEFT))
                        {
                            this.drawerLayout.closeDrawer(Gravity.LEFT);
                        } else
                        {
                            this.drawerLayout.openDrawer(Gravity.LEFT);
                        }
                        break;
                    case 1:
                        if (this.common_dialog_fragment != null && this.common_dialog_fragment.getShowsDialog())
                        {
                            this.common_dialog_fragment.dismiss();
                            this.common_dialog_fragment = null;
                        }
                        this.getSupportFragmentManager().popBackStack();
                        break;
                    case 2:
                        this.getSupportFragmentManager().popBackStack();
                        break;
                    // Cases 4 and 5 choose the same destination by priority: omise, then
                    // wagamachi, then omise-search (app, mode or isBikeShopSearchContainer), then apple-car.
                    // Case 4 also counts the openings.
                    case 4:
                        omiseOpened = true;
                        omiseOpenCount += 1;
                        if (isOmiseAppContainer)
                        {
                            moveAction = "move_app_omise";
                            this.logEvent(tag, moveAction, null);
                        }
                        else if (this.isWagamachiAppContainer)
                        {
                            moveAction = "move_app_wagamachi";
                            this.logEvent(tag, moveAction, null);
                        }
                        else if (this.isOmiseSearchContainer || this.isOfuroSearchContainer || this.isBikeShopSearchContainer)
                        {
                            moveAction = "move_omise_search_app";
                            this.logEvent(tag, moveAction, null);
                        }
                        else if (this.isAppleCarContainer)
                        {
                            moveAction = "move_apple_car_app";
                            this.logEvent(tag, moveAction, null);
                        }
                        break;
                    case 5:
                        if (this.isOmiseAppContainer)
                        {
                            moveAction = "move_app_omise";
                            this.logEvent(tag, moveAction, null);
                        }
                        else if (this.isWagamachiAppContainer)
                        {
                            moveAction = "move_app_wagamachi";
                            this.logEvent(tag, moveAction, null);
                        }
                        else if (this.isOmiseSearchContainer || this.isOfuroSearchContainer || this.isBikeShopSearchContainer)
                        {
                            moveAction = "move_omise_search_app";
                            this.logEvent(tag, moveAction, null);
                        }
                        else if (this.isAppleCarContainer)
                        {
                            moveAction = "move_apple_car_app";
                            this.logEvent(tag, moveAction, null);
                        }
                        break;
                    case 6:
                        this.getSupportFragmentManager().popBackStack("fragment_top", 0);
                        break;
                    case 7:
                        // An empty favourite member shop takes the plain step; any other value
                        // targets fragment_member_barcode.
                        this.memberBarcode = SessionPrefs.getInstance(this.appContext).getFavouriteShop();
                        if (this.memberBarcode.equals(""))
                        {
                            this.getSupportFragmentManager().popBackStack();
                        }
                        else
                        {
                            this.getSupportFragmentManager().popBackStack("fragment_member_barcode", 0);
                        }
                        break;
                    case 8:
                        moveAction = "move_news";
                        this.logEvent(tag, moveAction, null);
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
                if (drawerLayout.isDrawerOpen(Gravity.LEFT))
                {
                    drawerLayout.closeDrawer(Gravity.LEFT);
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
                            if (this.drawerLayout.isDrawerOpen(Gravity.LEFT))
                            {
                                this.drawerLayout.closeDrawer(Gravity.LEFT);
                            }
                            break;
                        case 1:
                            this.historyFragment.showNextDay();
                            if (this.drawerLayout.isDrawerOpen(Gravity.LEFT))
                            {
                                this.drawerLayout.closeDrawer(Gravity.LEFT);
                            }
                            break;
                        case 2:
                            if (this.common_dialog_fragment != null && this.common_dialog_fragment.getShowsDialog()) {
                                this.common_dialog_fragment.dismiss();
                                this.common_dialog_fragment = null;
                            }
                            this.getSupportFragmentManager().popBackStack("fragment_top", 0);
                            break;
                        case 3:
                            this.showMessage("TIMELINE_ADD_IMAGE_REQUEST_START", null);
                            break;
                        case 5:
                            this.getSupportFragmentManager().popBackStack();
                            break;
                        case 6:
                        {
                            String to;
                            if (this.isOmiseAppContainer)
                            {
                                to = "move_app_omise";
                            }
                            else if (this.isWagamachiAppContainer)
                            {
                                to = "move_app_wagamachi";
                            }
                            else if (!this.isOmiseSearchContainer && !this.isOfuroSearchContainer && !this.isBikeShopSearchContainer)
                            {
                                if (!this.isAppleCarContainer)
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
                            // match and never falls through to the isBikeShopSearchContainer check.
                            if (this.isOmiseAppContainer)
                            {
                                for (int entryIndex = 0; entryIndex < getSupportFragmentManager().getBackStackEntryCount(); entryIndex++)
                                {
                                    if (getSupportFragmentManager().getBackStackEntryAt(entryIndex).getName().equals("fragment_app_search_omise")
                                            || getSupportFragmentManager().getBackStackEntryAt(entryIndex).getName().equals("MOVE_OMISEAPP"))
                                    {
                                        if (registeredShopAppCount == 0)
                                        {
                                            getSupportFragmentManager().popBackStack("fragment_app_search_omise", entryIndex + 1);
                                        }
                                        else if (getSupportFragmentManager().getBackStackEntryAt(entryIndex).getName().equals("MOVE_OMISEAPP"))
                                        {
                                            getSupportFragmentManager().popBackStack("MOVE_OMISEAPP", entryIndex + 1);
                                        }
                                        else
                                        {
                                            getSupportFragmentManager().popBackStack("fragment_app_search_omise", entryIndex);
                                        }
                                        return;
                                    }
                                }
                                return;
                            }
                            if (this.isWagamachiAppContainer)
                            {
                                for (int entryIndex = 0; entryIndex < getSupportFragmentManager().getBackStackEntryCount(); entryIndex++)
                                {
                                    if (getSupportFragmentManager().getBackStackEntryAt(entryIndex).getName().equals("fragment_app_search_wagamachi")
                                            || getSupportFragmentManager().getBackStackEntryAt(entryIndex).getName().equals("MOVE_WAGAMACHIAPP"))
                                    {
                                        if (registeredShopAppCount == 0)
                                        {
                                            getSupportFragmentManager().popBackStack("fragment_app_search_wagamachi", entryIndex + 1);
                                        }
                                        else if (getSupportFragmentManager().getBackStackEntryAt(entryIndex).getName().equals("MOVE_WAGAMACHIAPP"))
                                        {
                                            getSupportFragmentManager().popBackStack("MOVE_WAGAMACHIAPP", entryIndex + 1);
                                        }
                                        else
                                        {
                                            getSupportFragmentManager().popBackStack("fragment_app_search_wagamachi", entryIndex);
                                        }
                                        return;
                                    }
                                }
                                return;
                            }
                            // Case 7 reuses the back_omise_search_app handling by dispatching it
                            // through sendEvent with a null parameter.
                            if (this.isBikeShopSearchContainer)
                            {
                                sendEvent(tag, "back_omise_search_app", null);
                            }
                            break;
                        case 10:
                        {
                            NavigationButton action = new NavigationButton(this);
                            action.configure("MYPAGE,,", NavigationButton.NavigationType.NAVIGATION_DRAWER, false);
                            openPage(tag, action);
                            break;
                        }
                        case 11:
                            // The logout flag is stored before the move home, so the refreshed
                            // home screen can read it.
                            SessionPrefs.getInstance(this.appContext).setLogoutFlag(true);
                            this.logEvent(tag, "move_home", null);
                            refreshFragments();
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
                    if (this.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                        this.drawerLayout.closeDrawer(Gravity.LEFT);
                    }
                }
                switch (i) {
                    case 1:
                        if (this.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                            this.drawerLayout.closeDrawer(Gravity.LEFT);
                        } else {
                            this.drawerLayout.openDrawer(Gravity.LEFT);
                        }
                        break;
                    case 2:
                        // These objects are created and then dropped; only the fragment-manager
                        // step has an effect.
                        new CategoryFragment();
                        new Bundle();
                        this.getSupportFragmentManager().popBackStack();
                        break;
                    case 3:
                        this.getSupportFragmentManager().popBackStack();
                        break;
                    case 4:
                        if (this.downloadInProgress)
                        {
                            this.logEvent("Drawer", "move_setting", null);
                            if (this.drawerLayout.isDrawerOpen(Gravity.LEFT))
                            {
                                this.drawerLayout.closeDrawer(Gravity.LEFT);
                            }
                        } else
                        {
                            String to = !this.hasMemberCard ? "move_member" : "move_member_card";
                            this.logEvent(tag, to, null);
                            if (this.drawerLayout.isDrawerOpen(Gravity.LEFT))
                            {
                                this.drawerLayout.closeDrawer(Gravity.LEFT);
                            }
                        }
                        break;
                    case 5:
                        this.getSupportFragmentManager().popBackStack("fragment_top", 0);
                        break;
                    case 6:
                        this.logEvent(tag, "move_history", null);
                        if (this.drawerLayout.isDrawerOpen(Gravity.LEFT))
                        {
                            this.drawerLayout.closeDrawer(Gravity.LEFT);
                        }
                        break;
                    case 7:
                        this.showMessage("TIMELINE_ADD_IMAGE_REQUEST_START", paramText);
                        break;
                    case 9:
                        this.logEvent("Drawer", "move_setting", null);
                        if (this.drawerLayout.isDrawerOpen(Gravity.LEFT))
                        {
                            this.drawerLayout.closeDrawer(Gravity.LEFT);
                        }
                        break;
                    case 10:
                    {
                        NavigationButton action = new NavigationButton(this);
                        action.configure("MYPAGE,,", NavigationButton.NavigationType.NAVIGATION_DRAWER, false);
                        openPage(tag, action);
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
                // flag stays set, and the STAMP_COUPON_REQUEST step plays the rank-up animation.
                if (! appSettings.isRankupStampEnabled() && stampCompletePending)
                {
                    stampCompletePending = false;
                    showNormalStamp();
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
                        showMessage("STAMP_NEC_ADD_REQUEST_START", "StampPlus");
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
                fragmentManager.popBackStack();
                Bundle bundle = (Bundle)parameter;
                // Same one-shot guard as the NEC and NFC paths: beaconHandled is set before the
                // request is sent, so a second scan before the response comes back is refused.
                if (beaconHandled || stampCompleteRequested)
                {
                    String stampErrorTitle = resources.getString(R.string.dialog_error_title);
                    String stampErrorMessage = resources.getString(R.string.dialog_stamp_network_error);
                    String stampErrorButton = resources.getString(R.string.dialog_button_ok);
                    showAlertDialog(stampErrorTitle, stampErrorMessage, stampErrorButton);
                }
                else
                {
                    beaconHandled = true;
                    paramText = "apps_id=" + this.appId + "&qr_codes_id=" + bundle.getString("QRCODE_ID", "");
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
                    String stampErrorTitle = resources.getString(R.string.dialog_error_title);
                    String stampErrorMessage = resources.getString(R.string.dialog_stamp_network_error);
                    String stampErrorButton = resources.getString(R.string.dialog_button_ok);
                    showAlertDialog(stampErrorTitle, stampErrorMessage, stampErrorButton);
                }
                else
                {
                    beaconHandled = true;
                    paramText = "apps_id=" + this.appId + "&qr_codes_id=" + bundle.getString("QRCODE_ID", "");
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
                String reserveContent = bundle.getString("RESERVE_CONTENT", "");
                String reserveDate = bundle.getString("RESERVE_DATE", "");
                String reserveStart = bundle.getString("RESERVE_START", "");
                String reserveEnd = bundle.getString("RESERVE_END", "");
                // A reservation needs the member's mobile number. Without one, only the
                // registration error is shown.
                String reserveUserId = userInfo.getUserId();
                if (reserveUserId == null || reserveUserId.length() <= 0)
                {
                    String reserveErrorTitle = resources.getString(R.string.dialog_error_title);
                    String reserveErrorMessage = resources.getString(R.string.dialog_regist_error);
                    String reserveErrorButton = resources.getString(R.string.dialog_button_close);
                    showAlertDialog(reserveErrorTitle, reserveErrorMessage, reserveErrorButton);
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
                    if (reserveContent.isEmpty() || reserveContent.equals(""))
                    {
                        param1 += "&content= ";
                    }
                    else
                    {
                        param1 += "&content=" + reserveContent;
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
                this.common_dialog_fragment.setDrawable(parameter);
                this.common_dialog_fragment.show(fragmentManager, "close");
            }
            else if (message.equals("update_unread_timeline"))
            {
                Bundle bundle = (Bundle)parameter;
                // UNREAD_TIMELINE_LIST is always sent empty. Only the add count comes from
                // memberInfo.
                paramText = "UNREAD_TIMELINE_LIST=&UNREAD_TIMELINE_ADDNUM=" + String.valueOf(userInfo.getUnreadTimelineAddNum());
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
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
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
                TicketQRCodeCameraFragment ticketQrCodeFragment = new TicketQRCodeCameraFragment();
                ticketQrCodeFragment.setListener(this);
                showFragment(ticketQrCodeFragment, "fragment_ticket_qrcode");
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
                paramText = "id=" + bundle.getString("TICKET_ID", "");
                showMessage("TICKET_READ_REQUEST", paramText);
            }
            else if (message.equals("ticket_use_ticket"))
            {
                Bundle bundle = (Bundle)parameter;
                String ticketIdText = String.valueOf(bundle.getInt("ID", 0));
                String quantityText = String.valueOf(bundle.getInt("NUMBER", 0));
                // A quantity or ticket id of 0 (also the default when the key is missing) sends
                // nothing.
                if (quantityText.equals("0"))
                {
                    return;
                }
                if (ticketIdText.equals("0"))
                {
                    return;
                }
                paramText = "users_tickets_id=" + ticketIdText + "&use_quantity=" + quantityText;
                showMessage("TICKET_USE_REQUEST_START", paramText);
            }
        }
        else if (tag.equals("TicketQRCodeCameraFragment"))
        {
            if (message.equals("qrcode_ticket"))
            {
                fragmentManager.popBackStack();
                // The empty-ticket alert is suppressed before the scan result is sent.
                // ticketQrScanned lets later handling know the list changed because of a scan.
                this.ticketFragment.showEmptyAlert = false;
                ticketQrScanned = true;
                Bundle bundle = (Bundle)parameter;
                paramText = "qr_code=" + bundle.getString("QRCODE_ID", "");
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
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    {
                        this.cameraHelper.openFileChooser(this);
                        return;
                    }
                    if (this.cameraHelper.requestCameraPermission(this))
                    {
                        this.cameraHelper.openFileChooser(this);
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
                Uri uri = Uri.parse(appSettings.getReserveUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
            else if (message.equals("CALLING"))
            {
                // ACTION_CALL dials directly and needs the CALL_PHONE permission at run time.
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + appSettings.getReserveTel())));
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
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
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
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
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
            // When isBikeShopSearchContainer is set, containerAppId is sent as the mobile number instead of
            // the member's number.
            String deviceMobile = (isBikeShopSearchContainer) ? containerAppId : userInfo.getUserId();
            if (isUmediaApp)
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
            message = (isUmediaApp) ? "UMEDIA_LOGIN" : "ZUTTORIDE_LOGIN";
            showMessage(message, paramText);
        }
        else if (message.equals("get_zuttoride_member_info"))
        {
            message = (isUmediaApp) ? "GET_UMEDIA_MEMBER_INFO" : "GET_ZUTTORIDE_MEMBER_INFO";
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
            paramText = SessionPrefs.getInstance(this.getApplicationContext()).getUserMycar();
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
            String token = SessionPrefs.getInstance(appContext).getArrayUser();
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
                        String deviceMobile = userInfo.getUserId();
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
                                    String web_url = getString(R.string.umedia_store_top) + "umedia/updateflow" + "?onetimetoken=" + one_time_token + "&members=" + userInfo.getUserId();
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
            String phoneValue = userInfo.getUserId();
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
            String phoneValue = userInfo.getUserId();
            params.put(phoneKey, phoneValue);
            String url = resources.getString(R.string.url_getlist_zrmarket) + String.valueOf("?" + "mobile_number=" + userInfo.getUserId());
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
            String phoneValue = userInfo.getUserId();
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
            String maintainId = bundle.getString("ID");
            final Map<String, String> headers = new HashMap<String, String>();
            String headerKey = resources.getString(R.string.bikeshop_api_key_title);
            String headerValue = resources.getString(R.string.bikeshop_api_key_value);
            headers.put(headerKey, headerValue);
            String headerToken = SessionPrefs.getInstance(this).getZuttorideMarketToken("token_" + appId);
            headers.put("token", headerToken);
            final Map<String, String> params = new HashMap<String, String>();
            String phoneKey = resources.getString(R.string.bikeshop_phone_number_title);
            String phoneValue = userInfo.getUserId();
            params.put(phoneKey, phoneValue);
            // An empty ID is replaced by "0" in the path.
            String url = resources.getString(R.string.url_maintence_zrmarket) + ((maintainId.isEmpty() ? "0" : maintainId)) + String.valueOf("?" + "mobile_number=" + userInfo.getUserId());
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
            String mobileValue = userInfo.getUserId();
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
            String url_get_point = url + "?mobile_number=" + userInfo.getUserId();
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
            String urlWithLanguage = url + "&language=ja";
            String urlWithSensor = urlWithLanguage + "&sensor=false";
            String geocodeUrl = urlWithSensor + "&key=" + this.resources.getString(R.string.api_key_zipcode);
            ApiRequest.Builder paramsRequest = new ApiRequest.Builder(geocodeUrl, "", "", this)
                    .setTag("get_address_hakuju_success")
                    .setMethod(ApiRequest.RequestMethod.GET)
                    .setConnectTimeout(60);
            paramsRequest.build().execute();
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

    public void showAlertDialogAndFinish(String message, String url, String buttonLabel) {
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(message)
                .setMessage(url)
                .setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
        // The dialog cannot be closed with back. Only its button closes it, and that finishes the
        // activity.
        alertDialog.setCancelable(false);
        showProgress(false);
    }

    public void setHeaderVisible(final boolean visible) {
        // The work is posted to the main looper, so this may be called from any thread. The
        // isFinishing check stops views from being touched after the activity ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //The code you need to run on the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if(isFinishing()){
                            return;
                        }
                        if(null != bottomMenuFragment) {
                            bottomMenuFragment.setNavigationVisible(visible);
                            RelativeLayout.LayoutParams rl;
                            if(visible){
                                rl = (RelativeLayout.LayoutParams) drawerLayout.getLayoutParams();
                                // When visible, the drawer is anchored below the header.
                                rl.addRule(RelativeLayout.BELOW, R.id.header);
                                drawerLayout.setLayoutParams(rl);
                            } else {
                                rl = (RelativeLayout.LayoutParams) drawerLayout.getLayoutParams();
                                // A BELOW rule of 0 removes the anchor, so the drawer can start at
                                // the top.
                                rl.addRule(RelativeLayout.BELOW, 0);
                                drawerLayout.setLayoutParams(rl);
                            }
                        }
                    }
                });
            }
        }).start();

    }

    public void clearBackFlag(){
        backFlag=false;
    }

    public void moveTimelineDetail(int timelineId) {
        // timelineId must be in the current list. If it is not, timeline stays null and getId
        // throws.
        TimelineList.TimelineItem timeline = null;
        for (TimelineList.TimelineItem item : timelineList.getItems()) {
            if (item.getId() == timelineId) {
                timeline = item;
                break;
            }
        }
        int id = timeline.getId();
        Bundle bundle = new Bundle();
        bundle.putInt("TIMELINE_ID", id);
        logEvent("RootActivity", "move_timeline_detail", bundle);
    }

    // 履歴に保持させず画面ロードする
    public void commitFragment(Fragment fragment, String tag, boolean tarBar, boolean back) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(R.id.container, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.commitAllowingStateLoss();
    }

    public void moveOmiseSearch(final String url) {
        Bundle bundle = new Bundle();
        bundle.putString("MOVE_URL", url);

        // 遷移
        if(null != url && url.endsWith(".pdf")){
            openPdf(url);
        } else {
            omiseSearchWebFragment = new jp.gartador.bacchus.fragment.shopdetails.WebFragment();
            omiseSearchWebFragment.setArguments(bundle);
            omiseSearchWebFragment.setListener(this);
            FragmentTransaction transaction ;
            transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(
                    R.anim.fragment_slide_left_enter // 入る画面
                    , R.anim.fragment_slide_left_exit // 出る画面
                    , R.anim.fragment_slide_right_enter // 戻ってくる画面
                    , R.anim.fragment_slide_right_exit // 戻る画面
            );
            // The same string is used as the fragment tag and as the back-stack name.
            transaction.replace(R.id.container, omiseSearchWebFragment, "fragment_omise_search_web").addToBackStack("fragment_omise_search_web");

            transaction.commit();
        }
    }

    public void removeItemById(String shopCode, String designatedItemIdToRemove) {
        Gson itemGson = new Gson();
        JSONArray newJsonShop = new JSONArray();
        String data = SessionPrefs.getInstance(appContext).getArrayShop();
        Gson gson = new Gson();
        // Gson returns null for an empty string, so the length check below must come before any
        // use of shopList.
        List<ShopRecord> shopList = (List<ShopRecord>) gson.fromJson(data, new TypeToken<List<ShopRecord>>() {
        }.getType());
        if (data.length() != 0) {
            // Every shop whose code equals shopCode is dropped and the rest are kept in order. An
            // entry that fails to turn back into JSON is silently left out too.
            for (int i = 0; i < shopList.size(); i++) {
                if (shopList.get(i).getShopCode().equals(shopCode)) {
                    continue;
                }
                String jsonStrings = itemGson.toJson(shopList.get(i));
                try {
                    newJsonShop.put(new JSONObject(jsonStrings));
                } catch (JSONException e) {
                }
            }

        }
        SessionPrefs.getInstance(this).setArrayShop(newJsonShop.toString());
        // registeredAppleCarShops and registeredAppleCarShopCount are rebuilt from the list just saved, so they always match
        // what is stored.
        registeredAppleCarShops = new Gson().fromJson(newJsonShop.toString(), new TypeToken<List<ShopRecord>>() {
        }.getType());
        registeredAppleCarShopCount = registeredAppleCarShops.size();
        boolean isArrived = false;
        for (final ShopRecord item : this.registeredAppleCarShops) {
            // designatedItemIdToRemove must be a decimal integer, or parseInt throws. The per-app
            // data below is cleared only when no remaining shop still uses that app id.
            if (item.getAppId() == Integer.parseInt(designatedItemIdToRemove)) {
                isArrived = true;
                break;
            }
        }

        if(!isArrived) {
            SessionPrefs.getInstance(this).setLanguage(designatedItemIdToRemove, "");
            // The per-app preference file is named "<prefKey>_<id>", and its keys carry the same
            // id as a suffix.
            SharedPreferences prefs = this.getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + designatedItemIdToRemove, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.remove("INSTALL_TAG_" + designatedItemIdToRemove);
            editor.remove("FuturePayRegist_" + designatedItemIdToRemove);
            editor.apply();
            dataLoaded=false;
            SessionPrefs.getInstance(this).setUserId(designatedItemIdToRemove,"");
        }

    }

    public void trackEvent(String category, String action, String label) {
        // トラッカーの生成
        if(this.analyticsTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.setAppOptOut(this.analyticsOptOut);
            this.analyticsTracker = analytics.newTracker(AppConfig.getInstance().getAnalyticsId());
        }

        // Event通知
        this.analyticsTracker.send((new HitBuilders.EventBuilder())
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build()
        );
    }

    public void setFullScreen(boolean flag) {
        if (flag) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try{
            // Only the key release is handled here. The press, and every other key, goes straight
            // to the default handling.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                // Back is swallowed while the progress dialog is showing, so a load cannot be left
                // halfway.
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    return true;
                }
                clearBackFlag();
                if (handleBackKey()) {
                    return true;
                }
                if (webView != null  && webView.getVisibility() == View.VISIBLE) {
                    webView.setVisibility(View.INVISIBLE);
                    introduceFragment.sharing = false;
                    // Back first closes the overlay WebView and ends sharing, without touching the
                    // fragment stack.
                    return false;
                }
                if(fragmentManager.getFragments() != null){
                    // The modes are checked in a fixed order: appBackMode, then shopListEditMode,
                    // then appMoveMode, then finishOnBack. The first one that is set decides what
                    // back does.
                    if(appBackMode){
                        if(isAppleCar){
                            sendEvent("RootActivity", "back_apple_car_app", null);
                            return true;
                        }
                        sendEvent("RootActivity", "back_omise_search_app", null);
                        return true;
                    }
                    if(shopListEditMode){
                        if(isAppleCar){
                            // The edited list is saved before going back, so refreshShopList and
                            // reloadShopList read the new order.
                            String arr = new Gson().toJson(appleCarEditShopFragment.items);
                            SessionPrefs.getInstance(getApplicationContext()).setArrayShop(arr);
                            if(appleCarTopFragment != null) {
                                appleCarTopFragment.refreshShopList();
                            }
                            sendEvent("RootActivity", "page_back", null);
                            return true;
                        }
                        String arr = new Gson().toJson(omiseSearchEditShopFragment.items);
                        SessionPrefs.getInstance(getApplicationContext()).setArrayShop(arr);
                        if(omiseSearchFragment != null) {
                            omiseSearchFragment.reloadShopList();
                        }
                        sendEvent("RootActivity", "page_back", null);
                        return true;
                    }
                    if(appMoveMode){
                        if(isAppleCar){
                            logEvent("RootActivity", "move_apple_car_app", null);
                            return true;
                        }
                        logEvent("RootActivity", "move_omise_search_app", null);
                        return true;
                    }
                    if(finishOnBack){
                        finish();
                        return true;
                    }
                    // A missing user id ends the app on back unless skipUserCheck is set. A null
                    // userInfo throws here and falls to the catch below.
                    if(!skipUserCheck && (userInfo.getUserId().isEmpty() || userInfo.getUserId().equals(""))){
                        finish();
                        return false;
                    }
                    if(guideFragment != null && guideFragment.getGuideId() == 0){
                        finish();
                        return false;
                    }
                    // Each of these checks compares the tag of the top entry in the fragment list.
                    // A fragment with no tag throws here and ends in the default handling.
                    if(fragmentManager.getFragments().get(fragmentManager.getFragments().size() -1 ).getTag().equals("fragment_zuttoride_mybike") && !SessionPrefs.getInstance(this).getZuttorideMarketToken("token_"+appId).isEmpty()){
                        logEvent("RootActivity", "move_back", "fragment_top");
                        return false;
                    }
                    if(fragmentManager.getFragments().get(fragmentManager.getFragments().size() -1 ).getTag().equals("fragment_zuttoride_market_login")){
                        logEvent("RootActivity", "move_back", "fragment_top");
                        return false;
                    }
                    if(fragmentManager.getFragments().get(fragmentManager.getFragments().size() -1 ).getTag().equals("fragment_point_univa_detail")){
                        logEvent("RootActivity", "move_back", "fragment_top");
                        return false;
                    }
                    return super.dispatchKeyEvent(event);
                }
            }
        }catch (Exception e){

        }
        // Any exception thrown above is swallowed, and the event then gets the default handling.
        return super.dispatchKeyEvent(event);
    }

    public String getStoreDeviceId() {
        DeviceInfo info = this.deviceInfo;
        if (info != null) {
            return String.valueOf(info.getCode());
        }
        // "-1" is returned when no device info is held yet.
        return "-1";
    }

    public void setScreenBrightness(int brightness) {

        // 1 means full brightness and 0 means the system setting. Any other value leaves
        // BRIGHTNESS_OVERRIDE_OFF, the darkest level.
        float windowBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;

        if (brightness == 1) {
            windowBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        } else if (brightness == 0) {
            windowBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        }
       WindowManager.LayoutParams params = getWindow().getAttributes();
       params.screenBrightness = windowBrightness;
       getWindow().setAttributes(params);
    }

    public void moveAppleCarWeb(final String url) {
        Bundle bundle = new Bundle();
        bundle.putString("MOVE_URL", url);

        // 遷移
        if(null != url && url.endsWith(".pdf")){
            openPdf(url);
        } else {
            appleCarWebFragment = new jp.gartador.bacchus.fragment.applecar.WebFragment();
            appleCarWebFragment.setArguments(bundle);
            appleCarWebFragment.setListener(this);
            FragmentTransaction transaction ;
            transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(
                    R.anim.fragment_slide_left_enter // 入る画面
                    , R.anim.fragment_slide_left_exit // 出る画面
                    , R.anim.fragment_slide_right_enter // 戻ってくる画面
                    , R.anim.fragment_slide_right_exit // 戻る画面
            );
            transaction.replace(R.id.container, appleCarWebFragment, "fragment_apple_car_web").addToBackStack("fragment_apple_car_web");

            transaction.commit();
        }
    }

    public void sendJsonToServer(String key, String jsonData) {
        // The JSON is built by joining strings, so the user id and key go in unescaped, and
        // jsonData must be a comma-separated list of JSON values. Example: id "42", key "a", data
        // "1,2" gives {"42":{"a" : [1,2]}}. If parsing fails, json stays null and the task is
        // handed the text "null".
        String jsonString = "{\"" + userInfo.getUserId() + "\":{\"" + key + "\" : [" + jsonData + "]}}";
        JSONObject json = null;
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
        }
        PaymentTask task = new PaymentTask();
        task.execute(String.valueOf(json), "1");
    }

    public float getTouchX() {
        return this.touchStartX;
    }

    public void moveWagamachiWeb(final String url) {
        Bundle bundle = new Bundle();
        bundle.putString("MOVE_URL", url);

        // 遷移
        if(null != url && url.endsWith(".pdf")){
            openPdf(url);
        } else {
            wagamachiWebFragment = new jp.gartador.bacchus.fragment.appsearch2.WebFragment();
            wagamachiWebFragment.setArguments(bundle);
            wagamachiWebFragment.setListener(this);
            FragmentTransaction transaction ;
            transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(
                    R.anim.fragment_slide_left_enter // 入る画面
                    , R.anim.fragment_slide_left_exit // 出る画面
                    , R.anim.fragment_slide_right_enter // 戻ってくる画面
                    , R.anim.fragment_slide_right_exit // 戻る画面
            );
            transaction.replace(R.id.container, wagamachiWebFragment, "fragment_web_wagamachi").addToBackStack("fragment_web_wagamachi");

            transaction.commit();
        }
    }

    public void initAppFolders(String codeType, String ver) {
        // Example: app name "App", codeType "x", ver "3" gives <external files>/App_x/template/3/
        // and <external files>/App_x/common/3/.
        appDataDir = this.getExternalFilesDir(null) + "/" +
                resources.getString(R.string.app_name) + "_" + codeType;
        appDataFolder = new File(appDataDir + "/");
        templateFolder = new File(appDataDir + "/template");
        commonFile = new File(appDataDir + "/common");
        templateVersionFolder = new File(appDataDir + "/template/" + ver);
        commonVersionFolder = new File(appDataDir + "/common/" + ver);

        String folderPath = appDataFolder.getAbsolutePath();
        SessionPrefs.getInstance(this).setUrlFolder(folderPath);
        SessionPrefs.getInstance(this).setUrlTemplate(folderPath + "/template/" + ver + "/");
        SessionPrefs.getInstance(this).setUrlCommon(folderPath + "/common/" + ver + "/");
        // The shared "common" folders have no version part, so they are kept when ver changes.
        SessionPrefs.getInstance(this).setUrlTemplateCommon(folderPath + "/template/common/");
        SessionPrefs.getInstance(this).setUrlCommonCommon(folderPath + "/common/common/");
    }

    public float getTouchY() {
        return this.displayHeight;
    }

    public void moveMyCarWeb(final String url) {
        Bundle bundle = new Bundle();
        bundle.putString("MOVE_URL", url);

        // 遷移
        if(null != url && url.endsWith(".pdf")){
            openPdf(url);
        } else {
            myCarWebFragment = new jp.gartador.bacchus.fragment.mycar.WebFragment();
            myCarWebFragment.setArguments(bundle);
            myCarWebFragment.setListener(this);
            FragmentTransaction transaction ;
            transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(
                    R.anim.fragment_slide_left_enter // 入る画面
                    , R.anim.fragment_slide_left_exit // 出る画面
                    , R.anim.fragment_slide_right_enter // 戻ってくる画面
                    , R.anim.fragment_slide_right_exit // 戻る画面
            );
            transaction.replace(R.id.container, myCarWebFragment, "fragment_web_mycar").addToBackStack("fragment_web_mycar");

            transaction.commit();
        }
    }

    public float getTouchZ() {
        return this.touchZ;
    }

    public void moveAuthWeb(final String url) {
        Bundle bundle = new Bundle();
        bundle.putString("MOVE_URL", url);

        // 遷移
        if(null != url && url.endsWith(".pdf")){
            openPdf(url);
        } else {
            authWebFragment = new WebFragment2();
            authWebFragment.setArguments(bundle);
            authWebFragment.setListener(this);
            FragmentTransaction transaction ;
            transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(
                    R.anim.fragment_slide_left_enter // 入る画面
                    , R.anim.fragment_slide_left_exit // 出る画面
                    , R.anim.fragment_slide_right_enter // 戻ってくる画面
                    , R.anim.fragment_slide_right_exit // 戻る画面
            );
            transaction.replace(R.id.container, authWebFragment, "fragment_web_common_auth").addToBackStack("fragment_web_common_auth");

            transaction.commit();
        }
    }

    public float getAccelX() {
        return this.widthScale;
    }

    public void moveMarketWeb(final String url) {
        Bundle bundle = new Bundle();
        bundle.putString("MOVE_URL", url);

        // 遷移
        if(null != url && url.endsWith(".pdf")){
            openPdf(url);
        } else {
            marketWebFragment = new jp.gartador.bacchus.fragment.mybike.WebFragment();
            marketWebFragment.setArguments(bundle);
            marketWebFragment.setListener(this);
            FragmentTransaction transaction ;
            transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(
                    R.anim.fragment_slide_left_enter // 入る画面
                    , R.anim.fragment_slide_left_exit // 出る画面
                    , R.anim.fragment_slide_right_enter // 戻ってくる画面
                    , R.anim.fragment_slide_right_exit // 戻る画面
            );
            transaction.replace(R.id.container, marketWebFragment, "fragment_web_zuttoride_market").addToBackStack("fragment_web_zuttoride_market");

            transaction.commit();
        }
    }

    public float getAccelY(){
        return this.baseScale;
    }

    public void loadWebPage(String url) {
        // 遷移時引数をバンドルに格納
        Bundle bundle = new Bundle();
        bundle.putString("MOVE_URL", url);
        // パラメータ取得・遷移
        openMoveUrl(url, bundle);
    }

    // 画面更新を行う
    public void refreshFragments() {
        MemberInfo2 user = RootActivityImpl.userInfo;
        // Badges are refreshed only for a logged-in user, and only on fragments that are visible
        // right now.
        if (user != null && user.getUserId() != null && !RootActivityImpl.userInfo.getUserId().equals("")) {
            jp.gartador.bacchus.common.custom_layout.NavigationDrawer drawer = customLayout;
            if (drawer != null) {
                drawer.refreshBadges();
            }
            NavigationFragment navigation = bottomMenuFragment;
            if (navigation != null && navigation.isVisible()) {
                bottomMenuFragment.refreshBadges();
            }
            FooterFragment footer = footerFragment;
            if (footer != null && footer.isVisible()) {
                footerFragment.setupBadges();
            }
        }
    }

    public void showCallConfirm(final String callingnumber) {
        // An empty or null number shows a toast and builds no dialog.
        if (callingnumber == null || callingnumber.length() <= 0) {
            Toast.makeText(this, "callingnumber_out", Toast.LENGTH_LONG).show();
            return;
        }

        Resources localResources = getResources();
        String title = localResources.getString(R.string.dialog_confirm_title);
        String message = localResources.getString(R.string.dialog_call_confirm);
        String yesLabel = localResources.getString(R.string.dialog_button_yes);
        String noLabel = localResources.getString(R.string.dialog_button_no);

        this.callConfirmDialog = new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message + callingnumber)
                .setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callRequested = false;
                        retryCount = 0;
                        Intent localIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + callingnumber));
                        startActivity(localIntent);
                        callDialogPending = false;
                        callConfirmDialog = null;
                    }
                }).setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callDialogPending = false;
                        callConfirmDialog = null;
                        callRequested = false;
                        retryCount = 0;
                    }
                })
                .create();

        // The confirm dialog can only be closed through its buttons, and both buttons clear the
        // pending call state and reset retryCount to 0.
        this.callConfirmDialog.setCancelable(false);
        // The dialog is built and stored here but shown through showPendingDialog.
        requestCallPermission();
    }

    public void openReceive() {
        ReceiveActivity.setNotification(this);
    }

    @Override
    public void showToast(String url) {
        this.linkUrl = url;

        webView = (WebView) findViewById(R.id.link_web);
        webView.setVisibility(View.VISIBLE);
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        // The web view client is set before loading; the chrome client that handles the alert is
        // attached after loadUrl, before the page can finish.
        webView.loadUrl(url);

        webView.setWebChromeClient(new JsAlertChromeClient());
    }

    public void acquireWakeLock() {
        /* get power service instance */
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        /* instance of wake lock */
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "PalletBiz");

        /* acquire wake lock for max 1500 msec */
        wakeLock.acquire(1500L);
    }

    public void trackScreen(String screenName) {
        // The tracker is built lazily on first use, so the opt-out flag is only read at that
        // moment; later changes to analyticsOptOut do not reach the existing tracker.
        if (analyticsTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.setAppOptOut(analyticsOptOut);
            analyticsTracker = analytics.newTracker(AppConfig.getInstance().getAnalyticsId());
        }
        analyticsTracker.setScreenName(screenName);
        analyticsTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * "r,g,b" 形式の色を16進カラーに変換する。該当しない場合は黒。
     */
    public String colorForRgb(String colorCode){
        String hexColor = "#000000";
        // Only these five exact "r,g,b" strings are recognised, with no spaces allowed; for
        // example "44,44,44" gives "#2C2C2C". A null argument throws.
        if( colorCode.equals("62,62,62") ){ hexColor = "#3E3E3E";}
        if( colorCode.equals("44,44,44") ){ hexColor = "#2C2C2C";}
        if( colorCode.equals("27,20,20") ){ hexColor = "#1B1414";}
        if( colorCode.equals("21,21,21") ){ hexColor = "#151515";}
        if( colorCode.equals("255,255,255") ){ hexColor = "#FFFFFF";}
        return hexColor;
    }

    /**
     * 保留中のBeacon広告、または常時表示の広告を1件表示する
     */
    public void processBeacons() {

        // A pending beacon hit takes priority. Otherwise, with the iBeacon flag on and the
        // registry allowing it, only the first always-display ad is shown.
        if (beaconSent) {
            showDialogAd(beaconUuid, beaconMajor, beaconMinor);
        } else if (appSettings.isIbeaconEnabled()) {

            if (!dialogAdManager.shouldShow(this)) return;

            for (AdInfo beaconDetailInfo : dialogAdManager.getAds()) {
                if (beaconDetailInfo.isAlwaysDisplay()) {
                    // Setting beaconSent before the ad is shown stops later calls from showing a
                    // second ad until the interval timer clears it.
                    beaconSent = true;
                    showNewsAd("-1", String.valueOf(beaconDetailInfo.getId()));
                    break;
                }
            }

        }

        // Beacon dialogs are enabled at the end of every call, whether or not an ad was shown.
        beaconActive = true;
    }

    public CharSequence linkifyText(String text) {
        // Paragraphs are split on newlines and words on single spaces. Any word starting with
        // "http" becomes an anchor whose text is the word itself. Each paragraph ends with "<br>",
        // so the result has a trailing break and a space before each break.
        String[] paragraphs = text.split("[\n]");
        String longDescrip = "";

        for (String p : paragraphs) {
            String[] words = p.split("[ ]");
            for (String w : words) {

                if (w.startsWith("http")) {

                    longDescrip += "<a href=\"" + w + "\">" + w
                            + "</a> ";
                } else {

                    longDescrip += w + " ";
                }
            }
            longDescrip += "<br>";
        }
        return Html.fromHtml(longDescrip);
    }

    public void dismissLoadingWithTimer() {
        // currentAdDialog must be non-null here; it is cleared right away so the same dialog is
        // never dismissed twice.
        currentAdDialog.dismiss();
        currentAdDialog = null;
        // adIntervalSeconds must parse as an integer, otherwise Integer.valueOf throws here; for
        // example "30" gives a 30000 ms wait.
        final long limitMillis = 1000 * Integer.valueOf(adIntervalSeconds);

        final long startMillis = System.currentTimeMillis();
        final Timer t;
        // The timer thread is not a daemon, so it keeps running until the interval has elapsed and
        // cancel is called.
        t = new Timer(false);
        // 指定時間が過ぎたら広告の再表示を許可する
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();

                // The timer checks every 100 ms, so re-enabling the ad happens up to about 100 ms
                // after the limit. Because the test is a strict "<", the limit must be exceeded,
                // not just reached.
                if (limitMillis < (now - startMillis)) {
                    beaconSent = false;
                    t.cancel();
                }
            }
        }, 100, 100);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);
        // Request code 4951 returns before returnedFromActivity is set, so that result leaves the
        // returned-from-activity state unchanged.
        if (requestCode == 4951) {
            return;
        }
        returnedFromActivity = true;

        if (requestCode == 1000) {

            if (resultCode == RESULT_OK) {

                try {
                    InputStream in = getContentResolver().openInputStream(i.getData());
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    int scale = 2;
                    // Halving continues only while both sides, divided by scale and by 2, stay at
                    // least 100 pixels. The options here were never filled by a bounds-only
                    // decode, so outWidth and outHeight are still 0, the loop never runs and the
                    // sample size stays at 2 (half width and height).
                    while (options.outWidth / scale / 2 >= 100
                            && options.outHeight / scale / 2 >= 100) {
                        scale *= 2;
                    }
                    // The decode must return pixels, so a bounds-only decode is switched off
                    // before the stream is read.
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = scale;
                    Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
                    in.close();
                    if (timelineFragment != null) {
                        timelineFragment.setPickedImage(bmp, i.getData());
                    }

                } catch (Exception e) {

                }

            }
        } else if (requestCode == 1001) {

            if (resultCode == RESULT_OK) {

                try {

                    InputStream in = getContentResolver().openInputStream(i.getData());
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    in.close();
                    if (settingFragment != null) {
                        settingFragment.setProfileImage(bmp, i.getData());
                    }

                } catch (Exception e) {

                }

            }

        } else if (requestCode == 1002) {

            if (resultCode == RESULT_OK) {
                try {
                    if (contentFragment != null) {
                        if (contentFragment.awaitingFileChoice) {
                            Uri uriData = null;
                            if (i != null) {
                                uriData = i.getData();
                            }
                            contentFragment.onFileChosen(uriData);
                        } else {
                            String filPathData = null;
                            if (i == null || i.getData() == null
                                    || !i.getData().toString().startsWith("file://")) {
                                if (i == null || i.getData() == null) {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                            .setTitle(resources.getString(R.string.dialog_error_title))
                                            .setMessage(resources.getString(R.string.dialog_error_get_data))
                                            .setPositiveButton(
                                                    resources.getString(R.string.dialog_button_close),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog,
                                                                            int which) {
                                                            contentFragment.onFilePathsChosen(null, null);
                                                        }
                                                    });
                                    AlertDialog dialog = builder.show();
                                    dialog.setCancelable(false);
                                    return;
                                }
                                ContentResolver contentResolver = getContentResolver();

                                String path = CommonUtils.getFilePath(getApplicationContext(), i.getData(), contentResolver);
                                if (path == null || path.length() == 0) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                            .setTitle(resources.getString(R.string.dialog_error_title))
                                            .setMessage(resources.getString(R.string.dialog_error_get_data))
                                            .setPositiveButton(
                                                    resources.getString(R.string.dialog_button_close),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog,
                                                                            int which) {
                                                            contentFragment.onFilePathsChosen(null, null);
                                                        }
                                                    });
                                    AlertDialog dialog = builder.show();
                                    dialog.setCancelable(false);
                                    return;
                                }

                                // The resolved path is URL-decoded as UTF-8 before it is passed
                                // on, so percent-escapes such as "%20" become plain characters.
                                filPathData = URLDecoder.decode(path, "utf-8");
                                contentFragment.onFilePathsChosen(filPathData, i
                                        .getData());
                            } else {

                                filPathData = URLDecoder.decode(i.getData().toString()
                                        .replace("file://", ""), "utf-8");
                                contentFragment.onFilePathsChosen(filPathData, i
                                        .getData());
                            }

                        }
                    }
                } catch (Exception e) {

                }

            } else {
                // A cancelled or failed chooser still has to report back so the fragment's pending
                // file request ends; this branch dereferences contentFragment without a null
                // check.
                if (contentFragment.awaitingFileChoice) {
                    contentFragment.onFileChosen(null);
                } else {
                    contentFragment.onFilePathsChosen(null, null);
                }
            }
        } else if (requestCode == 1003) {

            if (resultCode == RESULT_OK) {
                try {
                    String filPathData = CommonUtils.getFilePath(this, i.getData(), getContentResolver());

                    // When no path can be resolved the result is dropped and nothing is stored
                    // under lastAddress.
                    if (filPathData == null) return;

                    SessionPrefs.getInstance(this).setCarImagePath(lastAddress, filPathData);

                    if (myCarDataFragment != null) {
                        myCarDataFragment.refreshPager();
                    }
                } catch (Exception e) {

                }
            }
        } else if (requestCode == 1004) {

            if (resultCode == RESULT_OK) {
                try {
                    String filPathData = CommonUtils.getFilePath(this, i.getData(), getContentResolver());

                    if (filPathData == null) return;

                    // Unlike the 1003 branch, this result is committed through the "Now" variant
                    // before the bike screen is refreshed.
                    SessionPrefs.getInstance(this).setBikeImagePath(lastAddress, filPathData);

                    if (myBikeFragment != null) {
                        myBikeFragment.refresh();
                    }
                } catch (Exception e) {

                }
            }
        } else if (requestCode == 1005) {

            //カメラ・ギャラリー
            if (cameraHelper != null) {
                cameraHelper.onActivityResult(this, resultCode, i);
            }
        } else {
            if (facebookLogin != null) {
                facebookLogin.getCallbackManager().onActivityResult(requestCode, resultCode, i);
            }
            // The beacon scan starts only if beacons are not stopped, setup is ready, the API
            // level is at least JELLY_BEAN_MR2 and no scan is already running.
            if (!beaconStopped) {
                if (beaconReady) {
                    if (Integer.valueOf(Build.VERSION.SDK_INT) >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        beaconActive = true;
                        if (!beaconScanStarted) {
                            startBeaconScan();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root);
        imageSaver = new TimelineImageSaver(this);

        AppConfig.init(this);

        containerAppId = AppConfig.getInstance().getContainerAppId();
        externalDir = new File("" + getExternalFilesDir(null));
        cacheDirPath = "" + getExternalFilesDir(null);

        if (!externalDir.exists()) {
            externalDir.mkdirs();
        }

        shopDbHelper = new ShopDatabaseHelper(this);
        appleCarShopRepository = new ShopDatabase(this);

        broadcastAction = getPackageName() + ".broadcastToken";

        // ブロードキャストを受信するためのフィルタを設定します。
        tokenFilter = new IntentFilter();
        tokenFilter.addAction(broadcastAction);
        registerSleepReceiver();

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        //ネットワーク機能がONになっているか探す
        if (!CommonUtils.isNetworkConnected(RootActivityImpl.this)) {

            AlertDialog errorDialog = new AlertDialog.Builder(RootActivityImpl.this)
                    .setTitle(getResources().getString(R.string.error_title))
                    .setMessage(
                            getResources().getString(
                                    R.string.communication_can_not_performed))
                    .setPositiveButton(
                            getResources().getString(
                                    R.string.dialog_button_close),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    finish();
                                }
                            }).show();
            errorDialog.setCancelable(false);
            return;
        }

        if (getIntent() != null) {
            String type = getIntent().getType();
            // Intents with type "notification" are passed to onNewIntent, the same handler used
            // when the activity is already running.
            if (type != null && type.equals("notification")) {
                onNewIntent(getIntent());
            }

            if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                final Uri data = getIntent().getData();
                if (data != null) {

                    handleDeepLink(data);
                }
            }
        }

        Resources r = getResources();
        // Flags from the config decide below whether install data is migrated and which list type
        // the stored shop JSON is parsed into.
        initFlagsFromConfig();
        // 一斉配信ページは表示なし
        if (!showBroadcastPage) {
            migrateInstallData();
        }

        appVersion = CommonUtils.getAppVersion(this);
        if (r == null) {
            r = getResources();
        }
        try {
            if (savedInstanceState != null) {
                fragmentManager = getSupportFragmentManager();
                // After a restore, managers left over from the earlier instance are released
                // before new ones are created.
                if (fragmentManager.getFragments() != null) {
                    if (fragmentManager.getFragments().size() > 0) {
                        releaseAllManagers();
                    }
                }
            }

            initParts();

            migrateTokenEncryption();

            // cookieManager is expected to be set by initManagers. Any exception in this block is
            // swallowed, so onCreate carries on without it.
            cookieManager.setAcceptCookie(true);
            cookieManager.removeExpiredCookie();
        } catch (Exception e) {
        }
        initAnalytics();

        String savedShopsJson = SessionPrefs.getInstance(this).getArrayShop();
        Gson gson = new Gson();
        // The stored JSON is parsed into exactly one list, chosen by the mode flags; the other two
        // lists stay null.
        if (!savedShopsJson.equals("")) {

            if (isOmiseSearchContainer || isOfuroSearchContainer || isBikeShopSearchContainer) {
                cachedDetails = gson.fromJson(savedShopsJson, new TypeToken<List<DemoShopRecord>>() {
                }.getType());
            } else if (isAppleCarContainer) {
                registeredAppleCarShops = gson.fromJson(savedShopsJson, new TypeToken<List<ShopRecord>>() {
                }.getType());
            } else {
                registeredShopApps = gson.fromJson(savedShopsJson, new TypeToken<List<ShopAppList>>() {
                }.getType());
            }
        }

        // Both the preference file name and the key include appId, so each app id keeps its own
        // install tag.
        installTag = getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + appId,
                MODE_PRIVATE).getString("INSTALL_TAG_" + appId, "");
        try {
            // When the install tag is "INSTALL_END", the saved login data is replaced with an
            // empty string.
            if (installTag.equals("INSTALL_END")) {
                CommonUtils.saveLoginData(this, "");
            }
        } catch (IOException e) {

        }

        gcmClient = GoogleCloudMessaging.getInstance(this);

        /**
         * Full Screen 表示
         */
        setFullScreen(true);

        startBeaconScan();

        // Settings are loaded at startup only when loadSettingsOnStart is set, after the beacons
        // are initialised.
        if( loadSettingsOnStart ){

            startSettingsLoad();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.root, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        BitmapLruCache.clearCache();
        this.apiRequester = null;
        BroadcastReceiver connectivityReceiver = this.tokenRefreshReceiver;
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            this.tokenRefreshReceiver = null;
        }
        WebView webView = this.webView;
        if (webView != null) {
            // Loading is stopped and both clients are detached before destroy, so no page or alert
            // callback reaches the activity while it shuts down.
            webView.stopLoading();
            this.webView.setWebViewClient(null);
            this.webView.setWebChromeClient(null);
            this.webView.destroy();
            this.webView = null;
        }
        BeaconCallbacks beaconCallbacks = this.beaconCallbacks;
        if (beaconCallbacks != null) {
            beaconCallbacks.release();
            this.beaconCallbacks = null;
        }
        FragmentManager fragmentManager = this.fragmentManager;
        if (fragmentManager != null && fragmentManager.getFragments() != null) {
            this.fragmentManager.getFragments().size();
        }
        releaseFragments();
        releaseResources();
        // The network service is unbound only if it was connected, and the reference is then
        // cleared.
        if (this.serviceConnector != null) {
            unbindNetworkService();
            this.serviceConnector = null;
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String type = intent.getType();
        super.onNewIntent(intent);
        Window window = getWindow();
        // FLAG_SHOW_WHEN_LOCKED lets a notification intent bring this window up over the lock
        // screen.
        int showWhenLocked = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        window.setFlags(showWhenLocked, showWhenLocked);
        // Only intents of type "notification" show the dialog. Other intents are treated as
        // launches, and a VIEW intent with data is routed through handleLaunchUri and
        // handlePendingMove.
        if (type != null && type.equals("notification")) {
            Resources resources = getResources();
            String dialogTitle = resources.getString(R.string.dialog_notification_title);
            String closeLabel = resources.getString(R.string.dialog_button_close);
            String notificationText = intent.getStringExtra("message");
            String dialogMessage = "[" + intent.getStringExtra("app_name") + "]  " + notificationText;
            String notificationAppId = intent.getStringExtra("app_id");
            String newsId = intent.getStringExtra("news_id");
            String couponId = intent.getStringExtra("coupons_id");
            String ticketId = intent.getStringExtra("tickets_id");
            String historyId = intent.getStringExtra("histories_id");
            // Each id present is stored against the notification's app_id, for the matching screen
            // to read later.
            if (newsId != null) {
                SessionPrefs.getInstance(getApplicationContext()).setNewsId(notificationAppId, newsId);
            }
            if (couponId != null) {
                SessionPrefs.getInstance(getApplicationContext()).setCouponId(notificationAppId, couponId);
            }
            if (ticketId != null) {
                SessionPrefs.getInstance(getApplicationContext()).setTicketId(notificationAppId, ticketId);
            }
            if (historyId != null) {
                SessionPrefs.getInstance(getApplicationContext()).setTimelineId(notificationAppId, historyId);
            }
            if (dialogMessage == null || dialogMessage.length() == 0 || dialogMessage.equals("")) {
                return;
            }
            if (this.appContext == null) {
                this.appContext = this;
            }
            notificationDialog = new AlertDialog.Builder(this)
                    .setTitle(dialogTitle)
                    .setMessage(dialogMessage)
                    .setPositiveButton(closeLabel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                        // The follow-up runs 2 s after the close button is pressed, and only if
                        // the start activity has succeeded. With reloadTheme set it downloads the
                        // theme for the app_id taken from the launch intent. Otherwise it pops to
                        // the top fragment and requests the base theme.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (SessionPrefs.getInstance(appContext).isStartActivitySuccess()) {
                                    if (RootActivityImpl.this.reloadTheme) {
                                        if ((RootActivityImpl.this.getIntent().getExtras() != null) && RootActivityImpl.this.getIntent().getExtras().containsKey("app_id")) {
                                            RootActivityImpl.this.appId = RootActivityImpl.this.getIntent().getExtras().getString("app_id");
                                        }
                                        SessionPrefs.getInstance(getApplicationContext()).setStartActivitySuccess(true);
                                        new ThemeDownloadTask().execute(new String[]{String.valueOf(RootActivityImpl.this.appId), "app_setting", "app_customize"});
                                    } else {
                                        RootActivityImpl.this.getSupportFragmentManager().popBackStack("fragment_top", 0);
                                        RootActivityImpl.this.acquireWakeLock();
                                        RootActivityImpl.this.showMessage("BASE_THEMA_REQUEST_START", (String) null);
                                    }
                                }
                            }
                        }, 2000L);
                    }
                }).show();
            notificationDialog.setCancelable(false);
        } else {
            if ("android.intent.action.VIEW".equals(intent.getAction())) {
                Uri data = intent.getData();
                if (data != null) {
                    handleDeepLink(data);
                    handlePendingMove();
                }
            }
            SessionPrefs.getInstance(appContext).setStartActivitySuccess(true);
            acquireWakeLock();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The beacon and foreground flags are static, so code that reads them outside this
        // activity sees that it is no longer in front. onStart sets them back.
        beaconActive = false;
        isInForeground = false;
        CookieSyncManager.getInstance().stopSync();
        this.sensorManager.unregisterListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int permissionCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(permissionCode, permissions, grantResults);
        switch (permissionCode) {
            case requestCodeCamera:
                if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                    // If the permission is denied and shouldShowRequestPermissionRationale is
                    // false, the system will not prompt again. handlePermissionResult then deals
                    // with it. If a rationale may still be shown, nothing happens here.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA")) {
                        showPermissionSettingsDialog();
                        return;
                    }
                    return;
                }
                // The camera only starts if a helper was set before the request. Otherwise the
                // grant is silently ignored.
                DbHelper dbHelper = this.cameraHelper;
                if (dbHelper != null) {
                    dbHelper.openFileChooser(this);
                }
                return;
            case 1001:
                if (ContextCompat.checkSelfPermission(this, "android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CALL_PHONE")) {
                        showPermissionSettingsDialog();
                        return;
                    }
                    return;
                }
                break;
            case 1002:
                if (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_PHONE_STATE")) {
                        showPermissionSettingsDialog();
                        return;
                    }
                    return;
                }
                break;
            default:
                // For storage, a grant or a still-askable denial ends here. Only a denial that the
                // system will not prompt for again goes on.
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    return;
                } else {
                    showPermissionSettingsDialog();
                    return;
                }
        }

    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Restart clears the launch and beacon flags and retryCount2 and sets shouldCheckUpdate,
        // so the next language or locale load may ask for an update.
        this.launchHandled = false;
        this.shouldCheckUpdate = true;
        this.beaconReady = false;
        this.beaconSent = false;
        this.retryCount2 = 0;
        // Returning to the top is posted to the main looper so that it runs after restart
        // finishes. It pops back to "fragment_top" unless the newest fragment is already that one.
        if (this.returnToTopOnRestart) {
            this.returnToTopOnRestart = false;
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            int size = RootActivityImpl.this.fragmentManager.getFragments().size();
                            Fragment fragment = RootActivityImpl.this.fragmentManager.getFragments().get(size - 1);
                            if (fragment != null) {
                                String tag = fragment.getTag();
                                if (tag != null && !tag.equals("fragment_top")) {
                                    RootActivityImpl.this.fragmentManager.popBackStack("fragment_top", 0);
                                }
                            }
                        }
                    });
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // The preference file is keyed by prefKey and appId, matching onSaveInstanceState. The
        // isBrowser flag is read and then removed, so one saved value is restored only once.
        SharedPreferences sharedPreferences = getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + this.appId, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        analyticsEnabled = sharedPreferences.getBoolean("isBrowser", false);
        edit.remove("isBrowser");
        edit.apply();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.appContext == null) {
            this.appContext = this;
        }
        // The push-token receiver and accelerometer listener are registered on each resume. The
        // listener is unregistered in onPause; the receiver is unregistered only in onDestroy.
        registerReceiver(this.tokenRefreshReceiver, this.tokenFilter);
        // Sensor type 1 is the accelerometer, and rate 2 is SENSOR_DELAY_UI.
        Sensor defaultSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.sensorManager.registerListener(this, defaultSensor, SensorManager.SENSOR_DELAY_UI);
        // When skipResume is set, only the registrations above run. The login, permission and load
        // flow and the counter resets below are skipped.
        if (this.skipResume) {
            return;
        }
        // With the permission-dialog flag unset, the login flow runs. With it set, the shop
        // database download runs if a download or update is pending, and the settings load runs
        // otherwise.
        if (!SessionPrefs.getInstance(appContext).isShowDialogPermission()) {
            showPermissionExplainDialog();
        } else if (SessionPrefs.getInstance(appContext).isShowDialogPermission()) {
            if (this.downloadShopDb || this.updateShopDb) {
                new ShopDatabaseDownloadTask().execute(new Void[0]);
            } else {
                startSettingsLoad();
            }
        } else if (!errorDialog.isShowing()) {
            if (Integer.valueOf(Build.VERSION.SDK_INT).intValue() >= 23) {
                String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.READ_EXTERNAL_STORAGE", "android.permission.BLUETOOTH",
                        "android.permission.ACCESS_FINE_LOCATION"};
                // READ_PHONE_STATE is added only when needsPhoneState is set. The two listed app
                // ids drop location and request storage and Bluetooth only.
                if (this.needsPhoneState) {
                    permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.BLUETOOTH",
                            "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_PHONE_STATE"};
                } else if (appId.equals(getResources().getString(R.string.app_id_sanaioil)) ||
                        appId.equals(getResources().getString(R.string.app_id_sanaioil_honban))) {
                    permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.BLUETOOTH"};
                }
                boolean showDialogPermission = hasPermissions(this, permissions);

                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED ||
                        !showDialogPermission) {
                    // Permissions are requested again only if a rationale may still be shown or no
                    // request has been made since onStart reset permissionRequested. This avoids
                    // repeated prompts on every resume.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE") ||
                            !this.permissionRequested) {
                        this.permissionRequested = true;
                        ActivityCompat.requestPermissions(this, permissions, this.backStackDepth);
                    }
                } else if (this.storageGrantPending) {
                    startSettingsLoad();
                } else if (this.downloadShopDb || this.updateShopDb) {
                    new ShopDatabaseDownloadTask().execute(new Void[0]);
                } else {
                    startSettingsLoad();
                }
            } else if (this.downloadShopDb || this.updateShopDb) {
                new ShopDatabaseDownloadTask().execute(new Void[0]);
            } else {
                startSettingsLoad();
            }
        }
        this.shouldCheckUpdate = false;
        this.updateChecking = false;
        this.retryCount = 0;
        CookieSyncManager.getInstance().startSync();
        this.shouldCheckUpdate = false;
        this.updateChecking = false;
        this.retryCount = 0;
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Nothing is saved before resources are set. onRestoreInstanceState then reads the
        // default, false.
        if (this.resources == null) {
            return;
        }
        SharedPreferences.Editor edit = getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + this.appId, 0).edit();
        edit.putBoolean("isBrowser", analyticsEnabled);
        edit.apply();
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (appSettings != null) {
            if (appSettings.isShakeMotionEnabled()) {
                // Shake handling needs shake motion switched on in the settings and a non-empty
                // member id. It also reads memberInfo, so memberInfo must be set whenever
                // appSettings is.
                if (!(userInfo.getUserId() == null || userInfo.getUserId().equals("")))
                    if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                        long currentTimeMillis = System.currentTimeMillis();
                        long previousShakeTime = this.lastShakeTime;
                        // Samples closer than 100 ms to the last accepted one are dropped, so the
                        // divisor below is always above 100 and never zero. The previous x/y/z
                        // values are updated only for accepted samples.
                        if (currentTimeMillis - previousShakeTime > 100) {
                            this.lastShakeTime = currentTimeMillis;
                            float x = sensorEvent.values[0];
                            float y = sensorEvent.values[1];
                            float z = sensorEvent.values[2];
                            // shake speed since the previous sample, scaled to compare against the threshold
                            if ((Math.abs(((x + y) + z) - this.lastSensorX - this.lastSensorY - this.lastSensorZ) / ((float) (currentTimeMillis - previousShakeTime))) * 10000.0f > 3500.0f && this.retryCount != 8) {
                                Bundle bundle = new Bundle();
                                bundle.putString("MOVE_URL", appSettings.getShakeMotionUrl());
                                bundle.putBoolean("IS_SHAKE", true);
                                logEvent("RootActivity", "move_web_shake", bundle);
                            }
                            this.lastSensorX = x;
                            this.lastSensorY = y;
                            this.lastSensorZ = z;
                        }
                    }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        this.pendingIntent = null;
        beaconActive = true;
        isInForeground = true;
        this.permissionRequested = false;
        acquireWakeLock();
        String packageName = getPackageName();
        // Registers an App Indexing entry for this package on each start. The matching user action
        // is ended in onStop.
        Indexable indexable = new Indexable.Builder().setName("RootActivityImpl Page").setUrl("android-app://" + packageName + "/http/host/path").build();
        FirebaseAppIndex.getInstance().update(indexable);
        FirebaseUserActions.getInstance().start(
                buildAppIndexAction());
    }

    @Override
    public void onStop() {
        super.onStop();
        FirebaseUserActions.getInstance().end(
                buildAppIndexAction());
    }

    /**
     * This is synchronized on the activity and ends with notifyAll, so a thread waiting on this
     * activity's monitor is woken once the language step has been started.
     */
    public synchronized void initLanguage() {
        if (this.apiRequester == null) {
            this.apiRequester = new NetworkClient(this);
            this.apiRequester.setListener(this);
        }
        // Any loading dialog still showing is closed before a new request or locale load begins.
        if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }
        if (this.apiRequester == null) {
            this.apiRequester = new NetworkClient(this);
            this.apiRequester.setListener(this);
        }
        this.languageSetting = SessionPrefs.getInstance(this).getLanguage(this.appId);
        // An empty stored language means none has been chosen for this appId yet, so it is fetched
        // with GET_LANGUAGE. Otherwise the stored code is applied at once and an update check is
        // allowed.
        if (this.languageSetting.equals("")) {
            this.apiRequester.startRequest("GET_LANGUAGE", this, null, "GET_LANGUAGE");
        } else {
            this.shouldCheckUpdate = true;
            languageCode = SessionPrefs.getInstance(this).getLanguage(this.appId);
            applyLocale(languageCode);
        }
        notifyAll();
    }

    public void applyLocale(String langCode) {
        Locale locale;
        // "zh_TW" gets a mapped constant because new Locale("zh_TW") would treat the whole string
        // as a language code and carry no region. "yo" is shown with the Japanese locale. Any
        // other code is used as a plain language code.
        if (langCode.equals("zh_TW")) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if (langCode.equals("yo")) {
            locale = new Locale("ja");
        } else {
            locale = new Locale(langCode);
        }
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        // From API 24 the locale is set through setLocale. The public locale field is the older
        // way of doing the same thing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }
        getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
        // These paths use the current appId and resources, so resources and appId must be set
        // before this runs. For app_name "X" and appId "12", data goes to <external files>/X_12
        // and zips go to <external files>/X_zip_12.
        appDataDir = getExternalFilesDir(null) + "/" + this.resources.getString(R.string.app_name) + "_" + this.appId;
        zipDir = getExternalFilesDir(null) + "/" + this.resources.getString(R.string.app_name) + "_zip_" + this.appId;
        appDataFolder = new File(appDataDir + "/");
        zipFolder = new File(zipDir + "/");
        templateFolder = new File(appDataDir + "/template");
        this.commonFile = new File(appDataDir + "/common");
        // Language folders are keyed by the raw code passed in, not by the mapped Locale. For "yo"
        // the folders end in /yo even though the Japanese locale is used.
        templateLangFolder = new File(appDataDir + "/template/" + langCode);
        commonLangFolder = new File(appDataDir + "/common/" + langCode);
        this.commonZipPath = appDataDir + "/common.zip";
        String absolutePath = appDataFolder.getAbsolutePath();
        // The stored URL roots all end in "/", so callers can append file names straight onto
        // them.
        SessionPrefs.getInstance(this).setUrlFolder(absolutePath);
        StringBuilder sb = new StringBuilder();
        sb.append(absolutePath);
        sb.append("/template/");
        sb.append(langCode);
        String slash = "/";
        sb.append(slash);
        SessionPrefs.getInstance(this).setUrlTemplate(sb.toString());
        SessionPrefs.getInstance(this).setUrlCommon(absolutePath + "/common/" + langCode + slash);
        SessionPrefs.getInstance(this).setUrlTemplateCommon(absolutePath + "/template/common/");
        SessionPrefs.getInstance(this).setUrlCommonCommon(absolutePath + "/common/common/");
        // The chosen code is saved per appId, so the next initLanguage takes the stored branch
        // instead of asking the server.
        SessionPrefs.getInstance(this).setLanguage(this.appId, langCode);
        // Any missing data, template/common or language folder clears the finish-download flag. A
        // partly deleted cache is then downloaded again instead of being served as complete.
        if (!appDataFolder.exists()) {
            SessionPrefs.getInstance(this).setFinishDownload(this.appId, false);
        }
        if (!templateFolder.exists() && !this.commonFile.exists()) {
            SessionPrefs.getInstance(this).setFinishDownload(this.appId, false);
        }
        if (!templateLangFolder.exists() && !commonLangFolder.exists()) {
            SessionPrefs.getInstance(this).setFinishDownload(this.appId, false);
        }
        // RETRY_DOWNLOAD is only sent in two cases. Either a finished download is being
        // update-checked (online, no check running, shouldCheckUpdate set), or an unfinished one
        // is online with no download already running.
        if (SessionPrefs.getInstance(this).isFinishDownload(this.appId)) {
            if (!CommonUtils.isNetworkConnected(this) || this.updateChecking || !this.shouldCheckUpdate) {
                return;
            }
        } else {
            showProgress(false);
            if (!CommonUtils.isNetworkConnected(this)) {
                // Without a network there is nothing to show on first download, so the dialog can
                // only close the activity. It is not cancelable, so the user must press the
                // button.
                new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.error_title)).setMessage(getResources().getString(R.string.communication_can_not_performed)).setPositiveButton(getResources().getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        RootActivityImpl.this.finish();
                    }
                }).show().setCancelable(false);
                return;
            } else if (this.downloadInProgress) {
                return;
            }
        }
        this.apiRequester.startRequest("RETRY_DOWNLOAD", this, null, "RETRY_DOWNLOAD");
    }

    public void showLanguageDialog() {

        // An open dialog is dismissed first so only one language dialog is ever shown from this
        // field.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // カスタムレイアウトのViewを取得
        dialog = new Dialog(RootActivityImpl.this);

        View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog_language, null);
        dialog.setContentView(dialogView);

        dialog.setTitle("Choose language");
        // The dialog cannot be cancelled, so a language must be chosen and confirmed to close it.
        dialog.setCancelable(false);

        //RadioGroupの取得
        RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.radio_group);

        //radio buttonの取得
        RadioButton vnRadio = (RadioButton)dialogView.findViewById(R.id.rd_btn_Vn);
        RadioButton jpRadio = (RadioButton)dialogView.findViewById(R.id.rd_btn_Ja);
        RadioButton thRadio = (RadioButton)dialogView.findViewById(R.id.rd_btn_Th);
        RadioButton enRadio = (RadioButton)dialogView.findViewById(R.id.rd_btn_En);
        RadioButton tcRadio = (RadioButton)dialogView.findViewById(R.id.rd_btn_china);
        RadioButton yoRadio = (RadioButton)dialogView.findViewById(R.id.rd_btn_yo);

        //Button
        Button buttonDialog = (Button) dialogView.findViewById(R.id.btn_dialog_language);

        //対応していない言語のradio buttonは非表示
        if(!languageStore.getLanguages().contains("vi")) {
            vnRadio.setVisibility(View.GONE);
        }

        if(!languageStore.getLanguages().contains("ja")) {
            jpRadio.setVisibility(View.GONE);
        }
        if(!languageStore.getLanguages().contains("th")) {
            thRadio.setVisibility(View.GONE);
        }
        if(!languageStore.getLanguages().contains("en")) {
            enRadio.setVisibility(View.GONE);
        }
        if(!languageStore.getLanguages().contains("zh_TW")) {
            tcRadio.setVisibility(View.GONE);
        }
        if(!languageStore.getLanguages().contains("yo")) {
            yoRadio.setVisibility(View.GONE);
        }
        dialog.show();
        //ボタン押下時の処理
        buttonDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                int rb_checked = radioGroup.getCheckedRadioButtonId();
                //ラジオグループが選択されなかった場合
                if (rb_checked == -1) {
                    Toast toast = Toast.makeText(RootActivityImpl.this, "Choose language!!", Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    // English is the fallback, covering the English button and any id not matched
                    // below.
                    String langCode = "en";
                    if(rb_checked == vnRadio.getId()) {
                        langCode = "vi";
                    }else if(rb_checked == jpRadio.getId()) {
                        langCode = "ja";
                    }else if(rb_checked == thRadio.getId()) {
                        langCode = "th";
                    }else if(rb_checked == tcRadio.getId()){
                        langCode = "zh_TW";
                    }else if(rb_checked == yoRadio.getId()){
                        langCode = "yo";
                    }

                    // resolveLocale runs before applyLocale reads languageCode, so the order of
                    // these calls matters.
                    resolveLocale(langCode);
                    dialog.dismiss();
                    applyLocale(languageCode);
                }
            }
        });
    }

    public void showNetworkErrorDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("通信電波の良い場所で再度お試し下さい");
        builder.setPositiveButton("OK",null);
        builder.show();
    }

    public void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(resources.getString(R.string.error_title));
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    /*
     * 連携先URLに会員パラメータ(members)を付加する
     */
    public String appendMembersParam(String strUrl){

        boolean blnIsMembersParam	= false;

        try {
            if((appSettings.urlMarkers != null)){

                int intLength = appSettings.urlMarkers.length();

                // The first matching marker is enough; any JSONException while reading the array
                // leaves the flag as found so far.
                for(int i = 0; i < intLength; i++){
                    if(strUrl.contains(appSettings.urlMarkers.getString(i))){
                        blnIsMembersParam = true;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
        }

        // Each marker must be non-null, since String.contains throws NullPointerException on a
        // null argument.
        if(!userInfo.getUserId().isEmpty() && (strUrl.contains(primaryUrlMarker) || strUrl.contains(secondaryUrlMarker)
                || strUrl.contains(tertiaryUrlMarker) || blnIsMembersParam ==true)){
            membersLinkOpened = true;
            // The member id is zero-padded to seven digits, e.g. "42" becomes "0000042";
            // Integer.valueOf throws NumberFormatException if the id is not a plain integer.
            String s = String.format("%1$07d", Integer.valueOf(userInfo.getUserId()));
            // The "&members" check keeps the parameter from being appended twice when the URL
            // already carries it after other query parameters.
            if (strUrl.contains("?") && ! strUrl.contains("&members")){
                strUrl += "&members=" + s;
            }
            else if (! strUrl.contains("?") && ! strUrl.contains("?members")){
                strUrl += "?members=" + s;
            }
        }
        return strUrl;
    }


    /**
     * 位置情報を更新
     */
    public void updateLocation() {
        // On first use the provider is created and an initial fix taken; later calls retry only
        // while no location has been obtained.
        if (locationProvider == null) {
            locationProvider = new LocationService(getApplicationContext());
            lastLocation = locationProvider.acquireLocation();
        }
        if (lastLocation == null) {
            lastLocation = locationProvider.acquireLocation();
        }
        //座標を取得して記録しておく
        if (lastLocation != null) {
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
        }
    }


    //アプリの設定を再読み込み
    public void reloadAppData() {
        // appId is taken from loadedAppSettings before the flags are reset and managers released, so
        // the refresh uses the new id.
        appId = String.valueOf(loadedAppSettings.getAppId());
        /* フラグ状態の初期化 */
        settingsApplied    = false;
        dataLoaded         = true;
        releaseManagers();
        initParts();

    }



    public  void selectItem(String shopCode) {
        Gson gson = new Gson();
        shopArray   = new JSONArray();
        int nextId = SessionPrefs.getInstance(appContext).getId();
        String model_json = null;
        String tmpArrList = SessionPrefs.getInstance(appContext).getArrayShop();
        Gson gsonConfig = new Gson();
        // Gson returns null for a null or empty string, which is replaced by an empty list so the
        // loop below always runs safely.
        ArrayList<ShopAppList> slots = gsonConfig.fromJson(tmpArrList, new TypeToken<List<ShopAppList>>(){}.getType());
        if (slots == null || slots.size() == 0) {
            slots = new ArrayList<ShopAppList>();
        }
        ShopAppList checkshop = null;

        for (ShopAppList item : slots) {
            if (item.getShopCode().equals(shopCode)) {
                checkshop = item;
                break;
            }
        }
        ShopAppList shop = null;
        // A new sequence number is taken only for a shop not yet stored, so repeated selection of
        // the same shop neither renumbers it nor adds it twice.
        if (checkshop == null) {
            for(ShopAppList shops : shopCodeAppList.getList()){
                if(shops.getShopCode().equals(shopCode)) {
                    shop = shops;
                    shops.setTotal(nextId);
                    SessionPrefs.getInstance(appContext).setId(nextId + 1);
                    break;
                }
            }
        }


        if (shop != null) {
            model_json = gson.toJson(shop);
            try {
                // A stored list that is empty or the literal "null" is treated as no list, so the
                // new shop becomes the only entry.
                if (tmpArrList.length() != 0 && !tmpArrList.equals("null")) {
                    shopArray = new JSONArray(tmpArrList);
                }
                shopArray.put(new JSONObject(model_json));
            } catch (JSONException e) {
            }

            // beaconList is rebuilt from the stored list plus the new shop; when the shop was
            // already stored or unknown, beaconList keeps its previous value.
            registeredShopApps = new Gson().fromJson(shopArray.toString(), new TypeToken<List<ShopAppList>>() {
            }.getType());
        }
    }

    public jp.gartador.bacchus.model.AppSettings loadAppSetting(String appId) {
        String filename = cacheDirPath + "/app_setting_" + appId + ".dat";
        String configKey = AppConfig.getInstance().getConfigKey();
        String configIv = AppConfig.getInstance().getConfigIv();

        try {
            byte[] bytes = CryptoUtils.decryptFile(configKey, configIv, filename);
            decryptedSettingsJson = new String(bytes, "UTF-8");

            JSONObject jsonObject = new JSONObject(decryptedSettingsJson);
            // JSONオブジェクトをAppConfig2オブジェクトに変換
            if (appSettings != null) {
                appSettings.fromJson(jsonObject);
            }
            // The decrypted cache file is deleted only after it parsed; on any listed failure it
            // stays on disk and the current appSettings is returned unchanged.
            deleteFilePath(filename);
        } catch (IOException | NullPointerException | NoSuchAlgorithmException | NoSuchPaddingException |
                 InvalidKeyException | JSONException e) {
        }
        return appSettings;
    }

    public void startSettingsLoad(){
        // Three link states share one path: the app id comes from cachedDetails when exactly one
        // shop is cached, or from the container app when none are.
        if(isOmiseSearchContainer == true || isOfuroSearchContainer == true || isBikeShopSearchContainer == true ){
            if(cachedDetails!= null && cachedDetails.size() > 0){
                // With two or more cached shops, appId keeps whatever value it already had.
                if(cachedDetails.size()==1) {
                    appId = String.valueOf(cachedDetails.get(0).getAppId());
                }
            }else{
                appId = AppConfig.getInstance().getContainerAppId();
            }
            // An app id passed in the launching intent overrides the one chosen above, and the
            // one-shot flag is cleared so it applies to a single load only.
            if (SessionPrefs.getInstance(appContext).isOpenAppIdOmise()) {
                Bundle extras=getIntent().getExtras();
                if (extras != null && extras.containsKey("app_id")) {
                    appId=getIntent().getExtras().getString("app_id");
                }
                appIdFromIntent = true;
                SessionPrefs.getInstance(appContext).setOpenAppIdOmise(false);
            }
            new FileDownloadTask().execute(appId, "app_setting", "app_customize");
            if (isBikeShopSearchContainer == true) {
                // The shop database is downloaded only for the database-checked state here, but
                // always in the beacon branch below.
                new ShopDatabaseDownloadTask().execute();
            }
        } else if(isAppleCarContainer == true){
            if(registeredAppleCarShops !=null && registeredAppleCarShops.size() > 0){
                if(registeredAppleCarShops.size()==1) {
                    appId = String.valueOf(registeredAppleCarShops.get(0).getAppId());
                }
            }else{
                appId = AppConfig.getInstance().getContainerAppId();
            }
            if (SessionPrefs.getInstance(appContext).isOpenAppIdOmise()) {
                Bundle extras=getIntent().getExtras();
                if (extras != null && extras.containsKey("app_id")) {
                    appId=getIntent().getExtras().getString("app_id");
                }
                appIdFromIntent = true;
                SessionPrefs.getInstance(appContext).setOpenAppIdOmise(false);
            }
            new FileDownloadTask().execute(appId, "app_setting", "app_customize");
            new ShopDatabaseDownloadTask().execute();
        }else {
            // beaconList is a List, so comparing it with "" is never true; only the null check
            // decides this branch.
            if (registeredShopApps != null && !registeredShopApps.equals("")) {
                if (registeredShopApps.size() == 1) {
                    // This branch reads getId rather than getAppId, unlike the two branches above.
                    appId = String.valueOf(registeredShopApps.get(0).getId());
                }
            } else {
                appId = AppConfig.getInstance().getContainerAppId();
            }
            if (SessionPrefs.getInstance(appContext).isOpenAppIdOmise()) {
                Bundle extras = getIntent().getExtras();
                if (extras != null && extras.containsKey("app_id")) {
                    appId = getIntent().getExtras().getString("app_id");
                }
                appIdFromIntent = true;
                SessionPrefs.getInstance(appContext).setOpenAppIdOmise(false);
            }
            new FileDownloadTask().execute(appId, "app_setting", "app_customize");
        }
    }

    public jp.gartador.bacchus.model.DisplayStyle loadAppCustomize(String appId) {
        String filename = cacheDirPath + "/app_customize_" + appId + ".dat";

        File dataFile = new File(filename);
        if (dataFile.exists()) {

            String configKey = AppConfig.getInstance().getConfigKey();
            String configIv = AppConfig.getInstance().getConfigIv();

            try {
                byte[] bytes = CryptoUtils.decryptFile(configKey, configIv, filename);
                decryptedSettingsJson = new String(bytes, "UTF-8");

                JSONObject jsonObject = new JSONObject(decryptedSettingsJson);
                // JSONオブジェクトをDisplayStyleオブジェクトに変換
                if (appCustomizeSettings != null) {
                    appCustomizeSettings.load(jsonObject);
                }
                // As with app settings, the file is removed only after a successful parse, and a
                // missing file leaves appCustomizeSettings untouched.
                deleteFilePath(filename);
            } catch (IOException | NullPointerException | NoSuchAlgorithmException | NoSuchPaddingException |
                     InvalidKeyException | JSONException e) {
            }
        }
        return appCustomizeSettings;
    }

    public void fetchMemberStatus() {
        if(isContainerApp == true) {
                if(isOmiseSearchContainer == true || isOfuroSearchContainer == true || isBikeShopSearchContainer == true ){
                    String tmpArrList = SessionPrefs.getInstance(appContext).getArrayShop();
                    Gson gson = new Gson();
                    ArrayList<DemoShopRecord> slots = gson.fromJson(tmpArrList, new TypeToken<List<DemoShopRecord>>(){}.getType());

                    //tmpJsonObjectの作成
                    JSONObject tmpJsonObject = new JSONObject();
                    List<Integer> sitesAppId = new ArrayList<Integer>();
                    //ショップサイトの会員情報取得
                    if(slots!=null && slots.size()>0){
                        for (DemoShopRecord shopAppList : slots) {
                            // indexOf with an Integer argument matches by value, so each app id is
                            // queried once even when several shops share it.
                            int check = sitesAppId.indexOf(shopAppList.getAppId());
                            if(check ==-1){
                                sitesAppId.add(shopAppList.getAppId());
                                //会員IDをキーとしてセット
                                String memberId = SessionPrefs.getInstance(appContext).getUserId(String.valueOf(shopAppList.getAppId()));
                                try {
                                    // Member ids are JSON keys, so two shops mapping to the same
                                    // member id collapse into one entry.
                                    tmpJsonObject.put(memberId, "");
                                } catch (JSONException ex) {

                                }
                            }
                        }
                        PaymentTask paymentTask = new PaymentTask();
                        // The second argument is the number of distinct app ids, which can be
                        // smaller than the number of stored shops.
                        paymentTask.execute(String.valueOf(tmpJsonObject), String.valueOf(sitesAppId.size()));

                    }
                }else if(isAppleCarContainer == true){
                    String tmpArrList = SessionPrefs.getInstance(appContext).getArrayShop();
                    Gson gson = new Gson();
                    ArrayList<ShopRecord> slots = gson.fromJson(tmpArrList, new TypeToken<List<ShopRecord>>(){}.getType());

                    //tmpJsonObjectの作成
                    JSONObject tmpJsonObject = new JSONObject();
                    List<Integer> sitesAppId = new ArrayList<Integer>();
                    //ショップサイトの会員情報取得
                    if(slots!=null && slots.size()>0){
                        for (ShopRecord shopRecord : slots) {
                            int check = sitesAppId.indexOf(shopRecord.getAppId());
                            if(check ==-1){
                                sitesAppId.add(shopRecord.getAppId());
                                //会員IDをキーとしてセット
                                String memberId = SessionPrefs.getInstance(appContext).getUserId(String.valueOf(shopRecord.getAppId()));
                                try {
                                    tmpJsonObject.put(memberId, "");
                                } catch (JSONException ex) {

                                }
                            }
                        }
                        PaymentTask paymentTask = new PaymentTask();
                        paymentTask.execute(String.valueOf(tmpJsonObject), String.valueOf(sitesAppId.size()));

                    }
                }else {
                    String tmpArrList = SessionPrefs.getInstance(appContext).getArrayShop();
                    Gson gson = new Gson();
                    ArrayList<ShopAppList> slots = gson.fromJson(tmpArrList, new TypeToken<List<ShopAppList>>(){}.getType());
                    //tmpJsonObjectの作成
                    JSONObject tmpJsonObject = new JSONObject();
                    //ショップサイトの会員情報取得
                    if(slots!=null && slots.size()>0){
                        for (ShopAppList shopAppList : slots) {
                            //会員IDをキーとしてセット
                            String memberId = SessionPrefs.getInstance(appContext).getUserId(String.valueOf(shopAppList.getId()));
                            try {
                                tmpJsonObject.put(memberId, "");
                            } catch (JSONException ex) {

                            }
                        }

                        PaymentTask paymentTask = new PaymentTask();
                        // Here every stored shop is counted, so the count can exceed the number of
                        // keys when member ids repeat.
                        paymentTask.execute(String.valueOf(tmpJsonObject), String.valueOf(slots.size()));

                    }
                }
        }else {
            // Without member linking only the current member is queried, with a fixed count of
            // one.
            String userIds = userInfo.getUserId();
            JSONObject tmpJsonObject = new JSONObject();
            try {
                tmpJsonObject.put(userIds, "");
            } catch (JSONException ex) {

            }
            PaymentTask paymentTask = new PaymentTask();
            paymentTask.execute(String.valueOf(tmpJsonObject), "1");


        }
    }

    public void fetchNewsAndTimeline() {
        String userId = userInfo.getUserId();
        // The member id is placed into JSON text unescaped; a quote or backslash in it makes
        // parsing fail, leaving tmpJsonObject null and the task receiving the string "null".
        String input = "{\"" + userId + "\":{\"news\" : true , \"timeline\" : true }}";
        JSONObject tmpJsonObject = null;
        try {
            tmpJsonObject = new JSONObject(input);
        } catch (JSONException ex) {

        }
        PaymentTask paymentTask = new PaymentTask();
        paymentTask.execute(String.valueOf(tmpJsonObject), "1");
    }

    public void fetchMemberFeature(String param) {
        String userId = userInfo.getUserId();
        // The same applies to param, which becomes a key inside the member's object with the value
        // true.
        String input = "{\"" + userId + "\":{\"" + param + "\": true}}";
        JSONObject tmpJsonObject = null;
        try {
            tmpJsonObject = new JSONObject(input);
        } catch (JSONException ex) {

        }
        PaymentTask paymentTask = new PaymentTask();
        paymentTask.execute(String.valueOf(tmpJsonObject), "1");
    }

    //ネットワーク接続をチェック
    public void checkNetworkConnection() {
        if (!CommonUtils.isNetworkConnected(this)) {
            showAlertDialogAndFinish(getResources().getString(R.string.dialog_error_title),
                    getResources().getString(R.string.communication_can_not_performed),
                    getResources().getString(R.string.dialog_button_close));
        }
    }

    public void sendJsonRequest(String jsonString) {
        String userId = userInfo.getUserId();

        JSONObject tmpJsonObject = null;
        try {
            tmpJsonObject = new JSONObject(jsonString);
        } catch (JSONException ex) {
        }
        PaymentTask paymentTask = new PaymentTask();
        // Unlike the other callers, no count is passed; a parse failure sends the string "null".
        paymentTask.execute(String.valueOf(tmpJsonObject));
    }

    /**
     * Builds the text of a road-service request from the current address form, contact form,
     * stored members and device details. roadServiceFragment, contactInfoForm, memberInfo and appSettings
     * must all be set before this is called.
     */
    public String buildInquiryBody() {
        String userNickname = "";
        // The name line uses only the first member. With no members it stays empty.
        if(memberCarData.members.size() > 0){
            userNickname = memberCarData.members.get(0).getName();
        }else{
            userNickname = "";
        }
        String mailBody = "アプリから、ロードサービス依頼が届きました。\n\n" +
                "下記の内容をご確認のうえ、ご対応お願いいたします。\n\n" +
                "----------------------------------\n" +
                "■依頼内容： " + SessionPrefs.getInstance(appContext).getZuttorideTitle() + "\n" +
                "■住所： " + roadServiceFragment.addressInput.getText().toString() + "\n" +
                "Google mapリンク : https://maps.google.com/maps?q="+roadServiceFragment.latitude+","+roadServiceFragment.longitude+"\n"
                +
                "■お名前： " + userNickname + "\n" +
                "■連絡先：" + roadServiceInputFragment.telInput.getText().toString() + "\n";
        String useremail = SessionPrefs.getInstance(appContext).getArrayUser();
        // split drops trailing empty strings, so "a,b," yields two entries, while an empty string
        // yields one blank entry and adds no member block.
        String[] splite = useremail.split(",");
        // Each comma-separated entry from getArrayUser() is matched by position to
        // memberCarData.members, so entry i describes member i. Blank entries are skipped, but the
        // list must hold at least as many members as there are entries, or get(i) throws. For
        // example, "a,,c" adds blocks for members 0 and 2.
        for(int i=0;i<splite.length;i++) {
            if (!splite[i].equals("")) {
                    mailBody = mailBody + "----------------------------------\n" +
                            "■会員番号  :" + memberCarData.members.get(i).getMemberCode() + "\n" +
                            "■プラン名  :" + memberCarData.members.get(i).getPlanName() + "\n" +
                            "■氏名  :   " + memberCarData.members.get(i).getName() + "\n" +
                            "■有効期限  :" + memberCarData.members.get(i).getExpiryYear() + "/" + memberCarData.members.get(i).getExpiryMonth()+ "/" + memberCarData.members.get(i).getExpiryDay() + "\n" +
                            "■車種   :  " + memberCarData.members.get(i).getCarModel() + "\n" +
                            "■ナンバー  :" + memberCarData.members.get(i).getPlateNumber() + "\n";
            }
        }
        mailBody = mailBody +
                "----------------------------------\n" +
                "機種OS： Android " + Build.VERSION.RELEASE + "\n" +
                "機種情報： " + Build.MODEL + "\n" +
                "モバイル会員番号：" + userInfo.getUserId() + "\n" +
                "アプリ名：" + appSettings.getAppName() + "\n" +
                "アプリバージョン：" + appVersion + "\n" +
                "----------------------------------";

        return mailBody;
    }

    public boolean isValidEmail(String mailAddress) {
        Pattern pattern = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
        return pattern.matcher(mailAddress).find();
    }

    public String buildRequestMailBody() {
        String userNickname = "";

        if (memberCarData.members.size() > 0){
            userNickname = memberCarData.members.get(0).getName();
        }else{
            userNickname= "";
        }
        // This body starts with its own subject and body headings, so the whole request can be
        // read as one block of text.
        String mailBody = "■件名\n【SAMPLE-SHOP】ロードサービス依頼\n\n";
        mailBody = mailBody +
                "■本文\nアプリから、ロードサービス依頼が届きました。\n\n" +
                "下記の内容をご確認のうえ、ご対応お願いいたします。\n\n" +
                "\n" +
                "----------------------------------\n" +
                "■依頼内容： " + SessionPrefs.getInstance(appContext).getZuttorideTitle() + "\n" +
                "■住所： " + roadServiceFragment.addressInput.getText().toString() + "\n" +
                "Google mapリンク : https://maps.google.com/maps?q="+roadServiceFragment.latitude+","+roadServiceFragment.longitude+"\n" +
                "■お名前： " + userNickname + "\n" +
                "■連絡先：" + roadServiceInputFragment.telInput.getText().toString() + "\n";
        String useremail = SessionPrefs.getInstance(appContext).getArrayUser();
        String[] splite = useremail.split(",");
        // Same positional rule as in buildInquiryBody: entry i of the split list picks member i,
        // and blank entries add no block.
        for(int i=0;i<splite.length;i++) {
            if (!splite[i].equals("")) {
                    // Unlike buildInquiryBody, this body uses getMemberCode() rather than
                    // getMemberNumber() for the member number line.
                    mailBody = mailBody + "----------------------------------\n" +
                            "■会員番号  :" + memberCarData.members.get(i).getMemberCode() + "\n" +
                            "■プラン名  :" + memberCarData.members.get(i).getPlanName() + "\n" +
                            "■氏名  :   " + memberCarData.members.get(i).getName() + "\n" +
                            "■有効期限  :" + memberCarData.members.get(i).getExpiryYear() + "/" + memberCarData.members.get(i).getExpiryMonth() + "/" + memberCarData.members.get(i).getExpiryDay() + "\n" +
                            "■車種   :  " + memberCarData.members.get(i).getCarModel() + "\n" +
                            "■ナンバー  :" + memberCarData.members.get(i).getPlateNumber() + "\n";
            }
        }
        mailBody = mailBody +
                "----------------------------------\n" +
                "機種OS： Android " + Build.VERSION.RELEASE + "\n" +
                "機種情報： " + Build.MODEL + "\n" +
                "モバイル会員番号：" + userInfo.getUserId() + "\n" +
                "アプリ名：" + appSettings.getAppName() + "\n" +
                "アプリバージョン：" + appVersion + "\n" +
                "----------------------------------";

        return mailBody;
    }

    // Firebase Analytics に現在の画面名を送る
    public void trackFirebaseScreen(String screenName) {
        // Null and empty names are not sent.
        if (screenName != null && !screenName.isEmpty()) {
            analytics.setCurrentScreen(this, screenName, null);
        }
    }

    // 会員カード取得（カープラス）
    public class CartPlusInfoTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";

            try{
                // Both values are URL-encoded, so reserved characters such as "&" or "=" in an id
                // cannot break the query string.
                String member_id = URLEncoder.encode(params[0], "UTF-8");
                String client_id = URLEncoder.encode(params[1], "UTF-8");

                String p1 = URLEncoder.encode("client_id", "UTF-8") + "=" + client_id;
                String p2 = URLEncoder.encode("member_id", "UTF-8") + "=" + member_id;
                // The card info is fetched with a GET, with both parameters appended to the
                // resource URL.
                String urls = resources.getString(R.string.get_cart_plus_info) + "?" + p1 + "&" + p2;


                // Connect to API server
                URL url = new URL(urls);
                URLConnection con = url.openConnection();

                // Get result
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuilder sb = new StringBuilder();

                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }

                result = sb.toString();

            }catch(IOException ex){
                // Any I/O failure becomes this fixed text. It is not JSON, so onPostExecute lands
                // in its JSONException branch and shows the error dialog.
                result = "error connect";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // A reply without a "code" key also throws JSONException and shows the same error
                // dialog.
                JSONObject json = new JSONObject(result);
                String code = json.getString("code");

                if(code.equals("200")){
                    cartPlusPointInfo.parse(json);

                    showProgress(false);

                    // The card fragment is created once and reused. An existing fragment is
                    // refreshed only while it is active, and it is pushed again in either case.
                    if(cartPlusInfoFragment == null) {
                        cartPlusInfoFragment = new jp.gartador.bacchus.fragment.point2.PointFragment();
                        cartPlusInfoFragment.setRootActivity(RootActivityImpl.this);
                    }else{
                        if(cartPlusInfoFragment.isRefreshScheduled){
                            cartPlusInfoFragment.updateViews();
                            showProgress(false);
                        }
                    }
                    showFragment(cartPlusInfoFragment,"fragment_details_cart_plus");

                }else{

                    // ログイン画面が既にある場合は何もしない
                    if(cartLoginFragment != null) {
                        return;
                    }else {
                        cartLoginFragment = new CartPlusLoginFragment();
                        cartLoginFragment.setRootActivity(RootActivityImpl.this);

                        showFragment(cartLoginFragment,"MOVE_LOGIN_CART_PLUS");
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                String title = getString(R.string.dialog_error_title);
                String body = getString(R.string.dialog_error_cart_plus);
                String okButton = getString(R.string.dialog_button_close);

                showAlertDialog(title, body, okButton);
            }
        }
    }

    // ユーザ認証（カープラス）
    public class CartPlusLoginTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";

            try{
                StringBuffer sb = new StringBuffer();

                // The four fields are sent in this order as a form-encoded POST body, each
                // URL-encoded.
                String mail_address = URLEncoder.encode(params[0], "UTF-8");
                String password = URLEncoder.encode(params[1], "UTF-8");
                String client_id = URLEncoder.encode(params[2], "UTF-8");
                String mobile_number = URLEncoder.encode(params[3], "UTF-8");

                sb.append(URLEncoder.encode("mail_address", "UTF-8") + "=" + mail_address)
                        .append("&" + URLEncoder.encode("password", "UTF-8") + "=" + password)
                        .append("&" + URLEncoder.encode("client_id", "UTF-8") + "=" + client_id)
                        .append("&" + URLEncoder.encode("mobile_number", "UTF-8") + "=" + mobile_number);

                String urls = resources.getString(R.string.get_cart_plus_login);

                // Connect to API server
                URL url = new URL(urls);
                URLConnection con = url.openConnection();
                // setDoOutput(true) makes the connection a POST, and it must come before
                // getOutputStream().
                con.setDoOutput(true);
                // flush() sends the body before the reply is read. Reading first would send a
                // request with no body.
                OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                wr.write(sb.toString());
                wr.flush();

                // Get result
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuilder sb2 = new StringBuilder();

                String line;
                while ((line = in.readLine()) != null) {
                    sb2.append(line);
                }

                result = sb2.toString();

            }catch(IOException ex){
                result = "error connect";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // The progress indicator is stopped before parsing, so it also stops when the
                // reply is not JSON.
                showProgress(false);    // Stop loading process

                JSONObject json = new JSONObject(result);
                String code = json.getString("code");
                String member_id = "";

                if(code.equals("200")){
                    JSONObject resultJson = json.getJSONObject("result");

                    //以下のブロックで存在しないキーを参照した場合にエラーが発生する

                    //トークンとカープラス会員番号（member_id)取得
                    member_id = resultJson.getString("token");
                    SessionPrefs.getInstance(appContext).setTokenCartPlus(appId, member_id);
                    // A missing or null member_id is stored nowhere and becomes "". The info
                    // request is then made with an empty member_id.
                    if(!resultJson.isNull("member_id")){
                        member_id = resultJson.getString("member_id");
                        // Cart type "2" stores the id under a separate key. Every other value uses
                        // the cart plus key.
                        if(appSettings.getCartType().equals("2")){
                            SessionPrefs.getInstance(appContext).setMemberIdCartJoy(appId, member_id);
                        }else{
                            SessionPrefs.getInstance(appContext).setMemberIdCartPlus(appId, member_id);
                        }
                    }else{
                        member_id = "";
                    }

                    //カードプラス会員カードを取得
                    new CartPlusInfoTask().execute(member_id, resources.getString(R.string.cliend_id));

                }else{
                    String title = "";
                    String body = "";
                    String okButton = "";
                    //201 の場合は専用のエラーメッセージを表示する
                    if (code.equals("201")){
                        title = getString(R.string.dialog_error_title);
                        if (appSettings.getCartType().equals("2")) {
                            body = getString(R.string.error_201_cart_joy);
                        }else {
                            body = getString(R.string.error_201_cart_plus);
                        }
                        okButton = getString(R.string.dialog_button_close);
                        showAlertDialog(title, body, okButton);
                    } else if (code.equals("202")) {
                        title = getString(R.string.dialog_error_title);
                        body = getString(R.string.error_202_cart_plus);
                        okButton = getString(R.string.dialog_button_close);

                        showAlertDialog(title, body, okButton);
                    } else {
                        // API response error
                        title = getString(R.string.dialog_error_title);
                        body = getString(R.string.dialog_error_cart_plus);
                        okButton = getString(R.string.dialog_button_close);

                        showAlertDialog(title, body, okButton);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                String title = getString(R.string.dialog_error_title);
                String body = getString(R.string.dialog_error_cart_plus);
                String okButton = getString(R.string.dialog_button_close);

                showAlertDialog(title, body, okButton);
            }
        }
    }

    // ポイントユニバ会員情報取得
    public class PointUnivaTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";

            try{
                StringBuffer sb = new StringBuffer();

                String p1 = URLEncoder.encode(params[0], "UTF-8");
                String p2 = URLEncoder.encode(params[1], "UTF-8");

                // The body is client_id then member_id. params[0] must be the client id and
                // params[1] the member id, which is the reverse of CartPlusInfoTask's argument
                // order.
                sb.append(URLEncoder.encode("client_id", "UTF-8") + "=" + p1)
                        .append("&" + URLEncoder.encode("member_id", "UTF-8") + "=" + p2);

                String urls=AppConfig.getInstance().getPointServiceUrl();


                // Connect to API server
                URL url = new URL(urls);
                URLConnection con = url.openConnection();
                con.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                wr.write(sb.toString());
                wr.flush();

                // Get result
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuilder sb2 = new StringBuilder();

                String line;
                while ((line = in.readLine()) != null) {
                    sb2.append(line);
                }

                result = sb2.toString();

            }catch(IOException ex){
                result = "error connect";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject json = new JSONObject(result);
                String code = json.getString("code");

                if(code.equals("200")){
                    // Only a 200 reply is parsed into univaPointInfo. The detail fragment is
                    // created once, refreshed while active, and pushed again.
                    univaPointInfo.parse(json);

                    showProgress(false);

                    if(pointUnivaDetailFragment == null) {
                        pointUnivaDetailFragment = new PointUnivaDetailFragment();
                        pointUnivaDetailFragment.setRootActivity(RootActivityImpl.this);
                    }else{
                        if(pointUnivaDetailFragment.refreshPending ){
                            pointUnivaDetailFragment.refreshPointViews();
                            showProgress(false);

                        }
                    }
                    showFragment(pointUnivaDetailFragment,"fragment_point_univa_detail");

                }else{
                    // Any non-200 reply clears the stored id, so the next run starts without one.
                    SessionPrefs.getInstance(appContext).setIdPointUniva(appId, "");
                    // The entry screen is pushed only when it has not been created yet, and
                    // detailsOpen is reset only then.
                    if(pointUnivaFragment == null) {
                        pointUnivaFragment = new PointUnivaFragment();
                        pointUnivaFragment.setRootActivity(RootActivityImpl.this);
                        showFragment(pointUnivaFragment,"MOVE_POINT_UNIVA");
                        detailsOpen = false;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                String title = getString(R.string.dialog_error_title);
                String body = getString(R.string.dialog_error_univa);
                String okButton = getString(R.string.dialog_button_close);

                showAlertDialog(title, body, okButton);
            }
        }
    }

    public class LoginTask2 extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... data) {
            try {
                // This builds a form-encoded body from the first four arguments in this order:
                // mail address, password, client id, mobile number. Fewer than four arguments
                // throws ArrayIndexOutOfBoundsException.
                String formBody = new StringBuffer().append(URLEncoder.encode("mail_address", "UTF-8") + "=" + URLEncoder.encode(data[0], "UTF-8")).append("&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(data[1], "UTF-8")).append("&" + URLEncoder.encode("client_id", "UTF-8") + "=" + URLEncoder.encode(data[2], "UTF-8")).append("&" + URLEncoder.encode("mobile_number", "UTF-8") + "=" + URLEncoder.encode(data[3], "UTF-8")).toString();
                URLConnection conn = new URL(AppConfig.getInstance().getUserLoginUrl()).openConnection();
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(formBody);
                wr.flush();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        return sb.toString();
                    }
                    sb.append(line);
                }
            } catch (IOException e) {
                // A network failure returns the literal "error connect". That string is not JSON,
                // so onPostExecute falls into its JSONException branch and shows the generic
                // error.
                return "error connect";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                RootActivityImpl.this.showProgress(false);
                // The response body is parsed twice, once for "code" and again for "result".
                String code = new JSONObject(result).getString("code");
                if (code.equals("200")) {
                    Bundle bParams;
                    JSONObject resultObject = new JSONObject(result).getJSONObject("result");
                    // The token is stored before user_info is checked. When user_info is null,
                    // idUser stays "" and is still passed to PointUnivaTask.
                    SessionPrefs.getInstance(RootActivityImpl.this.appContext).setTokenUniva(RootActivityImpl.this.appId, resultObject.getString("univa_token"));
                    String idUser = "";
                    if (!resultObject.isNull("user_info")) {
                        JSONObject userInfoJson = resultObject.getJSONObject("user_info");
                        idUser = userInfoJson.getString("id");
                        SessionPrefs.getInstance(RootActivityImpl.this.appContext).setIdPointUniva(RootActivityImpl.this.appId, idUser);
                    }
                    // If details were open, the saved review text is logged as a move_web event
                    // and the flag is cleared. Otherwise the point lookup runs instead.
                    if (RootActivityImpl.this.detailsOpen) {
                        bParams = new Bundle();
                        bParams.putString("MOVE_URL", RootActivityImpl.this.footerMenuItem3Url);
                        RootActivityImpl.this.logEvent("RootActivity", "move_web", bParams);
                        RootActivityImpl.this.detailsOpen = false;
                    } else {
                        PointUnivaTask task = new PointUnivaTask();
                        task.execute(new String[]{AppConfig.getInstance().getPointServiceClientId(), idUser});
                    }
                } else if (code.equals("201")) {
                    RootActivityImpl.this.showAlertDialog(RootActivityImpl.this.getString(R.string.dialog_error_title), RootActivityImpl.this.getString(R.string.error_201_univa), RootActivityImpl.this.getString(R.string.dialog_button_close));
                } else if (code.equals("202")) {
                    RootActivityImpl.this.showAlertDialog(RootActivityImpl.this.getString(R.string.dialog_error_title), RootActivityImpl.this.getString(R.string.error_202_univa), RootActivityImpl.this.getString(R.string.dialog_button_close));
                } else {
                    RootActivityImpl.this.showAlertDialog(RootActivityImpl.this.getString(R.string.dialog_error_title), RootActivityImpl.this.getString(R.string.dialog_error_univa), RootActivityImpl.this.getString(R.string.dialog_button_close));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                RootActivityImpl.this.showAlertDialog(RootActivityImpl.this.getString(R.string.dialog_error_title), RootActivityImpl.this.getString(R.string.dialog_error_univa), RootActivityImpl.this.getString(R.string.dialog_button_close));
            }
        }
    }

    class ShopDatabaseDownloadTask extends AsyncTask<Void, Integer, File> {
        private ProgressDialog progressDialog;

        ShopDatabaseDownloadTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = new ProgressDialog(RootActivityImpl.this);
            this.progressDialog.setMessage(RootActivityImpl.this.getResources().getString(R.string.app_search_update_database_text));
            this.progressDialog.setMax(100);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setCancelable(false);
        }

        @Override
        protected File doInBackground(Void... params) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            File file = null;
            try {
                String userId = AppConfig.getInstance().getUserId();
                String userPass = AppConfig.getInstance().getUserPass();
                String url = AppConfig.getInstance().getBaseUrl() + RootActivityImpl.this.getResources().getString(R.string.csv_url);
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("GET");
                // The Basic credentials are userId:userPass encoded in Base64. Flag 2 is
                // Base64.NO_WRAP, which keeps the header on a single line.
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((userId + ":" + userPass).getBytes(), 2));
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setDoInput(true);
                // setDoOutput(true) is set even though this is a GET with no body written.
                connection.setDoOutput(true);
                input = connection.getInputStream();
                // The file goes under the static cacheDirPath. If that path was never set, the
                // file path becomes "null/shop_db.csv".
                String filePath = RootActivityImpl.cacheDirPath + "/shop_db.csv";
                output = new FileOutputStream(filePath);
                long total = (long) connection.getContentLength();
                long count = 0;
                byte[] data = new byte[1024];
                while (true) {
                    int read = input.read(data);
                    if (read == -1) {
                        break;
                    }
                    count += (long) read;
                    // Progress is count * 100 / total; with 512 of 2048 bytes read that is 25. If
                    // the server sends no Content-Length, getContentLength() returns -1 and the
                    // value comes out negative.
                    publishProgress(new Integer[]{Integer.valueOf((int) ((100L * count) / total))});
                    output.write(data, 0, read);
                }
                input.close();
                output.close();
                file = new File(filePath);
            } catch (IOException e) {
                // a failed download yields null, which makes onPostExecute start again
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return file;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            this.progressDialog.setProgress(values[0].intValue());
        }

        @Override
        protected void onPostExecute(File downloadFile) {
            super.onPostExecute(downloadFile);
            if (downloadFile != null) {
                RootActivityImpl.this.importCsvFile(downloadFile);
                // The follow-up steps run only when startSettingsLoad did not start this download
                // itself (isBikeShopSearchContainer and isAppleCarContainer). The CSV is imported on every download.
                if (!RootActivityImpl.this.isBikeShopSearchContainer && !RootActivityImpl.this.isAppleCarContainer) {
                    // Favorites are saved before startSettingsLoad runs, and only when the
                    // isUpdateOmise flag is set.
                    if (SessionPrefs.getInstance(RootActivityImpl.this.getApplicationContext()).isUpdateOmise()) {
                        RootActivityImpl.this.saveFavorites();
                    }
                    RootActivityImpl.this.startSettingsLoad();
                }
                // The dialog is dismissed only when a download succeeds. onPreExecute never shows
                // it here, so this branch does nothing unless other code shows it.
                if (this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                    return;
                }
                return;
            }
            // A null file means the download threw, and a fresh task is started at once. The retry
            // has no limit and no delay, so an unreachable server keeps it looping.
            new ShopDatabaseDownloadTask().execute(new Void[0]);
        }
    }

    public class HttpPostTask extends AsyncTask<String, Void, String> {
        private String url ="";
        private String body;
        HttpPostTask(String url, String body) {
            this.url = url;
            this.body = body;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            RootActivityImpl.this.showProgress( true );
        }
        @Override
        protected String doInBackground(String... data) {
            URL url = null;
            HttpsURLConnection conn = null;
            StringBuilder sb = null;
            String result = "";
            try {
                url = new URL(new String(this.url));
                conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                String userId = AppConfig.getInstance().getUserId();
                String userPass = AppConfig.getInstance().getUserPass();


                conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((userId+":"+userPass).getBytes(), Base64.NO_WRAP));
                // The language header is read from SessionPrefs for the current appId.
                conn.setRequestProperty("language", SessionPrefs.getInstance(getApplicationContext()).getLanguage(appId));
                // The extra auth headers are added after Basic auth, so any header PalletXmlLoader
                // sets with the same name overrides the earlier one.
                PalletXmlLoader.setAuthHeaders(RootActivityImpl.this , conn);
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setUseCaches(true);
                //パラメータ
                if(!this.body.isEmpty()&&!this.body.equals("")) {
                    OutputStream os = conn.getOutputStream();
                    os.write(this.body.getBytes());
                    os.flush();
                    os.close();
                }
                InputStream is = conn.getInputStream();
                // getContentLength() is only a capacity hint. A value of -1, meaning the length is
                // unknown, leaves the capacity unchanged.
                int bufLen = conn.getContentLength();
                InputStreamReader isr = new InputStreamReader(is);
                sb = new StringBuilder();
                sb.ensureCapacity(bufLen);
                char[] buf = new char[1024];
                while (true) {
                    int num = isr.read(buf);
                    if (num < 0) {
                        break;
                    }
                    sb.append(buf, 0, num);
                }
                is.close();
            } catch (SocketTimeoutException e) {
                // a timeout discards whatever was read
                sb = null;
            } catch (MalformedURLException e) {
                // keeps whatever was read so far
            } catch (IOException e) {
                // keeps whatever was read so far
            } catch (OutOfMemoryError e) {
                // Running out of memory while buffering the response ends the whole process
                // instead of returning.
                System.exit(-1);
            } finally {
                if (sb != null) {
                    sb.trimToSize();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // A null or empty buffer leaves result as "" rather than null. The caller therefore
            // always receives a non-null string.
            if (sb != null && sb.length() != 0) {
                result = sb.toString();
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The response is delivered under the fixed key "DO_MYCAR_UPDATE_LIST_END", whatever
            // URL was posted to, and the original body is passed along as the extra argument.
            RootActivityImpl.this.dispatchRequest("DO_MYCAR_UPDATE_LIST_END", result, (Object) this.body);

        }
    }

    /**
     * Posts car_no and phone_no as a form body to loginUrl. onPostExecute hands the raw response
     * and the original parameters to doAction, using the refresh variant when setRefreshMode(true)
     * was called.
     */
    public class LoginTask extends AsyncTask<String, Void, String> {
        private String loginUrl = "";
        private JSONObject loginParams ;
        private boolean refreshing = false;
        LoginTask(String url, JSONObject params) {
            this.loginUrl = url;
            this.loginParams = params;
        }

        // ログイン処理のリフレッシュの場合
        public LoginTask setRefreshMode(boolean refreshFlag){
            // Returns this so the mode can be set in the same expression that creates and runs the
            // task.
            refreshing = refreshFlag;
            return this;
        }

        @Override
        protected String doInBackground(String... strings) {

            URL url = null;
            HttpsURLConnection urlConnection = null;
            StringBuilder outputStringBuilder = null;
            InputStream in = null;

            try {
                url = new URL(loginUrl);
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");

                // NO_WRAP keeps the Base64 text on one line. A line break inside an HTTP header
                // value would corrupt the Authorization header.
                String basicAuth = "Basic " + Base64.encodeToString((AppConfig.getInstance().getUserId() + ":" + AppConfig.getInstance().getUserPass()).getBytes(), Base64.NO_WRAP);
                urlConnection.setRequestProperty("Authorization", basicAuth);
                // The language header is read per appId from SessionPrefs, so each app id can send
                // a different language.
                urlConnection.setRequestProperty("language", SessionPrefs.getInstance(getApplicationContext()).getLanguage(appId));
                // Extra authentication headers are added after the fixed ones. If they use the
                // same names, they replace the earlier values.
                PalletXmlLoader.setAuthHeaders(RootActivityImpl.this, urlConnection);

                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setUseCaches(true);

                // リクエストのボディ設定
                String output = "&car_no=" + URLEncoder.encode(loginParams.getString("car_no"), "UTF-8") + "&phone_no=" + URLEncoder.encode(loginParams.getString("phone_no"), "UTF-8");

                if (!output.isEmpty() && !output.equals("")) {
                    // The body must be written and closed before getInputStream(), because reading
                    // the response ends the request phase of the connection.
                    OutputStream os = urlConnection.getOutputStream();
                    os.write(output.getBytes());
                    os.flush();
                    os.close();
                }

                in = urlConnection.getInputStream();
                InputStreamReader isw = new InputStreamReader(in);

                outputStringBuilder = new StringBuilder();
                // for speed-up
                outputStringBuilder.ensureCapacity(urlConnection.getContentLength());

                int len = 0;
                char[] buffer = new char[1024];
                // read() returns -1 at end of stream, so ">= 0" keeps reading through any
                // zero-length reads. Only the first len chars of the buffer are appended, because
                // a short read leaves old data in the rest of it.
                while ((len = isw.read(buffer)) >= 0) {
                    outputStringBuilder.append(buffer, 0, len);
                }
                in.close();

            } catch (SocketTimeoutException e) {
            } catch (MalformedURLException error) {
            } catch (IOException error) {
            } catch (OutOfMemoryError error) {
                // An OutOfMemoryError while reading the response ends the whole process instead of
                // returning a partial body.
                System.exit(-1);
            }catch (JSONException jsone) {
                jsone.printStackTrace();
            } finally {

                if (outputStringBuilder != null) {
                    // メモリ開放
                    outputStringBuilder.trimToSize();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }


            // Every failure path (timeout, bad URL, I/O or JSON error) leaves the builder null or
            // empty, so the caller always gets "" and never null. Result handlers must treat "" as
            // "no response".
            if (outputStringBuilder == null || outputStringBuilder.length() == 0) {
                return "";
            }

            return outputStringBuilder.toString();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // ログイン終了後のアクション実行
            if(!refreshing)
                dispatchRequest("DO_MYCAR_LOGIN_END" , result,loginParams);
            else
                dispatchRequest("DO_MYCAR_LOGIN_END_REFRESH" , result,loginParams);

        }
    }

    // 車両情報取得通信の非同期処理クラス
    public class CarInfoTask extends AsyncTask<String, Void, String> {
        private String requestType = "";
        private JSONObject carInfoParams;

        CarInfoTask(String process) {
            this.requestType = process;
        }


        @Override
        protected String doInBackground(String... args) {

            URL url = null;
            HttpsURLConnection urlConnection = null;
            StringBuilder outputStringBuilder = null;
            InputStream in = null;

            try {
                url = new URL(args[0]);
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");

                String basicAuth = "Basic " + Base64.encodeToString((AppConfig.getInstance().getUserId() + ":" + AppConfig.getInstance().getUserPass()).getBytes(), Base64.NO_WRAP);
                urlConnection.setRequestProperty("Authorization", basicAuth);
                urlConnection.setRequestProperty("language", SessionPrefs.getInstance(getApplicationContext()).getLanguage(appId));
                PalletXmlLoader.setAuthHeaders(RootActivityImpl.this, urlConnection);

                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setUseCaches(true);

                // args[0] is the URL and args[1] a JSON string. If args[1] does not parse, the
                // JSONException is thrown before any request is sent, carInfoParams stays null,
                // and the task returns "".
                carInfoParams = new JSONObject(args[1]);


                in = urlConnection.getInputStream();
                InputStreamReader isw = new InputStreamReader(in);

                outputStringBuilder = new StringBuilder();
                // for speed-up
                outputStringBuilder.ensureCapacity(urlConnection.getContentLength());

                int len = 0;
                char[] buffer = new char[1024];
                while ((len = isw.read(buffer)) >= 0) {
                    outputStringBuilder.append(buffer, 0, len);
                }
                in.close();

            } catch (SocketTimeoutException e) {
            } catch (MalformedURLException error) {
            } catch (IOException error) {
            } catch (OutOfMemoryError error) {
                System.exit(-1);
            } catch (JSONException jsone) {
                jsone.printStackTrace();
            } finally {

                if (outputStringBuilder != null) {
                    // メモリ開放
                    outputStringBuilder.trimToSize();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            if (outputStringBuilder == null || outputStringBuilder.length() == 0) {
                return "";
            }

            return outputStringBuilder.toString();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // 通信終了後のアクション実行
            if (requestType.equals("GET_INFO_CAR")) {
                // Only these three request types lead to an action. Any other value finishes
                // silently, with no message or follow-up action.
                dispatchRequest("MYCAR_GET_INFO_CAR_END", result,carInfoParams);
            }
            else if (requestType.equals("GET_INFO_CAR_UPDATE")) {
                // Processing after data update
                showMessage("MYCAR_GET_INFO_CAR_UPDATE_END", result);
            }
            else if (requestType.equals("GET_INFO_CAR_REFRESH_UPDATE")) {
                // Processing after refresh
                showMessage("MYCAR_GET_INFO_CAR_REFRESH_END", result);
            }

        }
    }


    /**
     * args[0] is the JSON request body and args[1] a decimal integer passed to parseResources. Any
     * exception, including a non-numeric args[1], is swallowed, and null is always returned.
     */
    public class PaymentTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... args) {
            String tempBasicAuth = "";
            try {
                tempBasicAuth = android.util.Base64.encodeToString((AppConfig.getInstance().getUserId() + ":" + AppConfig.getInstance().getUserPass()).getBytes(), Base64.NO_WRAP);

                MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                OkHttpClient client = new OkHttpClient();

                // The unread-items URL is built by joining the base URL and the path with no
                // separator, so one of the two configured values must supply the slash.
                String url = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getUserUnreadUrl();
                String payToken = SessionPrefs.getInstance(RootActivityImpl.this).getAppToken(appId);
                String payUserId = SessionPrefs.getInstance(RootActivityImpl.this).getUserId(appId);
                String bacchusHeader = "Basic " + tempBasicAuth;
                RequestBody body = RequestBody.create(JSON, args[0]);

                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("authorization" , bacchusHeader)
                        .addHeader("content-type" , "application/json")
                        .addHeader("language", SessionPrefs.getInstance(appContext).getLanguage(appId))
                        .addHeader("x-omise-app-access-token", payToken)
                        .addHeader("x-omise-app-users-id", payUserId)
                        .post(body)
                        .build();
                okhttp3.Response response = client.newCall(request).execute();
                JSONObject paymentJSON = null;
                // The response body is parsed as XML and converted to JSON before it is passed to
                // parseResources.
                paymentJSON = XML.toJSONObject(response.body().string());

                // userResource is static and shared by every activity instance. It is cleared
                // first so the parse replaces its children instead of adding to them.
                userResource.clearChildren();
                userResource.parseResources(paymentJSON, Integer.parseInt(args[1]));

            }catch(Exception e){}

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The flag is false while the task runs. onPostExecute sets it back to true even when
            // the request or the parse failed.
            resourceLoaded = false ;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            resourceLoaded = true ;
            Handler handler = new Handler();
            // Fragments are refreshed 200 ms after completion, not immediately. The isFinishing()
            // check skips the refresh if the activity is closing by then.
            handler.postDelayed( new Runnable() {
                @Override
                public void run() {
                    if(isFinishing()){
                        return;
                    }
                    refreshFragments();
                }

            }, 200);
        }
    }

	/**
	 * Rejects any zip entry whose canonical path would land outside destinationPath, such as a
	 * name containing "../", and it does so before anything is written. Because every header is
	 * checked first, one bad entry means no file from the archive is extracted. When
	 * destinationPath is null the check is skipped and the call goes straight to extractAll.
	 */
	private static void extractAllWithin(ZipFile zip, String destinationPath) throws ZipException {
		if (destinationPath != null) {
			File base = new File(destinationPath);
			try {
				String basePath = base.getCanonicalPath();
				for (Object header : zip.getFileHeaders()) {
					String name = ((FileHeader) header).getFileName();
					String target = new File(base, name).getCanonicalPath();
					// Appending the separator stops a sibling directory that shares the prefix
					// from passing, so "/data/app2" is not accepted under the base "/data/app".
					// The entry that resolves to the base itself is allowed.
					if (!target.equals(basePath) && !target.startsWith(basePath + File.separator)) {
						throw new ZipException("invalid entry: " + name);
					}
				}
			} catch (IOException e) {
				// A failure to canonicalise a path is rethrown as a ZipException, so callers only
				// ever have to catch that one type.
				throw new ZipException(e);
			}
		}
		zip.extractAll(destinationPath);
	}

	public class ThemeDownloadTask extends AsyncTask<String, Integer, String> {
		/**
		 * requestParams[0] is the apps id, and each later element is the file prefix to fetch. A
		 * file is saved to the cache as "<prefix>_<appsId>.dat". For example, ("42",
		 * "app_setting") fetches and writes "app_setting_42.dat".
		 */
		protected String downloadThemeFiles(String... requestParams) {
			String appsId = requestParams[0];
			InputStream inputStream = null;

			OutputStream outputStream = null;
			HttpURLConnection connection = null;
			try {
				for (int i = 1; i < requestParams.length; i++) {

					String strURL = AppConfig.getInstance().getBaseUrl()
							+ AppConfig.getInstance().getConfigBaseUrl()
							+ appsId + "/" + requestParams[i] + "_" + appsId
							+ ".dat";
					String user = AppConfig.getInstance().getUserId();
					String pass = AppConfig.getInstance().getUserPass();
					URL url = new URL(strURL);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					String userpass = user + ":" + pass;
					String basicAuth = "Basic "
							+ Base64.encodeToString(userpass.getBytes(),
									Base64.NO_WRAP);
					
					connection.setRequestProperty("Authorization", basicAuth);
					connection.setConnectTimeout(30000);
					connection.setReadTimeout(30000);
					connection.setAllowUserInteraction(false);
					connection.setDoInput(true);
					connection.setDoOutput(true);
					// The content length is read before the response code. It is -1 when the
					// server does not send it.
					int fileUrlLength = connection
							.getContentLength();

					boolean responseOK = (connection.getResponseCode() == 200);
					
					// A non-200 answer for an "app_customize" file resets the customize settings
					// and goes on to the next file. For any other file a non-200 answer still
					// reads the stream, and getInputStream then throws.
					if (!responseOK
							&& requestParams[i].startsWith("app_customize")) {
						appCustomizeSettings.reset();
					} else {
						inputStream = connection.getInputStream();

						outputStream = new FileOutputStream(cacheDirPath + "/"
								+ requestParams[i] + "_" + appsId + ".dat");

						byte data[] = new byte[1024];
						long total = 0;
						int count;
						while ((count = inputStream.read(data)) != -1) {
							total += count;
							// This gives a percentage of the declared length, so 512 of 1024 bytes
							// reports 50. If the length is 0, the long division throws
							// ArithmeticException, which the IOException catch does not handle.
							publishProgress((int) (total * 100 / fileUrlLength));
							outputStream.write(data, 0, count);
						}
						outputStream.flush();

						outputStream.close();
						inputStream.close();
					}

				}
				// These run only if every file downloaded without an IOException. One failure
				// skips both reloads and leaves the earlier static settings as they were.
				loadedAppSettings = loadAppSetting(appsId);
				loadedAppCustomize = loadAppCustomize(appsId);

			} catch (IOException e) {
			}
			return null;
		}

		protected void handleThemeDownloadResult(String result) {
			// This is AsyncTask's own onPostExecute, which does nothing. Reload, settings and
			// language then run on the UI thread.
			super.onPostExecute(result);
			reloadAppData();
			loadSettings();
			initLanguage();
		}

		@Override
		protected String doInBackground(String... requestParams) {
			return downloadThemeFiles(requestParams);
		}

		@Override
		protected void onPostExecute(String result) {
			handleThemeDownloadResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	public class FileDownloadTask extends AsyncTask<String, Integer, String> {
		protected String downloadFiles(String... requestParams) {
			// Unlike ThemeDownloadTask, the apps id comes from the appId field. requestParams[0]
			// is ignored, because the loop still starts at index 1.
			String appsId = appId;
			InputStream inputStream = null;

			OutputStream outputStream = null;
			HttpURLConnection connection = null;

			try {
				for (int i = 1; i < requestParams.length; i++) {
					String strURL = AppConfig.getInstance().getBaseUrl()
							+ AppConfig.getInstance().getConfigBaseUrl()
							+ appsId + "/" + requestParams[i] + "_" + appsId
							+ ".dat";
					String user = AppConfig.getInstance().getUserId();
					String pass = AppConfig.getInstance().getUserPass();
					URL url = new URL(strURL);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					String userpass = user + ":" + pass;
					String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
					connection.setRequestProperty("Authorization", basicAuth);
					connection.setConnectTimeout(30000);
					connection.setReadTimeout(30000);
					connection.setAllowUserInteraction(false);
					connection.setDoInput(true);
					connection.setDoOutput(true);

					boolean responseOK = (connection.getResponseCode() == 200);

					if (!responseOK
						&& requestParams[i].startsWith("app_customize")) {
					appCustomizeSettings.reset();
					} else {
						// Here the content length is read only after a 200 check, or for a
						// non-customize file.
						int fileUrlLength = connection.getContentLength();

						inputStream = connection.getInputStream();

						outputStream = new FileOutputStream(cacheDirPath + "/"
								+ requestParams[i] + "_" + appsId + ".dat");


						byte data[] = new byte[1024];
						long total = 0;
						int count;
						while ((count = inputStream.read(data)) != -1) {
							total += count;
							publishProgress((int) (total * 100 / fileUrlLength));
							outputStream.write(data, 0, count);
						}
						outputStream.flush();

						outputStream.close();
						inputStream.close();

					}

				}
				loadedAppSettings = loadAppSetting(appsId);
				loadedAppCustomize = loadAppCustomize(appsId);
				// loadSettings runs here on the background thread, after the files are saved, and
				// before showUpdateCheck runs on the UI thread.
				loadSettings();

			} catch (IOException e) {
			}
			return null;
		}

		protected void handleDownloadResult(String result) {
			super.onPostExecute(result);
			showUpdateCheck();
		}

		@Override
		protected String doInBackground(String... requestParams) {
			return downloadFiles(requestParams);
		}

		@Override
		protected void onPostExecute(String result) {
			handleDownloadResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	public class CommonUnzipDoneTask extends AsyncTask<String, Integer, String> {

		/**
		 * Extraction errors are swallowed, and the finish handler marks the download as successful
		 * anyway.
		 */
		protected String extractCommonZipAgain(String... params) {
			String zipFile = RootActivityImpl.zipDir + "/common.zip";
			String destinationPath = RootActivityImpl.appDataDir;
			String password = AppConfig.getInstance().getZipPassword();
			try {
				ZipFile zip = new ZipFile(zipFile);
				if (zip.isEncrypted()) {
					zip.setPassword(password);
				}
				extractAllWithin(zip, destinationPath);
			} catch (ZipException e) {
			}
			return null;
		}

		protected void handleCommonZipResult(String result) {
			super.onPostExecute(result);
			// Dismisses the activity-level progressDialog, so it must have been shown before this
			// task finished. Otherwise the call hits a null.
			progressDialog.dismiss();
			SessionPrefs prefs = SessionPrefs
					.getInstance(RootActivityImpl.this);
			// The success flag is stored before the template download starts, so it is set even if
			// the template download then fails.
			prefs.setDownloadSuccess(appId, true);
			new TemplateDownloadTask().execute(dataUrl);
		}

		@Override
		protected String doInBackground(String... params) {
			return extractCommonZipAgain(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleCommonZipResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	public class ZipExtractTask extends AsyncTask<String, Integer, String> {

		protected String extractCommonZip(String... params) {
			String zipFile = RootActivityImpl.zipDir + "/common.zip";
			String destinationPath = RootActivityImpl.appDataDir;
			String password = AppConfig.getInstance().getZipPassword();
			try {
				ZipFile zip = new ZipFile(zipFile);
				if (zip.isEncrypted()) {
					zip.setPassword(password);
				}
				extractAllWithin(zip, destinationPath);
			} catch (ZipException e) {
			}
			return null;
		}

		protected void handleCommonUnzipResult(String result) {
			super.onPostExecute(result);
			// When more than three unzip retries have failed, an error is shown instead of
			// starting another template unzip. ZipExtractTask never increments the count itself.
			if (unzipRetryCount > 3) {
				showNetworkErrorDialog();
			} else {
				new TemplateUnzipTask().execute();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return extractCommonZip(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleCommonUnzipResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	public class TemplateUnzipTask extends AsyncTask<String, Integer, String> {

		protected String extractTemplateZip(String... params) {
			String zipFile = RootActivityImpl.zipDir + "/template.zip";
			String destinationPath = RootActivityImpl.appDataDir;
			String password = AppConfig.getInstance().getZipPassword();
			try {
				ZipFile zip = new ZipFile(zipFile);
				if (zip.isEncrypted()) {
					zip.setPassword(password);
				}
				extractAllWithin(zip, destinationPath);
			} catch (ZipException e) {
			}
			return null;
		}

		protected void handleTemplateUnzipResult(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (unzipRetryCount > 3) {
				showNetworkErrorDialog();
			} else {
				// The extracted folder is judged complete by total size. If it is smaller than
				// commonVersion + requiredTemplateSize, the folder is wiped, re-created and
				// extracted again from common.zip, and the retry counter goes up.
				if (getDirectorySize(appDataFolder) < commonVersion + requiredTemplateSize) {
					unzipRetryCount += 1;
					deleteRecursively(appDataFolder);
					appDataFolder.mkdir();
					new ZipExtractTask().execute();
				} else {
					// A newer template is handled before a newer base theme, and the base theme is
					// checked only when the template is current. When both are current, the final
					// state is stored and the download directory is deleted.
					if (remoteTemplateScore > localTemplateScore) {
						new ThemeUpdateDownloadTask().execute(templateUrl);
					} else {
						if (remoteBaseScore > localBaseScore) {
							new TemplateUpdateDownloadTask()
									.execute(baseThemeUrl);
						} else {
							showMessage("BASE_THEMA_REQUEST_START", (String) null);
							SessionPrefs prefs = SessionPrefs.getInstance(RootActivityImpl.this);
							prefs.setVersionThemeApp(appId, themeVersion);
							prefs.setFinishDownload(appId, true);
							prefs.setThemeId(appId, themeId);
							prefs.setThemeColor(appId, textColor);
							// A completed install resets the template retry counter.
							// unzipRetryCount is left as it is.
							templateRetryCount = 0;
							deleteRecursively(zipFolder);
						}
					}
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return extractTemplateZip(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleTemplateUnzipResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Replaces the activity-level progressDialog, which the finish handlers then dismiss.
			// If this dialog is never shown, handlers that dismiss it would find null or a stale
			// dialog.
			progressDialog = new ProgressDialog(RootActivityImpl.this);
			progressDialog.setMessage(getResources().getString(R.string.dialog_error_unzip));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	public class TemplateRetryUnzipTask extends
			AsyncTask<String, Integer, String> {

		protected String extractTemplateRetryZip(String... params) {
			String zipFile = RootActivityImpl.zipDir + "/template.zip";
			String destinationPath = RootActivityImpl.appDataDir;
			String password = AppConfig.getInstance().getZipPassword();
			try {
				ZipFile zip = new ZipFile(zipFile);
				if (zip.isEncrypted()) {
					zip.setPassword(password);
				}
				extractAllWithin(zip, destinationPath);
			} catch (ZipException e) {
			}
			return null;
		}

		protected void handleTemplateRetryResult(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (getDirectorySize(appDataFolder) < commonVersion + requiredTemplateSize) {
				// A size shortfall raises templateRetryCount, but the counter is set back to 0 at
				// the end of this method, so it never builds up across calls.
				templateRetryCount += 1;
				deleteRecursively(appDataFolder);
				appDataFolder.mkdir();
				new ZipExtractTask().execute();
			} else {
				if (remoteTemplateScore > localTemplateScore
						|| (requiredThemeVersion > installedThemeVersion && allowTemplateSwitch)) {
					new ThemeUpdateDownloadTask().execute(templateUrl);
				} else {
					if (remoteBaseScore > localBaseScore) {
						new TemplateUpdateDownloadTask().execute(baseThemeUrl);
					} else {
						showMessage("BASE_THEMA_REQUEST_START", (String) null);
						SessionPrefs prefs = SessionPrefs.getInstance(RootActivityImpl.this);
						prefs.setFinishDownload(appId, true);
						prefs.setThemeId(appId, themeId);
						prefs.setThemeColor(appId, textColor);
						deleteRecursively(zipFolder);
					}
				}
			}
			templateRetryCount = 0;
		}

		@Override
		protected String doInBackground(String... params) {
			return extractTemplateRetryZip(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleTemplateRetryResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	public class TemplateUpdateUnzipTask extends
			AsyncTask<String, Integer, String> {

		protected String extractTemplateUpdateZip(String... params) {
			// Update archives are read from appDataDir itself rather than zipDir. They are
			// extracted in place, and the zip is deleted from the cache afterwards.
			String zipFile = RootActivityImpl.appDataDir + "/template_update.zip";
			String destinationPath = RootActivityImpl.appDataDir;
			String password = AppConfig.getInstance().getZipPassword();
			try {
				ZipFile zip = new ZipFile(zipFile);
				if (zip.isEncrypted()) {
					zip.setPassword(password);
				}
				extractAllWithin(zip, destinationPath);
			} catch (ZipException e) {
			}
			return null;
		}

		protected void handleTemplateUpdateResult(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			deleteCacheFile("template_update.zip");
			showMessage("BASE_THEMA_REQUEST_START", (String) null);
			SessionPrefs prefs = SessionPrefs
					.getInstance(RootActivityImpl.this);
			prefs.setVersionApp(appId, templateVersion);
			// The in-memory installed version is updated along with the stored one, so later
			// comparisons with requiredThemeVersion in this session see the new value.
			installedThemeVersion = requiredThemeVersion;
			prefs.setVersionAppLocal(requiredThemeVersion);
			prefs.setFinishDownload(appId, true);
			prefs.setThemeId(appId, themeId);
			prefs.setThemeColor(appId, textColor);
			templateRetryCount = 0;
			deleteRecursively(zipFolder);
		}

		@Override
		protected String doInBackground(String... params) {
			return extractTemplateUpdateZip(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleTemplateUpdateResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	public class ThemeUpdateUnzipTask extends
			AsyncTask<String, Integer, String> {

		protected String extractThemeUpdateZip(String... params) {
			String zipFile = RootActivityImpl.appDataDir + "/theme_update.zip";
			String destinationPath = RootActivityImpl.appDataDir;
			String password = AppConfig.getInstance().getZipPassword();
			try {
				ZipFile zip = new ZipFile(zipFile);
				if (zip.isEncrypted()) {
					zip.setPassword(password);
				}
				extractAllWithin(zip, destinationPath);
			} catch (ZipException e) {
			}
			return null;
		}

		protected void handleThemeUpdateResult(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			SessionPrefs prefs = SessionPrefs
					.getInstance(appContext);
			// appsVersion has to be read before baseThemeUrl is built below, because it goes into
			// the URL path.
			appsVersion = prefs.getVersionApp(appId);
			prefs.setVersionThemeApp(appId, themeVersion);
			deleteCacheFile("theme_update.zip");
			if (remoteBaseScore > localBaseScore || (requiredThemeVersion > installedThemeVersion && allowTemplateSwitch)) {
				// The update URL is built from path segments, for example
				// ".../apps_id/42/device_type/android/device_resolution/<res>/apps_version/<ver>/language/<lang>".
				// A null static value comes out as the text "null".
				baseThemeUrl = AppConfig.getInstance().getBaseUrl()
						+ AppConfig.getInstance().getDownloadTemplateUpdateUrl() + "apps_id/" + appId +
						"/device_type/android" +
						"/device_resolution/" + deviceResolution + "/apps_version/" + appsVersion +
						"/language/" + languageCode;
				new TemplateUpdateDownloadTask().execute(baseThemeUrl);
			} else {
				showMessage("BASE_THEMA_REQUEST_START", (String) null);
				SessionPrefs activityPrefs = SessionPrefs.getInstance(RootActivityImpl.this);
				activityPrefs.setFinishDownload(appId, true);
				activityPrefs.setThemeId(appId, themeId);
				activityPrefs.setThemeColor(appId, textColor);
				templateRetryCount = 0;
				deleteRecursively(zipFolder);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return extractThemeUpdateZip(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleThemeUpdateResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

    public class TemplateDownloadTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(RootActivityImpl.this);
            progressDialog.setMessage(getResources().getString(R.string.download_template_text));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... sUrl) {
            try {
                String uName = AppConfig.getInstance().getUserId();
                String pass = AppConfig.getInstance().getUserPass();
                URL urlx = new URL(sUrl[0]);
                HttpURLConnection connection = (HttpURLConnection) urlx.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((uName + ":" + pass).getBytes(),
                        Base64.NO_WRAP));
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setAllowUserInteraction(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                int lengthOfFile = connection.getContentLength();

                String headerField = connection.getHeaderField("Content-Disposition");
                String [] splittedStrings = headerField.split("filename=");
                for (String s: splittedStrings) {
                    remoteFileName = s;
                }
                // filename is "<version>_<hash>...": keep the hash part, parse the version
                String [] stringHeadersSplitting = remoteFileName.split("_");
                remoteFileName = stringHeadersSplitting[1];

                String [] headersSplitting = stringHeadersSplitting[0].split("\"");
                requiredTemplateSize = Integer.parseInt(headersSplitting[1]);

                InputStream inputStream = connection.getInputStream();
                OutputStream outputStream = new FileOutputStream(zipDir+"/template.zip");
                byte tempByteArray[] = new byte[1024];
                long total = 0;
                int read;
                while ((read = inputStream.read(tempByteArray)) != -1) {
                    total += read;
                    publishProgress((int) ((total*100) / lengthOfFile));
                    outputStream.write(tempByteArray, 0, read);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();

            } catch (SocketTimeoutException | MalformedURLException e) {
            }catch (Exception e) {
                if (e.getMessage().contains("ETIMEDOUT") || e.getMessage().contains("ENETUNREACH")) {
                    networkErrorCount++;
                }else if(e.getMessage().contains("associated")){
                    networkErrorCount++;
                }
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressDialog.setProgress(progress[0]);
            super.onProgressUpdate(progress);
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(networkErrorCount > 0){
                if (networkErrorCount <= SessionPrefs.getInstance(appContext).getNumberRetry(appId)) {
                        Toast.makeText(appContext, ""+networkErrorCount, Toast.LENGTH_LONG).show();
                        if (!templateFolder.exists()) {
                            new TemplateDownloadTask().execute(dataUrl);
                        }
                }else {
                    showNetworkErrorDialog();
                }
            }else{
                String md5Hash = fileMd5(zipDir + "/template.zip");
                if (remoteFileName.contains(md5Hash)) {
                    new TemplateRetryUnzipTask().execute(new String[]{apiBaseUrl});
                }else{
                    new TemplateDownloadTask().execute(dataUrl);
                }
            }
        }
    }

    public class TemplateUpdateDownloadTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(RootActivityImpl.this);
            progressDialog.setMessage(getResources().getString(R.string.download_template_update_text));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected String doInBackground(String... sUrl) {
            try {
                String uName = AppConfig.getInstance().getUserId();
                String pass = AppConfig.getInstance().getUserPass();
                URL urlx = new URL(sUrl[0]);
                HttpURLConnection connection = (HttpURLConnection) urlx.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((uName + ":" + pass).getBytes(), Base64.NO_WRAP));
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setAllowUserInteraction(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                int lengthOfFile = connection.getContentLength();

                String headerField = connection.getHeaderField("Content-Disposition");
                String [] splittedStrings = headerField.split("filename=");
                for (String s: splittedStrings) {
                    remoteFileName = s;
                }
                // filename is "<version>_<hash>...": keep the hash part, parse the version
                String [] stringHeadersSplitting = remoteFileName.split("_");
                remoteFileName = stringHeadersSplitting[1];

                String [] headersSplitting = stringHeadersSplitting[0].split("\"");
                templateUpdateVersion = Integer.parseInt(headersSplitting[1]);

                InputStream inputStream = connection.getInputStream();
                FileOutputStream fileOutput = new FileOutputStream(appDataDir + "/template_update.zip");
                byte tempByteArray[] = new byte[1024];
                long total = 0;
                int read;
                while ((read = inputStream.read(tempByteArray)) != -1) {
                    total += read;
                    publishProgress((int) ((total*100) / lengthOfFile));
                    fileOutput.write(tempByteArray, 0, read);
                }
                fileOutput.flush();
                fileOutput.close();
                inputStream.close();

            } catch (SocketTimeoutException | MalformedURLException e) {
            }catch (Exception e) {
                if (e.getMessage().contains("ETIMEDOUT") || e.getMessage().contains("ENETUNREACH")) {
                    networkErrorCount++;
                }else if(e.getMessage().contains("associated")){
                    networkErrorCount++;
                }
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressDialog.setProgress(progress[0]);
            super.onProgressUpdate(progress);
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(networkErrorCount > 0){
                progressDialog.dismiss();
                if (networkErrorCount <= SessionPrefs.getInstance(appContext).getNumberRetry(appId)) {
                    Toast.makeText(appContext, ""+networkErrorCount, Toast.LENGTH_LONG).show();
                    if (commonFile.exists()) {
                        new TemplateUpdateDownloadTask().execute(new String[]{templateUrl});
                    }
                }else {
                    progressDialog.dismiss();
                    showNetworkErrorDialog();
                }
            }else{
                String md5Hash = fileMd5(appDataDir + "/template_update.zip");
                if (remoteFileName.contains(md5Hash)) {
                    new TemplateUpdateUnzipTask().execute(new String[]{apiBaseUrl});
                }else{
                    new TemplateUpdateDownloadTask().execute(new String[]{templateUrl});
                }
            }
        }
    }

    public class ThemeUpdateDownloadTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(RootActivityImpl.this);
            progressDialog.setMessage(getResources().getString(R.string.download_template_update_text));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected String doInBackground(String... sUrl) {
            try {
                String uName = AppConfig.getInstance().getUserId();
                String pass = AppConfig.getInstance().getUserPass();
                URL urlx = new URL(sUrl[0]);
                HttpURLConnection connection = (HttpURLConnection) urlx.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((uName + ":" + pass).getBytes(), Base64.NO_WRAP));
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setAllowUserInteraction(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                int lengthOfFile = connection.getContentLength();

                String headerField = connection.getHeaderField("Content-Disposition");
                String [] splittedStrings = headerField.split("filename=");
                for (String s: splittedStrings) {
                    remoteFileName = s;
                }
                // filename is "<version>_<hash>...": keep the hash part, parse the version
                String [] stringHeadersSplitting = remoteFileName.split("_");
                remoteFileName = stringHeadersSplitting[1];

                String [] headersSplitting = stringHeadersSplitting[0].split("\"");
                themeUpdateVersion = Integer.parseInt(headersSplitting[1]);
               InputStream inputStream = connection.getInputStream();
                FileOutputStream fileOutput = new FileOutputStream(appDataDir + "/theme_update.zip");
                byte tempByteArray[] = new byte[1024];
                long total = 0;
                int read;
                while ((read = inputStream.read(tempByteArray)) != -1) {
                    total += read;
                    publishProgress((int) ((total*100) / lengthOfFile));
                    fileOutput.write(tempByteArray, 0, read);
                }
                fileOutput.flush();
                fileOutput.close();
                inputStream.close();

            } catch (SocketTimeoutException | MalformedURLException e) {
            }catch (Exception e) {
                if (e.getMessage().contains("ETIMEDOUT") || e.getMessage().contains("ENETUNREACH")) {
                    networkErrorCount++;
                }else if(e.getMessage().contains("associated")){
                    networkErrorCount++;
                }
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressDialog.setProgress(progress[0]);
            super.onProgressUpdate(progress);
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(networkErrorCount > 0){
                progressDialog.dismiss();
                if (networkErrorCount <= SessionPrefs.getInstance(appContext).getNumberRetry(appId)) {
                    Toast.makeText(appContext, ""+networkErrorCount, Toast.LENGTH_LONG).show();
                    if (commonFile.exists()) {
                        new ThemeUpdateDownloadTask().execute(new String[]{baseThemeUrl});
                    }
                }else {
                    progressDialog.dismiss();
                    showNetworkErrorDialog();
                }
            }else{
                String md5Hash = fileMd5(appDataDir + "/theme_update.zip");
                if (remoteFileName.contains(md5Hash)) {
                    new ThemeUpdateUnzipTask().execute(new String[]{apiBaseUrl});
                }else{
                    new ThemeUpdateDownloadTask().execute(new String[]{baseThemeUrl});
                }
            }
        }
    }
    public class CommonDownloadTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(RootActivityImpl.this);
            progressDialog.setMessage(getResources().getString(R.string.download_template_text));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected String doInBackground(String... commonUrl) {
            try {
                String uName = AppConfig.getInstance().getUserId();
                String pass = AppConfig.getInstance().getUserPass();
                URL urlx = new URL(commonUrl[0]);
                HttpURLConnection connection = (HttpURLConnection) urlx.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((uName + ":" + pass).getBytes(), Base64.NO_WRAP));
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setAllowUserInteraction(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                int lengthOfFile = connection.getContentLength();
                InputStream inputStream = connection.getInputStream();

                String headerField = connection.getHeaderField("Content-Disposition");
                String [] splittedStrings = headerField.split("filename=");
                for (String s: splittedStrings) {
                    remoteFileName = s;
                }
                // filename is "<version>_<hash>...": keep the hash part, parse the version
                String [] stringHeadersSplitting = remoteFileName.split("_");
                remoteFileName = stringHeadersSplitting[1];

                String [] headersSplitting = stringHeadersSplitting[0].split("\"");
                commonVersion = Integer.parseInt(headersSplitting[1]);

                OutputStream outputStream = new FileOutputStream(zipDir + "/" + "common" + ".zip");
                byte tempByteArray[] = new byte[1024];
                long total = 0;
                int read;
                while ((read = inputStream.read(tempByteArray)) != -1) {
                    total += read;
                    publishProgress((int) ((total*100) / lengthOfFile));
                    outputStream.write(tempByteArray, 0, read);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();

            } catch (SocketTimeoutException | MalformedURLException e) {
            }catch (Exception e) {
                if (e.getMessage().contains("ETIMEDOUT") || e.getMessage().contains("ENETUNREACH")) {
                    networkErrorCount++;
                }else if(e.getMessage().contains("associated")){
                    networkErrorCount++;
                }
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressDialog.setProgress(progress[0]);
            super.onProgressUpdate(progress);
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(networkErrorCount > 0){
                progressDialog.dismiss();
                if (networkErrorCount <= SessionPrefs.getInstance(appContext).getNumberRetry(appId)) {
                    Toast.makeText(appContext, ""+networkErrorCount, Toast.LENGTH_LONG).show();
                    if (!commonFile.exists()) {
                        new CommonDownloadTask().execute(new String[]{commonDownloadUrl});
                    }
                }else {
                    progressDialog.dismiss();
                    showNetworkErrorDialog();
                }
            }else{
                String md5Hash = fileMd5(zipDir + "/common.zip");
                if (remoteFileName.contains(md5Hash)) {
                    new CommonUnzipDoneTask().execute(new String[]{"/registration_id"});
                }else{
                    new CommonDownloadTask().execute(commonDownloadUrl);
                }
            }
        }
    }

    private void clearRegistState() {
        userInfo.reset();
    }

    private void resetAfterLogin() {
        getSupportFragmentManager().popBackStack();
    }

    private void prepareMainScreen() {
        fragmentTransaction = fragmentManager.beginTransaction();
    }

    private void afterMainScreenShown() {
        dataLoaded = true;
    }

    private void onScreenInitialized() {
        showProgress(false);
        handlePendingMove();
    }

    public void setFooterVisible(boolean visible) {
        if (footerFragment != null) {
            footerFragment.setFooterVisible(visible);
        }
    }

    public void setSelectedTicket(TicketList.Ticket ticket) {
        currentTicket = ticket;
    }

    private void unbindNetworkService() {
        unbindService(serviceConnector);
    }
}
