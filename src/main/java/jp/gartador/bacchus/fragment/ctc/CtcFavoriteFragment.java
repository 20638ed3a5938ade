/*
 * Shows the user's favorite shops as a list under a title image, where each row's button passes
 * the shop's web link to the listener. onCreate reads the member and ad flags from the arguments
 * and shows progress. onCreateView inflates the layout once and starts a thread that waits 400 ms
 * and then posts buildList to the main thread. buildList turns the shared favorite entries into
 * ShopItem objects in shopItems, which ShopAdapter renders and which onImageReady searches when a
 * downloaded shop image arrives. onResume restores the bottom menu and footer to match the member
 * and ad flags each time the screen returns.
 */
package jp.gartador.bacchus.fragment.ctc;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.ReserveData;
import jp.gartador.bacchus.model.ShopListData;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Serves as its own Runnable: run is started on a background thread from onCreateView and only
 * posts UI work back to the main looper.
 */
public class CtcFavoriteFragment extends AbstractCommonFragment implements Runnable{
	/** The Root layout. */
	private LinearLayout rootLayout;
	
	/** The Root activity. */
	private RootActivityImpl rootActivity;

	/** The List View Shop Favorite. */
	private ListView listView;

	/**
	 * Created by buildList over shopItems; it stays null until that posted build has run.
	 */
	private ShopAdapter adapter;

	boolean paused = false;
	/**
	 * Selects the ad variant: extension1 links, the chirashi button image and the AD footer,
	 * instead of extension2 links, the news button and the SHOPNEWS footer.
	 */
	boolean showAd = false;
	/**
	 * True in member mode, which hides the footer, sets left menu action 1 and leaves the right
	 * button as it was; syncMemberFlag copies it to the activity.
	 */
	public boolean memberToShop;

	ArrayList<Object> cachedItems;
	
	private int initialCount = 0;

	private boolean needsReload = true;

	private Resources resources;
	
	int visibleCount = 0;
	int selectedIndex = 0;

	/**
	 * The same list the adapter wraps; getCount and onImageReady read it directly, so it must stay
	 * the adapter's backing list.
	 */
	private ArrayList<ShopItem> shopItems;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "CTCFavoriteFragment";

		//受け取ったパラメータ
		Bundle bundle = getArguments();
		// Arguments must be set, or getArguments returns null and this line throws; each key is
		// optional, and its flag keeps false when absent.
		if(bundle.containsKey("memberToShop")){//会員判断
			memberToShop = bundle.getBoolean("memberToShop");
		}
		if(bundle.containsKey("isAD")){//広告判断
			showAd = bundle.getBoolean("isAD");
		}

		//rootActivity
		rootActivity = ((RootActivityImpl) this.getActivity());

		rootActivity.isPaused = true;
		
		rootActivity.clearBackFlag();
		
		// Resources.
		resources = getActivity().getResources();
		
		// Show progress.
		rootActivity.showProgress(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A retained rootLayout is detached from its old parent before it is returned, because a
		// view can have only one parent; the list is not rebuilt in that case.
		if (rootLayout != null) {
		    ViewGroup parent = (ViewGroup) rootLayout.getParent();
		    if (parent != null) {
		        parent.removeView(rootLayout);
		    }
		    return rootLayout;
		 }
		
		// With no retained layout, the layout is inflated and the list is built, also on a state restore.
		if (rootLayout == null) {
			// Inflated without a parent; the list is added later by the posted buildList, so the
			// view returned here is still empty when first shown.
			rootLayout = (LinearLayout) getActivity().getLayoutInflater()
					.inflate(R.layout.fragment_ctcfavorite, null);
			rootLayout.setBackgroundColor(Color.rgb(242, 240, 235));
			
			//スレッドの実行
			new Thread(this).start();
		}
		
		return rootLayout;
	}
	
	@Override
	public void onDestroy() {
		if (cachedItems != null) {
			cachedItems = null;
		}

		if (rootLayout != null) {
			rootLayout = null;
		}

		System.gc();

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;

	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every return to the screen, so bottom menu and footer settings left by other
		// screens are overwritten here.
		if(rootActivity != null){
			
			rootActivity.clearBackFlag();
			//こだわりお気に入り会員非会員フラグを同期
			syncMemberFlag();
			//ボトムメニューの状態を復元
			if(rootActivity.bottomMenuFragment != null){
				//左ボタン
				if(leftNavigation >= 0){
					// leftNavigation and rightNavigation come from the base class; a value of 0 or
					// more overrides the member-based defaults, with second argument 0 for the
					// left side and 1 for the right.
					rootActivity.bottomMenuFragment.setSideIcon(leftNavigation,0);
					rootActivity.bottomMenuFragment.setSideAction(leftNavigation,0);
				}else {
					if(memberToShop){
						rootActivity.bottomMenuFragment.setLeftIcon(1);
						rootActivity.bottomMenuFragment.setLeftAction(1);
					}else{
						rootActivity.bottomMenuFragment.setLeftIcon(0);
						rootActivity.bottomMenuFragment.setLeftAction(0);
					}
				}
				//右ボタン
				if(rightNavigation >= 0){
					rootActivity.bottomMenuFragment.setSideIcon(rightNavigation,1);
					rootActivity.bottomMenuFragment.setSideAction(rightNavigation,1);
				}else {
					// In member mode with no override, the right button is left unchanged.
					if(!memberToShop){
						rootActivity.bottomMenuFragment.setRightIcon(2);
						rootActivity.bottomMenuFragment.setRightAction(2);
					}
				}
			}
			// The footer is hidden in member mode; otherwise it shows the AD or SHOPNEWS entry,
			// but only when the activity has a footer fragment.
			if(memberToShop){
				rootActivity.setFooterFragmentVisible(false);
			}else {
				if (rootActivity.footerFragment != null) {
					NavigationButton nb = null;
					if (showAd) {
						rootActivity.showNavigationFooter("AD,", nb);
					} else {
						rootActivity.showNavigationFooter("SHOPNEWS,", nb);
					}
					rootActivity.setFooterFragmentVisible(true);
				}
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		paused = false;
	}
	
	/**
	 * Builds the favorite list views.
	 */
	private void buildList() {
		// The whole build sits inside a NullPointerException catch. If an image file is missing,
		// decodeFile returns null and the next getWidth throws; the error is logged and none of
		// the later views are added.
		try{
			ImageView descImg = new ImageView(getActivity());
			File file = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "shop/favorite_list_title.png");
			Bitmap mBitmap;
			// useAlternateAssets switches each image path from the shop folder to the coopdeli
			// folder; file is built either way but only read in the default branch.
			if(rootActivity.useAlternateAssets){
				File file1= new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "coopdeli/favorite_list_title.png");
				mBitmap = BitmapFactory.decodeFile(file1.getAbsolutePath());
			}else{
				mBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			}

			// getAccelX is a scale factor. At 1 the bitmap is used as decoded; otherwise both
			// sides are multiplied, so a 640x80 image at 1.5 becomes 960x120, and the view is
			// sized to the scaled bitmap.
			if(rootActivity.getAccelX() != 1){
				mBitmap = CommonUtils.scaleBitmap(mBitmap, mBitmap.getWidth()*rootActivity.getAccelX(),
						mBitmap.getHeight()*rootActivity.getAccelX());
			}

			LayoutParams imgParam = new LayoutParams(
					mBitmap.getWidth(), mBitmap.getHeight());
			imgParam.gravity = Gravity.TOP;

			descImg.setLayoutParams(imgParam);
			descImg.setImageBitmap(mBitmap);

			rootLayout.addView(descImg);

			// One-pixel grey rule between the title and the list, in the same colour as the list
			// divider.
			View viewLine = new View(getActivity());
			viewLine.setBackgroundColor(Color.rgb(226,226,226));
			LayoutParams param = new LayoutParams(
					LayoutParams.MATCH_PARENT, 1);
			viewLine.setLayoutParams(param);
			rootLayout.addView(viewLine);

            //リストビューの作成
            listView = new ListView(getActivity());
            //スクロールの監視
			listView.setOnScrollListener(new ListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(
						AbsListView view,
						int scrollState) {
					// Only a change of scroll state triggers a redraw; onScroll does nothing.
					view.invalidate();
				}

				@Override
				public void onScroll(
						AbsListView view,
						int firstVisibleItem,
						int visibleItemCount,
						int totalItemCount) {
				}
			});
            listView.setDivider(new ColorDrawable(
                    Color.rgb(226, 226, 226)));
            listView.setDividerHeight(1);
            LayoutParams lParamListView = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			listView.setLayoutParams(lParamListView);

            //お気に入りリスト取得
			shopItems = new ArrayList<ShopItem>();
			ShopItem shopItem;
            // Entries are walked from last to first, so rows appear in reverse stored order.
            // positionTag keeps the 1-based stored index: with 3 entries, the first row gets tag
            // "3".
            for(int i=RootActivityImpl.favoriteShopData.getEntries().size()-1;i>=0;i--) {
				ReserveData.ReserveEntry entry = RootActivityImpl.favoriteShopData.getEntries().get(i);

				// When getShop gives null, getView shows that row blank.
				ShopListData shopInfo = RootActivityImpl.shopListData.getShop(entry.getShopsId());
				shopItem = new ShopItem();

				// Ad mode takes the extension1 link, otherwise extension2; the same choice is made
				// again in getView and in the click handler.
				if (showAd) {
					shopItem.url = RootActivityImpl.shopListData.getShopExtension(entry.getShopsId(), "extension1");
				} else {
					shopItem.url = RootActivityImpl.shopListData.getShopExtension(entry.getShopsId(), "extension2");
				}
				shopItem.shopInfo = shopInfo;
				shopItem.positionTag = String.valueOf(i + 1);

				shopItems.add(shopItem);
            }

            //アダプター生成
			adapter = new ShopAdapter(getActivity(),0,shopItems);
            listView.setAdapter(adapter);

			lParamListView = new LayoutParams(
					LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);

			// The list is resized to fill the rest of the layout, with a bottom margin equal to
			// the footer height so the last rows stay clear of the footer; footerFragment must be
			// set here.
			lParamListView.bottomMargin = (int) rootActivity.footerFragment.getFooterHeight();
			listView.setLayoutParams(lParamListView);
			rootLayout.addView(listView);
		}
		catch(NullPointerException e){
			Log.e(tag,e.toString());
		}
	}

	@Override
	public void run() {
		try {
			// The 400 ms wait runs off the main thread, and the build is posted to the main looper
			// because views must be touched there. An interruption skips the post, so nothing is
			// built and progress stays shown.
			Thread.sleep(400);

			//UIの更新
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					buildList();
					// Turns off the progress shown in onCreate once the list is built; the header
					// is shown only when the bottom menu fragment exists.
					rootActivity.showProgress(false);
					if(rootActivity != null && rootActivity.bottomMenuFragment != null){
						rootActivity.setHeaderVisible(true);
					}
				}
			});
		}
		catch(Exception e){
			//nothing to do
		}
	}

	/**
	 * Called from each onResume so that the activity's isMemberToShop follows this screen while it
	 * is in front.
	 */
	public void syncMemberFlag(){//フラグの本会員非会員の同期
		rootActivity.isMemberToShop = memberToShop;
	}

	/**
	 * One list row: the shop record, its link, its 1-based stored index as a tag, and the
	 * ImageView it was last bound to, which onImageReady uses to place a downloaded image.
	 */
	public class ShopItem {
		private ShopListData shopInfo;
		private ImageView shopImage;
		private String url;
		private String positionTag;
	}
	
	public class ShopAdapter extends ArrayAdapter<ShopItem>
			implements PalletImageManager.ImageCallback {
		private LayoutInflater inflater;
		private PalletImageManager imageLoader;
		
		public ShopAdapter(Context context, int resource,
				List<ShopItem> objects) {
			super(context, resource, objects);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// One image manager per adapter; its results come back through onImageReady.
			imageLoader = new PalletImageManager(getActivity());
			imageLoader.setCallback(this);
		}

		
		@Override
		public void onImageReady(Bitmap bitmap, String imageId) {
			// A failed download is dropped and the row keeps whatever image it already shows.
			if (bitmap == null) {
				return;
			}
			// When image obtained, then draw image.
			Iterator<ShopItem> iterator = shopItems.iterator();
			while (iterator.hasNext()) {
				ShopItem shopItem = iterator.next();
				// shopImage is set only when getView has drawn the row, so a row not yet shown
				// is skipped.
				if (shopItem.shopImage != null &&
						shopItem.positionTag.equals(shopItem.shopImage.getTag()) &&
						shopItem.shopInfo.getImageId().equals(imageId)) {
					// The tag check matters because row views are recycled. When a view moves from
					// item 3 to item 7, item 3 still references it but its tag is now "7", so only
					// item 7 gets the image. The loop stops at the first match.
					shopItem.shopImage.setImageBitmap(bitmap);
					break;
				}
			}
		}


		@Override
		public int getCount() {
			// Reads shopItems rather than the superclass count; both refer to the list built in
			// buildList.
			return shopItems.size();
		}

		@Override
		public View getView(
				int position,
				View convertView,
				ViewGroup parent) {
			View target = convertView;
			final ShopItem shopItem = getItem(position);
			
			// Styling and static images are applied only when a row view is first inflated.
			// Recycled views keep them, and the code after this block rebinds the item's data each
			// time.
			if (target == null) {
				target = inflater.inflate(R.layout.ctc_layout, null);

				int dotImageHeight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 10,resources.getDisplayMetrics()));

				//店舗名
				TextView tv_shop_name;

				Button btnShop;

				// If an image file is missing, decodeFile returns null and the following call
				// throws; the exception is logged and the rest of the row keeps the layout
				// defaults.
				try{
					tv_shop_name = (TextView)target.findViewById(R.id.ctc_shop_name);
					tv_shop_name.setTextSize(13 * rootActivity.getAccelX());
					tv_shop_name.setTypeface(null,Typeface.BOLD);
					tv_shop_name.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					tv_shop_name.setTextColor(Color.parseColor("#3F3F3F"));

					File fileDotImage = new File( SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "shop/favorite_list_line.png");

					Bitmap mBitmapDotImage;
					if(rootActivity.useAlternateAssets){
						File fileDotImage1 = new File( SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "coopdeli/favorite_list_line.png");
						mBitmapDotImage = BitmapFactory.decodeFile(fileDotImage1.getAbsolutePath());
					}else{
						mBitmapDotImage = BitmapFactory.decodeFile(fileDotImage.getAbsolutePath());
					}


					if(rootActivity.getAccelX() != 1){
						mBitmapDotImage = CommonUtils.scaleBitmap(mBitmapDotImage, mBitmapDotImage.getWidth()*rootActivity.getAccelX(),
								mBitmapDotImage.getHeight()*rootActivity.getAccelX());
					}


					ImageView imgDot = (ImageView)target.findViewById(R.id.ctc_dot_image);
					imgDot.setImageBitmap(mBitmapDotImage);

					//店舗イメージ No Image
					Bitmap mBitmap;

					File fileNoImage = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "shop/favorite_list_noimg.png");

					if(rootActivity.useAlternateAssets){
						File fileNoImage1 = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "coopdeli/favorite_list_noimg.png");
						mBitmap = BitmapFactory.decodeFile(fileNoImage1.getAbsolutePath());
					}else{
						mBitmap = BitmapFactory.decodeFile(fileNoImage.getAbsolutePath());
					}

					if(rootActivity.getAccelX() != 1){
						mBitmap = CommonUtils.scaleBitmap(mBitmap, mBitmap.getWidth()*rootActivity.getAccelX(), mBitmap.getHeight()*rootActivity.getAccelX());
					}

					ImageView imgShop = (ImageView)target.findViewById(R.id.ctc_shop_image);
					// Repeated in the binding below whenever shopInfo is set.
					shopItem.shopImage = imgShop;

					imgShop.setImageBitmap(mBitmap);

					//button設置
					btnShop = (Button)target.findViewById(R.id.ctc_shop_button);

					File file = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "shop/favorite_list_btn_news.png");
					if(rootActivity.useAlternateAssets){
						file = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "coopdeli/favorite_list_btn_news.png");
					}

					// Ad mode replaces the news button image with the chirashi one, again switched
					// to the coopdeli folder by useAlternateAssets.
					if (showAd){
						file = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "shop/favorite_list_btn_chirashi.png");
						if(rootActivity.useAlternateAssets){
							file = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "coopdeli/favorite_list_btn_chirashi.png");
						}
					}

					mBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

					if(rootActivity.getAccelX() != 1){
						mBitmap = CommonUtils.scaleBitmap(mBitmap, mBitmap.getWidth()*rootActivity.getAccelX(), mBitmap.getHeight()*rootActivity.getAccelX());
					}

					Drawable btnDrawable = new BitmapDrawable(getResources(), mBitmap);
					btnShop.setText("");
					btnShop.setBackground(btnDrawable);

					// The button gets 20 dp above and below and 10 dp on each side (40 and 20 px
					// at density 2.0), and is sized to its bitmap.
					int buttonMarginTop = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,resources.getDisplayMetrics()));
					int buttonMarginRight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,resources.getDisplayMetrics()));

					LinearLayout.LayoutParams layoutParamsLinearButton = new LinearLayout.LayoutParams(mBitmap.getWidth(), mBitmap.getHeight());
					layoutParamsLinearButton.topMargin = buttonMarginTop;
					layoutParamsLinearButton.leftMargin = buttonMarginRight;
					layoutParamsLinearButton.rightMargin = buttonMarginRight;
					layoutParamsLinearButton.bottomMargin = buttonMarginTop;

					btnShop.setLayoutParams(layoutParamsLinearButton);

					// Initial visibility comes from the link stored in buildList; it is set again
					// below from a freshly read link.
					if(shopItem.url != null && shopItem.url.length() > 0)
					{
						btnShop.setVisibility(Button.VISIBLE);
					}
					else
					{
						btnShop.setVisibility(Button.INVISIBLE);
					}
				}
				catch (NullPointerException e){
					Log.e(tag,e.toString());
				}

			}
			//店舗名取得
			TextView tv_shop_name = (TextView) target.findViewById(R.id.ctc_shop_name);
			final Button btnShop = (Button) target.findViewById(R.id.ctc_shop_button);

			// Rows with an unknown shop are cleared in the else branch, including tag and
			// listener, so a recycled view shows nothing from its previous item.
			if(shopItem.shopInfo != null){
				tv_shop_name.setText(shopItem.shopInfo.getName());
				//店舗イメージ
				ImageView imgShop = (ImageView) target.findViewById(R.id.ctc_shop_image);
				shopItem.shopImage = imgShop;
				// The tag marks which item now owns this ImageView; onImageReady compares it
				// before drawing.
				shopItem.shopImage.setTag(shopItem.positionTag);
				// getImageId is parsed as an integer. A positive id starts a download keyed by
				// that id, while 0 or less shows the no-image placeholder at once.
				if (Integer.valueOf(shopItem.shopInfo.getImageId()) > 0) {
					imageLoader.loadImage(
							getActivity(),
							"id=" + shopItem.shopInfo.getImageId(),
							shopItem.shopInfo.getImageId());
				}else {
					//店舗イメージNoImageをセットする
					File fileNoImage = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "shop/favorite_list_noimg.png");

					Bitmap mBitmap;
					if(rootActivity.useAlternateAssets){
						File fileNoImage1 = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "coopdeli/favorite_list_noimg.png");
						mBitmap = BitmapFactory.decodeFile(fileNoImage1.getAbsolutePath());
					}else{
						mBitmap = BitmapFactory.decodeFile(fileNoImage.getAbsolutePath());
					}

					// Unlike the inflate block, a missing placeholder file is skipped here, and
					// the view keeps its current image.
					if(mBitmap != null){

						if(rootActivity.getAccelX() != 1){
							mBitmap = CommonUtils.scaleBitmap(mBitmap, mBitmap.getWidth()*rootActivity.getAccelX(), mBitmap.getHeight()*rootActivity.getAccelX());
						}

						shopItem.shopImage.setImageBitmap(mBitmap);

					}
				}
				ShopListData shop = shopItem.shopInfo;
				String url = shop.getShopExtension(shop.getId(),"extension1");
				if (!showAd){
					url = shop.getShopExtension(shop.getId(),"extension2");
				}
				if(url != null && url.length() > 0)
				{
					btnShop.setVisibility(Button.VISIBLE);
				}
				else
				{
					btnShop.setVisibility(Button.INVISIBLE);
				}

				// The click handler re-reads the link from the item captured for this binding and
				// passes it, with ACCESS "1", to listener.logEvent under the move_web name.
				btnShop.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ShopListData shop = shopItem.shopInfo;
						String url = shop.getShopExtension(shop.getId(),"extension1");
						if (!showAd){
							url = shop.getShopExtension(shop.getId(),"extension2");
						}

						Bundle param = new Bundle();
						param.putString("MOVE_URL", url);
						param.putString("ACCESS", "1");
						listener.logEvent(tag, "move_web",param);
					}
				});
				}else{
				ImageView imgShop = (ImageView) target.findViewById(R.id.ctc_shop_image);
				imgShop.setTag(null);
				imgShop.setImageBitmap(null);
				tv_shop_name.setText("");
				btnShop.setVisibility(Button.INVISIBLE);
				btnShop.setOnClickListener(null);
				}
			return target;
		}
	}
}
