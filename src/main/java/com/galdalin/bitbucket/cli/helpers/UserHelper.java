/*
 * Manages users, groups and group membership through the server's admin REST paths. Single calls
 * use the client's shared request helper, and lists use PagedRequestHandler. Before a group is
 * removed or joined, its name is resolved to the server's spelling through a filtered group
 * listing. Membership changes post the user as context and the group as itemName to add-group or
 * remove-group. Listing methods gather entities up to a limit, filter them here by pattern, and
 * pass them either to CSV output or to RunTrackingHelper for per-entity actions.
 */
package com.galdalin.bitbucket.cli.helpers;

import com.galdalin.bitbucket.cli.BitbucketClient;
import com.galdalin.bitbucket.cli.objects.RemoteUser;
import com.galdalin.bitbucket.cli.requesthelpers.PagedRequestHandler;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteResourceNotFoundException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.entities.NameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Users, groups and group membership.
 */
public class UserHelper extends Helper {

    /**
     * A group in a list, with the group replacement variable.
     */
    protected static class RemoteGroup extends NameEntity {

        public RemoteGroup(JSONObject json) {
            super(json);
        }

        /**
         * Publishes the group name as the group replacement variable, so actions run for each
         * group can use it.
         */
        @Override
        public void setReplacementVariables(Map<String, String> replace) {
            replace.put("group", getName());
        }
    }

    public UserHelper(BitbucketClient client) {
        super(client);
    }

    /**
     * The user the client logs in as.
     */
    public RemoteUser getCurrentUser() throws ClientException, RemoteRestException {
        // Uses the login name from client.getUser and requires that user to exist.
        return getUserInternal(client.getUser(), true);
    }

    /**
     * A user by name (slug), or null when missing and not required.
     */
    public RemoteUser getUserInternal(String name, boolean throwIfMissing) throws ClientException, RemoteRestException {
        // Error printing is turned off on the shared helper, so a missing user can end in null or
        // in this method's own not-found message.
        DefaultRequestHelper helper = client.getRequestHelper();
        try {
            helper.setShouldPrintErrorMessages(false);
            helper.makeStandardRequest("/users/" + CliUtils.encode(name));
            return new RemoteUser(helper.getResponseJson());
        } catch (RemoteResourceNotFoundException exception) {
            if (throwIfMissing) {
                throw new RemoteResourceNotFoundException("User " + CliUtils.quoteString(name) + " not found.");
            }
            return null;
        }
    }

    /**
     * A group's name as the server has it, or null when missing and not required.
     */
    public String getRemoteGroup(String name, boolean throwIfMissing) throws ClientException, RemoteRestException {
        // The name is sent as a server filter, but only an exact match ignoring case is accepted,
        // so other filter hits are skipped. The returned name keeps the server's case; for
        // example, Devs finds devs.
        for (RemoteGroup group : getGroupListInternal(null, Integer.MAX_VALUE, null, name)) {
            if (group.getName().equalsIgnoreCase(name)) {
                return group.getName();
            }
        }
        if (throwIfMissing) {
            throw new RemoteResourceNotFoundException("Group " + CliUtils.quoteString(name) + " not found.");
        }
        return null;
    }

    /**
     * A user, or the current user when blank.
     */
    public String getUser(String userId, String encoding) throws ClientException, RemoteRestException {
        // A blank or null id means the login user; in both branches a missing user throws, so user
        // is never null here.
        RemoteUser user = StringUtils.isBlank(userId) ? getCurrentUser() : getUserInternal(userId, true);
        user.setReplacementVariables(client.getReplaceMap());
        StringBuilder builder = new StringBuilder();
        user.appendFormattedOutput(builder);
        return client.standardFinishNew("User " + CliUtils.quoteString(user.getName()) + " found.", builder);
    }

    /**
     * Add a user. Names are lower case unless preserveCase.
     */
    public String addUser(String userId, String password, String email, String fullName, boolean notify, boolean preserveCase)
            throws ClientException, RemoteRestException {
        // For example, JSmith becomes jsmith unless preserveCase is set. That name is then used
        // for the request, the display-name fallback and the userId variable.
        String name = preserveCase ? userId : userId.toLowerCase();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("name", name);
        parameters.put("displayName", StringUtils.isBlank(fullName) ? name : fullName);
        parameters.put("emailAddress", email);
        parameters.put("addToDefaultGroup", "true");
        parameters.put("notify", Boolean.toString(notify));
        if (!notify) {
            parameters.put("password", password);
        }
        // Sent as request parameters with no JSON body.
        request(DefaultRequestHelper.RequestType.POST, "/admin/users", parameters, null);
        client.getReplaceMap().put("userId", name);
        return "User " + CliUtils.quoteString(name) + " added.";
    }

    /**
     * Change the email or full name; null keeps the current value.
     */
    public String updateUser(String userId, String email, String fullName) throws ClientException, RemoteRestException {
        RemoteUser user = getUserInternal(userId, true);
        // The user is read first so the JSON carries the server's name and a null email or full
        // name can be filled with the current value. An empty string is not null and is sent as
        // given.
        JSONObject json = JsonUtils.getElementJson("name", user.getName());
        json.put("email", email == null ? user.getEmail() : email);
        json.put("displayName", fullName == null ? user.getDisplayName() : fullName);
        request(DefaultRequestHelper.RequestType.PUT, "/admin/users", null, json);
        return "User " + CliUtils.quoteString(user.getName()) + " updated.";
    }

    /**
     * Remove a user.
     */
    public String removeUser(String userId) throws ClientException, RemoteRestException {
        // The id is used as given, with no lookup and no lower-casing, unlike addUser.
        request(DefaultRequestHelper.RequestType.DELETE, "/admin/users", getNameParameter(userId), null);
        return "User " + CliUtils.quoteString(userId) + " removed.";
    }

    /**
     * Add a group. Names are lower case unless preserveCase.
     */
    public String addGroup(String group, boolean preserveCase) throws ClientException, RemoteRestException {
        String name = preserveCase ? group : group.toLowerCase();
        request(DefaultRequestHelper.RequestType.POST, "/admin/groups", getNameParameter(name), null);
        return "Group " + CliUtils.quoteString(name) + " added.";
    }

    /**
     * Remove a group; with a default group, its members are first added to that group.
     */
    public String removeGroup(String group, String defaultGroup) throws ClientException, RemoteRestException {
        // Resolving first means the delete uses the server's spelling, and a missing group throws
        // before any member is moved.
        String name = getRemoteGroup(group, true);
        String moved = "";
        if (StringUtils.isNotBlank(defaultGroup)) {
            // Members are read without limit or pattern while the group still exists, and each is
            // added to the default group before the delete. The default group name is passed as
            // given, not resolved.
            List<RemoteUser> members = getUserListInternal(name, Integer.MAX_VALUE, null);
            for (RemoteUser member : members) {
                membership("add-group", member.getName(), defaultGroup);
            }
            // The message is extended with the member count; with no members it still reports 0
            // members added.
            moved = " " + members.size() + " members added to group " + CliUtils.quoteString(defaultGroup) + ".";
        }
        request(DefaultRequestHelper.RequestType.DELETE, "/admin/groups", getNameParameter(name), null);
        return "Group " + CliUtils.quoteString(name) + " removed." + moved;
    }

    /**
     * Add a user to a group; with autoGroup a missing group is added first.
     */
    public String addUserToGroup(String userId, String group, boolean autoGroup, boolean preserveCase)
            throws ClientException, RemoteRestException {
        // With autoGroup, a missing group gives null instead of an error; without it,
        // getRemoteGroup throws.
        String name = getRemoteGroup(group, !autoGroup);
        if (name == null) {
            addGroup(group, preserveCase);
            // Repeats addGroup's case rule, so the membership call uses the same name the group
            // was created with.
            name = preserveCase ? group : group.toLowerCase();
        }
        membership("add-group", userId, name);
        return "User " + CliUtils.quoteString(userId) + " added to group " + CliUtils.quoteString(name) + ".";
    }

    /**
     * Remove a user from a group.
     */
    public String removeUserFromGroup(String userId, String group) throws ClientException, RemoteRestException {
        // The group is passed as given, not resolved to the server's spelling.
        membership("remove-group", userId, group);
        return "User " + CliUtils.quoteString(userId) + " removed from group " + CliUtils.quoteString(group) + ".";
    }

    /**
     * The action picks the path, /admin/users/add-group or /admin/users/remove-group, and the body
     * holds the user as context and the group as itemName.
     */
    protected void membership(String action, String userId, String group) throws ClientException, RemoteRestException {
        JSONObject json = JsonUtils.getElementJson("context", userId);
        json.put("itemName", group);
        request(DefaultRequestHelper.RequestType.POST, "/admin/users/" + action, null, json);
    }

    protected Map<String, String> getNameParameter(String name) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("name", name);
        return parameters;
    }

    /**
     * Works on the client's shared helper and sets parameters and body only when they are
     * non-null; the reply is not read.
     */
    protected void request(DefaultRequestHelper.RequestType type, String request, Map<String, String> parameters, JSONObject json)
            throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(type);
        if (parameters != null) {
            helper.setParameters(parameters);
        }
        if (json != null) {
            helper.setPostData(json);
        }
        helper.makeStandardRequest(request);
    }

    /**
     * Users of the server, or the members of a group.
     */
    public List<RemoteUser> getUserListInternal(String group, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        // With a group, the group-members path is queried with the group as context; without one,
        // all users are listed.
        Map<String, String> parameters = new HashMap<>();
        if (StringUtils.isNotBlank(group)) {
            parameters.put("context", group);
        }
        List<RemoteUser> list = new ArrayList<>();
        PagedRequestHandler handler = new PagedRequestHandler(this, StringUtils.isBlank(group) ? "/admin/users"
                : "/admin/groups/more-members", parameters);
        // The limit is checked per page and per entry, so a page larger than the remaining room is
        // cut short and no further page is fetched. For example, with limit 2 and a first page of
        // five matching users, two are kept and paging stops.
        while (handler.hasNext() && list.size() < limit) {
            for (Object object : JsonUtils.getJsonArray(JsonUtils.getString(handler.getNext(), "values"))) {
                RemoteUser user = new RemoteUser((JSONObject) object);
                // A pattern must match the whole name or the whole display name; a null pattern
                // keeps every user.
                if ((pattern == null || pattern.matcher(user.getName()).matches()
                        || pattern.matcher(user.getDisplayName()).matches()) && list.size() < limit) {
                    list.add(user);
                }
            }
        }
        return list;
    }

    /**
     * List the users, or the members of a group.
     */
    public String getUserList(String group, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        List<RemoteUser> list = getUserListInternal(group, limit, pattern);
        StringBuilder builder = new StringBuilder();
        // The header is skipped when appending to an existing file, so the CSV keeps one header
        // row.
        if (!client.isExistingFileWithAppend()) {
            RemoteUser.appendCsvHeader(builder);
            builder.append('\n');
        }
        for (RemoteUser user : list) {
            user.appendCsv(builder);
            builder.append('\n');
        }
        return client.standardFinishNew(list.size() + " users in list", list.size() > 0, builder);
    }

    /**
     * Run actions for each user.
     */
    public String runFromUserList(String group, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        // Actions run over the same list getUserList would show for these arguments.
        return new RunTrackingHelper(client, true).run(getUserListInternal(group, limit, pattern));
    }

    /**
     * Groups of the server, or of a user; filter is sent to the server.
     */
    protected List<RemoteGroup> getGroupListInternal(String user, int limit, Pattern pattern, String filter)
            throws ClientException, RemoteRestException {
        // A user switches to that user's groups path, with the user as context. The filter is
        // applied by the server, while pattern is applied here to the whole group name.
        Map<String, String> parameters = new HashMap<>();
        if (user != null) {
            parameters.put("context", user);
        }
        if (filter != null) {
            parameters.put("filter", filter);
        }
        List<RemoteGroup> list = new ArrayList<>();
        PagedRequestHandler handler = new PagedRequestHandler(this, user == null ? "/admin/groups" : "/admin/users/more-members",
                parameters);
        // Same limit rule as the user list: paging and adding both stop once limit groups are
        // held.
        while (handler.hasNext() && list.size() < limit) {
            for (Object object : JsonUtils.getJsonArray(JsonUtils.getString(handler.getNext(), "values"))) {
                RemoteGroup group = new RemoteGroup((JSONObject) object);
                if ((pattern == null || pattern.matcher(group.getName()).matches()) && list.size() < limit) {
                    list.add(group);
                }
            }
        }
        return list;
    }

    /**
     * List the groups.
     */
    public String getGroupList(String user, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        List<RemoteGroup> list = getGroupListInternal(user, limit, pattern, null);
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            // Single-column CSV: each group name is written double-quoted on its own row.
            builder.append("\"Group\"\n");
        }
        for (RemoteGroup group : list) {
            CliUtils.appendDoubleQuoteString(builder, group.getName());
            builder.append('\n');
        }
        return client.standardFinishNew(list.size() + " groups in list", list.size() > 0, builder);
    }

    /**
     * Run actions for each group.
     */
    public String runFromGroupList(int limit, Pattern pattern) throws ClientException, RemoteRestException {
        // Always lists the server's groups, never those of a single user.
        return new RunTrackingHelper(client, true).run(getGroupListInternal(null, limit, pattern, null));
    }
}
