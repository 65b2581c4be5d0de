/*
 * Parses a pipeline or step state JSON object into a state name, stage, result, error key and
 * message, then adjusts two cases. An in-progress state whose stage is paused or halted is
 * reported as PAUSED, and a failed result that carries an error key is reported as ERROR. The
 * parsed values feed a six-column CSV row that matches the header, and an indented formatted
 * block. In both, the status shows the result name or, when there is no result, the raw stage.
 */
package com.galdalin.bitbucketcloud.cli.objects;

import com.galdalin.common.cli.entities.NameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class RemotePipelineState extends NameEntity {
    public enum STATE {
        PENDING, IN_PROGRESS, PAUSED, COMPLETED;

        public static String getListOfValues() {
            return "PENDING, IN_PROGRESS, PAUSED, COMPLETED";
        }

        /**
         * The lookup ignores case and returns null instead of throwing, both for an unknown name
         * and for null input, because the NullPointerException from toUpperCase is caught too. For
         * example, "in_progress" gives IN_PROGRESS and "running" gives null.
         */
        public static STATE to(String string) {
            try {
                return valueOf(string.toUpperCase());
            }
            catch (Exception exception) {
                return null;
            }
        }
    }

    /**
     * STAGE has no parser; its constants are only compared by name against the raw stage string.
     */
    public enum STAGE {
        PAUSED, HALTED, PENDING
    }

    public enum RESULT {
        ERROR, STOPPED, SKIPPED, FAILED, SUCCESSFUL;

        public static String getListOfValues() {
            return "ERROR, STOPPED, SKIPPED, FAILED, SUCCESSFUL";
        }

        public static RESULT to(String string) {
            try {
                return valueOf(string.toUpperCase());
            }
            catch (Exception exception) {
                return null;
            }
        }
    }

    /**
     * Stage is kept as the raw string, unlike result and state, so a stage name outside STAGE
     * still reaches the output unchanged.
     */
    protected String        stage;
    protected RESULT        result;
    protected String        errorKey;
    protected String        message;
    protected STATE         state;

    public RemotePipelineState(JSONObject json) {
        super(JsonUtils.getString(json, "name"));

        stage    = JsonUtils.getString(json, "stage", "name");
        result   = RESULT.to(JsonUtils.getString(json, "result", "name"));
        errorKey = JsonUtils.getString(json, "result", "error", "key");
        message  = JsonUtils.getString(json, "result", "error", "message");
        // The state comes from the entity name set by the super call, so a name that is none of
        // the four constants leaves state null.
        state    = STATE.to(name);

        // For example, name "IN_PROGRESS" with stage "HALTED" ends with state PAUSED and name
        // "PAUSED", so getState and the printed name agree.
        if ((STATE.IN_PROGRESS.equals(state))
            && ((stage.equals(STAGE.PAUSED.toString()) || (stage.equals(STAGE.HALTED.toString()))))) {
            state = STATE.PAUSED;
            name  = STATE.PAUSED.toString();
        }

        // If we have an error key and the result is "failed" then override the result to "error".
        if ((RESULT.FAILED.equals(result)) && (StringUtils.isNotBlank(errorKey))) {
            result = RESULT.ERROR;
        }
    }

    /**
     * Six quoted columns with no trailing comma; appendCsv writes the same six values in the same
     * order.
     */
    public static void appendCsvHeader(StringBuilder csv) {
        csv.append("\"State\",\"Status\",\"Stage\",\"Result\",\"Error Key\",\"Message\"");
    }

    @Override
    public void appendCsv(StringBuilder csv) {
        CliUtils.appendDoubleQuoteStringWithComma(csv, name);
        CliUtils.appendDoubleQuoteStringWithComma(csv, getStatus());
        CliUtils.appendDoubleQuoteStringWithComma(csv, stage);
        CliUtils.appendDoubleQuoteStringWithComma(csv, result);
        CliUtils.appendDoubleQuoteStringWithComma(csv, errorKey);
        CliUtils.appendDoubleQuoteString(csv, message);
    }

    /**
     * Writes placeholders for the six columns plus a trailing comma, matching callers that append
     * a comma after appendCsv, as RemotePipelineStep does.
     */
    public static void appendCsvEmpty(StringBuilder csv) {
        CliUtils.appendEmptyFields(csv, 6);
        csv.append(',');
    }

    @Override
    public void appendFormattedOutput(StringBuilder output) {
        appendFormattedOutput(output, 0);
    }

    /**
     * The "State" heading sits at numTabs and the six fields are indented one level deeper.
     */
    public void appendFormattedOutput(StringBuilder output, int numTabs) {
        PrettyUtils.appendLine(output, "State", "", numTabs);
        PrettyUtils.appendLine(output, "Name", name, numTabs + 1);
        PrettyUtils.appendLine(output, "Status", getStatus(), numTabs + 1);
        PrettyUtils.appendLine(output, "Stage", stage, numTabs + 1);
        PrettyUtils.appendLine(output, "Result", getResult(), numTabs + 1);
        PrettyUtils.appendLine(output, "Error key", errorKey, numTabs + 1);
        PrettyUtils.appendLine(output, "Message", message, numTabs + 1);
    }

    /**
     * For example, no result with stage "HALTED" gives "HALTED", while result FAILED gives
     * "FAILED" whatever the stage is.
     */
    public String getStatus() {
        return (getResult() == null ? getStage() : getResult().name());
    }

    public STATE getState() {
        return state;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public RESULT getResult() {
        return result;
    }

    public void setResult(RESULT result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorKey() {
        return errorKey;
    }

    public void setErrorKey(String errorKey) {
        this.errorKey = errorKey;
    }
}
