package com.galdalin.jsm.cli.requesthelpers;

import com.galdalin.jsm.cli.JsmClient;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

/**
 * Requests to the Service Management REST API (/rest/servicedeskapi), whose paths have no version segment. The
 * experimental endpoints (customers, organizations, new request types) need the opt-in header, sent with every
 * request.
 */
public class RequestHelper extends DefaultRequestHelper {

    /**
     * Constructor
     */
    public RequestHelper(JsmClient client) {

        super(client);
        setHeader("X-ExperimentalApi", "opt-in");
    }

    /**
     * No version segment: "/info" stays "/info".
     */
    @Override
    protected String getApiString() {

        return "";
    }
}
