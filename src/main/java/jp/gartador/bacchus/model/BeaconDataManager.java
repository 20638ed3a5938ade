/*
 * Parses beacon XML into a list of beacon entries and saves them as CSV in beacon.dat. The
 * XmlResultParser callbacks build the list: a root tag opens a new entry, setting, list and ad
 * values fill the most recent entry, and each list tag adds a time range. saveBeaconData reads the
 * previous file to keep stored time limits and spot changed image ids, then rewrites it with a
 * date line followed by one row per time range.
 */
package jp.gartador.bacchus.model;

import android.content.Context;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.beacon.BeaconHelper;
import jp.gartador.bacchus.common.filestore.FileStorage;
import jp.gartador.bacchus.common.method.CipherUtil;
import jp.gartador.bacchus.loader.XmlResultParser;

public class BeaconDataManager extends XmlResultParser
{
	/**
	 * One beacon with its settings and ad. Rows in beacon.dat are keyed by uuid followed directly
	 * by major, e.g. uuid "ABC" and major "1" give "ABC1"; minor is not part of the key.
	 */
	public class BeaconEntry
	{
		private int id = 0;
		private String deviceId = "";
		private String uuid = "";
		private String major = "";
		private String minor = "";
		private String settingsId = "";
		private String adsId = "";
		private BeaconSettings settings = new BeaconSettings();
		private AdInfo ad = new AdInfo();

		public BeaconEntry()
		{
		}

		public String getUuid()
		{
			return uuid;
		}

		public String getMajor()
		{
			return major;
		}

		public String getMinor()
		{
			return minor;
		}

		public int getId()
		{
			return id;
		}

		public BeaconSettings getSettings()
		{
			return settings;
		}

		public AdInfo getAd() { return ad; }
	}

	public class BeaconSettings
	{
		private int id = 0;
		private String title = "";
		private String function = "";
		/**
		 * Starts at -1 rather than 0, so an entry with no image_files_id value is written to the
		 * file as -1.
		 */
		private int imageFilesId = -1;
		private String timeLimit = "";
		// 曜日ごとのフラグ（日曜が最下位ビット）
		private long weekdayFlags = 0;
		private ArrayList<TimeRange> timeRanges = new ArrayList<>();

		public BeaconSettings()
		{
		}

		public int getImageFilesId()
		{
			return imageFilesId;
		}
	}

	/**
	 * Start and end times are kept as the raw strings from the XML and are written to the file
	 * unchanged.
	 */
	public class TimeRange
	{
		private int id = 0;
		private String settingsId = "";
		private String startTime = "";
		private String endTime = "";

		public TimeRange()
		{
		}
	}

	//Beacon情報リスト
	private String dataName = "iBeaconDataList";
	private ArrayList<BeaconEntry> entries = new ArrayList<>();
	private ArrayList<AdInfo> adInfos = new ArrayList<>();

	@Override
	protected void onOpenTag(String tagName)
	{
		// Every setting, list and ad value goes to the last entry opened here, so those tags must
		// come after their root tag.
		if ( tagName.equals("root"))
		{
			entries.add(new BeaconEntry());
		}
		else if ( tagName.equals("ad") )
		{
			adInfos.add(new AdInfo());
		}
		else if ( tagName.equals("list") )
		{
			if (entries.size() <= 0)
				return;

			BeaconEntry entry = entries.get(entries.size()-1);
			entry.settings.timeRanges.add(new TimeRange());
		}
	}

	/**
	 * Nothing needs closing: the entry or time range being filled is always the last element of
	 * its list.
	 */
	@Override
	protected void onCloseTag(String s)
	{

	}

	@Override
	protected void onValue(String tagName, String key, String value)
	{
		if ( tagName.equals("root") )
		{
			if (entries.size() <= 0)
				return;

			BeaconEntry entry = entries.get(entries.size()-1);
			if ( key.equals("id") )
				entry.id = Integer.valueOf(value);
			else if ( key.equals("device_id") )
				entry.deviceId = value;
			else if ( key.equals("uuid") )
				entry.uuid = value;
			else if ( key.equals("major") )
				entry.major = value;
			else if ( key.equals("minor") )
				entry.minor = value;
			else if ( key.equals("ibeacons_settings_id") )
				entry.settingsId = value;
			else if ( key.equals("ibeacons_ads_id") )
				entry.adsId = value;
		}
		else if ( tagName.equals("setting") )
		{
			if (entries.size() <= 0)
				return;

			BeaconEntry entry = entries.get(entries.size()-1);
			// Weekday values are ORed in at bit 0 for Sunday through bit 6 for Saturday, e.g.
			// weekday_sun=1 and weekday_wed=1 give 1 | 8 = 9. A 0 leaves the flags unchanged.
			if ( key.equals("id") )
				entry.settings.id = Integer.valueOf(value);
			else if ( key.equals("title") )
				entry.settings.title = value;
			else if ( key.equals("function") )
				entry.settings.function = value;
			else if ( key.equals("image_files_id") )
				entry.settings.imageFilesId = Integer.valueOf(value);
			else if ( key.equals("time_limit") )
				entry.settings.timeLimit = value;
			else if ( key.equals("weekday_sun") )
				entry.settings.weekdayFlags |= Integer.valueOf(value);
			else if ( key.equals("weekday_mon") )
				entry.settings.weekdayFlags |= (Integer.valueOf(value) << 1);
			else if ( key.equals("weekday_tue") )
				entry.settings.weekdayFlags |= (Integer.valueOf(value) << 2);
			else if ( key.equals("weekday_wed") )
				entry.settings.weekdayFlags |= (Integer.valueOf(value) << 3);
			else if ( key.equals("weekday_thu") )
				entry.settings.weekdayFlags |= (Integer.valueOf(value) << 4);
			else if ( key.equals("weekday_fri") )
				entry.settings.weekdayFlags |= (Integer.valueOf(value) << 5);
			else if ( key.equals("weekday_sat") )
				entry.settings.weekdayFlags |= (Integer.valueOf(value) << 6);
		}
		else if ( tagName.equals("list") )
		{
			if (entries.size() <= 0)
				return;

			BeaconEntry entry = entries.get(entries.size() - 1);
			// Values for a list that arrive before any list tag has opened are dropped.
			if (entry.settings.timeRanges.size() <= 0)
				return;

			TimeRange timeRange = entry.settings.timeRanges.get(entry.settings.timeRanges.size() - 1);
			if ( key.equals("id") )
				timeRange.id = Integer.valueOf(value);
			else if ( key.equals("ibeacons_settings_id") )
				timeRange.settingsId = value;
			else if ( key.equals("start_time") )
				timeRange.startTime = value;
			else if ( key.equals("end_time") )
				timeRange.endTime = value;
		}
		else if ( tagName.equals("ad") )
		{
			if (entries.size() <= 0)
				return;

			BeaconEntry entry = entries.get(entries.size()-1);
			// Ad values go into the entry's own AdInfo, whose setters parse the id and image id
			// and turn the two flags on only for "1".
			if (key.equals("id"))
				entry.ad.setId(value);
			else if (key.equals("ad_name"))
				entry.ad.setAdName(value);
			else if (key.equals("title"))
				entry.ad.setTitle(value);
			else if (key.equals("content"))
				entry.ad.setContent(value);
			else if (key.equals("link_title"))
				entry.ad.setLinkTitle(value);
			else if (key.equals("link_url"))
				entry.ad.setLinkUrl(value);
			else if (key.equals("image_files_id"))
				entry.ad.setImageFilesId(value);
			else if (key.equals("always_display_flag"))
				entry.ad.setAlwaysDisplay(value);
			else if (key.equals("message_flag"))
				entry.ad.setMessageFlag(value);
			else if (key.equals("message"))
				entry.ad.setMessage(value);
		}
	}

	public ArrayList<BeaconEntry> getBeaconEntries()
	{
		return entries;
	}

	/**
	 * Clearing before reassigning also empties a list that a caller got earlier from
	 * getBeaconEntries, because that caller holds the same object.
	 */
	public void clearLists()
	{
		if(entries != null && entries.size() != 0)
			entries.clear();

		entries = new ArrayList<>();

		if (adInfos != null && adInfos.size() != 0)
			adInfos.clear();

		adInfos = new ArrayList<>();
	}

	/**
	 * The outer catch swallows every exception, and the file is written only at the end, so any
	 * failure, such as a non-numeric time limit, leaves beacon.dat as it was.
	 */
	public void saveBeaconData(Context context)
	{
		int timeLimit;
		int imageFilesId;
		String key;
		String beaconNoticeMsg;
		try
		{
			String line = FileStorage.readText(context, "beacon.dat");
			HashMap storedTimeLimits = new HashMap();
			HashMap storedImageIds = new HashMap();
			String beaconHeader = "";

			// 既存ファイルの値をキー（uuid + major）ごとに取得
			if (line != null)
			{
				// Rows without a comma are skipped. The first of them becomes the header passed to
				// checkBeaconFlag; in a file written by this method, that is the date line.
				String[] rows = line.split(System.getProperty("line.separator"));
				for (String row : rows)
				{
					if (!row.contains(","))
					{
						if (beaconHeader.length() == 0)
							beaconHeader = row;
						continue;
					}

					String[] cells = row.split(",");
					// Columns as written below: 0 key, 1 configured time limit, 2 effective time
					// limit, 3 weekday flags, 4 start, 5 end, 6 function, 7 image id, 8 message. A
					// later row with the same key overwrites an earlier one in the maps.
					if (cells.length >= 3)
					{
						key = cells[0];
						timeLimit = Integer.valueOf(cells[2]);
						storedTimeLimits.put(key, timeLimit);

						if (cells.length >= 8)
						{
							imageFilesId = Integer.valueOf(cells[7]);
							storedImageIds.put(key, imageFilesId);
						}
					}
				}
			}

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			Date date = calendar.getTime();
			SimpleDateFormat sdf;
			// The format follows the default locale string. One containing "ja", or equal to
			// "zh_TW" or "yo", puts the year first; one containing "th" or "vi" puts the day
			// first; others, e.g. "en_US", put the month first.
			if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")
					|| Locale.getDefault().toString().equals("yo")) {
				sdf = new SimpleDateFormat("yyyy-MM-dd");
			} else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
				sdf = new SimpleDateFormat("dd-MM-yyyy");
			} else {
				sdf = new SimpleDateFormat("MM-dd-yyyy");
			}

			// 1行目は日付、以降は時間帯ごとにCSVで出力
			String content = sdf.format(date) + System.getProperty("line.separator");
			boolean fileUpadteFlg = BeaconHelper.checkBeaconFlag(beaconHeader);
			for (BeaconEntry beaconEntry : entries)
			{
				key = beaconEntry.uuid + beaconEntry.major;
				// A stored limit wins unless checkBeaconFlag returned true. E.g. a stored column-2
				// value of 3 with time_limit "5" gives 3 when the flag is false, and 5 when the
				// flag is true or no row is stored. An empty time_limit throws and nothing is
				// saved.
				timeLimit = (!fileUpadteFlg && storedTimeLimits.containsKey(key))
						? (Integer) storedTimeLimits.get(key)
						: Integer.valueOf(beaconEntry.settings.timeLimit);

				// When the stored image id for this key differs from the new one, the file named
				// beacon.<entry id> is deleted, e.g. beacon.7 for id 7.
				if (storedImageIds.containsKey(key) && (int)storedImageIds.get(key) != beaconEntry.settings.imageFilesId)
					FileStorage.deleteFile(context, "beacon." + String.valueOf(beaconEntry.id));

				imageFilesId = beaconEntry.settings.imageFilesId;

				// The notice text is the default resource string unless the ad's message flag is
				// set. It is then encrypted with CipherUtil and Base64-encoded before being
				// written as column 8.
				beaconNoticeMsg = context.getResources().getString(R.string.beacon_ad_default);
				if (beaconEntry.ad.isMessageFlag())
					beaconNoticeMsg = beaconEntry.ad.getMessage();
				beaconNoticeMsg = Base64.encodeToString((new CipherUtil(context)).encrypt(context, beaconNoticeMsg).getBytes(), Base64.DEFAULT);

				// One row is written per time range, so an entry with no time ranges writes no
				// row, and its key and limit are absent on the next read.
				int timeRangeCnt = beaconEntry.settings.timeRanges.size();
				for (int i = 0; i < timeRangeCnt; i++)
				{
					TimeRange timeRange = beaconEntry.settings.timeRanges.get(i);
					content += beaconEntry.uuid + beaconEntry.major + "," + beaconEntry.settings.timeLimit + ","
							+ String.valueOf(timeLimit) + ","
							+ String.valueOf(beaconEntry.settings.weekdayFlags) + ","
							+ timeRange.startTime + "," + timeRange.endTime + ","
							+ beaconEntry.settings.function + ","
							+ String.valueOf(imageFilesId) + ","
							+ beaconNoticeMsg + System.getProperty("line.separator");
				}
			}

			FileStorage.writeText(context, "beacon.dat", content);
		}
		catch (Exception e)
		{

		}
	}
}
