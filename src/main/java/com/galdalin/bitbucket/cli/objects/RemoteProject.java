/*
 * Models one project returned by the REST API as a JSON-backed entity. It keeps the project key
 * and, at construction, derives a browse link and a self URL from the JSON. The static request
 * helpers supply the "/projects" path that the permission and repository classes build their own
 * paths on.
 */
package com.galdalin.bitbucket.cli.objects;

import com.galdalin.common.cli.entities.JsonIdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RemoteProject extends JsonIdNameEntity {
    protected String key;
    public static final String ENTITY_NAME = "project";
    public static final String ENTITY_NAME_PLURAL = "projects";

    @Override
    public String getMessageGet() {
        return String.format("%s information", ENTITY_NAME, getName());
    }

    public static String getMessageGetList(int count) {
        return String.format("%d %s in list", count, ENTITY_NAME_PLURAL);
    }

    /**
     * toType upper-cases its input before the lookup, so "personal" matches PERSONAL. A null or
     * unknown name returns null rather than throwing, so callers must check for null.
     */
    public enum TYPE {
        NORMAL, PERSONAL;

        public static String getListOfValues() {
            return "NORMAL, PERSONAL";
        }

        public static RemoteProject.TYPE toType(String type) {
            try {
                return RemoteProject.TYPE.valueOf(type.toUpperCase());
            } catch (Exception e) {
                return null;
            }
        }
    }

    public RemoteProject(JSONObject project) {
        super(project);

        key = JsonUtils.getString(project, "key");
        setField("link", "/projects/" + key);

        // Only the first element of the self array under links is used, and only when it is a JSON
        // object; otherwise no url field is set.
        JSONArray links = JsonUtils.getJsonArray((JsonUtils.getString((JsonUtils.getJson((JsonUtils.getString(project, "links")))), "self")));
        if (links.size() > 0 && links.get(0) instanceof JSONObject) {
            setField("url", JsonUtils.getString((JSONObject) links.get(0), "href"));
        }

    }

    @Override
    public void setReplacementVariables(Map<String, String> replace) {
        replace.put("project", getKey());
        replace.put("projectId", getIdString());
        replace.put("projectUrl", getUrl());
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return getFieldValueString("description");
    }

    public String getUrl() {
        return getFieldValueString("url");
    }

    public String getRequest() {
        return getRequestBase() + "/" + getKey();
    }

    public static String getRequestBase() {
        return "/projects";
    }

    /**
     * Unlike the instance getRequest, this upper-cases and URL-encodes the key, so "abc" gives
     * "/projects/ABC".
     */
    public static String getRequest(String key) {
        return getRequestBase() + "/" + CliUtils.encode(key.toUpperCase());
    }
}
