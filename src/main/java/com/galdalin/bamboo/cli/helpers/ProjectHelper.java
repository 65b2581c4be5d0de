/*
 * Reads, creates and deletes projects on the build server, and works on every plan of a project by
 * calling the client's plan helper to enable, disable or clone each plan. Each request uses the
 * client's shared request helper: parameters, request type or post data are set first, then
 * makeStandardRequest sends the call and the response JSON is read afterwards.
 * getProjectListInternal and getProjectInternal are the lookups the other methods build on. Lists
 * are written as CSV through the client's standardFinishNew, and createProject stores the new key
 * in the client's replacement map.
 */
package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.bamboo.cli.objects.RemotePlan;
import com.galdalin.bamboo.cli.objects.RemoteProject;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteResourceNotFoundException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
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
 * Projects and the plans in them.
 */
public class ProjectHelper extends Helper {

    public ProjectHelper(BambooClient client) {
        super(client);
    }

    /**
     * Projects whose key, name or description matches.
     */
    protected List<RemoteProject> getProjectListInternal(int limit, Pattern pattern) throws ClientException, RemoteRestException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("expand", "projects.project");
        // With a pattern, up to 10000 projects are requested, because matching and the limit are
        // applied locally after the response arrives. Without a pattern, the limit goes to the
        // server directly, capped at 10000. For example, limit 5 with no pattern requests 5
        // projects, while limit 5 with a pattern requests 10000 and keeps the first 5 that match.
        parameters.put("max-results", Integer.toString(pattern == null ? Math.min(limit, 10000) : 10000));
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setParameters(parameters);
        helper.makeStandardRequest("/project");
        List<RemoteProject> list = new ArrayList<>();
        // The expanded response nests the project array under projects and then project.
        for (Object object : JsonUtils.getJsonArray(JsonUtils.getString(helper.getResponseJson(), "projects", "project"))) {
            RemoteProject project = new RemoteProject((JSONObject) object);
            // A project is kept only while fewer than limit have been collected. With a pattern,
            // the whole key, name or description must match, since matches() is used rather than
            // find(). Entries past the limit are still iterated but are not added.
            if (list.size() < limit && (pattern == null || pattern.matcher(project.getKey()).matches()
                    || pattern.matcher(project.getName()).matches() || pattern.matcher(project.getDescription()).matches())) {
                list.add(project);
            }
        }
        return list;
    }

    /**
     * List the projects.
     */
    public String getProjectList(int limit, Pattern pattern) throws ClientException, RemoteRestException {
        List<RemoteProject> list = getProjectListInternal(limit, pattern);
        StringBuilder builder = new StringBuilder();
        // The header is written only when output is not being appended to an existing file, so
        // appended runs do not repeat it.
        if (!client.isExistingFileWithAppend()) {
            RemoteProject.appendCsvHeader(builder);
            builder.append('\n');
        }
        for (RemoteProject project : list) {
            project.appendCsv(builder);
            builder.append('\n');
        }
        // The boolean tells the finishing step whether any project was listed.
        return client.standardFinishNew(list.size() + " projects in list", list.size() > 0, builder);
    }

    /**
     * Run actions for each entry of the project list.
     */
    public String runFromProjectList(int limit, Pattern pattern) throws ClientException, RemoteRestException {
        return new RunTrackingHelper(client, true).run(getProjectListInternal(limit, pattern));
    }

    /**
     * A project by key, or null when missing and not required.
     */
    public RemoteProject getProjectInternal(String key, boolean throwIfMissing) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        try {
            // Error printing is switched off so that a missing project produces no server error
            // output. The not-found exception is either rethrown with a project-specific message
            // or turned into a null return.
            helper.setShouldPrintErrorMessages(false);
            helper.makeStandardRequest("/project/" + CliUtils.encode(key));
            return new RemoteProject(helper.getResponseJson());
        } catch (RemoteResourceNotFoundException exception) {
            if (throwIfMissing) {
                throw new RemoteResourceNotFoundException("Project " + key + " not found.");
            }
            return null;
        }
    }

    /**
     * Get the project.
     */
    public String getProject(String key) throws ClientException, RemoteRestException {
        RemoteProject project = getProjectInternal(key, true);
        project.setReplacementVariables(client.getReplaceMap());
        StringBuilder builder = new StringBuilder();
        project.appendFormattedOutput(builder);
        return client.standardFinishNew("Project " + project.getKey() + " found.", builder);
    }

    /**
     * Create a project.
     */
    public String createProject(String key, String name, String description) throws ClientException, RemoteRestException {
        JSONObject json = JsonUtils.getElementJson("key", key);
        // A blank name falls back to the project key.
        json.put("name", StringUtils.isBlank(name) ? key : name);
        json.put("description", description);
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setPostData(json);
        helper.makeStandardRequest("/project");
        // The key is stored under "project" so that later replacement variables can refer to the
        // newly created project.
        client.getReplaceMap().put("project", key);
        return "Project " + key + " created.";
    }

    /**
     * Delete a project.
     */
    public String deleteProject(String key, boolean doContinue) throws ClientException, RemoteRestException {
        // With doContinue the lookup returns null instead of throwing, so a missing project gives
        // the ignore message. Without doContinue, getProjectInternal throws not found.
        if (getProjectInternal(key, !doContinue) == null) {
            return "Project " + key + " not found. Ignore.";
        }
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        helper.makeStandardRequest("/project/" + CliUtils.encode(key));
        return "Project " + key + " deleted.";
    }

    /**
     * Enable or disable every plan of the project.
     */
    public String enableProject(String key, boolean enable) throws ClientException, RemoteRestException {
        // The existence check runs first so that an unknown key fails as project not found before
        // any plans are listed.
        getProjectInternal(key, true);
        List<RemotePlan> plans = client.getPlanHelper().getPlanListInternal(key, false, enable, !enable, "", Integer.MAX_VALUE, null);
        for (RemotePlan plan : plans) {
            client.getPlanHelper().enablePlan(plan.getKey(), enable);
        }
        // The count is the number of plans returned by the list, and each of them was passed to
        // enablePlan.
        return plans.size() + " plans " + (enable ? "enabled" : "disabled") + " in project " + key + ".";
    }

    /**
     * Clone every plan of a project to a project (created when missing) under the same plan keys.
     */
    public String cloneProject(String key, String toProject, String projectName, boolean disable) throws ClientException, RemoteRestException {
        RemoteProject project = getProjectInternal(key, true);
        // The target key is upper-cased before both the lookup and the create, so a target of
        // "abc" clones into "ABC".
        toProject = toProject.toUpperCase();
        if (getProjectInternal(toProject, false) == null) {
            // A missing target project is created using projectName, or its key when projectName
            // is blank, together with the source project's description.
            createProject(toProject, StringUtils.isBlank(projectName) ? toProject : projectName, project.getDescription());
        }
        List<RemotePlan> plans = client.getPlanHelper().getPlanListInternal(key, false, false, false, "", Integer.MAX_VALUE, null);
        for (RemotePlan plan : plans) {
            // Each new plan key replaces the source project key prefix with the target key. For
            // example, with key "PROJ" and target "NEW", plan "PROJ-BUILD" gives substring(4) =
            // "-BUILD" and the new key "NEW-BUILD".
            client.getPlanHelper().clonePlan(plan, toProject + plan.getKey().substring(key.length()), null, null, projectName, disable);
        }
        return plans.size() + " plans cloned from project " + key + " to project " + toProject + ".";
    }
}
