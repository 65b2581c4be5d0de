package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.IdNameDescriptionEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

public class RemoteTransition extends IdNameDescriptionEntity {

    protected String toStatus;
    protected Long toStatusId;
    protected JSONObject fields;
    protected List<RemoteField> fieldList;

    //
    // Hold the list of functions for the specified transition.
    // The map list contains the TYPE, and a list of class RemoteTransitionFunction.
    //
    protected Map<RemoteTransitionFunction.TYPE,List<RemoteTransitionFunction>> typeMap = new HashMap<>();

    /**
     * Constructor with id, name, and description.
     */
    public RemoteTransition(long id, String name, String description) {
        super(id, name, description);
    }

    /**
     * Constructor with JSON representation.
     *
     * @param json JSON representation of a transition.
     */
    public RemoteTransition(JSONObject json) {
        this(JsonUtils.getLong(json, "id"), JsonUtils.getString(json, "name"),JsonUtils.getString(json, "description"));

        // The nested "to" object is read as text and parsed again; the target status name and id
        // come from its "name" and "id".
        JSONObject to = JsonUtils.getJson(JsonUtils.getString(json, "to"));
        toStatus = JsonUtils.getString(to, "name");
        toStatusId = JsonUtils.getLong(to, "id");

        // Set the fields if provided.
        fields = JsonUtils.getJson(JsonUtils.getString(json, "fields"));
        fieldList = new ArrayList<> ();
        // Keys that are not strings are skipped; every kept value is cast to JSONObject, so a
        // non-object value throws ClassCastException.
        for (Object key : fields.keySet()) {
            if ((key instanceof String))
                fieldList.add(new RemoteField((String) key, (JSONObject)fields.get(key)));
        }
    }

    /**
     * Append the headers to a TSV or a CSV file.
     *
     * @param builder       The buffer to append to
     * @param outputFormat  Whether we output by isTsv or csv, and how much information
     */
    public static void appendCsvHeader(StringBuilder builder, int outputFormat) {
        builder.append("\"Id\",\"Name\",\"Description\",\"To Status\",\"To Status Id\"");
        // The threshold must match appendCsv so the four field columns appear in header and rows
        // together.
        if (outputFormat > 1)
            builder.append(",\"Field Names\",\"Field Ids\",\"Required Field Names\",\"Required Field Ids\"");
    }

    /**
     * Append to a TSV or a CSV file.
     *
     * @param builder       The buffer to append to
     * @param outputFormat  Whether we output by isTsv or csv, and how much information
     */
    public void appendCsv(StringBuilder builder, int outputFormat) {
        super.appendCsv(builder);
        builder.append(",");
        CliUtils.appendDoubleQuoteStringWithComma(builder, getToStatus());
        CliUtils.appendDoubleQuoteString(builder, getToStatusId());
        // Same threshold as appendCsvHeader; the values follow its column order.
        if (outputFormat > 1) {
            builder.append(",");
            CliUtils.appendDoubleQuoteStringWithComma(builder, getFieldNames());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getFieldIds());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getRequiredFieldNames());
            CliUtils.appendDoubleQuoteString(builder, getRequiredFieldIds());
        }
    }

    /**
     * Append formatted output.
     *
     * @param builder The StringBuilder to append to.
     */
    @Override
    public void appendFormattedOutput(StringBuilder builder) {
        super.appendFormattedOutput(builder);

        // Walks the enum in declaration order, so conditions, validators and post functions always
        // print in that order whatever the map holds; a type with no list or an empty list prints
        // nothing.
        for (RemoteTransitionFunction.TYPE type : RemoteTransitionFunction.TYPE.values()) {
            List<RemoteTransitionFunction> list = getTypeMap().get(type);
            if (list != null && ! list.isEmpty()) {
                // The section title is the type title plus "s", e.g. POST_FUNCTION gives "Post
                // functions".
                PrettyUtils.appendLine(builder, type.getTitle() + "s", "", 0);
                for (RemoteTransitionFunction entry : list) {
                    PrettyUtils.appendLine(builder, type.getTitle(), "", 1);
                    entry.appendFormattedOutput(builder, 2);
                }
            }
        }
    }

    public String getToStatus() {
        return toStatus;
    }

    public void setToStatus(String toStatus) {
        this.toStatus = toStatus;
    }

    public Long getToStatusId() {
        return toStatusId;
    }

    public void setToStatusId(Long toStatusId) {
        this.toStatusId = toStatusId;
    }

    public List<RemoteField> getFieldList() {
        return fieldList;
    }

    public void setFieldList(List<RemoteField> fieldList) {
        this.fieldList = fieldList;
    }

    public Map<RemoteTransitionFunction.TYPE, List<RemoteTransitionFunction>> getTypeMap() {
        return typeMap;
    }

    /**
     * Returns null for a type never set.
     */
    public List<RemoteTransitionFunction> getFunctionList(RemoteTransitionFunction.TYPE type) {
        return typeMap.get(type);
    }

    /**
     * Replaces any list already held for this type.
     */
    public void setFunctionList(RemoteTransitionFunction.TYPE type, List<RemoteTransitionFunction> functionList) {
        this.typeMap.put(type, functionList);
    }

    public JSONObject getFields() {
        return fields;
    }

    /**
     * These four getters iterate fieldList, so it must be set by the JSON constructor or
     * setFieldList first; the three-argument constructor leaves it null.
     */
    public List<String> getFieldNames() {
        List<String> list = new ArrayList<> ();
        for (RemoteField field : fieldList)
            list.add(field.getName());
        return list;
    }

    public List<String> getFieldIds() {
        List<String> list = new ArrayList<> ();
        for (RemoteField field : fieldList)
            list.add(field.getId());
        return list;
    }

    /**
     * Only fields whose getRequired is true, in fieldList order, so these lists are subsets of
     * getFieldNames and getFieldIds.
     */
    public List<String> getRequiredFieldNames() {
        List<String> list = new ArrayList<> ();
        for (RemoteField field : fieldList)
            if (field.getRequired())
                list.add(field.getName());
        return list;
    }

    public List<String> getRequiredFieldIds() {
        List<String> list = new ArrayList<> ();
        for (RemoteField field : fieldList)
            if (field.getRequired())
                list.add(field.getId());
        return list;
    }

    /**
     * Get the REST request to perform.
     *
     * @param issue The issue.
     * @return The REST request.
     */
    public static String getBaseRequest(String issue) {
        // The issue is inserted as given; "ABC-1" yields "/issue/ABC-1/transitions".
        return "/issue/" + issue + "/transitions";
    }
}
