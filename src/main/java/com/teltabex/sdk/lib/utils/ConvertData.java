/*
 * Builds "yyyy-MM-dd/HH:mm" strings from the device clock, parses such strings back into Dates,
 * and trims or compares schedule intervals by time of day. A string is built either by shifting
 * the current time by an offset or by pinning it to a given hour and minute. Each method reads
 * Calendar.getInstance() afresh, so results depend on the default time zone and the moment of the
 * call, and no state is shared. Some builders keep today's date. The three-argument makeDate,
 * makeSunriseSunsetDate and convertToRealDateAndAddDayIfNecessary move to tomorrow once the target
 * time has passed. The sunrise helpers and checkIntervals pass built strings to
 * makeStartTimeFromSchedule, whose pattern matches the builders' output.
 */
package com.teltabex.sdk.lib.utils;

import com.evtetia.lib.ProfileScheduler;

import app.logging.Log2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ConvertData {

    /**
     * Adds the minute offset and then the hour offset to the current time. Calendar.add carries
     * into day, month and year, so at 23:50 makeDate(20, 1) gives tomorrow's date at 01:10.
     * Negative offsets move backwards the same way.
     */
    public static String makeDate(int minuteSunsetSunrice, int hourToAdd){
        Calendar c = Calendar.getInstance();
        String year = String.valueOf(c.get(Calendar.YEAR));
        String month;
        String day;
        String hours;
        String minutes;

        c.add(Calendar.MINUTE, minuteSunsetSunrice);
        c.add(Calendar.HOUR_OF_DAY, hourToAdd);
        // Read after the adds, since an offset applied on the last evening of the year moves the
        // result into the next year.
        year = String.valueOf(c.get(Calendar.YEAR));

        // MONTH is zero-based, hence the +1. Dividing by 10 yields 0 only for single digits, so
        // month 3 becomes "03" while 11 stays "11". The same test pads day, hour and minute in
        // every builder here.
        if(((c.get(Calendar.MONTH) + 1) / 10) == 0){
            month = "0" + String.valueOf(c.get(Calendar.MONTH) + 1);
        }else{
            month = String.valueOf(c.get(Calendar.MONTH) + 1);
        }

        if((c.get(Calendar.DATE) / 10) == 0){
            day = "0" + String.valueOf(c.get(Calendar.DATE));
        }else{
            day = String.valueOf(c.get(Calendar.DATE));
        }

        if((c.get(Calendar.HOUR_OF_DAY) / 10) == 0){
            hours = "0" + String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        }else{
            hours = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        }

        if((c.get(Calendar.MINUTE) / 10) == 0){
            minutes = "0" + String.valueOf(c.get(Calendar.MINUTE));
        }else{
            minutes = String.valueOf(c.get(Calendar.MINUTE));
        }

        // The layout matches the "yyyy-MM-dd/HH:mm" pattern that makeStartTimeFromSchedule parses,
        // so the result can be read back.
        String date = year + "-" + month + "-" + day + "/" + hours + ":" + minutes;
        return date;
    }

    /**
     * Same shifting and padding as makeDate, with the seconds of the shifted time appended as
     * ":ss".
     */
    public static String makeDateSeconds(int minuteSunsetSunrice, int hourToAdd){
        Calendar c = Calendar.getInstance();
        String year = String.valueOf(c.get(Calendar.YEAR));
        String month;
        String day;
        String hours;
        String minutes;
        String seconds;

        c.add(Calendar.MINUTE, minuteSunsetSunrice);
        c.add(Calendar.HOUR_OF_DAY, hourToAdd);
        year = String.valueOf(c.get(Calendar.YEAR));

        if(((c.get(Calendar.MONTH) +1) / 10) == 0){
            month = "0" + String.valueOf(c.get(Calendar.MONTH) + 1);
        }else{
            month = String.valueOf(c.get(Calendar.MONTH) + 1);
        }

        if((c.get(Calendar.DATE) / 10) == 0){
            day =  "0" + String.valueOf(c.get(Calendar.DATE));
        }else{
            day =  String.valueOf(c.get(Calendar.DATE));
        }

        if((c.get(Calendar.HOUR_OF_DAY) / 10) == 0){
            hours = "0" + String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        }else{
            hours = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        }

        if((c.get(Calendar.MINUTE) / 10) == 0){
            minutes = "0" + String.valueOf(c.get(Calendar.MINUTE));
        }else{
            minutes = String.valueOf(c.get(Calendar.MINUTE));
        }

        seconds = (c.get(Calendar.SECOND) < 10 ? "0" : "") + String.valueOf(c.get(Calendar.SECOND));

        String date = year + "-" + month + "-" + day + "/" + hours + ":" + minutes + ":" + seconds;
        return date;
    }

    /**
     * Parses a "yyyy-MM-dd/HH:mm" string, adds one hour and returns only "HH:mm", so "…/23:30"
     * gives "00:30". The parser falls back to the current time on bad input, so an unparsable
     * string yields the current time plus one hour.
     */
    public static String addOneHour(String startTime){
        Date  startingTime = makeStartTimeFromSchedule(startTime);
        String finalStartTime = "no";
        if(startingTime != null){
            Calendar timeToString = Calendar.getInstance();
            timeToString.setTime(startingTime);
            timeToString.add(Calendar.HOUR_OF_DAY, 1);

            String year = String.valueOf(timeToString.get(Calendar.YEAR));
            String month;
            String day;
            String hours;
            String minutes;

            if(((timeToString.get(Calendar.MONTH) + 1) / 10) == 0){
                month = "0" + String.valueOf(timeToString.get(Calendar.MONTH) + 1);
            }else{
                month = String.valueOf(timeToString.get(Calendar.MONTH) + 1);
            }

            if((timeToString.get(Calendar.DATE) / 10) == 0){
                day = "0" + String.valueOf(timeToString.get(Calendar.DATE));
            }else{
                day = String.valueOf(timeToString.get(Calendar.DATE));
            }

            if((timeToString.get(Calendar.HOUR_OF_DAY) / 10) == 0){
                hours = "0" + String.valueOf(timeToString.get(Calendar.HOUR_OF_DAY));
            }else{
                hours = String.valueOf(timeToString.get(Calendar.HOUR_OF_DAY));
            }

            if((timeToString.get(Calendar.MINUTE) / 10) == 0){
                minutes = "0" + String.valueOf(timeToString.get(Calendar.MINUTE));
            }else{
                minutes = String.valueOf(timeToString.get(Calendar.MINUTE));
            }

            finalStartTime = hours + ":" + minutes;
        }

        return finalStartTime;
    }

    /**
     * Puts the given hour and minute on today's date without checking whether that time has
     * passed, so the result may lie in the past. Expects hour 0–23 and minute 0–59.
     */
    public static String convertToRealDate(int hour, int minut){
        int nowHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int nowMinuts = Calendar.getInstance().get(Calendar.MINUTE);
        int date = Calendar.getInstance().get(Calendar.DATE);
        Calendar c = Calendar.getInstance();
        String year = String.valueOf(c.get(Calendar.YEAR));
        String month;
        String day;
        String hours;
        String minutes;

        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minut);


        if(((c.get(Calendar.MONTH) + 1) / 10) == 0){
            month = "0" + String.valueOf(c.get(Calendar.MONTH) + 1);
        }else{
            month = String.valueOf(c.get(Calendar.MONTH) + 1);
        }

        if(c.get(Calendar.DATE) < 10){
            day = "0" + String.valueOf(c.get(Calendar.DATE));
        }else{
            day = String.valueOf(c.get(Calendar.DATE));
        }

        if((c.get(Calendar.HOUR_OF_DAY) / 10) == 0){
            hours = "0" + String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        }else{
            hours = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        }

        if((c.get(Calendar.MINUTE) / 10) == 0){
            minutes = "0" + String.valueOf(c.get(Calendar.MINUTE));
        }else{
            minutes = String.valueOf(c.get(Calendar.MINUTE));
        }

        String date2 = year + "-" + month + "-" + day + "/" + hours + ":" + minutes;
        return date2;
    }

    /*
    * Returns the minutes from the first date to the second one, 666 when they fall in the
    * same minute and 999 when the first date is not before the second.
     */
    public static int subtractDates(Date sunset, Date sunrise){
        int differenceMinut = 999;

        // Only a first date strictly before the second yields a count; an equal or later first
        // date keeps 999.
        if(sunset.before(sunrise)) {
            long difference = sunrise.getTime() - sunset.getTime();
            // toMinutes truncates, so a gap of 59 seconds gives 0 and is reported as 666, while 90
            // seconds gives 1.
            long hours = TimeUnit.MILLISECONDS.toMinutes(difference);
            differenceMinut = (int) hours;
        }

        // A gap too long for int wraps on the cast and can turn negative; that case is folded into
        // 999 as well.
        if(differenceMinut < 0 || differenceMinut == 999){
            differenceMinut = 999;
        }else if(differenceMinut == 0){
            differenceMinut = 666;
        }

        return differenceMinut;
    }

    /**
     * Parses a clock time such as "7:15 pm", shifts its hour by hourToAdd and its minute by the
     * offset, and returns the next occurrence of that time, or null when the string cannot be
     * parsed. Example: "7:15 pm" with offsets 10 and 1, called at 21:00. The hour becomes 19 + 1 =
     * 20, and since the current hour 21 is later the date moves to tomorrow, giving 20:25.
     */
    public static String makeDate(int minuteSunsetSunrice, int hourToAdd, String time){
        JsonTimeObject wlanTime = parseTimeString(time);
        if(wlanTime == null){
            return null;
        }

        Calendar c = Calendar.getInstance();
        String year;
        String month;
        String day;
        String hours;
        String minutes;
        int hourToStart = 0;
        int minuteToStart = 0;

        hourToStart = wlanTime.getHour() + hourToAdd;

        // Wraps by a single day only, so 23 + 2 becomes 1, while sums of 48 or more stay out of
        // range.
        if(hourToStart >= 24 ){
            hourToStart =  hourToStart - 24;
        }

        // Chooses tomorrow when the current hour is later, or when the hour is the same and the
        // current minute is strictly after the target minute. At exactly the target minute the
        // date stays today.
        if(c.get(Calendar.HOUR_OF_DAY) > hourToStart){
            c.add(Calendar.DATE, 1);
        }else if(c.get(Calendar.HOUR_OF_DAY) == hourToStart && c.get(Calendar.MINUTE) >= minuteSunsetSunrice + wlanTime.getMinutes() + 1)
        {
            c.add(Calendar.DATE, 1);
        }

        minuteToStart = minuteSunsetSunrice + wlanTime.getMinutes();
        c.set(Calendar.HOUR_OF_DAY, hourToStart);
        // Calendar is lenient by default, so a minute sum of 75 rolls into the next hour as minute
        // 15.
        c.set(Calendar.MINUTE, minuteToStart );

        year = String.valueOf(c.get(Calendar.YEAR));

        if(((c.get(Calendar.MONTH) + 1) / 10) == 0){
            month =  "0" + String.valueOf(c.get(Calendar.MONTH) + 1);
        }else{
            month = String.valueOf(c.get(Calendar.MONTH) + 1);
        }

        if((c.get(Calendar.DATE) / 10) == 0){
            day = "0" + String.valueOf(c.get(Calendar.DATE));
        }else{
            day = String.valueOf(c.get(Calendar.DATE));
        }

        if((c.get(Calendar.HOUR_OF_DAY) / 10) == 0){
            hours = "0" + String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        }else{
            hours = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        }

        if((c.get(Calendar.MINUTE) / 10) == 0){
            minutes = "0" + String.valueOf(c.get(Calendar.MINUTE));
        }else{
            minutes = String.valueOf(c.get(Calendar.MINUTE));
        }

        String date2 = year + "-" + month + "-" + day + "/" + hours + ":" + minutes;
        return date2;
    }


    /**
     * Today's date at the given hour and minute, the same output as convertToRealDate, with no
     * roll to tomorrow.
     */
    public static String makeStringDate(int hour, int minute){
        Calendar c = Calendar.getInstance();
        String year = String.valueOf(c.get(Calendar.YEAR));
        String month;
        String day;
        String hours;
        String minutes;

        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);

        if(((c.get(Calendar.MONTH) + 1) / 10) == 0){
            month = "0" + String.valueOf(c.get(Calendar.MONTH) + 1);
        }else{
            month = String.valueOf(c.get(Calendar.MONTH) + 1);
        }

        if((c.get(Calendar.DATE) / 10) == 0){
            day = "0" + String.valueOf(c.get(Calendar.DATE));
        }else{
            day = String.valueOf(c.get(Calendar.DATE));
        }

        if((c.get(Calendar.HOUR_OF_DAY) / 10) == 0){
            hours = "0" + String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        }else{
            hours = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        }

        if((c.get(Calendar.MINUTE) / 10) == 0){
            minutes = "0" + String.valueOf(c.get(Calendar.MINUTE));
        }else{
           minutes = String.valueOf(c.get(Calendar.MINUTE));
        }

        String date2 = year + "-" + month + "-" + day + "/" + hours + ":" + minutes;
        return date2;
    }

    /**
     * Lowercases the text, cuts it at "am" or "pm", trims it and splits on ':' into hour and
     * minute, so "07:30 PM" gives 19 and 30. Any exception returns null, whether from null input,
     * a missing ':' as in "3pm", or a non-number. Minutes are not range-checked.
     */
    private static JsonTimeObject parseTimeString(String time){
        JsonTimeObject wlanTime = new JsonTimeObject();
        boolean isPm = false;
        try{
            time = time.toLowerCase(Locale.ENGLISH);
            if(time.contains("am")){
                String[] strArr = time.split("am");
                time = strArr[0];
            }
            else {
                // a "pm" marker adds 12 hours; a time without a marker is read as 24-hour
                if(time.contains("pm")){
                    String[] strArr = time.split("pm");
                    time = strArr[0];
                    isPm = true;
                }
            }
            time = time.trim();
        }catch (Exception e){
            return null;
        }

        try{
            String[] strArr = time.split(":");
            int hour = Integer.valueOf(strArr[0]);

            // Converts to 24-hour: "12:xx pm" keeps 12 and other pm hours gain 12. isPm is false
            // both after "am" and when no marker is present, so hour 12 in either case becomes 0;
            // for example, "12:05 am" gives 0:05.
            if(isPm && hour != 12){
                hour += 12;
            }else if(!isPm && hour == 12){
                hour = 0;
            }

            wlanTime.setHour(hour);

            wlanTime.setMinutes(Integer.valueOf(strArr[1]));
        }catch (Exception e){
            return null;
        }

        return wlanTime;
    }

    /**
     * Today's date at the given time, like makeStringDate but with the minute passed first;
     * nothing moves it to tomorrow.
     */
    public static String makeExactDate(int minutes, int hours){
        Calendar c = Calendar.getInstance();
        String year = String.valueOf(c.get(Calendar.YEAR));
        String month;
        String day;
        String hour;
        String minute;

        c.set(Calendar.MINUTE, minutes);
        c.set(Calendar.HOUR_OF_DAY, hours);

        if(((c.get(Calendar.MONTH) + 1) / 10) == 0){
            month = "0" +String.valueOf(c.get(Calendar.MONTH) + 1);
        }else{
            month = String.valueOf(c.get(Calendar.MONTH) + 1);
        }

        if((c.get(Calendar.DATE) / 10) == 0){
            day = "0" + String.valueOf(c.get(Calendar.DATE));
        }else{
            day = String.valueOf(c.get(Calendar.DATE));
        }

        if((c.get(Calendar.HOUR_OF_DAY) / 10) == 0){
            hour = "0" + String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        }else{
            hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        }

        if((c.get(Calendar.MINUTE) / 10) == 0){
            minute = "0" + String.valueOf(c.get(Calendar.MINUTE));
        }else{
            minute = String.valueOf(c.get(Calendar.MINUTE));
        }

        String date2 = year + "-" + month + "-" + day + "/" + hour + ":" + minute;
        return date2;
    }

    /**
     * Returns the next occurrence of the given hour and minute: today if that time is still ahead,
     * otherwise tomorrow. Called at 18:40 with minute 30 and hour 18, it gives tomorrow at 18:30.
     */
    public static String makeSunriseSunsetDate(int minuteSunsetSunrice, int hourToAdd){
        Date nowTime = Calendar.getInstance().getTime();
        Calendar cByGivenTime = Calendar.getInstance();
        cByGivenTime.set(Calendar.HOUR_OF_DAY, hourToAdd);
        cByGivenTime.set(Calendar.MINUTE, minuteSunsetSunrice);
        boolean hasThePast = false;

        // cByGivenTime is taken after nowTime, so its seconds and milliseconds are not earlier.
        // Within the target minute itself the time therefore counts as not passed, and today is
        // kept.
        if(nowTime.compareTo(cByGivenTime.getTime()) > 0){
            hasThePast = true;
        }

        Calendar c = Calendar.getInstance();
        String year = String.valueOf(c.get(Calendar.YEAR));
        String month;
        String day;
        String hours;
        String minutes;

        c.set(Calendar.MINUTE, minuteSunsetSunrice);
        c.set(Calendar.HOUR_OF_DAY, hourToAdd);

        if(hasThePast == true){
            c.add(Calendar.DATE, 1);
        }
        year = String.valueOf(c.get(Calendar.YEAR));

        if(((c.get(Calendar.MONTH) + 1) / 10) == 0){
            month =  "0" + String.valueOf(c.get(Calendar.MONTH) + 1);
        }else{
            month = String.valueOf(c.get(Calendar.MONTH) + 1);
        }

        if((c.get(Calendar.DATE) / 10) == 0){
            day = "0" +  String.valueOf(c.get(Calendar.DATE));
        }else{
            day = String.valueOf(c.get(Calendar.DATE));
        }

        if((c.get(Calendar.HOUR_OF_DAY) / 10) == 0){
            hours = "0" + String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        }else{
            hours = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        }

        if((c.get(Calendar.MINUTE) / 10) == 0){
            minutes = "0" + String.valueOf(c.get(Calendar.MINUTE));
        }else{
            minutes = String.valueOf(c.get(Calendar.MINUTE));
        }

        String date = year + "-" + month + "-" + day + "/" + hours + ":" + minutes;
        return date;
    }

	/*
	* Parses a schedule start time ("yyyy-MM-dd/HH:mm") into a java.util.Date
	 */
    public static Date makeStartTimeFromSchedule(String timeString){
        // A new SimpleDateFormat is made for each call and uses the default locale and time zone.
        // Its lenient parsing accepts out-of-range fields such as hour 25 by rolling forward.
        SimpleDateFormat userInput = new SimpleDateFormat("yyyy-MM-dd/HH:mm");
        // On a ParseException the message is logged and this current time is returned instead, so
        // callers cannot tell a failed parse from a real result.
        Date startTime = new Date();
        try {
            startTime = userInput
                    .parse(timeString);
        } catch (ParseException e) {
            Log2.debug(e.toString());
        }

        return startTime;
    }
	/*
	* Parses a schedule end time ("HH:mm") into a java.util.Date
	 */
    public static Date makeEndTimeFromSchedule(String timeString){
        // Only a time of day is parsed, so the Date's date part is the epoch day in the default
        // time zone; callers read just its hour and minute. Bad input is logged, and the current
        // time is returned.
        SimpleDateFormat userInput = new SimpleDateFormat("HH:mm");
        Date endTime = new Date();
        try {
            endTime = userInput
                    .parse(timeString);
        } catch (ParseException e) {
            Log2.debug(e.toString());
        }

        return endTime;
    }

    /**
     * Returns true when intervals A and B overlap by clock time, ignoring dates. A must start
     * before B ends and end after B starts, comparing hours and then minutes. Touching intervals
     * do not overlap: A 10:00–11:00 and B 11:00–12:00 give false, since A's end is not after B's
     * start.
     */
    public static boolean compareDates(Date startValueA, Date endValueA, Date startValueB, Date endValueB){
        Calendar calStartA = Calendar.getInstance();
        calStartA.setTime(startValueA);
        Calendar calStartB = Calendar.getInstance();
        calStartB.setTime(startValueB);

        Calendar calEndA = Calendar.getInstance();
        calEndA.setTime(endValueA);
        Calendar calEndB = Calendar.getInstance();
        calEndB.setTime(endValueB);

        int hourStartA = calStartA.get(Calendar.HOUR_OF_DAY);
        int hourStartB = calStartB.get(Calendar.HOUR_OF_DAY);
        int hourEndA = calEndA.get(Calendar.HOUR_OF_DAY);
        int hourEndB = calEndB.get(Calendar.HOUR_OF_DAY);

        int minutesStartA = calStartA.get(Calendar.MINUTE);
        int minutesStartB = calStartB.get(Calendar.MINUTE);
        int minutesEndA = calEndA.get(Calendar.MINUTE);
        int minutesEndB = calEndB.get(Calendar.MINUTE);

        boolean isPartAIntervalOlder = (hourStartA < hourEndB) || (hourStartA == hourEndB && minutesStartA < minutesEndB);
        boolean isPartBIntervalYounger = (hourEndA > hourStartB) || (hourEndA == hourStartB && minutesEndA > minutesStartB);

        if (isPartAIntervalOlder && isPartBIntervalYounger){
            return true;
        }

        return false;
    }

    /**
     * Compares two schedules by minute of day, then either returns null or edits the first
     * argument's start or end time in place and returns that same object. Starts are parsed with
     * the "yyyy-MM-dd/HH:mm" pattern and ends with "HH:mm". Afterwards only hour and minute are
     * read, so the differing date parts do not matter.
     */
    public static ProfileScheduler checkIntervals(ProfileScheduler apiStart, ProfileScheduler localStart){

        Date localEndTime = makeEndTimeFromSchedule(apiStart.getEnd_time());
        Date localStartTime = makeStartTimeFromSchedule(localStart.getStart_time());
        Date apiStartTime = makeStartTimeFromSchedule(apiStart.getStart_time());
        Date apiEndTime = makeEndTimeFromSchedule(localStart.getEnd_time());

        Calendar calLocalStart = Calendar.getInstance();
        calLocalStart.setTime(localStartTime);
        Calendar calLocalEnd = Calendar.getInstance();
        calLocalEnd.setTime(localEndTime);

        Calendar calApiStart = Calendar.getInstance();
        calApiStart.setTime(apiStartTime);
        Calendar calApiEnd = Calendar.getInstance();
        calApiEnd.setTime(apiEndTime);

        int hourLocalntStart = calLocalStart.get(Calendar.HOUR_OF_DAY);
        int hourLocalEnd = calLocalEnd.get(Calendar.HOUR_OF_DAY);
        int hourApiStart = calApiStart.get(Calendar.HOUR_OF_DAY);
        int hourApiEnd = calApiEnd.get(Calendar.HOUR_OF_DAY);

        int minutesLocalStart = calLocalStart.get(Calendar.MINUTE);
        int minutesLocalEnd = calLocalEnd.get(Calendar.MINUTE);
        int minutesApiStart = calApiStart.get(Calendar.MINUTE);
        int minutesApiEnd = calApiEnd.get(Calendar.MINUTE);

        // Minutes since midnight, so 07:30 becomes 450 and the branch tests compare single
        // numbers.
        int realLocalStart = minutesLocalStart + hourLocalntStart * 60;
        int realLocalEnd = minutesLocalEnd + hourLocalEnd * 60;
        int realApiStart = minutesApiStart + hourApiStart * 60;
        int realApiEnd = minutesApiEnd + hourApiEnd * 60;

        // The first two tests overlap when the end values are equal; the earlier branch wins, so
        // that case returns null.
        if(realLocalStart <= realApiStart && realApiEnd >= realLocalEnd){
            return null;
        }else if(realLocalStart <= realApiStart && realApiEnd <= realLocalEnd){
            // convertToRealDate gives today's date with that hour and minute, zero-padded.
            apiStart.setStart_time(convertToRealDate(hourApiEnd, minutesApiEnd));
        }else if(realLocalStart > realApiStart && realApiEnd <= hourLocalEnd){
            // The end is written without padding, so hour 9 and minute 5 become "9:5".
            apiStart.setEnd_time(String.valueOf(hourLocalntStart) + ":" + String.valueOf(minutesLocalStart));
        }else if(realLocalStart > realApiStart && realApiEnd > hourLocalEnd){
            apiStart.setEnd_time(String.valueOf(hourLocalntStart) + ":" + String.valueOf(minutesLocalStart));
        }

        return apiStart;
    }

    /**
     * Parses a US-locale time such as "06:42:10 AM" and adds the hour and minute offsets. It then
     * drops the seconds and returns the next occurrence of the result through
     * makeSunriseSunsetDate. An unparsable input is logged and returns "".
     */
    public static String makeSunriseSunsetTime(String sunrise, int hourOffset, int minutOffset){
        SimpleDateFormat userInput = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
        Date sunriseTime = null;
        try {
            sunriseTime = userInput
                    .parse(sunrise);
        } catch (ParseException e) {
            Log2.debug(e.toString());
            return "";
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(sunriseTime);
        // Only hour and minute are kept, so offsets that cross midnight just wrap the clock: 11:30
        // PM plus one hour becomes 00:30.
        cal.add(Calendar.HOUR_OF_DAY, hourOffset);
        cal.add(Calendar.MINUTE, minutOffset);

        int hain = cal.get(Calendar.HOUR_OF_DAY);

        String date = makeSunriseSunsetDate(cal.get(Calendar.MINUTE), hain);

        if (date != null){
            return date;
        }else
            return "";
    }

    /**
     * Same parsing and shifting as makeSunriseSunsetTime, but the built string is parsed back and
     * only its hour and minute are returned.
     */
    public static String makeSunriseSunsetEndTime(String sunrise, int hourOffset, int minutOffset){

        SimpleDateFormat userInput = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
        Date startTime = null;
        try {
            startTime = userInput
                    .parse(sunrise);
        } catch (ParseException e) {
            Log2.debug(e.toString());
            return "";
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(startTime);
        cal.add(Calendar.HOUR_OF_DAY, hourOffset);
        cal.add(Calendar.MINUTE, minutOffset);

        int hain = cal.get(Calendar.HOUR_OF_DAY);

        String date = makeSunriseSunsetDate(cal.get(Calendar.MINUTE), hain);

        Date ss = makeStartTimeFromSchedule(date);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(ss);

        // No padding here: 07:05 comes out as "7:5".
        String answer = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY) + ":" + String.valueOf(calendar.get(Calendar.MINUTE)));

        return answer;
    }

    /**
     * Returns the next occurrence of hour:minute, moving to tomorrow when that time is now or
     * already past. Called at 14:20, an input of 14:20 gives tomorrow and 14:21 gives today.
     */
    public static String convertToRealDateAndAddDayIfNecessary(int hour, int minute){
        int nowHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int nowMinuts = Calendar.getInstance().get(Calendar.MINUTE);
        Calendar c = Calendar.getInstance();
        String year = String.valueOf(c.get(Calendar.YEAR));
        String month;
        String day;
        String hours;
        String minutes;

        // Unlike makeSunriseSunsetDate, the current minute itself counts as past because of <=.
        // The day is added before the year is read, so a move into the next year is reflected.
        if(hour < nowHour || nowHour == hour && minute <= nowMinuts){
            c.add(Calendar.DATE, 1);
        }
        year = String.valueOf(c.get(Calendar.YEAR));

        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);

        if(((c.get(Calendar.MONTH) + 1) / 10) == 0){
            month = "0" + String.valueOf(c.get(Calendar.MONTH) + 1);
        }else{
            month = String.valueOf(c.get(Calendar.MONTH) + 1);
        }

        if(c.get(Calendar.DATE) < 10){
            day = "0" + String.valueOf(c.get(Calendar.DATE));
        }else{
            day = String.valueOf(c.get(Calendar.DATE));
        }

        if((c.get(Calendar.HOUR_OF_DAY) / 10) == 0){
            hours = "0" +  String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        }else{
            hours =  String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        }

        if((c.get(Calendar.MINUTE) / 10) == 0){
            minutes = "0" + String.valueOf(c.get(Calendar.MINUTE));
        }else{
            minutes = String.valueOf(c.get(Calendar.MINUTE));
        }

        String date2 = year + "-" + month + "-" + day + "/" + hours + ":" + minutes;
        return date2;

    }


    /**
     * Holds the hour and minute produced by parseTimeString, stored as given without range checks.
     */
    public static class JsonTimeObject{
        int hour;
        int minutes;

        public int getHour() {
            return hour;
        }

        public void setHour(int hour) {
            this.hour = hour;
        }

        public int getMinutes() {
            return minutes;
        }

        public void setMinutes(int minutes) {
            this.minutes = minutes;
        }
    }
}
