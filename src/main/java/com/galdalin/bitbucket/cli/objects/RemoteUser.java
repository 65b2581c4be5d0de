/*
 * Wraps a user's JSON and renders it as formatted lines, as a full CSV row, as the two user
 * columns placed inside another CSV row, and as replacement variables. appendCsvHeader and
 * appendCsv both go through the subset methods, so the Id, User, User Name, Email and Active
 * columns stay aligned. A null JSON becomes an empty object, so each getter reads from a real
 * object.
 */
package com.galdalin.bitbucket.cli.objects;

import com.galdalin.common.cli.entities.JsonIdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * User read from JSON: id, name, slug, displayName, emailAddress, active. A null JSON (a group
 * permission) gives a user with blank fields.
 */
public class RemoteUser extends JsonIdNameEntity {

    public RemoteUser(JSONObject json) {
        // Null is swapped for an empty object before the superclass stores it, so later JsonUtils
        // reads never see a null JSON.
        super(json == null ? new JSONObject() : json);
    }

    public String getSlug() {
        return JsonUtils.getString(json, "slug");
    }

    public String getDisplayName() {
        return JsonUtils.getString(json, "displayName");
    }

    public String getEmail() {
        return JsonUtils.getString(json, "emailAddress");
    }

    /**
     * Comma separated user names.
     */
    public static String getNameList(List<RemoteUser> list) {
        List<String> names = new ArrayList<>();
        for (RemoteUser user : list) {
            // List order is kept. An empty list gives an empty string.
            names.add(user.getName());
        }
        return String.join(", ", names);
    }

    public static void appendCsvHeader(StringBuilder msg) {
        // The full header reads "Id","User","User Name","Email","Active".
        msg.append("\"Id\",");
        appendCsvHeaderSubset(msg);
        msg.append(",\"Email\",\"Active\"");
    }

    /**
     * Id, user columns, email and active flag, with no line end.
     */
    @Override
    public void appendCsv(StringBuilder msg) {
        CliUtils.appendDoubleQuoteStringWithComma(msg, getIdString());
        appendCsvSubset(msg);
        // appendCsvSubset ends without a comma, so one is added before the email column.
        msg.append(',');
        CliUtils.appendDoubleQuoteStringWithComma(msg, getEmail());
        // Active is printed through getYesNo. The row ends with no comma and no newline; callers
        // end it.
        CliUtils.appendDoubleQuoteString(msg, CliUtils.getYesNo(JsonUtils.getBoolean(json, "active")));
    }

    /**
     * The user columns of a permission row: name and display name.
     */
    public static void appendCsvHeaderSubset(StringBuilder msg) {
        msg.append("\"User\",\"User Name\"");
    }

    public void appendCsvSubset(StringBuilder msg) {
        CliUtils.appendDoubleQuoteStringWithComma(msg, getName());
        // The display name fills the "User Name" column, while getName fills "User".
        CliUtils.appendDoubleQuoteString(msg, getDisplayName());
    }

    @Override
    public void appendFormattedOutput(StringBuilder msg) {
        PrettyUtils.appendLine(msg, "Id", getIdString());
        PrettyUtils.appendLine(msg, "User", getName());
        PrettyUtils.appendLine(msg, "Slug", getSlug());
        PrettyUtils.appendLine(msg, "User name", getDisplayName());
        PrettyUtils.appendLine(msg, "Email", getEmail());
        PrettyUtils.appendLine(msg, "Active", CliUtils.getYesNo(JsonUtils.getBoolean(json, "active")));
    }

    @Override
    public void setReplacementVariables(Map<String, String> replace) {
        // userId is filled from getName, not from getIdString.
        replace.put("userId", getName());
        replace.put("userName", getDisplayName());
        replace.put("userEmail", getEmail());
    }
}
