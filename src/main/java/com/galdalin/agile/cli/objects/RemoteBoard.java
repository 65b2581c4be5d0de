package com.galdalin.agile.cli.objects;

import com.galdalin.common.cli.entities.JsonIdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * A board (scrum or kanban) and the project it is located in.
 */
public class RemoteBoard extends JsonIdNameEntity {

    /**
     * Constructor from the board JSON (id, name, type, location).
     */
    public RemoteBoard(JSONObject json) {

        super(json);
    }

    public String getType() { return JsonUtils.getString(json, "type"); }
    public String getProjectKey() { return JsonUtils.getString(json, "location", "projectKey"); }

    /**
     * Sets board, boardId and boardType.
     */
    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        replaceMap.put("board", getName());
        replaceMap.put("boardId", getIdString());
        replaceMap.put("boardType", getType());
    }

    /**
     * Appends the CSV header that matches appendCsv.
     */
    public static void appendCsvHeader(StringBuilder builder) {

        builder.append("\"Id\",\"Name\",\"Type\",\"Project\"");
    }

    /**
     * Appends the CSV values.
     */
    @Override
    public void appendCsv(StringBuilder builder) {

        CliUtils.appendDoubleQuoteStringWithComma(builder, getIdString());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getType());
        CliUtils.appendDoubleQuoteString(builder, getProjectKey());
    }
}
