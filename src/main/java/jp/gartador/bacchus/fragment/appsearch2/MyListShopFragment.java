/*
 * Shows the user's saved shop list, which is read from a JSON array in the session preferences.
 * The view holding it is built once and then reused. onCreate caches the host activity, its
 * resources and a 10dp size. onCreateView then builds the screen: a navigation background, a logo
 * that arrives later through onImageReady, a hidden category bar, the list and two floating
 * buttons. loadShops refills the same list object the adapter holds, so it only has an effect
 * after onCreateView has created the list. onResume and onDestroy set flags and bottom-menu icons
 * on the host activity.
 */
package jp.gartador.bacchus.fragment.appsearch2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.util.Attributes;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.adapter.ShopListAdapter;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.fragment.appsearch.SearchDialogFragment;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.ShopAppList;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

public class MyListShopFragment extends AbstractCommonFragment
			implements PalletImageManager.ImageCallback {

	private RecyclerView recyclerView;
	private ShopListAdapter adapter;
	/**
	 * Parsed in onCreateView and handed to the adapter as the same object; loadShops changes it in
	 * place and then notifies the adapter.
	 */
	private List<ShopAppList> shopList = null;
	private List<ShopAppList> cachedShops = null;

	/**
	 * Read only in onDestroy: true makes the activity's flagEi false there, otherwise it is set to
	 * true.
	 */
	public boolean skipSync    = false;

	FrameLayout.LayoutParams listLayoutParams;
	SearchDialogFragment searchDialog;

	//ベースレイアウト
	FrameLayout rootView;

	/**
	 * Clears the list and copies every entry from the stored JSON array back into it, then
	 * redraws. It does nothing while shopList is null, which also covers the case where
	 * onCreateView never created the adapter.
	 */
	public void loadShops() {
		if(shopList != null){
			shopList.clear();
			String arrayShop = SessionPrefs.getInstance(getContext()).getArrayShop();
			ArrayList<ShopAppList> storedShops = new Gson().fromJson(arrayShop, new TypeToken<List<ShopAppList>>(){}.getType());
			// For an empty stored string the copy loop is skipped, so the list stays empty after
			// the clear.
			if(arrayShop.length() != 0) {
				for (int i = 0; i < storedShops.size(); i++) {
					shopList.add(storedShops.get(i));
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	//画像合成付のロゴ画像用
	String categoryName;
	PalletImageManager imageLoader;
	int navHeight;
	ImageView logoImage;
	//メインメニュー
	RootActivityImpl rootActivity;
	//カテゴリ選択部
	FrameLayout categoryLayout;
	TextView categoryText;
	int unitSize;

	/**
	 * Called by the image manager after the loadImage request in onCreateView. It fits the bitmap,
	 * keeping its aspect, into a square 44% of getTouchX() wide. For example, with getTouchX()
	 * 1000 the box is 440; an 880x220 logo gets scaleW 0.5 and scaleH 2.0, takes the smaller 0.5,
	 * and becomes 440x110. Small images are enlarged the same way. A null bitmap leaves the logo
	 * unchanged.
	 */
	@Override
	public void onImageReady(Bitmap bitmap, String file) {

		if (bitmap != null) {
			int logoMaxWidth = (int) (rootActivity.getTouchX() * 0.44);

			float scaleW = logoMaxWidth / (float) bitmap.getWidth();
			float scaleH = logoMaxWidth / (float) bitmap.getHeight();
			float scale = Math.min(scaleW, scaleH);
			bitmap = CommonUtils.scaleBitmap(bitmap, (bitmap.getWidth() * scale), (bitmap.getHeight() * scale));
			logoImage.setImageBitmap(bitmap);
		}
	}

	DisplayMetrics displayMetrics;

	int tenDp;

	Resources resources;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "MyListShopFragment";
		// The cast throws ClassCastException if the fragment is hosted by any other activity type.
		rootActivity = (RootActivityImpl) getActivity();
		this.resources = getActivity().getResources();
		displayMetrics = this.getActivity().getResources().getDisplayMetrics();

		// 単位[dp]でのサイズを算出
		tenDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getActivity().getResources().getDisplayMetrics());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container there is nothing to attach to, so no view is created.
		if (container == null) {
			return null;
		}

		// 生成済みのビューを再利用
		if (rootView != null) {
			// A view kept from an earlier pass may still be attached to its old parent. It must be
			// detached before it is returned, because a view that already has a parent cannot be
			// added to another one.
			final ViewGroup parent = (ViewGroup) rootView.getParent(); if (parent != null)
				parent.removeView(rootView);
			return rootView;
		}

		// The layout is built whenever no cached view exists, on a fresh start or after a state
		// restore.
		if (rootView == null) {

			// Inflated without a parent, so the child views get their sizes from the layout params
			// set by hand below.
			rootView = (FrameLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_my_list_shop_wagamachi, null);

			rootView.setBackgroundColor(Color.WHITE);
			/**************** イメージ生成処理 ****************/
			FragmentActivity activity = this.getActivity();
			imageLoader = new PalletImageManager(activity);
			imageLoader.setCallback(this);

			//navHeightの取得が必要
			//背景
			FrameLayout frame_navigation = (FrameLayout) rootView.findViewById(R.id.frame_navigation);
			String navBarPath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "wagamachi/nav_bar_bg.png";
			File navBarFile= new File(navBarPath);
			Bitmap navBarBitmap = BitmapFactory.decodeFile(navBarFile.getAbsolutePath());
			// Each image asset is scaled by getAccelX() unless that is exactly 1. For example, 2
			// turns a 360x60 bar into 720x120, and the scaled height becomes navHeight, the top
			// margin of the list.
			if(rootActivity.getAccelX() != 1) {navBarBitmap = CommonUtils.scaleBitmap(navBarBitmap, navBarBitmap.getWidth() * rootActivity.getAccelX(), navBarBitmap.getHeight() * rootActivity.getAccelX());}
			navHeight = navBarBitmap.getHeight();
			frame_navigation.setBackground(new  BitmapDrawable(getResources(),navBarBitmap));


			//ロゴ生成処理
			//------------------------ImageView作成------------------------//
			//ロゴ
			FragmentActivity logoActivity = this.getActivity();
			logoImage = new ImageView(logoActivity);
			logoImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			//FrameLayout.LayoutParamsのインスタンスを生成
			FrameLayout.LayoutParams imParams = new FrameLayout.LayoutParams((int)(rootActivity.getTouchX() * 0.55 * rootActivity.touchStartY), (int)(rootActivity.getTouchX() * 0.1 * rootActivity.touchStartY));
			imParams.gravity = Gravity.CENTER;
			//ImageViewにサイズと位置を設定
			logoImage.setLayoutParams(imParams);
			SessionPrefs prefs = SessionPrefs.getInstance(getContext());
			String strImageOmise = prefs.getImageOmise();
			// A null or empty stored value counts as 0, so no image is requested. A positive id is
			// requested from the image manager, and the reply comes back through onImageReady. A
			// non-numeric value makes Integer.valueOf throw NumberFormatException.
			int nImageOmise = (strImageOmise == null || strImageOmise.equals(""))?0:Integer.valueOf(strImageOmise);
			if(nImageOmise > 0) {
				imageLoader.loadImage(getActivity(), "id=" + strImageOmise, strImageOmise);
			}

			frame_navigation.addView(logoImage);

			/******* カテゴリ選択TextView設定START *******/
			unitSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * rootActivity.getAccelX() / rootActivity.touchStartY);
			categoryLayout = (FrameLayout) rootView.findViewById(R.id.frame_category);
			categoryLayout.setBackgroundColor(Color.rgb(241,241,241));

			// The navigation background file is decoded and scaled again so that its height can
			// place the category bar directly under the navigation bar.
			Bitmap bitmapCategory  = BitmapFactory.decodeFile(navBarFile.getAbsolutePath());
			if(rootActivity.getAccelX() != 1) {bitmapCategory = CommonUtils.scaleBitmap(bitmapCategory, bitmapCategory.getWidth() * rootActivity.getAccelX(), bitmapCategory.getHeight() * rootActivity.getAccelX());}
			int categoryHeight = unitSize * 34;
			FrameLayout.LayoutParams categoryParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, categoryHeight);
			categoryParams.topMargin = bitmapCategory.getHeight();
			categoryLayout.setLayoutParams(categoryParams);

			//TextViewのインスタンスを生成
			FragmentActivity activityText = this.getActivity();
			categoryText = new TextView(activityText);
			//テキスト設定
			categoryText.setText(categoryName);
			categoryText.setTextSize(rootActivity.getAccelX() * 12);
			categoryText.setTextColor(Color.rgb(34,34,34));//黒
			//FrameLayout.LayoutParamsのインスタンスを生成
			FrameLayout.LayoutParams imParams_Text = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT
					,FrameLayout.LayoutParams.WRAP_CONTENT);
			imParams_Text.gravity = Gravity.CENTER_VERTICAL;
			imParams_Text.leftMargin = unitSize * 10;
			//TextViewにサイズと位置を設定
			categoryText.setLayoutParams(imParams_Text);
			categoryLayout.addView(categoryText);
			/******* カテゴリ選択TextView設定END *******/
			/**************** イメージ生成処理 ****************/

			//カテゴリ表示部を非表示にする
			categoryLayout.setVisibility(FrameLayout.INVISIBLE);

			/**************** リスト表示処理 ****************/
			//店舗一覧をつくる
			SessionPrefs prefs2 = SessionPrefs.getInstance(getContext());
			String arrayShop = prefs2.getArrayShop();
			// Gson returns null for a null or empty string. In that case the list setup below is
			// skipped, the adapter stays null, and loadShops does nothing.
			this.shopList = new Gson().fromJson(arrayShop, new TypeToken<List<ShopAppList>>(){}.getType());

			//店舗一覧リストを表示させる
			if(this.shopList != null) {
				recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
				FragmentActivity context = this.getActivity();
				LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
				recyclerView.setLayoutManager(linearLayoutManager);
				adapter = new ShopListAdapter(this.shopList);
				// Single mode of the swipe library allows only one row to be swiped open at a
				// time.
				adapter.setMode(Attributes.Mode.Single);
				recyclerView.setAdapter(adapter);

				listLayoutParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				// Pushes the list down by the scaled navigation bar height so it starts below the
				// bar.
				listLayoutParams.topMargin = navHeight;
				recyclerView.setLayoutParams(listLayoutParams);
			}
			/**************** リスト表示処理 ****************/
			/**************** 編集ボタン表示処理 ****************/
			//イメージ設定
			String editPath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "wagamachi/list_btn_edit.png";
			File bitmapEditFile = new File(editPath);
			Bitmap bitmapEdit = BitmapFactory.decodeFile(bitmapEditFile.getAbsolutePath());
			if(rootActivity.getAccelX() != 1) {bitmapEdit = CommonUtils.scaleBitmap(bitmapEdit, bitmapEdit.getWidth() * rootActivity.getAccelX(), bitmapEdit.getHeight() * rootActivity.getAccelX());}
			ImageView editImage = (ImageView) rootView.findViewById(R.id.img_edit);
			//ImageViewに表示したい画像データを設定
			editImage.setImageBitmap(bitmapEdit);
			FrameLayout.LayoutParams imageParams_edit = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			// The edit and search buttons sit 25 units above the bottom, in the left and right
			// corners, each 10 units in from its side.
			imageParams_edit.gravity = Gravity.BOTTOM | Gravity.LEFT;
			imageParams_edit.leftMargin = unitSize * 10;
			imageParams_edit.bottomMargin = unitSize * 25;
			editImage.setLayoutParams(imageParams_edit);

			editImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					//ActionHistory
					rootActivity.logEvent(tag , "move_edit_shop", null);
				}

			});
			/**************** 編集ボタン表示処理 ****************/

			/**************** 検索ボタン表示処理 ****************/
			//イメージ設定
			String searchPath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "wagamachi/float_btn_search.png";
			File bitmapSearchFile = new File(searchPath);
			Bitmap bitmapSearch = BitmapFactory.decodeFile(bitmapSearchFile.getAbsolutePath());
			if(rootActivity.getAccelX() != 1) {bitmapSearch = CommonUtils.scaleBitmap(bitmapSearch, bitmapSearch.getWidth() * rootActivity.getAccelX(), bitmapSearch.getHeight() * rootActivity.getAccelX());}
			ImageView searchImage = (ImageView) rootView.findViewById(R.id.img_search);
			//ImageViewに表示したい画像データを設定
			searchImage.setImageBitmap(bitmapSearch);
			FrameLayout.LayoutParams imageParams_search = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			imageParams_search.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			imageParams_search.rightMargin = unitSize * 10;
			imageParams_search.bottomMargin = unitSize * 25;
			searchImage.setLayoutParams(imageParams_search);

			searchImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens the search dialog with TYPE_SEARCH set to "mylist". The instance is
					// kept in searchDialog.
					FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
					Bundle bundle = new Bundle();
					bundle.putString("TYPE_SEARCH", "mylist");
					searchDialog = SearchDialogFragment.newInstance();
					searchDialog.setArguments(bundle);
					searchDialog.show(transaction,"Tag");
				}

			});
			/**************** 検索ボタン表示処理 ****************/

		}
		return rootView;
	}
	/**
	 * Clearing rootView makes the next onCreateView build the layout again instead of reusing it.
	 * It also resets flagCV, so the next onResume picks the default bottom-menu ids.
	 */
	@Override
	public void onDestroy() {
		//イメージ
		{
			if(rootView != null){
				rootView = null;
			}
		}

		rootActivity.flagCV = false;
		// flagEi becomes the opposite of skipSync.
		rootActivity.flagEi = skipSync ? false : true;

		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Runs each time the fragment is shown. It clears the back flag, resets retryCount, hides the
	 * header and hides the footer if one exists. It then sets the bottom-menu icons and actions:
	 * ids 4 and 4 normally, or 3 on the left and 5 on the right while flagCV is set.
	 */
	@Override
	public void onResume() {
		super.onResume();

		String keyPref = AppConfig.getInstance().getPrefKey() + "_" + this.rootActivity.appId;
		SharedPreferences prefs = getActivity().getSharedPreferences(keyPref, Context.MODE_PRIVATE);

		// beaconStopped is reset to false whenever this screen comes back to the foreground.
		if (rootActivity != null) rootActivity.beaconStopped = false;
		if(this.rootActivity != null) {
			rootActivity.clearBackFlag();
			rootActivity.retryCount=0;
			rootActivity.setHeaderVisible(false);
			int leftId = 4;
			int rightId = 4;
			if(!rootActivity.flagCV) {
				rootActivity.bottomMenuFragment.setLeftIcon(leftId);
				rootActivity.bottomMenuFragment.setLeftAction(leftId);
				rootActivity.bottomMenuFragment.setRightIcon(rightId);
				rootActivity.bottomMenuFragment.setRightAction(rightId);
			}
			else {
				int leftId2 = 3;
				int rightId2 = 5;
				rootActivity.bottomMenuFragment.setLeftIcon(leftId2);
				rootActivity.bottomMenuFragment.setLeftAction(leftId2);
				rootActivity.bottomMenuFragment.setRightIcon(rightId2);
				rootActivity.bottomMenuFragment.setRightAction(rightId2);
			}

			if(rootActivity.footerFragment != null)
				rootActivity.setFooterFragmentVisible(false);
		}
		// flagEi is set to true whichever bottom-menu branch ran above.
		rootActivity.flagEi = true;
	}

	@Override
	public void onStart() {
		super.onStart();
	}


	@Override
	public void onStop() {
		super.onStop();
	}
}
