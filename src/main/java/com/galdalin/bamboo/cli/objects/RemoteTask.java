/*
 * Represents one task of a build job or of a deployment environment. It is built either from a
 * create or update JSON result, or from separate values completed through setters. The plan key is
 * derived from whichever owner is set. findTask searches a list by id, name, description or plugin
 * key, and CSV and formatted output show position and fields only when they are set.
 */
package com.galdalin.bamboo.cli.objects;

import com.galdalin.common.cli.entities.IdNameDescriptionEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FieldUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Task of a job or of an environment.
 */
public class RemoteTask extends IdNameDescriptionEntity {

    /**
     * Set for a job task; for an environment task it is null and environment is used instead, and
     * getPlanKey needs one of the two to be non-null.
     */
    protected final RemoteJob job;
    protected final RemoteEnvironment environment;
    protected String taskKey;
    /**
     * Defaults to true for the value-based constructor; the JSON constructor passes true as the
     * default when reading enabled.
     */
    protected boolean enabled = true;
    protected boolean isFinal;
    /**
     * An Integer, so that null can mean "not set": the CSV cell is then empty and the formatted
     * output goes through appendLineNotNull.
     */
    protected Integer position;
    /**
     * Null until setFields is called; while it is null, the formatted output has no field lines.
     */
    protected Map<String, String> fields;

    /**
     * A task from a create or update result: {id, name, userDescription, pluginKey, enabled,
     * finalising}.
     */
    public RemoteTask(RemoteJob job, RemoteEnvironment environment, JSONObject task) {
        super(JsonUtils.getLong(task, "id"), JsonUtils.getString(task, "name"), JsonUtils.getString(task, "userDescription"));
        this.job = job;
        this.environment = environment;
        taskKey = JsonUtils.getString(task, "pluginKey");
        enabled = JsonUtils.getBoolean(task, "enabled", true);
        isFinal = JsonUtils.getBoolean(task, "finalising");
    }

    /**
     * Leaves taskKey and position null and isFinal false until the setters run.
     */
    public RemoteTask(Long id, String name, String description, RemoteJob job, RemoteEnvironment environment) {
        super(id, name, description);
        this.job = job;
        this.environment = environment;
    }

    public String getTaskKey() {
        return taskKey;
    }

    public void setTaskKey(String taskKey) {
        this.taskKey = taskKey;
    }

    public TaskAlias getTaskKeyAlias() {
        return TaskAlias.getAliasFromKey(taskKey);
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public void setFields(Map<String, String> fields) {
        this.fields = fields;
    }

    /**
     * The plan of the job, or of the environment's deployment project.
     */
    public String getPlanKey() {
        // The job takes precedence; otherwise the plan key comes from the environment's deployment
        // project, and a task with neither owner throws here.
        return job != null ? job.getStage().getPlan().getKey() : environment.getDeploymentProject().getPlanKey();
    }

    /**
     * The job's full key, or null for an environment task.
     */
    public String getJobKey() {
        return job == null ? null : job.getFullKey();
    }

    public RemoteEnvironment getEnvironment() {
        return environment;
    }

    public boolean isFinal() {
        return isFinal;
    }

    public void setFinal(boolean isFinal) {
        this.isFinal = isFinal;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The task with this id, name or task key, or null.
     */
    public static RemoteTask findTask(String nameIdOrKey, List<RemoteTask> list) {
        // Returns the first match in list order; the id is compared exactly, while name,
        // description and plugin key are compared ignoring case, so "script" finds a task named
        // "Script"; a null argument throws.
        for (RemoteTask task : list) {
            if (nameIdOrKey.equals(task.getIdString()) || nameIdOrKey.equalsIgnoreCase(task.getName())
                    || nameIdOrKey.equalsIgnoreCase(task.getDescription()) || nameIdOrKey.equalsIgnoreCase(task.taskKey)) {
                return task;
            }
        }
        return null;
    }

    @Override
    public void setReplacementVariables(Map<String, String> replace) {
        // Sets only the task's own keys and does not add the variables of its job or environment.
        replace.put("taskId", getIdString());
        replace.put("task", getName());
    }

    public static void appendCsvHeader(StringBuilder msg) {
        msg.append("\"Plan\",\"Job\",\"Environment\",\"Id\",\"Name\",\"Description\",\"Position\",\"Enabled\",\"Final\"");
    }

    @Override
    public void appendCsv(StringBuilder msg) {
        // The plan column is always filled; the job column holds the short key and the environment
        // column holds the name, and each is empty when that owner is absent.
        CliUtils.appendDoubleQuoteStringWithComma(msg, getPlanKey());
        CliUtils.appendDoubleQuoteStringWithComma(msg, job == null ? "" : job.getKey());
        CliUtils.appendDoubleQuoteStringWithComma(msg, environment == null ? "" : environment.getName());
        super.appendCsv(msg);
        msg.append(',');
        // Position is left blank when it is not set; the remaining columns follow the order of
        // appendCsvHeader.
        CliUtils.appendDoubleQuoteStringWithComma(msg, position == null ? "" : position.toString());
        CliUtils.appendDoubleQuoteStringWithComma(msg, CliUtils.getYesNo(enabled));
        CliUtils.appendDoubleQuoteString(msg, CliUtils.getYesNo(isFinal));
    }

    @Override
    public void appendFormattedOutput(StringBuilder msg) {
        PrettyUtils.appendLine(msg, "Id", getIdString());
        PrettyUtils.appendLine(msg, "Name", getName());
        PrettyUtils.appendLine(msg, "Description", getDescription());
        PrettyUtils.appendLineNotNull(msg, "Task key", taskKey);
        PrettyUtils.appendLineNotNull(msg, "Position", position);
        PrettyUtils.appendLine(msg, "Enabled", CliUtils.getYesNo(enabled));
        PrettyUtils.appendLine(msg, "Final", CliUtils.getYesNo(isFinal));
        if (fields != null) {
            FieldUtilities.appendFields(msg, fields, 1);
        }
    }
}
