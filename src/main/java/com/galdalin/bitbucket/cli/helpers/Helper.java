package com.galdalin.bitbucket.cli.helpers;

import com.galdalin.bitbucket.cli.BitbucketClient;

/**
 * Base of the Bitbucket helpers, with typed access to the client.
 */
public class Helper extends com.galdalin.cli.cli.helpers.Helper {

    // Public: the paged request handler reads it from another package
    public BitbucketClient client;

    public Helper(BitbucketClient client) {
        super(client);
        this.client = client;
    }
}
