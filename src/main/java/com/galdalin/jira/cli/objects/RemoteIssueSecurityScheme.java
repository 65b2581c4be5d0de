package com.galdalin.jira.cli.objects;

import org.json.simple.JSONObject;

/**
 * A IssueSecurityScheme as a project reports it.
 */
public class RemoteIssueSecurityScheme extends RemoteScheme {

    public RemoteIssueSecurityScheme(JSONObject json) {

        super(json, "IssueSecurityScheme");

    }
}
