package com.galdalin.common.cli.entities;

import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import java.util.List;

import org.json.simple.JSONObject;

/**
 * A uuid entity with a "name".
 */
public class UuidNameEntity extends UuidEntity implements Comparable<UuidNameEntity> {

    protected String name;

    /**
     * An entity from its JSON.
     *
     * @param json the JSON
     */
    public UuidNameEntity(JSONObject json) {

        super(json);
        name = JsonUtils.getString(json, "name");
    }

    /**
     * Find an entity by name (ignoring case), else by uuid.
     *
     * @param uuidOrName the name or uuid
     * @param list the entities
     * @return the first match, null if none
     */
    public static <T extends UuidNameEntity> T findUuidNameEntity(String uuidOrName, List<? extends T> list) {

        T found = list.stream().filter(entity -> uuidOrName.equalsIgnoreCase(entity.getName())).findFirst()
                .orElse(null);
        return found != null ? found : list.stream().filter(entity -> isUuid(uuidOrName, entity)).findFirst().orElse(null);
    }

    /**
     * @param value a uuid, with or without braces
     * @param entity an entity
     * @return true when it is the entity's uuid, ignoring case
     */
    protected static boolean isUuid(String value, UuidEntity entity) {

        String uuid = entity.getUuid();
        return uuid != null && (uuid.equalsIgnoreCase(value) || uuid.equalsIgnoreCase("{" + value + "}"));
    }

    /**
     * @return the name
     */
    public String getName() {

        return name;
    }

    /**
     * @param name the name
     */
    public void setName(String name) {

        this.name = name;
    }

    /**
     * The summary columns, each followed by a comma: name, uuid.
     *
     * @param builder the output
     */
    @Override
    public void appendCsvSummary(StringBuilder builder) {

        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        super.appendCsvSummary(builder);
    }

    /**
     * Order by name, ignoring case.
     *
     * @param other the other entity
     * @return the comparison
     */
    @Override
    public int compareTo(UuidNameEntity other) {

        return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(getName()), String.valueOf(other.getName()));
    }
}
