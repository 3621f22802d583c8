package jalvevan.teltabex.com.lumifihotel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

/**
 * A ScrollView that shows its down arrow only while content lies below the visible part. The
 * screen decides whether the arrow starts shown; scrolling updates it.
 */
public class MyScrollView extends ScrollView {

    private View downArrow;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDownArrow(ImageView arrow) {
        downArrow = arrow;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (downArrow == null || getChildCount() == 0) {
            return;
        }
        boolean contentBelow = getChildAt(0).getBottom() > t + getHeight();
        if (contentBelow) {
            downArrow.setVisibility(View.VISIBLE);
        } else {
            // the blinking animation would otherwise keep drawing it
            downArrow.clearAnimation();
            downArrow.setVisibility(View.INVISIBLE);
        }
    }
}
