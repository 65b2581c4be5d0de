package com.galdalin.jira.cli.objects;

import org.json.simple.JSONObject;

/**
 * A PermissionScheme as a project reports it.
 */
public class RemotePermissionSchemeLegacy extends RemoteScheme {

    public RemotePermissionSchemeLegacy(JSONObject json) {

        super(json, "PermissionScheme");

    }
}
