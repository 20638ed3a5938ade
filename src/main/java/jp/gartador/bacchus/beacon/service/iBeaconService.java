/*
 * Runs a background thread that scans for Bluetooth LE advertisements for 2 s, pauses for 5 s and
 * repeats. It parses each scan record with BeaconParser and relays every decoded beacon, with its
 * RSSI, to all registered BeaconServiceCallback clients. Clients bind with the action named after
 * BeaconServiceInterface and register through the returned stub, which stores them in a
 * RemoteCallbackList. onCreate starts the scan thread and onDestroy interrupts it.
 */
package jp.gartador.bacchus.beacon.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.widget.Toast;

import java.util.ArrayList;

import jp.gartador.bacchus.beacon.model.BeaconData;
import jp.gartador.bacchus.beacon.parser.BeaconParser;

public class iBeaconService extends Service {
    private String tag = "iBeaconService";

    private BeaconServiceInterface.Stub binder;
    final long scanDurationMs = 2000;
    final long scanPauseMs = 5000;
    /**
     * RemoteCallbackList keys callbacks by binder and drops a callback whose process dies, so a
     * client that crashes needs no unregister.
     */
    private final RemoteCallbackList<BeaconServiceCallback> callbacks = new RemoteCallbackList<>();

    BluetoothManager bluetoothManager;

    private Thread scanThread;

    public iBeaconService() {
        super();
        binder = new BeaconServiceInterface.Stub() {

            @Override
            public void registerCallback(BeaconServiceCallback cb) throws RemoteException {
                callbacks.register(cb);
            }

            @Override
            public void unregisterCallback(BeaconServiceCallback cb) throws RemoteException {
                callbacks.unregister(cb);
            }
        };

    }

    /**
     * Synchronized because RemoteCallbackList allows only one broadcast at a time between
     * beginBroadcast and finishBroadcast; overlapping scan callbacks would otherwise fail.
     */
    private synchronized void broadcastBeacon(String uuid, String major, String minor, int rssi, int tx) {
        // N is a snapshot, so a callback registered during the loop is reached only from the next
        // beacon on.
        int N = callbacks.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                callbacks.getBroadcastItem(i).onBeaconFound(uuid, major, minor, rssi, tx);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        callbacks.finishBroadcast();
    }

    @Override
    public IBinder onBind(Intent intent) {

        String action = intent.getAction();
        String name = BeaconServiceInterface.class.getName();
        // Only an intent whose action equals the fully qualified name of BeaconServiceInterface
        // gets the binder; any other bind receives null.
        if (name.equals(action)) {
            return binder;
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        bluetoothManager = (BluetoothManager) this.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // onCreate starts one scanner thread, and onStartCommand starts another only when none is
        // running.
        BeaconScanner scanner = new BeaconScanner(bluetoothAdapter);

        scanThread = new Thread(scanner);
        scanThread.start();

    }

    @Override
    public void onDestroy() {
        if (scanThread != null) {
            scanThread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // A scanner is built on every call but is discarded unless the check below starts a thread
        // with it.
        BeaconScanner scanner = new BeaconScanner(bluetoothAdapter);

        if (scanThread == null || !scanThread.isAlive()) {
            scanThread = new Thread(scanner);
            scanThread.start();
        }

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and restarts scanning.
        return START_STICKY;
    }

    public class BeaconScanner implements Runnable {
        private BluetoothAdapter adapter = null;
        private boolean scanning = true;
        private ArrayList<BeaconData> beacons;

        private BeaconScanner(BluetoothAdapter adapter) {
            this.adapter = adapter;
            this.beacons = new ArrayList<>();
        }

        @Override
        public void run() {
            // Interruption is the only way out: either this test sees the flag, or a sleep throws
            // InterruptedException and the catch returns.
            while (!Thread.currentThread().isInterrupted()) {

                if (!this.scanning) {
                    continue;
                }

                try {
                    if (adapter == null) {
                        // The field bluetoothManager is assigned in onCreate.
                        adapter = bluetoothManager.getAdapter();
                    }

                    // With no adapter, or a disabled one, the loop retries after the pause.
                    if (null == adapter || !adapter.isEnabled()) {
                        Thread.sleep(scanPauseMs);
                        continue;
                    }
                    // 検知 2000ms継続
                    if (!adapter.startLeScan(leScanCallback)) {
                        // A Toast needs a looper thread, so the failure notice is posted to the
                        // main thread instead of being shown from this scan thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(iBeaconService.this, "failed", Toast.LENGTH_SHORT).show();
                            }

                        });
                        Thread.sleep(scanPauseMs);
                        continue;
                    }

                    Thread.sleep(scanDurationMs);
                    // Scanning stops before the pause, so results arrive only in the 2 s window
                    // and none during the 5 s gap.
                    adapter.stopLeScan(leScanCallback);

                    // 非検知 5000ms継続
                    Thread.sleep(scanPauseMs);

                } catch (InterruptedException ie) {
                    // An interrupt ends the thread after stopping any running scan.
                    if (adapter != null) {
                        adapter.stopLeScan(leScanCallback);
                    }
                    return;
                }
            }

        }

        /**
         * The same callback object must go to both startLeScan and stopLeScan, because the adapter
         * identifies the scan by it.
         */
        private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

                BeaconParser parser = new BeaconParser();
                BeaconData data = parser.parse(scanRecord);
                // 短いスキャンレコードは解析できない
                if (data == null) {
                    return;
                }
                // rssi is measured by the adapter for this reception, whereas txPower is read from
                // the advertisement bytes.
                broadcastBeacon(data.getUuid(), data.getMajor(), data.getMinor(), rssi, data.getTxPower());
            }
        };
    }
}
