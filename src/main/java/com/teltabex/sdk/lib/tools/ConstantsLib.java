/*
 * Holds string constants shared across the library: JSON keys, prefixes and suffixes for building
 * keys, URL pieces, header names, fixture and scene kind labels, and date patterns. The mood
 * serializers and deserializer read and write color, red, green, blue, brightness, ct and
 * general_brightness through these names, and the deserializer spots group entries by GROUP_.
 * Changing a value changes the keys written to stored JSON and the keys expected when reading it
 * back, so older data would no longer match.
 */
package com.teltabex.sdk.lib.tools;

public class ConstantsLib {

    /**
     * Each underscore-led form differs from its counterpart in the group below only by that
     * leading underscore.
     */
    public static final String _DOWN_ILLUM = "_down_illum";
    public static final String _UP_ILLUM = "_up_illum";
    public static final String _GLOW_ILLUM = "_glow_illum";
    public static final String _UPDOWN_ILLUM = "_updown_illum";
    public static final String UPDOWN_ILLUM = "updown_illum";
    public static final String UP_ILLUM = "up_illum";
    public static final String DOWN_ILLUM = "down_illum";
    public static final String GLOW_ILLUM = "glow_illum";

    /**
     * Standard names that Java accepts for a charset, a message digest algorithm and an SSL
     * context protocol.
     */
    public static final String UTF8 = "UTF-8";
    public static final String SHA1 = "SHA-1";
    public static final String TLS = "TLS";

    /**
     * The path pieces carry their own slashes, and HTTP ends with the scheme separator, so pieces
     * join without extra separators.
     */
    public static final String API = "/api/";
    public static final String SCENES = "/scenes/";
    public static final String HTTP = "http://";

    public static final String NONE = "none";
    public static final String FLOOR = "floor";
    public static final String PENDANT = "pendant";
    public static final String LINEAR_STRIP = "linearstrip";
    public static final String WALLSCONCE = "wallsconce";
    public static final String TABLE = "table";
    public static final String UPLIGHT = "uplight";
    public static final String MEETING = "meeting";
    public static final String STEPLIGHT = "steplight";
    public static final String DOWNLIGHT = "downlight";

    public static final String SUNRISE = "sunrise";
    public static final String SUNSET = "sunset";
    public static final String TIMER = "timer";
    public static final String SCHEDULER = "scheduler";

    public static final String SCHEDULE_DESC_SUNRISE= "SR";
    public static final String SCHEDULE_DESC_SUNSET = "SS";

    /**
     * Keys inside the color object of each light state in mood JSON; CT sits beside color in that
     * state.
     */
    public static final String BLUE = "blue";
    public static final String RED = "red";
    public static final String GREEN = "green";

    public static final String CT = "ct";

    public static final String OTHER = "other";

    public static final String LUMIFY = "Lumify";

    /**
     * Header names and the JSON media type for request headers.
     */
    public static final String ACCEPT = "Accept";
    public static final String APPLICATION_JSON = "application/json";
    public static final String CONTENT_TYPE = "Content-type";

    public static final String NAME = "name";
    public static final String KEYS = "keys";
    public static final String COLOR = "color";
    public static final String BRIGHTNESS = "brightness";
    public static final String GENERAL_BRIGHTNESS = "general_brightness";

    /**
     * Mood entity ids built by the deserializer use this same @ between a light identifier and its
     * bridge MAC.
     */
    public static final String AT = "@";
    public static final String UNDERSCORE = "_";

    public static final String OFF_ = "off_";

    public static final String VERSION_ = "version_";
    public static final String DID_NOT_WORK = "Did not work!";
    public static final String LOGO = "mobileLogo";
    public static final String MOODS_LIST = "moodsList";
    public static final String ID = "id";
    public static final String CUSTOM_MOOD = "project_moods_settings";
    public static final String CUSTOM_COLOR_SETTINGS = "custom_colorsettings";

    /**
     * The deserializer treats any key containing GROUP_ as a room group and takes the text after
     * its first occurrence as the room name. ALL_GROUPS and ALL_ROOMS hold the same text.
     */
    public static final String GROUP_ = "group_";
    public static final String ALL_GROUPS = "All Rooms";
    public static final String ALL_ROOMS = "All Rooms";
    public static final String TABLE_LIGHT = "Tablelight";

    public static final String _99999 = "99999";
    public static final String ZERO = "0";

    public static final String PROFILE_ID = "profile_id";
    public static final String PROFILE_USERNAME = "profile_username";
    public static final String PROFILE_PERMISSIONS = "permissions";
    public static final String ACTIVE_PROFILE_ID = "active_profile_id";

    public static final String TRANSITION_TIME= "transitiontime";

    public static final String BRIDGE_MANAGER = "bridgemanager";
    public static final String GREENWAVE_BRIDGE = "GreenwaveBridge";
    public static final String PHILIPHS_HUE_BRIDGE = "PhilipsHueBridge";
    public static final String TEMPLATE_ID = "template_id";

    /**
     * Date patterns in java.text pattern letters: year-month-day and hour:minute split by a slash;
     * day, full month name and year with seconds; and the first form with seconds added.
     */
    public static final String DATA_FORMAT_YMD = "yyyy-MM-dd/HH:mm";
    public static final String DATA_FORMAT_DMY = "dd:MMMM:yyyy HH:mm:ss";
    public static final String DATA_FORMAT_YMDHms = "yyyy-MM-dd/HH:mm:ss";

    public static final String PROFILE_NAME = "profile_name";
    public static final String CLEANING_MODE_ = "cleaning_mode_";

    public static final String ACEHOTEL = "acehotel";
    public static final String PROFILE_ = "profile_";
    public static final String OFF_BIG = "Off";
    public static final String LIGHTS = "lights";
    public static final String ROOMS = "rooms";
    public static final String OFF = "off";

    public static final String SCHEDULE_ = "schedule_";
    public static final String TIMER_ = "timer_";

    public static final String CLEANING = "cleaning";
    public static final String BEFORE_CLEANING = "before_cleaning";
    public static final String BEFORE_CLEANING_ = "before_cleaning_";

    public static final String FFFE = "fffe";
}
