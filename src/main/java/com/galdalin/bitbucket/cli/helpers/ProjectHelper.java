/*
 * Manages projects through the client's REST request helpers: create, update, delete, fetch one
 * and list. A lookup by identifier first tries a direct request by key, then falls back to a paged
 * scan that matches numeric identifiers against ids and other identifiers against names, ignoring
 * case. Identifiers containing a space skip the direct request. Found projects get the client's
 * field descriptor, and the single-project get and detailed lists also compute a
 * "defaultpermission" field by probing permission levels from highest to lowest. Creation stores
 * the project key, id and URL in the client's replacement map. List methods collect, filter, cap
 * and sort projects by key, then report them or pass them to RunTrackingHelper.
 */
package com.galdalin.bitbucket.cli.helpers;

import com.galdalin.bitbucket.cli.BitbucketClient;
import com.galdalin.bitbucket.cli.objects.RemoteProject;
import com.galdalin.bitbucket.cli.objects.RemoteProjectPermission;
import com.galdalin.bitbucket.cli.requesthelpers.PagedRequestHandler;
import com.galdalin.bitbucket.cli.requesthelpers.RequestHelper;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.cli.cli.helpers.SelectHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteResourceNotFoundException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.ExitResult2;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Helper class for projects
 *
 */
public class ProjectHelper extends Helper {

    public ProjectHelper(BitbucketClient client) {
        super(client);
    }

    public boolean hasProject(String identifier)
            throws ClientException, RemoteRestException {
        // The lookup is not required, so a missing project gives false rather than an exception;
        // other REST errors on the direct request also give false.
        return null != getRemoteProject(identifier, false);
    }

    public String createProject(String key, String name, String description, boolean isPublic)
            throws ClientException, RemoteRestException {
        // json
        JSONObject jsonProject = new JSONObject();
        // The key is upper-cased before sending, so "abc" is sent as "ABC".
        jsonProject.put("key", key.toUpperCase());
        // An empty name falls back to the key as given, not upper-cased: key "abc" with name ""
        // sends name "abc".
        jsonProject.put("name", name.equals("") ? key : name);
        jsonProject.put("description", description);
        jsonProject.put("public", isPublic);

        // REST
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
        requestHelper.setPostData(jsonProject);
        requestHelper.makeStandardRequest(RemoteProject.getRequestBase());

        // The project is built from the server response, so the reported key, id and URL are the
        // values returned by the server.
        RemoteProject project = new RemoteProject(requestHelper.getResponseJson());
        project.setFieldDescriptor(client.getActionMetadata().getAvailableFieldDescriptor());
        // Later steps can substitute the new project's key, id and URL through these replacement
        // variables.
        client.getReplaceMap().put("project", project.getKey());
        client.getReplaceMap().put("projectId", Long.toString(project.getId()));
        client.getReplaceMap().put("projectUrl", project.getUrl());
        return "Project " + project.getKey() + " created with name: '" + project.getName() + "', " +
                "id: " + project.getId() + ", URL: " + project.getUrl();
    }

    public String updateProject(String identifier, String name, String description, Boolean isPublic)
            throws ClientException, RemoteRestException {
        // The current project is fetched first so that an unchanged name and description are
        // resent with their existing values.
        RemoteProject project = getRemoteProject(identifier, true);
        if (name != null) {
            project.setName(name);
        }
        if (description != null) {
            project.setField("description", description);
        }

        JSONObject jsonProject = new JSONObject();
        jsonProject.put("key", project.getKey());
        jsonProject.put("name", project.getName());
        jsonProject.put("description", project.getDescription());

        // "public" is only included when a value is given; a null leaves it out of the body.
        if (isPublic != null) {
            jsonProject.put("public", isPublic);
        }

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        requestHelper.setPostData(jsonProject);
        requestHelper.makeStandardRequest(project.getRequest());
        requestHelper.getResponseJsonLegacy();

        return "Project: " + project.getKey() + " updated with name: '" + project.getName() + "'.";
    }

    public String deleteProject(String key, boolean isLenient)
            throws ClientException, RemoteRestException {
        String message;
        RemoteProject project = null;
        try {
            // A required lookup throws RemoteResourceNotFoundException for a missing project, so
            // the lenient branch below covers that case as well as a not-found reply to the
            // DELETE.
            project = getRemoteProject(key, true);
            DefaultRequestHelper requestHelper = client.getRequestHelper();
            requestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
            requestHelper.makeStandardRequest(project.getRequest());
            message = "Project " + project.getKey() + " deleted.";
        } catch (RemoteResourceNotFoundException exception) {
            if (isLenient) {
                // For example, this gives "Project: X not found. Ignore." when the scan found
                // nothing.
                message = exception.getMessage() + " Ignore.";
            } else {
                throw exception;
            }
        }
        return message;
    }

    public ExitResult2 getProject(String identifier, String encoding)
            throws ClientException, RemoteRestException {
        RemoteProject project = getRemoteProject(identifier, true);
        project.setFieldDescriptor(client.getActionMetadata().getAvailableFieldDescriptor());
        project.setReplacementVariables(client);
        // Computing this field costs further permission requests, one per level probed.
        project.setField("defaultpermission", getProjectDefaultPermission(project));
        return standardFinish(project.getMessageGet(), project);
    }

    public RemoteProject getRemoteProject(String identifier, boolean isRequired)
            throws RemoteRestException, ClientException {
        RemoteProject project = null;
        // Identifiers containing a space go straight to the paged name or id scan; other
        // identifiers are first tried as a direct request.
        if (identifier.contains(" ")) {
            project = getRemoteProjectLookup(identifier, isRequired);
        } else {
            DefaultRequestHelper requestHelper = client.getRequestHelper();
            try {
                // Error printing is turned off so that a failed direct request, which may still be
                // resolved by the fallback scan, is not reported.
                requestHelper.setShouldPrintErrorMessages(false);
                requestHelper.makeStandardRequest(RemoteProject.getRequest(identifier));
                project = new RemoteProject(requestHelper.getResponseJson());
            } catch (RemoteResourceNotFoundException exception) {
                project = getRemoteProjectLookup(identifier, isRequired);
            } catch (RemoteRestException exception) {
                if (isRequired) {
                    throw exception;
                }
            }
        }
        if (project != null){
            project.setFieldDescriptor(client.getActionMetadata().getAvailableFieldDescriptor());
        }
        return project;
    }

    public RemoteProject getRemoteProjectLookup(String identifier, boolean isRequired)
            throws RemoteRestException, ClientException {
        RemoteProject project = null;
        // A numeric identifier is compared only with ids, so a project whose name is purely digits
        // cannot be found by name.
        boolean isId = CliUtils.isNumeric(identifier);

        PagedRequestHandler pagedRequestHandler = new PagedRequestHandler(client,
                RemoteProject.getRequestBase(), null);
        // Paging stops at the first match or when no pages remain.
        while (pagedRequestHandler.hasNext() && project == null) {
            JSONObject page = pagedRequestHandler.getNext();
            JSONArray jsonArray = JsonUtils.getJsonArray(page, "values");
            // A page without a values array ends the scan.
            if (jsonArray == null) {
                break;
            }
            for (Object element : jsonArray) {
                if (!(element instanceof JSONObject)) {
                    continue;
                }
                JSONObject json = (JSONObject)element;
                // && binds tighter than ||, so this tests an exact id match for numeric
                // identifiers and a case-insensitive name match for the rest.
                if (isId && JsonUtils.getString(json, "id").equals(identifier) ||
                        !isId && JsonUtils.getString(json, "name").equalsIgnoreCase(identifier)) {
                    project = new RemoteProject(json);
                    // This break leaves only the inner loop; the while condition then stops paging
                    // because project is set.
                    break;
                }
            }
        }

        if (isRequired && (project == null)) {
            throw new RemoteResourceNotFoundException("Project: " + identifier + " not found.");
        }
        return project;
    }

    protected String getProjectDefaultPermission(RemoteProject project)
            throws ClientException, RemoteRestException {
        RequestHelper requestHelper = client.getRequestHelper();
        ProjectPermissionHelper projectPermissionHelper = client.getProjectPermissionHelper();

        String defaultPermission = null;
        // Levels are probed from highest to lowest and the first one granted wins; REPO_CREATE is
        // only probed when the client reports that version, so this makes at most three requests.
        if (client.isRepoCreateVersion() && projectPermissionHelper.getDefaultPermission(requestHelper,
                project.getKey(), RemoteProjectPermission.PERMISSION.REPO_CREATE)) {
            defaultPermission = RemoteProjectPermission.PERMISSION.REPO_CREATE.toString();
        } else if (projectPermissionHelper.getDefaultPermission(requestHelper, project.getKey(),
                RemoteProjectPermission.PERMISSION.PROJECT_WRITE)) {
            defaultPermission = RemoteProjectPermission.PERMISSION.PROJECT_WRITE.toString();
        } else if (projectPermissionHelper.getDefaultPermission(requestHelper, project.getKey(),
                RemoteProjectPermission.PERMISSION.PROJECT_READ)) {
            defaultPermission = RemoteProjectPermission.PERMISSION.PROJECT_READ.toString();
        } else {
            // "NONE" is reported when no probed level is granted by default.
            defaultPermission = "NONE";
        }

        return defaultPermission;
    }

    public ExitResult2 getProjectList(
            String permission, int format, int maxCount, Pattern namePattern, SelectHelper selectHelper)
            throws ClientException, RemoteRestException {
        List<RemoteProject> projectList = getProjectListInternal(permission, format, maxCount, namePattern,
                selectHelper);
        // The message is built from the number of projects collected.
        String message = RemoteProject.getMessageGetList(projectList.size());
        return standardFinish(message, projectList);
    }

    public List<RemoteProject> getProjectListInternal(
            String permission, int format, int maxCount, Pattern namePattern, SelectHelper selectHelper)
            throws ClientException, RemoteRestException {
        List<RemoteProject> projectList = new ArrayList<>();

        Map<String, String> urlParameters = new HashMap<>();
        // The permission filter is sent as a URL parameter only when it is not blank.
        if (StringUtils.isNotBlank(permission)) {
            urlParameters.put("permission", permission);
        }

        PagedRequestHandler pagedRequestHandler = new PagedRequestHandler(this, RemoteProject.getRequestBase(),
                urlParameters);

        while (pagedRequestHandler.hasNext()) {
            JSONObject page = pagedRequestHandler.getNext();
            JSONArray array = JsonUtils.getJsonArray(page, "values");
            if (array == null) {
                break;
            }

            for (Object element : array) {
                if (!(element instanceof JSONObject)) {
                    continue;
                }
                RemoteProject project = new RemoteProject((JSONObject)element);
                if (namePattern != null) {
                    // The pattern must match the whole key or the whole name; for example, "AB.*"
                    // keeps key "ABC", but "B" does not.
                    if (!namePattern.matcher(project.getKey()).matches() &&
                            !namePattern.matcher(project.getName()).matches()) {
                        continue;
                    }
                }

                project.setFieldDescriptor(client.getActionMetadata().getAvailableFieldDescriptor());
                // Formats above 1 make permission requests for every project that passes the name
                // filter, before selection is applied.
                if (format > 1) {
                    project.setField("defaultpermission", getProjectDefaultPermission(project));
                }
                if (selectHelper == null || selectHelper.select(project)) {
                    projectList.add(project);
                    // The cap is checked after each add, so a maxCount of 0 or less still returns
                    // the first project that qualifies.
                    if (projectList.size() >= maxCount) {
                        break;
                    }
                }
            }
            // The second check also leaves the paging loop once the cap is reached.
            if (projectList.size() >= maxCount) {
                break;
            }
        }

        // Sorting happens after capping, so the cap keeps projects in the order the pages return
        // them, and only that kept set is ordered by key with case-sensitive String comparison.
        Collections.sort(projectList, new Comparator<RemoteProject>() {
            @Override
            public int compare(RemoteProject r1, RemoteProject r2) {
                return (r1.getKey().compareTo(r2.getKey()));
            }
        });

        return projectList;
    }

    public ExitResult runFromProjectList(
            String permission, int formatType, int maxCount, Pattern namePattern, SelectHelper selectHelper)
            throws ClientException, RemoteRestException {
        List<RemoteProject> projectList = getProjectListInternal(permission, formatType, maxCount, namePattern,
                selectHelper);
        // The collected projects are passed to RunTrackingHelper, and the message it returns
        // becomes the result message.
        String message = new RunTrackingHelper(client, true).run(projectList);
        return standardFinish(message, projectList);
    }
}
