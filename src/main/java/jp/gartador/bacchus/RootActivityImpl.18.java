package jp.gartador.bacchus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.File;
import java.util.List;
import jp.gartador.bacchus.beacon.BeaconCallbacks;
import jp.gartador.bacchus.beacon.model.BeaconData;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.fragment.BeaconDialogFragment;
import jp.gartador.bacchus.fragment.FooterFragment;
import jp.gartador.bacchus.fragment.GuideFragment;
import jp.gartador.bacchus.fragment.IntroduceFragment;
import jp.gartador.bacchus.fragment.NavigationFragment;
import jp.gartador.bacchus.fragment.PointFragment;
import jp.gartador.bacchus.fragment.WebFragment2;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.DeviceInfo;
import jp.gartador.bacchus.model.MemberInfo2;
import jp.gartador.bacchus.model.ShopRecord;
import jp.gartador.bacchus.model.TimelineList;
import jp.gartador.bacchus.network.api.ApiRequest;
import jp.gartador.bacchus.network.api.NetworkClient;
import jp.gartador.bacchus.storage.SessionPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ルートアクティビティ
 */
public class RootActivityImpl extends FragmentActivity implements SensorEventListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        BeaconCallbacks.BeaconListener, AbstractCommonFragment.FragmentCallback,
        BeaconDialogFragment.DismissListener, NetworkClient.ResponseListener, ApiRequest.Callback {

    public static MemberInfo2 userInfo;

    public static TimelineList connectionManager;

    public static int connectionTimeout = 30000;

    public static String appDataDir = null;

    public boolean isBusy;

    public jp.gartador.bacchus.fragment.shopdetails.WebFragment omiseSearchWebFragment;
    public jp.gartador.bacchus.fragment.applecar.AppleCarTopFragment appleCarTopFragment;
    public jp.gartador.bacchus.fragment.applecar.AppSearchOmiseSearchFragment appSearchOmiseFragment;
    public jp.gartador.bacchus.fragment.applecar.WebFragment appleCarWebFragment;
    public jp.gartador.bacchus.fragment.mybike.WebFragment marketWebFragment;
    public IntroduceFragment introduceFragment;
    public NavigationFragment bottomMenuFragment;
    public FooterFragment mainFragment;
    public PointFragment pointFragment;
    public jp.gartador.bacchus.fragment.mycar.WebFragment cartFragment4;
    public jp.gartador.bacchus.fragment.shopdetails.OmiseSearchTopFragment omiseSearchFragment;
    public jp.gartador.bacchus.fragment.shopdetails.AdvancedSearchFragment carListFragment2;
    public jp.gartador.bacchus.fragment.shopdetails.EditShopFragment editShopFragment;

    public boolean isActive;

    public WebFragment2 authWebFragment;

    public String appId;

    List<ShopRecord> bannerList;

    private jp.gartador.bacchus.fragment.appsearch2.WebFragment wagamachiWebFragment;

    private WebView webView;

    private Tracker analyticsTracker2;

    private Context appContext;

    Resources resources;

    private FragmentManager fragmentManager;

    private GuideFragment guideFragment;

    public boolean busyFlag;

    private File appDataFolder;
    private File templateFolder;
    private File commonFile;
    private File templateVersionFolder;
    private File commonVersionFolder;

    public jp.gartador.bacchus.common.imagecache.FileBitmapStore dataStore;

    public DrawerLayout drawerLayout;

    public jp.gartador.bacchus.common.custom_layout.NavigationDrawer customLayout;

    public final String logTag;

    // アラートダイアログ表示
    private AlertDialog alertDialog;

    public boolean isPaused;
    public boolean dialogShowing;
    boolean loadingFlag;
    public boolean backDialogFlag;

    private ProgressDialog progressDialog2;

    public float touchStartX;
    private float touchY;
    private float touchZ;
    private float accelX;
    private float baseScale;

    private boolean backFlag;

    public boolean debugLogEnabled;
    public boolean dataLoaded;
    public boolean analyticsOptOut;
    boolean beaconErrorShown;
    public boolean skipUserCheck;

    public int bannerCount;

    public boolean finishOnBack;
    public boolean isAppleCar;
    public boolean appBackMode;
    public boolean appMoveMode;
    public boolean shopListEditMode;

    public DeviceInfo deviceInfo;

    //JavaScriptがalertを呼び出し時の処理
    private class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            //アラートを表示する
            webView.setVisibility(View.INVISIBLE);
            // A null or empty alert still hides the WebView, but nothing is passed to
            // introduceFragment. Returning true means the WebView never shows its own alert box.
            if (null != message) {
                if (0 != message.length()) {
                    // Twitter認証コードを受信する
                    introduceFragment.onTwitterPinEntered(message);
                }
            }
            return true;
        }
    }

    private class PageWebViewClient extends WebViewClient {
        private ProgressDialog progressDialog;

        public PageWebViewClient() {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            this.progressDialog.hide();
            // After each page load this runs a script that alerts the text of the first <code>
            // element, if there is one. JsAlertChromeClient catches that alert and passes the text
            // on, so these two classes work as a pair.
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The dialog is built once, on the first page start, and the same one is shown again
            // for every later load in this client.
            if (this.progressDialog == null) {
                String message = resources.getString(R.string.dialog_load_message);
                this.progressDialog = new ProgressDialog(view.getContext());
                this.progressDialog.setMessage(message);
                this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            this.progressDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Only a request for the exact authorize address is sent to linkUrl instead, and only
            // when linkUrl is set. Every other URL loads in this same view, because returning true
            // keeps navigation out of an external browser.
            if (linkUrl == null) {
                view.loadUrl(url);
            } else {
                if (url.equals("https://twitter.com/oauth/authorize")) {
                    view.loadUrl(linkUrl);
                } else {
                    view.loadUrl(url);
                }
            }

            return true;
        }
    }

    public void showAlertDialog2(String message, String url, String buttonLabel) {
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

    @Override
    public void onBeaconData(BeaconData beaconData) {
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
        TimelineList.Timeline timeline = null;
        for (TimelineList.Timeline item : connectionManager.getTimelines()) {
            if (item.getId() == timelineId) {
                timeline = item;
                break;
            }
        }
        int id = timeline.getId();
        Bundle bundle = new Bundle();
        bundle.putInt("TIMELINE_ID", id);
        requestMove("RootActivity", "move_timeline_detail", bundle);
    }

    // 履歴に保持させず画面ロードする
    public void commitFragment(Fragment fragment, String tag, boolean tarBar, boolean back) {
        FragmentTransaction transaction = fragmentManager.a();

        transaction.b(R.id.container, fragment, tag);
        transaction.a(tag);
        transaction.c();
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
            transaction = fragmentManager.a();
            transaction.a(
                    R.anim.fragment_slide_left_enter // 入る画面
                    , R.anim.fragment_slide_left_exit // 出る画面
                    , R.anim.fragment_slide_right_enter // 戻ってくる画面
                    , R.anim.fragment_slide_right_exit // 戻る画面
            );
            // The same string is used as the fragment tag and as the back-stack name.
            transaction.b(R.id.container, omiseSearchWebFragment, "fragment_omise_search_web").a("fragment_omise_search_web");

            transaction.b();
        }
    }

    public void removeItemById(String shopCode, String designatedItemIdToRemove) {
        Gson newJson = new Gson();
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
                String jsonStrings = newJson.toJson(shopList.get(i));
                try {
                    newJsonShop.put(new JSONObject(jsonStrings));
                } catch (JSONException e) {
                }
            }

        }
        SessionPrefs.getInstance(this).setArrayShop(newJsonShop.toString());
        // bannerList and bannerCount are rebuilt from the list just saved, so they always match
        // what is stored.
        bannerList = new Gson().fromJson(newJsonShop.toString(), new TypeToken<List<ShopRecord>>() {
        }.getType());
        bannerCount = bannerList.size();
        boolean isArrived = false;
        for (final ShopRecord item : this.bannerList) {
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

    public void sendEvent(String category, String action, String label) {
        // トラッカーの生成
        if(this.analyticsTracker2 == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.setAppOptOut(this.analyticsOptOut);
            this.analyticsTracker2 = analytics.newTracker(AppConfig.getInstance().getAnalyticsId());
        }

        // Event通知
        this.analyticsTracker2.send((new HitBuilders.EventBuilder())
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
                if (this.progressDialog2 != null && this.progressDialog2.isShowing()) {
                    return true;
                }
                clearBackFlag();
                if (webView != null  && webView.getVisibility() == View.VISIBLE) {
                    webView.setVisibility(View.INVISIBLE);
                    introduceFragment.sharing = false;
                    // Back first closes the overlay WebView and ends sharing, without touching the
                    // fragment stack.
                    return false;
                }
                if(fragmentManager.e() != null){
                    // The modes are checked in a fixed order: appBackMode, then shopListEditMode,
                    // then appMoveMode, then finishOnBack. The first one that is set decides what
                    // back does.
                    if(appBackMode){
                        if(isAppleCar){
                            requestBack("RootActivity", "back_apple_car_app", null);
                            return true;
                        }
                        requestBack("RootActivity", "back_omise_search_app", null);
                        return true;
                    }
                    if(shopListEditMode){
                        if(isAppleCar){
                            // The edited list is saved before going back, so refreshShopList and
                            // reloadShopList read the new order.
                            String arr = new Gson().toJson(appSearchOmiseFragment.items);
                            SessionPrefs.getInstance(getApplicationContext()).setArrayShop(arr);
                            if(appleCarTopFragment != null) {
                                appleCarTopFragment.refreshShopList();
                            }
                            requestBack("RootActivity", "page_back", null);
                            return true;
                        }
                        String arr = new Gson().toJson(editShopFragment.items);
                        SessionPrefs.getInstance(getApplicationContext()).setArrayShop(arr);
                        if(omiseSearchFragment != null) {
                            omiseSearchFragment.reloadShopList();
                        }
                        requestBack("RootActivity", "page_back", null);
                        return true;
                    }
                    if(appMoveMode){
                        if(isAppleCar){
                            requestMove("RootActivity", "move_apple_car_app", null);
                            return true;
                        }
                        requestMove("RootActivity", "move_omise_search_app", null);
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
                    if(((Fragment)fragmentManager.e().get(fragmentManager.e().size() -1 )).getTag().equals("fragment_zuttoride_mybike") && !SessionPrefs.getInstance(this).getZuttorideMarketToken("token_"+appId).isEmpty()){
                        requestMove("RootActivity", "move_back", "fragment_top");
                        return false;
                    }
                    if(((Fragment)fragmentManager.e().get(fragmentManager.e().size() -1 )).getTag().equals("fragment_zuttoride_market_login")){
                        requestMove("RootActivity", "move_back", "fragment_top");
                        return false;
                    }
                    if(((Fragment)fragmentManager.e().get(fragmentManager.e().size() -1 )).getTag().equals("fragment_point_univa_detail")){
                        requestMove("RootActivity", "move_back", "fragment_top");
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

    public String getDeviceId() {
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
        float f = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;

        if (brightness == 1) {
            f = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        } else if (brightness == 0) {
            f = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        }
       WindowManager.LayoutParams params = getWindow().getAttributes();
       params.screenBrightness = f;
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
            transaction = fragmentManager.a();
            transaction.a(
                    R.anim.fragment_slide_left_enter // 入る画面
                    , R.anim.fragment_slide_left_exit // 出る画面
                    , R.anim.fragment_slide_right_enter // 戻ってくる画面
                    , R.anim.fragment_slide_right_exit // 戻る画面
            );
            transaction.b(R.id.container, appleCarWebFragment, "fragment_apple_car_web").a("fragment_apple_car_web");

            transaction.b();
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
            transaction = fragmentManager.a();
            transaction.a(
                    R.anim.fragment_slide_left_enter // 入る画面
                    , R.anim.fragment_slide_left_exit // 出る画面
                    , R.anim.fragment_slide_right_enter // 戻ってくる画面
                    , R.anim.fragment_slide_right_exit // 戻る画面
            );
            transaction.b(R.id.container, wagamachiWebFragment, "fragment_web_wagamachi").a("fragment_web_wagamachi");

            transaction.b();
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

        String str = appDataFolder.getAbsolutePath();
        SessionPrefs.getInstance(this).setUrlFolder(str);
        SessionPrefs.getInstance(this).setUrlTemplate(str + "/template/" + ver + "/");
        SessionPrefs.getInstance(this).setUrlCommon(str + "/common/" + ver + "/");
        // The shared "common" folders have no version part, so they are kept when ver changes.
        SessionPrefs.getInstance(this).setUrlTemplateCommon(str + "/template/common/");
        SessionPrefs.getInstance(this).setUrlCommonCommon(str + "/common/common/");
    }

    public float getTouchY() {
        return this.touchY;
    }

    public void moveMyCarWeb(final String url) {
        Bundle bundle = new Bundle();
        bundle.putString("MOVE_URL", url);

        // 遷移
        if(null != url && url.endsWith(".pdf")){
            openPdf(url);
        } else {
            cartFragment4 = new jp.gartador.bacchus.fragment.mycar.WebFragment();
            cartFragment4.setArguments(bundle);
            cartFragment4.setListener(this);
            FragmentTransaction transaction ;
            transaction = fragmentManager.a();
            transaction.a(
                    R.anim.fragment_slide_left_enter // 入る画面
                    , R.anim.fragment_slide_left_exit // 出る画面
                    , R.anim.fragment_slide_right_enter // 戻ってくる画面
                    , R.anim.fragment_slide_right_exit // 戻る画面
            );
            transaction.b(R.id.container, cartFragment4, "fragment_web_mycar").a("fragment_web_mycar");

            transaction.b();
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
            transaction = fragmentManager.a();
            transaction.a(
                    R.anim.fragment_slide_left_enter // 入る画面
                    , R.anim.fragment_slide_left_exit // 出る画面
                    , R.anim.fragment_slide_right_enter // 戻ってくる画面
                    , R.anim.fragment_slide_right_exit // 戻る画面
            );
            transaction.b(R.id.container, authWebFragment, "fragment_web_common_auth").a("fragment_web_common_auth");

            transaction.b();
        }
    }

    public float getAccelX() {
        return this.accelX;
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
            transaction = fragmentManager.a();
            transaction.a(
                    R.anim.fragment_slide_left_enter // 入る画面
                    , R.anim.fragment_slide_left_exit // 出る画面
                    , R.anim.fragment_slide_right_enter // 戻ってくる画面
                    , R.anim.fragment_slide_right_exit // 戻る画面
            );
            transaction.b(R.id.container, marketWebFragment, "fragment_web_zuttoride_market").a("fragment_web_zuttoride_market");

            transaction.b();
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
            FooterFragment footer = mainFragment;
            if (footer != null && footer.isVisible()) {
                mainFragment.setupBadges();
            }
        }
    }
}
