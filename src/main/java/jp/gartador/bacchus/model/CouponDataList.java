/*
 * Parses coupon XML into two lists: each coupons element becomes a Coupon and each root element
 * becomes a CouponUsage, with onValue filling whichever was opened last. When a root element
 * closes, the usage gets its own copy of the Coupon whose id matches its coupons_id, an expiry
 * date derived from the coupon's month term, and an expired flag. That match only searches coupons
 * already in the list, so coupon elements must arrive before the usages that refer to them.
 * Callers then sort and prune with sortUsages and the remove, filter and dedupe methods, which
 * replace the list they work on.
 */
package jp.gartador.bacchus.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CommonUtils;

public class CouponDataList extends jp.gartador.bacchus.loader.XmlResultParser  {

	private String logTag = "CouponDataList";

	/**
	 * Set in onValue from the category element: normal, sales, birthday, expiry, download,
	 * introduce and campaign map to NORMAL, PROMOTION, BIRTH, STAMP, INSTALL, INTRODUCE and
	 * CAMPAIGN.
	 */
	public enum CouponCategory {
		COUPON_NORMAL,
		COUPON_PROMOTION,
		COUPON_BIRTH,
		COUPON_STAMP,
		COUPON_INSTALL,
		COUPON_INTRODUCE,
		COUPON_CAMPAIGN,
	}

	/**
	 * One coupon's fields, written directly by the enclosing class. Each usage gets a separate
	 * Coupon copied from the parsed one, so later changes to the coupons list do not reach usages;
	 * created is not part of that copy.
	 */
	public class Coupon {
		private CouponCategory category;
		private String stampRank = "";
		private int id;
		private String expirationTerm = "";
		private String remark = "";
		private Date reserveDate;		//予約日
		private Date expirationStart;	//有効期限開始
		private Date expirationEnd;		//有効期限終了
		private Date created;	//発行日時（発行日時格納）
		private String title = "";
		/**
		 * Stays 0 when image_id is empty.
		 */
		private int imageId = 0;
		private String content = "";
		private String requirement = "";
		private String attention = "";

		public CouponCategory getCategory() { return category; }

		public int getId() { return id; }

		public Date getExpirationStart() {
			return expirationStart;
		}

		public Date getExpirationEnd() {
			return expirationEnd;
		}

		public String getTitle(){ return title; }

		public int  getImageId() { return imageId; }

		public String getContent(){ return content;}

		public String getRequirement(){ return requirement;}

		public String getAttention(){ return attention;}
	}

	/**
	 * One issued coupon for the user, filled from a root element; coupon is attached only when
	 * that element closes and a matching coupon id is found, and stays null otherwise.
	 */
	public class CouponUsage {
		private int id;
		private int couponsId;
		private Coupon coupon;
		private Date issuedDate;    //取得日
		/**
		 * Set only in onCloseTag, as issuedDate plus expiration_term months, and only when
		 * issuedDate is non-null.
		 */
		private Date expireDate;      //有効期限日（個別）
		private Date receivedDate;
		/**
		 * Holds the raw, unformatted created string of the usage element, which
		 * removeDuplicateUsages compares.
		 */
		private String expirationTerm;

		private boolean scratched;    //閲覧済みフラグ
		private boolean used;        //使用済みフラグ
		private boolean expired;    //有効期限切れフラグ
		/**
		 * Server-supplied current_time when present; checkExpired compares against it instead of
		 * the device clock.
		 */
		private Date currentTime;
		private String barcode1;
		private String barcode2;
		private String barcodeColorFlag;
		private String useTarget;		//利用対象
		private String tradeCode;		//取引コード
		private Date usedDate;			//利用日時

		public int getId() { return id; }

		public int getCouponsId() {
			return couponsId;
		}

		public Coupon getCoupon() {
			return coupon;
		}

		public Date getIssuedDate() {
			return issuedDate;
		}

		public Date getExpireDate() { return expireDate; }

		public Date getReceivedDate() {
			return receivedDate;
		}

		public Date getCurrentTime() {
			return currentTime;
		}

		public boolean isScratched() {
			return scratched;
		}

		public String getBarcode1() {
			return barcode1;
		}

		public String getBarcode2() {
			return barcode2;
		}

		public String getBarcodeColorFlag(){
			return barcodeColorFlag;
		}

		public String getUseTarget() {
			return useTarget;
		}

		public String getTradeCode() {
			return tradeCode;
		}

		public Date getUsedDate() {
			return usedDate;
		}

		/**
		 * 誕生月クーポンの利用開始日(取得月の1日)
		 */
		public Date getBirthdayStartDate() {
			// Example: an issuedDate in the afternoon of a mid-month day yields the first of that
			// same month at 00:00:00.000, in the default time zone Calendar.getInstance uses.
			Calendar cal = Calendar.getInstance();
			cal.setTime(issuedDate);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			return cal.getTime();
		}
	}

	/**
	 * 1 after a coupons open tag, 2 after a root open tag, reset to 0 by onCloseTag; only 2 is
	 * tested, to complete a usage when root closes.
	 */
	private int parseState;

	private ArrayList<Coupon> coupons = new ArrayList<Coupon>();
	private ArrayList<CouponUsage> usages = new ArrayList<CouponUsage>();

	@Override
	protected void onOpenTag(String name) {
		// Values arriving through onValue go to the last element appended here.
		if (name.equals("coupons")) {
			parseState = 1;
			coupons.add(new Coupon());
		} else if (name.equals("root")) {
			parseState = 2;
			usages.add(new CouponUsage());
		}
	}

	/**
	 * Sets expired but never clears it. Birthday, stamp, install and introduce coupons expire by
	 * the per-usage expireDate; any other category, including a null category from an unrecognised
	 * value, uses the coupon's expirationEnd, and a coupon with neither end nor start date counts
	 * as expired. A start date without an end date is not marked.
	 */
	private void checkExpired(CouponUsage usage) {
		if ((usage.coupon.category == CouponCategory.COUPON_BIRTH                    //クーポンカテゴリ誕生月
				|| usage.coupon.category == CouponCategory.COUPON_STAMP        //クーポンカテゴリスタンプ
				|| usage.coupon.category == CouponCategory.COUPON_INSTALL    //クーポンカテゴリインストール
				|| usage.coupon.category == CouponCategory.COUPON_INTRODUCE) //クーポンカテゴリ紹介
				) {
			// 有効期限を過ぎたクーポンは利用済み扱いにする
			if( usage.expireDate != null && usage.issuedDate.compareTo(usage.expireDate) != 0 ){ //有効期限日が設定されているときのみ
				// expireDate is only set when issuedDate is non-null, so issuedDate is present
				// here. Example: expiration_term "0" makes expireDate equal issuedDate, compareTo
				// returns 0, and the usage is never marked expired.
				Date currentDate = new Date();
				//CouponUsage couponUsageをnewするときはcurrentTime==nullの場合があるのでその場合だけ現在時間をcurrentDateにセット
				if (usage.getCurrentTime() != null) {
					currentDate = usage.getCurrentTime();
				}
				// 有効期限現在以前はNG(非表示)
				if (usage.expireDate.getTime() < currentDate.getTime()) {
					// Strictly earlier than the reference time: an expireDate exactly equal to it
					// still counts as valid.
					usage.expired = true;
				}
			}
		} else {
			// クーポンの有効期限を過ぎたデータは利用済み扱いとしたい
			if (usage.coupon.expirationEnd != null) {
				Date currentDate = new Date();
				//CouponUsage couponUsageをnewするときはcurrentTime==nullの場合があるのでその場合だけ現在時間をcurrentDateにセット
				if (usage.getCurrentTime() != null) {
					currentDate = usage.getCurrentTime();
				}
				if (usage.coupon.expirationEnd.getTime() < currentDate.getTime()) {
					usage.expired = true;
				}
			} else if (usage.coupon.expirationStart == null) {
				// 有効期限の開始・終了ともにない場合も期限切れ扱い
				usage.expired = true;
			}
		}
	}

	/**
	 * Always leaves a fresh empty list, so it also restores usages after clearAll or releaseLists
	 * set it to null.
	 */
	public void clearUsages() {
		if (usages != null && usages.size() != 0) {
			usages.clear();
		}
		usages = new ArrayList<CouponUsage>();
	}

	public void clearCoupons() {
		if (coupons != null && coupons.size() != 0) {
			coupons.clear();
			coupons = null;
		}
		coupons = new ArrayList<Coupon>();
	}

	/**
	 * Only non-empty lists are cleared and set to null; an empty list is left in place. Parsing or
	 * the getters after this need clearCoupons and clearUsages to recreate the lists.
	 */
	public void clearAll() {
		if (coupons != null && coupons.size() != 0) {
			coupons.clear();
			coupons = null;
		}
		if (null != usages && usages.size() != 0) {
			usages.clear();
			usages = null;
		}
	}

	@Override
	protected void onCloseTag(String name) {
		// Runs only when a usage element closes; the usage is the last one appended by onOpenTag.
		if (parseState == 2 && name.equals("root")) {
			if (usages.size()<=0)return;
			CouponUsage usage = usages.get(usages.size() - 1);
			// Takes the first coupon with a matching id, searching only coupons parsed before this
			// point.
			for (Coupon coupon : coupons) {
				if (coupon.getId() != usage.getCouponsId()) continue;

				// A new Coupon is built rather than sharing the parsed one, so the usage keeps its
				// data after coupons is sorted or replaced.
				usage.coupon = new Coupon();
				usage.coupon.category = coupon.category;
				usage.coupon.stampRank = coupon.stampRank;
				usage.coupon.id = coupon.id;
				usage.coupon.expirationTerm = coupon.expirationTerm;
				usage.coupon.remark = coupon.remark;
				usage.coupon.title = coupon.title;
				usage.coupon.imageId = coupon.imageId;
				usage.coupon.content = coupon.content;
				usage.coupon.requirement = coupon.requirement;
				usage.coupon.attention = coupon.attention;
				usage.coupon.reserveDate = coupon.reserveDate;
				usage.coupon.expirationStart = coupon.expirationStart;
				usage.coupon.expirationEnd = coupon.expirationEnd;
				break;
			}
			// No matching coupon: the usage keeps a null coupon and gets no expiry check; this
			// return, like the one below, skips the parseState reset at the end.
			if (usage.coupon == null) return;

			// An empty term leaves expireDate null but still runs checkExpired; a null term
			// returns first. Example: term "3" moves issuedDate three calendar months on, with
			// Calendar clamping to the last day of a shorter month. The term must be a decimal
			// integer or Integer.valueOf throws NumberFormatException.
			if( usage.coupon.expirationTerm != null){
				if(!usage.coupon.expirationTerm.isEmpty() && !usage.coupon.expirationTerm.equals("")){
					if(usage.issuedDate != null){
						Calendar cal = Calendar.getInstance();
						cal.setTime(usage.issuedDate);
						cal.add(Calendar.MONTH,Integer.valueOf(usage.coupon.expirationTerm));
						usage.expireDate = cal.getTime();
					}
				}
			}else {
				return;
			}

			//有効期限チェック
			checkExpired(usage);
		}
		parseState = 0;
	}

	@Override
	protected void onValue(String parent, String name, String value) {

		// Stays null unless the element is one of the five date fields and its value parses.
		String formattedDate = null;

		if(name.equals("reserve_date") || name.equals("expiration_date_start") || name.equals("expiration_date_end") ||
				name.equals("created")||name.equals("current_time")){
			// Incoming dates are read in year-first form; a value that does not parse leaves date
			// null, so no formattedDate is produced.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = null;
			try {
				date = sdf.parse(value);
			}catch( ParseException e ){}

			// The output pattern follows the default locale string: one containing ja, or exactly
			// zh_TW or yo, keeps year-first; one containing th or vi uses day-first; all others
			// use month-first. The per-field branches below repeat the test so each parseDate call
			// gets the pattern formattedDate was written in.
			SimpleDateFormat dateFormat;
			//日本語、繁体字、ヨルバ
			if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")
			|| Locale.getDefault().toString().equals("yo")) {
				dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			//タイ語、ベトナム語、
			}else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
				dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			}
			//その他
			else{
				dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
			}

			if( date != null ) {
				formattedDate = dateFormat.format(date);
			}
		}

		// Values go to the most recently opened coupon or usage; before any such open tag they are
		// dropped.
		if( parent.equals("coupons") ){
			if( coupons.size() <= 0 ) return;
			Coupon coupon = coupons.get( coupons.size()-1 );

			// An unrecognised category value returns early and leaves category unchanged, null by
			// default.
			if( name.equals("category") ) {
				if( value.equals("normal") ){
					coupon.category = CouponCategory.COUPON_NORMAL;
				}else if( value.equals("birthday") ){
					coupon.category = CouponCategory.COUPON_BIRTH;
				}else if( value.equals("sales") ){
					coupon.category = CouponCategory.COUPON_PROMOTION;
				}else if( value.equals("expiry") ){
					coupon.category = CouponCategory.COUPON_STAMP;
				}else if( value.equals("download") ){
					coupon.category = CouponCategory.COUPON_INSTALL;
				}else if( value.equals("introduce") ){
					coupon.category = CouponCategory.COUPON_INTRODUCE;
				}else if( value.equals("campaign") ){
					coupon.category = CouponCategory.COUPON_CAMPAIGN;
				}else{
					return;
				}
			}else if( name.equals("stamp_rank") ){
				// Empty ranks become regular, which dedupeStamps groups with null and empty ranks.
				if (value == null || value.length() == 0 || value.equals("")) {
					coupon.stampRank = "regular";
				}
				else {
					coupon.stampRank = value;
				}
			}else if( name.equals("id") ){
				// Must be a decimal integer or Integer.valueOf throws NumberFormatException; the
				// same holds for the other integer fields.
				coupon.id = Integer.valueOf(value);
			}else if( name.equals("reserve_date") ){
				//日本語、繁体字、ヨルバ
				if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")
				|| Locale.getDefault().toString().equals("yo")) {
					coupon.reserveDate = CommonUtils.parseDate( formattedDate,"yyyy-MM-dd HH:mm:ss" );
				//タイ語、ベトナム語
				}else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
					coupon.reserveDate = CommonUtils.parseDate( formattedDate,"dd-MM-yyyy HH:mm:ss" );
				}
				//その他
				else{
					coupon.reserveDate = CommonUtils.parseDate(formattedDate, "MM-dd-yyyy HH:mm:ss");
				}

			}else if ( name.equals("expiration_date_start")  ){
				// An empty start value leaves expirationStart unset, which filterUsages and
				// checkExpired read as no start date.
				if(!value.isEmpty() && !value.equals("")) {
					//日本語、繁体字、ヨルバ
					if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")
					|| Locale.getDefault().toString().equals("yo")) {
						coupon.expirationStart = CommonUtils.parseDate(formattedDate, "yyyy-MM-dd HH:mm:ss" );
					}
					//タイ語、ベトナム語、
					else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
						coupon.expirationStart = CommonUtils.parseDate(formattedDate, "dd-MM-yyyy HH:mm:ss" );
					}
					//その他
					else{
						coupon.expirationStart = CommonUtils.parseDate(formattedDate, "MM-dd-yyyy HH:mm:ss" );
					}
				}
			}else if( name.equals("expiration_date_end") ){
				// An empty end value clears expirationEnd, so checkExpired falls back to the start
				// date test.
				if(value.isEmpty() || value.equals("")){
					coupon.expirationEnd = null;
				}else{
					//日本語、繁体字、ヨルバ
					if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")
					|| Locale.getDefault().toString().equals("yo")) {
						coupon.expirationEnd = CommonUtils.parseDate(formattedDate, "yyyy-MM-dd HH:mm:ss" );
					}
					//タイ語、ベトナム語
					else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
						coupon.expirationEnd = CommonUtils.parseDate(formattedDate, "dd-MM-yyyy HH:mm:ss" );
					}
					//その他
					else{
						coupon.expirationEnd = CommonUtils.parseDate(formattedDate, "MM-dd-yyyy HH:mm:ss" );
					}
				}
			}else if( name.equals("expiration_term") ){
				coupon.expirationTerm = value;
			}else if( name.equals("title") ){
				coupon.title = value;
			}else if( name.equals("image_id") ){
				if(value == null || value.equals("")){
					//何もしない
				}else{
					coupon.imageId = Integer.valueOf(value);
				}
			}else if( name.equals("content") ){
				coupon.content = value;
			}else if( name.equals("requirement") ){
				coupon.requirement = value;
			}else if(name.equals("attention") ) {
				coupon.attention = value;
			}else if( name.equals("created")){
				//日本語、繁体字、ヨルバ
				if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")
						|| Locale.getDefault().toString().equals("yo")) {
					coupon.created = CommonUtils.parseDate( formattedDate,"yyyy-MM-dd HH:mm:ss" );
				}
				//タイ語、ベトナム語
				else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
					coupon.created = CommonUtils.parseDate( formattedDate,"dd-MM-yyyy HH:mm:ss" );
				}
				//その他
				else{
					coupon.created = CommonUtils.parseDate( formattedDate,"MM-dd-yyyy HH:mm:ss" );
				}
			}
		}else if( parent.equals("root") ){
			if( usages.size() <= 0 ) return;
			CouponUsage usage = usages.get( usages.size()-1 );

			// Tested with its own if, so the chain below also runs for id but matches nothing.
			if( name.equals("id") ){
				usage.id = Integer.valueOf(value);
			}
			if( name.equals("coupons_id") ){
				usage.couponsId = Integer.valueOf(value);
			}else if( name.equals("created") ){
				//日本語、繁体字、ヨルバ
				if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")
						|| Locale.getDefault().toString().equals("yo")) {
					// issuedDate and receivedDate both come from created; the unformatted value
					// also goes to expirationTerm.
					usage.issuedDate = CommonUtils.parseDate(formattedDate, "yyyy-MM-dd HH:mm:ss");
					usage.receivedDate = CommonUtils.parseDate(formattedDate, "yyyy-MM-dd HH:mm:ss");
				}//タイ語、ベトナム語
				else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
					usage.issuedDate = CommonUtils.parseDate(formattedDate, "dd-MM-yyyy HH:mm:ss");
					usage.receivedDate = CommonUtils.parseDate(formattedDate, "dd-MM-yyyy HH:mm:ss");
				}
				//その他
				else{
					usage.issuedDate = CommonUtils.parseDate(formattedDate, "MM-dd-yyyy HH:mm:ss");
					usage.receivedDate = CommonUtils.parseDate(formattedDate, "MM-dd-yyyy HH:mm:ss");
				}

				usage.expirationTerm = value;
			}else if( name.equals("coupon_barcode1") ){
				usage.barcode1 = value;
			}else if( name.equals("coupon_barcode2") ){
				usage.barcode2 = value;
			}else if (name.equals("coupon_barcode1_color_flag")){
				usage.barcodeColorFlag = value;
			}else if( name.equals("use_target") ){
				usage.useTarget = value;
			}else if( name.equals("trade_code") ){
				usage.tradeCode = value;
			}else if( name.equals("used_date") ){
				// Unlike the other dates, used_date goes to parseDate as received, in year-first
				// form, without the locale reformatting.
				usage.usedDate = CommonUtils.parseDate(value, "yyyy-MM-dd HH:mm:ss");
			}else if( name.equals("scratched_flag") ){
				// Any non-zero integer counts as set.
				usage.scratched = ( Integer.valueOf(value) == 0 ? false : true );
			}else if( name.equals("used_flag") ){
				usage.used = ( Integer.valueOf(value) == 0 ? false : true );
			}else if( name.equals("current_time")){
				// An empty current_time leaves currentTime null, and checkExpired then uses the
				// device clock.
				if(value.isEmpty() || value.equals("")){
					//空の場合は何もしない
				}else{

					//日本語、繁体字、ヨルバ
					if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")
							|| Locale.getDefault().toString().equals("yo")) {
						usage.currentTime = CommonUtils.parseDate(formattedDate,"yyyy-MM-dd HH:mm:ss" );
					}
					//タイ語、ベトナム語、
					else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
						usage.currentTime = CommonUtils.parseDate(formattedDate,"dd-MM-yyyy HH:mm:ss" );
					}
					//その他
					else{
						usage.currentTime = CommonUtils.parseDate(formattedDate,"MM-dd-yyyy HH:mm:ss");
					}
				}
			}
		}
	}
	public ArrayList<Coupon> getCoupons() { return coupons; }
	public ArrayList<CouponUsage> getUsages() { return usages; }

	/**
	 * Orders usages by descending id: comparing ids 5 and 9 returns 9 - 5 = 4, so 9 sorts first.
	 * The stored list is not read by compare.
	 */
	class UsageIdComparator implements Comparator {
		ArrayList<CouponUsage> usages;
		public UsageIdComparator(ArrayList<CouponUsage> _usages) {
			usages = _usages;
		}
		public int compareById(CouponUsage a, CouponUsage b) {
			return b.id - a.id;
		}
		@Override
		public int compare(Object arg0, Object arg1) {
			return this.compareById((CouponUsage) arg0, (CouponUsage) arg1);
		}
	}

	public void sortUsages() {
		if (usages.size() <= 1) return;
		UsageIdComparator comparator = new UsageIdComparator(usages);
		Collections.sort(usages, comparator);
	}

	/**
	 * Only adjacent usages are compared, so the result depends on the current order. Example:
	 * three birthday usages in a row with the same created string keep only the first; a normal
	 * coupon between them breaks the run. The old list is cleared before usages is replaced, so a
	 * list obtained earlier from getUsages becomes empty.
	 */
	public void removeDuplicateUsages(){
		ArrayList<CouponUsage> tmp = new ArrayList<CouponUsage>();
		// Compares each usage with the issue timestamp of the one before it; lastDate starts empty,
		// so the first usage is always kept.
		String lastDate = "";

		for (CouponUsage usage : usages) {
			//　同じ発行日の期限付きクーポンは重複として除外
			if (lastDate != null && !lastDate.equals("") && lastDate.equals(usage.expirationTerm) && usage.coupon != null
					&& (usage.coupon.category == CouponCategory.COUPON_BIRTH
					|| usage.coupon.category == CouponCategory.COUPON_STAMP
					|| usage.coupon.category == CouponCategory.COUPON_INSTALL
					|| usage.coupon.category == CouponCategory.COUPON_INTRODUCE)) {
				// lastDate advances even for skipped usages, so a whole run of duplicates
				// collapses to its first item.
				lastDate = usage.expirationTerm;
				continue;
			}
			lastDate = usage.expirationTerm;
			tmp.add(usage);
		}
		usages.clear();
		usages = tmp;
	}

	/**
	 * Keeps usages that have a coupon and are neither used nor expired, clearing the old list
	 * before installing the new one.
	 */
	public void removeInvalidUsages(){
		ArrayList<CouponUsage> tmp = new ArrayList<CouponUsage>();
		for (CouponUsage usage : usages) {
			// クーポンがnullの時はあり得ない
			if (null == usage.coupon) continue;
			// 使用済　or　クーポン期限切れの場合対象外で
			if (usage.used || usage.expired) continue;
			// 上記以外は対象内
			tmp.add(usage);
		}
		usages.clear();
		usages = tmp;
	}

	/**
	 * Keeps birthday, stamp, install and introduce usages and any other
	 * usage whose coupon has an expiration start date.
	 */
	public void filterUsages() {
		// Dereferences usage.coupon with no null check, so usages without a coupon must already be
		// gone, as removeInvalidUsages ensures.
		ArrayList<CouponUsage> tmp = new ArrayList<CouponUsage>();
		for (CouponUsage usage : usages) {
			// スタンプ、記念日、初回ダウンロード、紹介クーポンはすべて利用可能
			if (usage.coupon.category == CouponCategory.COUPON_BIRTH
					|| usage.coupon.category == CouponCategory.COUPON_STAMP
					|| usage.coupon.category == CouponCategory.COUPON_INSTALL
					|| usage.coupon.category == CouponCategory.COUPON_INTRODUCE) {
				tmp.add(usage);
			}
			// その他は有効期限開始日があるもののみ
			else if (usage.coupon.expirationStart != null) {
				tmp.add(usage);
			}
		}
		usages.clear();
		usages = tmp;
	}

	/**
	 * 発行日時の新しい順に並べる
	 */
	class CreatedDateComparator implements Comparator {
		ArrayList<Coupon> coupons;
		public CreatedDateComparator(ArrayList<Coupon> _coupons) {
			coupons = _coupons;
		}
		/**
		 * Equal timestamps compare as 0; a coupon with a null created date throws
		 * NullPointerException.
		 */
		public int compareByCreated(Coupon a, Coupon b) {
			// Example: a created later than b gives a positive difference and -1, so a sorts
			// first, giving newest to oldest.
			long difference = a.created.getTime() - b.created.getTime();
			return difference<0 ? 1 : (difference>0 ? -1 : 0);
		}
		@Override
		public int compare(Object arg0, Object arg1) {
			return this.compareByCreated((Coupon) arg0, (Coupon) arg1);
		}
	}


	/**
	 * Sorts coupons newest first, then, unless the app setting allows multiple rank-ups, keeps
	 * only the newest stamp coupon of each known rank; null, empty and regular ranks share one
	 * slot, unrecognised rank strings are all kept, and non-stamp coupons always pass. With two or
	 * more coupons every created date must be non-null. Usages are untouched since each holds its
	 * own copy.
	 */
	public void dedupeStamps() {
		// スタンプ券は同じランクのスタンプ券の最新券を表示
		if (coupons.size() > 1) {
			CreatedDateComparator comparator = new CreatedDateComparator(coupons);
			Collections.sort(coupons, comparator);
		}

		ArrayList<Coupon> actualCoupons = new ArrayList<Coupon>();
		int regularAdded = 0;
		int bronzeAdded = 0;
		int silverAdded = 0;
		int goldAdded = 0;
		int platinumAdded = 0;
		for (Coupon coupon : coupons) {
			if (RootActivityImpl.appSettings.isRankupMultiple() || coupon.category != CouponCategory.COUPON_STAMP) {
				actualCoupons.add(coupon);
				continue;
			}

			if (coupon.stampRank == null || coupon.stampRank.equals("") || coupon.stampRank.length() == 0
					|| coupon.stampRank.equals("regular")){
				// Each flag marks a rank already taken; with the list sorted newest first, the
				// first one seen is the newest.
				if (regularAdded == 1) continue;
				regularAdded = 1;
			}
			else if (coupon.stampRank.equals("bronze")) {
				if (bronzeAdded == 1) continue;
				bronzeAdded = 1;
			} else if (coupon.stampRank.equals("silver")) {
				if (silverAdded == 1) continue;
				silverAdded = 1;
			} else if (coupon.stampRank.equals("gold")) {
				if (goldAdded == 1) continue;
				goldAdded = 1;
			} else if (coupon.stampRank.equals("platinum")) {
				if (platinumAdded == 1) continue;
				platinumAdded = 1;
			}
			actualCoupons.add(coupon);
		}
		coupons.clear();
		coupons = actualCoupons;
	}

	/**
	 * Sets both lists to null even when empty; clearCoupons and clearUsages are needed before
	 * reuse.
	 */
	public void releaseLists() {
		if (coupons != null) {
			coupons.clear();
			coupons = null;
		}
		if (usages != null) {
			usages.clear();
			usages = null;
		}
	}

}
