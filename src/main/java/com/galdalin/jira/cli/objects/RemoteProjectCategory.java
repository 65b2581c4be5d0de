package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.IdNameDescriptionEntity;

import org.json.simple.JSONObject;

/**
 * A project category: id, name and description.
 */
public class RemoteProjectCategory extends IdNameDescriptionEntity {

    public RemoteProjectCategory(JSONObject json) {

        super(json);

    }
}
