/*
 * Holds a screen scheme built from JSON by the parent entity and adds its name and id to a map of
 * replacement variables.
 */
package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.IdNameDescriptionEntity;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * A screen scheme: id, name and description.
 */
public class RemoteScreenScheme extends IdNameDescriptionEntity {

    public RemoteScreenScheme(JSONObject json) {

        super(json);

    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        // A later put under screenScheme or screenSchemeId overwrites these values.
        replaceMap.put("screenScheme", getName());
        replaceMap.put("screenSchemeId", getIdString());

    }
}
