/*
 * Grants or revokes project permissions, either on the project default or for a comma-separated
 * list of groups or users, and lists group and user permissions as CSV.
 * grantOrRevokeProjectPermissions works out the target and the HTTP method from which inputs are
 * blank. It then either sends default-permission flags through setDefaultPermission or sends one
 * request per name. All requests go through the client's shared DefaultRequestHelper, so the
 * request type and parameters set first apply to every later makeStandardRequest call. Listing
 * pages through group entries first, then user entries, keeping those whose name fully matches the
 * optional pattern.
 */
package com.galdalin.bitbucket.cli.helpers;

import com.galdalin.bitbucket.cli.BitbucketClient;
import com.galdalin.bitbucket.cli.objects.RemoteProject;
import com.galdalin.bitbucket.cli.objects.RemoteProjectPermission;
import com.galdalin.bitbucket.cli.requesthelpers.PagedRequestHandler;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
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

public class ProjectPermissionHelper extends Helper {

    public ProjectPermissionHelper(BitbucketClient client) {
        super(client);
    }

    /**
     * A blank group and a blank user mean the project default is changed, and a blank permission
     * means revoke. If both group and user are given, the group list is used. Returns a summary
     * message, or throws once any named target fails.
     */
    public String grantOrRevokeProjectPermissions(RemoteProject project, String inPermission, String group, String userId)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {

        boolean isGroup = StringUtils.isNotBlank(group);
        boolean isUser = StringUtils.isNotBlank(userId);
        boolean isDefault = !isGroup && !isUser;

        boolean isGrant = StringUtils.isNotBlank(inPermission);
        // Permission stays null when revoking; every later use of permission.toString() sits
        // behind isGrant.
        RemoteProjectPermission.PERMISSION permission = isGrant ?
                RemoteProjectPermission.getValidPermission(inPermission, isDefault, client.isRepoCreateVersion()) : null;

        String updateOrRemovePermission = isGrant ? permission + " permission granted for " : "Project permission revoked for ";
        String updateOrRemove = isGrant ? "granted" : "revoked";

        final Map<String, String> parameters = new HashMap<>();
        DefaultRequestHelper helper = client.getRequestHelper();
        // Default changes always use POST, even to revoke. Named targets use PUT to grant and
        // DELETE to revoke.
        helper.setRequestType(isDefault ?
                DefaultRequestHelper.RequestType.POST : (isGrant ?
                        DefaultRequestHelper.RequestType.PUT : DefaultRequestHelper.RequestType.DELETE));

        String message;
        if (isDefault) {
            // The flags cascade downward: REPO_CREATE sets all three, and PROJECT_WRITE gives
            // create=false, write=true, read=true. When revoking, permission is null, so all three
            // are false and each default flag is switched off.
            boolean allowCreate = permission == RemoteProjectPermission.PERMISSION.REPO_CREATE;
            boolean allowWrite = allowCreate || permission == RemoteProjectPermission.PERMISSION.PROJECT_WRITE;
            boolean allowRead = allowWrite || permission == RemoteProjectPermission.PERMISSION.PROJECT_READ;

            // Repo create permission is only set when the server supports it
            if (client.isRepoCreateVersion()) {
                setDefaultPermission(helper, project.getKey(), RemoteProjectPermission.PERMISSION.REPO_CREATE, allowCreate);
            }
            setDefaultPermission(helper, project.getKey(), RemoteProjectPermission.PERMISSION.PROJECT_WRITE, allowWrite);
            setDefaultPermission(helper, project.getKey(), RemoteProjectPermission.PERMISSION.PROJECT_READ, allowRead);

            message = "Default permission for project " + project.getKey() + " set to ";
            message += (isGrant ? permission.toString() : "NONE") + ".";

        } else {
            String nameString = isGroup ? group : userId;
            // Names are split as CSV with single-quote quoting, so one argument can hold several
            // groups or users.
            List<String> nameList = CsvUtilities.csvDataAsListWithSingleQuote(nameString);
            // With a single name, the success line is not printed per name and a not-found failure
            // is rethrown instead of counted.
            boolean justOne = nameList.size() == 1;
            int goodCount = 0, badCount = 0;
            for (String name : nameList) {

                if (isGrant) {
                    // The same map is reused for each name: permission is written again with the
                    // same value and name overwrites the previous one, so nothing carries over
                    // between iterations.
                    parameters.put("permission", permission.toString());
                }
                parameters.put("name", name);
                try {
                    helper.setParameters(parameters);
                    helper.makeStandardRequest(RemoteProjectPermission.getRequestBase(project.getKey(), isGroup));
                    goodCount++;
                    // Only reached with several names, so the inner justOne test always yields the
                    // plural "s '" form here.
                    if (!justOne) {
                        client.getOut().println(updateOrRemovePermission + (isGroup ? "group" : "user") +
                                (justOne ? " '" : "s '") + name + "' in project " + project.getKey());
                    }
                } catch (Exceptions.RemoteResourceNotFoundException exception) {
                    badCount++;
                    //noinspection ResultOfMethodCallIgnored
                    if (isGroup) {
                        // The lookup result is discarded. With a single name the lookup is called
                        // with true, and the original not-found exception is rethrown if it
                        // returns normally.
                        client.getUserHelper().getRemoteGroup(name, justOne);
                    } else {
                        client.getUserHelper().getUserInternal(name, justOne);
                    }
                    if (justOne) {
                        throw exception;
                    }
                    client.getOut().println("Permission not changed for " + (isGroup ? "group '" : "user '") + name + "'");
                }
            }

            // Example: three names with two successes gives "2 permissions granted successfully.".
            // Because badCount is 1, that message is printed and a ClientException reporting 1
            // error is thrown instead of returned.
            message = justOne ? updateOrRemovePermission +
                    (isGroup ? "group" : "user") + (justOne ? " " : "s ") +
                    CliUtils.quoteString(nameString) + " in project " + project.getKey() :
                    goodCount + " permissions " + updateOrRemove + " successfully.";

            if (badCount > 0) {
                client.getOut().println(message);
                throw new Exceptions.ClientException(badCount + " errors occurred adding permission.");
            }
        }

        return message;
    }

    /**
     * Relies on the caller having already set the request type on helper. The flag is sent as an
     * allow=true or allow=false query parameter.
     */
    protected void setDefaultPermission(DefaultRequestHelper helper, String projectKey, RemoteProjectPermission.PERMISSION permission,
                                        boolean allow)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {

        String request = getDefaultPermissionRequest(projectKey, permission);
        request += "?allow=" + (allow ? "true" : "false");
        helper.makeStandardRequest(request);
    }

    /**
     * Issues the request with whatever request type helper currently holds, and reads the
     * "permitted" boolean from the response.
     */
    @SuppressWarnings("SameParameterValue")
    protected boolean getDefaultPermission(DefaultRequestHelper helper, String projectKey, RemoteProjectPermission.PERMISSION permission)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String request = getDefaultPermissionRequest(projectKey, permission);
        helper.makeStandardRequest(request);

        return JsonUtils.getBoolean(helper.getResponseJson(), "permitted");
    }

    /**
     * Builds the base path plus the permission text, uppercased with underscores turned into
     * hyphens, plus "/all". For example, text PROJECT_READ becomes ".../PROJECT-READ/all".
     */
    protected String getDefaultPermissionRequest(String projectKey, RemoteProjectPermission.PERMISSION permission) {
        return RemoteProjectPermission.getRequestBase(projectKey) + "/" +
                permission.toString().toUpperCase().replace("_", "-") + "/all";
    }

    public String getProjectPermissionList(String project, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteProject remoteProject = client.getProjectHelper().getRemoteProject(project, true);
        List<RemoteProjectPermission> list = getProjectPermissionList(remoteProject, pattern);

        StringBuilder builder = new StringBuilder();
        // Add the CSV header unless the Output file already exists and created at the time of the run
        if (!client.isExistingFileWithAppend()) {
            RemoteProjectPermission.appendCsvHeader(builder);
            builder.append("\n");
        }

        for (RemoteProjectPermission entry : list) {
            entry.appendCsv(builder);
        }
        String message = list.size() + " project permissions in list";
        // The second argument tells standardFinishNew whether any rows were found.
        return client.standardFinishNew(message, list.size() > 0, builder);
    }

    /**
     * Makes two passes over the same project, groups first and then users. Each pass uses its own
     * paged handler and no extra query parameters.
     */
    public List<RemoteProjectPermission> getProjectPermissionList(RemoteProject project, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteProjectPermission> list = new ArrayList<>();

        final Map<String, String> parameters = null;

        for (boolean doGroup : new boolean[]{true, false}) {
            PagedRequestHandler handler = new PagedRequestHandler(this, RemoteProjectPermission.getRequestBase(project.getKey(), doGroup), parameters);
            while (handler.hasNext()) {
                JSONObject jsonResponse = handler.getNext();
                JSONArray array = JsonUtils.getJsonArray(jsonResponse, "values");

                for (Object object : array) {
                    if (object instanceof JSONObject) {
                        RemoteProjectPermission entry = new RemoteProjectPermission(project.getKey(), (JSONObject)object);
                        // matches() requires the whole group or user name to match, not a
                        // substring.
                        if (pattern == null || pattern.matcher(doGroup ? entry.getGroup() : entry.getUser().getName()).matches()) {
                            list.add(entry);
                        }
                    }
                }
            }
        }
        return list;
    }
}
