// Stand-in for the Philips Hue Java SDK: a schedule of the bridge (a scene or a group light state at a time,
// once or on the days of a 7-bit day mask).
package com.philips.lighting.model;

import java.util.Date;

public class PHSchedule {
    public enum RecurringDay {
        RECURRING_NONE(0), RECURRING_ALL_DAY(127);

        private final int value;

        RecurringDay(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private String name;
    private String identifier;
    private String sceneIdentifier;
    private String description;
    private Date date;
    private int recurringDays;
    private boolean localTime;
    private boolean autoDelete;
    private String groupIdentifier;
    private PHLightState lightState;
    // A relative time ("PT.." on the bridge): a timer, not a schedule at a date.
    private boolean timer;

    public PHSchedule(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getSceneIdentifier() {
        return sceneIdentifier;
    }

    public void setSceneIdentifier(String sceneIdentifier) {
        this.sceneIdentifier = sceneIdentifier;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getRecurringDays() {
        return recurringDays;
    }

    public void setRecurringDays(int recurringDays) {
        this.recurringDays = recurringDays;
    }

    public void setLocalTime(boolean localTime) {
        this.localTime = localTime;
    }

    boolean isLocalTime() {
        return localTime;
    }

    public void setAutoDelete(boolean autoDelete) {
        this.autoDelete = autoDelete;
    }

    boolean isAutoDelete() {
        return autoDelete;
    }

    public void setGroupIdentifier(String groupIdentifier) {
        this.groupIdentifier = groupIdentifier;
    }

    String getGroupIdentifier() {
        return groupIdentifier;
    }

    public void setLightState(PHLightState lightState) {
        this.lightState = lightState;
    }

    PHLightState getLightState() {
        return lightState;
    }

    boolean isTimer() {
        return timer;
    }

    void setTimer(boolean timer) {
        this.timer = timer;
    }
}
