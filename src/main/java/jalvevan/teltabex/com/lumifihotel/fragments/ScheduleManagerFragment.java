/*
 * Shows recurring mood schedules as seven weekday pages and lets the user add, edit or delete them
 * through a popup that slides in over the screen. onCreate loads every scheduler from the bridge
 * manager into the scheduler manager. loadSchedulesByDay turns those schedulers into MoodItem
 * lists keyed by day, and the pager adapter hands each list to a ScheduleHoursLayout. The popup
 * keeps the user's choices in this fragment's fields (hours, minutes, dayFlags, selectedMood)
 * until Save turns them into one ProfileScheduler, or two when the span crosses midnight. Overlaps
 * with existing schedules are resolved on a worker thread after a confirm dialog, and successful
 * bridge writes lead to refreshSchedules, which stores the profile and rebuilds the day lists.
 */
package jalvevan.teltabex.com.lumifihotel.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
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

import app.logging.Log2;
import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.adapters.MoodGridPagerAdapter;
import jalvevan.teltabex.com.lumifihotel.model.MoodItem;
import jalvevan.teltabex.com.lumifihotel.tools.BitmapBlurHelper;
import jalvevan.teltabex.com.lumifihotel.tools.CommonUtils;
import jalvevan.teltabex.com.lumifihotel.view.MyScrollView;
import jalvevan.teltabex.com.lumifihotel.view.ScheduleHoursLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Its ScreenContract methods report a screen that is not full screen and keeps navigation visible,
 * and they route next-screen requests. The rest of its state lives in fields that the popup's
 * listeners and the save paths read and write in turn.
 */
public class ScheduleManagerFragment extends Fragment implements ScreenContract {

    private RelativeLayout actionBarLayout;
    PagerSlidingTabStrip tabStrip;
    RelativeLayout rootLayout;
    ViewPager calendarDaysPager;
    TextView addScheduleButton;
    ScheduleDayPagerAdapter dayAdapter;
    TextView exclamationView;
    /**
     * Times chosen in the popup, in 24-hour form: hours 0 to 23 from the TimePicker and minutes 0
     * to 59. Several save paths rewrite an end of 00:00 to 23:59 in these fields, so the fields
     * can then differ from what the end label shows.
     */
    int startHour;
    int startMinute;
    int endHour;
    int endMinute;
    /**
     * True from slideInPopup until slideOutPopup starts. While it is set, showSchedulePopup
     * returns early, and openNextScreen closes the popup instead of leaving the screen.
     */
    boolean popupVisible;
    /**
     * Tell which time field owns the shared TimePicker. At most one of them is set, because each
     * label's click handler closes the other picker before it opens its own.
     */
    boolean startPickerActive;
    boolean endPickerActive;
    /**
     * One picker serves both start and end. It is loaded from the label text when a side opens and
     * is written back to that side as it changes and when it closes.
     */
    TimePicker timePicker;
    TextView endTimeLabel;
    TextView endTimeValue;
    TextView startTimeLabel;
    TextView startTimeValue;
    /**
     * Index into LmfConfigManager's mood list that is used when a new schedule is saved. The mood
     * grid's selection callback sets it, and so does the popup's first layout pass.
     */
    int selectedMood;
    /**
     * These fields are read only as the starting values of bindDayLabels' local selection array,
     * and the day string then overwrites that array entry by entry.
     */
    private boolean daySelectedSu;
    private boolean daySelectedMo;
    private boolean daySelectedTu;
    private boolean daySelectedWe;
    private boolean daySelectedTh;
    private boolean daySelectedFr;
    private boolean daySelectedSa;
    /**
     * Seven "0" or "1" strings, with Monday at index 0 and Sunday at index 6. bindDayLabels builds
     * them and the day labels toggle them. Save joins them into the recurring-days string, so
     * "1000001" means Monday and Sunday.
     */
    String[] dayFlags;
    /**
     * Maps each recurring-day string of a ProfileScheduler to the MoodItems drawn on that day, and
     * refreshSchedules rebuilds it from the scheduler manager. The day pages look up only the keys
     * su, mo, tu, we, th, fr and sa.
     */
    HashMap<String, ArrayList<MoodItem>> schedulesByDay;
    View cancelButton;
    /**
     * The popup that is currently shown or sliding out. The cancel, delete and save handlers and
     * openNextScreen pass it to slideOutPopup.
     */
    RelativeLayout popupView;
    ProgressBar progressBar;
    RelativeLayout progressWrapper;
    /**
     * Set while an overlap-resolving worker thread runs. openNextScreen ignores requests while it
     * is true.
     */
    boolean busy;

    /**
     * Registers this fragment as the activity's current fragment. It then seeds the scheduler
     * manager with the schedules the bridge manager returns, which gives loadSchedulesByDay in
     * onCreateView its data. The cast requires the fragment to be attached to a HotelActivity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((HotelActivity) getActivity()).setCurrentFragment(this);
        schedulesByDay = new HashMap<>();
        ArrayList<ProfileScheduler> schedulerArrayList = LmfBridgeManager.getInstance().getAllSchedules();
        LmfSchedulerManager.getInstance().setSchedulers(schedulerArrayList);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Builds the screen in a fixed order. The day lists come first, then the pager whose pages
     * read them, then the tab strip bound to that pager. The view opens on today's weekday, shows
     * the outdated warning if the activity has flagged it, and wires up the progress overlay.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Must run before the adapter exists, because createDayView reads schedulesByDay when the
        // pager first asks for pages.
        loadSchedulesByDay();
        View view = inflater.inflate(R.layout.fragment_schedule_manager_newer, null);
        actionBarLayout = (RelativeLayout) view.findViewById(R.id.actionbar);
        // The action bar takes 7.75% of the screen height. On a 1920-pixel screen that is (int)
        // 148.8 = 148 pixels.
        actionBarLayout.getLayoutParams().height = (int) (0.0775f * HotelActivity.screenHeight);
        actionBarLayout.requestLayout();
        calendarDaysPager = (ViewPager) view.findViewById(R.id.calendarDaysPager);
        // Keeps one page on each side of the current day alive. Pages further away are detached by
        // destroyItem but stay cached in the adapter.
        calendarDaysPager.setOffscreenPageLimit(1);
        dayAdapter = new ScheduleDayPagerAdapter(container.getContext(), this);
        calendarDaysPager.setAdapter(dayAdapter);
        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        tabStrip.setViewPager(calendarDaysPager);
        // Only page selection is handled here: it recolours the tab titles so that the selected
        // day is white.
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabColors(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }
        });
        addScheduleButton = (TextView) view.findViewById(R.id.schedule_add_action);
        addScheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing -1 with no item and no list opens the popup in create mode. That mode
                // shows the title "Customize your schedule", hides the delete button, presets
                // 00:00 to 23:59 and preselects mood index 0.
                showSchedulePopup(-1, null, null);
            }
        });

        // Colours the first tab before the pager moves to today. The page listener above repaints
        // the tabs when that move selects another page.
        updateTabColors(0);
        view.setTranslationX(HotelActivity.drawerOffset);
        // Calendar's week starts on Sunday, the same order as the tabs SU to SA, so Sunday opens
        // page 0 and Saturday opens page 6.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        switch (day) {
            case Calendar.SUNDAY:
                calendarDaysPager.setCurrentItem(0);
                break;
            case Calendar.MONDAY:
                calendarDaysPager.setCurrentItem(1);
                break;
            case Calendar.TUESDAY:
                calendarDaysPager.setCurrentItem(2);
                break;
            case Calendar.WEDNESDAY:
                calendarDaysPager.setCurrentItem(3);
                break;
            case Calendar.THURSDAY:
                calendarDaysPager.setCurrentItem(4);
                break;
            case Calendar.FRIDAY:
                calendarDaysPager.setCurrentItem(5);
                break;
            case Calendar.SATURDAY:
                calendarDaysPager.setCurrentItem(6);
                break;
        }
        exclamationView = (TextView) view.findViewById(R.id.exclamation);
        // The warning flag lives on HotelActivity, so a newly created view picks up the current
        // state. showExclamation and hideExclamation can also be called later, and both guard
        // against a null view.
        if (HotelActivity.outdatedWarningShown) showExclamation();
        else hideExclamation();

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        progressWrapper = (RelativeLayout) view.findViewById(R.id.progress_wrapper);
        // Returning true consumes every touch, so nothing under the overlay can be tapped while it
        // is visible during overlap processing.
        progressWrapper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {return true;}
        });
        return view;
    }

    /**
     * Screen flags reported through ScreenContract: this screen is not full screen, and
     * isNavigationVisible reports navigation as shown.
     */
    @Override
    public boolean isFullScreen() {
        return false;
    }

    /**
     * Does nothing while an overlap job is running. With the popup open, it closes the popup and
     * stays on this screen. Otherwise it opens MoodSwitcherFragment for the active profile and
     * passes that profile's id as "profile_id".
     */
    @Override
    public void openNextScreen() {
        if (busy) return;
        if (popupVisible) {
            slideOutPopup(popupView);
        } else {
            Bundle args = new Bundle();
            args.putString("profile_id", LmfSDK.getInstance().getActiveProfile().getId());
            MoodSwitcherFragment f = new MoodSwitcherFragment();
            f.setArguments(args);
            ((HotelActivity) getActivity()).showFragment(f);
        }
    }

    @Override
    public boolean isNavigationVisible() {
        return true;
    }

    @Override
    public String getFragmentTag() {
        return "ScheduleManagerFragment";
    }

    /**
     * The inflated root must be a RelativeLayout, because popups are added to it and removed from
     * it through rootLayout.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootLayout = (RelativeLayout) view;
        ((HotelActivity)getActivity()).drawerLayout.closeDrawer(3);
    }

    /**
     * Pages one ScheduleHoursLayout per weekday, starting with Sunday. Each view is cached after
     * it is first built, so refreshDayViews can later push new schedule lists into it.
     */
    public class ScheduleDayPagerAdapter extends android.support.v4.view.PagerAdapter {

        String[] dayNames = new String[]{"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
        Context context;
        /**
         * One slot per day. A slot stays filled after its page is destroyed, so the view and its
         * items survive paging away.
         */
        View[] dayViews;
        ScheduleManagerFragment fragment;

        public ScheduleDayPagerAdapter(Context context, ScheduleManagerFragment fragment) {
            this.context = context;
            dayViews = new View[dayNames.length];
            this.fragment = fragment;
        }

        /**
         * Reuses the cached view when one exists and attaches it only if it has no parent, since
         * Android rejects adding a view that already has a parent. The page index becomes the view
         * id, and the view itself is the key object that isViewFromObject compares against.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = dayViews[position] == null ? createDayView(position) : dayViews[position];
            dayViews[position] = v;
            if (v.getParent() == null) container.addView(v);
            v.setId(position);
            return v;
        }

        /**
         * Page index 0 is Sunday and 6 is Saturday. A day with no schedules gets null from the
         * map, and that null is passed on unchanged.
         */
        private View createDayView(int day) {
            ArrayList<MoodItem> items = null;
            switch (day) {
                case 0:
                    items = schedulesByDay.get("su");
                    break;
                case 1:
                    items = schedulesByDay.get("mo");
                    break;
                case 2:
                    items = schedulesByDay.get("tu");
                    break;
                case 3:
                    items = schedulesByDay.get("we");
                    break;
                case 4:
                    items = schedulesByDay.get("th");
                    break;
                case 5:
                    items = schedulesByDay.get("fr");
                    break;
                case 6:
                    items = schedulesByDay.get("sa");
                    break;
            }
            return new ScheduleHoursLayout(context, day, fragment, items);
        }

        /**
         * Detaches the page but leaves it in dayViews, so instantiateItem can put the same view
         * back.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View v = (View) object;
            container.removeView(v);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            super.startUpdate(container);
        }

        /**
         * Always seven, the length of dayNames.
         */
        @Override
        public int getCount() {
            return dayViews.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == (View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return dayNames[position];
        }

        /**
         * Pushes the current map lists into every day view that already exists. Days that have not
         * been built yet read the map themselves when createDayView runs. refreshSchedules calls
         * this after it rebuilds the map.
         */
        public void refreshDayViews(){
            ArrayList<MoodItem> items=null;
            for(int position=0; position<dayNames.length; position++) {
                switch(position) {
                    case 0: items=schedulesByDay.get("su");
                        break;
                    case 1: items=schedulesByDay.get("mo");
                        break;
                    case 2: items=schedulesByDay.get("tu");
                        break;
                    case 3: items=schedulesByDay.get("we");
                        break;
                    case 4: items=schedulesByDay.get("th");
                        break;
                    case 5: items=schedulesByDay.get("fr");
                        break;
                    case 6: items=schedulesByDay.get("sa");
                        break;
                }
                // A null slot means the page was never instantiated, so there is nothing to
                // update.
                if(dayViews[position]!=null) {
                    ((ScheduleHoursLayout) dayViews[position]).setItems(items);
                }
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // position none: pages are always recreated
            return -2;
        }
    }

    /**
     * Assumes the tab strip's first child is a ViewGroup that holds one TextView per tab. The
     * selected tab becomes white and the rest gray.
     */
    void updateTabColors(int selectedPosition) {
        for (int i = 0; i < ((ViewGroup) tabStrip.getChildAt(0)).getChildCount(); i++) {
            TextView tab = ((TextView) ((ViewGroup) tabStrip.getChildAt(0)).getChildAt(i));
            if (i == selectedPosition) {
                tab.setTextColor(Color.WHITE);
            } else {
                tab.setTextColor(Color.GRAY);
            }
        }
    }

    /**
     * Opens the add/edit popup. A position above -1 marks edit mode and also seeds the mood
     * selection. item carries the schedule being edited, with posX and posY as start and end in
     * fractional hours. list is only checked for null by the delete button. The choices stay in
     * fields until Save, Cancel or Delete closes the popup through slideOutPopup.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showSchedulePopup(final int position, final MoodItem item, final ArrayList<MoodItem> list) {

        // Allows one popup at a time: a second call while one is shown is ignored.
        if (popupVisible) return;

        // The popup is inflated without a parent, so the layout's root parameters are dropped. The
        // MATCH_PARENT params below make it cover all of rootLayout.
        popupView = (RelativeLayout) ((LayoutInflater) rootLayout.getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.schedule_popup_layout, null, false);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        popupView.setLayoutParams(params);
        popupView.setVisibility(View.INVISIBLE);
        // For an edited item only the whole hours are taken here; for example, posX 9.75 gives
        // startHour 9. The minutes are set later, when the time labels are built. A new schedule
        // starts as the full day, 00:00 to 23:59.
        if (item != null) {
            startHour = (int) item.posX;
            endHour = (int) item.posY;
        } else {
            startHour = 0;
            startMinute = 0;
            endHour = 23;
            endMinute = 59;
        }

        if (position > -1) {
            TextView title = (TextView) popupView.findViewById(R.id.popup_title);
            title.setText("Edit your schedule");
        } else {
            TextView title = (TextView) popupView.findViewById(R.id.popup_title);
            title.setText("Customize your schedule");
        }
        // The mood pager is 19.2% of the screen height, which is (int) 368.64 = 368 pixels on a
        // 1920-pixel screen.
        final ViewPager groupPager = (ViewPager) popupView.findViewById(R.id.groupPager);
        groupPager.getLayoutParams().height = (int) (0.192f * HotelActivity.screenHeight);
        // The grid reports picks as indexes into the mood list. For an edited item the pick is
        // also applied to the item at once, and saveCurrentMood further down lets Cancel undo it.
        final MoodGridPagerAdapter moodGrid = new MoodGridPagerAdapter(getActivity(), LmfConfigManager.getInstance().getMoods(), false) {

            @Override
            public void onMoodSelected(ConfigMood mood, int position) {
                if (item != null) {
                    item.setMood(position);
                }
                selectedMood = position;
            }
        };
        groupPager.setAdapter(moodGrid);

        // Consuming every touch keeps taps from reaching the day pages behind the popup.
        popupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                    default:
                        return true;
                }
            }
        });
        // measure(0, 0) uses unspecified specs, which gives each view its natural height
        // regardless of the screen. The arrow is handed to the scroll view before the height
        // check.
        final MyScrollView scrollView = (MyScrollView) popupView.findViewById(R.id.scrollView);
        final ImageView downArrow = (ImageView) popupView.findViewById(R.id.down_arrow);
        scrollView.setDownArrow(downArrow);
        scrollView.measure(0, 0);
        // The system action bar height is resolved from the theme. If the attribute is missing, it
        // counts as 0.
        int allHeight = HotelActivity.screenHeight;
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        final LinearLayout buttonsHolder = (LinearLayout) popupView.findViewById(R.id.linearLayout4);
        buttonsHolder.measure(0, 0);

        // Height left for the time section: the screen height minus the action bar, the button row
        // and three top margins. For example, 1920 - 112 - 200 - 40 - 30 - 20 = 1518 pixels.
        final int available = allHeight - actionBarHeight - buttonsHolder.getMeasuredHeight() - (
                (RelativeLayout.LayoutParams) scrollView.getLayoutParams()).topMargin - (
                (RelativeLayout.LayoutParams) popupView.findViewById(R.id.popup_title).getLayoutParams()).topMargin -
                ((RelativeLayout.LayoutParams) popupView.findViewById(R.id.imageView9).getLayoutParams()).topMargin
                ;

        final LinearLayout ll = (LinearLayout) popupView.findViewById(R.id.time_layout);
        ll.measure(0, 0);
        // When the time section is taller than that space, the down arrow is shown and slides over
        // one second to 20 pixels above the limit.
        if (available < ll.getMeasuredHeight()) {
            downArrow.setVisibility(View.VISIBLE);
            Animation animation = new TranslateAnimation(0, 0, 0, available - 20);
            animation.setDuration(1000);
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    downArrow.setX(0);
                    downArrow.setY(available - 20);
                    Animation anim = new AlphaAnimation(0.4f, 1.0f);
                    anim.setDuration(1000); //You can manage the time of the blink with this parameter
                    anim.setStartOffset(20);
                    anim.setRepeatMode(Animation.REVERSE);
                    anim.setRepeatCount(Animation.INFINITE);
                    downArrow.startAnimation(anim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            downArrow.startAnimation(animation);
        }

        // Each button background is a decoded drawable run through BitmapBlurHelper.blur with the
        // argument 10.
        cancelButton = (View) popupView.findViewById(R.id.cancel_button);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.cancel_bg);
        bmp = BitmapBlurHelper.blur(bmp, 10);
        cancelButton.setBackground(new BitmapDrawable(getResources(), bmp));
        // Cancel undoes any mood preview on the item, ignoring any exception from restoreMood, and
        // closes the popup without saving.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item != null) {
                    try {
                        item.restoreMood();
                    } catch (Exception e) {
                    }
                    slideOutPopup(popupView);
                } else {
                    slideOutPopup(popupView);
                }
            }
        });
        // Create mode (position -1) hides Delete. In edit mode the button acts only when both list
        // and item are given. It asks for confirmation and then removes item.scheduler from the
        // manager and the bridge.
        Button deleteButton = (Button) popupView.findViewById(R.id.delete_button);
        if (position == -1) {
            deleteButton.setVisibility(View.GONE);
        } else {
            Bitmap bmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.delete_bg);
            bmp2 = BitmapBlurHelper.blur(bmp2, 10);
            deleteButton.setBackground(new BitmapDrawable(getResources(), bmp2));
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (list != null) {
                        if (item != null) {
                            new AlertDialog.Builder(getActivity())
                                    .setMessage("Performing this action will delete any schedules that already exist in this period of time. Are you sure?")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // continue with delete
                                            removeSchedule(item.scheduler);
                                            slideOutPopup(popupView);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // do nothing
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }

                    }
                }
            });
        }
        // Save builds the recurring-days string from dayFlags. It then branches on whether the
        // span crosses midnight and whether an item is being edited, which gives four paths. Each
        // path checks for overlaps with existing schedules before writing.
        Button saveButton = (Button) popupView.findViewById(R.id.save_button);
        Bitmap bmp3 = BitmapFactory.decodeResource(getResources(), R.drawable.save_bg);
        bmp3 = BitmapBlurHelper.blur(bmp3, 10);
        saveButton.setBackground(new BitmapDrawable(getResources(), bmp3));
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Joins dayFlags from Monday to Sunday; for example, Monday and Friday selected
                // give "1000100".
                String binaryFormatDays = "";
                int x = 0;

                while (x < dayFlags.length) {
                    binaryFormatDays = binaryFormatDays.concat(dayFlags[x]);
                    x++;
                }

                // With no day selected, only a toast is shown, and the popup stays open with its
                // values.
                if (binaryFormatDays.equalsIgnoreCase("0000000")) {
                    Toast.makeText(getActivity(), "No day(s) selected!", Toast.LENGTH_SHORT).show();
                } else {
                    // A start that is not before the end means the schedule crosses midnight, unless
                    // the end is 00:00, which the other path stores as 23:59 on the chosen days. For
                    // 22:00 to 06:00 the chosen days get 22:00 to 23:59 and the following days get
                    // 00:00 to 6:0. Equal times also count as crossing, so 08:30 to 08:30 becomes
                    // 08:30 to 23:59 plus 00:00 to 8:30 on the next days.
                    if ((startHour > endHour || (startHour == endHour && startMinute >= endMinute)) && !(endHour == 0 && endMinute == 0)) {
                /*
                 * The schedule crosses midnight:
                 * 1. the selected days run from the start time to 23:59,
                 * 2. the following days run from 00:00 to the end time,
                 * 3. both parts are checked for overlaps with existing schedules.
                 */
                        final ProfileRoom selectedRoom = LmfRoomManager.getInstance().getSingleProfileRoom();
                        // Editing across midnight: the edited schedule keeps its name and
                        // identifier and is rewritten as start to 23:59 on the chosen days. A
                        // second scheduler holds 00:00 to the end time on the days that follow.
                        if (item != null) {
                            // Kept aside so that both overlap checks receive it as the schedule
                            // being replaced, and so it can leave the manager before its
                            // replacement is written.
                            final ProfileScheduler prevScheduler = item.scheduler;
                            // Replacement for the scheduler the user modified, keeping its
                            // identifier. The setters below leave the existing scheduler as it is.
                            ProfileScheduler updatedMainScheduler = new ProfileScheduler();
                            updatedMainScheduler.setNameAndIdentifier(item.scheduler.getNameAndIdentifier());
                            updatedMainScheduler.setRoom(selectedRoom.getRoomIdentifier());
                            updatedMainScheduler.setIsEnabled(true);
                            updatedMainScheduler.setIsTimer(true);

                            String moodString = moodTitleOf(item);

                            updatedMainScheduler.setChange_to(moodString);
                            // makeExactDate takes the minute first and then the hour. The end time
                            // is bare H:mm text, here the fixed 23:59.
                            String start_time = ConvertData.makeExactDate(startMinute, startHour);
                            String end_time = String.valueOf(23).concat(":").concat(String.valueOf(59));

                            updatedMainScheduler.setStart_time(start_time);
                            updatedMainScheduler.setEnd_time(end_time);
                            updatedMainScheduler.setRecurringDaysBinary(binaryFormatDays);
                            updatedMainScheduler.setRecurringDays(binaryFormatDays);

                            /*
                             * Shift days by one so they belong to the very next date!
                             */
                            String[] shiftedDays = new String[]{"0", "0", "0", "0", "0", "0", "0"};
                            // Moves each selected day to the next one, with Sunday wrapping to
                            // Monday: "1000001" (Monday and Sunday) becomes "1100000".
                            for (int index = 0; index < dayFlags.length; index++) {
                                if (dayFlags[index].equalsIgnoreCase("1")) {
                                    if ((index + 1) <= (dayFlags.length - 1)) {
                                        shiftedDays[index + 1] = dayFlags[index];
                                    } else {
                                        // we hit sunday
                                        shiftedDays[0] = dayFlags[index];
                                    }
                                }
                            }
                            String shiftedPath = "";
                            for (int index = 0; index < shiftedDays.length; index++) {
                                shiftedPath = shiftedPath.concat(shiftedDays[index]);
                            }

                            /*
                             * Last part of creating new scheduler that belongs to the next day
                             */
                            ProfileScheduler nextDayScheduler = new ProfileScheduler();
                            String nextDayMoodString = moodString;
                            nextDayScheduler.setChange_to(nextDayMoodString);
                            String nextDayStart_time = ConvertData.makeExactDate(0, 0);
                            if (endHour == 0 && endMinute == 0) {
                                endHour = 23;
                                endMinute = 59;
                            }
                            // Hours and minutes are written without padding, so an end of 06:05
                            // becomes "6:5". loadSchedulesByDay reads this form by splitting on
                            // the colon.
                            String nextDayEnd_time = String.valueOf(endHour).concat(":").concat(String.valueOf(endMinute));

                            nextDayScheduler.setStart_time(nextDayStart_time);
                            nextDayScheduler.setEnd_time(nextDayEnd_time);
                            nextDayScheduler.setRoom(selectedRoom.getRoomIdentifier());
                            nextDayScheduler.setIsTimer(true);
                            nextDayScheduler.setIsEnabled(true);
                            nextDayScheduler.setRecurringDaysBinary(shiftedPath);
                            nextDayScheduler.setRecurringDays(shiftedPath);

                            // Each part is checked on its own, and a non-null result is passed on
                            // as the schedulers to adjust. In this branch nextDayScheduler reaches
                            // the bridge only through confirmDoubleOverlap.
                            ArrayList<ProfileScheduler> resultsOfNextDay = LmfSchedulerManager.getInstance().validateExistingSchedule(nextDayScheduler, prevScheduler);
                            ArrayList<ProfileScheduler> resultsOfCurrentDay = LmfSchedulerManager.getInstance().validateExistingSchedule(updatedMainScheduler, prevScheduler);
                            if (resultsOfCurrentDay != null || resultsOfNextDay != null) {
                                confirmDoubleOverlap(resultsOfCurrentDay, updatedMainScheduler, selectedRoom, resultsOfNextDay, nextDayScheduler);
                            } else {
                                // With no overlap, the old scheduler first leaves the manager.
                                // replaceSchedule then writes the same-day part and, once that
                                // write succeeds, builds the next-day part from the dayFlags and
                                // end time captured at its call.
                                LmfSchedulerManager.getInstance().removeScheduler(prevScheduler);
                                replaceSchedule(updatedMainScheduler, selectedRoom);
                            }
                            updatedMainScheduler.setStart_time(start_time);
                            updatedMainScheduler.setEnd_time(end_time);
                            updatedMainScheduler.setRecurringDaysBinary(binaryFormatDays);
                        } else {
                            // Creating across midnight: the selected mood's title drives both
                            // parts. The first runs from the start time to 23:59 on the chosen
                            // days, and the second from 00:00 to the end time on the following
                            // days.
                            ProfileScheduler scheduler = new ProfileScheduler();
                    /*
                     * No item passed in: create a new scheduler with the selected mood
                     */
                            String moodString = LmfConfigManager.getInstance().getMoods().get(selectedMood).getTitle();
                            scheduler.setChange_to(moodString);
                            String start_time = ConvertData.makeExactDate(startMinute, startHour);
                            String end_time = String.valueOf(23).concat(":").concat(String.valueOf(59));

                            scheduler.setStart_time(start_time);
                            scheduler.setEnd_time(end_time);
                            scheduler.setRoom(selectedRoom.getRoomIdentifier());
                            scheduler.setIsTimer(true);
                            scheduler.setIsEnabled(true);
                            scheduler.setRecurringDaysBinary(binaryFormatDays);
                            scheduler.setRecurringDays(binaryFormatDays);

                    /*
                     * Shift days by one so they belong to the very next date!
                     */
                            String[] shiftedDays = new String[]{"0", "0", "0", "0", "0", "0", "0"};
                            for (int index = 0; index < dayFlags.length; index++) {
                                if (dayFlags[index].equalsIgnoreCase("1")) {
                                    if ((index + 1) <= (dayFlags.length - 1)) {
                                        shiftedDays[index + 1] = dayFlags[index];
                                    } else {
                                        // we hit sunday
                                        shiftedDays[0] = dayFlags[index];
                                    }
                                }
                            }
                            String shiftedPath = "";
                            for (int index = 0; index < shiftedDays.length; index++) {
                                shiftedPath = shiftedPath.concat(shiftedDays[index]);
                            }

                    /*
                     * Last part of creating new scheduler that belongs to the next day
                     */
                            ProfileScheduler nextDayScheduler = new ProfileScheduler();
                            String nextDayMoodString = moodString;
                            nextDayScheduler.setChange_to(nextDayMoodString);
                            String nextDayStart_time = ConvertData.makeExactDate(0, 0);
                            if (endHour == 0 && endMinute == 0) {
                                endHour = 23;
                                endMinute = 59;
                            }
                            String nextDayEnd_time = String.valueOf(endHour).concat(":").concat(String.valueOf(endMinute));

                            nextDayScheduler.setStart_time(nextDayStart_time);
                            nextDayScheduler.setEnd_time(nextDayEnd_time);
                            nextDayScheduler.setRoom(selectedRoom.getRoomIdentifier());
                            nextDayScheduler.setIsTimer(true);
                            nextDayScheduler.setIsEnabled(true);
                            nextDayScheduler.setRecurringDaysBinary(shiftedPath);
                            nextDayScheduler.setRecurringDays(shiftedPath);

                            // validateUpdateSchedule checks a new scheduler that has no
                            // predecessor. If either check returns a list, both results go to
                            // confirmDoubleOverlap, which creates a part with a null list without
                            // adjusting anything.
                            ArrayList<ProfileScheduler> resultsOfNextDay = LmfSchedulerManager.getInstance().validateUpdateSchedule(nextDayScheduler);
                            ArrayList<ProfileScheduler> resultsOfCurrentDay = LmfSchedulerManager.getInstance().validateUpdateSchedule(scheduler);

                            if (resultsOfCurrentDay != null || resultsOfNextDay != null) {
                                confirmDoubleOverlap(resultsOfCurrentDay, scheduler, selectedRoom, resultsOfNextDay, nextDayScheduler);
                            } else {
                                // Without overlaps, addSchedule writes the first part and builds
                                // the next-day part itself when the bridge reports success.
                                addSchedule(scheduler, selectedRoom);
                            }
                        }

                    } else {
                        // Same-day span. An end of 00:00 is read as the end of the day and is
                        // stored as 23:59 in the fields too; for example, 18:00 to 00:00 becomes
                        // 18:00 to 23:59.
                        final ProfileRoom selectedRoom = LmfRoomManager.getInstance().getSingleProfileRoom();
                        if (item != null) {
                            // The edited schedule keeps its name and identifier and takes the new
                            // times, days and mood.
                            final ProfileScheduler originalScheduler = item.scheduler;

                            // Replacement for the scheduler the user modified, keeping its identifier
                            ProfileScheduler updatedScheduler = new ProfileScheduler();
                            updatedScheduler.setNameAndIdentifier(item.scheduler.getNameAndIdentifier());
                            updatedScheduler.setIsEnabled(true);
                            updatedScheduler.setIsTimer(true);

                            String moodString = moodTitleOf(item);
                            updatedScheduler.setChange_to(moodString);
                            String start_time = ConvertData.makeExactDate(startMinute, startHour);
                            if (endHour == 0 && endMinute == 0) {
                                endHour = 23;
                                endMinute = 59;
                            }
                            String end_time = String.valueOf(endHour).concat(":").concat(String.valueOf(endMinute));

                            updatedScheduler.setStart_time(start_time);
                            updatedScheduler.setEnd_time(end_time);
                            updatedScheduler.setRecurringDaysBinary(binaryFormatDays);
                            updatedScheduler.setRecurringDays(binaryFormatDays);

                            // Overlaps go to confirmOverlapAdjust, which removes and recreates the
                            // affected schedules on a worker thread. Otherwise the old scheduler
                            // is dropped from the manager and the replacement is sent through
                            // updateSchedule.
                            ArrayList<ProfileScheduler> overlapping = LmfSchedulerManager.getInstance().validateExistingSchedule(updatedScheduler, originalScheduler);
                            if (overlapping != null) {
                                confirmOverlapAdjust(overlapping, selectedRoom, updatedScheduler);
                            } else {
                                LmfSchedulerManager.getInstance().removeScheduler(originalScheduler);
                                updateSchedule(updatedScheduler, selectedRoom);
                            }

                        } else {
                            // New same-day schedule, built from the selected mood's title, the
                            // chosen days and the room from LmfRoomManager.
                            ProfileScheduler scheduler = new ProfileScheduler();
                            String moodString = LmfConfigManager.getInstance().getMoods().get(selectedMood).getTitle();
                            scheduler.setChange_to(moodString);

                            String start_time = ConvertData.makeExactDate(startMinute, startHour);
                            if (endHour == 0 && endMinute == 0) {
                                endHour = 23;
                                endMinute = 59;
                            }
                            String end_time = String.valueOf(endHour).concat(":").concat(String.valueOf(endMinute));

                            scheduler.setStart_time(start_time);
                            scheduler.setEnd_time(end_time);
                            scheduler.setRoom(selectedRoom.getRoomIdentifier());
                            scheduler.setIsTimer(true);
                            scheduler.setIsEnabled(true);
                            scheduler.setRecurringDaysBinary(binaryFormatDays);
                            scheduler.setRecurringDays(binaryFormatDays);

                            // There is no predecessor to pass, so validateUpdateSchedule is used.
                            // Without overlaps the scheduler is created directly, and the pages
                            // refresh when the bridge reports success.
                            ArrayList<ProfileScheduler> overlapping = LmfSchedulerManager.getInstance().validateUpdateSchedule(scheduler);
                            if (overlapping != null) {
                                confirmOverlapAdjust(overlapping, selectedRoom, scheduler);
                            } else {
                                createScheduleAndRefresh(scheduler, selectedRoom);
                            }

                        }
                        // Queued on the UI thread through the pager, so the day pages redraw from
                        // the manager's current state whether or not the bridge has answered yet.
                        calendarDaysPager.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshSchedules();
                            }
                        });
                        slideOutPopup(popupView);
                        return;
                    }
                    // Only the midnight-crossing paths reach this point, because the same-day path
                    // returns above. Here the item's saved mood is restored before the popup
                    // closes.
                    if (item != null) {
                        item.restoreMood();
                    }
                    slideOutPopup(popupView);
                }
            }
        });

        // startTimeValue and startTimeClick are the same view, and so are endTimeValue and
        // endTimeClick. The labels beside them only change colour.
        startTimeValue = (TextView) popupView.findViewById(R.id.start_time);
        endTimeValue = (TextView) popupView.findViewById(R.id.end_time);
        TextView startTimeClick = (TextView) popupView.findViewById(R.id.start_time);
        startTimeLabel = (TextView) popupView.findViewById(R.id.start_time_text);
        TextView endTimeClick = (TextView) popupView.findViewById(R.id.end_time);
        endTimeLabel = (TextView) popupView.findViewById(R.id.end_time_text);
        timePicker = (TimePicker) popupView.findViewById(R.id.time_picker);
        // Default days for a new schedule come from the visible page. Its Sunday-first index is
        // translated into the Monday-first day string; for example, page 0 (SU) gives "0000001".
        // The mood pager is moved to the page with the same index here.
        String binaryFormatDays = "0000000";

        switch (calendarDaysPager.getCurrentItem()) {
            case 0:
                binaryFormatDays = "0000001";
                groupPager.setCurrentItem(0);
                break;
            case 1:
                binaryFormatDays = "1000000";
                groupPager.setCurrentItem(1);
                break;
            case 2:
                binaryFormatDays = "0100000";
                groupPager.setCurrentItem(2);
                break;
            case 3:
                binaryFormatDays = "0010000";
                groupPager.setCurrentItem(3);
                break;
            case 4:
                binaryFormatDays = "0001000";
                groupPager.setCurrentItem(4);
                break;
            case 5:
                binaryFormatDays = "0000100";
                groupPager.setCurrentItem(5);
                break;
            case 6:
                binaryFormatDays = "0000010";
                groupPager.setCurrentItem(6);
                break;
        }

        // Formats the item's fractional hours as 12-hour text and sets the minute fields. posX
        // 13.5 gives startX 1, a fraction of 0.5, startMinute 30 and "01:30 PM"; posX 9.75 gives
        // "09:45 AM".
        if (item != null) {
            int startX = (int) item.posX;
            String startXAmPm;
            float startXMin;
            if (startX < 12) {
                startXAmPm = " AM";
                startXMin = item.posX - startX;
            } else {
                startX = startX - 12;
                startXMin = item.posX - startX - 12;
                startXAmPm = " PM";
            }

            String startXString = String.valueOf(startX);
            startXString = "".concat(startX < 10 ? "0".concat(startXString) : startXString).concat(":");
            // Rounding keeps float error from losing a minute; for example, 0.7499 × 60 = 44.994
            // rounds to 45.
            startMinute = Math.round(startXMin * 60);
            String minString = String.valueOf(startMinute);
            minString = String.valueOf("").concat(startMinute < 10 ? "0".concat(minString) : minString);
            String allStart = startXString.concat(minString).concat(startXAmPm);
            startTimeValue.setText(allStart);

            // The end time gets the same treatment from posY, while endHour keeps the whole hour
            // set earlier.
            int endX = (int) item.posY;
            String endXAmPm;
            float endXMin;
            if (endX < 12) {
                endXMin = item.posY - endX;
                endXAmPm = " AM";
            } else {
                endX = endX - 12;
                endXMin = item.posY - endX - 12;
                endXAmPm = " PM";
            }
            String endXString = String.valueOf(endX);
            endXString = "".concat(endX < 10 ? "0".concat(endXString) : endXString).concat(":");
            endMinute = Math.round(endXMin * 60);
            String endMinString = String.valueOf(endMinute);
            endMinString = String.valueOf("").concat(endMinute < 10 ? "0".concat(endMinString) : endMinString);
            String allEnd = endXString.concat(endMinString).concat(endXAmPm);
            endTimeValue.setText(allEnd);

            // An edited item starts from the days its scheduler already repeats on, which replaces
            // the visible-day default.
            ProfileScheduler prevScheduler = item.scheduler;
            binaryFormatDays = prevScheduler.getRecurringDaysBinary();
        }

        // Opening the start picker first closes the end picker. That stores the end value from the
        // picker before the picker is reloaded with the start time. A second tap on the start
        // label closes the start picker and applies its value.
        startTimeClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (endPickerActive) {
                    cancelEndTimePick();
                }

                if (startPickerActive) {
                    cancelStartTimePick();
                } else {

                    startTimeLabel.setTextColor(getResources().getColor(R.color.before_text));
                    startTimeValue.setTextColor(getResources().getColor(R.color.before_text));

                    startPickerActive = true;
                    timePicker.setVisibility(View.VISIBLE);
                    CommonUtils.expandView(getActivity(), timePicker);

                    // Loads the picker from the label text; for example, "01:30 PM" gives hour 13
                    // and minute 30. If the text does not parse, the picker shows the current time
                    // instead.
                    SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
                    Date date = new Date();
                    try {
                        date = sdf.parse(startTimeValue.getText().toString());
                    } catch (ParseException e) {
                    }
                    Calendar cal1 = Calendar.getInstance();
                    cal1.setTime(date);
                    timePicker.setCurrentHour(cal1.get(Calendar.HOUR_OF_DAY));
                    timePicker.setCurrentMinute(cal1.get(Calendar.MINUTE));
                }
            }
        });

        // Mirrors the start label: it closes the start picker first so that its value is kept,
        // then toggles the end picker.
        endTimeClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (startPickerActive) {
                    cancelStartTimePick();
                }

                if (endPickerActive) {
                    cancelEndTimePick();
                } else {

                    endTimeLabel.setTextColor(getResources().getColor(R.color.before_text));
                    endTimeValue.setTextColor(getResources().getColor(R.color.before_text));

                    endPickerActive = true;
                    timePicker.setVisibility(View.VISIBLE);
                    CommonUtils.expandView(getActivity(), timePicker);
                    SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
                    Date date = new Date();
                    try {
                        date = sdf.parse(endTimeValue.getText().toString());
                    } catch (ParseException e) {
                    }

                    Calendar cal1 = Calendar.getInstance();
                    cal1.setTime(date);
                    timePicker.setCurrentHour(cal1.get(Calendar.HOUR_OF_DAY));
                    timePicker.setCurrentMinute(cal1.get(Calendar.MINUTE));
                }
            }
        });

        // Each picker change rewrites the open side's label and fields at once, so Save uses the
        // latest value even if the picker is left open.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                if (startPickerActive) {
                    updateStartTimeText();
                } else if (endPickerActive) {
                    updateEndTimeText();
                }
            }
        });
        // Builds dayFlags and the day label listeners from the chosen day string before the popup
        // is attached.
        bindDayLabels(popupView, binaryFormatDays);
        rootLayout.addView(popupView);

        // Runs after the first layout and then unregisters itself. The grid index is the position
        // clamped to 0..11; for example, position 9 selects item 9 on page 9 / 4 = 2. selectedMood
        // keeps the unclamped value.
        groupPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int pos = position < 0 ? 0 : position;
                selectedMood = pos;
                pos = pos >= 12 ? 11 : pos;
                try {
                    moodGrid.updateSelection(pos);
                    groupPager.setCurrentItem(pos / 4);
                } catch (IndexOutOfBoundsException e) {
                    // Fall back to the last mood
                    moodGrid.updateSelection(11);
                    groupPager.setCurrentItem(11 / 4);
                }
                // removeGlobalOnLayoutListener is the name available before Jelly Bean, and later
                // releases use removeOnGlobalLayoutListener.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    groupPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    groupPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        // Records the item's mood before any preview, so Cancel can bring it back with
        // restoreMood.
        if(item!=null) {
            item.saveCurrentMood();
        }
        // Slides the popup up from below the screen, and popupVisible becomes true here.
        slideInPopup(popupView);
    }

    /**
     * When the user taps OK, overlaps for a single scheduler are resolved on a worker thread. Each
     * overlapping scheduler is removed, cut down or split by days, with one-second pauses between
     * bridge calls, and the main scheduler is created last. Cancel changes no schedules.
     * synchronized covers only building and showing the dialog, because the thread starts after
     * this method has returned.
     */
    private synchronized void confirmOverlapAdjust(final ArrayList<ProfileScheduler> list, final ProfileRoom selectedRoom, final ProfileScheduler mainScheduler) {
        new AlertDialog.Builder(getActivity())
                .setMessage("The new schedule overlaps with another. Click OK to adjust/delete the previous one or CANCEL to discard changes.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {

                        // The overlay blocks touches and busy blocks openNextScreen until the
                        // thread finishes.
                        progressWrapper.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        busy = true;
                        dialog.dismiss();
                        // The Thread.sleep pauses would freeze the UI on the main thread, so the
                        // work runs here. The bridge callbacks post their refreshes back through
                        // calendarDaysPager.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                /*
                                 * Remove the main scheduler locally, it is created again at the end
                                 */

                                LmfSchedulerManager.getInstance().removeScheduler(mainScheduler);

                                // checkIntervals compares each overlapping scheduler with the main
                                // one. A null result leads to the days-only branch; any other
                                // result supplies new start and end times for the overlapping
                                // scheduler.
                                for (final ProfileScheduler schedulerToBeAdjusted : list) {
                                    String origStart = schedulerToBeAdjusted.getStart_time();
                                    String origEnd = schedulerToBeAdjusted.getEnd_time();
                                    ProfileScheduler backupScheduler = ConvertData.checkIntervals(schedulerToBeAdjusted, mainScheduler);
                                    if (backupScheduler == null) {
                                        // A non-null day string from checkIfDaysRemain means the
                                        // old scheduler is removed and then recreated on that
                                        // string's days with its old mood and times. A null string
                                        // means it is only removed.
                                        String path = LmfSchedulerManager.getInstance().checkIfDaysRemain(mainScheduler.getRecurringDaysBinary(), schedulerToBeAdjusted.getRecurringDaysBinary());
                                        if (path != null) {
                                            // days remain so update scheduler with the days!
                                            removeSchedule(schedulerToBeAdjusted);
                                            try {
                                                // A one-second pause sits between the bridge removal
                                                // and the next create, and the other bridge writes
                                                // in this thread are spaced by similar pauses.
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            ProfileScheduler newScheduler = new ProfileScheduler();
                                            newScheduler.setRecurringDaysBinary(path);
                                            newScheduler.setRecurringDays(path);
                                            newScheduler.setRoom(selectedRoom.getRoomIdentifier());
                                            newScheduler.setIsTimer(true);
                                            newScheduler.setIsEnabled(true);
                                            newScheduler.setChange_to(schedulerToBeAdjusted.getChange_to());
                                            newScheduler.setStart_time(schedulerToBeAdjusted.getStart_time());
                                            newScheduler.setEnd_time(schedulerToBeAdjusted.getEnd_time());
                                            createScheduleAndRefresh(newScheduler, selectedRoom);
                                        } else {
                                            // we can remove this!
                                            removeSchedule(schedulerToBeAdjusted);
                                        }
                                    } else {
                                        // With a non-null backup and a non-null day string, the
                                        // old scheduler is split in two. It keeps its old times on
                                        // the returned days, and the backup's times apply on the
                                        // days given by getDaysWhenShouldChange.
                                        String path = LmfSchedulerManager.getInstance().checkIfDaysRemain(mainScheduler.getRecurringDaysBinary(), schedulerToBeAdjusted.getRecurringDaysBinary());
                                        if (path != null) {

                                            /*
                                             * Recreate the old scheduler for the remaining days, then the
                                             * adjusted interval for the days shared with the main scheduler
                                             */
                                            LmfSchedulerManager.getInstance().removeScheduler(schedulerToBeAdjusted);
                                            removeSchedule(schedulerToBeAdjusted);
                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }

                                            ProfileScheduler newScheduler = new ProfileScheduler();
                                            newScheduler.setRecurringDaysBinary(path);
                                            newScheduler.setRecurringDays(path);
                                            newScheduler.setRoom(selectedRoom.getRoomIdentifier());
                                            newScheduler.setIsTimer(true);
                                            newScheduler.setIsEnabled(true);
                                            newScheduler.setChange_to(schedulerToBeAdjusted.getChange_to());
                                            // origStart and origEnd were read before
                                            // checkIntervals was called, so this part carries the
                                            // scheduler's times as they were at that point.
                                            newScheduler.setStart_time(origStart);
                                            newScheduler.setEnd_time(origEnd);
                                            // The old day string is saved before the scheduler is
                                            // dropped from the manager, because the
                                            // getDaysWhenShouldChange call below needs it.
                                            String oldschedule = schedulerToBeAdjusted.getRecurringDaysBinary();
                                            LmfSchedulerManager.getInstance().removeScheduler(schedulerToBeAdjusted);
                                            createScheduleAndRefresh(newScheduler, selectedRoom);

                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }

                                            String mainPath = LmfSchedulerManager.getInstance().getDaysWhenShouldChange(mainScheduler.getRecurringDaysBinary(), oldschedule);
                                            if (mainPath != null) {
                                                backupScheduler.setRecurringDays(mainPath);
                                                backupScheduler.setRecurringDaysBinary(mainPath);
                                                backupScheduler.setIsTimer(true);
                                                // The backup is sent with a null name and
                                                // identifier, on the days returned for the main
                                                // scheduler.
                                                backupScheduler.setNameAndIdentifier(null);
                                                createScheduleAndRefresh(backupScheduler, selectedRoom);
                                            }

                                        }
                                        else {
                                            // Replace the old scheduler with its adjusted interval
                                            removeSchedule(schedulerToBeAdjusted);
                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            // When no days are left over, the old scheduler is
                                            // replaced by one on the same days that uses the
                                            // backup's start and end times.
                                            ProfileScheduler newScheduler = new ProfileScheduler();
                                            newScheduler.setRecurringDaysBinary(schedulerToBeAdjusted.getRecurringDaysBinary());
                                            newScheduler.setRecurringDays(schedulerToBeAdjusted.getRecurringDaysBinary());
                                            newScheduler.setRoom(selectedRoom.getRoomIdentifier());
                                            newScheduler.setIsTimer(true);
                                            newScheduler.setIsEnabled(true);
                                            newScheduler.setChange_to(schedulerToBeAdjusted.getChange_to());
                                            newScheduler.setStart_time(backupScheduler.getStart_time());
                                            newScheduler.setEnd_time(backupScheduler.getEnd_time());
                                            createScheduleAndRefresh(newScheduler, selectedRoom);
                                        }
                                    }
                                }
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                // The main scheduler, removed from the manager at the start, is
                                // created last, after the overlapping schedulers have been
                                // reshaped.
                                createScheduleAndRefresh(mainScheduler, selectedRoom);

                                // The fragment may have been detached while the thread slept, so
                                // the overlay is hidden only if an activity is still there. busy
                                // is cleared in either case, from this thread.
                                Activity activity = getActivity();
                                if (activity != null) activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressWrapper.setVisibility(View.GONE);
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });

                                busy = false;
                            }
                        });
                        thread.start();

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog; no scheduler is changed.
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .show();
    }

    /**
     * Two-part version of confirmOverlapAdjust for midnight-crossing saves. When the user taps OK,
     * it removes both new parts from the manager, reshapes the schedulers that overlap the
     * same-day part and creates that part, then does the same for the next-day part. Either list
     * may be null, and then that part is created without adjustments.
     */
    private void confirmDoubleOverlap(final ArrayList<ProfileScheduler> originalList, final ProfileScheduler originalMainScheduler, final ProfileRoom selectedRoom, final ArrayList<ProfileScheduler> nextDayList ,final ProfileScheduler nextDayScheduler) {
        new AlertDialog.Builder(getActivity())
                .setMessage("The new schedule overlaps with another. Click OK to adjust/delete the previous one or CANCEL to discard changes.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        progressBar.setVisibility(View.VISIBLE);
                        progressWrapper.setVisibility(View.VISIBLE);
                        busy = true;
                        dialog.dismiss();
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                /*
                                 * Remove both schedulers locally, they are created again below
                                 */

                                LmfSchedulerManager.getInstance().removeScheduler(originalMainScheduler);
                                LmfSchedulerManager.getInstance().removeScheduler(nextDayScheduler);

                                // The same per-scheduler rules as confirmOverlapAdjust apply here,
                                // measured against the same-day part.
                                if(originalList != null) {
                            /*
                             * First day's schedulers
                             */
                                    for (final ProfileScheduler schedulerToBeAdjusted : originalList) {
                                        String origStart = schedulerToBeAdjusted.getStart_time();
                                        String origEnd = schedulerToBeAdjusted.getEnd_time();
                                        ProfileScheduler backupScheduler = ConvertData.checkIntervals(schedulerToBeAdjusted, originalMainScheduler);
                                        if (backupScheduler == null) {
                                            String path = LmfSchedulerManager.getInstance().checkIfDaysRemain(originalMainScheduler.getRecurringDaysBinary(), schedulerToBeAdjusted.getRecurringDaysBinary());
                                            if (path != null) {
                                                // days remain so update scheduler with the days!
                                                removeSchedule(schedulerToBeAdjusted);
                                                try {
                                                    Thread.sleep(1000);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                ProfileScheduler newScheduler = new ProfileScheduler();
                                                newScheduler.setRecurringDaysBinary(path);
                                                newScheduler.setRecurringDays(path);
                                                newScheduler.setRoom(selectedRoom.getRoomIdentifier());
                                                newScheduler.setIsTimer(true);
                                                newScheduler.setIsEnabled(true);
                                                newScheduler.setChange_to(schedulerToBeAdjusted.getChange_to());
                                                newScheduler.setStart_time(schedulerToBeAdjusted.getStart_time());
                                                newScheduler.setEnd_time(schedulerToBeAdjusted.getEnd_time());
                                                createScheduleAndRefresh(newScheduler, selectedRoom);
                                            } else {
                                                // we can remove this!
                                                removeSchedule(schedulerToBeAdjusted);
                                            }
                                        } else {
                                            String path = LmfSchedulerManager.getInstance().checkIfDaysRemain(originalMainScheduler.getRecurringDaysBinary(), schedulerToBeAdjusted.getRecurringDaysBinary());
                                            if (path != null) {

                                                LmfSchedulerManager.getInstance().removeScheduler(schedulerToBeAdjusted);
                                                removeSchedule(schedulerToBeAdjusted);
                                                try {
                                                    Thread.sleep(1000);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }

                                            /*
                                             * Create new scheduler for the other days
                                             */
                                                ProfileScheduler newScheduler = new ProfileScheduler();
                                                newScheduler.setRecurringDaysBinary(path);
                                                newScheduler.setRecurringDays(path);
                                                newScheduler.setRoom(selectedRoom.getRoomIdentifier());
                                                newScheduler.setIsTimer(true);
                                                newScheduler.setIsEnabled(true);
                                                newScheduler.setChange_to(schedulerToBeAdjusted.getChange_to());
                                                newScheduler.setStart_time(origStart);
                                                newScheduler.setEnd_time(origEnd);
                                                String oldschedule = schedulerToBeAdjusted.getRecurringDaysBinary();
                                                LmfSchedulerManager.getInstance().removeScheduler(schedulerToBeAdjusted);
                                                createScheduleAndRefresh(newScheduler, selectedRoom);
                                                try {
                                                    Thread.sleep(1000);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                String mainPath = LmfSchedulerManager.getInstance().getDaysWhenShouldChange(originalMainScheduler.getRecurringDaysBinary(), oldschedule);
                                                if (mainPath != null) {
                                                    backupScheduler.setRecurringDays(mainPath);
                                                    backupScheduler.setRecurringDaysBinary(mainPath);
                                                    backupScheduler.setIsTimer(true);
                                                    backupScheduler.setNameAndIdentifier(null);
                                                    createScheduleAndRefresh(backupScheduler, selectedRoom);
                                                }
                                            } else {
                                                // Replace the old scheduler with its adjusted interval
                                                removeSchedule(schedulerToBeAdjusted);
                                                try {
                                                    Thread.sleep(1000);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                ProfileScheduler newScheduler = new ProfileScheduler();
                                                newScheduler.setRecurringDaysBinary(schedulerToBeAdjusted.getRecurringDaysBinary());
                                                newScheduler.setRecurringDays(schedulerToBeAdjusted.getRecurringDaysBinary());
                                                newScheduler.setRoom(selectedRoom.getRoomIdentifier());
                                                newScheduler.setIsTimer(true);
                                                newScheduler.setIsEnabled(true);
                                                newScheduler.setChange_to(schedulerToBeAdjusted.getChange_to());
                                                newScheduler.setStart_time(backupScheduler.getStart_time());
                                                newScheduler.setEnd_time(backupScheduler.getEnd_time());
                                                createScheduleAndRefresh(newScheduler, selectedRoom);
                                            }
                                        }
                                    }
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    // The same-day part is created one second after the last
                                    // adjustment of its overlaps.
                                    createScheduleAndRefresh(originalMainScheduler, selectedRoom);
                                }
                                else {
                                    // With no same-day overlaps, this part is created straight
                                    // away.
                                    createScheduleAndRefresh(originalMainScheduler, selectedRoom);
                                }
                                // The next-day part waits one second after the same-day create
                                // before its own overlaps are processed.
                                if(nextDayList != null) {
                            /*
                             * Next day's schedulers
                             */
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    for (final ProfileScheduler schedulerToBeAdjusted : nextDayList) {
                                        String origStart = schedulerToBeAdjusted.getStart_time();
                                        String origEnd = schedulerToBeAdjusted.getEnd_time();
                                        // Overlaps of the next-day part are measured against
                                        // nextDayScheduler and its shifted day string.
                                        ProfileScheduler backupScheduler = ConvertData.checkIntervals(schedulerToBeAdjusted, nextDayScheduler);
                                        if (backupScheduler == null) {
                                            String path = LmfSchedulerManager.getInstance().checkIfDaysRemain(nextDayScheduler.getRecurringDaysBinary(), schedulerToBeAdjusted.getRecurringDaysBinary());
                                            if (path != null) {
                                                // days remain so update scheduler with the days!
                                                removeSchedule(schedulerToBeAdjusted);
                                                try {
                                                    Thread.sleep(1000);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                ProfileScheduler newScheduler = new ProfileScheduler();
                                                newScheduler.setRecurringDaysBinary(path);
                                                newScheduler.setRecurringDays(path);
                                                newScheduler.setRoom(selectedRoom.getRoomIdentifier());
                                                newScheduler.setIsTimer(true);
                                                newScheduler.setIsEnabled(true);
                                                newScheduler.setChange_to(schedulerToBeAdjusted.getChange_to());
                                                newScheduler.setStart_time(schedulerToBeAdjusted.getStart_time());
                                                newScheduler.setEnd_time(schedulerToBeAdjusted.getEnd_time());
                                                createScheduleAndRefresh(newScheduler, selectedRoom);
                                            } else {
                                                // we can remove this!
                                                removeSchedule(schedulerToBeAdjusted);
                                            }
                                        } else {
                                            String path = LmfSchedulerManager.getInstance().checkIfDaysRemain(nextDayScheduler.getRecurringDaysBinary(), schedulerToBeAdjusted.getRecurringDaysBinary());
                                            if (path != null) {

                                                LmfSchedulerManager.getInstance().removeScheduler(schedulerToBeAdjusted);
                                                removeSchedule(schedulerToBeAdjusted);
                                                try {
                                                    Thread.sleep(1000);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }

                                            /*
                                             * Create new scheduler for the other days
                                             */
                                                ProfileScheduler newScheduler = new ProfileScheduler();
                                                newScheduler.setRecurringDaysBinary(path);
                                                newScheduler.setRecurringDays(path);
                                                newScheduler.setRoom(selectedRoom.getRoomIdentifier());
                                                newScheduler.setIsTimer(true);
                                                newScheduler.setIsEnabled(true);
                                                newScheduler.setChange_to(schedulerToBeAdjusted.getChange_to());
                                                newScheduler.setStart_time(origStart);
                                                newScheduler.setEnd_time(origEnd);
                                                String oldschedule = schedulerToBeAdjusted.getRecurringDaysBinary();
                                                LmfSchedulerManager.getInstance().removeScheduler(schedulerToBeAdjusted);
                                                createScheduleAndRefresh(newScheduler, selectedRoom);
                                                try {
                                                    Thread.sleep(1000);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                String mainPath = LmfSchedulerManager.getInstance().getDaysWhenShouldChange(nextDayScheduler.getRecurringDaysBinary(), oldschedule);
                                                if (mainPath != null) {
                                                    backupScheduler.setRecurringDays(mainPath);
                                                    backupScheduler.setRecurringDaysBinary(mainPath);
                                                    backupScheduler.setIsTimer(true);
                                                    backupScheduler.setNameAndIdentifier(null);
                                                    createScheduleAndRefresh(backupScheduler, selectedRoom);
                                                }
                                            } else {
                                                // Replace the old scheduler with its adjusted interval
                                                removeSchedule(schedulerToBeAdjusted);
                                                try {
                                                    Thread.sleep(1000);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                ProfileScheduler newScheduler = new ProfileScheduler();
                                                newScheduler.setRecurringDaysBinary(schedulerToBeAdjusted.getRecurringDaysBinary());
                                                newScheduler.setRecurringDays(schedulerToBeAdjusted.getRecurringDaysBinary());
                                                newScheduler.setRoom(selectedRoom.getRoomIdentifier());
                                                newScheduler.setIsTimer(true);
                                                newScheduler.setIsEnabled(true);
                                                newScheduler.setChange_to(schedulerToBeAdjusted.getChange_to());
                                                newScheduler.setStart_time(backupScheduler.getStart_time());
                                                newScheduler.setEnd_time(backupScheduler.getEnd_time());
                                                createScheduleAndRefresh(newScheduler, selectedRoom);
                                            }
                                        }
                                    }
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    createScheduleAndRefresh(nextDayScheduler, selectedRoom);

                                }
                                else {
                                    createScheduleAndRefresh(nextDayScheduler, selectedRoom);
                                }

                                // Here busy is cleared on the UI thread together with the overlay
                                // when an activity exists, and directly on this thread when none
                                // does.
                                Activity activity = getActivity();
                                if (activity == null) busy = false;
                                else activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        progressWrapper.setVisibility(View.GONE);
                                        busy = false;
                                    }
                                });
                            }
                        });
                        thread.start();

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .show();
    }

    /**
     * Sends one scheduler to the bridge. On success it refreshes the day pages if the fragment
     * still has an activity. On failure it removes the scheduler from the manager and shows a
     * toast.
     */
    private void createScheduleAndRefresh(final ProfileScheduler scheduler, final ProfileRoom selectedRoom) {
        LmfBridgeManager.getInstance().createScheduler(scheduler, selectedRoom, rootLayout.getContext().getApplicationContext(), Calendar.getInstance().toString(), true, new ScheduleCreationListener() {
            @Override
            public void onSuccess() {
                Activity activity = getActivity();
                // The bridge can answer after the fragment is detached, and without an activity
                // nothing is refreshed.
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // runOnUiThread runs the runnable at once when it is already on the UI
                        // thread. Posting to the pager instead queues the refresh behind pending
                        // UI work.
                        calendarDaysPager.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshSchedules();
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(int i, String s) {
                if (getActivity()!=null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Takes the rejected scheduler out of the manager before telling the
                            // user.
                            LmfSchedulerManager.getInstance().removeScheduler(scheduler);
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
            public void onCreated() {

            }

            @Override
            public void onStateUpdate() {

            }
        });
    }

    /**
     * Pads the day string to seven characters and colours each label from it. "1" gives white
     * underlined text, and "0" gives the after_text colour without underline. Each popup gets a
     * fresh dayFlags array and a local selection array, and each label's click toggles its own
     * entry in both.
     */
    private void bindDayLabels(RelativeLayout rootView, String scheduleDays) {
        TextView suTextView = (TextView) rootView.findViewById(R.id.su_textView);
        TextView moTextView = (TextView) rootView.findViewById(R.id.mo_textView);
        TextView tuTextView = (TextView) rootView.findViewById(R.id.tu_textView);
        TextView weTextView = (TextView) rootView.findViewById(R.id.we_textView);
        TextView thTextView = (TextView) rootView.findViewById(R.id.th_textView);
        TextView frTextView = (TextView) rootView.findViewById(R.id.fr_textView);
        TextView saTextView = (TextView) rootView.findViewById(R.id.sa_textView);
        final TextView[] daysView = new TextView[]{
                moTextView,
                tuTextView,
                weTextView,
                thTextView,
                frTextView,
                saTextView,
                suTextView
        };

        String binaryFormatDays = scheduleDays;
        // Short strings are padded with trailing zeros; for example, "101" becomes "1010000",
        // which is Monday and Wednesday.
        if (binaryFormatDays.length() < 7) {
            String extraPart = "";
            for (int index = 0; index < 7 - binaryFormatDays.length(); index++) {
                extraPart = extraPart.concat("0");
            }
            binaryFormatDays = binaryFormatDays.concat(extraPart);
        }

        dayFlags = new String[daysView.length];

        // A local copy of the daySelected values. The click listeners below share this array, so
        // the fields themselves stay unchanged.
        final boolean[] selected = new boolean[]{
                daySelectedMo,
                daySelectedTu,
                daySelectedWe,
                daySelectedTh,
                daySelectedFr,
                daySelectedSa,
                daySelectedSu
        };

        final TextView[] labels = new TextView[]{
                moTextView,
                tuTextView,
                weTextView,
                thTextView,
                frTextView,
                saTextView,
                suTextView
        };

        if (binaryFormatDays != null && !binaryFormatDays.isEmpty()) {
            for (int x = 0; x < binaryFormatDays.length(); x++) {
                // Each character becomes one dayFlags entry, in the same Monday-first order as
                // labels.
                dayFlags[x] = String.valueOf(binaryFormatDays.charAt(x));
                if (String.valueOf(dayFlags[x]).equalsIgnoreCase("1")) {
                    selected[x] = true;
                    labels[x].setTextColor(getResources().getColor(R.color.white_text));
                    labels[x].setPaintFlags(labels[x].getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                }
                else {
                    selected[x] = false;
                    labels[x].setTextColor(getResources().getColor(R.color.after_text));
                    labels[x].setPaintFlags(labels[x].getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
                }
            }
        }

        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            labels[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling keeps the label style, the selection array and dayFlags in step,
                    // and Save reads dayFlags directly.
                    if (!selected[index]) {
                        selected[index] = true;
                        labels[index].setTextColor(getResources().getColor(R.color.white_text));
                        labels[index].setPaintFlags(labels[index].getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        dayFlags[index] = "1";
                    } else {
                        selected[index] = false;
                        labels[index].setTextColor(getResources().getColor(R.color.after_text));
                        labels[index].setPaintFlags(labels[index].getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                        dayFlags[index] = "0";
                    }
                }
            });
        }
    }

    /**
     * Marks the popup visible at once, then slides it up from one screen height below over 500 ms.
     * fillAfter keeps it at the final position.
     */
    public void slideInPopup(final View v) {
        popupVisible = true;
        TranslateAnimation animation = new TranslateAnimation(0, 0, HotelActivity.screenHeight, 0);
        animation.setDuration(500);
        animation.setFillAfter(true);
        v.startAnimation(animation);
    }

    /**
     * Resets the picker state and the start time, but not the end time or dayFlags.
     * popupVisible drops at once, so a new popup can
     * open while this one is still sliding out. The view is removed only when the animation ends.
     */
    public void slideOutPopup(final View v) {
        popupVisible = false;
        endPickerActive = false;
        startPickerActive = false;
        startHour = 0;
        startMinute = 0;
        // The shared picker goes back to 00:00, so the next popup's picker starts there until a
        // label loads its time.
        timePicker.setCurrentMinute(0);
        timePicker.setCurrentHour(0);
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -HotelActivity.screenHeight);
        animation.setDuration(500);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removing the view only after the slide lets the animation finish on screen.
                rootLayout.removeView(v);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        v.startAnimation(animation);
    }


    /**
     * Turns each scheduler that has recurring days into MoodItems. Start and end become fractional
     * hours; for example, a start of 22:30 gives 22.5 and an end of "6:0" gives 6.0. The mood name
     * becomes an index into the config mood list. One MoodItem per day goes under that day's key,
     * and all of them share the same scheduler.
     */
    private void loadSchedulesByDay() {
        // Iterates over a copy of the manager's list, so changes to that list during the loop do
        // not affect it.
        ArrayList<ProfileScheduler> schedulers = new ArrayList<>(LmfSchedulerManager.getInstance().getSchedulers());
        for (final ProfileScheduler scheduler : schedulers) {
            ArrayList<String> days = scheduler.getRecurringDays();
            if (days != null && days.size() > 0) {
                // A missing or empty mood name is stored back on the scheduler as "Unknown".
                if (scheduler.getChange_to() == null || scheduler.getChange_to().isEmpty()) {
                    scheduler.setChange_to("Unknown");
                }

                String start_time = scheduler.getStart_time();
                // Start times carry a date and are read with the pattern yyyy-MM-dd/HH:mm. If
                // parsing fails, the start is the current time.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd/HH:mm");
                Date startDate = new Date();
                try {
                    startDate = df.parse(start_time);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Calendar c = Calendar.getInstance();
                c.setTime(startDate);
                float minute = c.get(Calendar.MINUTE);
                float x = c.get(Calendar.HOUR_OF_DAY) + minute / 60f;

                String end_time = scheduler.getEnd_time();
                float endX;
                try {
                    // End times are plain H:mm text, possibly unpadded like "6:0", and are split
                    // on the colon.
                    String endParts[] = end_time.split(":");
                    float endXPart = Integer.valueOf(endParts[0]);
                    // without a minute part the start minute is reused
                    if (endParts.length > 1) {
                        minute = Integer.valueOf(endParts[1]);
                    }
                    endX = endXPart + minute / 60f;
                } catch (Exception e) {
                    // display for 1 hr!
                    e.printStackTrace();
                    endX = x + 1f;
                }

                int moodIndex = 77;
                if (scheduler.getChange_to().equalsIgnoreCase("unknown")) {
                    moodIndex = 77;
                } else {
                    ConfigMood mood = LmfConfigManager.getInstance().getMoodByName(scheduler.getChange_to().toLowerCase());
                    // Names are looked up in lower case, and a mood that is not in the list gives
                    // an indexOf result of -1.
                    moodIndex = LmfConfigManager.getInstance().getMoods().indexOf(mood);
                }
                // A day string that is not yet in the map gets a new list before the item is
                // added.
                for (String day : days) {
                    if (!schedulesByDay.containsKey(day)) {
                        ArrayList<MoodItem> newDayScheduleList = new ArrayList<MoodItem>();
                        schedulesByDay.put(day, newDayScheduleList);
                    }
                    final MoodItem moodItem = new MoodItem(x, endX, moodIndex, scheduler);
                    schedulesByDay.get(day).add(moodItem);
                }

            }
        }
    }

    // Title of the item's mood, or the scheduler's own mood name when the index is not in the list
    private String moodTitleOf(MoodItem item) {
        if (item.moodIndex >= 0 && item.moodIndex < LmfConfigManager.getInstance().getMoods().size()) {
            return LmfConfigManager.getInstance().getMoods().get(item.moodIndex).getTitle();
        }
        return item.scheduler.getChange_to();
    }

    // Closes the start time picker and applies its value
    private void cancelStartTimePick() {
        startPickerActive = false;
        startTimeValue.setTextColor(getResources().getColor(R.color.after_text));
        startTimeLabel.setTextColor(getResources().getColor(R.color.after_text));
        CommonUtils.collapseView(getActivity(), timePicker);
        updateStartTimeText();
    }

    // BOUND TO A CHANGE IN TIME
    private void updateStartTimeText() {
        // Reads the picker into startHour and startMinute and shows the time in 12-hour form.
        // 15:05 becomes "03:05 PM", 12:00 stays "12:00 PM", and 00:10 shows as "00:10 AM".
        startHour = timePicker.getCurrentHour();
        String AmPm;
        int hour = timePicker.getCurrentHour();
        if (hour < 12) {
            AmPm = " AM";
        } else if (hour == 12) {
            AmPm = " PM";
        } else {
            hour = hour - 12;
            AmPm = " PM";
        }
        String hourString = String.valueOf(hour);
        hourString = "".concat(hour < 10 ? "0".concat(hourString) : hourString).concat(":");
        startMinute = timePicker.getCurrentMinute();
        String minString = String.valueOf(startMinute);
        minString = String.valueOf("").concat(startMinute < 10 ? "0".concat(minString) : minString);
        String completeString = hourString.concat(minString).concat(AmPm);
        startTimeValue.setText(completeString);
    }

    /**
     * Closes the end picker and applies its value to the end label and fields.
     */
    private void cancelEndTimePick() {
        endPickerActive = false;
        CommonUtils.collapseView(getActivity(), timePicker);
        endTimeLabel.setTextColor(getResources().getColor(R.color.after_text));
        endTimeValue.setTextColor(getResources().getColor(R.color.after_text));
        updateEndTimeText();
    }

    // BOUND TO CHANGES
    private void updateEndTimeText() {
        // Uses the same 12-hour formatting as the start side but writes endHour and endMinute; for
        // example, 18:30 shows "06:30 PM".
        endHour = timePicker.getCurrentHour();
        String AmPm = " AM";
        int hour = timePicker.getCurrentHour();

        if (hour < 12) {
            AmPm = " AM";
        } else if (hour == 12) {
            AmPm = " PM";
        } else {
            hour = hour - 12;
            AmPm = " PM";
        }
        String hourString = String.valueOf(hour);
        hourString = "".concat(hour < 10 ? "0".concat(hourString) : hourString).concat(":");
        endMinute = timePicker.getCurrentMinute();
        String minString = String.valueOf(endMinute);
        minString = String.valueOf("").concat(endMinute < 10 ? "0".concat(minString) : minString);
        String completeString = hourString.concat(minString).concat(AmPm);
        endTimeValue.setText(completeString);
    }

    /**
     * Saves the active profile, rebuilds schedulesByDay from the scheduler manager and pushes the
     * lists into the existing day views. It needs an attached activity for the application
     * context.
     */
    public void refreshSchedules() {
        LmfSDK.getInstance().getLmfProfileManager().storeProfile(getActivity().getApplicationContext(), LmfSDK.getInstance().getActiveProfile());
        schedulesByDay.clear();
        loadSchedulesByDay();
        dayAdapter.refreshDayViews();
    }

    /**
     * Shows the warning mark blinking from alpha 0.4 to 1.0 over one second, reversing without
     * end. The null check covers calls made before onCreateView has found the view.
     */
    public void showExclamation() {
        if (exclamationView == null) return;
        exclamationView.setVisibility(View.VISIBLE);
        Animation anim = new AlphaAnimation(0.4f, 1.0f);
        anim.setDuration(1000); //You can manage the time of the blink with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        exclamationView.startAnimation(anim);
    }

    public void hideExclamation() {
        if (exclamationView == null) return;
        // The endless blink is cancelled before the mark is hidden.
        if (exclamationView.getAnimation() != null) exclamationView.getAnimation().cancel();
        exclamationView.setVisibility(View.INVISIBLE);
    }

    /**
     * Drops the scheduler from the manager at once, then asks the bridge to delete it. On success
     * the refresh is posted twice in a row on the pager, so it runs after the UI work queued in
     * between. On failure only a debug log is written, and the manager keeps the removal.
     */
    public synchronized void removeSchedule(final ProfileScheduler scheduler) {
        LmfSchedulerManager.getInstance().removeScheduler(scheduler);
        LmfBridgeManager.getInstance().removeSchedulerFromBridge(scheduler, new ScheduleCreationListener() {
            @Override
            public void onSuccess() {
                calendarDaysPager.post(new Runnable() {
                    @Override
                    public void run() {

                        calendarDaysPager.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshSchedules();
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(int i, String s) {
                Log2.debug("Could not delete schedule " + s);
            }

            @Override
            public void onCreated() {

            }

            @Override
            public void onStateUpdate() {

            }
        });
    }

    /**
     * Writes an edited same-day scheduler to the bridge with the "updating" argument. Success
     * refreshes the pages. Failure removes the scheduler from the manager and shows a toast when
     * an activity is still attached.
     */
    public synchronized void updateSchedule(final ProfileScheduler scheduler, final ProfileRoom room) {
        LmfBridgeManager.getInstance().createScheduler(scheduler, room, getActivity().getApplicationContext(), "updating", true, new ScheduleCreationListener() {
            @Override
            public void onSuccess() {
                calendarDaysPager.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshSchedules();
                    }
                });
            }

            @Override
            public void onError(int i, String s) {
                if (getActivity()!=null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LmfSchedulerManager.getInstance().removeScheduler(scheduler);
                            Toast.makeText(getActivity(), "Schedule update failed!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onCreated() {

            }

            @Override
            public void onStateUpdate() {

            }
        });

    }

    /**
     * Writes the same-day part of an edited midnight-crossing schedule. Only after the bridge
     * accepts it does this create the 00:00-to-end part on the shifted days. Its inputs are
     * captured now, because the fields belong to the popup and can change before the bridge
     * answers.
     */
    public synchronized void replaceSchedule(final ProfileScheduler scheduler, final ProfileRoom room) {
        // This is the dayFlags array itself, not a copy. bindDayLabels gives each later popup a
        // new array, so this one keeps the days from this save.
        final String[] savedDayFlags = dayFlags;
        // Copied because save paths and later popups overwrite endHour and endMinute.
        final int savedEndHour = endHour;
        final int savedEndMinute = endMinute;
        final String nextDayMood = scheduler.getChange_to();
        LmfBridgeManager.getInstance().createScheduler(scheduler, room, getActivity().getApplicationContext(), "updating", true, new ScheduleCreationListener() {
            @Override
            public void onSuccess() {
                calendarDaysPager.post(new Runnable() {
                    @Override
                    public void run() {
                        // This runs when the bridge answers, not when the user saved. It uses the
                        // days, mood and end time kept when replaceSchedule was called.
                        String[] shiftedDays = new String[]{"0", "0", "0", "0", "0", "0", "0"};
                        for (int index = 0; index < savedDayFlags.length; index++) {
                            if (savedDayFlags[index].equalsIgnoreCase("1")) {
                                if ((index + 1) <= (savedDayFlags.length - 1)) {
                                    shiftedDays[index + 1] = savedDayFlags[index];
                                } else {
                                    // we hit sunday
                                    shiftedDays[0] = savedDayFlags[index];
                                }
                            }
                        }
                        String shiftedPath = "";
                        for (int index = 0; index < shiftedDays.length; index++) {
                            shiftedPath = shiftedPath.concat(shiftedDays[index]);
                        }

                        // The room is read again when the callback runs.
                        final ProfileRoom selectedRoom = LmfRoomManager.getInstance().getSingleProfileRoom();
                        final ProfileScheduler scheduler = new ProfileScheduler();
                        String nextDayMoodString = nextDayMood;
                        scheduler.setChange_to(nextDayMoodString);
                        String nextDayStart_time = ConvertData.makeExactDate(0, 0);

                        // An end on the full hour moves back one minute, so 06:00 is sent as 5:59.
                        // An end of 00:00 does not count as crossing midnight, so it never
                        // reaches here.
                        int nextDayEndHour = savedEndHour;
                        int nextDayEndMinute = savedEndMinute;
                        if (nextDayEndMinute == 0) {
                            nextDayEndHour = nextDayEndHour - 1;
                            nextDayEndMinute = 59;
                        }
                        String nextDayEnd_time = String.valueOf(nextDayEndHour).concat(":").concat(String.valueOf(nextDayEndMinute));

                        scheduler.setStart_time(nextDayStart_time);
                        scheduler.setEnd_time(nextDayEnd_time);
                        scheduler.setRoom(selectedRoom.getRoomIdentifier());
                        scheduler.setIsTimer(true);
                        scheduler.setIsEnabled(true);
                        scheduler.setRecurringDaysBinary(shiftedPath);
                        scheduler.setRecurringDays(shiftedPath);

                        // If this second write fails, only the next-day scheduler is removed from
                        // the manager, and the first part stays on the bridge.
                        LmfBridgeManager.getInstance().createScheduler(scheduler, selectedRoom, getActivity().getApplicationContext(), Calendar.getInstance().toString(), true, new ScheduleCreationListener() {
                            @Override
                            public void onSuccess() {
                                calendarDaysPager.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshSchedules();
                                    }
                                });
                            }

                            @Override
                            public void onError(int i, String s) {
                                if (getActivity()!=null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LmfSchedulerManager.getInstance().removeScheduler(scheduler);
                                            Toast.makeText(getActivity(), "Schedule update failed!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onCreated() {

                            }

                            @Override
                            public void onStateUpdate() {

                            }
                        });
                    }
                });
            }

            @Override
            public void onError(int i, String s) {

                if (getActivity()!=null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LmfSchedulerManager.getInstance().removeScheduler(scheduler);
                            Toast.makeText(getActivity(), "Schedule update failed!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onCreated() {

            }

            @Override
            public void onStateUpdate() {

            }
        });
    }

    /*
       Add a new schedule
     */
    public synchronized void addSchedule(final ProfileScheduler scheduler, final ProfileRoom room) {
        // The same two-step deferred write as replaceSchedule, for a new midnight-crossing
        // schedule. The start-to-23:59 part goes first, and on success the 00:00-to-end part
        // follows on the following days.
        final String[] savedDayFlags = dayFlags;
        final int savedEndHour = endHour;
        final int savedEndMinute = endMinute;
        final String nextDayMood = scheduler.getChange_to();
        LmfBridgeManager.getInstance().createScheduler(scheduler, room, getActivity().getApplicationContext(), Calendar.getInstance().toString(), true, new ScheduleCreationListener() {
            @Override
            public void onSuccess() {
                calendarDaysPager.post(new Runnable() {
                    @Override
                    public void run() {
                        // Same deferred next-day build as in replaceSchedule. The shift, the mood
                        // and the end time all come from the values kept when addSchedule was
                        // called.
                        String[] shiftedDays = new String[]{"0", "0", "0", "0", "0", "0", "0"};
                        for (int index = 0; index < savedDayFlags.length; index++) {
                            if (savedDayFlags[index].equalsIgnoreCase("1")) {
                                if ((index + 1) <= (savedDayFlags.length - 1)) {
                                    shiftedDays[index + 1] = savedDayFlags[index];
                                } else {
                                    // we hit sunday
                                    shiftedDays[0] = savedDayFlags[index];
                                }
                            }
                        }
                        String shiftedPath = "";
                        for (int index = 0; index < shiftedDays.length; index++) {
                            shiftedPath = shiftedPath.concat(shiftedDays[index]);
                        }

                        final ProfileRoom selectedRoom = LmfRoomManager.getInstance().getSingleProfileRoom();
                        final ProfileScheduler scheduler = new ProfileScheduler();
                        String nextDayMoodString = nextDayMood;
                        scheduler.setChange_to(nextDayMoodString);
                        String nextDayStart_time = ConvertData.makeExactDate(0, 0);

                        // For example, an end of 07:00 becomes "6:59" and 07:15 stays "7:15".
                        int nextDayEndHour = savedEndHour;
                        int nextDayEndMinute = savedEndMinute;
                        if (nextDayEndMinute == 0) {
                            nextDayEndHour = nextDayEndHour - 1;
                            nextDayEndMinute = 59;
                        }
                        String nextDayEnd_time = String.valueOf(nextDayEndHour).concat(":").concat(String.valueOf(nextDayEndMinute));

                        scheduler.setStart_time(nextDayStart_time);
                        scheduler.setEnd_time(nextDayEnd_time);
                        scheduler.setRoom(selectedRoom.getRoomIdentifier());
                        scheduler.setIsTimer(true);
                        scheduler.setIsEnabled(true);
                        scheduler.setRecurringDaysBinary(shiftedPath);
                        scheduler.setRecurringDays(shiftedPath);

                        LmfBridgeManager.getInstance().createScheduler(scheduler, selectedRoom, getActivity().getApplicationContext(), Calendar.getInstance().toString(), true, new ScheduleCreationListener() {
                            @Override
                            public void onSuccess() {
                                calendarDaysPager.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshSchedules();
                                    }
                                });
                            }

                            @Override
                            public void onError(int i, String s) {
                                if (getActivity()!=null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LmfSchedulerManager.getInstance().removeScheduler(scheduler);
                                            Toast.makeText(getActivity(), "Schedule update failed!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onCreated() {

                            }

                            @Override
                            public void onStateUpdate() {

                            }
                        });
                    }
                });
            }

            @Override
            public void onError(int i, String s) {

                if (getActivity()!=null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If the first write fails, it is removed from the manager and the
                            // next-day part is never built.
                            LmfSchedulerManager.getInstance().removeScheduler(scheduler);
                            Toast.makeText(getActivity(), "Schedule update failed!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onCreated() {

            }

            @Override
            public void onStateUpdate() {

            }
        });
    }
}
