/*
 * Hosts an in-app WebView screen. onCreate turns the launch Bundle into mode flags and a start
 * URL, and onCreateView inflates the layout once and starts a worker thread. After a short wait
 * that thread posts setupWebView and bindNavButtons to the main thread. setupWebView configures
 * the WebView and picks one load path: extra request headers, a members query parameter, captured
 * cookie values merged into the query, or a load deferred until a user-info fetch answers. The
 * WebViewClient rewrites or redirects navigations, enables the footer buttons from the history,
 * and routes HTTP auth and certificate prompts to dialogs. currentUrl, the mode flags and
 * cookieMap are shared by setupWebView, onResume, applyArguments and the URL helpers, and
 * updateBridge runs before each load or history move.
 */
package jp.gartador.bacchus.fragment;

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
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import androidx.activity.OnBackPressedCallback;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.fragment.ctc.CtcController;
import jp.gartador.bacchus.model.JavascriptBridge;
import jp.gartador.bacchus.model.NavigationTitleData;
import jp.gartador.bacchus.storage.SessionPrefs;

import org.json.JSONException;

/**
 * Runs as the Runnable that onCreateView starts, and receives page-triggered navigation callbacks
 * from JavascriptBridge through the NavigationListener methods near the end of the class.
 */
public class WebFragment extends AbstractCommonFragment implements Runnable, JavascriptBridge.NavigationListener {
    /**
     * Cached host activity, assigned in onCreate and again in onCreateView. Many methods use it
     * directly, so they expect the fragment to be attached.
     */
    RootActivityImpl activity;
    Resources resources;
    boolean accessMode = false;//アクセスモード
    boolean settingMode = false;//設定画面から開いたモード
    boolean registerMode = false;//会員登録モード
    /**
     * Set to true by loadMemberUrlParts when it appends the members parameter.
     */
    boolean membersRequested = false;//URLにmembers=1234567を付与したか否か
    /**
     * Together with activity.ctcEnabled, makes setupWebView fetch user info first and load the URL
     * it returns through applyArguments, instead of loading currentUrl.
     */
    boolean apiLinkMode = false;//API連携フラグ
    /**
     * Read from IS_REMOVE_NAVIGATION_LR in onCreate and applyArguments. onResume then forces the
     * left and right icons to 3 and 4, after every other icon rule.
     */
    boolean removeNavigationLr = false;//左右ナビゲーションを消すモード
    private final int requestCode = 1002;

    /**
     * True only when the Bundle exists and holds the key. The stored value is never read, so a
     * flag passed as false still switches its mode on; for example IS_SHAKE=false still sets
     * shakeMode.
     */
    private boolean hasBundleKey(Bundle bundle, String key) {
        return bundle != null && bundle.containsKey(key);
    }

    /**
     * Recomputed by isNavigationRoot on every onResume. setupWebView uses it to pick the
     * auth-token header load for member-mode root pages.
     */
    boolean atNavigationRoot = false;/* ナビゲーションルート判定用*/
    /**
     * Set when the IS_SHAKE key is present. run() then sets the activity retry count to 8 and
     * skips the 400 ms wait before setup.
     */
    boolean shakeMode = false;/* シェイクモード判定用*/
    /**
     * Set only when the footer is enabled and settingMode is off. setupWebView then hides the web
     * footer and gives the WebView a bottom margin instead.
     */
    boolean showFooterMargin = false;/* フッター余白モード */
    /**
     * Set when full footer or ctcEnabled applies outside settingMode. It sizes the web footer
     * against the activity footer and keeps the activity footer visible in onResume.
     */
    boolean fullFooterMode = false;/* フッターを全面表示するモード */
    boolean moveShop = false;/* 商品一覧 */
    /**
     * Set from a fixed host fragment in the URL or from IS_TIMELINE_HOWTO; it gives the left icon
     * code 1 in onResume.
     */
    boolean timelineHowTo = false;/* タイムラインHowTo判定用*/
    /**
     * Starts as true, so the first onShowCustomView call finds no stored view and goes on to show
     * the new one.
     */
    public boolean customViewShowing = true;/* カスタムビューが表示されているかどうか*/

    /**
     * Set in onResume from matchesExcludedUrl(currentUrl). When it is true, setupWebView sends the
     * stored token as a header and adds no members or cookie parameters.
     */
    boolean tokenAuth = false;/*Tokenで認証を行う*/

    /**
     * Screen name sent to trackFirebaseScreen each time onCreateView runs.
     */
    private String pageTitle = "WEB View\u30dc\u30bf\u30f3";

    String currentUrl;

    /**
     * Values of cookies whose names are keys of appSettings.cookieNames, filled by storeCookie
     * from the CookieManager. The map is created on the first match, emptied in onCreate, and
     * merged into query strings by appendCookies.
     */
    private Map<String, Object> cookieMap = null;

    /**
     * Set when the launch or applyArguments Bundle has IS_USE_NAVIGATION_TITLE_TEXT. It decides
     * whether setNavigationTitle runs on resume, after setup and on each http navigation.
     */
    private boolean useNavigationTitle = false;
    /**
     * Title text and style from the Bundle. setNavigationTitle may rewrite its text, or set it to
     * null to drop the title.
     */
    public NavigationTitleData navigationTitleData = null;

    /**
     * Accepts only arrays whose first two elements are non-empty. So "token=abc" and "url?query"
     * splits pass, while "=abc", "token=" and a lone "token" fail. The first element is checked
     * before the length because String.split always returns at least one element.
     */
    private boolean isValidCookiePair(String[] pair) {
        if(pair[0] == null
                || pair[0].isEmpty()) {
            return false;
        }
        if(pair.length <= 1) {
            return false;
        }

        if(pair[1] == null
                || pair[1].isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * Keeps one cookie from a "name=value" string, and only when its name is a key of
     * appSettings.cookieNames. split breaks on every '=', so only the text up to the second '=' is
     * kept: "token=a=b" stores token -> a. A later cookie with the same name replaces the earlier
     * value.
     */
    private void storeCookie(String cookie) {
        if(cookie == null
                || cookie.isEmpty()) {
            return;
        }

        if(!cookie.contains("=")) {
            return;
        }

        // token=value1 parse
        String[] pair = cookie.split("=");
        if(!isValidCookiePair(pair)) {
            return;
        }

        // token を保持する
        String cookieName = pair[0];
        // value1 を保持する
        String cookieValue = pair[1];

        Log.d("cookie name: ", cookieName);

        // 取得対象のトークンを保持させる
        for (String key : RootActivityImpl.appSettings.cookieNames.keySet()){
            Log.d("Key: ", key);
            Log.d("Value: ", RootActivityImpl.appSettings.cookieNames.get(key));
            // Names are compared exactly and case-sensitively; cookies with names that are not
            // configured are dropped.
            if(key.equals(cookieName)) {
                if(cookieMap == null) {
                    cookieMap = new HashMap<String, Object>();
                }
                cookieMap.put(key, cookieValue);
            }
        }
    }

    // クエリにパラメータを追加する
    private String appendCookies(String url) {
        // Returns the URL unchanged unless three things hold: cookies were captured, the URL
        // contains one of the configured target substrings, and it already has a query.
        if(cookieMap == null
                || cookieMap.isEmpty()) {
            return url;
        }

        // cookieが取得対象か判定
        boolean isTarget = false;
        // The values of cookieNames act as URL substrings. Any match makes the URL a target,
        // whichever cookie name that value belongs to.
        for (String key : RootActivityImpl.appSettings.cookieNames.keySet()) {
            String target = RootActivityImpl.appSettings.cookieNames.get(key);
            if(target != null
                    && url.contains(target)) {
                // 取得対象
                isTarget = true;
                break;
            }
        }
        if(!isTarget) {
            return url;
        }

        // urlに対象のcookieを付与する
        if(url.contains("?")) {

            // パラメータの分解
            String[] pair = url.split("\\?");
            // A URL ending in '?' splits into a single element, fails the pair check and is
            // returned unchanged.
            if(!isValidCookiePair(pair)) {
                return url;
            }

            // クエリパラメータ文字列をパースする
            Map<String, Object> queryMap = parseQuery(pair[1]);
            // parseQuery returns null for text with neither '&' nor '=', so a bare query such as
            // "?draft" is left as it is.
            if(queryMap == null
                    || queryMap.isEmpty()) {
                return url;
            }

            // 同一キーでmapを更新する
            for (String key : cookieMap.keySet()) {
                Log.d("Key: ", key);

                // Only parameters already in the query are overwritten; a captured cookie whose
                // name is absent from the query is not added. Example: query token=old&x=1 with
                // captured token=new becomes token=new&x=1.
                if(queryMap.containsKey(key)) {
                    Object val = cookieMap.get(key);
                    queryMap.put(key, val);
                }
            }

            // パラメータを結合
            String baseUrl = pair[0];
            // The query is rebuilt from a HashMap, so parameter order in the result need not match
            // the input. A key that appeared twice remains once, with its last value.
            String param = "";
            boolean first = true;
            for(String key : queryMap.keySet()) {
                if(first) {
                    param = String.format("%s=%s", key, queryMap.get(key));
                    first = false;
                    continue;
                }
                param = String.format("%s&%s=%s", param, key, queryMap.get(key));
            }

            // URLを結合する
            url = String.format("%s?%s", baseUrl, param);
        }
        return url;
    }

    // クエリ文字列をキー、バリューの組みにする
    private Map<String, Object> parseQuery(String query) {
        // Splits on '&' and then on '='. A missing key or value becomes an empty string, and text
        // after a second '=' is dropped. Example: "a=1&b&c=2=3" gives {a:1, b:"", c:2}.
        if(query == null
                || query.isEmpty()) {
            return null;
        }

        // Returns null rather than an empty map when there is nothing to split; appendCookies
        // treats null and empty the same.
        if(!query.contains("&") && !query.contains("=")) {
            return null;
        }

        Map<String, Object> queryMap = new HashMap<String, Object>();
        String[] param = query.split("&");
        for(String q : param) {
            String[] pair = q.split("=");
            String key = (pair[0] != null && !pair[0].isEmpty()) ? pair[0] : "";
            String val = (1 < pair.length && pair[1] != null && !pair[1].isEmpty()) ? pair[1] : "";
            queryMap.put(key, val);
        }

        return queryMap;
    }

    /**
     * Adds the members parameter only when the URL contains one of the configured member keywords.
     */
    private String maybeAppendMembers(String url) {
        if(!matchesMemberUrl(url)) {
            return url;
        }
        return appendMembersParam(url);
    }

    private String appendMembersParam(String url) {
        // Zero-pads the user number to at least seven digits, so 1234 becomes 0001234; longer
        // numbers are kept whole.
        String memberId = String.format("%1$07d", RootActivityImpl.userInfo.getUserNumber());
        if(url.contains("?") && !url.contains("&members")) {
            url += "&members=" +  memberId;
            return url;
        }
        if(url.contains("?") || url.contains("?members")) {
            return url;
        }
        return url += "?members=" + memberId;
    }

    // The JavaScript bridge is exposed only to https pages on the host of the page this screen
    // opened (the app's own page); any other page, or a plain http one, loads without it.
    private void updateBridge(WebView view, String url) {
        // The allowed host is taken from currentUrl, so when applyArguments changes currentUrl,
        // the host that may use the bridge changes with it.
        Uri page = Uri.parse(url);
        String appHost = Uri.parse(this.currentUrl).getHost();
        if ("https".equalsIgnoreCase(page.getScheme()) && appHost != null && appHost.equalsIgnoreCase(page.getHost())) {
            view.addJavascriptInterface(this.javascriptBridge.webInterface, "android");
        } else {
            view.removeJavascriptInterface("android");
        }
    }

    // Back and forward load a page without shouldOverrideUrlLoading, so the bridge is set here for
    // the page they go to.
    private void updateBridgeForHistory(WebView view, int steps) {
        // Reads the history before the move and looks up the entry that is steps away. An index
        // outside the list, such as going back from the first page, leaves the bridge as it is.
        WebBackForwardList history = view.copyBackForwardList();
        int index = history.getCurrentIndex() + steps;
        if (0 <= index && index < history.getSize()) {
            this.updateBridge(view, history.getItemAtIndex(index).getUrl());
        }
    }

    /**
     * Runs on the main thread from run(). It needs rootLayout inflated and javascriptBridge
     * created in onCreate. Order matters: clients and settings are set and cookies are read before
     * any loadUrl, and the footer is built last.
     */
    private void setupWebView() {
        this.frameLayout = (LinearLayout) this.rootLayout.findViewById(R.id.web_frame);
        getActivity().getDir("localstorage",Context.MODE_PRIVATE).getPath();
        this.webView = (WebView) this.frameLayout.findViewById(R.id.webView1);
        this.webView.setWebViewClient(this.webViewClient);
        // Handles geolocation prompts, full-screen custom views such as video, and file choosers
        // for pages.
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsHidePrompt() {
                // Shows a close-only error dialog whenever WebView withdraws a pending location
                // prompt.
                String title = getActivity().getResources().getString(R.string.dialog_error_title);
                String message = getActivity().getResources().getString(R.string.dialog_geolocation_error);
                String ok = getActivity().getResources().getString(R.string.dialog_button_close);
                CommonUtils.showAlertDialog(getActivity(), title, message, ok);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // プリファレンスに保持している位置情報の許可を取得する
                String geoPermission = SessionPrefs.getInstance(activity).getGeoPermission(origin);
                // Any non-empty saved value counts as consent for that origin. Because WebView is
                // told not to retain the grant, every later request comes back here and the app's
                // own saved value decides.
                if (!TextUtils.isEmpty(geoPermission)) {
                    // 許可済みの場合はそのまま許可する
                    callback.invoke(origin, true, false); // true:許可 false:保持しない
                    return;
                }
                String title = getActivity().getResources().getString(R.string.dialog_geolocation_title);
                String message = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
                String yes = getActivity().getResources().getString(R.string.dialog_button_yes);
                String no = getActivity().getResources().getString(R.string.dialog_button_no);
                // The dialog is made non-cancelable after show(), so it can only be closed with
                // one of the two buttons, and each of them answers the callback.
                new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setPositiveButton(yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // プリファレンスに位置情報使用可能かを保持しておく
                                SessionPrefs.getInstance(activity).setGeoPermission(origin, "allowed_geolocation_permission");
                                callback.invoke(origin, true, false); // true:許可 false:保持しない
                            }
                        }).setNegativeButton(no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining saves nothing, so the next request from this origin asks
                        // again.
                        callback.invoke(origin, false, false);
                        dialog.dismiss();
                    }
                }).show().setCancelable(false);

            }

            @Override
            public void onHideCustomView() {
                // The saved system UI flags from onShowCustomView are put back, and
                // onCustomViewHidden tells WebView the page has left full screen.
                if(customViewShowing) {
                    // フルスクリーン表示に使用していたViewを削除する
                    FrameLayout frame = (FrameLayout) getActivity().getWindow().getDecorView();
                    frame.removeView(customView);
                    // プロパティの値をリセット
                    customView = null;
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(savedSystemUiVisibility);
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;

                    // The header and web footer that were hidden in onShowCustomView come back
                    // here.
                    activity.setHeaderVisible(true);
                    rootLayout.findViewById(R.id.web_footer).setVisibility(View.VISIBLE);
                    customViewShowing = false;
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second show request while a view is already up closes the current one instead
                // of stacking another.
                if(customViewShowing && customView != null) {
                    onHideCustomView();
                    return;
                }
                customView = view;
                customViewShowing = true;

                // The current system UI flags are saved before they are changed, so
                // onHideCustomView can restore them.
                savedSystemUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();
                customViewCallback = callback;

                // CustomViewをフルスクリーン表示する
                customView.setBackgroundColor(Color.rgb(0, 0, 0));
                // The view is laid over the whole window's decor view with a black background, and
                // the fullscreen flags hide the status bar.
                FrameLayout frame = (FrameLayout) getActivity().getWindow().getDecorView();
                frame.addView(customView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT
                        , FrameLayout.LayoutParams.MATCH_PARENT
                ));
                // 画面をフルスクリーン化する
                getActivity().getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

                activity.setHeaderVisible(false);
                rootLayout.findViewById(R.id.web_footer).setVisibility(View.GONE);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true means the app owns the request and must answer filePathCallback
                // later. With the isSanAiOilApp flag the activity opens the chooser itself.
                // Otherwise the callback is stored in the static uriFileCallback for onFileChosen
                // to answer, and the activity is asked through postMessage to open a picker.
                if (activity.isSanAiOilApp) {
                    activity.openFileChooser(view, filePathCallback, fileChooserParams);
                    postMessage(tag, "choose_file");
                } else {
                    awaitingFileChoice = true;
                    uriFileCallback = filePathCallback;
                    postMessage(tag, "open_file");
                }
                return true;
            }

        });

        this.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setUseWideViewPort(true);// 重要
        this.webView.getSettings().setLoadsImagesAutomatically(true);
        // Wide viewport plus overview mode make the page lay out at its declared width and start
        // zoomed out to fit the screen.
        this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setDomStorageEnabled(true);/* ローカルストレージを利用可能にするための設定*/
        // The user agent keeps WebView's default string and gets a fixed suffix, so servers can
        // recognise requests from this screen.
        String agent = this.webView.getSettings().getUserAgentString();

        this.webView.getSettings().setUserAgentString(agent + " PalletApp");/* ユーザーエージェントの変更*/
        this.webView.getSettings().setBuiltInZoomControls(true);
        this.webView.getSettings().setSupportZoom(true);
        // Compatibility mode lets an https page load some http subresources, such as images, that
        // strict mode would block.
        this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // The bridge interface is created once and then reused. updateBridge exposes it only if
        // the start URL passes its scheme and host check.
        if (this.javascriptBridge.webInterface == null) {
            this.javascriptBridge.createInterface();
        }
        this.updateBridge(this.webView, this.currentUrl);

        // ズームボタンを非表示にする
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.webView.getSettings().setDisplayZoomControls(false);
        } else {
            try {
                // Before Honeycomb, WebSettings has no setDisplayZoomControls, so the private
                // field is cleared by reflection. If that fails, zoom is turned off entirely.
                Field builtInZoomControls = this.webView.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
                builtInZoomControls.setAccessible(true);
                builtInZoomControls.set(this.webView.getSettings(), false);
            } catch (Exception e) {
                this.webView.getSettings().setBuiltInZoomControls(false);
            }
        }

        // 位置情報データベースの保存先を設定する
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Before Android N the geolocation database needs a writable path, so the app-private
            // localstorage directory is created if it is missing.
            File storage = getActivity().getDir("localstorage",Context.MODE_PRIVATE);
            if (!storage.exists())
                storage.mkdirs();
            this.webView.getSettings().setGeolocationDatabasePath(storage.getPath());
        }

        // enable persistent location
        this.webView.getSettings().setGeolocationEnabled(true);

        // Must run before any load: it fills cookieMap, which appendCookies reads, and
        // setAcceptThirdPartyCookies needs the WebView already created.
        this.syncCookies();

        // API連携時はユーザー情報取得後に移動先URLを読み込む
        if (apiLinkMode && this.activity.ctcEnabled) {
            // The fetch result arrives in onUserInfoResult and is loaded through applyArguments
            // with ACCESS set, so nothing loads until the fetch answers. The other result
            // callbacks do nothing here.
            CtcController ctcController = new CtcController(getActivity(), new CtcController.CtcResultListener() {
                @Override
                public void onUserInfoResult(String info) {
                    // 引数として渡された文字列へのコピーを作成
                    String moveUrl = new String(info);

                    Bundle args = new Bundle();
                    args.putString("MOVE_URL", moveUrl);
                    args.putString("ACCESS", "1");

                    // URLを更新する
                    applyArguments(args);
                }

                @Override
                public void onLoginResult(String info) {

                }

                @Override
                public void onRegisterResult(String info) {

                }

                @Override
                public void onDetailResult(String info) {

                }

                @Override
                public void onSetupResult(String info) {

                }

                @Override
                public void onCardResult(String info) {

                }

            });

            ctcController.fetchUserInfo();
        } else {

            // Each branch below loads currentUrl once; the branches differ in the headers and
            // query parameters they add.
            if(this.currentUrl != null && !this.currentUrl.equals("")) {
                String clientAuthUrl = RootActivityImpl.appSettings.getPaymentUrl();
                // An exact match with the payment URL sends the client ID and secret as request
                // headers and adds no query parameters.
                if(this.currentUrl.equals(clientAuthUrl)) {
                    String clientId = RootActivityImpl.appSettings.getPaymentClientId();
                    String clientSecret = RootActivityImpl.appSettings.getPaymentClientSecret();
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("X-Pallet-Client-Id", clientId);
                    headers.put("X-Pallet-Client-Secret", clientSecret);
                    this.webView.loadUrl(this.currentUrl, headers);
                } else {

                    // Pages that are not a member-mode root page go through token or
                    // query-parameter handling. The member-mode root page is loaded with the
                    // stored auth token header in the else branch.
                    if (!RootActivityImpl.appSettings.isMemberMode() || !this.atNavigationRoot) {
                        /* 会員情報埋め込みURL */
                        if(this.tokenAuth) {
                            // With tokenAuth the token travels as a header, and the URL is loaded
                            // without members or cookie parameters.
                            String univaToken = SessionPrefs.getInstance(getContext()).getTokenUniva(this.activity.appId);
                            Map<String, String> headers = new HashMap<String, String>();
                            headers.put("Univa-Token", univaToken);
                            this.webView.loadUrl(this.currentUrl, headers);
                        }
                        else {
                            /* 共通処理 */
                            if(this.activity.appendMembersEnabled) {
                                // Uses the same seven-digit ID as appendMembersParam, but applies
                                // it to every URL when appendMembersEnabled is on, without the
                                // keyword checks of loadMemberUrlParts.
                                String memberId = String.format("%1$07d", RootActivityImpl.userInfo.getUserNumber());
                                if (this.currentUrl.contains("?") && !this.currentUrl.contains("&members")) {
                                    this.currentUrl += "&members=" + memberId;
                                } else if (!this.currentUrl.contains("?") && !this.currentUrl.contains("?members")) {
                                    this.currentUrl += "?members=" + memberId;
                                }
                            }
                            else {
                                // The configured placeholder text in the URL is replaced by the
                                // stored store device ID before the member-parts check.
                                if (this.activity.isSanAiOilApp
                                        && this.currentUrl.contains(getResources().getString(R.string.sanaioil_url_store_query))) {
                                    String storeId = this.activity.getStoreDeviceId();
                                    this.currentUrl = this.currentUrl.replace(getResources().getString(R.string.sanaioil_url_store_query), storeId);
                                }
                                this.loadMemberUrlParts();
                            }

                            // Cookie values are merged after the members parameter, so the rebuilt
                            // query holds both.
                            this.currentUrl = appendCookies(this.currentUrl);

                            this.webView.loadUrl(this.currentUrl);
                        }

                    } else {
                        // The token header is sent even when the stored token is empty. In that
                        // case the URL may also get the members parameter through
                        // loadMemberUrlParts.
                        String authToken = SessionPrefs.getInstance(getContext()).getAuthToken(this.activity.appId);
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("X-BizPalletStore-Token", authToken);
                        if("".equals(authToken)){
                            this.loadMemberUrlParts();
                        }
                        this.webView.loadUrl(this.currentUrl, headers);
                    }
                }
            }
        }

        this.webView.setScrollContainer(true);


        // Footer layout has three cases: hidden in settingMode; hidden with a WebView bottom
        // margin in footer-margin mode; otherwise drawn with skin images and sized by
        // fullFooterMode.
        if (this.settingMode) {
            /* 設定アイコンから飛んで来た場合はフッターボタンを隠す */
            ((LinearLayout)this.rootLayout.findViewById(R.id.web_footer)).setVisibility(View.GONE);

        } else if (this.showFooterMargin) {
            // フッターを隠し、WebViewの下に余白を空ける
            LinearLayout footer = (LinearLayout) this.rootLayout.findViewById(R.id.web_footer);
            LinearLayout.LayoutParams commonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // The margin scales with the activity's accelX factor: 220 px at 1.0, 330 px at 1.5.
            commonParams.bottomMargin = (int) (220 * this.activity.getAccelX());
            footer.setVisibility(View.GONE);/* 非表示*/
            this.webView.setLayoutParams(commonParams);

        } else if (!this.settingMode) {

            if (!RootActivityImpl.appSettings.isFooterEnabled()) {
                // フッター無効
                ((LinearLayout)this.rootLayout.findViewById(R.id.web_footer)).setVisibility(View.GONE);
                // Returning here skips the button images and footer sizing; bindNavButtons still
                // attaches the click handlers afterwards.
                return;
            }

            final ImageButton goBack = (ImageButton) this.frameLayout.findViewById(R.id.imageButton1);
            // Skin images are read from files under the common storage path, and a file that fails
            // to decode gives null, which is passed on unscaled. When accelX differs from 1 both
            // sides are multiplied, so a 40x40 image at 1.5 becomes 60x60.
            Bitmap backBitmap = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_back.png").getAbsolutePath());
            Bitmap scaledBackBitmap = (backBitmap != null && this.activity.getAccelX() != 1) ? CommonUtils.scaleBitmap(backBitmap, backBitmap.getWidth() * this.activity.getAccelX(), backBitmap.getHeight() * this.activity.getAccelX()) : backBitmap;
            BitmapDrawable btn_back = new BitmapDrawable(resources, scaledBackBitmap);
            Bitmap backDisabledBitmap = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_back_disabled.png").getAbsolutePath());
            Bitmap scaledBackDisabledBitmap = (backDisabledBitmap != null && this.activity.getAccelX() != 1) ? CommonUtils.scaleBitmap(backDisabledBitmap, backDisabledBitmap.getWidth() * this.activity.getAccelX(), backDisabledBitmap.getHeight() * this.activity.getAccelX()) : backDisabledBitmap;
            BitmapDrawable btn_back_disabled = new BitmapDrawable(resources, scaledBackDisabledBitmap);
            // The state list shows the normal image while the button is enabled and the disabled
            // image otherwise; onPageFinished sets enabled from the history.
            StateListDrawable backStates = new StateListDrawable();
            backStates.addState(new int[]{android.R.attr.state_enabled}, btn_back);
            backStates.addState(new int[]{-android.R.attr.state_enabled}, btn_back_disabled);
            goBack.setImageDrawable(backStates);

            final ImageButton goNext = (ImageButton) this.frameLayout.findViewById(R.id.imageButton2);
            Bitmap nextBitmap = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_next.png").getAbsolutePath());
            Bitmap scaledNextBitmap = (nextBitmap != null && this.activity.getAccelX() != 1) ? CommonUtils.scaleBitmap(nextBitmap, nextBitmap.getWidth() * this.activity.getAccelX(), nextBitmap.getHeight() * this.activity.getAccelX()) : nextBitmap;
            BitmapDrawable btn_next = new BitmapDrawable(resources, scaledNextBitmap);
            Bitmap nextDisabledBitmap = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_next_disabled.png").getAbsolutePath());
            Bitmap scaledNextDisabledBitmap = (nextDisabledBitmap != null && this.activity.getAccelX() != 1) ? CommonUtils.scaleBitmap(nextDisabledBitmap, nextDisabledBitmap.getWidth() * this.activity.getAccelX(), nextDisabledBitmap.getHeight() * this.activity.getAccelX()) : nextDisabledBitmap;
            BitmapDrawable btn_next_disabled = new BitmapDrawable(resources, scaledNextDisabledBitmap);
            StateListDrawable nextStates = new StateListDrawable();

            nextStates.addState(new int[]{android.R.attr.state_enabled}, btn_next);
            nextStates.addState(new int[]{-android.R.attr.state_enabled}, btn_next_disabled);
            goNext.setImageDrawable(nextStates);

            final ImageButton goOut = (ImageButton) this.frameLayout.findViewById(R.id.imageButton3);
            Bitmap b3 = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_out.png").getAbsolutePath());
            Bitmap c3 = (b3 != null && this.activity.getAccelX() != 1) ? CommonUtils.scaleBitmap(b3, b3.getWidth() * this.activity.getAccelX(), b3.getHeight() * this.activity.getAccelX()) : b3;
            BitmapDrawable btn_out = new BitmapDrawable(resources, c3);
            // The open and reload buttons get only an enabled-state image.
            StateListDrawable outStates = new StateListDrawable();
            outStates.addState(new int[]{android.R.attr.state_enabled}, btn_out);
            goOut.setImageDrawable(outStates);

            final ImageButton goReload = (ImageButton) this.frameLayout.findViewById(R.id.imageButton4);
            Bitmap b4 = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_reload.png").getAbsolutePath());
            Bitmap c4 = (b4 != null && this.activity.getAccelX() != 1) ? CommonUtils.scaleBitmap(b4, b4.getWidth() * this.activity.getAccelX(), b4.getHeight() * this.activity.getAccelX()) : b4;
            BitmapDrawable btn_reload = new BitmapDrawable(resources, c4);
            StateListDrawable reloadStates = new StateListDrawable();
            reloadStates.addState(new int[]{android.R.attr.state_enabled}, btn_reload);
            goReload.setImageDrawable(reloadStates);

            if(this.fullFooterMode) {
                // フッターの下余白をメイン画面の高さに合わせる
                LinearLayout footer = (LinearLayout) this.rootLayout.findViewById(R.id.web_footer);
                // Example at density 2 and accelX 1: the margin is 15 dp = 30 px and the height is
                // 50 dp = 100 px, so a 160 px activity footer gives a 130 px bottom margin.
                int webFooterViewMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics()) * this.activity.getAccelX());
                int footerHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics()) * this.activity.getAccelX());
                LinearLayout.LayoutParams commonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, footerHeight);
                commonParams.bottomMargin = (int) (this.activity.footerFragment.getFooterHeight()) - webFooterViewMargin;
                footer.setLayoutParams(commonParams);

            } else {
                LinearLayout footer = (LinearLayout) this.rootLayout.findViewById(R.id.web_footer);
                // Otherwise the footer is a fixed 50 dp times accelX high, for example 100 px at
                // density 2 and accelX 1.
                int footerHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics()) * this.activity.getAccelX());
                LinearLayout.LayoutParams commonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, footerHeight);
                footer.setLayoutParams(commonParams);
            }
        }
    }

    /**
     * Empty public constructor, which the framework uses when it recreates the fragment. All state
     * comes from getArguments in onCreate.
     */
    public WebFragment() {

    }

    /**
     * Taken from the layout in setupWebView, and destroyed and nulled in onDestroy. applyArguments
     * and the button handlers expect it to be set.
     */
    WebView webView;

    LinearLayout frameLayout;
    RelativeLayout rootLayout;
    String originalUrl;// スキーム補完後の元のURL

    private ValueCallback<Uri> uriCallback;
    /**
     * Set when a file chooser request is stored for the activity to answer.
     */
    public boolean awaitingFileChoice;
    /**
     * Static, so one pending chooser callback is shared by every WebFragment instance;
     * onFilePathsChosen answers it and clears it.
     */
    public static ValueCallback<String[]> stringFileCallback;
    /**
     * Static pending callback stored by onShowFileChooser; onFileChosen answers it with one URI
     * and clears it.
     */
    public static ValueCallback<Uri[]> uriFileCallback;

    private View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    private int savedSystemUiVisibility;

    /**
     * Path fragments read from appSettings by loadMemberUrlParts. storeUrlPart stays null until
     * that method has run, which applyArguments checks.
     */
    String storeUrlPart;
    String shopUrlPart;
    String memberUrlPart;

    public String getCurrentUrl() {
        return this.currentUrl;
    }

    // 現在のURLがトップ階層のURLか判定する
    public boolean isNavigationRoot() {
        // A prefix match against any configured append URL counts as root, and so does an exact
        // match with the top URL in member mode.
        for (int i = 0; i < RootActivityImpl.appSettings.getAppendUrls((Context) getActivity()).size(); i++) {
            String url = RootActivityImpl.appSettings.getAppendUrls((Context) getActivity()).get(i);
            if (this.currentUrl.startsWith(url)) {
                return true;
            }
        }
        if (this.currentUrl.equals(RootActivityImpl.appSettings.getTopUrl())
                && RootActivityImpl.appSettings.isMemberMode()) {
            return true;
        }
        return false;
    }

    /**
     * Registered by updateBackPressCallback and removed in onDestroy.
     */
    private OnBackPressedCallback backPressedCallback;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Back handling is set up here, after onCreate has copied IS_OVERRIDE_BACKKEY_EVENT into
        // activity.overrideBackKey.
        updateBackPressCallback();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "WebFragment";
        this.activity = (RootActivityImpl) getActivity();
        this.resources = this.getActivity().getResources();
        // Progress stays visible until run() finishes setup, and is also hidden by onPageFinished.
        activity.showProgress(true);

        // 引数の取得
        Bundle extras = this.getArguments();
        this.currentUrl = "";
        if (this.hasBundleKey(extras, "MOVE_URL")) {
            this.currentUrl = extras.getString("MOVE_URL", "");
        }
        this.currentUrl = this.currentUrl.contains("http") ? this.currentUrl : "https://" + this.currentUrl;
        this.originalUrl = this.currentUrl;
        if (this.originalUrl.contains("member-portal.example") || extras != null && extras.getBoolean("IS_TIMELINE_HOWTO", false)) {
            this.timelineHowTo = true;
        }
        // These flags depend only on whether the key is present; see hasBundleKey.
        this.shakeMode = this.hasBundleKey(extras, "IS_SHAKE");
        this.apiLinkMode = this.hasBundleKey(extras, "IS_APILINK");// API連携フラグ
        this.accessMode = this.hasBundleKey(extras, "ACCESS");
        this.registerMode = this.hasBundleKey(extras, "REGIST");
        this.moveShop = this.hasBundleKey(extras, "MOVE_SHOP");
        this.settingMode = this.hasBundleKey(extras, "SETTING");

        // The how-to flag also forces settingMode, which hides the web footer and keeps footer
        // margin and full footer off below.
        if (!this.settingMode && extras != null && extras.getBoolean("IS_TIMELINE_HOWTO", false)) {
            settingMode = true;
        }

        // Footer modes apply only when the footer is enabled and the screen was not opened from
        // settings.
        if (RootActivityImpl.appSettings.isFooterEnabled()) {
            if (RootActivityImpl.appSettings.footerMarginEnabled && !this.settingMode) {
                this.showFooterMargin = true;
            }

            if ((RootActivityImpl.appSettings.fullFooterEnabled || this.activity.ctcEnabled) && !this.settingMode) {
                this.fullFooterMode = true;
            }
        }

        if (extras != null) {
            this.activity.overrideBackKey = extras.getBoolean("IS_OVERRIDE_BACKKEY_EVENT", false);/* バックキー用設定*/
            this.removeNavigationLr = extras.getBoolean("IS_REMOVE_NAVIGATION_LR", false);/* 左右ボタン*/
        }
        // Clears any navigation title left by the previous screen before this one decides its own.
        this.activity.bottomMenuFragment.clearMessage();
        this.useNavigationTitle = this.hasBundleKey(extras, "IS_USE_NAVIGATION_TITLE_TEXT");
        if (this.useNavigationTitle && extras != null) {
            this.navigationTitleData = (NavigationTitleData) extras.getSerializable("NAVIGATION_TITLE_DATA");
        }
        // The cookie map is emptied on create, so values from an earlier use of this instance are
        // not merged into new URLs.
        if(cookieMap != null) {
            cookieMap.clear();
        }

        // A new bridge is made in each onCreate, with this fragment as its navigation listener;
        // setupWebView creates its interface.
        this.javascriptBridge = new JavascriptBridge();
        this.javascriptBridge.setListener(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and WebView are built only the first time; later calls return the existing
        // rootLayout together with its WebView.
        if ((savedInstanceState == null || this.rootLayout == null) && this.webView == null) {
            // Inflate the layout for this fragment
            this.rootLayout = (RelativeLayout) this.getActivity().getLayoutInflater().inflate(R.layout.fragment_web, null);
            this.activity = (RootActivityImpl) this.getActivity();
            this.resources = this.getActivity().getResources();
            // Setup continues on a worker thread that waits and then posts back to the main
            // thread; see run().
            new Thread(this).start();
        }
        if (this.activity != null) {
            this.activity.trackFirebaseScreen(this.pageTitle);
        }
        return this.rootLayout;
    }

    @Override
    public void onDestroy() {
        if (this.useNavigationTitle) {
            // 破棄の際にはNavigationTitleDataを空にする
            this.navigationTitleData = null;
            this.useNavigationTitle = false;
        }
        // Loading is stopped and both clients are detached before destroy, so no callback reaches
        // this fragment afterwards. The view is removed from its parent first, since
        // WebView.destroy expects a detached view.
        if(this.webView != null) {
            this.webView.stopLoading();
            this.webView.setWebViewClient(null);
            this.webView.setWebChromeClient(null);
            ViewGroup parent = (ViewGroup) this.webView.getParent();
            if (parent != null){
                parent.removeView(this.webView);
            }
            this.webView.destroy();
            this.webView = null;
        }
        // Flushing writes in-memory cookies to storage so other screens and later sessions see
        // them.
        if(this.activity != null && this.activity.cookieManager != null) {
            this.activity.cookieManager.flush();
        }
        /* リソース解放*/
        if (this.backPressedCallback != null) {
            this.backPressedCallback.remove();// 画面が破棄されたら登録解除
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.useNavigationTitle) {
            // Pause時にはNavigationTitleをクリアする
            this.activity.bottomMenuFragment.clearMessage();
        }
        if(this.webView != null){
            // Pauses the WebView's processing while the screen is hidden; onResume resumes it.
            this.webView.onPause();
        }
        if (this.activity != null) {
            // The activity goes back to full screen while this screen is away and returns to
            // normal in onResume.
            activity.setFullScreen(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.webView != null) {
            this.webView.onResume();

            // A pending scan result from the bridge is run once as script on return, then cleared.
            // Before KitKat it goes through loadUrl instead of evaluateJavascript.
            if (!TextUtils.isEmpty(this.javascriptBridge.getScanResult())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    this.webView.evaluateJavascript(this.javascriptBridge.getScanResult(), null);
                } else {
                    this.webView.loadUrl(this.javascriptBridge.getScanResult());
                }

                this.javascriptBridge.setScanResult("");
            }
        }

        if (this.activity != null) {
            activity.setFullScreen(false);
            this.activity.clearBackFlag();/* バックボタンフラグリセット*/
            // Both flags are recomputed from currentUrl on each resume, so they follow any change
            // made by applyArguments.
            this.atNavigationRoot = this.isNavigationRoot();
            this.tokenAuth = this.matchesExcludedUrl(this.currentUrl);

            /* ナビゲーションアイコンの設定 */
            if (this.activity.bottomMenuFragment != null) {
                this.leftNavigation = -1; // 毎回リセット
                if (this.leftNavigation >= 0) {
                    this.activity.bottomMenuFragment.setSideIcon(this.leftNavigation, 0);
                    this.activity.bottomMenuFragment.setSideAction(this.leftNavigation, 0);
                } else if (this.accessMode || this.atNavigationRoot || this.registerMode || this.timelineHowTo) {
                    // Access, root, register and how-to screens use left code 1, and other screens
                    // use 0. The numeric codes are passed to bottomMenuFragment unchanged.
                    this.activity.bottomMenuFragment.setLeftIcon(1);
                    this.activity.bottomMenuFragment.setLeftAction(1);
                } else {
                    this.activity.bottomMenuFragment.setLeftIcon(0);
                    this.activity.bottomMenuFragment.setLeftAction(0);
                }
                if (this.rightNavigation >= 0) {
                    this.activity.bottomMenuFragment.setSideIcon(this.rightNavigation, 1);
                    this.activity.bottomMenuFragment.setSideAction(this.rightNavigation, 1);
                } else {
                    if (this.registerMode) {
                        this.activity.bottomMenuFragment.setRightIcon(4);
                        this.activity.bottomMenuFragment.setRightAction(4);
                    } else {
                        this.activity.bottomMenuFragment.setRightIcon(2);
                        this.activity.bottomMenuFragment.setRightAction(2);
                    }
                }
            }

            // The blocks below run in order and overwrite earlier choices, so the last matching
            // rule sets an icon. removeNavigationLr therefore wins over the coupon, shop and
            // override settings.
            if (this.activity.navigationOverrideEnabled && this.activity.navigationOverrideActive) {
                this.activity.bottomMenuFragment.setLeftIcon(1);
                this.activity.bottomMenuFragment.setLeftAction(1);
                this.activity.bottomMenuFragment.setRightIcon(4);
            }

            /* 商品一覧 */
            if(this.moveShop) {
                this.activity.bottomMenuFragment.setLeftIcon(3);
                this.activity.bottomMenuFragment.setRightIcon(5);

                this.activity.bottomMenuFragment.setRightAction(6);
            }

            /* クーポン非表示の場合は右アイコンを切り替える */
            if (!RootActivityImpl.appSettings.isCouponDisplayed() && this.activity.bottomMenuFragment != null) {
                this.activity.bottomMenuFragment.setRightIcon(4);
            }

            /* 左右ナビゲーションを無しにする */
            if (this.removeNavigationLr && this.activity.bottomMenuFragment != null) {
                this.activity.bottomMenuFragment.setLeftIcon(3);
                this.activity.bottomMenuFragment.setRightIcon(4);
            }

            if (this.useNavigationTitle) {
                this.setNavigationTitle(this.currentUrl);
            }

            if(this.activity.footerFragment != null) {
                // In full footer mode the activity footer is shown; otherwise it follows
                // showFooterMargin, and it is hidden whenever the footer is disabled.
                this.activity.showNavigationFooter("WEB," + this.currentUrl, (NavigationButton) null);

                // フッター無効時にチケットとフッターを表示させないようにする
                if (RootActivityImpl.appSettings.isFooterEnabled()) {
                    if (this.fullFooterMode) {
                        this.activity.setFooterFragmentVisible(true);
                    } else {
                        this.activity.setFooterFragmentVisible(this.showFooterMargin);
                    }
                } else {
                    this.activity.setFooterFragmentVisible(false);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Prefills the account and password last saved for this host. On OK it writes back only the
     * fields the user changed, and each button press reports to callback once.
     */
    public void showAuthDialog(String host, final HttpAuthCallback callback) {
        String dialogRequestTitle = getResources().getString(R.string.dialog_request_auth_title);
        String dialogButtonOk = getResources().getString(R.string.dialog_request_auth_button_ok);
        String dialogButtonCancel = getResources().getString(R.string.dialog_request_auth_button_cancel);
        AlertDialog.Builder authDialog = new AlertDialog.Builder(getContext());
        authDialog.setTitle(dialogRequestTitle);
        authDialog.setMessage(null);

        // 接続履歴からAccountとPasswordを取得
        final String savedAccount = SessionPrefs.getInstance(getContext()).getAuthAccount(host);
        final String savedPassword = SessionPrefs.getInstance(getContext()).getAuthPassword(host);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View layout = inflater.inflate(R.layout.dialog_input_auth_web, null);
        final EditText accountEdit = (EditText) layout.findViewById(R.id.account_edit);
        accountEdit.setText(savedAccount);
        final EditText passwordEdit = (EditText) layout.findViewById(R.id.password_edit);
        passwordEdit.setText(savedPassword);
        authDialog.setView(layout);

        authDialog.setPositiveButton(dialogButtonOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String inputAccount = accountEdit.getText().toString();
                String inputPassword = passwordEdit.getText().toString();

                if (!inputAccount.equals(savedAccount)) {
                    SessionPrefs.getInstance(getContext()).setAuthAccount(host, inputAccount);
                }
                if (!inputPassword.equals(savedPassword)) {
                    SessionPrefs.getInstance(getContext()).setAuthPassword(host, inputPassword);
                }

                callback.onProceed(inputAccount, inputPassword);
            }
        });
        authDialog.setNegativeButton(dialogButtonCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                callback.onCancel();
            }
        });
        authDialog.create().show();
    }

    /**
     * Worker-thread entry started by onCreateView. It waits 400 ms (in shake mode it sets a retry
     * count instead) and then posts setup to the main looper, because views and WebView may only
     * be touched there. An interrupted wait skips setup.
     */
    @Override
    public void run() {
        try {
            if (this.shakeMode) {
                // リトライ回数の設定
                this.activity.retryCount = 8;
            } else {
                Thread.sleep(400);
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    WebFragment.this.setupWebView();
                    // Handlers are bound only after setupWebView has set frameLayout and webView.
                    WebFragment.this.bindNavButtons();
                    // Progressを消す
                    WebFragment.this.activity.showProgress(false);
                    if (WebFragment.this.activity != null && WebFragment.this.activity.bottomMenuFragment != null) {
                        if (WebFragment.this.useNavigationTitle) {
                            WebFragment.this.setNavigationTitle(WebFragment.this.currentUrl);
                        } else {
                            WebFragment.this.activity.setHeaderVisible(true);
                        }
                    }
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Runs only when cookie names are configured. It reads the CookieManager cookies for
     * currentUrl, splits them on ';' and passes each trimmed "name=value" to storeCookie.
     */
    private void syncCookies() {
        if(RootActivityImpl.appSettings.cookieNames != null
                && !RootActivityImpl.appSettings.cookieNames.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop on, third-party cookies are accepted for this WebView.
                this.activity.cookieManager.setAcceptThirdPartyCookies(this.webView, true);
            }
            String cookies = this.activity.cookieManager.getCookie(currentUrl);
            if(cookies != null) {
                String[] param = cookies.split(";");
                for(String cookie : param) {
                    this.storeCookie(cookie.trim());
                }
            }
        }
    }

    /**
     * When overrideBackKey is set, installs an enabled callback tied to this fragment's lifecycle
     * that swallows back presses. Otherwise it removes the stored callback, if there is one.
     */
    public void updateBackPressCallback() {
        if (this.activity.overrideBackKey) {
            // バックキーを無効化する
            this.backPressedCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // 何もしない
                }
            };
            this.activity.getOnBackPressedDispatcher().addCallback(this, this.backPressedCallback);
        } else {
            // コールバックを解除する
            if (this.backPressedCallback != null) {
                this.backPressedCallback.remove();
            }
        }
    }

    /*  メニュー用のパーツURL取得 */
    public void loadMemberUrlParts() {
        // Reads the three path parts, then appends the members parameter when currentUrl contains
        // any of them or a member keyword.
        this.storeUrlPart = RootActivityImpl.appSettings.getStoreUrlPart();
        this.shopUrlPart = RootActivityImpl.appSettings.getShopUrlPart();
        this.memberUrlPart = RootActivityImpl.appSettings.getMemberUrlPart();

        boolean isMemberUrl = matchesMemberUrl(this.currentUrl);
        if(this.currentUrl.contains(this.storeUrlPart)
                || this.currentUrl.contains(this.shopUrlPart)
                || this.currentUrl.contains(this.memberUrlPart)
                || isMemberUrl) {
            this.membersRequested = true;
            this.currentUrl = appendMembersParam(this.currentUrl);
        }
    }

    /**
     * True when the URL contains any entry of the memberUrlKeywords JSON array. A JSONException
     * ends the scan with false and is logged.
     */
    private boolean matchesMemberUrl(String currentUrl) {
        if (RootActivityImpl.appSettings.memberUrlKeywords != null) {
            try {
                int keywordCount = RootActivityImpl.appSettings.memberUrlKeywords.length();
                for (int i = 0; i < keywordCount; ++i) {
                    if (currentUrl.contains(RootActivityImpl.appSettings.memberUrlKeywords.getString(i))) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                Log.e(this.tag, "JSONException: ", e);
            }
        }
        return false;
    }

    /**
     * Clears the current title, then takes one of two paths. Either it shows titleText with the
     * stored style, or, when update ends false, it drops navigationTitleData and restores the
     * header and icons 0 and 2. With no title data it only shows the header.
     */
    public void setNavigationTitle(String url) {
        this.activity.bottomMenuFragment.clearMessage();
        if (this.navigationTitleData != null) {
            boolean update = true;
            String titleText = this.navigationTitleData.titleText;
            // With the isSanAiOilApp flag, the URL is compared in order against five
            // base-plus-path URLs, and the first match decides the text and whether the title is
            // shown.
            if (this.activity.isSanAiOilApp == true) {
                String loginUrl = CommonUtils.concat(resources.getString(R.string.sanaioil_web_base_url), resources.getString(R.string.sanaioil_url_login));
                String forgotPassUrl = CommonUtils.concat(resources.getString(R.string.sanaioil_web_base_url), resources.getString(R.string.sanaioil_url_forgotpass));
                String myShopUrl = CommonUtils.concat(resources.getString(R.string.sanaioil_web_base_url), resources.getString(R.string.sanaioil_url_myshop));
                String myPageUrl = CommonUtils.concat(resources.getString(R.string.sanaioil_web_base_url), resources.getString(R.string.sanaioil_url_mypage));
                String storeSearch = CommonUtils.concat(resources.getString(R.string.sanaioil_web_base_url), resources.getString(R.string.sanaioil_url_store_search));
                if (url.contains(loginUrl)) {
                    update = true;
                } else if (url.contains(forgotPassUrl)) {
                    update = true;
                    titleText = resources.getString(R.string.sanaioil_forgot_password_title_text);
                } else if (url.contains(myShopUrl)) {
                    update = true;
                    // This branch writes the new text into navigationTitleData, so it remains for
                    // later calls; the forgot-password text is used only for this call.
                    this.navigationTitleData.titleText = resources.getString(R.string.sanaioil_myshop_register_title_text);
                    titleText = this.navigationTitleData.titleText;
                } else if (url.contains(myPageUrl)) {
                    update = false;
                } else if (url.contains(storeSearch)) {
                    update = true;
                    String storeId = this.activity.getStoreDeviceId();
                    // A store ID of -1 or 0 shows the title; any other ID hides it.
                    if (storeId.equals("-1") || storeId.equals("0")) {
                        // 店舗未設定
                        update = true;
                    } else {
                        // 店舗設定済み
                        update = false;
                    }
                } else {
                    update = true;
                }
            }
            if (update) {
                this.activity.bottomMenuFragment.showMessage(titleText,
                        this.navigationTitleData.textSize, this.navigationTitleData.textColor, this.navigationTitleData.isBold);
            } else {
                // navigationタイトルを非表示へ
                this.navigationTitleData = null;
                // With the data cleared, later calls take the header-only path until new title
                // data arrives.
                this.activity.setHeaderVisible(true);
                this.activity.bottomMenuFragment.setLeftIcon(0);
                this.activity.bottomMenuFragment.setLeftAction(0);
                this.activity.bottomMenuFragment.setRightIcon(2);
                this.activity.bottomMenuFragment.setRightAction(2);
            }
        } else {
            this.activity.setHeaderVisible(true);
        }
    }

    /**
     * Attaches back, forward, open-externally and reload actions to the four footer buttons. Each
     * handler reads webView at click time.
     */
    private void bindNavButtons() {
        ((ImageButton) this.frameLayout.findViewById(R.id.imageButton1)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The bridge is set first, from the entry one step back, and only then does the
                // WebView move.
                updateBridgeForHistory(webView, -1);
                webView.goBack();
            }
        });

        ((ImageButton)  this.frameLayout.findViewById(R.id.imageButton2)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateBridgeForHistory(webView, 1);
                webView.goForward();
            }
        });
        ((ImageButton)  this.frameLayout.findViewById(R.id.imageButton3)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A WebView with no page yet has a null URL, so the open button does nothing then.
                if (webView.getUrl() == null) {
                    return;
                }
                Uri weburi = Uri.parse(webView.getUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, weburi);
                startActivity(intent);
            }
        });
        ((ImageButton)  this.frameLayout.findViewById(R.id.imageButton4)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                webView.reload();
            }
        });
    }

    /**
     * Created in onCreate; updateBridge exposes its webInterface.
     */
    private JavascriptBridge javascriptBridge;

    /**
     * Bridge callback that clears the stored cart token for this app, then logs move_member
     * through the activity.
     */
    @Override
    public void onMovePointMember() {
        if (this.activity != null) {
            SessionPrefs.getInstance(this.activity).setTokenCartPlus(this.activity.appId, "");
            this.activity.logEvent(tag, "move_member", null);
        }
    }

    /**
     * Sends a navigation_left event with value 1 to the listener, if one is set.
     */
    @Override
    public void onMoveSanAiOilTutorial() {
        if (this.listener != null) {
            this.listener.sendEvent("NavigationFragment", "navigation_left", 1);
        }
    }

    /**
     * Logs move_sanaioil_sms_tel with the phone number from the page and a flag marking that the
     * request came from this web screen.
     */
    @Override
    public void onMoveSanAiOilSmsTel(String tel) {
        if (this.activity != null) {
            Bundle extras = new Bundle();
            extras.putBoolean("IS_COME_FROM_WEB", true);
            extras.putString("API_SMS_PARAM", tel);
            this.activity.logEvent(tag, "move_sanaioil_sms_tel", extras);

        }
    }

    /**
     * With the isSanAiOilApp flag, shows progress and posts a user-status request carrying the
     * seven-digit user number and a response tag. Otherwise it logs move_home.
     */
    @Override
    public void onMoveHome() {
        if (this.activity != null) {
            if (this.activity.isSanAiOilApp) {
                this.activity.showProgress(true);
                Bundle extras = new Bundle();
                extras.putString("mobile_number", String.format("%1$07d", RootActivityImpl.userInfo.getUserNumber()));
                extras.putString("response_tag", "request_sanaioil_api_user_status_success_check_store");
                this.postMessageWithData("", "request_sanaioil_api_user_status", extras);

            } else {
                this.activity.logEvent(tag, "move_home", null);
            }
        }
    }

    /**
     * Asks the listener to open the barcode scanner, if a listener is set.
     */
    @Override
    public void onLaunchBarcodeScanner() {
        if (this.listener != null) {
            Bundle extras = new Bundle();
            extras.putString("OMISE_MESSAGE", "omise_message_launch_barcode_scanner");
            this.listener.logEvent(tag, "move_barcode", extras);
        }
    }

    /**
     * Reloads this screen with new arguments: it updates currentUrl and the modes, resets icons
     * and title, then loads with the payment, store and member rules. Unlike setupWebView it has
     * no token-auth or auth-token header path. It dereferences webView, so it must run after
     * setupWebView.
     */
    public void applyArguments(Bundle extras) {
        if (extras.containsKey("MOVE_URL")) {
            this.currentUrl = extras.getString("MOVE_URL");
        }
        // ACCESS only switches accessMode on; nothing here switches it off.
        if (extras.containsKey("ACCESS")) {
            this.accessMode = true;
        }

        // 左右ナビゲーションが無しの時の処理
        this.removeNavigationLr = extras.getBoolean("IS_REMOVE_NAVIGATION_LR", false);
        if (this.removeNavigationLr) {
            if (this.activity.bottomMenuFragment != null) {
                this.activity.bottomMenuFragment.setLeftIcon(3);
                this.activity.bottomMenuFragment.setRightIcon(4);
            }
        } else {
            if (this.activity.bottomMenuFragment != null) {
                this.activity.bottomMenuFragment.setLeftIcon(0);
                this.activity.bottomMenuFragment.setLeftAction(0);
                this.activity.bottomMenuFragment.setRightIcon(2);
                this.activity.bottomMenuFragment.setRightAction(2);
            }
        }

        this.activity.overrideBackKey = extras.getBoolean("IS_OVERRIDE_BACKKEY_EVENT", false);// バックキー用設定

        this.useNavigationTitle = this.hasBundleKey(extras, "IS_USE_NAVIGATION_TITLE_TEXT");
        if (this.useNavigationTitle && extras != null) {
            this.navigationTitleData = (NavigationTitleData) extras.getSerializable("NAVIGATION_TITLE_DATA");
            this.setNavigationTitle(this.currentUrl);
        } else {
            // ヘッダを戻す
            this.activity.setHeaderVisible(true);
        }

        if (this.currentUrl != null && !this.currentUrl.equals("")) {
            this.updateBridge(this.webView, this.currentUrl);
            String clientAuthUrl = RootActivityImpl.appSettings.getPaymentUrl();
            if(this.currentUrl.equals(clientAuthUrl)) {
                String clientId = RootActivityImpl.appSettings.getPaymentClientId();
                String clientSecret = RootActivityImpl.appSettings.getPaymentClientSecret();
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Pallet-Client-Id", clientId);
                headers.put("X-Pallet-Client-Secret", clientSecret);
                this.webView.loadUrl(this.currentUrl, headers);
            } else {
                if (this.storeUrlPart != null && this.currentUrl.contains(this.storeUrlPart)) {
                    // 店舗URLの場合はmembersを付与する
                    String memberId = String.format("%1$07d", RootActivityImpl.userInfo.getUserNumber());
                    this.currentUrl += ("&members=" + memberId);

                } else {
                    /* 共通処理 */
                    if (this.activity.isSanAiOilApp) {
                        if(this.currentUrl.contains(getResources().getString(R.string.sanaioil_url_store_query))) {
                            String storeId = this.activity.getStoreDeviceId();
                            this.currentUrl = this.currentUrl.replace(getResources().getString(R.string.sanaioil_url_store_query), storeId);
                        }
                    }
                    this.loadMemberUrlParts();
                }
                this.currentUrl = appendCookies(this.currentUrl);
                activity.showProgress(true);
                // The client is set again before loading. Afterwards, updateBackPressCallback
                // applies the new IS_OVERRIDE_BACKKEY_EVENT value.
                this.webView.setWebViewClient(this.webViewClient);
                this.webView.loadUrl(this.currentUrl);

            }
        }

        this.webView.setScrollContainer(true);

        // バックキー設定の更新
        this.updateBackPressCallback();
    }

    /**
     * Forwards a tagged message to the bridge, if one was created.
     */
    public void notifyBridge(String tag, Object payload) {
        if (this.javascriptBridge != null) {
            this.javascriptBridge.handleMessage(tag, payload);
        }
    }

    /**
     * Returns focus to the WebView, then answers both pending chooser callbacks with the single
     * chosen URI and clears them, so each callback is answered at most once.
     */
    public void onFileChosen(Uri fileUri) {
        if (this.webView != null) {
            this.webView.requestFocus();
        }
        if (uriFileCallback != null){
            uriFileCallback.onReceiveValue(new Uri[] {fileUri});
        }

        if (uriCallback != null){
            uriCallback.onReceiveValue(fileUri);
        }

        uriCallback = null;
        uriFileCallback = null;
    }

    /**
     * Answers the string-path callback with the path, or with an empty array when the path is
     * null, then clears it. Exceptions thrown by the callback are ignored.
     */
    public void onFilePathsChosen(String realFilePath, Uri createFileUri) {
        if (this.webView != null) {
            this.webView.requestFocus();
        }

        try {
            if (stringFileCallback != null) {
                if (realFilePath != null)
                    stringFileCallback.onReceiveValue(new String[]{realFilePath});
                else
                    stringFileCallback.onReceiveValue(new String[]{});
            }
            stringFileCallback = null;
        } catch (Exception e) {

        }
    }


    // webView内のリンクを手動で呼び出すためにハンドラーを宣言
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Back and forward are enabled from the history, which swaps the state-list images set
            // up in setupWebView.
            if (view.canGoBack()) {
                ((ImageButton)  frameLayout.findViewById(R.id.imageButton1)).setEnabled(true);
            } else {
                ((ImageButton)  frameLayout.findViewById(R.id.imageButton1)).setEnabled(false);
            }
            if (view.canGoForward()) {
                ((ImageButton)  frameLayout.findViewById(R.id.imageButton2)).setEnabled(true);
            } else {
                ((ImageButton)  frameLayout.findViewById(R.id.imageButton2)).setEnabled(false);
            }

            // Before KitKat the WebView is raised above its sibling views after each load.
            if ((Integer.valueOf(Build.VERSION.SDK_INT)) < Build.VERSION_CODES.KITKAT) {
                view.bringToFront();
            }
            activity.showProgress(false);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Each reported load error shows a long toast with a fixed message; the page itself is
            // left as WebView shows it.
            Toast.makeText(getActivity(), "\u901a\u4fe1\u30a8\u30e9\u30fc", Toast.LENGTH_LONG).show();
        }

        // The older string overload and the newer request overload both go through handleUrl, so
        // behaviour is the same on every API level.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl().toString());
        }

        // Decides each navigation. Returning false lets WebView load rawUrl itself; returning true
        // means this code has handled it by loading another URL, opening an app, or dropping it.
        private boolean handleUrl(WebView view, String rawUrl) {
            if (rawUrl.startsWith("http:") || rawUrl.startsWith("https:")) {
                // A URL ending in .pdf is opened outside the WebView with ACTION_VIEW, after
                // stepping the WebView back one history entry. The match is case-sensitive, so
                // .PDF loads normally.
                if (rawUrl.endsWith(".pdf")) {
                    WebFragment.this.updateBridgeForHistory(view, -1);
                    view.goBack();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rawUrl));
                    startActivity(intent);
                    return true;
                } else {
                    // Member keyword URLs get the members ID. When that changes the URL, the
                    // original navigation is cancelled and the new URL is loaded instead.
                    String wbUrl = maybeAppendMembers(rawUrl);

                    // タイトルテキストを更新する
                    if (WebFragment.this.useNavigationTitle) {
                        WebFragment.this.setNavigationTitle(wbUrl);
                    }

                    // The bridge is set for the destination before the load starts, whichever URL
                    // ends up loading.
                    WebFragment.this.updateBridge(view, wbUrl);
                    if (!rawUrl.equals(wbUrl)) {
                        view.loadUrl(wbUrl);
                        return true;
                    }
                    return false;
                }

            } else {
                // intent: links are launched only when one fixed app package is installed.
                // Otherwise the store page for that package opens, falling back to the web store
                // address when no market handler exists.
                if (rawUrl.startsWith("intent:")) {
                    if (isPackageInstalled("jp.naver.line.android")) {

                        try {
                            Intent intent = Intent.parseUri(rawUrl, Intent.URI_INTENT_SCHEME);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            // Clearing component and selector and adding BROWSABLE limit the
                            // launch to activities that accept browsable links for the intent's
                            // action and data, rather than a component the page names.
                            intent.setComponent(null);
                            intent.setSelector(null);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            try {
                                getActivity().startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                            }
                        } catch (URISyntaxException e) {

                            // URI が不正の場合、何もしない
                        }
                    } else {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=jp.naver.line.android"))); //line
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(
                                    "android.intent.action.VIEW",
                                    Uri.parse("http://play.google.com/store/apps/details?id=jp.naver.line.android")));
                        }

                    }

                } else {
                    // Other schemes, such as tel: or mailto:, are handed to any app that can view
                    // them. Failures, including no matching app, are ignored.
                    try {
                        Uri uri = Uri.parse(rawUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        view.getContext().startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            }
            return true;
        }

        // HTTP auth is resolved through showAuthDialog, which proceeds or cancels the handler to
        // match the button pressed.
        @Override
        public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
            showAuthDialog(host, new HttpAuthCallback() {
                @Override
                public void onProceed(String username, String password) {
                    handler.proceed(username, password);
                }

                @Override
                public void onCancel() {
                    handler.cancel();
                }
            });
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            // 証明書のエラーが発生した場合、ユーザに警告を出す
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle(R.string.ofuro_search_security_title);
            alertDialog.setMessage(R.string.ofuro_search_security_warning);
            alertDialog.setPositiveButton(R.string.ofuro_search_security_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A page with a certificate error is never loaded: continuing only closes the warning.
                    handler.cancel();
                }
            });
            // Cancel also sends page_back to the activity after refusing the page.
            alertDialog.setNegativeButton(R.string.ofuro_search_security_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                    activity.sendEvent(tag, "page_back", null);
                }
            });
            alertDialog.create().show();
        }
    };

    /* パッケージのインストール確認 */
    public boolean isPackageInstalled(String packagename) {
        // True when PackageManager knows the package; NameNotFoundException means it is not
        // installed.
        PackageManager pm = activity.getPackageManager();
        ApplicationInfo app = null;
        try {
            app = pm.getApplicationInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return (app != null);
    }

    /**
     * True when the URL contains any entry of appSettings.keywords; onResume stores the result in
     * tokenAuth.
     */
    private boolean matchesExcludedUrl(String currentUrl) {
        if (RootActivityImpl.appSettings.keywords != null) {
            int keywordCount = RootActivityImpl.appSettings.keywords.length();
            for (int i = 0; i < keywordCount; i++) {
                String k = null;
                try {
                    k = RootActivityImpl.appSettings.keywords.getString(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (currentUrl.contains(k)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Result of the HTTP auth dialog: onProceed with the entered account and password, or
     * onCancel.
     */
    public interface HttpAuthCallback {
        void onProceed(String username, String password);
        void onCancel();
    }
}
