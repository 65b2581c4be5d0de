/*
 * Holds a project category built from JSON by the parent entity and adds its name and id to a map
 * of replacement variables.
 */
package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.IdNameDescriptionEntity;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * A project category: id, name and description.
 */
public class RemoteProjectCategory extends IdNameDescriptionEntity {

    public RemoteProjectCategory(JSONObject json) {

        super(json);

    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        // Map.put replaces any earlier category or categoryId value, so the last entity written
        // wins.
        replaceMap.put("category", getName());
        replaceMap.put("categoryId", getIdString());

    }
}
