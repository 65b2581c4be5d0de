package com.galdalin.confluence.cli.objects;

import com.galdalin.common.cli.entities.KeyNameDescriptionEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Remote space.
 */
public class RemoteSpace extends KeyNameDescriptionEntity {

    protected JSONObject json;

    /**
     * A space known by key only.
     */
    public RemoteSpace(String key) {

        super(key, null, null);
        json = new JSONObject();
    }

    /**
     * From the JSON the server gave.
     */
    public RemoteSpace(JSONObject json) {

        super(JsonUtils.getString(json, "key"), JsonUtils.getString(json, "name"),
            JsonUtils.getString(json, "description", "plain", "value"));
        this.json = json;
    }

    /**
     * The id.
     */
    public String getId() {

        return JsonUtils.getString(json, "id");
    }

    /**
     * The type: global or personal.
     */
    public String getType() {

        return JsonUtils.getString(json, "type");
    }

    /**
     * The home page id, or null.
     */
    public Long getHomePageId() {

        return CliUtils.getLong(JsonUtils.getStringOrNull(json, "homepage", "id"), null);
    }

    /**
     * The web address.
     */
    public String getUrl() {

        String web = JsonUtils.getStringOrNull(json, "_links", "webui");
        return web == null ? "" : JsonUtils.getString(json, "_links", "base") + web;
    }

    /**
     * The JSON of the space.
     */
    @Override
    public JSONObject getJson() {

        return json;
    }

    /**
     * CSV header of the space list.
     */
    public static void appendCsvHeader(StringBuilder sb) {

        sb.append("\"Key\",\"Name\",\"Description\",\"Id\",\"Type\",\"Url\"");
    }

    /**
     * CSV row of the space list, without newline.
     */
    @Override
    public void appendCsv(StringBuilder sb) {

        super.appendCsv(sb);
        sb.append(',');
        CliUtils.appendDoubleQuoteStringWithComma(sb, getId());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getType());
        CliUtils.appendDoubleQuoteString(sb, getUrl());
    }

    /**
     * Lines of the space values.
     */
    @Override
    public void appendFormattedOutput(StringBuilder sb) {

        super.appendFormattedOutput(sb);
        PrettyUtils.appendLine(sb, "Id", getId());
        PrettyUtils.appendLine(sb, "Type", getType());
        PrettyUtils.appendLine(sb, "Url", getUrl());
    }

    /**
     * Put space, spaceName and spaceId.
     */
    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        replaceMap.put("space", getKey());
        replaceMap.put("spaceName", getName());
        replaceMap.put("spaceId", getId());
    }
}
