package jp.gartador.bacchus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.common.api.GoogleApiClient;
import jp.gartador.bacchus.beacon.BeaconCallbacks;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.imagecache.FileBitmapStore;
import jp.gartador.bacchus.common.method.CipherUtil;
import jp.gartador.bacchus.fragment.BeaconDialogFragment;
import jp.gartador.bacchus.fragment.FooterFragment;
import jp.gartador.bacchus.fragment.KuruFragment;
import jp.gartador.bacchus.fragment.MemberAttributeFragment;
import jp.gartador.bacchus.fragment.MemberFragment;
import jp.gartador.bacchus.fragment.SettingFragment;
import jp.gartador.bacchus.fragment.StampFragment;
import jp.gartador.bacchus.fragment.TopFragment;
import jp.gartador.bacchus.fragment.membercard.CartFragment;
import jp.gartador.bacchus.fragment.membercard.ListMemberCardFragment;
import jp.gartador.bacchus.fragment.membercard.MemberCardMenuFragment;
import jp.gartador.bacchus.fragment.membercard.MemberLoginFragment;
import jp.gartador.bacchus.fragment.membercard.RoadServiceInputFragment;
import jp.gartador.bacchus.fragment.membercard.RoadServiceMapFragment;
import jp.gartador.bacchus.fragment.mycar.CarListFragment;
import jp.gartador.bacchus.fragment.mycar.MyCarDataFragment;
import jp.gartador.bacchus.fragment.shopdetails.OmiseSearchTopFragment;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.AppSettings;
import jp.gartador.bacchus.model.CartItem;
import jp.gartador.bacchus.model.CouponDataList;
import jp.gartador.bacchus.model.DataHolder;
import jp.gartador.bacchus.model.DialogAdManager;
import jp.gartador.bacchus.model.MemberInfo;
import jp.gartador.bacchus.model.MemberInfo2;
import jp.gartador.bacchus.model.NewsList;
import jp.gartador.bacchus.model.PointInfo2;
import jp.gartador.bacchus.model.PointStore;
import jp.gartador.bacchus.model.ReserveInfo;
import jp.gartador.bacchus.model.ShopCategory;
import jp.gartador.bacchus.model.ShopInfoData;
import jp.gartador.bacchus.model.ShopListData;
import jp.gartador.bacchus.model.StampCardData;
import jp.gartador.bacchus.model.StateStore;
import jp.gartador.bacchus.model.ThemeData;
import jp.gartador.bacchus.model.TimelineList;
import jp.gartador.bacchus.network.api.ApiRequest;
import jp.gartador.bacchus.network.api.AppVersionChecker;
import jp.gartador.bacchus.network.api.NetworkClient;

public class RootActivityImpl extends FragmentActivity implements

    SensorEventListener,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    BeaconCallbacks.BeaconListener,
    AbstractCommonFragment.FragmentCallback,
    BeaconDialogFragment.DismissListener,
    NetworkClient.ResponseListener,
    ApiRequest.Callback

{

	public final String logTag = this.getClass().getSimpleName() ;

	Resources resources;

	public String deviceId ;
	public String appId ;
	public boolean isActive ;

	public NetworkClient apiRequester;
	public int currentPage ;

	public static AppSettings appSettings = null;
	public static TimelineList timelineList = null;
	public static StateStore stateStore = new StateStore();
	public static ThemeData themeData = new ThemeData();
	public static MemberInfo2 userInfo = null;
	public static MemberInfo2 registeredUserData = null;
	public static StampCardData stampCardData = new StampCardData();
	public static ReserveInfo reserveInfo = new ReserveInfo();
	public static ShopInfoData shopInfoData = new ShopInfoData();
	public static ShopCategory shopCategory = new ShopCategory();
	public static ShopListData shopListData = new ShopListData();
	public static CartItem cartItem = new CartItem();

	private Vibrator vibrator ;
	public MediaPlayer adSoundPlayer ;
	public MediaPlayer alertPlayer ;

	private AlertDialog updateDialog;
	private Context appContext ;
	private FragmentManager fragmentManager ;
	public int currentFragmentIndex;

	public  FooterFragment mainFragment;
	public SettingFragment settingFragment;

	private TopFragment drawerFragment;
	public DrawerLayout drawerLayout;

	private MemberAttributeFragment memberAttributeFragment;
	private MemberAttributeFragment preloadedAttributeFragment;
	private StampFragment stampFragment;
	public  OmiseSearchTopFragment omiseSearchFragment;

	public KuruFragment kuruFragment;

	public CarListFragment carListFragment;
	public MyCarDataFragment myCarDataFragment;

	private AppVersionChecker appVersionInfo ;

	public int retryCount ;

	public static NewsList newsList = new NewsList();
	public FileBitmapStore dataStore ;

	public CookieManager cookieManager;

	/**
	 * Timeout in milliseconds: 30 * 1000 = 30 seconds.
	 */
	public static int timeoutMillis = 30*1000;

	boolean statusFlag = false;

	public static CouponDataList couponDataList = new CouponDataList();

	public static DataHolder dataHolder = new DataHolder();
	public static PointStore pointStore = new PointStore();

	public static DialogAdManager dialogAdManager = new DialogAdManager();
	public boolean dialogShowing;
	public static MemberInfo memberInfo = new MemberInfo();
	public static PointInfo2 pointInfo2 = new PointInfo2();
	private String installTag ;
	private static String deviceResolution;
	public float touchStartX;
	public float touchStartY;

	public MemberCardMenuFragment couponFragment;
	public CartFragment cartFragment;
	public RoadServiceMapFragment addressForm;
	public RoadServiceInputFragment contactInfoForm;

	public MemberLoginFragment loginFragment;
	public ListMemberCardFragment bookmarkFragment;

	public MemberFragment memberFragment;

	private float displayHeight;
	private float widthScale;
	private float barHeight;
	private float widthRatio;
	private float baseScale;

	int backStackDepth;
	
	private boolean pendingFlag ;
	boolean pendingRefresh ;

	private boolean initFlag;
	public String currentUrl;

	private WebView webView ;
	public AlertDialog errorDialog ;
	public String lastTitle ;

	private class JsAlertChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			RootActivityImpl.this.webView.setVisibility( View.INVISIBLE );
			if ( message != null && message.length() != 0 ) {
                introduceFragment.showMessage(message) ;
			}
			return true;
		}
		
	}

	private class PageWebViewClient extends WebViewClient {

		private ProgressDialog progressDialog ;

		public PageWebViewClient() {}

		/**
		 * Once a page loads, its first <code> element's text is sent to the page through alert(),
		 * and onJsAlert picks it up.
		 */
		@Override
		public void onPageFinished(WebView webView, String url) {
			progressDialog.hide();
			webView.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
		}

		@Override
		public void onPageStarted(WebView webView, String url, Bitmap favicon) {

			// The progress dialog is created lazily on the first page start and reused for every
			// page after it.
			if ( progressDialog == null ) {
				String message = resources.getString( R.string.dialog_load_message );

				progressDialog = new ProgressDialog( webView.getContext() );
				progressDialog.setMessage( message );
				progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
			}

			progressDialog.show();

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			if ( linkUrl != null && url.equals( "https://twitter.com/oauth/authorize" ) ) {
				url = linkUrl ;
			}
			webView.loadUrl(url);
			return true;
		}
	}

	/**
	 * Only drops the references, and leaves the fragment manager untouched.
	 */
	private void releaseFragments() {
		if ( mainFragment != null ) {
			mainFragment = null;
		}
		if ( settingFragment != null ) {
			settingFragment = null;
		}
		if ( drawerFragment != null ) {
			drawerFragment = null;
		}
		if ( memberAttributeFragment != null ) {
			memberAttributeFragment = null;
		}
		if ( preloadedAttributeFragment != null ) {
			preloadedAttributeFragment = null;
		}
		if ( loginFragment != null ) {
			loginFragment = null;
		}
		if ( stampFragment != null ) {
			stampFragment = null;
		}
		if ( kuruFragment != null ) {
			kuruFragment = null;
		}
	}

	/**
	 * Only one update check runs while the update dialog is on screen, because the guard returns
	 * early.
	 */
	private void showUpdateCheck() {

		if ( updateDialog != null && updateDialog.isShowing() ) {
			return ;
		}
		appVersionInfo = new AppVersionChecker( RootActivityImpl.this );
		appVersionInfo.setCallback( new AppVersionChecker.VersionCallback() {
			
			@Override
			public void onResult(int resultCode) {
                // 最新版である場合
                if ( resultCode == 0 ) {

                    initLanguage() ;

                }
                // アップデートが必要な場合
                else if ( resultCode == 1 ) {
                    // アップデート要求ダイアログを表示
                    new Handler().post ( new Runnable(){
                        @Override
                        public void run(){

                            String title = resources.getString( R.string.dialog_update_title );
                            String message = resources.getString( R.string.dialog_app_version_error );
                            String pbText = resources.getString( R.string.dialog_button_exit );
                            String nbText = resources.getString( R.string.dialog_button_googlestore );

                            // Any earlier update dialog is dismissed before a new one is built, so
                            // at most one is shown.
                            if ( updateDialog != null && updateDialog.isShowing() ) {
                                updateDialog.dismiss() ;
                            }
                            updateDialog = new AlertDialog.Builder( RootActivityImpl.this )
                                    .setTitle( title )
                                    .setMessage( message )
                                    .setNegativeButton(
                                            nbText,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Uri uri = Uri
                                                            .parse("https://play.google.com/store/apps/details?id=" + getPackageName());
                                                    Intent i = new Intent(
                                                            Intent.ACTION_VIEW, uri);
                                                    startActivity(i);
                                                    dialog.dismiss();
                                                    // Clearing the reference lets a later check show the
                                                    // dialog again.
                                                    updateDialog = null;
                                                }
                                            }
                                    )
                                    .setPositiveButton(
                                            pbText,
                                            new DialogInterface.OnClickListener(){
                                                @Override
                                                public void onClick(DialogInterface d,int w) {
                                                    // The exit button closes this activity without going
                                                    // to the store.
                                                    finish() ;
                                                }
                                            }
                                    )
                                    .show();
                            // The dialog cannot be cancelled, so the user must either open the
                            // store or exit.
                            updateDialog.setCancelable(false);
                        }
                    });
                }
                // 通信エラーの場合
                else {
                    String eeTitle = resources.getString(R.string.dialog_error_title);
                    String eeMessage = resources.getString(R.string.dialog_error_get_data);
                    String eeNText = resources.getString(R.string.dialog_button_close);
                    showAlertDialog(eeTitle, eeMessage, eeNText);
                }
            }
		});
		appVersionInfo.checkVersion(this);
		
	}

	private void initParts(){
		initFlag = false ;
		appContext = this;
		resources = appContext.getResources();
		fragmentManager = getSupportFragmentManager();
		Display display = (( WindowManager ) getApplicationContext()
				.getSystemService( WINDOW_SERVICE ) )
				.getDefaultDisplay();

		Point size = new Point();
		display.getSize( size );
		// touchStartX holds the screen width in pixels here, and the scale and bar height below
		// are derived from it.
		touchStartX = size.x;
		displayHeight = size.y;

		float density = getResources().getDisplayMetrics().density ;
		Context context = appContext;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int dpi = metrics.densityDpi;
		// xdpi is truncated to an int.
		currentFragmentIndex = ( int )metrics.xdpi;
		int baseWidth = 0;

		// Maps the screen density to a design base width and scale. For density 2.0 that is
		// baseWidth 720 and baseScale 1.0; for 3.0 it is 1080 and 1.5. At density 1.5 or below,
		// touchStartY is left as it was.
		if ( density <= 1.5 ) {

			baseWidth = 540;
			deviceResolution = "hdpi";
			baseScale = 0.75f;

		} else if ( density > 1.5 && density < 2.5 ) {

			baseWidth = 720;
			deviceResolution = "xhdpi";
			baseScale = 1.0f;
			// This is densityDpi relative to the bucket's nominal dpi, so 320 dpi gives 1.0 and
			// 360 dpi gives 1.125.
			touchStartY = (float)dpi/320;

		} else if ( density >= 2.5 && density < 3.5 ) {

			baseWidth = 1080;
			deviceResolution = "xxhdpi";
			baseScale = 1.5f;
			touchStartY = (float)dpi/480;

		} else if ( density >= 3.5 ) {

			baseWidth = 1440;
			deviceResolution = "xxxhdpi";
			baseScale = 2.0f;
			touchStartY = (float)dpi/560;

		}

		// This is the ratio of real width to design width. A 1080 px wide screen on an xxhdpi
		// device gives 1080 / 1080 = 1.0, and on an xhdpi base of 720 it would give 1.5.
		widthScale =  touchStartX / baseWidth;
		// The bar height is 15.3% of the screen width, for example 0.153 * 1080 ≈ 165 px.
		barHeight = 0.153f * touchStartX;
		widthRatio =  touchStartX / baseWidth;
		// Each shared model is created only when it is null, so objects nulled by releaseManagers
		// or releaseAllManagers are rebuilt here, while existing ones and their data are kept.
		if ( apiRequester == null ) {
			apiRequester = new NetworkClient( RootActivityImpl.this );
			apiRequester.setListener( this );
		}
		if ( stateStore == null ) {
			stateStore = new StateStore();
		}

		// stateStore is guaranteed non-null by the check above, so the size can be set
		// unconditionally.
		stateStore.setScreenSize(touchStartX,displayHeight);

		if ( themeData == null ) {
			themeData = new ThemeData();
		}
		if ( appSettings == null ) {
			appSettings = new AppSettings( RootActivityImpl.this );
		}
		if ( userInfo == null ) {
			userInfo = new MemberInfo2( RootActivityImpl.this );
		}
		if ( registeredUserData == null ) {
			registeredUserData = new MemberInfo2( RootActivityImpl.this );
		}
		if ( stampCardData == null ) {
			stampCardData = new StampCardData();
		}
		if ( reserveInfo == null ) {
			reserveInfo = new ReserveInfo();
		}

		if ( timelineList == null ) {
			timelineList = new TimelineList(RootActivityImpl.this);
		}
		
		if ( shopInfoData == null ) {
			shopInfoData = new ShopInfoData();
		}
		if ( shopCategory == null ) {
			shopCategory = new ShopCategory();
		}
		if ( shopListData == null ) {
			shopListData = new ShopListData();
		}
		if ( cartItem == null ) {
			cartItem = new CartItem();
		}
		if ( newsList == null ) {
			newsList = new NewsList();
		}
		if ( couponDataList == null ) {
			couponDataList = new CouponDataList();
		}
		if ( dataHolder == null ) {
			dataHolder = new DataHolder();
		}
		if ( pointStore == null ) {
			pointStore = new PointStore();
		}
		if ( dialogAdManager == null ) {
			dialogAdManager = new DialogAdManager();
		}
		if ( memberInfo == null ) {
			memberInfo = new MemberInfo();
		}
		if ( pointInfo2 == null ) {
			pointInfo2 = new PointInfo2();
		}
		if ( preloadedAttributeFragment == null ) {
			preloadedAttributeFragment = new MemberAttributeFragment();
		}
		if ( loginFragment == null ) {
			loginFragment = new MemberLoginFragment();
		}
		if ( dataStore == null ) {
			dataStore = new FileBitmapStore( RootActivityImpl.this );
		}
		
		// Cookieの有効化
		if ( cookieManager == null ) {
			// CookieSyncManager.createInstance must run before the first CookieManager.getInstance
			// on older platform levels. The null check keeps this to one run per activity
			// instance.
			CookieSyncManager.createInstance( this );
			cookieManager = CookieManager.getInstance();
		}
		adSoundPlayer = MediaPlayer.create( this, R.raw.push_sound );
		alertPlayer = MediaPlayer.create( this, R.raw.shake_sound );
		vibrator = (Vibrator) getSystemService( VIBRATOR_SERVICE );
		// appId must already be set, because it is part of both the preferences file name and the
		// INSTALL_TAG key.
		SharedPreferences spd = getSharedPreferences( AppConfig.getInstance().getPrefKey() + "_" +appId, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = spd.edit() ;
		installTag = spd.getString("INSTALL_TAG_" + appId ,"");
		// Only the exact value "INSTALL_END" turns the flag on. A missing tag reads as "" and
		// turns it off.
		if ( installTag.equals("INSTALL_END") ) {
			dialogShowing = true ;
		} else {
			dialogShowing = false ;
		}
		editor.putBoolean( "FuturePayRegist", dialogShowing );
		// commit() writes synchronously, so the stored flag is already on disk when this method
		// returns.
		editor.commit();
	}

	/**
	 * Full teardown. Unlike releaseManagers, this also clears themeData and appSettings, so
	 * initParts must run again before any shared model is used.
	 */
	private void releaseAllManagers(){

		apiRequester = null;

		if ( themeData != null ) themeData.clearLists();
		themeData = null;
		if ( appSettings != null ) appSettings.resetLists();
		appSettings = null;
		if ( userInfo != null ) userInfo.clear();
		userInfo = null;
		if ( stampCardData != null ) stampCardData.clear();
		stampCardData = null;

		if ( reserveInfo != null ) reserveInfo.clearItems();
		reserveInfo = null;

		if ( timelineList != null ) timelineList.clear();
		timelineList = null;

		if ( shopInfoData != null ) shopInfoData.resetShops();
		shopInfoData = null;

		if ( shopCategory != null ) shopCategory.clearChildren();
		shopCategory = null;
		
		if ( shopListData != null ) shopListData.resetShops();
		shopListData = null;

		if ( cartItem != null ) cartItem.clear();
		cartItem = null;

		if ( newsList != null ) newsList.clear();
		newsList = null;

		if ( couponDataList != null ) couponDataList.clear();
		couponDataList = null;

		// Loading is stopped and the clients are detached before destroy(), so no page or JS
		// callback reaches this activity during or after teardown.
		if ( webView != null ) {
			webView.stopLoading();
			webView.setWebViewClient(null);
			webView.setWebChromeClient(null);
			webView.destroy();
			webView = null;
		}

		FragmentManager fments = getSupportFragmentManager() ;
		int bscount = fments.getBackStackEntryCount();
		// The loop runs once for each back stack entry counted before it starts, and not at all
		// when the stack is empty.
		while(--bscount >= 0){
			fments.b();
		}

		System.gc();

	}

	/**
	 * Same as releaseAllManagers, except that themeData and appSettings are kept.
	 */
	private void releaseManagers(){

		apiRequester = null;

		if ( userInfo != null ) userInfo.clear();
		userInfo = null;

		if ( stampCardData != null ) stampCardData.clear();
		stampCardData = null;

		if ( reserveInfo != null ) reserveInfo.clearItems();
		reserveInfo = null;

		if ( timelineList != null ) timelineList.clear();
		timelineList = null;
		
		if ( shopInfoData != null ) shopInfoData.resetShops();
		shopInfoData = null;
		
		if ( shopCategory != null ) shopCategory.clearChildren();
		shopCategory = null;
		
		if ( shopListData != null ) shopListData.resetShops();
		shopListData = null;
		if ( cartItem != null ) cartItem.clear();
		cartItem = null;
		if ( newsList != null ) newsList.clear();
		newsList = null;
		
		if ( couponDataList != null ) couponDataList.clear();
		couponDataList = null;

		if ( webView != null ) {
			webView.stopLoading();
			webView.setWebViewClient(null);
			webView.setWebChromeClient(null);
			webView.destroy();
			webView = null;
		}
		FragmentManager fments = getSupportFragmentManager();
		int bscount = fments.getBackStackEntryCount();
		while(--bscount >= 0){
			fments.b();
		}

		System.gc();

	}
	
    /**
     * Re-encrypts the stored OAuth token and secret once. CRYPT_TYPE 0 (also the default when the
     * key is absent) marks values still in the old format, and writing 1 at the end keeps this
     * from running again.
     */
    private void migrateTokenEncryption() {
        SharedPreferences spd = getSharedPreferences( AppConfig.getInstance().getPrefKey() + "_" +AppConfig.getInstance().getContainerAppId(), Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = spd.edit() ;
        int cryptType = spd.getInt( "CRYPT_TYPE", 0 );

        // Each stored value is a Base64 encoding of the CipherUtil ciphertext string, so it is
        // Base64-decoded first and then decrypted.
        if ( cryptType == 0 ) { // Base64のもののみ暗号化し直す
            String EncOldToken = null;
            String EncOldTokenSecret = null;

            String DecOldToken = null;
            String DecOldTokenSecret = null;
            //Token(暗号化)
            EncOldToken = spd.getString( "OAUTH_TOKEN", null );
            //Token(復号化)
            if( EncOldToken !=null ){
                // A null from getString means the key was never written, and nothing is decoded
                // for it.
                byte[] bt = Base64.decode( EncOldToken, Base64.DEFAULT);
                String b64str = new String( bt );
                new CipherUtil(getApplicationContext());
                DecOldToken = CipherUtil.decrypt(this, b64str);
            }

            //TokenSecret(暗号化)
            EncOldTokenSecret = spd.getString( "OAUTH_TOKEN_SECRET", null );
            //TokenSecret(復号化)
            if( EncOldTokenSecret !=null ){
                byte[] bt = Base64.decode(EncOldTokenSecret, Base64.DEFAULT);
                String b64str = new String(bt);
                new CipherUtil(getApplicationContext());
                DecOldTokenSecret = CipherUtil.decrypt(this, b64str);
            } else {
                DecOldToken = "";
            }
            // Only values that were actually recovered are written back, so a missing entry stays
            // missing instead of being stored as an encrypted null.
            if( DecOldToken != null ) {
                //Token(暗号化)
                new CipherUtil(getApplicationContext());
                // The new ciphertext gets the same Base64 wrapping as before, so readers keep
                // decoding and then decrypting in that order.
                String EncToken = CipherUtil.encrypt(this, DecOldToken);
                EncToken = Base64.encodeToString( EncToken.getBytes(), Base64.DEFAULT);
                editor.putString( "OAUTH_TOKEN", EncToken );
            }

            if( DecOldTokenSecret != null ){
                //TokenSecret(暗号化)
                new CipherUtil(getApplicationContext());
                String EncTokenSecret = CipherUtil.encrypt(this, DecOldTokenSecret);
                EncTokenSecret = Base64.encodeToString( EncTokenSecret.getBytes(), Base64.DEFAULT);
                editor.putString( "OAUTH_TOKEN_SECRET", EncTokenSecret );
            }
            // The version flag is written in the same editor batch as the tokens, so apply()
            // stores both or neither.
            editor.putInt("CRYPT_TYPE", 1);
            editor.apply();
        }
    }
	
}
