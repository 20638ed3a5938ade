// Stand-in for play-services-maps' com.google.android.gms.maps.GoogleMap (the real map draws
// through Google Play services, which no machine here has). Plain: it draws nothing and keeps what
// the app adds and sets: the markers, the camera position, the map type, the listeners and the
// switches. A camera move calls the move and idle listeners on the main thread afterwards, as the
// real map does once the camera has settled; the visible region, and the point a tap on the view
// clicks, follow from the camera target at the view's centre and its zoom (256 dp a world at zoom
// 0, Web Mercator).
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMyLocationClickListener {
        void onMyLocationClick(Location location);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private float minZoom = 2;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    /** The stand-in's own, in place of the drawn map: the markers now on it, in the order added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.move.from(camera);
        if (camera.zoom < minZoom) camera = new CameraPosition(camera.target, minZoom, camera.tilt, camera.bearing);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
                if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // The real map throws SecurityException when location permission is missing; this stub
        // only keeps the switch.
        myLocationEnabled = enabled;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public Projection getProjection() {
        // Tilt and bearing are ignored: the region is the view's upright rectangle, while the real
        // map's region follows both.
        return new Projection(new LatLngBounds(at(0, view.getHeight()), at(view.getWidth(), 0)));
    }

    /** A tap on the map view at this pixel. */
    void click(float x, float y) {
        if (mapClickListener != null) mapClickListener.onMapClick(at(x, y));
    }

    /** The point shown at this pixel of the view. */
    private LatLng at(float x, float y) {
        double world = 256 * Math.pow(2, camera.zoom) * view.getResources().getDisplayMetrics().density; // px
        return new LatLng(latitude(mercatorY(camera.target.latitude) + (y - view.getHeight() / 2.0) / world),
                camera.target.longitude + (x - view.getWidth() / 2.0) / world * 360);
    }

    /** The point's distance down from the top of the world, 0..1. */
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitude(double mercatorY) {
        return 90 - Math.toDegrees(2 * Math.atan(Math.exp((mercatorY - 0.5) * 2 * Math.PI)));
    }
}
