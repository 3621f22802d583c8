/*
 * Draws one dot per page, evenly spaced and centred in the view, with the active page solid white
 * and the rest translucent white. setCount and setActivePage each store their value and
 * invalidate, so onDraw repaints with it.
 */
package jalvevan.teltabex.com.lumifihotel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of page dots, centred, with the active page drawn solid and the others faded.
 */
public class PageIndicatorView extends View {

    private int count;
    private int activePage;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PageIndicatorView(Context context) {
        super(context);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCount(int count) {
        this.count = count;
        invalidate();
    }

    public void setActivePage(int page) {
        this.activePage = page;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With zero or one page nothing is drawn, and an activePage outside 0..count-1 leaves
        // every dot faded.
        if (count <= 1) {
            return;
        }
        // dot diameter follows the view height; the gap between dots is one diameter
        float radius = (getHeight() - getPaddingTop() - getPaddingBottom()) / 4f;
        float step = radius * 4;
        // Example: a height of 40 with no padding gives radius 10 and step 40, so three dots in a
        // width of 200 start at 60 and have their centres at 60, 100 and 140.
        float startX = (getWidth() - step * (count - 1)) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == activePage ? Color.WHITE : Color.argb(100, 255, 255, 255));
            canvas.drawCircle(startX + i * step, y, radius, paint);
        }
    }
}
