package com.galdalin.jira.cli.fields;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.converters.Converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The fields of an issue by field id, each as the Field kind its value calls for. Changes can be tracked, and the
 * fields can be copied for a new issue.
 */
public class Fields extends LinkedHashMap<String, Field> {

    /**
     * Fields the server sets itself, never copied to a new issue.
     */
    public static final List<String> NOT_COPIED = Arrays.asList(FieldConstants.STATUS, FieldConstants.CREATED, FieldConstants.UPDATED,
            FieldConstants.CREATOR, FieldConstants.RESOLUTION_DATE, FieldConstants.VOTES, FieldConstants.WATCHES, FieldConstants.WORKLOG,
            FieldConstants.COMMENT, FieldConstants.ATTACHMENT, FieldConstants.ISSUE_LINKS, FieldConstants.SUBTASKS, FieldConstants.TIME_SPENT,
            FieldConstants.AGGREGATE_TIME_SPENT, FieldConstants.KEY, "lastViewed", "progress", "aggregateprogress",
            "aggregatetimeoriginalestimate", "aggregatetimeestimate", "statuscategorychangedate");

    /**
     * Estimate fields, copied only on request.
     */
    public static final List<String> ESTIMATES = Arrays.asList(FieldConstants.TIMETRACKING, FieldConstants.TIME_ORIGINAL_ESTIMATE, FieldConstants.TIME_ESTIMATE);

    protected Converter converter;
    protected FieldsMeta meta;
    protected Set<String> updatedFields;

    public Fields() {

    }

    /**
     * The fields of an issue's JSON fields object; empty values are left out.
     *
     * @param json The fields object.
     * @param converter The converter for option and component names, or null.
     */
    public Fields(JSONObject json, Converter converter) {

        this.converter = converter;
        if (json != null) {
            for (Object key : json.keySet()) {
                Field field = newField((String) key, json.get(key), converter);
                if (field != null) {
                    super.put((String) key, field);
                }
            }
        }

    }

    /**
     * The Field kind for a value: the parent as an issue, components as components, objects with an id as ids (with
     * their value or name as the text), other objects as JSON, lists and plain values as values.
     */
    protected static Field newField(String key, Object value, Converter converter) {

        if (value == null) {
            return null;
        }
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            if (FieldConstants.PARENT.equals(key)) {
                return new FieldIssue(key, json);
            } else if (FieldConstants.ISSUE_RESTRICTION.equals(key)) {
                return new FieldIssueRestriction(key, json);
            } else if (FieldConstants.PROJECT.equals(key)) {
                return new FieldProject(key, JsonUtils.getString(json, "id"));
            } else if (json.containsKey("id") && json.containsKey("value")) {
                return new FieldAsIdAndValue(key, JsonUtils.getString(json, "id"), JsonUtils.getString(json, "value"), converter);
            } else if (json.containsKey("id") && json.containsKey("name")) {
                return new FieldAsId(key, JsonUtils.getString(json, "id"), JsonUtils.getString(json, "name"), converter);
            }
            return new FieldAsJson(key, json);
        }
        if (value instanceof JSONArray) {
            List<String> list = new ArrayList<>();
            for (Object entry : (JSONArray) value) {
                list.add(entry instanceof JSONObject ? getEntryText((JSONObject) entry) : String.valueOf(entry));
            }
            return new FieldAsValue(key, list);
        }
        return new FieldAsValue(key, value);

    }

    /**
     * The text of a list entry: its name, value, key or else its JSON.
     */
    protected static String getEntryText(JSONObject entry) {

        for (String key : new String[] {"name", "value", "key"}) {
            if (entry.get(key) instanceof String) {
                return (String) entry.get(key);
            }
        }
        return entry.toJSONString();

    }

    /**
     * The text of a field.
     *
     * @param key The field id.
     * @return The text, or "" when the issue has no such field.
     */
    public String getString(String key) {

        Field field = get(key);
        return field == null ? "" : field.getString();

    }

    @Override
    public Field put(String key, Field field) {

        if (updatedFields != null) {
            updatedFields.add(key);
        }
        return super.put(key, field);

    }

    /**
     * Set a field to a value: a JSON object, a text or a list of texts.
     *
     * @param key The field id.
     * @param value The value.
     */
    public void setField(String key, Object value) {

        put(key, value instanceof JSONObject ? new FieldAsJson(key, (JSONObject) value) : new FieldAsValue(key, value));

    }

    /**
     * Copy a field, when present, to other fields.
     *
     * @param key The field id.
     * @param target The fields to copy to.
     */
    public void copyField(String key, Fields target) {

        Field field = get(key);
        if (field != null) {
            target.put(key, field);
        }

    }

    /**
     * The fields to give a copy of the issue: without the fields the server sets, the excluded ones and (unless
     * asked) the estimates; with metadata set, only the fields it holds. Ids are converted for the target.
     *
     * @param target The converter of the target project.
     * @param copyEstimates Copy the estimates.
     * @param exclude Field ids not to copy, or null.
     * @return The new fields.
     */
    public Fields cloneForCopy(Converter target, boolean copyEstimates, List<String> exclude) {

        Fields fields = new Fields();
        fields.converter = target;
        for (String key : keySet()) {
            boolean excluded = NOT_COPIED.contains(key) || (!copyEstimates && ESTIMATES.contains(key)) || (exclude != null && exclude.contains(key))
                    || (meta != null && meta.get(key) == null);
            if (!excluded) {
                fields.put(key, target == null ? get(key) : get(key).clone(target));
            }
        }
        return fields;

    }

    /**
     * A copy of the fields with the metadata given, each field getting its own.
     *
     * @param fieldsMeta The metadata.
     * @return The copy.
     * @throws ClientException On a client error.
     * @throws RemoteRestException When the server fails.
     */
    public Fields clone(FieldsMeta fieldsMeta) throws ClientException, RemoteRestException {

        Fields fields = new Fields();
        fields.converter = converter;
        fields.meta = fieldsMeta;
        for (String key : keySet()) {
            Field field = get(key);
            if (fieldsMeta != null) {
                field.setFieldMeta(fieldsMeta.get(key));
            }
            fields.put(key, field);
        }
        return fields;

    }

    public Converter getConverter() {

        return converter;

    }

    /**
     * Set the converter of the fields and of each of their fields with an id, which show their names with it.
     *
     * @param converter The converter.
     */
    public void setConverter(Converter converter) {

        this.converter = converter;
        values().stream().filter(FieldAsId.class::isInstance).forEach(field -> ((FieldAsId) field).setConverter(converter));

    }

    /**
     * Set the metadata of the fields (of the project and issue type they are for).
     *
     * @param meta The metadata.
     */
    public void setMeta(FieldsMeta meta) {

        this.meta = meta;

    }

    /**
     * Record the fields set from now on.
     */
    public void trackUpdates() {

        updatedFields = new LinkedHashSet<>();

    }

    /**
     * The fields set since trackUpdates.
     *
     * @return The field ids; empty when not tracking.
     */
    public Collection<String> getUpdatedFields() {

        return updatedFields == null ? new LinkedHashSet<>() : updatedFields;

    }
}
