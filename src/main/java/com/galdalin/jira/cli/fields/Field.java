/*
 * Base type for one issue field, keeping a name, a raw value of any type and optional FieldMeta,
 * and rendering them as text, JSON or debug output. Each getString overload ends in
 * getString(withId, needQuoted), which here returns getBaseString(). Subclasses override that,
 * getJsonValue or clone, and getJsonOrNull, the formatted output and debugLog pick up the
 * overrides because they call through these methods.
 */
package com.galdalin.jira.cli.fields;

import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;
import com.galdalin.jira.cli.converters.Converter;
import com.galdalin.jira.cli.converters.OptionConverter;

import java.io.PrintStream;

import org.json.simple.JSONObject;

/**
 * The Field abstract class can be extended in order to process specific JIRA fields.
 *
 *
 */
public abstract class Field {
    protected String name;
    protected Object value;
    /**
     * Set only through setFieldMeta and null otherwise; debugLog skips the metadata block when it
     * is null.
     */
    protected FieldMeta fieldMeta;

    public Field(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    /**
     * A JSONObject from getJsonValue is returned as is, and a String is parsed by JsonUtils; null
     * or any other type, such as a Long, yields null.
     */
    public JSONObject getJsonOrNull() {
        JSONObject json = null;
        Object object = getJsonValue();

        if (object != null) {
            if (object instanceof JSONObject) {
                json = (JSONObject) object;
            } else if (object instanceof String) {
                json = JsonUtils.getJsonOrNull((String) object);
            }
        }
        return json;
    }

    public Object getJsonValue() {
        return value;
    }

    public Object getJsonValue(boolean forUpdate) {
        return getJsonValue();
    }

    public String getFormattedOutput() {
        StringBuilder _text = new StringBuilder();

        appendFormattedOutput(_text);
        _text.append('\n');
        return _text.toString();
    }

    public void appendFormattedOutput(StringBuilder builder) {
        PrettyUtils.appendLine(builder, "Name", getName());
        PrettyUtils.appendLine(builder, "Value", getValue());
        PrettyUtils.appendLine(builder, "String value", getString());                // for debugging purposes
    }

    public String getString() {
        return getString(false, false);
    }

    /**
     * Only Long and String values convert, a String being parsed with null as the fallback; any
     * other type, such as Integer, returns null.
     */
    public Long getLong() {
        return value == null ? null :
                value instanceof Long ? (Long) value
                        : value instanceof String ? CliUtils.getLong((String) value, null)
                        : null;
    }

    public String[] getStringArray() {
        return new String[]{getString()};
    }

    public String getString(boolean withId) {
        return getString(withId, false);
    }

    public String getString(boolean withId, boolean needQuoted) {
        return getBaseString();
    }

    /**
     * Null maps to an empty string rather than "null".
     */
    protected String getBaseString() {
        return value == null ? "" : value.toString();
    }

    public String getString(boolean withId, boolean needQuoted, OptionConverter converter) {
        return getString(withId, needQuoted);
    }

    /**
     * Returns this same instance, not a copy, so changes made through the result change the
     * original; FieldComponent returns a new field instead.
     */
    public Field clone(Converter targetConverter) {
        return this;
    }


    //Getters and setters

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public FieldMeta getFieldMeta() {
        return fieldMeta;
    }

    public void setFieldMeta(FieldMeta fieldMeta) {
        this.fieldMeta = fieldMeta;
    }

    //other methods

    public boolean requiresUpdateMethod() {
        return false;
    }

    /**
     * Builds the whole message before one println: a blank line, the name/value block, then the
     * class name and the metadata at indent 0.
     */
    public void debugLog(PrintStream out) {
        StringBuilder stackMsg = new StringBuilder();

        stackMsg.append("\n");
        appendFormattedOutput(stackMsg);

        stackMsg.append("\n");
        PrettyUtils.appendLine(stackMsg, "Class", getClass().getSimpleName());
        if (getFieldMeta() != null) getFieldMeta().appendFormattedOutput(stackMsg, 0);
        stackMsg.append("\n");

        out.println(stackMsg.toString());
    }

    public void debugLog() {
        debugLog(System.out);
    }

    public void debug() {
        debugLog(System.out);
    }

}
