/*
 * Gives a JSON-backed entity a String id, kept both in a Java field and under the "id" key of the
 * JSON object. It adds a linear lookup by id, helpers that collect ids into string lists, and
 * ordering by id.
 */
package com.galdalin.common.cli.entities;

import com.galdalin.common.cli.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.json.simple.JSONObject;

/**
 * A base class for entities corresponding to a JSON object that contain an "id" String field.
 * 
 */
public class JsonStringIdEntity extends AbstractJsonEntity {
    public static final String JSON_KEY_ID = "id";

    /**
     * Mirrors the JSON "id" entry; setId writes both, so change the id only through setId to keep
     * them in step.
     */
    protected String id;

    public JsonStringIdEntity(JSONObject json) {
        super(json);
        // Reads the id from the JSON and stores it again via setId; if the key is absent, the id
        // is null and "id" is put with a null value.
        setId(JsonUtils.getString(json, JSON_KEY_ID));
    }

    public JsonStringIdEntity(JSONObject json, String id) {
        super(json);
        setId(id);
    }

    public JsonStringIdEntity(String id) {
        setId(id);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
        getJson().put(JSON_KEY_ID, id);
    }

    /**
     * Linear scan with exact, case-sensitive equality; returns the first hit, or null for a null
     * list, a null id or no match.
     */
    public static JsonStringIdEntity find(String id, List<? extends JsonStringIdEntity> list) {
        if (list != null && id != null) {
            for (JsonStringIdEntity entry : list) {
                if (id.equals(entry.getId()))
                    return entry;
            }
        }
        return null;
    }

    public static List<String> getStringIdList(Collection<? extends JsonStringIdEntity> entityList) {
        List<String> list = new ArrayList<>();
        for (JsonStringIdEntity entry : entityList)
            list.add(entry.getId());
        return list;
    }

    /**
     * Takes JsonIdEntity entries and collects each one's getIdString. Like getStringIdList, it
     * throws NullPointerException for a null collection.
     */
    public static List<String> getIdStringList(Collection<? extends JsonIdEntity> entityList) {
        List<String> list = new ArrayList<>();
        for (JsonIdEntity entry : entityList)
            list.add(entry.getIdString());
        return list;
    }

    @Override
    public void debug() {
        super.debug();
    }

    public int compareTo(JsonStringIdEntity object) {
        // Uses String natural order; throws NullPointerException if this entity's id is null.
        return id.compareTo(object.getId());
    }

    public static Comparator<? extends JsonStringIdEntity> comparator =
            new Comparator<JsonStringIdEntity>() {
                public int compare(JsonStringIdEntity o1, JsonStringIdEntity o2) {
                    return o1.compareTo(o2);
                }
            };
}
