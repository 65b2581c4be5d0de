/*
 * Holds a project role built from JSON by the parent entity and adds its name and id to a map of
 * replacement variables.
 */
package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.IdNameDescriptionEntity;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * A project role: id, name and description.
 */
public class RemoteProjectRole extends IdNameDescriptionEntity {

    public RemoteProjectRole(JSONObject json) {

        super(json);

    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        // Map.put replaces any earlier role or roleId value, so the last entity written wins.
        replaceMap.put("role", getName());
        replaceMap.put("roleId", getIdString());

    }
}
