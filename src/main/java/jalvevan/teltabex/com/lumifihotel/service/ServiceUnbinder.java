/*
 * Tracks one binding of a HotelActivity to a remote profile-check service. bindService records the
 * activity and whether the bind succeeded. unbindService then releases the binding through that
 * same activity, but only if the bind succeeded.
 */
package jalvevan.teltabex.com.lumifihotel.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;

public class ServiceUnbinder {

    /**
     * Static, and set true by bindService; nothing in this class resets it.
     */
    public static boolean connecting = false;
    HotelActivity service;
    /**
     * Holds the result of the last bindService call and guards unbindService, so a failed bind or
     * a second unbind does nothing.
     */
    boolean bound = false;

    /**
     * Binds the control-panel program's service (explicit intent: action
     * com.evtetia.lib.IRemoteProfileCheck, package com.evtetia.controlpanel); unbindService undoes it.
     */
    public void bindService(HotelActivity activity, HotelActivity.ProfileServiceConnection teltabexServiceConnection) {
        service = activity;
        connecting = true;
        Intent intent = new Intent("com.evtetia.lib.IRemoteProfileCheck").setPackage("com.evtetia.controlpanel");
        bound = service.bindService(intent, teltabexServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindService(HotelActivity.ProfileServiceConnection teltabexServiceConnection){
        if (bound){
            service.unbindService(teltabexServiceConnection);
            bound = false;
            Log.d("crestron", "Unbinding.");
        }
    }

}
