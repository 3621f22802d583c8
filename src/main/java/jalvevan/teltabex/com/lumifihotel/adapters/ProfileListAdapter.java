/*
 * Adapter that shows each RoomEntry's roomName as one text row and keeps a selected position that
 * getSelectedItem reads.
 */
package jalvevan.teltabex.com.lumifihotel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltabex.hospitality.R;

import java.util.ArrayList;

import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.RoomEntry;

public class ProfileListAdapter extends BaseAdapter {
    private ArrayList<RoomEntry> items;
    private LayoutInflater inflater = null;
    int layoutResId;
    int selectedPosition = -1;

    public ProfileListAdapter(Context context, int layoutResId,
                              ArrayList<RoomEntry> items) {
        this.layoutResId = layoutResId;
        // Keeps the caller's list, so changes to it show once the list is redrawn.
        this.items = items;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh view is inflated from layoutResId on every call, so convertView is not reused,
        // and the layout must contain a TextView with the item id.
        View vi = inflater.inflate(layoutResId, null);
        ProfileViewHolder holder = new ProfileViewHolder();

        holder.itemText = (TextView) vi.findViewById(R.id.item);
        String roomName = items.get(position).roomName;
        holder.itemText.setText(roomName.toString());


        return vi;
    }

    public void setSelectedPosition(int pos) {
        // Only stores the index; rows are not redrawn.
        selectedPosition = pos;
    }

    public RoomEntry getSelectedItem(){
        // Returns null for the initial -1 or for any index outside the list, such as one left over
        // after the list shrank.
        if(selectedPosition >= 0 && selectedPosition < items.size()){
            return items.get(selectedPosition);
        }else{
            return null;
        }
    }
    static class ProfileViewHolder {
        TextView itemText;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
