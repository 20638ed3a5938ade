package jp.gartador.bacchus.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.HashSet;

import jp.gartador.bacchus.beacon.model.BeaconData;
import jp.gartador.bacchus.beacon.service.BeaconServiceCallback;
import jp.gartador.bacchus.beacon.service.BeaconServiceInterface;
import jp.gartador.bacchus.beacon.service.iBeaconService;

/**
 * iBeaconServiceにバインドし、検知したビーコンをメインスレッドでリスナーへ渡す。
 * バインドはサービスを起動しないので、検知はBeaconHelper.startScanningでサービスが起動してから届く。
 */
public class BeaconCallbacks {

    public interface BeaconListener {
        /** type 1: このセッションで初めて検知したビーコン、2: 検知済みのビーコン */
        void handleBeaconEvent(BeaconData beacon, int type);

        void onBeaconChanged(BeaconData data);
    }

    private Context context;
    private BeaconListener listener;
    private BeaconServiceInterface service;
    /**
     * Service callbacks arrive on a binder thread. Posting to the main looper keeps found and
     * listener touched on one thread only.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashSet<String> found = new HashSet<>();

    private final BeaconServiceCallback.Stub callback = new BeaconServiceCallback.Stub() {
        @Override
        public void onBeaconFound(String uuid, String major, String minor, int rssi, int txpower) {
            final BeaconData data = new BeaconData(uuid, major, minor, txpower);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // release may run between the post and this run, so the listener is read here
                    // rather than when posting.
                    if (listener == null) {
                        return;
                    }
                    // found is never cleared, so type 1 comes only once per key for the life of
                    // this object.
                    int type = found.add(data.getUuid() + data.getMajor() + data.getMinor()) ? 1 : 2;
                    listener.onBeaconChanged(data);
                    listener.handleBeaconEvent(data, type);
                }
            });
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = BeaconServiceInterface.Stub.asInterface(binder);
            if (service == null) {
                return;
            }
            try {
                // If registration fails, service stays null, so release does not try to
                // unregister.
                service.registerCallback(callback);
            } catch (RemoteException e) {
                service = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public BeaconCallbacks(Context context) {
        this.context = context;
        Intent intent = new Intent(context, iBeaconService.class);
        intent.setAction(BeaconServiceInterface.class.getName());
        // Flag 0 has no BIND_AUTO_CREATE, so binding alone never starts iBeaconService.
        context.bindService(intent, connection, 0);
    }

    public void setListener(BeaconListener listener) {
        this.listener = listener;
    }

    /**
     * @return 0: Bluetoothなし、1: 有効、2: 無効
     */
    public int getAdapterState() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null) {
            return 0;
        }
        return adapter.isEnabled() ? 1 : 2;
    }

    /**
     * Call at most once. The callback is unregistered before unbinding, and context is null
     * afterwards, so a later getAdapterState or release throws.
     */
    public void release() {
        listener = null;
        if (service != null) {
            try {
                service.unregisterCallback(callback);
            } catch (RemoteException e) {
            }
            service = null;
        }
        context.unbindService(connection);
        context = null;
    }
}
