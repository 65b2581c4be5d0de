/*
 * Wraps a deployment project JSON, keeps it for getJson, and reads the linked plan key from the
 * nested planKey object. Id, name and description come from the parent entity, and the plan key is
 * added to both the CSV row and the replacement variables.
 */
package com.galdalin.bamboo.cli.objects;

import com.galdalin.common.cli.entities.IdNameDescriptionEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Deployment project: {id, name, description, planKey:{key}, environments[]}.
 */
public class RemoteDeploymentProject extends IdNameDescriptionEntity {

    protected final JSONObject json;

    public RemoteDeploymentProject(JSONObject json) {
        super(json);
        this.json = json;
    }

    public String getPlanKey() {
        // Reads the nested path planKey.key; for example, {"planKey":{"key":"PRJ-PLAN"}} gives
        // "PRJ-PLAN".
        return JsonUtils.getString(json, "planKey", "key");
    }

    public JSONObject getJson() {
        return json;
    }

    @Override
    public void setReplacementVariables(Map<String, String> replace) {
        replace.put("deploymentProject", getName());
        replace.put("deploymentProjectId", getIdString());
        // Uses the same "plan" key that RemotePlan sets, so a template can refer to the plan the
        // same way for both.
        replace.put("plan", getPlanKey());
    }

    public static String getCsvHeader() {
        return "\"Id\",\"Name\",\"Description\",\"Plan\"";
    }

    @Override
    public void appendCsv(StringBuilder msg) {
        // The inherited id, name and description columns come first, then this comma and the plan
        // column, which matches getCsvHeader.
        super.appendCsv(msg);
        msg.append(',');
        CliUtils.appendDoubleQuoteString(msg, getPlanKey());
    }
}
