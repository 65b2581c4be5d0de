/*
 * Holds a workspace built from API JSON, whose slug becomes the key, together with its creation
 * time, privacy flag and a member list set afterwards. It renders itself as a full CSV row, as a
 * three-column summary that other entities embed in their rows, or as indented text lines with
 * members nested one level deeper. It also supplies template replacement values, link lookups and
 * REST paths built from the key.
 */
package com.galdalin.bitbucketcloud.cli.objects;

import com.galdalin.common.cli.entities.UuidKeyNameEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * The Workspace entity object.
 */
public class RemoteWorkspace extends UuidKeyNameEntity {
    protected String created;
    protected Boolean isPrivate;
    /**
     * Set only through setMemberList; while null, formatted output has no Members section.
     */
    protected List<RemoteUser> memberList;
    public static final String ENTITY_NAME = "Workspace";

    public RemoteWorkspace(JSONObject jsonObj) {
        super(jsonObj);
        setKey(JsonUtils.getString(jsonObj, "slug"));
        setCreated(JsonUtils.getString(jsonObj, "created_on"));
        setIsPrivate(JsonUtils.getBoolean(jsonObj, "is_private"));
    }

    /**
     * Only the slug is supplied, so created and isPrivate stay null.
     */
    public RemoteWorkspace(String key) {
        super(JsonUtils.getElementJson("slug", key));
    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {
        // Map.put overwrites any existing entries under these three names.
        replaceMap.put("workspace", getKey());
        replaceMap.put("workspaceName", getName());
        replaceMap.put("workspaceUuid", getUuid());
    }

    public static void appendCsvHeader(StringBuilder buffer) {
        CliUtils.appendDoubleQuoteStringWithComma(buffer, ENTITY_NAME);
        CliUtils.appendDoubleQuoteStringWithComma(buffer, "Name");
        CliUtils.appendDoubleQuoteStringWithComma(buffer, "UUID");
        buffer.append("\"Created\",\"Private\",\"URL\"");
    }

    /**
     * Three empty fields, one for each column of appendCsvSummaryHeader, for rows that have no
     * workspace.
     */
    public static void appendCsvSummaryEmpty(StringBuilder buffer) {
        CliUtils.appendEmptyFields(buffer, 3);
    }

    public static void appendCsvSummaryHeader(StringBuilder buffer) {
        CliUtils.appendDoubleQuoteStringWithComma(buffer, ENTITY_NAME);
        CliUtils.appendDoubleQuoteStringWithComma(buffer, "Workspace Name");
        CliUtils.appendDoubleQuoteStringWithComma(buffer, "Workspace UUID");
    }

    @Override
    public void appendCsv(StringBuilder buffer, DateFormatHelper dateFormatHelper) {
        // The column order follows appendCsvHeader, and only the URL column has no trailing comma.
        super.appendCsvSummary(buffer);
        CliUtils.appendDoubleQuoteStringWithComma(buffer, getCreated(dateFormatHelper));
        CliUtils.appendDoubleQuoteStringWithComma(buffer, isPrivate());
        CliUtils.appendDoubleQuoteString(buffer, getUrl());
    }

    public void appendFormattedOutput(StringBuilder buffer, DateFormatHelper dateFormatHelper, int level) {
        PrettyUtils.appendLine(buffer, ENTITY_NAME, getKey(), level);
        PrettyUtils.appendLine(buffer, "Name", getName(), level);
        PrettyUtils.appendLine(buffer, "UUID", getUuid(), level);
        PrettyUtils.appendLine(buffer, "Created", getCreated(dateFormatHelper), level);
        PrettyUtils.appendLine(buffer, "Private", isPrivate(), level);
        PrettyUtils.appendLine(buffer, "URL", getUrl(), level);
        // An empty list still prints the Members heading with no entries, and each member is
        // indented one level below it.
        if (memberList != null) {
            PrettyUtils.appendLine(buffer, "Members", "", level);
            for (RemoteUser member : memberList) {
                member.appendFormattedOutput(buffer, dateFormatHelper, "Member", level + 1);
            }
        }
    }

    @Override
    public void appendFormattedOutput(StringBuilder buffer) {
        // Uses a new default DateFormatHelper and top-level indentation.
        appendFormattedOutput(buffer, new DateFormatHelper(), 0);
    }

    public void appendFormattedOutputSummary(StringBuilder buffer, int level) {
        super.appendFormattedOutputSummary(buffer, level, ENTITY_NAME);
    }

    public static boolean isValidWorkspaceKey(String key) {
        // Workspace keys are checked by the same rule as project keys.
        return RemoteProject.isValidProjectKey(key);
    }

    public String getLinkToMembers() {
        // Each link getter reads the href under the named entry of the links object.
        return JsonUtils.getString(getLinks(),"members", "href");
    }

    public String getLinkToProjects() {
        return JsonUtils.getString(getLinks(),"projects", "href");
    }

    public String getLinkToRepositories() {
        return JsonUtils.getString(getLinks(),"repositories", "href");
    }

    public String getCreated() {
        return created;
    }

    public String getCreated(DateFormatHelper dateFormatHelper) {
        // Formats the raw created_on text from the JSON through the given helper.
        return dateFormatHelper.getJsonDateAsString(getCreated(), true);
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public Boolean isPrivate() {
        return isPrivate;
    }

    public void setIsPrivate(Boolean aPrivate) {
        isPrivate = aPrivate;
    }

    public List<RemoteUser> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<RemoteUser> memberList) {
        this.memberList = memberList;
    }

    public static String getRequestBase() {
        return "/workspaces/";
    }

    public static String getRequest(String key) {
        // For example, the key "acme" gives "/workspaces/acme".
        return getRequestBase() + key;
    }

    public String getRequest() {
        return getRequest(getKey());
    }
}
