/*
 * Supplies grid cells for a list of profile lights. Each cell shows a fixture image sized from the
 * screen width, a name label and a circle marker. The constructor clears each light's editDeleted
 * flag, works out the label text size and reads the active mood from the SDK singleton. getView
 * inflates a cell once and caches its views in a ViewHolder, so recycled cells skip the lookups.
 * Callers move the highlight with setSelectedIndex, which redraws the grid so the chosen cell is
 * opaque and the rest are dimmed.
 */
package jalvevan.teltabex.com.lumifihotel.adapters;

import android.app.Fragment;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.model.config.ConfigMood;
import com.evtetia.lib.ProfileLight;
import jalvevan.teltabex.com.lumifihotel.HotelActivity;

import java.util.ArrayList;

public class LightGridAdapter extends BaseAdapter {

    ArrayList<ProfileLight> lights;
    Context context;
    private static LayoutInflater inflater = null;
    boolean editMode = false;
    /**
     * -1 means no cell is highlighted, so every cell is drawn dimmed until setSelectedIndex picks
     * one.
     */
    int selectedIndex = -1;
    ConfigMood mood;
    int textSize;
    /**
     * Drawable ids that line up with lights by position; getView reads it for every online light,
     * so it must hold at least as many entries as lights.
     */
    ArrayList<Integer> fixtureIcons;


    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        // A redraw is needed because each cell's alpha depends on selectedIndex and is applied
        // only inside getView.
        notifyDataSetChanged();
    }

    public LightGridAdapter(Fragment fragment, ArrayList<ProfileLight> lights, ArrayList<Integer> fixtureIcons) {
        super();
        this.lights = lights;
        // The list is kept by reference, so this reset changes the caller's ProfileLight objects
        // too.
        if (this.lights!=null&&this.lights.size()>0) {
            for (int i=0;i<this.lights.size();i++) {
                this.lights.get(i).editDeleted=false;
            }
        }
        // The fragment must be attached to an activity here, because getActivity() is
        // dereferenced.
        this.context = fragment.getActivity().getApplicationContext();
        this.fixtureIcons = fixtureIcons;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 3.4% of the screen width, but at least 14dp
        textSize = (int)((3.4 * HotelActivity.screenWidth / 100));
        // For example, 1080 px width gives 36 px, and 14dp at density
        // 3 gives 42 px, so 42 is used.
        int textPix = (int)( TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f,context.getResources().getDisplayMetrics()) );
        if (textPix > textSize) {
            textSize = textPix;
        }

        //update the mood
        mood = LmfSDK.getInstance().getMood(LmfSDK.getInstance().getActiveMoodIndex());
    }

    @Override
    public int getCount() {
        return lights.size();
    }

    @Override
    public Object getItem(int i) {
        return lights.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids change if the list is reordered.
        return i;
    }

    public class ViewHolder
    {
        ImageView fixture,circle;
        ImageView underFixtureMask;
        TextView label;
        RelativeLayout flagFrame;
        ViewSwitcher deleteSwitcher;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        ViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // attachToRoot is false so the grid's own layout params are used and the adapter view
            // decides when to attach the cell.
            view = inflater.inflate(R.layout.light_grid_adapter, viewGroup, false);
            holder = new ViewHolder();
            holder.flagFrame = (RelativeLayout) view.findViewById(R.id.flag_frame);
            holder.label = (TextView) view.findViewById(R.id.light_type);
            holder.underFixtureMask = (ImageView) view.findViewById(R.id.under_fixture_mask);
            holder.fixture = (ImageView) view.findViewById(R.id.fixture);
            holder.circle = (ImageView) view.findViewById(R.id.circle);
            holder.deleteSwitcher = (ViewSwitcher) view.findViewById(R.id.delete_light_switcher);

            // The fixture is a square 24% of the screen width; for example, a 1080 px width gives
            // 259 px.
            float fixtureSize = HotelActivity.screenWidth * 24 / 100;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.fixture.getLayoutParams();
            params.height = (int)fixtureSize;
            params.width = (int)fixtureSize;
            holder.fixture.setLayoutParams(params);
            // The mask gets the same params object, so it always matches the fixture's size.
            holder.underFixtureMask.setLayoutParams(params);
            holder.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            holder.label.getLayoutParams().width = params.width;


            // These defaults are set only when a cell is first inflated; later binds never change
            // them.
            holder.underFixtureMask.setVisibility(View.GONE);
            holder.deleteSwitcher.setVisibility(View.INVISIBLE);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }


        // Both branches set the label, circle and image, so a recycled cell never keeps the
        // previous light's look.
        if (lights.get(position).isOffline())   {
            holder.label.setText("OFF-"+lights.get(position).getLightName());
            holder.circle.setVisibility(View.VISIBLE);
            String imgName = lights.get(position).getFixtureName()+"_offline";
            // The drawable is found by name, the fixture name plus "_offline"; getIdentifier
            // returns 0 when no such drawable exists.
            int resId = context.getResources().getIdentifier(imgName, "drawable", context.getApplicationContext().getPackageName());

            holder.fixture.setImageResource(resId);
        }    else {
            holder.circle.setVisibility(View.INVISIBLE);
            holder.fixture.setImageResource(fixtureIcons.get(position).intValue());
            holder.label.setText(lights.get(position).getLightName());
        }

        if (position==selectedIndex){
            // ImageView.setAlpha(int) takes 0 to 255, so the selected cell is fully opaque and the
            // others are at 80, about 31%.
            holder.fixture.setAlpha(255);
            holder.circle.setAlpha(255);
        }
        else {
            holder.fixture.setAlpha(80);
            holder.circle.setAlpha(80);
        }


        return view;
    }

}
