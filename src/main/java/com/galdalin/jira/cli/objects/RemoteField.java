package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.utils.JsonUtils;

import org.json.simple.JSONObject;

/**
 * A field of a transition screen: its id (the key of the transition's fields map), name and whether it is required.
 */
public class RemoteField {

    protected final String id;
    protected final String name;
    protected final boolean required;

    public RemoteField(String key, JSONObject json) {

        id = key;
        name = JsonUtils.getString(json, "name");
        required = JsonUtils.getBoolean(json, "required");

    }

    /**
     * The field id.
     *
     * @return The id.
     */
    public String getId() {

        return id;

    }

    /**
     * The field name.
     *
     * @return The name.
     */
    public String getName() {

        return name;

    }

    /**
     * Whether the transition requires the field.
     *
     * @return True when required.
     */
    public boolean getRequired() {

        return required;

    }
}
