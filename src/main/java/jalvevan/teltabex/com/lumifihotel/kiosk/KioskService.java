package jalvevan.teltabex.com.lumifihotel.kiosk;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;

import jalvevan.teltabex.com.lumifihotel.LauncherActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Service that keeps our app in the foreground while kiosk mode is enabled.
 */
public class KioskService extends Service {
    private static final String TAG = KioskService.class.getSimpleName();
    /**
     * Polling period for the foreground check: 2 s, i.e. 2000 ms between checks.
     */
    private static final long CHECK_INTERVAL = TimeUnit.SECONDS.toMillis(2);
    private Thread monitorThread = null;
    private Context context = null;
    private volatile boolean running = false;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {
        this.running = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        // Set before the thread starts. onDestroy clears it, and the do-while then ends after at
        // most one more check and sleep.
        this.running = true;
        this.context = this;
        // Each start command creates a new thread. All threads share the one running flag, so
        // earlier threads keep polling until it is cleared.
        this.monitorThread = new Thread(new Runnable() {

            @Override
            public void run() {
                do {
                    checkKioskState();
                    try {
                        Thread.sleep(CHECK_INTERVAL);
                    } catch (InterruptedException e) {
                    }
                } while (running);
                // Reached only once running is false.
                KioskService.this.stopSelf();
            }
        });
        this.monitorThread.start();
        // If the system kills the service, it is not recreated on its own.
        return Service.START_NOT_STICKY;
    }

    /**
     * Run check to see if "kiosk state" has been initiated and if so enforce it.
     */
    private void checkKioskState() {

        // The launcher is relaunched only when kiosk mode is on and another package's activity is
        // on top.
        if (!isKioskModeEnabled() || !isOtherAppInForeground()) {
            return;
        }

        launchLauncher();
    }

    /**
     * Check if any other application is currently active.
     *
     * @return true if another app is currently active
     */
    private boolean isOtherAppInForeground() {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is requested, so index 0 holds the activity currently in front.
        List<ActivityManager.RunningTaskInfo> taskInfo = mActivityManager.getRunningTasks(1);
        if (taskInfo == null || taskInfo.isEmpty()) {
            return false;
        }

        ComponentName componentInfo = taskInfo.get(0).topActivity;

        // Allow our own app
        if (context.getApplicationContext().getPackageName().equals(componentInfo.getPackageName())) {
            return false;
        }

        return true;

    }

    /**
     * Launch our app.
     */
    private void launchLauncher() {
        Intent launcher = new Intent(context, LauncherActivity.class);
        // Required because the activity is started from a Service, which has no task of its own.
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launcher);
    }

    /**
     * Check if "kiosk state" has been initiated.
     *
     * @return true is "kiosk state" is initiated
     */
    public boolean isKioskModeEnabled() {

        // Reads the same "kiosk_mode" key that KioskUtils.setKioskMode writes. It is false when
        // the key was never set.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getBoolean("kiosk_mode", false);
    }


}
