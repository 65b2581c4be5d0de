/*
 * Grants or revokes global permissions for groups or users, and lists who holds which global
 * permission as CSV. Both paths use the admin permissions endpoint, which getRequestBase picks as
 * "groups" or "users". grantOrRevokePermissions checks the permission against PERMISSIONS and then
 * sends one PUT or DELETE per name. getPermissionList pages through group permissions and then
 * user permissions into one table.
 */
package com.galdalin.bitbucket.cli.helpers;

import com.galdalin.bitbucket.cli.BitbucketClient;
import com.galdalin.bitbucket.cli.objects.RemoteUser;
import com.galdalin.bitbucket.cli.requesthelpers.PagedRequestHandler;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.ParameterClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

/**
 * Global permissions of groups and users.
 */
public class PermissionHelper extends Helper {

    /**
     * These are the accepted permission names; input is upper-cased before the check, so "admin"
     * passes as ADMIN.
     */
    protected static final List<String> PERMISSIONS = List.of("LICENSED_USER", "PROJECT_CREATE", "ADMIN", "SYS_ADMIN");

    public PermissionHelper(BitbucketClient client) {
        super(client);
    }

    /**
     * Grant a permission to each group or user of a comma separated list, or revoke all their
     * global permissions when permission is null. One request per name.
     */
    public String grantOrRevokePermissions(String permission, String names, boolean isGroup)
            throws ClientException, RemoteRestException {
        // A null permission means revoke, which sends DELETE with no "permission" parameter.
        boolean isGrant = permission != null;
        if (isGrant && !PERMISSIONS.contains(permission.toUpperCase())) {
            throw new ParameterClientException(permission + " is not valid. Valid permissions are "
                    + CliUtils.listToSeparatedString(PERMISSIONS) + ".");
        }
        // One map is reused for every name: "permission" is set once and "name" is overwritten on
        // each pass, so each request carries the same permission and only the current name.
        Map<String, String> parameters = new HashMap<>();
        if (isGrant) {
            parameters.put("permission", permission.toUpperCase());
        }
        // With names "a,b", two requests are sent, one for a and then one for b.
        List<String> nameList = CsvUtilities.csvDataAsListWithSingleQuote(names);
        for (String name : nameList) {
            parameters.put("name", name);
            // The helper is set up from scratch on each pass, with type and parameters, before it
            // is sent.
            DefaultRequestHelper helper = client.getRequestHelper();
            helper.setRequestType(isGrant ? DefaultRequestHelper.RequestType.PUT : DefaultRequestHelper.RequestType.DELETE);
            helper.setParameters(parameters);
            helper.makeStandardRequest(getRequestBase(isGroup));
        }
        // For example, granting admin to groups "a,b" gives "Permission ADMIN granted to 2 groups:
        // …", and a single user gives "1 user".
        return (isGrant ? "Permission " + permission.toUpperCase() + " granted to " : "Permissions revoked for ")
                + nameList.size() + (isGroup ? " group" : " user") + (nameList.size() == 1 ? "" : "s") + ": "
                + CliUtils.listToSeparatedString(nameList) + ".";
    }

    protected static String getRequestBase(boolean isGroup) {
        return "/admin/permissions/" + (isGroup ? "groups" : "users");
    }

    /**
     * Group permissions, then user permissions, filtered on the group or user name.
     */
    public String getPermissionList(Pattern pattern) throws ClientException, RemoteRestException {
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            // Group rows and user rows share one column layout: Permission, Group, then the user
            // subset columns.
            builder.append("\"Permission\",\"Group\",");
            RemoteUser.appendCsvHeaderSubset(builder);
            builder.append('\n');
        }
        int count = 0;
        // Groups are read first and users second, both into the same builder and the same count.
        for (boolean isGroup : new boolean[] {true, false}) {
            PagedRequestHandler handler = new PagedRequestHandler(this, getRequestBase(isGroup), null);
            while (handler.hasNext()) {
                for (Object object : JsonUtils.getJsonArray(JsonUtils.getString(handler.getNext(), "values"))) {
                    JSONObject json = (JSONObject) object;
                    String group = JsonUtils.getString(json, "group", "name");
                    RemoteUser user = new RemoteUser(JsonUtils.getJson(json, "user"));
                    // The pattern must match the whole group name for group rows and the whole
                    // user name for user rows.
                    if (pattern == null || pattern.matcher(isGroup ? group : user.getName()).matches()) {
                        CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(json, "permission"));
                        CliUtils.appendDoubleQuoteStringWithComma(builder, group);
                        user.appendCsvSubset(builder);
                        builder.append('\n');
                        count++;
                    }
                }
            }
        }
        return client.standardFinishNew(count + " permissions in list", count > 0, builder);
    }
}
