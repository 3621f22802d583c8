/*
 * Backs a grid of physical Hue lights. Each cell has an on/off switch that updates the light's
 * stored state and sends the change to its bridge through LmfPHHueDiscover. If asked at
 * construction, a background thread switches the lights off one by one, then refreshes the grid on
 * the UI thread. Cells are inflated once and reused through a view holder in the view tag. Each
 * getView rebinds the switch listener and state for the light at that position, and tapping the
 * cell frame toggles the switch.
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

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.model.phHue.LmfHueProfComLight;
import com.teltabex.sdk.lib.model.phHue.LmfPHHueDiscover;

import app.logging.Log2;
import jalvevan.teltabex.com.lumifihotel.HotelActivity;

import java.util.ArrayList;

public class PhysicalLightAdapter extends BaseAdapter {
    ArrayList<LmfHueProfComLight> lights;
    Context context;
    int textSize;

    public PhysicalLightAdapter(Context context, ArrayList<LmfHueProfComLight> lights, boolean turnOff) {
        this.lights = lights;
        if (turnOff)
            turnOffLights();
        this.context = context;
        // Same sizing as the template grid: 3.4% of screen width with a 14 dp floor, e.g. 36 px on
        // a 1080 px wide screen.
        this.textSize = (int) (HotelActivity.screenWidth * 3.4 / 100);

        int min = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                14, context.getResources().getDisplayMetrics());

        if (min > textSize) {
            textSize = min;
        }
    }

    /**
     * Sends "off" for one light at a time with a 100 ms pause between them, so 10 lights take
     * about a second. A light that throws is skipped and the rest still run. The stored state is
     * set first, so the refresh at the end redraws the switches from that state.
     */
    private void turnOffLights() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (lights != null && lights.size() > 0) {
                    for (LmfHueProfComLight light: lights) {
                        try {
                            light.getLightState().setOn(false);
                            LmfPHHueDiscover.getInstance().changeLightState(light.getBridgeIpAddress(), light.getApiToken(), light.getBulbIdentifier(), false);
                            Thread.sleep(100);
                        } catch (Exception e) {

                        }
                    }

                    if (context != null) {
                        try {
                            ((HotelActivity) context).runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    notifyDataSetChanged();
                                }
                            });
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }).start();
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

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        PhysicalLightViewHolder viewholder;

        if (view == null) {
            view =
                    LayoutInflater.from(context).inflate(R.layout.physical_light_grid_adapter,
                            viewgroup, false);

            viewholder = new PhysicalLightViewHolder();
            viewholder.flagFrame = (RelativeLayout) view.findViewById(R.id.flag_frame);
            viewholder.fixture = (ImageView) view.findViewById(R.id.fixture);
            viewholder.switchButton = (Switch) view.findViewById(R.id.switch_btn);

            viewholder.circle = (ImageView) view.findViewById(R.id.circle);
            viewholder.fixtureSelectedBg = (ImageView) view.findViewById(R.id.fixture_selected_bg);

            // Square fixture at 24% of screen width, e.g. 259 px on a 1080 px screen; the
            // placeholder text gets the same width.
            int imgWidth = HotelActivity.screenWidth * 24 / 100;
            RelativeLayout.LayoutParams ivLayoutParams = (RelativeLayout.LayoutParams) viewholder.fixture.getLayoutParams();
            ivLayoutParams.height = imgWidth;
            ivLayoutParams.width = imgWidth;
            viewholder.fixture.setLayoutParams(ivLayoutParams);

            view.setTag(viewholder);

            viewholder.placeholder = (TextView) view.findViewById(R.id.txt_placeholder);
            viewholder.placeholder.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            viewholder.placeholder.getLayoutParams().width = imgWidth;
        } else {
            viewholder = (PhysicalLightViewHolder) view.getTag();
        }

        Log2.debug("position=" + i);

        // Unlike the template grid, every entry here must be non-null and have a light state.
        final LmfHueProfComLight light = lights.get(i);

        Log2.debug("light id=" + light.getIdentifier());

        boolean isOn = light.getLightState().isOn();

        Log2.debug("bulb is on=" + isOn);

        final PhysicalLightViewHolder holderRef = viewholder;

        // The listener is set before setChecked. When a recycled cell's switch differs from this
        // light's state, binding fires the listener. That updates the image and sends this light's
        // current state to its bridge again.
        viewholder.switchButton
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
                        // Checked turns the circle green and shows the on bulb, while unchecked
                        // shows white and the off bulb; the stored state is updated before the
                        // bridge call.
                        if (flag) {
                            holderRef.fixture.setImageResource(R.drawable.phys_bulb_on);
                            holderRef.circle.setColorFilter(Color.GREEN);

                            light.getLightState().setOn(true);
                        } else {
                            holderRef.circle.setColorFilter(Color.WHITE);
                            light.getLightState().setOn(false);
                            holderRef.fixture.setImageResource(R.drawable.phys_bulb_off);
                        }

                        LmfPHHueDiscover.getInstance().changeLightState(light.getBridgeIpAddress(), light.getApiToken(), light.getBulbIdentifier(), flag);
                    }
                });
        viewholder.switchButton.setChecked(isOn);

        // Sets the circle colour here because setChecked does not fire the listener when the state
        // is unchanged.
        if (viewholder.switchButton.isChecked()) {
            viewholder.circle.setColorFilter(Color.GREEN);
        } else {
            viewholder.circle.setColorFilter(Color.WHITE);
        }

        // Tapping anywhere on the frame flips the switch, which runs the listener above.
        viewholder.flagFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holderRef.switchButton.setChecked(!holderRef.switchButton.isChecked());
            }
        });

        // The selected background marks lights whose isConfigured() is true.
        if (lights.get(i).isConfigured()) {
            viewholder.fixtureSelectedBg.setVisibility(View.VISIBLE);
        } else {
            viewholder.fixtureSelectedBg.setVisibility(View.INVISIBLE);
        }

        Log2.debug("---------------------------------------=");
        return view;
    }

    /**
     * View references found once per inflated cell and kept in the view tag.
     */
    public class PhysicalLightViewHolder {
        RelativeLayout flagFrame;
        ImageView fixture;
        Switch switchButton;

        ImageView circle;
        ImageView fixtureSelectedBg;
        TextView placeholder;
    }

}
