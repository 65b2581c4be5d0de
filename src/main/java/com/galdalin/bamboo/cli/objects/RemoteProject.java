/*
 * Holds a project's key, name and description, and publishes the key and name as the replacement
 * variables project and projectName.
 */
package com.galdalin.bamboo.cli.objects;

import com.galdalin.common.cli.entities.KeyNameDescriptionEntity;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Project: {key, name, description}.
 */
public class RemoteProject extends KeyNameDescriptionEntity {

    public RemoteProject(JSONObject json) {
        super(json);
    }

    /**
     * Used when only a key and a name are known, as in a plan's JSON; the description is set to
     * empty.
     */
    public RemoteProject(String key, String name) {
        super(key, name, "");
    }

    @Override
    public void setReplacementVariables(Map<String, String> replace) {
        replace.put("project", getKey());
        replace.put("projectName", getName());
    }
}
