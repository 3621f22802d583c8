/*
 * Shows a string array as simple rows, inflating the layout given at construction for each row and
 * placing the text in its item view; it also exposes the array and a lookup from text back to its
 * position.
 */
package jalvevan.teltabex.com.lumifihotel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teltabex.hospitality.R;

public class LabelListAdapter extends ArrayAdapter<String> {
    int layoutRes;
    private LayoutInflater inflater=null;
    private String[] items;

    static class ViewHolder {
        TextView itemText;
    }

    public LabelListAdapter(Context context, int tvResId, String[] items) {
        super(context, tvResId, items);
        this.layoutRes = tvResId;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so each call inflates a new row with no parent; the item view
        // gets items[position].
        View inflated = inflater.inflate(this.layoutRes, null);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.itemText = (TextView) inflated.findViewById(R.id.item);
        String item = (String) items[position];
        viewHolder.itemText.setText(item.toString());
        return inflated;
    }

    public String[] getItems(){
        return items;
    }

    /**
     * Returns the first index whose entry equals item, skipping null entries; when nothing matches
     * it returns 0, the same value as a match at the first slot.
     */
    public int indexOfItem(String item){

        int out = 0;
        for(int i = 0; i < items.length; i++){
            if(items[i] != null && items[i].equals(item)){
                out = i;
                break;
            }
        }

        return out;
    }
}
