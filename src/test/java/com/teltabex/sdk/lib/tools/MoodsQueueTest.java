/*
 * Checks that MoodsQueue debounces mood taps on the main looper: with a config of three default
 * moods and a profile with one empty room, three taps 100 ms apart leave the active mood index at
 * -1 until 300 ms after the last tap, and only then does it become 2.
 */
package com.teltabex.sdk.lib.tools;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.evtetia.lib.Profile;
import com.evtetia.lib.ProfileRoom;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.managers.LmfConfigManager;
import com.teltabex.sdk.lib.managers.LmfProfileManager;
import com.teltabex.sdk.lib.model.config.ConfigMood;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Mood taps in quick succession: only the last one, 300 ms after it, is applied. */
@RunWith(RobolectricTestRunner.class)
public class MoodsQueueTest {

    @Test
    public void onlyTheLastMoodOfABurstIsApplied() {
        // The three default moods are read back in this order, so indexes 0, 1 and 2 are relax,
        // energize and party.
        LmfConfigManager.getInstance().init("{\"default_layers\":[{\"title\":\"relax\"},{\"title\":\"energize\"},{\"title\":\"party\"}]}");
        Profile profile = LmfProfileManager.getFromJSON("{\"profile_id\":\"p1\",\"bridgemanager\":{\"pairedBridges\":[]},"
                + "\"rooms\":[{\"name\":\"Bedroom\",\"identifier\":\"r1\",\"lights\":[]}]}");
        LmfProfileManager.getInstance().setActiveProfile(profile);
        List<ConfigMood> moods = LmfConfigManager.getInstance().getDefaultMoods();
        ProfileRoom room = profile.getRoomsDirect().get(0);
        // -1 marks that no mood has been applied, so any applied mood changes the index.
        LmfSDK.getInstance().setActiveMoodIndex(-1);
        MoodsQueue queue = new MoodsQueue();

        queue.addMood(profile, moods.get(0), room);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        queue.addMood(profile, moods.get(1), room);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        queue.addMood(profile, moods.get(2), room);
        // the first two would have run at 300 and 400 ms
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        // Taps came at 0, 100 and 200 ms and 450 ms have now passed, which is before the last
        // tap's run at 500 ms; the earlier two have not run either.
        assertEquals(-1, LmfSDK.getInstance().getActiveMoodIndex());

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        // At 500 ms the last tap runs, and index 2 is the third mood.
        assertEquals(2, LmfSDK.getInstance().getActiveMoodIndex());
    }
}
