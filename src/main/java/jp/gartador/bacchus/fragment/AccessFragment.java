/*
 * Builds a shop access screen whose content is assembled in code rather than from layout XML.
 * onCreate reads the fragment arguments and picks the shop record to show: `shop` from
 * shopInfoData, or `branch` from shopListData. onCreateView inflates a blank root and starts
 * run(), which waits briefly and then, on the main looper, calls buildSingleInfo or buildMultiInfo
 * depending on `isMultiShop`. Both builders append an optional header image, call and map buttons,
 * an info panel, SNS rows made by SnsRow, a MapView and a branch list to one vertical container.
 * Clicks are turned into events for `listener`. Shared fields carry state between the builders,
 * onMapReady, onImageReady, showCallDialog, onResume and toggleFavorite.
 */
package jp.gartador.bacchus.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.ShopInfoData;
import jp.gartador.bacchus.model.ShopListData;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/*
 *アクセス
 */
public class AccessFragment extends AbstractCommonFragment
        implements OnMapReadyCallback, Runnable, PalletImageManager.ImageCallback {
    /**
     * Set to true only in onCreate, when INFO_ID matches an entry in shopInfoData's shop list.
     * When it is true and no ACCESS_IMG image was chosen, both builders skip the header image and
     * the branch list. onResume also uses it to pick the multi-shop left icon.
     */
    boolean fromList 						= false;
    /**
     * Taken from the INFO_ID argument. -1, or the id of mainActivity.shopInfoData itself, makes
     * onCreate use the app's own shop record. Any other value is searched for among that record's
     * shops.
     */
    int infoId 								= 0;
    /**
     * -1 means no ACCESS_IMG argument, or one outside 1–7. It becomes 1 when ACCESS_IMG is 1–7,
     * and then imagePath names the local image that the builders decode as the header.
     */
    int imageMode							= -1; //Topから起動した場合の画像モード
    /**
     * Taken from the shop_id argument (0 when the key is absent). It is the key used to find the
     * branch record, the favorite state, the reservation flag, the extension buttons and the
     * header image id.
     */
    int shopId 								= 0;

    /**
     * Written by the builders from shop or branch just after the map is requested, and read by
     * onMapReady to place the marker and the camera. Both stay 0.0 until a builder runs.
     */
    public double latitude;
    public double longitude;
    /**
     * Set in buildMultiInfo from the reservation flag of the shopListData entry whose id equals
     * shopId. The loop does not break, so the last matching entry wins. The reserve button is
     * added only when it is true.
     */
    boolean hasReservation;
    /**
     * Read once in onCreate from the favorite-shop-category setting. It chooses buildMultiInfo
     * over buildSingleInfo, chooses the branch lookup and forces the multi-shop left icon in
     * onResume.
     */
    boolean isMultiShop;
    /**
     * Target state for toggleFavorite. The add button sets it to true and the added button sets it
     * to false, each before toggling, and the polling in toggleFavorite reads it to choose which
     * frame to show.
     */
    boolean favoriteRegistered 				= false;
    /**
     * Copied from mainActivity in onCreate. The builders compare it with lineAppId, to swap the
     * map button for the LINE behaviour, and with branchlessAppId, to skip the branch list in
     * single mode.
     */
    String appId 							= "";
    /**
     * Local file path of the ACCESS_IMG header image, built in onCreate. It stays null when
     * imageMode is -1, and the builders decode it only when imageMode is not -1.
     */
    String imagePath;
    /**
     * Filled by buildSingleInfo with the shopInfoData shops whose branch flag equals "0", in list
     * order. The branch rows and their click listeners index into this list.
     */
    ArrayList<ShopInfoData> branches;
    /**
     * Record shown by buildSingleInfo. onCreate leaves it null when infoId is neither -1 nor the
     * own id and no shop in the list has that id.
     */
    ShopInfoData shop;
    /**
     * Record shown by buildMultiInfo. onCreate starts it as an empty ShopListData and replaces it
     * with the last shopListData entry whose id equals shopId, if any.
     */
    ShopListData branch;

    /**
     * Created in onCreateView with this fragment as its callback. Every loadImage call passes an
     * image id as its last argument, and that id returns as imageID in onImageReady.
     */
    PalletImageManager imageLoader;

    /**
     * Inflated once per instance and returned from onCreateView. onDestroy clears and nulls it,
     * and the delayed build in run() checks it for null before touching views.
     */
    RelativeLayout root;
    RootActivityImpl mainActivity;
    Resources resources;
    /**
     * Width in pixels of a line bitmap, used to size branch-name text so the arrow icon still
     * fits. buildSingleInfo overwrites it several times; the last write is the raw width of the
     * dot-line image.
     */
    float lineWidth;

    /**
     * Bordered vertical panel holding the shop title, rule, description, detail rows, SNS table
     * and map. It is rebuilt on every builder pass.
     */
    LinearLayout infoPanel;
    /**
     * Multi-shop panel that holds the favorite add/added buttons and, for reservable shops, the
     * reserve button.
     */
    LinearLayout multiPanel;

    /**
     * Two frames stacked inside favoriteButtons. Only one of addFrame and addedFrame is meant to
     * be visible at a time: the add button when the shop is not a favorite, the added button when
     * it is.
     */
    FrameLayout addFrame;
    FrameLayout addedFrame;
    FrameLayout favoriteButtons;

    /**
     * Map delivered to onMapReady after getMapAsync.
     */
    GoogleMap googleMap;
    /**
     * Bundle handed to MapView.onCreate in both builders.
     */
    Bundle mapState;
    MapView mapView;

    /**
     * Set to true by showCallDialog and cleared only by the dialog's buttons. Because the dialogs
     * are not cancelable, it stays true through a permission prompt, so onResume reopens the call
     * flow.
     */
    private boolean callPending = false;
    /**
     * Built fresh on each call-button click, either as a confirm dialog with the number or as an
     * error dialog, and then shown by showCallDialog. It is non-null whenever callPending is true.
     */
    private AlertDialog dialog = null;
    /**
     * Limits CALL_PHONE permission requests to one per start when no rationale is due. onStart
     * resets it to false.
     */
    private boolean permissionRequested = false;
    /**
     * Screen name reported to trackFirebaseScreen each time onCreateView runs.
     */
    private String screenTitle = "アクセス";
    /**
     * From the is_from_shop argument (default false). In onResume it selects which key string is
     * passed to showNavigationFooter.
     */
    private boolean fromShop = false;

    /**
     * Header image view. It may start empty and be filled later by onImageReady when an image
     * requested with an id arrives.
     */
    ImageView accessImage;
    /**
     * Target for the rounded map bitmap produced in onImageReady, which writes to it only when it
     * is non-null.
     */
    ImageView mapImage;

    //ブランク画面生成、表示
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflates and decorates a new root only on first creation or after onDestroy nulled it.
        // Otherwise the existing root, with its already built children, is returned as is.
        if (savedInstanceState == null || root == null) {
            root = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_access, null);
			// The wood background is decoded from a file under the common-common URL path.
			// `mainActivity` and `resources` come from onCreate, which the fragment lifecycle runs
			// before onCreateView.
			Bitmap bg = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon()+"common/bg_wood.png").getAbsolutePath());
			BitmapDrawable bgDrawable = new BitmapDrawable(resources,bg);

			root.setBackground(bgDrawable);

			// The loader exists only when this branch ran. The builders call
			// imageLoader.loadImage, and they run only from the thread started here, so they
			// always find it set.
			imageLoader = new PalletImageManager(getActivity());
			imageLoader.setCallback(this);

			// The screen is built on a background thread that sleeps and then posts to the main
			// looper. Building happens when there is no saved state or when root has not been
			// built for this instance yet.
			new Thread(this).start();
        }
        // Screen tracking runs on every view creation, including when an existing root is reused.
        if(mainActivity!=null){
            mainActivity.trackFirebaseScreen(screenTitle);
        }
        // Returns the root, which is still empty at this point. Content is appended about 400 ms
        // later, when run() posts the build.
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // `tag` is the source name passed with every listener.logEvent and listener.sendEvent call
        // in this fragment.
        tag = "AccessFragment";
        mainActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        isMultiShop = mainActivity.appSettings.isFavoriteShopCategoryEnabled();
        // Shows the activity's progress indicator. The delayed build hides it with
        // showProgress(false) once the content is built.
        mainActivity.screenFlag = true;
        mainActivity.showProgress(true);
        appId = mainActivity.appId;

        // getArguments must return a bundle here; the getInt calls use 0 for absent INFO_ID and
        // shop_id keys.
        Bundle data = getArguments();

        //情報ID取得
        infoId = data.getInt("INFO_ID");
        shopId = data.getInt("shop_id");
        fromShop = data.getBoolean("is_from_shop", false);
        //Topからの起動の場合は、ACCESS_IMGが渡される
        if (data.containsKey("ACCESS_IMG")) {
            // Maps ACCESS_IMG values 1–7 to shop/access_01.png … access_07.png under the
            // common-common path and sets imageMode to 1. For example, 3 gives
            // "<common>shop/access_03.png". Any other value leaves imageMode at -1 and imagePath
            // null.
            switch(data.getInt("ACCESS_IMG")) {
                case 1:
                    imageMode = 1;
                    imagePath = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "shop/access_01.png";
                    break;
                case 2:
                    imageMode = 1;
                    imagePath = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "shop/access_02.png";
                    break;
                case 3:
                    imageMode = 1;
                    imagePath = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "shop/access_03.png";
                    break;
                case 4:
                    imageMode = 1;
                    imagePath = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "shop/access_04.png";
                    break;
                case 5:
                    imageMode = 1;
                    imagePath = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "shop/access_05.png";
                    break;
                case 6:
                    imageMode = 1;
                    imagePath = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "shop/access_06.png";
                    break;
                case 7:
                    imageMode = 1;
                    imagePath = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "shop/access_07.png";
                    break;
            }
        }
        //多店舗の場合は対象店舗を取得
        branch = new ShopListData();
        // Picks the branch record by shopId only in multi-shop mode. There is no break, so if two
        // entries share the id the later one is used. With no match, branch stays the empty
        // ShopListData created above.
        if (isMultiShop) {
            ArrayList<ShopListData> shops = mainActivity.shopListData.getShops();
            for (int i = 0; i < shops.size(); i++) {
                if (shops.get(i).getId() == shopId) {
                    branch = shops.get(i);
                }
            }
        }

        // Chooses the shop for single mode. For example, with INFO_ID absent (0) and own id 5, the
        // first branch searches the own record's shops for id 0; if none matches, shop stays null
        // and fromList false. With INFO_ID -1 or 5, the own record itself is used.
        if (infoId != mainActivity.shopInfoData.getId() && infoId != -1) {
            //前アクティビティから渡されたIDに対応する店舗情報をセット。
            if (infoId != -1) {
                // Stops at the first shop whose id equals infoId, and marks the screen as opened
                // from a list.
                for (ShopInfoData info : mainActivity.shopInfoData.getShops()) {
                    if (info.getId() == infoId) {
                        fromList = true;
                        shop = info;
                        break;
                    }
                }
            }
        } else {
            // The app's own shop record is shown, and fromList stays false.
            shop = mainActivity.shopInfoData;
        }
    }
    @Override
    public void onDestroy(){
        // Dropping root makes the next onCreateView inflate a fresh layout. It also makes a
        // still-pending delayed build return early instead of adding views to a discarded tree.
        if( root != null){
            root.removeAllViews();
            root = null;
        }

        super.onDestroy();
    }
    //画面描画準備完了後の処理
    @Override
    public void onResume() {
        super.onResume();

        if (mainActivity != null) {
            // Resets activity navigation state on every resume, then restores the bottom-menu side
            // buttons for this screen.
            mainActivity.clearBackFlag();
            mainActivity.retryCount = 7;

            //ナビゲーションがすでに読み込まれている場合は選択状態を変更
            if (mainActivity.bottomMenuFragment != null) {
                // `leftNavigation` and `rightNavigation` come from the base class. A value of 0 or
                // more restores that side slot (0 = left, 1 = right); otherwise a fixed
                // icon/action pair is applied.
                if (leftNavigation >=0) {
                    //ボタン選択状態、カウンター状態を元に戻す
                    mainActivity.bottomMenuFragment.setSideIcon(leftNavigation, 0);
                    mainActivity.bottomMenuFragment.setSideAction(leftNavigation, 0);
                } else {
                    // Multi-shop mode, a shop opened from the list, or an ACCESS_IMG launch
                    // selects left icon/action 1. A plain single-shop launch selects 0.
                    if (isMultiShop || fromList || imageMode != -1) {
                        mainActivity.bottomMenuFragment.setLeftIcon(1); //多店舗アイコン
                        mainActivity.bottomMenuFragment.setLeftAction(1);
                    } else {
                        mainActivity.bottomMenuFragment.setLeftIcon(0); //一店舗アイコン
                        mainActivity.bottomMenuFragment.setLeftAction(0);
                    }
                }
                // The right side follows the same pattern as the left, with 2 as the fixed icon
                // and action.
                if (rightNavigation >=0) {
                    //ボタン選択状態、カウンター状態を元に戻す
                    mainActivity.bottomMenuFragment.setSideIcon(rightNavigation,1);
                    mainActivity.bottomMenuFragment.setSideAction(rightNavigation,1);
                } else {
                    // The fixed pair 2 is used whenever no right navigation slot is recorded.
                    mainActivity.bottomMenuFragment.setRightIcon(2);
                    mainActivity.bottomMenuFragment.setRightAction(2);
                }
            }

            if(mainActivity.footerFragment != null) {
                // fromShop chooses between the two footer key strings. The footer is updated only
                // when the activity has a footer fragment.
                mainActivity.showNavigationFooter(fromShop?"SEARCH":"ACCESS,", (NavigationButton) null);
                mainActivity.setFooterFragmentVisible(true);
            }
            // While a call prompt is pending, for example after the CALL_PHONE permission prompt
            // paused and resumed the screen, showCallDialog runs again. It then shows the dialog
            // if permission is now granted.
            if(callPending){
                showCallDialog();
            }
        }
    }
    @Override
    public void onStart(){
        super.onStart();
        // Each new start allows one more permission request, even when the system reports no
        // rationale.
        permissionRequested = false;
    }
    @Override
    public void run(){

        try{
            // The 400 ms wait happens on the background thread started in onCreateView. View work
            // is then posted to the main looper, because views may only be touched on the main
            // thread.
            Thread.sleep(400);

            // The try/catch around this only covers the sleep and the post. Exceptions thrown
            // inside the posted runnable happen later on the main thread and are not caught here.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    // During the delay the fragment may have been destroyed (root nulled) or
                    // detached (no activity). In either case nothing is built.
                    if (root == null || getActivity() == null) {
                        return;
                    }
                    // The choice uses the flag read in onCreate, so one instance always builds the
                    // same variant.
                    if (isMultiShop) {
                        buildMultiInfo();
                    } else {
                        buildSingleInfo();
                    }

                    // Hides the progress indicator that onCreate showed, then records the screen
                    // view under the ga_access string.
                    mainActivity.showProgress(false);
                    mainActivity.trackScreen(getActivity().getString(R.string.ga_access));

                    // The header is made visible only once the bottom menu fragment exists.
                    if(mainActivity != null && mainActivity.bottomMenuFragment != null){
                        mainActivity.setHeaderVisible(true);
                    }
                }
            });
        }catch(Exception e){}

    }

    //一店舗アプリ 詳細画面
	private void buildSingleInfo() {

        new TextView(getActivity());
        new ImageView(getActivity());
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        // Builds the single-shop page into the access_frame container, top to bottom: optional
        // header image, branch list, call and map buttons, and an info panel with title,
        // description, four label/value rows, SNS rows and a square map. It reads `shop`
        // throughout, so onCreate must have found one.
        LinearLayout layoutForAddress;
        LinearLayout layoutForPhone;
        LinearLayout layoutForOpenhour;
        LinearLayout layoutForHoliday;

        TextView addressTitle;
        TextView addressContent;
        TextView phoneTitle;
        TextView phoneContent;
        TextView openhourTitle;
        TextView openhourContent;
        TextView holidayTitle;
        TextView holidayContent;

        // wk_scale is the product of accelY and accelX and scales most paddings and margins. For
        // example, 1.5 × 1.2 = 1.8 turns a 20f padding into 36 px. Text sizes use accelX alone.
        float wk_scale = mainActivity.getAccelY() * mainActivity.getAccelX();

        ScrollView scrollView = (ScrollView) root.findViewById(R.id.scrollView1);
        // Every block below is appended to this one vertical container in order. The header image
        // is added unless the screen was opened from the list without an ACCESS_IMG choice:
        // fromList false always shows it; fromList true shows it only when imageMode is 1.
        LinearLayout frame = (LinearLayout) scrollView.findViewById(R.id.access_frame);

        //Topからの起動で画像がセットされていない場合
        if (!fromList || imageMode != -1) {
            //アクセス画像セット
            accessImage = new ImageView(getActivity());
            accessImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            accessImage.setAdjustViewBounds(true);

            // The id-based path builds an empty view at full touchX width and requests the first
            // top image asynchronously. The bitmap is set later by onImageReady.
            if (imageMode == -1) {
                //トップから起動した場合
                if (mainActivity.appSettings.getTopImages() != null && mainActivity.appSettings.getTopImages().size() > 0) {

                    String id = String.valueOf(mainActivity.appSettings.getTopImages().get(0).getImageId());
                    // The id goes back as imageID in onImageReady. It is neither "request_map" nor
                    // "maintenance", so it lands in accessImage.
                    imageLoader.loadImage(getActivity(), "id="+id, id);
                }
                // The image is as wide as touchX and wraps its height, so its height is known only
                // once the bitmap arrives.
                int w = (int)mainActivity.getTouchX();
                android.widget.LinearLayout.LayoutParams paramsImage = new android.widget.LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT);
                paramsImage.gravity = Gravity.TOP;
                accessImage.setLayoutParams(paramsImage);
            } else {
                //店舗リスト等から起動した場合
                Bitmap bm = BitmapFactory.decodeFile(imagePath);

                // The local ACCESS_IMG bitmap is scaled by accelX when that is not 1. For example,
                // 300×200 at 1.5 becomes 450×300.
                if(mainActivity.getAccelX() != 1){
                    bm = CommonUtils.scaleBitmap(bm,bm.getWidth() * mainActivity.getAccelX(), bm.getHeight() * mainActivity.getAccelX());
                }

                accessImage.setImageBitmap(bm);
                // The view is sized exactly to the (scaled) bitmap rather than stretched.
                int w = bm.getWidth();
                int h = bm.getHeight();
                android.widget.LinearLayout.LayoutParams paramsImage = new android.widget.LinearLayout.LayoutParams(w, h);
                paramsImage.gravity = Gravity.TOP;
                accessImage.setLayoutParams(paramsImage);

            }

            // The header is the first child of frame, so it sits above the buttons and panels.
            frame.addView(accessImage);
        }

        //支店一覧
        branches = new ArrayList<>();
        // Only shops whose branch flag is the string "0" become branches. Their list order is
        // kept, and the row indices below refer to this order.
        for (int i = 0; i < mainActivity.shopInfoData.getShops().size(); i++) {
            if (mainActivity.shopInfoData.getShops().get(i).getBranchFlag().equals("0")) {
                ShopInfoData info = mainActivity.shopInfoData.getShops().get(i);
                branches.add(info);
            }
        }
        // The branch list, and the line measurement it needs, is skipped entirely for the
        // branchless app id.
        if (!appId.equals(mainActivity.branchlessAppId)) {
            // The separator line image also fixes the row width used to size branch names.
            String linePath = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png";
            Bitmap lineBitmap = BitmapFactory.decodeFile(new File(linePath).getAbsolutePath());
            // When accelX is not 1, the line is scaled to touchX wide, so lineWidth equals touchX.
            // Otherwise it is the file's raw width.
            lineWidth = (mainActivity.getAccelX() != 1
                    ? CommonUtils.scaleBitmap(lineBitmap, mainActivity.getTouchX(), lineBitmap.getHeight() * mainActivity.getAccelX())
                    : lineBitmap).getWidth();

            // The list appears only for a direct launch (not from the list, no ACCESS_IMG) with at
            // least two branches. Rows are built from index 1 onward, so branches.get(0) gets no
            // row; for example, 3 branches give rows for indices 1 and 2.
            if (!fromList && branches.size() > 1 && imageMode == -1) {
                String arrowPath = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "shop/infoIcon_arrow.png";
                File imgFile = new File(arrowPath);
                Bitmap arrowBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                // This scaled arrow is used only to measure the width available for the first
                // row's name. A separate copy is decoded below for display.
                Bitmap bm = mainActivity.getAccelX() != 1
                        ? CommonUtils.scaleBitmap(arrowBitmap, arrowBitmap.getWidth() * mainActivity.getAccelX(), arrowBitmap.getHeight() * mainActivity.getAccelX())
                        : arrowBitmap;

                // The first row shows branches.get(1). The rows for indices 2 and up are added by
                // the loop further down.
                ShopInfoData shopWk = branches.get(1);

                Context context = getActivity();
                LinearLayout wk_container = new LinearLayout(context);
                wk_container.setOrientation(LinearLayout.VERTICAL);
                wk_container.setBackgroundResource(R.drawable.frame_border);

                context = getActivity();
                FrameLayout fl = new FrameLayout(context);

                context = getActivity();
                TextView shop_name = new TextView(context);
                shop_name.setTextColor(Color.BLACK);
                shop_name.setGravity(Gravity.CENTER_VERTICAL);
                shop_name.setTextSize(mainActivity.getAccelX() * 17f);
                shop_name.setText(shopWk.getName());
                // The name's left padding doubles as the arrow's right margin, so text and icon
                // are inset equally. For example, wk_scale 1.8 gives 36 px left and 45 px right.
                int leftPadding = (int)(wk_scale * 20f);
                int rightPadding = (int)(25f * wk_scale);
                shop_name.setPadding(leftPadding, 0, rightPadding, 0);

                // The name takes the line width minus the arrow width minus 50·accelX. For
                // example, 1080 − 60 − 75 = 945 px, which leaves room for the right-aligned arrow
                // in the same FrameLayout.
                int nameWidth = (int)lineWidth - bm.getWidth() - (int)(mainActivity.getAccelX() * 50);

                FrameLayout.LayoutParams paramsShopName = new FrameLayout.LayoutParams(nameWidth, FrameLayout.LayoutParams.MATCH_PARENT);
                paramsShopName.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
                int topBottom =(int)(10f*wk_scale);
                paramsShopName.topMargin = topBottom;
                paramsShopName.bottomMargin = topBottom;
                shop_name.setLayoutParams(paramsShopName);

                fl.addView(shop_name);

                // A second decode of the same arrow file becomes the visible icon. It is scaled
                // the same way, so its size matches the one used in the width calculation.
                Bitmap arrowIcon = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                if(mainActivity.getAccelX() != 1){
                    arrowIcon = CommonUtils.scaleBitmap(arrowIcon,arrowIcon.getWidth() * mainActivity.getAccelX(),arrowIcon.getHeight() * mainActivity.getAccelX());
                }

                context = getActivity();
                ImageView imageShopName = new ImageView(context);
                imageShopName.setImageBitmap(arrowIcon);

                int w2 = arrowIcon.getWidth(); //画像の幅
                int h2 = arrowIcon.getHeight(); //画像の高さ

                FrameLayout.LayoutParams imageShopNameParams = new FrameLayout.LayoutParams(w2,h2);
                imageShopNameParams.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
                // The arrow sits right-aligned and vertically centred, inset by the same amount as
                // the name's left padding.
                imageShopNameParams.rightMargin = leftPadding;
                imageShopName.setLayoutParams(imageShopNameParams);

                fl.addView(imageShopName);

                // Tapping the row logs move_branch with the INFO_ID of branches.get(1). `listener`
                // decides what happens next.
                fl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShopInfoData info = branches.get(1);

                        Bundle extra = new Bundle();
                        extra.putInt("INFO_ID", info.getId());
                        listener.logEvent(tag,"move_branch", extra); //店舗画面へ
                    }
                });
                wk_container.addView(fl);

                // The remaining branches start at index 2. Each row is preceded by a separator
                // line, and each iteration re-decodes and re-scales both images and updates
                // lineWidth.
                for(int i = 2; i < branches.size(); i++){
                    String path1 = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png";
                    Bitmap wk_bitmap1 = BitmapFactory.decodeFile(new File(path1).getAbsolutePath());
                    if(mainActivity.getAccelX() != 1){
                        wk_bitmap1 = CommonUtils.scaleBitmap(wk_bitmap1,mainActivity.getTouchX(),wk_bitmap1.getHeight() * mainActivity.getAccelX());
                    }
                    // lineWidth is refreshed from the scaled separator, so the name width below
                    // follows the same formula as the first row.
                    lineWidth = (float)(wk_bitmap1.getWidth());

                    context = getActivity();
                    ImageView lineView = new ImageView(context);
                    lineView.setImageBitmap(wk_bitmap1);
                    lineView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    wk_container.addView(lineView);

                    bm = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    if(mainActivity.getAccelX() != 1){
                        bm = CommonUtils.scaleBitmap(bm,bm.getWidth() * mainActivity.getAccelX(),bm.getHeight() * mainActivity.getAccelX());
                    }

                    ShopInfoData info = branches.get(i);

                    context = getActivity();
                    fl = new FrameLayout(context);

                    context = getActivity();
                    shop_name = new TextView(context);
                    shop_name.setTextColor(Color.BLACK);
                    shop_name.setGravity(Gravity.CENTER_VERTICAL);
                    shop_name.setTextSize(mainActivity.getAccelX() * 17f);
                    shop_name.setText(info.getName());
                    shop_name.setPadding(leftPadding, 0, rightPadding, 0);

                    nameWidth = (int)lineWidth - bm.getWidth() - (int)(mainActivity.getAccelX() * 50);

                    paramsShopName = new FrameLayout.LayoutParams(nameWidth, FrameLayout.LayoutParams.MATCH_PARENT);
                    paramsShopName.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
                    paramsShopName.topMargin = topBottom;
                    paramsShopName.bottomMargin = topBottom;
                    shop_name.setLayoutParams(paramsShopName);

                    fl.addView(shop_name);

                    context = getActivity();
                    imageShopName = new ImageView(context);
                    imageShopName.setImageBitmap(bm);

                    w2 = bm.getWidth(); //画像の幅
                    h2 = bm.getHeight(); //画像の高さ

                    imageShopNameParams = new FrameLayout.LayoutParams(w2,h2);
                    imageShopNameParams.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
                    imageShopNameParams.rightMargin = leftPadding;
                    imageShopName.setLayoutParams(imageShopNameParams);

                    fl.addView(imageShopName);

                    // A final copy of the loop index lets each row's listener read its own branch
                    // when tapped.
                    final int wk_no = i;

                    fl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ShopInfoData info = branches.get(wk_no);

                            Bundle extra = new Bundle();
                            extra.putInt("INFO_ID", info.getId());
                            listener.logEvent(tag,"move_branch", extra); //店舗画面へ
                        }
                    });
                    wk_container.addView(fl);
                }

                // The branch box is centred, 30 dp below what precedes it, and touchX − 34·accelX
                // wide. For example, 1080 − 51 = 1029 px at accelX 1.5.
                int branchListTopMargin = CommonUtils.dpToPx(getActivity(), 30);
                int branchListWidth = (int) (mainActivity.getTouchX() - (34f * mainActivity.getAccelX()));
                LinearLayout.LayoutParams paramsContainer = new LinearLayout.LayoutParams(branchListWidth, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
                paramsContainer.gravity = Gravity.CENTER_HORIZONTAL;
                paramsContainer.topMargin = branchListTopMargin;
                wk_container.setLayoutParams(paramsContainer);

                frame.addView(wk_container);
            }
        }

        //地図ボタン
        Context buttonContext = getActivity();
        // The call and map buttons sit side by side in one horizontal row, each with weight 1, so
        // they split the width.
        LinearLayout mapButtonLayout = new LinearLayout(buttonContext);
        mapButtonLayout.setOrientation(LinearLayout.HORIZONTAL);

        // The button images come from the common path (getUrlCommon), not the common-common path
        // used for lines and icons.
        String callButtonPath = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommon() + "shop/info_btn_call.png";
        Bitmap callImage = BitmapFactory.decodeFile(new File(callButtonPath).getAbsolutePath());
        if(mainActivity.getAccelX() != 1){
            callImage = CommonUtils.scaleBitmap(callImage, callImage.getWidth() * mainActivity.getAccelX(), callImage.getHeight() * mainActivity.getAccelX());
        }
        buttonContext = getActivity();
        ImageButton callButton = new ImageButton(buttonContext);

        // setBackgroundDrawable is used below API 16 and setBackground from 16 up. Both remove the
        // button's default background so only the bitmap shows.
        if(Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN){
            callButton.setBackgroundDrawable(null);
        } else{
            callButton.setBackground(null);
        }

        callButton.setImageBitmap(callImage);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-empty tel gives a Yes/No confirm dialog showing the number; Yes sends
                // CALLING with the number. A null or empty tel gives an error dialog whose Close
                // sends CALLING with null. Every button clears callPending.
                if(shop.getTel() != null && shop.getTel().equals("") == false){
                    String requestConfirm = resources.getString(R.string.dialog_confirm_title);
                    String callConfirm = resources.getString(R.string.dialog_call_confirm);
                    String buttonOK = resources.getString(R.string.dialog_button_yes);
                    String buttonCancel = resources.getString(R.string.dialog_button_no);

                    dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(requestConfirm)
                            .setMessage(callConfirm + shop.getTel())
                            .setPositiveButton(buttonOK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    listener.sendEvent(tag, "CALLING", shop.getTel());
                                    callPending = false;
                                }
                            })
                            .setNegativeButton(buttonCancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    callPending = false;
                                }
                            })
                            .create();
                }else{
                    String requestConfirm = resources.getString(R.string.dialog_confirm_title);
                    String requestError = resources.getString(R.string.dialog_call_error);
                    String buttonOK = resources.getString(R.string.dialog_button_close);

                    dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(requestConfirm)
                            .setMessage(requestError)
                            .setPositiveButton(buttonOK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    listener.sendEvent(tag, "CALLING", null);
                                    callPending = false;
                                }
                            })
                            .create();
                }
                // Not cancelable, so only the buttons close the dialog, and those buttons are the
                // only place callPending is cleared.
                dialog.setCancelable(false);
                // The dialog may not appear now: without CALL_PHONE permission on API 23+,
                // showCallDialog requests the permission instead and leaves callPending set for
                // onResume.
                showCallDialog();
            }
        });

        android.widget.LinearLayout.LayoutParams callButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
        // The call button's left margin and the map button's right margin share this value, so the
        // pair is inset symmetrically.
        int buttonMargin = (int)(wk_scale * 20f);
        callButtonParams.leftMargin = buttonMargin;
        callButton.setLayoutParams(callButtonParams);

        mapButtonLayout.addView(callButton);

        String mapButtonPath = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommon() + "shop/info_btn_map.png";
        Bitmap mapButtonImage = BitmapFactory.decodeFile(new File(mapButtonPath).getAbsolutePath());
        // For the LINE app id, the map button shows the bundled info_btn_line drawable instead of
        // the downloaded map image, and its click opens lineUrl instead of a map.
        if(appId.equals(mainActivity.lineAppId)){
            mapButtonImage = BitmapFactory.decodeResource(getResources(),R.drawable.info_btn_line);
        }
        if(mainActivity.getAccelX() != 1){
            mapButtonImage = CommonUtils.scaleBitmap(mapButtonImage, mapButtonImage.getWidth() * mainActivity.getAccelX(), mapButtonImage.getHeight() * mainActivity.getAccelX());
        }

        buttonContext = getActivity();
        ImageButton mapButton = new ImageButton(buttonContext);

        if(Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN){
            mapButton.setBackgroundDrawable(null);
        } else{
            mapButton.setBackground(null);
        }

        mapButton.setImageBitmap(mapButtonImage);
        mapButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The app id check is repeated at click time, matching the image choice made when
                // the button was built.
                if(appId.equals(mainActivity.lineAppId)){
                    Bundle extra = new Bundle();
                    extra.putString("MOVE_URL", mainActivity.lineUrl);
                    extra.putString("ACCESS", "1");
                    listener.logEvent(tag, "move_web", extra); //Web画面へ
                }else{
                    // The location travels as a "lat,lng" string, for example "35.68,139.76",
                    // together with the shop name.
                    String location = String.valueOf(shop.getLatitude()) + "," + String.valueOf(shop.getLongitude());
                    Bundle extra = new Bundle();
                    extra.putString("LOCATION", location);
                    extra.putString("SHOP_NAME", shop.getName());
                    listener.sendEvent(tag, "open_map", extra); //アプリ内アクション
                }
            }
        });

        android.widget.LinearLayout.LayoutParams mapButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
        mapButtonParams.rightMargin = buttonMargin;
        mapButton.setLayoutParams(mapButtonParams);

        mapButtonLayout.addView(mapButton);

        frame.addView(mapButtonLayout);

        //アクセスパネル
        //親コンテナ（LinearLayout）生成
        Context context = getActivity();
        // The info panel collects the shop details and the map and is appended to frame last.
        infoPanel = new LinearLayout(context);
        infoPanel.setOrientation(LinearLayout.VERTICAL);
        infoPanel.setBackgroundResource(R.drawable.frame_border);
        // The panel width matches the branch box (touchX − 34·accelX). The 110·wk_scale bottom
        // margin leaves space below the last block.
        int infoPanelWidth = (int) (mainActivity.getTouchX() - (34f * mainActivity.getAccelX()));
        LinearLayout.LayoutParams paramsPanel = new LinearLayout.LayoutParams(infoPanelWidth, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
        paramsPanel.gravity = Gravity.CENTER_HORIZONTAL;
        paramsPanel.bottomMargin = (int)(110f * wk_scale);

        infoPanel.setLayoutParams(paramsPanel);
        
        //ショップタイトル
        TextView shopTitle = new TextView(getActivity());
        // `shop` must be non-null here; every row below reads its fields directly.
        shopTitle.setText(shop.getName());
        shopTitle.setTextSize(mainActivity.getAccelX() * 20f);
        shopTitle.setTextColor(Color.BLACK);
        shopTitle.setTypeface(Typeface.SERIF, Typeface.BOLD);
        shopTitle.setPadding((int)(25f * wk_scale), (int)(10f * wk_scale), (int)(25f * wk_scale), 0);
        infoPanel.addView(shopTitle);
        //タイトル下線

        String dotLinePath = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "common/common_dot_line.png";
        // The dot-line rule sets lineWidth from its raw, unscaled width before being scaled for
        // display.
        Bitmap bitmap_bg_img = BitmapFactory.decodeFile(new File(dotLinePath).getAbsolutePath());
        lineWidth = (float)(bitmap_bg_img.getWidth());

        if(mainActivity.getAccelX() != 1){
            // Scaled to touchX wide and accelX times taller. FIT_XY with a match-parent width then
            // stretches it across the panel.
            bitmap_bg_img = CommonUtils.scaleBitmap(bitmap_bg_img,mainActivity.getTouchX(),bitmap_bg_img.getHeight() * mainActivity.getAccelX());
        }

        context = getActivity();
        ImageView titleRule = new ImageView(context);
        titleRule.setScaleType(ImageView.ScaleType.FIT_XY);
        titleRule.setImageBitmap(bitmap_bg_img);
        android.widget.LinearLayout.LayoutParams paramsRule = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bitmap_bg_img.getHeight());
        paramsRule.topMargin = (int)(mainActivity.getAccelX() *10);
        titleRule.setLayoutParams(paramsRule);
        infoPanel.addView(titleRule);

        //ボックス内説明タイトル
        TextView shopExpTitle = new TextView(getActivity());
        shopExpTitle.setText(shop.getExplain());
        shopExpTitle.setTextSize(mainActivity.getAccelX() * 14f);
        shopExpTitle.setTextColor(Color.BLACK);
        shopExpTitle.setPadding((int)(25f * wk_scale), (int)(10f * wk_scale), (int)(25f * wk_scale), 0);
        infoPanel.addView(shopExpTitle);

        //新規エリア住所

        String addressTitleStr = "住所";
        // The Japanese fallback label is used only when resources is null; otherwise the localized
        // access_address string is shown.
        if(resources != null) {
            addressTitleStr = resources.getString(R.string.access_address);
        }
        context = getActivity();
        layoutForAddress = new LinearLayout(context);
        layoutForAddress.setOrientation(LinearLayout.HORIZONTAL);


        context = getActivity();
        addressTitle = new TextView(context);
        addressTitle.setText(addressTitleStr);
        addressTitle.setTextSize(mainActivity.getAccelX() * 12f);
        addressTitle.setTextColor(Color.BLACK);
        addressTitle.setBackgroundColor(Color.parseColor("#f0efed"));
        // Every label column is 20% of touchX, for example 216 px at 1080, and has a light grey
        // background. The value column takes the rest.
        LinearLayout.LayoutParams paramsForAddressTitle = new LinearLayout.LayoutParams((int)(mainActivity.getTouchX() * 0.2), LinearLayout.LayoutParams.MATCH_PARENT);
        addressTitle.setLayoutParams(paramsForAddressTitle);
        addressTitle.setPadding((int)(15f * wk_scale), (int)(10f * wk_scale) , (int)(15f * wk_scale), (int)(10f * wk_scale));

        layoutForAddress.addView(addressTitle);

        context = getActivity();
        addressContent = new TextView(context);
        addressContent.setGravity(Gravity.CENTER_VERTICAL);
        addressContent.setTextSize(mainActivity.getAccelX() * 14f);
        addressContent.setTextColor(Color.BLACK);

        // The address row shows "zip\naddress" only when both zip and address are non-null and
        // non-empty; otherwise it shows "-". For example, "100-0001" and "Chiyoda" become two
        // lines.
        if(shop.getAddress() != null && shop.getAddress().isEmpty() == false && shop.getAddress().equals("") == false && shop.getZip() != null && shop.getZip().isEmpty() == false && shop.getZip().equals("") == false) {
            addressContent.setText(shop.getZip()+"\n"+shop.getAddress());
        }else{
            addressContent.setText("-");
        }

        LinearLayout.LayoutParams paramsForAddressContent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);

        // The address row is the only one whose value has a bottom margin tied to accelX; the
        // later rows use wk_scale.
        paramsForAddressContent.bottomMargin = (int)(mainActivity.getAccelX() * 20f);

        addressContent.setLayoutParams(paramsForAddressContent);
        addressContent.setPadding((int)(25f * wk_scale), 0 , (int)(25f * wk_scale), 0);


        layoutForAddress.addView(addressContent);


        LinearLayout.LayoutParams paramsForArea = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The address row starts 10·wk_scale below the description, and all four rows are inset
        // 17·wk_scale on each side.
        paramsForArea.topMargin = (int) (10f * wk_scale);
        paramsForArea.leftMargin = (int) (17f * wk_scale);
        paramsForArea.rightMargin = (int) (17f * wk_scale);
        layoutForAddress.setLayoutParams(paramsForArea);


        infoPanel.addView(layoutForAddress);
        //新規エリア　電話番号
        String phoneTitleStr = "電話番号";
        if(resources != null) {
            phoneTitleStr = resources.getString(R.string.access_telephone);
        }
        context = getActivity();
        layoutForPhone = new LinearLayout(context);
        layoutForPhone.setOrientation(LinearLayout.HORIZONTAL);


        context = getActivity();
        phoneTitle = new TextView(context);
        phoneTitle.setText(phoneTitleStr);
        phoneTitle.setGravity(Gravity.CENTER_VERTICAL);
        phoneTitle.setTextSize(mainActivity.getAccelX() * 12f);
        phoneTitle.setTextColor(Color.BLACK);
        phoneTitle.setBackgroundColor(Color.parseColor("#f0efed"));
        LinearLayout.LayoutParams paramsForPhoneTitle = new LinearLayout.LayoutParams((int)(mainActivity.getTouchX() * 0.2), LinearLayout.LayoutParams.WRAP_CONTENT);

        phoneTitle.setLayoutParams(paramsForPhoneTitle);
        phoneTitle.setPadding((int)(15f * wk_scale), (int)(10f * wk_scale) , (int)(15f * wk_scale), (int)(10f * wk_scale));

        Locale loc = Locale.getDefault();


        // The default locale string is tested with contains for "ja" and "th" and with equals for
        // "yo". For example, "ja_JP" matches, and then the phone label is kept on one line.
        if(loc.toString().contains("ja") || loc.toString().contains("th") || loc.toString().equals("yo")){
            phoneTitle.setSingleLine(true);
        }


        layoutForPhone.addView(phoneTitle);

        context = getActivity();
        phoneContent = new TextView(context);
        phoneContent.setGravity(Gravity.CENTER_VERTICAL);
        phoneContent.setTextSize(mainActivity.getAccelX() * 14f);
        phoneContent.setTextColor(Color.BLACK);
        // The stored number is shown as is, or "-" when it is missing or empty.
        if(shop.getTel() != null && shop.getTel().isEmpty() == false && shop.getTel().equals("") == false) {
            phoneContent.setText(shop.getTel());
        }else{
            phoneContent.setText("-");
        }

        LinearLayout.LayoutParams paramsForPhoneContent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);

        paramsForPhoneContent.gravity = Gravity.CENTER_VERTICAL;
        phoneContent.setLayoutParams(paramsForPhoneContent);
        phoneContent.setPadding((int)(25f * wk_scale), 0 , (int)(25f * wk_scale), 0);


        layoutForPhone.addView(phoneContent);


        LinearLayout.LayoutParams paramsForPhone = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The phone, hours and holiday rows sit closer together (2·wk_scale) than the address row
        // does to the description.
        paramsForPhone.topMargin = (int) (2f * wk_scale);
        paramsForPhone.leftMargin = (int) (17f * wk_scale);
        paramsForPhone.rightMargin = (int) (17f * wk_scale);
        layoutForPhone.setLayoutParams(paramsForPhone);


        infoPanel.addView(layoutForPhone);

        //新規エリア 営業時間
        String openhourTitleStr = "営業時間";
        if(resources != null) {
            openhourTitleStr = resources.getString(R.string.access_officehour);
        }
        context = getActivity();
        layoutForOpenhour = new LinearLayout(context);
        layoutForOpenhour.setOrientation(LinearLayout.HORIZONTAL);


        context = getActivity();
        openhourTitle = new TextView(context);
        openhourTitle.setText(openhourTitleStr);
        openhourTitle.setTextSize(mainActivity.getAccelX() * 12f);
        openhourTitle.setTextColor(Color.BLACK);
        openhourTitle.setBackgroundColor(Color.parseColor("#f0efed"));
        openhourTitle.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams paramsForOpenhourTitle = new LinearLayout.LayoutParams((int)(mainActivity.getTouchX() * 0.2), LinearLayout.LayoutParams.WRAP_CONTENT);
        openhourTitle.setLayoutParams(paramsForOpenhourTitle);
        openhourTitle.setPadding((int)(15f * wk_scale), (int)(10f * wk_scale) , (int)(15f * wk_scale), (int)(10f * wk_scale));


        layoutForOpenhour.addView(openhourTitle);

        context = getActivity();
        openhourContent = new TextView(context);
        openhourContent.setGravity(Gravity.CENTER_VERTICAL);
        openhourContent.setTextSize(mainActivity.getAccelX() * 14f);
        openhourContent.setTextColor(Color.BLACK);
        // The hours text is shown verbatim, including any line breaks it contains, or "-" when it
        // is missing or empty.
        if(shop.getOpenHours() != null && shop.getOpenHours().isEmpty() == false && shop.getOpenHours().equals("") == false) {
            openhourContent.setText(shop.getOpenHours());
        }else{
            openhourContent.setText("-");
        }

        LinearLayout.LayoutParams paramsForOpenhourContent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);
        // The bottom margin on the hours value pushes the holiday row down, and the holiday row's
        // negative top margin below pulls it back slightly.
        paramsForOpenhourContent.bottomMargin = (int)(20f * wk_scale);
        openhourContent.setLayoutParams(paramsForOpenhourContent);
        openhourContent.setPadding((int)(25f * wk_scale), 0 , (int)(25f * wk_scale), 0);


        layoutForOpenhour.addView(openhourContent);


        LinearLayout.LayoutParams paramsForOpenhour = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsForOpenhour.topMargin = (int) (2f * wk_scale);
        paramsForOpenhour.leftMargin = (int) (17f * wk_scale);
        paramsForOpenhour.rightMargin = (int) (17f * wk_scale);
        layoutForOpenhour.setLayoutParams(paramsForOpenhour);


        infoPanel.addView(layoutForOpenhour);

        //新規エリア 定休日
        String holidayTitleStr = "定休日";
        if(resources != null) {
            holidayTitleStr = resources.getString(R.string.access_holiday);
        }
        context = getActivity();
        layoutForHoliday = new LinearLayout(context);
        layoutForHoliday.setOrientation(LinearLayout.HORIZONTAL);


        context = getActivity();
        holidayTitle = new TextView(context);
        holidayTitle.setText(holidayTitleStr);
        holidayTitle.setGravity(Gravity.CENTER_VERTICAL);
        holidayTitle.setTextSize(mainActivity.getAccelX() * 12f);
        holidayTitle.setTextColor(Color.BLACK);
        loc = Locale.getDefault();


        // The locale is read again here with the same three-way test as the phone label.
        if(loc.toString().contains("ja") || loc.toString().contains("th") || loc.toString().equals("yo")){
            holidayTitle.setSingleLine(true);
        }

        holidayTitle.setBackgroundColor(Color.parseColor("#f0efed"));
        LinearLayout.LayoutParams paramsForHolidayTitle = new LinearLayout.LayoutParams((int)(mainActivity.getTouchX() * 0.2), LinearLayout.LayoutParams.WRAP_CONTENT);
        holidayTitle.setLayoutParams(paramsForHolidayTitle);
        holidayTitle.setPadding((int)(15f * wk_scale), (int)(10f * wk_scale) , (int)(15f * wk_scale), (int)(10f * wk_scale));


        layoutForHoliday.addView(holidayTitle);

        context = getActivity();
        holidayContent = new TextView(context);
        holidayContent.setGravity(Gravity.CENTER_VERTICAL);
        holidayContent.setTextSize(mainActivity.getAccelX() * 14f);
        holidayContent.setTextColor(Color.BLACK);
        if(shop.getHoliday() != null && shop.getHoliday().isEmpty() == false && shop.getHoliday().equals("") == false) {
            holidayContent.setText(shop.getHoliday());
        }else{
            holidayContent.setText("-");
        }

        LinearLayout.LayoutParams paramsForHolidayContent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsForHolidayContent.gravity = Gravity.CENTER_VERTICAL;
        holidayContent.setLayoutParams(paramsForHolidayContent);
        holidayContent.setPadding((int)(25f * wk_scale), 0 , (int)(25f * wk_scale), 0);


        layoutForHoliday.addView(holidayContent);


        LinearLayout.LayoutParams paramsForHoliday = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A negative top margin of −3·wk_scale overlaps the holiday row slightly onto the hours
        // row. The 30·wk_scale bottom margin separates it from the SNS table.
        paramsForHoliday.topMargin = (int)(-3f * wk_scale);
        paramsForHoliday.leftMargin = (int) (17f * wk_scale);
        paramsForHoliday.rightMargin = (int) (17f * wk_scale);
        paramsForHoliday.bottomMargin = (int) (30f * wk_scale);
        layoutForHoliday.setLayoutParams(paramsForHoliday);


        infoPanel.addView(layoutForHoliday);

        //SNSアイコンのレイアウト
        context = getActivity();
        // The SNS table gets one row per available link, in this order: homepage, mail, LINE,
        // Twitter, Facebook, blog. The number passed to createRow picks each row's icon and label.
        TableLayout snsLayout = new TableLayout(context);

        //ホームページ
        SnsRow snsRow0;
        context = getActivity();
        snsRow0 = new SnsRow(context);
        // The homepage row only requires a non-null URL; the other rows also require a non-empty
        // value.
        if (shop.getUrl() != null) {
            // createRow fills and returns the same SnsRow object, so the listener set on snsRow0
            // afterwards belongs to the row just added.
            snsLayout.addView(snsRow0.createRow(0));

			snsRow0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle extra = new Bundle();
					extra.putString("MOVE_URL", shop.getUrl());
					extra.putString("ACCESS", "1");
					listener.logEvent(tag,"move_web", extra); //Web画面へ
				}
			});
        }//メール
        SnsRow snsRow5;
        context = getActivity();
        snsRow5 = new SnsRow(context);
        // Mail goes through sendEvent with SHOP_MAIL, not logEvent with MOVE_URL like the web
        // links.
        if (shop.getEmail() != null && shop.getEmail().isEmpty() == false && shop.getEmail().equals("") == false) {
            snsLayout.addView(snsRow5.createRow(1));
            snsRow5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle extra = new Bundle();
                    extra.putString("SHOP_MAIL", shop.getEmail());
                    extra.putString("ACCESS", "1");
                    listener.sendEvent(tag, "open_mail", extra);
                }
            });
        }//LINE
        SnsRow snsRow2;
        context = getActivity();
        snsRow2 = new SnsRow(context);
        // The LINE id is passed unchanged as MOVE_URL to the web screen event.
        if (shop.getLineId() != null && shop.getLineId().isEmpty() == false && shop.getLineId().equals("") == false) {
            snsLayout.addView(snsRow2.createRow(2));
            snsRow2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle extra = new Bundle();
                    extra.putString("MOVE_URL", shop.getLineId());
                    extra.putString("ACCESS", "1");
                    listener.logEvent(tag, "move_web", extra); //Web画面へ
                }
            });
        }//Twitter
        SnsRow snsRow3;
        context = getActivity();
        snsRow3 = new SnsRow(context);
        if (shop.getTwitterUrl() != null &&  shop.getTwitterUrl().isEmpty() == false && shop.getTwitterUrl().equals("") == false) {
            snsLayout.addView(snsRow3.createRow(3));
            snsRow3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle extra = new Bundle();
                    extra.putString("MOVE_URL", shop.getTwitterUrl());
                    extra.putString("ACCESS", "1");
                    listener.logEvent(tag, "move_web", extra); //Web画面へ
                }
            });
        }//Facebook
        SnsRow snsRow4;
        context = getActivity();
        snsRow4 = new SnsRow(context);
        if (shop.getFacebookUrl() != null && shop.getFacebookUrl().isEmpty() == false && shop.getFacebookUrl().equals("") == false) {
            snsLayout.addView(snsRow4.createRow(4));
            snsRow4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle extra = new Bundle();
                    extra.putString("MOVE_URL", shop.getFacebookUrl());
                    extra.putString("ACCESS", "1");
                    listener.logEvent(tag, "move_web", extra); //Web画面へ
                }
            });
        }//ブログ
        SnsRow snsRow1;
        context = getActivity();
        snsRow1 = new SnsRow(context);
        if (shop.getBlogUrl() != null && shop.getBlogUrl().isEmpty() == false && shop.getBlogUrl().equals("") == false ) {
            snsLayout.addView(snsRow1.createRow(5));
            snsRow1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle extra = new Bundle();
                    extra.putString("MOVE_URL", shop.getBlogUrl());
                    extra.putString("ACCESS", "1");
                    listener.logEvent(tag, "move_web", extra); //Web画面へ
                }
            });
        }

        // The table is added after the detail rows and before the map.
        infoPanel.addView(snsLayout);
        
        //マップを表示する
        context = getActivity();
        // The MapView is created in code, and its onCreate and onResume are called immediately.
        // getMapAsync then delivers the map to onMapReady.
        mapView = new MapView(context);
        // mapState is the saved bundle handed to the MapView when it is created.
        mapView.onCreate(mapState);
        mapView.onResume();
        //Google Maps表示
        mapView.getMapAsync(this);
        
        // The map is square at 95% of touchX, for example 1026×1026 px at 1080, and centred.
        android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(mainActivity.getTouchX() * 0.95)
        		, (int)(mainActivity.getTouchX() * 0.95));
        
        params.gravity = Gravity.CENTER_HORIZONTAL;
        
        mapView.setLayoutParams(params);

        //緯度経度をセット
        latitude = shop.getLatitude();
        // The coordinates are stored in fields because onMapReady, which runs later as a callback,
        // reads them rather than `shop`.
        longitude = shop.getLongitude();
        
        // Clipping keeps the map's drawing inside the bordered panel.
        infoPanel.setClipToPadding(true);
        infoPanel.setClipChildren(true);
        
        infoPanel.addView(mapView);

        frame.addView(infoPanel);
    }

    /**
     * Table row that builds itself: createRow(type) adds an icon and a label to this row and
     * returns it. Callers call it once per instance and attach click listeners to the same object.
     */
    private class SnsRow extends TableRow {

        public SnsRow(Context context) {
            super(context);
        }

        /**
         * Types 0–5 map to homepage, mail, LINE, Twitter, Facebook and blog icons under
         * shop/infoIcon_*.png. The builders pass only these six values.
         */
        private TableRow createRow(int type){
            String url = "";
            String snsLabel = "";

            // The row background comes from info_table_bg, so every SNS row shares the same look.
            setBackgroundResource(R.drawable.info_table_bg);

            switch(type){
            case 0:
                url = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "shop/infoIcon_homepage.png";
                // Only the homepage and mail labels are localized, with Japanese fallbacks when
                // resources is null. LINE, Twitter, Facebook and Blog are fixed strings.
                if(resources == null) {
                    snsLabel = "ホームページ";
                }else{
                    snsLabel = resources.getString(R.string.access_homepage);
                }
                break;
            case 1:
                url = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "shop/infoIcon_mail.png";
                if(resources == null) {
                    snsLabel = "メールを送る";
                }else{
                    snsLabel = resources.getString(R.string.access_mail);
                }
                break;
            case 2:
                url = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "shop/infoIcon_line.png";
                snsLabel = "LINE";
                break;
            case 3:
                url = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "shop/infoIcon_twitter.png";
                snsLabel = "Twitter";
                break;
            case 4:
                url = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "shop/infoIcon_facebook.png";
                snsLabel = "Facebook";
                break;
            case 5:
                url = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "shop/infoIcon_blog.png";
                snsLabel = "Blog";
                break;
            }

           // dpToPx of 0 gives 0, so the icon's top and bottom margins are zero.
           int padding = CommonUtils.dpToPx(getActivity(), 0);

           //画像をセット
           ImageView image = new ImageView(getActivity());
           image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
           File file = new File(url);
           // The icon is decoded from the local file for the chosen type and then forced to a
           // square size below.
           Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());

           // Icons are square at 10% of touchX, for example 108×108 px at 1080.
           int imageSize = (int)(mainActivity.getTouchX() * 0.1);
           image.setImageBitmap(CommonUtils.scaleBitmap(bm,imageSize,imageSize));



           //文字をセット
           TextView txt = new TextView(getActivity());
           txt.setTextSize(mainActivity.getAccelX() * 17f);
           txt.setTypeface(null, Typeface.BOLD);
           txt.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
           txt.setTextColor(Color.parseColor("#5b5b5a"));
           // Labels are limited to one line, and their colour is a dark grey rather than black.
           txt.setMaxLines(1);

           //セットする文字を選択
           txt.setText(snsLabel);

           TableRow.LayoutParams imageParams = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
           imageParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
           // The icon's left inset is 15·accelY·accelX, the same scale as wk_scale in the
           // builders.
           imageParams.leftMargin = (int)(mainActivity.getAccelY() * mainActivity.getAccelX() * 15f);
           imageParams.topMargin = padding;
           imageParams.bottomMargin = padding;
           addView(image,imageParams);

           // The label cell is 15% of touchX tall, for example 162 px at 1080, which sets the
           // height of the whole row.
           TableRow.LayoutParams txtParams = new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(mainActivity.getTouchX() * 0.15));
           txtParams.gravity = Gravity.LEFT;
           addView(txt, txtParams);



           // Returning `this` lets the caller add the row and keep the same reference for its
           // listener.
           return this;

        }

    }

    //多店舗アプリ 
    private void buildMultiInfo() {

        // Builds the multi-shop page for `branch`: header image, call/map buttons, favorite and
        // reserve panel, optional flyer and news buttons, info panel with map, and the branch's
        // own sub-shop list. panelTopMargin, worked out from the optional buttons, sets the gap
        // above the info panel.
        TextView addressTitle;
        TextView addressContents;
        TextView phoneMailTitle;
        TextView phoneMailContents;
        TextView timeTitle;
        TextView timeContents;
        TextView holidayTitle;
        TextView holidayContents;

        LinearLayout layoutForAddress;
        LinearLayout layoutForPhone;
        LinearLayout layoutForOpenhour;
        LinearLayout ChirashiTableLayout;
        LinearLayout layoutForHoliday;

        String fullPath;
        // Same scaling factor as in the single-shop builder: accelY × accelX.
        float wk_scale = mainActivity.getAccelY() * mainActivity.getAccelX();

        ScrollView scrollView = (ScrollView) root.findViewById(R.id.scrollView1);
        // The whole page is appended to the same access_frame container used by the single-shop
        // builder.
        LinearLayout frame = (LinearLayout) scrollView.findViewById(R.id.access_frame);

		//Topからの起動で画像がセットされていない場合
		if (!fromList || imageMode != -1) {
			//アクセス画像セット
			accessImage = new ImageView(getActivity());
			// The header rule is the same as in single mode: it is shown unless the screen was
			// opened from the list without an ACCESS_IMG choice.
			accessImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			accessImage.setAdjustViewBounds(true);

			// With no ACCESS_IMG, the image comes either from the top images or from the selected
			// shop's image id. This builder runs only when onCreate read the same category setting
			// as true, so the per-shop branch is the one taken when the setting is unchanged.
			if (imageMode == -1) {
				//トップから起動した場合
				if (!mainActivity.appSettings.isFavoriteShopCategoryEnabled()) {
					// The first top image is requested by id and delivered later to accessImage
					// through onImageReady.
					if (mainActivity.appSettings.getTopImages() != null && mainActivity.appSettings.getTopImages().size() > 0) {

						String id = String.valueOf(mainActivity.appSettings.getTopImages().get(0).getImageId());
						imageLoader.loadImage(getActivity(), "id="+id, id);

					}
				} else {

					//選択された店舗のIDと一致するshopsの画像IDを取得
					ArrayList<ShopListData> shops = mainActivity.shopListData.getShops();
					// Finds the shopListData entry for shopId and uses its image id.
					for (int i = 0; i < shops.size(); i++) {
						if (mainActivity.shopListData.getShops().get(i).getId() == shopId) {
							// Integer.parseInt below throws NumberFormatException for a null or
							// non-numeric image id, which would stop the build.
							String image_id = mainActivity.shopListData.getShops().get(i).getImageId();
							//画像IDが登録されている場合、登録されている画像を表示
							if (Integer.parseInt(image_id) > 0) {
								// With an id above 0, the image is requested asynchronously, the
								// view is sized to full touchX width and the search stops. With 0
								// or less, the view's background is cleared and the loop goes on.
								imageLoader.loadImage(getActivity(), "id="+image_id,image_id);

								int w = (int)mainActivity.getTouchX();
								android.widget.LinearLayout.LayoutParams paramsImage = new android.widget.LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT);
								paramsImage.gravity = Gravity.TOP;
								accessImage.setLayoutParams(paramsImage);
								break;
							}
							//画像IDがない場合、背景なしの状態で表示する
							accessImage.setBackground(null);
						}
					}
				}
			} else {
				//店舗リスト等から起動した場合
				Bitmap bm = BitmapFactory.decodeFile(imagePath);

				// The local ACCESS_IMG bitmap is scaled by accelX, as in single mode, and the view
				// is sized exactly to it.
				if(mainActivity.getAccelX() != 1) {
					bm = CommonUtils.scaleBitmap(bm, bm.getWidth() * mainActivity.getAccelX(), bm.getHeight() * mainActivity.getAccelX());
				}

				accessImage.setImageBitmap(bm);
				int w = bm.getWidth();
				int h = bm.getHeight();
				android.widget.LinearLayout.LayoutParams paramsImage = new android.widget.LinearLayout.LayoutParams(w,h);
				paramsImage.gravity = Gravity.TOP;
				accessImage.setLayoutParams(paramsImage);

			}
			// The header view is added even if it is still empty, so the asynchronous image
			// appears in place when it arrives.
			frame.addView(accessImage);
		}

        //地図ボタン
        Context context = getActivity();
        // The same side-by-side call and map row as in single mode, built from `branch` instead of
        // `shop`.
        LinearLayout mapButtonLayout = new LinearLayout(context);
        mapButtonLayout.setOrientation(LinearLayout.HORIZONTAL);

        Bitmap mapImage;
        Bitmap callImage;

        String callButtonPath = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommon() + "shop/info_btn_call.png";
        callImage = BitmapFactory.decodeFile(new File(callButtonPath).getAbsolutePath());
        if(mainActivity.getAccelX() != 1){
            callImage = CommonUtils.scaleBitmap(callImage, callImage.getWidth() * mainActivity.getAccelX(), callImage.getHeight() * mainActivity.getAccelX());
        }
        context = getActivity();
        ImageButton callButton = new ImageButton(context);

        // Here the background is cleared with setBackground, with no API-level branch.
        callButton.setBackground(null);

        callButton.setImageBitmap(callImage);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The call flow is the same as in single mode but uses branch.getTel(). With no
                // matching branch, the empty record gives the error dialog or a CALLING event with
                // null, depending on what getTel returns.
                if(branch.getTel() != null && branch.getTel().equals("") == false){
                    String requestConfirm = resources.getString(R.string.dialog_confirm_title);
                    String callConfirm = resources.getString(R.string.dialog_call_confirm);
                    String buttonOK = resources.getString(R.string.dialog_button_yes);
                    String buttonCancel = resources.getString(R.string.dialog_button_no);

                    dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(requestConfirm)
                            .setMessage(callConfirm + branch.getTel())
                            .setPositiveButton(buttonOK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    listener.sendEvent(tag, "CALLING", branch.getTel());
                                    callPending = false;
                                }
                            })
                            .setNegativeButton(buttonCancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    callPending = false;
                                }
                            })
                            .create();
                }else{
                    String requestConfirm = resources.getString(R.string.dialog_confirm_title);
                    String requestError = resources.getString(R.string.dialog_call_error);
                    String buttonOK = resources.getString(R.string.dialog_button_close);

                    dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(requestConfirm)
                            .setMessage(requestError)
                            .setPositiveButton(buttonOK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    listener.sendEvent(tag, "CALLING", null);
                                    callPending = false;
                                }
                            })
                            .create();
                }
                // Not cancelable for the same reason as in single mode: callPending is cleared
                // only by the buttons.
                dialog.setCancelable(false);
                showCallDialog();
            }
        });


        android.widget.LinearLayout.LayoutParams callButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
        // Both buttons sit 20·wk_scale below the header, inset 20·wk_scale on their outer sides.
        callButtonParams.leftMargin = (int)(20f * wk_scale);
        callButtonParams.topMargin = (int)(20f * wk_scale);
        callButton.setLayoutParams(callButtonParams);

        mapButtonLayout.addView(callButton);

        String mapButtonPath = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommon() + "shop/info_btn_map.png";
        mapImage = BitmapFactory.decodeFile(new File(mapButtonPath).getAbsolutePath());
        // The LINE app id swaps both the button image and the click target, as in single mode.
        if(appId.equals(mainActivity.lineAppId)){
            mapImage = BitmapFactory.decodeResource(getResources(),R.drawable.info_btn_line);
        }
        if(mainActivity.getAccelX() != 1){
            mapImage = CommonUtils.scaleBitmap(mapImage, mapImage.getWidth() * mainActivity.getAccelX(), mapImage.getHeight() * mainActivity.getAccelX());
        }

        context = getActivity();
        ImageButton mapButton = new ImageButton(context);

        mapButton.setBackground(null);

        mapButton.setImageBitmap(mapImage);
        mapButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(appId.equals(mainActivity.lineAppId)){
                    String url = mainActivity.lineUrl;
                    Bundle extra = new Bundle();
                    extra.putString("MOVE_URL", url);
                    extra.putString("ACCESS", "1");
                    listener.logEvent(tag, "move_web", extra); //Web画面へ
                }else{
                    // The map event carries the branch's coordinates as "lat,lng" and the branch's
                    // name.
                    String location = String.valueOf(branch.getLatitude()) + "," + String.valueOf(branch.getLongitude());
                    Bundle extra = new Bundle();
                    extra.putString("LOCATION", location);
                    extra.putString("SHOP_NAME", branch.getName());
                    listener.sendEvent(tag, "open_map", extra); //アプリ内アクション
                }
            }
        });

        android.widget.LinearLayout.LayoutParams mapButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
        //グーグルマップボタン右端よせ
        mapButtonParams.rightMargin = (int)(20f * wk_scale);
        mapButtonParams.topMargin = (int)(20f * wk_scale);
        mapButton.setLayoutParams(mapButtonParams);

        mapButtonLayout.addView(mapButton);

        frame.addView(mapButtonLayout);

        //マルチボックス基本設定
        //親コンテナ（LinearLayout）生成
        context = getActivity();
        // This panel holds the favorite toggle and, for reservable shops, the reserve button. It
        // is added to frame before the flyer/news buttons and the info panel.
        multiPanel = new LinearLayout(context);
        multiPanel.setOrientation(LinearLayout.VERTICAL);
        multiPanel.setBackgroundResource(R.drawable.frame_border);



        // The panel width is touchX − 34·accelX, the same as the other boxes, and it is centred.
        int multiPanelWidth = (int) (mainActivity.getTouchX() - (34f * mainActivity.getAccelX()));
        LinearLayout.LayoutParams paramsPanel = new LinearLayout.LayoutParams(multiPanelWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsPanel.gravity = Gravity.CENTER_HORIZONTAL;

        multiPanel.setLayoutParams(paramsPanel);

        context = getActivity();
        // The add and added frames are layered in one FrameLayout, and visibility decides which
        // one shows.
        favoriteButtons = new FrameLayout(context);
        android.widget.LinearLayout.LayoutParams favParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        favParams.topMargin = (int)(8f * mainActivity.getAccelX());
        favoriteButtons.setLayoutParams(favParams);

        context = getActivity();
        addFrame = new FrameLayout(context);

        // Both favorite images come from multi/ under the common path and are scaled by accelX
        // when that is not 1.
        fullPath  = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommon() + "multi/multi_info_add.png";
        Bitmap addImage = BitmapFactory.decodeFile(new File(fullPath).getAbsolutePath());
        if(mainActivity.getAccelX() != 1){
            addImage = CommonUtils.scaleBitmap(addImage, addImage.getWidth() * mainActivity.getAccelX(), addImage.getHeight() * mainActivity.getAccelX());
        }

        context = getActivity();
        ImageButton addButton = new ImageButton(context);

        addButton.setBackground(null);

        addButton.setImageBitmap(addImage);


        // Tapping add always sets the target state to registered. With the favorite limit on and
        // at least one entry already stored, it only shows the limit message. For example, limit
        // on with 1 entry gives the message; limit off gives a toggle.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                favoriteRegistered = true;
                if(mainActivity.favoriteLimitEnabled){
                    if(mainActivity.favoriteShopData.getEntries().size() >= 1){

                        showFavoriteLimitMessage();
                    } else{
                        toggleFavorite();
                    }
                } else {
                    toggleFavorite();
                }
            }
        });

        LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        addButton.setLayoutParams(addParams);

        addFrame.addView(addButton);
        favoriteButtons.addView(addFrame);

        context = getActivity();
        addedFrame = new FrameLayout(context);

        fullPath  = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommon() + "multi/multi_info_added.png";
        Bitmap kanryImage = BitmapFactory.decodeFile(new File(fullPath).getAbsolutePath());
        if(mainActivity.getAccelX() != 1){
            kanryImage = CommonUtils.scaleBitmap(kanryImage, kanryImage.getWidth() * mainActivity.getAccelX(), kanryImage.getHeight() * mainActivity.getAccelX());
        }

        context = getActivity();
        ImageButton addedButton = new ImageButton(context);

        addedButton.setBackground(null);

        addedButton.setImageBitmap(kanryImage);


        // Tapping added sets the target state to not registered and starts the toggle.
        addedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                favoriteRegistered = false;
                toggleFavorite();
            }
        });

        LinearLayout.LayoutParams addedParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        addedButton.setLayoutParams(addedParams);

        addedFrame.addView(addedButton);
        favoriteButtons.addView(addedFrame);

        // The initial visibility follows favoriteRegistered, which is false on a fresh instance,
        // so add shows first. INVISIBLE keeps the hidden frame's space.
        if(favoriteRegistered){
            addedFrame.setVisibility(View.VISIBLE);
            addFrame.setVisibility(View.INVISIBLE);

        } else{
            addFrame.setVisibility(View.VISIBLE);
            addedFrame.setVisibility(View.INVISIBLE);
        }

        //すでにお気に入りに登録されているかを判定
        if(mainActivity.favoriteShopData.getShopIds() != null && mainActivity.favoriteShopData.getShopIds().size() != 0){
            if(mainActivity.favoriteShopData.getShopIds().contains(shopId)){
                addedFrame.setVisibility(View.VISIBLE);
                addFrame.setVisibility(View.GONE);
            } else{
                addedFrame.setVisibility(View.GONE);
                addFrame.setVisibility(View.VISIBLE);
            }
        }

        multiPanel.addView(favoriteButtons);

        // hasReservation is taken from the last shopListData entry whose id equals shopId.
        ArrayList<ShopListData> shops = mainActivity.shopListData.getShops();
        for (int i = 0; i < shops.size(); i++) {
            if (shops.get(i).getId() == shopId) {
                hasReservation = shops.get(i).isReservationFlag();
            }
        }
        //予約できる店舗の場合
        if(hasReservation){
            // The reserve button image is scaled like the other buttons and added under the
            // favorite toggle.
            fullPath  = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommon() + "multi/multi_info_reserve.png";
            Bitmap yoyakuImage = BitmapFactory.decodeFile(new File(fullPath).getAbsolutePath());
            if(mainActivity.getAccelX() != 1){
                yoyakuImage = CommonUtils.scaleBitmap(yoyakuImage, yoyakuImage.getWidth() * mainActivity.getAccelX(), yoyakuImage.getHeight() * mainActivity.getAccelX());
            }

            context = getActivity();
            ImageButton reserveButton = new ImageButton(context);

            reserveButton.setBackground(null);

            reserveButton.setImageBitmap(yoyakuImage);
            reserveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On tap, every entry matching shopId that has a non-empty reservation URL
                    // sends its own move_web event, so duplicates would each send one.
                    ArrayList<ShopListData> shops = mainActivity.shopListData.getShops();
                    for (int i = 0; i < shops.size(); i++) {
                        if (shops.get(i).getId() == shopId && shops.get(i).getReservationUrl() != null && shops.get(i).getReservationUrl().equals("") == false) {
                            String url = shops.get(i).getReservationUrl();
                            Bundle extra = new Bundle();
                            extra.putString("MOVE_URL", url);
                            extra.putString("ACCESS", "1");
                            listener.logEvent(tag, "move_web", extra); //Web画面へ
                        }
                    }
                }
            });
            android.widget.LinearLayout.LayoutParams reserveButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // A negative top margin of −15·accelX pulls the reserve button up towards the favorite
            // buttons.
            reserveButtonParams.topMargin = -(int)(15f * mainActivity.getAccelX());
            reserveButton.setLayoutParams(reserveButtonParams);

            multiPanel.addView(reserveButton);

        }
        // The multi panel is added before the flyer and news buttons and the info panel.
        frame.addView(multiPanel);

        // defaultMargin (30·wk_scale) is the gap above the info panel when neither optional button
        // sets one.
        int defaultMargin = (int) (30f * wk_scale);

        context = getActivity();
        ChirashiTableLayout = new LinearLayout(context);
        ChirashiTableLayout.setOrientation(LinearLayout.VERTICAL);

        // The display metrics are used to turn the flyer and news margins from dp into pixels.
        DisplayMetrics metrics = resources.getDisplayMetrics();

        //バナー設定をする
        Bitmap bitmap_bg_img;
        Button button1;
        Button button2;
        int panelTopMargin;

        //チラシボタンの表示設定
        String chiraShiImageName = mainActivity.shopListData.getShopExtension(shopId, "extension1");
        // The flyer button appears only when the shop's extension1 value is non-null and
        // non-empty. Its image comes from shop/ or, when alternateButtonImages is set, from
        // coopdeli/.
        if (chiraShiImageName != null && chiraShiImageName.length() > 0) {

            String flyerButtonPath = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommon() + "shop/info_btn_chirashi.png";

            File imgFile = new  File(flyerButtonPath);

            // The alternate image flag only swaps the path; the rest of the flyer setup is the
            // same.
            if(mainActivity.alternateButtonImages){
               String altFlyerButtonPath = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommon() + "coopdeli/info_btn_chirashi.png";
               imgFile = new File(altFlyerButtonPath);
            }

            // A missing or undecodable image gives null, and then no flyer button is added and
            // panelTopMargin falls back to defaultMargin.
            bitmap_bg_img = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

            // The button is sized to the scaled bitmap, which is its background. For example,
            // 200×80 at accelX 1.5 gives a 300×120 button.
            if(bitmap_bg_img != null){
                if(mainActivity.getAccelX() != 1){
                    bitmap_bg_img = CommonUtils.scaleBitmap(bitmap_bg_img,bitmap_bg_img.getWidth() * mainActivity.getAccelX(),bitmap_bg_img.getHeight() * mainActivity.getAccelX());
                }
                context = getActivity();
                button1 = new Button(context);
                button1.setBackground(new BitmapDrawable(getResources(), bitmap_bg_img));
                int w = bitmap_bg_img.getWidth(); //画像の幅
                int h = bitmap_bg_img.getHeight(); //画像の高さ
                button1.setWidth(w);
                button1.setHeight(h);
                button1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ArrayList<ShopListData> shops =mainActivity.shopListData.getShops();

                        for(int i = 0; i < shops.size(); i++){
                            if(shops.get(i).getId() == shopId){
                                // On tap, the entry's extension JSON is read again. isNull is true
                                // for a missing key or a JSON null; otherwise its string becomes
                                // MOVE_URL. A JSONException is ignored, so nothing is sent then.
                                JSONObject ex = shops.get(i).getExtension();

                                try{
                                    if(!ex.isNull("extension1")){

                                        String value = ex.getString("extension1");
                                        Bundle extra = new Bundle();
                                        extra.putString("MOVE_URL", value);
                                        extra.putString("ACCESS", "1");
                                        listener.logEvent(tag, "move_web", extra); //Web画面へ
                                    }
                                }catch(JSONException je){

                                }
                               
                            }
                        }
                    }
                });

                android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // A 10 dp top margin centres the flyer button below the multi panel; at density 3
                // that is 30 px.
                int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);

                params.gravity = Gravity.CENTER_HORIZONTAL;
                params.topMargin = margin;
                button1.setLayoutParams(params);

                ChirashiTableLayout.addView(button1);

                // When the flyer is shown, the info panel's top gap shrinks to 10 dp.
                panelTopMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
            } else {
                panelTopMargin = defaultMargin;
            }
        } else {
            panelTopMargin = defaultMargin;
        }

        //ニュースボタンの表示設定
        String newsImageName = "";
        newsImageName = mainActivity.shopListData.getShopExtension(shopId, "extension2");
        // The news button follows the same rules with extension2 and the info_btn_news images.
        if (newsImageName != null && newsImageName.length() > 0) {
            String newsButtonPath = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommon() + "shop/info_btn_news.png";

            File imgFile = new  File(newsButtonPath);

            if(mainActivity.alternateButtonImages){
                String altNewsButtonPath = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommon() + "coopdeli/info_btn_news.png";
                imgFile = new File(altNewsButtonPath);
            }

            // As with the flyer, a null decode skips the news button and leaves panelTopMargin
            // unchanged.
            bitmap_bg_img = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            if(bitmap_bg_img != null){
                if(mainActivity.getAccelX() != 1){
                    bitmap_bg_img = CommonUtils.scaleBitmap(bitmap_bg_img,bitmap_bg_img.getWidth() * mainActivity.getAccelX(),bitmap_bg_img.getHeight() * mainActivity.getAccelX());
                }

                context = getActivity();
                button2 = new Button(context);
                button2.setBackground(null);

                button2.setBackground(new BitmapDrawable(getResources(), bitmap_bg_img));
                int newsButtonWidth = bitmap_bg_img.getWidth(); //画像の幅
                int newsButtonHeight = bitmap_bg_img.getHeight(); //画像の高さ
                button2.setWidth(newsButtonWidth);
                button2.setHeight(newsButtonHeight);
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayList<ShopListData> shops = mainActivity.shopListData.getShops();

                        for (int i = 0; i < shops.size(); i++) {
                            if (shops.get(i).getId() == shopId) {
                                JSONObject ex = shops.get(i).getExtension();
                                try {
									if (!ex.isNull("extension2")) {
										String value = ex.getString("extension2");
										Bundle extra = new Bundle();
										extra.putString("MOVE_URL", value);
										extra.putString("ACCESS", "1");
										listener.logEvent(tag, "move_web", extra); //Web画面へ
									}
								}catch(JSONException je){

								}

                            }
                        }
                    }
                });

                android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // The news button gets a 6 dp top margin and a 10 dp bottom margin.
                int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);
                params.gravity = Gravity.CENTER_HORIZONTAL;
                params.topMargin = margin;
                margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
                params.bottomMargin = margin;
                button2.setLayoutParams(params);

                ChirashiTableLayout.addView(button2);
                // Once the news button is shown, the info panel's top gap becomes 0, because the
                // news button's own bottom margin spaces them. For example, flyer only gives 10
                // dp, both give 0, neither gives 30·wk_scale.
                panelTopMargin = 0;
            }
        }

        // The flyer and news buttons share one vertical container, added even when it is empty.
        frame.addView(ChirashiTableLayout);

        //枠を作る
        context = getActivity();
        // The info panel is built the same way as in single mode but reads `branch`.
        infoPanel = new LinearLayout(context);
        infoPanel.setOrientation(LinearLayout.VERTICAL);
        infoPanel.setBackgroundResource(R.drawable.frame_border);

        int infoPanelWidth = (int) (mainActivity.getTouchX() - (34f * mainActivity.getAccelX()));
        LinearLayout.LayoutParams paramsPanel2 = new LinearLayout.LayoutParams(infoPanelWidth, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
        paramsPanel2.gravity = Gravity.CENTER_HORIZONTAL;


        // The gap worked out from the optional buttons is applied here. The else branch at the end
        // may replace these params.
        paramsPanel2.topMargin = panelTopMargin;
        infoPanel.setLayoutParams(paramsPanel2);

        //ショップタイトル
        context = getActivity();
        TextView shopTitle = new TextView(context);
        // The title, description and detail rows below all read the branch record chosen in
        // onCreate.
        shopTitle.setText(branch.getName());
        shopTitle.setTextSize(mainActivity.getAccelX() * 20f);
        shopTitle.setTextColor(Color.BLACK);
        shopTitle.setTypeface(Typeface.SERIF, Typeface.BOLD);
        shopTitle.setPadding((int)(25f * wk_scale), (int)(10f * wk_scale), (int)(25f * wk_scale), 0);
        infoPanel.addView(shopTitle);
        //タイトル下線

        String path1 = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "common/common_dot_line.png";
        // bitmap_bg_img now holds the dot-line rule. Its scaled width is reused as titleLineWidth
        // for the sub-shop rows at the end.
        bitmap_bg_img = BitmapFactory.decodeFile(new File(path1).getAbsolutePath());
        if(mainActivity.getAccelX() != 1){
            // When accelX is not 1, the rule is scaled to touchX wide, so titleLineWidth equals
            // touchX. Otherwise it keeps the file's width.
            bitmap_bg_img = CommonUtils.scaleBitmap(bitmap_bg_img,mainActivity.getTouchX(),bitmap_bg_img.getHeight() * mainActivity.getAccelX());
        }

        context = getActivity();
        ImageView titleRule = new ImageView(context);
        titleRule.setScaleType(ImageView.ScaleType.FIT_XY);
        titleRule.setImageBitmap(bitmap_bg_img);
        android.widget.LinearLayout.LayoutParams paramsRule = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bitmap_bg_img.getHeight());
        paramsRule.topMargin = (int)(mainActivity.getAccelX() *10);
        titleRule.setLayoutParams(paramsRule);
        infoPanel.addView(titleRule);

        //店舗説明文
        context = getActivity();
        TextView shopExpTitle = new TextView(context);
        shopExpTitle.setText(branch.getExplain());
        shopExpTitle.setTextSize(mainActivity.getAccelX() * 14f);
        shopExpTitle.setTextColor(Color.BLACK);
        shopExpTitle.setPadding((int)(25f * wk_scale), (int)(10f * wk_scale), (int)(25f * wk_scale), 0);
        infoPanel.addView(shopExpTitle);



        String addressTitleStr = "住所";
        if(resources != null) {
            addressTitleStr = resources.getString(R.string.access_address);
        }
        context = getActivity();
        layoutForAddress = new LinearLayout(context);
        layoutForAddress.setOrientation(LinearLayout.HORIZONTAL);


        context = getActivity();
        addressTitle = new TextView(context);
        addressTitle.setText(addressTitleStr);
        addressTitle.setTextSize(mainActivity.getAccelX() * 12f);
        addressTitle.setTextColor(Color.BLACK);
        addressTitle.setBackgroundColor(Color.parseColor("#f0efed"));
        LinearLayout.LayoutParams paramsForAddressTitle = new LinearLayout.LayoutParams((int)(mainActivity.getTouchX() * 0.2), LinearLayout.LayoutParams.MATCH_PARENT);
        addressTitle.setLayoutParams(paramsForAddressTitle);
        addressTitle.setPadding((int)(15f * wk_scale), (int)(10f * wk_scale) , (int)(15f * wk_scale), (int)(10f * wk_scale));

        layoutForAddress.addView(addressTitle);

        context = getActivity();
        addressContents = new TextView(context);
        addressContents.setGravity(Gravity.CENTER_VERTICAL);
        addressContents.setTextSize(mainActivity.getAccelX() * 14f);
        addressContents.setTextColor(Color.BLACK);

        // Only the address is checked here; the zip is put in front of it as it stands, followed
        // by a line break.
        if(branch.getAddress() != null && branch.getAddress().isEmpty() == false && branch.getAddress().equals("") == false) {
            addressContents.setText(branch.getZip() + "\n" + branch.getAddress());
        }else{
            addressContents.setText("-");
        }

        LinearLayout.LayoutParams paramsForAddressContent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);

        paramsForAddressContent.bottomMargin = (int)(mainActivity.getAccelX() * 20f);

        addressContents.setLayoutParams(paramsForAddressContent);
        addressContents.setPadding((int)(25f * wk_scale), 0 , (int)(25f * wk_scale), 0);


        layoutForAddress.addView(addressContents);


        LinearLayout.LayoutParams paramsForArea = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsForArea.topMargin = (int) (10f * wk_scale);
        paramsForArea.leftMargin = (int) (17f * wk_scale);
        paramsForArea.rightMargin = (int) (17f * wk_scale);
        layoutForAddress.setLayoutParams(paramsForArea);


        infoPanel.addView(layoutForAddress);
        //新規エリア　電話番号
        String phoneTitleStr = "電話番号";
        if(resources != null) {
            phoneTitleStr = resources.getString(R.string.access_telephone);
        }
        context = getActivity();
        layoutForPhone = new LinearLayout(context);
        layoutForPhone.setOrientation(LinearLayout.HORIZONTAL);


        context = getActivity();
        phoneMailTitle = new TextView(context);
        phoneMailTitle.setText(phoneTitleStr);
        phoneMailTitle.setGravity(Gravity.CENTER_VERTICAL);
        phoneMailTitle.setTextSize(mainActivity.getAccelX() * 12f);
        phoneMailTitle.setTextColor(Color.BLACK);
        phoneMailTitle.setBackgroundColor(Color.parseColor("#f0efed"));
        LinearLayout.LayoutParams paramsForPhoneTitle = new LinearLayout.LayoutParams((int)(mainActivity.getTouchX() * 0.2), LinearLayout.LayoutParams.WRAP_CONTENT);

        phoneMailTitle.setLayoutParams(paramsForPhoneTitle);
        phoneMailTitle.setPadding((int)(15f * wk_scale), (int)(10f * wk_scale) , (int)(15f * wk_scale), (int)(10f * wk_scale));

        Locale loc = Locale.getDefault();

        // This builder tests the locale's language code for exactly "ja" or "th". For example,
        // "ja_JP" has language "ja" and gets a single-line phone label.
        if(loc.getLanguage().equals("ja") || loc.getLanguage().equals("th")){
            phoneMailTitle.setSingleLine(true);
        }


        layoutForPhone.addView(phoneMailTitle);

        context = getActivity();
        phoneMailContents = new TextView(context);
        phoneMailContents.setGravity(Gravity.CENTER_VERTICAL);
        phoneMailContents.setTextSize(mainActivity.getAccelX() * 14f);
        phoneMailContents.setTextColor(Color.BLACK);
        // The branch's number is shown as is, or "-" when it is missing or empty.
        if(branch.getTel() != null && branch.getTel().isEmpty() == false && branch.getTel().equals("") == false) {
            phoneMailContents.setText(branch.getTel());
        }else{
            phoneMailContents.setText("-");
        }

        LinearLayout.LayoutParams paramsForPhoneContent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);

        paramsForPhoneContent.gravity = Gravity.CENTER_VERTICAL;
        phoneMailContents.setLayoutParams(paramsForPhoneContent);
        phoneMailContents.setPadding((int)(25f * wk_scale), 0 , (int)(25f * wk_scale), 0);


        layoutForPhone.addView(phoneMailContents);


        LinearLayout.LayoutParams paramsForPhone = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsForPhone.topMargin = (int) (2f * wk_scale);
        paramsForPhone.leftMargin = (int) (17f * wk_scale);
        paramsForPhone.rightMargin = (int) (17f * wk_scale);
        layoutForPhone.setLayoutParams(paramsForPhone);


        infoPanel.addView(layoutForPhone);

        //新規エリア 営業時間
        String openhourTitleStr = "営業時間";
        if(resources != null) {
            openhourTitleStr = resources.getString(R.string.access_officehour);
        }
        context = getActivity();
        layoutForOpenhour = new LinearLayout(context);
        layoutForOpenhour.setOrientation(LinearLayout.HORIZONTAL);


        context = getActivity();
        timeTitle = new TextView(context);
        timeTitle.setText(openhourTitleStr);
        timeTitle.setTextSize(mainActivity.getAccelX() * 12f);
        timeTitle.setTextColor(Color.BLACK);
        timeTitle.setBackgroundColor(Color.parseColor("#f0efed"));
        timeTitle.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams paramsForOpenhourTitle = new LinearLayout.LayoutParams((int)(mainActivity.getTouchX() * 0.2), LinearLayout.LayoutParams.WRAP_CONTENT);
        timeTitle.setLayoutParams(paramsForOpenhourTitle);
        timeTitle.setPadding((int)(15f * wk_scale), (int)(10f * wk_scale) , (int)(15f * wk_scale), (int)(10f * wk_scale));


        layoutForOpenhour.addView(timeTitle);

        context = getActivity();
        timeContents = new TextView(context);
        timeContents.setGravity(Gravity.CENTER_VERTICAL);
        timeContents.setTextSize(mainActivity.getAccelX() * 14f);
        timeContents.setTextColor(Color.BLACK);
        if(branch.getOpenHours() != null && branch.getOpenHours().isEmpty() == false && branch.getOpenHours().equals("") == false) {
            timeContents.setText(branch.getOpenHours());
        }else{
            timeContents.setText("-");
        }

        LinearLayout.LayoutParams paramsForOpenhourContent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsForOpenhourContent.bottomMargin = (int)(20f * wk_scale);
        timeContents.setLayoutParams(paramsForOpenhourContent);
        timeContents.setPadding((int)(25f * wk_scale), 0 , (int)(25f * wk_scale), 0);


        layoutForOpenhour.addView(timeContents);


        LinearLayout.LayoutParams paramsForOpenhour = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsForOpenhour.topMargin = (int) (2f * wk_scale);
        paramsForOpenhour.leftMargin = (int) (17f * wk_scale);
        paramsForOpenhour.rightMargin = (int) (17f * wk_scale);
        layoutForOpenhour.setLayoutParams(paramsForOpenhour);


        infoPanel.addView(layoutForOpenhour);

        //新規エリア 定休日
        String holidayTitleStr = "定休日";
        if(resources != null) {
            holidayTitleStr = resources.getString(R.string.access_holiday);
        }
        context = getActivity();
        layoutForHoliday = new LinearLayout(context);
        layoutForHoliday.setOrientation(LinearLayout.HORIZONTAL);


        context = getActivity();
        holidayTitle = new TextView(context);
        holidayTitle.setText(holidayTitleStr);
        holidayTitle.setGravity(Gravity.CENTER_VERTICAL);
        holidayTitle.setTextSize(mainActivity.getAccelX() * 12f);
        holidayTitle.setTextColor(Color.BLACK);
        loc = Locale.getDefault();

        //言語により、1行表示にする
        if(loc.getLanguage().equals("ja") || loc.getLanguage().equals("th")){
            holidayTitle.setSingleLine(true);
        }

        holidayTitle.setBackgroundColor(Color.parseColor("#f0efed"));
        LinearLayout.LayoutParams paramsForHolidayTitle = new LinearLayout.LayoutParams((int)(mainActivity.getTouchX() * 0.2), LinearLayout.LayoutParams.WRAP_CONTENT);
        holidayTitle.setLayoutParams(paramsForHolidayTitle);
        holidayTitle.setPadding((int)(15f * wk_scale), (int)(10f * wk_scale) , (int)(15f * wk_scale), (int)(10f * wk_scale));


        layoutForHoliday.addView(holidayTitle);

        context = getActivity();
        holidayContents = new TextView(context);
        holidayContents.setGravity(Gravity.CENTER_VERTICAL);
        holidayContents.setTextSize(mainActivity.getAccelX() * 14f);
        holidayContents.setTextColor(Color.BLACK);
        if(branch.getHoliday()!= null && branch.getHoliday().isEmpty() == false && branch.getHoliday().equals("") == false) {
            holidayContents.setText(branch.getHoliday());
        }else{
            holidayContents.setText("-");
        }

        LinearLayout.LayoutParams paramsForHolidayContent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsForHolidayContent.gravity = Gravity.CENTER_VERTICAL;
        holidayContents.setLayoutParams(paramsForHolidayContent);
        holidayContents.setPadding((int)(25f * wk_scale), 0 , (int)(25f * wk_scale), 0);


        layoutForHoliday.addView(holidayContents);


        LinearLayout.LayoutParams paramsForHoliday = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The holiday row overlaps the hours row by 3·wk_scale and ends with defaultMargin before
        // the SNS table.
        paramsForHoliday.topMargin = (int)(-3f * wk_scale);
        paramsForHoliday.leftMargin = (int) (17f * wk_scale);
        paramsForHoliday.rightMargin = (int) (17f * wk_scale);
        paramsForHoliday.bottomMargin = defaultMargin;
        layoutForHoliday.setLayoutParams(paramsForHoliday);

        infoPanel.addView(layoutForHoliday);

        //SNSアイコンのレイアウト
        context = getActivity();
        // The SNS rows follow the same order and conditions as in single mode, reading `branch`.
        TableLayout snsLayout = new TableLayout(context);

        //ホームページ
        SnsRow snsRow0;
        context = getActivity();
        snsRow0 = new SnsRow(context);
        // As in single mode, the homepage row only needs a non-null URL.
        if (branch.getUrl() != null) {
            snsLayout.addView(snsRow0.createRow(0));

			snsRow0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle extra = new Bundle();
					extra.putString("MOVE_URL", branch.getUrl());
					extra.putString("ACCESS", "1");
					listener.logEvent(tag,"move_web", extra); //Web画面へ
				}
			});
        }//メール
        SnsRow snsRow5;
        context = getActivity();
        snsRow5 = new SnsRow(context);
        if (branch.getEmail() != null && branch.getEmail().isEmpty() == false && branch.getEmail().equals("") == false) {
            snsLayout.addView(snsRow5.createRow(1));
            snsRow5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle extra = new Bundle();
                    extra.putString("SHOP_MAIL", branch.getEmail());
                    extra.putString("ACCESS", "1");
                    listener.sendEvent(tag, "open_mail", extra);
                }
            });
        }//LINE
        SnsRow snsRow2;
        context = getActivity();
        snsRow2 = new SnsRow(context);
        if (branch.getLineId() != null && branch.getLineId().isEmpty() == false && branch.getLineId().equals("") == false) {
            snsLayout.addView(snsRow2.createRow(2));
            snsRow2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle extra = new Bundle();
                    extra.putString("MOVE_URL", branch.getLineId());
                    extra.putString("ACCESS", "1");
                    listener.logEvent(tag, "move_web", extra); //Web画面へ
                }
            });
        }//Twitter
        SnsRow snsRow3;
        context = getActivity();
        snsRow3 = new SnsRow(context);
        if (branch.getTwitterUrl() != null &&  branch.getTwitterUrl().isEmpty() == false && branch.getTwitterUrl().equals("") == false) {
            snsLayout.addView(snsRow3.createRow(3));
            snsRow3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle extra = new Bundle();
                    extra.putString("MOVE_URL", branch.getTwitterUrl());
                    extra.putString("ACCESS", "1");
                    listener.logEvent(tag, "move_web", extra); //Web画面へ
                }
            });
        }//Facebook
        SnsRow snsRow4;
        context = getActivity();
        snsRow4 = new SnsRow(context);
        if (branch.getFacebookUrl() != null && branch.getFacebookUrl().isEmpty() == false && branch.getFacebookUrl().equals("") == false) {
            snsLayout.addView(snsRow4.createRow(4));
            snsRow4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle extra = new Bundle();
                    extra.putString("MOVE_URL", branch.getFacebookUrl());
                    extra.putString("ACCESS", "1");
                    listener.logEvent(tag, "move_web", extra); //Web画面へ
                }
            });
        }//ブログ
        SnsRow snsRow1;
        context = getActivity();
        snsRow1 = new SnsRow(context);
        if (branch.getBlogUrl() != null && branch.getBlogUrl().isEmpty() == false && branch.getBlogUrl().equals("") == false ) {
            snsLayout.addView(snsRow1.createRow(5));
            snsRow1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle extra = new Bundle();
                    extra.putString("MOVE_URL", branch.getBlogUrl());
                    extra.putString("ACCESS", "1");
                    listener.logEvent(tag, "move_web", extra); //Web画面へ
                }
            });
        }

        // The SNS table is added before the map.
        infoPanel.addView(snsLayout);

        //地図生成
        context = getActivity();
        // The map setup matches single mode: created, started, requested asynchronously and sized
        // square at 95% of touchX.
        mapView = new MapView(context);
        mapView.onCreate(mapState);
        mapView.onResume();
        //Google Maps表示
        mapView.getMapAsync(this);

        android.widget.LinearLayout.LayoutParams paramsMap = new LinearLayout.LayoutParams((int)(mainActivity.getTouchX() * 0.95)
                , (int)(mainActivity.getTouchX() * 0.95));

        paramsMap.gravity = Gravity.CENTER_HORIZONTAL;


        mapView.setLayoutParams(paramsMap);

        //緯度経度をセット
        latitude = branch.getLatitude();
        // onMapReady will centre on these branch coordinates.
        longitude = branch.getLongitude();

        infoPanel.setClipToPadding(true);
        infoPanel.setClipChildren(true);

        infoPanel.addView(mapView);

        // After this, either the sub-shop list follows, or the info panel is the last block and
        // gets new bottom spacing.
        frame.addView(infoPanel);

        //支店一覧を描画
        if(fromList == false && branch.getShops().size() > 0 && imageMode == -1){

            // The sub-shop list is shown only for a direct launch (not from the list, no
            // ACCESS_IMG) when the branch has sub-shops, starting at index 0. Its first row's
            // width comes from the dot-line rule measured above.
            float titleLineWidth = bitmap_bg_img.getWidth();

            String path = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "shop/infoIcon_arrow.png";

            File imgFile = new  File(path);


            // This arrow decode is used for the first row's width calculation.
            Bitmap bm = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

            if(mainActivity.getAccelX() != 1){
                bm = CommonUtils.scaleBitmap(bm,bm.getWidth() * mainActivity.getAccelX(),bm.getHeight() * mainActivity.getAccelX());
            }


            // The first row shows branch.getShops().get(0). The loop below adds the others, each
            // after a separator.
            ShopListData shopWk = branch.getShops().get(0);

            context = getActivity();
            LinearLayout wk_container = new LinearLayout(context);
            wk_container.setOrientation(LinearLayout.VERTICAL);


            wk_container.setBackgroundResource(R.drawable.frame_border);

            context = getActivity();
            FrameLayout fl = new FrameLayout(context);

            //店舗1を作る
            context = getActivity();
            TextView shop_name = new TextView(context);
            shop_name.setTextColor(Color.BLACK);
            shop_name.setGravity(Gravity.CENTER_VERTICAL);
            shop_name.setTextSize(mainActivity.getAccelX() * 17f);
            shop_name.setText(shopWk.getName());
            shop_name.setPadding((int)(wk_scale * 20f), 0 , (int)(25f * wk_scale), 0);


            // The first row's name width is the rule width minus the arrow width minus 50·accelX.
            // For example, 1080 − 60 − 75 = 945 px.
            int nameWidth = (int)titleLineWidth - bm.getWidth() - (int)(mainActivity.getAccelX() * 50);


            FrameLayout.LayoutParams paramsShopName = new FrameLayout.LayoutParams(nameWidth, FrameLayout.LayoutParams.MATCH_PARENT);
            paramsShopName.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
            int topBottom =(int)(10f*wk_scale);
            paramsShopName.topMargin = topBottom;
            paramsShopName.bottomMargin = topBottom;
            shop_name.setLayoutParams(paramsShopName);

            fl.addView(shop_name);

            bm = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

            if(mainActivity.getAccelX() != 1){
                bm = CommonUtils.scaleBitmap(bm,bm.getWidth() * mainActivity.getAccelX(),bm.getHeight() * mainActivity.getAccelX());
            }

            context = getActivity();
            ImageView imageShopName = new ImageView(context);
            imageShopName.setImageBitmap(bm);


            int w2 = bm.getWidth(); //画像の幅
            int h2 = bm.getHeight(); //画像の高さ

            FrameLayout.LayoutParams imageShopNameParams = new FrameLayout.LayoutParams(w2,h2);

            imageShopNameParams.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
            imageShopNameParams.rightMargin = (int)(20f * wk_scale);
            imageShopName.setLayoutParams(imageShopNameParams);

            fl.addView(imageShopName);

            // Tapping the first row logs move_branch with the INFO_ID of sub-shop 0.
            fl.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {
                    ShopListData shop = branch.getShops().get(0);

                    Bundle extra = new Bundle();
                    extra.putInt("INFO_ID", shop.getId());
                    listener.logEvent(tag,"move_branch", extra); //店舗画面へ
                }
            });
            wk_container.addView(fl);

            // Rows for sub-shops 1 and up each start with a separator whose scaled width, rather
            // than the rule's, sets that row's name width.
            for(int i = 1; i < branch.getShops().size(); i++){
                path1 = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon()+"common/common_line.png";
                Bitmap wk_bitmap1 = BitmapFactory.decodeFile(new File(path1).getAbsolutePath());
                if(mainActivity.getAccelX() != 1){
                    wk_bitmap1 = CommonUtils.scaleBitmap(wk_bitmap1,mainActivity.getTouchX(),wk_bitmap1.getHeight() * mainActivity.getAccelX());
                }
                // When accelX is not 1, this width equals touchX, matching titleLineWidth, so all
                // rows align.
                float wk_lineWidth = (float)(wk_bitmap1.getWidth());

                context = getActivity();
                ImageView lineView = new ImageView(context);

                lineView.setImageBitmap(wk_bitmap1);

                LinearLayout.LayoutParams lineParamsC = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lineView.setLayoutParams(lineParamsC);
                wk_container.addView(lineView);

                bm = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

                if(mainActivity.getAccelX() != 1){
                    bm = CommonUtils.scaleBitmap(bm,bm.getWidth() * mainActivity.getAccelX(),bm.getHeight() * mainActivity.getAccelX());
                }

                //店舗を作る
                ShopListData shop = branch.getShops().get(i);

                context = getActivity();
                fl = new FrameLayout(context);

                context = getActivity();
                shop_name = new TextView(context);
                shop_name.setTextColor(Color.BLACK);
                shop_name.setGravity(Gravity.CENTER_VERTICAL);
                shop_name.setTextSize(mainActivity.getAccelX() * 17f);
                shop_name.setText(shop.getName());
                shop_name.setPadding((int)(wk_scale * 20f), 0 , (int)(25f * wk_scale), 0);

                // Same formula as the first row, using the separator width.
                nameWidth = (int)wk_lineWidth - bm.getWidth() - (int)(mainActivity.getAccelX() * 50);


                paramsShopName = new FrameLayout.LayoutParams(nameWidth, FrameLayout.LayoutParams.MATCH_PARENT);

                topBottom =(int)(10f*wk_scale);
                paramsShopName.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
                paramsShopName.topMargin = topBottom;
                paramsShopName.bottomMargin = topBottom;
                shop_name.setLayoutParams(paramsShopName);

                fl.addView(shop_name);

                context = getActivity();
                imageShopName = new ImageView(context);
                imageShopName.setImageBitmap(bm);


                w2 = bm.getWidth(); //画像の幅
                h2 = bm.getHeight(); //画像の高さ

                imageShopNameParams = new FrameLayout.LayoutParams(w2,h2);

                imageShopNameParams.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
                imageShopNameParams.rightMargin = (int)(20f * wk_scale);
                imageShopName.setLayoutParams(imageShopNameParams);

                fl.addView(imageShopName);

                // The final index copy lets each row's listener open its own sub-shop.
                final int wk_no = i;

                fl.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View v) {
                        ShopListData shop = branch.getShops().get(wk_no);

                        Bundle extra = new Bundle();
                        extra.putInt("INFO_ID", shop.getId());
                        listener.logEvent(tag,"move_branch", extra); //店舗画面へ
                    }
                });
                wk_container.addView(fl);

            }

            // The list box is 30 dp below the info panel, as wide as the other boxes, and ends
            // with 130·wk_scale of bottom margin.
            int branchListTopMargin = CommonUtils.dpToPx(getActivity(), 30);
            int branchListWidth = (int) (mainActivity.getTouchX() - (34f * mainActivity.getAccelX()));
            LinearLayout.LayoutParams paramsContainer = new LinearLayout.LayoutParams(branchListWidth, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
            paramsContainer.gravity = Gravity.CENTER_HORIZONTAL;


            paramsContainer.topMargin = branchListTopMargin;
            // As the last block on the page, the list gets the large bottom margin.
            paramsContainer.bottomMargin = (int)(130f * wk_scale);
            wk_container.setLayoutParams(paramsContainer);

            frame.addView(wk_container);
        }else{

            // Without a sub-shop list, the info panel is the last block. Its params are replaced
            // with the same width and top gap plus a 110·wk_scale bottom margin.
            int panelWidth = (int) (mainActivity.getTouchX() - (34f * mainActivity.getAccelX()));
            LinearLayout.LayoutParams h = new LinearLayout.LayoutParams(panelWidth, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
            h.gravity = Gravity.CENTER_HORIZONTAL;



            h.topMargin = panelTopMargin;
            h.bottomMargin = (int)(110f * wk_scale);

            // The new params apply to the panel already added to frame.
            infoPanel.setLayoutParams(h);

        }
    }

    //お気に入り状態のトグル
    public void toggleFavorite() {
        // The Handler binds to the calling thread's looper. Callers here are click listeners on
        // the main thread, so the posted checks touch views on the main thread.
        final Handler handler = new Handler();
        String loadingMessage = resources.getString(R.string.dialog_load_message);
        final ProgressDialog dialog1 = new ProgressDialog(getActivity());
        dialog1.setMessage(loadingMessage);
        dialog1.setIndeterminate(false);
        dialog1.setCancelable(false);

        // A non-cancelable progress dialog blocks the screen until one of the checks below
        // dismisses it.
        dialog1.show();

        // Both branches send FAVORITE_CHANGE with FAVORITE_ID = shopId and FAVORITE_REGIST = the
        // target state. The listener carries out the change, and this method only watches
        // favoriteShopData for the result.
        if(favoriteRegistered){ //お気に入り登録

            Bundle extra = new Bundle();
            extra.putBoolean("FAVORITE_REGIST", true);
            extra.putInt("FAVORITE_ID", shopId);
            listener.sendEvent(tag, "FAVORITE_CHANGE", extra);
        }else{ //お気に入り解除

            Bundle extra = new Bundle();
            extra.putBoolean("FAVORITE_REGIST", false);
            extra.putInt("FAVORITE_ID", shopId);
            listener.sendEvent(tag, "FAVORITE_CHANGE", extra);
        }

        // A background thread posts 100 checks 200 ms apart, about 20 s in total. It does not stop
        // early, so all 100 checks are posted whatever they find.
        new Thread(new Runnable() {
            public void run() {

                for(int i = 0; i < 100; i++){

                    //指定のIDのお気に入り登録状態を確認
                    handler.post(new Runnable() {
                        public void run() {
                            // Each check acts when shopId is absent from the stored favorite ids.
                            // It then dismisses the progress dialog and shows the added frame if
                            // the target was registration, or the add frame otherwise.
                            if(mainActivity.favoriteShopData.getShopIds().contains(shopId) == false){
                                dialog1.dismiss();

                                if(favoriteRegistered){
                                    addFrame.setVisibility(View.GONE);
                                    addedFrame.setVisibility(View.VISIBLE);
                                } else{

                                    addFrame.setVisibility(View.VISIBLE);
                                    addedFrame.setVisibility(View.GONE);
                                }

                            }
                        }
                    });
                    try{
                        // The 200 ms sleep spaces the posts. An interrupt only cuts that one wait
                        // short.
                        Thread.sleep(200);
                    }catch(InterruptedException e){}
                }
            }
        }).start();
    }

    /**
     * Receives the map requested by a builder. It places a marker at the stored coordinates and
     * moves the camera there at zoom 15 with north up, without animation. If no builder set the
     * fields, both are 0.0.
     */
    @Override
    public void onMapReady(GoogleMap map){

        MapsInitializer.initialize(getContext());
        String adr = null;
        googleMap = map;

        // The coordinates come from the fields set by the builder.
        LatLng latLng = new LatLng(latitude, longitude);

        //マーカー設置
        googleMap.addMarker(new MarkerOptions()
                .position(latLng)
                .snippet(adr));

        //カメラ設定
        CameraPosition cameraPos = new CameraPosition.Builder()
                .target(latLng)
                .zoom(15.0f)
                .bearing(0.0f)
                .build();

        // moveCamera jumps straight to the position, without animation.
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPos));
    }

    @Override
    public void onImageReady(Bitmap bm, String imageID) {

        // Every ID other than "request_map" and "maintenance" goes to the access image and
        // returns here. A null ID throws at the next comparison.
        if(imageID != null && imageID.equals("request_map") == false && imageID.equals("maintenance") == false) {
            // Bitmaps for the header are scaled by accelX when that is not 1. For example, 400×300
            // at 1.5 becomes 600×450. A null bitmap skips scaling and clears the image.
            if (bm != null && mainActivity.getAccelX() != 1) {
                bm = CommonUtils.scaleBitmap(bm, bm.getWidth() * mainActivity.getAccelX(), bm.getHeight() * mainActivity.getAccelX());
            }
            // The header view exists only when a builder created it; otherwise the bitmap is
            // dropped.
            if(accessImage != null) {
                accessImage.setImageBitmap(bm);
            }
            return;
        }
        // The maintenance id carries no image; it is forwarded to the listener as a maintenance
        // event.
        if(imageID.equals("maintenance")){
            listener.sendEvent(tag, "maintenance", null);
            return;
        }

        // For the request_map id, a null bitmap ends processing before any drawing.
        if(bm == null){
            return;
        }

        //地図画像を角丸に加工する
        double mapSize = (int) (mainActivity.getTouchX() - (50f * mainActivity.getAccelX()));
        bm = CommonUtils.scaleBitmap(bm, mapSize, mapSize);
        final Rect rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
        // rectHalf covers the whole width and all but the bottom 5 rows; it limits the corner
        // filling below.
        final Rect rectHalf = new Rect(0, 0, bm.getWidth(), bm.getHeight() - 5);
        final RectF rectF = new RectF(0, 0, bm.getWidth(), bm.getHeight());
        Bitmap roundedMap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
        final Paint paint = new Paint();
        Canvas canvas = new Canvas(roundedMap);
        // The corner radius is width/24 and height/24 in integer division. For example, 1005 / 24
        // = 41 px. The shape is drawn with the default opaque paint.
        canvas.drawRoundRect(rectF, bm.getWidth() / 24, bm.getHeight() / 24, paint);
        // SRC_IN keeps the map pixels only where the rounded shape is opaque.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bm, rect, rect, paint);
        // DST_ATOP with the paint's default black keeps the existing pixels inside rectHalf and
        // fills its transparent corner areas. Only the lowest 5 rows keep the rounded cut.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
        canvas.drawRect(rectHalf, paint);
        // Drawing the map again with SRC_IN replaces the filled corners with map pixels, so only
        // the bottom edge keeps transparent corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bm, rect, rect, paint);

        // The rounded result is shown only if a map image view exists.
        if(mapImage != null) {
            mapImage.setImageBitmap(roundedMap);
        }

    }

//お気に入り追加制限枠MAXの場合、アラートダイアログを表示する
public void showFavoriteLimitMessage(){

    // Shown when adding a favorite would pass the limit. It is a plain message with an OK button
    // that takes no action, so the favorite frames are left as they were.
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

    builder.setMessage(resources.getString(R.string.set_max_text_shop_favorite));
    // A null listener means OK only closes the dialog.
    builder.setPositiveButton("OK", null);
    builder.show();
}

    //電話権限を確認して発信確認ダイアログを表示する
    private void showCallDialog(){

        // callPending is set before any permission check, so a prompt that pauses the screen leads
        // onResume back here.
        callPending = true;
        // Runtime permission checks apply only from API 23 (M). Below that, the prepared dialog is
        // shown directly.
        if(Integer.valueOf(Build.VERSION.SDK_INT) >= Build.VERSION_CODES.M){
            String[] callPermission = {Manifest.permission.CALL_PHONE};
            int permission = ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.CALL_PHONE);

            // Without CALL_PHONE, the dialog is not shown now, and the call only proceeds on a
            // later pass where the permission is granted.
            if(permission != PackageManager.PERMISSION_GRANTED){
                // A request is made when the system says a rationale is due, or when none has been
                // made since the last onStart. For example, after a permanent denial the rationale
                // is false, so only the first pass after each start asks again.
                if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.CALL_PHONE)
                        || permissionRequested == false){
                    permissionRequested = true;
                    ActivityCompat.requestPermissions(getActivity(), callPermission, 1001);
                }
                // Returning leaves callPending true. After the system prompt closes, onResume
                // calls this method again and shows the dialog if access was granted.
                return;
            }
        }
        // `dialog` was assigned by the call button click that set up this flow, so it is the
        // confirm or error dialog for the current shop.
        dialog.show();

    }
}
