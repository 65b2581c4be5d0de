/*
 * Manages the environments of deployment projects: lookup, listing, tasks, adding, moving,
 * cloning, removing, triggers and deployment. Environments are read from the environments array
 * inside a deployment project that the deployment helper fetches, so most public methods resolve
 * the project first and then the environment. Changes go through two channels: REST calls for
 * deletion, versions, queueing and results, and UI actions with bamboo.successReturnMode=json for
 * creating, moving and cloning environments and for removing tasks. Task lists are scraped from
 * the environment's task configuration page, while adding, updating and moving tasks is handed to
 * the task helper.
 */
package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.bamboo.cli.BambooClient.CONFIG_TYPE;
import com.galdalin.bamboo.cli.objects.RemoteDeploymentProject;
import com.galdalin.bamboo.cli.objects.RemoteEnvironment;
import com.galdalin.bamboo.cli.objects.RemoteTask;
import com.galdalin.bamboo.cli.objects.RemoteTaskType;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteResourceNotFoundException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.JsoupUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Environments of deployment projects.
 */
public class EnvironmentHelper extends Helper {

    public EnvironmentHelper(BambooClient client) {
        super(client);
    }

    /**
     * No request is made here; the environments come from JSON the project already holds. The
     * limit and the full-name pattern match work as in the deployment project list.
     */
    protected List<RemoteEnvironment> getListInternal(RemoteDeploymentProject project, int limit, Pattern pattern) {
        List<RemoteEnvironment> list = new ArrayList<>();
        for (Object object : JsonUtils.getJsonArray(JsonUtils.getString(project.getJson(), "environments"))) {
            RemoteEnvironment environment = new RemoteEnvironment(project, (JSONObject) object);
            if (list.size() < limit && (pattern == null || pattern.matcher(environment.getName()).matches())) {
                list.add(environment);
            }
        }
        return list;
    }

    /**
     * An environment of a deployment project by id or name, or null when missing and not
     * required.
     */
    public RemoteEnvironment getRemoteEnvironment(RemoteDeploymentProject project, String environment, boolean throwIfMissing)
            throws ClientException, RemoteRestException {
        // Returns the first environment whose id equals the text exactly or whose name matches it
        // ignoring case.
        for (RemoteEnvironment remoteEnvironment : getListInternal(project, Integer.MAX_VALUE, null)) {
            if (environment.equals(remoteEnvironment.getIdString()) || environment.equalsIgnoreCase(remoteEnvironment.getName())) {
                return remoteEnvironment;
            }
        }
        if (throwIfMissing) {
            throw new RemoteResourceNotFoundException("Environment " + CliUtils.quoteString(environment) + " not found in deployment project "
                    + CliUtils.quoteString(project.getName()) + ".");
        }
        return null;
    }

    /**
     * Both the project and the environment are required, so a missing one of either throws
     * RemoteResourceNotFoundException.
     */
    public RemoteEnvironment getEnvironmentInternal(String deploymentProject, String environment) throws ClientException, RemoteRestException {
        return getRemoteEnvironment(client.getDeploymentHelper().getRemoteDeploymentProject(deploymentProject, true), environment, true);
    }

    /**
     * Get the environment.
     */
    public String getEnvironment(String deploymentProject, String environment) throws ClientException, RemoteRestException {
        RemoteEnvironment remoteEnvironment = getEnvironmentInternal(deploymentProject, environment);
        remoteEnvironment.setReplacementVariables(client.getReplaceMap());
        StringBuilder builder = new StringBuilder();
        remoteEnvironment.appendFormattedOutput(builder);
        return client.standardFinishNew("Environment " + CliUtils.quoteString(remoteEnvironment.getName()) + " found.", builder);
    }

    /**
     * List the environments.
     */
    public String getEnvironmentList(String deploymentProject, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        List<RemoteEnvironment> list = getListInternal(client.getDeploymentHelper().getRemoteDeploymentProject(deploymentProject, true),
                limit, pattern);
        StringBuilder builder = new StringBuilder();
        // Header only when not appending to an existing file.
        if (!client.isExistingFileWithAppend()) {
            builder.append(RemoteEnvironment.getCsvHeader()).append('\n');
        }
        for (RemoteEnvironment environment : list) {
            environment.appendCsv(builder);
            builder.append('\n');
        }
        return client.standardFinishNew(list.size() + " environments in list", list.size() > 0, builder);
    }

    /**
     * Run actions for each entry of the environment list.
     */
    public String runFromEnvironmentList(String deploymentProject, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        // Runs over the same filtered list that getEnvironmentList would print.
        return new RunTrackingHelper(client, true).run(getListInternal(client.getDeploymentHelper().getRemoteDeploymentProject(
                deploymentProject, true), limit, pattern));
    }

    /**
     * The tasks of an environment, read from its task page like the tasks of a job.
     */
    public List<RemoteTask> getEnvironmentTaskList(RemoteEnvironment environment, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {
        // Task types are loaded first so that each scraped task can get its key by matching its
        // title to a task type name.
        List<RemoteTaskType> taskTypeList = client.getTaskHelper().getTaskTypeListInternal(Integer.MAX_VALUE, null);
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        // The task configuration page is requested as HTML with the environment id as a query
        // parameter, then parsed with Jsoup.
        helper.setParameters("?environmentId=" + environment.getId());
        helper.makeRequest("/deploy/config/configureEnvironmentTasks.action");
        List<RemoteTask> list = new ArrayList<>();
        int position = 0;
        // Each li.item element is one task. Because the leading (?s).* is greedy, the regex keeps
        // the digits after the last taskId= in the item's HTML; for example,
        // ...editTask?taskId=42... gives 42.
        for (Element item : Jsoup.parse(helper.getResponseData()).select("li.item")) {
            Long id = CliUtils.getLong(item.toString().replaceFirst("(?s).*taskId=(\\d+).*", "$1"), -1L);
            // Only items with a positive id count, and none are added once limit is reached.
            // Position is raised before the pattern filter, so positions follow the page order
            // even when the pattern drops tasks: with tasks A, B and C and a pattern matching only
            // C, C gets position 3.
            if (id > 0 && list.size() < limit) {
                position++;
                RemoteTask task = new RemoteTask(id, JsoupUtils.getFirstElementText(item.getElementsByClass("item-title")),
                        JsoupUtils.getFirstElementText(item.getElementsByClass("item-description")), null, environment);
                // An unknown title gives no type, so the task key stays null.
                RemoteTaskType type = RemoteTaskType.findByName(task.getName(), taskTypeList);
                task.setTaskKey(type == null ? null : type.getKey());
                // The "final" class marks a final task. A task counts as disabled when its HTML
                // contains the text ">Disabled<".
                task.setFinal(item.hasClass("final"));
                task.setPosition(position);
                task.setEnabled(!item.toString().contains(">Disabled<"));
                // The pattern must fully match either the name or the description.
                if (pattern == null || pattern.matcher(task.getName()).matches() || pattern.matcher(task.getDescription()).matches()) {
                    list.add(task);
                }
            }
        }
        return list;
    }

    /**
     * An environment task by id, name or key, or null when missing and not required.
     */
    public RemoteTask getEnvironmentTask(RemoteEnvironment environment, String task, boolean throwIfMissing)
            throws ClientException, RemoteRestException {
        // Searches the whole unlimited task list by id, name or key.
        RemoteTask remoteTask = RemoteTask.findTask(task, getEnvironmentTaskList(environment, Integer.MAX_VALUE, null));
        if (remoteTask == null && throwIfMissing) {
            throw new RemoteResourceNotFoundException("Task " + CliUtils.quoteString(task) + " not found in environment "
                    + CliUtils.quoteString(environment.getName()) + ".");
        }
        return remoteTask;
    }

    /**
     * List the environment tasks.
     */
    public String getEnvironmentTaskList(String deploymentProject, String environment, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {
        List<RemoteTask> list = getEnvironmentTaskList(getEnvironmentInternal(deploymentProject, environment), limit, pattern);
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            RemoteTask.appendCsvHeader(builder);
            builder.append('\n');
        }
        for (RemoteTask task : list) {
            task.appendCsv(builder);
            builder.append('\n');
        }
        return client.standardFinishNew(list.size() + " tasks in list", list.size() > 0, builder);
    }

    /**
     * Add a task (type from taskKey) to an environment, or update the one given by task or id;
     * final moves it to the final tasks.
     */
    public String addOrUpdateEnvironmentTask(String deploymentProject, String environment, String description, Boolean enable,
            boolean isFinal, boolean add) throws ClientException, RemoteRestException {
        RemoteEnvironment remoteEnvironment = getEnvironmentInternal(deploymentProject, environment);
        RemoteTask original = null;
        Long id = 0L;
        // The task key is required when adding and optional when updating.
        String taskKey = add ? client.getRequiredString("taskKey") : client.getString("taskKey");
        if (!add) {
            // On update, an id option wins. Without one, the task option must name an existing
            // task, and that task's id and key are used in place of any taskKey option. When an id
            // is given, original stays null and the key is the option value, which may be null.
            id = client.getLongOrNull("id");
            if (id == null) {
                original = getEnvironmentTask(remoteEnvironment, client.getString("task"), true);
                id = original.getId();
                taskKey = original.getTaskKey();
            }
        }
        // The task helper performs the add or update for the deploy config type and returns the
        // resulting task, whose name and id go into the message.
        RemoteTask task = client.getTaskHelper().completeTaskOperation(CONFIG_TYPE.DEPLOY, null, remoteEnvironment, add, original, id,
                taskKey, enable, description, null, null);
        // The move to the final tasks happens only after the add or update has produced the task.
        if (isFinal) {
            client.getTaskHelper().moveTask(null, null, remoteEnvironment, task, null, null, true);
        }
        return "Task " + CliUtils.quoteString(task.getName()) + " with id " + task.getIdString() + (add ? " added to" : " updated in")
                + " environment " + CliUtils.quoteString(remoteEnvironment.getName()) + ".";
    }

    /**
     * Remove an environment task given by id, or by name or key.
     */
    public String removeEnvironmentTask(String deploymentProject, String environment, Long id, String task)
            throws ClientException, RemoteRestException {
        RemoteEnvironment remoteEnvironment = getEnvironmentInternal(deploymentProject, environment);
        // A given id is sent as is; otherwise the task is looked up by name or key and must exist.
        Long taskId = id != null ? id : getEnvironmentTask(remoteEnvironment, task, true).getId();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("environmentId", remoteEnvironment.getIdString());
        parameters.put("taskId", Long.toString(taskId));
        // The UI action is confirmed up front and asked for a JSON reply; any error text found in
        // the reply becomes a ClientException.
        parameters.put("confirm", "true");
        parameters.put("bamboo.successReturnMode", "json");
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setParameters(parameters);
        helper.makeRequest("/deploy/config/deleteEnvironmentTask.action");
        String error = checkForError(helper.getResponseData());
        if (StringUtils.isNotBlank(error)) {
            throw new ClientException(error);
        }
        return "Task " + taskId + " removed from environment " + CliUtils.quoteString(remoteEnvironment.getName()) + ".";
    }

    /**
     * Deploy a version to an environment. The version is made from a build result (the latest
     * build of the deployment project's plan when blank); an existing version of that name is
     * deployed again only with replace. With wait, wait until the deployment ends and check it.
     */
    public String deployEnvironment(String deploymentProject, String environment, String version, String build, boolean replace, boolean wait,
            int timeout) throws ClientException, RemoteRestException {
        RemoteEnvironment remoteEnvironment = getEnvironmentInternal(deploymentProject, environment);
        RemoteDeploymentProject project = remoteEnvironment.getDeploymentProject();
        Long versionId = null;
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.makeStandardRequest("/deploy/project/" + project.getId() + "/versions");
        // Scans every version and keeps the id of the last one whose name equals version exactly,
        // with case counting; the result is null when none matches.
        for (Object object : JsonUtils.getJsonArray(JsonUtils.getString(helper.getResponseJson(), "versions"))) {
            versionId = version.equals(JsonUtils.getString((JSONObject) object, "name")) ? (Long) JsonUtils.getLong((JSONObject) object, "id") : versionId;
        }
        // Without replace an existing version fails. With replace, the existing version is queued
        // again and no new version is created.
        if (versionId != null && !replace) {
            throw new ClientException("Version " + CliUtils.quoteString(version) + " already exists. Use replace to deploy it again.");
        }
        if (versionId == null) {
            // A blank build uses the key of the latest result of the project's plan. Otherwise the
            // build is upper-cased before the lookup, so proj-plan-12 becomes PROJ-PLAN-12.
            String resultKey = StringUtils.isBlank(build) ? JsonUtils.getString(client.getBuildHelper().getBuildResult(project.getPlanKey(),
                    "latest"), "key") : client.getBuildResultName(build.toUpperCase());
            JSONObject json = JsonUtils.getElementJson("planResultKey", resultKey);
            json.put("name", version);
            // A helper is taken again for each request, and each one gets its own request type and
            // data.
            helper = client.getRequestHelper();
            helper.setRequestType(DefaultRequestHelper.RequestType.POST);
            helper.setPostData(json);
            helper.makeStandardRequest("/deploy/project/" + project.getId() + "/version");
            versionId = JsonUtils.getLong(helper.getResponseJson(), "id");
        }
        helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        // The deployment is queued with the environment id and the version id as query parameters.
        // The reply carries the deploymentResultId, which is put into the replace map below.
        helper.setParameters("?environmentId=" + remoteEnvironment.getId() + "&versionId=" + versionId);
        helper.makeStandardRequest("/queue/deployment");
        String resultId = JsonUtils.getString(helper.getResponseJson(), "deploymentResultId");
        client.getReplaceMap().put("deploymentResultId", resultId);
        String message = "Version " + CliUtils.quoteString(version) + " deployment " + resultId + " to environment "
                + CliUtils.quoteString(remoteEnvironment.getName()) + " queued.";
        if (!wait) {
            return message;
        }
        // The timeout is in seconds, and a negative value waits without limit. For example, 60
        // sets the end to now + 60000 ms. With 0 the loop stops after the first poll.
        long end = timeout < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout * 1000L;
        JSONObject result = getDeploymentResult(resultId);
        // Polls every 2 seconds until lifeCycleState is FINISHED or the deadline passes. A
        // deployment still running at the deadline is judged by its state at that moment.
        while (!"FINISHED".equalsIgnoreCase(JsonUtils.getString(result, "lifeCycleState")) && System.currentTimeMillis() < end) {
            CliUtils.sleep(2000);
            result = getDeploymentResult(resultId);
        }
        // Any deploymentState other than SUCCESS, ignoring case, throws with the state in the
        // message.
        if (!"SUCCESS".equalsIgnoreCase(JsonUtils.getString(result, "deploymentState"))) {
            throw new ClientException(message + " Deployment was not successful. State: " + JsonUtils.getString(result, "deploymentState") + ".");
        }
        return message + " Deployment was successful.";
    }

    /**
     * A deployment result: {deploymentState, lifeCycleState}.
     */
    protected JSONObject getDeploymentResult(String resultId) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.makeStandardRequest("/deploy/result/" + resultId);
        return helper.getResponseJson();
    }

    /**
     * Parameters of a deployment UI action on a deployment project.
     */
    protected Map<String, String> projectParameters(RemoteDeploymentProject project) {
        // Base fields of every deployment UI action here; callers add the environment or the name
        // fields.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("deploymentProjectId", project.getIdString());
        parameters.put("bamboo.successReturnMode", "json");
        return parameters;
    }

    /**
     * Add an environment at the end of a deployment project.
     */
    public String addEnvironment(String deploymentProject, String environment, String description) throws ClientException, RemoteRestException {
        RemoteDeploymentProject project = client.getDeploymentHelper().getRemoteDeploymentProject(deploymentProject, true);
        // The duplicate check matches by id or by name ignoring case, so "QA" blocks adding "qa".
        if (getRemoteEnvironment(project, environment, false) != null) {
            throw new ClientException("Environment " + CliUtils.quoteString(environment) + " already exists.");
        }
        Map<String, String> parameters = projectParameters(project);
        parameters.put("name", environment);
        parameters.put("description", description);
        submit("/deploy/config/createEnvironment.action", parameters);
        return "Environment " + CliUtils.quoteString(environment) + " added to deployment project " + CliUtils.quoteString(project.getName()) + ".";
    }

    /**
     * Move an environment after or before another; with neither, to the top.
     */
    public String moveEnvironment(String deploymentProject, String environment, String after, String before)
            throws ClientException, RemoteRestException {
        RemoteDeploymentProject project = client.getDeploymentHelper().getRemoteDeploymentProject(deploymentProject, true);
        RemoteEnvironment remoteEnvironment = getRemoteEnvironment(project, environment, true);
        Map<String, String> parameters = projectParameters(project);
        parameters.put("environmentId", remoteEnvironment.getIdString());
        // When both after and before are given, after wins. With neither, only environmentId is
        // sent, which the method comment describes as moving the environment to the top.
        if (StringUtils.isNotBlank(after)) {
            parameters.put("afterId", getRemoteEnvironment(project, after, true).getIdString());
        } else if (StringUtils.isNotBlank(before)) {
            parameters.put("beforeId", getRemoteEnvironment(project, before, true).getIdString());
        }
        submit("/deploy/config/moveEnvironment.action", parameters);
        return "Environment " + CliUtils.quoteString(remoteEnvironment.getName()) + " moved.";
    }

    /**
     * Clone an environment of a deployment project under a new name.
     */
    public String cloneEnvironment(String deploymentProject, String environment, String name, String description)
            throws ClientException, RemoteRestException {
        RemoteDeploymentProject project = client.getDeploymentHelper().getRemoteDeploymentProject(deploymentProject, true);
        RemoteEnvironment remoteEnvironment = getRemoteEnvironment(project, environment, true);
        Map<String, String> parameters = projectParameters(project);
        parameters.put("environmentId", remoteEnvironment.getIdString());
        parameters.put("name", name);
        // A blank description copies the description of the environment being cloned.
        parameters.put("description", StringUtils.isBlank(description) ? remoteEnvironment.getDescription() : description);
        submit("/deploy/config/cloneEnvironment.action", parameters);
        return "Environment " + CliUtils.quoteString(remoteEnvironment.getName()) + " cloned to " + CliUtils.quoteString(name) + ".";
    }

    /**
     * Remove an environment; a missing one is ignored with continue.
     */
    public String removeEnvironment(String deploymentProject, String environment, boolean doContinue) throws ClientException, RemoteRestException {
        RemoteDeploymentProject project = client.getDeploymentHelper().getRemoteDeploymentProject(deploymentProject, true);
        // With continue, a missing environment returns null and gives the Ignore message instead
        // of an exception.
        RemoteEnvironment remoteEnvironment = getRemoteEnvironment(project, environment, !doContinue);
        if (remoteEnvironment == null) {
            return "Environment " + CliUtils.quoteString(environment) + " not found. Ignore.";
        }
        // Removal is a REST DELETE on the environment id, not a UI action.
        rest(DefaultRequestHelper.RequestType.DELETE, "/deploy/environment/" + remoteEnvironment.getIdString(), null);
        return "Environment " + CliUtils.quoteString(remoteEnvironment.getName()) + " removed.";
    }

    /**
     * Add a trigger to an environment.
     */
    public String addEnvironmentTrigger(String deploymentProject, String environment, String description, String type, String schedule,
            String repository, String branch, String ipRestriction, boolean disable) throws ClientException, RemoteRestException {
        // Passes no plan and the resolved environment to the trigger helper, so the project and
        // the environment must both exist before the trigger is added.
        return client.getTriggerHelper().add(null, getEnvironmentInternal(deploymentProject, environment), description, type, schedule, "",
                repository, branch, ipRestriction, disable);
    }
}
