/*
 * Shows a web page in an embedded WebView under a custom navigation bar and above a four-button
 * footer, with the bar and buttons skinned from image files read from local storage. onCreate
 * takes the target URL from the "MOVE_URL" argument and turns progress on. onCreateView inflates
 * the layout once, creates the image loader with this fragment as its callback, and starts a
 * thread whose run only posts setupViews and then bindFooterButtons to the main thread before
 * hiding progress. The WebViewClient keeps the back and forward buttons in step with history after
 * each page load and hands non-web links to other apps. The banner image arrives later through
 * onImageReady, and onDestroy detaches the clients and destroys the WebView.
 */
package jp.gartador.bacchus.fragment.appsearch;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URISyntaxException;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Implements Runnable so that onCreateView can hand this object to a worker thread, and
 * ImageCallback so that networkLoader can deliver the banner bitmap back to it.
 */
public class WebFragment extends AbstractCommonFragment implements Runnable, PalletImageManager.ImageCallback {

	RootActivityImpl activity;
	/**
	 * When true, setupViews gives the web footer a fixed height and a bottom margin taken from the
	 * activity's footer bar; nothing in this class sets it, so it stays false unless changed from
	 * outside.
	 */
	boolean footerMarginEnabled = false;

	/**
	 * Installed in setupViews before the first loadUrl, and it reads webFooter, which is assigned
	 * later in that same method. That is harmless because page callbacks arrive on the main thread
	 * only after setupViews has returned.
	 */
	private WebViewClient webViewClient = new WebViewClient() {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Toggling enabled makes the StateListDrawable built in setupViews switch between the
			// normal and the disabled icon, so no image is set here.
			if(view.canGoBack()){
				ImageButton btn = (ImageButton) webFooter.findViewById(R.id.imageButton1);
				btn.setEnabled(true);
			}else{
				ImageButton btn = (ImageButton) webFooter.findViewById(R.id.imageButton1);
				btn.setEnabled(false);
			}

			if(view.canGoForward()){
				ImageButton btn = (ImageButton) webFooter.findViewById(R.id.imageButton2);
				btn.setEnabled(true);
			}else{
				ImageButton btn = (ImageButton) webFooter.findViewById(R.id.imageButton2);
				btn.setEnabled(false);
			}
			//判定OSVersion
			Integer sdk = Build.VERSION.SDK_INT;
			// Only on API levels below 19 is the WebView raised above its siblings after each
			// load.
			if(sdk.intValue()<Build.VERSION_CODES.KITKAT)
			{
				view.bringToFront();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Every load error shows the same fixed toast, and no retry is attempted.
			Toast.makeText(getActivity(), "通信エラー", Toast.LENGTH_LONG).show();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load http and https itself, while returning true
			// for every other scheme stops the WebView from loading that URL, whether or not an
			// app could be started.
			if (!url.startsWith("http:") && !url.startsWith("https:")) {
				if (url.startsWith("intent:")) {

					// Every intent: URI depends only on whether this one hard-coded package is
					// installed. If it is missing, the user is sent to its store page, whatever
					// app the URI actually targets.
					boolean lineInstalled = isAppInstalled("jp.naver.line.android");
					if(lineInstalled){
						try {
							// Clearing the parsed component and selector and adding
							// CATEGORY_BROWSABLE means the intent resolves only to activities that
							// accept links from a browser, not to an explicit class named in the
							// URI.
							Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setComponent(null);
							intent.setSelector(null);
							// setFlags replaces any flags that came from the parsed URI instead of
							// adding to them.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							try {
								getActivity().startActivity(intent);
							} catch (ActivityNotFoundException ex) {
								// ERROR
							}
						} catch (URISyntaxException e) {
							// ERROR
						}
					}else{
						// Tries the market: scheme first and falls back to the web store page when
						// no app handles it; a failure of that second start is not caught here.
						try {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=jp.naver.line.android")));
						} catch (android.content.ActivityNotFoundException anfe) {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id=jp.naver.line.android")));
						}

					}
				}else{
					// Other schemes such as tel: or mailto: are offered to any app through
					// ACTION_VIEW, and any failure is dropped silently.
					try{
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						view.getContext().startActivity(intent);
					}catch(Exception e){

					}
				}
				return true;
			}
			return false;
		}

		@Override
		public void onReceivedSslError(WebView view,
				final SslErrorHandler handler, SslError error) {
			// Each SSL error opens a dialog. Continue passes the handler's proceed decision on to
			// the WebView, while cancel aborts the load and asks the activity to go back.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.ofuro_search_security_title);
			builder.setMessage(R.string.ofuro_search_security_warning);
			builder.setPositiveButton(R.string.ofuro_search_security_continue, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.proceed();
				}
			});

			builder.setNegativeButton(R.string.ofuro_search_security_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					handler.cancel();
					// tag is set to "WebFragment" in onCreate, so the activity can tell which
					// fragment sent the event.
					activity.sendEvent(tag,"page_back", null);

				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();
		}

	};

	/**
	 * Filled from the "MOVE_URL" argument in onCreate; when it is null or empty, setupViews loads
	 * nothing.
	 */
	String moveUrl;
	FrameLayout rootFrame;
	/**
	 * Created in onCreateView with this fragment as the callback, so every image it loads comes
	 * back through onImageReady.
	 */
	PalletImageManager networkLoader;
	Resources resources;
	WebView webView;
	LinearLayout webFooter;

	/**
	 * Must exist before loadImage is called in setupViews, because onImageReady writes the result
	 * into it.
	 */
	ImageView bannerView;
	DisplayMetrics displayMetrics;

	/**
	 * Touches views, so it must run on the main thread, and it must run before bindFooterButtons
	 * because it assigns webFooter. Each image path below has to exist and decode, since the code
	 * reads the bitmap sizes directly.
	 */
	private void setupViews(){

		//ナビゲーションバー
		FrameLayout frameNav = (FrameLayout) rootFrame.findViewById(R.id.frame_navigation);

		float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
		// One dip in pixels is divided by activity.touchStartY and truncated. For example, at
		// density 3.0 with touchStartY 1.5, dpUnit is 2, so the back icon's left margin becomes 14
		// pixels; any touchStartY larger than the pixel value gives 0.
		int dpUnit = (int) (pixels / activity.touchStartY);

		String baseUrl = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
		String url = baseUrl + "omiseapp/nav_bar_bg.png";
		File navBarFile = new File(url);
		Bitmap navBarBitmap = BitmapFactory.decodeFile(navBarFile.getAbsolutePath());

		// Scaling happens only when the factor is not exactly 1.0. A 100x40 image with getAccelX
		// 1.5 becomes 150x60.
		if(activity.getAccelX() != 1.0f){
			navBarBitmap = CommonUtils.scaleBitmap(navBarBitmap, ((float) navBarBitmap.getWidth()*activity.getAccelX()), ((float) navBarBitmap.getHeight()*activity.getAccelX()));
		}

		frameNav.setBackground(new BitmapDrawable(getResources(),navBarBitmap));

		//戻るアイコン
		String externalStoragePath = activity.getExternalFilesDir(null) + "/" + getResources().getString(R.string.app_name) + "_" + AppConfig.getInstance().getContainerAppId();

		// The back icon comes from the app-specific external files directory, inside a folder
		// named after the app and the container app id, not from the base URL used for the bar.
		String pathIconBack = externalStoragePath + "/template/ja/nav_icon_back.png";
		File file = new File(pathIconBack);
		Bitmap bmpIconBack = BitmapFactory.decodeFile(file.getAbsolutePath());

		if(activity.getAccelX() != 1.0f){
			bmpIconBack = CommonUtils.scaleBitmap(bmpIconBack, ((float) bmpIconBack.getWidth()*activity.getAccelX()), ((float) bmpIconBack.getHeight()*activity.getAccelX()));
		}

		Context context = getActivity();
		ImageView imageBack = new ImageView(context);
		imageBack.setImageBitmap(bmpIconBack);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		params.leftMargin = dpUnit *7;
		imageBack.setLayoutParams(params);
		imageBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.sendEvent(tag,"page_back", null);
			}
		});

		frameNav.addView(imageBack);

		//ナビゲーションバー：ロゴバナー
		context = getActivity();
		bannerView = new ImageView(context);
		bannerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// The banner box is derived from getTouchX and touchStartY. With getTouchX 1080 and
		// touchStartY 1.0 it is 594 by 108 pixels, and CENTER_INSIDE keeps the image within it.
		params = new FrameLayout.LayoutParams((int)((double)activity.getTouchX()*0.55*activity.touchStartY), (int)((double)activity.getTouchX()*0.1*activity.touchStartY));
		params.gravity = Gravity.CENTER;
		bannerView.setLayoutParams(params);

		int imageId = 0;
		// A null or empty preference leaves imageId at 0, so no banner is requested; the stored
		// value must be numeric or Integer.valueOf throws.
		String imageOmiseId = SessionPrefs.getInstance(getContext()).getImageOmise();
		if (imageOmiseId != null && !imageOmiseId.equals("")) {
			imageId = Integer.valueOf(imageOmiseId).intValue();
		}
		if(imageId > 0) {
			// The bitmap is returned asynchronously to onImageReady, which fits it into
			// bannerView.
			networkLoader.loadImage(getActivity(), "id=" + imageOmiseId, imageOmiseId);
		}

		bannerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getContext(), "test", Toast.LENGTH_SHORT).show();
			}
		});

		frameNav.addView(bannerView);
		//ナビゲーションバーここまで


		//webview
		url = baseUrl + "omiseapp/nav_bar_bg.png";
		navBarFile = new File(url);
		// The navigation bar image is decoded a second time here so its height can be measured on
		// its own.
		navBarBitmap = BitmapFactory.decodeFile(navBarFile.getAbsolutePath());
		Bitmap bmp;
		// From API 24 on, the height is taken after the same getAccelX scaling applied to the bar;
		// below 24 the raw decoded height is used.
		if( Integer.valueOf(Build.VERSION.SDK_INT) >= Build.VERSION_CODES.N) {
			if ( activity.getAccelX() != 1.0f ) {
				bmp = CommonUtils.scaleBitmap(navBarBitmap, ((float) navBarBitmap.getWidth()*activity.getAccelX()), ((float) navBarBitmap.getHeight()*activity.getAccelX()));
			}else{
				bmp = navBarBitmap;
			}
		}else{
			bmp = navBarBitmap;
		}

		params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		params.topMargin = bmp.getHeight();

		webView = (WebView) rootFrame.findViewById(R.id.webView1);

		webView.setWebViewClient(webViewClient);
		// Handles the geolocation prompts that pages trigger once setGeolocationEnabled below is
		// on.
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onGeolocationPermissionsHidePrompt() {
				// Called when a pending permission prompt has to be withdrawn, and reported to the
				// user as a geolocation error dialog.
				String dialogTitle, dialogText, dialogButton;
				dialogTitle = getActivity().getResources().getString(R.string.dialog_error_title);
				dialogText = getActivity().getResources().getString(R.string.dialog_geolocation_error);
				dialogButton = getActivity().getResources().getString(R.string.dialog_button_close);
				CommonUtils.showAlertDialog(getActivity(), dialogTitle, dialogText, dialogButton);
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin,
					final GeolocationPermissions.Callback callback) {
				String dialogTitle, dialogText, dialogPositive, dialogNegative;
				dialogTitle = getActivity().getResources().getString(R.string.dialog_geolocation_title);
				dialogText = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
				dialogPositive = getActivity().getResources().getString(R.string.dialog_button_yes);
				dialogNegative = getActivity().getResources().getString(R.string.dialog_button_no);

				new AlertDialog.Builder(getActivity())
				.setTitle(dialogTitle)      // タイトル
				.setMessage(dialogText)    // メッセージ
				.setPositiveButton(dialogPositive, new DialogInterface.OnClickListener() {
					// OK ボタンクリック処理
					public void onClick(DialogInterface dialog, int whichButton) {
						// The third argument false means the answer is not retained, so the same
						// origin is asked again on a later request.
						callback.invoke(origin, true, false);
					}
				})
				.setNegativeButton(dialogNegative, new DialogInterface.OnClickListener() {
					// Cancel ボタンクリック処理
					public void onClick(DialogInterface dialog, int whichButton) {
						callback.invoke(origin, false, false);
						dialog.dismiss();
					}
				})
				.show().setCancelable(false);    // ダイアログを表示
			}
		});

		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);                                 //wideviewport
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setDomStorageEnabled(true);
		// Rendering for this WebView is forced onto a software layer.
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		String userAgent = webView.getSettings().getUserAgentString();
		// Appends a marker to the default user agent, so every request from this WebView carries
		// it.
		webView.getSettings().setUserAgentString(userAgent + " PalletApp");
		// Turns zoom on first; the reflection below then writes a private field of the concrete
		// settings class.
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		try {                                                                           //ズームボタンを非表示にする
			// When that field does not exist, the exception is swallowed and the settings keep the
			// values set just above.
			Field field = webView.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
			field.setAccessible(true);
			field.set(webView.getSettings(), false);
		} catch (Exception e) {
		}
		//位置情報取得
		Integer sdk = Build.VERSION.SDK_INT;
		// Below API 24, the geolocation database path is pointed at an app-private directory.
		if(sdk.intValue()<Build.VERSION_CODES.N)
		{
			//ＤＢファイルを保存する場所を指定
			File dir = getActivity().getDir("localstorage",Context.MODE_PRIVATE);

			//保存する場所のディレクトリが存在しない場合は作成する
			if(!dir.exists()){
				dir.mkdirs();
			}
			//保存する場所を指定(指定しない場合はAndroidDefaultの場所に保存される)
			webView.getSettings().setGeolocationDatabasePath(dir.getPath());
		}
		webView.getSettings().setGeolocationEnabled(true);

		// Loading starts here, before the footer is looked up. That is fine because onPageFinished
		// runs later on this same main thread.
		if(moveUrl != null && !moveUrl.equals("")){
			webView.loadUrl(moveUrl);
		}

		webView.setScrollContainer(true);

		webFooter = (LinearLayout)  rootFrame.findViewById(R.id.web_footer);

		ImageButton button = (ImageButton) webFooter.findViewById(R.id.imageButton1);
		// The same preference base URL is read again here and used for all four footer icons.
		baseUrl = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
		url = baseUrl + "web/homepage_controll_back.png";

		file = new File(url);
		Bitmap backIc = BitmapFactory.decodeFile(file.getAbsolutePath());
		Drawable drawable = new BitmapDrawable(resources, backIc);

		baseUrl = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
		url = baseUrl + "web/homepage_controll_back_disabled.png";
		file = new File(url);
		Bitmap backIc2 = BitmapFactory.decodeFile(file.getAbsolutePath());
		Drawable drawable2 = new BitmapDrawable(resources, backIc2);

		StateListDrawable stateDrawable = new StateListDrawable();
		// The order matters: a StateListDrawable uses the first state set that matches, so the
		// enabled image comes before the disabled one.
		stateDrawable.addState(new int[]{android.R.attr.state_enabled}, drawable);
		stateDrawable.addState(new int[]{-android.R.attr.state_enabled}, drawable2);

		button.setImageDrawable(stateDrawable);

		button = (ImageButton) webFooter.findViewById(R.id.imageButton2);
		url = baseUrl + "web/homepage_controll_next.png";
		file = new File(url);
		Bitmap nextIc = BitmapFactory.decodeFile(file.getAbsolutePath());
		drawable = new BitmapDrawable(resources, nextIc);
		url = baseUrl + "web/homepage_controll_next_disabled.png";
		file = new File(url);
		Bitmap nextIc2 = BitmapFactory.decodeFile(file.getAbsolutePath());
		drawable2 = new BitmapDrawable(resources, nextIc2);

		stateDrawable = new StateListDrawable();
		stateDrawable.addState(new int[]{android.R.attr.state_enabled}, drawable);
		stateDrawable.addState(new int[]{-android.R.attr.state_enabled}, drawable2);

		button.setImageDrawable(stateDrawable);


		button = (ImageButton) webFooter.findViewById(R.id.imageButton3);
		url = baseUrl + "web/homepage_controll_out.png";
		file = new File(url);
		Bitmap outIc = BitmapFactory.decodeFile(file.getAbsolutePath());
		drawable = new BitmapDrawable(resources, outIc);

		// The out and reload buttons register only the enabled state, so they have no separate
		// disabled image.
		stateDrawable = new StateListDrawable();
		stateDrawable.addState(new int[]{android.R.attr.state_enabled}, drawable);
		button.setImageDrawable(stateDrawable);


		button = (ImageButton) webFooter.findViewById(R.id.imageButton4);
		url = baseUrl + "web/homepage_controll_reload.png";
		file = new File(url);
		Bitmap reloadIc = BitmapFactory.decodeFile(file.getAbsolutePath());
		drawable = new BitmapDrawable(resources, reloadIc);

		stateDrawable = new StateListDrawable();
		stateDrawable.addState(new int[]{android.R.attr.state_enabled}, drawable);
		button.setImageDrawable(stateDrawable);

		if(footerMarginEnabled) {
			LinearLayout footerFrame = (LinearLayout) rootFrame.findViewById(R.id.web_footer);
			// Worked example at density 3.0 with a footer bar 150 pixels high: m8 is 45, h is 150,
			// and the bottom margin becomes 105, so the web footer overlaps the bar by 15 dip.
			int m8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
			int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
			float footerHeight = activity.footerFragment.getFooterHeight(); //フッタバーの高さを取得
			LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h);
			lParam.bottomMargin = (int)footerHeight - m8;
			footerFrame.setLayoutParams(lParam);
		}
	}

	/**
	 * Relies on webFooter and webView being set by setupViews, which run() guarantees by calling
	 * that method first.
	 */
	private void bindFooterButtons(){
		ImageButton button;
		button = (ImageButton) webFooter.findViewById(R.id.imageButton1);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				webView.goBack();
			}
		});

		button = (ImageButton) webFooter.findViewById(R.id.imageButton2);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				webView.goForward();
			}
		});

		button = (ImageButton) webFooter.findViewById(R.id.imageButton3);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// getUrl is null until a page has started loading, and in that case the tap does
				// nothing.
				if (webView.getUrl() == null) {
					return;
				}
				// Opens the page currently shown in whichever external app handles its URL.
				Uri uri = Uri.parse(webView.getUrl());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		button = (ImageButton) webFooter.findViewById(R.id.imageButton4);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});
	}


	/**
	 * Fits the bitmap into a square whose side is 0.44 times getTouchX while keeping its aspect
	 * ratio. With getTouchX 1000 the side is 440, and an 880x220 image gives rates 0.5 and 2.0;
	 * the smaller, 0.5, yields 440x110. A null bitmap leaves the banner empty.
	 */
	@Override
	public void onImageReady(Bitmap bitmap, String message) {
		if (bitmap != null) {
			//縦横比維持
			int height = (int) ((double)activity.getTouchX()*0.44);     //枠サイズから割合 画像が見切れないように判断

			float rate = Math.min((float) height/(float) bitmap.getWidth(), (float) height/(float) bitmap.getHeight());

			bitmap = CommonUtils.scaleBitmap(bitmap, ((float) bitmap.getWidth()*rate), ((float) bitmap.getHeight()*rate));

			bannerView.setImageBitmap(bitmap);
		}
	}
	/**
	 * getApplicationInfo throws NameNotFoundException for a package the package manager cannot
	 * see, and that exception is the only signal used for "not installed".
	 */
	public boolean isAppInstalled(String packageUri) {
		PackageManager pm = activity.getPackageManager();
		boolean installed = false;
		try {
			pm.getApplicationInfo(packageUri, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}

		return installed;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		tag = "WebFragment";

		// Reads from getArguments without a null check, so this fragment must always be created
		// with an argument bundle.
		activity = (RootActivityImpl)getActivity();

		resources = getActivity().getResources();
		Bundle bundle = getArguments();

		displayMetrics = getActivity().getResources().getDisplayMetrics();

		if(bundle.containsKey("MOVE_URL")){
			moveUrl = bundle.getString("MOVE_URL");
		}

		// Progress stays visible until the task posted from run() has built the views.
		activity.showProgress(true);                              //プログレス
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates and starts setup only on first creation or when rootFrame has been lost. If
		// state is restored while rootFrame still exists, the same view is returned without
		// running setup again.
		if(savedInstanceState == null || rootFrame == null){
			rootFrame = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_web_omise, null);

			activity = (RootActivityImpl)getActivity();

			resources = getActivity().getResources();

			networkLoader = new PalletImageManager(getActivity());
			networkLoader.setCallback(this);


			// The worker thread only posts work to the main looper, so all view setup still
			// happens on the main thread, after onCreateView has returned rootFrame.
			Thread thread = new Thread(this);
			thread.start();
		}

		return rootFrame;
	}

	@Override
	public void onDestroy() {
		// Stops loading and detaches both clients before destroy, so no page callback reaches the
		// fragment afterwards; nulling webView keeps a repeated call from touching it again.
		if(webView != null){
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

		// Each time the fragment resumes, it resets the activity's back flag and retry count,
		// hides the header and footer fragment, and sets the bottom menu's icons and actions to
		// fixed codes.
		if(activity != null){
			activity.clearBackFlag();
			activity.retryCount=0;
			activity.setHeaderVisible(false);
			if(activity.bottomMenuFragment != null){
				activity.bottomMenuFragment.setLeftIcon(3);
				activity.bottomMenuFragment.setLeftAction(3);
				activity.bottomMenuFragment.setRightIcon(5);
				activity.bottomMenuFragment.setRightAction(7);
			}
			if(activity.footerFragment != null){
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
		try{
			// The handler is bound to the main looper so that the posted task runs on the UI
			// thread regardless of the thread that calls run().
			Handler mainHandler = new Handler(Looper.getMainLooper());                           //画面の構築はメインスレッドで行う
			mainHandler.post(new Runnable()  {
				@Override
				public void run() {
					setupViews();
					bindFooterButtons();
					activity.showProgress(false);
				}
			});
		}catch (Exception e) {
		}

	}
}
