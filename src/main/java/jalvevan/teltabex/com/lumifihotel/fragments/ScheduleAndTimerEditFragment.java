/*
 * Lets a guest set up a one-shot sleep timer, a wake-up alarm, or a sunrise or sunset schedule for
 * one room, then sends it through the bridge manager and returns to the mood switcher screen. The
 * arguments bundle picks the mode, and onCreateView finds the views, shapes the two sections, then
 * runs initTimeFromNow, setupListeners and setupPickers. In sunrise or sunset mode a SunTimesTask
 * reports back through onSuccess2 or onFailure, which fill the time labels and pickers. The save
 * button reads the shared flags timerPanelActive and timerModeSelected and the chosen mood in
 * changeTo, then builds a ProfileScheduler and creates or removes it.
 */
package jalvevan.teltabex.com.lumifihotel.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.managers.LmfBridgeManager;
import com.teltabex.sdk.lib.managers.LmfConfigManager;
import com.teltabex.sdk.lib.managers.LmfProfileManager;
import com.teltabex.sdk.lib.managers.LmfRoomManager;
import com.teltabex.sdk.lib.managers.LmfSchedulerManager;
import com.teltabex.sdk.lib.model.config.ConfigMood;
import com.teltabex.sdk.lib.model.schedule.ScheduleCreationListener;
import com.teltabex.sdk.lib.model.schedule.ScheduleType;
import com.teltabex.sdk.lib.utils.ConvertData;
import com.evtetia.lib.ProfileRoom;
import com.evtetia.lib.ProfileScheduler;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.adapters.MinuteOptionsAdapter;
import jalvevan.teltabex.com.lumifihotel.adapters.MoodPagerAdapter;
import jalvevan.teltabex.com.lumifihotel.network.SunTimesTask;
import jalvevan.teltabex.com.lumifihotel.network.SunTimesTask.SunTimesCallback;
import jalvevan.teltabex.com.lumifihotel.tools.CommonUtils;

/**
 * Implements SunTimesCallback so the sun-times request can deliver onSuccess2 or onFailure here,
 * and ScreenContract so the hosting activity can ask for openNextScreen, the full-screen and
 * navigation flags and the fragment tag.
 */
public class ScheduleAndTimerEditFragment extends Fragment implements SunTimesCallback, ScreenContract {

    private static final String TAG = "ScheduleAndTimerEdit";

    //true when the timer section (sleep timer or sunrise/sunset) handles saving
    boolean timerPanelActive = true;
    /**
     * Both are read from the arguments once in onCreateView. If either is set, the screen uses the
     * sunrise/sunset layout, starts the sun-times request, and the save path sends start and end
     * picker times instead of a minute count.
     */
    private boolean isSunset, isSunrise;

    public static boolean sunTimesReady;
    public static boolean sunTimesLoaded;
    private RelativeLayout actionBarLayout;
    //views for picking timer
    ViewPager timerPager;
    ImageView timerImage;
    ScrollView timerScroll;
    View timerWrapper;
    private TextView timerChangeToView;
    private RelativeLayout startTimePickerButton;
    TextView chooseTimeView;
    ListView minutesListView;
    ToggleButton timerToggle;
    //views for picking sunset/sunrise
    ViewPager schedulePager;
    ImageView scheduleImage;
    ScrollView scheduleScroll;
    View scheduleWrapper;
    private TextView scheduleChangeToView;
    TextView timeSetLabel;
    TextView startTimeView;
    TextView endTimeView;
    private TextView endTimePickerButton;
    /**
     * startTimePicker belongs to the plain wake-up alarm section. endTimePicker is only looked up
     * in sunrise/sunset mode and is otherwise null, which is why the alarm save path checks it
     * before reading an end time.
     */
    private TimePicker startTimePicker, endTimePicker;
    private RelativeLayout startTimeLayout;
    ToggleButton alarmToggle;

    TextView timerTitleView, scheduleTitleView, timeSetView;

    MinuteOptionsAdapter minutesAdapter;
    List<String> minuteOptions = new ArrayList<String>();

    HashMap<String, List<String>> moodMap = new HashMap<String, List<String>>();
    List<String> moodNames = new ArrayList<String>();

    ProgressBar progressBar;
    RelativeLayout progressWrapper;

    TextView previousAlarmView;
    TextView previousTimerView;
    TextView previousAlarmIcon;
    TextView previousTimerIcon;
    TextView previousAlarmText;
    TextView previousTimerText;
    TextView sunriseEndTimeView;
    LinearLayout startTimePickerLayout;
    LinearLayout endPickerLayout;
    TimePicker sunriseStartPicker;
    //true while the timer section is selected, false for the schedule section
    private boolean timerModeSelected = true;
    /**
     * These two flags record whether each mood pager is expanded, so a tap on its wrapper knows
     * whether to expand or collapse it.
     */
    boolean timerPagerOpen = false;
    boolean schedulePagerOpen = false;
    boolean stateFlag = false;
    /**
     * scrollToView posts its scroll scrollDelay + 10 ms after the expand call, so 310 ms with this
     * value.
     */
    int scrollDelay = 300;
    int defaultHeight = 220;
    View rootView;
    /**
     * Holds "AM" or "PM" for the hour most recently passed to updateAmPm.
     */
    private String amPm = "";
    /**
     * Tracks whether the wake-up alarm's start picker is expanded; the start time row's click
     * listener flips it on each tap.
     */
    private boolean startPickerOpen = false;
    private boolean endPickerUpdated = false;
    /**
     * Tracks whether the minute list of the sleep timer is expanded. Both the minutes button and a
     * row pick update it, so the two stay in step.
     */
    private boolean minutesPickerOpen = false;
    private String lastMoodName = "";
    /**
     * Becomes true as soon as startTimePicker reports any change. The alarm save path builds and
     * sends a scheduler only when this is true; otherwise saving just closes the screen.
     */
    private boolean startTimeChanged = false;
    private boolean endTimeChanged = false;
    /**
     * Mood title written into the scheduler on save. onCreateView sets it to "Off" for the timer
     * section or the relax mood's custom title for the schedule section, and either mood pager
     * replaces it with the picked mood's title.
     */
    private String changeTo = "";
    /**
     * Text of the picked minute row, for example "30 MINUTES". It stays empty until a row is
     * tapped, and an empty value takes the default branch of the save switch, which gives zero
     * hours and zero minutes.
     */
    private String selectedMinutesOption = "";
    /**
     * Row text view that is currently highlighted, so the next pick can reset its color first.
     */
    private TextView selectedMinutesView = null;
    private boolean timerEnabledFlag = true;
    private boolean alarmEnabledFlag = true;
    /**
     * Expanded state of the two sunrise/sunset picker panels. Switching between the sunrise and
     * sunset sections collapses open panels and clears these flags.
     */
    private boolean endPickerShown = false;
    private boolean startPickerShown = false;
    /**
     * Created inside the save click handler, which runs on the main thread, so runnables posted to
     * it from the worker thread run on the main thread.
     */
    Handler handler;
    private ProgressDialog progressDialog;
    private Calendar calendar;
    /**
     * The sun strings hold times as text in the "hh:mm:ss AM" shape, which getHourOfTime,
     * getMinuteOfTime and addOneHourToTime parse with the pattern "hh:mm:ss aa". The labels add
     * "Sun rises at " or "Sun sets at " in front.
     */
    String sunsetLabel = "";
    String sunriseLabel = "";
    String sunsetTime;
    String sunriseTime;
    String sunsetString = "";
    String sunriseString = "";
    TextView addActionButton;
    /**
     * Read from the saved state in onCreate. When true, the root view is shifted by the drawer
     * offset and onViewCreated leaves the drawer open.
     */
    boolean fromList = false;
    SharedPreferences preferences;
    View hamburgerButton;
    /**
     * Room the scheduler is written for. It comes from the arguments and falls back to the single
     * profile room when none was passed.
     */
    ProfileRoom selectedRoom;
    /**
     * openNextScreen does nothing while this is true.
     */
    boolean navigationLocked = false;
    /**
     * Countdown that drives the "in: hh:mm:ss" text of the next sleep timer. It is cancelled
     * before a new one starts and in onDestroyView, so only one countdown writes to the views.
     */
    private CountDownTimer nextTimerCountdown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers this fragment as the activity's current fragment before anything else runs.
        super.onCreate(savedInstanceState);
        ((HotelActivity) getActivity()).setCurrentFragment(this);
        // On a first creation savedInstanceState is null, so getBoolean throws a
        // NullPointerException; the empty catch swallows it and fromList stays false.
        try {
            fromList = (boolean) savedInstanceState.getBoolean("fromList");

        } catch (Exception e) {}

    }

    /**
     * Builds the screen in a fixed order: reads the mode from the arguments, finds the
     * sunrise/sunset views if needed, finds the common views, shows one of the two sections, then
     * wires listeners and adapters, starts the sun-times request, and finally sets up the progress
     * overlay.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The default shared preferences hold the last sunrise and sunset times, which onFailure
        // uses when the sun-times request fails.
        preferences = PreferenceManager.getDefaultSharedPreferences(container.getContext());

        // Both flags default to false when the key is absent, which gives the plain sleep timer
        // and wake-up alarm screen.
        isSunrise = (boolean) getArguments().getBoolean("is_sunrise", false);
        isSunset = (boolean) getArguments().getBoolean("is_sunset", false);

        // The activity's menu button is hidden while this screen is shown; the cancel action makes
        // it visible again.
        hamburgerButton = getActivity().findViewById(R.id.hamburger_menu_btn);

        hamburgerButton.setVisibility(View.INVISIBLE);

        rootView = inflater.inflate(R.layout.fragment_schedule_timer_edit_tcp, null);

        //add actionbar
        actionBarLayout = (RelativeLayout) rootView.findViewById(R.id.actionbar);
        // Action bar height is 7.75% of the screen height, cut down to a whole pixel: a 1920 px
        // screen gives 1920 * 0.0775 = 148.8, stored as 148.
        int actionBarHeight = (int) (HotelActivity.screenHeight * 0.0775f);
        actionBarLayout.getLayoutParams().height = actionBarHeight;

        final ImageView logo = (ImageView) rootView.findViewById(R.id.logo_timer);
        if (HotelActivity.logoBitmap != null) {logo.setImageBitmap(HotelActivity.logoBitmap);}
        //set screen title
        startTimeLayout = (RelativeLayout) rootView.findViewById(R.id.start_time_layout);
        timerTitleView = (TextView) rootView.findViewById(R.id.timerTextView);

        //hide previous schedule info until necessary
        ((LinearLayout) rootView.findViewById(R.id.next_alarm_layout)).setVisibility(View.GONE);
        ((LinearLayout) rootView.findViewById(R.id.next_timer_layout)).setVisibility(View.GONE);

        //this dialog is for sunrise/sunset pickers
        if (isSunrise || isSunset) {
            // These views are only looked up in sunrise/sunset mode, so in the plain mode
            // endPickerLayout, sunriseStartPicker, startTimePickerLayout and the end button stay
            // null.
            endPickerLayout = (LinearLayout) rootView.findViewById(R.id.sunset_sunrise_end_picker);
            // The timer title reads "Sunrise Schedule" here; further down the schedule title is
            // changed to "Sunset Schedule" for the same mode.
            timerTitleView.setText("Sunrise Schedule");
            RelativeLayout durationLayout = (RelativeLayout) rootView.findViewById(R.id.duration_layout);
            durationLayout.setVisibility(View.VISIBLE);
            endTimePickerButton = (TextView) rootView.findViewById(R.id.end_time);
            RelativeLayout sunsetSunriseStartLayout = (RelativeLayout) rootView.findViewById(R.id.start_time_sunrise_sunset);
            sunsetSunriseStartLayout.setVisibility(View.VISIBLE);
            endTimePicker = (TimePicker) rootView.findViewById(R.id.end_time_picker);
            sunriseStartPicker = (TimePicker) rootView.findViewById(R.id.time_start_sunrise_sunset);
            sunriseEndTimeView = (TextView) rootView.findViewById(R.id.end_time);
            startTimePickerLayout = (LinearLayout) rootView.findViewById(R.id.start_timepicker_layout);

            // Turns the 24-hour picker value into the "hh:mm:00 AM" text shown as the start time.
            // For example hour 14 and minute 5 give "02:05:00 PM", hour 9 and minute 30 give
            // "09:30:00 AM", and hour 12 stays "12" with PM.
            sunriseStartPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hour, int min) {
                    String newSunrise = "";
                    // Only hours above 12 lose 12; hour 12 is kept, and hour 0 stays "00".
                    if (hour > 12) {
                        int hour12 = hour - 12;
                        if (String.valueOf(hour12).length() < 2) {
                            newSunrise += "0" + String.valueOf(hour12);
                        } else {
                            newSunrise += String.valueOf(hour12);
                        }
                    } else {
                        if (String.valueOf(hour).length() < 2) {
                            newSunrise += "0" + String.valueOf(hour);
                        } else {
                            newSunrise += String.valueOf(hour);
                        }
                    }
                    newSunrise += ":";
                    if (String.valueOf(min).length() < 2) {
                        newSunrise += "0" + String.valueOf(min);
                    } else {
                        newSunrise += String.valueOf(min);
                    }
                    newSunrise += ":00";
                    // Hour 12 and later are PM, so noon shows as "12:..:00 PM".
                    if (hour >= 12) {
                        newSunrise += " PM";
                    } else {
                        newSunrise += " AM";
                    }
                    startTimeView.setText(newSunrise);
                }
            });

            // Same formatting as the start picker, written to the end time view. The seconds are
            // always ":00" because TimePicker has no seconds.
            endTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hour, int min) {
                    String newSunrise = "";
                    if (hour > 12) {
                        int hour12 = hour - 12;
                        if (String.valueOf(hour12).length() < 2) {
                            newSunrise += "0" + String.valueOf(hour12);
                        } else {
                            newSunrise += String.valueOf(hour12);
                        }
                    } else {
                        if (String.valueOf(hour).length() < 2) {
                            newSunrise += "0" + String.valueOf(hour);
                        } else {
                            newSunrise += String.valueOf(hour);
                        }
                    }
                    newSunrise += ":";
                    if (String.valueOf(min).length() < 2) {
                        newSunrise += "0" + String.valueOf(min);
                    } else {
                        newSunrise += String.valueOf(min);
                    }
                    newSunrise += ":00";
                    if (hour >= 12) {
                        newSunrise += " PM";
                    } else {
                        newSunrise += " AM";
                    }
                    endTimePickerButton.setText(newSunrise);
                }
            });

            // Tapping the start row toggles the start picker panel. On opening, it seeds the
            // picker from the sunrise string in the sunrise section or the sunset string in the
            // sunset section.
            sunsetSunriseStartLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!startPickerShown) {
                        int hour, minute;
                        if (timerModeSelected == true) {
                            hour = getHourOfTime(sunriseString);
                            minute = getMinuteOfTime(sunriseString);
                        } else {
                            hour = getHourOfTime(sunsetString);
                            minute = getMinuteOfTime(sunsetString);
                        }
                        startTimePickerLayout.setVisibility(View.VISIBLE);

                        // getHourOfTime returns the 24-hour value, which is what setCurrentHour
                        // takes: "05:47:05 PM" gives 17.
                        sunriseStartPicker.setCurrentHour(hour);
                        sunriseStartPicker.setCurrentMinute(minute);

                        CommonUtils.expandView(getActivity(), startTimePickerLayout);
                        scrollToView(startTimePickerLayout, true);

                        startPickerShown = true;

                    } else {
                        startPickerShown = false;
                        CommonUtils.collapseView(getActivity(), startTimePickerLayout);
                    }
                }
            });

            // Tapping the end time toggles the end picker panel, seeded one hour after the current
            // sun time.
            sunriseEndTimeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!endPickerShown) {
                        int hour, minute;
                        if (timerModeSelected == true) {
                            hour = getHourOfTime(sunriseString);
                            minute = getMinuteOfTime(sunriseString);
                        } else {
                            hour = getHourOfTime(sunsetString);
                            minute = getMinuteOfTime(sunsetString);
                        }

                        endTimePicker.setCurrentMinute(minute);
                        // The end picker starts one hour after the sun time: a sunrise of
                        // "06:29:16 AM" seeds the end picker at 7:29.
                        endTimePicker.setCurrentHour(hour + 1);

                        endPickerLayout.setVisibility(View.VISIBLE);
                        CommonUtils.expandView(getActivity(), endPickerLayout);
                        scrollToView(endPickerLayout, true);

                        endPickerShown = true;

                    } else {
                        endPickerShown = false;
                        CommonUtils.collapseView(getActivity(), endPickerLayout);

                    }
                }
            });
        }

        //minutes options for the timer ListView
        minutesAdapter = new MinuteOptionsAdapter(this.getActivity().getApplicationContext(), new String[]{
                "1 MINUTE",
                "15 MINUTES",
                "30 MINUTES",
                "45 MINUTES",
                "60 MINUTES",
                "90 MINUTES",
                "120 MINUTES"
        });
        timerImage = (ImageView) rootView.findViewById(R.id.imageViewTimer);
        timerScroll = (ScrollView) rootView.findViewById(R.id.scrollViewTimer);
        timerPager = (ViewPager) rootView.findViewById(R.id.groupPagerTimer);
        timerWrapper = (View) rootView.findViewById(R.id.change_to_timer_wrapper);
        timerChangeToView = (TextView) rootView.findViewById(R.id.textView9);
        startTimePickerButton = (RelativeLayout) rootView.findViewById(R.id.time_picker_button);
        chooseTimeView = (TextView) rootView.findViewById(R.id.textView4);
        minutesListView = (ListView) rootView.findViewById(R.id.listView_minutes);
        minutesListView.setDivider(getResources().getDrawable(R.drawable.divider));
        timerToggle = (ToggleButton) rootView.findViewById(R.id.toggleButton1);
        timeSetLabel = (TextView) rootView.findViewById(R.id.textView3);
        previousAlarmView = (TextView) rootView.findViewById(R.id.previous_alarm);
        previousTimerView = (TextView) rootView.findViewById(R.id.previous_timer);
        previousAlarmIcon = (TextView) rootView.findViewById(R.id.previous_alarm_icon);
        previousTimerIcon = (TextView) rootView.findViewById(R.id.previous_timer_icon);
        previousAlarmText = (TextView) rootView.findViewById(R.id.previous_alarm_text);
        previousTimerText = (TextView) rootView.findViewById(R.id.previous_timer_text);

        scheduleImage = (ImageView) rootView.findViewById(R.id.imageViewSchedule);
        scheduleScroll = (ScrollView) rootView.findViewById(R.id.scrollViewSchedule);
        schedulePager = (ViewPager) rootView.findViewById(R.id.groupPagerSchedule);
        scheduleWrapper = (View) rootView.findViewById(R.id.change_to_schedule_wrapper);
        startTimePicker = (TimePicker) rootView.findViewById(R.id.time_picker_start);
        startTimeView = (TextView) rootView.findViewById(R.id.start_time);
        // endTimeView, endTimePickerButton and sunriseEndTimeView are all looked up by the same
        // id, so the end picker listener, the sun-times callbacks and the section switches all
        // write to one text view.
        endTimeView = (TextView) rootView.findViewById(R.id.end_time);
        scheduleChangeToView = (TextView) rootView.findViewById(R.id.change_onn_off_tv);
        // Starts the schedule section's "change to" text at the custom title of the mood named
        // "relax".
        scheduleChangeToView.setText(LmfConfigManager.getInstance().getMoodByName("relax").getCustomTitle());
        alarmToggle = (ToggleButton) rootView.findViewById(R.id.toggleButton);
        scheduleTitleView = (TextView) rootView.findViewById(R.id.scheduleTextView);

        if (isSunset || isSunrise) {
            scheduleTitleView.setText("Sunset Schedule");
        }

        addActionButton = (TextView) rootView.findViewById(R.id.schedule_timer_add_action);

        Bundle args = this.getArguments();

        // A room passed by the caller wins; without one, the single room of the active profile is
        // used.
        selectedRoom = args.getParcelable("selected_room");

        if (selectedRoom == null) {
            selectedRoom = LmfRoomManager.getInstance().getSingleProfileRoom();
        }

        // When the screen was opened from an existing entry, its change_to value is shown and the
        // add button is labelled "SAVE".
        if (args.getBoolean("item_clicked")) {
            changeTo = args.getString("change_to");
            timerChangeToView.setText(changeTo);
            addActionButton.setText("SAVE");
            String startString = args.getString("start_time");
        }

        // isTimer chooses the section shown first; it defaults to the timer section.
        timerModeSelected = args.getBoolean("isTimer", true);

        timeSetView = (TextView) rootView.findViewById(R.id.textView7);

        // The timer section either shows the sunrise variant, with the minutes button hidden and
        // the sunrise image, or the plain sleep timer with its minute list and next-timer info.
        if (timerModeSelected) {
            changeTo = "Off";
            timerChangeToView.setText(changeTo);
            if (isSunrise) {
                timerTitleView.setText("Sunrise Schedule");
                timerTitleView.setTypeface(Typeface.MONOSPACE);
                scheduleTitleView.setTypeface(Typeface.SANS_SERIF);
                timerPanelActive = true;
                startTimePickerButton.setVisibility(View.GONE);
                if (startPickerShown) {
                    CommonUtils.collapseView(getActivity(), startTimePickerLayout);
                }
                if (endPickerShown) {
                    CommonUtils.collapseView(getActivity(), endPickerLayout);
                }
                timerScroll.setVisibility(View.VISIBLE);
                timerImage.setImageResource(R.drawable.sunrise);
                timerImage.setVisibility(View.VISIBLE);
                scheduleImage.setVisibility(View.GONE);
                timeSetLabel.setText("Time set");
                chooseTimeView.setText("Choose");

            } else {
                timerTitleView.setText("Sleep Timer");
                timeSetView.setVisibility(View.GONE);
                timerTitleView.setTypeface(Typeface.MONOSPACE);
                scheduleTitleView.setTypeface(Typeface.SANS_SERIF);
                timerPanelActive = true;
                timerScroll.setVisibility(View.VISIBLE);
                scheduleScroll.setVisibility(View.GONE);
                timerImage.setVisibility(View.VISIBLE);
                scheduleImage.setVisibility(View.GONE);
                // Only the plain sleep timer looks for an upcoming timer; sunrise/sunset mode
                // shows the sun times instead.
                if (!isSunrise && !isSunset) {
                    findPreviousTimer2();
                }
            }
        } else {
            // The schedule section starts with the relax mood as its target.
            changeTo = LmfConfigManager.getInstance().getMoodByName("relax").getCustomTitle();
            scheduleChangeToView.setText(changeTo);
            // The sunset variant keeps timerPanelActive true, so saving goes through the timer
            // branch, which reads the sun pickers and marks the scheduler as a sunset one.
            if (isSunset) {
                timerTitleView.setTypeface(Typeface.SANS_SERIF);
                scheduleTitleView.setTypeface(Typeface.MONOSPACE);
                timerPanelActive = true;
                timerScroll.setVisibility(View.VISIBLE);
                timerImage.setVisibility(View.GONE);
                startTimePickerButton.setVisibility(View.GONE);
                scheduleImage.setImageResource(R.drawable.sunset);
                scheduleImage.setVisibility(View.VISIBLE);
                timeSetLabel.setText("Time set");
                chooseTimeView.setText("Choose");
            } else {
                timerTitleView.setTypeface(Typeface.SANS_SERIF);
                scheduleTitleView.setTypeface(Typeface.MONOSPACE);
                // Only the plain wake-up alarm sets timerPanelActive to false, which routes saving
                // to the alarm branch.
                timerPanelActive = false;
                timerScroll.setVisibility(View.GONE);
                scheduleScroll.setVisibility(View.VISIBLE);
                timerImage.setVisibility(View.GONE);
                scheduleImage.setVisibility(View.VISIBLE);
                if (!isSunrise && !isSunset) {
                    findPreviousAlarm2();
                }
            }

        }

        // Sets amPm from the current hour before any picker is wired.
        initTimeFromNow();

        // setupListeners needs the views found above; setupPickers then gives the minute list and
        // the two mood pagers their adapters.
        setupListeners();
        setupPickers();


        // Resets the mood target after setup, overriding any change_to from the arguments, so
        // saving without a mood pick sends "Off" for the timer section or the relax title for the
        // schedule section.
        if (timerModeSelected) {
            changeTo = "Off";
        } else {
            changeTo = LmfConfigManager.getInstance().getMoodByName("relax").getCustomTitle();
        }

        // Opened from the list, the screen starts shifted by the drawer offset.
        if (fromList) {
            rootView.setTranslationX(HotelActivity.drawerOffset);
        }

        // The request reports back through onSuccess2 or onFailure, which fill the sun labels and
        // seed the pickers.
        if (isSunrise || isSunset) {
            new SunTimesTask(this, HotelActivity.profileUsername).execute();
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        progressWrapper = (RelativeLayout) rootView.findViewById(R.id.progress_wrapper);
        //disable everything underneath progress wrapper
        progressWrapper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch on the overlay, so nothing beneath it reacts
                // while it is shown.
                return true;
            }
        });

        // Sets the schedule section's "change to" text to the relax title once more, after the
        // pager adapters are attached.
        scheduleChangeToView.setText(LmfConfigManager.getInstance().getMoodByName("relax").getCustomTitle());

        return rootView;

    }



    /**
     * Finds the soonest one-shot timer still in the future and, if there is one, shows its mood
     * and a live countdown to it. The list fetched from the bridge manager is also pushed into the
     * scheduler manager, so both hold the same schedulers.
     */
    private void findPreviousTimer2() {
        Log.i(TAG, "findPreviousTimer()");
        // After the loop this holds the start of the chosen timer: the first parse sets it, and
        // each later candidate reparses the current earliest start and replaces it when a sooner
        // one is found.
        Date latestTimer = new Date();
        Date currentTimeWithDate = new Date();
        ArrayList<ProfileScheduler> mySchedulesList = LmfBridgeManager.getInstance().getAllSchedules();
        LmfSchedulerManager.getInstance().setSchedulers(mySchedulesList);
        Log.i(TAG, "size = " + mySchedulesList.size());

        // An empty list leaves the next-timer layout hidden, as onCreateView set it.
        if (mySchedulesList == null || mySchedulesList.size() <= 0) {
            //no schedulers
            return;
        }
        boolean timerFound = false;
        ProfileScheduler earliestTimer = null;
        for (int i = 0; i < mySchedulesList.size(); i++) {
            ProfileScheduler temp = mySchedulesList.get(i);
            //first case
            if (earliestTimer == null && temp.getRecurringDaysBinary().equalsIgnoreCase("0000000") && temp.isTimer()) {
                //lets find an initial
                String firstTimerStart = temp.getStart_time();
                // The first candidate is parsed with seconds; a start string without seconds
                // throws, is logged, and that entry is skipped.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss");
                try {
                    latestTimer = dateFormat.parse(firstTimerStart);
                    //the timer is not in the past
                    if (latestTimer.compareTo(currentTimeWithDate) != -1) {
                        Log.i(TAG, "found " + firstTimerStart);
                        earliestTimer = temp;
                        timerFound = true;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                //not null
                if (temp.getRecurringDaysBinary().equalsIgnoreCase("0000000") && temp.isTimer()) {
                    String iterStart = temp.getStart_time();
                    String earliestStart = earliestTimer.getStart_time();
                    // Later candidates are parsed with minutes only; parse(String) stops at the
                    // end of the pattern, so "2024-05-01/22:15:40" reads as 22:15 and the seconds
                    // are dropped.
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd/HH:mm");
                    Date currentIter;
                    try {
                        currentIter = dateFormat.parse(iterStart);
                        latestTimer = dateFormat.parse(earliestStart);
                        //an earlier timer that is still in the future
                        if (currentIter.compareTo(latestTimer) == -1 && currentTimeWithDate.compareTo(currentIter) == -1) {
                            Log.i(TAG, "found another " + iterStart);
                            earliestTimer = temp;
                            latestTimer = dateFormat.parse(iterStart);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        if (timerFound) {
            final LinearLayout nextTimerLayout = (LinearLayout) rootView.findViewById(R.id.next_timer_layout);
            nextTimerLayout.setVisibility(View.VISIBLE);

            // The difference is in milliseconds, which is what CountDownTimer takes: a timer 1 h
            // 30 min away gives 5,400,000.
            long seconds = latestTimer.getTime() - currentTimeWithDate.getTime();
            Log.i(TAG, "long seconds = " + seconds);
            // Cancelling the old countdown stops two timers from writing to the same text view
            // when this method runs again after a section switch.
            if (nextTimerCountdown != null) {
                nextTimerCountdown.cancel();
            }
            CountDownTimer timer = new CountDownTimer(seconds, 1000) {

                public void onTick(long millisUntilFinished) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("in: ");

                    // Splits the remaining time into whole hours, the minutes left over and the
                    // seconds left over: 5,400,000 ms gives 1 h, 90 - 60 = 30 min and 5400 - 5400
                    // = 0 s, shown as "in: 01:30:00".
                    String hms = String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                    sb.append(hms);

                    previousTimerView.setText(sb.toString());
                }

                // When the countdown reaches zero the whole next-timer block is hidden.
                public void onFinish() {
                    nextTimerLayout.setVisibility(View.GONE);
                    previousTimerView.setVisibility(View.GONE);
                    previousTimerText.setVisibility(View.GONE);
                    previousTimerIcon.setVisibility(View.GONE);
                }
            };
            timer.start();
            nextTimerCountdown = timer;
            // The target mood is shown in upper case, or "NULL" when the entry has none.
            if (earliestTimer.getChange_to() != null) {
                previousTimerIcon.setText(earliestTimer.getChange_to().toUpperCase());
            } else {
                previousTimerIcon.setText("NULL");
            }
            previousTimerView.setVisibility(View.VISIBLE);
            previousTimerText.setVisibility(View.VISIBLE);
            previousTimerIcon.setVisibility(View.VISIBLE);


        }
    }


    /**
     * Finds the soonest one-shot entry that is not a timer and still in the future, and shows its
     * clock time as "at: H:MM" with its mood. It uses the same scan as findPreviousTimer2 and also
     * pushes the fetched list into the scheduler manager.
     */
    private void findPreviousAlarm2() {

        Log.i(TAG, "findPreviousAlarm()");
        Date latestTimer = new Date();
        Date currentTimeWithDate = new Date();
        ArrayList<ProfileScheduler> mySchedulesList = LmfBridgeManager.getInstance().getAllSchedules();
        LmfSchedulerManager.getInstance().setSchedulers(mySchedulesList);

        if (mySchedulesList == null || mySchedulesList.size() <= 0) {
            //no schedulers
            return;
        }

        boolean timerFound = false;
        ProfileScheduler earliestTimer = null;
        for (int i = 0; i < mySchedulesList.size(); i++) {
            ProfileScheduler temp = mySchedulesList.get(i);
            // Only non-recurring entries that are not timers are considered here.
            if (!temp.isTimer() && temp.getRecurringDaysBinary().equalsIgnoreCase("0000000") && !temp.isTimer()) {
                //first case
                if (earliestTimer == null) {
                    //lets find an initial
                    String firstTimerStart = temp.getStart_time();
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd/HH:mm");
                    try {
                        latestTimer = dateFormat.parse(firstTimerStart);
                        //the alarm is not in the past
                        if (latestTimer.compareTo(currentTimeWithDate) != -1) {
                            Log.i(TAG, "found " + temp.getStart_time());
                            earliestTimer = temp;
                            timerFound = true;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    //not null
                    if (temp.getRecurringDaysBinary().equalsIgnoreCase("0000000") && !temp.isTimer()) {
                        String iterStart = temp.getStart_time();
                        String earliestStart = earliestTimer.getStart_time();
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd/HH:mm");
                        Date currentIter;
                        try {
                            currentIter = dateFormat.parse(iterStart);
                            latestTimer = dateFormat.parse(earliestStart);
                            //an earlier alarm that is still in the future
                            if (currentIter.compareTo(latestTimer) == -1 && currentTimeWithDate.compareTo(currentIter) == -1) {
                                Log.i(TAG, "found another " + iterStart);
                                earliestTimer = temp;
                                latestTimer = dateFormat.parse(iterStart);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        if (timerFound) {
            final LinearLayout nextAlarmLayout = (LinearLayout) rootView.findViewById(R.id.next_alarm_layout);
            nextAlarmLayout.setVisibility(View.VISIBLE);

            String alarmString = "";
            // The hour is shown without padding and the minutes with one: 7:05 becomes "at: 7:05",
            // 19:30 becomes "at: 19:30".
            alarmString += "at: " + latestTimer.getHours();
            alarmString += ":";
            if (latestTimer.getMinutes() < 10) {
                alarmString += '0';
            }

            alarmString += latestTimer.getMinutes();
            Log.i(TAG, alarmString);
            previousAlarmView.setText(alarmString);

            // As in the timer case, the mood is upper-cased or replaced by "NULL".
            if (earliestTimer.getChange_to() != null) {
                previousAlarmIcon.setText(earliestTimer.getChange_to().toUpperCase());
            } else {
                previousAlarmIcon.setText("NULL");
            }

            previousAlarmView.setVisibility(View.VISIBLE);
            previousAlarmText.setVisibility(View.VISIBLE);
            previousAlarmIcon.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Stores the current time in the calendar field and derives amPm from its hour.
     */
    private void initTimeFromNow() {
        calendar = Calendar.getInstance();
        updateAmPm(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));


    }

    /**
     * Maps a 24-hour value to AM or PM: 0 gives AM, 11 gives AM, 12 gives PM, 13 gives PM. The
     * minutes argument is not used.
     */
    public void updateAmPm(int hourOfDay, int minutes) {
        if (hourOfDay == 0) {
            amPm = "AM";
        } else if (hourOfDay == 12) {
            amPm = "PM";
        } else if (hourOfDay > 12) {
            amPm = "PM";
        } else {
            amPm = "AM";
        }
    }

    /**
     * Gives the minute list its seven options and sizes it to show every row, then attaches one
     * mood pager to each section. Each pager's selection writes the mood title into the shared
     * changeTo and shows the custom title in its section.
     */
    public void setupPickers() {
        //list view for timer
        MinuteOptionsAdapter tempAdapter = new MinuteOptionsAdapter(this.getActivity().getApplicationContext(), new String[]{
                "1 MINUTE",
                "15 MINUTES",
                "30 MINUTES",
                "45 MINUTES",
                "60 MINUTES",
                "90 MINUTES",
                "120 MINUTES"
        });
        minutesListView.setAdapter(tempAdapter);
        // The list sits inside a ScrollView, so its height is fixed to the total height of its
        // rows rather than left to scroll on its own.
        setListViewHeight(minutesListView);

        // changeTo gets the mood's title while the screen shows its custom title, so the saved
        // value and the displayed text can differ.
        MoodPagerAdapter moodPagerAdapter = new MoodPagerAdapter(this.getActivity(), LmfConfigManager.getInstance().getMoods()) {
            @Override
            public void onMoodSelected(ConfigMood mood) {
                changeTo = mood.getTitle();
                timerChangeToView.setText(mood.getCustomTitle());
            }
        };
        // The timer pager starts highlighting the first mood and the schedule pager the fourth.
        // Both pagers write the same changeTo, so the last pick in either section is the one
        // saved.
        moodPagerAdapter.setSelectedIndex(0);
        timerPager.setAdapter(moodPagerAdapter);

        MoodPagerAdapter moodPagerAdapter2 = new MoodPagerAdapter(this.getActivity(), LmfConfigManager.getInstance().getMoods()) {
            @Override
            public void onMoodSelected(ConfigMood mood) {
                changeTo = mood.getTitle();
                scheduleChangeToView.setText(mood.getCustomTitle());
            }
        };
        moodPagerAdapter2.setSelectedIndex(3);
        schedulePager.setAdapter(moodPagerAdapter2);
    }

    /**
     * Wires every control: cancel, the minute list, the picker and pager toggles, the save button,
     * the toggles' toasts and the two section titles. It must run after onCreateView has found the
     * views, because every listener reads them.
     */
    public void setupListeners() {
        // cancel action
        rootView.findViewById(R.id.schedule_timer_cancel_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel returns to the mood switcher for the active profile without saving and
                // shows the menu button again.
                Bundle bundle = new Bundle();
                bundle.putString("profile_id", LmfSDK.getInstance().getActiveProfile().getId());

                MoodSwitcherFragment mFragment = new MoodSwitcherFragment();
                mFragment.setArguments(bundle);

                ((HotelActivity) getActivity()).showFragment(mFragment);
                hamburgerButton.setVisibility(View.VISIBLE);
            }
        });

        minutesListView.setOnTouchListener(new ListView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow ScrollView to intercept touch events.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false lets the list still handle the touch and scroll itself.
                return false;
            }
        });

        //set button listener (for picker movement)
        startTimePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips between collapsed and expanded. Before expanding, the list height
                // is measured again so all rows fit.
                if (minutesPickerOpen) {
                    minutesPickerOpen = false;
                    CommonUtils.collapseView(getActivity(), minutesListView);

                } else {
                    minutesPickerOpen = true;
                    minutesListView.setVisibility(View.VISIBLE);
                    setListViewHeight(minutesListView);
                    CommonUtils.expandView(getActivity(), minutesListView);
                    scrollToView(minutesListView, true);
                    minutesListView.getAdapter().getView(0, null, minutesListView);
                }
            }
        });

        // A row pick moves the highlight to the new row, stores its text as the chosen option, and
        // shows it in lower case in the "choose" text.
        minutesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {


                //reset earlier selection
                if (selectedMinutesView != null) {
                    // The old row goes back to the normal text color before the new one is
                    // highlighted, so only one row looks picked.
                    selectedMinutesView.setTextColor(getResources().getColor(R.color.after_text));
                }

                //set new selection
                TextView currentView = (TextView) view.findViewById(R.id.lblListItem);
                currentView.setTextColor(getResources().getColor(R.color.before_text));
                selectedMinutesOption = (String) parent.getItemAtPosition(pos);
                chooseTimeView.setText(selectedMinutesOption.toLowerCase());
                //keep track of it
                selectedMinutesView = currentView;

                // The list closes after a pick unless the picked text is "When".
                if (!selectedMinutesOption.equalsIgnoreCase("When")) {
                    CommonUtils.collapseView(getActivity(), minutesListView);
                    minutesPickerOpen = false;
                }
            }
        });

        //time pickers on or off listeners
        startTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the start time row expands or collapses the alarm's start picker and
                // scrolls to it when opening.
                if (startPickerOpen) {
                    startPickerOpen = false;
                    CommonUtils.collapseView(getActivity(), startTimePicker);
                    startTimePicker.setVisibility(View.VISIBLE);
                } else {
                    startPickerOpen = true;
                    startTimePicker.setVisibility(View.VISIBLE);
                    CommonUtils.expandView(getActivity(), startTimePicker);
                    scrollToView(startTimeLayout, true);
                }
            }
        });

        //mood pager open or close listeners
        timerWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each wrapper tap expands or collapses its section's mood pager; opening also
                // scrolls the wrapper into view.
                if (timerPagerOpen) {
                    timerPagerOpen = false;
                    CommonUtils.collapseView(getActivity(), timerPager);
                } else {
                    timerPagerOpen = true;
                    timerPager.setVisibility(View.VISIBLE);
                    CommonUtils.expandView(getActivity(), timerPager);
                    scrollToView(timerWrapper, true);
                }
            }
        });

        scheduleWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (schedulePagerOpen) {
                    schedulePagerOpen = false;
                    CommonUtils.collapseView(getActivity(), schedulePager);
                } else {
                    schedulePagerOpen = true;
                    schedulePager.setVisibility(View.VISIBLE);
                    CommonUtils.expandView(getActivity(), schedulePager);
                    scrollToView(scheduleWrapper, true);
                }
            }
        });

        //save profile or create schedulers
        addActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("ScheduleAndTmerEdit", "on save 3333" + changeTo);
                // timerPanelActive is true for the sleep timer and for both sunrise and sunset, so
                // all of these save through this branch; only the plain wake-up alarm goes to the
                // else branch.
                if (timerPanelActive) {
                    //this is a TIMER
                    //if the toggle button is on
                    if (timerToggle.isChecked()) {
                        //we need to build ProfileScheduler object
                        final ProfileScheduler schTimer = new ProfileScheduler();
                        schTimer.setIsTimer(true);
                        int amount = 0;
                        int hours = 2;
                        // Maps the picked option to the amount and hours passed on. "90 MINUTES"
                        // gives 1 h 30 min. "60 MINUTES" has no break, so it runs into the next
                        // case and ends with 1 h 0 min. "120 MINUTES" keeps the starting hours of
                        // 2 and gets 0 min. "1 MINUTE" gives amount 2 with 0 hours, and an empty
                        // option gives 0 and 0.
                        switch (selectedMinutesOption) {
                            case "1 MINUTE":
                                amount = 2;
                                hours = 0;
                                break;
                            case "15 MINUTES":
                                amount = 15;
                                hours = 0;
                                break;
                            case "30 MINUTES":
                                amount = 30;
                                hours = 0;
                                break;
                            case "45 MINUTES":
                                amount = 45;
                                hours = 0;
                                break;
                            case "60 MINUTES":
                                hours = 1;
                            case "120 MINUTES":
                                amount = 0;
                                break;
                            case "90 MINUTES":
                                hours = 1;
                                amount = 30;
                                break;
                            default:
                                amount = 0;
                                hours = 0;
                                break;
                        }
                        // Captured as a final value so the worker thread can pass it to
                        // createScheduler.
                        final boolean sunsetOrSunriseSwitched = isSunset || isSunrise;
                        String unixTime = null;
                        String moodChainPref = null;

                        // The plain sleep timer's start comes from makeDateSeconds, with the
                        // minute amount first and the hours second.
                        if (!isSunrise && !isSunset) {
                            //NORMAL, NOT SUNSET OR SUNRISE SLEEP TIMER
                            unixTime = ConvertData.makeDateSeconds(amount, hours);
                            schTimer.setIsTimer(true);
                            schTimer.setScheduleType(ScheduleType.SleepTimer.getValue());
                        } else {
                            // In sunrise/sunset mode the start comes from the start picker and the
                            // end from the end picker, whatever option the minute list holds.
                            if(timerModeSelected)
                            {
                                boolean sunTimes = sunTimesReady;
                                int startHour = sunriseStartPicker.getCurrentHour();
                                int startMinute = sunriseStartPicker.getCurrentMinute();
                                int endHour = endTimePicker.getCurrentHour();
                                int endMinute = endTimePicker.getCurrentMinute();
                                // The end time is stored as unpadded "H:M": 7 and 5 give "7:5".
                                schTimer.setEnd_time(endHour + ":" + endMinute);
                                // makeExactDate takes the minute first and the hour second.
                                unixTime = ConvertData.makeExactDate(startMinute, startHour);
                                //check if sunset or sunrise is selected
                                moodChainPref = "sunrise_" + selectedMinutesOption;
                                // The sunrise marker is set, then the timer flag is cleared, so
                                // this scheduler is sent as a sunrise entry rather than a sleep
                                // timer.
                                schTimer.setIsSunrise();
                                schTimer.setIsTimer(false);
                            }
                            else
                            {
                                boolean sunTimes = sunTimesReady;
                                int startHour = sunriseStartPicker.getCurrentHour();
                                int startMinute = sunriseStartPicker.getCurrentMinute();
                                int endHour = endTimePicker.getCurrentHour();
                                int endMinute = endTimePicker.getCurrentMinute();
                                schTimer.setEnd_time(endHour + ":" + endMinute);
                                unixTime = ConvertData.makeExactDate(startMinute, startHour);
                                //check if sunset or sunrise is selected
                                moodChainPref = "sunset_" + selectedMinutesOption;
                                schTimer.setIsSunset();
                                schTimer.setIsTimer(false);
                            }
                        }

                        // An empty or null start time stops the save with a toast and keeps the
                        // screen open.
                        if (unixTime == null || unixTime.isEmpty()) {
                            Toast.makeText(getActivity().getApplicationContext(), "Schedule failed!", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // show loading indicator
                        handler = new Handler();
                        progressDialog = ProgressDialog.show(getActivity(), "", "Saving...");

                        // The worker thread can only capture final locals, so the computed start
                        // time and preference key are copied here.
                        final String finalUnixTime = unixTime;
                        final String finalMoodChainPref = moodChainPref;
                        // createScheduler and the fixed wait run on a background thread so the
                        // main thread keeps drawing the progress dialog.
                        new Thread(new Runnable() {
                            public void run() {

                        // The remaining fields are filled on the worker thread just before
                        // sending: start time, mood, room, enabled, and the all-zero recurring
                        // strings that mark a one-shot entry.
                        schTimer.setStart_time(finalUnixTime);

                        schTimer.setChange_to(changeTo);

                        schTimer.setRoom(selectedRoom.getRoomIdentifier());

                        schTimer.setIsEnabled(true);
                        schTimer.setRecurringDaysBinary("0000000");
                        schTimer.setRecurringDays("0000000");

                        // Of the four callbacks only onError acts, showing a toast on the main
                        // thread if the fragment is still attached.
                        LmfBridgeManager.getInstance().createScheduler(schTimer, selectedRoom, getActivity().getApplicationContext(), finalMoodChainPref, sunsetOrSunriseSwitched, new ScheduleCreationListener() {
                            @Override
                            public void onCreated() {

                            }

                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(int status, String message) {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getActivity().getApplicationContext(), "Failed!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onStateUpdate() {

                            }
                        });

                        // Navigation does not wait for onSuccess: after this fixed one-second
                        // pause the screen closes whatever the outcome, and a failure shows only
                        // the toast.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // The dialog is dismissed before the navigation runnable is posted.
                        progressDialog.dismiss();

                        // Posting through the main-thread handler lets showFragment run on the
                        // main thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                MoodSwitcherFragment mFragment = new MoodSwitcherFragment();

                                Bundle bundle = new Bundle();
                                bundle.putString("profile_id", LmfSDK.getInstance().getActiveProfile().getId());

                                mFragment.setArguments(bundle);

                                ((HotelActivity)getActivity()).showFragment(mFragment);
                            }
                        });

                            }
                        }).start();

                    } else {
                        //turn off and close
                        //need to delete previous scheduler
                        final ProfileScheduler schTimer = new ProfileScheduler();
                        // Turning off builds a scheduler that has only its kind, schedule type,
                        // disabled state and room set: the bridge knows the sleep timer by its
                        // type. It is removed on the bridge first, then recorded in the
                        // scheduler manager, and then the active profile is saved.
                        schTimer.setIsTimer(true);
                        schTimer.setScheduleType(ScheduleType.SleepTimer.getValue());
                        schTimer.setIsEnabled(false);
                        schTimer.setRoom(selectedRoom.getRoomIdentifier());

                        LmfBridgeManager.getInstance().removeSchedulerFromBridge(schTimer);
                        LmfSchedulerManager.getInstance().addScheduler(schTimer);
                        LmfProfileManager.getInstance().storeProfile(getActivity().getApplicationContext(), LmfSDK.getInstance().getActiveProfile());

                        // This turn-off path runs on the main thread with no progress dialog and
                        // closes the screen straight after storing the profile.
                        MoodSwitcherFragment mFragment = new MoodSwitcherFragment();

                        Bundle bundle = new Bundle();
                        bundle.putString("profile_id", LmfSDK.getInstance().getActiveProfile().getId());

                        mFragment.setArguments(bundle);

                        ((HotelActivity)getActivity()).showFragment(mFragment);


                    }
                } else //this is a schedule
                {

                    // A checked alarm toggle saves a wake-up entry; an unchecked one removes the
                    // existing one.
                    if (alarmToggle.isChecked()) {
                        //we need to build ProfileScheduler object
                        final ProfileScheduler schOne = new ProfileScheduler();
                        schOne.setScheduleType(ScheduleType.WakeupTimer.getValue());

                        //current mood
                        schOne.setChange_to(changeTo);

                        // Without a change to the start picker nothing is sent and the screen just
                        // closes.
                        if (startTimeChanged) {
                            //catch hours
                            int hours = startTimePicker.getCurrentHour();
                            int minutes = startTimePicker.getCurrentMinute();
                            int realHours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                            int realMinutes = Calendar.getInstance().get(Calendar.MINUTE);
                            // A time picked for the very next minute is moved one minute further
                            // on: at 07:30 a pick of 07:31 becomes 07:32, at 07:58 a pick of 07:59
                            // becomes 08:00, and at 23:58 a pick of 23:59 becomes 00:00.
                            if (realHours == hours && realMinutes + 1 == minutes) {
                                //picked time is the next minute, push it one minute further
                                if (minutes < 59) {
                                    minutes = minutes + 1;
                                } else {
                                    if (hours < 23) {
                                        hours = hours + 1;
                                        minutes = 0;
                                    } else {
                                        hours = 0;
                                        minutes = 0;
                                    }
                                }
                            }
                            // Arguments are hours first, then minutes; a time already past
                            // today goes to tomorrow.
                            final String dateString = ConvertData.convertToRealDateAndAddDayIfNecessary(hours, minutes);

                            //set the time string
                            schOne.setStart_time(dateString);

                            if (selectedRoom == null) {
                                selectedRoom = LmfRoomManager.getInstance().getSingleProfileRoom();
                            }

                            schOne.setRoom(selectedRoom.getRoomIdentifier());

                            // endTimePicker exists only when the screen was opened in
                            // sunrise/sunset mode; the plain alarm instead ends one hour after its
                            // start, computed by addOneHour.
                            if (endTimePicker != null) {
                                schOne.setEnd_time(
                                    String.valueOf(endTimePicker.getCurrentHour()) + // hour value
                                    ":" +
                                    String.valueOf(endTimePicker.getCurrentMinute())); // minutes value
                                schOne.setIsTimer(false);
                                schOne.setIsEnabled(true);
                            } else {
                                //default to one hour
                                schOne.setEnd_time(ConvertData.addOneHour(dateString));
                                schOne.setIsTimer(false);
                                schOne.setIsEnabled(true);
                            }

                            handler = new Handler();
                            progressDialog = ProgressDialog.show(getActivity(), "", "Saving...");

                            // As in the timer path, sending and the one-second wait run on a
                            // worker thread before navigation is posted back to the main thread.
                            new Thread(new Runnable() {
                                public void run() {

                            schOne.setStart_time(dateString);
                            schOne.setChange_to(changeTo);
                            schOne.setRoom(selectedRoom.getRoomIdentifier());

                            schOne.setRecurringDaysBinary("0000000");
                            schOne.setRecurringDays("0000000");

                            // The worker sets isTimer to true, replacing the false value set
                            // above, so the alarm is sent as a timer of the wake-up type, as the
                            // turn-off path expects.
                            schOne.setIsTimer(true);
                            schOne.setIsEnabled(true);

                            // A wake-up alarm sends no mood chain key and false for the
                            // sunrise/sunset flag.
                            LmfBridgeManager.getInstance().createScheduler(schOne, selectedRoom, getActivity().getApplicationContext(), null, false, new ScheduleCreationListener() {
                                @Override
                                public void onCreated() {

                                }

                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError(int status, String message) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getActivity().getApplicationContext(), "Failed!", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onStateUpdate() {

                                }
                            });

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // The dialog closes after the fixed wait, whether or not onError
                            // fired.
                            progressDialog.dismiss();

                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    MoodSwitcherFragment mFragment = new MoodSwitcherFragment();

                                    Bundle bundle = new Bundle();
                                    bundle.putString("profile_id", LmfSDK.getInstance().getActiveProfile().getId());

                                    mFragment.setArguments(bundle);

                                    ((HotelActivity)getActivity()).showFragment(mFragment);
                                }
                            });

                                }
                            }).start();

                        }
                        else {
                            //no changes made, close screen
                            MoodSwitcherFragment mFragment = new MoodSwitcherFragment();

                            Bundle bundle = new Bundle();
                            bundle.putString("profile_id", LmfSDK.getInstance().getActiveProfile().getId());

                            mFragment.setArguments(bundle);

                            ((HotelActivity)getActivity()).showFragment(mFragment);

                        }


                    } else {
                        //turn off and close
                        final ProfileScheduler schTimer = new ProfileScheduler();
                        // Same order as the timer turn-off path; the alarm was created as a
                        // timer of the wake-up type.
                        schTimer.setIsTimer(true);
                        schTimer.setScheduleType(ScheduleType.WakeupTimer.getValue());
                        schTimer.setIsEnabled(false);
                        schTimer.setRoom(selectedRoom.getRoomIdentifier());

                        LmfBridgeManager.getInstance().removeSchedulerFromBridge(schTimer);
                        LmfSchedulerManager.getInstance().addScheduler(schTimer);
                        LmfProfileManager.getInstance().storeProfile(getActivity().getApplicationContext(), LmfSDK.getInstance().getActiveProfile());

                        MoodSwitcherFragment mFragment = new MoodSwitcherFragment();

                        Bundle bundle = new Bundle();
                        bundle.putString("profile_id", LmfSDK.getInstance().getActiveProfile().getId());

                        mFragment.setArguments(bundle);

                        ((HotelActivity)getActivity()).showFragment(mFragment);
                    }

                }
            }
        });

        //set listener
        startTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int hour, int min) {
                // Any movement of the picker, even back to its first value, marks the start time
                // as changed for the save path.
                startTimeChanged = true;
            }
        });

        // The toggles only show a toast here; their checked state is read when the save button is
        // tapped.
        timerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (isSunrise || isSunset) {
                        if (timerModeSelected == true) {
                            Toast.makeText(getActivity().getApplicationContext(), "Sunrise schedule enabled", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), "Sunset schedule enabled", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), "Sleep Timer enabled", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (isSunrise || isSunset) {
                        // In sunrise/sunset mode the toast names the section that is showing.
                        if (timerModeSelected == true) {
                            Toast.makeText(getActivity().getApplicationContext(), "Sunrise schedule disabled", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), "Sunset schedule disabled", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), "Sleep Timer disabled", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        alarmToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // In sunrise/sunset mode this toggle's toasts always say "Sunset".
                    if (isSunrise || isSunset) {
                        Toast.makeText(getActivity().getApplicationContext(), "Sunset schedule enabled", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), "Wake Up alarm enabled", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (isSunrise || isSunset) {
                        Toast.makeText(getActivity().getApplicationContext(), "Sunset schedule disabled", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), "Wake Up alarm disabled", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Tapping the timer title switches to the timer section, and does nothing if that section
        // is already selected. The plain screen swaps the scroll views and looks up the next
        // timer; sunrise/sunset mode keeps the shared timer scroll, collapses the sun pickers and
        // refills the texts from the sunrise time.
        timerTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timerModeSelected == false) {

                    if (!isSunrise && !isSunset) {
                        // The alarm info is hidden before the timer lookup so only one section's
                        // upcoming entry is visible.
                        previousAlarmView.setVisibility(View.GONE);
                        previousAlarmIcon.setVisibility(View.GONE);
                        previousAlarmText.setVisibility(View.GONE);
                        if (!isSunrise && !isSunset) {
                            findPreviousTimer2();
                        }
                        timerTitleView.setTypeface(Typeface.MONOSPACE);
                        scheduleTitleView.setTypeface(Typeface.SANS_SERIF);
                        // Both flags change together, so the save button takes the timer branch
                        // from now on.
                        timerPanelActive = true;
                        timerModeSelected = true;
                        timerScroll.setVisibility(View.VISIBLE);
                        scheduleScroll.setVisibility(View.GONE);
                        timerImage.setVisibility(View.VISIBLE);
                        scheduleImage.setVisibility(View.GONE);
                    } else {
                        timerTitleView.setTypeface(Typeface.MONOSPACE);
                        scheduleTitleView.setTypeface(Typeface.SANS_SERIF);
                        timerPanelActive = true;
                        timerModeSelected = true;
                        timerScroll.setVisibility(View.VISIBLE);
                        if (startPickerShown) {
                            CommonUtils.collapseView(getActivity(), startTimePickerLayout);
                            startPickerShown = false;
                        }
                        if (endPickerShown) {
                            CommonUtils.collapseView(getActivity(), endPickerLayout);
                            endPickerShown = false;
                        }
                        timerImage.setImageResource(R.drawable.sunrise);
                        timerImage.setVisibility(View.VISIBLE);
                        scheduleImage.setVisibility(View.GONE);
                        // The sun labels are refilled because the same text views serve both sun
                        // sections; the end text defaults to one hour after sunrise.
                        timeSetView.setText(sunriseLabel);
                        startTimeView.setText(sunriseString);
                        endTimeView.setText(
                            // add one hour to sunrise for default
                            addOneHourToTime(sunriseString)
                        );
                    }
                }
            }
        });

        // Tapping the schedule title switches to the schedule section, and does nothing if it is
        // already selected. The plain screen hides the timer info, looks up the next alarm and
        // routes saving to the alarm branch. Sunrise/sunset mode keeps timerPanelActive true, so
        // saving still goes through the timer branch, now marked as sunset.
        scheduleTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timerModeSelected) {
                    if (!isSunset && !isSunrise) {
                        previousTimerView.setVisibility(View.GONE);
                        previousTimerIcon.setVisibility(View.GONE);
                        previousTimerText.setVisibility(View.GONE);
                        if (!isSunset && !isSunrise) {
                            findPreviousAlarm2();
                        }
                        timerTitleView.setTypeface(Typeface.SANS_SERIF);
                        scheduleTitleView.setTypeface(Typeface.MONOSPACE);
                        // Only this plain switch turns timerPanelActive off.
                        timerPanelActive = false;
                        timerModeSelected = false;
                        timerScroll.setVisibility(View.GONE);
                        scheduleScroll.setVisibility(View.VISIBLE);
                        timerImage.setVisibility(View.GONE);
                        scheduleImage.setVisibility(View.VISIBLE);
                    } else {
                        timerTitleView.setTypeface(Typeface.SANS_SERIF);
                        scheduleTitleView.setTypeface(Typeface.MONOSPACE);
                        timerPanelActive = true;
                        timerModeSelected = false;
                        if (startPickerShown) {
                            CommonUtils.collapseView(getActivity(), startTimePickerLayout);
                            startPickerShown = false;
                        }
                        if (endPickerShown) {
                            CommonUtils.collapseView(getActivity(), endPickerLayout);
                            endPickerShown = false;
                        }
                        timerImage.setVisibility(View.GONE);
                        scheduleImage.setImageResource(R.drawable.sunset);
                        scheduleImage.setVisibility(View.VISIBLE);
                        // The shared text views now show the sunset label and time, with the end
                        // defaulting to one hour after sunset.
                        timeSetView.setText(sunsetLabel);
                        startTimeView.setText(sunsetString);
                        endTimeView.setText(
                            // add one hour to sunset for default
                            addOneHourToTime(sunsetString)
                        );
                    }

                }
            }
        });

    }

    /**
     * The activity's request to move on returns to the mood switcher for the active profile,
     * unless navigationLocked is set.
     */
    @Override
    public void openNextScreen() {

        if (navigationLocked) return;

        Bundle bundle = new Bundle();
        bundle.putString("profile_id", LmfSDK.getInstance().getActiveProfile().getId());

        MoodSwitcherFragment mFragment = new MoodSwitcherFragment();
        mFragment.setArguments(bundle);

        ((HotelActivity)getActivity()).showFragment(mFragment);
    }

    /**
     * Scrolls to an anchor after scrollDelay + 10 ms: the schedule scroll view always scrolls, and
     * the timer scroll view also scrolls while the timer section is selected. top picks the
     * anchor's top edge, otherwise its bottom edge.
     */
    public void scrollToView(final View anchor, final boolean top)
    {
        scheduleScroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(top)
                    scheduleScroll.smoothScrollTo(0, anchor.getTop());
                else
                    scheduleScroll.smoothScrollTo(0, anchor.getBottom());
            }
        }, scrollDelay + 10);

        if(timerModeSelected == true)
        {
            timerScroll.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(top)
                        timerScroll.smoothScrollTo(0, anchor.getTop());
                    else
                        timerScroll.smoothScrollTo(0, anchor.getBottom());
                }
            }, scrollDelay + 10);
        }

    }

    /**
     * Sets a list's height to the sum of its measured rows plus the dividers between them: seven
     * rows of 120 px with 2 px dividers give 840 + 6 * 2 = 852 px. A list without an adapter is
     * left unchanged.
     */
    public void setListViewHeight(ListView listView)
    {
        ListAdapter mAdapter = listView.getAdapter();
        if (mAdapter == null) {
            return;
        }
        final int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View mView = null;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            // The previous row view is passed back as the convert view, so one view is reused for
            // measuring every row.
            mView = mAdapter.getView(i, mView, listView);
            if (i == 0) {
                mView.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Rows are measured at the list's current width with no height limit, so each reports
            // its natural height.
            mView.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += mView.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (mAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * The next-timer countdown is stopped and cleared so it no longer updates views once they are
     * gone.
     */
    @Override
    public void onDestroyView() {
        if (nextTimerCountdown != null) {
            nextTimerCountdown.cancel();
            nextTimerCountdown = null;
        }
        super.onDestroyView();
    }

    /**
     * Unless the screen was opened from the list, the left navigation drawer is closed once the
     * view exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!fromList) {
            ((HotelActivity)getActivity()).drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Parses a "hh:mm:ss aa" time and returns it one hour later in the same format: "06:29:16 AM"
     * gives "07:29:16 AM" and "11:30:00 PM" wraps to "12:30:00 AM". Text that does not parse
     * leaves the calendar at the current time, so the result is now plus one hour.
     */
    private String addOneHourToTime(String current) {

        SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
        Date d1 = null;
        try {

            d1 = format.parse(current);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar calendar = Calendar.getInstance();

        if (d1 != null) {
            calendar.setTime(d1);
        }

        // Set timer to one hour later
        calendar.add(Calendar.HOUR, 1);


        return (format.format(calendar.getTime()));
    }

    /**
     * Returns the 24-hour hour of a "hh:mm:ss aa" time: "05:47:05 PM" gives 17 and "12:10:00 AM"
     * gives 0. Text that does not parse gives the current hour.
     */
    private int getHourOfTime(String current) {

        SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
        Date d1 = null;
        try {

            d1 = format.parse(current);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar calendar = Calendar.getInstance();

        if (d1 != null) {
            calendar.setTime(d1);
        }

        return calendar.get(Calendar.HOUR_OF_DAY);

    }

    /**
     * Returns the minute of a "hh:mm:ss aa" time, "06:29:16 AM" giving 29. Text that does not
     * parse gives the current minute.
     */
    private int getMinuteOfTime(String current) {

        SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
        Date d1 = null;
        try {

            d1 = format.parse(current);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar calendar = Calendar.getInstance();

        if (d1 != null) {
            calendar.setTime(d1);
        }

        return calendar.get(Calendar.MINUTE);

    }

    /**
     * Reads the "sunrise" and "sunset" strings from the response, builds the labels, and fills the
     * section that is showing with its sun time and an end time one hour later. It then seeds both
     * pickers and saves the times for later failures.
     */
    @Override
    public void onSuccess2(JSONObject json) {
        try {
            // If a key is missing, getString throws and the previous value of that field, and of
            // any field after it, is kept.
            sunriseString = json.getString("sunrise");
            sunsetString = json.getString("sunset");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // sunriseTime and sunsetTime only take non-empty values; an empty value clears its label
        // instead.
        if (sunriseString != null && !sunriseString.isEmpty()) {
            sunriseTime = sunriseString;
            sunriseLabel = "Sun rises at " + sunriseString;
        } else {
            sunriseLabel = "";
        }
        if (sunsetString != null && !sunsetString.isEmpty()) {
            sunsetTime = sunsetString;
            sunsetLabel = "Sun sets at " + sunsetString;
        } else {
            sunsetLabel = "";
        }

        int hour, minutes;
        if (timerModeSelected) {
            hour = getHourOfTime(sunriseString);
            minutes = getMinuteOfTime(sunriseString);

            timeSetView.setText(sunriseLabel);
            startTimeView.setText(sunriseString);
            endTimeView.setText(addOneHourToTime(sunriseString));
        } else {
            hour = getHourOfTime(sunsetString);
            minutes = getMinuteOfTime(sunsetString);

            timeSetView.setText(sunsetLabel);
            startTimeView.setText(sunsetString);
            endTimeView.setText(
                // add one hour to sunset for default
                addOneHourToTime(sunsetString));
        }

        //set these as default picker values
        sunriseStartPicker.setCurrentHour(hour);
        sunriseStartPicker.setCurrentMinute(minutes);
        // The end picker starts one hour after the start: a sunset at 17:47 seeds 18:47.
        endTimePicker.setCurrentHour(hour+1);
        endTimePicker.setCurrentMinute(minutes);

        SharedPreferences.Editor editor = preferences.edit();

        // A sunrise is only saved if it is an AM time, and a sunset only if it is a PM time; each
        // check is made on its own.
        if (sunriseTime.contains("AM")) {
            editor.putString("sunrise_saved", sunriseTime);
        }

        if (sunsetTime.contains("PM")) {
            editor.putString("sunset_saved", sunsetTime);
        }

        // commit writes the preferences synchronously on the calling thread.
        editor.commit();

    }

    /**
     * Without a response, the last saved sun times are used, or the built-in defaults when none
     * were saved, and the same labels and pickers are filled as in onSuccess2. Any exception while
     * doing so is swallowed, leaving the views as they were.
     */
    @Override
    public void onFailure(String message) {

        try {
            sunsetTime = preferences.getString("sunset_saved", "05:47:05 PM");

            sunriseTime = preferences.getString("sunrise_saved", "06:29:16 AM");

            // Copies the fallback values into the strings that the picker clicks and section
            // switches read later.
            sunriseString = sunriseTime;
            sunsetString = sunsetTime;

            sunriseLabel = "Sun rises at " + sunriseTime;
            sunsetLabel = "Sun sets at " + sunsetTime;

            int hour, minutes;
            if (timerModeSelected) {
                hour = getHourOfTime(sunriseString);
                minutes = getMinuteOfTime(sunriseString);

                timeSetView.setText(sunriseLabel);
                startTimeView.setText(sunriseString);
                endTimeView.setText(addOneHourToTime(sunriseString));
            } else {
                hour = getHourOfTime(sunsetString);
                minutes = getMinuteOfTime(sunsetString);

                timeSetView.setText(sunsetLabel);
                startTimeView.setText(sunsetString);
                endTimeView.setText(
                    // add one hour to sunset for default
                    addOneHourToTime(sunsetString));
            }

            // As in onSuccess2, the start picker gets the sun time and the end picker one hour
            // later.
            sunriseStartPicker.setCurrentHour(hour);
            sunriseStartPicker.setCurrentMinute(minutes);
            endTimePicker.setCurrentHour(hour+1);
            endTimePicker.setCurrentMinute(minutes);
        } catch (Exception e) {

        }

    }

    /**
     * The activity keeps its normal layout for this screen.
     */
    @Override
    public boolean isFullScreen() {
        return false;
    }

    /**
     * The activity's navigation is not shown while this screen is up.
     */
    @Override
    public boolean isNavigationVisible() {
        return false;
    }

    @Override
    public String getFragmentTag() {
        // Tag under which the activity knows this screen.
        return "ScheduleAndTimerFragmentEdit";
    }
}
