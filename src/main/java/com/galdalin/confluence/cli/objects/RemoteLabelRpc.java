package com.galdalin.confluence.cli.objects;

import com.galdalin.common.cli.utils.JsonUtils;

import org.json.simple.JSONObject;

/**
 * Class to store a subset of RemoteLabel
 *
 */
public class RemoteLabelRpc {
    /**
     * Only "name" is kept from the JSON.
     */
    private final String name;

    public RemoteLabelRpc(JSONObject obj) {
        name = JsonUtils.getString(obj, "name");
    }

    /**
     * getName method
     *
     * @return name
     */
    public String getName() {
        return name;
    }
}
