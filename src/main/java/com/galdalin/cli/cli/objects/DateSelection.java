/*
 * Turns a start and end date given as text into UTC calendars and tests event dates against that
 * inclusive range. Each text is either an absolute date parsed by the supplied DateFormatHelper
 * or, when it starts with a minus sign, an offset back from one cached now calendar. The
 * constructor only stores the texts, so initialize must run before select, selectOnStartDate,
 * selectOnEndDate or getApiDate can see any bounds. setNow must come before initialize to move the
 * base of relative dates. A blank text leaves its bound null, which leaves that side of the range
 * open.
 */
package com.galdalin.cli.cli.objects;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;

import java.io.PrintStream;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * Container for dates for filtering events by date.
 * The start date is the date from where iteration should start.
 * The end date is the date to where iteration should end.
 * The compare start date and compare end date are string forms of the start and end calendars.
 */
public class DateSelection
{
    protected PrintStream debugOut;

    protected String startDate;
    protected String endDate;

    protected DateFormatHelper dateFormatHelper;

    /**
     * Base instant for every relative date in this instance, created lazily so that start, end and
     * each selected date count from the same now.
     */
    protected Calendar nowCalendar;
    protected Calendar startCalendar;
    protected Calendar endCalendar;
    protected String startCompareDate;
    protected String endCompareDate;
    protected DateFormatHelper compareDateFormatHelper;
    /**
     * Filled by getApiDate on its first call; setting it back to null makes the next call compute
     * it again.
     */
    protected String apiDate = null;
    protected boolean onlyCompareOnDateField = false;

    public static final String START_TODAY = "today";
    public static final String RECENT = "recent";
    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    public DateSelection(String startDate, String endDate, DateFormatHelper dateFormatHelper, PrintStream debugOut)
    {
        this.startDate = startDate;
        this.endDate = endDate;
        this.dateFormatHelper = dateFormatHelper;
        this.debugOut = debugOut;

        // 'today' in any letter case becomes a zero-day offset, so the start bound is the now
        // instant itself.
        if (START_TODAY.equalsIgnoreCase(startDate))
            this.startDate = "-0d";
    }

    public boolean needMostRecent()
    {
        // Compares against the exact empty string, so both texts must be non-null when this is
        // called.
        return endDate.equals("") && !startDate.equals("");
    }

    public void initialize() throws Exceptions.ClientException
    {
        startCalendar = getCalendar(startDate);

        endCalendar = getCalendar(endDate);

        // The compare strings are built only after both calendars exist, so they render the UTC
        // instants already set by getCalendar.
        compareDateFormatHelper = new DateFormatHelper("yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd");
        startCompareDate = startCalendar == null ? null : compareDateFormatHelper.getCalendarAsString(startCalendar);
        endCompareDate = endCalendar == null ? null : compareDateFormatHelper.getCalendarAsString(endCalendar);

        if (debugOut != null) {
            debugOut.println("date selection start: " + startCompareDate);
            debugOut.println("date selection end:   " + endCompareDate);
        }

    }

    /**
     * Returns null for null or blank text; otherwise returns a fresh calendar, never the shared
     * now instance, so callers may change it.
     */
    protected Calendar getCalendar(String date) throws Exceptions.ClientException
    {
        Calendar calendar = null;

        if (StringUtils.isNotBlank(date)) {

            if (date.startsWith("-")) {
                // Cloned because add mutates the calendar; adding to the shared now directly would
                // shift every later relative date. The duration keeps its minus sign, so '-2h'
                // adds -7200 seconds.
                calendar = (Calendar) getNowCalendar().clone();
                calendar.add(Calendar.SECOND, getTimeDurationSeconds(date));
            } else {
                calendar = dateFormatHelper.getCalendar(date);
            }

            // Only the zone used for field values changes; the instant stays the same, so
            // comparisons are unaffected.
            calendar.setTimeZone(UTC);
        }

        return calendar;
    }

    /**
     * @param duration which is a number followed by a duration letter:
     *                in seconds, minutes, hours, days: s, m, h, d.
     *                if no letter is present, then minutes is taken as a default.
     * @return the calculated duration in seconds.
     */
    public static int getTimeDurationSeconds(String duration) throws Exceptions.ClientException
    {
        char[] timeChars = new char[]{'s', 'm', 'h', 'd'};
        // The first s, m, h or d anywhere in the text marks the unit; everything before it, sign
        // included, is the number.
        int findAt = StringUtils.indexOfAny(duration, timeChars);
        char timeChar;
        String value;

        // With no unit letter the whole text is read as minutes, so '-30' gives -1800.
        if (findAt < 0) {
            value = duration;
            timeChar = 'm';
        } else {
            value = duration.substring(0, findAt);
            timeChar = duration.charAt(findAt);
        }

        int seconds;
        try {
            // trim lets spaces around the number pass; any other non-integer text, including an
            // empty number as in 'd', is reported as a ClientException.
            seconds = Integer.parseInt(value.trim());
        }
        catch (NumberFormatException ignore) {
            throw new Exceptions.ClientException("Invalid time duration specification: " + duration);
        }

        // Multipliers cascade: s stays as is, m is times 60, h times 3600 and d times 86400, so
        // '-2d' gives -2 * 86400 = -172800. The result fits an int only up to about 24855 days.
        if (timeChar != 's') {
            seconds *= 60;
            if (timeChar != 'm') {
                seconds *= 60;
                if (timeChar != 'h')
                    seconds *= 24;
            }
        }

        return seconds;
    }

    public String getStartDate()
    {
        return startDate;
    }

    public void setStartDate(String startDate)
    {
        this.startDate = startDate;
    }

    public String getEndDate()
    {
        return endDate;
    }

    public void setEndDate(String endDate)
    {
        this.endDate = endDate;
    }

    public String getStartCompareDate()
    {
        return startCompareDate;
    }

    public void setStartCompareDate(String startCompareDate)
    {
        this.startCompareDate = startCompareDate;
    }

    public String getEndCompareDate()
    {
        return endCompareDate;
    }

    public void setEndCompareDate(String endCompareDate)
    {
        this.endCompareDate = endCompareDate;
    }

    public Calendar getNowCalendar()
    {
        // Uses the current time in UTC the first time it is needed, unless setNow has already set
        // it.
        if (nowCalendar == null)
            nowCalendar = Calendar.getInstance(UTC);

        return nowCalendar;
    }

    public void setNow(String now) throws Exceptions.ClientException
    {
        // The text must match the full timestamp pattern with milliseconds and a numeric zone
        // offset, such as one ending in .000+0000.
        nowCalendar = CliUtils.getCalendar(now, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    }

    public Calendar getEndCalendar()
    {
        return endCalendar;
    }

    public String getApiDate()
    {
        // Computed once, so later changes to the end calendar are not reflected until
        // setApiDate(null) clears the cache.
        if (apiDate == null) {
            if (endCalendar != null) {
                Calendar calendar = (Calendar) endCalendar.clone();
                // One second past the inclusive end, formatted without milliseconds or zone, so an
                // end of 10:15:30.500 yields 10:15:31. With no end, the literal 'recent' is
                // returned.
                calendar.add(Calendar.SECOND, 1);
                apiDate = CliUtils.getCalendarAsString(calendar, "yyyy-MM-dd'T'HH:mm:ss", UTC);
            } else
                apiDate = RECENT;
        }

        return apiDate;
    }

    public void setApiDate(String date)
    {
        this.apiDate = date;
    }

    public boolean select(String date) throws Exceptions.ClientException
    {
        boolean result = true;

        // A blank date is always accepted; a non-blank one goes through getCalendar, so relative
        // text such as '-1h' is valid here too.
        if (StringUtils.isNotBlank(date)) {
            Calendar calendar = getCalendar(date);
            // Both bounds are inclusive, and a null bound leaves that side open.
            result = (startCalendar == null  ||  calendar.compareTo(startCalendar) >= 0)
                    && (endCalendar == null  ||  calendar.compareTo(endCalendar) <= 0);
        }

        return result;
    }

    public boolean selectOnStartDate(String date) throws Exceptions.ClientException
    {
        boolean result = true;

        if (StringUtils.isNotBlank(date)) {
            Calendar calendar = getCalendar(date);
            // Checks only the lower bound and ignores any end.
            result = (startCalendar == null  ||  calendar.compareTo(startCalendar) >= 0);
        }

        return result;
    }

    public boolean selectOnEndDate(String date) throws Exceptions.ClientException
    {
        boolean result = true;

        if (StringUtils.isNotBlank(date)) {
            Calendar calendar = getCalendar(date);
            // Checks only the upper bound and ignores any start.
            result =  (endCalendar == null  ||  calendar.compareTo(endCalendar) <= 0);
        }

        return result;
    }

    public DateFormatHelper getDateFormatHelper()
    {
        return dateFormatHelper;
    }
}
