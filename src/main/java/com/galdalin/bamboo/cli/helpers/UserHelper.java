/*
 * Manages users and groups through admin REST endpoints. RemoteUser wraps a user's JSON and uses
 * the name as its id. Listing fetches either all users or the members of a group, filters them,
 * and then renders CSV or hands them to RunTrackingHelper. Add and remove operations go through
 * change. change sets the request type and body on the client's request helper. With continue set,
 * it turns a failing request into false, which callers report as "already exists" or "not found".
 * addUser runs two changes in order: it creates the user, then adds them to the group.
 */
package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteResourceNotFoundException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.entities.JsonStringIdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Users and groups.
 */
public class UserHelper extends Helper {

    /**
     * A user: {name, fullName, email}; its id is the name.
     */
    public static class RemoteUser extends JsonStringIdNameEntity {

        public RemoteUser(JSONObject json) {
            // The id is taken from the "name" field.
            super(json, JsonUtils.getString(json, "name"));
        }

        public String getFullName() {
            return JsonUtils.getString(json, "fullName");
        }

        public String getEmail() {
            return JsonUtils.getString(json, "email");
        }

        @Override
        public void setReplacementVariables(Map<String, String> replace) {
            replace.put("userId", getId());
            replace.put("userFullName", getFullName());
            replace.put("userEmail", getEmail());
        }
    }

    public UserHelper(BambooClient client) {
        super(client);
    }

    /**
     * The user of the login (for token logins).
     */
    public RemoteUser getCurrentUser() throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.makeStandardRequest("/currentUser");
        return new RemoteUser(helper.getResponseJson());
    }

    /**
     * Users of the server, or the members of a group, whose name or full name matches.
     */
    protected List<RemoteUser> getUserListInternal(String group, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        Map<String, String> parameters = new HashMap<>();
        // The requested page size is capped at 1000, and only one request is made, so a limit of
        // 5000 still sends "1000".
        parameters.put("limit", Integer.toString(Math.min(limit, 1000)));
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setParameters(parameters);
        // A blank group lists all users; otherwise the group's more-members path is used with the
        // group name URL-encoded.
        helper.makeStandardRequest(StringUtils.isBlank(group) ? "/admin/users" : "/admin/groups/" + CliUtils.encode(group) + "/more-members");
        JSONObject json = helper.getResponseJson();
        JSONArray results = JsonUtils.getJsonArray(json, "results");
        List<RemoteUser> list = new ArrayList<>();
        // A response without a results array is treated as empty.
        for (Object object : results == null ? new JSONArray() : results) {
            RemoteUser user = new RemoteUser((JSONObject) object);
            // An entry is kept only while fewer than limit are kept. The pattern must match the
            // whole id or the whole full name.
            if (list.size() < limit && (pattern == null || pattern.matcher(user.getId()).matches()
                    || pattern.matcher(user.getFullName()).matches())) {
                list.add(user);
            }
        }
        return list;
    }

    /**
     * List the users.
     */
    public String getUserList(String group, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        List<RemoteUser> list = getUserListInternal(group, limit, pattern);
        StringBuilder builder = new StringBuilder();
        // The header row is left out when appending to an existing file. Each row has three quoted
        // columns, and the last has no trailing comma.
        if (!client.isExistingFileWithAppend()) {
            builder.append("\"User\",\"Full Name\",\"Email\"\n");
        }
        for (RemoteUser user : list) {
            CliUtils.appendDoubleQuoteStringWithComma(builder, user.getId());
            CliUtils.appendDoubleQuoteStringWithComma(builder, user.getFullName());
            CliUtils.appendDoubleQuoteString(builder, user.getEmail());
            builder.append('\n');
        }
        return client.standardFinishNew(list.size() + " users in list", list.size() > 0, builder);
    }

    /**
     * Run actions for each entry of the user list.
     */
    public String runFromUserList(String group, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        return new RunTrackingHelper(client, true).run(getUserListInternal(group, limit, pattern));
    }

    /**
     * Add a user to the server and a group.
     */
    public String addUser(String userId, String password, String email, String fullName, String group, boolean doContinue)
            throws ClientException, RemoteRestException {
        // The password is sent both as the password and as its confirmation. A blank full name
        // falls back to the user id.
        JSONObject json = JsonUtils.getElementJson("name", userId);
        json.put("password", password);
        json.put("passwordConfirm", password);
        json.put("email", email);
        json.put("fullName", StringUtils.isBlank(fullName) ? userId : fullName);
        // With continue, any failure of the create request returns false, which is reported as the
        // user already existing, and the group step is skipped.
        if (!change(DefaultRequestHelper.RequestType.POST, "/admin/users", json, doContinue)) {
            return "User " + CliUtils.quoteString(userId) + " already exists. Ignore.";
        }
        // The group step never continues, so a failure here throws even when continue was
        // requested. The body is a one-element array holding the user id.
        change(DefaultRequestHelper.RequestType.POST, "/admin/groups/" + CliUtils.encode(group) + "/add-users",
                jsonArray(userId), false);
        return "User " + CliUtils.quoteString(userId) + " added to group " + CliUtils.quoteString(group) + ".";
    }

    /**
     * Remove an user.
     */
    public String removeUser(String userId, boolean doContinue) throws ClientException, RemoteRestException {
        // A failure under continue returns false and is reported as the user not being found.
        return change(DefaultRequestHelper.RequestType.DELETE, "/admin/users/" + CliUtils.encode(userId), null, doContinue)
                ? "User " + CliUtils.quoteString(userId) + " removed." : "User " + CliUtils.quoteString(userId) + " not found. Ignore.";
    }

    /**
     * Add a group.
     */
    public String addGroup(String group, boolean doContinue) throws ClientException, RemoteRestException {
        // A failure under continue returns false and is reported as the group already existing.
        return change(DefaultRequestHelper.RequestType.POST, "/admin/groups", JsonUtils.getElementJson("name", group), doContinue)
                ? "Group " + CliUtils.quoteString(group) + " added." : "Group " + CliUtils.quoteString(group) + " already exists. Ignore.";
    }

    /**
     * Remove a group.
     */
    public String removeGroup(String group, boolean doContinue) throws ClientException, RemoteRestException {
        // A failure under continue returns false and is reported as the group not being found.
        return change(DefaultRequestHelper.RequestType.DELETE, "/admin/groups/" + CliUtils.encode(group), null, doContinue)
                ? "Group " + CliUtils.quoteString(group) + " removed." : "Group " + CliUtils.quoteString(group) + " not found. Ignore.";
    }

    /**
     * Wraps one value in a JSON array, for endpoints whose body is a list of names.
     */
    protected static JSONArray jsonArray(String value) {
        JSONArray array = new JSONArray();
        array.add(value);
        return array;
    }

    /**
     * Make a change; with continue an error is reported by returning false.
     */
    protected boolean change(DefaultRequestHelper.RequestType type, String request, Object json, boolean doContinue)
            throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(type);
        // Post data is set only for a JSONObject or a JSONArray; a null body, as used for DELETE,
        // leaves it unset.
        if (json instanceof JSONObject) {
            helper.setPostData((JSONObject) json);
        } else if (json instanceof JSONArray) {
            helper.setPostData((JSONArray) json);
        }
        try {
            helper.makeStandardRequest(request);
            return true;
        } catch (RemoteRestException exception) {
            if (!doContinue) {
                throw exception;
            }
            return false;
        }
    }
}
