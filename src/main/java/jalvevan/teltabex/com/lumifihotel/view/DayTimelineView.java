/*
 * Draws a scrollable, zoomable 24-hour day timeline: hour grid lines with 12-hour labels down a
 * left column, a colored bar for each mood item spanning its start and end hours, and sunrise and
 * sunset icons on the rows of the hours returned by a sun-times request started in the
 * constructor. Every vertical position is hours times hourHeight minus scrollOffset. One-finger
 * drags change scrollOffset, two-finger pinches change hourHeight while keeping the content under
 * the pinch center in place, and a short tap asks the fragment listener to show a popup for the
 * touched item. scrollOffset is static, so all instances share it, and creating a view resets it
 * to zero.
 */
package jalvevan.teltabex.com.lumifihotel.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources.NotFoundException;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.teltabex.hospitality.R;

import app.logging.Log2;
import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.fragments.ScheduleManagerFragment2;
import jalvevan.teltabex.com.lumifihotel.model.MoodItem;
import jalvevan.teltabex.com.lumifihotel.network.SunTimesTask;
import jalvevan.teltabex.com.lumifihotel.tools.CommonUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DayTimelineView extends RelativeLayout implements
		SunTimesTask.SunTimesCallback {
	/**
	 * Scratch rectangle reused by every text measurement, so its contents are only valid right
	 * after the getTextBounds call that filled it.
	 */
	Rect textBounds;
	Rect barBounds;
	Paint barPaint;
	Paint gridPaint; // Horizontal hour lines of the grid
	Paint eventTextPaint; // Labels for event names
	Paint timeTextPaint; // Hour labels down the left side
	Paint dividerPaint;
	Drawable drawable;
	/**
	 * Hour-label size in pixels; fitTextSizes lowers it in steps of 2, and the event title size is
	 * derived from it.
	 */
	float timeTextSize = 30;
	DashPathEffect dashEffect;
	Paint dashedPaint;
	/**
	 * Set in onDraw from the "12:00 AM" bounds; textWidth also sets the width of the sun icons.
	 */
	int textWidth = 0, textHeight = 0;
	/**
	 * Width of "_AM___" at the current label size; twice this value is the x of the divider and
	 * the left edge of grid lines and bars.
	 */
	float timeLabelWidth; 
	PointF downPoint = new PointF();
	PointF pinchCenter = new PointF();
	float pinchStartHourHeight;
	float pinchStartSpan = 1;
	/**
	 * -1 means idle, 1 a one-finger drag or pending tap, 2 a pinch.
	 */
	int touchMode = -1;
	float scrollStart = 0; // where we were scrolled when we started scrolling
	static float scrollOffset; // how much we are scrolled vertically
	float minScroll = 0; // always zero ... we don't let the time start before 00:00
	/**
	 * Content height minus view height, e.g. hourHeight 120 and a 1000 px view give 1880;
	 * recomputed on each down and each pinch step.
	 */
	float maxScroll; // largest scroll offset for the current hour height
	/**
	 * Pixels per hour; the minimum equals the 40 dp default, so pinching can only enlarge it, up
	 * to four times.
	 */
	float hourHeight;
	float maxHourHeight;
	float minHourHeight;
	float defaultHourHeight;
	ArrayList<MoodItem> events;
	Context context;

	ScheduleManagerFragment2 listener;
	boolean isTapPending = false;
	MoodItem currentEvent = null;
	int position;

	String sunsetTime, sunriseTime, sunsetLabel = "", sunriseLabel = "";
	int sunriseHour = 0, sunriseMinute = 0, sunsetHour = 0, sunsetMinute = 0;
	/**
	 * Hour of day where the icon row is drawn; 0 means no icon is drawn.
	 */
	float sunriseY = 0;
	float sunsetY = 0;

	public DayTimelineView(Context context, int pos,
			ScheduleManagerFragment2 listener,
			ArrayList<MoodItem> events) {
		super(context);
		this.context = context;
		this.position = pos;
		this.listener = listener;
		this.events = events;
		// The callback later fills the sun fields; initPaints then resets the shared scrollOffset
		// to 0.
		new SunTimesTask(DayTimelineView.this,
				HotelActivity.profileUsername).execute();
		initPaints();
	}

	private void initPaints() {
		this.setBackgroundColor(Color.TRANSPARENT);
		gridPaint = new Paint();
		gridPaint.setAntiAlias(true);
		gridPaint.setStyle(Style.FILL);
		gridPaint.setColor(Color.WHITE);
		dividerPaint = new Paint(gridPaint);
		dividerPaint.setStrokeWidth(1);
		// Copies the divider paint, so hour labels are also white, filled and antialiased.
		timeTextPaint = new Paint(dividerPaint);

		eventTextPaint = new Paint(dividerPaint);
		eventTextPaint.setColor(Color.WHITE);
		eventTextPaint.setStyle(Style.FILL);
		Typeface font = Typeface.createFromAsset(context.getAssets(),
				"fonts/AvenirNextLTPro-Regular.ttf");
		eventTextPaint.setTypeface(font);
		dashEffect = new DashPathEffect(new float[] { 20, 8, 20, 8 }, 0);

		dashedPaint = new Paint();
		dashedPaint.setAntiAlias(true);
		dashedPaint.setStyle(Style.STROKE);
		dashedPaint.setColor(Color.GRAY);
		dashedPaint.setStrokeJoin(Join.ROUND);
		dashedPaint.setStrokeWidth(0.5f);
		dashedPaint.setPathEffect(dashEffect);

		hourHeight = CommonUtils.dpToPx(40);
		defaultHourHeight = hourHeight;
		minHourHeight = hourHeight;
		maxHourHeight = hourHeight * 4;
		// The cast applies before the multiply, so the minimum is the truncated hour height times
		// 24 hours.
		setMinimumHeight((int) hourHeight * 24);
		timeTextPaint.setTextSize(timeTextSize);
		textBounds = new Rect();
		// "_AM___" is the reference width for the label column rather than any real label.
		timeTextPaint.getTextBounds("_AM___", 0, "_AM___".length(), textBounds);
		timeLabelWidth = textBounds.width();
		scrollOffset = 0;
		fitTextSizes();
		barBounds = new Rect();
		barPaint = new Paint();
		barPaint.setTypeface(Typeface.SERIF);
	}

	/**
	 * Draws in layers: grid and labels, divider, item bars with titles, then sun icons; later
	 * layers paint over earlier ones.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		timeTextPaint.getTextBounds("12:00 AM", 0, "12:00 AM".length(),
				textBounds);
		String hourText = "12:00 AM";
		// Hour i sits at i * hourHeight - scrollOffset, e.g. hourHeight 120 and scrollOffset 300
		// put hour 3 at y 60.
		float hourTop = 0 * hourHeight; // 0 * pixels-per-hour
		float HOUR_LABEL_PAD = timeLabelWidth/3;
		// Draw the hour labels, down the left side
		canvas.drawLine(timeLabelWidth * 2, hourTop - scrollOffset,
				canvas.getWidth(), hourTop - scrollOffset, gridPaint);
		// Midnight's baseline sits a full text height below its line so the label is not clipped
		// at the top; other labels sit half a height below their lines.
		canvas.drawText(hourText, HOUR_LABEL_PAD,
				(hourTop - scrollOffset) + (textBounds.height()), timeTextPaint);
		textWidth = textBounds.width();
		textHeight = textBounds.height();
		// Hours 1 to 11 are zero-padded, e.g. 7 becomes "07:00 AM".
		for (int i = 1; i < 12; i++) {
			hourText = String.valueOf(i);
			
			if (Integer.parseInt(hourText) < 10) {
				hourText = "0" + hourText + ":00 AM";
			} else {
				hourText = hourText + ":00 AM";
			}

			timeTextPaint.getTextBounds(hourText, 0, hourText.length(),
					textBounds);

			hourTop = i * hourHeight; // i * pixels-per-hour
			HOUR_LABEL_PAD = timeLabelWidth/3;
			canvas.drawLine(timeLabelWidth * 2, hourTop - scrollOffset,
					canvas.getWidth(), hourTop - scrollOffset, gridPaint);
			canvas.drawText(hourText, HOUR_LABEL_PAD,
					(hourTop - scrollOffset) + textBounds.height() / 2,
					timeTextPaint);

		}

		timeTextPaint.getTextBounds("12:00 PM", 0, "12:00 PM".length(),
				textBounds);
				
		hourTop = 12 * hourHeight; 
		HOUR_LABEL_PAD = timeLabelWidth/3;
		canvas.drawLine(timeLabelWidth * 2, hourTop - scrollOffset,
				canvas.getWidth(), hourTop - scrollOffset, gridPaint);
		canvas.drawText("12:00 PM", HOUR_LABEL_PAD,
				(hourTop - scrollOffset) + textBounds.height()/2, timeTextPaint);
		
		// Hours 13 to 23 are shown as i - 12, so 15 becomes "03:00 PM".
		for (int i = 13; i < 24; i++) {
			hourText = String.valueOf(i - 12);
			if (Integer.parseInt(hourText) < 10) {
				hourText = "0" + hourText + ":00 PM";
			} else {
				hourText = hourText + ":00 PM";
			}

			timeTextPaint.getTextBounds(hourText, 0, hourText.length(),
					textBounds);

			hourTop = i * hourHeight; 
			HOUR_LABEL_PAD = timeLabelWidth/3;

			canvas.drawLine(timeLabelWidth * 2, hourTop - scrollOffset,
					canvas.getWidth(), hourTop - scrollOffset, gridPaint);
			canvas.drawText(hourText, HOUR_LABEL_PAD,
					(hourTop - scrollOffset) + (textBounds.height() / 2),
					timeTextPaint);
		}

		// Draw the central divider line
		canvas.drawLine(timeLabelWidth * 2, 0, timeLabelWidth * 2,
				canvas.getHeight(), dividerPaint);

		if (events != null) {
			for (MoodItem moodItem : events) {

				// Each bar is a ColorDrawable of the item's backgroundColor, whichever branch
				// runs.
				try {
					if (!moodItem.isUnknown && !moodItem.isOff
							&& moodItem.isKnownMood) {
						drawable = new ColorDrawable(moodItem.backgroundColor);
					} else {
						drawable = new ColorDrawable(moodItem.backgroundColor);
					}

				} catch (NotFoundException e) {
					drawable = new ColorDrawable(moodItem.backgroundColor);
				}

				//for MoodItems without end time
				if (moodItem.posY <= 0) {
					moodItem.posY = (float) 23.93;
				}
				
				// The bar runs from posX to posY hours, e.g. posX 7.5, posY 9, hourHeight 80 and
				// scrollOffset 100 give top 500 and bottom 620.
				if (moodItem.posY > 0f) {
					drawable.setBounds((int) timeLabelWidth * 2,
							(int) (moodItem.posX * hourHeight - scrollOffset),
							canvas.getWidth(),
							(int) (moodItem.posY * hourHeight - scrollOffset));
					drawable.draw(canvas);

					barPaint.setColor(Color.TRANSPARENT);
					// barBounds repeats the bar's rectangle only so the title can be centered in
					// it.
					barBounds.set(
							(int) timeLabelWidth * 2,
							(int) (moodItem.posX * hourHeight - scrollOffset),
							canvas.getWidth(),
							(int) (moodItem.posY * hourHeight - scrollOffset));
					String title = moodItem.title;
					eventTextPaint.getTextBounds(title, 0, title.length(),
							textBounds);

					// Centered horizontally, with the baseline half a text height below the bar's
					// center.
					canvas.drawText(title,
							barBounds.centerX() - (textBounds.width() / 2),
							barBounds.centerY() + textBounds.height() / 2,
							eventTextPaint);
				}//end if

			}// end for
		}

		// Icons are inset a quarter hour from the top and bottom of their hour row, e.g. sunriseY
		// 6 and hourHeight 80 give top 500 and bottom 540 before scrolling.
		drawable = getResources().getDrawable(R.drawable.sunrise_menu);
		if (sunriseY != 0) {
			drawable.setBounds((int) timeLabelWidth / 3, (int) ((sunriseY)
					* hourHeight - scrollOffset) + (int) hourHeight / 4,
					(int) timeLabelWidth / 3 + textWidth,
					(int) ((1 + sunriseY) * hourHeight - (int) hourHeight / 4
							- scrollOffset));
			if (canvas != null) {
				drawable.draw(canvas);
			}
		}

		drawable = getResources().getDrawable(R.drawable.sunset_menu);
		if (sunsetY != 0) {
			drawable.setBounds((int) timeLabelWidth / 3, (int) ((sunsetY)
					* hourHeight - scrollOffset) + (int) hourHeight / 4,
					(int) timeLabelWidth / 3 + textWidth,
					(int) ((1 + sunsetY) * hourHeight - (int) hourHeight / 4
							- scrollOffset));

			if (canvas != null)
				drawable.draw(canvas);
		}

		// Requesting another frame from inside onDraw keeps the view redrawing continuously, so
		// scroll and zoom changes in handleTouch show without invalidating there.
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return handleTouch(event);
	}

	boolean handleTouch(MotionEvent event) {
		// Masking strips the pointer index, so second-finger down and up events reach their cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			// Returning true from down is what makes the later move and up events arrive here.
			scrollStart = scrollOffset;
			maxScroll = hourHeight * 24 - getHeight();
			downPoint.set(event.getX(), event.getY());
			touchMode = 1;
			isTapPending = true;
			return true;
		}
		case MotionEvent.ACTION_UP: {
			if (touchMode == 1 && isTapPending) {
				// Only vertical travel of at most 10 px counts as a tap; horizontal movement is
				// ignored.
				if (Math.abs(downPoint.y - event.getY()) <= 10) {
					// We haven't moved, must be a tap
					float moodLevel = ((scrollOffset + downPoint.y) / hourHeight) * 4;
					if (events != null) {
						for (MoodItem moodItem : events) {
							if (moodLevel >= (moodItem.posX * 4)
									&& moodLevel <= (moodItem.posY * 4)) {
								// The first matching item in list order wins; with no match the
								// popup is called with -1 and nulls.
								listener.showPopup(moodItem.moodIndex,
										moodItem, events);
								return true;
							}
						}
					}
					listener.showPopup(-1, null, null);
				}
			}
			touchMode = -1;
			return true;
		}
		// A second finger always cancels the tap, but pinching starts only when the fingers are
		// more than 10 px apart.
		case MotionEvent.ACTION_POINTER_DOWN: {
			scrollStart = scrollOffset;
			pinchStartSpan = pointerSpan(event);
			pinchStartHourHeight = hourHeight;
			if (pinchStartSpan > 10) {
				midpoint(pinchCenter, event);
				touchMode = 2;
			}
			isTapPending = false;
			return true;
		}

		case MotionEvent.ACTION_POINTER_UP: {
			// The remaining finger does not scroll until a new down event.
			touchMode = -1;
			return true;
		}
		case MotionEvent.ACTION_MOVE: {
			if (touchMode == 2) {
				float span = pointerSpan(event);
				if (span > 10) {
					// Height grows by the change in finger distance in pixels, e.g. 120 with span
					// 200 to 260 gives 180, then clamped to the min and max.
					float desiredHeight = pinchStartHourHeight
							+ (span - pinchStartSpan);
					if (desiredHeight <= maxHourHeight)
						if (desiredHeight >= minHourHeight)
							hourHeight = desiredHeight;
						else
							hourHeight = minHourHeight;
					else
						hourHeight = maxHourHeight;
					// Keeps the content hour under the pinch center fixed, e.g. center 300,
					// scrollStart 100 and start height 100 give hour 4; at height 150 that is 600
					// - 300 = 300.
					float desiredScroll = ((pinchCenter.y + scrollStart)
							/ pinchStartHourHeight * hourHeight - pinchCenter.y);
					maxScroll = hourHeight * 24 - getHeight();
					if (desiredScroll >= minScroll
							&& desiredScroll <= maxScroll) {
						scrollOffset = desiredScroll;
					} else if (desiredScroll < minScroll) {
						scrollOffset = minScroll;
					} else if (desiredScroll > maxScroll) {
						scrollOffset = maxScroll;
					}
				}

				return true;
			} else if (touchMode == 1) {
				if (Math.abs(downPoint.y - event.getY()) > 10)
					isTapPending = false;
				// Moving the finger up scrolls down; the result is clamped between 0 and
				// maxScroll.
				float desiredScroll = scrollStart + (downPoint.y - event.getY());
				if ((desiredScroll >= minScroll && desiredScroll <= maxScroll)) {
					scrollOffset = desiredScroll;
				} else if (desiredScroll < minScroll) {
					scrollOffset = minScroll;
				} else if (desiredScroll > maxScroll) {
					scrollOffset = maxScroll;
				}
				return true;
			}
		}
		}
		// Reached for moves while idle and for unhandled actions.
		return false;
	}

	/**
	 * Distance between the first two pointers.
	 */
	private float pointerSpan(MotionEvent event) {
		float x = (event.getX(0) - event.getX(1));
		float y = (event.getY(0) - event.getY(1));
		return (float) Math.sqrt(x * x + y * y);
	}

	private void midpoint(PointF result, MotionEvent event) {
		result.set(
				(event.getX(0) + event.getX(1)) / 2.0f,
				(event.getY(0) + event.getY(1)) / 2.0f);
	}

	/**
	 * Refits the title size to the new list's longest title before redrawing.
	 */
	public void setEvents(ArrayList<MoodItem> events) {
		this.events = events;
		fitTextSizes();
		invalidate();
	}

	@Override
	public void onSuccess2(JSONObject json) {
		String sunrise = null;
		String sunset;
		try {
			// A missing key logs, falls back to the saved times and returns without touching the
			// icon rows.
			sunrise = json.getString("sunrise");
			sunset = json.getString("sunset");
		} catch (JSONException e) {
			Log2.error(e.toString());
			sunset = null;
			onFailure(e.toString());
			return;
		}

		// An empty value keeps the previous time but clears the label.
		if(sunrise != null && !sunrise.isEmpty()){
			sunriseTime = sunrise;
			sunriseLabel = "Sun rises at " + sunrise;
		}
		else{ 
			sunriseLabel = "";
		}
		
		if(sunset != null && !sunset.isEmpty()){
			sunsetTime = sunset;
			sunsetLabel = "Sun sets at " + sunset;
		}
		else {
			sunsetLabel = "";
		}

		sunriseHour = parseHour(sunriseTime);
		sunriseMinute = parseMinute(sunriseTime);
		sunsetHour = parseHour(sunsetTime);
		sunsetMinute = parseMinute(sunsetTime);
		// Icons use the hour only; the minutes are stored but do not move the icon.
		sunriseY = sunriseHour;
		sunsetY = sunsetHour;

		// invalidate ui
		invalidate();

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor editor = sharedPreferences.edit();

		// Only a morning sunrise and an evening sunset are saved, so the fallback keeps the last
		// such values; commit writes synchronously.
		if(sunriseTime.contains("AM")){
			editor.putString("sunrise_saved", sunriseTime);
		}
		if(sunsetTime.contains("PM")){
			editor.putString("sunset_saved", sunsetTime);
		}			

		editor.commit();
	}

	@Override
	public void onFailure(String result) {

		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Only times and labels are set here; sunriseY and sunsetY stay as they were, so no icon
		// row changes.
		sunsetTime = mPrefs.getString("sunset_saved", "05:47:05 PM");
		sunriseTime = mPrefs.getString("sunrise_saved", "06:29:16 AM");

		sunriseLabel = "Sun rises at " + sunriseTime;
		sunsetLabel = "Sun sets at " + sunsetTime;
	}

	/**
	 * Parses 12-hour "hh:mm:ss aa" in US format into a 0 to 23 hour, e.g. "05:47:05 PM" gives 17;
	 * a parse failure returns 0, which hides the icon.
	 */
	private int parseHour(String time) {
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
		Date d = null;
		try {
			d = sdf.parse(time);
		} catch (ParseException e) {
			Log2.error(e.toString());
			return 0;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c.get(Calendar.HOUR_OF_DAY);
	}

	private int parseMinute(String time) {
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
		Date d = null;
		try {
			d = sdf.parse(time);
		} catch (ParseException e) {
			Log2.error(e.toString());
			return 0;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c.get(Calendar.MINUTE);
	}
	
	//Tablet/Handset layout checkings
	public void fitTextSizes(){
		
		// Shrinks label text until twice the label width fits a quarter of the screen, e.g. an 800
		// px screen allows labels up to 100 px.
		while((timeLabelWidth*2) > HotelActivity.screenWidth/4){
			timeTextSize-=2;
			timeTextPaint.setTextSize(timeTextSize);
			timeTextPaint.getTextBounds("_AM___", 0, "_AM___".length(), textBounds);
			timeLabelWidth = textBounds.width();
		}
		
		if(events==null){
			return;
		}
		
		//get the title with most characters
		String title = "boo!";
		for (MoodItem moodItem : events) {
			if(moodItem.title.length()> title.length()){
				title = moodItem.title;
			}
		}
		
		// The extra character leaves a margin around the widest title.
		title += "A";
		
		float scale = 2.5f;
		eventTextPaint.setTextSize(timeTextSize*scale);
		eventTextPaint.getTextBounds(title, 0, title.length(), textBounds);		
		// Title size starts at 2.5 times the label size and drops by 0.2 steps until the longest
		// title fits beside the label column.
		while(textBounds.width()>HotelActivity.screenWidth - (timeLabelWidth*2)){
			scale -= 0.2f;
			eventTextPaint.setTextSize(timeTextSize*scale);
			eventTextPaint.getTextBounds(title, 0, title.length(), textBounds);
		}
	}
}
