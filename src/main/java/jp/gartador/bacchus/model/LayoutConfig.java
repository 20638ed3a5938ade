/*
 * Holds one process-wide layout configuration read from the JSON asset layout_set/cnbFile.json.
 * getInstance creates and loads it on first use and swallows any failure, so the instance may
 * exist with config and style still null, and it is never reloaded. load reads the whole file into
 * a JSONObject and sets style from its optional style key.
 */
package jp.gartador.bacchus.model;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LayoutConfig {

	private boolean loaded = false;
	private JSONObject config;
	private static LayoutConfig instance;
	private static String logTag = "CustomLayoutData";

	public enum LayoutStyle {
		LAYOUT_STYLE_DEFAULT,
		LAYOUT_STYLE_FREE
	}

	private LayoutStyle style;

	public static LayoutConfig getInstance(Context context) {
		try {
			if(instance == null) {
				instance = new LayoutConfig();
				instance.load(context);
			}
		} catch (Exception e) {
		}
		return instance;
	}

	public LayoutStyle getStyle() {
		return style;
	}

	public JSONObject getConfig() {
		return config;
	}

	public boolean load(Context context) throws IOException, JSONException {
		AssetManager assetManager = context.getAssets();
		String files[] = assetManager.list("layout_set");
		List<String> fileList = Arrays.asList(files);
		// A missing asset returns false and leaves config null.
		if(!fileList.contains("cnbFile.json")) return false;
		StringBuilder builder = new StringBuilder();
		InputStream is = null;
		InputStreamReader isr = null;
		try {
			is = assetManager.open("layout_set/cnbFile.json");
			isr = new InputStreamReader(is);
			char[] buff = new char[1024];
			int readLength = 0;
			// Reads in 1024-character chunks with the platform default charset until read returns
			// -1.
			while((readLength = isr.read(buff)) >= 0) {
				builder.append(buff, 0, readLength);
			}
		} finally {
			if(is != null) is.close();
			if(isr != null) isr.close();
		}
		config = new JSONObject(builder.toString());
		loaded = true;

		if(loaded) {
			// When load runs from getInstance, instance is already assigned, so this returns the
			// same object without loading again and reads the config just set.
			JSONObject current = LayoutConfig.getInstance(context).getConfig();
			if(current.has("style")) {
				String styleName = current.getString("style");
				// Case-insensitive, so Free or FREE give the free style and any other value the
				// default; with no style key, style stays null.
				style = styleName.toLowerCase().equals("free") ? LayoutStyle.LAYOUT_STYLE_FREE: LayoutStyle.LAYOUT_STYLE_DEFAULT;
			}
		}

		return loaded;
	}

}
