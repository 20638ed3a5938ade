package jp.gartador.bacchus;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.DemoShopRecord;
import jp.gartador.bacchus.model.MemberInfo2;
import jp.gartador.bacchus.model.ShopAppList;
import jp.gartador.bacchus.model.ShopRecord;
import jp.gartador.bacchus.fragment.BeaconDialogFragment;
import jp.gartador.bacchus.fragment.FooterFragment;
import jp.gartador.bacchus.fragment.NavigationFragment;
import jp.gartador.bacchus.fragment.TopFragment;
import jp.gartador.bacchus.fragment.registration.RegistrationTopFragment;
import jp.gartador.bacchus.storage.SessionPrefs;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class RootActivityImpl extends FragmentActivity implements SensorEventListener,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    jp.gartador.bacchus.beacon.BeaconScanner.BeaconListener,
    jp.gartador.bacchus.common.util.FragmentHelper.FragmentCallback,
    BeaconDialogFragment.DismissListener,
    jp.gartador.bacchus.network.api.ResponseHandler.ResponseListener,
    jp.gartador.bacchus.network.api.ApiRequest.Callback {

    public static MemberInfo2 userInfo;
    public static int timeoutMillis = 30 * 1000;
    public boolean dialogShowing;
    public boolean downloadInProgress;
    public boolean appIdFromIntent;
    public jp.gartador.bacchus.fragment.registration.RegistrationCallback dataFragment;
    public jp.gartador.bacchus.fragment.appsearch.MyListShopFragment myListShopFragment;
    public jp.gartador.bacchus.fragment.appsearch2.MyListShopFragment cartFragment;
    public jp.gartador.bacchus.fragment.appsearch2.AppSearchDetailFragment appSearchDetailFragment;
    public jp.gartador.bacchus.fragment.applecar.AppleCarTopFragment appleCarTopFragment;
    public jp.gartador.bacchus.fragment.appsearch.AppSearchFragment appSearchOmiseFragment2;
    public jp.gartador.bacchus.fragment.appsearch2.AppSearchOmiseFragment appSearchWagamachiFragment;
    public NavigationFragment bottomMenuFragment;
    public FooterFragment mainFragment;
    public jp.gartador.bacchus.fragment.membercard.RoadServiceMapFragment addressForm;
    public jp.gartador.bacchus.fragment.shopdetails.OmiseSearchTopFragment omiseSearchFragment;
    public boolean busyFlag;
    String pushNewsId;
    String pushCouponId;
    String pushTicketId;
    String pushTimelineId;
    List<ShopAppList> beaconList;
    public String appId;
    List<DemoShopRecord> cachedDetails;
    List<ShopRecord> bannerList;
    private BeaconDialogFragment adDialog;
    private Context appContext;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private RegistrationTopFragment registrationTopFragment;
    private TopFragment drawerFragment;
    public boolean isBusy;
    public jp.gartador.bacchus.common.imagecache.FileBitmapStore dataStore;
    public DrawerLayout drawerLayout;
    public jp.gartador.bacchus.common.custom_layout.SlideMenuLayout customLayout;
    public int currentFragmentIndex;
    final public String logTag;
    private String installTag;
    public boolean firstLaunch;
    public final int requestCodeCamera;
    public final int defaultIntValue;
    public boolean usingOnTouchEvent;
    public float touchStartY;
    public boolean debugLogEnabled;
    public final boolean debugMode;
    public boolean dataLoaded;
    public boolean analyticsOptOut;
    boolean favoriteVisible;
    private boolean beaconReady;
    public boolean registrationOptional;
    public int shopCount;
    public boolean singleShopMode;
    public boolean skipShopList;
    public boolean footerInsideMenu;
    public boolean appSearchMode;
    public boolean wagamachiMode;
    public boolean omiseSearchMode;
    public boolean appleCarMode;
    public boolean omiseSearchAltMode;
    public boolean databaseChecked;


    private class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url,
                                 String message, final JsResult result) {
            // The WebView is hidden on every alert, even when there is no message. Returning true
            // marks the alert as handled, so no default dialog appears.
            webView.setVisibility(View.INVISIBLE);
            if (message == null || message.length() == 0) {
                return true;
            }
            introduceFragment.showAlert(message);
            return true;
        }
    }

    private class PageWebViewClient extends WebViewClient {
        private ProgressDialog progressDialog;

        public PageWebViewClient() {
            super();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Twitterの認可ページはlinkUrlに差し替える
            if ((linkUrl != null) && (url.equals("https://twitter.com/oauth/authorize"))) {
                url = linkUrl;
            }
            // Every navigation is loaded inside this WebView and is never handed to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The dialog is created once per client and then reused for every later page.
            if (progressDialog == null) {
                String message = resources.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(message);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            progressDialog.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // After each page finishes, the text of the first "code" element is raised as a
            // JavaScript alert. JsAlertChromeClient receives that alert and passes it to the
            // screen.
            progressDialog.hide();
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }
    }

    // 共通Zipファイル展開処理
    public class ZipExtractTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // The archive is read from zipDir and unpacked into appDataDir, which are two separate
            // locations.
            String path = zipDir + "/common.zip";
            String outputDir = appDataDir;
            String password = AppConfig.getInstance().getZipPassword();

            // Zip and I/O failures are swallowed and doInBackground still returns null.
            // onPostExecute therefore always runs, and the next step is decided only by
            // downloadRetryCount.
            try {
                ZipFile zipFile = new ZipFile(path);
                // The password is set only for an encrypted archive. A plain archive is extracted
                // without one.
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword(password);
                }
                List headers = zipFile.getFileHeaders();
                if (headers != null) {
                    for (Object entry : headers) {
                        FileHeader header = (FileHeader) entry;
                        // Entries whose resolved path falls outside outputDir are skipped without
                        // any message, and extraction goes on with the next entry.
                        if (isInsideDir(outputDir, header.getFileName())) {
                            zipFile.extractFile(header, outputDir);
                        }
                    }
                }
            } catch (ZipException e) {
                // No need to display exception message.
            } catch (IOException e) {
                // No need to display exception message.
            }
            return null;
        }

        /**
         * Both paths are made canonical so that ".." and symbolic links are resolved before the
         * compare. The separator is appended so that a sibling with the same prefix does not count
         * as inside. With base "/data/app", entry "x/y.png" resolves to "/data/app/x/y.png" and is
         * accepted. Entry "../app2/y.png" resolves to "/data/app2/y.png" and is rejected, even
         * though it starts with "/data/app". An entry that resolves to the base itself is
         * accepted.
         */
        private boolean isInsideDir(String baseDir, String entryName) throws IOException {
            String basePath = new File(baseDir).getCanonicalPath();
            String entryPath = new File(baseDir, entryName).getCanonicalPath();
            return entryPath.equals(basePath) || entryPath.startsWith(basePath + File.separator);
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // リトライ回数を超えた場合はエラーダイアログを表示する
            if (downloadRetryCount > 3) {
                showNetworkErrorDialog();
            } else {
                TemplateUnzipTask task = new TemplateUnzipTask();
                task.execute(new String[0]);
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    private void initScreen() {

        // The work is posted to the main looper so that every fragment transaction and view change
        // happens on the UI thread. The Runnable runs only after initScreen has returned.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {

            // Any exception inside the Runnable is caught and dropped. A failure part way through
            // leaves the screens built up to that point, and onScreenInitialized is not called.
            try {
                setupDrawer();
                updateLocation();
                // Every add is guarded by a tag lookup, so running this again does not stack
                // duplicate navigation, footer or top fragments.
                if (fragmentManager.findFragmentByTag("fragment_navigation") == null) {
                    fragmentTransaction = fragmentManager.a();
                    bottomMenuFragment = new NavigationFragment();
                    bottomMenuFragment.setRootActivity(RootActivityImpl.this);
                    fragmentTransaction.a(R.id.header, bottomMenuFragment, "fragment_navigation");
                    fragmentTransaction.a("fragment_navigation");
                    fragmentTransaction.b();
                }
                if (fragmentManager.findFragmentByTag("fragment_footer") == null) {
                    fragmentTransaction = fragmentManager.a();
                    mainFragment = new FooterFragment();
                    // The footer goes into a different container depending on footerInsideMenu.
                    // Both branches use the same tag, so only one footer can exist.
                    if (footerInsideMenu) {
                        mainFragment.setRootActivity(RootActivityImpl.this);
                        fragmentTransaction.a(R.id.footer_inside_menu, mainFragment, "fragment_footer");
                    } else {
                        mainFragment.setRootActivity(RootActivityImpl.this);
                        fragmentTransaction.a(R.id.footer, mainFragment, "fragment_footer");
                    }
                    fragmentTransaction.a("fragment_footer");
                    fragmentTransaction.b();
                }

                Fragment introFragment = fragmentManager.findFragmentByTag("fragment_top");
                if (introFragment == null) {
                    fragmentTransaction = fragmentManager.a();
                    drawerFragment = new TopFragment();
                    drawerFragment.setRootActivity(RootActivityImpl.this);
                    Bundle bundle = new Bundle();
                    NavigationButton navButton;

                    // HOMEメニューのナビゲーションボタン種別をトップ画面に渡す
                    for (int i = 0; i < customLayout.getmSlideMenuContents().size(); i++) {
                        String values = customLayout.getmSlideMenuContents().get(i);
                        if (values.startsWith("HOME,") || values.startsWith("0,")) {
                            navButton = new NavigationButton(RootActivityImpl.this);
                            navButton.configure(values, jp.gartador.bacchus.common.custom_layout.NavigationButton.NavigationType.NAVIGATION_DRAWER, false);
                            bundle.putInt("LEFT_NAVIGATION", navButton.leftButtonType.getValue());
                            bundle.putInt("RIGHT_NAVIGATION", navButton.rightButtonType.getValue());
                            drawerFragment.setArguments(bundle);
                            break;
                        }
                    }
                    fragmentTransaction.a(R.id.container, drawerFragment, "fragment_top");
                    fragmentTransaction.a("fragment_top");
                    fragmentTransaction.b();
                }

                // プッシュ通知によるポップアップ画面表示待ち
                if (SessionPrefs.getInstance(appContext).isOpenPop(appId)) {
                    SessionPrefs.getInstance(appContext).setOpenPop(appId, false);
                    String proximityUuid = SessionPrefs.getInstance(appContext).getBeaconUuid(appId);
                    String major = SessionPrefs.getInstance(appContext).getBeaconMajor(appId);
                    adDialog = null;
                    showDialogAd(proximityUuid, major, "1");
                }

                // プッシュ通知による詳細画面表示
                if (SessionPrefs.getInstance(appContext).isStartActivitySuccess()) {
                    SessionPrefs.getInstance(getApplicationContext()).setStartActivitySuccess(false);
                    pushNewsId = SessionPrefs.getInstance(appContext).getNewsId(appId);
                    pushCouponId = SessionPrefs.getInstance(appContext).getCouponId(appId);
                    pushTicketId = SessionPrefs.getInstance(appContext).getTicketId(appId);
                    pushTimelineId = SessionPrefs.getInstance(appContext).getTimelineId(appId);

                    // Missing ids are stored as the literal text "null". Any other value, an empty
                    // string included, counts as present. Only one screen is opened, in this
                    // priority: news, then coupon, then ticket, then timeline.
                    if (!pushNewsId.equals("null")) {
                        showMessage("PUSH_NOTIFICATION_NEWS_REQUEST", (String) null);
                    } else if (!pushCouponId.equals("null")) {
                        showMessage("PUSH_NOTIFICATION_COUPON_REQUEST", (String) null);
                    } else if (!pushTicketId.equals("null")) {
                        showMessage("PUSH_NOTIFICATION_TICKET_REQUEST", (String) null);
                    } else if (!pushTimelineId.equals("null")) {
                        showMessage("PUSH_NOTIFICATION_TIMELINE_REQUEST", (String) null);
                    }
                }

                // The preferences file is kept per app, and its name is the configured key plus
                // "_" plus appId.
                String prefKey = AppConfig.getInstance().getPrefKey() + "_" + appId;
                final SharedPreferences prefs = getSharedPreferences(prefKey, Context.MODE_PRIVATE);
                installTag = prefs.getString("INSTALL_TAG_" + appId, "");
                boolean loggedIn = false;

                // A user counts as logged in exactly when the stored user id is non-empty.
                if (!SessionPrefs.getInstance(appContext).getUserId(appId).equals("")) { // ログイン済みかを確認
                    loggedIn = true;
                }

                // インストール完了前かつ未ログインの場合
                if (!installTag.equals("INSTALL_END") && !loggedIn) {
                    // The footer is hidden on this path, and that hide is committed in its own
                    // transaction.
                    getSupportFragmentManager().a().b(mainFragment).b();
                    SharedPreferences.Editor editor = prefs.edit();
                    // The key removed here is "INSTALL_TAG" with no appId suffix. It is not the
                    // suffixed key read above.
                    editor.remove("INSTALL_TAG");
                    editor.apply();

                    // A single transaction is shared by all of the branches below, and each branch
                    // commits it at most once.
                    fragmentTransaction = fragmentManager.a();
                    if (!registrationOptional) {
                        if (fragmentManager.findFragmentByTag("fragment_registration") == null) {
                            registrationTopFragment = new RegistrationTopFragment();
                            registrationTopFragment.setRootActivity(RootActivityImpl.this);
                            fragmentTransaction.b(R.id.container, registrationTopFragment, "fragment_registration");
                            fragmentTransaction.a("fragment_registration");
                            fragmentTransaction.b();
                        }
                    } else if (!dataLoaded) {
                        // 表示モードに応じた店舗数を取得する
                        if (!omiseSearchMode && !omiseSearchAltMode && !databaseChecked) {
                            if (appleCarMode) {
                                if (bannerList != null) {
                                    shopCount = bannerList.size();
                                }
                            } else if (beaconList != null) {
                                shopCount = beaconList.size();
                            }
                        } else if (cachedDetails != null) {
                            shopCount = cachedDetails.size();
                        }
                        // 複数店舗の場合は店舗一覧画面を表示する
                        if (shopCount > 1) {
                            if (appSearchMode) {
                                if (fragmentManager.findFragmentByTag("fragment_my_list_shop") == null) {
                                    myListShopFragment = new jp.gartador.bacchus.fragment.appsearch.MyListShopFragment();
                                    myListShopFragment.setRootActivity(RootActivityImpl.this);
                                    fragmentTransaction.b(R.id.container, myListShopFragment, "fragment_my_list_shop");
                                    fragmentTransaction.a("fragment_my_list_shop");
                                    fragmentTransaction.b();
                                }
                            } else if (wagamachiMode) {
                                if (fragmentManager.findFragmentByTag("fragment_my_list_shop_wagamachi") == null) {
                                    cartFragment = new jp.gartador.bacchus.fragment.appsearch2.MyListShopFragment();
                                    cartFragment.setRootActivity(RootActivityImpl.this);
                                    fragmentTransaction.b(R.id.container, cartFragment, "fragment_my_list_shop_wagamachi");
                                    fragmentTransaction.a("fragment_my_list_shop_wagamachi");
                                    fragmentTransaction.b();
                                }
                            } else if (!omiseSearchMode && !omiseSearchAltMode && !databaseChecked) {
                                // If appleCarMode is off on this path, no screen is added and the
                                // transaction is left uncommitted.
                                if (appleCarMode && fragmentManager.findFragmentByTag("fragment_apple_car_top") == null) {
                                    appleCarTopFragment = new jp.gartador.bacchus.fragment.applecar.AppleCarTopFragment();
                                    appleCarTopFragment.setRootActivity(RootActivityImpl.this);
                                    fragmentTransaction.b(R.id.container, appleCarTopFragment, "fragment_apple_car_top");
                                    fragmentTransaction.a("fragment_apple_car_top");
                                    fragmentTransaction.b();
                                }
                            } else if (fragmentManager.findFragmentByTag("fragment_omise_search_top") == null) {
                                // databaseChecked chooses the navbar search fragment. Both choices
                                // use the same tag, so only one of them can be present.
                                if (databaseChecked) {
                                    omiseSearchFragment = new jp.gartador.bacchus.fragment.navbar.OmiseSearchFragment();
                                } else {
                                    omiseSearchFragment = new jp.gartador.bacchus.fragment.shopdetails.OmiseSearchTopFragment();
                                }
                                omiseSearchFragment.setRootActivity(RootActivityImpl.this);
                                fragmentTransaction.b(R.id.container, omiseSearchFragment, "fragment_omise_search_top");
                                fragmentTransaction.a("fragment_omise_search_top");
                                fragmentTransaction.b();
                            }
                        // 1店舗のみの場合は検索画面を表示する
                        } else {
                            // singleShopMode is set even when the shop count is 0.
                            singleShopMode = true;
                            if (appSearchMode) {
                                if (fragmentManager.findFragmentByTag("fragment_app_search_omise") == null) {
                                    appSearchOmiseFragment2 = new jp.gartador.bacchus.fragment.appsearch.AppSearchFragment();
                                    appSearchOmiseFragment2.setRootActivity(RootActivityImpl.this);
                                    fragmentTransaction.b(R.id.container, appSearchOmiseFragment2, "fragment_app_search_omise");
                                    fragmentTransaction.a("fragment_app_search_omise");
                                    fragmentTransaction.b();
                                }
                            } else if (wagamachiMode) {
                                if (fragmentManager.findFragmentByTag("fragment_app_search_wagamachi") == null) {
                                    appSearchWagamachiFragment = new jp.gartador.bacchus.fragment.appsearch2.AppSearchOmiseFragment();
                                    appSearchWagamachiFragment.setRootActivity(RootActivityImpl.this);
                                    fragmentTransaction.b(R.id.container, appSearchWagamachiFragment, "fragment_app_search_wagamachi");
                                    fragmentTransaction.a("fragment_app_search_wagamachi");
                                    fragmentTransaction.b();
                                }
                            } else if (!omiseSearchMode && !(omiseSearchAltMode | databaseChecked)) {
                                if (appleCarMode && fragmentManager.findFragmentByTag("fragment_apple_car_top") == null) {
                                    appleCarTopFragment = new jp.gartador.bacchus.fragment.applecar.AppleCarTopFragment();
                                    appleCarTopFragment.setRootActivity(RootActivityImpl.this);
                                    fragmentTransaction.b(R.id.container, appleCarTopFragment, "fragment_apple_car_top");
                                    fragmentTransaction.a("fragment_apple_car_top");
                                    fragmentTransaction.b();
                                }
                            } else if (fragmentManager.findFragmentByTag("fragment_omise_search_top") == null) {
                                if (databaseChecked) {
                                    omiseSearchFragment = new jp.gartador.bacchus.fragment.navbar.OmiseSearchFragment();
                                } else {
                                    omiseSearchFragment = new jp.gartador.bacchus.fragment.shopdetails.OmiseSearchTopFragment();
                                }
                                omiseSearchFragment.setRootActivity(RootActivityImpl.this);
                                fragmentTransaction.b(R.id.container, omiseSearchFragment, "fragment_omise_search_top");
                                fragmentTransaction.a("fragment_omise_search_top");
                                fragmentTransaction.b();
                            }
                        }
                    } else if (fragmentManager.findFragmentByTag("fragment_registration") == null) {
                        registrationTopFragment = new RegistrationTopFragment();
                        registrationTopFragment.setRootActivity(RootActivityImpl.this);
                        fragmentTransaction.b(R.id.container, registrationTopFragment, "fragment_registration");
                        fragmentTransaction.a("fragment_registration");
                        fragmentTransaction.b();
                    }
                } else if (userInfo.getMemberId().equals("")) {
                    String title = getString(R.string.dialog_error_title);
                    String message = getString(R.string.dialog_error_get_data);
                    String buttonText = getString(R.string.dialog_button_close);
                    showErrorDialog(title, message, buttonText);
                } else {
                    // The cachedDetails count is taken first. It is overwritten by the banner or
                    // beacon count whenever that list is non-null, so the later list wins.
                    if ((omiseSearchMode || omiseSearchAltMode || databaseChecked) && cachedDetails != null) {
                        shopCount = cachedDetails.size();
                    }
                    if (appleCarMode) {
                        if (bannerList != null) {
                            shopCount = bannerList.size();
                        }
                    } else if (beaconList != null) {
                        shopCount = beaconList.size();
                    }
                    // The main screen is prepared only once, before any shop list is shown.
                    // afterMainScreenShown follows whether or not a list was added.
                    if (!dataLoaded) {
                        prepareMainScreen();
                        // skipShopList suppresses the shop list even when there is more than one
                        // shop.
                        if (!skipShopList && shopCount > 1) {
                            if (appSearchMode) {
                                if (fragmentManager.findFragmentByTag("fragment_my_list_shop") == null) {
                                    myListShopFragment = new jp.gartador.bacchus.fragment.appsearch.MyListShopFragment();
                                    myListShopFragment.setRootActivity(RootActivityImpl.this);
                                    fragmentTransaction.b(R.id.container, myListShopFragment, "fragment_my_list_shop");
                                    fragmentTransaction.a("fragment_my_list_shop");
                                    fragmentTransaction.b();
                                }
                            } else if (wagamachiMode) {
                                if (fragmentManager.findFragmentByTag("fragment_my_list_shop_wagamachi") == null) {
                                    cartFragment = new jp.gartador.bacchus.fragment.appsearch2.MyListShopFragment();
                                    cartFragment.setRootActivity(RootActivityImpl.this);
                                    fragmentTransaction.b(R.id.container, cartFragment, "fragment_my_list_shop_wagamachi");
                                    fragmentTransaction.a("fragment_my_list_shop_wagamachi");
                                    fragmentTransaction.b();
                                }
                            } else if (!omiseSearchMode && !omiseSearchAltMode && !databaseChecked) {
                                if (appleCarMode && fragmentManager.findFragmentByTag("fragment_apple_car_top") == null) {
                                    appleCarTopFragment = new jp.gartador.bacchus.fragment.applecar.AppleCarTopFragment();
                                    appleCarTopFragment.setRootActivity(RootActivityImpl.this);
                                    fragmentTransaction.b(R.id.container, appleCarTopFragment, "fragment_apple_car_top");
                                    fragmentTransaction.a("fragment_apple_car_top");
                                    fragmentTransaction.b();
                                }
                            } else if (fragmentManager.findFragmentByTag("fragment_omise_search_top") == null) {
                                if (databaseChecked) {
                                    omiseSearchFragment = new jp.gartador.bacchus.fragment.navbar.OmiseSearchFragment();
                                } else {
                                    omiseSearchFragment = new jp.gartador.bacchus.fragment.shopdetails.OmiseSearchTopFragment();
                                }
                                omiseSearchFragment.setRootActivity(RootActivityImpl.this);
                                fragmentTransaction.b(R.id.container, omiseSearchFragment, "fragment_omise_search_top");
                                fragmentTransaction.a("fragment_omise_search_top");
                                fragmentTransaction.b();
                            }
                        }
                        afterMainScreenShown();
                    }
                }
                // This is reached on every path that completes without an exception, including the
                // error-dialog path.
                onScreenInitialized();
            } catch (Exception ex) {

            }
            }
        };

        mainHandler.post(myRunnable);

        // This flag is set before the posted Runnable has run, so beaconReady can be true while
        // the screens are still being built.
        beaconReady = true;
    }

}
