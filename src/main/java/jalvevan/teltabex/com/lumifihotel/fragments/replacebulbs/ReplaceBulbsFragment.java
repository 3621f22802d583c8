/*
 * Lists the active profile's lights that sit in rooms other than the all-lights room, lets the
 * user pick one to replace, and rebuilds the profile once replacements are linked. On create it
 * gathers these lights from paired Hue bridges and flags as offline those the light manager does
 * not know. Picking one and confirming stores it in the shared commissioning model and opens
 * PhysicalReplaceBulbsFragment, which comes back here after linking a replacement. Confirm is
 * enabled once the model is marked skipped. It builds the profile on a worker thread, regroups
 * lights per bridge, swaps in replacements with their default settings, and passes the result to
 * onProfileChosen to connect.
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
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.managers.LmfLightManager;
import com.teltabex.sdk.lib.managers.LmfProfileManager;
import com.teltabex.sdk.lib.managers.LmfRoomManager;
import com.teltabex.sdk.lib.model.phHue.LmfHueProfComLight;
import com.teltabex.sdk.lib.model.phHue.LmfPHHueDiscover;
import com.evtetia.lib.DefaultConfigState;
import com.evtetia.lib.Profile;
import com.evtetia.lib.ProfileBridge;
import com.evtetia.lib.ProfileLight;
import com.evtetia.lib.ProfileRoom;

import app.logging.Log2;
import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.adapters.LightGridAdapter;
import jalvevan.teltabex.com.lumifihotel.fragments.EditLightsFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.ScreenContract;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.ProfileCreator;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.callbacks.ProfileChooserListener;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.CommissioningState;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.ProfCommLight;
import jalvevan.teltabex.com.lumifihotel.tools.HueBridgeEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReplaceBulbsFragment extends Fragment implements ScreenContract, ProfileChooserListener {
  GridView lightsGrid;
  TextView confirmButton;
  View backButton;
  TextView nextButton;
  ProgressDialog progressDialog;

  CommissioningState model;
  ArrayList<HueBridgeEntry> items;

  LightGridAdapter adapter;
  ProfileCreator presenter;

  boolean fromBridgesScreen = false;
  boolean addLightsFragment = false;
  ArrayList<ProfileLight> lights = new ArrayList<>();


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ((HotelActivity)getActivity()).setCurrentFragment(this);
    presenter = new ProfileCreator(this);

    if (getArguments() != null) {
      fromBridgesScreen = getArguments().getBoolean("from_bridges_screen", false);
      addLightsFragment = getArguments().getBoolean("ADD_LIGHTS_FRAGMENT", false);
    }
    // Runs before any view exists, so the list is filled by the time setupButtons hands it to the
    // adapter; with no active profile or no rooms it stays empty.
    preselectLights(lights);
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.commission__replace_bulbs_screen, null);
    lightsGrid = (GridView) rootView.findViewById(R.id.lights_grid);
    confirmButton = (TextView) rootView.findViewById(R.id.confirm_button);
    backButton = rootView.findViewById(R.id.back_button);
    nextButton = (TextView) rootView.findViewById(R.id.next_button);
    return rootView;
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
    return "REPL_FRAG_1_UI";
  }

  @Override
  public void openNextScreen() {
    // Same dialog as the back button, so leaving forward or back both warn about discarding
    // changes.
    showGoBackDialog();
  }

  private void showGoBackDialog() {
    new AlertDialog.Builder(getActivity())
            .setTitle("Attention")
            .setMessage("Going back will reset all changes. Are you sure you want to continue?")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                // The presenter is released before the room editor opens, discarding this
                // session's changes.
                presenter.release();
                navigateToRoomSelection();
                dialog.dismiss();
              }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
      }
    }).show();
  }

  private void navigateToRoomSelection() {
    ((HotelActivity)getActivity()).unlockDrawer();
    // The room editor receives the active profile's id and the single room the room manager
    // reports.
    Profile activeProfile = LmfSDK.getInstance().getActiveProfile();
    ProfileRoom room = LmfRoomManager.getInstance().getSingleProfileRoom();
    EditLightsFragment fragment = new EditLightsFragment();
    Bundle args = new Bundle();
    args.putString("profile_id", activeProfile.getId());
    args.putParcelable("selected_room", room);
    fragment.setArguments(args);
    ((HotelActivity)getActivity()).showBackFragment(fragment);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ((HotelActivity)getActivity()).drawerLayout.closeDrawer(Gravity.LEFT);
    setupButtons();
    // Must follow setupButtons, which loads the model; both flags are set after Finish on the
    // physical screen, so the rebuild starts without a tap.
    if(model.isSkipped() && model.isCancelled()) {
      confirmButton.performClick();
    }
  }

  private void setupButtons() {
    model = ((HotelActivity) getActivity()).getCommissioningModel();
    items = model.getRoomItems();

    ArrayList<Integer> icons = new ArrayList<>();
    for(ProfileLight light : lights) {
      // A light whose resource image name is "lamp" looks up drawable "lamp_grid"; an unknown name
      // yields id 0.
      String iconPath = light.getResourceImageName() + "_grid";
      icons.add(
              getResources().getIdentifier(iconPath, "drawable", getActivity().getApplicationContext().getPackageName()));
    }

    // Icons are collected in the same order as lights, so each index pairs a light with its icon.
    adapter = new LightGridAdapter(this, lights, icons);
    lightsGrid.setAdapter(adapter);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showGoBackDialog();
      }
    });

    // Colouring only signals the state; the click handler below checks the skipped flag again.
    if(model.isSkipped()) {
      confirmButton.setTextColor(getResources().getColor(R.color.white_text));
    }
    confirmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Skipped is set only once a physical bulb has been chosen on the next screen, so without
        // it there is nothing to rebuild.
        if(!model.isSkipped()) {
          Toast.makeText(getActivity(), "No lights replaced!", Toast.LENGTH_SHORT).show();
        } else {
          startBuildingProfile();
        }
      }
    });

    lightsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.setSelectedIndex(position);
        nextButton.setTextColor(getResources().getColor(R.color.white_text));
      }
    });

    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A negative index means no light has been tapped yet.
        if(adapter.getSelectedIndex() < 0) {
          Toast.makeText(getActivity(), "Select the light you want to replace!", Toast.LENGTH_SHORT).show();
        } else {
          showFinishDialog();
        }
      }
    });
  }

  private void showProgress(final String message) {
    if(getActivity() == null) {
      return;
    }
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

  private void dismissProgressDialog() {
    Log2.error("dismissProgressDialog");
    if(getActivity() != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            if (progressDialog != null && progressDialog.isShowing()) {
              progressDialog.dismiss();
            }
          } catch (Exception ex) {
            Log2.error(ex.toString());
          }
        }
      });
    } else {
      try
      {
        if(progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
      }
      catch (Exception ex)
      {
        Log2.error(ex.toString());
      }
    }

  }

  public void showFinishDialog() {
    new AlertDialog.Builder(getActivity())
            .setTitle("Attention")
            .setMessage("Make sure the light bulb is screwed in and it is added to a bridge in the profile.")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                navigateToAddLights();
              }
            }).show();
  }

  private void navigateToAddLights() {
    // Stored in the model so PhysicalReplaceBulbsFragment can copy this light's room, name,
    // fixture and illumination type onto the bulb that replaces it.
    ProfileLight light = (ProfileLight) adapter.getItem(adapter.getSelectedIndex());
    model.setSelectedLight(light);
    PhysicalReplaceBulbsFragment fragment = new PhysicalReplaceBulbsFragment();
    Bundle args = new Bundle();
    // Both flags are true, matching what the physical screen sends back.
    args.putBoolean("from_bridges_screen", true);
    args.putBoolean("ADD_LIGHTS_FRAGMENT", true);
    fragment.setArguments(args);
    ((HotelActivity)getActivity()).showFragment(fragment);
  }


  void startBuildingProfile() {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        String message = "Building profile...";
        // When reached from the physical screen the add-lights flag is true, so the active profile
        // is rebuilt rather than the bundled one.
        if(addLightsFragment) {
          message = "Rebuilding profile...";
        }
        showProgress(message);
        // Hue discovery is stopped before the profile is assembled.
        LmfPHHueDiscover.getInstance().kill();
        Profile newProfile = null;
        if (!addLightsFragment) {
          newProfile = LmfProfileManager.getFromJSON(readExploreProfileJson());
        } else {
          newProfile = LmfSDK.getInstance().getActiveProfile();
        }
        buildProfile(newProfile);
      }
    });
    thread.start();
  }


  private void buildProfile(Profile profile) {
    // Rooms come from the model; each light is then registered in its room by its id@mac key and
    // grouped by bridge MAC for the bridge pass below.
    model.populateRooms();
    profile.setRooms(model.getProfileRooms());


    HashMap<String,List<ProfileLight>> lightMap = new HashMap<>();

    for(ProfileLight light : lights) {
      // strip the offline prefix from the light name
      if(light.getLightName().contains("OFF-")) {

        light.setLightName(light.getLightName().substring(5));

      }

      // A light with no linked replacement keeps its own entry, room and bridge.
      if(light.getReplacementLight() == null) {
        String bridgeMac = light.getBridgeMac();
        List<ProfileLight> profileLights;
        if (lightMap.containsKey(bridgeMac)) {
          profileLights = lightMap.get(bridgeMac);
        } else {
          profileLights = new ArrayList<>();
          lightMap.put(bridgeMac, profileLights);
        }

        profile.addLightToRoom(light.getRoomIdentifier(), light.getIdAndBridgeMac());
        profileLights.add(light);
      } else {
        LmfHueProfComLight replacementLight = light.getReplacementLight();
        ProfCommLight commLight = replacementLight.profCommLight;
        // The replacement entry takes name, fixture and illumination type from the copied
        // commissioning data, and bridge MAC and bulb id from the physical bulb.
        ProfileLight profileLight = new ProfileLight(commLight.illuminationType, commLight.fixtureType, commLight.name);
        profileLight.setBridgeMac(light.getReplacementLight().getBridgeMacAddress());
        profileLight.setIdentifier(light.getReplacementLight().getBulbIdentifier());
        profileLight.setType("PhilipsHueLight");

        // A type string containing "color" in any case, such as "Extended color light", gets
        // hue/saturation mode; any other type gets colour temperature, and the light type is then
        // derived from that mode.
        if (replacementLight.getLightTypeAsString().toLowerCase().contains("color")) {
          profileLight.setColormode("hs");
        } else {
          profileLight.setColormode("ct");
        }

        profileLight.setLightTypeFromColorMode();
        profileLight.setRoom(commLight.getRoomId());


        // Registered under the room id copied from the replaced light, so the bulb takes that
        // light's place in the same room.
        profile.addLightToRoom(commLight.getRoomId(), profileLight.getIdAndBridgeMac());
        String bridgeMac = profileLight.getBridgeMac();
        List<ProfileLight> profileLights;
        if (lightMap.containsKey(bridgeMac)) {
          profileLights = lightMap.get(bridgeMac);
        } else {
          profileLights = new ArrayList<>();
          lightMap.put(bridgeMac, profileLights);
        }


        // Default settings that pointed at the old light's key are re-keyed to the new light.
        copyDefaultSettings(profile, light, profileLight);

        profileLights.add(profileLight);
      }
    }

    //add to bridge
    List<ProfileBridge> bridges = profile.getProfileBridges().getPairedBridges();
    // A paired bridge whose MAC matches a group, ignoring case, has its light list replaced by
    // that group; bridges with no group keep their lights, and groups with no matching bridge are
    // dropped.
    for (Map.Entry<String, List<ProfileLight>> e : lightMap.entrySet()) {
      for(ProfileBridge bridge : bridges) {
        if(bridge.getMac().equalsIgnoreCase(e.getKey())) {
          bridge.setLights(e.getValue());
        }
      }
    }

    // Called on the worker thread; onProfileChosen posts its UI work itself.
    onProfileChosen(profile);
  }

  /**
   * Rebuilds every default-settings list with copies, replacing any entity id equal to the old
   * light's id@mac key with the new light's key. A null or empty map leaves the profile untouched,
   * and a null or empty list becomes an empty list under the same key.
   */
  private void copyDefaultSettings(Profile profile, ProfileLight oldLight, ProfileLight newLight) {
    /** Map receiving the copied settings. */
    HashMap<String, ArrayList<DefaultConfigState>> map = new HashMap<>();
    HashMap<String, ArrayList<DefaultConfigState>> oldMap = profile.getDefaultSettings();
//    if it's null or empty, don't do anything.
    if(oldMap != null && oldMap.size() > 0) {
      for(Map.Entry<String, ArrayList<DefaultConfigState>> configStateEntry : oldMap.entrySet()) {

        ArrayList<DefaultConfigState> foundStates = new ArrayList<>();
        ArrayList<DefaultConfigState> oldStates = configStateEntry.getValue();

        if(oldStates != null && oldStates.size() > 0) {
          for (DefaultConfigState state : oldStates) {

            if (state.getEntityId().equalsIgnoreCase(oldLight.getIdAndBridgeMac())) {
              DefaultConfigState newState = new DefaultConfigState(newLight.getIdAndBridgeMac(), state.getAttributedColorConfig(), state.getBrightness(), state.getCT());
              foundStates.add(newState);
            } else {
              DefaultConfigState newState = new DefaultConfigState(state.getEntityId(), state.getAttributedColorConfig(), state.getBrightness(), state.getCT());
              foundStates.add(newState);
            }

          }
        }
        map.put(configStateEntry.getKey(), foundStates);
      }
      profile.setDefaultColorSettings(map);
    }
  }

  /**
   * Reads the bundled asset as UTF-8 text and returns null when it cannot be opened or read.
   */
  String readExploreProfileJson() {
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

  @Override
  public void onProfileChosen(Profile profile) {
    // Dismissal runs even when the activity is gone, before the early return.
    dismissProgressDialog();
    if(getActivity() == null) {
      return;
    }
    ((HotelActivity)getActivity()).unlockDrawer();
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The drawer offset restarts at 0 and the loading screen shows the new connection.
        HotelActivity.drawerOffset = 0;
        ((HotelActivity)getActivity()).showLoadingFragment(true);
        // Connecting after the loading screen is up keeps its 2 s gate from dropping an early connect.
        LmfSDK.getInstance().localConnectFirstTime(profile);
      }
    });
  }

  /**
   * Room light ids are matched against id + "@" + lowercased bridge MAC, ignoring case; id "5" on
   * bridge "AA:BB" gives "5@aa:bb". Only bridges typed PhilipsHueBridge are searched. An id listed
   * in two rooms adds its light twice, and ids with no matching bridge light add nothing.
   */
  private void preselectLights(ArrayList<ProfileLight> selectedLights) {
    Profile profile = LmfSDK.getInstance().getActiveProfile();
    if (profile == null) {
      return;
    }


    //  Collect light ids from all rooms except the all lights room
    ArrayList<String> lightIdsFromRooms = new ArrayList<>();
    ArrayList<ProfileRoom> rooms = LmfRoomManager.getInstance().getRooms();
    if (rooms == null) {
      return;
    }

    for (ProfileRoom room : rooms) {
      if (!room.getRoomIdentifier().equalsIgnoreCase(Profile.ALL_ROOM_ID)) {
        if (room.lights != null) {
          lightIdsFromRooms.addAll(room.lights);
        }
      }
    }

    List<ProfileBridge> bridges = profile.getProfileBridges().getPairedBridges();
    ArrayList<ProfileLight> lightsFromBridges = new ArrayList<>();

    for (ProfileBridge bridge : bridges) {
      if (!bridge.getType().equalsIgnoreCase("PhilipsHueBridge")) {
        continue;
      }
      lightsFromBridges.addAll(bridge.getLights());
    }


    for (String identifier : lightIdsFromRooms) {

      // Check if the identifier is in the LmfLightManager
      if (LmfLightManager.getInstance().getLightByIdentifier(identifier) != null) {
        for (ProfileLight bridgeLight : lightsFromBridges) {
          if ((bridgeLight.identifier + "@" + bridgeLight.getBridgeMac().toLowerCase()).equalsIgnoreCase(identifier)) {
            int lightIdx = lightsFromBridges.indexOf(bridgeLight);
            if (lightIdx >= 0) {
              selectedLights.add(lightsFromBridges.get(lightIdx));
            }
            break;
          }
        }
      } else {
        // The light is not known to the light manager
        for (ProfileLight bridgeLight : lightsFromBridges) {
          if ((bridgeLight.identifier + "@" + bridgeLight.getBridgeMac().toLowerCase()).equalsIgnoreCase(identifier)) {
            int lightIdx = lightsFromBridges.indexOf(bridgeLight);
            if (lightIdx >= 0) {
              // mark the bulb with flag for disconnected
              bridgeLight.setOffline(true);
              selectedLights.add(bridgeLight);
            }
            break;
          }
        }
      }
    }
  }
}
