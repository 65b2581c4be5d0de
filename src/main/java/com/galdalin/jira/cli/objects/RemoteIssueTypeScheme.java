package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.IdNameDescriptionEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * An issue type scheme: its issue types, default issue type and the projects using it.
 */
public class RemoteIssueTypeScheme extends IdNameDescriptionEntity {

    /**
     * The scheme every project without another one uses; it cannot be deleted.
     */
    public static final Long DEFAULT_ISSUE_TYPE_SCHEME_ID = 10000L;

    protected final Set<RemoteIssueType> issueTypeSet = new LinkedHashSet<>();
    protected RemoteIssueType defaultIssueType;
    protected String defaultIssueTypeId;
    protected boolean isDefault;
    protected List<RemoteProject> projectList;

    public RemoteIssueTypeScheme(Long id, String name, String description) {

        super(id, name, description);

    }

    /**
     * From the server form (issueTypes and defaultIssueType as objects) or the cloud form (defaultIssueTypeId,
     * isDefault, and expanded issueTypes and projects as pages).
     *
     * @param json The scheme.
     */
    public RemoteIssueTypeScheme(JSONObject json) {

        super(json);
        for (Object type : getList(json, "issueTypes")) {
            issueTypeSet.add(new RemoteIssueType((JSONObject) type));
        }
        JSONObject defaultJson = JsonUtils.getJson(json, "defaultIssueType");
        defaultIssueType = defaultJson == null ? null : new RemoteIssueType(defaultJson);
        defaultIssueTypeId = defaultIssueType != null ? defaultIssueType.getIdString() : JsonUtils.getStringOrNull(json, "defaultIssueTypeId");
        isDefault = JsonUtils.getBoolean(json, "isDefault");
        if (json.containsKey("projects")) {
            projectList = new ArrayList<>();
            for (Object project : getList(json, "projects")) {
                projectList.add(new RemoteProject((JSONObject) project));
            }
        }

    }

    /**
     * The objects of a list given as an array or as a page ({values: [...]}).
     */
    protected static JSONArray getList(JSONObject json, String key) {

        Object value = json.get(key);
        JSONArray list = value instanceof JSONObject ? JsonUtils.getJsonArray((JSONObject) value, "values") : value instanceof JSONArray ? (JSONArray) value : null;
        JSONArray objects = new JSONArray();
        if (list != null) {
            list.stream().filter(JSONObject.class::isInstance).forEach(objects::add);
        }
        return objects;

    }

    /**
     * The ids of issue types, as posted in issueTypeIds.
     *
     * @param set The issue types.
     * @return The ids.
     */
    public static List<String> getIdList(Set<RemoteIssueType> set) {

        return set.stream().map(RemoteIssueType::getIdString).collect(Collectors.toList());

    }

    public Set<RemoteIssueType> getIssueTypeSet() {

        return issueTypeSet;

    }

    public RemoteIssueType getDefaultIssueType() {

        return defaultIssueType;

    }

    public void setDefaultIssueType(RemoteIssueType defaultIssueType) {

        this.defaultIssueType = defaultIssueType;
        defaultIssueTypeId = defaultIssueType == null ? null : defaultIssueType.getIdString();

    }

    public String getDefaultIssueTypeId() {

        return defaultIssueTypeId;

    }

    /**
     * Whether this is the global default scheme.
     *
     * @return True for the default scheme.
     */
    public boolean isDefaultScheme() {

        return isDefault || DEFAULT_ISSUE_TYPE_SCHEME_ID.equals(getId());

    }

    /**
     * Only the default scheme cannot be deleted.
     *
     * @return True when the scheme may be deleted.
     */
    public boolean isDeleteEnabled() {

        return !isDefaultScheme();

    }

    public List<RemoteProject> getProjectList() {

        return projectList;

    }

    public void setProjectList(List<RemoteProject> projectList) {

        this.projectList = projectList;

    }

    /**
     * The CSV header matching appendCsv.
     *
     * @param builder The output.
     * @param outputFormat Above 1 adds the projects.
     */
    public static void appendCsvHeader(StringBuilder builder, int outputFormat) {

        builder.append("\"Id\",\"Name\",\"Description\",\"Default issue type\",\"Issue types\"");
        builder.append(outputFormat > 1 ? ",\"Projects\"" : "");

    }

    /**
     * The scheme as a CSV row.
     *
     * @param builder The output.
     * @param outputFormat Above 1 adds the projects.
     */
    public void appendCsv(StringBuilder builder, int outputFormat) {

        super.appendCsv(builder);
        builder.append(',');
        CliUtils.appendDoubleQuoteStringWithComma(builder, defaultIssueType == null ? "" : defaultIssueType.getName());
        CliUtils.appendDoubleQuoteString(builder, getIssueTypeNames());
        if (outputFormat > 1) {
            builder.append(',');
            CliUtils.appendDoubleQuoteString(builder, projectList == null ? "" : RemoteProject.getKeyListAsStringWithCommaBlank(projectList));
        }

    }

    @Override
    public void appendFormattedOutput(StringBuilder builder, int level) {

        super.appendFormattedOutput(builder, level);
        PrettyUtils.appendLine(builder, "Default issue type", defaultIssueType == null ? "" : defaultIssueType.getName(), level);
        PrettyUtils.appendLine(builder, "Issue types", getIssueTypeNames(), level);
        if (projectList != null) {
            PrettyUtils.appendLine(builder, "Projects", RemoteProject.getKeyListAsStringWithCommaBlank(projectList), level);
        }

    }

    /**
     * The issue type names, comma separated.
     */
    protected String getIssueTypeNames() {

        return issueTypeSet.stream().map(RemoteIssueType::getName).collect(Collectors.joining(", "));

    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        replaceMap.put("issueTypeScheme", getName());
        replaceMap.put("issueTypeSchemeId", getIdString());

    }
}
