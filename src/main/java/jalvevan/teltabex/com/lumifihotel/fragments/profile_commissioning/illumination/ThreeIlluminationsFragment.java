/*
 * Lets the user pick one of three illumination modes (glow, upward or downward) for a table,
 * pendant or floor fixture. The illumination_type argument names the fixture and selects the three
 * drawables; a missing or unknown value falls back to table. setupTouchListener dims all three
 * images and records the touched one in selectedImage. Next forwards the fixture and the chosen
 * mode to openSettings, and Back calls openQuickAssign.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.illumination;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.model.lmf.LmfLight;
import com.evtetia.lib.ProfileLight;
import com.evtetia.lib.ProfileRoom;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;

public class ThreeIlluminationsFragment extends BaseIlluminationFragment {
	
	ImageView glowImage, upwardImage, downwardImage;
	ProfileLight profileLight3;
	LmfLight lmfLight3;
	ProfileRoom profileRoom;
	/**
	 * Holds the fixture name taken from the illumination_type argument. It stays empty when that
	 * argument is absent, which lands on the table default in both switches.
	 */
	String illuminationType5="";

	private RelativeLayout actionBar;
	
	@Override
	public boolean isFullScreen() {
		return false;
	}

	@Override
	public boolean isNavigationVisible() {
		return false;
	}

	@Override
	public String getFragmentTag() {
		return "ThreeIlluminationsFragment";
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_three_glowing_object_normal, container, false);

		actionBar = (RelativeLayout)view.findViewById(R.id.actionbar);
		actionBar.getLayoutParams().height = (int)(0.0775f * HotelActivity.screenHeight);
		actionBar.requestLayout();

		this.container = (RelativeLayout) view.findViewById(R.id.container);

		glowImage = (ImageView) view.findViewById(R.id.glowing_image);
		upwardImage = (ImageView) view.findViewById(R.id.upward_image);
		downwardImage = (ImageView) view.findViewById(R.id.downward_image);
		
		if (getArguments() != null) {
			if (getArguments().getString("illumination_type") != null) {
				illuminationType5 = getArguments().getString("illumination_type");
			}
		}
		
		// Any value other than the three names shows the table images, matching the default branch
		// of the switch in returnSelection.
		switch(illuminationType5){
		case "table":
			glowImage.setImageResource(R.drawable.table_glow_illum);
			upwardImage.setImageResource(R.drawable.table_up_illum);
			downwardImage.setImageResource(R.drawable.table_down_illum);
			break;
		case "pendant":
			glowImage.setImageResource(R.drawable.pendant_glow_illum);
			upwardImage.setImageResource(R.drawable.pendant_up_illum);
			downwardImage.setImageResource(R.drawable.pendant_down_illum);
			break;
		case "floor":
			glowImage.setImageResource(R.drawable.floor_glow_illum);
			upwardImage.setImageResource(R.drawable.floor_up_illum);
			downwardImage.setImageResource(R.drawable.floor_down_illum);
			break;
		default:
			glowImage.setImageResource(R.drawable.table_glow_illum);
			upwardImage.setImageResource(R.drawable.table_up_illum);
			downwardImage.setImageResource(R.drawable.table_down_illum);
			break;
		}
		
		nextButton = (TextView) view.findViewById(R.id.next_button);
		backButton = view.findViewById(R.id.back_button);

		
		setupTouchListener();

		return view;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((HotelActivity) getActivity()).setCurrentFragment(this);
	}

	
	@Override
	public void setupTouchListener(){
		// The base setup runs first; then the three images are dimmed and given their own
		// listeners.
		super.setupTouchListener();
		
		// ImageView alpha here is on a 0 to 255 scale: 80 is about 31% opacity for an unselected
		// image, and 255 is fully opaque for the selected one.
		glowImage.setAlpha(80);
		downwardImage.setAlpha(80);
		upwardImage.setAlpha(80);
		
		glowImage.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Any touch event selects, not only a completed tap: resetSelection runs, then
				// this image becomes selectedImage at full opacity.
				resetSelection();
				selectedImage = glowImage;
				glowImage.setAlpha(255);
				return true;
			}
		});
		
		upwardImage.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				resetSelection();
				selectedImage = upwardImage;
				upwardImage.setAlpha(255);
				return true;
			}
		});

		downwardImage.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				resetSelection();
				selectedImage = downwardImage;
				downwardImage.setAlpha(255);
				return true;
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				returnSelection();
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openQuickAssign();
			}
		});

	}
	
	private void returnSelection(){
		// Until an image has been touched, Next only shows a toast.
		if(selectedImage == null){
			Toast.makeText(getActivity(), "Please select an illumination type!", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The arguments are rebuilt on each Next, so a later choice replaces an earlier one.
		arguments = new Bundle();
		arguments.putParcelable("profile_light", profileLight3);
		arguments.putParcelable("lmf_light", lmfLight3);
		arguments.putParcelable("selected_room", profileRoom);
		
		// The fixture name received as illumination_type is passed on as fixture_type. For
		// example, "pendant" stays "pendant", while an empty or unknown value becomes "table".
		switch(illuminationType5){
		case "table":
			arguments.putString("fixture_type", "table");
			break;
		case "pendant":
			arguments.putString("fixture_type", "pendant");
			break;
		case "floor":
			arguments.putString("fixture_type", "floor");
			break;
		default:
			arguments.putString("fixture_type", "table");
			break;
		}
		
		// Comparing by reference maps the selected view to its mode name: downward gives
		// down_illum, glow gives glow_illum and upward gives up_illum.
		if(selectedImage == downwardImage)
			arguments.putString("illumination_type", "down_illum");
		else if(selectedImage == glowImage)
			arguments.putString("illumination_type", "glow_illum");
		else if(selectedImage == upwardImage)
			arguments.putString("illumination_type", "up_illum");
		
		openSettings(arguments);
	}
	

}
