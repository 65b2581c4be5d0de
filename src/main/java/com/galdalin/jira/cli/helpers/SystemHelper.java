/*
 * Reads statuses, application properties and reindex progress through the client's request helper
 * and returns them as CSV, labelled lines or objects. The status list and the application info are
 * each fetched on first use and kept in fields, so later lookups on the same helper make no
 * request. A status list is built either per issue type of a project or for all statuses, one row
 * per status. A reindex is started with a POST, its task id is stored as a replacement variable,
 * and with the wait option its progress is polled through getReindexJson until a finish time
 * appears.
 */
package com.galdalin.jira.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.Options;
import com.galdalin.jira.cli.objects.RemoteIssueType;
import com.galdalin.jira.cli.objects.RemoteStatus;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Statuses, application properties and reindexing (server).
 */
public class SystemHelper extends Helper {
    /**
     * Milliseconds between reindex progress checks.
     */
    private static final long REINDEX_POLL = 2000;

    /**
     * Null until the first getStatus call fills it; later calls search this list without a
     * request.
     */
    protected List<RemoteStatus> statusList;
    /**
     * Null until getApplicationInfo reads the property.
     */
    protected ApplicationInfo applicationInfo;

    public SystemHelper(JiraClient client) {
        super(client);
    }

    /**
     * Action: the statuses as CSV, for a project by issue type.
     */
    public String getStatusList(String project) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        StringBuilder builder = new StringBuilder();
        boolean byProject = StringUtils.isNotBlank(project);
        // The header is left out when appending to an existing file, so that file keeps a single
        // header row.
        if (!client.isExistingFileWithAppend()) {
            if (byProject) {
                // Issue-type columns come first in the project form, matching the row order built
                // in the loop below.
                RemoteIssueType.appendCsvHeaderForStatus(builder);
                builder.append(',');
            }
            builder.append("\"Id\",\"Name\",\"Description\",\"Category\"\n");
        }
        int count = 0;
        DefaultRequestHelper helper = client.getRequestHelper();
        if (byProject) {
            helper.makeStandardRequest("/project/" + project + "/statuses");
            // Each element is an issue type carrying its own statuses, so a status used by several
            // types gives several rows: three types with five statuses each give a count of 15.
            for (Object type : helper.getResponseJsonArray()) {
                RemoteIssueType issueType = new RemoteIssueType((JSONObject) type);
                for (Object status : JsonUtils.getJsonArray((JSONObject) type, "statuses")) {
                    issueType.appendCsvForStatus(builder);
                    builder.append(',');
                    appendStatusCsv(builder, (JSONObject) status);
                    count++;
                }
            }
        } else {
            helper.makeStandardRequest("/status");
            for (Object status : helper.getResponseJsonArray()) {
                appendStatusCsv(builder, (JSONObject) status);
                count++;
            }
        }
        // The flag is false when no row was written.
        return client.standardFinishNew(count + " statuses in list", count > 0, builder);
    }

    /**
     * One status as a CSV row.
     */
    private void appendStatusCsv(StringBuilder builder, JSONObject status) {
        // The column order must match the header above; only the last column, the category name
        // nested under statusCategory, has no trailing comma.
        CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(status, "id"));
        CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(status, "name"));
        CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(status, "description"));
        CliUtils.appendDoubleQuoteString(builder, JsonUtils.getString(status, "statusCategory", "name"));
        builder.append('\n');
    }

    /**
     * The status with the name (ignoring case) or id, from the status list read once.
     */
    public RemoteStatus getStatus(String nameOrId, boolean byName, boolean throwIfNotFound) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // The first call reads every status once, whether searching by name or by id.
        if (statusList == null) {
            DefaultRequestHelper helper = client.getRequestHelper();
            helper.makeStandardRequest("/status");
            statusList = new ArrayList<>();
            for (Object object : helper.getResponseJsonArray()) {
                statusList.add(new RemoteStatus((JSONObject) object));
            }
        }
        for (RemoteStatus status : statusList) {
            // Names compare ignoring case, ids as exact strings; the first match in server order
            // is returned.
            if (byName ? nameOrId.equalsIgnoreCase(status.getName()) : nameOrId.equals(status.getIdString())) {
                return status;
            }
        }
        if (throwIfNotFound) {
            throw new Exceptions.ClientException("Status " + CliUtils.quoteString(nameOrId) + " not found.");
        }
        return null;
    }

    /**
     * The application properties the client uses, read once.
     */
    public ApplicationInfo getApplicationInfo() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        if (applicationInfo == null) {
            DefaultRequestHelper helper = client.getRequestHelper();
            // Only the one property key is requested.
            helper.setParameters("?key=" + ApplicationInfo.DATE_COMPLETE);
            helper.makeStandardRequest("/application-properties");
            // The property's value field becomes the date format.
            applicationInfo = new ApplicationInfo(JsonUtils.getString(helper.getResponseJson(), "value"));
        }
        return applicationInfo;
    }

    /**
     * Action: start a reindex of the type (server default when null) with the include options; with the wait option,
     * wait until it ends.
     */
    public String reindex(String type) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Map<String, String> parameters = new HashMap<>();
        if (type != null) {
            // The type is uppercased, so "background" is sent as "BACKGROUND".
            parameters.put("type", type.toUpperCase());
        }
        // Each include flag is always sent, as "false" when its option is absent.
        parameters.put("indexComments", Boolean.toString(client.hasOption(Options.INCLUDE_COMMENTS)));
        parameters.put("indexChangeHistory", Boolean.toString(client.hasOption(Options.INCLUDE_CHANGEHISTORY)));
        parameters.put("indexWorklogs", Boolean.toString(client.hasOption(Options.INCLUDE_WORKLOGS)));
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(RequestType.POST);
        helper.setParameters(parameters);
        helper.makeStandardRequest("/reindex");
        JSONObject json = helper.getResponseJson();
        // The id is the text after "taskId=" in the progress URL: a URL ending "?taskId=10100"
        // gives 10100; with no such text, or text that is not a number, the null default is used.
        Long taskId = CliUtils.getLong(StringUtils.substringAfter(JsonUtils.getString(json, "progressUrl"), "taskId="), null);
        // An empty value is stored when there is no id, so a later taskId reference is still
        // replaced.
        client.getReplaceMap().put("taskId", taskId == null ? "" : taskId.toString());
        // Without the wait option the first response decides the message; with it, the loop ends
        // only once a finish time is present, checking every two seconds.
        while (client.hasOption(Options.WAIT) && StringUtils.isBlank(JsonUtils.getString(json, "finishTime"))) {
            CliUtils.sleep(REINDEX_POLL);
            // With a null task id this asks for the latest reindex rather than a specific one.
            json = getReindexJson(taskId);
        }
        String message = "Reindex " + (StringUtils.isBlank(JsonUtils.getString(json, "finishTime")) ? "started" : "finished")
            + (taskId == null ? "" : " with task id " + taskId) + ".";
        // Only a finished, unsuccessful reindex throws; one that has merely started returns its
        // message.
        if (StringUtils.isNotBlank(JsonUtils.getString(json, "finishTime")) && !JsonUtils.getBoolean(json, "success")) {
            throw new Exceptions.RemoteRestException(message + " It was not successful.");
        }
        return message;
    }

    /**
     * Action: the progress of a reindex task (the last one when null) as labelled lines.
     */
    public String getReindexStatus(Long taskId) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = getReindexJson(taskId);
        StringBuilder builder = new StringBuilder();
        PrettyUtils.appendLine(builder, "Type", JsonUtils.getString(json, "type"));
        PrettyUtils.appendLine(builder, "Progress", JsonUtils.getString(json, "currentProgress"));
        PrettyUtils.appendLine(builder, "Current sub task", JsonUtils.getString(json, "currentSubTask"));
        // Each JSON time is converted through the client's date format helper before printing.
        PrettyUtils.appendLine(builder, "Submitted", client.getDateFormatHelper().getJsonDateAsString(JsonUtils.getString(json, "submittedTime"), true));
        PrettyUtils.appendLine(builder, "Started", client.getDateFormatHelper().getJsonDateAsString(JsonUtils.getString(json, "startTime"), true));
        PrettyUtils.appendLine(builder, "Finished", client.getDateFormatHelper().getJsonDateAsString(JsonUtils.getString(json, "finishTime"), true));
        PrettyUtils.appendLine(builder, "Success", CliUtils.getYesNo(JsonUtils.getBoolean(json, "success")));
        return client.standardFinishNew("Reindex status", builder);
    }

    /**
     * The reindex progress of a task, or of the last one when null.
     */
    private JSONObject getReindexJson(Long taskId) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        // Without a task id no parameter is set, and the request reports the latest reindex.
        if (taskId != null) {
            helper.setParameters("?taskId=" + taskId);
        }
        helper.makeStandardRequest("/reindex");
        return helper.getResponseJson();
    }

    /**
     * Application properties: the complete date format of the user interface.
     */
    public static class ApplicationInfo {
        /**
         * The key of the application property holding the complete date format, used as the
         * request parameter in getApplicationInfo.
         */
        static final String DATE_COMPLETE = "jira.lf.date.complete";

        private final String dateCompleteFormat;

        ApplicationInfo(String dateCompleteFormat) {
            this.dateCompleteFormat = dateCompleteFormat;
        }

        /**
         * The complete date format, a Java date pattern.
         */
        public String getDateCompleteFormat() {
            return dateCompleteFormat;
        }
    }
}
