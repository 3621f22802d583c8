/*
 * Shows nine fixture-type tiles for one light and sends a tap on any tile to an illumination
 * picker fragment, passing the light and room along. onCreateView reads three Parcelables from the
 * fragment arguments and sizes the action bar, titles, buttons and labels as fractions of
 * HotelActivity.screenWidth and screenHeight. It then registers the fragment with HotelActivity
 * and calls setupClickListeners, which packs those Parcelables into one Bundle shared by every
 * tile handler. A right swipe on the container, or a call to openNextScreen, goes back to
 * ControlLightFragment for the same light. All navigation in this file goes through
 * HotelActivity.showFragment or showBackFragment.
 */
package jalvevan.teltabex.com.lumifihotel.fragments;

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

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.model.lmf.LmfLight;
import com.evtetia.lib.ProfileLight;
import com.evtetia.lib.ProfileRoom;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.fragments.illumination.FourGridIlluminationsFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.illumination.FourLinearIlluminationsFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.illumination.OtherIlluminationsFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.illumination.ThreeIlluminationsFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.illumination.TwoIlluminationsFragment;
import jalvevan.teltabex.com.lumifihotel.tools.SwipeTouchListener;

/**
 * Implements ScreenContract so HotelActivity can ask for the next screen, the full-screen and
 * navigation-bar flags (both false here) and a tag string.
 */
public class FixtureTypesFragment extends Fragment implements ScreenContract {
    private RelativeLayout actionBar;

    LinearLayout container;

    LinearLayout fixtureTitleLayout;

    LinearLayout titleWrapper;

    TextView titleView;

    TextView subtitleView;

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

    TextView tableLabel;

    TextView pendantLabel;

    TextView downlightLabel;

    TextView floorLabel;

    TextView wallsconceLabel;

    TextView linearstripLabel;

    TextView uplightLabel;

    TextView steplightLabel;

    TextView otherLabel;


    /**
     * All three are set from the fragment arguments in onCreateView. lmfLight is only forwarded to
     * the illumination pickers, while profileLight and selectedRoom also build the
     * ControlLightFragment bundle.
     */
    LmfLight lmfLight;
    ProfileLight profileLight;
    ProfileRoom selectedRoom;


    @Override
    public void openNextScreen() {
        // Reads profileLight, so it only works after onCreateView has filled the field. light_id
        // joins the identifier and bridge MAC with '@': for example, identifier 7 and MAC AA:BB
        // give "7@AA:BB".
        Bundle bundle = new Bundle();
        bundle.putString("light_id", profileLight.identifier + "@" + profileLight.getBridgeMac());
        bundle.putInt("fixture_type", profileLight.fixtureType);
        // Here illumination_type is an int taken from the light, whereas the picker bundles in
        // setupClickListeners put a String under the same key.
        bundle.putInt("illumination_type", profileLight.illuminationType);
        bundle.putParcelable("profile_light", profileLight);
        bundle.putParcelable("selected_room", selectedRoom);

        // Builds the same bundle as onSwipeRight, so both paths open ControlLightFragment with
        // identical arguments.
        ControlLightFragment fragment = new ControlLightFragment();
        fragment.setArguments(bundle);

        ((HotelActivity) getActivity()).showBackFragment(fragment);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing container with attachToRoot false lets the root's layout attributes resolve
        // against the parent without adding the view; the fragment manager attaches it.
        View view = inflater.inflate(R.layout.fixture_type_fragment, container, false);

        actionBar = (RelativeLayout) view.findViewById(R.id.actionbar);
        // The action bar is 7.75% of screen height, so 1920 px gives 148 after int truncation.
        // requestLayout is needed because changing the params object in place does not trigger a
        // new layout by itself.
        actionBar.getLayoutParams().height = (int) (0.0775F * HotelActivity.screenHeight);
        actionBar.requestLayout();

        this.container = (LinearLayout) view.findViewById(R.id.container);
        fixtureTitleLayout = (LinearLayout) view.findViewById(R.id.edit_fixture_title);
        titleWrapper = (LinearLayout) view.findViewById(R.id.titlewrapper);


        int height;
        int textViewHeight;
        int valueTextSize;
        int titleTextSize;
        int subTitleWidth;
        int subTitleHeight;
        int subTitleTextSize;


        // With a 1920 px screen height, the title row is 209 px tall and the title text is 118 px;
        // the casts truncate rather than round.
        height = (int) (HotelActivity.screenHeight * 10.91 / 100);
        titleTextSize = (int) (HotelActivity.screenHeight * 6.16 / 100);

        // With a 1080 px width and 1920 px height, the subtitle is 945 px wide and 206 px tall,
        // with 67 px text.
        subTitleWidth = (int) (HotelActivity.screenWidth * 87.5 / 100);
        subTitleHeight = (int) (HotelActivity.screenHeight * 10.73 / 100);
        subTitleTextSize = (int) (HotelActivity.screenHeight * 3.52 / 100);

        // The cast requires titleWrapper's parent in the layout to be a RelativeLayout; otherwise
        // it throws ClassCastException.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleWrapper.getLayoutParams();
        params.height = height;
        titleWrapper.setLayoutParams(params);

        titleView = (TextView) view.findViewById(R.id.edit_title);
        titleView.setHeight(height);
        // COMPLEX_UNIT_PX makes the size raw pixels, so it follows screen height and is not scaled
        // by density or the user's font scale.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);

        subtitleView = (TextView) view.findViewById(R.id.edit_subtitle);
        subtitleView.setHeight(subTitleHeight);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subTitleTextSize);
        subtitleView.setWidth(subTitleWidth);


        // The fragment must be created with an arguments Bundle, or getArguments returns null and
        // this line throws. A missing key leaves its field null, and openNextScreen and the swipe
        // handler then fail when they read profileLight.
        lmfLight = getArguments().getParcelable("lmf_light");
        profileLight = getArguments().getParcelable("profile_light");
        selectedRoom = getArguments().getParcelable("selected_room");


        tableFixture = (RelativeLayout) view.findViewById(R.id.table_fixture);
        pendantFixture = (RelativeLayout) view.findViewById(R.id.pendant_fixture);
        downlightFixture = (RelativeLayout) view.findViewById(R.id.downlight_fixture);
        floorFixture = (RelativeLayout) view.findViewById(R.id.floor_fixture);
        wallsconceFixture = (RelativeLayout) view.findViewById(R.id.wallsconce_fixture);
        linearstripFixture = (RelativeLayout) view.findViewById(R.id.linearstrip_fixture);
        uplightFixture = (RelativeLayout) view.findViewById(R.id.uplight_fixture);
        steplightFixture = (RelativeLayout) view.findViewById(R.id.steplight_fixture);
        otherFixture = (RelativeLayout) view.findViewById(R.id.other_fixture);


        // For a 1080 px width: button 259, outer margin 67, inner margin 42, top margin 40. One
        // row then spans 67+259+42 + 42+259+42 + 42+259+67 = 1079 px, just under the screen width.
        int buttonSize = HotelActivity.screenWidth * 24 / 100;
        int buttonMarginOuter = (int) (HotelActivity.screenWidth * 6.25 / 100);
        // Each side gets half of 7.8%, so two adjacent buttons are separated by 7.8% of the width.
        int buttonMarginLeftRight = (int) (HotelActivity.screenWidth * (7.8 / 2) / 100);
        int buttonMarginTop = (int) (HotelActivity.screenWidth * 3.75 / 100);


        tableButton = (ImageView) view.findViewById(R.id.table_button);
        pendantButton = (ImageView) view.findViewById(R.id.pendant_button);
        downlightButton = (ImageView) view.findViewById(R.id.downlight_button);
        floorButton = (ImageView) view.findViewById(R.id.floor_button);
        wallsconceButton = (ImageView) view.findViewById(R.id.wallsconce_button);
        linearstripButton = (ImageView) view.findViewById(R.id.linearstrip_button);
        uplightButton = (ImageView) view.findViewById(R.id.uplight_button);
        steplightButton = (ImageView) view.findViewById(R.id.steplight_button);
        otherButton = (ImageView) view.findViewById(R.id.other_button);

        // middle column
        RelativeLayout.LayoutParams middleParams = (RelativeLayout.LayoutParams) pendantButton.getLayoutParams();
        // The middle column has the inner margin on both sides and no bottom margin.
        middleParams.setMargins(buttonMarginLeftRight, buttonMarginTop, buttonMarginLeftRight, 0);
        middleParams.width = buttonSize;
        middleParams.height = buttonSize;

        // left column
        RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) tableButton.getLayoutParams();
        // The left column takes the outer margin on its left edge, and the right column below
        // mirrors it, so the grid is symmetric.
        leftParams.setMargins(buttonMarginOuter, buttonMarginTop, buttonMarginLeftRight, 0);
        leftParams.width = buttonSize;
        leftParams.height = buttonSize;

        // right column
        RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) downlightButton.getLayoutParams();
        rightParams.setMargins(buttonMarginLeftRight, buttonMarginTop, buttonMarginOuter, 0);
        rightParams.width = buttonSize;
        rightParams.height = buttonSize;

        // Each column's three buttons get the same LayoutParams object, read from one button in
        // that column. Any RelativeLayout rules that button had in XML therefore apply to all
        // three, and editing one object later moves the whole column.
        tableButton.setLayoutParams(leftParams);
        floorButton.setLayoutParams(leftParams);
        uplightButton.setLayoutParams(leftParams);

        pendantButton.setLayoutParams(middleParams);
        wallsconceButton.setLayoutParams(middleParams);
        steplightButton.setLayoutParams(middleParams);

        downlightButton.setLayoutParams(rightParams);
        linearstripButton.setLayoutParams(rightParams);
        otherButton.setLayoutParams(rightParams);

        tableLabel = (TextView) view.findViewById(R.id.table_textView);
        pendantLabel = (TextView) view.findViewById(R.id.pendant_textView);
        downlightLabel = (TextView) view.findViewById(R.id.downlight_textView);
        floorLabel = (TextView) view.findViewById(R.id.floor_textView);
        wallsconceLabel = (TextView) view.findViewById(R.id.wallsconce_textView);
        linearstripLabel = (TextView) view.findViewById(R.id.linearstrip_textView);
        uplightLabel = (TextView) view.findViewById(R.id.uplight_textView);
        steplightLabel = (TextView) view.findViewById(R.id.steplight_textView);
        otherLabel = (TextView) view.findViewById(R.id.other_textView);

        // With 1920 px height, every label gets 46 px text in a 70 px tall view; the same pair is
        // applied to all nine labels.
        valueTextSize = (int) (HotelActivity.screenHeight * 2.4 / 100);
        textViewHeight = (int) (HotelActivity.screenHeight * 3.69 / 100);

        tableLabel.setHeight(textViewHeight);
        tableLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);

        pendantLabel.setHeight(textViewHeight);
        pendantLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);

        downlightLabel.setHeight(textViewHeight);
        downlightLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);

        wallsconceLabel.setHeight(textViewHeight);
        wallsconceLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);

        linearstripLabel.setHeight(textViewHeight);
        linearstripLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);

        uplightLabel.setHeight(textViewHeight);
        uplightLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);

        steplightLabel.setHeight(textViewHeight);
        steplightLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);

        floorLabel.setHeight(textViewHeight);
        floorLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);

        otherLabel.setHeight(textViewHeight);
        otherLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);


        ((HotelActivity) getActivity()).setCurrentFragment(this);
        // Must run after the arguments are read above, because setupClickListeners copies
        // lmfLight, profileLight and selectedRoom into its Bundle when it is called.
        setupClickListeners();

        return view;
    }

    private void setupClickListeners() {

        // One Bundle serves all nine handlers. Each handler overwrites illumination_type with its
        // own fixture string just before setArguments, so the bundle holds the type of the most
        // recently touched tile.
        final Bundle args = new Bundle();
        args.putParcelable("lmf_light", lmfLight);
        args.putParcelable("profile_light", profileLight);
        args.putParcelable("selected_room", selectedRoom);

        //table
        tableFixture.setOnTouchListener(new View.OnTouchListener() {
            // Navigation fires on ACTION_DOWN, as the finger lands, not on release. Returning true
            // for every event consumes the whole gesture, so touches that start on a tile do not
            // reach the container's swipe listener.
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return true;
                }

                // Table, pendant and floor open ThreeIlluminationsFragment; the other six types
                // each map to the picker fragment named in their handler.
                args.putString("illumination_type", "table");

                ThreeIlluminationsFragment fragment = new ThreeIlluminationsFragment();
                fragment.setArguments(args);

                ((HotelActivity) getActivity()).showFragment(fragment);

                return true;
            }
        });

        //pendant
        pendantFixture.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return true;
                }
                args.putString("illumination_type", "pendant");

                ThreeIlluminationsFragment fragment = new ThreeIlluminationsFragment();
                fragment.setArguments(args);

                ((HotelActivity) getActivity()).showFragment(fragment);

                return true;
            }
        });

        //downlight
        downlightFixture.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return true;
                }
                args.putString("illumination_type", "downlight");

                // Downlight shares the two-option picker with uplight and steplight.
                TwoIlluminationsFragment fragment = new TwoIlluminationsFragment();
                fragment.setArguments(args);

                ((HotelActivity) getActivity()).showFragment(fragment);

                return true;
            }
        });


        //floor
        floorFixture.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return true;
                }
                args.putString("illumination_type", "floor");

                ThreeIlluminationsFragment fragment = new ThreeIlluminationsFragment();
                fragment.setArguments(args);

                ((HotelActivity) getActivity()).showFragment(fragment);

                return true;
            }
        });


        //wallsconce
        wallsconceFixture.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return true;
                }
                args.putString("illumination_type", "wallsconce");

                // Wallsconce is the only type that opens the grid variant of the four-option
                // picker.
                FourGridIlluminationsFragment fragment = new FourGridIlluminationsFragment();
                fragment.setArguments(args);

                ((HotelActivity) getActivity()).showFragment(fragment);

                return true;
            }
        });


        //linearstrip
        linearstripFixture.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return true;
                }
                args.putString("illumination_type", "linearstrip");

                // Linearstrip opens the linear variant of the four-option picker.
                FourLinearIlluminationsFragment fragment = new FourLinearIlluminationsFragment();
                fragment.setArguments(args);

                ((HotelActivity) getActivity()).showFragment(fragment);

                return true;
            }
        });


        //uplight
        uplightFixture.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return true;
                }
                args.putString("illumination_type", "uplight");

                TwoIlluminationsFragment fragment = new TwoIlluminationsFragment();
                fragment.setArguments(args);

                ((HotelActivity) getActivity()).showFragment(fragment);

                return true;
            }
        });


        //steplight
        steplightFixture.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return true;
                }
                args.putString("illumination_type", "steplight");

                TwoIlluminationsFragment fragment = new TwoIlluminationsFragment();
                fragment.setArguments(args);

                ((HotelActivity) getActivity()).showFragment(fragment);

                return true;
            }
        });


        //other
        otherFixture.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return true;
                }
                args.putString("illumination_type", "other");

                // The "other" tile has its own picker fragment rather than a counted variant.
                OtherIlluminationsFragment fragment = new OtherIlluminationsFragment();
                fragment.setArguments(args);

                ((HotelActivity) getActivity()).showFragment(fragment);

                return true;
            }
        });


        // Only a right swipe navigates; onSwipeLeft and onTouch delegate straight to
        // SwipeTouchListener. Because the tiles consume their own touches, a swipe has to start on
        // container area outside the tiles.
        container.setOnTouchListener(new SwipeTouchListener(getActivity().getApplicationContext()) {

            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
            }


            @Override
            public void onSwipeRight() {
                super.onSwipeRight();

                // Built when the swipe happens, so it reads the current profileLight; the
                // arguments match openNextScreen.
                Bundle bundle = new Bundle();
                bundle.putString("light_id", profileLight.identifier + "@" + profileLight.getBridgeMac());
                bundle.putInt("fixture_type", profileLight.fixtureType);
                bundle.putInt("illumination_type", profileLight.illuminationType);
                bundle.putParcelable("profile_light", profileLight);
                bundle.putParcelable("selected_room", selectedRoom);

                ControlLightFragment fragment = new ControlLightFragment();
                fragment.setArguments(bundle);

                ((HotelActivity) getActivity()).showBackFragment(fragment);

            }


            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return super.onTouch(v, event);
            }

        });
    }

    /**
     * Both flags return false, so this screen is shown with neither full-screen mode nor the
     * navigation bar.
     */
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
        // Fixed tag returned to callers of ScreenContract for this screen.
        return "FixtureTypesFragment";
    }
}
