/*
 * Draws a vertically scrollable, pinch-zoomable 24-hour grid with hour labels, a coloured bar per
 * schedule item, and sunrise and sunset icons, and turns taps into schedule popups. The
 * fragment-based constructor starts a SunTimesTask, whose result comes back through onSuccess2 or
 * onFailure and sets the sunrise and sunset rows. handleTouch changes scrollOffset and hourHeight,
 * and onDraw turns them into pixel positions. The end of onDraw schedules the next frame, so touch
 * changes appear without an explicit redraw. scrollOffset is static, so every instance shares it,
 * and initialize resets it to zero.
 */
package jalvevan.teltabex.com.lumifihotel.view;

import android.annotation.TargetApi;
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
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.teltabex.hospitality.R;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.fragments.ScheduleManagerFragment;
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

public class ScheduleHoursLayout extends RelativeLayout implements SunTimesTask.SunTimesCallback {

    // vertical scroll offset of the hour grid
    static float scrollOffset = 0;
    /**
     * Starting time-label font size in pixels; updateTextSizes lowers it in steps of 2 until the
     * label column fits.
     */
    float textSize = 30.0f;
    /**
     * Size of the "12:00 AM" label measured in onDraw; the sunrise and sunset icons reuse the
     * width so they match the label column.
     */
    int timeLabelWidth = 0, timeLabelHeight = 0;
    Rect textBounds;
    Drawable drawable;
    /**
     * touchDown holds the first finger's position at ACTION_DOWN; pinchCenter holds the midpoint
     * of two fingers when a pinch starts, both in view coordinates.
     */
    PointF touchDown = new PointF(), pinchCenter = new PointF();
    float pinchStartSpan = 1, pinchStartHourHeight;
    /**
     * Gesture state: -1 idle, 1 one-finger drag or tap, 2 two-finger pinch.
     */
    int touchMode = -1;
    float startScrollY = 0, maxScrollY;
    /**
     * hourHeight is the pixel height of one hour row; pinching keeps it between minHourHeight and
     * maxHourHeight.
     */
    float minScrollY = 0f, minHourHeight, maxHourHeight, hourHeight, baseHourHeight, labelWidth;
    boolean isTap = false;
    MoodItem selectedItem = null;
    String sunsetText = "", sunriseText = "";
    int sunriseHour = 0, sunriseMinute = 0, sunsetHour = 0, sunsetMinute = 0;
    String sunriseTime, sunsetTime;
    Context context;
    Paint gridPaint, axisPaint, textPaint, barPaint, labelPaint, dashedPaint;
    DashPathEffect dashEffect;
    Rect barBounds;
    /**
     * Hour rows for the sunrise and sunset icons; 0 means no value, and onDraw then skips that
     * icon.
     */
    float sunriseY = 0, sunsetY = 0;
    int index;
    ArrayList<MoodItem> items;
    ScheduleManagerFragment callback;

    public ScheduleHoursLayout(Context context, int index, ScheduleManagerFragment callback, ArrayList<MoodItem> scheduleItems) {
        super(context);
        this.context = context;
        this.index = index;
        this.callback = callback;
        this.items = scheduleItems;
        // Requests sun times for the current profile; the answer arrives through onSuccess2 or
        // onFailure.
        new SunTimesTask(this, HotelActivity.profileUsername).execute();
        initialize();
    }

    /**
     * The XML constructors set no items, callback or sun task, so only the hour grid is drawn.
     */
    public ScheduleHoursLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initialize();
    }

    public ScheduleHoursLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initialize();
    }

    @TargetApi(21)
    public ScheduleHoursLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        initialize();
    }

    /**
     * Builds the paints and sets the zoom range, starting row height and label widths that onDraw
     * and handleTouch rely on.
     */
    private void initialize() {
        this.setBackgroundColor(Color.TRANSPARENT);
        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setStyle(Paint.Style.FILL);
        gridPaint.setColor(Color.WHITE);
        axisPaint = new Paint(gridPaint);
        axisPaint.setStrokeWidth(1f);
        textPaint = new Paint(axisPaint);
        labelPaint = new Paint(axisPaint);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setStyle(Paint.Style.FILL);
        Typeface externalFont=Typeface.createFromAsset(context.getAssets(), "fonts/AvenirNextLTPro-Regular.ttf");
        labelPaint.setTypeface(externalFont);
        // Dash pattern of 20 px drawn, then 8 px gap, repeated.
        dashEffect = new DashPathEffect(new float[]{20, 8, 20, 8}, 0);
        dashedPaint = new Paint();
        dashedPaint.setAntiAlias(true); // set anti alias so it smooths
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setColor(Color.GRAY);
        dashedPaint.setStrokeJoin(Paint.Join.ROUND);
        dashedPaint.setStrokeWidth(0.5f);
        dashedPaint.setPathEffect(dashEffect);
        hourHeight = CommonUtils.dpToPx(40);
        baseHourHeight = hourHeight;
        minHourHeight = hourHeight;
        // A pinch can grow a row from the 40 dp base to four times that height, but never shrink
        // it below the base.
        maxHourHeight = hourHeight * 4;
        // The cast applies to hourHeight before the multiply, so the minimum height is the
        // truncated row height times 24.
        setMinimumHeight((int) hourHeight * 24);
        textPaint.setTextSize(textSize);
        textBounds = new Rect();
        // labelWidth comes from this placeholder string; the axis sits at labelWidth*2 and labels
        // start at labelWidth/3.
        String s = "_AM___";
        textPaint.getTextBounds(s, 0, s.length(), textBounds);
        labelWidth = textBounds.width();
        // Reset the shared offset so a new instance opens at the midnight row.
        scrollOffset = 0;
        updateTextSizes();
        barBounds = new Rect();
        barPaint = new Paint();
        barPaint.setTypeface(Typeface.SERIF);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The midnight label's baseline is placed one text height below its line so it stays below
        // the top edge; later labels are vertically centred on their lines.
        String s = "12:00 AM";
        textPaint.getTextBounds(s, 0, s.length(), textBounds);
        canvas.drawLine(labelWidth*2, 0 - scrollOffset, canvas.getWidth(), 0 - scrollOffset, gridPaint);
        canvas.drawText(s, labelWidth/3, (0 - scrollOffset) + textBounds.height(), textPaint);
        timeLabelWidth = textBounds.width();
        timeLabelHeight = textBounds.height();

        // Rows 1 to 11 AM, zero-padded; for example i=7 gives "07:00 AM" at y = 7*hourHeight -
        // scrollOffset.
        for (int i = 1; i < 12; i++) {
            String hour = String.valueOf(i);

            if(Integer.parseInt(hour) < 10){
                hour = "0"+hour;
            }

            s = hour+":00 AM";
            textPaint.getTextBounds(s, 0, s.length(), textBounds);
            canvas.drawLine(labelWidth*2, i * hourHeight - scrollOffset, canvas.getWidth(), i * hourHeight - scrollOffset, gridPaint);
            canvas.drawText(s, labelWidth/3, (i * hourHeight - scrollOffset) + textBounds.height()/2, textPaint);
        }

        s = "12:00 PM";
        textPaint.getTextBounds(s, 0, s.length(), textBounds);
        canvas.drawLine(labelWidth*2, 12 * hourHeight - scrollOffset, canvas.getWidth(), 12 * hourHeight - scrollOffset, gridPaint);
        canvas.drawText(s, labelWidth/3, (12 * hourHeight - scrollOffset) + textBounds.height()/2, textPaint);

        // Rows 13 to 23 reuse the 1 to 11 numbering with PM; i=15 gives "03:00 PM".
        for (int i = 13; i < 24; i++) {
            String hour = String.valueOf(i-12);
            if(Integer.parseInt(hour) < 10){
                hour = "0"+hour;
            }
            s = hour+":00 PM";
            textPaint.getTextBounds(s, 0, s.length(), textBounds);
            canvas.drawLine(labelWidth*2, i * hourHeight - scrollOffset, canvas.getWidth(), i * hourHeight  - scrollOffset, gridPaint);
            canvas.drawText(s, labelWidth/3, (i * hourHeight - scrollOffset) + textBounds.height()/2, textPaint);
        }
        // The vertical axis uses no scrollOffset, so it stays fixed while the grid scrolls.
        canvas.drawLine(labelWidth*2, 0, labelWidth*2, canvas.getHeight(), axisPaint);

        if(items!=null) {
            String title;
            for (MoodItem item : items) {
                try {
                    if (!item.isUnknown) {
                        drawable = new ColorDrawable((item.backgroundColor));
                    } else {
                        drawable = new ColorDrawable((item.backgroundColor));
                    }
                } catch (Resources.NotFoundException notFoundException) {
                    drawable = new ColorDrawable((item.backgroundColor));
                }

                // An end hour of zero or below is treated as 23.93, just above the grid's bottom.
                // The item is changed in place, so tap tests use the same value: posX 22 and posY
                // 0 become a bar from 22 to 23.93.
                if (item.posY <= 0) {
                    item.posY = 23.93f;
                }
                if (item.posY > 0) {
                    // posX and posY are start and end times in fractional hours; posX 6.5 and posY
                    // 8 at a 40 px row and zero offset span y 260 to 320.
                    drawable.setBounds((int) labelWidth*2, (int) (item.posX * hourHeight - scrollOffset), canvas.getWidth(), (int) (item.posY * hourHeight - scrollOffset));
                    drawable.draw(canvas);
                    barPaint.setColor(Color.TRANSPARENT);
                    barBounds.set((int) labelWidth*2, (int) (item.posX * hourHeight - scrollOffset), canvas.getWidth(), (int) (item.posY * hourHeight - scrollOffset));
                    title = item.title;
                    labelPaint.getTextBounds(title, 0, title.length(), textBounds);
                    // The title is centred in its bar, using the font size fitted by
                    // updateTextSizes.
                    canvas.drawText(title, barBounds.centerX() - textBounds.width() / 2, barBounds.centerY() + textBounds.height() / 2, labelPaint);
                }
            }
        }

        // The icon sits in the label column on the sunrise hour row, inset a quarter row at the
        // top and bottom.
        drawable = getResources().getDrawable(R.drawable.sunrise_menu);
        if (sunriseY != 0) {
            drawable.setBounds((int) labelWidth/3, (int) (sunriseY * hourHeight - scrollOffset) + (int) hourHeight / 4, (int) labelWidth/3 + timeLabelWidth, (int) ((sunriseY + 1) * hourHeight - (int) hourHeight / 4 - scrollOffset));
            if (canvas != null) {
                drawable.draw(canvas);
            }
        }
        drawable = getResources().getDrawable(R.drawable.sunset_menu);
        if (sunsetY != 0) {
            drawable.setBounds((int) labelWidth/3, (int) (sunsetY * hourHeight - scrollOffset) + (int) hourHeight / 4, (int) labelWidth/3 + timeLabelWidth, (int) ((sunsetY + 1) * hourHeight - (int) hourHeight / 4 - scrollOffset));
            if (canvas != null) {
                drawable.draw(canvas);
            }
        }

        // Requests another frame, which is how scroll and zoom changes from handleTouch reach the
        // screen.
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleTouch(event);
    }

    boolean handleTouch(MotionEvent event) {
        // Masking out the pointer index bits lets second-finger down and up events match the
        // POINTER cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                startScrollY = scrollOffset;
                // The scroll limit comes from the current view height, so a drag stops once the
                // last row's bottom reaches the bottom edge.
                maxScrollY = hourHeight * 24 - this.getHeight();
                touchDown.set(event.getX(), event.getY());
                touchMode = 1;
                isTap = true;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                startScrollY = scrollOffset;
                pinchStartSpan = getSpacing(event);
                pinchStartHourHeight = hourHeight;
                // A pinch starts only if the fingers are more than 10 px apart; otherwise the mode
                // stays as it was, but the gesture can no longer count as a tap.
                if (pinchStartSpan > 10) {
                    setMidpoint(pinchCenter, event);
                    touchMode = 2;
                }
                isTap = false;
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting either finger ends the gesture; the remaining finger does not resume
                // dragging until a new ACTION_DOWN.
                touchMode = -1;
                return true;
            case MotionEvent.ACTION_UP:
                // It counts as a tap only if no second finger came down and the finger ended
                // within 10 px vertically of where it started.
                if (touchMode == 1 && isTap && Math.abs(touchDown.y - event.getY()) <= 10) {
                    // Touched time in quarter hours: offset 100, y 60 and a 40 px row give
                    // (160/40)*4 = 16, which is 4:00. Items are tested in list order, both bounds
                    // are inclusive, and the first match wins.
                    float touchHour = (scrollOffset + touchDown.y) / hourHeight * 4;
                    if (items != null) {
                        for (MoodItem item : items) {
                            if (touchHour >= item.posX * 4 && touchHour <= item.posY * 4) {
                                callback.showSchedulePopup(item.moodIndex, item, items);
                                return true;
                            }

                        }
                    }
                    // A tap on an empty slot opens the popup with -1 and no item.
                    callback.showSchedulePopup(-1, null, null);
                }

                touchMode = -1;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 2) {
                    float pSpan = getSpacing(event);
                    if (pSpan > 10) {
                        // Row height changes one pixel per pixel of spread change; starting at 40
                        // with the span going from 200 to 260 gives 100, which is then clamped to
                        // the zoom range.
                        float pheight = pinchStartHourHeight + (pSpan - pinchStartSpan);
                        if (pheight <= maxHourHeight && pheight >= minHourHeight) {
                            hourHeight = pheight;
                        } else if (pheight < minHourHeight) {
                            hourHeight = minHourHeight;
                        } else if (pheight > maxHourHeight) {
                            hourHeight = maxHourHeight;
                        }
                        // Keeps the content under the pinch centre in place. With centre y 200,
                        // start offset 100, old row 40 and new row 80: 300 px is 7.5 hours, 7.5*80
                        // = 600, and the new offset is 600 - 200 = 400.
                        float subx = pinchCenter.y + startScrollY;
                        float percx = subx / pinchStartHourHeight;
                        float newheight = percx * hourHeight;
                        float adjustedy = newheight - pinchCenter.y;
                        maxScrollY = hourHeight * 24 - this.getHeight();
                        if (adjustedy >= minScrollY && adjustedy <= maxScrollY) {
                            scrollOffset = adjustedy;
                        } else if (adjustedy < minScrollY) {
                            scrollOffset = minScrollY;
                        } else if (adjustedy > maxScrollY) {
                            scrollOffset = maxScrollY;
                        }
                    }
                    return true;
                } else if (touchMode == 1) {
                    if (Math.abs(touchDown.y - event.getY()) > 10) {
                        isTap = false;
                    }
                    // Moving the finger up raises the offset; going down at y 500 and moving to
                    // 400 adds 100 to the start offset, clamped to the scroll range.
                    float adjustedy = startScrollY + (touchDown.y - event.getY());
                    if (adjustedy >= minScrollY && adjustedy <= maxScrollY) {
                        scrollOffset = adjustedy;
                    } else if (adjustedy < minScrollY) {
                        scrollOffset = minScrollY;
                    } else if (adjustedy > maxScrollY) {
                        scrollOffset = maxScrollY;
                    }
                    return true;
                }
        }
        return false;
    }

    /**
     * Distance between the first two pointers, used as the pinch span; it is only reached once a
     * second pointer is down.
     */
    private float getSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // Calculate the midpoint between the touch event coordinates.
    private void setMidpoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * The title font is re-fitted because the new list may have a longer title.
     */
    public void setItems(ArrayList<MoodItem> scheduleItems) {
        this.items = scheduleItems;
        updateTextSizes();
        invalidate();
    }

    @Override
    public void onSuccess2(JSONObject object) {
        // Expects "sunrise" and "sunset" strings in "hh:mm:ss aa" form; if either key is missing,
        // onFailure is used instead.
        String sunrise = null, sunset = null;
        try {
            sunrise = object.getString("sunrise");
            sunset = object.getString("sunset");
        } catch (JSONException e) {
            e.printStackTrace();
            onFailure(e.getMessage());
            return;
        }
        if (sunrise != null && !sunrise.isEmpty()) {
            sunriseTime = sunrise;
            sunriseText = "Sun rises at " + sunrise;
        } else {
            sunriseText = "";
        }
        if (sunset != null && !sunset.isEmpty()) {
            sunsetTime = sunset;
            sunsetText = "Sun sets at " + sunset;
        } else {
            sunsetText = "";
        }
        sunriseHour = parseHour(sunriseTime);
        sunriseMinute = parseMinute(sunriseTime);
        sunsetHour = parseHour(sunsetTime);
        sunsetMinute = parseMinute(sunsetTime);
        // The icon row uses the hour alone, so "06:29:16 AM" puts the sunrise icon on row 6.
        sunriseY = sunriseHour;
        sunsetY = sunsetHour;
        invalidate();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Only values with the expected AM or PM suffix are cached for use by onFailure.
        if (sunriseTime.contains("AM")) {
            editor.putString("sunrise_saved", sunriseTime);
        }
        if (sunsetTime.contains("PM")) {
            editor.putString("sunset_saved", sunsetTime);
        }
        editor.commit();
    }

    @Override
    public void onFailure(String msg) {
        // Loads cached times, or built-in defaults, into the text fields only; sunriseY and
        // sunsetY are left unchanged here.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        sunsetTime = preferences.getString("sunset_saved", "05:47:05 PM");
        sunriseTime = preferences.getString("sunrise_saved", "06:29:16 AM");
        sunriseText = "Sun rises at " + sunriseTime;
        sunsetText = "Sun sets at " + sunsetTime;
    }

    /**
     * Returns the 24-hour clock hour, so "05:47:05 PM" gives 17; an unparseable string gives 0.
     */
    private int parseHour(String sun) {
        Date date = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
        try {
            date = dateFormat.parse(sun);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (date == null) {
            return 0;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        return hour;
    }

    /**
     * Same parsing as parseHour, but returns the minute (0 to 59), or 0 if the string can't be
     * parsed.
     */
    private int parseMinute(String sun) {
        Date date = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
        try {
            date = dateFormat.parse(sun);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (date == null) {
            return 0;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int minute = cal.get(Calendar.MINUTE);
        return minute;
    }

    /**
     * Shrinks the time-label font until twice the placeholder width is at most a quarter of the
     * screen; on a 1080 px screen, labelWidth must reach 135 or less.
     */
    public void updateTextSizes(){
        //adjust text size (time labels)
        while (labelWidth*2 > HotelActivity.screenWidth/4){
            textSize-=2;
            textPaint.setTextSize(textSize);
            String s = "_AM___";
            textPaint.getTextBounds(s, 0, s.length(), textBounds);
            labelWidth = textBounds.width();
        }

        //adjust text size (titles)
        if(items==null){
            return;
        }
        // The starting string gives a floor of four characters, and the added "A" leaves a margin
        // for the widest title.
        String longestTitle = "boo!";
        for (MoodItem item : items) {
            if(item.title.length()>longestTitle.length()){
                longestTitle = item.title;
            }
        }
        longestTitle+="A";

        // The title font starts at 2.5 times the label size and drops by 0.2 until the longest
        // title fits in the screen width to the right of the axis.
        float multiplier = 2.5f;

        labelPaint.setTextSize(textSize*multiplier);
        labelPaint.getTextBounds(longestTitle, 0, longestTitle.length(), textBounds);
        while (textBounds.width() > HotelActivity.screenWidth-labelWidth*2){
            multiplier-=0.2f;
            labelPaint.setTextSize(textSize*multiplier);
            labelPaint.getTextBounds(longestTitle, 0, longestTitle.length(), textBounds);
        }
    }
}
