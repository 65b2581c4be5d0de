package com.galdalin.jsm.cli.objects;

import com.galdalin.common.cli.entities.JsonStringIdEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * A service desk: its id and the key, name and id of its Jira project.
 */
public class RemoteProject extends JsonStringIdEntity {

    /**
     * Constructor from the service desk JSON (id, projectId, projectKey, projectName).
     */
    public RemoteProject(JSONObject json) {

        super(json);
    }

    public String getServiceDeskId() { return getId(); }
    public String getKey() { return JsonUtils.getString(json, "projectKey"); }
    public String getName() { return JsonUtils.getString(json, "projectName"); }
    public String getProjectId() { return JsonUtils.getString(json, "projectId"); }

    /**
     * Sets project, projectId, projectName and serviceDeskId.
     */
    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        replaceMap.put("project", getKey());
        replaceMap.put("projectId", getProjectId());
        replaceMap.put("projectName", getName());
        replaceMap.put("serviceDeskId", getServiceDeskId());
    }

    /**
     * Appends the CSV header that matches appendCsv.
     */
    public static void appendCsvHeader(StringBuilder builder) {

        builder.append("\"Key\",\"Name\",\"Project id\",\"Service desk id\"");
    }

    /**
     * Appends the CSV values.
     */
    @Override
    public void appendCsv(StringBuilder builder) {

        CliUtils.appendDoubleQuoteStringWithComma(builder, getKey());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getProjectId());
        CliUtils.appendDoubleQuoteString(builder, getServiceDeskId());
    }
}
