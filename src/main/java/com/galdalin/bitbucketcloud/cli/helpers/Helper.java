package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;

/**
 * Base of the Bitbucket Cloud helpers, with typed access to the client.
 */
public class Helper extends com.galdalin.cli.cli.helpers.Helper {

    // Public: the paged request helper reads the client of the helper it is given.
    public BitbucketCloudClient client;

    /**
     * @param client the Bitbucket Cloud client
     */
    public Helper(BitbucketCloudClient client) {

        super(client);
        this.client = client;
    }
}
