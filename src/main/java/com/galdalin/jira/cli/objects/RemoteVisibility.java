package com.galdalin.jira.cli.objects;

import org.json.simple.JSONObject;

/**
 * Who may see a comment or work log: a project role or a group. Cloud names a group by its id.
 */
public class RemoteVisibility {

    protected final String type;
    protected final String value;
    protected final boolean cloud;

    public RemoteVisibility(String type, String value, boolean cloud) {

        this.type = type;
        this.value = value;
        this.cloud = cloud;

    }

    /**
     * The visibility as the REST API takes it.
     *
     * @return {type, value} or, for a cloud group, {type, identifier}.
     */
    public JSONObject getJson() {

        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put(cloud && "group".equals(type) ? "identifier" : "value", value);
        return json;

    }
}
