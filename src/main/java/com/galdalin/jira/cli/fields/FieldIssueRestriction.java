package com.galdalin.jira.cli.fields;

import com.galdalin.common.cli.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The cloud issue restriction: the project roles that may see the issue
 * ({"issuerestrictions": {"projectrole": [{id, name}, ...]}}).
 */
public class FieldIssueRestriction extends Field {

    public FieldIssueRestriction(String name, JSONObject value) {

        super(name, value);

    }

    /**
     * The roles of the restriction.
     */
    protected JSONArray getRoles() {

        JSONArray roles = JsonUtils.getJsonArray(JsonUtils.getJson((JSONObject) value, "issuerestrictions"), "projectrole");
        return roles == null ? new JSONArray() : roles;

    }

    /**
     * For an update, the roles by id ({"projectrole": [{"id": ..}]}); otherwise the value as read.
     */
    @Override
    public Object getJsonValue(boolean forUpdate) {

        if (!forUpdate) {
            return value;
        }
        JSONArray roles = new JSONArray();
        for (Object role : getRoles()) {
            roles.add(JsonUtils.getElementJson("id", JsonUtils.getString((JSONObject) role, "id")));
        }
        return JsonUtils.getElementJson("projectrole", roles);

    }

    /**
     * The names of the roles of the restriction.
     *
     * @return The names.
     */
    public List<String> getRoleNameList() {

        List<String> names = new ArrayList<>();
        for (Object role : getRoles()) {
            names.add(JsonUtils.getString((JSONObject) role, "name"));
        }
        return names;

    }
}
