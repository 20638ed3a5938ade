package jp.gartador.bacchus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.iid.FirebaseInstanceId;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import jp.gartador.bacchus.beacon.BeaconHelper;
import jp.gartador.bacchus.common.custom_layout.NavigationDrawer;
import jp.gartador.bacchus.common.imagecache.FileBitmapStore;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.AppSettings;
import jp.gartador.bacchus.data.BeaconAdData;
import jp.gartador.bacchus.model.BeaconDataManager;
import jp.gartador.bacchus.model.CarData;
import jp.gartador.bacchus.model.CouponDataList;
import jp.gartador.bacchus.data.EventTracker;
import jp.gartador.bacchus.data.FavoriteData;
import jp.gartador.bacchus.data.LanguageList;
import jp.gartador.bacchus.data.MenuData;
import jp.gartador.bacchus.model.NewsList;
import jp.gartador.bacchus.model.PointInfo;
import jp.gartador.bacchus.model.RankUpInfo;
import jp.gartador.bacchus.model.ReserveInfo;
import jp.gartador.bacchus.model.ResourceXmlParser;
import jp.gartador.bacchus.data.ResponseStatus;
import jp.gartador.bacchus.model.ResultData;
import jp.gartador.bacchus.model.ShopAppList;
import jp.gartador.bacchus.model.ShopCategory;
import jp.gartador.bacchus.model.ShopInfoData;
import jp.gartador.bacchus.model.ShopListData;
import jp.gartador.bacchus.model.StampCardData;
import jp.gartador.bacchus.model.ThemeData;
import jp.gartador.bacchus.model.TicketList;
import jp.gartador.bacchus.model.TimelineList;
import jp.gartador.bacchus.data.UserInfo;
import jp.gartador.bacchus.data.ZuttorideLoginInfo;
import jp.gartador.bacchus.data.ZuttorideMemberInfo;
import jp.gartador.bacchus.fragment.CategoryFragment;
import jp.gartador.bacchus.fragment.CouponListFragment;
import jp.gartador.bacchus.fragment.HistoryFragment;
import jp.gartador.bacchus.fragment.HomeFragment;
import jp.gartador.bacchus.fragment.MenuFragment;
import jp.gartador.bacchus.fragment.NewsFragment;
import jp.gartador.bacchus.fragment.StampFragment;
import jp.gartador.bacchus.fragment.content.ContentFragment;
import jp.gartador.bacchus.fragment.detail.DetailFragment;
import jp.gartador.bacchus.fragment.member.MemberCardFragment;
import jp.gartador.bacchus.fragment.member.MemberFragment;
import jp.gartador.bacchus.fragment.qr.QrStampFragment;
import jp.gartador.bacchus.fragment.ticket.QrTicketFragment;
import jp.gartador.bacchus.fragment.ticket.TicketListFragment;
import jp.gartador.bacchus.fragment.ticket.TicketUseFragment;
import jp.gartador.bacchus.network.api.NetworkClient;
import jp.gartador.bacchus.loader.XmlResultParser;
import jp.gartador.bacchus.storage.SessionPrefs;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class RootActivityImpl extends FragmentActivity implements SensorEventListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, jp.gartador.bacchus.beacon.BeaconCallbacks.BeaconListener, jp.gartador.bacchus.common.base.AbstractCommonFragment.FragmentCallback, jp.gartador.bacchus.fragment.BeaconDialogFragment.DismissListener, jp.gartador.bacchus.network.api.NetworkClient.ResponseListener, jp.gartador.bacchus.network.api.ApiRequest.Callback {

    public static boolean analyticsEnabled;
    public static boolean couponDisplayed;
    public static AppSettings appConfig;
    public static UserInfo userInfo;
    public static UserInfo registeredUserData;
    public static TimelineList timelineList;
    /**
     * Default network timeout in milliseconds; 30000 is 30 seconds.
     */
    public static int timeoutMillis = 30000;
    public static String languageCode;
    private static String deviceResolution;
    public static EventTracker eventTracker = new EventTracker();
    public static ResponseStatus responseStatus = new ResponseStatus();
    public static ThemeData baseData = new ThemeData();
    public static StampCardData stampCardData = new StampCardData();
    public static ResultData stampQuantity = new ResultData();
    public static ReserveInfo reserveInfo = new ReserveInfo();
    public static ShopInfoData favoriteStore = new ShopInfoData();
    public static ShopCategory shopCategory = new ShopCategory();
    public static ShopListData shopList = new ShopListData();
    public static FavoriteData favoriteData = new FavoriteData();
    public static MenuData menuData = new MenuData();
    public static NewsList newsList = new NewsList();
    public static CouponDataList couponStore = new CouponDataList();
    public static BeaconAdData beaconAdData = new BeaconAdData();
    public static BeaconDataManager beaconData = new BeaconDataManager();
    public static RankUpInfo rankUpInfo = new RankUpInfo();
    public static LanguageList languageStore = new LanguageList();
    public static PointInfo pointInfo = new PointInfo();
    public static TicketList ticketList = new TicketList();
    public static ShopAppList shopAppList = new ShopAppList();
    public static ZuttorideLoginInfo zuttorideLoginInfo = new ZuttorideLoginInfo();
    public static ZuttorideMemberInfo zuttorideMemberInfo = new ZuttorideMemberInfo();
    public static CarData carData = new CarData();
    public static String appDataDir = null;
    public static String themeId = null;
    public static String textColor = null;
    public static String menuBackgroundColor = null;
    public static String menuBackgroundOpacity = null;
    public boolean menuVisible;
    public boolean loginChecked;
    public ContentFragment contentFragment;
    public HomeFragment homeFragment;
    public MenuFragment menuFragment;
    public DetailFragment detailFragment;
    public MemberFragment memberFragment;
    public MemberCardFragment memberCardFragment;
    public boolean launched;
    public NetworkClient apiRequester;
    public String appId;
    boolean favoriteShopCategory;
    NodeList rootNodes;
    private TicketListFragment ticketListFragment;
    private CouponListFragment couponListFragment;
    private Context appContext;
    Resources resources;
    private androidx.fragment.app.j fragmentManager;
    private StampFragment stampFragment;
    private HistoryFragment historyFragment;
    private NewsFragment newsFragment;
    public boolean firstLaunch;
    private float localBaseScore;
    private float remoteBaseScore;
    private float localTemplateScore;
    private float remoteTemplateScore;
    private int installedThemeVersion;
    private File appDataFolder;
    private File commonFolder;
    private File commonFile;
    private File languageFolder;
    private File languageFile;
    private File themeFolder;
    private String dataUrl;
    private String commonDownloadUrl;
    private String baseThemeUrl;
    private String templateUrl;
    private String appsVersion;
    private String templateVersion;
    private String themeVersion;
    private String serverThemeVersion;
    public FileBitmapStore bitmapStore;
    public DrawerLayout drawerLayout;
    public NavigationDrawer customLayout;
    public int currentFragmentIndex;
    public boolean drawerEnabled;
    public final String tag;
    public boolean resumed;
    public boolean backEnabled;
    boolean initialized;
    int backStackCount;
    public final int requestCodeCamera;
    public final int requestCodeStorage;
    public final int requestCodeLocation;
    public boolean busyFlag;
    public float touchStartX;
    public float touchStartY;
    public boolean retrySettingsLoaded;
    public boolean locationEnabled;
    public final boolean debugMode;
    public boolean pushReceived;
    public boolean dialogShowing;
    public boolean beaconEnabled;
    public String lastTitle;
    private boolean appendUrlsEnabled;
    boolean restored;
    public int currentPage;
    private int requiredThemeVersion;
    public boolean openFragmentAfterLoad;
    public String loginAppId;
    public boolean allowTemplateSwitch;
    public boolean appsLoaded;

    // Receives the code that the authorization page reports through alert()
    private class CodeChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            RootActivityImpl.this.authView.setVisibility(View.INVISIBLE);
            if (message != null && message.length() != 0) {
                RootActivityImpl.this.authHandler.onCodeReceived(message);
            }
            return true;
        }
    }

    private class AuthWebViewClient extends WebViewClient {
        private ProgressDialog progressDialog;

        public AuthWebViewClient() {}

        @Override
        public void onPageFinished(WebView view, String url) {
            progressDialog.hide();
            // The injected script alerts the text of the first code element on the page. This
            // alert is how the code reaches CodeChromeClient.
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // One dialog is created on first use and reused for every later page in this client.
            if (progressDialog == null) {
                String message = RootActivityImpl.this.resources.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(message);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            progressDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The fixed authorize address is swapped for authorizeUrl when one is set. Every URL
            // loads in this same view.
            view.loadUrl(RootActivityImpl.this.authorizeUrl != null && url.equals("https://twitter.com/oauth/authorize")
                    ? RootActivityImpl.this.authorizeUrl : url);
            return true;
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
            if (responseStatus.hasError()) {
                busyFlag = false;
                showProgress(false);
                TextView error_text = (TextView) this.findViewById(R.id.cution_text);

                // Without a message from the server, the frame keeps whatever text it already
                // holds.
                if (responseStatus.getErrorMessage() != null && !responseStatus.getErrorMessage().isEmpty()) {
                    error_text.setText(responseStatus.getErrorMessage());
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
                    languageCode = (String) languageStore.getLanguages().get(0);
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
                            SessionPrefs.getInstance(this).setRetryMessage(appId, getXmlValue("retry_message", element));
                            // A non-numeric or missing retry_num throws here. The generic catch
                            // below then stores the default values instead.
                            SessionPrefs.getInstance(this).setNumberRetry(appId, Integer.parseInt(getXmlValue("retry_num", element)));
                        }
                    }
                    retrySettingsLoaded = true;
                    String apptargetId = "apps_id=" + appId + "&device_type=android&device_resolution=" + deviceResolution;
                    apiRequester.startRequest("GET_VERSION_UPDATE", this, apptargetId, "GET_VERSION_UPDATE");
                } catch (SAXException | ParserConfigurationException e) {
                    // a malformed response is ignored
                } catch (Exception e) {
                    // fall back to the default retry settings
                    SessionPrefs.getInstance(this).setNumberRetry(appId, 3);
                    SessionPrefs.getInstance(this).setRetryMessage(appId, "\u901a\u4fe1\u96fb\u6ce2\u306e\u826f\u3044\u5834\u6240\u3067\u518d\u5ea6\u304a\u8a66\u3057\u4e0b\u3055\u3044");
                    String apptargetId1 = "apps_id=" + appId + "&device_type=android&device_resolution=" + deviceResolution;
                    apiRequester.startRequest("GET_VERSION_UPDATE", this, apptargetId1, "GET_VERSION_UPDATE");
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
                            SessionPrefs.getInstance(this).setVersionServer(appId, getXmlValue("version", element));
                            SessionPrefs.getInstance(this).setVersionThemeServer(appId, getXmlValue("theme_version", element));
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
                            themeId = getXmlValue("theme_id", element);
                            textColor = getXmlValue("color_text", element);
                            menuBackgroundColor = getXmlValue("bg_color_menu", element);
                            menuBackgroundOpacity = getXmlValue("bg_opacity_menu", element);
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
                    if (!commonFolder.exists() && !commonFile.exists()) {
                        SessionPrefs.getInstance(this).setFinishDownload(appId, false);
                    }
                    if (!languageFolder.exists() && !languageFile.exists()) {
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
                                themeFolder.mkdir();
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
                            if (requiredThemeVersion > installedThemeVersion && allowTemplateSwitch || !commonFolder.exists() && !commonFile.exists()) {
                                new CommonDownloadTask().execute(commonDownloadUrl);
                            }
                            if (requiredThemeVersion > installedThemeVersion && allowTemplateSwitch || remoteTemplateScore > localTemplateScore) {
                                baseThemeUrl = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getDownloadTemplateUpdateUrl() + "apps_id/" + appId + "/device_type/android/device_resolution/" + deviceResolution + "/apps_version/" + appsVersion + "/language/" + languageCode;
                                templateUrl = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getDownloadTemplateUpdateUrl() + "apps_id/" + appId + "/device_type/android/device_resolution/" + deviceResolution + "/apps_version/" + appsVersion + "/theme_version/" + themeVersion + "/language/" + languageCode;
                            }
                            // The theme request starts only once the folders, the language file
                            // and the finished flag are all present.
                            if (appDataFolder.exists() && languageFolder.exists() && languageFile.exists() && SessionPrefs.getInstance(this).isFinishDownload(appId)) {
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
                            themeFolder.mkdir();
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
                        if (!commonFolder.exists() && !commonFile.exists()) {
                            new CommonDownloadTask().execute(commonDownloadUrl);
                        }
                        if (remoteBaseScore > localBaseScore || remoteTemplateScore > localTemplateScore) {
                            baseThemeUrl = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getDownloadTemplateUpdateUrl() + "apps_id/" + appId + "/device_type/android/device_resolution/" + deviceResolution + "/apps_version/" + appsVersion + "/language/" + languageCode;
                            templateUrl = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getDownloadTemplateUpdateUrl() + "apps_id/" + appId + "/device_type/android/device_resolution/" + deviceResolution + "/apps_version/" + appsVersion + "/theme_version/" + themeVersion + "/language/" + languageCode;
                        }
                        if (appDataFolder.exists() && languageFolder.exists() && languageFile.exists() && SessionPrefs.getInstance(this).isFinishDownload(appId)) {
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
                            fragmentManager.e();
                            showMessage("BASE_THEMA_REQUEST_START", (String) null);
                        }
                    }

                } catch (Exception e) {
                }
            } else if (requestType.equals("BASE_REQUEST")) {
                // The theme and button names read in APPS_REQUEST come from this data, so
                // BASE_REQUEST has to be handled first.
                baseData.reset();
                baseData.parse(response);
            } else if (requestType.equals("APPS_REQUEST")) {
                appConfig.reset();
                appConfig.parse(response);
                appConfig.sortTopImages();
                favoriteShopCategory = appConfig.isFavoriteShopCategoryFlag();
                // The app, theme and language versions from the server become the local versions.
                // The float comparison on the next startup uses them.
                SessionPrefs.getInstance(appContext).setVersionThemeApp(appId, appConfig.getThemeVersion());
                SessionPrefs.getInstance(appContext).setLanguage(appId, appConfig.getLanguage());
                SessionPrefs.getInstance(appContext).setVersionApp(appId, appConfig.getAppVersion());
                if (appendUrlsEnabled) {
                    appConfig.loadAppendUrls(this);
                }

                String themeName = baseData.getThemeName(appConfig.getThemeId());
                String button1Name = baseData.getButtonName(appConfig.getButtonId1());
                String button2Name = baseData.getButtonName(appConfig.getButtonId2());
                // When payment is on, "Payment" replaces the second button's name in the tracked
                // event.
                String eventLabel = appConfig.isPaymentOn() ? "Payment" : button2Name;
                eventTracker.trackEvent(this, themeName, button1Name, eventLabel, 0L);

                stampCardData.clearSheets();
                stampCardData.parse(response);

                shopCategory.reset();
                shopCategory.parse(response);

                favoriteStore.reset();
                favoriteStore.parse(response);
                // The call order matters here: copy from the last entry, then reverse the shop
                // order.
                favoriteStore.copyFromLast();
                favoriteStore.reverseShops();
                // The image id is stored only when this app is the container app.
                if (AppConfig.getInstance().getContainerAppId().equals(appId)) {
                    SessionPrefs.getInstance(appContext).setImageOmise(favoriteStore.getImageId());
                }

                shopList.reset();
                shopList.parse(response);
                // The first shop comes from the shop list parsed just above, so the list must be
                // parsed before this call.
                appConfig.loadFirstShop(shopList);
                couponStore.begin();
                couponStore.parse(response);
                couponStore.end();
                // Set only after every part of the app data has been parsed.
                appsLoaded = true;
            } else if (requestType.equals("APPS_REQUEST_COUPON")) {
                couponStore.begin();
                couponStore.parse(response);
                couponStore.end();
            } else if (requestType.equals("LIST_SHOP_CODE")) {
                shopAppList.reset();
                shopAppList.parse(response);
            } else if (requestType.equals("LOAD_MORE_APP")) {
                shopAppList.parse(response);
            } else if (requestType.equals("USER_REGIST")) {
                userInfo.parse(response);
            } else if (requestType.equals("USER_REQUEST")) {

                // extra tells an invite lookup apart from the user's own data. Here extra must be
                // non-null.
                if (extra.equals("INVITE_USER_INFO_REQUEST")) {
                    registeredUserData.parse(response);
                } else {
                    userInfo.reset();
                    userInfo.parse(response);
                    // The current push token is attached before the push device id is sent to the
                    // server in USER_UPDATE_REQUEST.
                    String deviceToken = FirebaseInstanceId.getInstance().getToken();
                    userInfo.setDeviceToken(deviceToken);
                    SessionPrefs.getInstance(this).setTransperCode(appId, userInfo.getTransperCode());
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
                stampCardData.computeStampCount(userInfo.getMemberId());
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
                            pushFragment(stampFragment, "fragment_stamp");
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
                    stampCardData.computeStampCount(userInfo.getMemberId());
                }
            } else if (requestType.equals("RESERVE_REQUEST")) {
                reserveInfo.reset();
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
                    TimelineList.TimelineItem timelineData = (TimelineList.TimelineItem) timelineList.getItems().get(0);
                    if (timelineData.getAuthor().equals("user")) {
                        markAsRead("timeline", String.valueOf(timelineData.getId()));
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
                            pushFragment(historyFragment, "fragment_history");
                        }
                    });
                }
            } else if (requestType.equals("TIMELINE_ADD_REQUEST")) {
                // nothing to parse
            } else if (requestType.equals("NEWS_REQUEST")) {

                // member attributes used to filter the news
                String setFilters[] = new String[4];
                String str = getResources().getString(R.string.attribute_not_selected);
                if (userInfo.getAge().isEmpty() || userInfo.getAge().equals("")) {
                    setFilters[0] = str;
                } else {
                    setFilters[0] = userInfo.getAge();
                }
                if (userInfo.getGender().isEmpty() || userInfo.getGender().equals("")) {
                    setFilters[1] = str;
                } else {
                    setFilters[1] = userInfo.getGender();
                }
                if (userInfo.getWork().isEmpty() || userInfo.getWork().equals("")) {
                    setFilters[2] = str;
                } else {
                    setFilters[2] = userInfo.getWork();
                }
                if (userInfo.getAddress().isEmpty() || userInfo.getAddress().equals("")) {
                    setFilters[3] = str;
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
                            pushFragment(newsFragment, "fragment_news");
                        }
                    });
                }
            } else if (requestType.equals("NEWS_READ_REQUEST")) {
                // nothing to parse
            } else if (requestType.equals("GET_SHOP")) {
                shopList.reset();
                shopList.parse(response);
                // A shop list response always opens the category screen, with memberToShop set to
                // false.
                CategoryFragment categoryFragment = new CategoryFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("memberToShop", false);
                categoryFragment.setArguments(bundle);
                categoryFragment.setRootActivity(this);
                pushFragment(categoryFragment, "fragment_category");
            } else if (requestType.equals("FAVORITE_REQUEST")) {
                favoriteData.reset();
                favoriteData.parse(response);
            } else if (requestType.equals("BEACON_REQUEST")) {
                // Beacon scanning needs the Bluetooth Low Energy API from API level 18 on. Older
                // devices ignore the response.
                if (Integer.valueOf(Build.VERSION.SDK_INT) >= 18) {
                    beaconData.clearLists();
                    beaconData.parse(response);
                    // The beacon data is saved before scanning starts, so the scanner works on the
                    // list just parsed.
                    beaconData.saveBeaconData(this);
                    BeaconHelper.startScanning(this);
                    startBeaconMonitoring();
                }
            } else if (requestType.equals("BEACON_AD_REQUEST")) {
                beaconAdData.reset();
                beaconAdData.parse(response);
            } else if (requestType.equals("MENU_REQUEST")) {
                menuData.reset();
                menuData.parse(response);
                menuData.prepare();
            } else if (requestType.equals("COUPON_REQUEST")) {
                couponStore.reset();
                couponStore.parse(response);
                // Sorted by points and then by date. Expiry and unused counts are worked out on
                // the final order.
                couponStore.sortByPoints();
                couponStore.sortByDate();
                couponStore.markExpired();
                couponStore.countUnused();

                if (openFragmentAfterLoad) {
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            openFragmentAfterLoad = false;
                            busyFlag = false;
                            couponDisplayed = false;
                            pushFragment(couponListFragment, "fragment_coupon");
                        }
                    });
                }
            } else if (requestType.equals("COUPON_ADD_REQUEST") || requestType.equals("COUPON_USE_REQUEST")
                    || requestType.equals("COUPON_SCRATCH_REQUEST")) {
                // nothing to parse
            } else if (requestType.equals("GET_POINT")) {
                pointInfo.reset();
                pointInfo.parse(response);
                // A null point value leaves the stored points unchanged.
                if (pointInfo.getPoint() != null) {
                    SessionPrefs.getInstance(appContext).setPoint(appId, pointInfo.getPoint());
                }
            } else if (requestType.equals("QRCODE_STAMP_REQUEST")) {
                QrStampFragment qrStampFragment = new QrStampFragment(RootActivityImpl.this);
                // Fragments that parse their own response are passed to dispatchRequest as the
                // result object.
                apiResultObject = qrStampFragment;
                qrStampFragment.parse(response);
                appConfig.updateQrStamp(qrStampFragment.getQrStamp());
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
                            pushFragment(ticketListFragment, "fragment_ticket_list");
                        }
                    });
                }
            } else if (requestType.equals("FUTUREPAY_REGIST")) {
                userInfo.parse(response);
            } else if (requestType.equals("ZUTTORIDE_LOGIN") || requestType.equals("UMEDIA_LOGIN")) {
                zuttorideLoginInfo.parse(response);
                // keep the token only when the login succeeded
                if (zuttorideLoginInfo.getToken() != null && !zuttorideLoginInfo.getToken().equals("") && zuttorideLoginInfo.getResultCode().equals("1")) {
                    SessionPrefs.getInstance(appContext).setZuttorideToken(loginAppId, zuttorideLoginInfo.getToken());
                    String setArray = SessionPrefs.getInstance(appContext).getArrayUser();
                    // The logged-in app ids form a comma-separated list, for example "a" then
                    // "a,b". An id is appended again on each successful login, with no check for
                    // one already present.
                    if (setArray.equals("")) {
                        SessionPrefs.getInstance(appContext).setArrayUser(loginAppId);
                    } else {
                        SessionPrefs.getInstance(appContext).setArrayUser(setArray + "," + loginAppId);
                    }
                }
            } else if (requestType.equals("ZUTTORIDE_MEMBER_INFO") || requestType.equals("UMEDIA_MEMBER_INFO")) {
                zuttorideMemberInfo.clear();
                zuttorideMemberInfo.parse(response);
                zuttorideMemberInfo.sort();
                zuttorideMemberInfo.finish();
            } else if (requestType.equals("GET_ZUTTORIDE_MEMBER_INFO") || requestType.equals("GET_UMEDIA_MEMBER_INFO")) {
                zuttorideMemberInfo.clear();
                zuttorideMemberInfo.parse(response);
                zuttorideMemberInfo.sort();
                zuttorideMemberInfo.finish();
            } else if (requestType.equals("MYCAR_CAR_DATA")) {
                carData.reset();
                carData.parse(response);
            } else if (requestType.equals("GET_MYCAR_CAR_DATA")) {
                carData.reset();
                carData.parse(response);
            } else if (requestType.equals("QRCODE_TICKET_REQUEST")) {
                QrTicketFragment qrTicketFragment = new QrTicketFragment();
                apiResultObject = qrTicketFragment;
                qrTicketFragment.parse(response);
            } else if (requestType.equals("TICKET_USE_REQUEST")) {
                TicketUseFragment ticketUseFragment = new TicketUseFragment();
                apiResultObject = ticketUseFragment;
                ticketUseFragment.parse(response);
            } else if (requestType.equals("TokenNew")) {
                userInfo.parse(response);
                SessionPrefs.getInstance(appContext).setAppToken(appId, userInfo.getAppToken());
                // retry the request that failed, encoded as "type:data:extra"
                if (!extra.isEmpty() && extra.contains(":")) {
                    String array[] = extra.split(":");
                    String phoneNo = array.length > 2 && array[2] != null && array[2].length() > 0 ? array[2] : "";
                    String apptargetData = array.length > 1 && array[1] != null && array[1].length() > 0 ? array[1] : "";
                    String apibackitem;
                    if (array[0] != null && array[0].length() > 0) {
                        apibackitem = array[0];
                        if (apibackitem.equals("USER_REQUEST")) {
                            phoneNo = "";
                        }
                    } else {
                        apibackitem = "";
                    }
                    apiRequester.startRequest(apibackitem, this, phoneNo, apptargetData);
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
            showErrorDialog(this.resources.getString(R.string.dialog_confirm_title),
                    this.resources.getString(R.string.dialog_error_mes),
                    this.resources.getString(R.string.dialog_button_close));
            return;
        } catch (XmlPullParserException e) {
            showErrorDialog(this.resources.getString(R.string.dialog_confirm_title),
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
}
