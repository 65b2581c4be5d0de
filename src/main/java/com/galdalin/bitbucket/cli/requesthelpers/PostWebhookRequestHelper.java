package com.galdalin.bitbucket.cli.requesthelpers;

import com.galdalin.bitbucket.cli.BitbucketClient;

/**
 * Requests to the post webhook add-on's REST service (/rest/webhook/1.0).
 */
public class PostWebhookRequestHelper extends RequestHelper {

    public PostWebhookRequestHelper(BitbucketClient client) {
        super(client, "/rest/webhook");
    }

    @Override
    protected String getApiString() {
        return "1.0";
    }
}
