/*
 * Shows a road-service screen that takes the position returned by LocationService.acquireLocation,
 * pins it on a map, and lets the user move the pin by tapping and type an address of up to 40
 * characters. onCreate reads the location into the latitude and longitude fields before any view
 * exists, so that buildLayout, called from onCreateView, can choose between the map and an error
 * image. onCreateView also asks the user to enable location when both the GPS and network
 * providers are off. If they open the settings screen, the next onResume waits seven seconds,
 * reads the location again and shows the map or the error image. Both map callbacks share the
 * latitude, longitude, geocoder and addresses fields, and a map tap overwrites those coordinates.
 */
package jp.gartador.bacchus.fragment.membercard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.common.method.LocationService;

public class RoadServiceMapFragment extends AbstractCommonFragment
        implements OnMapReadyCallback {
    public RootActivityImpl activity;
    public EditText addressInput;
    public RelativeLayout rootView;
    /**
     * Current pin coordinates. A value of 0 in either means no location was obtained. They are set
     * by refreshLocation and overwritten by each map tap.
     */
    public double latitude;
    public double longitude;
    /**
     * Set when the user opens the system location settings from the dialog. The next onResume
     * clears it and schedules the retry.
     */
    boolean locationSettingsRequested = false;
    Resources resources;
    MapView mapView;
    GoogleMap googleMap;
    FrameLayout contentLayout;
    Geocoder geocoder;
    /**
     * Result of the latest reverse geocoding. At most one entry is requested each time.
     */
    List<Address> addresses;
    /**
     * Bundle received by the building pass of onCreateView, forwarded to mapView.onCreate in
     * buildLayout.
     */
    Bundle savedState;
    ImageView errorImage;
    private LocationService locationHelper;
    private Location lastLocation;
    /**
     * Kept so onDestroy can cancel a delayed retry that has not run yet.
     */
    private Handler retryHandler;


    /**
     * Adds the children to contentLayout in a fixed order and places them by top margins that are
     * fractions of activity.getTouchX(), so all offsets scale together. For example, with
     * getTouchX() at 1000 the bar text sits at 130, the map and error image at 220, the input
     * frame at 1070 and the button at 1240. contentLayout and mapView must already be looked up,
     * and latitude and longitude already set, as onCreateView and onCreate arrange.
     */
    public void buildLayout() {
        // 画面全体のview
        FrameLayout.LayoutParams framePrms =
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(framePrms);

        // スタイルバー
        String barImagePath = (activity.getCacheDirPath() + "zuttoride/roadservice_bar.png");
        File barImageFile = new File(barImagePath);
        Bitmap bar_img = BitmapFactory.decodeFile(barImageFile.getAbsolutePath());
        // 表示倍率に合わせて拡大縮小
        if (activity.getAccelX() != 1) {
            bar_img = CommonUtils.scaleBitmap(bar_img,
                    bar_img.getWidth() * activity.getAccelX(),
                    bar_img.getHeight() * activity.getAccelX());
        }
        // curtain
        Activity cur_activity = getActivity();
        ImageView curtainView = new ImageView(cur_activity);
        curtainView.setImageBitmap(bar_img);

        double ratio = 1.0;
        // The bar view is as wide as getTouchX() and as tall as the bar image. A ratio of 1.0
        // leaves that height unchanged.
        FrameLayout.LayoutParams curtainPrms =
                new FrameLayout.LayoutParams((int) (activity.getTouchX()), (int) (bar_img.getHeight() * ratio));
        curtainPrms.gravity = Gravity.CENTER_HORIZONTAL;
        curtainView.setLayoutParams(curtainPrms);
        contentLayout.addView(curtainView);

        // スタイルバーテキスト
        Activity barActivity = getActivity();
        TextView barText = new TextView(barActivity);
        barText.setText(R.string.title_road_service);
        barText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        barText.setTextColor(Color.rgb(0, 90, 177));
        FrameLayout.LayoutParams barTextPrms =
                new FrameLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        barTextPrms.gravity = Gravity.CENTER_HORIZONTAL;
        barTextPrms.topMargin = (int) (activity.getTouchX() * 0.13);
        barText.setLayoutParams(barTextPrms);
        contentLayout.addView(barText);

        // マップ表示エラー画像
        String errorImagePath = (activity.getCacheDirPath() + "zuttoride/roadservice_error.png");
        File errorImageFile = new File(errorImagePath);
        Bitmap map_error = BitmapFactory.decodeFile(errorImageFile.getAbsolutePath());
        // 表示倍率に合わせて拡大縮小
        if (activity.getAccelX() != 1) {
            map_error = CommonUtils.scaleBitmap(map_error,
                    map_error.getWidth() * activity.getAccelX(),
                    map_error.getHeight() * activity.getAccelX());
        }
        // map
        mapView.onCreate(savedState);
        mapView.onResume();
        // The map takes the error image's height and the same top margin as that image. Whichever
        // of the two is visible therefore fills the same slot.
        FrameLayout.LayoutParams mapParams =
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, map_error.getHeight());
        mapParams.topMargin = (int) (activity.getTouchX() * 0.22);
        mapView.setLayoutParams(mapParams);
        // errorImage
        Activity ErrorActivity = getActivity();
        errorImage = new ImageView(ErrorActivity);
        errorImage.setImageBitmap(map_error);
        FrameLayout.LayoutParams errorParams =
                new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        errorParams.topMargin = (int) (activity.getTouchX() * 0.22);
        errorImage.setLayoutParams(errorParams);
        contentLayout.addView(errorImage);

        // A coordinate of exactly 0 on either axis counts as no location. A fix lying on the
        // equator or the prime meridian also shows the error image.
        if (this.latitude == 0 || this.longitude == 0) {
            //緯度か経度が0の場合(ロケーション取得NG)はエラー画像表示
            errorImage.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.GONE);
        } else {
            //ロケーション取れたらマップを構築
            mapView.getMapAsync(this);
            mapView.setVisibility(View.VISIBLE);
            errorImage.setVisibility(View.GONE);
        }

        // 入力テキストとボタンの枠
        Activity button_activity = getActivity();
        FrameLayout selectTitleFrame = new FrameLayout(button_activity);
        FrameLayout.LayoutParams params4 =
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        selectTitleFrame.setLayoutParams(params4);

        // テキスト入力部分の枠
        Activity inputTextActivity = getActivity();
        FrameLayout selectTextFrame = new FrameLayout(inputTextActivity);
        FrameLayout.LayoutParams params5 =
                new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The input frame and the button both sit inside selectTitleFrame, so their top margins
        // are measured from its top. The button starts 0.17 of getTouchX() below the start of the
        // input frame.
        params5.topMargin = (int) (activity.getTouchX() * 1.07);
        params5.gravity = Gravity.CENTER_HORIZONTAL;
        selectTextFrame.setLayoutParams(params5);

        String inputImagePath = (activity.getCommonDirPath() + "zuttoride/roadservice_input.png");
        File inputImageFile = new File(inputImagePath);
        Bitmap input_img = BitmapFactory.decodeFile(inputImageFile.getAbsolutePath());
        // 表示倍率に合わせて拡大縮小
        if (activity.getAccelX() != 1) {
            input_img = CommonUtils.scaleBitmap(input_img,
                    input_img.getWidth() * activity.getAccelX(),
                    input_img.getHeight() * activity.getAccelX());
        }
        // 入力欄の背景画像
        Activity buttonActivity = getActivity();
        ImageView inputBgView = new ImageView(buttonActivity);
        inputBgView.setImageBitmap(input_img);

        FrameLayout.LayoutParams inputBgPrms =
                new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        inputBgView.setLayoutParams(inputBgPrms);
        selectTextFrame.addView(inputBgView);

        // テキスト編集可能な部分
        Activity selectTextActivity = getActivity();
        addressInput = new EditText(selectTextActivity);
        addressInput.setInputType(InputType.TYPE_CLASS_TEXT);
        addressInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addressInput.setLines(1);
        // Removing the EditText's own background lets the input image drawn behind it in
        // selectTextFrame show through.
        addressInput.setBackground(null);
        addressInput.setHint(R.string.road_service_input);
        // 入力文字数制限
        InputFilter.LengthFilter max40 = new InputFilter.LengthFilter(40);
        InputFilter[] inputFilter = {max40};
        addressInput.setFilters(inputFilter);
        addressInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        addressInput.setHintTextColor(Color.rgb(151, 151, 151));
        addressInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the down event of the Enter key is handled, and returning true consumes it.
                // The matching up event and every other key return false and go on to the
                // EditText's default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // input manager
                        InputMethodManager inputMethodManager = (InputMethodManager) (getActivity()).getSystemService(Activity.INPUT_METHOD_SERVICE);
                        // キーボードを閉じる
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        // 入力値の取得
                        SpannableStringBuilder edit = (SpannableStringBuilder) addressInput.getText();
                        // The text is written back unchanged, so the field keeps what was typed.
                        String editString = addressInput.getText().toString();
                        addressInput.setText(editString);
                        return true;
                    }
                }
                return false;
            }
        });
        FrameLayout.LayoutParams selectTextItemPrms =
                new FrameLayout.LayoutParams((int) (activity.getTouchX() * 0.9), FrameLayout.LayoutParams.WRAP_CONTENT);
        selectTextItemPrms.gravity = Gravity.CENTER_VERTICAL;
        selectTextItemPrms.leftMargin = (int) (activity.getTouchX() * 0.035);
        addressInput.setLayoutParams(selectTextItemPrms);
        selectTextFrame.addView(addressInput);

        selectTitleFrame.addView(selectTextFrame);

        // 次へボタン
        String locationFolderPath = (activity.getCacheDirPath() + "zuttoride/roadservice_map_btn_next.png");
        File locationFile = new File(locationFolderPath);
        Bitmap locationImg = BitmapFactory.decodeFile(locationFile.getAbsolutePath());
        // 表示倍率に合わせて拡大縮小
        if (activity.getAccelX() != 1) {
            locationImg = CommonUtils.scaleBitmap(
                    locationImg,
                    locationImg.getWidth() * activity.getAccelX(),
                    locationImg.getHeight() * activity.getAccelX());
        }
        // ボタンの枠内に表示するview
        Activity locationButtonActivity = getActivity();
        ImageView locationButtonView = new ImageView(locationButtonActivity);
        locationButtonView.setImageBitmap(locationImg);
        FrameLayout.LayoutParams locationButtonPrms =
                new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The bottom margin leaves 0.22 of getTouchX() of space under the button, at the end of
        // the scrolling content.
        locationButtonPrms.topMargin = (int) (activity.getTouchX() * 1.24);
        locationButtonPrms.gravity = Gravity.CENTER_HORIZONTAL;
        locationButtonPrms.bottomMargin = (int) (activity.getTouchX() * 0.22);
        locationButtonView.setLayoutParams(locationButtonPrms);
        // リスナー設定
        locationButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap only calls activity.logEvent with this fragment's tag.
                activity.logEvent(tag, "move_road_service_input", null);
                return;
            }
        });
        selectTitleFrame.addView(locationButtonView);
        contentLayout.addView(selectTitleFrame);
    }

    @Override // fragment:onCreate
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tag = "RoadServiceMapFragment";
        this.activity = (RootActivityImpl) getActivity();
        this.resources = getActivity().getResources();
        // The progress indicator shown here is hidden at the end of the building pass in
        // onCreateView.
        this.activity.showProgress(true);

        // The geocoder uses the device locale, so the address lines it returns follow that locale.
        geocoder = new Geocoder(getActivity(), Locale.getDefault());

        // Reading the location here, before onCreateView, lets buildLayout decide between the map
        // and the error image.
        refreshLocation();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // View作成をここで行う
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // Views are built on a fresh start, and also when saved state is present but this
        // instance has no rootView yet. Otherwise rootView stays as it was.
        if (savedInstanceState == null || this.rootView == null) {
            // Stored only on a building pass, so mapView.onCreate gets the bundle of that pass.
            this.savedState = savedInstanceState;

            this.rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_road_service_map, null);
            // 背景色の設定
            this.rootView.setBackgroundColor(Color.WHITE);
            // contentLayoutにbuildLayoutでlayoutを追加
            // scrollView直下に直接追加しない
            ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
            contentLayout = (FrameLayout) scrollView.findViewById(R.id.road_service_frame);

            mapView = (MapView) rootView.findViewById(R.id.mapview);

            buildLayout();
            //端末内のロケーション設定を確認
            checkLocationSettings();

            // Hidden only on a building pass. When rootView is reused, this step is skipped.
            activity.showProgress(false);
        }
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        // Without this, a pending retry could run after destruction and touch mapView and
        // errorImage.
        if (retryHandler != null) {
            retryHandler.removeCallbacksAndMessages(null);
        }
        if (this.rootView != null) {
            // Dropping the reference makes a later onCreateView build the whole layout again.
            this.rootView.removeAllViews();
            this.rootView = null;
        }
        super.onDestroy();
    }

    public void checkLocationSettings() {
        //端末内のロケーション設定を確認し、変更画面を出す
        final Context context = getContext();
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean enableGps = false;
        boolean enableNet = false;
        // A provider that throws when queried counts as disabled, so the dialog still appears if
        // the other provider is also off.
        try {
            enableGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }
        try {
            enableNet = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        }

        if (!enableGps && !enableNet) { //どちらも無効であれば
            //設定画面遷移ダイアログを表示する
            String title = resources.getString(R.string.dialog_confirm);
            String message = resources.getString(R.string.zuttoride_enable_location);
            String positive = resources.getString(R.string.button_location_on);
            String negative = resources.getString(R.string.button_location_off);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setMessage(message);
            // The positive button opens the system location settings and sets the flag that
            // onResume checks on return.
            alertDialogBuilder.setPositiveButton(positive,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            getContext().startActivity(settingsIntent);
                            locationSettingsRequested = true;
                        }
                    });
            // The negative button only closes the dialog, and the screen keeps whatever
            // buildLayout chose.
            alertDialogBuilder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });
            alertDialogBuilder.show();
        }
    }

    public void refreshLocation() {
        double latitude = 0;
        double longitude = 0;
        //現在地の座標を取得
        locationHelper = new LocationService(getContext());
        lastLocation = locationHelper.acquireLocation();

        // Without a location, both fields end as 0, which buildLayout and the retry read as
        // failure.
        if (lastLocation != null) {
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
        }
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void onMapReady(final com.google.android.gms.maps.GoogleMap map) {
        MapsInitializer.initialize(getContext());
        // A one-element array lets the click listener share the snippet text with this method. It
        // keeps the last address found, so a tap whose lookup fails or finds nothing shows the
        // previous address.
        final String[] fullAddress = {null};
        googleMap = map;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        //マップクリックでピンの変更をかける
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            public void onMapClick(LatLng point) {
                // Clearing first leaves only the new pin on the map.
                googleMap.clear();
                try {
                    // The tapped point replaces the fragment's coordinates, so later reads of
                    // latitude and longitude see the pin rather than the device location.
                    latitude = point.latitude;
                    longitude = point.longitude;
                    // At most one address is requested, and its first line becomes the pin's
                    // snippet.
                    addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        fullAddress[0] = addresses.get(0).getAddressLine(0);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                googleMap.addMarker(new MarkerOptions()
                        .position(point)
                        .title("Location")
                        .snippet(fullAddress[0]));
                // Zoom 15 with bearing 0 centres on the point with north up. moveCamera jumps
                // there without animation.
                CameraPosition cameraPosition = CameraPosition.builder()
                        .target(point)
                        .zoom(15)
                        .bearing(0)
                        .build();

                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        });
        try {
            // The first pin uses the coordinates already held when the map became ready, normally
            // those read in onCreate.
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                fullAddress[0] = addresses.get(0).getAddressLine(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If geocoding found nothing, the snippet is null and the marker has no address text.
        googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .title("Location")
                .snippet(fullAddress[0]));
        CameraPosition cameraPosition = CameraPosition.builder()
                .target(new LatLng(latitude, longitude))
                .zoom(15)
                .bearing(0)
                .build();

        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Used only by the delayed retry in onResume. It does the same as onMapReady, and then also
     * hides the progress indicator.
     */
    OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap map) {
            MapsInitializer.initialize(getContext());
            final String[] fullAddress = {null};
            googleMap = map;
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            //マップクリックでピンの変更をかける
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                public void onMapClick(LatLng point) {
                    googleMap.clear();
                    try {
                        latitude = point.latitude;
                        longitude = point.longitude;
                        // Same path as the tap handler in onMapReady. The tapped point overwrites
                        // the fragment's coordinates before the lookup.
                        addresses = geocoder.getFromLocation(latitude, longitude, 1);
                        if (addresses != null && !addresses.isEmpty()) {
                            fullAddress[0] = addresses.get(0).getAddressLine(0);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    googleMap.addMarker(new MarkerOptions()
                            .position(point)
                            .title("Location")
                            .snippet(fullAddress[0]));
                    CameraPosition cameraPosition = CameraPosition.builder()
                            .target(point)
                            .zoom(15)
                            .bearing(0)
                            .build();

                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            });
            try {
                // Here the coordinates come from the refreshLocation call made just before
                // getMapAsync in the retry.
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    fullAddress[0] = addresses.get(0).getAddressLine(0);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(latitude, longitude))
                    .title("Location")
                    .snippet(fullAddress[0]));
            CameraPosition cameraPosition = CameraPosition.builder()
                    .target(new LatLng(latitude, longitude))
                    .zoom(15)
                    .bearing(0)
                    .build();

            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            // The views built in onCreateView are kept as they are.
            activity.showProgress(false);
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        if (this.activity != null) {
            this.activity.clearBackFlag();
            this.activity.retryCount = 7;

            if (this.activity.bottomMenuFragment != null) {
                // A leftNavigation or rightNavigation value of 0 or more picks an icon and action
                // for the side given by the second argument, 0 for left and 1 for right. A
                // negative value falls back to left item 1 or right item 2.
                if (leftNavigation >= 0) {
                    this.activity.bottomMenuFragment.setSideIcon(leftNavigation, 0);
                    this.activity.bottomMenuFragment.setSideAction(leftNavigation, 0);
                } else {
                    this.activity.bottomMenuFragment.setLeftIcon(1);
                    this.activity.bottomMenuFragment.setLeftAction(1);
                }
                if (rightNavigation >= 0) {
                    this.activity.bottomMenuFragment.setSideIcon(rightNavigation, 1);
                    this.activity.bottomMenuFragment.setSideAction(rightNavigation, 1);
                } else {
                    this.activity.bottomMenuFragment.setRightIcon(2);
                    this.activity.bottomMenuFragment.setRightAction(2);
                }
            }

            if (this.activity.footerFragment != null) {
                this.activity.setFooterFragmentVisible(true);
            }

            // This runs after returning from the location settings. The flag is cleared here, so
            // only the first resume after that schedules a retry.
            if (locationSettingsRequested) {
                locationSettingsRequested = false;
                // Progress stays visible during the wait. The error branch hides it itself, and
                // the map branch leaves that to mapReadyCallback.
                this.activity.showProgress(true);

                // The Handler is created during onResume, so the retry runs on the thread that
                // called it.
                Handler handler = new Handler(); // ハンドラ
                retryHandler = handler;
                // The retry runs once, 7000 ms after this resume, unless onDestroy removes it
                // first.
                long delay = 7000; // 遅延時間
                handler.postDelayed(new Runnable() {
                    public void run() {
                        refreshLocation();
                        // Same zero test as buildLayout. The map branch uses mapReadyCallback
                        // instead of this fragment so that the progress indicator is hidden once
                        // the pin is placed.
                        if (latitude == 0 || longitude == 0) {
                            mapView.setVisibility(View.GONE);
                            errorImage.setVisibility(View.VISIBLE);
                            activity.showProgress(false);
                        } else {
                            mapView.setVisibility(View.VISIBLE);
                            errorImage.setVisibility(View.GONE);
                            mapView.getMapAsync(mapReadyCallback);
                        }
                    }
                }, delay);
            }
            //[ヘッダ操作 Dialog処理追加]
            if (this.activity != null && this.activity.bottomMenuFragment != null) {
                // The header is shown only when bottomMenuFragment exists and the activity's
                // isBikeShopSearchContainer is false. Otherwise the header is left as it is.
                if (!this.activity.isBikeShopSearchContainer) {
                    //ヘッダー表示
                    this.activity.setHeaderVisible(true);
                }
            }
            //[End]
        }
    }
}
