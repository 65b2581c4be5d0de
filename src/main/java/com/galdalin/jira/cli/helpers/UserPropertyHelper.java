package com.galdalin.jira.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONValue;

/**
 * Sets and removes user properties. The user comes from userKey or userId (a user name on server, an account id on
 * Cloud), the property key from name and the value from value.
 */
public class UserPropertyHelper extends Helper {

    public UserPropertyHelper(JiraClient client) {
        super(client);
    }

    /**
     * Action: set a property; a value that is not JSON is sent as a JSON string.
     */
    public String updateUserProperty() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String value = client.getRequiredString("value");
        DefaultRequestHelper helper = request(RequestType.PUT);
        helper.setPostData(JSONValue.parse(value) != null ? value : JSONValue.toJSONString(value));
        helper.makeStandardRequest(getRequest());
        return "Property " + CliUtils.quoteString(client.getString("name")) + " set for user " + getUser() + ".";
    }

    /**
     * Action: remove a property.
     */
    public String removeUserProperty() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        request(RequestType.DELETE).makeStandardRequest(getRequest());
        return "Property " + CliUtils.quoteString(client.getString("name")) + " removed for user " + getUser() + ".";
    }

    /**
     * A request helper of the type with the user parameter.
     */
    private DefaultRequestHelper request(RequestType type) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Map<String, String> parameters = new HashMap<>();
        if (StringUtils.isNotBlank(client.getString("userKey"))) {
            parameters.put(client.isCloud() ? "accountId" : "userKey", client.getString("userKey"));
        } else {
            parameters.put(client.isCloud() ? "accountId" : "username", client.getRequiredString("userId"));
        }
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(type);
        helper.setParameters(parameters);
        return helper;
    }

    /**
     * The property request.
     */
    private String getRequest() throws Exceptions.ClientException {
        return "/user/properties/" + CliUtils.encode(client.getRequiredString("name"));
    }

    /**
     * The user as given.
     */
    private String getUser() {
        return StringUtils.defaultIfBlank(client.getString("userKey"), client.getString("userId"));
    }
}
