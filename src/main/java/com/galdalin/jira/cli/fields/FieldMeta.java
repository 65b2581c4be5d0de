package com.galdalin.jira.cli.fields;

import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import org.json.simple.JSONObject;

/**
 * What the server says about a field (an entry of the field list or of create metadata): id, name, whether it is
 * custom and its schema.
 */
public class FieldMeta {

    protected final String id;
    protected final String name;
    protected final boolean custom;
    protected final String type;
    protected final String itemsType;
    protected final String customType;

    public FieldMeta(JSONObject json) {

        // Create metadata names the field by fieldId or key rather than id.
        String fieldId = JsonUtils.getStringOrNull(json, "id");
        fieldId = fieldId != null ? fieldId : JsonUtils.getStringOrNull(json, "fieldId");
        id = fieldId != null ? fieldId : JsonUtils.getStringOrNull(json, "key");
        name = JsonUtils.getString(json, "name");
        JSONObject schema = JsonUtils.getJson(json, "schema");
        type = JsonUtils.getStringOrNull(schema, "type");
        itemsType = JsonUtils.getStringOrNull(schema, "items");
        customType = JsonUtils.getStringOrNull(schema, "custom");
        custom = json.containsKey("custom") ? JsonUtils.getBoolean(json, "custom") : customType != null;

    }

    public String getId() {

        return id;

    }

    public String getName() {

        return name;

    }

    public boolean getCustom() {

        return custom;

    }

    /**
     * The custom field type key (schema.custom).
     *
     * @return The key, or null for a system field.
     */
    public String getCustomType() {

        return customType;

    }

    /**
     * The number of a custom field id (customfield_10001 gives 10001).
     *
     * @return The number, or the id when it is not a custom field id.
     */
    public String getCustomIdString() {

        return id == null ? null : id.replaceFirst("^customfield_", "");

    }

    /**
     * The metadata as labelled lines.
     *
     * @param builder The output.
     * @param level The indent level.
     */
    public void appendFormattedOutput(StringBuilder builder, int level) {

        PrettyUtils.appendLine(builder, "Id", id, level);
        PrettyUtils.appendLine(builder, "Name", name, level);
        PrettyUtils.appendLine(builder, "Custom", custom, level);
        PrettyUtils.appendLineNotNull(builder, "Type", type, level);
        PrettyUtils.appendLineNotNull(builder, "Items", itemsType, level);
        PrettyUtils.appendLineNotNull(builder, "Custom type", customType, level);

    }

    /**
     * Print the metadata.
     */
    public void debug() {

        StringBuilder builder = new StringBuilder();
        appendFormattedOutput(builder, 0);
        System.out.println(builder);

    }
}
