/*
 * Holds one decoded beacon advertisement: UUID, major and minor as strings and the signed transmit
 * power, stamped with the time the object was built. BeaconParser creates it, and iBeaconService
 * reads its getters when it relays a beacon to clients.
 */
package jp.gartador.bacchus.beacon.model;

import java.util.Calendar;
import java.util.Date;

public class BeaconData {

	private Date timestamp;

	private String uuid;

	private String major;

	private String minor;

	private int txPower;

	public BeaconData(String uuid, String major, String minor, int txPower) {
		// The timestamp comes from System.currentTimeMillis at construction, not from the scan
		// callback, and setTimestamp can replace it later.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		this.setTimestamp(cal.getTime());
		this.setUuid(uuid);
		this.setMajor(major);
		this.setMinor(minor);
		this.setTxPower(txPower);
	}

	public String getUuid() {
		return uuid;
	}

	public void setTxPower(int txPower) {
		this.txPower = txPower;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public String getMajor() {
		return major;
	}

	public void setMajor(String major) {
		this.major = major;
	}

	public String getMinor() {
		return minor;
	}

	public void setMinor(String minor) {
		this.minor = minor;
	}

	public int getTxPower() {
		return txPower;
	}

	public Date getTimestamp() {
		return timestamp;
	}

}
