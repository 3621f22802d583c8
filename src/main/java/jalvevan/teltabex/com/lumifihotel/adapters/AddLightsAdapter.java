/*
 * List adapter for the lights that have no profile commissioning entry yet. Each row shows a
 * fixture image, an on/off switch, the bulb id, reachability and a pair toggle. The power switch
 * sends the new state to the bridge through LmfPHHueDiscover, while the pair toggle only sets the
 * light's paired flag. A tap selects a row and a long press flips the stored on state; the
 * selected row is drawn at full opacity and the others are dimmed.
 */
package jalvevan.teltabex.com.lumifihotel.adapters;

import android.content.Context;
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
import android.widget.ToggleButton;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.model.phHue.LmfHueProfComLight;
import com.teltabex.sdk.lib.model.phHue.LmfPHHueDiscover;

import java.util.ArrayList;

import app.logging.Log2;
import jalvevan.teltabex.com.lumifihotel.HotelActivity;

public class AddLightsAdapter extends BaseAdapter {

	Context context;
	ArrayList<LmfHueProfComLight> lights = new ArrayList<LmfHueProfComLight>();
	private static LayoutInflater inflater = null;
	/**
	 * Index of the highlighted row; the initial -1 matches no row, so every row starts dimmed.
	 */
	int selectedPosition = -1;

	int textSize;
	int largeTextSize;
	
	public AddLightsAdapter(Context context, ArrayList<LmfHueProfComLight> lights) {
		// only lights that are not yet commissioned to a profile are listed
		this.lights = new ArrayList<LmfHueProfComLight>();
		for(LmfHueProfComLight light:lights){
            if (light.profCommLight == null)
                this.lights.add(light);
        }
		for (LmfHueProfComLight light:this.lights) {
			// Every listed light starts paired, so every pair toggle starts checked.
			light.setPaired(true);
		}
		this.context = context;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Text size is 3.4% of screen width with a floor of 14dp. At 1080px wide, 1080*3.4/100 =
		// 36.72 gives 36px, which stays unless 14dp is larger; the large size is then 36*1.2 =
		// 43px.
		textSize = (int)(HotelActivity.screenWidth*3.4/100);
		int ts = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,  context.getResources().getDisplayMetrics());
		if(ts > textSize){
			textSize = ts;
		}
		largeTextSize = (int)(textSize*1.2f);
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setSelectedPosition(int selecteposition) {
		this.selectedPosition = selecteposition;
		// Redraws all rows so the old selection dims and the new one is drawn at full opacity.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return lights.size();
	}

	@Override
	public Object getItem(int pos) {
		return lights.get(pos);
	}

	public void toggleLight(int pos) {
		LmfHueProfComLight light = (LmfHueProfComLight) lights
				.get(pos);
        // Flips only the stored state; the redraw then sets the row's power switch to the new
        // value.
        light.getLightState().setOn(!light.getLightState().isOn());
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	TextView headerText;
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		AddLightsViewHolder holder;


		// Views are found and sized once per newly inflated row and reused through the holder kept
		// in the view tag. Per-light data is rebound below on every call.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.bridge_add_lights_adapter_item, parent, false);
			holder = new AddLightsViewHolder();
			holder.flagFrame = (RelativeLayout) convertView
					.findViewById(R.id.flag_frame);
			holder.fixtureImage = (ImageView) convertView
					.findViewById(R.id.fixture);
			holder.powerSwitch = (Switch) convertView
					.findViewById(R.id.switch_btn);
			holder.circleImage = (ImageView) convertView
					.findViewById(R.id.circle);
			holder.selectedBackground = (ImageView) convertView.findViewById(R.id.fixture_selected_bg);
			
			// The fixture image is a square 24% of screen width, for example 259px on a 1080px
			// screen, and the placeholder text gets the same width.
			int imageSize = HotelActivity.screenWidth*24/100;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.fixtureImage.getLayoutParams();
			params.height = imageSize;
			params.width = imageSize;
			holder.fixtureImage.setLayoutParams(params);

			convertView.setTag(holder);

			holder.placeholderText = (TextView) convertView
					.findViewById(R.id.txt_placeholder);
			holder.placeholderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			holder.placeholderText.getLayoutParams().width = params.width;
			
			holder.reachableText = (TextView) convertView
					.findViewById(R.id.reachable_state);
			holder.lightIdText = (TextView) convertView
					.findViewById(R.id.light_id);
			holder.firstLine = (TextView) convertView.findViewById(R.id.txt1);
			holder.secondLine = (TextView) convertView.findViewById(R.id.txt2);
			holder.thirdLine = (TextView) convertView.findViewById(R.id.txt3);
			
			holder.reachableText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			holder.lightIdText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			holder.firstLine.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeTextSize);
			holder.secondLine.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeTextSize);
			holder.thirdLine.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeTextSize);
			holder.pairSwitch = (ToggleButton) convertView.findViewById(R.id.pair_switch);
			
		} else {
			holder = (AddLightsViewHolder) convertView.getTag();
		}
		Log2.error("position="+position);
		
		final LmfHueProfComLight light = lights.get(position);
        Log2.error("light id="+light.getIdentifier());
        boolean isOn = light.getLightState().isOn();
        Log2.error("bulb is on="+isOn);

		final AddLightsViewHolder captured = holder;
		(holder).powerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isOn) {
				if(isOn){
					captured.fixtureImage.setImageResource(R.drawable.phys_bulb_on);
                    light.getLightState().setOn(true);
				}else{
                    light.getLightState().setOn(false);
					captured.fixtureImage.setImageResource(R.drawable.phys_bulb_off);
				}
				LmfPHHueDiscover.getInstance().changeLightState(light.getBridgeIpAddress(),light.getApiToken(), light.getBulbIdentifier(), isOn);
			}
		});
		holder.powerSwitch.setChecked(isOn);
		
		holder.selectedBackground.setVisibility(View.INVISIBLE);
		
		Log2.error("---------------------------------------=");
		try {
			// A failure to read or show the bulb id is ignored and leaves a recycled row's
			// previous text in place.
			holder.lightIdText.setText(light.getBulbIdentifier());
		} catch (Exception e) {}
		
		// If reading reachability throws, the text stays N/A and the row keeps the reachable
		// colour.
		boolean isReachable = true;
		String reachableState = "N/A";
		try {
			isReachable = light.light.getLastKnownLightState().isReachable();
			reachableState = isReachable?"reachable":"unreachable";
		} catch (Exception e) {}
		
		holder.reachableText.setText(reachableState);
		
		if(isReachable){
			holder.reachableText.setTextColor(0xFF00FF00);
		}else{
			holder.reachableText.setTextColor(0xFFFF0000);
		}
		// The old listener is cleared before setChecked, so restoring a recycled toggle does not
		// write its state into the previously bound light's paired flag.
		holder.pairSwitch.setOnCheckedChangeListener(null);
		holder.pairSwitch.setChecked(light.isPaired());
		holder.pairSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				light.setPaired(isChecked);
			}
		});
		// The selected row is drawn at alpha 255 and the others at 80 out of 255.
		if(position == selectedPosition){
			holder.fixtureImage.setAlpha(255);
			holder.circleImage.setAlpha(255);
		}else{
			holder.fixtureImage.setAlpha(80);
			holder.circleImage.setAlpha(80);
		}
		
		holder.flagFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setSelectedPosition(position);
				// setHeaderText must be called before any row is tapped, since this line uses
				// headerText.
				headerText.setTextColor(context.getResources().getColor(R.color.white_text));
			}
		});

        holder.flagFrame.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                toggleLight(position);
                return true;
            }
        });

		return convertView;
	}
	
	public void setHeaderText(TextView headerText) {
        this.headerText = headerText;
    }
	
	
	public class AddLightsViewHolder {
		RelativeLayout flagFrame;
		TextView placeholderText;
		ImageView selectedBackground;
		ImageView fixtureImage;
		Switch powerSwitch;
		ImageView circleImage;

		TextView reachableText;
		TextView lightIdText;
		ToggleButton pairSwitch;
		TextView firstLine;
		TextView secondLine;
		TextView thirdLine;
	}

}
