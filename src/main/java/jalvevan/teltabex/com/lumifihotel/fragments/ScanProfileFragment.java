/*
 * Shows a camera QR scanner and turns a scanned code into a profile connection through the SDK.
 * The "with_animation" and "from_profiles" arguments decide whether onResume opens the camera at
 * once or after a 700 ms delay. onPause releases the camera and cancels any pending delayed start.
 * isScanning works as a lock: once set, detected codes are ignored until the error dialog is
 * closed or resetScanner runs. A code that passes the Wi-Fi check and the "META|" prefix check is
 * sent to the SDK's FTP or plain connect while a loading screen shows, and openNextScreen later
 * picks the profiles list, the mood switcher or the landing screen.
 */
package jalvevan.teltabex.com.lumifihotel.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.managers.LmfProfileManager;
import com.teltabex.sdk.lib.sdk.listeners.LmfManufacturerSDKListener;
import com.evtetia.lib.Profile;

import java.util.List;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.tools.barcode.BarcodeScanner;

public class ScanProfileFragment extends Fragment implements ScreenContract,BarcodeScanner.ResultCallback {

    View rootView;
    BarcodeScanner qrScanner;
    SurfaceView surfaceView;
    Dialog wifiDialog;
    /**
     * While true, onBarcodeDetected drops further codes. It is set before the code is validated
     * and cleared only by the error dialog or resetScanner.
     */
    boolean isScanning = false;
    /**
     * Tells onResume to open the camera immediately. It is also set whenever startScanner runs.
     */
    boolean scannerStarted = false;
    Handler restartScanRunnableHandler;
    /**
     * The runnable nulls this field when it runs, so a non-null value means a delayed start is
     * still queued.
     */
    Runnable restartScanRunnable;
    boolean fromProfiles = false;
    private LmfManufacturerSDKListener sdkListener = null;


    private void showErrorDialog(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String OK = "Retry";
        builder.setMessage(text).setPositiveButton(OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Both Retry and cancelling the dialog release the lock, so the next detected code
                // is accepted.
                isScanning = false;
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isScanning = false;
            }
        });
        dialog.show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    public ScanProfileFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((HotelActivity) getActivity()).setCurrentFragment(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String buttonText = "ok";
        String settingsText = "settings";
        String mainText = "Please ensure you are connected to the local WiFi network.";
        String title = "Not connected";
        builder.setMessage(mainText).setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        })
                .setNeutralButton(settingsText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                }).setTitle(title);
        // The Wi-Fi dialog is built once and reused, which lets onBarcodeDetected check isShowing
        // and avoid stacking copies.
        wifiDialog = builder.create();
        // Arguments must be set before onCreate. Absent keys read as false, so with no flags the
        // scanner opens immediately on resume.
        scannerStarted = !getArguments().getBoolean("with_animation");
        fromProfiles = getArguments().getBoolean("from_profiles");

    }

    @Override
    public void onResume() {
        super.onResume();
        if (scannerStarted) startScanner();
        // When opened from the profiles list, the camera is started 700 ms after resume through
        // the cancellable delayed path.
        if (fromProfiles) startScannerDelayed(700);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scanner is dropped along with the camera, so the next startScanner builds a new one.
        if (qrScanner != null) qrScanner.releaseCamera();
        qrScanner = null;
        if (restartScanRunnableHandler != null && restartScanRunnable != null) {
            restartScanRunnableHandler.removeCallbacks(restartScanRunnable);
            restartScanRunnable = null;
            // A queued start that pause cancelled is turned into an immediate start on the next
            // resume. The from-profiles case is skipped because onResume schedules its own delayed
            // start.
            if (!fromProfiles) scannerStarted = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (restartScanRunnableHandler != null)
            restartScanRunnableHandler.removeCallbacks(restartScanRunnable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.scan_profile_layout, null);
        rootView.setTranslationX(0);
        surfaceView = (SurfaceView) rootView.findViewById(R.id.qrSurfaceView);
        return rootView;
    }

    @Override
    public void openNextScreen() {

        if (getActivity() != null) {
            // From the profiles list, any queued scanner start is cancelled and the profiles
            // screen is shown again.
            if (fromProfiles) {
                if (restartScanRunnableHandler != null)
                    restartScanRunnableHandler.removeCallbacks(restartScanRunnable);
                ProfilesFragment profilesFragment = new ProfilesFragment();
                ((HotelActivity) getActivity()).showFragment(profilesFragment);
                return;
            }

            boolean profileExist = false;

            // A non-empty list of stored profiles leads to the mood switcher; a null or empty list
            // leads to the landing screen.
            List<Profile> list = LmfProfileManager.getInstance().getStoredProfiles(getActivity().getApplicationContext());

            if (list != null && list.size() > 0) {
                profileExist = true;
            }

            if (profileExist) {
                MoodSwitcherFragment moodSwitcherFragmentFragment = new MoodSwitcherFragment();
                HotelActivity profileActivity = (HotelActivity) getActivity();
                profileActivity.showFragment(moodSwitcherFragmentFragment);
            } else {
                HotelActivity profileActivity = (HotelActivity) getActivity();
                profileActivity.showLandingFragment();
            }
        }


    }

    @Override
    public void onBarcodeDetected(String url) {
        final HotelActivity activity = (HotelActivity) getActivity();

        // With Wi-Fi off, the Wi-Fi dialog is shown unless it is already visible, and the code is
        // dropped without taking the lock.
        if (isScanning || !activity.isWifiConnected()) {
            if (!((HotelActivity) getActivity()).isWifiConnected() && !wifiDialog.isShowing()) {
                wifiDialog.show();
            }
            return;
        }

        // The lock is taken before validation, so an invalid code also blocks scanning until the
        // error dialog is dismissed.
        isScanning = true;

        boolean isQRCode = url.startsWith("META|");

        // "META|" is 5 characters, so the length must be over 5 to leave a URL; "META|" alone is
        // rejected.
        if (!isQRCode || url.length() <= 5) {
            String title = "Please scan a valid TeltaBex QR Code";
            showErrorDialog(title);
            return;
        }

        if (url.contains("ftp://")){
            Answers.getInstance().logCustom(new CustomEvent("Scanned profile QR code with FTP"));
            String profileUrl = url.substring(5);

            if (profileUrl.contains(" ")) {
                profileUrl = profileUrl.replace(" ", "%20");
            }
            activity.showLoadingFragment(true);
            LmfSDK.getInstance().connectFTP(profileUrl,null,getActivity());
        }else {
            Answers.getInstance().logCustom(new CustomEvent("Scanned profile QR code"));
            String profileUrl = url.substring(5);

            if (profileUrl.contains(" ")) {
                profileUrl = profileUrl.replace(" ", "%20");
            }
            activity.showLoadingFragment(true);
            LmfSDK.getInstance().connect(profileUrl,null,getActivity());
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The drawer is closed only when the screen was not opened from the profiles list.
        // Navigation is updated either way.
        if (!fromProfiles) {
            ((HotelActivity) getActivity()).drawerLayout.closeDrawer(Gravity.LEFT);
        }
        ((HotelActivity) getActivity()).updateNavigation();
    }


    public void startScanner() {
        HotelActivity.drawerOffset = 0;
        // The holder is cleared and the surface view attached again, so the holder contains only
        // the camera surface.
        FrameLayout holder = (FrameLayout) rootView.findViewById(R.id.qrSurfaceViewHolder);
        holder.removeAllViews();
        holder.addView(surfaceView);
        // An existing scanner is reused; a new one reports its results back to this fragment.
        if (qrScanner == null) {
            qrScanner = new BarcodeScanner(surfaceView, getActivity());
            qrScanner.setResultCallback(this);
        }
        qrScanner.openCamera();
        scannerStarted = true;
    }

    private void startScannerDelayed(final long delay) {
        // Any earlier queued start is cancelled, so only the latest request runs. The no-argument
        // Handler posts to the calling thread's looper.
        if (restartScanRunnableHandler != null && restartScanRunnable != null)
            restartScanRunnableHandler.removeCallbacks(restartScanRunnable);
        restartScanRunnableHandler = new Handler();
        restartScanRunnable = new Runnable() {
            @Override
            public void run() {
                restartScanRunnable = null;
                startScanner();
            }
        };
        restartScanRunnableHandler.postDelayed(restartScanRunnable, delay);
    }

    public void resetScanner(){
        // The lock is released at once; the camera work runs on the UI thread. If both restart
        // conditions hold, the 700 ms request cancels the 500 ms one, because startScannerDelayed
        // replaces any pending start.
        if (getActivity()!=null) {
            isScanning = false;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (qrScanner != null) {
                        qrScanner.releaseCamera();
                        qrScanner = null;
                    }
                    if (!LmfProfileManager.getInstance().storedProfilesExist(getActivity().getApplicationContext()) || scannerStarted) {
                        startScannerDelayed(500);
                    }
                    if (fromProfiles) startScannerDelayed(700);

                }
            });
        }
    }



    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public boolean isNavigationVisible() {
        return false;
    }


    @Override
    public String getFragmentTag() {
        return "ScanProfileFragment";
    }
}
