package com.teltabex.sdk.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

/** Schedule times: sun times with offsets as their next occurrence, "yyyy-MM-dd/HH:mm" and "H:m" parsing, overlaps. */
public class ConvertDataTest {

    @Test
    public void sunTimeWithAnOffsetIsItsNextOccurrence() {
        // the alarm's "30 MINUTES" after a sunset, and "90 MINUTES" (1 h 30) after a sunrise
        assertEquals(next(18, 17), ConvertData.makeDate(30, 0, "05:47:05 PM"));
        assertEquals(next(7, 45), ConvertData.makeDate(30, 1, "06:15:00 AM"));
        // 12:30 PM is half past noon, not half past midnight
        assertEquals(next(12, 30), ConvertData.makeDate(0, 0, "12:30:00 PM"));
        assertEquals(null, ConvertData.makeDate(0, 0, "sunset"));
    }

    @Test
    public void sunriseSwitchingMovesTheSunTimeBeforeOrAfterIt() {
        assertTrue(ConvertData.makeSunriseSunsetTime("07:58:04 AM", 0, -30).endsWith("/07:28"));
        assertTrue(ConvertData.makeSunriseSunsetTime("06:29:16 AM", -1, -30).endsWith("/04:59"));
        assertTrue(ConvertData.makeSunriseSunsetTime("11:30:00 PM", 1, 0).endsWith("/00:30"));
        assertEquals("7:59", ConvertData.makeSunriseSunsetEndTime("06:29:16 AM", 1, 30));
    }

    @Test
    public void scheduleTimesParseAndOverlapOnTheClockOnly() {
        Calendar start = Calendar.getInstance();
        start.setTime(ConvertData.makeStartTimeFromSchedule("2026-03-05/07:30"));
        assertEquals(7, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, start.get(Calendar.MINUTE));
        // a different day, 10:00-11:00, against 10:30-12:00 the day before: they overlap; touching ends don't
        assertTrue(ConvertData.compareDates(ConvertData.makeStartTimeFromSchedule("2026-03-06/10:00"), ConvertData.makeEndTimeFromSchedule("11:00"),
                ConvertData.makeStartTimeFromSchedule("2026-03-05/10:30"), ConvertData.makeEndTimeFromSchedule("12:00")));
        assertFalse(ConvertData.compareDates(ConvertData.makeStartTimeFromSchedule("2026-03-05/10:00"), ConvertData.makeEndTimeFromSchedule("11:00"),
                ConvertData.makeStartTimeFromSchedule("2026-03-05/11:00"), ConvertData.makeEndTimeFromSchedule("12:00")));
    }

    @Test
    public void minutesBetweenTimesUseSentinelsForNoneAndBackwards() {
        Calendar a = Calendar.getInstance();
        Calendar b = (Calendar) a.clone();
        b.add(Calendar.SECOND, 90);
        assertEquals(1, ConvertData.subtractDates(a.getTime(), b.getTime()));
        b.setTime(a.getTime());
        b.add(Calendar.SECOND, 30);
        assertEquals(666, ConvertData.subtractDates(a.getTime(), b.getTime())); // same minute
        assertEquals(999, ConvertData.subtractDates(b.getTime(), a.getTime())); // not before
    }

    /** Today at h:m, or tomorrow when that minute has already gone by. */
    private static String next(int h, int m) {
        Calendar c = Calendar.getInstance();
        if (c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) > h * 60 + m) {
            c.add(Calendar.DATE, 1);
        }
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        return new SimpleDateFormat("yyyy-MM-dd/HH:mm", Locale.US).format(c.getTime());
    }
}
