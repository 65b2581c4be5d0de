/*
 * Parses a build plan JSON into the plan, a project made from the plan's projectKey and
 * projectName, and the stages with their jobs. Each stage is linked back to the plan and numbered
 * before its jobs are built, because jobs reach the plan through their stage. The stage list then
 * feeds getJobList and the nested formatted output.
 */
package com.galdalin.bamboo.cli.objects;

import com.galdalin.common.cli.entities.KeyNameDescriptionEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Build plan: {key, name, shortName, shortKey, enabled, projectKey, projectName, description,
 * isFavourite, stages.stage[]}. Its stages and their jobs are read when the JSON has them.
 */
public class RemotePlan extends KeyNameDescriptionEntity {

    protected RemoteProject project;
    protected boolean enabled;
    protected boolean favourite;
    protected String shortName;
    /**
     * Holds one stage per element of the stages array, in JSON order; it stays empty when no
     * stages are found.
     */
    protected List<RemoteStage> stageList = new ArrayList<>();

    public RemotePlan(JSONObject json) {
        super(json);
        // The project has only a key and a name, with an empty description, because nothing else
        // about it is in the plan JSON.
        project = new RemoteProject(JsonUtils.getString(json, "projectKey"), JsonUtils.getString(json, "projectName"));
        enabled = JsonUtils.getBoolean(json, "enabled");
        favourite = JsonUtils.getBoolean(json, "isFavourite");
        shortName = JsonUtils.getString(json, "shortName");
        // The nested stages.stage value is fetched and turned into an array; each stage's jobs
        // come the same way from its plans.plan value.
        for (Object object : JsonUtils.getJsonArray(JsonUtils.getString(json, "stages", "stage"))) {
            RemoteStage stage = new RemoteStage((JSONObject) object);
            // The plan link is set before the jobs are built, so a job can reach the plan through
            // its stage.
            stage.setPlan(this);
            // Positions start at 1 and follow array order: the first stage gets 1 and the third
            // gets 3.
            stage.setPosition(stageList.size() + 1);
            List<RemoteJob> jobs = new ArrayList<>();
            for (Object job : JsonUtils.getJsonArray(JsonUtils.getString((JSONObject) object, "plans", "plan"))) {
                jobs.add(new RemoteJob(stage, (JSONObject) job));
            }
            stage.setJobList(jobs);
            stageList.add(stage);
        }
    }

    public RemoteProject getProject() {
        return project;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The plan's own name, without its project's (the host's name is "Project - Plan").
     */
    public String getShortName() {
        return shortName;
    }

    public List<RemoteStage> getStageList() {
        return stageList;
    }

    /**
     * All jobs of all stages.
     */
    public List<RemoteJob> getJobList() {
        // Builds a new list on each call, in stage order and then job order, so changing it does
        // not change the stages.
        List<RemoteJob> list = new ArrayList<>();
        for (RemoteStage stage : stageList) {
            list.addAll(stage.getJobList());
        }
        return list;
    }

    @Override
    public void setReplacementVariables(Map<String, String> replace) {
        // Project keys go in first, then plan and planName; planName is the short name, not the
        // combined host name.
        project.setReplacementVariables(replace);
        replace.put("plan", getKey());
        replace.put("planName", shortName);
    }

    public static String getCsvHeader() {
        return "\"Project\",\"Project Name\",\"Plan\",\"Plan Name\",\"Description\",\"Enabled\",\"Favorite\"";
    }

    @Override
    public void appendCsv(StringBuilder msg) {
        CliUtils.appendDoubleQuoteStringWithComma(msg, project.getKey());
        CliUtils.appendDoubleQuoteStringWithComma(msg, project.getName());
        CliUtils.appendDoubleQuoteStringWithComma(msg, getKey());
        CliUtils.appendDoubleQuoteStringWithComma(msg, shortName);
        CliUtils.appendDoubleQuoteStringWithComma(msg, getDescription());
        CliUtils.appendDoubleQuoteStringWithComma(msg, CliUtils.getYesNo(enabled));
        CliUtils.appendDoubleQuoteString(msg, CliUtils.getYesNo(favourite));
    }

    @Override
    public void appendFormattedOutput(StringBuilder msg) {
        PrettyUtils.appendLine(msg, "Project", project.getKey());
        PrettyUtils.appendLine(msg, "Project name", project.getName());
        PrettyUtils.appendLine(msg, "Plan", getKey());
        PrettyUtils.appendLine(msg, "Plan name", shortName);
        PrettyUtils.appendLine(msg, "Description", getDescription());
        PrettyUtils.appendLine(msg, "Enabled", CliUtils.getYesNo(enabled));
        PrettyUtils.appendLine(msg, "Favorite", CliUtils.getYesNo(favourite));
        // Each stage gets a Stage heading, followed by its details and then its jobs, both at
        // indent 1.
        for (RemoteStage stage : stageList) {
            PrettyUtils.appendLine(msg, "Stage", stage.getName());
            stage.appendDetailFormattedOutput(msg, 1);
            stage.appendJobListFormattedOutput(msg, 1);
        }
    }
}
