package com.galdalin.jira.cli.fields;

import org.json.simple.JSONObject;

/**
 * A field whose value is a JSON object; its text is the JSON.
 */
public class FieldAsJson extends Field {

    public FieldAsJson(String name, JSONObject value) {

        super(name, value);

    }

    @Override
    public JSONObject getJsonValue() {

        return (JSONObject) value;

    }

    @Override
    protected String getBaseString() {

        return value == null ? "" : ((JSONObject) value).toJSONString();

    }
}
