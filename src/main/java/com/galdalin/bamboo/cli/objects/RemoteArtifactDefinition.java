/*
 * Wraps one job artifact definition JSON and writes it as a CSV row in the column order of
 * getCsvHeader. Id and name come from the parent entity built from the same JSON; the remaining
 * columns are read from the kept JSON each time appendCsv runs.
 */
package com.galdalin.bamboo.cli.objects;

import com.galdalin.common.cli.entities.IdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import org.json.simple.JSONObject;

/**
 * Artifact definition of a job: {id, name, location, copyPattern, shared, required}.
 */
public class RemoteArtifactDefinition extends IdNameEntity {

    protected final RemoteJob job;
    protected final JSONObject json;

    public RemoteArtifactDefinition(RemoteJob job, JSONObject json) {
        super(json);
        this.job = job;
        this.json = json;
    }

    public RemoteJob getJob() {
        return job;
    }

    public JSONObject getJson() {
        return json;
    }

    public static String getCsvHeader() {
        return "\"Job\",\"Id\",\"Name\",\"Location\",\"Copy Pattern\",\"Shared\",\"Required\"";
    }

    @Override
    public void appendCsv(StringBuilder msg) {
        // The job column comes first and is empty when no job is attached; the inherited id and
        // name columns follow.
        CliUtils.appendDoubleQuoteStringWithComma(msg, job == null ? "" : job.getFullKey());
        super.appendCsv(msg);
        // This comma separates the inherited columns from the location column, which the inherited
        // output does not end with.
        msg.append(',');
        CliUtils.appendDoubleQuoteStringWithComma(msg, JsonUtils.getString(json, "location"));
        CliUtils.appendDoubleQuoteStringWithComma(msg, JsonUtils.getString(json, "copyPattern"));
        // Both flags are written through getYesNo, and the last column is written without a
        // trailing comma to end the row.
        CliUtils.appendDoubleQuoteStringWithComma(msg, CliUtils.getYesNo(JsonUtils.getBoolean(json, "shared")));
        CliUtils.appendDoubleQuoteString(msg, CliUtils.getYesNo(JsonUtils.getBoolean(json, "required")));
    }
}
