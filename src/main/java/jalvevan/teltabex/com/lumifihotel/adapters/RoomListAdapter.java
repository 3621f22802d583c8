package jalvevan.teltabex.com.lumifihotel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evtetia.lib.ProfileRoom;
import com.teltabex.hospitality.R;

import java.util.List;

/**
 * Single-choice list of rooms. Tapping a row selects it and highlights it; the screen reads the
 * pick back through getSelectedRoom, as it sets no click listener of its own.
 */
public class RoomListAdapter extends ArrayAdapter<ProfileRoom> {

    private final int layoutResId;
    private int selectedPosition = -1;

    public RoomListAdapter(Context context, int layoutResId, List<ProfileRoom> rooms) {
        super(context, layoutResId, rooms);
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
        }
        TextView itemText = (TextView) row.findViewById(R.id.item);
        itemText.setText(getItem(position).getRoomName());
        itemText.setBackgroundColor(getContext().getResources().getColor(
                position == selectedPosition ? R.color.selected_background : R.color.transparent_color));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });
        return row;
    }

    /**
     * Null while no row has been tapped.
     */
    public ProfileRoom getSelectedRoom() {
        if (selectedPosition >= 0 && selectedPosition < getCount()) {
            return getItem(selectedPosition);
        }
        return null;
    }
}
