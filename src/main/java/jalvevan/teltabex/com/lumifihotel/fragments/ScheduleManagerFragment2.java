/*
 * Shows a week of lighting schedules as seven day pages and runs a three-step popup that creates,
 * edits or deletes one schedule. Stored schedulers are read from the scheduler manager into
 * schedulesByDay, and CalendarPagerAdapter turns each day's list into a DayTimelineView.
 * refreshSchedules rebuilds that map after each bridge call that succeeds. The popup keeps its
 * choices in shared fields: start and end hour and minute, astro codes and offsets, dayFlags and
 * selectedMood. The save handler turns these into ProfileScheduler objects, and a schedule whose
 * end falls before its start is split into a part up to 23:59 and a part from midnight on the
 * following days. Overlaps with stored schedules are resolved on a worker thread that deletes,
 * trims and recreates them with one-second pauses between bridge requests, while SunTimesTask
 * supplies the sunrise and sunset minutes that the before and after offsets count from.
 */
package jalvevan.teltabex.com.lumifihotel.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.managers.LmfBridgeManager;
import com.teltabex.sdk.lib.managers.LmfConfigManager;
import com.teltabex.sdk.lib.managers.LmfRoomManager;
import com.teltabex.sdk.lib.managers.LmfSchedulerManager;
import com.teltabex.sdk.lib.model.config.ConfigMood;
import com.teltabex.sdk.lib.model.schedule.ScheduleCreationListener;
import com.teltabex.sdk.lib.utils.ConvertData;
import com.evtetia.lib.ProfileRoom;
import com.evtetia.lib.ProfileScheduler;

import app.logging.Log2;
import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.adapters.MoodGridPagerAdapter;
import jalvevan.teltabex.com.lumifihotel.model.MoodItem;
import jalvevan.teltabex.com.lumifihotel.network.SunTimesTask;
import jalvevan.teltabex.com.lumifihotel.tools.BitmapBlurHelper;
import jalvevan.teltabex.com.lumifihotel.view.DayTimelineView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the sun-times callback, so the task started in onCreateView can write sunrise and
 * sunset into the fields below. It also implements the screen contract through which the activity
 * asks for the tag, the navigation and full-screen flags, and the next screen.
 */
public class ScheduleManagerFragment2 extends Fragment implements SunTimesTask.SunTimesCallback, ScreenContract {
    /**
     * Its height is set in onCreateView to 7.75% of the screen height.
     */
    private RelativeLayout actionBar;

    // add schedule cell
    TextView addButton;

    // exclamation
    TextView exclamationView;

    // pager
    CalendarPagerAdapter pagerAdapter;
    /**
     * The strip's first child holds one TextView per day, which highlightTab recolours whenever
     * the shown page changes.
     */
    PagerSlidingTabStrip tabStrip;
    /**
     * Page index 0 is Sunday and 6 is Saturday, in the same order as the tab labels of
     * CalendarPagerAdapter and the switch in onCreateView.
     */
    ViewPager calendarPager;
    /**
     * Keyed by the day strings each scheduler returns from getRecurringDays, but the pages only
     * look up the keys su, mo, tu, we, th, fr and sa. A scheduler that repeats on several days
     * adds one MoodItem to each of those day lists.
     */
    HashMap<String,ArrayList<MoodItem>> schedulesByDay;

    // popup views
    RelativeLayout rootLayout;
    /**
     * A new layout is inflated for each showPopup call and removed from rootLayout only when the
     * slide-out animation ends.
     */
    RelativeLayout popupView;
    View cancelButton;
    /**
     * The value views show either a clock time such as 07:30 PM or an offset such as 10 minutes.
     * The secondary views then hold a line such as Before Sunrise, or stay empty for a clock time
     * or an offset of zero.
     */
    TextView startTimeValue, endTimeValue;
    TextView startTimeSecondary, endTimeSecondary;
    TextView startTimeLabel, endTimeLabel;
    /**
     * Shown only while exact is chosen. Each change rewrites whichever end is picked, start or
     * end.
     */
    TimePicker timePicker;
    /**
     * Holds an index from 0 to 7 into offsetLabels. The offset methods map each index to its
     * minute count.
     */
    NumberPicker numberPicker;

    // busy indicator
    ProgressBar progressBar;
    /**
     * Consumes every touch while visible, so nothing on the screen below reacts while overlaps are
     * being resolved.
     */
    RelativeLayout progressWrapper;

    /**
     * The picked clock time of the popup in 24-hour form. The defaults 0:00 to 23:59 cover a whole
     * day, and slideOut resets only the start pair.
     */
    int startHour = 0, startMinute = 0;
    int endHour = 23, endMinute = 59;
    /**
     * Set by slideIn and cleared only when the slide-out animation ends, so showPopup does nothing
     * while a popup is on screen or still leaving it.
     */
    boolean popupShowing = false;
    /**
     * Exactly one of these is true while the popup is open. It decides whether clock or offset
     * picker changes go to the start or to the end.
     */
    boolean startPicked = true, endPicked = false;
    /**
     * The mood list index used when a new schedule is saved, with OFF_MOOD_INDEX standing for off.
     * It is -1 until the grid preselects a cell or a mood is tapped.
     */
    int selectedMood = -1;

    // week day flags
    private boolean sundayFlag = false;
    /**
     * These weekday fields give each entry of the per-popup flags array in setDayLabels its
     * starting value. Monday comes first there and Sunday last, and the day string then overwrites
     * each entry.
     */
    private boolean mondayFlag = false;
    private boolean tuesdayFlag = false;
    private boolean wednesdayFlag = false;
    private boolean thursdayFlag = false;
    private boolean fridayFlag = false;
    private boolean saturdayFlag = false;

    /**
     * True while an overlap worker thread runs. openNextScreen returns early until it is reset.
     */
    boolean refreshing = false;
    /**
     * Seven "0" or "1" strings in Monday-first order, built by setDayLabels and toggled by tapping
     * the day labels. The save handler joins them into the recurring-days string, so Monday and
     * Friday give 1000100.
     */
    String[] dayFlags;

    /**
     * The default shared preferences. onSuccess2 writes the last good sunrise and sunset strings
     * here, and onFailure reads them back.
     */
    SharedPreferences prefs;

    /**
     * Which sun event the offset picker counts from. The two labels act as a radio pair, and
     * sunrise is chosen unless the sunset label is tapped.
     */
    boolean sunriseSelected = true;
    boolean sunsetSelected = false;
    /**
     * The direction of the offset. Before subtracts the minutes, after adds them, and exact
     * switches to the clock picker; slideOut selects before again.
     */
    boolean beforeSelected = true;
    boolean afterSelected = false;
    boolean exactSelected = false;

    /**
     * The strings as received from the sun-times task, in the hh:mm:ss aa form that parseHour and
     * parseMinute expect.
     */
    String sunsetRaw = "";
    String sunriseRaw = "";

    /**
     * Display strings built from the sun times, such as the text Sun sets at followed by the time.
     */
    String sunsetText = "";
    String sunriseText = "";

    /**
     * The last known times. onSuccess2 saves them to prefs only when they carry AM or PM as
     * expected, and onFailure reloads them.
     */
    String sunsetTime;
    String sunriseTime;

    /**
     * Used by the offset methods as the base minute of the day until the sun-times task replaces
     * them. The defaults 6 and 1 give minute 361.
     */
    int sunriseHour = 6;
    int sunriseMinute = 1;

    /**
     * The default sunset base: 18 and 2 give minute 1082, so 30 minutes after sunset gives 1112,
     * which is 18:32.
     */
    int sunsetHour = 18;
    int sunsetMinute = 2;

    int spareIndex = 0;

    /**
     * Signed offset in minutes, sent with an astro schedule. A negative value means before, a
     * positive value after, and 0 means at the event itself.
     */
    int startOffset = 0;
    int endOffset = 0;

    /**
     * SR when the start follows sunrise, SS for sunset, and null for a plain clock time. A
     * non-null value on save makes the schedule type 1 and attaches the matching offset.
     */
    String startAstro = null;
    String endAstro = null;

    /**
     * The displayed values of the number picker. The chosen index maps to 0, 1, 5, 10, 15, 30, 60
     * or 120 minutes in applyStartOffset and applyEndOffset, so these labels and those switches
     * must change together.
     */
    String[] offsetLabels = new String[]{
            "0 minute",
            "1 minute",
            "5 minutes",
            "10 minutes",
            "15 minutes",
            "30 minutes",
            "60 minutes",
            "120 minutes"
    };

    // step
    int popupStep = 0;

    ////////////////////////////
    //// Wrapper fires when
    //// fragment is created.
    ////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before onCreateView. It registers the screen, creates the day map and starts the
        // full schedule load, whose result reaches the pages only through refreshSchedules once
        // the load ends.
        super.onCreate(savedInstanceState);

        // register this screen with the activity
        HotelActivity hotelActivity = (HotelActivity)getActivity();
        // The cast assumes the host is a HotelActivity, as every other activity call in this class
        // does.
        hotelActivity.setCurrentFragment(this);

        // Created once per fragment instance. loadSchedules only adds to it, and refreshSchedules
        // clears it first.
        schedulesByDay = new HashMap<>();

        // close the navigation drawer
        ((HotelActivity) getActivity()).drawerLayout.closeDrawer(3);

        // Load schedule in background
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {/* do nothing */ }

            @Override
            protected Void doInBackground(Void... params) {
                // loading schedule manager
                ArrayList<ProfileScheduler> schedulers = LmfBridgeManager.getInstance().getAllSchedules();
                // The bridge fetch runs off the UI thread, and its list replaces the one held by
                // the scheduler manager, which loadSchedules copies from.
                LmfSchedulerManager.getInstance().setSchedulers(schedulers);
                return null;
            }

            @Override
            protected void onPostExecute(Void data) {
                // onPostExecute runs on the UI thread, so refreshSchedules may touch views here.
                // refreshSchedules itself returns early once the fragment has left its activity.
                if(!Thread.interrupted()) {
                    // Load schedules manager
                    refreshSchedules();
                }
            }

        }.execute();

        // exploring enabled
        if (LmfSDK.getInstance().getActiveProfile() != null) {
            // The first check guards against a null active profile. Only a profile in explore mode
            // gets the explanatory dialog with its links.
            if (LmfSDK.getInstance().getActiveProfile().isExplore_mode()) {
                this.showExploreDialog(getActivity());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    ////////////////////////
    //// Fires when fragment is paused
    ////////////////////////
    @Override
    public void onPause() {
        super.onPause();
    }

    ////////////////////////////////
    // set up main view
    ////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // prefs must be set here, before the sun-times task calls onSuccess2 or onFailure, because
        // both read or write it.
        prefs = PreferenceManager.getDefaultSharedPreferences(container.getContext());

        // loading sunrise and sunset times
        SunTimesTask cityTask = new SunTimesTask(this, HotelActivity.profileUsername);
        // Sun times load asynchronously. Until onSuccess2 or onFailure runs, the offset maths uses
        // the default sunrise and sunset fields.
        cityTask.execute();
        // Fills schedulesByDay from whatever the scheduler manager already holds. Pages built
        // right away therefore show those schedules before the bridge load started in onCreate
        // finishes.
        this.loadSchedules();

        // The layout is inflated without a parent. onViewCreated then keeps its root as
        // rootLayout, which popups are added to and removed from.
        View view = inflater.inflate(R.layout.fragment_schedule_manager_newer, null);

        actionBar = (RelativeLayout) view.findViewById(R.id.actionbar);
        // The action bar height is 7.75% of the screen height; a 1920-pixel screen gives 148 after
        // the cast drops the fraction.
        actionBar.getLayoutParams().height = (int)(HotelActivity.screenHeight*0.0775f);
        actionBar.requestLayout();

        /////////////////////
        // day tab pager
        /////////////////////
        calendarPager = (ViewPager) view.findViewById(R.id.calendarDaysPager);
        // Keeps one page on each side alive. Pages further away are detached by destroyItem, but
        // they stay cached in the adapter and are re-added later.
        calendarPager.setOffscreenPageLimit(1);
        // The adapter gets this fragment as owner and passes it into each DayTimelineView it
        // builds.
        pagerAdapter = new CalendarPagerAdapter(container.getContext(), this);
        calendarPager.setAdapter(pagerAdapter);

        ////////////////////
        //// Setting up tabs
        ///////////////////
        tabStrip = (PagerSlidingTabStrip)view.findViewById(R.id.tabs);
        // The tab strip takes its titles from getPageTitle, SU through SA.
        tabStrip.setViewPager(calendarPager);

        // Each page selection recolours the tabs, so only the day being shown is white.
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // do nothing
            }

            @Override
            public void onPageSelected(int position) {
                highlightTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        addButton = (TextView)view.findViewById(R.id.schedule_add_action);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing -1 with no item opens the popup in create mode: the Customize title,
                // whole-day defaults, and no delete button.
                showPopup(-1, null, null);
            }
        });

        // Tab 0 is coloured first. The setCurrentItem below then moves to today, and the page
        // listener recolours the tabs if the page changes.
        highlightTab(0);

        // Shifts the whole view sideways by the activity's current drawer offset.
        view.setTranslationX(HotelActivity.drawerOffset);

        // Calendar numbers Sunday as 1 and Saturday as 7, while the pages run from Sunday 0 to
        // Saturday 6. Each day therefore opens its value minus one; Wednesday, 4, opens page 3.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        switch (day) {
            case Calendar.SUNDAY: {
                calendarPager.setCurrentItem(0);
                break;
            }

            case Calendar.MONDAY: {
                calendarPager.setCurrentItem(1);
                break;
            }

            case Calendar.TUESDAY: {
                calendarPager.setCurrentItem(2);
                break;
            }

            case Calendar.WEDNESDAY: {
                calendarPager.setCurrentItem(3);
                break;
            }

            case Calendar.THURSDAY: {
                calendarPager.setCurrentItem(4);
                break;
            }

            case Calendar.FRIDAY: {
                calendarPager.setCurrentItem(5);
                break;
            }

            case Calendar.SATURDAY: {
                calendarPager.setCurrentItem(6);
                break;
            }
        }

        exclamationView = (TextView) view.findViewById(R.id.exclamation);

        // The blinking warning follows the activity's flag each time the view is built.
        if(HotelActivity.outdatedWarningShown) {
            startBlinking();
        }
        else {
            stopBlinking();
        }

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        progressWrapper = (RelativeLayout) view.findViewById(R.id.progress_wrapper);

        // Returning true consumes each touch on the overlay, so while it is visible no view under
        // it receives taps.
        progressWrapper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return view;
    }

    // opens the next screen, or closes the popup if it is shown
    @Override
    public void openNextScreen() {
        // exit if refreshing
        if(refreshing)
            return;

        // With the popup open, next acts as close. Otherwise it opens the mood switcher for the
        // active profile, which must not be null on this path.
        if(popupShowing) {
            slideOut(popupView);
        }
        else {
            // The profile id is passed as a fragment argument under the key profile_id.
            Bundle bundle=new Bundle();
            bundle.putString("profile_id", LmfSDK.getInstance().getActiveProfile().getId());
            MoodSwitcherFragment fragment = new MoodSwitcherFragment();
            fragment.setArguments(bundle);
            ((HotelActivity) getActivity()).showFragment(fragment);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The inflated root is a RelativeLayout. Popups are added to it by showPopup and removed
        // from it by slideOut.
        rootLayout = (RelativeLayout) view;
    }

    // highlight selected tab
    void highlightTab(int index) {
        // Walks the row of tab TextViews in the strip's first child. The entry at index turns
        // white and every other one gray, so index 2 whitens TU.
        for (int i = 0; i < ((ViewGroup) tabStrip.getChildAt(0)).getChildCount(); i++) {
            TextView textView = (TextView) ((ViewGroup) tabStrip.getChildAt(0)).getChildAt(i);
            if(i == index)
                textView.setTextColor(Color.WHITE);
            else
                textView.setTextColor(Color.GRAY);
        }
    }

    // view schedule popup
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showPopup(final int editIndex, final MoodItem moodItem, final ArrayList<MoodItem> moodItems) {

        // Only one popup can exist at a time: while popupShowing is set, including during the
        // slide-out, the call does nothing. An editIndex above -1 switches the title to edit mode,
        // a non-null moodItem is the schedule being edited, and moodItems is not read here.
        if (!this.popupShowing) {

            this.popupStep = 0;

            // getting views
            LayoutInflater layoutInflater = (LayoutInflater)rootLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each call inflates a fresh layout, so the listeners and pickers set below belong to
            // this popup only. The fields they write are shared with the save handler.
            this.popupView = (RelativeLayout) layoutInflater.inflate(R.layout.schedule_popup_layout_new, null, false);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            this.popupView.setLayoutParams(layoutParams);
            this.popupView.setVisibility(View.INVISIBLE);

            // A fresh popup always edits the start time first, as clock times until an astro
            // schedule's own values are read below.
            startPicked = true;
            startAstro = null;
            endAstro = null;
            startOffset = 0;
            endOffset = 0;

            ////////////////////////////
            ///// Tap and edit schedule
            ///////////////////////////
            if(moodItem != null) {
                // In edit mode the whole start and end hours come from the item's fractional
                // times, so 18.75 gives 18. The minutes are set further down, where the time texts
                // are built.
                this.startHour = (int)moodItem.posX;
                this.endHour = (int)moodItem.posY;
            }
            else {
                // Create mode starts from a whole day, 00:00 to 23:59.
                this.startHour = 0;
                this.startMinute = 0;
                this.endHour = 23;
                this.endMinute = 59;
            }

            ////////////////////
            //// Is edit view
            ///////////////////
            if(editIndex > -1) {
                ((TextView)popupView.findViewById(R.id.popup_title)).setText("Edit your schedule");
            }
            else {
                ((TextView)popupView.findViewById(R.id.popup_title)).setText("Customize your schedule");
            }

            ////////////////////
            //// Setting up mood grid
            ///////////////////
            final ViewPager pager = (ViewPager) popupView.findViewById(R.id.groupPager);
            // The mood grid's pager is 19.2% of the screen height.
            pager.getLayoutParams().height = (int)(HotelActivity.screenHeight*0.192f);
            // The grid is built from the configured mood list. As onMoodSelected shows, cell 0
            // stands for off and cell n for mood n-1.
            final MoodGridPagerAdapter moodAdapter = new MoodGridPagerAdapter(getActivity(), LmfConfigManager.getInstance().getMoods(), true) {
                @Override
                public void onMoodSelected(ConfigMood entry, int index) {
                    // Maps the grid cell to a mood index: cell 0 becomes OFF_MOOD_INDEX and cell 3
                    // becomes mood 2. Negative cells pass through unchanged.
                    if(index > 0) {
                        index -= 1;
                    }
                    else if(index == 0) {
                        index = MoodItem.OFF_MOOD_INDEX;
                    }
                    // In edit mode the item's mood changes as soon as a cell is tapped. Cancel
                    // calls restoreMood to go back to the mood saved when the popup opened.
                    if(moodItem != null) {
                        moodItem.setMood(index);
                    }
                    selectedMood = index;
                }
            };
            pager.setAdapter(moodAdapter);

            // Every touch on the popup is consumed, so taps never fall through to the day pages
            // beneath it.
            popupView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent me) {
                    switch (me.getAction() & MotionEvent.ACTION_MASK)
                    {
                        case MotionEvent.ACTION_DOWN:
                            return true;
                        case MotionEvent.ACTION_UP:
                            return true;
                        default:
                            break;
                    }
                    return true;
                }
            });

            final TextView sunriseSelect = (TextView) popupView.findViewById(R.id.sunrise_select);
            final TextView sunsetSelect = (TextView) popupView.findViewById(R.id.sunset_select);

            sunriseSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the flag and the colours change here. The sun base is read when the
                    // number picker next changes value, so switching sun event alone does not
                    // recompute the time.
                    sunriseSelected = true;
                    sunsetSelected = false;
                    sunriseSelect.setTextColor(getResources().getColor(R.color.before_text));
                    sunsetSelect.setTextColor(getResources().getColor(R.color.after_text));
                }
            });

            sunsetSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sunriseSelected = false;
                    sunsetSelected = true;
                    sunriseSelect.setTextColor(getResources().getColor(R.color.after_text));
                    sunsetSelect.setTextColor(getResources().getColor(R.color.before_text));
                }
            });

            final TextView beforeButton = (TextView) popupView.findViewById(R.id.before_butt);
            final TextView afterButton = (TextView) popupView.findViewById(R.id.after_butt);
            final TextView exactButton = (TextView) popupView.findViewById(R.id.exact_butt);

            beforeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaving exact mode swaps the clock picker back for the offset picker. If
                    // exact was not chosen, the pickers stay as they are.
                    if(exactSelected) {
                        timePicker.setVisibility(View.INVISIBLE);
                        numberPicker.setVisibility(View.VISIBLE);
                    }

                    beforeSelected = true;
                    afterSelected = false;
                    exactSelected = false;

                    beforeButton.setTextColor(getResources().getColor(R.color.before_text));
                    afterButton.setTextColor(getResources().getColor(R.color.after_text));
                    exactButton.setTextColor(getResources().getColor(R.color.after_text));
                }
            });

            afterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(exactSelected) {
                        timePicker.setVisibility(View.INVISIBLE);
                        numberPicker.setVisibility(View.VISIBLE);
                    }

                    afterSelected = true;
                    beforeSelected = false;
                    exactSelected = false;

                    afterButton.setTextColor(getResources().getColor(R.color.before_text));
                    beforeButton.setTextColor(getResources().getColor(R.color.after_text));
                    exactButton.setTextColor(getResources().getColor(R.color.after_text));
                }
            });

            exactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Entering exact mode shows the clock picker in place of the offset picker.
                    // The next clock change writes a plain time and clears the astro code of the
                    // picked end.
                    if(!exactSelected) {
                        timePicker.setVisibility(View.VISIBLE);
                        numberPicker.setVisibility(View.INVISIBLE);
                    }

                    exactSelected = true;
                    beforeSelected = false;
                    afterSelected = false;

                    exactButton.setTextColor(getResources().getColor(R.color.before_text));
                    afterButton.setTextColor(getResources().getColor(R.color.after_text));
                    beforeButton.setTextColor(getResources().getColor(R.color.after_text));
                }
            });

            // The picker's values are the indexes 0 to 7 of offsetLabels, displayed as the label
            // strings.
            numberPicker = (NumberPicker) popupView.findViewById(R.id.number_picker);
            numberPicker.setMinValue(0);
            numberPicker.setMaxValue(offsetLabels.length - 1);
            numberPicker.setDisplayedValues(offsetLabels);

            // Blocking descendant focus keeps the picker's inner text field from taking focus and
            // opening the keyboard. Without wrapping, scrolling stops at the first and last
            // labels.
            numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            numberPicker.setWrapSelectorWheel(false);

            // cancel button
            cancelButton = popupView.findViewById(R.id.cancel_button);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // restoreMood puts back the mood saved when the popup opened, undoing any grid
                    // choice. An exception from it is ignored, so the popup still closes.
                    if(moodItem != null) {
                        try{
                            moodItem.restoreMood();
                        }
                        catch (Exception e) {
                        }
                    }
                    slideOut(popupView);
                }
            });

            final Button deleteButton = (Button) popupView.findViewById(R.id.delete_button);

            // Only an existing schedule can be deleted, so create mode hides the button.
            if(moodItem == null) {
                deleteButton.setVisibility(View.GONE);
            }
            else {
                // The button background is its drawable passed through BitmapBlurHelper.blur.
                Bitmap deleteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.delete_bg);
                deleteBitmap = BitmapBlurHelper.blur(deleteBitmap, 10);
                deleteButton.setBackground(new BitmapDrawable(getResources(), deleteBitmap));
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(moodItem != null) {
                            new AlertDialog.Builder(ScheduleManagerFragment2.this.getActivity())
                                    .setMessage("Performing this action will delete any schedules that already exist in this period of time. Are you sure?")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // After confirmation the schedule is removed from the
                                            // manager and the bridge, and the popup closes without
                                            // waiting for the bridge's reply.
                                            removeSchedule(moodItem.scheduler);
                                            slideOut(popupView);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    }
                });
            }

            // The popup has three screens: the time and pickers first, then the day screen, then
            // the summary.
            final View secondScreen = popupView.findViewById(R.id.second_screen);
            final View thirdScreen = popupView.findViewById(R.id.third_screen);
            final View timeLayout = popupView.findViewById(R.id.time_layout);
            final View pickersLayout = popupView.findViewById(R.id.pickers_layout);

            final TextView nextButton = (TextView) popupView.findViewById(R.id.next_button);
            final Button saveButton = (Button) popupView.findViewById(R.id.save_button);

            Bitmap saveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.save_bg);
            saveBitmap = BitmapBlurHelper.blur(saveBitmap, 10);
            saveButton.setBackground(new BitmapDrawable(getResources(), saveBitmap));
            // Save turns the popup fields into one or two schedules. A start before the end, or an
            // end of 00:00, gives one schedule; otherwise the schedule crosses midnight and is
            // split into a part up to 23:59 on the chosen days and a part from 00:00 on each
            // following day. Overlaps found by the manager go to a dialog, and otherwise the
            // bridge is called at once.
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // check for busy state
                    if(((HotelActivity)getActivity()).isMoodsConnecting()) {
                        ((HotelActivity)getActivity()).showInitWaitDialog();
                        return;
                    }
                    // This can only become true below, since an empty day set leaves the handler
                    // before the time check.
                    boolean weekflagsReady = false; // week flags must be set

                    // adding day flags
                    String recurringDays = "";
                    // dayFlags is in Monday-first order, so Tuesday and Sunday join to 0100001.
                    for (int i = 0; i < dayFlags.length; i++) {
                        recurringDays = recurringDays.concat(dayFlags[i]);
                    }

                    // sure to check flags
                    if(!recurringDays.equalsIgnoreCase("0000000")) {
                        weekflagsReady = true;
                    }
                    else {

                        Toast.makeText(getActivity(), "No day(s) selected!", Toast.LENGTH_SHORT).show();

                        // leaving callback
                        return;
                    }

                    // if weekflags are set and start time is earlier
                    // than end time... save scheduler
                    if(weekflagsReady && ((startHour <= endHour &&
                            (startHour != endHour || startMinute < endMinute)) || (endHour == 0 && endMinute == 0))) {

                        // selected room
                        ProfileRoom selectedRoom = LmfRoomManager.getInstance().getSingleProfileRoom();
                        // The branch is reached when the start is strictly earlier than the end,
                        // as with 08:00 to 17:30, or when the end is 00:00, which counts as the
                        // end of the day. 22:00 to 06:00, or equal times, go to the split branch
                        // below. Without a selected room nothing is saved and the popup stays
                        // open.
                        if(selectedRoom == null)
                            return;

                        // saving mood changed from list cell
                        if(moodItem != null) {
                            // Edit mode builds a new scheduler that carries the old one's name and
                            // identifier. validateExistingSchedule then gets both the replacement
                            // and the stored schedule it replaces.
                            ProfileScheduler prevScheduler = moodItem.scheduler;
                            ProfileScheduler scheduler = new ProfileScheduler();

                            scheduler.setNameAndIdentifier(moodItem.scheduler.getNameAndIdentifier());
                            scheduler.setIsEnabled(true);
                            scheduler.setIsTimer(true);

                            // setting mood name for new scheduler
                            String moodName = moodItem.moodIndex == MoodItem.OFF_MOOD_INDEX ? "Off" : LmfConfigManager.getInstance().getMoods().get(moodItem.moodIndex).getTitle();
                            scheduler.setChange_to(moodName);

                            /////////////
                            // setting up start and
                            // end time
                            //////////////
                            String startTime = ConvertData.makeExactDate(startMinute, startHour);

                            // An end of 00:00 is stored as 23:59 so the schedule stays within one
                            // day. The end string is the hour and minute joined by a colon without
                            // padding, so 9 and 5 give 9:5.
                            if(endHour == 0 && endMinute == 0) {
                                endHour = 23;
                                endMinute = 59;
                            }

                            String endTime = String.valueOf(endHour).concat(":");
                            endTime = endTime.concat(String.valueOf(endMinute));

                            // The start goes through makeExactDate, which takes the minute first
                            // and the hour second; the end keeps the short H:m form. loadSchedules
                            // later reads the start as yyyy-MM-dd/HH:mm and splits the end at the
                            // colon.
                            scheduler.setStart_time(startTime);
                            scheduler.setEnd_time(endTime);
                            scheduler.setRecurringDaysBinary(recurringDays);
                            scheduler.setRecurringDays(recurringDays);

                            scheduler.setDescriptionMoodIndex(moodItem.moodIndex);

                            // Any astro code makes this a type 1 schedule. An offset is set only
                            // for an end that has a code, so a clock end keeps the scheduler's own
                            // offset value.
                            if(startAstro != null || endAstro != null) {
                                scheduler.setStartTimeAstro(startAstro);
                                scheduler.setEndTimeAstro(endAstro);
                                scheduler.setScheduleType(1);
                                if(startAstro != null) {
                                    scheduler.setOffsetStart(startOffset);
                                }
                                if(endAstro != null) {
                                    scheduler.setOffsetEnd(endOffset);
                                }
                            }

                            // A null result means no overlap. Otherwise the list holds the stored
                            // schedules in conflict, and the dialog trims them around the new one.
                            ArrayList<ProfileScheduler> overlaps = LmfSchedulerManager.getInstance().validateExistingSchedule(scheduler, prevScheduler);

                            if(overlaps != null) {
                                showOverlapDialog(overlaps, selectedRoom, scheduler);
                            }
                            else {
                                // The old copy leaves the manager before the replacement is sent.
                                // If the bridge then fails, updateSchedule removes the replacement
                                // as well.
                                LmfSchedulerManager.getInstance().removeScheduler(prevScheduler);
                                updateSchedule(scheduler, selectedRoom);
                            }

                        }
                        else {
                            // Create mode sets no identifier and takes the room from the single
                            // selected room.
                            ProfileScheduler scheduler = new ProfileScheduler();

                            // setting mood name for new scheduler
                            String moodName = selectedMood == MoodItem.OFF_MOOD_INDEX ? "Off" : LmfConfigManager.getInstance().getMoods().get(selectedMood).getTitle();

                            scheduler.setChange_to(moodName);
                            String startTime = ConvertData.makeExactDate(startMinute, startHour);

                            if(endHour == 0 && endMinute == 0) {
                                endHour = 23;
                                endMinute = 59;
                            }

                            String endTime = String.valueOf(endHour).concat(":");
                            endTime = endTime.concat(String.valueOf(endMinute));

                            scheduler.setStart_time(startTime);
                            scheduler.setEnd_time(endTime);
                            scheduler.setRoom(selectedRoom.getRoomIdentifier());
                            scheduler.setIsTimer(true);
                            scheduler.setIsEnabled(true);
                            scheduler.setRecurringDaysBinary(recurringDays);
                            scheduler.setRecurringDays(recurringDays);
                            scheduler.setDescriptionMoodIndex(selectedMood);

                            if(startAstro != null || endAstro != null) {
                                scheduler.setStartTimeAstro(startAstro);
                                scheduler.setEndTimeAstro(endAstro);
                                scheduler.setScheduleType(1);
                                if(startAstro != null) {
                                    scheduler.setOffsetStart(startOffset);
                                }
                                if(endAstro != null) {
                                    scheduler.setOffsetEnd(endOffset);
                                }
                            }

                            // validateUpdateSchedule checks a new schedule against all stored
                            // ones, with no stored copy to exclude.
                            ArrayList<ProfileScheduler> overlaps = LmfSchedulerManager.getInstance().validateUpdateSchedule(scheduler);

                            if(overlaps != null) {
                                showOverlapDialog(overlaps, selectedRoom, scheduler);
                            }
                            else {
                                createSchedule(scheduler, selectedRoom);
                            }
                        }

                        // The pages are refreshed at once from the manager and again by each
                        // bridge success. The popup then closes and the handler returns, so the
                        // restoreMood at the end runs only on the split path.
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshSchedules();
                                }
                            });
                        }

                        slideOut(popupView);
                        return;
                    }
                    else {
                        // selected room
                        ProfileRoom selectedRoom = LmfRoomManager.getInstance().getSingleProfileRoom();
                        // Split path: the schedule crosses midnight, as 22:00 to 06:00 does. The
                        // first part runs from the start to 23:59 on the chosen days, and the
                        // second from 00:00 to the end on the day after each chosen day. Without a
                        // selected room nothing is saved.
                        if(selectedRoom == null)
                            return;

                        /////////////////////
                        //// From edit view
                        ////////////////////
                        if(moodItem != null) {
                            // Edit mode of the split path. The first part replaces the stored
                            // scheduler under its identifier.
                            ProfileScheduler prevScheduler = moodItem.scheduler;
                            // Replacement for the edited scheduler, keeping its identifier; the
                            // setters below leave the stored scheduler as it is.
                            ProfileScheduler updatedScheduler = new ProfileScheduler();
                            updatedScheduler.setNameAndIdentifier(prevScheduler.getNameAndIdentifier());
                            updatedScheduler.setRoom(selectedRoom.getRoomIdentifier());
                            updatedScheduler.setIsEnabled(true);
                            updatedScheduler.setIsTimer(true);
                            // A start astro code stays on the first part only. That part always
                            // ends at a fixed 23:59, so its end code is cleared.
                            if(startAstro != null) {
                                updatedScheduler.setStartTimeAstro(startAstro);
                                updatedScheduler.setEndTimeAstro(null);
                                updatedScheduler.setScheduleType(1);
                                updatedScheduler.setOffsetStart(startOffset);
                            }

                            // setting mood name for new scheduler
                            String moodName = moodItem.moodIndex == MoodItem.OFF_MOOD_INDEX ? "Off" : LmfConfigManager.getInstance().getMoods().get(moodItem.moodIndex).getTitle();
                            updatedScheduler.setChange_to(moodName);
                            String startTime = ConvertData.makeExactDate(startMinute, startHour);

                            // The first part ends at 23:59 whatever end was picked. The picked end
                            // goes to the second part.
                            String endTime = String.valueOf(23).concat(":");
                            endTime = endTime.concat(String.valueOf(59));

                            updatedScheduler.setStart_time(startTime);
                            updatedScheduler.setEnd_time(endTime);
                            updatedScheduler.setRecurringDaysBinary(recurringDays);
                            updatedScheduler.setRecurringDays(recurringDays);


                            updatedScheduler.setDescriptionMoodIndex(moodItem.moodIndex);

                            // Shifts each chosen day one place later to get the following day.
                            // Monday at index 0 becomes Tuesday at index 1, and Sunday at index 6
                            // wraps to Monday at index 0, so Friday and Sunday, 0000101, give
                            // 1000010.
                            String[] daysToSplit = { "0", "0", "0", "0", "0", "0", "0" };
                            // checking dayFlags
                            for (int i = 0; i < dayFlags.length; i++) {

                                if(dayFlags[i].equalsIgnoreCase("1")) {

                                    // changing saveable flag (Sunday last)
                                    String saveableFlag = String.valueOf(dayFlags[i]);

                                    if((i + 1) <= (dayFlags.length - 1)) {
                                        daysToSplit[i + 1] = saveableFlag;
                                    }
                                    else {
                                        daysToSplit[0] = saveableFlag;
                                    }
                                }
                            }

                            String offDays = "";

                            // build schedule out of this
                            for (int i = 0; i < daysToSplit.length; i++) {
                                offDays = offDays.concat(daysToSplit[i]);
                            }

                            // The second part runs from midnight to the picked end on the
                            // following days, with the same mood as the first part.
                            ProfileScheduler offSchedule = new ProfileScheduler();
                            offSchedule.setChange_to(moodName);
                            String offStartTime = ConvertData.makeExactDate(0, 0);

                            if(endHour == 0 && endMinute == 0) {
                                endHour = 23;
                                endMinute = 59;
                            }
                            String offEndTime = String.valueOf(endHour).concat(":");
                            offEndTime = offEndTime.concat(String.valueOf(endMinute));

                            offSchedule.setStart_time(offStartTime);
                            offSchedule.setEnd_time(offEndTime);
                            offSchedule.setRoom(selectedRoom.getRoomIdentifier());
                            offSchedule.setIsTimer(true);
                            offSchedule.setIsEnabled(true);
                            offSchedule.setRecurringDaysBinary(offDays);
                            offSchedule.setRecurringDays(offDays);
                            offSchedule.setDescriptionMoodIndex(moodItem.moodIndex);

                            // An end astro code moves to the second part, because that part
                            // carries the real end. Its start stays a plain 00:00.
                            if(endAstro != null) {
                                offSchedule.setStartTimeAstro(null);
                                offSchedule.setEndTimeAstro(endAstro);
                                offSchedule.setScheduleType(1);
                                if(endAstro != null) {
                                    offSchedule.setOffsetEnd(endOffset);
                                }
                            }

                            // Both parts are checked against the stored schedules, each excluding
                            // the scheduler being edited.
                            ArrayList<ProfileScheduler> overlapsOne = LmfSchedulerManager.getInstance().validateExistingSchedule(offSchedule, prevScheduler);
                            ArrayList<ProfileScheduler> overlapsTwo = LmfSchedulerManager.getInstance().validateExistingSchedule(updatedScheduler, prevScheduler);


                            //// either part overlaps an existing schedule
                            if(overlapsOne != null ||
                                 overlapsTwo != null        ) {
                                // Any overlap in either part sends both parts to the dual dialog,
                                // the first part with its list first. A part without overlaps gets
                                // a null list there and is simply created.
                                showDualOverlapDialog(overlapsTwo, updatedScheduler, selectedRoom,
                                                      overlapsOne, offSchedule);
                            }
                            else {
                                // Without overlaps only the first part is sent here.
                                // replaceSchedule builds the second part itself, from the captured
                                // day flags and end time, once the bridge accepts the first.
                                LmfSchedulerManager.getInstance().removeScheduler(prevScheduler);
                                replaceSchedule(updatedScheduler, selectedRoom);
                            }
                            updatedScheduler.setStart_time(startTime);
                            updatedScheduler.setEnd_time(endTime);
                            updatedScheduler.setRecurringDaysBinary(recurringDays);
                        }

                        //////////////
                        ///// From addView cell
                        ///// or add button
                        /////////////
                        else {
                            // Create mode of the split path, built like the edit case but without
                            // an identifier.
                            ProfileScheduler scheduler = new ProfileScheduler();

                            // setting mood name for new scheduler
                            String moodName = selectedMood == MoodItem.OFF_MOOD_INDEX ? "Off" : LmfConfigManager.getInstance().getMoods().get(selectedMood).getTitle();
                            scheduler.setChange_to(moodName);
                            String startTime = ConvertData.makeExactDate(startMinute, startHour);

                            String endTime = String.valueOf(23).concat(":");
                            endTime = endTime.concat(String.valueOf(59));

                            scheduler.setStart_time(startTime);
                            scheduler.setEnd_time(endTime);
                            scheduler.setRoom(selectedRoom.getRoomIdentifier());
                            scheduler.setIsTimer(true);
                            scheduler.setIsEnabled(true);
                            scheduler.setRecurringDaysBinary(recurringDays);
                            scheduler.setRecurringDays(recurringDays);
                            scheduler.setDescriptionMoodIndex(selectedMood);

                            if(startAstro != null) {
                                scheduler.setStartTimeAstro(startAstro);
                                scheduler.setEndTimeAstro(null);
                                scheduler.setScheduleType(1);
                                scheduler.setOffsetStart(startOffset);
                            }

                            // The same one-day shift as in edit mode: each chosen day moves to the
                            // next index, and Sunday wraps to Monday.
                            String[] daysToSplit = { "0", "0", "0", "0", "0", "0", "0" };
                            // checking dayFlags
                            for (int i = 0; i < dayFlags.length; i++) {

                                if(dayFlags[i].equalsIgnoreCase("1")) {

                                    // changing saveable flag
                                    // (Sunday last)
                                    String saveableFlag = String.valueOf(dayFlags[i]);

                                    if((i + 1) <= (dayFlags.length - 1)) {
                                        daysToSplit[i + 1] = saveableFlag;
                                    }
                                    else {
                                        daysToSplit[0] = saveableFlag;
                                    }
                                }
                            }

                            String offDays = "";

                            // build schedule out of this
                            for (int i = 0; i < daysToSplit.length; i++) {
                                offDays = offDays.concat(daysToSplit[i]);
                            }

                            ProfileScheduler offSchedule = new ProfileScheduler();
                            offSchedule.setChange_to(moodName);
                            String offStartTime = ConvertData.makeExactDate(0, 0);

                            if(endHour == 0 && endMinute == 0) {
                                endHour = 23;
                                endMinute = 59;
                            }
                            String offEndTime = String.valueOf(endHour).concat(":");
                            offEndTime = offEndTime.concat(String.valueOf(endMinute));

                            offSchedule.setStart_time(offStartTime);
                            offSchedule.setEnd_time(offEndTime);
                            offSchedule.setRoom(selectedRoom.getRoomIdentifier());
                            offSchedule.setIsTimer(true);
                            offSchedule.setIsEnabled(true);
                            offSchedule.setRecurringDaysBinary(offDays);
                            offSchedule.setRecurringDays(offDays);
                            offSchedule.setDescriptionMoodIndex(selectedMood);

                            if(endAstro != null) {
                                offSchedule.setStartTimeAstro(null);
                                offSchedule.setEndTimeAstro(endAstro);
                                offSchedule.setScheduleType(1);
                                offSchedule.setOffsetEnd(endOffset);
                            }

                            // Each part is checked as a new schedule. The second part's list is
                            // passed second to the dialog and the first part's list first.
                            ArrayList<ProfileScheduler> overlapsOne = LmfSchedulerManager.getInstance().validateUpdateSchedule(offSchedule);
                            ArrayList<ProfileScheduler> overlapsTwo = LmfSchedulerManager.getInstance().validateUpdateSchedule(scheduler);

                            if(overlapsOne != null ||
                                    overlapsTwo != null) {
                                showDualOverlapDialog(overlapsTwo, scheduler, selectedRoom,
                                        overlapsOne, offSchedule);
                            }
                            else {
                                // Sends the first part. On success createScheduleWithAstro builds
                                // the second part with the captured end astro code and offset.
                                createScheduleWithAstro(scheduler, selectedRoom);
                            }
                        }
                    }

                    // Only the split path gets here, because the single-schedule path returns
                    // above. restoreMood undoes any grid change on the item before the popup
                    // closes.
                    if(moodItem != null)
                        moodItem.restoreMood();

                    slideOut(popupView);
                }
            });
            // The next button walks the steps: at 0 it opens the day screen, at 1 the summary, and
            // at 2 it saves.
            nextButton.setText("Next");
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(popupStep == 0) {
                        deleteButton.setVisibility(View.INVISIBLE);
                        showDayStep(secondScreen, timeLayout, pickersLayout);
                    }
                    else if(popupStep == 1) {
                        showConfirmStep(secondScreen, thirdScreen, nextButton);
                    }
                    else if(popupStep == 2) {
                        // Step 100 matches no branch, so further taps do nothing while the save
                        // runs and the popup slides out.
                        popupStep = 100;
                        saveButton.performClick();
                    }
                }
            });

            this.startTimeValue = (TextView)popupView.findViewById(R.id.start_time);
            this.endTimeValue = (TextView)popupView.findViewById(R.id.end_time);

            this.startTimeSecondary = (TextView)popupView.findViewById(R.id.start_time_2);
            this.endTimeSecondary = (TextView)popupView.findViewById(R.id.end_time_2);

            this.startTimeLabel = (TextView)popupView.findViewById(R.id.start_time_text);
            this.endTimeLabel = (TextView)popupView.findViewById(R.id.end_time_text);

            this.timePicker = (TimePicker)popupView.findViewById(R.id.time_picker);

            // The day string preselected in create mode marks only the current tab's day, in
            // Monday-first order. The TU tab gives 0100000 and the SU tab gives 0000001.
            String recurringDays = "0000000";

            int currentTabIndex = 0;
            if(calendarPager != null) {
                currentTabIndex = calendarPager.getCurrentItem();
            }
            else {
                // Without the pager, the tab index comes from today: Sunday, 1, minus one gives 0.
                Calendar calendar = Calendar.getInstance(Locale.US);
                int day = calendar.get(Calendar.DAY_OF_WEEK);
                currentTabIndex = day - 1;
            }

            switch (currentTabIndex) {
                case 0: {
                    recurringDays = "0000001";
                    pager.setCurrentItem(0);
                    break;
                }

                case 1: {
                    recurringDays = "1000000";
                    pager.setCurrentItem(1);
                    break;
                }

                case 2: {
                    recurringDays = "0100000";
                    pager.setCurrentItem(2);
                    break;
                }

                case 3: {
                    recurringDays = "0010000";
                    pager.setCurrentItem(3);
                    break;
                }

                case 4: {
                    recurringDays = "0001000";
                    pager.setCurrentItem(4);
                    break;
                }

                case 5: {
                    recurringDays = "0000100";
                    pager.setCurrentItem(5);
                    break;
                }

                case 6: {
                    recurringDays = "0000010";
                    pager.setCurrentItem(6);
                    break;
                }
            }


            ////////////
            ////// Assign values from schedule
            ///// (Edit mode)
            ///////////
            if(moodItem != null) {

                // changing hours to 12 format
                int startHourValue = (int) moodItem.posX;
                // posX holds the start as fractional hours. The whole part gives the 12-hour value
                // and the rest gives the minutes, so 13.5 becomes 1 with a fraction of 0.5, which
                // is 01:30 PM, and 9.25 becomes 09:15 AM.
                float startHourFraction = 0;
                String period = " AM";

                // setting start time

                if(startHourValue < 12) {
                    startHourFraction = moodItem.posX - startHourValue;
                    period = " AM";
                }
                else {
                    startHourValue -= 12;
                    startHourFraction = moodItem.posX - startHourValue - 12;
                    period = " PM";
                }

                String startTimeText = String.valueOf(startHourValue);

                startTimeText = "".concat((startHourValue < 10) ? "0" + startTimeText : startTimeText).concat(":");
                // Rounded to the nearest minute, so a stored fraction of 0.7499 still gives 45.
                // This also sets the startMinute field that save reads.
                startMinute = Math.round(startHourFraction * 60);

                /////////
                //// Parsing minute
                ////////
                String startTimeMins = String.valueOf(startMinute);
                startTimeMins = (startMinute<10) ? "0" + startTimeMins : startTimeMins;

                ////// adding string data
                startTimeText += startTimeMins;
                startTimeText += period;

                //// setting start time im main text
                if(moodItem.scheduler.getStartTimeAstro() != null)
                {
                    // An astro start copies its code and offset into the fields, so saving without
                    // changes keeps the schedule astro. The text follows the sign of the offset: 0
                    // shows At Sunrise or At Sunset, +15 shows 15 minutes After, and -1 shows 1
                    // minute Before.
                    startOffset = moodItem.scheduler.getOffsetStart();
                    startAstro = moodItem.scheduler.getStartTimeAstro();

                    if(moodItem.scheduler.getOffsetStart() == 0) {
                        // Any code other than SR is shown as sunset.
                        if (moodItem.scheduler.getStartTimeAstro().equalsIgnoreCase("SR")) {
                            startTimeValue.setText("At Sunrise");
                        } else {
                            startTimeValue.setText("At Sunset");
                        }
                        startTimeSecondary.setText("");
                    }
                    else if(moodItem.scheduler.getOffsetStart() > 0) {
                        String mins = "" + moodItem.scheduler.getOffsetStart();
                        mins += moodItem.scheduler.getOffsetStart() == 1 ? " minute" : " minutes";

                        startTimeValue.setText(mins);

                        if (moodItem.scheduler.getStartTimeAstro().equalsIgnoreCase("SR")) {
                            startTimeSecondary.setText("After Sunrise");
                        } else {
                            startTimeSecondary.setText("After Sunset");
                        }
                    }
                    else {
                        // Negative offsets are shown without their sign, and the word Before
                        // carries the direction.
                        String mins = "" + Math.abs(moodItem.scheduler.getOffsetStart());
                        mins += moodItem.scheduler.getOffsetStart() == -1 ? " minute" : " minutes";

                        startTimeValue.setText(mins);

                        if (moodItem.scheduler.getStartTimeAstro().equalsIgnoreCase("SR")) {
                            startTimeSecondary.setText("Before Sunrise");
                        } else {
                            startTimeSecondary.setText("Before Sunset");
                        }
                    }
                }
                else {
                    startTimeValue.setText(startTimeText);
                    startTimeSecondary.setText("");
                }

                //////////
                /////// setting end time
                ////////
                int endHourValue = (int) moodItem.posY;
                // The end time, from posY, goes through the same conversion as the start; 22.25
                // shows 10:15 PM and sets endMinute to 15.
                float endHourFraction = 0;
                String secondPeriod = " AM";

                if (endHourValue < 12) {
                    endHourFraction = moodItem.posY - endHourValue;
                    secondPeriod = " AM";
                }
                else {
                    endHourValue -= 12;
                    endHourFraction = moodItem.posY - endHourValue - 12;
                    secondPeriod = " PM";
                }

                String endTimeText = String.valueOf(endHourValue);

                endTimeText = "".concat((endHourValue < 10) ? "0" + endTimeText : endTimeText).concat(":");
                endMinute = Math.round(60 * endHourFraction);

                //// parsing minute
                String endTimMins = String.valueOf(endMinute);
                endTimMins = (endMinute<10) ? "0" + endTimMins : endTimMins;

                endTimeText += endTimMins;
                endTimeText += secondPeriod;

                //// setting text
                if(moodItem.scheduler.getEndTimeAstro() != null)
                {
                    // As for the start, an astro end copies its code and signed offset into the
                    // fields, so an unchanged save keeps them.
                    endOffset = moodItem.scheduler.getOffsetEnd();
                    endAstro = moodItem.scheduler.getEndTimeAstro();

                    if(moodItem.scheduler.getOffsetEnd() == 0) {
                        if (moodItem.scheduler.getEndTimeAstro().equalsIgnoreCase("SR")) {
                            endTimeValue.setText("At Sunrise");
                        } else {
                            endTimeValue.setText("At Sunset");
                        }
                        endTimeSecondary.setText("");
                    }
                    else if(moodItem.scheduler.getOffsetEnd() > 0) {
                        String mins = "" + moodItem.scheduler.getOffsetEnd();
                        mins += moodItem.scheduler.getOffsetEnd() == 1 ? " minute" : " minutes";

                        endTimeValue.setText(mins);

                        if (moodItem.scheduler.getEndTimeAstro().equalsIgnoreCase("SR")) {
                            endTimeSecondary.setText("After Sunrise");
                        } else {
                            endTimeSecondary.setText("After Sunset");
                        }
                    }
                    else {
                        String mins = "" + Math.abs(moodItem.scheduler.getOffsetEnd());
                        mins += moodItem.scheduler.getOffsetEnd() == -1 ? " minute" : " minutes";

                        endTimeValue.setText(mins);

                        if (moodItem.scheduler.getEndTimeAstro().equalsIgnoreCase("SR")) {
                            endTimeSecondary.setText("Before Sunrise");
                        } else {
                            endTimeSecondary.setText("Before Sunset");
                        }
                    }
                }
                else {
                    endTimeValue.setText(endTimeText);
                    endTimeSecondary.setText("");
                }


                ///////////
                ///// applying week flags
                ///// from mood item

                recurringDays = moodItem.scheduler.getRecurringDaysBinary();
            }

            // setting values for these pickers
            ((ViewGroup)startTimeValue.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the start row makes it the target of later picker changes and swaps
                    // the highlight colours; the end row does the reverse. The pickers keep their
                    // values, so nothing is recomputed until one of them moves.
                    if (!startPicked) {

                        // changing color
                        startTimeLabel.setTextColor(getResources().getColor(R.color.before_text));
                        startTimeValue.setTextColor(getResources().getColor(R.color.before_text));
                        startTimeSecondary.setTextColor(getResources().getColor(R.color.before_text));

                        endTimeLabel.setTextColor(getResources().getColor(R.color.after_text));
                        endTimeValue.setTextColor(getResources().getColor(R.color.after_text));
                        endTimeSecondary.setTextColor(getResources().getColor(R.color.after_text));

                        endPicked = false;
                        startPicked = true;
                    }
                }
            });

            ((ViewGroup)endTimeValue.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!endPicked) {

                        endTimeLabel.setTextColor(getResources().getColor(R.color.before_text));
                        endTimeValue.setTextColor(getResources().getColor(R.color.before_text));
                        endTimeSecondary.setTextColor(getResources().getColor(R.color.before_text));

                        endPicked = true;
                        startPicked = false;

                        startTimeLabel.setTextColor(getResources().getColor(R.color.after_text));
                        startTimeValue.setTextColor(getResources().getColor(R.color.after_text));
                        startTimeSecondary.setTextColor(getResources().getColor(R.color.after_text));
                    }

                }
            });

            timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    // Only the picked end is rewritten. applyStartTime and applyEndTime also clear
                    // that end's astro code.
                    if(startPicked) {
                        applyStartTime();
                    }
                    else if(endPicked) {
                        applyEndTime();
                    }
                }
            });

            //////
            // applying end results
            //// of offset picker
            //// applying number picker
            ////////
            numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                    // An offset change recomputes the picked end from the current sun base and
                    // direction, and sets its astro code.
                    if(startPicked) {
                        applyStartOffset();
                    }
                    else if(endPicked) {
                     applyEndOffset();
                    }
                }
            });

            // Builds dayFlags from the preselected or stored day string and wires the day labels.
            // This must run before save or the summary step, both of which read dayFlags.
            setDayLabels(popupView, recurringDays);

            // The popup is added to the root view only after all of its listeners are set.
            rootLayout.addView(this.popupView);

            // preselect the mood in the grid once it is laid out
            ViewTreeObserver observer = pager.getViewTreeObserver();
            // Runs after layout, when the grid adapter has its cells. The listener removes itself
            // after its first run, so the preselection happens once.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // editIndex plus one is used as the grid cell, so -1 selects cell 0, the off
                    // cell. The cell is capped at the mood count minus one, and selectedMood is
                    // set to editIndex.
                    int page = editIndex + 1;
                    if(page < 0)
                        page = 0;

                    selectedMood = editIndex;

                    if(page >= LmfSDK.getInstance().getLmfConfigManager().getMoods().size()) {
                        page = LmfSDK.getInstance().getLmfConfigManager().getMoods().size() - 1;
                    }

                    try {
                        moodAdapter.updateSelection(page);
                        // Integer division by four picks the pager page that holds the cell, so
                        // cell 5 is on page 1. An index the adapter rejects falls back to the last
                        // mood.
                        pager.setCurrentItem(page/4);
                    }
                    catch (IndexOutOfBoundsException e) {
                        moodAdapter.updateSelection(LmfSDK.getInstance().getLmfConfigManager().getMoods().size() - 1);
                        pager.setCurrentItem((LmfSDK.getInstance().getLmfConfigManager().getMoods().size() - 1)/4);
                    }

                    // removeGlobalOnLayoutListener is the name this call had before API 16.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        pager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    else
                        pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            // to restore later.
            if(moodItem != null)
                moodItem.saveCurrentMood();

            // saveCurrentMood above stores the item's mood for restoreMood. slideIn then sets
            // popupShowing.
            this.slideIn(popupView);
        }
    }

    ///////
    //// Show schedule overlap
    //// dialog
    ///////
    private synchronized void showOverlapDialog(final ArrayList<ProfileScheduler> overlapping,
                                                final ProfileRoom room, final ProfileScheduler newSchedule) {
        // Asks whether to resolve the overlaps. OK runs the resolution on a worker thread, and
        // CANCEL changes nothing in the manager or on the bridge; the caller has already closed
        // the popup either way. The method is synchronized, but the work happens on the thread it
        // starts.
        new AlertDialog.Builder(getActivity())
                .setMessage("The new schedule overlaps with another. Click OK to adjust/delete the previous one or CANCEL to discard changes.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The overlay blocks touches and refreshing blocks openNextScreen until
                        // the thread ends.
                        progressWrapper.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        refreshing = true;

                        dialog.dismiss();
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Removes any local copy of the new schedule before the stored
                                // ones are trimmed around it. The new schedule itself is created
                                // last.
                                LmfSchedulerManager.getInstance().removeScheduler(newSchedule);
                                // scanning the list of days since we need
                                // to merge existing with new
                                for(ProfileScheduler scheduler : overlapping) {
                                    String prevStartTime = scheduler.getStart_time();
                                    // The old start and end are kept here for the schedule
                                    // recreated on the remaining days.
                                    String prevEndTime = scheduler.getEnd_time();

                                    // A null result from checkIntervals leads to the branch that
                                    // treats the whole old schedule at once. Any other result
                                    // supplies the start and end for the trimmed old schedule.
                                    ProfileScheduler dividedSchedule = ConvertData.checkIntervals(scheduler, newSchedule);

                                    //// time intervals match completely!
                                    if(dividedSchedule == null) {
                                        // In this branch the old schedule is deleted. If
                                        // checkIfDaysRemain returns a day string, the old schedule
                                        // is recreated on those days with its own times and mood.
                                        String daysToSave = LmfSchedulerManager.getInstance().checkIfDaysRemain(newSchedule.getRecurringDaysBinary(), scheduler.getRecurringDaysBinary());

                                        // days remain: recreate the schedule for them
                                        if(daysToSave != null) {
                                            removeSchedule(scheduler);
                                            try {
                                                // Each one-second sleep spaces a deletion from the
                                                // next creation sent to the bridge. This runs on the
                                                // worker thread, so the wait blocks no view.
                                                Thread.sleep(1000);
                                            }
                                            catch (InterruptedException e) {
                                                Log2.error(e.toString());
                                            }

                                            ProfileScheduler cascadedSchedule = new ProfileScheduler();

                                            // building cascaded schedule object
                                            cascadedSchedule.setRecurringDaysBinary(daysToSave);
                                            cascadedSchedule.setRecurringDays(daysToSave);
                                            cascadedSchedule.setRoom(room.getRoomIdentifier());
                                            cascadedSchedule.setIsTimer(true);
                                            cascadedSchedule.setIsEnabled(true);
                                            cascadedSchedule.setChange_to(scheduler.getChange_to());
                                            cascadedSchedule.setStart_time(scheduler.getStart_time());
                                            cascadedSchedule.setEnd_time(scheduler.getEnd_time());
                                            cascadedSchedule.setDescriptionMoodIndex(scheduler.getDescriptionMoodIndex());

                                            // creating schedule
                                            createSchedule(cascadedSchedule, room);
                                        }
                                        else {
                                            removeSchedule(scheduler);
                                        }

                                        continue;
                                    }

                                    // checking for any remaining days left...
                                    String daysLeft = LmfSchedulerManager.getInstance().checkIfDaysRemain(newSchedule.getRecurringDaysBinary(), scheduler.getRecurringDaysBinary());

                                    // days still remain for this scheduler
                                    if(daysLeft != null) {

                                        // removing (to update with new recurring days)
                                        LmfSchedulerManager.getInstance().removeScheduler(scheduler);

                                        // deleting schedule
                                        removeSchedule(scheduler);
                                        try {
                                            Thread.sleep(1000);
                                        }
                                        catch (InterruptedException e) {
                                            Log2.error(e.toString());
                                        }

                                        // Partial time overlap with days left: the old schedule is
                                        // recreated unchanged on the returned days. After that,
                                        // the divided schedule is sent for the days that
                                        // getDaysWhenShouldChange returns.
                                        ProfileScheduler savedSchedule = new ProfileScheduler();

                                        // building cascaded schedule object
                                        savedSchedule.setRecurringDaysBinary(daysLeft);
                                        savedSchedule.setRecurringDays(daysLeft);
                                        savedSchedule.setRoom(room.getRoomIdentifier());
                                        savedSchedule.setIsTimer(true);
                                        savedSchedule.setIsEnabled(true);
                                        savedSchedule.setChange_to(scheduler.getChange_to());
                                        savedSchedule.setStart_time(prevStartTime);
                                        savedSchedule.setEnd_time(prevEndTime);
                                        savedSchedule.setDescriptionMoodIndex(scheduler.getDescriptionMoodIndex());

                                        // save prev week days
                                        // for later
                                        String prevWeekDaysBinary = scheduler.getRecurringDaysBinary();

                                        // removing existing scheduler
                                        LmfSchedulerManager.getInstance().removeScheduler(scheduler);

                                        // Created before the divided part, with the start and end
                                        // read before the deletion.
                                        createSchedule(savedSchedule, room);

                                        // adding some delay
                                        try {
                                            Thread.sleep(1000);
                                        }
                                        catch (InterruptedException e) {
                                            Log2.error(e.toString());
                                        }

                                        // building divided schedule for remaining days
                                        String daysToSplit = "";

                                        String firstSchedulerBinaryDays = newSchedule.getRecurringDaysBinary();
                                        String secondBinaryDays = prevWeekDaysBinary;

                                        // Compares the new schedule's days with the old schedule's
                                        // stored day string. A null result means no divided part
                                        // is created.
                                        daysToSplit = LmfSchedulerManager.getInstance().getDaysWhenShouldChange(firstSchedulerBinaryDays, secondBinaryDays);

                                        // there is something to split!
                                        if(daysToSplit != null) {
                                            dividedSchedule.setRecurringDays(daysToSplit);
                                            dividedSchedule.setRecurringDaysBinary(daysToSplit);
                                            dividedSchedule.setIsTimer(true);
                                            // The identifier is cleared so the divided part is not
                                            // sent under the old schedule's identifier.
                                            dividedSchedule.setNameAndIdentifier(null);

                                            // creating new schedule on update
                                            createSchedule(dividedSchedule, room);
                                        }
                                    }
                                    else {
                                        // No days left: the old schedule is deleted and recreated
                                        // on its own days, using the divided start and end.
                                        removeSchedule(scheduler);
                                        try {
                                            Thread.sleep(1000);
                                        }
                                        catch (InterruptedException e) {
                                            Log2.error(e.toString());
                                        }

                                        ProfileScheduler savedSchedule = new ProfileScheduler();

                                        // building cascaded schedule object
                                        savedSchedule.setRecurringDaysBinary(scheduler.getRecurringDaysBinary());
                                        savedSchedule.setRecurringDays(scheduler.getRecurringDaysBinary());
                                        savedSchedule.setRoom(room.getRoomIdentifier());
                                        savedSchedule.setIsTimer(true);
                                        savedSchedule.setIsEnabled(true);
                                        savedSchedule.setChange_to(scheduler.getChange_to());
                                        savedSchedule.setStart_time(dividedSchedule.getStart_time());
                                        savedSchedule.setEnd_time(dividedSchedule.getEnd_time());
                                        savedSchedule.setDescriptionMoodIndex(scheduler.getDescriptionMoodIndex());

                                        // creation
                                        createSchedule(savedSchedule, room);
                                    }
                                }

                                // adding some delay
                                // between deletion and creation
                                try {
                                    Thread.sleep(1000);
                                }
                                catch (InterruptedException e) {
                                    Log2.error(e.toString());
                                }

                                // The new schedule is sent last, one second after the final trim,
                                // so it goes out after every old schedule has been changed.
                                createSchedule(newSchedule, room);

                                // The overlay is hidden on the UI thread, and only if the fragment
                                // still has an activity. refreshing is reset on this thread either
                                // way.
                                Activity activity = getActivity();
                                if (activity != null) activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressWrapper.setVisibility(View.GONE);
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });

                                refreshing = false;
                            }
                        });

                        thread.start();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //do nothing
                    }

                }).show();
    }

    /////////////
    ///// Dual overlap dialog /////
    ////////////////////////////////
    private void showDualOverlapDialog(final ArrayList<ProfileScheduler> overlappingFirst,
                                        final ProfileScheduler scheduleFirst,
                                        final ProfileRoom room,
                                        final ArrayList<ProfileScheduler> overlappingSecond,
                                        final ProfileScheduler scheduleSecond) {

        // Works like showOverlapDialog for a schedule split at midnight, where each part has its
        // own overlap list, which may be null. On OK a worker thread trims the stored schedules
        // against the first part and creates it, then does the same for the second part.
        new AlertDialog.Builder(getActivity())
                .setMessage("The new schedule overlaps with another. Click OK to adjust/delete the previous one or CANCEL to discard changes.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        progressBar.setVisibility(View.VISIBLE);
                        progressWrapper.setVisibility(View.VISIBLE);
                        refreshing = true;

                        dialog.dismiss();

                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                /////////
                                //// Clearing any existing overlapping
                                ///////
                                LmfSchedulerManager.getInstance().removeScheduler(scheduleFirst);
                                // Both parts leave the manager first, so neither is in the stored
                                // list while the old schedules are trimmed.
                                LmfSchedulerManager.getInstance().removeScheduler(scheduleSecond);

                                //// update first list
                                if(overlappingFirst != null) {

                                    // scanning the list of days since we need
                                    // to merge existing with new
                                    for(ProfileScheduler scheduler : overlappingFirst) {
                                        // The same trimming as in showOverlapDialog, against the
                                        // first part's times and days.
                                        String prevStartTime = scheduler.getStart_time();
                                        String prevEndTime = scheduler.getEnd_time();

                                        ProfileScheduler dividedSchedule = ConvertData.checkIntervals(scheduler, scheduleFirst);

                                        //// time intervals match completely!
                                        if(dividedSchedule == null) {
                                            String daysToSave = LmfSchedulerManager.getInstance().checkIfDaysRemain(scheduleFirst.getRecurringDaysBinary(), scheduler.getRecurringDaysBinary());

                                            // days remain: recreate the schedule for them
                                            if(daysToSave != null) {
                                                removeSchedule(scheduler);
                                                try {
                                                    Thread.sleep(1000);
                                                }
                                                catch (InterruptedException e) {
                                                    Log2.error(e.toString());
                                                }

                                                ProfileScheduler cascadedSchedule = new ProfileScheduler();

                                                // building cascaded schedule object
                                                cascadedSchedule.setRecurringDaysBinary(daysToSave);
                                                cascadedSchedule.setRecurringDays(daysToSave);
                                                cascadedSchedule.setRoom(room.getRoomIdentifier());
                                                cascadedSchedule.setIsTimer(true);
                                                cascadedSchedule.setIsEnabled(true);
                                                cascadedSchedule.setChange_to(scheduler.getChange_to());
                                                cascadedSchedule.setStart_time(scheduler.getStart_time());
                                                cascadedSchedule.setEnd_time(scheduler.getEnd_time());
                                                cascadedSchedule.setDescriptionMoodIndex(scheduler.descriptionMoodIndex);

                                                // creating schedule
                                                createSchedule(cascadedSchedule, room);
                                            }
                                            else {
                                                removeSchedule(scheduler);
                                            }

                                            continue;
                                        }


                                        // checking for any remaining days left...
                                        String daysLeft = LmfSchedulerManager.getInstance().checkIfDaysRemain(scheduleFirst.getRecurringDaysBinary(), scheduler.getRecurringDaysBinary());

                                        // days still remain for this scheduler
                                        if(daysLeft != null) {

                                            // removing (to update with new recurring days)
                                            LmfSchedulerManager.getInstance().removeScheduler(scheduler);

                                            // deleting schedule
                                            removeSchedule(scheduler);
                                            try {
                                                Thread.sleep(1000);
                                            }
                                            catch (InterruptedException e) {
                                                Log2.error(e.toString());
                                            }

                                            ProfileScheduler savedSchedule = new ProfileScheduler();

                                            // building cascaded schedule object
                                            savedSchedule.setRecurringDaysBinary(daysLeft);
                                            savedSchedule.setRecurringDays(daysLeft);
                                            savedSchedule.setRoom(room.getRoomIdentifier());
                                            savedSchedule.setIsTimer(true);
                                            savedSchedule.setIsEnabled(true);
                                            savedSchedule.setChange_to(scheduler.getChange_to());
                                            savedSchedule.setStart_time(prevStartTime);
                                            savedSchedule.setEnd_time(prevEndTime);
                                            savedSchedule.setDescriptionMoodIndex(scheduler.descriptionMoodIndex);

                                            // save prev week days
                                            // for later
                                            String prevWeekDaysBinary = scheduler.getRecurringDaysBinary();

                                            // removing existing scheduler
                                            LmfSchedulerManager.getInstance().removeScheduler(scheduler);

                                            createSchedule(savedSchedule, room);

                                            // adding some delay
                                            try {
                                                Thread.sleep(1000);
                                            }
                                            catch (InterruptedException e) {
                                                Log2.error(e.toString());
                                            }

                                            // building divided schedule for remaining days
                                            String daysToSplit = "";

                                            String firstSchedulerBinaryDays = scheduleFirst.getRecurringDaysBinary();
                                            String secondBinaryDays = prevWeekDaysBinary;

                                            daysToSplit = LmfSchedulerManager.getInstance().getDaysWhenShouldChange(firstSchedulerBinaryDays, secondBinaryDays);

                                            // there is something to split!
                                            if(daysToSplit != null) {
                                                dividedSchedule.setRecurringDays(daysToSplit);
                                                dividedSchedule.setRecurringDaysBinary(daysToSplit);
                                                dividedSchedule.setIsTimer(true);
                                                dividedSchedule.setNameAndIdentifier(null);

                                                // creating new schedule on update
                                                createSchedule(dividedSchedule, room);
                                            }
                                        }
                                        else {
                                            removeSchedule(scheduler);
                                            try {
                                                Thread.sleep(1000);
                                            }
                                            catch (InterruptedException e) {
                                                Log2.error(e.toString());
                                            }

                                            ProfileScheduler savedSchedule = new ProfileScheduler();

                                            // building cascaded schedule object
                                            savedSchedule.setRecurringDaysBinary(scheduler.getRecurringDaysBinary());
                                            savedSchedule.setRecurringDays(scheduler.getRecurringDaysBinary());
                                            savedSchedule.setRoom(room.getRoomIdentifier());
                                            savedSchedule.setIsTimer(true);
                                            savedSchedule.setIsEnabled(true);
                                            savedSchedule.setChange_to(scheduler.getChange_to());
                                            savedSchedule.setStart_time(dividedSchedule.getStart_time());
                                            savedSchedule.setEnd_time(dividedSchedule.getEnd_time());
                                            savedSchedule.setDescriptionMoodIndex(scheduler.descriptionMoodIndex);

                                            // creation
                                            createSchedule(savedSchedule, room);
                                        }
                                    }

                                    // adding some delay
                                    // between deletion and creation
                                    try {
                                        Thread.sleep(1000);
                                    }
                                    catch (InterruptedException e) {
                                        Log2.error(e.toString());
                                    }

                                    // The first part is sent one second after its last trim.
                                    createSchedule(scheduleFirst, room);
                                }
                                else {
                                    // With no overlaps for the first part, it is sent at once.
                                    createSchedule(scheduleFirst, room);
                                }

                                //// update second list
                                if(overlappingSecond != null) {

                                    // adding some delay
                                    // between deletion and creation
                                    try {
                                        // A one-second pause after sending the first part, before
                                        // any trim for the second.
                                        Thread.sleep(1000);
                                    }
                                    catch (InterruptedException e) {
                                        Log2.error(e.toString());
                                    }
                                    // scanning the list of days since we need
                                    // to merge existing with new
                                    for(ProfileScheduler scheduler : overlappingSecond) {
                                        String prevStartTime = scheduler.getStart_time();
                                        String prevEndTime = scheduler.getEnd_time();

                                        // The same trimming, against the second part's times and
                                        // days.
                                        ProfileScheduler dividedSchedule = ConvertData.checkIntervals(scheduler, scheduleSecond);

                                        //// time intervals match completely!
                                        if(dividedSchedule == null) {
                                            String daysToSave = LmfSchedulerManager.getInstance().checkIfDaysRemain(scheduleSecond.getRecurringDaysBinary(), scheduler.getRecurringDaysBinary());

                                            // days remain: recreate the schedule for them
                                            if(daysToSave != null) {
                                                removeSchedule(scheduler);
                                                try {
                                                    Thread.sleep(1000);
                                                }
                                                catch (InterruptedException e) {
                                                    Log2.error(e.toString());
                                                }

                                                ProfileScheduler cascadedSchedule = new ProfileScheduler();

                                                // building cascaded schedule object
                                                cascadedSchedule.setRecurringDaysBinary(daysToSave);
                                                cascadedSchedule.setRecurringDays(daysToSave);
                                                cascadedSchedule.setRoom(room.getRoomIdentifier());
                                                cascadedSchedule.setIsTimer(true);
                                                cascadedSchedule.setIsEnabled(true);
                                                cascadedSchedule.setChange_to(scheduler.getChange_to());
                                                cascadedSchedule.setStart_time(scheduler.getStart_time());
                                                cascadedSchedule.setEnd_time(scheduler.getEnd_time());
                                                cascadedSchedule.setDescriptionMoodIndex(scheduler.descriptionMoodIndex);

                                                // creating schedule
                                                createSchedule(cascadedSchedule, room);
                                            }
                                            else {
                                                removeSchedule(scheduler);
                                            }

                                            continue;
                                        }

                                        // checking for any remaining days left...
                                        String daysLeft = LmfSchedulerManager.getInstance().checkIfDaysRemain(scheduleSecond.getRecurringDaysBinary(), scheduler.getRecurringDaysBinary());

                                        // days still remain for this scheduler
                                        if(daysLeft != null) {

                                            // removing (to update with new recurring days)
                                            LmfSchedulerManager.getInstance().removeScheduler(scheduler);

                                            // deleting schedule
                                            removeSchedule(scheduler);
                                            try {
                                                Thread.sleep(1000);
                                            }
                                            catch (InterruptedException e) {
                                                Log2.error(e.toString());
                                            }

                                            ProfileScheduler savedSchedule = new ProfileScheduler();

                                            // building cascaded schedule object
                                            savedSchedule.setRecurringDaysBinary(daysLeft);
                                            savedSchedule.setRecurringDays(daysLeft);
                                            savedSchedule.setRoom(room.getRoomIdentifier());
                                            savedSchedule.setIsTimer(true);
                                            savedSchedule.setIsEnabled(true);
                                            savedSchedule.setChange_to(scheduler.getChange_to());
                                            savedSchedule.setStart_time(prevStartTime);
                                            savedSchedule.setEnd_time(prevEndTime);
                                            savedSchedule.setDescriptionMoodIndex(scheduler.descriptionMoodIndex);

                                            // save prev week days
                                            // for later
                                            String prevWeekDaysBinary = scheduler.getRecurringDaysBinary();

                                            // removing existing scheduler
                                            LmfSchedulerManager.getInstance().removeScheduler(scheduler);

                                            createSchedule(savedSchedule, room);

                                            // adding some delay
                                            try {
                                                Thread.sleep(1000);
                                            }
                                            catch (InterruptedException e) {
                                                Log2.error(e.toString());
                                            }

                                            // building divided schedule for remaining days
                                            String daysToSplit = "";

                                            String firstSchedulerBinaryDays = scheduleSecond.getRecurringDaysBinary();
                                            String secondBinaryDays = prevWeekDaysBinary;

                                            daysToSplit = LmfSchedulerManager.getInstance().getDaysWhenShouldChange(firstSchedulerBinaryDays, secondBinaryDays);

                                            // there is something to split!
                                            if(daysToSplit != null) {
                                                dividedSchedule.setRecurringDays(daysToSplit);
                                                dividedSchedule.setRecurringDaysBinary(daysToSplit);
                                                dividedSchedule.setIsTimer(true);
                                                dividedSchedule.setNameAndIdentifier(null);

                                                // creating new schedule on update
                                                createSchedule(dividedSchedule, room);
                                            }
                                        }
                                        else {
                                            removeSchedule(scheduler);
                                            try {
                                                Thread.sleep(1000);
                                            }
                                            catch (InterruptedException e) {
                                                Log2.error(e.toString());
                                            }

                                            ProfileScheduler savedSchedule = new ProfileScheduler();

                                            // building cascaded schedule object
                                            savedSchedule.setRecurringDaysBinary(scheduler.getRecurringDaysBinary());
                                            savedSchedule.setRecurringDays(scheduler.getRecurringDaysBinary());
                                            savedSchedule.setRoom(room.getRoomIdentifier());
                                            savedSchedule.setIsTimer(true);
                                            savedSchedule.setIsEnabled(true);
                                            savedSchedule.setChange_to(scheduler.getChange_to());
                                            savedSchedule.setStart_time(dividedSchedule.getStart_time());
                                            savedSchedule.setEnd_time(dividedSchedule.getEnd_time());
                                            savedSchedule.setDescriptionMoodIndex(scheduler.descriptionMoodIndex);

                                            // creation
                                            createSchedule(savedSchedule, room);
                                        }
                                    }

                                    // adding some delay
                                    // between deletion and creation
                                    try {
                                        Thread.sleep(1000);
                                    }
                                    catch (InterruptedException e) {
                                        Log2.error(e.toString());
                                    }

                                    createSchedule(scheduleSecond, room);
                                }
                                else {
                                    createSchedule(scheduleSecond, room);
                                }

                                Activity activity = getActivity();
                                // With no activity left, refreshing is reset here. Otherwise it is
                                // reset on the UI thread, together with hiding the overlay.
                                if (activity == null) refreshing = false;
                                else activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        progressWrapper.setVisibility(View.GONE);
                                        refreshing = false;
                                    }
                                });
                            }
                        });

                        thread.start();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //do nothing
                    }

                }).show();
    }


    ///////
    //// Creating new schedule
    ///////
    private void createSchedule(final ProfileScheduler schedule, final ProfileRoom room) {

        ////// creating schedule on update
        LmfBridgeManager.getInstance().createScheduler(schedule, room,
                rootLayout.getContext().getApplicationContext(),
                Calendar.getInstance().toString(), true, new ScheduleCreationListener() {
            // Sends the schedule to the bridge, with the current calendar's text as the fourth
            // argument. Every view or toast update from the callbacks is posted with
            // runOnUiThread.
            @Override
            public void onSuccess() {
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshSchedules();
                        }
                    });
                }
            }

            @Override
            public void onStateUpdate() {
            }

            @Override
            public void onCreated() {
            }

            @Override
            public void onError(int responseCode, String message) {

                // A failure removes the schedule from the manager so it does not stay listed as
                // saved, then shows a toast.
                if(getActivity() == null) {
                    return;
                }

                // oops removing it!
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        LmfSchedulerManager.getInstance().removeScheduler(schedule);

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "Schedule update failed!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });
    }

    // setting week day labels in
    // popup
    private void setDayLabels(final RelativeLayout layout, String recurringDays) {
        // selected week flags
        final TextView suSchedule = (TextView) layout.findViewById(R.id.su_textView);
        final TextView moSchedule = (TextView) layout.findViewById(R.id.mo_textView);
        final TextView tuSchedule = (TextView) layout.findViewById(R.id.tu_textView);
        final TextView weSchedule = (TextView) layout.findViewById(R.id.we_textView);
        final TextView thSchedule = (TextView) layout.findViewById(R.id.th_textView);
        final TextView frSchedule = (TextView) layout.findViewById(R.id.fr_textView);
        final TextView saSchedule = (TextView) layout.findViewById(R.id.sa_textView);

        // labels runs Monday first and Sunday last, the same order as the day string and dayFlags,
        // so index 0 is Monday.
        final TextView[] labels = new TextView[7];

        labels[0] = moSchedule;
        labels[1] = tuSchedule;
        labels[2] = weSchedule;
        labels[3] = thSchedule;
        labels[4] = frSchedule;
        labels[5] = saSchedule;
        labels[6] = suSchedule;

        ////////////////////
        //// Checking for 7 digit
        //// weekflags
        ////////////////////
        if(recurringDays.length() < 7) {
            // A day string shorter than seven characters is padded with zeros at the end, so 101
            // becomes 1010000.
            String logicalExtend = "";
            int additionOfZero = 7 - recurringDays.length();
            for (int i = 0; i < additionOfZero; i++) {
                logicalExtend = logicalExtend.concat("0");
            }

            recurringDays = recurringDays.concat(logicalExtend);
        }

        // setting amount of days
        // in week
        dayFlags = new String[labels.length];

        final boolean[] flags = new boolean[7];
            // The weekday fields give each flag its starting state. The day string then overwrites
            // every entry it covers.
            flags[0] = mondayFlag;
            flags[1] = tuesdayFlag;
            flags[2] = wednesdayFlag;
            flags[3] = thursdayFlag;
            flags[4] = fridayFlag;
            flags[5] = saturdayFlag;
            flags[6] = sundayFlag;

        //////////////
        // applying week flags already
        // set byPopup
        /////////////
        if(recurringDays != null && !recurringDays.isEmpty()) {
            // Each 1 turns its label white and underlined. Any other character dims the label and
            // removes the underline.
            for (int i = 0; i < recurringDays.length(); i++) {
                dayFlags[i] = String.valueOf(recurringDays.charAt(i));

                if(String.valueOf(dayFlags[i]).equalsIgnoreCase("1")) {
                    flags[i] = true;
                    labels[i].setTextColor(getResources().getColor(R.color.white_text));
                    labels[i].setPaintFlags(labels[i].getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                }
                else {
                    flags[i] = false;
                    labels[i].setTextColor(getResources().getColor(R.color.after_text));
                    labels[i].setPaintFlags(labels[i].getPaintFlags() &  ~Paint.UNDERLINE_TEXT_FLAG);
                }
            }
        }

        for (int i = 0; i < labels.length; i++) {
            final int thisIndex = i;
            // A tap toggles the day in flags, on the label, and in dayFlags, which save and the
            // summary read.
            labels[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(!flags[thisIndex]) {
                        flags[thisIndex] = true;
                        labels[thisIndex].setTextColor(getResources().getColor(R.color.white_text));
                        labels[thisIndex].setPaintFlags(labels[thisIndex].getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        dayFlags[thisIndex] = "1";
                    }
                    else {
                        flags[thisIndex] = false;
                        labels[thisIndex].setTextColor(getResources().getColor(R.color.after_text));
                        labels[thisIndex].setPaintFlags(labels[thisIndex].getPaintFlags() &  ~Paint.UNDERLINE_TEXT_FLAG);
                        dayFlags[thisIndex] = "0";
                    }
                }
            });
        }
    }

    // slide in animation
    public void slideIn(View popupView) {
        // Sets popupShowing at once, then moves the popup up from one screen height below its
        // place over 500 ms. Fill-after keeps it at the end position.
        this.popupShowing = true;

        TranslateAnimation anim = new TranslateAnimation(0, 0, HotelActivity.screenHeight, 0f);
        anim.setDuration(500);
        anim.setFillAfter(true);
        popupView.startAnimation(anim);
    }

    // slide out animation
    public void slideOut(final View popupView) {
        // Resets the choice state for the next popup before the animation starts: start picked,
        // sunrise, before, start at 00:00, and the clock picker at 0:00. The end fields keep their
        // values, and showPopup overwrites them.
        startPicked = true;
        endPicked = false;

        startHour = 0;
        startMinute = 0;

        sunriseSelected = true;
        sunsetSelected = false;

        beforeSelected = true;
        afterSelected = false;
        exactSelected = false;

        timePicker.setCurrentMinute(0);
        timePicker.setCurrentHour(0);

        // Slides the popup up off the top. Only when the animation ends is the view removed and
        // popupShowing cleared, which lets the next popup open.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -HotelActivity.screenHeight);
        anim.setDuration(500);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rootLayout.removeView(popupView);
                popupShowing = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        popupView.startAnimation(anim);
    }

    /**
     * Turns each stored scheduler into a MoodItem, with start and end as fractional hours, under
     * each of its days in schedulesByDay. It only adds to the map, so refreshSchedules clears the
     * map first.
     */
    public void loadSchedules() {

        // Iterates over a copy, so a change to the manager's list during the loop does not disturb
        // it.
        ArrayList<ProfileScheduler> schedulers = new ArrayList<>(LmfSchedulerManager.getInstance().getSchedulers());

        for (ProfileScheduler scheduler:
             schedulers) {

            ArrayList<String> days = scheduler.getRecurringDays();

            // Schedulers without days are skipped, because no page could show them.
            if(days == null || days.size() <= 0)
                continue;

            if(scheduler.getChange_to() == null || scheduler.getChange_to().isEmpty()) {
                // A missing mood name becomes Unknown on the stored scheduler itself, before the
                // mood lookup below.
                scheduler.setChange_to("Unknown");
            }

            String start_time = scheduler.getStart_time();

            // The start is read as yyyy-MM-dd/HH:mm. If parsing fails, the error is logged and the
            // current time is used instead.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd/HH:mm");
            Date result = new Date();
            try {
                result = sdf.parse(start_time);
            } catch (ParseException e) {
                Log2.error(e.toString());
            }

            Calendar startCal = Calendar.getInstance();
            startCal.setTime(result);

            float startHour = startCal.get(Calendar.HOUR_OF_DAY);
            float startMinute = startCal.get(Calendar.MINUTE);

            // Fractional hours: 07:45 gives 7.75.
            float calculatedHour = startHour + (startMinute / 60f);

            String end_time = scheduler.getEnd_time();

            String[] timeParts;
            float endHour;
            float endMin;
            float calculatedEndHour;

            try {
                // The end is split at the colon, so 18:30 gives 18.5. Without a minute part the
                // start minute is used, and any failure gives the start plus one hour.
                timeParts = end_time.split(":");
                endHour = Integer.valueOf(timeParts[0]);
                endMin = (timeParts.length > 1) ? Integer.valueOf(timeParts[1]) : startMinute;

                calculatedEndHour = endHour + (endMin / 60f);
            }
            catch (Exception e) {
                Log2.error(e.toString());
                calculatedEndHour = calculatedHour + 1f;
            }

            // getting mood name from predefined config
            ConfigMood configMood = LmfConfigManager.getInstance().getMoodByName(scheduler.getChange_to());
            // The mood index is the position in the project's mood list (the popup's grid), from
            // the config mood with the same name, or the schedule's stored index when no name matches.
            int currentMoodIndex = (configMood != null) ? LmfConfigManager.getInstance().getProjectMoodIndex(configMood) : scheduler.getDescriptionMoodIndex();

            for (String day : days) {

                if (!schedulesByDay.containsKey(day)) {
                    ArrayList<MoodItem> moodItemArrayList = new ArrayList<>();
                    schedulesByDay.put(day, moodItemArrayList);
                }
                // Each day gets its own MoodItem for the same scheduler, so a Monday and Friday
                // schedule appears on both pages.
                schedulesByDay.get(day).add(new MoodItem(calculatedHour, calculatedEndHour, currentMoodIndex, scheduler));

            }
        }
    }

    private void applyStartTime() {
        // Reads the clock picker into startHour and startMinute and shows the time in 12-hour
        // form. Hour 0 gives 00:xx AM, 12 gives 12:xx PM, and 15 gives 03:xx PM.
        startHour = timePicker.getCurrentHour();

        /////////
        //// Change to 12 hour tuple
        //////////
        int startHourValue = timePicker.getCurrentHour();
        String period = " AM";

        if(startHourValue < 12) {
            period = " AM";
        }
        else if(startHourValue == 12) {
            period = " PM";
        }
        else {
            startHourValue -= 12;
            period = " PM";
        }

        String startTimeText = String.valueOf(startHourValue);

        startTimeText = "".concat((startHourValue < 10) ? "0" + startTimeText : startTimeText).concat(":");
        startMinute = timePicker.getCurrentMinute();

        /////////
        //// Parsing minute
        ////////
        String startTimeMins = String.valueOf(startMinute);
        startTimeMins = (startMinute<10) ? "0" + startTimeMins : startTimeMins;

        ////// adding string data
        startTimeText += startTimeMins;
        startTimeText += period;

        //// link date to main text
        startTimeValue.setText(startTimeText);
        // A clock time clears the offset line and the astro code, so a start edited this way saves
        // as a plain time.
        startTimeSecondary.setText("");

        //// clearing astro flag
        startAstro = null;
    }

    private void applyEndTime() {
        // Works like applyStartTime for the end fields and texts, and clears endAstro at the end.
        endHour = timePicker.getCurrentHour();

        /////
        //// Ends pickers 12 hour tuple
        //// assignment
        /////
        int endHourValue = timePicker.getCurrentHour();
        String endPeriod = " AM";
        if(endHourValue < 12) {
            endPeriod = " AM";
        }
        else if(endHourValue == 12) {
            endPeriod = " PM";
        }
        else {
            endHourValue -= 12;
            endPeriod = " PM";
        }

        String endTimeText = String.valueOf(endHourValue);

        endTimeText = "".concat((endHourValue < 10) ? "0" + endTimeText : endTimeText).concat(":");
        endMinute = timePicker.getCurrentMinute();

        /////
        //// Parsing minute
        /////
        String endTimeMins = String.valueOf(endMinute);
        endTimeMins = (endMinute<10) ? "0" + endTimeMins : endTimeMins;

        endTimeText += endTimeMins;
        endTimeText += endPeriod;

        // setting value to main text
        endTimeValue.setText(endTimeText);
        endTimeSecondary.setText("");

        ////// clearing astro flag
        endAstro = null;
    }

    /////////////////////
    //// Refresh schedules
    ////////////////////
    public void refreshSchedules() {

        // --- check if fragment is still part of activity
        if(this.getActivity() == null || this.getActivity().getApplicationContext() == null)
            return;

        LmfSDK.getInstance().getLmfProfileManager().storeProfile(this.getActivity().getApplicationContext(), LmfSDK.getInstance().getActiveProfile());

        // The map is rebuilt from the manager, and refreshPages then hands the new lists to each
        // page already built. Pages not built yet read the map when they are created.
        schedulesByDay.clear();
        loadSchedules();
        pagerAdapter.refreshPages();
    }

    //////////////
    //// Setting up day tabs
    ////////////
    public class CalendarPagerAdapter extends android.support.v4.view.PagerAdapter {
        /**
         * Builds one DayTimelineView per weekday and caches it in pageViews, so each page is
         * created once and afterwards only refreshed.
         */
        Context context;
        /**
         * Tab titles in page order, Sunday first. createPage and refreshPages read the day keys in
         * this same order.
         */
        String [] dayLabels = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
        View[] pageViews;
        ScheduleManagerFragment2 owner;

        public CalendarPagerAdapter(Context context, ScheduleManagerFragment2 owner) {
            super();
            this.context = context;
            pageViews = new View[dayLabels.length];
            this.owner = owner;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = null;
            // reuse a page that was already built
            if (this.pageViews[position] == null) {
                page = createPage(position);
            } else {
                page = this.pageViews[position];
            }
            this.pageViews[position] = page;
            // A cached page that was detached earlier has no parent and is added back. A page that
            // is still attached is not added twice.
            if(page.getParent()==null) {
                container.addView(page);
            }
            // The page's id is set to its position.
            page.setId(position);
            return page;
        }

        private View createPage(int position) {
            ArrayList<MoodItem> daySchedules = null;
            // Position 0 reads the su list and position 6 the sa list. A day with no schedules
            // passes null to the view.
            switch (position) {
                case 0: {
                    daySchedules = schedulesByDay.get("su");
                    break;
                }

                case 1: {
                    daySchedules = schedulesByDay.get("mo");
                    break;
                }

                case 2: {
                    daySchedules = schedulesByDay.get("tu");
                    break;
                }

                case 3: {
                    daySchedules = schedulesByDay.get("we");
                    break;
                }

                case 4: {
                    daySchedules = schedulesByDay.get("th");
                    break;
                }

                case 5: {
                    daySchedules = schedulesByDay.get("fr");
                    break;
                }

                case 6: {
                    daySchedules = schedulesByDay.get("sa");
                    break;
                }
            }

            DayTimelineView dayTimelineView = new DayTimelineView(context, position, owner, daySchedules);
            return dayTimelineView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ViewPager pager = (ViewPager) container;
            // Only detaches the view. The page stays cached in pageViews and is reused by
            // instantiateItem.
            pager.removeView((View) object);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            super.startUpdate(container);
        }

        @Override
        public int getCount() {
            // Always seven pages, one per day label.
            return this.pageViews.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.dayLabels[position];
        }

        public void refreshPages() {
            ArrayList<MoodItem> daySchedules = null;

            // Looks up each day's list again and hands it to that page if the page was built. A
            // day without schedules hands over null.
            for (int i = 0; i < dayLabels.length; i++) {
                switch (i) {
                    case 0: {
                        daySchedules = schedulesByDay.get("su");
                        break;
                    }

                    case 1: {
                        daySchedules = schedulesByDay.get("mo");
                        break;
                    }

                    case 2: {
                        daySchedules = schedulesByDay.get("tu");
                        break;
                    }

                    case 3: {
                        daySchedules = schedulesByDay.get("we");
                        break;
                    }

                    case 4: {
                        daySchedules = schedulesByDay.get("th");
                        break;
                    }

                    case 5: {
                        daySchedules = schedulesByDay.get("fr");
                        break;
                    }

                    case 6: {
                        daySchedules = schedulesByDay.get("sa");
                        break;
                    }
                }

                if(pageViews[i] != null) {
                    ((DayTimelineView)pageViews[i]).setEvents(daySchedules);
                }
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // position none: always rebuild pages
            return -2;
        }
    }

    ///////////////
    //// Sunset and sunrise
    ///// fetcher
    ///////////////
    @Override
    public void onSuccess2(JSONObject jsonObject) {
        // A missing field is logged and handled as a failed request.
        try {
            sunriseRaw = jsonObject.getString("sunrise");
            sunsetRaw = jsonObject.getString("sunset");
        } catch (JSONException e) {
            Log2.error(e.toString());
            onFailure(e.toString());
            return;
        }

        // An empty sunrise leaves sunriseTime as it was and clears the display text.
        if(sunriseRaw != null && !sunriseRaw.isEmpty()) {
            sunriseTime = sunriseRaw;
            sunriseText = "Sun rises at ".concat(sunriseRaw);
        }
        else {
            sunriseText = "";
        }

        if(sunsetRaw != null && !sunsetRaw.isEmpty()) {
            sunsetTime = sunsetRaw;
            sunsetText = "Sun sets at ".concat(sunsetRaw);
        }
        else {
            sunsetText = "";
        }

        // The times are parsed as hh:mm:ss aa, so 06:29:16 AM gives hour 6 and minute 29. These
        // become the base for the offset methods.
        sunriseHour = parseHour(sunriseRaw);
        sunriseMinute = parseMinute(sunriseRaw);

        sunsetHour = parseHour(sunsetRaw);
        sunsetMinute = parseMinute(sunsetRaw);

        // Only a sunrise containing AM and a sunset containing PM are saved for onFailure. commit
        // writes to the preferences file synchronously.
        SharedPreferences.Editor editor = prefs.edit();

        if(sunriseTime.contains("AM"))
            editor.putString("sunrise_saved", sunriseTime);

        if(sunsetTime.contains("PM"))
            editor.putString("sunset_saved", sunsetTime);

        editor.commit();
    }

    @Override
    public void onFailure(String s) {

        //// fall back to the saved times
        sunsetTime = prefs.getString("sunset_saved", "05:47:05 PM");
        // Falls back to the saved strings, or to the built-in defaults, for the display texts.
        sunriseTime = prefs.getString("sunrise_saved", "06:29:16 AM");

        sunriseText = "Sun rises at ".concat(sunriseTime);
        sunsetText = "Sun sets at ".concat(sunsetTime);

        // The hour and minute fields are parsed again from the raw strings. If that throws, they
        // keep their previous values, which are the defaults when no sun times have arrived yet.
        try {
            sunriseHour = parseHour(sunriseRaw);
            sunriseMinute = parseMinute(sunriseRaw);
        }
        catch (Exception e) {
        }

        try{
            sunsetHour = parseHour(sunsetRaw);
            sunsetMinute = parseMinute(sunsetRaw);
        }
        catch (Exception e) {
        }
    }

    private int parseHour(String rawTime) {
        // Parses hh:mm:ss aa in the US locale and returns the 24-hour hour, so 05:47:05 PM gives
        // 17. A parse error is logged and leaves date null.
        int hour = 0;

        Date date = null;
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa", Locale.US);

        try{
            date = sdf.parse(rawTime);
        }
        catch(ParseException p) {
            Log2.error(p.toString());
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        hour = calendar.get(Calendar.HOUR_OF_DAY);
        return  hour;
    }

    private int parseMinute(String rawTime) {
        // Uses the same parse and returns the minute, so 05:47:05 PM gives 47.
        int minute = 0;

        Date date = null;
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa", Locale.US);

        try{
            date = sdf.parse(rawTime);
        }
        catch(ParseException p) {
            Log2.error(p.toString());
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        minute = calendar.get(Calendar.MINUTE);
        return  minute;
    }

    // apply offset for sunset/ sun rise
    // functionality
    private void applyStartOffset() {
        // parsing offset
        int offset = 0;
        String offsetValue = "";

        // num is the base as minutes of the day; sunrise at 6:29 gives 389. The astro code is set
        // to SR or SS at the same time.
        int num = 0;
        String string = "";

        if(sunriseSelected) {
            num = sunriseHour * 60 + sunriseMinute;
            string = "Sunrise";
            startAstro = "SR";
        }
        else if(sunsetSelected) {
            num = sunsetHour * 60 + sunsetMinute;
            string = "Sunset";
            startAstro = "SS";
        }

        // The picker index maps to 0, 1, 5, 10, 15, 30, 60 or 120 minutes. Index 0 shows At
        // Sunrise or At Sunset and clears the second line, so no Before or After is added.
        switch (numberPicker.getValue()) {
            case 0: {
                offsetValue = "At ".concat(string);
                string = "";
                break;
            }

            case 1: {
                offsetValue = offsetLabels[1];
                offset = 1;
                break;
            }

            case 2: {
                offsetValue = offsetLabels[2];
                offset = 5;
                break;
            }

            case 3: {
                offset = 10;
                offsetValue = offsetLabels[3];
                break;
            }

            case 4: {
                offset = 15;
                offsetValue = offsetLabels[4];
                break;
            }

            case 5: {
                offset = 30;
                offsetValue = offsetLabels[5];
                break;
            }

            case 6: {
                offsetValue = offsetLabels[6];
                offset = 60;
                break;
            }

            case 7: {
                offset = 120;
                offsetValue = offsetLabels[7];
                break;
            }
        }

        /////// converting everything to minute
        int sum = 0;

        // Before subtracts the minutes and stores a negative offset. Any other state, including
        // exact, adds them and stores a positive one.
        if(beforeSelected) {
            sum = num - offset;
            startOffset = 0 - offset;

            if(!string.isEmpty()) {
                string = "Before ".concat(string);
            }
        }
        else {
            sum = num + offset;
            startOffset = offset;

            if(!string.isEmpty()) {
                string = "After ".concat(string);
            }
        }

        // Splits the total back into hour and minute. Sunrise 389 minus 10 gives 379, which is
        // 6:19; sunset at 17:47 plus 120 gives 1187, which is 19:47.
        startHour = sum / 60;
        startMinute = sum - startHour * 60;

        startTimeValue.setText(offsetValue);
        startTimeSecondary.setText(string);
    }

    private void applyEndOffset() {
        // parsing offset
        int offset = 0;
        String offsetValue = "";

        // Works like applyStartOffset for the end. It sets endAstro, endOffset, endHour and
        // endMinute, and the end texts.
        int num = 0;
        String string = "";

        if(sunriseSelected) {
            num = sunriseHour * 60 + sunriseMinute;
            string = "Sunrise";
            endAstro = "SR";
        }
        else if(sunsetSelected) {
            num = sunsetHour * 60 + sunsetMinute;
            string = "Sunset";
            endAstro = "SS";
        }

        switch (numberPicker.getValue()) {
            case 0: {
                offsetValue = "At ".concat(string);
                string = "";
                break;
            }

            case 1: {
                offsetValue = offsetLabels[1];
                offset = 1;
                break;
            }

            case 2: {
                offsetValue = offsetLabels[2];
                offset = 5;
                break;
            }

            case 3: {
                offset = 10;
                offsetValue = offsetLabels[3];
                break;
            }

            case 4: {
                offset = 15;
                offsetValue = offsetLabels[4];
                break;
            }

            case 5: {
                offset = 30;
                offsetValue = offsetLabels[5];
                break;
            }

            case 6: {
                offsetValue = offsetLabels[6];
                offset = 60;
                break;
            }

            case 7: {
                offset = 120;
                offsetValue = offsetLabels[7];
                break;
            }
        }

        /////// converting everything to minute
        int sum = 0;

        if(beforeSelected) {
            sum = num - offset;
            endOffset = 0 - offset;

            if(!string.isEmpty()) {
                string = "Before ".concat(string);
            }
        }
        else {
            sum = num + offset;
            endOffset = offset;

            if(!string.isEmpty()) {
                string = "After ".concat(string);
            }
        }

        endHour = sum / 60;
        endMinute = sum - endHour * 60;

        endTimeValue.setText(offsetValue);
        endTimeSecondary.setText(string);
    }

    ///////////
    //// Step views
    ///////////
    public void showDayStep(final View showing, final View switchZero, final View switchOne) {
        // Step 1 slides the day screen in from the right over 500 ms while the time and picker
        // layouts fade out. Each view's visibility is set when its own animation ends.
        popupStep = 1;

        final TranslateAnimation anim = new TranslateAnimation(HotelActivity.screenWidth, 0, 0f, 0f);
        anim.setDuration(500);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showing.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        Animation zeroAnim = new AlphaAnimation(1, 0);
        zeroAnim.setDuration(500);
        zeroAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                switchZero.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        zeroAnim.setFillAfter(true);

        Animation oneAnim = new AlphaAnimation(1, 0);
        oneAnim.setDuration(500);
        oneAnim.setFillAfter(true);
        oneAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                switchOne.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        showing.startAnimation(anim);
        switchZero.startAnimation(zeroAnim);
        switchOne.startAnimation(oneAnim);
    }

    private void showConfirmStep(final View hidingScreen, final View confirmScreen, final TextView nextText) {
        // Step 2 fills the summary from the current texts, the mood and dayFlags, then slides the
        // summary in and fades out the day screen. selectedMood must be OFF_MOOD_INDEX or a valid
        // mood index at this point.
        popupStep = 2;

        // Any astro code, on the start or the end, changes the schedule type text.
        if(startAstro != null || endAstro != null) {
            ((TextView)confirmScreen.findViewById(R.id.schedule_type)).setText("Astrological schedule");
        }

        // confirmation views
        final TextView startTimeConfirm = (TextView)confirmScreen.findViewById(R.id.start_time_confirm);
        final TextView endTimeConfirm = (TextView)confirmScreen.findViewById(R.id.end_time_confirm);

        final TextView moodConfirm = (TextView)confirmScreen.findViewById(R.id.mood_confirm);

        final TextView suSchedule = (TextView)confirmScreen.findViewById(R.id.su_textView_confirm);
        final TextView moSchedule = (TextView)confirmScreen.findViewById(R.id.mo_textView_confirm);
        final TextView tuSchedule = (TextView)confirmScreen.findViewById(R.id.tu_textView_confirm);
        final TextView weSchedule = (TextView)confirmScreen.findViewById(R.id.we_textView_confirm);
        final TextView thSchedule = (TextView)confirmScreen.findViewById(R.id.th_textView_confirm);
        final TextView frSchedule = (TextView)confirmScreen.findViewById(R.id.fr_textView_confirm);
        final TextView saSchedule = (TextView)confirmScreen.findViewById(R.id.sa_textView_confirm);

        // setting text
        startTimeConfirm.setText(startTimeValue.getText().toString() + "\n" + startTimeSecondary.getText().toString());
        // Each time shows its main text and, on a second line, its offset description, which may
        // be empty.
        endTimeConfirm.setText(endTimeValue.getText().toString() + "\n" + endTimeSecondary.getText().toString());
        moodConfirm.setText(selectedMood == MoodItem.OFF_MOOD_INDEX ? "Mood: Off" : "Mood: " + LmfConfigManager.getInstance().getMoods().get(selectedMood).getCustomTitle());

        final TextView labels[] = new TextView[7];

        // Monday first, matching dayFlags. Only the selected days are whitened; the rest keep the
        // layout's colour.
        labels[0] = moSchedule;
        labels[1] = tuSchedule;
        labels[2] = weSchedule;
        labels[3] = thSchedule;
        labels[4] = frSchedule;
        labels[5] = saSchedule;
        labels[6] = suSchedule;

        int index = 0;
        for (TextView label: labels) {
            if(dayFlags[index].equalsIgnoreCase("1"))
                label.setTextColor(getResources().getColor(R.color.white_text));
            index++;
        }

        final TranslateAnimation anim = new TranslateAnimation(HotelActivity.screenWidth, 0, 0f, 0f);
        anim.setDuration(500);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                confirmScreen.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        Animation zeroAnim = new AlphaAnimation(1, 0);
        zeroAnim.setDuration(500);
        zeroAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hidingScreen.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        zeroAnim.setFillAfter(true);

        confirmScreen.startAnimation(anim);
        hidingScreen.startAnimation(zeroAnim);

        // The next button now reads Confirm, and its next tap saves.
        nextText.setText("Confirm");
    }

    //// Exploring dialog
    private void showExploreDialog(Context context) {
        // Builds a dialog whose message, from a string resource, has its web addresses turned into
        // links that open when tapped.
        if(context == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        TextView messageTextView = new TextView(context);

        messageTextView.setPadding(20, 20, 20, 20);
        SpannableString reasonString = new SpannableString(context.getText(R.string.uikit_message_schedules));
        Linkify.addLinks(reasonString, Linkify.WEB_URLS);

        messageTextView.setText(reasonString);
        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        builder.setView(messageTextView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    @Override
    public String getFragmentTag() {
        return "ScheduleManagerFragment";
    }

    @Override
    public boolean isNavigationVisible() {
        return true;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    public void startBlinking() {

        // Returns early if called before onCreateView has found the view.
        if(exclamationView == null) return;

        exclamationView.setVisibility(View.VISIBLE);
        // Fades between 40% and full opacity over one second, reversing forever, after a 20 ms
        // start delay.
        Animation anim = new AlphaAnimation(0.4f, 1.0f);
        anim.setDuration(1000);
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        exclamationView.startAnimation(anim);
    }

    public void stopBlinking() {

        if(exclamationView == null) return;

        // Cancels the running blink, if any, and hides the mark.
        if(exclamationView.getAnimation() != null) {
            exclamationView.getAnimation().cancel();
        }

        exclamationView.setVisibility(View.INVISIBLE);
    }

    public synchronized void removeSchedule(final ProfileScheduler scheduler) {
        // Removes the schedule from the manager first, then from the bridge. Success reloads the
        // pages, while an error is only logged and the local removal stands.
        LmfSchedulerManager.getInstance().removeScheduler(scheduler);
        LmfBridgeManager.getInstance().removeSchedulerFromBridge(scheduler, new ScheduleCreationListener() {
            @Override
            public void onStateUpdate() {

            }

            @Override
            public void onSuccess() {
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshSchedules();
                        }
                    });
                }
            }

            @Override
            public void onError(int i, String s) {
                Log2.debug("Could not delete schedule " + s);
            }

            @Override
            public void onCreated() {

            }
        });
    }

    /////////
    //// Updating schedule
    /////////
    public synchronized void updateSchedule(final ProfileScheduler scheduler, final ProfileRoom room) {
        // Sends an edited single schedule; getActivity must not be null when this is called.
        // Success reloads the pages, and failure drops the schedule from the manager and shows a
        // toast.
        LmfBridgeManager.getInstance().createScheduler(scheduler, room,
                                                        getActivity().getApplicationContext(),
                                                        "updating", true, new ScheduleCreationListener() {

            @Override
            public void onStateUpdate() {

            }

            @Override
            public void onSuccess() {

                if(getActivity() == null)
                    return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshSchedules();
                    }
                });
            }

            @Override
            public void onError(int i, String s) {

                if(getActivity() != null) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // removing entry
                            LmfSchedulerManager.getInstance().removeScheduler(scheduler);
                            Toast.makeText(getActivity(), "Schedule update failed!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onCreated() {

            }
        });
    }

    /////////
    //// the replacement
    /////////
    public synchronized void replaceSchedule(final ProfileScheduler scheduler, final ProfileRoom room) {
        // The day flags array and the end time are captured now, so a later popup that reassigns
        // these fields cannot change what the callback builds.
        final String[] savedDayFlags = dayFlags;
        final int savedEndHour = endHour;
        final int savedEndMinute = endMinute;
        // Sends the main part of an edited overnight schedule. Only after the bridge accepts it is
        // the after-midnight part built from the day flags and end time of the save and sent as a
        // separate schedule.
        LmfBridgeManager.getInstance().createScheduler(scheduler, room,
                                                        getActivity().getApplicationContext(),
                                                        "updating", true, new ScheduleCreationListener() {
            @Override
            public void onStateUpdate() {

            }

            @Override
            public void onSuccess() {

                if(getActivity() == null)
                    return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        ////
                        //// creating the part of the schedule
                        //// that continues on the following days
                        String[] daysToSplit = { "0", "0", "0", "0", "0", "0", "0" };
                        // checking dayFlags
                        for (int i = 0; i < savedDayFlags.length; i++) {

                            if(savedDayFlags[i].equalsIgnoreCase("1")) {

                                // changing saveable flag (Sunday last)
                                String saveableFlag = String.valueOf(savedDayFlags[i]);

                                // The same one-day shift as in save, with Sunday wrapping to
                                // Monday.
                                if((i + 1) <= (savedDayFlags.length - 1)) {
                                    daysToSplit[i + 1] = saveableFlag;
                                }
                                else {
                                    daysToSplit[0] = saveableFlag;
                                }
                            }
                        }

                        String offDays = "";

                        // build schedule out of this
                        for (int i = 0; i < daysToSplit.length; i++) {
                            offDays = offDays.concat(daysToSplit[i]);
                        }


                        // The room is read again when the callback runs, not taken from the room
                        // argument.
                        ProfileRoom selectedRoom = LmfRoomManager.getInstance().getSingleProfileRoom();

                        final ProfileScheduler offSchedule = new ProfileScheduler();
                        // Days and end time are those of the save, the mood is the main part's.
                        offSchedule.setChange_to(scheduler.getChange_to());
                        String offStartTime = ConvertData.makeExactDate(0, 0);

                        int offEndHour = savedEndHour;
                        int offEndMinute = savedEndMinute;
                        // An end on the hour is moved one minute back, so 06:00 becomes 5:59,
                        // while 07:30 stays 7:30.
                        if(offEndMinute == 0) {
                            offEndHour -= 1;
                            offEndMinute = 59;
                        }
                        String offEndTime = String.valueOf(offEndHour).concat(":");
                        offEndTime = offEndTime.concat(String.valueOf(offEndMinute));

                        offSchedule.setStart_time(offStartTime);
                        offSchedule.setEnd_time(offEndTime);
                        offSchedule.setRoom(selectedRoom.getRoomIdentifier());
                        offSchedule.setIsTimer(true);
                        offSchedule.setIsEnabled(true);
                        offSchedule.setRecurringDaysBinary(offDays);
                        offSchedule.setRecurringDays(offDays);
                        offSchedule.setDescriptionMoodIndex(scheduler.getDescriptionMoodIndex());

                        LmfBridgeManager.getInstance().createScheduler(offSchedule, selectedRoom,
                                                                        getActivity().getApplicationContext(),
                                                                        Calendar.getInstance().toString(), true,
                                                                        new ScheduleCreationListener() {
                            @Override
                            public void onStateUpdate() {

                            }

                            @Override
                            public void onSuccess() {
                                if(getActivity() == null)
                                    return;

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshSchedules();
                                    }
                                });
                            }

                            @Override
                            public void onError(int i, String s) {

                                if(getActivity() != null) {

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // removing entry
                                            LmfSchedulerManager.getInstance().removeScheduler(offSchedule);
                                            Toast.makeText(getActivity(), "Schedule update failed!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onCreated() {

                            }
                        });
                    }
                });
            }

            @Override
            public void onError(int i, String s) {

                if(getActivity() != null) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // removing entry
                            LmfSchedulerManager.getInstance().removeScheduler(scheduler);
                            Toast.makeText(getActivity(), "Schedule update failed!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onCreated() {

            }
        });
    }

    /////////
    //// created schedule with astro
    /////////
    public synchronized void createScheduleWithAstro(final ProfileScheduler scheduler, final ProfileRoom room) {
        // Works like replaceSchedule for a new split schedule. It also captures the end astro code
        // and offset, which the second part takes over.
        final String[] savedDayFlags = dayFlags;
        final int savedEndHour = endHour;
        final int savedEndMinute = endMinute;
        final String savedEndAstro = endAstro;
        final int savedEndOffset = endOffset;
        LmfBridgeManager.getInstance().createScheduler(scheduler, room,
          getActivity().getApplicationContext(),
          Calendar.getInstance().toString(), true, new ScheduleCreationListener() {

            @Override
            public void onStateUpdate() {

            }

            @Override
            public void onSuccess() {

                if(getActivity() == null)
                    return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        /// creates separate schedule adding with new
                        //// recurring days
                        String[] daysToSplit = { "0", "0", "0", "0", "0", "0", "0" };
                        // checking dayFlags
                        for (int i = 0; i < savedDayFlags.length; i++) {

                            if(savedDayFlags[i].equalsIgnoreCase("1")) {

                                // changing saveable flag (Sunday last)
                                String saveableFlag = String.valueOf(savedDayFlags[i]);

                                if((i + 1) <= (savedDayFlags.length - 1)) {
                                    daysToSplit[i + 1] = saveableFlag;
                                }
                                else {
                                    daysToSplit[0] = saveableFlag;
                                }
                            }
                        }

                        String offDays = "";

                        // build schedule out of this
                        for (int i = 0; i < daysToSplit.length; i++) {
                            offDays = offDays.concat(daysToSplit[i]);
                        }


                        ProfileRoom selectedRoom = LmfRoomManager.getInstance().getSingleProfileRoom();

                        final ProfileScheduler offSchedule = new ProfileScheduler();
                        offSchedule.setChange_to(scheduler.getChange_to());
                        String offStartTime = ConvertData.makeExactDate(0, 0);

                        int offEndHour = savedEndHour;
                        int offEndMinute = savedEndMinute;
                        if(offEndMinute == 0) {
                            offEndHour -= 1;
                            offEndMinute = 59;
                        }
                        String offEndTime = String.valueOf(offEndHour).concat(":");
                        offEndTime = offEndTime.concat(String.valueOf(offEndMinute));

                        offSchedule.setStart_time(offStartTime);
                        offSchedule.setEnd_time(offEndTime);
                        offSchedule.setRoom(selectedRoom.getRoomIdentifier());
                        offSchedule.setIsTimer(true);
                        offSchedule.setIsEnabled(true);
                        offSchedule.setRecurringDaysBinary(offDays);
                        offSchedule.setRecurringDays(offDays);
                        offSchedule.setDescriptionMoodIndex(scheduler.getDescriptionMoodIndex());

                        // An end astro code makes the second part a type 1 schedule with the end
                        // offset. Its start stays a plain 00:00.
                        if(savedEndAstro != null) {
                            offSchedule.setStartTimeAstro(null);
                            offSchedule.setEndTimeAstro(savedEndAstro);
                            offSchedule.setScheduleType(1);
                            offSchedule.setOffsetEnd(savedEndOffset);
                        }

                        LmfBridgeManager.getInstance().createScheduler(offSchedule, selectedRoom,
                          getActivity().getApplicationContext(),
                          Calendar.getInstance().toString(), true,
                          new ScheduleCreationListener() {
                            @Override
                            public void onStateUpdate() {

                            }

                            @Override
                            public void onSuccess() {
                                if(getActivity() == null)
                                    return;

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshSchedules();
                                    }
                                });
                            }

                            @Override
                            public void onError(int i, String s) {

                                if(getActivity() != null) {

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // removing entry
                                            LmfSchedulerManager.getInstance().removeScheduler(offSchedule);
                                            Toast.makeText(getActivity(), "Schedule update failed!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onCreated() {

                            }
                        });
                    }
                });
            }

            @Override
            public void onError(int i, String s) {

                if(getActivity() != null) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // removing entry
                            LmfSchedulerManager.getInstance().removeScheduler(scheduler);
                            Toast.makeText(getActivity(), "Schedule update failed!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onCreated() {

            }
        });
    }
}
