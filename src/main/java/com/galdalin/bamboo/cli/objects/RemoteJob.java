/*
 * Represents one job of a stage, built from its JSON, with shortName as its name and shortKey as
 * its key. Full key, replacement variables, CSV row and formatted output all reach through the
 * stage, and the full key also reaches the stage's plan, so a job must have a stage to use them.
 * ISOLATION_TYPE turns free text into an enum value or null.
 */
package com.galdalin.bamboo.cli.objects;

import com.galdalin.common.cli.entities.IdNameDescriptionEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Job of a stage: {id, key (plan key - job key), shortKey, shortName, description, enabled}.
 */
public class RemoteJob extends IdNameDescriptionEntity {

    /**
     * Must be set for getFullKey, setReplacementVariables, appendCsv and appendFormattedOutput,
     * each of which dereferences it.
     */
    protected RemoteStage stage;
    protected String key;
    protected boolean enabled;

    public enum ISOLATION_TYPE {
        AGENT, DOCKER;

        /**
         * Blank input gives null; other input is trimmed and upper-cased, so " docker " gives
         * DOCKER, while an unknown value makes valueOf throw, and the catch returns null.
         */
        public static ISOLATION_TYPE toType(String type) {
            try {
                return StringUtils.isBlank(type) ? null : valueOf(type.trim().toUpperCase());
            } catch (Exception e) {
                return null;
            }
        }
    }

    public RemoteJob(RemoteStage stage, JSONObject json) {
        super(JsonUtils.getLong(json, "id"), JsonUtils.getString(json, "shortName"), JsonUtils.getString(json, "description"));
        this.stage = stage;
        key = JsonUtils.getString(json, "shortKey");
        enabled = JsonUtils.getBoolean(json, "enabled");
    }

    /**
     * The short key, such as JOB1.
     */
    public String getKey() {
        return key;
    }

    /**
     * The plan key and the job key, such as PRJ-PLAN-JOB1.
     */
    public String getFullKey() {
        // Joins the plan key and the short key with a hyphen: plan PRJ-PLAN and key JOB1 give
        // PRJ-PLAN-JOB1.
        return stage.getPlan().getKey() + "-" + key;
    }

    public RemoteStage getStage() {
        return stage;
    }

    @Override
    public void setReplacementVariables(Map<String, String> replace) {
        // The stage's variables come first, so the job, jobName and jobId keys are added after
        // them.
        stage.setReplacementVariables(replace);
        replace.put("job", key);
        replace.put("jobName", getName());
        replace.put("jobId", getIdString());
    }

    public static String getCsvHeader() {
        // Removes the stage's Manual and Final columns from its header by exact text, so this
        // header must stay in step with both that header and what appendCsvForJobList writes.
        return RemoteStage.getCsvHeader().replace(",\"Manual\",\"Final\"", "") + ",\"Job\",\"Job Name\",\"Job Description\",\"Enabled\"";
    }

    @Override
    public void appendCsv(StringBuilder msg) {
        stage.appendCsvForJobList(msg);
        msg.append(',');
        CliUtils.appendDoubleQuoteStringWithComma(msg, key);
        CliUtils.appendDoubleQuoteStringWithComma(msg, getName());
        CliUtils.appendDoubleQuoteStringWithComma(msg, getDescription());
        CliUtils.appendDoubleQuoteString(msg, CliUtils.getYesNo(enabled));
    }

    @Override
    public void appendFormattedOutput(StringBuilder msg) {
        // The stage lines come first, then a Job heading with the job's own fields at indent 1.
        stage.appendFormattedOutputForJob(msg);
        PrettyUtils.appendLine(msg, "Job");
        appendNoStageFormattedOutput(msg, 1);
    }

    /**
     * Key, name, description and enabled flag at an indent.
     */
    public void appendNoStageFormattedOutput(StringBuilder msg, int indent) {
        PrettyUtils.appendLine(msg, "Key", key, indent);
        PrettyUtils.appendLine(msg, "Name", getName(), indent);
        PrettyUtils.appendLine(msg, "Description", getDescription(), indent);
        PrettyUtils.appendLine(msg, "Enabled", CliUtils.getYesNo(enabled), indent);
    }
}
