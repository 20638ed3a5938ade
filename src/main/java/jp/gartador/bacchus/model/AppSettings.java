/*
 * Holds one app's configuration, filled in two ways that share the setting JSONObject. As an
 * XmlResultParser it receives callbacks. onOpenTag appends a blank TopImage or QrStamp each time a
 * top_images or qr_stamps element opens, and onValue writes the values that follow into that
 * newest entry. For root-level keys, onValue instead sets a typed field or stores the key and
 * value in setting. fromJson merges a JSON object into setting, and readFields then recomputes the
 * public fields from it, while most getters read setting live through text and flag. release
 * empties everything and leaves the image lists null, so resetImages has to run before another
 * parse.
 */
package jp.gartador.bacchus.model;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.loader.XmlResultParser;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * アプリ設定クラス
 */
public class AppSettings extends XmlResultParser {

    /**
     * クーポンが有効かどうか
     */
    private boolean couponEnabled;

    /**
     * 予約機能があるかどうか
     */
    private boolean reserveEnabled;

    /**
     * お気に入り店舗カテゴリーが有効かどうか
     */
    private boolean favoriteShopCategoryEnabled;

    /**
     * アプリ用データ保存フォルダ
     */
    public String appDataFolder = "AppData";

    /**
     * Application context of the Activity given to the constructor; onValue uses it to reach
     * SessionPrefs. It is null with the no-argument constructor and after release.
     */
    private Context appContext;

    /**
     * Supplies appId when the header image ID is saved, and is null in the same cases as
     * appContext.
     */
    RootActivityImpl rootActivity;

    AppSettings listener = null;

    /**
     * アプリ名
     */
    private String appName = "";

    /**
     * 予約URL
     */
    private String reserveUrl = "";

    /**
     * 予約電話番号
     */
    private String reserveTel = "";

    /**
     * 紹介ページURL
     */
    private String introductionUrl = "";

    /**
     * 会員プロパティが必須かどうか
     */
    private boolean usersPropertyRequired = false;

    /**
     * 会員プロパティを使用するか
     */
    private boolean usersPropertyEnabled = false;

    /**
     * 会員プロパティ一つ目の項目名
     */
    private String usersPropertyParam1Name = "";

    /**
     * 会員プロパティ二つ目の項目名
     */
    private String usersPropertyParam2Name = "";

    /**
     * 会員プロパティの選択肢一
     */
    private ArrayList<String> usersPropertyParam1Values = null;

    /**
     * 会員プロパティの選択肢二
     */
    private ArrayList<String> usersPropertyParam2Values = null;

    private ArrayList<String> extraValues = null;

    /**
     * 決済連携するかどうか
     */
    private boolean paymentEnabled = false;

    /**
     * 先頭に登録されているお店のロゴ
     */
    private String firstShopLogo = "";

    /**
     * 先頭に登録されているお店のリンク
     */
    private String firstShopLink = "";

    /**
     * 決済URL
     */
    private String paymentUrl = "";

    /**
     * 決済のclient-id
     */
    private String paymentClientId = "";

    /**
     * 決済のclient-secret
     */
    private String paymentClientSecret = "";

    /**
     * biz_palette_store_on の値
     */
    private String bizPaletteStoreOn = "";

    /**
     * ポイントが有効かどうか
     */
    private boolean pointEnabled = false;

    /**
     * point_number の値
     */
    private String pointNumber = "";

    /**
     * 紹介クーポンが有効かどうか
     */
    private boolean introduceCouponEnabled = false;

    /**
     * お気に入りの店舗機能が有効かどうか
     */
    private boolean favoriteShopEnabled = false;

    private boolean extraFlag = false;

    /**
     * スマートアプリ紹介が有効かどうか
     */
    private boolean introductionEnabled = false;

    /**
     * iBeaconを使用するかどうか
     */
    private boolean ibeaconEnabled = false;

    /**
     * iBeaconのスタンプ数
     */
    private int ibeaconStamps = 0;

    /**
     * 色テーマ
     */
    private String themeId = "";

    /**
     * ボタン1
     */
    private String buttonId1 = "";

    /**
     * ボタン2
     */
    private String buttonId2 = "";

    /**
     * ランクアップスタンプを使用するかどうか
     */
    private boolean rankupStampEnabled = false;

    /**
     * シェイクモーションが有効かどうか
     */
    private boolean shakeMotionEnabled = false;

    /**
     * NECが有効かどうか
     */
    private boolean necEnabled;

    /**
     * ビーコンスタンプが有効かどうか
     */
    private boolean beaconStampEnabled;

    ShopAppList cache = new ShopAppList();

    /**
     * NECコード
     */
    private String necCode;

    /**
     * NECスタンプ
     */
    private String necStamps;

    /**
     * NECスタンプ画像
     */
    private int necStampImage;

    /**
     * ヘッダー画像のファイルID
     */
    private String headerImageFileId;

    /**
     * QRスタンプが有効かどうか
     */
    private boolean qrStampEnabled;

    /**
     * チケットのバーコード形式
     */
    private String ticketBarcodeFormat = "";

    /**
     * チケットが有効かどうか
     */
    private boolean ticketEnabled;

    /**
     * メニューの電話が有効かどうか
     */
    private boolean menuPhoneEnabled;

    /**
     * シェイクモーションのURL
     */
    private String shakeMotionUrl;

    /**
     * orix_future_pay_on が有効かどうか
     */
    private boolean orixFuturePayEnabled;

    /**
     * HOMEトップイメージ
     */
    public ArrayList<TopImage> topImages = new ArrayList<>();

    /**
     * QrStamps
     */
    public ArrayList<QrStamp> qrStamps = new ArrayList<>();

    /**
     * AppendUrls
     */
    public ArrayList<String> appendUrls = new ArrayList<>();

    /**
     * ランクアップ複数が有効かどうか
     */
    private boolean rankupMultiple = false;

    /**
     * アプリ設定(app_setting の JSON と APPS_REQUEST の root 直下の値)
     */
    private JSONObject setting = new JSONObject();

    /**
     * フッターのタブ(ページID)
     */
    public String homeNavigation = "";
    /**
     * Like homeNavigation, these are overwritten by readFields each time fromJson or release runs,
     * so a value assigned directly lasts only until then; a missing key gives an empty string.
     */
    public String couponNavigation = "";
    public String accessNavigation = "";
    public String menuNavigation = "";
    public String settingNavigation = "";

    /**
     * 設定画面・問い合わせのURLとメール
     */
    public String faqUrl = "";
    /**
     * Filled by readFields through text, so each is an empty string when its key is absent from
     * setting.
     */
    public String howtoUrl = "";
    public String privacyUrl = "";
    public String ruleUrl = "";
    public String supportEmail = "";
    public String contactEmail = "";
    public String contactCc = "";
    public String contactBcc = "";
    public String contactBody = "";

    /**
     * Set by readFields through flag: only the strings "1" and "true" (or a JSON true) count as
     * enabled, and any other value or a missing key gives false.
     */
    public boolean contactEnabled = false;
    public boolean gnoteContactEnabled = false;
    public boolean popupEnabled = false;
    public boolean footerMarginEnabled = false;
    public boolean fullFooterEnabled = false;
    public boolean footerCompact = false;
    public boolean footerRaised = false;
    public boolean timelineFooter = false;
    /**
     * フッターの位置調整(dp)とタブの上余白(px)
     */
    public double footerOffsetDp = 0;
    /**
     * optDouble accepts a JSON number or a numeric string, e.g. "12.5" gives 12.5; a missing or
     * unparsable value gives 0.
     */
    public double footerTabMargin = 0;
    /**
     * These are also recomputed through flag in readFields.
     */
    public boolean externalMemberEnabled = false;
    public boolean flagG = false;
    public boolean analyticsEnabled = false;

    /**
     * ポイント画面(カートプラス・メンバーズカード)のURLと表示
     */
    public String ownerUrl = "";
    /**
     * Recomputed from setting by readFields, so each is empty when its key is missing and the two
     * booleans below follow the flag rule.
     */
    public String useUrl = "";
    public String aboutUrl = "";
    public String lscUrl = "";
    public String afterMaintenanceUrl = "";
    public boolean stampEnabled = false;
    public boolean infoButtonEnabled = false;

    /**
     * 引き継ぐクッキー名(キー → クッキー名)
     */
    public Map<String, String> cookieNames = new HashMap<>();

    /**
     * 外部ブラウザで開くURLのキーワード
     */
    public JSONArray keywords = null;
    /**
     * readFields sets this and the other JSONArray fields with optJSONArray, so each is null when
     * its key is missing or holds something other than an array; callers must check for null.
     */
    public JSONArray urlMarkers = null;

    /**
     * 会員情報を付けるURLのキーワード
     */
    public JSONArray memberUrlKeywords = null;
    /**
     * Same null rule as urlMarkers.
     */
    public JSONArray pointUrlKeys = null;

    // コンストラクタ(設定読み込み前)
    public AppSettings() {
    }

    // コンストラクタ
    public AppSettings(Activity activity) {
        // The Activity must be a RootActivityImpl, or the cast below throws ClassCastException.
        appContext = activity.getApplicationContext();
        rootActivity = (RootActivityImpl)activity;
        appContext.getResources();
    }

    /**
     * Returns every field to its default and drops the Activity and context. Afterwards topImages,
     * qrStamps and appendUrls are null, so onOpenTag would throw until resetImages runs, while
     * getAppendUrls builds its own list again.
     */
    public void release(){

        listener = null;
        appContext = null;
        rootActivity = null;

        appName = "";
        couponEnabled = false;
        reserveEnabled = false;
        reserveUrl = "";
        reserveTel = "";
        introductionUrl = "";

        usersPropertyRequired = false;
        usersPropertyEnabled = false;
        usersPropertyParam1Name = "";
        usersPropertyParam2Name = "";
        // Each list is cleared before the reference is dropped, so any caller still holding it,
        // e.g. from getUsersPropertyParam1Values, sees it empty.
        if (usersPropertyParam1Values != null) {
            usersPropertyParam1Values.clear();
            usersPropertyParam1Values = null;
        }

        if (usersPropertyParam2Values != null) {
            usersPropertyParam2Values.clear();
            usersPropertyParam2Values = null;
        }

        if (extraValues != null) {
            extraValues.clear();
            extraValues = null;
        }

        paymentEnabled = false;
        favoriteShopCategoryEnabled = false;
        firstShopLogo = "";
        firstShopLink = "";
        paymentUrl = "";
        paymentClientId = "";
        paymentClientSecret = "";
        bizPaletteStoreOn = "";
        pointEnabled = false;
        pointNumber = "";
        introduceCouponEnabled = false;
        favoriteShopEnabled = false;
        extraFlag = false;
        introductionEnabled = false;
        ibeaconEnabled = false;
        ibeaconStamps = 0;
        themeId = "";
        buttonId1 = "";
        buttonId2 = "";
        rankupStampEnabled = false;
        shakeMotionEnabled = false;
        shakeMotionUrl = "";
        necEnabled = false;
        beaconStampEnabled = false;

        necCode = "";
        necStamps = "";
        necStampImage = 0;

        headerImageFileId = "";

        cache = null;

        qrStampEnabled = false;
        ticketEnabled = false;

        ticketBarcodeFormat = "";

        menuPhoneEnabled = false;

        // The same applies to lists handed out by getQrStamps and getTopImages: screens still
        // holding them see empty lists.
        if (qrStamps != null) {
            qrStamps.clear();
            qrStamps = null;
        }

        orixFuturePayEnabled = false;

        if (topImages != null) {
            topImages.clear();
            topImages = null;
        }

        if (appendUrls != null) {
            appendUrls.clear();
            appendUrls = null;
        }

        rankupMultiple = false;

        // setting is replaced before readFields runs, so the fields derived from it go back to
        // empty strings, false, 0 and null arrays, and cookieNames becomes an empty map.
        setting = new JSONObject();
        readFields();
    }


    /**
     * Replaces both image lists with fresh empty ones, so it must run before parsing again after
     * release, because onOpenTag and onValue add to these lists directly.
     */
    public void resetImages() {
        // Clearing first also empties any list handed out earlier by getTopImages; the fresh list
        // then keeps later parses from writing into that old object.
        if (topImages != null) {
            topImages.clear();
            topImages = null;
        }
        topImages = new ArrayList<>();

        if (qrStamps != null) {
            qrStamps.clear();
            qrStamps = null;
        }

        qrStamps = new ArrayList<>();

        // Cleared with the lists; the copy that onValue saved in SessionPrefs is left as it was.
        headerImageFileId = "";
    }

    /**
     * Inserts a check-in entry built from the activity's check-in content into topImages at the
     * index given by its check-in sort order. The activity must be a RootActivityImpl, and
     * topImages must not be null, so resetImages has to run first after release.
     */
    public void addCheckInTopImage(FragmentActivity activity){
        activity.getResources();

        RootActivityImpl rootImpl = (RootActivityImpl)activity;
        String checkInContent = rootImpl.checkInContent;
        int sortOrder = Integer.valueOf(rootImpl.checkInSortOrder);

        TopImage topImage = new TopImage();
        topImage.setImageId(-1);
        topImage.setContent(checkInContent);
        topImage.setTarget("GMOCheckIn");
        // If sortTopImages runs afterwards, "-1" moves this entry ahead of every entry whose sort
        // order is 0 or more, whatever index it was inserted at.
        topImage.setSortOrder("-1");

        // An index at or past the end appends instead; e.g. with 3 entries a sort order of 1
        // inserts at index 1 and shifts the others right, while 5 puts it last.
        if(topImages.size() <= sortOrder){
            topImages.add(topImage);
        }else{
            // A negative index makes add throw IndexOutOfBoundsException.
            topImages.add(sortOrder, topImage);
        }
    }


    // タグの開始を解析したタイミングでのコールバック
    @Override
    protected void onOpenTag(String tagName) {

        // Each opening top_images or qr_stamps element appends one blank entry, and onValue fills
        // only the last entry, so one element's values land in the entry created for it. With a
        // null list after release this throws, because this method has no try/catch.
        if(tagName.equals("top_images")){
            topImages.add(new TopImage());
        }else if(tagName.equals("qr_stamps")){
            qrStamps.add(new QrStamp());
        }
    }

    // 要素の解析が完了したタイミングでのコールバック
    @Override
    protected void onValue(String tagName, String key, String value) {
        // Every branch runs inside this try. A NumberFormatException from Integer.valueOf, a
        // NullPointerException or any other failure is swallowed by the empty catch, so that key
        // keeps its earlier value and parsing continues with the next one.
        try {
            // Root values either set a typed field or, for any other non-empty key, are stored in
            // setting as strings. readFields is not called here, so public fields such as
            // homeNavigation only pick up these entries when fromJson next runs, while getters
            // built on text and flag see them at once.
            if (tagName.equals("root")) {
                if(key.equals("app_name")){
                    appName = value;
                }
                else if (key.equals("coupon")) {
                    // Any non-zero integer enables the feature, e.g. "2" gives true; a non-numeric
                    // value throws, and the field keeps its earlier value.
                    couponEnabled = (Integer.valueOf(value) == 0) ? false : true;
                }
                else if (key.equals("reserve")) {
                    reserveEnabled = (Integer.valueOf(value) == 0) ? false : true;
                }
                else if (key.equals("reserve_url")) {
                    reserveUrl=value;
                    if(!value.contains("http")){
                        value = "https://" + value;
                    }
                    reserveUrl=value;
                }
                else if(key.equals("reserve_tel")){
                    reserveTel = value;
                }
                else if(key.equals("introduction_url")){
                    introductionUrl = value;
                }
                else if(key.equals("users_property_on")){
                    // Any value other than exactly "0" enables member properties, even an empty
                    // string, unlike the neighbouring flags that need "1".
                    if(value.equals("0")){
                        usersPropertyEnabled = false;
                    }else{
                        usersPropertyEnabled = true;
                    }
                }
                else if(key.equals("users_property_require")){
                    if(value.equals("1")){
                        usersPropertyRequired = true;
                    }
                    else{
                        usersPropertyRequired = false;
                    }
                }
                else if(key.equals("users_property_param1_name")){
                    usersPropertyParam1Name = value;
                }
                else if(key.equals("users_property_param2_name")){
                    usersPropertyParam2Name = value;
                }
                else if(key.equals("users_property_param1_values")){
                    // A comma-separated value is split into a new list, e.g. "S,M,L" gives three
                    // items; String.split drops trailing empty items, so "S,M," gives two.
                    if(value.contains(",")){
                        String[] list = value.split(",");
                        usersPropertyParam1Values = new ArrayList<>(Arrays.asList(list));
                    }
                }
                else if(key.equals("users_property_param2_values")){
                    // Splits the same way as the first property, and a value without a comma
                    // becomes a one-item list.
                    if(value.contains(",")){
                        String[] list = value.split(",");
                        usersPropertyParam2Values = new ArrayList<>(Arrays.asList(list));
                    }
                    else{
                        usersPropertyParam2Values = new ArrayList<String>();
                        usersPropertyParam2Values.add(value);
                    }
                }
                else if(key.equals("payment_on")){
                    if(value.equals("1")){
                        paymentEnabled = true;
                    }else{
                        paymentEnabled = false;
                    }
                }else if(key.equals("payment_url")){
                    paymentUrl = value;
                    if(!value.contains("http")){
                        value = "https://" + value;
                        paymentUrl = value;
                    }
                    paymentUrl = value;
                }else if(key.equals("payment_client_id")){
                    paymentClientId = value;
                }else if(key.equals("payment_client_secret")){
                    paymentClientSecret = value;
                }else if(key.equals("favorite_shop_flag")){
                    if(value.equals("1")){
                        favoriteShopEnabled = true;
                    }else{
                        favoriteShopEnabled = false;
                    }
                }
                else if(key.equals("favorite_shop_category_flag")){
                    if(value.equals("1")){
                        favoriteShopCategoryEnabled = true;
                    }else{
                        favoriteShopCategoryEnabled = false;
                    }
                }
                else if(key.equals("introduction")){
                    if(value.equals("1")){
                        introductionEnabled = true;
                    }else{
                        introductionEnabled = false;
                    }
                }
                else if(key.equals("ibeacon_flag")){
                    if(value.equals("1")){
                        ibeaconEnabled = true;
                    }else{
                        ibeaconEnabled = false;
                    }
                }
                else if(key.equals("theme_id")){
                    themeId = value;
                }
                else if(key.equals("button_id1")){
                    buttonId1 = value;
                }
                else if(key.equals("button_id2")){
                    buttonId2 = value;
                }
                else if(key.equals("ibeacon_stamps")){
                    // Parsed with Integer.valueOf, so a non-numeric value leaves the previous
                    // count in place.
                    ibeaconStamps = Integer.valueOf(value);
                }
                else if(key.equals("rankup_stamp_on")){
                    // Only ever switched on here; a later value other than "1" leaves an earlier
                    // true unchanged until release.
                    if(value.equals("1")){
                        rankupStampEnabled = true;
                    }
                }
                else if(key.equals("biz_palette_store_on")){
                    bizPaletteStoreOn = value;
                }
                else if(key.equals("point_flag")){
                    if(value.equals("1")){
                        pointEnabled = true;
                    }else{
                        pointEnabled = false;
                    }
                }
                else if(key.equals("point_number")){
                    pointNumber = value;
                }
                else if(key.equals("nec_flag")){
                    if(value.equals("1")){
                        necEnabled = true;
                    }else{
                        necEnabled = false;
                    }
                }else if(key.equals("beacon_stamp")){
                    if(value.equals("1")){
                        beaconStampEnabled = true;
                    }else{
                        beaconStampEnabled = false;
                    }
                }
                else if(key.equals("nec_code")){
                    necCode = value;
                }
                else if(key.equals("nec_stamp_image")){
                    // Parsed as an int; a non-numeric value is swallowed by the catch, and the
                    // earlier number stays.
                    necStampImage = Integer.valueOf(value);
                }
                else if(key.equals("nec_stamps")){
                    necStamps = value;
                }
                else if(key.equals("qr_stamp_on")){
                    if(value.equals("1")){
                        qrStampEnabled = true;
                    }else{
                        qrStampEnabled = false;
                    }
                }else if(key.equals("setting_header_image_files_id")){
                    // ヘッダー画像のファイルIDを記憶
                    headerImageFileId = value;
                    // Prefsに保存
                    SessionPrefs sessionPrefs = SessionPrefs.getInstance(appContext);
                    // rootActivity is null with the no-argument constructor or after release. The
                    // NullPointerException this causes is swallowed, but headerImageFileId has
                    // already been set above.
                    sessionPrefs.setEncodeHeaderImg(rootActivity.appId, value);
                }else if(key.equals("ticket_flag")){
                    if(value.equals("1")){
                        ticketEnabled = true;
                    }else{
                        ticketEnabled = false;
                    }
                }
                else if(key.equals("ticket_barcode_format")){
                    this.ticketBarcodeFormat = value;
                }
                else if(key.equals("menu_phone_flag")){
                    if(value.equals("1")){
                        menuPhoneEnabled = true;
                    }else{
                        menuPhoneEnabled = false;
                    }
                }
                else if(key.equals("orix_future_pay_on")){
                    if(value.equals("1")){
                        orixFuturePayEnabled = true;
                    }else{
                        orixFuturePayEnabled = false;
                    }
                }
                else if(key.equals("introduce_coupon")){
                    if(value.equals("1")){
                        introduceCouponEnabled = true;
                    }else{
                        introduceCouponEnabled = false;
                    }
                }
                else if(key.equals("is_shake_motion")){
                    if(value.equals("1")){
                        shakeMotionEnabled = true;
                    }else{
                        shakeMotionEnabled = false;
                    }
                }
                else if(key.equals("shake_motion_url")){
                    shakeMotionUrl = value;
                }
                else if(key.equals("rankup_multiple")){
                    if(value.equals("1")){
                        this.rankupMultiple = true;
                    }else{
                        this.rankupMultiple = false;
                    }
                }
                else if(!key.equals("")){
                    // その他の値は設定として保持
                    setting.put(key, value);
                }

            }
            else if (tagName.equals("top_images")) {
                // A value that arrives before any top_images entry exists is dropped rather than
                // failing on get(-1).
                if(topImages.size() <= 0){
                    return;
                }
                // Values always go to the newest entry, the one onOpenTag appended for this
                // element.
                TopImage tp = topImages.get(topImages.size()-1);
                if (key.equals("image_id")) {
                    // A non-numeric image_id throws and is swallowed, so the entry keeps its
                    // default image ID of 0.
                    tp.setImageId(Integer.valueOf(value));
                }
                else if (key.equals("content")) {
                    tp.setContent(value);
                }
                else if (key.equals("target")) {
                    tp.setTarget(value);
                }
                else if (key.equals("target_url")) {
                    tp.setTargetUrl(value);
                }
                else if (key.equals("sort_order")) {
                    // Stored as the raw string and parsed only by sortTopImages, so a non-numeric
                    // value fails at sort time, not here.
                    tp.setSortOrder(value);
                }
            }
            else if (tagName.equals("first_shop")) {
                // These can be overwritten later by setFirstShop.
                if (key.equals("logo")) {
                    firstShopLogo = value;
                }
                else if(key.equals("link")){
                    firstShopLink = value;
                }
            }
            else if (tagName.equals("qr_stamps")) {
                // Same guard as for top_images: values that arrive before any stamp entry exists
                // are dropped.
                if(qrStamps.size() <= 0){
                    return;
                }
                // Values fill the newest stamp, the one onOpenTag appended for this element.
                QrStamp tp = qrStamps.get(qrStamps.size()-1);
                if (key.equals("id")) {
                    tp.setId(Integer.valueOf(value));
                }
                else if (key.equals("apps_id")) {
                    tp.setAppsId(Integer.valueOf(value));
                }
                else if (key.equals("title")) {
                    tp.setTitle(value);
                }
                else if (key.equals("quantity")) {
                    tp.setQuantity(value);
                }
                else if (key.equals("onetime_flag")) {
                    if(value.equals("1"))
                        tp.setEnabled(true);
                    else
                        tp.setEnabled(false);
                }
                else if (key.equals("expiration_date_from")) {
                    // The date pattern depends on the default Locale's toString. A string
                    // containing "ja", or exactly "zh_TW" or "yo", uses yyyy-MM-dd; one containing
                    // "th" or "vi" uses dd-MM-yyyy; any other uses MM-dd-yyyy. So ja_JP takes the
                    // first pattern and en_US the last.
                    if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
                        tp.expirationDateFrom = CommonUtils.parseDate(value, "yyyy-MM-dd");
                    }else{

                        String format = "MM-dd-yyyy";
                        if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                            format = "dd-MM-yyyy";
                        } else {
                            format = "MM-dd-yyyy";
                        }
                        tp.expirationDateFrom = CommonUtils.parseDate(value, format);
                    }
                }
                else if (key.equals("expiration_date_to")) {
                    // Same locale rule as expiration_date_from.
                    if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
                        tp.expirationDateTo = CommonUtils.parseDate(value, "yyyy-MM-dd");
                    }else{
                        String format = "MM-dd-yyyy";
                        if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                            format = "dd-MM-yyyy";
                        } else {
                            format = "MM-dd-yyyy";
                        }
                        tp.expirationDateTo = CommonUtils.parseDate(value, format);
                    }
                }
                else if (key.equals("image_id")) {
                    tp.setImageId(Integer.valueOf(value));
                }
                else if (key.equals("enabled")) {
                    if(value.equals("1"))
                        tp.setEnabled(true);
                    else
                        tp.setEnabled(false);
                }
                else if (key.equals("created")) {
                    // Same locale rule, with HH:mm:ss added to each pattern.
                    if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                        tp.created = CommonUtils.parseDate(value, "yyyy-MM-dd HH:mm:ss");
                    }else{
                        String format = "MM-dd-yyyy HH:mm:ss";
                        if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                            format = "dd-MM-yyyy HH:mm:ss";
                        } else {
                            format = "MM-dd-yyyy HH:mm:ss";
                        }
                        tp.created = CommonUtils.parseDate(value, format);
                    }
                }
                else if (key.equals("modified")) {
                    // Same rule as created.
                    if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
                        tp.modified = CommonUtils.parseDate(value, "yyyy-MM-dd HH:mm:ss");
                    }else{
                        String format =  "MM-dd-yyyy HH:mm:ss";
                        if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                            format = "dd-MM-yyyy HH:mm:ss";
                        } else {
                            format = "MM-dd-yyyy HH:mm:ss";
                        }
                        tp.modified = CommonUtils.parseDate(value, format);
                    }
                }
                else if(key.equals("expiration_date_from_year")) {
                    // The year text is kept as received, without parsing.
                    tp.expirationDateFromYear = value;
                }
                else if(key.equals("expiration_date_from_month") || key.equals("expiration_date_from_year")) {
                    tp.expirationDateFromMonth = value;
                }
                else if(key.equals("expiration_date_to_year")) {
                    tp.expirationDateToYear = value;
                }
                else if(key.equals("expiration_date_to_month") || key.equals("expiration_date_to_year")) {
                    tp.expirationDateToMonth = value;
                }
            }
        }
        catch(Exception e) {
        }
    }

    /**
     * 先頭に表示する店舗を取得する
     *
     */
    public void setFirstShop(ShopListData shopListData) {
        // Scans the shops in list order and takes logo and link from the first one whose
        // first-shop flag is set, overriding any first_shop values from the XML. If no shop is
        // flagged, the earlier values stay.
        for (ShopListData shop : shopListData.getShops()) {
            if (shop.getFirstShopFlag()) {
                firstShopLogo = shop.getImageId();
                firstShopLink = shop.getTopImageLink();
                break;
            }
        }
    }

    /**
     * 同じIDのスタンプのタイトル・数量・画像IDを更新する
     *
     */
    public void updateQrStamp(QrStamp stamp) {
        // Finds the first stamp in qrStamps with the same id and copies three fields into it in
        // place, so every holder of that QrStamp object sees the change. Expiry dates, enabled
        // state and the other fields are left alone, a stamp with no match is not added, and
        // qrStamps must not be null.
        for(QrStamp qrStamp : qrStamps){
            if(stamp.id == qrStamp.id){
                qrStamp.title = stamp.title;
                qrStamp.quantity = stamp.quantity;
                qrStamp.imageId = stamp.imageId;
                break;
            }
        }
    }


    /**
     * @return アプリ名
     */
    public String getAppName(){
        return appName;
    }


    /**
     * @return 予約機能があるか
     */
    public boolean isReserveEnabled(){
        return reserveEnabled;
    }

    /**
     * @return 予約URL
     */
    public String getReserveUrl(){
        return reserveUrl;
    }

    /**
     * @return 予約電話番号
     */
    public String getReserveTel(){
        return reserveTel;
    }

    /**
     * @return 紹介ページURL
     */
    public String getIntroductionUrl(){
        return introductionUrl;
    }

    /**
     * @return お気に入り店舗カテゴリーが有効か
     */
    public boolean isFavoriteShopCategoryEnabled(){
        return favoriteShopCategoryEnabled;
    }

    /**
     * @return 会員プロパティを使用するか否か
     */
    public boolean isUsersPropertyEnabled(){
        return usersPropertyEnabled;
    }

    /**
     * @return 会員プロパティが必須か
     */
    public boolean isUsersPropertyRequired(){
        return usersPropertyRequired;
    }

    /**
     * @return 会員プロパティの項目名一
     */
    public String getUsersPropertyParam1Name(){
        return usersPropertyParam1Name;
    }

    /**
     * @return 会員プロパティの項目名二
     */
    public String getUsersPropertyParam2Name(){
        return usersPropertyParam2Name;
    }

    /**
     * @return 会員プロパティ一つ目の選択値
     */
    public ArrayList<String> getUsersPropertyParam1Values(){
        // Returns the stored list itself, which is null until a comma-separated value arrives and
        // again after release.
        return usersPropertyParam1Values;
    }

    /**
     * @return 会員プロパティ二つ目の選択値
     */
    public ArrayList<String> getUsersPropertyParam2Values(){
        // Returns the stored list itself, which is null before parsing and after release.
        return usersPropertyParam2Values;
    }

    /**
     * @return 決済連携するか
     */
    public boolean isPaymentEnabled(){
        return paymentEnabled;
    }
    /**
     * @return 決済URL
     */
    public String getPaymentUrl(){
        return paymentUrl;
    }
    public String getPaymentClientId(){
        return paymentClientId;
    }

    public String getPaymentClientSecret(){
        return paymentClientSecret;
    }

    /**
     * @return お気に入り店舗カテゴリー、またはお気に入り店舗機能が有効か
     */
    public boolean isFavoriteFeatureEnabled(){
        // お気に入り店舗カテゴリーか
        // 会員プロパティ使用時のお気に入りの店舗機能か
        if(favoriteShopCategoryEnabled){
            return true;
        }else if(usersPropertyEnabled){
            return favoriteShopEnabled;
        }
        return false;
    }

    /**
     * @return 会員プロパティ使用時にお気に入りの店舗機能が有効か
     */
    public boolean isFavoriteShopEnabled(){
        // True only when usersPropertyEnabled and favoriteShopEnabled are both true.
        return usersPropertyEnabled ? (favoriteShopEnabled ? true : false) : false;
    }

    /**
     * @return スマートアプリ紹介が有効か
     */
    public boolean isIntroductionEnabled(){
        return introductionEnabled;
    }

    /**
     * @return iBeaconが有効か
     */
    public boolean isIbeaconEnabled(){
        return ibeaconEnabled;
    }

    /**
     * @return iBeaconのスタンプ数
     */
    public int getIbeaconStamps(){
        return ibeaconStamps;
    }

    /**
     * @return アプリの色テーマ
     */
    public String getThemeId(){
        return themeId;
    }

    /**
     * @return ボタン1
     */
    public String getButtonId1(){
        return buttonId1;
    }

    public String getBizPaletteStoreOn(){
        return bizPaletteStoreOn;
    }

    /**
     * @return ポイントが有効か
     */
    public boolean isPointEnabled(){
        return pointEnabled;
    }

    public String getPointNumber(){
        return pointNumber;
    }

    /**
     * @return ヘッダー画像のファイルID
     */
    public String getHeaderImageFileId(){
        return headerImageFileId;
    }

    public boolean isMenuPhoneEnabled(){
        return menuPhoneEnabled;
    }

    public boolean isOrixFuturePayEnabled(){
        return orixFuturePayEnabled;
    }

    /**
     * @return ボタン2
     */
    public String getButtonId2(){
        return buttonId2;
    }

    /**
     * @return トップイメージ一覧
     */
    public ArrayList<TopImage> getTopImages(){
        // Returns the live list that onValue, addCheckInTopImage and sortTopImages change; it is
        // null after release until resetImages runs.
        return topImages;
    }

    /**
     * @return スタンプ一覧
     */
    public ArrayList<QrStamp> getQrStamps(){
        // Returns the live list that onValue and updateQrStamp change, null after release until
        // resetImages runs.
        return qrStamps;
    }

    /**
     * @return ランクアップスタンプが有効か
     */
    public boolean isRankupStampEnabled(){
        return rankupStampEnabled;
    }

    public String getFirstShopLink(){
        return firstShopLink;
    }

    public boolean isNecEnabled(){
        return necEnabled;
    }

    public boolean isBeaconStampEnabled(){
        return beaconStampEnabled;
    }
    public String getNecCode(){
        return necCode;
    }
    public String getNecStamps(){
        return necStamps;
    }
    public int getNecStampImage(){
        return necStampImage;
    }

    public boolean isQrStampEnabled(){
        return qrStampEnabled;
    }

    public String getTicketBarcodeFormat(){
        return ticketBarcodeFormat;
    }

    public boolean isTicketEnabled(){
        return ticketEnabled;
    }

    public String getShakeMotionUrl(){
        return shakeMotionUrl;
    }

    public boolean isShakeMotionEnabled(){
        return shakeMotionEnabled;
    }
    public boolean isRankupMultiple(){
        return this.rankupMultiple;
    }

    /**
     * Returns the cached list when it has at least one item. Otherwise it builds a new one from
     * the text that CommonUtils.readText returns for "pointsystem" and "appendUrl", one entry per
     * line. On IOException the list stays empty, so the next call tries again.
     */
    public ArrayList<String> getAppendUrls(Context context){
        // A non-empty list is reused without reading the text again.
        if(appendUrls != null && appendUrls.size() > 0){
        }else{
            appendUrls = new ArrayList<>();
            try {
                // Splitting on newline keeps blank lines in the middle as empty entries but drops
                // trailing ones, and a carriage return before each newline stays on its entry.
                String[] strArray = CommonUtils.readText(context, "pointsystem", "appendUrl").split("\n");
                for(int i = 0; i < strArray.length; i++){
                    appendUrls.add(strArray[i]);
                }
            }
            catch (IOException e) {
            }
        }
        return appendUrls;
    }

    /**
     * アプリ設定(app_setting の JSON)を読み込む。既に保持している値に上書きする。
     */
    public void fromJson(JSONObject json) throws JSONException {
        // Keys in json overwrite the same keys in setting, and all other keys are kept, e.g.
        // merging {a:1} into {a:0,b:2} leaves {a:1,b:2}. opt returns the raw value, so nested
        // objects and arrays stay usable by optJSONObject and optJSONArray in readFields.
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            setting.put(key, json.opt(key));
        }
        // Apart from release, this is the only place public fields are refreshed after setting
        // changes.
        readFields();
    }

    /**
     * 設定から公開フィールドを設定する
     */
    private void readFields() {
        homeNavigation = text("home_navigation");
        couponNavigation = text("coupon_navigation");
        accessNavigation = text("access_navigation");
        menuNavigation = text("menu_navigation");
        settingNavigation = text("setting_navigation");
        faqUrl = text("faq_url");
        howtoUrl = text("howto_url");
        privacyUrl = text("privacy_url");
        ruleUrl = text("rule_url");
        supportEmail = text("support_email");
        contactEmail = text("contact_email");
        contactCc = text("contact_cc");
        contactBcc = text("contact_bcc");
        contactBody = text("contact_body");
        contactEnabled = flag("contact");
        gnoteContactEnabled = flag("gnote_contact");
        popupEnabled = flag("popup");
        footerMarginEnabled = flag("footer_margin");
        fullFooterEnabled = flag("full_footer");
        footerCompact = flag("footer_compact");
        footerRaised = flag("footer_raised");
        timelineFooter = flag("timeline_footer");
        footerOffsetDp = setting.optDouble("footer_offset_dp", 0);
        footerTabMargin = setting.optDouble("footer_tab_margin", 0);
        externalMemberEnabled = flag("external_member");
        flagG = flag("flagG");
        analyticsEnabled = flag("analytics");
        ownerUrl = text("owner_url");
        useUrl = text("use_url");
        aboutUrl = text("about_url");
        lscUrl = text("lsc_url");
        afterMaintenanceUrl = text("after_maintenance_url");
        stampEnabled = flag("stamp");
        infoButtonEnabled = flag("info_button");
        // A new map is built on every call, so cookie keys missing from the current setting
        // disappear. Each value is read with optString, so a number becomes its text.
        cookieNames = new HashMap<>();
        JSONObject cookies = setting.optJSONObject("cookie_names");
        if (cookies != null) {
            Iterator<String> it = cookies.keys();
            while (it.hasNext()) {
                String key = it.next();
                cookieNames.put(key, cookies.optString(key));
            }
        }
        keywords = setting.optJSONArray("keywords");
        urlMarkers = setting.optJSONArray("url_markers");
        memberUrlKeywords = setting.optJSONArray("member_url_keywords");
        pointUrlKeys = setting.optJSONArray("point_url_keys");
    }

    private String text(String key) {
        // optString turns a non-string value into text, e.g. the number 3 gives "3", and a missing
        // key gives an empty string.
        return setting.optString(key, "");
    }

    /**
     * "1" / "true" / true を有効とする
     */
    private boolean flag(String key) {
        String value = setting.optString(key, "");
        // The check is exact and case-sensitive. JSON true becomes "true" and the number 1 becomes
        // "1", so both are enabled, but "TRUE", "yes" or 1.0 (which becomes "1.0") give false.
        return value.equals("1") || value.equals("true");
    }

    // 以下は app_setting の JSON または APPS_REQUEST の root 直下の値
    public String getAppId() { return text("apps_id"); }
    /**
     * Each getter here reads setting at call time, so it reflects the latest onValue or fromJson
     * entry without waiting for readFields.
     */
    public String getAppType() { return text("app_type"); }
    public String getAppVersion() { return text("app_version"); }
    public String getLanguage() { return text("language"); }
    public String getThemeVersion() { return text("theme_version"); }
    public String getLatestVersion() { return text("latest_version"); }
    public String getAppleCarAdvancedUrl() { return text("applecar_advanced_url"); }
    public String getReserveAddRequestUrl() { return text("reserve_add_request_url"); }
    public String getBarcodeType() { return text("barcode_type"); }
    public String getBarcodePrefix() { return text("barcode_prefix"); }
    public String getBarcodeValidTime() { return text("barcode_valid_time"); }
    public String getCouponValidTime() { return text("coupon_valid_time"); }
    public String getFooterText() { return text("introduce_footer_text"); }
    public String getIntroTitle() { return text("introduce_title"); }
    public String getMemberCheckType() { return text("member_check_type"); }
    public String getMemberUrlPart() { return text("member_url_part"); }
    public String getShopUrlPart() { return text("shop_url_part"); }
    public String getStoreUrlPart() { return text("store_url_part"); }
    public String getMembersKeyword() { return text("members_keyword"); }
    public String getMemberUrlKey1() { return text("member_url_key1"); }
    public String getMemberUrlKey2() { return text("member_url_key2"); }
    public String getMemberUrlKey3() { return text("member_url_key3"); }
    public String getRoadServiceMessage() { return text("road_service_message"); }
    public String getTopFunction() { return text("top_function"); }
    public String getTopUrl() { return text("top_url"); }
    public String getHomeUrl() { return text("home_url"); }
    public String getCartType() { return text("cart_type"); }
    public String getSearchUrl() { return text("search_url"); }
    public String getWebUrl() { return text("web_url"); }
    public String getWebLinkMode() { return text("web_link_mode"); }
    public String getSupportHeader() { return text("support_header"); }
    public String getFuturePayCardState() { return text("futurepay_card_state"); }
    public String getInfoUrl() { return text("info_url"); }
    /**
     * Falls back to "0" instead of an empty string when the key is missing.
     */
    public String getCouponCount() { return setting.optString("coupon_count", "0"); }
    /**
     * True when top_url is present and not empty.
     */
    public boolean hasTopUrl() { return !getTopUrl().equals(""); }
    /**
     * Reads the introduceCouponEnabled field set from the XML introduce_coupon value, not setting,
     * so fromJson does not change it.
     */
    public boolean isIntroduceCodeEnabled() { return introduceCouponEnabled; }
    public boolean isMemberCheck() { return flag("member_check"); }
    public boolean isCheckRequired() { return flag("check_required"); }
    public boolean isBarcodeInputEnabled() { return flag("barcode_input"); }
    public boolean isContactListEnabled() { return flag("contact_list"); }
    public boolean isCouponDisplayed() { return flag("coupon_display"); }
    public boolean isCustomTabEnabled() { return flag("custom_tab"); }
    public boolean isFooterEnabled() { return flag("footer"); }
    public boolean isMemberMovable() { return flag("member_movable"); }
    public boolean isMenuBarcode() { return flag("menu_barcode"); }
    public boolean isNewsTabEnabled() { return flag("news_tab"); }
    public boolean isRegisterButtonEnabled() { return flag("register_button"); }
    public boolean isShopModeEnabled() { return flag("shop_mode"); }
    public boolean isShopRegisterEnabled() { return flag("shop_register"); }
    public boolean isStampCompleteEnabled() { return flag("stamp_complete"); }
    public boolean isStoreTokenEnabled() { return flag("store_token"); }
    public boolean isTranscodeEnabled() { return flag("transcode"); }
    public boolean isTransferEnabled() { return flag("transfer"); }
    public boolean isBirthdayInputEnabled() { return flag("birthday_input"); }
    public boolean isCardNumberEnabled() { return flag("card_number"); }
    public boolean isMemberAttributeEnabled() { return flag("member_attribute"); }
    public boolean isUserStepEnabled() { return flag("user_step"); }
    public boolean isProfileEnabled() { return flag("profile"); }
    public boolean isUserNameEnabled() { return flag("user_name"); }
    public boolean isBirthdayEnabled() { return flag("birthday"); }
    public boolean isAttributeSectionEnabled() { return flag("attribute_section"); }
    public boolean isFavoriteSectionEnabled() { return flag("favorite_section"); }
    public boolean useZoomLayout() { return flag("zoom_layout"); }
    public boolean hasFavoriteTitle() { return flag("favorite_title"); }
    public boolean isGuideEnabled() { return flag("guide"); }
    public boolean isMemberLogin() { return flag("member_login"); }
    public boolean isSearchEnabled() { return flag("search"); }
    public boolean isMultiShop() { return flag("multi_shop"); }
    public boolean useShopAccess() { return flag("shop_access"); }
    public boolean useShopSearch() { return flag("shop_search"); }
    public boolean isMemberEnabled() { return flag("member"); }
    public boolean isMemberMode() { return flag("member_mode"); }
    public boolean useDefaultCenterMenu() { return flag("default_center_menu"); }
    public boolean isButtonPositionFixed() { return flag("button_position_fixed"); }
    public boolean isQrReaderEnabled() { return flag("qr_reader"); }
    public boolean isNfcStampEnabled() { return flag("nfc_stamp"); }
    public boolean isFreeMember() { return flag("free_member"); }
    public String getTopPageUrl() { return text("top_page_url"); }

    // 以下は app_setting の JSON のみで設定される表示・動作の値
    public String getTextCX() { return text("textCX"); }
    /**
     * These pass their own key names unchanged to text, so a missing key gives an empty string.
     */
    public String getTextCY() { return text("textCY"); }
    public String getTextCZ() { return text("textCZ"); }
    public String getTextDa() { return text("textDa"); }
    public String getTextDb() { return text("textDb"); }
    public String getTextDc() { return text("textDc"); }
    public String getTextDd() { return text("textDd"); }
    public String getTextDe() { return text("textDe"); }
    public String getTextDf() { return text("textDf"); }
    public String getTextDg() { return text("textDg"); }
    public String getTextDh() { return text("textDh"); }
    public String getTextDj() { return text("textDj"); }
    public String getTextDk() { return text("textDk"); }
    public String getTextDn() { return text("textDn"); }
    public String getTextDo() { return text("textDo"); }
    public String getTextDp() { return text("textDp"); }
    public String getTextDq() { return text("textDq"); }
    public String getTextDu() { return text("textDu"); }
    public String getTextDv() { return text("textDv"); }
    public String getTextDw() { return text("textDw"); }
    public String getTextDx() { return text("textDx"); }
    public String getTextDy() { return text("textDy"); }
    public String getTextDz() { return text("textDz"); }
    public String getTextDA() { return text("textDA"); }
    public String getTextDB() { return text("textDB"); }
    public String getTextDC() { return text("textDC"); }
    public String getTextDD() { return text("textDD"); }
    public String getTextDE() { return text("textDE"); }
    public String getTextDF() { return text("textDF"); }
    public String getTextDG() { return text("textDG"); }
    public String getTextDH() { return text("textDH"); }
    public String getTextDI() { return text("textDI"); }
    public String getTextDJ() { return text("textDJ"); }
    public String getTextDK() { return text("textDK"); }
    public String getTextDL() { return text("textDL"); }
    public String getTextDM() { return text("textDM"); }
    public String getTextDN() { return text("textDN"); }
    public String getTextDO() { return text("textDO"); }
    public String getTextDP() { return text("textDP"); }
    public String getTextDQ() { return text("textDQ"); }
    public String getTextDR() { return text("textDR"); }
    public String getTextDS() { return text("textDS"); }
    public String getTextDT() { return text("textDT"); }
    public String getTextDU() { return text("textDU"); }
    public String getTextDV() { return text("textDV"); }
    public String getTextDW() { return text("textDW"); }
    public String getTextDX() { return text("textDX"); }
    public String getTextDY() { return text("textDY"); }
    public String getAppIdF() { return text("appIdF"); }
    public String getAppIdG3() { return text("appIdG3"); }
    public String getAppIdActive() { return text("appIdActive"); }
    public String getAppIdEu() { return text("appIdEu"); }
    public String getTemplateSwitchAppId() { return text("templateSwitchAppId"); }
    public String getLastQuery() { return text("lastQuery"); }
    public String getLastTag() { return text("lastTag"); }
    public String getDownloadTitle() { return text("downloadTitle"); }
    public String getFlagJTitle() { return text("flagJTitle"); }
    public String getLastMoveTarget() { return text("lastMoveTarget"); }
    public String getCurrentUrl() { return text("currentUrl"); }
    public String getLastTitle() { return text("lastTitle"); }
    public String getDeviceId() { return text("deviceId"); }
    public String getPrimaryUrlMarker() { return text("primaryUrlMarker"); }
    public String getMemberBarcode() { return text("memberBarcode"); }
    public String getTertiaryUrlMarker() { return text("tertiaryUrlMarker"); }
    public String getBannerTitle() { return text("bannerTitle"); }
    /**
     * Each reads the key of the same name through flag, so only "1" or "true" counts.
     */
    public boolean isFlagDl() { return flag("flagDl"); }
    public boolean isFlagDm() { return flag("flagDm"); }
    public boolean isFlagDr() { return flag("flagDr"); }
    public boolean isFlagDs() { return flag("flagDs"); }
    public boolean isFlagEl() { return flag("flagEl"); }
    public boolean isFlagEm() { return flag("flagEm"); }
    public boolean isFlagEq() { return flag("flagEq"); }
    public boolean isFlagEs() { return flag("flagEs"); }
    public boolean isFlagFg() { return flag("flagFg"); }
    public boolean isFlagFl() { return flag("flagFl"); }
    public boolean isFlagFm() { return flag("flagFm"); }
    public boolean isFlagFn() { return flag("flagFn"); }
    public boolean isFlagFo() { return flag("flagFo"); }
    public boolean isFlagFp() { return flag("flagFp"); }
    public boolean isFlagFq() { return flag("flagFq"); }
    public boolean isFlagFs() { return flag("flagFs"); }
    public boolean isFlagFt() { return flag("flagFt"); }
    public boolean isFlagFu() { return flag("flagFu"); }
    public boolean isFlagFv() { return flag("flagFv"); }
    public boolean isFlagFw() { return flag("flagFw"); }
    public boolean isFlagFx() { return flag("flagFx"); }
    public boolean isFlagFy() { return flag("flagFy"); }
    public boolean isFlagFz() { return flag("flagFz"); }
    public boolean isFlagFA() { return flag("flagFA"); }
    public boolean isFlagGi() { return flag("flagGi"); }
    public boolean isFlagM() { return flag("flagM"); }

    /**
     * Orders TopImage entries by sortOrder for sortTopImages.
     */
    class TopImageComparator implements Comparator {
        ArrayList<TopImage> items;

        public TopImageComparator(ArrayList<TopImage> items) {
            this.items = items;
        }

        /**
         * Negating right minus left gives left minus right, so entries sort by ascending numeric
         * order; e.g. "2" against "5" gives -3, so "2" comes first. A null or non-numeric
         * sortOrder throws NumberFormatException out of Collections.sort.
         */
        public int compareTopImages(TopImage left, TopImage right) {
            return -(Integer.valueOf(right.sortOrder).intValue() -Integer.valueOf(left.sortOrder).intValue());
        }

        @Override
        public int compare(Object left, Object right) { return compareTopImages((TopImage)left, (TopImage)right); }

    }
    /**
     * Lists with zero or one entry are left as they are. Collections.sort is stable, so entries
     * with equal sort orders keep their parse order.
     */
    public void sortTopImages(){
        if(topImages.size()>1){
            TopImageComparator comparator = new TopImageComparator(topImages);
            Collections.sort(topImages, comparator);
        }
    }

    /**
     * A non-static inner class, so each stamp belongs to an AppSettings instance; onValue assigns
     * several of its private fields directly instead of through the setters.
     */
    public class QrStamp {
        private int id;
        private int appsId;
        private String title;
        private String quantity;
        private boolean enabled;
        private Date expirationDateFrom;
        private Date expirationDateTo;
        private int imageId;
        private Date created;
        private Date modified;
        private String expirationDateFromYear;
        private String expirationDateFromMonth;
        private String expirationDateFromText;
        private String expirationDateToYear;
        private String expirationDateToMonth;
        private String expirationDateToText;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setAppsId(int appsId) {
            this.appsId = appsId;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setQuantity(String quantity) {
            this.quantity = quantity;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * The Date setters store a copy, so changing the caller's Date later does not affect the
         * stamp; a null argument throws NullPointerException.
         */
        public void setExpirationDateFrom(Date expirationDateFrom) {
            this.expirationDateFrom = new Date(expirationDateFrom.getTime());
        }

        public void setExpirationDateTo(Date expirationDateTo) {
            this.expirationDateTo = new Date(expirationDateTo.getTime());
        }

        public int getImageId() {
            return imageId;
        }

        public void setImageId(int imageId) {
            this.imageId = imageId;
        }

        public void setCreated(Date created) {
            this.created = new Date(created.getTime());
        }

        public void setModified(Date modified) {
            this.modified = new Date(modified.getTime());
        }

        public void setExpirationDateFromYear(String expirationDateFromYear) {
            this.expirationDateFromYear = expirationDateFromYear;
        }
        public void setExpirationDateFromMonth(String expirationDateFromMonth) {
            this.expirationDateFromMonth = expirationDateFromMonth;
        }
        public void setExpirationDateFromText(String expirationDateFromText) {
            this.expirationDateFromText = expirationDateFromText;
        }
        public void setExpirationDateToYear(String expirationDateToYear) {
            this.expirationDateToYear = expirationDateToYear;
        }
        public void setExpirationDateToMonth(String expirationDateToMonth) {
            this.expirationDateToMonth = expirationDateToMonth;
        }
        public void setExpirationDateToText(String expirationDateToText) { this.expirationDateToText = expirationDateToText; }
    }

    /**
     * トップイメージクラス
     */
    public class TopImage {
        /**
         * 表示順
         */
        private String sortOrder;

        /**
         * 画像のid
         */
        private int imageId;

        /**
         * コンテンツ
         */
        private String content;

        /**
         * 遷移先URL
         */
        private String targetUrl;
        private String target;

        /**
         * The setters are private, so only AppSettings code such as onValue and addCheckInTopImage
         * can fill an entry; sortOrder has no getter and is read directly by the comparator.
         */
        private void setContent(String content) {
            this.content = content;
        }
        private void setSortOrder(String sortOrder) {
            this.sortOrder = sortOrder;
        }
        private void setImageId(int imageId) {
            this.imageId = imageId;
        }
        private void setTarget(String target) {
            this.target = target;
        }
        private void setTargetUrl(String targetUrl) {
            this.targetUrl = targetUrl;
        }

        public String getTargetUrl(){
            return targetUrl;
        }

        public String getTarget(){
            return target;
        }

        public int getImageId(){
            return imageId;
        }

        public String getContent(){
            return content;
        }

    }

}
