package com.galdalin.bitbucket.cli.requesthelpers;

import com.galdalin.bitbucket.cli.BitbucketClient;
import com.galdalin.remote.cli.requesthelpers.DefaultAuthenticationHelper;

/**
 * Authentication for Bitbucket requests: basic authentication, or the personal access token as a
 * bearer token when one is given.
 */
public class AuthenticationHelper extends DefaultAuthenticationHelper {

    public AuthenticationHelper(BitbucketClient client) {
        super(client, null, client.isPersonalAccessToken() ? client.getToken() : null);
    }
}
