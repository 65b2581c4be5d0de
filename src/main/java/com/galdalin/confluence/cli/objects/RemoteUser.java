package com.galdalin.confluence.cli.objects;

import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Remote user: user name and key on a server, account id on Cloud. All values are non-null.
 */
public class RemoteUser extends AbstractEntity {

    protected String name;
    protected String userKey;
    protected String accountId;
    protected String displayName;
    protected String email;

    /**
     * A user known by name only.
     */
    public RemoteUser(String name) {

        this.name = name;
        this.userKey = "";
        this.accountId = "";
        this.displayName = "";
        this.email = "";
    }

    /**
     * From the JSON the server gave.
     */
    public RemoteUser(JSONObject json) {

        accountId = JsonUtils.getString(json, "accountId");
        name = JsonUtils.getStringOrNull(json, "username") != null ? JsonUtils.getString(json, "username") : accountId;
        userKey = JsonUtils.getStringOrNull(json, "userKey") != null ? JsonUtils.getString(json, "userKey") : accountId;
        displayName = JsonUtils.getString(json, "displayName");
        email = JsonUtils.getString(json, "email");
    }

    /**
     * CSV header of the user list.
     */
    public static void appendCsvHeader(StringBuilder sb) {

        sb.append("\"User\",\"Key\",\"Name\",\"Email\"");
    }

    /**
     * CSV row of the user list, without newline.
     */
    @Override
    public void appendCsv(StringBuilder sb) {

        CliUtils.appendDoubleQuoteStringWithComma(sb, name);
        CliUtils.appendDoubleQuoteStringWithComma(sb, userKey);
        CliUtils.appendDoubleQuoteStringWithComma(sb, displayName);
        CliUtils.appendDoubleQuoteString(sb, email);
    }

    /**
     * User lines.
     */
    @Override
    public void appendFormattedOutput(StringBuilder sb) {

        PrettyUtils.appendLine(sb, "User", name);
        PrettyUtils.appendLine(sb, "Key", userKey);
        PrettyUtils.appendLine(sb, "Name", displayName);
        PrettyUtils.appendLine(sb, "Email", email);
    }

    /**
     * Put userId, userKey and userName.
     */
    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        replaceMap.put("userId", name);
        replaceMap.put("userKey", userKey);
        replaceMap.put("userName", displayName);
    }

    /**
     * The user name, or the account id on Cloud.
     */
    public String getName() {

        return name;
    }

    /**
     * The user key, or the account id on Cloud.
     */
    public String getUserKey() {

        return userKey;
    }

    /**
     * Set the user key.
     */
    public void setUserKey(String userKey) {

        this.userKey = userKey == null ? "" : userKey;
    }

    /**
     * The display name.
     */
    public String getDisplayName() {

        return displayName;
    }

    /**
     * The email address, "" when hidden.
     */
    public String getEmail() {

        return email;
    }

    /**
     * Whether this is a Cloud user (it has an account id).
     */
    public boolean isCloud() {

        return !accountId.isEmpty();
    }
}
