/*
 * Presents nine fixture-type tiles; touching one brightens its icon and records it as the
 * selection, and Next opens the illumination screen that matches that type. setupListeners builds
 * a single Bundle, selectionArgs, from the light, the room and the flow flags. That bundle then
 * gets the chosen type string and is handed to whichever screen is opened. The flags read in
 * onCreate decide the back path: in the add-lights flow it returns to light discovery, otherwise
 * to bulb commissioning, and both paths replace the commissioning model's current light details
 * with a fresh LightDetails. onCreateView must bind every view field before setupListeners runs,
 * because the touch handlers and resetSelection use those fields.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.edit_name;

import android.app.Fragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.model.lmf.LmfLight;
import com.evtetia.lib.ProfileLight;
import com.evtetia.lib.ProfileRoom;

import app.logging.Log2;
import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.fragments.ScreenContract;
import jalvevan.teltabex.com.lumifihotel.fragments.findlights.FindLightsFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.illumination.FourGridIlluminationFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.illumination.FourLinearIlluminationFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.illumination.IlluminationFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.illumination.OtherIlluminationsFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.illumination.ThreeIlluminationsFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.LightDetails;
import jalvevan.teltabex.com.lumifihotel.tools.SwipeTouchListener;

public class FixtureTypeFragment extends Fragment implements ScreenContract {
    LinearLayout editFixtureTitle;
    RelativeLayout container;

    RelativeLayout tableFixture;
    RelativeLayout pendantFixture;
    RelativeLayout downlightFixture;
    RelativeLayout floorFixture;
    RelativeLayout wallsconceFixture;
    RelativeLayout linearstripFixture;
    RelativeLayout uplightFixture;
    RelativeLayout steplightFixture;
    RelativeLayout otherFixture;

    ImageView tableButton;
    ImageView pendantButton;
    ImageView downlightButton;
    ImageView floorButton;
    ImageView wallsconceButton;
    ImageView linearstripButton;
    ImageView uplightButton;
    ImageView steplightButton;
    ImageView otherButton;

    TextView tableTextView;
    TextView pendantTextView;
    TextView downlightTextView;
    TextView floorTextView;
    TextView wallsconceTextView;
    TextView linearstripTextView;
    TextView uplightTextView;
    TextView steplightTextView;
    TextView otherTextView;

    /**
     * selectedFixture is the touched tile and picks Next's destination by reference;
     * selectedButton is its icon, kept so the next touch can dim it again. Both stay null until
     * the first touch.
     */
    RelativeLayout selectedFixture = null;
    ImageView selectedButton = null;

    TextView nextButton;
    View backButton;

    /**
     * These three are copied into selectionArgs when setupListeners runs, so assigning them
     * afterwards does not change what the next screens receive.
     */
    LmfLight lmfLight;
    ProfileLight profileLight;
    ProfileRoom profileRoom;
    /**
     * One Bundle is reused for every Next press: each choice writes its type key into it, and the
     * same instance becomes the arguments of the fragment that is opened.
     */
    Bundle selectionArgs;

    boolean profComm = false;
    /**
     * Chooses the back destination in openNextScreen and travels on in selectionArgs; false unless
     * the arguments set it.
     */
    boolean addLightsFragment = false;

    private RelativeLayout actionBar;


    @Override
    public boolean isNavigationVisible() {
        return false;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    /**
     * Here this is the back button's action: the add-lights flow goes to FindLightsFragment, and
     * any other flow goes to bulb commissioning.
     */
    @Override
    public void openNextScreen() {
        if(addLightsFragment){
            openFindLights();
        }else{
            openBridgesScreen();
        }

    }

    @Override
    public String getFragmentTag() {
        return "FixtureTypesFragment";
    }

    /**
     * Replaces the current light details with a fresh LightDetails, so discovery starts from empty
     * settings, then shows FindLightsFragment through showBackFragment.
     */
    private void openFindLights() {
        ((HotelActivity) getActivity()).getCommissioningModel().setSettings(new LightDetails());
        FindLightsFragment findLights = new FindLightsFragment();
        ((HotelActivity) getActivity()).showBackFragment(findLights);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are optional for this screen. Without them both flags stay false, so Next
        // still works and back leads to bulb commissioning.
        if (getArguments() != null) {
            profComm = getArguments().getBoolean("prof_comm", false);
            addLightsFragment = getArguments().getBoolean("ADD_LIGHTS_FRAGMENT", false);
        }
    }

    /**
     * Binds the container, the nine tiles, their icons and their labels, dims every icon, sizes
     * the labels, registers with the activity, and finally wires the listeners.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fixture_type_fragment_normal_commission, container, false);

        // The bar uses the same screen-height scaling as the room picker: 0.0775 of a 1920 px
        // screen gives (int)148.8 = 148 px.
        actionBar = (RelativeLayout)view.findViewById(R.id.actionbar);
        actionBar.getLayoutParams().height = (int)(0.0775f* HotelActivity.screenHeight);
        actionBar.requestLayout();

        this.container = (RelativeLayout)view.findViewById(R.id.container);
        editFixtureTitle = (LinearLayout)view.findViewById(R.id.edit_fixture_title);

        tableFixture = (RelativeLayout)view.findViewById(R.id.table_fixture);
        pendantFixture = (RelativeLayout)view.findViewById(R.id.pendant_fixture);
        downlightFixture = (RelativeLayout)view.findViewById(R.id.downlight_fixture);
        floorFixture = (RelativeLayout)view.findViewById(R.id.floor_fixture);
        wallsconceFixture = (RelativeLayout)view.findViewById(R.id.wallsconce_fixture);
        linearstripFixture = (RelativeLayout)view.findViewById(R.id.linearstrip_fixture);
        uplightFixture = (RelativeLayout)view.findViewById(R.id.uplight_fixture);
        steplightFixture = (RelativeLayout)view.findViewById(R.id.steplight_fixture);
        otherFixture = (RelativeLayout)view.findViewById(R.id.other_fixture);

        int table_w = HotelActivity.scaleUnit* 57;
        int second_w = HotelActivity.scaleUnit* 70;
        int common_h = HotelActivity.scaleUnit* 57;
        tableButton = (ImageView)view.findViewById(R.id.table_button);
        pendantButton = (ImageView)view.findViewById(R.id.pendant_button);
        downlightButton = (ImageView)view.findViewById(R.id.downlight_button);
        floorButton = (ImageView)view.findViewById(R.id.floor_button);
        wallsconceButton = (ImageView)view.findViewById(R.id.wallsconce_button);
        linearstripButton = (ImageView)view.findViewById(R.id.linearstrip_button);
        uplightButton = (ImageView)view.findViewById(R.id.uplight_button);
        steplightButton = (ImageView)view.findViewById(R.id.steplight_button);
        otherButton = (ImageView)view.findViewById(R.id.other_button);

        // ImageView.setAlpha(int) takes 0 to 255, so 80 shows every icon at about 31% opacity
        // until its tile is touched and it is raised to 255.
        tableButton.setAlpha(80);
        pendantButton.setAlpha(80);
        downlightButton.setAlpha(80);
        floorButton.setAlpha(80);
        wallsconceButton.setAlpha(80);
        linearstripButton.setAlpha(80);
        uplightButton.setAlpha(80);
        steplightButton.setAlpha(80);
        otherButton.setAlpha(80);

        tableTextView = (TextView)view.findViewById(R.id.table_textView);
        pendantTextView = (TextView)view.findViewById(R.id.pendant_textView);
        downlightTextView = (TextView)view.findViewById(R.id.downlight_textView);
        floorTextView = (TextView)view.findViewById(R.id.floor_textView);
        wallsconceTextView = (TextView)view.findViewById(R.id.wallsconce_textView);
        linearstripTextView = (TextView)view.findViewById(R.id.linearstrip_textView);
        uplightTextView = (TextView)view.findViewById(R.id.uplight_textView);
        steplightTextView = (TextView)view.findViewById(R.id.steplight_textView);
        otherTextView = (TextView)view.findViewById(R.id.other_textView);

        // The label size is 2.4% of the screen height in pixels. For example, 1920 * 2.4 / 100 =
        // 46.08 is truncated to 46 px and applied to all nine labels.
        int fsize_textview = (int)(HotelActivity.screenHeight * 2.4 / 100);
        tableTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fsize_textview);
        pendantTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fsize_textview);
        downlightTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fsize_textview);
        wallsconceTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fsize_textview);
        linearstripTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fsize_textview);
        uplightTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fsize_textview);
        steplightTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fsize_textview);
        floorTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fsize_textview);
        otherTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fsize_textview);

        nextButton = (TextView)view.findViewById(R.id.next_button);
        backButton = view.findViewById(R.id.back_button);

        ((HotelActivity) getActivity()).setCurrentFragment(this);

        // Must come after all the findViewById calls above, since the handlers and resetSelection
        // use the view fields directly.
        setupListeners();
        return view;
    }

    private void setupListeners() {
        // The bundle is built here, before any tile is touched, from whatever the light, room and
        // flag fields hold at this moment.
        selectionArgs = new Bundle();
        selectionArgs.putParcelable("lmf_light", lmfLight);
        selectionArgs.putParcelable("profile_light", profileLight);
        selectionArgs.putParcelable("selected_room", profileRoom);
        selectionArgs.putBoolean("prof_comm", profComm);
        selectionArgs.putBoolean("ADD_LIGHTS_FRAGMENT", addLightsFragment);

        // Every tile handler follows the same steps: dim the previous icon, raise this one to full
        // opacity, and record the tile and icon. The handler does not check the event action and
        // returns true, so it consumes every down, move and up event inside the tile, and each one
        // repeats the same selection.
        tableFixture.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resetSelection();
                tableButton.setAlpha(255);
                selectedButton = tableButton;
                selectedFixture = tableFixture;
                // Consuming the event means the tile's parent does not get this touch.
                return true;
            }
        });
        pendantFixture.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resetSelection();
                pendantButton.setAlpha(255);
                selectedButton = pendantButton;
                selectedFixture = pendantFixture;
                return true;
            }
        });
        downlightFixture.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resetSelection();
                downlightButton.setAlpha(255);
                selectedButton = downlightButton;
                selectedFixture = downlightFixture;
                return true;
            }
        });
        floorFixture.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resetSelection();
                floorButton.setAlpha(255);
                selectedButton = floorButton;
                selectedFixture = floorFixture;
                return true;
            }
        });
        wallsconceFixture.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resetSelection();
                wallsconceButton.setAlpha(255);
                selectedButton = wallsconceButton;
                selectedFixture = wallsconceFixture;
                return true;
            }
        });
        linearstripFixture.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resetSelection();
                linearstripButton.setAlpha(255);
                selectedButton = linearstripButton;
                selectedFixture = linearstripFixture;
                return true;
            }
        });
        uplightFixture.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resetSelection();
                uplightButton.setAlpha(255);
                selectedButton = uplightButton;
                selectedFixture = uplightFixture;
                return true;
            }
        });
        steplightFixture.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resetSelection();
                steplightButton.setAlpha(255);
                selectedButton = steplightButton;
                selectedFixture = steplightFixture;
                return true;
            }
        });
        otherFixture.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resetSelection();
                otherButton.setAlpha(255);
                selectedButton = otherButton;
                selectedFixture = otherFixture;
                return true;
            }
        });

        // Right swipes on the container do nothing. Left swipes and raw touches keep
        // SwipeTouchListener's own behaviour.
        container.setOnTouchListener(new SwipeTouchListener(getActivity().getApplicationContext()) {
            @Override
            public void onSwipeRight() {

            }

            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return super.onTouch(v, event);
            }
        });

        // Next never navigates directly; openSelectedFixture checks that a tile was chosen first.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSelectedFixture();
            }
        });

        // The back control routes through openNextScreen, so its destination follows
        // addLightsFragment.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNextScreen();
            }
        });
    }

    private void openSelectedFixture() {
        // With no tile touched yet, a toast is shown and there is no navigation.
        if (selectedFixture == null) {
            Toast.makeText(getActivity(), "Please select a fixture type!", Toast.LENGTH_SHORT).show();
        } else {
            // Table, pendant and floor open ThreeIlluminationsFragment; downlight, uplight and
            // steplight open IlluminationFragment. Wall sconce opens FourGridIlluminationFragment
            // and linear strip opens FourLinearIlluminationFragment. Each of these stores its
            // lowercase type name under illumination_type, overwriting the value from any earlier
            // choice.
            if (selectedFixture == tableFixture) {
                selectionArgs.putString("illumination_type", "table");
                ThreeIlluminationsFragment fragment = new ThreeIlluminationsFragment();
                fragment.setArguments(selectionArgs);
                ((HotelActivity) getActivity()).showFragment(fragment);
            } else if (selectedFixture == pendantFixture) {
                selectionArgs.putString("illumination_type", "pendant");
                ThreeIlluminationsFragment fragment = new ThreeIlluminationsFragment();
                fragment.setArguments(selectionArgs);
                ((HotelActivity) getActivity()).showFragment(fragment);
            } else if (selectedFixture == downlightFixture) {
                selectionArgs.putString("illumination_type", "downlight");
                IlluminationFragment fragment = new IlluminationFragment();
                fragment.setArguments(selectionArgs);
                ((HotelActivity) getActivity()).showFragment(fragment);
            } else if (selectedFixture == floorFixture) {
                selectionArgs.putString("illumination_type", "floor");
                ThreeIlluminationsFragment fragment = new ThreeIlluminationsFragment();
                fragment.setArguments(selectionArgs);
                ((HotelActivity) getActivity()).showFragment(fragment);
            } else if (selectedFixture == wallsconceFixture) {
                selectionArgs.putString("illumination_type", "wallsconce");
                FourGridIlluminationFragment fragment = new FourGridIlluminationFragment();
                fragment.setArguments(selectionArgs);
                ((HotelActivity) getActivity()).showFragment(fragment);
            } else if (selectedFixture == linearstripFixture) {
                selectionArgs.putString("illumination_type", "linearstrip");
                FourLinearIlluminationFragment fragment = new FourLinearIlluminationFragment();
                fragment.setArguments(selectionArgs);
                ((HotelActivity) getActivity()).showFragment(fragment);
            } else if (selectedFixture == uplightFixture) {
                selectionArgs.putString("illumination_type", "uplight");
                IlluminationFragment fragment = new IlluminationFragment();
                fragment.setArguments(selectionArgs);
                ((HotelActivity) getActivity()).showFragment(fragment);
            } else if (selectedFixture == steplightFixture) {
                selectionArgs.putString("illumination_type", "steplight");
                IlluminationFragment fragment = new IlluminationFragment();
                fragment.setArguments(selectionArgs);
                ((HotelActivity) getActivity()).showFragment(fragment);
            } else if (selectedFixture == otherFixture) {
                // The other type is stored under fixture_type instead of illumination_type.
                // Because the bundle is shared, an illumination_type written by an earlier choice
                // stays in it.
                selectionArgs.putString("fixture_type", "other");
                OtherIlluminationsFragment fragment = new OtherIlluminationsFragment();
                fragment.setArguments(selectionArgs);
                ((HotelActivity) getActivity()).showFragment(fragment);
            }
        }
    }

    private void resetSelection() {
        // Only the previously selected icon is dimmed, so the first touch skips this. An exception
        // while setting alpha is logged through Log2 and the new selection still goes ahead.
        if (selectedButton != null) {
            try {
                selectedButton.setAlpha(80);
            } catch (Exception e) {
                Log2.error(e.toString());
            }
        }
        // This runs on every tile touch, so the Next label takes the white_text colour as soon as
        // any fixture is chosen.
        nextButton.setTextColor(getResources().getColor(R.color.white_text));
    }


    private void openBridgesScreen() {
        // Returns early when the fragment is no longer attached, because every later step reaches
        // the commissioning model and the navigation through the activity.
        if (getActivity() == null) return;

        ((HotelActivity) getActivity()).getCommissioningModel().setApplyToAll(false);
        ((HotelActivity) getActivity()).getCommissioningModel().setSettings(new LightDetails());
        // The apply-to-all request and the light details are cleared before
        // the bulb screen replaces this one, rather than being stacked over it.
        BulbCommissioningFragment bCF = new BulbCommissioningFragment();
        // Both back destinations are opened with showBackFragment, while the forward moves from
        // this screen use showFragment.
        Bundle args = new Bundle();
        args.putBoolean("from_bridges_screen", false);
        bCF.setArguments(args);
        ((HotelActivity) getActivity()).showBackFragment(bCF);
    }
}
