package com.galdalin.jira.cli.fields;

import java.util.LinkedHashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The metadata of a set of fields (all fields, or those of a project and issue type) by field id.
 */
public class FieldsMeta extends LinkedHashMap<String, FieldMeta> {

    /**
     * From a list of field entries (the field resource, or create metadata's fields list).
     *
     * @param list The entries.
     */
    public FieldsMeta(JSONArray list) {

        for (Object entry : list) {
            FieldMeta meta = new FieldMeta((JSONObject) entry);
            put(meta.getId(), meta);
        }

    }

    /**
     * From a map of field id to entry (create metadata's fields object).
     *
     * @param map The entries.
     */
    public FieldsMeta(JSONObject map) {

        for (Object key : map.keySet()) {
            JSONObject json = (JSONObject) map.get(key);
            json.putIfAbsent("key", key);
            put((String) key, new FieldMeta(json));
        }

    }

    /**
     * The field with an id, or else with a name (any case).
     *
     * @param idOrName The id or name.
     * @return The metadata, or null.
     */
    public FieldMeta find(String idOrName) {

        FieldMeta meta = get(idOrName);
        if (meta == null) {
            meta = values().stream().filter(entry -> idOrName.equalsIgnoreCase(entry.getName())).findFirst().orElse(null);
        }
        return meta;

    }
}
