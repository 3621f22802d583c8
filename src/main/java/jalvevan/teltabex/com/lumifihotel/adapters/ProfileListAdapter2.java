/*
 * Lists the saved profiles and marks the active one with a check. At construction it reads the
 * active profile id from default shared preferences, then takes each file name in the app's
 * "profiles" folder as a profile id and looks up its display name under that id. Names and ids
 * live in two parallel lists that rows, removals and id lookups all index alike. selectedIndex
 * decides which row shows the check mark, and updateSelectedIndex recomputes it from the ids after
 * a change.
 */
package jalvevan.teltabex.com.lumifihotel.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltabex.hospitality.R;

import java.io.File;
import java.util.ArrayList;

public class ProfileListAdapter2 extends BaseAdapter {

    private Context context;

    /**
     * selectedIndex starts at 0, so if no stored profile matches the active id the first row is
     * checked until updateSelectedIndex runs.
     */
    public int selectedIndex;
    public String activeProfileName, activeProfileId;

    private LayoutInflater inflater=null;
    /**
     * Index i of profileNames and index i of profileIds describe the same profile; removeProfile
     * removes from both to keep them aligned.
     */
    ArrayList<String> profileNames = new ArrayList<String>();
    ArrayList<String> profileIds = new ArrayList<String>();

    public ProfileListAdapter2(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Any exception in this block is swallowed, leaving whatever entries had been added before
        // it.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            activeProfileId = prefs.getString("active_profile_id", "");
            activeProfileName = prefs.getString(activeProfileId, "");

            String dirPath = context.getFilesDir().getAbsolutePath()
                    + "/profiles";
            File dir = new File(dirPath);
            if (dir.exists()) {
                // File.list gives no fixed order, so row order follows the filesystem; a profile
                // with no stored name shows as an empty string.
                String[] children = dir.list();
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {

                        String contactId = children[i];
                        String contactName = prefs.getString(contactId, "");
                        profileNames.add(contactName);
                        profileIds.add(contactId);

                        if (activeProfileId.equalsIgnoreCase(contactId)) {
                            selectedIndex = i;
                        }


                    }
                }
            }
        }catch(Exception e){
        }



    }

    public int getCount() {
        return profileNames.size();
    }

    public Object getItem(int position) {
        return profileNames.get(position);
    }

    public long getItemId(int position) {
        return position;
    }


    static class ViewHolder {
        TextView nameView;
        ImageView checkView;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // A new row caches its two views in a holder kept in the tag; a recycled row reuses that
        // holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_profiles_item, null);

            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.profile_name);
            viewHolder.checkView = (ImageView) convertView.findViewById(R.id.check_mark);
            convertView.setTag(viewHolder);

        } else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String profileName = (String) profileNames.get(position);
        viewHolder.nameView.setText(profileName);

        // The check mark is made invisible rather than gone, so row layout stays the same with or
        // without it.
        if(position == selectedIndex){
            viewHolder.checkView.setVisibility(View.VISIBLE);
        }else{
            viewHolder.checkView.setVisibility(View.INVISIBLE);
        }


        return convertView;
    }


    /**
     * selectedIndex is left unchanged here; calling updateSelectedIndex afterwards moves the check
     * to the row matching the active id.
     */
    public void removeProfile(int index){
        profileNames.remove(index);
        profileIds.remove(index);

        this.notifyDataSetChanged();
    }

    public String getProfileId(int position){
        return profileIds.get(position);
    }

    public void updateSelectedIndex(){
        // indexOf returns -1 when the active id is no longer listed, and then no row shows the
        // check mark.
        selectedIndex = profileIds.indexOf(activeProfileId);
    }

}
