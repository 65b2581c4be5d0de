package com.galdalin.upm.cli;

import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.Exceptions;

/**
 * Provides Cloud connectivity for the app manager
 *
 */
public class UpmCloudClient extends UpmClient {
    /**
     * Constructor
     */
    public UpmCloudClient(Base base) {
        super(base);
    }

    /**
     * Gets the name of the client
     */
    @Override
    public String getClientName() {
        return "upmcloud";
    }

    /**
     * Returns true to indicate we are working in Cloud
     */
    @Override
    public boolean isCloud() throws Exceptions.ClientException, Exceptions.RemoteRestException {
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
