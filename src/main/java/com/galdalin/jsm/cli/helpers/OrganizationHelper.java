package com.galdalin.jsm.cli.helpers;

import com.galdalin.cli.cli.I18n;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.NotDefinedException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jsm.cli.JsmClient;
import com.galdalin.jsm.cli.objects.RemoteOrganization;
import com.galdalin.jsm.cli.objects.RemoteProject;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Customer organizations, their service desks, requests and users.
 */
public class OrganizationHelper extends Helper {

    /**
     * Custom field type of the organizations field of a request (a Jira issue).
     */
    protected static final String ORGANIZATIONS_FIELD_TYPE = ":sd-customerorganization";

    /**
     * Constructor
     */
    public OrganizationHelper(JsmClient client) {

        super(client);
    }

    /**
     * Get the organizations, of a project's service desk when given, whose name the regex matches.
     */
    protected List<RemoteOrganization> getOrganizations(String project, int limit, Pattern regex) throws ClientException, RemoteRestException {

        String api = StringUtils.isBlank(project) ? "/organization" : "/servicedesk/" + getProject(project).getServiceDeskId() + "/organization";
        return getValues(api, limit, RemoteOrganization::new, organization -> regex == null || regex.matcher(organization.getName()).matches());
    }

    /**
     * Find an organization by name (ignoring case) or id, or null.
     */
    protected RemoteOrganization findOrganization(String organization) throws ClientException, RemoteRestException {

        return (RemoteOrganization) RemoteOrganization.findByNameOrIdIgnoreCase(organization, getOrganizations(null, Integer.MAX_VALUE, null));
    }

    /**
     * Find an organization by name or id.
     *
     * @throws ClientException NotDefinedException when none matches
     */
    protected RemoteOrganization getOrganization(String organization) throws ClientException, RemoteRestException {

        RemoteOrganization found = findOrganization(organization);
        if (found == null) {
            throw new NotDefinedException("Organization " + CliUtils.quoteString(organization) + " not found.");
        }
        return found;
    }

    /**
     * Add an organization, made when missing, and then add it to a project's service desk and to a request when
     * given. An existing organization with neither is an error unless doContinue.
     */
    public String addOrganization(String organization, String project, String request, boolean doContinue) throws ClientException, RemoteRestException {

        RemoteOrganization found = findOrganization(organization);
        String message;
        if (found == null) {
            found = new RemoteOrganization(request(RequestType.POST, "/organization", JsonUtils.getElementJson("name", organization)));
            message = "Organization " + CliUtils.quoteString(found.getName()) + " with id " + found.getId() + " added.";
        } else {
            message = "Organization " + CliUtils.quoteString(found.getName()) + " already exists.";
            if (StringUtils.isBlank(project) && StringUtils.isBlank(request)) {
                if (!doContinue) {
                    throw new ClientException(message);
                }
                message += client.getText(I18n.segment_misc_ignore);
            }
        }
        found.setReplacementVariables(client);
        if (StringUtils.isNotBlank(project)) {
            RemoteProject remoteProject = getProject(project);
            request(RequestType.POST, "/servicedesk/" + remoteProject.getServiceDeskId() + "/organization", getIdBody(found));
            message += " Organization added to project " + remoteProject.getKey() + ".";
        }
        if (StringUtils.isNotBlank(request)) {
            changeRequestOrganization(request, found, "add");
            message += " Organization added to request " + request + ".";
        }
        return message;
    }

    /**
     * Remove an organization from a project's service desk or a request when given, else delete it. A missing
     * organization is an error unless doContinue.
     */
    public String removeOrganization(String organization, String project, String request, boolean doContinue) throws ClientException, RemoteRestException {

        RemoteOrganization found = findOrganization(organization);
        if (found == null) {
            String message = "Organization " + CliUtils.quoteString(organization) + " not found.";
            if (!doContinue) {
                throw new NotDefinedException(message);
            }
            return message + client.getText(I18n.segment_misc_ignore);
        }
        String message = "";
        if (StringUtils.isNotBlank(project)) {
            RemoteProject remoteProject = getProject(project);
            request(RequestType.DELETE, "/servicedesk/" + remoteProject.getServiceDeskId() + "/organization", getIdBody(found));
            message = "Organization " + CliUtils.quoteString(found.getName()) + " removed from project " + remoteProject.getKey() + ".";
        }
        if (StringUtils.isNotBlank(request)) {
            changeRequestOrganization(request, found, "remove");
            message += (message.isEmpty() ? "" : " ") + "Organization " + CliUtils.quoteString(found.getName()) + " removed from request " + request + ".";
        }
        if (message.isEmpty()) {
            request(RequestType.DELETE, "/organization/" + found.getId(), null);
            message = "Organization " + CliUtils.quoteString(found.getName()) + " with id " + found.getId() + " removed.";
        }
        return message;
    }

    /**
     * The body that names an organization.
     */
    protected JSONObject getIdBody(RemoteOrganization organization) {

        return JsonUtils.getElementJson("organizationId", CliUtils.getLong(organization.getId(), 0L));
    }

    /**
     * Add an organization to, or remove it from, the organizations field of a request through Jira.
     *
     * @param operation add or remove
     */
    protected void changeRequestOrganization(String request, RemoteOrganization organization, String operation) throws ClientException, RemoteRestException {

        DefaultRequestHelper helper = client.getJiraClient().getRequestHelper();
        helper.makeStandardRequest("/field");
        String fieldId = null;
        for (Object field : helper.getResponseJsonArray()) {
            if (JsonUtils.getString((JSONObject) field, "schema", "custom").endsWith(ORGANIZATIONS_FIELD_TYPE)) {
                fieldId = JsonUtils.getString((JSONObject) field, "id");
            }
        }
        if (fieldId == null) {
            throw new ClientException("The organizations field of requests was not found.");
        }
        JSONArray change = new JSONArray();
        change.add(JsonUtils.getElementJson(operation, CliUtils.getLong(organization.getId(), 0L)));
        helper = client.getJiraClient().getRequestHelper();
        helper.setRequestType(RequestType.PUT);
        helper.setPostData(JsonUtils.getElementJson("update", JsonUtils.getElementJson(fieldId, change)));
        helper.makeStandardRequest("/issue/" + request);
    }

    /**
     * List the organizations, of a project when given.
     */
    public String getOrganizationList(String project, int limit, Pattern regex) throws ClientException, RemoteRestException {

        return finishList("organizations", "\"Id\",\"Name\"", getOrganizations(project, limit, regex), (builder, organization) -> {
            CliUtils.appendDoubleQuoteStringWithComma(builder, organization.getId());
            CliUtils.appendDoubleQuoteString(builder, organization.getName());
        });
    }

    /**
     * Run actions for each organization, of a project when given. The flags are read by RunTrackingHelper itself.
     */
    public String runFromOrganizationList(String project, boolean doContinue, boolean quiet, boolean simulate, int limit, Pattern regex)
            throws ClientException, RemoteRestException {

        return new RunTrackingHelper(client, true).run(getOrganizations(project, limit, regex));
    }

    /**
     * Add users to, or remove them from, an organization; autoOrganization makes a missing organization first.
     */
    public String addOrRemoveUsers(String organization, String participants, boolean autoOrganization, boolean add) throws ClientException, RemoteRestException {

        RemoteOrganization found = findOrganization(organization);
        String message = "";
        if (found == null && autoOrganization) {
            message = addOrganization(organization, null, null, false) + " ";
            found = findOrganization(organization);
        }
        if (found == null) {
            throw new NotDefinedException("Organization " + CliUtils.quoteString(organization) + " not found.");
        }
        request(add ? RequestType.POST : RequestType.DELETE, "/organization/" + found.getId() + "/user", getUserBody(participants));
        return message + "Users " + (add ? "added to" : "removed from") + " organization " + CliUtils.quoteString(found.getName()) + ".";
    }

    /**
     * List the users of an organization.
     */
    public String getUserList(String organization, int limit, Pattern regex) throws ClientException, RemoteRestException {

        return finishUserList("users", getUsers("/organization/" + getOrganization(organization).getId() + "/user", limit, regex));
    }
}
