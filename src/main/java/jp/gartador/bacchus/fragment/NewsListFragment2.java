/*
 * Shows the items of one category as a paged table of eight rows per page, with a category title
 * bar at the top and a footer holding back and next buttons and a range label. onCreateView
 * inflates the root layout once and starts a thread that waits 400 ms and then posts buildView to
 * the main thread. buildView creates the header, table and footer, and calls loadItems, which
 * takes the category's items from RootActivityImpl.itemCatalog and renders page 0. The buttons
 * move pageIndex, after which renderPage rebuilds the rows and updateControls refreshes the label
 * and the button images. Each row is a NewsItemRow that loads its thumbnail through its own
 * PalletImageManager, scales it on a worker thread and posts it back, and the shared paused flag
 * makes late image callbacks do nothing after onPause.
 */
package jp.gartador.bacchus.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import jp.gartador.bacchus.model.CartItem;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

/** お知らせ一覧フラグメント（ページネーション形式）。 */
public class NewsListFragment2 extends AbstractCommonFragment implements Runnable{

    /**
     * Host activity, set in onCreate; it supplies the getTouchX, getTouchY, getAccelX and
     * getAccelY sizing values, the app settings, the bottom menu and the progress display.
     */
    RootActivityImpl	activity;
    Resources           resources;
    RelativeLayout      rootLayout;
    FrameLayout         newsFrame;
    TableLayout         table;
    TextView			pageInfo;
    ImageButton			backButton;
    ImageButton			nextButton;
    private final int noId = -1;
    private final int noIndex = -1;
    /**
     * Items of the current category, set by loadItems and read by the rows by absolute index; null
     * after onDestroy.
     */
    ArrayList<CartItem.MenuItem2>               items;

    /**
     * Read by the rows' image callbacks, which can arrive after the fragment pauses; true from
     * onPause until the next onStart or onResume.
     */
    boolean				paused = 	false;
    /**
     * Zero-based page number, with eight items per page.
     */
    int				pageIndex = 0;

    // カテゴリアイテム
    int							categoryId = 0;
    String						categoryName = "";
    /**
     * 10 dp converted to pixels in onCreate, used for row and header margins.
     */
    int							padding;

    /**
     * One table row for one item: a thumbnail, a text column and, for items with detail, an arrow.
     * The row is also the image callback and the Runnable that scales the downloaded thumbnail. A
     * new instance is made for each row on every render, so its loader, imageView and thumbnail
     * belong to that row alone.
     */
    public class NewsItemRow extends TableRow implements Runnable, PalletImageManager.ImageCallback{
        ImageView			imageView;
        PalletImageManager  imageLoader;
        Bitmap                thumbnail;

        /**
         * Each row has its own loader whose callback is this row, so a finished load updates only
         * this row's imageView.
         */
        public NewsItemRow(Context context){
            super(context);
            imageLoader     = new PalletImageManager(getActivity());
            imageLoader.setCallback(this);
        }

        /**
         * Builds the children for items.get(position) and returns this row. position is the
         * absolute index in items, not the index within the page, so it must be within the list.
         * Calling it twice on one row would add a second set of children.
         */
        private TableRow bindItem(final int position) {
            Bitmap bitmap;
            final CartItem.MenuItem2 item = items.get(position);
            //画像の設定
            imageView               = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            final String imageUrl;
            // Thumbnail side in pixels, 28.1% of getTouchX() truncated to int; run() repeats the
            // formula so the scaled image fits this box. For example, 1080 gives 303.
            int listThumb	=   (int)(activity.getTouchX() * 0.281);
            // A positive image id is fetched asynchronously and the result arrives later in
            // onImageReady, so imageView stays empty until then. An id of 0 or below gets the
            // bundled placeholder, scaled to the listThumb square unless getAccelX() is exactly 1.
            if (item.getImageId() > 0){
                imageUrl =  String.valueOf(item.getImageId());
                imageLoader.loadImage(getActivity(), "id=" + imageUrl, imageUrl);
            }else{
                bitmap = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_no_img.png").getAbsolutePath());
                if (activity.getAccelX() != 1) {
                    bitmap = CommonUtils.scaleBitmap(bitmap, listThumb, listThumb);
                }
                imageView.setImageBitmap(bitmap);
            }

            //テキストの設定
            LinearLayout textColumn;
            textColumn = createTextColumn(position);		//タイトル、説明、電話番号
            LayoutParams imageParams
                    =   new LayoutParams(listThumb, listThumb);
            // The image has full padding on the left, top and bottom but half on the right. The
            // text column adds another half on its left, so the gap between the two is one
            // padding.
            imageParams.setMargins(padding	, padding	, padding	/ 2	, padding);
            this.addView(imageView	, imageParams);

            // The text column is 53% of getTouchX() wide and fills the row height.
            LayoutParams textParams	=   new LayoutParams((int)(activity.getTouchX()*0.53)
                    , LayoutParams.MATCH_PARENT);
            textParams.setMargins(padding	/ 2	, padding	/ 2	, 0			, padding / 2);
            this.addView(textColumn, textParams);

            //画像の設定
            if (item.hasDetail()) {
                bitmap = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_next_disabled.png").getAbsolutePath());
                if (activity.getAccelX() != 1) {
                    bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * activity.getAccelX(), bitmap.getHeight() * activity.getAccelX());
                }
                ImageView image1 = new ImageView(getActivity());
                image1.setImageBitmap(bitmap);
                LayoutParams arrowParams = new LayoutParams(bitmap.getWidth(), bitmap.getHeight());
                arrowParams.rightMargin = (int)(activity.getTouchX() * 0.03);
                arrowParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                this.addView(image1, arrowParams);
            }

            // Backgrounds alternate by absolute index: even is white, odd is gray. Every page
            // starts at a multiple of 8, so each page begins with a white row. setBackground is
            // used from Jelly Bean on, and setBackgroundDrawable before it.
            if (position % 2 == 0){
                bitmap = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_bg_white.png").getAbsolutePath());
                BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    this.setBackground(drawable);
                }else{
                    this.setBackgroundDrawable(drawable);
                }
            }else{
                bitmap = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_bg_gray.png").getAbsolutePath());
                BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    this.setBackground(drawable);
                }else{
                    this.setBackgroundDrawable(drawable);
                }
            }

            // Only items with detail are clickable. A click sends the item's id and the fragment's
            // categoryId to listener.logEvent as a move_menu_detail event, and nothing else
            // happens in this method.
            if (item.hasDetail()) {
                // タップ後に詳細画面へ遷移
                final int menuId = item.getId();
                this.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //項目選択時の動作
                        Bundle bundle = new Bundle();
                        bundle.putInt("MENU_ID", menuId);
                        bundle.putInt("CATEGORY_ID", categoryId);
                        listener.logEvent(tag, "move_menu_detail", bundle);
                    }
                });
            }
            return this;
        }

        /**
         *
         * タイトル
         * 説明
         * 電話番号（設定が有効で番号がある場合）
         *
         * を含むテキストカラムを生成し返します。
         * */
        private LinearLayout createTextColumn(final int position) {
            final CartItem.MenuItem2 item = items.get(position);
            // verticalZoom is getAccelY() times getAccelX() and scales the top margins; 1.5 and
            // 2.0 give 3.0, so each 10f margin becomes 30 pixels.
            float verticalZoom		= 	activity.getAccelY() * activity.getAccelX();
            LinearLayout linearlayout	=   new LinearLayout(getActivity());
            linearlayout.setOrientation(LinearLayout.VERTICAL);

            //タイトルの設定
            final TextView itemNameView	=   new TextView(getActivity());
            // Sizes are truncated to int before being set, so a getAccelX() of 1.5 gives 18 for
            // the title and 15 for the description.
            itemNameView.setTextSize((int)(activity.getAccelX() * 12f));
            itemNameView.setTypeface(null	, Typeface.BOLD);
            itemNameView.setTextColor(Color.rgb(64, 64, 64));
            // The listener removes itself first, so ellipsizing runs once, after the first layout
            // pass when the view has a width. The title is cut to 3 lines with an ellipsis at the
            // end.
            itemNameView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    itemNameView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    CommonUtils.ellipsizeLines(itemNameView	, 3
                            , TextUtils.TruncateAt.END);
                }
            });
            itemNameView.setText(item.getTitle());

            LinearLayout.LayoutParams layoutParams	=   new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin	=   (int)(verticalZoom * 10f);
            itemNameView.setLayoutParams(layoutParams);
            linearlayout.addView(itemNameView);
            itemNameView.invalidate();

            //説明の設定
            final TextView  itemDescView	=   new TextView(getActivity());
            itemDescView.setTextSize((int)(activity.getAccelX() * 10f));
            itemDescView.setTextColor(Color.rgb(93, 93, 93));
            // Same one-shot pattern as the title, limited to 2 lines.
            itemDescView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    itemDescView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    CommonUtils.ellipsizeLines(itemDescView	, 2
                            , TextUtils.TruncateAt.END);
                }
            });
            itemDescView.setText(item.getDescription());

            layoutParams	=   new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin	=   (int)(verticalZoom * 10f);
            itemDescView.setLayoutParams(layoutParams);
            linearlayout.addView(itemDescView);

            String[] telNumbers = null;
            // getTel() must not be null. Only the first comma-separated number is shown, so "A,B"
            // shows A. An empty string splits into one empty element, which the telNumbers[0]
            // check below rejects; the length test alone would not hide the phone line.
            telNumbers = item.getTel().split(",");

            // The phone line appears only when the app setting allows it and a non-empty first
            // number exists.
            if (activity.appSettings.isMenuPhoneEnabled() && telNumbers.length != 0 && !telNumbers[0].equals("")) {
            LinearLayout phoneLayout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams line3Params;
            phoneLayout.setOrientation(LinearLayout.HORIZONTAL);
            line3Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            line3Params.topMargin = (int)(verticalZoom * 10f);
            phoneLayout.setLayoutParams(line3Params);
            // The icon comes from the same common directory and is scaled by getAccelX() like the
            // other images.
            Bitmap phoneImage = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(getContext()).getUrlCommonCommon() + "menu/menu-list_tel.png").getAbsolutePath());
            if (activity.getAccelX() != 1) {
                phoneImage = CommonUtils.scaleBitmap(phoneImage, phoneImage.getWidth() * activity.getAccelX(), phoneImage.getHeight() * activity.getAccelX());
            }
            ImageView phone_icon = new ImageView(getActivity());
            phone_icon.setImageBitmap(phoneImage);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The icon's top margin is 0.8% of getTouchX().
            iconParams.topMargin = (int)(activity.getTouchX() * 0.008);
            phone_icon.setLayoutParams(iconParams);
            phoneLayout.addView(phone_icon);
            final String phone = telNumbers[0];

            TextView phoneNum = new TextView(getActivity());
            phoneNum.setText(" " + phone);
            phoneNum.setTextColor(Color.rgb(64, 64, 64));
            phoneLayout.addView(phoneNum);

            // Tapping anywhere on the phone line asks the activity to confirm a call to the first
            // number.
            phoneLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!phone.equals("")){
                        activity.showCallConfirm(phone);
                    }
                }
            });
            linearlayout.addView(phoneLayout);
        }

            return linearlayout;
        }

        /**
         * Called by PalletImageManager when a load ends. An id of "maintenance" sends a
         * maintenance event through the listener and stops. A null bitmap is ignored and the image
         * stays empty, and after onPause the bitmap is dropped. Otherwise the bitmap is kept in
         * thumbnail and run() is started on a new thread to scale it.
         */
        @Override
        public void onImageReady(Bitmap bitmap, String imageId){
            if (imageId.equals("maintenance")){
                listener.sendEvent(tag, "maintenance", null);
                return;
            }

            if (bitmap == null){
                return;
            }

            //画面遷移後であるなら何もしない
            if (paused){
                return;
            }

            this.thumbnail = bitmap;
            //画像の処理は別スレッドで実行
            new Thread(this).start();
        }

        /**
         * The cleanup sits in finally, so it runs even if super.finalize throws. The loader stops
         * calling this row, the image view loses its background and bitmap, and the thumbnail is
         * recycled.
         */
        @Override
        protected void finalize() throws Throwable{
            try{
                super.finalize();
            }finally{
                imageLoader.setCallback(null);

                if (imageView != null){
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                        imageView.setBackgroundDrawable(null);
                    }else{
                        imageView.setBackground(null);
                    }
                    imageView.setImageBitmap(null);
                    imageView = null;
                }

                if (thumbnail != null){
                    thumbnail.recycle();
                    thumbnail = null;
                }
            }
        }

        /**
         * 取得した画像をサムネイル枠に収まるよう縮小し、メインスレッドで反映する
         */
        @Override
        public void run(){

            // onImageReady sets thumbnail before this thread starts, and listThumb repeats
            // bindItem's formula. fitZoom is the smaller ratio, so the whole image fits in the
            // square. For example, a 400 by 300 bitmap with listThumb 200 gives 0.5 and 0.667, so
            // 0.5 is used and the result is 200 by 150.
            try{
                int listThumb = (int)(activity.getTouchX() * 0.281);
                float widthZoom     =   (float)listThumb / thumbnail.getWidth();
                float heightZoom    =   (float)listThumb / thumbnail.getHeight();
                float fitZoom        =   Math.min(widthZoom, heightZoom);

                // fitZoom is 0 only when listThumb is 0, and scaling to zero size is then skipped.
                if (fitZoom != 0){
                    thumbnail = CommonUtils.scaleBitmap(thumbnail
                            , thumbnail.getWidth() * fitZoom
                            , thumbnail.getHeight() * fitZoom);
                }

                // Views may only be changed on the main thread, so the result is posted to the
                // main looper. imageView is checked because finalize sets it to null.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (imageView != null){
                            imageView.setImageBitmap(thumbnail);
                        }
                    }
                });
            }catch (Exception e1){
            }
        }
    }

    /**
     * Gives each row MATCH_PARENT width and height inside the TableLayout.
     */
    private TableLayout.LayoutParams createRowParams(int height_	, int vAlign_) {
        return new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * 対応しているレイアウトの組み立て
     * 画面の大きさを基にレイアウトを行う
     * */
    private void buildView() {
        // MainLayout
        ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        // The table goes into news_frame inside scrollView1, so the rows scroll, while the header
        // and footer added directly to rootLayout stay in place.
        newsFrame = (FrameLayout) scrollView.findViewById(R.id.news_frame);
        // allZoom is used only for the page label's bottom margin: 30 times getAccelY() times
        // getAccelX().
        float allZoom		    =   activity.getAccelY() * activity.getAccelX();

        // メイン一覧のレイアウトを追加
        table = new TableLayout(getActivity());

        //カテゴリ名
        TextView categoryNameTextView = new TextView(getActivity());
        RelativeLayout.LayoutParams layoutParams;
        // The header is 10% of getTouchY() tall. The table's top margin below uses the same value,
        // so the first row starts under the header.
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(activity.getTouchY() * 0.1));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        categoryNameTextView.setLayoutParams(layoutParams);
        categoryNameTextView.setPadding(padding, padding, padding / 2, padding);
        categoryNameTextView.setTextSize((int)(activity.getAccelX() * 15f));
        categoryNameTextView.setTypeface(null, Typeface.BOLD);
        categoryNameTextView.setGravity(Gravity.CENTER_VERTICAL);
        // One-shot ellipsizing to 2 lines, as in the row text.
        categoryNameTextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                categoryNameTextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                CommonUtils.ellipsizeLines(categoryNameTextView	, 2
                        , TextUtils.TruncateAt.END);
            }
        });
        categoryNameTextView.setBackgroundColor(Color.parseColor("#1C0303"));
        categoryNameTextView.setText(categoryName);

        rootLayout.addView(categoryNameTextView);
        categoryNameTextView.invalidate();

        // Placeholder views give loadItems, which ends in updateControls, a label and buttons to
        // write to. They are never attached; they are replaced below by the views that are added
        // to rootLayout, and updateControls then runs again.
        pageInfo = new TextView(getActivity());
        backButton = new ImageButton(getActivity());
        nextButton = new ImageButton(getActivity());

        // This must follow the creation of table, since renderPage fills it.
        loadItems();

        //個数表示、前へ、次へ
        //フッター画像の設定
        Bitmap newsFooterBitmap = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_footer_bg.png").getAbsolutePath());
        if (activity.getAccelX() != 1) {
            newsFooterBitmap = CommonUtils.scaleBitmap(newsFooterBitmap, newsFooterBitmap.getWidth() * activity.getAccelX(), newsFooterBitmap.getHeight() * activity.getAccelX());
        }
        // スクロール用
        FrameLayout.LayoutParams tableLayoutParams;
        tableLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tableLayoutParams.gravity = Gravity.TOP;
        tableLayoutParams.topMargin = (int)(activity.getTouchY() * 0.1);
        // The bottom margin equals the footer bitmap's height, so the last row can scroll clear of
        // the footer that overlays the bottom.
        tableLayoutParams.bottomMargin = newsFooterBitmap.getHeight();
        table.setLayoutParams(tableLayoutParams);
        newsFrame.addView(table);

        //フッター画像の表示
        ImageView newsFooterView = new ImageView(getActivity());
        newsFooterView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        newsFooterView.setImageBitmap(newsFooterBitmap);
        RelativeLayout.LayoutParams newsfooterLayoutParams;
        newsfooterLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        newsfooterLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        newsFooterView.setLayoutParams(newsfooterLayoutParams);
        rootLayout.addView(newsFooterView);

        //画像の設定①
        final Bitmap buttonbitmap_back;
        // These are only starting images for the back and next buttons; updateControls at the end
        // puts in the enabled or disabled variant for the current page.
        buttonbitmap_back = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_back.png").getAbsolutePath());
        Bitmap buttonback;
        if (activity.getAccelX() != 1) {
            buttonback = CommonUtils.scaleBitmap(buttonbitmap_back, buttonbitmap_back.getWidth() * activity.getAccelX(), buttonbitmap_back.getHeight() * activity.getAccelX());
        } else {
            buttonback = buttonbitmap_back;
        }

        backButton = new ImageButton(getActivity());
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            backButton.setBackgroundDrawable(null);
        }else{
            backButton.setBackground(null);
        }
        backButton.setImageBitmap(buttonback);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreviousPage();
            }
        });

        RelativeLayout.LayoutParams backLayoutParams;
        backLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        backLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        backLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backButton.setLayoutParams(backLayoutParams);
        rootLayout.addView(backButton);

        pageInfo = new TextView(getActivity());
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            pageInfo.setBackgroundDrawable(null);
        }else{
            pageInfo.setBackground(null);
        }
        pageInfo.setTextColor(Color.BLACK);
        pageInfo.setTextSize((int)(activity.getAccelX() * 15f));
        pageInfo.setGravity(Gravity.CENTER);
        // Placeholder text, replaced by updateControls at the end of this method.
        pageInfo.setText("text");
        //レイアウト設定
        RelativeLayout.LayoutParams pageLayoutParams;
        pageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        pageLayoutParams.setMargins(0,0,0,(int)(allZoom * 30f));
        pageInfo.setLayoutParams(pageLayoutParams);
        rootLayout.addView(pageInfo);

        //画像の設定②
        final Bitmap buttonbitmap_next;
        buttonbitmap_next = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_next_disabled.png").getAbsolutePath());
        Bitmap buttonnext;
        if (activity.getAccelX() != 1) {
            buttonnext = CommonUtils.scaleBitmap(buttonbitmap_next, buttonbitmap_next.getWidth() * activity.getAccelX(), buttonbitmap_next.getHeight() * activity.getAccelX());
        } else {
            buttonnext = buttonbitmap_next;
        }
        nextButton = new ImageButton(getActivity());
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            nextButton.setBackgroundDrawable(null);
        }else{
            nextButton.setBackground(null);
        }
        nextButton.setImageBitmap(buttonnext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextPage();
            }
        });

        RelativeLayout.LayoutParams nextLayoutParams;
        nextLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        nextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        nextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        nextButton.setLayoutParams(nextLayoutParams);
        rootLayout.addView(nextButton);

        // Runs again on the attached label and buttons, because the earlier call inside loadItems
        // updated only the placeholders.
        updateControls();
    }

    /**
     * 一覧データの読み込みと表示
     *
     * */
    private void loadItems(){

        //表示リストを一度クリア
        items   =   null;
        // Items come from the shared catalog for this fragment's categoryId; renderPage and
        // updateControls then expect items to be non-null. Reloading always goes back to the first
        // page.
        items	=   RootActivityImpl.itemCatalog.getItemsByCategory(this.categoryId);
        this.pageIndex   = 0;
        renderPage();
        updateControls();
    }

    /**
     * 前へボタン押下
     * */
    private void showPreviousPage(){
        // On the first page pageIndex stays 0, but the page is still rendered again.
        if (pageIndex > 0){
            pageIndex--;
        }
        renderPage();
        updateControls();
    }

    /**
     * 次へボタン押下
     * */
    private void showNextPage(){
        //ページ数を更新
        int startIndex  =   pageIndex * 8 + 1;
        // Advances only when a later page has at least one item. With 20 items, page 0 gives
        // 1+8=9, which is not above 20, so it moves on; page 1 gives 17 and moves on; page 2 gives
        // 25 and returns without rendering. With exactly 8 items, 9 is above 8, so page 0 stays.
        int maxSize = items.size();
        if (startIndex + 8 > maxSize){
            return;
        }

        if (startIndex < maxSize){
            pageIndex++;
        }
        renderPage();
        updateControls();
    }
    /**
     * テーブルの書き換え
     * */
    private void renderPage(){

        //行をクリアし、表示処理の実行
        table.removeAllViews();

        //メモリの解放を促す
        System.gc();
        // startIndex and endIndex are 1-based and inclusive. endIndex is capped at the list size
        // and startIndex at endIndex, so an empty list gives 0 and 0.
        int startIndex  =   pageIndex * 8 + 1;
        int endIndex    =   pageIndex * 8 + 8;
        int maxSize = items.size();
        if (endIndex > maxSize){
            endIndex = maxSize;
        }
        if (startIndex > endIndex){
            startIndex = endIndex;
        }

        // rowCount gains one whenever startIndex is not 0 and is then offset by pageIndex*8. For
        // any page reached through the buttons it therefore equals endIndex, and the loop visits
        // zero-based indices startIndex-1 to endIndex-1. With 20 items on page 2: 17 and 20 give
        // 3+1+16=20, so indices 16 to 19 make four rows. With an empty list rowCount stays 0, and
        // the only index is -1, which is skipped.
        int rowCount    =   endIndex - startIndex;
        if (endIndex == startIndex && startIndex != 0){
            rowCount++;
        }else if (startIndex != 0){
            rowCount++;
        }
        rowCount	=   rowCount +	pageIndex * 8;

        for (int i = startIndex - 1; i < rowCount; i++) {
            if (i >= 0){
                NewsItemRow newsItemRow	=   new NewsItemRow(getActivity());
                // Each render makes a new row for each item, after the old rows were removed
                // above.
                table.addView(newsItemRow.bindItem(i), createRowParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
            }
        }
        table.invalidate();
    }

    /*
      * 前へボタン・次へボタンの制御
      * */
    private void updateControls(){
        int startIndex  =   pageIndex * 8 + 1;//表示開始位置
        int endIndex    =   pageIndex * 8 + 8;//表示終了位置
        int maxSize = items.size();
        if (endIndex > maxSize){
            endIndex = maxSize;
        }
        if (startIndex > endIndex){
            startIndex = endIndex;
        }

        // The label reads start～end, then the total between the two unit strings in full-width
        // brackets. 20 items on page 2 give 17～20 with 20 as the total, and an empty list gives
        // 0～0 with 0.
        String preText = resources.getString(R.string.table_unit_before);
        String postText = resources.getString(R.string.table_unit_after);

        String statusText = String.valueOf(startIndex)
                + "～"
                + String.valueOf(endIndex)
                + "（"
                + preText
                + " "
                + String.valueOf(maxSize)
                + " "
                + postText
                + "）";

        pageInfo.setText(statusText);

        String imagefilePath;
        Bitmap buttonBitmap;

        //1ページ目選択時
        if (pageIndex == 0) {
            //画像の設定
            imagefilePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_back_disabled.png";
            //ボタン有効性設定
            backButton.setEnabled(false);
        } else {
            //画像の設定
            imagefilePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_back.png";
            //ボタン有効性設定
            backButton.setEnabled(true);
        }
        // Back is disabled only on the first page, with the matching image. The bitmap is scaled
        // by getAccelX() unless that is exactly 1.
        buttonBitmap = BitmapFactory.decodeFile(new File(imagefilePath).getAbsolutePath());

        Bitmap scaledButtonBitmap = buttonBitmap;
        if (activity.getAccelX() != 1) {
            scaledButtonBitmap = CommonUtils.scaleBitmap(buttonBitmap, buttonBitmap.getWidth() * activity.getAccelX(), buttonBitmap.getHeight() * activity.getAccelX());
        }
        backButton.setImageBitmap(scaledButtonBitmap);


        //最終ページ選択時
        if (endIndex == maxSize) {
            //画像の設定
            imagefilePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_next_disabled.png";
            //ボタン有効性設定
            nextButton.setEnabled(false);
        } else {
            //画像の設定
            imagefilePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_next.png";
            //ボタン有効性設定
            nextButton.setEnabled(true);
        }

        // Next is disabled once the page reaches the last item. This also covers an empty list,
        // where 0 equals 0, and exactly 8 items on page 0.
        buttonBitmap = BitmapFactory.decodeFile(new File(imagefilePath).getAbsolutePath());
        scaledButtonBitmap = buttonBitmap;
        if (activity.getAccelX() != 1) {
            scaledButtonBitmap = CommonUtils.scaleBitmap(buttonBitmap, buttonBitmap.getWidth() * activity.getAccelX(), buttonBitmap.getHeight() * activity.getAccelX());
        }
        nextButton.setImageBitmap(scaledButtonBitmap);

    }

    /**
     * Runs before onCreateView and sets the state that buildView and the rows need: activity,
     * resources, the category from the arguments (which must be present) and padding. padding is
     * 10 dp in pixels, for example 20 at a density of 2.0. The progress shown here is hidden by
     * run() once the view is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag			=   "MenuFragment";
        activity	=   (RootActivityImpl) getActivity();
        activity.clearBackFlag();
        resources   =   getActivity().getResources();
        //進捗表示
        activity.showProgress(true);
        Bundle bundle	=   getArguments();
        categoryId =    bundle.getInt("CATEGORY_ID");
        categoryName =    bundle.getString("CATEGORY_NAME");
        padding     =   (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getActivity().getResources().getDisplayMetrics());
    }

    /**
     * Builds the layout only once per fragment instance. If rootLayout already exists, it is
     * detached from its previous parent, because Android rejects adding a view that already has
     * one, and it is returned without being rebuilt.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {

        //二重描画対策
        if (rootLayout != null) {
            //メインレイアウトがすでに設定されていれば、そのまま返却
            //一旦親にぶら下がっている場合は、親にから削除
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }
        //二重描画対策 終了

        //画面全体のレイアウト設定
        if (rootLayout == null) {
            rootLayout  =   (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_news, null);
            rootLayout.setBackgroundColor(Color.WHITE);
            // Content is not built here. run() waits and then calls buildView on the main thread,
            // so the inflated layout first appears empty.
            new Thread(this).start();
        }
        return rootLayout;
    }

    /**
     * Setting rootLayout to null also makes a still-pending build from run() return early.
     */
    @Override
    public void onDestroy(){

        if (items != null){
            items = null;
        }

        if (rootLayout != null){
            rootLayout.removeAllViews();
            rootLayout = null;
        }

        System.gc();
        super.onDestroy();
    }

    /**
     * While paused is set, onImageReady calls that arrive late drop their bitmaps.
     */
    @Override
    public void onPause(){
        super.onPause();
        paused  =   true;
    }

    /**
     * leftNavigation and rightNavigation are inherited fields. A value of 0 or more is passed as
     * the side icon and action for slot 0 (left) or 1 (right); otherwise the fixed left 1 and
     * right 2 icons and actions are used. The footer fragment is hidden while this list is shown.
     */
    @Override
    public void onResume(){
        super.onResume();
        paused  =   false;
        if (activity != null){
            activity.clearBackFlag();
            if (activity.bottomMenuFragment != null) {
                //タブの表示更新
                if (leftNavigation >= 0) {
                    activity.bottomMenuFragment.setSideIcon(leftNavigation, 0);
                    activity.bottomMenuFragment.setSideAction(leftNavigation, 0);
                } else {
                    activity.bottomMenuFragment.setLeftIcon(1);
                    activity.bottomMenuFragment.setLeftAction(1);
                }
                if (rightNavigation >= 0) {
                    activity.bottomMenuFragment.setSideIcon(rightNavigation, 1);
                    activity.bottomMenuFragment.setSideAction(rightNavigation, 1);
                } else {
                    activity.bottomMenuFragment.setRightIcon(2);
                    activity.bottomMenuFragment.setRightAction(2);
                }
            }
            if(activity.footerFragment!=null){
                activity.setFooterFragmentVisible(false);
            }
        }
    }

    /**
     * Clears paused as well, so images can be applied once the fragment is started, even before
     * onResume.
     */
    @Override
    public void onStart(){
        super.onStart();
        paused  =   false;
    }

    /**
     * 400ミリ秒待機後、メインスレッドで画面を組み立てる
     */
    @Override
    public void run(){
        // Runs on the thread started by onCreateView. The posted block checks rootLayout and
        // getActivity() again, because the fragment may be destroyed or detached during the wait.
        // Any exception, including an interrupt during the sleep, is swallowed; buildView is then
        // never posted and the progress display stays on.
        try{
            Thread.sleep(400);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (rootLayout == null || getActivity() == null) {
                        return;
                    }
                    buildView();
                    // The progress shown in onCreate is hidden only after the view is built.
                    activity.showProgress(false);
                    //画面名の送信
                    activity.trackScreen(getActivity().getString(R.string.ga_menu));
                    if (activity != null && activity.bottomMenuFragment != null) {
                        activity.setHeaderVisible(true);
                    }
                }
            });
        }catch (Exception e){
        }
    }

}
