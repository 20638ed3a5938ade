/*
 * Shows a web page inside the host activity, with a navigation bar above it and a four-button
 * footer below it (back, forward, open externally, reload). onCreate reads the page address from
 * the "MOVE_URL" argument and turns the progress indicator on. onCreateView inflates the layout
 * and starts a thread whose only job is to post buildLayout and then bindFooterButtons to the main
 * thread, after which the progress indicator is turned off. bindFooterButtons relies on the
 * footerLayout and webView fields that buildLayout assigns, so that order must hold. The
 * WebViewClient keeps the footer's back and forward buttons in step with the page history and
 * hands non-web schemes to other apps, while the middle image of the navigation bar arrives later
 * through onImageReady.
 */
package jp.gartador.bacchus.fragment.appsearch2;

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
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;
import java.net.URISyntaxException;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Run by the background thread started in onCreateView. It also acts as the image callback
 * registered on networkLoader, which fills the middle image of the navigation bar.
 */
public class WebFragment extends AbstractCommonFragment implements Runnable, PalletImageManager.ImageCallback {
    /**
     * Host activity, cast in both onCreate and onCreateView. It supplies the scale factors
     * getAccelX, getTouchX and touchStartY that size every bitmap and margin below.
     */
    RootActivityImpl activity;
    FrameLayout contentView;
    LinearLayout footerLayout;
    /**
     * Assigned only inside buildLayout. It stays null until the posted layout task has run, and
     * onDestroy sets it back to null.
     */
    WebView webView;
    Resources resources;
    DisplayMetrics displayMetrics;
    boolean isReady = false;
    /**
     * Created in onCreateView with this fragment as its callback. The loadImage call in
     * buildLayout therefore ends in onImageReady.
     */
    PalletImageManager networkLoader;
    /**
     * Middle image of the navigation bar. It is created in buildLayout before loadImage is called,
     * so onImageReady always finds it assigned.
     */
    ImageView imageView;
    /**
     * Page address taken from the "MOVE_URL" argument. When it is null or empty, buildLayout loads
     * nothing, and onResume still builds the footer label from it.
     */
    String url;

    /**
     * Shared by every page load in webView. It drives the footer button states, handles
     * certificate errors and decides which addresses stay inside the WebView.
     */
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error only shows a long toast; the WebView keeps whatever it displayed.
            Toast.makeText(getActivity(), "通信エラー", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        // This runs on the main thread after the posted layout task has finished, so footerLayout
        // is already assigned even though loadUrl is called before the footer is looked up.
        @Override
        public void onPageFinished(WebView view, String url) {
            // Disabling the button switches its StateListDrawable to the "disabled" bitmap set in
            // buildLayout. Back is enabled only while the history has an earlier entry.
            if (view.canGoBack()) {
                ((ImageButton) footerLayout.findViewById(R.id.imageButton1)).setEnabled(true);
            } else {
                ((ImageButton) footerLayout.findViewById(R.id.imageButton1)).setEnabled(false);
            }

            if (view.canGoForward()) {
                ((ImageButton) footerLayout.findViewById(R.id.imageButton2)).setEnabled(true);
            } else {
                ((ImageButton) footerLayout.findViewById(R.id.imageButton2)).setEnabled(false);
            }

            // Only on API levels below 19 is the WebView raised above its sibling views after
            // every finished page. On 19 and later its z-order is left as it is.
            if ((Build.VERSION.SDK_INT) < (Build.VERSION_CODES.KITKAT)) {
                view.bringToFront();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle(R.string.ofuro_search_security_title);
            alertDialog.setMessage(R.string.ofuro_search_security_warning);
            alertDialog.setPositiveButton(R.string.ofuro_search_security_continue,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Continues loading the page despite the certificate error.
                            handler.proceed();
                        }
                    });

            alertDialog.setNegativeButton(R.string.ofuro_search_security_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancels the load and then sends the same "page_back" event as the
                            // back icon in the navigation bar, so the host can leave this screen.
                            handler.cancel();
                            activity.sendEvent(tag, "page_back", null);
                        }
                    });

            final AlertDialog alert = alertDialog.create();
            alert.show();
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url.startsWith("http:") || url.startsWith("https:")) {
                return false;

            } else if (url.startsWith("intent:")) {
                // LINEアプリがあればintent:のURLからアプリを起動する
                if (isAppInstalled("jp.naver.line.android")) {
                    try {
                        // Intent.URI_INTENT_SCHEME parses the whole "intent:" URI, including its
                        // action, data and extras. If the syntax is invalid, the catch below
                        // leaves the tap without any effect.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Clearing the component and the selector drops any explicit target
                        // carried in the URI. Resolution then goes only by action, data and the
                        // browsable category just added.
                        intent.setComponent(null);
                        intent.setSelector(null);

                        // setFlags replaces any flags parsed from the URI. The activity starts in
                        // a new task, or is reused if it is already on top.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        try {
                            getActivity().startActivity(intent);
                        } catch (ActivityNotFoundException ee) {
                            // ON INVALID: The activity does not exist
                        }
                    } catch (URISyntaxException e) {
                        //URI解析に失敗した場合
                    }

                } else {
                    // When the package is not installed, its store page opens through the market:
                    // scheme. If nothing handles that scheme, the same page opens as an http
                    // address instead.
                    try {
                        // アプリケーションがない場合 google packに飛ばす
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=jp.naver.line.android")));

                    } catch (ActivityNotFoundException e) {
                        //google packがない通常ありえないが あった場合は ブラウザからダウンロードサイトへ
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=jp.naver.line.android")));
                    }
                }
            } else {
                // Any other scheme is offered to the system as ACTION_VIEW. Every exception,
                // including the case where no app handles the scheme, is caught, and the method
                // still returns true.
                try {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    view.getContext().startActivity(intent);
                } catch (Exception e) {
                }
            }
            return true;
        }
    };

    /**
     * Runs on the main thread, posted from run(), and is called once per created view. It loads
     * every image from files on storage. Wherever getAccelX() is not 1, it scales each bitmap by
     * that factor on both sides; for example, 100x40 with a factor of 1.5 becomes 150x60.
     * BitmapFactory.decodeFile returns null for a missing file, so these files must exist whenever
     * a bitmap is scaled or measured.
     */
    private void buildLayout() {

        FrameLayout navigationLayout = (FrameLayout) contentView.findViewById(R.id.frame_navigation);

        ScrollView mScroll = (ScrollView) contentView.findViewById(R.id.web_scroll);

        // Base margin unit in pixels: 1dp times getAccelX() divided by touchStartY. For example,
        // at density 2 with accelX 1.5 and touchStartY 1, this gives 2 * 1.5 / 1 = 3 px, so the
        // side icons sit 21 px from the edges.
        int MARGIN = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)
                * activity.getAccelX() / activity.touchStartY);

        // ナビゲーション背景
        String imgPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png";

        File infile = new File(imgPath);
        Bitmap bitmap = BitmapFactory.decodeFile(infile.getAbsolutePath());
        if (activity.getAccelX() != 1) {
            bitmap = CommonUtils.scaleBitmap(bitmap,
                    bitmap.getWidth() * activity.getAccelX(),
                    bitmap.getHeight() * activity.getAccelX());
        }

        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        navigationLayout.setBackground(drawable);

        // 一番左: back icon
        imgPath = activity.getExternalFilesDir(null) + "/"
                + this.getResources().getString(R.string.app_name) + "_"
                + AppConfig.getInstance().getContainerAppId();
        imgPath += "/template/ja/nav_icon_back.png";

        infile = new File(imgPath);
        bitmap = BitmapFactory.decodeFile(infile.getAbsolutePath());
        if (activity.getAccelX() != 1) {
            bitmap = CommonUtils.scaleBitmap(bitmap,
                    bitmap.getWidth() * activity.getAccelX(),
                    bitmap.getHeight() * activity.getAccelX());
        }

        final androidx.fragment.app.FragmentActivity fragmentActivity = getActivity();

        ImageView icon_open = new ImageView(fragmentActivity);
        icon_open.setImageBitmap(bitmap);
        // アイコン
        FrameLayout.LayoutParams lparam_open = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lparam_open.gravity = Gravity.CENTER_VERTICAL;
        lparam_open.leftMargin = MARGIN * 7;
        icon_open.setLayoutParams(lparam_open);

        icon_open.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host decides what "page_back" does; this fragment only reports the event
                // with its tag.
                activity.sendEvent(tag, "page_back", null);
            }
        });
        navigationLayout.addView(icon_open);

        // 間のボタン
        imageView = new ImageView(fragmentActivity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The middle image box is 55% by 10% of getTouchX(), each times touchStartY. For example,
        // touchX 1080 and touchStartY 1 give a 594x108 box. CENTER_INSIDE shrinks the loaded image
        // to fit that box without cropping.
        double d_w = (activity.getTouchX() * 0.55 * activity.touchStartY);
        double d_h = (activity.getTouchX() * 0.1 * activity.touchStartY);

        FrameLayout.LayoutParams lparam_reSearch = new FrameLayout.LayoutParams((int)d_w, (int)d_h);
        lparam_reSearch.gravity = Gravity.CENTER;
        imageView.setLayoutParams(lparam_reSearch);

        String imageIdOmise = SessionPrefs.getInstance(getContext()).getImageOmise();
        int imageId = 0;
        // A null or empty preference leaves imageId at 0, and no request is made. A non-numeric
        // value makes Integer.valueOf throw NumberFormatException.
        if (imageIdOmise != null && !imageIdOmise.equals("")) {
            imageId = Integer.valueOf(imageIdOmise);
        }
        if (imageId > 0) { // サーバーから
            // For example, a stored "12" requests "id=12" with the key "12". The result arrives
            // asynchronously in onImageReady.
            networkLoader.loadImage(getActivity(), "id=" + imageIdOmise, imageIdOmise);
        }


        imageView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), "test", Toast.LENGTH_SHORT).show();
            }
        });
        navigationLayout.addView(imageView);



        // 一番右: close icon
        imgPath = activity.getExternalFilesDir(null) + "/"
                + this.getResources().getString(R.string.app_name) + "_"
                + AppConfig.getInstance().getContainerAppId();

        imgPath += "/common/ja/omiseapp/nav_icon_close.png";

        infile = new File(imgPath);
        bitmap = BitmapFactory.decodeFile(infile.getAbsolutePath());
        if (activity.getAccelX() != 1) {
            bitmap = CommonUtils.scaleBitmap(bitmap,
                    bitmap.getWidth() * activity.getAccelX(),
                    bitmap.getHeight() * activity.getAccelX());
        }

        ImageView icon_close = new ImageView(fragmentActivity);
        icon_close.setImageBitmap(bitmap);
        FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lparams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        lparams.rightMargin = MARGIN * 7;
        icon_close.setLayoutParams(lparams);
        icon_close.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the back icon, this one sends a different event, "back_wagamachi_app",
                // for the host to handle.
                activity.sendEvent(tag, "back_wagamachi_app", null);
            }
        });
        navigationLayout.addView(icon_close);


        imgPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png";

        infile = new File(imgPath);
        bitmap = BitmapFactory.decodeFile(infile.getAbsolutePath());
        if (activity.getAccelX() != 1) {
            bitmap = CommonUtils.scaleBitmap(bitmap,
                    bitmap.getWidth() * activity.getAccelX(),
                    bitmap.getHeight() * activity.getAccelX());
        }

        FrameLayout.LayoutParams lparam1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lparam1.topMargin = bitmap.getHeight();

        webView = (WebView)contentView.findViewById(R.id.webView1);

        // This must be set before loadUrl below, so that the first page already runs through the
        // footer updates and the scheme routing in webViewClient.
        webView.setWebViewClient(webViewClient);

        //ここで必要な位置情報のアクセス許可を確認と表示する
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onGeolocationPermissionsHidePrompt() {
                String title = getActivity().getResources().getString(R.string.dialog_error_title);
                String message = getActivity().getResources().getString(R.string.dialog_geolocation_error);
                String negB = getActivity().getResources().getString(R.string.dialog_button_close);
                CommonUtils.showAlertDialog(getActivity(), title, message, negB);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                String title = getActivity().getResources().getString(R.string.dialog_geolocation_title);
                String message = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
                String posiB = getActivity().getResources().getString(R.string.dialog_button_yes);
                String negB = getActivity().getResources().getString(R.string.dialog_button_no);
                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(posiB, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(negB, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                                dialog.dismiss();
                            }
                        }).show().setCancelable(false);

            }

        });
        // JavaScript and DOM storage let the loaded pages run scripts and keep local storage. The
        // wide viewport with overview mode fits the page width to the screen.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setDomStorageEnabled(true);

        // The WebView is drawn in software rather than through hardware acceleration.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // 位置情報を使用するときに必要
        if (Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.N) {
            File dir = getActivity().getDir("localstorage", Context.MODE_PRIVATE);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            webView.getSettings().setGeolocationDatabasePath(dir.getPath());
        }
        webView.getSettings().setGeolocationEnabled(true);


        if (url != null && !url.equals("")) {
            // Loading starts here, before the footer buttons get their images and listeners. The
            // footer is updated only when onPageFinished arrives later on the main thread.
            webView.loadUrl(url);
        }

        webView.setScrollContainer(true);

        footerLayout = (LinearLayout)contentView.findViewById(R.id.web_footer);



        ImageButton imageButtonWeb01 = (ImageButton) footerLayout.findViewById(R.id.imageButton1);

        String commonDir = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
        imgPath = commonDir + "web/homepage_controll_back.png";

        infile = new File(imgPath);
        bitmap = BitmapFactory.decodeFile(infile.getAbsolutePath());
        if (activity.getAccelX() != 1) {
            bitmap = CommonUtils.scaleBitmap(bitmap,
                    bitmap.getWidth() * activity.getAccelX(),
                    bitmap.getHeight() * activity.getAccelX());
        }
        BitmapDrawable bitmapDraw = new BitmapDrawable(resources, bitmap);

        imgPath = commonDir + "web/homepage_controll_back_disabled.png";

        infile = new File(imgPath);
        bitmap = BitmapFactory.decodeFile(infile.getAbsolutePath());
        if (activity.getAccelX() != 1) {
            bitmap = CommonUtils.scaleBitmap(bitmap,
                    bitmap.getWidth() * activity.getAccelX(),
                    bitmap.getHeight() * activity.getAccelX());
        }

        BitmapDrawable bitmapDrawDisabled = new BitmapDrawable(resources, bitmap);

        // Each footer button swaps its bitmap by enabled state. The "enabled" entry comes first
        // because a StateListDrawable uses the first state that matches. onPageFinished flips the
        // enabled flags of buttons 1 and 2.
        StateListDrawable stateBtnWeb01 = new StateListDrawable();
        stateBtnWeb01.addState(new int[] {android.R.attr.state_enabled},bitmapDraw);
        stateBtnWeb01.addState(new int[] {-android.R.attr.state_enabled},bitmapDrawDisabled);
        imageButtonWeb01.setImageDrawable(stateBtnWeb01);


        ImageButton imageButtonWeb02 = (ImageButton) footerLayout.findViewById(R.id.imageButton2);

        imgPath = commonDir + "web/homepage_controll_next.png";

        infile = new File(imgPath);
        bitmap = BitmapFactory.decodeFile(infile.getAbsolutePath());
        if (activity.getAccelX() != 1) {
            bitmap = CommonUtils.scaleBitmap(bitmap,
                    bitmap.getWidth() * activity.getAccelX(),
                    bitmap.getHeight() * activity.getAccelX());
        }

        bitmapDraw = new BitmapDrawable(resources, bitmap);


        imgPath = commonDir + "web/homepage_controll_next_disabled.png";

        infile = new File(imgPath);
        bitmap = BitmapFactory.decodeFile(infile.getAbsolutePath());
        if (activity.getAccelX() != 1) {
            bitmap = CommonUtils.scaleBitmap(bitmap,
                    bitmap.getWidth() * activity.getAccelX(),
                    bitmap.getHeight() * activity.getAccelX());
        }

        bitmapDrawDisabled = new BitmapDrawable(resources, bitmap);

        StateListDrawable stateBtnWeb02 = new StateListDrawable();
        stateBtnWeb02.addState(new int[] {android.R.attr.state_enabled},bitmapDraw);
        stateBtnWeb02.addState(new int[] {-android.R.attr.state_enabled},bitmapDrawDisabled);
        imageButtonWeb02.setImageDrawable(stateBtnWeb02);


        ImageButton imageButtonWeb03 = (ImageButton) footerLayout.findViewById(R.id.imageButton3);

        imgPath = commonDir + "web/homepage_controll_out.png";

        infile = new File(imgPath);
        bitmap = BitmapFactory.decodeFile(infile.getAbsolutePath());
        if (activity.getAccelX() != 1) {
            bitmap = CommonUtils.scaleBitmap(bitmap,
                    bitmap.getWidth() * activity.getAccelX(),
                    bitmap.getHeight() * activity.getAccelX());
        }

        bitmapDraw = new BitmapDrawable(resources, bitmap);

        // Buttons 3 and 4 register only an enabled state. They show their image only while
        // enabled, and no code here ever disables them.
        StateListDrawable stateBtnWeb03 = new StateListDrawable();
        stateBtnWeb03.addState(new int[] {android.R.attr.state_enabled},bitmapDraw);
        imageButtonWeb03.setImageDrawable(stateBtnWeb03);


        ImageButton imageButtonWeb04 = (ImageButton) footerLayout.findViewById(R.id.imageButton4);

        imgPath = commonDir + "web/homepage_controll_reload.png";

        infile = new File(imgPath);
        bitmap = BitmapFactory.decodeFile(infile.getAbsolutePath());
        if (activity.getAccelX() != 1) {
            bitmap = CommonUtils.scaleBitmap(bitmap,
                    bitmap.getWidth() * activity.getAccelX(),
                    bitmap.getHeight() * activity.getAccelX());
        }

        bitmapDraw = new BitmapDrawable(resources, bitmap);

        StateListDrawable stateBtnWeb04 = new StateListDrawable();
        stateBtnWeb04.addState(new int[] {android.R.attr.state_enabled},bitmapDraw);
        imageButtonWeb04.setImageDrawable(stateBtnWeb04);



        // hasBottomMargin is initialised false, so the else branch is the one taken unless
        // something sets it before buildLayout runs.
        if (hasBottomMargin) {
            LinearLayout footer = (LinearLayout) contentView.findViewById(R.id.web_footer);

            int fifteenDp = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());

            int pFooter = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());

            LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, pFooter);
            // For example, at density 3 the footer is 150 px high and fifteenDp is 45. A host
            // footer 200 px high then gives a bottom margin of 155 px.
            int bmarg = (int) activity.footerFragment.getFooterHeight() - fifteenDp;
            footerParams.bottomMargin = bmarg;
            footer.setLayoutParams(footerParams);
        } else {
            LinearLayout footer = (LinearLayout) contentView.findViewById(R.id.web_footer);

            // Without a bottom margin, the 50dp height is also multiplied by getAccelX(). For
            // example, 150 px times 1.2 is 180 px after the int cast.
            int pFooter = (int) (
                    TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    50, resources.getDisplayMetrics())
                    * activity.getAccelX());

            LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, pFooter);
            footer.setLayoutParams(footerParams);
        }


    }

    /**
     * Must run after buildLayout, because it reads footerLayout and webView, which buildLayout
     * assigns. run() posts both calls in this order.
     */
    private void bindFooterButtons() {
        ImageButton back = (ImageButton)footerLayout.findViewById(R.id.imageButton1);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // goBack and goForward are tried only when the buttons are enabled, which
                // onPageFinished ties to canGoBack and canGoForward.
                webView.goBack();
            }
        });
        ImageButton forward = (ImageButton)footerLayout.findViewById(R.id.imageButton2);
        forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goForward();
            }
        });
        ImageButton external = (ImageButton)footerLayout.findViewById(R.id.imageButton3);
        external.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the current page in an external app. getUrl() is null before any page has
                // loaded, and the tap then does nothing.
                String currentUrl = webView.getUrl();
                if (currentUrl == null) {
                    return;
                }
                Uri uri = Uri.parse(currentUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // startActivity throws ActivityNotFoundException if no app can view this address,
                // and nothing catches it here.
                startActivity(intent);
            }
        });
        ImageButton reload = (ImageButton)footerLayout.findViewById(R.id.imageButton4);
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });

    }

    @Override
    public void onImageReady(Bitmap bitmap, String url) {
        if (bitmap != null) {
            float resizeX = (int) (activity.getTouchX() * 0.44);
            float resizeY = resizeX;
            float minNum = Math.min(resizeX / bitmap.getWidth(), resizeY / bitmap.getHeight());
            bitmap = CommonUtils.scaleBitmap(bitmap,
                    bitmap.getWidth() * minNum, bitmap.getHeight() * minNum);
            imageView.setImageBitmap(bitmap);
        }
    }

    // アプリがインストールされているか確認
    public boolean isAppInstalled(String packageName){
        // getApplicationInfo throws NameNotFoundException for an absent package. That leaves
        // packageInfo null, so the result is false.
        PackageManager pm = activity.getPackageManager();
        boolean isInstalled = false;
        ApplicationInfo packageInfo = null;
        try {
            packageInfo = pm.getApplicationInfo(packageName,0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (packageInfo != null) {
            isInstalled = true;
        }
        return isInstalled;
    }

    /**
     * Chooses between the two footer sizing branches at the end of buildLayout. It has to be set
     * before that posted task runs to have any effect.
     */
    boolean hasBottomMargin = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "WebFragment";
        // The host activity must be a RootActivityImpl, or this cast throws ClassCastException.
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        Bundle args = getArguments();

        displayMetrics = getActivity().getResources().getDisplayMetrics();

        // getArguments() must not be null here, because containsKey is called on it directly. A
        // missing key only leaves url null.
        if (args.containsKey("MOVE_URL")) {
            url = args.getString("MOVE_URL");
        }
        // Turned off again at the end of the task that run() posts, once the layout is built.
        activity.showProgress(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated and the layout thread started when there is no saved state, or when
        // no view exists yet. Otherwise contentView is whatever the field already holds.
        if (savedInstanceState == null || contentView == null) {
            // Inflating with a null parent means the root's own layout parameters in the XML are
            // not applied. The container supplies new ones when the view is attached.
            contentView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_web_wagamachi, null);
            activity = (RootActivityImpl)getActivity();
            resources = getActivity().getResources();

            // The loader and its callback are set before the thread starts. buildLayout therefore
            // finds networkLoader ready when it requests the middle image.
            networkLoader = new PalletImageManager(getActivity());
            networkLoader.setCallback(this);

            // The thread only posts work to the main looper. All view building still happens on
            // the main thread, after onCreateView has returned contentView.
            new Thread(this).start();
        }
        return contentView;
    }

    @Override
    public void onDestroy() {
        // Loading stops and both clients are detached before destroy(). After this, no page
        // callback reaches the fragment, and webView is null for any later check.
        if (webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment resumes, the header is hidden, the left icon 3 is set with
        // right icon 4, and the navigation footer is labelled "WEB," plus the url. When url is
        // null, the label reads "WEB,null".
        if (activity != null){
            activity.clearBackFlag();
            activity.setHeaderVisible(false);
            if (activity.bottomMenuFragment != null) {
                activity.bottomMenuFragment.setLeftIcon(3);
                activity.bottomMenuFragment.setRightIcon(4);
            }
            if (activity.footerFragment != null) {
                // The label is "WEB," followed by the url.
                activity.showNavigationFooter("WEB," + url, (NavigationButton) null);
                activity.setFooterFragmentVisible(false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void run() {
        try {
            // Every view operation must run on the main thread. The Handler on the main looper
            // queues buildLayout, bindFooterButtons and the progress change as one task, in that
            // order.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                public void run() {
                    buildLayout();
                    bindFooterButtons();
                    activity.showProgress(false);
                }
            });
        } catch (Exception e) {

        }
    }
}
