package com.galdalin.jira.cli.requesthelpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.remote.cli.requesthelpers.ConnectAdapter;

import java.net.HttpURLConnection;

/**
 * The adapter of a connect client that was given none: it has no site and no user, and refuses to sign requests.
 */
public class DummyConnectAdapter implements ConnectAdapter {

    /**
     * No site is known.
     *
     * @return null.
     */
    @Override
    public String getBaseUrl() {

        return null;

    }

    /**
     * Requests cannot be signed without an adapter.
     *
     * @param connection The connection.
     * @return Never.
     * @throws Exceptions.ClientException Always.
     */
    @Override
    public String getAuthorizationHeader(HttpURLConnection connection) throws Exceptions.ClientException {

        throw new Exceptions.ClientException("No connect adapter is available to authorize the request.");

    }

    /**
     * No user is known.
     *
     * @return null.
     */
    @Override
    public String getUser() {

        return null;

    }
}
