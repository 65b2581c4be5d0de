package com.galdalin.tempo.cli;

import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.Exceptions;

/**
 * Provides Cloud connectivity for Tempo
 *
 */
public class TempoCloudClient extends TempoClient {
    /**
     * Constructor
     */
    public TempoCloudClient(Base base) {
        super(base);
    }

    /**
     * Gets the name of the client
     */
    @Override
    public String getClientName() {
        return "tempocloud";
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
