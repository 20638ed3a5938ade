/*
 * Keeps the app's saved settings and session values as key/value entries in Android
 * SharedPreferences, with one getter and one setter per value, reached through a single shared
 * instance. Most keys join a fixed text prefix to an id the caller passes (a biki id, shop id,
 * scheme id, app token or host), so one prefix holds a separate value for each id. A few methods
 * take the whole key from the caller instead. Every accessor reads and writes the file named by
 * secondaryPrefsName, and each getter returns its own default when nothing is stored. Most setters
 * use commit(), which writes to disk before returning; a few use apply(), which updates memory at
 * once and writes in the background.
 */
package jp.gartador.bacchus.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionPrefs {

    /**
     * Created by the first getInstance call and reused for the rest of the process; nothing here
     * ever resets it.
     */
    private static SessionPrefs instance;

    private Context context;
    private SharedPreferences primaryPrefs;
    /**
     * The store behind every accessor, opened once in the constructor, so all callers share one
     * SharedPreferences object. Each caller sees the others' writes at once, including apply()
     * writes that have not reached disk yet.
     */
    private SharedPreferences secondaryPrefs;

    /**
     * In-memory copy of the last value given to setDeviceFcm in this process. It starts as "" and
     * is lost on restart, while the stored Device_FCM entry survives.
     */
    private String cachedDeviceFcm = "";
    /**
     * File names passed to getSharedPreferences. Changing either one opens a different, empty
     * file, so values saved under the old name are no longer read.
     */
    private String primaryPrefsName = "screenmanager_play";
    private String secondaryPrefsName = "screenmanager_play1";

    /**
     * Shared key prefix for setGeoPermission and getGeoPermission, so a value written for id "42"
     * is stored under "geo_permission_42".
     */
    final String geoPermissionPrefix="geo_permission_";

    /**
     * Both files are opened with MODE_PRIVATE, so only this app can read them.
     */
    private SessionPrefs(Context context) {
        primaryPrefs = context.getSharedPreferences(primaryPrefsName, Context.MODE_PRIVATE);
        secondaryPrefs = context.getSharedPreferences(secondaryPrefsName, Context.MODE_PRIVATE);
        this.context = context;
    }

    public static SessionPrefs getInstance(Context context) {
        // Lazy creation: the context passed on the first call is the one kept, and any context
        // passed later is ignored.
        if (instance == null) {
            instance = new SessionPrefs(context);
        }

        return instance;
    }

    /**
     * The key is "BeaconMAJOR" plus the id. setBeaconMajor builds the same key from a shop id, so
     * reader and writer must pass the same id to meet. Returns "" when unset.
     */
    public String getBeaconMajor(String bikiID) {
        return secondaryPrefs.getString("BeaconMAJOR" + bikiID, "");
    }

    public String getArrayShopGnote() {
        return secondaryPrefs.getString("Array_Shop_Gnote", "");
    }

    public void setUrlTemplate(String data) {
        // commit() writes synchronously and blocks the calling thread until the disk write ends.
        // Its boolean result is dropped here and in every other commit setter, so a write that
        // does not reach disk is not reported to the caller.
        secondaryPrefs.edit().putString("urlTemplate", data).commit();
    }

    public String getIdPointUniva(String shopID) {
        return secondaryPrefs.getString("IDPointUniva" + shopID, "");
    }

    /**
     * The int is appended as decimal text, so onPush 2 uses key "OnPush2". isOnPush reads the same
     * key and returns false until it is set.
     */
    public void setOnPush(int onPush, boolean isPush) {
        secondaryPrefs.edit().putBoolean("OnPush" + onPush, isPush).commit();
    }

    public void setGender(String bikiId, String gender) {
        // String concatenation turns a null id into the text "null", so setGender(null, g) writes
        // key "Gendernull". The same holds for every prefixed key here, so all null ids share one
        // entry per prefix.
        secondaryPrefs.edit().putString("Gender" + bikiId, gender).commit();
    }

    public String getVersionApp(String scheme) {
        // Defaults to "1.0" rather than "", so a caller cannot tell an unset version from one
        // stored as "1.0". getVersionThemeApp uses the same default.
        return secondaryPrefs.getString("version_app" + scheme, "1.0");
    }

    public String getTokenUniva(String shopID) {
        return secondaryPrefs.getString("TokenUniva" + shopID, "");
    }

    public void setVersionApp(String scheme, String data) {
        secondaryPrefs.edit().putString("version_app" + scheme, data).commit();
    }

    public void setArrayUser(String data) {
        secondaryPrefs.edit().putString("Array_User", data).commit();
    }

    public String getArrayUser() {
        return secondaryPrefs.getString("Array_User", "");
    }

    public String getTokenCartPlus(String shopId) {
        return secondaryPrefs.getString("TokenCartPlus" + shopId, "");
    }

    public void removeTokenCartPlus(String shopId) {
        // apply() drops the entry from the in-memory map before returning, so a getTokenCartPlus
        // call right after returns "" even though the disk write happens later.
        secondaryPrefs.edit().remove("TokenCartPlus" + shopId).apply();
    }

    public String getArrayShop() {
        return secondaryPrefs.getString("Array_Shop", "");
    }

    public String getLanguage(String bikiId) {
        // setLanguage uses the same "lanugage" prefix; the two strings must stay identical or
        // saved languages are no longer found.
        return secondaryPrefs.getString("lanugage" + bikiId, "");
    }

    public void setLanguage(String bikiId, String data) {
        secondaryPrefs.edit().putString("lanugage" + bikiId, data).commit();
    }

    public String getShopId(String bikiId) {
        // Reads "shop_id" plus the id. setShopId writes the same prefix from a scheme id, so
        // passing "7" to either method touches "shop_id7".
        return secondaryPrefs.getString("shop_id" + bikiId, "");
    }

    public String getZuttorideTitle() {
        // Reads the "ZuttorideTtitle" key that setZuttorideTitle writes; the two spellings must
        // match.
        return secondaryPrefs.getString("ZuttorideTtitle", "");
    }

    public String getDeviceFcm() {
        // Falls back to the in-memory copy only when the stored value is "". Example: after
        // setDeviceFcm("abc"), the stored value is "abc" and that is returned. In a fresh process
        // with nothing stored, the stored value and the cache are both "", so "" is returned. The
        // stored value is read a second time only when the first read was not empty.
        if (((secondaryPrefs.getString("Device_FCM", "")).equals(""))) {
            return cachedDeviceFcm;
        }
        return secondaryPrefs.getString("Device_FCM", "");
    }

    public void setTransperCode(String shopId, String data) {
        secondaryPrefs.edit().putString("TRANSPER_CODE_" + shopId, data).apply();
    }

    public String getGender(String bikiId) {
        // The Gender, Age, Work, Category and Address getters default to "1", not "". So "1" comes
        // back both for a stored "1" and when no value exists.
        return secondaryPrefs.getString("Gender" + bikiId, "1");
    }

    public void setEncodeHeaderImg(String bikiId, String data) {
        secondaryPrefs.edit().putString("encode_header_img" + bikiId, data).commit();
    }

    public String getEncodeHeaderImg(String id) {
        return secondaryPrefs.getString("encode_header_img" + id, "");
    }

    public String getAge(String bikiId) {
        return secondaryPrefs.getString("Age" + bikiId, "1");
    }

    public void setShopId(String schemeId, String shop_id) {
        secondaryPrefs.edit().putString("shop_id" + schemeId, shop_id).commit();
    }

    public String getWork(String bikiId) {
        return secondaryPrefs.getString("Work" + bikiId, "1");
    }

    public void setWork(String bikiId, String data) {
        secondaryPrefs.edit().putString("Work" + bikiId, data).commit();
    }

    public String getCategory(String bikiId) {
        return secondaryPrefs.getString("Category" + bikiId, "1");
    }

    public void setCategory(String bikiId, String data) {
        secondaryPrefs.edit().putString("Category" + bikiId, data).commit();
    }

    public void setVersionServer(String bikiID, String data) {
        secondaryPrefs.edit().putString("version_server" + bikiID, data).commit();
    }

    public String getAddress(String bikiId) {
        return secondaryPrefs.getString("Address" + bikiId, "1");
    }

    public void setAge(String bikiId, String data) {
        secondaryPrefs.edit().putString("Age" + bikiId, data).commit();
    }

    public void setAddress(String bikiId, String data) {
        secondaryPrefs.edit().putString("Address" + bikiId, data).commit();
    }

    public void setUrlTemplateCommon(String data) {
        secondaryPrefs.edit().putString("urlTemplateCommon", data).commit();
    }

    public void setUrlCommonCommon(String data) {
        secondaryPrefs.edit().putString("urlCommonCommon", data).commit();
    }

    public String getZuttorideToken(String currentBiki) {
        return secondaryPrefs.getString("ZuttorideToken" + currentBiki, "");
    }

    public String getAuthToken(String current_biki) {
        return secondaryPrefs.getString("auth_token" + current_biki, "");
    }

    public void setUrlFolder(String data) {
        secondaryPrefs.edit().putString("urlFolder", data).commit();
    }

    public String getListSortedDataId() {
        return secondaryPrefs.getString("list_sorted_data_id", "");
    }

    public void setUrlCommon(String data) {
        secondaryPrefs.edit().putString("urlCommon", data).commit();
    }

    public int getNumberRetry(String schemeId) {
        // Returns 3 when no retry count has been stored for this scheme id.
        return secondaryPrefs.getInt("number_retry" + schemeId, 3);
    }

    public void setNumberRetry(String schemeId, int numberRetry) {
        secondaryPrefs.edit().putInt("number_retry" + schemeId, numberRetry).commit();
    }

    public String getVersionServer(String bikiID) {
        return secondaryPrefs.getString("version_server" + bikiID, "");
    }

    public String getUserId(String bikiID) {
        return secondaryPrefs.getString("UserID" + bikiID, "");
    }

    public int getPageId(String bikiID) {
        // Int key with default 0. Reading it with a string getter would throw ClassCastException,
        // because SharedPreferences checks the stored type.
        return secondaryPrefs.getInt("PageID" + bikiID, 0);
    }

    public void setPageId(String bikiID, int pageId) {
        secondaryPrefs.edit().putInt("PageID" + bikiID, pageId).commit();
    }

    public String getNewsId(String bikiID) {
        // The default is the four-letter text "null", not a Java null. CouponID, TicketID and
        // TimelineID use the same default, so callers must compare against that text rather than
        // test for null.
        return secondaryPrefs.getString("NewsID" + bikiID, "null");
    }

    public void setNewsId(String bikiID, String data) {
        secondaryPrefs.edit().putString("NewsID" + bikiID, data).commit();
    }

    public String getVersionThemeServer(String bikiID) {
        return secondaryPrefs.getString("version_theme_server" + bikiID, "");
    }

    public void setVersionThemeServer(String bikiID, String data) {
        secondaryPrefs.edit().putString("version_theme_server" + bikiID, data).commit();
    }

    public String getCardNumber(String bikiID) {
        return secondaryPrefs.getString("CardNumber" + bikiID, "");
    }

    public String getCouponId(String bikiID) {
        return secondaryPrefs.getString("CouponID" + bikiID, "null");
    }

    public void setUserId(String bikiID, String userId) {
        secondaryPrefs.edit().putString("UserID" + bikiID, userId).commit();
    }

    public void setCouponId(String bikiID, String data) {
        secondaryPrefs.edit().putString("CouponID" + bikiID, data).commit();
    }

    public String getTicketId(String bikiID) {
        return secondaryPrefs.getString("TicketID" + bikiID, "null");
    }

    public String getCardNumber2(String bikiID) {
        return secondaryPrefs.getString("CardNumber2" + bikiID, "");
    }

    public void setTicketId(String bikiID, String ticketId) {
        secondaryPrefs.edit().putString("TicketID" + bikiID, ticketId).commit();
    }

    public String getCardNumber3(String bikiID) {
        return secondaryPrefs.getString("CardNumber3" + bikiID, "");
    }

    public String getThemeId(String bikiID) {
        return secondaryPrefs.getString("ThemeID" + bikiID, "");
    }

    public void setThemeId(String bikiID, String data) {
        secondaryPrefs.edit().putString("ThemeID" + bikiID, data).commit();
    }

    public String getCardNumber4(String bikiID) {
        return secondaryPrefs.getString("CardNumber4" + bikiID, "");
    }

    public String getThemeColor(String bikiID) {
        return secondaryPrefs.getString("ThemeColor" + bikiID, "");
    }

    public void setThemeColor(String bikiID, String data) {
        secondaryPrefs.edit().putString("ThemeColor" + bikiID, data).commit();
    }

    public String getImageOmise() {
        return secondaryPrefs.getString("Image_Omise", "");
    }

    public int getId() {
        // "id" has no id suffix, so the whole app shares one value; default 1.
        return secondaryPrefs.getInt("id", 1);
    }

    public void setCardNumber(String bikiID, String data) {
        secondaryPrefs.edit().putString("CardNumber" + bikiID, data).commit();
    }

    public void setTimelineId(String bikiID, String data) {
        secondaryPrefs.edit().putString("TimelineID" + bikiID, data).commit();
    }

    public boolean isPointSystem(String bikiID) {
        // Point_System, FuturePay, RemoveFolder, OpenPOP, Ticket and FinishDownload are all
        // boolean keys that default to false until a setter stores a value.
        return secondaryPrefs.getBoolean("Point_System" + bikiID, false);
    }

    public String getTimelineId(String bikiID) {
        return secondaryPrefs.getString("TimelineID" + bikiID, "null");
    }

    public void setPointSystem(String bikiID, boolean isPointSystem) {
        secondaryPrefs.edit().putBoolean("Point_System" + bikiID, isPointSystem).commit();
    }

    public void setTicket(String bikiID, boolean isTicket) {
        secondaryPrefs.edit().putBoolean("Ticket" + bikiID, isTicket).commit();
    }

    public void setCardNumber2(String bikiID, String data) {
        secondaryPrefs.edit().putString("CardNumber2" + bikiID, data).commit();
    }

    public void setEndTime(String bikiID, String data) {
        secondaryPrefs.edit().putString("EndTime" + bikiID, data).commit();
    }

    public boolean isFuturePay(String bikiID) {
        return secondaryPrefs.getBoolean("FuturePay" + bikiID, false);
    }

    public void setEndTimeCoupon(String bikiID, String data) {
        secondaryPrefs.edit().putString("EndTimeCoupon" + bikiID, data).commit();
    }

    public String getEndTime(String bikiID) {
        return secondaryPrefs.getString("EndTime" + bikiID, "");
    }

    public void setCardNumber3(String bikiID, String data) {
        secondaryPrefs.edit().putString("CardNumber3" + bikiID, data).commit();
    }

    public void setDownloadSuccess(String bikiID, boolean data) {
        secondaryPrefs.edit().putBoolean("DownloadSuccess" + bikiID, data).commit();
    }

    public String getEndTimeCoupon(String bikiID) {
        return secondaryPrefs.getString("EndTimeCoupon" + bikiID, "");
    }

    public boolean isRemoveFolder(String bikiID) {
        return secondaryPrefs.getBoolean("RemoveFolder" + bikiID, false);
    }

    public void setAppToken(String bikiID, String data) {
        // APP_TOKEN_ is written with apply(), so the call returns before the disk write. A read
        // through this instance sees the new token at once.
        secondaryPrefs.edit().putString("APP_TOKEN_" + bikiID, data).apply();
    }

    public String getAppToken(String bikiID) {
        return secondaryPrefs.getString("APP_TOKEN_" + bikiID, "");
    }

    public String getBeaconUuid(String shopID) {
        return secondaryPrefs.getString("BeaconUUID" + shopID, "");
    }

    public void setFuturePay(String bikiID, boolean isPointSystem) {
        secondaryPrefs.edit().putBoolean("FuturePay" + bikiID, isPointSystem).commit();
    }

    public void setAppNameOfuro(String data) {
        secondaryPrefs.edit().putString("AppNameOfuro", data).commit();
    }

    public void setFinishDownload(String bikiID, boolean data) {
        secondaryPrefs.edit().putBoolean("FinishDownload" + bikiID, data).commit();
    }

    public boolean isOpenPop(String bikiID) {
        return secondaryPrefs.getBoolean("OpenPOP" + bikiID, false);
    }

    public String getAppNameOfuro() {
        return secondaryPrefs.getString("AppNameOfuro", "");
    }

    public boolean isOnPush(int onPush) {
        // Matches setOnPush's key format: "OnPush" plus the int as text.
        return secondaryPrefs.getBoolean("OnPush" + onPush, false);
    }

    public void setOpenPop(String bikiID, boolean isOpenPop) {
        secondaryPrefs.edit().putBoolean("OpenPOP" + bikiID, isOpenPop).commit();
    }

    /**
     * Reads any caller-given key as a string, default "". Raw keys share the file with prefixed
     * ones, so key "Age5" returns what setAge("5", ...) stored. A key that holds an int, long or
     * boolean makes getString throw ClassCastException. getWiperDate, getEngineOilDate,
     * getOilFilterDate, getBatteryDate, getAirFilterDate, getCarImagePath, getBikeImagePath,
     * getRawString9 and getRawString10 do the same read and follow the same rules.
     */
    public String getRawString1(String key) {
        return secondaryPrefs.getString(key, "");
    }

    public boolean isOncePopup() {
        return secondaryPrefs.getBoolean("OncePopup", false);
    }

    public long getTimeApp(String appToken) {
        // The key is "TimeApp" plus the app token, stored as a long; it defaults to 1, not 0.
        return secondaryPrefs.getLong("TimeApp" + appToken, 1);
    }

    public void setOncePopup(boolean isOncePopup) {
        secondaryPrefs.edit().putBoolean("OncePopup", isOncePopup).commit();
    }

    public void setTimeApp(String appToken, long data) {
        // Writes a long, so the key must only ever be read with getLong, as getTimeApp does.
        secondaryPrefs.edit().putLong("TimeApp" + appToken, data).commit();
    }

    public String getUrlCommon() {
        return secondaryPrefs.getString("urlCommon", "");
    }

    public void setId(int data) {
        secondaryPrefs.edit().putInt("id", data).commit();
    }

    public String getUrlTemplate() {
        return secondaryPrefs.getString("urlTemplate", "");
    }

    public void setBeaconUuid(String shopID, String data) {
        secondaryPrefs.edit().putString("BeaconUUID" + shopID, data).commit();
    }

    public String getUrlTemplateCommon() {
        return secondaryPrefs.getString("urlTemplateCommon", "");
    }

    public String getVersionThemeApp(String bikiID) {
        return secondaryPrefs.getString("version_theme_app" + bikiID, "1.0");
    }

    public void setRetryMessage(String appToken, String data) {
        secondaryPrefs.edit().putString("retry_message" + appToken, data).commit();
    }

    public String getUrlCommonCommon() {
        return secondaryPrefs.getString("urlCommonCommon", "");
    }

    public void setVersionThemeApp(String bikiID, String data) {
        secondaryPrefs.edit().putString("version_theme_app" + bikiID, data).commit();
    }

    public void setBeaconMajor(String shopID, String data) {
        secondaryPrefs.edit().putString("BeaconMAJOR" + shopID, data).commit();
    }

    public void setAuthToken(String bikiID, String data) {
        secondaryPrefs.edit().putString("auth_token" + bikiID, data).commit();
    }

    public void setZuttorideToken(String schemeID, String zuttorideToken) {
        secondaryPrefs.edit().putString("ZuttorideToken" + schemeID, zuttorideToken).commit();
    }

    public void setCardNumber4(String bikiID, String data) {
        secondaryPrefs.edit().putString("CardNumber4" + bikiID, data).commit();
    }

    public void setImageSetting(String bikiID, String data) {
        secondaryPrefs.edit().putString("Image_Setting" + bikiID, data).commit();
    }

    public boolean isFinishDownload(String bikiID) {
        return secondaryPrefs.getBoolean("FinishDownload" + bikiID, false);
    }

    public void setRemoveFolder(String bikiID, boolean data) {
        secondaryPrefs.edit().putBoolean("RemoveFolder" + bikiID, data).commit();
    }

    /**
     * Same write as setCarImagePath and setBikeImagePath, except it uses apply() instead of commit().
     * Pick by whether the caller must wait for the disk write.
     */
    public void setMaintenanceDate(String key, String data) {
        secondaryPrefs.edit().putString(key, data).apply();
    }

    public void setOpenAppIdOmise(boolean isOpenApp) {
        // The key text itself starts with "setOpenAppIDOmise", and isOpenAppIdOmise reads that
        // same string; default false.
        secondaryPrefs.edit().putBoolean("setOpenAppIDOmise", isOpenApp).commit();
    }

    public boolean isOpenAppIdOmise() {
        return secondaryPrefs.getBoolean("setOpenAppIDOmise", false);
    }

    public void setShowDialogPermission(boolean isShowDialof) {
        // The key is spelled "ShowDialogPermisstion" both here and in isShowDialogPermission; they
        // must stay identical.
        secondaryPrefs.edit().putBoolean("ShowDialogPermisstion", isShowDialof).commit();
    }

    public boolean isTicket(String bikiID) {
        return secondaryPrefs.getBoolean("Ticket" + bikiID, false);
    }

    public boolean isShowDialogPermission() {
        return secondaryPrefs.getBoolean("ShowDialogPermisstion", false);
    }

    public void setTokenCartPlus(String shopID, String data) {
        secondaryPrefs.edit().putString("TokenCartPlus" + shopID, data).commit();
    }

    public void setImageUpload(String data) {
        secondaryPrefs.edit().putString("ImageUpload", data).commit();
    }

    public void setMemberIdCartPlus(String shopID, String data) {
        secondaryPrefs.edit().putString("MemberIDCartPlus" + shopID, data).commit();
    }

    public String getImageUpload() {
        return secondaryPrefs.getString("ImageUpload", "");
    }

    public void setUserMycar(String data) {
        // Uses apply(), so the JSON-like text is visible in memory at once. getUserMycar returns
        // "{}" when nothing is stored.
        secondaryPrefs.edit().putString("USER_MYCAR", data).apply();
    }

    public void setMemberIdCartJoy(String shopID, String data) {
        secondaryPrefs.edit().putString("MemberIDCartJoy" + shopID, data).commit();
    }

    public String getMemberIdCartJoy(String shopID) {
        return secondaryPrefs.getString("MemberIDCartJoy" + shopID, "");
    }

    public String getMemberIdCartPlus(String shopID) {
        return secondaryPrefs.getString("MemberIDCartPlus" + shopID, "");
    }

    public void setHakujuToken(String shopID, String data) {
        secondaryPrefs.edit().putString("HakujuToken" + shopID, data).commit();
    }

    public String getHakujuToken(String shopID) {
        return secondaryPrefs.getString("HakujuToken" + shopID, "");
    }

    public void setHakujuId(String shopID, String data) {
        secondaryPrefs.edit().putString("HakujuID" + shopID, data).commit();
    }

    public String getHakujuId(String shopID) {
        return secondaryPrefs.getString("HakujuID" + shopID, "");
    }

    public void setDeviceFcm(String deviceFcm) {
        // Disk first, then the cache. If the commit fails, the cache still holds the new value,
        // and getDeviceFcm returns it while the stored entry stays "".
        secondaryPrefs.edit().putString("Device_FCM", deviceFcm).commit();
        cachedDeviceFcm = deviceFcm;
    }

    public void setImageOmise(String imageOmise) {
        secondaryPrefs.edit().putString("Image_Omise", imageOmise).commit();
    }

    public String getTransperCode(String shopID) {
        return secondaryPrefs.getString("TRANSPER_CODE_" + shopID, "");
    }

    public void setArrayShop(String listShop) {
        secondaryPrefs.edit().putString("Array_Shop", listShop).commit();
    }

    public void setIdPointUniva(String shopID, String idPointUniva) {
        secondaryPrefs.edit().putString("IDPointUniva" + shopID, idPointUniva).commit();
    }

    public void setArrayShopGnote(String data) {
        secondaryPrefs.edit().putString("Array_Shop_Gnote", data).commit();
    }

    public void setTokenUniva(String shopID, String tokenUniva) {
        secondaryPrefs.edit().putString("TokenUniva" + shopID, tokenUniva).commit();
    }

    public void setFavouriteShop(String shop) {
        secondaryPrefs.edit().putString("FavouriteMemberShop", shop).commit();
    }

    public String getFavouriteShop() {
        return secondaryPrefs.getString("FavouriteMemberShop", "");
    }

    public void setCarImagePath(String key, String data) {
        // Writes a caller-given key with commit(), the same as setBikeImagePath. Any existing key
        // can be overwritten this way, including a prefixed one such as "CardNumber" plus an id.
        secondaryPrefs.edit().putString(key, data).commit();
    }

    public void setStartActivitySuccess(boolean isStartActivity) {
        secondaryPrefs.edit().putBoolean("StartActivitySuccess", isStartActivity).commit();
    }

    public boolean isStartActivitySuccess() {
        return secondaryPrefs.getBoolean("StartActivitySuccess", false);
    }

    public void setListSortedDataId(String listSortedId) {
        secondaryPrefs.edit().putString("list_sorted_data_id", listSortedId).commit();
    }

    /**
     * Plain read of a caller-given key with default "". The key must be built exactly as the
     * writer built it, since nothing here adds a prefix.
     */
    public String getWiperDate(String key) {
        return secondaryPrefs.getString(key, "");
    }

    public String getUserMycar() {
        // Defaults to the text "{}" rather than "" when nothing is stored.
        return secondaryPrefs.getString("USER_MYCAR", "{}");
    }

    public void setBikeImagePath(String key, String data) {
        secondaryPrefs.edit().putString(key, data).commit();
    }

    public void setRawStringKey(String key, String data) {
        // Same apply() write of a caller-given key as setMaintenanceDate and setRawStringKey2.
        secondaryPrefs.edit().putString(key, data).apply();
    }

    public String getEngineOilDate(String key) {
        return secondaryPrefs.getString(key, "");
    }

    public void setRawStringKey2(String key, String data) {
        secondaryPrefs.edit().putString(key, data).apply();
    }

    public String getOilFilterDate(String key) {
        return secondaryPrefs.getString(key, "");
    }

    public String getBatteryDate(String key) {
        return secondaryPrefs.getString(key, "");
    }

    public String getAirFilterDate(String key) {
        return secondaryPrefs.getString(key, "");
    }

    public void setGeoPermission(String bikiId, String isPermission) {
        // The value is a String, not a boolean, and is stored exactly as given. getGeoPermission
        // returns "" when none is stored, so callers must tell "" apart from whatever texts they
        // write.
        secondaryPrefs.edit().putString(geoPermissionPrefix +bikiId, isPermission).commit();
    }

    public String getGeoPermission(String bikiId) {
        return secondaryPrefs.getString(geoPermissionPrefix +bikiId, "");
    }

    public void setZuttorideTitle(String zuttorideTtitle) {
        // Writes the same "ZuttorideTtitle" key that getZuttorideTitle reads, with no id suffix,
        // so the app holds one title.
        secondaryPrefs.edit().putString("ZuttorideTtitle", zuttorideTtitle).commit();

    }

    public String getCarImagePath(String key) {
        return secondaryPrefs.getString(key, "");
    }

    public String getBikeImagePath(String key) {
        return secondaryPrefs.getString(key, "");
    }

    public String getRawString9(String key) {
        return secondaryPrefs.getString(key, "");
    }

    public String getRawString10(String key) {
        return secondaryPrefs.getString(key, "");
    }

    public void setZuttorideMarketToken(String current_biki, String data) {
        secondaryPrefs.edit().putString("ZuttorideMarketToken" + current_biki, data).commit();
    }

    public String getZuttorideMarketToken(String current_biki) {
        return secondaryPrefs.getString("ZuttorideMarketToken" + current_biki, "");
    }


    public void setZuttorideMarketHideBike(String hideBike) {
        // Uses apply() and no id suffix, so one value covers the whole app.
        // getZuttorideMarketHideBike returns "" until it is set.
        secondaryPrefs.edit().putString("ZUTTORIDE_MARKET_HIDE_BIKE", hideBike).apply();
    }

    public String getZuttorideMarketHideBike() {
        return secondaryPrefs.getString("ZUTTORIDE_MARKET_HIDE_BIKE", "");
    }

    public String getDrawer(String biki_id) {
        // Key is "Drawer" plus the id, written by setDrawer with commit(); default "".
        return secondaryPrefs.getString("Drawer" + biki_id, "");
    }

    public void setDrawer(String biki_id, String data) {
        secondaryPrefs.edit().putString("Drawer" + biki_id, data).commit();
    }

    public void setVersionAppLocal(int version) {
        // An int key, separate from the string "version_app" plus scheme keys; getVersionAppLocal
        // returns 0 until it is set.
        secondaryPrefs.edit().putInt("version_app_local", version).commit();
    }

    public int getVersionAppLocal() {
        return secondaryPrefs.getInt("version_app_local", 0);
    }

    public void setVersionCsvOmiseSearch(String versionCsvOmiseSearch) {
        // No id suffix, so there is one stored version for the app; getVersionCsvOmiseSearch
        // returns "" until it is set.
        secondaryPrefs.edit().putString("VERSION_CSV_OMISE_SEARCH", versionCsvOmiseSearch).commit();

    }

    public String getVersionCsvOmiseSearch() {
        return secondaryPrefs.getString("VERSION_CSV_OMISE_SEARCH", "");
    }

    public void setIsUpdateOmise(boolean isUpdateOmise) {
        secondaryPrefs.edit().putBoolean("IS_UPDATE_OMISE", isUpdateOmise).apply();

    }

    public boolean isUpdateOmise() {
        // Defaults to true, so it returns true until a false is stored. The setter uses apply(),
        // so a new value is seen at once in memory.
        return secondaryPrefs.getBoolean("IS_UPDATE_OMISE", true);
    }

    /**
     * Basic-auth account and password last entered for a host in the web screen's login dialog.
     */
    public String getAuthAccount(String host) {
        return secondaryPrefs.getString("AuthAccount" + host, "");
    }

    public void setAuthAccount(String host, String account) {
        // The host is joined straight onto the prefix, so host "h1" uses key "AuthAccounth1". The
        // account and password live under separate keys and must be set and read with the same
        // host text.
        secondaryPrefs.edit().putString("AuthAccount" + host, account).commit();
    }

    public String getAuthPassword(String host) {
        return secondaryPrefs.getString("AuthPassword" + host, "");
    }

    public void setAuthPassword(String host, String password) {
        // Stores the password exactly as given under "AuthPassword" plus the host, with commit();
        // getAuthPassword returns "" when none is stored.
        secondaryPrefs.edit().putString("AuthPassword" + host, password).commit();
    }

    public String getBadgeCount() {
        // Stored as a String, not an int, with default "", so callers must parse it before using
        // it as a number.
        return secondaryPrefs.getString("BadgeCount", "");
    }

    public boolean isMemberIdSent() {
        // One app-wide flag with default false; setMemberIdSent writes it with commit().
        return secondaryPrefs.getBoolean("MemberIdSent", false);
    }

    public void setMemberIdSent(boolean isSent) {
        secondaryPrefs.edit().putBoolean("MemberIdSent", isSent).commit();
    }

    public void setLogoutFlag(boolean isLogout) {
        // One app-wide boolean written with commit(), with no id suffix.
        secondaryPrefs.edit().putBoolean("LogoutFlag", isLogout).commit();
    }

    public void setPoint(String bikiID, String point) {
        // The key is "Point" plus the id, and the value is stored as a String, not a number.
        secondaryPrefs.edit().putString("Point" + bikiID, point).commit();
    }
}
