/*
 * Draws a faint full ring, a white arc from the top covering progress/max of it, and a thumb at
 * the arc's end. Every change, from setProgress or from a drag, goes through updateProgress, which
 * clamps the value, drops repeats, tells the listener and repaints. A touch gesture reports start
 * on down, updates the progress on down, move and up, and reports stop on up or cancel.
 */
package jalvevan.teltabex.com.lumifihotel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A circular seek bar: a ring that fills clockwise from the top, with a thumb the user drags
 * round it. The range is 0..max, where max comes from android:max in the layout (default 100),
 * as the screens never set it.
 */
public class SeekArc extends View {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private int max = 100;
    private int progress = 0;
    private final float arcWidth;
    private final float thumbRadius;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private OnSeekArcChangeListener listener;

    public SeekArc(Context context) {
        this(context, null);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekArc(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            // max is kept at least 1 because onDraw divides by it and updateOnTouch scales by it;
            // progress from the layout is clamped into 0..max.
            max = Math.max(1, attrs.getAttributeIntValue(ANDROID_NS, "max", max));
            progress = Math.max(0, Math.min(max, attrs.getAttributeIntValue(ANDROID_NS, "progress", 0)));
        }
        // Stroke and thumb sizes are given in dp and turned into pixels by the screen density, so
        // at density 2 the ring is 8 px wide and the thumb radius is 20 px.
        float density = context.getResources().getDisplayMetrics().density;
        arcWidth = 4 * density;
        thumbRadius = 10 * density;

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(arcWidth);
        trackPaint.setColor(Color.argb(90, 255, 255, 255));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(arcWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.WHITE);
        thumbPaint.setColor(Color.WHITE);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Values outside 0..max are clamped. The listener hears a change with fromUser false.
     */
    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    private void updateProgress(int value, boolean fromUser) {
        value = Math.max(0, Math.min(max, value));
        // An unchanged value neither calls the listener nor repaints, so a drag that stays on one
        // step reports it only once.
        if (value == progress) {
            return;
        }
        progress = value;
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The ring is inset by the thumb radius so the thumb stays inside the view; a 200 by 200
        // view with no padding and a 20 px thumb gives a radius of 80.
        float radius = Math.min(cx - getPaddingLeft(), cy - getPaddingTop()) - thumbRadius;
        if (radius <= 0) {
            return;
        }
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // With progress 25 of 100 the sweep is 90 degrees, the thumb angle is 0 radians, and the
        // thumb lands at (cx + 80, cy), the 3 o'clock point.
        float sweep = 360f * progress / max;
        canvas.drawArc(arcRect, 0, 360, false, trackPaint);
        // 0 degrees is 3 o'clock in drawArc, so the arc starts at -90 (the top)
        canvas.drawArc(arcRect, -90, sweep, false, progressPaint);
        double thumbAngle = Math.toRadians(sweep - 90);
        canvas.drawCircle(cx + (float) (radius * Math.cos(thumbAngle)),
                cy + (float) (radius * Math.sin(thumbAngle)), thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a parent such as a ScrollView from taking over the gesture as a scroll
                // while the thumb is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                updateOnTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                updateOnTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                updateOnTouch(event);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
            // Cancel ends tracking without moving the progress, unlike up, which applies the last
            // position first.
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view; a disabled view
        // returns false above and ignores touches.
        return true;
    }

    /**
     * The angle of the touch round the centre, clockwise from the top, gives the progress.
     */
    private void updateOnTouch(MotionEvent event) {
        double dx = event.getX() - getWidth() / 2.0;
        double dy = event.getY() - getHeight() / 2.0;
        // Passing dx and -dy to atan2 measures the angle clockwise from straight up: a touch above
        // the centre gives 0, to the right 90, below 180, and to the left -90, which the next step
        // turns into 270.
        double angle = Math.toDegrees(Math.atan2(dx, -dy));
        if (angle < 0) {
            angle += 360;
        }
        // Example: 270 degrees with max 100 gives 75, while a touch just left of the top, at 359
        // degrees, rounds to 100, so max and 0 meet at the top.
        updateProgress((int) Math.round(angle / 360.0 * max), true);
    }

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }
}
