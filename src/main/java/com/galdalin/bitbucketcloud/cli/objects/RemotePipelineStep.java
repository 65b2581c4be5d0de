/*
 * Builds a pipeline step from its JSON and its owning pipeline, keeping timing, trigger, image and
 * a nested RemotePipelineState that supplies the step's state and result. The constructor
 * estimates elapsed seconds from the start time while a step is still running, and derives the
 * step URL from the pipeline URL. A step renders as a full CSV row prefixed with the pipeline
 * summary, as a nine-column summary row, or as an indented listing. It also fills a replacement
 * map with step, pipeline, repository and workspace values. Query methods use the state to decide
 * whether the step can run, can be redeployed, or has reached a given state.
 */
package com.galdalin.bitbucketcloud.cli.objects;

import com.galdalin.common.cli.entities.UuidNameEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class RemotePipelineStep extends UuidNameEntity {
    /**
     * The owning pipeline must be non-null at construction, because the constructor reads its URL;
     * CSV, summary and replacement output also read from it.
     */
    protected RemotePipeline      pipeline;
    protected String              started;
    protected String              completed;
    protected int                 runNumber;
    protected String              trigger;
    protected Integer             maxTime;
    protected String              image;
    protected RemotePipelineState state;
    protected int                 usedSeconds;
    protected int                 elapsedSeconds;
    protected String              url;

    public RemotePipelineStep(RemotePipeline pipeline, JSONObject json) {
        super(json);
        this.pipeline = pipeline;
        // The trigger's name is preferred, and its type is used only when the name is absent.
        trigger       = JsonUtils.getStringOrNull(json, "trigger", "name");

        if (trigger == null) {
            trigger = JsonUtils.getString(json, "trigger", "type");
        }

        image          = JsonUtils.getString(json, "image", "name");
        started        = JsonUtils.getString(json, "started_on");
        completed      = JsonUtils.getString(json, "completed_on");
        // The state object is always built here. The CSV methods check it for null, but getState,
        // getResult and the formatted output dereference it directly, so replacing it with null
        // through setState breaks those.
        state          = new RemotePipelineState(JsonUtils.getJson(json, "state"));
        runNumber      = JsonUtils.getInteger(json, "run_number");
        maxTime        = JsonUtils.getInteger(json, "maxTime");
        usedSeconds    = JsonUtils.getInteger(json, "build_seconds_used");
        elapsedSeconds = JsonUtils.getInteger(json, "duration_in_seconds");

        // If pipeline is still running, we don't have the real duration in seconds.
        if ((elapsedSeconds == 0) && (started != null) && (StringUtils.isBlank(completed))) {
            try {
                DateFormatHelper dfh      = new DateFormatHelper();
                Calendar         startTime = DateFormatHelper.getCalendar(dfh.getModifiedJsonDate(getStarted()), dfh.getJsonDateFormat());

                // Integer division truncates to whole seconds. The long quotient widens to float,
                // so Math.round returns the int the field needs.
                elapsedSeconds = Math.round((System.currentTimeMillis() - startTime.getTimeInMillis()) / 1000);
            }
            catch (ParseException caught) {
                // No need to log any exception as this is only an when trying to calculate the duration, otherwise returned by BB.
            }
        }

        // The URL is the pipeline's URL followed by /steps/ and this step's UUID.
        url = pipeline.getUrl() + "/steps/" + uuid;
    }

    @Override
    public void setReplacementVariables(Map<String, String> replacementMap) {
        replacementMap.put("stepName", getName());
        replacementMap.put("stepUuid", getUuid());
        replacementMap.put("stepState", CliUtils.toString(getState()));
        replacementMap.put("stepResult", CliUtils.toString(getResult()));
        replacementMap.put("pipeline", Integer.toString(getPipeline().getNumber()));
        replacementMap.put("pipelineState", CliUtils.toString(getPipeline().getState()));
        replacementMap.put("pipelineResult", CliUtils.toString(getPipeline().getResult()));
        replacementMap.put("pipelineUuid", getPipeline().getUuid());

        if (getPipeline().getRepository() != null) {
            getPipeline().getRepository().setReplacementVariables(replacementMap);

            if (getPipeline().getRepository().getWorkspace() != null) {
                getPipeline().getRepository().getWorkspace().setReplacementVariables(replacementMap);
            }
        }
    }

    /**
     * The column order must match appendCsv. The Step and UUID columns here correspond to
     * super.appendCsvSummary, which follows the pipeline summary.
     */
    public static void appendCsvHeader(StringBuilder csv) {
        RemotePipeline.appendCsvSummaryHeader(csv);
        csv.append(",\"Step\",\"UUID\",\"Started\",\"Completed\",\"Run Number\",\"Trigger\",\"Max Time\",\"Image\",");
        RemotePipelineState.appendCsvHeader(csv);                                                                       // 6
        csv.append(",\"Used Seconds\",\"Elapsed Seconds\",\"URL\"");                                                    // 3
    }

    @Override
    public void appendCsv(StringBuilder csv, DateFormatHelper dfh) {
        getPipeline().appendCsvSummary(csv);
        super.appendCsvSummary(csv);
        CliUtils.appendDoubleQuoteStringWithComma(csv, getStarted(dfh));
        CliUtils.appendDoubleQuoteStringWithComma(csv, getCompleted(dfh));
        CliUtils.appendDoubleQuoteStringWithComma(csv, getRunNumber());
        CliUtils.appendDoubleQuoteStringWithComma(csv, getTrigger());
        CliUtils.appendDoubleQuoteStringWithComma(csv, getMaxTime());
        CliUtils.appendDoubleQuoteStringWithComma(csv, getImage());

        // The state's six columns end without a comma, so one is added by hand. The empty branch
        // writes its own comma, so the column count is the same either way.
        if (state != null) {
            state.appendCsv(csv);
            csv.append(',');
        }
        else {
            RemotePipelineState.appendCsvEmpty(csv);  // 6
        }

        CliUtils.appendDoubleQuoteStringWithComma(csv, getUsedSeconds());
        CliUtils.appendDoubleQuoteStringWithComma(csv, getElapsedSeconds());
        CliUtils.appendDoubleQuoteString(csv, getUrl());
    }

    /**
     * Nine columns, matching appendCsvSummary and the count passed in appendCsvSummaryEmpty.
     */
    public static void appendCsvSummaryHeader(StringBuilder csv) {
        csv.append("\"Pipeline Repository\",\"Pipeline\",\"Pipeline UUID\",\"Step\",\"Step UUID\",\"Step Started\",\"Step State\",\"Step Elapsed Seconds\",\"Step URL\"");
    }

    public static void appendCsvSummaryEmpty(StringBuilder csv) {
        CliUtils.appendEmptyFields(csv, 9);
    }

    public void appendCsvSummary(StringBuilder csv, DateFormatHelper dfh) {
        // This needs a pipeline that has a repository. The first three columns identify the
        // pipeline, and the base summary then supplies the step name and UUID columns.
        CliUtils.appendDoubleQuoteStringWithComma(csv, pipeline.getRepository().getFullKey());
        CliUtils.appendDoubleQuoteStringWithComma(csv, pipeline.getNumber());
        CliUtils.appendDoubleQuoteStringWithComma(csv, pipeline.getUuid());
        super.appendCsvSummary(csv);
        CliUtils.appendDoubleQuoteStringWithComma(csv, getStarted(dfh));

        if (state != null) {
            CliUtils.appendDoubleQuoteStringWithComma(csv, state.getName());
        }
        else {
            // A missing state still takes one empty column plus its comma, so Elapsed Seconds
            // stays in the eighth column.
            CliUtils.appendEmptyFields(csv, 1);
            csv.append(',');
        }

        CliUtils.appendDoubleQuoteStringWithComma(csv, getElapsedSeconds());
        CliUtils.appendDoubleQuoteString(csv, getUrl());
    }

    @Override
    public void appendFormattedOutput(StringBuilder output, DateFormatHelper dfh) {
        appendFormattedOutput(output, dfh, 0);
    }

    /**
     * All lines share one indent, except the state block, which puts its heading at numTabs and
     * its fields one level deeper.
     */
    public void appendFormattedOutput(StringBuilder output, DateFormatHelper dfh, int numTabs) {
        PrettyUtils.appendLine(output, "Name", getName(), numTabs);
        PrettyUtils.appendLine(output, "UUID", getUuid(), numTabs);
        PrettyUtils.appendLine(output, "Started", getStarted(dfh), numTabs);
        PrettyUtils.appendLine(output, "Completed", getCompleted(dfh), numTabs);
        PrettyUtils.appendLine(output, "Run number", getRunNumber(), numTabs);
        PrettyUtils.appendLine(output, "Trigger", getTrigger(), numTabs);
        PrettyUtils.appendLine(output, "Max time", getMaxTime(), numTabs);
        PrettyUtils.appendLine(output, "Image", getImage(), numTabs);
        state.appendFormattedOutput(output, numTabs);
        PrettyUtils.appendLine(output, "Used seconds", getUsedSeconds(), numTabs);
        PrettyUtils.appendLine(output, "Elapsed seconds", getElapsedSeconds(), numTabs);
        PrettyUtils.appendLine(output, "URL", getUrl(), numTabs);
    }

    /**
     * A missing state counts as runnable, as does PENDING.
     */
    public boolean isRunnable() {
        return ((getState() == null) || (getState() == RemotePipelineState.STATE.PENDING));
    }

    /**
     * && binds tighter than ||, so this is true either when the step completed successfully or
     * when it is pending with stage HALTED.
     */
    public boolean isRedeployable() {
        return ((getState() == RemotePipelineState.STATE.COMPLETED) && (getResult() == RemotePipelineState.RESULT.SUCCESSFUL) || (getState() == RemotePipelineState.STATE.PENDING) && (RemotePipelineState.STAGE.HALTED.name().equals(state.getStage())));
    }

    /**
     * States are ranked PENDING, IN_PROGRESS, PAUSED, COMPLETED, and this returns true when the
     * current state is at or past the target. For example, current PAUSED with target IN_PROGRESS
     * gives true, and current IN_PROGRESS with target PAUSED gives false. A null current state
     * counts as reached.
     */
    public boolean hasReachedState(RemotePipelineState.STATE state) {
        if ((getState() == null) || (getState() == state)) {
            return true;
        }

        switch (getState()) {
            case PENDING:
                return false;

            case IN_PROGRESS:
                return (state == RemotePipelineState.STATE.PENDING);

            case PAUSED:
                return (state == RemotePipelineState.STATE.PENDING) || (state == RemotePipelineState.STATE.IN_PROGRESS);

            case COMPLETED:
                return true;
        }

        // Every enum constant returns inside the switch; this return only satisfies the compiler.
        return true;
    }

    public RemotePipelineState.RESULT getResult() {
        return state.getResult();
    }

    /**
     * Gives an empty string rather than null when there is no result.
     */
    public String getResultString() {
        return (state.getResult() == null ? "" : state.getResult().name());
    }

    public boolean hasSuccessfulResult() {
        // True only for SUCCESSFUL; a missing result gives false.
        return ((state.getResult() != null) && (state.getResult() == RemotePipelineState.RESULT.SUCCESSFUL));
    }

    public RemotePipeline getPipeline() {
        return pipeline;
    }

    public void setPipeline(RemotePipeline pipeline) {
        this.pipeline = pipeline;
    }

    public String getTrigger() {
        return trigger;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Integer getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(Integer maxTime) {
        this.maxTime = maxTime;
    }

    public int getRunNumber() {
        return runNumber;
    }

    public void setRunNumber(int runNumber) {
        this.runNumber = runNumber;
    }

    public int getUsedSeconds() {
        return usedSeconds;
    }

    public void setUsedSeconds(int usedSeconds) {
        this.usedSeconds = usedSeconds;
    }

    public int getElapsedSeconds() {
        return elapsedSeconds;
    }

    public void setElapsedSeconds(int elapsedSeconds) {
        this.elapsedSeconds = elapsedSeconds;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getStarted() {
        return started;
    }

    public String getStarted(DateFormatHelper dfh) {
        return dfh.getJsonDateAsString(getStarted(), true);
    }

    public void setStarted(String started) {
        this.started = started;
    }

    public String getCompleted() {
        return completed;
    }

    public String getCompleted(DateFormatHelper dfh) {
        return dfh.getJsonDateAsString(getCompleted(), true);
    }

    public void setCompleted(String completed) {
        this.completed = completed;
    }

    public RemotePipelineState.STATE getState() {
        return state.getState();
    }

    public void setState(RemotePipelineState state) {
        this.state = state;
    }

    @Override
    public String getFormattedOutput() {
        StringBuilder output = new StringBuilder();

        appendFormattedOutput(output, new DateFormatHelper());

        return output.toString();
    }

    /**
     * The request path for a pipeline's steps is the pipeline's request path followed by
     * "/steps/".
     */
    public static String getRequestBase(RemotePipeline pipeline) {
        return pipeline.getRequest() + "/steps/";
    }
}
