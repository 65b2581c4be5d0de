/*
 * Builds REST requests that create and delete groups and add or remove group members on a remote
 * server, and turns each outcome into a status message. Each method takes a fresh request helper,
 * sets the HTTP method, JSON body or query parameters, and calls makeStandardRequest on a group
 * endpoint. With doContinue set, selected failures such as "already exists", a missing group or a
 * membership conflict come back as a message ending in "Ignore." rather than as an exception.
 * Membership calls send a group id instead of a group name when isCloud is set and the group value
 * is a valid UUID.
 */
package com.galdalin.cli.cli.helpers;

import com.galdalin.bitbucketcloud.cli.UuidUtilities;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.remote.cli.DefaultRemoteClient;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.remote.cli.requesthelpers.SharedRequestHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class SharedHelper extends Helper {

    public static final String accountIdRegex = "qm:[-:a-f0-9]{36,}|[a-f0-9]{24,}|\\d{5,}:[-a-f0-9]{36,}";

    public SharedHelper(DefaultRemoteClient client) {
        super(client);
    }

    /**
     * A new helper is made on every call, so the request type, body and parameters set for one
     * request never leak into the next; the cast relies on the client being a DefaultRemoteClient.
     */
    public SharedRequestHelper getSharedRequestHelper() {
        return new SharedRequestHelper((DefaultRemoteClient) client);
    }

    public String addGroup(String group, boolean preserveCase, boolean doContinue) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        // Unless preserveCase is set, the name is lower-cased both in the request and in the
        // message, so "Dev-Team" becomes "dev-team".
        group = preserveCase ? group : group.toLowerCase();
        JSONObject json = new JSONObject();
        json.put("name", group);
        DefaultRequestHelper helper = getSharedRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setPostData(json);

        String message;

        try {
            helper.makeStandardRequest("/group");
            message = "Group " + CliUtils.quoteString(group) + " added.";
        } catch (Exceptions.RemoteInvalidRequestException exception) {
            // Only an invalid-request error whose text contains "already exists" is absorbed, and
            // only with doContinue; any other error is rethrown unchanged.
            if (doContinue && exception.getMessage().contains("already exists")) {
                message = exception.getMessage() + " Ignore.";
            } else {
                throw exception;
            }
        }
        return message;
    }

    public String removeGroup(String group, String swapGroup, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String defaultGroupMessage = "";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("groupname", group);
        // A null or blank swapGroup sends no swapGroup parameter and leaves the success message
        // without the default-group note.
        if (StringUtils.isNotBlank(swapGroup)) {
            parameters.put("swapGroup", swapGroup);
            defaultGroupMessage = " Users moved to default group: " + swapGroup + ".";
        }
        DefaultRequestHelper helper = getSharedRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        helper.setParameters(parameters);

        String message;

        try {
            helper.makeStandardRequest("group");
            message = "Group " + CliUtils.quoteString(group) + " removed." + defaultGroupMessage;
        } catch (Exceptions.RemoteResourceNotFoundException exception) {
            // With doContinue, a missing group returns the exception text plus ". Ignore."; other
            // exception types are not caught here.
            if (doContinue) {
                message = exception.getMessage() + ". Ignore.";
            } else {
                throw exception;
            }
        }
        return message;
    }

    public String addUserToGroup(String name, String group, boolean isCloud, boolean doContinue) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        return addOrRemoveUserToOrFromGroup(true, name, group, isCloud, doContinue);
    }

    /**
     * Removal always passes isCloud as true, so the user is identified by an accountId parameter.
     */
    public String removeUserFromGroupCloud(String name, String group, boolean doContinue) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        return addOrRemoveUserToOrFromGroup(false, name, group, true, doContinue);
    }

    public String addOrRemoveUserToOrFromGroup(boolean add, String name, String group, boolean isCloud, boolean doContinue) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        // On cloud, a group value such as "developers" is not UUID-shaped and still goes out as
        // groupname; only a UUID switches it to groupId.
        boolean isId = isCloud && UuidUtilities.isValid(group);
        boolean isConfluenceCloudId = isId && client instanceof ConfluenceClient;

        // Confluence Cloud group ids go through the Confluence request helper
        DefaultRequestHelper helper = isId && client instanceof ConfluenceClient ? ((ConfluenceClient) client).getRequestHelper()
                : getSharedRequestHelper();
        Map<String, String> parameters = new HashMap<>();
        parameters.put(isId ? "groupId" : "groupname", group);

        // When adding, the user goes in the JSON body (accountId on cloud, name otherwise); when
        // removing, the user goes into the query parameters as accountId.
        if (add) {
            JSONObject json = new JSONObject();
            json.put(isCloud ? "accountId" : "name", name);
            helper.setPostData(json);
        } else {
            parameters.put("accountId", name);
        }

        helper.setRequestType(add ? DefaultRequestHelper.RequestType.POST : DefaultRequestHelper.RequestType.DELETE);
        helper.setParameters(parameters);
        // The ByGroupId endpoint is used only when the Confluence helper was chosen, matching the
        // routing above.
        String suffix = isConfluenceCloudId ? "ByGroupId" : "";

        try {
            helper.makeStandardRequest("/group/user" + suffix);
            // Success returns null rather than a message, so callers must supply their own success
            // text.
            return null;
        } catch (Exceptions.RemoteInvalidRequestException exception) {
            // The server's "{1}" placeholder is filled with the group, but the membership check
            // below reads the unreplaced text.
            String message = exception.getMessage().replace("{1}", group);
            if (doContinue && isMembershipError(exception.getMessage(), add)) {
                return CliUtils.endWithPeriod(message) + " Ignore.";
            } else {
                throw new Exceptions.RemoteInvalidRequestException(message);
            }
        } catch (Exceptions.RemoteResourceNotFoundException exception) {
            // A not-found response whose body names UserNotFoundException becomes a client error
            // naming the user; any other not-found error is rethrown as is.
            if (helper.getResponseData().contains("UserNotFoundException")) {
                throw new Exceptions.ClientException("User " + CliUtils.quoteString(name) + " not found.");
            } else {
                throw exception;
            }
        }
    }

    /**
     * Matches English and German fragments of the server's membership messages: "already a member"
     * when adding, "not a member" when removing.
     */
    protected boolean isMembershipError(String text, boolean add) {
        return add ? text.contains("is already a member") || text.contains("ist bereits Mitglied") : text.contains("not a member") || text.contains("kein Mitglied von");
    }
}
