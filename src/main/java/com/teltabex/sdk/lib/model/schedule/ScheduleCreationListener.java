/*
 * Callback with three plain notifications and onError, which carries an integer code and a
 * message.
 */
package com.teltabex.sdk.lib.model.schedule;

public interface ScheduleCreationListener {
    void onCreated();
    void onStateUpdate();
    void onSuccess();
    void onError(int errorCode, String errorMessage);
}
