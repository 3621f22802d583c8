// Stand-in for the Philips Hue Java SDK: the entry point. connect() reads the bridge's full state over HTTP into a
// PHBridge's resource cache and then tells every registered listener onBridgeConnected(bridge, username), or
// onAuthenticationRequired(accessPoint) when the bridge refuses the username, or onError(46, ..) when it does not
// answer. The heartbeat re-reads the state periodically and reports onCacheUpdated, onConnectionLost (once, when the
// bridge stops answering or refuses) and onConnectionResumed (when it answers again).
package com.philips.lighting.hue.sdk;

import com.philips.lighting.hue.sdk.exception.PHHueException;
import com.philips.lighting.model.PHBridge;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class PHHueSDK {
    public static final byte SEARCH_BRIDGE = 1;

    private static PHHueSDK instance;

    private final PHNotificationManager notificationManager = new PHNotificationManager();
    private final PHBridgeSearchManager searchManager = new PHBridgeSearchManager(this);
    private final List<PHBridge> bridges = new CopyOnWriteArrayList<>();
    private final Map<PHBridge, PHAccessPoint> accessPoints = new ConcurrentHashMap<>();
    private final Map<PHBridge, Boolean> lost = new ConcurrentHashMap<>();
    private final Map<PHBridge, ScheduledFuture<?>> heartbeats = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "PHHeartbeat");
            t.setDaemon(true);
            return t;
        }
    });
    private String deviceName;
    private String appName;

    private PHHueSDK() {
    }

    public static synchronized PHHueSDK getInstance() {
        if (instance == null) instance = new PHHueSDK();
        return instance;
    }

    public Object getSDKService(byte service) {
        return service == SEARCH_BRIDGE ? searchManager : null;
    }

    public PHNotificationManager getNotificationManager() {
        return notificationManager;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Stored and never read in this stub, while the real SDK uses the app and device names when it
     * registers a new username with a bridge.
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }

    public List<PHBridge> getAllBridges() {
        return new ArrayList<>(bridges);
    }

    /** True when a bridge was connected at the access point's address with its username and still answers. */
    public boolean isAccessPointConnected(PHAccessPoint accessPoint) {
        return find(accessPoint) != null;
    }

    private PHBridge find(PHAccessPoint accessPoint) {
        if (accessPoint == null) return null;
        for (PHBridge b : bridges) {
            PHAccessPoint ap = accessPoints.get(b);
            if (ap != null && same(ap.getIpAddress(), accessPoint.getIpAddress()) && same(ap.getUsername(), accessPoint.getUsername())
                    && !Boolean.TRUE.equals(lost.get(b))) {
                return b;
            }
        }
        return null;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** Connects in the background; the outcome reaches the registered listeners. */
    public void connect(final PHAccessPoint accessPoint) {
        if (accessPoint == null || accessPoint.getIpAddress() == null || accessPoint.getIpAddress().isEmpty()) {
            throw new PHHueException("access point without an address");
        }
        final PHAccessPoint ap = copy(accessPoint);
        Thread t = new Thread(new Runnable() {
            public void run() {
                final PHBridge bridge = new PHBridge(ap);
                final int refused;
                try {
                    refused = bridge.refreshCache();
                } catch (IOException e) {
                    notificationManager.notifyAll(new PHNotificationManager.Event() {
                        public void send(PHSDKListener l) {
                            l.onError(PHBridge.NO_RESPONSE, "bridge " + ap.getIpAddress() + " not responding: " + e.getMessage());
                        }
                    });
                    return;
                }
                if (refused != 0) {
                    notificationManager.notifyAll(new PHNotificationManager.Event() {
                        public void send(PHSDKListener l) {
                            l.onAuthenticationRequired(ap);
                        }
                    });
                    return;
                }
                String mac = bridge.getResourceCache().getBridgeConfiguration().getMacAddress();
                for (PHBridge old : bridges) {
                    PHAccessPoint oldAp = accessPoints.get(old);
                    if (same(old.getResourceCache().getBridgeConfiguration().getMacAddress(), mac)
                            || (oldAp != null && same(oldAp.getIpAddress(), ap.getIpAddress()))) {
                        forget(old);
                    }
                }
                ap.setMacAddress(mac);
                accessPoints.put(bridge, ap);
                lost.put(bridge, false);
                bridges.add(bridge);
                notificationManager.notifyAll(new PHNotificationManager.Event() {
                    public void send(PHSDKListener l) {
                        l.onBridgeConnected(bridge, ap.getUsername());
                    }
                });
            }
        }, "PHConnect-" + ap.getIpAddress());
        t.setDaemon(true);
        t.start();
    }

    private void forget(PHBridge bridge) {
        disableHeartbeat(bridge);
        bridges.remove(bridge);
        accessPoints.remove(bridge);
        lost.remove(bridge);
    }

    private static PHAccessPoint copy(PHAccessPoint a) {
        PHAccessPoint c = new PHAccessPoint();
        c.setIpAddress(a.getIpAddress());
        c.setMacAddress(a.getMacAddress());
        c.setUsername(a.getUsername());
        return c;
    }

    /** Re-reads the bridge's state every intervalMs (again from now if a heartbeat ran already). */
    public void enableHeartbeat(final PHBridge bridge, long intervalMs) {
        disableHeartbeat(bridge);
        heartbeats.put(bridge, timer.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                beat(bridge);
            }
        }, intervalMs, intervalMs, TimeUnit.MILLISECONDS));
    }

    private void disableHeartbeat(PHBridge bridge) {
        ScheduledFuture<?> f = heartbeats.remove(bridge);
        if (f != null) f.cancel(false);
    }

    private void beat(final PHBridge bridge) {
        final PHAccessPoint ap = accessPoints.get(bridge);
        if (ap == null) return;
        boolean answered;
        try {
            answered = bridge.refreshCache() == 0;
        } catch (IOException e) {
            answered = false;
        }
        boolean wasLost = Boolean.TRUE.equals(lost.get(bridge));
        lost.put(bridge, !answered);
        if (!answered) {
            if (!wasLost) {
                notificationManager.notifyAll(new PHNotificationManager.Event() {
                    public void send(PHSDKListener l) {
                        l.onConnectionLost(ap);
                    }
                });
            }
            return;
        }
        if (wasLost) {
            notificationManager.notifyAll(new PHNotificationManager.Event() {
                public void send(PHSDKListener l) {
                    l.onConnectionResumed(bridge);
                }
            });
        }
        notificationManager.notifyAll(new PHNotificationManager.Event() {
            public void send(PHSDKListener l) {
                // This stub always passes an empty list of update types, while the real SDK lists
                // which caches changed, so code that checks for a given type finds nothing here.
                l.onCacheUpdated(new ArrayList<Integer>(), bridge);
            }
        });
    }
}
