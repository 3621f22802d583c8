/*
 * Lets a user turn kiosk mode on or off after their credentials have been checked. Pressing OK
 * runs attemptLogin, which shows a loading dialog and starts a PasswordVerifyTask that calls back
 * onSuccess or onFailure. On success, and only if the draw-over-other-apps permission is held, the
 * credential inputs are hidden and the kiosk toggle is shown. Flipping the toggle opens a
 * confirmation dialog, and accepting it calls KioskUtils.setKioskMode when the choice differs from
 * the "kiosk_mode" value read from default SharedPreferences in onCreate.
 */
package jalvevan.teltabex.com.lumifihotel.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.TeltabexHomeActivity;
import jalvevan.teltabex.com.lumifihotel.kiosk.KioskUtils;
import jalvevan.teltabex.com.lumifihotel.network.PasswordVerifyTask;

/**
 * Receives PasswordVerifyTask results through onSuccess and onFailure, and exposes the
 * ScreenContract hooks to HotelActivity.
 */
public class KioskModeFragment extends Fragment implements PasswordVerifyTask.Callback, ScreenContract {
    RelativeLayout actionBar;

    EditText passwordField;

    View passwordRow;

    EditText usernameField;

    View usernameRow;

    ProgressBar progressBar;

    LinearLayout toggleWrapper;

    ToggleButton kioskToggle;

    Button okButton;

    ProgressDialog loadingDialog;

    SharedPreferences prefs;
    /**
     * Read once in onCreate, defaulting to false when the key is absent. It sets the toggle's
     * starting state and decides whether a confirmed choice counts as a change.
     */
    boolean kioskEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((HotelActivity) getActivity()).setCurrentFragment(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        kioskEnabled = prefs.getBoolean("kiosk_mode", false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the XML root's layout_ attributes have no parent to
        // resolve against.
        View view = inflater.inflate(R.layout.fragment_kiosk_mode, null);

        //set action bar height
        actionBar = (RelativeLayout) view.findViewById(R.id.actionbar);
        // The null check lets this layout omit the action bar; when it is present, its height is
        // 7.75% of screen height.
        if (actionBar != null) {
            actionBar.getLayoutParams().height = (int) (0.0775F * HotelActivity.screenHeight);
            actionBar.requestLayout();
        }

        ImageView logo = (ImageView) view.findViewById(R.id.logo_image);
        // The logo is replaced only when HotelActivity holds a bitmap; otherwise the image from
        // the layout stays.
        if (HotelActivity.logoBitmap != null)
            logo.setImageBitmap(HotelActivity.logoBitmap);

        // Shifts the whole screen horizontally by the offset HotelActivity keeps for its drawer.
        view.setTranslationX(HotelActivity.drawerOffset);

        toggleWrapper = (LinearLayout) view.findViewById(R.id.toggle_wrapper);
        kioskToggle = (ToggleButton) view.findViewById(R.id.toggleButton);
        // Set before the listener is attached below, so restoring the saved state does not open
        // the confirmation dialog.
        kioskToggle.setChecked(kioskEnabled);

        passwordField = (EditText) view.findViewById(R.id.edit_password);
        passwordRow = (View) view.findViewById(R.id.enterPassword);

        usernameField = (EditText) view.findViewById(R.id.edit_username);
        usernameRow = (View) view.findViewById(R.id.enterUsername);

        kioskToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String msg;
                if (isChecked)
                    msg = "Are you sure you want to enable kiosk mode?\n (Application will restart)";
                else
                    msg = "Are you sure you want to disable kiosk mode?\n (Application will restart)";

                // Each flip by the user asks for confirmation, with wording that depends on the
                // new state.
                confirmKioskMode(msg, isChecked);
            }
        });


        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        okButton = (Button) view.findViewById(R.id.ok_button);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        return view;
    }

    @Override
    public void openNextScreen() {
        // Does nothing unless the SDK has an active profile. HotelActivity.profileUsername must
        // then be non-null for the comparison below.
        if (LmfSDK.getInstance().getActiveProfile() != null) {
            // A case-insensitive match against one fixed housekeeping account name opens the
            // cleaning screen; any other user goes to MoodSwitcherFragment.
            if (HotelActivity.profileUsername.equalsIgnoreCase("acehotel_housekeeping")) {
                CleaningModeFragment fragment = new CleaningModeFragment();
                ((HotelActivity) getActivity()).showBackFragment(fragment);

            } else {
                MoodSwitcherFragment fragment = new MoodSwitcherFragment();
                ((HotelActivity) getActivity()).showBackFragment(fragment);

            }
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((HotelActivity) getActivity()).drawerLayout.closeDrawer(Gravity.LEFT);

        // Runs at view creation and ignores the result, so the permission warning can appear
        // before login and again in onSuccess.
        checkOverlayPermission();
    }


    private void confirmKioskMode(String msg, final boolean checked) {
        new AlertDialog.Builder(getActivity())
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            // Confirming the current state, for example choosing on while
                            // kioskEnabled is already true, only dismisses the dialog.
                            public void onClick(DialogInterface dialog, int whichButton) {

                                //only do something if actually changed something
                                if (kioskEnabled != checked) {

                                    //turning off
                                    if (checked == false)
                                        try {
                                            // Turning off passes the activity as a
                                            // TeltabexHomeActivity. A failed cast is caught by the
                                            // same catch and shows "Failed!". Turning on passes
                                            // null instead.
                                            KioskUtils.setKioskMode(getActivity().getApplicationContext(), checked, (TeltabexHomeActivity) getActivity());
                                        } catch (Exception e) {
                                            Toast.makeText(getActivity().getApplicationContext(), "Failed!", Toast.LENGTH_SHORT).show();
                                        }

                                        //turning on
                                    else
                                        try {
                                            // Turning on passes null where turning off passes the
                                            // activity; any exception shows the same "Failed!"
                                            // toast.
                                            KioskUtils.setKioskMode(getActivity().getApplicationContext(), checked, null);
                                        } catch (Exception e) {
                                            Toast.makeText(getActivity().getApplicationContext(), "Failed!", Toast.LENGTH_SHORT).show();
                                        }

                                }

                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int id) {
                        // Declining never calls setKioskMode and moves straight to
                        // MoodSwitcherFragment.
                        MoodSwitcherFragment fragment = new MoodSwitcherFragment();
                        ((HotelActivity) getActivity()).showBackFragment(fragment);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onSuccess() {
        // Without overlay permission, the credential fields stay visible and
        // checkOverlayPermission shows its warning instead.
        if (checkOverlayPermission()) {
            progressBar.setVisibility(View.INVISIBLE);

            //display toggle button and hide credentials input
            toggleWrapper.setVisibility(View.VISIBLE);
            passwordField.setVisibility(View.INVISIBLE);
            passwordRow.setVisibility(View.INVISIBLE);

            usernameField.setVisibility(View.INVISIBLE);
            usernameRow.setVisibility(View.INVISIBLE);

            okButton.setVisibility(View.INVISIBLE);

            // Each keyboard is hidden in its own try, so a failure on one still lets the other be
            // hidden.
            try {
                ((HotelActivity) getActivity()).hideSoftKeyboard(passwordField);
            } catch (Exception e) {
            }

            try {
                ((HotelActivity) getActivity()).hideSoftKeyboard(usernameField);
            } catch (Exception e) {
            }
        }

        //hide loading dialog
        try {
            // Dismissed whether or not the permission check passed, so the spinner never outlives
            // a successful check.
            loadingDialog.dismiss();
        } catch (Exception e) {
        }
    }

    @Override
    public void onFailure(String errorMessage) {
        //show error, clear credentials and hide loading dialog
        try {
            Toast.makeText(getActivity().getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
            passwordField.setText("");
            usernameField.setText("");
            loadingDialog.dismiss();
        } catch (Exception e) {
        }
    }

    private void attemptLogin() {

        String password = passwordField.getText().toString();
        String username = usernameField.getText().toString();

        // isEmpty only checks length, so a single space counts as a filled field and is sent to
        // the task.
        if (!username.isEmpty() && !password.isEmpty()) {

            // The dialog stays up until onSuccess or onFailure dismisses it.
            loadingDialog = ProgressDialog.show(getActivity(), "", "Checking credentials...");

            new PasswordVerifyTask(this, username, password).execute();
            return;
        }
        Toast.makeText(getActivity().getApplicationContext(), "Username and password cannot be empty!", Toast.LENGTH_SHORT).show();
    }


    public boolean checkOverlayPermission() {

        boolean permissionGranted = true;

        // Below API 23 the permission is not requested and the method returns true.
        if (Build.VERSION.SDK_INT >= 23) {

            if (!Settings.canDrawOverlays(getActivity())) {
                // Returns false right away while the dialog is still showing; pressing Enable
                // later does not change this result.
                permissionGranted = false;
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                alertDialog.setTitle("Warning")
                        .setMessage("To enable kiosk mode the permission to draw over other apps needs to be enabled!")
                        .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                //open settings app choose screen
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getActivity().getPackageName()));
                                // Opens the system overlay-permission screen for this app's
                                // package, identified by the package: URI.
                                startActivityForResult(intent, 69);

                                dialog.dismiss();
                            }
                        })

                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })

                        .show();

            }

        }

        return permissionGranted;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public boolean isNavigationVisible() {
        // Unlike the full-screen flag, the navigation bar stays visible on this screen.
        return true;
    }

    @Override
    public String getFragmentTag() {
        return "FragmentProfessionalAdvice";
    }
}
