// Stand-in for the Philips Hue Java SDK: the result callbacks every bridge-call listener has; PHBridge calls
// exactly one of them per request (saveSceneWithCurrentLightStates: onStateUpdate with the new id, then onSuccess).
package com.philips.lighting.hue.listener;

import com.philips.lighting.model.PHHueError;

import java.util.List;
import java.util.Map;

public interface PHResultListener {
    void onSuccess();

    void onError(int code, String message);

    void onStateUpdate(Map<String, String> successAttributes, List<PHHueError> errors);
}
