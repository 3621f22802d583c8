/*
 * Shows a fixed professional-advice page inside HotelActivity. onCreate registers the fragment
 * with the activity. onCreateView sizes the action bar from the activity's static screen height,
 * offsets the view by the static drawer offset, and fills five text views with hard-coded text,
 * some of it split into typeface spans. Touching the return button calls openNextScreen, which
 * picks the next fragment from the static profile username, but only when the SDK has an active
 * profile. onViewCreated closes the left drawer, and the ScreenContract getters report a page that
 * is not full screen and shows navigation.
 */
package jalvevan.teltabex.com.lumifihotel.fragments;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.tools.CustomTypefaceSpan;

/**
 * Class to display the Professional Advice Fragment.
 */
public class ProfessionalAdviceFragment extends Fragment implements ScreenContract {

    /**
     * These text views are looked up and filled in onCreateView; nothing else in this class reads
     * them afterwards.
     */
    TextView adviceTextOne, adviceTextTwo, adviceTextThree, emailPrompt, emailAddress;
    RelativeLayout actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registering as the current fragment needs the host to be a HotelActivity; any other
        // activity makes the cast throw ClassCastException.
        super.onCreate(savedInstanceState);
        ((HotelActivity) getActivity()).setCurrentFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_professional_advice, null);
        actionBar = (RelativeLayout) view.findViewById(R.id.actionbar);
        if(actionBar != null){
            // The action bar height is 7.75% of the static screen height, truncated by the int
            // cast. A 1920 px screen gives 148.8, so the bar is 148 px, and requestLayout applies
            // the new height.
            actionBar.getLayoutParams().height = (int) (0.0775F * HotelActivity.screenHeight);
            actionBar.requestLayout();
        }
        ImageView logoImage = (ImageView) view.findViewById(R.id.logo_image);
        if (HotelActivity.logoBitmap != null) {
            logoImage.setImageBitmap(HotelActivity.logoBitmap);
        }
        // The view starts shifted along the x axis by the activity's stored drawer offset rather
        // than at zero.
        view.setTranslationX(HotelActivity.drawerOffset);
        adviceTextOne = (TextView) view.findViewById(R.id.professional_advice_1);
        adviceTextTwo = (TextView) view.findViewById(R.id.professional_advice_2);
        adviceTextThree = (TextView) view.findViewById(R.id.professional_advice_3);
        emailPrompt = (TextView) view.findViewById(R.id.professional_advice_5);
        emailAddress = (TextView) view.findViewById(R.id.professional_advice_6);

        String adviceOne = "Contact Glowco to schedule a fee-based consultation with a professional lighting designer.";


        SpannableStringBuilder span = new SpannableStringBuilder(adviceOne);

        // Span ends come from prefix lengths. "Contact" is 7 characters, so indices 0 to 6 are
        // monospace and 7 to the end are sans serif. With EXCLUSIVE_INCLUSIVE, text inserted at a
        // span's end joins that span, while text inserted at its start does not.
        span.setSpan(new CustomTypefaceSpan("", Typeface.MONOSPACE), 0, "Contact".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        span.setSpan(new CustomTypefaceSpan("", Typeface.SANS_SERIF), "Contact".length(),
                adviceOne.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        adviceTextOne.setText(span);

        String adviceTwo = "Lighting is more than just functional, lighting is an experience. Glowco's award-winning designers will design your project tailored to your lighting needs";

        adviceTextTwo.setText(adviceTwo);
        adviceTextTwo.setTypeface(Typeface.SANS_SERIF);

        String adviceThree = "A range of professional services offered including light fixture selection and space specific system setup for interior and exterior lighting.";
        SpannableStringBuilder spanThree = new SpannableStringBuilder(adviceThree);

        spanThree.setSpan(new CustomTypefaceSpan("", Typeface.SANS_SERIF), 0, "A range of ".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // Prefix lengths 11 and 32 make only "professional services" (indices 11 to 31) monospace.
        // If the sentence is edited, these prefixes must still match its start or the spans land
        // on the wrong words.
        spanThree.setSpan(new CustomTypefaceSpan("", Typeface.MONOSPACE), "A range of ".length(), "A range of professional services".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spanThree.setSpan(new CustomTypefaceSpan("", Typeface.SANS_SERIF), "A range of professional services".length(), adviceThree.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        adviceTextThree.setText(spanThree);

        String emailPro = "Please email us at:";

        emailPrompt.setText(emailPro);
        emailPrompt.setTypeface(Typeface.SANS_SERIF);

        String email = "design@glowco.example";

        emailAddress.setText(email);
        emailAddress.setTypeface(Typeface.MONOSPACE);

        ImageView returnButton = (ImageView) view.findViewById(R.id.return_button);

        // The listener runs for each MotionEvent the button receives, and returning false leaves
        // the event unconsumed.
        returnButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                openNextScreen();
                return false;
            }
        });
        return view;
    }

    @Override
    public void openNextScreen() {
        // Without an active SDK profile this does nothing and the current screen stays.
        if (LmfSDK.getInstance().getActiveProfile() != null) {
            // profileUsername must not be null here. The match ignores case, so only this one hotel type
            // leads to cleaning mode.
            if (HotelActivity.profileUsername.equalsIgnoreCase("acehotel_housekeeping")) {
                CleaningModeFragment cleaningModeFragment = new CleaningModeFragment();
                ((HotelActivity) getActivity()).showFragment(cleaningModeFragment);
            }
            else {
                MoodSwitcherFragment moodSwitcherFragment = new MoodSwitcherFragment();
                ((HotelActivity) getActivity()).showFragment(moodSwitcherFragment);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Once the view exists, the left navigation drawer is closed so the page is shown with the
        // drawer shut.
        super.onViewCreated(view, savedInstanceState);
        ((HotelActivity) getActivity()).drawerLayout.closeDrawer(Gravity.LEFT);
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public boolean isNavigationVisible() {
        return true;
    }

    @Override
    public String getFragmentTag() {
        // This fixed tag identifies the screen through ScreenContract.
        return "FragmentProfessionalAdvice";
    }

}
