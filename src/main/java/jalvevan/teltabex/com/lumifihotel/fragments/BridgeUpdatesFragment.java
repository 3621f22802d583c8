/*
 * Shows the bridges of type PHILLIPS_HUE with name, API version, MAC address, an outdated-API
 * badge and update status, and lets the user start an update on a connected bridge that reports it
 * is ready. onCreate builds the adapter from a filtered copy of the bridge manager's list and
 * prepares a Handler task that reposts itself every 3 seconds. onCreateView starts the task and
 * onDestroy removes it. Each run asks the manager to refresh, swaps a new filtered list into the
 * adapter, and tells the hosting activity to start or stop its warning blink depending on the
 * manager's outdated flag.
 */
package jalvevan.teltabex.com.lumifihotel.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.managers.LmfBridgeManager;
import com.teltabex.sdk.lib.model.lmf.LmfBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;

public class BridgeUpdatesFragment extends Fragment implements ScreenContract {

    private RelativeLayout actionBar;

    TextView exclamationView;

    ListView bridgesList;

    BridgeAdapter bridgeAdapter;

    /**
     * Indexed by the bridge status code: 0 no update, 1 downloading, 2 ready to install, 3
     * installing. statusColors uses the same indices, so the two arrays must keep matching order
     * and length.
     */
    String[] statusTexts = new String[]{"No update available","Downloading update", "Tap to install update", "Installing update"};

    String[] statusColors = new String[]{"#a8a8a8","#ee82ee","#FFA500","#008000"};

    /**
     * Text and color shown when the bridge is not connected, whatever its status code.
     */
    String unknownStatusText = "Unknown";
    String unknownStatusColor = "#ff0000";

    /**
     * Maps bridge type to the drawable for the row icon; getView looks it up for every row.
     */
    Map<LmfBridge.BridgeType,Integer> bridgeIcons;

    Handler handler;
    Runnable refreshTask;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ((HotelActivity)getActivity()).setCurrentFragment(this);


        // The manager's collection is copied before filtering, so the adapter holds its own list
        // rather than the manager's.
        ArrayList<LmfBridge> allBridges = new ArrayList<>(LmfBridgeManager.getInstance().getBridges());

        ArrayList<LmfBridge> bridgesFiltered = new ArrayList<>();

        for(LmfBridge bridge : allBridges)
        {
            // Only PHILLIPS_HUE bridges are kept; refreshBridges repeats the same filter.
            if(bridge.getType() == LmfBridge.BridgeType.PHILLIPS_HUE)

                    bridgesFiltered.add(bridge);

        }


        bridgeAdapter = new BridgeAdapter(getActivity(),bridgesFiltered);


        bridgeIcons = new HashMap<>();

        bridgeIcons.put(LmfBridge.BridgeType.PHILLIPS_HUE, R.drawable.icon_philipshue);
        bridgeIcons.put(LmfBridge.BridgeType.TCP, R.drawable.icon_greenwave);


        handler = new Handler();

        // Each run refreshes and then schedules itself again 3000 ms later. Once started, it keeps
        // repeating until onDestroy removes it from the handler.
        refreshTask = new Runnable() {
            @Override
            public void run() {


                //update the list with the current bridges
                refreshBridges();


                handler.postDelayed(refreshTask,3000);

            }
        };



    }

    /**
     * Runs on each tick of refreshTask. It asks the manager to refresh bridge info before reading
     * the list, rebuilds the filtered copy and hands it to the adapter, which redraws the rows.
     */
    private void refreshBridges() {

        LmfBridgeManager.getInstance().refreshBridgesInfo();

        ArrayList<LmfBridge> allBridges = new ArrayList<>(LmfBridgeManager.getInstance().getBridges());

        ArrayList<LmfBridge> bridgesFiltered = new ArrayList<>();

        for(LmfBridge bridge : allBridges)
        {
            if(bridge.getType() == LmfBridge.BridgeType.PHILLIPS_HUE)

                bridgesFiltered.add(bridge);

        }


        bridgeAdapter.replaceBridges(bridgesFiltered);



        // The outdated flag comes from the manager, not from the filtered list, so bridges of
        // other types also affect the blink.
        boolean outdatedBridgesExist = LmfBridgeManager.getInstance().getOutdatedBridgesExist();

        // The task can fire while the fragment is detached; getActivity() is then null and the
        // blink state is left as it was.
        if(getActivity() != null) {
            if (outdatedBridgesExist) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((HotelActivity) getActivity()).startExclamationBlink();

                    }
                });

            }
            else {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((HotelActivity)getActivity()).stopExclamationBlink();

                    }
                });
            }
        }


    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_bridge_updates,null);

        actionBar = (RelativeLayout)root.findViewById(R.id.actionbar);
        actionBar.getLayoutParams().height = (int)(HotelActivity.screenHeight * 0.0775f);
        actionBar.requestLayout();

        // Shifts the whole screen by the horizontal offset shared through
        // HotelActivity.drawerOffset.
        root.setTranslationX(HotelActivity.drawerOffset);

        ImageView logoImage = root.findViewById(R.id.logo_image);

        // When the activity has no logo bitmap, the layout's default image stays.
        if(HotelActivity.logoBitmap != null)
            logoImage.setImageBitmap(HotelActivity.logoBitmap);


        exclamationView = root.findViewById(R.id.exclamation);

        bridgesList = root.findViewById(R.id.bridges_list);

        bridgesList.setAdapter(bridgeAdapter);


        // The badge starts in the state recorded in HotelActivity.outdatedWarningShown.
        if (HotelActivity.outdatedWarningShown)
            showExclamation();
        else
            hideExclamation();

        // The first refresh happens 3 seconds after the view is created; from then on refreshTask
        // reposts itself.
        handler.postDelayed(refreshTask,3000);


        bridgesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                LmfBridge bridge = bridgeAdapter.getBridge(position);

                // On a connected bridge, only status 2 does anything: it asks for confirmation
                // before starting the update. Any tap on a disconnected bridge shows the server
                // error dialog.
                if(bridge.getIsConnected())
                {

                    if(bridge.getStatus() == 2)//ready for update
                    {

                        confirmBridgeUpdate(bridge);

                    }


                }
                else
                {

                    showUpdateServerError();

                }
            }
        });

        return root;
    }



    /**
     * With an active profile, a username equal to a fixed housekeeping account name (ignoring
     * case) leads to CleaningModeFragment and any other username leads to MoodSwitcherFragment.
     * With no active profile nothing happens.
     */
    @Override
    public void openNextScreen() {


        if (LmfSDK.getInstance().getActiveProfile() != null)
        {
            if(HotelActivity.profileUsername.equalsIgnoreCase("acehotel_housekeeping"))
            {
                CleaningModeFragment nextFragment = new CleaningModeFragment();
                ((HotelActivity) getActivity()).showFragment(nextFragment);

            }
            else {
                MoodSwitcherFragment nextFragment = new MoodSwitcherFragment();
                ((HotelActivity) getActivity()).showFragment(nextFragment);
            }
        }


    }

    /**
     * Closes the left navigation drawer once the view exists, so arriving from the drawer leaves
     * it shut.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        ((HotelActivity)getActivity()).drawerLayout.closeDrawer(Gravity.LEFT);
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
        return "BidgeUpdatesFragment";
    }


    /**
     * Returns silently when no badge view has been found yet. The badge fades between 40% and full
     * opacity, 1000 ms each way after a 20 ms start offset, reversing without end until
     * hideExclamation cancels it.
     */
    public void showExclamation()
    {
        if(exclamationView == null)
            return;
        exclamationView.setVisibility(View.VISIBLE);

        Animation anim = new AlphaAnimation(0.4f, 1.0f);
        anim.setDuration(1000);
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        exclamationView.startAnimation(anim);
    }

    /**
     * Cancels any running fade and makes the badge INVISIBLE, so it keeps its space in the layout.
     */
    public void hideExclamation()
    {
        if(exclamationView == null)
            return;
        if(exclamationView.getAnimation() != null)
            exclamationView.getAnimation().cancel();
        exclamationView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {

        // Removing the pending callback ends the self-reposting refresh loop; without this the
        // task would keep rescheduling after the fragment is destroyed.
        handler.removeCallbacks(refreshTask);
        super.onDestroy();
    }

    public void showUpdateServerError()
    {


        // Single-button dialog shown when a disconnected bridge is tapped; the button only
        // dismisses it.
        new AlertDialog.Builder(getActivity())
                .setMessage("The update server is not reachable. Please verify connection.")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
               .show();



    }

    /**
     * bridge is final so the positive listener can call startBridgeUpdate on it; cancelling only
     * dismisses the dialog.
     */
    public void confirmBridgeUpdate(final LmfBridge bridge)
    {

        new AlertDialog.Builder(getActivity())
                .setTitle("Install update")
                .setMessage("Start bridge update")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        bridge.startBridgeUpdate();

                        dialog.dismiss();
                    }
                })
               .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {

                       dialog.dismiss();
                   }
               })
               .show();



    }


    /**
     * Adapter over the bridge list that the fragment replaces on every refresh; rows read
     * bridgeIcons and the status arrays of the enclosing fragment.
     */
    public class BridgeAdapter extends BaseAdapter {


        private Context context;

        private ArrayList<LmfBridge> bridges;

        /**
         * index must be a valid position in the current list.
         */
        public LmfBridge getBridge(int index) {
            return bridges.get(index);
        }

        public BridgeAdapter(Context activity, ArrayList<LmfBridge> bridges)
        {

            context = activity;
            this.bridges = bridges;

        }


        @Override
        public int getCount() {
            return bridges.size();
        }

        @Override
        public Object getItem(int position) {
            return getBridge(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply its position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            // A row is inflated only when the ListView offers no recycled view. Its child views
            // are looked up once and kept as the row's tag, and a recycled row reuses that holder.
            if (convertView == null) {

                convertView = LayoutInflater.from(context).inflate(R.layout.outdated_bridge_item, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.manufacturerIcon = (ImageView) convertView.findViewById(R.id.manufacturer);
                viewHolder.macText = (TextView) convertView.findViewById(R.id.bridge_mac);
                viewHolder.statusText = (TextView) convertView.findViewById(R.id.bridge_status);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.bridge_name);
                viewHolder.updateBadge = convertView.findViewById(R.id.needs_update);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();


            }


            //now set all the info
            LmfBridge bridge = getBridge(position);

            //set bridge name
            String apiVersion = " (".concat(bridge.getAPIVersion().concat(")"));

            // Name and API version are shown as name (version), e.g. Lobby and 1.20 give Lobby
            // (1.20).
            viewHolder.nameText.setText(bridge.getBridgeName().concat(apiVersion));

            viewHolder.manufacturerIcon.setImageResource(bridgeIcons.get(bridge.getType()));

            // The MAC address is shown as the bridge reports it. The badge below uses GONE, so on
            // a bridge without an outdated API it takes no space.
            viewHolder.macText.setText(bridge.getMacAddress());


            //update badge.
            if(bridge.getHasOutdatedAPI())
                viewHolder.updateBadge.setVisibility(View.VISIBLE);
            else
                viewHolder.updateBadge.setVisibility(View.GONE);


            // A connected bridge shows the text and color at index getStatus(), e.g. 2 gives Tap
            // to install update. A disconnected one shows the unknown text and color instead.
            if(bridge.getIsConnected()) {

                viewHolder.statusText.setText(statusTexts[bridge.getStatus()]);
                viewHolder.statusText.setTextColor(Color.parseColor(statusColors[bridge.getStatus()]));
            }
            else {

                viewHolder.statusText.setText(unknownStatusText);
                viewHolder.statusText.setTextColor(Color.parseColor(unknownStatusColor));
            }


            return convertView;
        }

        /**
         * Clears the old list and then points the adapter at newBridges, so the caller's list
         * becomes the adapter's own; notifyDataSetChanged makes the ListView redraw.
         */
        public void replaceBridges(ArrayList<LmfBridge> newBridges)
        {

            this.bridges.clear();

            this.bridges = newBridges;

            this.notifyDataSetChanged();


        }

        /**
         * Keeps a row's child views so getView can fill them without searching the row again.
         */
        public class ViewHolder {
            public TextView nameText;
            public TextView macText;
            public TextView statusText;
            public ImageView manufacturerIcon;
            public TextView updateBadge;
        }

    }
}
