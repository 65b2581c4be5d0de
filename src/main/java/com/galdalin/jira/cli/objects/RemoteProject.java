package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.entities.IdNameDescriptionEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A Jira project with its lead, category, issue types and, once looked up, its schemes and issue counts.
 */
public class RemoteProject extends IdNameDescriptionEntity {

    public static final List<String> PROJECT_TYPES = Arrays.asList("software", "business", "service_desk");

    public static final Comparator<RemoteProject> comparator = Comparator.comparing(RemoteProject::getKey, Comparator.nullsFirst(String::compareTo));

    protected String key;
    protected String assigneeType;
    protected String projectType;
    protected String projectUrl;
    protected String url;
    protected RemoteUser lead;
    protected RemoteProjectCategory projectCategory;
    protected List<RemoteIssueType> issueTypes = new ArrayList<>();
    protected boolean nextGen;
    protected boolean archived;
    protected boolean deleted;
    protected RemoteScheme issueSecurityScheme;
    protected RemoteNotificationScheme notificationScheme;
    protected RemotePermissionScheme permissionScheme;
    protected RemotePriorityScheme priorityScheme;
    protected RemoteWorkflowScheme workflowScheme;
    protected RemoteIssueTypeScheme issueTypeScheme;
    protected RemoteIssueTypeScreenScheme issueTypeScreenScheme;
    protected RemoteFieldConfigurationScheme fieldConfigurationScheme;
    protected Integer issueCount;
    protected RemoteIssue lastUpdatedIssue;
    protected boolean schemeInformationNotAvailable;

    public RemoteProject(JSONObject json) {

        super(json);
        key = JsonUtils.getStringOrNull(json, "key");
        assigneeType = JsonUtils.getStringOrNull(json, "assigneeType");
        projectType = JsonUtils.getStringOrNull(json, "projectTypeKey");
        projectUrl = JsonUtils.getStringOrNull(json, "url");
        url = JsonUtils.getStringOrNull(json, "self");
        JSONObject leadJson = JsonUtils.getJson(json, "lead");
        lead = leadJson == null ? null : new RemoteUser(leadJson);
        JSONObject categoryJson = JsonUtils.getJson(json, "projectCategory");
        projectCategory = categoryJson == null ? null : new RemoteProjectCategory(categoryJson);
        JSONArray types = JsonUtils.getJsonArray(json, "issueTypes");
        if (types != null) {
            for (Object type : types) {
                if (type instanceof JSONObject) {
                    issueTypes.add(new RemoteIssueType((JSONObject) type));
                }
            }
        }
        // Team-managed (next-gen) projects say so by the simplified flag or the style.
        nextGen = JsonUtils.getBoolean(json, "simplified") || "next-gen".equals(JsonUtils.getString(json, "style"));
        archived = JsonUtils.getBoolean(json, "archived");
        deleted = JsonUtils.getBoolean(json, "deleted");

    }

    public RemoteProject(String key) {

        this.key = key;

    }

    public RemoteProject(Long id, String name, String description) {

        super(id, name, description);

    }

    /**
     * The projects resource.
     *
     * @return The path relative to the REST API.
     */
    public static String getRequestBase() {

        return "/project";

    }

    /**
     * The resource of one project.
     *
     * @param key The project key or id.
     * @return The path relative to the REST API.
     */
    public static String getRequest(String key) {

        return getRequestBase() + "/" + key;

    }

    /**
     * The resource of a project's scheme of a type: IssueSecurityScheme, NotificationScheme, PermissionScheme or
     * PriorityScheme.
     *
     * @param key The project key.
     * @param schemeType The scheme type.
     * @return The path relative to the REST API.
     */
    public static String getRequest(String key, String schemeType) {

        return getRequest(key) + "/" + ("IssueSecurityScheme".equals(schemeType) ? "issuesecuritylevelscheme" : schemeType.toLowerCase());

    }

    /**
     * The CSV header matching appendCsv.
     *
     * @param outputFormat Above 1 adds the issue count, above 2 the last updated issue and the schemes.
     * @param includePriorityScheme Add the priority scheme column (with the schemes).
     * @return The header.
     */
    public static String getCsvHeader(int outputFormat, boolean includePriorityScheme) {

        StringBuilder builder = new StringBuilder("\"Key\",\"Id\",\"Name\",\"Description\",\"Lead\",\"URL\",\"Category\",\"Type\"");
        if (outputFormat > 1) {
            builder.append(",\"Issues\"");
        }
        if (outputFormat > 2) {
            builder.append(",\"Last updated issue\",\"Issue security scheme\",\"Notification scheme\",\"Permission scheme\"");
            builder.append(includePriorityScheme ? ",\"Priority scheme\"" : "");
            builder.append(",\"Workflow scheme\",\"Issue type scheme\",\"Issue type screen scheme\",\"Field configuration scheme\"");
        }
        return builder.toString();

    }

    /**
     * Whether a project is in a list, matched by id when both have one, else by key.
     *
     * @param project The project.
     * @param list The list.
     * @return True when found.
     */
    public static boolean exist(RemoteProject project, List<RemoteProject> list) {

        for (RemoteProject entry : list) {
            if ((project.getId() != null && entry.getId() != null) ? project.getId().equals(entry.getId())
                    : StringUtils.equalsIgnoreCase(project.getKey(), entry.getKey())) {
                return true;
            }
        }
        return false;

    }

    /**
     * The keys of projects, separated by a comma and a blank.
     *
     * @param list The projects.
     * @return The keys.
     */
    public static String getKeyListAsStringWithCommaBlank(List<RemoteProject> list) {

        return list.stream().map(RemoteProject::getKey).collect(Collectors.joining(", "));

    }

    /**
     * The message for an unknown project type.
     *
     * @param type The type given.
     * @return The message.
     */
    public static String getInvalidTypeMessage(String type) {

        return "Invalid project type: " + type + ". Valid types are: " + String.join(", ", PROJECT_TYPES) + ".";

    }

    /**
     * Whether a project type is known.
     *
     * @param type The type.
     * @param throwException Fail on an unknown type.
     * @return True when known.
     * @throws ClientException When unknown and throwException is set.
     */
    public static boolean isValidProjectType(String type, boolean throwException) throws ClientException {

        boolean valid = PROJECT_TYPES.contains(type);
        if (!valid && throwException) {
            throw new ClientException(getInvalidTypeMessage(type));
        }
        return valid;

    }

    public String getKey() {

        return key;

    }

    public void setKey(String key) {

        this.key = key;

    }

    /**
     * Entity properties of a project are addressed by its key.
     *
     * @return The key.
     */
    @Override
    public String getPrimaryEntityKey() {

        return key;

    }

    public String getAssigneeType() {

        return assigneeType;

    }

    public void setAssigneeType(String assigneeType) {

        this.assigneeType = assigneeType;

    }

    public String getProjectType() {

        return projectType;

    }

    public void setProjectType(String projectType) {

        this.projectType = projectType;

    }

    /**
     * The project's own web address (its url field).
     *
     * @return The address.
     */
    public String getProjectUrl() {

        return projectUrl;

    }

    public void setProjectUrl(String projectUrl) {

        this.projectUrl = projectUrl;

    }

    /**
     * The REST address of the project (its self field).
     *
     * @return The address.
     */
    public String getUrl() {

        return url;

    }

    public RemoteUser getLead() {

        return lead;

    }

    public void setLead(RemoteUser lead) {

        this.lead = lead;

    }

    /**
     * The lead as the server names users.
     *
     * @return The lead, or null.
     */
    public String getLeadAsString() {

        return lead == null ? null : lead.getUserId();

    }

    /**
     * The lead as the server names users: the account id on cloud, the user name on server.
     *
     * @param cloud Whether the server is cloud.
     * @return The lead, or null.
     */
    public String getLeadAsString(boolean cloud) {

        return lead == null ? null : cloud ? lead.getUserKey() : lead.getUserId();

    }

    public RemoteProjectCategory getProjectCategory() {

        return projectCategory;

    }

    public void setProjectCategory(RemoteProjectCategory projectCategory) {

        this.projectCategory = projectCategory;

    }

    /**
     * The category name.
     *
     * @return The name, or "" without a category.
     */
    public String getProjectCategoryName() {

        return projectCategory == null ? "" : projectCategory.getName();

    }

    public List<RemoteIssueType> getIssueTypes() {

        return issueTypes;

    }

    /**
     * The subtask issue types of the project.
     *
     * @return The subtask types.
     */
    public List<RemoteIssueType> getSubtaskIssueTypes() {

        return issueTypes.stream().filter(type -> Boolean.TRUE.equals(type.isSubtask())).collect(Collectors.toList());

    }

    public boolean isNextGen() {

        return nextGen;

    }

    public boolean isArchived() {

        return archived;

    }

    public boolean isDeleted() {

        return deleted;

    }

    public RemoteScheme getIssueSecurityScheme() {

        return issueSecurityScheme;

    }

    public void setIssueSecurityScheme(RemoteScheme issueSecurityScheme) {

        this.issueSecurityScheme = issueSecurityScheme;

    }

    public RemoteNotificationScheme getNotificationScheme() {

        return notificationScheme;

    }

    public void setNotificationScheme(RemoteNotificationScheme notificationScheme) {

        this.notificationScheme = notificationScheme;

    }

    public RemotePermissionScheme getPermissionScheme() {

        return permissionScheme;

    }

    public void setPermissionScheme(RemotePermissionScheme permissionScheme) {

        this.permissionScheme = permissionScheme;

    }

    public RemotePriorityScheme getPriorityScheme() {

        return priorityScheme;

    }

    public void setPriorityScheme(RemotePriorityScheme priorityScheme) {

        this.priorityScheme = priorityScheme;

    }

    /**
     * Store a scheme in the slot for its type (issue security or notification).
     *
     * @param scheme The scheme.
     */
    public void setScheme(RemoteScheme scheme) {

        if (scheme instanceof RemoteNotificationScheme) {
            notificationScheme = (RemoteNotificationScheme) scheme;
        } else if ("IssueSecurityScheme".equals(scheme.getType())) {
            issueSecurityScheme = scheme;
        }

    }

    public void setWorkflowScheme(RemoteWorkflowScheme workflowScheme) {

        this.workflowScheme = workflowScheme;

    }

    public void setIssueTypeScheme(RemoteIssueTypeScheme issueTypeScheme) {

        this.issueTypeScheme = issueTypeScheme;

    }

    public void setIssueTypeScreenScheme(RemoteIssueTypeScreenScheme issueTypeScreenScheme) {

        this.issueTypeScreenScheme = issueTypeScreenScheme;

    }

    public void setFieldConfigurationScheme(RemoteFieldConfigurationScheme fieldConfigurationScheme) {

        this.fieldConfigurationScheme = fieldConfigurationScheme;

    }

    public void setIssueCount(int issueCount) {

        this.issueCount = issueCount;

    }

    public void setLastUpdatedIssue(RemoteIssue lastUpdatedIssue) {

        this.lastUpdatedIssue = lastUpdatedIssue;

    }

    public boolean isSchemeInformationAvailable() {

        return !schemeInformationNotAvailable;

    }

    public void setSchemeInformationNotAvailable(boolean schemeInformationNotAvailable) {

        this.schemeInformationNotAvailable = schemeInformationNotAvailable;

    }

    /**
     * The project as labelled lines; the schemes and counts only once looked up.
     *
     * @param builder The output.
     * @param suppressId Leave out the id.
     */
    public void appendFormattedOutput(StringBuilder builder, boolean suppressId) {

        PrettyUtils.appendLine(builder, "Key", key);
        if (!suppressId) {
            PrettyUtils.appendLine(builder, "Id", getIdString());
        }
        PrettyUtils.appendLine(builder, "Name", getName());
        PrettyUtils.appendLine(builder, "Description", getDescription());
        PrettyUtils.appendLine(builder, "Lead", getLeadAsString());
        PrettyUtils.appendLineNotNull(builder, "URL", projectUrl);
        PrettyUtils.appendLineNotNull(builder, "Category", projectCategory == null ? null : projectCategory.getName());
        PrettyUtils.appendLineNotNull(builder, "Type", projectType);
        PrettyUtils.appendLineNotNull(builder, "Issues", (Object) issueCount);
        PrettyUtils.appendLineNotNull(builder, "Last updated issue", lastUpdatedIssue == null ? null : lastUpdatedIssue.getKey());
        String[] labels = {"Issue security scheme", "Notification scheme", "Permission scheme", "Priority scheme", "Workflow scheme",
            "Issue type scheme", "Issue type screen scheme", "Field configuration scheme"};
        IdNameDescriptionEntity[] schemes = {issueSecurityScheme, notificationScheme, permissionScheme, priorityScheme, workflowScheme,
            issueTypeScheme, issueTypeScreenScheme, fieldConfigurationScheme};
        for (int i = 0; i < labels.length; i++) {
            PrettyUtils.appendLineNotBlank(builder, labels[i], getName(schemes[i]), 0);
        }

    }

    /**
     * The project as a CSV row matching getCsvHeader.
     *
     * @param builder The output.
     * @param outputFormat As for getCsvHeader.
     * @param includePriorityScheme As for getCsvHeader.
     */
    public void appendCsv(StringBuilder builder, int outputFormat, boolean includePriorityScheme) {

        CliUtils.appendDoubleQuoteStringWithComma(builder, key);
        CliUtils.appendDoubleQuoteStringWithComma(builder, getIdString());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getDescription());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getLeadAsString());
        CliUtils.appendDoubleQuoteStringWithComma(builder, projectUrl);
        CliUtils.appendDoubleQuoteStringWithComma(builder, getProjectCategoryName());
        CliUtils.appendDoubleQuoteString(builder, projectType);
        if (outputFormat > 1) {
            builder.append(',');
            CliUtils.appendDoubleQuoteString(builder, issueCount);
        }
        if (outputFormat > 2) {
            List<Object> values = new ArrayList<>(Arrays.asList(lastUpdatedIssue == null ? "" : lastUpdatedIssue.getKey(),
                    getName(issueSecurityScheme), getName(notificationScheme), getName(permissionScheme)));
            if (includePriorityScheme) {
                values.add(getName(priorityScheme));
            }
            values.addAll(Arrays.asList(getName(workflowScheme), getName(issueTypeScheme), getName(issueTypeScreenScheme), getName(fieldConfigurationScheme)));
            for (Object value : values) {
                builder.append(',');
                CliUtils.appendDoubleQuoteString(builder, value);
            }
        }

    }

    /**
     * Name of a scheme that may be missing.
     */
    protected static String getName(IdNameDescriptionEntity entity) {

        return entity == null ? null : entity.getName();

    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        replaceMap.put("project", key);
        replaceMap.put("projectId", getIdString());
        replaceMap.put("projectName", getName());

    }
}
