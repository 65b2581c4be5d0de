package com.galdalin.common.cli.entities;

import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.List;

import org.json.simple.JSONObject;

/**
 * A uuid entity with a name and a "key" (null if the JSON has none; subclasses set their own key, such as a slug).
 */
public class UuidKeyNameEntity extends UuidNameEntity {

    protected String key;

    /**
     * An entity from its JSON.
     *
     * @param json the JSON
     */
    public UuidKeyNameEntity(JSONObject json) {

        super(json);
        key = JsonUtils.getStringOrNull(json, "key");
    }

    /**
     * Find an entity by key, else by name, else by uuid; key and name ignore case.
     *
     * @param keyUuidOrName the key, name or uuid
     * @param list the entities
     * @return the first match, null if none
     */
    public static <T extends UuidKeyNameEntity> T findUuidKeyNameEntity(String keyUuidOrName, List<? extends T> list) {

        T found = list.stream().filter(entity -> keyUuidOrName.equalsIgnoreCase(entity.getKey())).findFirst()
                .orElse(null);
        return found != null ? found : findUuidNameEntity(keyUuidOrName, list);
    }

    /**
     * @return the key
     */
    public String getKey() {

        return key;
    }

    /**
     * @param key the key
     */
    public void setKey(String key) {

        this.key = key;
    }

    /**
     * @return the "links" object of the JSON
     */
    public JSONObject getLinks() {

        return JsonUtils.getJson(json, "links");
    }

    /**
     * The summary columns, each followed by a comma: key, name, uuid.
     *
     * @param builder the output
     */
    @Override
    public void appendCsvSummary(StringBuilder builder) {

        CliUtils.appendDoubleQuoteStringWithComma(builder, getKey());
        super.appendCsvSummary(builder);
    }

    /**
     * The summary lines: the key under the label, then the name and uuid.
     *
     * @param builder the output
     * @param level indent level
     * @param label the label, such as Workspace
     */
    public void appendFormattedOutputSummary(StringBuilder builder, int level, String label) {

        PrettyUtils.appendLine(builder, label, getKey(), level);
        PrettyUtils.appendLine(builder, label + " name", getName(), level);
        PrettyUtils.appendLine(builder, label + " UUID", getUuid(), level);
    }
}
