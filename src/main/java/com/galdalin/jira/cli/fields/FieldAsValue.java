package com.galdalin.jira.cli.fields;

import java.util.List;

import org.json.simple.JSONArray;

/**
 * A field with a plain value: text, a number, a flag or a list of texts; sent as it is.
 */
public class FieldAsValue extends Field {

    public FieldAsValue(String name, Object value) {

        super(name, value);

    }

    @Override
    public Object getJsonValue() {

        if (value instanceof List) {
            JSONArray array = new JSONArray();
            array.addAll((List<?>) value);
            return array;
        }
        return value;

    }

    /**
     * The list entries, or the single value.
     */
    @Override
    public String[] getStringArray() {

        return value instanceof List ? ((List<?>) value).stream().map(String::valueOf).toArray(String[]::new) : super.getStringArray();

    }

    @Override
    protected String getBaseString() {

        return value instanceof List ? String.join(FieldConstants.ARRAY_FIELD_SEPARATOR, getStringArray()) : super.getBaseString();

    }
}
