package jp.gartador.bacchus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import jp.gartador.bacchus.beacon.BeaconHelper;
import jp.gartador.bacchus.beacon.BeaconMonitor;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.helper.FragmentHelper;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.common.method.CsvParser;
import jp.gartador.bacchus.database.ShopDatabaseHelper;
import jp.gartador.bacchus.fragment.BeaconDialogFragment;
import jp.gartador.bacchus.fragment.FooterFragment;
import jp.gartador.bacchus.fragment.PointDetailFragment;
import jp.gartador.bacchus.fragment.StampFragment;
import jp.gartador.bacchus.fragment.WebFragment;
import jp.gartador.bacchus.fragment.shopdetails.OmiseSearchShopListFragment;
import jp.gartador.bacchus.model.ActivityParams;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.AppConfig2;
import jp.gartador.bacchus.model.AppSettings;
import jp.gartador.bacchus.model.BeaconDataManager;
import jp.gartador.bacchus.model.DemoShopRecord;
import jp.gartador.bacchus.model.MemberInfo2;
import jp.gartador.bacchus.network.api.ApiClient;
import jp.gartador.bacchus.network.api.ApiRequest;
import jp.gartador.bacchus.storage.SessionPrefs;
import org.json.JSONException;
import org.json.JSONObject;

public class RootActivityImpl extends FragmentActivity
        implements SensorEventListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        BeaconMonitor.BeaconListener, FragmentHelper.FragmentCallback, BeaconDialogFragment.DismissListener,
        ApiClient.ResponseListener, ApiRequest.Callback {
    public static int timeoutMillis = 30000;
    // ユーザー情報
    public static MemberInfo2 userInfo;
    public static BeaconDataManager beaconRegistry2 = new BeaconDataManager();
    public static AppConfig2 appSettings2 = new AppConfig2();
    public static AppSettings appSettings;
    public static boolean analyticsEnabled;
    public final String logTag;
    public final int requestCode;
    public boolean downloadInProgress;
    // アプリケーション情報
    public String appId;
    public String currentTitle;
    public boolean dialogShowing;
    public FooterFragment mainFragment;
    public ShopDatabaseHelper shopDatabase;
    public boolean isPaused;
    Resources resources;
    public WebFragment contentFragment;
    public PointDetailFragment detailFragment;
    public boolean showLoadingSpinner;
    public boolean isBusy;
    public boolean isActive;
    public boolean isSuspended;
    public CookieManager cookieManager;//クッキーマネージャー
    public float touchStartX;
    public OmiseSearchShopListFragment shopSearchFragment;
    public boolean appendMemberId;        // trueの場合、外部URLに会員番号を付与する
    public boolean externalBrowserOpened;        // 外部ブラウザ表示フラグ
    public boolean showTutorialFirst;
    public boolean showLoginFirst;
    public boolean skipOncePopup;
    private Context appContext;
    private FragmentManager fragmentManager;
    private StampFragment stampFragment;
    private boolean moveUrlPending;
    public boolean moveToMyPage;
    private int retryCount;
    private BeaconDialogFragment adDialog;
    private boolean beaconRepeatAllowed;
    private boolean beaconHandled;
    private String beaconUuid, beaconMajor, beaconMinor;
    public MediaPlayer adSoundPlayer;
    private String installTag;

    public ActivityParams storeParams;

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

    /**
     * WebChromeClientのイベント処理
     */
    private class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The web view is hidden as soon as an alert arrives. An empty message shows nothing,
            // and returning true blocks the default dialog.
            webView.setVisibility(View.INVISIBLE);
            if (message != null && message.length() != 0) {
                introduceFragment.showAlert(message);
            }
            return true;
        }
    }

    /**
     * WebViewClientのイベント処理
     */
    private class PageWebViewClient extends WebViewClient {
        private ProgressDialog progressDialog;

        public PageWebViewClient() {
            super();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // One progress dialog is created lazily for each client and reused across page loads.
            if (progressDialog == null) {
                String msg = resources.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(msg);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            progressDialog.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressDialog.hide();
            // After each page loads, the text of the first <code> element (if there is one) is
            // sent through alert, which JsAlertChromeClient intercepts.
            String jsStr = "javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);";
            view.loadUrl(jsStr);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A redirect to the Twitter authorize page is replaced with linkUrl whenever linkUrl
            // is set.
            if (linkUrl != null && url.equals("https://twitter.com/oauth/authorize")) {
                view.loadUrl(linkUrl);
            } else {
                view.loadUrl(url);
            }


            return true;
        }
    }

    // 外部URL、またはPDFを開く
    private void openMoveUrl(String url, Bundle args) {

        // 外部ブラウザで開く場合
        if (analyticsEnabled || matchesKeyword(url)) {
            if (url.startsWith("http")) {
                // appendMemberIdがtrueの場合、urlに会員番号を付与する
                // urlに&memberと?が含まれている場合は&で繋げる
                if (appendMemberId) {
                    String memberid = userInfo.getMemberId();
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

                if (appSettings2.isCustomTabEnabled()) {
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
                String rep = resources.getString(R.string.dialog_button_close);
                showAlertDialog(title, msg, rep);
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
            FragmentTransaction tx = fragmentManager.a();
            tx.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
            // If a web fragment is already in the manager, its arguments are updated in place
            // instead of being added again, so the back stack does not grow with duplicate
            // entries.
            if (fragmentManager.findFragmentByTag("fragment_web") != null) {
                contentFragment.applyArguments(args);
            } else {
                tx.b(R.id.container, contentFragment, "fragment_web").a("fragment_web").b();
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

    private void updateProgressFragment(boolean isStampComplete, String tagid) {
        stampFragment.removeStampViews();
        if (isStampComplete) {
            stampFragment.restoreCountView();
            stampFragment.refreshStampsForType(true, tagid);
        } else {
            stampFragment.restoreCountView();
            stampFragment.refreshStampsForType(true, userInfo.getStampTagId());
        }
    }

    private boolean checkNavigationTransition(NavigationButton button, String tagNext) {

        if (button.navigationType == NavigationButton.NavigationType.NAVIGATION_FOOTER
                || button.navigationType == NavigationButton.NavigationType.NAVIGATION_DRAWER) {

            // Only the first visible fragment that isn't the navigation drawer or footer decides
            // the result.
            for (Fragment now : fragmentManager.e()) {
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
                            getSupportFragmentManager().a("fragment_top", 0);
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
        if (userInfo.getMemberId() != null && !userInfo.getMemberId().equals("")) {
            saveInstallTag(appId, "INSTALL_END");
        }

        // Navigation is skipped when the fragment manager has no fragments yet; the install tag is
        // still saved before this check.
        if (fragmentManager.e() == null || fragmentManager.d() == 0) {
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
                } else if (appSettings.isFuturePayEnabled() && userInfo.getFuturePayAccountId() != null && userInfo.getFuturePayAccountId().length() > 0 && userInfo.getFuturePayAccountKey() != null && userInfo.getFuturePayAccountKey().length() > 0 && isMoveFuturePayRegistTop) {
                    logEvent("RootActivity", "move_futurepay_top", null);
                } else {
                    if (showLoginFirst) {
                        Bundle args = new Bundle();
                        args.putBoolean("isFirst", true);
                        logEvent("RootActivity", "move_login_hakuju", args);
                    } else if (appSettings.isIntroductionFlag()) {
                        logEvent("RootActivity", "move_first_guide", null);
                    } else if (showTutorialFirst) {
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
        // A beacon notice is handled only once unless repeats are allowed. The flag is set before
        // the lookup, so even an unknown beacon uses up the single allowed attempt.
        if (beaconHandled && !beaconRepeatAllowed) {
            return;
        }
        beaconHandled = true;

        // 範囲にあるBeacon領域に存在するかチェックする
        BeaconDataManager.BeaconEntry beaconEntry = null;
        List<BeaconDataManager.BeaconEntry> entries = beaconRegistry2.getBeaconEntries();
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
                CommonUtils.saveLoginData(this, userInfo.getMemberId());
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
    private boolean isAppInstalled(String uri, String uri2) {
        boolean installed = false;
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> listAppcations = pm
                .getInstalledApplications(0);
        if (listAppcations != null) {
            for (ApplicationInfo ai : listAppcations) {

                // A match is accepted on either app label, or on the package name compared against
                // the first argument only.
                if (ai.loadLabel(pm).toString().equals(uri)
                        || ai.loadLabel(pm).toString().equals(uri2)
                        || ai.packageName.toString().equals(uri)) {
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
            if (shopDatabase.hasShop(item.getId())) {
                shopDatabase.updateShop(item);

            } else {
                shopDatabase.insertShop(item);
            }
        }
    }
}
