/*
 * Shows a web page in a WebView with a footer of back, forward, open-in-browser and reload
 * buttons. onCreate reads the start URL from the MOVE_URL argument and shows the progress
 * indicator. onCreateView inflates the layout once and starts this class as a thread; its run only
 * posts setupWebView and setupButtons to the main looper and then hides the indicator. The
 * WebViewClient sends PDFs through the Google Docs viewer, tel: links to the dialer and
 * my_car_gnote links to a MYCAR_LOGIN event. URLs matching configured keywords get a zero-padded
 * members query parameter.
 */
package jp.gartador.bacchus.fragment.mycar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.util.Log;
import android.util.TypedValue;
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
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.storage.SessionPrefs;

import org.json.JSONException;

public class WebFragment extends AbstractCommonFragment implements Runnable {

	/**
	 * Start URL from the MOVE_URL argument. applyMemberParamIfNeeded may rewrite it before the
	 * first load, and onReceivedHttpAuthRequest compares its host against the requesting host.
	 */
	String url;
	WebView webView;
	Resources resources;

	RelativeLayout rootView;
	RootActivityImpl rootActivity;

    /**
     * Container looked up in setupWebView that holds the WebView and the four footer ImageButtons;
     * setupButtons and onPageFinished read it, so setupWebView must run first.
     */
    LinearLayout webFrame;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.tag="WebFragment";
		rootActivity = (RootActivityImpl) getActivity();
		resources = getActivity().getResources();
		// The progress indicator stays up until the task posted by run finishes setting up the
		// page.
		rootActivity.showProgress(true);
		Bundle extras = getArguments();
		// If the key is absent, url keeps its default of null.
		if(extras.containsKey("MOVE_URL")){
			url = extras.getString("MOVE_URL");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
					Bundle savedInstanceState) {
		// The layout is inflated and the setup thread started only when there is no saved state or
		// no view yet, so a retained rootView is returned as is without loading the page again.
		if (savedInstanceState == null || rootView == null) {
			rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_web_mycar, null);
			rootActivity = (RootActivityImpl) getActivity();
			resources = getActivity().getResources();

			// Runs run() on a new thread; run does no work there itself and only hands setup to
			// the main thread.
			new Thread(this).start();
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		// WebView破棄
		if(null != webView){
			// Loading is stopped and both clients are detached before destroy, so no callback
			// reaches this fragment after it is gone; the field is then cleared.
			webView.stopLoading();
			webView.setWebViewClient(null);
			webView.setWebChromeClient(null);
			webView.destroy();
			webView = null;
		}

		super.onDestroy();

	}

	@Override
	public void onResume() {
		super.onResume();
		if(rootActivity != null){

			// Called on each resume, so the bottom menu's left and right icons and actions are set
			// again whenever this page returns to the front.
			rootActivity.clearBackFlag();

			if (rootActivity.bottomMenuFragment != null) {
				rootActivity.bottomMenuFragment.setLeftIcon(1);
				rootActivity.bottomMenuFragment.setLeftAction(1);
				rootActivity.bottomMenuFragment.setRightIcon(2);
				rootActivity.bottomMenuFragment.setRightAction(2);
			}

			if (rootActivity.footerFragment != null) {
				// The footer fragment is hidden because this page draws its own footer.
				rootActivity.setFooterFragmentVisible(false);
			}

		}
	}


	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

	}

	@Override
	public void run() {

		try {

			// The Handler is bound to the main looper because WebView and the view hierarchy may
			// only be touched on the UI thread.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {

				@Override
				public void run() {
					// setupWebView must run before setupButtons because it assigns webFrame and
					// webView, which the click listeners use.
					setupWebView();
					setupButtons();

					// Hides the indicator shown in onCreate once the first load has been started.
					rootActivity.showProgress(false);
					if(rootActivity != null && rootActivity.bottomMenuFragment != null){
						rootActivity.setHeaderVisible(true);
					}
				}

			});

		} catch (Exception e) {
			
		}
	}


	private void setupWebView() {

        webFrame = (LinearLayout) rootView.findViewById(R.id.web_frame);

		String storagePath = getActivity().getDir("localstorage", 0).getPath();

		webView = (WebView) webFrame.findViewById(R.id.webView1);

		WebViewClient webViewClient = new WebViewClient(){

            // Runs after each page load and syncs the footer buttons with the history: back is
            // enabled only when canGoBack is true, forward only when canGoForward is true. The
            // StateListDrawables built in setupWebView then switch each button's image.
            @Override
            public void onPageFinished(WebView view, String url) {
                // 読み込み終了時に呼ばれる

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

                /**
                 * KITKAT未満の場合WebViewをフロントに表示させる
                 */
                if (Integer.valueOf(Build.VERSION.SDK_INT) < 19){
                    view.bringToFront();
                }


                //pdfビューワの一部要素を非表示にし、拡大表示する

                if (url.contains(".pdf")) {
                    // The url here is the viewer address, which carries the original .pdf link as
                    // its url parameter, so this runs on viewer pages. The script removes one page
                    // element and zooms another.
                    view.loadUrl("javascript:(function() { document.getElementsByClassName('ndfHFb-c4YZDc-Wrql6b')[0].remove();document.getElementsByClassName('ndfHFb-c4YZDc-q77wGc')[0].style.zoom='3';})()");
                }

            }

			// Returning true tells the WebView the app has handled the link and it must not load
			// it; returning false lets the WebView load it normally. Schemes other than http and
			// https that match no branch reach the final return true and are dropped.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				/**
				 * pdfの場合、googleビューワで表示する。
				 */
				if (url.contains(".pdf")) {
					// The PDF address is appended unencoded after url=, and the viewer page is
					// loaded in place of the file.
					String pdf_url = "https://docs.google.com/gview?embedded=true&url=";
					view.loadUrl(pdf_url + url);
				} else if (url.startsWith("tel:")) {
					/**
					 * tel: で始まる URLの場合は電話番号の指定と判断し、電話アプリを起動させる
					 */
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					// ACTION_DIAL opens the dialer with the number filled in but does not place
					// the call.
					startActivity(intent);
				} else if (url.contains("my_car_gnote=true")) {
					// For example, "...?my_car_gnote=true&car_no=12&phone_no=345" gives "12" and
					// "345". A missing parameter is stored as null.
					Uri uri = Uri.parse(url);
					Bundle bundle = new Bundle();

					// URLのパラメータから車両番号と電話番号を取得する
					String carNumberText = uri.getQueryParameter("car_no");
					String phoneNumberText = uri.getQueryParameter("phone_no");

					bundle.putString("USER_CAR_NUMBER", carNumberText);
					bundle.putString("USER_PHONE_NUMBER", phoneNumberText);

					// The link is not loaded. Instead the car and phone numbers go to the listener
					// as a MYCAR_LOGIN event.
					listener.sendEvent("", "MYCAR_LOGIN", bundle);
				} else if (url.startsWith("http:") || url.startsWith("https:")) {
					/**
					 * 条件に合うURLにはmembersパラメータを付加して読み直す
					 */
					String ret_url = resolveUrl(url);
					// resolveUrl returns the same string when nothing is added. A URL that already
					// has "&members" comes back unchanged the next time, so the reloaded URL is
					// let through here rather than rewritten again.
					if (!url.equals(ret_url)) {
						view.loadUrl(ret_url);
						return true;
					}
					return false;

				}
				return true;
			}

			// The dialog is built from getActivity(), so it needs the fragment to still be
			// attached. Both buttons call cancel, so the page with the certificate error is never
			// loaded.
			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler sslHandler, SslError sslError) {

				// 証明書エラーが発生した場合は、警告を表示する
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.ofuro_search_security_title);
				builder.setMessage(R.string.ofuro_search_security_warning);
				builder.setPositiveButton(R.string.ofuro_search_security_continue, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 証明書エラーのページは読み込まない（続行は警告を閉じるだけ）
						sslHandler.cancel();
					}
				});
				builder.setNegativeButton(R.string.ofuro_search_security_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 認証がキャンセルされた場合は通知し、ブラウザを閉じる
						sslHandler.cancel();

						// Beyond cancelling, this button also sends page_back to the root
						// activity.
						rootActivity.sendEvent(tag, "page_back", null);

					}
				});

				builder.create().show();

			}

			// Stored credentials are only sent to the host of the fragment's start URL, compared
			// case-insensitively. Any other host, or a null host, gets cancel.
			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

				if (host != null && host.equalsIgnoreCase(Uri.parse(WebFragment.this.url).getHost())) {
					handler.proceed(AppConfig.getInstance().getUserId(), AppConfig.getInstance().getUserPass());
				} else {
					handler.cancel();
				}

			}
		};

		// The client must be set before loadUrl so the first load already goes through the
		// overrides above.
		webView.setWebViewClient(webViewClient);

        WebSettings webSettings = webView.getSettings();

        // JavaScript must stay enabled for the script injected into PDF viewer pages in
        // onPageFinished.
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

		/**
		 * ソフトウェアレイヤーで描画する
		 */
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		/**
		 * Local Storageを使用するために設定を行う
		 */
        if (Integer.valueOf(Build.VERSION.SDK_INT) < 24) {
            // LocalStorageとGeolocation APIが使用するデータベースを保持するパスを設定する
            File localStorage = getActivity().getDir("localstorage", Context.MODE_PRIVATE);
            // Below API 24 the geolocation database is kept in the app-private "localstorage"
            // directory, which is created if needed.
            if (!localStorage.exists()) {
                localStorage.mkdirs();
            }
            webSettings.setGeolocationDatabasePath(localStorage.getPath());
        }
		// 位置情報を使用可能にする
		webSettings.setGeolocationEnabled(true);

		// 起動時URLが条件に合う場合はmembersパラメータを付加
        applyMemberParamIfNeeded();
		// The member parameter must be applied before this load so the first request already
		// carries it.
		webView.loadUrl(url);
		webView.setScrollContainer(true);

        /* 履歴戻る */
        ImageButton img_btn_back = (ImageButton) webFrame.findViewById(R.id.imageButton1);
        // 通常時
        File file_back = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_back.png");
        // decodeFile returns null when the image file is missing or cannot be decoded. The null
        // check then skips scaling, and the drawable is built from a null bitmap.
        Bitmap bBack = BitmapFactory.decodeFile(file_back.getAbsolutePath());
        // Each footer image is scaled by getAccelX unless the factor is 1. For example, a 40×40
        // image with factor 2 is passed on as 80×80.
        if (bBack != null && rootActivity.getAccelX() != 1) {
            bBack = CommonUtils.scaleBitmap(bBack, bBack.getWidth() * rootActivity.getAccelX(), bBack.getHeight() * rootActivity.getAccelX());
        }
        BitmapDrawable bd_back = new BitmapDrawable(resources, bBack);
        // 非活性時
        File file_back_dis = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_back_disabled.png");
        Bitmap bBack_dis = BitmapFactory.decodeFile(file_back_dis.getAbsolutePath());
        if (bBack_dis != null && rootActivity.getAccelX() != 1) {
            bBack_dis = CommonUtils.scaleBitmap(bBack_dis, bBack_dis.getWidth() * rootActivity.getAccelX(), bBack_dis.getHeight() * rootActivity.getAccelX());
        }
        BitmapDrawable bd_back_dis = new BitmapDrawable(resources, bBack_dis);
        // The enabled state is added first, so an enabled button shows the normal image. A button
        // disabled in onPageFinished matches the negated state and shows the disabled image.
        StateListDrawable sld_back = new StateListDrawable();
        sld_back.addState(new int[]{android.R.attr.state_enabled}, bd_back);
        sld_back.addState(new int[]{-android.R.attr.state_enabled}, bd_back_dis);
        // 履歴戻るボタン
        img_btn_back.setImageDrawable(sld_back);

        /* 履歴進む */
        ImageButton img_btn_next = (ImageButton) webFrame.findViewById(R.id.imageButton2);
        // 通常時
        File file_next = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_next.png");
        Bitmap bNext = BitmapFactory.decodeFile(file_next.getAbsolutePath());
        if (bNext != null && rootActivity.getAccelX() != 1) {
            bNext = CommonUtils.scaleBitmap(bNext, bNext.getWidth() * rootActivity.getAccelX(), bNext.getHeight() * rootActivity.getAccelX());
        }
        BitmapDrawable bd_next = new BitmapDrawable(resources, bNext);
        // 非活性時
        File file_next_dis = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_next_disabled.png");
        Bitmap bNext_dis = BitmapFactory.decodeFile(file_next_dis.getAbsolutePath());
        if (bNext_dis != null && rootActivity.getAccelX() != 1) {
            bNext_dis = CommonUtils.scaleBitmap(bNext_dis, bNext_dis.getWidth() * rootActivity.getAccelX(), bNext_dis.getHeight() * rootActivity.getAccelX());
        }
        BitmapDrawable bd_next_dis = new BitmapDrawable(resources, bNext_dis);
        StateListDrawable sld_next = new StateListDrawable();
        sld_next.addState(new int[]{android.R.attr.state_enabled}, bd_next);
        sld_next.addState(new int[]{-android.R.attr.state_enabled}, bd_next_dis);
        // 履歴進むボタン
        img_btn_next.setImageDrawable(sld_next);

        /* OUT */
        ImageButton img_btn_sp = (ImageButton) webFrame.findViewById(R.id.imageButton3);
        // 通常時
        File file_sp = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_out.png");
        Bitmap bSp = BitmapFactory.decodeFile(file_sp.getAbsolutePath());
        if (bSp != null && rootActivity.getAccelX() != 1) {
            bSp = CommonUtils.scaleBitmap(bSp, bSp.getWidth() * rootActivity.getAccelX(), bSp.getHeight() * rootActivity.getAccelX());
        }
        BitmapDrawable bd_sp = new BitmapDrawable(resources, bSp);
        StateListDrawable sld_sp = new StateListDrawable();
        // The open-in-browser and reload buttons only get an enabled-state image, because nothing
        // in this fragment disables them.
        sld_sp.addState(new int[]{android.R.attr.state_enabled}, bd_sp);
        // OUTボタン
        img_btn_sp.setImageDrawable(sld_sp);

        /* リロード */
        ImageButton img_btn_web_reload = (ImageButton) webFrame.findViewById(R.id.imageButton4);
        // 通常時
        File file_web_reload = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_reload.png");
        Bitmap bWebReload = BitmapFactory.decodeFile(file_web_reload.getAbsolutePath());
        if (bWebReload != null && rootActivity.getAccelX() != 1) {
            bWebReload = CommonUtils.scaleBitmap(bWebReload, bWebReload.getWidth() * rootActivity.getAccelX(), bWebReload.getHeight() * rootActivity.getAccelX());
        }
        BitmapDrawable bd_web_reload = new BitmapDrawable(resources, bWebReload);
        StateListDrawable sld_web_reload = new StateListDrawable();
        sld_web_reload.addState(new int[]{android.R.attr.state_enabled}, bd_web_reload);
        // リロードボタン
        img_btn_web_reload.setImageDrawable(sld_web_reload);


        /* フッターの高さ設定 */
        LinearLayout layout_footer = (LinearLayout)rootView.findViewById(R.id.web_footer);
        // The footer height is 50dp in pixels times getAccelX, truncated to an int. For example,
        // density 2.0 with factor 1 gives 100 px.
        int iApplyDimension = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics()) * rootActivity.getAccelX());
        layout_footer.setLayoutParams(new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                iApplyDimension ));
	}

	/**
	 * Attaches the click actions for the four footer buttons. The back and forward buttons rely on
	 * onPageFinished to disable them when there is no history to move through.
	 */
	private void setupButtons() {
        ImageButton ib1 = (ImageButton) webFrame.findViewById(R.id.imageButton1);
		ib1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				/**
				 * 履歴を戻る
				 */
				webView.goBack();

			}
		});

        ImageButton ib2 = (ImageButton) webFrame.findViewById(R.id.imageButton2);
		ib2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				/**
				 * 履歴を進む
				 */
				webView.goForward();

			}
		});

        ImageButton ib3 = (ImageButton) webFrame.findViewById(R.id.imageButton3);
		ib3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// getUrl is null before any page has loaded, and parsing it would fail, so the
				// click is ignored.
				if (webView.getUrl() == null) {
					return;
				}
				Uri uri = Uri.parse(webView.getUrl());
				// Opens the current page in an external app through ACTION_VIEW, not inside this
				// WebView.
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);

			}
		});

        ImageButton ib4 = (ImageButton) webFrame.findViewById(R.id.imageButton4);
		ib4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				webView.reload();

			}
		});


	}


    /**
     * リクエスト URL が設定済みキーワードのいずれかを含むかどうかを判定
     */
    private boolean matchesWhitelist(String url) {
        // memberUrlKeywords is a JSON array of substrings. When it is null, no URL matches.
        if(RootActivityImpl.appSettings.memberUrlKeywords != null){
            try {
                int size = RootActivityImpl.appSettings.memberUrlKeywords.length();
                for(int i=0; i<size; i++){
                    String blackUrl = RootActivityImpl.appSettings.memberUrlKeywords.getString(i);
                    // This is a plain substring test, so a keyword anywhere in the URL matches,
                    // including inside query values. The first match returns true.
                    if(url.contains(blackUrl)){
                        return true;
                    }
                }
            } catch (JSONException e) {
                // A failed read logs the error and ends the loop, and the method returns false.
                Log.e(tag, "JSONException: ", e);
            }
        }
        return false;
    }

    /**
     * URLにmembersパラメータを付加
     */
    private String appendMemberParam(String url) {
        // The user number is zero-padded to seven digits, for example 42 becomes "0000042".
        String members = String.format("%1$07d", RootActivityImpl.userInfo.getUserNumber());
        if(url.contains("?") && !url.contains("&members")){
            url = url + "&members=" + members;
        }else if(url.contains("?") || url.contains("?members")){
            // そのまま
        }else{
            url = url + "?members=" + members;
        }
        return url;
    }

    /**
     * URL書き換えチェック：起動時URLが条件に合致する場合はmembersを付加
     */
    private void applyMemberParamIfNeeded() {
        String memberStr = RootActivityImpl.appSettings.getMembersKeyword();
        String timeLineAddUrl = AppConfig.getInstance().getTimelineAddRequestUrl();
        String newsRequestUrl = AppConfig.getInstance().getNewsRequestUrl();
        String newsReadRequestUrl = AppConfig.getInstance().getNewsReadRequestUrl();

        // The start URL gets the parameter if it matches a keyword or contains any of the three
        // configured request URLs, and only if it does not already contain the members keyword.
        boolean hitFlg = matchesWhitelist(url);
        boolean matchFlg = hitFlg || (url.contains(timeLineAddUrl))
                || (url.contains(newsRequestUrl))
                || (url.contains(newsReadRequestUrl));
        if(matchFlg && !url.contains(memberStr)){
            url = appendMemberParam(url);
        }
    }

    /**
     * 遷移時URL書き換えチェック（キーワード判定＋パラメータ付加）
     */
    private String resolveUrl(String url) {
        // Unlike applyMemberParamIfNeeded, links followed during navigation are checked against
        // the keyword list only. The three configured request URLs and the members keyword are not
        // checked here.
        if (matchesWhitelist(url)) {
            url = appendMemberParam(url);
        }
        // The returned string is the same one passed in when nothing was added, which
        // shouldOverrideUrlLoading checks with equals.
        return url;
    }



}
