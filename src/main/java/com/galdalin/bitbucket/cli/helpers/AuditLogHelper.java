/*
 * Adapts a shared audit-log helper to the server's auditing REST endpoint and turns each event
 * into a five-column CSV row. The constructor sets the query keys for the date range, search text
 * and paging cursor, and the request path. getInstance wraps each event JSON in RemoteAuditEvent,
 * whose appendCsv row lines up with the columns written by appendCsvHeader.
 */
package com.galdalin.bitbucket.cli.helpers;

import com.galdalin.bitbucket.cli.BitbucketClient;
import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import org.json.simple.JSONObject;

/**
 * Audit log of the server (/rest/auditing/1.0/events, paged by cursor).
 */
public class AuditLogHelper extends com.galdalin.remote.cli.helpers.AuditLogHelper {

    /**
     * An audit event: {timestamp, author:{name}, type:{category, action}, source}.
     */
    protected static class RemoteAuditEvent extends AbstractEntity {

        protected final JSONObject json;

        public RemoteAuditEvent(JSONObject json) {
            this.json = json;
        }

        @Override
        public void appendCsv(StringBuilder msg, DateFormatHelper dateFormatHelper) {
            // The timestamp string goes through the date helper, so the Date column follows the
            // configured date format rather than the raw JSON value.
            CliUtils.appendDoubleQuoteStringWithComma(msg, dateFormatHelper.getJsonDateAsString(JsonUtils.getString(json, "timestamp"), true));
            CliUtils.appendDoubleQuoteStringWithComma(msg, JsonUtils.getString(json, "author", "name"));
            CliUtils.appendDoubleQuoteStringWithComma(msg, JsonUtils.getString(json, "type", "category"));
            CliUtils.appendDoubleQuoteStringWithComma(msg, JsonUtils.getString(json, "type", "action"));
            // The last column uses the variant without a trailing comma, so the row ends cleanly;
            // the column order must stay in step with appendCsvHeader.
            CliUtils.appendDoubleQuoteString(msg, JsonUtils.getString(json, "source"));
        }
    }

    public AuditLogHelper(BitbucketClient client) {
        super(client);
        setFromDateKey("from");
        setToDateKey("to");
        setSearchStringKey("search");
        // This endpoint pages by cursor, so the offset key carries a page cursor rather than a
        // numeric offset.
        setOffsetKey("pageCursor");
        setInternalRequest(true);
        setRequestUrl("/rest/auditing/1.0/events");
    }

    @Override
    public AbstractEntity getInstance(JSONObject json) {
        return new RemoteAuditEvent(json);
    }

    @Override
    protected void appendCsvHeader(StringBuilder builder) {
        builder.append("\"Date\",\"Author\",\"Category\",\"Action\",\"Source\"");
    }
}
