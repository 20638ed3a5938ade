/*
 * Builds and runs the app's home screen as a fragment. onCreate copies layout flags from the
 * hosting RootActivityImpl and the static settings objects. onCreateView inflates the root layout
 * once and starts a thread that only posts run's body to the main looper, where applyLayout
 * assembles an image slideshow, an optional WebView with a back/forward/browser/reload bar, and
 * one of several button layouts chosen by activity flags. Sizes are pixels computed from
 * activity.getTouchX(), getTouchY() and uiScale, and startAutoScroll drives the slideshow by
 * reposting itself on handler. Button taps play a shared animation and call the base class
 * listener when it ends, loadWebUrl reloads the WebView on every resume, and onDestroy releases
 * views, bitmaps, listeners and pending scroll callbacks.
 */
package jp.gartador.bacchus.fragment;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.common.method.ImagePagerAdapter;
import jp.gartador.bacchus.common.method.FixedDurationScroller;
import jp.gartador.bacchus.common.method.PageControl;
import jp.gartador.bacchus.model.AppSettings;
import jp.gartador.bacchus.model.LayoutConfig;
import jp.gartador.bacchus.storage.SessionPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so the fragment itself is the build task started in onCreateView, and
 * PageControl.OnPageControlGuidListener so taps on the page indicator reach setCurrentPage.
 */
public class TopFragment extends AbstractCommonFragment implements Runnable, PageControl.OnPageControlGuidListener {

    // Define variables
    RelativeLayout rootLayout;
    RootActivityImpl activity;
    Resources resources;
    ImageView imageView;
    Animation buttonAnim;
    /**
     * Adapter size used by the auto-scroll tick: pageCount plus one, recomputed on every tick.
     */
    int adapterPageCount;
    /**
     * Delay in milliseconds of the next auto-scroll tick, set by startAutoScroll to 550 when
     * currentPage is 0 and to activity.slideInterval otherwise.
     */
    int scrollDelay;
    /**
     * Index the next auto-scroll tick moves the pager to; it wraps to 0 once it reaches the
     * adapter size, and is resynced when the user drags the pager elsewhere.
     */
    int currentPage;
    /**
     * Number of configured top images, not counting the duplicate first image the adapter may hold
     * at its end.
     */
    int pageCount;

    private ViewPager viewPager = null;
    private ImagePagerAdapter pageAdapter;
    /**
     * Handler() without a looper argument binds to the looper of the thread that constructs the
     * fragment; every auto-scroll tick is posted here, and cancelAutoScroll clears all of its
     * callbacks.
     */
    final Handler handler = new Handler();

    private TopWebView webView;
    private NavigationButton navButton1;
    private NavigationButton navButton2;
    private NavigationButton navButton3;
    private NavigationButton navButton4;
    private NavigationButton navButton5;
    private NavigationButton arbeitButton;
    private NavigationButton nightButton;
    private NavigationButton shainButton;
    private NavigationButton serviceButton;
    private NavigationButton memberButton;
    private PageControl pageControl;
    /**
     * Copied from activity.headerVisible in onCreate and applied to the header in onResume.
     */
    private boolean showNavigation = true;
    /**
     * When false together with customLayout or legacyMode, applyLayout hides the image header; it
     * also selects which top margin formulas the WebView and custom buttons use.
     */
    private boolean fixedLayout = true;
    /**
     * Gates setupWebView in applyLayout and, with fixedLayout, selects the top margin branch in
     * createCustomButtons.
     */
    private boolean showBottomBar = false;
    /**
     * Gates the button setup in applyLayout; without a custom layout the plain layout builds
     * buttons regardless.
     */
    private boolean showButtonGrid = true;
    /**
     * When true, heights measured from getTouchY() subtract 200 * uiScale and the last button's
     * bottom margin uses the footer height; onCreate forces it true when footerRaised is set.
     */
    private boolean fullHeightLayout = true;
    /**
     * Either this or footerCompact makes the web bar visible; footerRaised also lifts that bar and
     * the last button above the footer fragment.
     */
    private boolean footerRaised = false;
    /**
     * Hides the footer fragment in onResume and gives the last button a 50 dp bottom margin.
     */
    private boolean footerCompact = false;

    /**
     * Multiplies the slideshow width in setupViewPager; 1.0 keeps the full getTouchX() width.
     */
    private double widthScale = 1.0;
    /**
     * Multiplies the 536 × scale part of the slideshow height, and the same term in
     * createCustomButtons.
     */
    private double heightScale = 1.0;
    /**
     * Fractions of getTouchX() and of the usable height used as the image header's left and top
     * margins; topRatio applies only with the "free" style.
     */
    private double leftRatio = 0.0;
    private double topRatio = 0.0;
    /**
     * Selects the larger fixed term added to the slideshow height (44 versus 11 times scale) and,
     * together with showControls, the offset used by custom buttons.
     */
    private boolean useLargeOffset = true;
    /**
     * When false no PageControl is built, and custom buttons use a smaller offset below the image.
     */
    private boolean showControls = true;
    /**
     * URL chosen by setupWebView before any member parameter is appended; restoreBaseUrl puts it
     * back into currentUrl.
     */
    private String baseUrl = null;
    private boolean legacyMode = false;
    /**
     * Must be true, together with store token support in the settings, for loadWebUrl to take the
     * token header path.
     */
    private boolean tokenMode = false;
    /**
     * Set by appendMembersParam once a member number is appended; from then on every plain load in
     * loadWebUrl installs the wrapping WebViewClient.
     */
    private boolean hasMembersParam = false;

    /**
     * Copy of activity.slideInterval taken in setupViewPager; startAutoScroll reads the delay from
     * the activity directly.
     */
    int pageSpacing;
    /**
     * Scroller injected into the ViewPager by reflection so each move's duration can be set; stays
     * null if the field lookup fails.
     */
    FixedDurationScroller pagerScroller;
    /**
     * URL loaded by loadWebUrl; member parameters are appended to it in place, so it can differ
     * from baseUrl.
     */
    private String currentUrl;
    /**
     * Last tick created by startAutoScroll; onDestroy removes it from handler.
     */
    Runnable autoScrollTask;
    /**
     * Product of activity.getAccelX() and getAccelY(), set in onCreate and used to scale the fixed
     * pixel offsets below.
     */
    float uiScale;
    private ImageView uploadView;
    /**
     * Default upload image, kept so a long press can restore it and onDestroy can recycle it.
     */
    Bitmap uploadBitmap;
    final Handler uiHandler = new Handler();
    private float screenWidth = 0.0F;

    // URL生成で使用するキー値
    private String memberUrlKey1;
    /**
     * Substrings that mark a URL as member-targeted, re-read from the settings on each
     * appendMembersParam call.
     */
    private String memberUrlKey2;
    private String memberUrlKey3;
    /**
     * Tags of the custom buttons added by createCustomButtons, in creation order;
     * bindNavClickListeners looks each one up to attach itemClickListener.
     */
    private List<String> buttonTags;
    /**
     * WebView fractions: width of getTouchX(), height of the space left after the navigation
     * height, and left/top margins; 1, 1, 0, 0 unless customize settings are loaded.
     */
    private double webWidthRatio = 1.0;
    private double webHeightRatio = 1.0;
    private double webLeftRatio = 0;
    private double webTopRatio = 0;
    /**
     * True when RootActivityImpl.appCustomizeSettings.loaded; then layout flags, ratios and
     * buttons come from those settings and their JSON.
     */
    private boolean customLayout = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one the upload image's chooser uses in setupUploadImage. The
        // chosen URI becomes a file path, is shown at once, and is saved so setupUploadImage
        // reloads it with Glide on the next build. A null path returns with no change; any
        // exception, including one from a missing result intent, is printed and ignored.
        if (requestCode == 1){
            try {
                Uri uri = data.getData();
                String src = CommonUtils.getFilePath(getContext(), uri, getContext().getContentResolver());
                if (src == null) {
                    return;
                }
                Bitmap tmpBmp = BitmapFactory.decodeFile(src);
                uploadView.setImageBitmap(tmpBmp);

                // 選択された画像のフルパスをストアする
                SessionPrefs.getInstance(getActivity()).setImageUpload(src);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tag names this fragment in log lines and in every listener and event call below.
        tag = "TopFragment";

        // アクティビティ情報を保持
        activity = ((RootActivityImpl) getActivity());

        // リソース情報を保持
        resources = getActivity().getResources();

        // デバイスのPixel幅を取得
        // 全般的に必用なためクラス変数として確保
        screenWidth = activity.getTouchX();

        // レイアウト全般の拡大比率
        uiScale = activity.getAccelX() * activity.getAccelY();

        // アクティビティオブジェクトが nullでないことを確認
        if (activity == null) {
            return;
        }

        // ビーコン停止中ならステータスをONに戻す
        activity.beaconStopped = false;

        // バックキーのフラグを落とす
        activity.clearBackFlag();

        // 引数を生成
        Bundle data = getArguments();

        // Resets the activity's retry counter on creation; onResume resets it again.
        activity.retryCount = 0;

        // ナビゲーションメニューを設置（アニメーション設定なし）
        if (data != null && activity.bottomMenuFragment != null) {
            // The LEFT_NAVIGATION and RIGHT_NAVIGATION arguments are kept in the inherited
            // leftNavigation and rightNavigation fields, which onResume reads again to restore the
            // bottom menu. getInt gives 0 for an absent key.
            leftNavigation = data.getInt("LEFT_NAVIGATION");
            activity.bottomMenuFragment.setLeftIcon(leftNavigation);
            activity.bottomMenuFragment.setLeftAction(leftNavigation);

            rightNavigation = data.getInt("RIGHT_NAVIGATION");
            activity.bottomMenuFragment.setRightIcon(rightNavigation);
            activity.bottomMenuFragment.setRightAction(rightNavigation);
        }

        // ツールバーの表示確認
        if (activity.footerFragment != null && !activity.isFinishing()) {
            // Shows the footer fragment only while the activity is not finishing.
            activity.setFooterFragmentVisible(true);
        }

        showNavigation = activity.headerVisible;

        // Copied once; later changes on the activity do not reach this fragment until it is
        // created again.
        legacyMode = activity.legacyMode;
        fullHeightLayout = activity.fullHeightLayout;

        // レイアウト関連フラグ更新
        if (RootActivityImpl.appSettings.footerRaised) {
            // A raised footer always implies the full-height layout, so the height formulas
            // subtract 200 * uiScale in this mode.
            fullHeightLayout = true;
            footerRaised = true;
        }

        if (RootActivityImpl.appSettings.footerCompact) {
            footerCompact = true;
        }

        // Loaded customize settings override every layout flag and ratio; otherwise legacyMode
        // alone turns off the image header and the button grid, and applyLayout then builds the
        // WebView for it.
        customLayout = RootActivityImpl.appCustomizeSettings.loaded;
        if (customLayout) {
            fixedLayout = RootActivityImpl.appCustomizeSettings.imageVisible;
            showBottomBar = RootActivityImpl.appCustomizeSettings.webviewVisible;
            showButtonGrid = RootActivityImpl.appCustomizeSettings.buttonVisible;
            widthScale = RootActivityImpl.appCustomizeSettings.imageWidth;
            heightScale = RootActivityImpl.appCustomizeSettings.imageHeight;
            leftRatio = RootActivityImpl.appCustomizeSettings.imageXPosition;
            topRatio = RootActivityImpl.appCustomizeSettings.imageYPosition;
            useLargeOffset = RootActivityImpl.appCustomizeSettings.imageTextVisible;
            showControls = RootActivityImpl.appCustomizeSettings.imageCtrlVisible;
            webWidthRatio = RootActivityImpl.appCustomizeSettings.webviewWidth;
            webHeightRatio = RootActivityImpl.appCustomizeSettings.webviewHeight;
            webLeftRatio = RootActivityImpl.appCustomizeSettings.webviewXPosition;
            webTopRatio = RootActivityImpl.appCustomizeSettings.webviewYPosition;
        } else if (legacyMode) {
            fixedLayout = false;
            showButtonGrid = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Calls activity.initAppFolders with the app id and the language stored for it before any
        // file path is read; onResume repeats the call.
        activity.initAppFolders(activity.appId, SessionPrefs.getInstance(getContext()).getLanguage(activity.appId));

        if (container == null) {
            // コンテナがnullの場合は、UIを構築しない
            return null;
        }

        if (rootLayout != null) {
            // すでにViewが生成されている場合は、既存のViewを返す
            // 親にアタッチされているView自身の参照を削除する
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            // A view can have only one parent, so the cached layout is detached before the new
            // container adds it.
            if (parent != null) {
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }

        // The screen is built whenever no view exists yet. The build is posted back to the UI
        // thread from a new thread.
        if (rootLayout == null) {
            // レイアウトを生成
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_top, null);
            // アニメーションを取得
            buttonAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.top_btn_anim);
            // 画面の構築を開始
            new Thread(this).start();
        }
        // A stored, non-empty user id not yet sent is marked as sent, and beacons restart through
        // processBeacons when the activity reports them stopped. An early return with the cached
        // layout skips this check.
        if (!SessionPrefs.getInstance(activity).getUserId(activity.appId).isEmpty() && !SessionPrefs.getInstance(activity).isMemberIdSent()) {
            // 会員IDが保存されていて、未送信の場合はフラグを立てる
            SessionPrefs.getInstance(activity).setMemberIdSent(true);
            // ビーコンの開始
            if (activity.beaconStopped) {
                activity.processBeacons();
            }
        }


        // Returned before run's posted body has laid anything out, so the screen fills in after
        // the view is attached.
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // WebViewの破棄
        if (webView != null) {
            // Loading is stopped and both clients are detached before destroy, so no WebView
            // callback reaches this fragment's fields once they are nulled below.
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.destroy();
            webView = null;
        }


        // Anonymous listener objects hold a reference to this fragment; they are nulled along with
        // the views that use them.
        webViewClient = null;

        if (imageView != null) {
            imageView.setImageDrawable(null);
            imageView.setBackgroundDrawable(null);
            imageView = null;
        }



        if (uploadView != null) {
            uploadView.setOnClickListener(null);
            uploadView.setImageDrawable(null);
            uploadView.setBackgroundDrawable(null);
            uploadView = null;
        }

        // Recycled only after uploadView has stopped showing it, since a recycled bitmap cannot be
        // drawn.
        if (uploadBitmap != null) {
            uploadBitmap.recycle();
            uploadBitmap = null;
        }

        if (pageControl != null) {
            pageControl.release();
            pageControl = null;
        }

        // Each grid button loses its click listener and is reset before its reference is dropped;
        // the variant buttons further down lose their backgrounds instead.
        if (navButton1 != null) {
            navButton1.setOnClickListener(null);
            navButton1.reset();
            navButton1 = null;
        }
        if (navButton2 != null) {
            navButton2.setOnClickListener(null);
            navButton2.reset();
            navButton2 = null;
        }
        if (navButton3 != null) {
            navButton3.setOnClickListener(null);
            navButton3.reset();
            navButton3 = null;
        }
        if (navButton4 != null) {
            navButton4.setOnClickListener(null);
            navButton4.reset();
            navButton4 = null;
        }
        if (navButton5 != null) {
            navButton5.setOnClickListener(null);
            navButton5.reset();
            navButton5 = null;
        }

        if (itemClickListener != null) {
            itemClickListener = null;
        }

        if (arbeitButton != null) {
            arbeitButton.setBackgroundDrawable(null);
            arbeitButton.reset();
            arbeitButton = null;
        }
        if (nightButton != null) {
            nightButton.setBackgroundDrawable(null);
            nightButton.reset();
            nightButton = null;
        }
        if (shainButton != null) {
            shainButton.setBackgroundDrawable(null);
            shainButton.reset();
            shainButton = null;
        }
        if (serviceButton != null) {
            serviceButton.setBackgroundDrawable(null);
            serviceButton.reset();
            serviceButton = null;
        }
        if (memberButton != null) {
            memberButton.setBackgroundDrawable(null);
            memberButton.reset();
            memberButton = null;
        }

        if (pagerScroller != null) {
            pagerScroller = null;
        }

        if (pageAdapter != null) {
            pageAdapter.release();
            pageAdapter = null;
        }

        // The pager loses its listeners and adapter after the adapter has released its pages.
        if (viewPager != null) {
            viewPager.setOnTouchListener(null);
            viewPager.setOnPageChangeListener(null);
            viewPager.setAdapter(null);
            viewPager = null;
        }

        if (pageChangeListener != null) {

            pageChangeListener = null;
        }
        // 自動ページ送りの停止
        if (autoScrollTask != null) {
            // Removes the pending tick so the self-rescheduling slideshow stops moving the pager
            // it captured.
            handler.removeCallbacks(autoScrollTask);
            autoScrollTask = null;
        }

        // ここからUI系破棄




        if (rootLayout != null) {
            rootLayout.setBackgroundDrawable(null);
            rootLayout.setBackground(null);
            rootLayout.removeAllViews();
            rootLayout = null;
        }

        super.onDestroy();

        // Clears the static beacon flag after the base class teardown.
        RootActivityImpl.beaconActive = false;
    }

    @Override
    public void onDestroyView(){

        // Marks the top screen inactive; onResume sets it back to true.
        activity.topActive = false;

        super.onDestroyView();

        // Detaching here lets onCreateView hand the same rootLayout to a new container without
        // rebuilding it.
        if (rootLayout != null) {
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.initAppFolders(activity.appId, SessionPrefs.getInstance(getContext()).getLanguage(activity.appId));

        // アクティビティ情報を取得
        if (activity != null) {

            // Every resume scrolls the home content back to the top.
            ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);

            scrollView.fullScroll(ScrollView.FOCUS_UP);

            activity.beaconStopped = false;

            // バックキーのフラグを落とす
            activity.clearBackFlag();

            // 会員情報取得フラグを立てる
            activity.fetchMemberStatus();
            // Sets the activity's top-screen state: active, with no pending transition or reload.
            activity.topActive = true;
            activity.transitionPending = false;
            activity.reloadPending = false;

            // 通信リトライ回数を初期化
            activity.retryCount = 0;

            // メニュー状態を初期化
            if (activity.bottomMenuFragment != null) {
                // A negative side value clears that side with 0; a non-negative one goes through
                // setSideIcon/setSideAction with side 0 for left and 1 for right. The right side
                // falls back to value 4 when rightMenuEnabled is false or rightMenuHidden is true.
                if(leftNavigation >= 0) {
                    activity.bottomMenuFragment.setSideIcon(leftNavigation, 0);
                    activity.bottomMenuFragment.setSideAction(leftNavigation, 0);
                }else{
                    activity.bottomMenuFragment.setLeftIcon(0);
                    activity.bottomMenuFragment.setLeftAction(0);
                }
                if(rightNavigation >= 0) {
                    if (activity.rightMenuEnabled && !activity.rightMenuHidden) {
                        activity.bottomMenuFragment.setSideIcon(rightNavigation, 1);
                        activity.bottomMenuFragment.setSideAction(rightNavigation, 1);
                    }else{
                        activity.bottomMenuFragment.setRightIcon(4);
                        activity.bottomMenuFragment.setRightAction(4);
                    }
                }else{
                    activity.bottomMenuFragment.setRightIcon(0);
                    activity.bottomMenuFragment.setRightAction(0);
                }
                // Uses showNavigation, captured from activity.headerVisible in onCreate.
                activity.setHeaderVisible(showNavigation);
            }

            if (activity.footerFragment != null) {
                // footerCompact hides the footer fragment; otherwise the footer is shown with
                // "HOME," and its visibility follows fullHeightLayout.
                if (footerCompact) {
                    activity.setFooterFragmentVisible(false);
                } else {
                    activity.showNavigationFooter("HOME,", (NavigationButton) null);
                    activity.setFooterFragmentVisible(fullHeightLayout);
                }
            }

            // 上部ナビゲーションが非表示でもボタン画像のフラグを下ろす
            activity.headerImageChanged = false;
        }

        // The WebView exists only when applyLayout built it; each resume reloads currentUrl, which
        // may already carry a member parameter from an earlier load.
        if (webView != null) {
            loadWebUrl();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * 画面の構築（メインスレッドで処理をする）
     */
    @Override
    public void run() {
        // Runs on the thread started in onCreateView and only posts the build to the main looper,
        // since views may be touched only on the UI thread.
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // TopFragmentなどがdetachされていたら処理を強制中断
                    if (isDetached() || getActivity() == null) {
                        // ログ出力する
                        Log.e(tag, "!! TopFragment is detached !!");
                        // The post can run after the fragment has left its activity; then nothing
                        // is built and the progress indicator is not cleared here.
                        return;
                    }
                    // レイアウト調整
                    applyLayout();
                    // フッタボタンのバインド
                    bindFooterButtons();
                    // プログレス解除
                    activity.showProgress(false);
                    // トラッキング処理
                    activity.trackScreen(getActivity().getString(R.string.ga_top));
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * レイアウトの設定
     */
    private void applyLayout() {

        // uploadTopLayout builds the upload image, five image buttons and a small slideshow in
        // fixed order; otherwise the header, WebView, buttons and web bar are each built from the
        // flags set in onCreate. In the upload variant setupViewPager runs last and gives the
        // slideshow frame its own size and margins.
        if (activity.uploadTopLayout) {
            LinearLayout headerLayout = (LinearLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.top_image_frame);
            FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            headerLayout.setLayoutParams(params1);


            setupBackground();

            setupUploadImage();

            setupNavButtons();

            layoutNavButtons();

            bindNavClickListeners();

            setupViewPager();
        }else {

            LinearLayout headerLayout = (LinearLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.top_image_frame);

            // The header is hidden only when fixedLayout is false and a custom or legacy layout is
            // active; the plain layout always shows the slideshow.
            if (!fixedLayout && (customLayout || legacyMode)) {
                headerLayout.setVisibility(View.GONE);
            } else {
                // ビューページャの構成
                setupViewPager();

                if (showControls) {
                    // ページコントロールの構成
                    setupPageControl();
                }

                // カスタムレイアウト使用時はleftRatio/topRatioで位置を設定する
                int left = 0;
                int top = 0;
                // left is a fraction of getTouchX(); top applies only to the "free" style.
                // Example: getTouchY() 1920, uiScale 1.0, fullHeightLayout and topRatio 0.1 give
                // (1920 − 200) × 0.1 = 172 px.
                if (RootActivityImpl.appCustomizeSettings.loaded) {
                    left = (int) (activity.getTouchX() * leftRatio);
                    if (RootActivityImpl.appCustomizeSettings.style.equals("free")) {
                        double calcHeight = fullHeightLayout ? activity.getTouchY() - 200 * uiScale : activity.getTouchY();
                        top = (int) (calcHeight * topRatio);
                    }
                }

                FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                params1.topMargin = top;
                params1.leftMargin = left;
                headerLayout.setLayoutParams(params1);
            }

            // WebViewの構成
            if (showBottomBar || (!customLayout && legacyMode)) {
                // Without a custom layout, legacyMode alone builds the WebView, in place of the
                // header and buttons it turned off in onCreate.
                this.setupWebView();
            }

            setupBackground();

            // メニューボタンの構成
            if (showButtonGrid || (!customLayout && !legacyMode)) {
                // setupNavButtons returns at once for custom layouts and createCustomButtons adds
                // the JSON buttons instead; bindNavClickListeners must run after either, since it
                // binds the fields or tags they just set.
                setupNavButtons();

                if (customLayout) {
                    createCustomButtons();
                } else {
                    layoutNavButtons();
                }

                bindNavClickListeners();
            }

            // The web bar shows only for footerRaised or footerCompact; otherwise it is hidden and
            // its buttons get no images.
            if (!(footerRaised || footerCompact)) {
                LinearLayout footer = (LinearLayout) rootLayout.findViewById(R.id.top_footer);
                footer.setVisibility(View.GONE);
            }else {
                // 戻るボタンの構成
                ImageButton footerButton1 = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button1);
                Bitmap bitmap;
                // Back and forward use a StateListDrawable pairing an enabled and a disabled
                // image; onPageFinished toggles setEnabled on these buttons, which switches the
                // shown image. The browser and reload buttons get only an enabled state.
                bitmap = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_back.png").getAbsolutePath());
                Drawable state01;
                state01 = new BitmapDrawable(resources, bitmap);

                bitmap = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_back_disabled.png").getAbsolutePath());
                Drawable state02;
                state02 = new BitmapDrawable(resources, bitmap);

                StateListDrawable state = new StateListDrawable();
                state.addState(new int[]{android.R.attr.state_enabled}, state01);
                state.addState(new int[]{-android.R.attr.state_enabled}, state02);
                footerButton1.setImageDrawable(state);

                // 進むボタンの構成
                ImageButton footerButton2 = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button2);

                Bitmap bitmap2;
                bitmap2 = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_next.png").getAbsolutePath());
                Drawable state03;
                state03 = new BitmapDrawable(resources, bitmap2);

                bitmap2 = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_next_disabled.png").getAbsolutePath());
                Drawable state04;
                state04 = new BitmapDrawable(resources, bitmap2);

                StateListDrawable state2 = new StateListDrawable();
                state2.addState(new int[]{android.R.attr.state_enabled}, state03);
                state2.addState(new int[]{-android.R.attr.state_enabled}, state04);
                footerButton2.setImageDrawable(state2);

                // 外のブラウザで開くボタンの構成
                ImageButton footerButton3 = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button3);
                Bitmap bitmap3;
                bitmap3 = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_out.png").getAbsolutePath());
                Drawable state05;
                state05 = new BitmapDrawable(resources, bitmap3);

                StateListDrawable state3 = new StateListDrawable();
                state3.addState(new int[]{android.R.attr.state_enabled}, state05);
                footerButton3.setImageDrawable(state3);

                // リロードボタンの構成
                ImageButton footerButton4 = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button4);

                Bitmap bitmap4;
                bitmap4 = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_reload.png").getAbsolutePath());
                Drawable state06;
                state06 = new BitmapDrawable(resources, bitmap4);

                StateListDrawable state4 = new StateListDrawable();
                state4.addState(new int[]{android.R.attr.state_enabled}, state06);
                footerButton4.setImageDrawable(state4);



                LinearLayout footerLayout = (LinearLayout) rootLayout.findViewById(R.id.top_footer);

                if (footerRaised) {
                    // Raised: the 50 dp bar sits above the footer fragment, overlapping it by 15
                    // dp. Example at density 3.0: 50 dp = 150 px, 15 dp = 45 px, and a 168 px
                    // footer gives a 123 px bottom margin.
                    int bottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, resources.getDisplayMetrics());

                    int lpHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lpHeight);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.bottomMargin = (int) activity.footerFragment.getFooterHeight() - bottomPadding;
                    footerLayout.setLayoutParams(params);
                } else {
                    // Otherwise the 50 dp bar is aligned to the bottom with no margin.
                    int lpHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lpHeight);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    footerLayout.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Fills the top frame with a tappable image: a default image file under getUrlCommon(),
     * replaced by the user's saved file when one is stored. The frame is getTouchX() wide and 500
     * × scale high.
     */
    private void setupUploadImage() {
        float layoutScale = activity.getAccelX() * activity.getAccelY();
        FrameLayout frameLayout = (FrameLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.top_frame);


        // 画像全体の領域を設定
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) activity.getTouchX(), (int) (500 * layoutScale));
        frameLayout.setLayoutParams(params);

        // ImageViewの設定

        uploadBitmap = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "zuttoride/home_upload.png").getAbsolutePath());
        // Scaled only when getAccelY() is not 1.0: scaleBitmap is asked for width getTouchX() and
        // the height times getAccelY(), e.g. 400 px with getAccelY() 1.5 asks for 600 px.
        if (activity.getAccelY() != 1.0f) {
            uploadBitmap = CommonUtils.scaleBitmap(uploadBitmap, activity.getTouchX(), uploadBitmap.getHeight() * activity.getAccelY());
        }
        uploadView = new ImageView(getActivity());

        uploadView.setImageBitmap(uploadBitmap);
        uploadView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String fullPath = SessionPrefs.getInstance(getContext()).getImageUpload();
        // A saved path is loaded by Glide into the same view, center-cropped, showing the default
        // bitmap until it loads; the view size set below comes from the default bitmap either way.
        if ((fullPath != null) && (!fullPath.equals(""))) {
            com.bumptech.glide.Glide.with(getContext())
                    .load(fullPath)
                    .skipMemoryCache(false)
                    .centerCrop()
                    .placeholder(new BitmapDrawable(getContext().getResources(), uploadBitmap))
                    .into(uploadView);
        }
        // ImageViewに設定する画像のサイズを設定
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(uploadBitmap.getWidth(), uploadBitmap.getHeight());
        uploadView.setLayoutParams(imageParams);

        uploadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // Before KitKat the generic GET_CONTENT picker is used, from KitKat on
                // OPEN_DOCUMENT with CATEGORY_OPENABLE; the gallery ACTION_PICK intent is offered
                // as an extra choice in the same chooser.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                } else {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                }
                intent.setType("image/*");
                final Intent pickIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickIntent.setType("image/*");

                Intent chooserIntent = Intent.createChooser(intent, "Select Image");
                chooserIntent.putExtra(
                        Intent.EXTRA_INITIAL_INTENTS,
                        new Intent[]{
                                pickIntent
                        }
                );

                // Request code 1 must match the check in onActivityResult.
                startActivityForResult(chooserIntent, 1);
            }
        });

        uploadView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                String strFilePath = SessionPrefs.getInstance(getContext()).getImageUpload();
                // Offers removal only when a path is stored. Confirming restores the default
                // bitmap and stores an empty path, which setupUploadImage treats as no saved
                // image.
                if (!strFilePath.equals("")) {
                    // 確認ダイアログを表示
                    String title = resources.getString(R.string.dialog_confirm_title);
                    String message = resources.getString(R.string.dialog_confirm_delete);
                    String yesText = resources.getString(R.string.dialog_button_yes);
                    String cancelText = resources.getString(R.string.dialog_button_cancel);

                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(yesText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    uploadView.setImageBitmap(uploadBitmap);
                                    // 画像を初期状態に戻し、保存したパスを消去
                                    SessionPrefs.getInstance(getActivity()).setImageUpload("");
                                }
                            })
                            .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // キャンセルボタンが押されたとき
                                    dialog.dismiss();
                                }

                            })
                            .show();
                    // setCancelable(false) leaves the dialog closable only through its two
                    // buttons.
                    alertDialog.setCancelable(false);
                }
                return false;
            }
        });

        frameLayout.addView(uploadView);

    }

    /**
     * オートスクロールのムービーの設定
     */
    private void setupViewPager() {

        // Same product as uiScale, recomputed here.
        float layoutScale = activity.getAccelX() * activity.getAccelY();

        float pxRoundedCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getActivity().getResources().getDisplayMetrics());
        pageSpacing = activity.slideInterval;

        // 1画像の領域を設定
        FrameLayout frameLayout = (FrameLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.top_image);

        // 自動スクロールの画像をaddViewにより設置
        viewPager = (ViewPager) frameLayout.findViewById(R.id.viewPager);
        viewPager.setBackground(null);

        // ViewPager生成後にスクロール時間を調整
        try {
            AccelerateInterpolator sInterpolator = new AccelerateInterpolator();
            Field mScroller;
            // Replaces ViewPager's private mScroller through reflection with a
            // FixedDurationScroller, so startAutoScroll and the touch handler can set each move's
            // duration. If the field is missing, pagerScroller stays null; if only the set fails,
            // pagerScroller exists but does not drive the pager.
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            pagerScroller = new FixedDurationScroller(viewPager.getContext(), sInterpolator);
            //Scrollerのコンストラクタを使いmScrollerに作成したScrollerを設定
            mScroller.set(viewPager, pagerScroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }

        // Default frame: full getTouchX() width, 580 × scale high. With customize settings, width
        // × widthScale and height 536 × scale × heightScale plus 44 × scale (useLargeOffset) or 11
        // × scale. Example: scale 1.0, heightScale 0.5 and useLargeOffset give 268 + 44 = 312 px.
        int calcWidth = (int) activity.getTouchX();
        int calcHeight = (int) (580 * layoutScale);

        // カスタムレイアウト使用時はwidthScale/heightScaleで任意サイズ設定をする
        if (RootActivityImpl.appCustomizeSettings.loaded) {
            calcWidth = (int) (calcWidth * widthScale);
            if (useLargeOffset) {
                calcHeight = (int) (536 * layoutScale * heightScale + 44 * layoutScale);
            } else {
                calcHeight = (int) (536 * layoutScale * heightScale + 11 * layoutScale);
            }
        }

        // 画像全体の領域を設定
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(calcWidth, calcHeight);
        // The upload variant replaces that size with 96 % of calcWidth by a quarter of
        // getTouchX(). Example getTouchX() 1080: 1036 × 270 px, bottom margin 162 px, top margin
        // 877 × scale.
        if ((activity.uploadTopLayout)) {
            params = new LinearLayout.LayoutParams((int) (calcWidth * 0.96), (int) (activity.getTouchX() * 0.25));
            params.topMargin = (int) (877 * layoutScale) ;
            params.bottomMargin = (int) (activity.getTouchX() * 0.15);
            params.leftMargin = (int) (14 * layoutScale);
        }
        frameLayout.setLayoutParams(params);

        // 画像データの配列をセット
        pageCount = RootActivityImpl.appSettings.getTopImages().size();

        // An empty image list leaves an adapter with no pages.
        try {

            // Each configured image id becomes one page, in list order.
            pageAdapter = new ImagePagerAdapter(this.getActivity());
            for (int i = 0; i < pageCount; i++) {
                AppSettings.TopImage item = RootActivityImpl.appSettings.getTopImages().get(i);
                int pageId = item.getImageId();
                pageAdapter.addPageId(pageId);
            }

            // Auto-scroll needs the activity flag and at least two images; with exactly two no
            // duplicate page is added and the tick slides back and forth instead.
            if (activity.autoScrollEnabled && pageCount > 1) {

                if (pageCount > 2) {
                    // 無限ループを演出するため先頭の画像を追加する
                    AppSettings.TopImage item = RootActivityImpl.appSettings.getTopImages().get(0);
                    int pageId = item.getImageId();
                    pageAdapter.addPageId(pageId);
                }

                // アダプターを設定
                viewPager.setAdapter(pageAdapter);

                // 自動スクロールを開始
                startAutoScroll(viewPager);

                // A drag while auto-scrolling cancels the pending tick; lifting the finger after
                // such a drag restarts it with a 100 ms scroll duration. Returning false lets the
                // pager still handle every event itself.
                final View.OnTouchListener pagerListener = new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_MOVE:
                                if (autoScrolling) {
                                    userDragged = true;
                                    cancelAutoScroll();
                                }
                                break;
                        }
                        // ユーザーが指を離した後も自動スクロールされるようにタイムラグで再開する
                        if (event.getAction() == MotionEvent.ACTION_UP) {

                            if (userDragged) {

                                if (pagerScroller != null) {
                                    pagerScroller.setScrollDuration(100);
                                }
                                // A release on the last real image or later resets currentPage to
                                // 0. With 4 images: released on 3, the next tick resyncs
                                // currentPage to 4 and slides to the duplicate of image 0;
                                // released on 4, it jumps to 0 with zero duration.
                                if (viewPager.getCurrentItem() >= pageCount - 1) {
                                    wrapToStart = true;
                                    scrollDelay = 100;
                                    currentPage = 0;
                                }
                                startAutoScroll(viewPager);
                                userDragged = false;
                            }
                        }
                        return false;
                    }
                };
                viewPager.setOnTouchListener(pagerListener);

            } else {
                // アダプターを設定
                viewPager.setAdapter(pageAdapter);
                // Without auto-scroll the indicator follows manual swipes through
                // pageChangeListener; in auto mode each tick sets the same listener.
                viewPager.setOnPageChangeListener(pageChangeListener);
            }

            // Reached only when nothing above threw; an exception skips this and is swallowed.
            viewPager.setVisibility(View.VISIBLE);

        } catch (Exception e) {
        }
    }

    /**
     * Shared by the tick and the touch listener: autoScrolling is set by the first tick,
     * userDragged marks a drag that cancelled scrolling, and wrapToStart marks a release on the
     * last real image.
     */
    boolean autoScrolling = false;
    boolean userDragged = false;
    boolean wrapToStart = false;

    /**
     * ページコントロールの設定
     */
    private void setupPageControl() {
        // LinearLayoutを取得
        LinearLayout layout = (LinearLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.top_image_frame);

        // ページコントロールを生成
        pageControl = new PageControl(getActivity());
        // Indicator taps come back to this fragment through setCurrentPage.
        pageControl.setOnPageControlGuidListener(this);

        // One dot per configured image; the duplicate first page the adapter may hold gets none.
        int pageCount = RootActivityImpl.appSettings.getTopImages().size();

        for (int i = 0; i < pageCount; i++) {
            pageControl.addControl();
        }

        // ページコントロールのレイアウト設定
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        pageControl.setLayoutParams(params);

        // ViewGroupにページコントロールを追加
        layout.addView(pageControl);
    }

    /**
     * WebViewの設定
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {

        // URLのセット
        // メンバーチェックフラグ設定による条件分岐
        String topFunctionName = RootActivityImpl.baseData.getButtonName(RootActivityImpl.appSettings.getTopFunction());
        // URL priority: reserved URL when set; payment URL when payments are enabled or the top
        // function is named "Payment"; the reserved URL again for member-check settings; the top
        // URL, falling back to the top page URL when empty; otherwise the top page URL.
        if (!RootActivityImpl.appCustomizeSettings.getUrlReserve().isEmpty()) {
            currentUrl = RootActivityImpl.appCustomizeSettings.getUrlReserve();
        } else if (RootActivityImpl.appSettings.isPaymentEnabled() || topFunctionName.equals("Payment")) {
            currentUrl = RootActivityImpl.appSettings.getPaymentUrl();
        } else if (RootActivityImpl.appSettings.getMemberCheckType().equals("1") || RootActivityImpl.appSettings.isMemberCheck()) {
            currentUrl = RootActivityImpl.appCustomizeSettings.getUrlReserve();
        } else if (RootActivityImpl.appSettings.hasTopUrl()) {
            currentUrl = RootActivityImpl.appSettings.getTopUrl();
            if (currentUrl == null || currentUrl.equals("")) {
                currentUrl = RootActivityImpl.appSettings.getTopPageUrl();
            }
        } else {
            // どのケースにも該当しない場合はトップ画面へ
            currentUrl = RootActivityImpl.appSettings.getTopPageUrl();
        }
        // Saved before loadWebUrl can append member parameters, so restoreBaseUrl can return to
        // it.
        baseUrl = currentUrl;
        // 1画像の領域を設定
        FrameLayout frameLayout = (FrameLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.top_frame);

        // WebViewを作成
        webView = new TopWebView(getActivity());
        // webViewClient keeps http and https links inside the view and updates the web bar;
        // loadWebUrl may later replace it with a forwarding client.
        webView.setWebViewClient(webViewClient); //NOSONAR

        // ジオロケーション処理
        webView.setWebChromeClient(new WebChromeClient() {

            // Called by WebView when an earlier geolocation prompt must be hidden; an error alert
            // is shown in its place.
            @Override
            public void onGeolocationPermissionsHidePrompt() {
                String title = getActivity().getResources().getString(R.string.dialog_error_title);
                String message = getActivity().getResources().getString(R.string.dialog_geolocation_error);
                String buttonText = getActivity().getResources().getString(R.string.dialog_button_close);
                CommonUtils.showAlertDialog(getActivity(), title, message, buttonText);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin,
                                                           final GeolocationPermissions.Callback callback) {
                // Yes grants the origin access for this request without retaining the decision
                // (third argument false); No only dismisses the dialog and leaves the callback
                // uninvoked.
                String title = getActivity().getResources().getString(R.string.dialog_geolocation_title);
                String message = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
                String yesText = getActivity().getResources().getString(R.string.dialog_button_yes);
                String noText = getActivity().getResources().getString(R.string.dialog_button_no);

                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(yesText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(noText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // キャンセルボタンが押されたとき
                                dialog.dismiss();
                            }
                        })
                        .show();
                alertDialog.setCancelable(false);
            }
        });

        // WebViewの設定
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setJavaScriptEnabled(true);
        // WebViewのビューポートをHTMLで指定されたビューポートと同じサイズにする
        webView.getSettings().setUseWideViewPort(true);
        // Webページが最初縮小した状態で読み込まれるように、Webページ全体の状態に合ったようにWebViewをズームするようにします。
        webView.getSettings().setLoadWithOverviewMode(true);
        // DOMストレージAPIを有効にします。
        webView.getSettings().setDomStorageEnabled(true);

        // プラグインを有効にします。
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // ユーザーエージェント
        String userAgent = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(userAgent + " PalletApp");

        // WebViewのズーム機能の設定
        webView.getSettings().setBuiltInZoomControls(true);
        // Zoom stays enabled while the on-screen zoom buttons are hidden: via
        // setDisplayZoomControls from Honeycomb on, via a reflective write to a private field
        // before it, falling back to turning built-in zoom off when that write fails.
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // WebViewのズームコントロールを表示しない
            webView.getSettings().setDisplayZoomControls(false);
        } else {
            try {
                Field mBuiltInZoomControls = webView.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
                mBuiltInZoomControls.setAccessible(true);
                mBuiltInZoomControls.set(webView.getSettings(), false);
            } catch (Exception e) {
                webView.getSettings().setBuiltInZoomControls(false);
            }
        }

        // Android 7.0未満ではジオロケーションのデータベースパスを設定する
        if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.N) {
            // The geolocation database goes in a private app directory, created on demand.
            final File geolocationDatabasePath = getActivity().getDir("localstorage", Context.MODE_PRIVATE);
            if (!geolocationDatabasePath.exists()) {
                geolocationDatabasePath.mkdirs();
            }
            webView.getSettings().setGeolocationDatabasePath(geolocationDatabasePath.getPath());
        }

        // ジオロケーションを許可
        webView.getSettings().setGeolocationEnabled(true);

        // WebViewのアドレスからコンテンツを読み込む
        loadWebUrl();

        // スクロールコンテナとしての振る舞いを許可するか
        webView.setScrollContainer(true);

        // Height withheld from the WebView: 200 × uiScale by default; with a raised footer, the
        // footer height plus (50 dp − 25 dp) plus the bottom menu bar height. Example at density
        // 3.0: 75 px plus a 168 px footer and a 150 px bar gives 393 px.
        float singleNavHeight = (200 * uiScale);
        if (footerRaised) {
            int bottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f, resources.getDisplayMetrics());
            int lpHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
            singleNavHeight = (int) activity.footerFragment.getFooterHeight() + (lpHeight - bottomPadding) + activity.bottomMenuFragment.getBarHeight();
        }

        // Width is a fraction of getTouchX(), height a fraction of what remains. Example:
        // getTouchY() 1920, uiScale 1.0, no raised footer and webHeightRatio 0.5 give (1920 − 200)
        // × 0.5 = 860 px.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) (activity.getTouchX() * webWidthRatio), (int) ((double) (activity.getTouchY() - singleNavHeight) * webHeightRatio));
        params.gravity = Gravity.TOP;

        int topMarginSize;
        // Outside the free style with fixedLayout, the WebView starts 620 × uiScale down plus
        // webTopRatio of the height below 200 × uiScale; e.g. uiScale 1.0, getTouchY() 1920 and
        // webTopRatio 0.25 give 620 + 430 = 1050 px. Otherwise webTopRatio alone positions it.
        if (LayoutConfig.getInstance(getActivity()).getStyle() != LayoutConfig.LayoutStyle.LAYOUT_STYLE_FREE && fixedLayout) {
            // メニューフラグメント分ハイトマージンを追加
            topMarginSize = (int) (620 * uiScale) + ((int) (((double) (activity.getTouchY() - 200 * uiScale)) * webTopRatio));
        } else {
            double calcHeight = fullHeightLayout ? activity.getTouchY() - 200 * uiScale : activity.getTouchY();
            topMarginSize = (int) (calcHeight * webTopRatio);
        }

        params.topMargin = topMarginSize;
        params.leftMargin = (int) (activity.getTouchX() * webLeftRatio);
        webView.setLayoutParams(params);

        // ViewGroupにWebViewを追加
        frameLayout.addView(webView);

    }

    /**
     * WebViewに表示するURLを更新
     */
    private void loadWebUrl() {

        // Each call takes exactly one path: payment headers, token header, or a plain load after
        // an optional member parameter. Only the plain path reaches the client swap at the end.
        if (currentUrl == null || currentUrl.equals("")) {
            return;
        }

        String paymentUrl = RootActivityImpl.appSettings.getPaymentUrl();
        // Matched by exact string equality; the client id and secret from the settings go in
        // custom request headers.
        if (currentUrl.equals(paymentUrl)) {
            String clientId = RootActivityImpl.appSettings.getPaymentClientId();
            String secret = RootActivityImpl.appSettings.getPaymentClientSecret();
            Map<String, String> customHeader = new HashMap<String, String>();
            customHeader.put("X-Pallet-Client-Id", clientId);
            customHeader.put("X-Pallet-Client-Secret", secret);
            webView.loadUrl(currentUrl, customHeader);
            return;
        }

        // The token header is sent even when the stored token is empty; in that case
        // appendMembersParam is tried as well.
        if (RootActivityImpl.appSettings.isStoreTokenEnabled() && tokenMode) {
            String authToken = SessionPrefs.getInstance(getContext()).getAuthToken(activity.appId);
            Map<String, String> customHeader = new HashMap<String, String>();
            customHeader.put("X-BizPalletStore-Token", authToken);
            if ("".equals(authToken)) {
                appendMembersParam();
            }
            webView.loadUrl(currentUrl, customHeader);
            return;
        }

        // With member URLs enabled, a stored user id is zero-padded to seven digits and appended
        // as "&members=" unless the URL already holds "&members"; id "42" gives "0000042". With no
        // user id, appendMembersParam is called.
        if (activity.memberUrlEnabled) {

            if (RootActivityImpl.userInfo.getUserId().equals("")) {
                appendMembersParam();
            } else {
                String memberNO = String.format("%1$07d", Integer.valueOf(RootActivityImpl.userInfo.getUserId()));
                if (!currentUrl.contains("&members")) {
                    currentUrl = currentUrl + "&members=" + memberNO;
                }
            }

        }
        webView.loadUrl(currentUrl);

        // Once a member parameter has been added, a new client replaces webViewClient. This client
        // reports each page start with "&members=" added to the URL and hands link loading, page
        // finish and TLS errors to webViewClient.
        if (hasMembersParam) {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
                    // Computes the member URL for the started page but passes it only to the base
                    // implementation; webViewClient's onPageStarted and onReceivedError are not
                    // reached through this client.
                    String memberNO = String.format("%1$07d", Integer.valueOf(RootActivityImpl.userInfo.getUserId()));
                    String recalcURL = url;

                    if (!recalcURL.contains("&members")) {
                        recalcURL = recalcURL + "&members=" + memberNO;
                    }

                    super.onPageStarted(view, recalcURL, favicon);
                }

                @Override
                public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                    return webViewClient.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onPageFinished(android.webkit.WebView view, String url) {
                    webViewClient.onPageFinished(view, url);
                }

                @Override
                public void onReceivedSslError(android.webkit.WebView view, SslErrorHandler sslErrorHandler, SslError error) {
                    webViewClient.onReceivedSslError(view, sslErrorHandler, error);
                }
            });
        }
    }

    /**
     * メニューボタンの設定
     */
    private void setupNavButtons() {

        // Custom layouts get their buttons from createCustomButtons instead.
        if (customLayout) {
            return;
        }

        // 1画像の領域を設定
        FrameLayout frameLayout = (FrameLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.top_frame);

        // ボタンを生成
        if (activity.downloadInProgress) {
            // setupNavButtons, layoutNavButtons and bindNavClickListeners test the same flags in
            // the same order (downloadInProgress, then uploadTopLayout), so they agree on which
            // button fields are set. Later addView calls draw above earlier ones where they
            // overlap.
            arbeitButton = new NavigationButton(getActivity());
            shainButton = new NavigationButton(getActivity());
            nightButton = new NavigationButton(getActivity());
            frameLayout.addView(arbeitButton);
            frameLayout.addView(shainButton);
            frameLayout.addView(nightButton);
        } else if (activity.uploadTopLayout) {
            serviceButton = new NavigationButton(getActivity());
            memberButton = new NavigationButton(getActivity());
            navButton2 = new NavigationButton(getActivity());
            navButton4 = new NavigationButton(getActivity());
            navButton5 = new NavigationButton(getActivity());
            frameLayout.addView(serviceButton);
            frameLayout.addView(memberButton);
            frameLayout.addView(navButton2);
            frameLayout.addView(navButton4);
            frameLayout.addView(navButton5);
        } else {
            navButton1 = new NavigationButton(getActivity());
            navButton2 = new NavigationButton(getActivity());
            navButton3 = new NavigationButton(getActivity());
            navButton4 = new NavigationButton(getActivity());
            navButton5 = new NavigationButton(getActivity());
            frameLayout.addView(navButton1);
            frameLayout.addView(navButton2);
            frameLayout.addView(navButton3);
            frameLayout.addView(navButton4);
            frameLayout.addView(navButton5);
        }
    }

    /**
     * Home画面の背景の設定
     */
    private void setupBackground() {

        // スクロールビューを取得
        ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);

        // フレームレイアウトを取得
        FrameLayout frameLayout = (FrameLayout) scrollView.findViewById(R.id.top_frame);

        // With these backgrounds cleared, the image set on rootLayout below shows through them.
        scrollView.setBackground(null);
        frameLayout.setBackground(null);


        Bitmap tmpBmp;
        // Read from the template folder; decodeFile returns null when the file cannot be decoded.
        tmpBmp = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlTemplate() + "home_bg.png").getAbsolutePath());
        rootLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), tmpBmp));


    }

    /**
     * メニューボタンの位置の設定
     */
    private void layoutNavButtons() {

        // ボタンの領域を設定
        FrameLayout.LayoutParams params;

        // ボタン1の背景画像の設定
        if (activity.downloadInProgress) {

            // Fixed offsets such as 620 are multiplied by k, the same product as uiScale.
            float k = activity.getAccelX() * activity.getAccelY();

            // １. アルバイトボタン
            Bitmap tmpBmp;
            tmpBmp = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_arbeit.png").getAbsolutePath());

            // Scaled only when getAccelY() is not 1.0: to getTouchX() wide and getAccelY() times
            // taller.
            if (activity.getAccelY() != 1.0f) {
                tmpBmp = CommonUtils.scaleBitmap(tmpBmp, activity.getTouchX(), tmpBmp.getHeight() * activity.getAccelY());
            }

            arbeitButton.setBackgroundDrawable(new BitmapDrawable(getResources(), tmpBmp));

            // ２. 社員ボタン
            tmpBmp = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_shain.png").getAbsolutePath());
            if (activity.getAccelY() != 1.0f) {
                tmpBmp = CommonUtils.scaleBitmap(tmpBmp, activity.getTouchX(), tmpBmp.getHeight() * activity.getAccelY());
            }

            shainButton.setBackgroundDrawable(new BitmapDrawable(getResources(), tmpBmp));

            // ３. ナイトボタン
            tmpBmp = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_night.png").getAbsolutePath());
            if (activity.getAccelY() != 1.0f) {
                tmpBmp = CommonUtils.scaleBitmap(tmpBmp, activity.getTouchX(), tmpBmp.getHeight() * activity.getAccelY());
            }

            nightButton.setBackgroundDrawable(new BitmapDrawable(getResources(), tmpBmp));

            // Each row below is full width and getTouchX() / 5.3 high, e.g. 1080 / 5.3 = 203 px
            // after truncation; rows start at 620, 760 and 900 times k.
            int leftRightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

            // １. アルバイトボタン
            params = new FrameLayout.LayoutParams((int) activity.getTouchX(), (int) (activity.getTouchX() / 5.3));
            params.gravity = Gravity.CENTER_HORIZONTAL;
            ;
            params.topMargin = (int) (620 * k);
            params.bottomMargin = leftRightMargin;
            arbeitButton.setLayoutParams(params);

            // ２. 社員ボタン
            params = new FrameLayout.LayoutParams((int) activity.getTouchX(), (int) (activity.getTouchX() / 5.3));
            params.gravity = Gravity.CENTER_HORIZONTAL;
            ;
            params.topMargin = (int) (760 * k);
            params.bottomMargin = leftRightMargin;
            shainButton.setLayoutParams(params);

            // ３. ナイトボタン
            params = new FrameLayout.LayoutParams((int) activity.getTouchX(), (int) (activity.getTouchX() / 5.3));
            params.gravity = Gravity.CENTER_HORIZONTAL;
            ;
            params.topMargin = (int) (900 * k);
            // The last row's 110 × k bottom margin leaves space below it in the frame.
            params.bottomMargin = (int) (110 * k);
            nightButton.setLayoutParams(params);

            return;
        }

        if ((activity.uploadTopLayout)) {


            float k = activity.getAccelX() * activity.getAccelY();

            // １. サービスボタン
            Bitmap tmpBmp;
            tmpBmp = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_btn_m-1_service.png").getAbsolutePath());
            if (activity.getAccelY() != 1.0f) {
                // Here both sides scale by getAccelY(), keeping each image's aspect ratio, and
                // each button below is sized to its bitmap.
                tmpBmp = CommonUtils.scaleBitmap(tmpBmp, tmpBmp.getWidth() * activity.getAccelY(), tmpBmp.getHeight() * activity.getAccelY());
            }

            serviceButton.setBackgroundDrawable(new BitmapDrawable(getResources(), tmpBmp));

            // ２. 会員ボタン
            Bitmap memberBmp = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_btn_m-2_member.png").getAbsolutePath());
            if (activity.getAccelY() != 1.0f) {
                memberBmp = CommonUtils.scaleBitmap(memberBmp, memberBmp.getWidth() * activity.getAccelY(), memberBmp.getHeight() * activity.getAccelY());
            }

            memberButton.setBackgroundDrawable(new BitmapDrawable(getResources(), memberBmp));

            // ３. スタンプボタン
            Bitmap stampBmp = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_btn_m-3_stamp.png").getAbsolutePath());
            if (activity.getAccelY() != 1.0f) {
                stampBmp = CommonUtils.scaleBitmap(stampBmp, stampBmp.getWidth() * activity.getAccelY(), stampBmp.getHeight() * activity.getAccelY());
            }

            navButton2.setBackgroundDrawable(new BitmapDrawable(getResources(), stampBmp));

            // ４. コラムボタン
            Bitmap columnBmp = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_btn_m-4_column.png").getAbsolutePath());
            if (activity.getAccelY() != 1.0f) {
                columnBmp = CommonUtils.scaleBitmap(columnBmp, columnBmp.getWidth() * activity.getAccelY(), columnBmp.getHeight() * activity.getAccelY());
            }

            navButton4.setBackgroundDrawable(new BitmapDrawable(getResources(), columnBmp));

            // ５. お知らせボタン
            Bitmap newsBmp = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_btn_m-5_news.png").getAbsolutePath());
            if (activity.getAccelY() != 1.0f) {
                newsBmp = CommonUtils.scaleBitmap(newsBmp, newsBmp.getWidth() * activity.getAccelY(), newsBmp.getHeight() * activity.getAccelY());
            }

            navButton5.setBackgroundDrawable(new BitmapDrawable(getResources(), newsBmp));
            // One density pixel; the first row's bottom margins use sixteen of it.
            int leftRightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getActivity().getResources().getDisplayMetrics());

            // １. サービスボタン
            params = new FrameLayout.LayoutParams(tmpBmp.getWidth(), tmpBmp.getHeight());
            // First row at 435 × k: service at the left, member centred with a right margin of 0.5
            // % of getTouchX(), stamp at the right. Second row at 0.912 × getTouchX(), e.g. 984 px
            // for 1080: column centred, news at the right.
            params.gravity = Gravity.TOP;
            ;
            params.topMargin = (int) (435 * k);
            params.bottomMargin = leftRightMargin * 16;
            serviceButton.setLayoutParams(params);

            // ２. 会員ボタン
            params = new FrameLayout.LayoutParams(memberBmp.getWidth(), memberBmp.getHeight());
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            ;
            params.topMargin = (int) (435 * k) ;
            params.rightMargin = (int) (activity.getTouchX() * 0.005);
            params.bottomMargin = leftRightMargin * 16;
            memberButton.setLayoutParams(params);

            // ３. スタンプボタン
            params = new FrameLayout.LayoutParams(stampBmp.getWidth(), stampBmp.getHeight());
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            ;
            params.topMargin = (int) (435 * k);
            navButton2.setLayoutParams(params);

            // ４. コラムボタン
            params = new FrameLayout.LayoutParams(columnBmp.getWidth(), columnBmp.getHeight());
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            ;
            params.rightMargin = (int) (activity.getTouchX() * 0.005);
            params.topMargin = (int) (activity.getTouchX() * 0.912);
            navButton4.setLayoutParams(params);

            // ５. お知らせボタン
            params = new FrameLayout.LayoutParams(newsBmp.getWidth(), newsBmp.getHeight());
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            ;
            params.topMargin = (int) (activity.getTouchX() * 0.912);
            params.bottomMargin = (int) (110 * k);
            navButton5.setLayoutParams(params);

            return;
        }else {

        // Default grid: five buttons labelled from activity.navLabel1 to navLabel5.
        float k = activity.getAccelX() * activity.getAccelY();

        // デフォルト値を設定
        String navLabel;

        // ボタン１の文字を設定
        navLabel = activity.navLabel1;
        navButton1.setNavigation(navLabel, NavigationButton.NavigationType.NAVIGATION_TOP);

        // ボタン２の文字を設定
        navLabel = activity.navLabel2;
        navButton2.setNavigation(navLabel, NavigationButton.NavigationType.NAVIGATION_TOP);

        // ボタン３の文字を設定
        navLabel = activity.navLabel3;
        navButton3.setNavigation(navLabel, NavigationButton.NavigationType.NAVIGATION_TOP);

        // ボタン４の文字を設定
        navLabel = activity.navLabel4;
        navButton4.setNavigation(navLabel, NavigationButton.NavigationType.NAVIGATION_TOP);

        // ボタン５の文字を設定
        navLabel = activity.navLabel5;
        navButton5.setNavigation(navLabel, NavigationButton.NavigationType.NAVIGATION_TOP);

        // ボタンの領域を設定
        // １. ボタン１
        float padRatio = 2.0f;
        int leftRightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
        // Top row: two buttons, each half of getTouchX() wide and getTouchX() / 6 × 2 high, left
        // and right at 620 × k. Example for 1080: 540 × 360 px.
        params = new FrameLayout.LayoutParams((int) (activity.getTouchX() / padRatio), (int) (activity.getTouchX() / 6.0f * padRatio));
        params.gravity = Gravity.TOP;
        params.topMargin = (int) (620 * k);
        params.bottomMargin = leftRightMargin;
        navButton1.setLayoutParams(params);

        // ２. ボタン２
        params = new FrameLayout.LayoutParams((int) (activity.getTouchX() / padRatio), (int) (activity.getTouchX() / 6.0f * padRatio));
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.topMargin = (int) (620 * k);
        params.bottomMargin = leftRightMargin;
        navButton2.setLayoutParams(params);

        // ３. ボタン３
        int flexHeight = (int) ((int) (activity.getTouchX() * 0.334) * 0.801);
        params = new FrameLayout.LayoutParams((int) activity.getTouchX() / 3, flexHeight);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        int topMargin = (int) (850 * k) + (leftRightMargin / 3);
        params.topMargin = topMargin;
        navButton3.setLayoutParams(params);

        // ４. ボタン４
        params = new FrameLayout.LayoutParams((int) activity.getTouchX() / 3, flexHeight);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.topMargin = topMargin;
        navButton4.setLayoutParams(params);

        // ５. ボタン５
        params = new FrameLayout.LayoutParams((int) activity.getTouchX() / 3, flexHeight);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.topMargin = topMargin;

        // Space under the last button follows the footer mode: raised adds the footer height plus
        // 50 dp − 15 dp, compact 50 dp, non-full-height nothing, otherwise the footer height.
        // Example raised at density 3.0 with a 168 px footer: 168 + 105 = 273 px.
        // createCustomButtons applies the same rule.
        if (footerRaised) {

            int bottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, resources.getDisplayMetrics());
            int lpHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
            params.bottomMargin = (int) activity.footerFragment.getFooterHeight() + (lpHeight - bottomPadding);
        } else if (footerCompact) {
            int lpHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
            params.bottomMargin = lpHeight;
        } else if (!fullHeightLayout) {
            params.bottomMargin = 0;
        } else {
            params.bottomMargin = (int) activity.footerFragment.getFooterHeight();
        }

        navButton5.setLayoutParams(params);
    }
    }

    /**
     * カスタムメニューボタン作成
     */
    private void createCustomButtons() {
        // 1画像の領域を設定
        FrameLayout frameLayout = (FrameLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.top_frame);

        // ボタンをリセット
        if (buttonTags != null && buttonTags.size() > 0) {
            // Replaces the tag list on every build, so tags from an earlier layout are never
            // bound.
            buttonTags.clear();
        }
        buttonTags = new ArrayList<>();

        // ボタンの領域を設定
        FrameLayout.LayoutParams buttonParams;

        // ボタンの設定
        int leftRightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());


        try {

            int topHeight = 0;
            int buttonNo = 1;
            String lowPositionTag = "";
            // Reads "button1", "button2" and so on, stopping at the first missing number, so a gap
            // ends the list. A missing "type", "x_position" or "y_position" throws JSONException,
            // which ends the loop and keeps the buttons added so far.
            JSONObject configData = RootActivityImpl.appCustomizeSettings.json;
            while (configData.has("button" + String.valueOf(buttonNo))) {

                String buttonLabel = configData.getJSONObject("button" + String.valueOf(buttonNo)).getString("type");
                // These locals shadow the fields leftRatio and topRatio, which position the image
                // header, not the buttons.
                double topRatio;
                double leftRatio = configData.getJSONObject("button" + String.valueOf(buttonNo)).getDouble("x_position");
                topRatio = configData.getJSONObject("button" + String.valueOf(buttonNo)).getDouble("y_position");
                // A missing or null "top_visible" counts as hidden; a hidden entry is skipped but
                // still advances buttonNo.
                boolean buttonVisible = !configData.getJSONObject("button" + String.valueOf(buttonNo)).isNull("top_visible");
                if (buttonVisible) {
                    buttonVisible = configData.getJSONObject("button" + String.valueOf(buttonNo)).getBoolean("top_visible");
                }
                // ボタンの非表示設定の場合は組み込まない
                if (!buttonVisible) {
                    buttonNo++;
                    continue;
                }
                // 設定情報が不正の場合
                if (buttonLabel.contains(",false")) {
                    // Strips any ",false" or ",true" text from the type before it becomes the
                    // label.
                    buttonLabel = buttonLabel.replace(",false", "");
                }
                if (buttonLabel.contains(",true")) {
                    buttonLabel = buttonLabel.replace(",true", "");
                }
                // ボタンの文字を設定
                NavigationButton customButton = new NavigationButton(getActivity());
                customButton.setNavigation(buttonLabel, NavigationButton.NavigationType.NAVIGATION_TOP);
                // The tag ties the view to its JSON key; the lowest-button search and
                // bindNavClickListeners find it by this tag.
                customButton.setTag("button" + String.valueOf(buttonNo));

                // ボタンの領域を設定
                buttonParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                buttonParams.gravity = Gravity.TOP;
                // fixedLayoutの値によって位置調整
                if (LayoutConfig.getInstance(getActivity()).getStyle() != LayoutConfig.LayoutStyle.LAYOUT_STYLE_FREE && (fixedLayout || showBottomBar)) {
                    if (fixedLayout && showBottomBar) {
                        // Example with image and WebView, uiScale 1.0, getTouchY() 1920 and
                        // y_position 0.5: 620 + 1920 − 200 = 2340, plus 222 gives 2562 px.
                        int currentTopMargin = (int) (620 * uiScale) + (int) (activity.getTouchY()) - (int) (200 * uiScale);
                        buttonParams.topMargin = currentTopMargin + (int) (445 * uiScale * topRatio);
                    } else if (!fixedLayout) {
                        int currentTopMargin = (int) (activity.getTouchY()) - (int) (200 * uiScale);
                        buttonParams.topMargin = currentTopMargin + (int) (445 * uiScale * topRatio);
                    } else {
                        float layoutScale = uiScale;
                        // Offset after the image: 74 × scale when useLargeOffset and showControls
                        // are both on, 33 × scale when exactly one is, 11 × scale when neither,
                        // each added to 536 × scale × heightScale.
                        int currentTopMargin = (useLargeOffset && showControls) ? (int) (536 * layoutScale * heightScale + 74 * layoutScale) :
                                ((!useLargeOffset && showControls || (useLargeOffset && !showControls)) ? (int) (536 * layoutScale * heightScale + 33 * layoutScale) :
                                        (int) (536 * layoutScale * heightScale + 11 * layoutScale));
                        // ページコントロールのスペースを加味
                        int pageControlMargin = fullHeightLayout ? (int) (445 * uiScale * topRatio) : (int) (645 * uiScale * topRatio);
                        buttonParams.topMargin = currentTopMargin + pageControlMargin;
                    }
                } else if (footerRaised) {
                    double calcHeight = activity.getTouchY() - 200 * uiScale;
                    buttonParams.topMargin = (int) (calcHeight * topRatio);

                } else if (fullHeightLayout) {
                    double calcHeight = activity.getTouchY() - 200 * uiScale;
                    buttonParams.topMargin = (int) (calcHeight * topRatio);
                } else {
                    double calcHeight = activity.getTouchY();
                    buttonParams.topMargin = (int) (calcHeight * topRatio);
                }

                // x_position is a fraction of getTouchX(); every button gets a 10 dp bottom
                // margin, which the lowest one has replaced after the loop.
                buttonParams.leftMargin = (int) (activity.getTouchX() * leftRatio);
                buttonParams.bottomMargin = leftRightMargin;
                customButton.setLayoutParams(buttonParams);
                // Added before its final margins are known; the lowest button is adjusted after
                // the loop.
                frameLayout.addView(customButton);

                // マージンが一番大きなボタンをBottomへ
                if (lowPositionTag.isEmpty() || topHeight < buttonParams.topMargin) {
                    // Keeps the button with the largest top margin; on a tie the earlier one
                    // stays, since the comparison is strict.
                    topHeight = buttonParams.topMargin;
                    lowPositionTag = "button" + String.valueOf(buttonNo);
                }

                // TagリストからEvent設定用に保存
                buttonTags.add("button" + String.valueOf(buttonNo));
                buttonNo++;
            }

            // 追加したボタンの中から一番下の座標を取得

            FrameLayout.LayoutParams lastButtonParams;
            NavigationButton lastButton = (NavigationButton) frameLayout.findViewWithTag(lowPositionTag);
            // When no view carries the recorded tag, the method returns without setting a bottom
            // margin.
            if (lastButton == null) {
                return;
            }
            lastButtonParams = (FrameLayout.LayoutParams) lastButton.getLayoutParams();
            // Same footer-dependent spacing as the last default button in layoutNavButtons.
            if (footerRaised) {
                int bottomPaddingValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, resources.getDisplayMetrics());
                int lpHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
                lastButtonParams.bottomMargin = (int) activity.footerFragment.getFooterHeight() + (lpHeight - bottomPaddingValue);

            } else if (footerCompact) {
                int lpHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
                lastButtonParams.bottomMargin = lpHeight;
            } else if (!fullHeightLayout) {
                lastButtonParams.bottomMargin = 0;
            } else {
                lastButtonParams.bottomMargin = (int) activity.footerFragment.getFooterHeight();
            }

            lastButton.setLayoutParams(lastButtonParams);

        } catch (JSONException e) {
        }

    }

    /**
     * メニューボタンのクリックイベント設定
     */
    private void bindNavClickListeners() {
        // Every button plays buttonAnim and acts only in onAnimationEnd. Because buttonAnim is one
        // shared object, each click replaces the listener set by the previous click.
        if (activity.downloadInProgress) {
            arbeitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buttonAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Bundle bundle = new Bundle();
                            // The activity's URL goes in MOVE_URL with event "move_web" to the
                            // base class listener.
                            bundle.putString("MOVE_URL", activity.arbeitUrl);
                            listener.logEvent(tag, "move_web", bundle);
                        }
                    });
                    view.startAnimation(buttonAnim);
                }
            });
            shainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buttonAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Bundle bundle = new Bundle();
                            bundle.putString("MOVE_URL", activity.shainUrl);
                            listener.logEvent(tag, "move_web", bundle);
                        }
                    });
                    view.startAnimation(buttonAnim);
                }
            });
            nightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buttonAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Bundle bundle = new Bundle();
                            bundle.putString("MOVE_URL", activity.nightUrl);
                            listener.logEvent(tag, "move_web", bundle);
                        }
                    });
                    view.startAnimation(buttonAnim);
                }
            });
        } else if (activity.uploadTopLayout) {
            serviceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buttonAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Clears memberCarData before sending the member info request and the
                            // navigation event.
                            RootActivityImpl.memberCarData.reset();
                            listener.sendEvent(tag, "get_zuttoride_member_info", null);
                            listener.logEvent(tag, "move_loadservice", null);
                        }
                    });
                    view.startAnimation(buttonAnim);
                }
            });
            memberButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buttonAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            RootActivityImpl.memberCarData.reset();
                            listener.logEvent(tag, "move_zuttoride_login", null);
                        }
                    });
                    view.startAnimation(buttonAnim);
                }
            });
            navButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buttonAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            listener.logEvent(tag, "move_stamp", null);
                        }
                    });
                    view.startAnimation(buttonAnim);
                }
            });
            navButton4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buttonAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Bundle bundle = new Bundle();
                            // The column button's URL comes from a string resource instead of the
                            // activity.
                            bundle.putString("MOVE_URL", resources.getString(R.string.zuttoride_column_url));
                            listener.logEvent(tag, "move_web", bundle);
                        }
                    });
                    view.startAnimation(buttonAnim);
                }
            });
            navButton5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buttonAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            listener.logEvent(tag, "move_news", null);
                        }
                    });
                    view.startAnimation(buttonAnim);
                }
            });
        } else {
            // Custom buttons have no fields; each is found through the tags saved by
            // createCustomButtons and given the shared itemClickListener.
            if (customLayout) {
                // カスタムボタンはタグから取得してイベントを設定
                FrameLayout frameLayout = (FrameLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.top_frame);
                for (String buttonTag : buttonTags) {
                    ((NavigationButton) frameLayout.findViewWithTag(buttonTag)).setOnClickListener(itemClickListener);
                }
                return;
            }
            // All five grid buttons share itemClickListener, which opens the page for whichever
            // button was tapped.
            navButton1.setOnClickListener(itemClickListener);
            navButton2.setOnClickListener(itemClickListener);
            navButton3.setOnClickListener(itemClickListener);
            navButton4.setOnClickListener(itemClickListener);
            navButton5.setOnClickListener(itemClickListener);
        }
    }

    /**
     * フッターボタンのイベント設定
     */
    private void bindFooterButtons() {
        // Binds only when a WebView exists; the bar buttons act on it directly, and onPageFinished
        // keeps their enabled state.
        if (webView == null) {
            return;
        }
        // 戻る
        ((ImageButton) rootLayout.findViewById(R.id.top_footer_Button1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.goBack();
            }
        });
        // 進む
        ((ImageButton) rootLayout.findViewById(R.id.top_footer_Button2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.goForward();
            }
        });
        // 外のブラウザで開く
        ((ImageButton) rootLayout.findViewById(R.id.top_footer_Button3)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the WebView's current URL with ACTION_VIEW in another app.
                Uri uri = Uri.parse(webView.getUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        // リロード
        ((ImageButton) rootLayout.findViewById(R.id.top_footer_Button4)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.reload();
            }
        });
    }

    /**
     * ページ番号が変わった際のリスナークラス
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
            // Moves the indicator to the pager's current item once scrolling settles, except while
            // downloadInProgress; onPageSelected does the same as soon as a page is chosen.
            if (state == ViewPager.SCROLL_STATE_IDLE && !activity.downloadInProgress) {
                if (pageControl != null) {
                    pageControl.setSelectedControl(viewPager.getCurrentItem());
                }
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            if (pageControl != null) {
                pageControl.setSelectedControl(viewPager.getCurrentItem());
            }
        }
    };

    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // ボタンを取得
            final NavigationButton button = (NavigationButton) view;

            // アニメーションリスナーを設定
            buttonAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animationr) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The view is cast to NavigationButton, so this listener may be set only on
                    // those buttons; the page opens once the press animation ends.
                    listener.openPage(tag, button);
                }
            });

            // アニメーションを設定
            view.startAnimation(buttonAnim);
        }

    };

    // 以下の内容WebViewClientクラスのインスタンスで定義します。
    // WebView自体の挙動を定義する場合に使用します。
    private WebViewClient webViewClient = new WebViewClient() {

        // http(s)以外のURLは外部アプリで開く
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load http and https itself; every other scheme
            // returns true and goes to another app or is dropped.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                return false;
            }

            if (url.startsWith("intent:")) {
                // The try statement is the whole body of this if, so the else below belongs to the
                // install check for a fixed package. When installed, the intent: URL is parsed,
                // marked BROWSABLE and launched; parse and launch failures are ignored.
                if (isAppInstalled("jp.naver.line.android"))
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        // Webページから任意のコンポーネントを起動させない
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            getActivity().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                        }
                    } catch (URISyntaxException e) {
                    }

                else {
                    try {
                        // Without that app, opens its store listing through the market: scheme,
                        // then a web store page when no app handles that.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.naver.line.android")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=jp.naver.line.android")));
                    }
                }
                return true;
            } else {
                try {
                    // Any other scheme, such as tel: or mailto:, goes to ACTION_VIEW; failures are
                    // ignored and the URL is still consumed.
                    Uri uri = Uri.parse(url);
                    Intent actionIntent = new Intent(Intent.ACTION_VIEW, uri);
                    view.getContext().startActivity(actionIntent);
                    return true;
                } catch (Exception e) {
                }
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Back and forward follow the WebView history after each page, which switches their
            // StateListDrawable images.
            if (view.canGoBack()) {
                ((ImageButton) rootLayout.findViewById(R.id.top_footer_Button1)).setEnabled(true);
            } else {
                ((ImageButton) rootLayout.findViewById(R.id.top_footer_Button1)).setEnabled(false);
            }
            if (view.canGoForward()) {
                ((ImageButton) rootLayout.findViewById(R.id.top_footer_Button2)).setEnabled(true);
            } else {
                ((ImageButton) rootLayout.findViewById(R.id.top_footer_Button2)).setEnabled(false);
            }
            // 古い端末ではWebViewを前面に表示する
            if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.KITKAT) {
                view.bringToFront();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // WEBコンテンツの読み込みが開始されたときに呼ばれるリスナーを設定
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler sslErrorHandler, SslError error) {
            {
                // Any TLS error cancels the load and sends "page_back" through the activity.
                sslErrorHandler.cancel();
                activity.sendEvent(tag, "page_back", null);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // WEBコンテンツの読み込みで問題が発生した場合に呼び出されるリスナーを設定します。
        }
    };

    /**
     * WebView that competes with the surrounding ScrollView for vertical drags through
     * requestDisallowInterceptTouchEvent.
     */
    public class TopWebView extends WebView {

        private float previousY;
        private float lastY;

        public TopWebView(Context context) {
            super(context);
        }

        @Override
        protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
            // After an over-scroll, still asks ancestors not to intercept touches.
            requestDisallowInterceptTouchEvent(true);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A new touch first claims the gesture for the WebView.
                    requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Compares each move's Y with the previous one. When Y grew, ancestors may
                    // intercept only once getScrollY() plus the view height reaches
                    // computeVerticalScrollRange(); otherwise only when getScaleY() is zero or
                    // less.
                    previousY = lastY;
                    lastY = event.getY();
                    if (lastY > previousY) {
                        if (webView.getScrollY() + this.getHeight() >= webView.computeVerticalScrollRange()) {
                            requestDisallowInterceptTouchEvent(false);

                        } else {
                            requestDisallowInterceptTouchEvent(true);
                        }
                    } else {
                        if (0f >= webView.getScaleY()) {
                            requestDisallowInterceptTouchEvent(false);

                        } else {
                            requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    break;
                default:
                    break;
            }
            return super.onTouchEvent(event);
        }
    }

    /**
     * 自動スクロールの停止
     */
    public void cancelAutoScroll() {
        // removeCallbacksAndMessages(null) clears every pending tick and any other message posted
        // to handler.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void setCurrentPage(int position) {
        // Indicator positions are taken as one-based: 1 selects pager item 0.
        viewPager.setCurrentItem(position - 1);
    }

    public void startAutoScroll(final ViewPager pager) {

        // Each tick moves the pager one page and then reschedules itself, so the slideshow runs
        // until the handler's callbacks are removed. When there are more than two images, the
        // adapter holds one extra copy of the first image at the end. adapterPageCount (pageCount +
        // 1) is therefore the adapter size. For example, with 4 images the adapter has 5 pages,
        // and index 4 shows the same image as index 0.
        autoScrollTask = new Runnable() {

            public void run() {
                autoScrolling = true;
                int pagePosition = pager.getCurrentItem();
                adapterPageCount = pageCount + 1;

                // 2ページ表示の場合の処理を変更
                if (pageCount == 2) {
                    // Two images: currentPage cycles 0, 1, then back to 0 after reaching 2, each
                    // move animated over 500 ms, so the slideshow slides back and forth.
                    if (currentPage == pageCount) {
                        currentPage = 0;
                    }
                    if (pagerScroller != null) {
                        pagerScroller.setScrollDuration(500);
                    }
                    pager.setCurrentItem(currentPage++, true);
                    pager.setOnPageChangeListener(pageChangeListener);
                } else {
                    // Resync after a manual swipe: if the pager is ahead of currentPage (other
                    // than on the duplicate last page) or more than one behind, the target becomes
                    // the page after the visible one. Example: currentPage 2 and a swipe to 3 make
                    // it 4.
                    if (((pagePosition > currentPage) && (pagePosition != adapterPageCount - 1))
                            || (pagePosition < currentPage - 1)) {
                        currentPage = pagePosition;
                        currentPage++;
                    }
                    // 順に来た時だけスクロール効果を得る
                    if (pagePosition == adapterPageCount - 1) {
                        // Leaving the duplicate last page takes zero duration, so the jump to page
                        // 0, which shows the same image, is not seen.
                        pagerScroller.setScrollDuration(0);
                    } else {
                        pagerScroller.setScrollDuration(500);
                    }
                    pager.setCurrentItem(currentPage, true);
                    pager.setOnPageChangeListener(pageChangeListener);
                    currentPage++;
                    // 大きすぎるページが来たら0扱い
                    if (currentPage >= adapterPageCount) {
                        // Trace with 4 images (adapterPageCount 5): targets 0, 1, 2, 3, 4, then
                        // currentPage 5 resets to 0; the next tick waits 550 ms and jumps from
                        // page 4 to 0 with zero duration.
                        pagerScroller.setScrollDuration(0);
                        currentPage = 0;
                    }
                }
                // Reschedules from inside the tick; only removing handler callbacks, through
                // cancelAutoScroll or onDestroy, ends the chain.
                startAutoScroll(pager);
            }
        };
        // The first step from page 0 waits 550 ms. Every other step waits activity.slideInterval
        // milliseconds, the same value stored in pageSpacing.
        scrollDelay = (currentPage == 0 ? 550 : activity.slideInterval);
        handler.postDelayed(autoScrollTask, scrollDelay);
    }

    /**
     * 会員向けURLの場合に会員番号のパラメータを付与する
     */
    public void appendMembersParam() {
        // Keys are re-read from the settings on every call.
        memberUrlKey1 = RootActivityImpl.appSettings.getMemberUrlKey1();
        memberUrlKey2 = RootActivityImpl.appSettings.getMemberUrlKey2();
        memberUrlKey3 = RootActivityImpl.appSettings.getMemberUrlKey3();

        // The parameter is added only when a user id is stored and the URL contains one of the
        // three configured keys. It is joined with "&" when the URL already has a query and with
        // "?" otherwise.
        if (!RootActivityImpl.userInfo.getUserId().isEmpty() && (currentUrl.contains(memberUrlKey1) || currentUrl.contains(memberUrlKey2) || currentUrl.contains(memberUrlKey3))) {
            hasMembersParam = true;
            // Example: user id "42" with a URL ending in "?a=1" gives "?a=1&members=0000042"; a
            // URL with no "?" gets "?members=0000042". A URL with "?" that already holds
            // "&members" is left unchanged.
            String memberNo = String.format("%1$07d", Integer.valueOf(RootActivityImpl.userInfo.getUserId()));

            if (currentUrl.contains("?") && !currentUrl.contains("&members")) {
                currentUrl = currentUrl + "&members=" + memberNo;
            } else if (!currentUrl.contains("?") && !currentUrl.contains("?members")) {
                currentUrl = currentUrl + "?members=" + memberNo;
            }
        }
    }

    /**
     * 外部アプリ（LINE）インストール有無チェック
     */
    public boolean isAppInstalled(String packageName) {

        PackageManager packageManager = activity.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            // getApplicationInfo throws NameNotFoundException for an unknown package, leaving
            // applicationInfo null, so the result is false.
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);

        } catch (PackageManager.NameNotFoundException e) {
        }
        return applicationInfo != null;
    }

    /**
     * 退避しておいたURLを復元してWebViewを再読み込みする
     */
    public void restoreBaseUrl() {
        // WebViewが生成されていない場合は何もしない
        if (webView == null) {
            return;
        }

        // Drops any member parameter added to currentUrl; a null baseUrl keeps currentUrl as it
        // is. loadWebUrl may append the parameter again.
        if (baseUrl != null) {
            currentUrl = baseUrl;
        }
        loadWebUrl();
    }


}
