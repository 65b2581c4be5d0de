/*
 * Represents a context of a field, tied to its FieldMeta, with global-context and any-issue-type
 * flags and the issue types and projects it covers. Instances come from explicit ids and names, or
 * from JSON whose flags sit under isGlobalContext and isAnyIssueType. getInstanceFromServer99
 * instead reads the flags under allProjects and allIssueTypes and also fills the issue type and
 * project lists. Replacement variables and CSV rows both read the field's id and name, so the
 * field must be set before either is called.
 */
package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.IdNameDescriptionEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.fields.FieldMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RemoteFieldContext extends IdNameDescriptionEntity {
    /**
     * Left null by every constructor except the one taking a FieldMeta, yet
     * setReplacementVariables and appendCsv dereference it.
     */
    FieldMeta field;
    Boolean isGlobalContext;
    Boolean isAnyIssueType;

    /**
     * The lists start empty so they can be appended to at once, but the setters accept null, which
     * appendCsv guards against.
     */
    List<RemoteIssueType> issueTypes = new ArrayList<>();
    List<RemoteProject> projects = new ArrayList<>();

    public RemoteFieldContext(long id, String name) {
        super(id, name);
    }

    public RemoteFieldContext(long id, String name, String description) {
        super(id, name, description);
    }

    public RemoteFieldContext(JSONObject json) {
        super(json);
        this.setGlobalContext(JsonUtils.getBoolean(json, "isGlobalContext"));
        this.setAnyIssueType(JsonUtils.getBoolean(json, "isAnyIssueType"));
    }

    public RemoteFieldContext(FieldMeta field, JSONObject json) {
        // The JSON constructor runs first, so the field is attached only after the base values and
        // flags have been read.
        this(json);

        this.field = field;
    }

    public static RemoteFieldContext getInstanceFromServer99(FieldMeta field, JSONObject json) {
        RemoteFieldContext instance = new RemoteFieldContext(field, json);

        // Overrides the flags the JSON constructor just read with the values under this format's
        // keys.
        instance.setGlobalContext(JsonUtils.getBoolean(json, "allProjects"));
        instance.setAnyIssueType(JsonUtils.getBoolean(json, "allIssueTypes"));

        JSONArray array;
        array = JsonUtils.getJsonArray(json, "issueTypes");
        // Elements that are not JSON objects are skipped, and a missing array leaves the list
        // empty.
        if (array != null) for (Object s : array) {
            if (s instanceof JSONObject) instance.issueTypes.add(new RemoteIssueType(((JSONObject) s)));
        }

        array = JsonUtils.getJsonArray(json, "projects");
        if (array != null) for (Object s : array) {
            if (s instanceof JSONObject) instance.projects.add(new RemoteProject(((JSONObject) s)));
        }

        return instance;
    }

    public void setReplacementVariables(Map<String, String> replaceMap) {
        replaceMap.put("field", this.getField().getId());
        replaceMap.put("fieldName", this.getField().getName());
        replaceMap.put("context", this.getIdString());
        replaceMap.put("contextName", this.getName());
    }

    public static void appendCsvHeader(StringBuilder builder) {
        builder.append("\"Field\",\"Field Name\",\"Id\",\"Name\",\"Description\",\"Any Issue Type\",\"Global Context\",\"Issue Types\",\"Projects\"");
    }

    public void appendCsv(StringBuilder builder) {
        // field columns come before the id, name and description
        CliUtils.appendDoubleQuoteStringWithComma(builder, this.getField().getId());
        CliUtils.appendDoubleQuoteStringWithComma(builder, this.getField().getName());

        CliUtils.appendDoubleQuoteStringWithComma(builder, this.getIdString());
        CliUtils.appendDoubleQuoteStringWithComma(builder, this.getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, this.getDescription());

        // These Boolean flags may be null, for example on contexts built from an id and name only.
        CliUtils.appendDoubleQuoteStringWithComma(builder, this.isAnyIssueType());
        CliUtils.appendDoubleQuoteStringWithComma(builder, this.isGlobalContext());
        // Names and keys are sorted and joined by commas into one cell each, so projects B and A
        // give "A,B". A null list yields an empty string.
        String issueTypeNames = issueTypes == null ? "" : issueTypes.stream().map(i -> i.getName()).sorted().collect(Collectors.joining(","));
        String projectKeys = projects == null ? "" : projects.stream().map(p -> p.getKey()).sorted().collect(Collectors.joining(","));
        CliUtils.appendDoubleQuoteStringWithComma(builder, issueTypeNames);
        CliUtils.appendDoubleQuoteString(builder, projectKeys);
    }

    // getters/setters
    public FieldMeta getField() {
        return field;
    }

    public void setField(FieldMeta field) {
        this.field = field;
    }

    public Boolean isGlobalContext() {
        return isGlobalContext;
    }

    public void setGlobalContext(Boolean globalContext) {
        isGlobalContext = globalContext;
    }

    public Boolean isAnyIssueType() {
        return isAnyIssueType;
    }

    public void setAnyIssueType(Boolean anyIssueType) {
        isAnyIssueType = anyIssueType;
    }

    public List<RemoteIssueType> getIssueTypes() {
        return issueTypes;
    }

    public void setIssueTypes(List<RemoteIssueType> issueTypes) {
        this.issueTypes = issueTypes;
    }

    public List<RemoteProject> getProjects() {
        return projects;
    }

    public void setProjects(List<RemoteProject> projects) {
        this.projects = projects;
    }
}
