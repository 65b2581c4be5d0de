package com.galdalin.agile.cli.objects;

import com.galdalin.common.cli.entities.JsonIdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * A quick filter of a board.
 */
public class RemoteQuickFilter extends JsonIdNameEntity {

    /**
     * Constructor from the quick filter JSON (id, boardId, name, jql, description, position).
     */
    public RemoteQuickFilter(JSONObject json) {

        super(json);
    }

    public String getJql() { return JsonUtils.getString(json, "jql"); }

    /**
     * Sets quickFilter, quickFilterId and jql.
     */
    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        replaceMap.put("quickFilter", getName());
        replaceMap.put("quickFilterId", getIdString());
        replaceMap.put("jql", getJql());
    }

    /**
     * Appends the CSV header that matches appendCsv.
     */
    public static void appendCsvHeader(StringBuilder builder) {

        builder.append("\"Id\",\"Name\",\"JQL\",\"Description\",\"Position\"");
    }

    /**
     * Appends the CSV values.
     */
    @Override
    public void appendCsv(StringBuilder builder) {

        CliUtils.appendDoubleQuoteStringWithComma(builder, getIdString());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getJql());
        CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(json, "description"));
        CliUtils.appendDoubleQuoteString(builder, JsonUtils.getString(json, "position"));
    }
}
