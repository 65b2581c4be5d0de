package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.entities.IdEntity;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.fields.Fields;

import java.io.PrintStream;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * An issue: id, key and its fields. It keeps its client for output and for its project.
 */
public class RemoteIssue extends IdEntity {

    protected final JiraClient client;
    protected final JSONObject json;
    protected final String key;
    protected Fields fields;
    protected RemoteProject project;

    public RemoteIssue(JiraClient client, JSONObject json) {

        this(client, json, JsonUtils.getStringOrNull(json, "key"));

    }

    /**
     * An issue from its JSON, or known only by its key when the JSON is null.
     *
     * @param client The client.
     * @param json The issue JSON, or null.
     * @param key The key.
     */
    public RemoteIssue(JiraClient client, JSONObject json, String key) {

        super(json == null ? null : JsonUtils.getLongOrNull(json, "id"));
        this.client = client;
        this.json = json == null ? JsonUtils.getElementJson("key", key) : json;
        this.key = key;
        fields = new Fields(JsonUtils.getJson(json, "fields"), null);

    }

    public String getKey() {

        return key;

    }

    /**
     * Entity properties of an issue are addressed by its key.
     *
     * @return The key.
     */
    @Override
    public String getPrimaryEntityKey() {

        return key;

    }

    /**
     * The project key from the issue's project field, else from the issue key.
     *
     * @return The project key.
     */
    public String getProjectKey() {

        String projectKey = JsonUtils.getStringOrNull(json, "fields", "project", "key");
        return projectKey != null || key == null ? projectKey : key.replaceFirst("-[0-9]+$", "");

    }

    /**
     * The project: as set, else as the issue's project field describes it.
     *
     * @return The project.
     */
    public RemoteProject getProject() {

        if (project == null) {
            JSONObject projectJson = JsonUtils.getJson(JsonUtils.getJson(json, "fields"), "project");
            project = projectJson != null ? new RemoteProject(projectJson) : new RemoteProject(getProjectKey());
        }
        return project;

    }

    public void setProject(RemoteProject project) {

        this.project = project;

    }

    /**
     * The issue type name.
     *
     * @return The name, or "" when not known.
     */
    public String getIssueType() {

        return JsonUtils.getString(JsonUtils.getJson(json, "fields"), "issuetype", "name");

    }

    /**
     * Whether the issue type is a subtask type.
     *
     * @return True for a subtask.
     */
    public boolean isSubtask() {

        return JsonUtils.getBoolean(JsonUtils.getJson(json, "fields"), "issuetype", "subtask");

    }

    public boolean hasParent() {

        return getParentKey() != null;

    }

    /**
     * The parent as its parent field describes it.
     *
     * @return The parent, or null.
     */
    public RemoteIssue getParent() {

        JSONObject parent = JsonUtils.getJson(JsonUtils.getJson(json, "fields"), "parent");
        return parent == null ? null : new RemoteIssue(client, parent);

    }

    public String getParentKey() {

        return JsonUtils.getStringOrNull(json, "fields", "parent", "key");

    }

    public Fields getFields() {

        return fields;

    }

    /**
     * The same issue with other fields.
     *
     * @param newFields The fields.
     * @return The copy.
     * @throws ClientException On a client error.
     * @throws RemoteRestException When the server fails.
     */
    public RemoteIssue clone(Fields newFields) throws ClientException, RemoteRestException {

        RemoteIssue issue = new RemoteIssue(client, json, key);
        issue.fields = newFields;
        issue.project = project;
        return issue;

    }

    /**
     * The web address of the issue.
     *
     * @param server The server address.
     * @return The address.
     */
    public String getViewUrl(String server) {

        return server + "/browse/" + key;

    }

    /**
     * Where verbose output goes.
     *
     * @return The client's output when verbose, else null.
     */
    public PrintStream getVerboseOut() {

        return client != null && client.getVerbose() ? client.getOut() : null;

    }

    @Override
    public JSONObject getJson() {

        return json;

    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        replaceMap.put("issue", key);
        replaceMap.put("issueId", getIdString());
        replaceMap.put("project", getProjectKey());

    }
}
