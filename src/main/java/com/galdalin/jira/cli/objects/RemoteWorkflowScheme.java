/*
 * Models a workflow scheme read from a REST JSON response, or built from id, name and description,
 * and renders it as CSV rows or labelled text lines. The JSON constructor copies the default
 * workflow and the draft flag and parses the issue type mapping string into issueTypeMap. It keeps
 * the raw issue type object so getIssueTypeList can turn it into a list on first use. Both
 * renderers resolve each mapped issue type id to a name through that list, so issueTypeJson or
 * setIssueTypeList must be populated for names to appear. getRequestBase and getRequest give the
 * REST paths for schemes.
 */
package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.IdEntity;
import com.galdalin.common.cli.entities.IdNameDescriptionEntity;
import com.galdalin.common.cli.entities.IdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;

public class RemoteWorkflowScheme extends IdNameDescriptionEntity {

    /**
     * Boxed so it may be null; the JSON constructor does not set it, so it only holds a value
     * after setDeleteEnabled.
     */
    protected Boolean deleteEnabled;
    protected List<RemoteProject> projects;
    protected String defaultWorkflow;
    /**
     * Keys are issue type ids as strings and values are workflow names, as read from the
     * issueTypeMappings entry.
     */
    protected Map<String,String> issueTypeMap;
    protected boolean isDraft;

    /**
     * Raw issueTypes object kept for lazy conversion in getIssueTypeList; null when the JSON has
     * no such entry.
     */
    protected JSONObject issueTypeJson;
    protected List<RemoteIssueType> issueTypeList;

    public RemoteWorkflowScheme(final Long id, final String name, final String description) {
        super(id, name, description);
    }

    public RemoteWorkflowScheme(JSONObject json) {
        super(json);
        issueTypeJson = JsonUtils.getJson(json, "issueTypes");
        defaultWorkflow = JsonUtils.getString(json, "defaultWorkflow");
        isDraft = JsonUtils.getBoolean(json, "draft");
        issueTypeMap = new HashMap<>();

        // The mappings arrive as a string that holds JSON, so the value is read as text and parsed
        // a second time; when parsing yields null the map stays empty rather than null.
        String issueMap = JsonUtils.getString(json, "issueTypeMappings");
        JSONObject jsonMap = JsonUtils.getJson(issueMap);
        if(jsonMap != null) {
            for (Object id : jsonMap.keySet()) {
                // Only string keys are copied, and each value is stored through toString, so
                // non-string values become their text form.
                if (id instanceof String) {
                    issueTypeMap.put((String) id, jsonMap.get(id).toString());
                }
            }
        }

    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {
        // The scheme name is exposed under two keys, workflowScheme and scheme, so either
        // placeholder resolves to it.
        replaceMap.put("workflowScheme", getName());
        replaceMap.put("scheme", getName());
        replaceMap.put("schemeId", getIdString());
    }

    /**
     * Adds two columns after the base header, and three more when format is greater than 1;
     * appendCsv must be called with the same format so that rows line up with this header.
     */
    public static void appendCsvHeader(final StringBuilder builder, int format) {
        appendCsvHeader(builder);
        builder.append(",\"Delete Enabled\",\"Projects\"");
        if(format > 1) {
            builder.append(",\"Default Workflow\",\"Draft\",\"Issue Type To Workflow\"");
        }
    }

    public void appendCsv(final StringBuilder builder, int format, boolean suppressId) {

        appendCsv(builder);
        builder.append(",");
        CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getYesNo(isDeleteEnabled()));

        String projectList = "";
        if(projects != null && projects.size() != 0) {
            // Project keys are joined with commas into one quoted field, so keys A and B give A,B;
            // with no projects the field is an empty quoted string.
            projectList = projects.stream().map(proj -> proj.getKey()).collect(Collectors.joining(","));
        }
        CliUtils.appendDoubleQuoteString(builder, projectList);

        if(format > 1) {
            builder.append(",");
            CliUtils.appendDoubleQuoteStringWithComma(builder, getDefaultWorkflow());
            CliUtils.appendDoubleQuoteString(builder, isDraft);

            // With no mappings an empty field is still written, so the row keeps the header's last
            // column.
            if(issueTypeMap != null && !issueTypeMap.isEmpty()) {
                builder.append(",");
                List<String> entries = new ArrayList<>();
                // HashMap keys come out in no fixed order, so the order of entries within the
                // field can differ between runs.
                for(String id : issueTypeMap.keySet()) {
                    // The id string is parsed with -1 as the fallback and looked up in the issue
                    // type list. For key 10001 mapped to workflow W and resolved to name Bug, this
                    // yields Bug (10001):W, or Bug:W with suppressId, and 10001:W when no issue
                    // type matches.
                    IdNameEntity entry = (IdNameEntity) IdEntity.find(CliUtils.getLong(id, -1L), getIssueTypeList());
                    String name = entry == null ? id : entry.getName() + (suppressId ? "" : " (" + id + ")");
                    entries.add(name + ":" + issueTypeMap.get(id));
                }
                CliUtils.appendDoubleQuoteString(builder, CliUtils.listToSeparatedStringNoBlank(entries));
            } else {
                CliUtils.appendEmptyFields(builder, 1);
            }
        }

    }

    public void appendFormattedOutput(final StringBuilder builder, boolean suppressId) {
        appendFormattedOutput(builder);
        PrettyUtils.appendLine(builder, "Delete enabled", CliUtils.getYesNo(isDeleteEnabled()));
        // Unlike the CSV form, the Projects line is left out entirely when there are no projects.
        if(projects != null && projects.size() > 0) {
            String projectList = projects.stream().map(proj -> proj.getKey()).collect(Collectors.joining(","));
            PrettyUtils.appendLine(builder, "Projects", projectList);
        }
        PrettyUtils.appendLine(builder, "Default workflow", getDefaultWorkflow());
        PrettyUtils.appendLine(builder, "Draft", CliUtils.getYesNo(isDraft));
        if(issueTypeMap != null && !issueTypeMap.isEmpty()) {
            PrettyUtils.appendLine(builder, "Issue type to workflow map");
            // Each mapping becomes an indented line at level 1 under the map heading, using the
            // same name resolution as appendCsv.
            for(String id : issueTypeMap.keySet()) {
                IdNameEntity entry = (IdNameEntity) IdEntity.find(CliUtils.getLong(id, -1L), getIssueTypeList());
                String name = entry == null ? id : entry.getName() + (suppressId ? "" : " (" + id + ")");
                PrettyUtils.appendLine(builder, name, issueTypeMap.get(id), 1);
            }
        }
    }

    public String getDefaultWorkflow() {
        return defaultWorkflow;
    }

    public void setDefaultWorkflow(String defaultWorkflow) {
        this.defaultWorkflow = defaultWorkflow;
    }

    public Map<String, String> getIssueTypeMap() {
        return issueTypeMap;
    }

    public void setIssueTypeMap(Map<String, String> issueTypeMap) {
        this.issueTypeMap = issueTypeMap;
    }

    public boolean isDraft() {
        return isDraft;
    }

    public void setDraft(boolean draft) {
        isDraft = draft;
    }

    /**
     * A draft scheme always reports true; otherwise the stored value is returned, which is null
     * when setDeleteEnabled was never called.
     */
    public Boolean isDeleteEnabled() {
        if(isDraft()) {
            return true;
        }
        return deleteEnabled;
    }

    public void setDeleteEnabled(Boolean deleteEnabled) {
        this.deleteEnabled = deleteEnabled;
    }

    /**
     * Creates and stores an empty list on first call so callers can add projects to it; the
     * renderers read the field directly and handle null themselves.
     */
    public List<RemoteProject> getProjects() {
        if(projects == null) {
            projects = new ArrayList<>();
        }
        return projects;
    }

    public void setProjects(List<RemoteProject> projects) {
        this.projects = projects;
    }

    /**
     * Built once from issueTypeJson and then cached; each value of that object is cast to
     * JSONObject and wrapped as a RemoteIssueType. Returns null when neither the JSON nor
     * setIssueTypeList supplied issue types.
     */
    public List<RemoteIssueType> getIssueTypeList() {

        if(issueTypeList == null) {
            if(issueTypeJson != null) {
                issueTypeList = new ArrayList<>();
                for(Object key : issueTypeJson.keySet()) {
                    issueTypeList.add(new RemoteIssueType((JSONObject) issueTypeJson.get(key)));
                }
            }
        }
        return issueTypeList;
    }

    public void setIssueTypeList(List<RemoteIssueType> issueTypeList) {
        this.issueTypeList = issueTypeList;
    }

    public static String getRequestBase() {
        return "/workflowscheme";
    }

    /**
     * For example, id 42 gives /workflowscheme/42.
     */
    public static String getRequest(long id) {
        return getRequestBase() + "/" + id;
    }

}
