/*
 * Shows a grid of nine fixture types and, when one is tapped, opens an illumination screen chosen
 * for that type. onCreate reads two boolean flags from the arguments. onCreateView inflates the
 * layout, sizes the action bar, title, buttons and labels as fractions of the screen size held by
 * HotelActivity, registers the fragment with the activity and then binds the listeners. Each tile
 * listener writes the type into one shared Bundle that also carries the light, profile light, room
 * and both flags, and hands it to a new fragment shown through HotelActivity.showFragment.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.lighting;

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
import jalvevan.teltabex.com.lumifihotel.fragments.ScreenContract;
import jalvevan.teltabex.com.lumifihotel.fragments.illumination.FourGridIlluminationsFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.illumination.FourLinearIlluminationsFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.illumination.OtherIlluminationsFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.illumination.ThreeIlluminationsFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.illumination.TwoIlluminationsFragment;
import jalvevan.teltabex.com.lumifihotel.tools.SwipeTouchListener;

public class FixtureTypeFragment extends Fragment implements ScreenContract {

    private RelativeLayout actionBar;
    LinearLayout container;
    LinearLayout editFixtureTitle;
    LinearLayout titleWrapper;
    TextView editTitle;

    /**
     * Passed on under "ADD_LIGHTS_FRAGMENT" to whichever illumination screen is opened; it stays
     * false unless the arguments set it.
     */
    boolean addLightsFragment = false;
    /**
     * Passed on under "prof_comm", the same key it is read from in onCreate.
     */
    boolean isCommission = false;

    /**
     * These tiles are the touch targets; the ImageViews below are only resized and get no
     * listeners.
     */
    RelativeLayout tableFixture;
    RelativeLayout pendantFixture;
    RelativeLayout downlightFixture;
    RelativeLayout floorFixture;
    RelativeLayout wallsconceFixture;
    RelativeLayout linearStripFixture;
    RelativeLayout uplightFixture;
    RelativeLayout steplightFixture;
    RelativeLayout otherFixture;

    ImageView tableButton;
    ImageView pendantButton;
    ImageView downlightButton;
    ImageView floorButton;
    ImageView wallsconceButton;
    ImageView linearStripButton;
    ImageView uplightButton;
    ImageView steplightButton;
    ImageView otherButton;

    TextView tableTextView;
    TextView pendantTextView;
    TextView downlightTextView;
    TextView floorTextView;
    TextView wallsconceTextView;
    TextView linearStripTextView;
    TextView uplightTextView;
    TextView steplightTextView;
    TextView otherTextView;

    /**
     * These three go into the shared Bundle with the values they hold when bindClickListeners
     * runs.
     */
    LmfLight lmfLight;
    ProfileLight profileLight;
    ProfileRoom profileRoom;

    /**
     * Fragment needs a public no-argument constructor so the system can re-create it, so all input
     * comes through getArguments.
     */
    public FixtureTypeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // With no arguments both flags keep their false defaults.
        if (getArguments() != null) {
            isCommission = getArguments().getBoolean("prof_comm", false);
            addLightsFragment = getArguments().getBoolean("ADD_LIGHTS_FRAGMENT", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fixture_type_fragment_commission, container, false);
        //action bar
        actionBar = (RelativeLayout) rootView.findViewById(R.id.actionbar);
        // The height is a fixed fraction of the screen height: for 1920 px, 0.0775 * 1920 = 148.8,
        // which the cast truncates to 148 px.
        int actionBarHeight = (int) (0.0775F * HotelActivity.screenHeight);
        actionBar.getLayoutParams().height = actionBarHeight;
        actionBar.requestLayout();
        editFixtureTitle = (LinearLayout) rootView.findViewById(R.id.edit_fixture_title);
        titleWrapper = (LinearLayout) rootView.findViewById(R.id.titlewrapper);
        // For a 1920 px screen height, the title height is 209 (209.472 truncated) and the title
        // text size is 118 (118.272 truncated).
        int titleHeight = (int) (HotelActivity.screenHeight * 10.91 / 100);
        int titleTextSize = (int) (HotelActivity.screenHeight * 6.16 / 100);
        RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams)
                titleWrapper.getLayoutParams();
        l.height = titleHeight;
        titleWrapper.setLayoutParams(l);
        editTitle = (TextView) rootView.findViewById(R.id.edit_title);
        editTitle.setHeight(titleHeight);
        // COMPLEX_UNIT_PX sets the size in raw pixels, so the text scales with the screen height
        // computed above rather than with display density.
        editTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);

        //container
        this.container = (LinearLayout) rootView.findViewById(R.id.container);

        //fixture controls
        tableFixture = (RelativeLayout) rootView.findViewById(R.id.table_fixture);
        pendantFixture = (RelativeLayout) rootView.findViewById(R.id.pendant_fixture);
        downlightFixture = (RelativeLayout) rootView.findViewById(R.id.downlight_fixture);
        floorFixture = (RelativeLayout) rootView.findViewById(R.id.floor_fixture);
        wallsconceFixture = (RelativeLayout) rootView.findViewById(R.id.wallsconce_fixture);
        linearStripFixture = (RelativeLayout) rootView.findViewById(R.id.linearstrip_fixture);
        uplightFixture = (RelativeLayout) rootView.findViewById(R.id.uplight_fixture);
        steplightFixture = (RelativeLayout) rootView.findViewById(R.id.steplight_fixture);
        otherFixture = (RelativeLayout) rootView.findViewById(R.id.other_fixture);

        //button dimensions and paddings
        int diameter = (HotelActivity.screenWidth * 24) / 100;
        int largeGap = (int) ((HotelActivity.screenWidth * 6.25) / 100);
        int smallGap = (int) ((HotelActivity.screenWidth * 3.9) / 100);
        int yVertGap = (int) ((HotelActivity.screenWidth * 3.75) / 100);

        tableButton = (ImageView) rootView.findViewById(R.id.table_button);
        pendantButton = (ImageView) rootView.findViewById(R.id.pendant_button);
        downlightButton = (ImageView) rootView.findViewById(R.id.downlight_button);
        floorButton = (ImageView) rootView.findViewById(R.id.floor_button);
        wallsconceButton = (ImageView) rootView.findViewById(R.id.wallsconce_button);
        linearStripButton = (ImageView) rootView.findViewById(R.id.linearstrip_button);
        uplightButton = (ImageView) rootView.findViewById(R.id.uplight_button);
        steplightButton = (ImageView) rootView.findViewById(R.id.steplight_button);
        otherButton = (ImageView) rootView.findViewById(R.id.other_button);
        RelativeLayout.LayoutParams centerTableParams = (RelativeLayout.LayoutParams)
                pendantButton.getLayoutParams();
        // The middle column gets smallGap on both sides. With the 1080 px numbers, one row takes
        // 67+259+42 + 42+259+42 + 42+259+67 = 1079 px.
        centerTableParams.setMargins(smallGap, yVertGap, smallGap, 0);
        centerTableParams.width = diameter;
        centerTableParams.height = diameter;
        RelativeLayout.LayoutParams columnTableParams = (RelativeLayout.LayoutParams)
                tableButton.getLayoutParams();
        // largeGap on the left and smallGap on the right insets the table, floor and uplight
        // column from the outer edge.
        columnTableParams.setMargins(largeGap, yVertGap, smallGap, 0);
        columnTableParams.width = diameter;
        columnTableParams.height = diameter;
        RelativeLayout.LayoutParams width = (RelativeLayout.LayoutParams)
                downlightButton.getLayoutParams();
        // This is the mirror of columnTableParams, with largeGap on the right, used for the
        // downlight, linear strip and other column.
        width.setMargins(smallGap, yVertGap, largeGap, 0);
        width.width = diameter;
        width.height = diameter;
        // Each LayoutParams object is shared by three buttons. Changing the margins or size of one
        // later changes the whole column.
        tableButton.setLayoutParams(columnTableParams);
        floorButton.setLayoutParams(columnTableParams);
        uplightButton.setLayoutParams(columnTableParams);

        pendantButton.setLayoutParams(centerTableParams);
        wallsconceButton.setLayoutParams(centerTableParams);
        steplightButton.setLayoutParams(centerTableParams);

        downlightButton.setLayoutParams(width);
        linearStripButton.setLayoutParams(width);
        otherButton.setLayoutParams(width);

        //control text dimensions
        tableTextView = (TextView) rootView.findViewById(R.id.table_textView);
        pendantTextView = (TextView) rootView.findViewById(R.id.pendant_textView);
        downlightTextView = (TextView) rootView.findViewById(R.id.downlight_textView);
        floorTextView = (TextView) rootView.findViewById(R.id.floor_textView);
        wallsconceTextView = (TextView) rootView.findViewById(R.id.wallsconce_textView);
        linearStripTextView = (TextView) rootView.findViewById(R.id.linearstrip_textView);
        uplightTextView = (TextView) rootView.findViewById(R.id.uplight_textView);
        steplightTextView = (TextView) rootView.findViewById(R.id.steplight_textView);
        otherTextView = (TextView) rootView.findViewById(R.id.other_textView);

        // For a 1920 px screen height, each label is 70 px tall (70.848 truncated) with 46 px text
        // (46.08 truncated).
        int labelHeight = (int) (HotelActivity.screenHeight * 3.69 / 100);
        int labelTextSize = (int) (HotelActivity.screenHeight * 2.4 / 100);

        tableTextView.setHeight(labelHeight);
        tableTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
        pendantTextView.setHeight(labelHeight);
        pendantTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
        downlightTextView.setHeight(labelHeight);
        downlightTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
        wallsconceTextView.setHeight(labelHeight);
        wallsconceTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
        linearStripTextView.setHeight(labelHeight);
        linearStripTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
        uplightTextView.setHeight(labelHeight);
        uplightTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
        steplightTextView.setHeight(labelHeight);
        steplightTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
        floorTextView.setHeight(labelHeight);
        floorTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
        otherTextView.setHeight(labelHeight);
        otherTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);

        // init component logic
        ((HotelActivity) getActivity()).setCurrentFragment(this);

        // Must run after every tile and the container have been found above, because it attaches
        // listeners to them.
        bindClickListeners();
        return rootView;
    }

    /**
     * Attaches tap handling to the nine tiles and swipe handling to the container. The Bundle
     * built here is the one every tile handler passes on.
     */
    private void bindClickListeners() {
        // The same Bundle object goes to every fragment created here. Each tap rewrites only
        // "illumination_type" before setArguments.
        final Bundle args = new Bundle();
        args.putParcelable("lmf_light", lmfLight);
        args.putParcelable("profile_light", profileLight);
        args.putParcelable("selected_room", profileRoom);
        args.putBoolean("prof_comm", isCommission);
        args.putBoolean("ADD_LIGHTS_FRAGMENT", addLightsFragment);

        // Returning true for every event keeps this tile as the target of the gesture, so it
        // receives ACTION_UP. Returning false on ACTION_DOWN would stop the later events from
        // arriving. The screen opens only on ACTION_UP, so one tap opens it once.
        tableFixture.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getActionMasked() != MotionEvent.ACTION_UP) {
                    return true;
                }
                // Table, like pendant and floor, opens the three-option illumination screen.
                args.putString("illumination_type", "table");
                ThreeIlluminationsFragment illuminationsFragment =
                        new ThreeIlluminationsFragment();
                illuminationsFragment.setArguments(args);
                ((HotelActivity) getActivity()).showFragment(illuminationsFragment);
                return true;
            }
        });
        pendantFixture.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getActionMasked() != MotionEvent.ACTION_UP) {
                    return true;
                }
                args.putString("illumination_type", "pendant");
                ThreeIlluminationsFragment illuminationsFragment =
                        new ThreeIlluminationsFragment();
                illuminationsFragment.setArguments(args);
                ((HotelActivity) getActivity()).showFragment(illuminationsFragment);
                return true;
            }
        });

        downlightFixture.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getActionMasked() != MotionEvent.ACTION_UP) {
                    return true;
                }
                // Downlight, like uplight and steplight, opens the two-option illumination screen.
                args.putString("illumination_type", "downlight");
                TwoIlluminationsFragment illuminationsFragment =
                        new TwoIlluminationsFragment();
                illuminationsFragment.setArguments(args);
                ((HotelActivity) getActivity()).showFragment(illuminationsFragment);
                return true;
            }
        });
        floorFixture.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getActionMasked() != MotionEvent.ACTION_UP) {
                    return true;
                }
                args.putString("illumination_type", "floor");
                ThreeIlluminationsFragment illuminationsFragment =
                        new ThreeIlluminationsFragment();
                illuminationsFragment.setArguments(args);
                ((HotelActivity) getActivity()).showFragment(illuminationsFragment);
                return true;
            }
        });
        wallsconceFixture.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getActionMasked() != MotionEvent.ACTION_UP) {
                    return true;
                }
                // Wall sconce is the only type that opens the four-option grid screen.
                args.putString("illumination_type", "wallsconce");
                FourGridIlluminationsFragment illuminationsFragment =
                        new FourGridIlluminationsFragment();
                illuminationsFragment.setArguments(args);
                ((HotelActivity) getActivity()).showFragment(illuminationsFragment);
                return true;
            }
        });
        linearStripFixture.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getActionMasked() != MotionEvent.ACTION_UP) {
                    return true;
                }
                // Linear strip is the only type that opens the four-option linear screen.
                args.putString("illumination_type", "linearstrip");
                FourLinearIlluminationsFragment illuminationsFragment =
                        new FourLinearIlluminationsFragment();
                illuminationsFragment.setArguments(args);
                ((HotelActivity) getActivity()).showFragment(illuminationsFragment);
                return true;
            }
        });
        uplightFixture.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getActionMasked() != MotionEvent.ACTION_UP) {
                    return true;
                }
                args.putString("illumination_type", "uplight");
                TwoIlluminationsFragment illuminationsFragment =
                        new TwoIlluminationsFragment();
                illuminationsFragment.setArguments(args);
                ((HotelActivity) getActivity()).showFragment(illuminationsFragment);
                return true;
            }
        });
        steplightFixture.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getActionMasked() != MotionEvent.ACTION_UP) {
                    return true;
                }
                args.putString("illumination_type", "steplight");
                TwoIlluminationsFragment illuminationsFragment =
                        new TwoIlluminationsFragment();
                illuminationsFragment.setArguments(args);
                ((HotelActivity) getActivity()).showFragment(illuminationsFragment);
                return true;
            }
        });
        otherFixture.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getActionMasked() != MotionEvent.ACTION_UP) {
                    return true;
                }
                // Any type not covered by the eight tiles above goes through the "other" screen.
                args.putString("illumination_type", "other");
                OtherIlluminationsFragment illuminationsFragment = new OtherIlluminationsFragment();
                illuminationsFragment.setArguments(args);
                ((HotelActivity) getActivity()).showFragment(illuminationsFragment);
                return true;
            }
        });

        // Right swipes on the container are swallowed here. Left swipes and raw touches are left
        // to SwipeTouchListener's own handling.
        container.setOnTouchListener(new SwipeTouchListener(getActivity().getApplicationContext()) {
            @Override
            public void onSwipeRight() {
            }

            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return super.onTouch(view, event);
            }

        });
    }

    @Override
    public String getFragmentTag() {
        // This fixed tag is returned to ScreenContract callers.
        return "FixtureTypesFragment";
    }

    @Override
    public boolean isNavigationVisible() {
        // Both this method and isFullScreen report false for this screen.
        return false;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    /**
     * There is no next screen here; leaving this screen happens only through a tile tap.
     */
    @Override
    public void openNextScreen() {
    }

}
