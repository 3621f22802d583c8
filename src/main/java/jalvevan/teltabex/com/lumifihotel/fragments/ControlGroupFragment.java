/*
 * Edits the color, color temperature or brightness of one room's lights for the mood that is
 * active in that room, sending each change live and saving it on request. onCreateView reads the
 * room and the all_lights, colored_lights and dimmable flags, gathers the matching lights into
 * lights, lightMap and profileLights, and derives the starting color, brightness and mired
 * temperature from custom, default or mood settings. It then builds one of three layouts: a
 * brightness arc for dimmable lights, a kelvin arc for a single tunable group, or a picker image
 * with a draggable handle, plus an optional temperature strip and numeric fields. Every control
 * writes into the shared currentColor and currentCt and pushes a group or per-light state unless
 * the profile is in explore mode. Save and reset run on worker threads that store per-light
 * settings, update this and related rooms' moods, store the profile and then return to the lights
 * list through the close button.
 */
package jalvevan.teltabex.com.lumifihotel.fragments;

import android.annotation.SuppressLint;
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
import android.util.Log;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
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

import app.logging.Log2;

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
import com.teltabex.sdk.lib.model.lmf.LmfBridge;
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

import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.tools.CommonUtils;
import jalvevan.teltabex.com.lumifihotel.view.EditTextBackEvent;
import jalvevan.teltabex.com.lumifihotel.view.SeekArc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Screen contract for the host activity: the overrides below report a fixed tag, no full screen
 * and no navigation, and openNextScreen acts like pressing close.
 */
public class ControlGroupFragment extends Fragment implements ScreenContract {

    /**
     * Host activity cached in onCreateView; the save and reset workers call its profile refresh
     * through this field.
     */
    HotelActivity activity;
    private RelativeLayout actionBarLayout;
    ImageView editNameButton;
    /**
     * Application context taken in onCreateView; the save path hands it to saveMood and
     * storeProfile from its worker thread.
     */
    Context context;
    boolean coloredLights;
    RelativeLayout closeButton, saveButton, resetButton;
    /**
     * Working color that every control edits: picker drags and the strip set its RGB, temperature
     * controls set its ct, brightness controls set its brightness. Save copies it into each
     * light's custom settings. onCreateView assigns it on every path, falling back to black when
     * no stored color applies.
     */
    LmfColor currentColor = null;
    /**
     * Position of the room's active mood, read from the room in onCreateView and again in
     * onResume; save and reset look the mood up by it.
     */
    int moodIndex;
    ConfigMood mood;
    /**
     * colorChanged and brightnessChanged decide whether Save writes anything: with both false the
     * button only closes the screen. allLights and dimmable come from the fragment arguments and,
     * with coloredLights, pick the layout.
     */
    boolean colorChanged = false, allLights = false, dimmable = false;
    boolean brightnessChanged = false;
    private SeekBar brightnessSeekBar, tempSeekBar;
    private RelativeLayout controlLightWrapper;
    FrameLayout pickerContainer;
    /**
     * Pixel sizes measured at runtime. handleWidth and handleHeight stay 0 until the handle is
     * measured in the non-dimmable branch, so the dimmable branch sizes the container to the
     * picker alone.
     */
    int handleWidth, handleHeight, pickerHeight, pickerWidth;
    ImageView pickerBackground, pickerHandle;
    /**
     * Created on the UI thread inside the save and reset clicks, so the close click posted by
     * their worker threads runs on the UI thread.
     */
    Handler handler;
    private ProgressDialog progressDialog;
    /**
     * lights, lightMap and profileLights are appended together in onCreateView, one entry per
     * matching light, so profileLights.get(0) is also a key of lightMap.
     */
    private ArrayList<LmfLight> lights = new ArrayList<>();
    private HashMap<ProfileLight, LmfLight> lightMap = new HashMap<>();
    private ProfileRoom selectedRoom;
    private Profile profile = null;
    ArrayList<ProfileLight> profileLights = new ArrayList<>();
    /**
     * Exactly one of these is set in onCreateView: temperatureMode for all lights, tunable or
     * dimmable groups, colorMode for colored groups. Clamping, picker placement and which numeric
     * fields show all branch on them.
     */
    private boolean temperatureMode = false, colorMode = false;
    ViewGroup tunableSeekWrap, brightnessSeekWrap;
    SeekArc tunableSeekArc, brightnessSeekArc;
    TextView innerBrightnessText, kelvinText;
    ViewGroup rgbtWrapper, rgbWrapper, temperatureWrapper;
    EditTextBackEvent redInput, greenInput, blueInput, tunableBrightnessInput, ctInput, brightnessInput;
    GradientDrawable handleDrawable;
    /**
     * ARGB of the picker or strip pixel last chosen; movePickerToColor and the picker's first
     * layout set it, and the temperature strip looks for this exact value to place its thumb.
     */
    int selectedColor;
    /**
     * Color temperature in mired, as kelvinToMired and positionToCt produce; positionToCt yields
     * 153 to 500, and 0 is replaced by 346 wherever it is used for placement.
     */
    int currentCt;
    /**
     * Picker background bitmap rescaled to the view's size, so a view coordinate is also a pixel
     * coordinate. It is built in the global layout callback and again on each touch-down, and the
     * drag and placement code read pixels from it.
     */
    Bitmap pickerBitmap;
    PickerTouchListener touchListener;
    DragListener dragListener;
    /**
     * pickerX and pickerY hold the last handle position accepted inside the wheel; lastPickerX and
     * lastPickerY copy them when a drag ends or leaves, and a drop that is not accepted puts the
     * handle back there.
     */
    int lastPickerY, lastPickerX;
    int pickerX = 0, pickerY = 0;
    /**
     * Set on each drag location from isInsidePicker; a drop is applied only when the last location
     * checked was inside.
     */
    boolean dragging;
    /**
     * Temperature strip rendered into a bitmap so its colors can be read per pixel.
     */
    Bitmap tempBitmap;
    private String fragmentTag = "ControlGroupsFragment";

    /**
     * Treats the picker as a circle centred at (h/2, h/2), h being pickerHeight, with radius h/2
     * minus 4 dp, and compares squared distances. Example: h = 400 at density 2 gives centre 200
     * and radius 192; point (300, 300) has squared distance 20000, below 36864, so it is inside.
     * As a side effect it hides the handle whenever the point is inside.
     */
    public boolean isInsidePicker(float x, float y) {
        // The half is an integer division before widening, so an odd height of 401 gives a centre
        // of 200.
        float center = this.pickerHeight / 2;
        float radius = center - 4 * getResources().getDisplayMetrics().density;
        float dx = (float) Math.abs(x - center);
        float dxSquared = Math.abs(dx * dx);
        float dy = (float) Math.abs(y - center);
        float distanceSquared = dxSquared + Math.abs(dy * dy);

        if (distanceSquared < (radius * radius)) {
            Log2.info("Location is valid, hypotenuse is " + Math.sqrt(distanceSquared));
            pickerHandle.setVisibility(View.INVISIBLE);
            return true;
        } else {
            Log2.info("Location is invalid, hypotenuse is " + Math.sqrt(distanceSquared));
            return false;
        }
    }

    /**
     * Propagates a saved mood: from All Rooms to every other room, or from a single room to All
     * Rooms. It does nothing when the profile has only one room or no lights were collected here.
     * It blocks with sleeps and is called only from the save worker thread.
     */
    private void saveMoodForOtherRooms(ConfigMood title) {
        if ((LmfRoomManager.getInstance().getRooms().size() == 1) || (lightMap.entrySet().size() == 0)) {
            // nothing to save with a single room or without lights

        } else {
            // if All Rooms is selected, save the mood to every other room,
            // otherwise save it to All Rooms as well.
            if (selectedRoom.getRoomIdentifier().equalsIgnoreCase(Profile.ALL_ROOM_ID)) {
                for (ProfileRoom room : LmfRoomManager.getInstance().getRooms()) {
                    // skip the All Rooms entry itself
                    if (room.getRoomIdentifier().equalsIgnoreCase(Profile.ALL_ROOM_ID)) {
                        continue;
                    }
                    LmfBridgeManager.getInstance().saveMood(profile, title, room, context);
                    try {
                        // Spaces consecutive room saves 300 ms apart; with four rooms besides All
                        // Rooms the loop takes at least 1.2 s on top of the saveMood calls
                        // themselves. An interrupt ends that wait early, is logged, and the loop
                        // continues.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        Log2.error(e.toString());
                    }
                }
            } else {
                // From a single room, only the All Rooms entry receives the mood, looked up by its
                // fixed identifier.
                ProfileRoom room = LmfRoomManager.getInstance().getRoomByIdentifier(Profile.ALL_ROOM_ID);
                LmfBridgeManager.getInstance().saveMood(profile, title, room, context);
            }
        }
    }

    /**
     * Same room selection and 300 ms spacing as saveMoodForOtherRooms, but calls resetMood with
     * the mood's title; called only from the reset worker thread.
     */
    private void resetMoodForOtherRooms(ConfigMood title) {
        if ((LmfRoomManager.getInstance().getRooms().size() == 1) || (lightMap.entrySet().size() == 0)) {
            // nothing to reset with a single room or without lights
        } else {
            if (selectedRoom.getRoomIdentifier().equalsIgnoreCase(Profile.ALL_ROOM_ID)) {
                for (ProfileRoom room : LmfRoomManager.getInstance().getRooms()) {
                    // skip the All Rooms entry itself
                    if (room.getRoomIdentifier().equalsIgnoreCase(Profile.ALL_ROOM_ID)) {
                        continue;
                    }

                    LmfBridgeManager.getInstance().resetMood(title.getTitle(), room);
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        Log2.error(e.toString());
                    }
                }
            } else {
                ProfileRoom room = LmfRoomManager.getInstance().getRoomByIdentifier(Profile.ALL_ROOM_ID);
                LmfBridgeManager.getInstance().resetMood(title.getTitle(), room);
            }
        }
    }

    /**
     * Wires a red, green, blue or mired field: the text watcher clamps while typing, and the Done
     * action fills an empty field, clamps the final value and commits it through applyInputValue.
     */
    private void setupValueInput(EditText editText) {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Only the Done action is consumed here; any other action returns false and keeps
                // the default editor behaviour.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // An empty field becomes 155 in temperature mode or 0 in color mode before it
                    // is parsed, so Done commits a number.
                    if (editText.getText().toString().isEmpty()) {
                        if (temperatureMode)
                            editText.setText("155");
                        else if (colorMode)
                            editText.setText("0");
                    }
                    // Mired input is held to 155..499. Example: typing 600 then Done rewrites the
                    // field to 499; typing 90 rewrites it to 155. Unparsable text leaves value at
                    // 0, which also becomes 155.
                    if (temperatureMode) {
                        int value = 0;
                        try {
                            value = Integer.parseInt(editText.getText().toString());
                        } catch (Exception e) {
                            Log2.error(e.toString());
                        }
                        if (value > 499) {
                            editText.setText("499");
                        } else if (value < 155) {
                            editText.setText("155");
                        }
                    }
                    applyInputValue(editText);
                    hideKeyboard(editText);
                    editText.clearFocus();
                    return true;
                }
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Clamps while typing. In color mode anything above 255 is rewritten at once, e.g.
                // 300 becomes 255; the rewrite re-enters this watcher with 255, which passes.
                // Empty or unparsable text counts as 0 and is left alone.
                if (charSequence != null) {
                    int value = 0;
                    try {
                        value = Integer.parseInt(charSequence.toString());
                    } catch (Exception e) {
                    }
                    if (colorMode) {
                        if (value > 255)
                            editText.setText("255");
                    } else if (temperatureMode) {
                        // count is the number of characters just inserted. In temperature mode, only
                        // a paste or a setText of three or more characters is clamped here. Digits
                        // typed one at a time pass through until Done.
                        if (count > 2) {
                            if (value > 499)
                                editText.setText("499");
                            else if (value < 155)
                                editText.setText("155");
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Commits one field into currentColor and sends it. Color mode sets only the channel of the
     * field that fired; temperature mode sets the mired value on both currentColor and currentCt.
     * Text that fails to parse returns before anything changes.
     */
    private void applyInputValue(EditText editText) {
        int value = 0;
        try {
            value = Integer.parseInt(editText.getText().toString());
        } catch (Exception e) {
            return;
        }
        if (colorMode) {
            if (editText.equals(redInput)) {
                currentColor.setRed(value);
            } else if (editText.equals(greenInput)) {
                currentColor.setGreen(value);
            } else if (editText.equals(blueInput)) {
                currentColor.setBlue(value);
            }
        } else if (temperatureMode) {
            currentColor.setCt(value);
            currentCt = value;
        }
        // The handle is moved before sending because, for all lights in temperature mode,
        // applyPickedColor then sends the RGB of the pixel that movePickerToColor just stored in
        // selectedColor.
        movePickerToColor();
        // Temperature goes to the room's _TNB group and color to its _CLR group; both calls set
        // colorChanged so Save will store the result.
        if (temperatureMode) {
            sendTemperatureState();
            if (allLights) {
                applyPickedColor(selectedColor);
            }
        } else if (colorMode) {
            sendColorState();
        }
    }

    /**
     * Applies the seek bar's 0..255 progress to every collected light: each is switched on, its
     * color and currentColor get the progress as brightness, its state is rebuilt from
     * currentColor, and progress 0 builds the state as off. Outside explore mode each light also
     * gets a setBrightness call. brightnessChanged is set only when at least one light is present,
     * so with no lights Save still just closes.
     */
    private void applyBrightness() {
        if (lightMap != null) {
            int progress = brightnessSeekBar.getProgress();
            for (Map.Entry<ProfileLight, LmfLight> entry : lightMap.entrySet()) {
                if (entry.getValue() != null) {
                    LmfLight light = (LmfLight) entry.getValue();
                    light.getLightState().setOn(true);
                    currentColor.setBrightness(progress);
                    brightnessChanged = true;
                    light.getLightState().getColor().setBrightness(progress);
                    if (progress == 0) {
                        light.setLightState(new LmfLightState(currentColor, false));
                    } else {
                        light.setLightState(new LmfLightState(currentColor, true));
                    }
                    if (!profile.isExplore_mode()) {
                        LmfSDK.getInstance().setBrightness(light, currentColor);
                    }
                }
            }
        }
        if (currentColor != null) {
            String brightness = String.valueOf(currentColor.getIntBrightness());
            if (innerBrightnessText != null) {
                if (innerBrightnessText.getVisibility() == View.VISIBLE)
                    innerBrightnessText.setText("" + brightness);
            }
        }
        // The numeric brightness field of the current mode is refreshed from currentColor rather
        // than from the raw progress value.
        updateBrightnessInputs();
    }

    /**
     * Writes currentColor's integer brightness into whichever brightness field belongs to the
     * active mode, and into the centre text when it is visible. The fields are looked up near the
     * end of onCreateView, and the calls made there come after that lookup.
     */
    private void updateBrightnessInputs() {
        if (currentColor != null) {
            String brightness = String.valueOf(currentColor.getIntBrightness());
            if (temperatureMode)
                tunableBrightnessInput.setText(brightness);
            else if (colorMode)
                brightnessInput.setText(brightness);

            if (innerBrightnessText != null) {
                // Set the value for the dimmable mode
                if (innerBrightnessText.getVisibility() == View.VISIBLE)
                    innerBrightnessText.setText("" + brightness);
            }
        }
    }

    /**
     * Refreshes the value fields from currentColor: the mired field in temperature mode, the three
     * channel fields in color mode. Setting the text fires the fields' watchers, which only clamp
     * and send nothing.
     */
    private void updateValueInputs() {
        if (currentColor != null) {
            if (temperatureMode) {
                String ct = String.valueOf(currentColor.getCt());
                ctInput.setText(ct);
            } else if (colorMode) {
                String red = String.valueOf(currentColor.getRed());
                String green = String.valueOf(currentColor.getGreen());
                String blue = String.valueOf(currentColor.getBlue());
                redInput.setText(red);
                greenInput.setText(green);
                blueInput.setText(blue);
            }
        }
    }

    /**
     * Runs only when numeric input is permitted and only after the six fields are looked up, since
     * each call attaches listeners to them.
     */
    private void setupNumericInputs() {
        setupValueInput(redInput);
        setupValueInput(greenInput);
        setupValueInput(blueInput);
        setupValueInput(ctInput);
        setupBrightnessInputs();
        setupImeBackListeners();
    }

    /**
     * Brightness fields take a percentage, while the seek bar holds 0..255. Done clamps to 0..100,
     * scales, moves the seek bar and applies the result to the lights.
     */
    private void setupBrightnessInputs() {
        brightnessInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (brightnessInput.getText().toString().isEmpty()) {
                        brightnessInput.setText("0");
                    }
                    int value = 0;
                    try {
                        value = Integer.parseInt(brightnessInput.getText().toString());
                    } catch (Exception e) {
                        Log2.error(e.toString());
                    }
                    // Example: 150 is rewritten to 100; 50 becomes (50 / 100) × 255 = 127.5,
                    // truncated to 127; 100 becomes 255.
                    if (value > 100) {
                        brightnessInput.setText("100");
                        value = 100;
                    } else if (value < 0) {
                        brightnessInput.setText("0");
                        value = 0;
                    }
                    value = (int) ((value / 100.0f) * 255);
                    // setProgress fires brightnessListener.onProgressChanged, which moves the arc
                    // and dims through the activity, but not onStopTrackingTouch, so
                    // applyBrightness is called explicitly below.
                    brightnessSeekBar.setProgress(value);
                    hideKeyboard(brightnessInput);
                    brightnessInput.clearFocus();
                    applyBrightness();
                    return true;
                }
                return false;
            }
        });
        // Keeps typed text within 0..100 by rewriting it at once; empty or unparsable text counts
        // as 0 and is left as typed.
        brightnessInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence != null) {
                    int value = 0;
                    try {
                        value = Integer.parseInt(charSequence.toString());
                    } catch (Exception e) {
                    }
                    if (value > 100) {
                        brightnessInput.setText("100");
                    } else if (value < 0) {
                        brightnessInput.setText("0");
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Same percentage handling for the temperature-mode brightness field; it drives the same
        // brightnessSeekBar, so both layouts share one brightness source.
        tunableBrightnessInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (tunableBrightnessInput.getText().toString().isEmpty()) {
                        tunableBrightnessInput.setText("0");
                    }
                    int value = 0;
                    try {
                        value = Integer.parseInt(tunableBrightnessInput.getText().toString());
                    } catch (Exception e) {
                        Log2.error(e.toString());
                    }
                    if (value > 100) {
                        tunableBrightnessInput.setText("100");
                        value = 100;
                    } else if (value < 0) {
                        tunableBrightnessInput.setText("0");
                        value = 0;
                    }
                    value = (int) ((value / 100.0f) * 255);
                    brightnessSeekBar.setProgress(value);
                    hideKeyboard(tunableBrightnessInput);
                    tunableBrightnessInput.clearFocus();
                    applyBrightness();
                    return true;
                }
                return false;
            }
        });
        tunableBrightnessInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence != null) {
                    int value = 0;
                    try {
                        value = Integer.parseInt(charSequence.toString());
                    } catch (Exception e) {
                    }
                    if (value > 100) {
                        tunableBrightnessInput.setText("100");
                    } else if (value < 0) {
                        tunableBrightnessInput.setText("0");
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Returns false for every key, so the back key and all others keep their normal handling.
        tunableBrightnessInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    event.getAction();
                }
                return false;
            }
        });
    }

    /**
     * When the keyboard is closed with back, each field is rewritten from currentColor and loses
     * focus, so text typed without pressing Done is discarded rather than applied.
     */
    private void setupImeBackListeners() {
        brightnessInput.setOnEditTextImeBackListener(new EditTextBackEvent.ImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {
                updateBrightnessInputs();
                brightnessInput.clearFocus();
            }
        });
        tunableBrightnessInput.setOnEditTextImeBackListener(new EditTextBackEvent.ImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {
                updateBrightnessInputs();
                tunableBrightnessInput.clearFocus();
            }
        });
        redInput.setOnEditTextImeBackListener(new EditTextBackEvent.ImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {
                updateValueInputs();
                redInput.clearFocus();
            }
        });
        greenInput.setOnEditTextImeBackListener(new EditTextBackEvent.ImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {
                updateValueInputs();
                greenInput.clearFocus();
            }
        });
        blueInput.setOnEditTextImeBackListener(new EditTextBackEvent.ImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {
                updateValueInputs();
                blueInput.clearFocus();
            }
        });
        ctInput.setOnEditTextImeBackListener(new EditTextBackEvent.ImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {
                updateValueInputs();
                ctInput.clearFocus();
            }
        });
    }

    // moves the picker handle to the current color or color temperature
    private void movePickerToColor() {
        Log2.error("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        // Temperature mode maps the mired value onto the picker width: x = (1 − (ct − 153) / 347)
        // × width, at mid-height. Example: width 400 and ct 346 give 193 / 347 ≈ 0.556, so x =
        // 0.444 × 400 = 177; ct 153 gives 400, clamped to 399, and ct 500 gives 0. A ct of 0 is
        // first replaced by 346. pickerBitmap must already be built by the layout callback or a
        // touch.
        if (temperatureMode) {
            if (currentCt == 0)
                currentCt = 346;
            int ctStartValue = 153;
            int slideFull = 347;
            int pixel_x = (int) ((100 - (currentCt - ctStartValue) / (float) slideFull * 100) / 100 * pickerBitmap.getWidth());
            int pixel_y = pickerBitmap.getHeight() / 2;

            if (pixel_x >= pickerBitmap.getWidth())
                pixel_x = pickerBitmap.getWidth() - 1;

            // The whole bitmap is copied out to read the single pixel at (x, mid-height); its
            // color becomes selectedColor and the handle's fill.
            int index = pixel_y * pickerBitmap.getWidth() + pixel_x;
            int[] tempcolor = new int[pickerBitmap.getHeight() * pickerBitmap.getWidth()];
            pickerBitmap.getPixels(tempcolor, 0, pickerBitmap.getWidth(), 0, 0,
                    pickerBitmap.getWidth(), pickerBitmap.getHeight());
            selectedColor = tempcolor[index];
            int redVal = Color.red(tempcolor[index]);
            int greenVal = Color.green(tempcolor[index]);
            int blueVal = Color.blue(tempcolor[index]);
            handleDrawable.setColor(Color.rgb(redVal, greenVal, blueVal));

            pickerX = pixel_x;
            pickerY = pixel_y;
            int halfWidth = pickerWidth / 2;
            int halfHeight = pickerHeight / 2;
            pickerHandle.setX(pixel_x);
            pickerHandle.setY(pixel_y);
            if (allLights) {
                try {
                    selectedColor = pickerBitmap.getPixel(pixel_x, pixel_y);
                } catch (Exception ignore) {
                }
            }
        } else if (colorMode) {
            // Color mode searches the picker bitmap for the pixel that best shows currentColor.
            int[] pixels = new int[pickerBitmap.getHeight() * pickerBitmap.getWidth()];
            pickerBitmap.getPixels(pixels, 0, pickerBitmap.getWidth(), 0, 0, pickerBitmap.getWidth(), pickerBitmap.getHeight());

            // A color below full HSB brightness is searched for as the same hue and saturation at
            // full brightness. At full brightness, the color itself is searched for.
            float[] hsv = currentColor.toHSB();
            int colorHue = LmfUtils.floatToInt(hsv[0], 360);
            int saturation = LmfUtils.floatToInt(hsv[1], 100);
            if (LmfUtils.floatToInt(hsv[2], 100) != 100) {
                int[] rgb = LmfUtils.HSVtoRGB(colorHue, (float) saturation / 100, 1);
                selectedColor = Color.rgb(rgb[0], rgb[1], rgb[2]);
            } else {
                selectedColor = Color.rgb(currentColor.getRed(), currentColor.getGreen(), currentColor.getBlue());
            }
            int redVal = Color.red(selectedColor);
            int greenVal = Color.green(selectedColor);
            int blueVal = Color.blue(selectedColor);

            // Scans rows top to bottom, each row left to right. The first pixel equal to the
            // target, alpha included, ends the search and places the handle. Otherwise it keeps
            // the pixel with the smallest squared RGB distance among those within a circle of
            // radius width/2 around the picker centre; ties keep the earliest pixel. Example:
            // target (255, 0, 0) against (250, 10, 0) gives 25 + 100 + 0 = 125.
            int bestx = 0, besty = 0;
            int diffColor = Integer.MAX_VALUE;
            boolean exactMatch = false;
            search:
            for (int row = 0; row < pickerBitmap.getHeight(); row++) {
                for (int col = 0; col < pickerBitmap.getWidth(); col++) {
                    int arrayIndex = row * pickerBitmap.getWidth() + col;
                    int redVal2 = Color.red(pixels[arrayIndex]);
                    int greenVal2 = Color.green(pixels[arrayIndex]);
                    int blueVal2 = Color.blue(pixels[arrayIndex]);
                    // The exact-match test comes before the in-wheel test, so an exact match
                    // counts wherever it lies in the bitmap.
                    if (pixels[arrayIndex] == selectedColor) {
                        Log2.error("found");
                        pickerX = col;
                        pickerY = row;
                        handleDrawable.setColor(Color.rgb(redVal, greenVal, blueVal));
                        int halfWidth = pickerWidth / 2;
                        int halfHeight = pickerHeight / 2;
                        pickerHandle.setX(col);
                        pickerHandle.setY(row);
                        exactMatch = true;
                        break search;
                    }

                    int rdiff = Math.abs(redVal - redVal2);
                    int gdiff = Math.abs(greenVal - greenVal2);
                    int bdiff = Math.abs(blueVal - blueVal2);
                    int diff = rdiff * rdiff + gdiff * gdiff + bdiff * bdiff;
                    // only pick points inside the color wheel
                    boolean insideWheel = !(Math.sqrt((col - pickerWidth / 2) * (col - pickerWidth / 2)
                            + (row - pickerHeight / 2) * (row - pickerHeight / 2)) > pickerWidth / 2.0F);
                    if (diff < diffColor && insideWheel) {
                        diffColor = diff;
                        bestx = col;
                        besty = row;
                    }
                }
            }

            // Without an exact match the handle moves to the closest in-wheel pixel; if no pixel
            // lies inside the wheel, bestx and besty stay 0 and the handle goes to the top-left
            // corner. The handle is filled with the target color, not the pixel's.
            if (!exactMatch && diffColor != Double.MAX_VALUE) {
                Log2.error("!found");
                handleDrawable.setColor(Color.rgb(redVal, greenVal, blueVal));
                pickerX = bestx;
                pickerY = besty;
                int realx = -(pickerWidth / 2 - bestx);
                int realy = -(pickerHeight / 2 - besty);
                Log2.error("bg_width=" + pickerWidth + ", bg_height=" + pickerHeight);
                Log2.error("bestx=" + bestx + ", besty=" + besty);
                Log2.error("realx=" + realx + ", realy=" + realy);
                pickerHandle.setX(bestx);
                pickerHandle.setY(besty);
                Log2.error("container width=" + pickerContainer.getLayoutParams().width + ", container height="
                        + pickerContainer.getLayoutParams().height);
                Log2.error("left margin=" + ((FrameLayout.LayoutParams) pickerHandle.getLayoutParams()).leftMargin
                        + ", top margin=" + ((FrameLayout.LayoutParams) pickerHandle.getLayoutParams()).topMargin);
                Log2.error("pickerx=" + pickerHandle.getX() + ", pickery=" + pickerHandle.getY());
            }
        }
    }

    @Override
    public String getFragmentTag() {
        return fragmentTag;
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
     * Moving on from this screen follows the same path as the close button: back to the lights
     * list for this room.
     */
    @Override
    public void openNextScreen() {
        closeButton.performClick();
    }

    /**
     * Builds the whole screen and its listeners in one pass. The order matters: lights and the
     * starting color come first, brightness and mired values next, then the mode-specific layout
     * and the buttons, and finally the numeric fields, whose setup reads everything above. Views
     * that depend on real sizes finish in global layout callbacks after this returns.
     */
    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup v,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        int defaultSize2 = (int) (0.04f * HotelActivity.screenHeight);
        // Title size is 4 % of the screen height but never below 18 dp. Example: a 1920 px screen
        // gives 76 px; at density 3, 18 dp is 54 px, so 76 is kept.
        int minTextSize2 = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 18, v.getContext()
                        .getResources().getDisplayMetrics());
        if (minTextSize2 > defaultSize2)
            defaultSize2 = minTextSize2;
        View rootView = inflater.inflate(R.layout.control_group_fragment, v,
                false);
        actionBarLayout = (RelativeLayout) rootView.findViewById(R.id.actionbar);
        // Action bar height is 7.75 % of the screen height, e.g. 148 px on a 1920 px screen.
        actionBarLayout
                .getLayoutParams().height = (int) (0.0775f * HotelActivity.screenHeight);
        actionBarLayout.requestLayout();

        // setting logo image dynamically
        ImageView image = (ImageView) rootView
                .findViewById(R.id.logo_image_group);
        if (HotelActivity.logoBitmap != null)
            image.setImageBitmap(HotelActivity.logoBitmap);

        ((HotelActivity) getActivity()).setCurrentFragment(this);
        ((HotelActivity) getActivity()).updateNavigation();
        // Application context kept for the worker threads; activity is kept for the profile
        // refresh on save and reset.
        context = getActivity().getApplicationContext();
        activity = (HotelActivity) getActivity();
        editNameButton = (ImageView) rootView.findViewById(R.id.edit_light_name);
        // its touch listener is set further below, once a paired bridge is found

        LinearLayout bottomBar = (LinearLayout) rootView
                .findViewById(R.id.bottom_menu_wrapper);
        // Bottom bar is 5.8 % of the screen height, with top padding of a sixth and bottom padding
        // of 1/6.8 of that. Example: 1920 px gives a bar 111 px high, 18 px top and 16 px bottom.
        bottomBar
                .getLayoutParams().height = (int) (0.058000002f * HotelActivity.screenHeight);
        bottomBar.setPadding(0,
                (int) (bottomBar.getLayoutParams().height / 6f), 0,
                (int) (bottomBar.getLayoutParams().height / 6.8f));

        // Arguments must be present and carry a selected_room; its active index selects the mood.
        // Missing flags default to not all lights, colored, not dimmable.
        Bundle args = getArguments();

        selectedRoom = (ProfileRoom) args.getParcelable("selected_room");
        moodIndex = selectedRoom.getActiveIndex();
        allLights = args.getBoolean("all_lights", false);
        coloredLights = args.getBoolean("colored_lights", true);
        dimmable = args.getBoolean("dimmable", false);

        // kelvin label init
        kelvinText = (TextView) rootView.findViewById(R.id.kelvins);

        // bright init
        innerBrightnessText = (TextView) rootView.findViewById(R.id.inner_bright);

        // tunable init
        tunableSeekArc = (SeekArc) rootView.findViewById(R.id.seekArc_tuna);
        tunableSeekWrap = (ViewGroup) rootView.findViewById(R.id.seek_wrap_tuna);

        // dimmable init
        brightnessSeekWrap = (ViewGroup) rootView.findViewById(R.id.seek_wrap);
        brightnessSeekArc = (SeekArc) rootView.findViewById(R.id.seekArc);

        // Mode choice: all lights or any non-colored group uses temperature mode; a colored group
        // uses color mode. Dimmable groups also land in temperature mode.
        if (allLights) {
            temperatureMode = true;
        } else {
            if (coloredLights) {
                colorMode = true;
            } else {
                temperatureMode = true;
            }
        }

        Profile activeProfile = LmfSDK.getInstance().getActiveProfile();

        LmfBridge bridge;

        // Collects the room's lights from every paired bridge. All lights keeps every light the
        // bridge resolves; otherwise a colored group keeps COLOR lights, a dimmable group WHITE
        // lights, and any other group TUNABLE_WHITE lights. Lights that do not resolve are
        // skipped. A profile light listed twice appears twice in profileLights but once in
        // lightMap if its keys compare equal.
        for (ProfileBridge pb : activeProfile.getProfileBridges().getPairedBridges()) {
            bridge = LmfBridgeManager.getInstance().getBridgeByProfile(pb);
            if (selectedRoom != null) {
                for (ProfileLight pLight : pb.getLightsForRoom(selectedRoom
                        .getRoomIdentifier())) {
                    LmfLight light = LmfBridgeManager.getInstance()
                            .getLightByProfile(pLight, bridge);
                    if (allLights) {
                        if (light != null) {
                            profileLights.add(pLight);
                            lights.add(light);
                            lightMap.put(pLight, light);
                        }

                    } else {
                        if (coloredLights) {
                            if (light != null) {
                                if (light.getLightType().equals(
                                        LmfLight.LightType.COLOR)) {
                                    profileLights.add(pLight);
                                    lights.add(light);
                                    lightMap.put(pLight, light);
                                }
                            }
                        } else if (dimmable) {
                            if (light != null) {
                                if (light
                                        .getLightType()
                                        .equals(
                                                LmfLight.LightType.WHITE)) {
                                    profileLights.add(pLight);
                                    lights.add(light);
                                    lightMap.put(pLight, light);
                                }
                            }
                        } else {
                            if (light != null) {
                                if (light.getLightType().equals(
                                        LmfLight.LightType.TUNABLE_WHITE)) {
                                    profileLights.add(pLight);
                                    lights.add(light);
                                    lightMap.put(pLight, light);
                                }
                            }

                        }
                    }
                }
            } else {
                break;
            }
        }

        TextView group_name = (TextView) rootView
                .findViewById(R.id.group_name_textview);
        group_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize2);
        if (selectedRoom != null) {
            group_name.setText(selectedRoom.getRoomName());
        }

        // The mood is read once here; onResume refreshes only moodIndex.
        mood = LmfSDK.getInstance().getMood(moodIndex);

        // The starting color comes from the first collected light, and only for a colored group
        // whose first light is COLOR; every other case starts from black.
        if (profileLights.size() > 0) {
            LmfLight light = (LmfLight) lightMap.get(profileLights.get(0));

            if (light != null && light.getLightType().equals(LmfLight.LightType.COLOR) && coloredLights) {
                //	apply saved settings of *first* light in this room
                if (light != null) {
                    // Custom settings are keyed by mood title and the light's identifier joined to
                    // its bridge MAC with an at sign.
                    String uid = profileLights.get(0).identifier + "@" + profileLights.get(0).getBridgeMac();
                    CustomConfigState customConfigState = LmfCustomSettingsManager.getInstance().getConfigStateForLight(mood.getTitle(), uid);

                    // Without custom settings the light's own current color is used; with them,
                    // the stored RGB and brightness build a new color that also becomes the
                    // light's state.
                    if (customConfigState == null) {
                        currentColor = light.getLightState().getColor();
                        currentCt = currentColor.getCt();
                    } else {
                        int red = (int) customConfigState.getAttributedColorConfig().getRed();
                        int green = (int) customConfigState.getAttributedColorConfig().getGreen();
                        int blue = (int) customConfigState.getAttributedColorConfig().getBlue();
                        currentColor = new LmfColor(red, green, blue);
                        currentColor.setFloatBrightness(customConfigState.getBrightness());
                        currentCt = currentColor.getCt();

                        light.setLightState(new LmfLightState(currentColor, true));
                    }

                    // Any non-zero channel marks the light as on.
                    if (currentColor.getRed() > 0 || currentColor.getGreen() > 0 || currentColor.getBlue() > 0)
                        light.getLightState().setOn(true);
                } else {
                    currentColor = new LmfColor(0, 0, 0);
                }
            } else
                currentColor = new LmfColor(0, 0, 0);
        } else
            currentColor = new LmfColor(0, 0, 0);


        // setting brightness icon, value and listener
        brightnessSeekBar = (SeekBar) rootView.findViewById(R.id.seek_light);
        // Brightness works in 0..255 throughout this screen; the numeric fields convert from
        // percent.
        brightnessSeekBar.setMax(255);
        // Starting brightness is the average over collected lights, each taken from its custom
        // settings, else its default settings, else the mood's config for its fixture and
        // illumination type, scaled from 0..1 to 0..255. Example: two lights at 0.5 and 1.0 give
        // (127.5 + 255) / 2 = 191.25, so progress 191. With no lights the progress is 100.
        // currentCt ends as the value of the last light visited, in HashMap order.
        float sum = 0;
        for (Map.Entry<ProfileLight, LmfLight> entry : lightMap.entrySet()) {
            ProfileLight light = entry.getKey();
            String uid = light.identifier + "@" + light.getBridgeMac().toLowerCase();

            CustomConfigState customConfigState = LmfCustomSettingsManager.getInstance().getConfigStateForLight(mood.getTitle(), uid);
            DefaultConfigState defaultConfigState = LmfDefaultColorsManager.getInstance().getConfigStateForLight(mood.getTitle(), uid);

            if (customConfigState != null) {
                sum += customConfigState.getBrightness() * 255;
                currentCt = customConfigState.getCT();
            } else if (defaultConfigState == null) {
                ConfigLightState defaultLightState = mood.getLightConfig(light.fixtureType, light.illuminationType);

                sum += defaultLightState.brightness * 255;
                currentCt = defaultLightState.getCt();
            } else {
                sum += defaultConfigState.getBrightness() * 255;
                currentCt = defaultConfigState.getCT();
            }
        }
        float average = 100;
        if (lightMap != null && lightMap.size() > 0) {
            average = sum / lightMap.size();
        }
        int initialBrightness = (int) average;

        // Progress is set before the listener is attached, so the starting value does not trigger
        // the activity's dimming call.
        brightnessSeekBar.setProgress(initialBrightness);
        brightnessSeekArc.setProgress(initialBrightness);

        brightnessSeekBar.setOnSeekBarChangeListener(brightnessListener);
        // currentColor receives the averaged brightness and the last light's ct, replacing what
        // the first light's color carried.
        currentColor.setBrightness(initialBrightness);

        currentColor.setCt(currentCt);
        controlLightWrapper = (RelativeLayout) rootView
                .findViewById(R.id.control_light_wrapper);

        pickerContainer = (FrameLayout) rootView
                .findViewById(R.id.colorpicker_container);
        pickerBackground = (ImageView) rootView
                .findViewById(R.id.colorpicker_bg);

        // Dimmable layout: the handle is removed and the picker image hidden, leaving only the
        // brightness arc over an area sized from the image's intrinsic size.
        if (dimmable) {
            pickerContainer.removeView((ImageView) rootView
                    .findViewById(R.id.colorpicker_handle));
            pickerBackground.setVisibility(View.INVISIBLE);
            pickerBackground.setBackgroundColor(Color.TRANSPARENT);
            pickerBackground.measure(0, 0);
            pickerHeight = pickerBackground.getMeasuredHeight();
            pickerWidth = pickerBackground.getMeasuredWidth();

            RelativeLayout.LayoutParams kParams = (RelativeLayout.LayoutParams) pickerContainer
                    .getLayoutParams();
            kParams.width = pickerWidth + handleWidth;
            kParams.height = pickerHeight + handleHeight;
            pickerContainer.setLayoutParams(kParams);

            // Centre text height is a ninth of the picker width, e.g. 44 px for a 400 px picker.
            innerBrightnessText.setTextSize(TypedValue.COMPLEX_UNIT_PX, pickerWidth / 9);

            // Arc moves are mirrored into the seek bar while dragging; releasing the arc does the
            // same per-light work as applyBrightness, with brightness taken from the seek bar.
            brightnessSeekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
                @Override
                public void onProgressChanged(SeekArc seekArc, int progress,
                                              boolean fromUser) {
                    brightnessSeekBar.setProgress(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekArc seekArc) {

                }

                @Override
                public void onStopTrackingTouch(SeekArc seekArc) {
                    int progress = brightnessSeekBar.getProgress();
                    currentColor.setBrightness(progress);
                    if (lightMap != null) {
                        for (Map.Entry<ProfileLight, LmfLight> entry : lightMap.entrySet()) {
                            if (entry.getValue() != null) {
                                LmfLight light = (LmfLight) entry.getValue();
                                light.getLightState().setOn(true);
                                currentColor.setBrightness(progress);
                                brightnessChanged = true;
                                light.getLightState().getColor().setBrightness(progress);
                                if (progress == 0) {
                                    light.setLightState(new LmfLightState(currentColor, false));
                                } else {
                                    light.setLightState(new LmfLightState(currentColor, true));
                                }
                                if (!profile.isExplore_mode()) {
                                    LmfSDK.getInstance().setBrightness(light, currentColor);
                                }

                            }
                        }
                    }
                    if (currentColor != null) {
                        String brightness = String.valueOf(currentColor.getIntBrightness());
                        if (innerBrightnessText != null) {
                            if (innerBrightnessText.getVisibility() == View.VISIBLE)
                                innerBrightnessText.setText("" + brightness);
                        }
                    }
                    updateBrightnessInputs();
                }
            });

            brightnessSeekWrap.setVisibility(View.VISIBLE);
        } else {
            // Non-colored, non-dimmable: all lights get the kelvin picker image; a single tunable
            // group hides the picker and uses the kelvin arc instead.
            if (!coloredLights) {
                if (allLights) {
                    pickerBackground.setImageResource(R.drawable.kelvin_selector);
                } else {
                    // hide color picker because this is a tunable light
                    pickerBackground.setBackgroundColor(Color.TRANSPARENT);
                    rootView.findViewById(R.id.colorpicker_handle).setVisibility(View.INVISIBLE);
                    pickerBackground.setVisibility(View.INVISIBLE);
                    pickerBackground.measure(0, 0);
                    pickerHeight = pickerBackground.getMeasuredHeight();
                    pickerWidth = pickerBackground.getMeasuredWidth();

                    RelativeLayout.LayoutParams kParams = (RelativeLayout.LayoutParams) pickerContainer
                            .getLayoutParams();
                    kParams.width = pickerWidth + handleWidth;
                    kParams.height = pickerHeight + handleHeight;
                    pickerContainer.setLayoutParams(kParams);

                    // Show slider.
                    tunableSeekWrap.setVisibility(View.VISIBLE);
                    kelvinText.setTextSize(TypedValue.COMPLEX_UNIT_PX, pickerWidth / 9);

                    tunableSeekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
                        @Override
                        public void onProgressChanged(SeekArc seekArc, int progress,
                                                      boolean fromUser) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekArc seekArc) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekArc seekArc) {
                            // The arc works in kelvin offset by 2000; the value sent is mired.
                            // Example: progress 1000 is 3000 K, which becomes 1000000 / 3000 = 333
                            // mired.
                            int kelvin = seekArc.getProgress() + 2000;
                            kelvinText.setText(kelvin + "K");

                            Log2.error("TUNASEEK new selected kelvin=" + kelvin);

                            currentCt = kelvinToMired(kelvin);
                            Log2.error("TUNASEEK new selected ct=" + currentCt);

                            setColorTemperature(currentCt);

                        }
                    });

                    // A missing temperature starts at 346 mired, which also keeps miredToKelvin
                    // from dividing by zero. Example: 1000000 / 346 = 2890 K, so the arc starts at
                    // progress 890.
                    if (currentCt == 0) currentCt = 346;
                    Log2.error("TUNASEEK initial selected ct=" + currentCt);

                    int kelvin = miredToKelvin(currentCt);
                    kelvinText.setText(kelvin + "K");

                    int progress = kelvin - 2000;
                    Log2.error("TUNASEEK initial kelvin=" + progress);
                    tunableSeekArc.setProgress(progress);
                }
            }

            // The handle is set up in every non-dimmable layout, including the tunable one where
            // it stays invisible; its drawable is the fill recolored as it moves, transparent
            // until a position is known.
            pickerHandle = (ImageView) rootView
                    .findViewById(R.id.colorpicker_handle);
            handleDrawable = (GradientDrawable) pickerHandle.getBackground();
            handleDrawable.setColor(Color.TRANSPARENT);
            // Measuring the handle fixes handleWidth and handleHeight, used below for the picker
            // inset and the container size.
            pickerHandle.measure(0, 0);
            handleHeight = pickerHandle.getMeasuredHeight();
            handleWidth = pickerHandle.getMeasuredWidth();

            FrameLayout.LayoutParams bParams = (FrameLayout.LayoutParams) pickerBackground
                    .getLayoutParams();
            bParams.setMargins(handleHeight / 2, handleHeight / 2, handleHeight / 2, handleHeight / 2);
            pickerBackground.setLayoutParams(bParams);
            pickerHandle.requestLayout();
            pickerBackground.requestLayout();

            // measure(0, 0) asks for the intrinsic size only; the laid-out size replaces these
            // values in the global layout callback below.
            pickerBackground.measure(0, 0);
            pickerHeight = pickerBackground.getMeasuredHeight();
            pickerWidth = pickerBackground.getMeasuredWidth();
            // For profile usernames containing this marker the temperature picker image replaces
            // the default, and the strip and container sizing below are skipped.
            if (HotelActivity.profileUsername.toLowerCase().contains("samplelodge")) {
                // this client uses the color temperature picker instead of the color picker
                pickerBackground.setImageResource(R.drawable.temp_picker);
            } else {
                // Colored groups also get a temperature strip whose thumb picks a color from the
                // strip's background image.
                if (coloredLights) {
                    // set Temp seekView here.
                    tempSeekBar = (SeekBar) rootView.findViewById(R.id.temp_slider);
                    tempSeekBar.setVisibility(View.VISIBLE);

                    ViewGroup tempSliderWrap = (ViewGroup) rootView.findViewById(R.id.temp_slider_wrap);
                    //get the current padding, thumbs extend beyond the view and you don't want the margin to contain the thumbs
                    int paddingLeft = tempSeekBar.getPaddingLeft();
                    int paddingRight = tempSeekBar.getPaddingRight();
                    //set the padding so the thumbs don't get part of the bg.
                    tempSeekBar.setPadding(0, 0, 0, 0);
                    //get the current margin params and change them to be the same as what the padding was
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tempSliderWrap.getLayoutParams();
                    params.setMargins(params.leftMargin + paddingLeft, 0, params.rightMargin + paddingRight, 0);
                    //set the params
                    tempSliderWrap.setLayoutParams(params);
                    tempSliderWrap.setVisibility(View.VISIBLE);

                    Rect bounds = tempSeekBar.getProgressDrawable().getBounds();
                    tempSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.temp_slider_empty));
                    tempSeekBar.getProgressDrawable().setBounds(bounds);

                    tempSeekBar.setThumb(getResources().getDrawable(R.drawable.temp_slider_thumb));
                    tempSeekBar.invalidate();

                    tempSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Find coordinates of 0/100 % from thumb location
                            final Rect bounds = seekBar.getThumb().getBounds();
                            // Draws the wrap's background into a bitmap as wide as the wrap and 49
                            // dp high, then reads the pixel under the thumb's centre at mid-height
                            // and applies it as the picked color.
                            BitmapDrawable bd = (BitmapDrawable) tempSliderWrap.getBackground();

                            int myWidth = tempSliderWrap.getWidth();
                            final int myHeight = CommonUtils.dpToPx(49);

                            // keep a plain color bitmap in memory instead of passing around the drawable
                            tempBitmap = Bitmap.createBitmap(myWidth, myHeight, Bitmap.Config.ARGB_8888);
                            Canvas c = new Canvas(tempBitmap);
                            bd.setBounds(0, 0, c.getWidth(), c.getHeight());
                            bd.draw(c);

                            int ratio = 100;
                            // Integer steps truncate the thumb centre. Example: centre 250 in a
                            // 600 px wrap gives 25000 / 600 = 41, × 600 = 24600, / 100 = 246. The
                            // result is then clamped to the last column.
                            int pixel_x = bounds.centerX() * ratio / myWidth * myWidth / ratio;

                            if (pixel_x >= tempBitmap.getWidth()) {
                                pixel_x = tempBitmap.getWidth() - 1;
                            }

                            // pick the color under the thumb
                            int pixel_y = myHeight / 2;
                            int p2 = tempBitmap.getPixel(pixel_x, pixel_y);
                            setPickedColor(p2);
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                                      boolean fromUser) {
                        }
                    });

                }
                // The container spans the picker plus one handle size in each direction.
                RelativeLayout.LayoutParams kParams = (RelativeLayout.LayoutParams) pickerContainer
                        .getLayoutParams();
                kParams.width = pickerWidth + handleWidth;
                kParams.height = pickerHeight + handleHeight;
                pickerContainer.setLayoutParams(kParams);
            }

            pickerContainer.requestLayout();
            pickerContainer.measure(0, 0);

            // set picker touch listener to the handle instead of the image
            touchListener = new PickerTouchListener();
            pickerHandle.setOnTouchListener(touchListener);
            dragListener = new DragListener();
            pickerBackground.setOnDragListener(dragListener);
            // Once the picker is laid out, the callback removes itself, falling back to the older
            // removal method when the newer one is missing, then rescales the background bitmap to
            // the real size and places the handle for the lights' current color or temperature.
            ViewTreeObserver observer = pickerBackground.getViewTreeObserver();
            if (observer.isAlive()) {
                observer
                        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @SuppressWarnings("deprecation")
                            @SuppressLint("NewApi")
                            @Override
                            public void onGlobalLayout() {

                                try {
                                    pickerBackground.getViewTreeObserver()
                                            .removeOnGlobalLayoutListener(this);
                                } catch (NoSuchMethodError ignore) {
                                    pickerBackground.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }

                                // Sizes measured earlier are replaced by the laid-out ones, so
                                // pickerBitmap's pixels match view coordinates one to one.
                                pickerHeight = pickerBackground.getHeight();
                                pickerWidth = pickerBackground.getWidth();
                                pickerBitmap = ((BitmapDrawable) pickerBackground.getDrawable()).getBitmap();
                                pickerBitmap = Bitmap.createScaledBitmap(pickerBitmap, pickerWidth, pickerHeight, false);

                                // Colored: the handle is placed only when every collected light
                                // reports an equal color; a single difference leaves it
                                // transparent and unplaced.
                                if (coloredLights) {
                                    int[] pixels = new int[pickerBitmap.getHeight() * pickerBitmap.getWidth()];
                                    pickerBitmap.getPixels(pixels, 0, pickerBitmap.getWidth(), 0, 0, pickerBitmap.getWidth(), pickerBitmap.getHeight());

                                    LmfColor color = null;
                                    boolean exactMatch = false;

                                    // use the lights' color only when all of them share it
                                    for (Map.Entry<ProfileLight, LmfLight> entry : lightMap.entrySet()) {

                                        LmfLight ml = (LmfLight) entry.getValue();
                                        if (ml == null)
                                            continue;

                                        if (color == null) {
                                            color = ml.getLightState().getColor();
                                        } else {
                                            if (!color.equals(ml.getLightState().getColor())) {
                                                color = null;
                                                break;
                                            }
                                        }
                                    }

                                    // Same target and search as movePickerToColor, except that
                                    // every pixel of the bitmap is a candidate and the handle is
                                    // moved through margins measured from the picker centre.
                                    if (color != null) {
                                        float[] hsv = color.toHSB();
                                        int colorHue = LmfUtils.floatToInt(hsv[0], 360);
                                        int saturation = LmfUtils.floatToInt(hsv[1], 100);
                                        int brightness = LmfUtils.floatToInt(hsv[2], 100);
                                        if (brightness != 100) {
                                            int[] rgb = LmfUtils.HSVtoRGB(colorHue, (float) saturation / 100, 1);
                                            selectedColor = Color.rgb(rgb[0], rgb[1], rgb[2]);
                                        } else {
                                            selectedColor = Color.rgb(color.getRed(), color.getGreen(), color.getBlue());
                                        }
                                        int redVal = Color.red(selectedColor);
                                        int greenVal = Color.green(selectedColor);
                                        int blueVal = Color.blue(selectedColor);

                                        int bestx = 0, besty = 0;
                                        int diffColor = Integer.MAX_VALUE;
                                        lf:
                                        for (int i = 0; i < pickerBitmap.getHeight(); i++) {
                                            for (int j = 0; j < pickerBitmap.getWidth(); j++) {
                                                int arrayIndex = i * pickerBitmap.getWidth() + j;
                                                int redVal2 = Color.red(pixels[arrayIndex]);
                                                int greenVal2 = Color.green(pixels[arrayIndex]);
                                                int blueVal2 = Color.blue(pixels[arrayIndex]);
                                                // An exact match moves the handle only when it lies
                                                // right of and below the picker centre; otherwise
                                                // the search still stops and the handle keeps its
                                                // place and transparent fill.
                                                if (pixels[arrayIndex] == selectedColor) {
                                                    bestx = j;
                                                    besty = i;
                                                    pickerX = bestx;
                                                    pickerY = besty;
                                                    exactMatch = true;
                                                    int realx = -(pickerWidth / 2 - bestx);
                                                    int realy = -(pickerHeight / 2 - besty);
                                                    if (realx > 0 && realy > 0) {
                                                        handleDrawable.setColor(Color.rgb(redVal,
                                                                greenVal, blueVal));
                                                        FrameLayout.LayoutParams f_params = (FrameLayout.LayoutParams) pickerHandle
                                                                .getLayoutParams();
                                                        f_params.setMargins(realx, realy,
                                                                0, 0);
                                                        Log.e("BITMAP PARAMS 1", "X: " + realx + " Y: " + realy);

                                                        pickerHandle.setLayoutParams(f_params);
                                                    }
                                                    break lf;
                                                }

                                                int rdiff = Math.abs(redVal - redVal2);
                                                int gdiff = Math.abs(greenVal - greenVal2);
                                                int bdiff = Math.abs(blueVal - blueVal2);
                                                int diff = rdiff * rdiff + gdiff * gdiff + bdiff
                                                        * bdiff;
                                                if (diff < diffColor) {
                                                    diffColor = diff;
                                                    bestx = j;
                                                    besty = i;
                                                }

                                            }
                                        }

                                        if (!exactMatch && diffColor != Double.MAX_VALUE) {
                                            handleDrawable.setColor(Color.rgb(redVal, greenVal, blueVal));

                                            pickerX = bestx;
                                            pickerY = besty;
                                            // Margins are offsets from the centre: bestx 300 on a
                                            // 400 px picker gives a left margin of 100.
                                            int realx = -(pickerWidth / 2 - bestx);
                                            int realy = -(pickerHeight / 2 - besty);
                                            FrameLayout.LayoutParams f_params = (FrameLayout.LayoutParams) pickerHandle
                                                    .getLayoutParams();
                                            f_params.setMargins(realx, realy, 0, 0);
                                            Log.e("BITMAP PARAMS", "X: " + realx + " Y: " + realy);

                                            pickerHandle.setLayoutParams(f_params);
                                        }
                                    }

                                } else {

                                    // Temperature: same mired-to-x mapping as movePickerToColor,
                                    // then margins from the centre; ct 346 on a 400 px picker
                                    // gives x 177 and a left margin of −23.
                                    if (currentCt == 0)
                                        currentCt = 346;
                                    int ctStartValue = 153;
                                    int slideFull = 347;
                                    int pixel_x = (int) ((100 - (currentCt - ctStartValue) / (float) slideFull * 100) / 100 * pickerBitmap.getWidth());
                                    int pixel_y = pickerBitmap.getHeight() / 2;

                                    if (pixel_x >= pickerBitmap.getWidth())
                                        pixel_x = pickerBitmap.getWidth() - 1;

                                    int index = pixel_y * pickerBitmap.getWidth() + pixel_x;
                                    int[] tempcolor = new int[pickerBitmap.getHeight()
                                            * pickerBitmap.getWidth()];
                                    pickerBitmap.getPixels(tempcolor, 0, pickerBitmap.getWidth(), 0, 0,
                                            pickerBitmap.getWidth(), pickerBitmap.getHeight());
                                    selectedColor = tempcolor[index];
                                    int redVal = Color.red(tempcolor[index]);
                                    int greenVal = Color.green(tempcolor[index]);
                                    int blueVal = Color.blue(tempcolor[index]);
                                    handleDrawable.setColor(Color.rgb(redVal, greenVal, blueVal));

                                    pickerX = pixel_x;
                                    pickerY = pixel_y;
                                    int realx = -(pickerWidth / 2 - pixel_x);
                                    int realy = -(pickerHeight / 2 - pixel_y);

                                    FrameLayout.LayoutParams f_params = (FrameLayout.LayoutParams) pickerHandle
                                            .getLayoutParams();
                                    f_params.setMargins(realx, realy, 0, 0);
                                    pickerHandle.setLayoutParams(f_params);
                                }
                            }

                        });
            }
        }


        closeButton = (RelativeLayout) rootView.findViewById(R.id.close_button_rl);
        saveButton = (RelativeLayout) rootView.findViewById(R.id.save_button_rl);
        resetButton = (RelativeLayout) rootView.findViewById(R.id.reset_button_rl);

        try {
            // The active profile is kept for the explore-mode checks, saving, storing and the
            // close arguments.
            profile = LmfSDK.getInstance().getActiveProfile();
        } catch (Exception e) {
            Log2.error(e.toString());
        }
        LmfBridge bridge_value = null;

        // The edit-name button works only when at least one paired bridge resolves to a bridge
        // object.
        for (ProfileBridge pb : activeProfile.getProfileBridges().getPairedBridges()) {
            bridge_value = LmfBridgeManager.getInstance().getBridgeByProfile(pb);
            if (bridge_value != null) {
                break;
            }

        }

        if (bridge_value != null) {
            editNameButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Every touch is consumed, but only the finger lifting opens the name editor.
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return true;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("selected_room", selectedRoom);
                    bundle.putBoolean("back_to_control", false);
                    bundle.putBoolean("edit_light_name", false);
                    bundle.putBoolean("back_to_group", true);
                    bundle.putBoolean("edit_room_name", true);
                    bundle.putBoolean("edit_group_name", true);

                    EditNameFragment edw = new EditNameFragment();
                    edw.setArguments(bundle);

                    ((HotelActivity) getActivity()).showFragment(edw);

                    return true;
                }
            });
        }

        // Save: an open drawer is closed and nothing else happens; with no color or brightness
        // change, or in explore mode, the screen just closes. Otherwise a progress dialog shows
        // while a worker thread stores and sends each light's settings.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((HotelActivity) getActivity()).drawerLayout.isDrawerOpen(Gravity.LEFT)) ((HotelActivity) getActivity()).drawerLayout.closeDrawer(Gravity.LEFT);
                else {
                    if ((!colorChanged && !brightnessChanged) || profile.isExplore_mode())
                        closeButton.performClick();
                    else {
                        // One-element arrays let the worker runnable assign these captured values.
                        final int[] redValue = new int[1];
                        final int[] greenValue = new int[1];
                        final int[] blueValue = new int[1];
                        // The mood is re-read by moodIndex at click time, so the index refreshed
                        // in onResume is the one used.
                        ConfigMood title = LmfSDK.getInstance().getMood(moodIndex);
                        // Brightness is read on the UI thread before the worker starts, as a
                        // fraction: progress 191 gives 191 / 255 ≈ 0.749.
                        float brightness = (float) brightnessSeekBar.getProgress() / 255;
                        handler = new Handler();

                        progressDialog = ProgressDialog.show(getActivity(), "", "Saving...");
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Each light gets a custom setting with the current RGB,
                                // brightness and mired value, keyed by the lowercased mood title,
                                // then its state is rebuilt from currentColor, off when brightness
                                // is 0, and sent.
                                for (Iterator<Map.Entry<ProfileLight, LmfLight>> it = lightMap.entrySet().iterator(); it.hasNext(); ) {
                                    Map.Entry<ProfileLight, LmfLight> entry = it.next();

                                    LmfLight light = (LmfLight) entry.getValue();
                                    if (light != null) {
                                        if (currentColor != null) {
                                            redValue[0] = currentColor.getRed();
                                            greenValue[0] = currentColor.getGreen();
                                            blueValue[0] = currentColor.getBlue();
                                            currentColor.setCt(currentCt);
                                            CustomColorConfig color = new CustomColorConfig(redValue[0], greenValue[0], blueValue[0]);
                                            CustomConfigState customConfigState = new CustomConfigState(light.getIdentifier(), color, brightness, -1);
                                            customConfigState.setIsChanged(true);
                                            customConfigState.ct = currentCt;
                                            LmfCustomSettingsManager.getInstance().addCustomConfig(title.getTitle().toLowerCase(), customConfigState);
                                            if (brightness == 0) {
                                                light.getLightState().setOn(false);
                                                light.setLightState(new LmfLightState(currentColor, false));
                                            } else {
                                                light.getLightState().setOn(true);
                                                light.setLightState(new LmfLightState(currentColor, true));
                                            }
                                            LmfSDK.getInstance().setLightState(light, currentColor);
                                            try {
                                                Thread.sleep(150);
                                            } catch (InterruptedException e) {
                                                Log2.error(e.toString());
                                            }
                                        }
                                    }
                                    try {
                                        // Each entry waits one second, even when its light is
                                        // null, plus 150 ms after a send; three lights take at
                                        // least 3.45 s before the mood is saved.
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        Log2.error(e.toString());
                                    }
                                }
                                // analytics event
                                Answers.getInstance().logCustom(new CustomEvent("Saved edited scene"));

                                // The mood is saved for this room first, then propagated to All
                                // Rooms or the other rooms.
                                LmfBridgeManager.getInstance().saveMood(profile, title, selectedRoom, context);
                                saveMoodForOtherRooms(title);

                                // The profile is stored after the mood saves; a failure is logged
                                // and the screen still closes.
                                try {
                                    LmfProfileManager.getInstance().storeProfile(context, profile);
                                } catch (Exception e) {
                                    Log2.error(e.toString());
                                }
                                // For usernames containing either marker, the activity's profile
                                // is refreshed between one-second waits.
                                if (HotelActivity.profileUsername.contains("cp_crestron")
                                        || HotelActivity.profileUsername.contains("demoinncp")) {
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
                                // Closing runs on the UI thread through the handler made in
                                // onClick, while the dialog is dismissed from the worker.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        closeButton.performClick();

                                    }
                                });

                                progressDialog.dismiss();
                            }
                        });
                        thread.start();
                    }
                }

            }

        });

        // Reset: an open drawer is closed and nothing else happens. With a valid mood outside
        // explore mode the user confirms first; otherwise the screen just closes.
        resetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (((HotelActivity) getActivity()).drawerLayout.isDrawerOpen(Gravity.LEFT)) ((HotelActivity) getActivity()).drawerLayout.closeDrawer(Gravity.LEFT);
                else {
                    if (moodIndex >= 0 && !profile.isExplore_mode()) {

                        new AlertDialog.Builder(getActivity())
                                .setTitle("Are you sure?")
                                .setMessage("Do you want to reset the group lights settings?")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        handler = new Handler();
                                        progressDialog = ProgressDialog.show(getActivity(), "", "Resetting to defaults...");

                                        Thread thread = new Thread(new Runnable() {
                                            @Override
                                            public void run() {

                                                // For each profile light resolved by identifier and
                                                // lowercased bridge MAC, the custom settings for
                                                // this mood are removed and the light is sent its
                                                // default: the stored default settings when present,
                                                // else the mood's config for its fixture and
                                                // illumination type. Lights that do not resolve are
                                                // skipped.
                                                for (ProfileLight tLight : profileLights) {
                                                    // identifier@mac of the light
                                                    String uidString = tLight.identifier + "@" + tLight.getBridgeMac().toLowerCase();

                                                    LmfLight pLight = LmfLightManager.getInstance().getLightByIdentifier(uidString);
                                                    if (pLight == null) {
                                                        continue;
                                                    }

                                                    // remove from custom map, so the default settings are used to reset the bulbs
                                                    ConfigMood configMood = LmfConfigManager.getInstance().getMoods().get(moodIndex);

                                                    // Two separate removals are made, one under the mood
                                                    // title and one under the lowercased title, the form
                                                    // Save uses when adding.
                                                    LmfCustomSettingsManager.getInstance().removeCustomColorSettingsForLight(configMood.getTitle(), pLight.getIdentifier());
                                                    LmfCustomSettingsManager.getInstance().removeCustomConfig(configMood.getTitle().toLowerCase(), pLight.getIdentifier());

                                                    ConfigLightState defaultStateOfLight = configMood.getLightConfig(tLight.fixtureType, tLight.illuminationType);

                                                    String identifier = tLight.identifier + "@" + tLight.getBridgeMac().toLowerCase();
                                                    DefaultConfigState defaultConfigState = LmfDefaultColorsManager.getInstance().getConfigStateForLight(configMood.getTitle(), identifier);
                                                    if (defaultConfigState != null) {
                                                        int redValueDefault = (int) defaultConfigState.getAttributedColorConfig().getRed();
                                                        int greenValueDefault = (int) defaultConfigState.getAttributedColorConfig().getGreen();
                                                        int blueValueDefault = (int) defaultConfigState.getAttributedColorConfig().getBlue();
                                                        int ctValueDefault = defaultConfigState.getCT();

                                                        LmfColor lCol = new LmfColor(redValueDefault, greenValueDefault, blueValueDefault);
                                                        lCol.setFloatBrightness(defaultConfigState.getBrightness());
                                                        lCol.setCt(ctValueDefault);
                                                        LmfLightState lState = new LmfLightState(lCol, true);
                                                        lState.setLightId(pLight.getIdentifier());

                                                        // A default brightness of 0 sends the color with the
                                                        // light off.
                                                        if (defaultConfigState.getBrightness() == 0) {
                                                            lState.setOn(false);
                                                            pLight.setLightState(new LmfLightState(lCol, false));
                                                        } else {
                                                            pLight.setLightState(new LmfLightState(lCol, true));
                                                        }
                                                        LmfSDK.getInstance().setLightState(pLight, lCol);
                                                    } else {
                                                        // The mood-config fallback builds the light's state
                                                        // as on; its brightness goes through floatToInt with
                                                        // 253 and is raised by one.
                                                        LmfColor lCol = new LmfColor(defaultStateOfLight.r, defaultStateOfLight.g, defaultStateOfLight.b);
                                                        lCol.setBrightness(LmfUtils.floatToInt(defaultStateOfLight.brightness, 253) + 1);
                                                        lCol.setCt(defaultStateOfLight.getCt());
                                                        pLight.setLightState(new LmfLightState(lCol, true));
                                                        LmfSDK.getInstance().setLightState(pLight, lCol);
                                                    }
                                                }

                                                // After all lights are reset, the mood is reset for
                                                // this room and then for All Rooms or the other
                                                // rooms, and the profile is stored, with the same
                                                // close sequence as save.
                                                LmfBridgeManager.getInstance().resetMood(mood.getTitle(), selectedRoom);
                                                resetMoodForOtherRooms(mood);

                                                try {
                                                    LmfProfileManager.getInstance().storeProfile(context, profile);
                                                } catch (Exception e) {
                                                    Log2.error(e.toString());
                                                }


                                                if (HotelActivity.profileUsername.contains("cp_crestron")
                                                        || HotelActivity.profileUsername.contains("demoinncp")) {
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
                                                        closeButton.performClick();
                                                    }
                                                });

                                                progressDialog.dismiss();

                                            }
                                        });
                                        thread.start();
                                        // The confirmation dialog closes at once, leaving the
                                        // progress dialog until the worker finishes.
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    } else
                        closeButton.performClick();
                }
            }
        });

        // Close returns to the lights list for this room, passing the profile id and room.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditLightsFragment wpp1 = new EditLightsFragment();
                Bundle args = new Bundle();
                args.putString("profile_id", profile.getId());
                args.putParcelable("selected_room", selectedRoom);

                wpp1.setArguments(args);
                ((HotelActivity) getActivity()).showBackFragment(wpp1);
            }
        });

        // using global layout to determine when the temp seekBar is ready to be acted upon.
        if (coloredLights && tempSeekBar != null) {
            ViewTreeObserver tree = tempSeekBar.getViewTreeObserver();
            if (tree.isAlive()) {
                tree.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {

                        try {
                            tempSeekBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } catch (NoSuchMethodError ignore) {
                            tempSeekBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        // Renders the strip's progress drawable into a bitmap 16 dp narrower than
                        // the bar and 49 dp high, reads its middle row, and moves the thumb to the
                        // first pixel equal to selectedColor. Example: a 700 px bar at density 3
                        // gives a 652 px bitmap and w2 = 604; a match at 302 gives progress 302 ×
                        // 347 / 604 = 173. No match leaves the thumb where it is.
                        final int myHeight = CommonUtils.dpToPx(49);
                        final int myWidth = tempSeekBar.getWidth();
                        if (myWidth > 0 || myWidth - CommonUtils.dpToPx(16) > 0) {
                            BitmapDrawable bd = (BitmapDrawable) tempSeekBar.getProgressDrawable();

                            tempBitmap = Bitmap.createBitmap(myWidth - CommonUtils.dpToPx(16), myHeight, Bitmap.Config.ARGB_8888);
                            Canvas c = new Canvas(tempBitmap);
                            bd.setBounds(0, 0, c.getWidth() - CommonUtils.dpToPx(16), c.getHeight());
                            bd.draw(c);

                            int[] tempColorArray = new int[tempBitmap.getWidth()];
                            tempBitmap.getPixels(tempColorArray, 0, tempBitmap.getWidth(), 0, (myHeight / 2), tempBitmap.getWidth(), 1);
                            final int w2 = tempBitmap.getWidth() - CommonUtils.dpToPx(16);
                            for (int i = 0; i < tempBitmap.getWidth(); i++) {
                                if (tempColorArray[i] == selectedColor) {
                                    int progress = (i * 347) / w2;
                                    // Updates the SeekBar
                                    tempSeekBar.setProgress(progress);
                                    break;
                                }
                            }
                        }
                    }
                });
            }
        }

        // The numeric fields are looked up only here, after every listener above is attached; the
        // update and setup calls below depend on them.
        rgbtWrapper = (ViewGroup) rootView.findViewById(R.id.rgbt_wrapper);
        rgbWrapper = (ViewGroup) rootView.findViewById(R.id.rgb_wrapper);
        temperatureWrapper = (ViewGroup) rootView.findViewById(R.id.t_wrapper);
        brightnessInput = (EditTextBackEvent) rootView.findViewById(R.id.brightness_view);
        tunableBrightnessInput = (EditTextBackEvent) rootView.findViewById(R.id.t_brightness_view);
        redInput = (EditTextBackEvent) rootView.findViewById(R.id.red_view);
        greenInput = (EditTextBackEvent) rootView.findViewById(R.id.green_view);
        blueInput = (EditTextBackEvent) rootView.findViewById(R.id.blue_view);
        ctInput = (EditTextBackEvent) rootView.findViewById(R.id.t_view);
        TextView ctLabel = (TextView) rootView.findViewById(R.id.tview_label);

        if (currentColor != null) {
            String brightnessText = String.valueOf(currentColor.getIntBrightness());
            if (innerBrightnessText != null) {
                if (innerBrightnessText.getVisibility() == View.VISIBLE)
                    innerBrightnessText.setText("" + brightnessText);
            }
        }

        // Numeric fields show only when the permissions manager allows them: the mired and
        // brightness wrapper in temperature mode, with the mired field and its label hidden for
        // dimmable groups, or the RGB wrapper in color mode.
        if (LmfPermissionsManager.getInstance().showNumericInput()) {
            if (temperatureMode) {
                temperatureWrapper.setVisibility(View.VISIBLE);
                if (dimmable) {
                    ctInput.setVisibility(View.GONE);
                    ctLabel.setVisibility(View.GONE);
                }
            } else if (colorMode) {
                rgbWrapper.setVisibility(View.VISIBLE);
            }
            updateBrightnessInputs();
            updateValueInputs();
            setupNumericInputs();
        }
        return rootView;
    }

    /**
     * Sets currentColor's RGB from an ARGB pixel, keeping its brightness and mired value, marks
     * the color changed, sends it to the room's _CLR group outside explore mode and refreshes the
     * numeric fields.
     */
    private void setPickedColor(int p2) {

        colorChanged = true;
        selectedColor = p2;

        int redVal = Color.red(p2);
        int blueVal = Color.blue(p2);
        int greenVal = Color.green(p2);
        if (currentColor != null) {
            currentColor.setRed(redVal);
            currentColor.setGreen(greenVal);
            currentColor.setBlue(blueVal);
        } else {
            currentColor = new LmfColor(redVal, greenVal, blueVal);
        }

        String groupUID = selectedRoom.getRoomIdentifier() + "_CLR";
        if (!profile.isExplore_mode()) {
            LmfBridgeManager.getInstance().setGroupState(groupUID, currentColor);
        }

        updateValueInputs();
    }

    /**
     * Every progress change, from the user or from setProgress, moves the arc and passes the raw
     * 0..255 value to the activity's dimming call; only releasing the bar applies the value to the
     * lights.
     */
    private SeekBar.OnSeekBarChangeListener brightnessListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            applyBrightness();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {

            brightnessSeekArc.setProgress(seekBar.getProgress());
            if (lightMap != null) {
                HotelActivity activity = (HotelActivity) getActivity();
                activity.dimCrestronLights(progress);
            }

        }
    };

    // true when the drag ended without a successful drop
    private boolean isDropRejected(DragEvent event) {
        return !event.getResult();
    }

    /**
     * Touch-down starts a system drag with the handle as local state and an empty clip, hides the
     * handle fill, and rebuilds pickerBitmap and the container size from the picker's current size
     * so the drop can read pixels. Returning true on down keeps the following events coming;
     * lifting shows the handle again.
     */
    private final class PickerTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                handleDrawable.setColor(Color.TRANSPARENT);
                ClipData data = ClipData.newPlainText("", "");
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
                        pickerHandle);
                pickerHandle.startDrag(data, shadowBuilder, pickerHandle, 0);
                // measure(0, 0) does not change getWidth and getHeight, which still report the
                // laid-out size used for the bitmap.
                pickerBackground.measure(0, 0);
                pickerHeight = pickerBackground.getHeight();
                pickerWidth = pickerBackground.getWidth();

                RelativeLayout.LayoutParams kParams = (RelativeLayout.LayoutParams) pickerContainer
                        .getLayoutParams();
                kParams.width = pickerWidth + handleWidth;
                kParams.height = pickerHeight + handleHeight;
                pickerContainer.setLayoutParams(kParams);
                pickerContainer.requestLayout();
                pickerContainer.measure(0, 0);
                pickerBitmap = ((BitmapDrawable) pickerBackground.getDrawable()).getBitmap();
                pickerBitmap = Bitmap.createScaledBitmap(pickerBitmap, pickerWidth, pickerHeight, false);

                return true;
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                pickerHandle.setVisibility(View.VISIBLE);
            }
            return false;
        }
    }

    /**
     * Drag events on the picker image. Location updates and unhandled drops fall to the code after
     * the switch, which tracks whether the last point is inside the wheel. A drop inside moves the
     * handle there and applies the color or temperature of that pixel; drag end and exit put the
     * handle at the last accepted point and apply its pixel again.
     */
    class DragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {

            int action = event.getAction();
            switch (action) {
                // Returning true registers interest; without it no further events for this drag
                // arrive.
                case DragEvent.ACTION_DRAG_STARTED: {
                    return true;
                }
                case DragEvent.ACTION_DRAG_LOCATION: {
                    break;
                }
                case DragEvent.ACTION_DROP: {
                    View vw = (View) event.getLocalState();
                    if (dragging) {
                        ((ViewGroup) vw.getParent()).removeView(pickerHandle);
                        ((FrameLayout) v.getParent()).addView(vw);
                        float x = event.getX();
                        float y = event.getY();
                        vw.setX(x);
                        vw.setY(y);
                        vw.setVisibility(View.VISIBLE);

                        int pos = pickerBitmap.getPixel((int) x, (int) y);
                        if (currentColor.getRed() == 0 && currentColor.getGreen() == 0) {
                            currentColor.getBlue();
                        }
                        // Mired from the drop x: on a 400 px picker, x 100 gives (100 − 25) / 100
                        // × 347 = 260, plus 153 is 413.
                        currentCt = positionToCt(x, pickerBitmap.getWidth());
                        // All lights get both the pixel's RGB on the _CLR group and the mired
                        // value on the _TNB group; colored groups get RGB only; other groups get
                        // mired only.
                        if (allLights) {
                            setPickedColor(pos);
                            String groupUID = selectedRoom.getRoomIdentifier() + "_CLR";
                            if (!profile.isExplore_mode()) {
                                LmfBridgeManager.getInstance().setGroupState(groupUID, currentColor);
                            }
                            currentCt = positionToCt(x, pickerWidth);
                            setColorTemperature(currentCt);
                        } else if (coloredLights) {
                            setPickedColor(pos);
                            String groupUID = selectedRoom.getRoomIdentifier() + "_CLR";
                            if (!profile.isExplore_mode()) {
                                LmfBridgeManager.getInstance().setGroupState(groupUID, currentColor);
                            }
                        } else {
                            currentCt = positionToCt(x, pickerWidth);
                            setColorTemperature(currentCt);
                        }
                        // A fresh touch listener is attached so the next press starts a new drag.
                        pickerHandle.setOnTouchListener(new PickerTouchListener());
                        handleDrawable.setColor(Color.rgb(Color.red(pos),
                                Color.green(pos), Color.blue(pos)));
                        return true;
                    }

                    // A drop whose last location was outside the wheel puts the handle back at its
                    // last stored position and recolors it from that pixel.
                    ViewGroup parent = (ViewGroup) vw.getParent();
                    if (parent == pickerContainer) {
                        // Reset position of picker view
                        parent.removeView(pickerHandle);
                        ((FrameLayout) v.getParent()).addView(vw);
                        vw.setX(lastPickerX);
                        vw.setY(lastPickerY);
                        vw.setVisibility(View.VISIBLE);

                        // Reset handle color
                        int pos = pickerBitmap.getPixel(lastPickerX, lastPickerY);
                        handleDrawable.setColor(Color.rgb(Color.red(pos),
                                Color.green(pos), Color.blue(pos)));
                    }
                    break;
                }
                case DragEvent.ACTION_DRAG_ENDED:
                    // A drag that ended without a successful drop makes the handle visible again,
                    // then shares the exit handling below.
                    if (isDropRejected(event)) {
                        ((View) event.getLocalState()).setVisibility(View.VISIBLE);
                    }
                    // fall through
                case DragEvent.ACTION_DRAG_EXITED: {
                    // Leaving or ending puts the handle at the last point accepted inside the
                    // wheel, records it as the last position, and applies that pixel's color or
                    // temperature with the same per-mode split as a drop.
                    dragging = false;
                    View vw = (View) event.getLocalState();
                    ViewGroup parent = (ViewGroup) vw.getParent();

                    if (parent == pickerContainer) {

                        // Reset position of picker view
                        parent.removeView(pickerHandle);
                        FrameLayout container = (FrameLayout) v.getParent();
                        container.addView(vw);
                        vw.invalidate();

                        vw.setX(pickerX);
                        vw.setY(pickerY);

                        vw.setVisibility(View.VISIBLE);

                        lastPickerX = pickerX;
                        lastPickerY = pickerY;

                        // Update handle color
                        int pos = pickerBitmap.getPixel(pickerX, pickerY);
                        handleDrawable.setColor(Color.rgb(Color.red(pos),
                                Color.green(pos), Color.blue(pos)));

                        currentCt = positionToCt(lastPickerX, pickerBitmap.getWidth());
                        if (allLights) {
                            setPickedColor(pos);
                            currentCt = positionToCt(pickerX, pickerWidth);
                            setColorTemperature(currentCt);
                        } else if (coloredLights) {
                            setPickedColor(pos);
                        } else {
                            currentCt = positionToCt(pickerX, pickerWidth);
                            setColorTemperature(currentCt);
                        }

                    }
                    return false;
                }
                // Entering hides the handle and its fill while the drag shadow is shown.
                case DragEvent.ACTION_DRAG_ENTERED: {
                    pickerHandle.setVisibility(View.INVISIBLE);
                    handleDrawable.setColor(Color.TRANSPARENT);
                    return true;
                }
                default: {
                    // An unknown action type was received.
                    return true;
                }

            }

            // location updates; a drop outside the picker also ends up here
            dragging = isInsidePicker(event.getX(), event.getY());
            if (dragging) // if position is valid
            {
                // update x and y positions
                pickerX = (int) event.getX();
                pickerY = (int) event.getY();

                pickerBitmap.getPixel((int) event.getX(), (int) event.getY());
                return true;
            }
            // Outside the wheel the handle is put back at the last accepted point, which also
            // becomes the last stored position, and false is returned.
            View vw = (View) event.getLocalState();
            ViewGroup parent = (ViewGroup) vw.getParent();

            if (parent == pickerContainer) {

                // Reset position of picker view
                parent.removeView(pickerHandle);
                FrameLayout container = (FrameLayout) v.getParent();
                container.addView(vw);
                vw.invalidate();
                vw.setX(pickerX);
                vw.setY(pickerY);
                vw.setVisibility(View.VISIBLE);

                lastPickerX = pickerX;
                lastPickerY = pickerY;

                pickerBitmap.getPixel(pickerX, pickerY);
            }
            return false;
        }
    }

    /**
     * Sends currentColor to the room's _CLR group unless the profile is missing or in explore
     * mode, and marks the color changed either way.
     */
    private void sendColorState() {
        colorChanged = true;
        String groupUID = selectedRoom.getRoomIdentifier() + "_CLR";
        if (profile != null) {
            if (!profile.isExplore_mode()) {
                LmfBridgeManager.getInstance().setGroupState(groupUID, currentColor);
            }
        }
    }

    /**
     * Same as sendColorState but for the room's _TNB group, which takes the temperature.
     */
    private void sendTemperatureState() {
        colorChanged = true;
        String groupUID = selectedRoom.getRoomIdentifier() + "_TNB";
        if (profile != null) {
            if (!profile.isExplore_mode()) {
                LmfBridgeManager.getInstance().setGroupState(groupUID, currentColor);
            }
        }
        colorChanged = true;
    }

    /**
     * Like setPickedColor without refreshing the numeric fields, and skipping the send when there
     * is no profile; applyInputValue uses it so the fields keep what was typed.
     */
    private void applyPickedColor(int p2) {

        colorChanged = true;
        selectedColor = p2;

        int redVal = Color.red(p2);
        int blueVal = Color.blue(p2);
        int greenVal = Color.green(p2);
        if (currentColor != null) {
            currentColor.setRed(redVal);
            currentColor.setGreen(greenVal);
            currentColor.setBlue(blueVal);
        } else {
            currentColor = new LmfColor(redVal, greenVal, blueVal);
        }

        String groupUID = selectedRoom.getRoomIdentifier() + "_CLR";
        if (profile != null) {
            if (!profile.isExplore_mode()) {
                LmfBridgeManager.getInstance().setGroupState(groupUID, currentColor);
            }
        }
    }

    /**
     * Sets the mired value on currentColor, not on currentCt, sends it to the _TNB group outside
     * explore mode and refreshes the fields; callers set currentCt themselves.
     */
    private void setColorTemperature(int ct) {
        colorChanged = true;

        currentColor.setCt(ct);
        String groupUID = selectedRoom.getRoomIdentifier() + "_TNB";
        if (!profile.isExplore_mode()) {
            LmfBridgeManager.getInstance().setGroupState(groupUID, currentColor);
        }

        updateValueInputs();
    }

    // maps a horizontal picker position to a color temperature between 153 and 500
    private int positionToCt(float x, int width) {

        // The position runs right to left: x = 0 gives 500 and x = width gives 153. Example: x 100
        // on a 400 px picker gives (100 − 25) / 100 × 347 = 260.25, cast to 260, plus 153 is 413.
        int sliderWidth = 347;

        int c2k = 153;

        int temperature = (int) ((100 - x / width * 100) / 100F * sliderWidth) + c2k;

        return temperature;
    }

    /**
     * Integer division truncates: 2700 K gives 370 mired. Kelvin 0 throws ArithmeticException; the
     * arc's +2000 offset keeps its input positive.
     */
    private int kelvinToMired(int kelvin) {
        return 1000000 / kelvin;
    }

    /**
     * The same reciprocal: 346 mired gives 2890 K. Callers replace a 0 with 346 before calling.
     */
    private int miredToKelvin(int mired) {
        return 1000000 / mired;
    }

    /**
     * Does nothing once the fragment is detached, since the input service comes from the activity.
     */
    public void hideKeyboard(View view) {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0, null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Only moodIndex is refreshed when the screen returns; mood and the loaded lights keep their
     * onCreateView values.
     */
    @Override
    public void onResume() {
        super.onResume();
        moodIndex = selectedRoom.getActiveIndex();
    }


}
