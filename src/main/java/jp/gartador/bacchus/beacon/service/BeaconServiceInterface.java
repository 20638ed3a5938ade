/*
 * Defines the Binder interface a client uses to subscribe to beacon reports from iBeaconService.
 * The client binds, converts the returned binder with Stub.asInterface and passes its own
 * BeaconServiceCallback. Proxy writes that callback's binder into a Parcel and sends it one-way,
 * under code 1 to register or code 2 to unregister. On the service side, onTransact turns the
 * binder back into a callback with BeaconServiceCallback.Stub.asInterface and calls the matching
 * method.
 */
package jp.gartador.bacchus.beacon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BeaconServiceInterface extends IInterface {
    void registerCallback(BeaconServiceCallback beaconServiceCallback) throws RemoteException;

    void unregisterCallback(BeaconServiceCallback beaconServiceCallback) throws RemoteException;

    public static abstract class Stub extends Binder implements BeaconServiceInterface {
        private static class Proxy implements BeaconServiceInterface {
            public static BeaconServiceInterface sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public void registerCallback(BeaconServiceCallback callback) throws RemoteException {
                Parcel __data = Parcel.obtain();
                try {
                    __data.writeInterfaceToken("jp.gartador.bacchus.beacon.service.iBeaconServiceInterface");
                    // A null callback is written as a null binder, and
                    // BeaconServiceCallback.Stub.asInterface turns that back into null on the
                    // receiving side.
                    __data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // The call is one-way and returns at once with no reply Parcel, so the caller
                    // gets no confirmation that registration happened.
                    if (mRemote.transact(1, __data, null, IBinder.FLAG_ONEWAY)
                            || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().registerCallback(callback);
                } finally {
                    __data.recycle();
                }
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void unregisterCallback(BeaconServiceCallback callback) throws RemoteException {
                Parcel __data = Parcel.obtain();
                try {
                    __data.writeInterfaceToken("jp.gartador.bacchus.beacon.service.iBeaconServiceInterface");
                    __data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Works like registerCallback but uses transaction code 2; the codes must
                    // match the branches in onTransact.
                    if (mRemote.transact(2, __data, null, IBinder.FLAG_ONEWAY)
                            || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().unregisterCallback(callback);
                } finally {
                    __data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, "jp.gartador.bacchus.beacon.service.iBeaconServiceInterface");
        }

        public static BeaconServiceInterface getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * A binder from the same process yields the Stub itself, so calls stay plain Java calls
         * with no Parcel; otherwise a Proxy forwards them.
         */
        public static BeaconServiceInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(
                    "jp.gartador.bacchus.beacon.service.iBeaconServiceInterface");
            if (iin != null && (iin instanceof BeaconServiceInterface)) {
                return (BeaconServiceInterface) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            String descriptor = "jp.gartador.bacchus.beacon.service.iBeaconServiceInterface";
            // Code 1 registers, code 2 unregisters, INTERFACE_TRANSACTION answers with the
            // descriptor, and any other code goes to Binder's default handling.
            if (code != 1) {
                if (code != 2) {
                    if (code != INTERFACE_TRANSACTION) {
                        return super.onTransact(code, data, reply, flags);
                    }
                    reply.writeString(descriptor);
                    return true;
                }
                data.enforceInterface(descriptor);
                // Unregistering works only with the same callback binder that was registered,
                // since RemoteCallbackList matches entries by binder.
                unregisterCallback(BeaconServiceCallback.Stub.asInterface(data.readStrongBinder()));
                return true;
            }
            data.enforceInterface(descriptor);
            registerCallback(BeaconServiceCallback.Stub.asInterface(data.readStrongBinder()));
            return true;
        }
    }
}
