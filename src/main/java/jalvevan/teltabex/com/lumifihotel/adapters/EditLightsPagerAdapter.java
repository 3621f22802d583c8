/*
 * Pages a room's lights into grids of nine for a ViewPager, with one LightGridAdapter per page
 * that draws each light's fixture icon tinted with its current or mood-configured color. The
 * constructor sizes the page indicator and the pageViews array from the position of the last
 * light, and instantiateItem builds each page once and caches it. Every page shares the outer
 * editMode flag and the same ProfileLight objects as the full list, so delete marks toggled on any
 * page show up in getDeletedLights. A tap opens a light's control screen, or toggles its delete
 * mark in edit mode; a long press blinks the physical light until the finger lifts.
 */
package jalvevan.teltabex.com.lumifihotel.adapters;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.managers.LmfCustomSettingsManager;
import com.teltabex.sdk.lib.managers.LmfLightManager;
import com.teltabex.sdk.lib.model.config.ConfigMood;
import com.teltabex.sdk.lib.model.lmf.LmfColor;
import com.teltabex.sdk.lib.model.lmf.LmfLight;
import com.teltabex.sdk.lib.model.lmf.LmfLightState;
import com.evtetia.lib.CustomConfigState;
import com.evtetia.lib.ProfileLight;
import com.evtetia.lib.ProfileRoom;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.fragments.ControlLightFragment;
import jalvevan.teltabex.com.lumifihotel.tools.CommonUtils;
import jalvevan.teltabex.com.lumifihotel.view.PageIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.logging.Log2;

public class EditLightsPagerAdapter extends PagerAdapter {
    /**
     * Page size used by pageOfLight, lightsOnPage and iconsOnPage to slice the full lists.
     */
    int lightsPerPage = 9;
    private static LayoutInflater layoutInflater;
    int iconSize;
    ConfigMood mood;
    View[] pageViews;
    /**
     * Set by a long press and cleared on ACTION_UP by GridTouchListener; the blink runnable keeps
     * rescheduling itself only while it is true.
     */
    private boolean touchHeld = false;
    ArrayList<ProfileLight> lights;
    Fragment fragment;
    ProfileRoom room;
    /**
     * Current blink task and the Handler it runs on; blinkLight replaces both, first removing any
     * tick still pending from the previous pair.
     */
    Runnable blinkRunnable;
    Handler handler;
    boolean editMode = false;
    /**
     * Grid adapter of each page built so far, keyed by page number; filled by createPageView and
     * read by setEditMode and the item click listener.
     */
    Map<Integer, LightGridAdapter> adapters = new HashMap<>();
    ArrayList<Integer> lightIcons;

    public EditLightsPagerAdapter(Fragment fragment, ArrayList<ProfileLight> paraLights, ArrayList<Integer> icons, ProfileRoom room, PageIndicatorView indicatorView) {
        lights = paraLights;
        this.room = room;
        if (lights != null && lights.size() > 0) {
            for (int i = 0; i < lights.size(); i++) {
                lights.get(i).editDeleted = false; //clear the delete flag just to be safe
            }
        }
        this.fragment = fragment;
        lightIcons = icons;
        layoutInflater = (LayoutInflater) this.fragment.getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Takes the larger of 3.4% of the screen width and 14dp in pixels: on a 1080 px screen
        // 3.4% is 36 px, but at density 3.0, 14dp is 42 px, so 42 wins.
        iconSize = (int) (HotelActivity.screenWidth * 3.4 / 100);
        int iconSizeDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, this.fragment.getActivity().getApplicationContext().getResources().getDisplayMetrics());
        if (iconSizeDP > iconSize) {
            iconSize = iconSizeDP;
        }
        // Mood active when the adapter was built; its title is the key for per-light config states
        // in blinkLight.
        mood = LmfSDK.getInstance().getMood(LmfSDK.getInstance().getActiveMoodIndex());

        // Change page numbers
        int pageCount = 0;
        try {
            // Page count comes from the last light's index: with 20 lights, index 19 falls on page
            // 19 / 9 = 2, giving three pages. With an empty list get(-1) throws, and the catch
            // leaves pageCount at 0 and the indicator untouched, so the pager has no pages.
            pageCount = pageOfLight(lights.get(lights.size() - 1)) + 1;
            indicatorView.setCount(pageCount);
            indicatorView.setActivePage(0);
            // A single page hides the indicator but keeps its space, since INVISIBLE is used
            // rather than GONE.
            if (pageCount <= 1) {
                indicatorView.setVisibility(View.INVISIBLE);
            } else {
                indicatorView.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {

        }
        // create an array to hold a reference to the views of each page
        pageViews = new View[pageCount];
    }

    /*
     * index of the light in the full list, or -1
     */
    public int indexOfLight(ProfileLight light) {
        // Matches on getIdAndBridgeMac ignoring case and skips null entries; if an id appears
        // twice, the first entry wins.
        for (int i = 0; i < lights.size(); i++) {
            if (lights.get(i) != null && lights.get(i).getIdAndBridgeMac().equalsIgnoreCase(light.getIdAndBridgeMac())) {
                return i;
            }
        }
        return -1;
    }
    public int pageOfLight(ProfileLight light) {
        int index = indexOfLight(light);
        // Integer division puts indexes 0–8 on page 0, 9–17 on page 1 and so on; a light that
        // isn't found (-1) also maps to page 0, because -1 / 9 is 0.
        return index / lightsPerPage;
    }
    private ArrayList<ProfileLight> lightsOnPage(int page) {
        ArrayList<ProfileLight> pageLights = new ArrayList<>();
        // Copies the slice starting at page * 9 up to the end of the list, so the last page may
        // hold fewer than nine. The entries are the same ProfileLight objects as in lights, which
        // is how delete flags set per page reach getDeletedLights.
        for (int i = 0; i < lightsPerPage; i++) {
            if (lights.size() > (page * lightsPerPage) + i) {
                pageLights.add(lights.get((page * lightsPerPage) + i));
            } else {
                break;
            }
        }
        return pageLights;
    }
    private ArrayList<Integer> iconsOnPage(int page) {
        ArrayList<Integer> re = new ArrayList<>();
        // Same slicing as lightsOnPage but over lightIcons, so icon i belongs to light i only when
        // both lists line up by index.
        for (int i = 0; i < lightsPerPage; i++) {
            if (lightIcons.size() > (page * lightsPerPage) + i) {
                re.add(lightIcons.get((page * lightsPerPage) + i));
            } else {
                break;
            }
        }
        return re;
    }




    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page;
        // Each page view is built once and cached in pageViews, and later calls reuse it.
        // destroyItem only detaches the view, so the parent check re-adds a cached page when the
        // pager brings it back and skips the add while it is still attached.
        if (pageViews[position] == null) {
            page = createPageView(position, container);
        } else {
            page = pageViews[position];
        }
        pageViews[position] = page;
        if (page.getParent() == null) {
            container.addView(page);
        }
        return page;
    }

    // returns the page's view
    private View createPageView(int page, ViewGroup container) {
        View viewLayout = LayoutInflater.from(fragment.getActivity().getApplicationContext()).
                inflate(R.layout.edit_lights_grid, container, false);
        GridView gridview = (GridView) viewLayout;
        ArrayList<ProfileLight> pageLights = lightsOnPage(page);
        ArrayList<Integer> pageIcons = iconsOnPage(page);
        LightGridAdapter gridLightAdapter = new LightGridAdapter(this.fragment.getActivity().getApplicationContext(), pageLights, pageIcons);
        // Registering the adapter by page lets setEditMode and the click listener reach it later.
        adapters.put(page, gridLightAdapter);
        gridview.setAdapter(gridLightAdapter);
        GridItemClickListener listener = new GridItemClickListener();
        gridview.setOnItemClickListener(listener);
        GridLongClickListener longListener = new GridLongClickListener();
        gridview.setOnItemLongClickListener(longListener);
        GridTouchListener gridTouchListener = new GridTouchListener();
        // The touch listener only watches for the finger lifting, which ends a blink started by
        // the long-click listener.
        gridview.setOnTouchListener(gridTouchListener);
        return gridview;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);
    }


    @Override
    public int getCount() {
        // Fixed at construction from the light count, so later changes to lights don't add or
        // remove pages.
        return pageViews.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == ((View) o);
    }

    public void setEditMode(boolean mode) {
        editMode = mode;
        if (adapters != null && adapters.size() > 0) {
            for (Map.Entry<Integer, LightGridAdapter> me : adapters.entrySet()) {
                // LightGridAdapter.setEditMode writes this same outer flag and calls its own
                // notifyDataSetChanged, which redraws that page's cells; pages built later read
                // the flag in getView.
                me.getValue().setEditMode(mode); //set mode on each page adapter
            }
        }
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    public ArrayList<ProfileLight> getDeletedLights() {
        ArrayList<ProfileLight> delLights = new ArrayList<>();

        // Scans the full list rather than the page adapters; this works because each page adapter
        // holds references to these same objects.
        for (ProfileLight light : lights) {
            if (light.editDeleted) {
                delLights.add(light);
            }
        }
        return delLights;
    }

    /**********************
     * LIGHT GRID ADAPTER *
     **********************/
    class LightGridAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        ArrayList<ProfileLight> lights;
        Context context;
        ArrayList<Integer> icons;
        int textSize;
        ConfigMood mood;


        /**
         * Clears delete marks on this page's lights; since createPageView runs once per page
         * position, this happens when a page is first built.
         */
        public LightGridAdapter(Context context, ArrayList<ProfileLight> lights, ArrayList<Integer> icons) {
            this.lights = lights;
            if (lights != null && lights.size() > 0) {
                for (int i = 0; i < lights.size(); i++) {
                    lights.get(i).editDeleted = false; //clear the delete flag just to be safe
                }
            }
            this.context = context;
            this.icons = icons;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Same rule as the outer iconSize, the larger of 3.4% of screen width and 14dp in
            // pixels, used as the label's text size in pixels.
            textSize = (int) (HotelActivity.screenWidth * 3.4 / 100);
            int textSizeDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics());
            if (textSizeDP > textSize) {
                textSize = textSizeDP;
            }
            mood = LmfSDK.getInstance().getMood(LmfSDK.getInstance().getActiveMoodIndex());

        }
        @Override
        public int getCount() {
            return lights.size();
        }
        @Override
        public Object getItem(int position) {
            return lights.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        public class LightViewHolder {
            RelativeLayout flagFrame;
            TextView label;
            ImageView mask;
            ImageView fixture;
            ImageView circle;
            ViewSwitcher deleteSwitcher;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not reused, so each row's
            // switcher, alpha and filters start from the layout's defaults.
            View viewLayout = LayoutInflater.from(this.context).
                    inflate(R.layout.light_grid_adapter, parent, false);
            LightViewHolder holder = new LightViewHolder();
            holder.flagFrame = (RelativeLayout) viewLayout.findViewById(R.id.flag_frame);
            holder.label = (TextView) viewLayout.findViewById(R.id.light_type);
            holder.mask = (ImageView) viewLayout.findViewById(R.id.under_fixture_mask);
            holder.fixture = (ImageView) viewLayout.findViewById(R.id.fixture);
            holder.circle = (ImageView) viewLayout.findViewById(R.id.circle);
            holder.deleteSwitcher = (ViewSwitcher) viewLayout.findViewById(R.id.delete_light_switcher);
            // set size of cells and text in grid
            int iconSize = HotelActivity.screenWidth * 24 / 100;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.fixture.getLayoutParams();
            lp.height = iconSize;
            lp.width = iconSize;
            holder.fixture.setLayoutParams(lp);
            holder.mask.setLayoutParams(lp);
            holder.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            holder.label.getLayoutParams().width = lp.width;
            // positioning the cells on the grid by setting the height of each cell
            int dp = CommonUtils.dpToPx(26);
            // Splits the grid's height less 26dp into three rows, for example (900 - 52) / 3 = 282
            // px per cell at density 2.
            int vertSpaceLogical = (parent.getHeight() - dp) / 3;
            viewLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, vertSpaceLogical));


            holder.label.setText(lights.get(position).getLightName());
            // A name containing "OFF-" marks the light as offline: the fixture gets the drawable
            // named after the fixture plus "_offline", the color mask is hidden, and fixture and
            // circle are drawn at alpha 80 out of 255.
            if (lights.get(position).getLightName().contains("OFF-")) {
                holder.circle.setVisibility(View.VISIBLE);
                String fixtureName = lights.get(position).getFixtureName();
                // getIdentifier returns 0 when no drawable of that name exists in the app package.
                int offlineRid = context.getResources().
                        getIdentifier(fixtureName + "_offline", "drawable", context.getApplicationContext().getPackageName());
                holder.fixture.setImageResource(offlineRid);
                holder.mask.setVisibility(View.INVISIBLE);
                holder.fixture.setAlpha(80);
                holder.circle.setAlpha(80);
            } else {
                holder.circle.setVisibility(View.INVISIBLE);
                // Online lights use the page's icon at the same position for both fixture and
                // mask, and the mask is then tinted with the light's color.
                holder.fixture.setImageResource(icons.get(position));
                holder.mask.setVisibility(View.VISIBLE);
                holder.mask.setImageResource(icons.get(position));
                holder.fixture.setAlpha(255);
                holder.circle.setAlpha(255);

                int color;
                try {
                    color = computeLightColor(lights.get(position));
                    holder.mask.setColorFilter(color);
                } catch (Exception ex) {
                    Log2.error(ex.toString());
                    holder.mask.setColorFilter(0);
                }
            }



            //handle the edit stuff here
            if (editMode) {
                holder.deleteSwitcher.setVisibility(View.VISIBLE);
                // The switcher holds an empty child and a delete-mark child, and showNext flips
                // between them, so it is called only when the shown child doesn't match
                // editDeleted.
                if (lights.get(position).editDeleted) {
                    //make sure the delete mark is shown
                    if (holder.deleteSwitcher.getCurrentView().getId() == R.id.delete_light_empty) {
                        holder.deleteSwitcher.showNext();
                    }
                } else {
                    //make sure the empty view is shown
                    if (holder.deleteSwitcher.getCurrentView().getId() != R.id.delete_light_empty) {
                        holder.deleteSwitcher.showNext();
                    }
                }
            } else {
                holder.deleteSwitcher.setVisibility(View.INVISIBLE);
            }

            return viewLayout;
        }

        public void setEditMode(boolean mode) {
            // editMode here is the outer adapter's field, so this changes the mode for every page,
            // though only this page is redrawn.
            editMode = mode;
            notifyDataSetChanged();
        }

        public boolean isEditMode() {
            return editMode;
        }

        public void toggleDeleted(int index) {
            // index is the position within this page's list, not the full list; the flag itself
            // lives on the shared ProfileLight.
            lights.get(index).editDeleted = !lights.get(index).editDeleted;
            notifyDataSetChanged();
        }

        private int computeLightColor(ProfileLight profileLight) {
            // Returns 0 when the light manager doesn't know the light, which gives a transparent
            // filter.
            LmfLight light = LmfLightManager.getInstance().getLightByIdentifier(profileLight.getIdAndBridgeMac());
            if (light == null) {
                return 0;
            }
            String idAndBridge = profileLight.identifier + "@" + profileLight.getBridgeMac();
            // A config state saved for this light under the active mood's title takes precedence
            // over the light's live state; when used, it is also written back into the light
            // object as its new state.
            CustomConfigState configState = LmfCustomSettingsManager.getInstance().getConfigStateForLight(mood.getTitle(), idAndBridge);
            LmfColor color;
            if (configState == null) {
                color = light.getLightState().getColor();
            } else {
                int red = (int) configState.getAttributedColorConfig().getRed();
                int green = (int) configState.getAttributedColorConfig().getGreen();
                int blue = (int) configState.getAttributedColorConfig().getBlue();
                color = new LmfColor(red, green, blue);
                color.setFloatBrightness(configState.getBrightness());
                color.setCt(configState.getCT());
                LmfLightState lightState = new LmfLightState(color, true);
                light.setLightState(lightState);
            }

            // Keeps the hue and saturation of the RGB color but replaces the HSV value with
            // getBrightness(), so a brightness of 0 yields black whatever the RGB.
            int col = Color.rgb(color.getRed(), color.getGreen(), color.getBlue());
            float[] hsv = new float[3];
            Color.colorToHSV(col, hsv);
            hsv[2] = color.getBrightness();
            return Color.HSVToColor(hsv);
        }
    }




    /*******************************
     * GRID CLICK/TOUCH listeners  *
     ******************************/
    class GridTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Only ACTION_UP is handled: it clears touchHeld so the running blink restores the
            // light on its next tick. Returning false lets the grid still process the touch for
            // clicks and long clicks.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_UP:
                    touchHeld = false;
                    break;
            }
            return false;
        }
    }

    class GridLongClickListener implements android.widget.AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(android.widget.AdapterView<?> parent, View view, int index,
                                       long id) {
            //blink the light
            touchHeld = true;
            // Lights aren't blinked in explore mode; returning true consumes the long press, so no
            // item click follows it.
            if (!LmfSDK.getInstance().getActiveProfile().isExplore_mode()) {
                blinkLight(parent, index);
            }
            return true;
        }
    }

    private void blinkLight(final android.widget.AdapterView<?> parent, final int index) {
        try {
            // Cancels a tick still pending from an earlier blink; on the first call handler is
            // null, and the exception is ignored.
            handler.removeCallbacks(blinkRunnable);
        } catch (Exception ignore) {
        }

        // The new Handler runs the ticks on the calling thread's looper, which is the UI thread
        // since this is reached from a click listener.
        handler = new Handler();
        final ProfileLight pLight = (ProfileLight) parent.getItemAtPosition(index);

        // offline lights are not blinked
        if (!pLight.getLightName().contains("OFF-")) {

            // The key lowercases the bridge MAC before both the light lookup and the mood config
            // lookup.
            String lightID = pLight.identifier + "@" +
                    pLight.getBridgeMac().toLowerCase();
            final LmfLight light = LmfLightManager.getInstance().getLightByIdentifier(lightID);
            CustomConfigState preState = LmfCustomSettingsManager.getInstance().getConfigStateForLight(mood.getTitle(), lightID);
            LmfColor preBlinkColor = null;
            final LmfColor originalColor;
            // The color restored afterwards is the mood's saved config color with its brightness
            // when there is one, otherwise the light's live color, or null if the light is
            // unknown.
            if (preState == null) {
                preBlinkColor = light == null ? null : light.getLightState().getColor();
            } else {
                int red = (int) preState.getAttributedColorConfig().getRed();
                int green = (int) preState.getAttributedColorConfig().getGreen();
                int blue = (int) preState.getAttributedColorConfig().getBlue();
                preBlinkColor = new LmfColor(red, green, blue);
                preBlinkColor.setFloatBrightness(preState.getBrightness());
            }
            final LmfColor white = new LmfColor(255, 255, 255);
            originalColor = preBlinkColor;
            // Each tick, 500 ms apart, flips white between brightness 0 and 1 and sends it, so the
            // light flashes while touchHeld stays true. Once released, the next tick restores
            // originalColor's state at once and its brightness 500 ms later. If the finger lifts
            // before the first tick, the light still goes through that one tick before being
            // restored.
            blinkRunnable = new Runnable() {
                @Override
                public void run() {
                    if (white.getBrightness() == 0.0f) {
                        white.setFloatBrightness(1.0f);
                    } else {
                        white.setFloatBrightness(0.0f);
                    }
                    if (light == null) {
                        //kill the blink
                        handler.removeCallbacks(blinkRunnable);
                        return;
                    }
                    light.setLightState(new LmfLightState(white, true));

                    LmfSDK.getInstance().setBrightness(light, white);
                    if (touchHeld) {
                        handler.postDelayed(blinkRunnable, 500);
                    } else {
                        handler.removeCallbacks(blinkRunnable);
                        light.setLightState(new LmfLightState(originalColor, true));
                        LmfSDK.getInstance().setLightState(light, originalColor);
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                LmfSDK.getInstance().setBrightness(light, originalColor);
                            }

                        }, 500);
                    }
                }
            };

            // The white state is sent first, then the first tick is queued.
            LmfSDK.getInstance().setLightState(light, white);
            handler.postDelayed(blinkRunnable, 500);
        }
    }

    class GridItemClickListener implements android.widget.AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(android.widget.AdapterView<?> parent, View view, int index, long id) {
            ProfileLight light = (ProfileLight) parent.getItemAtPosition(index);
            // The page adapter is found from the light's position in the full list, while index is
            // the position within that page, which is what toggleDeleted expects.
            int page = pageOfLight(light);
            LightGridAdapter pageAdapter = adapters.get(page);

            if (pageAdapter.isEditMode()) {
                pageAdapter.toggleDeleted(index);
            } else {
                // Offline lights, whose name contains "OFF-", only show a toast and don't open the
                // control screen.
                if (light.getLightName().contains("OFF-")) {
                    String title = "Light is unreachable please " +
                            "ensure that it is physically turned on";
                    Toast.makeText(fragment.getActivity().getApplicationContext(),
                            title, Toast.LENGTH_SHORT).show();
                    return;
                }
                Bundle extras = new Bundle();
                // The control screen receives the light's id key with a lowercased MAC, its
                // fixture and illumination types, the ProfileLight and the room as arguments.
                extras.putString("light_id", light.identifier +
                        "@" + light.getBridgeMac().toLowerCase());
                extras.putInt("fixture_type", light.fixtureType);
                extras.putInt("illumination_type", light.illuminationType);
                extras.putString("bridge_mac", light.getBridgeMac().toLowerCase());
                extras.putParcelable("profile_light", light);
                extras.putParcelable("selected_room", room);
                ControlLightFragment controlLightFragment = new ControlLightFragment();
                controlLightFragment.setArguments(extras);
                ((HotelActivity) fragment.getActivity()).showFragment(controlLightFragment);
            }
        }
    }
}
