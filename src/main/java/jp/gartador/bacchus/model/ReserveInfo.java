/*
 * Parses reservation XML into ReserveItem objects. Each opening root tag appends a new item and
 * makes it currentItem, onValue fills that item, and the closing root tag joins the pending date
 * with the start and end times. Dates are round-tripped through a locale-chosen pattern. It is
 * year-first when the default locale string contains "ja" or equals "zh_TW" or "yo", day-first
 * when it contains "th" or "vi", and month-first otherwise. clearItems must run before parsing
 * because items starts null and release sets it to null again.
 */
package jp.gartador.bacchus.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.loader.XmlResultParser;

/**
 * 予約情報取得の結果クラス
 *   XML解析した内容を保持する
 */
public class ReserveInfo extends XmlResultParser {

	/**
	 * 予約詳細クラス
	 *
	 */
	public class ReserveItem {
		private int id;						// 予約情報ID
		private Date reserveDate = null;	// 予約日時
		private Date startTime = null;		// 開始時刻
		private Date endTime = null;		// 終了時刻
		/**
		 * Read only by removeDuplicates, which uses it to pick which of two same-day items
		 * survives.
		 */
		private Date modified = null;		// 変更日時
		private String content = "";		// テキスト
		private boolean flag = false;		// フラグ
		private String author = "";			// 作成者


		/**
		 * 予約情報IDを取得する
		 * @return 予約情報ID
		 */
		public int getId(){
			return this.id;
		}

		/**
		 * 予約日時を取得する
		 * @return 予約日時
		 */
		public Date getReserveDate(){
			return this.reserveDate;
		}

		/**
		 * 開始時刻を取得する
		 * @return 開始時刻
		 */
		public Date getStartTime(){
			return this.startTime;
		}

		/**
		 * 終了時刻を取得する
		 * @return　終了時刻
		 */
		public Date getEndTime(){
			return this.endTime;
		}

		/**
		 * テキストを取得する
		 * @return テキスト
		 */
		public String getContent(){
			return this.content;
		}
		
		/**
		 * フラグを取得する
		 * @return フラグ
		 */
		public boolean isFlag() {
			return flag;
		}
		
		/**
		 * 作成者を取得する
		 * @return 作成者
		 */
		public String getAuthor() {
			return author;
		}
	}

	// 取得アイテムデータ
	private ArrayList<ReserveItem> items = null;

	private String dataName = "ReserveData";

	/**
	 * Points at the item onOpenTag appended last. onValue and onCloseTag write into it, so values
	 * that arrive before any root tag opened throw NullPointerException.
	 */
	private ReserveItem currentItem;

	/**
	 * Raw strings held while one root element is read, because a start or end time can become a
	 * Date only once both the date and the time are known; onCloseTag resets them.
	 */
	private String reserveDate = "";
	private String startTime = "";
	private String endTime = "";

	/**
	 * 予約情報群のクリア
	 */
	public void clearItems(){
		if(this.items != null && this.items.size() != 0) {
			this.items.clear();
		}
		this.items = new ArrayList<ReserveItem>();
	}

	/**
	 * (@link XmlResultParser)オーバーライド関数
	 * XML要素の開始タグが読み込まれたときに実行される
	 */
	@Override
	protected void onOpenTag(String tag){
		if(tag.equals("root")) {
			//予約情報を生成する
			this.items.add(new ReserveItem());

			//解析中の予約情報をポイントする
			this.currentItem = this.items.get(this.items.size() - 1);


		}
	}

	@Override
	protected void onValue(String tag,String name,String value){
		// 予約情報
		if(name.equals("id")){
    		// Integer.valueOf throws NumberFormatException for a non-numeric id.
    		this.currentItem.id = Integer.valueOf(value);
    	}
		else if(name.equals("content")){
    		this.currentItem.content = value;
    	}
		else if(name.equals("author")) {
			this.currentItem.author = value;
		}
		else if(name.equals("reserve_date")){
			// The raw yyyy-MM-dd text is kept so that onCloseTag can prefix it to the start and
			// end times.
			this.reserveDate = value;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			Date date = null;
			try {
				date = sdf.parse(value);
			} catch (ParseException e) {

			}
			SimpleDateFormat sdf2;
			// The date is formatted with the locale's pattern and handed to CommonUtils.parseDate
			// with that same pattern, so the two branch chains must stay in step. With an en_US
			// default, for example, MM-dd-yyyy is used for both steps.
			if(Locale.getDefault().toString().contains("ja")||Locale.getDefault().toString().equals("zh_TW")||Locale.getDefault().toString().equals("yo")) {
				sdf2 = new SimpleDateFormat("yyyy-MM-dd");
			}else if(Locale.getDefault().toString().contains("th")||Locale.getDefault().toString().contains("vi")) {
				sdf2 = new SimpleDateFormat("dd-MM-yyyy");
			}
			else {
				sdf2 = new SimpleDateFormat("MM-dd-yyyy");
			}
			String formatdate = sdf2.format(date);
			if(Locale.getDefault().toString().contains("ja")||Locale.getDefault().toString().equals("zh_TW")||Locale.getDefault().toString().equals("yo")) {
				this.currentItem.reserveDate = CommonUtils.parseDate(formatdate, "yyyy-MM-dd");
			}else if(Locale.getDefault().toString().contains("th")||Locale.getDefault().toString().contains("vi")) {
				this.currentItem.reserveDate = CommonUtils.parseDate(formatdate, "dd-MM-yyyy");
			}
			else {
				this.currentItem.reserveDate = CommonUtils.parseDate(formatdate, "MM-dd-yyyy");
			}
		}
		else if(name.equals("reserve_time_start")){
			this.startTime = value;
		}
		else if(name.equals("reserve_time_end")){
			this.endTime = value;
		}
		else if(name.equals("modified")){
			// modified carries a time of day, so it is read with yyyy-MM-dd HH:mm:ss and
			// round-tripped the same way as reserve_date.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			Date date = null;
			try {
				date = sdf.parse(value);
			} catch (ParseException e) {

			}
			SimpleDateFormat sdf2;
			if(Locale.getDefault().toString().contains("ja")||Locale.getDefault().toString().equals("zh_TW")||Locale.getDefault().toString().equals("yo")) {
				sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			}else if(Locale.getDefault().toString().contains("th")||Locale.getDefault().toString().contains("vi")) {
				sdf2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			}
			else {
				sdf2 = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
			}
			String formatdate = sdf2.format(date);
			if(Locale.getDefault().toString().contains("ja")||Locale.getDefault().toString().equals("zh_TW")||Locale.getDefault().toString().equals("yo")) {
				this.currentItem.modified = CommonUtils.parseDate(formatdate, "yyyy-MM-dd HH:mm:ss");
			}else if(Locale.getDefault().toString().contains("th")||Locale.getDefault().toString().contains("vi")) {
				this.currentItem.modified = CommonUtils.parseDate(formatdate, "dd-MM-yyyy HH:mm:ss");
			}
			else {
				this.currentItem.modified = CommonUtils.parseDate(formatdate, "MM-dd-yyyy HH:mm:ss");
			}
		}
	}

	public ArrayList<ReserveItem> getItems()
	{
		return items;
	}

	/**
	 * XML要素の閉じタグが読み込まれたときの処理
	 */
	@Override
	protected void onCloseTag(String tag) {
		// Joining here instead of in onValue means the result does not depend on whether
		// reserve_date comes before or after the time elements. A start value of 10:30:00 becomes
		// "<date> 10:30:00", which must match yyyy-MM-dd HH:mm:ss.
		if(tag.equals("root")) {
			if (startTime != null && !startTime.equals("")) {
				String reserveStartTime = reserveDate + " " + startTime;

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				Date date = null;
				try {
					date = sdf.parse(reserveStartTime);
				} catch (ParseException e) {

				}
				SimpleDateFormat sdf2;
				if(Locale.getDefault().toString().contains("ja")||Locale.getDefault().toString().equals("zh_TW")||Locale.getDefault().toString().equals("yo")) {
					sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				}else if(Locale.getDefault().toString().contains("th")||Locale.getDefault().toString().contains("vi")) {
					sdf2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				}
				else {
					sdf2 = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
				}
				String formatdate = sdf2.format(date);
				if(Locale.getDefault().toString().contains("ja")||Locale.getDefault().toString().equals("zh_TW")||Locale.getDefault().toString().equals("yo")) {
					this.currentItem.startTime = CommonUtils.parseDate(formatdate, "yyyy-MM-dd HH:mm:ss");
				}else if(Locale.getDefault().toString().contains("th")||Locale.getDefault().toString().contains("vi")) {
					this.currentItem.startTime = CommonUtils.parseDate(formatdate, "dd-MM-yyyy HH:mm:ss");
				}
				else {
					this.currentItem.startTime = CommonUtils.parseDate(formatdate, "MM-dd-yyyy HH:mm:ss");
				}

				// Clearing the pending time keeps a later root element that has no start time of
				// its own from reusing this one.
				this.startTime = "";
			}
			if (endTime != null && !endTime.equals("")) {
				String reserveEndTime = reserveDate + " " + endTime;

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				Date date = null;
				try {
					date = sdf.parse(reserveEndTime);
				} catch (ParseException e) {

				}
				SimpleDateFormat sdf2;
				if(Locale.getDefault().toString().contains("ja")||Locale.getDefault().toString().equals("zh_TW")||Locale.getDefault().toString().equals("yo")) {
					sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				}else if(Locale.getDefault().toString().contains("th")||Locale.getDefault().toString().contains("vi")) {
					sdf2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				}
				else {
					sdf2 = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
				}
				String formatdate = sdf2.format(date);
				if(Locale.getDefault().toString().contains("ja")||Locale.getDefault().toString().equals("zh_TW")||Locale.getDefault().toString().equals("yo")) {
					this.currentItem.endTime = CommonUtils.parseDate(formatdate, "yyyy-MM-dd HH:mm:ss");
				}else if(Locale.getDefault().toString().contains("th")||Locale.getDefault().toString().contains("vi")) {
					this.currentItem.endTime = CommonUtils.parseDate(formatdate, "dd-MM-yyyy HH:mm:ss");
				}
				else {
					this.currentItem.endTime = CommonUtils.parseDate(formatdate, "MM-dd-yyyy HH:mm:ss");
				}
				this.endTime = "";
			}
			reserveDate = "";
		}
	}

	public void removeDuplicates(){

		// The loop walks a copy so that items can be removed from the live list during iteration
		// without a ConcurrentModificationException.
		ArrayList<ReserveItem> deleteItems = new ArrayList<ReserveItem>(items);

		ReserveItem befItem = null;

		SimpleDateFormat sdf;
		if(Locale.getDefault().toString().contains("ja")||Locale.getDefault().toString().equals("zh_TW")||Locale.getDefault().toString().equals("yo")) {
			sdf = new SimpleDateFormat("yyyy-MM-dd");
		}else if(Locale.getDefault().toString().contains("th")||Locale.getDefault().toString().contains("vi")) {
			sdf = new SimpleDateFormat("dd-MM-yyyy");
		}
		else {
			sdf = new SimpleDateFormat("MM-dd-yyyy");
		}
		// Only neighbours in the current list order are compared, so same-day items merge only
		// when they are adjacent; running sortItems first puts them next to each other.
		for(ReserveItem item:deleteItems){
			if(befItem != null){
				if(sdf.format(befItem.reserveDate).equals(sdf.format(item.reserveDate))){
					long befDate = befItem.modified.getTime();
					long curDate = item.modified.getTime();
					// The item with the later modified time survives. If the first of two same-day
					// items has 5 and the second has 3, the second is removed and the first stays
					// as befItem. With 3 then 5, the first is removed. When the times are equal,
					// the later item in the list is kept.
					if(befDate > curDate){
						// 新しい方を比較対象として残す
						items.remove(item);
						continue;
					}else{
						items.remove(befItem);
					}
				}
			}
			befItem = item;
		}
	}

	public void sortItems(){
		// Lists with zero or one item are left as they are.
		if(items.size() > 1) {
			ReserveItemTimeComparator comparator = new ReserveItemTimeComparator(items);
			Collections.sort(items, comparator);
		}
	}


	class ReserveItemTimeComparator implements Comparator {


		ArrayList<ReserveItem> items;
		public ReserveItemTimeComparator(ArrayList<ReserveItem> items)
		{
			this.items = items;
		}

		public int compareItems(ReserveItem a, ReserveItem b){
			// Orders items ascending by reserveDate; equal dates return 1 rather than 0.
			if(a.reserveDate.getTime() - b.reserveDate.getTime() < 0){
				return -1;
			}
			return 1;
		}
		@Override
		public int compare(Object obj1,Object obj2)
		{
			return this.compareItems((ReserveItem)obj1,(ReserveItem)obj2);
		}
	}



	/**
	 * Afterwards items is null, so getItems returns null and clearItems must run again before the
	 * next parse.
	 */
	public void release() {
		if(items != null) {
			items.clear();
			items = null;
		}
		currentItem = null;
	}
}
