package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RemoteUser extends AbstractEntity implements Comparable<RemoteUser> {

    protected String userId;
    protected String userKey;
    protected String displayName;
    protected String emailAddress;
    protected String accountType;

    /**
     * timeZone and avatarUrl default to empty text, so users built without all fields format as
     * blank rather than null.
     */
    protected String timeZone = "";
    protected String url;
    protected String avatarUrl = "";
    protected boolean active = true;
    protected List<RemoteGroup> groups;
    protected boolean isCloud = false;

    /* Valid account types */
    public static final String ACCOUNT_TYPE_ATLASSIAN = "atlassian";
    public static final String ACCOUNT_TYPE_CUSTOMER = "customer";
    public static final String ACCOUNT_TYPE_APP = "app";

    /**
     * Constructor with user id only.
     *
     * @param userId    The user's id.
     */
    public RemoteUser(String userId) {
        setUserId(userId);
    }

    /**
     * Constructor with all parameters.
     *
     * @param userId        The user's id.
     * @param displayName   The user's full name.
     * @param emailAddress  The user's email address.
     */
    public RemoteUser(String userId, String displayName, String emailAddress) {
        setUserId(userId);
        setDisplayName(displayName);
        setEmailAddress(emailAddress);
    }

    /**
     * Constructor with a JSON representation.
     *
     * @param json       JSON object to parse.
     */
    public RemoteUser(JSONObject json) {
        this(json, true);
    }

    /**
     * Constructor with a JSON representation, and specifying whether all fields are required.
     *
     * @param json       JSON object to parse.
     * @param allFields  Include all fields.
     */
    public RemoteUser(JSONObject json, boolean allFields) {
        // The presence of "accountId" alone marks a cloud user. A cloud user's key holds the
        // account id and the user id holds the display name, so equals, hashCode, compareTo and
        // find treat two cloud users with the same display name as the same user.
        isCloud = json.containsKey("accountId");

        if (isCloud) {
            setUserKey(JsonUtils.getString(json, "accountId"));
            setUserId(JsonUtils.getString(json, "displayName"));
            setAccountType(JsonUtils.getString(json, "accountType"));
        } else {
            // Server users keep null when "key" or "name" is absent; equals, hashCode and
            // compareTo dereference userId, so it must be non-null before those are used.
            setUserKey(JsonUtils.getStringOrNull(json, "key"));
            setUserId(JsonUtils.getStringOrNull(json, "name"));
        }

        setDisplayName(JsonUtils.getString(json, "displayName"));
        setEmailAddress(JsonUtils.getString(json, "emailAddress"));
        setActive(JsonUtils.getBoolean(json, "active"));

        if (allFields) {
            setTimeZone(JsonUtils.getString(json, "timeZone"));
            setAvatarUrl(JsonUtils.getString(json, "avatarUrl"));
            // When "avatarUrl" reads as empty, fall back to the 48x48 entry of the "avatarUrls"
            // object.
            if ("".equals(avatarUrl))
                avatarUrl = JsonUtils.getString(JsonUtils.getJson(JsonUtils.getString(json, "avatarUrls")), "48x48");

            // Each element of groups.items is cast to JSONObject in the loop. Calling getGroups
            // creates the list, so groups becomes non-null only when items is present; otherwise
            // isMissingDetails stays true.
            List<JSONObject> groupList = (JSONArray)JsonUtils.getJson(JsonUtils.getString(json, "groups")).get("items");
            if (groupList != null) {
                getGroups();
                for (JSONObject group : groupList)
                    groups.add(new RemoteGroup(group));
            }

            if (isCloud) {
                String url = JsonUtils.getStringOrNull(json, "self");
                if (url != null) {
                    // Keep the part of "self" before "/rest" and append "/people/" plus the
                    // account id; e.g. "base/rest/api/2/user" gives "base/people/<accountId>".
                    url = StringUtils.substringBefore(url, "/rest");
                    this.url = url + "/people/" + getUserKey();
                }
            }
        }
    }

    /**
     * Put replacement variables in the MAP to enable variable replacement on an action.
     *
     * @param replaceMap    The variable replacement map
     */
    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {
        replaceMap.put("userId", getUserId());
        replaceMap.put("userKey", getUserKey());
        replaceMap.put("userDisplayName", getDisplayName());
    }

    /**
     * Append the headers to a TSV or a CSV file.
     *
     * @param builder   The buffer to append to
     * @param byGroup   Output by the specified group(s)
     */
    public static void appendCsvHeader(StringBuilder builder, int outputFormat, boolean byGroup) {
        // Format 101 is checked first and yields only key and name. Otherwise a Group column leads
        // when byGroup and format > 1; the time zone to groups columns are left out only for
        // byGroup with format 1 or less; 999 or more adds Account type.
        if (outputFormat == 101) {
            builder.append("\"Key\",\"Name\"");
        } else {
            if (byGroup && outputFormat > 1)
                builder.append("\"Group\",");
            builder.append("\"User\",\"Key\",\"Name\",\"Email\"");
            if (! byGroup || outputFormat > 1)
                builder.append(",\"Time Zone\",\"Avatar URL\",\"Active\",\"Groups\"");
            if (outputFormat >= 999)
                builder.append(",\"Account Type\"");
        }
    }

    /**
     * Add the column names for a partial representation.
     * @param builder The buffer to append to.
     */
    public static void appendPartialCsvHeader(StringBuilder builder) {
        builder.append("\"Key\",\"Name\",\"Avatar URL\",\"Active\"");
    }

    /**
     * Append a partial representation.
     *
     * @param builder       The buffer to append to
     */
    public void appendPartialCsv(StringBuilder builder) {
        CliUtils.appendDoubleQuoteStringWithComma(builder, getUserKey());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getDisplayName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getAvatarUrl());
        CliUtils.appendDoubleQuoteString(builder, CliUtils.getYesNo(isActive()));
    }


    /**
     * Append the object to the string builder passed in.
     *
     * @param builder   The buffer to append to.
     */
    @Override
    public void appendFormattedOutput(StringBuilder builder) {
        appendFormattedOutput(builder, 0);
    }

    /**
     * Append the object to the string builder passed in.
     *
     * @param builder   The buffer to append to.
     * @param padding   Indentation level and padding to use.
     */
    public void appendFormattedOutput(StringBuilder builder, int padding) {
        PrettyUtils.appendLine(builder, "User id", getUserId(), padding);
        PrettyUtils.appendLine(builder, "User key", getUserKey(), padding);
        PrettyUtils.appendLine(builder, "Full name", getDisplayName(), padding);
        PrettyUtils.appendLine(builder, "Email", getEmailAddress(), padding);
        PrettyUtils.appendLineNotNull(builder, "Account type", getAccountType(), padding);
        PrettyUtils.appendLine(builder, "Time zone", getTimeZone(), padding);
        if (isCloud)
            PrettyUtils.appendLine(builder, "URL", getUrl(), padding);
        PrettyUtils.appendLine(builder, "Avatar URL", getAvatarUrl(), padding);
        PrettyUtils.appendLine(builder, "Active", CliUtils.getYesNo(isActive()), padding);
        if (! getGroups().isEmpty()) {
            PrettyUtils.appendLine(builder, "Groups", "", padding);
            for (RemoteGroup group : getGroups()) {
                PrettyUtils.appendLine(builder, "Group", "", padding + 1);
                PrettyUtils.appendLine(builder, "Id", group.getId(), padding + 2);
                PrettyUtils.appendLine(builder, "Name", group.getName(), padding + 2);
            }
        }
    }

    /**
     * Get the string representation of the formatted data.
     */
    @Override
    public String getFormattedOutput() {
        StringBuilder builder = new StringBuilder();
        appendFormattedOutput(builder);
        return builder.toString();
    }

    /**
     * Whether details are missing - not all are returned by all the REST requests.
     *
     * @return Whether the groups have not been set.
     */
    public boolean isMissingDetails() {
        // groups is null until set; getGroups, inGroup, appendFormattedOutput and debug all create
        // an empty list, after which this returns false.
        return groups == null;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmailAddress() {
        return emailAddress == null ? null : emailAddress.replace(" dot ", ".").replace(" at ", "@");
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /**
     * Selects this account based on the passed parameters and the account type.
     *
     * @param includeCustomers  Include this user if it's a customer.
     * @param includeApps       Include this user if it's an app.
     * @return true, if the user account should be included.
     */
    public boolean selectBasedOnAccountType(boolean includeCustomers, boolean includeApps) {
        // A null or unrecognised account type is always selected; only customer and app accounts
        // depend on the flags.
        if (accountType == null)
            return true;
        switch (accountType) {
            case ACCOUNT_TYPE_CUSTOMER:
                return includeCustomers;
            case ACCOUNT_TYPE_APP:
                return includeApps;
            default:
                return true;
        }
    }

    /**
     *
     * @return Whether this user is a customer account type.
     */
    public boolean isCustomer() {
        return ACCOUNT_TYPE_CUSTOMER.equals(getAccountType());
    }

    /**
     *
     * @return Whether this user is an app account type.
     */
    public boolean isApp() {
        return ACCOUNT_TYPE_APP.equals(getAccountType());
    }

    /**
     *
     * @return The account type of this user.
     */
    public String getAccountType() {
        return accountType;
    }

    /**
     * Set the account type for this user.
     *
     * @param accountType   The account type to set.
     */
    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    /**
     *
     * @return get the url
     */
    public String getUrl() {
        return url;
    }

    /**
     *
     * @param url set the url
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public List<RemoteGroup> getGroups() {
        if (groups == null)
            groups = new ArrayList<>();
        return groups;
    }

    public void setGroups(List<RemoteGroup> groups) {
        this.groups = groups;
    }

    /**
     * Test whether we belong to the given group.
     *
     * @param group The group name or group id to test.
     * @return true if the user belongs to the given group.
     */
    public boolean inGroup(String group) {
        // Matches by group name or id, ignoring case; a group with an empty name or id is not
        // matched on that value.
        RemoteGroup matchedGroup = getGroups().stream()
                .filter(g -> (StringUtils.isNotEmpty(g.getName()) && g.getName().equalsIgnoreCase(group)) ||
                        (StringUtils.isNotEmpty(g.getId()) && g.getId().equalsIgnoreCase(group)))
                .findFirst().orElse(null);
        return matchedGroup !=  null;
    }

    /**
     * @return true, if this is a cloud installation.
     */
    public boolean isCloud() {
        return isCloud;
    }

    /**
     * @param isCloud   true, if this is a cloud installation.
     */
    public void setCloud(boolean isCloud) {
        this.isCloud = isCloud;
    }

    /**
     * @return the JSON representation of the user.
     */
    @Override
    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        // Only name and, when set, displayName are written; for cloud users "name" holds the
        // display name.
        json.put("name", getUserId());
        if (getDisplayName() != null)
            json.put("displayName", getDisplayName());
        return json;
    }

    /**
     * Get a list of remote users from the original list of JSON.
     *
     * @param jsonList   The JSON list of users to get details for.
     * @param allFields  Do we need all fields.
     * @param pattern    The pattern to filter by.
     * @return The list of remote users.
     */
    public static List<RemoteUser> getRemoteUserList(List<JSONObject> jsonList, boolean allFields, int limit, Pattern pattern) {
        List<RemoteUser> userList = new ArrayList<>();
        RemoteUser user;
        for (JSONObject json : jsonList) {
            user = new RemoteUser(json, allFields);
            // The pattern must match the whole id, display name or email (matches, not find); a
            // null pattern accepts every user.
            if (pattern == null || pattern.matcher(user.getUserId()).matches() ||
                    pattern.matcher(user.getDisplayName()).matches() || pattern.matcher(user.getEmailAddress()).matches()) {
                userList.add(user);
                // The limit is tested after adding, so at least one matching user is returned even
                // when limit is zero or negative.
                if (userList.size() >= limit)
                    break;
            }
        }
        return userList;
    }

    /**
     * Find the user from the list of users.
     *
     * @param userId  The user id to search for. Can be either the userId or the userKey.
     * @param list    The list to search.
     * @return RemoteUser object on success, and null on failure.
     */
    public static RemoteUser find(String userId, List<RemoteUser> list) {
        for (RemoteUser user : list) {
            // Returns the first user whose id or key equals userId exactly, case-sensitive; userId
            // must not be null.
            if (userId.equals(user.getUserId()) || userId.equals(user.getUserKey()))
                return user;
        }
        return null;
    }

    /**
     * Quick debug of the object to System.out.
     */
    @Override
    public void debug() {
        debug(System.out);
    }

    /**
     * Quick debug of the object to the specified log stream.
     *
     * @param out       print/error stream to log to.
     */
    @Override
    public void debug(PrintStream out) {
        out.println(getFormattedOutput());
    }

    /**
     * Compare this object to the passed object.
     *
     * @param object   The object to compare with.
     * @return 0 if the objects are the same, non-zero otherwise.
     */
    @Override
    public int compareTo(RemoteUser object) {
        // Orders by userId with case-sensitive String ordering.
        return this.userId.compareTo(object.userId);
    }

    /**
     * Compare this object to the passed object.
     *
     * @param object   The object to compare with.
     * @return true if the objects are the same, false otherwise.
     */
    @Override
    public boolean equals(Object object) {
        // Equality and hashCode both use userId only, keeping them consistent.
        return object instanceof RemoteUser && (((RemoteUser)object).getUserId().equals(getUserId()));
    }

    /**
     * Get a hash code value for the object. Used for hash tables.
     *
     * @return int Hash code value for this object.
     */
    @Override
    public int hashCode() {
        return this.getUserId().hashCode();
    }
}
