/*
 * Reads plans through the REST plan resource, expanded with their stages and jobs, and changes
 * plans, stages and jobs mostly by posting forms to UI actions through submit, with the parameters
 * from planParameters. Most changes first call getRemotePlan or getRemoteJob to check that the
 * target exists and to take default values from its current state, so each command makes at least
 * one read before its write. Plan keys have two parts and job keys three, and the project or plan
 * part is split off at the first '-'. The list commands and the run-from-list commands share the
 * same internal filter methods, and the list commands write CSV with a header unless the output is
 * appended to an existing file.
 */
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

    /**
     * This lookup is strict: a missing plan throws instead of returning null.
     */
    public RemotePlan getRemotePlan(String planKey) throws ClientException, RemoteRestException {
        return getRemotePlan(planKey, true);
    }

    /**
     * A plan with its stages and jobs, or null when missing and not required.
     */
    public RemotePlan getRemotePlan(String planKey, boolean throwIfMissing) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        // The expand parameter makes the reply include each stage with its jobs, which RemotePlan
        // needs for getStageList and getJobList.
        helper.setParameters("?expand=stages.stage.plans.plan");
        try {
            // Error printing is switched off before the request so that a not-found reply is left
            // to the catch below.
            helper.setShouldPrintErrorMessages(false);
            helper.makeStandardRequest("/plan/" + CliUtils.encode(planKey));
            return new RemotePlan(helper.getResponseJson());
        } catch (RemoteResourceNotFoundException exception) {
            // A not-found reply is rethrown with a message naming the plan. Any other REST error
            // passes through unchanged.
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
        // The plan named by client.get2PartName(jobFullKey) must exist. Its jobs are then searched
        // by full key, ignoring case, and the first match wins.
        RemotePlan plan = getRemotePlan(client.get2PartName(jobFullKey));
        for (RemoteJob job : plan.getJobList()) {
            if (job.getFullKey().equalsIgnoreCase(jobFullKey)) {
                return job;
            }
        }
        // This is thrown as a not-found exception so that removeJob can catch it and honour
        // continue.
        throw new RemoteResourceNotFoundException("Job " + jobFullKey + " not found.");
    }

    public void verifyPlan(String planKey) throws ClientException, RemoteRestException {
        // Used only for its exception on a missing plan; the plan that is read is discarded.
        getRemotePlan(planKey);
    }

    public void verifyJob(String planKey, String job) throws ClientException, RemoteRestException {
        // The job key is built as plan-job, so PRJ-PLAN and JOB1 give PRJ-PLAN-JOB1.
        getRemoteJob(planKey + "-" + job);
    }

    /**
     * Plans of a project (all projects when blank), filtered on favorite, enabled state, labels
     * (comma separated, any of them) and the pattern on key or name.
     */
    public List<RemotePlan> getPlanListInternal(String project, boolean favorite, boolean excludeEnabled, boolean excludeDisabled,
            String labels, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        Map<String, String> parameters = new HashMap<>();
        // Labels are expanded so that the label filter below needs no extra request per plan.
        // max-results asks for up to 10000 plans in a single reply.
        parameters.put("expand", "plans.plan.labels");
        parameters.put("max-results", "10000");
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setParameters(parameters);
        // A blank project lists every plan through /plan. Either reply is read from the same
        // "plans"/"plan" array.
        helper.makeStandardRequest(StringUtils.isBlank(project) ? "/plan" : "/project/" + CliUtils.encode(project));
        List<String> labelList = CsvUtilities.csvDataAsListWithSingleQuote(labels);
        List<RemotePlan> list = new ArrayList<>();
        for (Object object : JsonUtils.getJsonArray(JsonUtils.getString(helper.getResponseJson(), "plans", "plan"))) {
            JSONObject json = (JSONObject) object;
            RemotePlan plan = new RemotePlan(json);
            // labelled starts true when no labels were given, so then no label filter applies.
            // Otherwise a plan passes when any of its label names is contained exactly, with case,
            // in the given list.
            boolean labelled = labelList.isEmpty();
            for (Object label : JsonUtils.getJsonArray(JsonUtils.getString(json, "labels", "label"))) {
                labelled = labelled || labelList.contains(JsonUtils.getString((JSONObject) label, "name"));
            }
            // limit counts only accepted plans; once the list is full, the remaining plans are
            // still read but skipped. A favorite is read from "isFavourite". With both exclude
            // flags set, every plan is dropped. The pattern must match the whole key or the whole
            // name, so "PRJ-.*" accepts key PRJ-PLAN.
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
        // The header is written only when not appending to an existing file.
        if (!client.isExistingFileWithAppend()) {
            builder.append(RemotePlan.getCsvHeader()).append('\n');
        }
        for (RemotePlan plan : list) {
            plan.appendCsv(builder);
            builder.append('\n');
        }
        // The second argument tells standardFinishNew whether any plan was listed.
        return client.standardFinishNew(list.size() + " plans in list", list.size() > 0, builder);
    }

    /**
     * Run actions for each entry of the plan list.
     */
    public String runFromPlanList(String project, boolean favorite, boolean excludeEnabled, boolean excludeDisabled, String labels,
            int limit, Pattern pattern) throws ClientException, RemoteRestException {
        // The run uses the same filtered list that getPlanList prints.
        return new RunTrackingHelper(client, true).run(getPlanListInternal(project, favorite, excludeEnabled, excludeDisabled, labels,
                limit, pattern));
    }

    /**
     * The plan is required. The pattern must match the whole stage name.
     */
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
            // A blank stage accepts jobs of every stage; otherwise the job's stage name must equal
            // it, ignoring case. The pattern is tried on the job key and then on the name.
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
        // Running from the job list has no limit.
        return new RunTrackingHelper(client, true).run(getJobListInternal(plan, stage, Integer.MAX_VALUE, pattern));
    }

    /**
     * Get the plan.
     */
    public String getPlan(String plan) throws ClientException, RemoteRestException {
        RemotePlan remotePlan = getRemotePlan(plan);
        // The plan's replacement variables go into the client's shared replace map, where later
        // actions can use them.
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
            // A stage is matched by name ignoring case, or by exact id string; the first match in
            // plan order wins.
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

    /**
     * Enable a plan.
     */
    public String enablePlan(String plan, boolean enable) throws ClientException, RemoteRestException {
        // The same /enable resource both enables the plan with POST and disables it with DELETE.
        rest(enable ? DefaultRequestHelper.RequestType.POST : DefaultRequestHelper.RequestType.DELETE, "/plan/" + CliUtils.encode(plan)
                + "/enable", null);
        return "Plan " + plan + (enable ? " enabled." : " disabled.");
    }

    /**
     * Mark a plan as favorite.
     */
    public String setFavoritePlan(String plan, boolean on) throws ClientException, RemoteRestException {
        // POST adds the favorite mark and DELETE removes it, on the /favourite resource.
        rest(on ? DefaultRequestHelper.RequestType.POST : DefaultRequestHelper.RequestType.DELETE, "/plan/" + CliUtils.encode(plan)
                + "/favourite", null);
        return "Plan " + plan + (on ? " set as favorite." : " no longer a favorite.");
    }

    /**
     * Delete a plan.
     */
    public String deletePlan(String plan, boolean doContinue) throws ClientException, RemoteRestException {
        // Without continue the lookup throws for a missing plan; with continue it returns null and
        // the delete is skipped.
        if (getRemotePlan(plan, !doContinue) == null) {
            return "Plan " + plan + " not found. Ignore.";
        }
        rest(DefaultRequestHelper.RequestType.DELETE, "/plan/" + CliUtils.encode(plan), null);
        return "Plan " + plan + " deleted.";
    }

    /**
     * Parameters of a plan UI action: the plan (or job) key and a JSON reply.
     */
    protected Map<String, String> planParameters(String key) {
        // The key is sent as both buildKey and planKey. The json return mode asks for a JSON
        // reply, whose errors and fieldErrors checkForError reads inside submit.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("buildKey", key);
        parameters.put("planKey", key);
        parameters.put("bamboo.successReturnMode", "json");
        return parameters;
    }

    /**
     * Create a plan (and its project when missing); an existing plan is replaced with replace,
     * kept with continue, else refused. The server adds a default stage and job; without
     * addDefaultJob (or with clear) that job is removed again.
     */
    public String createPlan(String plan, String name, String description, String projectName, String repository, boolean addDefaultJob,
            boolean clear, boolean disable, boolean doContinue, boolean replace) throws ClientException, RemoteRestException {
        // The key is upper-cased before validation, so "prj-new" becomes PRJ-NEW.
        plan = plan.toUpperCase();
        client.verify2PartName(plan);
        // For an existing plan: continue without replace keeps it, replace deletes it and creates
        // it again (even with continue), and neither flag throws.
        if (getRemotePlan(plan, false) != null) {
            if (doContinue && !replace) {
                return "Plan " + plan + " already exists. Ignore.";
            }
            if (!replace) {
                throw new ClientException("Plan " + plan + " already exists. Use replace to replace it.");
            }
            deletePlan(plan, false);
        }
        // The project is the part before the first '-': PRJ-NEW gives project PRJ and chainKey
        // NEW.
        String project = plan.substring(0, plan.indexOf('-'));
        if (client.getProjectHelper().getProjectInternal(project, false) == null) {
            // A missing project is created with projectName and an empty description before the
            // plan is created in it.
            client.getProjectHelper().createProject(project, projectName, "");
        }
        Map<String, String> parameters = planParameters(plan);
        parameters.put("existingProjectKey", project);
        parameters.put("chainKey", plan.substring(plan.indexOf('-') + 1));
        parameters.put("chainName", StringUtils.isBlank(name) ? plan.substring(plan.indexOf('-') + 1) : name);
        parameters.put("chainDescription", description);
        // A blank repository sends "nullRepository". Otherwise the repository must exist, and its
        // id is sent.
        parameters.put("selectedRepository", StringUtils.isBlank(repository) ? "nullRepository"
                : client.getRepositoryHelper().getRemoteRepository(repository, "", true).getIdString());
        parameters.put("tmp.createAsEnabled", Boolean.toString(!disable));
        submit("/build/admin/create/createPlan.action", parameters);
        // The plan is read again after creation, and each job in it is removed. continue is true
        // here so that a job that is already gone does not stop the loop.
        if (!addDefaultJob || clear) {
            for (RemoteJob job : getRemotePlan(plan).getJobList()) {
                removeJob(plan, job.getKey(), true);
            }
        }
        // The new key becomes the "plan" replacement variable for later actions.
        client.getReplaceMap().put("plan", plan);
        return "Plan " + plan + " created.";
    }

    /**
     * Update the name and description of a plan; null keeps a value.
     */
    public String updatePlan(String plan, String name, String description) throws ClientException, RemoteRestException {
        RemotePlan remotePlan = getRemotePlan(plan);
        Map<String, String> parameters = planParameters(plan);
        // Only null keeps the current name or description; an empty string is sent as it is.
        parameters.put("chainName", name == null ? remotePlan.getShortName() : name);
        parameters.put("chainDescription", description == null ? remotePlan.getDescription() : description);
        submit("/chain/admin/config/updateChainDetails.action", parameters);
        return "Plan " + plan + " updated.";
    }

    /**
     * Clone a plan to a new key, in its project or another (created when missing).
     */
    public String clonePlan(String plan, String toPlan, String name, String description, String projectName, boolean disable)
            throws ClientException, RemoteRestException {
        // The source plan must exist before it is cloned.
        return clonePlan(getRemotePlan(plan), toPlan, name, description, projectName, disable);
    }

    /**
     * Clone a plan that was read already.
     */
    protected String clonePlan(RemotePlan remotePlan, String toPlan, String name, String description, String projectName, boolean disable)
            throws ClientException, RemoteRestException {
        String plan = remotePlan.getKey();
        toPlan = toPlan.toUpperCase();
        // The target key is upper-cased and split at its first '-', as in createPlan. Its project
        // is created when missing. Nothing here checks whether the target plan already exists, so
        // a conflict surfaces only as an error that submit throws.
        client.verify2PartName(toPlan);
        String project = toPlan.substring(0, toPlan.indexOf('-'));
        if (client.getProjectHelper().getProjectInternal(project, false) == null) {
            client.getProjectHelper().createProject(project, projectName, "");
        }
        Map<String, String> parameters = planParameters(toPlan);
        parameters.put("clone", "true");
        parameters.put("planKeyToClone", plan);
        parameters.put("existingProjectKey", project);
        parameters.put("chainKey", toPlan.substring(toPlan.indexOf('-') + 1));
        // Unlike updatePlan, a blank value here keeps the source plan's name or description, and
        // not only a null one.
        parameters.put("chainName", StringUtils.isBlank(name) ? remotePlan.getShortName() : name);
        parameters.put("chainDescription", StringUtils.isBlank(description) ? remotePlan.getDescription() : description);
        parameters.put("tmp.createAsEnabled", Boolean.toString(!disable));
        submit("/build/admin/create/createPlan.action", parameters);
        client.getReplaceMap().put("plan", toPlan);
        return "Plan " + plan + " cloned to " + toPlan + ".";
    }

    /**
     * Move one plan (to a new key and name when given) or the selected plans of a project to
     * another project.
     */
    public String movePlans(String project, String toProject, String plan, String toPlan, String name, boolean excludeEnabled,
            boolean excludeDisabled, String labels, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        List<RemotePlan> plans = new ArrayList<>();
        // A given plan is moved alone, and the project, enabled-state, label, limit and pattern
        // filters are then ignored. Favorites are never required when selecting from the list.
        if (StringUtils.isNotBlank(plan)) {
            plans.add(getRemotePlan(plan));
        } else {
            plans.addAll(getPlanListInternal(project, false, excludeEnabled, excludeDisabled, labels, limit, pattern));
        }
        for (RemotePlan remotePlan : plans) {
            Map<String, String> parameters = planParameters(remotePlan.getKey());
            parameters.put("newProjectKey", toProject);
            // A new key part is used only when both plan and toPlan are given: toPlan "prj2-new"
            // sends NEW. Otherwise the plan keeps its own part, so PRJ-PLAN sends PLAN.
            parameters.put("newChainKey", StringUtils.isNotBlank(plan) && StringUtils.isNotBlank(toPlan)
                    ? toPlan.substring(toPlan.indexOf('-') + 1).toUpperCase() : remotePlan.getKey().substring(remotePlan.getKey().indexOf('-') + 1));
            // A new name applies only when a single plan is moved.
            parameters.put("newChainName", StringUtils.isNotBlank(plan) && StringUtils.isNotBlank(name) ? name : remotePlan.getShortName());
            // Each plan is moved with its own submit, so a failure stops the loop after the
            // earlier plans were already moved.
            submit("/chain/admin/config/moveChain.action", parameters);
        }
        return plans.size() + " plans moved to project " + toProject + ".";
    }

    /**
     * A stage by name or id, or null when missing and not required.
     */
    protected RemoteStage findStage(RemotePlan plan, String stage, boolean throwIfMissing) throws ClientException, RemoteRestException {
        for (RemoteStage remoteStage : plan.getStageList()) {
            // The name is compared ignoring case and the id exactly; the first stage in plan order
            // that matches is returned.
            if (remoteStage.getName().equalsIgnoreCase(stage) || remoteStage.getIdString().equals(stage)) {
                return remoteStage;
            }
        }
        if (throwIfMissing) {
            throw new RemoteResourceNotFoundException("Stage " + CliUtils.quoteString(stage) + " not found in plan " + plan.getKey() + ".");
        }
        return null;
    }

    /**
     * Add a stage at the end of a plan; an existing one is kept with continue.
     */
    public String addStage(String plan, String stage, String description, boolean manual, boolean isFinal, boolean doContinue)
            throws ClientException, RemoteRestException {
        // The existence check accepts a stage name or id, so a new stage whose name equals an
        // existing stage id is also treated as existing.
        if (findStage(getRemotePlan(plan), stage, false) != null) {
            if (doContinue) {
                return "Stage " + CliUtils.quoteString(stage) + " already exists in plan " + plan + ". Ignore.";
            }
            throw new ClientException("Stage " + CliUtils.quoteString(stage) + " already exists in plan " + plan + ".");
        }
        Map<String, String> parameters = planParameters(plan);
        parameters.put("stageName", stage);
        parameters.put("stageDescription", description);
        // manual and final are sent as "true" or "false".
        parameters.put("stageManual", Boolean.toString(manual));
        parameters.put("stageFinal", Boolean.toString(isFinal));
        submit("/chain/admin/ajax/createStage.action", parameters);
        return "Stage " + CliUtils.quoteString(stage) + " added to plan " + plan + ".";
    }

    /**
     * Update a stage; null name, description or manual keep their values.
     */
    public String updateStage(String plan, String stage, String name, String description, Boolean manual, boolean isFinal)
            throws ClientException, RemoteRestException {
        RemoteStage remoteStage = findStage(getRemotePlan(plan), stage, true);
        Map<String, String> parameters = planParameters(plan);
        parameters.put("stageId", remoteStage.getIdString());
        parameters.put("stageName", name == null ? remoteStage.getName() : name);
        parameters.put("stageDescription", description == null ? remoteStage.getDescription() : description);
        // A null manual keeps the current value, but isFinal is always sent as given, so final is
        // reset when the caller passes false.
        parameters.put("stageManual", Boolean.toString(manual == null ? remoteStage.getManual() : manual));
        parameters.put("stageFinal", Boolean.toString(isFinal));
        submit("/chain/admin/ajax/updateStage.action", parameters);
        return "Stage " + CliUtils.quoteString(remoteStage.getName()) + " updated in plan " + plan + ".";
    }

    /**
     * Move a stage after another, or first when after is blank.
     */
    public String moveStage(String plan, String stage, String after) throws ClientException, RemoteRestException {
        RemotePlan remotePlan = getRemotePlan(plan);
        RemoteStage remoteStage = findStage(remotePlan, stage, true);
        // index 0 places the stage first. Otherwise it is the list index of the after stage, plus
        // one when that stage comes before the moved one. With stages A, B, C in order: moving A
        // after C gives 2, and moving C after A gives 0+1 = 1.
        int index = 0;
        if (StringUtils.isNotBlank(after)) {
            RemoteStage afterStage = findStage(remotePlan, after, true);
            index = remotePlan.getStageList().indexOf(afterStage) + (afterStage.getPosition() < remoteStage.getPosition() ? 1 : 0);
        }
        Map<String, String> parameters = planParameters(plan);
        parameters.put("stageId", remoteStage.getIdString());
        parameters.put("index", Integer.toString(index));
        submit("/chain/admin/ajax/moveStage.action", parameters);
        // The message turns the zero-based index into a one-based position.
        return "Stage " + CliUtils.quoteString(remoteStage.getName()) + " moved to position " + (index + 1) + " in plan " + plan + ".";
    }

    /**
     * Remove a stage (given by id or name) and its jobs; with wait, until the plan no longer
     * shows it.
     */
    public String removeStage(String plan, String stage, Long id, boolean doContinue, boolean wait, int timeout)
            throws ClientException, RemoteRestException {
        // A given id takes precedence over the stage name and is matched against the stage id
        // strings.
        RemoteStage remoteStage = findStage(getRemotePlan(plan), id == null ? stage : id.toString(), !doContinue);
        if (remoteStage == null) {
            return "Stage " + CliUtils.quoteString(id == null ? stage : id.toString()) + " not found. Ignore.";
        }
        Map<String, String> parameters = planParameters(plan);
        parameters.put("stageId", remoteStage.getIdString());
        submit("/chain/admin/ajax/deleteStage.action", parameters);
        // The timeout is in seconds, and multiplying by 1000L keeps the deadline in long
        // arithmetic. With a timeout of 0, a stage that is still listed after the deadline fails
        // on the next check.
        long end = System.currentTimeMillis() + timeout * 1000L;
        // Without wait the loop is skipped. Each round reads the whole plan again, and sleeps one
        // second while the stage id is still listed.
        while (wait && findStage(getRemotePlan(plan), remoteStage.getIdString(), false) != null) {
            if (System.currentTimeMillis() > end) {
                throw new ClientException("Stage " + CliUtils.quoteString(remoteStage.getName()) + " still exists after " + timeout + " seconds.");
            }
            CliUtils.sleep(1000);
        }
        return "Stage " + CliUtils.quoteString(remoteStage.getName()) + " removed from plan " + plan + ".";
    }

    /**
     * The stage named for a job: created at the end of the plan with autoStage when missing.
     */
    protected RemoteStage getTargetStage(String plan, String stage, boolean autoStage) throws ClientException, RemoteRestException {
        // Without autoStage a missing stage throws here; with autoStage the lookup returns null,
        // and the stage is created below.
        RemoteStage remoteStage = findStage(getRemotePlan(plan), stage, !autoStage);
        if (remoteStage == null) {
            // The stage is added as neither manual nor final. The plan is then read again, because
            // addStage returns only a message and the stage's id and name are needed.
            addStage(plan, stage, "", false, false, false);
            remoteStage = findStage(getRemotePlan(plan), stage, true);
        }
        return remoteStage;
    }

    /**
     * Add a job to a stage, with its isolation when a type is given.
     */
    public String addJob(String plan, String stage, String job, String name, String description, RemoteJob.ISOLATION_TYPE type,
            String docker, boolean disable) throws ClientException, RemoteRestException {
        // The job key is upper-cased. The stage must already exist, because addJob has no
        // autoStage.
        job = job.toUpperCase();
        String stageName = findStage(getRemotePlan(plan), stage, true).getName();
        Map<String, String> parameters = planParameters(plan);
        parameters.put("existingStage", stageName);
        parameters.put("subBuildKey", job);
        // A blank name uses the job key as the job's name.
        parameters.put("buildName", StringUtils.isBlank(name) ? job : name);
        parameters.put("buildDescription", description);
        parameters.put("tmp.createAsEnabled", Boolean.toString(!disable));
        submit("/chain/admin/createJob.action", parameters);
        // The isolation is set by a second submit after the job exists. With a null type the
        // server's default is left in place.
        if (type != null) {
            setJobIsolationOptions(plan, job, type, docker);
        }
        // The new job key becomes the "job" replacement variable.
        client.getReplaceMap().put("job", job);
        return "Job " + plan + "-" + job + " added to stage " + CliUtils.quoteString(stageName) + ".";
    }

    /**
     * Clone a job into a stage of the plan or of another plan.
     */
    public String cloneJob(String plan, String job, String toPlan, String stage, String toJob, String name, String description,
            boolean autoStage) throws ClientException, RemoteRestException {
        RemoteJob remoteJob = getRemoteJob(plan + "-" + job);
        // A blank toPlan clones within the same plan, a blank toJob keeps the job key, and a blank
        // stage uses the source job's stage name. In the target plan that stage is created when
        // autoStage is set.
        String targetPlan = StringUtils.isBlank(toPlan) ? plan : toPlan;
        String targetJob = StringUtils.isBlank(toJob) ? job : toJob.toUpperCase();
        RemoteStage remoteStage = getTargetStage(targetPlan, StringUtils.isBlank(stage) ? remoteJob.getStage().getName() : stage, autoStage);
        Map<String, String> parameters = planParameters(targetPlan);
        parameters.put("jobToClone", remoteJob.getFullKey());
        parameters.put("existingStage", remoteStage.getName());
        parameters.put("subBuildKey", targetJob);
        // Only null keeps the source job's name or description; blank values are sent as they are.
        parameters.put("buildName", name == null ? remoteJob.getName() : name);
        parameters.put("buildDescription", description == null ? remoteJob.getDescription() : description);
        submit("/chain/admin/cloneJob.action", parameters);
        return "Job " + remoteJob.getFullKey() + " cloned to " + targetPlan + "-" + targetJob + ".";
    }

    /**
     * Remove a job; a missing one is ignored with continue.
     */
    public String removeJob(String plan, String job, boolean doContinue) throws ClientException, RemoteRestException {
        String key = plan + "-" + job;
        try {
            // The existence check turns a missing job into the continue message; with continue
            // off, the same exception is rethrown.
            getRemoteJob(key);
        } catch (RemoteResourceNotFoundException exception) {
            if (doContinue) {
                return "Job " + key + " not found. Ignore.";
            }
            throw exception;
        }
        // The job is deleted through the chain delete action, with the job's full key as both
        // buildKey and planKey.
        submit("/chain/admin/deleteChain.action", planParameters(key));
        return "Job " + key + " removed.";
    }

    /**
     * Move a job to another stage (created with autoStage when missing).
     */
    public String moveJob(String plan, String job, String stage, boolean autoStage) throws ClientException, RemoteRestException {
        RemoteJob remoteJob = getRemoteJob(plan + "-" + job);
        // The target stage is found, or created when autoStage is set, before the move is posted
        // with the job's full key and the stage id.
        RemoteStage remoteStage = getTargetStage(plan, stage, autoStage);
        Map<String, String> parameters = planParameters(plan);
        parameters.put("jobKey", remoteJob.getFullKey());
        parameters.put("stageId", remoteStage.getIdString());
        submit("/chain/admin/ajax/moveJob.action", parameters);
        return "Job " + remoteJob.getFullKey() + " moved to stage " + CliUtils.quoteString(remoteStage.getName()) + ".";
    }

    /**
     * Enable or disable a job; when a stage is given the job must be in it.
     */
    public String enableJob(String plan, String job, String stage, boolean enable) throws ClientException, RemoteRestException {
        RemoteJob remoteJob = getRemoteJob(plan + "-" + job);
        // The stage is compared by reference with the job's own stage object, so the check passes
        // only when findStage returns that same object from the job's plan.
        if (StringUtils.isNotBlank(stage) && findStage(remoteJob.getStage().getPlan(), stage, true) != remoteJob.getStage()) {
            throw new ClientException("Job " + remoteJob.getFullKey() + " is not in stage " + CliUtils.quoteString(stage) + ".");
        }
        // Jobs use the same /enable resource as plans, addressed by the job's full key.
        rest(enable ? DefaultRequestHelper.RequestType.POST : DefaultRequestHelper.RequestType.DELETE, "/plan/"
                + CliUtils.encode(remoteJob.getFullKey()) + "/enable", null);
        return "Job " + remoteJob.getFullKey() + (enable ? " enabled." : " disabled.");
    }

    /**
     * Set the miscellaneous options of a job: clean the working directory after the build, and
     * label the builds whose log matches the pattern with the labels.
     */
    public String setJobOptions(String plan, String job, boolean cleanAfter, Pattern pattern, String labels)
            throws ClientException, RemoteRestException {
        // The job must exist, and the full key as the server returns it is used in the form.
        String key = getRemoteJob(plan + "-" + job).getFullKey();
        Map<String, String> parameters = planParameters(key);
        parameters.put("cleanWorkingDirectory", Boolean.toString(cleanAfter));
        // A null pattern sends an empty regex.
        parameters.put("custom.auto.regex", pattern == null ? "" : pattern.pattern());
        parameters.put("custom.auto.label", labels);
        submit("/build/admin/edit/updateMiscellaneous.action", parameters);
        return "Options set for job " + key + ".";
    }

    /**
     * Set where a job runs: on an agent, or in a Docker container of the image.
     */
    public String setJobIsolationOptions(String plan, String job, RemoteJob.ISOLATION_TYPE type, String docker)
            throws ClientException, RemoteRestException {
        if (type == null) {
            // The error lists the allowed type names, joined by commas.
            throw new ClientException("Type must be one of: " + StringUtils.join(RemoteJob.ISOLATION_TYPE.values(), ", ") + ".");
        }
        // An image is required only for DOCKER. For any other type the image is sent empty.
        if (type == RemoteJob.ISOLATION_TYPE.DOCKER && StringUtils.isBlank(docker)) {
            throw new ClientException("A Docker image is required for type DOCKER.");
        }
        // Only the job part is upper-cased, and nothing checks that the job exists before the
        // submit.
        String key = plan + "-" + job.toUpperCase();
        Map<String, String> parameters = planParameters(key);
        parameters.put("isolationType", type.name());
        parameters.put("dockerImage", type == RemoteJob.ISOLATION_TYPE.DOCKER ? docker : "");
        submit("/build/admin/edit/updateDocker.action", parameters);
        return "Isolation of job " + key + " set to " + type.name().toLowerCase() + ".";
    }

    /**
     * Restore the agent dedications of a plan's jobs that the server keeps from before the plan
     * was moved or recreated.
     */
    public String restoreAgentAssignments(String plan) throws ClientException, RemoteRestException {
        // A missing plan throws here before anything is posted.
        verifyPlan(plan);
        submit("/chain/admin/config/restoreAgentAssignments.action", planParameters(plan));
        return "Agent assignments restored for plan " + plan + ".";
    }
}
