package com.galdalin.jira.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.fields.FieldsMeta;
import com.galdalin.jira.cli.objects.RemoteIssueType;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Server data that does not change during a run, read once: the metadata of all fields, all issue types and the
 * permissions of the current user (by user and project).
 */
public class CacheHelper extends Helper {
    protected JSONArray allFieldsJson;
    protected FieldsMeta allFieldsMeta;
    protected List<RemoteIssueType> issueTypeList;
    protected final Map<Pair<String, String>, JSONObject> myPermissionMap = new HashMap<>();

    public CacheHelper(JiraClient client) {
        super(client);
    }

    /**
     * The metadata of all fields, from the field list.
     */
    public FieldsMeta getAllFieldsMeta() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        if (allFieldsMeta == null) {
            allFieldsMeta = new FieldsMeta(getAllFieldsJson());
        }
        return allFieldsMeta;
    }

    /**
     * The field list as the server gives it, with each field's schema.
     */
    public JSONArray getAllFieldsJson() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        if (allFieldsJson == null) {
            DefaultRequestHelper helper = client.getRequestHelper();
            helper.makeStandardRequest("/field");
            allFieldsJson = helper.getResponseJsonArray();
        }
        return allFieldsJson;
    }

    /**
     * All issue types, team-managed ones included.
     */
    public List<RemoteIssueType> getIssueTypeList() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        if (issueTypeList == null) {
            DefaultRequestHelper helper = client.getRequestHelper();
            helper.makeStandardRequest(RemoteIssueType.getRequestBase());
            issueTypeList = new ArrayList<>(RemoteIssueType.getSet(JsonUtils.getJsonArray(helper.getResponseData()), true));
        }
        return issueTypeList;
    }

    /**
     * The permission answers read so far, by user and project (and permission keys).
     */
    public Map<Pair<String, String>, JSONObject> getMyPermissionMap() {
        return myPermissionMap;
    }

    /**
     * Keep a permission answer.
     */
    public void addMyPermissionJson(Pair<String, String> key, JSONObject json) {
        myPermissionMap.put(key, json);
    }
}
