package com.galdalin.marketplace.cli.objects;

import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.utils.JsonUtils;

import org.json.simple.JSONObject;

/**
 * One application compatibility of a version: the application and, for its hosting, the min and max versions.
 */
@SuppressWarnings("unchecked")
public class Compatibility extends AbstractEntity {

    protected final JSONObject json;
    protected final String hosting;

    /**
     * @param json an entry of a version's compatibilities; the first hosting of server, dataCenter, cloud is used
     */
    public Compatibility(JSONObject json) {

        this.json = json;
        JSONObject hostingJson = JsonUtils.getJson(json, "hosting");
        String found = "server";
        for (String name : new String[] {"server", "dataCenter", "cloud"}) {
            if (hostingJson != null && hostingJson.get(name) instanceof JSONObject) {
                found = name;
                break;
            }
        }
        hosting = found;
    }

    public String getApplication() {

        return JsonUtils.getString(json, "application");
    }

    public String getMinVersion() {

        return JsonUtils.getString(getHostingJson(), "min", "version");
    }

    public String getMaxVersion() {

        return JsonUtils.getString(getHostingJson(), "max", "version");
    }

    /**
     * Sets the min version in the entry's JSON.
     */
    public void setMinVersion(String version) {

        child(getHostingJson(), "min").put("version", version);
    }

    /**
     * The entry's hosting part, made when missing.
     */
    protected JSONObject getHostingJson() {

        return child(child(json, "hosting"), hosting);
    }

    /**
     * The object under the key, made when missing.
     */
    protected static JSONObject child(JSONObject parent, String key) {

        JSONObject child = JsonUtils.getJson(parent, key);
        if (child == null) {
            child = new JSONObject();
            parent.put(key, child);
        }
        return child;
    }

    @Override
    public JSONObject getJson() {

        return json;
    }

    @Override
    public String toString() {

        return getApplication() + " " + getMinVersion() + " - " + getMaxVersion();
    }
}
