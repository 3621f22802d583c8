/*
 * Lists Hue bulbs that are not yet assigned to a profile light, showing each bulb's id,
 * reachability, configured state and an on/off switch. The constructor filters the input list,
 * shows a toast when nothing is left, and works out the text sizes from the screen width. getView
 * rebinds a cached ViewHolder and sets up a new switch listener for each row. Flipping the switch
 * updates the bulb's stored state and icon and sends the new on/off state to its bridge through
 * the LmfPHHueDiscover singleton. As in LightGridAdapter, setSelectedIndex redraws so only the
 * selected row is opaque.
 */
package jalvevan.teltabex.com.lumifihotel.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.model.phHue.LmfHueProfComLight;
import com.teltabex.sdk.lib.model.phHue.LmfPHHueDiscover;
import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import app.logging.Log2;

import java.util.ArrayList;

public class PhysicalLightAdapter2 extends BaseAdapter {

    /**
     * A filtered copy of the constructor's list; the bulb objects themselves are shared with the
     * caller.
     */
    ArrayList<LmfHueProfComLight> lights;
    Context context;
    int textSize,labelTextSize;
    int selectedIndex = -1;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }




    public PhysicalLightAdapter2(Context context, ArrayList<LmfHueProfComLight> lights) {
        super();
        // only lights that are not yet assigned to a profile light
        this.lights = new ArrayList<LmfHueProfComLight>();
        for (LmfHueProfComLight aLight : lights) {
            // Keeps only entries whose profCommLight is null.
            if (aLight.profCommLight==null) {
                this.lights.add(aLight);
            }
        }
        if (this.lights.size()<=0) {
            // Any exception from showing the toast is swallowed, so the adapter is still built
            // with an empty list.
            try {
                Toast.makeText(context, "No new lights available!", Toast.LENGTH_LONG).show();
            } catch (Exception xe) {

            }
        }
        this.context = context;

        // Same rule as the label text size: 3.4% of the screen width, but never below 14 dp in
        // pixels.
        textSize = (int)(HotelActivity.screenWidth * 3.4 / 100);
        int textPix = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, context.getResources().getDisplayMetrics()));
        if (textPix > textSize) {
            textSize = textPix;
        }
        // Labels are 1.2 times the final text size, which is 3.4% of width but at least 14 dp.
        // For example, 36 px text gives 43 px labels.
        labelTextSize = (int)(textSize*1.2f);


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
        return i;
    }

    public void toggleLight(int index) {
        // This flips only the stored state and redraws; unlike the switch listener, it sends
        // nothing to the bridge directly.
        lights.get(index).getLightState().setOn(!lights.get(index).getLightState().isOn());
        this.notifyDataSetChanged();
    }

    public class ViewHolder
    {
        RelativeLayout flagFrame;
        ImageView  fixture;
        TextView reachableState,lightId, primaryText,secondaryText;
        Switch toggle;
        ImageView circle,selectedBackground;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        final ViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // attachToRoot is false so the list's layout params are used and the adapter view
            // decides when to attach the row.
            view = inflater.inflate(R.layout.physical_light_grid_adapter, viewGroup, false);
            holder = new ViewHolder();
            holder.flagFrame = (RelativeLayout) view.findViewById(R.id.flag_frame);
            holder.fixture = (ImageView) view.findViewById(R.id.fixture);
            holder.toggle = (Switch) view.findViewById(R.id.switch_btn);
            holder.circle = (ImageView) view.findViewById(R.id.circle);
            holder.selectedBackground = (ImageView) view.findViewById(R.id.fixture_selected_bg);

            // The fixture is a square 24% of the screen width; for example, a 1080 px width gives
            // 259 px.
            float fixtureSize = HotelActivity.screenWidth * 24 / 100;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.fixture.getLayoutParams();
            params.height = (int)fixtureSize;
            params.width = (int)fixtureSize;
            holder.fixture.setLayoutParams(params);

            holder.reachableState = (TextView) view.findViewById(R.id.reachable_state);
            holder.lightId = (TextView) view.findViewById(R.id.light_id);
            holder.primaryText = (TextView) view.findViewById(R.id.txt1);
            holder.secondaryText = (TextView) view.findViewById(R.id.txt2);

            holder.reachableState.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            holder.lightId.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            holder.primaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
            holder.secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Log2.error("position="+position);
        final LmfHueProfComLight light = (LmfHueProfComLight) lights.get(position);
        Log2.error("light id="+light.getIdentifier());

        boolean isOn = light.getLightState().isOn();
        Log2.error("bulb is on="+isOn);

        // A new listener is set on each bind and replaces the old one, so it always acts on this
        // position's bulb and holder.
        holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked){
                    holder.fixture.setImageResource(R.drawable.phys_bulb_on);
                    light.getLightState().setOn(true);
                }
                else {
                    light.getLightState().setOn(false);
                    holder.fixture.setImageResource(R.drawable.phys_bulb_off);
                }
                // Every checked change is sent to the bulb's bridge, whether it came from the user
                // or from setChecked below.
                LmfPHHueDiscover.getInstance().changeLightState(light.getBridgeIpAddress(),light.getApiToken(),light.getBulbIdentifier(),isChecked);
            }
        });
        // The listener is set before setChecked. So when a recycled switch's state differs from
        // isOn, setChecked fires the new listener, which sends that state to the bridge again.
        holder.toggle.setChecked(isOn);

        // Configured bulbs get the highlighted background; the else branch clears it on recycled
        // rows.
        if (lights.get(position).isConfigured()) {
            holder.selectedBackground.setVisibility(View.VISIBLE);
        } else {
            holder.selectedBackground.setVisibility(View.INVISIBLE);
        }
        Log2.error("---------------------------------------=");


        Log2.error("---------------------------------------=");
        // If the id can't be set, the error is ignored and a recycled row keeps its previous id
        // text.
        try {
            holder.lightId.setText(light.getBulbIdentifier());
        } catch (Exception exx) {

        }

       // If the state lookup throws, the row shows "N/A" in green, because isReachable keeps its
       // default of true.
       boolean isReachable = true;
       String reachabilityText = "N/A";
        try {
            isReachable = light.light.getLastKnownLightState().isReachable();
            reachabilityText = isReachable?"reachable":"unreachable";
        } catch (Exception exx) {

        }
        holder.reachableState.setText(reachabilityText);
        if (isReachable) {
            holder.reachableState.setTextColor(Color.GREEN);
        } else {
            holder.reachableState.setTextColor(Color.RED);
        }
        // ImageView.setAlpha(int) takes 0 to 255, so the selected row is opaque and the others are
        // at 80.
        if (position==selectedIndex){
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
