/*
 * Shows the lights of the bridge held by the commissioning model, lets the user pick one to
 * configure, and writes selected lights into the active profile. The bridge comes from the
 * commissioning model and is shared by every step. The LightDetails settings carry the picked
 * light's identifier, room and fixture choices out to FixtureTypeFragment and back into
 * onViewCreated. stepState decides what openNextScreen does and whether late discovery results are
 * shown. Confirming runs rebuildProfile on a worker thread, which calls applyLightsToProfile and
 * then connectLocally.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.findlights;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.model.phHue.LmfHueProfComLight;
import com.teltabex.sdk.lib.model.phHue.LmfPHHueDiscover;
import com.evtetia.lib.Profile;
import com.evtetia.lib.ProfileBridge;
import com.evtetia.lib.ProfileLight;

import app.logging.Log2;
import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.adapters.AddLightsAdapter;
import jalvevan.teltabex.com.lumifihotel.adapters.ManualLightsAdapter;
import jalvevan.teltabex.com.lumifihotel.fragments.ScreenContract;
import jalvevan.teltabex.com.lumifihotel.fragments.replacebulbs.models.BridgeInfo;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.edit_name.FixtureTypeFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.CommissioningState;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.LightDetails;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.ProfCommLight;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.RoomEntry;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Screen contract implementation whose views are built in onCreateView and wired to the
 * commissioning model in onViewCreated, which must run after onCreateView because it uses bridge
 * and confirmButton.
 */
public class FindLightsFragment extends Fragment implements ScreenContract {
    ProgressDialog progressDialog;
    BridgeInfo bridge;
    GridView lightsGrid;
    AddLightsAdapter lightsAdapter;
    RelativeLayout manualPairingView;
    ManualLightsAdapter serialAdapter;
    ListView manualLightsList;
    TextView manualButton;
    TextView nextButton;
    TextView titleText;
    TextView confirmButton;
    RelativeLayout screenWrapper;
    RelativeLayout projectsWrapper;
    CommissioningState commissioning;
    SharedPreferences prefs;
    /**
     * Snapshot of the serials entered on the manual pairing screen, taken when a manual search
     * starts; restoreSerials decides whether showManualPairing refills the adapter from it.
     */
    ArrayList<String> serials = new ArrayList<>();
    boolean restoreSerials = false;
    /**
     * The code here assigns 8 (list shown), 11 (manual pairing open) and 0 (discard accepted,
     * forces navigation in openNextScreen).
     */
    int stepState = 8; //8=search newFigs, 9=new newFigs found, 10=configuring, 11=manual pairing, 12=?
    /**
     * Read from the "from_bridges_screen" argument; when false, searchForNewLights only lists the
     * bridge's current lights and starts no discovery.
     */
    boolean fromBridgesScreen = false;
    int retryCount = 0;
    int searchAttempts = 0;

    private RelativeLayout actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((HotelActivity)getActivity()).setCurrentFragment(this);
        if(getActivity()!=null)
            prefs=PreferenceManager.getDefaultSharedPreferences(getActivity());

        if(getArguments()!=null){
            fromBridgesScreen = getArguments().getBoolean("from_bridges_screen", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Covers the case where onCreate ran while getActivity() was still null.
        if(prefs==null&&getActivity()!=null)
            prefs=PreferenceManager.getDefaultSharedPreferences(getActivity());

        View view = inflater.inflate(R.layout.fragment_find_lights, null);

        actionBar = (RelativeLayout)view.findViewById(R.id.actionbar);
        if(actionBar!=null){
            // The action bar height is 7.75% of the screen height, truncated by the int cast, e.g.
            // a 1920 px screen gives 148.8, so 148 px.
            actionBar.getLayoutParams().height = (int)(0.0775F * HotelActivity.screenHeight);
            actionBar.requestLayout();
        }
        ImageView logoImage = (ImageView)view.findViewById(R.id.logo_image);
        if(logoImage!=null&& HotelActivity.logoBitmap!=null)
            logoImage.setImageBitmap(HotelActivity.logoBitmap);

        titleText = (TextView) view.findViewById(R.id.title_text);
        projectsWrapper = (RelativeLayout) view.findViewById(R.id.projects_wrapper);
        screenWrapper = (RelativeLayout) view.findViewById(R.id.screen_wrapper);

        lightsGrid = (GridView) view.findViewById(R.id.lights_grid);

        nextButton = (TextView) view.findViewById(R.id.next_button);
        manualButton = (TextView) view.findViewById(R.id.manual_button);
        manualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showManualPairing(bridge);
            }
        });
        confirmButton = (TextView) view.findViewById(R.id.confirm_button);

        // This BridgeInfo is the single bridge whose light list is shown, searched and later
        // copied into the profile.
        bridge = ((HotelActivity)getActivity()).getCommissioningModel().getListener();

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 means no grid item is selected, which is checked before any settings are
                // written.
                int checkedLight = lightsAdapter.getSelectedPosition();
                LightDetails lightDetails = ((HotelActivity) getActivity()).getCommissioningModel().getSettings();
                if (checkedLight == -1) {
                    Toast.makeText(getActivity(), "Please select a light!", Toast.LENGTH_SHORT).show();
                    return;
                }
                RoomEntry room = ((HotelActivity) getActivity()).getCommissioningModel().getSelectedRoom();
                if(room==null){
                    Toast.makeText(getActivity(), "Seems current profile has no rooms, or something else went wrong!", Toast.LENGTH_SHORT).show();
                    return;
                }else {
                    // onViewCreated reads these same fields back: hueId is matched
                    // case-insensitively against each light's identifier, and hueName becomes that
                    // light's roomId.
                    lightDetails.hueId = ((LmfHueProfComLight) lightsAdapter.getItem(checkedLight)).getIdentifier();
                    lightDetails.hueType = ((LmfHueProfComLight) lightsAdapter.getItem(checkedLight)).getLightName();
                    lightDetails.hueName = room.roomId;
                }

                // Both flags tell the fixture type screen that it was opened from this add-lights
                // flow during profile commissioning.
                FixtureTypeFragment fixtureTypeFragment = new FixtureTypeFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("prof_comm", true);
                bundle.putBoolean("ADD_LIGHTS_FRAGMENT", true);
                fixtureTypeFragment.setArguments(bundle);
                ((HotelActivity) getActivity()).showFragment(fixtureTypeFragment);
            }
        });

        return view;
    }

    /**
     * Dispatches on stepState: in state 8 the user must confirm discarding changes, in state 11
     * the user must confirm leaving manual pairing, and in any other state it goes straight to
     * BridgeSelectionFragment as a back navigation.
     */
    @Override
    public void openNextScreen() {
        if(stepState==8){
            confirmDiscardChanges();
        }else if(stepState==11){
            confirmLeaveSearch();
        }else {
            BridgeSelectionFragment bridgeSelectionFragment = new BridgeSelectionFragment();
            ((HotelActivity) getActivity()).showBackFragment(bridgeSelectionFragment);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        commissioning = ((HotelActivity)getActivity()).getCommissioningModel();
        // The selected room entry is added before the light loop, so the room named by
        // lightDetails.hueName is in the commissioning model.
        commissioning.addSelectedRoomEntry();
        LightDetails lightDetails = commissioning.getSettings();
        // Only the first light whose identifier matches the stored hueId is updated, because of
        // the break below; if none match, syncing is not switched on here.
        for(LmfHueProfComLight light : bridge.getLights()){
            if(light.getIdentifier().equalsIgnoreCase(lightDetails.hueId)){
                if(light.profCommLight==null){
                    light.profCommLight = new ProfCommLight();
                }
                light.profCommLight.roomId = lightDetails.hueName;
                light.profCommLight.setName(lightDetails.hueType);
                light.profCommLight.setFixtureType(lightDetails.color);
                // Any exception from setIlluminationType is ignored, so the light is still marked
                // configured and selected even when the model value is rejected.
                try {
                    light.profCommLight.setIlluminationType(lightDetails.model);
                }catch (Exception e){ }
                light.setConfigured(true);
                light.profCommLight.setSelected(true);
                commissioning.setSyncing(true);
                // The white text on the confirm button shows there is a configured light waiting
                // to be written.
                confirmButton.setTextColor(getResources().getColor(R.color.white_text));
                break;
            }
        }
        // Runs after the loop, so the adapter built from bridge.getLights() shows the same light
        // objects whose configured and selected flags were just set.
        searchForNewLights(bridge, false);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Syncing is turned on in onViewCreated only when a stored light was matched;
                // without it, confirming has nothing to write.
                if(!commissioning.isSyncing()){
                    Toast.makeText(getActivity(), "No new lighst added!", Toast.LENGTH_SHORT).show();
                }else {
                    rebuildProfile();
                }
            }
        });

        // When syncing and the commissioning model is marked cancelled, the rebuild starts at once
        // through the same click path, with no user tap.
        if(commissioning.isSyncing()&&commissioning.isCancelled()){
            confirmButton.performClick();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Both views are set to screen width; the new view starts one width to the right and is made
     * visible, then both slide left together over 500 ms, e.g. width 1080 moves the old view to
     * -1080 and the new view from 1080 to 0.
     */
    private void slideOutLeft(View oldView, View newView, Animator.AnimatorListener animatorListener){
        int width = HotelActivity.screenWidth;
        oldView.getLayoutParams().width = width;
        newView.getLayoutParams().width = width;
        newView.setTranslationX(width);
        oldView.requestLayout();
        oldView.requestLayout();
        newView.setVisibility(View.VISIBLE);
        Log2.error("width="+width);
        ObjectAnimator animatorOld = ObjectAnimator.ofFloat(oldView, "translationX", -1*width);
        ObjectAnimator animatorNew = ObjectAnimator.ofFloat(newView, "translationX", 0.0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(animatorOld, animatorNew);
        animatorSet.setDuration(500);
        animatorSet.addListener(animatorListener);
        animatorSet.start();
    }

    /**
     * Mirror of slideOutLeft: the new view starts at minus one width and both move right; the new
     * view's visibility is left as it is.
     */
    private void slideOutRight(View oldView, View newView, Animator.AnimatorListener animatorListener){
        int width = HotelActivity.screenWidth;
        oldView.getLayoutParams().width = width;
        newView.getLayoutParams().width = width;
        newView.setTranslationX(width * -1);
        oldView.requestLayout();
        oldView.requestLayout();
        Log2.error("width="+width);
        ObjectAnimator animatorOld = ObjectAnimator.ofFloat(oldView, "translationX", width);
        ObjectAnimator animatorNew = ObjectAnimator.ofFloat(newView, "translationX", 0.0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(animatorOld, animatorNew);
        animatorSet.setDuration(500);
        animatorSet.addListener(animatorListener);
        animatorSet.start();
    }

    /**
     * Posts the dismissal to the UI thread when attached; when detached it dismisses on the
     * calling thread. Both paths log exceptions instead of throwing them, and neither does
     * anything when no dialog is showing.
     */
    private void dismissProgressDialog(){
        Log2.error("dismissProgressDialog");
        if(getActivity()!=null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(progressDialog!=null&&progressDialog.isShowing())
                            progressDialog.dismiss();
                    }catch (Exception e){
                        Log2.error(e.toString());
                    }
                }
            });
        }else {
            try {
                if(progressDialog!=null&&progressDialog.isShowing())
                    progressDialog.dismiss();
            }catch (Exception e){
                Log2.error(e.toString());
            }
        }
    }

    /**
     * Sets stepState to 8 first so showFoundLights accepts the results of the search started here.
     * With manual false it lists the bridge's lights and may run a normal discovery. With manual
     * true it slides the manual view back out and searches by the entered serials.
     */
    private void searchForNewLights(final BridgeInfo bridge, boolean manual){

        stepState = 8;
        projectsWrapper.setVisibility(View.VISIBLE);
        if(!manual) {
            // The grid is filled right away from the bridge's current lights, before any discovery
            // result arrives.
            lightsAdapter = new AddLightsAdapter(getActivity(), bridge.getLights());
            lightsGrid.setAdapter(lightsAdapter);
            lightsAdapter.setHeaderText(nextButton);
            if(lightsAdapter.getCount()>0)
                titleText.setText("New lights found");
            // Without the bridges-screen flag the method returns here, so no progress dialog is
            // shown and no discovery starts.
            if(fromBridgesScreen)
                progressDialog = ProgressDialog.show(getActivity(), "", "Searching for new lights...");
            else return;
            LmfPHHueDiscover.getInstance().searchNewLightsForBridge(bridge, bridge.getToken(), null, new LmfPHHueDiscover.LightsDiscoveryListener() {
                @Override
                public void onFinishDiscovery(BridgeInfo bridgeInfo) {
                    // Pinging for new lights is turned off before the results are shown; onError
                    // does the same before reporting.
                    LmfPHHueDiscover.getInstance().setDoPingNewLights(false);
                    showFoundLights(bridgeInfo, true);
                }

                @Override
                public void onError(final String message) {
                    LmfPHHueDiscover.getInstance().setDoPingNewLights(false);
                    // The toast needs the activity, but the dialog is dismissed below whether or
                    // not the fragment is still attached.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "Error:" + message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    dismissProgressDialog();
                }
            }, false);
        }else {

            progressDialog = ProgressDialog.show(getActivity(), "", "Searching for new lights...");
            // Posted so the slide runs on a later pass of the UI thread, after the progress dialog
            // has been shown.
            projectsWrapper.post(new Runnable() {
                @Override
                public void run() {
                    slideOutRight(manualPairingView, projectsWrapper, new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Only the reference is cleared, so a later showManualPairing inflates
                            // a new view.
                            manualPairingView = null;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }
            });

            // Null and empty rows are skipped, e.g. serials ["abc", "", null] give a JSON array
            // with one entry.
            JSONArray macs = new JSONArray();
            for (int i = 0; i < serialAdapter.getSerials().size(); i++) {
                if (serialAdapter.getSerials().get(i) != null && !serialAdapter.getSerials().get(i).isEmpty()) {
                    macs.put(serialAdapter.getSerials().get(i));
                }
            }

            LmfPHHueDiscover.getInstance().searchNewLightsForBridgeWithMacManual(bridge, macs, new LmfPHHueDiscover.LightsDiscoveryListener() {
                @Override
                public void onFinishDiscovery(BridgeInfo bridgeInfo) {
                    LmfPHHueDiscover.getInstance().setDoPingNewLights(false);
                    showFoundLights(bridgeInfo, true);
                }

                @Override
                public void onError(final String message) {
                    LmfPHHueDiscover.getInstance().setDoPingNewLights(false);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "Error:" + message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    dismissProgressDialog();
                }
            }, false);
        }
    }

    /**
     * Rebuilds the grid from the lights of the bridge returned by discovery and dismisses the
     * progress dialog. The work is posted to the UI thread because discovery callbacks may arrive
     * on any thread.
     */
    void showFoundLights(final BridgeInfo bridgeInfo, final boolean profComm){
        Log2.error("getNewFoundLightsForBridge");
        if(getActivity()==null) return;
        // Results that arrive after stepState left 8, such as while manual pairing is open or
        // after a discard, are dropped.
        if(stepState!=8) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lightsAdapter = new AddLightsAdapter(getActivity(), bridgeInfo.getLights());
                lightsGrid.setAdapter(lightsAdapter);
                lightsAdapter.setHeaderText(nextButton);
                // The title reflects all lights on the bridge, while the toast below checks only
                // the newly found list, so a bridge with old lights but no new ones keeps the grid
                // filled and still shows the toast.
                if(lightsAdapter.getCount()==0)
                    titleText.setText("No new lights found");
                if (profComm && (bridgeInfo.getNewFoundLights() == null || bridgeInfo.getNewFoundLights().size() == 0)) {
                    Toast.makeText(getActivity(), "No additional new lights added to bridge!", Toast.LENGTH_SHORT).show();
                }
                dismissProgressDialog();
            }
        });
    }

    private void confirmDiscardChanges(){
        new AlertDialog.Builder(getActivity())
                .setMessage("Going back without confirming will dismiss all the changes." +
                        "Do you want to continue?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Setting 0 before calling openNextScreen makes it take its last branch
                        // and navigate, instead of showing this dialog again.
                        stepState = 0;
                        openNextScreen();
                        dialog.dismiss();
                    }
                })
                .setNeutralButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Sets stepState to 11 and adds a new manual pairing view to screenWrapper, with a fresh
     * serial adapter. The save button asks for confirmation before starting the serial search. The
     * add button appends empty rows up to a limit.
     */
    private void showManualPairing(final BridgeInfo bridge) {
        stepState = 11;
        // Inflated with no parent and kept invisible until slideOutLeft makes it visible at the
        // start of the slide.
        manualPairingView = (RelativeLayout) ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bridge_lights_manual_pairing_screen, null);
        manualLightsList = (ListView) manualPairingView.findViewById(R.id.manual_lights_grid);
        manualPairingView.setVisibility(View.INVISIBLE);
        screenWrapper.addView(manualPairingView);
        serialAdapter = new ManualLightsAdapter(getActivity());
        manualLightsList.setAdapter(serialAdapter);
        // The slide is deferred with post so it runs after addView above, on a later pass of the
        // UI thread.
        manualPairingView.post(new Runnable() {
            @Override
            public void run() {
                slideOutLeft(projectsWrapper, manualPairingView, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        });
        ((Button)manualPairingView.findViewById(R.id.save_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hasSerial() returns a count-like int; zero, like an empty list, stops the search
                // before the confirmation dialog.
                if(serialAdapter.getCount()==0||serialAdapter.hasSerial()==0){
                    if(getActivity()!=null)
                        Toast.makeText(getActivity(), "No serials entered!", Toast.LENGTH_SHORT).show();
                    return;
                }
                new AlertDialog.Builder(getActivity())
                        .setMessage("Are you sure you want to start the search?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // A copy is taken so later edits in the adapter do not change the
                                // saved list.
                                serials = new ArrayList<>(serialAdapter.getSerials());
                                restoreSerials = false;
                                searchForNewLights(FindLightsFragment.this.bridge, true);
                            }
                        })
                        .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
        ((Button)manualPairingView.findViewById(R.id.add_serial)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap adds one empty row while there are fewer than 10; at 10 rows a toast is
                // shown instead.
                if(serialAdapter.getCount()<10){
                    serialAdapter.addEmptySerial();
                }else {
                    if(getActivity()!=null)
                        Toast.makeText(getActivity(), "Up to 10 light serials allowed!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Refills the new adapter only when restoreSerials is set and the saved list is non-empty.
        if(restoreSerials&&serials!=null&&serials.size()>0)
            serialAdapter.setSerials(serials);
    }

    /**
     * On confirmation it returns to state 8, slides the manual view out to the right and, once the
     * slide ends, removes it from screenWrapper and clears the reference. Cancel leaves stepState
     * at 11.
     */
    void confirmLeaveSearch(){
        new AlertDialog.Builder(getActivity())
                .setMessage("Are you sure you want to go to previous screen(new lights will not be searched)?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Back in state 8, openNextScreen asks about discarding changes again and
                        // showFoundLights accepts results.
                        stepState = 8;
                        projectsWrapper.post(new Runnable() {
                            @Override
                            public void run() {
                                slideOutRight(manualPairingView, projectsWrapper, new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // the manual pairing view was added to the screen wrapper
                                        screenWrapper.removeView(manualPairingView);
                                        manualPairingView = null;
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                });
                            }
                        });
                    }
                })
                .setNeutralButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Safe to call from a worker thread: it reuses the dialog that is showing and only changes its
     * message; otherwise it opens a new one. Nothing happens when the fragment is detached.
     */
    private void showProgress(final String message){
        if(getActivity()==null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressDialog!=null&&progressDialog.isShowing()){
                    progressDialog.setMessage(message);
                }else {
                    progressDialog = ProgressDialog.show(getActivity(), "", message);
                }
            }
        });
    }

    /**
     * Called from the rebuild worker thread. The dialog is dismissed before the attach check. If
     * the fragment is detached, the UI reset is skipped but localConnectFirstTime still runs.
     */
    public void connectLocally(final Profile profile) {
        dismissProgressDialog();
        if(getActivity()!=null)
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Resets the drawer offset before unlocking the drawer on the UI thread.
                HotelActivity.drawerOffset = 0f;
                ((HotelActivity)getActivity()).unlockDrawer();
            }
        });
        // Runs on the calling thread, which for rebuildProfile is the worker thread, after the UI
        // work has only been posted.
        LmfSDK.getInstance().localConnectFirstTime(profile);
    }

    /**
     * All profile work runs off the UI thread: the progress message, killing the discovery
     * singleton, reading the active profile and applying the lights, in that order.
     */
    void rebuildProfile(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                showProgress("Rebuilding profile...");

                // Discovery is killed before the profile is read, so no discovery callbacks run
                // during the rebuild.
                LmfPHHueDiscover.getInstance().kill();

                // applyLightsToProfile dereferences this profile at once, so there must be an
                // active profile.
                Profile profile = LmfSDK.getInstance().getActiveProfile();
                applyLightsToProfile(profile);
            }
        }).start();
    }

    /**
     * Copies each selected light of this.bridge into the matching paired bridge of the profile,
     * then hands the profile to connectLocally. Inside the loop, bridge is the ProfileBridge,
     * while this.bridge is the fragment's BridgeInfo.
     */
    void applyLightsToProfile(final Profile profile){
        // Rooms are rebuilt and pushed into the profile before any light is added to a room by id
        // below.
        commissioning.populateRooms();
        profile.updateRooms(commissioning.getProfileRooms());
        for(ProfileBridge bridge : profile.getProfileBridges().getPairedBridges()) {
            for(LmfHueProfComLight light : this.bridge.getLights()){
                // Lights are paired with profile bridges by MAC address, ignoring case; a light
                // with no matching paired bridge is skipped.
                if(light.getBridgeMacAddress().equalsIgnoreCase(bridge.getMac())){
                    // Only lights with commissioning data that are marked selected are written,
                    // such as the one selected in onViewCreated.
                    if(light.profCommLight!=null&&light.profCommLight.isSelected()){
                        ProfileLight profileLight = new ProfileLight(
                                light.profCommLight.illuminationType,
                                light.profCommLight.fixtureType,
                                light.profCommLight.name);
                        profileLight.setBridgeMac(light.getBridgeMacAddress());
                        profileLight.setIdentifier(light.getBulbIdentifier());
                        profileLight.setType("PhilipsHueLight");
                        // The colour mode is picked from the light type text: any type containing
                        // "color" in any case gets "hs", anything else, e.g. "Dimmable light",
                        // gets "ct"; setLightTypeFromColorMode then derives the type from that
                        // mode.
                        if(light.getLightTypeAsString().toLowerCase().contains("color"))
                            profileLight.setColormode("hs");
                        else profileLight.setColormode("ct");
                        profileLight.setLightTypeFromColorMode();
                        profileLight.setRoom(light.profCommLight.getRoomId());
                        // The room membership uses the key from getIdAndBridgeMac, while the light
                        // object itself is appended to the profile bridge's list.
                        profile.addLightToRoom(light.profCommLight.getRoomId(), profileLight.getIdAndBridgeMac());
                        bridge.getLights().add(profileLight);
                    }
                }
            }
        }

        // Called on the same worker thread once every paired bridge has been processed.
        connectLocally(profile);
    }

    /**
     * Screen contract values: not full screen, navigation hidden, and "HARDWARE" as the tag.
     */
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
        return "HARDWARE";
    }
}
