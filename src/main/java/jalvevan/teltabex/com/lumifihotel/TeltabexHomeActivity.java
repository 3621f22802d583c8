/*
 * Kiosk-mode form of HotelActivity. While kiosk mode is on, it covers the screen with a
 * touch-blocking overlay and starts KioskService. It pulls its task back to the front when it
 * loses focus, and restarts the app through LauncherActivity after an uncaught exception.
 * refreshKioskState runs on create, resume and state restore, and finishes the activity once the
 * setting reads off.
 */
package jalvevan.teltabex.com.lumifihotel;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Toast;

import jalvevan.teltabex.com.lumifihotel.fragments.MoodSwitcherFragment;
import jalvevan.teltabex.com.lumifihotel.kiosk.KioskService;
import jalvevan.teltabex.com.lumifihotel.kiosk.KioskUtils;
import jalvevan.teltabex.com.lumifihotel.kiosk.TouchBlockerView;

public class TeltabexHomeActivity extends HotelActivity {

    TouchBlockerView kioskLock;
    /**
     * A copy of the kiosk setting, refreshed by refreshKioskState and read when focus is lost.
     */
    boolean kioskLocked;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        refreshKioskState();

        kioskLock = new TouchBlockerView(getApplicationContext());
        KioskUtils.addOverlay(kioskLock,getApplicationContext());
        // The watchdog brings the app back while kiosk mode is on.
        startService(new Intent(this, KioskService.class));

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                new Thread() {
                    @Override
                    public void run() {
                        // The toast gets its own new thread with a prepared Looper, since a Toast
                        // needs a Looper on the thread that shows it.
                        Looper.prepare();
                        Toast.makeText(TeltabexHomeActivity.this, "Error.Restarting.", Toast.LENGTH_LONG).show();
                        Looper.loop();
                    }
                }.start();
                try {
                    // The 3-second sleep gives the toast time to appear before the process exits;
                    // an interrupt just ends the wait early.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
                Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // The launcher is started first and the process then exits with status 2, so the
                // app comes back through the kiosk-mode check.
                System.exit(2);
            }
        });
    }
    @Override
    public void onBackPressed() {
        // Back does nothing when no fragment is showing or when the mood switcher is showing;
        // otherwise HotelActivity handles it.
        if (currentFragment != null) {
            if (!(currentFragment instanceof MoodSwitcherFragment))
                super.onBackPressed();
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(!hasFocus){
            if(kioskLocked) {
                // While locked, losing focus closes system dialogs and moves this task to the
                // front with home behind it; a failed move is ignored.
                Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(closeDialog);
                try {
                    ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    activityManager.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
                } catch (Exception e) {}
            }
        }
    }
    @Override
    protected void onDestroy() {
        KioskUtils.removeOverlay(kioskLock,getApplicationContext());
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshKioskState();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        refreshKioskState();
    }

    private void refreshKioskState(){
        kioskLocked = KioskUtils.isKioskModeEnabled(getApplicationContext());
        if(!kioskLocked) {
            KioskUtils.removeOverlay(kioskLock,getApplicationContext());
            finish();
        }
    }

    public void exitKiosk(){
        KioskUtils.removeOverlay(kioskLock,getApplicationContext());
        finish();
    }
}
