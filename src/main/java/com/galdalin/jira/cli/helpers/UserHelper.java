package com.galdalin.jira.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.I18n;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.RemoteGroup;
import com.galdalin.jira.cli.objects.RemoteUser;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Gets and finds users and groups, and adds and removes groups. Server users are named by user name or key, Cloud
 * users by account id; Cloud groups are also known by group id.
 */
public class UserHelper extends RestHelper {
    /**
     * Page size requested from the server for each call.
     */
    private static final int MAX_RESULTS = 1000;

    protected RemoteUser currentUser;

    public UserHelper(JiraClient client) {
        super(client);
    }

    /**
     * The user the client runs as, read once.
     */
    public RemoteUser getCurrentUser() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        if (currentUser == null) {
            DefaultRequestHelper helper = client.getRequestHelper();
            helper.setParameters("?expand=groups");
            helper.makeStandardRequest("/myself");
            currentUser = new RemoteUser(helper.getResponseJson());
        }
        return currentUser;
    }

    /**
     * Action: the user named by key, user id or name, as labelled lines.
     */
    public String getUser(String userKey, String userId, String name) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteUser user = getRemoteUser(userKey, userId, name, true);
        StringBuilder builder = new StringBuilder();
        user.appendFormattedOutput(builder);
        user.setReplacementVariables(client.getReplaceMap());
        return client.standardFinishNew("User " + CliUtils.quoteString(user.getUserId()) + " found.", builder);
    }

    /**
     * The user named by key, else user id, else name (searched), with its groups. Throws NotDefinedException when
     * not found, ClientException when the user is inactive and inactive users are not wanted.
     */
    public RemoteUser getRemoteUser(String userKey, String userId, String name, boolean includeDisabled) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteUser user = StringUtils.isNotBlank(userKey) ? getUserByParameter(client.isCloud() ? "accountId" : "key", userKey)
            : getRemoteUserInternal(StringUtils.isNotBlank(userId) ? userId : name, true, true);
        if (user == null || (!includeDisabled && !user.isActive())) {
            String message = client.getText(I18n.error_users_invalid, CliUtils.quoteString(StringUtils.firstNonBlank(userKey, userId, name)));
            throw user == null ? new Exceptions.NotDefinedException(message) : new Exceptions.ClientException(message);
        }
        return user;
    }

    /**
     * The user with the id (server user name or key, Cloud account id), or with lookup the single user whose
     * name, display name or email matches the value ignoring case.
     */
    public RemoteUser getRemoteUserInternal(String user, boolean lookup, boolean throwIfNotFound) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteUser remoteUser = getUserByParameter(client.isCloud() ? "accountId" : "username", user);
        if (remoteUser == null && !client.isCloud()) {
            remoteUser = getUserByParameter("key", user);
        }
        if (remoteUser == null && (lookup || client.isCloud())) {
            remoteUser = searchUser(user);
        }
        if (remoteUser == null && throwIfNotFound) {
            throw new Exceptions.NotDefinedException(client.getText(I18n.error_users_invalid, CliUtils.quoteString(user)));
        }
        return remoteUser;
    }

    /**
     * The user for a parameter value, null when blank; an error when not found.
     *
     * @param exact Accept only a user id (server user name or key, Cloud account id) rather than also a name or email.
     */
    public RemoteUser getUserRespectingLookup(String user, boolean exact) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return StringUtils.isBlank(user) ? null : getRemoteUserInternal(user, !exact, true);
    }

    /**
     * The user for one query parameter, or null when the server has none.
     */
    protected RemoteUser getUserByParameter(String parameter, String value) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        Map<String, String> parameters = new HashMap<>();
        parameters.put(parameter, value);
        parameters.put("expand", "groups");
        helper.setParameters(parameters);
        try {
            helper.makeStandardRequest("/user");
        } catch (Exceptions.RemoteResourceNotFoundException exception) {
            return null;
        }
        JSONObject json = helper.getResponseJsonOrNull();
        return json == null || json.isEmpty() ? null : new RemoteUser(json);
    }

    /**
     * The single user of a user search whose user name, display name or email equals the text ignoring case.
     */
    protected RemoteUser searchUser(String text) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        Map<String, String> parameters = new HashMap<>();
        parameters.put(client.isCloud() ? "query" : "username", text);
        parameters.put("maxResults", Integer.toString(MAX_RESULTS));
        helper.setParameters(parameters);
        helper.makeStandardRequest("/user/search");
        RemoteUser found = null;
        for (Object object : JsonUtils.getJsonArray(helper.getResponseData())) {
            RemoteUser user = new RemoteUser((JSONObject) object);
            if (text.equalsIgnoreCase(user.getUserId()) || text.equalsIgnoreCase(user.getDisplayName()) || text.equalsIgnoreCase(user.getEmailAddress())) {
                if (found != null) {
                    throw new Exceptions.ClientException(client.getText(I18n.error_users_invalid, CliUtils.quoteString(text)));
                }
                found = user;
            }
        }
        return found;
    }

    /**
     * The group with the name (or on Cloud the group id), null or an error when there is none.
     */
    public RemoteGroup getRemoteGroup(String group, boolean throwIfNotFound) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteGroup> matches = new ArrayList<>();
        for (RemoteGroup entry : getGroupListInternal(Integer.MAX_VALUE, null)) {
            if (group.equalsIgnoreCase(entry.getName()) || group.equals(entry.getId())) {
                matches.add(entry);
            }
        }
        if (matches.size() > 1) {
            throw new Exceptions.ClientException(client.getText(I18n.error_groups_multipleFound, CliUtils.quoteString(group)));
        }
        if (matches.isEmpty() && throwIfNotFound) {
            throw new Exceptions.ClientException(client.getText(I18n.error_groups_notFound, CliUtils.quoteString(group)));
        }
        return matches.isEmpty() ? null : matches.get(0);
    }

    /**
     * How a group is named in requests: its name on server, its group id on Cloud. Without throwing, an unknown
     * group is given back as it is.
     */
    public String getValidatedGroupIdentity(String group, boolean throwIfNotFound) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteGroup remoteGroup = getRemoteGroup(group, throwIfNotFound);
        return remoteGroup == null ? group : client.isCloud() ? remoteGroup.getId() : remoteGroup.getName();
    }

    /**
     * Action: the groups as CSV.
     */
    public String getGroupList(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteGroup> list = getGroupListInternal(limit, pattern);
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            builder.append(client.isCloud() ? "\"Group Id\",\"Name\"\n" : "\"Name\"\n");
        }
        for (RemoteGroup group : list) {
            if (client.isCloud()) {
                CliUtils.appendDoubleQuoteStringWithComma(builder, group.getId());
            }
            CliUtils.appendDoubleQuoteString(builder, group.getName());
            builder.append('\n');
        }
        return client.standardFinishNew(list.size() + " groups in list", list.size() > 0, builder);
    }

    /**
     * Action: run the action lines for each group.
     */
    public String runFromGroupList(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return new RunTrackingHelper(client, true).run(getGroupListInternal(limit, pattern));
    }

    /**
     * The groups whose names match the pattern, up to the limit: Cloud pages through the bulk list, server asks
     * the group picker.
     */
    protected List<RemoteGroup> getGroupListInternal(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteGroup> list = new ArrayList<>();
        DefaultRequestHelper helper = client.getRequestHelper();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("maxResults", Integer.toString(MAX_RESULTS));
        for (int start = 0; ; ) {
            if (client.isCloud()) {
                parameters.put("startAt", Integer.toString(start));
            }
            helper.setParameters(parameters);
            helper.makeStandardRequest(client.isCloud() ? "/group/bulk" : "/groups/picker");
            JSONObject json = helper.getResponseJson();
            JSONArray array = JsonUtils.getJsonArray(json, client.isCloud() ? "values" : "groups");
            for (Object object : array == null ? new JSONArray() : array) {
                RemoteGroup group = new RemoteGroup((JSONObject) object);
                if (list.size() < limit && (pattern == null || pattern.matcher(group.getName()).matches())) {
                    list.add(group);
                }
            }
            if (!client.isCloud() || list.size() >= limit || array == null || array.isEmpty() || JsonUtils.getBoolean(json, "isLast")) {
                return list;
            }
            start += array.size();
        }
    }

    /**
     * Action: add a group. One that exists is an error, or with continue an ignored request.
     */
    public String addGroup(String group, boolean preserveCase, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String name = preserveCase ? group : group.toLowerCase();
        if (getRemoteGroup(name, false) != null) {
            return failOrIgnore("Group " + CliUtils.quoteString(name) + " already exists.", doContinue);
        }
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(RequestType.POST);
        helper.setPostData(JsonUtils.getElementJson("name", name));
        helper.makeStandardRequest("/group");
        new RemoteGroup(helper.getResponseJson()).setReplacementVariables(client.getReplaceMap());
        return client.getText(I18n.completion_groups_add, CliUtils.quoteString(name));
    }

    /**
     * Action: remove a group, moving its restrictions to the default group when one is given. A missing group is an
     * error, or with continue an ignored request.
     */
    public String removeGroup(String group, String defaultGroup, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteGroup remoteGroup = getRemoteGroup(group, !doContinue);
        if (remoteGroup == null) {
            return client.getText(I18n.error_groups_notFound, CliUtils.quoteString(group)) + client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
        }
        Map<String, String> parameters = new HashMap<>();
        parameters.put(client.isCloud() ? "groupId" : "groupname", client.isCloud() ? remoteGroup.getId() : remoteGroup.getName());
        if (StringUtils.isNotBlank(defaultGroup)) {
            parameters.put(client.isCloud() ? "swapGroupId" : "swapGroup", getValidatedGroupIdentity(defaultGroup, true));
        }
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(RequestType.DELETE);
        helper.setParameters(parameters);
        helper.makeStandardRequest("/group");
        String message = client.getText(I18n.completion_groups_remove, CliUtils.quoteString(remoteGroup.getName()));
        return StringUtils.isBlank(defaultGroup) ? message
            : message + " " + client.getText(I18n.completion_groups_defaultGroupMove, CliUtils.quoteString(remoteGroup.getName()), CliUtils.quoteString(defaultGroup));
    }

    /**
     * Action: add a user, and add it to the groups given (comma separated). A user that exists is an error, or with
     * continue an ignored request.
     */
    public String addUser(String userId, String password, String email, String fullName, boolean notify, boolean preserveCase, String groups, boolean doContinue)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String name = preserveCase ? userId : userId.toLowerCase();
        if (getRemoteUserInternal(client.isCloud() ? email : name, client.isCloud(), false) != null) {
            return failOrIgnore("User " + CliUtils.quoteString(name) + " already exists.", doContinue);
        }
        JSONObject json = new JSONObject();
        json.put("emailAddress", email);
        json.put("displayName", StringUtils.defaultIfBlank(fullName, name));
        if (!client.isCloud()) {
            json.put("name", name);
            json.put("notification", Boolean.toString(notify));
            if (StringUtils.isNotBlank(password)) {
                json.put("password", password);
            }
        }
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(RequestType.POST);
        helper.setPostData(json);
        helper.makeStandardRequest("/user");
        RemoteUser user = new RemoteUser(helper.getResponseJson());
        user.setReplacementVariables(client.getReplaceMap());
        String message = "User " + CliUtils.quoteString(name) + " added.";
        if (StringUtils.isNotBlank(groups)) {
            message += " " + addUserToGroup(client.isCloud() ? user.getUserKey() : name, groups, false, true, doContinue);
        }
        return message;
    }

    /**
     * Action (server): update the email, full name, password or user name of a user named by user id or key; null
     * values are left as they are.
     */
    public String updateUser(String user, boolean isUserId, String email, String fullName, String password, String newUserId)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String parameter = "?" + (isUserId ? "username=" : "key=") + CliUtils.encode(user);
        JSONObject json = new JSONObject();
        if (email != null) {
            json.put("emailAddress", email);
        }
        if (fullName != null) {
            json.put("displayName", fullName);
        }
        if (StringUtils.isNotBlank(newUserId)) {
            json.put("name", newUserId);
        }
        if (!json.isEmpty()) {
            send(RequestType.PUT, "/user", parameter, json);
        }
        if (password != null) {
            send(RequestType.PUT, "/user/password", parameter, JsonUtils.getElementJson("password", password));
        }
        return "User " + CliUtils.quoteString(user) + " updated.";
    }

    /**
     * Action: remove a user. A missing user is an error, or with continue an ignored request.
     */
    public String removeUser(String userId, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteUser user = getRemoteUserInternal(userId, false, false);
        if (user == null) {
            return failOrIgnore(client.getText(I18n.error_users_invalid, CliUtils.quoteString(userId)), doContinue);
        }
        send(RequestType.DELETE, "/user", "?" + (client.isCloud() ? "accountId=" + user.getUserKey() : "username=" + CliUtils.encode(user.getUserId())), null);
        return "User " + CliUtils.quoteString(userId) + " removed.";
    }

    /**
     * Action: add users to groups (both comma separated); with autoGroup a missing group is added first. A missing
     * user or group is an error, or with continue skipped.
     */
    public String addUserToGroup(String userIds, String groups, boolean autoGroup, boolean preserveCase, boolean doContinue)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        int count = 0;
        for (String group : CsvUtilities.csvDataAsListWithSingleQuote(groups)) {
            if (autoGroup && getRemoteGroup(group, false) == null) {
                addGroup(group, preserveCase, true);
            }
            String groupParameter = getGroupParameter(group, doContinue);
            for (String user : getUserIdentities(userIds, doContinue)) {
                if (groupParameter != null) {
                    send(RequestType.POST, "/group/user", groupParameter, JsonUtils.getElementJson(client.isCloud() ? "accountId" : "name", user));
                    count++;
                }
            }
        }
        return count + " group memberships added.";
    }

    /**
     * Action: remove users from groups (both comma separated). A missing user or group is an error, or with continue
     * skipped.
     */
    public String removeUserFromGroup(String userIds, String groups, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        int count = 0;
        for (String group : CsvUtilities.csvDataAsListWithSingleQuote(groups)) {
            String groupParameter = getGroupParameter(group, doContinue);
            for (String user : getUserIdentities(userIds, doContinue)) {
                if (groupParameter != null) {
                    send(RequestType.DELETE, "/group/user", groupParameter + (client.isCloud() ? "&accountId=" : "&username=") + CliUtils.encode(user), null);
                    count++;
                }
            }
        }
        return count + " group memberships removed.";
    }

    /**
     * Action: the users (of the groups in the group parameter when given) whose user ids match the pattern, up to the
     * limit, as CSV. Cloud lists leave out customers and apps unless the includeCustomers or includeApps options are given.
     */
    public String getUserList(boolean includeInactive, int limit, Pattern pattern, int outputFormat, boolean doContinue)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        boolean byGroup = StringUtils.isNotBlank(client.getString("group"));
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            RemoteUser.appendCsvHeader(builder, outputFormat, byGroup);
            builder.append('\n');
        }
        int count = 0;
        for (Map.Entry<RemoteUser, String> entry : getUserListInternal(includeInactive, limit, pattern, doContinue).entrySet()) {
            appendCsv(builder, entry.getKey(), entry.getValue(), outputFormat, byGroup);
            count++;
        }
        return client.standardFinishNew(count + " users in list", count > 0, builder);
    }

    /**
     * Action: run the action lines for each user; simulate only lists the users, quiet leaves that list out.
     */
    public String runFromUserList(boolean includeInactive, boolean quiet, boolean simulate, int limit, Pattern pattern, boolean doContinue)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteUser> users = new ArrayList<>(getUserListInternal(includeInactive, limit, pattern, doContinue).keySet());
        if (simulate) {
            if (!quiet) {
                for (RemoteUser user : users) {
                    client.getOut().println(user.getUserId());
                }
            }
            return "Simulated run for " + users.size() + " users.";
        }
        return new RunTrackingHelper(client, true).run(users);
    }

    /**
     * One user as a CSV row in the order of the header for the output format.
     */
    private void appendCsv(StringBuilder builder, RemoteUser user, String group, int outputFormat, boolean byGroup) {
        List<Object> row = new ArrayList<>();
        if (outputFormat != 101 && byGroup && outputFormat > 1) {
            row.add(group);
        }
        if (outputFormat != 101) {
            row.add(user.getUserId());
        }
        row.add(user.getUserKey());
        row.add(user.getDisplayName());
        if (outputFormat != 101) {
            row.add(user.getEmailAddress());
            if (!byGroup || outputFormat > 1) {
                row.add(user.getTimeZone());
                row.add(user.getAvatarUrl());
                row.add(CliUtils.getYesNo(user.isActive()));
                row.add(user.isMissingDetails() ? "" : CliUtils.listToSeparatedString(user.getGroups().stream().map(RemoteGroup::getName).collect(Collectors.toList())));
            }
            if (outputFormat >= 999) {
                row.add(user.getAccountType());
            }
        }
        for (int i = 0; i < row.size(); i++) {
            builder.append(i == 0 ? "" : ",").append(CliUtils.doubleQuoteString(row.get(i) == null ? "" : row.get(i).toString()));
        }
        builder.append('\n');
    }

    /**
     * The users whose user ids match the pattern, up to the limit, each with its group: the members of the groups of
     * the group parameter, else all users.
     */
    protected Map<RemoteUser, String> getUserListInternal(boolean includeInactive, int limit, Pattern pattern, boolean doContinue)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Map<RemoteUser, String> users = new LinkedHashMap<>();
        List<String> groups = StringUtils.isBlank(client.getString("group")) ? Collections.singletonList(null)
            : CsvUtilities.csvDataAsListWithSingleQuote(client.getString("group"));
        for (String group : groups) {
            String groupParameter = group == null ? null : getGroupParameter(group, doContinue);
            if (group != null && groupParameter == null) {
                continue;
            }
            Map<String, String> parameters = new HashMap<>();
            parameters.put("maxResults", Integer.toString(MAX_RESULTS));
            parameters.put(group != null ? "includeInactiveUsers" : "includeInactive", Boolean.toString(includeInactive));
            if (group == null && !client.isCloud()) {
                parameters.put("username", ".");
            }
            for (int start = 0; users.size() < limit; ) {
                parameters.put("startAt", Integer.toString(start));
                DefaultRequestHelper helper = client.getRequestHelper();
                helper.setParameters(parameters);
                helper.makeStandardRequest(group != null ? "/group/member" + groupParameter : client.isCloud() ? "/users/search" : "/user/search");
                Object data = JSONValue.parse(helper.getResponseData());
                JSONArray array = data instanceof JSONArray ? (JSONArray) data : JsonUtils.getJsonArray((JSONObject) data, "values");
                for (Object object : array == null ? new JSONArray() : array) {
                    RemoteUser user = new RemoteUser((JSONObject) object);
                    if (users.size() < limit && (includeInactive || user.isActive()) && (pattern == null || pattern.matcher(user.getUserId()).matches())
                        && (!client.isCloud() || user.selectBasedOnAccountType(client.hasOption("includeCustomers"), client.hasOption("includeApps")))) {
                        users.putIfAbsent(user, group);
                    }
                }
                if (array == null || array.isEmpty()
                    || (data instanceof JSONObject ? JsonUtils.getBoolean((JSONObject) data, "isLast") : array.size() < MAX_RESULTS)) {
                    break;
                }
                start += array.size();
            }
        }
        return users;
    }

    /**
     * The group query of a request (name on server, group id on Cloud), or null for a missing group with continue.
     */
    private String getGroupParameter(String group, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteGroup remoteGroup = getRemoteGroup(group, !doContinue);
        return remoteGroup == null ? null
            : client.isCloud() ? "?groupId=" + CliUtils.encode(remoteGroup.getId()) : "?groupname=" + CliUtils.encode(remoteGroup.getName());
    }

    /**
     * The request names of the users (comma separated): user names on server, account ids on Cloud. Missing users are
     * an error, or with continue skipped.
     */
    private List<String> getUserIdentities(String userIds, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<String> list = new ArrayList<>();
        for (String userId : CsvUtilities.csvDataAsListWithSingleQuote(userIds)) {
            RemoteUser user = getRemoteUserInternal(userId, true, !doContinue);
            if (user != null) {
                list.add(client.isCloud() ? user.getUserKey() : user.getUserId());
            }
        }
        return list;
    }

    /**
     * Send a request with query parameters and JSON (or none).
     */
    private void send(RequestType type, String request, String parameters, JSONObject json) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(type);
        helper.setParameters(parameters);
        if (json != null) {
            helper.setPostData(json);
        }
        helper.makeStandardRequest(request);
    }
}
