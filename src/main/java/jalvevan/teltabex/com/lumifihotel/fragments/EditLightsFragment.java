/*
 * Lets the user tune how a room's lights look in the active mood: a slider sets one brightness for
 * them, one pager shows the lights and another switches rooms. onCreate must run first, because it
 * loads the active profile, the mood at the room's active index and, through syncLights, the
 * lights and sdkLights lists that onCreateView and every button handler later filter again. Slider
 * moves reach the lights through applyBrightness and mark the screen changed. Save and reset write
 * or drop per-light settings on worker threads, spread the mood to related rooms, store the
 * profile and then click close. Delete, add and replace branch off to other flows.
 */
package jalvevan.teltabex.com.lumifihotel.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.managers.LmfBridgeManager;
import com.teltabex.sdk.lib.managers.LmfConfigManager;
import com.teltabex.sdk.lib.managers.LmfCustomSettingsManager;
import com.teltabex.sdk.lib.managers.LmfDefaultColorsManager;
import com.teltabex.sdk.lib.managers.LmfLightManager;
import com.teltabex.sdk.lib.managers.LmfPermissionsManager;
import com.teltabex.sdk.lib.managers.LmfProfileManager;
import com.teltabex.sdk.lib.managers.LmfRoomManager;
import com.teltabex.sdk.lib.model.config.ConfigLightState;
import com.teltabex.sdk.lib.model.config.ConfigMood;
import com.teltabex.sdk.lib.model.lmf.LmfColor;
import com.teltabex.sdk.lib.model.lmf.LmfLight;
import com.teltabex.sdk.lib.model.lmf.LmfLightState;
import com.teltabex.sdk.lib.utils.LmfUtils;
import com.evtetia.lib.CustomColorConfig;
import com.evtetia.lib.CustomConfigState;
import com.evtetia.lib.DefaultConfigState;
import com.evtetia.lib.Profile;
import com.evtetia.lib.ProfileBridge;
import com.evtetia.lib.ProfileLight;
import com.evtetia.lib.ProfileRoom;

import app.logging.Log2;
import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.adapters.EditLightsPagerAdapter;
import jalvevan.teltabex.com.lumifihotel.adapters.RoomPagerAdapter;
import jalvevan.teltabex.com.lumifihotel.fragments.findlights.BridgeSelectionFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.replacebulbs.ReplaceLightsFragment;
import jalvevan.teltabex.com.lumifihotel.model.ServerCallBridge;
import jalvevan.teltabex.com.lumifihotel.model.ServerCallLight;
import jalvevan.teltabex.com.lumifihotel.view.PageIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the screen contract. openNextScreen reuses the close button, the screen is not full
 * screen and keeps navigation visible, and getFragmentTag returns a fixed tag.
 */
public class EditLightsFragment extends Fragment implements ScreenContract {

    /**
     * Pager of light thumbnails. Its adapter is replaced on every room change, and each page
     * selection moves pageIndicator to the same position.
     */
    ViewPager lightsPager;

    PageIndicatorView pageIndicator;

    /**
     * ArrayList to store lights from profile
     */
    ArrayList<ProfileLight> lights = new ArrayList<>();
    /**
     * ArrayList to store rooms from profile
     */
    ArrayList<ProfileRoom> rooms = new ArrayList<>();

    /**
     * ArrayList to store the lights related to particular room having room object
     */
    ArrayList<ProfileLight> selectedLights = new ArrayList<>();
    /**
     * ArrayList to store list of ids of light
     */
    ArrayList<String> lightIds = new ArrayList<>();
    /**
     * HashMap of the rooms of the active profile
     */
    HashMap<String, ProfileRoom> roomMap = new HashMap<>();
    /**
     * ArrayList to store list of sdkLights.
     */
    ArrayList<LmfLight> sdkLights = new ArrayList<>();
    /**
     * Instance of Profile
     */
    Profile profile;

    /**
     * Set by applyBrightness as soon as any light gets a new brightness. While it is still false,
     * the save button skips all persisting and only closes the screen.
     */
    boolean changed = false;
    EditLightsPagerAdapter lightsAdapter;
    SeekBar roomSeekBar;
    ViewPager roomPager;
    /**
     * Set when a save or reset finishes while the fragment is paused. onResume clears it and
     * performs the close at that point, so the worker thread never closes a paused screen.
     */
    boolean pendingClose = false;
    boolean paused = false;
    /**
     * Index of the room's active mood, read in onCreate and refreshed in onResume. A negative
     * value is handled as the off state: brightness, edit and reset do nothing, save shows the
     * off-state warning, and the slider ignores touches.
     */
    int moodIndex = 0;
    View backIndicator;
    View forwardIndicator;
    /**
     * Created on the UI thread inside the save and reset clicks, so the worker threads can post
     * the closing step back to that thread.
     */
    Handler handler;
    /**
     * Room being edited. It comes from the "selected_room" argument or, failing that, the single
     * profile room, and is then replaced by whichever room the room pager selects.
     */
    ProfileRoom room;
    LinearLayout closeButton;
    LinearLayout editButton;
    HotelActivity activity;
    Context context;
    TextView exclamationView;
    ViewSwitcher deleteSwitcher;
    /** An instance of ConfigMood */
    ConfigMood mood;
    private ProgressDialog progressDialog;
    private RelativeLayout actionBar;

    /**
     * Mean starting brightness of all profile lights, on the 0–255 scale the slider uses. It is
     * computed in onCreateView.
     */
    float averageBrightness;
    /**
     * Slider listener. Every progress step is forwarded at once to the activity's dimming method,
     * while the per-light colour and brightness work in applyBrightness runs only once, when the
     * finger is lifted.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            if (selectedLights == null) {
                return;
            }

            ((HotelActivity) getActivity()).dimCrestronLights(i);

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        // Lifting the finger applies the final value to every light in one pass, rather than once
        // per intermediate step.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            applyBrightness(seekBar);
        }
    };

    @Override
    public void openNextScreen() {
        // Save, reset and a deferred close in onResume also end by clicking close, so leaving
        // through openNextScreen follows the same path to the mood switcher.
        closeButton.performClick();
    }

    /**
     * Applies the slider value to every light of the current room. Each light's base colour comes
     * from the first source that has one: its custom setting for this mood, then its default
     * setting, then the mood's config for its fixture and illumination type. The colour gets the
     * slider value as brightness and becomes the live light's state. Outside explore mode it is
     * also sent through the SDK.
     */
    public void applyBrightness(SeekBar bar) {
        if (moodIndex < 0) {
            return;
        }

        int progress = bar.getProgress();

        // When selectedLights is empty, every profile light is adjusted instead.
        ArrayList<ProfileLight> lightGroup = (selectedLights != null && selectedLights.size() >= 1) ? selectedLights : lights;
        for (ProfileLight profileLight : lightGroup) {

            // The settings lookups below use the bridge MAC exactly as stored in the profile,
            // while the live-light lookup further down lowercases it.
            String lightId = profileLight.identifier + "@" + profileLight.bridgeMac;

            CustomConfigState configState = LmfCustomSettingsManager.getInstance().getConfigStateForLight(mood.getTitle(), lightId);

            int r = 0;
            int g = 0;
            int b = 0;
            if (configState == null) {
                DefaultConfigState defaultConfigState = LmfDefaultColorsManager.getInstance().getConfigStateForLight(mood.getTitle(), lightId);
                if (defaultConfigState != null) {
                    r = (int) defaultConfigState.getAttributedColorConfig().getRed();
                    g = (int) defaultConfigState.getAttributedColorConfig().getGreen();
                    b = (int) defaultConfigState.getAttributedColorConfig().getBlue();
                } else {
                    // This last fallback reads the mood from the config manager's list by
                    // moodIndex, which the guard at the top keeps non-negative.
                    ConfigMood configMood = LmfConfigManager.getInstance().getMoods().get(moodIndex);
                    ConfigLightState configLightState = configMood.getLightConfig(profileLight.fixtureType, profileLight.illuminationType);
                    r = configLightState.r;
                    g = configLightState.g;
                    b = configLightState.b;
                }
            } else {
                r = (int) configState.getAttributedColorConfig().getRed();
                g = (int) configState.getAttributedColorConfig().getGreen();
                b = (int) configState.getAttributedColorConfig().getBlue();
            }
            LmfColor finalColor = new LmfColor(r, g, b);
            // For example, slider 128 with a base colour of (255, 120, 0) gives that colour at
            // brightness 128. Slider 0 gives the same colour, but the state below is marked off.
            finalColor.setBrightness(progress);
            this.changed = true;
            LmfLight light = LmfLightManager.getInstance().getLightByIdentifier(profileLight.identifier + "@" + profileLight.getBridgeMac().toLowerCase());
            if (light != null) {

                // Progress 0 stores the light state as off, and any other value stores it as on,
                // in both cases with the same colour object.
                if (progress == 0) {
                    light.setLightState(new LmfLightState(finalColor, false));
                } else {
                    light.setLightState(new LmfLightState(finalColor, true));
                }
                // In explore mode only the local light state changes, and nothing is sent through
                // the SDK.
                if (light != null && !profile.isExplore_mode()) {
                    LmfSDK.getInstance().setBrightness(light, finalColor);
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. The sizes below are set from HotelActivity.screenHeight
        // rather than taken from the layout.
        View v = inflater.inflate(R.layout.edit_lights_layout, null);
        //Set the height for the actionbar as per the ratio
        actionBar = (RelativeLayout) v.findViewById(R.id.actionbar);
        // The action bar takes 7.75% of screen height. For example, 1920 px gives 148.8, truncated
        // to 148.
        actionBar.getLayoutParams().height = (int) (HotelActivity.screenHeight * 0.0775f);
        actionBar.requestLayout();

        this.roomSeekBar = (SeekBar) v.findViewById(R.id.seek_room);
        ImageView logo = (ImageView) v.findViewById(R.id.logo_image);
        // The logo keeps its layout image unless the activity holds a bitmap.
        if (HotelActivity.logoBitmap != null) {

            logo.setImageBitmap(HotelActivity.logoBitmap);
        }

        pageIndicator = (PageIndicatorView) v.findViewById(R.id.pageIndicator);
        // The application context is kept for the save and reset threads, which pass it to
        // saveMood and storeProfile after the fragment may have left the screen.
        context = getActivity().getApplicationContext();

        activity = ((HotelActivity) getActivity());
        // Sums each light's brightness, scaled from 0–1 to 0–255, with the same precedence as
        // applyBrightness, except that the fixture config here comes from the fragment's mood
        // field. Example: two lights at 0.5 and 1.0 give 127.5 + 255 = 382.5. Divided by 2 that is
        // 191.25, and the slider starts at 191.
        float averageBrightness = 0f;
        for (ProfileLight p : lights) {
            String lightId = p.identifier + "@" + p.getBridgeMac().toLowerCase();
            CustomConfigState configState = LmfCustomSettingsManager.getInstance().getConfigStateForLight(mood.getTitle(), lightId);
            DefaultConfigState defaultConfigState = LmfDefaultColorsManager.getInstance().getConfigStateForLight(mood.getTitle(), lightId);
            if (configState != null) {
                averageBrightness += configState.getBrightness() * 255;
            } else {
                if (defaultConfigState == null) {
                    ConfigLightState configLightState = mood.getLightConfig(p.fixtureType, p.illuminationType);
                    averageBrightness += configLightState.brightness * 255;
                } else {
                    averageBrightness += defaultConfigState.getBrightness() * 255;
                }
            }

        }
        // With no lights this is 0 divided by 0, which gives NaN in float arithmetic. The int cast
        // below turns NaN into 0.
        averageBrightness /= lights.size();
        this.averageBrightness = averageBrightness;
        // Progress is set before the listener is attached. The initial value therefore neither
        // reaches dimCrestronLights nor re-applies brightness to the lights.
        roomSeekBar.setProgress((int) averageBrightness);
        roomSeekBar.setOnSeekBarChangeListener(seekListener);

        lightsPager = (ViewPager) v.findViewById(R.id.lights_pager);
        // Keeps the page dots in step with the light pager. The other two callbacks are not used.
        lightsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                pageIndicator.setActivePage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        /* 
        * Getting the bottom component of the screen and setting layout parameters
        */

        LinearLayout outerLl = (LinearLayout) v.findViewById(R.id.bottom_menu_wrapper);
        // The bottom menu is 5.8% of screen height, with a sixth of that as top padding and 1/6.8
        // as bottom padding. For 1920 px that is 111 px tall, with 18 px above and 16 px below.
        int bottomMenuHeight = (int) (HotelActivity.screenHeight * 0.058f);
        outerLl.getLayoutParams().height = bottomMenuHeight;
        outerLl.setPadding(0, (int) (((float) bottomMenuHeight) / 6f), 0, (int) (((float) bottomMenuHeight) / 6.8f));

        editButton =(LinearLayout) v.findViewById(R.id.edit_button_rl);

        editButton.setVisibility(View.VISIBLE);
        // Opens the group control screen for the room's lights, chosen by which live light types
        // sdkLights holds. Without white (dimmable) lights, a single type opens directly and a mix
        // of colour and tunable white asks first. With white lights only, the screen opens in
        // dimmable mode; white mixed with others asks, offering a dimmable option. If sdkLights
        // has none of the three types, a tap does nothing.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While the light pager is in delete mode, editing is blocked. Save and reset
                // check the same flag.
                if (lightsAdapter != null) {
                    if (lightsAdapter.isEditMode()) {
                        return;
                    }

                }

                if (moodIndex < 0) {
                    return;
                }

                ArrayList<LmfLight> colorLights = new ArrayList<>();
                ArrayList<LmfLight> tuneableWhiteLights = new ArrayList<>();
                ArrayList<LmfLight> dimmableLights = new ArrayList<>();


                // sdkLights holds the live lights of the current room. syncLights fills it in
                // onCreate, onCreateView keeps the opened room's lights, and a room change refills it. Light types other than these three are
                // ignored.
                for (LmfLight sdkLight : sdkLights) {
                    if (sdkLight.getLightType().equals(LmfLight.LightType.COLOR)) {
                        colorLights.add(sdkLight);
                    } else if (sdkLight.getLightType().equals(LmfLight.LightType.TUNABLE_WHITE)) {
                        tuneableWhiteLights.add(sdkLight);
                    } else if (sdkLight.getLightType().equals(LmfLight.LightType.WHITE)) {
                        dimmableLights.add(sdkLight);
                    }
                }




                // Example: two colour lights, one tunable white light and no white ones lead to
                // the dialog below with colour, white and all options, and the dim option hidden.
                if (dimmableLights.size() == 0) {

                    if (colorLights.size() > 0 && tuneableWhiteLights.size() > 0) {
                        // A one-element array lets the anonymous listeners share and set one flag.
                        // The first button tapped wins, and later taps before the dialog closes
                        // are ignored, so only one control screen is pushed.
                        final boolean[] handled = {false};
                        LinearLayout alertDialogView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.edit_buttons_layout, null);
                        // The dialog is built and shown in one chain. Its buttons come from a
                        // custom layout and are wired after it is already on screen.
                        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle("Choose light to edit")
                                .setMessage("We found that this group has different light types. Please select the light type that you would like to edit")
                                .setView(alertDialogView).setIcon(android.R.drawable.ic_dialog_alert).show();

                        Button colorsButton = (Button) alertDialogView.findViewById(R.id.colors_button);
                        colorsButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (handled[0]) return;
                                handled[0] = true;
                                ControlGroupFragment controlGroupFragment = new ControlGroupFragment();
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("selected_room", room);
                                // These arguments are read by ControlGroupFragment: the room,
                                // whether to edit colour lights, and whether to apply to all
                                // lights. The "dimmable" flag is added only where white lights
                                // take part.
                                bundle.putBoolean("colored_lights", true);

                                bundle.putBoolean("all_lights", false);

                                controlGroupFragment.setArguments(bundle);
                                ((HotelActivity) getActivity()).showFragment(controlGroupFragment);
                                alertDialog.dismiss();
                            }
                        });

                        Button whiteButton = (Button) alertDialogView.findViewById(R.id.white_button);
                        whiteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (handled[0]) return;
                                handled[0] = true;
                                ControlGroupFragment controlGroupFragment = new ControlGroupFragment();
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("selected_room", room);
                                bundle.putBoolean("colored_lights", false);

                                bundle.putBoolean("all_lights", false);

                                controlGroupFragment.setArguments(bundle);

                                ((HotelActivity) getActivity()).showFragment(controlGroupFragment);
                                alertDialog.dismiss();
                            }
                        });

                        Button dimButton = (Button) alertDialogView.findViewById(R.id.dim_button);
                        // With no white lights in the room, the dimmable choice has nothing to act
                        // on, so it is removed.
                        dimButton.setVisibility(View.GONE);


                        Button allButton = (Button) alertDialogView.findViewById(R.id.all_button);
                        allButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (handled[0]) return;
                                handled[0] = true;
                                ControlGroupFragment controlGroupFragment = new ControlGroupFragment();
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("selected_room", room);
                                bundle.putBoolean("colored_lights", false);
                                bundle.putBoolean("all_lights", true);
                                controlGroupFragment.setArguments(bundle);

                                ((HotelActivity) getActivity()).showFragment(controlGroupFragment);
                                alertDialog.dismiss();
                            }
                        });
                    } else if (colorLights.size() > 0) {
                        // Only one type is present, so no choice is needed. These bundles leave
                        // "all_lights" unset.
                        ControlGroupFragment controlGroupFragment = new ControlGroupFragment();
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("selected_room", room);
                        bundle.putBoolean("colored_lights", true);
                        controlGroupFragment.setArguments(bundle);
                        ((HotelActivity) getActivity()).showFragment(controlGroupFragment);
                    } else if (tuneableWhiteLights.size() > 0) {
                        ControlGroupFragment controlGroupFragment = new ControlGroupFragment();
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("selected_room", room);
                        bundle.putBoolean("colored_lights", false);
                        controlGroupFragment.setArguments(bundle);
                        ((HotelActivity) getActivity()).showFragment(controlGroupFragment);
                    }
                } else {
                    // The room has only white lights, so it opens straight in dimmable mode
                    // without a dialog.
                    if (colorLights.size() <= 0 &&
                            tuneableWhiteLights.size() <= 0) {
                        ControlGroupFragment controlGroupFragment = new ControlGroupFragment();
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("selected_room", room);
                        bundle.putBoolean("colored_lights", false);
                        bundle.putBoolean("dimmable", true);
                        controlGroupFragment.setArguments(bundle);
                        ((HotelActivity) getActivity()).showFragment(controlGroupFragment);
                        return;
                    }
                    final boolean[] handled = {false};
                    LinearLayout alertDialogView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.edit_buttons_layout, null);
                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle("Choose light to edit")
                            .setMessage("We found that this group has different light types. Please select the light type that you would like to edit")
                            .setView(alertDialogView).setIcon(android.R.drawable.ic_dialog_alert).show();

                    Button colorsButton = (Button) alertDialogView.findViewById(R.id.colors_button);
                    // Buttons for types the room lacks are hidden rather than left without a
                    // listener.
                    if (colorLights.size() > 0) {
                        colorsButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (handled[0]) return;
                                handled[0] = true;
                                ControlGroupFragment controlGroupFragment = new ControlGroupFragment();
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("selected_room", room);
                                bundle.putBoolean("colored_lights", true);
                                bundle.putBoolean("all_lights", false);
                                controlGroupFragment.setArguments(bundle);

                                ((HotelActivity) getActivity()).showFragment(controlGroupFragment);
                                alertDialog.dismiss();
                            }
                        });
                    }
                    else{
                        colorsButton.setVisibility(View.GONE);
                    }

                    Button whiteButton = (Button) alertDialogView.findViewById(R.id.white_button);
                    if(tuneableWhiteLights.size() >0) {
                        whiteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (handled[0]) return;
                                handled[0] = true;
                                ControlGroupFragment controlGroupFragment = new ControlGroupFragment();
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("selected_room", room);
                                bundle.putBoolean("colored_lights", false);
                                bundle.putBoolean("all_lights", false);
                                controlGroupFragment.setArguments(bundle);

                                ((HotelActivity) getActivity()).showFragment(controlGroupFragment);
                                alertDialog.dismiss();
                            }
                        });
                    }
                    else{
                        whiteButton.setVisibility(View.GONE);
                    }

                    Button dimButton = (Button) alertDialogView.findViewById(R.id.dim_button);
                    // The dim option is made visible here, unlike in the colour-and-white dialog
                    // above, which hides it.
                    dimButton.setVisibility(View.VISIBLE);
                    dimButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(handled[0]) return;
                            handled[0] = true;
                            ControlGroupFragment controlGroupFragment = new ControlGroupFragment();
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("selected_room", room);
                            bundle.putBoolean("dimmable", true);
                            bundle.putBoolean("colored_lights", false);

                            bundle.putBoolean("all_lights", false);

                            controlGroupFragment.setArguments(bundle);

                            ((HotelActivity) getActivity()).showFragment(controlGroupFragment);
                            alertDialog.dismiss();
                        }
                    });

                    Button allButton = (Button) alertDialogView.findViewById(R.id.all_button);
                    // In this dialog "all" combines all lights with the dimmable flag, and the
                    // label is changed to match.
                    allButton.setText("Match all lights with dimmable bulbs");
                    allButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(handled[0]) return;
                            handled[0] = true;
                            ControlGroupFragment controlGroupFragment = new ControlGroupFragment();
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("selected_room", room);
                            bundle.putBoolean("colored_lights", false);
                            bundle.putBoolean("all_lights", true);
                            bundle.putBoolean("dimmable",true);
                            controlGroupFragment.setArguments(bundle);

                            ((HotelActivity) getActivity()).showFragment(controlGroupFragment);
                            alertDialog.dismiss();
                        }
                    });
                }
            }
        });

        // The room list for the room pager comes from the room manager. The starting page below is
        // looked up in that same manager's list.
        rooms.addAll(LmfRoomManager.getInstance().getRooms());
        ArrayList<Integer> images = new ArrayList<>();
        ArrayList<Integer> allImages = new ArrayList<>();
        // One pass fills selectedLights and images for the current room, and allImages for every
        // light. Each image is the drawable named after the light's image name with "_grid"
        // appended. getIdentifier returns 0 when no such drawable exists.
        for (ProfileLight l : lights){
            if (l.getRoomIdentifier().equalsIgnoreCase(this.room.getRoomIdentifier())){
                selectedLights.add(l);
                int res = getResources().getIdentifier(l.getResourceImageName() + "_grid","drawable",getActivity().getApplicationContext().getPackageName());
                images.add(res);
            }
            int res = getResources().getIdentifier(l.getResourceImageName()+ "_grid","drawable",getActivity().getApplicationContext().getPackageName());
            allImages.add(res);
        }
        // For a real room, sdkLights is narrowed to that room's live lights. For the all-lights
        // room it keeps everything syncLights loaded, and the pager shows every light.
        if (this.room!=null && !this.room.getRoomIdentifier().equalsIgnoreCase(Profile.ALL_ROOM_ID)){
            sdkLights.clear();
            for (ProfileLight l : selectedLights) {
                LmfLight sdkLight = LmfLightManager.getInstance().getLightByIdentifier(
                        l.identifier + "@" + l.getBridgeMac().toLowerCase());
                if (sdkLight != null) {
                    sdkLights.add(sdkLight);
                }
            }
            lightsAdapter = new EditLightsPagerAdapter(this,selectedLights,images,this.room, pageIndicator);
            lightsPager.setAdapter(lightsAdapter);
        } else {
            lightsAdapter = new EditLightsPagerAdapter(this,lights,allImages,this.room, pageIndicator);
            lightsPager.setAdapter(lightsAdapter);
        }

        roomPager = (ViewPager) v.findViewById(R.id.editLightRoomPager);
        // Room pager adapter callback. Switching to another room, compared by name and ignoring
        // case, rebuilds selectedLights, sdkLights and the light pager for it, and carries the
        // current delete mode over to the new adapter.
        RoomPagerAdapter roomsPagerAdapter = new RoomPagerAdapter(getActivity(),rooms) {
            @Override
            public void onRoomSelected(ProfileRoom newRoom) {
                if (room.getRoomName().equalsIgnoreCase(newRoom.getRoomName()))
                    return;

                // A null room falls back to the single profile room.
                if (newRoom!=null)
                    room = newRoom;
                else {
                    room = LmfRoomManager.getInstance().getSingleProfileRoom();
                }

                ArrayList<ProfileLight> lights2 = new ArrayList<ProfileLight>();
                ArrayList<Integer> images2 = new ArrayList<Integer>();

                // sdkLights is emptied before the refill, so the edit button never sees live
                // lights of the previous room.
                sdkLights.clear();

                for (ProfileLight l : lights){
                    if (l.getRoomIdentifier().equalsIgnoreCase(room.getRoomIdentifier())){
                        lights2.add(l);
                        int res = getResources().getIdentifier(l.getResourceImageName() + "_grid","drawable",getActivity().getApplicationContext().getPackageName());
                        images2.add(res);
                        LmfLight sdkLight = LmfLightManager.getInstance().getLightByIdentifier(
                                l.identifier + "@" + l.getBridgeMac().toLowerCase());
                        if (sdkLight != null) {
                            sdkLights.add(sdkLight);
                        }
                    }
                }
                EditLightsFragment.this.selectedLights = lights2;
                boolean isEditable = false;
                if (lightsAdapter != null) {
                    isEditable = lightsAdapter.isEditMode();
                }
                // The all-lights room always shows the full lights list with allImages, rather
                // than its own filtered list.
                if (room.getRoomIdentifier().equalsIgnoreCase(Profile.ALL_ROOM_ID)){
                    lightsAdapter = new EditLightsPagerAdapter(EditLightsFragment.this,lights,allImages,room, pageIndicator);
                    lightsAdapter.setEditMode(isEditable);
                    lightsPager.setAdapter(lightsAdapter);
                } else {
                    lightsAdapter = new EditLightsPagerAdapter(EditLightsFragment.this,selectedLights,images2,room, pageIndicator);
                    lightsAdapter.setEditMode(isEditable);
                    lightsPager.setAdapter(lightsAdapter);
                }
            }

        };
        roomPager.setAdapter(roomsPagerAdapter);
        // The room pager height is 12% of screen height, for example 230 px for 1920 px.
        roomPager.getLayoutParams().height = (int)((float)HotelActivity.screenHeight * 12f / 100f);
        roomPager.setCurrentItem(LmfRoomManager.getInstance().getRooms().indexOf(room));
        // Swiping to a page rebuilds the room view in the same way as onRoomSelected, except that
        // here the all-lights room matches every light. sdkLights then holds every live light and
        // selectedLights every profile light.
        roomPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                room = rooms.get(position);
                ArrayList<ProfileLight> lights2 = new ArrayList<ProfileLight>();
                ArrayList<Integer> images2 = new ArrayList<Integer>();

                sdkLights.clear();

                for (ProfileLight l : lights){
                    if (l.getRoomIdentifier().equalsIgnoreCase(room.getRoomIdentifier()) ||
                            room.getRoomIdentifier().equalsIgnoreCase(Profile.ALL_ROOM_ID)){
                        lights2.add(l);
                        int res = getResources().getIdentifier(l.getResourceImageName() + "_grid","drawable",getActivity().getApplicationContext().getPackageName());
                        images2.add(res);
                        LmfLight sdkLight = LmfLightManager.getInstance().getLightByIdentifier(
                                l.identifier + "@" + l.getBridgeMac().toLowerCase());
                        if (sdkLight != null) {
                            sdkLights.add(sdkLight);
                        }
                    }
                }
                // selectedLights now points at a new list. The old list and the old adapter are
                // dropped when the adapter is replaced below.
                selectedLights = lights2;
                boolean isEditable = false;
                if (lightsAdapter != null) {
                    isEditable = lightsAdapter.isEditMode();
                }
                if (room.getRoomIdentifier().equalsIgnoreCase(Profile.ALL_ROOM_ID)){
                    lightsAdapter = new EditLightsPagerAdapter(EditLightsFragment.this,lights,allImages,room, pageIndicator);
                    lightsAdapter.setEditMode(isEditable);
                    lightsPager.setAdapter(lightsAdapter);
                } else {
                    lightsAdapter = new EditLightsPagerAdapter(EditLightsFragment.this,selectedLights,images2,room, pageIndicator);
                    lightsAdapter.setEditMode(isEditable);
                    lightsPager.setAdapter(lightsAdapter);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        closeButton = (LinearLayout) v.findViewById(R.id.close_button_rl);
        // Leaves by showing a fresh mood switcher as back navigation. Save, reset, openNextScreen
        // and a deferred close in onResume all end here.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MoodSwitcherFragment moodSwitcherFragment = new MoodSwitcherFragment();
                ((HotelActivity) getActivity()).showBackFragment(moodSwitcherFragment);
            }
        });

        LinearLayout saveButton = (LinearLayout) v.findViewById(R.id.save_button_rl);
        // Save flow, with checks in this order: while moods are still connecting, a wait dialog is
        // shown; delete mode blocks; the off state warns; no change or explore mode only closes.
        // Otherwise a progress dialog appears and a worker thread builds a custom state for each
        // live light, stores them under the lowercased mood title, saves the mood for this room
        // and its related rooms, stores the profile and posts the close.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(((HotelActivity)getActivity()).isMoodsConnecting()){
                    ((HotelActivity)getActivity()).showInitWaitDialog();
                    return;
                }
                if (lightsAdapter != null) {
                    if (lightsAdapter.isEditMode()) {
                        return;
                    }

                }
                if (moodIndex < 0) {
                    showOffStateWarning();
                    return;
                }

                if (!changed || profile.isExplore_mode()) {
                    closeButton.performClick();
                    return;
                }

                handler = new Handler();
                progressDialog = ProgressDialog.show(getActivity(), "", "Saving...");
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<CustomConfigState> configStates = new ArrayList<CustomConfigState>();

                        // An empty sdkLights is refilled with every profile light that has a live
                        // light, so the save then covers the whole profile.
                        if (sdkLights.size() < 1) {
                            for (ProfileLight light : lights) {
                                LmfLight sdkLight = LmfLightManager.getInstance().getLightByIdentifier(
                                        light.identifier + "@" + light.getBridgeMac().toLowerCase());
                                if (sdkLight != null) {
                                    sdkLights.add(sdkLight);
                                }
                            }
                        }

                        // Converts the slider value back to 0–1, for example 191 to about 0.749.
                        // Every saved state gets this same brightness.
                        float brightness = roomSeekBar.getProgress() / 255f;
                        for (LmfLight sdkLight : sdkLights) {


                            // The key is built from the live light's own identifier and its bridge
                            // MAC as reported by the light, without lowercasing.
                            String lightId = sdkLight.getIdentifier() + "@" + sdkLight.getBridgeMacAddress();

                            CustomConfigState customLightState = LmfCustomSettingsManager.getInstance().getConfigStateForLight(mood.getTitle(), lightId);

                            LmfColor color;
                            // Without a custom state, the colour comes from the live light. This
                            // branch only updates the local state and makes no SDK call.
                            if (customLightState == null) {
                                int r = sdkLight.getLightState().getColor().getRed();
                                int g = sdkLight.getLightState().getColor().getGreen();
                                int b = sdkLight.getLightState().getColor().getBlue();
                                color = new LmfColor(r, g, b);

                                CustomColorConfig customColorConfig = new CustomColorConfig(r, g, b);
                                CustomConfigState configState = new CustomConfigState(sdkLight.getIdentifier(), customColorConfig, brightness, -1);
                                // ct is copied from the live light's colour in both branches, and
                                // setIsChanged marks each new state as modified.
                                configState.ct = sdkLight.getLightState().getColor().getCt();
                                configState.setIsChanged(true);
                                configStates.add(configState);

                                if (brightness == 0) {
                                    sdkLight.setLightState(new LmfLightState(color, false));

                                } else {
                                    sdkLight.setLightState(new LmfLightState(color, true));

                                }

                            } else {
                                // With a custom state, its colour is kept and sent to the light
                                // through the SDK, together with the on or off state that the new
                                // brightness gives.
                                int r = (int) customLightState.getAttributedColorConfig().getRed();
                                int g = (int) customLightState.getAttributedColorConfig().getGreen();
                                int b = (int) customLightState.getAttributedColorConfig().getBlue();

                                color = new LmfColor(r, g, b);

                                CustomColorConfig customColorConfig = new CustomColorConfig(r, g, b);

                                CustomConfigState configState = new CustomConfigState(sdkLight.getIdentifier(), customColorConfig, brightness, -1);
                                configState.ct = sdkLight.getLightState().getColor().getCt();
                                configState.setIsChanged(true);
                                configStates.add(configState);

                                if (brightness == 0) {
                                    sdkLight.setLightState(new LmfLightState(color, false));

                                } else {
                                    sdkLight.setLightState(new LmfLightState(color, true));
                                }

                                /*
                                * Setting the light with the brightness changed value
                                */
                                LmfSDK.getInstance().setLightState(sdkLight, color);

                            }
                        }


                        // All states are handed over in one call, keyed by the lowercased mood
                        // title, before the mood and profile are written.
                        LmfCustomSettingsManager.getInstance().addCustomConfigs(mood.getTitle().toLowerCase(), configStates);

                        // Saves the mood for the edited room. saveMoodToRooms then mirrors it to
                        // the related rooms before the profile is stored.
                        LmfBridgeManager.getInstance().saveMood(profile, mood, room, context);

                        saveMoodToRooms(mood);

                        try {
                            LmfProfileManager.getInstance().storeProfile(context, profile);
                        } catch (Exception e) {
                            Log2.error(e.toString());
                        }

                        // The extra sync runs only for profiles whose username contains one of two
                        // fixed markers. Its one-second sleeps run on the worker thread, so they
                        // only delay the close.
                        if (HotelActivity.profileUsername.contains("cp_crestron") ||
                                HotelActivity.profileUsername.contains("1hotelcp")) {
                            // control panel setups get an extra sync, with pauses around it
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                Log2.error(e.toString());
                            }
                            try {
                                activity.refreshCrestronProfile();
                            } catch (Exception e) {
                                Log2.error(e.toString());
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                Log2.error(e.toString());
                            }
                        }
                        // The close runs on the UI thread through the handler. If the fragment is
                        // paused at that moment, the close is deferred to onResume through
                        // pendingClose.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!paused) {
                                    closeButton.performClick();
                                } else {
                                    pendingClose = true;
                                }
                            }
                        });
                        progressDialog.dismiss();

                    }
                });
                thread.start();

            }

        });

        View resetButton = v.findViewById(R.id.reset_button_rl);
        // Reset flow. Its guards match save, except that the off state just returns and explore
        // mode is blocked. After the user confirms, a worker thread restores each light to its
        // default for the mood.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(((HotelActivity)getActivity()).isMoodsConnecting()){
                    ((HotelActivity)getActivity()).showInitWaitDialog();
                    return;
                }
                if (lightsAdapter != null) {
                    if (lightsAdapter.isEditMode()) {
                        return;
                    }

                }
                if (moodIndex < 0) {
                    return;
                }
                if (profile.isExplore_mode()) {
                    return;
                }
                new AlertDialog.Builder(getActivity())
                        .setTitle("Are you sure?")
                        .setMessage("Do you want to reset all your bulb settings?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // continue with reset
                                handler = new Handler();
                                progressDialog = ProgressDialog.show(getActivity(), "", "Resetting to defaults...");
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ArrayList<String> lightNames = new ArrayList<String>();
                                        // For the all-lights room the field itself now points at
                                        // the full list, so resetMoodInRooms below sees all lights
                                        // too.
                                        if (room.getRoomIdentifier().equalsIgnoreCase(Profile.ALL_ROOM_ID)) {
                                            selectedLights = lights;
                                        }
                                        // For each light: drop its custom settings, then push the
                                        // default state. That is the light's default setting if
                                        // one exists, otherwise the mood config for its fixture
                                        // and illumination type.
                                        for (ProfileLight light : selectedLights) {
                                            String lightId = light.identifier + "@" + light.getBridgeMac().toLowerCase();
                                            LmfLight lightLastState = LmfLightManager.getInstance().getLightByIdentifier(lightId);
                                            // The mood is read from the config manager's list by
                                            // moodIndex on each pass, while the room-level reset
                                            // below uses the fragment's mood field.
                                            ConfigMood currentMood = LmfConfigManager.getInstance().getMoods().get(moodIndex);

                                            if (lightLastState != null) {

                                                // drop the light's custom colour settings for this mood
                                                LmfCustomSettingsManager.getInstance().removeCustomColorSettingsForLight(currentMood.getTitle(), lightLastState.getIdentifier());

                                            }

                                            String defaultId = light.identifier + "@" + light.getBridgeMac().toLowerCase();

                                            DefaultConfigState defaultConfigState = LmfDefaultColorsManager.getInstance().getConfigStateForLight(currentMood.getTitle(), defaultId);
                                            if (defaultConfigState != null) {

                                                if (lightLastState != null) {
                                                    int r = (int) defaultConfigState.getAttributedColorConfig().getRed();
                                                    int g = (int) defaultConfigState.getAttributedColorConfig().getGreen();
                                                    int b = (int) defaultConfigState.getAttributedColorConfig().getBlue();

                                                    LmfColor color = new LmfColor(r, g, b);

                                                    color.setFloatBrightness(defaultConfigState.getBrightness());

                                                    LmfLightState lightState = new LmfLightState(color, true);
                                                    lightState.setLightId(lightLastState.getIdentifier());

                                                    // A default brightness of exactly 0 resets the light
                                                    // to off. Any other value turns it on.
                                                    if (defaultConfigState.getBrightness() == 0) {
                                                        lightState.setOn(false);
                                                        lightLastState.setLightState(new LmfLightState(color, false));
                                                    } else {
                                                        lightLastState.setLightState(new LmfLightState(color, true));
                                                    }

                                                    LmfSDK.getInstance().setLightState(lightLastState, color);
                                                }
                                            } else {
                                                ConfigLightState defaultLightState = currentMood.getLightConfig(light.fixtureType, light.illuminationType);

                                                LmfColor color = new LmfColor(defaultLightState.r, defaultLightState.g, defaultLightState.b);

                                                // The mood config brightness goes through floatToInt
                                                // with 253 as the ceiling and is then raised by one.
                                                // This path always turns the light on.
                                                int brightnessAdjusted = LmfUtils.floatToInt(defaultLightState.brightness, 253);

                                                color.setBrightness(brightnessAdjusted + 1);

                                                if (lightLastState != null) {

                                                    lightLastState.setLightState(new LmfLightState(color, true));

                                                    LmfSDK.getInstance().setLightState(lightLastState, color);

                                                }

                                            }

                                            if (lightLastState != null) {

                                                // The custom config is removed under the lowercased
                                                // title, which is the key the save flow stores it
                                                // under.
                                                LmfCustomSettingsManager.getInstance().removeCustomConfig(currentMood.getTitle().toLowerCase(), lightLastState.getIdentifier());
                                            }

                                            try {
                                                // Half a second passes between lights. For example,
                                                // ten lights take about five seconds before the
                                                // room-level reset starts.
                                                Thread.sleep(500);
                                            } catch (InterruptedException e) {
                                                Log2.error(e.toString());
                                            }

                                        }

                                        // After the per-light work, the mood is reset for the
                                        // room, then resetMoodInRooms mirrors the reset, and then
                                        // the profile is stored.
                                        LmfBridgeManager.getInstance().resetMood(mood.getTitle(), room);
                                        resetMoodInRooms(mood);
                                        try {
                                            LmfProfileManager.getInstance().storeProfile(context, profile);
                                        } catch (Exception e) {
                                            Log2.error(e.toString());
                                        }

                                        if (HotelActivity.profileUsername.contains("cp_crestron") ||
                                                HotelActivity.profileUsername.contains("1hotelcp")) {
                                            // control panel setups get an extra sync, with pauses around it
                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                Log2.error(e.toString());
                                            }
                                            try {
                                                activity.refreshCrestronProfile();
                                            } catch (Exception e) {
                                                Log2.error(e.toString());
                                            }
                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                Log2.error(e.toString());
                                            }
                                        }
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!paused) {
                                                    closeButton.performClick();
                                                } else {
                                                    pendingClose = true;
                                                }
                                            }
                                        });
                                        progressDialog.dismiss();

                                    }
                                });
                                thread.start();


                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();

            }
        });


        // Starts the view one screen width to the right, outside the visible area.
        v.setTranslationX(HotelActivity.screenWidth);
        exclamationView = (TextView) v.findViewById(R.id.exclamation);
        // The blinking exclamation mark is shown only when the activity has already shown the
        // outdated warning. Otherwise it is hidden.
        if (HotelActivity.outdatedWarningShown) {
            startExclamationAnimation();
        } else {
            stopExclamationAnimation();
        }

        backIndicator = v.findViewById(R.id.back_indicator);
        forwardIndicator = v.findViewById(R.id.forward_indicator);
        // The arrows step the room pager by one page, and ViewPager keeps the index within its
        // page range. A real page change fires onPageSelected, which rebuilds the room view.
        backIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                roomPager.setCurrentItem(roomPager.getCurrentItem() - 1);
            }
        });
        forwardIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                roomPager.setCurrentItem(roomPager.getCurrentItem() + 1);
            }
        });

        // Off state: edit and reset are drawn at half opacity, and the slider swallows every touch
        // because the listener returns true.
        if (moodIndex < 0) {
            editButton.setAlpha(0.5f);
            v.findViewById(R.id.reset_button_rl).setAlpha(0.5f);
            roomSeekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

        deleteSwitcher = (ViewSwitcher) v.findViewById(R.id.delete_switcher);

        // The delete switcher is hidden, keeping its space, unless the permissions allow deleting
        // bulbs. Only then are its animations and click handling set up.
        if (!LmfPermissionsManager.getInstance().showDeleteBulb()) {
            deleteSwitcher.setVisibility(View.INVISIBLE);
        } else {
            setupDeleteSwitcher(v.getContext());
        }


        View plusBtn = v.findViewById(R.id.plus_btn);

        // The plus button is removed unless adding bulbs is permitted and the active profile is
        // not in explore mode. A tap while moods are connecting shows the wait dialog instead of
        // the notice.
        if (!(LmfPermissionsManager.getInstance().showAddBulb() &&
                !LmfSDK.getInstance().getActiveProfile().isExplore_mode())) {
            plusBtn.setVisibility(View.GONE);
        } else {
            plusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(((HotelActivity) getActivity()).isMoodsConnecting()) {
                        ((HotelActivity) getActivity()).showInitWaitDialog();
                    } else {
                        showAddBulbWarning();
                    }
                }
            });

        }


        return v;
    }


    /**
     * Shows a notice with clickable web links. Linkify marks the URLs in the text, and
     * LinkMovementMethod makes them respond to taps. OK moves on to the add-or-replace choice, and
     * Cancel only closes.
     */
    private void showAddBulbWarning() {
        TextView message = new TextView(getActivity());
        message.setPadding(20, 20, 20, 20);
        final SpannableString textToSpan = new SpannableString("Currently, we support adding Philips Light through our mobile app. For adding other manufacturers please use our Brightway web interface (http://admin.brightway.example). \nDo you want to continue adding Philips Light?");
        Linkify.addLinks(textToSpan, Linkify.WEB_URLS);
        message.setText(textToSpan);
        message.setMovementMethod(LinkMovementMethod.getInstance());
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setView(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showAddOrReplaceDialog();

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
     * Two-state delete control. While it shows the delete button, a tap puts the light pager into
     * selection mode and flips the switcher with slide animations. In the other state, a tap asks
     * for confirmation.
     */
    private void setupDeleteSwitcher(Context context) {
        Animation in = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right);
        deleteSwitcher.setInAnimation(in);
        deleteSwitcher.setOutAnimation(out);
        deleteSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(((HotelActivity)getActivity()).isMoodsConnecting()){
                    ((HotelActivity)getActivity()).showInitWaitDialog();
                    return;
                }

                // The state is read from which child view the switcher currently shows, so no
                // separate flag is kept.
                if (deleteSwitcher.getCurrentView().getId() == R.id.delete_light_button) {
                    lightsAdapter.setEditMode(true);
                    deleteSwitcher.showNext();
                } else {
                    showDeleteConfirm();
                }
            }
        });
    }

    /**
     * Confirmation for the current selection. With nothing selected, OK leaves delete mode and
     * flips the switcher back. Otherwise OK deletes the selected lights. Cancel keeps the current
     * mode in both cases.
     */
    private void showDeleteConfirm() {
        final ArrayList<ProfileLight> lightsToDelete = lightsAdapter.getDeletedLights();
        String message = "Are you sure you want to delete the selected lights from the current profile?";
        boolean exitEditMode = false;
        if (lightsToDelete.size() == 0) {
            exitEditMode = true;
            message = "No lights selected to delete. Exit delete mode?";
        }
        final boolean finalExitEditMode = exitEditMode;
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (finalExitEditMode) {
                            lightsAdapter.setEditMode(false);
                            deleteSwitcher.showNext();
                        } else {
                            deleteLights(lightsToDelete);
                        }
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
     * Removes each light from the active profile in place, on a worker thread. It drops the light
     * from the light list of the first paired bridge whose MAC matches ignoring case, and drops
     * its id from the first room that lists it. Then, on the UI thread, it shows the loading
     * screen and reconnects with the updated profile.
     */
    private void deleteLights(final ArrayList<ProfileLight> lightsToDelete) {
        progressDialog = ProgressDialog.show(getActivity(), "", "Please wait...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (ProfileLight profileLight : lightsToDelete) {

                    ArrayList<String> ids = null;

                    if (LmfSDK.getInstance().getActiveProfile().getProfileBridges() != null
                            && LmfSDK.getInstance().getActiveProfile().getProfileBridges().getPairedBridges() != null
                            && LmfSDK.getInstance().getActiveProfile().getProfileBridges().getPairedBridges().size() > 0) {

                        List<ProfileBridge> bridges = LmfSDK.getInstance().getActiveProfile().getProfileBridges().getPairedBridges();

                        List<ProfileLight> lightList = null;

                        for (ProfileBridge profileBridge : bridges) {

                            // The loop stops at the first matching bridge even when that bridge
                            // has no lights. In that case nothing is removed from the bridges.
                            if (profileLight.bridgeMac.equalsIgnoreCase(profileBridge.getMac())) {
                                if (profileBridge.lights != null && profileBridge.lights.size() > 0) {

                                    lightList = profileBridge.lights;

                                }
                                break;
                            }
                        }


                        if (lightList != null && lightList.size() > 0)
                            lightList.remove(profileLight);
                    }

                    // Rooms list lights by this combined id-and-MAC string, so removal there goes
                    // by string rather than by object.
                    String id = profileLight.getIdAndBridgeMac();

                    if (LmfSDK.getInstance().getActiveProfile().getRoomsArray() != null
                            && LmfSDK.getInstance().getActiveProfile().getRoomsArray().size() > 0) {

                        List<ProfileRoom> rooms = LmfSDK.getInstance().getActiveProfile().getRoomsArray();

                        for (ProfileRoom room : rooms) {
                            if (room != null && room.lights != null && room.lights.size() > 0) {

                                if (room.lights.contains(id)) {

                                    // room.lights is cast to ArrayList for the removal. Only the
                                    // first room that contains the id loses it.
                                    ids = (ArrayList<String>) room.lights;
                                    break;
                                }
                            }
                        }
                        if (ids != null && ids.size() > 0) {
                            ids.remove(id);
                        }
                    }


                }

                // Skipped when the fragment is no longer attached to an activity.
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            ((HotelActivity) getActivity()).showLoadingFragment(true);
                            LmfSDK.getInstance().localConnectFirstTime(LmfSDK.getInstance().getActiveProfile());
                        }
                    });
            }
        }).start();


    }

    /**
     * Clears paused before calling super, refreshes moodIndex from the room, and performs any
     * close that a save or reset deferred while the fragment was paused.
     */
    @Override
    public void onResume() {
        paused = false;

        super.onResume();
        if (room != null) {
            moodIndex = room.getActiveIndex();
        }
        if (pendingClose) {
            pendingClose = false;
            closeButton.performClick();
        }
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
     * Must run before onCreateView. It resolves the room and mood index, then the profile, mood
     * and room map, and fills lights and sdkLights. Any exception while loading is logged and
     * leaves the remaining fields as they were, for example profile null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            room = getArguments().getParcelable("selected_room");
            if (room == null) {
                room = LmfRoomManager.getInstance().getSingleProfileRoom();
            }


            if(room != null) {
                moodIndex = room.getActiveIndex();
            }
        }


        ((HotelActivity) getActivity()).setCurrentFragment(this);
        // Also covers a fragment created without arguments, where the block above is skipped.
        if (room == null) {
            room = LmfRoomManager.getInstance().getSingleProfileRoom();
        }

        try {

            profile = LmfSDK.getInstance().getActiveProfile();

            mood = LmfSDK.getInstance().getMood(moodIndex);

            roomMap = profile.getRooms();

            List<ProfileBridge> pairedBridges = profile.getProfileBridges().getPairedBridges();

            // Fills both lists with one entry per room reference, pairing each live light with its
            // SDK light.
            syncLights(lights, sdkLights);

        } catch (Exception ex) {
            Log2.error("Profile could not be loaded: " + ex.toString());

        }


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){

        // Closes the left navigation drawer once the view exists.
        super.onViewCreated(view, savedInstanceState);
        ((HotelActivity) getActivity()).drawerLayout.closeDrawer(Gravity.LEFT);

    }
    @Override
    public String getFragmentTag() {
        return "EditLightsFragment";
    }

    /**
     * Makes the exclamation mark pulse between 40% and full opacity. Each direction takes 1 s and
     * the animation repeats in reverse, so a full cycle takes 2 s and runs until stopped. Does
     * nothing before the view exists.
     */
    public void startExclamationAnimation() {

        if (this.exclamationView == null)
            return;

        exclamationView.setVisibility(View.VISIBLE);
        Animation anim = new AlphaAnimation(0.4f, 1.0f);
        anim.setDuration(1000); //You can manage the blinking time with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        exclamationView.startAnimation(anim);

    }

    /**
     * Cancels the pulse and hides the mark while keeping its space.
     */
    public void stopExclamationAnimation() {

        if (exclamationView == null)
            return;

        if (exclamationView.getAnimation() != null)
            exclamationView.getAnimation().cancel();
        exclamationView.setVisibility(View.INVISIBLE);
    }

    /**
     * The paused flag lets the worker threads choose between closing now and deferring the close
     * to onResume.
     */
    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    /**
     * Builds the lists of lights that rooms reference. Ids come from every room except the
     * all-lights room. Each id is matched, ignoring case, against identifier@lowercased-MAC of the
     * lights on the paired bridges. A live match adds the profile light to the first list and its
     * SDK light to the second. An id without a live light adds a placeholder named " OFF-" plus
     * the name, to the first list only, so the lists can differ in length. An id listed by two
     * rooms is added twice.
     */
    private void syncLights(ArrayList<ProfileLight> lightArrayList, ArrayList<LmfLight> sdkLightList) {

        ArrayList<String> sdkLightIds = new ArrayList<String>();
        ArrayList<ProfileRoom> roomsList = LmfRoomManager.getInstance().getRooms();

        // Without rooms nothing is loaded, and both lists stay as they were.
        if (roomsList == null) {
            return;
        }

        for (ProfileRoom profileRoom : roomsList) {

            if (profileRoom.getRoomIdentifier().equalsIgnoreCase(Profile.ALL_ROOM_ID)) {
                continue;
            }

            if (profileRoom.lights != null) {
                sdkLightIds.addAll(profileRoom.lights);
            }
        }
        List<ProfileBridge> bridges = profile.getProfileBridges().getPairedBridges();
        ArrayList<ProfileLight> profileBridgeLights = new ArrayList<>();
        for (ProfileBridge profileBridge : bridges) {

            // Outside explore mode, bridges of one named type are skipped. Their lights are then
            // never matched and are left out of both lists.
            if (!profile.isExplore_mode() && profileBridge.getType().equalsIgnoreCase("GreenwaveBridge")) {
                continue;
            }
            profileBridgeLights.addAll(profileBridge.getLights());

            // In explore mode each bridge is also registered with generated live lights through
            // addExploreBridge, before the lookups below run, so those lookups can find them.
            if (profile.isExplore_mode()) {
                addExploreBridge(profileBridge);
            }

        }
        for (String lightId : sdkLightIds) {

            LmfLight lastState = LmfLightManager.getInstance().getLightByIdentifier(lightId);
            if (lastState != null) {
                for (ProfileLight profileLight : profileBridgeLights) {
                    String finalId = profileLight.identifier + "@" + profileLight.getBridgeMac().toLowerCase();
                    if (finalId.equalsIgnoreCase(lightId)) {
                        int index = profileBridgeLights.indexOf(profileLight);
                        if (index >= 0) {
                            lightArrayList.add(profileBridgeLights.get(index));
                            sdkLightList.add(lastState);
                        }
                        break;
                    }
                }

            } else {
                for (ProfileLight profileLight : profileBridgeLights) {
                    String finalId = profileLight.identifier + "@" + profileLight.getBridgeMac().toLowerCase();
                    if (finalId.equalsIgnoreCase(lightId)) {
                        int index = profileBridgeLights.indexOf(profileLight);
                        if (index >= 0) {
                            // The placeholder copies type, room, bridge MAC and identifier, so it
                            // is keyed and grouped like the real light. Only its name marks it as
                            // off.
                            ProfileLight profileOffLight = new ProfileLight(profileLight.illuminationType, profileLight.fixtureType,
                                    String.valueOf(" OFF-" + profileLight.name));
                            profileOffLight.setRoom(profileLight.getRoomIdentifier());
                            profileOffLight.bridgeMac = profileLight.getBridgeMac();
                            profileOffLight.identifier = profileLight.identifier;
                            lightArrayList.add(profileOffLight);

                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors a saved mood across rooms. It is skipped with a single room or no lights. Editing
     * the all-lights room saves to every other room with 300 ms pauses, so three other rooms add
     * about 0.9 s. Editing one room saves to the all-lights room instead. It runs on the save
     * worker thread, so the sleeps do not block the UI.
     */
    private void saveMoodToRooms(final ConfigMood configMood) {
        if (LmfRoomManager.getInstance().getRooms().size() == 1) {
            return;
        } else {
            if (lights.size() == 0) {
                return;
            }
        }
        if (room.getRoomIdentifier().equalsIgnoreCase(Profile.ALL_ROOM_ID)){
            for (ProfileRoom r : LmfRoomManager.getInstance().getRooms()){
                if (!r.getRoomIdentifier().equalsIgnoreCase(Profile.ALL_ROOM_ID)) {
                    LmfBridgeManager.getInstance().saveMood(profile, configMood, r, context);
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        Log2.error(e.toString());
                    }
                }
            }
        } else {
            ProfileRoom allRoom = LmfRoomManager.getInstance().getRoomByIdentifier(Profile.ALL_ROOM_ID);
            LmfBridgeManager.getInstance().saveMood(profile, configMood, allRoom, context);
        }
    }

    /**
     * Same as saveMoodToRooms, but for reset. The emptiness check uses selectedLights, which the
     * reset thread has already pointed at all lights when the all-lights room is being reset.
     */
    private void resetMoodInRooms(final ConfigMood configMood) {
        if (LmfRoomManager.getInstance().getRooms().size() == 1) {
            return;
        } else {
            if (this.selectedLights.size() == 0) {
                return;
            }
        }
        if (room.getRoomIdentifier().equalsIgnoreCase(Profile.ALL_ROOM_ID)){
            for (ProfileRoom r : LmfRoomManager.getInstance().getRooms()){
                if (!r.getRoomIdentifier().equalsIgnoreCase(Profile.ALL_ROOM_ID)) {
                    LmfBridgeManager.getInstance().resetMood(configMood.getTitle(), r);
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        Log2.error(e.toString());
                    }
                }
            }
        } else {
            ProfileRoom allRoom = LmfRoomManager.getInstance().getRoomByIdentifier(Profile.ALL_ROOM_ID);
            LmfBridgeManager.getInstance().resetMood(configMood.getTitle(), allRoom);
        }
    }

    /**
     * Shown by save in the off state. It only informs, with a single OK that closes it.
     */
    private void showOffStateWarning() {
        new AlertDialog.Builder(getActivity())
                .setTitle("ATTENTION")
                .setMessage("Please note that in the OFF state the changes are temporary.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Makes an explore-mode bridge appear connected. It builds a bridge JSON, then one JSON per
     * light with a reachable flag and a state of grey (125, 125, 125) at brightness 0.5 and ct
     * 300, which Gson serializes into a string field. Each light JSON becomes a ServerCallLight,
     * and the bridge and its lights are then registered with the bridge and light managers.
     */
    private void addExploreBridge(ProfileBridge bridge) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("isConnected", true);
            jsonObject.accumulate("type", bridge.getParsedType());
            jsonObject.accumulate("hasOutdatedAPI", false);
            jsonObject.accumulate("mac_adress", bridge.getMac());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A JSONException while filling the object is printed, and the object is used with
        // whatever fields were added before it.
        ServerCallBridge callBridge = new ServerCallBridge(jsonObject.toString());

        JSONArray lightsJsonArray = new JSONArray();


        List<LmfLight> lights = new ArrayList<LmfLight>();

        com.google.gson.Gson gson = new com.google.gson.Gson();
        bridge.setLightsTypes();
        // The loop bound reads bridge.lights, while each element is read through getLights.
        for (int i = 0; i < bridge.lights.size(); i++) {
            ProfileLight light = (ProfileLight) bridge.getLights().get(i);
            JSONObject jsonLightObject = new JSONObject();


            try {
                jsonLightObject.accumulate("type", light.getParsedLightType(light.getBridgeTypeForExploreMode()));
                jsonLightObject.accumulate("mac_adress", bridge.getMac());
                jsonLightObject.accumulate("id", light.getIdAndBridgeMac());
                jsonLightObject.accumulate("bulb_id", light.identifier);
                jsonLightObject.accumulate("reachable", true);
                LmfColor color = new LmfColor(125, 125, 125);

                color.setFloatBrightness(.5f);
                color.setCt(300);
                LmfLightState lastState = new LmfLightState(color, true);
                String lastStateString = gson.toJson(lastState);
                jsonLightObject.accumulate("state", lastStateString);
                lightsJsonArray.put(jsonLightObject);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < lightsJsonArray.length(); i++) {
            ServerCallLight callLight = null;
            try {
                callLight = new ServerCallLight(lightsJsonArray.getString(i));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            lights.add(callLight);
        }


        LmfBridgeManager.getInstance().addBridge(callBridge);
        LmfLightManager.getInstance().setLightsForBridge(callBridge, lights);
    }

    /**
     * Second choice after the notice. Add opens bridge selection. Replace first switches the
     * commissioning model to replace mode, then opens the replace screen.
     */
    private void showAddOrReplaceDialog() {

        TextView message = new TextView(getActivity());
        message.setPadding(20, 20, 20, 20);
        final SpannableString textToSpan = new SpannableString("Do you want to add a new light or replace an existing one?");
        Linkify.addLinks(textToSpan, Linkify.WEB_URLS);
        message.setText(textToSpan);
        message.setMovementMethod(LinkMovementMethod.getInstance());
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setView(message)
                .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Add Bulb context Code
                        BridgeSelectionFragment bridgeSelectionFragment = new BridgeSelectionFragment();
                        ((HotelActivity) getActivity()).showFragment(bridgeSelectionFragment);
                        dialog.dismiss();


                    }
                })
                .setNegativeButton("Replace", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((HotelActivity) getActivity()).getCommissioningModel().setReplaceMode(true);
                        //Replace Bulb context code
                        ReplaceLightsFragment fragment = new ReplaceLightsFragment();
                        ((HotelActivity) getActivity()).showFragment(fragment);
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
