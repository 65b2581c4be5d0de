package com.galdalin.jira.cli.requesthelpers;

import com.galdalin.jira.cli.JiraClient;

/**
 * Requests to the importer plugin's REST service: {server}/rest/jira-importers-plugin/1.0/...
 */
public class ImportRequestHelper extends RequestHelper {

    public ImportRequestHelper(JiraClient client) {

        super(client, "/rest/jira-importers-plugin/1.0");

    }
}
