/*
 * Stand-in for an Answers custom event (com.crashlytics.android.answers.CustomEvent): a named
 * event handed to the no-op Answers.logCustom.
 */
package com.crashlytics.android.answers;

public class CustomEvent {

    private final String eventName;

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public String toString() {
        return "CustomEvent " + eventName;
    }
}
