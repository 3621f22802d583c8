/*
 * Shows the fixed minute labels as plain list rows, inflating a fresh row for each position on
 * every call.
 */
package jalvevan.teltabex.com.lumifihotel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teltabex.hospitality.R;

public class MinuteOptionsAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final String[] minuteOptions;

    /**
     * The values array only sets the row count through ArrayAdapter.
     */
    public MinuteOptionsAdapter(Context context,String[] values) {
        super(context, -1, values);
        this.context = context;
        minuteOptions = new String[] { "1 MINUTE","15 MINUTES", "30 MINUTES", "45 MINUTES", "60 MINUTES", "90 MINUTES","120 MINUTES"};
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView;


        rowView = inflater.inflate(R.layout.list_item, parent, false);

        TextView textView = (TextView) rowView.findViewById(R.id.lblListItem);
        // Text always comes from the seven fixed labels by position, so position 0 shows "1
        // MINUTE" and position 6 shows "120 MINUTES".
        textView.setText(minuteOptions[position]);





        return rowView;
    }


}
