/*
 * Builds child UserResource entries from a JSON response under "root". With positionCode 1 its
 * "resource" is one object and the user id is zero-padded; otherwise it is an array and each id is
 * kept as given. Each stamp, news, coupon, timeline and ticket value that is not an empty string
 * is read as an object whose "resource" text, stripped of brackets and split on commas, becomes a
 * set. News, coupons and timelines are also written to the shared RootActivityImpl.userInfo, so
 * after an array the last element's sets remain there. findChild looks children up by id, and
 * reset empties this instance, including setting children to null.
 */
package jp.gartador.bacchus.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.loader.XmlResultParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserResource extends XmlResultParser {

	public String usersId;
	public String label;
	public String note;
	public String memo;
	public String detail;
	public String remark;
	public Set<String> stamps;
	public Set<String> news;
	public Set<String> coupons;
	public Set<String> timelines;
	public Set<String> tickets;
	public ArrayList<UserResource> children = new ArrayList<UserResource>();

	public void clearChildren() {
		// The old list is emptied in place before being replaced, so any other holder of it also
		// sees it empty; this also restores a list after reset left children null.
		if ((children != null) && (children.size() != 0)) {
			children.clear();
		}
		children = new ArrayList<UserResource>();
	}

	public void parseResources(JSONObject json, int positionCode) {
		try {
			// A JSONException anywhere stops parsing silently, leaving the children added so far,
			// including a partly filled one, in the list.
			JSONObject obj = json.getJSONObject("root");
			if(positionCode==1){
				JSONObject resource = obj.getJSONObject("resource");
				children.add(new UserResource());
				UserResource child = children.get(children.size() - 1);
				String userId = resource.getString("users_id");
				// Pads to seven digits, as "42" to "0000042"; a non-numeric users_id throws
				// NumberFormatException, which the JSONException handler does not catch.
				child.usersId = String.format("%1$07d", Integer.valueOf(userId));
				Object ojStamp = resource.get("stamp");
				// An empty string means no entries; in that case stamps and tickets stay null,
				// while news, coupons and timelines get empty sets.
				if (!ojStamp.equals("")) {
					JSONObject stampJson = (JSONObject) ojStamp;
					// A resource array such as [1,2] prints as "[1,2]", loses its brackets and
					// splits into "1" and "2"; an empty array becomes a single empty-string entry.
					String temp = (String.valueOf(stampJson.get("resource"))).replaceAll("[\\[\\]]", "");
					String[] array = temp.split(",");
					child.stamps = new HashSet<String>(Arrays.asList(array));
				}
				Object ojNews = resource.get("news");
				if (!ojNews.equals("")) {
					JSONObject newsJson = (JSONObject) ojNews;
					String temp = (String.valueOf(newsJson.get("resource"))).replaceAll("[\\[\\]]", "");
					String[] array = temp.split(",");
					child.news = new HashSet<String>(Arrays.asList(array));
					// Overwrites the shared user info on each resource, so a later parse replaces
					// these sets rather than merging with them.
					RootActivityImpl.userInfo.news = new HashSet<String>(Arrays.asList(array));
				} else {
					RootActivityImpl.userInfo.news = new HashSet<String>();
					child.news = new HashSet<String>();
				}
				Object ojCoupon = resource.get("coupon");
				if (!ojCoupon.equals("")) {
					JSONObject couponJson = (JSONObject) ojCoupon;
					String temp = (String.valueOf(couponJson.get("resource"))).replaceAll("[\\[\\]]", "");
					String[] array = temp.split(",");
					child.coupons = new HashSet<String>(Arrays.asList(array));
					RootActivityImpl.userInfo.coupons = new HashSet<String>(Arrays.asList(array));
				} else {
					RootActivityImpl.userInfo.coupons = new HashSet<String>();
					child.coupons = new HashSet<String>();
				}
				Object ojTimeline = resource.get("timeline");
				if (!ojTimeline.equals("")) {
					JSONObject timelineJson = (JSONObject) ojTimeline;
					String temp = (String.valueOf(timelineJson.get("resource"))).replaceAll("[\\[\\]]", "");
					String[] array = temp.split(",");
					child.timelines = new HashSet<String>(Arrays.asList(array));
					RootActivityImpl.userInfo.timelines = new HashSet<String>(Arrays.asList(array));
				} else {
					RootActivityImpl.userInfo.timelines = new HashSet<String>();
					child.timelines = new HashSet<String>();
				}
				Object ojTicket = resource.get("ticket");
				if (!ojTicket.equals("")) {
					JSONObject ticketJson = (JSONObject) ojTicket;
					String tempTicket = (String.valueOf(ticketJson.get("resource"))).replaceAll("[\\[\\]]", "");
					String[] arrayTicket = tempTicket.split(",");
					child.tickets = new HashSet<String>(Arrays.asList(arrayTicket));
				}
				
			}else{
				JSONArray resources = obj.getJSONArray("resource");
				for (int i = 0; i < resources.length(); i++) {
					children.add(new UserResource());
					UserResource child = children.get(children.size() - 1);
					JSONObject resource = resources.getJSONObject(i);
					String userId = resource.getString("users_id");
					// Unlike the single-object case, the id is stored unpadded; findChild's
					// zero-insensitive match lets both forms be found.
					child.usersId = userId;
					Object ojStamp = resource.get("stamp");
					if (!ojStamp.equals("")) {
						JSONObject stampJson = (JSONObject) ojStamp;
						String temp = (String.valueOf(stampJson.get("resource"))).replaceAll("[\\[\\]]", "");
						String[] array = temp.split(",");
						child.stamps = new HashSet<String>(Arrays.asList(array));
					}
					Object ojNews = resource.get("news");
					if (!ojNews.equals("")) {
						JSONObject newsJson = (JSONObject) ojNews;
						String temp = (String.valueOf(newsJson.get("resource"))).replaceAll("[\\[\\]]", "");
						String[] array = temp.split(",");
						child.news = new HashSet<String>(Arrays.asList(array));
						RootActivityImpl.userInfo.news = new HashSet<String>(Arrays.asList(array));
					} else {
						RootActivityImpl.userInfo.news = new HashSet<String>();
						child.news = new HashSet<String>();
					}
					Object ojCoupon = resource.get("coupon");
					if (!ojCoupon.equals("")) {
						JSONObject couponJson = (JSONObject) ojCoupon;
						String temp = (String.valueOf(couponJson.get("resource"))).replaceAll("[\\[\\]]", "");
						String[] array = temp.split(",");
						child.coupons = new HashSet<String>(Arrays.asList(array));
						RootActivityImpl.userInfo.coupons = new HashSet<String>(Arrays.asList(array));
					} else {
						RootActivityImpl.userInfo.coupons = new HashSet<String>();
						child.coupons = new HashSet<String>();
					}
					Object ojTimeline = resource.get("timeline");
					if (!ojTimeline.equals("")) {
						JSONObject timelineJson = (JSONObject) ojTimeline;
						String temp = (String.valueOf(timelineJson.get("resource"))).replaceAll("[\\[\\]]", "");
						String[] array = temp.split(",");
						child.timelines = new HashSet<String>(Arrays.asList(array));
						RootActivityImpl.userInfo.timelines = new HashSet<String>(Arrays.asList(array));
					} else {
						RootActivityImpl.userInfo.timelines = new HashSet<String>();
						child.timelines = new HashSet<String>();
					}
					
					Object ojTicket = resource.get("ticket");
					if (!ojTicket.equals("")) {
						JSONObject ticketJson = (JSONObject) ojTicket;
						String tempTicket = (String.valueOf(ticketJson.get("resource"))).replaceAll("[\\[\\]]", "");
						String[] arrayTicket = tempTicket.split(",");
						child.tickets = new HashSet<String>(Arrays.asList(arrayTicket));
					}
				}
				
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Matches the whole id, ignoring leading zeros, so "42" matches "0000042"; when several
	 * children match, the last one wins.
	 */
	public UserResource findChild(String id) {
		UserResource ret = null;
		for (UserResource res : this.children)
			if ((res != null) && (res.getUsersId() != null)
					&& (stripLeadingZeros(res.getUsersId()).equals(stripLeadingZeros(id))))
				ret = res;
		return ret;
	}

	private static String stripLeadingZeros(String s) {
		// The lookahead keeps one zero when the string is all zeros, so "000" becomes "0" and
		// "007" becomes "7".
		return s.replaceFirst("^0+(?!$)", "");
	}

	public String getUsersId() {
		return this.usersId;
	}

	/**
	 * After reset, children is null, so clearChildren must be called before parseResources or
	 * findChild can add to it or iterate it.
	 */
	public void reset() {
		this.usersId = "";
		this.label = "";
		this.note = "";
		this.memo = "";
		this.detail = "";
		this.remark = "";

		if (this.stamps != null) {
			this.stamps.clear();
			this.stamps = null;
		}
		if (this.news != null) {
			this.news.clear();
			this.news = null;
		}
		if (this.coupons != null) {
			this.coupons.clear();
			this.coupons = null;
		}
		if (this.timelines != null) {
			this.timelines.clear();
			this.timelines = null;
		}
		if (this.tickets != null) {
			this.tickets.clear();
			this.tickets = null;
		}

		if (this.children != null) {
			this.children.clear();
			this.children = null;
		}
	}
}
