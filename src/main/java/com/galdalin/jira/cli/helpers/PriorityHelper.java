/*
 * Fetches all priorities in one request and keeps those whose name wholly matches the optional
 * pattern. It then writes one CSV row per kept priority, holding its id, name, description, status
 * colour and icon URL, and passes the text and count to the client to finish.
 */
package com.galdalin.jira.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

/**
 * Lists priorities.
 */
public class PriorityHelper extends Helper {

    public PriorityHelper(JiraClient client) {
        super(client);
    }

    /**
     * Action: the priorities whose names match the pattern as CSV.
     */
    public String getPriorityList(Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.makeStandardRequest("/priority");
        List<JSONObject> list = new ArrayList<>();
        for (Object object : helper.getResponseJsonArray()) {
            // A null pattern keeps every priority; matches() needs the whole name to match, so
            // "High" does not match a pattern of "Hi".
            if (pattern == null || pattern.matcher(JsonUtils.getString((JSONObject) object, "name")).matches()) {
                list.add((JSONObject) object);
            }
        }
        StringBuilder builder = new StringBuilder();
        // The header row is written only when the client does not report appending to an existing
        // file.
        if (!client.isExistingFileWithAppend()) {
            builder.append("\"Id\",\"Name\",\"Description\",\"Color\",\"Icon\"\n");
        }
        for (JSONObject priority : list) {
            CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(priority, "id"));
            CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(priority, "name"));
            CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(priority, "description"));
            CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(priority, "statusColor"));
            // The last field uses the variant without a trailing comma, so each row ends just
            // before its newline.
            CliUtils.appendDoubleQuoteString(builder, JsonUtils.getString(priority, "iconUrl"));
            builder.append('\n');
        }
        // The flag is true only when at least one priority matched; with none the message reads "0
        // priorities in list".
        return client.standardFinishNew(list.size() + " priorities in list", list.size() > 0, builder);
    }
}
