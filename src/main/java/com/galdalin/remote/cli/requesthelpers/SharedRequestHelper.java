package com.galdalin.remote.cli.requesthelpers;

import com.galdalin.remote.cli.DefaultRemoteClient;

/**
 * Requests to the REST API that Jira and Confluence share (/rest/api/latest/group, /group/user), whatever service
 * extension the client uses for its own requests.
 */
public class SharedRequestHelper extends DefaultRequestHelper {

    /**
     * A helper for the client's server.
     *
     * @param client the client
     */
    public SharedRequestHelper(DefaultRemoteClient client) {

        super(client, DefaultRemoteClient.DEFAULT_SERVICE);
    }
}
