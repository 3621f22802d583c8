/*
 * Builds the edit screen for one room's schedules. It offers either a sleep timer that switches
 * the room to a chosen mood after a preset number of minutes, or a wake-up alarm at a picked clock
 * time; sunrise and sunset variants instead show sun times fetched by SunTimesTask. Fragment
 * arguments pick the starting side and variant, and tapping the two title labels switches sides at
 * runtime. In the plain timer and alarm variants an AsyncTask reads every schedule from the bridge
 * manager and shows the existing entry, with a live countdown for the timer. Save builds a
 * ProfileScheduler from the toggle, the chosen duration or time and selectedMood, then creates it,
 * or removes the active entry when the toggle is off. This runs on a worker thread, and after a
 * one-second pause the screen returns to the schedule list or the mood switcher.
 */
package jalvevan.teltabex.com.lumifihotel.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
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
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.logging.Log2;
import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.adapters.MinuteOptionsAdapter;
import jalvevan.teltabex.com.lumifihotel.adapters.MoodPagerAdapter;
import jalvevan.teltabex.com.lumifihotel.network.SunTimesTask;
import jalvevan.teltabex.com.lumifihotel.tools.CommonUtils;

/**
 * Acts as a ScreenContract screen for HotelActivity and as the callback target of SunTimesTask, so
 * the sun-time results arrive through onSuccess2 or onFailure.
 */
public class ScheduleTimerEditFragment extends Fragment implements  SunTimesTask.SunTimesCallback, ScreenContract {
    private RelativeLayout actionBar;
    View rootView;
    View hamburgerButton;

    private TimePicker startTimePicker;
    private RelativeLayout startTimeLayout;
    private RelativeLayout timePickerButton ;
    private TextView timerModeText;
    private TextView scheduleModeText;

    TextView previousAlarmTime;
    TextView previousTimerTime;
    TextView previousAlarmMood;
    TextView previousTimerMood;
    TextView previousAlarmLabel;
    TextView previousTimerLabel;
    TextView chooseText;
    TextView sunTimeText;
    TextView timeSetLabel;

    ToggleButton timerToggle;
    ToggleButton scheduleToggle;
    ListView durationList;
    ImageView timerIcon;
    ImageView scheduleIcon;
    TextView titleText;
    TextView scheduleTitle ;
    TextView saveButton;
    TextView startTimeText;
    TextView endTimeText;

    LinearLayout timerLayout;
    LinearLayout scheduleLayout ;
    RelativeLayout progressWrapper;
    ProgressBar progressBar;

    View changeToTimerWrapper;
    View changeToScheduleWrapper;
    ViewPager timerPager;
    ViewPager schedulePager;
    ScrollView scrollContainer;
    MinuteOptionsAdapter durationAdapter;

    /**
     * Picks the branch the save button takes. It is true for the sleep timer and for both sun
     * variants, and false only when the plain wake-up alarm side is shown.
     */
    boolean isTimerMode = true ;
    boolean timerPagerOpen = false ;
    boolean schedulePagerOpen = false ;

    /**
     * Base delay in milliseconds used by scrollToView; the scroll is posted animDuration + 10 =
     * 310 ms after an expand is started.
     */
    int animDuration = 300;

    /**
     * Open or closed state of the start time picker and of the duration list; each click on the
     * matching header flips it and collapses or expands the view to match.
     */
    private boolean startTimeOpen = false ;
    private boolean durationOpen = false ;
    /**
     * Becomes true only through the time picker's change listener; while it is false, saving an
     * alarm creates nothing and simply leaves the screen.
     */
    private boolean startTimeChanged = false ;

    /**
     * Tracks which side is shown: true for the titleText side (sleep timer or sunrise), false for
     * the scheduleTitle side (alarm or sunset). It starts from the "isTimer" argument and flips on
     * title clicks; in the sun variants it differs from isTimerMode, which stays true.
     */
    private boolean isTimerSelected = true ;
    private boolean isSunrise = false ;
    private boolean isSunset = false ;

    /**
     * Mood title written into the new schedule's change_to field. It holds "Off" until a pager
     * pick or an existing item supplies a mood.
     */
    private String selectedMood = "" ;
    /**
     * Label of the last tapped duration row, such as "90 MINUTES". The save switch maps it to
     * hours and minutes, and any other value, including the initial empty string, leaves both at
     * zero.
     */
    private String selectedDuration = "" ;

    /**
     * Text view of the highlighted duration row, kept so the next pick can return it to the
     * unselected colour.
     */
    private TextView selectedDurationView = null ;

    private boolean sunsetContainerShown = false ;
    private boolean sunriseContainerShown = false ;

    String sunsetMessage = "";
    String sunriseMessage = "";
    /**
     * Read from the saved-state bundle in onCreate. When true, the root view is shifted by the
     * drawer offset and onViewCreated leaves the drawer alone.
     */
    boolean restoredFromList = false ;
    boolean isFinishing = false ;

    /**
     * Replaced by the background fetch in loadSleepTimer or loadWakeupAlarm and scanned in their
     * onPostExecute on the UI thread.
     */
    ArrayList<ProfileScheduler> schedules = new ArrayList<>();
    /**
     * The upcoming sleep timer and the wake-up alarm found by the loaders. Saving with the
     * matching toggle off passes them to disableSchedule; each stays null when no entry was found.
     */
    ProfileScheduler activeTimer ;
    ProfileScheduler activeAlarm ;
    LinearLayout sunriseContainer;
    LinearLayout sunsetContainer;

    ProfileRoom room ;
    /**
     * Created on the UI thread just before each worker thread starts, so Runnables posted from the
     * worker run back on the UI thread.
     */
    Handler handler;
    /**
     * The running countdown for the existing sleep timer. It is cancelled before a new one starts
     * and again in onDestroyView.
     */
    CountDownTimer sleepTimerCountdown;

    /**
     * Raw sun times from the sun-times response; they stay empty until a response with those keys
     * arrives.
     */
    String sunriseTime = "";
    String sunsetTime = "";
    /**
     * Last sun times to be persisted. onSuccess2 saves them to preferences and onFailure reloads
     * them from there.
     */
    String savedSunrise;
    String savedSunset;

    SharedPreferences prefs ;

    /**
     * Taken from the "from_list" argument; returnToPrevious uses it to go back to the schedule
     * list instead of the mood switcher.
     */
    boolean fromList = false ;

    private ProgressDialog progressDialog;




    /**
     * Registers this fragment as the activity's current screen before anything else, and restores
     * restoredFromList from the saved state. The try block swallows any failure and leaves the
     * flag false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((HotelActivity) getActivity()).setCurrentFragment(this);

        if(savedInstanceState!=null){
            try{
                restoredFromList = savedInstanceState.getBoolean("fromList");
            }catch (Exception e){

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {


        // Preferences hold the last known sun times, which are used when the sun-times request
        // fails.
        prefs = PreferenceManager.getDefaultSharedPreferences(container.getContext());

        isSunrise = getArguments().getBoolean("is_sunrise",false);
        isSunset = getArguments().getBoolean("is_sunset",false);
        fromList = getArguments().getBoolean("from_list",false);

        // The activity's menu button is hidden while this screen is shown; the cancel button makes
        // it visible again.
        hamburgerButton = getActivity().findViewById(R.id.hamburger_menu_btn);
        hamburgerButton.setVisibility(View.INVISIBLE);

        // Inflate the layout for this fragment
        rootView =  inflater.inflate(R.layout.fragment_schedule_timer_edit, null);

        actionBar = (RelativeLayout) rootView.findViewById(R.id.actionbar);
        // Sizes the action bar to 7.75% of the screen height; for example, a 1920 px screen gives
        // (int) 148.8 = 148 px.
        actionBar.getLayoutParams().height = (int)((0.0775f) * HotelActivity.screenHeight);

        ImageView headerImage = (ImageView)rootView.findViewById(R.id.logo_timer);
        if(HotelActivity.logoBitmap!=null){
            headerImage.setImageBitmap(HotelActivity.logoBitmap);
        }

        startTimeLayout = (RelativeLayout) rootView.findViewById(R.id.start_time_layout);
        titleText = (TextView) rootView.findViewById(R.id.timerTextView) ;

        scrollContainer = (ScrollView) rootView.findViewById(R.id.scroll_container);


        // Both "next" summary rows start hidden; the loaders show them only when an existing timer
        // or alarm is found.
        LinearLayout nextAlarmLayout = (LinearLayout) rootView.findViewById(R.id.next_alarm_layout);
        nextAlarmLayout.setVisibility(View.GONE);
        LinearLayout nextTimerLayout = (LinearLayout) rootView.findViewById(R.id.next_timer_layout);
        nextTimerLayout.setVisibility(View.GONE);

        durationAdapter = new MinuteOptionsAdapter(getActivity().getApplicationContext(), new String[]{
                "1 MINUTE", "15 MINUTES", "30 MINUTES", "45 MINUTES", "60 MINUTES", "90 MINUTES", "120 MINUTES"});

        timerIcon = (ImageView) rootView.findViewById(R.id.imageViewTimer) ;
        timerLayout = (LinearLayout) rootView.findViewById(R.id.timer_ll);
        timerPager =(ViewPager) rootView.findViewById(R.id.groupPagerTimer);
        changeToTimerWrapper = (View)rootView.findViewById(R.id.change_to_timer_wrapper);
        timerModeText = ((TextView) rootView.findViewById(R.id.textView9));
        timePickerButton = (RelativeLayout) rootView.findViewById(R.id.time_picker_button);
        chooseText = ((TextView) rootView.findViewById(R.id.textView4));
        durationList = (ListView) rootView.findViewById(R.id.listView_minutes);
        durationList.setDivider(getResources().getDrawable(R.drawable.divider));
        timerToggle = (ToggleButton) rootView.findViewById(R.id.toggleButton1);
        timeSetLabel = (TextView) rootView.findViewById(R.id.textView3);;

        previousAlarmTime = (TextView) rootView.findViewById(R.id.previous_alarm);
        previousTimerTime = (TextView) rootView.findViewById(R.id.previous_timer);
        previousAlarmMood = (TextView) rootView.findViewById(R.id.previous_alarm_icon);
        previousTimerMood = (TextView) rootView.findViewById(R.id.previous_timer_icon);
        previousAlarmLabel = (TextView) rootView.findViewById(R.id.previous_alarm_text);
        previousTimerLabel = (TextView) rootView.findViewById(R.id.previous_timer_text);

        scheduleIcon =  (ImageView) rootView.findViewById(R.id.imageViewSchedule);
        scheduleLayout =  (LinearLayout) rootView.findViewById(R.id.schedule_ll);
        schedulePager = (ViewPager) rootView.findViewById(R.id.groupPagerSchedule);
        changeToScheduleWrapper = (View)rootView.findViewById(R.id.change_to_schedule_wrapper);
        startTimePicker = (TimePicker) rootView.findViewById(R.id.time_picker_start);
        scheduleModeText = ((TextView)rootView.findViewById(R.id.change_onn_off_tv));
        scheduleToggle = (ToggleButton) rootView.findViewById(R.id.toggleButton);
        scheduleTitle = (TextView) rootView.findViewById(R.id.scheduleTextView);
        // Both sun variants get this title on the schedule side; the sunrise branch below
        // overwrites titleText, not this label.
        if(isSunset || isSunrise){
            scheduleTitle.setText("Sunset Schedule");
        }
        startTimeText = (TextView) rootView.findViewById(R.id.start_time);;
        endTimeText = (TextView) rootView.findViewById(R.id.end_time);;

        saveButton = (TextView) rootView.findViewById(R.id.schedule_timer_add_action);




        // Uses the room passed in the arguments, or falls back to the single profile room from the
        // room manager when none was passed.
        room =getArguments().getParcelable("selected_room");
        if(room == null){
            room = LmfRoomManager.getInstance().getSingleProfileRoom();
        }

        // When the screen was opened for an existing item, that item's "change_to" mood is shown
        // and the action reads "SAVE". This mood survives the reset to "Off" further down.
        if(getArguments().getBoolean("item_clicked")){
            selectedMood =getArguments().getString("change_to");
            timerModeText.setText(selectedMood);
            saveButton.setText("SAVE");
        }

        // Four layouts follow from the two flags. isTimer with is_sunrise gives the sunrise
        // layout, and isTimer alone gives the sleep timer. Without isTimer, is_sunset gives the
        // sunset layout, and neither gives the wake-up alarm.
        isTimerSelected = getArguments().getBoolean("isTimer",true);
        sunTimeText = (TextView) rootView.findViewById(R.id.textView7);

        // On the timer side the mood label is forced to "Off", even when an existing item supplied
        // a different mood above.
        if(isTimerSelected){
            selectedMood = "Off" ;
            timerModeText.setText(selectedMood);

            // Sunrise reuses the timer layout with the duration picker button hidden, and it keeps
            // isTimerMode true.
            if(isSunrise){
                titleText.setText("Sunrise Schedule");
                titleText.setTypeface(Typeface.MONOSPACE);
                scheduleTitle.setTypeface(Typeface.SANS_SERIF);
                isTimerMode = true ;
                timePickerButton.setVisibility(View.GONE);

                if(sunriseContainerShown){
                    CommonUtils.collapseView(getActivity(), sunriseContainer);
                }
                if(sunsetContainerShown){
                    CommonUtils.collapseView(getActivity(), sunsetContainer);
                }
                timerLayout.setVisibility(View.VISIBLE);
                timerIcon.setImageResource(R.drawable.sunrise);
                timerIcon.setVisibility(View.VISIBLE);
                scheduleIcon.setVisibility(View.GONE);

                timeSetLabel.setText("Time set");
                chooseText.setText("Choose");
            }else {
                titleText.setText("Sleep Timer");
                sunTimeText.setVisibility(View.GONE);
                titleText.setTypeface(Typeface.MONOSPACE);
                scheduleTitle.setTypeface(Typeface.SANS_SERIF);
                isTimerMode = true ;
                timerLayout.setVisibility(View.VISIBLE);
                scheduleLayout.setVisibility(View.GONE);
                timerIcon.setVisibility(View.VISIBLE);
                scheduleIcon.setVisibility(View.GONE);

                // This check always passes inside this branch, because isSunrise was false to
                // reach it; the existing sleep timer loads only in the plain timer variant.
                if(!isSunrise && !isSunset){
                    loadSleepTimer();
                }
            }

        }else{
            // On the alarm side the schedule label shows the mood as it stands; selectedMood is
            // only reset to "Off" later, after setup.
            scheduleModeText.setText(selectedMood);
            // Sunset also shows the timer layout, with the sunset icon on the schedule side, and
            // keeps isTimerMode true, so saving follows the timer branch.
            if(isSunset){
                titleText.setTypeface(Typeface.SANS_SERIF);
                scheduleTitle.setTypeface(Typeface.MONOSPACE);
                isTimerMode = true ;

                timerLayout.setVisibility(View.VISIBLE);
                timerIcon.setVisibility(View.GONE);
                timePickerButton.setVisibility(View.GONE);
                scheduleIcon.setImageResource(R.drawable.sunset);
                scheduleIcon.setVisibility(View.VISIBLE);
                timeSetLabel.setText("Time set");
                chooseText.setText("Choose");
            }else {
                // Only the plain wake-up alarm sets isTimerMode to false and shows the schedule
                // layout.
                titleText.setTypeface(Typeface.SANS_SERIF);
                scheduleTitle.setTypeface(Typeface.MONOSPACE);
                isTimerMode = false ;

                timerLayout.setVisibility(View.GONE);
                scheduleLayout.setVisibility(View.VISIBLE);
                timerIcon.setVisibility(View.GONE);
                scheduleIcon.setVisibility(View.VISIBLE);
                if(!isSunrise && !isSunset){
                    loadWakeupAlarm();
                }
            }
        }
        // Listeners go on before the adapters. setupAdapters must run after the views above are
        // bound, because it measures durationList and fills both pagers.
        setupListeners();
        setupAdapters();
        // selectedMood is reset to "Off" after setup unless an existing item supplied its mood. It
        // changes again only when a mood is picked in a pager.
        if(!getArguments().getBoolean("item_clicked")){
            selectedMood = "Off";
        }

        if ( restoredFromList) {
            rootView.setTranslationX(HotelActivity.drawerOffset);
        }

        // Sun times are requested only in the sun variants; the result comes back through
        // onSuccess2 or onFailure.
        if(isSunrise || isSunset){
            SunTimesTask task = new SunTimesTask(this, HotelActivity.profileUsername);
            task.execute();
        }

        progressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar);
        progressWrapper = (RelativeLayout)rootView.findViewById(R.id.progress_wrapper);
        // Returning true consumes every touch on the progress overlay, so the controls beneath
        // cannot be used while it is visible.
        progressWrapper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return rootView;
    }

    /**
     * Fetches all schedules off the UI thread, then picks the first sleep timer whose start time
     * has not yet passed. It shows that timer's mood and a per-second countdown to its start, and
     * records it as activeTimer.
     */
    private void loadSleepTimer(){
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... params) {
                // The fetched list also replaces the scheduler manager's list, so the local copy
                // matches the bridge.
                schedules = LmfBridgeManager.getInstance().getAllSchedules();
                LmfSchedulerManager.getInstance().setSchedulers(schedules);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Both dates are taken once, so the countdown length below comes from the same
                // "now" used in the comparison.
                Date start_date = new Date();
                Date now = new Date();
                boolean timerSchedulerFound = false;
                ProfileScheduler sleepTimer = null ;

                if(schedules !=null && schedules.size()>0){
                    for(int i=0; i<schedules.size(); i++){
                        ProfileScheduler scheduler = schedules.get(i);
                        if(scheduler.getScheduleType()== ScheduleType.SleepTimer.getValue()){
                            String simpleStr = scheduler.getStart_time();
                            // Sleep timer start times must include seconds, as in
                            // "yyyy-MM-dd/HH:mm:ss"; an entry that fails to parse is logged and
                            // skipped.
                            DateFormat str = new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss");
                            try {
                                start_date = str.parse(simpleStr);
                                // Date.compareTo returns -1 only when the start is earlier than
                                // now, so this keeps starts at or after now and stops at the first
                                // match.
                                if(start_date.compareTo(now)!=-1){
                                    timerSchedulerFound = true ;
                                    sleepTimer = scheduler ;
                                    break;
                                }
                            } catch (ParseException e) {
                                Log2.error(e.toString());
                            }
                        }
                    }

                    if(timerSchedulerFound){
                        final LinearLayout nextTimerLayout = (LinearLayout) rootView.findViewById(R.id.next_timer_layout);
                        nextTimerLayout.setVisibility(View.VISIBLE);

                        // Milliseconds left until the timer fires, which becomes the countdown
                        // length with a tick every 1000 ms.
                        long timerEnd = (start_date.getTime() - now.getTime());

                        // Any previous countdown is cancelled so that two timers never write to
                        // the same label.
                        if(sleepTimerCountdown != null){
                            sleepTimerCountdown.cancel();
                        }
                        // Stops if the fragment's view is gone by the time the fetch finishes, so
                        // no countdown starts against destroyed views.
                        if(getView() == null){
                            return;
                        }
                        sleepTimerCountdown = new CountDownTimer(timerEnd, 1000) {
                            public void onTick(long millisUntilFinished) {

                                // Splits the remaining time into hours, minutes and seconds. For
                                // example, 5,430,000 ms gives 1 hour, 90 - 60 = 30 minutes and
                                // 5430 - 5400 = 30 seconds, shown as "in: 01:30:30".
                                String time = "in: " + String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                                previousTimerTime.setText(time);

                                // Once the row has laid out to within 10 px of the screen width,
                                // it is stacked vertically and centred; this is checked on every
                                // tick.
                                if (nextTimerLayout.getWidth() >= (HotelActivity.screenWidth - 10))// Make sure linear layout has finished setting its width
                                {
                                    nextTimerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                                    nextTimerLayout.setOrientation(LinearLayout.VERTICAL);
                                }
                            }

                            // When the countdown ends, the whole "next timer" row is hidden.
                            public void onFinish() {
                                nextTimerLayout.setVisibility(View.GONE);
                                previousTimerTime.setVisibility(View.GONE);
                                previousTimerLabel.setVisibility(View.GONE);
                                previousTimerMood.setVisibility(View.GONE);

                            }
                        }.start();



                        // A named mood is looked up in lower case in the config, and its custom
                        // title is shown. "Off" is shown as is, and a mood missing from the config
                        // shows "Unknown".
                        if (sleepTimer.getChange_to() != null) {
                            if (sleepTimer.getChange_to().equalsIgnoreCase("Off")) {
                                previousTimerMood.setText("Off");
                            } else {
                                ConfigMood mood = LmfConfigManager.getInstance().getMoodByName(sleepTimer.getChange_to().toLowerCase());

                                String customTitle = "Unknown";
                                if (mood != null) {
                                    customTitle = mood.getCustomTitle();
                                }
                                previousTimerMood.setText(customTitle);
                            }

                        } else {
                            // Without a change_to value, only a mood index of 0 maps to "Off";
                            // every other index shows "Unknown".
                            if (sleepTimer.getDescriptionMoodIndex() == 0) {
                                previousTimerMood.setText("Off");
                            } else if (sleepTimer.getDescriptionMoodIndex() == 77) {
                                previousTimerMood.setText("Unknown");
                            } else {
                                previousTimerMood.setText("Unknown");
                            }
                        }

                        // The details are shown only while the timer side is still selected,
                        // because the user may have switched sides during the fetch.
                        if (isTimerSelected){
                            previousTimerTime.setVisibility(View.VISIBLE);
                            previousTimerLabel.setVisibility(View.VISIBLE);
                            previousTimerMood.setVisibility(View.VISIBLE);
                        }
                        // Finding a timer turns the toggle on; saving with it switched off then
                        // disables activeTimer.
                        timerToggle.setChecked(true);
                        activeTimer = sleepTimer ;
                    }
                }
            }
        };
        task.execute();
    }



    /**
     * Same fetch as loadSleepTimer, but it takes the first wake-up schedule that parses, whether
     * it lies in the past or the future. It shows its clock time and mood rather than a countdown,
     * and records it as activeAlarm.
     */
    private void loadWakeupAlarm(){
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... params) {
                schedules = LmfBridgeManager.getInstance().getAllSchedules();
                LmfSchedulerManager.getInstance().setSchedulers(schedules);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Date start_date = new Date();
                boolean timerSchedulerFound = false;
                ProfileScheduler wakeupAlarm = null ;

                if(schedules !=null && schedules.size()>0){
                    for(int i=0; i<schedules.size(); i++){
                        ProfileScheduler scheduler = schedules.get(i);
                        if(scheduler.getScheduleType()== ScheduleType.WakeupTimer.getValue()){
                            String simpleStr = scheduler.getStart_time();
                            // DateFormat.parse(String) may stop before the end of the text, so a
                            // start time that carries seconds also parses with this
                            // minute-precision pattern.
                            DateFormat str = new SimpleDateFormat("yyyy-MM-dd/HH:mm");
                            try {
                                start_date = str.parse(simpleStr);
                                timerSchedulerFound = true ;
                                wakeupAlarm = scheduler ;
                                break;
                            } catch (ParseException e) {
                                Log2.error(e.toString());
                            }
                        }
                    }
                    if(timerSchedulerFound){
                        final LinearLayout nextAlarmLayout = (LinearLayout) rootView.findViewById(R.id.next_alarm_layout);
                        nextAlarmLayout.setVisibility(View.VISIBLE);
                        // Builds "at: H:MM". Minutes below 10 get a leading zero, while hours are
                        // not padded; 7:05 becomes "at: 7:05".
                        String hours = "at: "+start_date.getHours();
                        hours+=":";
                        hours+= start_date.getMinutes()<10?'0':"";
                        hours+=start_date.getMinutes();
                        previousAlarmTime.setText(hours);



                        if (wakeupAlarm.getChange_to() != null) {
                            if (wakeupAlarm.getChange_to().equalsIgnoreCase("Off")) {
                                previousAlarmMood.setText("Off");
                            } else {
                                ConfigMood mood = LmfConfigManager.getInstance().getMoodByName(wakeupAlarm.getChange_to().toLowerCase());

                                String customTitle = "Unknown";
                                if (mood != null) {
                                    customTitle = mood.getCustomTitle();
                                }
                                previousAlarmMood.setText(customTitle);
                            }

                        } else {
                            if (wakeupAlarm.getDescriptionMoodIndex() == 0) {
                                previousAlarmMood.setText("Off");
                            } else if (wakeupAlarm.getDescriptionMoodIndex() == 77) {
                                previousAlarmMood.setText("Unknown");
                            } else {
                                previousAlarmMood.setText("Unknown");
                            }
                        }

                        // On the alarm side, a one-time layout listener stacks the row vertically
                        // once it spans nearly the full screen width. The listener then removes
                        // itself, using the older method name before API 16 and the newer one from
                        // API 16.
                        if (!isTimerSelected){
                            previousAlarmTime.setVisibility(View.VISIBLE);
                            previousAlarmLabel.setVisibility(View.VISIBLE);
                            previousAlarmMood.setVisibility(View.VISIBLE);
                            nextAlarmLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout(){
                                    if(nextAlarmLayout.getWidth()>= (HotelActivity.screenWidth - 10))// Make sure linear layout has finished setting its width
                                    {
                                        nextAlarmLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                                        nextAlarmLayout.setOrientation(LinearLayout.VERTICAL);
                                    }
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                        nextAlarmLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    } else {
                                        nextAlarmLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    }
                                }
                            });
                        }
                        // Finding an alarm turns the toggle on, so saving with it switched off
                        // disables activeAlarm.
                        scheduleToggle.setChecked(true);
                        activeAlarm = wakeupAlarm ;
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Fills the duration list with seven fixed options and sizes it to show every row. It also
     * gives each side a mood pager whose pick updates selectedMood and that side's label.
     */
    public void setupAdapters(){
        MinuteOptionsAdapter adapter = new MinuteOptionsAdapter(getActivity().getApplicationContext(),new String[]{
                "1 MINUTE", "15 MINUTES", "30 MINUTES", "45 MINUTES", "60 MINUTES", "90 MINUTES", "120 MINUTES"} );
        durationList.setAdapter(adapter);
        // The list sits inside a ScrollView, so its height is set to the sum of its rows instead
        // of relying on its own scrolling.
        fitListViewHeight(durationList);

        // selectedMood takes the mood's title, while the label shows its custom title; the same
        // split is used in the alarm side's pager.
        MoodPagerAdapter timerAdapter = new MoodPagerAdapter(getActivity(), LmfConfigManager.getInstance().getMoods()) {
            @Override
            public void onMoodSelected(ConfigMood mood) {
                selectedMood = mood.getTitle();
                timerModeText.setText(mood.getCustomTitle());
            }
        };
        // Both pagers start with the first mood highlighted, but selectedMood changes only when
        // onMoodSelected fires.
        timerAdapter.setSelectedIndex(0);
        timerPager.setAdapter(timerAdapter);



        MoodPagerAdapter scheduleAdapter = new MoodPagerAdapter(getActivity(), LmfConfigManager.getInstance().getMoods()) {
            @Override
            public void onMoodSelected(ConfigMood mood) {
                selectedMood = mood.getTitle();
                scheduleModeText.setText(mood.getCustomTitle());
            }
        };
        scheduleAdapter.setSelectedIndex(0);
        schedulePager.setAdapter(scheduleAdapter);

    }

    /**
     * Attaches every click and touch handler. Each expandable section flips its own open flag,
     * then collapses or expands its view, and on opening scrolls it into view; save and the title
     * labels carry the main logic.
     */
    public void setupListeners(){

        View cancelButton = rootView.findViewById(R.id.schedule_timer_cancel_action);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                returnToPrevious();
                hamburgerButton.setVisibility(View.VISIBLE);
            }
        });


        durationList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the enclosing ScrollView from taking the gesture so the list can scroll
                // itself. Returning false still lets the list handle the touch normally.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        timePickerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if(durationOpen){
                    // collapse it
                    durationOpen = false ;
                    CommonUtils.collapseView(getActivity(), durationList);

                }else{
                    durationOpen = true ;
                    durationList.setVisibility(View.VISIBLE);
                    // The list is measured again when it opens, by which point it has been laid
                    // out.
                    fitListViewHeight(durationList);
                    CommonUtils.expandView(getActivity(), durationList);
                    scrollToView(durationList, true);
                }
            }
        });


        durationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {



                // Only one row is highlighted at a time: the previous row goes back to the
                // unselected colour before the new one is marked.
                if(selectedDurationView != null){
                    selectedDurationView.setTextColor(getResources().getColor(R.color.after_text));
                }

                TextView textView = (TextView) arg1.findViewById(R.id.lblListItem);
                textView.setTextColor(getResources().getColor(R.color.before_text));
                // The stored value is the adapter's item text, which must match the save switch's
                // case labels exactly, such as "15 MINUTES".
                selectedDuration = (String) arg0.getItemAtPosition(arg2);
                chooseText.setText(selectedDuration.toLowerCase());
                selectedDurationView = textView ;

                // After a pick the list collapses and its flag is cleared, unless the chosen item
                // is "When".
                if(!selectedDuration.equalsIgnoreCase("When")){
                    CommonUtils.collapseView(getActivity(), durationList);
                    durationOpen = false ;
                }
            }
        });

        startTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(startTimeOpen){
                    // collapse it
                    startTimeOpen = false ;
                    CommonUtils.collapseView(getActivity(), startTimePicker);
                    startTimePicker.setVisibility(View.VISIBLE);
                }else{
                    startTimeOpen = true ;
                    startTimePicker.setVisibility(View.VISIBLE);
                    CommonUtils.expandView(getActivity(), startTimePicker);
                    scrollToView(startTimeLayout, true);
                }
            }
        });

        // Opens or closes the mood pager on the timer side; the block after it does the same for
        // the alarm side.
        changeToTimerWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(timerPagerOpen){
                    // collapse it
                    timerPagerOpen = false ;
                    CommonUtils.collapseView(getActivity(), timerPager);
                }else{
                    timerPagerOpen = true ;
                    timerPager.setVisibility(View.VISIBLE);
                    CommonUtils.expandView(getActivity(), timerPager);
                    scrollToView(changeToTimerWrapper, true);
                }
            }
        });

        changeToScheduleWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(schedulePagerOpen){
                    // collapse it
                    schedulePagerOpen = false ;
                    CommonUtils.collapseView(getActivity(), schedulePager);
                }else{
                    schedulePagerOpen = true ;
                    schedulePager.setVisibility(View.VISIBLE);
                    CommonUtils.expandView(getActivity(), schedulePager);
                    scrollToView(changeToScheduleWrapper, true);
                }
            }
        });


        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Saving is refused while the activity reports moods still connecting; a wait
                // dialog is shown instead and nothing is created or removed.
                if((( (HotelActivity)getActivity()).isMoodsConnecting())){
                    ((HotelActivity) getActivity()).showInitWaitDialog();
                    return;
                }

                // With isTimerMode and the toggle on, a new sleep timer is created; with the
                // toggle off, the active timer is disabled. The alarm side follows the same
                // pattern with the wake-up schedule.
                if(isTimerMode){
                    if(timerToggle.isChecked()){
                        final ProfileScheduler scheduler = new ProfileScheduler();
                        scheduler.setScheduleType(ScheduleType.SleepTimer.getValue());
                        scheduler.setIsTimer(true);

                        int minutes = 0 , hours = 0 ;

                        // Maps the chosen label to hours and minutes; for example, "90 MINUTES"
                        // gives hours = 1 and minutes = 30. With no pick, both stay 0.
                        switch(selectedDuration){
                            case "1 MINUTE":
                                minutes = 1;
                                hours = 0 ;
                                break;
                            case "15 MINUTES":
                                minutes = 15;
                                hours = 0 ;
                                break;
                            case "30 MINUTES" :
                                minutes = 30;
                                hours = 0 ;
                                break;
                            case "45 MINUTES" :
                                minutes = 45;
                                hours = 0 ;
                                break;
                            case "60 MINUTES" :
                                minutes = 0;
                                hours = 1 ;
                                break;
                            case "90 MINUTES":
                                minutes = 30;
                                hours = 1 ;
                                break;
                            case "120 MINUTES" :
                                minutes = 0 ;
                                hours = 2 ;
                                break;
                        }

                        final String startTime = ConvertData.makeDateSeconds(minutes, hours);

                        // A missing or empty start time aborts with a toast, before any dialog or
                        // thread starts.
                        if(startTime==null || startTime.isEmpty()){
                            Toast.makeText(getActivity().getApplicationContext(),"Schedule failed!",Toast.LENGTH_SHORT).show();
                            return;
                        }


                        // The Handler is built here on the UI thread so that the posts from the
                        // worker below run on the UI thread.
                        handler = new Handler();
                        progressDialog = ProgressDialog.show(getActivity(), "", "Saving...");

                        // Creation runs on a worker thread. The schedule gets the mood, the room,
                        // an enabled state and no recurring days, with both recurring-day fields
                        // set to seven zeros.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                scheduler.setStart_time(startTime);
                                scheduler.setChange_to(selectedMood) ;
                                scheduler.setRoom(room.getRoomIdentifier());
                                scheduler.setIsTimer(true);
                                scheduler.setIsEnabled(true);
                                scheduler.setRecurringDaysBinary("0000000");
                                scheduler.setRecurringDays("0000000");

                                LmfBridgeManager.getInstance().createScheduler(scheduler, room, getActivity().getApplicationContext(), null, false, new ScheduleCreationListener() {
                                    @Override
                                    public void onCreated() {
                                        // A successful create adds the schedule to the local
                                        // manager and stores the active profile. onSuccess stores
                                        // the profile again. onError shows a failure toast and
                                        // onStateUpdate takes no action; the screen closes in the
                                        // same way when creation fails.
                                        LmfSchedulerManager.getInstance().addScheduler(scheduler);
                                        LmfProfileManager.getInstance().storeProfile(getActivity().getApplicationContext(), LmfSDK.getInstance().getActiveProfile());
                                    }

                                    @Override
                                    public void onSuccess() {
                                        LmfProfileManager.getInstance().storeProfile(getActivity().getApplicationContext(), LmfSDK.getInstance().getActiveProfile());
                                    }

                                    @Override
                                    public void onError(int code, String message) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(rootView.getContext().getApplicationContext(),"Schedule failed!",Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onStateUpdate() {

                                    }
                                });

                                // The screen always waits one second after the create call
                                // returns, then closes on the UI thread.
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    Log2.error(e.toString());
                                }
                                progressDialog.dismiss();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        returnToPrevious();
                                    }
                                });

                            }
                        }).start();
                    }else{
                        // disable timer
                        disableSchedule(activeTimer);
                    }
                }else{
                    // For the alarm, the mood is set first, and the rest is filled in only if the
                    // picker time was changed.
                    if(scheduleToggle.isChecked()){
                        final ProfileScheduler scheduler = new ProfileScheduler();
                        scheduler.setScheduleType(ScheduleType.WakeupTimer.getValue());
                        scheduler.setChange_to(selectedMood) ;

                        if(startTimeChanged){
                            // The picked hour and minute become the alarm's start time string,
                            // which also feeds the one-hour end time below.
                            String startTime = ConvertData.convertToRealDateAndAddDayIfNecessary(startTimePicker.getCurrentHour(), startTimePicker.getCurrentMinute());
                            scheduler.setStart_time(startTime);
                            // As on the Hue screen, the alarm ends one hour after its start.
                            scheduler.setEnd_time(ConvertData.addOneHour(startTime));

                            // The room is checked again here because the alarm path uses
                            // room.getRoomIdentifier directly.
                            if(room == null){
                                room = LmfRoomManager.getInstance().getSingleProfileRoom();
                            }

                            scheduler.setRoom(room.getRoomIdentifier());
                            scheduler.setIsTimer(false);
                            scheduler.setIsWakeup(true);
                            scheduler.setIsEnabled(true);
                            scheduler.setRecurringDaysBinary("0000000");
                            scheduler.setRecurringDays("0000000");

                            handler = new Handler();
                            progressDialog = ProgressDialog.show(getActivity(), "", "Saving...");

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // No creation listener is passed here, so the schedule is
                                    // added to the local manager and the profile is stored right
                                    // after the call returns, with no success or failure check.
                                    LmfBridgeManager.getInstance().createScheduler(scheduler, room, getActivity().getApplicationContext(), null, false, null);

                                    LmfSchedulerManager.getInstance().addScheduler(scheduler);
                                    LmfProfileManager.getInstance().storeProfile(getActivity().getApplicationContext(), LmfSDK.getInstance().getActiveProfile());
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        Log2.error(e.toString());
                                    }
                                    progressDialog.dismiss();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            returnToPrevious();
                                        }
                                    });
                                }
                            }).start();
                        }else{
                            // An unchanged picker means nothing is saved, and the screen just
                            // closes.
                            returnToPrevious();
                        }
                    }else{
                        // disable alarm
                        disableSchedule(activeAlarm);
                    }
                }

            }
        });


        // Any change on the time picker marks the start time as chosen, which the alarm save
        // branch requires.
        startTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                startTimeChanged = true ;
            }
        });



        // Switches to the titleText side when the other side is showing. In the sun variants it
        // shows the sunrise icon and times, with the end time one hour after sunrise. Otherwise it
        // hides the alarm details and reloads the sleep timer.
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                if(!isTimerSelected){
                    if(isSunset || isSunrise){
                        titleText.setTypeface(Typeface.MONOSPACE);
                        scheduleTitle.setTypeface(Typeface.SANS_SERIF);
                        isTimerMode = true ;
                        isTimerSelected  = true;

                        timerLayout.setVisibility(View.VISIBLE);

                        if(sunriseContainerShown){
                            CommonUtils.collapseView(getActivity(), sunriseContainer);
                            sunriseContainerShown = false ;
                        }
                        if(sunsetContainerShown){
                            CommonUtils.collapseView(getActivity(), sunsetContainer);
                            sunsetContainerShown = false ;
                        }
                        timerIcon.setImageResource(R.drawable.sunrise);
                        timerIcon.setVisibility(View.VISIBLE);
                        scheduleIcon.setVisibility(View.GONE);

                        sunTimeText.setText(sunriseMessage);
                        startTimeText.setText(sunriseTime);
                        // An empty or unparsable sunrise time gives an empty end time, because
                        // formatTimePlusOneHour returns "" on a parse failure.
                        endTimeText.setText(formatTimePlusOneHour(sunriseTime));

                    }else{
                        // The alarm's details are hidden before the sleep timer reloads, so only
                        // the selected side's "next" entry stays visible.
                        previousAlarmTime.setVisibility(View.GONE);
                        previousAlarmMood.setVisibility(View.GONE);
                        previousAlarmLabel.setVisibility(View.GONE);

                        if(!isSunrise && !isSunset){
                            loadSleepTimer();
                        }

                        titleText.setTypeface(Typeface.MONOSPACE);
                        scheduleTitle.setTypeface(Typeface.SANS_SERIF);
                        isTimerMode = true ;
                        isTimerSelected  = true;

                        timerLayout.setVisibility(View.VISIBLE);
                        scheduleLayout.setVisibility(View.GONE);
                        timerIcon.setVisibility(View.VISIBLE);
                        scheduleIcon.setVisibility(View.GONE);
                    }
                }
            }
        });

        // The mirror of the title handler: switches to the scheduleTitle side. In the sun variants
        // it shows sunset times while isTimerMode stays true. Otherwise it hides the timer
        // details, reloads the alarm, and sets isTimerMode to false so that save takes the alarm
        // branch.
        scheduleTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                if(isTimerSelected){

                    if(isSunrise || isSunset){
                        titleText.setTypeface(Typeface.SANS_SERIF);
                        scheduleTitle.setTypeface(Typeface.MONOSPACE);
                        isTimerMode = true ;
                        isTimerSelected  = false;

                        if(sunriseContainerShown){
                            CommonUtils.collapseView(getActivity(), sunriseContainer);
                            sunriseContainerShown = false ;
                        }
                        if(sunsetContainerShown){
                            CommonUtils.collapseView(getActivity(), sunsetContainer);
                            sunsetContainerShown = false ;
                        }

                        timerIcon.setVisibility(View.GONE);
                        scheduleIcon.setImageResource(R.drawable.sunset);
                        scheduleIcon.setVisibility(View.VISIBLE);

                        sunTimeText.setText(sunsetMessage);
                        startTimeText.setText(sunsetTime);
                        endTimeText.setText(formatTimePlusOneHour(sunsetTime));

                    }else{

                        previousTimerTime.setVisibility(View.GONE);
                        previousTimerMood.setVisibility(View.GONE);
                        previousTimerLabel.setVisibility(View.GONE);


                        if(!isSunrise && !isSunset){
                            loadWakeupAlarm();
                        }

                        titleText.setTypeface(Typeface.SANS_SERIF);
                        scheduleTitle.setTypeface(Typeface.MONOSPACE);
                        isTimerMode = false ;
                        isTimerSelected  = false;

                        timerLayout.setVisibility(View.GONE);
                        scheduleLayout.setVisibility(View.VISIBLE);
                        timerIcon.setVisibility(View.GONE);
                        scheduleIcon.setVisibility(View.VISIBLE);
                    }
                }

            }
        });

    }

    /**
     * Treats the activity's request for the next screen as going back, unless isFinishing is set.
     */
    @Override
    public void openNextScreen() {
        if (isFinishing)
            return;

        returnToPrevious();
    }

    /**
     * Scrolls the container so the target's top edge, or its bottom edge when top is false,
     * reaches the top of the view. The scroll is posted 310 ms later, so it starts only after the
     * expand begun just before has had its 300 ms.
     */
    public void scrollToView(final View target, final boolean top){
        scrollContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(top){
                    scrollContainer.smoothScrollTo(0, target.getTop());
                }else{
                    scrollContainer.smoothScrollTo(0, target.getBottom());
                }
            }
        }, (animDuration+10));

        if(isTimerSelected){
            scrollContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(top){
                        scrollContainer.smoothScrollTo(0, target.getTop());
                    }else{
                        scrollContainer.smoothScrollTo(0, target.getBottom());
                    }
                }
            }, (animDuration+10));
        }

    }


    /**
     * Sets the list's height to the total measured height of every row, plus one divider between
     * each pair of rows. For example, 7 rows of 48 px with a 2 px divider give 336 + 6 × 2 = 348
     * px. Without an adapter, nothing changes.
     */
    public void fitListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        // Rows are measured with no height limit, so each row reports its full wrapped height.
        int customWidthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view is passed back to getView for reuse, so only one row view is
            // measured at a time.
            view = listAdapter.getView(i, view, listView);
            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(customWidthSpec,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            view.measure(customWidthSpec, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Cancelling the countdown here stops its ticks from touching views after they are destroyed.
     */
    @Override
    public void onDestroyView() {
        if(sleepTimerCountdown != null){
            sleepTimerCountdown.cancel();
            sleepTimerCountdown = null;
        }
        super.onDestroyView();
    }

    /**
     * The side drawer is closed when the view is created; gravity value 3 corresponds to
     * Gravity.LEFT.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The drawer is closed only for a fresh instance, not for one restored from
        // saved state.
        if(!restoredFromList){
            ( (HotelActivity)getActivity()).drawerLayout.closeDrawer(3);
        }

    }

    /**
     * Receives the sun-times JSON. It keeps the "sunrise" and "sunset" strings, builds the
     * messages, and shows the selected side's time with an end time one hour later. It then
     * persists the times for later failures.
     */
    @Override
    public void onSuccess2(JSONObject json){
        try {
            // If either key is missing, the exception is logged, and the value read before it is
            // kept while the other keeps its earlier value.
            sunriseTime = json.getString("sunrise");
            sunsetTime = json.getString("sunset");

        } catch (JSONException e) {
            Log2.error(e.toString());
        }
        // An empty time clears its message but keeps the earlier saved value, so the preferences
        // keep the last good time.
        if( sunriseTime != null && !sunriseTime.isEmpty()){
            savedSunrise = sunriseTime ;
            sunriseMessage = "Sun rises at ".concat(sunriseTime);
        }else{
            sunriseMessage = "";
        }

        if( sunsetTime != null && !sunsetTime.isEmpty()){
            savedSunset = sunsetTime ;
            sunsetMessage = "Sun sets at ".concat(sunsetTime);
        }else{
            sunsetMessage = "";
        }
        if(isTimerSelected){
            sunTimeText.setText(sunriseMessage);
            startTimeText.setText(sunriseTime);
            endTimeText.setText(formatTimePlusOneHour(sunriseTime));
        }else{
            sunTimeText.setText(sunsetMessage);
            startTimeText.setText(sunsetTime);
            endTimeText.setText(formatTimePlusOneHour(sunsetTime));
        }

        SharedPreferences.Editor editor = prefs.edit();
        // A sunrise is persisted only if it contains "AM", and a sunset only if it contains "PM",
        // so values on the other half of the clock are never stored.
        if(savedSunrise != null && savedSunrise.contains("AM")){
            editor.putString("sunrise_saved", savedSunrise);
        }
        if(savedSunset != null && savedSunset.contains("PM")){
            editor.putString("sunset_saved", savedSunset);
        }
        editor.commit();


    }

    /**
     * When the sun-times request fails, the last persisted times are used, or built-in defaults if
     * none were ever stored, and shown the same way as a live result.
     */
    @Override
    public void onFailure(String serviceCallUrl){

        savedSunset = prefs.getString("sunset_saved", "05:47:05 PM" );
        savedSunrise =  prefs.getString("sunrise_saved","06:29:16 AM");

        sunriseMessage = "Sun rises at ".concat(savedSunrise);
        sunsetMessage = "Sun sets at ".concat(savedSunset);


        if(isTimerSelected){
            sunTimeText.setText(sunriseMessage);
            startTimeText.setText(savedSunrise);
            endTimeText.setText(formatTimePlusOneHour(savedSunrise));
        }else{
            sunTimeText.setText(sunsetMessage);
            startTimeText.setText(savedSunset);
            endTimeText.setText(formatTimePlusOneHour(savedSunset));
        }

    }

    /**
     * Parses a 12-hour "hh:mm:ss aa" time and formats it one hour later. For example, "06:29:16
     * AM" gives "07:29:16 AM", and "11:30:00 PM" wraps to "12:30:00 AM". An empty or unparsable
     * string gives "".
     */
    private String formatTimePlusOneHour(String time){

        SimpleDateFormat simpleformat = new SimpleDateFormat("hh:mm:ss aa");
        Date datetostring = null ;
        try {
            datetostring = (Date) simpleformat.parse(time);
        } catch (ParseException e) {
            Log2.error(e.toString());
            return "";
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(datetostring);

        calendar.add(Calendar.HOUR,1);
        Date dateplusone = calendar.getTime();

        return simpleformat.format(dateplusone);
    }


    /**
     * Removes a schedule from the local manager first, then from the bridge. If the bridge reports
     * an error, the schedule is put back locally and a toast is shown. After one second the dialog
     * closes and the screen returns, whatever the outcome.
     */
    public synchronized void disableSchedule(final ProfileScheduler scheduler){

        handler = new Handler();
        progressDialog = ProgressDialog.show(getActivity(), "", "Disabling...");

        new Thread(new Runnable() {
            @Override
            public void run() {
                LmfSchedulerManager.getInstance().removeScheduler(scheduler);
                LmfBridgeManager.getInstance().removeSchedulerFromBridge(scheduler, new ScheduleCreationListener() {
                    @Override
                    public void onCreated() {

                    }

                    @Override
                    public void onSuccess() {
                        // On success the active profile is stored, so the removal persists.
                        LmfProfileManager.getInstance().storeProfile(rootView.getContext().getApplicationContext(), LmfSDK.getInstance().getActiveProfile());
                    }

                    @Override
                    public void onError(int code, String message) {
                        if (scheduler != null)
                            LmfSchedulerManager.getInstance().addScheduler(scheduler);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(rootView.getContext().getApplicationContext(), "Disable failed!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onStateUpdate() {

                    }
                });


                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log2.error(e.toString());
                }

                // Unlike the save paths, the dialog here is dismissed inside the posted Runnable,
                // on the UI thread.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        returnToPrevious();
                    }
                });

            }
        }).start();

   }


    /**
     * Both destinations receive the active profile's id. fromList picks the schedule list, and
     * otherwise the mood switcher is shown.
     */
    private void returnToPrevious(){
        if(fromList == true){
            Bundle bundle = new Bundle();
            bundle.putString("profile_id", LmfSDK.getInstance().getActiveProfile().getId());
            ScheduleListFragment scheduleListFragment = new ScheduleListFragment();
            scheduleListFragment.setArguments(bundle);
            ((HotelActivity)getActivity()).showFragment(scheduleListFragment);
        }else{
            Bundle bundle = new Bundle();
            bundle.putString("profile_id", LmfSDK.getInstance().getActiveProfile().getId());
            MoodSwitcherFragment fragment = new MoodSwitcherFragment();
            fragment.setArguments(bundle);
            ((HotelActivity) getActivity()).showFragment(fragment);
        }
    }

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
        return "ScheduleAndTimerFragmentEdit";
    }



}
