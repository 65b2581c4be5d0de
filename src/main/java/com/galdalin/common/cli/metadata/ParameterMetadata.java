/*
 * Wraps a parameter's JSON definition and reads its fields with defaults: short name, default
 * value, type, status, flags and allowed values. getType and hasValue write their resolved values
 * back into the JSON, so after either call the definition holds explicit "type" or "hasValue"
 * entries. Status text maps to the Status enum, where only NORMAL and DEPRECATED count as active.
 */
package com.galdalin.common.cli.metadata;

import com.galdalin.common.cli.utils.JsonUtils;
import com.martiansoftware.jsap.JSAP;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

// Metadata of a parameter, backed by its JSON definition.
public class ParameterMetadata extends MetadataJsonEntity {

    public ParameterMetadata(JSONObject json, String definitionName) {
        super(json, definitionName);
    }
    public String getShort() {
        return JsonUtils.getString(this.json, "short");
    }
    public String getDefault() {
        String defaultValue = JsonUtils.getString(this.json, "defaultValue");
        // A blank or missing defaultValue becomes JSAP.NO_DEFAULT, so JSAP sees no default rather
        // than an empty string.
        return StringUtils.isBlank(defaultValue)? JSAP.NO_DEFAULT : defaultValue;
    }
    @Override
    public String getType() {
        String type = JsonUtils.getStringOrNull(this.json, "type");
        // A parameter with hasValue false is a boolean switch whatever its "type" says. Otherwise
        // a missing type becomes "string" and a given one is lowercased, e.g. "Integer" gives
        // "integer".
        if (!hasValue()) {
            type = "boolean";
        } else if (StringUtils.isBlank(type)) {
            type = "string";
        } else {
            type = type.toLowerCase();
        }

        this.json.put("type", type);    // Always set it to something.
        return type;
    }

    public String getExtendedType() {
        return JsonUtils.getString(this.json, "extendedType");
    }

    public boolean getStrict() {
        JSONObject values = getValues();
        // The "strict" flag is read from the nested "values" object, not from the top level.
        return JsonUtils.getBoolean(values, "strict");
    }

    public String getStatusString(){
        return JsonUtils.getString(this.json, "status");
    }

    public Status getStatus(){
        JSONObject json = this.json;
        String status = JsonUtils.getString( json, "status");
        // Status text that matches no constant gives null.
        return Status.to(status);
    }

    public boolean hasActiveStatus() {
        Status paramStatus = getStatus();
        // null, INTERNAL and EXPERIMENTAL all count as inactive.
        return (paramStatus == Status.NORMAL || paramStatus == Status.DEPRECATED);
    }

    public boolean isRequired() {
        return JsonUtils.getBoolean(this.json, "isRequired");
    }

    public boolean hasValue() {
        // Defaults to true, so a parameter takes a value unless its JSON says otherwise.
        Boolean hasVal = JsonUtils.getBoolean(this.json, "hasValue", true);
        this.json.put("hasValue", hasVal);    // Always set it to something.
        return hasVal;
    }
    public boolean multipleUseAllowed() {
        return JsonUtils.getBoolean(this.json, "multipleUseAllowed");
    }

    // The returned JSON object can include a "strict" name/value and a "static" name/value where the value
    // is an array of values.

    public JSONObject getValues() {
        return JsonUtils.getJson(this.json, "values");
    }
    public JSONArray getValuesList() {
        return JsonUtils.getJsonArray(getValues(), "static");
    }

    public static Map<String, String> getValuesHeaderMap() {
        // LinkedHashMap keeps the column order: "value" first, then "description".
        Map<String, String> headerMap = new LinkedHashMap<>();
        headerMap.put("value", "Value");
        headerMap.put("description", "Description");
        return headerMap;
    }
}
