/*
 * Runs bridge discovery for commissioning and lists the bridges found, then passes the selected
 * bridges on to the bulb commissioning screen. When the view is created it calls startDiscovery on
 * the BridgeDiscovery controller, which reports back through the RoomListener callbacks. Each
 * callback posts to the UI thread, builds or refreshes the list adapter, hides the progress bar
 * and clears the busy flag. The busy flag is set again whenever discovery restarts, and it blocks
 * the reset dialog while a search is running. Next only moves on when the adapter reports a
 * connected bridge with reachable lights, and tapping a row opens a rename dialog for that bridge.
 */
package jalvevan.teltabex.com.lumifihotel.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltabex.hospitality.R;

import java.util.ArrayList;

import app.logging.Log2;
import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.edit_name.BulbCommissioningFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.callbacks.RoomListener;
import jalvevan.teltabex.com.lumifihotel.tools.HueBridgeEntry;

public class BridgeSearchFragment extends Fragment implements ScreenContract, RoomListener {

    RelativeLayout bridgesWrapper;
    ListView bridgesList;
    TextView pleaseText;
    ProgressBar progressBar;
    View resetButton;
    TextView changeableText;
    TextView nextButton;
    TextView bulbsNumberText;
    jalvevan.teltabex.com.lumifihotel.adapters.HueBridgeListAdapter bridgesAdapter;
    jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.BridgeDiscovery commissioningController;
    ProgressDialog progressDialog;

    /**
     * Starts true, so a reset tap is refused until the first onRoomsLoaded or onRoomSelected
     * callback clears it.
     */
    boolean busy = true;
    /**
     * Set from the from_bulbs argument; when true, the drawer offset shift is skipped and the list
     * views are cleared before discovery starts.
     */
    boolean fromBulbs;
    boolean fromSplash = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((HotelActivity)getActivity()).setCurrentFragment(this);
        // The controller gets this fragment as its listener, so discovery results arrive in the
        // RoomListener methods below; it must exist before onViewCreated calls startDiscovery.
        commissioningController = new jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.BridgeDiscovery(this);
        if (getArguments() != null) {
            // Both flags default to false when the key is absent, and they keep their field values
            // when there is no arguments bundle at all.
            fromBulbs = getArguments().getBoolean("from_bulbs", false);
            fromSplash = getArguments().getBoolean("from_splash", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_bridges_screen_profile, null);
        bridgesWrapper = (RelativeLayout) view.findViewById(R.id.bridges_wrapper);
        // The list, hint text, progress bar, reset button and status text are looked up inside the
        // wrapper, while the next button and bulb count are looked up from the root view.
        bridgesList = (ListView) bridgesWrapper.findViewById(R.id.bridges_list_list);
        pleaseText = (TextView) bridgesWrapper.findViewById(R.id.please_text);
        progressBar = (ProgressBar) bridgesWrapper.findViewById(R.id.progress_bar);
        resetButton = bridgesWrapper.findViewById(R.id.reset_button);
        changeableText = (TextView) bridgesWrapper.findViewById(R.id.changeable_text);
        nextButton = (TextView) view.findViewById(R.id.next_button);
        bulbsNumberText = (TextView) view.findViewById(R.id.bulbs_number_text);
        styleActionBar(view);
        setupListeners();
        if (!fromBulbs) {
            // Applies the activity's shared drawer offset to the new view, except when this screen
            // was opened from the bulbs screen.
            view.setTranslationX(HotelActivity.drawerOffset);
        }
        if (fromSplash) {
            // From the splash screen the hamburger button is hidden but still keeps its place in
            // the layout.
            view.findViewById(R.id.hamburger_menu_btn).setVisibility(View.INVISIBLE);
        }
        return view;
    }

    private void setupListeners() {
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    Toast.makeText(getActivity(), "Cannot reset now!", Toast.LENGTH_SHORT).show();
                    return;
                }
                showResetDialog();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three checks in order: the adapter has rows, at least one bridge is connected,
                // and at least one light is reachable; the first check that fails chooses which
                // toast is shown.
                if (bridgesAdapter != null && bridgesAdapter.getCount() > 0) {
                    if (bridgesAdapter.hasConnectedBridge()) {
                        if (bridgesAdapter.countReachableLights() > 0) {
                            openLightsFragment();
                        } else {
                            Toast.makeText(getActivity(), "No available lights found!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "No bridges connected!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "No bridges available!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        bridgesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position selects the adapter's entry, and the rename dialog edits
                // that entry in place.
                showRenameDialog(bridgesAdapter.getBridge(position));
            }
        });
    }

    /**
     * The selected bridges go to the commissioning model before the bulbs screen is shown. That
     * screen gets from_bridges_screen=true.
     */
    private void openLightsFragment() {
        // Returns without navigating when the fragment is no longer attached.
        if (getActivity() == null) return;
        ((HotelActivity)getActivity()).getCommissioningModel().setRoomItems(bridgesAdapter.getSelectedBridge());
        BulbCommissioningFragment bulbsFragment = new BulbCommissioningFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("from_bridges_screen", true);
        bulbsFragment.setArguments(bundle);
        ((HotelActivity)getActivity()).showFragment(bulbsFragment);
    }

    @Override
    public void openNextScreen() {
        // Clears the linked usernames and unlocks the drawer before picking a destination: the
        // fixed housekeeping account goes to cleaning mode, other accounts go to the mood
        // switcher, or to the landing screen when opened from splash.
        commissioningController.clearLinkedUsernames();
        ((HotelActivity)getActivity()).unlockDrawer();
        // The username comparison ignores case.
        if (HotelActivity.profileUsername.equalsIgnoreCase("acehotel_housekeeping")) {
            CleaningModeFragment cleaningFragment = new CleaningModeFragment();
            ((HotelActivity)getActivity()).showBackFragment(cleaningFragment);
        } else {
            if (!fromSplash) {
                MoodSwitcherFragment moodFragment = new MoodSwitcherFragment();
                ((HotelActivity)getActivity()).showBackFragment(moodFragment);
            } else {
                ((HotelActivity)getActivity()).showLandingFragment();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((HotelActivity)getActivity()).drawerLayout.closeDrawer(Gravity.LEFT);
        if (!fromBulbs) {
            commissioningController.startDiscovery();
        } else {
            // Coming from the bulbs screen, the texts and list are cleared and the progress bar is
            // shown, the same way the reset dialog does, before discovery starts again.
            changeableText.setVisibility(View.INVISIBLE);
            pleaseText.setVisibility(View.INVISIBLE);
            bridgesList.setAdapter(null);
            progressBar.setVisibility(View.VISIBLE);
            ((RelativeLayout)bulbsNumberText.getParent()).setVisibility(View.GONE);
            busy = true;
            commissioningController.startDiscovery();
        }
    }

    private void dismissProgressDialog() {
        Log2.error("dismissProgressDialog");
        // When attached, the dismissal is posted to the UI thread; otherwise it runs on the
        // calling thread. In both cases an exception thrown by dismiss is logged, not rethrown.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        Log2.error(e.toString());
                    }
                }
            });
        } else {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                Log2.error(e.toString());
            }
        }
    }

    void styleActionBar(View rootView) {
        RelativeLayout ab = (RelativeLayout) rootView.findViewById(R.id.actionbar);
        if (ab != null) {
            // The bar height is 7.75% of the shared screen height, truncated; a 1920 px screen
            // gives 148 px.
            ab.getLayoutParams().height = (int) ((HotelActivity.screenHeight) * 0.0775f);
            ab.requestLayout();
        }
        ImageView logo = (ImageView) rootView.findViewById(R.id.logo_image);
        // The layout's default logo stays in place unless the activity holds a bitmap.
        if (HotelActivity.logoBitmap != null) {
            logo.setImageBitmap(HotelActivity.logoBitmap);
        }
    }

    @Override
    public void onRoomsLoaded(final ArrayList<HueBridgeEntry> bridges) {
        // Results can arrive off the UI thread, so the view work is posted to it, and it is
        // dropped if the fragment has been detached.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The count covers every bridge passed in; for example, 2 bridges produce "We
                // found 2 new bridge(s)."
                String message = "We found " + bridges.size() + " new bridge(s).";
                // A new adapter replaces any earlier one each time, and it receives the bulb count
                // and hint text views along with the bridges.
                bridgesAdapter = new jalvevan.teltabex.com.lumifihotel.adapters.HueBridgeListAdapter(getActivity(), bridges, bulbsNumberText, pleaseText);
                bridgesList.setAdapter(bridgesAdapter);
                changeableText.setVisibility(View.VISIBLE);
                changeableText.setText(message);
                progressBar.setVisibility(View.GONE);
                if (bridges != null && bridges.size() > 0) {
                    pleaseText.setVisibility(View.VISIBLE);
                }
                busy = false;
            }
        });
    }

    @Override
    public void onRoomsUpdated(final ArrayList<HueBridgeEntry> bridges) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The next button becomes visible on the first update and then stays visible.
                if (nextButton.getVisibility() == View.GONE || nextButton.getVisibility() == View.INVISIBLE) {
                    nextButton.setVisibility(View.VISIBLE);
                }
                // An existing adapter is updated in place. Without one, a non-empty list builds an
                // adapter the same way onRoomsLoaded does, while a null or empty list leaves the
                // screen unchanged; exceptions on this path are swallowed.
                if (bridgesAdapter != null) {
                    bridgesAdapter.updateBridges(bridges);
                } else {
                    try {
                        if (bridges != null && bridges.size() > 0) {
                            bridgesAdapter = new jalvevan.teltabex.com.lumifihotel.adapters.HueBridgeListAdapter(getActivity(), bridges, bulbsNumberText, pleaseText);
                            bridgesList.setAdapter(bridgesAdapter);
                            changeableText.setVisibility(View.VISIBLE);
                            String message = "We found " + bridges.size() + " new bridge(s).";
                            changeableText.setText(message);
                            progressBar.setVisibility(View.GONE);
                            if (bridges != null && bridges.size() > 0) {
                                pleaseText.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {}
                }
            }
        });
    }

    @Override
    public void onRoomSelected(final String message, final boolean dismissFirst) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                if (dismissFirst) {
                    dismissProgressDialog();
                }
                try {
                    progressBar.setVisibility(View.GONE);
                } catch (Exception e) {}
                busy = false;
            }
        });
    }

    void showResetDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage("This will reset the bridge manager.\nThe screen will be refreshed.\n(Resetting may take a few minutes.)")
                .setPositiveButton("Reset", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reset empties the list and drops the adapter reference, so until new
                        // results arrive Next shows "No bridges available!" and onRoomsUpdated
                        // builds a fresh adapter.
                        changeableText.setVisibility(View.INVISIBLE);
                        pleaseText.setVisibility(View.INVISIBLE);
                        bridgesList.setAdapter(null);
                        bridgesAdapter = null;
                        progressBar.setVisibility(View.VISIBLE);
                        ((RelativeLayout)bulbsNumberText.getParent()).setVisibility(View.GONE);
                        // Setting busy blocks a second reset until a discovery callback clears the
                        // flag.
                        busy = true;
                        commissioningController.startDiscovery();
                    }
                }).setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void showRenameDialog(final HueBridgeEntry bridgeEntry) {
        final HotelActivity activity = (HotelActivity)getActivity();
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The bridge's display name is held in the access point's username field; a null or empty
        // value is shown as a default label.
        String bridgeName = bridgeEntry.accessPoint.getUsername();
        if (bridgeName == null || bridgeName.isEmpty()) {
            bridgeName = "Philips Hue Bridge";
        }
        input.setText(bridgeName);
        // Posted to the view's queue, so the cursor is placed at the end of the prefilled text on
        // a later UI pass.
        input.post(new Runnable() {
            @Override
            public void run() {
                input.setSelection(input.getText().length());
            }
        });
        new AlertDialog.Builder(activity)
                .setTitle("Please name your bridge")
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The input is trimmed, so text made only of whitespace counts as empty
                        // and leaves the current name unchanged.
                        String bridgeName = input.getText().toString().trim();
                        if (bridgeName.isEmpty()) {
                            Toast.makeText(activity, "Bridge name cannot be empty!", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                            return;
                        }
                        bridgeEntry.accessPoint.setUsername(bridgeName);
                        // Redraws the list so the row shows the new name.
                        bridgesAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                })
                .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setView(input)
                .show();
    }

    /**
     * Screen flags read through ScreenContract: not full screen, with navigation shown, under the
     * COMMISSIONING tag.
     */
    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public boolean isNavigationVisible() {
        return true;
    }

    @Override
    public String getFragmentTag() {
        return "COMMISSIONING";
    }
}
