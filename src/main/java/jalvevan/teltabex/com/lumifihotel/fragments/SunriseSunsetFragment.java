/*
 * Builds a screen that creates or disables one sunrise-timed or sunset-timed lighting schedule for
 * a room, showing either a sunrise half or a sunset half of one layout. onCreateView binds the
 * views, starts a background load of all bridge schedules to show the next matching one, and
 * starts SunTimesTask for today's sun times, with times kept in shared preferences used until
 * fresh ones arrive. Four expandable offset lists and two mood pagers fill the fields (offset
 * labels, before/after flags, selectedMood) that the action button turns into an hour and minute
 * shift of the sun time. Saving and disabling call the bridge on a plain thread, wait a fixed
 * second and then post navigation to the schedule list or the mood switcher on the main thread.
 * Several flags and the selected list rows are static, so they carry over between instances of the
 * fragment.
 */
package jalvevan.teltabex.com.lumifihotel.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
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

import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.adapters.BeforeAfterListAdapter;
import jalvevan.teltabex.com.lumifihotel.adapters.MoodPagerAdapter;
import jalvevan.teltabex.com.lumifihotel.network.SunTimesTask;
import jalvevan.teltabex.com.lumifihotel.tools.CommonUtils;
import app.logging.Log2;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SunriseSunsetFragment extends Fragment implements SunTimesTask.SunTimesCallback, ScreenContract {

	private RelativeLayout actionBar;
	private Calendar calendar;
	/**
	 * The sunset start row is bound to the id start_time_layout, and the sunrise rows to
	 * time_picker_button and duration_layout, so the ids do not match the field names; check
	 * onCreateView before changing a layout id.
	 */
	private RelativeLayout sunsetStartLayout;
	RelativeLayout sunsetEndLayout;
	private RelativeLayout sunriseStartLayout;
	private RelativeLayout sunriseEndLayout;
	/**
	 * Last row picked in each offset list. The next pick dims it unless the new row shows the same
	 * text. Because these are static, a row view from an earlier instance of the fragment can
	 * still be held here when a new instance starts.
	 */
	public static TextView selectedSunriseStartItem;
	public static TextView selectedSunriseEndItem;
	public static TextView selectedSunsetStartItem;
	public static TextView selectedSunsetEndItem;
	/**
	 * True while the matching offset list is expanded. Tapping the row above a list flips it and
	 * chooses between expand and collapse, and picking an offset sets it back to false.
	 */
	private boolean sunriseStartExpanded = false;
	private boolean sunriseEndExpanded = false;
	private boolean sunsetStartExpanded = false;
	private boolean sunsetEndExpanded = false;
	TextView sunriseStartOffsetLabel;
	TextView sunriseEndOffsetLabel;
	TextView sunsetStartOffsetLabel;
	TextView sunsetEndOffsetLabel;
	ListView sunriseStartList;
	ListView sunriseEndList;
	ListView sunsetStartList;
	ListView sunsetEndList;
	
	/**
	 * These before/after flags and selected views are public static, so their values persist
	 * across fragment instances. Before is the side the lists and labels show until After is
	 * tapped, and the one the save applies.
	 */
	public static boolean sunriseStartBefore = true;
	public static boolean sunriseStartAfter;
	public static boolean sunriseEndBefore = true;
	public static boolean sunriseEndAfter;
	
	public static boolean sunsetStartBefore = true;
	public static boolean sunsetStartAfter;
	public static boolean sunsetEndBefore = true;
	public static boolean sunsetEndAfter;
	
	/**
	 * Header labels last handled by any of the four list handlers; all four lists share these two
	 * fields.
	 */
	TextView afterLabel;
	TextView beforeLabel;
	boolean timerMode = true;
	/**
	 * isSunrise chooses which half of the screen is shown, which next-schedule row becomes visible
	 * and which branch the save button takes. The two tab handlers keep isSunrise and isSunset
	 * opposite.
	 */
	private boolean isSunrise = false;
	private boolean isSunset = false;
	/**
	 * Mood title saved as the schedule's change_to. Either mood pager writes it, and onCreateView
	 * resets it to Off after its other setup.
	 */
	private String selectedMood = "";
	/**
	 * Open state of the sunrise and sunset mood pagers, flipped by their switch rows.
	 */
	boolean timerPickerOpen = false;
	boolean schedulePickerOpen = false;
	
	/**
	 * Label chosen in each offset list, such as 30 MINUTES. A start offset that is still empty
	 * makes the save fail with a toast.
	 */
	private String sunriseStartOffset = "";
    private String sunriseEndOffset = "";
    private String sunsetStartOffset = "";
    private String sunsetEndOffset = "";
    
	/**
	 * Milliseconds that scrollToView waits, plus 10, before it scrolls.
	 */
	int scrollDelay = 300;
	TextView startTimeLabel;
	TextView endTimeLabel;
	ImageView timerIcon;
	ImageView scheduleIcon;
	ScrollView scrollContainer;
	ProfileRoom selectedRoom;
	ViewPager timerPager;
	SharedPreferences preferences;
	ViewPager schedulePager;
	TextView timerText;
	TextView scheduleText;
	LinearLayout sunriseContainer;
	LinearLayout sunsetContainer;
	View timerSwitchWrapper;
	View scheduleSwitchWrapper;
	private TextView sunriseMoodLabel;
	private TextView sunsetMoodLabel;
	TextView sunTimeLabel;
	View rootView;
	TextView headerLabel;
	
	ToggleButton sunriseEnabledToggle;
	ToggleButton sunsetEnabledToggle;
	
	/**
	 * The label texts are what sunTimeLabel shows, and sunriseValue and sunsetValue are the base
	 * times passed to ConvertData when a save builds its start time.
	 */
	String sunsetLabelText = "";
	String sunriseLabelText = "";
	String sunsetValue = "";
	String sunriseValue = "";
	
	Handler handler;
	private ProgressDialog progressDialog;
	View hamburgerButton;
	
	/**
	 * Read from the saved state key fromList in onCreate. When true, the root view is shifted by
	 * the drawer offset and onViewCreated skips closing the drawer.
	 */
	boolean restoredFromList = false;
	
	ProgressBar progressBar;
	RelativeLayout progressWrapper;
	/**
	 * While true, openNextScreen returns without navigating.
	 */
	boolean busy = false;
	
	/**
	 * Registers this fragment as the host activity's current fragment and recovers
	 * restoredFromList from the saved state. Any exception while reading it is swallowed, which
	 * leaves the flag false.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((HotelActivity)getActivity()).setCurrentFragment(this);
		
		if (savedInstanceState != null){
			
			try{
				restoredFromList = savedInstanceState.getBoolean("fromList");
			}catch(Exception e){
				
			}
		}
		
	}
	
	/**
	 * Schedule found by the matching load task, or null if none matched. The save hands it to
	 * disableSchedule when its toggle is off.
	 */
	ProfileScheduler sunriseSchedule;
	ProfileScheduler sunsetSchedule;
	/**
	 * Alarm views belong to the sunset next-schedule row, and Timer views to the sunrise row.
	 */
	TextView previousAlarmTime;
	TextView previousTimerTime;
	TextView previousAlarmIcon;
	TextView previousTimerIcon;
	TextView previousAlarmLabel;
	TextView previousTimerLabel;
	
	/**
	 * Sun times as last fetched or read from preferences. onSuccess2 writes them back to
	 * preferences.
	 */
	String sunsetTime;
	String sunriseTime;
	
	/**
	 * Reads the arguments is_sunrise, is_sunset, from_list, selected_room, item_clicked and
	 * change_to, binds every view, shows the sunrise or the sunset half and starts the schedule
	 * load and the sun-time fetch. The hamburger button stays hidden until the cancel action shows
	 * it again.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		preferences =  PreferenceManager.getDefaultSharedPreferences(container.getContext());
		isSunrise = getArguments().getBoolean("is_sunrise", false);
		isSunset = getArguments().getBoolean("is_sunset", false);
		launchedFromList = getArguments().getBoolean("from_list", false);
		
		hamburgerButton = getActivity().findViewById(R.id.hamburger_menu_btn);
		hamburgerButton.setVisibility(View.INVISIBLE);
		
		rootView = inflater.inflate(R.layout.fragment_sunset_sunrise, null);
		
		actionBar = (RelativeLayout) rootView.findViewById(R.id.actionbar);
		// The action bar takes 7.75% of the screen height, truncated to whole pixels: a 1920 px
		// screen gives 148.8, stored as 148.
		int barHeight = (int)(HotelActivity.screenHeight * .0775f);
		actionBar.getLayoutParams().height = barHeight;
		
		ImageView logo = (ImageView)rootView.findViewById(R.id.logo_timer);
		if(HotelActivity.logoBitmap != null) {
			logo.setImageBitmap(HotelActivity.logoBitmap);
		}
		
		scrollContainer = (ScrollView)rootView.findViewById(R.id.scroll_container_sun);
		sunsetStartLayout = (RelativeLayout)rootView.findViewById(R.id.start_time_layout);
		timerText = (TextView)rootView.findViewById(R.id.timerTextView);
		
		// Both next-schedule rows start hidden. A load task shows one only after it finds a
		// matching schedule.
		LinearLayout nextAlarmLayout = (LinearLayout)rootView.findViewById(R.id.next_alarm_layout);
		nextAlarmLayout.setVisibility(View.GONE);
		LinearLayout nextTimerLayout = (LinearLayout)rootView.findViewById(R.id.next_timer_layout);
		nextTimerLayout.setVisibility(View.GONE);
		
		timerIcon = (ImageView)rootView.findViewById(R.id.imageViewTimer);
		sunriseContainer = (LinearLayout)rootView.findViewById(R.id.sunrise_ll);
		timerPager = (ViewPager)rootView.findViewById(R.id.groupPagerTimer);
		timerSwitchWrapper = rootView.findViewById(R.id.change_to_timer_wrapper);
		sunriseMoodLabel = (TextView)rootView.findViewById(R.id.textView9);
		sunriseStartLayout = (RelativeLayout)rootView.findViewById(R.id.time_picker_button);
		sunriseEndLayout = (RelativeLayout)rootView.findViewById(R.id.duration_layout);
		sunriseStartOffsetLabel = (TextView)rootView.findViewById(R.id.textView4);
		sunriseEndOffsetLabel = (TextView)rootView.findViewById(R.id.textView5);
		sunsetStartOffsetLabel = (TextView)rootView.findViewById(R.id.start_time_tv);
		sunsetEndOffsetLabel = (TextView)rootView.findViewById(R.id.textView15);
		
		// The four offset lists get the same divider drawable; fitListHeight counts its height
		// between rows.
		sunriseStartList = (ListView)rootView.findViewById(R.id.listView_minutes);
		sunriseStartList.setDivider(this.getResources().getDrawable(R.drawable.divider));  
		
		sunriseEndList = (ListView)rootView.findViewById(R.id.listview_endtime);
		sunriseEndList.setDivider(this.getResources().getDrawable(R.drawable.divider));  
		
		sunsetStartList = (ListView)rootView.findViewById(R.id.listView_start_sunset);
		sunsetStartList.setDivider(this.getResources().getDrawable(R.drawable.divider));  
		
		sunsetEndList = (ListView)rootView.findViewById(R.id.listView_end_sunset);
		sunsetEndList.setDivider(this.getResources().getDrawable(R.drawable.divider));  
		
		// Checked by a load task when a matching schedule exists. The save reads it to choose
		// between creating a schedule and disabling one.
		sunriseEnabledToggle =(ToggleButton)rootView.findViewById(R.id.toggleButton1);
		
		
		headerLabel = (TextView)rootView.findViewById(R.id.textView3);
		
		previousAlarmTime = (TextView)rootView.findViewById(R.id.previous_alarm);
		previousTimerTime = (TextView)rootView.findViewById(R.id.previous_timer);
		previousAlarmIcon = (TextView)rootView.findViewById(R.id.previous_alarm_icon);
		previousTimerIcon = (TextView)rootView.findViewById(R.id.previous_timer_icon);
				
		previousAlarmLabel = (TextView)rootView.findViewById(R.id.previous_alarm_text);
		previousTimerLabel = (TextView)rootView.findViewById(R.id.previous_timer_text);
		
		
		scheduleIcon = (ImageView)rootView.findViewById(R.id.imageViewSchedule);
		sunsetContainer = (LinearLayout)rootView.findViewById(R.id.sunset_ll);
		schedulePager = (ViewPager)rootView.findViewById(R.id.groupPagerSchedule);
		scheduleSwitchWrapper = rootView.findViewById(R.id.change_to_schedule_wrapper);
		sunsetMoodLabel = (TextView)rootView.findViewById(R.id.change_onn_off_tv);
		sunsetEnabledToggle =(ToggleButton)rootView.findViewById(R.id.toggleButton);
		scheduleText = (TextView)rootView.findViewById(R.id.scheduleTextView);
		
		startTimeLabel = (TextView)rootView.findViewById(R.id.start_time);
		endTimeLabel = (TextView)rootView.findViewById(R.id.end_time);
		
		// addActionButton is declared near openScheduleScreen; it is the save button whose handler
		// is set in setupListeners.
		addActionButton = (TextView)rootView.findViewById(R.id.schedule_timer_add_action);
		
		// selected_room may be absent. The room manager's single room is then used, and the save
		// reads its room identifier.
		selectedRoom = getArguments().getParcelable("selected_room");
		if(selectedRoom == null) {
			selectedRoom = LmfRoomManager.getInstance().getSingleProfileRoom();
		}
		
		sunsetEndLayout = (RelativeLayout)rootView.findViewById(R.id.duration_layout_schedule);
		
		// item_clicked presets the sunrise mood label from change_to and relabels the action
		// button SAVE. selectedMood itself is overwritten further down.
		if(this.getArguments().getBoolean("item_clicked")) {
			String changeLabel = this.getArguments().getString("change_to");
			selectedMood = changeLabel;
			sunriseMoodLabel.setText(changeLabel);
			
			addActionButton.setText("SAVE");
		}
		
		
		sunTimeLabel = (TextView)rootView.findViewById(R.id.textView7);
		
		
		// The active tab text is set in MONOSPACE and the other in SANS_SERIF. The same pattern is
		// used by the tab handlers in setupListeners.
		if(isSunrise) {
			String changeLabel = "Off";
			selectedMood = changeLabel;
			sunriseMoodLabel.setText(changeLabel);
			
			timerText.setTypeface(Typeface.MONOSPACE);
			scheduleText.setTypeface(Typeface.SANS_SERIF);
			timerMode = true;
			sunriseContainer.setVisibility(View.VISIBLE);
			sunsetContainer.setVisibility(View.GONE);
			timerIcon.setVisibility(View.VISIBLE);
			scheduleIcon.setVisibility(View.GONE);
			
			loadSunriseSchedule();
		} else {
			sunsetMoodLabel.setText(selectedMood);
			timerText.setTypeface(Typeface.SANS_SERIF);
			scheduleText.setTypeface(Typeface.MONOSPACE);
			timerMode = false;
			sunriseContainer.setVisibility(View.GONE);
			sunsetContainer.setVisibility(View.VISIBLE);
			timerIcon.setVisibility(View.GONE);
			scheduleIcon.setVisibility(View.VISIBLE);
			
			loadSunsetSchedule();
		}
		
		// setupListeners and setupAdapters both dereference the views bound above, so they must
		// run after those bindings. The handlers read the adapters only when they fire, so the
		// adapters can be attached after the listeners.
		initCalendar();
		setupListeners();
		setupAdapters();
		
		// This replaces the mood set by the item_clicked and sunrise branches. A save then sends
		// Off until a mood page is selected, although the label may still show the earlier text.
		selectedMood = "Off";
		// Keeps the view offset by the drawer width when it is restored from the list.
		if(restoredFromList) {
			rootView.setTranslationX(HotelActivity.drawerOffset);
		}
		
		
		// The fetch runs only when is_sunrise or is_sunset was true; otherwise the base values
		// stay empty. loadSavedSunTimes fills the label and base values from preferences right
		// after the task is started, and onSuccess2 or onFailure updates them once the task
		// reports.
		if (isSunrise || isSunset){
		
			SunTimesTask getSunTimes = new SunTimesTask(this, HotelActivity.profileUsername);		
			getSunTimes.execute();
			loadSavedSunTimes();		
		}
		
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
		progressWrapper = (RelativeLayout) rootView.findViewById(R.id.progress_wrapper);
		
		// Returning true consumes every touch on the progress wrapper, so views beneath it get no
		// input while it is visible.
		progressWrapper.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		return rootView;
	}

    /**
     * Both load tasks write this field on their background thread and read it in their
     * onPostExecute. The list is also handed to the scheduler manager, so the manager's list is
     * replaced on each load.
     */
    ArrayList<ProfileScheduler> schedules = new ArrayList<ProfileScheduler>();
    
	/**
	 * Fetches all schedules off the main thread, then on the main thread takes the first
	 * SunriseTimer schedule whose start time parses. It shows that schedule's time and mood,
	 * checks the sunrise toggle and keeps the schedule in sunriseSchedule. Unlike the sunset load,
	 * it does not compare the start time with the current time.
	 */
	private void loadSunriseSchedule() {
		  new AsyncTask<Void, Void, Void>() {

	            @Override
	            protected void onPreExecute() {}

	            @Override
	            protected Void doInBackground(Void... params) {
	                schedules = LmfBridgeManager.getInstance().getAllSchedules();
	                LmfSchedulerManager.getInstance().setSchedulers(schedules);
	                return null;
	            }

	            @SuppressLint("SimpleDateFormat") protected void onPostExecute(Void param){
	            	ProfileScheduler schedulerWeWillUse = null;
	            	Date timeWeWillUse = new Date();
	            	boolean setSchedule = false;
	            	// A null or empty list leaves the row hidden and the toggle as it was.
	            	if(schedules!=null && schedules.size()>0){
	                    for (int i = 0; i < schedules.size(); i++){
	                    	// Once a schedule is taken, setSchedule makes later iterations skip,
	                    	// so the first match in list order wins.
	                    	if(!setSchedule){
	                    		ProfileScheduler scheduler = schedules.get(i);
	                    		int scheduleTypeValue = scheduler.getScheduleType();
	                    		
	                    		if (scheduleTypeValue == ScheduleType.SunriseTimer.getValue()) {
	                    			
	                    			String startTime = scheduler.getStart_time();
									// Start times must read yyyy-MM-dd/HH:mm:ss. One that fails to
									// parse is logged and skipped, and the search moves on to the
									// next schedule.
									DateFormat format = new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss");
									Date previousSchedulerTime;
									try{
										previousSchedulerTime = format.parse(startTime);
										{
											schedulerWeWillUse = scheduler;
											timeWeWillUse = previousSchedulerTime;
											setSchedule = true;
										}
									}catch(ParseException ex){
										Log2.error(ex.toString());
									}
	                    		}
	                    	}
	                    }
	                    
	                    if(setSchedule){
	                    	final LinearLayout nextTimerLayout = (LinearLayout)rootView.findViewById(R.id.next_timer_layout);
	                    	nextTimerLayout.setVisibility(View.VISIBLE);
		                    // Hours are not padded but minutes are: 6:05 becomes at: 6:05, and
		                    // 18:30 becomes at: 18:30. The char '0' and the empty string both join
		                    // the text as plain characters.
		                    String text = "at: "+ timeWeWillUse.getHours()+":"+ (timeWeWillUse.getMinutes()<10 ? '0' : "") +timeWeWillUse.getMinutes();
		                    previousTimerTime.setText(text);
		                    
		                    // change_to equal to Off in any case shows Off. Any other name is
		                    // looked up in lowercase and shows the mood's custom title, or Unknown
		                    // when no mood has that name. Without change_to, mood index 0 shows
		                    // Off and every other index shows Unknown.
		                    if(schedulerWeWillUse.getChange_to()!=null){
		                    	if(schedulerWeWillUse.getChange_to().equalsIgnoreCase("Off")){
		                    		previousTimerIcon.setText(("Off"));
		                    	}else{
		                    		ConfigMood mood = LmfConfigManager.getInstance().getMoodByName(schedulerWeWillUse.getChange_to().toLowerCase());
		                    		String moodTitle = "Unknown";
		                    		if(mood!=null){
		                    			moodTitle = mood.getCustomTitle();
		                    		}
		                    		previousTimerIcon.setText(moodTitle);
		                    	}
		                    }else{
		                    	if(schedulerWeWillUse.getDescriptionMoodIndex()==0){
	                    			previousTimerIcon.setText(("Off"));
	                    		} else if (schedulerWeWillUse.getDescriptionMoodIndex()==77) {
	                    		
									previousTimerIcon.setText(("Unknown"));
	 
								} else {
									previousTimerIcon.setText(("Unknown"));
								}
		                    }
		                    
		                    // The row's views are made visible only if the sunrise half is still
		                    // active when the task finishes, because the user may have switched
		                    // tabs in the meantime.
		                    if(isSunrise){
		                    
		                    previousTimerTime.setVisibility(View.VISIBLE);
		                    previousTimerLabel.setVisibility(View.VISIBLE);
		                    previousTimerIcon.setVisibility(View.VISIBLE);
		                    
		                    // After the next layout pass, a row at least as wide as
		                    // HotelActivity.screenWidth minus 10 is stacked vertically and
		                    // centered, and the sun-time label stays above it. The listener then
		                    // removes itself, so the check runs once.
		                    nextTimerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
								
								@Override
								public void onGlobalLayout() {
									
									if(nextTimerLayout.getWidth()>=(HotelActivity.screenWidth)-10){
										nextTimerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
										nextTimerLayout.setOrientation(LinearLayout.VERTICAL);
										RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)sunTimeLabel.getLayoutParams();
										params1.addRule(RelativeLayout.ABOVE, R.id.next_timer_layout);
										sunTimeLabel.setLayoutParams(params1);
										
									}
									
									// API levels below 16 only have the older name of the removal
									// method.
									if(Build.VERSION.SDK_INT<16){
										nextTimerLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
										}else{
											nextTimerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
										}
									}
							});
		                    
		                    // The label is placed above the row whatever width the row ends up
		                    // with.
		                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)sunTimeLabel.getLayoutParams();
							params.addRule(RelativeLayout.ABOVE, R.id.next_timer_layout);
							sunTimeLabel.setLayoutParams(params);
		                    }
		                    
		                    // A found schedule turns the toggle on, so saving with the toggle
		                    // switched off sends this schedule to disableSchedule.
		                    sunriseEnabledToggle.setChecked(true);
		                    sunriseSchedule = schedulerWeWillUse;
	                    }
	                    
	                    
	            	}
	            }
		  }.execute();
	}
	
	/**
	 * Follows the same flow as loadSunriseSchedule for SunsetTimer schedules, with two
	 * differences. Start times are parsed as yyyy-MM-dd/HH:mm, and a schedule counts only if its
	 * start is not earlier than now.
	 */
	private void loadSunsetSchedule() {
		  new AsyncTask<Void, Void, Void>() {

	            @Override
	            protected void onPreExecute() {}

	            @Override
	            protected Void doInBackground(Void... params) {
	                schedules = LmfBridgeManager.getInstance().getAllSchedules();
	                LmfSchedulerManager.getInstance().setSchedulers(schedules);

	                return null;
	            }

	            @SuppressLint("SimpleDateFormat") protected void onPostExecute(Void param){
	            	ProfileScheduler schedulerWeWillUse = null;
	            	Date timeWeWillUse = new Date();
	            	// now is taken once when the task finishes, so every candidate is compared
	            	// with the same moment.
	            	Date now = new Date();
	            	boolean setSchedule = false;
	            	if(schedules!=null && schedules.size()>0){
	                    for (int i = 0; i < schedules.size(); i++){
	                    	if(!setSchedule){
	                    		ProfileScheduler scheduler = schedules.get(i);
	                    		int scheduleType = scheduler.getScheduleType();
	                    		if (scheduleType == ScheduleType.SunsetTimer.getValue()){

	                     		if(schedulerWeWillUse != null){
	                    		
	                    			
	                    			}else{
		                    			String startTime = scheduler.getStart_time();
										DateFormat format = new SimpleDateFormat("yyyy-MM-dd/HH:mm");
										Date previousSchedulerTime;
										try{
											previousSchedulerTime = format.parse(startTime);
											
											// Date.compareTo gives -1 only for an earlier date. A
											// start one minute in the past is therefore skipped,
											// while a start equal to now gives 0 and is taken.
											if(previousSchedulerTime.compareTo(now) != -1) { 
												schedulerWeWillUse = scheduler;
												timeWeWillUse = previousSchedulerTime;
												setSchedule = true;
											}
									       
										}catch(ParseException ex){
											Log2.error(ex.toString());
										}
	                    			}
	                    		}
	                    	}
	                    }
	                    
	                    if(setSchedule){
	                    	final LinearLayout nextAlarmLayout = (LinearLayout)rootView.findViewById(R.id.next_alarm_layout);
	                    	nextAlarmLayout.setVisibility(View.VISIBLE);
	                    	// Built the same way as the sunrise text; 21:07 gives at: 21:07.
	                    	String text = "at: "+ timeWeWillUse.getHours()+":"+ (timeWeWillUse.getMinutes()<10 ? '0' : "") +timeWeWillUse.getMinutes();
		                    previousAlarmTime.setText(text);
		                    if(schedulerWeWillUse.getChange_to()!=null){
		                    	if(schedulerWeWillUse.getChange_to().equalsIgnoreCase("Off")){
		                    		previousAlarmIcon.setText(("Off"));
		                    	}else{
		                    		ConfigMood mood = LmfConfigManager.getInstance().getMoodByName(schedulerWeWillUse.getChange_to().toLowerCase());
		                    		String moodTitle = "Unknown";
		                    		if(mood!=null){
		                    			moodTitle = mood.getCustomTitle();
		                    		}
		                    		previousAlarmIcon.setText(moodTitle);
		                    	}
		                    }else{
		                    	if(schedulerWeWillUse.getDescriptionMoodIndex()==0){
		                    		
	                    			previousAlarmIcon.setText(("Off"));
	                    		} else if (schedulerWeWillUse.getDescriptionMoodIndex()==77) {
	                    		
									previousAlarmIcon.setText(("Unknown"));
	 
								} else {
									previousAlarmIcon.setText(("Unknown"));
								}
		                    }
		                    
		                    // Shown only while the sunset half is active. Unlike the sunrise row,
		                    // the sun-time label is not moved above this row.
		                    if(!isSunrise){
		                    
		                    previousAlarmTime.setVisibility(View.VISIBLE);
		                    previousAlarmLabel.setVisibility(View.VISIBLE);
		                    previousAlarmIcon.setVisibility(View.VISIBLE);
		                    
		                    nextAlarmLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
								
								@Override
								public void onGlobalLayout() {
									
									if(nextAlarmLayout.getWidth()>=(HotelActivity.screenWidth)-10){
										nextAlarmLayout.setGravity(Gravity.CENTER_HORIZONTAL);
										nextAlarmLayout.setOrientation(LinearLayout.VERTICAL);
									}
									
									if(Build.VERSION.SDK_INT<16){
										nextAlarmLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
										}else{
											nextAlarmLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
										}
									}
							});
		                    
		                    }
		                    
		                    // Turns the sunset toggle on and keeps the schedule for
		                    // disableSchedule.
		                    sunsetEnabledToggle.setChecked(true);
		                    sunsetSchedule = schedulerWeWillUse;
		                    
	                    }
	                   
	            	}

	            }
	        }.execute();
	}

	private void initCalendar() {
		calendar = Calendar.getInstance();
	}	
	
	/**
	 * Gives each offset list the same seven labels. The four booleans tell BeforeAfterListAdapter
	 * which list it serves, in the order sunrise start, sunrise end, sunset start, sunset end.
	 * Each list is then sized to its rows, and both mood pagers start at index 0.
	 */
	public void setupAdapters() {
		BeforeAfterListAdapter startAdapter = new BeforeAfterListAdapter(getActivity().getApplicationContext(), new String[]{"1 MINUTE",  "15 MINUTES", "30 MINUTES", "45 MINUTES", "60 MINUTES", "90 MINUTES", "120 MINUTES"}, true, false, false, false);
		BeforeAfterListAdapter endAdapter = new BeforeAfterListAdapter(getActivity().getApplicationContext(), new String[]{"1 MINUTE",  "15 MINUTES", "30 MINUTES", "45 MINUTES", "60 MINUTES", "90 MINUTES", "120 MINUTES"}, false, true, false, false);
		BeforeAfterListAdapter sunsetStartAdapter = new BeforeAfterListAdapter(getActivity().getApplicationContext(), new String[]{"1 MINUTE",  "15 MINUTES", "30 MINUTES", "45 MINUTES", "60 MINUTES", "90 MINUTES", "120 MINUTES"}, false, false, true, false);
		BeforeAfterListAdapter sunsetEndAdapter = new BeforeAfterListAdapter(getActivity().getApplicationContext(), new String[]{"1 MINUTE",  "15 MINUTES", "30 MINUTES", "45 MINUTES", "60 MINUTES", "90 MINUTES", "120 MINUTES"}, false, false, false, true);
		
		sunriseStartList.setAdapter(startAdapter);
		// Sizing here gives each list a full height before it is first expanded. The expand
		// handlers size the list again, because its width may have changed by then.
		fitListHeight(sunriseStartList);
		
		sunriseEndList.setAdapter(endAdapter);
		fitListHeight(sunriseEndList);
		
		sunsetStartList.setAdapter(sunsetStartAdapter);
		fitListHeight(sunsetStartList);
		
		sunsetEndList.setAdapter(sunsetEndAdapter);
		fitListHeight(sunsetEndList);
		
		// A mood pick stores its title in selectedMood, which the save sends as change_to, and
		// shows its custom title. Both pagers write the same field, so the last pick in either one
		// wins.
		MoodPagerAdapter pageAdapter = new MoodPagerAdapter(getActivity(), LmfConfigManager.getInstance().getMoods()) {

			@Override
			public void onMoodSelected(ConfigMood mood) {
				selectedMood = mood.getTitle();
				sunriseMoodLabel.setText(mood.getCustomTitle());
			}
		};
		pageAdapter.setSelectedIndex(0);
		timerPager.setAdapter(pageAdapter);
		
		
		MoodPagerAdapter sunsetPageAdapter = new MoodPagerAdapter(getActivity(), LmfConfigManager.getInstance().getMoods()) {

			@Override
			public void onMoodSelected(ConfigMood mood) {
				selectedMood = mood.getTitle();
				sunsetMoodLabel.setText(mood.getCustomTitle());
			}
		};
		sunsetPageAdapter.setSelectedIndex(0);
		schedulePager.setAdapter(sunsetPageAdapter);
		
	}
	
	/**
	 * Attaches every click, touch and item handler for the rows, lists, pagers, tabs and the
	 * cancel and save actions. All of them act on fields bound in onCreateView.
	 */
	public void setupListeners() {

		// Cancel leaves without saving and shows the hamburger button again.
		rootView.findViewById(R.id.schedule_timer_cancel_action).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openScheduleScreen();
                hamburgerButton.setVisibility(View.VISIBLE);
            }
        });
		
		
		// Asking the parent not to intercept lets a drag inside the list scroll the list instead
		// of the enclosing ScrollView. Returning false leaves the list's normal touch handling in
		// place.
		sunriseStartList.setOnTouchListener(new android.view.View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 v.getParent().requestDisallowInterceptTouchEvent(true);
		         return false;
			}
		});
		
		sunriseEndList.setOnTouchListener(new android.view.View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 v.getParent().requestDisallowInterceptTouchEvent(true);
		         return false;
			}
		});
		
		
		sunsetStartList.setOnTouchListener(new android.view.View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 v.getParent().requestDisallowInterceptTouchEvent(true);
		         return false;
			}
		});
		
		
		sunsetEndList.setOnTouchListener(new android.view.View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 v.getParent().requestDisallowInterceptTouchEvent(true);
		         return false;
			}
		});
		
		// A collapsed list is made visible and sized before expanding, so the expand starts from
		// its full height. It is then scrolled so its top comes into view.
		sunriseStartLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(sunriseStartExpanded) {
					sunriseStartExpanded = false;
					CommonUtils.collapseView(getActivity(), sunriseStartList);
				} else {
					sunriseStartExpanded = true;
					sunriseStartList.setVisibility(View.VISIBLE);
					fitListHeight(sunriseStartList);
					CommonUtils.expandView(getActivity(), sunriseStartList);
					scrollToView(sunriseStartList, true);
				}
			}
		});
		
		sunriseEndLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(sunriseEndExpanded) {
					sunriseEndExpanded = false;
					CommonUtils.collapseView(getActivity(), sunriseEndList);
				} else {
					sunriseEndExpanded = true;
					sunriseEndList.setVisibility(View.VISIBLE);
					fitListHeight(sunriseEndList);
					CommonUtils.expandView(getActivity(), sunriseEndList);
					scrollToView(sunriseEndList, true);
				}
			}
		});
		
		sunsetEndLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(sunsetEndExpanded) {
					sunsetEndExpanded = false;
					CommonUtils.collapseView(getActivity(), sunsetEndList);
				} else {
					sunsetEndExpanded = true;
					sunsetEndList.setVisibility(View.VISIBLE);
					fitListHeight(sunsetEndList);
					CommonUtils.expandView(getActivity(), sunsetEndList);
					scrollToView(sunsetEndList, true);
				}
			}
		});
		
		// An offset pick updates the stored label, the summary text and the row highlight, then
		// collapses the list.
		sunriseStartList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,	int position, long id) {
				// If clicked position is 0 that means its beforeAfterList view clicked. So handle before and after text color
				if (position == 0) {
					beforeLabel = (TextView)view.findViewById(R.id.before_textView);
					afterLabel = (TextView)view.findViewById(R.id.after_textView);
					
					// The colors follow whichever side sunriseStartAfter already holds, and the
					// flag pair is set to match it.
					if (sunriseStartAfter) {
						sunriseStartAfter = true;
						sunriseStartBefore = false;
						// Set text color of before
						beforeLabel.setTextColor(Color.parseColor("#8a8282"));
						// Set text color of after
						afterLabel.setTextColor(Color.parseColor("#FFFFFF"));
					} else {
						sunriseStartAfter = false;
						sunriseStartBefore = true;
						beforeLabel.setTextColor(Color.parseColor("#FFFFFF"));
						afterLabel.setTextColor(Color.parseColor("#8a8282"));
					}
				} else {
					
					// Handle before after text colors separately, we need it separately to change its text color on item click from ListView
					View beforeAfterView = sunriseStartList.getAdapter().getView(0, null, sunriseStartList);
					beforeLabel = (TextView)beforeAfterView.findViewById(R.id.before_textView);
					afterLabel = (TextView)beforeAfterView.findViewById(R.id.after_textView);
					TextView selectedView = (TextView)view.findViewById(R.id.lblListItem);
					selectedView.setTextColor(Color.parseColor("#FFFFFF"));
					// The previous pick is dimmed only when its text differs, so tapping the same
					// offset twice keeps it highlighted.
					if((selectedSunriseStartItem != null) && !(String.valueOf(selectedSunriseStartItem.getText()).equalsIgnoreCase(String.valueOf(selectedView.getText())))){
						selectedSunriseStartItem.setTextColor(Color.parseColor("#8a8282"));
					}
					
					sunriseStartOffset = (String)parent.getItemAtPosition(position-1); // to ignore before/after text set position-1
					
					// Change text color of before after TextViews
					if (sunriseStartAfter) {
						beforeLabel.setTextColor(Color.parseColor("#8a8282"));
						afterLabel.setTextColor(Color.parseColor("#FFFFFF"));
						// The summary is the lowercased label plus the side: 30 MINUTES with
						// Before shows 30 minutes before.
						sunriseStartOffsetLabel.setText(sunriseStartOffset.toLowerCase() +" after");
					} else {
						beforeLabel.setTextColor(Color.parseColor("#FFFFFF"));
						afterLabel.setTextColor(Color.parseColor("#8a8282"));
						sunriseStartOffsetLabel.setText(sunriseStartOffset.toLowerCase() +" before");
					}
					
					// Stored statically so the next pick, even in a later instance, can dim this
					// row.
					selectedSunriseStartItem = selectedView;
					// Collapse the list
					CommonUtils.collapseView(getActivity(), sunriseStartList);
					sunriseStartExpanded = false;
				}
			
			}
		});
		
		// Works like the sunrise start handler, except that an offset pick first sets the flags
		// and colors from sunriseEndAfter and then applies the colors a second time below.
		sunriseEndList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,	int position, long id) {
				// If clicked position is 0 that means its beforeAfterList view clicked. So handle before and after text color
				if (position == 0) {
					beforeLabel = (TextView)view.findViewById(R.id.before_textView);
					afterLabel = (TextView)view.findViewById(R.id.after_textView);
					
					if (sunriseEndAfter) {
						sunriseEndAfter = true;
						sunriseEndBefore = false;
						// Set text color of before
						beforeLabel.setTextColor(Color.parseColor("#8a8282"));
						// Set text color of after
						afterLabel.setTextColor(Color.parseColor("#FFFFFF"));
					} else {
						sunriseEndAfter = false;
						sunriseEndBefore = true;
						beforeLabel.setTextColor(Color.parseColor("#FFFFFF"));
						afterLabel.setTextColor(Color.parseColor("#8a8282"));
					}
				} else {
					
					
					
					// Handle before after text colors separately, we need it separately to change its text color on item click from ListView
					View beforeAfterView = sunriseEndList.getAdapter().getView(0, null, sunriseEndList);
					beforeLabel = (TextView)beforeAfterView.findViewById(R.id.before_textView);
					afterLabel = (TextView)beforeAfterView.findViewById(R.id.after_textView);
					
					// Change text color of before after TextViews
					if (sunriseEndAfter) {
						sunriseEndAfter = true;
						sunriseEndBefore = false;
						// Set text color of before
						beforeLabel.setTextColor(Color.parseColor("#8a8282"));
						// Set text color of after
						afterLabel.setTextColor(Color.parseColor("#FFFFFF"));
					} else {
						sunriseEndAfter = false;
						sunriseEndBefore = true;
						beforeLabel.setTextColor(Color.parseColor("#FFFFFF"));
						afterLabel.setTextColor(Color.parseColor("#8a8282"));
					}
					TextView selectedView = (TextView)view.findViewById(R.id.lblListItem);
					selectedView.setTextColor(Color.parseColor("#FFFFFF"));
					if((selectedSunriseEndItem != null) && !(String.valueOf(selectedSunriseEndItem.getText()).equalsIgnoreCase(String.valueOf(selectedView.getText())))){
						selectedSunriseEndItem.setTextColor(Color.parseColor("#8a8282"));
					}
					
					// The end label is stored in sunriseEndOffset, which the save maps into hours
					// and minutes separately from the start offset.
					sunriseEndOffset = (String)parent.getItemAtPosition(position-1); // to ignore before/after text set position-1
					
					// Change text color of before after TextViews
					if (sunriseEndAfter) {
						beforeLabel.setTextColor(Color.parseColor("#8a8282"));
						afterLabel.setTextColor(Color.parseColor("#FFFFFF"));
						sunriseEndOffsetLabel.setText(sunriseEndOffset.toLowerCase() +" after");
					} else {
						beforeLabel.setTextColor(Color.parseColor("#FFFFFF"));
						afterLabel.setTextColor(Color.parseColor("#8a8282"));
						sunriseEndOffsetLabel.setText(sunriseEndOffset.toLowerCase() +" before");
					}
					
					selectedSunriseEndItem = selectedView;
					// Collapse the list
					CommonUtils.collapseView(getActivity(), sunriseEndList);
					sunriseEndExpanded = false;
				}
			
			}
		});
		
		// Same handling as the sunrise start list, writing sunsetStartOffset, the sunset start
		// summary and selectedSunsetStartItem.
		sunsetStartList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,	int position, long id) {
				// If clicked position is 0 that means its beforeAfterList view clicked. So handle before and after text color
				if (position == 0) {
					beforeLabel = (TextView)view.findViewById(R.id.before_textView);
					afterLabel = (TextView)view.findViewById(R.id.after_textView);
					
					if (sunsetStartAfter) {
						sunsetStartAfter=true;
						sunsetStartBefore=false;
						// Set text color of before
						beforeLabel.setTextColor(Color.parseColor("#8a8282"));
						// Set text color of after
						afterLabel.setTextColor(Color.parseColor("#FFFFFF"));
					} else {
						sunsetStartAfter = false;
						sunsetStartBefore = true;
						beforeLabel.setTextColor(Color.parseColor("#FFFFFF"));
						afterLabel.setTextColor(Color.parseColor("#8a8282"));
					}
				} else {
					
					
					
					// Handle before after text colors separately, we need it separately to change its text color on item click from ListView
					View beforeAfterView = sunsetStartList.getAdapter().getView(0, null, sunsetStartList);
					beforeLabel = (TextView)beforeAfterView.findViewById(R.id.before_textView);
					afterLabel = (TextView)beforeAfterView.findViewById(R.id.after_textView);
					
					
					
					
					TextView selectedView = (TextView)view.findViewById(R.id.lblListItem);
					selectedView.setTextColor(Color.parseColor("#FFFFFF"));
					if((selectedSunsetStartItem != null) && !(String.valueOf(selectedSunsetStartItem.getText()).equalsIgnoreCase(String.valueOf(selectedView.getText())))){
						selectedSunsetStartItem.setTextColor(Color.parseColor("#8a8282"));
					}
					
					// The save maps sunsetStartOffset into the sunset start time, so this value
					// decides whether a sunset save can succeed.
					sunsetStartOffset = (String)parent.getItemAtPosition(position-1); // to ignore before/after text set position-1
					
					// Change text color of before after TextViews
					if (sunsetStartAfter) {
						beforeLabel.setTextColor(Color.parseColor("#8a8282"));
						afterLabel.setTextColor(Color.parseColor("#FFFFFF"));
						sunsetStartOffsetLabel.setText(sunsetStartOffset.toLowerCase() +" after");
					} else {
						beforeLabel.setTextColor(Color.parseColor("#FFFFFF"));
						afterLabel.setTextColor(Color.parseColor("#8a8282"));
						sunsetStartOffsetLabel.setText(sunsetStartOffset.toLowerCase() +" before");
					}
					
					selectedSunsetStartItem = selectedView;
					// Collapse the list
					CommonUtils.collapseView(getActivity(), sunsetStartList);
					sunsetStartExpanded = false;
				}
			
			}
		});
		
		// Same handling for the sunset end list, writing sunsetEndOffset and its summary.
		sunsetEndList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,	int position, long id) {
				// If clicked position is 0 that means its beforeAfterList view clicked. So handle before and after text color
				if (position == 0) {
					beforeLabel = (TextView)view.findViewById(R.id.before_textView);
					afterLabel = (TextView)view.findViewById(R.id.after_textView);
					
					if (sunsetEndAfter) {
						sunsetEndAfter = true;
						sunsetEndBefore = false;
						// Set text color of before
						beforeLabel.setTextColor(Color.parseColor("#8a8282"));
						// Set text color of after
						afterLabel.setTextColor(Color.parseColor("#FFFFFF"));
					} else {
						sunsetEndAfter = false;
						sunsetEndBefore = true;
						beforeLabel.setTextColor(Color.parseColor("#FFFFFF"));
						afterLabel.setTextColor(Color.parseColor("#8a8282"));
					}
				} else {
					
					
					
					// Handle before after text colors separately, we need it separately to change its text color on item click from ListView
					View beforeAfterView = sunsetEndList.getAdapter().getView(0, null, sunsetEndList);
					beforeLabel = (TextView)beforeAfterView.findViewById(R.id.before_textView);
					afterLabel = (TextView)beforeAfterView.findViewById(R.id.after_textView);
					
					
					
					
					TextView selectedView = (TextView)view.findViewById(R.id.lblListItem);
					selectedView.setTextColor(Color.parseColor("#FFFFFF"));
					if((selectedSunsetEndItem != null) && !(String.valueOf(selectedSunsetEndItem.getText()).equalsIgnoreCase(String.valueOf(selectedView.getText())))){
						selectedSunsetEndItem.setTextColor(Color.parseColor("#8a8282"));
					}
					
					sunsetEndOffset = (String)parent.getItemAtPosition(position-1); // to ignore before/after text set position-1
					
					// Change text color of before after TextViews
					if (sunsetEndAfter) {
						beforeLabel.setTextColor(Color.parseColor("#8a8282"));
						afterLabel.setTextColor(Color.parseColor("#FFFFFF"));
						sunsetEndOffsetLabel.setText(sunsetEndOffset.toLowerCase() +" after");
					} else {
						beforeLabel.setTextColor(Color.parseColor("#FFFFFF"));
						afterLabel.setTextColor(Color.parseColor("#8a8282"));
						sunsetEndOffsetLabel.setText(sunsetEndOffset.toLowerCase() +" before");
					}
					
					selectedSunsetEndItem = selectedView;
					// Collapse the list
					CommonUtils.collapseView(getActivity(), sunsetEndList);
					sunsetEndExpanded = false;
				}
			
			}
		});
		
		// The sunset start row gets its handler here, after the item handlers. It expands and
		// collapses its list the same way the other rows do.
		sunsetStartLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(sunsetStartExpanded) {
					sunsetStartExpanded = false;
					CommonUtils.collapseView(getActivity(), sunsetStartList);
				} else {
					sunsetStartExpanded = true;
					sunsetStartList.setVisibility(View.VISIBLE);
					fitListHeight(sunsetStartList);
					CommonUtils.expandView(getActivity(), sunsetStartList);
					scrollToView(sunsetStartList, true);
				}
			}
		});
		
		// Flips the sunrise mood pager. When it opens, the switch row is scrolled to the top so
		// the pager below it comes into view.
		timerSwitchWrapper.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(timerPickerOpen){
					timerPickerOpen = false;
					CommonUtils.collapseView(getActivity(), timerPager);
				}else{
					timerPickerOpen = true;
					timerPager.setVisibility(View.VISIBLE);
					CommonUtils.expandView(getActivity(), timerPager);
					scrollToView(timerSwitchWrapper, true);
				}
			}
		});
		
		// Same toggle for the sunset mood pager.
		scheduleSwitchWrapper.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(schedulePickerOpen){
					schedulePickerOpen = false;
					CommonUtils.collapseView(getActivity(), schedulePager);
				}else{
					schedulePickerOpen = true;
					schedulePager.setVisibility(View.VISIBLE);
					CommonUtils.expandView(getActivity(), schedulePager);
					scrollToView(scheduleSwitchWrapper, true);
				}
			}
		});
		
		// Branches on the active half and on that half's toggle. A checked toggle builds and sends
		// a new schedule; an unchecked one passes the schedule the load task found, which may be
		// null, to disableSchedule.
		addActionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isSunrise){
					if(sunriseEnabledToggle.isChecked()){
								
					            	
								    // setIsSunrise is called here, again before the worker starts
								    // and again inside it; each call happens before the bridge
								    // call.
								    ProfileScheduler scheduler = new ProfileScheduler();								
					    			scheduler.setScheduleType(ScheduleType.SunriseTimer.getValue());
					    			scheduler.setIsSunrise();
					    		
					    			
					    			// a indexes the chosen start label, with 0 for none. d and c
					    			// then receive the offset's hours and minutes, and 99 in both
					    			// marks a label that did not match. For example, 90 MINUTES
					    			// gives a = 6, so d = 1 and c = 30.
					    			int a = -1;
					    			int c = 99;
					    			int d = 99;
					    			// set when no start offset was picked
					    			boolean noOffsetSelected = false;
					    			
					    			String time;
					    			
					    		    // A switch on a String compares with equals, so the label must
					    		    // match one of these cases exactly, including case.
					    		    switch (sunriseStartOffset) {
					                    case "":
					                        a = 0;
					                        break;
					                    case "1 MINUTE":
					                        a = 1;
					                        break;
					                    case "15 MINUTES":
					                        a = 2;
					                        break;
					                    case "30 MINUTES":
					                        a = 3;
					                        break;
					                    case "45 MINUTES":
					                        a = 4;
					                        break;
					                    case "60 MINUTES":
					                        a = 5;
					                        break;
					                    case "90 MINUTES":
					                        a = 6;
					                        break;
					                    case "120 MINUTES":
					                        a = 7;
					                        break;
					                }
					                
					    		    switch (a) {
					                    case 0:
					                        d = 99;
					                        c = 0;
					                        noOffsetSelected = true;
					                        break;
					                    case 1:
					                        c = 1;
					                        d = 0;
					                        break;
					                    case 2:
					                        c = 15;
					                        d = 0;
					                        break;
					                    case 3:
					                        c = 30;
					                        d = 0;
					                        break;
					                    case 4:
					                        c = 45;
					                        d = 0;
					                        break;
					                    case 5:
					                        c = 0;
					                        d = 1;
					                        break;
					                    case 6:
					                        c = 30;
					                        d = 1;
					                        break;
					                    case 7:
					                        c = 0;
					                        d = 2;
					                        break;
					                    default:
					                        d = 99;
					                        c = 99;
					                        break;
					                }
					                
					    		    // No start offset picked, or an unmatched label, shows
					    		    // Schedule failed! and returns before the dialog opens or the
					    		    // bridge is called.
					    		    if(noOffsetSelected || (c==99&&d==99)){
					    		    	Toast.makeText(getActivity().getApplicationContext(), "Schedule failed!", Toast.LENGTH_SHORT).show();
					    		    	return;
					    		    }else{
						    		    	// Before negates both parts: 45 MINUTES before gives d
						    		    	// = 0 and c = -45, and 120 MINUTES before gives d = -2
						    		    	// and c = 0.
						    		    	if(sunriseStartBefore){
						    		    		c*=-1;
						    		    		d*=-1;
						    		    	}
						    		    

					    			// ConvertData.makeSunriseSunsetTime receives the sunrise text
					    			// together with the hour and minute parts, and its result
					    			// becomes the schedule's start time.
					    			time = ConvertData.makeSunriseSunsetTime(sunriseValue, d, c);
					    		    }
					    		    
					    		    // The end label goes through the same two-step mapping into f
					    		    // hours and e minutes. An empty or unmatched label reaches the
					    		    // default and gives 99 for both.
					    		    int e = 99;
					    		    int f = 99;
					    		    
					        			switch (sunriseEndOffset) {
					                    case "":
					                        e = 0;
					                        break;
					                    case "1 MINUTE":
					                        e = 1;
					                        break;
					                    case "15 MINUTES":
					                        e = 2;
					                        break;
					                    case "30 MINUTES":
					                        e = 3;
					                        break;
					                    case "45 MINUTES":
					                        e = 4;
					                        break;
					                    case "60 MINUTES":
					                        e = 5;
					                        break;
					                    case "90 MINUTES":
					                        e = 6;
					                        break;
					                    case "120 MINUTES":
					                        e = 7;
					                        break;
					                }
					                
					    		    switch (e) {
					                    case 1:
					                        e = 1;
					                        f = 0;
					                        break;
					                    case 2:
					                        e = 15;
					                        f = 0;
					                        break;
					                    case 3:
					                        e = 30;
					                        f = 0;
					                        break;
					                    case 4:
					                        e = 45;
					                        f = 0;
					                        break;
					                    case 5:
					                        e = 0;
					                        f = 1;
					                        break;
					                    case 6:
					                        e = 30;
					                        f = 1;
					                        break;
					                    case 7:
					                        e = 0;
					                        f = 2;
					                        break;
					                    default:
					                        e = 99;
					                        f = 99;
					                        break;
					                }
					    		    
					    		    
					    		    	if(sunriseEndBefore){
							    		    	f*=-1;
							    		    	e*=-1;
							    		}
						    		  if(f==99&&e==99){
					    		    		
					    		    }else{
					    		    	ConvertData.makeSunriseSunsetEndTime(sunriseValue, f, e);
					    		    }
					    			
									scheduler.setStart_time(time);
									scheduler.setIsSunrise();
								
									// The Handler is created during this click on the main thread,
									// so the runnables that the worker posts to it run on the main
									// thread.
									handler = new Handler();
										progressDialog = ProgressDialog.show(getActivity() ,"", "Saving...");
										// Fills in mood, room, enabled state and recurring-day
										// strings, then hands the schedule to the bridge off the
										// main thread.
										new Thread(new Runnable() {
										    @Override
										    public void run() {
										    	scheduler.setStart_time(time);
										    	scheduler.setChange_to(selectedMood);
										    	scheduler.setRoom(selectedRoom.getRoomIdentifier());
										    	scheduler.setIsSunrise();
										    	scheduler.setIsEnabled(true);
										    	scheduler.setRecurringDaysBinary("0000000");
										    	scheduler.setRecurringDays("0000000");
										    	// onCreated adds the schedule to the local manager
										    	// and stores the active profile, and onSuccess only
										    	// stores the profile. onError logs the message, or
										    	// horror! when it is null, and posts a toast to the
										    	// main thread.
										    	LmfBridgeManager.getInstance().createScheduler(scheduler, selectedRoom, getActivity().getApplicationContext(), null, true, new ScheduleCreationListener() {
													
													@Override
													public void onStateUpdate() {}
													
													@Override
													public void onSuccess() {
														LmfProfileManager.getInstance().storeProfile(getActivity().getApplicationContext(), LmfSDK.getInstance().getActiveProfile());
														
													}
													
													@Override
													public void onError(int error, final String message) {
														Log2.error(message==null?"horror!":message);
														handler.post(new Runnable() {
															@Override
															public void run() {
																Toast.makeText(rootView.getContext().getApplicationContext(), "Schedule failed!", Toast.LENGTH_SHORT).show();
															}
														});
													}
													
													@Override
													public void onCreated() {
														LmfSchedulerManager.getInstance().addScheduler(scheduler);
														LmfProfileManager.getInstance().storeProfile(getActivity().getApplicationContext(), LmfSDK.getInstance().getActiveProfile());
														
													}
												});
										    	
										    	// The worker waits a fixed second after
										    	// createScheduler returns without checking which
										    	// callback ran, then closes the dialog and posts
										    	// navigation to the main thread.
										    	try {
													Thread.sleep(1000);
												} catch (InterruptedException e) {
													Log2.error(e.toString());
												}
										            progressDialog.dismiss();
										            handler.post(new Runnable() {
					
														@Override
														public void run() {
															openScheduleScreen();
														}
													});
										    	
										    }
										  }).start();
		                
					}else{
						// Unchecked toggle: sunriseSchedule is null when the load task found no
						// SunriseTimer schedule or has not finished yet.
						disableSchedule(sunriseSchedule);
					}
				}else{
			    	// Mirrors the sunrise branch using sunsetStartOffset, sunsetStartBefore,
			    	// sunsetValue and setIsSunset.
			    	if(sunsetEnabledToggle.isChecked()){
			            
			            
				            
			    		ProfileScheduler scheduler = new ProfileScheduler();								
			    		
			    		scheduler.setScheduleType(ScheduleType.SunsetTimer.getValue());
		    			scheduler.setChange_to(selectedMood);
		    			
		         		int a = -1;
		    			int c = 99;
		    			int d = 99;
		    			// set when no start offset was picked
		    			boolean noOffsetSelected = false;
		    			
		    			String time;
		    			
		    		    switch (sunsetStartOffset) {
		                    case "":
		                        a = 0;
		                        break;
		                    case "1 MINUTE":
		                        a = 1;
		                        break;
		                    case "15 MINUTES":
		                        a = 2;
		                        break;
		                    case "30 MINUTES":
		                        a = 3;
		                        break;
		                    case "45 MINUTES":
		                        a = 4;
		                        break;
		                    case "60 MINUTES":
		                        a = 5;
		                        break;
		                    case "90 MINUTES":
		                        a = 6;
		                        break;
		                    case "120 MINUTES":
		                        a = 7;
		                        break;
		                }
		                
		    		    switch (a) {
		                    case 0:
		                        d = 99;
		                        c = 0;
		                        noOffsetSelected = true;
		                        break;
		                    case 1:
		                        c = 1;
		                        d = 0;
		                        break;
		                    case 2:
		                        c = 15;
		                        d = 0;
		                        break;
		                    case 3:
		                        c = 30;
		                        d = 0;
		                        break;
		                    case 4:
		                        c = 45;
		                        d = 0;
		                        break;
		                    case 5:
		                        c = 0;
		                        d = 1;
		                        break;
		                    case 6:
		                        c = 30;
		                        d = 1;
		                        break;
		                    case 7:
		                        c = 0;
		                        d = 2;
		                        break;
		                    default:
		                        d = 99;
		                        c = 99;
		                        break;
		                }
		                
		    		    // Same rule as for sunrise: no start offset or an unmatched label stops
		    		    // here with a toast.
		    		    if(noOffsetSelected || (c==99&&d==99)){
		    		    	Toast.makeText(getActivity().getApplicationContext(), "Schedule failed!", Toast.LENGTH_SHORT).show();
		    		    	return;
		    		    }else{
			    		    	if(sunsetStartBefore){
			    		    		c*=-1;
			    		    		d*=-1;
			    		    	}
			    		    

		    			// Uses sunsetValue, the fetched or saved sunset text, as the base time.
		    			time = ConvertData.makeSunriseSunsetTime(sunsetValue, d, c);
		    		    }
		    		    
		    		    int e = 99;
		    		    
		        			switch (sunsetEndOffset) {
		                    case "":
		                        e = 0;
		                        break;
		                    case "1 MINUTE":
		                        e = 1;
		                        break;
		                    case "15 MINUTES":
		                        e = 2;
		                        break;
		                    case "30 MINUTES":
		                        e = 3;
		                        break;
		                    case "45 MINUTES":
		                        e = 4;
		                        break;
		                    case "60 MINUTES":
		                        e = 5;
		                        break;
		                    case "90 MINUTES":
		                        e = 6;
		                        break;
		                    case "120 MINUTES":
		                        e = 7;
		                        break;
		                }
			    		
		    			scheduler.setStart_time(time);
						scheduler.setIsSunset();
						

						// Created on the main thread, like the sunrise save, so posted work runs
						// there.
						handler = new Handler();
								progressDialog = ProgressDialog.show(getActivity() ,"", "Saving...");
								new Thread(new Runnable() {
								    @Override
								    public void run() {
								    	scheduler.setStart_time(time);
								    	scheduler.setChange_to(selectedMood);
								    	scheduler.setRoom(selectedRoom.getRoomIdentifier());
								    	scheduler.setIsSunset();
								    	scheduler.setIsEnabled(true);
								    	scheduler.setRecurringDaysBinary("0000000");
								    	scheduler.setRecurringDays("0000000");
								    	// The callbacks behave as in the sunrise save: onCreated
								    	// records and stores, onSuccess stores, and onError logs
								    	// and toasts.
								    	LmfBridgeManager.getInstance().createScheduler(scheduler, selectedRoom, getActivity().getApplicationContext(), null, true, new ScheduleCreationListener() {
											
											@Override
											public void onStateUpdate() {}
											
											@Override
											public void onSuccess() {
												LmfProfileManager.getInstance().storeProfile(getActivity().getApplicationContext(), LmfSDK.getInstance().getActiveProfile());
												
											}
											
											@Override
											public void onError(int error, final String message) {
												Log2.error(message==null?"horror!":message);
												handler.post(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(rootView.getContext().getApplicationContext(), "Schedule failed!", Toast.LENGTH_SHORT).show();
													}
												});
											}
											
											@Override
											public void onCreated() {
												LmfSchedulerManager.getInstance().addScheduler(scheduler);
												LmfProfileManager.getInstance().storeProfile(getActivity().getApplicationContext(), LmfSDK.getInstance().getActiveProfile());

											}
										});
								    	
								    	// The same fixed one-second wait before dismissing the
								    	// dialog and navigating away.
								    	try {
											Thread.sleep(1000);
										} catch (InterruptedException e) {
											Log2.error(e.toString());
										}
								            progressDialog.dismiss();
								            handler.post(new Runnable() {
			
												@Override
												public void run() {
													openScheduleScreen();
												}
											});
								    	
								    }
								  }).start();
	    			
		            }else{
		                // sunsetSchedule is null when the sunset load found no upcoming schedule.
		                disableSchedule(sunsetSchedule);
		            }
				}
			}
		});
		
		// Switches to the sunrise half only when it is not already active. It hides the sunset
		// next-schedule views, reloads the sunrise schedule and shows the stored sunrise label
		// text.
		timerText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isSunrise){
				isSunrise=true;
				previousAlarmTime.setVisibility(View.GONE);
				previousAlarmIcon.setVisibility(View.GONE);
				previousAlarmLabel.setVisibility(View.GONE);
				// Reloading replaces the shared schedules list and may set sunriseSchedule and
				// check the toggle when it finishes.
				loadSunriseSchedule();
				
				timerText.setTypeface(Typeface.MONOSPACE);
				scheduleText.setTypeface(Typeface.SANS_SERIF);
				timerMode = true;
				isSunset = false;
				sunTimeLabel.setText(sunriseLabelText);
				sunriseContainer.setVisibility(View.VISIBLE);
				sunsetContainer.setVisibility(View.GONE);
				timerIcon.setVisibility(View.VISIBLE);
				scheduleIcon.setVisibility(View.GONE);
				}
				
			}
		});
		
		// The reverse switch, to the sunset half; it hides the sunrise next-schedule views and
		// reloads the sunset schedule.
		scheduleText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isSunrise){
					previousTimerTime.setVisibility(View.GONE);
					previousTimerIcon.setVisibility(View.GONE);
					previousTimerLabel.setVisibility(View.GONE);
					isSunrise = false;
					loadSunsetSchedule();
					
					timerText.setTypeface(Typeface.SANS_SERIF);
					scheduleText.setTypeface(Typeface.MONOSPACE);
					timerMode = false;
					sunriseContainer.setVisibility(View.GONE);
					sunsetContainer.setVisibility(View.VISIBLE);
					timerIcon.setVisibility(View.GONE);
					scheduleIcon.setVisibility(View.VISIBLE);
					
					isSunset=true;
					sunTimeLabel.setText(sunsetLabelText);
				}
			}
		});
	}

	/**
	 * Navigates to the schedule list or the mood switcher unless busy is true.
	 */
	@Override
	public void openNextScreen() {
		if(busy){
			return;
		}
		openScheduleScreen();
	}
	
	
	/**
	 * Posts a smooth scroll that runs after scrollDelay + 10 = 310 ms, so view.getTop or getBottom
	 * is read only when the runnable runs, after the expand call has been made. In the sunrise
	 * half a second, identical scroll is posted with the same delay.
	 */
	public void scrollToView(final View view, final boolean top) {
		scrollContainer.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(top) {
					scrollContainer.smoothScrollTo(0, view.getTop());
				} else {
					scrollContainer.smoothScrollTo(0, view.getBottom());
				}
			}
		}, scrollDelay+10);
		if(isSunrise){
		scrollContainer.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(top) {
					scrollContainer.smoothScrollTo(0, view.getTop());
				} else {
					scrollContainer.smoothScrollTo(0, view.getBottom());
				}
			}
		}, scrollDelay+10);
		}
	}
	
	/**
	 * Sets the list's height to the sum of all row heights plus the dividers between rows, so a
	 * list inside the ScrollView is laid out at its full height. For example, 8 rows of 120 px
	 * with a 2 px divider give 960 + 7 × 2 = 974 px.
	 */
	public void fitListHeight(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		// Without an adapter nothing is measured and the height is left as it was.
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;
		// The width comes from the list's current width, which is 0 before the list has been laid
		// out.
		int desiredWidth = MeasureSpec.makeMeasureSpec(listView.getWidth(), MeasureSpec.UNSPECIFIED);
		View listItem = null;
		
		for (int i = 0; i < listAdapter.getCount(); i++) {
			// One row view is reused as the convert view for every position, since only its
			// measured height is kept.
			listItem = listAdapter.getView(i, listItem, listView);
			if(i == 0) {
				// Only the first row view gets explicit layout parameters; later positions reuse
				// that same view.
				LayoutParams params = new LayoutParams(desiredWidth, LayoutParams.WRAP_CONTENT);
				listItem.setLayoutParams(params);
			}
			listItem.measure(desiredWidth, MeasureSpec.UNSPECIFIED);
			totalHeight += listItem.getMeasuredHeight();
		}

		android.view.ViewGroup.LayoutParams params = listView.getLayoutParams();
		// count - 1 dividers sit between count rows. A one-row list adds no divider height, and an
		// adapter with zero rows subtracts one divider height from the total.
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}
	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		// The drawer is closed only for a fresh view. A view restored from the list
		// leaves it as it is.
		if(!restoredFromList) {
			((HotelActivity)getActivity()).drawerLayout.closeDrawer(3);
		}
	}

	/**
	 * Takes the sunrise and sunset strings from the response, rebuilds the label texts, updates
	 * sunTimeLabel for the active half and writes the times to preferences. A missing key throws
	 * JSONException, which is logged. Sunrise is read first, so a missing sunset still keeps the
	 * new sunrise.
	 */
	@Override
	public void onSuccess2(JSONObject response) {
		try {
			
			sunriseValue = response.getString("sunrise");
			sunsetValue = response.getString("sunset");
			
	
		} catch (JSONException e) {
			Log2.error(e.toString());
		}
		
		// A null or empty value clears the label text but keeps the previous sunriseTime.
		if (sunriseValue!= null && !sunriseValue.isEmpty()){
			sunriseTime= sunriseValue;
			sunriseLabelText = "Sun rises at " + sunriseValue;
			
		}else{
			sunriseLabelText = "";
		}
		
		if (sunsetValue!=null && !sunsetValue.isEmpty()){
			sunsetTime = sunsetValue;
			sunsetLabelText = "Sun sets at " + sunsetValue;
		}else{
			sunsetLabelText = "";
		}
		
		
		// Only the active half's text is shown, but both label texts are kept for the tab
		// handlers.
		if (isSunrise)
		sunTimeLabel.setText(sunriseLabelText);
		else
			sunTimeLabel.setText(sunsetLabelText);
		
		// Only a sunrise containing AM and a sunset containing PM are written back. For example,
		// 06:12:40 AM is stored as the sunrise, while a sunrise of 12:01:00 PM is not.
		SharedPreferences.Editor editor = preferences.edit();
		if(sunriseTime.contains("AM")){
			editor.putString("sunrise_saved", sunriseTime);
		}
		if(sunsetTime.contains("PM")){
			editor.putString("sunset_saved", sunsetTime);
		}
		// commit writes the preferences synchronously on the calling thread.
		editor.commit();
		
		
	}

	/**
	 * On failure the label and base values come from preferences, or from the built-in defaults.
	 */
	@Override
	public void onFailure(String message) {
		loadSavedSunTimes();
		   		
	}
	
	/**
	 * Removes scheduler from the local manager and from the bridge on a worker thread, behind a
	 * Disabling... dialog. The method is synchronized on the fragment, but the lock covers only
	 * starting the thread. After a fixed second the main thread dismisses the dialog and navigates
	 * away, whatever the bridge reported.
	 */
	public synchronized void disableSchedule(final ProfileScheduler scheduler){
		// Created on the main thread from the save click, so posted runnables run there.
		handler = new Handler();
		progressDialog = ProgressDialog.show(getActivity() ,"", "Disabling...");
		new Thread(new Runnable() {
		    @Override
		    public void run() {
		        // The local copy is dropped before the bridge call and added back if the bridge
		        // reports an error.
		        LmfSchedulerManager.getInstance().removeScheduler(scheduler);
		        LmfBridgeManager.getInstance().removeSchedulerFromBridge(scheduler, new ScheduleCreationListener() {
					
					@Override
					public void onSuccess() {
						// On success the active profile is stored, using the root view's context.
						LmfProfileManager.getInstance().storeProfile(rootView.getContext().getApplicationContext(), LmfSDK.getInstance().getActiveProfile());
						
					}
					
					@Override
					public void onStateUpdate() {}
					
					@Override
					public void onError(int error, String message) {
						// scheduler is null when no matching schedule was found at load time, and
						// only a non-null one is put back.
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
					public void onCreated() {}
				});
		        
		        // The one-second wait does not check which callback ran before the screen is left.
		        try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {

					Log2.error(e.toString());
				}
		            
		        // Dismiss and navigation both run on the main thread through the handler.
		        handler.post(new Runnable() {
					
					@Override
					public void run() {
						progressDialog.dismiss();
						openScheduleScreen();
						
					}
				});
		        
		    }
		  }).start();
	}
	
	/**
	 * Reads the last saved times, or the built-in defaults, and copies them into sunriseValue and
	 * sunsetValue as well, so a save still has base times when the fetch fails.
	 */
	private void loadSavedSunTimes() {
		sunsetTime = preferences.getString("sunset_saved" , "05:47:05 PM");
		sunriseTime = preferences.getString("sunrise_saved" , "06:29:16 AM");
		
		sunriseLabelText = "Sun rises at " + sunriseTime;
		sunsetLabelText = "Sun sets at " + sunsetTime;
		
		
		sunriseValue = sunriseTime;
		sunsetValue = sunsetTime;
		
		
		
		// Shows the label for whichever half is active when this runs.
		if (isSunrise)
		sunTimeLabel.setText(sunriseLabelText);
		else
			sunTimeLabel.setText(sunsetLabelText);
		
	}

	/*
	 * Methods to handle and show what screen to show on next button click start here
	 */
	TextView addActionButton;
	boolean launchedFromList;
	/**
	 * launchedFromList is set from the from_list argument in onCreateView. Either destination
	 * receives the active profile's id under profile_id and is shown through the host activity's
	 * showFragment.
	 */
	private void openScheduleScreen() {
		if(launchedFromList) { // to launch ScheduleListFragment
			Bundle b = new Bundle();
	        b.putString("profile_id", LmfSDK.getInstance().getActiveProfile().getId());

	        ScheduleListFragment listFragment = new ScheduleListFragment();
	        listFragment.setArguments(b);
	        ((HotelActivity)getActivity()).showFragment(listFragment);
		} else { // to launch MoodSwitcherFragment
			Bundle b = new Bundle();
	        b.putString("profile_id", LmfSDK.getInstance().getActiveProfile().getId());

	        MoodSwitcherFragment moodSwitcher = new MoodSwitcherFragment();
	        moodSwitcher.setArguments(b);
			((HotelActivity)getActivity()).showFragment(moodSwitcher);
		}

    }

	/**
	 * This screen asks the host for neither full-screen mode nor visible navigation.
	 */
	@Override
	public boolean isFullScreen() {
		return false;
	}

	@Override
	public boolean isNavigationVisible() {
		return false;
	}

	/**
	 * Constant tag identifying this screen type to the host activity.
	 */
	@Override
	public String getFragmentTag() {
		return "SunriseSunsetFragment";
	}
	
	
}
