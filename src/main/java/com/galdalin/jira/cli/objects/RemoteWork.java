package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.entities.IdEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * A work log entry of an issue: author, time spent, start, comment and visibility.
 */
public class RemoteWork extends IdEntity {

    protected String timeSpent;
    protected Long timeSpentSeconds;
    protected String comment;
    protected String started;
    protected RemoteUser author;
    protected RemoteVisibility visibility;
    protected JSONObject visibilityJson;

    public RemoteWork() {

    }

    public RemoteWork(JSONObject json) {

        super(json);
        timeSpent = JsonUtils.getStringOrNull(json, "timeSpent");
        timeSpentSeconds = JsonUtils.getLongOrNull(json, "timeSpentSeconds");
        Object text = json.get("comment");
        comment = text == null ? "" : text instanceof String ? (String) text : text.toString();
        started = JsonUtils.getStringOrNull(json, "started");
        JSONObject authorJson = JsonUtils.getJson(json, "author");
        author = authorJson == null ? null : new RemoteUser(authorJson);
        visibilityJson = JsonUtils.getJson(json, "visibility");

    }

    public void setTimeSpent(String timeSpent) {

        this.timeSpent = timeSpent;

    }

    public String getComment() {

        return comment;

    }

    public void setComment(String comment) {

        this.comment = comment;

    }

    public void setVisibility(RemoteVisibility visibility) {

        this.visibility = visibility;

    }

    public void setAuthor(RemoteUser author) {

        this.author = author;

    }

    /**
     * Set when the work started, from a date in the user's format; blank leaves it to the server.
     *
     * @param date The date.
     * @param dateFormatHelper Reads the date and writes the server's form.
     * @throws ClientException When the date cannot be read.
     */
    public void setStartDate(String date, DateFormatHelper dateFormatHelper) throws ClientException {

        started = StringUtils.isBlank(date) ? null : dateFormatHelper.getJsonDateFormat().format(dateFormatHelper.getCalendar(date).getTime());

    }

    /**
     * The body to add or update the entry.
     *
     * @param includeTimeSpent Send the time spent (always on add).
     * @return The body: timeSpent, comment, started and visibility as set.
     */
    public JSONObject getJson(boolean includeTimeSpent) {

        JSONObject json = new JSONObject();
        if (includeTimeSpent && timeSpent != null) {
            json.put("timeSpent", timeSpent);
        }
        if (comment != null) {
            json.put("comment", comment);
        }
        if (started != null) {
            json.put("started", started);
        }
        if (visibility != null) {
            json.put("visibility", visibility.getJson());
        }
        return json;

    }

    /**
     * The CSV header matching appendCsv.
     *
     * @param builder The output.
     */
    public static void appendCsvHeader(StringBuilder builder) {

        builder.append("\"Id\",\"Author\",\"Started\",\"Time Spent\",\"Time Spent Seconds\",\"Visibility\",\"Comment\"");

    }

    @Override
    public void appendCsv(StringBuilder builder, DateFormatHelper dateFormatHelper) {

        CliUtils.appendDoubleQuoteStringWithComma(builder, getIdString());
        CliUtils.appendDoubleQuoteStringWithComma(builder, author == null ? "" : author.getUserId());
        CliUtils.appendDoubleQuoteStringWithComma(builder, started == null ? "" : dateFormatHelper.getJsonDateAsString(started, true));
        CliUtils.appendDoubleQuoteStringWithComma(builder, timeSpent);
        CliUtils.appendDoubleQuoteStringWithComma(builder, timeSpentSeconds);
        CliUtils.appendDoubleQuoteStringWithComma(builder, visibilityJson == null ? "" : JsonUtils.getString(visibilityJson, "value"));
        CliUtils.appendDoubleQuoteString(builder, comment);

    }
}
