package jp.gartador.bacchus;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import jp.gartador.bacchus.beacon.BeaconCallbacks;
import jp.gartador.bacchus.beacon.BeaconHelper;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.imagecache.FileBitmapStore;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.fragment.BeaconDialogFragment;
import jp.gartador.bacchus.fragment.FooterFragment;
import jp.gartador.bacchus.fragment.IntroduceFragment;
import jp.gartador.bacchus.fragment.MemberCardNewFragment;
import jp.gartador.bacchus.fragment.NavigationFragment;
import jp.gartador.bacchus.fragment.PointDetailFragment;
import jp.gartador.bacchus.fragment.PointFragment;
import jp.gartador.bacchus.fragment.SettingFragment;
import jp.gartador.bacchus.fragment.StampFragment;
import jp.gartador.bacchus.fragment.WebFragment;
import jp.gartador.bacchus.fragment.appsearch.AppSearchFragment;
import jp.gartador.bacchus.fragment.appsearch2.AppSearchOmiseFragment;
import jp.gartador.bacchus.fragment.membercard.CartFragment;
import jp.gartador.bacchus.fragment.membercard.MemberLoginFragment;
import jp.gartador.bacchus.fragment.membercard.RoadServiceInputFragment;
import jp.gartador.bacchus.fragment.membercard.RoadServiceMapFragment;
import jp.gartador.bacchus.fragment.shopdetails.OmiseSearchMapFragment;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.AppSettings;
import jp.gartador.bacchus.model.DeepLinkParser;
import jp.gartador.bacchus.model.DisplayStyle;
import jp.gartador.bacchus.model.MemberInfo2;
import jp.gartador.bacchus.network.api.ApiRequest;
import jp.gartador.bacchus.network.api.NetworkClient;
import jp.gartador.bacchus.storage.SessionPrefs;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class RootActivityImpl extends FragmentActivity implements SensorEventListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, BeaconCallbacks.BeaconListener, AbstractCommonFragment.FragmentCallback, BeaconDialogFragment.DismissListener, NetworkClient.ResponseListener, ApiRequest.Callback {
    public final String logTag;

    private Context appContext = null;

    private FragmentManager fragmentManager;

    // GCM
    private GoogleCloudMessaging gcmClient = null;

    // Fragment
    public MemberCardNewFragment memberFragment = null;
    public IntroduceFragment introduceFragment = null;
    public RoadServiceMapFragment addressForm = null;
    public RoadServiceInputFragment contactInfoForm = null;
    public MemberLoginFragment memberLoginFragment = null;
    public NavigationFragment bottomMenuFragment = null;
    public FooterFragment footerFragment = null;
    public WebFragment contentFragment = null;
    public CartFragment cartFragment = null;
    private StampFragment stampFragment = null;
    public PointFragment pointFragment = null;
    public PointDetailFragment detailFragment = null;
    public SettingFragment settingFragment = null;
    public OmiseSearchMapFragment omiseSearchMapFragment = null;


    public AppSearchOmiseFragment appSearchOmiseFragment = null;
    public AppSearchFragment appSearchFragment = null;

    private FirebaseAnalytics analytics;

    private BeaconCallbacks beaconCallbacks;
    private boolean beaconStarted = false;
    private DeepLinkParser deepLinkHandler = null;

    public static MemberInfo2 userInfo;
    public static AppSettings appConfig;

    // パーミッション説明ダイアログのテーマ
    public int dialogTheme = 0;

    public boolean needsPhoneState = false;

    public float touchStartY;

    public boolean overrideBackKey = false;

    private boolean beaconAlertShowing;

    public int retryCount = 0;

    private boolean gcmRegistered = false;
    private boolean loadFailed = false;
    private boolean loadRetried = false;
    public boolean restarted = false;

    public static int timeoutMillis = 30000;

    public boolean downloadShopDb = false;
    public boolean updateShopDb = false;

    public boolean backKeyConsumed = false;
    public boolean userStatusRequesting;

    public static DisplayStyle appState = new DisplayStyle();
    Resources resources;
    public FileBitmapStore dataStore = null;

    public boolean initialized;
    public String appId;
    boolean loaded;
    int permissionRequestCode;
    public final int baseWidth;
    public final int baseHeight;
    private Vibrator vibrator;

    public class ZipExtractTask extends AsyncTask {
        protected String extractCommonZip(String... args) {
            String zipPath = zipDir + "/common.zip";
            String outputPath = appDataDir;
            String bpw = AppConfig.getInstance().getZipPassword();
            try {
                ZipFile zipFile = new ZipFile(zipPath);
                // The password is set only for encrypted archives. A ZipException during
                // extraction is swallowed, so the chain in onExtractFinished still runs even when
                // nothing was extracted.
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword(bpw);
                }
                zipFile.extractAll(outputPath);
            } catch (ZipException e) {
            }
            // This always returns null, so onExtractFinished receives null.
            return null;
        }

        protected void onExtractFinished(String outFile) {
            super.onPostExecute(outFile);

            // Once httpRetryCount is over 3, the network error dialog is shown and the chain
            // stops. Otherwise template extraction follows on from common.zip extraction.
            if(httpRetryCount > 3 ) {
                showNetworkErrorDialog();
            }else{
                TemplateUnzipTask taskU = new TemplateUnzipTask();
                taskU.execute(new String[0]);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return extractCommonZip((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onExtractFinished((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    // Alert Dialog
    public AlertDialog errorDialog;
    private AlertDialog alertDialog;

    // Permission
    private boolean callPermissionPending = false;
    private boolean storagePermissionRequested = false;
    private boolean callPermissionRequested = false;

    private AlertDialog callDialog;

    public boolean foreground = false;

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

    public CookieManager cookieManager;

    private class PageWebViewClient extends WebViewClient {
        private ProgressDialog progressDialog;

        public PageWebViewClient() {
            super();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressDialog.hide();
            // After each page loads, this reads the text of the first code element and passes it
            // to alert(), which JsAlertChromeClient intercepts. Nothing is alerted when the page
            // has no code element.
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The progress dialog is created once per client on the first page start and reused
            // after that.
            if (progressDialog == null) {
                String ms = resources.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(ms);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            progressDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A navigation to the exact Twitter authorize URL is replaced by linkUrl when linkUrl
            // is set. Every URL, including the replaced one, is loaded inside this web view.
            if (linkUrl != null && url.equals("https://twitter.com/oauth/authorize")) {
                url = linkUrl;
            }
            view.loadUrl(url);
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
                params.putString("mobile_number", String.format("%1$07d", userInfo.getMemberId()));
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

                    String token1 = FirebaseInstanceId.getInstance().getToken();
                    userInfo.setToken(token1);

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
        if (appState.memberType != null && !appState.memberType.isEmpty()) {
            String[] types = appState.memberType.split(",");
            if (types.length > 0) {
                String type1 = types[0];

                // The memberType value has the form "WEB,<url>". When the URL part is present and
                // non-empty, it opens the URL instead of the card. Any other value falls through
                // to the native member card.
                if (type1 != null && type1.equals("WEB") && types.length > 1) {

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
        pushFragment(memberFragment, "MOVE_MEMBER");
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
        if (appConfig.getReserveUrl() != null && !appConfig.getReserveUrl().equals("")) {
            Bundle args = new Bundle();
            args.putString("MOVE_URL", appConfig.getReserveUrl());
            args.putString("ACCESS", "1");
            logEvent("RootActivity", "move_web", args);
        } else if (appConfig.getReserveTel() != null && !appConfig.getReserveTel().equals("")) {
            showCallConfirm(appConfig.getReserveTel());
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

    public MediaPlayer adSoundPlayer;

    private void showBeaconAlert() {
        Resources resources = getResources();
        AlertDialog dialog;
        String ti = resources.getString(R.string.dialog_confirm_title);
        String me = resources.getString(R.string.beacon_stamp_deafult);
        String bt = resources.getString(R.string.dialog_button_close);

        dialog = new AlertDialog.Builder(this)
                .setTitle(ti)
                .setMessage(me)
                .setPositiveButton(bt, new DialogInterface.OnClickListener() {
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

    // ビーコンアラートを再び表示できるまでの秒数
    public String beaconWaitSeconds;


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
        callPermissionPending = true;
        // パーミッションの確認
        if (Integer.valueOf(Build.VERSION.SDK_INT) >= Build.VERSION_CODES.M) {
            String[] permissions2 = {
                    Manifest.permission.CALL_PHONE,
            };
            int permission2 = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
            if (permission2 != PackageManager.PERMISSION_GRANTED) {
                // The permission request is repeated only if the system would show a rationale, or
                // if it has never been asked in this activity. Otherwise the method returns
                // without showing callDialog, and callPermissionPending stays true.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE) || !callPermissionRequested) {
                    callPermissionRequested = true;
                    ActivityCompat.requestPermissions(
                            this,
                            permissions2,
                            1001
                    );
                }
                return;
            }
        }

        // This is reached only when CALL_PHONE is already granted, or below API 23.
        callDialog.show();
        callPermissionPending = false;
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
                        Intent intent1 = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent1.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent1);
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

        if (Build.VERSION.SDK_INT >= 29) {
            int mode = getResources().getConfiguration().uiMode &
                    Configuration.UI_MODE_NIGHT_MASK;
            // On API 29 and above the dialog theme follows night mode, 3 for light and 2 for dark.
            // An undefined night mode keeps the previous dialogTheme.
            switch (mode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    dialogTheme = 3;
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    dialogTheme = 2;
                    break;
            }
        } else {
            dialogTheme = 3;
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

                            String[] permissions2 = {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.BLUETOOTH,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                            };

                            // The base permission set is replaced in two cases: READ_PHONE_STATE
                            // is added when needsPhoneState is set, and for the two sanaioil app
                            // IDs location is dropped.
                            if (needsPhoneState) {
                                permissions2 = new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.BLUETOOTH,
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.READ_PHONE_STATE
                                };
                            } else {
                                if (appId.equals(getResources().getString(R.string.app_id_sanaioil)) ||
                                        appId.equals(getResources().getString(R.string.app_id_sanaioil_honban))) {
                                    permissions2 = new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.BLUETOOTH,
                                    };
                                }
                            }

                            boolean hasBlePermission = hasPermissions(RootActivityImpl.this, permissions2);

                            int permission = ContextCompat.checkSelfPermission(RootActivityImpl.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            // The request is sent when external-storage write is missing or any
                            // permission in permissions2 is missing. The rationale check looks
                            // only at WRITE_EXTERNAL_STORAGE.
                            if (permission != PackageManager.PERMISSION_GRANTED || !hasBlePermission) {
                                // 許可されていない時
                                if (ActivityCompat.shouldShowRequestPermissionRationale(RootActivityImpl.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        || !storagePermissionRequested) {
                                    storagePermissionRequested = true;
                                    ActivityCompat.requestPermissions(
                                            RootActivityImpl.this,
                                            permissions2,
                                            permissionRequestCode
                                    );
                                }
                            } else {
                                // When everything is granted, a pending call permission is handled
                                // first. Otherwise shop DB download or the settings load starts.
                                if (callPermissionPending) {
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

        ArrayList<ResolveInfo> resolveInfos = findCustomTabBrowsers(context);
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

}
