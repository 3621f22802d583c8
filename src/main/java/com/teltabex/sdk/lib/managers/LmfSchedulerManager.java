/*
 * Holds the app-wide ProfileScheduler entries and checks new or edited schedules against them for
 * clashes. Two collections are kept. uniqueSchedules is a HashSet filled by setSchedulers,
 * addScheduler and removeScheduler, and the validate methods read it. schedulers is an ArrayList
 * walked by the pruning methods, getValidSchedulers and updateSchedule. A clash check skips
 * entries without an end time, compares start and end windows through ConvertData, and then
 * requires matching recurring days; the day helpers work on strings of '0'/'1' flags, and deleting
 * a schedule shifts the tcpIndex of related schedules down to close the gap.
 */
package com.teltabex.sdk.lib.managers;

import com.teltabex.sdk.lib.utils.ConvertData;
import com.evtetia.lib.ProfileScheduler;

import app.logging.Log2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

public class LmfSchedulerManager {


    /**
     * Kept separately from uniqueSchedules: setSchedulers, addScheduler and removeScheduler never
     * touch this list.
     */
    ArrayList<ProfileScheduler> schedulers = new ArrayList<ProfileScheduler>();
    /**
     * Duplicates are decided by ProfileScheduler's equals and hashCode, so adding an equal
     * schedule twice keeps one entry.
     */
    HashSet<ProfileScheduler> uniqueSchedules = new HashSet<ProfileScheduler>();

    public static LmfSchedulerManager instance;
    /**
     * Creates the shared instance on the first call; because the field is public, it can also be
     * replaced directly.
     */
    public static LmfSchedulerManager getInstance() {
        if (instance == null)
            instance = new LmfSchedulerManager();

        return instance;
    }

    /**
     * Replaces the set with a fresh copy of the given list, dropping duplicates; a null argument
     * leaves the current set as it was.
     */
    public void setSchedulers(ArrayList<ProfileScheduler> schedule_array) {
        if (schedule_array != null)
            this.uniqueSchedules = new HashSet<ProfileScheduler>(schedule_array);
    }

    public void addScheduler(ProfileScheduler scheduler){
        this.uniqueSchedules.add(scheduler);
    }

    /**
     * Removes every list entry that is a sunrise schedule when the argument is one, and every
     * entry that is a sunset schedule when the argument is one.
     */
    void removeSunriseOrSunsetSchedules(ProfileScheduler schedule) {
        for (Iterator<ProfileScheduler> it = this.schedulers.iterator(); it.hasNext(); ) {
            ProfileScheduler currSchedule = it.next();
            if ((currSchedule.getIsSunrise() && schedule.getIsSunrise()) || (currSchedule.getIsSunset() && schedule.getIsSunset())) {
                it.remove();
            }
        }

    }

    /**
     * Removes every list entry whose timer flag equals the argument's, so either all timers or all
     * non-timers go.
     */
    void removeOlder(ProfileScheduler schedule) {
        for (Iterator<ProfileScheduler> it = this.schedulers.iterator(); it.hasNext(); ) {
            ProfileScheduler	currSchedule	=	it.next();
            if ( currSchedule.isTimer() == schedule.isTimer() ) {
                it.remove();
            }
        }
    }

    /**
     * Returns the live set, not a copy, so a caller that changes it changes the manager's state;
     * only a null field is turned into a new empty set.
     */
    public HashSet<ProfileScheduler> getSchedulers(){
        if(this.uniqueSchedules == null)
            return new HashSet<ProfileScheduler>();
        else
            return this.uniqueSchedules;

    }
    /**
     * Prunes the list in place and returns that same list object.
     */
    public ArrayList<ProfileScheduler> getValidSchedulers() {

        for (Iterator<ProfileScheduler> it =this. schedulers.iterator(); it.hasNext();) {
            ProfileScheduler schedule = it.next();

            String inputString = schedule.getStart_time();
            // Start times are expected in the form 2020-03-05/18:30; if parsing fails, the error
            // is logged and date keeps the current time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd/HH:mm");
            Date date=new Date();
            try {
                date = sdf.parse(inputString);
            } catch (ParseException e) {
                Log2.error(e.toString());
            }

            Calendar scheduleCalendar = Calendar.getInstance();
            scheduleCalendar.setTime(date);
            Calendar now = Calendar.getInstance();

            SimpleDateFormat dbFoarmat = new SimpleDateFormat("dd:MMMM:yyyy HH:mm:ss");

            // Formatting now and parsing it back drops the milliseconds, so startTime is the
            // current time truncated to whole seconds.
            String start = dbFoarmat.format(now.getTime());
            Date startTime = new Date();

            try {
                startTime = dbFoarmat.parse(start);
            } catch (ParseException e) {
                Log2.error(e.toString());
            }

            int val = ConvertData.subtractDates(startTime, date);

            // Entries for which subtractDates returns 0 or 999 are dropped through the iterator,
            // which avoids a ConcurrentModificationException during the loop.
            if (val == 0 || val == 999) {
            it.remove();
            }

        }

        return this.schedulers;
    }

    /**
     * Removes the first entry equal to the argument; break stops the iteration right after the
     * removal, before the iterator is used again.
     */
    public void removeScheduler(ProfileScheduler scheduler){
        for (Iterator<ProfileScheduler> it = this.uniqueSchedules.iterator(); it.hasNext(); ) {
            ProfileScheduler schedule = it.next();
            if (schedule.equals(scheduler)) {
                it.remove();
                // Only a non-negative tcpIndex triggers renumbering of the remaining schedules.
                if (schedule.tcpIndex >= 0) {
                    this.updateTcpIndexes(schedule);
                }
                break;
            }
        }
    }

    /**
     * Replaces every list entry whose name-and-identifier matches ignoring case; only if none
     * matched does it fall back to replacing entries equal to the argument.
     */
    public void updateSchedule(ProfileScheduler updatedSchedule) {
        Boolean updated = false;
        int i = 0;
        for(ProfileScheduler currentSchedule : this.schedulers) {
            ++i;
        if(currentSchedule.getNameAndIdentifier().equalsIgnoreCase( updatedSchedule.getNameAndIdentifier() ))	{
        // i is incremented before the test, so i - 1 is the current position; calling set inside a
        // for-each is allowed because it does not change the list's structure.
        this.schedulers.set(i - 1, updatedSchedule);
        updated = true;
        }
        }
        if(!updated) {
            i = 0;
            for(ProfileScheduler currentSchedule : this.schedulers) {
                ++i;
                if(currentSchedule.equals( updatedSchedule ))	{
                    this.schedulers.set(i - 1, updatedSchedule);
                }
            }
        }

    }


    /**
     * Collects set entries whose time window overlaps the candidate's and whose recurring days
     * match; returns null, not an empty list, when none qualify.
     */
    public ArrayList<ProfileScheduler> validateExistingSchedule(ProfileScheduler potentialNewSchedule, ProfileScheduler currentSchedule) {


        // currentSchedule is taken out so it is not compared against itself, and it is added back
        // after the loop whether or not it was in the set.
        if(currentSchedule != null) {
            this.uniqueSchedules.remove(currentSchedule);
    }
        ArrayList<ProfileScheduler> schedulersToListenTo = new ArrayList<ProfileScheduler>();
        HashSet<ProfileScheduler> schedulesArray =  getSchedulers();
    for (ProfileScheduler schedule : schedulesArray) {
        // Schedules without an end time (null, empty, or "no" in any case) are never reported as
        // clashes.
        if (schedule.getEnd_time() == null || schedule.getEnd_time().equalsIgnoreCase("") || schedule.getEnd_time().equalsIgnoreCase("no"))
            continue;

        Date newScheduleStartTime = ConvertData.makeStartTimeFromSchedule(potentialNewSchedule.getStart_time());
        Date	oldScheduleStartTime = ConvertData.makeStartTimeFromSchedule(schedule.getStart_time());
        Date	newScheduleEndTime = ConvertData.makeEndTimeFromSchedule(potentialNewSchedule.getEnd_time());
        Date	oldScheduleEndTime = ConvertData.makeEndTimeFromSchedule(schedule.getEnd_time());
       boolean scheduleOverlaps =  ConvertData.compareDates(newScheduleStartTime, newScheduleEndTime, oldScheduleStartTime, oldScheduleEndTime);


        // Because && short-circuits, recurring days are compared only when the times overlap.
        boolean daysMatch = scheduleOverlaps && schedule.compareRecurringDays(potentialNewSchedule);

        if ( scheduleOverlaps && daysMatch) {
            schedulersToListenTo.add(schedule);
        }
    }
        if(currentSchedule != null) {
            addScheduler(currentSchedule);
        }

        if(schedulersToListenTo.size() == 0)
            {    return null;
            }else{
                return schedulersToListenTo;}
    }


    /**
     * Runs the same clash check as validateExistingSchedule, but nothing is taken out of the set
     * before comparing.
     */
    public ArrayList<ProfileScheduler> validateUpdateSchedule(ProfileScheduler curSchedule) {

    ArrayList<ProfileScheduler> schedulersToListenTo = new ArrayList<ProfileScheduler>();
    HashSet<ProfileScheduler> schedulesArray =  getSchedulers();
    for (ProfileScheduler schedule : schedulesArray) {
        if (schedule.getEnd_time() == null || schedule.getEnd_time().equalsIgnoreCase("") || schedule.getEnd_time().equalsIgnoreCase("no"))
            continue;

        Date potentialNewSchedule = ConvertData.makeStartTimeFromSchedule(curSchedule.getStart_time());
        Date	oldScheduleStartTime = ConvertData.makeStartTimeFromSchedule(schedule.getStart_time());
        Date	newScheduleEndTime = ConvertData.makeEndTimeFromSchedule(curSchedule.getEnd_time());
        Date	oldScheduleEndTime = ConvertData.makeEndTimeFromSchedule(schedule.getEnd_time());
        boolean scheduleContains =  ConvertData.compareDates(potentialNewSchedule, newScheduleEndTime, oldScheduleStartTime, oldScheduleEndTime);


        boolean daysMatch = scheduleContains && schedule.compareRecurringDays(curSchedule);

        if (scheduleContains && daysMatch) {
            schedulersToListenTo.add(schedule);
        }
    }

        if(schedulersToListenTo.size() == 0)			return null;
        else
          return schedulersToListenTo;
}

    /**
     * Returns the first clashing schedule found, or null if there is none. HashSet order is
     * unspecified, so when several schedules clash, which one comes back is not fixed.
     */
    public ProfileScheduler validatePotentialSchedule( ProfileScheduler curSchedule) {

    HashSet<ProfileScheduler> schedulesArray =  getSchedulers();
    for (ProfileScheduler schedule : schedulesArray) {
        if (schedule.getEnd_time() == null || schedule.getEnd_time().equalsIgnoreCase("") || schedule.getEnd_time().equalsIgnoreCase("no"))
            continue;

        Date potentialNewSchedule = ConvertData.makeStartTimeFromSchedule(curSchedule.getStart_time());
        Date	oldScheduleStartTime = ConvertData.makeStartTimeFromSchedule(schedule.getStart_time());
        Date	newScheduleEndTime = ConvertData.makeEndTimeFromSchedule(curSchedule.getEnd_time());
        Date	oldScheduleEndTime = ConvertData.makeEndTimeFromSchedule(schedule.getEnd_time());
        boolean scheduleContains =  ConvertData.compareDates(potentialNewSchedule, newScheduleEndTime, oldScheduleStartTime, oldScheduleEndTime);


        boolean daysMatch = scheduleContains && schedule.compareRecurringDays(curSchedule);

        if (scheduleContains && daysMatch) {
            return schedule;
        }
    }
    return null;
}



    // lets say newDays = "1010000";
    //  oldDays = "0100100";
    //  result  = "1010000"; <- new days to test
    /**		this function just dumbly compares days, but doesn't care about times!
     * For Checking existing days and new days and see which days still remain.
     * If there are no days remaining, then return null
     */
    public String checkIfDaysRemain( String oldDays, String newDays)  {

        // The loop runs over the length of oldDays, so newDays must be at least that long.
        // Example: old 0110000 and new 0100001 give 0000001. The all-zero test compares against
        // exactly seven characters, so only a seven-character result can become null.
        String result = "";
        // This will check existing days and new days and see which days still remain
        for (int i = 0; i < oldDays.length(); i++) {
            char oldDaysChar = oldDays.charAt(i);
            char newDaysChar = newDays.charAt(i);
            if (oldDaysChar == '1' && newDaysChar == '1') {
                result += "0";
            } else {
                result += String.valueOf(newDaysChar);
            }

        }

        // If there are days remaining, return them
        if (!result.equalsIgnoreCase("0000000")) {

            return result;
        } else {
            return null;
        }

    }


    // lets say newDays = "1010100";
    //  oldDays = "0100100";
    //  result  = "0000100"; <- days both have
    // This just DUMBLY COMPARES WHICH DAYS INTERESECT AND DONT CARE TIMES
    public String getDaysWhenShouldChange( String newDays, String oldDays)  {

        // This is a per-position AND over the length of newDays, so oldDays must be at least as
        // long. Example: new 1100000 and old 0100001 give 0100000; a result of seven zeros becomes
        // null.
        String result = "";
        // This will check existing days and new days and see which days they share
        for (int i = 0; i < newDays.length(); i++) {
            char oldDaysChar = oldDays.charAt(i);
            char newDaysChar = newDays.charAt(i);
            if (oldDaysChar == '1' && newDaysChar == '1') {
                result += "1";
            } else {
                result += "0";
            }

        }

        // If there are shared days, return them
        if (!result.equalsIgnoreCase("0000000")) {

            return result;
        } else {
            return null;
        }

    }


    /**
     * removeScheduler has already taken the deleted schedule out of the set, so only the remaining
     * ones are renumbered. Example: deleting index 2 turns related indexes 1, 3 and 4 into 1, 2
     * and 3.
     */
    private void updateTcpIndexes(ProfileScheduler deletedSchedule) {
    	Iterator<ProfileScheduler> scheduleIterator = this.uniqueSchedules.iterator();
    	
    	int deletedScheduleIndex = deletedSchedule.tcpIndex;
    	
    	// With no name there is nothing to match against, so no index changes; otherwise the name
    	// needs at least three characters for substring(0, 3).
    	if (deletedSchedule.getNameAndIdentifier() == null || deletedSchedule.getNameAndIdentifier().isEmpty()) {
    		return;
    	}
    	
    	while (scheduleIterator.hasNext()) {
    		ProfileScheduler currSchedule = scheduleIterator.next();
    		
    		// A schedule counts as related when its name-and-identifier contains the first three
    		// characters of the deleted schedule's name.
    		if (currSchedule.getNameAndIdentifier() != null && currSchedule.getNameAndIdentifier().contains(deletedSchedule.getNameAndIdentifier().substring(0, 3))) {
    			
    			if (deletedScheduleIndex < currSchedule.tcpIndex) {
    				--currSchedule.tcpIndex;
    			}
    		}
    	}
    }
    


}
