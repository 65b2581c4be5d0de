/*
 * Site export takes one of two paths: on server it posts the backup form and returns at once,
 * while on Cloud it starts a backup task, polls its progress and then returns the download URL or
 * saves the file. Restore posts the restore form and reads a task id from the returned page. Data
 * export builds its whole script in one StringBuilder through line(), then hands it to
 * standardFinishNew for output.
 */
package com.galdalin.jira.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.RemoteProject;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Exports the site (Cloud backup service, or the server backup form), restores a server export, and exports data as
 * a script of action lines that recreate a project (with its versions and components) or a permission or
 * notification scheme.
 */
public class ExportHelper extends RestHelper {
    /**
     * Milliseconds between progress polls; with MAX_POLLS of 24*4*60 = 5760 polls, Cloud export
     * waits at most 5760 * 15 s = 86400 s, or 24 hours, not counting request time.
     */
    private static final long POLL = 15000;
    private static final int MAX_POLLS = 24 * 4 * 60;
    /**
     * Captures the digits after "taskId=" in the restore page, so a page holding "taskId=10200"
     * yields "10200".
     */
    private static final Pattern TASK_ID = Pattern.compile("taskId=(\\d+)");

    public ExportHelper(JiraClient client) {
        super(client);
    }

    /**
     * Action: export the site. Cloud runs a backup, waits for it and downloads it to the file when one is given;
     * server writes the backup to the file name on the server.
     */
    public String exportSite(String file, boolean exportAttachments) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // On server a blank file name falls back to "export", and the attachments flag is sent as
        // the text "true" or "false"; the page that postForm returns is not read here.
        if (!client.isCloud()) {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("filename", StringUtils.defaultIfBlank(file, "export"));
            parameters.put("options.includeAttachments", Boolean.toString(exportAttachments));
            parameters.put("backup", "Backup");
            postForm("/secure/admin/XmlBackup.jspa", parameters);
            return "Site export started to file " + CliUtils.quoteString(StringUtils.defaultIfBlank(file, "export")) + " on the server.";
        }
        JSONObject json = new JSONObject();
        json.put("cbAttachments", Boolean.toString(exportAttachments));
        // Cloud export is sent with exportToCloud "false" only when the exportForServer option is
        // present.
        json.put("exportToCloud", Boolean.toString(!client.hasOption("exportForServer")));
        DefaultRequestHelper helper = client.getRequestHelper("");
        helper.setRequestType(RequestType.POST);
        helper.setPostData(json);
        helper.makeRequest("/rest/backup/1/export/runbackup");
        // A response without a task id leaves it "", so the polls still run, sending an empty
        // taskId.
        String taskId = StringUtils.defaultIfBlank(value(helper.getResponseJson(), "taskId"), "");
        for (int count = 0; count < MAX_POLLS; count++) {
            // Each poll gets its request helper anew rather than using the one set to POST with
            // the backup data.
            helper = client.getRequestHelper("");
            helper.setParameters("?taskId=" + taskId);
            helper.makeRequest("/rest/backup/1/export/getProgress");
            JSONObject progress = helper.getResponseJson();
            String result = value(progress, "result");
            // A non-blank result marks the backup as finished; it is a path under
            // /plugins/servlet/, and any trailing slash on the server URL is removed first so that
            // the joined URL never holds "//".
            if (StringUtils.isNotBlank(result)) {
                String url = StringUtils.removeEnd(client.getServer(), "/") + "/plugins/servlet/" + result;
                // Without a file the URL is returned rather than downloaded.
                if (StringUtils.isBlank(file)) {
                    return "Site export available for a limited time from " + url + ".";
                }
                try {
                    FileUtilities.writeToFile(download(url), new File(file), null, null);
                } catch (IOException exception) {
                    // A download or write failure is reported as a REST error that names the URL.
                    throw new Exceptions.RemoteRestException("Site export could not be downloaded from " + url + ": " + exception.getMessage());
                }
                return "Site export copied to file " + CliUtils.quoteString(file) + ".";
            }
            // A status containing "fail" or "error" in any case, such as "FAILED", stops the
            // polling with the server's description.
            if (value(progress, "status").toLowerCase().contains("fail") || value(progress, "status").toLowerCase().contains("error")) {
                throw new Exceptions.ClientException("Server reported an error: " + value(progress, "description"));
            }
            // Verbose mode prints the percentage and status after each poll that is neither
            // finished nor failed.
            if (client.getVerbose()) {
                client.getOut().println(value(progress, "progress") + "%. Status: " + value(progress, "status"));
            }
            CliUtils.sleep(POLL);
        }
        // Reached only when all 5760 polls pass without a result or a failure.
        throw new Exceptions.ClientException("Timeout waiting for export to complete.");
    }

    /**
     * Action (server): restore the export in the file parameter (a file name on the server).
     */
    public String restoreExport() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Map<String, String> parameters = new HashMap<>();
        // The file parameter is required and names a file on the server, not a local one.
        parameters.put("filename", client.getRequiredString("file"));
        parameters.put("restore", "Restore");
        String page = postForm("/secure/admin/XmlRestore.jspa", parameters);
        Matcher task = TASK_ID.matcher(page);
        // Only the first task id in the page is used; without one, the message simply omits it.
        return "Restore started" + (task.find() ? " with task id " + task.group(1) : "") + ". Check the server log for its progress.";
    }

    /**
     * Action: write the action lines that recreate a project, permission scheme or notification scheme; without an
     * export type, the type follows from the parameter given.
     */
    public String exportData(String exportType, String project, String permissionScheme, String notificationScheme, int limit, Pattern pattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // An explicit export type wins; otherwise a project picks PROJECT and a permission scheme
        // picks PERMISSIONSCHEME, and anything else falls to NOTIFICATIONSCHEME even when no
        // notification scheme is given. The switch compares case-sensitively, so "project" reaches
        // the default error.
        String type = StringUtils.isNotBlank(exportType) ? exportType : StringUtils.isNotBlank(project) ? "PROJECT"
            : StringUtils.isNotBlank(permissionScheme) ? "PERMISSIONSCHEME" : "NOTIFICATIONSCHEME";
        StringBuilder builder = new StringBuilder();
        switch (type) {
            case "PROJECT":
                RemoteProject remoteProject = client.getProjectHelper().getProjectInternal(project, true);
                // The lead is rendered in the form the platform needs, chosen by the isCloud flag.
                line(builder, "createProject", "project", remoteProject.getKey(), "name", remoteProject.getName(), "description", remoteProject.getDescription(),
                    "lead", remoteProject.getLeadAsString(client.isCloud()), "type", remoteProject.getProjectType());
                String request = RemoteProject.getRequest(remoteProject.getKey());
                // select keeps versions whose name matches the pattern, up to the limit;
                // releaseDate is written as the date parameter, and blank values drop out in
                // line().
                for (JSONObject version : select(getArray(request + "/versions", null, null), "name", limit, pattern)) {
                    line(builder, "addVersion", "project", remoteProject.getKey(), "name", value(version, "name"), "description", value(version, "description"),
                        "startDate", value(version, "startDate"), "date", value(version, "releaseDate"));
                }
                for (JSONObject component : select(getArray(request + "/components", null, null), "name", limit, pattern)) {
                    // The component's assigneeType is written as the defaultAssignee parameter.
                    line(builder, "addComponent", "project", remoteProject.getKey(), "name", value(component, "name"), "description",
                        value(component, "description"), "defaultAssignee", value(component, "assigneeType"));
                }
                break;
            case "PERMISSIONSCHEME":
                // The project is passed along when resolving the scheme, so a scheme can be found
                // through it.
                String schemeId = client.getPermissionSchemeHelper().getPermissionSchemeInternal(permissionScheme, project, true).getIdString();
                JSONObject scheme = getJson("/permissionscheme/" + schemeId, Map.of("expand", "permissions"));
                line(builder, "createPermissionScheme", "name", value(scheme, "name"), "description", value(scheme, "description"));
                // The scheme is fetched a second time with the same expansion to get its
                // permissions array; grants are filtered on their permission key, with holder.type
                // and holder.parameter read as nested paths.
                for (JSONObject grant : select(getArray("/permissionscheme/" + schemeId, Map.of("expand", "permissions"), "permissions"), "permission", limit, pattern)) {
                    line(builder, "addPermission", "permissionScheme", value(scheme, "name"), "permission", value(grant, "permission"),
                        "type", value(grant, "holder.type"), "value", value(grant, "holder.parameter"));
                }
                break;
            case "NOTIFICATIONSCHEME":
                JSONObject notification = getJson(getNotificationSchemeRequest(notificationScheme), Map.of("expand", "all"));
                line(builder, "createNotificationScheme", "name", value(notification, "name"), "description", value(notification, "description"));
                // Without a notificationSchemeEvents list the output holds only the
                // createNotificationScheme line.
                List<?> events = notification.get("notificationSchemeEvents") instanceof List ? (List<?>) notification.get("notificationSchemeEvents") : List.of();
                for (Object object : events) {
                    JSONObject event = (JSONObject) object;
                    // An event without notifications adds nothing; the limit and pattern apply to
                    // each event's notifications separately, matched on notificationType.
                    for (JSONObject entry : select((List<?>) event.getOrDefault("notifications", List.of()), "notificationType", limit, pattern)) {
                        line(builder, "addNotification", "notificationScheme", value(notification, "name"), "event", value(event, "event.name"),
                            "recipientType", value(entry, "notificationType"), "recipient", value(entry, "parameter"));
                    }
                }
                break;
            default:
                throw new Exceptions.ClientException(type + " is not supported as an export type for export data.");
        }
        return client.standardFinishNew("Data exported", builder);
    }

    /**
     * The request of a notification scheme named by id or name.
     */
    private String getNotificationSchemeRequest(String scheme) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // A positive number is used directly as the id, so "10000" gives
        // "/notificationscheme/10000"; "0", negatives and names are looked up in the scheme list
        // instead.
        if (CliUtils.getLong(scheme, -1L) > 0) {
            return "/notificationscheme/" + scheme;
        }
        // Only the first 1000 schemes are requested, so a scheme beyond them is reported as not
        // found.
        JSONObject json = find(getArray("/notificationscheme", Map.of("maxResults", "1000"), "values"), scheme);
        if (json == null) {
            throw new Exceptions.ClientException("Notification scheme " + CliUtils.quoteString(scheme) + " not found.");
        }
        return "/notificationscheme/" + value(json, "id");
    }

    /**
     * One action line with the parameters (name and value pairs) that have values.
     */
    private static void line(StringBuilder builder, String action, String... namesAndValues) {
        // For example, line(b, "addVersion", "project", "ABC", "description", "") appends
        // "--action addVersion --project" followed by ABC double-quoted by
        // CliUtils.doubleQuoteString, then a newline, because the blank description is skipped.
        builder.append("--action ").append(action);
        // Arguments are read as name and value pairs; a trailing name without a value is ignored.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            if (StringUtils.isNotBlank(namesAndValues[i + 1])) {
                builder.append(" --").append(namesAndValues[i]).append(' ').append(CliUtils.doubleQuoteString(namesAndValues[i + 1]));
            }
        }
        builder.append('\n');
    }
}
