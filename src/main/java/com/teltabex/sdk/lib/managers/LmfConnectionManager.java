/*
 * Connects every registered bridge through two manufacturer SDKs and reports once all of them have
 * answered. registerBridges fills connectionQueue, and connect splits it by type, hands each group
 * to LmfPHHueSDK or LmfTcpSDK and arms a 55-second timer. Each SDK callback counts one answer in
 * queueBuffer. When queueBuffer reaches queueSize, through callbacks or the timer,
 * checkQueueConsistency passes the connected bridges to the listener or reports failure. SDK
 * callbacks and the timer thread share the counters, timer and listener, so the methods that touch
 * them are synchronized.
 */
package com.teltabex.sdk.lib.managers;

import android.util.Log;

import com.teltabex.sdk.lib.model.lmf.LmfBridge;
import com.teltabex.sdk.lib.sdk.listeners.LmfConnectionManagerListener;
import com.teltabex.sdk.lib.sdk.listeners.LmfManufacturerSDKListener;
import com.teltabex.sdk.lib.sdk.ph.LmfPHHueSDK;
import com.teltabex.sdk.lib.sdk.tcp.LmfTcpSDK;
import com.evtetia.lib.ProfileBridge;

import app.logging.Log2;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LmfConnectionManager implements LmfManufacturerSDKListener {
    public static final String TAG = "LmfConnectionManager";

    private List<LmfBridge> connectionQueue = new ArrayList<>();
    /**
     * queueSize is how many answers the current round waits for and queueBuffer how many have
     * arrived; both are zero between rounds.
     */
    private int queueSize = 0;
    private int queueBuffer = 0;
    /**
     * Set after a round when any connected bridge is TCP, and reset at the start of each connect.
     */
    public static boolean isTcpProfile;
    private static LmfConnectionManager instance;
    private LmfConnectionManagerListener listener;
    Timer timer;

    public static LmfConnectionManager getInstance() {

        if (instance == null) {

            instance = new LmfConnectionManager();
        }

        return instance;
    }

    private LmfConnectionManager() {
        LmfPHHueSDK.getInstance().init();
    }

    /**
     * Rebuilds the queue and clears the bridge manager, skipping bridges the manager cannot
     * convert; it must run before connect, which reads the queue.
     */
    public void registerBridges(List<ProfileBridge> profileBridgeList) {
        connectionQueue.clear();
        LmfBridgeManager.getInstance().clearBridges();
        if (profileBridgeList != null) {
            for (ProfileBridge profileBridge : profileBridgeList) {
                LmfBridge lmfBridge = LmfBridgeManager.getInstance().getLmfBridgeFromProfile(profileBridge);
                if (lmfBridge != null) {
                    connectionQueue.add(lmfBridge);
                }
            }
        }
    }

    public synchronized void connect(LmfConnectionManagerListener listener) {

        this.listener = listener;
        isTcpProfile = false;

        List<LmfBridge> lmfPHBridges = new ArrayList<>();
        List<LmfBridge> lmfTCPBridges = new ArrayList<>();

        queueSize = 0;
        queueBuffer = 0;

        for (LmfBridge bridge : connectionQueue) {
            switch (bridge.getType()) {
                case PHILLIPS_HUE:
                    lmfPHBridges.add(bridge);
                    break;

                case TCP:
                    lmfTCPBridges.add(bridge);

                    break;
            }
        }

        queueSize += connectionQueue.size();

        LmfPHHueSDK.getInstance().connect(lmfPHBridges, this);
        LmfTcpSDK.getInstance().connect(lmfTCPBridges, this);

        // Force the queue to finish if not all bridges answered in time
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // roundTimer pins this round's timer, so a task from an earlier round that runs after
        // connect replaced the timer returns without touching the new round's counters.
        final Timer roundTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (LmfConnectionManager.this) {
                    if (timer != roundTimer) {
                        return;
                    }
                    Log2.error("in freaking timer,will force exit!");

                    // Counting every answer as received forces completion. With an empty queue the
                    // callbacks are ignored because queueSize is 0, so only this timer ends such a
                    // round: 0 == 0, then onConnectionFailed after 55 s.
                    queueBuffer = queueSize;
                    checkQueueConsistency();
                }
            }
        }, 55000L);
    }

    /**
     * Acts only when all expected answers are in. Resetting both counters to zero makes the two
     * callbacks ignore late answers from the finished round.
     */
    public synchronized void checkQueueConsistency() {
        Log.e("QUEUE CONSISTENCY", "HERE");
        if (queueBuffer == queueSize) {

            if (timer != null) {
                try {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                } catch (Exception e) {

                }
            }
            queueBuffer = 0;
            queueSize = 0;

            List<LmfBridge> resultingBridges = new ArrayList<>();

            for (LmfBridge bridge : connectionQueue) {
                if (bridge.getIsConnected()) {
                    resultingBridges.add(bridge);

                    if (bridge.getType() == LmfBridge.BridgeType.TCP) {
                        isTcpProfile = true;
                    }
                }
            }

            if (resultingBridges.size() > 0) {

                if (listener != null) {
                    listener.onConnectionDone(resultingBridges);
                    // Clearing the listener after success keeps the result from being delivered
                    // twice.
                    listener = null;
                }

            } else {
                if (listener != null) {
                    try {
                        listener.onConnectionFailed();
                    } catch (Exception e) {
                        Log2.error(e.toString());
                    }
                }
            }
        }
    }


    //region LmfManufacturerSDKListener

    @Override
    public synchronized void onBridgeConnected(LmfBridge bridge) {

        // Ignores answers that arrive outside an active round or after it completed.
        if (queueSize == 0 || queueSize == queueBuffer) {
            return;
        }

        if (bridge.getIsConnected()) {
            LmfBridgeManager.getInstance().addBridge(bridge);
        }

        queueBuffer++;
        checkQueueConsistency();
    }

    @Override
    public synchronized void onBridgeConnectionError(LmfBridge bridge) {

        if (bridge != null) {
            // The bridge is marked disconnected even when its answer is ignored, so a later
            // consistency check leaves it out.
            bridge.setIsConnected(false);
        }

        if (queueSize == 0 || queueSize == queueBuffer) {
            return;
        }
        queueBuffer++;
        checkQueueConsistency();
    }

    //endregion
}
