/*
 * Wraps one service desk request type JSON object and renders it in three ways: as replacement
 * variables for later text substitution, as a CSV row whose columns line up with the static
 * header, and as label-value lines. Id and name come from the parent entity. The other fields are
 * read from the inherited json on each call, so no value is cached here.
 */
package com.galdalin.jsm.cli.objects;

import com.galdalin.common.cli.entities.JsonStringIdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * A request type of a service desk.
 */
public class RemoteRequestType extends JsonStringIdNameEntity {

    /**
     * Constructor from the request type JSON (id, name, description, helpText, issueTypeId, serviceDeskId, groupIds).
     */
    public RemoteRequestType(JSONObject json) {

        super(json);
    }

    /**
     * Sets requestType and requestTypeId.
     */
    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        // Map.put overwrites any earlier requestType or requestTypeId, so the last entity
        // processed wins.
        replaceMap.put("requestType", getName());
        replaceMap.put("requestTypeId", getId());
    }

    /**
     * Appends the CSV header that matches appendCsv.
     */
    public static void appendCsvHeader(StringBuilder builder) {

        // Six columns; keep this order in step with appendCsv, which writes the same six values.
        builder.append("\"Id\",\"Name\",\"Description\",\"Help text\",\"Issue type id\",\"Groups\"");
    }

    /**
     * Appends the CSV values.
     */
    @Override
    public void appendCsv(StringBuilder builder) {

        CliUtils.appendDoubleQuoteStringWithComma(builder, getId());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(json, "description"));
        CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(json, "helpText"));
        CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(json, "issueTypeId"));
        // The last column uses the variant without a trailing comma, so the row has no trailing
        // separator; the caller supplies the line break.
        CliUtils.appendDoubleQuoteString(builder, JsonUtils.getJsonArrayAsStringList(json, "groupIds"));
    }

    /**
     * Appends the details as label and value lines.
     */
    @Override
    public void appendFormattedOutput(StringBuilder builder) {

        PrettyUtils.appendLine(builder, "Id", getId());
        PrettyUtils.appendLine(builder, "Name", getName());
        PrettyUtils.appendLine(builder, "Description", JsonUtils.getString(json, "description"));
        PrettyUtils.appendLine(builder, "Help text", JsonUtils.getString(json, "helpText"));
        PrettyUtils.appendLine(builder, "Issue type id", JsonUtils.getString(json, "issueTypeId"));
        // The formatted output shows the service desk id but not the groups, while the CSV shows
        // the groups but not the service desk id.
        PrettyUtils.appendLine(builder, "Service desk id", JsonUtils.getString(json, "serviceDeskId"));
    }
}
