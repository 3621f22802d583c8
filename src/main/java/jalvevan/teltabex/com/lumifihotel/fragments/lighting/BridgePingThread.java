/*
 * Polls each unpaired bridge in a list with a pairing POST every five seconds until stopped, and
 * on a successful reply stores the returned username as that bridge's token and tells a listener.
 * The loop sends requests through TrustAllHttpTask without waiting for them. Replies arrive in
 * callbacks that change the shared BridgeInfo objects, and the loop skips those objects from then
 * on because they are marked paired. A volatile running flag, cleared by requestStop, ends the
 * loop and makes any late reply be ignored.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.lighting;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.logging.Log2;
import jalvevan.teltabex.com.lumifihotel.fragments.replacebulbs.models.BridgeInfo;
import jalvevan.teltabex.com.lumifihotel.network.TrustAllHttpTask;

class BridgePingThread extends Thread {
    ArrayList<BridgeInfo> bridges;
    /**
     * Gets the current time in milliseconds appended in the constructor, so "lum" becomes
     * something like "lum1234567"; that value is sent as devicetype in every request from this
     * thread.
     */
    String deviceType = "lum";
    /**
     * Read before each pass and in every reply callback; it is volatile so that a requestStop call
     * from another thread is seen by both.
     */
    public volatile boolean running;
    PairingListener listener;

    BridgePingThread(ArrayList<BridgeInfo> bridges, PairingListener listener) {
        this.bridges = bridges;
        this.running = true;
        this.deviceType = deviceType.concat(String.valueOf(Calendar.getInstance().getTimeInMillis()));
        Log2.error("bridge ping started");
        this.listener = listener;
    }

    @Override
    public void run() {
        if (!this.running) {
            return;
        }
        // bridges.size() is read here, so the list passed in must not be null.
        Log2.error("ping before  while!!!!,size-" + this.bridges.size());
        while (this.running) {
            for (final BridgeInfo bridgeInfo : this.bridges) {
                // Once a reply has marked a bridge paired, no more POSTs are sent to it.
                if (bridgeInfo.isPaired())
                    continue;
                String url = bridgeInfo.getBridge().getIp();
                String json = null;
                String[] urlTokens;
                TrustAllHttpTask.ResponseCallback call = new TrustAllHttpTask.ResponseCallback() {

                    @Override
                    public void onResponse(String result, int status) {
                        if (!running)
                            return;
                        // A cheap substring check runs before any parsing. Replies without
                        // "success", such as error arrays, leave the bridge unpaired, so it is
                        // tried again on the next pass.
                        if (result != null && result.contains("success")) {
                            try {
                                JSONArray arr = new JSONArray(result);
                                JSONObject success = arr.getJSONObject(0);
                                // Expects a reply shaped like [{"success":{"username":...}}]; any
                                // other shape throws and is only logged.
                                JSONObject jsob = success.getJSONObject("success");
                                Log2.error("bridge response received");
                                String token = jsob.getString("username");
                                bridgeInfo.setToken(token);
                                bridgeInfo.getBridge().setApiToken(token);
                                bridgeInfo.setPaired(true);
                                bridgeInfo.setSelected(true);
                                bridgeInfo.setTokenValid(true);
                                bridgeInfo.setReachable(true);
                                listener.onPaired();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log2.error("bridge error=" + e.toString());
                            }
                        }
                    }

                    @Override
                    public void onError(String result) {
                    }
                };
                urlTokens = (new String[]{"POST", "http://" + url + "/api",
                        json});
                JSONObject jSONObject = new JSONObject();
                try {
                    jSONObject.accumulate("devicetype", this.deviceType);
                } catch (JSONException e) {
                    Log2.error("devicetype error" + e.toString());
                }
                urlTokens[2] = jSONObject.toString();
                // execute returns at once and the reply comes through call. A fresh request
                // therefore goes out on every pass for as long as a bridge stays unpaired.
                new TrustAllHttpTask(call).execute(urlTokens);

            }
            try {
                // An interrupt is only logged; only running ends the loop. After requestStop, the
                // thread exits when its current sleep ends, up to five seconds later.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Log2.error(e.toString());
            }
        }
    }

    public void requestStop() {
        running = false;
    }

    public interface PairingListener {
        void onPaired();
    }
}
