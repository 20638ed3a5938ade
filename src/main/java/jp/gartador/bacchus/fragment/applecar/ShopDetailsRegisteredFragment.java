/*
 * Shows the detail screen for one shop record passed in the arguments under "SHOP", building most
 * of its views in code on top of an inflated layout: a navigation bar, name, address and company
 * rows, an explanation block with a favorite button, a bordered block of category, phone, hours
 * and day-off rows, then an image pager with a dot indicator. onCreateView inflates the root
 * layout once and starts a thread (run) that waits 500 ms and posts buildLayout and then
 * addPageControl to the main thread. buildLayout fills imageUrls and pageCount, which
 * addPageControl, the pager adapter and the scroll task all read. When
 * rootActivity.autoSlideShopImages is set and there are at least two images, scheduleAutoScroll
 * keeps reposting itself on the shared handler; a drag pauses it, and stopAutoScroll in onDestroy
 * cancels any pending tick. Pager images are loaded by Glide with a Basic Authorization header.
 */
package jp.gartador.bacchus.fragment.applecar;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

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
import jp.gartador.bacchus.model.ShopRecord;
import jp.gartador.bacchus.network.api.PalletImageManager;

/**
 * Runnable supplies the delayed layout build started from onCreateView; the PageControl listener
 * lets a tapped dot move the pager through setCurrentPage.
 */
public class ShopDetailsRegisteredFragment extends AbstractCommonFragment implements Runnable,
        PageControl.OnPageControlGuidListener, PalletImageManager.ImageCallback {
    /**
     * Kept as a field because buildLayout and the favorite click read "REGISTER", "SHOP_CODE" and
     * "APP_ID" from it long after onCreate; it is set only when savedInstanceState is null.
     */
    public Bundle arguments;
    LinearLayout rootLayout;
    /**
     * Reassigned for every separator line built in buildLayout, so after the build it points at
     * the last one added.
     */
    ImageView divider;
    /**
     * Category display names, indexed by category id minus one in buildLayout.
     */
    private String[] categoryNames;
    RootActivityImpl rootActivity;
    DisplayMetrics displayMetrics;

    //スクロール
    int autoScrollIndex;
    /**
     * Each tick of scheduleAutoScroll creates a fresh task, so this holds only the most recently
     * posted one.
     */
    Runnable autoScrollTask;
    /**
     * Recomputed on every tick as pageCount + 1; the scroll task wraps autoScrollIndex back to 0
     * once it reaches this value.
     */
    int loopLimit;          //繰り返し制御用終了値
    /**
     * scheduleAutoScroll recomputes this on every call before posting, so a value stored elsewhere
     * lasts only until the next schedule.
     */
    int scrollDelay;
    /**
     * Created only in the auto-scroll branch of buildLayout; the scroll task and the touch
     * listener call setScrollDuration on it, and both run only in that branch.
     */
    FixedDurationScroller scrollTimer;
    private ViewPager viewPager = null;

    private PageControl pageControl;
    /**
     * Becomes true on the first auto-scroll tick; the touch listener treats a drag as user
     * scrolling only while this is true.
     */
    boolean autoScrolling = false;
    /**
     * Marks that a drag interrupted auto scrolling, so that the following ACTION_UP restarts the
     * ticks.
     */
    boolean touchScrolling = false;
    /**
     * Every auto-scroll tick is posted on this handler, which lets stopAutoScroll cancel them all
     * at once.
     */
    final Handler handler = new Handler();

    //最後のページから最初に戻る場合フラッグ。
    boolean wrapPending = false;
    /**
     * Guards the favorite button's click handler against re-entry while it runs.
     */
    public boolean favoriteInProgress = false;

    //ページング管理
    int pageCount;

    //リスト
    List<String> imageUrls = new ArrayList<String>();//リストの宣言

    //店舗の詳細情報
    ShopRecord shopInfo = null;

    // Fragment 生成時
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // tag is used as the sender name for every sendEvent call made from this fragment.
        super.onCreate(savedInstanceState);
        tag = "ShopDeatailsRegistered";

        // The host activity must be a RootActivityImpl; any other host fails this cast.
        rootActivity = (RootActivityImpl) getActivity();
        //　再生成時には以下は不要。
        if (null == savedInstanceState) {
            displayMetrics = getResources().getDisplayMetrics();
            arguments = getArguments();
            // buildLayout dereferences shopInfo without a null check, so a caller must always put
            // a ShopRecord under "SHOP".
            shopInfo = (ShopRecord) arguments.getSerializable("SHOP");

            // pagerHeight is this product times 480, truncated: with getAccelY 1.5 and getAccelX
            // 1.0, scaleFactor is 1.5 and pagerHeight 720.
            scaleFactor = rootActivity.getAccelY() * rootActivity.getAccelX();
            // The pager is as wide as getTouchX, with the fraction dropped.
            pagerWidth = (int) rootActivity.getTouchX();
            pagerHeight = (int) (scaleFactor * 480);
            // Category ids from the shop record map into this array with a one-based offset.
            categoryNames = getResources().getStringArray(R.array.array_catelogy);
        }

    }

    // レイアウト生成
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //　フラグメント登録前
        if (container == null) {
            // Without a container there is nothing to attach to, so no view is created.
            return null;
        }

        // 二回目以降の呼び出しでRootLayoutがnull以外の場合、Viewの親Viewを削除
        if (rootLayout != null) {
            // A view may have only one parent, so the cached rootLayout is detached from its old
            // parent before being returned; otherwise the framework's addView would throw
            // IllegalStateException.
            final ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }

            //再生成時、以下は不要
            return rootLayout;
        }

        // When restoring from saved state with no cached layout, nothing is inflated and null is
        // returned.
        if (null == savedInstanceState) {
            rootLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(
                    R.layout.fragment_shop_details_registered, null);
            rootLayout.setBackgroundColor(Color.WHITE);

            //初期表示 ProgressBar
            Thread th = new Thread(this);
            // The thread only sleeps and then posts the build to the main looper, so all view work
            // still happens on the main thread.
            th.start();
        }
        return rootLayout;
    }

    /**
     * フラグメント破棄時
     */
    @Override
    public void onDestroy() {

        // Cancelling the pending tick stops the self-reposting scroll loop, which would otherwise
        // keep moving the pager after the fragment is gone.
        stopAutoScroll();
        //取り除く
        if (rootLayout != null) {
            rootLayout = null;
        }
        super.onDestroy();
    }

    /**
     * View破棄時、親Viewから取り除く
     */
    @Override
    public void onDestroyView() {

        // Detaching here lets onCreateView hand the same rootLayout to a new container later.
        if (rootLayout != null) {
            final ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The preferences name is the configured prefix, an underscore and rootActivity.appId.
        SharedPreferences pref = this.getActivity().getSharedPreferences(
                AppConfig.getInstance().getPrefKey() + "_" + rootActivity.appId,
                Context.MODE_PRIVATE);

        //rootActivity戻りチェック
        if (rootActivity != null) {
            //**** ビーコン停止回避チェック ****
            rootActivity.beaconStopped = false;
            // Back handling and the retry counter are reset each time this screen comes to the
            // front.
            rootActivity.clearBackFlag();
            rootActivity.retryCount = 0;
            //**** BottomMenu メニュー更新 *****
            if (rootActivity.bottomMenuFragment != null) {
                //メニュー更新
                rootActivity.bottomMenuFragment.setLeftIcon(3);//左非表示
                // Icon and action are set with the same code for each side: 3 on the left, 4 on
                // the right.
                rootActivity.bottomMenuFragment.setLeftAction(3);
                rootActivity.bottomMenuFragment.setRightIcon(4);//右非表示
                rootActivity.bottomMenuFragment.setRightAction(4);

            }

            // フラグメントがnullではないことを確認
            if (rootActivity.footerFragment != null) {
                // The footer stays hidden while this screen is shown.
                rootActivity.setFooterFragmentVisible(false);
            }
        }

        rootActivity.flagEi = true;

    }

    @Override
    public void run() {
        try {
            // The 500 ms wait happens off the main thread, so the progress indicator keeps
            // drawing; the build is then posted to the main looper because views may only be
            // touched there.
            Thread.sleep(500);
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {

                    // The fragment may have been destroyed during the wait (onDestroy nulls
                    // rootLayout) or detached from its activity; then only the progress indicator
                    // is hidden. rootActivity was captured in onCreate, so it is still usable
                    // here.
                    if (rootLayout == null || getActivity() == null) {
                        rootActivity.showProgress(false);
                        return;
                    }
                    // buildLayout must come first: it fills imageUrls, which addPageControl uses
                    // for the dot count, and it adds the pager above where the dots are appended.
                    buildLayout();
                    addPageControl();

                    rootActivity.showProgress(false);
                }
            });
        } catch (InterruptedException e) {
            // If the sleep is interrupted, nothing is posted and no layout is built.
            e.printStackTrace();
        }
    }

    //リサイズ画像（コマンド）
    private Bitmap scaleBitmap(Bitmap bmpImage) {

        // Scales both sides by getAccelX: a 40×30 bitmap with a factor of 1.5 becomes 60×45. A
        // factor of exactly 1.0 returns the same bitmap. bmpImage must be non-null when the factor
        // is not 1.0.
        if (rootActivity.getAccelX() != 1.0f) {
            return CommonUtils.scaleBitmap(bmpImage,
                    bmpImage.getWidth() * rootActivity.getAccelX(), bmpImage.getHeight() * rootActivity.getAccelX());
        } else {
            return bmpImage;
        }
    }

    //レイアウト生成(コマンド）
    private void buildLayout() {
        //親Layout
        ScrollView scrollView = rootLayout.findViewById(R.id.scrollView);
        // Each section is created and appended to contentLayout in turn, so the order of the
        // addView calls is the on-screen order from top to bottom.
        FrameLayout naviLayout = rootLayout.findViewById(R.id.navi);
        LinearLayout contentLayout = (LinearLayout) scrollView.findViewById(R.id.content);

        //margin算出用
        int margin = 0;
        // llp and flp are reused for many children; where one object is passed to two views, both
        // share the same margins.
        LinearLayout.LayoutParams llp;
        FrameLayout.LayoutParams flp;

        Activity activity = getActivity();
        LinearLayout linearLayout = new LinearLayout(activity);
        // margin, computed just below, is 1 dp in pixels times getAccelX divided by touchStartY,
        // truncated: density 3.0, getAccelX 1.0 and touchStartY 1.5 give 2 px. Every spacing below
        // is a multiple of it, so a result under 1 truncates to 0 and removes all of them,
        // including the one-margin-high dividers.
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        //pixel単位変換用
        margin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)
                * rootActivity.getAccelX() / rootActivity.touchStartY);

        //**** Navi ****
        //背景 (ImageView)
        String fileName = rootActivity.getCommonDirPath() + "omiseapp/nav_bar_bg.png";
        File imgFile = new File(fileName);
        // Navigation images are read as files from the common directory on disk, not from app
        // resources, then scaled by getAccelX.
        Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        //リサイズ処理
        bitmap = scaleBitmap(bitmap);
        Resources res = getResources();
        naviLayout.setBackground(new BitmapDrawable(res, bitmap));

        //タイトル　TextView
        activity = getActivity();
        TextView navigate = new TextView(activity);
        navigate.setText(R.string.app_shop_details_registered_navi);
        navigate.setTypeface(null, Typeface.BOLD);
        // setTextSize uses sp by default, so the 12 sp title grows with getAccelX.
        navigate.setTextSize(rootActivity.getAccelX() * 12);
        navigate.setTextColor(Color.rgb(0xff, 0xff, 0xff));
        flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        flp.gravity = Gravity.CENTER;
        navigate.setLayoutParams(flp);
        naviLayout.addView(navigate);

        //戻るアイコン
        fileName = rootActivity.getCommonDirPath() + "omiseapp/nav_icon_back.png";
        imgFile = new File(fileName);
        Bitmap btnBack = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        btnBack = scaleBitmap(btnBack);
        activity = getActivity();
        ImageView naviBack = new ImageView(activity);
        naviBack.setImageBitmap(btnBack);
        flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER_VERTICAL;
        // The back icon sits at the left, vertically centered, while the title at 276 is centered
        // in the bar.
        flp.leftMargin = margin * 7;
        naviBack.setLayoutParams(flp);
        naviBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity receives a "page_back" event from this tag and performs the
                // navigation.
                rootActivity.sendEvent(ShopDetailsRegisteredFragment.this.tag, "page_back", null);
            }
        });
        naviLayout.addView(naviBack);

        //**** 店舗名 ****
        activity = getActivity();
        // LinearLayoutを生成
        linearLayout = new LinearLayout(activity);
        //Layout Width,Height
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // This llp is also given to the name text at 322, so the text gets the same 10-margin top,
        // left and bottom inside its container.
        llp.topMargin = margin * 10;
        llp.leftMargin = margin * 10;
        llp.bottomMargin = margin * 10;
        linearLayout.setLayoutParams(llp);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));

        // UIコンポーネントの準備
        activity = getActivity();
        TextView textView = new TextView(activity);
        textView.setText(shopInfo.getShopName());
        textView.setTextSize(rootActivity.getAccelX() * 20);
        textView.setTextColor(Color.rgb(0xED, 0x02, 0x02));
        textView.setTypeface(null, Typeface.BOLD);
        textView.setLayoutParams(llp);
        linearLayout.addView(textView);
        contentLayout.addView(linearLayout);

        //**** ライン　****
        activity = getActivity();
        // One margin high, which makes each divider a single scaled line.
        divider = new ImageView(activity);
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                margin * 1);
        llp.leftMargin = margin * 20;
        llp.rightMargin = margin * 20;
        divider.setLayoutParams(llp);
        divider.setBackgroundColor(Color.rgb(0xD1, 0xD1, 0xD1));
        contentLayout.addView(divider);

        //**** アドレス　****
        activity = getActivity();
        // LinearLayoutを生成
        LinearLayout linearLayoutAdress = new LinearLayout(activity);
        //Layout Width,Height
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.leftMargin = margin * 20;
        linearLayoutAdress.setLayoutParams(llp);
        linearLayoutAdress.setOrientation(LinearLayout.HORIZONTAL);

        //アドレスアイコン
        fileName = rootActivity.getCommonDirPath() + "omiseapp/shop_icon-pin.png";
        imgFile = new File(fileName);
        Bitmap btnIcon = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        btnIcon = scaleBitmap(btnIcon);
        activity = getActivity();
        ImageView linkImage = new ImageView(activity);
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.topMargin = margin * 15;
        llp.leftMargin = margin * 20;
        linkImage.setLayoutParams(llp);
        linkImage.setImageBitmap(btnIcon);
        linearLayoutAdress.addView(linkImage);

        //アドレステキスト
        activity = getActivity();
        TextView adressText = new TextView(activity);
        adressText.setText(shopInfo.getAddress());
        adressText.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        adressText.setTextSize(rootActivity.getAccelX() * 14);
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.leftMargin = margin * 8;
        llp.topMargin = margin * 12;
        adressText.setLayoutParams(llp);
        linearLayoutAdress.addView(adressText);
        contentLayout.addView(linearLayoutAdress);

        //**** 会社名　****
        activity = getActivity();
        // LinearLayoutを生成
        LinearLayout linearLayoutComaniy = new LinearLayout(activity);
        //Layout Width,Height
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutAdress.setLayoutParams(llp);
        linearLayoutAdress.setOrientation(LinearLayout.HORIZONTAL);

        //会社アイコン
        fileName = rootActivity.getCommonDirPath() + "omiseapp/shop_icon-co.png";
        imgFile = new File(fileName);
        btnIcon = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        btnIcon = scaleBitmap(btnIcon);
        activity = getActivity();
        linkImage = new ImageView(activity);
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.topMargin = margin * 10;
        llp.leftMargin = margin * 20;
        llp.bottomMargin = margin * 8;
        linkImage.setLayoutParams(llp);
        linkImage.setImageBitmap(btnIcon);
        linearLayoutComaniy.addView(linkImage);

        //会社テキスト
        activity = getActivity();
        TextView comText = new TextView(activity);
        comText.setText(shopInfo.getCompanyName());
        comText.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        comText.setTextSize(rootActivity.getAccelX() * 14);
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes left, top, right, bottom, so this gives 8, 6, 0 and 15 margins.
        llp.setMargins(8 * margin, 6 * margin, 0, 15 * margin);
        comText.setLayoutParams(llp);
        linearLayoutComaniy.addView(comText);
        contentLayout.addView(linearLayoutComaniy);

        //**** 説明文　****
        activity = getActivity();
        // LinearLayoutを生成
        LinearLayout linearContent = new LinearLayout(activity);
        //Layout Width,Height
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // This grey block holds the explanation text and, below it, the favorite button.
        linearContent.setBackgroundColor(Color.rgb(0xed, 0xed, 0xed));
        linearContent.setOrientation(LinearLayout.VERTICAL);
        linearContent.setLayoutParams(llp);
        contentLayout.addView(linearContent);

        // 説明文の内側レイアウト
        activity = getActivity();
        LinearLayout linearContentInner = new LinearLayout(activity);
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // This llp is also passed to the explanation text at 461, so the inner layout and the text
        // share one set of margins.
        llp.topMargin = margin * 3;
        llp.leftMargin = margin * 3;
        llp.rightMargin = margin * 10;
        linearContentInner.setBackgroundColor(Color.rgb(0xed, 0xed, 0xed));
        linearContentInner.setOrientation(LinearLayout.VERTICAL);
        linearContentInner.setLayoutParams(llp);
        linearContent.addView(linearContentInner);

        //説明テキスト
        activity = getActivity();
        TextView contentText = new TextView(activity);
        contentText.setText(R.string.app_shop_details_expain);
        //行間を設定
        float lineMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (float) 6, getResources().getDisplayMetrics());
        // Adds a fixed 6 dp between lines with multiplier 1; it uses the raw display metrics, so
        // unlike margin it is not scaled by getAccelX or touchStartY.
        contentText.setLineSpacing(lineMargin, 1);
        contentText.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        contentText.setTextSize(rootActivity.getAccelX() * 12);
        // Raw pixel padding, not scaled.
        contentText.setPadding(30, 22, 0, 0);
        contentText.setLayoutParams(llp);
        linearContentInner.addView(contentText);

        //お気に入りボタン
        fileName = rootActivity.getCacheDirPath() + "omiseapp/shop_btn_favorite.png";
        imgFile = new File(fileName);
        boolean registered = arguments.getBoolean("REGISTER", false);
        if (registered) {
            fileName = rootActivity.getCacheDirPath() + "omiseapp/shop_btn_favorite_registered.png";
            imgFile = new File(fileName);
        }

        Bitmap btnFavorite = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        btnFavorite = scaleBitmap(btnFavorite);
        activity = getActivity();
        final ImageView btnFav = new ImageView(activity);
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.setMargins(20 * margin, 15 * margin, 20 * margin, 30 * margin);
        btnFav.setLayoutParams(llp);
        res = getResources();
        // As a background, the image is stretched to the full button width.
        btnFav.setBackground(new BitmapDrawable(res, btnFavorite));

        linearContent.addView(btnFav);

        //ボタンイベント
        btnFav.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                //ボタンの2回押し防止
                if (favoriteInProgress) {
                    return;
                }
                favoriteInProgress = true;
                // The shop id and the "SHOP_CODE" argument go to the activity, and countEe is
                // bumped once per accepted click.
                rootActivity.addAppleCarShop(shopInfo.getId(), arguments.getString("SHOP_CODE"));
                rootActivity.countEe++;

                Bundle args = new Bundle();
                // The "APP_ID" argument is forwarded under the key "SHOP_ID" with the
                // "load_app_omise" event.
                args.putInt("SHOP_ID", arguments.getInt("APP_ID"));
                rootActivity.sendEvent(ShopDetailsRegisteredFragment.this.tag, "load_app_omise", args);

                favoriteInProgress=false;


            }
        });

        //**** カテゴリー情報まとめ *******
        activity = getActivity();
        // LinearLayoutを生成 フレームレイアウト 0
        LinearLayout linearLayoutFrame = new LinearLayout(activity);
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutFrame.setLayoutParams(llp);
        linearLayoutFrame.setOrientation(LinearLayout.VERTICAL);
        // Called after setLayoutParams, but the frame holds this same llp object, so the margins
        // still apply at the next layout pass.
        llp.setMargins(20 * margin, 15 * margin, 20 * margin, 0);
        Drawable drawable = getResources().getDrawable(R.drawable.border_shop_details_registered);
        linearLayoutFrame.setBackground(drawable);

        //***category 情報****
        activity = getActivity();
        // LinearLayoutを生成 1
        LinearLayout linearLayoutLabel = new LinearLayout(activity);
        //LabelのLayout Width,Height
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // Each information row is a horizontal pair: a fixed-width label and its value.
        linearLayoutLabel.setOrientation(LinearLayout.HORIZONTAL);
        llp.topMargin = 10 * margin;
        linearLayoutLabel.setLayoutParams(llp);


        // カテゴリ UIコンポーネントの準備
        activity = getActivity();
        TextView labelText = new TextView(activity);
        labelText.setText(R.string.apple_car_category);
        labelText.setTextColor(Color.rgb(0x3c, 0x3c, 0x3c));
        labelText.setTextSize(rootActivity.getAccelX() * 13);
        labelText.setPadding(40, 0, 0, 0);
        // Labels are a quarter of getTouchX wide: 1080 gives 270 px, which lines up the value
        // columns of all four rows.
        labelText.setLayoutParams(new LinearLayout.LayoutParams(
                (int) (rootActivity.getTouchX() * 0.25),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayoutLabel.addView(labelText);


        //2
        activity = getActivity();
        // LinearLayoutを生成
        LinearLayout linearLayoutCategory = new LinearLayout(activity);
        //Layout Width,Height
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutCategory.setOrientation(LinearLayout.VERTICAL);
        linearLayoutCategory.setLayoutParams(llp);

        //カテゴリーIDを分割
        String categoryString = shopInfo.getIdCategory();
        // split takes a regex, so '+' is escaped. "3+7" gives ["3","7"]; "+3" or "3++7" yields an
        // empty piece that the loop skips, and trailing empties such as in "3+" are dropped by
        // split.
        String[] split = categoryString.split("\\+");

        for (int count = 0; split.length > count; count++) {
            if (split[count].isEmpty()) {
                continue;
            }
            //カテゴリー画像
            fileName = rootActivity.getCommonDirPath() + "omiseapp/pop_icon_" + split[count] + ".png";
            imgFile = new File(fileName);
            Bitmap btnCategory = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            btnCategory = scaleBitmap(btnCategory);

            // After scaleBitmap the icon is halved again: 80×60 with getAccelX 1.5 becomes 120×90,
            // then 60×45.
            double w = btnCategory.getWidth();
            double h = btnCategory.getHeight();
            //0.5にリサイズ
            w *= 0.5;
            h *= 0.5;
            btnCategory = Bitmap.createScaledBitmap(btnCategory, (int) w, (int) h, true);
            LinearLayout.LayoutParams llpText = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            llpText.bottomMargin = 3 * margin;

            activity = getActivity();
            TextView textViewCategory = new TextView(activity);
            // Ids are one-based: "3" shows categoryNames[2]. A non-numeric id throws
            // NumberFormatException, and 0 or an id past the array length throws
            // ArrayIndexOutOfBoundsException.
            textViewCategory.setText(categoryNames[Integer.parseInt(split[count]) - 1]);
            textViewCategory.setTextColor(Color.rgb(0x3c, 0x3c, 0x3c));
            textViewCategory.setGravity(Gravity.CENTER_VERTICAL);
            textViewCategory.setTextSize(rootActivity.getAccelX() * 11);
            textViewCategory.setLayoutParams(llpText);
            res = getResources();
            // The icon is drawn to the left of the category name at its own size.
            textViewCategory.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(res, btnCategory), null, null, null);
            textViewCategory.setCompoundDrawablePadding(10 * margin);
            linearLayoutCategory.addView(textViewCategory);

        }
        linearLayoutLabel.addView(linearLayoutCategory);
        linearLayoutFrame.addView(linearLayoutLabel);

        //** divider **
        activity = getActivity();
        divider = new ImageView(activity);
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                margin * 1);
        llp.topMargin = margin * 8;
        divider.setLayoutParams(llp);
        divider.setBackgroundColor(Color.rgb(0xD1, 0xD1, 0xD1));
        linearLayoutFrame.addView(divider);

        //***電話情報**
        activity = getActivity();
        // LinearLayoutを生成 1
        LinearLayout linearPhone = new LinearLayout(activity);
        //LabelのLayout Width,Height
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        linearPhone.setOrientation(LinearLayout.HORIZONTAL);
        llp.topMargin = 8 * margin;
        linearPhone.setLayoutParams(llp);


        // 電話番号 UIコンポーネントの準備
        activity = getActivity();
        TextView labelTextPhone = new TextView(activity);
        labelTextPhone.setText(R.string.app_shop_details_phone_number);
        labelTextPhone.setTextColor(Color.rgb(0x3c, 0x3c, 0x3c));
        labelTextPhone.setTextSize(rootActivity.getAccelX() * 13);
        labelTextPhone.setPadding(40, 0, 0, 0);
        labelTextPhone.setLayoutParams(new LinearLayout.LayoutParams(
                (int) (rootActivity.getTouchX() * 0.25),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        linearPhone.addView(labelTextPhone);

        activity = getActivity();
        TextView phoneNumber = new TextView(activity);
        // The empty-string concatenation turns whatever getPhoneNumber returns into text,
        // including a null, which shows as "null".
        phoneNumber.setText("" + shopInfo.getPhoneNumber());
        phoneNumber.setTextColor(Color.rgb(0x3c, 0x3c, 0x3c));
        phoneNumber.setTextSize(rootActivity.getAccelX() * 13);
        phoneNumber.setPadding(0, 20, 0, 0);
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        phoneNumber.setLayoutParams(llp);
        linearPhone.addView(phoneNumber);

        linearLayoutFrame.addView(linearPhone);

        //** divider **
        activity = getActivity();
        divider = new ImageView(activity);
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                margin * 1);
        llp.topMargin = margin * 8;
        divider.setLayoutParams(llp);
        divider.setBackgroundColor(Color.rgb(0xD1, 0xD1, 0xD1));
        linearLayoutFrame.addView(divider);

        //**** 営業時間情報****
        activity = getActivity();
        // LinearLayoutを生成 1
        LinearLayout linearOperation = new LinearLayout(activity);
        //LabelのLayout Width,Height
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        linearOperation.setOrientation(LinearLayout.HORIZONTAL);
        llp.topMargin = 8 * margin;
        linearOperation.setLayoutParams(llp);

        //営業時間ラベル UIコンポーネントの準備
        activity = getActivity();
        TextView labeltimeText = new TextView(activity);
        labeltimeText.setText(R.string.app_shop_details_business_time);
        labeltimeText.setTextColor(Color.rgb(0x3c, 0x3c, 0x3c));
        labeltimeText.setTextSize(rootActivity.getAccelX() * 13);
        labeltimeText.setPadding(40, 0, 0, 0);
        labeltimeText.setLayoutParams(new LinearLayout.LayoutParams(
                (int) (rootActivity.getTouchX() * 0.25),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        linearOperation.addView(labeltimeText);


        activity = getActivity();
        TextView WorkTime = new TextView(activity);
        WorkTime.setText(shopInfo.getWorkTime());
        WorkTime.setTextColor(Color.rgb(0x3c, 0x3c, 0x3c));
        WorkTime.setTextSize(rootActivity.getAccelX() * 13);
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        WorkTime.setLayoutParams(llp);
        linearOperation.addView(WorkTime);

        linearLayoutFrame.addView(linearOperation);

        //** divider **
        activity = getActivity();
        divider = new ImageView(activity);
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                margin * 1);
        llp.topMargin = margin * 8;
        divider.setLayoutParams(llp);
        divider.setBackgroundColor(Color.rgb(0xD1, 0xD1, 0xD1));
        linearLayoutFrame.addView(divider);

        //** 定休日情報**
        activity = getActivity();
        // LinearLayoutを生成1
        LinearLayout linearDayOff = new LinearLayout(activity);
        //LabelのLayout Width,Height
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        linearDayOff.setOrientation(LinearLayout.HORIZONTAL);
        llp.topMargin = 8 * margin;
        linearDayOff.setLayoutParams(llp);

        //定休日ラベル UIコンポーネントの準備
        activity = getActivity();
        TextView labelTextDayOff = new TextView(activity);
        labelTextDayOff.setText(R.string.app_shop_details_day_off);
        labelTextDayOff.setTextColor(Color.rgb(0x3c, 0x3c, 0x3c));
        labelTextDayOff.setTextSize(rootActivity.getAccelX() * 13);
        labelTextDayOff.setPadding(40, 0, 0, 0);
        labelTextDayOff.setLayoutParams(new LinearLayout.LayoutParams(
                (int) (rootActivity.getTouchX() * 0.25),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        linearDayOff.addView(labelTextDayOff);

        activity = getActivity();
        TextView DayOff = new TextView(activity);
        DayOff.setText(shopInfo.getDayOff());
        DayOff.setTextColor(Color.rgb(0x3c, 0x3c, 0x3c));
        DayOff.setTextSize(rootActivity.getAccelX() * 13);
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        DayOff.setLayoutParams(llp);
        linearDayOff.addView(DayOff);

        linearLayoutFrame.addView(linearDayOff);

        //** divider **
        activity = getActivity();
        divider = new ImageView(activity);
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                margin * 1);
        llp.topMargin = margin * 8;
        divider.setLayoutParams(llp);
        divider.setBackgroundColor(Color.rgb(0xD1, 0xD1, 0xD1));
        linearLayoutFrame.addView(divider);
        // The bordered block is added only after all four rows and their dividers are in it.
        contentLayout.addView(linearLayoutFrame);
        //** スクロール画像**

        //リストにイメージを追加　add()メソッド。
        if (!shopInfo.getImage1().equals("")) {
            imageUrls.add(shopInfo.getImage1());
        }
        if (!shopInfo.getImage2().equals("")) {
            imageUrls.add(shopInfo.getImage2());
        }
        if (!shopInfo.getImage3().equals("")) {
            imageUrls.add(shopInfo.getImage3());
        }
        if (!shopInfo.getImage4().equals("")) {
            imageUrls.add(shopInfo.getImage4());
        }

        //ViewPageビュー
        activity = getActivity();
        // Sized to pagerWidth × pagerHeight, both computed in onCreate.
        viewPager = new ViewPager(activity);
        // レイアウトの定義
        llp = new LinearLayout.LayoutParams(
                pagerWidth,
                pagerHeight
        );
        llp.topMargin = 15 * margin;
        viewPager.setLayoutParams(llp);

        //PAGE ADAPTER
        PageAdapter adapter = new PageAdapter(imageUrls);
        // The page count is taken once here; the scroll task and touch listener rely on it.
        pageCount = imageUrls.size();
        try {
            // Automatic scrolling runs only when rootActivity.autoSlideShopImages is set and there are at least
            // two images; otherwise the pager is static and only page-change events update the
            // dots.
            if (rootActivity.autoSlideShopImages && pageCount > 1) {

                //スクロール関連 緩いスクロール設定
                activity = getActivity();
                // The scroll task and the touch listener change the duration on this object.
                scrollTimer = new FixedDurationScroller(activity);

                viewPager.setAdapter(adapter);
                //スクロール
                scheduleAutoScroll(viewPager);
                viewPager.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // A drag while auto scrolling cancels the pending tick. Returning false
                        // leaves the event to the pager, so manual swiping still works.
                        if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                                && autoScrolling == true) {
                            touchScrolling = true;
                            stopAutoScroll();
                        } else if (event.getAction() == MotionEvent.ACTION_UP
                                && touchScrolling == true) {
                            touchScrolling = false;
                            // On release after a drag, ticking resumes; from the last page,
                            // autoScrollIndex 0 makes the next tick go to the first page, and
                            // scheduleAutoScroll then recomputes the delay as 550 ms.
                            scrollTimer.setScrollDuration(100);
                            //最後のpageの場合は・・・
                            if (viewPager.getCurrentItem() >= pageCount - 1) {
                                wrapPending = true;
                                scrollDelay = 100;
                                autoScrollIndex = 0;
                            }
                            scheduleAutoScroll(viewPager);
                        }
                        return false;
                    }
                });
            } else {
                // Without auto scrolling, this listener alone keeps the dots in step with the
                // pager.
                viewPager.setAdapter(adapter);
                viewPager.addOnPageChangeListener(pageChangeListener);

            }
            viewPager.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
        }
        // True exactly when at least one image URL was added above, so the pager appears only when
        // it has pages.
        if (!shopInfo.getImage1().equals("") || !shopInfo.getImage2().equals("")
                || !shopInfo.getImage3().equals("") || !shopInfo.getImage4().equals("")) {


            contentLayout.addView(viewPager);
        }
    }

    //PAGE制御用
    private void addPageControl() {
        // Appends the dot indicator below the pager with one dot per image URL. Its margin is 1 dp
        // divided by touchStartY without the getAccelX factor, so it differs from buildLayout's
        // margin whenever getAccelX is not 1.
        ScrollView scrollView;
        int margin;
        LinearLayout contentLayout;
        //**** パーツ追加 ****
        scrollView = rootLayout.findViewById(R.id.scrollView);
        contentLayout = (LinearLayout) scrollView.findViewById(R.id.content);

        //pixel単位変換用
        margin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / rootActivity.touchStartY);
        //**** PageControl 追加　****
        //page追加
        pageControl = new PageControl(getActivity());
        //Index（最初は白丸）
        pageControl.resetControls();
        // With this registered, tapping a dot reaches setCurrentPage.
        pageControl.setOnPageControlGuidListener(this);
        //pageControlのインデックスを追加
        int size = imageUrls.size();
        // With no images no dots are added, though the empty control is still placed in the
        // layout.
        for (int index = 0; index < size; index++) {
            pageControl.addControl();
        }

        LinearLayout.LayoutParams  llParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        llParams.topMargin = 8 * margin;
        llParams.bottomMargin = 12 * margin;
        pageControl.setLayoutParams(llParams);

        contentLayout.addView(pageControl);
    }

    //****************** イメージ処理 *********************//
    int pagerWidth = 0;
    int pagerHeight = 0;
    float scaleFactor = 0;

    //スクロール停止
    public void stopAutoScroll() {
        // A null token removes every callback and message on the handler; here that is only the
        // pending scroll tick.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * PageControlの選択したpageページを通知
     *
     * @param page 選択のpageページ
     */
    @Override
    public void setCurrentPage(int page) {
        // PageControl counts pages from 1 and the pager from 0, so page 2 selects item 1.
        viewPager.setCurrentItem(page - 1);
    }

    //ViewPagerページ送り検知
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int arg0) {
            // Reads the pager's current item rather than the arg0 passed to the callback.
            if (pageControl != null) pageControl.setSelectedControl(viewPager.getCurrentItem());
        }

        @Override
        public void onPageScrollStateChanged(int state) {

            // スクロール停止時にPageControlを更新
            if (state == ViewPager.SCROLL_STATE_IDLE && rootActivity.pageScrollLocked == false && pageControl != null) {
                pageControl.setSelectedControl(viewPager.getCurrentItem());
            }

        }
    };

    /**
     * 画像読み込み完了
     */
    @Override
    public void onImageReady(Bitmap bitmap, String uuid) {
        if(bitmap != null) {
            // Fits the bitmap inside a square of 44 % of getTouchX: 1080 gives 475, and a 950×500
            // bitmap scales by min(0.5, 0.95) = 0.5 to 475×250. A null bitmap is ignored.
            float maxSize = (int) (rootActivity.getTouchX() * 0.44);
            float scale = Math.min(maxSize / bitmap.getWidth(), maxSize / bitmap.getHeight());
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
        }
    }

    public void scheduleAutoScroll(final ViewPager pager) {

        // Each tick ends by calling scheduleAutoScroll again, which forms a loop that runs until
        // stopAutoScroll removes the pending post.
        autoScrollTask = new Runnable() {
            @Override
            public void run() {
                autoScrolling = true;
                int page = pager.getCurrentItem();
                loopLimit = pageCount + 1;

                // With two pages the index just alternates: it moves to 0, then 1, and when it
                // reaches 2 it resets to 0.
                if (pageCount == 2) {
                    if (autoScrollIndex == pageCount) {
                        autoScrollIndex = 0;
                    }
                    scrollTimer.setScrollDuration(500);
                    pager.setCurrentItem(autoScrollIndex++, true);
                    pager.addOnPageChangeListener(pageChangeListener);
                } else {
                    // If the current page is ahead of the index (other than loopLimit - 1) or more
                    // than one page behind it, the index restarts from the page after the current
                    // one: page 3 with index 1 and loopLimit 5 sets it to 4.
                    if ((page > autoScrollIndex && page != loopLimit - 1) ||
                            page < autoScrollIndex - 1) {
                        autoScrollIndex = page;
                        autoScrollIndex++;
                    }
                    //後方スクロールの無条件ループ用
                    if (page == loopLimit - 1) {
                        scrollTimer.setScrollDuration(0);
                    } else {
                        scrollTimer.setScrollDuration(500);
                    }
                    //通常スクロール
                    pager.setCurrentItem(autoScrollIndex, true);
                    pager.addOnPageChangeListener(pageChangeListener);
                    autoScrollIndex++;
                    //前スクロール無条件終了値⇒無条件ループ
                    if (autoScrollIndex >= loopLimit) {
                        scrollTimer.setScrollDuration(0);
                        autoScrollIndex = 0;
                    }
                }
                scheduleAutoScroll(pager);
            }
        };
        //リセット　初回移動は余裕をもって移動・・・
        scrollDelay = (autoScrollIndex == 0) ? 550 : rootActivity.slideInterval;
        // scrollDelay is 550 ms whenever autoScrollIndex is 0 (the first tick and after each
        // wrap), otherwise rootActivity.slideInterval.
        handler.postDelayed(autoScrollTask, scrollDelay);
    }

    //ViewPager用アダプター
    class PageAdapter extends PagerAdapter {

        /**
         * Holds the same list object that buildLayout passed in, so getCount reflects the list's
         * current size.
         */
        List<String> urls = null;

        public PageAdapter(List<String> urls) {
            this.urls = urls;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Pages are built only while the fragment is attached to an activity.
            if (getActivity() != null) {
                String url = urls.get(position);

                ImageView imageView = new ImageView(getActivity());
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        pagerHeight
                );
                imageView.setLayoutParams(llp);

                // Basic auth credentials: "userId:userPass" from AppConfig, Base64-encoded with
                // NO_WRAP so the header value stays on one line.
                String auth = AppConfig.getInstance().getUserId()
                        + ":" + AppConfig.getInstance().getUserPass();
                byte[] data = auth.getBytes();
                String base64 = Base64.encodeToString(data, Base64.NO_WRAP);

                LazyHeaders.Builder aBuilder = new LazyHeaders.Builder()
                        .addHeader("Authorization", "Basic " + base64);

                // GlideUrl pairs the URL with the headers, so the image request carries the
                // Authorization header.
                com.bumptech.glide.load.model.GlideUrl glideUrl = new com.bumptech.glide.load.model.GlideUrl(url, aBuilder.build());
                // The application context keeps the load independent of this fragment's lifecycle;
                // skipMemoryCache(true) bypasses Glide's memory cache for these images.
                Glide.with(rootActivity.getApplicationContext())
                        .load(glideUrl)
                        .asBitmap().skipMemoryCache(true)
                        .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                                // The load can finish after the fragment has detached, so the
                                // result is applied only while an activity is still present.
                                if (resource != null && getActivity() != null) {
                                    Drawable drawable = new BitmapDrawable(getResources(), resource);
                                    // Used as a background, the image is stretched to the view's
                                    // full width and pagerHeight.
                                    imageView.setBackground(drawable);
                                }
                            }
                        });
                // The wrapper layout is the page object returned to the pager; isViewFromObject
                // matches pages by identity against it.
                LinearLayout pageLayout = new LinearLayout(getActivity());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );
                pageLayout.setLayoutParams(lp);
                pageLayout.setOrientation(LinearLayout.VERTICAL);
                pageLayout.addView(imageView);
                container.addView(pageLayout);
                return pageLayout;
            }
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the wrapper that instantiateItem added for this position.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return urls.size();
        }
    }
}
