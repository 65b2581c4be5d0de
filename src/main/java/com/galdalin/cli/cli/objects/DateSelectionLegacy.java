/*
 * Converts a start and end text into UTC calendars. Absolute texts are parsed with the dateFormat
 * pattern, and texts starting with a minus sign are offsets back from one cached now calendar.
 * initialize builds both calendars and then their compare strings, whose pattern depends on
 * whether the last relative offset read was in days. The onlyCompareOnDateField flag is shared
 * state, written while calendars are parsed and read right after, so the calendars must be built
 * before the compare format is chosen. setNow and setDateFormat affect the bounds only if called
 * before initialize.
 */
package com.galdalin.cli.cli.objects;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;

import java.io.PrintStream;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * Container for dates for filtering events on a certain date.
 * The start date is the date from where iteration should start.
 * The end date is the date to where iteration should end.
 * The compare start date and compare end date are string forms of the start and end calendars,
 * written in the compare date format.
 * The date format is used to parse given dates.
 */
public class DateSelectionLegacy
{
    protected PrintStream debugOut;

    protected String startDate;
    protected String endDate;
    protected String dateFormat;
    protected Calendar nowCalendar;
    protected Calendar startCalendar;
    protected Calendar endCalendar;
    protected String startCompareDate;
    protected String endCompareDate;
    protected String compareDateFormat;
    protected String apiDate = null;
    /**
     * Set by each successful getTimeDurationSeconds call: true for a day offset, false for any
     * other unit. It stays false when no relative text is parsed.
     */
    protected boolean onlyCompareOnDateField = false;

    public static final String START_TODAY = "today";
    public static final String RECENT = "recent";
    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    public DateSelectionLegacy(String startDate, String endDate, String dateFormat, PrintStream debugOut)
    {
        this.startDate = startDate;
        this.endDate = endDate;
        this.dateFormat = dateFormat;
        this.debugOut = debugOut;

        if (START_TODAY.equalsIgnoreCase(startDate)) {
            // 'today' becomes a zero-day offset, which also switches the compare strings to the
            // date-only pattern.
            this.startDate = "-0d";
        }
    }

    public boolean needMostRecent()
    {
        return endDate.equals("") && !startDate.equals("");
    }

    public void initialize() throws Exceptions.ClientException
    {
        startCalendar = getCalendar(startDate);
        endCalendar = getCalendar(endDate);
        // Must follow both getCalendar calls. A start of '-3d' with an end of '-1h' resets the
        // flag and gives full timestamps, while '-3d' with a blank end gives yyyy-MM-dd.
        compareDateFormat = onlyCompareOnDateField ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
        startCompareDate = startCalendar == null ? null : CliUtils.getCalendarAsString(startCalendar, compareDateFormat);
        endCompareDate = endCalendar == null ? null : CliUtils.getCalendarAsString(endCalendar, compareDateFormat);

        if (debugOut != null) {
            // Debug output uses the input pattern dateFormat, not the compare pattern.
            debugOut.println("date selection start: " + CliUtils.getCalendarAsString(startCalendar, dateFormat));
            debugOut.println("date selection end:   " + CliUtils.getCalendarAsString(endCalendar, dateFormat));
        }

    }

    protected Calendar getCalendar(String date) throws Exceptions.ClientException
    {
        Calendar calendar = null;

        if (StringUtils.isNotBlank(date)) {

            if (date.startsWith("-")) {
                // The clone keeps the shared now unchanged, so start and end offsets both count
                // from the same instant.
                calendar = (Calendar) getNowCalendar().clone();
                calendar.add(Calendar.SECOND, getTimeDurationSeconds(date));
            } else {
                // Absolute texts must match dateFormat.
                calendar = CliUtils.getCalendar(date, dateFormat);
            }

            // Only the zone used for field values changes; the instant, and so every comparison,
            // stays the same.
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
    protected int getTimeDurationSeconds(String duration) throws Exceptions.ClientException
    {
        char[] timeChars = new char[]{'s', 'm', 'h', 'd'};
        int findAt = StringUtils.indexOfAny(duration, timeChars);
        char timeChar;
        String value;

        if (findAt < 0) {
            value = duration;
            timeChar = 'm';
        } else {
            value = duration.substring(0, findAt);
            timeChar = duration.charAt(findAt);
        }

        int seconds;
        boolean isDays;
        try {
            seconds = Integer.parseInt(value.trim());
            // Set inside the try so the flag changes only when the number parses.
            isDays = timeChar == 'd';
        }
        catch (NumberFormatException ignore) {
            throw new Exceptions.ClientException("Invalid time duration specification: " + duration);
        }

        // Side effect read by initialize to pick the compare pattern.
        onlyCompareOnDateField = isDays;

        // Cascading multipliers: '-1d' gives -1 * 60 * 60 * 24 = -86400, and '-90' with no letter
        // gives -5400 as minutes.
        if (timeChar != 's') {
            seconds *= 60;
            if (timeChar != 'm') {
                seconds *= 60;
                if (timeChar != 'h')
                    seconds *= 24;
            }
        }

        if (debugOut != null)
            debugOut.println("Duration in seconds: " + seconds + ", from: " + duration);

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

    public String getDateFormat()
    {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat)
    {
        this.dateFormat = dateFormat;
    }

    public String getCompareDateFormat()
    {
        return compareDateFormat;
    }

    public Calendar getNowCalendar()
    {
        if (nowCalendar == null)
            nowCalendar = Calendar.getInstance(UTC);

        return nowCalendar;
    }

    public void setNow(String now) throws Exceptions.ClientException
    {
        // The text must be a full timestamp with milliseconds and a numeric zone offset; it
        // replaces the lazily created current time.
        nowCalendar = CliUtils.getCalendar(now, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    }

    public Calendar getStartCalendar()
    {
        return startCalendar;
    }

    public Calendar getEndCalendar()
    {
        return endCalendar;
    }

    public String getApiDate()
    {
        // Cached after the first call; setApiDate(null) forces a recompute from the end calendar.
        if (apiDate == null) {
            if (endCalendar != null) {
                Calendar calendar = (Calendar) endCalendar.clone();
                // One second past the inclusive end, truncated to whole seconds in UTC, so
                // 10:15:30.500 becomes 10:15:31. With no end, 'recent' is returned.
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
}
