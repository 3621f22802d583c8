// Stand-in for the Philips Hue Java SDK: listener of a group call (create, update, group light state).
package com.philips.lighting.hue.listener;

import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHGroup;

import java.util.List;

public interface PHGroupListener extends PHResultListener {
    void onCreated(PHGroup group);

    void onReceivingAllGroups(List<PHBridgeResource> groups);

    void onReceivingGroupDetails(PHGroup group);
}
