package jp.gartador.bacchus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import java.io.File;
import java.util.Locale;
import jp.gartador.bacchus.beacon.BeaconCallbacks;
import jp.gartador.bacchus.common.cache.CacheManager;
import jp.gartador.bacchus.common.callback.FragmentEvents;
import jp.gartador.bacchus.common.custom_layout.NavigationDrawer;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.fragment.CommonDialogFragment;
import jp.gartador.bacchus.fragment.PointDetailFragment;
import jp.gartador.bacchus.fragment.PointFragment;
import jp.gartador.bacchus.fragment.browse.BrowseFragment;
import jp.gartador.bacchus.fragment.page.PageFragment;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.AppSettings;
import jp.gartador.bacchus.model.DbHelper;
import jp.gartador.bacchus.model.MemberInfo2;
import jp.gartador.bacchus.network.api.ApiRequest;
import jp.gartador.bacchus.network.api.NetworkClient;
import jp.gartador.bacchus.network.service.ServiceConnector;
import jp.gartador.bacchus.storage.SessionPrefs;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class RootActivityImpl extends FragmentActivity
        implements SensorEventListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        BeaconCallbacks.BeaconListener, FragmentEvents.FragmentCallback, CommonDialogFragment.DismissListener,
        NetworkClient.ResponseListener, ApiRequest.Callback {
    private class JsAlertChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView webView, String str, String str2, JsResult jsResult) {
            // Visibility 4 is View.INVISIBLE. The WebView is hidden, and any non-empty alert text
            // is passed to introduceFragment instead. Returning true means the WebView shows no
            // alert dialog of its own.
            RootActivityImpl.this.webView.setVisibility(4);
            if (!(str2 == null || str2.length() == 0)) {
                RootActivityImpl.this.introduceFragment.showAlertMessage(str2);
            }
            return true;
        }
    }

    private class PageWebViewClient extends WebViewClient {
        private ProgressDialog progressDialog;

        public PageWebViewClient() {
        }

        @Override
        public void onPageFinished(WebView webView, String str) {
            this.progressDialog.hide();
            // When loading ends, the page's first <code> element's text is raised as a JS alert.
            // onJsAlert above catches it and uses it as the page's result.
            webView.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public void onPageStarted(WebView webView, String str, Bitmap bitmap) {
            // One spinner dialog (style 0) is created per client and reused for every page start.
            if (this.progressDialog == null) {
                String string = RootActivityImpl.this.resources.getString(R.string.dialog_load_message);
                this.progressDialog = new ProgressDialog(webView.getContext());
                this.progressDialog.setMessage(string);
                this.progressDialog.setProgressStyle(0);
            }
            this.progressDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String str) {
            // Every link loads in this same WebView. The Twitter authorize URL is swapped for
            // linkUrl when linkUrl is set.
            webView.loadUrl((RootActivityImpl.this.linkUrl == null || !str.equals("https://twitter.com/oauth/authorize")) ? str : RootActivityImpl.this.linkUrl);
            return true;
        }
    }

    /**
     * Extracts zipDir/common.zip into appDataDir, setting the password only if the archive is
     * encrypted. A ZipException is swallowed, so onPostExecute runs either way.
     */
    public class ZipExtractTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strArr) {
            String str = zipDir + "/common.zip";
            String str2 = appDataDir;
            String zipPassword = AppConfig.getInstance().getZipPassword();
            try {
                ZipFile zipFile = new ZipFile(str);
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword(zipPassword);
                }
                zipFile.extractAll(str2);
            } catch (ZipException unused) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            // Once unzipRetryCount passes 3, the network error dialog is shown instead of moving
            // on to the template unzip.
            if (RootActivityImpl.this.unzipRetryCount > 3) {
                RootActivityImpl.this.showNetworkErrorDialog();
            } else {
                new TemplateUnzipTask().execute(new String[0]);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    public static String appDataDir = null;
    public static AppSettings appSettings;
    public static boolean beaconActive;
    public static String languageCode;
    public static boolean analyticsEnabled;
    public static MemberInfo2 memberInfo;
    public static int timeoutMillis = 30000;
    public static boolean isInForeground;
    public static String zipDir = null;
    public String appId;
    private String languageSetting;
    AlertDialog notificationDialog;
    String commonZipPath;
    public final int requestCodeCamera;
    public final int requestCodeCallPhone;
    public final int requestCodePhoneState;
    private BeaconCallbacks beaconCallbacks;
    public boolean returnToTopOnRestart;
    public NetworkClient apiRequester;
    public final String logTag;
    // request code passed to requestPermissions
    int backStackDepth;
    private boolean beaconReady;

    private boolean beaconSent;
    public CookieManager cookieManager;
    private BroadcastReceiver connectivityReceiver;

    private IntentFilter broadcastFilter;
    public int retryCount;

    private int retryCount2;
    public AlertDialog errorDialog;
    public boolean active;
    private boolean storageGrantPending;
    private boolean permissionRequested;
    public PointFragment pointFragment;
    public PointDetailFragment detailFragment;
    public PageFragment pageFragment;
    public BrowseFragment browseFragment;
    boolean refreshRequested;
    private boolean shouldCheckUpdate;
    private boolean launchHandled;
    private boolean updateChecking;
    Dialog loadingDialog;
    private FragmentManager fragmentManager;
    public boolean downloadInProgress;
    public boolean needsPhoneState;
    private Intent pendingIntent;
    private long lastShakeTime;
    private float lastSensorX;
    private float lastSensorY;
    private float lastSensorZ;
    SensorManager sensorManager;
    public boolean reloadTheme;
    public boolean needsShopDownload;
    public boolean needsShopUpdate;
    public boolean skipResume;
    public String lastTitle;
    public String lastMoveTarget;
    public DbHelper cameraHelper;
    private Context appContext;
    Resources resources;
    private File appDataFolder;
    private File commonFile;
    private WebView webView;
    private File commonLangFolder;
    private File templateFolder;
    private File zipFolder;
    private File templateLangFolder;
    public float touchStartY;
    public int displayMode;
    public boolean launched;
    public NavigationDrawer customLayout;
    public DrawerLayout drawerLayout;
    private ServiceConnector serviceConnector;

    @Override
    public void onDestroy() {
        CacheManager.clear();
        this.apiRequester = null;
        BroadcastReceiver connectivityReceiver = this.connectivityReceiver;
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            this.connectivityReceiver = null;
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
        releaseViews();
        releaseCaches();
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
        int i2 = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        window.setFlags(i2, i2);
        // Only intents of type "notification" show the dialog. Other intents are treated as
        // launches, and a VIEW intent with data is routed through handleLaunchUri and
        // handlePendingMove.
        if (type != null && type.equals("notification")) {
            Resources resources = getResources();
            String string = resources.getString(R.string.dialog_notification_title);
            String string2 = resources.getString(R.string.dialog_button_close);
            String stringExtra = intent.getStringExtra("message");
            String str4 = "[" + intent.getStringExtra("app_name") + "]  " + stringExtra;
            String stringExtra2 = intent.getStringExtra("app_id");
            String stringExtra3 = intent.getStringExtra("news_id");
            String stringExtra4 = intent.getStringExtra("coupons_id");
            String stringExtra5 = intent.getStringExtra("tickets_id");
            String stringExtra6 = intent.getStringExtra("histories_id");
            // Each id present is stored against the notification's app_id, for the matching screen
            // to read later.
            if (stringExtra3 != null) {
                SessionPrefs.getInstance(getApplicationContext()).setNewsId(stringExtra2, stringExtra3);
            }
            if (stringExtra4 != null) {
                SessionPrefs.getInstance(getApplicationContext()).setCouponId(stringExtra2, stringExtra4);
            }
            if (stringExtra5 != null) {
                SessionPrefs.getInstance(getApplicationContext()).setTicketId(stringExtra2, stringExtra5);
            }
            if (stringExtra6 != null) {
                SessionPrefs.getInstance(getApplicationContext()).setTimelineId(stringExtra2, stringExtra6);
            }
            if (str4 == null || str4.length() == 0 || str4.equals("")) {
                return;
            }
            if (this.appContext == null) {
                this.appContext = this;
            }
            String str5 = str4;
            notificationDialog = new AlertDialog.Builder(this)
                    .setTitle(string)
                    .setMessage(str5)
                    .setPositiveButton(string2,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i2) {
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
                                        RootActivityImpl.this.getSupportFragmentManager().a("fragment_top", 0);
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
                    handleLaunchUri(data);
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
    public void onRequestPermissionsResult(int i2, String[] strArr, int[] iArr) {
        super.onRequestPermissionsResult(i2, strArr, iArr);
        switch (i2) {
            case 1000:
                if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != 0) {
                    // If the permission is denied and shouldShowRequestPermissionRationale is
                    // false, the system will not prompt again. handlePermissionResult then deals
                    // with it. If a rationale may still be shown, nothing happens here.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA")) {
                        handlePermissionResult();
                        return;
                    }
                    return;
                }
                // The camera only starts if a helper was set before the request. Otherwise the
                // grant is silently ignored.
                DbHelper dbHelper = this.cameraHelper;
                if (dbHelper != null) {
                    dbHelper.startCamera(this);
                }
                return;
            case 1001:
                if (ContextCompat.checkSelfPermission(this, "android.permission.CALL_PHONE") != 0) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CALL_PHONE")) {
                        handlePermissionResult();
                        return;
                    }
                    return;
                }
                break;
            case 1002:
                if (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != 0) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_PHONE_STATE")) {
                        handlePermissionResult();
                        return;
                    }
                    return;
                }
                break;
            default:
                // For storage, a grant or a still-askable denial ends here. Only a denial that the
                // system will not prompt for again goes on.
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    return;
                } else {
                    handlePermissionResult();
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
                                    RootActivityImpl.this.fragmentManager.a("fragment_top", 0);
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
        // The connectivity receiver and accelerometer listener are registered on each resume. The
        // listener is unregistered in onPause; the receiver is unregistered only in onDestroy.
        registerReceiver(this.connectivityReceiver, this.broadcastFilter);
        // Sensor type 1 is the accelerometer, and rate 2 is SENSOR_DELAY_UI.
        Sensor defaultSensor = this.sensorManager.getDefaultSensor(1);
        SensorManager sensorManager = this.sensorManager;
        sensorManager.registerListener(this, defaultSensor, 2);
        // When skipResume is set, only the registrations above run. The login, permission and load
        // flow and the counter resets below are skipped.
        if (this.skipResume) {
            return;
        }
        // With the permission-dialog flag unset, the login flow runs. With it set, the shop
        // database download runs if a download or update is pending, and the settings load runs
        // otherwise.
        if (!SessionPrefs.getInstance(appContext).isShowDialogPermission()) {
            startLoginFlow();
        } else if (SessionPrefs.getInstance(appContext).isShowDialogPermission()) {
            if (this.needsShopDownload || this.needsShopUpdate) {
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

                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0 ||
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
                    onStoragePermissionGranted();
                } else if (this.needsShopDownload || this.needsShopUpdate) {
                    new ShopDatabaseDownloadTask().execute(new Void[0]);
                } else {
                    startSettingsLoad();
                }
            } else if (this.needsShopDownload || this.needsShopUpdate) {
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
            if (appSettings.isShakeMotionOn()) {
                // Shake handling needs shake motion switched on in the settings and a non-empty
                // member id. It also reads memberInfo, so memberInfo must be set whenever
                // appSettings is.
                if (!(memberInfo.getMemberId() == null || memberInfo.getMemberId().equals("")))
                    if (sensorEvent.sensor.getType() == 1) {
                        long currentTimeMillis = System.currentTimeMillis();
                        long previousShakeTime = this.lastShakeTime;
                        // Samples closer than 100 ms to the last accepted one are dropped, so the
                        // divisor below is always above 100 and never zero. The previous x/y/z
                        // values are updated only for accepted samples.
                        if (currentTimeMillis - previousShakeTime > 100) {
                            this.lastShakeTime = currentTimeMillis;
                            float f2 = sensorEvent.values[0];
                            float f3 = sensorEvent.values[1];
                            float f4 = sensorEvent.values[2];
                            // shake speed since the previous sample, scaled to compare against the threshold
                            if ((Math.abs(((f2 + f3) + f4) - this.lastSensorX - this.lastSensorY - this.lastSensorZ) / ((float) (currentTimeMillis - previousShakeTime))) * 10000.0f > 3500.0f && this.retryCount != 8) {
                                Bundle bundle = new Bundle();
                                bundle.putString("MOVE_URL", appSettings.getShakeMotionUrl());
                                bundle.putBoolean("IS_SHAKE", true);
                                logEvent("RootActivity", "move_web_shake", bundle);
                            }
                            this.lastSensorX = f2;
                            this.lastSensorY = f3;
                            this.lastSensorZ = f4;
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

    public void applyLocale(String str) {
        Locale locale;
        // "zh_TW" gets a mapped constant because new Locale("zh_TW") would treat the whole string
        // as a language code and carry no region. "yo" is shown with the Japanese locale. Any
        // other code is used as a plain language code.
        if (str.equals("zh_TW")) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if (str.equals("yo")) {
            locale = new Locale("ja");
        } else {
            locale = new Locale(str);
        }
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        // From API 24 the locale is set through setLocale. The public locale field is the older
        // way of doing the same thing.
        if (Build.VERSION.SDK_INT >= 24) {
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
        templateLangFolder = new File(appDataDir + "/template/" + str);
        commonLangFolder = new File(appDataDir + "/common/" + str);
        this.commonZipPath = appDataDir + "/common.zip";
        String absolutePath = appDataFolder.getAbsolutePath();
        // The stored URL roots all end in "/", so callers can append file names straight onto
        // them.
        SessionPrefs.getInstance(this).setUrlFolder(absolutePath);
        StringBuilder sb = new StringBuilder();
        sb.append(absolutePath);
        sb.append("/template/");
        sb.append(str);
        String str2 = "/";
        sb.append(str2);
        SessionPrefs.getInstance(this).setUrlTemplate(sb.toString());
        SessionPrefs.getInstance(this).setUrlCommon(absolutePath + "/common/" + str + str2);
        SessionPrefs.getInstance(this).setUrlTemplateCommon(absolutePath + "/template/common/");
        SessionPrefs.getInstance(this).setUrlCommonCommon(absolutePath + "/common/common/");
        // The chosen code is saved per appId, so the next initLanguage takes the stored branch
        // instead of asking the server.
        SessionPrefs.getInstance(this).setLanguage(this.appId, str);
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
                    public void onClick(DialogInterface dialogInterface, int i2) {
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

}
