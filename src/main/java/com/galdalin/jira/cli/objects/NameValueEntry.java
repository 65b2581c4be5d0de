package com.galdalin.jira.cli.objects;

/**
 * A field name with the value given for it.
 */
public class NameValueEntry {

    protected final String name;
    protected final String value;

    public NameValueEntry(String name, String value) {

        this.name = name;
        this.value = value;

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
     * The value.
     *
     * @return The value as text.
     */
    public String getValueAsString() {

        return value;

    }
}
