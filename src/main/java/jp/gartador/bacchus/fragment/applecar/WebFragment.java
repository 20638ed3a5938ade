/*
 * Shows a web page in a WebView beneath a navigation bar assembled at runtime from PNG files in
 * the activity's common directory, with back and close buttons and an asynchronously loaded logo.
 * onCreate reads the target URL from the "MOVE_URL" argument and turns on the activity's progress
 * indicator. onCreateView inflates the layout, creates the image loader with this fragment as its
 * callback, and starts a thread whose run() posts setupLayout to the main looper and then hides
 * the progress indicator. setupLayout builds the bar, configures the WebView and loads the URL.
 * onImageReady fills the logo, onResume reconfigures the host's header, bottom menu and footer,
 * and onDestroy tears the WebView down.
 */
package jp.gartador.bacchus.fragment.applecar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.lang.reflect.Field;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

public class WebFragment extends AbstractCommonFragment implements Runnable, PalletImageManager.ImageCallback {

    /**
     * Host activity, assigned in onCreate and again in onCreateView; setupLayout, onImageReady and
     * the click handlers all read its scale factors and call sendEvent on it.
     */
    RootActivityImpl activity = null;
    FrameLayout rootLayout = null;
    Resources appResources = null;
    /**
     * Stays null when the arguments lack "MOVE_URL"; setupLayout loads it only when it is non-null
     * and non-empty.
     */
    String url = null;
    /**
     * Assigned only inside setupLayout, so it stays null until the posted layout task has run;
     * onDestroy destroys it and clears it.
     */
    WebView webView;
    PalletImageManager imageLoader;
    /**
     * Created empty in setupLayout; its bitmap is set later by onImageReady, or never if no logo
     * id is stored.
     */
    ImageView logoView;
    DisplayMetrics displayMetrics;

    private WebViewClient webViewClient = new WebViewClient(){

        // The super call keeps WebViewClient's default handling of the SSL error, which cancels
        // the load; the dialog that follows has a single button, and it sends "page_back" to the
        // host activity.
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            AlertDialog.Builder builder =  new AlertDialog.Builder( getActivity());
            builder.setTitle( R.string.ofuro_search_security_title);
            builder.setMessage( R.string.ofuro_search_security_warning);
            // Setting the Button
            builder.setNegativeButton(R.string.ofuro_search_security_cancel,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        activity.sendEvent( tag, "page_back", null);
                    }
                }
            );
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        // Returning false lets the WebView load http and https links itself; returning true
        // consumes the link, so a link such as "tel:..." or "geo:..." leads nowhere and nothing
        // else is launched.
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // httpはそのまま処理する。
            if ( url.startsWith("http:") || url.startsWith("https:")) {
                return false;
            }

            // GPS警告対策
            // http,https以外のスキームは単純に無視
            return true;
        }
    };
    /**
     * Layout組み立て処理
     */
    private void setupLayout(){
        FrameLayout navigationLayout = (FrameLayout) rootLayout.findViewById( R.id.frame_navigation);
        ScrollView scrLayout = (ScrollView) rootLayout.findViewById( R.id.web_scroll);
        // Pixels per dp divided by the activity's touchStartY, truncated to int; e.g. density 3.0
        // with touchStartY 1.0 gives 3, so the 7-unit margins below become 21 px, while a quotient
        // under 1 truncates to 0.
        int dpUnit = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / activity.touchStartY);
        String imageNaviBgPath = activity.getCommonDirPath() + "omiseapp/nav_bar_bg.png";
        File imageNaviBgFile = new File( imageNaviBgPath);
        Bitmap bitmapNaviBg = BitmapFactory.decodeFile( imageNaviBgFile.getAbsolutePath());
        // Each bar image is rescaled by getAccelX only when that factor differs from 1.0; e.g. a
        // 100x40 bitmap with factor 1.5 becomes 150x60.
        if ( activity.getAccelX() != 1.0f){
            float accelNaviWd = bitmapNaviBg.getWidth() * activity.getAccelX();
            float accelNaviHt = bitmapNaviBg.getHeight() * activity.getAccelX();
            bitmapNaviBg = CommonUtils.scaleBitmap( bitmapNaviBg, accelNaviWd, accelNaviHt);
        }
        // navigation背景生成
        navigationLayout.setBackground( new BitmapDrawable( getResources(), bitmapNaviBg));
        // <<ボタン生成して設定
        String imageBackPath = activity.getCommonDirPath() + "omiseapp/nav_icon_back.png";
        File imageBackFile = new File( imageBackPath);
        Bitmap bitmapBack = BitmapFactory.decodeFile( imageBackFile.getAbsolutePath());
        if ( activity.getAccelX() != 1.0f){
            float accelBackWd = bitmapBack.getWidth() * activity.getAccelX();
            float accelBackHt = bitmapBack.getHeight() * activity.getAccelX();
            bitmapBack = CommonUtils.scaleBitmap( bitmapBack, accelBackWd, accelBackHt);
        }
        FragmentActivity frameActivity = getActivity();
        ImageView ivBack = new ImageView( frameActivity);
        ivBack.setImageBitmap( bitmapBack);
        FrameLayout.LayoutParams flpBack = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        flpBack.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        // Insets the back button by 7 dp units from the bar's left edge; the close button mirrors
        // this on the right.
        flpBack.leftMargin = dpUnit*7;
        ivBack.setLayoutParams( flpBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.sendEvent( tag, "page_back", null);
            }
        });
        navigationLayout.addView( ivBack);
        // ×ボタン生成して設定
        String imageClosePath = activity.getCommonDirPath() + "omiseapp/nav_icon_close.png";
        File imageCloseFile = new File(imageClosePath);
        Bitmap bitmapClose = BitmapFactory.decodeFile(imageCloseFile.getAbsolutePath());
        if ( activity.getAccelX() != 1.0f){
            float accelCloseWd = bitmapClose.getWidth() * activity.getAccelX();
            float accelCloseHt = bitmapClose.getHeight() * activity.getAccelX();
            bitmapClose = CommonUtils.scaleBitmap( bitmapClose, accelCloseWd, accelCloseHt);
        }
        FragmentActivity closeActivity = getActivity();
        ImageView ivClose = new ImageView( closeActivity);
        ivClose.setImageBitmap( bitmapClose);
        FrameLayout.LayoutParams flpClose = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        flpClose.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        flpClose.rightMargin = dpUnit*7;
        ivClose.setLayoutParams( flpClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.sendEvent( tag, "page_back", null);
            }
        });
        navigationLayout.addView( ivClose);

        // ナビゲーションバーのロゴ表示
        FragmentActivity logoActivity = getActivity();
        logoView = new ImageView( logoActivity);

        // 表示サイズを画面料の55%とする
        logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Box of 55% by 10% of getTouchX, multiplied by touchStartY; e.g. getTouchX 1080 and
        // touchStartY 1.0 give 594x108 px.
        FrameLayout.LayoutParams logo_lp = new FrameLayout.LayoutParams(
                (int)(activity.getTouchX() * 0.55 * activity.touchStartY),
                (int)(activity.getTouchX() * 0.10 * activity.touchStartY));
        logo_lp.gravity = Gravity.CENTER;
        logoView.setLayoutParams( logo_lp);

        // 企業情報から画像IDを取得(非同期処理)
        SessionPrefs sessionPrefs = SessionPrefs.getInstance(getContext());
        // A null or empty stored id leaves id at 0, so no load is requested and the logo view
        // stays blank.
        String imageid = sessionPrefs.getImageOmise();
        int id=0;
        if ( imageid != null && !imageid.equals("")) {
            id = Integer.valueOf(imageid);
        }
        // Only a positive id starts a request, keyed "id=<imageid>"; the result comes back through
        // onImageReady.
        if ( id>0){
            // ロゴ表示
            imageLoader.loadImage(getActivity(), "id="+imageid, imageid);
        }

        // The logo view is added whether or not a load was started.
        navigationLayout.addView(logoView);

        // The bar background is decoded again only to measure its height for the WebView's top
        // margin; it is scaled only on Android 7 and later, so below that the margin uses the
        // unscaled height, e.g. 88 px rather than 132 px with factor 1.5.
        Bitmap bitmapWebBg = BitmapFactory.decodeFile(imageNaviBgFile.getAbsolutePath());
        if (   Integer.valueOf(android.os.Build.VERSION.SDK_INT) >= android.os.Build.VERSION_CODES.N
                && activity.getAccelX() != 1.0f){
            float accelWebBgWd = bitmapWebBg.getWidth() * activity.getAccelX();
            float accelWebBgHt = bitmapWebBg.getHeight() * activity.getAccelX();
            bitmapWebBg = CommonUtils.scaleBitmap( bitmapWebBg, accelWebBgWd, accelWebBgHt);
        }
        webView = (WebView)rootLayout.findViewById(R.id.webView1);
        FrameLayout.LayoutParams webView_lp = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The margin pushes the WebView below the navigation bar so the two do not overlap.
        webView_lp.topMargin = bitmapWebBg.getHeight();
        webView.setLayoutParams(webView_lp);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient( new WebChromeClient() {
            // The WebView calls this when a pending geolocation prompt must be hidden; here it
            // shows an error dialog instead of closing anything.
            public void onGeolocationPermissionsHidePrompt() {
                String errorTitle = getActivity().getResources().getString(R.string.dialog_error_title);
                String errorMessage = getActivity().getResources().getString(R.string.dialog_geolocation_error);
                String errorButton = getActivity().getResources().getString(R.string.dialog_button_close);
                CommonUtils.showAlertDialog(getActivity(), errorTitle, errorMessage, errorButton);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                String dialogTitle = getActivity().getResources().getString(R.string.dialog_geolocation_title);
                String dialogMessage = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
                String dialogYes = getActivity().getResources().getString(R.string.dialog_button_yes);
                String dialogNo = getActivity().getResources().getString(R.string.dialog_button_no);

                new AlertDialog.Builder(getActivity())
                        .setTitle(dialogTitle)
                        .setMessage(dialogMessage)
                        .setPositiveButton(dialogYes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // origin, allow, remember
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(dialogNo, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining denies the request and closes the dialog.
                                callback.invoke(origin, false, false);
                                dialog.dismiss();
                            }
                        }).show().setCancelable(false); // ユーザーがダイアログの外側をクリックするのを阻止
            }
        });
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // JavaScript and DOM storage are enabled so that pages depending on scripts and
        // localStorage work.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Software rendering turns off hardware acceleration for this view only.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // UserAgent拡張
        String fixUserAgent = webView.getSettings().getUserAgentString();
        // Appends a token to the platform's default user agent rather than replacing it, so pages
        // can detect this app from the User-Agent header.
        fixUserAgent += " PalletApp";
        webView.getSettings().setUserAgentString( fixUserAgent);
        // Zoom is turned on here; the reflective write below then clears the private flag, and if
        // that write throws, the built-in controls stay as set here.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        // ビルトインのズームコントロールボタンを消す
        try
        {
            // Looks up the field on the runtime WebSettings implementation class, so it exists
            // only on implementations that declare it.
            Field f = webView.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
            f.setAccessible(true);
            f.set( webView.getSettings(), false);
        } catch (Exception e){ // フィールドが無い場合は無視
        }
        // Android 7未満は位置情報DBのパスを指定
        if (   Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.N){
            // The geolocation database goes into the app-private "localstorage" directory, created
            // if absent.
            File databaseStorageDirectory = getActivity().getDir("localstorage", Context.MODE_PRIVATE);
            if (!databaseStorageDirectory.exists()) {
                databaseStorageDirectory.mkdirs();
            }
            webView.getSettings().setGeolocationDatabasePath(databaseStorageDirectory.getPath());
        }
        // With geolocation on, page requests reach onGeolocationPermissionsShowPrompt above.
        webView.getSettings().setGeolocationEnabled(true);

        // Without a URL the WebView stays blank.
        if ( url != null && !url.equals("")) {
            webView.loadUrl(url);
        }
        webView.setScrollContainer(true);
    }

    /**
     * Omise画像のロード完了コールバック
     * @param bitmap Bitmap?
     * @param imageId String?
     */
    @Override
    public void onImageReady(Bitmap bitmap, String imageId) {
        // A null bitmap leaves the logo empty.
        if ( bitmap != null ) {
            // Fits the bitmap into a square whose side is 44% of getTouchX, truncated to an
            // integer, keeping its aspect ratio; e.g. side 440 and an 800x200 bitmap give factor
            // min(0.55, 2.2) = 0.55, so 440x110, while a 100x50 bitmap is enlarged by 4.4 to
            // 440x220.
            float maxSide = (float)(int)(activity.getTouchX() * 0.44);
            float bitmapWidth = (float)bitmap.getWidth();
            float bitmapHeight = (float)bitmap.getHeight();
            float accel = Math.min((maxSide / bitmapWidth), (maxSide / bitmapHeight));
            float width = bitmap.getWidth() * accel;
            float height = bitmap.getHeight() * accel;

            Bitmap bitmapOmise = CommonUtils.scaleBitmap( bitmap, width, height);
            logoView.setImageBitmap( bitmapOmise);
        }
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag identifies this fragment as the sender in each sendEvent call.
        this.tag = "WebFragment";
        // 親のActivityオブジェクト生成
        activity = (RootActivityImpl)getActivity();
        appResources = getActivity().getResources();
        // 引継ぎデータ取得
        Bundle arguments = getArguments();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
        // url keeps its previous value when the key is absent.
        if ( arguments.containsKey( "MOVE_URL")){
            url = arguments.getString("MOVE_URL");
        }
        // Progress stays visible until run() has posted setupLayout and that task has finished.
        activity.showProgress(true);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built on a fresh creation, or when rootLayout does not exist yet. Otherwise
        // rootLayout is returned as it already stands.
        if (savedInstanceState == null || rootLayout == null) {
            FragmentActivity activity = getActivity();
            // Inflated with a null parent; the fragment returns this view as its root.
            rootLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.fragment_web_omise_search, null);
            // 親のActivityオブジェクト生成
            this.activity = (RootActivityImpl)getActivity();
            appResources = getActivity().getResources();

            // The loader and its callback are set before the thread starts, because setupLayout
            // uses the loader.
            imageLoader = new PalletImageManager( getActivity());
            imageLoader.setCallback(this);

            // 処理をバックグランドに移す(生成直後反映用)
            Thread thread = new Thread(this);
            thread.start();
        }

        return rootLayout;
    }

    @Override
    public void onDestroy(){
        // 保有解除
        if ( webView != null){
            // Stopping the load and detaching both clients before destroy keeps queued WebView
            // callbacks from reaching this fragment.
            webView.stopLoading();
            webView.setWebViewClient( null);
            webView.setWebChromeClient( null);
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        // BackFlagクリア
        if ( activity != null){
            // The back flag and the retry counter on the host are reset each time this page
            // returns to the foreground.
            activity.clearBackFlag();
            activity.retryCount = 0;

            // ヘッダー表示を戻す
            activity.setHeaderVisible(false);
            if ( activity.bottomMenuFragment != null){
                activity.bottomMenuFragment.setLeftIcon(3);
                activity.bottomMenuFragment.setLeftAction(3);
                activity.bottomMenuFragment.setRightIcon(4);
                activity.bottomMenuFragment.setRightAction(4);
            }

            if ( activity.footerFragment != null){
                // The ticket view is hidden only when footerFragment exists.
                activity.setFooterFragmentVisible( false);
            }
        }
    }

    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void run() {
        // The catch covers only creating the Handler and posting; exceptions thrown later inside
        // setupLayout occur on the main thread and are not caught here.
        try {
            // Call Main Thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // UIパーツのセットアップ処理を呼び出し
                    setupLayout();

                    // 進捗表示を消す
                    activity.showProgress( false);
                }
            });
        } catch ( Exception e) {
        }
    }
}
