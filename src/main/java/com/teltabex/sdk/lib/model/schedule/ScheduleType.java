/*
 * Schedule kinds, each bound to a fixed integer, with a lookup from an integer back to its kind.
 */
package com.teltabex.sdk.lib.model.schedule;

public enum ScheduleType {
    UnknownSchedule(-1),
    RecurringSchedule(0),
    AstrologicalSchedule(1),
    SleepTimer(2),
    WakeupTimer(3),
    SunriseTimer(4),
    SunsetTimer(5);

    private int _value;

    ScheduleType(int Value) {
        this._value = Value;
    }
    public int getValue() {
        return _value;
    }

    /**
     * Scans all constants; an unmatched value such as 7 yields null, while only -1 yields
     * UnknownSchedule.
     */
    public static ScheduleType fromInt(int bleValue) {
        for (ScheduleType status : ScheduleType.values())
            if (status.getValue() == bleValue)
                return status;
        return null;
    }
}
