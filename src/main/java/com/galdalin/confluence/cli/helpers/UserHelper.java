/*
 * Looks up users and groups and administers them. Lookups go through REST resources, using account
 * ids on Cloud and user names or keys on a server, and the resulting lists feed CSV output, runs,
 * display-name searches and membership checks. Changes to server users and groups are JSON-RPC
 * calls through the client's RPC helper, while group changes on Cloud go to the shared helper. On
 * a server addUser, removeUser, addGroup and removeGroup check existence first, and with
 * doContinue a conflict becomes a message ending " Ignore." instead of an error.
 */
package com.galdalin.confluence.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.entities.IdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.confluence.cli.objects.RemoteGroup;
import com.galdalin.confluence.cli.objects.RemoteUser;
import com.galdalin.confluence.cli.requesthelpers.RpcRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Users and groups: REST lookups, server administration through JSON-RPC, Cloud groups through the shared helper.
 */
public class UserHelper extends ConfluenceHelper {

    /**
     * Helper for the client.
     */
    public UserHelper(ConfluenceClient client) {

        super(client);
    }

    /**
     * The user the client runs as.
     */
    public RemoteUser getCurrentUser() throws ClientException, RemoteRestException {

        return new RemoteUser(get("user/current", null));
    }

    /**
     * The user with this name (or key when byKey is set and the name is not found).
     */
    public RemoteUser getUserInternal(String userId, boolean byKey, boolean throwIfNotFound) throws ClientException, RemoteRestException {

        // The short form has no key or display name, so only the id, and with byKey also the id as
        // a key, are tried.
        return getUserInternal(userId, null, null, byKey, throwIfNotFound);
    }

    /**
     * The user with this id (@self for the current user), key, or display name; on Cloud the id is an account id.
     * byKey also tries the id as a user key.
     */
    public RemoteUser getUserInternal(String userId, String userKey, String name, boolean byKey, boolean throwIfNotFound)
            throws ClientException, RemoteRestException {

        // "@self" skips any lookup and returns the user the client runs as.
        if ("@self".equals(userId)) {
            return getCurrentUser();
        }
        boolean cloud = client.isCloud();
        RemoteUser user = null;
        // Only the first non-blank of userId, userKey and name is used; the others are ignored.
        if (StringUtils.isNotBlank(userId)) {
            // On Cloud the id is sent as accountId, on a server as username.
            user = findUser(cloud ? "accountId" : "username", userId);
            // The key fallback runs only on a server, only with byKey set, and only when the
            // username finds nothing.
            if (user == null && byKey && !cloud) {
                user = findUser("key", userId);
            }
        }
        else if (StringUtils.isNotBlank(userKey)) {
            user = findUser(cloud ? "accountId" : "key", userKey);
        }
        else if (StringUtils.isNotBlank(name)) {
            // A display-name search walks the full user list, and the first case-insensitive match
            // wins.
            for (RemoteUser entry : getUserListInternal(false, true, null, Integer.MAX_VALUE, null)) {
                // On a server the getActiveUsers list holds only user names, so an entry without a
                // display name is fetched in full by username before comparing; Cloud search
                // results are used as they are.
                RemoteUser full = cloud || StringUtils.isNotBlank(entry.getDisplayName()) ? entry : findUser("username", entry.getName());
                // A null from findUser is skipped and the search goes on.
                if (full != null && name.equalsIgnoreCase(full.getDisplayName())) {
                    user = full;
                    break;
                }
            }
        }
        if (user == null && throwIfNotFound) {
            // The message names whichever lookup value was given first.
            throw new ClientException("User " + CliUtils.quoteString(StringUtils.firstNonBlank(userId, userKey, name)) + " not found.");
        }
        return user;
    }

    /**
     * The user found by one query parameter, or null.
     */
    protected RemoteUser findUser(String key, String value) throws ClientException, RemoteRestException {

        // Parameters and quiet error printing are set before the request, so a missing user does
        // not print an error message.
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setParameters(params(key, value));
        helper.setShouldPrintErrorMessages(false);
        try {
            helper.makeStandardRequest("user");
            return new RemoteUser(helper.getResponseJsonLegacy());
        }
        catch (RemoteRestException exception) {
            // Only a 404 means not found and gives null; any other failure is rethrown to the
            // caller.
            if (helper.getResponseCode() == 404) {
                return null;
            }
            throw exception;
        }
    }

    /**
     * The members of a group, or all users when allUsers is set and no group is given; groupRequired makes a
     * missing group an error.
     */
    public List<RemoteUser> getUserListInternal(boolean groupRequired, boolean allUsers, String group, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {

        List<RemoteUser> list = new ArrayList<>();
        // The check runs before any request: a blank group is allowed only when allUsers is set
        // and groupRequired is not.
        if (StringUtils.isBlank(group) && (groupRequired || !allUsers)) {
            throw new ClientException("A group is required to list users.");
        }
        List<JSONObject> users = new ArrayList<>();
        if (StringUtils.isNotBlank(group)) {
            // A given group lists its members, with the group name URL-encoded into the path.
            users = getResults("group/" + CliUtils.encode(group) + "/member", params(), Integer.MAX_VALUE);
        }
        else if (client.isCloud()) {
            // On Cloud all users come from a CQL user search; each result wraps its user in a
            // "user" object, which is what is kept.
            for (JSONObject json : getResults("search/user", params("cql", "type=user"), Integer.MAX_VALUE)) {
                users.add(JsonUtils.getJson(json, "user"));
            }
        }
        else {
            // On a server the JSON-RPC getActiveUsers call returns bare names, and each is wrapped
            // into an object with only "username" so RemoteUser can read it.
            for (Object name : (JSONArray) client.getRpcRequestHelper().rpcCall("/getActiveUsers", RpcRequestHelper.params(true))) {
                users.add(JsonUtils.getElementJson("username", String.valueOf(name)));
            }
        }
        for (JSONObject json : users) {
            RemoteUser user = new RemoteUser(json);
            // A user is kept when its name or its display name matches the pattern, until the
            // limit is reached.
            if (list.size() < limit && (matches(user.getName(), pattern, null) || matches(user.getDisplayName(), pattern, null))) {
                list.add(user);
            }
        }
        return list;
    }

    /**
     * The groups of a user, or all groups when the user is null, filtered by name.
     */
    public List<RemoteGroup> getGroupListInternal(RemoteUser user, int limit, Pattern pattern) throws ClientException, RemoteRestException {

        List<RemoteGroup> list = new ArrayList<>();
        // With no user all groups are listed; otherwise the user's name is sent as accountId or
        // username depending on whether the user is a Cloud user.
        List<JSONObject> groups = user == null ? getResults("group", params(), Integer.MAX_VALUE) :
            getResults("user/memberof", params(user.isCloud() ? "accountId" : "username", user.getName()), Integer.MAX_VALUE);
        for (JSONObject json : groups) {
            RemoteGroup group = new RemoteGroup(json);
            if (list.size() < limit && matches(group.getName(), pattern, null)) {
                list.add(group);
            }
        }
        return list;
    }

    /**
     * The Cloud group with this name; null (or an error when asked) when there is none.
     */
    public RemoteGroup getGroupCloud(String name, boolean throwIfNotFound) throws ClientException, RemoteRestException {

        for (RemoteGroup group : getGroupListInternal(null, Integer.MAX_VALUE, null)) {
            // Names compare case-insensitively and the first match is returned.
            if (group.getName().equalsIgnoreCase(name)) {
                return group;
            }
        }
        if (throwIfNotFound) {
            throw new ClientException("Group " + CliUtils.quoteString(name) + " not found.");
        }
        return null;
    }

    /**
     * Formatted output of a user; with a group to look up, whether the user is in it.
     */
    public String getUser(String userId, String userKey, String name, String lookupGroup) throws ClientException, RemoteRestException {

        // With no id, key or name the current user is shown; otherwise the key fallback is on and
        // a missing user is an error.
        RemoteUser user = StringUtils.isAllBlank(userId, userKey, name) ? getCurrentUser() : getUserInternal(userId, userKey, name, true, true);
        user.setReplacementVariables(client);
        String text = user.getFormattedOutput();
        if (StringUtils.isNotBlank(lookupGroup)) {
            // Membership compares group names case-insensitively, so "Admins" matches "admins".
            boolean member = RemoteGroup.getGroupListAsStringList(getGroupListInternal(user, Integer.MAX_VALUE, null)).stream()
                .anyMatch(lookupGroup::equalsIgnoreCase);
            text += "In group " + lookupGroup + ": " + (member ? "Yes" : "No") + "\n";
        }
        return client.standardFinishNew("User " + CliUtils.quoteString(user.getName()), text);
    }

    /**
     * CSV list of users (of a group, or all).
     */
    public String getUserList(String group, int outputFormat, int limit, Pattern pattern) throws ClientException, RemoteRestException {

        // allUsers is set, so a blank group lists every user instead of failing.
        List<RemoteUser> list = getUserListInternal(false, true, group, limit, pattern);
        return finishCsvList(list, RemoteUser::appendCsvHeader, list.size() + " users in list");
    }

    /**
     * Run the action of the run parameters for each user; simulate only counts them.
     */
    public String runFromUserList(boolean quiet, boolean simulate, String group, int limit, Pattern pattern, boolean doContinue)
            throws ClientException, RemoteRestException {

        List<RemoteUser> list = getUserListInternal(false, true, group, limit, pattern);
        // A simulated run still reads the full filtered list but only reports its size.
        return simulate ? "Simulated run for " + list.size() + " users." : new RunTrackingHelper(client, true).run(list);
    }

    /**
     * CSV list of groups (of a user, or all).
     */
    public String getGroupList(String userId, int outputFormat, int limit, Pattern pattern) throws ClientException, RemoteRestException {

        // A given user id must resolve, key fallback included, or the call fails before any group
        // is read.
        List<RemoteGroup> list = getGroupListInternal(userId == null ? null : getUserInternal(userId, true, true), limit, pattern);
        StringBuilder sb = new StringBuilder();
        // The header is left out when appending to an existing file.
        if (!client.isExistingFileWithAppend()) {
            IdNameEntity.appendCsvHeader(sb);
            sb.append('\n');
        }
        for (RemoteGroup group : list) {
            CliUtils.appendDoubleQuoteStringWithComma(sb, group.getId());
            CliUtils.appendDoubleQuoteString(sb, group.getName());
            sb.append('\n');
        }
        return client.standardFinishNew(list.size() + " groups in list", list.size() > 0, sb);
    }

    /**
     * Run the action of the run parameters for each group.
     */
    public String runFromGroupList(String userId, int limit, Pattern pattern) throws ClientException, RemoteRestException {

        return new RunTrackingHelper(client, true).run(getGroupListInternal(userId == null ? null : getUserInternal(userId, true, true),
            limit, pattern));
    }

    /**
     * An error, or with continue the message plus " Ignore.".
     */
    protected static String continueOrThrow(String message, boolean doContinue) throws ClientException {

        // A message M becomes "M Ignore." with doContinue; without it the same text is thrown as a
        // ClientException.
        if (doContinue) {
            return message + " Ignore.";
        }
        throw new ClientException(message);
    }

    /**
     * Add a server user (lower case name unless preserveCase), optionally to a group.
     */
    @SuppressWarnings("unchecked")
    public String addUser(String userId, String userPassword, String email, String fullName, boolean notify, boolean preserveCase,
            String group, boolean doContinue) throws ClientException, RemoteRestException {

        // Unless preserveCase is set, the name is lower-cased before both the existence check and
        // the add, so "JSmith" is created as "jsmith".
        String name = preserveCase ? userId : userId.toLowerCase();
        // The check looks up the name only, without the key fallback.
        if (getUserInternal(name, false, false) != null) {
            return continueOrThrow("User " + CliUtils.quoteString(name) + " already exists.", doContinue);
        }
        JSONObject user = new JSONObject();
        user.put("name", name);
        // A blank full name falls back to the user name.
        user.put("fullname", StringUtils.defaultIfBlank(fullName, name));
        user.put("email", email);
        client.getRpcRequestHelper().rpcCall("/addUser", RpcRequestHelper.params(user, userPassword, notify));
        String message = "User " + CliUtils.quoteString(name) + " added.";
        if (StringUtils.isNotBlank(group)) {
            // addUserToGroup is called with autoGroup on, so a missing group is created first, and
            // its message is appended to this one.
            message += " " + addUserToGroup(name, group, true, preserveCase, doContinue);
        }
        return message;
    }

    /**
     * Change a server user's email, name or password, and activate or deactivate it; nulls keep the values.
     */
    @SuppressWarnings("unchecked")
    public String updateUser(RemoteUser user, String email, String fullName, String password, boolean activate, boolean deactivate)
            throws ClientException, RemoteRestException {

        // Email and full name go in one edit call, filling the field not given from the user's
        // current values so it is not blanked.
        if (email != null || fullName != null) {
            JSONObject json = new JSONObject();
            json.put("name", user.getName());
            json.put("fullname", fullName != null ? fullName : user.getDisplayName());
            json.put("email", email != null ? email : user.getEmail());
            client.getRpcRequestHelper().rpcCall("/editUser", RpcRequestHelper.params(json));
        }
        if (password != null) {
            client.getRpcRequestHelper().rpcCall("/changeUserPassword", RpcRequestHelper.params(user.getName(), password));
        }
        // When both flags are set, activate wins and only the reactivate call is made.
        if (activate || deactivate) {
            client.getRpcRequestHelper().rpcCall(activate ? "/reactivateUser" : "/deactivateUser", RpcRequestHelper.params(user.getName()));
        }
        return "User " + CliUtils.quoteString(user.getName()) + " updated.";
    }

    /**
     * Remove a server user.
     */
    public String removeUser(String userId, boolean doContinue) throws ClientException, RemoteRestException {

        // Existence is checked by name only, before the remove call.
        if (getUserInternal(userId, false, false) == null) {
            return continueOrThrow("User " + CliUtils.quoteString(userId) + " not found.", doContinue);
        }
        client.getRpcRequestHelper().rpcCall("/removeUser", RpcRequestHelper.params(userId));
        return "User " + CliUtils.quoteString(userId) + " removed.";
    }

    /**
     * Set a server user's profile picture from an image file.
     */
    public String addUserPicture(String userId, String file, String mime) throws ClientException, RemoteRestException {

        java.io.File picture = FileUtilities.getFile(file);
        // Without an explicit MIME type one is guessed from the file name, which can give null for
        // an unknown extension.
        String type = StringUtils.isNotBlank(mime) ? mime : java.net.URLConnection.guessContentTypeFromName(picture.getName());
        String data;
        try {
            // The whole file is read into memory and sent Base64-encoded in the RPC call.
            data = Base64.getEncoder().encodeToString(Files.readAllBytes(picture.toPath()));
        }
        catch (java.io.IOException exception) {
            // A read failure becomes a ClientException naming the file.
            throw new ClientException("Unable to read file " + picture.getPath() + ". " + exception.getMessage());
        }
        client.getRpcRequestHelper().rpcCall("/addProfilePicture", RpcRequestHelper.params(userId, picture.getName(), type, data));
        return "Picture added for user " + CliUtils.quoteString(userId) + ".";
    }

    /**
     * Add a group (lower case unless preserveCase).
     */
    public String addGroup(String group, boolean preserveCase, boolean doContinue) throws ClientException, RemoteRestException {

        // Cloud groups are handled by the shared helper, which gets the name and flags as given.
        if (client.isCloud()) {
            return client.getSharedHelper().addGroup(group, preserveCase, doContinue);
        }
        String name = preserveCase ? group : group.toLowerCase();
        // Only a literal true from hasGroup counts as existing; any other answer, null included,
        // leads to the add.
        if (Boolean.TRUE.equals(client.getRpcRequestHelper().rpcCall("/hasGroup", RpcRequestHelper.params(name)))) {
            return continueOrThrow("Group " + CliUtils.quoteString(name) + " already exists.", doContinue);
        }
        client.getRpcRequestHelper().rpcCall("/addGroup", RpcRequestHelper.params(name));
        return "Group " + CliUtils.quoteString(name) + " added.";
    }

    /**
     * Remove a group, moving its members to a default group when given.
     */
    public String removeGroup(String group, String defaultGroup, boolean doContinue) throws ClientException, RemoteRestException {

        if (client.isCloud()) {
            return client.getSharedHelper().removeGroup(group, defaultGroup, doContinue);
        }
        // Likewise only a literal true counts as found, so any other answer is treated as a
        // missing group.
        if (!Boolean.TRUE.equals(client.getRpcRequestHelper().rpcCall("/hasGroup", RpcRequestHelper.params(group)))) {
            return continueOrThrow("Group " + CliUtils.quoteString(group) + " not found.", doContinue);
        }
        // A missing default group is sent as an empty string.
        client.getRpcRequestHelper().rpcCall("/removeGroup", RpcRequestHelper.params(group, StringUtils.defaultString(defaultGroup)));
        return "Group " + CliUtils.quoteString(group) + " removed." +
            (StringUtils.isBlank(defaultGroup) ? "" : " Users moved to default group: " + defaultGroup + ".");
    }

    /**
     * Add a user to a group; autoGroup first adds a missing group.
     */
    public String addUserToGroup(String userId, String group, boolean autoGroup, boolean preserveCase, boolean doContinue)
            throws ClientException, RemoteRestException {

        // The user is resolved first, with the key fallback, so an unknown user fails before any
        // group is created.
        RemoteUser user = getUserInternal(userId, true, true);
        if (autoGroup) {
            // The group add runs with continue on, so on a server an existing group only yields a
            // message, which is discarded, and the flow goes on.
            addGroup(group, preserveCase, true);
        }
        if (client.isCloud()) {
            // A non-null result from the shared helper is returned as the message in place of the
            // success text.
            String ignored = client.getSharedHelper().addUserToGroup(user.getUserKey(), group, true, doContinue);
            return ignored != null ? ignored : "User " + CliUtils.quoteString(userId) + " added to group " + CliUtils.quoteString(group) + ".";
        }
        // The resolved user name is sent, which can differ from userId when the user was found by
        // key.
        client.getRpcRequestHelper().rpcCall("/addUserToGroup", RpcRequestHelper.params(user.getName(), group));
        return "User " + CliUtils.quoteString(userId) + " added to group " + CliUtils.quoteString(group) + ".";
    }

    /**
     * Remove a user from a group.
     */
    public String removeUserFromGroup(String userId, String group, boolean doContinue) throws ClientException, RemoteRestException {

        // Resolving the user first makes an unknown user an error even with doContinue.
        RemoteUser user = getUserInternal(userId, true, true);
        if (client.isCloud()) {
            String ignored = client.getSharedHelper().removeUserFromGroupCloud(user.getUserKey(), group, doContinue);
            return ignored != null ? ignored : "User " + CliUtils.quoteString(userId) + " removed from group " + CliUtils.quoteString(group) + ".";
        }
        client.getRpcRequestHelper().rpcCall("/removeUserFromGroup", RpcRequestHelper.params(user.getName(), group));
        return "User " + CliUtils.quoteString(userId) + " removed from group " + CliUtils.quoteString(group) + ".";
    }
}
