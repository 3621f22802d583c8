/*
 * Lists stored schedules in a swipe-to-delete list and opens an editor for the one tapped. A
 * recurring schedule becomes a MoodItem, with start and end as fractional hours plus a mood index,
 * and opens the inherited popup. Other schedules go to the activity's timer or schedule editor
 * according to their type. Deleting removes the schedule from the scheduler manager and then from
 * the bridge. The inherited refreshing flag and a progress dialog hold off openNextScreen until
 * refreshSchedules or the error path clears them.
 */
package jalvevan.teltabex.com.lumifihotel.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuAdapter;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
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
import com.evtetia.lib.Profile;
import com.evtetia.lib.ProfileRoom;
import com.evtetia.lib.ProfileScheduler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.logging.Log2;
import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.adapters.RoomPagerAdapter;
import jalvevan.teltabex.com.lumifihotel.adapters.ScheduleListAdapter;
import jalvevan.teltabex.com.lumifihotel.model.MoodItem;
import jalvevan.teltabex.com.lumifihotel.tools.CommonUtils;

public class ScheduleListFragment extends ScheduleManagerFragment2 implements ScreenContract {
    View scheduleView;
    ViewPager roomPager;
    /**
     * Starts as the room manager's single profile room and is replaced whenever the pager reports
     * a selection.
     */
    ProfileRoom singleRoom;
    SwipeMenuListView scheduleListView;
    ProgressDialog progressDialog;
    ScheduleListAdapter scheduleAdapter;
    private RelativeLayout actionBar2;

    public ScheduleListFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((HotelActivity) getActivity()).setCurrentFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        scheduleView = inflater.inflate(R.layout.fragment_schedule_timer_list, null);

        actionBar2 = scheduleView.findViewById(R.id.actionbar);
        // The action bar is 7.75% of the screen height; a 1920 px screen gives 148.8, truncated to
        // 148.
        int actionbarHeight = (int) (HotelActivity.screenHeight * 0.0775f);
        actionBar2.getLayoutParams().height = actionbarHeight;

        roomPager = scheduleView.findViewById(R.id.roomPager);
        scheduleListView = scheduleView.findViewById(R.id.list_item);
        singleRoom = LmfRoomManager.getInstance().getSingleProfileRoom();
        // The adapter gets its own copy of the manager's list, so later changes show only when
        // refreshSchedules copies the list again.
        ArrayList<ProfileScheduler> schedulers = new ArrayList<>(LmfSchedulerManager.getInstance().getSchedulers());
        scheduleAdapter = new ScheduleListAdapter(getActivity().getApplicationContext(), schedulers);
        SwipeMenuAdapter swipeMenuAdapter = new SwipeMenuAdapter(getActivity().getApplicationContext(),
                scheduleAdapter);
        scheduleListView.setAdapter(swipeMenuAdapter);

        RelativeLayout swipeFralyoutContainer = (RelativeLayout) scheduleView.findViewById(R.id.swipe);
        // The swipe container is 12% of the screen height, so 230 px on a 1920 px screen.
        swipeFralyoutContainer.getLayoutParams().height = (int) ((12f * HotelActivity.screenHeight) / 100f);

        // Every row gets a single 90 dp delete item, so the click handler ignores the menu index
        // and always deletes.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {

                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity().getApplicationContext());

                deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));

                deleteItem.setWidth(CommonUtils.dpToPx(90));

                deleteItem.setIcon(R.drawable.delete_btn);
                menu.addMenuItem(deleteItem);
            }
        };


        scheduleListView.setMenuCreator(creator);

        // The pager holds only the single profile room.
        ArrayList<ProfileRoom> list = new ArrayList<>();
        list.add(LmfRoomManager.getInstance().getSingleProfileRoom());
        RoomPagerAdapter pagerAdapter = new RoomPagerAdapter(getActivity(), list) {

            @Override
            public void onRoomSelected(ProfileRoom room) {
                singleRoom = room;
            }
        };
        roomPager.setAdapter(pagerAdapter);

        scheduleListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                ProfileScheduler selectedSchedulePanel = scheduleAdapter.getSchedule(position);
                deleteSchedule(selectedSchedulePanel);
                return false;
            }
        });

        scheduleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ProfileScheduler selectedSchedulePanel = scheduleAdapter.getSchedule(position);
                ArrayList<String> daysOfWeekRecurring = selectedSchedulePanel.getRecurringDays();
                // Schedules with recurring days open the mood popup; all others are routed by
                // schedule type.
                if (daysOfWeekRecurring != null && daysOfWeekRecurring.size() > 0) {
                    // A missing mood name becomes "Unknown", which the case-insensitive check
                    // below turns into the fixed index.
                    if (selectedSchedulePanel.getChange_to() == null || selectedSchedulePanel.getChange_to().isEmpty()){
                        selectedSchedulePanel.setChange_to("Unknown");
                    }
                    String start_time = selectedSchedulePanel.getStart_time();

                    // If start_time does not parse as "yyyy-MM-dd/HH:mm", d keeps the current
                    // time. A parsed 07:45 gives start = 7.75.
                    SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd/HH:mm");
                    Date d = new Date();
                    try {
                        d = displayFormat.parse(start_time);
                    } catch (ParseException e) {
                        Log2.error(e.toString());
                    }
                    Calendar startTimeCal = Calendar.getInstance();
                    startTimeCal.setTime(d);
                    float start = startTimeCal.get(Calendar.HOUR_OF_DAY);
                    start += ((float) startTimeCal.get(Calendar.MINUTE)) / 60;

                    String end_time = selectedSchedulePanel.getEnd_time();

                    float end;
                    try {
                        // end_time is read as "HH" or "HH:mm". "22:30" gives 22.5, and "22" with a
                        // start minute of 45 gives 22.75. Any parse failure gives start + 1.
                        String[] s = end_time.split(":");
                        end = Integer.valueOf(s[0]);
                        if (s.length>1)
                            end+=Integer.valueOf(s[1])/60f;
                        else
                            // no minutes in the end time: the start's minutes are used
                            end += ((float) startTimeCal.get(Calendar.MINUTE)) / 60;
                    }catch (Exception e){
                        Log2.error(e.toString());
                        end = start+1;
                    }


                    int moodIndex = -1;
                    // "unknown" uses the fixed index 77. Any other name is lowercased, looked up,
                    // and its position in the moods list is used.
                    if (selectedSchedulePanel.getChange_to().equalsIgnoreCase("unknown")){
                        moodIndex = 77;
                    } else {
                        ConfigMood mood = LmfConfigManager.getInstance().getMoodByName(selectedSchedulePanel.getChange_to().toLowerCase());
                        moodIndex = LmfConfigManager.getInstance().getMoods().indexOf(mood);
                    }
                    // The popup receives the mood index, the item carrying the hours and the
                    // schedule, and a null third argument.
                    MoodItem item = new MoodItem(start,end,moodIndex,  selectedSchedulePanel);
                    showPopup(item.moodIndex, item, null);

                } else {
                    // Sleep and sunrise share showTimerEditFragment, and wakeup and sunset share
                    // showScheduleEditFragment, told apart by the flag; the latter two need an active
                    // profile.
                    ScheduleType timerType = ScheduleType.fromInt(selectedSchedulePanel.getScheduleType());
                    switch (timerType){
                        case SleepTimer:{
                            ((HotelActivity) getActivity()).showTimerEditFragment(false, true);
                            break;
                        }
                        case WakeupTimer:{
                            Profile evteTia = LmfSDK.getInstance().getActiveProfile();
                            if (evteTia != null) {
                                ((HotelActivity) getActivity()).showScheduleEditFragment(evteTia.getId(), false, true);
                            }
                            break;
                        }
                        case SunriseTimer:{
                            ((HotelActivity) getActivity()).showTimerEditFragment(true, true);
                            break;
                        }
                        case SunsetTimer:{
                            Profile evteTia = LmfSDK.getInstance().getActiveProfile();
                            if (evteTia != null) {
                                ((HotelActivity) getActivity()).showScheduleEditFragment(evteTia.getId(), true, true);
                            }
                            break;
                        }
                    }
                }
            }
        });



        View addScheduleLayout = scheduleView.findViewById(R.id.add_schedule_layout);
        addScheduleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Profile evteTia = LmfSDK.getInstance().getActiveProfile();
                if (evteTia != null) {
                    // Adding a schedule opens the popup with index -1 and no item, and only while
                    // a profile is active.
                    showPopup(-1, null, null);
                }

            }
        });

        // The view is shifted by the activity's current drawer offset.
        scheduleView.setTranslationX(HotelActivity.drawerOffset);

        progressBar = scheduleView.findViewById(R.id.progress_bar);
        progressWrapper = scheduleView.findViewById(R.id.progress_wrapper);

        // Consuming every touch on the progress wrapper keeps taps from reaching the list while it
        // is visible.
        progressWrapper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return scheduleView;
    }

    @Override
    public void openNextScreen() {
        // Ignored while a delete is running. An open popup is slid out first. Otherwise the mood
        // switcher opens for the active profile, and nothing happens when no profile is active.
        if (refreshing) return;
        if (popupShowing) {
            slideOut(popupView);
        } else {
            Bundle bundle = new Bundle();
            LmfSDK evteTia = LmfSDK.getInstance();
            if (evteTia.getActiveProfile() == null) return;
            bundle.putString("profile_id", evteTia.getActiveProfile().getId());

            MoodSwitcherFragment moodSwitcherFragment2 = new MoodSwitcherFragment();
            moodSwitcherFragment2.setArguments(bundle);
            ((HotelActivity) getActivity()).showFragment(moodSwitcherFragment2);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((HotelActivity) getActivity()).drawerLayout.closeDrawer(3);
    }


    @Override
    public void refreshSchedules() {
        if (getActivity() == null) return;
        // Posting to the UI thread lets the delete callbacks call this from any thread. refreshing
        // is cleared only when a visible progress dialog is dismissed.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<ProfileScheduler> schedulers = new ArrayList<>(LmfSchedulerManager.getInstance().getSchedulers());
                scheduleAdapter.setSchedules(schedulers);

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    refreshing = false;
                }
            }
        });
    }


    /**
     * The order is: show the progress dialog, set refreshing, remove the schedule from the
     * manager, then ask the bridge to remove it. The creation and state callbacks do nothing here.
     */
    public synchronized void deleteSchedule(final ProfileScheduler scheduler) {
        final Context appContext = getActivity().getApplicationContext();
        progressDialog = ProgressDialog.show(getActivity(), "", "Deleting...");
        refreshing = true;
        LmfSchedulerManager.getInstance().removeScheduler(scheduler);

        LmfBridgeManager.getInstance().removeSchedulerFromBridge(scheduler, new ScheduleCreationListener() {
            @Override
            public void onCreated() {

            }

            @Override
            public void onStateUpdate() {
            }

            @Override
            public void onSuccess() {
                // On success, the active profile is stored with the schedule gone and the list is
                // reloaded from the manager.
                LmfProfileManager.getInstance().storeProfile(appContext, LmfSDK.getInstance().getActiveProfile());
                refreshSchedules();
            }

            @Override
            public void onError(int status, String message) {
                // On error, refreshing is cleared here directly, and the dialog and toast are
                // handled only if the fragment is still attached.
                refreshing = false;
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                if (progressDialog.isShowing())
                                    progressDialog.dismiss();
                            }
                            Toast.makeText(getActivity(), "Failed!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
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
        return "ScheduleAndTimerFragmentList";
    }
}
