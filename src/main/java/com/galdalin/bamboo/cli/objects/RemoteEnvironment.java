/*
 * Represents one environment of a deployment project, built from selected JSON fields, with its id
 * doubling as its key. Replacement variables and CSV output both start from the owning deployment
 * project, which must be non-null for those calls.
 */
package com.galdalin.bamboo.cli.objects;

import com.galdalin.common.cli.entities.IdNameDescriptionEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Environment of a deployment project: {id, name, description, position}. Its key is its id.
 */
public class RemoteEnvironment extends IdNameDescriptionEntity {

    protected final RemoteDeploymentProject deploymentProject;

    public RemoteEnvironment(RemoteDeploymentProject deploymentProject, JSONObject json) {
        // Only id, name and description are taken from the JSON; no other field of it is kept.
        super(JsonUtils.getLong(json, "id"), JsonUtils.getString(json, "name"), JsonUtils.getString(json, "description"));
        this.deploymentProject = deploymentProject;
    }

    /**
     * The key is the id as text, so environments are addressed by id wherever a key is expected.
     */
    public String getKey() {
        return getIdString();
    }

    public RemoteDeploymentProject getDeploymentProject() {
        return deploymentProject;
    }

    @Override
    public void setReplacementVariables(Map<String, String> replace) {
        // The deployment project's variables come first, then environment and environmentId are
        // added on top.
        deploymentProject.setReplacementVariables(replace);
        replace.put("environment", getName());
        replace.put("environmentId", getIdString());
    }

    public static String getCsvHeader() {
        return "\"Deployment Project\",\"Id\",\"Name\",\"Description\"";
    }

    @Override
    public void appendCsv(StringBuilder msg) {
        // The deployment project name comes before the inherited id, name and description,
        // matching getCsvHeader.
        CliUtils.appendDoubleQuoteStringWithComma(msg, deploymentProject.getName());
        super.appendCsv(msg);
    }
}
