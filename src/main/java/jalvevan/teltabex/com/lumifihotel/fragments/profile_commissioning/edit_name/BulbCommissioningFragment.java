/*
 * Runs the light-mapping step of commissioning: it shows the discovered Hue lights that have no
 * room mapping yet and lets the user map them or build a profile. A worker thread started from
 * setupViews reads the activity's shared CommissioningState and applies its pending LightDetails
 * to one light or to every light. It then shows the lights that are still unmapped in the grid.
 * Next and Quick Assign write the chosen light into those settings and open the next screen.
 * Confirm builds a profile through ProfileCreator, whose result comes back in onProfileChosen; a
 * long press blinks a light until the finger lifts.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.edit_name;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.managers.LmfProfileManager;
import com.teltabex.sdk.lib.model.phHue.LmfHueProfComLight;
import com.teltabex.sdk.lib.model.phHue.LmfPHHueDiscover;
import com.evtetia.lib.Profile;

import app.logging.Log2;
import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.adapters.AddLightsAdapter;
import jalvevan.teltabex.com.lumifihotel.fragments.BridgeSearchFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.ScreenContract;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.ProfileCreator;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.callbacks.ProfileChooserListener;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.CommissioningState;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.LightDetails;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.ProfCommLight;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.RoomEntry;
import jalvevan.teltabex.com.lumifihotel.tools.CommonUtils;
import jalvevan.teltabex.com.lumifihotel.tools.HueBridgeEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Acts as both a ScreenContract screen and the ProfileChooserListener that ProfileCreator reports
 * to, so the presenter is built with this fragment as its listener.
 */
public class BulbCommissioningFragment extends Fragment implements ScreenContract, ProfileChooserListener {
	GridView lightsGrid;
	AddLightsAdapter lightsAdapter;
	TextView nextButton;
	TextView confirmButton;
	private RelativeLayout actionBar;
	View backButton;
	/**
	 * Read from the "from_bridges_screen" argument and false when no arguments are given.
	 */
	boolean fromBridgesScreen = false;
	/**
	 * From the "ADD_LIGHTS_FRAGMENT" argument; buildProfile uses it to choose between the active
	 * profile and the bundled template, and it is passed on to the next screens.
	 */
	boolean addingLights = false;
	/**
	 * Set only by the worker thread in setupViews, so Quick Assign and buildProfile depend on that
	 * thread having run.
	 */
	CommissioningState commissionModel;
	ProgressDialog progressDialog;
	View quickAssignButton;
	ProfileCreator presenter;
	/**
	 * Room items taken from the model; every presenter.gatherLights call in the worker thread
	 * works from this list.
	 */
	ArrayList<HueBridgeEntry> lightList;


	/**
	 * Registers this fragment with the activity and creates the presenter before the arguments are
	 * read, so the presenter exists even when no arguments were passed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		((HotelActivity)getActivity()).setCurrentFragment(this);
		presenter = new ProfileCreator(this);
		if(getArguments() != null){
			fromBridgesScreen = getArguments().getBoolean("from_bridges_screen", false);
			addingLights = getArguments().getBoolean("ADD_LIGHTS_FRAGMENT", false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.normal_commission_bulbs_screen, null);
		actionBar = (RelativeLayout) view.findViewById(R.id.actionbar);
		// The action bar takes 7.75% of the screen height; for a 1920 px screen, 0.0775 × 1920 =
		// 148.8, which the int cast truncates to 148.
		actionBar.getLayoutParams().height = (int)(0.0775F * HotelActivity.screenHeight);
		actionBar.requestLayout();
		lightsGrid = (GridView)view.findViewById(R.id.lights_grid);
		lightsGrid.measure(0, 0);
		confirmButton = (TextView)view.findViewById(R.id.confirm_button);
		nextButton = (TextView)view.findViewById(R.id.next_button);
		backButton = view.findViewById(R.id.back_button);
		quickAssignButton = view.findViewById(R.id.quick_assign);
		return view;
	}

	/**
	 * Shows the same reset-confirmation dialog as the back button instead of moving forward.
	 */
	@Override
	public void openNextScreen() {
		confirmGoBack();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		((HotelActivity)getActivity()).drawerLayout.closeDrawer(Gravity.LEFT);
		setupViews();

	}

	/**
	 * Wires the grid gestures, starts the background load that fills the grid, then wires the
	 * buttons; the grid has no adapter until the load posts back to the UI thread.
	 */
	private void setupViews() {
		lightsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping only marks the selection; the white Next text shows that Next now has a
				// light to act on.
				lightsAdapter.setSelectedPosition(position);
				nextButton.setTextColor(getResources().getColor(R.color.white_text));
			}
		});
		lightsGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Set before blinking so the blink runnable keeps rescheduling itself;
				// TouchReleaseListener clears it on ACTION_UP.
				longPressing = true;
				blinkLight(parent, position);
				// Returning true consumes the long press, so no item click and no selection follow
				// it.
				return true;
			}
		});
		lightsGrid.setOnTouchListener(new TouchReleaseListener());
		// Shown before the worker starts; the worker dismisses it at its end.
		showProgressDialog("Please wait...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The thread can start after the fragment has left its activity, and
				// getCommissioningModel needs the activity.
				if (getActivity() == null) {
					return;
				}
				commissionModel = ((HotelActivity) getActivity()).getCommissioningModel();
				commissionModel.loadLights();
				// A room picked on the room screen joins the commissioned rooms, as on the find-lights screen.
				commissionModel.addSelectedRoomEntry();
				// The flag is read and then cleared at once, so a Quick Assign request applies to
				// this one load only.
				boolean wantsApplyToAll = commissionModel.isApplyToAll();

				commissionModel.setApplyToAll(false);

				lightList = commissionModel.getRoomItems();
				// Settings that Next or Quick Assign filled in: hueId picks the light, hueName
				// holds the room id, hueType the light name, color the fixture type and model the
				// illumination type.
				LightDetails lightDetails = commissionModel.getSettings();
				if (lightDetails != null) {
					if (!wantsApplyToAll) {
						// Only the first light whose identifier matches hueId, ignoring case, is
						// updated; the break stops the search there.
						for (LmfHueProfComLight light : presenter.gatherLights(lightList)) {
							if (light.getIdentifier().equalsIgnoreCase(lightDetails.hueId)) {
								if (light.profCommLight == null) {
									light.profCommLight = new ProfCommLight();
								}
								light.profCommLight.roomId = lightDetails.hueName;
								light.profCommLight.setName(lightDetails.hueType);
								light.profCommLight.setFixtureType(lightDetails.color);
								// If setIlluminationType throws, the light still keeps the room, name and
								// color set above and is still marked configured.
								try{
									light.profCommLight.setIlluminationType(lightDetails.model);
								}catch(Exception e){}

								light.setConfigured(true);
								break;
							}
						}
					} else {
						// Apply-to-all gives every gathered light the same room and settings,
						// including lights that were already mapped.
						for (LmfHueProfComLight light : presenter.gatherLights(lightList)) {
							if (light.profCommLight == null) {
								light.profCommLight = new ProfCommLight();
							}
							light.profCommLight.roomId = lightDetails.hueName;
							light.profCommLight.setName(lightDetails.hueType);
							light.profCommLight.setFixtureType(lightDetails.color);
							try{
								light.profCommLight.setIlluminationType(lightDetails.model);
							}catch(Exception e){}

							light.setConfigured(true);
						}
					}
				}

				// Gathered again after the updates, so any light configured just above no longer
				// counts as unmapped.
				final ArrayList<LmfHueProfComLight> lights = presenter.gatherLights(lightList);
				final ArrayList<LmfHueProfComLight> unmappedLights = new ArrayList<>();
				for(final LmfHueProfComLight light : lights){
					if(light.profCommLight == null){
						unmappedLights.add(light);
					}
				}

				// The activity can be gone by the time the load finishes, and the grid is then
				// left without an adapter.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							lightsAdapter = new AddLightsAdapter(getActivity(), unmappedLights);
			    			lightsGrid.setAdapter(lightsAdapter);
							// True only when at least one light is mapped; for example, 5 lights
							// with 3 unmapped gives 5 − 3 = 2 mapped, so it is true, and 0 lights
							// gives false.
							boolean canConfirm = lights.size() > 0? ((lights.size() - unmappedLights.size()) > 0? true : false) : false;
							if(canConfirm){
								confirmButton.setTextColor(getResources().getColor(R.color.white_text));
							}

							final boolean noLights = !canConfirm;
							confirmButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (noLights) {
										showAlert("You need to map at least one light.");
									} else {
										// A partial mapping asks for confirmation first; building
										// only goes ahead on Yes.
										if(unmappedLights.size() > 0){
											new AlertDialog.Builder(getActivity())
													.setTitle("Attention")
													.setMessage("Not all lights have been mapped. Proceed?")
													.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															buildProfile();
															dialog.dismiss();
														}
													})
													.setNegativeButton("No", new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();
														}
													})
													.show();
										}else{
											buildProfile();
										}
									}
								}
							});
							// When every light is already mapped, the confirm click runs at once
							// and goes straight to buildProfile, because nothing is unmapped.
							if(unmappedLights.size() == 0 && lights.size() > 0) {
								confirmButton.performClick();
							}
						}
					});
				}
				// Posted after the grid-setup runnable above, so on the UI thread it runs after
				// that runnable.
				dismissProgressDialog();
			}}).start();

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A position of -1 means no light has been tapped yet.
				int activeLightPos = lightsAdapter.getSelectedPosition();
				LightDetails lightDetails = ((HotelActivity)getActivity()).getCommissioningModel().getSettings();
				if(activeLightPos == -1){
					Toast.makeText(getActivity(), "Please select a light!", Toast.LENGTH_SHORT).show();
				}else{
					// Creates a default room first when none exists, so getSelectedRoom() has a
					// room id to read below.
					ensureRoomExists();
					// These writes fill the shared LightDetails that the next load of this screen
					// applies to the matching light.
					lightDetails.hueId = ((LmfHueProfComLight) lightsAdapter.getItem(activeLightPos)).getIdentifier();
					lightDetails.hueType = ((LmfHueProfComLight) lightsAdapter.getItem(activeLightPos)).getLightName();
					lightDetails.hueName = ((HotelActivity)getActivity()).getCommissioningModel().getSelectedRoom().roomId;

					// Both screens receive "prof_comm" set to true and the current adding-lights
					// mode.
					FixtureTypeFragment fragment = new FixtureTypeFragment();
					Bundle args = new Bundle();
					args.putBoolean("prof_comm", true);
					args.putBoolean("ADD_LIGHTS_FRAGMENT", addingLights);
					fragment.setArguments(args);
					((HotelActivity)getActivity()).showFragment(fragment);
				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmGoBack();
			}
		});

		quickAssignButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Quick Assign uses the first unmapped light in the grid as the light it maps.
				if(lightsAdapter.getCount() == 0){
					Toast.makeText(getActivity(), "No lights!", Toast.LENGTH_SHORT).show();
				}else{
			        // Consumed by the next run of the load thread, which applies the settings to
			        // every light.
			        commissionModel.setApplyToAll(true);
					ensureRoomExists();
					((LmfHueProfComLight) lightsAdapter.getItem(0)).setConfigured(true);
					LightDetails lightDetails = ((HotelActivity)getActivity()).getCommissioningModel().getSettings();
					lightDetails.hueId = ((LmfHueProfComLight) lightsAdapter.getItem(0)).getIdentifier();
					lightDetails.hueType = ((LmfHueProfComLight) lightsAdapter.getItem(0)).getLightName();
					lightDetails.hueName = ((HotelActivity)getActivity()).getCommissioningModel().getSelectedRoom().roomId;

					Bundle args = new Bundle();
					args.putBoolean("prof_comm", true);
					args.putBoolean("ADD_LIGHTS_FRAGMENT", addingLights);
					QuickAssignFragment fragment = new QuickAssignFragment();
					fragment.setArguments(args);
					((HotelActivity)getActivity()).showFragment(fragment);
				}
			}
		});
	}

	/**
	 * When the model has no rooms, adds a "My Room" entry with a random 9-character id and selects
	 * it; when rooms exist, the current selection is left unchanged.
	 */
	private void ensureRoomExists() {
		//This method makes sure we have the room setup
		CommissioningState model = ((HotelActivity)getActivity()).getCommissioningModel();
    	ArrayList<RoomEntry> rooms = model.getRoomEntries();
		if(rooms.size() == 0){
			RoomEntry defaultRoom = new RoomEntry();
			defaultRoom.roomId = CommonUtils.randomAlphanumeric(9);
			defaultRoom.roomName = "My Room";
			rooms.add(defaultRoom);
			model.setSelectedRoom(defaultRoom);
		}
	}

	/**
	 * Does nothing when the fragment is detached; otherwise, on the UI thread, it updates the text
	 * of a dialog that is already showing or opens a new one.
	 */
	private void showProgressDialog(final String message){
		if (getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.setMessage(message);
				}else{
					progressDialog = ProgressDialog.show(getActivity(), "", message);
				}
			}
		});
	}

	/**
	 * Dismisses on the UI thread while attached and directly on the calling thread otherwise; any
	 * exception from the dialog is logged and swallowed.
	 */
	private void dismissProgressDialog(){
		Log2.error("dismissProgressDialog");
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (progressDialog !=null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					} catch (Exception e) {
						Log2.error(e.toString());
					}
				}
			});
		}else {
			try {
				if (progressDialog !=null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				Log2.error(e.toString());
			}
		}
	}

	/**
	 * OK only closes the alert; nothing else happens.
	 */
	public void showAlert(String message){
		new AlertDialog.Builder(getActivity())
		.setTitle("Attention")
		.setMessage(message)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
	}

	/**
	 * Stops light discovery before building. When adding lights it starts from the active profile,
	 * otherwise from the bundled template JSON; ProfileCreator reports the result through
	 * onProfileChosen.
	 */
	void buildProfile(){
		showProgressDialog(addingLights ? "Rebuilding profile..." : "Building profile...");
		LmfPHHueDiscover.getInstance().kill();
		Profile profile = null;
		if(addingLights){
			profile = LmfSDK.getInstance().getActiveProfile();
		}else{
			String jsonProfile = loadProfileJson();
			profile = LmfProfileManager.getFromJSON(jsonProfile);
		}
		presenter.createProfile(commissionModel, profile, addingLights);
	}

    /**
     * Reads the whole "explore_profile.json" asset into a buffer sized by available() and decodes
     * it as UTF-8; returns null on an IOException.
     */
    String loadProfileJson(){
        String json = null;
        try {
            InputStream is = getActivity().getApplicationContext().getAssets().open("explore_profile.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * The progress dialog is closed before the attachment check, so it closes even when the
     * fragment has already left its activity.
     */
    @Override
    public void onProfileChosen(Profile profile) {
    	dismissProgressDialog();
    	if(getActivity() == null){
    		return;
    	}
		((HotelActivity)getActivity()).clearCommissioningModel();

		// The profile is marked as just commissioned before it is handed to the local connect.
		profile.setJustCommissioned(true);

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				HotelActivity.drawerOffset = 0;
				((HotelActivity)getActivity()).showLoadingFragment(true);
				// Connecting after the loading screen is up keeps its 2 s gate from dropping an early connect.
				LmfSDK.getInstance().localConnectFirstTime(profile);
			}
		});

		Answers.getInstance().logCustom(new CustomEvent("Commissioned new profile"));
    }

    /**
     * On Yes, releases the presenter's light list and reads the model's dirty flag before leaving.
     * That flag is sent to the bridge search screen as "from_splash", together with "from_bulbs".
     */
    private void confirmGoBack(){
    	new AlertDialog.Builder(getActivity())
    		.setTitle("Attention")
    		.setMessage("Going back will reset all changes. Are you sure you want to continue?")
    		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//Release light list
	            	presenter.release();
	            	boolean wantsFactoryReset = ((HotelActivity)getActivity()).getCommissioningModel().isDirty();
	            	BridgeSearchFragment fragment = new BridgeSearchFragment();
	                Bundle args = new Bundle();
	                args.putBoolean("from_splash", wantsFactoryReset);
	                args.putBoolean("from_bulbs", true);
	                fragment.setArguments(args);
	                ((HotelActivity)getActivity()).showBackFragment(fragment);
	                dialog.dismiss();
				}
			})
    		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
    		.show();
    }

    /**
     * Turns the light fully on, then flips it every 500 ms while the press lasts. Because the
     * toggle starts as true, the first flip at 500 ms switches it off and the next at 1000 ms
     * switches it on.
     */
    private void blinkLight(AdapterView<?> adapterView, int position){

		try{
			// On the first blink the handler is still null, and the try swallows that failure.
			handler.removeCallbacks(blinkRunnable);
		}catch(Exception e){
		}
		handler = new Handler();
		final LmfHueProfComLight light = (LmfHueProfComLight) adapterView.getItemAtPosition(position);
		// A one-element array lets the nested runnables change the shared on/off state.
		final boolean [] toggle = {true};

		blinkRunnable = new Runnable() {
			@Override
			public void run() {
				toggle[0] = !toggle[0];
				LmfPHHueDiscover.getInstance().changeLightState(light.getBridgeIpAddress(), light.getApiToken(), light.getBulbIdentifier(), toggle[0]);
				// After release the loop stops, and a final call 500 ms later switches the light
				// off.
				if(longPressing == false){
					handler.removeCallbacks(blinkRunnable);
					//Once the long press ends, leave the light off
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							toggle[0] = false;
							LmfPHHueDiscover.getInstance().changeLightState(light.getBridgeIpAddress(), light.getApiToken(), light.getBulbIdentifier(), toggle[0]);
						}

					},500L);
				}else{
					handler.postDelayed(blinkRunnable, 500L);
				}
			}

		};
		LmfPHHueDiscover.getInstance().changeLightStateOnFull(light.getBridgeIpAddress(), light.getApiToken(), light.getBulbIdentifier());
		handler.postDelayed(blinkRunnable, 500L);
	}

	/**
	 * Shared by blinkLight and TouchReleaseListener; a new blink replaces both the handler and the
	 * runnable.
	 */
	Handler handler;
	Runnable blinkRunnable;
	private boolean longPressing = false;

	/**
	 * Keeps the activity's normal frame around this screen.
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
		// Tag the activity uses to identify this screen.
		return "COMMISSIONING_BULBS";
	}

	/**
	 * Attached to the grid so that lifting the finger ends the blink loop started by a long press.
	 */
	class TouchReleaseListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					// Only ACTION_UP ends the press; every other action leaves the flag as it is.
					longPressing = false;
					break;
			}
			// Dont consume these events!
			return false;
		}
	}
}
