/*
 * Draws a scrollable, pinch-zoomable 24-hour day timeline with hour labels, coloured mood slots
 * and sunrise/sunset icons, and reports taps to a schedule fragment. Every vertical position
 * follows one rule, hour × hourHeight − scrollOffset. onDraw uses it to place everything,
 * handleTouch changes scrollOffset on drag and hourHeight on pinch, and a tap runs the rule
 * backwards to find the touched slot. Sun times arrive through the SunTimesTask callbacks, which
 * parse them into hour rows and fall back to saved preferences or fixed defaults. fitTextSizes
 * measures with the paints, so it runs only after initPaints has created them.
 */
package jalvevan.teltabex.com.lumifihotel.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.teltabex.hospitality.R;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.fragments.ScheduleManagerFragment3;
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

public class DayTimelineView2 extends RelativeLayout implements SunTimesTask.SunTimesCallback{
    // Font and dimension data
    float textSize = 30;
    /**
     * Width of the "12:00 AM" label, measured in onDraw and reused as the width of the sunrise and
     * sunset icons.
     */
    int sunLabelWidth = 0;
    int labelHeight = 0;
    String sunsetTime;
    String sunriseTime;
    Context context;
    int dayIndex;
    // Hour data
    ArrayList<MoodItem> slots;
    /**
     * Receives the popup requests that handleTouch makes when a tap ends.
     */
    ScheduleManagerFragment3 listener;
    /**
     * hourHeight is the current pixel height of one hour row; a pinch keeps it within
     * minHourHeight and maxHourHeight, which initPaints sets to 40dp and four times that.
     */
    float baseHourHeight, minHourHeight, maxHourHeight, hourHeight;
    // current offset for slots, using scrolling
    // this is public so it can be read by other objects
    public static float scrollOffset;
    // For drawing
    Paint gridPaint, axisPaint, labelPaint, slotTextPaint, dashedPaint;
    DashPathEffect dashEffect;
    Paint highlightPaint;
    Drawable sunDrawable;

    /**
     * Width of a sample label string; the grid lines, axis and slots all start at twice this
     * distance from the left edge.
     */
    float labelWidth;
    Rect textBounds;

    // For dragging, pinch resizing
    float maxScroll;

    /**
     * Position of the first finger at ACTION_DOWN, used both to measure drag distance and as the
     * tapped point.
     */
    PointF downPoint = new PointF();
    /**
     * Midpoint between the two fingers when a pinch starts; the hour under it is kept in place
     * while zooming.
     */
    PointF focusPoint = new PointF();

    /**
     * Hour height and finger distance at the start of a pinch; each pinch move measures its zoom
     * against these.
     */
    float pinchStartHourHeight;
    float pinchStartSpan = 1;

    /**
     * -1 means idle, 1 a one-finger drag, 2 a two-finger pinch.
     */
    int touchMode = -1;

    // What the slots looked like at the start of touch handling
    // Used to scroll and resize maintaining visual continuity
    float scrollStart = 0;
    /**
     * A floor of 0 keeps midnight from scrolling below the view's top edge.
     */
    float minScroll = 0;

    // Selection and positions
    Rect slotRect;
    String sunsetLabel = "";
    String sunriseLabel = "";
    int sunriseHour = 0;
    int sunriseMinute = 0;
    int sunsetHour = 0;
    int sunsetMinute = 0;


    /**
     * Hour rows where the sun icons go; they stay 0 until sun times are parsed, and onDraw skips
     * an icon whose row is 0.
     */
    float sunriseRow = 0;
    float sunsetRow = 0;

    public DayTimelineView2(Context context, int dayIndex, ScheduleManagerFragment3 listener, ArrayList<MoodItem> _slots) {
        super(context);
        this.context = context;
        this.dayIndex = dayIndex;
        this.listener = listener;
        slots = _slots;
        // This view is the task's callback, so onSuccess2 or onFailure later fills in the sun rows
        // and redraws.
        new SunTimesTask(this, HotelActivity.profileUsername).execute();
        initPaints();
    }


    private void initPaints() {
        setBackgroundColor(Color.TRANSPARENT);

        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setStyle(Paint.Style.FILL);
        gridPaint.setColor(Color.WHITE);

        axisPaint = new Paint(gridPaint);
        axisPaint.setStrokeWidth(1);

        labelPaint = new Paint(axisPaint);
        slotTextPaint = new Paint(axisPaint);
        slotTextPaint.setColor(Color.WHITE);
        slotTextPaint.setStyle(Paint.Style.FILL);
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(),
                "fonts/AvenirNextLTPro-Regular.ttf");
        slotTextPaint.setTypeface(typeFace);

        dashEffect = new DashPathEffect(new float[]{20, 8, 20, 8}, 0);
        dashedPaint = new Paint();
        dashedPaint.setAntiAlias(true);
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setColor(Color.GRAY);
        dashedPaint.setStrokeJoin(Paint.Join.ROUND);
        dashedPaint.setStrokeWidth(0.5f);
        dashedPaint.setPathEffect(dashEffect);

        // The starting height is also the minimum, so a pinch can only zoom in from the default,
        // up to four times.
        hourHeight = CommonUtils.dpToPx(40);
        baseHourHeight = hourHeight;
        minHourHeight = hourHeight;
        maxHourHeight = 4 * hourHeight;
        // Reserves room for all 24 rows at the default height, e.g. 40dp per row gives 960dp.
        setMinimumHeight((int) hourHeight * 24);

        labelPaint.setTextSize(textSize);
        textBounds = new Rect();
        // The label column width comes from this fixed sample string rather than from the real
        // hour labels.
        labelPaint.getTextBounds("_AM___", 0, "_AM___".length(), textBounds);
        labelWidth = textBounds.width();

        // Shrinks the label and slot text to fit the screen; it needs labelWidth and textBounds,
        // which are set just above.
        fitTextSizes();
        slotRect = new Rect();
        highlightPaint = new Paint();
        highlightPaint.setTypeface(Typeface.SERIF);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = "12:00 AM";

        // Draw times and grid lines
        // Hour zero is different because it isn't centered in the row
        labelPaint.getTextBounds(text, 0, text.length(), textBounds);

        // Hour i's grid line sits at i × hourHeight − scrollOffset; with hourHeight 100 and
        // scrollOffset 250, hour 3 lands at y = 50.
        float position = 0 - scrollOffset;
        // Midnight's line is at the top, so its label is pushed a full text height below the line
        // instead of being centred on it, which would clip it.
        float centeredTextOffset = textBounds.height() / 1;
        float centeringTextOffset = labelWidth / 3;
        canvas.drawLine(labelWidth * 2, position, canvas.getWidth(), position, gridPaint);
        canvas.drawText(text, centeringTextOffset, position + centeredTextOffset, labelPaint);

	sunLabelWidth = textBounds.width();
	labelHeight = textBounds.height();
        // Hours 1 to 11 get zero-padded AM labels centred on their lines, e.g. "09:00 AM".
        for (int i = 1; i < 12; i++) {
            text = String.valueOf(i);
            text = Integer.parseInt(text) < 10 ? "0" + text + ":00 AM" : text + ":00 AM";
            labelPaint.getTextBounds(text, 0, text.length(), textBounds);

            position = i * hourHeight - scrollOffset;
            centeringTextOffset = labelWidth / 3;
            canvas.drawLine(labelWidth * 2, position, canvas.getWidth(), position, gridPaint);
            canvas.drawText(text, centeringTextOffset, position + textBounds.height() / 2, labelPaint);
        }

	text = "12:00 PM";
	labelPaint.getTextBounds(text, 0, text.length(), textBounds);

	position = 12 * hourHeight - scrollOffset;
	centeringTextOffset = labelWidth / 3;
	canvas.drawLine(labelWidth * 2, position, canvas.getWidth(), position, gridPaint);
	canvas.drawText(text, centeringTextOffset, position + textBounds.height() / 2, labelPaint);

	// Hours 13 to 23 are shown on the 12-hour clock, so 15 becomes "03:00 PM".
	for (int i = 13; i < 24; i++) {
	    text = String.valueOf(i - 12);
	    text = Integer.parseInt(text) < 10 ? "0" + text + ":00 PM" : text + ":00 PM";
	    labelPaint.getTextBounds(text, 0, text.length(), textBounds);

	    position = i * hourHeight - scrollOffset;
	    centeringTextOffset = labelWidth / 3;
	    canvas.drawLine(labelWidth * 2, position, canvas.getWidth(), position, gridPaint);
	    canvas.drawText(text, centeringTextOffset, position + textBounds.height() / 2, labelPaint);
        }

        // Draw axis
        canvas.drawLine(labelWidth * 2, 0, labelWidth * 2, canvas.getHeight(), axisPaint);

        // Draw calendar items
        if (slots != null) {
            // Each slot is a coloured band from hour posX to hour posY across the area right of
            // the axis.
            for(MoodItem m : slots) {
		try {
 		    if (m.isUnknown == true) {
  			sunDrawable = new ColorDrawable(m.backgroundColor);
  		    } else {
  			sunDrawable = new ColorDrawable(m.backgroundColor);
  		    }
 		} catch (Resources.NotFoundException nfe) {
  		    sunDrawable = new ColorDrawable(m.backgroundColor);
		}

		// Slots without an end time run to the end of the day
		if (m.posY <= 0) {
			m.posY = 23.93f;
		}

                if (m.posY > 0) {
                    // With hourHeight 100 and scrollOffset 0, a slot with posX 6.5 and posY 8
                    // covers y 650 to 800.
                    sunDrawable.setBounds((int)labelWidth * 2, (int) (hourHeight * m.posX
                            - scrollOffset), canvas.getWidth(), (int) (hourHeight * m.posY
                                    - scrollOffset));
                    sunDrawable.draw(canvas);

                    highlightPaint.setColor(Color.TRANSPARENT);
                    slotRect.set((int)labelWidth * 2, (int) (hourHeight * m.posX
                            - scrollOffset), canvas.getWidth(), (int) (hourHeight * m.posY
                                    - scrollOffset));
                    Rect rect = slotRect;
                    String titleText = m.title;
                    slotTextPaint.getTextBounds(titleText, 0, titleText.length(), textBounds);
                    // Centres the title in the band: half the text width left of centre and half
                    // its height below it.
                    canvas.drawText(titleText, rect.centerX()-textBounds.width()/2, rect.centerY()+textBounds.height()/2, slotTextPaint);
                }
            }
        }

        // The selected slot is drawn over the others, starting at labelWidth so it reaches into
        // the label column.
        if (selectedSlot != null) {
            highlightPaint.setColor(selectedSlot.backgroundColor);
            slotRect.set((int)labelWidth,
                    (int) (hourHeight * selectedSlot.posX - scrollOffset),
                    canvas.getWidth(),
                    (int) (hourHeight * selectedSlot.posY - scrollOffset));
            canvas.drawRect(slotRect, highlightPaint);
            Rect rect = slotRect;
            String titleText = selectedSlot.title;
            slotTextPaint.getTextBounds(titleText, 0, titleText.length(), textBounds);
            canvas.drawText(titleText, rect.centerX()-textBounds.width()/2, rect.centerY()+textBounds.height()/2, slotTextPaint);
        }

	sunDrawable = this.getResources().getDrawable(R.drawable.sunrise_menu);
	// The icon sits in the label column inside its hour row, inset by a quarter hour at top and
	// bottom.
	if (sunriseRow != 0) {
            sunDrawable.setBounds((int)labelWidth / 3, (int) (hourHeight * sunriseRow
                - scrollOffset) + (int) hourHeight / 4, (int)labelWidth / 3 + sunLabelWidth , (int) (hourHeight * (sunriseRow+1)
                    - (int) hourHeight / 4 - scrollOffset));
	    if (canvas != null)
                sunDrawable.draw(canvas);
	}
	sunDrawable = this.getResources().getDrawable(R.drawable.sunset_menu);
	if (sunsetRow != 0) {
            sunDrawable.setBounds((int)labelWidth / 3, (int) (hourHeight * (sunsetRow)
                - scrollOffset) + (int) hourHeight / 4, (int)labelWidth / 3 + sunLabelWidth , (int) (hourHeight * (sunsetRow+1)
                    - (int) hourHeight / 4 - scrollOffset));
	    if (canvas != null)
                sunDrawable.draw(canvas);
	}
        // Requests another frame after every draw, so the view keeps redrawing as long as it is
        // shown.
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleTouch(event);
    }


    boolean tapCandidate = false;
    MoodItem selectedSlot = null;

    boolean handleTouch(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                scrollStart = scrollOffset;
                // Taller than the view by this much is the furthest the day can scroll; it is
                // recomputed at each touch and after each zoom step.
                maxScroll = hourHeight * 24 - getHeight();
                downPoint.set(event.getX(), event.getY());
                touchMode = 1;
                tapCandidate = true;
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == 2) {
                    float span = pointerSpan(event);
                    if (span > 10) {
                        // Zoom follows finger distance pixel for pixel: starting at 100 with the
                        // span growing from 300 to 360 gives 160, then clamped to the limits.
                        float nextHourHeight = pinchStartHourHeight + (span-pinchStartSpan);
                        if (nextHourHeight <= maxHourHeight &&
                                nextHourHeight >= minHourHeight) {
                            hourHeight = nextHourHeight;
                        } else if (nextHourHeight < minHourHeight) {
                            hourHeight = minHourHeight;
                        } else if (nextHourHeight > maxHourHeight) {
                            hourHeight = maxHourHeight;
                        }
                        // Keeps the hour under the focus point still: focus y 200 and start scroll
                        // 300 at height 100 put hour 5 there, so at 150 the offset becomes 5 × 150
                        // − 200 = 550.
                        float pinchScrollOffset =
                                ((focusPoint.y + scrollStart)/pinchStartHourHeight)*hourHeight-focusPoint.y;
                        maxScroll = hourHeight * 24 - getHeight();
                        if (pinchScrollOffset >= minScroll &&
                                pinchScrollOffset <= maxScroll) {
                            scrollOffset = pinchScrollOffset;
                        } else if (pinchScrollOffset < minScroll){
                            scrollOffset = minScroll;
                        } else if (pinchScrollOffset > maxScroll) {
                            scrollOffset = maxScroll;
                        }
                    }
                    return true;
                } else if (touchMode == 1) {
                    // Moving more than 10px vertically turns the gesture from a possible tap into
                    // a scroll.
                    if (Math.abs(downPoint.y - event.getY()) > 10) {
                        tapCandidate = false;
                    }
                    // Dragging up by d pixels scrolls down by d from where the touch began,
                    // clamped to minScroll and maxScroll.
                    float nextScrollOffset = scrollStart +
                            (downPoint.y - event.getY());
                    if (nextScrollOffset >= minScroll &&
                            nextScrollOffset <= maxScroll) {
                        scrollOffset = nextScrollOffset;
                    } else if (nextScrollOffset < minScroll){
                        scrollOffset = minScroll;
                    } else if (nextScrollOffset > maxScroll) {
                        scrollOffset = maxScroll;
                    }
                    return true;
                }
                return false;

            case MotionEvent.ACTION_POINTER_DOWN:
                scrollStart = scrollOffset;
                // A pinch starts only when the fingers are more than 10px apart; otherwise the
                // mode stays as it was.
                pinchStartSpan = pointerSpan(event);
                pinchStartHourHeight = hourHeight;
                if (pinchStartSpan > 10) {
                    computeMidpoint(focusPoint, event);
                    touchMode = 2;
                }
                tapCandidate = false;
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one finger ends both drag and pinch, so the remaining finger does not
                // scroll until a new touch begins.
                touchMode = -1;
                return true;

            case MotionEvent.ACTION_UP:
                boolean isSlotPressed = false;
                // A tap, not the end of a scroll
                if (touchMode == 1 && tapCandidate &&
                        Math.abs(downPoint.y - event.getY()) <= 10f) {
                    /* quarter hours */
                    float scheduleHour = ((downPoint.y + scrollOffset) / hourHeight) * 4;
                    if (slots != null) {
                        for(MoodItem m : slots) {
                            // Hours are compared in quarter-hour units: a tap at y 120 with scroll
                            // 380 and height 100 gives 20, which falls inside a slot from 4.5 to 6
                            // hours (18 to 24).
                            if (scheduleHour >= m.posX * 4 && scheduleHour <= m.posY * 4) {
                                isSlotPressed = true;
                                listener.showSchedulePopup(m.moodIndex, m, slots);
                                break;
                            }
                        }
                    }

                    if (isSlotPressed) {
                        return true;
                    }
                    else {
                        // A tap on empty time asks the listener for a popup with no mood index,
                        // item or slot list.
                        listener.showSchedulePopup(-1, null, null);
                    }
                }

                touchMode = -1;
                return true;

            default:
                return false;
        }
        // Only ACTION_DOWN reaches here; returning true there lets the view receive the rest of
        // the gesture.
        return true;
    }

    /**
     * Straight-line distance between the first two pointers; callers use it only when a second
     * pointer is down.
     */
    private float pointerSpan(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    private void computeMidpoint(PointF point, MotionEvent event) {
        point.set((event.getX(0) + event.getX(1))/2,
                (event.getY(0) + event.getY(1))/2);
    }

    /**
     * Replacing the slots refits the slot text to the longest new title before redrawing.
     */
    public void setSlots(ArrayList<MoodItem> newslots) {
        slots = newslots;
        fitTextSizes();
        invalidate();
    }

    @Override
    public void onSuccess2(JSONObject jObject) {
        String sunrise = null;
        String sunset = null;
        try {
            sunrise = jObject.getString("sunrise");
            sunset = jObject.getString("sunset");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (sunrise == null || sunrise.isEmpty()) {
            sunriseLabel = "";
        } else {
            sunriseTime = sunrise;
            sunriseLabel = "Sun rises at " + sunrise;
        }
        if (sunset == null || sunset.isEmpty()) {
            sunsetLabel = "";
        } else {
            sunsetTime = sunset;
            sunsetLabel = "Sun sets at " + sunset;
        }
        // A time from an earlier call can still be present, so the fallback runs only when a time
        // has never been set.
        if (sunriseTime == null || sunsetTime == null) {
            onFailure("Sun times missing");
            return;
        }
        // Get hours and minutes of sunrise and sunset
        sunriseHour = parseHour(sunriseTime);
        sunriseMinute = parseMinute(sunriseTime);
        sunsetHour = parseHour(sunsetTime);
        sunsetMinute = parseMinute(sunsetTime);
        // Icons are placed by whole hour only, so 06:45 AM goes in row 6.
        sunriseRow = sunriseHour;
        sunsetRow = sunsetHour;
        invalidate();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Only a sunrise with AM and a sunset with PM is saved for use when a later request fails.
        if (sunriseTime.contains("AM"))
          editor.putString("sunrise_saved", sunriseTime);
        if (sunsetTime.contains("PM"))
          editor.putString("sunset_saved", sunsetTime);
        editor.commit();
    }

    @Override
    public void onFailure(String message) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        sunsetTime = prefs.getString("sunset_saved", "05:47:05 PM");
	sunriseTime = prefs.getString("sunrise_saved", "06:29:16 AM");
	sunriseLabel = "Sun rises at " + sunriseTime;
        sunsetLabel = "Sun sets at " + sunsetTime;
        sunriseHour = parseHour(sunriseTime);
        sunriseMinute = parseMinute(sunriseTime);
        sunsetHour = parseHour(sunsetTime);
        sunsetMinute = parseMinute(sunsetTime);
        sunriseRow = sunriseHour;
        sunsetRow = sunsetHour;
        invalidate();
    }

    /**
     * Parses a 12-hour time with seconds and an English AM/PM marker, and returns
     * the 24-hour hour: "06:29:16 PM" gives 18.
     */
    private int parseHour(String time) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("hh:mm:ss aa", Locale.ENGLISH);
        Date d = null;
        try {
            d = inputFormat.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        int return_hour = calendar.get(Calendar.HOUR_OF_DAY);
        return return_hour;
    }

    /**
     * Same parsing as parseHour, returning the minute, e.g. "06:29:16 PM" gives 29.
     */
    private int parseMinute(String time) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("hh:mm:ss aa", Locale.ENGLISH);
        Date d = null;
        try {
            d = inputFormat.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        int return_minute = calendar.get(Calendar.MINUTE);
        return return_minute;
    }

    /**
     * First shrinks the hour-label text in steps of 2 until the label column, twice labelWidth,
     * fits in a quarter of the screen; a 1080px screen allows labelWidth up to 135.
     */
    public void fitTextSizes() {
        // Adjust sizes so that text fits on the display

        while (labelWidth * 2 > HotelActivity.screenWidth/4) {
            textSize -= 2;
            labelPaint.setTextSize(textSize);
            labelPaint.getTextBounds("_AM___", 0, "_AM___".length(), textBounds);
            labelWidth = textBounds.width();
        }

        // Slot text is fitted only when there are slots; the label size above is fitted either
        // way.
        if (slots == null) return;
        // The sample starts as a four-character string, so a list of short titles still measures
        // at least that width.
        String longest = "boo!";
        for(MoodItem m : slots) {
            if (m.title.length() > longest.length()) {
                longest = m.title;
            }
        }
        // The extra letter leaves a little margin around the longest title.
        longest += "A";

        // Slot text starts at 2.5 times the label size and drops 0.2 of that size at a time until
        // the sample fits between the label column and the right edge of the screen.
        float scale = 2.5f;
        slotTextPaint.setTextSize(textSize * scale);
        slotTextPaint.getTextBounds(longest, 0, longest.length(), textBounds);
        while (textBounds.width() > HotelActivity.screenWidth - (labelWidth * 2)) {
            scale -= 0.2f;
            slotTextPaint.setTextSize(textSize * scale);
            slotTextPaint.getTextBounds(longest, 0, longest.length(), textBounds);
        }
    }
}
