package jalvevan.teltabex.com.lumifihotel.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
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
import com.evtetia.lib.ProfileLight;
import com.evtetia.lib.ProfileRoom;

import app.logging.Log2;
import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.tools.CommonUtils;
import jalvevan.teltabex.com.lumifihotel.view.EditTextBackEvent;
import jalvevan.teltabex.com.lumifihotel.view.SeekArc;

/**
 * Implements ScreenContract so the hosting activity can ask for the tag, trigger the next screen
 * (which here just presses close) and learn that the screen is neither full screen nor shows
 * navigation.
 */
public class ControlLightFragment extends Fragment implements ScreenContract {
    private RelativeLayout actionBar;
    private SeekBar lightSeekBar;
    RelativeLayout closeButton, saveButton, resetButton;
    /**
     * Read from the "light_id" argument and used to look up the LmfLight; when no light matches,
     * light stays null and most handlers below do nothing.
     */
    private String lightId = "";
    LmfLight light;
    ProfileLight profileLight;
    /**
     * Working colour shared by every control in the fragment. When it is taken from
     * light.getLightState().getColor(), edits made through it also reach that state object. If it
     * is still null in onResume, the screen closes itself.
     */
    LmfColor color = null;
    private Profile profile = null;
    /**
     * Raised by the apply and push methods. Save writes a custom config only when at least one of
     * them is true, so opening and closing without edits stores nothing.
     */
    boolean userChanged = false, brightnessChanged = false;
    private ProfileRoom room;
    /**
     * moodIndex is the room's active index. A negative value is treated as the off state: save
     * shows a warning instead of saving, and reset is dimmed and ignored.
     */
    int fixtureType, illuminationType, moodIndex;
    private int tempIndex = 0;
    boolean tunableWhite = false;
    int idleTimeoutMs = 25000, transitionMs = 1500;
    FrameLayout colorPickerContainer;
    ImageView colorPickerBg, fixtureImage, colorPickerHandle, editNameIcon;
    /**
     * Copy of the picker image scaled to the picker view's laid-out size, so drag and touch
     * coordinates index its pixels directly. It is rebuilt on every touch down on the handle.
     */
    Bitmap pickerBitmap;
    Bitmap sliderBitmap;
    GradientDrawable handleDrawable;
    HotelActivity activity;
    Handler handler;
    private ProgressDialog progressDialog;
    private SeekBar tempSlider;
    ViewGroup rgbtWrapper, rgbWrapper, tWrapper;
    EditTextBackEvent redInput, greenInput, blueInput, ctBrightnessInput, ctInput, brightnessInput;
    SeekArc rgbSeekArc, tunaSeekArc;
    ViewGroup rgbSeekWrap, tunaSeekWrap;
    TextView kelvinsText, innerBrightText;
    /**
     * colorTemp is kept in mireds (one million divided by kelvin). pickerX and pickerY hold the
     * handle's current pixel in pickerBitmap. lastX and lastY hold the last position that drag-end
     * logic restored.
     */
    int currentColor, colorTemp, pickerX, pickerY, backgroundHeight, backgroundWidth, handleWidth, handleHeight, lastX, lastY;
    Context context;
    ColorPickerTouchListener touchListener;
    LightDragListener dragListener;
    /**
     * Set only when numeric input is permitted, and at most one of the two is set. They decide
     * which text fields updateBrightnessText and updateColorText write and how the text listeners
     * clamp input.
     */
    private boolean colorMode;
    private boolean whiteMode;
    private String fragmentTag = "ControlLightsFragment";

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the bar from the colour's brightness, a fraction scaled to the bar's 0–255
        // range. Without a colour there is nothing to edit, so the screen leaves at once through
        // the close button's handler.
        if(color != null) {
            lightSeekBar.setProgress((int)(color.getBrightness() * 255));
        }
        else{
            closeButton.performClick();
        }
        // Refreshed here because the room's active mood may have changed while the fragment was
        // paused. Save and reset read moodIndex.
        moodIndex = room.getActiveIndex();
    }

    /**
     * Brightness bar listener. Dragging gives live dimming through the activity. The LmfLight
     * state and the SDK are updated only when the touch ends.
     */
    private SeekBar.OnSeekBarChangeListener lightSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // Runs for programmatic setProgress calls too, such as those from the arc and the
            // numeric inputs, so those also dim live. The arc is mirrored so both controls show
            // the same level.
            if (light != null) {
                ((HotelActivity) getActivity()).dimCrestronLights(i);
            }
            rgbSeekArc.setProgress(i);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Intentionally empty
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The brightness is committed once per gesture rather than on every progress tick.
            applyBrightness();
        }

    };

    /**
     * Commits the bar's 0–255 progress to the light. For a positive value it turns the light on if
     * needed, takes the light state's colour as the working colour, sets its brightness and sends
     * it. Zero stores an off state with brightness 0. The text fields are refreshed in both cases.
     * Nothing happens while light is null.
     */
    private void applyBrightness() {
        if(light!= null) {
            int progressvalue = lightSeekBar.getProgress();
            rgbSeekArc.setProgress(progressvalue);
            if (progressvalue > 0) {
                // An off light gets a fresh on state built from the current colour, so the colour
                // read on the next line belongs to a live state.
                if (!light.getLightState().isOn()) {
                    light.setLightState(new LmfLightState(color, true));
                }
                color = light.getLightState().getColor();
                // On for any non-black colour. The COLOR branch below forces on as well, but the
                // all-black check that follows can still switch it back off, so a black colour
                // ends up off whatever the bar says.
                if(color.getRed() >0 || color.getGreen() > 0 || color.getBlue() > 0) {
                    light.getLightState().setOn(true);
                }
                if(light.getLightType()==LmfLight.LightType.COLOR) {
                    light.getLightState().setOn(true);
                    color.setBrightness(progressvalue);
                    ((HotelActivity)getActivity()).dimCrestronLights(progressvalue);

                }
                else {
                    color.setBrightness(progressvalue);
                    ((HotelActivity) getActivity()).dimCrestronLights(progressvalue);
                }
                if(color.getRed() == 0 && color.getGreen() == 0 && color.getBlue() == 0) {
                    light.getLightState().setOn(false);
                }
                // Marks the change for save before it is sent. Re-setting the brightness on the
                // state's own colour covers the case where the state was replaced above.
                brightnessChanged = true;
                light.getLightState().getColor().setBrightness(progressvalue);
                // In explore mode the change stays local and is not sent to the light.
                if (!profile.isExplore_mode()){
                    LmfSDK.getInstance().setBrightness(light, color);
                }
            } else {

                // Progress 0 means off. The colour keeps its RGB values, so raising the bar later
                // restores the same hue.
                brightnessChanged = true;
                color.setBrightness(0);
                light.setLightState(new LmfLightState(color, false));
                if (!profile.isExplore_mode()){
                    LmfSDK.getInstance().setBrightness(light, color);
                }
            }
            // The brightness label inside the arc is written only while it is visible;
            // updateBrightnessText then repeats this and also fills the numeric brightness field.
            if(color != null) {
                String brightnessText = String.valueOf(color.getIntBrightness());
                if (innerBrightText != null && innerBrightText.getVisibility() == View.VISIBLE) {
                    innerBrightText.setText("" + brightnessText);
                }
                updateBrightnessText();
            }
        }
    }
    private RelativeLayout controlLightWrapper;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Font size is the larger of 4% of screen height and 18dp. For example, a 1920px screen
        // gives 76px, while 18dp at density 3 is 54px, so 76px is used.
        int fontSize = (int) (HotelActivity.screenHeight*0.04f);
        int fontSizePixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, container.getContext().getResources().getDisplayMetrics());
        if(fontSizePixels > fontSize) fontSize = fontSizePixels;
        View view = inflater.inflate(R.layout.control_light_fragment, container, false);
        actionBar = (RelativeLayout) view.findViewById(R.id.actionbar);
        actionBar.getLayoutParams().height = (int) (HotelActivity.screenHeight * 0.0775f);
        actionBar.requestLayout();
        ((HotelActivity) getActivity()).setCurrentFragment(this);
        context = getActivity().getApplicationContext();
        activity = (HotelActivity) getActivity();
        ImageView image = (ImageView) view.findViewById(R.id.logo_image_individual);
        if (HotelActivity.logoBitmap != null) {
            image.setImageBitmap(HotelActivity.logoBitmap);
        }
        rgbSeekArc = (SeekArc)view.findViewById(R.id.seekArc);
        tunaSeekArc = (SeekArc)view.findViewById(R.id.seekArc_tuna);
        rgbSeekWrap = (ViewGroup)view.findViewById(R.id.seek_wrap);
        tunaSeekWrap = (ViewGroup)view.findViewById(R.id.seek_wrap_tuna);
        kelvinsText = (TextView)view.findViewById(R.id.kelvins);
        innerBrightText = (TextView)view.findViewById(R.id.inner_bright);
        fixtureImage = (ImageView)view.findViewById(R.id.image_fixture);
        editNameIcon = (ImageView)view.findViewById(R.id.edit_light_name);
        // Without permission the pencil icon is hidden but keeps its layout space (INVISIBLE, not
        // GONE); its touch listener is also attached only with permission, further down.
        if( ! LmfPermissionsManager.getInstance().canEditLightName()) {
            editNameIcon.setVisibility(View.INVISIBLE);
        }
        LinearLayout bottomMenuWrapper = (LinearLayout)view.findViewById(R.id.bottom_menu_wrapper);
        int height = (int) (HotelActivity.screenHeight * 0.058f);

        bottomMenuWrapper.getLayoutParams().height = height;
        // Vertical padding is a sixth of the bar height on top and about a 6.8th below; for a
        // 1920px screen the bar is 111px, with 18px top and 16px bottom padding.
        bottomMenuWrapper.setPadding(0, (int)(height/6), 0, (int)(height/6.8f));

        // fixture_type and illumination_type default to 1 and select the mood's light config. The
        // parcelable room and profile light are dereferenced right away, so both arguments must be
        // supplied.
        lightId = getArguments().getString("light_id", null);
        fixtureType = getArguments().getInt("fixture_type", 1);
        illuminationType = getArguments().getInt("illumination_type", 1);
        profileLight = getArguments().getParcelable("profile_light");
        room = getArguments().getParcelable("selected_room");
        moodIndex = room.getActiveIndex();
        // The fixture drawable is looked up by the lowercased resource image name plus "_small".
        // getIdentifier returns 0 when no such drawable exists.
        String imageName = profileLight.getResourceImageName().toLowerCase() + "_small";
        int imageResource = getResources().getIdentifier(imageName, "drawable", getActivity().getApplicationContext().getPackageName());
        fixtureImage.setImageResource(imageResource);
        light = LmfLightManager.getInstance().getLightByIdentifier(lightId);
        TextView lightName = (TextView)view.findViewById(R.id.light_name_textview);
        lightName.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        // The light name from the layout is kept unless the profile light has a non-empty name.
        if( profileLight != null && profileLight.getLightName() != null && !profileLight.getLightName().isEmpty() ) {
            lightName.setText(profileLight.getLightName());
        }

        // If getActiveProfile throws, the error is logged and profile stays null.
        try {
            profile = LmfSDK.getInstance().getActiveProfile();
        }
        catch(Exception e){
            Log2.error(e.toString());
        }
        if(light != null) {
            ConfigMood mood = LmfSDK.getInstance().getMood(moodIndex);
            // Custom settings are keyed by the profile light's identifier joined to its bridge MAC
            // with "@", under the active mood's title.
            String lightKey = profileLight.identifier + "@" + profileLight.getBridgeMac();
            CustomConfigState customState = LmfCustomSettingsManager.getInstance().getConfigStateForLight(mood.getTitle(), lightKey);
            // With no saved custom state, explore mode previews the mood's configured colour
            // instead of the light's real state, because in that mode nothing is sent to the
            // bridge.
            if( customState == null) {
                ConfigLightState configLightState = mood.getLightConfig(fixtureType, illuminationType);
                if(profile != null && profile.isExplore_mode() && configLightState != null) {
                    float brightness = configLightState.brightness;
                    // The configured brightness is scaled by the mood's general brightness; for
                    // example, 0.8 times 0.5 gives 0.4.
                    brightness = brightness * mood.getGeneralBrightness();
                    int r = configLightState.r;
                    int g = configLightState.g;
                    int b = configLightState.b;


                    color = new LmfColor(r, g, b);
                    color.setFloatBrightness(brightness);
                    color.setCt(configLightState.getCt());
                    colorTemp = color.getCt();
                } else {
                    // Outside explore mode the light's own state colour becomes the working
                    // colour, so later edits act on that object directly.
                    color = light.getLightState().getColor();
                    colorTemp = color.getCt();
                }
            }
            else{
                // A saved custom state wins. Its colour, float brightness and colour temperature
                // are copied into a new LmfColor, and the light is given an on state with it so
                // the controls start from the saved look.
                int r = (int)customState.getAttributedColorConfig().getRed();
                int g = (int)customState.getAttributedColorConfig().getGreen();
                int b = (int)customState.getAttributedColorConfig().getBlue();

                color = new LmfColor(r, g, b);
                color.setFloatBrightness(customState.getBrightness());
                color.setCt(customState.getCT());

                LmfLightState newstate = new LmfLightState(color, true);
                light.setLightState(newstate);
                colorTemp = color.getCt();

            }
            // currentColor is the RGB of the starting colour without brightness. It is set only
            // for non-black colours and is the target of the picker's colour search after layout.
            if(color.getRed() >0 || color.getGreen() > 0 || color.getBlue() > 0) {
                light.getLightState().setOn(true);
                currentColor = Color.rgb(color.getRed(), color.getGreen(), color.getBlue());
            }
            if(tunableWhite){
                light.getLightState().setOn(true);
            }
        }
        lightSeekBar = (SeekBar) view.findViewById(R.id.seek_light);
        // Bar range 0–255 matches the colour's brightness fraction times 255; for example, 0.4
        // starts the bar and the arc at 102.
        lightSeekBar.setMax(255);
        if (color != null) {
            int progresslocal = (int)(color.getBrightness() * 255);
            lightSeekBar.setProgress(progresslocal);
            rgbSeekArc.setProgress(progresslocal);
        }
        lightSeekBar.setOnSeekBarChangeListener(lightSeekListener);



        controlLightWrapper = (RelativeLayout) view.findViewById(R.id.control_light_wrapper);

        colorPickerContainer = (FrameLayout) view.findViewById(R.id.colorpicker_container);

        colorPickerBg = (ImageView) view.findViewById(R.id.colorpicker_bg);
        // WHITE lights have no colour choice: the handle is removed and the picker background
        // hidden, and the brightness arc is shown in its place.
        if(light != null && light.getLightType().equals(LmfLight.LightType.WHITE)) {
            colorPickerContainer.removeView((ImageView) view.findViewById(R.id.colorpicker_handle));
            colorPickerBg.setVisibility(View.INVISIBLE);
            colorPickerBg.setBackgroundColor(0x00000000);
            // measure(0, 0) passes an unspecified spec, so the measured size is the view's natural
            // size before any layout pass; the container is then sized to fit it plus the handle.
            colorPickerBg.measure(0, 0);
            backgroundHeight = colorPickerBg.getMeasuredHeight();
            backgroundWidth = colorPickerBg.getMeasuredWidth();
            RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) colorPickerContainer.getLayoutParams();
            containerParams.width = backgroundWidth + handleWidth;
            containerParams.height = backgroundHeight + handleHeight;
            colorPickerContainer.setLayoutParams(containerParams);

            // Text inside the arc is a ninth of the picker width.
            innerBrightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, backgroundWidth / 9);
            // The arc drives the brightness bar. Each progress change moves the bar, whose own
            // listener then dims live and mirrors back to the arc.
            rgbSeekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
                @Override
                public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                    lightSeekBar.setProgress(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekArc seekArc) {

                }


                @Override
                public void onStopTrackingTouch(SeekArc seekArc) {
                    // Commits the arc's final value the same way applyBrightness commits the bar:
                    // positive turns on and sets brightness, zero stores an off state. The bar is
                    // set first so both controls agree.
                    if (light != null) {
                        int progressvalue = seekArc.getProgress();
                        lightSeekBar.setProgress(progressvalue);
                        if (progressvalue > 0) {
                            if (!light.getLightState().isOn()) {
                                light.setLightState(new LmfLightState(color, true));
                            }
                            color = light.getLightState().getColor();
                            if (color.getRed() > 0 || color.getGreen() > 0 || color.getBlue() > 0) {
                                light.getLightState().setOn(true);
                            }
                            if (light.getLightType() == LmfLight.LightType.COLOR) {
                                light.getLightState().setOn(true);
                                color.setBrightness(progressvalue);
                                ((HotelActivity) getActivity()).dimCrestronLights(progressvalue);

                            } else {
                                color.setBrightness(progressvalue);
                                ((HotelActivity) getActivity()).dimCrestronLights(progressvalue);
                            }
                            if (color.getRed() == 0 && color.getGreen() == 0 && color.getBlue() == 0) {
                                light.getLightState().setOn(false);
                            }
                            brightnessChanged = true;
                            light.getLightState().getColor().setBrightness(progressvalue);
                            if (!profile.isExplore_mode()) {
                                LmfSDK.getInstance().setBrightness(light, color);
                            }
                        } else {

                            brightnessChanged = true;
                            color.setBrightness(0);
                            light.setLightState(new LmfLightState(color, false));
                            if (!profile.isExplore_mode()) {
                                LmfSDK.getInstance().setBrightness(light, color);
                            }
                        }
                        if (color != null) {
                            String brightnessText = String.valueOf(color.getIntBrightness());
                            if (innerBrightText != null && innerBrightText.getVisibility() == View.VISIBLE) {
                                innerBrightText.setText("" + brightnessText);
                            }


                        }
                        updateBrightnessText();
                    }
                }
            });
            rgbSeekWrap.setVisibility(View.VISIBLE);
        }
        else {
            // TUNABLE_WHITE lights use the kelvin arc instead of the colour image. The handle and
            // background stay in the layout but are invisible, and tunableWhite switches later
            // code to temperature handling.
            if(light != null && light.getLightType().equals(LmfLight.LightType.TUNABLE_WHITE)) {

                tunableWhite = true;

                colorPickerBg.setBackgroundColor(0x00000000);
                View handlePicker = view.findViewById(R.id.colorpicker_handle);
                handlePicker.setVisibility(View.INVISIBLE);
                colorPickerBg.setVisibility(View.INVISIBLE);
                colorPickerBg.measure(0, 0);
                backgroundHeight = colorPickerBg.getMeasuredHeight();
                backgroundWidth = colorPickerBg.getMeasuredWidth();
                RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) colorPickerContainer.getLayoutParams();
                containerParams.width = backgroundWidth + handleWidth;
                containerParams.height = backgroundHeight + handleHeight;
                colorPickerContainer.setLayoutParams(containerParams);

                kelvinsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, backgroundWidth / 9);
                tunaSeekWrap.setVisibility(View.VISIBLE);
                tunaSeekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
                    @Override
                    public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekArc seekArc) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekArc seekArc) {
                        // Arc progress is an offset from 2000K; for example, progress 1500 gives
                        // 3500K, which kelvinToMired turns into 285 mireds before it is sent.
                        int tuneVal = seekArc.getProgress() + 2000;
                        kelvinsText.setText(tuneVal + "K");
                        Log2.error("TUNASEEK new selected kelvin=" + tuneVal);
                        colorTemp = kelvinToMired(tuneVal);
                        Log2.error("TUNASEEK new selected ct=" + colorTemp);
                        applyColorTemp(colorTemp);
                    }
                });
                // A colour temperature of 0 means none was set; 346 mireds is used, which
                // miredToKelvin turns into 2890K, so the arc starts at 890.
                if(colorTemp == 0){
                    colorTemp = 346;
                }
                Log2.error("TUNASEEK initial selected ct=" + colorTemp);
                int initialKelvins = miredToKelvin(colorTemp);
                kelvinsText.setText(initialKelvins + "K");
                int initialPickerValue = initialKelvins - 2000;
                Log2.error("TUNASEEK initial kelvin=" + initialPickerValue);
                tunaSeekArc.setProgress(initialPickerValue);
            }


            // Runs for COLOR and TUNABLE_WHITE lights. The handle's fill starts transparent and is
            // coloured once its position is found after layout.
            colorPickerHandle = (ImageView) view.findViewById(R.id.colorpicker_handle);
            handleDrawable = (GradientDrawable) colorPickerHandle.getBackground();
            handleDrawable.setColor(0);
            colorPickerHandle.measure(0, 0);
            handleHeight = colorPickerHandle.getMeasuredHeight();
            handleWidth = colorPickerHandle.getMeasuredWidth();

            FrameLayout.LayoutParams pickerParams = (FrameLayout.LayoutParams) colorPickerBg.getLayoutParams();
            // A margin of half the handle height on every side lets the handle's centre reach the
            // picker's edges without being clipped by the container.
            pickerParams.setMargins(handleHeight / 2, handleHeight / 2, handleHeight / 2, handleHeight / 2);
            colorPickerBg.setLayoutParams(pickerParams);

            colorPickerHandle.requestLayout();
            colorPickerBg.requestLayout();

            colorPickerBg.measure(0, 0);
            backgroundHeight = colorPickerBg.getMeasuredHeight();
            backgroundWidth = colorPickerBg.getMeasuredWidth();
            // For profile usernames containing one particular hotel substring, COLOR lights get
            // the temperature picker image in the picker and no slider. All other non-tunable
            // lights get the separate temperature slider.
            if (HotelActivity.profileUsername.toLowerCase().contains("acehotel")) {
                if (!tunableWhite) {
                    colorPickerBg.setImageResource(R.drawable.temp_picker);
                }
            } else {
                if (!tunableWhite) {

                    tempSlider = (SeekBar) view.findViewById(R.id.temp_slider);

                    tempSlider.setVisibility(View.VISIBLE);
                    final ViewGroup tempSliderWrap = (ViewGroup) view.findViewById(R.id.temp_slider_wrap);


                    // The slider's side padding is moved onto its wrapper's margins, so slider x
                    // coordinates line up with the wrapper background that is sampled for colour.
                    int pl = tempSlider.getPaddingLeft();
                    int pr = tempSlider.getPaddingRight();
                    tempSlider.setPadding(0, 0, 0, 0);
                    RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) tempSliderWrap.getLayoutParams();
                    lParams.setMargins(lParams.leftMargin + pl, 0, lParams.rightMargin + pr, 0);
                    tempSliderWrap.setLayoutParams(lParams);
                    tempSliderWrap.setVisibility(View.VISIBLE);


                    // Swapping the progress drawable keeps the old bounds, so the new look does
                    // not change the bar's size.
                    Rect bounds = tempSlider.getProgressDrawable().getBounds();// get the original bound of the progress bar
                    tempSlider.setProgressDrawable(getResources().getDrawable(R.drawable.temp_slider_empty));// set the new progress bar appearance
                    tempSlider.getProgressDrawable().setBounds(bounds);// set the old bound to the new ProgressDrawable

                    tempSlider.setThumb(getResources().getDrawable(R.drawable.temp_slider_thumb));
                    tempSlider.invalidate();


                    tempSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // On release, the wrapper background is drawn into a bitmap 49dp high
                            // at the wrapper's width, and the pixel under the thumb centre on the
                            // middle row becomes the picked colour.
                            if (light != null) {


                                Rect rect = seekBar.getThumb().getBounds();

                                BitmapDrawable bd = (BitmapDrawable) tempSliderWrap.getBackground();
                                int wp = tempSliderWrap.getWidth();
                                int hp = CommonUtils.dpToPx(49);
                                sliderBitmap = Bitmap.createBitmap(wp, hp, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(sliderBitmap);
                                bd.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                                bd.draw(canvas);

                                int y = hp / 2;
                                // Integer maths snaps the thumb centre down to a whole percent of
                                // the width; for example, centre 157 with width 400 gives
                                // 15700/400 = 39, then 39*400/100 = 156.
                                int x = rect.centerX() * 100 / wp * wp / 100;
                                if (x >= sliderBitmap.getWidth()) {
                                    x = sliderBitmap.getWidth() - 1;
                                }
                                int pixel = sliderBitmap.getPixel(x, y);
                                applyPickedColor(pixel);
                            }

                        }
                    });
                }
                // The container is sized to the measured picker plus handle so the handle fits at
                // every edge.
                RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) colorPickerContainer.getLayoutParams();
                containerParams.width = backgroundWidth + handleWidth;
                containerParams.height = backgroundHeight + handleHeight;
                colorPickerContainer.setLayoutParams(containerParams);
            }



            // The handle starts drags and the picker background receives them; LightDragListener
            // moves the handle and applies colours.
            touchListener = new ColorPickerTouchListener();
            colorPickerHandle.setOnTouchListener(touchListener);
            dragListener = new LightDragListener();
            colorPickerBg.setOnDragListener(dragListener);


            // Runs once after the first layout, when the picker has its real size. This places the
            // handle at the starting colour, which cannot be done with the measured size from
            // onCreateView.
            ViewTreeObserver vto = colorPickerBg.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            // removeOnGlobalLayoutListener is missing on older platform levels;
                            // the NoSuchMethodError fallback uses the older method name so the
                            // listener still runs only once.
                            colorPickerBg.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } catch (NoSuchMethodError e ) {
                            colorPickerBg.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        backgroundHeight = colorPickerBg.getHeight();		//height is ready
                        backgroundWidth = colorPickerBg.getWidth();
                        if(backgroundWidth > 0 && backgroundHeight > 0) {
                            // The image is scaled to the laid-out size with no filtering, so each
                            // view pixel maps to exactly one bitmap pixel and colours are not
                            // blended.
                            pickerBitmap = ((BitmapDrawable) colorPickerBg.getDrawable()).getBitmap();
                            pickerBitmap = Bitmap.createScaledBitmap(pickerBitmap, backgroundWidth, backgroundHeight, false);
                            if(!tunableWhite) {

                                int[] rgbtableMain = new int[pickerBitmap.getHeight() * pickerBitmap.getWidth()];

                                pickerBitmap.getPixels(rgbtableMain, 0, pickerBitmap.getWidth(), 0, 0, pickerBitmap.getWidth(), pickerBitmap.getHeight());
                                // The search target keeps the colour's hue and saturation but sets
                                // value to full, because brightness is held separately by the bar.
                                // When value is already 100%, currentColor from above is used as
                                // is.
                                float[] hsv = color.toHSB();
                                int hdegrees = LmfUtils.floatToInt(hsv[0], 360);
                                int spercent = LmfUtils.floatToInt(hsv[1], 100);
                                int vpercent = LmfUtils.floatToInt(hsv[2], 100);
                                if (vpercent != 100) {
                                    int[] rgb = LmfUtils.HSVtoRGB(hdegrees, spercent / 100f, 1f);
                                    currentColor = Color.rgb(rgb[0], rgb[1], rgb[2]);
                                }
                                int redInt = Color.red(currentColor);
                                int greenInt = Color.green(currentColor);
                                int blueInt = Color.blue(currentColor);


                                // Scans every pixel for an exact match, which ends the search at
                                // once through the labelled break. Otherwise it keeps the pixel
                                // with the smallest squared RGB distance; for example, target
                                // (255,0,0) against pixel (250,10,0) scores 25+100+0 = 125.
                                double dist = Integer.MAX_VALUE;
                                int xindex = 0;
                                int yindex = 0;
                                boolean found = false;
                                outerloop:
                                {
                                    for (int y = 0; y < pickerBitmap.getHeight(); y++) {
                                        for (int x = 0; x < pickerBitmap.getWidth(); x++) {
                                            int i = x + (pickerBitmap.getWidth() * y);
                                            int pixRed = Color.red(rgbtableMain[i]);
                                            int pixGreen = Color.green(rgbtableMain[i]);
                                            int pixBlue = Color.blue(rgbtableMain[i]);

                                            if (rgbtableMain[i] == currentColor) {
                                                pickerX = x;
                                                pickerY = y;
                                                handleDrawable.setColor(Color.rgb(redInt, greenInt, blueInt));
                                                int halfbackgroundWidth = backgroundWidth / 2;
                                                int halfbackgroundHeight = backgroundHeight / 2;
                                                // Margins are the pixel's offset from the picker
                                                // centre; for a 400px-wide picker and x = 300, the
                                                // left margin is 100.
                                                int realX = -(halfbackgroundWidth - x);
                                                int realY = -(halfbackgroundHeight - y);
                                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) colorPickerHandle.getLayoutParams();
                                                layoutParams.setMargins(realX, realY, 0, 0);
                                                colorPickerHandle.setLayoutParams(layoutParams);
                                                found = true;
                                                break outerloop;
                                            }

                                            int diffr = Math.abs(redInt - pixRed);
                                            int diffg = Math.abs(greenInt - pixGreen);
                                            int diffb = Math.abs(blueInt - pixBlue);

                                            double distanceSQRT = diffr * diffr + diffg * diffg + diffb * diffb;
                                            if (distanceSQRT < dist) {
                                                dist = distanceSQRT;
                                                xindex = x;
                                                yindex = y;
                                            }

                                        }
                                    }

                                }
                                // Without an exact match, the handle goes to the nearest-colour
                                // pixel the scan found, filled with the target colour rather than
                                // that pixel's colour.
                                if (!found) {
                                    if (dist != Double.MAX_VALUE) {
                                        handleDrawable.setColor(Color.rgb(redInt, greenInt, blueInt));
                                        pickerX = xindex;
                                        pickerY = yindex;

                                        int halfbackgroundWidth = backgroundWidth / 2;
                                        int halfbackgroundHeight = backgroundHeight / 2;
                                        int realX = -(halfbackgroundWidth - xindex);
                                        int realY = -(halfbackgroundHeight - yindex);
                                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) colorPickerHandle.getLayoutParams();
                                        layoutParams.setMargins(realX, realY, 0, 0);
                                        colorPickerHandle.setLayoutParams(layoutParams);
                                    }
                                }
                            }
                            else{
                                // Tunable white: the handle sits on the middle row at the x that
                                // matches the colour temperature, and its colour is read from that
                                // pixel.
                                if(colorTemp == 0){
                                    colorTemp = 346;
                                }
                                // Inverse of positionToCt over 153–500 mireds: 153 maps to the
                                // right edge and 500 to x = 0. For example, 346 mireds on a 300px
                                // picker gives 193/347 = 55.6%, so x = 0.444*300 = 133.
                                int x = (int)((100 - ((colorTemp - 153)/347f)*100)/100 * pickerBitmap.getWidth());
                                int y = pickerBitmap.getHeight() / 2;
                                if(x >= pickerBitmap.getWidth()){
                                    x = pickerBitmap.getWidth() - 1;
                                }
                                int i = x + (pickerBitmap.getWidth() * y);
                                int[] rgbtableMain = new int[pickerBitmap.getHeight() * pickerBitmap.getWidth()];
                                pickerBitmap.getPixels(rgbtableMain, 0, pickerBitmap.getWidth(), 0, 0, pickerBitmap.getWidth(), pickerBitmap.getHeight());

                                currentColor = rgbtableMain[i];
                                int pixRed = Color.red(rgbtableMain[i]);
                                int pixGreen = Color.green(rgbtableMain[i]);
                                int pixBlue = Color.blue(rgbtableMain[i]);
                                handleDrawable.setColor(Color.rgb(pixRed, pixGreen, pixBlue));
                                pickerX = x;
                                pickerY = y;

                                int halfbackgroundWidth = backgroundWidth / 2;
                                int halfbackgroundHeight = backgroundHeight / 2;
                                int realX = -(halfbackgroundWidth - x);
                                int realY = -(halfbackgroundHeight - y);
                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) colorPickerHandle.getLayoutParams();
                                layoutParams.setMargins(realX, realY, 0, 0);
                                colorPickerHandle.setLayoutParams(layoutParams);
                            }
                        }
                    }
                });
            }
            // After the slider is laid out, its progress drawable is drawn into a bitmap and the
            // thumb is moved to the first middle-row pixel equal to currentColor. If none matches,
            // the slider stays where it was.
            if(!tunableWhite && tempSlider != null) {
                ViewTreeObserver vt = tempSlider.getViewTreeObserver();

                if (vt.isAlive()) {
                    vt.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                tempSlider.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } catch (NoSuchMethodError e ) {
                                tempSlider.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                            int hp = CommonUtils.dpToPx(49);
                            int wp = tempSlider.getWidth();

                            // Work starts only once the slider has a width; the bitmap is drawn
                            // 16dp narrower than the slider.
                            if (wp > 0 || wp - CommonUtils.dpToPx(16) > 0) {

                                BitmapDrawable bd = (BitmapDrawable) tempSlider.getProgressDrawable();
                                sliderBitmap = Bitmap.createBitmap(wp - CommonUtils.dpToPx(16), hp, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(sliderBitmap);
                                bd.setBounds(0, 0, canvas.getWidth() - CommonUtils.dpToPx(16), canvas.getHeight());
                                bd.draw(canvas);

                                int[] rgbtableSl = new int[sliderBitmap.getWidth()];
                                int sw = sliderBitmap.getWidth() - CommonUtils.dpToPx(16);

                                sliderBitmap.getPixels(rgbtableSl, 0, sliderBitmap.getWidth(), 0, hp / 2, sliderBitmap.getWidth(), 1);
                                for (int i = 0; i < sliderBitmap.getWidth(); i++) {
                                    if (rgbtableSl[i] == currentColor) {
                                        // The pixel index is scaled over the drawn width to a
                                        // 0–347 progress value; for example, index 100 on a 400px
                                        // width gives 86.
                                        int pval = i * 347 / sw;
                                        tempSlider.setProgress(pval);
                                        break;
                                    }

                                }
                            }
                        }

                    });
                }
            }
        }

        closeButton = (RelativeLayout) view.findViewById(R.id.close_button_rl);
        saveButton = (RelativeLayout) view.findViewById(R.id.save_button_rl);
        resetButton = (RelativeLayout) view.findViewById(R.id.reset_button_rl);

        // Touching lightfixture dismisses dialog and returns to EditLightsFragment
        fixtureImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Fires on every touch event, starting with ACTION_DOWN, so the first contact with
                // the fixture image closes the screen.
                closeButton.performClick();
                return true;
            }
        });
        // Touching EditLightName icon starts EditNameFragment
        if( LmfPermissionsManager.getInstance().canEditLightName()) {
            editNameIcon.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Only the finger lift opens the name editor. Other actions are consumed so
                    // the rest of the gesture still reaches this listener.
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                        return true;
                    }
                    // The name editor gets the room, profile light and LmfLight, with
                    // back_to_control set so it can return to this screen afterwards.
                    Bundle args = new Bundle();
                    args.putParcelable("selected_room", room);
                    args.putParcelable("profile_light", profileLight);
                    args.putParcelable("lmf_light", light);
                    args.putBoolean("back_to_control", true);
                    args.putBoolean("edit_light_name", true);
                    args.putBoolean("edit_room_name", false);
                    EditNameFragment fragment = new EditNameFragment();
                    fragment.setArguments(args);
                    ((HotelActivity) getActivity()).showFragment(fragment);
                    return true;
                }
            });
        }
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // While moods are still connecting, a wait dialog is shown and nothing is saved.
                if( ((HotelActivity)getActivity()).isMoodsConnecting()) {
                    ((HotelActivity)getActivity()).showInitWaitDialog();
					return;
				}


                // With no active mood the change cannot be stored per mood, so the user only gets
                // the off-state warning and the light keeps its temporary state.
                if (moodIndex < 0) {
                    showOffStateWarning();
                    return;
                }
                // Saves only an edited colour outside explore mode. Every other case just closes.
                if (color != null && (userChanged || brightnessChanged) && !profile.isExplore_mode()) {
                    // The Handler is created here on the UI thread, so work posted from the worker
                    // thread below runs on the UI thread.
                    handler = new Handler();
                    progressDialog = ProgressDialog.show(getActivity(), "", "Saving...");
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            int redInt = color.getRed();
                            int greenInt = color.getGreen();
                            int blueInt = color.getBlue();

                            // The stored brightness is the bar position as a fraction; for
                            // example, progress 128 gives about 0.502.
                            float brightness = lightSeekBar.getProgress() / 255f;
                            ConfigMood mood = LmfSDK.getInstance().getMood(moodIndex);
                            if (profile != null) {
                                CustomColorConfig config = new CustomColorConfig(redInt, greenInt, blueInt);
                                // The config is keyed by the light's identifier, stores the bar's
                                // brightness fraction and the current colour temperature, and is
                                // flagged as changed.
                                CustomConfigState state = new CustomConfigState(light.getIdentifier(), config, ((float) lightSeekBar.getProgress()) / 255f, -1);
                                state.setIsChanged(true);
                                state.ct = colorTemp;

                                // Stored under the lowercased mood title, the same key reset uses
                                // to remove it.
                                LmfCustomSettingsManager.getInstance().addCustomConfig(mood.getTitle().toLowerCase(), state);
                                color.setCt(colorTemp);

                                // A zero brightness is sent as an off state, so saving at zero
                                // also turns the light off.
                                if (brightness == 0) {
                                    light.setLightState(new LmfLightState(color, false));
                                } else {
                                    light.setLightState(new LmfLightState(color, true));
                                }
                                LmfSDK.getInstance().setLightState(light, color);

                            }
                            Answers.getInstance().logCustom(new CustomEvent("Saved edited light config"));
                            // The mood is saved for the current room, then saveMoodToBridge saves
                            // it for the paired room.
                            LmfBridgeManager.getInstance().saveMood(profile, mood, room, context);
                            saveMoodToBridge(mood);
                            // For profile usernames containing either of two substrings, the
                            // worker waits a second, asks the activity to refresh its profile, and
                            // waits another second before closing. Failures are logged and the
                            // close still follows.
                            if (HotelActivity.profileUsername.contains("cp_crestron") || HotelActivity.profileUsername.contains("1hotelcp")) {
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

                            // Storing the profile and closing run on the UI thread through the
                            // handler; a store failure is logged and does not stop the close.
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        LmfProfileManager.getInstance().storeProfile(context, profile);
                                    } catch (Exception e) {
                                        Log2.error("" + e.toString());
                                    }
                                    closeButton.performClick();
                                }
                            });
                            // Dismisses the dialog from the worker thread, possibly before the
                            // posted close has run.
                            progressDialog.dismiss();
                        }
                    }).start();
                } else {
                    closeButton.performClick();
                }
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( ((HotelActivity)getActivity()).isMoodsConnecting()) {
                    ((HotelActivity)getActivity()).showInitWaitDialog();
					return;
				}
                // Taps do nothing when there is no active mood, which matches the dimmed button
                // set further down.
                if (moodIndex >= 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Are you sure?")
                            .setMessage("Do you want to reset this bulb settings?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    handler = new Handler();
                                    progressDialog = ProgressDialog.show(getActivity(), "", "Resetting to defaults...");
                                    new Thread(new Runnable() {
                                        public void run() {
                                            // In explore mode nothing is reset, but the worker
                                            // still runs the refresh and close steps below.
                                            if (moodIndex >= 0 && !profile.isExplore_mode()) {
                                                ConfigMood mood = LmfConfigManager.getInstance().getMoods().get(moodIndex);
                                                LmfCustomSettingsManager.getInstance().removeCustomColorSettingsForLight(mood.getTitle(), light.getIdentifier());
                                                // Unlike the lookup in onCreateView, this key
                                                // lowercases the bridge MAC before joining it to the
                                                // identifier.
                                                String lightKey = profileLight.identifier + "@" + profileLight.getBridgeMac().toLowerCase();
                                                DefaultConfigState defState =
                                                        LmfDefaultColorsManager.getInstance().getConfigStateForLight(mood.getTitle(), lightKey);

                                                // A default state from the defaults manager wins.
                                                // Its colour, brightness and colour temperature are
                                                // sent, with the light switched off when the default
                                                // brightness is exactly 0.
                                                if (defState != null) {
                                                    int r = (int) defState.getAttributedColorConfig().getRed();
                                                    int g = (int) defState.getAttributedColorConfig().getGreen();
                                                    int b = (int) defState.getAttributedColorConfig().getBlue();
                                                    int ct = (int) defState.getCT();
                                                    LmfColor defaultColor = new LmfColor(r, g, b);
                                                    defaultColor.setFloatBrightness(defState.getBrightness());
                                                    defaultColor.setCt(ct);
                                                    LmfLightState state = new LmfLightState(defaultColor, true);
                                                    state.setLightId(light.getIdentifier());
                                                    if (defState.getBrightness() == 0f) {
                                                        state.setOn(false);
                                                        light.setLightState(new LmfLightState(defaultColor, false));
                                                    } else {
                                                        light.setLightState(new LmfLightState(defaultColor, true));
                                                    }
                                                    LmfSDK.getInstance().setLightState(light, defaultColor);
                                                } else {
                                                    // Without a stored default, the mood's fixture
                                                    // config is used, with its float brightness turned
                                                    // into an integer by LmfUtils.floatToInt against 253
                                                    // plus one, and the light is always switched on.
                                                    ConfigLightState lightState = mood.getLightConfig(fixtureType, illuminationType);

                                                    LmfColor defaultColor = new LmfColor(lightState.r, lightState.g, lightState.b);
                                                    defaultColor.setBrightness(LmfUtils.floatToInt(lightState.brightness, 253) + 1);
                                                    defaultColor.setCt(lightState.getCt());
                                                    light.setLightState(new LmfLightState(defaultColor, true));
                                                    LmfSDK.getInstance().setLightState(light, defaultColor);
                                                }
                                                // Removes the saved custom entry under the
                                                // lowercased title, resets the mood for this room
                                                // and its paired room, then stores the profile.
                                                LmfCustomSettingsManager.getInstance().removeCustomConfig(mood.getTitle().toLowerCase(), light.getIdentifier());
                                                LmfBridgeManager.getInstance().resetMood(mood.getTitle(), room);
                                                resetMoodOnBridge(mood);

                                                try {
                                                    LmfProfileManager.getInstance().storeProfile(context, profile);
                                                } catch (Exception e) {
                                                    Log2.error("" + e.toString());
                                                }

                                            }
                                            if (HotelActivity.profileUsername.contains("cp_crestron") || HotelActivity.profileUsername.contains("1hotelcp")) {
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
                                                public void run() {
                                                    closeButton.performClick();
                                                }
                                            });
                                            progressDialog.dismiss();
                                        }
                                    }).start();
                                    dialog.dismiss();
                                }

                            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Goes back to the lights list for the same room and profile. The fragment switch
                // is skipped once the fragment is detached, which can happen when a posted close
                // runs late.
                EditLightsFragment fragment = new EditLightsFragment();
                Bundle args = new Bundle();
                args.putParcelable("selected_room", room);
                args.putString("profile_id", profile.getId());
                fragment.setArguments(args);
                if(getActivity() != null) {
                    ((HotelActivity) getActivity()).showBackFragment(fragment);
                }
            }
        });
        // Shows reset as unavailable when there is no active mood; its handler also ignores taps
        // in that case.
        if(moodIndex < 0) {
            resetButton.setAlpha(0.5f);
        }
        rgbtWrapper = (ViewGroup)view.findViewById(R.id.rgbt_wrapper);
        rgbWrapper = (ViewGroup)view.findViewById(R.id.rgb_wrapper);
        tWrapper = (ViewGroup)view.findViewById(R.id.t_wrapper);
        brightnessInput = (EditTextBackEvent) view.findViewById(R.id.brightness_view);
        ctBrightnessInput = (EditTextBackEvent) view.findViewById(R.id.t_brightness_view);
        redInput = (EditTextBackEvent) view.findViewById(R.id.red_view);
        greenInput = (EditTextBackEvent) view.findViewById(R.id.green_view);
        blueInput = (EditTextBackEvent) view.findViewById(R.id.blue_view);
        ctInput = (EditTextBackEvent) view.findViewById(R.id.t_view);

        TextView tlabel = (TextView) view.findViewById(R.id.t_label);
        if(color != null) {
            String brightnessText = String.valueOf(color.getIntBrightness());
            if (innerBrightText != null && innerBrightText.getVisibility() == View.VISIBLE) {
                innerBrightText.setText("" + brightnessText);
            }
        }
        // Numeric fields are shown only with permission. White and tunable lights get the
        // brightness and colour temperature fields (plain white hides colour temperature), while
        // colour lights get brightness and RGB.
        if(LmfPermissionsManager.getInstance().showNumericInput()) {
            if (light != null && (light.getLightType().equals(LmfLight.LightType.TUNABLE_WHITE) || light.getLightType().equals(LmfLight.LightType.WHITE))) {
                tWrapper.setVisibility(View.VISIBLE);
                whiteMode = true;
                if(light.getLightType().equals(LmfLight.LightType.WHITE)) {
                    tlabel.setVisibility(View.GONE);
                    ctInput.setVisibility(View.GONE);
                }
            } else if (light != null && light.getLightType().equals(LmfLight.LightType.COLOR)) {
                rgbWrapper.setVisibility(View.VISIBLE);
                colorMode = true;

            }
            updateBrightnessText();
            updateColorText();
            setupNumericInputs();
        }
        return view;
    }
    @Override public String getFragmentTag() {
        return fragmentTag;
    }

    @Override
    public void openNextScreen() {
        closeButton.performClick();
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public boolean isNavigationVisible() {
        return false;
    }


    /**
     * Drag target on the picker background. It moves the handle as the drag travels, samples
     * pickerBitmap at the touch point, and applies either the colour or the colour temperature.
     * When the drag leaves or ends it puts the handle back at its last good spot.
     */
    class LightDragListener implements View.OnDragListener {


        @Override
        public boolean onDrag(View v, DragEvent event) {

            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Accepting DRAG_STARTED is what makes the view receive the later location,
                    // drop and end events for this drag.
                    return true;
                case DragEvent.ACTION_DRAG_LOCATION:
                    break;
                case DragEvent.ACTION_DROP: {
                    View view = (View) event.getLocalState();
                    // A drop inside the wheel re-adds the handle at the drop point. Re-adding puts
                    // it last among the container's children, so it draws on top. The drop colour
                    // is applied and sent, and the handle gets a fresh touch listener.
                    if (dragging) {
                        ((ViewGroup) view.getParent()).removeView(colorPickerHandle);
                        FrameLayout container = (FrameLayout) v.getParent();
                        container.addView(view);
                        float x = event.getX();
                        float y = event.getY();
                        view.setX(x);
                        view.setY(y);
                        view.setVisibility(View.VISIBLE);
                        // The drop point indexes pickerBitmap directly, which needs the bitmap
                        // scaled to the background's size, as the touch-down handler does.
                        int pixelColor = pickerBitmap.getPixel((int) x, (int) y);
                        handleDrawable.setColor(Color.rgb(Color.red(pixelColor),
                                Color.green(pixelColor), Color.blue(pixelColor)));
                        colorTemp = positionToCt(x, pickerBitmap.getWidth());
                        if (tunableWhite) {
                            applyColorTemp(colorTemp);
                            light.getLightState().setColor(color);
                        } else {
                            applyPickedColor(pixelColor);
                            // A black pixel, such as a transparent corner, is not stored into the
                            // light state, although it is still sent below.
                            if (color.getRed() != 0 || color.getGreen() != 0 || color.getBlue() != 0) {
                                light.getLightState().setColor(color);
                            }
                        }
                        if (!profile.isExplore_mode()) {
                            LmfSDK.getInstance().setLightState(light, color);
                        }
                        colorPickerHandle.setOnTouchListener(new ColorPickerTouchListener());
                        handleDrawable.setColor(Color.rgb(Color.red(pixelColor),
                                Color.green(pixelColor), Color.blue(pixelColor)));
                        return true;
                    }
                    // A drop outside the wheel puts the handle back at the last restored spot and
                    // re-sends the current colour without changing it.
                    ViewGroup owner = (ViewGroup) view.getParent();	//set to parent of handle

                    if (owner == colorPickerContainer) {
                        owner.removeView(colorPickerHandle);
                        FrameLayout container = (FrameLayout) v.getParent();
                        container.addView(view);
                        view.setX(lastX);
                        view.setY(lastY);
                        view.setVisibility(View.VISIBLE);
                        int pixelColor = pickerBitmap.getPixel(lastX, lastY);
                        handleDrawable.setColor(Color.rgb(Color.red(pixelColor),
                                Color.green(pixelColor), Color.blue(pixelColor)));
                        colorTemp = positionToCt(lastX, pickerBitmap.getWidth());
                        if (!profile.isExplore_mode()) {
                            LmfSDK.getInstance().setLightState(light, color);
                        }
                    }
                    break;
                }
                case DragEvent.ACTION_DRAG_ENDED:
                    // A failed drop (result false) makes the handle visible again before the
                    // common restore below.
                    if (isDropFailed(event)) {
                        View vie = (View) event.getLocalState();
                        vie.setVisibility(View.VISIBLE);
                    }
                    // falls through
                case DragEvent.ACTION_DRAG_EXITED: {
                    // Dragging is cleared so a later drop is not treated as an in-wheel drop. The
                    // handle is then placed at pickerX and pickerY, the last in-wheel spot, which
                    // is also saved as lastX and lastY.
                    dragging = false;
                    View view = (View) event.getLocalState();
                    ViewGroup owner = (ViewGroup) view.getParent();	//set to parent of handle

                    if (owner == colorPickerContainer) {
                        owner.removeView(colorPickerHandle);
                        FrameLayout container = (FrameLayout) v.getParent();
                        container.addView(view);
                        view.invalidate();
                        view.setX(pickerX);
                        view.setY(pickerY);
                        view.setVisibility(View.VISIBLE);
                        lastX = pickerX;
                        lastY = pickerY;
                        int pixelColor = pickerBitmap.getPixel(pickerX, pickerY);
                        handleDrawable.setColor(Color.rgb(Color.red(pixelColor),
                                Color.green(pixelColor), Color.blue(pixelColor)));
                        colorTemp = positionToCt(lastX, pickerBitmap.getWidth());
                        if (tunableWhite) {
                            applyColorTemp(colorTemp);
                        } else {
                            applyPickedColor(pixelColor);
                        }

                    }

                    // Returning false after the restore leaves the drag result to the system.
                    return false;
                }
                case DragEvent.ACTION_DRAG_ENTERED:
                    // The real handle is hidden and made transparent while the drag shadow moves
                    // over the wheel.
                    colorPickerHandle.setVisibility(View.INVISIBLE);
                    handleDrawable.setColor(0);
                    return true;
                default:
                    return true;
            }

            // Location updates, and drops that did not finish a drag, move the handle
            float x = event.getX();
            float y = event.getY();

            // Inside the wheel, each location update moves pickerX and pickerY and applies the
            // pixel at once, so the light follows the finger. isTouchInsidePicker also hides the
            // handle as a side effect.
            dragging = isTouchInsidePicker(x, y);
            if (dragging) {
                pickerX = (int) x;
                pickerY = (int) y;
                int pixelColor = pickerBitmap.getPixel(pickerX, pickerY);
                if (tunableWhite) {
                    colorTemp = positionToCt(x, pickerBitmap.getWidth());

                    applyColorTemp(colorTemp);
                } else {
                    applyPickedColor(pixelColor);
                }
                handleDrawable.setColor(Color.rgb(Color.red(pixelColor),
                        Color.green(pixelColor), Color.blue(pixelColor)));
                return true;
            }
            // Outside the wheel, the handle snaps back to the last in-wheel spot and that spot's
            // colour is applied again.
            View view = (View) event.getLocalState();
            ViewGroup owner = (ViewGroup) view.getParent();	//set to parent of handle

            if (owner == colorPickerContainer) {
                owner.removeView(colorPickerHandle);
                FrameLayout container = (FrameLayout) v.getParent();
                container.addView(view);
                view.invalidate();
                view.setX(pickerX);
                view.setY(pickerY);
                view.setVisibility(View.VISIBLE);
                lastX = pickerX;
                lastY = pickerY;
                int pixelColor = pickerBitmap.getPixel(pickerX, pickerY);
                // A fully transparent pixel (value 0) falls back to currentColor so the handle is
                // not made invisible.
                if (pixelColor == 0) {
                    pixelColor = currentColor;
                }
                handleDrawable.setColor(Color.rgb(Color.red(pixelColor),
                        Color.green(pixelColor), Color.blue(pixelColor)));

                if (tunableWhite) {
                    colorTemp = positionToCt(lastX, pickerBitmap.getWidth());
                    applyColorTemp(colorTemp);
                } else {
                    applyPickedColor(pixelColor);
                }
            }

            return false;

        }



    }



    /**
     * Touch handler for the picker handle: a press starts a platform drag that LightDragListener
     * handles, and a lift shows the handle again.
     */
    private final class ColorPickerTouchListener implements View.OnTouchListener {


        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                handleDrawable.setColor(0x00000000);
                ClipData dragData = ClipData.newPlainText("", "");
                View.DragShadowBuilder my = new View.DragShadowBuilder(colorPickerHandle);
                // The handle itself is passed as the drag's local state; every LightDragListener
                // branch casts that back to a View and moves it.
                colorPickerHandle.startDrag(dragData, my, colorPickerHandle, 0);

                // Sizes come from the laid-out view (getWidth and getHeight), not from the measure
                // call. The bitmap is then re-scaled so drag coordinates still match its pixels if
                // the picker was resized.
                colorPickerBg.measure(0, 0);
                backgroundHeight = colorPickerBg.getHeight();
                backgroundWidth = colorPickerBg.getWidth();
                RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) colorPickerContainer.getLayoutParams();
                containerParams.width = backgroundWidth + handleWidth;
                containerParams.height = backgroundHeight + handleHeight;
                colorPickerContainer.setLayoutParams(containerParams);
                colorPickerContainer.requestLayout();
                colorPickerContainer.measure(0, 0);


                pickerBitmap = ((BitmapDrawable) colorPickerBg.getDrawable()).getBitmap();
                pickerBitmap = Bitmap.createScaledBitmap(pickerBitmap, backgroundWidth, backgroundHeight, false);



                return true;
            }


            else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                colorPickerHandle.setVisibility(View.VISIBLE);
            }
            // Returning false for moves and other actions leaves them to the drag system.
            return false;
        }
    }

    private boolean isDropFailed(DragEvent event) {
        boolean dropFailed = false;
        // The drop is treated as failed exactly when the drag result reported false.
        if (!event.getResult()) {
            dropFailed = true;
        }
        return dropFailed;
    }

    /**
     * Stores a picked pixel as the working colour's RGB, remembers it as currentColor, and sends
     * it unless the profile is in explore mode. Brightness stays as it was, since only the
     * channels change. A black pick is kept locally but not written into the light state.
     */
    private void applyPickedColor(int color2) {
        userChanged = true;
        currentColor = (color2);
        int red = Color.red(color2);
        int blue = Color.blue(color2);
        int green = Color.green(color2);
        color.setRed(red);
        color.setGreen(green);
        color.setBlue(blue);
        if(color.getRed() >0 || color.getGreen() > 0 || color.getBlue() > 0) {
            light.getLightState().setColor(color);
        }
        if (!profile.isExplore_mode()){
            LmfSDK.getInstance().setLightState(light, color);
        }

        updateColorText();
    }

    /**
     * True while the latest drag location was inside the wheel; LightDragListener clears it when
     * the drag exits or ends.
     */
    boolean dragging;

    /**
     * Tests a touch against a circle centred at (radius, radius), with radius half the picker
     * height, shrunk by 4dp. For example, height 400 at density 2 gives a limit of 192, so (200,
     * 10) lies 190 from the centre and is inside.
     */
    public boolean isTouchInsidePicker(float touchX, float touchY) {
        // Distance from center of the circle to the sides.
        float radius = (backgroundHeight / 2);
        // The diameter of the arc need to be slightly narrowed down to prevent drag effect overflow
        float stripeStroke = radius - (4 * getResources().getDisplayMetrics().density);
        float squareX = (radius - touchX) * (radius - touchX);
        float squareY = (radius - touchY) * (radius - touchY);
        float hypotenuse = squareX + squareY;
        // If touch is within the circle then perform dragging
        if (hypotenuse < stripeStroke*stripeStroke) {
            Log2.info("Location is valid, hypotenuse is "+Math.sqrt(hypotenuse));
            // Hides the handle whenever a location is inside, so callers change its visibility
            // just by asking.
            colorPickerHandle.setVisibility(View.INVISIBLE);
            return true;
        } else {
            Log2.info("Location is invalid, hypotenuse is " + Math.sqrt(hypotenuse));
            return false;
        }
    }

    /**
     * Mirrors a saved mood to a second room. From the all-rooms view it uses the light's own room,
     * otherwise the all-rooms room. With only one room there is nothing to mirror.
     */
    private void saveMoodToBridge(ConfigMood mood) {
        if( LmfRoomManager.getInstance().getRooms().size() == 1) {
            return;
        }
        ProfileRoom newRoom;
        if(room.getRoomIdentifier().equalsIgnoreCase(Profile.ALL_ROOM_ID)) {
            newRoom = LmfRoomManager.getInstance().getRoomByIdentifier(profileLight.getRoomIdentifier());
        }
        else {
            newRoom = LmfRoomManager.getInstance().getRoomByIdentifier(Profile.ALL_ROOM_ID);

        }
        LmfBridgeManager.getInstance().saveMood(profile, mood, newRoom, context);
    }

    /**
     * Same room pairing as saveMoodToBridge, but resets the mood on the paired room.
     */
    private void resetMoodOnBridge(ConfigMood mood) {
        if( LmfRoomManager.getInstance().getRooms().size() == 1) {
            return;
        }
        ProfileRoom newRoom;
        if(room.getRoomIdentifier().equalsIgnoreCase(Profile.ALL_ROOM_ID)) {
            newRoom = LmfRoomManager.getInstance().getRoomByIdentifier(profileLight.getRoomIdentifier());
        }
        else {
            newRoom = LmfRoomManager.getInstance().getRoomByIdentifier(Profile.ALL_ROOM_ID);

        }
        LmfBridgeManager.getInstance().resetMood(mood.getTitle(), newRoom);
    }



    /**
     * Tells the user that, with no active mood, the change stays temporary and is not saved.
     */
    private void showOffStateWarning() {
        new AlertDialog.Builder(getActivity())
                .setTitle("ATTENTION")
                .setMessage("Please note that in the OFF state the changes are temporary.")

                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }

                }).show();
    }

    /**
     * Stores a colour temperature in mireds on the working colour and writes it into the light
     * state, turning the light on if it has brightness but is off. It sends the state unless in
     * explore mode and refreshes the numeric fields.
     */
    private void applyColorTemp(int ct){
        userChanged = true;
        color.setCt(ct);
        light.getLightState().setColor(color);
        if(color.getBrightness() > 0f && !light.getLightState().isOn()){
            light.getLightState().setOn(true);
        }
        if (!profile.isExplore_mode()){
            LmfSDK.getInstance().setLightState(light, color);
        }

        updateColorText();



    }

    private int kelvinToMired(int kelvin){
        // Reciprocal conversion, truncated; for example, 4000K gives 250 mireds and 3500K gives
        // 285.
        float fc = 1000000f / (float) kelvin;
        return (int) fc;
    }
    private int miredToKelvin(int mired){
        // Same reciprocal in the other direction; for example, 346 mireds gives 2890K.
        float fc = 1000000f / (float) mired;
        return (int) fc;
    }

    public void hideKeyboard(View view) {
        if(getActivity() != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the soft keyboard for the window that holds the given view. It is skipped once
            // the fragment is detached.
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0, null);
        }
    }
    private void updateBrightnessText(){
        if(color != null) {
            String brightnessText = String.valueOf(color.getIntBrightness());
            // The brightness text goes to the field for the current mode and to the arc label when
            // visible. With neither mode set, only the arc label changes.
            if (whiteMode) {

                ctBrightnessInput.setText(brightnessText);
            } else if (colorMode) {
                brightnessInput.setText(brightnessText);
            }

            if (innerBrightText != null && innerBrightText.getVisibility() == View.VISIBLE) {
                innerBrightText.setText("" + brightnessText);
            }
        }
    }
    private void updateColorText(){
        if(color != null) {
            // White mode shows the colour temperature in mireds; colour mode shows the three RGB
            // channels as 0–255 integers.
            if(whiteMode) {
                String colorText = String.valueOf(color.getCt());
                ctInput.setText(colorText);
            }
            else if(colorMode) {
                String redText = String.valueOf(color.getRed());
                String greenText = String.valueOf(color.getGreen());
                String blueText = String.valueOf(color.getBlue());
                redInput.setText(redText);
                greenInput.setText(greenText);
                blueInput.setText(blueText);
            }
        }
    }

    /**
     * Each listener refers to fields found in onCreateView, so this runs only after that setup and
     * only with numeric input allowed.
     */
    private void setupNumericInputs(){
        attachInputListeners(redInput);
        attachInputListeners(greenInput);
        attachInputListeners(blueInput);
        attachInputListeners(ctInput);

        setupBrightnessInputs();
        setupImeBackListeners();

    }

    private void attachInputListeners(final EditText editText){
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // On Done, an empty field becomes 155 in white mode or 0 in colour mode. In white
                // mode the value is then clamped to 155–499 mireds, about 6451K down to 2004K,
                // before it is applied and the keyboard closed.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    if(editText.getText().toString().isEmpty()){
                        if(whiteMode){
                            editText.setText("155");
                        }
                        else if(colorMode){
                            editText.setText("0");
                        }
                    }
                    int textValue = 0;
                    if(whiteMode) {
                        try {
                            textValue = Integer.parseInt(editText.getText().toString());
                        }
                        catch (Exception e){Log2.error(e.toString());}
                        // The clamp rewrites the text, and applyTextInput then reads the clamped
                        // text; for example, 600 becomes 499.
                        if(textValue > 499){
                            editText.setText("499");

                        }
                        else if(textValue < 155){
                            editText.setText("155");

                        }
                    }
                    applyTextInput(editText);
                    hideKeyboard(editText);
                    editText.clearFocus();

                    return true;
                }
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typed text that does not parse, including an empty field, counts as 0 and is
                // never clamped here.
                int ctval = 0;
                if(s != null){
                    try {
                        ctval = Integer.parseInt(s.toString());
                    }
                    catch (Exception e){}
                    if(colorMode){
                        // setText inside the watcher calls it again; the value written then no
                        // longer exceeds the limit, so the loop stops after one pass.
                        if(ctval > 255){
                            editText.setText("255");

                        }
                    }
                    else if(whiteMode){
                        // count is the number of characters inserted by this edit, so the
                        // white-mode clamp runs only for edits that insert three or more
                        // characters at once, such as a paste or setText. Digits typed one at a
                        // time are clamped on Done instead.
                        if(count > 2) {
                            if (ctval > 499) {
                                editText.setText("499");

                            } else if (ctval < 155) {
                                editText.setText("155");

                            }

                        }

                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    private void applyTextInput(EditText editText){
        int value = 0;
        // Text that does not parse is ignored and nothing is sent.
        try {
            value = Integer.parseInt(editText.getText().toString());
        }
        catch (Exception e){
            return;
        }
        if(colorMode) {
            // Only the field that raised the event is written; the other two channels keep their
            // current values.
            if (editText.equals(redInput)) {
                color.setRed(value);
            } else if (editText.equals(greenInput)) {
                color.setGreen(value);
            } else if (editText.equals(blueInput)) {
                color.setBlue(value);
            }
        }
        else if(whiteMode){
            color.setCt(value);
            this.colorTemp = value;
        }
        // The handle is moved to match the new value before the light is updated, which needs
        // pickerBitmap to exist already.
        updatePickerPosition();
        if(whiteMode) {
            pushCtToLight();
        }
        else if(colorMode){
            pushColorToLight();
        }

    }

    private void setupBrightnessInputs(){
        // Brightness fields take a percentage. On Done, an empty field becomes 0, the value is
        // clamped to 0–100, the bar is moved and the brightness committed.
        brightnessInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if(actionId == EditorInfo.IME_ACTION_DONE){
                    if(brightnessInput.getText().toString().isEmpty()){
                        brightnessInput.setText("0");
                    }
                    int brightness = 0;
                    try {
                        brightness = Integer.parseInt(brightnessInput.getText().toString());
                    }
                    catch (Exception e){Log2.error(e.toString());}
                    if(brightness > 100){
                        brightnessInput.setText("100");
                        brightness = 100;
                    }
                    else if(brightness < 0){
                        brightnessInput.setText("0");
                        brightness = 0;
                    }
                    // Percent to bar units, truncated; for example, 50 becomes 127. The bar's
                    // listener dims live and moves the arc before applyBrightness commits.
                    lightSeekBar.setProgress((int)(brightness / 100f * 255));
                    hideKeyboard(brightnessInput);
                    brightnessInput.clearFocus();
                    applyBrightness();

                    return true;
                }
                return false;
            }
        });
        brightnessInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Unparsable text counts as 0 and is left alone; values above 100 are rewritten at
                // once to 100.
                int ctval = 0;
                if(s != null){
                    try {
                        ctval = Integer.parseInt(s.toString());
                    }
                    catch (Exception e){}

                    if(ctval > 100){
                        brightnessInput.setText("100");

                    }
                    else if(ctval < 0) {
                        brightnessInput.setText("0");
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Same Done handling as the RGB-mode brightness field, for the white-mode brightness
        // field.
        ctBrightnessInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if(actionId == EditorInfo.IME_ACTION_DONE){
                    if(ctBrightnessInput.getText().toString().isEmpty()){
                        ctBrightnessInput.setText("0");
                    }
                    int brightness = 0;
                    try {
                        brightness = Integer.parseInt(ctBrightnessInput.getText().toString());
                    }
                    catch (Exception e){Log2.error(e.toString());}
                    if(brightness > 100){
                        ctBrightnessInput.setText("100");
                        brightness = 100;
                    }
                    else if(brightness < 0){
                        ctBrightnessInput.setText("0");
                        brightness = 0;
                    }
                    lightSeekBar.setProgress((int)(brightness / 100f * 255));
                    hideKeyboard(ctBrightnessInput);
                    ctBrightnessInput.clearFocus();
                    applyBrightness();

                    return true;
                }
                return false;
            }
        });
        ctBrightnessInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int ctval = 0;
                if(s != null){
                    try {
                        ctval = Integer.parseInt(s.toString());
                    }
                    catch (Exception e){}

                    if(ctval > 100){
                        ctBrightnessInput.setText("100");
                    }
                    else if(ctval < 0) {
                        ctBrightnessInput.setText("0");
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Returns false for every key, so back presses pass through; the keyboard-back case is
        // handled by the ImeBackListener set below.
        ctBrightnessInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
                    if(event.getAction() == KeyEvent.ACTION_UP){

                    }
                }
                return false;
            }
        });
    }

    /**
     * When the keyboard is closed with back, each field drops its uncommitted text by rewriting it
     * from the working colour, then loses focus.
     */
    private void setupImeBackListeners(){
        brightnessInput.setOnEditTextImeBackListener(new EditTextBackEvent.ImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {
                updateBrightnessText();
                brightnessInput.clearFocus();
            }
        });
        ctBrightnessInput.setOnEditTextImeBackListener(new EditTextBackEvent.ImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {
                updateBrightnessText();
                ctBrightnessInput.clearFocus();
            }
        });
        redInput.setOnEditTextImeBackListener(new EditTextBackEvent.ImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {
                updateColorText();
                redInput.clearFocus();
            }
        });
        greenInput.setOnEditTextImeBackListener(new EditTextBackEvent.ImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {
                updateColorText();
                greenInput.clearFocus();
            }
        });
        blueInput.setOnEditTextImeBackListener(new EditTextBackEvent.ImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {
                updateColorText();
                blueInput.clearFocus();
            }
        });
        ctInput.setOnEditTextImeBackListener(new EditTextBackEvent.ImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {
                updateColorText();
                ctInput.clearFocus();
            }
        });
    }
    /**
     * Moves the handle to match the working colour after a numeric edit. White mode computes an x
     * from the colour temperature on the middle row; colour mode runs the nearest-colour search
     * again. Unlike the layout pass, this sets the handle's X and Y directly instead of its
     * margins.
     */
    private void updatePickerPosition(){
        Log2.error("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        if(whiteMode){
            // Same mapping as in the layout pass: 0 falls back to 346 mireds, and 153–500 mireds
            // maps from the right edge to the left.
            if(colorTemp == 0){
                colorTemp = 346;
            }
            int x = (int)((100 - ((colorTemp - 153)/347f)*100)/100 * pickerBitmap.getWidth());
            int y = pickerBitmap.getHeight() / 2;
            if(x >= pickerBitmap.getWidth()){
                x = pickerBitmap.getWidth() - 1;
            }
            int i = x + (pickerBitmap.getWidth() * y);
            int[] rgbtableMain = new int[pickerBitmap.getHeight() * pickerBitmap.getWidth()];
            pickerBitmap.getPixels(rgbtableMain, 0, pickerBitmap.getWidth(), 0, 0, pickerBitmap.getWidth(), pickerBitmap.getHeight());

            currentColor = rgbtableMain[i];
            int pixRed = Color.red(rgbtableMain[i]);
            int pixGreen = Color.green(rgbtableMain[i]);
            int pixBlue = Color.blue(rgbtableMain[i]);
            handleDrawable.setColor(Color.rgb(pixRed, pixGreen, pixBlue));
            pickerX = x;
            pickerY = y;

            int halfbackgroundWidth = backgroundWidth / 2;
            int halfbackgroundHeight = backgroundHeight / 2;
            colorPickerHandle.setX(x);
            colorPickerHandle.setY(y);
        }
        else if(colorMode) {
            // Colour-mode search: the target is the colour at full value, an exact pixel match
            // stops the scan, and otherwise the nearest pixel is kept.
            int[] rgbtableMain = new int[pickerBitmap.getHeight() * pickerBitmap.getWidth()];
            pickerBitmap.getPixels(rgbtableMain, 0, pickerBitmap.getWidth(), 0, 0, pickerBitmap.getWidth(), pickerBitmap.getHeight());
            float[] hsv = color.toHSB();
            int hdegrees = LmfUtils.floatToInt(hsv[0], 360);
            int spercent = LmfUtils.floatToInt(hsv[1], 100);
            int vpercent = LmfUtils.floatToInt(hsv[2], 100);
            if (vpercent != 100) {
                int[] rgb = LmfUtils.HSVtoRGB(hdegrees, spercent / 100f, 1f);
                currentColor = Color.rgb(rgb[0], rgb[1], rgb[2]);
            }
            int redInt2 = Color.red(currentColor);
            int greenInt2 = Color.green(currentColor);
            int blueInt2 = Color.blue(currentColor);


            double dist = Integer.MAX_VALUE;
            int xindex = 0;
            int yindex = 0;
            boolean found = false;
            outerloop:
            {
                for (int y = 0; y < pickerBitmap.getHeight(); y++) {
                    for (int x = 0; x < pickerBitmap.getWidth(); x++) {
                        int i = x + (pickerBitmap.getWidth() * y);
                        int pixRed = Color.red(rgbtableMain[i]);
                        int pixGreen = Color.green(rgbtableMain[i]);
                        int pixBlue = Color.blue(rgbtableMain[i]);

                        if (rgbtableMain[i] == currentColor) {
                            Log2.error("found");
                            pickerX = x;
                            pickerY = y;
                            handleDrawable.setColor(Color.rgb(redInt2, greenInt2, blueInt2));
                            int halfbackgroundWidth = backgroundWidth / 2;
                            int halfbackgroundHeight = backgroundHeight / 2;
                            colorPickerHandle.setX(x);
                            colorPickerHandle.setY(y);
                            found = true;
                            break outerloop;
                        }

                        int diffr = Math.abs(redInt2 - pixRed);
                        int diffg = Math.abs(greenInt2 - pixGreen);
                        int diffb = Math.abs(blueInt2 - pixBlue);

                        double distanceSQRT = diffr * diffr + diffg * diffg + diffb * diffb;
                        // Only pixels within half the picker width of its centre qualify as
                        // nearest matches, so the handle is not placed on corner pixels outside
                        // the wheel.
                        boolean inCircle = Math.sqrt((x - backgroundWidth / 2) * (x - backgroundWidth / 2) + (y - backgroundHeight / 2) * (y - backgroundHeight / 2)) > (backgroundWidth / 2f) ? false : true;
                        if (distanceSQRT < dist && inCircle) {
                            dist = distanceSQRT;
                            xindex = x;
                            yindex = y;
                        }

                    }
                }

            }
            // With no exact match, the handle goes to the nearest in-wheel pixel, filled with the
            // target colour.
            if (!found) {
                if (dist != Double.MAX_VALUE) {
                    Log2.error("!found");
                    handleDrawable.setColor(Color.rgb(redInt2, greenInt2, blueInt2));
                    pickerX = xindex;
                    pickerY = yindex;

                    int realX = -(backgroundWidth / 2 - xindex);
                    int realY = -(backgroundHeight / 2 - yindex);
                    Log2.error("bg_width=" + backgroundWidth + ", bg_height=" + backgroundHeight);
                    Log2.error("bestx=" + xindex + ", besty=" + yindex);
                    Log2.error("realx=" + realX + ", realy=" + realY);
                    colorPickerHandle.setX(xindex);
                    colorPickerHandle.setY(yindex);

                    Log2.error("container width=" + colorPickerContainer.getLayoutParams().width +", container height=" + colorPickerContainer.getLayoutParams().height);
                    Log2.error("left margin=" + ((FrameLayout.LayoutParams) colorPickerHandle.getLayoutParams()).leftMargin +", top margin=" + ((FrameLayout.LayoutParams) colorPickerHandle.getLayoutParams()).topMargin);
                    Log2.error("pickerx=" + colorPickerHandle.getX() + ", pickery=" + colorPickerHandle.getY());
                }
            }
        }
    }

    /**
     * Same light-state update as applyColorTemp for a colour temperature already stored on the
     * colour, but it checks profile for null before the explore-mode test.
     */
    private void pushCtToLight(){
        userChanged = true;
        light.getLightState().setColor(color);
        if(color.getBrightness() > 0f && !light.getLightState().isOn()){
            light.getLightState().setOn(true);
        }
        if (profile != null && ! profile.isExplore_mode()){
            LmfSDK.getInstance().setLightState(light, color);
        }

    }
    /**
     * Sends the edited RGB unless in explore mode or without a profile. A black colour is sent but
     * not written into the light state.
     */
    private void pushColorToLight(){
        userChanged = true;
        if(color.getRed() >0 || color.getGreen() > 0 || color.getBlue() > 0) {
            light.getLightState().setColor(color);
        }


        if (profile != null && ! profile.isExplore_mode()){
            LmfSDK.getInstance().setLightState(light, color);
        }
    }
    /**
     * Maps an x position to mireds, with the left edge at 500 and the right edge at 153; for
     * example, the middle of the width gives 50% of 347 = 173, plus 153, which is 326.
     */
    private int positionToCt(float x, int width){
        float percent = x/ width;
        percent = 100 - percent*100;
        percent = (percent / 100) * 347;
        return (int)percent + 153;
    }
}
