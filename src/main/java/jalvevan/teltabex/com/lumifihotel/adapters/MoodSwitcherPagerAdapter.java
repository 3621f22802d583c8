/*
 * Shows one full-screen page per mood in a ViewPager that wraps around. getCount reports a large
 * virtual count, and each position maps to a mood by position modulo the mood count. The
 * constructor picks one text size for all mood names by shrinking it until the widest title fits
 * the screen width. Pages are inflated once per mood and cached. Backgrounds come from a remote
 * image sized to the screen when the active profile has custom moods, and from MoodImageLoader
 * otherwise.
 */
package jalvevan.teltabex.com.lumifihotel.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.model.config.ConfigMood;

import app.logging.Log2;
import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.tools.MoodImageLoader;

import java.util.List;

public class MoodSwitcherPagerAdapter extends PagerAdapter {
    View[] pages;
    List<ConfigMood> moods;
    Context context;
    boolean useCustomMoods = false;
    String imageBaseUrl;
    float textSize;

    public MoodSwitcherPagerAdapter(Context context, List<ConfigMood> moods) {
        // One cache slot per mood, not per virtual position, so the same view is reused on every
        // lap.
        this.pages = new View[moods.size()];
        this.moods = moods;
        this.context = context;

        // Any failure while reading the profile, such as a null active profile, leaves custom
        // moods off.
        try {
            useCustomMoods = LmfSDK.getInstance().getActiveProfile().hasCustomMoods();
        } catch (Exception e) {
        }

        // The image URL asks for the screen's own size, e.g. 1080x1920.
        imageBaseUrl =
                "http://media.moodlights.example/unsafe/" + HotelActivity.screenWidth + "x"
                        + HotelActivity.screenHeight + "/moods/";

        boolean customMoods = useCustomMoods;
        // The starting size is 10.84% of screen height, e.g. 0.1084 * 1920 is about 208 px.
        this.textSize = 0.1084f * HotelActivity.screenHeight;

        if (this.moods != null && this.moods.size() > 0) {
            TextView textview = new TextView(context);
            textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            String longestTitle = "";
            int largestWidth = 0;

            // Measures each custom title with the TextView's paint at the starting size and keeps
            // the widest; on a tie the earlier title is kept.
            for (int i = 0; i < this.moods.size(); i++) {
                String currentTitle = this.moods.get(i).getCustomTitle();
                Rect bounds = new Rect();
                Paint textPaint = textview.getPaint();
                textPaint.getTextBounds(currentTitle, 0, currentTitle.length(), bounds);
                int currentWidth = bounds.width();

                if (currentWidth > largestWidth) {
                    longestTitle = this.moods.get(i).getCustomTitle();
                    largestWidth = currentWidth;
                }
            }

            // shrink the text until the longest title fits the screen width
            if (largestWidth > HotelActivity.screenWidth) {
                // Each step takes 2 px off the size and measures the longest title again. The loop
                // variable is overwritten with the new width, so the loop stops once that width is
                // at most the screen width.
                for (int width = largestWidth - 1; width > HotelActivity.screenWidth; width--) {
                    textSize -= 2;
                    textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    Rect bounds = new Rect();
                    Paint textPaint = textview.getPaint();
                    textPaint.getTextBounds(longestTitle, 0, longestTitle.length(), bounds);
                    width = bounds.width();
                }
            }
        }
    }

    /**
     * Maps a pager position back to a mood; e.g. position 7 with 3 moods gives mood 1. With no
     * moods the count is 0 and the modulo throws ArithmeticException.
     */
    public ConfigMood getMood(int realPos) {
        int moodPos = realPos % getMoodCount();
        ConfigMood mood = null;

        if (moodPos >= 0 && moodPos < moods.size()) {
            mood = moods.get(moodPos);
        }

        return mood;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = null;
        int moodPos = position % getMoodCount();

        Log2.debug("instantiateItem: real position: " + position);
        Log2.debug("instantiateItem: virtual position: " + moodPos);

        // With few moods, two positions the pager keeps in range can map to one mood and share one
        // cached view; the parent check then skips adding a view that is already attached.
        if (pages[moodPos] == null) {
            view = createPage(moodPos);
        } else {
            view = pages[moodPos];
        }

        if (view.getParent() == null) {
            container.addView(view);
        }

        return view;
    }

    private View createPage(int position) {
        ConfigMood data = moods.get(position);
        // Inflated without a parent, so the root's layout params are set when the pager adds it.
        View rootView =
                LayoutInflater.from(context).inflate(R.layout.mood_switcher_adapter_element, null);

        TextView moodNameTextView = (TextView) rootView.findViewById(R.id.mood_name);
        moodNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        ImageView imageView = (ImageView) rootView.findViewById(R.id.background);
        // one hotel labels the untitled "meeting" mood as "Cleaning"
        if (HotelActivity.profileUsername.contains("harborinn")) {
            // The label changes only when both the title and the custom title are "meeting",
            // ignoring case.
            if (data.getTitle().equalsIgnoreCase("meeting") &&
                    data.getCustomTitle().equalsIgnoreCase("meeting")) {
                moodNameTextView.setText("Cleaning");
            } else {
                moodNameTextView.setText(data.getCustomTitle());
            }
        } else {
            moodNameTextView.setText(data.getCustomTitle());
        }

        // Custom backgrounds load through Glide with a spinner over the page. Both listener
        // callbacks hide the spinner and return false, so Glide still handles the image or the
        // error itself.
        if (useCustomMoods) {
            String url = imageBaseUrl + data.getBackground_img();
            final ProgressBar progress = new ProgressBar(context);
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(-2, -2);
            // 13 is RelativeLayout.CENTER_IN_PARENT and -1 is RelativeLayout.TRUE, which centres
            // the spinner.
            layoutParams.addRule(13, -1);
            progress.setLayoutParams(layoutParams);
            ((RelativeLayout) rootView).addView(progress);
            progress.setVisibility(View.VISIBLE);
            Glide.with(context).load(url)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target,
                                boolean isFirstResource) {
                            progress.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model,
                                Target<GlideDrawable> target, boolean isFromMemoryCache ,
                                boolean isFirstResource) {
                            progress.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(imageView);
        } else {
            MoodImageLoader.setBackgroundAsync(context, data, imageView);
        }

        ((RelativeLayout.LayoutParams) moodNameTextView.getLayoutParams()).setMargins(0,
                (int) (0.2075f * HotelActivity.screenHeight), 0, 0);
        return rootView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log2.debug("destroy item, position=" + position);
        int index = position % getMoodCount();
        // Only detaches the view; it stays cached in pages.
        container.removeView((View) object);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);
    }

    // large virtual count so the pager can be swiped round the moods repeatedly
    @Override
    public int getCount() {
        return getMoodCount() == 0 ? 0 : 11111;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((View) object);
    }

    /**
     * The real number of moods, as opposed to the virtual count from getCount.
     */
    public int getMoodCount() {
        return moods.size();
    }
}
