package com.galdalin.jira.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.Constants;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.RemotePriorityScheme;
import com.galdalin.jira.cli.objects.RemoteProject;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Creates, updates, gets, lists and deletes priority schemes (server 7.6 and later) and associates them with projects.
 * Priorities are named by name or id.
 */
public class PrioritySchemeHelper extends RestHelper {
    private static final String REQUEST = "/priorityschemes";
    private static final int MAX_RESULTS = 100;

    public PrioritySchemeHelper(JiraClient client) {
        super(client);
    }

    /**
     * Action: the schemes as CSV with their priorities and projects.
     */
    public String getPrioritySchemeList(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<JSONObject> list = getSchemeList(limit, pattern);
        return finishCsv(list.size() + " priority schemes in list", list, new String[] {"Id", "Name", "Description", "Default Priority", "Priorities", "Default", "Projects"},
            "id", "name", "description", Constants.DEFAULT_OPTION_ID, Constants.OPTION_IDS, Constants.DEFAULT_SCHEME, Constants.PROJECT_KEY);
    }

    /**
     * Action: run the action lines for each scheme.
     */
    public String runFromPrioritySchemeList(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return new RunTrackingHelper(client, true).run(entries(getSchemeList(limit, pattern), "priorityScheme", "name", "prioritySchemeId", "id"));
    }

    /**
     * Action: a scheme as labelled lines.
     */
    public String getPriorityScheme(String nameOrId) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = getScheme(nameOrId, true);
        setReplacementVariables(json, "priorityScheme", "name", "prioritySchemeId", "id");
        StringBuilder builder = new StringBuilder(formatted(json, new String[] {"Id", "Name", "Description", "Default priority", "Priorities", "Projects"},
            "id", "name", "description", Constants.DEFAULT_OPTION_ID, Constants.OPTION_IDS, Constants.PROJECT_KEY));
        return client.standardFinishNew("Priority scheme " + CliUtils.quoteString(value(json, "name")), builder);
    }

    /**
     * Action: create a scheme, or update the one with the id or name; null values are left as they are.
     */
    public String createOrUpdatePriorityScheme(Long id, String scheme, String name, String description, String prioritiesCsv, String defaultPriority, boolean create)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject existing = create ? null : getScheme(id != null ? id.toString() : scheme, true);
        JSONObject json = new JSONObject();
        String newName = StringUtils.defaultIfBlank(name, existing == null ? null : value(existing, "name"));
        json.put("name", newName);
        if (description != null) {
            json.put("description", description);
        }
        JSONArray priorities = getPriorities();
        if (prioritiesCsv != null) {
            JSONArray ids = new JSONArray();
            for (String priority : CsvUtilities.csvDataAsListWithSingleQuote(prioritiesCsv)) {
                ids.add(getPriorityId(priorities, priority));
            }
            json.put(Constants.OPTION_IDS, ids);
        }
        if (StringUtils.isNotBlank(defaultPriority)) {
            json.put(Constants.DEFAULT_OPTION_ID, getPriorityId(priorities, defaultPriority));
        }
        JSONObject result = send(create ? RequestType.POST : RequestType.PUT, create ? REQUEST : REQUEST + "/" + value(existing, "id"), json);
        setReplacementVariables(result == null ? existing : result, "priorityScheme", "name", "prioritySchemeId", "id");
        return "Priority scheme " + CliUtils.quoteString(newName) + (create ? " created with id " + value(result, "id") : " updated") + ".";
    }

    /**
     * Action: delete a scheme by id, or else by name. A missing one is an error, or with continue an ignored request.
     */
    public String deletePriorityScheme(Long id, String scheme, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String nameOrId = id != null ? id.toString() : scheme;
        JSONObject json = nameOrId == null ? null : getScheme(nameOrId, false);
        if (json == null) {
            return failOrIgnore("Priority scheme " + CliUtils.quoteString(nameOrId) + " not found.", doContinue);
        }
        send(RequestType.DELETE, REQUEST + "/" + value(json, "id"), null);
        return "Priority scheme " + CliUtils.quoteString(value(json, "name")) + " deleted.";
    }

    /**
     * The scheme with the name (ignoring case) or id.
     */
    public RemotePriorityScheme findPriorityScheme(String nameOrId, boolean throwIfNotFound) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = getScheme(nameOrId, throwIfNotFound);
        return json == null ? null : new RemotePriorityScheme(json);
    }

    /**
     * Associate a scheme with a project, or take the association away.
     */
    public void associatePriorityScheme(RemotePriorityScheme scheme, RemoteProject project, boolean associate) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String request = RemoteProject.getRequest(project.getKey(), "PriorityScheme");
        if (associate) {
            send(RequestType.PUT, request, JsonUtils.getElementJson("id", scheme.getId()));
        } else {
            send(RequestType.DELETE, request + "/" + scheme.getId(), null);
        }
    }

    /**
     * The priority scheme of a project.
     */
    public RemotePriorityScheme getPrioritySchemeForProject(String projectKey) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return new RemotePriorityScheme(getJson(RemoteProject.getRequest(projectKey, "PriorityScheme"), null));
    }

    /**
     * The scheme with the name (ignoring case) or id.
     */
    private JSONObject getScheme(String nameOrId, boolean throwIfNotFound) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = find(getSchemeList(Integer.MAX_VALUE, null), nameOrId);
        if (json == null && throwIfNotFound) {
            throw new Exceptions.ClientException("Priority scheme " + CliUtils.quoteString(nameOrId) + " not found.");
        }
        return json;
    }

    /**
     * The schemes whose names match the pattern, up to the limit, paging with their project keys.
     */
    private List<JSONObject> getSchemeList(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return pages(REQUEST, Map.of("expand", "schemes.projectKeys"), "schemes", limit, pattern, "name", MAX_RESULTS);
    }

    /**
     * All priorities.
     */
    private JSONArray getPriorities() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return getArray("/priority", null, null);
    }

    /**
     * The id of the priority with the name (ignoring case) or id.
     */
    private String getPriorityId(JSONArray priorities, String priority) throws Exceptions.ClientException {
        JSONObject json = find(priorities, priority);
        if (json == null) {
            throw new Exceptions.ClientException("Priority " + CliUtils.quoteString(priority) + " not found.");
        }
        return value(json, "id");
    }
}
