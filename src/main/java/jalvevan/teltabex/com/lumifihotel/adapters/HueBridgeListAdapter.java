package jalvevan.teltabex.com.lumifihotel.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltabex.hospitality.R;

import java.util.ArrayList;

import jalvevan.teltabex.com.lumifihotel.tools.HueBridgeEntry;

/**
 * The Hue bridges found while commissioning, with their link state. Besides the rows it keeps two
 * texts of the screen up to date: the number of reachable bulbs on the connected bridges, and the
 * link-button hint, shown until a bridge is connected.
 */
public class HueBridgeListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<HueBridgeEntry> bridges;
    private TextView bulbsNumberText;
    private TextView pleaseText;

    public HueBridgeListAdapter(Context context, ArrayList<HueBridgeEntry> bridges, TextView bulbsNumberText, TextView pleaseText) {
        this.context = context;
        this.bridges = bridges;
        this.bulbsNumberText = bulbsNumberText;
        this.pleaseText = pleaseText;
        updateTexts();
    }

    /**
     * Takes the new list from discovery and redraws the rows and texts.
     */
    public void updateBridges(ArrayList<HueBridgeEntry> bridges) {
        this.bridges = bridges;
        updateTexts();
        notifyDataSetChanged();
    }

    /**
     * A connected bridge has a token (linked) and answers pings (enabled).
     */
    public boolean hasConnectedBridge() {
        for (HueBridgeEntry bridge : bridges) {
            if (bridge.linked && bridge.enabled) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reachable lights on the connected bridges only.
     */
    public int countReachableLights() {
        int count = 0;
        for (HueBridgeEntry bridge : bridges) {
            if (bridge.linked && bridge.enabled) {
                count += bridge.countReachableLights();
            }
        }
        return count;
    }

    /**
     * The bridges chosen for the new profile: discovery selects a bridge when it links to it.
     */
    public ArrayList<HueBridgeEntry> getSelectedBridge() {
        ArrayList<HueBridgeEntry> selected = new ArrayList<>();
        for (HueBridgeEntry bridge : bridges) {
            if (bridge.selected) {
                selected.add(bridge);
            }
        }
        return selected;
    }

    public HueBridgeEntry getBridge(int position) {
        return bridges.get(position);
    }

    @Override
    public int getCount() {
        return bridges == null ? 0 : bridges.size();
    }

    @Override
    public Object getItem(int position) {
        return getBridge(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BridgeListAdapter.BridgeViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.bridge_item, parent, false);
            holder = new BridgeListAdapter.BridgeViewHolder();
            holder.manufacturerImage = (ImageView) convertView.findViewById(R.id.manufacturer);
            holder.macText = (TextView) convertView.findViewById(R.id.bridge_mac);
            holder.nameText = (TextView) convertView.findViewById(R.id.bridge_name);
            holder.statusText = (TextView) convertView.findViewById(R.id.bridge_status);
            holder.ipText = (TextView) convertView.findViewById(R.id.bridge_ip);
            convertView.findViewById(R.id.switch_btn).setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (BridgeListAdapter.BridgeViewHolder) convertView.getTag();
        }

        HueBridgeEntry bridge = getBridge(position);
        // the rename dialog stores the name as the access point's username
        String name = bridge.accessPoint.getUsername();
        if (name == null || name.isEmpty()) {
            name = "Philips Hue Bridge";
        }
        holder.nameText.setText(name);
        holder.manufacturerImage.setImageResource(R.drawable.icon_philipshue);
        holder.macText.setText(bridge.accessPoint.getMacAddress());
        holder.ipText.setText(bridge.accessPoint.getIpAddress());

        if (!bridge.linked) {
            holder.statusText.setText("PRESS PHYSICAL BRIDGE BUTTON TO GET TOKEN");
            holder.statusText.setTextColor(Color.YELLOW);
        } else if (bridge.enabled) {
            holder.statusText.setText("CONNECTED, " + bridge.countReachableLights() + " bulb(s)");
            holder.statusText.setTextColor(Color.GREEN);
        } else {
            holder.statusText.setText("NOT REACHABLE");
            holder.statusText.setTextColor(Color.RED);
        }
        return convertView;
    }

    private void updateTexts() {
        if (hasConnectedBridge()) {
            bulbsNumberText.setText("We found " + countReachableLights() + " bulb(s).");
            ((View) bulbsNumberText.getParent()).setVisibility(View.VISIBLE);
            pleaseText.setVisibility(View.GONE);
        } else {
            ((View) bulbsNumberText.getParent()).setVisibility(View.GONE);
        }
    }
}
