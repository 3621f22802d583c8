// Stand-in for the Philips Hue Java SDK: the bridge's firmware update state; the constants' order is the bridge's
// "swupdate.updatestate" number (0 nothing, 1 downloading, 2 ready to install, 3 installing).
package com.philips.lighting.model;

public class PHSoftwareUpdateStatus {
    public enum PHStateType {
        NO_UPDATE, DOWNLOADING, READY_TO_INSTALL, INSTALLING_UPDATES
    }

    private PHStateType state = PHStateType.NO_UPDATE;

    public PHStateType getState() {
        return state;
    }

    public void setState(PHStateType state) {
        this.state = state;
    }
}
