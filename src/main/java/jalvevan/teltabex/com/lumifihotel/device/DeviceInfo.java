/*
 * Wraps an Android Context to read the device's ANDROID_ID from secure settings and to log the
 * entry names stored in the app-private authentication preferences file.
 */
package jalvevan.teltabex.com.lumifihotel.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.Map;

import app.logging.Log2;

public class DeviceInfo {

    private Context context;

    public DeviceInfo(Context context){
        this.context = context;
    }

    public String getAndroidId(){
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

    }

    public void logAuthPreferences() {

        SharedPreferences prefs = context.getSharedPreferences(
                "lumify_bridge_authentication", Context.MODE_PRIVATE);

        // getAll returns an empty map when the file has no entries, and then nothing is logged.
        Map<String,?> keys = prefs.getAll();

        // only the keys are logged, the stored values are credentials
        for(String key : keys.keySet()) {
            Log2.info("Entry: " + key);
        }

    }
}
