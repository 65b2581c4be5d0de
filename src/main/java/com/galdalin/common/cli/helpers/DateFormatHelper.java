package com.galdalin.common.cli.helpers;

import com.galdalin.common.cli.Constants;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.utils.CliUtils;

import java.io.PrintStream;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Dates of one client: the user's date format (date and time, parameter dateFormat) and short date format (date only,
 * parameter dateFormat2) for output and input, and the JSON (ISO 8601) forms that servers send. A new SimpleDateFormat
 * is made for each use, so one helper can serve parallel runs.
 */
public class DateFormatHelper {

    protected static final String LONG17_DATE_FORMAT = "yyyyMMddHHmmssSSS";

    /**
     * A JSON date: the date and time through seconds, an optional fraction of any length and a zone (Z, +hh, +hhmm or
     * +hh:mm).
     */
    protected static final Pattern JSON_DATE_PATTERN =
            Pattern.compile("(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d+))?(Z|[+-]\\d{2}(?::?\\d{2})?)");

    protected final String dateFormat;
    protected final String dateFormat2;
    protected PrintStream verboseOut;
    protected boolean debug;

    /**
     * A helper with the default formats.
     */
    public DateFormatHelper() {

        this(null, null);
    }

    /**
     * A helper with the given formats.
     *
     * @param dateFormat date and time format, blank for Constants.DEFAULT_DATE_FORMAT
     * @param dateFormat2 date only format, blank for Constants.DEFAULT_SHORT_DATE_FORMAT
     * @throws IllegalArgumentException if a format is not a valid SimpleDateFormat pattern
     */
    public DateFormatHelper(String dateFormat, String dateFormat2) {

        this.dateFormat = StringUtils.isBlank(dateFormat) ? Constants.DEFAULT_DATE_FORMAT : dateFormat;
        this.dateFormat2 = StringUtils.isBlank(dateFormat2) ? Constants.DEFAULT_SHORT_DATE_FORMAT : dateFormat2;
        // Fail here, not at the first use
        new SimpleDateFormat(this.dateFormat);
        new SimpleDateFormat(this.dateFormat2);
    }

    /**
     * Where to report how input dates are read (verbose); null for nothing.
     *
     * @param verboseOut the stream
     */
    public void setVerboseOut(PrintStream verboseOut) {

        this.verboseOut = verboseOut;
    }

    /**
     * With debug, the formats that did not match an input date are reported too.
     *
     * @param debug true for debug
     */
    public void setDebug(boolean debug) {

        this.debug = debug;
    }

    /**
     * The user's format.
     *
     * @param withTime true for the date and time format, false for the date only format
     * @return a new SimpleDateFormat
     */
    public SimpleDateFormat getDateFormat(boolean withTime) {

        return new SimpleDateFormat(withTime ? dateFormat : dateFormat2);
    }

    /**
     * The JSON date format, for text normalised by getModifiedJsonDate.
     *
     * @return a new SimpleDateFormat
     */
    public SimpleDateFormat getJsonDateFormat() {

        return new SimpleDateFormat(Constants.JSON_DATE_FORMAT);
    }

    /**
     * Normalise a JSON date with a zone for getJsonDateFormat: the fraction becomes 3 digits and the zone +hhmm (Z is
     * +0000). For example, 2024-05-01T10:20:30.123456+02:00 becomes 2024-05-01T10:20:30.123+0200. Other text (such as
     * a date without a zone, which is local time) is returned as it is.
     *
     * @param jsonDate the date text
     * @return the normalised text
     */
    public String getModifiedJsonDate(String jsonDate) {

        Matcher matcher = jsonDate == null ? null : JSON_DATE_PATTERN.matcher(jsonDate.trim());
        if (matcher == null || !matcher.matches()) {
            return jsonDate;
        }
        String fraction = StringUtils.rightPad(StringUtils.defaultString(matcher.group(2)), 3, '0').substring(0, 3);
        String zone = matcher.group(3).equals("Z") ? "+0000"
                : StringUtils.rightPad(matcher.group(3).replace(":", ""), 5, '0');
        return matcher.group(1) + "." + fraction + zone;
    }

    /**
     * Parse a date with a format.
     *
     * @param value the date text
     * @param format the format
     * @return the calendar
     * @throws ParseException if the start of the text does not match the format
     */
    public static Calendar getCalendar(String value, SimpleDateFormat format) throws ParseException {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(format.parse(value));
        return calendar;
    }

    /**
     * Read a date given by a user or a server: the date format, the short date format, then the JSON forms (date and
     * time with zone, date and time, date). The whole text must match.
     *
     * @param value the date text
     * @return the calendar
     * @throws ClientException if no format matches
     */
    public Calendar getCalendar(String value) throws ClientException {

        String text = StringUtils.trimToEmpty(value);
        String[][] attempts = {
            {text, dateFormat},
            {text, dateFormat2},
            {getModifiedJsonDate(text), Constants.JSON_DATE_FORMAT},
            {text, Constants.JSON_DATE_FORMAT_THROUGH_SECONDS},
            {text, Constants.JSON_DATE_FORMAT_DATE_FIELD}};

        for (String[] attempt : attempts) {
            Date date = parse(attempt[0], attempt[1]);
            if (date != null) {
                if (verboseOut != null) {
                    verboseOut.println("Date " + CliUtils.quoteString(text) + " read with format "
                            + CliUtils.quoteString(attempt[1]) + ".");
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                return calendar;
            }
            if (debug && verboseOut != null) {
                verboseOut.println("Date " + CliUtils.quoteString(text) + " does not match format "
                        + CliUtils.quoteString(attempt[1]) + ".");
            }
        }
        throw new ClientException("Date " + CliUtils.quoteString(text) + " is not valid. Use format "
                + CliUtils.quoteString(dateFormat) + " or " + CliUtils.quoteString(dateFormat2) + ".");
    }

    /**
     * Strict parse of the whole text.
     *
     * @param text the date text
     * @param format the format
     * @return the date, or null if the text does not match
     */
    protected Date parse(String text, String format) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        simpleDateFormat.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = simpleDateFormat.parse(text, position);
        return position.getIndex() == text.length() ? date : null;
    }

    /**
     * Format a date from a server for output.
     *
     * @param jsonDate the JSON date (with or without time and zone)
     * @param withTime true for the date format, false for the short date format
     * @return the formatted date, "" when blank, or the text as it is when it is not a JSON date
     */
    public String getJsonDateAsString(String jsonDate, boolean withTime) {

        if (StringUtils.isBlank(jsonDate)) {
            return "";
        }
        String text = jsonDate.trim();
        Date date = parse(getModifiedJsonDate(text), Constants.JSON_DATE_FORMAT);
        if (date == null) {
            date = parse(text, Constants.JSON_DATE_FORMAT_THROUGH_SECONDS);
        }
        if (date == null) {
            date = parse(text, Constants.JSON_DATE_FORMAT_DATE_FIELD);
        }
        return date == null ? jsonDate : getDateFormat(withTime).format(date);
    }

    /**
     * Format a time in milliseconds with the date format.
     *
     * @param millis milliseconds since the epoch
     * @return the formatted date, "" for null
     */
    public String getLongDateAsString(Long millis) {

        return millis == null ? "" : getDateFormat(true).format(new Date(millis));
    }

    /**
     * Format a 17 digit time stamp (yyyyMMddHHmmssSSS, for example 20240501102030123) with the date format.
     *
     * @param timestamp the time stamp
     * @return the formatted date, "" for null, or the number as it is when it is not such a time stamp
     */
    public String getLong17DateAsString(Long timestamp) {

        if (timestamp == null) {
            return "";
        }
        Date date = parse(timestamp.toString(), LONG17_DATE_FORMAT);
        return date == null ? timestamp.toString() : getDateFormat(true).format(date);
    }

    /**
     * Format a calendar, in its own time zone, with the date format.
     *
     * @param calendar the calendar
     * @return the formatted date, "" for null
     */
    public String getCalendarAsString(Calendar calendar) {

        return CliUtils.getCalendarAsString(calendar, dateFormat);
    }

    /**
     * Convert a date given by a user to the JSON short date form (yyyy-MM-dd).
     *
     * @param value the date text
     * @param defaultValue returned when the value is blank
     * @return the short date
     * @throws ClientException if the value is not a valid date
     */
    public String getStringAsJsonShortDate(String value, String defaultValue) throws ClientException {

        return StringUtils.isBlank(value) ? defaultValue
                : convertDateStringWithException(value, Constants.JSON_DATE_FORMAT_DATE_FIELD);
    }

    /**
     * Convert a date given by a user to another format.
     *
     * @param value the date text
     * @param format the SimpleDateFormat pattern of the result
     * @return the date in the format
     * @throws ClientException if the value is not a valid date
     */
    public String convertDateStringWithException(String value, String format) throws ClientException {

        return CliUtils.getCalendarAsString(getCalendar(value), format);
    }

    /**
     * Convert a date given by a user to a Date.
     *
     * @param value the date text
     * @return the date
     * @throws ClientException if the value is not a valid date
     */
    public Date convertDateStringToDateWithException(String value) throws ClientException {

        return getCalendar(value).getTime();
    }
}
