/*
 * Holds the user's data as a single key→value map built from server replies and read or changed
 * through typed getters and setters. An open root tag starts row mode, where name and value
 * elements are captured and users_id is stored directly; the next close tag of any element stores
 * that value under that name. Outside row mode, every value except error is stored under its
 * element name. get and getInt turn a missing key into "" or 0. reset clears the map but keeps the
 * unread id sets; release also drops them and the context.
 */
package jp.gartador.bacchus.model;

import android.content.Context;
import android.content.pm.PackageManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.gartador.bacchus.loader.XmlResultParser;

/**
 * ログインユーザー(会員)情報
 *
 * USER_REQUEST / USER_REGIST / TokenNew / FUTUREPAY_REGIST の応答を解析する。
 * root直下の要素(users_id, app_token, created …)は要素名で、
 * resource 行(name / value)は USER_UPDATE_REQUEST で送るキー名(USER_NAME, gender, TRANSFER_CODE …)で保持する。
 * 例: &lt;root&gt;&lt;users_id&gt;7&lt;/users_id&gt;&lt;app_token&gt;…&lt;/app_token&gt;
 *     &lt;resource&gt;&lt;name&gt;USER_NAME&lt;/name&gt;&lt;value&gt;…&lt;/value&gt;&lt;/resource&gt;…&lt;/root&gt;
 */
public class MemberInfo2 extends XmlResultParser {

    private Context context;

    /**
     * 項目名 → 値
     */
    private HashMap<String, String> values = new HashMap<String, String>();

    /**
     * resource 行の解析中かどうか
     */
    private boolean inRow = false;
    /**
     * Name and value captured in the current row; they are stored together at the next close tag.
     */
    private String rowName = "";
    private String rowValue = "";

    private int selectedIndex = -1;
    private int viewedCouponId = -1;

    /**
     * 未読ID一覧(user_unread の応答、UserResource が設定する)
     */
    public Set<String> news;
    public Set<String> coupons;
    public Set<String> timelines;

    // コンストラクタ
    public MemberInfo2(Context context) {
        this.context = context;
    }

    /**
     * 解析結果を消す(未読ID一覧は user_unread の応答で置き換わるので残す)
     */
    public void reset() {
        values.clear();
        inRow = false;
        rowName = "";
        rowValue = "";
    }

    public void release() {
        reset();
        news = null;
        coupons = null;
        timelines = null;
        context = null;
    }

    // 行の開始
    @Override
    protected void onOpenTag(String name) {
        // Only an open tag named root starts row mode; any close tag ends it (see onCloseTag).
        if (name.equals("root")) {
            inRow = true;
        }
    }

    // 値の代入
    @Override
    protected void onValue(String tag, String name, String value) {
        if (name == null || name.equals("") || value == null) {
            return;
        }
        // In row mode, elements other than name, value and users_id are dropped.
        if (inRow) {
            if (name.equals("name")) {
                rowName = value;
            } else if (name.equals("value")) {
                rowValue = value;
            } else if (name.equals("users_id")) {
                values.put(name, value);
            }
        } else if (!name.equals("error")) {
            // error elements outside a row are not stored.
            values.put(name, value);
        }
    }

    // 行の終了
    @Override
    protected void onCloseTag(String name) {
        // A row without a name stores nothing; either way the row state is cleared below.
        if (inRow && !rowName.equals("")) {
            values.put(rowName, rowValue);
            if (rowName.equals("membership_number")) {
                // 複数会員番号はカンマ区切りで保存される(入力欄2〜5の番号)
                String[] numbers = rowValue.split(",", -1);
                // split with limit -1 keeps empty parts. "A,B" stores membership_number2 = "A", 3
                // = "B", 4 and 5 = "", while the whole "A,B" also stays under membership_number.
                for (int i = 0; i < 4; i++) {
                    values.put("membership_number" + (i + 2), i < numbers.length ? numbers[i] : "");
                }
            }
        }
        inRow = false;
        rowName = "";
        rowValue = "";
    }

    private String get(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    private int getInt(String key) {
        try {
            // Missing or non-numeric values read as 0.
            return Integer.parseInt(get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * @return ユーザー番号(users_id)
     */
    public String getUserId() {
        return get("users_id");
    }

    public void setUserId(String value) {
        values.put("users_id", value);
    }

    /**
     * @return ユーザー番号が発行済みか
     */
    public boolean isMember() {
        // True whenever users_id is stored with any non-empty text.
        return !getUserId().equals("");
    }

    /**
     * @return ユーザー番号の数値(7桁表示用、未登録は0)
     */
    public int getUserNumber() {
        return getInt("users_id");
    }

    /**
     * @return 紹介コード(7桁のユーザー番号)
     */
    public String getIntroduceCode() {
        // Zero-padded to seven digits: 7 → "0000007". Longer numbers print in full, and an
        // unregistered user gives "0000000".
        return String.format("%1$07d", getUserNumber());
    }

    /**
     * @return インストール(登録)日時
     */
    public Date getInstallDate() {
        try {
            // A missing created value parses "" and fails, so null is returned.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(get("created"));
        } catch (ParseException e) {
            return null;
        }
    }

    public String getAppToken() {
        return get("app_token");
    }

    /**
     * @return インストールされているアプリのバージョン
     */
    public String getAppVersion() {
        try {
            // The NullPointerException catch covers a context cleared by release.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            return "";
        }
    }

    /**
     * @return サーバーに最後に送ったアプリのバージョン
     */
    public String getLatestVersion() {
        // Reads the map directly, so it returns null rather than "" when APP_VERSION is absent.
        return values.get("APP_VERSION");
    }

    public String getTransferCode() {
        return get("TRANSFER_CODE");
    }

    public void setTransferCode(String value) {
        values.put("TRANSFER_CODE", value);
    }

    /**
     * 引継コードを新しい候補(英数字6桁)に置き換える
     */
    public void clearTransferCode() {
        // A 32-character alphabet without I, O, 0 and 1; six picks give 32^6 = 1,073,741,824
        // possible codes. The result is put into the map like any other value.
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        Random random = new Random();
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            code.append(chars.charAt(random.nextInt(chars.length())));
        }
        setTransferCode(code.toString());
    }

    public String getName() {
        return get("USER_NAME");
    }

    public void setName(String value) {
        values.put("USER_NAME", value);
    }

    public String getBirthday() {
        return get("USER_BIRTHDAY");
    }

    public void setBirthday(String value) {
        values.put("USER_BIRTHDAY", value);
    }

    public String getGender() {
        return get("gender");
    }

    public void setGender(String value) {
        values.put("gender", value);
    }

    public String getAge() {
        return get("age");
    }

    public void setAge(String value) {
        values.put("age", value);
    }

    public String getWork() {
        return get("jobs");
    }

    public void setWork(String value) {
        values.put("jobs", value);
    }

    public String getAddress() {
        return get("address");
    }

    public String getAttr1() {
        return get("property_param1");
    }

    public void setAttr1(String value) {
        values.put("property_param1", value);
    }

    public String getAttr2() {
        return get("property_param2");
    }

    public void setAttr2(String value) {
        values.put("property_param2", value);
    }

    /**
     * @return プロフィール画像ID
     */
    public int getImageId() {
        return getInt("USER_IMAGE_ID");
    }

    /**
     * @return プロフィールアイコンのURL
     */
    public String getIconUrl() {
        return get("icon_url");
    }

    /**
     * @return お知らせのプッシュ通知を受け取るか
     */
    public boolean isNewsPublish() {
        // Any value other than "0", including a missing key, counts as on.
        return !get("push_message_on_flag").equals("0");
    }

    public void setNewsPublish(boolean value) {
        values.put("push_message_on_flag", value ? "1" : "0");
    }

    public String getPushDeviceId() {
        return get("push_device_id_fcm");
    }

    public void setPushDeviceId(String value) {
        values.put("push_device_id_fcm", value);
    }

    public String getRegistrationId() {
        return get("registration_id");
    }

    public void setRegistrationId(String value) {
        values.put("registration_id", value);
    }

    /**
     * @return 会員番号(会員証)
     */
    public String getCardNumber() {
        // membership_number wins whenever the key exists, even with an empty value; card_number is
        // read only when that key is absent.
        if (values.containsKey("membership_number")) {
            return get("membership_number");
        }
        return get("card_number");
    }

    public void setCardNumber(String value) {
        values.put("membership_number", value);
    }

    /**
     * @return 会員番号(1つの入力欄で入力する番号、getCardNumber と同じ)
     */
    public String getCardNumber1() {
        // Same value as getCardNumber; setCardNumber1 writes membership_number, the key
        // getCardNumber prefers.
        return getCardNumber();
    }

    public void setCardNumber1(String value) {
        setCardNumber(value);
    }

    public String getCardNumber2() {
        return get("membership_number2");
    }

    public void setCardNumber2(String value) {
        values.put("membership_number2", value);
    }

    public String getCardNumber3() {
        return get("membership_number3");
    }

    public void setCardNumber3(String value) {
        values.put("membership_number3", value);
    }

    public String getCardNumber4() {
        return get("membership_number4");
    }

    public void setCardNumber4(String value) {
        values.put("membership_number4", value);
    }

    public String getCardNumber5() {
        return get("membership_number5");
    }

    public void setCardNumber5(String value) {
        values.put("membership_number5", value);
    }

    /**
     * 他店舗の会員証一覧(membership_numbers&lt;K&gt;_shops_id / _membership_number / _membership_name / _id)
     */
    public ArrayList<MenuItem2> getCards() {
        // TreeMap keeps the cards ordered by K as a number, so 2 comes before 10.
        TreeMap<Integer, MenuItem2> cards = new TreeMap<Integer, MenuItem2>();
        // Keys look like membership_numbers<K>_<field>; \w also matches _, so
        // membership_numbers2_shops_id gives K = 2 and field shops_id. Keys like
        // membership_number2 lack the s and do not match.
        Pattern pattern = Pattern.compile("^membership_numbers(\\d+)_(\\w+)$");
        for (Map.Entry<String, String> entry : values.entrySet()) {
            Matcher m = pattern.matcher(entry.getKey());
            if (!m.matches()) {
                continue;
            }
            int k = Integer.parseInt(m.group(1));
            MenuItem2 card = cards.get(k);
            if (card == null) {
                // A card is created for any matching key, even one whose field is not among the
                // four read below.
                card = new MenuItem2();
                card.setMenuKey("membership_numbers" + k);
                cards.put(k, card);
            }
            String field = m.group(2);
            // id goes to the title, shops_id to the icon image URL, membership_number to the menu
            // title and membership_name to the membership name.
            if (field.equals("id")) {
                card.setTitle(entry.getValue());
            } else if (field.equals("shops_id")) {
                card.setIconImageUrl(entry.getValue());
            } else if (field.equals("membership_number")) {
                card.setMenuTitle(entry.getValue());
            } else if (field.equals("membership_name")) {
                card.setMembershipName(entry.getValue());
            }
        }
        return new ArrayList<MenuItem2>(cards.values());
    }

    /**
     * @return スタンプランク(bronze, silver …)
     */
    public String getStampType() {
        return get("stamp_rank");
    }

    public void setStampRank(String value) {
        values.put("stamp_rank", value);
    }

    /**
     * @return スタンプランクの表示名
     */
    public String getRankName() {
        return get("stamp_label");
    }

    public void setStampLabel(String value) {
        values.put("stamp_label", value);
    }

    /**
     * @return 既読のスタンプ数
     */
    public int getReadStampCount() {
        // Reads UNREAD_STAMP_ADDNUM as an int, 0 when absent or non-numeric.
        return getInt("UNREAD_STAMP_ADDNUM");
    }

    /**
     * @return 既読のタイムライン追加数
     */
    public int getUnreadTimelineAddNum() {
        return getInt("UNREAD_TIMELINE_ADDNUM");
    }

    /**
     * @return 会員証デザインを使うか
     */
    public boolean isDesignCard() {
        // Only the exact value "1" turns it on.
        return get("design_card").equals("1");
    }

    /**
     * @return 未読のお知らせか
     */
    public boolean isUnread(int newsId) {
        // False before the unread ids are set; ids are compared as strings.
        return news != null && news.contains(String.valueOf(newsId));
    }

    /**
     * 選択(アップロード)したプロフィール画像のIDを設定する(次の USER_IMAGE_ID で送る)
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        // The index is also written as USER_IMAGE_ID, so getImageId returns it.
        values.put("USER_IMAGE_ID", String.valueOf(index));
    }

    public void setViewedCouponId(int couponId) {
        viewedCouponId = couponId;
    }

    public String getFuturePayAccountId() {
        return get("orix_future_pay_account_id");
    }

    public String getFuturePayAccountKey() {
        return get("orix_future_pay_account_key");
    }

    public String getFuturePayCardNumber() {
        return get("orix_future_pay_card_number");
    }

    public void setFuturePayCardNumber(String value) {
        values.put("orix_future_pay_card_number", value);
    }
}
