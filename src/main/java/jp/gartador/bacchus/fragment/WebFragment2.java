/*
 * Shows a web page inside the app. The arguments choose the address and whether a settings-style
 * page without the footer is wanted. onCreateView inflates the layout once and starts a thread
 * whose only job is to post initWebView and initNavButtons back to the main looper. A custom
 * WebViewClient routes each link: addresses containing .pdf go to an embedded document viewer,
 * tel: goes to the dialer, a login marker goes to the listener, other http(s) loads in place and
 * anything else is dropped. It also keeps the back and forward buttons in step with history. The
 * flags set in onCreate are read later by initWebView and onResume, and a JavascriptBridge
 * registered as android calls back into the NavigationListener methods here.
 */
package jp.gartador.bacchus.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.JavascriptBridge;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Implements Runnable only so that onCreateView can hand itself to a new Thread, and
 * NavigationListener so that the bridge created in onCreate can report page-driven navigation back
 * to this fragment.
 */
public class WebFragment2 extends AbstractCommonFragment implements Runnable, JavascriptBridge.NavigationListener {
    /**
     * Address to load, taken from the MOVE_URL argument. It stays null when that argument is
     * absent, and isAppHost then matches no host.
     */
    String url;
    RootActivityImpl activity;
    RelativeLayout rootView;
    LinearLayout webFrame;
    WebView webView;
    Resources resources;

    /**
     * Created in onCreate with this fragment as its listener. Its webInterface is created lazily
     * in initWebView and exposed to pages under the name android.
     */
    private JavascriptBridge jsBridge;

    /**
     * True when a SETTING argument exists or IS_TIMELINE_HOWTO is true. In that mode the web
     * footer is hidden and both footer flags below stay false.
     */
    private boolean isSettingMode = false;
    private boolean useCompactFooter = false;
    private boolean useTimelineFooter = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tag = "WebFragment";
        // Cached here and cached again in onCreateView. The posted runnable and the listener
        // callbacks read this field.
        activity = (RootActivityImpl) getActivity();
        resources = this.getActivity().getResources();
        //プログレスを表示する
        activity.showProgress(true);

        // The progress indicator turned on just above is turned off only in the runnable that
        // run() posts, after the WebView is built.
        Bundle args = this.getArguments();
        if (args != null && args.containsKey("MOVE_URL")) {
            url = args.getString("MOVE_URL");
        }

        // hasArgument checks only whether the key is present, so a SETTING entry of any value
        // turns settings mode on. IS_TIMELINE_HOWTO, by contrast, must actually be true.
        isSettingMode = hasArgument(args, "SETTING");
        if (!isSettingMode && args != null) {
            isSettingMode = args.getBoolean("IS_TIMELINE_HOWTO", false);
        }

        if (RootActivityImpl.appSettings.footerCompact && !isSettingMode) {
            useCompactFooter = true;
        }
        // useTimelineFooter also turns on when the activity came from the timeline, whatever the
        // appSettings flag says. Settings mode overrides both this and the compact flag.
        if ((RootActivityImpl.appSettings.timelineFooter || activity.fromTimeline) && !isSettingMode) {
            useTimelineFooter = true;
        }

        // The listener is set before any view exists, so bridge callbacks can reach this fragment
        // as soon as initWebView registers the interface.
        jsBridge = new JavascriptBridge();
        jsBridge.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup parent, Bundle savedInstanceState) {
        // Inflates only on first creation or when no view was kept. If saved state exists and
        // rootView survived, the same view is returned and no second init thread starts.
        if (savedInstanceState == null || rootView == null) {
            rootView = (RelativeLayout) this.getActivity().getLayoutInflater().inflate(R.layout.fragment_web_mycar, null);
            activity = (RootActivityImpl) this.getActivity();
            resources = this.getActivity().getResources();

            // The thread does no work itself. run() posts the initialization to the main looper,
            // so the WebView is built on the UI thread after this method has returned.
            new Thread(this).start();
        }
        return rootView;
    }


    @Override
    public void onDestroy() {
        // Null when initialization never ran. The clients are detached before destroy so that no
        // page callback reaches this fragment during teardown.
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

        // Reconfigures the shared bottom menu and footer each time the fragment comes back to the
        // front, because other fragments change them too.
        if (activity != null) {
            activity.clearBackFlag();

            //下メニューの状態を設定
            if (activity.bottomMenuFragment != null) {
                // The icon and action codes are passed to the bottom menu unchanged. The right
                // icon is replaced afterwards when the default center menu is not in use.
                activity.bottomMenuFragment.setLeftIcon(3);
                activity.bottomMenuFragment.setLeftAction(3);
                activity.bottomMenuFragment.setRightIcon(2);
                activity.bottomMenuFragment.setRightAction(11);
                if (!RootActivityImpl.appSettings.useDefaultCenterMenu()) {
                    activity.bottomMenuFragment.setRightIcon(4);
                }
            }

            if (activity.footerFragment != null) {
                // Passes the current address, prefixed with WEB and a comma, to the activity's
                // navigation footer.
                activity.showNavigationFooter("WEB," + url, (NavigationButton) null);

                //チケット表示を更新
                if (RootActivityImpl.appSettings.isFooterEnabled()) {
                    // If footers are disabled app-wide, the fragment footer is hidden. Otherwise a
                    // timeline footer always shows it, and in any other case it follows
                    // useCompactFooter. A normal footer therefore keeps the fragment footer hidden
                    // while the in-page four-button bar from initWebView is used.
                    if (useTimelineFooter) {
                        activity.setFooterFragmentVisible(true);
                    } else {
                        activity.setFooterFragmentVisible(useCompactFooter);
                    }
                } else {
                    activity.setFooterFragmentVisible(false);
                }
            }

            //バックキーの動作を変更
            this.getView().setFocusableInTouchMode(true);
            // The root view must hold focus for its key listener to receive the BACK key.
            this.getView().requestFocus();
            // Consumes every BACK event, so the key neither leaves the fragment nor steps back in
            // the WebView. All other keys return false and pass on.
            this.getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // バックキーを無効にする
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void run() {
        try {
            // Posting to the main looper is required because the WebView and the views it touches
            // may only be used on the UI thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    initWebView();
                    initNavButtons();

                    //プログレスを非表示にする
                    activity.showProgress(false);

                    // The header is shown only when the bottom menu fragment exists.
                    if (activity != null && activity.bottomMenuFragment != null) {
                        activity.setHeaderVisible(true);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * WebViewの初期化
     */
    private void initWebView() {
        // Must run on the main thread after rootView is inflated. The rest of this method and
        // initNavButtons depend on webFrame and webView being set here.
        webFrame = (LinearLayout) rootView.findViewById(R.id.web_frame);
        final String ldbPath = getActivity().getDir("localstorage", Context.MODE_PRIVATE).getPath();
        webView = (WebView) webFrame.findViewById(R.id.webView1);

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every page load. It enables or disables the back and forward buttons
                // from WebView history, and the state lists built below then swap to the matching
                // image.
                if (view.canGoBack()) {
                    ((ImageButton) webFrame.findViewById(R.id.imageButton1)).setEnabled(true);
                } else {
                    ((ImageButton) webFrame.findViewById(R.id.imageButton1)).setEnabled(false);
                }

                if (view.canGoForward()) {
                    ((ImageButton) webFrame.findViewById(R.id.imageButton2)).setEnabled(true);
                } else {
                    ((ImageButton) webFrame.findViewById(R.id.imageButton2)).setEnabled(false);
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    //android 4.3以前のwebViewでは読み込み後に最前面に
                    view.bringToFront();
                }

                //PDF表示
                if (url.contains(".pdf")) {
                    // Runs a script inside the loaded page that removes the first element of one
                    // class and sets a zoom of 3 on the first element of another. If either
                    // element is absent, the script stops at that statement.
                    view.loadUrl("javascript:(function() { " +
                            "document.getElementsByClassName('ndfHFb-c4YZDc-Wrql6b')[0].remove();" +
                            "document.getElementsByClassName('ndfHFb-c4YZDc-q77wGc')[0].style.zoom='3';" +
                            "})()");
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Answers the challenge with the stored user id and password only when the host
                // matches the host of the initial url, ignoring case. Any other host's challenge
                // is cancelled.
                if (isAppHost(host)) {
                    handler.proceed(AppConfig.getInstance().getUserId(), AppConfig.getInstance().getUserPass());
                } else {
                    handler.cancel();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // SSLエラー時はユーザーに続行するか確認する
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Loading stays paused until the user picks a button. Continue calls proceed;
                // cancel calls cancel and also sends a page_back event under this fragment's tag.
                builder.setTitle(R.string.ofuro_search_security_title);
                builder.setMessage(R.string.ofuro_search_security_warning);
                builder.setPositiveButton(R.string.ofuro_search_security_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichline) {
                        handler.proceed();
                    }
                });
                builder.setNegativeButton(R.string.ofuro_search_security_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichline) {
                        handler.cancel();
                        // イベントを送信
                        activity.sendEvent(tag, "page_back", null);
                    }
                });
                builder.create().show();

            }

            // The order of the checks matters. The .pdf test comes first and uses contains, so
            // even an http link with .pdf anywhere in it, query included, goes to the viewer
            // instead of loading directly.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //pdfはgoogle側で開く
                if (url.contains(".pdf")) {
                    //google web に読み込ませる
                    String urlDoc = "https://docs.google.com/gview?embedded=true&url=" + url;
                    // Loads the viewer address with the original link appended after url=.
                    // Returning true stops the WebView from loading the link itself.
                    view.loadUrl(urlDoc);
                    return true;
                } else if (url.startsWith("tel:")) {
                    //電話アプリ
                    Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    // Opens the dialer with the number already filled in, using ACTION_DIAL, and
                    // leaves the page where it was.
                    startActivity(call);
                    return true;
                } else if (url.contains("my_car_gnote=true")) {
                    // マイカーのログイン
                    Uri uri = Uri.parse(url);
                    Bundle data = new Bundle();
                    // getQueryParameter gives null when a parameter is absent, so the listener can
                    // receive null car or phone values.
                    String carNo = uri.getQueryParameter("car_no");
                    String phoneNo = uri.getQueryParameter("phone_no");
                    data.putString("USER_CAR_NUMBER", carNo);
                    data.putString("USER_PHONE_NUMBER", phoneNo);

                    // Hands the login data to the fragment's listener under MYCAR_LOGIN with an
                    // empty tag. The WebView itself does not navigate.
                    listener.sendEvent("", "MYCAR_LOGIN", data);
                    return true;
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    // http(s)はこのWebViewで読み込む
                } else {
                    // その他のスキームは無視する
                    return true;
                }
                // Only http and https reach this line. They are loaded explicitly in this WebView
                // and reported as handled.
                view.loadUrl(url);
                return true;
            }
        };

        webView.setWebViewClient(webViewClient);

        //レイアウト設定
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        //JavaScript有効にする
        webView.getSettings().setJavaScriptEnabled(true);
        //viewportのdevice-widthを参照
        webView.getSettings().setUseWideViewPort(true);
        // 画像を自動的に読込
        webView.getSettings().setLoadsImagesAutomatically(true);

        //画面にWebViewの領域をfitする(ページが大きい場合のみ中身も小さくする)
        webView.getSettings().setLoadWithOverviewMode(true);

        //jsからwindow.open可能にする
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // localStorageを有効にする
        webView.getSettings().setDomStorageEnabled(true);

        // plugins を有効状態にする
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        //ここでWebViewデータの送受信(HTML:javascript)する
        if (jsBridge.webInterface == null) {
            jsBridge.createInterface();
        }
        // Registered after the client is set and before loadUrl, so the first page can already
        // call the bridge as window.android.
        webView.addJavascriptInterface(jsBridge.webInterface, "android");

        //APIレベルの判定
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Geolocation database path is set only below API N. The directory is created if
            // missing before its path is passed on.
            File destination = getActivity().getDir("localstorage", Context.MODE_PRIVATE);
            if (!destination.exists()) {
                destination.mkdirs();
            }
            webView.getSettings().setGeolocationDatabasePath(destination.getPath());
        }

        //位置情報を有効にする
        webView.getSettings().setGeolocationEnabled(true);

        //URIを読み込んで表示
        webView.loadUrl(url);

        //WebViewのスクロールを有効化
        webView.setScrollContainer(true);

        // Exactly one footer layout applies: disabled app-wide, then settings mode, then compact,
        // and otherwise the four-button bar. The first branch wins.
        boolean useNormalFooter = RootActivityImpl.appSettings.isFooterEnabled();
        if (useNormalFooter == false) {
            //フッターを非表示にする
            LinearLayout footer = (LinearLayout) rootView.findViewById(R.id.web_footer);
            footer.setVisibility(View.GONE);

        } else if (isSettingMode) {
            //フッターを非表示にする
            LinearLayout footer = (LinearLayout) rootView.findViewById(R.id.web_footer);
            footer.setVisibility(View.GONE);
        } else if (useCompactFooter) {
            LinearLayout footer = (LinearLayout) rootView.findViewById(R.id.web_footer);
            //フッターがWebViewに被るので、フッター分の高さ拡張する
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // Keeps a bottom margin of 220 times getAccelX() under the WebView so the compact
            // footer does not cover it. For example, a factor of 1.5 gives int(330.0) = 330 px.
            params.bottomMargin = (int) (220 * activity.getAccelX());
            // フッターの非表示
            footer.setVisibility(View.GONE);
            webView.setLayoutParams(params);
        } else {
            //4ボタンのフッターを表示
            final ImageButton button1 = (ImageButton) webFrame.findViewById(R.id.imageButton1);

            //戻るボタン(有効)
            Bitmap bmp1 = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_back.png").getAbsolutePath());
            // Scales only when getAccelX() differs from 1. For example, an 80x40 image with factor
            // 1.5 is scaled to 120x60.
            if (activity.getAccelX() != 1) {
                bmp1 = CommonUtils.scaleBitmap(bmp1, bmp1.getWidth() * activity.getAccelX(), bmp1.getHeight() * activity.getAccelX());
            }
            Drawable enabled1 = new BitmapDrawable(resources, bmp1);
            //戻るボタン（無効）
            Bitmap bmp11 = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_back_disabled.png").getAbsolutePath());
            if (activity.getAccelX() != 1) {
                bmp11 = CommonUtils.scaleBitmap(bmp11, bmp11.getWidth() * activity.getAccelX(), bmp11.getHeight() * activity.getAccelX());
            }
            Drawable disabled1 = new BitmapDrawable(resources, bmp11);
            // Maps state_enabled to the normal image and -state_enabled (not enabled) to the
            // disabled one. The setEnabled calls in onPageFinished then switch the images
            // automatically.
            StateListDrawable states1 = new StateListDrawable();
            states1.addState(new int[]{android.R.attr.state_enabled}, enabled1);
            states1.addState(new int[]{-android.R.attr.state_enabled}, disabled1);
            button1.setImageDrawable(states1);

            final ImageButton button2 = (ImageButton) webFrame.findViewById(R.id.imageButton2);
            //次へ(有効)
            Bitmap bmp2 = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_next.png").getAbsolutePath());
            if (activity.getAccelX() != 1) {
                bmp2 = CommonUtils.scaleBitmap(bmp2, bmp2.getWidth() * activity.getAccelX(), bmp2.getHeight() * activity.getAccelX());
            }
            Drawable enabled2 = new BitmapDrawable(resources, bmp2);
            //次へ（無効）
            Bitmap bmp22 = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_next_disabled.png").getAbsolutePath());
            if (activity.getAccelX() != 1) {
                bmp22 = CommonUtils.scaleBitmap(bmp22, bmp22.getWidth() * activity.getAccelX(), bmp22.getHeight() * activity.getAccelX());
            }
            Drawable disabled2 = new BitmapDrawable(resources, bmp22);
            StateListDrawable states2 = new StateListDrawable();
            states2.addState(new int[]{android.R.attr.state_enabled}, enabled2);
            states2.addState(new int[]{-android.R.attr.state_enabled}, disabled2);
            button2.setImageDrawable(states2);

            final ImageButton button3 = (ImageButton) webFrame.findViewById(R.id.imageButton3);
            //アウト(有効)
            Bitmap bmp3 = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_out.png").getAbsolutePath());
            if (activity.getAccelX() != 1) {
                bmp3 = CommonUtils.scaleBitmap(bmp3, bmp3.getWidth() * activity.getAccelX(), bmp3.getHeight() * activity.getAccelX());
            }
            Drawable enabled3 = new BitmapDrawable(resources, bmp3);
            // Only an enabled state is registered for the open-externally and reload buttons. This
            // code never disables them.
            StateListDrawable states3 = new StateListDrawable();
            states3.addState(new int[]{android.R.attr.state_enabled}, enabled3);
            button3.setImageDrawable(states3);

            final ImageButton button4 = (ImageButton) webFrame.findViewById(R.id.imageButton4);
            //リロードボタン（有効）
            Bitmap bmp4 = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_reload.png").getAbsolutePath());
            if (activity.getAccelX() != 1) {
                bmp4 = CommonUtils.scaleBitmap(bmp4, bmp4.getWidth() * activity.getAccelX(), bmp4.getHeight() * activity.getAccelX());
            }
            Drawable enabled4 = new BitmapDrawable(resources, bmp4);
            StateListDrawable states4 = new StateListDrawable();
            states4.addState(new int[]{android.R.attr.state_enabled}, enabled4);
            button4.setImageDrawable(states4);

            if (useTimelineFooter) {
                //フッターを50dpにして、フッターの開始位置から15dp分を引いたマージンを設定する
                LinearLayout footer = (LinearLayout) rootView.findViewById(R.id.web_footer);
                // Converts 15dp and 50dp to pixels and scales both by getAccelX(). With density 2
                // and factor 1: margin 30, height 100. If getFooterHeight() returns 300, the bar
                // sits 300 - 30 = 270 px above the bottom and overlaps the timeline footer by 30
                // px.
                int footerMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics()) * activity.getAccelX());

                int footerHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics()) * activity.getAccelX());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, footerHeight);
                int h = (int) activity.footerFragment.getFooterHeight();
                h -= footerMargin;
                params.bottomMargin = h;
                footer.setLayoutParams(params);
            } else {
                LinearLayout footer = (LinearLayout) rootView.findViewById(R.id.web_footer);
                // Without the timeline footer, the bar is simply 50dp high, scaled by getAccelX(),
                // with no bottom margin.
                int footerHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics()) * activity.getAccelX());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, footerHeight);
                footer.setLayoutParams(params);
            }
        }
    }

    /**
     * ナビボタンの初期化
     */
    private void initNavButtons() {
        //ナビボタン処理の定義
        ImageButton imagebtn = (ImageButton) webFrame.findViewById(R.id.imageButton1);
        // The listeners read the webView field at click time, so this must run after initWebView,
        // as it does in run().
        imagebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 戻るボタンを処理
                webView.goBack();
            }
        });
        imagebtn = (ImageButton) webFrame.findViewById(R.id.imageButton2);
        imagebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 進むボタンを処理
                webView.goForward();
            }
        });
        imagebtn = (ImageButton) webFrame.findViewById(R.id.imageButton3);
        imagebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 外部ブラウザで開く
                if (webView.getUrl() == null) {
                    return;
                }
                Uri uri = Uri.parse(webView.getUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Opens the current address with ACTION_VIEW, so it goes to whichever app handles
                // it, outside this WebView.
                startActivity(intent);
            }
        });
        imagebtn = (ImageButton) webFrame.findViewById(R.id.imageButton4);
        imagebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // リロードを処理
                webView.reload();
            }
        });
    }

    /**
     * Intentionally empty: the barcode scanner request from the page has no effect in this
     * fragment.
     */
    @Override
    public void onLaunchBarcodeScanner() {

    }

    @Override
    public void onMoveSanAiOilSmsTel(String tel) {
        // Only logs an event; the tel value is not used here. The null check covers callbacks that
        // arrive before onCreate has set activity.
        if (activity != null) {
            activity.logEvent(tag, "move_sanaioil_sms_tel", null);
        }
    }

    @Override
    public void onMoveHome() {
        if (activity != null) {
            activity.logEvent(tag, "move_home", null);
        }
    }

    @Override
    public void onMovePointMember() {
        // Overwrites the stored auth token for activity.appId before logging move_member.
        if (activity != null) {
            SessionPrefs.getInstance(activity).setAuthToken(activity.appId, "");
            activity.logEvent(tag, "move_member", null);
        }
    }

    @Override
    public void onMoveSanAiOilTutorial() {
        if (activity != null) {
            activity.logEvent(tag, "move_sanaioil_tutorial", null);
        }
    }

    /**
     * Null-safe presence test. Callers treat a key with any value, even false, as present.
     */
    private boolean hasArgument(Bundle arg, String key) {
        return (arg != null && arg.containsKey(key));
    }

    private boolean isAppHost(String host) {
        // Compares the challenged host with the host of url, ignoring case. A null url, an
        // unparsable host or a null host all yield false, and the challenge is cancelled.
        String baseHost = (url == null) ? null : Uri.parse(url).getHost();
        return host != null && baseHost != null && baseHost.equalsIgnoreCase(host);
    }
}
