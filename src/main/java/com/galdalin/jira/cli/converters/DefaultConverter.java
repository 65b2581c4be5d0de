/*
 * Turns one project's component ids and names, custom field option ids and group names or ids into
 * each other by GET requests through the client's shared request helper. Option values are kept
 * for the life of the converter. The component map is read on first use and dropped by
 * setRemoteProject, so the next lookup reads the new project's components. Failed requests are
 * swallowed: lookups then give back their input unchanged, or null for groups.
 */
package com.galdalin.jira.cli.converters;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.RemoteGroup;
import com.galdalin.jira.cli.objects.RemoteProject;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Converts ids and names of one project's components, of custom field options and of groups by asking the server;
 * answers are kept. What the server does not know is returned unchanged.
 */
public class DefaultConverter implements Converter, ProjectConverter, UserConverter {

    protected final JiraClient client;
    protected RemoteProject project;
    /**
     * Null until getComponentNames fills it with id to name entries.
     */
    protected Map<String, String> componentNames;
    /**
     * Option id to value; never cleared, so each id is asked of the server at most once.
     */
    protected final Map<String, String> options = new HashMap<>();

    public DefaultConverter(JiraClient client, RemoteProject project) {

        this.client = client;
        this.project = project;

    }

    @Override
    public void setRemoteProject(RemoteProject project) {

        this.project = project;
        // Clearing the map stops lookups from answering with the previous project's components.
        componentNames = null;

    }

    /**
     * The option's value from the customFieldOption resource.
     */
    @Override
    public String convertOptionId(String id) {

        return options.computeIfAbsent(id, key -> {
            JSONObject json = get("/customFieldOption/" + key);
            String value = JsonUtils.getString(json, "value");
            // An empty value keeps the id, so option 10001 with no value maps to "10001" and stays
            // cached that way.
            return value.isEmpty() ? key : value;
        });

    }

    @Override
    public String convertComponentToName(String id) {

        return getComponentNames().getOrDefault(id, id);

    }

    @Override
    public String convertComponentToId(String name) {

        for (Map.Entry<String, String> entry : getComponentNames().entrySet()) {
            // Names match ignoring case and ids match exactly, so "backend" finds a component
            // named "Backend"; with duplicate names, the first found in the map's order wins.
            if (entry.getValue().equalsIgnoreCase(name) || entry.getKey().equals(name)) {
                return entry.getKey();
            }
        }
        // Unknown names pass through unchanged.
        return name;

    }

    /**
     * The group named or with the id, from the group picker.
     */
    @Override
    public RemoteGroup getRemoteGroup(String value) {

        // The picker can return groups that only partly match the query, so the loop below keeps
        // only an exact name or id.
        JSONObject json = get("/groups/picker?maxResults=1000&query=" + URLEncoder.encode(value, StandardCharsets.UTF_8));
        JSONArray groups = json == null ? null : JsonUtils.getJsonArray(json, "groups");
        if (groups != null) {
            for (Object object : groups) {
                RemoteGroup group = new RemoteGroup((JSONObject) object);
                if (value.equalsIgnoreCase(group.getName()) || value.equals(group.getId())) {
                    return group;
                }
            }
        }
        return null;

    }

    @Override
    public boolean isCloud() {

        try {
            return client.isCloud();
        } catch (ClientException | RemoteRestException exception) {
            // When asking the server fails, the answer is judged from the address instead.
            return client.isCloudAddress();
        }

    }

    /**
     * Component id to name for the project, read once.
     */
    protected Map<String, String> getComponentNames() {

        if (componentNames == null) {
            // The map is set before the request, so a failure leaves an empty map that is kept and
            // not retried until the project changes.
            componentNames = new HashMap<>();
            DefaultRequestHelper helper = client.getRequestHelper();
            try {
                helper.makeStandardRequest(RemoteProject.getRequest(project.getKey()) + "/components");
                for (Object object : JsonUtils.getJsonArray(helper.getResponseData())) {
                    componentNames.put(JsonUtils.getString((JSONObject) object, "id"), JsonUtils.getString((JSONObject) object, "name"));
                }
            } catch (ClientException | RemoteRestException exception) {
                // The failure is reported only in verbose mode; otherwise every component lookup
                // silently gives back its input.
                if (client.getVerbose()) {
                    client.getOut().println("Components of " + project.getKey() + " not available: " + exception.getMessage());
                }
            }
        }
        return componentNames;

    }

    /**
     * A GET to the REST API; null when it fails.
     */
    protected JSONObject get(String request) {

        DefaultRequestHelper helper = client.getRequestHelper();
        try {
            helper.makeStandardRequest(request);
            return helper.getResponseJsonOrNull();
        } catch (ClientException | RemoteRestException exception) {
            return null;
        }

    }
}
