/*
 * Shows the shops of one category as a scrollable table in which each shop has a star that stores
 * it as the single favourite shop in session preferences. onCreate keeps the host activity and
 * shows a progress indicator. onCreateView inflates the layout and starts a thread that waits,
 * then posts buildShopList to the main thread, hides the progress indicator and tracks the screen.
 * buildShopList sets the title and adds one ShopItemRow per matching shop. Each row places its
 * parts at fixed scaled offsets, starts its own thumbnail download, and scales the result on a
 * worker thread before posting it back. favoriteValue holds the stored "id,name" string: onResume
 * loads it and buildRow reads it to choose which star to show.
 */
package jp.gartador.bacchus.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.ShopListData;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 *  会員様用スクリーンクラス
 */
public class ShopMemberFragment extends AbstractCommonFragment implements Runnable {
    private final int unsetPrimaryId = -1;
    private final int unsetSecondaryId = -1;

    /**
     * Cast from getActivity() in onCreate, so the host must be a RootActivityImpl. It also
     * supplies the scale factors getAccelX and getAccelY and the getTouchX width that size every
     * view here.
     */
    RootActivityImpl rootActivity; //親アクティビティクラス
    /**
     * Inflated only when there is no saved state and cleared in onDestroy; the posted build task
     * checks it for null before touching views.
     */
    View rootView;
    Resources resources;

    /**
     * A new table is created on each buildShopList call and added to the shop_frame container.
     */
    TableLayout shopTable;
    /**
     * Read from the CATEGORY_ID argument; only shops whose getCategoryId equals it get a row.
     */
    int categoryId;
    String categoryShop;
    /**
     * Either empty or "id,name" for the one favourite shop; it is loaded in onResume and re-read
     * on each star tap, and buildRow calls equals on it.
     */
    String favoriteValue;

    /**
     * コンストラクタ
     */
    public ShopMemberFragment() {
    }

    // テーブルの各行に付与するレイアウトパラメータを生成
    private TableLayout.LayoutParams createTableParams(int x, int y) {
        return new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Must run on the main thread because it creates and attaches views; run posts it there. ratio
     * is the product of the two scale factors and multiplies every fixed pixel size; for example
     * accelX 1.5 and accelY 1.2 give ratio 1.8, so the title is 180 px high with a 9 px top
     * margin.
     */
    private void buildShopList() {
        float heightRatio, widthRatio, ratio;
        heightRatio = rootActivity.getAccelY();
        widthRatio = rootActivity.getAccelX();
        ratio = widthRatio * heightRatio;
        ScrollView scrollContainer = rootView.findViewById(R.id.scrollView1);
        FrameLayout frameContainer = scrollContainer.findViewById(R.id.shop_frame);
        Bundle bundle = this.getArguments();
        // Bundle.getInt returns 0 when the key is missing, which then matches only shops with
        // category 0.
        categoryId = bundle.getInt("CATEGORY_ID");
        categoryShop = bundle.getString("CATEGORY_SHOP");
        //タイトル部分のレイアウトガイドを作成
        TextView title = rootView.findViewById(R.id.titlecate);
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (100.0F * ratio));
        tvParams.topMargin = (int) (5.0F * ratio);
        title.setLayoutParams(tvParams);
        title.setText(categoryShop);
        title.setBackgroundColor(Color.WHITE);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding((int) (10.0F * ratio), (int) (10.0F * ratio), (int) (15.0F * ratio), (int) (15.0F * ratio));
        title.setSingleLine();
        title.setTextColor(Color.rgb(64, 64, 64));
        // The title size uses accelX alone, not ratio, in TextView's default sp unit; accelX 1.5
        // gives 30 sp.
        title.setTextSize(rootActivity.getAccelX() * 20.0F);

        //リスト部分のレイアウトガイドを作成
        int i = 0;
        // The shared static list is walked in full, and i is an index into that full list rather
        // than into the filtered rows, so buildRow reads the shop at the same index.
        final ArrayList<ShopListData> shopList = RootActivityImpl.shopListData.getShops();
        //テーブルを構成するのに必要なレイアウトガイド群
        shopTable = new TableLayout(getActivity());
        // A category with no matching shops leaves the table empty but still attached.
        while (i < shopList.size()) {
            if (shopList.get(i).getCategoryId() == categoryId) {
                // Each row gets its own ShopItemRow and so its own image loader, because each
                // loader's callback writes into that row's imageView.
                ShopItemRow itemRow = new ShopItemRow(getActivity());
                //目次テーブルに各行を追加
                shopTable.addView(itemRow.buildRow(i), createTableParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
            }
            i += 1;
        }
        FrameLayout.LayoutParams fParams;
        fParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,  FrameLayout.LayoutParams.WRAP_CONTENT);
        fParams.gravity = Gravity.TOP;
        // Leaves 108 scaled units below the last row inside the scroll container; with ratio 1.8
        // that is 194 px.
        fParams.bottomMargin = (int)(108.0F*ratio);
        shopTable.setLayoutParams(fParams);
        //このフラグメントのコンテナに登録
        frameContainer.addView(shopTable);
    }

    /**
     * Shows a dialog with the localized error title and close label; the star tap uses it when a
     * favourite is already stored.
     */
    public void showError(String str)
    {
        String title = this.getResources().getString(R.string.dialog_error_title);
        String btnTitle = this.getResources().getString(R.string.dialog_button_close);
        rootActivity.showAlertDialog(title, str, btnTitle);
    }

//------------------------------------------------------------------------------------------------------
//　ライフサイクルメソッド
//------------------------------------------------------------------------------------------------------

    // ビュー生成の前処理部
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This tag is what onImageReady passes to listener.sendEvent for the maintenance event.
        tag = "ShopFragment";
        getArguments();
        //親アクティビティクラスの参照を保持
        rootActivity = ((RootActivityImpl) getActivity());
        rootActivity.flagZ = false;
        rootActivity.firstLaunch = true;
        //この時点で保持している戻るボタンのコードをクリア
        rootActivity.clearBackFlag();
        //リソース取得
        resources = this.getActivity().getResources();
        // The progress indicator stays visible until the posted build task finishes and calls
        // showProgress(false).
        rootActivity.showProgress(true);
    }

    // ビュー生成部
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //メインレイアウトのXMLを読み込み
        if (savedInstanceState == null) {
            // With saved state present, no view is inflated and no build thread starts; the
            // previously held rootView is returned as is.
            rootView = inflater.inflate(R.layout.fragment_shop_member, container,false);
            rootView.setBackgroundColor(Color.parseColor("#f3f0ea"));
            // Starts run on a new thread, which delays and then posts the list build to the main
            // thread.
            new Thread(this).start();
        }
        return rootView;
    }

    // ビュー削除の前処理部
    @Override
    public void onDestroy() {
        //rootViewへの参照があれば削除
        if(rootView != null){
            // Because the posted build task returns early when rootView is null, clearing it here
            // stops a build that is still waiting after the fragment is destroyed.
            rootView = null;
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * ライフサイクルイベントメソッド Fragment処理部
     */
    @Override
    public void onResume() {
        super.onResume();
        if(rootActivity!=null) {
            rootActivity.clearBackFlag();

            //メンバ店登録を取得
            favoriteValue = SessionPrefs.getInstance(this.getContext()).getFavouriteShop();
            if(rootActivity.bottomMenuFragment != null){
                //LEFT
                if(leftNavigation >= 0){
                    rootActivity.bottomMenuFragment.setSideIcon(leftNavigation, 0);
                    rootActivity.bottomMenuFragment.setSideAction(leftNavigation, 0);
                }else{
                    rootActivity.bottomMenuFragment.setLeftIcon(1);
                    rootActivity.bottomMenuFragment.setLeftAction(7);
                }
                //RIGHT
                if(rightNavigation >= 0){
                    rootActivity.bottomMenuFragment.setSideIcon(rightNavigation, 1);
                    rootActivity.bottomMenuFragment.setSideAction(rightNavigation, 1);
                }
            }
        }
    }

    /**
     * ライフサイクルイベントメソッド
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void run() {
        //タイミング調整用に呼び出し
        try {
            // Runs on the background thread started in onCreateView, so the sleep delays the build
            // without blocking the UI.
            Thread.sleep(400);
            // The posted task runs on the main looper, since the views built here may only be
            // touched on the UI thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The fragment may be destroyed or detached during the delay; building then
                    // would use a cleared rootView or a missing activity.
                    if (rootView == null || getActivity() == null) {
                        return;
                    }
                    buildShopList();
                    rootActivity.showProgress(false);
                    // Tracking is sent only after the list has been built and the progress
                    // indicator hidden.
                    rootActivity.trackScreen(getActivity().getString(R.string.ga_menu));
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * One table row per shop. It builds its content in buildRow, receives the downloaded thumbnail
     * through the ImageCallback, and implements Runnable so the thumbnail can be scaled off the
     * main thread. The bitmap and imageView fields carry the image from the callback through the
     * worker thread to the main-thread post.
     */
    private class ShopItemRow extends TableRow implements Runnable, PalletImageManager.ImageCallback {
        PalletImageManager imageLoader;
        Bitmap bitmap;
        ImageView imageView;

        public ShopItemRow(Context context) {
            super(context);
            // The loader is bound to this row as its callback, so each download result reaches
            // only this row's onImageReady.
            imageLoader = new PalletImageManager(getActivity());
            //コールバックを登録
            imageLoader.setCallback(this);
        }
        //各行にコンテンツ・レイアウトガイドを付与の後、テーブルのビューを返す
        private TableRow buildRow(int i){
            int px = 0;

            float heightRatio, widthRatio, ratio;
            heightRatio = rootActivity.getAccelY();
            widthRatio = rootActivity.getAccelX();
            ratio = widthRatio * heightRatio;
            // 10 dp converted to pixels for the thumbnail's right and bottom margins; at density
            // 2.0 that is 20 px, giving a right margin of 10 and a bottom margin of 20.
            px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                    getActivity().getResources().getDisplayMetrics());

            //各行に画像とテキストを挿入するためのレイアウトガイドを構成
            imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            rootActivity.getTouchX();

            FrameLayout.LayoutParams fParams;
            FrameLayout tableRow = new FrameLayout(getActivity());
            //区切り線（上部）部品を作成
            String bunnerPath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png";
            //PNGファイルパスをBitmapへデコード
            File headerImageFile = new File(bunnerPath);
            // BitmapFactory.decodeFile reads a local file built from the stored base path, not a
            // network address.
            Bitmap headerBitmap = BitmapFactory.decodeFile(headerImageFile.getAbsolutePath());
            Bitmap resizeHeaderBitmap;
            // At exactly 1.0 the decoded line is used unscaled; otherwise its width is stretched
            // to getTouchX and its height scaled by accelX, so a 2 px line with accelX 1.5 becomes
            // 3 px high.
            if (rootActivity.getAccelX() != 1.0F) {
                float horizontalSize = rootActivity.getTouchX();
                float verticalSize = rootActivity.getAccelX() * (float)headerBitmap.getHeight();
                resizeHeaderBitmap = CommonUtils.scaleBitmap(headerBitmap, horizontalSize, verticalSize);
            } else {
                resizeHeaderBitmap = headerBitmap;
            }
            ImageView topLine = new ImageView(getActivity());
            topLine.setImageBitmap(resizeHeaderBitmap);
            topLine.setScaleType(ImageView.ScaleType.FIT_XY);
            // FIT_XY stretches the bitmap into a view that fills the row width and is 3 scaled
            // units high, whatever size the bitmap has.
            FrameLayout.LayoutParams topLineParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (3.0F * ratio));
            topLineParams.gravity = Gravity.TOP | Gravity.LEFT; // 上部
            topLine.setLayoutParams(topLineParams);
            tableRow.addView(topLine);
            //テキスト（店舗名）配置コンポーネントを作成し配置
            TextView name = new TextView(getActivity());
            // The name's width is the getTouchX value, and the ellipsis set below cuts longer
            // names on a single line.
            fParams = new FrameLayout.LayoutParams((int) rootActivity.getTouchX(),  FrameLayout.LayoutParams.WRAP_CONTENT);
            fParams.gravity = Gravity.LEFT;
            fParams.topMargin = (int)(15F * ratio);
            //テキストスタイル設定
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setLayoutParams(fParams);
            name.setSingleLine();
            name.setPadding((int)(15F * ratio), (int)(2 * ratio), (int)(15F * ratio), (int)(2 * ratio));
            name.setTypeface(null, Typeface.BOLD);
            name.setTextColor(Color.parseColor("#646464"));
            // The size is accelX times 14 divided by the activity's touchStartY field; with accelX
            // 1.5 and touchStartY 1.0 this is 21 sp.
            name.setTextSize((rootActivity.getAccelX() * 14.0F)/rootActivity.touchStartY);
            //テキスト設定
            name.setText(RootActivityImpl.shopListData.getShops().get(i).getName());
            tableRow.addView(name);

            // ショップサムネイル画像取得・スケール
            String imagePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "multi/no_img.png";
            //PNGファイルパスをBitmapにデコード
            File thumbFile = new File(imagePath);
            //画像なし状態でレイアウトガイドを設定
            Bitmap originalThumbBitmap = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
            //縮尺調整：アスペクト比一定
            if (rootActivity.getAccelX() != 1.0F) {
                // Both sides are multiplied by the same factor, so the aspect ratio is kept; 120
                // by 90 with accelX 1.5 becomes 180 by 135.
                float xSize = originalThumbBitmap.getWidth() * rootActivity.getAccelX();
                float ySize = originalThumbBitmap.getHeight() * rootActivity.getAccelX();
                originalThumbBitmap = CommonUtils.scaleBitmap(originalThumbBitmap, xSize, ySize);
            }
            int imageViewHeight = originalThumbBitmap.getHeight();
            int imageViewWidth = originalThumbBitmap.getWidth();
            //サムネイルのサイズは以降の配置の基準になる
            float thumbHeight = imageViewHeight;
            int thumbWidth = imageViewWidth;
            String imgId = RootActivityImpl.shopListData.getShops().get(i).getImageId();
            int shopImageId = 0;
            // A null or empty id leaves shopImageId at 0 and shows the placeholder.
            if (imgId != null && !imgId.equals("")) {
                shopImageId = Integer.valueOf(imgId);
            }
            if(shopImageId>0) {
                // For id "12" the request string is "id=12". The result arrives later in
                // onImageReady, and until then the view has no image but already has the
                // placeholder's size.
                imageLoader.loadImage(getActivity(), ("id=" + imgId), imgId);
            }else{
                imageView.setImageBitmap(originalThumbBitmap);
            }
            // The box keeps the placeholder's scaled size; a downloaded image is shown inside it
            // with FIT_CENTER.
            fParams = new FrameLayout.LayoutParams(imageViewWidth,  imageViewHeight);
            //マージンを付与
            fParams.setMargins((int)(10F * ratio), (int)(70F * ratio), (px/2), px);
            //画像表示コンポーネントにプロパティとスタイルを設定
            imageView.setLayoutParams(fParams);

            tableRow.addView(imageView);

            //メンバー登録ボタン(★OFF)
            int starTopMargin = (int)((90F*ratio) + thumbHeight);
            ImageView starAdd = new ImageView(getActivity());
            //初期化
            Bitmap starImage = null;
            Bitmap starAddImage = null;
            //★OFF(初期表示)
            if(RootActivityImpl.languageCode.contains("en")) {
                starAddImage = BitmapFactory.decodeResource(resources, R.drawable.multi_list_star_off_en);
            }else{
                starAddImage = BitmapFactory.decodeResource(resources, R.drawable.multi_list_star_add_off);
            }
            //縮尺調整：アスペクト比一定
            if (rootActivity.getAccelX() != 1.0F) {
                float xSize = starAddImage.getWidth() * rootActivity.getAccelX();
                float ySize = starAddImage.getHeight() * rootActivity.getAccelX();
                starAddImage = CommonUtils.scaleBitmap(starAddImage, xSize, ySize);
            }
            imageViewWidth = starAddImage.getWidth();
            imageViewHeight = starAddImage.getHeight();

            // Both stars get the same gravity and margins so they occupy one spot; visibility
            // decides which one is seen.
            fParams = new FrameLayout.LayoutParams(imageViewWidth,  imageViewHeight);
            fParams.gravity = Gravity.LEFT;
            fParams.leftMargin = (int)(10F*ratio);
            fParams.topMargin = starTopMargin;
            starAdd.setLayoutParams(fParams);
            //画像表示コンポーネントにプロパティとスタイルを設定
            starAdd.setImageBitmap(starAddImage);
            tableRow.addView(starAdd);

            //メンバー登録ボタン(★ON) 初期は非表示にしておく
            ImageView starComplete = new ImageView(getActivity());
            //★ON(表示切替)
            if(RootActivityImpl.languageCode.contains("en")) {
                starImage = BitmapFactory.decodeResource(resources, R.drawable.multi_list_star_on_en);
            }else{
                starImage = BitmapFactory.decodeResource(resources, R.drawable.multi_list_star_add_on);
            }
            //縮尺調整：アスペクト比一定
            if (rootActivity.getAccelX() != 1.0F) {
                float xSize = starImage.getWidth() * rootActivity.getAccelX();
                float ySize = starImage.getHeight() * rootActivity.getAccelX();
                starImage = CommonUtils.scaleBitmap(starImage, xSize, ySize);
            }
            imageViewWidth = starImage.getWidth();
            imageViewHeight = starImage.getHeight();

            fParams = new FrameLayout.LayoutParams(imageViewWidth,  imageViewHeight);
            fParams.gravity = Gravity.LEFT;
            fParams.leftMargin = (int)(10F*ratio);
            fParams.topMargin = starTopMargin;
            starComplete.setLayoutParams(fParams);
            //画像表示コンポーネントにプロパティとスタイルを設定
            starComplete.setImageBitmap(starImage);
            tableRow.addView(starComplete);
            // Initially only the add star shows; the block below switches to the completed star
            // when this shop is the stored favourite.
            starComplete.setVisibility(View.GONE);
            //★OFF表示
            starAdd.setVisibility(View.VISIBLE);
            // Only the text before the first comma is parsed as the id, so a stored "42,Shop"
            // matches the shop whose getId is 42, whatever the name contains.
            if(!favoriteValue.equals("")){
                String[] favoriteShopData = favoriteValue.split(",");
                int favoriteShop = Integer.valueOf(favoriteShopData[0]);
                if(favoriteShop == RootActivityImpl.shopListData.getShops().get(i).getId()){
                    starComplete.setVisibility(View.VISIBLE);
                    starAdd.setVisibility(View.GONE);
                }else{
                    starComplete.setVisibility(View.GONE);
                    starAdd.setVisibility(View.VISIBLE);
                }
            }

            //各行用の本文部分を構成
            LinearLayout layoutDef = new LinearLayout(getActivity());
            //テキストスタイル設定
            fParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,  FrameLayout.LayoutParams.WRAP_CONTENT);
            // The description block starts 61 scaled units down and 30 scaled units plus the
            // thumbnail width from the left, so it sits to the right of the thumbnail.
            fParams.topMargin = (int)(61F * ratio);
            fParams.leftMargin = (int)(30F * ratio + thumbWidth);
            layoutDef.setLayoutParams(fParams);
            layoutDef.setOrientation(LinearLayout.VERTICAL);
            //テキスト配置コンポーネントを作成し配置(説明文)
            TextView explain = new TextView(getActivity());
            // The description is 0.7 times getTouchX wide and cut to two lines; the address, phone
            // and holiday texts below use 0.6 because an icon sits before each.
            fParams = new FrameLayout.LayoutParams((int) ((double) rootActivity.getTouchX() * 0.7D),  FrameLayout.LayoutParams.WRAP_CONTENT);
            explain.setLayoutParams(fParams);
            //テキストスタイル設定
            explain.setEllipsize(TextUtils.TruncateAt.END);
            explain.setMaxLines(2);
            explain.setPadding(0, 0, (int)(15F * ratio), (int)(15F * ratio));
            explain.setTextColor(Color.parseColor("#9b9b9b"));
            explain.setTextSize((rootActivity.getAccelX() * 12.0F)/rootActivity.touchStartY);
            //テキスト設定
            explain.setText(RootActivityImpl.shopListData.getShops().get(i).getExplain());
            layoutDef.addView(explain);
            //新しい行を構成してレイアウトガイドを取得
            LinearLayout tableRowAddress = new LinearLayout(getActivity());
            fParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,  FrameLayout.LayoutParams.WRAP_CONTENT);
            tableRowAddress.setLayoutParams(fParams);
            tableRowAddress.setOrientation(LinearLayout.HORIZONTAL);
            //住所アイコン
            ImageView addressImage = new ImageView(getActivity());

            //住所アイコン初期化
            Bitmap addressBitmap = null;
            // The three row icons come from the getUrlCommon base, while the separator lines and
            // placeholder come from getUrlCommonCommon.
            String addressPath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "multi/multi_list_address.png";
            //PNGファイルパスをBitmapにデコード
            File addressFile = new File(addressPath);
            addressBitmap = BitmapFactory.decodeFile(addressFile.getAbsolutePath());
            //縮尺調整：アスペクト比一定
            if (rootActivity.getAccelX() != 1.0F) {
                float xSize = addressBitmap.getWidth() * rootActivity.getAccelX();
                float ySize = addressBitmap.getHeight() * rootActivity.getAccelX();
                addressBitmap = CommonUtils.scaleBitmap(addressBitmap, xSize, ySize);
            }
            imageViewWidth = addressBitmap.getWidth();
            imageViewHeight = addressBitmap.getHeight();

            FrameLayout.LayoutParams addressParams = new FrameLayout.LayoutParams(imageViewWidth, imageViewHeight);
            addressImage.setLayoutParams(addressParams);
            addressImage.setImageBitmap(addressBitmap);
            tableRowAddress.addView(addressImage);
            TextView address = new TextView(getActivity());
            fParams = new FrameLayout.LayoutParams((int) ((double) rootActivity.getTouchX() * 0.6D),  FrameLayout.LayoutParams.WRAP_CONTENT);
            address.setLayoutParams(fParams);
            //テキストスタイルを設定
            address.setEllipsize(TextUtils.TruncateAt.END);
            address.setMaxLines(2);
            address.setPadding((int)(15F * ratio), 0, (int)(15F * ratio), (int)(5F * ratio));
            address.setTextColor(Color.parseColor("#9b9b9b"));
            address.setTextSize((rootActivity.getAccelX() * 11.0F));
            // Adds 0.1 px and multiplies line height by 1.2 for the address's up to two lines.
            address.setLineSpacing(0.1F, 1.2F);
            //テキスト設定
            address.setText(RootActivityImpl.shopListData.getShops().get(i).getAddress());
            tableRowAddress.addView(address);
            layoutDef.addView(tableRowAddress);
            //さらに新しい行を構成してレイアウトガイドを取得
            LinearLayout tableRowPhone = new LinearLayout(getActivity());
            tableRowPhone.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,  FrameLayout.LayoutParams.WRAP_CONTENT));
            tableRowPhone.setOrientation(LinearLayout.HORIZONTAL);
            //電話アイコン
            ImageView telImageView = new ImageView(getActivity());
            //電話アイコン初期化
            Bitmap telBitmap = null;
            String telPath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "multi/multi_list_tel.png";
            //PNGファイルパスをBitmapにデコード
            File telFile = new File(telPath);
            telBitmap = BitmapFactory.decodeFile(telFile.getAbsolutePath());
            //縮尺調整：アスペクト比一定
            if (rootActivity.getAccelX() != 1.0F) {
                float xSize = telBitmap.getWidth() * rootActivity.getAccelX();
                float ySize = telBitmap.getHeight() * rootActivity.getAccelX();
                telBitmap = CommonUtils.scaleBitmap(telBitmap, xSize, ySize);
            }
            imageViewWidth = telBitmap.getWidth();
            imageViewHeight = telBitmap.getHeight();

            FrameLayout.LayoutParams telParams = new FrameLayout.LayoutParams(imageViewWidth, imageViewHeight);
            telImageView.setLayoutParams(telParams);
            telImageView.setImageBitmap(telBitmap);
            tableRowPhone.addView(telImageView);
            //テキスト配置コンポーネントを作成し配置(電話番号)
            TextView phone = new TextView(getActivity());
            fParams = new FrameLayout.LayoutParams((int) ((double) rootActivity.getTouchX() * 0.6D),  FrameLayout.LayoutParams.WRAP_CONTENT);
            phone.setLayoutParams(fParams);
            //テキストスタイルを設定
            phone.setEllipsize(TextUtils.TruncateAt.END);
            phone.setSingleLine();
            phone.setPadding((int)(15F * ratio), 0, (int)(15F * ratio), (int)(10F * ratio));
            phone.setTextColor(Color.parseColor("#9b9b9b"));
            phone.setTextSize((rootActivity.getAccelX() * 11.0F)/rootActivity.touchStartY);
            //テキスト設定
            phone.setText(RootActivityImpl.shopListData.getShops().get(i).getTel());
            tableRowPhone.addView(phone);
            layoutDef.addView(tableRowPhone);

            LinearLayout tableRowHoliday = new LinearLayout(getActivity());
            tableRowHoliday.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,  FrameLayout.LayoutParams.WRAP_CONTENT));
            tableRowHoliday.setOrientation(LinearLayout.HORIZONTAL);
            //定休日アイコン
            ImageView holidayImageView = new ImageView(getActivity());
            //定休日アイコン初期化
            Bitmap holidayBitmap = null;
            String holidayPath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "multi/multi_list_holiday.png";
            //PNGファイルパスをBitmapにデコード
            File holidayFile = new File(holidayPath);
            holidayBitmap = BitmapFactory.decodeFile(holidayFile.getAbsolutePath());
            //縮尺調整：アスペクト比一定
            if (rootActivity.getAccelX() != 1.0F) {
                float xSize = holidayBitmap.getWidth() * rootActivity.getAccelX() ;
                float ySize = holidayBitmap.getHeight() * rootActivity.getAccelX() ;
                holidayBitmap = CommonUtils.scaleBitmap(holidayBitmap, xSize, ySize);
            }
            imageViewWidth = holidayBitmap.getWidth();
            imageViewHeight = holidayBitmap.getHeight();

            FrameLayout.LayoutParams holidayParams = new FrameLayout.LayoutParams(imageViewWidth, imageViewHeight);
            holidayImageView.setLayoutParams(holidayParams);
            holidayImageView.setImageBitmap(holidayBitmap);
            tableRowHoliday.addView(holidayImageView);
            //テキスト配置コンポーネントを作成し配置(定休日)
            TextView holidayTextView = new TextView(getActivity());
            fParams = new FrameLayout.LayoutParams((int) ((double) rootActivity.getTouchX() * 0.6D),  FrameLayout.LayoutParams.WRAP_CONTENT);
            holidayTextView.setLayoutParams(fParams);
            //テキストスタイルを設定
            holidayTextView.setEllipsize(TextUtils.TruncateAt.END);
            holidayTextView.setSingleLine();
            holidayTextView.setPadding((int)(15F * ratio), 0, (int)(15F * ratio), (int)(10F * ratio));
            holidayTextView.setTextColor(Color.parseColor("#9b9b9b"));
            holidayTextView.setTextSize((rootActivity.getAccelX() * 11.0F)/rootActivity.touchStartY);
            //テキスト設定
            holidayTextView.setText(RootActivityImpl.shopListData.getShops().get(i).getHoliday());
            tableRowHoliday.addView(holidayTextView);
            layoutDef.addView(tableRowHoliday);
            // The description block holds four vertical entries in this order: description,
            // address, phone, holiday.
            tableRow.addView(layoutDef);
            
            //区切り線（下部）部品を作成
            String bunnerSeparatePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png";
            //PNGファイルパスをBitmapへデコード
            File separateFile = new File(bunnerSeparatePath);
            Bitmap separateBitmap = BitmapFactory.decodeFile(separateFile.getAbsolutePath());
            Bitmap resizeSeparateBitmap = null;
            if (rootActivity.getAccelX() != 1.0F) {
                float horizontalSize = rootActivity.getTouchX();
                float verticalSize = rootActivity.getAccelX() * (float)separateBitmap.getHeight();
                resizeSeparateBitmap = CommonUtils.scaleBitmap(separateBitmap, horizontalSize, verticalSize);
            } else {
                resizeSeparateBitmap = separateBitmap;
            }
            ImageView bottomSeparator = new ImageView(getActivity());
            bottomSeparator.setImageBitmap(resizeSeparateBitmap);
            bottomSeparator.setScaleType(ImageView.ScaleType.FIT_XY);
            fParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (3.0F * ratio));
            // The bottom line sits 170 scaled units plus the thumbnail height from the top, below
            // the stars.
            fParams.topMargin = (int)((170F*ratio) + thumbHeight);
            fParams.gravity = Gravity.TOP | Gravity.LEFT; // 上部
            bottomSeparator.setLayoutParams(fParams);
            tableRow.addView(bottomSeparator);
            //セパレート用ビュー
            View separateView = new View(getActivity());
            // This 10-unit-high view starts right after the 3-unit bottom line and uses the same
            // colour as the screen background, so it shows as a gap between rows.
            fParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (10.0F * ratio));
            fParams.topMargin = (int)((173F*ratio) + thumbHeight);
            separateView.setLayoutParams(fParams);
            separateView.setBackgroundColor(Color.parseColor("#f3f0ea"));
            tableRow.addView(separateView);
            //行のコンテナを登録
            addView(tableRow);
            //各行のタップリスナーを登録
            starAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    favoriteValue = SessionPrefs.getInstance(getContext()).getFavouriteShop();
                    if(favoriteValue.equals("")) {
                        int id = RootActivityImpl.shopListData.getShops().get(i).getId();
                        String shopName = RootActivityImpl.shopListData.getShops().get(i).getName();
                        // Stored as id, a comma and the name; the check above parses only the part
                        // before the first comma.
                        SessionPrefs.getInstance(getContext()).setFavouriteShop(id + "," + shopName);

                        starAdd.setVisibility(View.GONE);
                        starComplete.setVisibility(View.VISIBLE);
                    }else{
                        String alertMsg = resources.getString(R.string.set_max_text_shop_favorite);
                        showError(alertMsg);
                    }
                }
            });

            //メンバー登録済みの場合
            starComplete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    starComplete.setVisibility(View.GONE);
                    starAdd.setVisibility(View.VISIBLE);
                    SessionPrefs.getInstance(getContext()).setFavouriteShop("");
                }
            });

            // The row background is white, while the spacer view paints its own background colour.
            this.setBackgroundColor(Color.WHITE);

            return this;
        }
        @Override
        public void onImageReady(Bitmap bitmap, String type) {
            if(type.equals("maintenance")){
                listener.sendEvent(tag, "maintenance", null);
                return;
            }
            //画像データがない
            if(bitmap == null){
                return;
            }
            //スケーリング対象の画像をセット
            this.bitmap = bitmap;
            //別スレッドから処理するためのオブジェクトを生成し、スレッドを起動
            new Thread(this).start();
        }
        @Override
        public void run(){
            try {
                //表示幅（画面幅の0.281倍）
                float targetWidth = (int) ((double) rootActivity.getTouchX() * 0.281);
                float ratio = 0f;
                //縮尺調整：アスペクト比一定
                ratio = Math.min( targetWidth / bitmap.getWidth(), targetWidth / bitmap.getHeight() );
                //比率が0でなければリサイズする
                if(ratio != 0){
                    //比率を設定し、リサイズする
                    bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * ratio, bitmap.getHeight() * ratio);
                }
                //UIスレッド以外からの更新
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // The scaled bitmap is set on the main thread, because views cannot be updated
                // from this worker thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != imageView) {
                            //画像表示コンポーネントにプロパティとスタイルを設定
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            } catch (Exception e) {
            }
        }
    };
}
