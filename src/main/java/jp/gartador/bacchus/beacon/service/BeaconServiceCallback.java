/*
 * Defines the one-way Binder callback through which the scan service reports each beacon it finds.
 * Stub is the receiving side, and asInterface returns the local object when the binder is in the
 * same process. Otherwise asInterface wraps the binder in Proxy, which flattens the five arguments
 * into a Parcel under transaction code 1. onTransact reads them back in the same order and calls
 * onBeaconFound. Both sides must use the same descriptor string, because enforceInterface checks
 * it.
 */
package jp.gartador.bacchus.beacon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BeaconServiceCallback extends IInterface {
    public static abstract class Stub extends Binder implements BeaconServiceCallback {
        private static class Proxy implements BeaconServiceCallback {
            /**
             * Used as a fallback only when transact reports failure and this field is non-null.
             */
            public static BeaconServiceCallback sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public void onBeaconFound(String uuid, String major, String minor, int rssi, int txpower)
                    throws RemoteException {
                Parcel __data = Parcel.obtain();
                try {
                    __data.writeInterfaceToken("jp.gartador.bacchus.beacon.service.iBeaconServiceCallback");
                    __data.writeString(uuid);
                    __data.writeString(major);
                    __data.writeString(minor);
                    __data.writeInt(rssi);
                    __data.writeInt(txpower);
                    // FLAG_ONEWAY means no reply Parcel is created, and the caller does not wait
                    // for the client to run onBeaconFound.
                    if (mRemote.transact(1, __data, null, IBinder.FLAG_ONEWAY)
                            || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().onBeaconFound(uuid, major, minor, rssi, txpower);
                } finally {
                    __data.recycle();
                }
            }

            public IBinder asBinder() {
                return mRemote;
            }
        }

        public Stub() {
            attachInterface(this, "jp.gartador.bacchus.beacon.service.iBeaconServiceCallback");
        }

        public static BeaconServiceCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static BeaconServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(
                    "jp.gartador.bacchus.beacon.service.iBeaconServiceCallback");
            if (iin != null && (iin instanceof BeaconServiceCallback)) {
                return (BeaconServiceCallback) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Any code other than 1 and the interface query falls through to Binder's default
            // handling.
            if (code != 1) {
                if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString("jp.gartador.bacchus.beacon.service.iBeaconServiceCallback");
                return true;
            }
            data.enforceInterface("jp.gartador.bacchus.beacon.service.iBeaconServiceCallback");
            // Reads must follow the write order in Proxy.onBeaconFound: three strings, then rssi,
            // then txpower; reordering either side silently swaps values.
            onBeaconFound(data.readString(),
                    data.readString(),
                    data.readString(),
                    data.readInt(),
                    data.readInt());
            return true;
        }
    }

    void onBeaconFound(String uuid, String major, String minor, int rssi, int txpower)
            throws RemoteException;
}
