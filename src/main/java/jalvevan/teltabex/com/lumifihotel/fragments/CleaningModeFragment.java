/*
 * Shows a screen that switches a cleaning lighting mode on and off for one room at a time, keeping
 * each room's state in roomCleaningStates. onCreate creates that map, then onCreateView sizes the
 * views from HotelActivity.screenHeight and, for matching profiles, adds a room pager that changes
 * selectedRoom. A startup thread then clears every room's saved "before" mood, marks every room
 * off, and saves a fresh before mood for selectedRoom. Each tap on the off button toggles on a
 * worker thread: turning cleaning on saves the current mood and runs cleaning mode, and turning it
 * off restores the saved mood and deletes it. Worker threads reach the views only through handler
 * or runOnUiThread, and createBeforeMood and runBeforeMood are called while holding the
 * LmfBridgeManager instance lock.
 */
package jalvevan.teltabex.com.lumifihotel.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.logging.Log2;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.managers.LmfBridgeManager;
import com.teltabex.sdk.lib.managers.LmfRoomManager;
import com.teltabex.sdk.lib.model.lmf.LmfMood;
import com.evtetia.lib.ProfileRoom;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.adapters.RoomPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Cleaning mode.
 */
public class CleaningModeFragment extends Fragment implements ScreenContract{

    /**
     * Toggle button; it shows R.drawable.mood_off while the selected room's cleaning is on and
     * mood_on while it is off.
     */
    ImageView offButtonView;
    /**
     * Status label, found under R.id.groupPager, that shows "Cleaning is ON" or "Cleaning is OFF".
     */
    TextView statusText;

    /**
     * Gets an adapter and page listener only when the active profile's username passes the check
     * in onCreateView.
     */
    ViewPager roomPager;

    /**
     * Set from getBeforeMood(selectedRoom) at the end of the startup thread, after
     * createBeforeMood has returned for that room.
     */
    LmfMood beforeMood;
    /**
     * Room that every bridge call targets; it starts as the single profile room and is replaced by
     * pager selection.
     */
    ProfileRoom selectedRoom;
    /**
     * Cleaning state per room, keyed by getRoomIdentifier(), true while cleaning is on. It is
     * created in onCreate so it exists before the startup thread fills it with false for each
     * room.
     */
    HashMap<String,Boolean> roomCleaningStates;
    /**
     * Copy of the selected room's state; the toggle thread reads it to choose between restoring
     * and starting cleaning.
     */
    boolean cleaningOn;

    /**
     * Replaced each time a dialog is shown; a finishing thread dismisses whichever dialog the
     * field holds at that moment.
     */
    private ProgressDialog progressDialog;
    /**
     * Bound to the Looper of the thread that constructs the fragment; worker threads post view
     * changes through it.
     */
    Handler handler = new Handler();


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Closes HotelActivity's left drawer once the view exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((HotelActivity)getActivity()).drawerLayout.closeDrawer(Gravity.LEFT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_cleaning_mode, null);
        ((HotelActivity)getActivity()).setCurrentFragment(this);


        // Top margin is 7.75% of screen height; for a 1920 px screen, 1920 × 0.0775 = 148.8, cast
        // to 148 px.
        RelativeLayout.LayoutParams top = (RelativeLayout.LayoutParams) root.findViewById(R.id.room_super_wrapper).getLayoutParams();
        top.setMargins(0, (int) (HotelActivity.screenHeight * 0.0775f), 0, 0);

        offButtonView = (ImageView) root.findViewById(R.id.offButton);
        // Padding is 3.5% of screen height on all sides; 1920 × 0.035 = 67.2 gives 67 px.
        int padding = (int) (0.035f * HotelActivity.screenHeight);
        offButtonView.setPadding(padding, padding, padding, padding);

        // Initial selection, used when no pager is wired or before any page event.
        selectedRoom = LmfRoomManager.getInstance().getSingleProfileRoom();
        roomPager = (ViewPager) root.findViewById(R.id.roomPager);
        statusText = (TextView) root.findViewById(R.id.groupPager);

        // Label height is 19.2% of screen height; 1920 gives 368 px.
        statusText.getLayoutParams().height = (int) (HotelActivity.screenHeight * 0.192f);

        // Final so the page listener can index it; the same list backs the adapter, so a page
        // position maps to the matching room.
        final ArrayList<ProfileRoom> rooms = LmfRoomManager.getInstance().getRooms();

        // The pager is wired only when the active profile's username contains this substring;
        // otherwise selectedRoom stays the single profile room for the whole screen.
        if (LmfSDK.getInstance().getActiveProfile().getProfileUsername().contains("acehotel")) {
            roomPager.setAdapter(new RoomPagerAdapter(getActivity(), rooms) {
                @Override
                public void onRoomSelected(ProfileRoom room) {
                    selectedRoom = room;
                }
            });

            roomPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Position indexes the same list the adapter shows, so the selection follows
                    // the visible page.
                    selectedRoom = rooms.get(position);
                    // Loads the stored state of the newly shown room so the button image and text
                    // match it.
                    cleaningOn = roomCleaningStates.get(selectedRoom.getRoomIdentifier());
                    if (cleaningOn) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                offButtonView.setImageResource(R.drawable.mood_off);
                                statusText.setText("Cleaning is ON");
                            }
                        });

                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                offButtonView.setImageResource(R.drawable.mood_on);
                                statusText.setText("Cleaning is OFF");
                            }
                        });

                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {}
            });
        }
        // Shown before the startup thread starts; either UI branch below dismisses it after
        // updating the views.
        progressDialog = ProgressDialog.show(getActivity(), "", "Loading...");
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Resets every room: its saved mood is deleted and its state is set to false, so
                // each room starts this screen with cleaning off.
                for (ProfileRoom room : LmfRoomManager.getInstance().getRooms()) {
                    LmfBridgeManager.getInstance().deleteBeforeMood(room);
                    roomCleaningStates.put(room.getRoomIdentifier(), false);
                }

                // Locks the bridge manager singleton, the same object the toggle thread locks
                // around createBeforeMood and runBeforeMood, so those calls do not overlap.
                synchronized (LmfBridgeManager.getInstance()) {
                    // The initial state matches the reset above and decides the initial button
                    // image, text and background.
                    LmfBridgeManager.getInstance().createBeforeMood(selectedRoom, null);
                    cleaningOn = false;
                }
                // cleaningOn was just set to false in the block above, so the else branch runs:
                // mood_on image, OFF text and the meeting_off background.
                if (cleaningOn) {
                    ((HotelActivity) getActivity()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            offButtonView.setImageResource(R.drawable.mood_off);
                            statusText.setText("Cleaning is ON");
                            ((RelativeLayout)root.findViewById(R.id.container_cleaning)).setBackgroundResource(R.drawable.meeting_bg);
                            progressDialog.dismiss();
                        }
                    });
                } else {
                 ((HotelActivity) getActivity()).runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                         offButtonView.setImageResource(R.drawable.mood_on);
                         statusText.setText("Cleaning is OFF");
                         ((RelativeLayout)root.findViewById(R.id.container_cleaning)).setBackgroundResource(R.drawable.meeting_off);
                         progressDialog.dismiss();
                     }
                 });
                }
                // Runs on the worker thread after the UI update has been queued.
                beforeMood = LmfBridgeManager.getInstance().getBeforeMood(selectedRoom);
            }
        }).start();

        root.findViewById(R.id.offButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The branch is decided from the stored state of the room selected at the moment
                // of the tap.
                cleaningOn = roomCleaningStates.get(selectedRoom.getRoomIdentifier());
                progressDialog = ProgressDialog.show(getActivity(), "", "Loading...");
                new Thread() {
                    @Override
                    public void run() {
                        // Turning cleaning off: restore the saved mood, count down, then delete
                        // the saved mood.
                        if (cleaningOn) {
                            synchronized (LmfBridgeManager.getInstance()) {
                                LmfBridgeManager.getInstance().runBeforeMood(selectedRoom);
                            }
                            // Five one-second sleeps, each followed by a countdown message from 4
                            // to 0, give about 5 seconds between the restore call and the state
                            // change.
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setMessage("Transition complete in 4 seconds");
                                }
                            });
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setMessage("Transition complete in 3 seconds");
                                }
                            });
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setMessage("Transition complete in 2 seconds");
                                }
                            });
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setMessage("Transition complete in 1 second");
                                }
                            });
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setMessage("Transition complete in 0 seconds");
                                }
                            });
                            // The saved mood is deleted only after the countdown, so the next
                            // start saves a new one.
                            LmfBridgeManager.getInstance().deleteBeforeMood(selectedRoom);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    statusText.setText("Cleaning is OFF");
                                    ((ImageView) root.findViewById(R.id.offButton)).setImageResource(R.drawable.mood_on);
                                    ((RelativeLayout)root.findViewById(R.id.container_cleaning)).setBackgroundResource(R.drawable.meeting_off);

                                }
                            });
                            // The map entry is what later taps and page changes read; the field
                            // alone does not survive a page change.
                            cleaningOn = false;
                            roomCleaningStates.put(selectedRoom.getRoomIdentifier(), false);
                        } else {
                            // Turning cleaning on: wait 10 s, save the current mood, wait 2 s, run
                            // cleaning mode, then count down 5 s, about 17 s in all plus call
                            // time.
                            try {
                                Thread.sleep(10000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            synchronized (LmfBridgeManager.getInstance()) {
                                // Saves the mood the room has now, so the next tap can restore it
                                // with runBeforeMood.
                                LmfBridgeManager.getInstance().createBeforeMood(selectedRoom, null);
                            }
                            try {
                                // sleep here is the inherited Thread.sleep of this anonymous
                                // Thread subclass, and failures are logged through Log2.
                                sleep(1000 * 2);
                            } catch (Exception e) {
                                Log2.error(e.getMessage());
                            }
                            // Called only after the before mood is saved, so the prior mood exists
                            // to restore on the next tap.
                            LmfBridgeManager.getInstance().runCleaningMode(selectedRoom);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setMessage("Transition complete in 4 seconds");
                                }
                            });
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setMessage("Transition complete in 3 seconds");
                                }
                            });
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setMessage("Transition complete in 2 seconds");
                                }
                            });
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setMessage("Transition complete in 1 second");
                                }
                            });
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setMessage("Transition complete in 0 seconds");
                                }
                            });
                            // The state turns true only after the countdown, so a page change
                            // during the transition still reads false.
                            cleaningOn = true;
                            roomCleaningStates.put(selectedRoom.getRoomIdentifier(), true);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    statusText.setText("Cleaning is ON");
                                    ((ImageView) root.findViewById(R.id.offButton)).setImageResource(R.drawable.mood_off);
                                    ((RelativeLayout)root.findViewById(R.id.container_cleaning)).setBackgroundResource(R.drawable.meeting_bg);
                                }
                            });

                        }
                        // Runs on the worker thread once either branch finishes.
                        progressDialog.dismiss();
                    }
                }.start();
            }
        });

        // The view starts shifted to HotelActivity.drawerOffset.
        root.setTranslationX(HotelActivity.drawerOffset);
        return root;
    }

    /**
     * Creates the state map before onCreateView runs, because the startup thread and the listeners
     * write and read it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        roomCleaningStates = new HashMap<>();
        ((HotelActivity)getActivity()).setCurrentFragment(this);
    }

    /**
     * Reported to the host through ScreenContract: full screen with navigation visible.
     */
    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public boolean isNavigationVisible() {
        return true;
    }

    /**
     * No next screen for this fragment.
     */
    @Override
    public void openNextScreen() {

    }

    @Override
    public String getFragmentTag() {
        return "CleaningModeFragment";
    }
}
