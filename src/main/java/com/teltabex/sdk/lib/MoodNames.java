/*
 * A fixed set of mood names, each carrying a display string returned by getValue; each string
 * differs from its constant's name only in capitalization.
 */
package com.teltabex.sdk.lib;

public enum MoodNames {
    ENERGIZE("Energize"),
    RELAX("Relax"),
    FOCUS("Focus"),
    REST("Rest"),
    SEXY("Sexy"),
    PARTY("Party"),
    LOUNGE("Lounge"),
    ROMANCE("Romance"),
    TV("Tv"),
    SOCIALIZE("Socialize"),
    EVENT("Event"),
    MEETING("Meeting");

    /**
     * Set once by the constructor, for example "Tv" for TV.
     */
    private String value;

    private MoodNames(String value) {
        this.value = value;
    }

   public String getValue() {
        return value;
    }
}
