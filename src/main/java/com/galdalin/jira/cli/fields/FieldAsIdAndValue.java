/*
 * FieldAsId variant that keeps the display text in value and the id in a separate id field, so
 * both can be shown without a converter and the JSON always carries the id.
 */
package com.galdalin.jira.cli.fields;

import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.jira.cli.converters.OptionConverter;

import org.json.simple.JSONObject;

/**
 * A FieldAsIdAndValue is returned for fields with a JSON object with 'id' and 'value' attributes.
 *
 */
public class FieldAsIdAndValue extends FieldAsId {
    protected String id;

    public FieldAsIdAndValue(String name, String id, String value) {
        super(name, value);
        this.id = id;
    }

    public FieldAsIdAndValue(String name, Long id, String value) {
        this(name, CliUtils.getString(id), value, null);
    }

    public FieldAsIdAndValue(String name, String id, String value, OptionConverter converter) {
        super(name, value, converter);
        this.id = id;
    }

    public FieldAsIdAndValue(String name, Long id, String value, OptionConverter converter) {
        this(name, CliUtils.getString(id), value, converter);
    }

    @Override
    public String getString(boolean withId, boolean needQuote) {
        // With withId the raw text is used, so value "Red" and id "3" give "Red (3)", and both
        // needQuote and the converter are skipped.
        return withId ? super.getBaseString() + " (" + id + ")" : super.getString(withId, needQuote);
    }

    @Override
    public JSONObject getJsonValue() {
        JSONObject json;

        // Never null: a null id still yields an object whose "id" entry is null.
        json = new JSONObject();
        json.put("id", id);
        return json;
    }
}
