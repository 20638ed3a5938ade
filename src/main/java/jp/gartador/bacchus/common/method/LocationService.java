package jp.gartador.bacchus.common.method;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

/**
 * Used as a plain object with a passed-in context rather than as a bound service; onBind returns
 * null, the first location update removes the updates and the other callbacks do nothing.
 */
public class LocationService extends Service implements LocationListener {
	
	private final Context context;
	
	//現在地
	Location lastLocation;

	//コンストラクタ
	public LocationService(Context context) {
		this.context = context;
	}

	//フラグ
	boolean gpsEnabled = false;
	boolean networkEnabled = false;
	boolean active = false;

	//Location取得
	public Location acquireLocation() {
			try {
				//ロケーションマネージャーのインスタンスを取得
				locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
				//GPSのステータス取得
				gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				//ネットワークのステータス取得
				networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

				if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						|| ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Once a location is cached, later calls return it without registering again
					// for updates.
					if (gpsEnabled && lastLocation == null) {
						//現在地座標を取得
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000 * 10, 10, this);

						if (locationManager != null) {
							lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						}

					}
					//GPSが取得できなかった場合、ネットワークから取得
					if (lastLocation == null && networkEnabled) {
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000 * 10, 10, this);
						if (locationManager != null) {
							lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						}
					}
					// The updates only serve to get a fix for getLastKnownLocation; once there is
					// one they are removed.
					if (lastLocation != null) {
						locationManager.removeUpdates(this);
					}
				}
			} catch (Exception e) {
			}
			// May return null when permission is missing, both providers are off, or no last known
			// location exists.
			return lastLocation;
	}

    // LocationManager
    protected LocationManager locationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

}
