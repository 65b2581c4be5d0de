/*
 * Finds, lists, creates and deletes deployment projects through REST. Every lookup fetches the
 * full project list from /deploy/project/all and filters it in memory. Listing, the name-or-id
 * lookup, the duplicate check on create and the lookup before delete each cost one full list
 * request. A found or created project is given the client's replace map.
 */
package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.bamboo.cli.objects.RemoteDeploymentProject;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteResourceNotFoundException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Deployment projects.
 */
public class DeploymentHelper extends Helper {

    public DeploymentHelper(BambooClient client) {
        super(client);
    }

    /**
     * Keeps projects in server order, at most limit of them, whose name fully matches the pattern
     * (matches, not find); a null pattern keeps all. Projects past the limit are still read but
     * dropped. For example, limit 2 with three matching projects returns the first two.
     */
    protected List<RemoteDeploymentProject> getListInternal(int limit, Pattern pattern) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.makeStandardRequest("/deploy/project/all");
        List<RemoteDeploymentProject> list = new ArrayList<>();
        for (Object object : helper.getResponseJsonArray()) {
            RemoteDeploymentProject project = new RemoteDeploymentProject((JSONObject) object);
            if (list.size() < limit && (pattern == null || pattern.matcher(project.getName()).matches())) {
                list.add(project);
            }
        }
        return list;
    }

    /**
     * List the deployment projects.
     */
    public String getDeploymentProjectList(int limit, Pattern pattern) throws ClientException, RemoteRestException {
        List<RemoteDeploymentProject> list = getListInternal(limit, pattern);
        StringBuilder builder = new StringBuilder();
        // The header is skipped when appending to an existing file, as in the other list methods.
        if (!client.isExistingFileWithAppend()) {
            builder.append(RemoteDeploymentProject.getCsvHeader()).append('\n');
        }
        for (RemoteDeploymentProject project : list) {
            project.appendCsv(builder);
            builder.append('\n');
        }
        return client.standardFinishNew(list.size() + " deployment projects in list", list.size() > 0, builder);
    }

    /**
     * Run actions for each entry of the deployment project list.
     */
    public String runFromDeploymentProjectList(int limit, Pattern pattern) throws ClientException, RemoteRestException {
        return new RunTrackingHelper(client, true).run(getListInternal(limit, pattern));
    }

    /**
     * A deployment project by id or name, or null when missing and not required.
     */
    public RemoteDeploymentProject getRemoteDeploymentProject(String nameOrId, boolean throwIfMissing)
            throws ClientException, RemoteRestException {
        // The id is compared exactly and the name ignoring case. The first project in list order
        // that matches either one is returned, so a name equal to another project's id text is
        // resolved by list order.
        for (RemoteDeploymentProject project : getListInternal(Integer.MAX_VALUE, null)) {
            if (nameOrId.equals(project.getIdString()) || nameOrId.equalsIgnoreCase(project.getName())) {
                return project;
            }
        }
        if (throwIfMissing) {
            throw new RemoteResourceNotFoundException("Deployment project " + CliUtils.quoteString(nameOrId) + " not found.");
        }
        return null;
    }

    /**
     * Get the deployment project.
     */
    public String getDeploymentProject(String deploymentProject) throws ClientException, RemoteRestException {
        RemoteDeploymentProject project = getRemoteDeploymentProject(deploymentProject, true);
        project.setReplacementVariables(client.getReplaceMap());
        StringBuilder builder = new StringBuilder();
        project.appendFormattedOutput(builder);
        PrettyUtils.appendLine(builder, "Plan", project.getPlanKey());
        // The environment count is the size of the environments array in the project's own JSON;
        // for example, a project with dev and prod environments prints 2.
        PrettyUtils.appendLine(builder, "Environments", Integer.toString(JsonUtils.getJsonArray(JsonUtils.getString(project.getJson(), "environments")).size()));
        return client.standardFinishNew("Deployment project " + CliUtils.quoteString(project.getName()) + " found.", builder);
    }

    /**
     * Create a deployment project.
     */
    public String createDeploymentProject(String plan, String name, String description, String branch, boolean doContinue)
            throws ClientException, RemoteRestException {
        // The duplicate check uses the same id-or-name lookup, so an existing "App" also blocks
        // creating "app".
        if (getRemoteDeploymentProject(name, false) != null) {
            if (doContinue) {
                return "Deployment project " + CliUtils.quoteString(name) + " already exists. Ignore.";
            }
            throw new ClientException("Deployment project " + CliUtils.quoteString(name) + " already exists.");
        }
        JSONObject json = JsonUtils.getElementJson("name", name);
        json.put("description", description);
        // A non-blank branch key replaces the plan key in the body. For example, plan PROJ-PLAN
        // with branch PROJ-PLAN0 sends key PROJ-PLAN0.
        json.put("planKey", JsonUtils.getElementJson("key", StringUtils.isBlank(branch) ? plan : branch));
        DefaultRequestHelper helper = client.getRequestHelper();
        // Creation is a PUT with the JSON body. The response is the new project, whose id goes
        // into the message.
        helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        helper.setPostData(json);
        helper.makeStandardRequest("/deploy/project");
        RemoteDeploymentProject project = new RemoteDeploymentProject(helper.getResponseJson());
        project.setReplacementVariables(client.getReplaceMap());
        return "Deployment project " + CliUtils.quoteString(name) + " created with id " + project.getId() + ".";
    }

    /**
     * Delete a deployment project.
     */
    public String deleteDeploymentProject(String deploymentProject, boolean doContinue) throws ClientException, RemoteRestException {
        // With continue, a missing project comes back as null instead of throwing, which leads to
        // the Ignore message.
        RemoteDeploymentProject project = getRemoteDeploymentProject(deploymentProject, !doContinue);
        if (project == null) {
            return "Deployment project " + CliUtils.quoteString(deploymentProject) + " not found. Ignore.";
        }
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        // Deletion addresses the project by its numeric id taken from the lookup, not by the name
        // given.
        helper.makeStandardRequest("/deploy/project/" + project.getId());
        return "Deployment project " + CliUtils.quoteString(project.getName()) + " deleted.";
    }
}
