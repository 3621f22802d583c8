package com.teltabex.sdk.lib.model.lmf;

import com.teltabex.sdk.lib.utils.LmfUtils;

/**
 * Abstract class defining unconnected bridges. Before connectiong to a real bridge an unconnected
 * bridge is discovered.
 */
public abstract class LmfUnconnectedBridge {

    /**
     * Special callback to inform the caller if the connection attempt was successfull
     * or if there was some kind of error.
     */
    public interface ConnectCallback {
        void successfull();

        void error(LmfUnconnectedBridge myUnconnectedBridge, ConnectError connectError);
    }

    /**
     * Describes which type of error occurred while connecting.
     */
    public enum ConnectError {
        /**
         * General error, should be avoid
         */
        UNKNOWN,
        /**
         * Authentication needed from user
         */
        AUTHENTICATION_REQUIRED,
        /**
         * Connection not established
         */
        IO_EXCEPTION,

        /**
         * Bridge already connected
         */
        ALREADY_CONNECTED
    }

    public boolean connecting = false;

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Public and never reset here once set, so an instance connects at most once unless something
     * outside clears it.
     */
    public boolean alreadyConnected = false;

    public abstract LmfBridge.BridgeType getType();

    public abstract String getMacAddress();

    protected abstract String getIp();

    private String authenticationInformation = null;

    public String getAuthenticationInformation() {
        return authenticationInformation;
    }

    public void setAuthenticationInformation(String authenticationInformation) {
        this.authenticationInformation = authenticationInformation;
    }

    /**
     * Start connecting to the bridge, the callback will be called in case of error or upon
     * success.
     *
     * @param connectCallback
     */
    public final void connectWithAuthenticationInformation(final ConnectCallback connectCallback) {
        // While an attempt is in progress, a second call is dropped without invoking its callback;
        // after success, callers get ALREADY_CONNECTED instead.
        if (!connecting && !alreadyConnected) {
            connecting = true;
            connectBridgeWithAuthenticationInformation(new ConnectCallback() {
                @Override
                public void successfull() {
                    // Flags are updated before forwarding, so a call made from the caller's
                    // callback sees the new state.
                    alreadyConnected = true;
                    connecting = false;
                    connectCallback.successfull();
                }

                @Override
                public void error(LmfUnconnectedBridge myUnconnectedBridge, ConnectError connectError) {
                    // Only connecting is cleared on error, so a later call can retry.
                    connecting = false;
                    connectCallback.error(myUnconnectedBridge, connectError);
                }
            });
        } else if (alreadyConnected) {
            connectCallback.error(this, ConnectError.ALREADY_CONNECTED);
        }
    }

    /**
     * Conrecte method how to connect to the bridge
     *
     * @param connectCallback callback to inform sender about result
     */
    protected abstract void connectBridgeWithAuthenticationInformation(ConnectCallback connectCallback);

    /**
     *2 Unconnected Bridges are equal when they have the same mac address.
     *
     * @param obj
     * @return
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LmfUnconnectedBridge) {
            LmfUnconnectedBridge myBridge = (LmfUnconnectedBridge) obj;
            // Mac addresses match case-insensitively; if either is null the bridges are unequal,
            // even an instance compared with itself.
            if (getMacAddress() != null && myBridge.getMacAddress() != null)
                return myBridge.getMacAddress().equalsIgnoreCase(getMacAddress());
        }
        return false;
    }

    /**
     * Hash code consistent with {@link #equals(Object)}: based on the mac address, ignoring case.
     *
     * @return
     */
    @Override
    public int hashCode() {
        String macAddress = getMacAddress();
        if (macAddress == null)
            return 0;
        return LmfUtils.caseInsensitiveHash(macAddress);
    }

}
