/*
 * Reads and changes the projects of workspaces. Each operation first resolves the workspace
 * through the client's workspace helper and builds project paths with RemoteProject.getRequest.
 * Listing walks each workspace's pages in turn until a limit shared by all workspaces is reached.
 * Output can include each project's repositories, fetched through the repository helper with a
 * project.key query. Create and update go through write, which sends JSON, wraps the project the
 * server returns and sets the client's replacement variables. Not-found responses become
 * NotDefinedException, except in delete with continue.
 */
package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;
import com.galdalin.bitbucketcloud.cli.objects.RemoteProject;
import com.galdalin.bitbucketcloud.cli.objects.RemoteWorkspace;
import com.galdalin.bitbucketcloud.cli.requesthelpers.PagedRequestHelper;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

/**
 * Projects of a workspace: get, list, create, update and delete.
 */
public class ProjectHelper extends Helper {

    public ProjectHelper(BitbucketCloudClient client) {

        super(client);
    }

    /**
     * Formatted data of one project, with the repositories of the project.
     */
    public String getProject(String workspaceName, String key) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        RemoteWorkspace workspace = client.getWorkspaceHelper().getWorkspace(workspaceName, true);
        RemoteProject project;
        try {
            DefaultRequestHelper requestHelper = client.getRequestHelper();
            // The project path is built from the workspace and key.
            requestHelper.makeRequest(RemoteProject.getRequest(workspace, key));
            project = new RemoteProject(workspace, requestHelper.getResponseJsonLegacy());
        } catch (Exceptions.RemoteResourceNotFoundException e) {
            // Only not-found is converted; other failures propagate.
            throw new Exceptions.NotDefinedException(getNotFoundMessage(key));
        }
        // Repositories are fetched after the project is read, which adds their own requests before
        // output.
        setRepositoryList(project);
        project.setReplacementVariables(client.getReplaceMap());
        StringBuilder output = new StringBuilder();
        project.appendFormattedOutput(output, client.getDateFormatHelper());
        return client.standardFinishNew("Data for project " + project.getKey(), output);
    }

    /**
     * CSV list of the projects of the workspaces; outputFormat above 1 adds their repositories.
     */
    public String getProjectList(List<RemoteWorkspace> workspaceList, int outputFormat, int limit, Pattern pattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {

        List<RemoteProject> projectList = getProjectListInternal(workspaceList, limit, pattern);
        StringBuilder output = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            // The same outputFormat goes to the header and to every row, so the columns match.
            RemoteProject.appendCsvHeader(output, outputFormat);
            output.append('\n');
        }
        for (RemoteProject project : projectList) {
            // Only a format above 1 triggers the repository requests for each project; format 1
            // skips them.
            if (outputFormat > 1) {
                setRepositoryList(project);
            }
            project.appendCsv(output, client.getDateFormatHelper(), outputFormat);
            output.append('\n');
        }
        return client.standardFinishNew(projectList.size() + " projects in list", projectList.size() > 0, output);
    }

    /**
     * Projects of the workspaces, at most limit, whose key or name wholly matches the pattern.
     */
    public List<RemoteProject> getProjectListInternal(List<RemoteWorkspace> workspaceList, int limit, Pattern pattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {

        List<RemoteProject> projectList = new ArrayList<>();
        for (RemoteWorkspace workspace : workspaceList) {
            // Each workspace gets its own paged walk, without setUsePage.
            PagedRequestHelper requestHelper = new PagedRequestHelper(this, RemoteProject.getRequest(workspace), null);
            while (requestHelper.hasNext() && projectList.size() < limit) {
                for (Object entry : requestHelper.getNextValueArray()) {
                    RemoteProject project = new RemoteProject(workspace, (JSONObject) entry);
                    // A match on either the key or the name is enough, and each must match in
                    // full. For example, "AB.*" keeps key "ABC" even when the name is "Tools".
                    if (pattern == null || pattern.matcher(project.getKey()).matches() || pattern.matcher(project.getName()).matches()) {
                        projectList.add(project);
                    }
                    if (projectList.size() >= limit) {
                        break;
                    }
                }
            }
            // The limit is shared across workspaces. A limit of 10 with 8 projects from the first
            // workspace leaves room for at most 2 from the next.
            if (projectList.size() >= limit) {
                break;
            }
        }
        return projectList;
    }

    /**
     * Runs the action for each project of the list.
     */
    public String runFromProjectList(List<RemoteWorkspace> workspaceList, int limit, Pattern pattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {

        return new RunTrackingHelper(client, true).run(getProjectListInternal(workspaceList, limit, pattern));
    }

    /**
     * Creates a project; the name defaults to the key.
     */
    public String createProject(String workspaceName, String key, String name, String description, boolean isPublic)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {

        RemoteWorkspace workspace = client.getWorkspaceHelper().getWorkspace(workspaceName, true);
        JSONObject data = new JSONObject();
        data.put("key", key);
        // name must not be null; an empty name is replaced by the key.
        data.put("name", name.isEmpty() ? key : name);
        data.put("description", description);
        // The server field is is_private, the inverse of isPublic.
        data.put("is_private", !isPublic);
        return write(workspace, RemoteProject.getRequest(workspace), DefaultRequestHelper.RequestType.POST, data, "created");
    }

    /**
     * Updates the given fields of a project; null leaves a field as it is.
     */
    public String updateProject(String workspaceName, String key, String name, String description, Boolean isPublic)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {

        RemoteWorkspace workspace = client.getWorkspaceHelper().getWorkspace(workspaceName, true);
        JSONObject data = new JSONObject();
        // The key is always sent in the body as well as in the path.
        data.put("key", key);
        if (name != null) {
            data.put("name", name);
        }
        if (description != null) {
            data.put("description", description);
        }
        if (isPublic != null) {
            data.put("is_private", !isPublic);
        }
        try {
            // A not-found response to the PUT is reported as NotDefinedException with the project
            // key.
            return write(workspace, RemoteProject.getRequest(workspace, key), DefaultRequestHelper.RequestType.PUT, data, "updated");
        } catch (Exceptions.RemoteResourceNotFoundException e) {
            throw new Exceptions.NotDefinedException(getNotFoundMessage(key));
        }
    }

    /**
     * Deletes a project; with continue a missing project is not an error.
     */
    public String deleteProject(String workspaceName, String key, boolean doContinue)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {

        RemoteWorkspace workspace = client.getWorkspaceHelper().getWorkspace(workspaceName, true);
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        // The request type is set before makeRequest; no response body is read for a delete.
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        try {
            requestHelper.makeRequest(RemoteProject.getRequest(workspace, key));
            return "Project " + CliUtils.quoteString(key) + " deleted.";
        } catch (Exceptions.RemoteResourceNotFoundException e) {
            if (!doContinue) {
                throw new Exceptions.NotDefinedException(getNotFoundMessage(key));
            }
            // With continue, a missing project returns the not-found message plus " Ignore."
            // instead of throwing.
            return getNotFoundMessage(key) + " Ignore.";
        }
    }

    /**
     * Sends a project and reports the project the server returns.
     */
    protected String write(RemoteWorkspace workspace, String request, DefaultRequestHelper.RequestType type, JSONObject data, String done)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(type);
        // The type and the data are set on the helper before makeRequest sends them.
        requestHelper.setPostData(data);
        requestHelper.makeRequest(request);
        // The reported key comes from the server's response, not from the input.
        RemoteProject project = new RemoteProject(workspace, requestHelper.getResponseJsonLegacy());
        project.setReplacementVariables(client.getReplaceMap());
        return "Project " + CliUtils.quoteString(project.getKey()) + " " + done + ".";
    }

    /**
     * Fills the repositories of the project.
     */
    protected void setRepositoryList(RemoteProject project) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        // Repositories are selected in the project's workspace by the query text
        // project.key="<key>", built from this project's key.
        project.setRepositoryList(client.getRepositoryHelper().getRepositoryListInternal(project.getWorkspace(), null,
                "project.key=\"" + project.getKey() + "\"", 1, Integer.MAX_VALUE, null));
    }

    protected String getNotFoundMessage(String key) {

        // The key is quoted by CliUtils.quoteString and reused by get, update and delete.
        return "Project " + CliUtils.quoteString(key) + " not found.";
    }
}
