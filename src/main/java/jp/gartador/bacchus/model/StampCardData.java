/*
 * Holds one stamp card parsed from an XML response, plus per-rank sheet settings, and turns those
 * settings into a stamp count, a base image path and an explanation text. As parsing runs,
 * onOpenTag appends empty StampRecord entries and onValue fills the newest one or stores card-wide
 * values. Card-wide values are the regular sheet size, the per-rank SHEET, COUNT and EXPLAIN
 * strings in sheetValues, and the current multi-step coupon index. Sheet sizes are strings such as
 * "5×5", using the multiplication sign. computeStampCount, getSheetValue and getBaseImage all map
 * them by exact string match. setListMode (or clear) resets records and authors and must come
 * before parsing a new response, while release nulls every collection, so the object is not usable
 * for parsing afterwards.
 */
package jp.gartador.bacchus.model;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.loader.XmlResultParser;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * スタンプカード用モデルクラス
 */
public class StampCardData extends XmlResultParser {
    private String dataTag;

    // 5x5, 3x1, 3x2等の、スタンプシートのサイズ情報を入れる
    private String stampSize;
    // スタンプの個数情報を入れる
    private String stampCount;
    /**
     * One entry per "author" value, in arrival order, added even when no record exists yet. Its
     * size can therefore differ from the number of records.
     */
    private ArrayList<String> authors; //author情報

    /**
     * onOpenTag appends new records, and onValue only ever writes into the last element, so values
     * attach to the record opened most recently.
     */
    private ArrayList<StampRecord> records;
    /**
     * Keys are a rank prefix (BRONZE, SILVER, GOLD, PLATINUM, ADD1, ADD2, ADD3) joined to _COUNT,
     * _EXPLAIN or _SHEET. Rank lookups elsewhere use the lowercase IDs "bronze" … "add3" to choose
     * the prefix.
     */
    private HashMap<String,String> sheetValues;
    // スタンプ説明
    private String explain;
    // 複数段階クーポンの現在の段階
    private int multipleCouponStep;

    // スタンプ1件分のデータ
    public class StampRecord {
        /**
         * Set from "qr_stamps_id". It stays 0 if that element never arrives for the record.
         */
        private int stampId;
        private String author;
        // 獲得スタンプ日付
        private String date;

        /**
         * author and stampId start as "" and 0, but date is left null, so callers of getDate must
         * handle null.
         */
        public StampRecord(){
            this.author = "";
            this.stampId = 0;
        }

        public int getStampId() {
            return stampId;
        }

        public String getDate() {
            return date;
        }
    }
    /**
     * When true, only an opening "list" tag starts a new record. When false, every opening tag
     * does.
     */
    private boolean listMode;

    // スタンプ数のデフォルト値
    private final static String DEF_STAMP_COUNT_STR = "25";

    /**
     * Starts in normal (non-list) mode with empty collections. stampSize and stampCount remain
     * null until a "stamp" value arrives or computeStampCount runs.
     */
    public StampCardData() {
        dataTag = "StampData";
        listMode = false;
        authors = new ArrayList<String>();
        records = new ArrayList<StampRecord>();
        sheetValues = new HashMap<String, String>();
        explain = "";
    }

    // 通常スタンプシートのサイズから個数を換算する
    private void selectRegular() {
        // "REGULAR" is upper-case and matches none of the lowercase rank IDs, because equals is
        // case-sensitive, so computeStampCount falls back to stampSize.
        computeStampCount("REGULAR");
    }

    @Override
    // 要素の開始タグ処理
    protected void onOpenTag(String elementName) {
        // リスト表示モード処理
        if(listMode){
            // In list mode, other tags nested inside a "list" element do not open records, so all
            // their values land in the same record.
            if (elementName.equals("list")) {
                records.add(new StampRecord());
            }
        } else {
            // 通常モード
            records.add(new StampRecord());
        }
    }

    @Override
    // 要素の値を読み込みしたときの処理
    protected void onValue(String tagName, String elementName, String rawValue) {
        String value = rawValue;

        // current is the newest record, or null if no tag has opened one yet. Record-level fields
        // (author, qr_stamps_id, created) are skipped when it is null.
        StampRecord current = null;
        int datasize = records.size();
        if(datasize > 0){
            current = records.get(datasize -1);
        }
        if (elementName.equals("author")) {
            // The author is stored in the shared list unconditionally, and copied into the record
            // only when one exists.
            authors.add(value);
            if(current != null){
                current.author = value;
            }
        } else if (elementName.equals("qr_stamps_id")) {
            if(current != null){
                // Integer.valueOf throws NumberFormatException for a non-numeric value, and
                // nothing here catches it, so it propagates out of onValue.
                current.stampId = Integer.valueOf(value);
            }
        } else if (elementName.equals("created")) {
            if(current != null){
                String beforedateS = "";
                String afterdate = value;
                // Incoming "created" values are expected in "yyyy-MM-dd HH:mm:ss". On a
                // ParseException the method returns early and the record's date stays null.
                SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date baseDate = null;
                try {
                    baseDate = datefmt.parse(afterdate);
                } catch (ParseException e) {
                    return;
                }
                // The locale checks compare Locale.getDefault().toString() (for example "ja_JP" or
                // "th_TH"). contains matches any substring, while zh_TW and yo must match exactly.
                // The format chosen here is the same one used to parse the text back below.
                if (Locale.getDefault().toString().contains("ja")
                        || Locale.getDefault().toString().equals("zh_TW")
                        || Locale.getDefault().toString().equals("yo")) {
                    datefmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                } else if (Locale.getDefault().toString().contains("th")
                        || Locale.getDefault().toString().contains("vi")) {
                    datefmt = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                } else {
                    datefmt = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
                }
                // beforedateS is the parsed date rendered in the locale-specific pattern. For the
                // round trip to work, the parse pattern in the following block must stay in step
                // with the one chosen above.
                beforedateS = datefmt.format(baseDate);
                Date datetime;
                if (Locale.getDefault().toString().contains("ja")
                        || Locale.getDefault().toString().equals("zh_TW")
                        || Locale.getDefault().toString().equals("yo")) {
                    // CommonUtils.parseDate is called with the same pattern that produced
                    // beforedateS. Its result is used only when non-null.
                    datetime = CommonUtils.parseDate(beforedateS,
                            "yyyy-MM-dd HH:mm:ss");
                } else if (Locale.getDefault().toString().contains("th")
                        || Locale.getDefault().toString().contains("vi")) {
                    datetime = CommonUtils.parseDate(beforedateS,
                            "dd-MM-yyyy HH:mm:ss");
                } else {
                    datetime = CommonUtils.parseDate(beforedateS,
                            "MM-dd-yyyy HH:mm:ss");
                }
                if (datetime != null) {
                    SimpleDateFormat fmtdate;
                    // Only a locale string containing "th" gets day-first output. "vi", which used
                    // day-first for the round trip, still ends with "MM/dd". For example, the 7th
                    // day of month 3 becomes "03/07", or "07/03" under th.
                    if (Locale.getDefault().toString().contains("th")) {
                        fmtdate = new SimpleDateFormat("dd/MM");
                    }
                    else {
                        fmtdate = new SimpleDateFormat("MM/dd");
                    }
                    current.date = fmtdate.format(datetime);
                }
            }
        } else if (elementName.equals("stamp")) {
            // A 5×20 sheet is kept only when RootActivityImpl.languageCode is exactly "ja".
            // Otherwise it becomes 5×5, so image and count stay consistent for other languages.
            this.stampSize = value;
            // 5x20は日本語のみ対応
            if (this.stampSize.equals("5\u00d720")) {
                if (!RootActivityImpl.languageCode.equals("ja")) {
                    this.stampSize = "5\u00d75";
                }
            }

            // The stamp count is recomputed right away from the regular size. For example, "5×20"
            // with languageCode "en" becomes "5×5", which gives stampCount "25".
            selectRegular();
        } else if (elementName.equals("stamp_explain")) {
            explain = value;
        } else if (elementName.equals("stamp_bronze")) {
            // COUNT, EXPLAIN and SHEET entries are stored verbatim. Only the SHEET entries get the
            // 5×20 language check.
            this.sheetValues.put("BRONZE_COUNT", value);
        } else if (elementName.equals("stamp_bronze_explain")) {
            this.sheetValues.put("BRONZE_EXPLAIN", value);
        } else if (elementName.equals("stamp_bronze_seet")) {
            // 5x20は日本語のみ対応
            if (value.equals("5\u00d720")) {
                if (!RootActivityImpl.languageCode
                        .equals("ja")) {
                    value = "5\u00d75";
                }
            }
            // The stored sheet is the possibly downgraded value, so getSheetValue and getBaseImage
            // for bronze never see 5×20 outside "ja".
            this.sheetValues.put("BRONZE_SHEET", value);
        } else if (elementName.equals("stamp_silver")) {
            this.sheetValues.put("SILVER_COUNT", value);
        } else if (elementName.equals("stamp_silver_explain")) {
            this.sheetValues.put("SILVER_EXPLAIN", value);
        } else if (elementName.equals("stamp_silver_seet")) {
            // 5x20は日本語のみ対応
            if (value.equals("5\u00d720")) {
                if (!RootActivityImpl.languageCode
                        .equals("ja")) {
                    value = "5\u00d75";
                }
            }
            this.sheetValues.put("SILVER_SHEET", value);
        } else if (elementName.equals("stamp_gold")) {
            this.sheetValues.put("GOLD_COUNT", value);
        } else if (elementName.equals("stamp_gold_explain")) {
            this.sheetValues.put("GOLD_EXPLAIN", value);
        } else if (elementName.equals("stamp_gold_seet")) {
            // 5x20は日本語のみ対応
            if (value.equals("5\u00d720")) {
                if (!RootActivityImpl.languageCode
                        .equals("ja")) {
                    value = "5\u00d75";
                }
            }
            this.sheetValues.put("GOLD_SHEET", value);
        } else if (elementName.equals("stamp_platinum")) {
            this.sheetValues.put("PLATINUM_COUNT", value);
        } else if (elementName.equals("stamp_platinum_explain")) {
            this.sheetValues.put("PLATINUM_EXPLAIN", value);
        } else if (elementName.equals("stamp_platinum_seet")) {
            // 5x20は日本語のみ対応
            if (value.equals("5\u00d720")) {
                if (!RootActivityImpl.languageCode
                        .equals("ja")) {
                    value = "5\u00d75";
                }
            }
            this.sheetValues.put("PLATINUM_SHEET", value);
        } else if (elementName.equals("stamp_add1")) {
            this.sheetValues.put("ADD1_COUNT", value);
        } else if (elementName.equals("stamp_add1_explain")) {
            this.sheetValues.put("ADD1_EXPLAIN", value);
        } else if (elementName.equals("stamp_add1_seet")) {
            // 5x20は日本語のみ対応
            if (value.equals("5\u00d720")) {
                if (!RootActivityImpl.languageCode
                        .equals("ja")) {
                    value = "5\u00d75";
                }
            }
            this.sheetValues.put("ADD1_SHEET", value);
        } else if (elementName.equals("stamp_add2")) {
            this.sheetValues.put("ADD2_COUNT", value);
        } else if (elementName.equals("stamp_add2_explain")) {
            this.sheetValues.put("ADD2_EXPLAIN", value);
        } else if (elementName.equals("stamp_add2_seet")) {
            // 5x20は日本語のみ対応
            if (value.equals("5\u00d720")) {
                if (!RootActivityImpl.languageCode
                        .equals("ja")) {
                    value = "5\u00d75";
                }
            }
            this.sheetValues.put("ADD2_SHEET", value);
        } else if (elementName.equals("stamp_add3")) {
            this.sheetValues.put("ADD3_COUNT", value);
        } else if (elementName.equals("stamp_add3_explain")) {
            this.sheetValues.put("ADD3_EXPLAIN", value);
        } else if (elementName.equals("stamp_add3_seet")) {
            // 5x20は日本語のみ対応
            if (value.equals("5\u00d720")) {
                if (!RootActivityImpl.languageCode
                        .equals("ja")) {
                    value = "5\u00d75";
                }
            }
            this.sheetValues.put("ADD3_SHEET", value);
        }
        else if(elementName.equals("multiple_coupon_current_step")){
            // parseInt throws NumberFormatException on a non-numeric or empty step, and it is not
            // caught here.
            this.multipleCouponStep = Integer.parseInt(value);
        }
    }

    /**
     * Replaces authors and records with fresh lists. stampSize, stampCount, explain, sheetValues
     * and multipleCouponStep are left as they were. Because authors.size() is called first, this
     * throws NullPointerException after release().
     */
    public void setListMode(boolean f){
        listMode = f;
        if(authors.size() != 0){
            authors.clear();
        }
        authors = new ArrayList<String>();

        if(records.size() != 0){
            records.clear();
        }
        records = new ArrayList<StampRecord>();
    }

    /**
     * Counts author values, not records. See the authors field for why these can differ.
     */
    public int getAuthorCount(){
        return authors.size();
    }

    /**
     * Index must be between 0 and getAuthorCount()-1, or ArrayList throws
     * IndexOutOfBoundsException.
     */
    public String getAuthor(int index){
        return authors.get(index);
    }

    /**
     * Index must be within the records list. The returned record is the live instance, not a copy
     * made here.
     */
    public StampRecord getRecord(int index){
        return records.get(index);
    }

    /**
     * Returns to normal mode with empty authors and records. Sheet settings and the explanation
     * are kept.
     */
    public void clear(){
        setListMode(false);
    }

    /**
     * Drops every per-rank entry and installs an empty map. Because of the null check, this also
     * restores sheetValues after release().
     */
    public void clearSheets() {
        if (this.sheetValues != null) {
            this.sheetValues.clear();
            this.sheetValues = null;
        }
        this.sheetValues = new HashMap<String, String>();
    }

    /**
     * Nulls all three collections. Afterwards onOpenTag, onValue, setListMode, clear, the author
     * and record getters, and any rank-specific lookup throw NullPointerException. Only
     * clearSheets rebuilds sheetValues.
     */
    public void release() {
        if (this.authors != null) {
            this.authors.clear();
            this.authors = null;
        }
        if (this.records != null) {
            this.records.clear();
            this.records = null;
        }
        if (this.sheetValues != null) {
            this.sheetValues.clear();
            this.sheetValues = null;
        }
    }

    // シートのサイズからスタンプ数を換算する
    public void computeStampCount(String sheetID) {
        // The lowercase rank IDs select that rank's SHEET entry, and any other ID (including
        // "REGULAR" or "regular") keeps the regular stampSize. The result is written to the shared
        // stampCount field, so the last call wins and callers must run this for the wanted sheet
        // before getStampCount.
        String sheetSize = this.stampSize;
        if (sheetID.equals("bronze")) {
            sheetSize = this.sheetValues.get("BRONZE_SHEET");
        } else if (sheetID.equals("silver")) {
            sheetSize = this.sheetValues.get("SILVER_SHEET");
        } else if (sheetID.equals("gold")) {
            sheetSize = this.sheetValues.get("GOLD_SHEET");
        } else if (sheetID.equals("platinum")) {
            sheetSize = this.sheetValues.get("PLATINUM_SHEET");
        } else if (sheetID.equals("add1")) {
            sheetSize = this.sheetValues.get("ADD1_SHEET");
        } else if (sheetID.equals("add2")) {
            sheetSize = this.sheetValues.get("ADD2_SHEET");
        } else if (sheetID.equals("add3")) {
            sheetSize = this.sheetValues.get("ADD3_SHEET");
        }
        // 取得したシートのスタンプ数をstampCountにセット
        if (sheetSize != null && !sheetSize.equals("")) {
            // Each known size maps to rows times columns, with "+" sizes adding an extra group.
            // For example, "4×3+1" gives 4*3+1 = 13. A size not listed, such as "6×6", leaves
            // stampCount unchanged from the previous call, which is null on a fresh object.
            if (sheetSize.equals("3\u00d71")) { // 3x1=3
                stampCount = "3";
            } else if (sheetSize.equals("3\u00d72")) { // 3x2=6
                stampCount = "6";
            } else if (sheetSize.equals("3\u00d73")) { // 3x3=9
                stampCount = "9";
            } else if (sheetSize.equals("4\u00d74")) { // 4x4=16
                stampCount = "16";
            } else if (sheetSize.equals("5\u00d72")) { // 5x2=10
                stampCount = "10";
            } else if (sheetSize.equals("5\u00d74")) { // 5x4=20
                stampCount = "20";
            } else if (sheetSize.equals("5\u00d78")) { // 5x8=40
                stampCount = "40";
            } else if (sheetSize.equals("5\u00d76")) { // 5x6=30
                stampCount = "30";
            } else if (sheetSize.equals("5\u00d710")) { // 5x10=50
                stampCount = "50";
            } else if (sheetSize.equals("5\u00d75")) { // 5x5=25
                stampCount = "25";
            } else if (sheetSize.equals("4\u00d73\uff0b1")) { // 4x3+1=13
                stampCount = "13";
            } else if (sheetSize.equals("5\u00d720")) { // 5x20=100
                stampCount = "100";
            } else if (sheetSize.equals("3\uff0b2")) { // 3+2=5
                stampCount = "5";
            }
            // 指定のものがなければ何もしない
        } else { // そうではない場合（何もない場合）
            stampCount = DEF_STAMP_COUNT_STR;
        }
    }

    /**
     * スタンプ数を取得
     */
    public String getStampCount() {
        // stampCount変数へ保存したのを取得するだけ。
        return stampCount;
    }


    /**
     * Lowercase rank IDs read that rank's SHEET entry, and anything else returns the regular
     * stampSize. The result can be null when the entry was never parsed.
     */
    public String getSheetValue(String sheetID) {
        String sheetValue = "";
        if (sheetID.equals("bronze")) {
            sheetValue = this.sheetValues.get("BRONZE_SHEET");
        } else if (sheetID.equals("silver")) {
            sheetValue = this.sheetValues.get("SILVER_SHEET");
        } else if (sheetID.equals("gold")) {
            sheetValue = this.sheetValues.get("GOLD_SHEET");
        } else if (sheetID.equals("platinum")) {
            sheetValue = this.sheetValues.get("PLATINUM_SHEET");
        } else if (sheetID.equals("add1")) {
            sheetValue = this.sheetValues.get("ADD1_SHEET");
        } else if (sheetID.equals("add2")) {
            sheetValue = this.sheetValues.get("ADD2_SHEET");
        } else if (sheetID.equals("add3")) {
            sheetValue = this.sheetValues.get("ADD3_SHEET");
        } else {
            sheetValue = this.stampSize;
        }
        return sheetValue;
    }

    public String getBaseImage(String sheetID) {
        // A null or empty ID is treated as "regular", so getSheetValue returns the regular size
        // and the final else branches pick the plain images.
        if (!(sheetID != null && !sheetID.isEmpty() && sheetID.length() != 0)) {
            sheetID = "regular";
        }
        // This path requires sheetValues to be non-null for rank IDs, so it throws after release()
        // unless clearSheets was called.
        String sheetValue = getSheetValue(sheetID);
        if (sheetValue != null && !sheetValue.isEmpty()) {
            // 3×1 and 5×4 each have a single image shared by every rank, including regular.
            if (sheetValue.equals("3\u00d71")) { // 3x1
                return "stamp/stampcard_base3_1.png";
            } else if (sheetValue.equals("3\u00d72")) { // 3x2
                if (sheetID.equals("bronze")) {
                    return "stamp/stampcard_base3_2_bronze.png";
                } else if (sheetID.equals("silver")) {
                    return "stamp/stampcard_base3_2_silver.png";
                } else if (sheetID.equals("gold")) {
                    return "stamp/stampcard_base3_2_gold.png";
                } else if (sheetID.equals("platinum")) {
                    return "stamp/stampcard_base3_2_platinum.png";
                } else if (sheetID.equals("add1")) {
                    return "stamp/stampcard_base3_2_additional1.png";
                } else if (sheetID.equals("add2")) {
                    return "stamp/stampcard_base3_2_additional2.png";
                } else if (sheetID.equals("add3")) {
                    return "stamp/stampcard_base3_2_additional3.png";
                } else {
                    return "stamp/stampcard_base3_2.png";
                }
            } else if (sheetValue.equals("3\u00d73")) { // 3x3
                if (sheetID.equals("bronze")) {
                    return "stamp/stampcard_base3_3_bronze.png";
                } else if (sheetID.equals("silver")) {
                    return "stamp/stampcard_base3_3_silver.png";
                } else if (sheetID.equals("gold")) {
                    return "stamp/stampcard_base3_3_gold.png";
                } else if (sheetID.equals("platinum")) {
                    return "stamp/stampcard_base3_3_platinum.png";
                } else if (sheetID.equals("add1")) {
                    return "stamp/stampcard_base3_3_additional1.png";
                } else if (sheetID.equals("add2")) {
                    return "stamp/stampcard_base3_3_additional2.png";
                } else if (sheetID.equals("add3")) {
                    return "stamp/stampcard_base3_3_additional3.png";
                } else {
                    return "stamp/stampcard_base3_3.png";
                }
            } else if (sheetValue.equals("4\u00d74")) { // 4x4
                if (sheetID.equals("bronze")) {
                    return "stamp/stampcard_base4_4_bronze.png";
                } else if (sheetID.equals("silver")) {
                    return "stamp/stampcard_base4_4_silver.png";
                } else if (sheetID.equals("gold")) {
                    return "stamp/stampcard_base4_4_gold.png";
                } else if (sheetID.equals("platinum")) {
                    return "stamp/stampcard_base4_4_platinum.png";
                } else if (sheetID.equals("add1")) {
                    return "stamp/stampcard_base4_4_additional1.png";
                } else if (sheetID.equals("add2")) {
                    return "stamp/stampcard_base4_4_additional2.png";
                } else if (sheetID.equals("add3")) {
                    return "stamp/stampcard_base4_4_additional3.png";
                } else {
                    return "stamp/stampcard_base4_4.png";
                }
            } else if (sheetValue.equals("5\u00d72")) { // 5x2
                // A 5×2 sheet is mapped to the base4_3 image set, not to a base5_2 one.
                if (sheetID.equals("bronze")) {
                    return "stamp/stampcard_base4_3_bronze.png";
                } else if (sheetID.equals("silver")) {
                    return "stamp/stampcard_base4_3_silver.png";
                } else if (sheetID.equals("gold")) {
                    return "stamp/stampcard_base4_3_gold.png";
                } else if (sheetID.equals("platinum")) {
                    return "stamp/stampcard_base4_3_platinum.png";
                } else if (sheetID.equals("add1")) {
                    return "stamp/stampcard_base4_3_additional1.png";
                } else if (sheetID.equals("add2")) {
                    return "stamp/stampcard_base4_3_additional2.png";
                } else if (sheetID.equals("add3")) {
                    return "stamp/stampcard_base4_3_additional3.png";
                } else {
                    return "stamp/stampcard_base4_3.png";
                }
            } else if (sheetValue.equals("5\u00d74")) { // 5x4
                return "stamp/stampcard_base5_4.png";
            } else if (sheetValue.equals("5\u00d75")) { // 5x5
                if (sheetID.equals("bronze")) {
                    return "stamp/stampcard_base5_5_bronze.png";
                } else if (sheetID.equals("silver")) {
                    return "stamp/stampcard_base5_5_silver.png";
                } else if (sheetID.equals("gold")) {
                    return "stamp/stampcard_base5_5_gold.png";
                } else if (sheetID.equals("platinum")) {
                    return "stamp/stampcard_base5_5_platinum.png";
                } else if (sheetID.equals("add1")) {
                    return "stamp/stampcard_base5_5_additional1.png";
                } else if (sheetID.equals("add2")) {
                    return "stamp/stampcard_base5_5_additional2.png";
                } else if (sheetID.equals("add3")) {
                    return "stamp/stampcard_base5_5_additional3.png";
                } else {
                    return "stamp/stampcard_base5_5.png";
                }
            } else if (sheetValue.equals("5\u00d78")) { // 5x8
                if (sheetID.equals("bronze")) {
                    return "stamp/stampcard_base5_8_bronze.png";
                } else if (sheetID.equals("silver")) {
                    return "stamp/stampcard_base5_8_silver.png";
                } else if (sheetID.equals("gold")) {
                    return "stamp/stampcard_base5_8_gold.png";
                } else if (sheetID.equals("platinum")) {
                    return "stamp/stampcard_base5_8_platinum.png";
                } else if (sheetID.equals("add1")) {
                    return "stamp/stampcard_base5_8_additional1.png";
                } else if (sheetID.equals("add2")) {
                    return "stamp/stampcard_base5_8_additional2.png";
                } else if (sheetID.equals("add3")) {
                    return "stamp/stampcard_base5_8_additional3.png";
                } else {
                    return "stamp/stampcard_base5_8.png";
                }
            } else if (sheetValue.equals("5\u00d76")) { // 5x6
                if (sheetID.equals("bronze")) {
                    return "stamp/stampcard_base5_6_bronze.png";
                } else if (sheetID.equals("silver")) {
                    return "stamp/stampcard_base5_6_silver.png";
                } else if (sheetID.equals("gold")) {
                    return "stamp/stampcard_base5_6_gold.png";
                } else if (sheetID.equals("platinum")) {
                    return "stamp/stampcard_base5_6_platinum.png";
                } else if (sheetID.equals("add1")) {
                    return "stamp/stampcard_base5_6_additional1.png";
                } else if (sheetID.equals("add2")) {
                    return "stamp/stampcard_base5_6_additional2.png";
                } else if (sheetID.equals("add3")) {
                    return "stamp/stampcard_base5_6_additional3.png";
                } else {
                    return "stamp/stampcard_base5_6.png";
                }
            } else if (sheetValue.equals("5\u00d710")) { // 5x10
                if (sheetID.equals("bronze")) {
                    return "stamp/stampcard_base5_10_bronze.png";
                } else if (sheetID.equals("silver")) {
                    return "stamp/stampcard_base5_10_silver.png";
                } else if (sheetID.equals("gold")) {
                    return "stamp/stampcard_base5_10_gold.png";
                } else if (sheetID.equals("platinum")) {
                    return "stamp/stampcard_base5_10_platinum.png";
                } else if (sheetID.equals("add1")) {
                    return "stamp/stampcard_base5_10_additional1.png";
                } else if (sheetID.equals("add2")) {
                    return "stamp/stampcard_base5_10_additional2.png";
                } else if (sheetID.equals("add3")) {
                    return "stamp/stampcard_base5_10_additional3.png";
                } else {
                    return "stamp/stampcard_base5_10.png";
                }
            } else if (sheetValue.equals("4\u00d73\uff0b1")) { // 4x3+1
                if (sheetID.equals("bronze")) {
                    return "stamp/stampcard_base4_4-3_bronze.png";
                } else if (sheetID.equals("silver")) {
                    return "stamp/stampcard_base4_4-3_silver.png";
                } else if (sheetID.equals("gold")) {
                    return "stamp/stampcard_base4_4-3_gold.png";
                } else if (sheetID.equals("platinum")) {
                    return "stamp/stampcard_base4_4-3_platinum.png";
                } else if (sheetID.equals("add1")) {
                    return "stamp/stampcard_base4_4-3_additional1.png";
                } else if (sheetID.equals("add2")) {
                    return "stamp/stampcard_base4_4-3_additional2.png";
                } else if (sheetID.equals("add3")) {
                    return "stamp/stampcard_base4_4-3_additional3.png";
                } else {
                    return "stamp/stampcard_base4_4-3.png";
                }
            } else if (sheetValue.equals("5\u00d720")) { // 5x20
                if (sheetID.equals("bronze")) {
                    return "stamp/stampcard_base5_20_bronze.png";
                } else if (sheetID.equals("silver")) {
                    return "stamp/stampcard_base5_20_silver.png";
                } else if (sheetID.equals("gold")) {
                    return "stamp/stampcard_base5_20_gold.png";
                } else if (sheetID.equals("platinum")) {
                    return "stamp/stampcard_base5_20_platinum.png";
                } else if (sheetID.equals("add1")) {
                    return "stamp/stampcard_base5_20_additional1.png";
                } else if (sheetID.equals("add2")) {
                    return "stamp/stampcard_base5_20_additional2.png";
                } else if (sheetID.equals("add3")) {
                    return "stamp/stampcard_base5_20_additional3.png";
                } else {
                    return "stamp/stampcard_base5_20.png";
                }
            } else if (sheetValue.equals("3\uff0b2")) {// 3+2
                // The 3+2 layout has rank images only for bronze through platinum. add1, add2,
                // add3 and regular all return the plain base3_2_5 image.
                if (sheetID.equals("bronze")) {
                    return "stamp/stampcard_base3_2_5_bronze.png";
                } else if (sheetID.equals("silver")) {
                    return "stamp/stampcard_base3_2_5_silver.png";
                } else if (sheetID.equals("gold")) {
                    return "stamp/stampcard_base3_2_5_gold.png";
                } else if (sheetID.equals("platinum")) {
                    return "stamp/stampcard_base3_2_5_platinum.png";
                } else {
                    return "stamp/stampcard_base3_2_5.png";
                }
            } else {
                // Any size not matched above, including a 5×20 that is not listed under another
                // branch's name, gets the 5×5 image for its rank.
                if (sheetID.equals("bronze")) {
                    return "stamp/stampcard_base5_5_bronze.png";
                } else if (sheetID.equals("silver")) {
                    return "stamp/stampcard_base5_5_silver.png";
                } else if (sheetID.equals("gold")) {
                    return "stamp/stampcard_base5_5_gold.png";
                } else if (sheetID.equals("platinum")) {
                    return "stamp/stampcard_base5_5_platinum.png";
                } else if (sheetID.equals("add1")) {
                    return "stamp/stampcard_base5_5_additional1.png";
                } else if (sheetID.equals("add2")) {
                    return "stamp/stampcard_base5_5_additional2.png";
                } else if (sheetID.equals("add3")) {
                    return "stamp/stampcard_base5_5_additional3.png";
                } else {
                    return "stamp/stampcard_base5_5.png";
                }
            }
        } else {
            // A missing or empty size also uses the 5×5 images, matching the "25" default in
            // computeStampCount.
            if (sheetID.equals("bronze")) {
                return "stamp/stampcard_base5_5_bronze.png";
            } else if (sheetID.equals("silver")) {
                return "stamp/stampcard_base5_5_silver.png";
            } else if (sheetID.equals("gold")) {
                return "stamp/stampcard_base5_5_gold.png";
            } else if (sheetID.equals("platinum")) {
                return "stamp/stampcard_base5_5_platinum.png";
            } else if (sheetID.equals("add1")) {
                return "stamp/stampcard_base5_5_additional1.png";
            } else if (sheetID.equals("add2")) {
                return "stamp/stampcard_base5_5_additional2.png";
            } else if (sheetID.equals("add3")) {
                return "stamp/stampcard_base5_5_additional3.png";
            } else {
                return "stamp/stampcard_base5_5.png";
            }
        }
    }


    /**
     * スタンプカード固有の説明文章を取得
     * @param sheetID シートの種類
     * @return 説明文章
     */
    public String getExplain(String sheetID) {
        // Begins with the card-wide stamp_explain text. A rank ID replaces it with that rank's
        // EXPLAIN entry, which is null if never parsed, and that null is then turned into ""
        // below.
        String explain = this.explain;
        if (sheetID.equals("bronze")) {
            explain = this.sheetValues.get("BRONZE_EXPLAIN");
        } else if (sheetID.equals("silver")) {
            explain = this.sheetValues.get("SILVER_EXPLAIN");
        } else if (sheetID.equals("gold")) {
            explain = this.sheetValues.get("GOLD_EXPLAIN");
        } else if (sheetID.equals("platinum")) {
            explain = this.sheetValues.get("PLATINUM_EXPLAIN");
        } else if (sheetID.equals("add1")) {
            explain = this.sheetValues.get("ADD1_EXPLAIN");
        } else if (sheetID.equals("add2")) {
            explain = this.sheetValues.get("ADD2_EXPLAIN");
        } else if (sheetID.equals("add3")) {
            explain = this.sheetValues.get("ADD3_EXPLAIN");
        }
        // TextUtils.isEmpty treats both null and "" as empty. The JSON step is therefore only
        // attempted on real text.
        if(TextUtils.isEmpty(explain)) {
            explain = "";
        }
        else{
            // 複数段階の場合は現在の段階の説明文をJSON配列から取り出す
            if (RootActivityImpl.appSettings.isRankupMultiple()){
                try {
                    int index = this.multipleCouponStep;
                    JSONArray arry = new JSONArray(explain);
                    explain = arry.getString(index);
                } catch (JSONException e) {
                    explain = "";
                }

            }
        }

        // Never returns null: each path ends in parsed text, an array element, or "".
        return explain;
    }

}
