/*
 * Holds one build result JSON, of a whole plan or of one job, and renders it as CSV, as formatted
 * lines, or as replacement variables. Every value is read from the JSON when it is asked for. For
 * a job build, the plan is reached through the job's stage, so both constructors leave plan set.
 */
package com.galdalin.bamboo.cli.objects;

import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Build result of a plan or a job: {key, buildNumber, buildState, lifeCycleState,
 * buildStartedTime, buildCompletedTime, buildReason}.
 */
public class RemoteBuild extends AbstractEntity {

    protected final RemotePlan plan;
    protected final RemoteJob job;
    protected final JSONObject json;
    /**
     * Detail only changes appendFormattedOutput; the CSV row always has all seven columns.
     */
    protected final boolean detail;

    /**
     * A plan build; with detail the formatted output adds times and reason.
     */
    public RemoteBuild(RemotePlan plan, JSONObject json, boolean detail) {
        this.plan = plan;
        this.job = null;
        this.json = json;
        this.detail = detail;
    }

    public RemoteBuild(RemoteJob job, JSONObject json, boolean detail) {
        // Needs a job whose stage and plan are set; otherwise this line throws a
        // NullPointerException.
        this.plan = job.getStage().getPlan();
        this.job = job;
        this.json = json;
        this.detail = detail;
    }

    /**
     * The result key, such as PRJ-PLAN-12 or PRJ-PLAN-JOB1-12.
     */
    public String getBuildKey() {
        return JsonUtils.getString(json, "key");
    }

    public String getNumber() {
        return JsonUtils.getString(json, "buildNumber");
    }

    public String getState() {
        return JsonUtils.getString(json, "buildState");
    }

    public String getLifeCycleState() {
        return JsonUtils.getString(json, "lifeCycleState");
    }

    @Override
    public void setReplacementVariables(Map<String, String> replace) {
        // The owner's variables go in first and the build keys afterwards, so build, buildNumber
        // and buildState win over any same-named keys; a plan build built with a null plan would
        // fail here.
        if (job != null) {
            job.setReplacementVariables(replace);
        } else {
            plan.setReplacementVariables(replace);
        }
        replace.put("build", getBuildKey());
        replace.put("buildNumber", getNumber());
        replace.put("buildState", getState());
    }

    public static String getCsvHeader() {
        return "\"Build\",\"Number\",\"State\",\"Life Cycle State\",\"Started\",\"Completed\",\"Reason\"";
    }

    @Override
    public void appendCsv(StringBuilder msg) {
        CliUtils.appendDoubleQuoteStringWithComma(msg, getBuildKey());
        CliUtils.appendDoubleQuoteStringWithComma(msg, getNumber());
        CliUtils.appendDoubleQuoteStringWithComma(msg, getState());
        CliUtils.appendDoubleQuoteStringWithComma(msg, getLifeCycleState());
        CliUtils.appendDoubleQuoteStringWithComma(msg, JsonUtils.getString(json, "buildStartedTime"));
        CliUtils.appendDoubleQuoteStringWithComma(msg, JsonUtils.getString(json, "buildCompletedTime"));
        // The reason passes through htmlDecode in both outputs; the column order matches
        // getCsvHeader, and the last column has no trailing comma.
        CliUtils.appendDoubleQuoteString(msg, CliUtils.htmlDecode(JsonUtils.getString(json, "buildReason")));
    }

    @Override
    public void appendFormattedOutput(StringBuilder msg) {
        PrettyUtils.appendLine(msg, "Build", getBuildKey());
        PrettyUtils.appendLine(msg, "Number", getNumber());
        PrettyUtils.appendLine(msg, "State", getState());
        PrettyUtils.appendLine(msg, "Life cycle state", getLifeCycleState());
        // Times and reason are shown only for detailed output; the first four lines are always
        // written.
        if (detail) {
            PrettyUtils.appendLine(msg, "Started", JsonUtils.getString(json, "buildStartedTime"));
            PrettyUtils.appendLine(msg, "Completed", JsonUtils.getString(json, "buildCompletedTime"));
            PrettyUtils.appendLine(msg, "Reason", CliUtils.htmlDecode(JsonUtils.getString(json, "buildReason")));
        }
    }
}
