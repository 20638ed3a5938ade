package jp.gartador.bacchus;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.NoSuchPaddingException;
import jp.gartador.bacchus.common.custom_layout.NavigationDrawer;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.common.method.CryptoUtils;
import jp.gartador.bacchus.common.method.LocationService;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.AppConfig2;
import jp.gartador.bacchus.model.DisplayStyle;
import jp.gartador.bacchus.model.LanguageStore;
import jp.gartador.bacchus.model.ShopAppList;
import jp.gartador.bacchus.model.ShopRecord;
import jp.gartador.bacchus.model.DemoShopRecord;
import jp.gartador.bacchus.model.StampCardData;
import jp.gartador.bacchus.model.MemberInfo2;
import jp.gartador.bacchus.fragment.ContentFragment;
import jp.gartador.bacchus.fragment.PointDetailFragment;
import jp.gartador.bacchus.fragment.PointFragment;
import jp.gartador.bacchus.storage.SessionPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RootActivityImpl extends FragmentActivity
    implements SensorEventListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        jp.gartador.bacchus.beacon.BeaconManager.BeaconListener,
        jp.gartador.bacchus.common.dialog.DialogHelper.FragmentCallback,
        jp.gartador.bacchus.fragment.BaseFragment.DismissListener,
        jp.gartador.bacchus.network.api.ApiConnection.ResponseListener,
        jp.gartador.bacchus.network.api.ApiTask.Callback {

    /* ユーザー情報 */
    public  static	MemberInfo2			memberInfo;

    /* アプリ共通パラメータ */
    public static	 int timeoutMillis  = 30000;   //サーバーとの通信タイムアウト時間(ms)

    public static String languageCode;

    public static	StampCardData appSettings3 = new StampCardData();

    public static LanguageStore languageStore = new LanguageStore();

    public static ShopAppList itemStore = new ShopAppList();

    public static	AppConfig2               appSettings = new AppConfig2();
    public static	DisplayStyle             appCustomizeSettings = new DisplayStyle();
    public static	AppConfig2               appSettings2 = new AppConfig2();

    public static String cacheDirPath = null;

    public boolean firstLaunch;
    public ContentFragment contentFragment;
    public PointFragment pointFragment;
    public PointDetailFragment detailFragment2;
    public boolean debugLogEnabled;
    public String decryptedSettingsJson;
    List<ShopAppList> beaconList;
    public String appId;
    Dialog dialog;
    public    String    primaryUrlMarker;
    public    String    secondaryUrlMarker;
    public    String    tertiaryUrlMarker;
    public JSONArray shopArray;

    //自端末のロケーション情報(緯度、経度)
    public    double latitude;
    public    double longitude;

    List<DemoShopRecord> cachedDetails;
    List<ShopRecord> bannerList;
    private Context appContext;
    Resources resources;
    private LocationService locationProvider;
    private Location	lastLocation;	//位置情報

    public DrawerLayout drawerLayout;                       //Navigation Drawer
    public NavigationDrawer customLayout;              //Navigation Drawer内に追加するカスタムレイアウト
    public CookieManager cookieManager;
    public int retryCount;

    public final String logTag;

    public boolean enableTouch;

    public float touchStartX;
    public float touchStartY;

    public boolean settingsApplied;
    public boolean busyFlag;
    public boolean dataLoaded;
    boolean reloadRequested;
    public int countTabClick;

    //会員パラメータ付きURLを開いたかどうかのフラグ
    private boolean membersLinkOpened;

    /* 連携状態を判断するためのフラグ */
    public boolean memberLinked;
    public    boolean appIdFromIntent;
    public boolean  qrLinked;
    public boolean  beaconLinked;
    public boolean  shopLinked;
    public boolean databaseChecked;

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
        if(!languageStore.getLanguageList().contains("vi")) {
            vnRadio.setVisibility(View.GONE);
        }

        if(!languageStore.getLanguageList().contains("ja")) {
            jpRadio.setVisibility(View.GONE);
        }
        if(!languageStore.getLanguageList().contains("th")) {
            thRadio.setVisibility(View.GONE);
        }
        if(!languageStore.getLanguageList().contains("en")) {
            enRadio.setVisibility(View.GONE);
        }
        if(!languageStore.getLanguageList().contains("zh_TW")) {
            tcRadio.setVisibility(View.GONE);
        }
        if(!languageStore.getLanguageList().contains("yo")) {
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

    private class PageWebViewClient extends WebViewClient {
        public PageWebViewClient() {}

        //Twitter認証URLはlinkUrlが設定されていればそちらを読み込む
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only an exact match of the authorize URL is redirected; a URL with a query string or
            // other form loads as given.
            if (linkUrl != null && url.equals("https://twitter.com/oauth/authorize")) {
                view.loadUrl(linkUrl);
            }else {
                view.loadUrl(url);
            }
            // Returning true keeps every navigation inside this WebView after loadUrl has been
            // issued.
            return true;
        }

        private ProgressDialog progressDialog;

        @Override
        public void onPageStarted (WebView view, String url, Bitmap favicon){
            // One progress dialog is created lazily and reused for every page load in this client.
            if (progressDialog == null) {
                String message=resources.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(message);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            progressDialog.show();
        }

        @Override
        public void onPageFinished (WebView view, String url){
            // hide keeps the dialog for reuse by the next onPageStarted.
            progressDialog.hide();
            //ページ内の最初のcodeタグの内容をアラートで通知させる
            view.loadUrl("javascript:" +
                    "var elem = document.getElementsByTagName('code')[0];" +
                    "if(elem) alert(elem.childNodes[0].nodeValue);");
        }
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
        if(strUrl.contains(primaryUrlMarker) || strUrl.contains(secondaryUrlMarker)
                || strUrl.contains(tertiaryUrlMarker) || blnIsMembersParam ==true){
            membersLinkOpened = true;
            // The member id is zero-padded to seven digits, e.g. "42" becomes "0000042";
            // Integer.valueOf throws NumberFormatException if the id is not a plain integer.
            String s = String.format("%1$07d", Integer.valueOf(memberInfo.getMemberId()));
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
        // appId is taken from appSettings2 before the flags are reset and managers released, so
        // the refresh uses the new id.
        appId = String.valueOf(appSettings2.getAppId());
        /* フラグ状態の初期化 */
        settingsApplied    = false;
        dataLoaded         = true;
        releaseManagers();
        refreshAfterReload();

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
            for(ShopAppList shops : itemStore.getList()){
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
            beaconList = new Gson().fromJson(shopArray.toString(), new TypeToken<List<ShopAppList>>() {
            }.getType());
        }
    }

    public jp.gartador.bacchus.model.AppConfig2 loadAppSetting(String appId) {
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
            removeCacheFile(filename);
        } catch (IOException | NullPointerException | NoSuchAlgorithmException | NoSuchPaddingException |
                 InvalidKeyException | JSONException e) {
        }
        return appSettings;
    }

    public void startSettingsLoad(){
        // Three link states share one path: the app id comes from cachedDetails when exactly one
        // shop is cached, or from the container app when none are.
        if(qrLinked == true || shopLinked == true || databaseChecked == true ){
            if(cachedDetails!= null && cachedDetails.size() > 0){
                // With two or more cached shops, appId keeps whatever value it already had.
                if(cachedDetails.size()==1) {
                    String shopAppId=String.valueOf(cachedDetails.get(0).getAppId());
                    appId = shopAppId;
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
            if (databaseChecked == true) {
                // The shop database is downloaded only for the database-checked state here, but
                // always in the beacon branch below.
                new ShopDatabaseDownloadTask().execute();
            }
        } else if(beaconLinked == true){
            if(bannerList !=null && bannerList.size() > 0){
                if(bannerList.size()==1) {
                    String shopAppId = String.valueOf(bannerList.get(0).getAppId());
                    appId = shopAppId;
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
            if (beaconList != null && !beaconList.equals("")) {
                if (beaconList.size() == 1) {
                    // This branch reads getId rather than getAppId, unlike the two branches above.
                    String shopAppId = String.valueOf(beaconList.get(0).getId());
                    appId = shopAppId;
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
                    appCustomizeSettings.fromJson(jsonObject);
                }
                // As with app settings, the file is removed only after a successful parse, and a
                // missing file leaves appCustomizeSettings untouched.
                removeCacheFile(filename);
            } catch (IOException | NullPointerException | NoSuchAlgorithmException | NoSuchPaddingException |
                     InvalidKeyException | JSONException e) {
            }
        }
        return appCustomizeSettings;
    }

    public void fetchMemberStatus() {
        if(memberLinked == true) {
                if(qrLinked == true || shopLinked == true || databaseChecked == true ){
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
                }else if(beaconLinked == true){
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
            String userIds = memberInfo.getMemberId();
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
        String userId = memberInfo.getMemberId();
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
        String userId = memberInfo.getMemberId();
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
            showAlertDialog2(getResources().getString(R.string.dialog_error_title),
                    getResources().getString(R.string.communication_can_not_performed),
                    getResources().getString(R.string.dialog_button_close));
        }
    }

    public void sendJsonRequest(String jsonString) {
        String userId = memberInfo.getMemberId();

        JSONObject tmpJsonObject = null;
        try {
            tmpJsonObject = new JSONObject(jsonString);
        } catch (JSONException ex) {
        }
        PaymentTask paymentTask = new PaymentTask();
        // Unlike the other callers, no count is passed; a parse failure sends the string "null".
        paymentTask.execute(String.valueOf(tmpJsonObject));
    }

    private class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

            // The WebView is hidden once any alert arrives, even when the message is empty.
            webView.setVisibility(View.INVISIBLE);
            if (message != null && message.length() != 0) {
                baccHome.showAlert(message);
            }
            // Returning true without confirming result means the page's own alert dialog is never
            // shown.
            return true; // JSダイアログをキャンセル
        }
    }
}
