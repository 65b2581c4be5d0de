package com.galdalin.jira.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;
import com.galdalin.jira.cli.I18n;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.converters.DefaultConverter;
import com.galdalin.jira.cli.fields.Field;
import com.galdalin.jira.cli.fields.FieldConstants;
import com.galdalin.jira.cli.fields.FieldMeta;
import com.galdalin.jira.cli.fields.Fields;
import com.galdalin.jira.cli.fields.FieldsMeta;
import com.galdalin.jira.cli.objects.NameValueEntry;
import com.galdalin.jira.cli.objects.RemoteIssue;
import com.galdalin.jira.cli.objects.RemoteIssueType;
import com.galdalin.jira.cli.objects.RemoteProject;
import com.galdalin.jira.cli.objects.RemoteTransition;
import com.galdalin.jira.cli.objects.RemoteUser;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Creates, updates, gets, lists, counts, assigns, transitions, archives and deletes issues. Field values come from the
 * standard parameters (summary, priority, components, ...) and from field parameters written name=value.
 */
public class IssueHelper extends RestHelper {
    private static final int MAX_RESULTS = 100;
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    protected final Map<String, RemoteProject> projectCache = new HashMap<>();

    public IssueHelper(JiraClient client) {
        super(client);
    }

    /**
     * Action: run the action lines for each issue that the JQL (and project) find.
     *
     * @param outputFormat Above 1 reads all fields of each issue.
     */
    public String runFromIssueList(String jql, String project, int limit, int outputFormat) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteIssue> list = new ArrayList<>();
        for (JSONObject json : search(getJql(jql, project), limit, outputFormat > 1 ? "*all" : "project,issuetype,summary")) {
            list.add(new RemoteIssue(client, json));
        }
        return new RunTrackingHelper(client, true).run(list);
    }

    /**
     * Action: create an issue in the project (or the parent's project) with the fields of the parameters.
     */
    public String createIssue(String project, String issueType, String parent) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String projectKey = StringUtils.isNotBlank(project) ? project : getIssueSimple(parent).getProjectKey();
        RemoteProject remoteProject = getProject(projectKey);
        RemoteIssueType type = client.getIssueTypeHelper().getIssueType(issueType, remoteProject);
        if (StringUtils.isNotBlank(parent) && !type.isSubtask()) {
            throw new Exceptions.ClientException(client.getText(I18n.error_issues_subtaskTypeRequired));
        }
        Fields fields = new Fields();
        fields.setField(FieldConstants.PROJECT, JsonUtils.getElementJson("key", remoteProject.getKey()));
        fields.setField(FieldConstants.ISSUE_TYPE, JsonUtils.getElementJson("id", type.getIdString()));
        if (StringUtils.isNotBlank(parent)) {
            fields.setField(FieldConstants.PARENT, JsonUtils.getElementJson("key", parent));
        }
        updateFieldsFromParameters(fields, remoteProject);
        updateFieldsFromCustomFieldParameters(fields, remoteProject);
        RemoteIssue issue = createIssue(remoteProject, fields, false);
        client.getCommentHelper().addCommentForCombinedOperation(issue.getKey());
        return client.getText(I18n.completion_issues_create, issue.getKey());
    }

    /**
     * Create an issue with the fields in a project.
     *
     * @param quiet Leave the replacement variables and the reference as they are.
     */
    public RemoteIssue createIssue(RemoteProject project, Fields fields, boolean quiet) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = toJson(fields);
        json.putIfAbsent(FieldConstants.PROJECT, JsonUtils.getElementJson("key", project.getKey()));
        JSONObject body = new JSONObject();
        body.put("fields", json);
        JSONObject answer = send(RequestType.POST, "/issue", body);
        RemoteIssue issue = new RemoteIssue(client, answer);
        if (!quiet) {
            issue.setReplacementVariables(client.getReplaceMap());
            client.getReplaceMap().put("issueUrl", issue.getViewUrl(client.getServer()));
            client.setReferenceReplacement(issue.getKey());
        }
        return issue;
    }

    /**
     * Action: delete an issue and its subtasks. A missing issue is an error, or with continue an ignored request.
     */
    public String deleteIssue(String issue, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        try {
            send(RequestType.DELETE, "/issue/" + issue + "?deleteSubtasks=true", null);
        } catch (Exceptions.RemoteResourceNotFoundException exception) {
            return failOrIgnore("Issue " + issue + " not found.", doContinue);
        }
        return "Issue " + issue + " deleted.";
    }

    /**
     * Action: update an issue, or each issue that the JQL finds, with the fields of the parameters.
     */
    public String updateIssue(String issue, String jql, boolean suppressNotify) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<String> keys = getKeys(issue, jql);
        for (String key : keys) {
            RemoteIssue remoteIssue = getIssueSimple(key);
            Fields fields = new Fields();
            updateFieldsFromParameters(fields, remoteIssue.getProject());
            updateFieldsFromCustomFieldParameters(fields, remoteIssue.getProject());
            if (StringUtils.isNotBlank(client.getString("parent"))) {
                fields.setField(FieldConstants.PARENT, JsonUtils.getElementJson("key", client.getString("parent")));
            }
            putIssue(key, toJson(fields), null, suppressNotify);
            client.getCommentHelper().addCommentForCombinedOperation(key);
            remoteIssue.setReplacementVariables(client.getReplaceMap());
        }
        return keys.size() == 1 ? client.getText(I18n.completion_issues_update, keys.get(0)) : keys.size() + " issues updated.";
    }

    /**
     * Action: update the first issue that the JQL finds, or create one when it finds none.
     */
    public String createOrUpdate(String jql, String project, String issueType, String parent, boolean suppressNotify)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<JSONObject> found = search(jql, 1, "project");
        return found.isEmpty() ? createIssue(project, issueType, parent) : updateIssue(value(found.get(0), "key"), null, suppressNotify);
    }

    /**
     * Action: assign an issue; -1 or @default means automatic, blank means unassigned.
     */
    public String assignIssue(String issue, String assignee) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String key = client.isCloud() ? "accountId" : "name";
        JSONObject json = new JSONObject();
        if (StringUtils.isBlank(assignee)) {
            json.put(key, null);
        } else if (assignee.equals("-1") || assignee.equalsIgnoreCase("@default")) {
            json.put(key, "-1");
        } else {
            json.put(key, getUserIdentity(assignee));
        }
        send(RequestType.PUT, "/issue/" + issue + "/assignee", json);
        return "Issue " + issue + (StringUtils.isBlank(assignee) ? " unassigned." : " assigned to " + assignee + ".");
    }

    /**
     * Action: transition an issue (by transition name or id) with the fields of the parameters and a comment.
     */
    public String transitionIssue(String issue, String transition, String comment, String role, String group) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteTransition remoteTransition = RemoteTransition.findByNameOrIdIgnoreCase(transition, getTransitions(issue));
        if (remoteTransition == null) {
            throw new Exceptions.ClientException("Transition " + CliUtils.quoteString(transition) + " is not valid for issue " + issue + ".");
        }
        RemoteIssue remoteIssue = getIssueSimple(issue);
        Fields fields = new Fields();
        updateFieldsFromParameters(fields, remoteIssue.getProject());
        updateFieldsFromCustomFieldParameters(fields, remoteIssue.getProject());
        JSONObject json = new JSONObject();
        json.put("transition", JsonUtils.getElementJson("id", remoteTransition.getIdString()));
        if (!fields.isEmpty()) {
            json.put("fields", toJson(fields));
        }
        if (StringUtils.isNotBlank(comment)) {
            JSONObject add = JsonUtils.getElementJson("body", comment);
            if (StringUtils.isNotBlank(role) || StringUtils.isNotBlank(group)) {
                JSONObject visibility = JsonUtils.getElementJson("type", StringUtils.isNotBlank(role) ? "role" : "group");
                visibility.put("value", StringUtils.isNotBlank(role) ? role : group);
                add.put("visibility", visibility);
            }
            JSONArray comments = new JSONArray();
            comments.add(JsonUtils.getElementJson("add", ""));
            ((JSONObject) comments.get(0)).put("add", add);
            json.put("update", new JSONObject(Map.of("comment", comments)));
        }
        send(RequestType.POST, "/issue/" + issue + "/transitions", json);
        remoteIssue.setReplacementVariables(client.getReplaceMap());
        return "Successfully transitioned issue " + issue + " with transition " + CliUtils.quoteString(remoteTransition.getName()) + ".";
    }

    /**
     * Action: an issue as labelled lines; output format 2 adds the other fields by name.
     */
    public String getIssue(String issue, boolean suppressId, int outputFormat) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = getJson("/issue/" + issue, Map.of("expand", "names"));
        RemoteIssue remoteIssue = new RemoteIssue(client, json);
        remoteIssue.setReplacementVariables(client.getReplaceMap());
        StringBuilder builder = new StringBuilder();
        PrettyUtils.appendLine(builder, "Key", remoteIssue.getKey());
        if (!suppressId) {
            PrettyUtils.appendLine(builder, "Id", remoteIssue.getIdString());
        }
        String[][] standard = {{"Project", "project.key"}, {"Type", "issuetype.name"}, {"Summary", "summary"}, {"Status", "status.name"},
            {"Priority", "priority.name"}, {"Assignee", "assignee.displayName"}, {"Reporter", "reporter.displayName"}, {"Created", "created"},
            {"Updated", "updated"}, {"Due date", "duedate"}, {"Components", "components"}, {"Affects versions", "versions"},
            {"Fix versions", "fixVersions"}, {"Labels", "labels"}, {"Parent", "parent.key"}, {"Description", "description"}};
        JSONObject fields = JsonUtils.getJson(json, "fields");
        for (String[] entry : standard) {
            String text = value(fields, entry[1]);
            PrettyUtils.appendLine(builder, entry[0], entry[0].equals("Created") || entry[0].equals("Updated")
                ? client.getDateFormatHelper().getJsonDateAsString(text, true) : text);
        }
        if (outputFormat > 1) {
            JSONObject names = JsonUtils.getJson(json, "names");
            for (Object key : fields.keySet()) {
                Field field = remoteIssue.getFields().get((String) key);
                if (((String) key).startsWith("customfield_") && field != null) {
                    PrettyUtils.appendLine(builder, StringUtils.defaultIfBlank(value(names, (String) key), (String) key), field.getString());
                }
            }
        }
        return client.standardFinishNew(client.getText(I18n.completion_issues_get, issue), builder);
    }

    /**
     * Action: the number of issues that the JQL (and project) find.
     */
    public String getIssueCount(String jql, String project) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        int count = count(getJql(jql, project));
        client.getReplaceMap().put("issueCount", Integer.toString(count));
        return count + " issues found.";
    }

    /**
     * The number of issues of a project (that the JQL finds, when given).
     *
     * @param throwOnError Throw on a server error rather than count 0.
     */
    public int getIssueCount(String jql, RemoteProject project, boolean throwOnError) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        try {
            return count(getJql(jql, project.getKey()));
        } catch (Exceptions.RemoteRestException exception) {
            if (throwOnError) {
                throw exception;
            }
            return 0;
        }
    }

    /**
     * The issue of a project updated last, or null when it has none.
     */
    public RemoteIssue getLastUpdatedIssue(RemoteProject project) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<JSONObject> list = search("project = \"" + project.getKey() + "\" order by updated desc", 1, "summary,updated");
        return list.isEmpty() ? null : new RemoteIssue(client, list.get(0));
    }

    /**
     * Action: the change history of the issue parameter as CSV, one row per changed field; the regex matches field
     * names.
     */
    public String getIssueHistoryList() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String issue = client.getRequiredString("issue");
        int limit = client.getInt("limit");
        Pattern pattern = client.getRegexPattern();
        JSONObject json = getJson("/issue/" + issue, Map.of("expand", "changelog", "fields", "summary"));
        List<JSONObject> rows = new ArrayList<>();
        JSONArray histories = JsonUtils.getJsonArray(JsonUtils.getJson(json, "changelog"), "histories");
        for (Object history : histories == null ? new JSONArray() : histories) {
            JSONObject entry = (JSONObject) history;
            for (JSONObject item : select(JsonUtils.getJsonArray(entry, "items"), "field", limit - rows.size(), pattern)) {
                JSONObject row = new JSONObject(item);
                row.put("id", value(entry, "id"));
                row.put("author", value(entry, "author.displayName"));
                row.put("created", client.getDateFormatHelper().getJsonDateAsString(value(entry, "created"), true));
                rows.add(row);
            }
        }
        return finishCsv(rows.size() + " history entries in list for issue " + issue, rows, new String[] {"Id", "Author", "Created", "Field", "From", "To"},
            "id", "author", "created", "field", "fromString", "toString");
    }

    /**
     * Action: the issues that the JQL (and project) find as CSV; output format 2 adds more fields.
     */
    public String getIssueList(String jql, String project, Integer limit, Integer outputFormat, boolean withId) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<JSONObject> list = getIssueListJson(getJql(jql, project), limit == null ? Integer.MAX_VALUE : limit);
        List<String> headers = new ArrayList<>(Arrays.asList("Key", "Id", "Project", "Type", "Summary", "Status", "Priority", "Assignee"));
        List<String> paths = new ArrayList<>(Arrays.asList("key", "id", "fields.project.key", "fields.issuetype.name", "fields.summary", "fields.status.name",
            "fields.priority.name", "fields.assignee.displayName"));
        if (!withId) {
            headers.remove(1);
            paths.remove(1);
        }
        if (outputFormat != null && outputFormat > 1) {
            headers.addAll(Arrays.asList("Reporter", "Created", "Updated", "Labels", "Components", "Fix Versions"));
            paths.addAll(Arrays.asList("fields.reporter.displayName", "fields.created", "fields.updated", "fields.labels", "fields.components", "fields.fixVersions"));
        }
        return finishCsv(list.size() + " issues in list", list, headers.toArray(new String[0]), paths.toArray(new String[0]));
    }

    /**
     * The issues that the JQL (and project) find, up to the limit.
     */
    public List<RemoteIssue> getIssueList(String jql, String project, int limit) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteIssue> list = new ArrayList<>();
        for (JSONObject json : getIssueListJson(getJql(jql, project), limit)) {
            list.add(new RemoteIssue(client, json));
        }
        return list;
    }

    /**
     * Issue JSON of a search with the fields lists show.
     */
    private List<JSONObject> getIssueListJson(String jql, int limit) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return search(jql, limit, "project,issuetype,summary,status,priority,assignee,reporter,created,updated,labels,components,fixVersions,parent");
    }

    /**
     * Action: the transitions an issue can take now, as CSV.
     */
    public String getTransitionList(String issue, int outputFormat) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteTransition> list = getTransitions(issue);
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            RemoteTransition.appendCsvHeader(builder, outputFormat);
            builder.append('\n');
        }
        for (RemoteTransition transition : list) {
            transition.appendCsv(builder, outputFormat);
            builder.append('\n');
        }
        return client.standardFinishNew(list.size() + " transitions in list for issue " + issue, list.size() > 0, builder);
    }

    /**
     * The transitions of an issue with their fields.
     */
    private List<RemoteTransition> getTransitions(String issue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteTransition> list = new ArrayList<>();
        for (Object object : getArray("/issue/" + issue + "/transitions", Map.of("expand", "transitions.fields"), "transitions")) {
            list.add(new RemoteTransition((JSONObject) object));
        }
        return list;
    }

    /**
     * Action: archive an issue, or the issues that the JQL finds. A missing issue is an error, or with continue skipped.
     */
    public String archiveIssues(String issue, String jql, boolean suppressNotify, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<String> keys = getKeys(issue, jql);
        return changeArchive(keys, true, suppressNotify, doContinue);
    }

    /**
     * Action: restore an archived issue. A missing issue is an error, or with continue an ignored request.
     */
    public String unarchiveIssue(String issue, boolean suppressNotify, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return changeArchive(List.of(issue), false, suppressNotify, doContinue);
    }

    /**
     * Archive or restore issues: on Cloud in one request, on server one request per issue.
     */
    private String changeArchive(List<String> keys, boolean archive, boolean suppressNotify, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        int count = 0;
        if (client.isCloud()) {
            JSONArray array = new JSONArray();
            array.addAll(keys);
            JSONObject answer = send(RequestType.PUT, archive ? "/issue/archive" : "/issue/unarchive", new JSONObject(Map.of("issueIdsOrKeys", array)));
            count = CliUtils.getLong(value(answer == null ? new JSONObject() : answer, "numberOfIssuesUpdated"), (long) keys.size()).intValue();
        } else {
            for (String key : keys) {
                try {
                    send(RequestType.PUT, "/issue/" + key + (archive ? "/archive" : "/restore") + "?notifyUsers=" + !suppressNotify, null);
                    count++;
                } catch (Exceptions.RemoteResourceNotFoundException exception) {
                    failOrIgnore("Issue " + key + " not found.", doContinue);
                }
            }
        }
        return count + " issues " + (archive ? "archived." : "restored.");
    }

    /**
     * Action: the archived issues (of a project when given) whose keys match the pattern, as CSV.
     */
    public String getArchivedIssueList(String project, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<JSONObject> list = getArchivedIssues(project, limit, pattern);
        return finishCsv(list.size() + " archived issues in list", list, new String[] {"Key", "Summary", "Archived Date", "Archived By", "Project Archived"},
            "key", "fields.summary", "fields." + FieldConstants.ARCHIVEDDATE, "fields." + FieldConstants.ARCHIVEDBY + ".displayName",
            "fields." + FieldConstants.PROJECTARCHIVED);
    }

    /**
     * Action: run the action lines for each archived issue.
     */
    public String runFromArchivedIssueList(String project, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return new RunTrackingHelper(client, true).run(entries(getArchivedIssues(project, limit, pattern), "issue", "key", "issueId", "id"));
    }

    /**
     * The archived issues of the archive search (of a project when given), up to the limit.
     */
    private List<JSONObject> getArchivedIssues(String project, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Map<String, String> parameters = new HashMap<>();
        if (StringUtils.isNotBlank(project)) {
            parameters.put("projectKey", project);
        }
        return pages("/search/archive", parameters, "issues", limit, pattern, "key", MAX_RESULTS);
    }

    /**
     * Action: add labels to an issue or remove them (separated by blanks or commas).
     */
    public String addOrRemoveLabelsForIssue(String issue, String labels, boolean add, boolean suppressNotify) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONArray operations = new JSONArray();
        for (String label : getLabels(labels)) {
            operations.add(JsonUtils.getElementJson(add ? "add" : "remove", label));
        }
        putIssue(issue, null, new JSONObject(Map.of("labels", operations)), suppressNotify);
        return operations.size() + " labels " + (add ? "added to" : "removed from") + " issue " + issue + ".";
    }

    /**
     * The issue with its project, type, parent and summary.
     */
    public RemoteIssue getIssueSimple(String issue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return getRemoteIssueRestWithSpecificFields(issue, "project,issuetype,parent,summary");
    }

    /**
     * The issue with all its fields.
     */
    public RemoteIssue getRemoteIssueRest(String issue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return new RemoteIssue(client, getJson("/issue/" + issue, null));
    }

    /**
     * The issue with all its fields and their metadata (from the edit metadata, else from all fields).
     */
    public RemoteIssue getRemoteIssueRestAllMeta(String issue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = getJson("/issue/" + issue, Map.of("expand", "names,schema,editmeta"));
        RemoteIssue remoteIssue = new RemoteIssue(client, json);
        JSONObject meta = JsonUtils.getJson(JsonUtils.getJson(json, "editmeta"), "fields");
        remoteIssue.getFields().setMeta(meta != null && !meta.isEmpty() ? new FieldsMeta(meta) : client.getCacheHelper().getAllFieldsMeta());
        return remoteIssue;
    }

    /**
     * The issue with all fields and its edit metadata, set up to record the fields changed afterwards.
     */
    public RemoteIssue getRemoteIssueRestForUpdate(String key) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteIssue issue = getRemoteIssueRestAllMeta(key);
        issue.getFields().trackUpdates();
        return issue;
    }

    /**
     * The issue with the fields named (comma separated).
     */
    public RemoteIssue getRemoteIssueRestWithSpecificFields(String key, String commaFields) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return new RemoteIssue(client, getJson("/issue/" + key, Map.of("fields", commaFields)));
    }

    /**
     * Give an issue's fields the converter of its project.
     */
    public void setDefaultConverter(RemoteIssue issue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        issue.getFields().setConverter(getNewDefaultConverter(issue.getProjectKey()));
    }

    /**
     * A converter between names and ids for a project.
     */
    public DefaultConverter getNewDefaultConverter(String projectKey) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return new DefaultConverter(client, getProject(projectKey));
    }

    /**
     * The project with its issue types, read once.
     */
    public RemoteProject getProject(String projectKey) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteProject project = projectCache.get(projectKey);
        if (project == null) {
            project = client.getProjectHelper().getProjectInternal(projectKey, true);
            projectCache.put(projectKey, project);
        }
        return project;
    }

    /**
     * The create metadata of the fields of an issue type in a project.
     */
    public FieldsMeta getCreateMeta(String projectKey, String issueTypeId) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        try {
            if (client.includeCreateMetaData()) {
                Map<String, String> parameters = Map.of("maxResults", "1000");
                return new FieldsMeta(getArray("/issue/createmeta/" + projectKey + "/issuetypes/" + issueTypeId, parameters, "values"));
            }
            JSONObject json = getJson("/issue/createmeta", Map.of("projectKeys", projectKey, "issuetypeIds", issueTypeId, "expand", "projects.issuetypes.fields"));
            JSONArray projects = JsonUtils.getJsonArray(json, "projects");
            JSONArray types = projects == null || projects.isEmpty() ? null : JsonUtils.getJsonArray((JSONObject) projects.get(0), "issuetypes");
            JSONObject fields = types == null || types.isEmpty() ? null : JsonUtils.getJson((JSONObject) types.get(0), "fields");
            return new FieldsMeta(fields == null ? new JSONObject() : fields);
        } catch (Exceptions.RemoteRestException exception) {
            throw new Exceptions.ClientException(client.getText(I18n.error_issues_retrievingCreateMetadata, issueTypeId, projectKey) + " " + CliUtils.exceptionMessage(exception));
        }
    }

    /**
     * The fields of the fieldExcludes parameter (names or ids) as ids of the metadata; unknown ones are errors.
     */
    public List<String> getValidated3rdPartyFieldExcludeList(FieldsMeta fieldsMeta) throws Exceptions.ClientException {
        List<String> list = new ArrayList<>();
        for (String field : CsvUtilities.csvDataAsListWithSingleQuote(client.getString("fieldExcludes"))) {
            FieldMeta meta = fieldsMeta.find(FieldConstants.fromCliName(field));
            if (meta == null) {
                throw new Exceptions.ClientException("Field " + CliUtils.quoteString(field) + " to exclude is not a field of the issue.");
            }
            list.add(meta.getId());
        }
        return list;
    }

    /**
     * Set an issue's fields from the standard parameters.
     */
    public void updateFieldsFromParameters(RemoteIssue issue, RemoteProject project) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        updateFieldsFromParameters(issue.getFields(), project);
    }

    /**
     * Set fields from the standard parameters that are given.
     */
    public void updateFieldsFromParameters(Fields fields, RemoteProject project) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        for (String text : new String[] {"summary", "description", "environment"}) {
            if (client.getStringOrNull(text) != null) {
                fields.setField(text, client.getString(text));
            }
        }
        if (StringUtils.isNotBlank(client.getString("priority"))) {
            fields.setField("priority", JsonUtils.getElementJson("name", client.getString("priority")));
        }
        if (StringUtils.isNotBlank(client.getString("security"))) {
            String security = client.getString("security");
            fields.setField("security", JsonUtils.getElementJson(CliUtils.getLong(security, -1L) > 0 ? "id" : "name", security));
        }
        for (String user : new String[] {"assignee", "reporter"}) {
            if (StringUtils.isNotBlank(client.getString(user))) {
                fields.setField(user, JsonUtils.getElementJson(client.isCloud() ? "accountId" : "name", getUserIdentity(client.getString(user))));
            }
        }
        String[][] lists = {{"components", "components"}, {"affectsVersions", "versions"}, {"fixVersions", "fixVersions"}};
        for (String[] list : lists) {
            if (client.getStringOrNull(list[0]) != null) {
                JSONArray array = new JSONArray();
                for (String name : CsvUtilities.csvDataAsListWithSingleQuote(client.getString(list[0]))) {
                    array.add(JsonUtils.getElementJson(CliUtils.getLong(name, -1L) > 0 ? "id" : "name", name));
                }
                fields.setField(list[1], array);
            }
        }
        if (client.getStringOrNull("labels") != null) {
            fields.setField("labels", getLabels(client.getString("labels")));
        }
        if (StringUtils.isNotBlank(client.getString("date"))) {
            fields.setField("duedate", client.getDateFormatHelper().convertDateStringWithException(client.getString("date"), DATE_FORMAT));
        }
        if (StringUtils.isNotBlank(client.getString("estimate")) || StringUtils.isNotBlank(client.getString("originalEstimate"))) {
            JSONObject tracking = new JSONObject();
            if (StringUtils.isNotBlank(client.getString("estimate"))) {
                tracking.put("remainingEstimate", client.getString("estimate"));
            }
            if (StringUtils.isNotBlank(client.getString("originalEstimate"))) {
                tracking.put("originalEstimate", client.getString("originalEstimate"));
            }
            fields.setField("timetracking", tracking);
        }
    }

    /**
     * Set fields from the field parameters (name=value, the name or id of any field), with values shaped by the
     * field's schema.
     */
    public void updateFieldsFromCustomFieldParameters(Fields fields, RemoteProject project) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        for (NameValueEntry entry : getCustomFieldEntryListFromParameters()) {
            FieldMeta meta = client.getFieldHelper().getFieldMeta(FieldConstants.fromCliName(entry.getName()), true, true);
            fields.setField(meta.getId(), client.getFieldHelper().getJsonValue(meta, entry.getValueAsString()));
        }
    }

    /**
     * The field parameters as name and value entries.
     */
    public List<NameValueEntry> getCustomFieldEntryListFromParameters() throws Exceptions.ClientException {
        List<NameValueEntry> list = new ArrayList<>();
        String[] fields = client.getStringArrayOrNull("field");
        for (String field : fields == null ? new String[0] : fields) {
            int index = field.indexOf('=');
            if (index <= 0) {
                throw new Exceptions.ClientException("Field parameter " + CliUtils.quoteString(field) + " must be written name=value.");
            }
            list.add(new NameValueEntry(field.substring(0, index).trim(), field.substring(index + 1)));
        }
        return list;
    }

    /**
     * The issue given, else the issues that the JQL finds.
     */
    private List<String> getKeys(String issue, String jql) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<String> keys = new ArrayList<>();
        if (StringUtils.isNotBlank(issue)) {
            keys.add(issue);
        } else {
            for (JSONObject json : search(jql, Integer.MAX_VALUE, "project")) {
                keys.add(value(json, "key"));
            }
        }
        return keys;
    }

    /**
     * The search JQL: the JQL, restricted to a project when one is given.
     */
    private static String getJql(String jql, String project) {
        String projectJql = StringUtils.isBlank(project) ? "" : "project = \"" + project + "\"";
        return StringUtils.isBlank(jql) ? projectJql : projectJql.isEmpty() ? jql : projectJql + " AND (" + jql + ")";
    }

    /**
     * The issues of a search with the fields named, up to the limit, paging.
     */
    protected List<JSONObject> search(String jql, int limit, String fields) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("jql", jql);
        parameters.put("fields", fields);
        return pages("/search", parameters, "issues", limit, null, "key", Math.min(limit, MAX_RESULTS));
    }

    /**
     * The number of issues a JQL finds.
     */
    private int count(String jql) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("jql", jql);
        parameters.put("maxResults", "0");
        return CliUtils.getLong(value(getJson("/search", parameters), "total"), 0L).intValue();
    }

    /**
     * Update an issue with fields and update operations (either may be null).
     */
    void putIssue(String key, JSONObject fields, JSONObject update, boolean suppressNotify) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = new JSONObject();
        if (fields != null && !fields.isEmpty()) {
            json.put("fields", fields);
        }
        if (update != null) {
            json.put("update", update);
        }
        String parameters = (suppressNotify ? "&notifyUsers=false" : "") + (client.overrideScreenSecurity() ? "&overrideScreenSecurity=true" : "");
        send(RequestType.PUT, "/issue/" + key + parameters.replaceFirst("^&", "?"), json);
    }

    /**
     * The fields as request JSON.
     */
    static JSONObject toJson(Fields fields) {
        JSONObject json = new JSONObject();
        for (String key : fields.keySet()) {
            json.put(key, fields.get(key).getJsonValue(true));
        }
        return json;
    }

    /**
     * Labels separated by blanks or commas.
     */
    private static List<String> getLabels(String labels) {
        List<String> list = new ArrayList<>();
        for (String label : StringUtils.defaultString(labels).split("[\\s,]+")) {
            if (!label.isEmpty()) {
                list.add(label);
            }
        }
        return list;
    }

    /**
     * A user as requests name it: the user name on server, the account id on Cloud.
     */
    private String getUserIdentity(String user) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteUser remoteUser = client.getUserHelper().getRemoteUserInternal(user, true, true);
        return client.isCloud() ? remoteUser.getUserKey() : remoteUser.getUserId();
    }
}
