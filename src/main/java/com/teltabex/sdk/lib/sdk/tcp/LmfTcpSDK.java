/*
 * Keeps one shared SDK object for TCP bridges. connect copies the bridges and listener into
 * fields, then starts one thread per bridge; each thread builds a TcpBridgeConnector that loads
 * that bridge's lights and reports to the listener. connect returns before any thread finishes,
 * and init and discover do nothing.
 */
package com.teltabex.sdk.lib.sdk.tcp;

import com.teltabex.sdk.lib.model.lmf.LmfBridge;
import com.teltabex.sdk.lib.model.tcp.LmfTcpBridge;
import com.teltabex.sdk.lib.sdk.LmfManufacturerSDK;
import com.teltabex.sdk.lib.sdk.listeners.LmfManufacturerSDKListener;

import java.util.ArrayList;
import java.util.List;

public class LmfTcpSDK extends LmfManufacturerSDK {

    public static int PRETTY_PRINT_INDENT_FACTOR = 4;

    private static LmfTcpSDK instance;
    private String token;
    private List<LmfBridge> bufferBridges = new ArrayList<LmfBridge>();
    private LmfManufacturerSDKListener callback = null;

    /**
     * Creates the instance on the first call and hands back that same object on every later call.
     */
    public static LmfTcpSDK getInstance() {
        if(instance == null) {
            instance = new LmfTcpSDK();
        }
        return instance;
    }

    @Override
    public void init() {

    }

    @Override
    public void discover() {

    }

    @Override
    public void connect(List<LmfBridge> bridges, LmfManufacturerSDKListener mySDKListener) {

        bufferBridges.clear();
        // The list is copied, so later changes to the caller's list do not reach bufferBridges.
        bufferBridges = new ArrayList<LmfBridge>(bridges);
        // Workers report to the listener passed to this call, even if connect is called again.
        callback = mySDKListener;
        final LmfManufacturerSDKListener listener = mySDKListener;

        List<LmfBridge> bridgesWithLights = new ArrayList<LmfBridge>();

        for (final LmfBridge bridge : bridges) {
            // The cast runs on the calling thread, so a bridge that is not an LmfTcpBridge makes
            // connect throw after threads for earlier bridges have already started.
            final LmfTcpBridge tcpBridge = (LmfTcpBridge)bridge;
            new Thread() {
                @Override
                public void run() {
                    try {
                        TcpBridgeConnector bridgeRetriever = new TcpBridgeConnector(tcpBridge);
                        bridgeRetriever.loadLights(listener);
                    }catch (Exception e) {
                        // Any exception from building the connector or loading lights marks the
                        // bridge disconnected and reports it; with a null listener the bridge is
                        // left as it was and nothing is reported.
                        if (listener != null) {
                            tcpBridge.setIsConnected(false);
                            listener.onBridgeConnectionError(tcpBridge);
                        }
                    }
                }
            }.start();



        }
    }


}
