/*
 * Builds a favorites settings panel: a title image, one table row per shop whose category ID is
 * "0", each with a SeekBar drawn as an on/off switch, and, without a footer, an explanatory image
 * below. Images are decoded from files under SessionPrefs' common paths and scaled by the
 * activity's getAccelX value. Row widths come from its getTouchX value. Both values are read in
 * load and shared with the inner row class. Releasing a switch snaps it to on or off and reports
 * the shop ID and new state through the FavoriteListener, while load totals the laid-out height
 * into contentHeight.
 */
package jp.gartador.bacchus.common.custom_layout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.ShopInfoData;
import jp.gartador.bacchus.storage.SessionPrefs;

public class FavoriteLayout extends FrameLayout {

	/**
	 * Total height in pixels of what load placed; it is set on each load call and is 0 before the
	 * first.
	 */
	public int contentHeight;

	private Context context;
	private Resources resources;
	int widthPixels;
	float density;

	/**
	 * Read from the activity in load and used by FavoriteRow to size its views, so rows are bound
	 * only after load sets them.
	 */
	private float screenWidth = 0;
	private float scale = 0;


    public FavoriteLayout(Context context) {
		super(context);

		this.context = context;

		resources = context.getResources();
		this.widthPixels = this.getResources().getDisplayMetrics().widthPixels;
		this.density = this.getResources().getDisplayMetrics().density;
	}

	public void load(RootActivityImpl activity) {
		load(activity, false);
	}

	public void load(RootActivityImpl activity, boolean havingFooter) {

		screenWidth = activity.getTouchX();
		scale = activity.getAccelX();

		Bitmap bmpTitle = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() +"setting/setting_attribute_favtitle.png").getAbsolutePath());

		// フッターがある場合と無い場合でタイトル画像が異なる
		if(havingFooter) {
			// With a footer, the install variant replaces the setting title decoded above.
			bmpTitle = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "install/install_attribute_favtitle.png").getAbsolutePath());
		}

		// Scaled in both axes by scale; e.g. a 400x60 image at scale 1.5 becomes 600x90.
		bmpTitle = CommonUtils.scaleBitmap(bmpTitle, bmpTitle.getWidth() * scale, bmpTitle.getHeight() * scale);
		ImageView ivTitle = new ImageView(context);
		ivTitle.setImageBitmap(bmpTitle);

		LayoutParams lpTitle = new LayoutParams(bmpTitle.getWidth(), bmpTitle.getHeight());
		lpTitle.gravity = Gravity.LEFT;
		ivTitle.setLayoutParams(lpTitle);
		addView(ivTitle);

		/* ここから下のViewはTableLayoutで新規作成する */
		TableLayout tl = new TableLayout(context);
		FavoriteRow category_none = new FavoriteRow(context);

		// カテゴリIDが"0"の店舗をTableLayoutに追加する
		for(ShopInfoData info : RootActivityImpl.shopInfoData.getShops()) {
			if(info.getCategoryId().equals("0")) {
				// A new row is made per shop; after the loop category_none refers to the last one,
				// whose rowHeight feeds the height sum below.
				category_none = new FavoriteRow(context);
				boolean flg = false;
				if(RootActivityImpl.favoriteShopData.getShopIds() != null && RootActivityImpl.favoriteShopData.getShopIds().size() != 0) {
					flg = RootActivityImpl.favoriteShopData.getShopIds().contains(info.getId());
				}
				tl.addView(category_none.bind(info, flg));
			}
		}

		// 店舗一覧テーブルの座標計算
		int distance = (int)(bmpTitle.getHeight() + (scale * 15));
		// The table sits below the title with a 15*scale gap, placed by top margin because
		// FrameLayout does not stack children.
		LayoutParams tableParams = new LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		tableParams.topMargin = (int)(bmpTitle.getHeight() + (scale * 15));
		tl.setLayoutParams(tableParams);
		addView(tl);

		tl.invalidate();

		// 今のViewのコンテンツの高さを計算する
		int count = 0;
		// Counts the same shops the first loop added, so count equals the number of table rows.
		for(int i=0; i<RootActivityImpl.shopInfoData.getShops().size(); i++) {
			if(RootActivityImpl.shopInfoData.getShops().get(i).getCategoryId().equals("0")) {
				count++;
			}
		}
		// Example: title height 90 and scale 1.5 give 90 + 22 = 112, and three rows of height 108
		// add 324 + 22, so 458. With no matching shops count is 0, so the unbound row's rowHeight
		// of 0 adds nothing.
		distance += count * category_none.rowHeight + (int)(scale * 15);
		contentHeight = distance;

		// フッターが無い場合はフッター説明画像を読み込む
		if(!havingFooter) {
			Bitmap bmp = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/setting_attribute_favtxt.png").getAbsolutePath());
			bmp = CommonUtils.scaleBitmap(bmp, bmp.getWidth() * scale, bmp.getHeight() * scale);

			ImageView favoriteTxt = new ImageView(context);
			favoriteTxt.setImageBitmap(bmp);

			LayoutParams favoriteTextParams = new LayoutParams(
					bmp.getWidth(),
					bmp.getHeight());
			favoriteTextParams.gravity = Gravity.LEFT;
			// Placed at the table's computed bottom, since the FrameLayout positions children only
			// by their margins.
			favoriteTextParams.topMargin = distance;
			favoriteTxt.setLayoutParams(favoriteTextParams);

			addView(favoriteTxt);
			int favTxtMargin = 0;
			// The image is already scaled, so its height is added as is;
			// favTxtMargin is 0, so the second term adds nothing.
			contentHeight += bmp.getHeight() + (int)(favTxtMargin * activity.getAccelX());
		}
	}

	/**
	 * One table row per shop, with the name at left and the switch at right; it keeps the shop ID
	 * so its own listener reports the right shop.
	 */
	private class FavoriteRow extends TableRow {

		private int rowHeight;
		private SeekBar switchBar;
		private float switchWidth, switchHeight ;

		// 店舗IDを選択されたFavoriteRowを判定する。選択されたSeekBarが押されるときまで保持する。
		private int favoriteId;

		public FavoriteRow(Context context) {
			super(context);
		}

		/**
		 * Returns this same row after adding the name view and a FrameLayout holding the switch;
		 * it also sets rowHeight, which load reads afterwards.
		 */
		private TableRow bind(final ShopInfoData data, boolean favoriteFlg) {
			TableRow row = this;
			row.setBackgroundResource(R.drawable.favorite_table_bg);

			// Line1つの高さを求める
			int avHeight = CommonUtils.dpToPx(context, 60);
			int avWday = CommonUtils.dpToPx(context, 0);

			TextView storeNameTxt = new TextView(context);

			// 店舗名の文字色の設定
			storeNameTxt.setTextColor(Color.rgb(187, 187, 187));
			storeNameTxt.setTypeface(null, Typeface.BOLD);

			// 大きさ
			storeNameTxt.setTextSize((int)(14 * scale));
			storeNameTxt.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			storeNameTxt.setSingleLine();

			// 店舗名の表示文字数を制限する
			String shopText = data.getName();
			// Names of 27 or fewer characters stay whole; longer ones become their first 26
			// characters plus "...", e.g. a 30-character name shows 26 characters and "...". The
			// loop keeps running over the longer string but yields the same text each time.
			for (int i = 0; i < shopText.length(); i++) {
				if (i > 26) {
					String tmp = shopText.substring(0, 26);
					shopText = tmp + "...";
				} else {
					shopText = data.getName();

				}
			}
			storeNameTxt.setText(shopText);

			// Example: with screenWidth 720, rowHeight is 108 and the name column is 0.6303 of
			// 720, so 453 pixels.
			rowHeight = (int)(0.150 * screenWidth);

			TableRow.LayoutParams nameParams = new TableRow.LayoutParams((int)(0.6303 * screenWidth),this.rowHeight, 2);
			nameParams.gravity = Gravity.LEFT;
			nameParams.leftMargin = (int)(25 * scale);
			row.addView(storeNameTxt, nameParams);

			this.favoriteId = data.getId();

			setupSwitch(favoriteFlg);

			// FrameLayoutでスイッチの位置を調整する
			FrameLayout subLayout = new FrameLayout(context);

			// The switch box takes the size of the scaled on-background image, which setupSwitch
			// stores.
			FrameLayout.LayoutParams switchParams = new FrameLayout.LayoutParams((int)switchWidth, (int)switchHeight, 1);
			switchParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			switchBar.setLayoutParams(switchParams);

			subLayout.addView(switchBar);

			TableRow.LayoutParams trLP = new TableRow.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT,
					TableRow.LayoutParams.FILL_PARENT, 1);

			trLP.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			// The negative left margin pulls the switch cell left by 32*scale pixels, overlapping
			// the name column.
			trLP.leftMargin = -(int)(32 * scale);
			trLP.rightMargin = (int)(25 * scale);

			// レイアウトマージンで動かす
			row.addView(subLayout, trLP);

			return row;
		}

		/**
		 * Builds switchBar as a SeekBar whose track is hidden and whose background image shows on
		 * or off; favoriteFlg picks the start state.
		 */
		private void setupSwitch(boolean favoriteFlg) {
			// スイッチのオン表示
			Bitmap bmpOn = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(context.getApplicationContext()).getUrlCommonCommon() + "setting/setting_switch_bg.png").getAbsolutePath());
			// Skipped at scale 1, where the image is used at its file size.
			if(scale != 1.0f ){
				bmpOn = CommonUtils.scaleBitmap(bmpOn, bmpOn.getWidth() * scale, bmpOn.getHeight() * scale);
			}
			Drawable dbOn = new BitmapDrawable(resources, bmpOn);
			switchWidth = bmpOn.getWidth();
			switchHeight = bmpOn.getHeight();

			switchBar = new SeekBar(context);

			// スイッチのサムネイル画像
			double tHeight = (int)(0.115 * screenWidth);
			Bitmap bmpThumb = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(context.getApplicationContext()).getUrlCommonCommon() + "setting/setting_switch_thumb.png").getAbsolutePath());
			bmpThumb = CommonUtils.scaleBitmap(bmpThumb, tHeight, tHeight);
			BitmapDrawable dbThumb = new BitmapDrawable(getResources(), bmpThumb);
			switchBar.setThumb(dbThumb);

			// スイッチのオフ表示
			final Bitmap bmpOff = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(context.getApplicationContext()).getUrlCommonCommon() + "setting/setting_switch_bg_off.png").getAbsolutePath());
			final Drawable dbOff = new BitmapDrawable(resources, bmpOff);

			// SDKバージョンによって場合分け
			boolean isJB = Integer.valueOf(Build.VERSION.SDK_INT) >= Build.VERSION_CODES.JELLY_BEAN ;
			if(!isJB){
				switchBar.setBackgroundDrawable(dbOn);
			} else {
				switchBar.setBackground(dbOn);
			}

			//シークバーの見た目を消す
			switchBar.setProgressDrawable(null);
			switchBar.setPadding(5, 2, 5, 6);
			switchBar.setThumbOffset(10);

			// 指定されたお気に入りの表示をオンまたはオフに定義する
			if(favoriteFlg) {
				switchBar.setProgress(switchBar.getMax());
				if(!isJB){
					switchBar.setBackgroundDrawable(dbOn);
				} else {
					switchBar.setBackground(dbOn);
				}
			} else {
				switchBar.setProgress(0);
				if(!isJB){
					switchBar.setBackgroundDrawable(dbOff);
				} else {
					switchBar.setBackground(dbOff);
				}
			}

			/*
		      リスナー
		    */
			switchBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
	                                          boolean fromUser) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// スイッチの位置によってお気に入りの登録・解除と店舗idをlistenerに渡す
					Bundle bundle = new Bundle();
					// Snaps to the nearer end: below half the max is off, otherwise on; e.g. with
					// max 100, progress 49 turns off and 50 turns on.
					if(switchBar.getProgress() < switchBar.getMax() / 2.0) {
						switchBar.setProgress(0);
						// お気に入り解除
						bundle.putBoolean("FAVORITE_REGIST", false);
						switchBar.setBackground(dbOff);
					} else {
						switchBar.setProgress(switchBar.getMax());
						// お気に入り登録
						bundle.putBoolean("FAVORITE_REGIST", true);
						switchBar.setBackground(dbOn);
					}
					bundle.putInt("FAVORITE_ID", favoriteId);
					// The listener must be set before the user releases a switch, since it is
					// called without a null check.
					listener.onFavoriteChanged(bundle);
				}
			});
		}
	}

	/**
	 * Receives the bundle from each switch release: FAVORITE_REGIST is true for on and false for
	 * off, and FAVORITE_ID holds the row's shop ID.
	 */
	protected FavoriteListener listener;		// 自分自身のビューの情報を呼び出し先のactivityに渡すメソッドの変数
	public void setOnFavoriteChangeFrameCallbackListener(FavoriteListener listener) {
		this.listener = listener;
	}

	public interface FavoriteListener {
		public void onFavoriteChanged(Bundle bundle);
	}

}
