/*
 * Collects dialog ads from XML, one AdInfo per root element, by passing each child value of the
 * latest root to the matching AdInfo setter; other names are ignored. shouldShow decides once per
 * manager whether the dialog may appear, using a date string stored in the app's private
 * preferences, and clearAds resets both the list and that once-only flag. release drops the list
 * and activity references, after which clearAds is needed before parsing again.
 */
package jp.gartador.bacchus.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.beacon.BeaconHelper;
import jp.gartador.bacchus.loader.XmlResultParser;

public class DialogAdManager extends XmlResultParser {
	private String logTag = "DialogAdList";
	private ArrayList<AdInfo> ads = new ArrayList<AdInfo>();

	androidx.fragment.app.FragmentActivity fragmentActivity;
	RootActivityImpl activity;
	/**
	 * Set by the first shouldShow call, so later calls return false until clearAds resets it.
	 */
	boolean checked = false;

	public void clearAds() {
		if (ads != null && ads.size() != 0) {
			ads.clear();
		}
		ads = new ArrayList<AdInfo>();
		checked = false;
	}

	@Override
	protected void onOpenTag(String name) {
		if (name.equals("root")) {
			ads.add(new AdInfo());
		}
	}

	@Override
	protected void onCloseTag(String name) {

	}

	@Override
	protected void onValue(String parent, String name, String value) {
		if( parent.equals("root") ){
			if (ads.size() <= 0) return;

			AdInfo ad = ads.get( ads.size()-1 );

			if( name.equals("id") ){
				ad.setId(value);
			}else if( name.equals("ad_name") ){
				ad.setAdName(value);
			}else if ( name.equals("title")  ) {
				ad.setTitle(value);
			}else if ( name.equals("content") ){
				ad.setContent(value);
			}else if ( name.equals("link_title")){
				ad.setLinkTitle(value);
			}else if( name.equals("link_url") ){
				ad.setLinkUrl(value);
			}else if( name.equals("image_files_id") ){
				ad.setImageFilesId(value);
			}else if( name.equals("always_display_flag") ){
				ad.setAlwaysDisplay(value);
			}else if( name.equals("message_flag") ){
				ad.setMessageFlag(value);
			}else if( name.equals("message") ){
				ad.setMessage(value);
			}
		}
	}

	public boolean shouldShow(Context c) {
		if(checked) return false;
		checked = true;
		c.getResources();
		// The Context must be a RootActivityImpl or the cast throws ClassCastException; its appId
		// completes the preferences file name.
		activity = (RootActivityImpl)c;

		SharedPreferences pref = c.getSharedPreferences(AppConfig.getInstance().getPrefKey()+"_"+activity.appId, Context.MODE_PRIVATE);
		String d = new String();
		if(pref.contains("DIALOG_AD_DATE")){
			d = pref.getString("DIALOG_AD_DATE", "-1");
		}
		boolean can_show = true;

		// Only a stored value that is non-empty, not -1 and contains a slash is checked, and it
		// blocks the dialog when BeaconHelper.isValidDate rejects it; a missing or empty value
		// allows the dialog.
		if(can_show && d != null && d.length() != 0 && !d.equals("-1") && d.indexOf("/") != -1 && !BeaconHelper.isValidDate(d)){
			can_show = false;
		}
		return can_show;
	}

	public ArrayList<AdInfo> getAds() {
		return ads;
	}

	public void release() {
		if (ads != null) {
			ads.clear();
			ads = null;
		}
		fragmentActivity = null;
		activity = null;
	}
}
