/*
 * Lays out mood buttons four to a page in a ViewPager and tracks one selected mood across all
 * pages. The constructor may put a synthetic "Off" mood first, then sizes the page array from the
 * page of the last mood. Pages are built lazily in instantiateItem and kept in that array, so
 * later selection changes can find a button by its view id, which is the mood's index in moods. A
 * tap calls updateSelection to swap the old and new buttons' looks, then the subclass's
 * onMoodSelected. When the active profile has custom moods, icons load from a remote image and an
 * overlay marks the selection; otherwise normal and active navbutton images are swapped.
 */
package jalvevan.teltabex.com.lumifihotel.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.TypedValue;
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

import app.logging.Log2;
import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.tools.CommonUtils;
import jalvevan.teltabex.com.lumifihotel.tools.MoodImageLoader;
import jalvevan.teltabex.com.lumifihotel.view.IconTransformation;

import java.util.ArrayList;
import java.util.List;

public abstract class MoodGridPagerAdapter extends PagerAdapter {
    View[] pages;
    Context context;
    List<ConfigMood> moods;
    /**
     * createPage pads each row up to a literal 4 cells, separately from this value.
     */
    int pageSize = 4;
    int textSize;
    boolean hasCustomMoods;

    /**
     * Index in moods of the selected mood, or -1 for none; it equals the view id of that mood's
     * frame.
     */
    int selectedPosition = -1;

    public MoodGridPagerAdapter(Context context, List<ConfigMood> moods, boolean hasOffMood) {
        // The Off mood goes first, which shifts every passed mood up one index; in that case the
        // passed list is copied into a new list.
        if (hasOffMood) {
            ConfigMood moodOff = new ConfigMood();
            moodOff.setTitle("Off");
            moodOff.setNavbutton("th_off");
            moodOff.setNavbutton_active("th_off_act");

            this.moods = new ArrayList<ConfigMood>();
            this.moods.add(moodOff);
            this.moods.addAll(moods);
        } else {
            this.moods = moods;
        }

        this.context = context;
        int pagesCount = 0;

        try {
            // Page count is the page of the last mood plus one; e.g. 9 moods sit at indices 0..8,
            // 8 / 4 = 2, so there are 3 pages. An empty list makes get(-1) throw; the exception is
            // swallowed and the count stays 0.
            pagesCount = pageForMood(this.moods.get(this.moods.size() - 1)) + 1;
        } catch (Exception ignored) {
        }

        this.pages = new View[pagesCount];

        // Label size is 2.55% of screen height, e.g. 0.0255 * 1920 = 48 px, then raised to at
        // least 14 dp.
        this.textSize = (int) (0.0255f * HotelActivity.screenHeight);

        int min = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                14, context.getResources().getDisplayMetrics());

        if (min > textSize) {
            textSize = min;
        }

        // Read once here; a later profile change does not change how this adapter draws.
        if (LmfSDK.getInstance().getActiveProfile() != null) {
            hasCustomMoods = LmfSDK.getInstance().getActiveProfile().hasCustomMoods();
        } else {
            hasCustomMoods = false;
        }
    }

    /**
     * Moves the selection to position. If the old button's page has been built, that button loses
     * its active look. The new button is then marked. A page not yet built is skipped, because
     * createPage reads selectedPosition when it later builds the page. Passing -1 only clears the
     * selection.
     */
    public void updateSelection(int position) {
        if (selectedPosition != -1 && selectedPosition != position
                && pages[pageForPosition(selectedPosition)] != null) {
            int page = pageForPosition(selectedPosition);

            // findViewById uses the mood index as the id, which createPage sets on each frame.
            RelativeLayout deselect = (RelativeLayout) (pages[page]
                    .findViewById(selectedPosition));
            ConfigMood mood = moods.get(selectedPosition);
            // Child order comes from createPage: index 0 is the mood image and index 1 is the
            // active overlay.
            ImageView active = (ImageView) deselect.getChildAt(1);
            ImageView icon = (ImageView) deselect.getChildAt(0);
            active.setVisibility(View.INVISIBLE);

            // Only the Off mood and non-custom moods use navbutton images, so only they need their
            // normal image restored; custom icons stay and just lose the overlay.
            if (!hasCustomMoods || mood.getTitle().equalsIgnoreCase("Off")) {
                try {
                    MoodImageLoader.setNavButtonAsync(context, mood, icon);
                } catch (Exception e) {
                    Log2.debug("Could not load normal navbutton background for profile "
                            + mood);
                }
            }
        }

        selectedPosition = position;

        if (selectedPosition != -1) {
            int page = pageForPosition(selectedPosition);

            if (pages[page] != null) {
                RelativeLayout selected = (RelativeLayout) (pages[page]
                        .findViewById(position));
                ConfigMood mood = moods.get(position);
                ImageView active = (ImageView) selected.getChildAt(1);
                ImageView icon = (ImageView) selected.getChildAt(0);
                // Custom moods show the overlay over their icon, while Off and non-custom moods
                // swap to the active navbutton image instead.
                if (hasCustomMoods && !mood.getTitle().equalsIgnoreCase("Off")) {
                    active.setVisibility(View.VISIBLE);
                } else {
                    try {
                        MoodImageLoader.setNavButtonActiveAsync(context, mood, icon);
                    } catch (Exception e) {
                        Log2.debug("Could not load normal navbutton background for profile "
                                + mood);
                    }
                }
            }
        }
    }

    /**
     * Matches on title, not identity, and returns the first hit or -1, so moods that share a title
     * resolve to the first one.
     */
    public int indexOf(ConfigMood mood) {
        int pos = -1;

        for (int i = 0; i < moods.size(); i++) {
            if (moods.get(i) != null && moods.get(i).getTitle().equals(mood.getTitle())) {
                pos = i;
                break;
            }
        }

        return pos;
    }

    /**
     * Integer division by pageSize; e.g. position 5 with four moods per page is on page 1.
     */
    public int pageForPosition(int position) {
        return (int) (position / pageSize);
    }

    public int pageForMood(ConfigMood mood) {
        return (int) (indexOf(mood) / pageSize);
    }

    /**
     * Returns up to pageSize moods starting at pageSize * page and stops early at the end of the
     * list; e.g. page 2 of 9 moods holds only index 8.
     */
    private List<ConfigMood> moodsOnPage(int page) {
        List<ConfigMood> moods = new ArrayList<>();

        for (int i = 0; i < pageSize && this.moods.size() > pageSize * page + i; i++) {
            moods.add(this.moods.get(pageSize * page + i));
        }

        return moods;
    }

    /**
     * Reuses a page built earlier, so its views and selection state survive being swiped out of
     * range, since destroyItem only detaches them. The parent check stops a page that is still
     * attached from being added twice, which addView would reject.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = null;

        if (pages[position] == null) {
            view = createPage(position);
        } else {
            view = pages[position];
        }

        pages[position] = view;

        if (view.getParent() == null) {
            container.addView(view);
        }

        return view;
    }

    /**
     * The clicked frame's id is its mood index, so it picks both the new selection and the mood
     * passed on; the selection is updated before the callback runs.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            updateSelection(view.getId());
            onMoodSelected(moods.get(view.getId()), view.getId());
        }
    };

    /**
     * Builds one horizontal row. Each mood gets a vertical column with its label above a frame
     * that holds the image and the active overlay, and every column has equal weight.
     */
    private View createPage(int page) {
        LinearLayout llHor = new LinearLayout(context);
        llHor.setOrientation(LinearLayout.HORIZONTAL);
        List<ConfigMood> moods = moodsOnPage(page);
        for (ConfigMood mood : moods) {
            LinearLayout llVert = new LinearLayout(context);
            llVert.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout frame = new RelativeLayout(context);
            frame.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 1.0f));
            ImageView mood_fullname = new ImageView(context);

            // The id is the mood's index in the full list, which updateSelection and the click
            // listener rely on.
            frame.setId(indexOf(mood));
            frame.setOnClickListener(itemClickListener);

            // Both images share one match_parent params object, so they stack in the frame with
            // the overlay added last, on top.
            RelativeLayout.LayoutParams imageLayout = new RelativeLayout.LayoutParams(-1, -1);
            mood_fullname.setLayoutParams(imageLayout);
            mood_fullname.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mood_fullname.setPadding(CommonUtils.dpToPx(8), CommonUtils.dpToPx(0), CommonUtils.dpToPx(8), CommonUtils.dpToPx(0));

            ImageView mood_fullname_active = new ImageView(context);
            mood_fullname_active.setImageResource(R.drawable.mood_active);
            mood_fullname_active.setLayoutParams(imageLayout);
            mood_fullname_active.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mood_fullname_active.setPadding(CommonUtils.dpToPx(8), CommonUtils.dpToPx(0), CommonUtils.dpToPx(8), CommonUtils.dpToPx(0));

            // Custom moods load their icon over the network through Glide with IconTransformation,
            // and the overlay alone shows the selection.
            if (hasCustomMoods && !mood.getTitle().equalsIgnoreCase("Off")) {
                String url = "http://media.moodlights.example/unsafe/280x280/moods/" + mood.getIcon_img();
                Glide.with(context)
                        .load(url)
                        .transform(new IconTransformation(context))
                        .into(mood_fullname);

                if (indexOf(mood) == selectedPosition) {
                    mood_fullname_active.setVisibility(View.VISIBLE);
                } else {
                    mood_fullname_active.setVisibility(View.INVISIBLE);
                }
            } else {
                mood_fullname_active.setVisibility(View.INVISIBLE);

                try {
                    if (indexOf(mood) == selectedPosition) {
                        MoodImageLoader.setNavButtonActiveAsync(context, mood, mood_fullname);
                    } else {
                        MoodImageLoader.setNavButtonAsync(context, mood, mood_fullname);
                    }
                } catch (Exception e) {
                    Log2.debug("Could not load navbutton image for mood " + mood.getTitle());
                }
            }

            TextView tv = new TextView(context);
            // one hotel labels the untitled "meeting" mood as "Cleaning"
            if (HotelActivity.profileUsername.contains("harborinn")) {
                // The label changes only when both the title and the custom title are "meeting",
                // ignoring case; otherwise the custom title shows, as for other profiles.
                if (mood.getTitle().equalsIgnoreCase("meeting") &&
                        mood.getCustomTitle().equalsIgnoreCase("meeting")) {
                    tv.setText("Cleaning");
                } else {
                    tv.setText(mood.getCustomTitle());
                }
            } else {
                tv.setText(mood.getCustomTitle());
            }
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // 17 is Gravity.CENTER and -1 is opaque white as an ARGB int.
            tv.setGravity(17);
            tv.setTextColor(-1);
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.END);

            llVert.addView(tv);
            frame.addView(mood_fullname);
            frame.addView(mood_fullname_active);
            llVert.addView(frame);
            llVert.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1.0f));
            llHor.addView(llVert);
        }

        // Pads with empty weighted views so a short last page keeps four equal columns; e.g. a
        // page with 2 moods gets 2 spacers.
        for (int i = moods.size(); i < 4; i++) {
            View view = new View(context);
            view.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1.0f));
            llHor.addView(view);
        }

        llHor.setLayoutParams(
                new GridLayout.LayoutParams
                        (new AbsListView.LayoutParams(-1,
                                -1)));
        return llHor;
    }

    /**
     * Called after updateSelection when a mood is tapped, with the mood and its index in the list,
     * counting any Off mood.
     */
    public abstract void onMoodSelected(ConfigMood mood, int position);

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; it stays in pages for reuse by instantiateItem.
        container.removeView((View) object);
    }

    @Override
    public void startUpdate(ViewGroup viewGroup) {
        super.startUpdate(viewGroup);
    }

    @Override
    public int getCount() {
        // Fixed when the constructor ran, so moods added to the list later get no pages.
        return pages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((View) object);
    }
}
