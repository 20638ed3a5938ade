/*
 * Looks up a drawable's resource ID in the app's own package by name, through the Resources of the
 * context it was built with.
 */
package jp.gartador.bacchus.common.custom_layout;

import android.content.Context;
import android.content.res.Resources;

import jp.gartador.bacchus.RootActivityImpl;

/** 画像リソースを解決する */
public class DrawableResolver {
	private Context context;
	@SuppressWarnings("unused")
	private RootActivityImpl activity;
	private Resources resources;

	public DrawableResolver(Context context) {
		this.context = context;
		// The context must be a RootActivityImpl, or this cast throws.
		this.activity = ((RootActivityImpl)context);
		this.resources = context.getResources();
	}

	/**
	 * 画像リソースのIDを取得
	 * @param name 画像リソース名
	 * @return リソースID
	 */
	public int getDrawableId(String name) {
		// Resources.getIdentifier returns 0 when no drawable has that name.
		return resources.getIdentifier(name, "drawable", context.getPackageName());
	}
}
