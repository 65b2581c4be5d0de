package com.galdalin.jira.cli.requesthelpers;

import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Jira REST requests: paths are relative to {server}/rest/api/latest unless another service is given.
 */
public class RequestHelper extends DefaultRequestHelper {

    public RequestHelper(JiraClient client) {

        super(client);

    }

    /**
     * A helper for another REST service, such as /rest/simplified.
     *
     * @param client The client.
     * @param service The service path after the server.
     */
    public RequestHelper(JiraClient client, String service) {

        super(client, service);

    }

    /**
     * Jira reports errors as errorMessages (a list) and errors (field name to message); both are kept, the field
     * errors prefixed with their field. Other error data is read the default way.
     *
     * @param errorData The error response.
     */
    @Override
    protected void setErrorMessages(String errorData) {

        JSONObject json = JsonUtils.getJsonOrNull(errorData);
        Object messages = json == null ? null : json.get("errorMessages");
        Object errors = json == null ? null : json.get("errors");
        if (!(messages instanceof JSONArray) && !(errors instanceof JSONObject)) {
            super.setErrorMessages(errorData);
            return;
        }
        if (messages instanceof JSONArray) {
            for (Object message : (JSONArray) messages) {
                addError(String.valueOf(message));
            }
        }
        if (errors instanceof JSONObject) {
            for (Object field : ((JSONObject) errors).keySet()) {
                addError(field + ": " + ((JSONObject) errors).get(field));
            }
        }

    }
}
