package jalvevan.teltabex.com.lumifihotel.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.adapters.MoodGridPagerAdapter;
import jalvevan.teltabex.com.lumifihotel.model.MoodItem;
import jalvevan.teltabex.com.lumifihotel.tools.BitmapBlurHelper;
import jalvevan.teltabex.com.lumifihotel.tools.CommonUtils;
import jalvevan.teltabex.com.lumifihotel.view.DayTimelineView2;
import jalvevan.teltabex.com.lumifihotel.view.MyScrollView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/*
    Class that loads a view pager which contains seven pages (days of the week),
    each one with a timeline to display schedules
*/
public class ScheduleManagerFragment3 extends Fragment implements ScreenContract{

    /**
     * Static, so every instance of this fragment shares it. It is set in onCreate only when an
     * activity is attached, and each bridge create or update helper returns at once while it is
     * null.
     */
    private static Context appContext;

    //Constants for schedules icons
    public static int[] scheduleIconIds = {R.drawable.energize_sch, R.drawable.relax_sch, R.drawable.focus_sch, R.drawable.rest_sch, R.drawable.sexy_sch, R.drawable.party_sch, R.drawable.lounge_sch, R.drawable.romance_sch, R.drawable.tv_sch, R.drawable.lounge_sch, R.drawable.party_sch, R.drawable.meeting_sch};

    //Contains the list of schedules for all 7 pages
    HashMap<String, ArrayList<MoodItem>> schedulesByDay;

    //Adpter for the paging
    SchedulePagerAdapter pagerAdapter;

    //Tab properties
    PagerSlidingTabStrip tabStrip;
    /**
     * Pages 0–6 are Sunday to Saturday. Many bridge callbacks post their UI work through this
     * view.
     */
    ViewPager calendarPager;

    //Root view of the properties
    RelativeLayout rootLayout;

    //Add new schedule button
    TextView addButton;

    //Time picker for the schedule manipulation
    TimePicker timePicker;
    TextView endTimeLabel;
    /**
     * The start and end value texts hold "hh:mm AM" strings, and the pickers parse them back when
     * opened.
     */
    TextView endTimeValue;
    TextView startTimeLabel;
    TextView startTimeValue;

    //Array which is used to save changes on the active days for a scheduling
    String[] dayBinaryValues;

    //Cancel button for the schedule manipulation
    View cancelButton;

    //Relative layout for the popup
    RelativeLayout popupLayout;

    //Warning for the schedule bridge connection
    TextView warningText;

    //Start and end time selected on the popup
    int startHour = 0;
    /**
     * Hours 0–23 and minutes 0–59 as the TimePicker reports them. The defaults are the whole day,
     * 00:00 to 23:59.
     */
    int startMinute = 0;
    int endHour = 23;
    int endMinute = 59;

    //Control variables for the pop up
    boolean popupShown = false;
    /**
     * At most one of these is true; each picker click closes the other side first.
     */
    boolean startPickerOpen = false;
    boolean endPickerOpen = false;

    //Indexed of the selected mood on the popup
    int selectedMoodIndex = -1;

    /**
     * Copied by value into bindDayFlags' array, so toggling a day there does not write back here.
     */
    private boolean sundayChecked = false;
    private boolean mondayChecked = false;
    private boolean tuesdayChecked = false;
    private boolean wednesdayChecked = false;
    private boolean thursdayChecked = false;
    private boolean fridayChecked = false;
    private boolean saturdayChecked = false;

    //Global progress bar
    ProgressBar progressBar;
    RelativeLayout progressWrapper;

    /**
     * Shared by the save, delete and refresh paths, and each show overwrites the reference.
     */
    ProgressDialog progressDialog;

    /**
     * True from showProgressOverlay until hideProgressOverlay; openNextScreen does nothing while
     * it is set.
     */
    boolean loading = false;
    /**
     * Set when openNextScreen has already requested the cache refresh, so onDestroy does not
     * request it again.
     */
    boolean skipRefresh = false;

    private RelativeLayout actionBar;

    //Fragment initiation, here we initialize the common variables and manipulate factors
    //For animations and preparation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Register this screen with the hosting activity
        ((HotelActivity) this.getActivity()).setCurrentFragment(this);

        // Filled by buildDaySchedules in onCreateView; each creation starts from an empty map.
        schedulesByDay = new HashMap<>();

        //Retrieve the list of schedulers from the bridge manager (cached ones)
        ArrayList<ProfileScheduler> profileSchedulers = LmfBridgeManager.getInstance().getAllSchedules();

        // A null or empty bridge cache leaves the scheduler manager's list as it was.
        if (profileSchedulers != null && profileSchedulers.size() > 0) {
            //This set the list of available schedules here on the app
            LmfSchedulerManager.getInstance().setSchedulers(profileSchedulers);
        }

        // scrollOffset is static on DayTimelineView2 and is reset whenever this fragment is
        // created.
        DayTimelineView2.scrollOffset = 0;

        //Retrieve application context
        if(getActivity() != null) {
            appContext = getActivity().getApplicationContext();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    //Fragment view creation
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs before the adapter exists, so the first day views find their lists already in
        // schedulesByDay.
        buildDaySchedules();

        View returnView = inflater.inflate(R.layout.fragment_schedule_manager_newer, null);

        actionBar = (RelativeLayout) returnView.findViewById(R.id.actionbar);
        // 7.75% of the screen height: 1920 px gives 148 after the cast drops the fraction of
        // 148.8.
        actionBar.getLayoutParams().height = (int)(HotelActivity.screenHeight * 0.0775F);
        actionBar.requestLayout();

        //Retrieve the pager view as well as the tab navigator and the schedule add button
        calendarPager = (ViewPager) returnView.findViewById(R.id.calendarDaysPager);
        // One page on each side of the current one stays attached. The adapter keeps every built
        // day view in dayViews, so a page that leaves this window is re-added rather than rebuilt.
        calendarPager.setOffscreenPageLimit(1);

        //Set page adapter which will hold every page (seven) each containing a timeline to
        //Display schedules assigned to it
        pagerAdapter = new SchedulePagerAdapter(container.getContext(), this);
        calendarPager.setAdapter(pagerAdapter);

        //Tab navigator resources
        tabStrip = (PagerSlidingTabStrip) returnView.findViewById(R.id.tabs);
        // The strip takes its tabs from the pager's adapter, so it is attached after setAdapter.
        tabStrip.setViewPager(calendarPager);

        //Set a listenter on the tab strip so we can update
        //The tab colors when the selected day changes
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                //If tab strip gets updated we need to update the color
                updateTabColors(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }
        });

        //Resources for the add schedule button, here we add a listener to view the pop up for new schedule
        addButton = (TextView) returnView.findViewById(R.id.schedule_add_action);
        // -1 selects create mode throughout the popup: a new-schedule title, no delete button, the
        // mood from selectedMoodIndex and a fresh scheduler on save.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Pop up for a new schedule when the add button gets click, we use -1 saying we want to create a new schedule
                //Meaning no schedule Object associated yet so we pass null
                showSchedulePopup(-1, null, null);
            }
        });

        //This will set the tab text color to the correct color, because we don't have an offset of 0, this call needs to be done manually.
        updateTabColors(0);

        //We need to set the view in the same position where the main navigator is located
        returnView.setTranslationX(HotelActivity.screenWidth);

        //By default, the current tab that hold the same date of today is selected
        switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)){
            // Calendar.SUNDAY is 1 and SATURDAY is 7, so each case selects page DAY_OF_WEEK − 1,
            // matching the Sunday-first dayLabels.
            case Calendar.SUNDAY:
                calendarPager.setCurrentItem(0);
                break;
            case Calendar.MONDAY:
                calendarPager.setCurrentItem(1);
                break;
            case Calendar.TUESDAY:
                calendarPager.setCurrentItem(2);
                break;
            case Calendar.WEDNESDAY:
                calendarPager.setCurrentItem(3);
                break;
            case Calendar.THURSDAY:
                calendarPager.setCurrentItem(4);
                break;
            case Calendar.FRIDAY:
                calendarPager.setCurrentItem(5);
                break;
            case Calendar.SATURDAY:
                calendarPager.setCurrentItem(6);
                break;
        }

        // Found before the blink calls below; both calls return early while warningText is null.
        warningText = (TextView) returnView.findViewById(R.id.exclamation);

        if(HotelActivity.outdatedWarningShown){
            showWarningBlink();
        } else {
            hideWarningBlink();
        }

        //Progress bar to be implemented as global loader for the fragment
        progressBar = (ProgressBar) returnView.findViewById(R.id.progress_bar);
        progressWrapper = (RelativeLayout) returnView.findViewById(R.id.progress_wrapper);

        //Prevent any touch event to get to the layouts if there is a overlay up (i.e.: touch event)
        progressWrapper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // progressWrapper only receives touches while it is visible; hideProgressOverlay
                // sets it to GONE.
                return true;
            }
        });

        return returnView;
    }

    @Override
    public void openNextScreen() {
        // Ignored while a bridge operation holds the overlay.
        if(loading){
            return;
        }

        // With the popup open, the first call only closes it, and the next call leaves the screen.
        if(popupShown) {
            hidePopup(popupLayout);
        } else {
            LmfBridgeManager.getInstance().refreshSchedulesCache(false);

            skipRefresh = true;

            Bundle bundle = new Bundle();
            // getActiveProfile() is used without a null check, so an active profile must be set
            // before this screen is left.
            bundle.putString("profile_id", LmfSDK.getInstance().getActiveProfile().getId());

            MoodSwitcherFragment moodSwitcherFragment = new MoodSwitcherFragment();
            moodSwitcherFragment.setArguments(bundle);

            ((HotelActivity)this.getActivity()).showFragment(moodSwitcherFragment);
        }
    }

    //Create the screen view and assign its keyboard callback to the hotel activity
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Save the view got from the on createView call, it will serve as the parent view which
        //will contain all the child layouts needed for the pop up
        rootLayout = (RelativeLayout)view;

        ((HotelActivity)getActivity()).drawerLayout.closeDrawer(3);
    }

    //This method gets called by the listened created for the tab strip
    //We wanna change the color of the tab, starting by we wanna remove the selected
    //Tab color from the previous selected tab and add to a new one
    void updateTabColors(int newOffset){

        //Get the child layout from the tab and iterate though them
        for(int cnt = 0; cnt < ((ViewGroup)tabStrip.getChildAt(0)).getChildCount(); cnt++) {
            //Assign the already casted text view
            TextView currentTab = (TextView) ((ViewGroup) tabStrip.getChildAt(0)).getChildAt(cnt);

            //Change text color
            if(cnt == newOffset){
                // Assumes the strip's first child holds one TextView per tab. The tab at newOffset
                // turns white and the rest turn grey; an offset outside 0–6 leaves all of them
                // grey.
                currentTab.setTextColor(Color.WHITE);
            } else {
                currentTab.setTextColor(Color.GRAY);
            }
        }
    }

    //Display schedule pop up with the mood grid and the timer picker
    //As well as the buttons for cancel and done
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showSchedulePopup(final int position, final MoodItem moodItem, final ArrayList<MoodItem> siblings) {
        //We don't wanna show a new popup until is not visible anymore
        if(this.popupShown){
            // While a popup is shown this does nothing, so a second popup is not opened over an
            // open one. position -1 means a new schedule; any other value edits moodItem, whose
            // posX and posY are its start and end as fractional hours.
            return;
        }

        //Inflate the popup layout and retrieve its main root layout
        LayoutInflater inflater = (LayoutInflater) rootLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the XML root's layout parameters are dropped. MATCH_PARENT
        // parameters are set just below, before the popup is added to rootLayout.
        popupLayout = (RelativeLayout)inflater.inflate(R.layout.schedule_popup_layout, null, false);

        // The days row and its label are hidden, and every save path stores "1111111".
        // bindDayFlags still fills dayBinaryValues, which the overnight helpers read for the early
        // part's days.
        popupLayout.findViewById(R.id.days_layout).setVisibility(View.GONE);
        popupLayout.findViewById(R.id.textView21).setVisibility(View.GONE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        popupLayout.setLayoutParams(params);

        //By default we want this view to be invisible
        popupLayout.setVisibility(View.INVISIBLE);

        // For an edit, startHour and endHour are the whole hours of posX and posY, so 7.5 gives 7.
        // The minutes are filled further down from the fractional part. A new schedule starts as
        // the whole day, 00:00 to 23:59.
        if(moodItem != null) {
            //Here we pick the start time, coming from the event bar 'posX'
            //Is the hour when the event starts
            startHour = (int) moodItem.posX;
            endHour = (int) moodItem.posY;
        } else {
            startHour = 0;
            startMinute = 0;

            endHour = 23;
            endMinute = 59;
        }

        // Any position of 0 or more is titled as an edit.
        if(position > -1){
            //Picking the popup text view ref
            TextView popupText = (TextView)popupLayout.findViewById(R.id.popup_title);
            //Change placeholder text
            popupText.setText("Edit your schedule");
        } else {
            //Picking the popup text view ref
            TextView popupText = (TextView)popupLayout.findViewById(R.id.popup_title);
            //Change placeholder text
            popupText.setText("Customize your schedule");
        }

        final ViewPager groupPager = (ViewPager) popupLayout.findViewById(R.id.groupPager);
        // 19.2% of the screen height: 1920 px gives 368 after the cast drops the fraction of
        // 368.64.
        groupPager.getLayoutParams().height = (int) (HotelActivity.screenHeight * 0.192f);

        // No "Off" tile: grid positions are the mood indices this screen saves and preselects.
        final MoodGridPagerAdapter moodAdapter = new MoodGridPagerAdapter(getActivity(), LmfConfigManager.getInstance().getMoods(), false) {
            //Called when a mood gets selected on the grid
            @Override
            public void onMoodSelected(ConfigMood mood, int id) {
                // In edit mode the chosen mood is applied to the event at once as a preview.
                // restoreMood on cancel or save puts back the mood saved when the popup opened.
                if(moodItem != null) {
                    //Change the mood assigned to this event
                    moodItem.setMood(id);
                }

                // The create paths read selectedMoodIndex; the edit paths read moodItem.moodIndex
                // instead.
                selectedMoodIndex = id;
            }
        };

        groupPager.setAdapter(moodAdapter);

        //Adding touch listener to this view so any event will get intercepted here and not above
        popupLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                }

                return true;
            }
        });

        //Get the cancel button along with the delete button to trigger their respective actions
        //which will close the screen and restore the original schedule level, no changes will be made to it
        //Delete button will remove a schedule

        //Show a blinking arrow when the user cannot see all the parts on the schedule popup without scrolling
        MyScrollView popupScroll = (MyScrollView)popupLayout.findViewById(R.id.scrollView);
        final ImageView arrowView = (ImageView)popupLayout.findViewById(R.id.down_arrow);
        popupScroll.setDownArrow(arrowView);
        // measure(0, 0) uses an unspecified MeasureSpec, so getMeasuredHeight gives the natural
        // content height, unconstrained by the screen. The same applies to the two measures below.
        popupScroll.measure(0, 0);

        final int totalHeight = HotelActivity.screenHeight;
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        // actionBarHeight stays 0 when the theme does not define actionBarSize.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        LinearLayout btnMeasure = (LinearLayout)popupLayout.findViewById(R.id.linearLayout4);
        btnMeasure.measure(0, 0);

        int extraHeight = ((RelativeLayout.LayoutParams)popupScroll.getLayoutParams()).topMargin +
                          ((RelativeLayout.LayoutParams)popupLayout.findViewById(R.id.popup_title).getLayoutParams()).topMargin +
                          ((RelativeLayout.LayoutParams)popupLayout.findViewById(R.id.imageView9).getLayoutParams()).topMargin;

        // This is the height left for the scrolling part. Example: a 1920 px screen, a 168 px
        // action bar, a 150 px button row and 60 px of top margins leave 1542 px. The down arrow
        // appears only when time_layout's natural height exceeds that.
        final int availableHeight = totalHeight - actionBarHeight - btnMeasure.getMeasuredHeight() - extraHeight;

        LinearLayout newMeasure = (LinearLayout)popupLayout.findViewById(R.id.time_layout);
        newMeasure.measure(0, 0);
        if(availableHeight < newMeasure.getMeasuredHeight()) {
            arrowView.setVisibility(View.VISIBLE);

            // The arrow slides down by availableHeight − 20 px over one second, and setFillAfter
            // holds it there. onAnimationEnd then pins it with setY and replaces the slide with an
            // endless pulse.
            TranslateAnimation translateAnimation = new TranslateAnimation( 0, 0, 0, availableHeight - 20);
            translateAnimation.setDuration(1000);
            translateAnimation.setFillAfter(true);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    arrowView.setX(0);
                    arrowView.setY(availableHeight - 20);

                    // Pulses between 40% and full opacity, one second each way, reversing forever
                    // after a 20 ms offset. showWarningBlink uses the same values.
                    AlphaAnimation alphaAnim = new AlphaAnimation(0.40f, 1.0f);
                    alphaAnim.setDuration(1000);
                    alphaAnim.setStartOffset(20);
                    alphaAnim.setRepeatMode(Animation.REVERSE);
                    alphaAnim.setRepeatCount(Animation.INFINITE);

                    arrowView.startAnimation(alphaAnim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            arrowView.startAnimation(translateAnimation);
        }

        cancelButton = popupLayout.findViewById(R.id.cancel_button);

        //Here we apply a blur to a bitmap so it can be used in the background over
        Bitmap cancelBackGroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cancel_bg);
        // The background is decoded and blurred again every time a popup opens.
        cancelBackGroundBitmap = BitmapBlurHelper.blur(cancelBackGroundBitmap, 10);
        cancelButton.setBackground(new BitmapDrawable(getResources(),cancelBackGroundBitmap));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(moodItem != null) {
                    // Any exception from restoreMood is ignored, so cancel always reaches
                    // hidePopup.
                    try {
                        //If we back out of the mood switcher we need to restore the color again
                        //If previous click was updating this mood index
                        moodItem.restoreMood();
                    } catch (Exception e) {

                    }
                }

                hidePopup(popupLayout);
            }
        });

        final Button deleteButton = (Button)popupLayout.findViewById(R.id.delete_button);

        // The delete button is shown only when editing; position -1 hides it.
        if(position != -1) {
            Bitmap deleteBackGroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.delete_bg);
            deleteBackGroundBitmap = BitmapBlurHelper.blur(deleteBackGroundBitmap, 10);

            //Assign background bitmap to the drawable object
            Drawable deleteBackground =  new BitmapDrawable(getResources(),deleteBackGroundBitmap);
            deleteButton.setBackground(deleteBackground);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both siblings and moodItem must be non-null; otherwise the click is ignored
                    // and no dialog appears.
                    if(siblings == null || moodItem == null) {
                        return;
                    }

                    new AlertDialog.Builder(ScheduleManagerFragment3.this.getActivity())
                            .setMessage("Performing this action will delete any schedules that already exist in this period of time. Are you sure?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showProgressOverlay();

                                    // The refresh, reload and delete run in that order on a new
                                    // thread, while the UI thread hides the popup without waiting
                                    // for them.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ScheduleManagerFragment3.this.getActivity() != null) {
                                                ScheduleManagerFragment3.this.getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressDialog = ProgressDialog.show(ScheduleManagerFragment3.this.getActivity(), "", "Retrieving latest schedules configuration");
                                                    }
                                                });
                                            }

                                            //Retrieve new schedules from bridge
                                            LmfBridgeManager.getInstance().refreshSchedulesCache(true);

                                            //Retrieve the list of schedulers from the bridge manager
                                            ArrayList<ProfileScheduler> freshlyRetrieved = LmfBridgeManager.getInstance().getAllSchedules();
                                            // The local list is replaced with the bridge's list
                                            // before deleteSchedule removes the event's scheduler
                                            // from it.
                                            LmfSchedulerManager.getInstance().setSchedulers(freshlyRetrieved);


                                            if (ScheduleManagerFragment3.this.getActivity() != null) {
                                                ScheduleManagerFragment3.this.getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The show and the dismiss are both posted from this
                                                        // thread in that order, so the dismiss runs after
                                                        // the dialog was shown. Both go through the shared
                                                        // progressDialog field.
                                                        progressDialog.dismiss();
                                                    }
                                                });
                                            }

                                            deleteSchedule(moodItem.scheduler);
                                        }
                                    }).start();

                                    hidePopup(popupLayout);
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            });
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        //Same photo editing task but without color just to have a blurred image as background
        Button doneButton = (Button)popupLayout.findViewById(R.id.save_button);

        //Here, same process with bitmap object
        Bitmap saveBackGroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.save_bg);
        saveBackGroundBitmap = BitmapBlurHelper.blur(saveBackGroundBitmap, 10);

        //Assign background bitmap to the drawable object
        Drawable savePressed =  new BitmapDrawable(getResources(),saveBackGroundBitmap);
        doneButton.setBackground(savePressed);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save work runs on a new thread. It refreshes and reloads the bridge schedules
                // first, then validates and saves against that fresh list.
                new Thread(new Runnable() {
                    @Override
                    public void run()
                    {
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog = ProgressDialog.show(getActivity(), "", "Retrieving latest schedules configuration");
                                }
                            });
                        }

                        //Retrieve new schedules from bridge
                        LmfBridgeManager.getInstance().refreshSchedulesCache(true);

                        //Retrieve the list of schedulers from the bridge manager
                        ArrayList<ProfileScheduler> freshlyRetrieved = LmfBridgeManager.getInstance().getAllSchedules();
                        LmfSchedulerManager.getInstance().setSchedulers(freshlyRetrieved);


                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                }
                            });
                        }

                        // A range counts as passing midnight when the start is later than the end
                        // or equal to it, unless it ends at 00:00, which the single-range path
                        // saves as ending at 23:59. A zero-length range such as 08:15–08:15 therefore
                        // becomes 08:15–23:59 plus 00:00–08:15. Example: 22:00–06:30 becomes a
                        // late part from 22:00 to "23:59" and an early part from 00:00 to "6:30".
                        if ((startHour > endHour || (startHour == endHour && startMinute >= endMinute)) && !(endHour == 0 && endMinute == 0)) {
                            //The schedule passes midnight, so it gets split in two: one from the start time
                            //until the end of the day and one from the start of the day until the end time
                            final ProfileRoom room = LmfRoomManager.getInstance().getSingleProfileRoom();

                            if (moodItem != null) {
                                ProfileScheduler oldScheduler = ProfileScheduler.CopyProfileScheduler(moodItem.scheduler);
                                final ProfileScheduler lateScheduler = ProfileScheduler.CopyProfileScheduler(moodItem.scheduler);

                                String moodTitle = moodItem.moodIndex >= 0 && moodItem.moodIndex < LmfConfigManager.getInstance().getMoods().size() ? LmfConfigManager.getInstance().getMoods().get(moodItem.moodIndex).getTitle() : oldScheduler.getChange_to();
                                lateScheduler.setChange_to(moodTitle);
                                String lateStartTime = ConvertData.makeExactDate(startMinute, startHour);
                                // End times are plain "H:mm" strings without zero padding, so 6:05
                                // gives "6:5". Start times go through makeExactDate, which takes
                                // the minute first and the hour second. buildDaySchedules reads
                                // both forms back.
                                String lateEndTime = String.valueOf(23).concat(":").concat(String.valueOf(59));

                                lateScheduler.setStart_time(lateStartTime);
                                lateScheduler.setEnd_time(lateEndTime);
                                lateScheduler.setRecurringDaysBinary("1111111");
                                lateScheduler.setRecurringDays("1111111");

                                // The early part is built from scratch. It is used only for the
                                // overlap check and the overlap dialog, because
                                // createScheduleWithDays and updateScheduleWithDays build their
                                // own early part.
                                ProfileScheduler earlyScheduler = new ProfileScheduler();
                                earlyScheduler.setChange_to(moodTitle);
                                String earlyStartTime = ConvertData.makeExactDate(0, 0);

                                if (endHour == 0 && endMinute == 0) {
                                    endHour = 23;
                                    endMinute = 59;
                                }

                                String earlyEndTime = String.valueOf(endHour).concat(":").concat(String.valueOf(endMinute));

                                earlyScheduler.setStart_time(earlyStartTime);
                                earlyScheduler.setEnd_time(earlyEndTime);
                                earlyScheduler.setRoom(room.getRoomIdentifier());
                                earlyScheduler.setIsTimer(false);
                                earlyScheduler.setIsEnabled(true);
                                earlyScheduler.setRecurringDaysBinary("1111111");
                                earlyScheduler.setRecurringDays("1111111");

                                // As in the single-range path, the stored schedule is passed to
                                // validateExistingSchedule and removed from the local list only
                                // after validation.

                                // This runs after moodTitle has been read from moodItem.moodIndex,
                                // so the chosen mood is already captured when the preview is
                                // undone.
                                moodItem.restoreMood();

                                //Validate that neither part overlaps any other schedule
                                ArrayList<ProfileScheduler> earlyOverlaps = LmfSchedulerManager.getInstance().validateExistingSchedule(earlyScheduler, oldScheduler);
                                ArrayList<ProfileScheduler> lateOverlaps = LmfSchedulerManager.getInstance().validateExistingSchedule(lateScheduler, oldScheduler);

                                // Saving goes ahead directly only when both parts return null. If
                                // either part has overlaps, both lists go to the double-overlap
                                // dialog, and one of them may be null there.
                                if (lateOverlaps == null && earlyOverlaps == null) {
                                    showProgressOverlay();

                                    LmfSchedulerManager.getInstance().removeScheduler(oldScheduler);

                                    if (popupShown) {
                                        hidePopup(popupLayout);
                                    }

                                    // Mood titles are compared case-insensitively. With the same
                                    // mood, the stored schedule is updated in place. With a
                                    // different mood, the stored one is first deleted from the
                                    // bridge, and the late part is created as new once that
                                    // succeeds.
                                    if (lateScheduler.getChange_to().equalsIgnoreCase(oldScheduler.getChange_to())) {
                                        updateScheduleWithDays(lateScheduler, room);
                                    } else {
                                        deleteScheduleFromBridge(oldScheduler, false, new ScheduleCreationListener() {
                                            @Override
                                            public void onCreated() {

                                            }

                                            @Override
                                            public void onSuccess() {
                                                // tcpIndex is reset to -1 before creating, as every
                                                // path in this class does after deleting the stored
                                                // schedule.
                                                lateScheduler.tcpIndex = -1;
                                                createScheduleWithDays(lateScheduler, room);
                                            }

                                            @Override
                                            public void onError(int errorCode, String errorMessage) {

                                                // By this point deleteScheduleFromBridge has already
                                                // removed the stored schedule from the local list,
                                                // so the reload shows the list as it now stands.
                                                if (ScheduleManagerFragment3.this.getActivity() != null) {
                                                    ScheduleManagerFragment3.this.getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            hideProgressOverlay();
                                                            refreshSchedules(true);

                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Toast.makeText(getActivity(), "Schedules update failed!", Toast.LENGTH_SHORT).show();
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            }

                                            @Override
                                            public void onStateUpdate() {

                                            }
                                        });
                                    }
                                } else {
                                    // The late part goes first and the early part second.
                                    // oldScheduler is passed so the dialog can delete it if the
                                    // mood changed.
                                    showDoubleOverlapDialog(lateOverlaps, lateScheduler, room, earlyOverlaps, earlyScheduler, oldScheduler);
                                }
                            } else {
                                ProfileScheduler lateScheduler = new ProfileScheduler();
                                // A new overnight schedule takes its mood from selectedMoodIndex.
                                // The mood pager's first layout sets that index to 0, and
                                // onMoodSelected overwrites it.
                                String moodTitle = LmfConfigManager.getInstance().getMoods().get(selectedMoodIndex).getTitle();
                                lateScheduler.setChange_to(moodTitle);
                                String lateStartTime = ConvertData.makeExactDate(startMinute, startHour);
                                String lateEndTime = String.valueOf(23).concat(":").concat(String.valueOf(59));

                                lateScheduler.setStart_time(lateStartTime);
                                lateScheduler.setEnd_time(lateEndTime);
                                lateScheduler.setRoom(room.getRoomIdentifier());
                                lateScheduler.setIsTimer(false);
                                lateScheduler.setIsEnabled(true);
                                lateScheduler.setRecurringDaysBinary("1111111");
                                lateScheduler.setRecurringDays("1111111");

                                ProfileScheduler earlyScheduler = new ProfileScheduler();
                                earlyScheduler.setChange_to(moodTitle);
                                String earlyStartTime = ConvertData.makeExactDate(0, 0);

                                if (endHour == 0 && endMinute == 0) {
                                    endHour = 23;
                                    endMinute = 59;
                                }

                                String earlyEndTime = String.valueOf(endHour).concat(":").concat(String.valueOf(endMinute));

                                earlyScheduler.setStart_time(earlyStartTime);
                                earlyScheduler.setEnd_time(earlyEndTime);
                                earlyScheduler.setRoom(room.getRoomIdentifier());
                                earlyScheduler.setIsTimer(false);
                                earlyScheduler.setIsEnabled(true);
                                earlyScheduler.setRecurringDaysBinary("1111111");
                                earlyScheduler.setRecurringDays("1111111");

                                //Validate that neither part overlaps any other schedule
                                ArrayList<ProfileScheduler> earlyOverlaps = LmfSchedulerManager.getInstance().validateUpdateSchedule(earlyScheduler);
                                ArrayList<ProfileScheduler> lateOverlaps = LmfSchedulerManager.getInstance().validateUpdateSchedule(lateScheduler);

                                if (lateOverlaps == null && earlyOverlaps == null) {
                                    showProgressOverlay();

                                    if (popupShown) {
                                        hidePopup(popupLayout);
                                    }

                                    // Only the late part is created here. createScheduleWithDays
                                    // creates the early part once the bridge confirms this one.
                                    createScheduleWithDays(lateScheduler, room);
                                } else {
                                    showDoubleOverlapDialog(lateOverlaps, lateScheduler, room, earlyOverlaps, earlyScheduler, null);
                                }
                            }

                            if (moodItem != null) {
                                moodItem.restoreMood();
                            }

                            // Returns here so the single-range path below does not save the range
                            // a second time.
                            return;
                        }

                        //Get the room to send the bridge the update
                        ProfileRoom room = LmfRoomManager.getInstance().getSingleProfileRoom();

                        if(moodItem != null) {
                            ProfileScheduler oldScheduler = ProfileScheduler.CopyProfileScheduler(moodItem.scheduler);

                            // testScheduler carries the stored name, identifier and tcpIndex, so
                            // an unchanged mood is sent as an update under that identity.
                            final ProfileScheduler testScheduler = new ProfileScheduler();
                            testScheduler.setNameAndIdentifier(moodItem.scheduler.getNameAndIdentifier());
                            testScheduler.setIsEnabled(true);
                            testScheduler.setIsTimer(false);

                            ConfigMood theMood = moodItem.moodIndex >= 0 && moodItem.moodIndex < LmfConfigManager.getInstance().getMoods().size() ? LmfConfigManager.getInstance().getMoods().get(moodItem.moodIndex) : null;
                            testScheduler.setChange_to(theMood != null ? theMood.getTitle() : oldScheduler.getChange_to());
                            String startTime = ConvertData.makeExactDate(startMinute, startHour);

                            if (endHour == 0 && endMinute == 0) {
                                endHour = 23;
                                endMinute = 59;
                            }

                            String endTime = String.valueOf(endHour).concat(":").concat(String.valueOf(endMinute));

                            testScheduler.setStart_time(startTime);
                            testScheduler.setEnd_time(endTime);

                            //Save the changed schedule on all days
                            testScheduler.setRecurringDaysBinary("1111111");
                            testScheduler.setRecurringDays("1111111");

                            testScheduler.tcpIndex = moodItem.scheduler.tcpIndex;

                            //Restore the previous mood before validating
                            moodItem.restoreMood();

                            //Validate that the schedule does not overlap any other schedule
                            //And is checked on all tags so none would overlap
                            final ArrayList<ProfileScheduler> favoriteArray = LmfSchedulerManager.getInstance().validateExistingSchedule(testScheduler, oldScheduler);

                            // A non-null list means overlaps, and the dialog decides what happens
                            // next. On this path the stored schedule is not removed from the local
                            // list before the dialog.
                            if (favoriteArray != null) {

                                showOverlapDialog(favoriteArray, room, testScheduler, oldScheduler);
                            } else {
                                showProgressOverlay();

                                if (popupShown) {
                                    hidePopup(popupLayout);
                                }

                                // Removed locally only after validation passed, since
                                // validateExistingSchedule was given oldScheduler separately.
                                LmfSchedulerManager.getInstance().removeScheduler(oldScheduler);

                                if (testScheduler.getChange_to().equalsIgnoreCase(oldScheduler.getChange_to())) {
                                    updateSchedule(testScheduler, room);
                                } else {
                                    deleteScheduleFromBridge(oldScheduler, false, new ScheduleCreationListener() {
                                        @Override
                                        public void onCreated() {

                                        }

                                        @Override
                                        public void onSuccess() {
                                            testScheduler.tcpIndex = -1;
                                            createSchedule(testScheduler, room);
                                        }

                                        @Override
                                        public void onError(int errorCode, String errorMessage) {

                                            if (ScheduleManagerFragment3.this.getActivity() != null) {
                                                ScheduleManagerFragment3.this.getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        hideProgressOverlay();
                                                        refreshSchedules(true);

                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(getActivity(), "Schedules update failed!", Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onStateUpdate() {

                                        }
                                    });
                                }
                            }
                        } else {
                            final ProfileScheduler scheduler3 = new ProfileScheduler();
                            ConfigMood theMood = LmfConfigManager.getInstance().getMoods().get(selectedMoodIndex);
                            scheduler3.setChange_to(theMood.getTitle());
                            String startTime = ConvertData.makeExactDate(startMinute, startHour);

                            if (endHour == 0 && endMinute == 0) {
                                endHour = 23;
                                endMinute = 59;
                            }

                            String endTime = String.valueOf(endHour).concat(":").concat(String.valueOf(endMinute));

                            scheduler3.setStart_time(startTime);
                            scheduler3.setEnd_time(endTime);
                            scheduler3.setRoom(room.getRoomIdentifier());
                            scheduler3.setIsTimer(false);
                            scheduler3.setIsEnabled(true);

                            //Save the new schedule on all days
                            scheduler3.setRecurringDaysBinary("1111111");
                            scheduler3.setRecurringDays("1111111");

                            //Validate that the schedule does not overlap any other schedule
                            //And is checked on all tags so none would overlap
                            final ArrayList<ProfileScheduler> favoriteArray = LmfSchedulerManager.getInstance().validateUpdateSchedule(scheduler3);

                            if (favoriteArray != null) {

                                showOverlapDialog(favoriteArray, room, scheduler3, null);
                            } else {
                                showProgressOverlay();

                                if (popupShown) {
                                    hidePopup(popupLayout);
                                }

                                createSchedule(scheduler3, room);
                            }
                        }
                    }
                }).start();
            }
        });

        //Now we set the start and end time text viewa as well as the start and end text views
        //The text views next to blue dot
        startTimeValue = (TextView)popupLayout.findViewById(R.id.start_time);
        endTimeValue = (TextView)popupLayout.findViewById(R.id.end_time);

        TextView timeStartView = (TextView)popupLayout.findViewById(R.id.start_time);
        startTimeLabel = (TextView)popupLayout.findViewById(R.id.start_time_text);

        TextView timeEndView = (TextView)popupLayout.findViewById(R.id.end_time);
        endTimeLabel = (TextView)popupLayout.findViewById(R.id.end_time_text);

        //We set the time picker
        timePicker = (TimePicker)popupLayout.findViewById(R.id.time_picker);

        //By default we wanna display selected recurring days of clicked schedule or current day
        String selectedDays = "0000000";

        // selectedDays is Monday first and Sunday last, the order bindDayFlags uses, while
        // calendar pages run Sunday first. So page 0 (Sunday) sets the last character and page 1
        // (Monday) sets the first. An edited schedule replaces this value with its own
        // recurring-day string further down.
        switch (calendarPager.getCurrentItem()){
            case 0:
                selectedDays = "0000001";
                groupPager.setCurrentItem(0);
                break;
            case 1:
                selectedDays = "1000000";
                groupPager.setCurrentItem(1);
                break;
            case 2:
                selectedDays = "0100000";
                groupPager.setCurrentItem(2);
                break;
            case 3:
                selectedDays = "0010000";
                groupPager.setCurrentItem(3);
                break;
            case 4:
                selectedDays = "0001000";
                groupPager.setCurrentItem(4);
                break;
            case 5:
                selectedDays = "0000100";
                groupPager.setCurrentItem(5);
                break;
            case 6:
                selectedDays = "0000010";
                groupPager.setCurrentItem(6);
                break;
        }

        if(moodItem != null) {
            //Here we set the start time, coming from the event bar 'posX'
            //Is the hour when the event starts
            int displayStartHour = (int) moodItem.posX;
            String mView = " PM";
            float floatValue = (moodItem.posX - displayStartHour);

            /**********************************************************
             * Start Hour Calculation
             **********************************************************/
            if (displayStartHour < 12) {
                mView = " AM";
                floatValue = moodItem.posX - (int)moodItem.posX;
            } else if (displayStartHour == 12) {

            } else {
                displayStartHour = displayStartHour - 12;
                floatValue = (moodItem.posX - displayStartHour) - 12;
            }

            String hoursLiteral = String.valueOf(displayStartHour).concat(":");
            String apendLiteral = displayStartHour < 10 ? "0".concat(String.valueOf(displayStartHour)).concat(":") : hoursLiteral;

            // This overwrites startMinute with the event's own minute, so together with startHour
            // set earlier the save uses the displayed start. Rounding turns 0.98333 × 60 = 58.9998
            // into 59, where a cast alone would give 58.
            startMinute = (int) Math.round((floatValue * 60f));
            String minutesLiteral = String.valueOf(startMinute).concat(mView);
            String finalLiteral = startMinute < 10 ? "0".concat(String.valueOf(startMinute)).concat(mView) : minutesLiteral;

            //Here we set the text value of the start time next to the dot
            startTimeValue.setText(apendLiteral.concat(finalLiteral));

            //Here we set the end time, coming from the event bar 'posY'
            //Get the hour when the event ends
            int displayEndHour = (int) moodItem.posY;
            mView = " PM";
            floatValue = (moodItem.posY - displayEndHour);

            /**********************************************************
             *End Hour Calculation
             **********************************************************/
            if (displayEndHour < 12) {
                mView = " AM";
                floatValue = (moodItem.posY - displayEndHour);
            } else if (displayEndHour == 12) {

            } else {
                displayEndHour = displayEndHour - 12;
                floatValue = (moodItem.posY - displayEndHour) - 12;
            }

            hoursLiteral = String.valueOf(displayEndHour).concat(":");
            apendLiteral = displayEndHour < 10 ? "0".concat(String.valueOf(displayEndHour)).concat(":") : hoursLiteral;

            // Same rounding for the end: posY 23.9833 gives hour 11 with " PM" and endMinute 59,
            // shown as "11:59 PM".
            endMinute = (int) Math.round((floatValue * 60f));
            minutesLiteral = String.valueOf(endMinute).concat(mView);
            finalLiteral = endMinute < 10 ? "0".concat(String.valueOf(endMinute)).concat(mView) : minutesLiteral;

            //Here we set the text value of the end time next to the dot
            endTimeValue.setText(apendLiteral.concat(finalLiteral));

            //Use the recurring days of the selected schedule
            selectedDays = moodItem.scheduler.getRecurringDaysBinary();
        }

        //Add start text a on click listener to be able to display time picker
        timeStartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only one picker side is open at a time. Closing the other side first also writes
                // that side's current picker value into its text and fields.
                if (endPickerOpen) {
                    closeEndPicker();
                }

                if (!startPickerOpen) {

                    //Revert time picker to previous state
                    startTimeLabel.setTextColor(getResources().getColor(R.color.before_text));
                    startTimeValue.setTextColor(getResources().getColor(R.color.before_text));

                    //Update flag accordingly
                    startPickerOpen = true;
                    //Set the time picker as visible
                    timePicker.setVisibility(View.VISIBLE);

                    CommonUtils.expandView(getActivity(), timePicker);

                    //Retrieved current value
                    String startText = startTimeValue.getText().toString();

                    // The pattern matches the "hh:mm AM" text the update methods write. If parsing
                    // fails, date stays at the current time and the picker opens at the current
                    // time.
                    SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
                    Date date = new Date();
                    try {
                        date = sdf.parse(startText);
                    } catch (ParseException e) {

                    }

                    //Calenda retrieved from time parsed
                    Calendar timeCalendar = Calendar.getInstance();
                    timeCalendar.setTime(date);

                    // HOUR_OF_DAY turns the 12-hour text back into 0–23, so "02:15 PM" opens the
                    // picker at 14:15.
                    timePicker.setCurrentHour(timeCalendar.get(Calendar.HOUR_OF_DAY));
                    timePicker.setCurrentMinute(timeCalendar.get((Calendar.MINUTE)));
                } else {
                    closeStartPicker();
                }
            }
        });

        //Add end text a on click listener to be able to display time picker
        timeEndView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (startPickerOpen) {
                    closeStartPicker();
                }

                if (!endPickerOpen) {
                    //Revert time picker to previous state
                    endTimeLabel.setTextColor(getResources().getColor(R.color.before_text));
                    endTimeValue.setTextColor(getResources().getColor(R.color.before_text));

                    //Update flag accordingly
                    endPickerOpen = true;
                    //Set the time picker as visible
                    timePicker.setVisibility(View.VISIBLE);

                    CommonUtils.expandView(getActivity(), timePicker);

                    //Retrieved current value
                    String endText = endTimeValue.getText().toString();

                    SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
                    Date date = new Date();
                    try {
                        date = sdf.parse(endText);
                    } catch (ParseException e) {

                    }

                    //Calenda retrieved from time parsed
                    Calendar timeCalendar = Calendar.getInstance();
                    timeCalendar.setTime(date);

                    timePicker.setCurrentHour(timeCalendar.get(Calendar.HOUR_OF_DAY));
                    timePicker.setCurrentMinute(timeCalendar.get((Calendar.MINUTE)));
                } else {
                    closeEndPicker();
                }
            }
        });

        //Set a listener when time picker gets changed
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

                // Changes go only to the side whose picker is open. With both sides closed, as
                // during hidePopup's reset, nothing is written.
                if(startPickerOpen) {
                    //Upadte start time when time picker gets changed
                    updateStartTimeFromPicker();
                } else if(endPickerOpen) {
                    //Upadte end time when time picker gets changed
                    updateEndTimeFromPicker();
                }
            }
        });

        bindDayFlags(popupLayout, selectedDays);

        //Here we add all the previously created views to the root view previously created
        //the root view which is relative layout
        rootLayout.addView(popupLayout);

        //When the layout which contains the mood widget
        //We wanna set perform the property settings to the grid so it can scroll to the current selected mood
        groupPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // position serves as the mood index here, and a new schedule (-1) starts at 0.
                // selectedMoodIndex is set before the upper clamp, so an index of 12 or more is
                // kept there while the grid shows the last mood, 11.
                int pos = position;

                if(position < 0){
                    pos = 0;
                }

                selectedMoodIndex = pos;

                if(pos >= 12){
                    pos = 11;
                }

                try {
                    moodAdapter.updateSelection(pos);
                    // pos / 4 gives the grid page: 6 gives page 1 and 11 gives page 2.
                    groupPager.setCurrentItem(pos / 4);
                } catch (IndexOutOfBoundsException exception){
                    // If the adapter rejects the index, the last mood, on page 2, is selected
                    // instead.
                    moodAdapter.updateSelection(11);
                    groupPager.setCurrentItem(2);
                }

                //Since these are the tasks and settings that we wanna have to be performed
                //AFTER children view have been loaded into the root we wanna remove
                //The listener added to avoid multiple calls
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    // The listener is removed after the first layout, so the selection is applied
                    // once. removeOnGlobalLayoutListener only exists from JELLY_BEAN on, which is
                    // why the older call is kept for earlier releases.
                    groupPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    groupPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        if(moodItem != null) {
            // The current mood is saved before the popup shows, so restoreMood on cancel undoes
            // any preview from onMoodSelected.
            moodItem.saveCurrentMood();
        }

        //Call show pop up
        showPopup(popupLayout);
    }

    /**
     * Works through favoriteArray one entry at a time and moves to the next entry only from the
     * bridge callback of the current one. An entry that checkIntervals reports as fully covered
     * (null result) is deleted; otherwise it is saved with its trimmed times. Failures are ignored
     * and the walk continues. After the last entry, or at once for a null or empty list,
     * newSchedule is created. Example: two overlaps give delete-or-trim of entry 0, then of entry
     * 1, then the create.
     */
    private void resolveOverlaps(final ArrayList<ProfileScheduler> favoriteArray, final ProfileScheduler newSchedule, final ProfileRoom room, final int index, final ScheduleCreationListener callback) {
        if(favoriteArray == null || index >= favoriteArray.size()){
            // With no callback, the final create hides the overlay and reloads the timelines
            // itself (forDrag true). With a callback, that work is left to the caller's chain.
            createScheduleAndNotify(newSchedule, room, callback == null, new ScheduleCreationListener() {
                @Override
                public void onCreated() {

                }

                @Override
                public void onSuccess() {
                    if(callback != null){
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if(callback != null){
                        callback.onError(errorCode, errorMessage);
                    }
                }

                @Override
                public void onStateUpdate() {

                }
            });
        } else  {
            final int nextIndex = index + 1;

            ProfileScheduler tempOldScheduler = favoriteArray.get(index);
            ProfileScheduler newTempSchedule = ConvertData.checkIntervals(tempOldScheduler,newSchedule);

            //If the overlapping schedule is completely covered by the new schedule, remove it
            if (newTempSchedule == null) {
                deleteScheduleFromBridge(tempOldScheduler, false, new ScheduleCreationListener() {
                    @Override
                    public void onCreated() {

                    }

                    @Override
                    public void onSuccess() {
                        resolveOverlaps(favoriteArray, newSchedule, room, nextIndex, callback);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        resolveOverlaps(favoriteArray, newSchedule, room, nextIndex, callback);
                    }

                    @Override
                    public void onStateUpdate() {

                    }
                });
            } else {
                //The overlapping schedule keeps part of its interval, update it
                ProfileScheduler tempNewSchedule = new ProfileScheduler();
                // The binary day string is passed to both setters, as everywhere else in this
                // class.
                tempNewSchedule.setRecurringDaysBinary(tempOldScheduler.getRecurringDaysBinary());
                tempNewSchedule.setRecurringDays(tempOldScheduler.getRecurringDaysBinary());
                tempNewSchedule.setRoom(room.getRoomIdentifier());
                tempNewSchedule.setIsTimer(false);
                tempNewSchedule.setIsEnabled(true);
                tempNewSchedule.setChange_to(tempOldScheduler.getChange_to());
                tempNewSchedule.setStart_time(newTempSchedule.getStart_time());
                tempNewSchedule.setEnd_time(newTempSchedule.getEnd_time());
                // The trimmed entry keeps the old name, identifier and tcpIndex, the same fields
                // the single-range edit path copies for an in-place update. Its mood and days come
                // from the old entry, and its room comes from the room passed in.
                tempNewSchedule.setNameAndIdentifier(tempOldScheduler.getNameAndIdentifier());
                tempNewSchedule.tcpIndex = tempOldScheduler.tcpIndex;

                //Update the trimmed schedule on the bridge
                saveScheduleFromBridge(tempNewSchedule, room, false, new ScheduleCreationListener() {
                    @Override
                    public void onCreated() {

                    }

                    @Override
                    public void onSuccess() {
                        resolveOverlaps(favoriteArray, newSchedule, room, nextIndex, callback);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        resolveOverlaps(favoriteArray, newSchedule, room, nextIndex, callback);
                    }

                    @Override
                    public void onStateUpdate() {

                    }
                });
            }
        }
    }

    /**
     * On OK, the new schedule is taken out of the local list. If the mood changed, the stored
     * schedule is deleted first. resolveOverlaps then trims or deletes each overlap before
     * creating the new schedule. CANCEL leaves the popup open with its values and only reloads the
     * timelines.
     */
    private synchronized void showOverlapDialog(final ArrayList<ProfileScheduler> favoriteArray, final ProfileRoom room, final ProfileScheduler testScheduler, final ProfileScheduler oldScheduler) {
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(getActivity())
                            .setMessage("The new schedule overlaps with another. Click OK to adjust/delete the previous one or CANCEL to discard changes.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    showProgressOverlay();

                                    dialog.dismiss();

                                    if (popupShown) {
                                        hidePopup(popupLayout);
                                    }

                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LmfSchedulerManager.getInstance().removeScheduler(testScheduler);

                                            // A null oldScheduler means a new schedule, so there
                                            // is nothing to delete before resolving.
                                            if (oldScheduler == null || testScheduler.getChange_to().equalsIgnoreCase(oldScheduler.getChange_to())) {
                                                resolveOverlaps(favoriteArray, testScheduler, room, 0, null);
                                            } else {
                                                deleteScheduleFromBridge(oldScheduler, false, new ScheduleCreationListener() {
                                                    @Override
                                                    public void onCreated() {

                                                    }

                                                    @Override
                                                    public void onSuccess() {
                                                        testScheduler.tcpIndex = -1;
                                                        resolveOverlaps(favoriteArray, testScheduler, room, 0, null);
                                                    }

                                                    @Override
                                                    public void onError(int errorCode, String errorMessage) {

                                                        if (ScheduleManagerFragment3.this.getActivity() != null) {
                                                            ScheduleManagerFragment3.this.getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    hideProgressOverlay();
                                                                    refreshSchedules(true);
                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            Toast.makeText(getActivity(), "Schedules update failed!", Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        }
                                                    }

                                                    @Override
                                                    public void onStateUpdate() {

                                                    }
                                                });
                                            }
                                        }
                                    }).start();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    refreshSchedules(true);
                                }
                            })
                            .show();
                }
            });
        }
    }

    /**
     * Handles an overnight save whose late part, early part, or both overlap stored schedules.
     * favoriteArray and testScheduler belong to the late part; favoriteArray2 and testScheduler2
     * belong to the early part. The late part's overlaps are resolved first and it is created with
     * a callback. The early part starts from that callback on success and on error alike. It gets
     * a null callback, so its own creation hides the overlay and reloads the timelines.
     */
    private void showDoubleOverlapDialog(final ArrayList<ProfileScheduler> favoriteArray, final ProfileScheduler testScheduler, final ProfileRoom room, final ArrayList<ProfileScheduler> favoriteArray2, final ProfileScheduler testScheduler2, final ProfileScheduler oldScheduler) {
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(getActivity())
                            .setMessage("The new schedule overlaps with another. Click OK to adjust/delete the previous one or CANCEL to discard changes.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    showProgressOverlay();

                                    dialog.dismiss();

                                    if (popupShown) {
                                        hidePopup(popupLayout);
                                    }

                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LmfSchedulerManager.getInstance().removeScheduler(testScheduler);
                                            LmfSchedulerManager.getInstance().removeScheduler(testScheduler2);

                                            // Both parts share one mood title, so checking the
                                            // late part is enough. A null oldScheduler means a new
                                            // schedule, with nothing to delete first.
                                            if (oldScheduler == null || testScheduler.getChange_to().equalsIgnoreCase(oldScheduler.getChange_to())) {
                                                resolveOverlaps(favoriteArray, testScheduler, room, 0, new ScheduleCreationListener() {
                                                    @Override
                                                    public void onCreated() {

                                                    }

                                                    @Override
                                                    public void onSuccess() {
                                                        // The early part starts whether the late part
                                                        // succeeded or failed.
                                                        resolveOverlaps(favoriteArray2, testScheduler2, room, 0, null);
                                                    }

                                                    @Override
                                                    public void onError(int errorCode, String errorMessage) {
                                                        resolveOverlaps(favoriteArray2, testScheduler2, room, 0, null);
                                                    }

                                                    @Override
                                                    public void onStateUpdate() {

                                                    }
                                                });
                                            } else {
                                                deleteScheduleFromBridge(oldScheduler, false, new ScheduleCreationListener() {
                                                    @Override
                                                    public void onCreated() {

                                                    }

                                                    @Override
                                                    public void onSuccess() {
                                                        testScheduler.tcpIndex = -1;
                                                        resolveOverlaps(favoriteArray, testScheduler, room, 0, new ScheduleCreationListener() {
                                                            @Override
                                                            public void onCreated() {

                                                            }

                                                            @Override
                                                            public void onSuccess() {
                                                                resolveOverlaps(favoriteArray2, testScheduler2, room, 0, null);
                                                            }

                                                            @Override
                                                            public void onError(int errorCode, String errorMessage) {
                                                                resolveOverlaps(favoriteArray2, testScheduler2, room, 0, null);
                                                            }

                                                            @Override
                                                            public void onStateUpdate() {

                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onError(int errorCode, String errorMessage) {
                                                        if (ScheduleManagerFragment3.this.getActivity() != null) {
                                                            ScheduleManagerFragment3.this.getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    hideProgressOverlay();
                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            Toast.makeText(getActivity(), "Schedules update failed!", Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        }
                                                    }

                                                    @Override
                                                    public void onStateUpdate() {

                                                    }
                                                });
                                            }
                                        }
                                    }).start();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    refreshSchedules(true);
                                }
                            })
                            .show();
                }
            });
        }
    }

    /**
     * Creates one schedule on the bridge. With appContext null it returns without any callback, so
     * an overlay shown by the caller stays up. On failure, the schedule is taken out of the local
     * list and the timelines are reloaded.
     */
    private void createSchedule(final ProfileScheduler scheduler3, final ProfileRoom room) {
        if(appContext == null){
            //The creation of schedules won't be possible if there is no context available
            return;
        }

        // Create calls pass the current Calendar's toString as the fourth argument, and update
        // calls pass "updating"; both go through createScheduler.
        LmfBridgeManager.getInstance().createScheduler(scheduler3, room, appContext, Calendar.getInstance().toString(), true, new ScheduleCreationListener() {
            @Override
            public void onCreated() {

            }

            @Override
            public void onSuccess() {
                if (ScheduleManagerFragment3.this.getActivity() != null) {
                    ScheduleManagerFragment3.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            calendarPager.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressOverlay();

                                    refreshSchedules(false);
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (ScheduleManagerFragment3.this.getActivity() != null) {
                    ScheduleManagerFragment3.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressOverlay();

                            LmfSchedulerManager.getInstance().removeScheduler(scheduler3);

                            refreshSchedules(true);

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), "Schedule update failed!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void onStateUpdate() {

            }
        });
    }

    //Function used to bind the top view actions such as clicking the day of the week desired to affect the schedule manipulation
    private void bindDayFlags(RelativeLayout newPopup, String selectedTags){
        TextView tagView = (TextView)newPopup.findViewById(R.id.su_textView);
        TextView monView = (TextView)newPopup.findViewById(R.id.mo_textView);
        TextView tueView = (TextView)newPopup.findViewById(R.id.tu_textView);
        TextView wedView = (TextView)newPopup.findViewById(R.id.we_textView);
        TextView thuView = (TextView)newPopup.findViewById(R.id.th_textView);
        TextView friView = (TextView)newPopup.findViewById(R.id.fr_textView);
        TextView satView = (TextView)newPopup.findViewById(R.id.sa_textView);

        // Monday first, Sunday last: index i of selectedTags, dayChecked and dayBinaryValues all
        // refer to dayViews[i]. This differs from the Sunday-first pager pages and dayLabels.
        final TextView[] dayViews = new TextView[]{monView, tueView, wedView, thuView, friView, satView, tagView};
        final boolean[] dayChecked;

        // Strings shorter than seven are padded on the right, so "101" becomes "1010000" (Monday
        // and Wednesday). selectedTags must not exceed seven characters, because each character
        // indexes dayViews directly.
        if(selectedTags.length() < dayViews.length) {
            String st = "";

            for(int i = 0; i < dayViews.length - selectedTags.length(); i++){
                st = st.concat("0");
            }

            //Pad the missing days with zeros
            selectedTags = selectedTags.concat(st);
        }

        //Get and save user selected days
        dayBinaryValues = new String[dayViews.length];
        // The array receives copies of the *Checked field values. Toggling a day changes only this
        // array and dayBinaryValues, never the fields.
        dayChecked = new boolean[]{mondayChecked, tuesdayChecked, wednesdayChecked, thursdayChecked, fridayChecked, saturdayChecked, sundayChecked};

        //Don't do anything with this part if we get null value
        if(selectedTags != null && !selectedTags.isEmpty()) {
            // Only the character '1' marks a day as on; any other character turns it off.
            for (int cnt = 0; cnt < selectedTags.length(); cnt++) {
                dayBinaryValues[cnt] = String.valueOf(selectedTags.charAt(cnt));

                if(String.valueOf(dayBinaryValues[cnt]).equalsIgnoreCase("1")){
                    dayChecked[cnt] = true;
                    dayViews[cnt].setTextColor(getResources().getColor(R.color.white_text));
                    dayViews[cnt].setPaintFlags(dayViews[cnt].getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                } else {
                    dayChecked[cnt] = false;
                    dayViews[cnt].setTextColor(getResources().getColor(R.color.after_text));
                    dayViews[cnt].setPaintFlags(dayViews[cnt].getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                }
            }
        }

        for(int cnt = 0; cnt < dayViews.length; cnt++){
            final int index = cnt;

            //Add on click listener to each day of the week to modify schedule
            dayViews[cnt].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click flips one day and mirrors it into dayBinaryValues as "1" or "0",
                    // which the overnight helpers read later.
                    if(!dayChecked[index]){
                        //In this part we wanna check the day and add the the selected day when saving
                        dayChecked[index] = true;

                        dayViews[index].setTextColor(getResources().getColor(R.color.white_text));
                        dayViews[index].setPaintFlags(dayViews[index].getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                        dayBinaryValues[index] = "1";
                    } else {
                        //In this part we don't wanna have those days
                        dayChecked[index] = false;

                        dayViews[index].setTextColor(getResources().getColor(R.color.after_text));
                        dayViews[index].setPaintFlags(dayViews[index].getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);

                        dayBinaryValues[index] = "0";
                    }
                }
            });
        }
    }

    //Show popup from the bottom to the top
    public void showPopup(View popup) {
        // popupShown is set before the 500 ms slide-in starts, so showSchedulePopup refuses a
        // second popup from this moment on.
        popupShown = true;

        TranslateAnimation slideAnimation = new TranslateAnimation(0, 0, HotelActivity.screenHeight, 0);
        slideAnimation.setDuration(500);
        slideAnimation.setFillAfter(true);
        popup.startAnimation(slideAnimation);
    }

    //Hide popup from the top to the bottom, while clearing and setting the appropriately to the initial state
    public void hidePopup(final View popup) {
        // Does nothing when no popup is shown, so the several places that may close the popup can
        // all call this.
        if(!popupShown){
            return;
        }

        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Both picker flags are cleared before the picker is zeroed below. The
                    // time-changed listener only writes to the side whose flag is set, so this
                    // reset does not overwrite the start or end fields.
                    popupShown = false;
                    endPickerOpen = false;
                    startPickerOpen = false;

                    // Only the start time is reset here. The end fields keep their values until
                    // the next showSchedulePopup sets them.
                    startHour = 0;
                    startMinute = 0;
                    timePicker.setCurrentMinute(0);
                    timePicker.setCurrentHour(0);

                    // Slides up and off the top, the reverse of showPopup's entry from the bottom.
                    // The view leaves rootLayout only when this 500 ms animation ends.
                    TranslateAnimation slideAnimation = new TranslateAnimation(0, 0, 0, -HotelActivity.screenHeight);
                    slideAnimation.setDuration(500);
                    slideAnimation.setFillAfter(true);
                    slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            rootLayout.removeView(popup);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    popup.startAnimation(slideAnimation);
                }
            });
        }
    }

    //After recalculating recurring days, we wanna pass these schedules to an array containing a different
    //List of schedules that belong to one and only day of the week whether on the recurring days value
    //It's set to true
    private void buildDaySchedules(){
        //We retrieve all schedules from the schedule manager singletone object
        ArrayList<ProfileScheduler> entries = new ArrayList<>(LmfSchedulerManager.getInstance().getSchedulers());
        //Iterate though the list
        for (ProfileScheduler scheduler: entries) {

            //Get the days list properties
            ArrayList<String> recurringDays = scheduler.getRecurringDays();
            //If not null and size > 0
            if(recurringDays == null || !( recurringDays.size() > 0)) {
                continue;
            }

            //In case the change to property is not set let's assign unknown value by default
            if(scheduler.getChange_to() == null || scheduler.getChange_to().isEmpty()){
                scheduler.setChange_to("Unknown");
            }

            //Retrieve scheduler's start time
            String dateString = scheduler.getStart_time();
            // Start times are read with this pattern. A time part of 07:45 gives startPos 7 +
            // 45/60 = 7.75. If parsing fails, date stays at the current time and the event is
            // placed at the current hour.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd/HH:mm");
            Date date = new Date();
            try {
                date = sdf.parse(dateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            //Instantiate a calendar class and set it to the time retrieved from the scheduler
            Calendar timeCalendar = Calendar.getInstance();
            timeCalendar.setTime(date);

            //Retrieve hour from on the format needed, we start by the hour which will serve as the
            //Float value position on the event
            float minute = timeCalendar.get(Calendar.MINUTE);
            // At this point minute holds the start minute, and it is reused for the end below.
            float startPos = timeCalendar.get(Calendar.HOUR_OF_DAY);
            startPos += minute / 60f;

            //Retrieve time value from end time
            String timeStr = scheduler.getEnd_time();
            String[] parts;
            float endPos;

            try {
                //Now using our regex dedicate to split the dates, we apply it to part of our main String
                //In order to make it work we need to make sure it's in the right format
                parts = timeStr.split(":");

                //Getting the parts lengths, we expect it to be of length 2 split by ":" simbol
                //Without a minute part, the start minute is kept
                int hour = Integer.valueOf(parts[0]);
                // Example: a start of 07:45 with end "9" gives endPos 9 + 45/60 = 9.75. End "6:5"
                // gives 6 + 5/60 ≈ 6.083.
                if (parts.length > 1) {
                    minute = Integer.valueOf(parts[1]);
                }

                endPos = hour + (minute / 60f);
            } catch (Exception e){
                //If we have a problem with the end time retrieved we need to handle it
                //The event lasts one hour by default
                e.printStackTrace();

                // A null end time also lands here, since split is called inside the try.
                endPos = startPos + 1;
            }

            ConfigMood newMood;
            int index;

            // The comparison ignores case, so the "Unknown" set above and any stored "unknown"
            // both get index 77.
            if(scheduler.getChange_to().equalsIgnoreCase("unknown")){
                index = 77;
            } else {
                newMood = LmfConfigManager.getInstance().getMoodByName(scheduler.getChange_to().toLowerCase());
                index = LmfConfigManager.getInstance().getMoods().indexOf(newMood);
            }

            //Iterate through our recurring days list, we assign current scheduler to the given day(s)
            //We go adding them one by one, and when a new day needs to be trigger, we add one slot on the list for the
            //Mood item day
            for(String day : recurringDays){
                //Very important to check if the day exist so we can add the schedler value on the timeline
                if(!schedulesByDay.containsKey(day)){
                    // Keys are the recurring-day strings exactly as stored. createDayView and
                    // updateDayViews only read "su" through "sa", and HashMap keys are
                    // case-sensitive, so any other spelling reaches no page.
                    schedulesByDay.put(day, new ArrayList<MoodItem>());
                }

                // Each day gets its own MoodItem, and all of them share the same scheduler object.
                MoodItem event = new MoodItem(startPos, endPos, index, scheduler);
                schedulesByDay.get(day).add(event);
            }
        }
    }

    //Close start picker, set proper text colors
    private void closeStartPicker(){
        // Closing writes the picker's current value back, so even an untouched picker sets
        // startHour and startMinute from what it shows.
        startPickerOpen = false;
        startTimeValue.setTextColor(getResources().getColor(R.color.after_text));
        startTimeLabel.setTextColor(getResources().getColor(R.color.after_text));
        CommonUtils.collapseView(getActivity(), timePicker);
        updateStartTimeFromPicker();
    }

    //Update start time from the picker on the text view
    private void updateStartTimeFromPicker(){
        // startHour keeps the 24-hour value; only the text uses 12-hour form. Examples: 0:05 shows
        // "00:05 AM", 12:30 shows "12:30 PM" and 15:05 shows "03:05 PM".
        startHour = timePicker.getCurrentHour();

        int hourFactor = timePicker.getCurrentHour();

        String mView = " AM";

        //Handle the case when the time is in 12 hour format
        if(hourFactor < 12){
            mView = " AM";
        } else if(hourFactor == 12){
            mView = " PM";
        } else {
            mView = " PM";
            hourFactor = hourFactor - 12;
        }

        String hoursLiteral = String.valueOf(hourFactor).concat(":");
        String apendLiteral = hourFactor < 10 ? "0".concat(String.valueOf(hourFactor)).concat(":") : hoursLiteral;

        startMinute = timePicker.getCurrentMinute();
        String minutesLiteral = String.valueOf(startMinute).concat(mView);
        String finalLiteral = startMinute < 10 ? "0".concat(String.valueOf(startMinute)).concat(mView) : minutesLiteral;

        startTimeValue.setText(apendLiteral.concat(finalLiteral));
    }

    //Close end picker, set proper text color
    private void closeEndPicker(){
        // Same commit-on-close as closeStartPicker, for the end fields.
        endPickerOpen = false;
        CommonUtils.collapseView(getActivity(), timePicker);
        endTimeLabel.setTextColor(getResources().getColor(R.color.after_text));
        endTimeValue.setTextColor(getResources().getColor(R.color.after_text));
        updateEndTimeFromPicker();
    }

    //Update end time from the picker on the text view
    private void updateEndTimeFromPicker(){
        endHour = timePicker.getCurrentHour();

        int hourFactor = timePicker.getCurrentHour();
        String mView = " AM";

        if (hourFactor < 12) {
            mView = " AM";
        } else if (hourFactor == 12) {
            mView = " PM";
        } else {
            mView = " PM";
            hourFactor = hourFactor - 12;
        }

        String hoursLiteral = String.valueOf(hourFactor).concat(":");
        String apendLiteral = hourFactor < 10 ? "0".concat(String.valueOf(hourFactor)).concat(":") : hoursLiteral;

        endMinute = timePicker.getCurrentMinute();
        String minutesLiteral = String.valueOf(endMinute).concat(mView);
        String finalLiteral = endMinute < 10 ? "0".concat(String.valueOf(endMinute)).concat(mView) : minutesLiteral;

        endTimeValue.setText(apendLiteral.concat(finalLiteral));
    }

    //Due to constant changes in the schedules value
    //We want to rebuild the hash map of the different
    //Seven day schedule values on the array so the day time line
    //Views get the right list of Mood Items to build the slots with
    //The order of execution must be maintained so we get items in the right order
    public void refreshSchedules(boolean refreshSource){
        // Both branches rebuild from LmfSchedulerManager's current list; true does not reload from
        // the bridge. true moves the rebuild to a background thread behind a "Refreshing" dialog.
        // false runs on the calling thread and updates views, so callers post it to the UI thread.
        if(!refreshSource) {
            // buildDaySchedules only appends to the map, so it must be cleared first or every
            // schedule would appear twice.
            schedulesByDay.clear();

            buildDaySchedules();
            pagerAdapter.updateDayViews();
        } else {
            // ProgressDialog.show needs the UI thread, so the true branch must also be entered
            // from it.
            progressDialog = ProgressDialog.show(getActivity(), "", "Refreshing");

            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    schedulesByDay.clear();

                    buildDaySchedules();

                    if (ScheduleManagerFragment3.this.getActivity() != null) {
                        ScheduleManagerFragment3.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pagerAdapter.updateDayViews();

                                // The dialog stays up for 1.5 s after the timelines are updated,
                                // then it is dismissed.
                                calendarPager.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                    }
                                }, 1500);
                            }
                        });
                    }

                }
            }).start();

        }
    }

    //Show warning blink under black warning
    public void showWarningBlink(){
        // Returns without effect until onCreateView has found warningText.
        if(warningText == null){
            return;
        }

        warningText.setVisibility(View.VISIBLE);

        AlphaAnimation alphaAnim = new AlphaAnimation(0.40f, 1.0f);
        alphaAnim.setDuration(1000);
        alphaAnim.setStartOffset(20);
        alphaAnim.setRepeatMode(Animation.REVERSE);
        alphaAnim.setRepeatCount(Animation.INFINITE);
        warningText.startAnimation(alphaAnim);
    }

    //Hide warning blink under black warning
    public void hideWarningBlink(){
        if(warningText == null){
            return;
        }

        // The pulse repeats forever, so it is cancelled before the view is hidden.
        if(warningText.getAnimation() != null){
            warningText.getAnimation().cancel();
        }

        warningText.setVisibility(View.INVISIBLE);
    }

    //This method deletes a schedule from the local list of schedules as well as from the schedule bridge
    public synchronized void deleteSchedule(ProfileScheduler schedule){
        // The schedule is removed locally before the bridge is asked. On success the timelines are
        // rebuilt from the local list; on failure they are reloaded and a toast is shown.
        LmfSchedulerManager.getInstance().removeScheduler(schedule);

        LmfBridgeManager.getInstance().removeSchedulerFromBridge(schedule, new ScheduleCreationListener() {
            @Override
            public void onCreated() {

            }

            @Override
            public void onSuccess() {
                calendarPager.post(new Runnable() {
                    @Override
                    public void run() {
                        calendarPager.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressOverlay();

                                refreshSchedules(false);
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                calendarPager.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressOverlay();

                        refreshSchedules(true);

                        if (ScheduleManagerFragment3.this.getActivity() != null) {
                            ScheduleManagerFragment3.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), "Deleting schedule failed!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onStateUpdate() {

            }
        });
    }

    //This method updates a schedule and also has to update the schedule on the bridge
    public synchronized void updateSchedule(final ProfileScheduler scheduler3, final ProfileRoom room){
        // Sends the changed schedule through createScheduler with "updating". On failure, the
        // schedule is removed from the local list and the timelines are reloaded.
        if(appContext == null){
            //The update of schedules won't be possible if there is no context available
            return;
        }

        //In order to update the schedule we call the same schedule creation method which is handle
        //By the bridge and store the schedule
        LmfBridgeManager.getInstance().createScheduler(scheduler3, room, appContext, "updating", true, new ScheduleCreationListener() {
            @Override
            public void onCreated() {

            }

            @Override
            public void onSuccess() {
                calendarPager.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressOverlay();

                        refreshSchedules(false);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if(ScheduleManagerFragment3.this.getActivity() != null) {
                    ScheduleManagerFragment3.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressOverlay();

                            LmfSchedulerManager.getInstance().removeScheduler(scheduler3);

                            refreshSchedules(true);

                            Toast.makeText(getActivity(), "Schedule update failed!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onStateUpdate() {

            }
        });
    }

    /**
     * Second step of an overnight edit that keeps its mood. The late part passed in is sent as an
     * update, and the early part is built and created only after that update succeeds. The early
     * part is not taken from the caller. It is rebuilt here from endHour, endMinute,
     * selectedMoodIndex and dayBinaryValues as they stand when the first call succeeds, not as
     * they stood when Save was pressed.
     */
    public synchronized void updateScheduleWithDays(final ProfileScheduler scheduler3, final ProfileRoom room){
        if(appContext == null){
            //The update of schedules won't be possible if there is no context available
            return;
        }

        //In order to update the schedule we call the same schedule creation method which is handle
        //By the bridge and store the schedule
        LmfBridgeManager.getInstance().createScheduler(scheduler3, room, appContext, "updating", true, new ScheduleCreationListener() {
            @Override
            public void onCreated() {

            }

            @Override
            public void onSuccess() {
                // Posting to calendarPager moves the continuation onto the UI thread, whatever
                // thread reports the success.
                calendarPager.post(new Runnable() {
                    @Override
                    public void run() {
                        //Remaining days on the week for the next schedule
                        String[] daysBits = {"0","0","0","0","0","0","0"};

                        //We go by every known day on the list of days of the week and
                        //Match and remaining days next to the one updated by the last schedule
                        for(int cnt = 0; cnt < dayBinaryValues.length; cnt++){
                            // Shifts every selected day one place later for the part after
                            // midnight. dayBinaryValues is Monday first, so indices 0–5 move to
                            // 1–6 and Sunday, at index 6, wraps to Monday at index 0. Example:
                            // "0000100" (Friday) becomes "0000010" (Saturday), and "0000001"
                            // (Sunday) becomes "1000000" (Monday).
                            if(dayBinaryValues[cnt].equalsIgnoreCase("1") && (cnt + 1) <= dayBinaryValues.length - 1){
                                daysBits[cnt + 1] = dayBinaryValues[cnt];
                            } else {
                                if(dayBinaryValues[cnt].equalsIgnoreCase("1")) {
                                    daysBits[0] = dayBinaryValues[cnt];
                                }
                            }
                        }

                        String knownDays = "";

                        for(int cnt = 0; cnt < daysBits.length; cnt++){
                            knownDays = knownDays.concat(daysBits[cnt]);
                        }

                        ProfileRoom room = LmfRoomManager.getInstance().getSingleProfileRoom();
                        // This local shadows the parameter of the same name, so from here on
                        // scheduler3 is the early part. The error handler inside removes this
                        // early part from the local list, not the late part passed in.
                        final ProfileScheduler scheduler3 = new ProfileScheduler();
                        ConfigMood theMood = LmfConfigManager.getInstance().getMoods().get(selectedMoodIndex);
                        scheduler3.setChange_to(theMood.getTitle());
                        String startTime = ConvertData.makeExactDate(0, 0);

                        // An end on the hour is stored one minute earlier: 06:00 becomes "5:59"
                        // and 14:00 becomes "13:59". The adjusted values are written back into
                        // endHour and endMinute, so later reads of those fields see them.
                        if(endMinute == 0){
                            endHour = endHour - 1;
                            endMinute = 59;
                        }

                        String endTime = String.valueOf(endHour).concat(":").concat(String.valueOf(endMinute));

                        scheduler3.setStart_time(startTime);
                        scheduler3.setEnd_time(endTime);
                        scheduler3.setRoom(room.getRoomIdentifier());
                        scheduler3.setIsTimer(false);
                        scheduler3.setIsEnabled(true);

                        //Schedule the remaining part on the following days
                        scheduler3.setRecurringDaysBinary(knownDays);
                        scheduler3.setRecurringDays(knownDays);

                        if(appContext == null){
                            //The creation of schedules won't be possible if there is no context available
                            return;
                        }

                        //In order to create the schedule we need to make a call to the bridge
                        LmfBridgeManager.getInstance().createScheduler(scheduler3, room, appContext, Calendar.getInstance().toString(), true, new ScheduleCreationListener() {
                            @Override
                            public void onCreated() {

                            }

                            @Override
                            public void onSuccess() {
                                calendarPager.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgressOverlay();

                                        refreshSchedules(false);
                                    }
                                });
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                if(ScheduleManagerFragment3.this.getActivity() != null) {
                                    ScheduleManagerFragment3.this.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideProgressOverlay();

                                            LmfSchedulerManager.getInstance().removeScheduler(scheduler3);

                                            refreshSchedules(true);

                                            Toast.makeText(getActivity(), "Schedule update failed!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onStateUpdate() {

                            }
                        });
                    }
                });
            }

            // If the first call fails, the late part is taken out of the local list and the early
            // part is never built. No reload of the timelines runs on this path.
            @Override
            public void onError(int errorCode, String errorMessage) {
                if(ScheduleManagerFragment3.this.getActivity() != null) {
                    ScheduleManagerFragment3.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressOverlay();

                            LmfSchedulerManager.getInstance().removeScheduler(scheduler3);

                            Toast.makeText(getActivity(), "Schedule update failed!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onStateUpdate() {

            }
        });
    }

    //This method create a schedule and also has to create the schedule on the bridge
    public synchronized void createScheduleWithDays(final ProfileScheduler scheduler3, final ProfileRoom room){
        // Same two-step sequence as updateScheduleWithDays, but the late part is created rather
        // than updated. This is the path for overnight schedules that are new or whose mood
        // changed after the stored one was deleted.
        final String lateDays = scheduler3.getRecurringDaysBinary();
        if(appContext == null){
            //The update of schedules won't be possible if there is no context available
            return;
        }

        //In order to update the schedule we call the same schedule creation method which is handle
        //By the bridge and store the schedule
        LmfBridgeManager.getInstance().createScheduler(scheduler3, room, appContext, Calendar.getInstance().toString(), true, new ScheduleCreationListener() {
            @Override
            public void onCreated() {

            }

            @Override
            public void onSuccess() {
                calendarPager.post(new Runnable() {
                    @Override
                    public void run() {
                        //Remaining days on the week for the next schedule
                        String[] daysBits = {"0","0","0","0","0","0","0"};

                        //We go by every known day on the list of days of the week and
                        //Match and remaining days next to the one updated by the last schedule
                        for(int cnt = 0; cnt < lateDays.length(); cnt++){
                            // Same one-day shift as in updateScheduleWithDays, applied to the late
                            // part's days: each day moves to the next index, and Sunday, the last
                            // index, wraps to Monday at index 0.
                            String lateBit = String.valueOf(lateDays.charAt(cnt));
                            if(lateBit.equalsIgnoreCase("1") && (cnt + 1) <= daysBits.length - 1){
                                daysBits[cnt + 1] = lateBit;
                            } else {
                                if(lateBit.equalsIgnoreCase("1")) {
                                    daysBits[0] = lateBit;
                                }
                            }
                        }

                        String knownDays = "";

                        for(int cnt = 0; cnt < daysBits.length; cnt++){
                            knownDays = knownDays.concat(daysBits[cnt]);
                        }

                        ProfileRoom room = LmfRoomManager.getInstance().getSingleProfileRoom();
                        // Shadows the parameter as in updateScheduleWithDays; from here on
                        // scheduler3 is the early part.
                        final ProfileScheduler scheduler3 = new ProfileScheduler();
                        ConfigMood theMood = LmfConfigManager.getInstance().getMoods().get(selectedMoodIndex);
                        scheduler3.setChange_to(theMood.getTitle());
                        String startTime = ConvertData.makeExactDate(0, 0);

                        // Same on-the-hour adjustment as the update variant, also written back
                        // into the fields.
                        if(endMinute == 0){
                            endHour = endHour - 1;
                            endMinute = 59;
                        }

                        String endTime = String.valueOf(endHour).concat(":").concat(String.valueOf(endMinute));

                        scheduler3.setStart_time(startTime);
                        scheduler3.setEnd_time(endTime);
                        scheduler3.setRoom(room.getRoomIdentifier());
                        scheduler3.setIsTimer(false);
                        scheduler3.setIsEnabled(true);

                        //Schedule the remaining part on the following days
                        scheduler3.setRecurringDaysBinary(knownDays);
                        scheduler3.setRecurringDays(knownDays);

                        if(appContext == null){
                            //The creation of schedules won't be possible if there is no context available
                            return;
                        }

                        //In order to create the schedule we need to make a call to the bridge
                        LmfBridgeManager.getInstance().createScheduler(scheduler3, room, appContext, Calendar.getInstance().toString(), true, new ScheduleCreationListener() {
                            @Override
                            public void onCreated() {

                            }

                            @Override
                            public void onSuccess() {
                                calendarPager.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgressOverlay();

                                        refreshSchedules(false);
                                    }
                                });
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                if(ScheduleManagerFragment3.this.getActivity() != null) {
                                    ScheduleManagerFragment3.this.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideProgressOverlay();

                                            LmfSchedulerManager.getInstance().removeScheduler(scheduler3);

                                            refreshSchedules(true);

                                            Toast.makeText(getActivity(), "Schedule update failed!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onStateUpdate() {

                            }
                        });
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if(ScheduleManagerFragment3.this.getActivity() != null) {
                    ScheduleManagerFragment3.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressOverlay();

                            LmfSchedulerManager.getInstance().removeScheduler(scheduler3);

                            Toast.makeText(getActivity(), "Schedule update failed!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onStateUpdate() {

            }
        });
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
        return "ScheduleManagerFragment";
    }

    //Page adapter used for the Pager View
    public class SchedulePagerAdapter extends android.support.v4.view.PagerAdapter {
        //Since the days size much won't change
        //We can, for the moment, control the found of the day
        //As the array containing the view size
        String[] dayLabels = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

        //Array that will store the view by date
        View[] dayViews;
        //Activity to the context view
        Context context;

        //Fragment which layout will have the pager
        ScheduleManagerFragment3 owner;

        //Constructor of the page adapter, here we need to pass the context
        //Which must comes from the fragment which is adding the pager layout
        //To its own layout
        public SchedulePagerAdapter(Context context, ScheduleManagerFragment3 owner) {
            // One cached view slot per label, seven in all, indexed Sunday first.
            this.context = context;
            dayViews = new View[dayLabels.length];
            this.owner = owner;
        }

        //We need to create our own instance method for each one of the pages that will be available in the view
        //Since for now we're hard coding the day property
        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // Returns the cached view for this position and builds it only on first use. The view
            // is added to the container only when it has no parent, so a view that is still
            // attached is not added twice. Its id is set to its position.
            View returnView;

            if(dayViews[position] == null) {
                //The day view won't change containt, we don't need to regenerate every time we call it
                returnView = createDayView(position);
            } else {
                returnView = dayViews[position];
            }

            //Cache the view for this position
            dayViews[position] = returnView;

            if(returnView.getParent() == null) {
                //In case there is no parent we directly add the view to the container view pager
                container.addView(returnView);
            }

            //Since all this elements here should be upadted over time
            //We will take the opportunity to change the id of the view
            returnView.setId(position);

            return returnView;
        }

        //Create the daily time line events view
        private View createDayView(int day){
            //According the day id, we choose what is the time line events associate the day
            ArrayList<MoodItem> mDay = null;

            // A day with no schedules gets null from the map and passes it on to the timeline.
            switch (day){
                case 0:
                    mDay = schedulesByDay.get("su");
                    break;
                case 1:
                    mDay = schedulesByDay.get("mo");
                    break;
                case 2:
                    mDay = schedulesByDay.get("tu");
                    break;
                case 3:
                    mDay = schedulesByDay.get("we");
                    break;
                case 4:
                    mDay = schedulesByDay.get("th");
                    break;
                case 5:
                    mDay = schedulesByDay.get("fr");
                    break;
                case 6:
                    mDay = schedulesByDay.get("sa");
                    break;
            }

            DayTimelineView2 dayView = new DayTimelineView2(context, day, owner, mDay);

            return dayView;
        }

        //We need to override this destroy method since when we don't need
        //Anymore a layout inside a page, we need to pass it to a new list of views
        //To be renedered, if not it will have exception as already having a parent getting added
        //To the same pager layout
        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            ((ViewPager)collection).removeView((View)view);
        }

        @Override
        public void startUpdate(ViewGroup arg0) {
            super.startUpdate(arg0);
        }

        //This method return the ammount of views, which is the ammount of views inside our day views array
        @Override
        public int getCount() {
            return dayViews.length;
        }

        //Here it's a comparison between
        //The layout of current position and the object passed to it
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // The object returned for each page is the view itself, so identity comparison matches
            // them.
            return arg0 == (View) arg1;
        }

        //This will set the title for the cell. In our case let's set day label
        //From our current day labels array
        @Override
        public CharSequence getPageTitle(int position) {
            // position must be 0–6; other values throw ArrayIndexOutOfBoundsException.
            return dayLabels[position];
        }

        //Notifies the day views that the schedules have been changed
        public void updateDayViews() {
            //According the day id, we choose what is the time line events associate the day
            ArrayList<MoodItem> mDay = null;

            // Only views already built get new slots; a page built later reads schedulesByDay when
            // it is created. mDay may be null for a day without schedules.
            for(int cnt = 0; cnt < dayLabels.length; cnt++) {
                //Based on the view pager position we get the list of schedules for the current day
                switch (cnt) {
                    case 0:
                        mDay = schedulesByDay.get("su");
                        break;
                    case 1:
                        mDay = schedulesByDay.get("mo");
                        break;
                    case 2:
                        mDay = schedulesByDay.get("tu");
                        break;
                    case 3:
                        mDay = schedulesByDay.get("we");
                        break;
                    case 4:
                        mDay = schedulesByDay.get("th");
                        break;
                    case 5:
                        mDay = schedulesByDay.get("fr");
                        break;
                    case 6:
                        mDay = schedulesByDay.get("sa");
                        break;
                }

                if (dayViews[cnt] != null) {
                    //Update the schedules day timeline
                    ((DayTimelineView2) dayViews[cnt]).setSlots(mDay);
                }
            }
        }

        //Item position is always unknown (-2) so the pages get refreshed
        @Override
        public int getItemPosition(Object object) {
            return -2;
        }
    }

    //Show progress bar on the view
    public void showProgressOverlay(){
        // May be called from background threads. loading, the views and the host notification
        // change only when the posted runnable runs, and not at all once the fragment has no
        // activity.
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressWrapper.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);

                    loading = true;

                    ((HotelActivity) getActivity()).lockDrawer();
                }
            });
        }
    }

    //Hide progress bar from the view
    public void hideProgressOverlay(){
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    progressWrapper.setVisibility(View.GONE);

                    loading = false;

                    ((HotelActivity) getActivity()).unlockDrawer();
                }
            });
        }
    }

    /**
     * Removes locally first. With forDrag true, this method hides the overlay and reloads the
     * timelines itself; with forDrag false, that is left to the callback. The callback is invoked
     * on success and on failure in both modes.
     */
    public synchronized void deleteScheduleFromBridge(ProfileScheduler schedule, final boolean forDrag, final ScheduleCreationListener callback){
        LmfSchedulerManager.getInstance().removeScheduler(schedule);

        LmfBridgeManager.getInstance().removeSchedulerFromBridge(schedule, new ScheduleCreationListener() {
            @Override
            public void onCreated() {

            }

            @Override
            public void onSuccess() {
                if(forDrag) {
                    calendarPager.post(new Runnable() {
                        @Override
                        public void run() {
                            calendarPager.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressOverlay();

                                    refreshSchedules(false);
                                }
                            });
                        }
                    });
                }

                if(callback != null){
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if(forDrag) {
                    calendarPager.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressOverlay();

                            refreshSchedules(true);

                            if (ScheduleManagerFragment3.this.getActivity() != null) {
                                ScheduleManagerFragment3.this.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), "Deleting schedule failed!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                }

                if(callback != null){
                    callback.onError(errorCode, errorMessage);
                }
            }

            @Override
            public void onStateUpdate() {

            }
        });
    }

    /**
     * Unlike the delete variant, a failure always removes the schedule from the local list and
     * shows a toast, even with forDrag false; the reload only happens with forDrag true. With
     * appContext null it returns without invoking the callback, so a resolveOverlaps walk stops
     * there.
     */
    public synchronized void saveScheduleFromBridge(final ProfileScheduler scheduler3, final ProfileRoom room, final boolean forDrag, final ScheduleCreationListener callback){
        if(appContext == null){
            //The update of schedules won't be possible if there is no context available
            return;
        }

        //In order to update the schedule we call the same schedule creation method which is handle
        //By the bridge and store the schedule
        LmfBridgeManager.getInstance().createScheduler(scheduler3, room, appContext, "updating", true, new ScheduleCreationListener() {
            @Override
            public void onCreated() {

            }

            @Override
            public void onSuccess() {
                if(forDrag) {
                    calendarPager.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressOverlay();

                            refreshSchedules(false);
                        }
                    });
                }

                if(callback != null){
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if(ScheduleManagerFragment3.this.getActivity() != null) {
                    ScheduleManagerFragment3.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(forDrag) {
                                hideProgressOverlay();

                                refreshSchedules(true);
                            }

                            LmfSchedulerManager.getInstance().removeScheduler(scheduler3);

                            Toast.makeText(getActivity(), "Schedule update failed!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                if(callback != null){
                    callback.onError(errorCode, errorMessage);
                }
            }

            @Override
            public void onStateUpdate() {

            }
        });
    }

    /**
     * Same forDrag split as the other bridge helpers. With forDrag false, a failure neither
     * removes the schedule locally nor shows a toast; it only reaches the callback.
     */
    private void createScheduleAndNotify(final ProfileScheduler scheduler3, final ProfileRoom room, final boolean forDrag, final ScheduleCreationListener callback) {
        if (appContext == null) {
            //The update of schedules won't be possible if there is no context available
            return;
        }

        //In order to update the schedule we call the same schedule creation method which is handle
        //By the bridge and store the schedule
        LmfBridgeManager.getInstance().createScheduler(scheduler3, room, appContext, Calendar.getInstance().toString(), true, new ScheduleCreationListener() {
            @Override
            public void onCreated() {

            }

            @Override
            public void onSuccess() {
                if (forDrag && ScheduleManagerFragment3.this.getActivity() != null) {
                    ScheduleManagerFragment3.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            calendarPager.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressOverlay();

                                    refreshSchedules(false);
                                }
                            });
                        }
                    });
                }

                if(callback != null){
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (forDrag && ScheduleManagerFragment3.this.getActivity() != null) {
                    ScheduleManagerFragment3.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressOverlay();

                            LmfSchedulerManager.getInstance().removeScheduler(scheduler3);

                            refreshSchedules(true);

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), "Schedule update failed!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }

                if(callback != null){
                    callback.onError(errorCode, errorMessage);
                }
            }

            @Override
            public void onStateUpdate() {

            }
        });
    }

    @Override
    public void onDestroy() {
        // Skipped when openNextScreen has already requested the cache refresh.
        if(!skipRefresh) {
            LmfBridgeManager.getInstance().refreshSchedulesCache(false);
        }
        super.onDestroy();
    }
}
