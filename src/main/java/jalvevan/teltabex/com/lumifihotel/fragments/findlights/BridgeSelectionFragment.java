/*
 * Lets the user pick a Hue bridge for the active profile and then loads that bridge's lights for
 * commissioning. Discovery starts once the view exists, and results come back through the
 * BridgeScanCallback methods, which post their UI work with runOnUiThread. Confirming a reachable
 * bridge with a valid token runs a background pass that copies the profile's rooms into the
 * activity's commissioning model. The same pass fetches the bridge's lights, marks those that
 * match profile lights as configured and opens FindLightsFragment. Going back, or destroying the
 * view, stops the presenter's pinging; the one progressDialog is shared by every step.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.findlights;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.managers.LmfRoomManager;
import com.teltabex.sdk.lib.model.phHue.LmfHueProfComLight;
import com.evtetia.lib.Profile;
import com.evtetia.lib.ProfileLight;
import com.evtetia.lib.ProfileRoom;

import app.logging.Log2;
import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.adapters.BridgeListAdapter;
import jalvevan.teltabex.com.lumifihotel.fragments.EditLightsFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.ScreenContract;
import jalvevan.teltabex.com.lumifihotel.fragments.lighting.HueBridgeManager;
import jalvevan.teltabex.com.lumifihotel.fragments.replacebulbs.contracts.BridgeScanCallback;
import jalvevan.teltabex.com.lumifihotel.fragments.replacebulbs.models.BridgeInfo;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.ProfCommLight;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.RoomEntry;

import java.util.ArrayList;

/**
 * Acts both as the presenter's callback target and as a ScreenContract screen, so HotelActivity
 * can query its tag and its navigation and full-screen flags.
 */
public class BridgeSelectionFragment extends Fragment implements BridgeScanCallback, ScreenContract {

    /**
     * Created in onCreate with this fragment as its callback, so it must exist before
     * onViewCreated asks it to discover bridges.
     */
    HueBridgeManager presenter;

    /**
     * Created lazily by showProgress and reused while it is showing, so the several "Please wait"
     * steps share one dialog.
     */
    ProgressDialog progressDialog;
    RelativeLayout bridgesWrapper;
    ListView bridgesList;
    TextView confirmButton;
    View backButton;

    /**
     * Replaced on every showBridgeList call; it holds the listed bridges and the selected position
     * that the confirm button reads.
     */
    BridgeListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((HotelActivity)getActivity()).setCurrentFragment(this);

        // The presenter keeps this fragment as its callback, so results are delivered to
        // showBridgeList, showMessage and refresh.
        presenter = new HueBridgeManager(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.add_lights_screen1, null);

        styleActionBar(rootView);

        bridgesWrapper = (RelativeLayout) rootView.findViewById(R.id.bridges_wrapper);
        bridgesList = (ListView) bridgesWrapper.findViewById(R.id.bridges_list_list);
        confirmButton = (TextView) rootView.findViewById(R.id.confirm_button);
        backButton = rootView.findViewById(R.id.back_button);

        // Shifts the whole screen right by the activity's drawer offset, matching the position the
        // other screens use.
        rootView.setTranslationX(HotelActivity.drawerOffset);

        setupBackButton();

        return rootView;
    }

    private void setupBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackConfirmation();
            }
        });
    }

    /**
     * The ScreenContract "next" action is routed to the same reset confirmation as the back
     * button, so it also leaves this screen only after the user agrees.
     */
    @Override
    public void openNextScreen() {
        showBackConfirmation();
    }

    /**
     * On "Yes" pinging is stopped before navigating away, so the presenter does not keep polling
     * bridges for a screen that is gone.
     */
    private void showBackConfirmation() {
        new AlertDialog.Builder(getActivity()).setTitle("Attention").setMessage("Going back will reset all changes. Are you sure you want to continue?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                presenter.stopPinging();
                openRoomsScreen();
                dialog.dismiss();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Rebuilds the edit-lights screen from the active profile's id and the room manager's single
     * profile room, then shows it as a back navigation.
     */
    private void openRoomsScreen() {
        Profile profile = LmfSDK.getInstance().getActiveProfile();
        ProfileRoom profRoom = LmfRoomManager.getInstance().getSingleProfileRoom();

        EditLightsFragment replFragment = new EditLightsFragment();
        Bundle args = new Bundle();
        args.putString("profile_id", profile.getId());
        args.putParcelable("selected_room", profRoom);
        replFragment.setArguments(args);

        ((HotelActivity)BridgeSelectionFragment.this.getActivity()).showBackFragment(replFragment);
    }

    /**
     * Discovery starts only after the view exists, so the callbacks find bridgesList and
     * confirmButton already bound.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((HotelActivity)getActivity()).drawerLayout.closeDrawer(Gravity.LEFT);
        showProgress("Please wait...");
        presenter.discoverBridges();
    }

    /**
     * Intentionally empty; this screen renders results only through showBridgeList.
     */
    @Override
    public void showBridges(ArrayList<BridgeInfo> bridges) {

    }

    @Override
    public void showBridgeList(final ArrayList<BridgeInfo> bridges, final boolean tokenExpired) {
        // The callback may arrive after the fragment is detached; with no activity there is
        // nothing to post to.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stops at the first unreachable bridge, because one is enough to trigger the
                // warning below.
                boolean unreachableBridges = false;
                for (BridgeInfo b : bridges) {
                    if (!b.isReachable()) {
                        unreachableBridges = true;
                        break;
                    }
                }
                adapter = new BridgeListAdapter(getActivity(), bridges);
                bridgesList.setAdapter(adapter);
                bridgesWrapper.setVisibility(View.VISIBLE);
                hideProgress();

                // An expired token takes precedence: if tokenExpired is true and a bridge is also
                // unreachable, only the token message is shown and pinging starts. The presenter
                // presumably keeps checking until a bridge button is pressed.
                String msg = "";
                if (tokenExpired) {
                    msg = "Active profile has bridges with expired tokens.Push the physical buttons of those bridges to get new tokens.";
                    // Pinging runs until the back confirmation or onDestroyView stops it.
                    presenter.startPinging();
                } else if (unreachableBridges) {
                    msg = "The profile has unreachable bridges. Check the bridges and click 'Done' when you're done.";
                }

                if (tokenExpired || unreachableBridges) {
                    showAlert(msg);
                }
                confirmButton.setVisibility(View.VISIBLE);
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only positions that passed the item-click checks are ever stored as
                        // selected, so a non-null bridge here is reachable with a valid token.
                        final BridgeInfo bridge = adapter.getBridge(adapter.getSelectedPosition());

                        if (bridge != null) {
                            showPairingInstructions(bridge);
                        } else {
                            Toast.makeText(getActivity(), "No bridge selected!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                bridgesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        // Unreachable bridges and bridges with expired tokens are rejected before
                        // selection, and the selection is left unchanged in those cases.
                        BridgeInfo bridge = adapter.getBridge(position);
                        if (!bridge.isReachable()) {
                            Toast.makeText(getActivity(), "Bridge not reachable!", Toast.LENGTH_SHORT).show();
                            return;
                        } else if (!bridge.isTokenValid()) {
                            showAlert("Bridge has expired token. Push the physical button of the bridge to renew the token.");
                            return;
                        }

                        if (bridge == null) {
                            Toast.makeText(getActivity(), "Bridge error!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The white text acts as the visual cue that the confirm button now has a
                        // bridge to act on.
                        confirmButton.setTextColor(getResources().getColor(R.color.white_text));
                        adapter.setSelectedPosition(position);
                    }
                });
            }
        });
    }

    /**
     * The "Next" button shows progress, tells the presenter to finish linking, and then starts the
     * light sync.
     */
    private void showPairingInstructions(final BridgeInfo bridge) {
        new AlertDialog.Builder(getActivity()).setMessage("Make sure that the bulbs are screwed in and powered on.")
                .setPositiveButton("Next", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgress("Please wait...");
                        presenter.finishLinking();
                        syncBridgeLights(bridge);
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    public void showMessage(final String message, final boolean hideProgressAfter) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                if (hideProgressAfter) {
                    hideProgress();
                }
            }
        });
    }

    /**
     * Redraws the list from the adapter's current bridges.
     */
    @Override
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Stops pinging whenever the view goes away, covering exits that skip the back confirmation.
     */
    @Override
    public void onDestroyView() {
        presenter.stopPinging();
        super.onDestroyView();
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public boolean isNavigationVisible() {
        return true;
    }

    /**
     * Sizes the action bar to 7.75% of the screen height; for example, a 1920-pixel screen gives
     * (int)(148.8), which is 148 pixels.
     */
    void styleActionBar(View rootView) {
        RelativeLayout actionBar = (RelativeLayout) rootView.findViewById(R.id.actionbar);

        if (actionBar != null) {
            // Action bar height is a fixed fraction of the screen height
            actionBar.getLayoutParams().height = (int) (0.0775F * HotelActivity.screenHeight);
            actionBar.requestLayout();
        }

        ImageView logo = (ImageView)rootView.findViewById(R.id.logo_image);

        // Without a stored bitmap the logo keeps whatever image the layout defines.
        if (HotelActivity.logoBitmap != null) {
            logo.setImageBitmap(HotelActivity.logoBitmap);
        }
    }

    /**
     * If a dialog is already showing, only its text changes, so calls such as those in the "Next"
     * handler and in syncBridgeLights never stack two dialogs.
     */
    private void showProgress(final String message) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = ProgressDialog.show(getActivity(), "", message);
                } else {
                    progressDialog.setMessage(message);
                }
            }
        });
    }

    /**
     * When detached there is no activity to post to, so the dismissal runs directly on the calling
     * thread; failures are logged rather than thrown.
     */
    private void hideProgress() {
        Log2.error("dismissProgressDialog");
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

    /**
     * Shows a simple one-button dialog with the given message under an "Attention" title.
     */
    public void showAlert(String msg) {
        new AlertDialog.Builder(getActivity()).setTitle("Attention").setMessage(msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * The token and the rooms are checked on the calling thread before any work starts; either
     * failing shows a toast, closes the progress dialog and ends the sync.
     */
    private void syncBridgeLights(final BridgeInfo bridge) {

        if (bridge.getToken() == null || bridge.getToken().isEmpty()) {
            Toast.makeText(getActivity(), "Bridge token missing!", Toast.LENGTH_SHORT).show();
            hideProgress();
            return;
        }

        final ArrayList<ProfileRoom> rooms = LmfSDK.getInstance().getActiveProfile().getRoomsDirect();

        if (rooms == null || rooms.size() == 0) {
            Toast.makeText(getActivity(), "No Rooms in profile!Aborting!", Toast.LENGTH_LONG).show();
            hideProgress();
            return;
        }

        showProgress("Please wait");

        final HotelActivity hostActivity = (HotelActivity)getActivity();

        // Room copying, light fetching and matching run off the UI thread; only the final
        // navigation is posted back.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Counts only rooms that are not marked, so default names stay sequential. For
                // example, with rooms "Lobby", "99999_x" and an unnamed one, "Lobby" gets 1, the
                // marked room is skipped, and the unnamed room becomes "Room 2".
                int newSeq = 0;
                for (ProfileRoom room : rooms) {
                    // Rooms whose identifier carries the "99999_" marker are not listed
                    if (room.getRoomIdentifier().contains("99999_")) {
                        continue;
                    }
                    ++newSeq;

                    RoomEntry entry = new RoomEntry();
                    entry.roomId = room.getRoomIdentifier();
                    entry.roomName = room.getRoomName();
                    if (entry.roomName == null || entry.roomName.isEmpty()) {
                        entry.roomName = "Room " + newSeq;
                    }

                    // The commissioning model's own list is edited in place, so entries added here
                    // persist for later screens.
                    ArrayList<RoomEntry> predOnboardedRooms = hostActivity.getCommissioningModel().getRoomEntries();

                    // Add the room only if no room with the same name is listed yet
                    boolean found = false;
                    // Matching is by name, not id, so a room named "Room 2" from an earlier run
                    // blocks a new room that also defaults to "Room 2".
                    for (int i=0;i<predOnboardedRooms.size();++i) {
                        if (predOnboardedRooms.get(i).roomName.equals(entry.roomName)) {
                            found = true;
                        }
                    }
                    if (!found) {
                        predOnboardedRooms.add(entry);
                    }
                }

                // The loops below read bridge.getLights() right after this call, so they rely on
                // it having filled the list before returning.
                presenter.fetchLights(bridge, bridge.getToken());

                // Each fetched light gets the underlying bridge's IP and API token, but only when
                // a bridge object is attached.
                for (LmfHueProfComLight light : bridge.getLights()) {
                    if (bridge.getBridge() != null) {
                        light.setBridgeIpAddress(bridge.getBridge().getIp());
                        light.setApiToken(bridge.getBridge().getApiToken());
                    }
                }

                // Links fetched lights to profile lights by comparing the light identifier,
                // ignoring case, against the profile light's id-and-bridge-MAC string. The first
                // match takes the room, name, fixture and illumination type and is marked
                // configured.
                if (bridge.getBridge() != null)
                for (ProfileLight profLight : bridge.getBridge().lights) {
                    for (LmfHueProfComLight light : bridge.getLights()) {
                        if (light.getIdentifier().equalsIgnoreCase(profLight.getIdAndBridgeMac())) {
                            if (light.profCommLight == null) {
                                light.profCommLight = new ProfCommLight();
                            }
                            light.profCommLight.roomId = profLight.getRoomIdentifier();
                            light.profCommLight.setName(profLight.getLightName());
                            light.profCommLight.setFixtureType(profLight.getFixtureName());
                            light.profCommLight.setIlluminationType(profLight.illuminationType);
                            light.setConfigured(true);
                            break;
                        }
                    }
                }

                // Navigation happens only if the fragment is still attached when the background
                // work ends; otherwise the collected data stays in the model without a screen
                // change.
                if (getActivity() != null) {
                    HotelActivity activity = (HotelActivity)getActivity();
                    // Hands the chosen bridge to the commissioning model before FindLightsFragment
                    // opens, so the next screen can find it there.
                    activity.getCommissioningModel().setListener(bridge);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            FindLightsFragment replacement = new FindLightsFragment();
                            Bundle args = new Bundle();
                            // The flag tells FindLightsFragment that it was reached from bridge
                            // selection.
                            args.putBoolean("from_bridges_screen", true);
                            replacement.setArguments(args);
                            ((HotelActivity)getActivity()).showFragment(replacement);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Fixed tag that HotelActivity can use to identify this screen.
     */
    @Override
    public String getFragmentTag() {
        return "REPL_FRAG_1";
    }
}
