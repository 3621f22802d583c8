/*
 * Shows the discovered lights from the commissioning model in two linked lists: a physical list,
 * and a template list whose rows the user taps to map a light and name it. It then builds a
 * lighting profile from the result. setUpLists reads the shared CommissioningState from
 * HotelActivity, fills both adapters, restores any saved light details and wires the confirm
 * button. Confirming calls buildProfile, which starts from the bundled explore profile or, in
 * add-lights mode, from the SDK's active profile, and hands it to ProfileCreator. ProfileCreator
 * is built with this fragment as its ProfileChooserListener, whose onProfileChosen callback clears
 * the model, shows the loading screen and connects to the profile.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.lighting;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.managers.LmfProfileManager;
import com.teltabex.sdk.lib.model.phHue.LmfHueProfComLight;
import com.teltabex.sdk.lib.model.phHue.LmfPHHueDiscover;
import com.teltabex.sdk.lib.utils.SyncedScrollListener;
import com.evtetia.lib.Profile;

import app.logging.Log2;
import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.adapters.LightTemplateAdapter;
import jalvevan.teltabex.com.lumifihotel.adapters.PhysicalLightAdapter;
import jalvevan.teltabex.com.lumifihotel.fragments.ScreenContract;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.ProfileCreator;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.callbacks.ProfileChooserListener;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.edit_name.EditNameFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.CommissioningState;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.LightDetails;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.ProfCommLight;
import jalvevan.teltabex.com.lumifihotel.tools.HueBridgeEntry;
import jalvevan.teltabex.com.lumifihotel.tools.PhysicalCustomListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class BulbCommissioningFragment extends Fragment implements ScreenContract, ProfileChooserListener {

	ProgressDialog progressDialog;
    ProfileCreator presenter;
    LightTemplateAdapter mappedLightAdapter;
    PhysicalLightAdapter physicalLightAdapter;

    PhysicalCustomListView physicalLightsGrid;
    ListView lightsGrid;

    ArrayList<HueBridgeEntry> lights;
    View confirmButton;
	CommissioningState commissioningState;

	/**
	 * Both come from the launch arguments. from_bridges_screen only changes how
	 * PhysicalLightAdapter is built. ADD_LIGHTS_FRAGMENT switches the title, the progress text and
	 * the base profile, and it is passed on to the naming screen and to createProfile.
	 */
	boolean fromBridgesScreen = false;
	boolean addLightsMode = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
        ((HotelActivity)getActivity()).setCurrentFragment(this);

        presenter = new ProfileCreator(this);
        // Both flags stay false when the Bundle is missing or lacks the key.
        if(getArguments() != null) {
			fromBridgesScreen = getArguments().getBoolean("from_bridges_screen", false);
			addLightsMode = getArguments().getBoolean("ADD_LIGHTS_FRAGMENT", false);
		}
    }
   
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.profile_commission_bulbs_screen, null);
        physicalLightsGrid = (PhysicalCustomListView) v.findViewById(R.id.physical_lights_grid);
        lightsGrid = (ListView) v.findViewById(R.id.lights_grid);
        confirmButton = v.findViewById(R.id.confirm_button);

		if(addLightsMode) {
			TextView title = (TextView) v.findViewById(R.id.title_define);
			title.setText("Edit current profile");
		}
        return v;
    }

	@Override
	public void onViewCreated(View root, Bundle savedInstanceState) 
	{
		super.onViewCreated(root, savedInstanceState);

        ((HotelActivity) getActivity()).drawerLayout.closeDrawer(Gravity.LEFT);
        setUpLists();
    }

	private void setUpLists() {
        // Kept in a field because buildProfile later hands this same state to ProfileCreator.
        commissioningState =  ((HotelActivity) getActivity()).getCommissioningModel();
        lights = commissioningState.getRoomItems();

        // Each adapter gets the result of its own gatherLights call on the same room items.
        // linkListViews then ties the two lists together for scrolling.
        physicalLightAdapter = new PhysicalLightAdapter(getActivity(), presenter.gatherLights(lights), fromBridgesScreen);
        physicalLightsGrid.setAdapter(physicalLightAdapter);

        mappedLightAdapter = new LightTemplateAdapter(getActivity(), presenter.gatherLights(lights));
        lightsGrid.setAdapter(mappedLightAdapter);
        physicalLightsGrid.linkListViews(lightsGrid, physicalLightsGrid);

        // On each touch-down the template list becomes the scroll source: the physical list's
        // listener is removed, and a SyncedScrollListener on the template list moves the physical
        // list. Returning false leaves the event to the list itself, so normal scrolling and item
        // clicks still happen.
        lightsGrid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log2.debug("template downevent");
                    // the touched list drives the scrolling of the physical list
                    physicalLightsGrid.setOnScrollListener(null);
                    lightsGrid.setOnScrollListener(new SyncedScrollListener(physicalLightsGrid));
                }
                return false;
            }

        });

        // Tapping a template row marks that light configured and records it in the model's
        // settings. hueId takes the light's identifier and hueType a label built from the row
        // index, so position 2 gives "Light 2".
        lightsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((LmfHueProfComLight) mappedLightAdapter.getItem(position)).setConfigured(true);

				// These are the settings the restore block below matches on hueId when the lists
				// are set up again.
				LightDetails lightDetails = ((HotelActivity)getActivity()).getCommissioningModel().getSettings();
				lightDetails.hueId = ((LmfHueProfComLight) mappedLightAdapter.getItem(position)).getIdentifier();
				lightDetails.hueType = "Light " + position;

				EditNameFragment editNameFragment = new EditNameFragment();
				Bundle args = new Bundle();
				args.putBoolean("edit_light_name", false);
				args.putBoolean("edit_room_name", true);
				args.putBoolean("edit_group_name", false);
				args.putBoolean("prof_comm", true);
				// Passing addLightsMode on keeps the same mode through the naming screen.
				args.putBoolean("ADD_LIGHTS_FRAGMENT", addLightsMode);
				editNameFragment.setArguments(args);
				((HotelActivity)getActivity()).showFragment(editNameFragment);
            }
        });

		// Copies saved details onto the first light whose identifier matches hueId, ignoring case.
		// A null hueId matches nothing, because equalsIgnoreCase(null) is false. The room id is
		// taken from details.hueName, the fixture type from details.color and the illumination
		// from details.model.
		LightDetails details = commissioningState.getSettings();
        // A matching light without a ProfCommLight gets a new one first, and its name is taken
        // from details.hueType.
        if(details != null) {
            for(LmfHueProfComLight hue : presenter.gatherLights(lights)) {
                if (hue.getIdentifier().equalsIgnoreCase(details.hueId)) {
					if(hue.profCommLight == null) hue.profCommLight = new ProfCommLight();
					hue.profCommLight.roomId = details.hueName;
					hue.profCommLight.setName(details.hueType);
					hue.profCommLight.setFixtureType(details.color);
					hue.profCommLight.setIlluminationType(details.model);
                    break;
                }
            }
        }


		confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With no profiled light the build is blocked with a message. A partial mapping
                // asks for confirmation, and only Yes calls buildProfile. A full mapping builds at
                // once.
                int lightCount = mappedLightAdapter.countProfiled();
                if(lightCount < 1) {
                    showMessage("You need to map at least one light.");
                    return;
                }

                if(!mappedLightAdapter.allLightsProfiled()) {
                    new AlertDialog.Builder(getActivity()).setTitle("Attention")
                            .setMessage("Not all lights have been mapped. Proceed?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            buildProfile();
                            dialogInterface.dismiss();
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).show();
                } else {
                    buildProfile();
                }

                if(lightCount == 0) {
                    Toast.makeText(getActivity(), "No lights configured!", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Posts to the UI thread so it can be called from background callbacks. A dialog already
     * showing just gets the new message; otherwise a new one is created and stored in
     * progressDialog. Nothing happens when the fragment is detached.
     */
    private void showProgress(final String message)
    {
        if(getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setMessage(message);
                } else {
                    progressDialog = ProgressDialog.show(getActivity(), "", message);
                }
            }
        });
    }

    /**
     * When attached, the dismissal is posted to the UI thread; when detached, it is tried directly
     * on the calling thread. Either way an exception from dismiss is only logged, so the caller
     * carries on.
     */
    private void dismissProgress() {
        Log2.debug("dismissProgressDialog");
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    } catch (Exception e) {
                        Log2.debug(e.toString());
                    }
                }
            });
        } else {
            try {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            } catch (Exception e) {
                Log2.debug(e.toString());
            }
        }
    }

	/**
	 * OK only closes the dialog; used here when no light has been mapped.
	 */
	public void showMessage(String message) {
		new AlertDialog.Builder(getActivity()).setTitle("Attention").setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				}).show();
	}

	@Override
	public void openNextScreen() {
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
		return "COMMISSIONING_BULBS";
	}

    /**
     * The progress message names the mode, and discovery through LmfPHHueDiscover is stopped
     * before a base profile is chosen. A new build parses the bundled explore profile, while
     * add-lights mode takes the SDK's active profile.
     */
    void buildProfile() {
		showProgress(addLightsMode ? "Rebuilding profile..." : "Building profile...");

    	LmfPHHueDiscover.getInstance().kill();
		
    	Profile profile = null;
        if (!addLightsMode) {
    		profile = LmfProfileManager.getFromJSON(readExploreProfile());
        } else {
			profile = LmfSDK.getInstance().getActiveProfile();
		}
        
 		presenter.createProfile(commissioningState, profile, addLightsMode);
    }

    /**
     * Reads the whole asset in one read, with the buffer sized by available(), and decodes it as
     * UTF-8. An IOException is printed and yields null.
     */
    String readExploreProfile() {
		try {
			InputStream is = getActivity().getApplicationContext().getAssets().open("explore_profile.json");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			return new String(buffer, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Runs in this order: close the progress dialog, return if detached, clear the commissioning
	 * state, reset the drawer offset and show the loading screen on the UI thread, then make the first
	 * local connection. If the fragment is detached, no connection is attempted.
	 */
	@Override
	public void onProfileChosen(Profile profile) {
 		dismissProgress();
 		if(getActivity() == null) return;
 		((HotelActivity)getActivity()).clearCommissioningModel();
 		
 		getActivity().runOnUiThread(new Runnable() {
 			@Override
 			public void run() {
 				HotelActivity.drawerOffset = 0f;
 				((HotelActivity)getActivity()).showLoadingFragment(true);
 			}
 		});

		 // Runs on the calling thread, not inside the posted Runnable, so the connection may start
		 // before the loading screen appears.
		 LmfSDK.getInstance().localConnectFirstTime(profile);
 	}
}
