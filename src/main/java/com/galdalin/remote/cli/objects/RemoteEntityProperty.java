package com.galdalin.remote.cli.objects;

import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * A property (a key with a JSON value) stored on an entity of a remote server, such as an issue, a project or a page.
 */
public class RemoteEntityProperty extends AbstractEntity {

    protected AbstractEntity entity;
    protected final String name;
    protected final Object value;
    protected final Version version;

    /**
     * A property as the server returns it: key, value and, where versioned, version.number.
     *
     * @param entity The entity the property is on.
     * @param json The property JSON.
     */
    public RemoteEntityProperty(AbstractEntity entity, JSONObject json) {

        this.entity = entity;
        this.name = JsonUtils.getString(json, "key");
        this.value = json.get("value");
        this.version = new Version(JsonUtils.getJson(json, "version"));

    }

    /**
     * A property to be set. The value is parsed as JSON; text that does not parse is kept as it is.
     *
     * @param entity The entity the property is on.
     * @param name The property key.
     * @param value The value as JSON text.
     */
    public RemoteEntityProperty(AbstractEntity entity, String name, String value) {

        this.entity = entity;
        this.name = name;
        Object parsed;
        try {
            parsed = new JSONParser().parse(value);
        } catch (ParseException | RuntimeException e) {
            parsed = value;
        }
        this.value = parsed;
        this.version = new Version(null);

    }

    public AbstractEntity getEntity() { return entity; }
    public void setEntity(AbstractEntity entity) { this.entity = entity; }
    public String getName() { return name; }

    /**
     * The value: parsed JSON, the text as given when it was not JSON, or null for none.
     *
     * @return The value.
     */
    public Object getValue() {

        return value;

    }

    /**
     * The value as JSON text, as it is sent to the server.
     *
     * @return The JSON text.
     */
    public String getValueAsString() {

        return JSONValue.toJSONString(value);

    }

    public Version getVersion() { return version; }

    /**
     * Header columns after the entity's own column, so it starts with a comma.
     *
     * @param sb The output.
     */
    public static void appendCsvHeader(StringBuilder sb) {

        sb.append(",\"Key\",\"Value\"");

    }

    /**
     * The entity's column, then key and value.
     *
     * @param sb The output.
     */
    @Override
    public void appendCsv(StringBuilder sb) {

        entity.appendCsvForEntityProperty(sb);
        CliUtils.appendDoubleQuoteStringWithComma(sb, name);
        CliUtils.appendDoubleQuoteString(sb, getValueAsString());

    }

    /**
     * The entity, key and value as "label: value" lines.
     *
     * @param sb The output.
     */
    @Override
    public void appendFormattedOutput(StringBuilder sb) {

        entity.appendFormattedOutputForEntityProperty(sb);
        PrettyUtils.appendLine(sb, "Key", name);
        PrettyUtils.appendLine(sb, "Value", getValueAsString());

    }

    /**
     * The entity's variables, then property and propertyValue.
     *
     * @param replaceMap The replacement variables.
     */
    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        entity.setReplacementVariables(replaceMap);
        replaceMap.put("property", name);
        replaceMap.put("propertyValue", getValueAsString());

    }

    /**
     * The version of a versioned value (the version JSON of a property or content), 0 when there is none.
     */
    public static class Version {

        protected final int number;

        /**
         * Initialiser.
         *
         * @param json The version JSON, or null.
         */
        public Version(JSONObject json) {

            this.number = JsonUtils.getInteger(json, "number");

        }

        public int getNumber() { return number; }
    }
}
