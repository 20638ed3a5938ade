/*
 * Shows shops on a Google map and lets the user page through the ones inside the visible region
 * with a pager along the bottom. onCreateView builds the navigation bar, pager and base bitmaps
 * once and reuses that view later; onMapReady stores the map, and initMap loads every shop from
 * the activity's database helper and centres the camera. Each time the camera goes idle,
 * refreshVisibleShops filters shopAll into shopVisible, and when that set changes or is empty,
 * reloadMarkers starts ShopLoadTask to fetch or reuse icons and build marker bitmaps off the main
 * thread. onPostExecute adds the markers and rebuilds the pager 300 ms later. From then on, pager
 * page changes and marker taps keep one enlarged "selected" marker in step with the pager through
 * selectedPosition, selectedShopMarker and the markerTapped and pageSelectBlocked flags.
 */
package jp.gartador.bacchus.fragment.shopdetails;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.adapter.ShopBannerPagerAdapter2;
import jp.gartador.bacchus.map.MapController;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.common.method.GestureViewPager;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.DemoShopRecord;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * The fragment is its own map-ready, marker-click and my-location callback; onMapReady registers
 * it as the marker click listener.
 */
public class OmiseSearchMapFragment extends AbstractCommonFragment implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnMyLocationClickListener {

    /**
     * Set only in onMapReady, so refreshVisibleShops, reloadMarkers, addShopMarker, initMap and
     * the delayed runnable in onResume need the map to be ready before they run.
     */
    private GoogleMap g_oGoogleMap;
    /**
     * Shared controller; every marker added here is also passed to it, and it is told to refresh
     * or update after marker icons change.
     */
    private MapController mapCotnroller = MapController.getInstance();
    protected MapView mapView;
    protected RootActivityImpl activity;
    /**
     * Guards the list button: while true, further taps send no event and show no progress.
     */
    public boolean searchPending = false;
    /**
     * Loop index used by ShopLoadTask.onPostExecute while it walks shopMarkers.
     */
    int markerIndex = 0;
    /**
     * Set when the user opens the system location settings from the dialog; onResume then waits
     * and recentres the camera on the new location.
     */
    boolean locationSettingsOpened = false;

    /**
     * Index into shopMarkers of the marker drawn at full size; reloadMarkers resets it to 0
     * because onPostExecute draws the first marker enlarged.
     */
    private  int selectedPosition = 0;
    /**
     * True after a marker tap, so the onPageSelected caused by the tap's setCurrentItem only
     * records the position instead of highlighting again; every pager touch event clears it.
     */
    private boolean markerTapped = false;
    /**
     * Set by reloadMarkers so that page callbacks fired while the pager is rebuilt neither
     * highlight a marker nor open a shop; cleared once the user touches the pager.
     */
    private boolean pageSelectBlocked = false;
    /**
     * Makes the single-shop auto-open in onPageScrolled fire at most once per reload.
     */
    private boolean singleShopOpened = false;

    /**
     * All shops from the database; shopVisible holds those inside the current map bounds, in the
     * same order as shopAll.
     */
    private ArrayList<DemoShopRecord> shopAll = new ArrayList<>();
    private ArrayList<DemoShopRecord> shopVisible = new ArrayList<>();

    /**
     * One ShopMarker per shop of the last loaded snapshot, in shop order; googleMarkers has the
     * same order, so indexOf on a tapped marker yields the pager position.
     */
    private List<ShopMarker> shopMarkers = new ArrayList<>();
    private List<Marker> googleMarkers = new ArrayList<>();

    // キャッシュ済み画像（ベースアイコン）
    private HashMap<String, Bitmap> imageCache = new HashMap<>();
    // マーカー用に準備されたアイコン画像
    private HashMap<String, Bitmap> scaledIconCache = new HashMap<>();
    // 選択中のマーカー
    private ShopMarker selectedShopMarker = null;

    /**
     * Kept after the first onCreateView so later calls return the same view tree instead of
     * inflating again.
     */
    RelativeLayout rootLayout;
    DisplayMetrics g_oDM;

    /**
     * Base pin image after display scaling; its width sets the size of every shop icon placed
     * inside it.
     */
    private Bitmap pinBitmap;
    /**
     * Fallback icon for shops without a usable image, resized once to a square 80 % of the pin
     * width.
     */
    Bitmap noImageBitmap;

    private ShopBannerPagerAdapter2 shopPagerAdapter;
    private TextView noShopText;
    private GestureViewPager viewPager;
    protected TextView searchHintView;

    /**
     * Both branches take the hosting activity the same way; the display metrics read here feed the
     * dp-to-pixel conversions in onCreateView and onMarkerClick.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "OmiseSearchMapFragment";
        if (savedInstanceState == null) {
            activity = (RootActivityImpl) getActivity();
        } else{
            //フラグメント再生成時
            activity = (RootActivityImpl) getActivity();
        }

        g_oDM = activity.getResources().getDisplayMetrics();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {

        // With no container there is nothing to attach to, so no view is built.
        if(viewGroup ==  null) return null;

        // 作成済みのビューがあれば再利用する
        if (rootLayout != null){
            // A View can have only one parent, so the reused layout must be detached from its old
            // container before it is returned and attached again.
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if(parent != null) {
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }else {

            // Progress is switched off again by ShopLoadTask.onPostExecute and at the end of
            // onResume.
            activity.showProgress(true);

            //ＵＩ設定
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_omise_search_map, null);

            int imgheightpx;
            FrameLayout.LayoutParams layoutParams;

            //  UI設定処理
            rootLayout.setBackgroundColor(Color.rgb(255,255,255));

            //  ナビゲーションバー設定
            imgheightpx = (int) (TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    1,
                    g_oDM
            ) * activity.getAccelX() / activity.touchStartY);

            FrameLayout navigationLayout = (FrameLayout)rootLayout.findViewById(R.id.navigation);
            // Image paths append fixed relative names to the common base path from SessionPrefs;
            // when activity.isOfuroSearchContainer is set, the ofurosearch folder replaces
            // omiseapp.
            String imageFilePath = SessionPrefs.getInstance(  activity.getApplicationContext()).getUrlCommonCommon();
            imageFilePath += "omiseapp/nav_bar_bg.png";
            File navigationImage = new File(imageFilePath);
            //ES用
            if( activity.isOfuroSearchContainer ){
                imageFilePath = SessionPrefs.getInstance(  activity.getApplicationContext()).getUrlCommonCommon();
                imageFilePath += "ofurosearch/nav_bar_bg.png";
                navigationImage = new File(imageFilePath);
            }
            Bitmap tmpBitmap = BitmapFactory.decodeFile(navigationImage.getAbsolutePath());
            // Scaled by the same factor as every other bitmap here, so the bar art matches the
            // rest of the layout.
            tmpBitmap = applyDisplayScale(tmpBitmap);
            Resources res = getResources();
            navigationLayout.setBackground( new BitmapDrawable(res, tmpBitmap));

            //ナビゲーションバータイトル
            searchHintView = new TextView(getActivity());
            // Text size in sp is 12 times the scale factor, truncated; for example a factor of 1.5
            // gives 18.
            int textSize = (int)( 12 * activity.getAccelX() );
            searchHintView.setTextSize(textSize);
            searchHintView.setTextColor(Color.rgb(34, 34, 34));
            searchHintView.setText("地図から探す");
            layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.gravity = Gravity.CENTER;
            searchHintView.setLayoutParams(layoutParams);
            navigationLayout.addView(searchHintView);

            // 戻るボタン
            imageFilePath = SessionPrefs.getInstance(  activity.getApplicationContext()).getUrlCommonCommon();
            imageFilePath += "omiseapp/nav_icon_back.png";
            File buttonImage = new File(imageFilePath);
            //ES用
            if( activity.isOfuroSearchContainer ){
                imageFilePath = SessionPrefs.getInstance(  activity.getApplicationContext()).getUrlCommonCommon();
                imageFilePath += "ofurosearch/nav_icon_back.png";
                buttonImage = new File(imageFilePath);
            }
            Bitmap iconBitmap = BitmapFactory.decodeFile(buttonImage.getAbsolutePath());
            iconBitmap = applyDisplayScale(iconBitmap);

            layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            // The back button sits at the start edge and the list button at the right edge, each
            // inset by 4 units.
            layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            layoutParams.leftMargin = 4 * imgheightpx;
            ImageView iconButton = new ImageView(getActivity());
            iconButton.setImageBitmap( iconBitmap );
            iconButton.setLayoutParams(layoutParams);
            iconButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back action is passed to the activity as a "page_back" event tagged with
                    // this fragment's tag.
                    activity.sendEvent(tag,
                            "page_back", null);
                }
            });
            navigationLayout.addView(iconButton);

            // 一覧ボタン
            imageFilePath = SessionPrefs.getInstance(  activity.getApplicationContext()).getUrlCommonCommon();
            imageFilePath += "omiseapp/nav_icon_list.png";
            buttonImage = new File(imageFilePath);
            //ES用
            if( activity.isOfuroSearchContainer ){
                imageFilePath = SessionPrefs.getInstance(  activity.getApplicationContext()).getUrlCommonCommon();
                imageFilePath += "ofurosearch/nav_icon_list.png";
                buttonImage = new File(imageFilePath);
            }
            iconBitmap = BitmapFactory.decodeFile(buttonImage.getAbsolutePath());
            iconBitmap = applyDisplayScale(iconBitmap);

            layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            layoutParams.rightMargin = 4 * imgheightpx;
            iconButton = new ImageView(getActivity());
            iconButton.setImageBitmap( iconBitmap );
            iconButton.setLayoutParams(layoutParams);
            iconButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is set before the event is sent, so a second quick tap sends
                    // nothing more while the first search is pending.
                    if(!searchPending) {
                        searchPending = true;
                        listener.sendEvent(tag,
                                "search_all_app_omise_search", null);

                        activity.showProgress(true);
                    }
                }
            });
            navigationLayout.addView(iconButton);

            viewPager = rootLayout.findViewById(R.id.viewpager);
            // The pager fills the width, is 20 % of activity.getTouchX() tall (for example 1080
            // gives 216 px), and is anchored to the bottom above a 30-unit margin.
            FrameLayout.LayoutParams shopListLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams. MATCH_PARENT,
                    (int)(activity.getTouchX() * 0.2)
            );
            shopListLayoutParams.gravity = Gravity.BOTTOM;
            shopListLayoutParams.setMargins(0,0,0,30 * imgheightpx);
            viewPager.setLayoutParams(shopListLayoutParams);
            viewPager.setPageMargin(5 * imgheightpx);

            viewPager.setOnTouchListener(new View.OnTouchListener() {
                int startX, startY;
                int touchSlop = 30;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Every touch event clears both flags, so once the user drags the pager, page
                    // changes again move the highlighted marker.
                    markerTapped = false;
                    pageSelectBlocked = false;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Raw screen coordinates are used so the start point stays valid while
                            // the pager content moves under the finger.
                            startX = (int) event.getRawX();
                            startY = (int) event.getRawY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            int endX = (int) event.getRawX();
                            int endY = (int) event.getRawY();
                            // A mainly horizontal drag of more than 30 px (for example dx 40, dy
                            // 10) stops the parent from stealing the swipe; a mainly vertical one
                            // hands the gesture back to the parent.
                            if (Math.abs(endX - startX) > Math.abs(endY - startY) && Math.abs(endX - startX) > touchSlop) {
                                viewPager.getParent().requestDisallowInterceptTouchEvent(true);
                            }
                            else if (Math.abs(endY - startY) > Math.abs(endX - startX) && Math.abs(endY - startY) > touchSlop) {
                                viewPager.getParent().requestDisallowInterceptTouchEvent(false);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            viewPager.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                    // Returning false lets the pager handle the event as usual after this listener
                    // has adjusted the flags.
                    return false;
                }
            });

            viewPager.setOnPageChangeListener(pageChangeListener);

            noShopText = rootLayout.findViewById(R.id.text_no_shop_found);
            // The empty-result text takes the same height as the pager so it fills the same strip
            // at the bottom.
            FrameLayout.LayoutParams noShopTextLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int)(activity.getTouchX() * 0.2));
            noShopTextLayoutParams.gravity = Gravity.BOTTOM|Gravity.CENTER;
            noShopText.setLayoutParams(noShopTextLayoutParams);
            noShopText.setTextSize((int)( 14 * activity.getAccelX() ));
            noShopText.setTextColor(Color.rgb(34, 34, 34));
            noShopText.setText(getResources().getString(R.string.app_search_map_not_found_shop));
            // Stays hidden until showShopList finds no shops in view.
            noShopText.setVisibility(View.GONE);

            // マップピン
            imageFilePath = SessionPrefs.getInstance(  activity.getApplicationContext()).getUrlCommonCommon();
            imageFilePath += "omiseapp/map_pin.png";
            String pinFilePath = imageFilePath;
            File pinImage = new File(pinFilePath);
            pinBitmap = BitmapFactory.decodeFile(pinImage.getAbsolutePath());
            // The pin is only rescaled when the factor differs from 1, as in applyDisplayScale.
            if (activity.getAccelX() != 1) {
                pinBitmap = CommonUtils.scaleBitmap(pinBitmap, pinBitmap.getWidth() * activity.getAccelX(),
                        pinBitmap.getHeight() * activity.getAccelX());
            }

            // 店舗のアイコンが取れない場合のiconBitmap
            String imageFilePath2 = SessionPrefs.getInstance(  activity.getApplicationContext()).getUrlCommonCommon();
            imageFilePath2 += "news/news_list_no_img.png";
            String noImageFile = imageFilePath2;
            File noImage = new File(noImageFile);
            noImageBitmap = BitmapFactory.decodeFile(noImage.getAbsolutePath());
            // Square at 80 % of the pin width; for a 100 px pin this gives 80 × 80.
            noImageBitmap = resizeBitmap(noImageBitmap, (int) (pinBitmap.getWidth() *0.8),
                    (int) (pinBitmap.getWidth() * 0.8));

            mapView = rootLayout.findViewById(R.id.map_view);
        }
        // Runs for new and reused views alike; getMapAsync then calls onMapReady, which starts
        // initMap.
        mapView.onCreate(savedInstanceState);

        //---- --------------------------------
        //---- マップ準備完了でコールバック
        //---- --------------------------------
        mapView.getMapAsync(this);

        return rootLayout;
    }

    /**
     * Returns the same bitmap when the factor is exactly 1; otherwise it asks CommonUtils for a
     * copy with both sides multiplied by getAccelX().
     */
    private Bitmap applyDisplayScale(Bitmap bitmap) {
        if (activity.getAccelX() == 1) {
            return bitmap;
        }
        return CommonUtils.scaleBitmap(bitmap,
                bitmap.getWidth() * activity.getAccelX(),
                bitmap.getHeight() * activity.getAccelX());
    }

    // 拡縮ビットマップを作成
    private Bitmap scaleBitmap(Bitmap pSource, float pDisplayScale){
        // The scale is a percentage, so 80 means 0.8: a 200 × 250 source becomes 160 × 200, with
        // fractions truncated.
        float fRatio = pDisplayScale / 100.0f;
        int iScaleW = (int) ((float) pSource.getWidth() * fRatio);
        int iScaleH = (int) ((float) pSource.getHeight() * fRatio);
        return Bitmap.createScaledBitmap(pSource, iScaleW, iScaleH, true);
    }

    // リサイズビットマップを作成
    private Bitmap resizeBitmap(Bitmap pSource, int pWidth, int pHeight){
        float width = pSource.getWidth();
        float height = pSource.getHeight();

        // Each axis gets its own factor, so the aspect ratio is not kept: 120 × 90 resized to 88 ×
        // 88 uses about 0.733 and 0.978.
        float scaleW = pWidth / width;
        float scaleH = pHeight / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleW,scaleH);

        // The matrix is applied to the whole source, so the result has the requested size give or
        // take rounding, without bitmap filtering.
        return Bitmap.createBitmap(pSource, 0, 0, (int) width, (int) height, matrix, false);
    }

    /**
     * Reads the visible bounds, rebuilds shopVisible from shopAll and reloads markers only when
     * the visible set changed or is empty.
     */
    private void refreshVisibleShops() {
        // 位置情報最新化
        activity.updateLocation();

        // 画面内の店舗に絞り込み
        LatLngBounds bounds = g_oGoogleMap.getProjection().getVisibleRegion().latLngBounds;
        int count = shopAll.size();
        ArrayList<DemoShopRecord> oldVisibleShops = new ArrayList<>();
        // The previous contents are copied before clearing so the new set can be compared with
        // them.
        oldVisibleShops.addAll(shopVisible);
        shopVisible.clear();
        for(int i = 0; i < count; i++) {
            final DemoShopRecord shop = shopAll.get(i);
            if(bounds.contains(new LatLng(shop.getLatitude(), shop.getLongitude()))) {
                shopVisible.add(shop);
            }
        }

        // マーカー表示更新
        if(!oldVisibleShops.equals(shopVisible) || shopVisible.size() == 0) {
            Log.d("Number of shop", String.valueOf(shopVisible.size()));

            if(viewPager != null) {
                // The pager and the empty text are hidden until ShopLoadTask finishes and the
                // delayed showShopList reveals one of them.
                viewPager.setVisibility(View.GONE);
            }
            noShopText.setVisibility(View.GONE);
            reloadMarkers();
            mapCotnroller.refreshMarkers();

        }
    }

    GoogleMap.OnCameraMoveListener cameraMoveListener = new GoogleMap.OnCameraMoveListener() {
        @Override
        public void onCameraMove() {

        }
    };

    /**
     * Fires after each pan or zoom finishes, which is what keeps the markers and the pager in line
     * with the visible region.
     */
    GoogleMap.OnCameraIdleListener cameraIdleListener = new GoogleMap.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            // 表示されてる店舗情報を取得
            refreshVisibleShops();
        }
    };

    GestureViewPager.OnPageChangeListener pageChangeListener = new GestureViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // With one shop or none, page selection changes no marker; the single-shop case is
            // handled in onPageScrolled.
            if(shopVisible.size() > 1) {
                if(!markerTapped) {
                    if(!pageSelectBlocked) {
                        highlightShop(position);
                    }
                }
                else{
                    // After a marker tap the icons are already updated, so only the new position
                    // is recorded.
                    selectedPosition = position;
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int pos, float a, int b) {
            // With exactly one visible shop, the first scroll callback after the user has touched
            // the pager opens that shop, once per reload.
            if(shopVisible.size() == 1 && !singleShopOpened && !pageSelectBlocked) {
                singleShopOpened = true;
                final DemoShopRecord shop = shopVisible.get(0);
                openShopDetails(shop);
            }
        }
    };

    /**
     * Shrinks the marker at selectedPosition back to 80 %, then enlarges the one at pPosition to
     * 100 %, both rebuilt from scaledIconCache, and records the new selection in selectedPosition
     * and selectedShopMarker.
     */
    private void highlightShop(int pPosition) {
        if(shopMarkers.size() > 0) {
            if (selectedPosition != -1) {
                // 選択状態を解除
                ShopMarker selectedShopMarker = shopMarkers.get(selectedPosition);
                Bitmap scaledIcon = scaleBitmap(scaledIconCache.get(selectedShopMarker.getIconUrl()), 80);
                selectedShopMarker.setScaledIcon(scaledIcon);
                Marker markerItem = selectedShopMarker.getMarker();
                markerItem.setIcon(BitmapDescriptorFactory.fromBitmap(scaledIcon));
                // Anchoring at bottom centre keeps the pin tip on the shop's coordinates whatever
                // the icon size.
                markerItem.setAnchor(0.5f, 1);
                mapCotnroller.updateMarker(markerItem);
            }

            // 選択されたマーカーの位置を記録
            selectedPosition = pPosition;

            // 選択状態に変更
            ShopMarker shopMarker = shopMarkers.get(pPosition);
            // The full-size cached pin marks the selected shop; its anchor is not reset here.
            Bitmap scaledIcon = scaleBitmap(scaledIconCache.get(shopMarker.getIconUrl()), 100);
            shopMarker.setScaledIcon(scaledIcon);
            Marker markerItem = shopMarker.getMarker();
            markerItem.setIcon(BitmapDescriptorFactory.fromBitmap(scaledIcon));
            mapCotnroller.updateMarker(markerItem);

            selectedShopMarker = shopMarker;
        }

    }

    /**
     * 店舗情報画面に遷移する
     * @param pShop -店舗
     */
    private void openShopDetails(final DemoShopRecord pShop) {
        Bundle bundle;
        // Shops with an empty code go to the not-registered route with only the record; the others
        // also carry code, app id and a REGISTER flag.
        if(!pShop.getShopCode().equals("")) {
            bundle = new Bundle();
            bundle.putBoolean("REGISTER", false);
            bundle.putSerializable("SHOP", pShop);
            bundle.putString("SHOP_CODE", String.valueOf(pShop.getShopCode()));
            bundle.putInt("APP_ID", pShop.getAppId());

            // REGISTER becomes true when the shop code matches any shop in the JSON list stored in
            // SessionPrefs; Gson returns null for null input, which the following check covers.
            String jsonShops = SessionPrefs.getInstance(activity.getApplicationContext()).getArrayShop();
            Gson gson = new Gson();
            List<DemoShopRecord> savedShops = gson.fromJson(jsonShops, new TypeToken<List<DemoShopRecord>>() {
            }.getType());
            if (savedShops != null) {
                if (!savedShops.equals("")) {
                    for (int i = 0; i < savedShops.size(); i++) {
                        if (pShop.getShopCode().equals(savedShops.get(i).getShopCode())) {
                            bundle.putBoolean("REGISTER", true);
                        }
                    }
                }
            }

            // The event is tagged with the adapter's name rather than this fragment's tag.
            activity.sendEvent("ShopBannerOmiseSearchAdapter" ,"move_shop_details", bundle);
        } else {
            bundle = new Bundle();
            bundle.putSerializable("SHOP", pShop);

            activity.sendEvent("ShopBannerOmiseSearchAdapter" ,"move_shop_details_not_registered", bundle);
        }
    }

    /**
     * Inflates the custom marker layout with the pin as background and the shop icon inside, lays
     * it out at its natural size and draws it into a new ARGB bitmap.
     */
    private Bitmap createMarkerIcon(Bitmap pShopIcon) {
        // ビットマップ作成
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_marker, null);
        FrameLayout mapPin = view.findViewById(R.id.map_pin);
        mapPin.setBackground(new BitmapDrawable(getResources(), pinBitmap));
        ImageView shopIcon = view.findViewById(R.id.shop_icon);
        shopIcon.setImageBitmap(pShopIcon);

        // The view is never attached to a window, so it must be measured and laid out by hand;
        // otherwise its measured size is 0 and the bitmap below cannot be created.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();

        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);

        Drawable drawable = view.getBackground();
        if (drawable != null) {
            drawable.draw(canvas);
        }

        // Draws the pin background and the icon child onto the canvas, giving the flat marker
        // image.
        view.draw(canvas);

        return bitmap;
    }

    // マーカー再読み込み
    private void reloadMarkers() {
        g_oGoogleMap.clear();
        shopMarkers.clear();
        selectedShopMarker = null;
        selectedPosition = 0;
        // Blocks page-selection side effects until the user touches the rebuilt pager.
        pageSelectBlocked = true;
        singleShopOpened = false;
        // The task receives a copy, so a later change to shopVisible does not alter the list it is
        // iterating.
        new  ShopLoadTask().execute(new ArrayList<DemoShopRecord>(shopVisible));
    }

    /**
     * Per-shop marker data: position, source icon, current scaled icon, the map marker, and the
     * key used in scaledIconCache (the icon URL or "SHOP_NO_ICON").
     */
    public class ShopMarker {
        private LatLng latLng;
        private Bitmap iconBitmap;
        private Bitmap scaledIcon;
        private Marker marker;
        private String shopName;
        private String iconUrl;

        /**
         * The scaled icon and map marker are filled in later by ShopLoadTask.onPostExecute.
         */
        ShopMarker(LatLng pLatLng, Bitmap pImage, String pShopName, String pIconUrl){
            this.latLng = pLatLng;
            this.iconBitmap = pImage;
            this.shopName = pShopName;
            this.iconUrl = pIconUrl;
        }

        public LatLng getLatLng(){
            return this.latLng;
        }

        public void setScaledIcon(Bitmap pScaledIcon){
            this.scaledIcon = pScaledIcon;
        }

        public void setMarker(Marker pMarker){
            this.marker = pMarker;
        }

        public Bitmap getIconBitmap(){
            return this.iconBitmap;
        }

        public String getShopName(){
            return this.shopName;
        }

        public Marker getMarker(){return this.marker;}

        public Bitmap getScaledIcon(){
            return this.scaledIcon;
        }

        public String getIconUrl(){
            return this.iconUrl;
        }
    }

    // 店舗リストを表示
    private void showShopList() {
        // Called from a delayed handler, so the fragment may already be detached or hidden by
        // then; in that case nothing is touched.
        if(getActivity() != null && isVisible()) {
            viewPager.removeAllViews();
            if (shopVisible.size() > 0) {
                noShopText.setVisibility(View.GONE);
                // The adapter gets the live shopVisible and shopMarkers lists, so page i shows
                // shop i and its marker.
                shopPagerAdapter = new ShopBannerPagerAdapter2(getContext(), shopVisible, shopMarkers);
                viewPager.setAdapter(shopPagerAdapter);
                viewPager.setOffscreenPageLimit(1);
                // The pager is reset and centred on page 0, which is the marker drawn enlarged by
                // onPostExecute.
                viewPager.resetPosition();
                viewPager.setCurrentItemInCenter(0);
                viewPager.setBackground(null);
            }
            else {
                // With no shops, the pager strip turns white and the no-shop text slides in.
                viewPager.setBackgroundColor(Color.rgb(255, 255, 255));
                noShopText.setVisibility(View.VISIBLE);
                noShopText.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fragment_slide_left_enter));
            }
        }
    }

    /**
     *
     * @param image         : シャドーを付けたい画像
     * @param outputHeight  : 出力画像の高さ
     * @param outputWidth   : 出力画像の幅
     * @param color         : シャドーの色
     * @param radius        : ぼかし量 (大きい値ほどぼかし量が大きいです)
     * @param dx, dy        : シャドーの方向 (左方向なら負の値を與えます)
     * @return シャドー付きの画像
     */
    public Bitmap createShadowBitmap(Bitmap image, int outputHeight, int outputWidth, int color, int radius, float dx, float dy) {
        // Draws the image into an alpha-only mask, removes the parts covered by the unshifted
        // image, blurs the rest in the shadow colour, then draws the image on top.
        Bitmap shadow = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ALPHA_8);

        Matrix m = new Matrix();
        // The image is fitted, keeping its aspect, into the output reduced by the offset; for
        // output 100 × 120 with dy 5 the box is 100 × 115, leaving room for the shadow below.
        m.setRectToRect(new RectF(0, 0, image.getWidth(), image.getHeight()), new RectF(0, 0, outputWidth - dx, outputHeight - dy), Matrix.ScaleToFit.CENTER);

        Matrix m2 = new Matrix(m);
        // Same placement moved by the offset; this is where the shadow falls.
        m2.postTranslate(dx, dy);

        Canvas canvas = new Canvas(shadow);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(image, m, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        // SRC_OUT keeps the shifted copy only where the first draw left the mask empty, so only
        // the part of the shadow that shows past the image stays.
        canvas.drawBitmap(image, m2, paint);

        BlurMaskFilter filter = new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);
        paint.reset();
        paint.setAntiAlias(true);
        // An ALPHA_8 bitmap drawn with this paint is painted in the paint colour, and the mask
        // filter blurs its edge by the radius.
        paint.setColor(color);
        paint.setMaskFilter(filter);
        paint.setFilterBitmap(true);

        Bitmap ret = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(ret);
        canvas.drawBitmap(shadow, 0, 0, paint);
        // The image is drawn last at its unshifted placement, covering the inside of the shadow.
        canvas.drawBitmap(image, m, null);

        // The mask is only a temporary, so it is recycled once it has been drawn into the result.
        shadow.recycle();
        return ret;
    }

    /**
     * Builds marker bitmaps in the background and adds the markers on the main thread;
     * reloadMarkers starts one task per reload.
     */
    class ShopLoadTask extends AsyncTask<List<DemoShopRecord>, Void, List<ShopMarker>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activity.showProgress(true);
        }

        @Override
        protected List<ShopMarker> doInBackground(List<DemoShopRecord>... params) {
            List<DemoShopRecord> shops = params[0];
            List<ShopMarker> shopMarkers = new ArrayList<>();
            InputStream inputStream = null;
            if (shops != null) {

                try {
                    if (shops.size() > 0) {
                        for (int i = 0; i < shops.size(); i++) {
                            final DemoShopRecord shop = shops.get(i);
                            // A shop with an empty icon URL goes straight to the fallback image
                            // branch.
                            if (!shop.getAppIcon().equals("")) {
                                Bitmap iconBitmap;
                                // A missing entry, including one stored as null after a failed
                                // decode, leads to a new download.
                                if (imageCache.get(shop.getAppIcon()) == null) {
                                    try {
                                        final String id = AppConfig.getInstance().getUserId();
                                        final String password = AppConfig.getInstance().getUserPass();
                                        final URL url = new URL(shop.getAppIcon());
                                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                                        con.setRequestMethod("GET");
                                        // Basic authentication with the user id and password from
                                        // AppConfig; NO_WRAP keeps the Base64 value on one line,
                                        // as a header value needs.
                                        con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((id + ":" + password).getBytes(), Base64.NO_WRAP));
                                        // 30-second connect and read timeouts keep a slow server
                                        // from holding the loop for long.
                                        con.setConnectTimeout(30000);
                                        con.setReadTimeout(30000);
                                        con.setDoInput(true);
                                        con.setDoOutput(false);
                                        inputStream = (InputStream) con.getContent();
                                        // decodeStream returns null if the data is not an image;
                                        // that null is cached and the shop then gets the fallback
                                        // icon.
                                        iconBitmap = BitmapFactory.decodeStream(inputStream);
                                        imageCache.put(shop.getAppIcon(), iconBitmap);
                                    } catch (IOException e) {
                                        // A failed download falls back to the no-image icon for
                                        // this shop only; the loop goes on with the next shop.
                                        iconBitmap = null;
                                    }

                                } else {
                                    iconBitmap = imageCache.get(shop.getAppIcon());
                                }

                                if (iconBitmap != null) {
                                    ShopMarker shopMarker = new ShopMarker(new LatLng(shop.getLatitude(), shop.getLongitude()), iconBitmap, shop.getShopName(), shop.getAppIcon());

                                    // 拡縮率88%(pinBitmapの幅基準)
                                    Bitmap resizedIcon = resizeBitmap(shopMarker.getIconBitmap(),
                                            (int) (pinBitmap.getWidth() * 0.88),
                                            (int) (pinBitmap.getWidth() * 0.88));
                                    // The icon is placed in the pin, then a grey shadow with blur
                                    // radius 5, offset 5 px down, is added at the same size.
                                    Bitmap size = createMarkerIcon(resizedIcon);
                                    Bitmap scaledIcon = createShadowBitmap(size, size.getHeight(), size.getWidth(), Color.rgb(127,127,127), 5, 0, 5);

                                    // The full-size shadowed pin is cached under the icon URL so
                                    // later highlights can rescale it without rebuilding it.
                                    scaledIconCache.put(shop.getAppIcon(), scaledIcon);

                                    shopMarkers.add(shopMarker);
                                } else {

                                    // アイコン画像が取得できなかった場合
                                    ShopMarker shopMarker = new ShopMarker(new LatLng(shop.getLatitude(), shop.getLongitude()),
                                                                            noImageBitmap, shop.getShopName(), "SHOP_NO_ICON");

                                    // 拡縮率88%(pinBitmapの幅基準)
                                    Bitmap resizedIcon = resizeBitmap(noImageBitmap,
                                            (int) (pinBitmap.getWidth() * 0.88),
                                            (int) (pinBitmap.getWidth() * 0.88));
                                    Bitmap size = createMarkerIcon(resizedIcon);
                                    Bitmap scaledIcon = createShadowBitmap(size, size.getHeight(), size.getWidth(), Color.rgb(127,127,127), 5, 0, 5);

                                    // All fallback markers share the "SHOP_NO_ICON" key, so this
                                    // entry is rebuilt for each such shop.
                                    scaledIconCache.put("SHOP_NO_ICON", scaledIcon);

                                    shopMarkers.add(shopMarker);
                                }
                            } else {

                                // shopからアイコンが取得できない場合
                                ShopMarker shopMarker = new ShopMarker(new LatLng(shop.getLatitude(), shop.getLongitude()),
                                                                        noImageBitmap, shop.getShopName(), "SHOP_NO_ICON");

                                // 拡縮率88%(pinBitmapの幅基準)
                                Bitmap resizedIcon = resizeBitmap(shopMarker.getIconBitmap(),
                                        (int) (pinBitmap.getWidth() * 0.88),
                                        (int) (pinBitmap.getWidth() * 0.88));
                                Bitmap size = createMarkerIcon(resizedIcon);
                                Bitmap scaledIcon = createShadowBitmap(size, size.getHeight(), size.getWidth(), Color.rgb(127,127,127), 5, 0, 5);

                                scaledIconCache.put("SHOP_NO_ICON", scaledIcon);

                                shopMarkers.add(shopMarker);
                            }
                        }
                    } else {
                        // onPostExecute treats a null result as an empty list.
                        return null;
                    }
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                return null;
            }

            return shopMarkers;
        }

        @Override
        protected void onPostExecute(List<ShopMarker> data) {
            super.onPostExecute(data);
            if (data != null) {
                // The field is replaced by a copy of the result, so the adapter and the marker
                // handlers see the new markers.
                shopMarkers = new ArrayList<>(data);
            } else {
                shopMarkers = new ArrayList<>();
            }

            // Cleared so its order is rebuilt exactly in step with shopMarkers.
            googleMarkers.clear();

            markerIndex = -1;
            if (shopMarkers.size() > 0) {
                // markerIndex starts at -1 and is raised before use, and the inner check stops at
                // the size, so each index from 0 to size − 1 is handled once.
                while (markerIndex < shopMarkers.size()) {
                    markerIndex++;
                    if (markerIndex < shopMarkers.size()) {
                        ShopMarker shopMarker = shopMarkers.get(markerIndex);
                        Bitmap scaledIcon = scaledIconCache.get(shopMarker.getIconUrl());
                        // The first marker is drawn at 100 % and the rest at 80 %, matching
                        // selectedPosition 0 and page 0 of the pager.
                        if (markerIndex == 0) {
                            shopMarker.setScaledIcon(scaleBitmap(scaledIcon, 100));
                        } else {
                            shopMarker.setScaledIcon(scaleBitmap(scaledIcon, 80));
                        }
                        Marker markerItem = addShopMarker(shopMarker.getLatLng(), shopMarker.getScaledIcon(), shopMarker.getShopName());
                        shopMarker.setMarker(markerItem);
                        googleMarkers.add(shopMarker.getMarker());
                    }
                }
            }

            // The pager is shown 300 ms later, only if the fragment is still visible, with the
            // same slide-in animation as the empty text.
            activity.showProgress(false);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showShopList();
                    if (viewPager != null && isVisible()) {
                        viewPager.setVisibility(View.VISIBLE);
                        viewPager.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fragment_slide_left_enter));
                    }
                }
            }, 300);
        }
    }

    /**
     * マーカー追加
     * @param pLatLng 位置
     * @param pMarkerIcon マーカーアイコン
     * @param pTitle タイトル
     * @return マーカー
     */
    protected Marker addShopMarker(LatLng pLatLng, Bitmap pMarkerIcon, String pTitle) {
        Marker oMarker;

        MarkerOptions oMarkerOption = new MarkerOptions();
        // Each marker is also registered with the map controller, which refreshMarkers and
        // updateMarker work on.
        oMarkerOption.draggable(true);
        oMarkerOption.position(pLatLng);
        oMarkerOption.title(pTitle);
        oMarkerOption.icon(BitmapDescriptorFactory.fromBitmap(pMarkerIcon));

        oMarker = g_oGoogleMap.addMarker(oMarkerOption);

        mapCotnroller.addMarker(oMarker, g_oGoogleMap);

        return  oMarker;
    }


    /**
     * Called once the map is ready: checks location services, loads every shop, moves the camera
     * and attaches the camera listeners that drive refreshVisibleShops.
     */
    protected void initMap() {
        // 位置情報サービス有効チェック
        checkLocationSettings();

        // 全店舗情報取得
        shopAll.clear();
        shopAll.addAll(activity.shopDbHelper.getShops());

        // マップ中心表示
        activity.updateLocation();
        // The camera starts at the activity's current location at zoom 12.
        LatLng oGPS = new LatLng(activity.latitude, activity.longitude);
        g_oGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(oGPS, 12.0f));

        g_oGoogleMap.setOnCameraMoveListener(cameraMoveListener);
        g_oGoogleMap.setOnCameraIdleListener(cameraIdleListener);
        // Forwards resume to the map view now that the map is set up, as onResume also does.
        mapView.onResume();
    }

    /**
     * Shows a dialog offering the system location settings when neither the GPS nor the network
     * provider is enabled.
     */
    public void checkLocationSettings(){
        LocationManager oLocationManager = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // GPSを利用可能か
        try {
            // Any exception from a provider check leaves that provider counted as disabled.
            gps_enabled = oLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {}

        try {
            network_enabled = oLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {}

        // 両方NG
        if (!gps_enabled && !network_enabled) {

            String sAlertTitle		= getResources().getString(R.string.dialog_confirm);
            String sAlertText	    = getResources().getString(R.string.app_search_enable_location);
            String sOn	        = getResources().getString(R.string.button_location_on);
            String sOff			= getResources().getString(R.string.button_location_off);



            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            dialogBuilder.setMessage(sAlertText);
            dialogBuilder.setPositiveButton(sOn, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    getContext().startActivity(intent);
                    // Recorded so onResume recentres the map when the user comes back from
                    // settings.
                    locationSettingsOpened = true;
                }
            });

            // The negative button only closes the dialog.
            dialogBuilder.setNegativeButton(sOff, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            dialogBuilder.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the saved view means a later onCreateView inflates a fresh layout instead of
        // reusing this one.
        if (rootLayout != null){
            rootLayout = null;
        }
        // The map view must get each lifecycle call from its host; this and the other overrides
        // forward them.
        mapView.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        g_oGoogleMap = googleMap;
        // Turning on the my-location layer needs location permission granted at run time;
        // otherwise the maps library throws a SecurityException.
        g_oGoogleMap.setMyLocationEnabled(true);  //現在地ボタン表示 true
        g_oGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
        g_oGoogleMap.setOnMarkerClickListener(OmiseSearchMapFragment.this);
        // Zoom 1 is the lowest level the user can reach.
        g_oGoogleMap.setMinZoomPreference(1);
        g_oGoogleMap.getUiSettings().setZoomControlsEnabled(false);

        initMap();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        int markerTappedIndex = googleMarkers.indexOf(marker);
        markerTapped = true;
        TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                1,
                g_oDM
        );
        float touchStartY = activity.touchStartY;

        mapCotnroller.refreshMarkers();

        // Smooth scroll to the tapped shop's page; onPageSelected then just records the position
        // because markerTapped is set.
        viewPager.setCurrentItem(markerTappedIndex, true);

        // The previously selected marker is shrunk back to 80 % before the tapped one is enlarged.
        if (selectedShopMarker != null) {
            // 選択状態を解除
            Bitmap scaledIcon = scaleBitmap(scaledIconCache.get(selectedShopMarker.getIconUrl()), 80);
            Marker selectedMarker = selectedShopMarker.getMarker();
            selectedMarker.setAnchor(0.5f, 1);
            selectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(scaledIcon));
        }

        ShopMarker shopMarker = shopMarkers.get(markerTappedIndex);
        // 選択状態に変更
        Bitmap scaledIcon = scaleBitmap(scaledIconCache.get(shopMarker.getIconUrl()), 100);
        shopMarker.setScaledIcon(scaledIcon);
        Marker markerItem = shopMarker.getMarker();
        markerItem.setAnchor(0.5f, 1);
        markerItem.setIcon(BitmapDescriptorFactory.fromBitmap(scaledIcon));
        selectedShopMarker = shopMarker;

        // Returning true consumes the tap, so the map neither recentres on the marker nor opens
        // its info window.
        return true;
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Returning false lets the map do its default recentring on the user's location.
        return false;
    }

    @Override
    public void onMyLocationClick(@NonNull Location location) {

    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();

        if (activity != null) {
            activity.beaconStopped = false;
            activity.clearBackFlag();
            activity.retryCount = 0;
            if (activity.bottomMenuFragment != null) {
                activity.bottomMenuFragment.setLeftIcon(3);
                activity.bottomMenuFragment.setLeftAction(3);
                activity.bottomMenuFragment.setRightIcon(4);
                activity.bottomMenuFragment.setRightAction(4);
            }
            if (activity.footerFragment != null) {
                activity.setFooterFragmentVisible(false);
            }
            // After coming back from location settings, waits 7000 ms for a fix, then moves the
            // camera there.
            if (locationSettingsOpened) {
                activity.showProgress(true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 位置情報最新化
                        activity.updateLocation();
                        // A latitude or longitude of 0.0 is taken as no fix, so the camera is left
                        // where it was.
                        if (activity.latitude != 0.0 && activity.longitude != 0.0) {
                            LatLng userLoc = new LatLng(activity.latitude, activity.longitude);
                            g_oGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(userLoc));
                            activity.showProgress(false);
                        }
                    }
                }, 7000);
            }
            activity.showProgress(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

}
