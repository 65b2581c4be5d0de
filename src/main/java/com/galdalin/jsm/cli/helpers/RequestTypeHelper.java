/*
 * Creates, shows and lists the request types of a service desk, and lists the fields a request
 * type asks for. Each public method first turns the project argument into its service desk through
 * getProject. getRemoteRequestType then finds the type among all of that desk's types and stores
 * the desk id in the type's JSON, which getFields later reads to build the field URL. Lists go
 * through finishList with a quoted CSV header and a lambda that appends one entry's values.
 */
package com.galdalin.jsm.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.NotDefinedException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jsm.cli.JsmClient;
import com.galdalin.jsm.cli.objects.RemoteProject;
import com.galdalin.jsm.cli.objects.RemoteRequestType;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Request types of a service desk and their fields.
 */
public class RequestTypeHelper extends Helper {

    /**
     * Constructor
     */
    public RequestTypeHelper(JsmClient client) {

        super(client);
    }

    /**
     * Add a request type for an issue type (name or id) to a project's service desk.
     *
     * @return message
     * @throws ClientException
     * @throws RemoteRestException
     */
    public String addRequestType(String project, String name, String issueType, String description, String helpText)
            throws ClientException, RemoteRestException {

        RemoteProject remoteProject = getProject(project);
        JSONObject data = new JSONObject();
        // The issue type is resolved through the Jira client, so either a name or an id ends up as
        // the id string sent in the body.
        data.put("issueTypeId", client.getJiraClient().getIssueTypeHelper().getIssueType(issueType, null).getIdString());
        data.put("name", name);
        data.put("description", description);
        data.put("helpText", helpText);
        // The POST response becomes the new request type, and its id is what the returned message
        // reports.
        RemoteRequestType type = new RemoteRequestType(request(RequestType.POST, "/servicedesk/" + remoteProject.getServiceDeskId() + "/requesttype", data));
        // Registers the new type's values as replacement variables on the client, so later actions
        // in the same run can use them.
        type.setReplacementVariables(client);
        return "Request type " + CliUtils.quoteString(name) + " with id " + type.getId() + " added to project " + remoteProject.getKey() + ".";
    }

    /**
     * Get a request type (id or name) of a project.
     */
    public String getRequestType(String project, String type) throws ClientException, RemoteRestException {

        // getRemoteRequestType throws NotDefinedException when nothing matches, so requestType is
        // never null here.
        RemoteRequestType requestType = getRemoteRequestType(getProject(project), type);
        requestType.setReplacementVariables(client);
        StringBuilder builder = new StringBuilder();
        requestType.appendFormattedOutput(builder);
        return client.standardFinishNew("Request type " + CliUtils.quoteString(requestType.getName()) + " information", builder);
    }

    /**
     * List the request types of a project whose name the regex matches.
     */
    public String getRequestTypeList(String project, int limit, Pattern regex) throws ClientException, RemoteRestException {

        StringBuilder header = new StringBuilder();
        RemoteRequestType.appendCsvHeader(header);
        return finishList("request types", header.toString(), getRequestTypes(getProject(project), limit, regex),
                (builder, type) -> type.appendCsv(builder));
    }

    /**
     * List the fields of a request type. Both project and type are needed: fields belong to a request type.
     */
    public String getFieldList(String project, String type, int limit, Pattern regex) throws ClientException, RemoteRestException {

        // Checked before any remote call, so a blank argument fails without contacting the server.
        if (StringUtils.isBlank(project) || StringUtils.isBlank(type)) {
            throw new ClientException("Both project and type are required for the field list of a request type.");
        }
        List<JSONObject> fields = new ArrayList<>();
        for (Object field : getFields(getRemoteRequestType(getProject(project), type))) {
            String name = JsonUtils.getString((JSONObject) field, "name");
            // The limit counts only fields that pass the regex, which must match the whole name.
            // For example, with limit 2 and five matching fields, the first two in server order
            // are kept, while the loop still walks all five.
            if (fields.size() < limit && (regex == null || regex.matcher(name).matches())) {
                fields.add((JSONObject) field);
            }
        }
        return finishList("fields", "\"Id\",\"Name\",\"Required\",\"Type\",\"Valid values\"", fields, (builder, field) -> {
            CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(field, "fieldId"));
            CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(field, "name"));
            // The boolean required flag is shown as a yes or no word rather than true or false.
            CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getYesNo(JsonUtils.getBoolean(field, "required")));
            CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(field, "jiraSchema", "type"));
            List<String> values = new ArrayList<>();
            // A field without validValues is given an empty array, so its last column holds an
            // empty list instead of failing.
            for (Object value : JsonUtils.getJsonArray(field, "validValues") == null ? new JSONArray() : JsonUtils.getJsonArray(field, "validValues")) {
                values.add(JsonUtils.getString((JSONObject) value, "label"));
            }
            CliUtils.appendDoubleQuoteString(builder, values);
        });
    }

    /**
     * The request type fields (requestTypeFields) of a request type.
     */
    protected JSONArray getFields(RemoteRequestType type) throws ClientException, RemoteRestException {

        // The service desk id comes from the type's own JSON, which getRemoteRequestType fills in
        // when the server left it out.
        JSONArray fields = JsonUtils.getJsonArray(request(RequestType.GET, "/servicedesk/" + JsonUtils.getString(type.getJson(), "serviceDeskId")
                + "/requesttype/" + type.getId() + "/field", null), "requestTypeFields");
        // A response without requestTypeFields yields an empty array, so callers can loop without
        // a null check.
        return fields == null ? new JSONArray() : fields;
    }

    /**
     * Get the request types of a service desk whose name the regex matches.
     */
    protected List<RemoteRequestType> getRequestTypes(RemoteProject project, int limit, Pattern regex) throws ClientException, RemoteRestException {

        // A null regex accepts every type; otherwise the whole name must match.
        return getValues("/servicedesk/" + project.getServiceDeskId() + "/requesttype", limit, RemoteRequestType::new,
                type -> regex == null || regex.matcher(type.getName()).matches());
    }

    /**
     * Find a request type of a service desk by id or name (ignoring case).
     *
     * @throws ClientException NotDefinedException when none matches
     */
    public RemoteRequestType getRemoteRequestType(RemoteProject project, String type) throws ClientException, RemoteRestException {

        // Integer.MAX_VALUE fetches every type of the desk, so a match is not missed because of
        // the limit.
        RemoteRequestType found = (RemoteRequestType) RemoteRequestType.findByIdOrName(type, getRequestTypes(project, Integer.MAX_VALUE, null), true);
        if (found == null) {
            throw new NotDefinedException("Request type " + CliUtils.quoteString(type) + " not found in project " + project.getKey() + ".");
        }
        // putIfAbsent keeps a desk id the server already sent and only adds the project's when it
        // is missing, so getFields can build its URL.
        found.getJson().putIfAbsent("serviceDeskId", project.getServiceDeskId());
        return found;
    }
}
