/*
 * Debounces mood requests so that, of a rapid series, only the last one reaches LmfSDK.setMood.
 * Each addMood cancels the pending request and schedules the new one 300 ms later on a shared
 * Handler. The single instance is created lazily by getInstance, so it must first be obtained on a
 * thread with a Looper, as the no-argument Handler constructor requires.
 */
package com.teltabex.sdk.lib.tools;

import android.os.Handler;

import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.model.config.ConfigMood;
import com.evtetia.lib.Profile;
import com.evtetia.lib.ProfileRoom;

public class MoodsQueue {
    Handler handler;
    static MoodsQueue instance;
    QueueRunnable previousRunnable;

    public MoodsQueue() {
        // Binds to the Looper of the constructing thread; scheduled moods run on that thread.
        handler = new Handler();
    }

    public static MoodsQueue getInstance() {
        if (instance == null)
            instance = new MoodsQueue();
        return instance;
    }

    public void addMood(Profile profile, ConfigMood mood, ProfileRoom selected_room) {
        SetMoodData data = new SetMoodData(profile, mood, selected_room);
        QueueRunnable currentRunnable = new QueueRunnable(data);
        // Cancelling the previous runnable makes calls closer together than 300 ms collapse into
        // the latest one; removing one that has already run does nothing.
        if (previousRunnable != null)
            handler.removeCallbacks(previousRunnable);
        handler.postDelayed(currentRunnable, 300);
        previousRunnable = currentRunnable;
    }

    private class QueueRunnable implements Runnable {
        SetMoodData setMoodData;

        public QueueRunnable(SetMoodData data) {
            setMoodData = data;
        }

        @Override
        public void run() {
            // Applies the mood captured when it was queued, not any state read at run time.
            LmfSDK.getInstance().setMood(setMoodData.profile, setMoodData.mood, setMoodData.selected_room);
        }
    }

    private class SetMoodData {

        public Profile profile;
        public ConfigMood mood;
        public ProfileRoom selected_room;

        public SetMoodData(Profile p, ConfigMood m, ProfileRoom r) {
            profile = p;
            mood = m;
            selected_room = r;
        }
    }
}
