/*
 * MoodItem holds one placed mood tile and works out its display title, its background and its
 * known, unknown or off flags from a mood index looked up in the SDK's configured mood list.
 * setMood and restoreMood follow the same order: classify the index, set the title and background,
 * rename "meeting" for "acehotel" profiles, then let updateTitleForPairedMood join paired mood
 * names in TCP profiles. saveCurrentMood and restoreMood share savedMoodIndex so a tile can be
 * changed and then put back.
 */
package jalvevan.teltabex.com.lumifihotel.model;

import android.graphics.Color;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.MoodNames;
import com.teltabex.sdk.lib.managers.LmfConfigManager;
import com.teltabex.sdk.lib.managers.LmfConnectionManager;
import com.teltabex.sdk.lib.model.config.ConfigMood;
import com.evtetia.lib.ProfileScheduler;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MoodItem {
    public float posX, posY;
    public String title;
    /**
     * Default background, also kept for the unknown case, since setMood never changes the colour
     * there.
     */
    public int backgroundColor = Color.parseColor("#99000000");
    public int offBackgroundColor = Color.parseColor("#99424949");

    /**
     * A non-negative index other than 77 is used as a position in getMoods(), so it must be inside
     * that list.
     */
    public int moodIndex; // 77 is unknown index, -1 if off
    /**
     * The constructor overwrites this with the index left after setMood, which can be 0 for an
     * unknown mood outside TCP profiles.
     */
    public int savedMoodIndex = -1;

    public boolean isUnknown = false;
    public boolean isOff = false;
    public boolean isKnownMood = false;

    /**
     * Not final, so every MoodItem reads the current value of this static field.
     */
    public static int OFF_MOOD_INDEX = -1;

    /**
     * Keys are lowercase mood titles; the values are drawable resource ids, not colours, and the
     * map cannot be changed after creation.
     */
    public static Map<String, Integer> MOOD_ICONS = createMap();

    private static Map<String, Integer> createMap() {
        Map<String, Integer> locMap = new HashMap<>();
        locMap.put("energize", R.drawable.energize_sch);
        locMap.put("relax", R.drawable.relax_sch);
        locMap.put("focus", R.drawable.focus_sch);
        locMap.put("rest", R.drawable.rest_sch);
        locMap.put("sexy", R.drawable.sexy_sch);
        locMap.put("party", R.drawable.party_sch);
        locMap.put("lounge", R.drawable.lounge_sch);
        locMap.put("romance", R.drawable.romance_sch);
        locMap.put("tv", R.drawable.tv_sch);
        // Socialize shares the lounge icon and event shares the party icon.
        locMap.put("socialize", R.drawable.lounge_sch);
        locMap.put("event", R.drawable.party_sch);
        locMap.put("meeting", R.drawable.meeting_sch);

        return Collections.unmodifiableMap(locMap);
    }

    /**
     * Fallback colours for moods with no icon, chosen by modulo in resolveColor.
     */
    public static String[] MOOD_COLORS = {"#F44336", "#E91E63", "#9C27B0", "#2196F3", "#673AB7", "#00838F",
                                          "#009688", "#b86602", "#03A9F4", "#3F51B5", "#4CAF50", "#FFC107", "#FF5722"};


    public ProfileScheduler scheduler;


    public MoodItem (float x, float y, int moodIndex, ProfileScheduler scheduler) {
        this.posX = x;
        this.posY = y;

        this.scheduler = scheduler;

        // setMood can change the stored index (77 becomes 0 outside TCP profiles), so
        // savedMoodIndex is copied from the field afterwards and not from the argument.
        setMood(moodIndex);

        savedMoodIndex = this.moodIndex;
    }

    public void setMood(int mIndex) {
        moodIndex = mIndex;

        // unknown
        if (mIndex == 77) {
            title = "Unknown";
            isUnknown = true;
            isOff = false;
            isKnownMood = false;

            // Outside TCP profiles the stored index becomes 0 while isUnknown stays true, so
            // isUnknown, not the index, marks the tile as unknown.
            if (!LmfConnectionManager.isTcpProfile) {
               moodIndex = 0;
            }

        } else if (mIndex == OFF_MOOD_INDEX) {

            title = "Off";
            backgroundColor = offBackgroundColor;
            isOff = true;
            isUnknown = false;
            isKnownMood = false;
        } else {
            // A known index only sets isKnownMood through resolveColor, which therefore has to run
            // for this branch.
            title = LmfSDK.getInstance().getLmfConfigManager().getMoods().get(mIndex).getCustomTitle();

            backgroundColor = resolveColor(LmfSDK.getInstance().getLmfConfigManager().getMoods().get(mIndex).getTitle().toLowerCase(), scheduler, this);;

            isUnknown = false;
            isOff = false;
        }

        // This runs before updateTitleForPairedMood, which in a TCP profile can overwrite
        // "Cleaning" with a joined title.
        if (HotelActivity.profileUsername.toLowerCase().contains("acehotel")) {
            if (title.equalsIgnoreCase("meeting")) {
                title = "Cleaning";
            }
        }

        updateTitleForPairedMood();
    }

    public void saveCurrentMood () {
        savedMoodIndex = moodIndex;
    }

    public void restoreMood () {
        moodIndex =  savedMoodIndex;

        // A saved index below -1, or a tile already flagged unknown, is shown as unknown; isOff is
        // left as it was in that case.
        if (moodIndex == 77 || moodIndex < -1 || isUnknown) {
            title = "Unknown";
            isUnknown = true;
            isKnownMood = false;
        } else {
            if (moodIndex == OFF_MOOD_INDEX) {
                title = "Off";
                backgroundColor = offBackgroundColor;
                isOff = true;
                isKnownMood = false;
            } else {
                title = LmfSDK.getInstance().getLmfConfigManager().getMoods().get(moodIndex).getCustomTitle();

                backgroundColor = resolveColor(LmfSDK.getInstance().getLmfConfigManager().getMoods().get(moodIndex).getTitle().toLowerCase(), scheduler, this);;

                isUnknown = false;
                isOff = false;
            }
        }

        if (HotelActivity.profileUsername.toLowerCase().contains("acehotel")) {
            if (title.equalsIgnoreCase("meeting")) {
                title = "Cleaning";
            }
        }

        updateTitleForPairedMood();
    }

    void updateTitleForPairedMood() {
        // Unknown, off and negative indices are never looked up in the mood list.
        if (moodIndex == 77 || moodIndex < 0 || isUnknown) {
            return;
        }

        // Each pair joins the two custom titles with "/" in a fixed order whichever of the two is
        // active: energize/meeting, lounge/socialize, rest/tv, party/event. For example, an active
        // "tv" with rest titled "Sleep" and tv titled "Movie" gives "Sleep/Movie". The title
        // changes only when the project has the partner mood.
        if(LmfConnectionManager.isTcpProfile) {
            String moodTitle = LmfSDK.getInstance().getLmfConfigManager().getMoods().get(moodIndex).getTitle();

            if (moodTitle.equalsIgnoreCase(MoodNames.MEETING.getValue())) {
                ConfigMood configMood = LmfConfigManager.getInstance().getProjectMoodByName(MoodNames.ENERGIZE.getValue());
                if (configMood != null) {
                    title = configMood.getCustomTitle() + "/" + LmfSDK.getInstance().getLmfConfigManager().getMoodByName(moodTitle).getCustomTitle();
                }
            } else if (moodTitle.equalsIgnoreCase(MoodNames.ENERGIZE.getValue())) {
                ConfigMood configMood = LmfConfigManager.getInstance().getProjectMoodByName(MoodNames.MEETING.getValue());
                if (configMood != null) {
                    title = LmfSDK.getInstance().getLmfConfigManager().getMoodByName(moodTitle).getCustomTitle() + "/" + configMood.getCustomTitle();
                }
            }

            if (moodTitle.equalsIgnoreCase(MoodNames.SOCIALIZE.getValue())) {
                ConfigMood configMood = LmfConfigManager.getInstance().getProjectMoodByName(MoodNames.LOUNGE.getValue());
                if (configMood != null) {
                    title = configMood.getCustomTitle() + "/" + LmfSDK.getInstance().getLmfConfigManager().getMoodByName(moodTitle).getCustomTitle();
                }
            } else if (moodTitle.equalsIgnoreCase(MoodNames.LOUNGE.getValue())) {
                    ConfigMood configMood = LmfConfigManager.getInstance().getProjectMoodByName(MoodNames.SOCIALIZE.getValue());
                if (configMood != null) {
                    title = LmfSDK.getInstance().getLmfConfigManager().getMoodByName(moodTitle).getCustomTitle() + "/" + configMood.getCustomTitle();
                }
            }

            if (moodTitle.equalsIgnoreCase(MoodNames.TV.getValue())) {
                ConfigMood configMood = LmfConfigManager.getInstance().getProjectMoodByName(MoodNames.REST.getValue());
                if (configMood != null) {
                    title = configMood.getCustomTitle() + "/" + LmfSDK.getInstance().getLmfConfigManager().getMoodByName(moodTitle).getCustomTitle();
                }
            } else if (moodTitle.equalsIgnoreCase(MoodNames.REST.getValue())) {
                ConfigMood configMood = LmfConfigManager.getInstance().getProjectMoodByName(MoodNames.TV.getValue());
                if (configMood != null) {
                    title = LmfSDK.getInstance().getLmfConfigManager().getMoodByName(moodTitle).getCustomTitle() + "/" + configMood.getCustomTitle();
                }
            }

            if (moodTitle.equalsIgnoreCase(MoodNames.EVENT.getValue())) {
                ConfigMood configMood = LmfConfigManager.getInstance().getProjectMoodByName(MoodNames.PARTY.getValue());
                if (configMood != null) {
                    title = configMood.getCustomTitle() + "/" + LmfSDK.getInstance().getLmfConfigManager().getMoodByName(moodTitle).getCustomTitle();
                }
            } else if (moodTitle.equalsIgnoreCase(MoodNames.PARTY.getValue())) {
                ConfigMood configMood = LmfConfigManager.getInstance().getProjectMoodByName(MoodNames.EVENT.getValue());
                if (configMood != null) {
                    title = LmfSDK.getInstance().getLmfConfigManager().getMoodByName(moodTitle).getCustomTitle() + "/" + configMood.getCustomTitle();
                }
            }
        }
    }

    /**
     * Keeps the red, green and blue channels and scales only the alpha. For example, alpha 255
     * with factor 0.5 gives Math.round(127.5), which is 128.
     */
    public static int withAlpha(int colorInt, float alpha) {
        return com.philips.lighting.hue.sdk.utilities.impl.Color.argb(Math.round(com.philips.lighting.hue.sdk.utilities.impl.Color.alpha(colorInt) * alpha),
                com.philips.lighting.hue.sdk.utilities.impl.Color.red(colorInt),
                com.philips.lighting.hue.sdk.utilities.impl.Color.green(colorInt),
                com.philips.lighting.hue.sdk.utilities.impl.Color.blue(colorInt));
    }

    /**
     * For a title in MOOD_ICONS the value returned is a drawable id, and isKnownMood tells callers
     * how to read backgroundColor. Any other title takes a colour chosen by the scheduler's
     * descriptionMoodIndex modulo 13; for example, index 15 gives slot 2, "#9C27B0", at half
     * alpha.
     */
    private static int resolveColor(String title, ProfileScheduler scheduler, MoodItem item) {
        if (MOOD_ICONS.containsKey(title)) {
            item.isKnownMood = true;
            return MOOD_ICONS.get(title);
        }

        item.isKnownMood = false;
        int descriptionMoodIndex = scheduler.descriptionMoodIndex % MOOD_COLORS.length;

        return withAlpha(Color.parseColor(MOOD_COLORS[descriptionMoodIndex]), 0.5f);

    }
}
