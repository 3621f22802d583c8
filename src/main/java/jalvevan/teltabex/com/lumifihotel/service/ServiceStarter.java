/*
 * Broadcast receiver that sets up the lighting SDK with a listener and then opens LauncherActivity
 * when KioskUtils reports that kiosk mode is enabled.
 */
package jalvevan.teltabex.com.lumifihotel.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.LmfSDKListener;
import com.teltabex.sdk.lib.managers.LmfProfileManager;

import jalvevan.teltabex.com.lumifihotel.LauncherActivity;
import jalvevan.teltabex.com.lumifihotel.kiosk.KioskUtils;

public class ServiceStarter extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.e("BrightwayServiceStarter", "OnReceive");

        LmfSDK.getInstance().setup(new LmfSDKListener() {
            @Override
            public void onProfileConnected() {
                if (LmfSDK.getInstance().getActiveProfile().getProfileUsername().contains("crestron")) {
                } else if (LmfSDK.getInstance().getActiveProfile().getProfileUsername().contains("1hotelcp")) {
                }
            }

            @Override
            public void onBridgeConnectionFailed() {

            }

            @Override
            public void onProfileInvalid(LmfProfileManager.ProfileInvalidReason reason) {

            }

            @Override
            public void showMoodsScreenWithConnectionUI() {

            }
        }, context);

        startLauncherIfKiosk(context.getApplicationContext());
    }

    public void startLauncherIfKiosk(Context context) {
        if (KioskUtils.isKioskModeEnabled(context)) {
            Intent i = new Intent(context, LauncherActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a context that
            // is not an Activity, as it is here.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
