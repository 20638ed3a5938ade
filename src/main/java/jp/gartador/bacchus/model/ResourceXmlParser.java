/*
 * Accumulates records from an XML result. onValue stores each field of a "root" element into
 * pending fields, and onCloseTag commits the pending record into nestedValues (id to a one-entry
 * name/value map), usersIdsById and keys, records lastId, then clears the pending strings. Created
 * and modified dates are parsed with a pattern chosen from the default locale. In incremental
 * mode, set through parse(xml, true), a record close in time to the first saved one can replace
 * the collected values or be dropped. The collections persist across parse calls on the same
 * instance.
 */
package jp.gartador.bacchus.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.loader.XmlResultParser;

import org.xmlpull.v1.XmlPullParserException;

public class ResourceXmlParser extends XmlResultParser {

	private String result = "";
	private HashMap<String, String> usersIdsById = new HashMap();
	private HashMap<String, HashMap<String, String>> nestedValues = new HashMap<String, HashMap<String, String>>();
	private ArrayList<String> keys = new ArrayList();
	private String id = "";
	private String usersId = "";
	private String name = "";
	private String value = "";
	private Date created = null;
	private Date modified = null;
	private Date savedCreated = null;
	private Date savedModified = null;
	private boolean incremental = false;
	private boolean hasError = false;
	private String lastId;

	/**
	 * Returns the live map, so callers see later parses and clears.
	 */
	public HashMap<String, HashMap<String, String>> getNestedValues() {
		return this.nestedValues;
	}

	@Override
	protected void onValue(String name, String key, String value) {
		try {
			if (name.equals("root")) {
				if (key.equals("id")) {
					this.id = value;
				} else if (key.equals("users_id")) {
					// Pads to seven digits, so "42" becomes "0000042"; a non-numeric value throws,
					// the exception is swallowed below, and usersId stays unchanged.
					this.usersId = String.format("%1$07d",
							new Object[] { Integer.valueOf(value) });
				} else if (key.equals("name")) {
					this.name = value;
				} else if (key.equals("value")) {
					this.value = value;
				} else if (key.equals("result")) {
					// Any "result" key marks success, whatever its text.
					this.result = "ok";
				} else if (key.equals("created")) {

					// Locale strings containing "ja", or equal to "zh_TW" or "yo", use year-first
					// dates; otherwise those containing "th" or "vi" use day-first, and the rest,
					// for example en_US, use month-first.
					if ((!Locale.getDefault().toString().contains("ja"))
							&& (!Locale.getDefault().toString()
									.equals("zh_TW"))
							&& (!Locale.getDefault().toString().equals("yo"))) {
						if ((Locale.getDefault().toString().contains("th"))
								|| (Locale.getDefault().toString()
										.contains("vi"))) {
							this.created = CommonUtils.parseDate(value,
									"dd-MM-yyyy HH:mm:ss");
						} else {
							this.created = CommonUtils.parseDate(value,
									"MM-dd-yyyy HH:mm:ss");
						}
					} else
						this.created = CommonUtils.parseDate(value,
								"yyyy-MM-dd HH:mm:ss");
				} else if (key.equals("modified")) {
					if ((!Locale.getDefault().toString().contains("ja"))
							&& (!Locale.getDefault().toString()
									.equals("zh_TW"))
							&& (!Locale.getDefault().toString().equals("yo"))) {
						if ((Locale.getDefault().toString().contains("th"))
								|| (Locale.getDefault().toString()
										.contains("vi")))
							this.modified = CommonUtils.parseDate(value,
									"dd-MM-yyyy HH:mm:ss");
						else
							this.modified = CommonUtils.parseDate(value,
									"MM-dd-yyyy HH:mm:ss");
					} else
						this.modified = CommonUtils.parseDate(value,
								"yyyy-MM-dd HH:mm:ss");
				} else if (key.equals("error")) {
					// An empty error text keeps the previous result but still flags the error.
					if (value.length() > 0) {
						this.result = value;
					}
					this.hasError = true;
				}
			}
		} catch (Exception localException) {
		}
	}

	public void parse(String xml, boolean incremental) throws IOException,
			XmlPullParserException {
		// The flag is set before the parse, so this parse's callbacks use the requested mode.
		this.incremental = incremental;
		super.parse(xml);
	}

	public String getLastId() {
		return this.lastId;
	}

	@Override
	protected void onCloseTag(String name) {
		// A record needs id, name and value all non-empty to enter nestedValues.
		if ((!this.id.isEmpty()) && (!this.id.equals(""))
				&& (!this.name.isEmpty()) && (!this.name.equals(""))
				&& (!this.value.isEmpty()) && (!this.value.equals(""))) {
			HashMap<String, String> temp = new HashMap();
			temp.put(this.name, this.value);

			// In incremental mode, a record created within 30 seconds of the saved one
			// either replaces the collected values or is skipped, depending on the timestamps.
			boolean addedNew = true;
			if (this.incremental) {
				// savedCreated is taken from the first committed record only and is not moved
				// afterwards, so every later record is compared with that one.
				if (this.savedCreated == null) {
					this.savedCreated = this.created;
					this.savedModified = this.modified;
				} else if ((this.savedCreated != null)
						&& (this.created != null)) {
					int result = this.created.compareTo(this.savedCreated);
					// Times are truncated to whole seconds before the 30-second test; for example,
					// a record created 10 s after the saved time gives result > 0 and is near, so
					// all collected values are cleared and only this record is kept.
					boolean isNear = (result == 0)
							|| (Math.abs(this.created.getTime() / 1000L
									- this.savedCreated.getTime() / 1000L) <= 30L);

					if (isNear) {
						if (result > 0) {
							this.nestedValues.clear();
						} else {
							// Falls back to the created comparison if either modified time is null.
							int modifiedResult = (this.modified != null && this.savedModified != null)
									? this.modified.compareTo(this.savedModified) : result;
							// With equal created times, an equal modified time drops the record, a
							// later one clears and keeps it, and an earlier one keeps it without
							// clearing because result is not negative; with an earlier created
							// time, an earlier or equal modified time drops it.
							if (modifiedResult == 0) {
								addedNew = false;
							} else if (modifiedResult > 0) {
								this.nestedValues.clear();
							} else if (result < 0) {
								addedNew = false;
							}
						}
					}
				}
			}
			// Records outside the 30-second window, without a created date, or parsed in
			// non-incremental mode are always added; a repeated id overwrites the earlier entry.
			if (addedNew) {
				this.nestedValues.put(this.id, temp);
			}
		}
		if ((!this.id.isEmpty()) && (!this.id.equals(""))
				&& (!this.usersId.isEmpty()) && (!this.usersId.equals(""))) {
			this.usersIdsById.put(this.id, this.usersId);
		}

		if ((!this.usersId.isEmpty()) && (!this.usersId.equals(""))) {
			// keys is a list, so a users_id repeated across records appears more than once.
			this.keys.add(this.usersId);
		}

		if ((!this.id.isEmpty()) && (!this.id.equals(""))) {
			this.lastId = this.id;
		}

		// created and modified are not cleared here, so a record lacking those keys reuses the
		// previous record's dates.
		this.id = "";
		this.usersId = "";

		this.name = "";
		this.value = "";
	}

	public String getResult() {
		return this.result;
	}

	public ArrayList<String> getKeys() {
		return this.keys;
	}

	public boolean hasError() {
		return this.hasError;
	}
}
