/*
 * Field whose value is an id held as a String, with the constructors turning Long ids into
 * strings, and shown as display text when an OptionConverter is set. getString converts lazily
 * through the overridable convert hook and caches the text in convertedValue, while getJsonValue
 * sends the id as an object under "id".
 */
package com.galdalin.jira.cli.fields;

import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.PrettyUtils;
import com.galdalin.jira.cli.converters.OptionConverter;

import org.json.simple.JSONObject;

/**
 * A FieldAsId is returned for fields with an id and a name.
 */
public class FieldAsId extends Field {
    protected OptionConverter converter;
    /**
     * Cache for the display text: once non-null, convert is not called again, and neither setValue
     * overload resets it.
     */
    protected String convertedValue;

    public FieldAsId(String name, String value) {
        this(name, value, null);
    }

    public FieldAsId(String name, Long id) {
        this(name, CliUtils.getString(id));
    }

    public FieldAsId(String name, String value, String convertedValue, OptionConverter converter) {
        super(name, value);
        this.convertedValue = convertedValue;
        this.converter = converter;
    }

    public FieldAsId(String name, Long id, String convertedValue, OptionConverter converter) {
        this(name, CliUtils.getString(id), convertedValue, converter);
    }

    public FieldAsId(String name, String value, OptionConverter converter) {
        super(name, value);
        this.converter = converter;
    }

    public FieldAsId(String name, Long id, OptionConverter converter) {
        this(name, CliUtils.getString(id), converter);
    }

    //Getters and setters

    public void setValue(String value) {
        this.value = value;
    }

    public void setConverter(OptionConverter converter) {
        this.converter = converter;
    }

    public String getIdString() {
        return value instanceof String ? (String) value :
                value instanceof Long ? java.lang.Long.toString((Long) value) : null;
    }

    //Other methods

    @Override
    public String getString(boolean withId, boolean needQuoted) {
        String str;

        // With no converter, a non-String value or an empty id, the raw value is returned and both
        // flags are ignored.
        if (converter == null || !(value instanceof String) || value.equals("")) {
            str = getBaseString();
        } else {
            // Example: id "3" that the converter names "High", with both flags set, gives
            // CliUtils.quoteString("High") followed by " (3)"; quoting runs before the id is
            // appended, so only the name is quoted.
            if (convertedValue == null) convertedValue = convert(getBaseString());
            str = convertedValue;
            if (needQuoted) str = CliUtils.quoteString(str);
            if (withId) str += " (" + value + ")";
        }
        return str;
    }

    protected String convert(String id) {
        return converter == null ? id : converter.convertOptionId(id);
    }

    @Override
    public JSONObject getJsonValue() {
        JSONObject json = null;

        if (getValue() != null) {
            json = new JSONObject();
            json.put("id", getValue());
        }
        return json;
    }

    public OptionConverter getConverter() {
        return converter;
    }

    @Override
    public void appendFormattedOutput(StringBuilder builder) {
        super.appendFormattedOutput(builder);
        PrettyUtils.appendLine(builder, "Converter", getConverter());
    }

    public String getConvertedValue() {
        return convertedValue;
    }

    public void setConvertedValue(String convertedValue) {
        this.convertedValue = convertedValue;
    }
}
