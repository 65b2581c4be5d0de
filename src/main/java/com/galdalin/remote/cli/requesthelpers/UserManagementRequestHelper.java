package com.galdalin.remote.cli.requesthelpers;

import com.galdalin.remote.cli.DefaultRemoteClient;

/**
 * Requests of the product's user management (adding, changing and removing users and their passwords), under the
 * product's REST service.
 */
public class UserManagementRequestHelper extends DefaultRequestHelper {

    public static final String DEFAULT_SERVICE = "/rest/api";

    /**
     * Initialiser.
     *
     * @param client The client.
     */
    public UserManagementRequestHelper(DefaultRemoteClient client) {

        super(client, DEFAULT_SERVICE);

    }
}
