package com.galdalin.jira.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.IdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.jira.cli.I18n;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.RemoteProject;
import com.galdalin.jira.cli.objects.RemoteUser;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Adds, updates, gets, lists, archives, copies and removes project components. The lead is a user name on server and
 * an account id on Cloud; the default assignee is an assignee type such as COMPONENT_LEAD or UNASSIGNED.
 */
public class ComponentHelper extends RestHelper {
    private static final String CONSTRUCT = "component";

    public ComponentHelper(JiraClient client) {
        super(client);
    }

    /**
     * Action: a component as labelled lines.
     */
    public String getComponent(String project, String component) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = getRemoteComponent(getProject(project), component, true);
        setVariables(json);
        StringBuilder builder = new StringBuilder(formatted(json, new String[] {"Id", "Name", "Description", "Lead", "Default assignee", "Archived"},
            "id", "name", "description", "lead.displayName", "assigneeType", "archived"));
        return client.standardFinishNew("Component " + CliUtils.quoteString(value(json, "name")) + " of project " + project, builder);
    }

    /**
     * Action: add a component. One with the name already is updated with replace, else an error or with continue an
     * ignored request.
     */
    public String addComponent(String project, String name, String description, String lead, String defaultAssignee, boolean replace, boolean doContinue)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteProject remoteProject = getProject(project);
        JSONObject existing = getRemoteComponent(remoteProject, name, false);
        if (existing != null) {
            if (replace) {
                return updateComponent(project, name, null, description, lead, defaultAssignee);
            }
            setVariables(existing);
            return failOrIgnore(client.getStandardAlreadyExistsMessage(remoteProject, CONSTRUCT, name), doContinue);
        }
        JSONObject json = getJson(name, description, lead, defaultAssignee);
        json.put("project", remoteProject.getKey());
        JSONObject added = send(RequestType.POST, "/component", json);
        setVariables(added);
        return client.getStandardAddedMessage(remoteProject, CONSTRUCT, new IdNameEntity(CliUtils.getLong(value(added, "id"), 0L), name)).trim();
    }

    /**
     * Action: update a component; null values are left as they are.
     */
    public String updateComponent(String project, String component, String name, String description, String lead, String defaultAssignee)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteProject remoteProject = getProject(project);
        JSONObject existing = getRemoteComponent(remoteProject, component, true);
        JSONObject updated = send(RequestType.PUT, "/component/" + value(existing, "id"), getJson(name, description, lead, defaultAssignee));
        setVariables(updated == null ? existing : updated);
        return client.getStandardUpdatedMessage(remoteProject, CONSTRUCT, new IdNameEntity(CliUtils.getLong(value(existing, "id"), 0L),
            StringUtils.defaultIfBlank(name, value(existing, "name")))).trim();
    }

    /**
     * Action: archive or restore a component (server).
     */
    public String archiveComponent(String project, String component, boolean archive) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject existing = getRemoteComponent(getProject(project), component, true);
        JSONObject json = new JSONObject();
        json.put("archived", archive);
        send(RequestType.PUT, "/component/" + value(existing, "id"), json);
        return archive ? client.getText(I18n.completion_components_archive, CliUtils.quoteString(value(existing, "name")))
            : "Component " + CliUtils.quoteString(value(existing, "name")) + " restored.";
    }

    /**
     * Action: remove a component. A missing one is an error, or with continue an ignored request.
     */
    public String removeComponent(String project, String component, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteProject remoteProject = getProject(project);
        JSONObject existing = getRemoteComponent(remoteProject, component, false);
        if (existing == null) {
            return failOrIgnore(client.getStandardNotFoundMessage(remoteProject, CONSTRUCT, component), doContinue);
        }
        send(RequestType.DELETE, "/component/" + value(existing, "id"), null);
        return client.getStandardRemovedMessage(remoteProject, CONSTRUCT, value(existing, "name")).trim();
    }

    /**
     * Action: copy a component to a project, on the target server when one is given; given values replace the
     * component's own.
     */
    public String copyComponent(String from, String to, String component, String toComponent, String description, String lead, String defaultAssignee,
            boolean replace) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = getRemoteComponent(getProject(from), component, true);
        JiraClient target = client.getClientForTarget();
        return client.addTargetMessageFragment(target.getComponentHelper().addComponent(to, StringUtils.defaultIfBlank(toComponent, value(json, "name")),
            description != null ? description : value(json, "description"), lead != null ? lead : getLead(json),
            defaultAssignee != null ? defaultAssignee : value(json, "assigneeType"), replace, false));
    }

    /**
     * Action: copy the components (all, or those named comma separated) of a project to another.
     */
    public String copyComponents(String from, String to, String componentsCsv, boolean replace) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return copyComponents(getProject(from), to, componentsCsv, replace, true);
    }

    /**
     * Copy the components (all, or those named comma separated) of a project to another.
     *
     * @param useTarget Copy to the target server when one is given, rather than to this server.
     */
    public String copyComponents(RemoteProject from, String toKey, String componentsCsv, boolean replace, boolean useTarget)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<String> names = StringUtils.isBlank(componentsCsv) ? null : CsvUtilities.csvDataAsListWithSingleQuote(componentsCsv);
        JiraClient target = useTarget ? client.getClientForTarget() : client;
        int count = 0;
        for (Object object : getArray(RemoteProject.getRequest(from.getKey()) + "/components", null, null)) {
            JSONObject json = (JSONObject) object;
            if (names == null || names.stream().anyMatch(name -> name.equalsIgnoreCase(value(json, "name")))) {
                target.getComponentHelper().addComponent(toKey, value(json, "name"), value(json, "description"), getLead(json), value(json, "assigneeType"), replace, true);
                count++;
            }
        }
        return client.addTargetMessageFragment(count + " components copied from project " + from.getKey() + " to project " + toKey + ".");
    }

    /**
     * Action: the components of a project as CSV.
     */
    public String getComponentList(String project, int limit, Pattern pattern, int outputFormat) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<JSONObject> list = getComponentList(getProject(project), limit, pattern);
        return outputFormat > 1
            ? finishCsv(list.size() + " components in list", list, new String[] {"Id", "Name", "Description", "Lead", "Default Assignee", "Archived"},
                "id", "name", "description", "lead.displayName", "assigneeType", "archived")
            : finishCsv(list.size() + " components in list", list, new String[] {"Id", "Name", "Description", "Lead"}, "id", "name", "description", "lead.displayName");
    }

    /**
     * Action: run the action lines for each component.
     */
    public String runFromComponentList(String project, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return new RunTrackingHelper(client, true).run(entries(getComponentList(getProject(project), limit, pattern), "component", "name", "componentId", "id"));
    }

    /**
     * The components of a project whose names match the pattern, up to the limit.
     */
    private List<JSONObject> getComponentList(RemoteProject project, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return select(getArray(RemoteProject.getRequest(project.getKey()) + "/components", null, null), "name", limit, pattern);
    }

    /**
     * The component of a project with the name (ignoring case) or id.
     */
    private JSONObject getRemoteComponent(RemoteProject project, String component, boolean throwIfNotFound) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = find(getComponentList(project, Integer.MAX_VALUE, null), component);
        if (json == null && throwIfNotFound) {
            throw new Exceptions.ClientException(client.getStandardNotFoundMessage(project, CONSTRUCT, component).trim());
        }
        return json;
    }

    /**
     * The component JSON of the values given.
     */
    private JSONObject getJson(String name, String description, String lead, String defaultAssignee) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = new JSONObject();
        if (name != null) {
            json.put("name", name);
        }
        if (description != null) {
            json.put("description", description);
        }
        RemoteUser user = client.getUserHelper().getUserRespectingLookup(lead, false);
        if (user != null) {
            json.put(client.isCloud() ? "leadAccountId" : "leadUserName", client.isCloud() ? user.getUserKey() : user.getUserId());
        }
        if (StringUtils.isNotBlank(defaultAssignee)) {
            json.put("assigneeType", defaultAssignee.toUpperCase());
        }
        return json;
    }

    /**
     * The lead of a component as its server names it.
     */
    private static String getLead(JSONObject json) {
        return StringUtils.defaultIfBlank(value(json, "lead.accountId"), value(json, "lead.name"));
    }

    /**
     * The project with the key, name or id.
     */
    private RemoteProject getProject(String project) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return client.getProjectHelper().getProjectInternal(project, true);
    }

    /**
     * The component and its id as replacement variables and reference.
     */
    private void setVariables(JSONObject json) {
        setReplacementVariables(json, "component", "name", "componentId", "id");
        client.setReferenceReplacement(value(json, "id"));
    }
}
