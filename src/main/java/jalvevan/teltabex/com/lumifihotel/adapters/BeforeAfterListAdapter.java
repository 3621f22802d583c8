/*
 * Builds the rows of a list for picking a before/after side and a minute offset for one of four
 * sunrise/sunset settings. The four group flags choose which of SunriseSunsetFragment's static
 * before/after pairs and selected-item references this list reads and writes. Position 0 is a
 * header with "before" and "after" labels; tapping one writes the enabled pairs and recolours the
 * header. Every other position shows one fixed minute label, highlighted when it matches the
 * fragment's stored selection. The adapter and the fragment share this state only through those
 * static fields, so whatever is set here is what the fragment later reads.
 */
package jalvevan.teltabex.com.lumifihotel.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teltabex.hospitality.R;

import jalvevan.teltabex.com.lumifihotel.fragments.SunriseSunsetFragment;

public class BeforeAfterListAdapter  extends ArrayAdapter<String> {

    private final Context context;
    private final String[] minuteOptions;

    /**
     * These hold the views of the most recently inflated header; the click listeners colour
     * through these fields, so each new header inflation retargets them.
     */
    private TextView beforeText;
    private TextView afterText;

    /**
     * The constructor overwrites all four initial values; any combination of flags can be enabled
     * at once.
     */
    boolean groupOneEnabled = false;
    boolean groupTwoEnabled = false;
    boolean groupThreeEnabled = true;
    boolean groupFourEnabled = true;


    public BeforeAfterListAdapter(Context context,String[] values, boolean groupOneEnabled,boolean  groupTwoEnabled,boolean  groupThreeEnabled,boolean  groupFourEnabled) {
        super(context, -1, values);
        this.context = context;
        // Row text comes from these fixed labels, not from the values passed to super, which only
        // set the row count; row n shows minuteOptions[n-1], so position 3 shows "30 MINUTES".
        minuteOptions = new String[] { "1 MINUTE","15 MINUTES", "30 MINUTES", "45 MINUTES", "60 MINUTES", "90 MINUTES","120 MINUTES"};
        this.groupOneEnabled = groupOneEnabled;
        this.groupTwoEnabled = groupTwoEnabled;
        this.groupThreeEnabled = groupThreeEnabled;
        this.groupFourEnabled = groupFourEnabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView;

        // convertView is never reused, so every call inflates a fresh header or item row.
        if(position == 0) {

            rowView = inflater.inflate(R.layout.list_header, parent, false);

            beforeText = (TextView) rowView.findViewById(R.id.before_textView);
            afterText = (TextView) rowView.findViewById(R.id.after_textView);


            // The checks run in group order and each enabled group overwrites the colours, so when
            // several groups are enabled the last enabled group's flag decides the header; white
            // marks the chosen side and the grey marks the other.
            if (groupOneEnabled) {
                if (!SunriseSunsetFragment.sunriseStartAfter) {
                    beforeText.setTextColor(Color.parseColor("#FFFFFF"));
                    afterText.setTextColor(Color.parseColor("#8a8282"));
                } else {
                    beforeText.setTextColor(Color.parseColor("#8a8282"));
                    afterText.setTextColor(Color.parseColor("#FFFFFF"));
                }
            }
            if (groupTwoEnabled) {
                if (!SunriseSunsetFragment.sunriseEndAfter) {
                    beforeText.setTextColor(Color.parseColor("#FFFFFF"));
                    afterText.setTextColor(Color.parseColor("#8a8282"));
                } else {
                    beforeText.setTextColor(Color.parseColor("#8a8282"));
                    afterText.setTextColor(Color.parseColor("#FFFFFF"));
                }
            }
            if (groupThreeEnabled) {
                if (!SunriseSunsetFragment.sunsetStartAfter) {
                    beforeText.setTextColor(Color.parseColor("#FFFFFF"));
                    afterText.setTextColor(Color.parseColor("#8a8282"));
                } else {
                    beforeText.setTextColor(Color.parseColor("#8a8282"));
                    afterText.setTextColor(Color.parseColor("#FFFFFF"));
                }
            }
            if (groupFourEnabled) {
                if (!SunriseSunsetFragment.sunsetEndAfter) {
                    beforeText.setTextColor(Color.parseColor("#FFFFFF"));
                    afterText.setTextColor(Color.parseColor("#8a8282"));
                } else {
                    beforeText.setTextColor(Color.parseColor("#8a8282"));
                    afterText.setTextColor(Color.parseColor("#FFFFFF"));
                }
            }
            // Tapping "before" sets before to true and after to false in each enabled group, so
            // each pair holds exactly one true side after any tap.
            beforeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (groupOneEnabled) {
                        SunriseSunsetFragment.sunriseStartBefore = true;
                        SunriseSunsetFragment.sunriseStartAfter = false;
                        beforeText.setTextColor(Color.parseColor("#FFFFFF"));
                        afterText.setTextColor(Color.parseColor("#8a8282"));
                    }
                    if (groupTwoEnabled) {
                        SunriseSunsetFragment.sunriseEndBefore = true;
                        SunriseSunsetFragment.sunriseEndAfter = false;
                        beforeText.setTextColor(Color.parseColor("#FFFFFF"));
                        afterText.setTextColor(Color.parseColor("#8a8282"));
                    }
                    if (groupThreeEnabled) {
                        SunriseSunsetFragment.sunsetStartBefore = true;
                        SunriseSunsetFragment.sunsetStartAfter = false;
                        beforeText.setTextColor(Color.parseColor("#FFFFFF"));
                        afterText.setTextColor(Color.parseColor("#8a8282"));
                    }
                    if (groupFourEnabled) {
                        SunriseSunsetFragment.sunsetEndBefore = true;
                        SunriseSunsetFragment.sunsetEndAfter = false;
                        beforeText.setTextColor(Color.parseColor("#FFFFFF"));
                        afterText.setTextColor(Color.parseColor("#8a8282"));
                    }
                }
            });
            // Mirror of the "before" listener: after becomes true and before false in each enabled
            // group.
            afterText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (groupOneEnabled) {
                        SunriseSunsetFragment.sunriseStartBefore = false;
                        SunriseSunsetFragment.sunriseStartAfter = true;
                        beforeText.setTextColor(Color.parseColor("#8a8282"));
                        afterText.setTextColor(Color.parseColor("#FFFFFF"));
                    }
                    if (groupTwoEnabled) {
                        SunriseSunsetFragment.sunriseEndBefore = false;
                        SunriseSunsetFragment.sunriseEndAfter = true;
                        beforeText.setTextColor(Color.parseColor("#8a8282"));
                        afterText.setTextColor(Color.parseColor("#FFFFFF"));
                    }
                    if (groupThreeEnabled) {
                        SunriseSunsetFragment.sunsetStartBefore = false;
                        SunriseSunsetFragment.sunsetStartAfter = true;
                        beforeText.setTextColor(Color.parseColor("#8a8282"));
                        afterText.setTextColor(Color.parseColor("#FFFFFF"));
                    }
                    if (groupFourEnabled) {
                        SunriseSunsetFragment.sunsetEndBefore = false;
                        SunriseSunsetFragment.sunsetEndAfter = true;
                        beforeText.setTextColor(Color.parseColor("#8a8282"));
                        afterText.setTextColor(Color.parseColor("#FFFFFF"));
                    }
                }
            });



        }else {
            // Item rows are offset by one because the header takes position 0.
            rowView = inflater.inflate(R.layout.list_item, parent, false);

            TextView textView = (TextView) rowView.findViewById(R.id.lblListItem);
            textView.setText(minuteOptions[position -1]);

            // A row whose text equals the stored selection's text, ignoring case, is drawn white
            // and replaces the stored reference, so the static field tracks the view now on screen
            // rather than an earlier discarded one. Rows that don't match keep the layout's
            // default colour, and a null selection leaves every row plain.
            if (groupOneEnabled && SunriseSunsetFragment.selectedSunriseStartItem != null && String.valueOf(textView.getText()).equalsIgnoreCase(String.valueOf(SunriseSunsetFragment.selectedSunriseStartItem.getText()))) {
                textView.setTextColor(Color.parseColor("#FFFFFF"));
                SunriseSunsetFragment.selectedSunriseStartItem = textView;
            }
            if (groupTwoEnabled && SunriseSunsetFragment.selectedSunriseEndItem != null && String.valueOf(textView.getText()).equalsIgnoreCase(String.valueOf(SunriseSunsetFragment.selectedSunriseEndItem.getText()))) {
                textView.setTextColor(Color.parseColor("#FFFFFF"));
                SunriseSunsetFragment.selectedSunriseEndItem = textView;
            }
            if (groupThreeEnabled && SunriseSunsetFragment.selectedSunsetStartItem != null &&  String.valueOf(textView.getText()).equalsIgnoreCase(String.valueOf(SunriseSunsetFragment.selectedSunsetStartItem.getText()))) {
                textView.setTextColor(Color.parseColor("#FFFFFF"));
                SunriseSunsetFragment.selectedSunsetStartItem = textView;
            }
            if (groupFourEnabled && SunriseSunsetFragment.selectedSunsetEndItem != null &&  String.valueOf(textView.getText()).equalsIgnoreCase(String.valueOf(SunriseSunsetFragment.selectedSunsetEndItem.getText()))) {
                textView.setTextColor(Color.parseColor("#FFFFFF"));
                SunriseSunsetFragment.selectedSunsetEndItem = textView;
            }


        }

        // Returned rows are always newly inflated and carry no tag.
        return rowView;
    }


}
