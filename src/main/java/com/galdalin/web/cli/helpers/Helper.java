package com.galdalin.web.cli.helpers;

import com.galdalin.web.cli.WebClient;

/**
 * Base of the web client's helpers, with the client typed as a web client.
 */
public class Helper extends com.galdalin.cli.cli.helpers.Helper {

    protected final WebClient client;

    /**
     * Initialiser.
     *
     * @param client The web client.
     */
    public Helper(WebClient client) {

        super(client);
        this.client = client;

    }
}
