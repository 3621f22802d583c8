package jalvevan.teltabex.com.lumifihotel.service;

import android.util.Log;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;

public class ServiceUnbinder {

    public static boolean connecting = false;
    HotelActivity service;
    boolean bound = false;

    /**
     * Does nothing unless bound is true. Clearing it means repeat calls do nothing.
     */
    public void unbindService(HotelActivity.ProfileServiceConnection teltabexServiceConnection){
        if (bound){
            service.unbindService(teltabexServiceConnection);
            bound = false;
            Log.d("crestron", "Unbinding.");
        }
    }

}
