/*
 * Reads the application roles from the server's /applicationrole resource. It either writes them
 * as CSV rows or finds one role by key or name. Both the list action and the lookup fetch the
 * whole list again through the client's request helper on each call, so nothing is cached between
 * them. List values such as groups are joined into one quoted cell.
 */
package com.galdalin.jira.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.RemoteApplication;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Lists and finds application roles.
 */
public class ApplicationHelper extends Helper {

    public ApplicationHelper(JiraClient client) {
        super(client);
    }

    /**
     * Action: the application roles as CSV with their groups, default groups, seats and users.
     */
    public String getApplicationList() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONArray list = getApplicationJsonList();
        StringBuilder builder = new StringBuilder();
        // The header row is skipped when appending to an existing file, so that file keeps a
        // single header.
        if (!client.isExistingFileWithAppend()) {
            builder.append("\"Key\",\"Name\",\"Groups\",\"Default Groups\",\"Seats\",\"User Count\"\n");
        }
        for (Object object : list) {
            JSONObject json = (JSONObject) object;
            CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(json, "key"));
            CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(json, "name"));
            CliUtils.appendDoubleQuoteStringWithComma(builder, getList(json, "groups"));
            CliUtils.appendDoubleQuoteStringWithComma(builder, getList(json, "defaultGroups"));
            // Seats shows "unlimited" when hasUnlimitedSeats is true; otherwise it shows the
            // numberOfSeats value as text.
            CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getBoolean(json, "hasUnlimitedSeats") ? "unlimited" : JsonUtils.getString(json, "numberOfSeats"));
            // The last cell has no trailing comma, and the row then ends with a newline.
            CliUtils.appendDoubleQuoteString(builder, JsonUtils.getString(json, "userCount"));
            builder.append('\n');
        }
        // The count message and whether any row was written are passed to the client's standard
        // finish step along with the CSV.
        return client.standardFinishNew(list.size() + " applications in list", list.size() > 0, builder);
    }

    /**
     * The application role with the key or name, ignoring case.
     */
    public RemoteApplication findApplication(String keyOrName, boolean throwIfNotFound) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        for (Object object : getApplicationJsonList()) {
            RemoteApplication application = new RemoteApplication((JSONObject) object);
            // Key and name are both compared ignoring case, and the first matching role in the
            // server's order wins.
            if (keyOrName.equalsIgnoreCase(application.getKey()) || keyOrName.equalsIgnoreCase(application.getName())) {
                return application;
            }
        }
        // With throwIfNotFound false, the caller gets null and must check for it.
        if (throwIfNotFound) {
            throw new Exceptions.ClientException("Application " + CliUtils.quoteString(keyOrName) + " not found.");
        }
        return null;
    }

    /**
     * The application roles of the server.
     */
    private JSONArray getApplicationJsonList() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.makeStandardRequest("/applicationrole");
        return helper.getResponseJsonArray();
    }

    /**
     * A list field as comma separated text.
     */
    private String getList(JSONObject json, String key) {
        JSONArray array = JsonUtils.getJsonArray(json, key);
        // A missing array gives an empty cell rather than an error.
        return array == null ? "" : CliUtils.listToSeparatedString((List<?>) array);
    }
}
