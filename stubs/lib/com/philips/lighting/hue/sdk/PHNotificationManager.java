// Stand-in for the Philips Hue Java SDK: the registered PHSDKListeners; every one hears every SDK event.
package com.philips.lighting.hue.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PHNotificationManager {
    private final List<PHSDKListener> listeners = new CopyOnWriteArrayList<>();

    PHNotificationManager() {
    }

    public void registerSDKListener(PHSDKListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void unregisterSDKListener(PHSDKListener listener) {
        listeners.remove(listener);
    }

    interface Event {
        void send(PHSDKListener listener);
    }

    // Calls each listener in turn; one listener's failure does not keep the event from the others.
    void notifyAll(Event event) {
        for (PHSDKListener l : listeners) {
            try {
                event.send(l);
            } catch (RuntimeException e) {
                System.err.println("PHSDKListener " + l.getClass().getName() + " failed: " + e);
                e.printStackTrace();
            }
        }
    }
}
