/*
 * Entry activity that shows an optional toast passed in its extras. It then reads the kiosk-mode
 * setting, starts either HotelActivity or the kiosk home activity, and finishes itself.
 */
package jalvevan.teltabex.com.lumifihotel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import jalvevan.teltabex.com.lumifihotel.kiosk.KioskUtils;

public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A caller can pass a toast_message string extra; a missing key or a null value shows
        // nothing.
        if (getIntent().getExtras() != null) {
            if(getIntent().getExtras().containsKey("toast_message")) {
                String message = getIntent().getExtras().getString("toast_message");
                if(message != null) {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
        // Kiosk mode off opens HotelActivity and disables TeltabexHomeActivity. Kiosk mode on
        // re-enables it before starting it, since the other path turns it off.
        if(!KioskUtils.isKioskModeEnabled(getApplicationContext())) {
            Intent i = new Intent(LauncherActivity.this, HotelActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // NEW_TASK with CLEAR_TOP closes any activities above an existing HotelActivity
            // instead of stacking another one on top.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            try {
                KioskUtils.setActivityEnabled(getApplicationContext(),TeltabexHomeActivity.class,false);
            } catch (Exception e) {}
            finish();
        } else {
            KioskUtils.setActivityEnabled(getApplicationContext(),TeltabexHomeActivity.class,true);
            Intent i = new Intent(this,TeltabexHomeActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        }
    }
}
