package com.galdalin.slack.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.slack.cli.SlackClient;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Base of the Slack helpers, with typed access to the client.
 */
public class Helper extends com.galdalin.cli.cli.helpers.Helper {

    protected SlackClient client;

    /**
     * @param client the Slack client
     */
    public Helper(SlackClient client) {

        super(client);
        this.client = client;
    }

    public SlackClient getClient() {

        return client;
    }

    /**
     * Calls a Web API method that reads, with query parameters.
     */
    protected JSONObject get(String request, Map<String, String> parameters) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setParameters(parameters);
        requestHelper.makeRequest(request);
        return requestHelper.getResponseJson();
    }

    /**
     * Calls a Web API method with a JSON body.
     */
    protected JSONObject call(String request, JSONObject data) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
        requestHelper.setPostData(data);
        requestHelper.makeRequest(request);
        return requestHelper.getResponseJson();
    }

    /**
     * @return true when the Web API answered with the error code
     */
    protected static boolean isError(Exceptions.RemoteRestException e, String code) {

        return String.valueOf(e.getMessage()).contains("Error code is " + code + ".");
    }
}
