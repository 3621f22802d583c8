package com.teltabex.sdk.lib.model.schedule;

// Object used for sunrise, sunset, and sun reliant astrological schedules
public class SunriseObject {
    public String sunTime;
    /**
     * Hour and minutes stay zero until set.
     */
    public int minutes = 0;
    public int hour = 0;
    public String scheduleId;
}
