package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.IdNameDescriptionEntity;

import org.json.simple.JSONObject;

/**
 * An issue status: id, name and description.
 */
public class RemoteStatus extends IdNameDescriptionEntity {

    public RemoteStatus(JSONObject json) {

        super(json);

    }
}
