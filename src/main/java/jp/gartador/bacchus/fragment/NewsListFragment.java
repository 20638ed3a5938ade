/*
 * Shows the item catalog's categories as a paged table of ten rows per page, with a fixed footer
 * that holds previous and next buttons and a "start～end (total)" label. onCreateView inflates the
 * layout and keeps it for reuse, then starts a worker thread that waits 400 ms and posts initViews
 * to the main thread. initViews builds the table and footer controls. After that,
 * resetToFirstPage, goNextPage and goPrevPage each change pageIndex and then call rebuildRows and
 * updatePageControls to redraw. Each CategoryRow loads its own thumbnail, scales it off the main
 * thread and posts it back, and a tap on a row reports the category index and name to the
 * fragment's listener.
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

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * メニュー画面メニューカテゴリーフラグメント
 *
 */
public class NewsListFragment extends AbstractCommonFragment implements Runnable {

    /**
     * 親アクティビティ
     */
    RootActivityImpl activity;
    /**
     * Set in onCreate; updatePageControls reads the two unit strings for the page label from it.
     */
    Resources resources;
    TableLayout newsTable;
    ImageButton prevButton;
    ImageButton nextButton;
    TextView pageInfoText;

    /**
     * Frame inside scrollView1 that holds newsTable; the footer controls are added to menuLayout
     * itself, outside the scroll view.
     */
    FrameLayout newsFrame;

    /**
     * Inflated root view, reused by later onCreateView calls and set to null in onDestroy; a null
     * value also makes the delayed initialisation skip its work.
     */
    RelativeLayout menuLayout;

    private final int unsetId = -1;
    private final int unsetIndex = -1;

    /**
     * Read by CategoryRow.onImageReady to drop thumbnails that arrive while the fragment is
     * paused.
     */
    boolean paused = false;
    /**
     * Zero-based page number; page n covers catalog positions n*10 to n*10+9.
     */
    int pageIndex = 0;
    /*
     * 選択カテゴリーID
     */
    int selectedCategoryId = 0;
    /**
     * Screen name sent to trackFirebaseScreen when onCreateView inflates a new layout, but not
     * when it returns the cached one.
     */
    private String menuTitle = "メニュー";

    /**
     * Row params fill the parent in both directions, whatever width and height are passed in.
     */
    private TableLayout.LayoutParams createTableParams(int width, int height) {
        return new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
    }

    /**
     * フラグメントに表示する部品の初期化
     */
    private void initViews() {
        //メニューレイアウトを取得する
        newsFrame = (FrameLayout) ((ScrollView) menuLayout.findViewById(R.id.scrollView1)).findViewById(R.id.news_frame);
        // Product of the two accel factors; used only for the page label's bottom margin.
        float adjustScaling = this.activity.getAccelY();
        adjustScaling *= this.activity.getAccelX();
        // These three controls must exist before resetToFirstPage, because it ends in
        // updatePageControls, which sets their text, images and enabled state. Later lines replace
        // them with the instances actually added to menuLayout.
        pageInfoText = new TextView(getActivity());
        prevButton = new ImageButton(getActivity());
        nextButton = new ImageButton(getActivity());

        // Footer background image from the common asset folder, scaled by accelX whenever that
        // factor is not exactly 1.
        Bitmap footerBitmap = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_footer_bg.png").getAbsolutePath());
        if (activity.getAccelX() != 1.0f) {
            footerBitmap = CommonUtils.scaleBitmap(footerBitmap, footerBitmap.getWidth() * activity.getAccelX(), footerBitmap.getHeight() * activity.getAccelX());
        }

        FrameLayout.LayoutParams alp = null;
        alp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        alp.gravity = Gravity.TOP;
        // Bottom margin equal to the footer image height, so the last row can scroll clear of the
        // footer that overlays the bottom of menuLayout.
        alp.bottomMargin = footerBitmap.getHeight();

        newsTable = new TableLayout(getActivity());
        newsTable.setLayoutParams(alp);


        // Fills the table with the first page before it is attached to newsFrame.
        resetToFirstPage();
        newsFrame.addView(newsTable);

        ImageView footerBackground = new ImageView(getActivity());
        footerBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
        footerBackground.setImageBitmap(footerBitmap);

        RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        blp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        footerBackground.setLayoutParams(blp);
        menuLayout.addView(footerBackground);

        // The enabled-style back image is set first; the updatePageControls call at the end swaps
        // in the disabled image while pageIndex is 0.
        String backPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_back.png";
        File backFile = new File(backPath);
        Bitmap backBitmap = BitmapFactory.decodeFile(backFile.getAbsolutePath());
        if(activity.getAccelX() != 1.0f) {
            backBitmap = CommonUtils.scaleBitmap(backBitmap, backBitmap.getWidth() * activity.getAccelX(), backBitmap.getHeight() * activity.getAccelX());
        }
        prevButton = new ImageButton(getActivity());
        prevButton.setBackground(null);
        prevButton.setImageBitmap(backBitmap);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPrevPage();
            }
        });

        RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        clp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        clp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        prevButton.setLayoutParams(clp);
        menuLayout.addView(prevButton);

        pageInfoText = new TextView(getActivity());
        pageInfoText.setBackground(null);
        pageInfoText.setTextColor(Color.BLACK);
        // The size is truncated to an int before it is set, so with accelX 1.5 it is 22 rather
        // than 22.5.
        pageInfoText.setTextSize((int) (activity.getAccelX() * 15));
        pageInfoText.setGravity(Gravity.CENTER);
        // Placeholder text, replaced with the page range by the updatePageControls call at the end
        // of this method.
        pageInfoText.setText("text");

        RelativeLayout.LayoutParams plp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        plp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Lifts the label above the bottom edge so it sits between the two buttons; for example,
        // with both accel factors at 1 the margin is 30 px.
        plp.setMargins(0, 0, 0, (int) (adjustScaling * 30.0f));
        pageInfoText.setLayoutParams(plp);
        menuLayout.addView(pageInfoText);

        String nextPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_next_disabled.png";
        File nextFile = new File(nextPath);
        Bitmap nextBitmap = BitmapFactory.decodeFile(nextFile.getAbsolutePath());
        if(activity.getAccelX() != 1.0f) {
            nextBitmap = CommonUtils.scaleBitmap(nextBitmap, nextBitmap.getWidth() * activity.getAccelX(), nextBitmap.getHeight() * activity.getAccelX());
        }
        nextButton = new ImageButton(getActivity());
        nextButton.setBackground(null);
        nextButton.setImageBitmap(nextBitmap);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNextPage();
            }
        });

        RelativeLayout.LayoutParams nlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        nlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        nlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        nextButton.setLayoutParams(nlp);
        menuLayout.addView(nextButton);

        // Applies page state to the buttons and label created just above, since the earlier call
        // inside resetToFirstPage only reached the first, unattached instances.
        updatePageControls();
    }

    /**
     * Returns to page 0 and redraws; called once from initViews.
     */
    private void resetToFirstPage() {
        pageIndex = 0;
        rebuildRows();
        updatePageControls();
    }

    /**
     * Moves forward only when another page follows. With 25 categories on page 1, currentStart is
     * 11, and 11 + 10 = 21 is not above 25, so the index becomes 2 (items 21-25). On page 2, 31 >
     * 25 makes it return without redrawing.
     */
    private void goNextPage() {
        int currentStart = pageIndex * 10 + 1;
        int totalCount = RootActivityImpl.itemCatalog.getCategoryList().size();
        if (currentStart + 10 > totalCount) {
            return;
        }
        if (currentStart < totalCount) {
            pageIndex++;
        }
        rebuildRows();
        updatePageControls();
    }

    /**
     * At page 0 the index stays 0, but the rows and controls are still rebuilt.
     */
    private void goPrevPage() {
        if (pageIndex > 0) {
            pageIndex--;
        }
        rebuildRows();
        updatePageControls();
    }

    /**
     * Label range is 1-based and clamped to the total. For 25 categories on page 2 it reads 21～25
     * with total 25. With no categories, end clamps to 0 and start is pulled down to 0, giving
     * 0～0. Each button's image is reloaded from disk on every call and scaled the same way as in
     * initViews.
     */
    private void updatePageControls() {
        int startIndex = pageIndex * 10 + 1;
        int endIndex = pageIndex * 10 + 10;
        int totalCount = RootActivityImpl.itemCatalog.getCategoryList().size();
        if (endIndex > totalCount) {
            endIndex = totalCount;
        }
        if (startIndex > endIndex) {
            startIndex = endIndex;
        }
        String unit =resources.getString(R.string.table_unit_before);
        String unit_after =resources.getString(R.string.table_unit_after);
        String info = String.valueOf(startIndex) + "～" + String.valueOf(endIndex) + "（"+unit+" " + String.valueOf(totalCount)+" "+unit_after+"）";
        pageInfoText.setText(info);

        String backPath = "";
        if (pageIndex == 0) {
            backPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_back_disabled.png";
            prevButton.setEnabled(false);
        } else {
            backPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_back.png";
            prevButton.setEnabled(true);
        }
        File backFile = new File(backPath);
        Bitmap backBitmap = BitmapFactory.decodeFile(backFile.getAbsolutePath());
        if (activity.getAccelX() != 1.0f) {
            backBitmap = CommonUtils.scaleBitmap(backBitmap, backBitmap.getWidth() * activity.getAccelX(), backBitmap.getHeight() * activity.getAccelX());
        }
        prevButton.setImageBitmap(backBitmap);

        String nextPath = "";
        // Next is disabled once the page reaches the last category, which includes the
        // empty-catalog case where both are 0.
        if (endIndex == totalCount) {
            nextPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_next_disabled.png";
            nextButton.setEnabled(false);
        } else {
            nextPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() +  "/menu/menu_controll_next.png";
            nextButton.setEnabled(true);
        }
        File nextFile = new File(nextPath);
        Bitmap nextBitmap = BitmapFactory.decodeFile(nextFile.getAbsolutePath());
        if (activity.getAccelX() != 1.0f) {
            nextBitmap = CommonUtils.scaleBitmap(nextBitmap, nextBitmap.getWidth() * activity.getAccelX(), nextBitmap.getHeight() * activity.getAccelX());
        }
        nextButton.setImageBitmap(nextBitmap);
    }

    /**
     * Clears the table and adds one CategoryRow for each catalog position on the current page,
     * using the same 1-based clamping as updatePageControls.
     */
    private void rebuildRows() {
        newsTable.removeAllViews();

        System.gc();
        int startIndex = pageIndex * 10 + 1;
        int endIndex = pageIndex * 10 + 10;
        int totalCount = RootActivityImpl.itemCatalog.getCategoryList().size();
        if (endIndex > totalCount) {
            endIndex = totalCount;
        }
        if (startIndex > endIndex) {
            startIndex = endIndex;
        }

        // countValue is the number of rows on this page. For 25 categories on page 2, start 21 and
        // end 25 give 5 and maxIndex 25. For 21 categories, start and end are both 21, giving 1.
        // An empty catalog leaves start at 0, so the count stays 0.
        int rangeCount = endIndex - startIndex;
        int countValue = rangeCount;
        if (endIndex == startIndex && startIndex != 0) {
            countValue = 1;
        } else if (startIndex != 0) {
            countValue = rangeCount + 1;
        }
        int maxIndex = pageIndex * 10 + countValue;

        // The loop converts back to zero-based positions, so page 2 builds positions 20 to 24. In
        // the empty case it runs only for -1, which the check below skips.
        for (int i = startIndex - 1; i < maxIndex; i++) {
            if (i >= 0) {
                CategoryRow row = new CategoryRow(getContext());
                newsTable.addView(row.buildRow(i), createTableParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
            }
        }
        newsTable.invalidate();
    }

    /**
     * コンストラクタ
     */
    public NewsListFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タグ
        this.tag = "MenuCategoryFragment";
        // 親アクティビティ
        this.activity = (RootActivityImpl) getActivity();
        // Requires the host activity to be a RootActivityImpl; the cast fails otherwise.
        activity.clearBackFlag();
        resources = getActivity().getResources();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A view can have only one parent, so the cached layout is detached from its old container
        // before being returned again.
        if (menuLayout != null) {
            ViewGroup parent = (ViewGroup) menuLayout.getParent();
            if (parent != null) {
                parent.removeView(menuLayout);
            }
            return menuLayout;
        }

        // Views are built on a worker thread whenever no cached layout exists. run() later posts
        // initViews back to the main thread.
        if (menuLayout == null) {
            menuLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                    R.layout.fragment_news,
                    null);
            // White background for the blank layout shown during the delay before initViews fills
            // it.
            menuLayout.setBackgroundColor(Color.WHITE);

            //初期化処理を別スレッドで動作
            new Thread(this).start();
        }


        // Reached only on a fresh inflate, because the cached branch returns earlier.
        if (activity != null) {
            activity.trackFirebaseScreen(menuTitle);
        }

        return menuLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing menuLayout makes the next onCreateView inflate again, and it makes a
        // still-pending initViews post return early.
        if (menuLayout != null) {
            menuLayout.removeAllViews();
            menuLayout = null;
        }

        System.gc();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here until onStart or onResume, finished thumbnail loads are ignored.
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the bottom menu. A non-negative inherited navigation value is applied as the
        // side icon and action for side 0 (left) or 1 (right); otherwise the left side gets icon
        // and action 0 and the right side gets 2.
        paused = false;

        if (activity != null) {
            activity.clearBackFlag();
            //ボトムメニュー状態を復帰
            if (activity.bottomMenuFragment != null) {
                //左ボタンを設定
                if (leftNavigation >= 0) {
                    activity.bottomMenuFragment.setSideIcon(leftNavigation, 0);
                    activity.bottomMenuFragment.setSideAction(leftNavigation, 0);
                } else {
                    activity.bottomMenuFragment.setLeftIcon(0);
                    activity.bottomMenuFragment.setLeftAction(0);
                }

                //右ボタンを設定
                if (rightNavigation >= 0) {
                    activity.bottomMenuFragment.setSideIcon(rightNavigation, 1);
                    activity.bottomMenuFragment.setSideAction(rightNavigation, 1);
                } else {
                    activity.bottomMenuFragment.setRightIcon(2);
                    activity.bottomMenuFragment.setRightAction(2);
                }
            }

            // Shows the navigation footer and then hides the footer fragment, in that order.
            if (activity.footerFragment != null) {
                //追加でフッターを出す場合は、ここで呼び出し
                activity.showNavigationFooter("MENU,", (NavigationButton) null);

                activity.setFooterFragmentVisible(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        paused = false;
    }

    @Override
    public void run() {
        try {
            // Runs on the worker thread started by onCreateView. If the sleep is interrupted, the
            // empty catch swallows it and initViews is never posted.
            Thread.sleep(400);

            // View work has to run on the main thread, so initViews is posted to the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The fragment may have been destroyed or detached during the delay; in that
                    // case nothing is built.
                    if (menuLayout == null || getActivity() == null) {
                        return;
                    }
                    // フラグメントの初期化
                    initViews();
                    //プログレスダイアログを非表示
                    activity.showProgress(false);
                    activity.trackScreen(getActivity().getString(R.string.ga_menu));

                    if (activity != null) {
                        //ボトムメニューを可視化
                        if (activity.bottomMenuFragment != null) {
                            activity.setHeaderVisible(true);
                        }
                    }
                }
            });

        } catch (Exception e) {

        }
    }

    //カテゴリ表示行
    public class CategoryRow extends TableRow implements Runnable, PalletImageManager.ImageCallback {

        /**
         * One loader per row, with this row as its callback, so each result reaches only the row
         * that asked for it.
         */
        PalletImageManager loader = null;

        /**
         * Image delivered by the loader, then replaced by its scaled copy in run().
         */
        Bitmap thumbBitmap;
        ImageView thumbnail;

        public CategoryRow(Context context) {
            super(context);
            loader = new PalletImageManager(NewsListFragment.this.getActivity());
            loader.setCallback(this);
        }

        /*
         *カテゴリ表示行部品を取得
         */
        private TableRow buildRow(final int position) {

            // 10 dp converted to pixels for the current display density.
            int thumb_pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, NewsListFragment.this.getActivity().getResources().getDisplayMetrics());

            thumbnail = new ImageView(NewsListFragment.this.getActivity());
            thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // The thumbnail is a square whose side is 17% of getTouchX(), so 1000 gives 170 px.
            int goods_thumb_width = (int) (NewsListFragment.this.activity.getTouchX() * 0.17);

            // A positive image id starts an asynchronous load that finishes in onImageReady; any
            // other id shows the bundled no-image picture at once.
            if (RootActivityImpl.itemCatalog.getCategoryImageIds().get(position) > 0) {
                //サムネイル設定
                String imageFileName = String.valueOf(RootActivityImpl.itemCatalog.getCategoryImageIds().get(position));
                String url = "id=" + imageFileName;
                loader.loadImage(NewsListFragment.this.getActivity(), url, imageFileName);
            } else {
                // The placeholder is resized to the thumbnail square only when accelX is not 1;
                // otherwise it keeps its file size.
                String imagePath = SessionPrefs.getInstance(NewsListFragment.this.activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_no_img.png";
                File imgFile = new File(imagePath);
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                if (NewsListFragment.this.activity.getAccelX() != 1.0f) {
                    myBitmap = CommonUtils.scaleBitmap(myBitmap, goods_thumb_width, goods_thumb_width);
                }
                thumbnail.setImageBitmap(myBitmap);
            }

            LinearLayout infoLayout = buildTitleLayout(position);

            //サムネイル（左側）の配置設定
            LayoutParams params1 = new LayoutParams(goods_thumb_width, goods_thumb_width);
            params1.setMargins(thumb_pad, thumb_pad, thumb_pad / 2, thumb_pad);
            addView(thumbnail, params1);

            // The text column takes 67% of getTouchX(), and the remaining width goes to the
            // padding and the arrow.
            int desc_width = (int) (NewsListFragment.this.activity.getTouchX() * 0.67);

            LayoutParams params2 = new LayoutParams(desc_width,
                    LayoutParams.WRAP_CONTENT);

            params2.setMargins(thumb_pad / 2, thumb_pad / 2, 0, thumb_pad / 2);

            addView(infoLayout, params2);

            //矢印ボタン（右側）の表示設定
            String arrowImagePath = SessionPrefs.getInstance(NewsListFragment.this.activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_next_disabled.png";

            File arrowImageFile = new File(arrowImagePath);
            // The arrow's layout size is taken from the bitmap after scaling, so its cell matches
            // the drawn image.
            Bitmap arrowBitmap = BitmapFactory.decodeFile(arrowImageFile.getAbsolutePath());
            if (NewsListFragment.this.activity.getAccelX() != 1.0f) {
                arrowBitmap = CommonUtils.scaleBitmap(arrowBitmap, arrowBitmap.getWidth() * NewsListFragment.this.activity.getAccelX(), arrowBitmap.getHeight() * NewsListFragment.this.activity.getAccelX());
            }

            //画像ボタン
            ImageView arrowButton = new ImageView(NewsListFragment.this.getActivity());
            arrowButton.setImageBitmap(arrowBitmap);
            int arrow_width = arrowBitmap.getWidth();
            int arrow_height = arrowBitmap.getHeight();
            LayoutParams params = new LayoutParams(arrow_width, arrow_height);

            //右側の矢印ボタンの余白
            params.rightMargin = (int) (NewsListFragment.this.activity.getTouchX() * 0.01);

            params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;


            //右側の（次）マークの配置
            addView(arrowButton, params);

            // getDrawable(int) is the deprecated Resources overload that does not take a theme.
            setBackground(getResources().getDrawable(R.drawable.bg_category_row));

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    NewsListFragment.this.activity.trackEvent(getActivity().getString(R.string.ga_menu),
                            getActivity().getString(R.string.ga_menu_category_act),
                            getActivity().getString(R.string.ga_menu_category));

                    // Records the zero-based catalog position, which is also what CATEGORY_ID
                    // carries.
                    NewsListFragment.this.selectedCategoryId = position;

                    //選択したカテゴリーに応じたフラグメントを表示
                    Bundle b = new Bundle();
                    b.putInt("CATEGORY_ID", NewsListFragment.this.selectedCategoryId);
                    b.putString("CATEGORY_NAME", RootActivityImpl.itemCatalog.getCategoryName(NewsListFragment.this.selectedCategoryId));

                    // Hands the bundle to the inherited listener under the "move_menu" event name.
                    NewsListFragment.this.listener.logEvent(tag, "move_menu", b);
                }
            });
            return this;
        }

        /*
         *カテゴリ名の表示用レイアウトを作成
         */
        private LinearLayout buildTitleLayout(final int position) {

            // The scale factor below is the product of both accel factors; for example, both at 1
            // gives a 40 px top margin.
            String title = RootActivityImpl.itemCatalog.getCategoryName(position);

            float adjustScaling = NewsListFragment.this.activity.getAccelY();
            adjustScaling *= NewsListFragment.this.activity.getAccelX();

            LinearLayout infoLayout = new LinearLayout(NewsListFragment.this.getActivity());

            infoLayout.setOrientation(LinearLayout.VERTICAL);

            final TextView titleView = new TextView(NewsListFragment.this.getActivity());

            //カテゴリ名を表示する
            titleView.setTextSize((int) (NewsListFragment.this.activity.getAccelX() * 12));
            titleView.setTypeface(null, Typeface.BOLD);

            titleView.setTextColor(Color.rgb(0x40, 0x40, 0x40));

            // The listener removes itself on the first layout pass, so truncation runs once, after
            // the TextView has a real width to measure against.
            titleView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            titleView.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);

                            //カテゴリ名表示行制限
                            //2行で省略
                            int maxLines = 2;
                            CommonUtils.ellipsizeLines(titleView, maxLines, TextUtils.TruncateAt.END);
                        }
                    });

            titleView.setText(title);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            //上部マージン設定
            params.topMargin = (int) (adjustScaling * 40);
            titleView.setLayoutParams(params);

            infoLayout.addView(titleView);

            titleView.invalidate();

            return infoLayout;
        }

        @Override
        public void onImageReady(Bitmap bitmap, String id) {

            // The loader's maintenance signal is checked before the bitmap, and it is forwarded to
            // the listener regardless of whether a bitmap came with it.
            if (id.equals("maintenance")) {
                listener.sendEvent(tag, "maintenance", null);
                return;
            }

            // A failed load leaves the thumbnail empty.
            if (bitmap == null) {
                return;
            }

            // Images that arrive while the fragment is paused are dropped. paused is set in
            // onPause and cleared in onStart and onResume.
            if (paused) {
                // 表示状態の確認
                return;
            }

            // Scaling is moved off the callback's thread; run() resizes thumbBitmap and posts the
            // result to the main thread.
            thumbBitmap = bitmap;

            new Thread(this).start();

        }

        @Override
        protected void finalize() throws Throwable {
            try {
                super.finalize();
            } finally {
                // Detaches from the loader and drops the image so a late callback cannot reach
                // this row.
                loader.setCallback(null);
                if (thumbnail != null) {
                    thumbnail.setBackground(null);
                    thumbnail.setImageBitmap(null);
                    thumbnail = null;
                }
                if (thumbBitmap != null) {
                    thumbBitmap.recycle();
                    thumbBitmap = null;
                }
            }
        }

        @Override
        public void run() {

            try {
                // Fits the image inside the thumbnail square and keeps its aspect ratio. With a
                // side of 170 and a 400x200 bitmap, the ratios are 0.425 and 0.85, the smaller
                // wins, and the result is 170x85.
                float touchX = NewsListFragment.this.activity.getTouchX();
                int goods_thumb_width = (int) ((double) touchX * 0.17);
                float resizeRatioX = (float) goods_thumb_width / thumbBitmap.getWidth();
                float resizeRatioY = (float) goods_thumb_width / thumbBitmap.getHeight();
                float resizeRatio = Math.min(resizeRatioX, resizeRatioY);  //小さい方の比率を採用
                // A zero ratio, as when the square side truncates to 0, leaves the bitmap
                // unscaled.
                if (resizeRatio != 0) {
                    thumbBitmap = CommonUtils.scaleBitmap(thumbBitmap,
                            thumbBitmap.getWidth() * resizeRatio,
                            thumbBitmap.getHeight() * resizeRatio);
                }

                // The ImageView may only be updated on the main thread. Any exception raised while
                // scaling is swallowed by the empty catch, and the thumbnail stays blank.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {

                    public void run() {
                        //サムネイル表示
                        if (thumbnail != null) {
                            // thumbnail can be null by this point if finalize cleared it.
                            thumbnail.setImageBitmap(thumbBitmap);
                        }
                    }
                });
            } catch (Exception ex) {

            }
        }
    }

}
