/*
 * Shows the URL from the fragment arguments in an embedded WebView. It keeps the back and forward
 * buttons in step with history, handles PDF, dialer and app-navigation links in-app, and answers
 * HTTP authentication for the opened URL's host. onCreate reads MOVE_URL and shows the progress
 * indicator. onCreateView inflates the layout and starts a thread whose only job is to post
 * initWebView and the progress and header updates to the main looper; initWebView looks up views
 * in rootLayout, so it must run after inflation. The WebViewClient shares url and webFrame with
 * the fragment, and onDestroy stops and destroys the WebView.
 */
package jp.gartador.bacchus.fragment.mybike;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.model.AppConfig;

public class WebFragment extends AbstractCommonFragment implements Runnable {

    /**
     * Built by initWebView and set to null again in onDestroy after being destroyed.
     */
    WebView webView = null;
    LinearLayout webFrame = null;
    RootActivityImpl activity = null;
    Resources resources = null;
    /**
     * Reused by onCreateView only when saved state is passed and a layout already exists;
     * otherwise a new layout replaces it.
     */
    RelativeLayout rootLayout = null;
    // ロード対象URL
    String url;

    private boolean isLoadHost(String host) {
        if (url == null || host == null) {
            return false;
        }
        // Compares only the host part of url, ignoring case, so a request from another host, or an
        // unset url, gives false.
        String loadHost = Uri.parse(url).getHost();
        return loadHost != null && loadHost.equalsIgnoreCase(host);
    }

    /**
     * WebViewの初期化
     */
    private void initWebView() {
        // Needs rootLayout, which exists only when onCreateView inflated it.
        webFrame = rootLayout.findViewById(R.id.web_frame);
        this.getActivity().getDir("localstorage", Context.MODE_PRIVATE).getPath();
        // WebView取得
        webView = webFrame.findViewById(R.id.webView1);
        // The handlers below use webFrame and isLoadHost, so webFrame and url must be set before
        // pages load.
        WebViewClient webViewClient = new WebViewClient() {
            // After every finished page, imageButton1 is enabled only when there is history to go
            // back to, and imageButton2 only when there is history to go forward.
            @Override
            public void onPageFinished(final WebView view, String url) {
                // 戻る/進むボタンの有効状態を更新
                if (view.canGoBack()){
                    ImageButton imageButton = webFrame.findViewById(R.id.imageButton1);
                    imageButton.setEnabled(true);
                }else{
                    ImageButton imageButton = webFrame.findViewById(R.id.imageButton1);
                    imageButton.setEnabled(false);
                }
                if (view.canGoForward()){
                    ImageButton imageButton = webFrame.findViewById(R.id.imageButton2);
                    imageButton.setEnabled(true);
                }else{
                    ImageButton imageButton = webFrame.findViewById(R.id.imageButton2);
                    imageButton.setEnabled(false);
                }
                // Below API 19 the WebView is also raised above its siblings after each page.
                if(Integer.valueOf(Build.VERSION.SDK_INT)<19){
                    view.bringToFront();
                }
                // PDF表示ページ判定
                if (url.contains(".pdf")) {
                    // PDFダウンロードボタンを非表示にし、PDF表示倍率を3にするJavaScript
                    String js = "javascript:(function() { document.getElementsByClassName("+ "'ndfHFb-c4YZDc-Wrql6b')[0].remove();" + "document.getElementsByClassName("+ "'ndfHFb-c4YZDc-q77wGc')[0].style.zoom='3';" + "})()";
                    // This also matches the viewer page built in shouldOverrideUrlLoading, because
                    // the wrapped address still contains ".pdf". The script acts on index 0 of
                    // each class lookup.
                    view.loadUrl(js);
                }
            }
            @Override
            public void onReceivedHttpAuthRequest(WebView view,
                                                  HttpAuthHandler handler, String host, String realm) {
                // Credentials from AppConfig go only to the host of the URL this fragment opened;
                // any other host gets the default WebViewClient handling.
                if (isLoadHost(host)) {
                    handler.proceed(AppConfig.getInstance().getZuttorideUserId(), AppConfig.getInstance().getZuttoridePass());
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Checks run in order, so any URL containing ".pdf" is rewritten even if it would
                // also match a later case. For example, a link ending "/manual.pdf" is loaded as
                // the viewer address followed by that link, unencoded.
                if (url.contains(".pdf")) {
                    url = "https://docs.google.com/gview?embedded=true&url=" + url;
                } else if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    // tel: links open the dialer instead of loading in the WebView.
                    startActivity(intent);
                    return true;
                }else if (url.contains("?app=true")) {
                    // Links containing "?app=true" are not loaded; an event goes to the base
                    // fragment's listener instead.
                    listener.sendEvent("NavigationFragment", "navigation_right", 2);
                    return true;
                } else if (!(url.startsWith("http:") || url.startsWith("https:"))) {
                    // Any other non-http(s) scheme is swallowed: returning true with no load
                    // leaves the current page as it is.
                    return true;
                }
                // The WebView itself loads the link, so http(s) navigation and PDF views stay
                // inside this fragment.
                view.loadUrl(url);
                return true;
            }
        };
        // WebViewにViewClientを設定
        webView.setWebViewClient(webViewClient);
        // 狭い列アルゴリズムでWebViewの大きさに応じてワードラップさせる
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS );
        // JavaScriptを有効にする
        webView.getSettings().setJavaScriptEnabled(true);
        // 端末の画面幅にあわせてWebViewの表示幅を調整する
        webView.getSettings().setUseWideViewPort(true);
        // 画像を自動で読み込む
        webView.getSettings().setLoadsImagesAutomatically(true);
        // WebView表示モードをOverviewモードにする
        webView.getSettings().setLoadWithOverviewMode(true);
        // window.open()を許可する
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // DOMストレージを有効にする
        webView.getSettings().setDomStorageEnabled(true);
        // プラグインを使用可能にする
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // ソフトウェアレイヤーで描画する
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // API 24未満では位置情報データベース用のディレクトリを指定
        if(Integer.valueOf(Build.VERSION.SDK_INT) < 24){
            // getDir creates the private localstorage directory when it is absent, and its path
            // becomes the WebView's geolocation database location.
            File dbPath = getActivity().getDir("localstorage",Context.MODE_PRIVATE);
            if (!dbPath.exists()) {
                dbPath.mkdirs();
            }
            webView.getSettings().setGeolocationDatabasePath(dbPath.getPath());
        }
        // 位置情報を有効にする
        webView.getSettings().setGeolocationEnabled(true);
        // 指定URLを開く
        webView.loadUrl(url);
        // スクロールコンテナとして扱う
        webView.setScrollContainer(true);
        // web用のフッターは非表示
        LinearLayout web_footer = ((LinearLayout) webFrame.findViewById(R.id.web_footer));
        // The footer lookup may find nothing in this layout, hence the null check.
        if(web_footer != null) {
            web_footer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ログ用のタグ
        tag = "WebFragment";
        activity = (RootActivityImpl) getActivity() ;
        resources =  getActivity().getResources();
        // プログレス表示
        activity.showProgress(true);
        // 遷移先引数を経由
        Bundle args = getArguments() ;
        // Arguments are required and MOVE_URL is optional; without it url stays null and
        // isLoadHost always returns false.
        if (args.containsKey("MOVE_URL")){
            url = args.getString("MOVE_URL") ;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated and the WebView built whenever this instance has no layout yet,
        // including recreation from saved state.
        if (null == savedInstanceState || null == rootLayout) {
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().
                    inflate(R.layout.fragment_web_zuttoride_market, null);
            // アクティビティ
            activity = (RootActivityImpl) getActivity();
            // リソース
            resources = getActivity().getResources();
            // スレッドスタート
            new Thread(this).start();
        }
        // Each call that inflates also starts a new thread, which builds a new WebView in the
        // fresh layout.
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // Stops loading and detaches both clients before destroy(), then drops the field so
        // nothing in the fragment refers to the destroyed view.
        if(webView != null) {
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
        // Each resume resets the back flag and sets the bottom menu's left and right icons and
        // actions to codes 1 and 2. It also hides the footer when one exists.
        if(activity != null) {
            activity.clearBackFlag();
            if(activity.bottomMenuFragment != null) {
                activity.bottomMenuFragment.setLeftIcon(1);
                activity.bottomMenuFragment.setLeftAction(1);
                activity.bottomMenuFragment.setRightIcon(2);
                activity.bottomMenuFragment.setRightAction(2);
            }
            if(activity.footerFragment != null) {
                activity.setFooterFragmentVisible(false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * WebViewの初期化をメインスレッドで実行
     */
    @Override
    public void run() {
        Handler mHandler;
        try{
            // The worker thread only posts to the main looper, so initWebView and the progress and
            // header updates run on the UI thread; any exception while posting is ignored.
            mHandler = new Handler(Looper.getMainLooper());
            mHandler.post( new Runnable() {
                @Override
                public void run() {
                    // WebView初期化
                    initWebView();
                    // プログレス非表示
                    activity.showProgress(false);
                    // ヘッダー表示
                    if(activity != null) {
                        // The header is shown only when the activity has a bottom menu fragment.
                        if (activity.bottomMenuFragment != null){
                            activity.setHeaderVisible(true);
                        }
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }
}
