/*
 * Adds a description to the key and name of KeyNameEntity, holding all three in plain fields. It
 * extends the pretty and CSV output with one Description line or column after the inherited ones.
 */
package com.galdalin.common.cli.entities;

import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import org.json.simple.JSONObject;

/**
 * This is a base for all entities with a key (a unique identifier), a name and a description.
 * 
 */
public class KeyNameDescriptionEntity extends KeyNameEntity {
    protected String description;

    public KeyNameDescriptionEntity() {
        super();
    }

    public KeyNameDescriptionEntity(String key, String name, String description) {
        super(key, name);
        this.description = description;
    }

    public KeyNameDescriptionEntity(JSONObject json) {
        // Copies the three values once; later edits to the JSON object do not reach this entity.
        this(JsonUtils.getString(json, "key"), JsonUtils.getString(json, "name"),
                JsonUtils.getString(json, "description"));
    }

    // --- Formatting Methods -------------------------------------------------
    @Override
    public void appendFormattedOutput(StringBuilder builder) {
        super.appendFormattedOutput(builder);
        PrettyUtils.appendLine(builder, "Description", getDescription());
    }

    @Override
    public void appendFormattedOutput(StringBuilder builder, int level) {
        super.appendFormattedOutput(builder, level);
        // Passes the same level as the inherited Key and Name lines, so all three share one
        // indentation.
        PrettyUtils.appendLine(builder, "Description", getDescription(), level);
    }

    public static void appendCsvHeader(StringBuilder builder) {
        // Static, so the class named at the call decides which header is written; use this one for
        // the three-column rows that appendCsv produces.
        KeyNameEntity.appendCsvHeader(builder);
        builder.append(",\"Description\"");
    }

    @Override
    public void appendCsv(StringBuilder builder) {
        super.appendCsv(builder);
        // The comma is added here to separate the description from the inherited Key and Name
        // columns.
        builder.append(',');
        CliUtils.appendDoubleQuoteString(builder, getDescription());
    }

    // --------- Setters and Getters -----------------------------------------
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
