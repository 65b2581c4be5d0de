package com.galdalin.tempo.cli;

import com.galdalin.common.cli.Base;
import com.galdalin.remote.cli.DefaultRemoteClient;

/**
 * Client for the Tempo apps of a Jira server.
 *
 */
public class TempoClient extends DefaultRemoteClient {
    /**
     * Constructor
     */
    public TempoClient(Base base) {
        super(base);
    }

    /**
     * Gets the name of the client
     */
    @Override
    public String getClientName() {
        return "tempo";
    }
}
