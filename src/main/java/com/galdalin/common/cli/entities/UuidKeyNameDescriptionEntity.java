package com.galdalin.common.cli.entities;

import com.galdalin.common.cli.utils.JsonUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;

/**
 * A uuid entity with a key, a name and a "description".
 */
public class UuidKeyNameDescriptionEntity extends UuidKeyNameEntity {

    protected String description;

    /**
     * An entity from its JSON.
     *
     * @param json the JSON
     */
    public UuidKeyNameDescriptionEntity(JSONObject json) {

        super(json);
        description = JsonUtils.getString(json, "description");
    }

    /**
     * @param list the entities
     * @return their keys
     */
    public static List<String> getKeyList(List<? extends UuidKeyNameEntity> list) {

        return list.stream().map(UuidKeyNameEntity::getKey).collect(Collectors.toList());
    }
}
