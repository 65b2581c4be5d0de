/*
 * Wraps a pipeline state read from JSON: name, start and completion times, status name and URL.
 * Text output shows only the name and the two formatted dates. CSV also carries the status and
 * URL, and appendCsvHeader writes the five column titles in the same order as appendCsv.
 */
package com.galdalin.bitbucketcloud.cli.objects;

import com.galdalin.common.cli.entities.NameEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import org.json.simple.JSONObject;

/**
 * Encapsulation for a pipeline state.
 *
 */
public class RemoteState extends NameEntity {

    protected String started;
    protected String completed;
    protected String status;
    protected String url;

    protected RemoteDeployment lastSuccessful;

    public RemoteState(JSONObject json) {
        super(json);

        started = JsonUtils.getString(json, "started_on");
        completed = JsonUtils.getString(json, "completed_on");
        // The status is the nested status.name value, not a top-level string.
        status = JsonUtils.getString(json, "status", "name");
        url = JsonUtils.getString(json, "url");
    }

    @Override
    public void appendFormattedOutput(StringBuilder builder, DateFormatHelper dateFormatHelper) {
        PrettyUtils.appendLine(builder, "State", this.name);
        PrettyUtils.appendLine(builder, "Started", getStarted(dateFormatHelper));
        PrettyUtils.appendLine(builder, "Completed", getCompleted(dateFormatHelper));
    }

    /**
     * Collects the output of the builder-only appendFormattedOutput overload into a new string.
     */
    @Override
    public String getFormattedOutput() {
        StringBuilder builder = new StringBuilder();
        appendFormattedOutput(builder);
        return builder.toString();
    }

    /**
     * Five titles that match appendCsv: name, status, started, completed, URL.
     */
    public static void appendCsvHeader(StringBuilder builder) {
        builder.append("\"State\",\"Status\",\"Started\",\"Completed\",\"URL\"");
    }

    @Override
    public void appendCsv(StringBuilder builder, DateFormatHelper dateFormatHelper) {
        CliUtils.appendDoubleQuoteStringWithComma(builder, this.name);
        CliUtils.appendDoubleQuoteStringWithComma(builder, this.status);
        CliUtils.appendDoubleQuoteStringWithComma(builder, getStarted(dateFormatHelper));
        CliUtils.appendDoubleQuoteStringWithComma(builder, getCompleted(dateFormatHelper));
        CliUtils.appendDoubleQuoteString(builder, url);
    }

    public String getStarted() {
        return started;
    }

    /**
     * Formats the raw started_on value through the helper.
     */
    public String getStarted(DateFormatHelper dateFormatHelper) {
        return dateFormatHelper.getJsonDateAsString(getStarted(), true);
    }

    public void setStarted(String started) {
        this.started = started;
    }

    public String getCompleted() {
        return completed;
    }

    /**
     * Formats the raw completed_on value through the helper.
     */
    public String getCompleted(DateFormatHelper dateFormatHelper) {
        return dateFormatHelper.getJsonDateAsString(getCompleted(), true);
    }

    public void setCompleted(String completed) {
        this.completed = completed;
    }

}
