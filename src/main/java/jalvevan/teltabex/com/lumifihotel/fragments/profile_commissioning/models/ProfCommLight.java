/*
 * Represents a light being commissioned, with its fixture and illumination kinds stored as integer
 * codes, and can be passed between Android components as a Parcelable. The string setters map
 * names to codes, and getTypeKey maps the codes back to one combined key string. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them. selected and hidden
 * are not parcelled, so a copy rebuilt from a Parcel starts with both false.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ProfCommLight implements Parcelable {

    public static final Creator<ProfCommLight> CREATOR = new Creator<ProfCommLight>() {
        @Override
        public ProfCommLight createFromParcel(Parcel source) { return new ProfCommLight(source); }
        @Override
        public ProfCommLight[] newArray(int size) {
            return new ProfCommLight[size];
        }
    };

    /**
     * 1 glow, 2 down, 3 up, 4 up-and-down, as set by setIlluminationType.
     */
    public int illuminationType;
    /**
     * 1 to 9 from table through other, as set by setFixtureType; getTypeKey turns 9 or any
     * unlisted code into other.
     */
    public int fixtureType;
    public String lightId = "";
    public String serialNumber = "";
    public String name = "New light";
    public String roomId = "";
    public String groupName = "";
    public String productType = "";
    public long lastModified;
    boolean enabled;

    private boolean hidden = false;

    protected ProfCommLight(Parcel in) {
        this.illuminationType = in.readInt();
        this.fixtureType = in.readInt();
        this.lightId = in.readString();
        this.serialNumber = in.readString();
        this.name = in.readString();
        this.roomId = in.readString();
        this.groupName = in.readString();
        // The boolean is carried as a byte, nonzero meaning true, matching the write between
        // groupName and productType.
        this.enabled = in.readByte() != 0;
        this.productType = in.readString();
        this.lastModified = in.readLong();
    }

    public ProfCommLight() {
    }

    public void setFixtureType(String fixtureType) {
        // Null or empty input becomes other, code 9, whereas a non-empty unknown name such as
        // spotlight falls to the default, code 1, table.
        if (fixtureType == null || fixtureType.isEmpty()) {
            fixtureType = "other";
        }
        switch (fixtureType.toLowerCase()) {
            case "table":
                this.fixtureType = 1;
                break;
            case "pendant":
                this.fixtureType = 2;
                break;
            case "downlight":
                this.fixtureType = 3;
                break;
            case "floor":
                this.fixtureType = 4;
                break;
            case "wallsconce":
                this.fixtureType = 5;
                break;
            case "linearstrip":
                this.fixtureType = 6;
                break;
            case "uplight":
                this.fixtureType = 7;
                break;
            case "steplight":
                this.fixtureType = 8;
                break;
            case "other":
                this.fixtureType = 9;
                break;
            default:
                this.fixtureType = 1;
                break;
        }
    }

    public void setIlluminationType(String illuminationType) {
        if (illuminationType == null || illuminationType.isEmpty()) {
            // Null or empty input and unknown names all give glow, code 1; case is ignored, so
            // DOWN_ILLUM gives 2.
            this.illuminationType = 1;
            return;
        }
        switch (illuminationType.toLowerCase()) {
            case "up_illum":
                this.illuminationType = 3;
                break;
            case "down_illum":
                this.illuminationType = 2;
                break;
            case "glow_illum":
                this.illuminationType = 1;
                break;
            case "updown_illum":
                this.illuminationType = 4;
                break;
            default:
                this.illuminationType = 1;
                break;
        }
    }

    /**
     * Stores the code as given, without checking its range; getTypeKey returns other for anything
     * outside 1 to 4.
     */
    public void setIlluminationType(int illuminationType) {
        this.illuminationType = illuminationType;
    }


    public String getName() {

        return name;
    }
    public String getRoomId() {

        return roomId;
    }
    public String getTypeKey() {
        // Builds the fixture name plus an illumination suffix, so fixtureType 3 with
        // illuminationType 2 gives downlight_down_illum; fixture code 9 returns other at once,
        // skipping the illumination step.
        String fixKey = null;
        switch (this.fixtureType) {
            case 1:
                fixKey = "table";
                break;
            case 2:
                fixKey = "pendant";
                break;
            case 3:
                fixKey = "downlight";
                break;
            case 4:
                fixKey = "floor";
                break;
            case 5:
                fixKey = "wallsconce";
                break;
            case 6:
                fixKey = "linearstrip";
                break;
            case 7:
                fixKey = "uplight";
                break;
            case 8:
                fixKey = "steplight";
                break;
            default:
                return "other";
        }

        String illKey = null;
        switch(illuminationType) {
            case 1:
                illKey = fixKey + "_glow_illum";
                break;
            case 2:
                illKey = fixKey + "_down_illum";
                break;
            case 3:
                illKey = fixKey + "_up_illum";
                break;
            case 4:
                illKey = fixKey + "_updown_illum";
                break;
            default:
                // A known fixture with an illumination code outside 1 to 4 also yields plain
                // other.
                illKey = "other";
                break;
        }

        return illKey;
    }
    /**
     * Set name for profile light
     * @param name String name
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order defines the Parcel layout that the Parcel constructor reads back; adding a
        // field means adding it at the same position in both.
        dest.writeInt(this.illuminationType);
        dest.writeInt(this.fixtureType);
        dest.writeString(this.lightId);
        dest.writeString(this.serialNumber);
        dest.writeString(this.name);
        dest.writeString(this.roomId);
        dest.writeString(this.groupName);
        dest.writeByte((byte) (this.enabled ? 1 : 0));
        dest.writeString(this.productType);
        dest.writeLong(this.lastModified);
    }



    /**
     * Implicit string method
     * @return A profile light name, for display in lists
     */
    @Override
    public String toString() {
        // Lists show the light by its name, which defaults to New light.
        return name;
    }
    /**
     * Flag to indicate if a profile light is in the current selection (in a selectable list)
     * For implicit use within selectable lists
     */


     boolean selected = false;
    /**
     * Query selected state
     * @return Boolean selected state
     */
    public boolean isSelected() {
        return selected;
    }
    /**
     * Sets the selected state
     * @param selected Boolean whether the item is selected or not
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
