package jp.gartador.bacchus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import jp.gartador.bacchus.beacon.BeaconCallbacks;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.custom_layout.NavigationDrawer;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.ActivityParams;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.AppConfig2;
import jp.gartador.bacchus.model.ShopAppList;
import jp.gartador.bacchus.model.ShopRecord;
import jp.gartador.bacchus.model.DemoShopRecord;
import jp.gartador.bacchus.model.StampCardData;
import jp.gartador.bacchus.model.DeepLinkParser;
import jp.gartador.bacchus.model.MemberInfo2;
import jp.gartador.bacchus.model.NavigationTitleData;
import jp.gartador.bacchus.fragment.BeaconDialogFragment;
import jp.gartador.bacchus.fragment.PointDetailFragment;
import jp.gartador.bacchus.fragment.PointFragment;
import jp.gartador.bacchus.fragment.FooterFragment;
import jp.gartador.bacchus.fragment.MemberCardNewFragment;
import jp.gartador.bacchus.fragment.StampFragment;
import jp.gartador.bacchus.fragment.WebFragment;
import jp.gartador.bacchus.fragment.bike.BikeMemberLoginFragment;
import jp.gartador.bacchus.fragment.bike.BikeTopFragment;
import jp.gartador.bacchus.fragment.bike.MemberCarListFragment;
import jp.gartador.bacchus.fragment.cart.CartLoginFragment;
import jp.gartador.bacchus.fragment.menu.MenuDetailFragment;
import jp.gartador.bacchus.fragment.menu.MenuFragment;
import jp.gartador.bacchus.fragment.mybike.MyBikeLoginFragment;
import jp.gartador.bacchus.fragment.notice.NoticeFragment;
import jp.gartador.bacchus.fragment.notice.NoticeListFragment;
import jp.gartador.bacchus.fragment.page.PageFragment;
import jp.gartador.bacchus.fragment.user.UserInfoFragment;
import jp.gartador.bacchus.fragment.user.UserSettingFragment;
import jp.gartador.bacchus.network.api.ApiRequest;
import jp.gartador.bacchus.network.api.NetworkClient;
import jp.gartador.bacchus.storage.SessionPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Activity that hosts the app's screen fragments and acts as the callback target for sensors,
 * Google API connection, beacons, fragments, dialogs and network responses. Most shared app state
 * lives in its static fields, so it outlives any one instance of this activity.
 */
public class RootActivityImpl extends FragmentActivity implements SensorEventListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        BeaconCallbacks.BeaconListener,
        AbstractCommonFragment.FragmentCallback,
        BeaconDialogFragment.DismissListener,
        NetworkClient.ResponseListener,
        ApiRequest.Callback {

    private Context appContext;
    private androidx.fragment.app.j fragmentManager;

    /**
     * Timeout in milliseconds, 30000 meaning 30 seconds.
     */
    static public int timeoutMillis = 30000;

    static public StampCardData appSettings3 = new StampCardData();

    static public AppConfig2 appSettings2 = new AppConfig2();

    static public ShopAppList currentShop = new ShopAppList();

    static public DemoShopRecord currentCourse = new DemoShopRecord();

    static public ShopRecord currentDevice = new ShopRecord();

    static public String appDataDir = null;

    static public MemberInfo2 userInfo;

    public String appId;

    public NavigationDrawer customLayout;

    public WebFragment contentFragment;

    public FooterFragment mainFragment;

    public PageFragment pageFragment;

    public NoticeFragment noticeFragment;

    public UserInfoFragment userInfoFragment;

    public NoticeListFragment noticeListFragment;

    public UserSettingFragment userSettingFragment;

    public MyBikeLoginFragment myBikeLoginFragment;

    public CartLoginFragment cartLoginFragment;

    public MemberCardNewFragment memberFragment;

    public BikeTopFragment bikeTopFragment;

    public PointFragment pointFragment;

    public PointDetailFragment pointDetailFragment;

    public BikeMemberLoginFragment bikeMemberLoginFragment;

    public MemberCarListFragment bookmarkFragment;

    public MenuFragment menuFragment;

    public MenuDetailFragment menuDetailFragment;

    private String installTag;

    public boolean isActive;

    public boolean dataLoaded;

    public boolean busyFlag;

    List<ShopAppList> beaconList;

    List<DemoShopRecord> cachedDetails;

        public boolean downloadInProgress;

    private boolean checkDeviceRequestPending;

    public ActivityParams pendingMoveParams;

        public JSONArray shopListArray;

    private boolean stampAnimating;

    private boolean stampDismissBlocked;

    public boolean databaseChecked;

        boolean reloadRequired;

        List<ShopRecord> bannerList;

    public boolean cartDirty;

    public boolean useMemberCard;

    public boolean stampShowing;

    public boolean dialogShowing;

    private DeepLinkParser deepLinkHandler;

    private float baseScale;

    private float imageScale;

    public boolean detailListMode;
    public boolean detailListSubMode;
    public boolean bannerListMode;
    public boolean userStatusEnabled;

    private StampFragment stampFragment;

    Resources resources;

    public DrawerLayout drawerLayout;

    public final String logTag;

    int counter;

    public float touchStartX;

    public boolean menuEnabled;

    public boolean beaconEnabled;

    public boolean smsResultHandled;

    private View.OnClickListener drawerClickListener;

    /**
     * Shows a spinner while a page loads. The dialog is created once, on the first page start, and
     * then reused for every later page.
     */
    private class PageWebViewClient extends WebViewClient {

        private ProgressDialog progressDialog;

        public PageWebViewClient() {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (progressDialog == null) {
                String message = resources.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(message);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            progressDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (linkUrl != null && url.equals("https://twitter.com/oauth/authorize")) {
                view.loadUrl(linkUrl);
            } else {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // This assumes onPageStarted already ran and created the dialog; otherwise
            // progressDialog is null here.
            progressDialog.hide();
            // Reads the text of the first <code> element on the page and passes it out through a
            // JavaScript alert. JsAlertChromeClient picks it up from there.
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }
    }

    /**
     * Receives the value sent by the page's alert(). It hides the WebView and hands any non-empty
     * message to alertHandler.
     */
    private class JsAlertChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            webView.setVisibility(View.INVISIBLE);
            // Returning true without calling result.confirm() or cancel() keeps the page's alert
            // pending. An empty message is dropped with nothing shown.
            if (message == null || message.length() == 0) {
                return true;
            }
            alertHandler.showAlert(message);
            return true;
        }
    }

    /**
     * @category 画面制御
     */

    private void setupDrawer() {
        // Any failure while building the drawer is swallowed, so the drawer may stay partly set
        // up.
        try {
            drawerLayout = findViewById(R.id.drawer_layout);
            drawerLayout.g(3);
            drawerLayout.setDrawerLockMode(1);

            LinearLayout left = findViewById(R.id.left_drawer_linear);
            // The drawer width comes from touchStartX, cast to int pixels.
            DrawerLayout.LayoutParams layoutParams = new DrawerLayout.LayoutParams((int) touchStartX, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = 3;
            left.setLayoutParams(layoutParams);
            if (customLayout == null) {
                customLayout = new NavigationDrawer(this);
                customLayout.setOnClickListener(drawerClickListener);
            }

            // The menu is rebuilt on every call and then saved under appId as JSON. This keeps the
            // saved copy in step with what is shown.
            customLayout.rebuildMenu();
            ArrayList<String> navigationMenu = customLayout.getmSlideMenuContents();
            if (navigationMenu != null) {
                String json = new Gson().toJson(navigationMenu);
                SessionPrefs.getInstance(appContext).setDrawer(appId, json);
            }

            customLayout.attachTo(left);
        } catch (Exception localException) {
        }
    }

    private void refreshState() {
        moveAfterInstall(true);
    }

    private void handleInstallTag() {
        // The preference file name is the configured prefix plus "_" plus appId. The install tag
        // is stored under that file and is keyed by appId as well.
        SharedPreferences prefs = getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + appId, MODE_PRIVATE);
        installTag = prefs.getString("INSTALL_TAG_" + appId, "");

        // A missing tag reads as "", which counts as a normal start and calls initScreen.
        if ((!installTag.equals("APP_TRANSFER"))) {
            initScreen();
        } else {
            // The "APP_TRANSFER" path runs once, because it rewrites the tag to "INSTALL_END"
            // before doing anything else.
            saveInstallTag(appId, "INSTALL_END");
            if (shopListArray != null && shopListArray.length() != 0) {
                if (appContext == null) {
                    appContext = this;
                }
                String data = shopListArray.toString();
                SessionPrefs.getInstance(appContext).setArrayShop(data);
            }
            // The move to home is posted, so it runs after this method has finished.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    logEvent("RootActivity", "move_home", null);
                }
            });
        }
        if (detailListMode || detailListSubMode || databaseChecked) {

            // These lists must not be null once their mode flags are set, or the loop throws. When
            // nothing matches, the current record stays as it was.
            for (DemoShopRecord record : cachedDetails) {
                // Integer.valueOf(appId) throws if appId is not numeric. With ==, the result is
                // unboxed only when getAppId returns a primitive int; if it returns Integer, this
                // compares references instead.
                if (record.getAppId() == Integer.valueOf(appId)) {
                    currentCourse = record;
                    break;
                }
            }
        }
        if (bannerListMode) {

            for (ShopRecord store : bannerList) {
                if (store.getAppId() == Integer.valueOf(appId)) {
                    currentDevice = store;
                    break;
                }
            }
        } else {

            // Whenever bannerListMode is off, beaconList is the one searched.
            for (ShopAppList place : beaconList) {
                if (place.getId() == Integer.valueOf(appId)) {
                    currentShop = place;
                    break;
                }
            }
        }

        // The pending check-device request is sent at most once, and only after the install has
        // completed.
        if (installTag.equals("INSTALL_END")) {
            if (checkDeviceRequestPending) {
                checkDeviceRequestPending = false;
                showMessage("CHECK_DEVICE_REQUEST_START", null);
            }
        }
        openReceive();
    }

    private void handlePendingMove() {
        if (deepLinkHandler == null) return;
        // When the stored mobile number is empty, an error is shown and the deep link is kept.
        // getMobileNumber must not return null.
        if (userInfo != null && userInfo.getMobileNumber().equals("")) {
            showAdDialog(getString(R.string.dialog_error_title), getString(R.string.dialog_error_get_data), getString(R.string.dialog_button_close));
            return;
        }

        if (deepLinkHandler.view != null && deepLinkHandler.view.equals("member")) {
            // The "member" link is cleared before any of these checks. If one of these screens is
            // already showing, nothing else happens.
            deepLinkHandler = null;
            if (isFragmentShown("MOVE_LOGIN_CART_PLUS", cartLoginFragment)) {
                return;
            }
            if (isFragmentShown("MOVE_MEMBER", memberFragment)) {
                return;
            }
            if (isFragmentShown("fragment_zuttoride_member_login", bikeMemberLoginFragment)) {
                return;
            }
            if (isFragmentShown("fragment_list_member_car", bookmarkFragment)) {
                return;
            }
            // Which member screen opens depends on useMemberCard.
            String action = useMemberCard ? "move_member_card" : "move_member";
            logEvent("NavigationFragment", action, null);
        }
        // When user status is enabled, the parser is kept so the link can still be handled after
        // the status response comes back.
        if (!userStatusEnabled) {
            deepLinkHandler = null;
        }
    }

    /**
     * For example, 180 degrees becomes PI.
     */
    private double toRadians(double degrees) {
        return degrees * (Math.PI / 180.0);
    }

    /**
     * ディレクトリ内のファイルサイズの合計を返します。
     */
    public static int getDirectorySize(File directory) {
        // listFiles returns null for a path that is not a directory, or one that cannot be read.
        // The loop then throws.
        File[] files = directory.listFiles();
        int size = 0;
        for (File child : files) {
            if (child.isFile()) {
                // The total is held in an int, so any sum above Integer.MAX_VALUE bytes, about 2
                // GB, overflows.
                size = (int) (size + child.length());
            } else {
                size += getDirectorySize(child);
            }
        }
        return size;
    }

    private String getElementValue(String tagName, Element element) {
        // This takes the text of the first matching child tag. It throws if the tag is missing or
        // has no children.
        return element.getElementsByTagName(tagName).item(0).getChildNodes().item(0).getNodeValue();
    }

    private static String toHexString(byte[] bytes) {
        String result = "";
        for (int i = 0; i < bytes.length; i++) {
            // Adding 256 and dropping the first character always yields two lowercase hex digits.
            // For example, 0x0a gives 256+10=266, which is "10a" in hex and becomes "0a".
            result = result + Integer.toString((bytes[i] & 0xff) + 256, 16).substring(1);
        }
        return result;
    }

    public static void hideKeyboard(Activity activity) {
        // getCurrentFocus can be null; the exception that follows is caught and logged.
        try {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * One parser is created on first use and then reused for every later link.
     */
    private void handleDeepLink(Uri uri) {
        if (deepLinkHandler == null) {
            deepLinkHandler = new DeepLinkParser(this);
        }
        deepLinkHandler.parse(uri);
    }

    private void showFragment(Fragment fragment, String tag) {
        changeFragment(fragment, tag, true, true);
    }

    /**
     * データディレクトリ内のファイルを削除します。
     */
    static public void deleteCacheFile(String fileName) {
        // The path is relative to appDataDir, which must already be set; while it is null, the
        // path begins with "null/". The result of delete is not checked.
        File target = new File(appDataDir + "/" + fileName);
        target.delete();
    }

    /**
     * ユーザー情報をサーバーから取得します。
     */
    private void requestUserStatus(String message, Bundle extras) {
        showProgress(true);

        // The requested move is saved here so the status response can finish it.
        if (pendingMoveParams == null) {
            pendingMoveParams = new ActivityParams();
        }
        pendingMoveParams.setMessage(message);
        pendingMoveParams.setExtras(extras);

        // The mobile number is zero-padded to seven digits, so 1234 becomes "0001234". It must
        // parse as an int, or this throws NumberFormatException.
        String mobileNumber = String.format("%1$07d", Integer.valueOf(userInfo.getMobileNumber()));
        Bundle eventData = new Bundle();
        eventData.putString("mobile_number", mobileNumber);
        // This tag sends the status response back to the step that opens the reservation page.
        eventData.putString("response_tag", "request_sanaioil_api_user_status_success_before_move_reserve_page");

        sendEvent("", "request_sanaioil_api_user_status", eventData);
    }

    private void handleSmsResult(JSONObject response) {
        // Responses are ignored when user status is not enabled.
        if (!userStatusEnabled) {
            return;
        }
        smsResultHandled = true;
        try {
            if (response.getString("result").equals("OK")) {
                int sms = response.getInt("sms");
                // sms 0, or any result other than "OK", sends the user to the tutorial. sms 1 with
                // store 0 opens the my-shop registration web page. Any other value does nothing.
                if (sms == 0) {
                    logEvent("RootActivity", "move_sanaioil_tutorial", null);
                } else if (sms == 1) {
                    int store = response.getInt("store");
                    if (pendingMoveParams == null) {
                        pendingMoveParams = new ActivityParams();
                    }
                    pendingMoveParams.setCode(store);
                    if (store == 0) {
                        String webUrl = resources.getString(R.string.sanaioil_web_base_url);
                        String targetUrl = CommonUtils.concat(webUrl, resources.getString(R.string.sanaioil_url_myshop));

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("IS_REMOVE_NAVIGATION_LR", true);
                        bundle.putBoolean("IS_OVERRIDE_BACKKEY_EVENT", true);
                        bundle.putString("MOVE_URL", targetUrl);
                        bundle.putBoolean("IS_USE_NAVIGATION_TITLE_TEXT", true);
                        // The title font is 18 scaled by getAccelX.
                        int fontSize = (int) (18f * getAccelX());
                        NavigationTitleData titleData = new NavigationTitleData(resources.getString(R.string.sanaioil_myshop_register_title_text), fontSize, Color.rgb(77, 128, 255), true);
                        bundle.putSerializable("NAVIGATION_TITLE_DATA", titleData);
                        logEvent("RootActivity", "move_web", bundle);
                    }
                }
            } else {
                logEvent("RootActivity", "move_sanaioil_tutorial", null);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 指定された全てのパーミッションが許可されているかを返します。
     */
    static public boolean hasPermissions(Context context, String... permissions) {
        // Before Android M, and when context or permissions are null, this returns true. An empty
        // list also returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    private void showStampAnimation(boolean hasStamp, String stampId) {
        // With the completion animation turned off, only the progress fragment is updated.
        if (!appSettings2.isStampCompleteEnabled()) {
            updateProgressFragment(hasStamp, stampId);
            return;
        }

        final RelativeLayout root = (RelativeLayout) findViewById(R.id.root_layout);
        final ImageView overlay = new ImageView(this);
        overlay.setBackgroundColor(Color.BLACK);
        // A 60% black overlay covers the whole root layout until the stamp is tapped.
        overlay.setAlpha(0.6f);
        overlay.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(overlay);

        // The default image is used when there is no stamp, and for any stampId not listed below.
        String imagePath = SessionPrefs.getInstance(appContext.getApplicationContext()).getUrlCommon() + "stamp/stamp_complete.png";
        if (hasStamp) {
            // When hasStamp is true, stampId must not be null.
            if (stampId.equals("bronze")) {
                imagePath = SessionPrefs.getInstance(appContext.getApplicationContext()).getUrlCommon() + "stamp/stamp_complete_bronze.png";
            } else if (stampId.equals("silver")) {
                imagePath = SessionPrefs.getInstance(appContext.getApplicationContext()).getUrlCommon() + "stamp/stamp_complete_silver.png";
            } else if (stampId.equals("gold")) {
                imagePath = SessionPrefs.getInstance(appContext.getApplicationContext()).getUrlCommon() + "stamp/stamp_complete_gold.png";
            } else if (stampId.equals("platinum")) {
                imagePath = SessionPrefs.getInstance(appContext.getApplicationContext()).getUrlCommon() + "stamp/stamp_complete_platinum.png";
            } else if (stampId.equals("add1")) {
                imagePath = SessionPrefs.getInstance(appContext.getApplicationContext()).getUrlCommon() + "stamp/stamp_complete_additional1.png";
            } else if (stampId.equals("add2")) {
                imagePath = SessionPrefs.getInstance(appContext.getApplicationContext()).getUrlCommon() + "stamp/stamp_complete_additional2.png";
            } else if (stampId.equals("add3")) {
                imagePath = SessionPrefs.getInstance(appContext.getApplicationContext()).getUrlCommon() + "stamp/stamp_complete_additional3.png";
            }
        }

        // decodeFile returns null for a missing file, and then getWidth throws.
        Bitmap bitmap = BitmapFactory.decodeFile(new File(imagePath).getAbsolutePath());
        Bitmap scaledBitmap = bitmap;
        if (imageScale != 1.0f) {
            scaledBitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * imageScale, bitmap.getHeight() * imageScale);
        }

        // The margins are design values, 19 and 250, scaled by the screen scale times the image
        // scale. For example, a scale of 2 gives margins of 38 and 500.
        float scale = baseScale * imageScale;
        final ImageView stampView = new ImageView(this);
        stampView.setImageBitmap(scaledBitmap);


        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        double leftMargin = 19;
        params.leftMargin = (int) (leftMargin * scale);

        double topMargin = 250.0;
        params.topMargin = (int) (topMargin * scale);

        stampView.setLayoutParams(params);
        // The stamp cannot be tapped until the animation ends.
        stampView.setEnabled(false);

        root.addView(stampView);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.stamp_complete_anim);
        animation.cancel();

        final String finalStampId = stampId;
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                stampAnimating = true;
                stampShowing = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                stampView.setEnabled(true);
                stampFragment.removeStampViews();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        stampView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissal is posted to the main thread. When stampDismissBlocked is true, the
                // stamp stays on screen.
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (stampDismissBlocked) {
                            return;
                        }

                        stampAnimating = false;
                        stampShowing = false;

                        root.removeView(stampView);
                        root.removeView(overlay);

                        // The count is refreshed for the earned stamp type, or for the user's rank
                        // when there is no stamp.
                        if (hasStamp) {
                            stampFragment.restoreCountView();
                            stampFragment.refreshStampsForType(true, finalStampId);
                        } else {
                            stampFragment.restoreCountView();
                            stampFragment.refreshStampsForType(true, userInfo.getRank());
                        }
                    }
                });
            }
        });

        stampView.startAnimation(animation);
    }

    private void showMyBikeLoginError(boolean isSuccess, String code, String message) {
        if (isSuccess) {
            String displayMessage;
            switch (code) {
                case "111":
                case "121":
                case "123":
                case "124":
                    // The server message is used unless it is empty or the literal text "null".
                    // Every other case falls back to a fixed string.
                    displayMessage = (message.isEmpty() || message.equals("null")) ?
                            resources.getString(R.string.mybike_login_error_message_for_other_code_999) : message;
                    myBikeLoginFragment.showErrorMessage(displayMessage, true);
                    break;
                case "122":
                    displayMessage = resources.getString(R.string.mybike_login_error_message_for_login_failed_with_code_122);
                    myBikeLoginFragment.showErrorMessage(displayMessage, true);
                    break;
                default:
                    displayMessage = resources.getString(R.string.mybike_login_error_message_for_other_code_999);
                    myBikeLoginFragment.showErrorMessage(displayMessage, true);
                    break;
            }
        } else {
            // A failed request always shows the server message, whatever the code.
            switch (code) {
                case "111":
                case "121":
                    showLoginErrorDialog(message);
                    break;
                default:
                    showLoginErrorDialog(message);
                    break;
            }
        }
    }

    private boolean isFragmentShown(String tag, Fragment fragment) {
        Fragment current;
        if (fragment == null) {
            return false;
        }
        // This looks up the fragment by tag and compares its class with the class of the given
        // fragment.
        current = fragmentManager.a(tag);
        if (current == null) {
            return false;
        } else if (!current.isVisible()) {
            // When the tagged fragment exists but is hidden behind the web content, the back stack
            // is popped to it and it counts as shown.
            if (contentFragment != null && contentFragment.isVisible()) {
                getSupportFragmentManager().a(tag, 0);
                return true;
            }
            return false;
        } else if (current.getClass().equals(fragment.getClass())) {
            return true;
        } else {
            return false;
        }
    }

    private boolean handleNavigationItem(NavigationButton item, String tag) {
        String targetTag = "fragment_top";
        NavigationButton.NavigationType navigationType = item.navigationType;
        // Only footer and drawer items are checked; every other type moves at once.
        if (navigationType != NavigationButton.NavigationType.NAVIGATION_FOOTER && navigationType != NavigationButton.NavigationType.NAVIGATION_DRAWER) {
            return true;
        }

        List<Fragment> fragmentList = fragmentManager.e();
        for (Fragment currentFragment : fragmentList) {
            if (currentFragment != null && currentFragment.isVisible()) {
                String currentTag = currentFragment.getTag();
                // The navigation and footer fragments are always visible, so they are skipped.
                if (currentTag.equals("fragment_navigation") || currentTag.equals("fragment_footer")) {
                    continue;
                }
                // If the target screen is already visible, nothing moves and false is returned.
                if (currentTag.equals(item.moveTarget.name())) {
                    clearBackFlag();
                    return false;
                }
                if (currentTag.equals(tag)) {
                    clearBackFlag();
                    return false;
                }
                // For any other screen, the back stack is popped to the top screen before the
                // move. Only the first visible content fragment is checked.
                if (!currentTag.equals(targetTag)) {
                    getSupportFragmentManager().a(targetTag, 0);
                }
                return true;
            }
        }
        return true;
    }
}
