package jp.gartador.bacchus;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import jp.gartador.bacchus.beacon.BeaconManager;
import jp.gartador.bacchus.common.custom_layout.NavigationDrawer;
import jp.gartador.bacchus.common.custom_layout.TimelineImageSaver;
import jp.gartador.bacchus.common.dialog.CommonDialog;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.common.method.ReceiveActivity;
import jp.gartador.bacchus.common.util.FileUtils;
import jp.gartador.bacchus.database.ShopDatabase;
import jp.gartador.bacchus.database.ShopDatabaseHelper;
import jp.gartador.bacchus.fragment.BeaconDialogFragment;
import jp.gartador.bacchus.fragment.PointDetailFragment;
import jp.gartador.bacchus.fragment.PointFragment;
import jp.gartador.bacchus.fragment.SettingFragment;
import jp.gartador.bacchus.fragment.TimelineEditFragment;
import jp.gartador.bacchus.fragment.TopFragment;
import jp.gartador.bacchus.fragment.WebFragment;
import jp.gartador.bacchus.fragment.mybike.MyBikeFragment;
import jp.gartador.bacchus.fragment.car.CarDataFragment;
import jp.gartador.bacchus.fragment.shop.ShopDetailFragment;
import jp.gartador.bacchus.fragment.shop.ShopListFragment;
import jp.gartador.bacchus.model.AdInfo;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.AppSettings;
import jp.gartador.bacchus.model.CameraHelper;
import jp.gartador.bacchus.model.DemoShopRecord;
import jp.gartador.bacchus.model.DialogAdManager;
import jp.gartador.bacchus.model.ShopAppList;
import jp.gartador.bacchus.model.ShopRecord;
import jp.gartador.bacchus.network.api.ApiClient;
import jp.gartador.bacchus.network.api.ApiTask;
import jp.gartador.bacchus.network.social.FacebookLogin;
import jp.gartador.bacchus.storage.SessionPrefs;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class RootActivityImpl extends FragmentActivity
        implements SensorEventListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        BeaconManager.BeaconListener,
        CommonDialog.FragmentCallback, BeaconDialogFragment.DismissListener,
        ApiClient.ResponseListener, ApiTask.Callback {
    public static boolean analyticsEnabled;
    public static AppSettings appConfig;
    public static int timeoutMillis = 30 * 1000;
    /**
     * Beaconダイアログ表示可能か
     */
    public static boolean beaconActive;
    public static DialogAdManager beaconRegistry = new DialogAdManager();
    /**
     * 画像取得キャッシュフォルダ
     */
    public static String cacheDirPath = null;
    /**
     * ブロードキャスト Action名
     */
    public static String broadcastAction = null;
    public boolean dialogShowing;
    public String currentTitle;
    public AlertDialog dlg;
    public MyBikeFragment myBikeFragment;
    public SettingFragment settingFragment;
    public TopFragment topFragment;
    public WebFragment contentFragment;
    public ShopDetailFragment shopDetailFragment;
    public PointFragment pointFragment;
    public PointDetailFragment pointDetailFragment;
    public ShopListFragment shopListFragment;
    public CarDataFragment formFragment;
    public boolean started;
    public TimelineImageSaver imageSaver;
    SensorManager sensorManager;
    List<ShopAppList> beaconList;
    public String appId;
    /**
     * 広告の再表示までの秒数
     */
    public String adIntervalSeconds;
    public ShopDatabaseHelper shopDbHelper;
    public ShopDatabase appleCarShopRepository;
    List<DemoShopRecord> cachedDetails;
    List<ShopRecord> bannerList;
    private BeaconDialogFragment currentAdDialog;
    private WebView linkWebView;
    private String linkUrl;
    private GoogleCloudMessaging gcmClient;
    private Tracker analyticsTracker;
    Resources resources;
    private FragmentManager fragmentManager;
    private TimelineEditFragment timelineEditFragment;
    private FacebookLogin facebookLogin;
    public boolean menuMode;
    private IntentFilter tokenFilter;
    private File externalDir;
    public FileUtils fileUtils;
    public NavigationDrawer customLayout;
    public CookieManager cookieManager;
    public final String logTag;
    private String appVersion;
    private String installTag;
    private boolean callDialogPending;
    private AlertDialog callConfirmDialog;
    public boolean resumeFlag;
    /**
     * BackStackの数
     */
    int backStackDepth;
    public final int requestCodeCamera;
    public final int requestCodeStorage;
    public final int requestCodeGallery;
    public float touchStartY;
    private boolean returnedFromActivity;
    private boolean callRequested;
    /**
     * Analytics 除外設定
     */
    public boolean analyticsOptOut;
    public boolean isPaused;
    boolean beaconDisplayEnabled;
    public int retryCount;
    public int currentPage;
    private boolean beaconScanStarted;
    public boolean beaconStopped;
    private boolean beaconReady;
    private boolean beaconSent;
    private String beaconUuid;
    private String beaconMajor;
    private String beaconMinor;
    /**
     * フラグ　一斉配信ページを表示
     */
    public boolean showBroadcastPage;
    private String lastAddress;
    public boolean demoMode;
    public boolean bannerMode;
    public boolean demoListMode;
    public boolean databaseChecked;
    public boolean loadSettingsOnStart;
    public CameraHelper cameraHelper;

    private class JsAlertChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 JsResult result) {

            linkWebView.setVisibility(View.INVISIBLE);

            if (message == null || message.length() == 0)
                return true;

            introduceFragment.showAlert(message);

            return true;
        }

    }

    private class PageWebViewClient extends WebViewClient {

        private ProgressDialog progressDialog;

        public PageWebViewClient() {
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // onPageStarted normally runs first, so the progress dialog already exists; if it has
            // not run, this line throws a NullPointerException.
            progressDialog.hide();

            // Reports the text of the first code element through a JS alert
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public void onPageStarted(WebView view, String url,
                                  android.graphics.Bitmap favicon) {

            // The progress dialog is created once per client and reused for every page load.
            if (progressDialog == null) {
                String alertMessage = resources.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(alertMessage);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }

            progressDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Loading this authorize URL is redirected to the link URL given to showToast; every
            // other URL is loaded in the same WebView instead of leaving the app.
            if (linkUrl != null && url.equals("https://twitter.com/oauth/authorize")) {
                url = linkUrl;
            }
            view.loadUrl(url);
            return true;
        }
    }

    public class UnzipCommonTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String zipPath = RootActivityImpl.zipDir + "/common.zip";
            String destDir = RootActivityImpl.appDataDir;
            String password = AppConfig.getInstance().getZipPassword();
            try {
                ZipFile zipFile = new ZipFile(zipPath);
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword(password);
                }
                String basePath = new File(destDir).getCanonicalPath();
                // Every entry name is resolved against the canonical target directory before
                // anything is written; one entry that would land outside it (for example "../x")
                // aborts the whole extraction with nothing unpacked.
                for (Object header : zipFile.getFileHeaders()) {
                    if (!isInsideDir(basePath, ((FileHeader) header).getFileName())) {
                        return null;
                    }
                }
                // Zip and I/O failures are swallowed, so onPostExecute runs the same way whether
                // or not extraction succeeded.
                zipFile.extractAll(destDir);
            } catch (ZipException e) {
            } catch (IOException e) {
            }
            return null;
        }

        private boolean isInsideDir(String basePath, String entryName) throws IOException {
            String path = new File(basePath, entryName).getCanonicalPath();
            // The separator suffix keeps a sibling such as "/data/app2" from passing as inside
            // "/data/app"; an entry resolving to the base directory itself is allowed.
            return path.equals(basePath) || path.startsWith(basePath + File.separator);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Once the setup retry count exceeds 3 the network error dialog is shown instead of
            // starting the common data task again.
            if (setupRetryCount > 3) {
                showNetworkErrorDialog();
            } else {
                new CommonDataTask().execute(new String[0]);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    public void showCallConfirm(final String callingnumber) {
        // An empty or null number shows a toast and builds no dialog.
        if (callingnumber == null || callingnumber.length() <= 0) {
            Toast.makeText(this, "callingnumber_out", Toast.LENGTH_LONG).show();
            return;
        }

        Resources localResources = getResources();
        String str1 = localResources.getString(R.string.dialog_confirm_title);
        String str2 = localResources.getString(R.string.dialog_call_confirm);
        String str3 = localResources.getString(R.string.dialog_button_yes);
        String str4 = localResources.getString(R.string.dialog_button_no);

        this.callConfirmDialog = new AlertDialog.Builder(this).setTitle(str1)
                .setMessage(str2 + callingnumber)
                .setPositiveButton(str3, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callRequested = false;
                        retryCount = 0;
                        Intent localIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + callingnumber));
                        startActivity(localIntent);
                        callDialogPending = false;
                        callConfirmDialog = null;
                    }
                }).setNegativeButton(str4, new DialogInterface.OnClickListener() {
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
        showPendingDialog();
    }

    public void openReceive() {
        ReceiveActivity.setNotification(this);
    }

    @Override
    public void showToast(String url) {
        this.linkUrl = url;

        linkWebView = (WebView) findViewById(R.id.link_web);
        linkWebView.setVisibility(View.VISIBLE);
        linkWebView.setWebViewClient(new PageWebViewClient());
        linkWebView.getSettings().setJavaScriptEnabled(true);

        // The web view client is set before loading; the chrome client that handles the alert is
        // attached after loadUrl, before the page can finish.
        linkWebView.loadUrl(url);

        linkWebView.setWebChromeClient(new JsAlertChromeClient());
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

    public void sendScreenView(String screenName) {
        // The tracker is built lazily on first use, so the opt-out flag is only read at that
        // moment; later changes to analyticsOptOut do not reach the existing tracker.
        if (analyticsTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.setAppOptOut(analyticsOptOut);
            analyticsTracker = analytics.newTracker(AppConfig.getInstance().getTrackingId());
        }
        analyticsTracker.setScreenName(screenName);
        analyticsTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * "r,g,b" 形式の色を16進カラーに変換する。該当しない場合は黒。
     */
    public String colorForRgb(String colorCode){
        String str = "#000000";
        // Only these five exact "r,g,b" strings are recognised, with no spaces allowed; for
        // example "44,44,44" gives "#2C2C2C". A null argument throws.
        if( colorCode.equals("62,62,62") ){ str = "#3E3E3E";}
        if( colorCode.equals("44,44,44") ){ str = "#2C2C2C";}
        if( colorCode.equals("27,20,20") ){ str = "#1B1414";}
        if( colorCode.equals("21,21,21") ){ str = "#151515";}
        if( colorCode.equals("255,255,255") ){ str = "#FFFFFF";}
        return str;
    }

    /**
     * 保留中のBeacon広告、または常時表示の広告を1件表示する
     */
    public void processBeacons() {

        // A pending beacon hit takes priority. Otherwise, with the iBeacon flag on and the
        // registry allowing it, only the first always-display ad is shown.
        if (beaconSent) {
            showDialogAd(beaconUuid, beaconMajor, beaconMinor);
        } else if (appConfig.isIbeaconFlag()) {

            if (!beaconRegistry.canShow(this)) return;

            for (AdInfo beaconDetailInfo : beaconRegistry.getAds()) {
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

    public CharSequence linkifyText(String longDescrip1) {
        // Paragraphs are split on newlines and words on single spaces. Any word starting with
        // "http" becomes an anchor whose text is the word itself. Each paragraph ends with "<br>",
        // so the result has a trailing break and a space before each break.
        String[] paragraphs = longDescrip1.split("[\n]");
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
                    if (timelineEditFragment != null) {
                        timelineEditFragment.setPickedImage(bmp, i.getData());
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
                        settingFragment.onImageSelected(bmp, i.getData());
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

                    SessionPrefs.getInstance(this).commitRawString(lastAddress, filPathData);

                    if (formFragment != null) {
                        formFragment.refreshPager();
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
                    SessionPrefs.getInstance(this).commitRawStringNow(lastAddress, filPathData);

                    if (myBikeFragment != null) {
                        myBikeFragment.refresh();
                    }
                } catch (Exception e) {

                }
            }
        } else if (requestCode == 1005) {

            //カメラ・ギャラリー
            if (cameraHelper != null) {
                cameraHelper.handleCameraResult(this, resultCode, i);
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

        currentTitle = AppConfig.getInstance().getContainerAppId();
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

            initManagers();

            migrateTokenEncryption();

            // cookieManager is expected to be set by initManagers. Any exception in this block is
            // swallowed, so onCreate carries on without it.
            cookieManager.setAcceptCookie(true);
            cookieManager.removeExpiredCookie();
        } catch (Exception e) {
        }

        String str = SessionPrefs.getInstance(this).getArrayShop();
        Gson gson = new Gson();
        // The stored JSON is parsed into exactly one list, chosen by the mode flags; the other two
        // lists stay null.
        if (!str.equals("")) {

            if (demoMode || demoListMode || databaseChecked) {
                List<DemoShopRecord> items = gson.fromJson(str, new TypeToken<List<DemoShopRecord>>() {
                }.getType());
                cachedDetails = items;
            } else if (bannerMode) {
                List<ShopRecord> items = gson.fromJson(str, new TypeToken<List<ShopRecord>>() {
                }.getType());
                bannerList = items;
            } else {
                List<ShopAppList> items = gson.fromJson(str, new TypeToken<List<ShopAppList>>() {
                }.getType());
                beaconList = items;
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

        initBeacons();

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

}
