package com.galdalin.jsm.cli.objects;

import com.galdalin.common.cli.entities.JsonStringIdEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A customer request: a Jira issue raised through a service desk. The id is the issue id.
 */
public class RemoteRequest extends JsonStringIdEntity {

    /**
     * Constructor from the request JSON (issueId, issueKey, requestTypeId, serviceDeskId, createdDate, reporter,
     * currentStatus, requestFieldValues).
     */
    public RemoteRequest(JSONObject json) {

        super(json, JsonUtils.getString(json, "issueId"));
    }

    public String getKey() { return JsonUtils.getString(json, "issueKey"); }

    /**
     * The field value of a field id, like summary, as text.
     */
    public String getFieldValue(String fieldId) {

        JSONArray values = JsonUtils.getJsonArray(json, "requestFieldValues");
        for (Object value : values == null ? new JSONArray() : values) {
            if (fieldId.equals(JsonUtils.getString((JSONObject) value, "fieldId"))) {
                return JsonUtils.getString((JSONObject) value, "value");
            }
        }
        return "";
    }

    /**
     * Sets issue and issueId.
     */
    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        replaceMap.put("issue", getKey());
        replaceMap.put("issueId", getId());
    }

    /**
     * Appends the CSV header that matches appendCsv; format 2 and above add reporter and created date.
     */
    public static void appendCsvHeader(StringBuilder builder, int outputFormat) {

        builder.append("\"Key\",\"Id\",\"Summary\",\"Status\",\"Request type id\",\"Service desk id\"");
        builder.append(outputFormat > 1 ? ",\"Reporter\",\"Created\"" : "");
    }

    /**
     * Appends the CSV values.
     */
    public void appendCsv(StringBuilder builder, int outputFormat, DateFormatHelper dateFormatHelper) {

        CliUtils.appendDoubleQuoteStringWithComma(builder, getKey());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getId());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getFieldValue("summary"));
        CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(json, "currentStatus", "status"));
        CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(json, "requestTypeId"));
        CliUtils.appendDoubleQuoteString(builder, JsonUtils.getString(json, "serviceDeskId"));
        if (outputFormat > 1) {
            builder.append(',');
            CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(json, "reporter", "displayName"));
            CliUtils.appendDoubleQuoteString(builder, dateFormatHelper.getJsonDateAsString(JsonUtils.getString(json, "createdDate", "jira"), true));
        }
    }

    /**
     * Appends the details as label and value lines; format 2 and above add every field value but the summary.
     */
    public void appendFormattedOutput(StringBuilder builder, int outputFormat, DateFormatHelper dateFormatHelper) {

        PrettyUtils.appendLine(builder, "Key", getKey());
        PrettyUtils.appendLine(builder, "Id", getId());
        PrettyUtils.appendLine(builder, "Summary", getFieldValue("summary"));
        PrettyUtils.appendLine(builder, "Status", JsonUtils.getString(json, "currentStatus", "status"));
        PrettyUtils.appendLine(builder, "Request type id", JsonUtils.getString(json, "requestTypeId"));
        PrettyUtils.appendLine(builder, "Service desk id", JsonUtils.getString(json, "serviceDeskId"));
        PrettyUtils.appendLine(builder, "Reporter", JsonUtils.getString(json, "reporter", "displayName"));
        PrettyUtils.appendLine(builder, "Created", dateFormatHelper.getJsonDateAsString(JsonUtils.getString(json, "createdDate", "jira"), true));
        JSONArray values = JsonUtils.getJsonArray(json, "requestFieldValues");
        for (Object value : outputFormat > 1 && values != null ? values : new JSONArray()) {
            if (!"summary".equals(JsonUtils.getString((JSONObject) value, "fieldId"))) {
                PrettyUtils.appendLine(builder, JsonUtils.getString((JSONObject) value, "label"), JsonUtils.getString((JSONObject) value, "value"));
            }
        }
    }
}
