package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.IdNameDescriptionEntity;

import org.json.simple.JSONObject;

/**
 * A priority scheme (server): id, name and description.
 */
public class RemotePriorityScheme extends IdNameDescriptionEntity {

    public RemotePriorityScheme(JSONObject json) {

        super(json);

    }
}
