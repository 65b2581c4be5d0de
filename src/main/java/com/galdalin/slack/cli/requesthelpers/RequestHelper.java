/*
 * Adapts the shared request helper to bearer-token authentication and to an API that reports
 * failure in the response body. Connection setup adds an Authorization header from the client's
 * token. Each URL request is followed by a check of the JSON response's ok flag.
 */
package com.galdalin.slack.cli.requesthelpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.slack.cli.SlackClient;

import java.net.URLConnection;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class RequestHelper extends DefaultRequestHelper
{
    @SuppressWarnings("WeakerAccess")
    protected static int MAX_COUNT = 25;

    /**
     * Kept as a SlackClient, not the parent's type, because getToken is called on it here.
     */
    protected SlackClient client;

    public RequestHelper(SlackClient client)
    {
        super(client);

        this.client = client;

        // Enables authorization by default for requests built by this helper.
        setUseAuthorization(true);
    }

    /**
     * Empty because authentication travels as the bearer token set in setConnectionProperties.
     */
    @Override
    public void setBasicAuthentication(URLConnection connection)
    {
        // Do nothing
    }

    @Override
    public void setConnectionProperties(URLConnection connection, boolean useAuthorization)
    throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        String token = this.client.getToken();

        // The header is added only when the token is non-blank and authorization is requested. The
        // parent's properties are set afterwards either way.
        if (StringUtils.isNotBlank(token) && useAuthorization)
        {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }

        super.setConnectionProperties(connection, useAuthorization);
    }

    @SuppressWarnings("RedundantOverride")
    @Override
    protected void setApplicationRequestProperties(URLConnection connection)
    {
    }

    @Override
    public void makeUrlRequest(String urlString)
    throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        super.makeUrlRequest(urlString);

        JSONObject json = getResponseJsonOrNull();

        if (json != null)
        {
            // A response without JSON skips this check. A JSON body whose ok is false becomes an
            // exception, so error invalid_auth gives the message Error code is invalid_auth.
            boolean ok = JsonUtils.getBoolean(json, "ok");

            if (!ok)
            {
                String error = JsonUtils.getString(json, "error");
                throw new Exceptions.RemoteRestException("Error code is " + error + ".");
            }
        }
    }

}
