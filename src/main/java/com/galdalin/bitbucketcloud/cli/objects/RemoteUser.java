/*
 * Wraps a user read from JSON. The key is the account id, the name is the username (or the
 * nickname when that is blank), and the class also holds display name, nickname, UUID, creation
 * date and avatar link. The same fields feed replacement variables, a four-column CSV summary that
 * other entities can embed under a label prefix, and labelled text output that can nest under a
 * heading. findUserFromList finds a user in a preloaded list, first through the shared entity
 * lookup and then by display name or nickname.
 */
package com.galdalin.bitbucketcloud.cli.objects;

import com.galdalin.common.cli.entities.UuidKeyNameEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Encapsulation for a Bitbucket user.
 *
 */
public class RemoteUser extends UuidKeyNameEntity {

    protected String nickname;
    protected String displayName;
    /**
     * This class keeps its own uuid field, and its overridden getUuid and setUuid work on this
     * field.
     */
    protected String uuid;
    protected String created;
    protected String avatarUrl;

    public RemoteUser(JSONObject json) {
        super(json);

        setKey(JsonUtils.getString(json, "account_id"));
        setName(JsonUtils.getString(json, "username"));
        setDisplayName(JsonUtils.getString(json, "display_name"));
        setNickname(JsonUtils.getString(json, "nickname"));
        setUuid(JsonUtils.getString(json, "uuid"));
        setCreated(JsonUtils.getString(json, "created_on"));

        // Falls back to the nickname when the username is blank, so the name is not empty for
        // accounts that have only a nickname.
        if (StringUtils.isBlank(getName())) {
            setName(getNickname());
        }

        // The avatar link is read from the nested path links.avatar.href.
        setAvatar(JsonUtils.getString(json, "links", "avatar", "href"));
    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {
        // userId carries the name, which is the username or its nickname fallback, while userKey
        // carries the account id.
        replaceMap.put("userId", getName());
        replaceMap.put("userKey", getKey());
        replaceMap.put("userDisplayName", getDisplayName());
        replaceMap.put("userNickname", getNickname());
        replaceMap.put("userUuid", getUuid());
    }

    /**
     * Adds a trailing separator after the four summary columns so that more columns can follow
     * directly.
     */
    public static void appendCsvSummaryHeader(StringBuilder builder, String label) {
        appendCsvSummaryHeaderNoComma(builder, label);
        builder.append(",");
    }

    @Override
    public void appendCsvSummary(StringBuilder builder) {
        appendCsvSummaryNoComma(builder);
        builder.append(",");
    }

    /**
     * For label "Author" this gives "Author","Author Key","Author Name","Author UUID". The Name
     * column is filled with the display name.
     */
    public static void appendCsvSummaryHeaderNoComma(StringBuilder builder, String label) {
        CliUtils.appendDoubleQuoteStringWithComma(builder, label);
        CliUtils.appendDoubleQuoteStringWithComma(builder, label + " Key");
        CliUtils.appendDoubleQuoteStringWithComma(builder, label + " Name");
        CliUtils.appendDoubleQuoteString(builder, label + " UUID");
    }

    public void appendCsvSummaryNoComma(StringBuilder builder) {
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getKey());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getDisplayName());
        CliUtils.appendDoubleQuoteString(builder, getUuid());
    }

    /**
     * Writes four empty fields to match the four summary columns when there is no user.
     */
    public static void appendCsvSummaryEmpty(StringBuilder builder) {
        CliUtils.appendEmptyFields(builder, 4);
    }

    @Override
    public void appendFormattedOutput(StringBuilder builder, DateFormatHelper dateFormatHelper) {
        appendFormattedOutput(builder, dateFormatHelper, null, 0);
    }

    /**
     * A non-null label is printed as a heading, and every user line then moves one level deeper.
     */
    public void appendFormattedOutput(StringBuilder builder, DateFormatHelper dateFormatHelper, String label, int level) {
        if (label != null) {
            PrettyUtils.appendLine(builder, label, "", level);
            level++;
        }
        // The user and created lines are skipped when blank; the other lines are always printed.
        PrettyUtils.appendLineNotBlank(builder, "User", getName(), level);
        PrettyUtils.appendLine(builder, "User key", getKey(), level);
        PrettyUtils.appendLine(builder, "UUID", getUuid(), level);
        PrettyUtils.appendLine(builder, "Display name", getDisplayName(), level);
        PrettyUtils.appendLine(builder, "Nickname", getNickname(), level);
        PrettyUtils.appendLineNotBlank(builder, "Created", getCreated(dateFormatHelper), level);
        PrettyUtils.appendLine(builder, "URL", getUrl(), level);
        PrettyUtils.appendLine(builder, "Avatar URL", getAvatarUrl(), level);
    }

    // Find the specific user in a possible list of pre-loaded entries
    public static RemoteUser findUserFromList(String name, List<RemoteUser> list) {
        RemoteUser user = null;
        if (list != null) {
            user = findUuidKeyNameEntity(name, list);
            if (user == null) {
                user = list.stream()
                        .filter(u -> name.equalsIgnoreCase(u.getDisplayName()) || name.equalsIgnoreCase(u.getNickname()))
                        .findFirst()
                        .orElse(null);
            }
        }
        return user;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getCreated() {
        return created;
    }

    /**
     * Formats the raw created_on value through the helper.
     */
    public String getCreated(DateFormatHelper dateFormatHelper) {
        return dateFormatHelper.getJsonDateAsString(getCreated(), true);
    }

    public void setCreated(String created) {
        this.created = created;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * Stores the avatar link that the constructor reads from links.avatar.href.
     */
    public void setAvatar(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

}
