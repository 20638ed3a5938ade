/*
 * Builds a shop detail screen entirely in code from a serialized shop record passed in the
 * fragment arguments. onCreate reads that record and the sizing factors held by the root activity.
 * onCreateView inflates the layout once and starts a thread that waits, then posts
 * buildShopDetails and addPageControl to the main thread. buildShopDetails adds the header,
 * address, company, favorite button, detail rows and an image ViewPager, and fills imageUrls,
 * which addPageControl then counts to make one page dot per image. Auto-slide ticks are chained on
 * a Handler; currentSlide, pageCount and wrapLimit are shared between each tick and the touch
 * listener, and pageChangeListener and setCurrentPage keep the dots and the pager in step.
 */
package jp.gartador.bacchus.fragment.shopdetails;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.common.method.FixedDurationScroller;
import jp.gartador.bacchus.common.method.PageControl;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.DemoShopRecord;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Implements Runnable so onCreateView can pass this fragment to a Thread, PageControl's listener
 * so a chosen dot moves the pager, and PalletImageManager.ImageCallback for onImageReady.
 */
public class ShopDetailsRegisteredFragment extends AbstractCommonFragment implements Runnable, PageControl.OnPageControlGuidListener, PalletImageManager.ImageCallback {

    /**
     * Inflated once in onCreateView and returned again whenever the view is recreated; onDestroy
     * sets it to null, and the posted build step checks it before touching views.
     */
    LinearLayout rootLayout ;
    /**
     * Cast from getActivity in onCreate; it supplies the scale factors (getAccelX, getAccelY,
     * touchStartY), the screen width (getTouchX), the container flags and the event and navigation
     * calls.
     */
    protected RootActivityImpl rootActivity ;
    /**
     * Read in onCreate and used to convert 1 dip into pixels for the density multipliers in
     * addPageControl and buildShopDetails.
     */
    DisplayMetrics displayMetrics ;
    private PageControl pageControl;
    /**
     * Created in buildShopDetails; pageChangeListener and setCurrentPage both read or move its
     * current item.
     */
    private ViewPager pager = null ;
    /**
     * Assigned in buildShopDetails; the category, phone, hours and day-off labels share a column
     * width of a quarter of getTouchX.
     */
    protected TextView shopNameLabel,naviLabel,categoryLabel,phoneLabel,businessTimeLabel,dayOffLabel ;
    ImageView divider;
    /**
     * Replaced by every startAutoScroll call; each runnable posts once, and when it runs it calls
     * startAutoScroll again.
     */
    Runnable scrollRunnable;
    /**
     * autoScrolling becomes true on the first auto-slide tick, and only after that does a drag
     * stop the ticks; touchActive marks a drag that stopped them so that ACTION_UP restarts them.
     */
    boolean autoScrolling = false ,touchActive = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment; stopAutoScroll clears every callback on it.
     */
    final Handler handler = new Handler();
    /**
     * pageCount is the number of image URLs, wrapLimit is pageCount + 1 and is recomputed on each
     * tick, currentSlide is the next pager index to show, and scrollDelay is the wait before the
     * next tick.
     */
    int pageCount, wrapLimit, currentSlide, scrollDelay;
    /**
     * Set to true by the touch listener when a drag ends on the last page.
     */
    boolean wrapped = false;
    /**
     * Created only when auto-slide is on and there are two or more images; each tick sets its
     * scroll duration, 0 or 500 ms, and a finished drag sets 100 ms.
     */
    FixedDurationScroller autoScroller;

    // 事前情報
    public Bundle args;
    /**
     * Guard for the favorite button; it is set and cleared inside the same onClick call.
     */
    public boolean clickInProgress = false;
    /**
     * Indexed by category id minus one, so id 1 maps to the first entry; onCreate replaces the
     * array from resources when isOfuroSearchContainer is set.
     */
    public String[] categoryNames = {"リラク・ボディケア","ビューティー","医療","趣味・教育","暮らし・生活","グルメ","お出かけ・レジャー","ショッピング","ビジネス","ファッション","ペット","エンターテーメント","アプリのあるお店"};

    /**
     * Gets the non-empty image1 to image4 URLs in buildShopDetails; the pager adapter holds this
     * same list, and addPageControl reads its size.
     */
    List<String> imageUrls = new ArrayList<>();
    /**
     * Deserialized from the "SHOP" argument in onCreate; buildShopDetails reads every text field
     * and image URL from it.
     */
    DemoShopRecord shop = null;

    // 画面
    float scaleFactor = 0;
    /**
     * Set in onCreate: the width is getTouchX truncated to int, and the height is 480 scaled by
     * scaleFactor.
     */
    int pagerWidth=0, pagerHeight=0;

    /**
     * The rest of onCreate runs only while args is still null, so it reads the arguments and sizes
     * only once for each instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inherited tag is the source name that sendEvent calls in this class pass to the root
        // activity.
        tag = "ShopDeatailsRegistered";
        // 共通画面情報の取得
        rootActivity = (RootActivityImpl)getActivity();
        // The other fields are filled on the first create of this instance, including one
        // restored from saved state.
        if (args == null) {
            displayMetrics = getResources().getDisplayMetrics();
            // If the fragment was given no arguments, args stays null and the next getSerializable
            // call throws NullPointerException.
            args = getArguments();
            //店情報取得
            shop = (DemoShopRecord)args.getSerializable("SHOP");

            // 基準比をセット
            scaleFactor = rootActivity.getAccelY() * rootActivity.getAccelX();
            // The pager width is the full getTouchX value, truncated to whole pixels.
            pagerWidth =(int) rootActivity.getTouchX();
            // With getAccelY 1.2 and getAccelX 1.5, scaleFactor is 1.8 and the pager height
            // becomes (int)(480 * 1.8) = 864 px.
            pagerHeight =(int) (480 * scaleFactor);

            // ofuro検索ではカテゴリー名をリソースから取得
            if (rootActivity.isOfuroSearchContainer) {
                // The resource array takes the place of the default names, so category ids then
                // index into it in its own order.
                categoryNames = getResources().getStringArray(R.array.ofuro_search_catelogy);
            }
        }
    }

    /**
     * スライド画像を表示するPagerAdapter.
     **/
    class ImagePagerAdapter extends PagerAdapter {
        /**
         * 画像のURLリスト.
         **/
        List<String> items = null ;

        /**
         * Keeps the list it is given rather than a copy, so getCount reports the current size of
         * imageUrls.
         */
        public ImagePagerAdapter(List<String> items) {
            this.items = items;
        }

        /**
         * Makes one page per URL: an ImageView filled by Glide is wrapped in a vertical
         * LinearLayout that centers it vertically, added to the container, and returned as the
         * page key; when the fragment has no activity, it adds nothing and returns null.
         */
        @Override
        public Object instantiateItem(ViewGroup container , int position){
            if(getActivity() != null) {
                String url = items.get(position);
                ImageView image = new ImageView(getActivity());
                image.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                //BasicAuth のエンコード
                String basicauth = "";
                // User id and password are joined with a colon, the form the HTTP Basic scheme
                // encodes.
                String auth = AppConfig.getInstance().getUserId()+":"+AppConfig.getInstance().getUserPass();
                // NO_WRAP keeps the Base64 text on one line, so no newline ends up inside the
                // Authorization header value.
                basicauth = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);

                // 認証ヘッダーを付与して画像を読み込む
                com.bumptech.glide.load.model.GlideUrl authUrl = new com.bumptech.glide.load.model.GlideUrl(url, new LazyHeaders.Builder()
                        .addHeader("Authorization", "Basic " + basicauth)
                        .build());
                // Glide is bound to the application context, so the load follows the application's
                // lifetime rather than the activity's; skipMemoryCache(true) stops the in-memory
                // cache from serving these images.
                Glide.with(rootActivity.getApplicationContext())
                        .load(authUrl)
                        .skipMemoryCache(true)
                        .into(image);

                //　縦横サイズと重心をセットしたインスタンスを返す
                LinearLayout layout = new LinearLayout(getActivity());
                layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setGravity(Gravity.CENTER_VERTICAL);
                layout.addView(image);
                // The ViewPager contract: the page view must be added to the container here, and
                // the object returned is the key that isViewFromObject and destroyItem receive.
                container.addView(layout);
                return layout;
            }
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container,int position,Object object){

            // Removes the wrapper layout that instantiateItem returned as the key.
            container.removeView((View)object);

        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // The key is the page view itself, so identity comparison is enough.
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }
    }

    //imageの幅、高さを共通情報で拡大縮小
    private Bitmap scaleBitmap(Bitmap bitmap) {

        // Scales both width and height by getAccelX, so the aspect ratio is kept; at exactly 1.0
        // the input bitmap is returned untouched. Example: 40x30 with accelX 1.5 gives w 60 and h
        // 45 for CommonUtils.scaleBitmap.
        if (rootActivity.getAccelX() != 1.0f) {
            float w = bitmap.getWidth()*rootActivity.getAccelX();
            float h = bitmap.getHeight()*rootActivity.getAccelX();
            bitmap = CommonUtils.scaleBitmap(bitmap,w,h);
        }
        return bitmap;
    }
    /**
     * Adds one dot per image URL below the existing content; it must run after buildShopDetails,
     * which fills imageUrls and appends the pager that the dots follow.
     */
    private void addPageControl() {
        ScrollView scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView);
        LinearLayout content = (LinearLayout)scrollView.findViewById(R.id.content);
        // Pixels for 1 dip, times accelX, divided by touchStartY, truncated: 3 px, accelX 1.0 and
        // touchStartY 1.5 give 2. A result under 1 truncates to 0 and zeroes every margin built
        // from it.
        int density = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)*rootActivity.getAccelX()/ rootActivity.touchStartY);

        // ページコントロールのラッパーを生成
        pageControl = new PageControl(getActivity());
        // Clears any existing dots before they are added for the current images.
        pageControl.resetControls();
        // リスナーを設定
        pageControl.setOnPageControlGuidListener(this);

        int cnt = imageUrls.size();
        for (int i=0; i < cnt; i++) {
            // One dot per URL; with no images, no dots are added but the empty control is still
            // attached.
            this.pageControl.addControl();
        }
        // ページコントロールのLayoutParamsを生成
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // With density 2 this gives a 16 px top margin and a 24 px bottom margin.
        params.topMargin = density*8;
        params.bottomMargin = density*12;

        pageControl.setLayoutParams(params);
        content.addView(pageControl);
    }

    @Override
    public void setCurrentPage(int page) {
        // PageControl reports pages starting at 1, while ViewPager items start at 0, hence the
        // subtraction.
        this.pager.setCurrentItem(page - 1);
    }

    /**
     * Fits a non-null bitmap into a square 44% of getTouchX wide, using the smaller of the two
     * ratios so that neither side is larger than the square. Example: touchX 1000 gives 440; an
     * 880x440 bitmap has ratios 0.5 and 1.0, so c is 0.5 and it is scaled to 440x220.
     */
    @Override
    public void onImageReady(Bitmap bmp, String urlPath) {
        if (bmp != null) {
            // 表示サイズを算出
            double imgDrawSize_double = rootActivity.getTouchX() * 0.44;
            int imgDrawSize = (int) imgDrawSize_double;
            // 拡大する場合と縮小する場合で算出
            float x1 = (float) imgDrawSize / (float) bmp.getWidth();
            float y1 = (float) imgDrawSize / (float) bmp.getHeight();
            float c = Math.min(x1, y1);
            bmp = CommonUtils.scaleBitmap(bmp, bmp.getWidth() * c, bmp.getHeight() * c);
        }
    }


    /**
     * 一定間隔が経過する度に呼び出され、表示するページを切り替える
     */
    public void startAutoScroll(final ViewPager viewPager) {
        // Each call builds a fresh runnable and posts it once; the runnable moves the pager and
        // then calls startAutoScroll, so ticks go on until stopAutoScroll clears the handler.
        scrollRunnable = new Runnable() {
            @Override
            public void run() {

                // From this first tick on, a drag on the pager can interrupt auto-slide.
                autoScrolling = true ;
                int currentPage = viewPager.getCurrentItem() ;
                // With 3 images wrapLimit is 4; reaching it is what ends a cycle in the general
                // branch below.
                wrapLimit = pageCount + 1 ;

                // Two images cycle directly: the slide is shown and then incremented, and 2 is
                // reset to 0. Trace: currentSlide 0 shows 0 then becomes 1, shows 1 then becomes
                // 2, and the next tick resets it and shows 0.
                if (pageCount == 2) {
                    if (currentSlide == pageCount) {
                        currentSlide = 0;
                    }
                    autoScroller.setScrollDuration(500);
                    // ImageViewにIndexを指定して表示する
                    viewPager.setCurrentItem(currentSlide++, true);
                    // In auto-slide mode this call is what attaches pageChangeListener, so the
                    // dots follow the pager; the plain setup attaches it once in buildShopDetails
                    // instead.
                    viewPager.addOnPageChangeListener(pageChangeListener);
                }else {
                    // Resyncs after a manual swipe: if the pager is ahead of currentSlide, but not
                    // at wrapLimit - 1, or more than one behind, the next slide becomes the
                    // current page plus one. Example: 4 images, currentSlide 1, pager on 2, so
                    // currentSlide becomes 3.
                    if(currentPage>currentSlide && currentPage!=wrapLimit-1 || currentPage<currentSlide-1){
                        currentSlide=currentPage;
                        currentSlide++;
                    }
                    //スライドが最後の場合スクロールをなめらかにしない。
                    if(currentPage==wrapLimit-1){
                        autoScroller.setScrollDuration(0);
                    }else{
                        autoScroller.setScrollDuration(500);
                    }

                    // ImageViewにIndexを指定して表示する
                    viewPager.setCurrentItem(currentSlide, true);
                    viewPager.addOnPageChangeListener(pageChangeListener);
                    currentSlide++;
                    //スライド初期化
                    if (currentSlide >= wrapLimit) {
                        autoScroller.setScrollDuration(0);
                        currentSlide = 0;
                    }
                }

                // 一定間隔後に自身を再度呼び出す
                startAutoScroll(viewPager);
            }
        };
        // The very first tick (and any tick after a reset to slide 0) fires after 550 ms; other
        // ticks wait rootActivity.slideInterval milliseconds.
        scrollDelay = (currentSlide == 0) ? 550 : rootActivity.slideInterval;
        // Only this one post is pending at a time; stopAutoScroll drops it through
        // removeCallbacksAndMessages(null).
        handler.postDelayed(scrollRunnable, scrollDelay);
    }
    /**
     * Keeps the selected dot on the pager's current item, both when a page is selected and when
     * scrolling comes to rest.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        //PagerViewが停止されている時に呼ばれるメソッド
        @Override
        public void onPageScrollStateChanged(int state) {
            // Updates only when scrolling has settled and rootActivity.downloadInProgress is
            // false; pageControl is null until addPageControl has run.
            if (state == ViewPager.SCROLL_STATE_IDLE && !rootActivity.downloadInProgress) {
                if (pageControl != null) {
                    // 画像切り替え信号
                    pageControl.setSelectedControl(pager.getCurrentItem());
                }

            }
        }

        // Required by the interface; the scroll offset is not used.
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        //ページが切り替わったときに呼ばれるメソッド
        @Override
        public void onPageSelected(int i) {
            // Unlike the idle case, this update does not check downloadInProgress.
            if (pageControl != null) {
                // 画像切り替え信号
                pageControl.setSelectedControl(pager.getCurrentItem());
            }
        }
    };

    public void stopAutoScroll() {
        // Removes every pending callback and message on this handler, not only scrollRunnable;
        // since each tick posts the next one only when it runs, this ends the chain.
        handler.removeCallbacksAndMessages(null);
    }
    /**
     * 選択　店情報
     */
    public void buildShopDetails() {
        // Runs on the main thread, posted from run(); it needs rootLayout inflated and shop and
        // args set by onCreate. Views are added in screen order: header, name, address, company,
        // description with the favorite button, the detail box, then the image pager.
        ScrollView scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView);
        FrameLayout navi = (FrameLayout) rootLayout.findViewById(R.id.navi);
        LinearLayout content = (LinearLayout)scrollView.findViewById(R.id.content);

        FragmentActivity activity = getActivity();
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        //ナビpadding幅の調整
        int density = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)*rootActivity.getAccelX()*rootActivity.getAccelX()/ rootActivity.touchStartY) ;
        //背景色に画像をセット
        //imageの幅、高さを共通情報で拡大縮小（自前関数scaleBitmap）

        String NavFilePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+"omiseapp/nav_bar_bg.png";
        // Icons come from local files under the getUrlCommonCommon prefix in an "omiseapp/"
        // folder; when isOfuroSearchContainer is set, the same file name is read from
        // "ofurosearch/". The later icons follow this pattern.
        File imgNaviFile = new File(NavFilePath);
        if (rootActivity.isOfuroSearchContainer) {
            String NavFilePath_Ofuro_title = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+"ofurosearch/nav_bar_bg.png";
            imgNaviFile = new File(NavFilePath_Ofuro_title);
        }
        // decodeFile returns null when the file is absent or cannot be decoded, and that result
        // goes straight to scaleBitmap.
        Bitmap bmpNavi = BitmapFactory.decodeFile(imgNaviFile.getAbsolutePath());
        bmpNavi = scaleBitmap(bmpNavi);
        Resources res = this.getResources();
        // Passing Resources lets the drawable use the screen density for its intrinsic size.
        navi.setBackground(new BitmapDrawable(res, bmpNavi));

        //naviテキスト
        naviLabel = new TextView(getActivity());
        naviLabel.setText(R.string.app_shop_details_registered_navi);
        // The size is truncated to a whole number before setTextSize, which uses sp: accelX 1.3
        // gives 15.6, so 15 sp.
        naviLabel.setTextSize((int)(12 * rootActivity.getAccelX()));
        naviLabel.setBackgroundColor(Color.rgb(255, 255, 255));
        naviLabel.setTextColor(Color.rgb(34, 34, 34));
        FrameLayout.LayoutParams naviLP= new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        naviLP.gravity=Gravity.CENTER;
        naviLabel.setLayoutParams(naviLP);
        navi.addView(naviLabel);

        // [<]ボタン
        String NavFilePath_back = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+"omiseapp/nav_icon_back.png";
        File imgNaviFile_back = new File(NavFilePath_back);
        if (rootActivity.isOfuroSearchContainer) {
            String NavFilePath_Ofuro_back = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+"ofurosearch/nav_icon_back.png";
            imgNaviFile_back = new File(NavFilePath_Ofuro_back);
        }
        Bitmap bmpBackBtn = BitmapFactory.decodeFile(imgNaviFile_back.getAbsolutePath());
        bmpBackBtn = scaleBitmap(bmpBackBtn);

        final ImageView naviBack = new ImageView(activity);
        naviBack.setImageBitmap(bmpBackBtn);
        FrameLayout.LayoutParams naviBackLP = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        naviBackLP.gravity = Gravity.CENTER_VERTICAL;
        // The back icon sits density * 7 px from the left, so 14 px with density 2.
        naviBackLP.leftMargin = density*7;
        naviBack.setLayoutParams(naviBackLP);
        naviBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation is handed to the root activity as a "page_back" event under this
                // fragment's tag, with no extra data.
                rootActivity.sendEvent(tag, "page_back", null);
            }
        });
        navi.addView(naviBack);

        //店名
        LinearLayout resultDetails = new LinearLayout(activity);
        //LinearLayoutのサイズ設定
        LinearLayout.LayoutParams recordDetailsLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The same LayoutParams object is given to both the container and the shop-name label, so
        // both get these 10-density margins.
        recordDetailsLP.topMargin = density*10;
        recordDetailsLP.leftMargin = density*10;
        recordDetailsLP.bottomMargin = density*10;
        resultDetails.setLayoutParams(recordDetailsLP);
        resultDetails.setOrientation(LinearLayout.VERTICAL);
        resultDetails.setBackgroundColor(Color.rgb(255, 255, 255));

        //店名の設定
        shopNameLabel = new TextView(getActivity());
        // The shop name is shown in bold, scaled from 20 sp.
        shopNameLabel.setText(shop.getShopName());
        shopNameLabel.setTextSize((int)(20 * rootActivity.getAccelX()));
        shopNameLabel.setTextColor(Color.rgb(34, 34, 34));
        shopNameLabel.setTypeface(null, Typeface.BOLD);
        shopNameLabel.setLayoutParams(recordDetailsLP);
        resultDetails.addView(shopNameLabel);

        content.addView(resultDetails);

        //仕切り用ライン
        divider = new ImageView(getActivity());
        // A 1-dip-style line whose height is density * 1 px, inset 20 * density on each side.
        LinearLayout.LayoutParams dividerLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, density * 1);
        dividerLP.leftMargin = density*20;
        dividerLP.rightMargin = density*20;
        divider.setLayoutParams(dividerLP);
        divider.setBackgroundColor(Color.rgb(209, 209, 209));
        content.addView(divider);


        //住所エリア
        LinearLayout categoryDef = new LinearLayout(getActivity());
        LinearLayout.LayoutParams categoryDefLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        categoryDefLP.leftMargin = density*20;
        categoryDef.setLayoutParams(categoryDefLP);
        categoryDef.setOrientation(LinearLayout.HORIZONTAL);

        //ロケーションアイコン
        String NavFilePath_title = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+"omiseapp/shop_icon-pin.png";
        File imgNaviFile_title = new File(NavFilePath_title);
        if (rootActivity.isOfuroSearchContainer) {
            String NavFilePath_Ofuro_pin = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+"ofurosearch/shop_icon-pin.png";
            imgNaviFile_title = new File(NavFilePath_Ofuro_pin);
        }

        Bitmap bmpCityMarker = BitmapFactory.decodeFile(imgNaviFile_title.getAbsolutePath());
        bmpCityMarker = scaleBitmap(bmpCityMarker);

        ImageView cityMarker = new ImageView(activity);
        LinearLayout.LayoutParams cityMarkerLP= new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The pin icon is pushed down 15 * density so it lines up with the address text beside it.
        cityMarkerLP.topMargin = density*15;
        cityMarkerLP.leftMargin = density*20;
        cityMarker.setLayoutParams(cityMarkerLP);
        cityMarker.setImageBitmap(bmpCityMarker);
        categoryDef.addView(cityMarker);

        //住所テキスト
        TextView details = new TextView(getActivity());
        // The address text sits to the right of the pin in the horizontal row.
        details.setText(shop.getAddress());
        details.setTextColor(Color.rgb(34, 34, 34));
        details.setTextSize((int)(14 * rootActivity.getAccelX()));
        LinearLayout.LayoutParams detailsLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        detailsLP.leftMargin = density*8;
        detailsLP.topMargin = density*12;
        details.setLayoutParams(detailsLP);
        categoryDef.addView(details);

        content.addView(categoryDef);

        //企業名
        LinearLayout companyDef = new LinearLayout(getActivity());
        LinearLayout.LayoutParams companyDefLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        categoryDef.setLayoutParams(companyDefLP);
        categoryDef.setOrientation(LinearLayout.HORIZONTAL);

        //企業アイコン
        String NavFilePath_co = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+"omiseapp/shop_icon-co.png";
        File imgNaviFile_co = new File(NavFilePath_co);
        if (rootActivity.isOfuroSearchContainer) {
            String NavFilePath_Ofuro_co = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+"ofurosearch/shop_icon-co.png";
            imgNaviFile_co = new File(NavFilePath_Ofuro_co);
        }

        Bitmap bmpCompany = BitmapFactory.decodeFile(imgNaviFile_co.getAbsolutePath());
        bmpCompany = scaleBitmap(bmpCompany);

        ImageView company = new ImageView(activity);
        LinearLayout.LayoutParams companyImgLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        companyImgLP.topMargin = density*10;
        companyImgLP.leftMargin = density*20;
        companyImgLP.bottomMargin = density*8;
        company.setLayoutParams(companyImgLP);
        company.setImageBitmap(bmpCompany);
        // The company icon and name are added to companyDef, which is then appended to content
        // below the address row.
        companyDef.addView(company);

        //企業名テキスト
        TextView companyName = new TextView(getActivity());
        companyName.setText(shop.getCompanyName());
        companyName.setTextColor(Color.rgb(34, 34, 34));
        companyName.setTextSize((int)(14 * rootActivity.getAccelX()));
        LinearLayout.LayoutParams companyLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // setMargins order is left, top, right, bottom: 8, 6, 0 and 15 times density.
        companyLP.setMargins(density*8, density*6, 0, density*15);
        companyName.setLayoutParams(companyLP);
        companyDef.addView(companyName);

        content.addView(companyDef);


        //説明エリア
        LinearLayout favoriteDef = new LinearLayout(getActivity());
        LinearLayout.LayoutParams favoriteDefLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        favoriteDef.setBackgroundColor(Color.rgb(237, 237, 237));
        favoriteDef.setOrientation(LinearLayout.VERTICAL);
        favoriteDef.setLayoutParams(favoriteDefLP);

        //説明書き出しエリア
        LinearLayout tubuyakizashiDef = new LinearLayout(getActivity());
        LinearLayout.LayoutParams tubuyakizashiDefLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tubuyakizashiDefLP.topMargin = density*3;
        tubuyakizashiDefLP.leftMargin = density*3;
        tubuyakizashiDefLP.rightMargin = density*10;
        tubuyakizashiDef.setBackgroundColor(Color.rgb(237, 237, 237));
        tubuyakizashiDef.setOrientation(LinearLayout.VERTICAL);
        tubuyakizashiDef.setLayoutParams(tubuyakizashiDefLP);
        //説明テキスト
        TextView tubuyakizashi = new TextView(getActivity());
        tubuyakizashi.setText(R.string.app_shop_details_expain);
        tubuyakizashi.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                6, getResources().getDisplayMetrics()),1);
        tubuyakizashi.setTextColor(Color.rgb(34, 34, 34));
        tubuyakizashi.setTextSize((int)(12 * rootActivity.getAccelX()));
        // These padding values are raw pixels and are not scaled by density or accelX.
        tubuyakizashi.setPadding(30,22,0,0);
        // Reuses the container's LayoutParams object, so the text gets the same margins as its
        // wrapper.
        tubuyakizashi.setLayoutParams(tubuyakizashiDefLP);
        tubuyakizashiDef.addView(tubuyakizashi);
        favoriteDef.addView(tubuyakizashiDef);

        content.addView(favoriteDef);

        //お気に入りボタン
        boolean favoriteStat = args.getBoolean("REGISTER");

        // The favorite image uses the getUrlCommon prefix rather than getUrlCommonCommon, and the
        // "REGISTER" argument picks the registered variant.
        String NavFilePath_Fav = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon()+"omiseapp/shop_btn_favorite.png";
        File imgNaviFile_Fav = new File(NavFilePath_Fav);
        //登録済みの場合は画像を変更
        if(favoriteStat){
            NavFilePath_Fav = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon()+"omiseapp/shop_btn_favorite_registered.png";
            imgNaviFile_Fav = new File(NavFilePath_Fav);
        }
        // In the ofuro container both choices are made again in "ofurosearch/": for example,
        // registered gives ofurosearch/shop_btn_favorite_registered.png.
        if (rootActivity.isOfuroSearchContainer) {
            String NavFilePath_Ofuro_Fav = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon()+"ofurosearch/shop_btn_favorite.png";
            imgNaviFile_Fav = new File(NavFilePath_Ofuro_Fav);
            //登録済みの場合は画像を変更
            if(favoriteStat){
                NavFilePath_Fav = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon()+"ofurosearch/shop_btn_favorite_registered.png";
                imgNaviFile_Fav = new File(NavFilePath_Fav);
            }
        }

        Bitmap favoriteImgBitmap = BitmapFactory.decodeFile(imgNaviFile_Fav.getAbsolutePath());
        favoriteImgBitmap = scaleBitmap(favoriteImgBitmap);
        final ImageView favoriteImg = new ImageView(activity);
        LinearLayout.LayoutParams favoriteImgLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        favoriteImgLP.setMargins(density*20, density*15, density*20, density*30);
        favoriteImg.setLayoutParams(favoriteImgLP);

        Resources res1 = getResources();
        // Set as the background rather than the image content, so the bitmap is drawn across the
        // view's full MATCH_PARENT width.
        favoriteImg.setBackground(new BitmapDrawable(res1,favoriteImgBitmap));
        favoriteDef.addView(favoriteImg);

        // お気に入りボタンリスナー
        favoriteImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because the flag is cleared before onClick returns, it only blocks a nested
                // re-entry during this same call.
                if(!clickInProgress){
                    clickInProgress = true;
                    // Sends the shop id and the "SHOP_CODE" argument to updateFavoriteState,
                    // increments countEe, then fires "load_app_omise" with SHOP_ID taken from the
                    // "APP_ID" argument.
                    rootActivity.updateFavoriteState(shop.getId(), args.getString("SHOP_CODE"));
                    rootActivity.countEe++;
                    Bundle bundle = new Bundle();
                    bundle.putInt("SHOP_ID", args.getInt("APP_ID"));
                    rootActivity.sendEvent(tag, "load_app_omise", bundle);
                    clickInProgress = false;
                }
            }
        });

        //詳細の表示エリア
        LinearLayout contents = new LinearLayout(getActivity());
        LinearLayout.LayoutParams contentsLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contents.setLayoutParams(contentsLP);
        contents.setOrientation(LinearLayout.VERTICAL);
        // Changing the margins after setLayoutParams still works, because the view holds this same
        // object and reads it at layout time.
        contentsLP.setMargins(density*20, density*15, density*20, 0);
        contents.setBackground(getResources().getDrawable(R.drawable.border_shop_details_registered));

        //カテゴリ選択エリア
        LinearLayout categoryList = new LinearLayout(getActivity());
        LinearLayout.LayoutParams categoryListLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        categoryList.setOrientation(LinearLayout.HORIZONTAL);
        categoryListLP.topMargin = density*10;
        categoryList.setLayoutParams(categoryListLP);
        //カテゴリラベル
        categoryLabel = new TextView(getActivity());
        categoryLabel.setText(R.string.app_shop_details_category);
        categoryLabel.setTextColor(Color.rgb(60, 60, 60));
        categoryLabel.setTextSize((int)(13 * rootActivity.getAccelX()));
        categoryLabel.setPadding(40,0,0,0);
        // Each row label is a quarter of getTouchX wide, so in every row the values start at the
        // same x position.
        LinearLayout.LayoutParams categoryLP = new LinearLayout.LayoutParams((int)(rootActivity.getTouchX()*0.25), LayoutParams.WRAP_CONTENT);
       categoryLabel.setLayoutParams(categoryLP);
       categoryList.addView(categoryLabel);
        //カテゴリレイアウト
        LinearLayout category = new LinearLayout(getActivity());
        LinearLayout.LayoutParams categoryLP1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        category.setOrientation(LinearLayout.VERTICAL);
        category.setLayoutParams(categoryLP1);
        //カテゴリ選択
        String[] idcategory = shop.getIdCategory().split("\\+");
        for(String id : idcategory){
            if(id.isEmpty()) continue;

            // Accepts ids 1 to categoryNames.length; a non-numeric id makes parseInt throw
            // NumberFormatException, which is not caught here.
            if(Integer.parseInt(id)-1 < this.categoryNames.length &&  Integer.parseInt(id)-1 >= 0){

                // カテゴリの表示に使用する画像を読み込み
                Bitmap bmp = null;
                File imgFile = null ;

                // isOmiseSearchContainer or isBikeShopSearchContainer takes priority over isOfuroSearchContainer when
                // choosing the icon folder. If none of the three flags is set, imgFile stays null
                // and getAbsolutePath throws.
                if(rootActivity.isOmiseSearchContainer || rootActivity.isBikeShopSearchContainer == true){
                    String NavFilePath_Pop = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+"omiseapp/pop_icon_" + id + ".png";
                    imgFile = new File(NavFilePath_Pop);
                } else if (rootActivity.isOfuroSearchContainer) {
                    String NavFilePath_pop_icon = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+"ofurosearch/pop_icon_" + id + ".png";
                    imgFile = new File(NavFilePath_pop_icon);
                }
                bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                // A category whose icon file cannot be decoded is left out completely, so neither
                // its icon nor its name appears.
                if (bmp == null) {
                    continue ;
                }

                bmp = scaleBitmap(bmp);

                //画像のリサイズ
                int resizeBmpWidth = (int) (bmp.getWidth() * 0.5);
                int resizeBmpHeight = (int) (bmp.getHeight() * 0.5);
                Bitmap resizeBmp = Bitmap.createScaledBitmap(bmp, resizeBmpWidth, resizeBmpHeight, true);

                //TextViewのlayout_marginBottomを設定する
                LinearLayout.LayoutParams categoryDetailLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                categoryDetailLP.bottomMargin=density*3;

                //カテゴリ選択リスト　ドローアブル処理
                Resources r = this.getResources();
                TextView categoryItem=new TextView(getActivity());
                // Id 6 shows categoryNames[5], the sixth name.
                categoryItem.setText(this.categoryNames[Integer.parseInt(id)-1]);
                categoryItem.setTextColor(Color.rgb(60, 60, 60));
                categoryItem.setGravity(Gravity.CENTER_VERTICAL);
                categoryItem.setTextSize((int)(11 * rootActivity.getAccelX()));
                categoryItem.setLayoutParams(categoryDetailLP);

                // Only the left drawable slot is used, so the icon appears before the category
                // text.
                categoryItem.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(r, resizeBmp),null,null,null);
                //ドローアブルとテキストの間隔
                categoryItem.setCompoundDrawablePadding(density*10);

                category.addView(categoryItem);
            }
        }

        categoryList.addView(category);
        contents.addView(categoryList);


        // 区切り線
        divider = new ImageView(getActivity());
        LinearLayout.LayoutParams dividerLP2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, density*1);
        dividerLP2.topMargin=density*8;
        divider.setLayoutParams(dividerLP2);
        divider.setBackgroundColor(Color.rgb(209, 209, 209));
        contents.addView(divider);


        //スポット説明
        LinearLayout noteList = new LinearLayout(getActivity());
        LinearLayout.LayoutParams noteListLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        noteListLP.topMargin=density*8;
        noteList.setOrientation(LinearLayout.HORIZONTAL);
        noteList.setLayoutParams(noteListLP);

        TextView timelineLabel = new TextView(getActivity());
        timelineLabel.setText(R.string.app_shop_details_note);
        if (rootActivity.isOfuroSearchContainer) {
             // In the ofuro container the note label is replaced by the ofuro string resource.
             timelineLabel.setText(R.string.ofuro_search_details_note);
        }
        timelineLabel.setTextColor(Color.rgb(60, 60, 60));
        timelineLabel.setTextSize((int) (13 * rootActivity.getAccelX()));
        timelineLabel.setPadding(40, 0, 0, 0);
        LinearLayout.LayoutParams timelineLabelLP = new LinearLayout.LayoutParams((int)(rootActivity.getTouchX()*0.25), LayoutParams.WRAP_CONTENT);
        timelineLabel.setLayoutParams(timelineLabelLP);
        noteList.addView(timelineLabel);

        TextView timeline = new TextView(getActivity());
        // The explanation text fills the remaining width, with 4 dip extra line spacing.
        timeline.setText(shop.getTextExplain());
        timeline.setTextColor(Color.rgb(60, 60, 60));
        timeline.setTextSize((int) (13 * rootActivity.getAccelX()));
        timeline.setPadding(0,0, 20, 0);
        timeline.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                4, getResources().getDisplayMetrics()),1);
        LinearLayout.LayoutParams timelineLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        timeline.setLayoutParams(timelineLP);
        noteList.addView(timeline);



        contents.addView(noteList);


        // 区切り線（予約）
        divider = new ImageView(getActivity());
        LinearLayout.LayoutParams dividerLP3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, density*1);
        dividerLP3.topMargin = density*8;
        divider.setLayoutParams(dividerLP3);
        divider.setBackgroundColor(Color.rgb(209, 209, 209));
        contents.addView(divider);
        //予約箇所
        LinearLayout setTextLabel=new LinearLayout(getActivity());
        LinearLayout.LayoutParams  setTextLabelLP=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
        setTextLabelLP.topMargin=density*8;
        setTextLabel.setOrientation(LinearLayout.HORIZONTAL);
        setTextLabel.setLayoutParams(setTextLabelLP);

        TextView setText=new TextView(getActivity());
        LinearLayout  .LayoutParams setTextLP=new LinearLayout.LayoutParams((int)(rootActivity.getTouchX()*0.25),LayoutParams.WRAP_CONTENT);
        setText.setText(R.string.app_shop_details_reserve);
        setText.setLayoutParams(setTextLP);
        setText.setTextColor(Color.rgb(60, 60, 60));
        setText.setTextSize((int)(13*rootActivity.getAccelX()));
        setText.setPadding(40,0,0,0);
        setTextLabel.addView(setText);


        // Both variants of the reserve button use the getUrlCommon prefix.
        String LinkFilePath_title;
        if (rootActivity.isOfuroSearchContainer) {
            LinkFilePath_title = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon()+"ofurosearch/shop_btn_reserve.png";
        } else {
            LinkFilePath_title = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon()+"omiseapp/shop_btn_reserve.png";
        }
        File LinkFile_title = new File(LinkFilePath_title);
        Bitmap bmpReserve= BitmapFactory.decodeFile(LinkFile_title.getAbsolutePath());
        bmpReserve=scaleBitmap(bmpReserve);

        ImageView reserve = new ImageView(activity);
        LinearLayout .LayoutParams reserveLP= new LinearLayout .LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        reserve.setLayoutParams(reserveLP);
        reserve.setImageBitmap(bmpReserve);

        setTextLabel.addView(reserve);
        contents.addView(setTextLabel);

        //予約ボタンのタッチイベント
        reserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 店舗のURLへ遷移
                if(!shop.getUrl().equals("")) {
                    rootActivity.moveOmiseSearch(shop.getUrl());
                }
            }
        });
        // 予約のURLの有無によって表示/非表示を切り替え
        if(shop.getUrl().equals("") || shop.getUrl().trim().equals("") ){
            reserve.setVisibility(View.GONE);
            setTextLabel.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }



        // 区切り線（電話番号）
        divider = new ImageView(getActivity());
        LinearLayout.LayoutParams dividerLP4 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, density*1);
        dividerLP4.topMargin=density*8;
        divider.setLayoutParams(dividerLP4);
        divider.setBackgroundColor(Color.rgb(209, 209, 209));
        contents.addView(divider);
        //電話番号
        LinearLayout phoneNumberLabel=new LinearLayout(getActivity());
        LinearLayout.LayoutParams  phoneNumberLabelLP=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
        phoneNumberLabelLP.topMargin=density*8;
        phoneNumberLabel.setOrientation(LinearLayout.HORIZONTAL);
        phoneNumberLabel.setLayoutParams(phoneNumberLabelLP);

        phoneLabel=new TextView(getActivity());
        LinearLayout  .LayoutParams setPhoneLP=new LinearLayout.LayoutParams((int)(rootActivity.getTouchX()*0.25),LayoutParams.WRAP_CONTENT);
        phoneLabel.setText(R.string.app_shop_details_phone_number);
        phoneLabel.setLayoutParams(setPhoneLP);
        phoneLabel.setTextColor(Color.rgb(60, 60, 60));
        phoneLabel.setTextSize((int)(13*rootActivity.getAccelX()));
        phoneLabel.setPadding(40,0,0,0);
        phoneNumberLabel.addView(phoneLabel);

        TextView phoneNumber=new TextView(getActivity());
        // Concatenation with an empty string turns whatever getPhoneNumber returns into text for
        // setText.
        phoneNumber.setText("" + shop.getPhoneNumber());
        LinearLayout .LayoutParams phoneNumberLP= new LinearLayout .LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        phoneNumber.setTextColor(Color.rgb(60, 60, 60));
        phoneNumber.setTextSize((int)(13*rootActivity.getAccelX()));
        phoneNumber.setLayoutParams(phoneNumberLP);
        phoneNumberLabel.addView(phoneNumber);
        contents.addView(phoneNumberLabel);



        // 区切り線（営業時間）
        divider = new ImageView(getActivity());
        LinearLayout.LayoutParams dividerLP5 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, density*1);
        dividerLP5.topMargin=density*8;
        divider.setLayoutParams(dividerLP5);
        divider.setBackgroundColor(Color.rgb(209, 209, 209));
        contents.addView(divider);
        //営業時間
        LinearLayout businessHoursLabel=new LinearLayout(getActivity());
        LinearLayout.LayoutParams  businessHoursLabelLP=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
        businessHoursLabelLP.topMargin=density*8;
        businessHoursLabel.setOrientation(LinearLayout.HORIZONTAL);
        businessHoursLabel.setLayoutParams(businessHoursLabelLP);
        businessTimeLabel=new TextView(getActivity());
        LinearLayout  .LayoutParams businessTimeLP=new LinearLayout.LayoutParams((int)(rootActivity.getTouchX()*0.25),LayoutParams.WRAP_CONTENT);
        businessTimeLabel.setText(R.string.app_shop_details_business_time);
        businessTimeLabel.setLayoutParams(businessTimeLP);
        businessTimeLabel.setTextColor(Color.rgb(60, 60, 60));
        businessTimeLabel.setTextSize((int)(13*rootActivity.getAccelX()));
        businessTimeLabel.setPadding(40,0,0,0);
        businessHoursLabel.addView(businessTimeLabel);

        TextView businessHours=new TextView(getActivity());
        // Business hours come straight from the record's work-time text.
        businessHours.setText(shop.getWorkTime());
        LinearLayout .LayoutParams businessHoursLP= new LinearLayout .LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        businessHours.setTextColor(Color.rgb(60, 60, 60));
        businessHours.setTextSize((int)(13*rootActivity.getAccelX()));
        businessHours.setLayoutParams(businessHoursLP);
        businessHoursLabel.addView(businessHours);
        contents.addView(businessHoursLabel);

        // 区切り線（定休日）
        divider = new ImageView(getActivity());
        LinearLayout.LayoutParams dividerLP6 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, density*1);
        dividerLP6.topMargin=density*8;
        divider.setLayoutParams(dividerLP6);
        divider.setBackgroundColor(Color.rgb(209, 209, 209));
        contents.addView(divider);
        //定休日
        LinearLayout holidaysLabel=new LinearLayout(getActivity());
        LinearLayout.LayoutParams  holidaysLabelLP=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
        holidaysLabelLP.topMargin=density*8;
        holidaysLabel.setOrientation(LinearLayout.HORIZONTAL);
        holidaysLabel.setLayoutParams(holidaysLabelLP);
        dayOffLabel=new TextView(getActivity());
        LinearLayout  .LayoutParams dayOffLP=new LinearLayout.LayoutParams((int)(rootActivity.getTouchX()*0.25),LayoutParams.WRAP_CONTENT);
        dayOffLabel.setText(R.string.app_shop_details_day_off);
        dayOffLabel.setLayoutParams(dayOffLP);
        dayOffLabel.setTextColor(Color.rgb(60, 60, 60));
        dayOffLabel.setTextSize((int)(13*rootActivity.getAccelX()));
        dayOffLabel.setPadding(40,0,0,0);
        holidaysLabel.addView(dayOffLabel);

        TextView holidays=new TextView(getActivity());
        // Day-off text fills the value column beside its label.
        holidays.setText(shop.getDayOff());
        LinearLayout .LayoutParams holidaysLP= new LinearLayout .LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        holidays.setTextColor(Color.rgb(60, 60, 60));
        holidays.setTextSize((int)(13*rootActivity.getAccelX()));
        holidays.setLayoutParams(holidaysLP);
        holidaysLabel.addView(holidays);
        contents.addView(holidaysLabel);

        // 末尾の区切り線
        divider = new ImageView(getActivity());
        LinearLayout.LayoutParams dividerl = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, density*1);
        dividerl.topMargin=density*8;
        divider.setLayoutParams(dividerl);
        divider.setBackgroundColor(Color.rgb(209, 209, 209));
        contents.addView(divider);
        // The whole detail box is added to content only after its last divider, so it appears
        // above the image pager.
        content.addView(contents);

        // スライドする画像のURLリスト
        if (!shop.getImage1().equals("")) {
            imageUrls.add(shop.getImage1());
        }
        if (!shop.getImage2().equals("")) {
            imageUrls.add(shop.getImage2());
        }
        if (!shop.getImage3().equals("")) {
            imageUrls.add(shop.getImage3());
        }
        if (!shop.getImage4().equals("")) {
            imageUrls.add(shop.getImage4());
        }

        // ViewPager のセットアップ
        pager = new ViewPager(getActivity());
        // Uses the width and height fixed in onCreate, with a top margin of 15 * density.
        LinearLayout.LayoutParams viewPagerLp = new LinearLayout.LayoutParams(pagerWidth, pagerHeight);
        viewPagerLp.topMargin = density*15;
        pager.setLayoutParams(viewPagerLp);
        //ViewPager の Adapter となるクラスをセット
        ImagePagerAdapter adapter = new ImagePagerAdapter(imageUrls);

        // Must be set before startAutoScroll, since every tick reads it.
        pageCount = imageUrls.size();

        try {
            // Auto-slide needs the feature flag and at least two images; otherwise the pager is
            // only swiped by hand.
            if(rootActivity.autoSlideEnabled && pageCount > 1) {
                autoScroller = new FixedDurationScroller(getActivity());
                pager.setAdapter(adapter);

                // currentSlide is still 0 here, so the first tick comes 550 ms later.
                startAutoScroll(pager);

                // Returning false leaves the touch to the ViewPager, so manual swiping still works
                // while the listener watches it.
                pager.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int eventaction = event.getActionMasked();
                        // Any move during auto-slide cancels the pending tick and records that a
                        // drag took over.
                        if ((eventaction == MotionEvent.ACTION_MOVE) && autoScrolling) {
                            touchActive = true;
                            stopAutoScroll();
                        } else if (event.getAction() == MotionEvent.ACTION_UP && touchActive) {
                            touchActive = false;
                            autoScroller.setScrollDuration(100);
                            int currentPage = pager.getCurrentItem();
                            if (currentPage >= pageCount - 1) {
                                wrapped = true;
                                scrollDelay = 100;
                                currentSlide = 0;
                            }
                            startAutoScroll(pager);
                        }
                        return false;
                    }
                });
            }else{
                // With auto-slide off or a single image, the listener is attached once here so the
                // dots still follow manual swipes.
                pager.setAdapter(adapter);
                pager.addOnPageChangeListener(pageChangeListener);
            }

            // Any exception thrown during pager setup is caught below and ignored, and the method
            // goes on to the image check.
            pager.setVisibility(View.VISIBLE);

        }catch (Exception e) {
        }
        // 画像がある場合に表示する

        if(!shop.getImage1().equals("") || !shop.getImage2().equals("") || !shop.getImage3().equals("") || !shop.getImage4().equals("")) {
            // The pager is attached only when at least one image URL is non-empty; otherwise it is
            // built but never shown.
            content.addView(pager,pager.getLayoutParams());
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container to attach to, no view is created and nothing is built.
        if(container == null) return null ;

        // The same view is reused for this fragment instance; it is first removed from any former
        // parent, because a view can belong to only one parent.
        if(rootLayout != null){
            ViewGroup parent = (ViewGroup)rootLayout.getParent();  //追加済みならレイアウトを解除
            if (parent != null) {
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }

        if(rootLayout == null) {
            // 画面生成
            rootLayout = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_shop_details_registered, null);
            rootLayout.setBackgroundColor(Color.WHITE);

            //メイン処理を別スレッドに渡す
            new Thread(this).start();
            rootActivity.showProgress(true);
        }
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // Stops the auto-slide ticks before the fragment goes away, so no posted tick touches the
        // pager afterwards.
        stopAutoScroll();
        if(rootLayout != null){
            rootLayout = null ;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // fragmentをstackから解除する場合
        if(rootLayout != null){
            // Detaching here lets onCreateView add the same rootLayout to a new container later.
            ViewGroup parent = (ViewGroup)rootLayout.getParent();  //追加済みならレイアウトを解除
            if (parent != null) {
                parent.removeView(rootLayout);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The preference file name is the configured prefix and the activity's appId joined by
        // "_".
        String shardPrefKey = AppConfig.getInstance().getPrefKey() + "_" + rootActivity.appId ;
        SharedPreferences prefs = getActivity().getSharedPreferences(shardPrefKey, Context.MODE_PRIVATE);

        if(rootActivity != null) {
            // Resets activity-wide state each time this screen returns to the foreground: the
            // beacon flag, the back flag and the retry counter.
            rootActivity.beaconStopped = false;
            rootActivity.clearBackFlag();
            rootActivity.retryCount = 0;    //リトライ上限回数初期化
            //メニュー表示切り替え
            if(rootActivity.bottomMenuFragment != null){
                // The bottom menu's left and right slots get icon and action codes 3 and 4 for
                // this screen.
                rootActivity.bottomMenuFragment.setLeftIcon(3);
                rootActivity.bottomMenuFragment.setLeftAction(3);
                rootActivity.bottomMenuFragment.setRightIcon(4);
                rootActivity.bottomMenuFragment.setRightAction(4);
            }
            if(rootActivity.ticketFragment != null){
                // When a ticket fragment exists, the footer is hidden while this screen is shown.
                rootActivity.setFooterFragmentVisible(false);
            }
        }
        // Set on every resume, after the menu and footer have been updated.
        rootActivity.flagEi = true ;
    }

    @Override
    public void run() {
        try {
            // 待機してから描画指示
            Thread.sleep(500);
            // A handler on the main looper is needed because views may only be created and changed
            // on the UI thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The view may have been cleared in onDestroy or the fragment detached during
                    // the wait; then the spinner is only hidden.
                    if(rootLayout == null || getActivity() == null) {
                        rootActivity.showProgress(false);
                        return;
                    }
                    // Order matters: buildShopDetails fills imageUrls and adds the pager before
                    // addPageControl counts the URLs and appends the dots below it.
                    buildShopDetails();
                    addPageControl();
                    // プログレスを無効化
                    rootActivity.showProgress(false);
                }
            });
        }catch (InterruptedException e) {
            // An interrupted wait skips the build entirely, and the progress indicator is not
            // hidden.
            e.printStackTrace();
        }
    }
}
