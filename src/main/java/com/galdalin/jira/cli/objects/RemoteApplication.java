package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.KeyNameEntity;

import org.json.simple.JSONObject;

/**
 * An application role: key and name.
 */
public class RemoteApplication extends KeyNameEntity {

    public RemoteApplication(JSONObject json) {

        super(json);

    }
}
