// Stand-in for the Philips Hue Java SDK: listener of a scene call (save, activate, light state, delete).
package com.philips.lighting.hue.listener;

import com.philips.lighting.model.PHScene;

import java.util.List;

public interface PHSceneListener extends PHResultListener {
    void onSceneReceived(PHScene scene);

    void onScenesReceived(List<PHScene> scenes);
}
