package com.galdalin.jira.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.Constants;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.RemotePermissionScheme;
import com.galdalin.jira.cli.objects.RemoteProject;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Creates, updates, gets, lists and deletes permission schemes, and sets the permission scheme of projects.
 */
public class PermissionSchemeHelper extends RestHelper {
    private static final String REQUEST = "/permissionscheme";

    public PermissionSchemeHelper(JiraClient client) {
        super(client);
    }

    /**
     * Action: run the action lines for each scheme.
     */
    public String runFromPermissionSchemeList(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return new RunTrackingHelper(client, true).run(getSchemeList(limit, pattern));
    }

    /**
     * Action: the schemes as CSV; output format 2 adds the number of permission entries.
     */
    public String getPermissionSchemeList(int outputFormat, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<JSONObject> list = select(getArray(REQUEST, outputFormat > 1 ? Map.of("expand", "permissions") : null, "permissionSchemes"),
            "name", limit, pattern);
        for (JSONObject json : list) {
            json.put("count", JsonUtils.getJsonArray(json, "permissions") == null ? "" : JsonUtils.getJsonArray(json, "permissions").size());
        }
        return outputFormat > 1
            ? finishCsv(list.size() + " permission schemes in list", list, new String[] {"Id", "Name", "Description", "Permissions"}, "id", "name", "description", "count")
            : finishCsv(list.size() + " permission schemes in list", list, new String[] {"Id", "Name", "Description"}, "id", "name", "description");
    }

    /**
     * Action: a scheme (by id, name, or the scheme of a project) as labelled lines.
     */
    public String getPermissionScheme(Long id, String scheme, String project) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemotePermissionScheme remoteScheme = getPermissionSchemeInternal(id != null ? id.toString() : scheme, project, true);
        remoteScheme.setReplacementVariables(client.getReplaceMap());
        StringBuilder builder = new StringBuilder();
        remoteScheme.appendFormattedOutput(builder);
        return client.standardFinishNew("Permission scheme " + CliUtils.quoteString(remoteScheme.getName()), builder);
    }

    /**
     * Action: create a scheme. One with the name already is an error, or with continue an ignored request.
     */
    public String createPermissionScheme(String name, String description, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemotePermissionScheme existing = findPermissionScheme(name, false);
        if (existing != null) {
            existing.setReplacementVariables(client.getReplaceMap());
            return failOrIgnore("Permission scheme " + CliUtils.quoteString(name) + " already exists.", doContinue);
        }
        JSONObject json = JsonUtils.getElementJson("name", name);
        json.put("description", StringUtils.defaultString(description));
        RemotePermissionScheme scheme = new RemotePermissionScheme(send(RequestType.POST, REQUEST, json));
        scheme.setReplacementVariables(client.getReplaceMap());
        client.setReferenceReplacement(scheme.getIdString());
        return "Permission scheme " + CliUtils.quoteString(name) + " created with id " + scheme.getId() + ".";
    }

    /**
     * Action: delete a scheme by id, or else by name. A missing one is an error, or with continue an ignored request.
     */
    public String deletePermissionScheme(Long id, String scheme, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemotePermissionScheme remoteScheme = findPermissionScheme(id != null ? id.toString() : scheme, false);
        if (remoteScheme == null) {
            return failOrIgnore("Permission scheme " + CliUtils.quoteString(id != null ? id.toString() : scheme) + " not found.", doContinue);
        }
        send(RequestType.DELETE, REQUEST + "/" + remoteScheme.getId(), null);
        return "Permission scheme " + CliUtils.quoteString(remoteScheme.getName()) + " deleted.";
    }

    /**
     * Action: rename a scheme or change its description; null keeps a value.
     */
    public String updatePermissionScheme(Long id, String newName, String scheme, String description) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemotePermissionScheme remoteScheme = findPermissionScheme(id != null ? id.toString() : scheme, true);
        JSONObject json = JsonUtils.getElementJson("name", StringUtils.defaultIfBlank(newName, remoteScheme.getName()));
        json.put("description", description != null ? description : remoteScheme.getDescription());
        send(RequestType.PUT, REQUEST + "/" + remoteScheme.getId(), json);
        return "Permission scheme " + CliUtils.quoteString(remoteScheme.getName()) + " updated.";
    }

    /**
     * The scheme with the name (ignoring case) or id.
     */
    public RemotePermissionScheme findPermissionScheme(String nameOrId, boolean throwIfNotFound) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemotePermissionScheme scheme = RemotePermissionScheme.findByNameOrIdIgnoreCase(nameOrId, getSchemeList(Integer.MAX_VALUE, null));
        if (scheme == null && throwIfNotFound) {
            throw new Exceptions.ClientException("Permission scheme " + CliUtils.quoteString(nameOrId) + " not found.");
        }
        return scheme;
    }

    /**
     * Make a scheme the permission scheme of a project.
     */
    public void setPermissionSchemeForProject(RemotePermissionScheme scheme, RemoteProject project) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        send(RequestType.PUT, RemoteProject.getRequest(project.getKey(), "PermissionScheme"), JsonUtils.getElementJson("id", scheme.getId()));
    }

    /**
     * The permission scheme of a project.
     */
    public RemotePermissionScheme getPermissionSchemeByProject(String projectKey) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return new RemotePermissionScheme(getJson(RemoteProject.getRequest(projectKey, "PermissionScheme"), null));
    }

    /**
     * The scheme with the name or id, or for @project (or a blank scheme with a project) the scheme of the project.
     */
    public RemotePermissionScheme getPermissionSchemeInternal(String scheme, String project, boolean throwIfNotFound) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        if ((StringUtils.isBlank(scheme) || Constants.REFERENCE_PROJECT.equalsIgnoreCase(scheme)) && StringUtils.isNotBlank(project)) {
            return getPermissionSchemeByProject(client.getProjectHelper().getProjectInternal(project, true).getKey());
        }
        return findPermissionScheme(scheme, throwIfNotFound);
    }

    /**
     * The schemes whose names match the pattern, up to the limit.
     */
    private List<RemotePermissionScheme> getSchemeList(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemotePermissionScheme> list = new ArrayList<>();
        for (JSONObject json : select(getArray(REQUEST, null, "permissionSchemes"), "name", limit, pattern)) {
            list.add(new RemotePermissionScheme(json));
        }
        return list;
    }
}
