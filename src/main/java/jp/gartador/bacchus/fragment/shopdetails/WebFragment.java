/*
 * Shows a web page under a custom navigation bar built from image files on disk, with a back
 * button and an optional centered logo. onCreate reads the target URL from the arguments and turns
 * the host activity's progress indicator on. onCreateView inflates the layout once, creates the
 * image loader and starts a thread whose only job is to post setUpViews to the main looper, after
 * which progress is turned off. setUpViews builds the bar, places the WebView below it, installs
 * the clients and settings, and loads the URL. The logo arrives later through onImageReady, and
 * onDestroy tears the WebView down.
 */
package jp.gartador.bacchus.fragment.shopdetails;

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
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Serves both as the Runnable for the setup thread and as the image loader's callback, so run()
 * and onImageReady work on the same fields below.
 */
public class WebFragment extends AbstractCommonFragment implements Runnable, PalletImageManager.ImageCallback {

    RootActivityImpl activity;
    FrameLayout contentView;
    WebView webView;

    /**
     * Set by the isOfuroSearchContainer back control so that repeated taps send page_back only
     * once; nothing in this class resets it.
     */
    public boolean navigating = false;

    /** リソースクラス */
    Resources resources;
    /** URL */
    String url;
    /**
     * Logo view created in setUpViews before the image load is requested, so it already exists
     * whenever onImageReady writes to it.
     */
    ImageView imageView;
    DisplayMetrics metrics;

    /**
     * Created in onCreateView with this fragment set as its callback, which routes loaded images
     * to onImageReady.
     */
    PalletImageManager imageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tag = "WebFragment";
        this.activity = (RootActivityImpl) getActivity();

        this.resources = getActivity().getResources();

        // 引数取得
        Bundle bundle = getArguments();
        // Kept for setUpViews, which uses it to convert one dp to pixels.
        metrics = getActivity().getResources().getDisplayMetrics();

        // getArguments must be non-null because containsKey is called on it directly. Without
        // MOVE_URL, url stays null and setUpViews skips loadUrl, which leaves the WebView empty.
        if(bundle.containsKey("MOVE_URL")) {
            this.url  = bundle.getString("MOVE_URL");
        }

        // Only the block that run() posts turns this off again, after setUpViews finishes.
        activity.showProgress(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated only on first creation or when no view was kept. A retained
        // contentView is returned as it is, so the thread, the loader and the WebView setup do not
        // run a second time.
        if(savedInstanceState == null || contentView == null) {
            contentView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_web_omise_search, null);
            this.activity = (RootActivityImpl) getActivity();
            this.resources = getActivity().getResources();

            imageLoader = new PalletImageManager(getActivity());
            imageLoader.setCallback(this);

            // The thread only posts setUpViews back to the main looper, so setup runs after
            // onCreateView has returned its view.
            Thread thread = new Thread(this);
            thread.start();
        }

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Stops loading and detaches both clients before destroy so that no callback reaches the
        // fragment afterwards. The null check covers a destroy that happens before setUpViews has
        // run.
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
    public void onResume() {
        super.onResume();

        // Sets up the host chrome on every resume: it hides the header and footer, resets
        // retryCount and sets the bottom menu icons and actions by code. In the
        // isOfuroSearchContainer case the right icon 5 is replaced by 12, but the right action
        // stays 5.
        if (activity != null) {
            activity.clearBackFlag();
            activity.retryCount = 0;
            activity.setHeaderVisible(false);
            if (activity.bottomMenuFragment != null)
            {

                activity.bottomMenuFragment.setLeftIcon(3);
                activity.bottomMenuFragment.setLeftAction(3);
                activity.bottomMenuFragment.setRightIcon(5);
                if(activity.isOfuroSearchContainer) {
                    activity.bottomMenuFragment.setRightIcon(12);
                }
                activity.bottomMenuFragment.setRightAction(5);
            }
            if (activity.footerFragment != null) {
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
        // Only exceptions thrown while posting are caught here. The posted block runs later on the
        // main thread, outside this try.
        try {
            // UIの更新はメインスレッドのHandlerを通して行う
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable(){
                @Override
                public void run() {
                    setUpViews();    // UIスレッドから呼ぶ
                    activity.showProgress(false);
                }
            });
        } catch (Exception e) {}
    }

    private void setUpViews(){
        Resources res = getResources();
        FrameLayout navigation = (FrameLayout) contentView.findViewById(R.id.frame_navigation);
        ScrollView webScroll = (ScrollView) contentView.findViewById(R.id.web_scroll);

        // Margin unit: one dp in pixels, times getAccelX(), divided by touchStartY, then truncated
        // to an int. For example, 3 px per dp with getAccelX() 1 and touchStartY 1 gives 3, so the
        // back button's left margin is 21 px.
        int baseValue = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics) * activity.getAccelX() / activity.touchStartY);

        // Bar background path under the common URL base. The isOfuroSearchContainer case swaps in
        // a different subfolder. The file must exist and decode, because the code below reads the
        // bitmap's width and height.
        String navigationBackPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png";
        File files = new File(navigationBackPath);
        if (activity.isOfuroSearchContainer) {
            String navigationBackPathES = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/nav_bar_bg.png";
            files = new File(navigationBackPathES);
        }
        Bitmap bitmap = BitmapFactory.decodeFile(files.getAbsolutePath());
        float ratioN = activity.getAccelX();
        String path;
        // When the factor is not exactly 1, the background is scaled by it in both dimensions. For
        // example, a 360x48 image with factor 1.5 becomes 540x72.
        if(ratioN != 1) {
            Bitmap result = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * ratioN, bitmap.getHeight() * ratioN);
            navigation.setBackground(new BitmapDrawable(res, result));
        }
        else {
            navigation.setBackground(new BitmapDrawable(res, bitmap));
        }

        // Back icon path built from the external files dir, the app name and the container app id.
        // The icon is scaled by the same factor as the background.
        path = this.activity.getExternalFilesDir(null) + "/" + getResources().getString(R.string.app_name) + "_" + AppConfig.getInstance().getContainerAppId() + "/template/ja/" + "nav_icon_back.png";
        File file = new File(path);
        Bitmap bitFore = BitmapFactory.decodeFile(file.getAbsolutePath());
        if(ratioN != 1) {
            bitFore = CommonUtils.scaleBitmap(bitFore, bitFore.getWidth() * ratioN, bitFore.getHeight() * ratioN);
        }

        FragmentActivity hostActivity = getActivity();
        ImageView imgButton = new ImageView(hostActivity);
        imgButton.setImageBitmap(bitFore);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        layoutParams.leftMargin = baseValue * 7;
        imgButton.setLayoutParams(layoutParams);
        // This back button sends page_back on every tap, with no guard.
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.sendEvent(tag, "page_back", null);
            }
        });
        navigation.addView(imgButton);
        // In the isOfuroSearchContainer case, an icon from the common dir is loaded and a second
        // back control is added, whose listener sends page_back only on the first tap.
        if (this.activity.isOfuroSearchContainer) {
            path = this.activity.getCommonDirPath() + "ofurosearch/nav_icon_back.png";
            file = new File(path);
            bitFore = BitmapFactory.decodeFile(file.getAbsolutePath());

            hostActivity = getActivity();
            ImageView imgButtonES = new ImageView(hostActivity);
            imgButton.setImageBitmap(bitFore);
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            layoutParams.leftMargin = baseValue * 7;
            imgButton.setLayoutParams(layoutParams);
            imgButtonES.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!navigating) {
                        navigating = true;
                        activity.sendEvent(tag, "page_back", null);
                    }
                }
            });
            navigation.addView(imgButtonES);
        }
        hostActivity = getActivity();
        imageView = new ImageView(hostActivity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // The logo box is sized from getTouchX() times touchStartY: 55% wide and 10% tall. For
        // example, getTouchX() 1080 with touchStartY 1 gives 594 by 108 px, centered in the bar.
        layoutParams = new FrameLayout.LayoutParams((int) (this.activity.getTouchX() * 0.55 *this.activity.touchStartY), (int) (this.activity.getTouchX()*0.10 * this.activity.touchStartY));
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL | 0;
        imageView.setLayoutParams(layoutParams);

        // The logo id is read from session storage. A null or empty value leaves it at 0 and no
        // load is requested. A non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        int omiseId = 0;
        String omiseId_ = SessionPrefs.getInstance(getContext()).getImageOmise();
        if (omiseId_!=null && !(omiseId_.equals(""))) {
            omiseId = Integer.valueOf(omiseId_);
        }
        if(omiseId > 0) {
            // The request key is "id=" followed by the raw stored string. The loader reports back
            // through onImageReady, which onCreateView registered as its callback.
            imageLoader.loadImage(getActivity(), "id=" + omiseId_, omiseId_);
        }

        navigation.addView(imageView);

        // The background is decoded again only to find the WebView's top offset. On API 24 and up
        // with a factor other than 1, the height is scaled like the drawn background; otherwise
        // the decoded height is used as it is.
        Bitmap bitmapTemp = BitmapFactory.decodeFile(files.getAbsolutePath());
        Bitmap lastBitmap = bitmapTemp;

        if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) >= android.os.Build.VERSION_CODES.N && activity.getAccelX() != 1) {
            lastBitmap = CommonUtils.scaleBitmap(bitmapTemp, bitmapTemp.getWidth() * ratioN, bitmapTemp.getHeight() * ratioN);
        }

        webView = (WebView) contentView.findViewById(R.id.webView1);
        FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // A top margin equal to the bar image height makes the page start just below the
        // navigation bar.
        webViewParams.topMargin = lastBitmap.getHeight();
        webView.setLayoutParams(webViewParams);

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onGeolocationPermissionsHidePrompt() {
                String title = getActivity().getResources().getString(R.string.dialog_error_title);
                String message = getActivity().getResources().getString(R.string.dialog_geolocation_error);
                String button = getActivity().getResources().getString(R.string.dialog_button_close);

                CommonUtils.showAlertDialog(getActivity(), title, message, button);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                String title = getActivity().getResources().getString(R.string.dialog_geolocation_title);
                String message = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
                String button_yes = getActivity().getResources().getString(R.string.dialog_button_yes);
                String button_no = getActivity().getResources().getString(R.string.dialog_button_no);


                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(button_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(button_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                                dialog.dismiss();
                            }
                        })
                        .show();
                // Once it is not cancelable, the dialog can only be closed by one of its two
                // buttons, so the callback is always answered.
                dialog.setCancelable(false);
            }
        });

        // Enables JavaScript and DOM storage, uses a wide viewport with overview mode so the page
        // fits the width, and renders this view in software.
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Appends a fixed token to the platform's default user agent string.
        String userAgent = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(userAgent + " PalletApp");
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);

        // After zoom is enabled, the private mBuiltInZoomControls field on the settings object is
        // set to false by reflection. If the field is missing on this platform, the exception is
        // ignored and the earlier setting stays.
        try {
            Field field = webView.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
            field.setAccessible(true);
            field.set(webView.getSettings(), false);
        }
        catch (Exception e) {
        }

        // Below API 24, a private app directory is created if needed and given as the geolocation
        // database path; newer versions skip this.
        if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < 24) {
            File databasePath = getActivity().getDir("localstorage", Context.MODE_PRIVATE);
            if (!databasePath.exists()) {
                databasePath.mkdirs();
            }
            webView.getSettings().setGeolocationDatabasePath(databasePath.getPath());
        }
        webView.getSettings().setGeolocationEnabled(true);
        // The page is loaded only when url is non-null and non-empty.
        if((url!=null) && !(url.equals(""))) {
            webView.loadUrl(url);
        }
        webView.setScrollContainer(true);
    }
    /**
     * Created together with the fragment, so it is ready before setUpViews installs it on the
     * WebView.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler sslErrorHandler, SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.ofuro_search_security_title);
            builder.setMessage(R.string.ofuro_search_security_warning);
            builder.setPositiveButton(R.string.ofuro_search_security_continue, new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sslErrorHandler.proceed();
                }
            });
            builder.setNegativeButton(R.string.ofuro_search_security_cancel, new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sslErrorHandler.cancel();
                    activity.sendEvent(tag, "page_back", null);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returns true, which keeps the WebView from loading the link, for any scheme other
            // than http or https, such as tel: or mailto:. Nothing else is done with those links
            // here.
            return !(url.startsWith("http:") || url.startsWith("https:")); // true if url should be blocked
        }
    };

    @Override
    public void onImageReady(Bitmap image, String url) {
        // Fits the logo inside a square of 44% of getTouchX() and keeps its aspect by using the
        // smaller ratio. For example, getTouchX() 1000 gives 440, and an 880x220 image has ratios
        // 0.5 and 2.0, so it becomes 440x110. A null image leaves the view unchanged.
        if(image != null) {

            int imgByte = (int) (this.activity.getTouchX() * 0.44);
            float ratioBitmapWidthN = imgByte / (float)image.getWidth();
            float ratioBitmapHeightN = imgByte / (float)image.getHeight();
            float ratioBitmapMinN = Math.min(ratioBitmapHeightN, ratioBitmapWidthN);

            Bitmap imageLast = CommonUtils.scaleBitmap(image, image.getWidth() * ratioBitmapMinN, image.getHeight() * ratioBitmapMinN);

            imageView.setImageBitmap(imageLast);
        }
    }
}
