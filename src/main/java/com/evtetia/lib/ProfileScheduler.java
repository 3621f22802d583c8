/*
 * Holds one room schedule (target, start and end times, room, scene and recurring days) and
 * carries it across Android processes as a Parcelable. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them, so the two must change together. Recurring days are
 * kept three ways: a string of binary digits, its parsed integer and a list of two-letter day
 * codes. Separate setters fill each of these, and callers must keep them in step. Identity rests
 * on nameAndIdentifier alone, compared without regard to case in both equals and hashCode.
 */
package com.evtetia.lib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Locale;

/**
 * This class is to be used when you wish to create a new schedule for your preferred room.
 */
public class ProfileScheduler implements Parcelable {
    public String change_to;
    public String start_time;
    public String end_time;
    public String room;
    public String scene_id;
    /**
     * Key used by equals and hashCode; while it is null, this schedule equals no other schedule.
     */
    public String nameAndIdentifier = null;
    public boolean isSunset = false;
    public boolean isSunrise = false;
    public boolean isWakeupAlarm = false;
    public int scheduleType = 0;
    public int offsetStart = 0;
    public int offsetEnd = 0;
    public String startTimeAstro = null;
    public String endTimeAstro = null;
    ArrayList<String> days = new ArrayList<>();
    boolean isTimer = false;
    boolean isEnabled=true;
    /**
     * Day pattern as a string of '0' and '1' digits; setRecurringDaysBinary also derives
     * recurringDaysdecimal from it.
     */
    private String recurringDaysBinary;
    private ArrayList<String> recurringDays=new ArrayList<>();
    /**
     * Stays -1 until setRecurringDaysBinary parses a string or setRecurringDaysdecimal sets a
     * value directly.
     */
    int recurringDaysdecimal=-1;


    /**
     * Set in this class only by CopyProfileScheduler and never parcelled, so it returns to -1
     * after a parcel round trip.
     */
    public int tcpIndex=-1;
    /**
     * Description var index that points to a mood index
     */
    public int descriptionMoodIndex;

    /**
     * Hashes the lower-cased name, so names that differ only in case, which equals treats as
     * equal, give the same hash; without a name it falls back to the Object hash.
     */
    public int hashCode() {
        if (nameAndIdentifier != null)
            return nameAndIdentifier.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode();
        else
            return super.hashCode();
    }

    public String getNameAndIdentifier() {
        return nameAndIdentifier;
    }

    public void setNameAndIdentifier(String nameAndIdentifier) {
        this.nameAndIdentifier = nameAndIdentifier;
    }


    public ProfileScheduler() {
    }

    /**
     * Reads values in the same order writeToParcel writes them; tcpIndex, startTimeAstro and
     * endTimeAstro are not in the parcel and keep their field defaults.
     */
    public ProfileScheduler(Parcel in) {

        change_to = in.readString();
        start_time = in.readString();
        end_time = in.readString();
        room = in.readString();
        scene_id = in.readString();
        nameAndIdentifier = in.readString();
        isSunset = in.readByte() != 0;
        isSunrise = in.readByte() != 0;
        days = in.createStringArrayList();
        isTimer = in.readByte() != 0;
        isEnabled = in.readByte() != 0;
        isWakeupAlarm = in.readByte() != 0;
        recurringDays = in.createStringArrayList();
        recurringDaysBinary = in.readString();
        recurringDaysdecimal = in.readInt();
        scheduleType = in.readInt();
        offsetStart=in.readInt();
        offsetEnd=in.readInt();
        descriptionMoodIndex = in.readInt();


    }

    public static final Creator<ProfileScheduler> CREATOR = new Creator<ProfileScheduler>() {
        @Override
        public ProfileScheduler createFromParcel(Parcel in) {
            return new ProfileScheduler(in);
        }

        @Override
        public ProfileScheduler[] newArray(int size) {
            return new ProfileScheduler[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Booleans travel as single bytes, 1 for true and 0 for false, which the Parcel constructor
     * turns back into booleans with != 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(change_to);
        dest.writeString(start_time);
        dest.writeString(end_time);
        dest.writeString(room);
        dest.writeString(scene_id);
        dest.writeString(nameAndIdentifier);
        dest.writeByte((byte) (isSunset ? 1 : 0));
        dest.writeByte((byte) (isSunrise ? 1 : 0));
        dest.writeStringList(days);
        dest.writeByte((byte) (isTimer ? 1 : 0));
        dest.writeByte((byte) (isEnabled ? 1 : 0));
        dest.writeByte((byte) (isWakeupAlarm ? 1 : 0));
        dest.writeStringList(recurringDays);
        dest.writeString(recurringDaysBinary);
        dest.writeInt(recurringDaysdecimal);
        dest.writeInt(scheduleType);
        dest.writeInt(offsetStart);
        dest.writeInt(offsetEnd);
        dest.writeInt(descriptionMoodIndex);
    }

    public int getRecurringDaysdecimal() {
        return recurringDaysdecimal;
    }

    public void setRecurringDaysdecimal(int recurringDaysdecimal) {
        this.recurringDaysdecimal = recurringDaysdecimal;
    }

    public String getChange_to() {
        return change_to;
    }

    public void setChange_to(String change_to) {
        this.change_to = change_to;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public ArrayList<String> getDays() {
        return days;
    }

    public void setDays(ArrayList<String> days) {
        this.days = days;
    }

    public boolean isTimer() {
        return isTimer;
    }

    public void setIsTimer(boolean isTimer) {
        this.isTimer = isTimer;
    }

    /**
     * Can only set the flag to true; in this class only the Parcel constructor can leave it false
     * again.
     */
    public void setIsSunrise() {
        this.isSunrise = true;
    }

    public void setIsSunset() {
        this.isSunset = true;
    }
    public boolean getIsSunrise() {
        return this.isSunrise;
    }

    public boolean getIsSunset() {
        return this.isSunset;
    }

    /**
     * Two schedules match when both have a nameAndIdentifier and the names are equal ignoring
     * case; a null name on either side gives false.
     */
    public boolean equals(Object o) {
        ProfileScheduler otherObj = (ProfileScheduler) o;

        if (this.getNameAndIdentifier() == null || otherObj.getNameAndIdentifier() == null)
            return false;
        else {
            if (this.getNameAndIdentifier().equalsIgnoreCase(otherObj.getNameAndIdentifier()))
                return true;
            else
                return false;
        }

    }


    public boolean isEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public void setSceneId(String selectedSceneId) {
        this.scene_id = selectedSceneId;
    }

    public String getSceneId() {
        return this.scene_id;
    }

    /**
     * Maps each '1' at positions 0 to 6 to a day code, Monday first; other characters and
     * positions from 7 on are skipped. For "1010001" the list becomes mo, we, su. The existing
     * list is cleared and refilled in place rather than replaced, so a list already obtained from
     * getRecurringDays shows the new days.
     */
    public void setRecurringDays(String scheduledDaysDecimal) {

        int i;
        ArrayList<String> forDaysList = new ArrayList<>();
        for (i = 0; i < scheduledDaysDecimal.length(); i++) {
            if (scheduledDaysDecimal.charAt(i) == '1') {
                switch (i) {
                    case 0:
                        forDaysList.add("mo");
                        break;
                    case 1:
                        forDaysList.add("tu");
                        break;
                    case 2:
                        forDaysList.add("we");
                        break;
                    case 3:
                        forDaysList.add("th");
                        break;
                    case 4:
                        forDaysList.add("fr");
                        break;
                    case 5:
                        forDaysList.add("sa");
                        break;
                    case 6:
                        forDaysList.add("su");
                        break;
                }
            }
        }
        this.recurringDays.clear();
        this.recurringDays.addAll(forDaysList);
    }

    public ArrayList<String> getRecurringDays() {return this.recurringDays;}

    /**
     * Parses the string in base 2, so "1010000" gives 64 + 16 = 80. The day list is not touched,
     * so setRecurringDays must be called as well. A string that is not binary makes parseInt throw
     * NumberFormatException.
     */
    public void setRecurringDaysBinary(String recurringDaysBinary){
        this.recurringDaysBinary=recurringDaysBinary;
        this.recurringDaysdecimal = Integer.parseInt(this.recurringDaysBinary,2);
    }

    public String getRecurringDaysBinary(){
        if(recurringDaysBinary!=null)
            return this.recurringDaysBinary;
        else
            return null;
    }

    /**
     * Day names start from Sunday, whereas setRecurringDays reads its string Monday first.
     */
    public enum day {Su, Mo, Tu, We, Th, Fr, Sa};

    /**
     * Returns true as soon as any day code appears in both lists, ignoring case; if either list is
     * empty it returns false.
     */
    public boolean compareRecurringDays(ProfileScheduler profile)
    {
        for(String daysSource:this.getRecurringDays()){
            for(String dayComp:profile.getRecurringDays()){
                if(daysSource.equalsIgnoreCase(dayComp))
                    return true;
            }
        }
        return false;
    }

    public void setIsWakeup(boolean isWakeup){
        this.isWakeupAlarm=isWakeup;
    }

    public boolean isWakeupAlarm(){
        return this.isWakeupAlarm;
    }

    /**
     * Builds a new schedule from the values of profile. The source's binary string must be
     * non-null and binary, because both setRecurringDays and setRecurringDaysBinary read it. The
     * days list is shared with the source rather than duplicated. The sunrise, sunset and wakeup
     * flags and both astro times keep their defaults.
     */
    public static ProfileScheduler CopyProfileScheduler(ProfileScheduler profile)
    {
        ProfileScheduler profileCopy=new ProfileScheduler();
        profileCopy.setNameAndIdentifier(profile.getNameAndIdentifier());
        profileCopy.setEnd_time(profile.getEnd_time());
        profileCopy.setRecurringDaysBinary(profile.getRecurringDaysBinary());
        profileCopy.setRecurringDays(profile.getRecurringDaysBinary());
        profileCopy.setChange_to(profile.getChange_to());
        profileCopy.setDays(profile.getDays());
        profileCopy.setStart_time(profile.getStart_time());
        profileCopy.setIsEnabled(profile.isEnabled());
        profileCopy.setIsTimer(profile.isTimer());
        // Runs after setRecurringDaysBinary, so the copy keeps the source's stored integer rather
        // than the freshly parsed one.
        profileCopy.setRecurringDaysdecimal(profile.getRecurringDaysdecimal());
        profileCopy.setSceneId(profile.getSceneId());
        profileCopy.setRoom(profile.getRoom());
        profileCopy.tcpIndex=profile.tcpIndex;
        profileCopy.scheduleType=profile.scheduleType;
        profileCopy.offsetStart=profile.offsetStart;
        profileCopy.offsetEnd=profile.offsetEnd;
        profileCopy.descriptionMoodIndex = profile.descriptionMoodIndex;

        return profileCopy;
    }

    public void setScheduleType(int scheduleType) {
        this.scheduleType = scheduleType;
    }

    public int getScheduleType(){
        return this.scheduleType;
    }

    public int getOffsetStart() {
        return offsetStart;
    }

    public void setOffsetStart(int offsetStart) {
        this.offsetStart = offsetStart;
    }

    public int getOffsetEnd() {
        return offsetEnd;
    }

    public void setOffsetEnd(int offsetEnd) {
        this.offsetEnd = offsetEnd;
    }

    public String getStartTimeAstro() {
        return startTimeAstro;
    }

    public void setStartTimeAstro(String startTimeAstro) {
        this.startTimeAstro = startTimeAstro;
    }

    public String getEndTimeAstro() {
        return endTimeAstro;
    }

    public void setEndTimeAstro(String endTimeAstro) {
        this.endTimeAstro = endTimeAstro;
    }

    public int getDescriptionMoodIndex() {
        return descriptionMoodIndex;
    }

    public void setDescriptionMoodIndex(int descriptionMoodIndex) {
        this.descriptionMoodIndex = descriptionMoodIndex;
    }

    /**
     * Converts the start time ("hh:mm", optionally after a "/") to minutes since midnight.
     * @return the start time in minutes, or 0 if it has no ':'
     */
    public Integer getStartTimeAsInt(){
        // Example: "06/07:30" keeps "07:30", the part after the slash, and yields 7 * 60 + 30 =
        // 450. A null start_time throws NullPointerException at contains.
        String timeStr=this.getStart_time();
        int hourMin=0;
        if (timeStr.contains("/")) {
            timeStr = timeStr.split("/")[1];
        }
        if(timeStr.contains(":")) {
            String hrMin[] = timeStr.split(":");
            hourMin = Integer.parseInt(hrMin[0]) * 60 + Integer.parseInt(hrMin[1]);
        }
        return hourMin;
    }
}
