package com.galdalin.jsm.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jsm.cli.JsmClient;
import com.galdalin.jsm.cli.objects.RemoteProject;
import com.galdalin.jsm.cli.objects.RemoteRequest;
import com.galdalin.jsm.cli.objects.RemoteRequestType;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Customer requests: create, get and list those of the current user.
 */
public class JsdRequestHelper extends Helper {

    /**
     * Constructor
     */
    public JsdRequestHelper(JsmClient client) {

        super(client);
    }

    /**
     * Create a request of a request type in a service desk. The field values come from the summary, description,
     * priority, components, fields (JSON), field (name=value, more than once), field1/value1 and field2/value2
     * parameters; a field name of the request type is turned into its field id.
     *
     * @param project service desk
     * @param type request type id or name
     * @param forUser raise on behalf of this user, may be null
     * @param participants comma separated participants, may be null
     * @param organization organization to add the request to, may be null
     * @return message
     * @throws ClientException
     * @throws RemoteRestException
     */
    public String createRequest(RemoteProject project, String type, String forUser, String participants, String organization)
            throws ClientException, RemoteRestException {

        RemoteRequestType requestType = client.getRequestTypeHelper().getRemoteRequestType(project, type);
        JSONObject values = new JSONObject();
        String fields = client.getString("fields");
        if (StringUtils.isNotBlank(fields)) {
            values.putAll(JsonUtils.getJson(fields));
        }
        putValue(values, "summary", client.getString("summary"));
        putValue(values, "description", client.getString("description"));
        if (StringUtils.isNotBlank(client.getString("priority"))) {
            values.put("priority", JsonUtils.getElementJson("name", client.getString("priority")));
        }
        if (StringUtils.isNotBlank(client.getString("components"))) {
            JSONArray components = new JSONArray();
            for (String component : CsvUtilities.csvDataAsListWithSingleQuote(client.getString("components"))) {
                components.add(JsonUtils.getElementJson("name", component));
            }
            values.put("components", components);
        }
        JSONArray typeFields = client.getRequestTypeHelper().getFields(requestType);
        for (String field : client.getStringArray("field")) {
            putField(values, typeFields, StringUtils.substringBefore(field, "="), StringUtils.substringAfter(field, "="));
        }
        putField(values, typeFields, client.getString("field1"), client.getString("value1"));
        putField(values, typeFields, client.getString("field2"), client.getString("value2"));

        JSONObject data = new JSONObject();
        data.put("serviceDeskId", project.getServiceDeskId());
        data.put("requestTypeId", requestType.getId());
        data.put("requestFieldValues", values);
        if (StringUtils.isNotBlank(forUser)) {
            data.put("raiseOnBehalfOf", client.getServiceDeskUserName(forUser));
        }
        if (StringUtils.isNotBlank(participants)) {
            data.put("requestParticipants", getUserIds(participants));
        }
        RemoteRequest request = new RemoteRequest(request(RequestType.POST, "/request", data));
        request.setReplacementVariables(client);
        String message = "Request " + request.getKey() + " created in project " + project.getKey() + ".";
        if (StringUtils.isNotBlank(organization)) {
            message += " " + client.getOrganizationHelper().addOrganization(organization, null, request.getKey(), false);
        }
        return message;
    }

    /**
     * Put a non-blank value.
     */
    protected void putValue(JSONObject values, String field, String value) {

        if (StringUtils.isNotBlank(value)) {
            values.put(field, value);
        }
    }

    /**
     * Put a field value under the field id of a request type field whose name matches (ignoring case), else under
     * the name as given.
     */
    protected void putField(JSONObject values, JSONArray typeFields, String name, String value) {

        if (StringUtils.isBlank(name)) {
            return;
        }
        String id = name.trim();
        for (Object field : typeFields) {
            if (id.equalsIgnoreCase(JsonUtils.getString((JSONObject) field, "name"))) {
                id = JsonUtils.getString((JSONObject) field, "fieldId");
                break;
            }
        }
        values.put(id, value);
    }

    /**
     * Get a request by issue key or id.
     */
    public String getRequest(String request, int outputFormat) throws ClientException, RemoteRestException {

        RemoteRequest remoteRequest = new RemoteRequest(request(RequestType.GET, "/request/" + request, null));
        remoteRequest.setReplacementVariables(client);
        StringBuilder builder = new StringBuilder();
        remoteRequest.appendFormattedOutput(builder, outputFormat, client.getDateFormatHelper());
        return client.standardFinishNew("Request " + remoteRequest.getKey() + " information", builder);
    }

    /**
     * Get the requests of the current user, for a project and request type when given, whose summary the regex
     * matches.
     */
    protected List<RemoteRequest> getRequests(String project, String type, int limit, Pattern regex) throws ClientException, RemoteRestException {

        String api = "/request";
        if (StringUtils.isNotBlank(project)) {
            RemoteProject remoteProject = getProject(project);
            api += "?serviceDeskId=" + remoteProject.getServiceDeskId();
            if (StringUtils.isNotBlank(type)) {
                api += "&requestTypeId=" + client.getRequestTypeHelper().getRemoteRequestType(remoteProject, type).getId();
            }
        } else if (StringUtils.isNotBlank(type)) {
            throw new ClientException("A request type needs a project.");
        }
        return getValues(api, limit, RemoteRequest::new, request -> regex == null || regex.matcher(request.getFieldValue("summary")).matches());
    }

    /**
     * List the requests of the current user.
     */
    public String getMyRequestList(String project, String type, int limit, Pattern regex, int outputFormat) throws ClientException, RemoteRestException {

        StringBuilder header = new StringBuilder();
        RemoteRequest.appendCsvHeader(header, outputFormat);
        DateFormatHelper dateFormatHelper = client.getDateFormatHelper();
        return finishList("requests", header.toString(), getRequests(project, type, limit, regex),
                (builder, request) -> request.appendCsv(builder, outputFormat, dateFormatHelper));
    }

    /**
     * Run actions for each request of the current user. The flags are read by RunTrackingHelper itself.
     */
    public String runFromMyRequestList(String project, String type, boolean doContinue, boolean quiet, boolean simulate, int limit, Pattern regex)
            throws ClientException, RemoteRestException {

        return new RunTrackingHelper(client, true).run(getRequests(project, type, limit, regex));
    }
}
