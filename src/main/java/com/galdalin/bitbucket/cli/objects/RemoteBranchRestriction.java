/*
 * Holds a branch restriction read from JSON: its matcher, user names and group names. It also
 * builds the JSON for a new or changed restriction. TYPE converts between constant names such as
 * READ_ONLY and REST ids such as read-only in both directions. CSV and formatted output write the
 * id, the type, the matcher's two fields, then users and groups, each joined into one field. The
 * replacement variables combine the repository's variables with restrictionId.
 */
package com.galdalin.bitbucket.cli.objects;

import com.galdalin.common.cli.entities.JsonIdEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Branch restriction: {id, type, matcher, users[], groups[]}.
 */
public class RemoteBranchRestriction extends JsonIdEntity {

    protected RemoteRepository repository;
    protected RemoteMatcher matcher;
    protected List<String> users = new ArrayList<>();
    protected List<String> groups = new ArrayList<>();

    public enum TYPE {
        READ_ONLY, NO_DELETES, FAST_FORWARD_ONLY, PULL_REQUEST_ONLY;

        /**
         * The REST id, such as read-only.
         */
        public String getId() {
            // For example, READ_ONLY becomes read-only and PULL_REQUEST_ONLY becomes
            // pull-request-only.
            return name().toLowerCase().replace('_', '-');
        }

        /**
         * Accepts READ_ONLY as well as read-only; null when unknown.
         */
        public static TYPE toType(String type) {
            try {
                // Both read-only and READ_ONLY map to READ_ONLY. Any exception, including the one
                // a null type causes, gives null.
                return valueOf(type.toUpperCase().replace('-', '_'));
            } catch (Exception e) {
                return null;
            }
        }

        public static String getListOfValues() {
            return CliUtils.listToSeparatedString(Arrays.asList(values()));
        }
    }

    public RemoteBranchRestriction(RemoteRepository repository, JSONObject json) {
        super(json);
        this.repository = repository;
        matcher = new RemoteMatcher(JsonUtils.getJson(json, "matcher"));
        // Entries may be user objects, whose name is taken, or plain values, which are kept as
        // strings.
        for (Object user : JsonUtils.getJsonArray(JsonUtils.getString(json, "users"))) {
            users.add(user instanceof JSONObject ? JsonUtils.getString((JSONObject) user, "name") : String.valueOf(user));
        }
        for (Object group : JsonUtils.getJsonArray(JsonUtils.getString(json, "groups"))) {
            groups.add(String.valueOf(group));
        }
    }

    public TYPE getType() {
        // Parsed from the JSON on each call rather than stored; an unknown type gives null.
        return TYPE.toType(JsonUtils.getString(json, "type"));
    }

    public RemoteMatcher getMatcher() {
        return matcher;
    }

    public List<String> getUsers() {
        return users;
    }

    public List<String> getGroups() {
        return groups;
    }

    /**
     * JSON of a new or changed restriction.
     */
    public static JSONObject getJson(TYPE type, RemoteMatcher matcher, List<String> users, List<String> groups) {
        // Writes the REST id of the type and plain name arrays for users and groups.
        JSONObject json = JsonUtils.getElementJson("type", type.getId());
        json.put("matcher", matcher.getJsonForAddOrUpdate());
        JSONArray userArray = new JSONArray();
        userArray.addAll(users);
        json.put("users", userArray);
        JSONArray groupArray = new JSONArray();
        groupArray.addAll(groups);
        json.put("groups", groupArray);
        return json;
    }

    @Override
    public void setReplacementVariables(Map<String, String> replace) {
        // The repository's variables go in first, then restrictionId is added to the same map.
        repository.setReplacementVariables(replace);
        replace.put("restrictionId", getIdString());
    }

    public static void appendCsvHeader(StringBuilder msg) {
        msg.append("\"Id\",\"Restriction\",");
        // An empty prefix gives the two columns Matching Type and Branch.
        RemoteMatcher.appendCsvHeader(msg, "");
        msg.append(",\"Users\",\"Groups\"");
    }

    @Override
    public void appendCsv(StringBuilder msg) {
        CliUtils.appendDoubleQuoteStringWithComma(msg, getIdString());
        CliUtils.appendDoubleQuoteStringWithComma(msg, getType());
        // The matcher writes two fields without a trailing comma, hence the comma appended next.
        matcher.appendCsv(msg);
        msg.append(',');
        CliUtils.appendDoubleQuoteStringWithComma(msg, CliUtils.listToSeparatedString(users));
        CliUtils.appendDoubleQuoteString(msg, CliUtils.listToSeparatedString(groups));
    }

    @Override
    public void appendFormattedOutput(StringBuilder msg) {
        PrettyUtils.appendLine(msg, "Id", getIdString());
        PrettyUtils.appendLine(msg, "Restriction", String.valueOf(getType()));
        matcher.appendFormattedOutput(msg, "");
        PrettyUtils.appendLine(msg, "Users", CliUtils.listToSeparatedString(users));
        PrettyUtils.appendLine(msg, "Groups", CliUtils.listToSeparatedString(groups));
    }
}
