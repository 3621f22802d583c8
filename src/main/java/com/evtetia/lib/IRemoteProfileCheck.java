/*
 * Defines a Binder IPC contract with four calls (one passing a Profile, one a String, one an int
 * and one with no argument) and both ends of it. Stub is extended by the implementing side, which
 * unpacks each incoming transaction in onTransact and calls the matching method. Proxy, which
 * asInterface returns for a binder in another process, packs the arguments into a Parcel and sends
 * them. Both sides depend on the same descriptor, the same transaction codes and the argument
 * order written after the interface token. Every proxy call waits for the reply, which carries any
 * exception and, for refreshProfile, the updated Profile.
 */
package com.evtetia.lib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IRemoteProfileCheck extends IInterface{


    void refreshProfile(Profile profile)throws RemoteException;

    void setOnMoodChanged(String mood)  throws RemoteException;

    void dimLights(int mode) throws RemoteException;

    void setLightsOff() throws RemoteException;

    public static abstract class Stub extends Binder implements IRemoteProfileCheck{
        /**
         * Every proxy call writes this token first and the stub checks it, so both sides must use
         * the same string or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "com.evtetia.lib.IRemoteProfileCheck";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, and Proxy and onTransact must agree on
         * each one. Reordering or inserting a code changes the wire contract with any peer that
         * keeps the present numbering.
         */
        static final int TRANSACTION_refreshProfile = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_setOnMoodChanged = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_dimLights = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_setLightsOff = (IBinder.FIRST_CALL_TRANSACTION + 3);


        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface finds
         * it when caller and implementation share a process.
         */
        public Stub(){
            this.attachInterface(this,DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder local to this process returns the implementation
         * itself, so calls skip parceling and refreshProfile works on the caller's Profile
         * directly. Any other binder is wrapped in a Proxy.
         */
        public static IRemoteProfileCheck asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRemoteProfileCheck))) {
                return ((IRemoteProfileCheck) iin);
            }
            return new IRemoteProfileCheck.Stub.Proxy(obj);
        }


        @Override
        public IBinder asBinder() {
            return this;
        }
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,int flags)throws RemoteException{
            switch (code) {
                // Lets a peer ask for the descriptor; this request carries no token to check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_refreshProfile: {
                    // Throws a SecurityException when the sender's interface token differs from
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    Profile arg0;
                    // A leading int of 0 marks a null Profile; any other value means the Profile's
                    // fields follow. This matches the 1/0 flag the proxy writes.
                    if ((0 != data.readInt())) {
                        arg0 = Profile.CREATOR.createFromParcel(data);
                    } else {
                        arg0 = null;
                    }


                    this.refreshProfile(arg0);
                    // After the call, the possibly modified Profile is written back with the same
                    // flag scheme so the proxy can copy it into the caller's object, giving in-out
                    // semantics.
                    reply.writeNoException();
                    if ((arg0 != null)) {
                        reply.writeInt(1);
                        arg0.writeToParcel(reply,Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case TRANSACTION_setOnMoodChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg = data.readString();
                    this.setOnMoodChanged(arg);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_dimLights: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg = data.readInt();
                    this.dimLights(arg);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_setLightsOff: {
                    data.enforceInterface(DESCRIPTOR);
                    this.setLightsOff();
                    reply.writeNoException();
                    return true;
                }
            }

            // Codes not listed above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side of the interface. Each method writes the token and arguments into a pooled
         * Parcel and sends it with transact, which blocks until the remote onTransact returns
         * because flags are 0. It then rethrows any exception the remote side reported.
         */
        private static class Proxy implements IRemoteProfileCheck{
            private IBinder mRemote;

            Proxy(android.os.IBinder remote) {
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
            public  void refreshProfile(Profile profile)throws RemoteException{
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((profile != null)) {
                        _data.writeInt(1);
                        profile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_refreshProfile, _data, _reply, 0);
                    // Rethrows an exception the stub reported in place of writeNoException; it
                    // must be read before the returned Profile.
                    _reply.readException();
                    // Copies the returned fields into the caller's existing object rather than
                    // creating a new Profile.
                    if ((0 != _reply.readInt())) {
                        profile.readFromParcel(_reply);
                    }
                } finally {
                    // Both parcels go back to the pool in finally, whether transact succeeds or
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setOnMoodChanged(String mood)throws RemoteException{
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(mood);
                    mRemote.transact(Stub.TRANSACTION_setOnMoodChanged, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void dimLights(int mode)throws RemoteException{
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(mode);
                    mRemote.transact(Stub.TRANSACTION_dimLights, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public  void setLightsOff()throws RemoteException{
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_setLightsOff, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }
        }

    }
}
