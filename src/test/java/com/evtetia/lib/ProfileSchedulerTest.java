/*
 * Checks ProfileScheduler's day handling and its start time. The binary day string sets the bridge
 * mask, the plain day string sets the day names and the overlap test, and the start time is read
 * as minutes past midnight.
 */
package com.evtetia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** A schedule's days: seven characters Monday first, the bridge's bit mask with Monday highest, and its start. */
public class ProfileSchedulerTest {

    @Test
    public void dayStringGivesTheBridgesMaskAndTheDayNames() {
        ProfileScheduler s = new ProfileScheduler();
        s.setRecurringDaysBinary("1010000");
        s.setRecurringDays("1010000");
        assertEquals(80, s.getRecurringDaysdecimal()); // Monday 64 + Wednesday 16
        assertEquals(Arrays.asList("mo", "we"), s.getRecurringDays());

        // The two setters are kept apart: here the mask holds only Sunday, while the day names
        // come from "1000001".
        s.setRecurringDaysBinary("0000001");
        s.setRecurringDays("1000001");
        assertEquals(1, s.getRecurringDaysdecimal()); // Sunday is the lowest bit
        assertEquals(Arrays.asList("mo", "su"), s.getRecurringDays());
    }

    @Test
    public void schedulesOverlapInDaysOnlyWhenTheyShareOne() {
        ProfileScheduler monday = new ProfileScheduler();
        monday.setRecurringDays("1000000");
        ProfileScheduler weekend = new ProfileScheduler();
        weekend.setRecurringDays("0000011");
        ProfileScheduler sunday = new ProfileScheduler();
        sunday.setRecurringDays("0000001");
        // Monday and the weekend share no day; the weekend and Sunday share Sunday.
        assertFalse(monday.compareRecurringDays(weekend));
        assertTrue(weekend.compareRecurringDays(sunday));
    }

    @Test
    public void startTimeInMinutesReadsTheTimeAfterTheDate() {
        ProfileScheduler s = new ProfileScheduler();
        s.setStart_time("2026-03-05/08:30");
        // Only the time after the slash counts, giving 8 × 60 + 30 = 510; a bare time works too,
        // giving 7 × 60 + 15 = 435.
        assertEquals(510, (int) s.getStartTimeAsInt());
        s.setStart_time("07:15");
        assertEquals(435, (int) s.getStartTimeAsInt());
    }
}
