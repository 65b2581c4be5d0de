package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.KeyNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.JiraClient;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A kind of permission holder (group, projectRole, user, ...) with the values it offers ({value, displayValue}).
 */
public class RemotePermissionHolderType extends KeyNameEntity {

    protected final String category;
    protected final List<JSONObject> values = new ArrayList<>();

    /**
     * From an entry of the security types resource.
     *
     * @param client The client (verbose output of what was read).
     * @param json The entry: type, displayName or label, values.
     * @param category primary or secondary.
     */
    public RemotePermissionHolderType(JiraClient client, JSONObject json, String category) {

        super(JsonUtils.getString(json, "type"), JsonUtils.getString(json, json.containsKey("displayName") ? "displayName" : "label"));
        this.category = category;
        JSONArray array = JsonUtils.getJsonArray(json, "values");
        if (array != null) {
            array.stream().filter(JSONObject.class::isInstance).forEach(value -> values.add((JSONObject) value));
        }
        if (client.getDebug()) {
            client.getOut().println("Holder type " + key + ": " + values.size() + " values");
        }

    }

    public RemotePermissionHolderType(String key, String category) {

        super(key, key);
        this.category = category;

    }

    /**
     * The values offered.
     *
     * @return The mutable list.
     */
    public List<JSONObject> getValues() {

        return values;

    }

    /**
     * The CSV header matching appendCsv and the value columns the caller adds.
     *
     * @param builder The output.
     */
    public static void appendCsvHeader(StringBuilder builder) {

        builder.append("\"Key\",\"Name\",\"Category\",\"Value\",\"Display Value\"");

    }

    @Override
    public void appendCsv(StringBuilder builder) {

        CliUtils.appendDoubleQuoteStringWithComma(builder, getKey());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteString(builder, category);

    }
}
