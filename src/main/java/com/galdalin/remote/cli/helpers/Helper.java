package com.galdalin.remote.cli.helpers;

import com.galdalin.remote.cli.DefaultRemoteClient;

/**
 * Base of the helpers of remote clients, with typed access to the client.
 */
public class Helper extends com.galdalin.cli.cli.helpers.Helper {

    protected DefaultRemoteClient client;

    /**
     * Initialiser.
     *
     * @param client The client.
     */
    public Helper(DefaultRemoteClient client) {

        super(client);
        this.client = client;

    }
}
