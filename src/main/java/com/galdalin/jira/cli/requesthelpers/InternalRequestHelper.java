package com.galdalin.jira.cli.requesthelpers;

import com.galdalin.jira.cli.JiraClient;

/**
 * Requests to Jira's internal REST service, version 2: {server}/rest/internal/2/...
 */
public class InternalRequestHelper extends RequestHelper {

    public InternalRequestHelper(JiraClient client) {

        super(client, "/rest/internal");

    }

    /**
     * The internal service has no "latest" alias.
     *
     * @return The api version.
     */
    @Override
    protected String getApiString() {

        return "2";

    }
}
