/*
 * Shows the room's physical lights in a grid so the user can pick the bulb that takes over from
 * the light chosen on the previous replace screen. A tap selects a tile and brightens the next
 * button, and a long press toggles that light through the adapter. Next marks the shared
 * commissioning model as skipped. A worker thread then copies the chosen light's room, name,
 * fixture and illumination type onto the matching physical light and links it as the replacement.
 * A dialog then offers to replace another light or finish. Both answers open ReplaceBulbsFragment,
 * and Finish also marks the model cancelled.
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
import com.teltabex.sdk.lib.model.phHue.LmfHueProfComLight;
import com.evtetia.lib.Profile;
import com.evtetia.lib.ProfileLight;

import app.logging.Log2;
import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.adapters.PhysicalLightAdapter2;
import jalvevan.teltabex.com.lumifihotel.fragments.ScreenContract;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.ProfileCreator;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.callbacks.ProfileChooserListener;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.CommissioningState;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.ProfCommLight;
import jalvevan.teltabex.com.lumifihotel.tools.HueBridgeEntry;

import java.util.ArrayList;

public class PhysicalReplaceBulbsFragment extends Fragment implements ScreenContract, ProfileChooserListener {
  GridView lightsGrid;
  TextView confirmButton;
  View backButton;
  TextView nextButton;
  ProgressDialog progressDialog;

  /**
   * Shared through the activity with ReplaceBulbsFragment: that screen stores the light being
   * replaced here, and this one sets the skipped and cancelled flags that screen reads.
   */
  CommissioningState model;
  ArrayList<HueBridgeEntry> items;

  PhysicalLightAdapter2 adapter;
  ProfileCreator presenter;

  boolean fromBridgesScreen = false;
  boolean addLightsFragment = false;
  ArrayList<ProfileLight> lights = new ArrayList<>();


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ((HotelActivity)getActivity()).setCurrentFragment(this);
    // This screen registers as the activity's current fragment, and onProfileChosen ignores every
    // callback.
    presenter = new ProfileCreator(this);
    // Arguments are optional; when absent or missing a key, both flags stay false.
    if (getArguments() != null) {
      fromBridgesScreen = getArguments().getBoolean("from_bridges_screen", false);
      addLightsFragment = getArguments().getBoolean("ADD_LIGHTS_FRAGMENT", false);
    }

  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.commission__replace_bulbs_screen_physic, null);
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
    return "PHYS2";
  }

  @Override
  public void openNextScreen() {
    // Leads to the same ReplaceBulbsFragment the back button opens.
    openLightSelection(true);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ((HotelActivity)getActivity()).drawerLayout.closeDrawer(Gravity.LEFT);
    setupGrid();
  }

  private void setupGrid() {
    // Runs from onViewCreated, after onCreateView has bound the views this method wires up.
    model = ((HotelActivity) getActivity()).getCommissioningModel();
    items = model.getRoomItems();


    // Adapter positions index the list returned by gatherLights over the room's bridge entries,
    // and the next button later reads the light at the selected position.
    adapter = new PhysicalLightAdapter2(getActivity(), presenter.gatherLights(items));
    lightsGrid.setAdapter(adapter);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openLightSelection(true);
      }
    });

    lightsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.setSelectedIndex(position);
        nextButton.setTextColor(getResources().getColor(R.color.white_text));
      }
    });

    lightsGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.toggleLight(position);
        return true;
      }
    });

    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // A negative index means no tile has been tapped yet, so only the toast is shown.
        if(adapter.getSelectedIndex() < 0) {
          Toast.makeText(getActivity(), "Select the light that is to be replaced!", Toast.LENGTH_SHORT).show();
        } else {
          // Set on the UI thread before the worker starts, so ReplaceBulbsFragment sees it as soon
          // as it is shown, whatever the worker finds.
          model.setSkipped(true);
          replaceSelectedLight();
        }
      }
    });
  }

  private void replaceSelectedLight() {
    // Shown before the thread starts and dismissed at the end of its run.
    showProgress("Replacing. Please wait...");
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        ProfileLight selectedLight = model.getSelectedLight();
        LmfHueProfComLight newLight = (LmfHueProfComLight) adapter.getItem(adapter.getSelectedIndex());


        // Matching runs on a fresh gatherLights result by identifier, ignoring case, and stops at
        // the first hit; with no hit nothing is linked, yet the success dialog below still
        // appears.
        for (LmfHueProfComLight challenger : presenter.gatherLights(items)) {

          if (challenger.getIdentifier().equalsIgnoreCase(newLight.getIdentifier())) {
            // Creates the commissioning record when the light has none, so the copies below have a
            // target.
            if (challenger.profCommLight == null) {
              challenger.profCommLight = new ProfCommLight();
            }
            challenger.profCommLight.roomId = selectedLight.getRoomIdentifier();
            challenger.profCommLight.setName(selectedLight.getLightName());
            challenger.profCommLight.setFixtureType(selectedLight.getFixtureName());
            challenger.profCommLight.setIlluminationType(selectedLight.illuminationType);
            // ReplaceBulbsFragment.buildProfile later reads this link and builds the new profile
            // entry from these copied fields.
            challenger.setConfigured(true);
            selectedLight.setReplacementLight(challenger);
            break;
          }
        }
        if (getActivity() != null) {
          showReplacedDialog();
        }
        // Both the dialog and this dismissal post to the UI thread, so the dialog is queued first.
        dismissProgress();

      }
    });
    thread.start();
  }

  private void showReplacedDialog() {
    if(getActivity() != null) {
      // Called from the worker thread, so the dialog is built on the UI thread.
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          new AlertDialog.Builder(getActivity())
                  .setMessage("The light has been successfully replaced. Do you want to replace another light or finish?")
                  .setPositiveButton("Replace", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                      dialog.dismiss();
                      openLightSelection(false);
                    }
                  }).setNegativeButton("Finish", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // Together with skipped, this makes ReplaceBulbsFragment press its confirm button on
              // arrival, which starts the profile rebuild.
              model.setCancelled(true);
              dialog.dismiss();
              openLightSelection(false);
            }
          }).show();
        }
      });
    }


  }

  /**
   * True goes back to light selection and false moves forward to it. Both pass the add-lights flag,
   * so a rebuild there modifies the active profile.
   */
  private void openLightSelection(boolean addFragment) {

    ReplaceBulbsFragment fragment = new ReplaceBulbsFragment();
    Bundle args = new Bundle();
    // Both flags are always true, so the next screen rebuilds the active profile instead of
    // loading the bundled JSON.
    args.putBoolean("from_bridges_screen", true);
    args.putBoolean("ADD_LIGHTS_FRAGMENT", true);
    fragment.setArguments(args);

    if(addFragment) {
      ((HotelActivity)getActivity()).showBackFragment(fragment);
    } else {
      ((HotelActivity)getActivity()).showFragment(fragment);
    }
  }

  private void showProgress(final String message) {
    if(getActivity() == null) {
      return;
    }
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // A dialog already showing is reused and only its message changes.
        if (progressDialog == null || !progressDialog.isShowing()) {
          progressDialog = ProgressDialog.show(getActivity(), "", message);
        } else {
          progressDialog.setMessage(message);
        }

      }
    });
  }

  private void dismissProgress() {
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
      // With no activity attached, dismissal is tried on the calling thread, and any exception is
      // only logged.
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

  @Override
  public void onProfileChosen(Profile profile) {
  }

}
