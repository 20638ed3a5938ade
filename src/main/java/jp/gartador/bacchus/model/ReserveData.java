/*
 * Parses reservation XML into ReserveEntry objects, one per root element, and records every
 * shops_id value in order, duplicates included, in a separate list. onValue writes to the entry
 * opened last, whatever the parent element. reset, run by the constructor, replaces both lists
 * with empty ones.
 */
package jp.gartador.bacchus.model;

import java.util.ArrayList;

import jp.gartador.bacchus.loader.XmlResultParser;

public class ReserveData extends XmlResultParser {
	public String logTag = "ReserveData";

	public class ReserveEntry {
		private int id;
		private int shopsId;
		private String shopName;

		public int getShopsId() {
			return shopsId;
		}
	}

	private ArrayList<ReserveEntry> entries = null;
	private ArrayList<Integer> shopIds = null;
	private ReserveEntry current;

	public ReserveData() {
		reset();
	}

	public void reset() {
		if (entries != null && entries.size() != 0) {
			entries.clear();
		}
		entries = new ArrayList<ReserveEntry>();
		if(shopIds != null && shopIds.size() != 0){
			shopIds.clear();
		}
		shopIds = new ArrayList<Integer>();
	}

	@Override
	protected void onOpenTag(String name) {
		if (name.equals("root")) {
			entries.add(new ReserveEntry());
			current = entries.get(entries.size() - 1);
		}
	}

	@Override
	protected void onValue(String parent, String name, String value) {
		// current is set only by a root open tag, so a value before any root finds it null. id and
		// shops_id must be decimal integers.
		if (name.equals("id")) {
			current.id = Integer.valueOf(value);
		} else if (name.equals("shops_id")) {
			current.shopsId = Integer.valueOf(value);
			shopIds.add(Integer.valueOf(value));
		} else if (name.equals("shop_name")) {
			current.shopName = value;
		}
	}

	public ArrayList<ReserveEntry> getEntries() { return entries; }
	public ArrayList<Integer> getShopIds() { return shopIds; }

}
