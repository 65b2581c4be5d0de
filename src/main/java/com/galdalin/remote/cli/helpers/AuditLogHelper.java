package com.galdalin.remote.cli.helpers;

import com.galdalin.cli.cli.I18n;
import com.galdalin.common.cli.Constants;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.DefaultRemoteClient;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Base of the audit log helpers of the products. A subclass names the request and its parameter keys, and makes the
 * entries; this base pages through the log (rows in results, entities or records): by the cursor of the auditing
 * service when the offset key is pageCursor, else by a numeric offset while the response has a next link or a higher
 * total.
 */
public abstract class AuditLogHelper extends Helper {

    protected static final int PAGE_SIZE = 1000;

    protected String fromDateKey;
    protected String toDateKey;
    protected String searchStringKey;
    protected String offsetKey;
    protected boolean internalRequest;
    protected String requestUrl;

    /**
     * Initialiser.
     *
     * @param client The client.
     */
    public AuditLogHelper(DefaultRemoteClient client) {

        super(client);

    }

    public void setFromDateKey(String key) { fromDateKey = key; }
    public void setToDateKey(String key) { toDateKey = key; }
    public void setSearchStringKey(String key) { searchStringKey = key; }
    public void setOffsetKey(String key) { offsetKey = key; }
    public void setInternalRequest(boolean internal) { internalRequest = internal; }
    public void setRequestUrl(String url) { requestUrl = url; }

    /**
     * The entry for one audit record.
     *
     * @param json The record JSON.
     * @return The entry.
     * @throws ClientException On a client error.
     * @throws RemoteRestException On a server error.
     */
    public abstract AbstractEntity getInstance(JSONObject json) throws ClientException, RemoteRestException;

    /**
     * The CSV header of the entries.
     *
     * @param sb The output.
     */
    protected abstract void appendCsvHeader(StringBuilder sb);

    /**
     * The audit entries between two dates as CSV (each entry's appendCsv with the client's date formats). Dates are
     * read with dateFormat (or the usual formats) and sent as JSON dates, or as milliseconds since 1970 when the from
     * key is startDate (the Cloud audit API). Entries are kept when their CSV row contains a match of the pattern.
     *
     * @param startDate Entries from this date, blank for no limit.
     * @param endDate Entries up to this date, blank for no limit.
     * @param search Search text for the server, blank for none.
     * @param dateFormat Format of the dates given, blank for the default.
     * @param limit At most this many entries.
     * @param pattern Rows to keep, null for all.
     * @return The finished output.
     * @throws ClientException On a client error.
     * @throws RemoteRestException On a server error.
     */
    public String getAuditLogList(String startDate, String endDate, String search, String dateFormat, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {

        DateFormatHelper dateFormatHelper = new DateFormatHelper(dateFormat, null);
        Map<String, String> parameters = new LinkedHashMap<>();
        for (String[] date : new String[][] {{fromDateKey, startDate}, {toDateKey, endDate}}) {
            if (StringUtils.isNotBlank(date[1])) {
                parameters.put(date[0], "startDate".equals(fromDateKey)
                        ? Long.toString(dateFormatHelper.convertDateStringToDateWithException(date[1]).getTime())
                        : dateFormatHelper.convertDateStringWithException(date[1], Constants.JSON_DATE_FORMAT));
            }
        }
        if (StringUtils.isNotBlank(search)) {
            parameters.put(searchStringKey, search);
        }
        parameters.put("limit", Integer.toString(Math.min(limit, PAGE_SIZE)));

        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            appendCsvHeader(builder);
            builder.append('\n');
        }
        int count = 0;
        int offset = 0;
        boolean more = true;
        while (more && count < limit) {
            DefaultRequestHelper helper = client.getRequestHelper();
            helper.setParameters(parameters);
            if (internalRequest) {
                helper.makeRequestNoService(requestUrl);
            } else {
                helper.makeStandardRequest(requestUrl);
            }
            JSONObject response = helper.getResponseJson();
            JSONArray rows = JsonUtils.getJsonArray(response, "results");
            rows = rows != null ? rows : JsonUtils.getJsonArray(response, "entities");
            rows = rows != null ? rows : JsonUtils.getJsonArray(response, "records");
            rows = rows != null ? rows : new JSONArray();
            for (int i = 0; i < rows.size() && count < limit; i++) {
                StringBuilder row = new StringBuilder();
                getInstance((JSONObject) rows.get(i)).appendCsv(row, client.getDateFormatHelper());
                if (pattern == null || pattern.matcher(row).find()) {
                    builder.append(row).append('\n');
                    count++;
                }
            }
            // More pages: a next cursor, or for offsets a next link or a total not yet reached.
            String cursor = JsonUtils.getStringOrNull(response, "pagingInfo", "nextPageCursor");
            Long total = JsonUtils.getLongOrNull(response, "total");
            offset += rows.size();
            more = !rows.isEmpty() && ("pageCursor".equals(offsetKey) ? StringUtils.isNotBlank(cursor)
                    : JsonUtils.getStringOrNull(response, "_links", "next") != null || (total != null && offset < total));
            parameters.put(offsetKey, "pageCursor".equals(offsetKey) ? cursor : Integer.toString(offset));
        }
        if (count >= limit && more) {
            client.logMessage(client.getText(I18n.warning_audit_limit, limit));
        }
        return client.standardFinishNew(client.getText(I18n.completion_audit_list, count), count > 0, builder);

    }
}
