package com.galdalin.tempo.cli.requesthelpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.tempo.cli.Constants;
import com.galdalin.tempo.cli.TempoClient;

import java.net.URLConnection;

/**
 * Requests to the Tempo Cloud API ({server}/core/3), authorised with the Tempo token as a bearer token.
 */
public class RequestHelper extends DefaultRequestHelper {

    /**
     * Constructor
     */
    public RequestHelper(TempoClient client) {

        super(client);
    }

    /**
     * The API version: "accounts" gives "/3/accounts".
     */
    @Override
    protected String getApiString() {

        return Constants.CLOUD_API_VERSION;
    }

    /**
     * Sets the timeouts and the bearer token.
     */
    @Override
    public void setConnectionProperties(URLConnection connection) throws ClientException, RemoteRestException {

        setConnectionPropertiesForTimeout(connection);
        connection.setRequestProperty("Authorization", "Bearer " + client.getToken());
    }
}
