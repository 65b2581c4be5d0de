/*
 * Linked issue held as JSON, built either from a full object or from a key alone, and turned into
 * a RemoteIssue or a key on demand.
 */
package com.galdalin.jira.cli.fields;

import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.RemoteIssue;

import org.json.simple.JSONObject;

/**
 * The FieldIssue returns a linked issue in JSON format.
 *
 */
public class FieldIssue extends FieldAsJson {

    public FieldIssue(String name, JSONObject value) {
        super(name, value);
    }

    public FieldIssue(String name, String key) {
        super(name, null);
        if (key != null) {
            JSONObject json  = new JSONObject();
            // Keys are upper-cased, so "abc-12" is stored as "ABC-12"; a null key leaves the value
            // null.
            json.put("key", key.toUpperCase());
            setValue(json);
        }
    }

    public RemoteIssue getRemoteIssue() { return getJsonValue() == null ? null : new RemoteIssue(new JiraClient(new Base()), getJsonValue()); }

    public String getKey() { return getJsonValue() == null ? null : JsonUtils.getString(getJsonValue(), "key"); }

}
