/*
 * Extends the name and key entity with a description that is read from JSON, written as a third
 * quoted CSV column and printed as a third formatted line. The JSON constructor lets the parent
 * read name and key first, then fills the description. Subclasses can change which JSON field
 * supplies it.
 */
package com.galdalin.marketplace.cli.entities;

import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import org.json.simple.JSONObject;

public class NameKeyDescriptionEntity extends NameKeyEntity {
    protected String description = "";

    public NameKeyDescriptionEntity(String key, String name, String description) {
        super(key, name);
        this.description = description;
    }

    public NameKeyDescriptionEntity(JSONObject jsonObject) {
        super(jsonObject);
        setDescription(getDescription(jsonObject));
    }

    public static void appendCsvHeader(StringBuilder sb) {
        NameKeyEntity.appendCsvHeader(sb);
        sb.append(",\"Description\"");
    }

    public void appendCsv(StringBuilder sb) {
        super.appendCsv(sb);
        sb.append(",");
        CliUtils.appendDoubleQuoteString(sb, getDescription());
    }

    public void appendFormattedOutput(StringBuilder sb) {
        super.appendFormattedOutput(sb);
        PrettyUtils.appendLine(sb, "Description", getDescription());
    }

    protected String getDescription(JSONObject jsonObject) {
        String value = "";
        // The details field holds JSON as a string, so it is parsed first. When that yields null,
        // the description is read from the top-level object instead.
        JSONObject details = JsonUtils.getJsonOrNull(JsonUtils.getString(jsonObject, "details"));
        JSONObject json = details == null ? jsonObject : details;
        value = JsonUtils.getString(json, getDescriptionJsonName());
        return value;
    }

    /**
     * Override point for the field name used by the JSON lookup above.
     */
    protected String getDescriptionJsonName() {
        return "description";
    }

    //
    // Getters and Setters
    //

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
