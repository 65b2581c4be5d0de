package com.galdalin.jira.cli.helpers;

import com.galdalin.jira.cli.JiraClient;

/**
 * Requests of the team-managed (simplified) project service.
 */
public class SimplifiedProjectHelper extends Helper {

    public SimplifiedProjectHelper(JiraClient client) {
        super(client);
    }
}
