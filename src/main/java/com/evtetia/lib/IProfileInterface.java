/*
 * Defines a Binder interface with one call, basicTypes, for calls between processes. Stub is the
 * receiving side: onTransact checks the interface token, reads the arguments in a fixed order and
 * calls the subclass's basicTypes. Proxy is the calling side: it writes the token and arguments in
 * that same order, sends them with transact and checks the reply for an exception. asInterface
 * returns the local Stub when the binder lives in the same process, and otherwise wraps it in a
 * Proxy.
 */
package com.evtetia.lib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IProfileInterface extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IProfileInterface {
        /**
         * Written as the interface token by the proxy and checked by the stub, so both sides must
         * use this same string.
         */
        private static final String DESCRIPTOR = "com.evtetia.lib.IProfileInterface";

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into a com.evtetia.lib.IProfileInterface interface,
         * generating a proxy if needed.
         */
        public static IProfileInterface asInterface(IBinder obj) {
            // A null binder gives null, with no proxy created.
            if ((obj == null)) {
                return null;
            }
            // In the same process, the object is returned directly and no Parcel marshalling takes
            // place.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IProfileInterface))) {
                return ((IProfileInterface) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // The system uses this code to ask which interface a binder implements, and the
                // answer is the descriptor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_basicTypes: {
                    // Rejects the call unless the data starts with the token the proxy wrote with
                    // writeInterfaceToken.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    long _arg1;
                    _arg1 = data.readLong();
                    boolean _arg2;
                    // A boolean travels as an int: any non-zero value reads back as true.
                    _arg2 = (0 != data.readInt());
                    float _arg3;
                    _arg3 = data.readFloat();
                    double _arg4;
                    _arg4 = data.readDouble();
                    String _arg5;
                    _arg5 = data.readString();
                    this.basicTypes(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    // Marks a normal return so the proxy's readException completes without
                    // throwing.
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes other than the ones handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IProfileInterface {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat,
                    double aDouble, String aString) throws RemoteException {
                // Both Parcels come from a pool and are returned in the finally block, even if the
                // call throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(anInt);
                    _data.writeLong(aLong);
                    _data.writeInt(((aBoolean) ? (1) : (0)));
                    _data.writeFloat(aFloat);
                    _data.writeDouble(aDouble);
                    _data.writeString(aString);
                    // Flags 0 makes a two-way call, so this waits for the stub to write the reply.
                    mRemote.transact(Stub.TRANSACTION_basicTypes, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * The first code available for user-defined calls. Stub and Proxy must use the same value.
         */
        static final int TRANSACTION_basicTypes = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    /**
     * The stub subclass implements this. Its arguments are marshalled in the order given here.
     */
    public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble,
            String aString) throws RemoteException;
}
