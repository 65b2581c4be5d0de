package com.galdalin.slack.cli.entities;

import com.galdalin.common.cli.utils.JsonUtils;

import org.json.simple.JSONObject;

/**
 * A value of a channel that Slack keeps with who set it and when, such as the topic or purpose.
 */
public class ValueEntity {

    protected final String value;

    /**
     * @param label what the value is, such as Topic (for the reader of the caller; not kept)
     * @param json the value object (value, creator, last_set), may be null
     */
    public ValueEntity(String label, JSONObject json) {

        this.value = JsonUtils.getString(json, "value");
    }

    /**
     * @return the value, "" when none
     */
    public String getValue() {

        return value;
    }
}
