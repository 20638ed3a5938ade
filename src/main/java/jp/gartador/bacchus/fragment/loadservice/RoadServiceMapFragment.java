/*
 * Shows a screen where the user picks a point on a map, types a short description and taps a next
 * button that logs both. onCreate reads the last known location into latitude and longitude, and
 * onCreateView builds the views and asks the user to turn location on when both providers are off.
 * When a location exists, the map's ready callback drops a marker labelled by a reverse-geocoded
 * address, and each map tap moves the marker and the shared coordinates. After a return from the
 * location settings screen, onResume waits seven seconds, reloads the location and shows either
 * the map or the error image.
 */
package jp.gartador.bacchus.fragment.loadservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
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
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * 地図情報の表示
 */
public class RoadServiceMapFragment extends AbstractCommonFragment implements OnMapReadyCallback {

    List<Address> addresses;
    /**
     * The fragment's own argument bundle, captured in onCreate; the next button writes
     * ADDRESS_DESCRIPTION and POSITION into it before logging.
     */
    Bundle arguments;
    FrameLayout serviceFrame;
    RelativeLayout rootLayout;
    RootActivityImpl activity;
    Geocoder geocoder;
    Resources resources;
    MapView mapView;
    GoogleMap googleMap;
    /**
     * The current point, shared by the layout, both map callbacks, the geocoder thread and the
     * next button; zero in either coordinate is treated as no location.
     */
    public double latitude;
    public double longitude;
    private Location lastLocation;
    private LocationService locationProvider;
    ImageView errorImage;
    /**
     * Set when the user chooses the settings button in the location dialog; onResume reads and
     * clears it to trigger a single reload.
     */
    boolean returnedFromSettings = false;
    /**
     * Kept so onDestroy can cancel a reload that is still pending.
     */
    private Handler retryHandler;

    /**
     * A new LocationService is made on each call; a null location gives 0 for both coordinates,
     * which later selects the error image instead of the map.
     */
    public void loadLastLocation(){
        locationProvider = new LocationService(getContext());
        lastLocation = locationProvider.acquireLocation();
        latitude=lastLocation!=null ? lastLocation.getLatitude() : 0;
        longitude=lastLocation!=null ? lastLocation.getLongitude() : 0;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "RoadServiceMapCommonFragment";
        // With this window flag, touches outside the window's area go to the windows behind it
        // instead of being held by this one.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        arguments=this.getArguments();
        // The progress indicator shown here is turned off at the end of view building in
        // onCreateView.
        activity.showProgress(true);
        //Geocoderの初期化
        geocoder = new Geocoder(getActivity(), Locale.getDefault());
        // Loaded before onCreateView runs, so buildLayout's zero check already sees the fetched
        // coordinates.
        loadLastLocation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Views are built when there is no saved state or when this instance has none yet, as
        // after a restore; otherwise rootLayout and mapView keep the values they had.
        if (null == savedInstanceState || null == rootLayout) {
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_road_service_map, null);
            rootLayout.setBackgroundColor(Color.WHITE);
            ScrollView scrollView = rootLayout.findViewById(R.id.scrollView1);
            serviceFrame = scrollView.findViewById(R.id.road_service_frame);
            mapView = rootLayout.findViewById(R.id.mapview);
            buildLayout();
            checkLocationEnabled();
            activity.showProgress(false);
        }
        // Runs on every call, even when the earlier views are kept, since the MapView must receive
        // onCreate from its host.
        mapView.onCreate(savedInstanceState);
        return rootLayout;
    }
    /**
     * Each provider check that throws is counted as disabled, and the dialog appears only when
     * neither GPS nor the network provider is on; the negative button just closes it.
     */
    public void checkLocationEnabled(){
        boolean gps_enabled = false;
        boolean network_enabled = false;

        LocationManager lm=(LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex){ }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        catch(Exception ex){
        }
        if(!gps_enabled && !network_enabled){
            String title = resources.getString(R.string.dialog_confirm);
            String text = resources.getString(R.string.zuttoride_enable_location);
            String buttonOn = resources.getString(R.string.button_location_on);
            String buttonOff = resources.getString(R.string.button_location_off);
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
            dialog.setMessage(text);
            dialog.setPositiveButton(buttonOn, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    //端末のネイティブ画面へ遷移
                    Intent intent=new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    getContext().startActivity(intent);
                    returnedFromSettings = true;
                }
            });
            dialog.setNegativeButton(buttonOff, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.show();
        }
    }

    /**
     * Adds, in order, the header image, title text, error image and a button frame holding the
     * input field and next button to serviceFrame, and sizes the map. Each image is decoded from a
     * file under a base path from SessionPrefs, and sizes and margins are derived from the
     * activity's getAccelX and getTouchX values.
     */
    public void buildLayout(){
        LayoutParams relativeParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        serviceFrame.setLayoutParams(relativeParams);

        //------------ヘッダーイメージのセット Start-----------------------
        String BaseUrl = SessionPrefs.getInstance(getContext()).getUrlCommon();
        String filePath = BaseUrl + "roadservice/roadservice_bar.png";
        File file = new File(filePath);
        Bitmap bmpImage = BitmapFactory.decodeFile(file.getAbsolutePath());

        // Scaling applies only when the factor is not 1; with a factor of 1.5 a 200 by 50 bitmap
        // becomes 300 by 75.
        if(activity.getAccelX() != 1 ){
            bmpImage = CommonUtils.scaleBitmap(bmpImage
                    ,bmpImage.getWidth() * activity.getAccelX()
                    ,bmpImage.getHeight() * activity.getAccelX());
        }
        Context context = getActivity();
        ImageView headerImage = new ImageView(context);
        headerImage.setImageBitmap(bmpImage);

        //端末の画面サイズに合わせて、縦横の長さを変更
        //端末の幅(ppi)からサイズを取得
        int width = (int) activity.getTouchX();
        int height = bmpImage.getHeight();
        FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(width,height);
        headerParams.gravity = Gravity.CENTER_HORIZONTAL;
        headerImage.setLayoutParams(headerParams);
        serviceFrame.addView(headerImage);

        Context viewContext = getActivity();
        TextView headerText = new TextView(viewContext);
        headerText.setText(R.string.title_road_service);
        float textSize = 16;
        headerText.setTextSize(activity.getAccelX() * textSize);
        headerText.setTextColor(Color.rgb(47, 47, 47));
        headerText.setTypeface(null, Typeface.BOLD);

        LayoutParams textParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER_HORIZONTAL;
        // The title sits below the top by 0.13 of the touch width; with a width of 1080 that is
        // 140 pixels.
        textParams.topMargin = (int) (activity.getTouchX() * 0.13);
        headerText.setLayoutParams(textParams);

        serviceFrame.addView(headerText);

        //エラー メッセージ
        BaseUrl = SessionPrefs.getInstance(getContext()).getUrlCommon();
        filePath = BaseUrl + "roadservice/roadservice_error.png";
        file = new File(filePath);
        Bitmap errorBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (activity.getAccelX() != 1) {
            errorBitmap = CommonUtils.scaleBitmap(errorBitmap,
                    errorBitmap.getWidth() * activity.getAccelX(),
                    errorBitmap.getHeight() * activity.getAccelX());
        }
        // The map gets the error bitmap's height and both use a top margin of 0.22 of the touch
        // width (237 for 1080), so they fill the same band and only one is visible at a time.
        height = errorBitmap.getHeight();
        FrameLayout.LayoutParams errorLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, height);

        int mapTopMargin = (int)(activity.getTouchX() * 0.22);
        errorLayout.topMargin  = mapTopMargin;
        mapView.setLayoutParams(errorLayout);

        viewContext = getActivity();
        this.errorImage = new ImageView(viewContext);
        this.errorImage.setImageBitmap(errorBitmap);

        FrameLayout.LayoutParams errorImageLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        errorImageLayout.topMargin  = (int) (activity.getTouchX() * 0.22);
        this.errorImage.setLayoutParams(errorImageLayout);
        serviceFrame.addView(this.errorImage);

        // getMapAsync leads to this fragment's onMapReady, which places the first marker; without
        // a location the map is hidden and never requested here.
        if (latitude != 0 && longitude != 0) {
            // Map
            mapView.getMapAsync(this);
            mapView.setVisibility(View.VISIBLE);
            this.errorImage.setVisibility(View.GONE);

        }else{
            this.errorImage.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.GONE);
        }

        //------------ボタン フレーム
        FrameLayout buttonFrame = new FrameLayout(getActivity());
        FrameLayout.LayoutParams buttonFrameLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        buttonFrame.setLayoutParams(buttonFrameLayout);

        //------------入力 Start-----------------------
        Context inputContext = getActivity();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = (int) (activity.getTouchX() * 1.07);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        FrameLayout inputFrame = new FrameLayout(inputContext);
        inputFrame.setLayoutParams(layoutParams);

        // Unlike the other images, the input background path comes from getUrlCommonCommon.
        String BaseUrlCommon = SessionPrefs.getInstance(getContext()).getUrlCommonCommon();
        String filePathInputImage = BaseUrlCommon + "roadservice/roadservice_input.png";
        File fileInputImage = new File(filePathInputImage);
        Bitmap bmpInputImage = BitmapFactory.decodeFile(fileInputImage.getAbsolutePath());

        if(activity.getAccelX() != 1 ){
            bmpInputImage = CommonUtils.scaleBitmap(bmpInputImage
                    ,bmpInputImage.getWidth() * activity.getAccelX()
                    ,bmpInputImage.getHeight() * activity.getAccelX());
        }

        ImageView inputImage = new ImageView(getActivity());
        inputImage.setImageBitmap(bmpInputImage);
        inputImage.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        inputFrame.addView(inputImage);

        final EditText editText = new EditText(getActivity());
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        editText.setLines(1);
        editText.setBackground(null);
        editText.setHint(R.string.road_service_input);
        // Typed text is capped at 40 characters.
        InputFilter[] input_filter = new InputFilter[1];
        int maxLength = 40;
        input_filter[0] = new InputFilter.LengthFilter(maxLength);
        editText.setFilters(input_filter);
        textSize = 14;
        editText.setTextSize(activity.getAccelX() * textSize);
        editText.setHintTextColor(Color.rgb(151, 151, 151));
        // Enter on key down hides the keyboard, darkens the hint color and sets the text back to
        // its own string; returning true consumes Enter, while every other key is passed on.
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    editText.setHintTextColor(Color.rgb(34, 34, 34));
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    SpannableStringBuilder editable = (SpannableStringBuilder) editText.getText();
                    String inputText = editText.getText().toString();
                    editText.setText(inputText);
                    return true;
                }
                return false;
            }

        });

        // The field is 0.9 of the touch width wide with a left margin of 0.035; for 1080 that is
        // 972 and 37 pixels.
        layoutParams = new FrameLayout.LayoutParams(
                (int) (activity.getTouchX() * 0.9), FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        layoutParams.leftMargin = (int) (activity.getTouchX() * 0.035);

        editText.setLayoutParams(layoutParams);
        inputFrame.addView(editText);
        buttonFrame.addView(inputFrame);

        //------------ボタン Start-----------------------

        BaseUrl = SessionPrefs.getInstance(getContext()).getUrlCommon();
        String buttonFilePath = BaseUrl + "roadservice/roadservice_map_btn_next.png";
        File buttonFile = new File(buttonFilePath);
        Bitmap buttonImageBmp = BitmapFactory.decodeFile(buttonFile.getAbsolutePath());

        //拡大率が１以外の場合の処理
        if (activity.getAccelX() != 1) {
            buttonImageBmp = CommonUtils.scaleBitmap(buttonImageBmp,
                    buttonImageBmp.getWidth() * activity.getAccelX(),
                    buttonImageBmp.getHeight() * activity.getAccelX());
        }

        ImageView buttonImage = new ImageView(getActivity());
        buttonImage.setImageBitmap(buttonImageBmp);

        layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = (int) (activity.getTouchX() * 1.24);
        layoutParams.bottomMargin = (int) (activity.getTouchX() * 0.1);

        // Only these two exact touch widths get the larger bottom margin of 0.16 instead of 0.1.
        if (activity.getTouchX() == 768 || activity.getTouchX() == 480) {
            layoutParams.bottomMargin = (int) (activity.getTouchX() * 0.16);
        }

        buttonImage.setLayoutParams(layoutParams);
        // The position is the latest value from the location or a map tap, as "lat,lon"; with no
        // location it is "0.0,0.0".
        buttonImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    arguments.putString("ADDRESS_DESCRIPTION", editText.getText().toString());
                    arguments.putString("POSITION", latitude+","+longitude);
                    activity.logEvent(tag, "move_road_service_input_common", arguments);
            }
        });

        buttonFrame.addView(buttonImage);

        serviceFrame.addView(buttonFrame);

    }


    /**
     * Called after getMapAsync in buildLayout; sets up tap handling, then the first marker and a
     * camera centered on the loaded point at zoom 15.
     */
    @Override
    public void onMapReady(final GoogleMap map) {

        MapsInitializer.initialize(this.getContext());
        // A one-element array so the inner classes can share and update the last found address
        // between the first marker and later taps.
        final String[] addressString = {null};
        googleMap = map;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                  // The old marker is cleared first, and the coordinates are updated before the
                  // lookup starts so its main-thread check matches this tap.
                  googleMap.clear();
                  latitude = latLng.latitude;
                  longitude =latLng.longitude;
                  addAddressMarker(latLng, addressString);

                  CameraPosition cameraPosition = new CameraPosition.Builder()
                      .target(latLng)
                      .zoom(15)
                      .bearing(0)
                      .build();

                  googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            }
          });

        // The first marker uses the coordinates read in onCreate.
        addAddressMarker(new LatLng(latitude,longitude), addressString);

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(latitude,longitude))
                .zoom(15)
                .bearing(0)
                .build();

        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));



    }

    /**
     * Reverse geocoding waits on the network, so the address is looked up on its own thread and
     * the marker is added back on the main thread, unless the screen is gone or a later tap has
     * moved the point on. When no address is found (or on an IOException), addressString keeps its
     * previous value, which starts as null, so the snippet may show an older address.
     */
    private void addAddressMarker(final LatLng point, final String[] addressString) {
        // The lookup starts from the previous address, so a failed or empty result leaves that
        // value in place.
        final String[] found = {addressString[0]};
        new Thread(new Runnable() {
            public void run() {
                try {
                    // At most one result is requested, and only its first address line is used.
                    List<Address> addresses = geocoder.getFromLocation(point.latitude, point.longitude, 1);
                    if (addresses.size() > 0)
                        found[0] = addresses.get(0).getAddressLine(0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        // For example, after a tap on A and then on B, A's late result finds the
                        // fields holding B's coordinates and is dropped, leaving only B's marker.
                        if (rootLayout == null || latitude != point.latitude || longitude != point.longitude) {
                            return;
                        }
                        addressString[0] = found[0];
                        googleMap.addMarker(new MarkerOptions().position(point)
                                .title("Location")
                                .snippet(addressString[0]));
                    }
                });
            }
        }).start();
    }

    @Override
    public void onDestroy() {

        // Removes the delayed reload posted in onResume so it cannot run after the fragment is
        // destroyed.
        if (retryHandler != null) {
            retryHandler.removeCallbacksAndMessages(null);
        }
        // The MapView releases its map first; detaching the child views then lets the inflated
        // tree be released along with this fragment.
        if(rootLayout != null){
            mapView.onDestroy();
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The MapView needs each host lifecycle call passed on; this and the following overrides
        // forward them after the superclass call.
        mapView.onLowMemory();
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }


    /**
     *  位置情報の設定画面から復帰した場合、現在地を再取得して地図を表示する
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Each resume resets the back flag, sets retryCount to 7 and restores the bottom menu and
        // footer.
        if (activity != null) {
            activity.clearBackFlag();
            activity.retryCount = 7;

            if (activity.bottomMenuFragment != null) {
                // A non-negative navigation value selects a side icon and action for slot 0; a
                // negative one falls back to the fixed left icon and action 1.
                if (leftNavigation >= 0) {
                    activity.bottomMenuFragment.setSideIcon(leftNavigation, 0);
                    activity.bottomMenuFragment.setSideAction(leftNavigation, 0);

                } else {
                    activity.bottomMenuFragment.setLeftIcon(1);
                    activity.bottomMenuFragment.setLeftAction(1);
                }
                // The right side works the same way with slot 1, falling back to icon and action
                // 2.
                if (rightNavigation >= 0) {
                    activity.bottomMenuFragment.setSideIcon(rightNavigation, 1);
                    activity.bottomMenuFragment.setSideAction(rightNavigation, 1);

                } else {
                    activity.bottomMenuFragment.setRightIcon(2);
                    activity.bottomMenuFragment.setRightAction(2);
                }
            }

            if (activity.footerFragment != null) {
                activity.setFooterFragmentVisible(true);
            }
            // The flag is cleared here, so only the first resume after the settings screen waits
            // and reloads the location.
            if(returnedFromSettings) {
                returnedFromSettings = false;
                activity.showProgress(true);
                // The Handler is created here on the main thread, so the reload runs there after
                // 7000 ms and may touch the views.
                retryHandler = new Handler();
                retryHandler.postDelayed(new Runnable() {
                    public void run() {
                        loadLastLocation();
                        // The same zero check as in buildLayout chooses between the map and the
                        // error image.
                        if (latitude != 0 && longitude != 0) {
                            mapView.setVisibility(View.VISIBLE);
                            errorImage.setVisibility(View.GONE);
                            // Uses mapReadyCallback, which repeats onMapReady's steps with the
                            // reloaded coordinates.
                            mapView.getMapAsync(mapReadyCallback);
                        } else {
                            mapView.setVisibility(View.GONE);
                            errorImage.setVisibility(View.VISIBLE);
                        }
                    }
                }, 7000);
            }
            // The header is shown only when a bottom menu fragment exists.
            if (activity != null && activity.bottomMenuFragment != null) {
                activity.setHeaderVisible(true);
            }
        }
    }

    /**
     * Same steps as onMapReady, used by the reload after the settings screen; it starts its own
     * address array, so an address found on the earlier map does not carry over.
     */
    OnMapReadyCallback mapReadyCallback = (new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap map) {

            MapsInitializer.initialize(getContext());
            final String[] addressString = {null};
            googleMap = map;
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // Clearing before the lookup means only the newest tap's marker can appear,
                    // together with the staleness check in addAddressMarker.
                    googleMap.clear();
                    latitude = latLng.latitude;
                    longitude =latLng.longitude;
                    addAddressMarker(latLng, addressString);

                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(latLng)
                            .zoom(15)
                            .bearing(0)
                            .build();

                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                }
            });

            // The marker and camera use the coordinates just reloaded in onResume's delayed task.
            addAddressMarker(new LatLng(latitude,longitude), addressString);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(latitude, longitude))
                    .zoom(15)
                    .bearing(0)
                    .build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    });


}
