/*
 * Pairs a name, stored through NameEntity, with a description. It replaces the inherited CSV and
 * pretty output with two columns or lines, Name then Description.
 */
package com.galdalin.common.cli.entities;

import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import org.json.simple.JSONObject;

/**
 * This is a base for all entities with a name and a description.
 * 
 */
public class NameDescriptionEntity extends NameEntity {
    protected String name;
    protected String description;

    public NameDescriptionEntity(String name, String description) {
        super(name);
        this.description = description;
    }

    public NameDescriptionEntity(JSONObject json) {
        // Reads "name" and "description" from the JSON once; later JSON changes do not carry over.
        this(JsonUtils.getString(json, "name"), JsonUtils.getString(json, "description"));
    }

    public static void appendCsvHeader(final StringBuilder builder) {
        builder.append("\"Name\",\"Description\"");
    }

    @Override
    public void appendCsv(final StringBuilder builder) {
        // Columns follow this class's appendCsvHeader, Name then Description, not the
        // single-column NameEntity layout.
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteString(builder, getDescription());
    }

    @Override
    public void appendFormattedOutput(StringBuilder builder) {
        // Replaces NameEntity's output rather than extending it, so the Name line is written here
        // as well.
        PrettyUtils.appendLine(builder, "Name", getName());
        PrettyUtils.appendLine(builder, "Description", getDescription());
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
