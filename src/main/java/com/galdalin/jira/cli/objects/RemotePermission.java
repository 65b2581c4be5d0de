package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.KeyNameDescriptionEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import org.json.simple.JSONObject;

/**
 * A permission of the instance: key, name, type (global or project) and description.
 */
public class RemotePermission extends KeyNameDescriptionEntity {

    protected final String type;

    public RemotePermission(JSONObject json) {

        super(json);
        type = JsonUtils.getString(json, "type");

    }

    /**
     * The CSV header matching appendCsv.
     *
     * @param builder The output.
     */
    public static void appendCsvHeader(StringBuilder builder) {

        builder.append("\"Key\",\"Name\",\"Type\",\"Description\"");

    }

    @Override
    public void appendCsv(StringBuilder builder) {

        CliUtils.appendDoubleQuoteStringWithComma(builder, getKey());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, type);
        CliUtils.appendDoubleQuoteString(builder, getDescription());

    }
}
