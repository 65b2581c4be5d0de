package com.galdalin.agile.cli;

import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.Exceptions;

/**
 * Provides Cloud connectivity for Agile
 *
 */
public class AgileCloudClient extends AgileClient {
    /**
     * Constructor
     */
    public AgileCloudClient(Base base) {
        super(base);
    }

    /**
     * Gets the name of the client
     */
    @Override
    public String getClientName() {
        // This name also ends the license REST request path and selects this client as
        // "agilecloud".
        return "agilecloud";
    }

    /**
     * Returns true to indicate we are working in Cloud
     *
     * @throws Exceptions.ClientException
     * @throws Exceptions.RemoteRestException
     */
    @Override
    public boolean isCloud() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Always true, with no server lookup, unlike AgileClient, which asks the remote server
        // info.
        return true;
    }

    /**
     * Returns true to indicate we are using a Cloud address
     */
    @Override
    public boolean isCloudAddress() {
        return true;
    }
}
