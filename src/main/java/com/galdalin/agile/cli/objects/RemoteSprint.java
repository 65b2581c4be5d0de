package com.galdalin.agile.cli.objects;

import com.galdalin.common.cli.entities.JsonIdNameEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * A sprint of a scrum board.
 */
public class RemoteSprint extends JsonIdNameEntity {

    /**
     * Constructor from the sprint JSON (id, name, state, startDate, endDate, completeDate, originBoardId, goal).
     */
    public RemoteSprint(JSONObject json) {

        super(json);
    }

    public String getState() { return JsonUtils.getString(json, "state"); }

    /**
     * Sets sprint, sprintId and sprintState.
     */
    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        replaceMap.put("sprint", getName());
        replaceMap.put("sprintId", getIdString());
        replaceMap.put("sprintState", getState());
    }

    /**
     * Appends the CSV header that matches appendCsv.
     */
    public static void appendCsvHeader(StringBuilder builder) {

        builder.append("\"Id\",\"Name\",\"State\",\"Start date\",\"End date\",\"Complete date\",\"Board id\",\"Goal\"");
    }

    /**
     * Appends the CSV values, with the dates in the date format.
     */
    @Override
    public void appendCsv(StringBuilder builder, DateFormatHelper dateFormatHelper) {

        CliUtils.appendDoubleQuoteStringWithComma(builder, getIdString());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getState());
        for (String date : new String[] {"startDate", "endDate", "completeDate"}) {
            CliUtils.appendDoubleQuoteStringWithComma(builder, dateFormatHelper.getJsonDateAsString(JsonUtils.getString(json, date), true));
        }
        CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(json, "originBoardId"));
        CliUtils.appendDoubleQuoteString(builder, JsonUtils.getString(json, "goal"));
    }
}
