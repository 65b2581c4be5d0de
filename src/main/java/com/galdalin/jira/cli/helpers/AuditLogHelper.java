/*
 * Sets up the shared audit log helper for either Cloud or server and turns each returned entry
 * into an eight-column CSV row. The constructor asks the client whether it is Cloud. From that
 * answer it picks the parameter names, the request path and the internal-request flag. AuditRecord
 * brings the two JSON shapes into one set of values, so appendCsv writes the same columns in the
 * same order as appendCsvHeader.
 */
package com.galdalin.jira.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.JiraClient;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * The audit log: Cloud audit records from the REST API, server (8.8 and later) events from the auditing service.
 */
public class AuditLogHelper extends com.galdalin.remote.cli.helpers.AuditLogHelper {

    public AuditLogHelper(JiraClient client) {
        super(client);
        // Defaults to Cloud: if isCloud fails, the exception is swallowed and the Cloud settings
        // below are used.
        boolean cloud = true;
        try {
            cloud = client.isCloud();
        } catch (Exceptions.ClientException | Exceptions.RemoteRestException ignored) {
            // Cloud when the server type cannot be read
        }
        setFromDateKey("from");
        setToDateKey("to");
        // Cloud and server use different query parameter names for the text search and for paging.
        // Cloud pages by offset, while server pages by a page cursor.
        setSearchStringKey(cloud ? "filter" : "search");
        setOffsetKey(cloud ? "offset" : "pageCursor");
        // Only the server request is flagged internal; its path is a full /rest path, while the
        // Cloud path is relative.
        setInternalRequest(!cloud);
        setRequestUrl(cloud ? "/auditing/record" : "/rest/auditing/1.0/events");
    }

    /**
     * The entry of a Cloud record or a server event.
     */
    @Override
    public AbstractEntity getInstance(JSONObject json) {
        return new AuditRecord(json);
    }

    @Override
    protected void appendCsvHeader(StringBuilder sb) {
        // The column order must match appendCsv, and no newline is added here.
        sb.append("\"Id\",\"Created\",\"Summary\",\"Category\",\"Event Source\",\"Author\",\"Object\",\"Remote Address\"");
    }

    /**
     * One audit entry. Cloud records name their fields directly; server events keep the action and category under
     * type, the author under author and the changed objects under affectedObjects.
     */
    static class AuditRecord extends AbstractEntity {
        private final String id;
        private final String created;
        private final String summary;
        private final String category;
        private final String eventSource;
        private final String author;
        private final String objectItem;
        private final String remoteAddress;

        AuditRecord(JSONObject json) {
            id = JsonUtils.getString(json, "id");
            // Each column tries the Cloud key first and falls back to the server key when the
            // Cloud value is empty; for example, created falls back to timestamp.
            created = StringUtils.defaultIfEmpty(JsonUtils.getString(json, "created"), JsonUtils.getString(json, "timestamp"));
            summary = StringUtils.defaultIfEmpty(JsonUtils.getString(json, "summary"), JsonUtils.getString(json, "type", "action"));
            category = StringUtils.defaultIfEmpty(JsonUtils.getString(json, "category"), JsonUtils.getString(json, "type", "categoryName"));
            eventSource = StringUtils.defaultIfEmpty(JsonUtils.getString(json, "eventSource"), JsonUtils.getString(json, "method"));
            // Author takes the first non-empty value of account id, key and author.name. The final
            // "" keeps it non-null when all of these are empty.
            author = StringUtils.firstNonEmpty(JsonUtils.getString(json, "authorAccountId"), JsonUtils.getString(json, "authorKey"),
                JsonUtils.getString(json, "author", "name"), "");
            String object = JsonUtils.getString(json, "objectItem", "name");
            // Only the first entry of affectedObjects is used, and only when it is a non-empty
            // list; a non-empty objectItem.name takes precedence over it.
            JSONObject affected = json.get("affectedObjects") instanceof List && !((List<?>) json.get("affectedObjects")).isEmpty()
                ? (JSONObject) ((List<?>) json.get("affectedObjects")).get(0) : null;
            objectItem = StringUtils.isEmpty(object) && affected != null ? JsonUtils.getString(affected, "name") : object;
            remoteAddress = StringUtils.defaultIfEmpty(JsonUtils.getString(json, "remoteAddress"), JsonUtils.getString(json, "source"));
        }

        /**
         * The entry as a CSV row, the creation date in the client's format.
         */
        @Override
        public void appendCsv(StringBuilder sb, DateFormatHelper dateFormatHelper) {
            CliUtils.appendDoubleQuoteStringWithComma(sb, id);
            // Without a date format helper, the raw created text is written unchanged.
            CliUtils.appendDoubleQuoteStringWithComma(sb, dateFormatHelper == null ? created : dateFormatHelper.getJsonDateAsString(created, true));
            CliUtils.appendDoubleQuoteStringWithComma(sb, summary);
            CliUtils.appendDoubleQuoteStringWithComma(sb, category);
            CliUtils.appendDoubleQuoteStringWithComma(sb, eventSource);
            CliUtils.appendDoubleQuoteStringWithComma(sb, author);
            CliUtils.appendDoubleQuoteStringWithComma(sb, objectItem);
            // The last column has no trailing comma.
            CliUtils.appendDoubleQuoteString(sb, remoteAddress);
        }
    }
}
