/*
 * Keeps one shared list of store markers for the current map and a rising z-index. The marker most
 * recently passed to updateMarker is drawn above the rest until refreshMarkers puts them all back
 * to 0.
 */
package jp.gartador.bacchus.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

/**
 * 地図に置いた店舗マーカーの重なり順を管理する。更新したマーカー（選択中の店舗）を前面に出す。
 */
public class MapController {

    private static MapController instance;

    private final ArrayList<Marker> markers = new ArrayList<>();
    private GoogleMap map;
    private float topZIndex = 0;

    public static MapController getInstance() {
        if (instance == null) {
            instance = new MapController();
        }
        return instance;
    }

    public void addMarker(Marker marker, GoogleMap map) {
        // 別の地図に切り替わったら前の地図のマーカーは忘れる
        if (this.map != map) {
            this.map = map;
            markers.clear();
        }
        markers.add(marker);
    }

    public void updateMarker(Marker marker) {
        // Each call raises the counter: three calls give 1, 2, 3, so the latest marker is on top.
        topZIndex += 1;
        marker.setZIndex(topZIndex);
    }

    /** すべてのマーカーを元の重なり順に戻す */
    public void refreshMarkers() {
        for (Marker marker : markers) {
            marker.setZIndex(0);
        }
        topZIndex = 0;
    }
}
