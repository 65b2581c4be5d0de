/*
 * Holds one historical version of a page, read from JSON as an id, a modified time in epoch
 * milliseconds, a modifier and a version number, and linked to its RemotePage. addCsv writes a row
 * that matches getCsvHeader's seven columns, taking the space key, title and page id from the
 * linked page. The modified time is turned into a Calendar, then into a JSON-style date string,
 * before the DateFormatHelper formats it.
 */
package com.galdalin.confluence.cli.objects;

import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import java.util.Calendar;

import org.json.simple.JSONObject;

/**
 * Remote {@code PageHistory}
 */
public class RemotePageHistory {

    protected RemotePage page;
    protected Long id;
    protected String modifier;
    protected Long modified;
    protected Integer version;

    /**
     * The page must be non-null, because addCsv reads its space, title and id.
     */
    public RemotePageHistory(RemotePage page, JSONObject obj) {
        this.page = page;
        id = JsonUtils.getLong(obj, "id");
        modified = JsonUtils.getLong(obj, "modified");
        modifier = JsonUtils.getString(obj, "modifier");
        version = JsonUtils.getInteger(obj, "version");
    }


    /**
     * Return a pageHistory csv header string
     *
     * @return The pageHistory csv header
     */
    public static String getCsvHeader() {
        return "\"Space\",\"Title\",\"Page Id\",\"History Id\",\"Modifier\",\"Modified\",\"Version\"";
    }


    /**
     * No trailing comma or newline is written; the caller ends the row.
     */
    public void addCsv(StringBuilder sb, DateFormatHelper dateFormatHelper) {

        CliUtils.appendDoubleQuoteStringWithComma(sb, page.getSpace().getKey());
        CliUtils.appendDoubleQuoteStringWithComma(sb, page.getTitle());
        CliUtils.appendDoubleQuoteStringWithComma(sb, page.getId());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getId());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getModifier());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getModified(dateFormatHelper));
        CliUtils.appendDoubleQuoteString(sb, getVersion());
    }

    /**
     * @return RemotePage
     */
    public RemotePage getPage() {
        return page;
    }

    /**
     * @param page RemotePage
     */
    public void setPage(RemotePage page) {
        this.page = page;
    }

    /**
     * @return Long
     */
    public Long getId() {
        return id;
    }

    /**
     * @param id Long
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * @return String
     */
    public String getModifier() {
        return modifier;
    }

    /**
     * @param modifier String
     */
    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    /**
     * @return Long
     */
    public Long getModified() {
        return modified;
    }

    /**
     * @return String
     */
    public String getModified(DateFormatHelper dateFormatHelper) {
        return dateFormatHelper.getJsonDateAsString(getModifiedAsJsonDate(), true);
    }

    /**
     * @return String
     */
    public String getModifiedAsJsonDate() {
        // In the pattern, Z writes the numeric zone offset, such as +0000.
        return CliUtils.getCalendarAsString(getModifiedAsCalendar(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    }

    /**
     * @return Calendar
     */
    public Calendar getModifiedAsCalendar() {
        // Calendar.getInstance uses the JVM's default time zone, so the formatted time depends on
        // it.
        Calendar cal = Calendar.getInstance();
        // modified must be set, because a null value fails when it is unboxed here.
        cal.setTimeInMillis(modified);
        return cal;
    }

    /**
     * @param modified Long
     */
    public void setModified(Long modified) {
        this.modified = modified;
    }

    /**
     * @return Integer
     */
    public Integer getVersion() {
        return version;
    }

    /**
     * @param version Integer
     */
    public void setVersion(Integer version) {
        this.version = version;
    }
}
