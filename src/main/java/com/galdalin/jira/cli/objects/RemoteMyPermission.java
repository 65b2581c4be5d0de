/*
 * Turns one entry of the current user's permission list into an entity: the key comes from the
 * caller, while the name, description, type and havePermission flag come from the entry's JSON.
 * appendCsv then writes them in the column order that appendCsvHeader declares.
 */
package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.KeyNameDescriptionEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import org.json.simple.JSONObject;

/**
 * A permission of the current user: whether the user has it, and whether it is deprecated.
 */
public class RemoteMyPermission extends KeyNameDescriptionEntity {

    protected final String type;
    protected final boolean havePermission;
    protected final boolean deprecated;

    public RemoteMyPermission(String key, JSONObject json) {

        super(key, JsonUtils.getString(json, "name"), JsonUtils.getString(json, "description"));
        type = JsonUtils.getString(json, "type");
        havePermission = JsonUtils.getBoolean(json, "havePermission");
        // True whenever the entry has a deprecatedKey member, whatever its value, even null.
        deprecated = json.containsKey("deprecatedKey");

    }

    public boolean hasPermission() {

        return havePermission;

    }

    public boolean isDeprecated() {

        return deprecated;

    }

    /**
     * The CSV header matching appendCsv.
     *
     * @param builder The output.
     */
    public static void appendCsvHeader(StringBuilder builder) {

        builder.append("\"Key\",\"Name\",\"Type\",\"Has Permission\",\"Description\"");

    }

    @Override
    public void appendCsv(StringBuilder builder) {

        // Five columns in the header's order; the deprecated flag is not written.
        CliUtils.appendDoubleQuoteStringWithComma(builder, getKey());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, type);
        CliUtils.appendDoubleQuoteStringWithComma(builder, havePermission);
        CliUtils.appendDoubleQuoteString(builder, getDescription());

    }
}
