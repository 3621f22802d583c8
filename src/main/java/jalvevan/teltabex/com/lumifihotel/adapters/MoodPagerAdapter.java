/*
 * Shows moods four to a page in a ViewPager, with a built-in "Off" mood added at index 0 ahead of
 * the given list. Each mood cell is a frame whose view id is the mood's index in that combined
 * list, so the shared click listener can update the selection and pass the mood to the abstract
 * onMoodSelected. Pages are built lazily in instantiateItem and cached in pages. This lets
 * selectIndex find the old and new frames by id and restyle them: custom moods other than Off
 * toggle an overlay mark, while the rest swap their nav button between normal and active images
 * through MoodImageLoader.
 */
package jalvevan.teltabex.com.lumifihotel.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.model.config.ConfigMood;
import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.tools.CommonUtils;
import jalvevan.teltabex.com.lumifihotel.tools.MoodImageLoader;
import jalvevan.teltabex.com.lumifihotel.view.IconTransformation;
import app.logging.Log2;

import java.util.ArrayList;
import java.util.List;

public abstract class MoodPagerAdapter extends PagerAdapter {

    /**
     * pageOf, pageOfMood and moodsOnPage divide by this, but createPage pads each row to a fixed
     * four cells.
     */
    int pageSize = 4;
    int selectedIndex = 0;
    List<ConfigMood> moods;
    Context context;
    /**
     * Cached page views indexed by page number. An entry stays null until instantiateItem builds
     * it, and destroyItem only detaches it, so a built page is reused.
     */
    View pages[];
    boolean hasCustomMoods;

    View.OnClickListener moodClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The frame's id is the mood's index set in createPage, so it maps straight into
            // moods.
            selectIndex(view.getId());
            onMoodSelected(moods.get(view.getId()));
        }
    };

    public void selectIndex(int index) {

        // To clear the old cell, its frame is found by id. Child 0 is the nav button and child 1
        // the overlay mark, because createPage adds them in that order.
        if (selectedIndex != -1) {
            if (selectedIndex != index) {
                int oldPage = pageOf(selectedIndex);
                RelativeLayout oldrl = (RelativeLayout) pages[oldPage].findViewById(selectedIndex);
                ConfigMood mood = moods.get(selectedIndex);

                ImageView activeMark = (ImageView) oldrl.getChildAt(1);
                ImageView navButton = (ImageView) oldrl.getChildAt(0);
                activeMark.setVisibility(View.INVISIBLE);

                // For custom moods other than Off nothing more is done here; hiding the overlay
                // above is the whole change.
                if (hasCustomMoods && !mood.getTitle().equalsIgnoreCase("Off")) {

                } else {
                    try {
                        MoodImageLoader.setNavButtonAsync(context,mood,navButton);
                    } catch (Exception exx) {
                        Log2.error("Could not load normal navbutton background for profile "+mood);
                    }
                }
            }
        }
        // The index is stored even when its page is not built yet, so createPage later draws that
        // mood as selected.
        selectedIndex = index;
        if (selectedIndex != -1) {
            int newPage = pageOf(selectedIndex);

            // When the constructor calls this, no pages exist yet, so only the index is recorded.
            if(pages[newPage]!=null) {
                RelativeLayout rl = (RelativeLayout) pages[newPage].findViewById(index);
                ConfigMood mood = moods.get(index);

                ImageView activeMark = (ImageView) rl.getChildAt(1);
                ImageView navButton = (ImageView) rl.getChildAt(0);

                if (hasCustomMoods && !mood.getTitle().equalsIgnoreCase("Off")) {
                    activeMark.setVisibility(View.VISIBLE);
                } else {
                    try {
                        MoodImageLoader.setNavButtonActiveAsync(context,mood,navButton);
                    } catch (Exception exx) {
                        Log2.error("Could not load normal navbutton background for profile " + mood);
                    }
                }
            }
        }


    }

    /**
     * Matches by title, not identity. The first match wins, so a repeated title resolves to its
     * earliest index, and null entries are skipped.
     */
    public int indexOfMood(ConfigMood mood){
        for(int i = 0; i < moods.size(); i++){
            if(moods.get(i) != null && moods.get(i).getTitle().equals(mood.getTitle())){
                return i;
            }
        }
        return -1;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public int pageOf(int index){
        // For example, index 5 with 4 moods per page is on page 1.
        return index / pageSize;
    }

    /**
     * A mood that isn't found gives -1 / 4, which Java integer division turns into page 0.
     */
    public int pageOfMood(ConfigMood mood){ return indexOfMood(mood) / pageSize;
    }

    /**
     * Collects up to pageSize moods starting at pageSize*pageIndex, so the last page can be short.
     * For example, with 6 moods, page 1 gets indices 4 and 5.
     */
    private List<ConfigMood> moodsOnPage(int pageIndex){
        List<ConfigMood> moods = new ArrayList<>();

        for(int i = 0; i < pageSize; i++) {
            if (this.moods.size() > pageSize*pageIndex + i) {
                moods.add(this.moods.get(pageSize*pageIndex + i));
            }
        }
        return moods;
    }

    public MoodPagerAdapter(Context context, List<ConfigMood> moods) {

        // the "Off" entry always comes first
        ConfigMood offMood = new ConfigMood();
        offMood.setTitle("Off");
        offMood.setNavbutton("th_off");
        offMood.setNavbutton_active("th_off_act");
        // A new list leaves the caller's list unchanged; putting Off first moves every given mood
        // up by one index.
        this.moods = new ArrayList<>();
        this.moods.add(offMood);

        this.moods.addAll(moods);
        this.context = context;
        // The page count comes from the last given mood's index in the combined list. For example,
        // 7 given moods become 8 entries, the last at index 7, which is page 1, so there are 2
        // pages. The given list must not be empty.
        pages = new View[pageOfMood(moods.get(moods.size()-1))+1];
        // Starts on index 0, the Off mood; with no pages built, this only records the index.
        selectIndex(selectedIndex);

        onMoodSelected(this.moods.get(selectedIndex));

        // This is set after the initial selection, so those first calls run with hasCustomMoods
        // still false; createPage and later selectIndex calls read the real value.
        this.hasCustomMoods = LmfSDK.getInstance().getActiveProfile().hasCustomMoods();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page;
        // Reuse the cached page when there is one, so selection styling applied earlier is kept.
        if (pages[position] == null) {
             page = createPage(position);
        } else {
            page = pages[position];
        }
        pages[position] = page;

        // A cached page may still have a parent, and adding a view that already has a parent
        // throws IllegalStateException.
        if (page.getParent() == null) {
            container.addView(page);
        }
        return page;
    }

    private View createPage(int pageIndex) {

        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.HORIZONTAL);
        List<ConfigMood> moodsOnPage = moodsOnPage(pageIndex);
        for (ConfigMood mood : moodsOnPage) {
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);

            RelativeLayout frame = new RelativeLayout(context);
            frame.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,1));

            ImageView navButton = new ImageView(context);
            // The frame id is the mood's combined-list index, which the click listener and
            // selectIndex's findViewById rely on.
            frame.setId(indexOfMood(mood));
            frame.setOnClickListener(moodClickListener);
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            navButton.setLayoutParams(rp);
            navButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            navButton.setPadding(CommonUtils.dpToPx(8), CommonUtils.dpToPx(0), CommonUtils.dpToPx(8), CommonUtils.dpToPx(0));

            ImageView activeMark = new ImageView(context);
            activeMark.setImageResource(R.drawable.mood_active);
            activeMark.setLayoutParams(rp);
            activeMark.setScaleType(ImageView.ScaleType.FIT_CENTER);
            activeMark.setPadding(CommonUtils.dpToPx(8), CommonUtils.dpToPx(0), CommonUtils.dpToPx(8), CommonUtils.dpToPx(0));

            // Custom moods other than Off load a remote icon through Glide with IconTransformation
            // and show selection with the overlay. Off and non-custom moods use MoodImageLoader's
            // normal or active image instead.
            if (hasCustomMoods && !mood.getTitle().equalsIgnoreCase("Off")) {
                String moodUrl = "http://media.lighting-vendor.example/unsafe/280x280/moods/"+mood.getIcon_img();

                //load main image into the navbutton
                Glide.with(context).load(moodUrl)
                        .transform(new IconTransformation(context))
                        .into(navButton);

                //load active mark for custom mood
                if (indexOfMood(mood)==selectedIndex) {
                    activeMark.setVisibility(View.VISIBLE);
                } else {
                    activeMark.setVisibility(View.INVISIBLE);
                }
            } else {
                activeMark.setVisibility(View.INVISIBLE);
                try {
                    if(indexOfMood(mood)==selectedIndex) {
                        MoodImageLoader.setNavButtonActiveAsync(context,mood,navButton);
                    } else {
                        MoodImageLoader.setNavButtonAsync(context,mood,navButton);
                    }
                } catch (Exception exx) {
                    Log2.error("Could not load navbutton image for mood "+mood.getTitle());
                }

            }
            TextView label = new TextView(context);
            // Only when the profile username contains this substring, and both the title and
            // custom title are "meeting" ignoring case, does the label read "Cleaning".
            if (HotelActivity.profileUsername.contains("sampleresort"))

            {
                if (mood.getTitle().equalsIgnoreCase("meeting") && mood.getCustomTitle().equalsIgnoreCase("meeting")) {
                    label.setText("Cleaning");
                } else {
                    label.setText(mood.getCustomTitle());
                }
            } else {
                label.setText(mood.getCustomTitle());
            }

            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

            label.setGravity(Gravity.CENTER);
            label.setTextColor(Color.WHITE);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            // The label is added first, so it sits above the button in the vertical column.
            column.addView(label);

            frame.addView(navButton);
            // This add order fixes the child indexes 0 and 1 that selectIndex reads.
            frame.addView(activeMark);

            column.addView(frame);
            // Zero width with weight 1 splits the row evenly among the columns.
            column.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,1));

            page.addView(column);

        }

        // fill the rest of the row with empty cells
        for (int i=moodsOnPage.size();i<4;i++) {
            // For example, a page with 2 moods gets 2 empty views, so every cell stays a quarter
            // of the row wide.
            View nullView = new View(context);
            nullView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,1));
            page.addView(nullView);
        }
        page.setLayoutParams(new GridLayout.LayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)));
        return page;
    }



    /**
     * The page is only detached; it stays in pages and is reattached by instantiateItem.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);
    }

    @Override
    public int getCount() {
        // The page count is fixed when the adapter is built.
        return pages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == (View) o;
    }

    public abstract void onMoodSelected(ConfigMood mood);
}
