package com.galdalin.confluence.cli.objects;

import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import org.json.simple.JSONObject;

/**
 * One audit record: a Cloud audit record or a server auditing event.
 */
public class RemoteConfluenceAuditLog extends AbstractEntity {

    protected final JSONObject json;
    protected RemoteUser author;

    /**
     * From the JSON the server gave.
     */
    public RemoteConfluenceAuditLog(JSONObject json) {

        this.json = json;
    }

    /**
     * CSV header of the audit list.
     */
    public static void appendCsvHeader(StringBuilder sb) {

        sb.append("\"Date\",\"Summary\",\"Category\",\"Author\",\"Author key\",\"Remote address\"");
    }

    /**
     * CSV row of the audit list, without newline, with the date (milliseconds since 1970) in the client's format.
     */
    @Override
    public void appendCsv(StringBuilder sb, DateFormatHelper dateFormatHelper) {

        Long date = JsonUtils.getLongOrNull(json, "creationDate");
        date = date != null ? date : JsonUtils.getLongOrNull(json, "timestamp");
        CliUtils.appendDoubleQuoteStringWithComma(sb, dateFormatHelper.getLongDateAsString(date));
        String summary = JsonUtils.getStringOrNull(json, "summary");
        CliUtils.appendDoubleQuoteStringWithComma(sb, summary != null ? summary : JsonUtils.getString(json, "type", "action"));
        String category = JsonUtils.getStringOrNull(json, "category");
        CliUtils.appendDoubleQuoteStringWithComma(sb, category != null ? category : JsonUtils.getString(json, "type", "category"));
        CliUtils.appendDoubleQuoteStringWithComma(sb, author != null ? author.getName() : JsonUtils.getString(json, "author", "name"));
        CliUtils.appendDoubleQuoteStringWithComma(sb, author != null ? author.getUserKey() : JsonUtils.getString(json, "author", "id"));
        CliUtils.appendDoubleQuoteString(sb, JsonUtils.getString(json, "remoteAddress"));
    }

    /**
     * Set the author found among the users.
     */
    public void setAuthor(RemoteUser author) {

        this.author = author;
    }
}
