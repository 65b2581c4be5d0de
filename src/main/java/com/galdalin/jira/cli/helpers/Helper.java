package com.galdalin.jira.cli.helpers;

import com.galdalin.jira.cli.JiraClient;

public class Helper extends com.galdalin.cli.cli.helpers.Helper {
    // Typed access to the Jira client
    protected JiraClient client = (JiraClient)super.client;

    public Helper(JiraClient client) {
        super(client);
    }
}
