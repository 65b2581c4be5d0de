package com.galdalin.bitbucket.cli.requesthelpers;

import com.galdalin.bitbucket.cli.BitbucketClient;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

/**
 * Requests to the Bitbucket REST API (/rest/api/latest), with JSON responses.
 */
public class RequestHelper extends DefaultRequestHelper {

    public RequestHelper(BitbucketClient client) {
        super(client);
        setAcceptContentType(RequestContentType.JSON);
    }

    /**
     * Requests to another REST service of the server, such as /rest/ssh.
     */
    public RequestHelper(BitbucketClient client, String service) {
        super(client, service);
        setAcceptContentType(RequestContentType.JSON);
    }

}
