/*
 * Fetches the account's audit log entries page by page, filters them, and attaches each entry's
 * user name. getAuditLogList builds the filter object from the data parameter through filters and
 * adds the given user's id. It then loads all users once into an id map and calls getPage with
 * rising page numbers until a short page comes back or the limit is reached. Entries whose event
 * does not match the pattern are dropped on the client side, after the server's own filters have
 * been applied.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.ParameterClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.ExitResult2;
import com.galdalin.common.cli.entities.FieldDescriptor;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.objects.RemoteAuditLog;
import com.galdalin.monday.cli.objects.RemoteUser;
import com.galdalin.monday.cli.requesthelpers.AuditLogRequestHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * The account's audit log, read page by page from the audit API with the monitor token.
 */
public class AuditLogHelper extends Helper {

    /** The most entries the audit API gives in one page. */
    static final int MAX_PER_PAGE = 1000;

    private final UserService userService;

    public AuditLogHelper(MondayClient client, UserService userService) {

        super(client);
        this.userService = userService;
    }

    /**
     * Lists audit log entries, filtered by the JSON filters in data (user_id, events, start_time, end_time, ip_address)
     * and the user, up to the limit, with events matching the pattern. Each entry gets the name of its user.
     */
    public ExitResult2 getAuditLogList(@Nullable RemoteUser user, String data, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {

        // A blank data gives an empty object, so the user filter can still be added; a user given
        // here replaces any user_id that data holds.
        JSONObject filters = filters(data);
        if (user != null) {
            filters.put("user_id", user.getId());
        }
        FieldDescriptor fields = client.getActionMetadata().getAvailableFieldDescriptor();
        Map<Long, RemoteUser> users = RemoteUser.getUserMap(userService.getUserList());
        // Page size is the limit capped at MAX_PER_PAGE and at least 1: a limit of 2500 asks for
        // 1000 per page, and a limit of 0 still fetches one page of 1.
        int perPage = Math.max(1, Math.min(limit, MAX_PER_PAGE));
        List<RemoteAuditLog> list = new ArrayList<>();
        JSONArray entries;
        int page = 1;
        // A page shorter than perPage is taken as the last one, so without a pattern a limit of
        // 2500 stops after page 3 at the latest.
        do {
            entries = getPage(page++, perPage, filters);
            for (Object entry : entries) {
                JSONObject json = (JSONObject) entry;
                // Once the limit is reached the rest of the page is skipped, and an entry is kept
                // only when its whole event matches the pattern.
                if (list.size() < limit && (pattern == null || pattern.matcher(JsonUtils.getString(json, "event")).matches())) {
                    RemoteAuditLog log = new RemoteAuditLog(json, fields);
                    RemoteUser logUser = users.get(JsonUtils.getLongOrNull(json, "user_id"));
                    // Entries whose user is not in the map get an empty name.
                    log.setUserName(logUser == null ? "" : logUser.getName());
                    list.add(log);
                }
            }
        } while (entries.size() == perPage && list.size() < limit);
        return standardFinish(RemoteAuditLog.getMessageGetList(list.size()), list);
    }

    /**
     * The filters object of the data parameter; empty when data is blank.
     */
    private static JSONObject filters(String data) throws ParameterClientException {

        if (StringUtils.isBlank(data)) {
            return new JSONObject();
        }
        // Input that parses to anything but a JSON object, such as a JSON array, is rejected
        // rather than sent as filters.
        Object filters = JSONValue.parse(data);
        if (!(filters instanceof JSONObject)) {
            throw new ParameterClientException("The data parameter must be a JSON object of audit log filters, for example {\"events\":[\"login\"]}.");
        }
        return (JSONObject) filters;
    }

    /**
     * One page of entries.
     */
    private JSONArray getPage(int page, int perPage, JSONObject filters) throws ClientException, RemoteRestException {

        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("page", Integer.toString(page));
        parameters.put("per_page", Integer.toString(perPage));
        // Without filters the parameter is left out entirely.
        if (!filters.isEmpty()) {
            parameters.put("filters", filters.toJSONString());
        }
        AuditLogRequestHelper helper = client.getAuditLogRequestHelper();
        helper.setParameters(parameters);
        helper.makeRequest("/get-logs");
        JSONArray entries = JsonUtils.getJsonArray(helper.getResponseJson(), "data");
        // A response with no data array counts as an empty page, and an empty page ends the paging
        // loop.
        return entries == null ? new JSONArray() : entries;
    }
}
