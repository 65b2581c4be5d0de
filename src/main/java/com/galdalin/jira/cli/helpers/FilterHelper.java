/*
 * Manages filters by REST: each action turns an explicit id, a numeric string or a filter name
 * into an id, sends one request and wraps the answer in RemoteFilter for output. Name lookups
 * search the favourite filters first and, on Cloud only, all visible filters next. Created and
 * shown filters get the client's replacement map, and creating a filter or a permission stores the
 * new id so later actions can refer to it. Adding a share permission builds its JSON from a chosen
 * kind and posts it through the client's request helper so that the JSON array answer can be read.
 */
package com.galdalin.jira.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.jira.cli.I18n;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.RemoteFilter;
import com.galdalin.jira.cli.objects.RemoteFilterPermission;
import com.galdalin.jira.cli.objects.RemoteFilterPermission.PERMISSION_TYPE;
import com.galdalin.jira.cli.objects.RemoteProject;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Creates, updates, gets, lists and deletes filters and their share permissions. Lists are the favourite filters, or on
 * Cloud all filters the user can see.
 */
public class FilterHelper extends RestHelper {
    /**
     * Page size passed to pages when Cloud filters are read through the search request.
     */
    private static final int MAX_RESULTS = 100;
    /**
     * Expansion asked for on every single-filter get and every list, so RemoteFilter has the
     * description, owner, JQL and permissions it prints.
     */
    private static final String EXPAND = "description,owner,jql,viewUrl,searchUrl,favourite,subscriptions,sharePermissions,editPermissions";

    public FilterHelper(JiraClient client) {
        super(client);
    }

    /**
     * Action: create a filter.
     */
    public String createFilter(String name, String jql, String description, boolean favorite) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // The POST answer is the created filter, which is where the new id comes from.
        RemoteFilter filter = new RemoteFilter(send(RequestType.POST, "/filter", getJson(name, jql, description, favorite)));
        filter.setReplacementVariables(client.getReplaceMap());
        // Records the new id as the reference replacement so later actions in the same run can use
        // it.
        client.setReferenceReplacement(filter.getIdString());
        return "Filter " + CliUtils.quoteString(name) + " created with id " + filter.getId() + ".";
    }

    /**
     * The id given, else the filter as a number, else the id of the filter with the name (ignoring case) among the
     * favourite filters, then (Cloud) all filters.
     */
    public Long getFilterId(Long id, String filter, boolean throwIfNotFound) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Only a positive number counts as an id: getLong falls back to -1 for text, so "10200"
        // returns 10200 without a request, while "Open bugs" or "0" go on to the name lookup.
        if (id != null || CliUtils.getLong(filter, -1L) > 0) {
            return id != null ? id : CliUtils.getLong(filter, -1L);
        }
        // The favourites are read with no limit and no pattern, so every favourite is a candidate
        // for the match.
        RemoteFilter remoteFilter = RemoteFilter.findByNameOrIdIgnoreCase(filter, getFilterListInternal(true, Integer.MAX_VALUE, null));
        // On server getFilterListInternal returns favourites whatever the flag, so a second search
        // would only repeat the first; it is made on Cloud only.
        if (remoteFilter == null && client.isCloud()) {
            remoteFilter = RemoteFilter.findByNameOrIdIgnoreCase(filter, getFilterListInternal(false, Integer.MAX_VALUE, null));
        }
        // With throwIfNotFound false a missing filter gives null, which deleteFilter turns into
        // failOrIgnore.
        if (remoteFilter == null && throwIfNotFound) {
            throw new Exceptions.ClientException("Filter " + CliUtils.quoteString(filter) + " not found.");
        }
        return remoteFilter == null ? null : remoteFilter.getId();
    }

    /**
     * Action: update a filter; null values are left as they are.
     */
    public String updateFilter(Long id, String name, String jql, String description, boolean favorite) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // The current filter is read first so that every value not given keeps what it has now.
        RemoteFilter existing = getRemoteFilter(id);
        // A blank name keeps the old name, but jql and description fall back only on null, so an
        // empty description clears it. Favourite can only be switched on here: false with an
        // existing favourite stays true.
        JSONObject json = getJson(StringUtils.defaultIfBlank(name, existing.getName()), jql != null ? jql : existing.getSearch(),
            description != null ? description : existing.getDescription(), favorite || Boolean.TRUE.equals(existing.getFavorite()));
        RemoteFilter filter = new RemoteFilter(send(RequestType.PUT, "/filter/" + id, json));
        filter.setReplacementVariables(client.getReplaceMap());
        return "Filter " + CliUtils.quoteString(filter.getName()) + " with id " + id + " updated.";
    }

    /**
     * Action: a filter as labelled lines.
     */
    public String getFilter(Long id) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteFilter filter = getRemoteFilter(id);
        filter.setReplacementVariables(client.getReplaceMap());
        // The labelled lines come from RemoteFilter.getFormattedOutput after the replacement
        // variables are set.
        return client.standardFinishNew("Filter " + CliUtils.quoteString(filter.getName()) + " with id " + id, new StringBuilder(filter.getFormattedOutput()));
    }

    /**
     * Action: delete a filter by id, or else by name. A missing one is an error, or with continue an ignored request.
     */
    public String deleteFilter(Long id, String filter, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Looked up without throwing so a missing name goes through failOrIgnore like a missing
        // id.
        Long filterId = getFilterId(id, filter, false);
        if (filterId == null) {
            return failOrIgnore("Filter " + CliUtils.quoteString(filter) + " not found.", doContinue);
        }
        // A numeric id is never checked before this point, so a delete of an unknown id ends in
        // the not-found exception caught here.
        try {
            send(RequestType.DELETE, "/filter/" + filterId, null);
        } catch (Exceptions.RemoteResourceNotFoundException exception) {
            return failOrIgnore("Filter " + filterId + " not found.", doContinue);
        }
        // The message repeats what the caller gave, the id or the quoted name, not the resolved
        // id.
        return "Filter " + (id != null ? id.toString() : CliUtils.quoteString(filter)) + " deleted.";
    }

    /**
     * Action: set the default share scope of new filters (GLOBAL, AUTHENTICATED or PRIVATE).
     */
    public String setShareScope(String scope) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = new JSONObject();
        json.put("scope", scope);
        send(RequestType.PUT, "/filter/defaultShareScope", json);
        return "Default share scope set to " + scope + ".";
    }

    /**
     * Action: give a filter another owner (Cloud).
     */
    public String setFilterOwner(Long id, String userId) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = new JSONObject();
        // The user is resolved first and its user key is sent as the accountId.
        json.put("accountId", client.getUserHelper().getRemoteUserInternal(userId, true, true).getUserKey());
        send(RequestType.PUT, "/filter/" + id + "/owner", json);
        return client.getText(I18n.completion_filters_setOwner, id.toString(), userId);
    }

    /**
     * Action: the filters as CSV.
     */
    public String getFilterList(boolean favorite, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteFilter> list = getFilterListInternal(favorite, limit, pattern);
        return finishEntities(list.size() + " filters in list", builder -> builder.append(RemoteFilter.getCsvHeader()), list);
    }

    /**
     * Action: run the action lines for each filter.
     */
    public String runFromFilterList(boolean favorite, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // The filters are read with the same favourite, limit and pattern rules as the list action
        // and handed to RunTrackingHelper.
        return new RunTrackingHelper(client, true).run(getFilterListInternal(favorite, limit, pattern));
    }

    /**
     * Action: share a filter with a user, group, project, project role or everyone, to view or edit.
     */
    public String addFilterPermission(String filter, String permission, String type, String value, String project, String role, String group, String userId)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Long id = getFilterId(null, filter, true);
        // An explicit type wins; otherwise role, project and group are checked in that order, else
        // user. Example: no type, project "ABC" and role "Developers" give "projectRole".
        String kind = StringUtils.isNotBlank(type) ? type : StringUtils.isNotBlank(role) ? "projectRole" : StringUtils.isNotBlank(project) ? "project"
            : StringUtils.isNotBlank(group) ? "group" : "user";
        PERMISSION_TYPE permissionType = PERMISSION_TYPE.toPermissionType(kind);
        if (permissionType == null) {
            throw new Exceptions.ClientException(client.getText(I18n.error_filterPermissions_invalidType, CliUtils.quoteString(kind)));
        }
        // Rights default to view and are compared ignoring case, so "EDIT" and "edit" are both
        // accepted.
        String rights = StringUtils.defaultIfBlank(permission, RemoteFilterPermission.PERMISSION_VIEW);
        if (!rights.equalsIgnoreCase(RemoteFilterPermission.PERMISSION_VIEW) && !rights.equalsIgnoreCase(RemoteFilterPermission.PERMISSION_EDIT)) {
            throw new Exceptions.ClientException(client.getText(I18n.error_filterPermissions_invalidRights, CliUtils.quoteString(rights)));
        }
        JSONObject json = new JSONObject();
        switch (permissionType) {
            case USER:
                json.put("type", "user");
                // The userId argument is preferred; value is the fallback, as it is for group and
                // project below.
                json.put("accountId", client.getUserHelper().getRemoteUserInternal(StringUtils.defaultIfBlank(userId, value), true, true).getUserKey());
                break;
            case GROUP:
                json.put("type", "group");
                json.put("groupname", StringUtils.defaultIfBlank(group, value));
                break;
            case PROJECT:
            case PROJECTROLE:
            case ROLE:
                // All three project kinds need a project, taken from project or else value.
                String projectName = StringUtils.defaultIfBlank(project, value);
                if (StringUtils.isBlank(projectName)) {
                    throw new Exceptions.ClientException(client.getText(I18n.error_filterPermissions_projectMissing, CliUtils.quoteString(kind)));
                }
                RemoteProject remoteProject = client.getProjectHelper().getProjectInternal(projectName, true);
                json.put("projectId", remoteProject.getIdString());
                json.put("type", "project");
                // PROJECTROLE and ROLE overwrite the type set above and add the id of the role
                // found in the project by its key.
                if (permissionType != PERMISSION_TYPE.PROJECT) {
                    json.put("type", "projectRole");
                    json.put("projectRoleId", client.getProjectRoleHelper().getProjectRole(remoteProject.getKey(), role).getIdString());
                }
                break;
            case GLOBAL:
            case ANYONE:
            case ANONYMOUS:
                json.put("type", "global");
                break;
            // Any other permission type is sent as authenticated.
            default:
                json.put("type", "authenticated");
        }
        // Rights go out as numbers: 3 for edit, 1 for view.
        json.put("rights", rights.equalsIgnoreCase(RemoteFilterPermission.PERMISSION_EDIT) ? 3 : 1);
        JSONArray answer = (JSONArray) postPermission(id, json);
        RemoteFilter remoteFilter = getRemoteFilter(id);
        // The last element of the answer is taken as the new permission; a null or empty answer,
        // or a non-object element, gives an empty id.
        Object last = answer == null || answer.isEmpty() ? null : answer.get(answer.size() - 1);
        String permissionId = last instanceof JSONObject ? value((JSONObject) last, "id") : "";
        // Stored as permissionId in the replace map for later actions.
        client.getReplaceMap().put("permissionId", permissionId);
        return client.getText(I18n.completion_filterPermissions_create, permissionId, CliUtils.quoteString(remoteFilter.getName()));
    }

    /**
     * Post a share permission; the permissions of the answer.
     */
    private Object postPermission(Long id, JSONObject json) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // The request helper is driven directly because the answer is a JSON array, which
        // getResponseJsonArrayOrNull returns or gives null for.
        com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(RequestType.POST);
        helper.setPostData(json);
        helper.makeStandardRequest("/filter/" + id + "/permission");
        return helper.getResponseJsonArrayOrNull();
    }

    /**
     * Action: remove a share permission of a filter. A missing one is an error, or with continue an ignored request.
     */
    public String removeFilterPermission(String filter, long id, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // The filter itself must exist; only a missing permission is subject to doContinue.
        Long filterId = getFilterId(null, filter, true);
        try {
            send(RequestType.DELETE, "/filter/" + filterId + "/permission/" + id, null);
        } catch (Exceptions.RemoteResourceNotFoundException exception) {
            return failOrIgnore(client.getText(I18n.error_filterPermissions_notFound, Long.toString(id)), doContinue);
        }
        return client.getText(I18n.completion_filterPermissions_remove, Long.toString(id), CliUtils.quoteString(filter));
    }

    /**
     * Action: the share permissions of a filter as CSV.
     */
    public String getFilterPermissionList(String filter, int limit) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteFilter remoteFilter = getRemoteFilter(getFilterId(null, filter, true));
        StringBuilder builder = new StringBuilder();
        // The header is left out when appending to an existing file so the file keeps a single
        // header.
        if (!client.isExistingFileWithAppend()) {
            RemoteFilterPermission.appendCsvHeader(builder);
            builder.append('\n');
        }
        int count = 0;
        // All permissions are fetched; the limit only caps how many are written, and later ones
        // are skipped.
        for (Object object : getArray("/filter/" + remoteFilter.getId() + "/permission", null, null)) {
            if (count < limit) {
                new RemoteFilterPermission((JSONObject) object, false, remoteFilter).appendCsv(builder);
                builder.append('\n');
                count++;
            }
        }
        return client.standardFinishNew(client.getText(I18n.completion_filterPermissions_list, count), count > 0, builder);
    }

    /**
     * The filter with the id, expanded.
     */
    private RemoteFilter getRemoteFilter(Long id) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("expand", EXPAND);
        return new RemoteFilter(getJson("/filter/" + id, parameters));
    }

    /**
     * The favourite filters, or (Cloud) all filters, whose names match the pattern, up to the limit.
     */
    protected List<RemoteFilter> getFilterListInternal(boolean favorite, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("expand", EXPAND);
        List<JSONObject> selected = new ArrayList<>();
        // Server always reads the favourites, even when favourite is false; only Cloud pages
        // through the search request. In both cases the name pattern and limit are applied while
        // reading.
        if (favorite || !client.isCloud()) {
            selected.addAll(select(getArray("/filter/favourite", parameters, null), "name", limit, pattern));
        } else {
            selected.addAll(pages("/filter/search", parameters, "values", limit, pattern, "name", MAX_RESULTS));
        }
        List<RemoteFilter> list = new ArrayList<>();
        for (JSONObject json : selected) {
            list.add(new RemoteFilter(json));
        }
        return list;
    }

    /**
     * The filter JSON.
     */
    private static JSONObject getJson(String name, String jql, String description, boolean favorite) {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("jql", jql);
        // A null description is sent as an empty string, while name and jql go as given.
        json.put("description", StringUtils.defaultString(description));
        json.put("favourite", favorite);
        return json;
    }
}
