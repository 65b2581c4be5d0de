package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.bamboo.cli.objects.RemoteJob;
import com.galdalin.bamboo.cli.objects.RemotePlan;
import com.galdalin.bamboo.cli.objects.RemoteStage;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteResourceNotFoundException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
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
 * Plans, their stages and their jobs.
 */
public class PlanHelper extends Helper {

    public PlanHelper(BambooClient client) {
        super(client);
    }

    public RemotePlan getRemotePlan(String planKey) throws ClientException, RemoteRestException {
        return getRemotePlan(planKey, true);
    }

    /**
     * A plan with its stages and jobs, or null when missing and not required.
     */
    public RemotePlan getRemotePlan(String planKey, boolean throwIfMissing) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setParameters("?expand=stages.stage.plans.plan");
        try {
            helper.setShouldPrintErrorMessages(false);
            helper.makeStandardRequest("/plan/" + CliUtils.encode(planKey));
            return new RemotePlan(helper.getResponseJson());
        } catch (RemoteResourceNotFoundException exception) {
            if (throwIfMissing) {
                throw new RemoteResourceNotFoundException("Plan " + planKey + " not found.");
            }
            return null;
        }
    }

    /**
     * A job by its full key, such as PRJ-PLAN-JOB1.
     */
    public RemoteJob getRemoteJob(String jobFullKey) throws ClientException, RemoteRestException {
        RemotePlan plan = getRemotePlan(client.get2PartName(jobFullKey));
        for (RemoteJob job : plan.getJobList()) {
            if (job.getFullKey().equalsIgnoreCase(jobFullKey)) {
                return job;
            }
        }
        throw new RemoteResourceNotFoundException("Job " + jobFullKey + " not found.");
    }

    public void verifyPlan(String planKey) throws ClientException, RemoteRestException {
        getRemotePlan(planKey);
    }

    public void verifyJob(String planKey, String job) throws ClientException, RemoteRestException {
        getRemoteJob(planKey + "-" + job);
    }

    /**
     * Plans of a project (all projects when blank), filtered on favorite, enabled state, labels
     * (comma separated, any of them) and the pattern on key or name.
     */
    public List<RemotePlan> getPlanListInternal(String project, boolean favorite, boolean excludeEnabled, boolean excludeDisabled,
            String labels, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("expand", "plans.plan.labels");
        parameters.put("max-results", "10000");
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setParameters(parameters);
        helper.makeStandardRequest(StringUtils.isBlank(project) ? "/plan" : "/project/" + CliUtils.encode(project));
        List<String> labelList = CsvUtilities.csvDataAsListWithSingleQuote(labels);
        List<RemotePlan> list = new ArrayList<>();
        for (Object object : JsonUtils.getJsonArray(JsonUtils.getString(helper.getResponseJson(), "plans", "plan"))) {
            JSONObject json = (JSONObject) object;
            RemotePlan plan = new RemotePlan(json);
            boolean labelled = labelList.isEmpty();
            for (Object label : JsonUtils.getJsonArray(JsonUtils.getString(json, "labels", "label"))) {
                labelled = labelled || labelList.contains(JsonUtils.getString((JSONObject) label, "name"));
            }
            if (list.size() < limit && labelled && (!favorite || JsonUtils.getBoolean(json, "isFavourite"))
                    && !(excludeEnabled && plan.isEnabled()) && !(excludeDisabled && !plan.isEnabled())
                    && (pattern == null || pattern.matcher(plan.getKey()).matches() || pattern.matcher(plan.getName()).matches())) {
                list.add(plan);
            }
        }
        return list;
    }

    /**
     * List the plans.
     */
    public String getPlanList(String project, boolean favorite, boolean excludeEnabled, boolean excludeDisabled, String labels,
            int outputFormat, DateFormatHelper dateFormatHelper, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        List<RemotePlan> list = getPlanListInternal(project, favorite, excludeEnabled, excludeDisabled, labels, limit, pattern);
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            builder.append(RemotePlan.getCsvHeader()).append('\n');
        }
        for (RemotePlan plan : list) {
            plan.appendCsv(builder);
            builder.append('\n');
        }
        return client.standardFinishNew(list.size() + " plans in list", list.size() > 0, builder);
    }

    /**
     * Run actions for each entry of the plan list.
     */
    public String runFromPlanList(String project, boolean favorite, boolean excludeEnabled, boolean excludeDisabled, String labels,
            int limit, Pattern pattern) throws ClientException, RemoteRestException {
        return new RunTrackingHelper(client, true).run(getPlanListInternal(project, favorite, excludeEnabled, excludeDisabled, labels,
                limit, pattern));
    }

    protected List<RemoteStage> getStageListInternal(String plan, Pattern pattern) throws ClientException, RemoteRestException {
        List<RemoteStage> list = new ArrayList<>();
        for (RemoteStage stage : getRemotePlan(plan).getStageList()) {
            if (pattern == null || pattern.matcher(stage.getName()).matches()) {
                list.add(stage);
            }
        }
        return list;
    }

    /**
     * List the stages.
     */
    public String getStageList(String plan, Pattern pattern) throws ClientException, RemoteRestException {
        List<RemoteStage> list = getStageListInternal(plan, pattern);
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            builder.append(RemoteStage.getCsvHeader()).append('\n');
        }
        for (RemoteStage stage : list) {
            stage.appendCsv(builder);
            builder.append('\n');
        }
        return client.standardFinishNew(list.size() + " stages in list", list.size() > 0, builder);
    }

    /**
     * Run actions for each entry of the stage list.
     */
    public String runFromStageList(String plan, Pattern pattern) throws ClientException, RemoteRestException {
        return new RunTrackingHelper(client, true).run(getStageListInternal(plan, pattern));
    }

    /**
     * Jobs of a plan, or of one stage, whose key or name matches.
     */
    protected List<RemoteJob> getJobListInternal(String plan, String stage, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {
        List<RemoteJob> list = new ArrayList<>();
        for (RemoteJob job : getRemotePlan(plan).getJobList()) {
            if (list.size() < limit && (StringUtils.isBlank(stage) || stage.equalsIgnoreCase(job.getStage().getName()))
                    && (pattern == null || pattern.matcher(job.getKey()).matches() || pattern.matcher(job.getName()).matches())) {
                list.add(job);
            }
        }
        return list;
    }

    /**
     * List the jobs.
     */
    public String getJobList(String plan, String stage, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        List<RemoteJob> list = getJobListInternal(plan, stage, limit, pattern);
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            builder.append(RemoteJob.getCsvHeader()).append('\n');
        }
        for (RemoteJob job : list) {
            job.appendCsv(builder);
            builder.append('\n');
        }
        return client.standardFinishNew(list.size() + " jobs in list", list.size() > 0, builder);
    }

    /**
     * Run actions for each entry of the job list.
     */
    public String runFromJobList(String plan, String stage, Pattern pattern) throws ClientException, RemoteRestException {
        return new RunTrackingHelper(client, true).run(getJobListInternal(plan, stage, Integer.MAX_VALUE, pattern));
    }

    /**
     * Get the plan.
     */
    public String getPlan(String plan) throws ClientException, RemoteRestException {
        RemotePlan remotePlan = getRemotePlan(plan);
        remotePlan.setReplacementVariables(client.getReplaceMap());
        StringBuilder builder = new StringBuilder();
        remotePlan.appendFormattedOutput(builder);
        return client.standardFinishNew("Plan " + remotePlan.getKey() + " found.", builder);
    }

    /**
     * Get the stage.
     */
    public String getStage(String plan, String stage) throws ClientException, RemoteRestException {
        for (RemoteStage remoteStage : getRemotePlan(plan).getStageList()) {
            if (stage.equalsIgnoreCase(remoteStage.getName()) || stage.equals(remoteStage.getIdString())) {
                remoteStage.setReplacementVariables(client.getReplaceMap());
                StringBuilder builder = new StringBuilder();
                remoteStage.appendFormattedOutput(builder);
                return client.standardFinishNew("Stage " + CliUtils.quoteString(remoteStage.getName()) + " found.", builder);
            }
        }
        throw new RemoteResourceNotFoundException("Stage " + CliUtils.quoteString(stage) + " not found in plan " + plan + ".");
    }

    /**
     * Get the job.
     */
    public String getJob(String plan, String job) throws ClientException, RemoteRestException {
        RemoteJob remoteJob = getRemoteJob(plan + "-" + job);
        remoteJob.setReplacementVariables(client.getReplaceMap());
        StringBuilder builder = new StringBuilder();
        remoteJob.appendFormattedOutput(builder);
        return client.standardFinishNew("Job " + remoteJob.getFullKey() + " found.", builder);
    }

    protected void request(DefaultRequestHelper.RequestType type, String request) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(type);
        helper.makeStandardRequest(request);
    }

    /**
     * Enable a plan.
     */
    public String enablePlan(String plan, boolean enable) throws ClientException, RemoteRestException {
        request(enable ? DefaultRequestHelper.RequestType.POST : DefaultRequestHelper.RequestType.DELETE, "/plan/" + CliUtils.encode(plan)
                + "/enable");
        return "Plan " + plan + (enable ? " enabled." : " disabled.");
    }

    /**
     * Mark a plan as favorite.
     */
    public String setFavoritePlan(String plan, boolean on) throws ClientException, RemoteRestException {
        request(on ? DefaultRequestHelper.RequestType.POST : DefaultRequestHelper.RequestType.DELETE, "/plan/" + CliUtils.encode(plan)
                + "/favourite");
        return "Plan " + plan + (on ? " set as favorite." : " no longer a favorite.");
    }

    /**
     * Delete a plan.
     */
    public String deletePlan(String plan, boolean doContinue) throws ClientException, RemoteRestException {
        if (getRemotePlan(plan, !doContinue) == null) {
            return "Plan " + plan + " not found. Ignore.";
        }
        request(DefaultRequestHelper.RequestType.DELETE, "/plan/" + CliUtils.encode(plan));
        return "Plan " + plan + " deleted.";
    }
}
