/*
 * Keeps one shared list of ProfileTimer entries that callers replace or add to.
 */
package com.teltabex.sdk.lib.managers;

import com.evtetia.lib.ProfileTimer;

import java.util.ArrayList;

public class LmfTimerManager {


    ArrayList<ProfileTimer> timers = new ArrayList<ProfileTimer>();

    public static LmfTimerManager instance;
    public static LmfTimerManager getInstance() {
        if (instance == null)
            instance = new LmfTimerManager();

        return instance;
    }

    /**
     * Stores the caller's list itself, not a copy; null is ignored.
     */
    public void setTimers(ArrayList<ProfileTimer> timers) {
        if (timers != null)
            this.timers = timers;
    }

    public void addTimer(ProfileTimer timer){
        this.timers.add(timer);
    }


}
