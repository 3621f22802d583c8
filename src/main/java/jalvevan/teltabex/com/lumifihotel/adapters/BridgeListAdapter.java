/*
 * List adapter for discovered bridges, with one row per BridgeInfo showing name, MAC, IP and a
 * coloured status line. The status is chosen from the paired, reachable and token-valid flags,
 * checked in that order. The row at selectedPosition gets the primary colour as its background.
 */
package jalvevan.teltabex.com.lumifihotel.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.teltabex.hospitality.R;

import java.util.ArrayList;
import java.util.List;

import jalvevan.teltabex.com.lumifihotel.fragments.replacebulbs.models.BridgeInfo;

public class BridgeListAdapter extends BaseAdapter {

    private Context context;
    private List<BridgeInfo> bridges = new ArrayList<BridgeInfo>();
    int selectedPosition = -1;

    public BridgeListAdapter(Context context, List<BridgeInfo> bridges) {
        this.context = context;
        // Keeps the caller's list itself, so changes to it show after notifyDataSetChanged.
        this.bridges = bridges;
    }


    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Any value that matches no position, such as the initial -1, highlights no row.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return bridges.size();
    }

    @Override
    public Object getItem(int position) {
        return getBridge(position);
    }

    public BridgeInfo getBridge(int position) {
        // Out-of-range positions such as -1 or getCount() return null instead of throwing.
        if (position >= 0 && position < bridges.size()) {
            return bridges.get(position);
        } else {
            return  null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        BridgeViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.bridge_item, parent, false);
            holder = new BridgeViewHolder();
            holder.manufacturerImage = (ImageView) convertView.findViewById(R.id.manufacturer);
            holder.macText = (TextView) convertView.findViewById(R.id.bridge_mac);
            holder.nameText = (TextView) convertView.findViewById(R.id.bridge_name);
            holder.statusText = (TextView) convertView.findViewById(R.id.bridge_status);
            holder.switchButton = (ToggleButton) convertView.findViewById(R.id.switch_btn);
            holder.ipText = (TextView) convertView.findViewById(R.id.bridge_ip);

            try {
                // Hides the second divider on each new row; if the layout has no such view, the
                // error is ignored.
                convertView.findViewById(R.id.divider2).setVisibility(View.INVISIBLE);
            } catch (Exception ignored) {
            }

            convertView.setTag(holder);
        } else {
            holder = (BridgeViewHolder) convertView.getTag();
        }

        BridgeInfo info = getBridge(position);
        String nameText = info.getBridge().getName();
        if (nameText == null || nameText.isEmpty()) {
            // A null or empty bridge name falls back to a fixed label.
            nameText = "Philips Hue Bridge";
        }
        holder.nameText.setText(nameText);
        holder.manufacturerImage.setImageResource(R.drawable.icon_philipshue);

        holder.macText.setText(info.getBridge().getMac());

        String ip = info.getBridge().getIp();
        holder.ipText.setText(ip);

        // A paired bridge shows that a new token was obtained, and binding the row also marks its
        // BridgeInfo as selected.
        if(info.isPaired()){
            holder.statusText.setText("NEW TOKEN OBTAINED");
            holder.statusText.setTextColor(Color.GREEN);
            info.setSelected(true);
        }else {
            // For unpaired bridges, unreachable shows red, reachable with a valid token shows
            // connected in green, and reachable without one asks for the bridge button in yellow.
            // Each of these three cases hides the toggle.
            if (info.isReachable()) {
                if (info.isTokenValid()) {
                    holder.statusText.setText("CONNECTED");
                    holder.statusText.setTextColor(Color.GREEN);
                    holder.switchButton.setVisibility(View.GONE);
                } else {
                    holder.statusText.setText("PRESS PHYSICAL BRIDGE BUTTON TO GET TOKEN");
                    holder.statusText.setTextColor(Color.YELLOW);
                    holder.switchButton.setVisibility(View.GONE);
                }
            } else {
                holder.statusText.setText("NOT REACHABLE");
                holder.statusText.setTextColor(Color.RED);
                holder.switchButton.setVisibility(View.GONE);
            }
        }

        // The background is set in both branches, so a recycled row does not keep an old
        // highlight.
        if(position == selectedPosition){
            convertView.setBackgroundColor(convertView.getContext().getResources().getColor(R.color.colorPrimary));
        }else{
            convertView.setBackgroundColor(convertView.getContext().getResources().getColor(R.color.transparent_color));
        }

        return convertView;
    }


    /**
     * Holder kept in the row's tag so its views are looked up once per inflated row.
     */
    public static class BridgeViewHolder {
        public ImageView manufacturerImage;
        public TextView macText;
        public TextView nameText;
        public ToggleButton switchButton;
        public TextView statusText;
        public TextView ipText;
    }


}
