/*
 * Shows the bridges of the active profile while bulbs are replaced, then hands them on to
 * ReplaceBulbsFragment. On view creation it asks HueBridgeManager to discover bridges, and the
 * manager answers through the BridgeScanCallback methods, which hop to the UI thread via
 * runOnUiThread where they touch views. If any bridge is unreachable or a token has expired, the
 * list, a Done button and pinging are started; otherwise finishLinking is called at once.
 * showBridges passes bridges to configureBridges, which builds HueBridgeEntry records on a worker
 * thread, merges profile rooms into the activity's commissioning model and opens the next screen.
 * Going back asks for confirmation, stops pinging and opens EditLightsFragment.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.replacebulbs;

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
import android.widget.Toast;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.managers.LmfRoomManager;
import com.teltabex.sdk.lib.model.phHue.LmfHueProfComLight;
import com.evtetia.lib.Profile;
import com.evtetia.lib.ProfileLight;
import com.evtetia.lib.ProfileRoom;
import com.philips.lighting.hue.sdk.PHAccessPoint;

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
import jalvevan.teltabex.com.lumifihotel.tools.HueBridgeEntry;

import java.util.ArrayList;

public class ReplaceLightsFragment extends Fragment implements BridgeScanCallback, ScreenContract {
    /**
     * Created in onCreate with this fragment as its callback target, so it exists before
     * onViewCreated calls discoverBridges.
     */
    HueBridgeManager presenter;
    /**
     * One shared dialog: showProgressDialog only changes its message while it is showing instead
     * of stacking a second dialog.
     */
    ProgressDialog progressDialog;
    ListView bridgesList;
    BridgeListAdapter adapter;
    RelativeLayout bridgesWrapper;
    View confirmButton;
    View backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((HotelActivity) getActivity()).setCurrentFragment(this);
        presenter = new HueBridgeManager(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.replace_lights_screen1, null);
        applyActionBarStyle(rootView);

        bridgesWrapper = (RelativeLayout) rootView.findViewById(R.id.bridges_wrapper);
        bridgesList = (ListView) bridgesWrapper.findViewById(R.id.bridges_list_list);

        confirmButton = rootView.findViewById(R.id.confirm_button);
        confirmButton = rootView.findViewById(R.id.confirm_button);

        backButton = rootView.findViewById(R.id.back_button);
        rootView.setTranslationX(HotelActivity.drawerOffset);

        bindBackButton();

        return rootView;
    }

    private void bindBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackConfirmDialog();
            }
        });
    }

    /**
     * The screen-contract "next" action goes to the same reset confirmation as the back button, so
     * this screen never advances through it.
     */
    @Override
    public void openNextScreen() {
        showBackConfirmDialog();
    }

    private void showBackConfirmDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle("Attention")
                .setMessage("Going back will reset all changes. Are you sure you want to continue?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Pinging is stopped before navigating so the presenter no longer polls
                        // for a screen that is being replaced.
                        presenter.stopPinging();
                        openRoomSelection();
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
     * Expects an active profile, since getId is called on it directly, and passes the room
     * manager's single profile room as "selected_room".
     */
    private void openRoomSelection() {
        Profile profile = LmfSDK.getInstance().getActiveProfile();
        ProfileRoom room = LmfRoomManager.getInstance().getSingleProfileRoom();
        EditLightsFragment fragment = new EditLightsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("profile_id", profile.getId());
        bundle.putParcelable("selected_room", room);
        fragment.setArguments(bundle);
        ((HotelActivity) getActivity()).showBackFragment(fragment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        (((HotelActivity) getActivity())).drawerLayout.closeDrawer(Gravity.LEFT);
        // The dialog opened here is closed by showBridgeList when the list is shown, by
        // showMessage when its flag is true, or at the end of configureBridges.
        showProgressDialog("Please wait...");
        presenter.discoverBridges();
    }

    @Override
    public void showBridgeList(final ArrayList<BridgeInfo> bridges, final boolean expiredTokens) {
        // The scan reports back asynchronously; if the fragment is detached by then the result is
        // dropped.
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // One unreachable bridge is enough to show the list; e.g. three reachable bridges
                // and expiredTokens false go straight to the else branch.
                boolean unreachableExists=false;
                for (BridgeInfo info:bridges)
                    if (!info.isReachable()){
                        unreachableExists=true;
                        break;
                    }
                if (expiredTokens || unreachableExists) {
                    adapter = new BridgeListAdapter(getActivity(), bridges);
                    bridgesList.setAdapter(adapter);
                    bridgesWrapper.setVisibility(View.VISIBLE);
                    dismissProgressDialog();
                    String message;
                    // When tokens have expired and a bridge is also unreachable, only the token
                    // message is shown.
                    if (expiredTokens)
                        message="Active profile has bridges with expired tokens." +
                                "Push the physical buttons of those bridges to get new tokens.";
                    else {
                        message="The profile has unreachable bridges. Check the bridges and click " +
                                "'Done' when you're done.";
                    }
                    showAlert(message);
                    // Pinging starts only in this branch, while the user fixes bridges; refresh()
                    // then redraws the adapter created just above.
                    presenter.startPinging();
                    confirmButton.setVisibility(View.VISIBLE);
                    confirmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showProgressDialog("Please wait...");
                            presenter.finishLinking();
                        }
                    });
                    // Tapping a bridge only reports its state: unreachable is checked before token
                    // validity, and a reachable bridge with a valid token does nothing.
                    bridgesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            BridgeInfo bridge = adapter.getBridge(position);

                            if (!bridge.isReachable()) {
                                Toast.makeText(getActivity(), "Bridge not reachable!", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            if (!bridge.isTokenValid()) {
                                showAlert("Bridge has expired token. Push the physical button of the bridge to renew the token.");
                                return;
                            }

                            if (bridge == null) {
                                Toast.makeText(getActivity(), "Bridge error!", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    });
                }
                else {
                    // Nothing needs the user's attention, so linking is finished without ever
                    // showing the list.
                    showProgressDialog("Please wait...");
                    presenter.finishLinking();
                }
            }
        });
    }


    @Override
    public void showMessage(final String msg, final boolean dismiss) {
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                if (dismiss)
                    dismissProgressDialog();
            }
        });
    }

    @Override
    public void showBridges(ArrayList<BridgeInfo> bridges) {
        if (getActivity() == null)
            return;
        showProgressDialog("Please wait...");
        configureBridges(bridges);
    }

    @Override
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Sets the action bar to 7.75% of the screen height, truncated to whole pixels: a 1920 px
     * screen gives 148.8, so 148.
     */
    void applyActionBarStyle(View view) {
        RelativeLayout actionBar = (RelativeLayout) view.findViewById(R.id.actionbar);
        if (actionBar != null) {
            actionBar.getLayoutParams().height = (int) (0.0775F * HotelActivity.screenHeight);
            actionBar.requestLayout();
        }
        ImageView logo_image = (ImageView) view.findViewById(R.id.logo_image);
        if (HotelActivity.logoBitmap != null) {
            logo_image.setImageBitmap(HotelActivity.logoBitmap);
        }
    }


    /**
     * Reuses a showing dialog by changing its message; otherwise shows a new untitled one.
     */
    private void showProgressDialog(final String message) {
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.setMessage(message);
                else
                    progressDialog = ProgressDialog.show(getActivity(), "", message);
            }
        });

    }

    /**
     * With an activity the dismiss is posted to the UI thread; without one it runs on the calling
     * thread, and any exception from dismiss is only logged.
     */
    private void dismissProgressDialog() {
        Log2.error( "dismissProgressDialog");
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    } catch (Exception ex) {
                        Log2.error( ex.toString());
                    }
                }
            });
        } else {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ex) {
                Log2.error( ex.toString());
            }
        }
    }

    public void showAlert(String message) {
        new AlertDialog.Builder(getActivity())
                .setTitle("Attention")
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * The room check runs on the calling thread; with no rooms the flow stops here with a toast
     * and the progress dialog is closed.
     */
    private void configureBridges(final ArrayList<BridgeInfo> bridges) {
        if (getActivity() == null)
            return;
        ArrayList<ProfileRoom> roomsTemp = LmfSDK.getInstance().getActiveProfile().getRoomsDirect();
        if (roomsTemp == null || roomsTemp.size() == 0) {
            Toast.makeText(getActivity(), "No Rooms in profile!Aborting!", Toast.LENGTH_LONG).show();
            dismissProgressDialog();
            return;
        }
        final ArrayList<ProfileRoom> rooms = roomsTemp;
        // Captured before the thread starts, so room entries are still merged through it even if
        // the fragment detaches, while room items and navigation below re-check getActivity.
        final HotelActivity hotelActivity = (HotelActivity) getActivity();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Bridge ip -> bridge token and locations for lights
                ArrayList<HueBridgeEntry> lightLocations = new ArrayList<>();
                // Each bridge gets an access point built from the MAC, IP and API token stored in
                // its profile bridge.
                for (BridgeInfo bridge : bridges) {
                    PHAccessPoint accessPoint = new PHAccessPoint();
                    accessPoint.setMacAddress(bridge.getBridge().getMac());
                    accessPoint.setIpAddress(bridge.getBridge().getIp());
                    accessPoint.setUsername(bridge.getBridge().getApiToken());
                    HueBridgeEntry location = new HueBridgeEntry(accessPoint);
                    location.apiToken = accessPoint.getUsername();
                    // Every entry is marked linked, enabled and selected, whatever the
                    // bridge's reachable or token state was.
                    location.linked = true;
                    location.enabled = true;
                    location.selected = true;
                    // The same list object as in BridgeInfo, so the configured flags and
                    // commissioning data set below are visible through bridge.getLights() too.
                    location.lights = bridge.getLights();

                    // A discovered light whose identifier equals the profile light's id-and-MAC,
                    // ignoring case, receives that light's room, name, fixture and illumination
                    // type; the break stops at the first match for each profile light.
                    for (ProfileLight bridgeLight : bridge.getBridge().lights) {
                        for (LmfHueProfComLight light : location.lights) {
                            if (light.getIdentifier().equalsIgnoreCase(bridgeLight.getIdAndBridgeMac())) {
                                if (light.profCommLight == null)
                                    light.profCommLight = new ProfCommLight();
                                light.profCommLight.roomId = bridgeLight.getRoomIdentifier();
                                light.profCommLight.setName(bridgeLight.getLightName());
                                light.profCommLight.setFixtureType(bridgeLight.getFixtureName());
                                light.profCommLight.setIlluminationType(bridgeLight.illuminationType);

                                light.setConfigured(true);
                                break;
                            }
                        }
                    }
                    lightLocations.add(location);
                }

                // Each bridge adds exactly one entry, so this list is empty only when bridges was
                // empty.
                if (lightLocations.size() == 0) {
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "No reachable bridges!", Toast.LENGTH_LONG).show();
                            }
                        });
                    dismissProgressDialog();
                    return;
                }
                // Counts only rooms that are kept, for fallback names: rooms "Lobby", "99999_x"
                // and an unnamed one give the unnamed room "Room 2".
                int counter = 0;

                for (ProfileRoom room : rooms) {
                    if (!room.getRoomIdentifier().contains("99999_")) {
                        counter++;
                        RoomEntry roomObj = new RoomEntry();
                        roomObj.roomId = room.getRoomIdentifier();
                        roomObj.roomName = room.getRoomName();
                        if (roomObj.roomName == null || roomObj.roomName.isEmpty())
                            roomObj.roomName = "Room " + counter;
                        // Inside this loop rooms is the commissioning model's entry list, changed
                        // in place, not the profile rooms being iterated.
                        ArrayList<RoomEntry> rooms = hotelActivity.getCommissioningModel().getRoomEntries();
                        boolean found = false;
                        // Rooms are de-duplicated by name, not id, so a second profile room also
                        // called "Suite" is not added.
                        for (int i = 0; i < rooms.size(); i++) {
                            if (rooms.get(i).roomName.equals(roomObj.roomName))
                                found = true;
                        }
                        if (!found)
                            rooms.add(roomObj);
                    }
                }

                try {
                    // The worker pauses one second before publishing; an interrupt is printed and
                    // the flow continues.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The bridge entries are published only while the fragment is still attached.
                if (getActivity() != null) {
                    (((HotelActivity) getActivity())).getCommissioningModel().setRoomItems(lightLocations);
                }

                ReplaceBulbsFragment fragment = new ReplaceBulbsFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("from_bridges_screen", true);
                bundle.putBoolean("ADD_LIGHTS_FRAGMENT", true);
                fragment.setArguments(bundle);
                if (getActivity() != null)
                    (((HotelActivity) getActivity())).showFragment(fragment);
                // The progress dialog is closed last, after the next screen has been requested.
                dismissProgressDialog();
            }
        }).start();
    }

    @Override
    public void onDestroyView() {
        // Pinging started in showBridgeList is also stopped when the view is torn down without the
        // back dialog.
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

    @Override
    public String getFragmentTag() {
        return "REPL_FRAG_1";
    }
}
