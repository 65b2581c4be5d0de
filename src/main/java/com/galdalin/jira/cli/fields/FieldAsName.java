/*
 * Turns a field's text into the JSON object {"name": value} for a request, so the field is named
 * rather than given by id.
 */
package com.galdalin.jira.cli.fields;

import org.json.simple.JSONObject;

/**
 * A field sent by name: {"name": value}.
 */
public class FieldAsName extends Field {

    public FieldAsName(String name, String value) {

        super(name, value);

    }

    @Override
    public JSONObject getJsonValue() {

        JSONObject json = null;
        if (value != null) {
            json = new JSONObject();
            json.put("name", value);
        }
        // Null when the field has no value.
        return json;

    }
}
