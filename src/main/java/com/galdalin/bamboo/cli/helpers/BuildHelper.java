package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.bamboo.cli.objects.RemoteBuild;
import com.galdalin.bamboo.cli.objects.RemotePlan;
import com.galdalin.bamboo.cli.objects.RemoteQueuedEntry;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteResourceNotFoundException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.google.re2j.Pattern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Build results and the build queue.
 */
public class BuildHelper extends Helper {

    protected static final long POLL_MILLIS = 2000;

    public BuildHelper(BambooClient client) {
        super(client);
    }

    /**
     * The result of a plan or job build: its number, or latest.
     */
    public JSONObject getBuildResult(String planOrJobKey, String number) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.makeStandardRequest("/result/" + CliUtils.encode(planOrJobKey + "-" + number));
        return helper.getResponseJson();
    }

    /**
     * Get the number of the latest build of a plan.
     */
    public int getLatestBuildNumber(RemotePlan plan) throws ClientException, RemoteRestException {
        return JsonUtils.getInteger(getBuildResult(plan.getKey(), "latest"), "buildNumber");
    }

    /**
     * A build by result key (PRJ-PLAN-12), or the latest build of a plan.
     */
    public String getBuild(String build) throws ClientException, RemoteRestException {
        String key = client.getBuildName(build);
        RemoteBuild remoteBuild = new RemoteBuild(client.getPlanHelper().getRemotePlan(key), getBuildResult(key,
                client.getBuildNumberNew(build)), true);
        remoteBuild.setReplacementVariables(client.getReplaceMap());
        StringBuilder builder = new StringBuilder();
        remoteBuild.appendFormattedOutput(builder);
        return client.standardFinishNew("Build " + remoteBuild.getBuildKey() + " found.", builder);
    }

    /**
     * The latest builds of a plan, newest first, with these labels or issues when given.
     */
    protected List<RemoteBuild> getBuildListInternal(String plan, String labels, String issues, int limit)
            throws ClientException, RemoteRestException {
        RemotePlan remotePlan = client.getPlanHelper().getRemotePlan(plan);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("expand", "results.result");
        parameters.put("max-results", Integer.toString(limit));
        if (StringUtils.isNotBlank(labels)) {
            parameters.put("label", labels);
        }
        if (StringUtils.isNotBlank(issues)) {
            parameters.put("issueKey", issues);
        }
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setParameters(parameters);
        helper.makeStandardRequest("/result/" + CliUtils.encode(plan));
        List<RemoteBuild> list = new ArrayList<>();
        for (Object object : JsonUtils.getJsonArray(JsonUtils.getString(helper.getResponseJson(), "results", "result"))) {
            if (list.size() < limit) {
                list.add(new RemoteBuild(remotePlan, (JSONObject) object, false));
            }
        }
        return list;
    }

    /**
     * List the builds.
     */
    public String getBuildList(String plan, String labels, String issues, int limit, int outputFormat, DateFormatHelper dateFormatHelper)
            throws ClientException, RemoteRestException {
        List<RemoteBuild> list = getBuildListInternal(plan, labels, issues, limit);
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            builder.append(RemoteBuild.getCsvHeader()).append('\n');
        }
        for (RemoteBuild build : list) {
            build.appendCsv(builder);
            builder.append('\n');
        }
        return client.standardFinishNew(list.size() + " builds in list", list.size() > 0, builder);
    }

    /**
     * Run actions for each entry of the build list.
     */
    public String runFromBuildList(String plan, String labels, String issues, int limit) throws ClientException, RemoteRestException {
        return new RunTrackingHelper(client, true).run(getBuildListInternal(plan, labels, issues, limit));
    }

    /**
     * Queue a build of a plan (or continue build number), optionally of a branch, up to a stage,
     * at a revision; with wait, wait until it ends and check it.
     */
    public String queueBuild(String plan, Integer number, String branch, boolean wait, int timeout, String stage, String revision,
            boolean doContinue, DateFormatHelper dateFormatHelper) throws ClientException, RemoteRestException {
        String key = StringUtils.isBlank(branch) ? plan : plan + "/branch/" + CliUtils.encode(branch);
        Map<String, String> parameters = new HashMap<>();
        if (StringUtils.isNotBlank(stage)) {
            parameters.put("stage", stage);
        }
        parameters.put("executeAllStages", Boolean.toString(StringUtils.isBlank(stage)));
        if (StringUtils.isNotBlank(revision)) {
            parameters.put("customRevision", revision);
        }
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(number == null ? DefaultRequestHelper.RequestType.POST : DefaultRequestHelper.RequestType.PUT);
        helper.setParameters(parameters);
        try {
            helper.makeStandardRequest("/queue/" + (number == null ? key : plan + "-" + number));
        } catch (RemoteRestException exception) {
            if (!doContinue) {
                throw exception;
            }
            return "Build of " + plan + " not queued: " + exception.getMessage() + " Ignore.";
        }
        JSONObject json = helper.getResponseJson();
        String resultKey = JsonUtils.getString(json, "buildResultKey");
        client.getReplaceMap().put("build", resultKey);
        client.getReplaceMap().put("buildNumber", JsonUtils.getString(json, "buildNumber"));
        String message = "Build " + resultKey + " queued.";
        return wait ? message + " " + verifyBuild(resultKey, true, timeout) : message;
    }

    /**
     * Check that a build was successful; with wait, first wait until it ends or the timeout
     * (seconds, negative for none) passes.
     */
    public String verifyBuild(String build, boolean wait, int timeout) throws ClientException, RemoteRestException {
        JSONObject json = waitForEnd(build, wait, timeout);
        String state = JsonUtils.getString(json, "buildState");
        String resultKey = JsonUtils.getString(json, "key");
        if (!"Successful".equalsIgnoreCase(state)) {
            throw new ClientException("Build " + resultKey + " was not successful. State: " + state + ", life cycle state: "
                    + JsonUtils.getString(json, "lifeCycleState") + ".");
        }
        return "Build " + resultKey + " was successful.";
    }

    /**
     * The queued builds, of a project or plan when given, whose plan key matches.
     */
    public String getBuildQueueList(String project, String plan, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setParameters("?expand=queuedBuilds");
        helper.makeStandardRequest("/queue");
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            builder.append(RemoteQueuedEntry.getCsvHeader()).append('\n');
        }
        int count = 0;
        for (Object object : JsonUtils.getJsonArray(JsonUtils.getString(helper.getResponseJson(), "queuedBuilds", "queuedBuild"))) {
            RemoteQueuedEntry entry = new RemoteQueuedEntry((JSONObject) object);
            if (count < limit && (StringUtils.isBlank(project) || project.equalsIgnoreCase(entry.getProjectKey()))
                    && (StringUtils.isBlank(plan) || plan.equalsIgnoreCase(entry.getPlanKey()))
                    && (pattern == null || pattern.matcher(entry.getPlanKey()).matches())) {
                entry.appendCsv(builder);
                builder.setCharAt(builder.length() - 1, '\n'); // the entry ends with a comma
                count++;
            }
        }
        return client.standardFinishNew(count + " queued builds in list", count > 0, builder);
    }

    /**
     * Stop the running build of a plan (its latest build); with wait, wait until it ends.
     */
    public String stopBuild(String plan, boolean wait, int timeout, boolean doContinue) throws ClientException, RemoteRestException {
        String resultKey = JsonUtils.getString(getBuildResult(plan, "latest"), "key");
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        try {
            helper.makeStandardRequest("/queue/" + CliUtils.encode(resultKey));
        } catch (RemoteRestException exception) {
            if (!doContinue) {
                throw exception;
            }
            return "Build " + resultKey + " not stopped: " + exception.getMessage() + " Ignore.";
        }
        waitForEnd(resultKey, wait, timeout);
        return "Build " + resultKey + " stopped.";
    }

    /**
     * Restart the failed or stopped stages of the latest build of a plan, or from a stage.
     */
    public String restartBuild(String plan, boolean doContinue, boolean wait, int timeout, String stage)
            throws ClientException, RemoteRestException {
        String resultKey = JsonUtils.getString(getBuildResult(plan, "latest"), "key");
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        if (StringUtils.isNotBlank(stage)) {
            helper.setParameters("?stage=" + CliUtils.encode(stage));
        }
        try {
            helper.makeStandardRequest("/queue/" + CliUtils.encode(resultKey));
        } catch (RemoteRestException exception) {
            if (!doContinue) {
                throw exception;
            }
            return "Build " + resultKey + " not restarted: " + exception.getMessage() + " Ignore.";
        }
        String message = "Build " + resultKey + " restarted.";
        return wait ? message + " " + verifyBuild(resultKey, true, timeout) : message;
    }

    /**
     * Wait until a build ends or the timeout (seconds, negative for none) passes.
     */
    protected JSONObject waitForEnd(String resultKey, boolean wait, int timeout) throws ClientException, RemoteRestException {
        String key = client.getBuildName(resultKey);
        String number = client.getBuildNumberNew(resultKey);
        long end = timeout < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout * 1000L;
        JSONObject json = getBuildResult(key, number);
        while (wait && !"Finished".equalsIgnoreCase(JsonUtils.getString(json, "lifeCycleState")) && System.currentTimeMillis() < end) {
            CliUtils.sleep(POLL_MILLIS);
            json = getBuildResult(key, number);
        }
        return json;
    }

    /**
     * The plans of a comma separated list, else of a project filtered like a plan list.
     */
    protected List<RemotePlan> getPlans(List<String> planKeys, String project, boolean favorite, boolean excludeEnabled,
            boolean excludeDisabled, String labels, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        if (planKeys.isEmpty()) {
            return client.getPlanHelper().getPlanListInternal(project, favorite, excludeEnabled, excludeDisabled, labels, limit, pattern);
        }
        List<RemotePlan> list = new ArrayList<>();
        for (String key : planKeys) {
            list.add(client.getPlanHelper().getRemotePlan(key.trim().toUpperCase()));
        }
        return list;
    }

    /**
     * The latest build of each plan.
     */
    public String getBuildReportList(List<String> planKeys, String project, boolean favorite, boolean excludeEnabled, boolean excludeDisabled,
            String labels, int outputFormat, DateFormatHelper dateFormatHelper, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {
        List<RemotePlan> plans = getPlans(planKeys, project, favorite, excludeEnabled, excludeDisabled, labels, limit, pattern);
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            builder.append("\"Plan\",\"Plan Name\",").append(RemoteBuild.getCsvHeader()).append('\n');
        }
        for (RemotePlan plan : plans) {
            CliUtils.appendDoubleQuoteStringWithComma(builder, plan.getKey());
            CliUtils.appendDoubleQuoteStringWithComma(builder, plan.getName());
            JSONObject latest = new JSONObject();
            try {
                latest = getBuildResult(plan.getKey(), "latest");
            } catch (RemoteResourceNotFoundException exception) {
                // A plan without builds has no latest result: its columns stay blank.
            }
            new RemoteBuild(plan, latest, false).appendCsv(builder);
            builder.append('\n');
        }
        return client.standardFinishNew(plans.size() + " builds in report", plans.size() > 0, builder);
    }

    /**
     * Queue a build of each plan of a list or project; with a timeout, wait for each one. With
     * simulate, only show the plans.
     */
    public String queueBuildFromList(String project, String list, String labels, int timeout, int limit, Pattern pattern, boolean doContinue,
            boolean simulate, DateFormatHelper dateFormatHelper) throws ClientException, RemoteRestException {
        List<RemotePlan> plans = getPlans(client.csvStandardSplit(list), project, false, false, true, labels, limit, pattern);
        for (RemotePlan plan : plans) {
            client.getOut().println(simulate ? "Simulate queue build of " + plan.getKey() + "."
                    : queueBuild(plan.getKey(), null, "", timeout > 0, timeout, "", "", doContinue, dateFormatHelper));
        }
        return plans.size() + " builds " + (simulate ? "would be queued." : "queued.");
    }

    /**
     * The log of a job build (job blank for the first job), lines matching the pattern, at most
     * limit lines.
     */
    public String getBuildLog(String build, String job, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        String key = client.getBuildName(build);
        String number = JsonUtils.getString(getBuildResult(key, client.getBuildNumberNew(build)), "buildNumber");
        RemotePlan plan = client.getPlanHelper().getRemotePlan(key);
        String jobKey = StringUtils.isBlank(job) ? plan.getJobList().get(0).getFullKey() : key + "-" + job.toUpperCase();
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setAcceptContentTypeString("*/*");
        helper.makeRequestNoService("/download/" + jobKey + "/build_logs/" + jobKey + "-" + number + ".log");
        StringBuilder builder = new StringBuilder();
        int count = 0;
        for (String line : helper.getResponseData().split("\\R")) {
            if (count < limit && (pattern == null || pattern.matcher(line).find())) {
                builder.append(line).append('\n');
                count++;
            }
        }
        return client.standardFinishNew(count + " log lines of " + jobKey + "-" + number, builder);
    }

    /**
     * Build results named by a key: the one build of a result key (PRJ-PLAN-12), or every
     * build of a plan.
     */
    protected List<String> getResultKeys(String build) throws ClientException, RemoteRestException {
        List<String> keys = new ArrayList<>();
        if (build.equals(client.getBuildName(build))) {
            for (RemoteBuild remoteBuild : getBuildListInternal(build, "", "", Integer.MAX_VALUE)) {
                keys.add(remoteBuild.getBuildKey());
            }
        } else {
            keys.add(JsonUtils.getString(getBuildResult(client.getBuildName(build), client.getBuildNumberNew(build)), "key"));
        }
        return keys;
    }

    /**
     * Delete a build result, or the whole build history of a plan; with continue a failure is
     * reported and the rest go on.
     */
    public String removeBuildHistory(String build, boolean doContinue) throws ClientException, RemoteRestException {
        return removeFromResults(build, null, doContinue, "/build/admin/deletePlanResults.action", "build results removed");
    }

    /**
     * Delete the artifacts of a build result (of one job when given), or of every build of a plan.
     */
    public String removeBuildArtifacts(String build, String job, boolean doContinue) throws ClientException, RemoteRestException {
        return removeFromResults(build, job, doContinue, "/build/admin/deleteBuildResultArtifacts.action", "build results had artifacts removed");
    }

    /**
     * Post a UI action for each build result named by the key.
     */
    protected String removeFromResults(String build, String job, boolean doContinue, String action, String done)
            throws ClientException, RemoteRestException {
        int count = 0;
        for (String key : getResultKeys(build)) {
            Map<String, String> parameters = new HashMap<>();
            String planKey = client.getBuildName(key);
            parameters.put("buildKey", StringUtils.isBlank(job) ? planKey : planKey + "-" + job.toUpperCase());
            parameters.put("buildNumber", client.getBuildNumberNew(key));
            try {
                submit(action, parameters);
                count++;
            } catch (ClientException | RemoteRestException exception) {
                if (!doContinue) {
                    throw exception;
                }
                client.getOut().println("Build " + key + ": " + exception.getMessage());
            }
        }
        return count + " " + done + " for " + build + ".";
    }
}
