/*
 * Points RequestHelper at the /rest/default-reviewers service with its API version string fixed at
 * 1.0.
 */
package com.galdalin.bitbucket.cli.requesthelpers;

import com.galdalin.bitbucket.cli.BitbucketClient;

/**
 * Requests to the default reviewers REST service (/rest/default-reviewers/1.0).
 */
public class ReviewConditionRequestHelper extends RequestHelper {

    public ReviewConditionRequestHelper(BitbucketClient client) {
        super(client, "/rest/default-reviewers");
    }

    @Override
    protected String getApiString() {
        return "1.0";
    }
}
