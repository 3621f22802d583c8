/*
 * Holds the parsed mood configuration and decides which moods to show and how to find them.
 * init(String) parses the global Config, whose default_layers list is the base mood set. The
 * four-argument init builds a filtered Config for each profile id in customConfigs. getMoods picks
 * one list for the active profile from LmfSDK: a stored custom list, the project-ordered subset
 * from getProjectMoods, the fixed subset from getCrestronMoods, or the full default list. The
 * lookup methods search a profile's custom list before the defaults, and init(String) must run
 * before any method that reads config.default_layers.
 */
package com.teltabex.sdk.lib.managers;

import android.content.Context;

import com.google.gson.Gson;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.model.config.Config;
import com.teltabex.sdk.lib.model.config.ConfigMood;
import com.evtetia.lib.CustomMood;
import com.evtetia.lib.Profile;

import app.logging.Log2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LmfConfigManager {

    public static final String TAG = "LmfConfigManager";
    private static LmfConfigManager instance;

    /**
     * Stays null until init(String) parses successfully; a failed parse keeps whatever value it
     * had before.
     */
    private Config config;
    /**
     * Filtered configs keyed by profile id; each call of the four-argument init replaces that
     * profile's earlier entry.
     */
    HashMap<String, Config> customConfigs = new HashMap<>();

    private LmfConfigManager() {

    }

    public static LmfConfigManager getInstance() {
        if (instance == null) {
            instance = new LmfConfigManager();
        }
        return instance;
    }

    public void init(String configJson) {
        try {
            config = new Gson().fromJson(configJson, Config.class);
        } catch (Exception e) {
            // Parse failures are only logged, so callers get no signal and config keeps its
            // previous value.
            Log2.error(e.toString());
        }
    }

    /**
     * Returns the base moods named in the active profile's project_moods, in that list's order, or
     * null when none resolve. The first pass maps default_layers by lower-cased title, and a later
     * layer with the same title overwrites an earlier one. An active profile and a parsed config
     * are required.
     */
    public ArrayList<ConfigMood> getProjectMoods() {

        ConfigMood energizeMood = null;
        ConfigMood relaxMood = null;
        ConfigMood focusMood = null;
        ConfigMood restMood = null;
        ConfigMood sexyMood = null;
        ConfigMood partyMood = null;
        ConfigMood loungeMood = null;
        ConfigMood romanceMood = null;
        ConfigMood tvMood = null;
        ConfigMood socializeMood = null;
        ConfigMood eventMood = null;
        ConfigMood meetingMood = null;

        for (ConfigMood mood : config.default_layers) {
            switch (mood.getTitle().toLowerCase()) {
                case "energize":
                    energizeMood = mood;
                    break;
                case "relax":
                    relaxMood = mood;
                    break;
                case "focus":
                    focusMood = mood;
                    break;
                case "rest":
                    restMood = mood;
                    break;
                case "sexy":
                    sexyMood = mood;
                    break;
                case "party":
                    partyMood = mood;
                    break;
                case "lounge":
                    loungeMood = mood;
                    break;
                case "romance":
                    romanceMood = mood;
                    break;
                case "tv":
                    tvMood = mood;
                    break;
                case "socialize":
                    socializeMood = mood;
                    break;
                case "event":
                    eventMood = mood;
                    break;
                case "meeting":
                    meetingMood = mood;
                    break;
            }
        }

        ArrayList<ConfigMood> projectMoods = new ArrayList<>();

        // A known name with no matching base mood inserts a null element, which is removed
        // after the loop.
        if (LmfSDK.getInstance().getActiveProfile().project_moods != null &&
                LmfSDK.getInstance().getActiveProfile().project_moods.size() > 0) {
            int index = 0;
            for (String moodName : LmfSDK.getInstance().getActiveProfile().project_moods) {

                // index follows the position in project_moods, but unknown names add nothing, so
                // it can run past the list end; clamping it to size makes add() append instead of
                // throwing. Example: [relax, foo, focus] puts relax at 0 and skips foo, then index
                // 2 > size 1 is clamped to 1, giving [relax, focus].
                if (index > projectMoods.size()) {

                    index = projectMoods.size();

                }

                // Names match case-insensitively, and a name outside the twelve cases is ignored.
                switch (moodName.toLowerCase()) {
                    case "energize":
                        projectMoods.add(index, energizeMood);

                        break;

                    case "relax":
                        projectMoods.add(index, relaxMood);
                        break;

                    case "focus":
                        projectMoods.add(index, focusMood);
                        break;

                    case "rest":
                        projectMoods.add(index, restMood);
                        break;

                    case "sexy":
                        projectMoods.add(index, sexyMood);

                        break;

                    case "party":
                        projectMoods.add(index, partyMood);
                        break;

                    case "lounge":
                        projectMoods.add(index, loungeMood);

                        break;

                    case "romance":
                        projectMoods.add(index, romanceMood);
                        break;

                    case "tv":
                        projectMoods.add(index, tvMood);

                        break;

                    case "socialize":
                        projectMoods.add(index, socializeMood);
                        break;

                    case "event":
                        projectMoods.add(index, eventMood);

                        break;

                    case "meeting":
                        projectMoods.add(index, meetingMood);
                        break;
                }

                index++;
            }
        }

        projectMoods.removeAll(Collections.singleton(null));

        if (projectMoods != null && projectMoods.size() > 0) {
            return projectMoods;
        }

        // An empty result comes back as null rather than an empty list, and callers test for null
        // to fall back.
        return null;
    }

    /**
     * Picks the list in priority order. A missing or blank username gets project moods, else the
     * defaults. A username containing either marker on the following lines gets getCrestronMoods.
     * A flagged custom-moods profile with a stored config gets its custom list. Otherwise it gets
     * project moods, then the defaults. With no active profile the full default list is returned.
     */
    public List<ConfigMood> getMoods() {

        if (LmfSDK.getInstance().getActiveProfile() != null) {

            if (LmfSDK.getInstance().getActiveProfile().getProfileUsername() == null ||
                    LmfSDK.getInstance().getActiveProfile().getProfileUsername().equalsIgnoreCase("")) {
                ArrayList<ConfigMood> projectMoods = getProjectMoods();
                if (projectMoods != null) {
                    return projectMoods;
                }
                return config.default_layers;
            }

            if (LmfSDK.getInstance().getActiveProfile().getProfileUsername().toLowerCase().contains("1hotelcp") ||
                    LmfSDK.getInstance().getActiveProfile().getProfileUsername().toLowerCase().contains("crestron")) {
                return getCrestronMoods();
            }

            // Both the profile's hasCustomMoods flag and a stored entry are needed here, whereas
            // getMoodByName, getMoodIndex and getDefaultMoods use a stored entry whatever the
            // flag.
            if (LmfSDK.getInstance().getActiveProfile().hasCustomMoods() &&
                    customConfigs.containsKey(LmfSDK.getInstance().getActiveProfile().getId())) {
                if (customConfigs.get(LmfSDK.getInstance().getActiveProfile().getId()) != null) {
                    return customConfigs.get(LmfSDK.getInstance().getActiveProfile().getId()).default_layers;
                }
            }
            ArrayList<ConfigMood> projectMoods = getProjectMoods();
            if (projectMoods != null) {
                return projectMoods;
            }
        }

        return config.default_layers;
    }

    /**
     * Keeps the default moods titled energize, relax, rest, lounge, tv or event, then reorders the
     * first four. If they appear in that config order, swap(3,1) gives [energize, lounge, rest,
     * relax] and swap(2,3) gives [energize, lounge, relax, rest]. Fewer than four matches make
     * Collections.swap throw IndexOutOfBoundsException.
     */
    public List<ConfigMood> getCrestronMoods() {

        ArrayList<ConfigMood> moods = new ArrayList<>();

        for (ConfigMood mood : config.default_layers) {
            if (mood.getTitle().toLowerCase().equalsIgnoreCase("energize") ||
                    mood.getTitle().toLowerCase().equalsIgnoreCase("relax") ||
                    mood.getTitle().toLowerCase().equalsIgnoreCase("rest") ||
                    mood.getTitle().toLowerCase().equalsIgnoreCase("lounge") ||
                    mood.getTitle().toLowerCase().equalsIgnoreCase("tv") ||
                    mood.getTitle().toLowerCase().equalsIgnoreCase("event")) {
                moods.add(mood);
            }
        }

        Collections.swap(moods, 3, 1);
        Collections.swap(moods, 2, 3);

        return moods;
    }

    /**
     * Matches title or custom title, ignoring case, in the active profile's custom list first and
     * then in the defaults; returns null when neither has it.
     */
    public ConfigMood getMoodByName(String name) {

        String profileId = LmfSDK.getInstance().getActiveProfile().getId();

        if (customConfigs.containsKey(profileId)) {
            Config itemConfig = customConfigs.get(profileId);
            for (ConfigMood configMood : itemConfig.default_layers) {
                if (configMood.getTitle().equalsIgnoreCase(name) ||
                        configMood.getCustomTitle().equalsIgnoreCase(name)) {
                    return configMood;
                }
            }
        }

        for (ConfigMood mood : config.default_layers) {

            if (mood.getTitle().equalsIgnoreCase(name) ||
                    mood.getCustomTitle().equalsIgnoreCase(name)) {
                return mood;
            }
        }
        return null;
    }

    /**
     * Gives the position of the first mood with the same title, ignoring case, in the custom list
     * if found there, else in default_layers, else -1. The index belongs to whichever list
     * matched, so it is not a position in getMoods().
     */
    public int getMoodIndex(ConfigMood mood) {

        String profileId = LmfSDK.getInstance().getActiveProfile().getId();

        if (mood == null) {
            return -1;
        }

        if (customConfigs.containsKey(profileId)) {
            Config itemConfig = customConfigs.get(profileId);
            int i = -1;
            for (ConfigMood configMood : itemConfig.default_layers) {
                i++;
                if (configMood.getTitle().equalsIgnoreCase(mood.getTitle())) {
                    return i;
                }
            }
        }

        int i = -1;
        for (ConfigMood configMood : config.default_layers) {
            i++;
            if (configMood.getTitle().equalsIgnoreCase(mood.getTitle())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the stored custom list itself whenever the profile has one, else the default list
     * itself; neither is a copy.
     */
    public List<ConfigMood> getDefaultMoods() {

        String profileId = LmfSDK.getInstance().getActiveProfile().getId();

        if (customConfigs.containsKey(profileId)) {
            Config itemConfig = customConfigs.get(profileId);

            return itemConfig.default_layers;
        }

        return config.default_layers;
    }

    /**
     * Searches only the project-ordered list, so it returns null when the profile has no project
     * moods, even for a name present in the defaults.
     */
    public ConfigMood getProjectMoodByName(String name) {

        ArrayList<ConfigMood> projectMoods = getProjectMoods();

        if (projectMoods != null) {

            for (ConfigMood mood : projectMoods) {

                if (mood.getTitle().equalsIgnoreCase(name) ||
                        mood.getCustomTitle().equalsIgnoreCase(name)) {
                    return mood;
                }
            }

        }

        return null;
    }

    /**
     * Unlike getMoodIndex, this position is within whatever getMoods currently returns, so it
     * shifts with the profile's username, custom and project settings.
     */
    public int getProjectMoodIndex(ConfigMood mood) {

        int i = -1;
        for (ConfigMood configMood : getMoods()) {
            i++;
            if (configMood.getTitle().equalsIgnoreCase(mood.getTitle())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * For each enabled entry of profile.custom_moods, in that order, keeps the first parsed layer
     * whose title equals the base name exactly, with case counted. Disabled moods and base names
     * with no layer are dropped. It then sets the profile's custom flag and stores the raw JSON
     * through the profile manager.
     */
    public void init(String configJson, boolean isCustom, Profile profile, Context context) {
        try {

            String profileId = profile.getId();

            Config connfig = new Gson().fromJson(configJson, Config.class);

            Config customConfig = new Config();

            customConfig.default_layers = new ArrayList<>();

            // Keep only the enabled custom moods, in the profile's order
            for (CustomMood custMood : profile.custom_moods) {

                if (custMood.getEnabled()) {
                    for (ConfigMood mood : connfig.default_layers) {
                        if (custMood.getBaseName().equals(mood.getTitle())) {
                            customConfig.default_layers.add(mood);
                            break;
                        }
                    }
                }
            }

            // The put comes before the flag and the stored JSON, so a failure in those later steps
            // still leaves the new config in place; any exception is logged and swallowed.
            customConfigs.put(profileId, customConfig);

            profile.setHasCustomMoods(isCustom);

            LmfSDK.getInstance().getLmfProfileManager().storeCustomMoodsConfigForProfile(context, profile, configJson);

        } catch (Exception e) {
            Log2.error("!!!!!!!!!!!11" + TAG + ": ERROR " + e.toString());
        }
    }

}
