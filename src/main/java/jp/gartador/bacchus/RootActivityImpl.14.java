package jp.gartador.bacchus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.os.Bundle;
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.util.ArrayList;
import java.util.List;
import jp.gartador.bacchus.beacon.BeaconCallbacks;
import jp.gartador.bacchus.beacon.BeaconHelper;
import jp.gartador.bacchus.beacon.model.BeaconData;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.database.ShopDatabase;
import jp.gartador.bacchus.fragment.BeaconDialogFragment;
import jp.gartador.bacchus.fragment.PointFragment;
import jp.gartador.bacchus.fragment.TopFragment;
import jp.gartador.bacchus.fragment.listing.ListingFragment;
import jp.gartador.bacchus.fragment.member.MemberFragment;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.AppSettings;
import jp.gartador.bacchus.model.CouponDataList;
import jp.gartador.bacchus.model.MemberInfo2;
import jp.gartador.bacchus.model.ShopAppList;
import jp.gartador.bacchus.model.ShopRecord;
import jp.gartador.bacchus.model.TicketList;
import jp.gartador.bacchus.network.api.ApiRequest;
import jp.gartador.bacchus.network.api.NetworkClient;
import jp.gartador.bacchus.network.service.SleepAlertDialogActivity;
import jp.gartador.bacchus.storage.SessionPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RootActivityImpl extends FragmentActivity implements SensorEventListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,BeaconCallbacks.BeaconListener,
        AbstractCommonFragment.FragmentCallback,
		BeaconDialogFragment.DismissListener, NetworkClient.ResponseListener, ApiRequest.Callback{

    public static boolean analyticsEnabled;
    public static MemberInfo2 memberInfo;
    /**
     * HTTPサーバー接続タイムアウト値（単位msec）
     */
    public static int timeoutMillis = 30 * 1000;
    public static boolean beaconActive;
    public static CouponDataList couponStore = new CouponDataList();
    public static AppSettings appSettings = new AppSettings();
    public static AppSettings appSettings2 = new AppSettings();
    public String currentTitle;
    public int couponCount;
    public TopFragment topFragment;
    public PointFragment pointFragment;
    public ListingFragment listingFragment;
    public MemberFragment memberFragment;
    public boolean initialized;
    List<ShopAppList> beaconList;
    public String appId;
    public String textCX;
    public String textCY;
    public String textCZ;
    public String textDA;
    public String textDB;
    public String textDC;
    public String textDD;
    public String textDE;
    public String textDF;
    public String textDG;
    public String textDH;
    public String textDI;
    public String textDJ;
    public String textDK;
    public String textDL;
    public String textDM;
    public String textDN;
    public String textDO;
    public String textDP;
    public String textDQ;
    public String textDR;
    public String textDS;
    public String textDT;
    public String textDU;
    public String textDV;
    public String textDW;
    public String textDX;
    public String textDY;
    public String primaryUrlMarker;
    public String textDa;
    public String textDb;
    public String textDc;
    public String textDd;
    public String textDe;
    public String textDf;
    public String textDg;
    public String textDh;
    public String deviceId;
    public String textDj;
    public String textDk;
    public boolean flagDl;
    public boolean flagDm;
    public String textDn;
    public String textDo;
    public String textDp;
    public String textDq;
    public boolean flagDr;
    public boolean flagDs;
    public boolean flagDt;
    public String textDu;
    public String textDv;
    public String textDw;
    public String textDx;
    public String textDy;
    public String textDz;
    public ShopDatabase appleCarShopRepository;
    public String memberBarcode;
    public String tertiaryUrlMarker;
    public JSONArray arrayEd;
    public boolean flagEl;
    public boolean flagEm;
    List<ShopRecord> bannerList;
    private Context appContext;
    private FragmentManager fragmentManager;
    public boolean downloadInProgress;
    public CookieManager cookieManager;
    public final String logTag;
    private String installTag;
    public boolean flagF;
    public boolean flagG3;
    public boolean isActive;
    boolean flagJ;
    public boolean progressLocked;
    private ProgressDialog progressDialog;
    public boolean flagG;
    public boolean flagI2;
    public boolean flagM;
    public String lastMoveTarget;
    public String lastTitle;
    public String currentUrl;
    private boolean flagGi;
    public boolean beaconStopped;
    private boolean beaconReady;
    private boolean beaconSent;
    public boolean flagCi;
    private boolean beaconHandled;
    private String beaconMajor;
    private String beaconMinor;
    private Intent pendingIntent;
    private String beaconUuid;
    private String beaconValue;
    public int countEk;
    public boolean flagEq;
    public String lastQuery;
    public boolean flagEs;
    public String lastTag;
    public boolean flagEu;
    public boolean flagEv;
    public boolean flagEw;
    public String bannerTitle;
    public String lastReviewText;
    public boolean flagFg;
    public boolean flagFh;
    public boolean flagFi;
    public boolean allowTemplateSwitch;
    public boolean flagFl;
    public boolean flagFm;
    public boolean flagFn;
    public boolean flagFo;
    public boolean flagFp;
    public boolean flagFq;
    public boolean flagFs;
    public boolean flagFt;
    public boolean flagFu;
    public boolean flagFv;
    public boolean flagFw;
    public boolean flagFx;
    public boolean flagFy;
    public boolean flagFz;
    public boolean flagFA;
    private TicketList.Listener ticketListener;

    private class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 JsResult result) {
            // The WebView is hidden before any alert, so it stays invisible even when the message
            // is null or empty and nothing is shown.
            contentWebView.setVisibility(View.INVISIBLE);
            if (message!=null && message.length() != 0)
                alertHelper.showMessage(message);
            // Returning true tells the WebView the alert was handled, so its own dialog is never
            // shown.
            return true;
        }

    }

    private class PageWebViewClient extends WebViewClient {
        private ProgressDialog progressDialog;

        public PageWebViewClient() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation loads inside this WebView. The fixed authorize URL is replaced by
            // linkUrl when linkUrl is set, and any other URL loads unchanged.
            view.loadUrl(linkUrl != null && url.equals("https://twitter.com/oauth/authorize") ? linkUrl : url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // One dialog per client is built lazily and reused for every page load; onPageFinished
            // only hides it and never dismisses it.
            if (progressDialog == null) {
                final String dialogMessage = resources.getString(jp.gartador.bacchus.R.string.dialog_load_message);
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(dialogMessage);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            progressDialog.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // This assumes onPageStarted has already run; otherwise progressDialog is still null
            // here and this call throws.
            progressDialog.hide();
            // Shows the text of the page's first <code> element through onJsAlert
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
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
        if(!installTag.equals("INSTALL_END")||(memberInfo!=null&&memberInfo.getMemberCode().equals("")))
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

                    // For trigger type 2 a notice is scheduled only when beaconReady and flagCi
                    // are set and beaconHandled is not.
                    if (!beaconReady)
                        return;

                    if (flagCi) {

                        if (!beaconHandled) {

                            String uuid3 = beacon.getUuid();
                            int major = Integer.parseInt(beacon.getMajor());
                            int minor = Integer.parseInt(beacon.getMinor());
                            scheduleBeaconNotice(uuid3, String.valueOf(major), String.valueOf(minor));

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
            if (progressDialog == null) {
                final String dialogMessage = getResources().getString(jp.gartador.bacchus.R.string.dialog_load_message);
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(dialogMessage);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } else if (!progressLocked) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    public void loadSettings(){

        flagG = appSettings2.flagG;
        flagDl = appSettings2.isFlagDl();
        flagDm = appSettings2.isFlagDm();

        if (appId.equals(appSettings2.getAppIdF())) {
            flagF = true;
        }
        if (appId.equals(appSettings2.getAppIdG3())) {
            flagG3 = true;
        }
        if (appId.equals(appSettings2.getAppIdActive())) {
            isActive = true;
        }

        if (appId.equals(appSettings2.getAppIdEu())) {
            flagEu = true;
        }
        if (appId.equals("70")) {
            flagFh = true;
        }
        if (appId.equals(appSettings2.getTemplateSwitchAppId())) {
            allowTemplateSwitch = true;
        }
        if (appId.equals("53")||appId.equals(getResources().getString(R.string.app_id_logout_gnote_honban))) {
            flagFi = true;
        }
        if (appId.equals(("86"))||appId.equals(getResources().getString(R.string.app_id_umedia_honban))) {
            flagEv = true;
        }
        if (appId.equals(getResources().getString(R.string.app_id_sanaioil))||appId.equals(getResources().getString(R.string.app_id_sanaioil_honban))) {
            flagEw = true;
        }
        flagEl = appSettings2.isFlagEl();
        flagEm = appSettings2.isFlagEm();

        flagEq = appSettings2.isFlagEq();

        lastQuery = appSettings2.getLastQuery();
        flagFg = appSettings2.isFlagFg();
        // Client id "1032" always turns flagFg off, whatever the settings say.
        if(AppConfig.getInstance().getClientId().equals("1032"))
            flagFg = false;

        flagEs = appSettings2.isFlagEs();
        lastTag= appSettings2.getLastTag();

        textDX = appSettings2.getTextDX();
        textDY =  appSettings2.getTextDY();
        textDv = appSettings2.getTextDv();

        analyticsEnabled = appSettings2.analyticsEnabled;
        // currentTitle must be set before this call; a null value throws here.
        if (currentTitle.equals(appSettings2.getDownloadTitle()))
            downloadInProgress = true;
        if (currentTitle.equals(appSettings2.getFlagJTitle()))
            flagJ = true;
        lastMoveTarget = appSettings2.getLastMoveTarget();
        currentUrl = appSettings2.getCurrentUrl();
        lastTitle = appSettings2.getLastTitle();
        flagM = appSettings2.isFlagM();
        // The coupon count is stored as text, so a non-numeric value throws NumberFormatException
        // out of loadSettings.
        couponCount = Integer.parseInt(appSettings2.getCouponCount());
        flagGi = appSettings2.isFlagGi();
        textDw = appSettings2.getTextDw();
        textDz = appSettings2.getTextDz();
        textDx = appSettings2.getTextDx();
        textDy = appSettings2.getTextDy();

        textCX = appSettings2.getTextCX();
        textCY = appSettings2.getTextCY();
        textCZ = appSettings2.getTextCZ();
        textDa = appSettings2.getTextDa();
        textDb = appSettings2.getTextDb();
        textDc = appSettings2.getTextDc();
        textDd = appSettings2.getTextDd();
        textDe = appSettings2.getTextDe();

        textDf = appSettings2.getTextDf();
        textDg = appSettings2.getTextDg();
        textDh = appSettings2.getTextDh();
        deviceId = appSettings2.getDeviceId();
        textDj = appSettings2.getTextDj();
        textDk = appSettings2.getTextDk();
        textDn = appSettings2.getTextDn();
        textDo = appSettings2.getTextDo();
        textDp = appSettings2.getTextDp();
        textDq = appSettings2.getTextDq();

        flagDr = appSettings2.isFlagDr();
        flagDs = appSettings2.isFlagDs();
        flagDt = appSettings2.isFlagDt();
        textDu = appSettings2.getTextDu();
        textDA = appSettings2.getTextDA();
        textDB =  appSettings2.getTextDB();
        textDC = appSettings2.getTextDC();
        textDD = appSettings2.getTextDD();
        textDE = appSettings2.getTextDE();
        textDF = appSettings2.getTextDF();
        textDG = appSettings2.getTextDG();
        textDH = appSettings2.getTextDH();

        // This reads appSettings, not appSettings2. The second comma-separated field becomes
        // lastReviewText. Example: "a,b,c" gives "b". With no comma, the previous value is kept.
        String[] splitList = appSettings.getTextDH().split(",");
        if(splitList.length > 1) {
            lastReviewText = splitList[1];
        }

        textDI = appSettings2.getTextDI();

        textDJ = appSettings2.getTextDJ();
        // These texts are loaded only for the app whose id set flagEu above.
        if(flagEu){
            textDK = appSettings2.getTextDK();
            textDL =  appSettings2.getTextDL();
            textDM = appSettings2.getTextDM();
            textDN =  appSettings2.getTextDN();
            textDO = appSettings2.getTextDO();
            textDP = appSettings2.getTextDP();
            textDQ = appSettings2.getTextDQ();
            textDR = appSettings2.getTextDR();
        }

        primaryUrlMarker = appSettings2.getPrimaryUrlMarker();
        memberBarcode = appSettings2.getMemberBarcode();
        tertiaryUrlMarker = appSettings2.getTertiaryUrlMarker();
        textDS = appSettings2.getTextDS();
        textDU = appSettings2.getTextDU();
        textDT = appSettings2.getTextDT();
        textDV = appSettings2.getTextDV();
        textDW = appSettings2.getTextDW();

        flagI2 = false;
        bannerTitle = appSettings2.getBannerTitle();

        flagFl = appSettings2.isFlagFl();
        flagFm = appSettings2.isFlagFm();
        flagFn = appSettings2.isFlagFn();
        flagFo = appSettings2.isFlagFo();
        flagFp = appSettings2.isFlagFp();
        flagFq = appSettings2.isFlagFq();

        flagFt = appSettings2.isFlagFt();
        flagFu = appSettings2.isFlagFu();
        flagFv = appSettings2.isFlagFv();
        flagFw = appSettings2.isFlagFw();

        flagFx = appSettings2.isFlagFx();
        flagFy = appSettings2.isFlagFy();
        flagFz = appSettings2.isFlagFz();
        flagFA = appSettings2.isFlagFA();
        flagFs = appSettings2.isFlagFs();

    }

    public void showCouponDetail(int couponNumber){

        CouponDataList.CouponUsage foundUsage = null;
        for (CouponDataList.CouponUsage couponUsage : couponStore.getCouponUsages()) {
            if (couponUsage.getNumber() == couponNumber) {
                foundUsage = couponUsage;
                break;
            }
        }
        // This throws NullPointerException when no coupon usage has the given number.
        int couponId = foundUsage.getCouponId();

        Bundle bundle = new Bundle();
        bundle.putInt("COUPON_ID", couponId);

        logEvent("RootActivity", "move_coupon_detail", bundle);
    }

    // 未保存の店舗をリポジトリから探し、新しいIDを付けて保存済みリストに追加
    public void updateCouponUsage(int titleId, String shopCode) {

        Gson gson = new Gson();
        arrayEd = new JSONArray();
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
        for (ShopRecord obj : arrayShopItem) {
            if (String.valueOf(obj.getShopCode()).equals(shopCode)) {
                storedShop = obj;
                break;
            }
        }
        ShopRecord foundShop = null;
        // The repository is searched only when the shop code is not already in the stored list, so
        // a stored shop is never added a second time.
        if(storedShop == null){
            for (ShopRecord obj : appleCarShopRepository.getShops()){
                if(String.valueOf(obj.getShopCode()).equals(shopCode)){
                    // A shop matches only when both its code and its id match, and its id is then
                    // overwritten with the next counter value.
                    if (obj.getId() == titleId) {
                        foundShop = obj;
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
                // An empty string or the literal "null" leaves arrayEd as a new empty array, so
                // the found shop becomes its only entry.
                if (arrayShopStr.length() != 0 && !arrayShopStr.equals("null"))
                    arrayEd = new JSONArray(arrayShopStr);
                arrayEd.put(new JSONObject(shopJson));
            } catch (JSONException e) {
            }

            // The new list is saved to preferences only when some stored shop already has the same
            // app id; otherwise bannerList still gets the new list, but it is not persisted.
            for (ShopRecord obj : arrayShopItem) {
                if (obj.getAppId() == foundShop.getAppId()) {
                    SessionPrefs.getInstance(getApplicationContext()).setArrayShop(arrayEd.toString());
                    bannerList = new Gson().fromJson(arrayEd.toString(), new TypeToken<List<ShopRecord>>() {
                    }.getType());
                    break;
                }
            }
            bannerList = new Gson().fromJson(arrayEd.toString(), new TypeToken<List<ShopRecord>>() {
            }.getType());
        }
    }

    // フラグメントの追加処理
    public void replaceFragment2(Fragment f, String tag, boolean addToBackStack, boolean animated) {
        FragmentTransaction ft = fragmentManager.beginTransaction();

        if (animated) {
            ft.setCustomAnimations(R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_right_exit,
                    R.anim.fragment_slide_left_enter,
                    R.anim.fragment_slide_left_exit);
        }
        // The fragment is added to the back stack under its tag even when addToBackStack is false.
        ft.replace(R.id.container, f, tag).addToBackStack(tag).commit();
    }

    // タグの無効化処理
    public void removeInstallTag(String shopCode,String currentId ){

        Gson gson2 = new Gson();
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
                    String shopStr = gson2.toJson(arrayShopItem.get(item));
                    try {

                        objShop.put(new JSONObject(shopStr));
                    } catch (JSONException e) {

                    }
                }
            }
        }
        SessionPrefs.getInstance(this).setArrayShop(objShop.toString());
        beaconList = new Gson().fromJson(objShop.toString(), new TypeToken<List<ShopAppList>>(){}.getType());
        countEk = beaconList.size();
        SessionPrefs.getInstance(this).setLanguage(currentId,"");
        // The per-id preferences file is named as prefix, underscore, id. Example: prefix "app"
        // with currentId "12" gives "app_12", from which INSTALL_TAG_12 and FuturePayRegist_12 are
        // removed.
        String token = AppConfig.getInstance().getPrefsPrefix()+"_"+currentId;
        SharedPreferences.Editor editor = getSharedPreferences(token, Context.MODE_PRIVATE).edit();
        editor.remove("INSTALL_TAG_"+currentId);
        editor.remove("FuturePayRegist_"+currentId);
        // apply() writes asynchronously, so a read from another process right after this call can
        // still see the removed keys.
        editor.apply();
        SessionPrefs.getInstance(this).setUserId(currentId,"");
    }
}
