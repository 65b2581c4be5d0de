package com.galdalin.jira.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;
import com.galdalin.jira.cli.I18n;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.fields.Field;
import com.galdalin.jira.cli.fields.FieldConstants;
import com.galdalin.jira.cli.fields.FieldMeta;
import com.galdalin.jira.cli.objects.RemoteIssue;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Looks up fields, lists them, manages custom fields, and gets, sets, modifies and copies the field values of issues.
 * Values are given as text and sent in the shape the field's schema asks for.
 */
public class FieldHelper extends RestHelper {
    private static final String CUSTOM_TYPE_PREFIX = "com.atlassian.jira.plugin.system.customfieldtypes:";
    /**
     * Schema types whose values are sent as an object with a name.
     */
    private static final List<String> BY_NAME = List.of("priority", "version", "component", "issuetype", "resolution", "securitylevel", "group");

    public FieldHelper(JiraClient client) {
        super(client);
    }

    /**
     * The metadata of the field with the id or name.
     *
     * @param ignoreCase Match names ignoring case rather than exactly.
     */
    public FieldMeta getFieldMeta(String nameOrId, boolean ignoreCase, boolean throwIfNotFound) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        FieldMeta meta = null;
        for (FieldMeta entry : client.getCacheHelper().getAllFieldsMeta().values()) {
            if (nameOrId.equals(entry.getId()) || (ignoreCase ? nameOrId.equalsIgnoreCase(entry.getName()) : nameOrId.equals(entry.getName()))) {
                meta = entry;
                break;
            }
        }
        if (meta == null && throwIfNotFound) {
            throw new Exceptions.ClientException(client.getText(I18n.error_fields_invalid, CliUtils.quoteString(nameOrId)));
        }
        return meta;
    }

    /**
     * The metadata of the custom field with the id, number or name.
     *
     * @param ignoreCase Match names ignoring case rather than exactly.
     */
    public FieldMeta getCustomField(String nameOrId, boolean ignoreCase, boolean throwIfNotFound) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String id = nameOrId.matches("\\d+") ? "customfield_" + nameOrId : nameOrId;
        FieldMeta meta = getFieldMeta(id, ignoreCase, false);
        if ((meta == null || !meta.getCustom()) && throwIfNotFound) {
            throw new Exceptions.ClientException(client.getText(I18n.error_fields_invalid, CliUtils.quoteString(nameOrId)));
        }
        return meta != null && meta.getCustom() ? meta : null;
    }

    /**
     * The fields (custom ones only when asked) whose names match the pattern.
     */
    public List<FieldMeta> getFieldMetaList(boolean customOnly, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<FieldMeta> list = new ArrayList<>();
        for (FieldMeta meta : client.getCacheHelper().getAllFieldsMeta().values()) {
            if ((!customOnly || meta.getCustom()) && (pattern == null || pattern.matcher(meta.getName()).matches())) {
                list.add(meta);
            }
        }
        return list;
    }

    /**
     * Action: the fields (custom ones only when asked) as CSV; output format 2 adds the custom field type.
     */
    public String getFieldList(boolean customOnly, int outputFormat, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<JSONObject> list = getFieldJsonList(customOnly, limit, pattern);
        String message = list.size() + " fields in list";
        return outputFormat > 1
            ? finishCsv(message, list, new String[] {"Id", "Name", "Custom", "Type", "Items", "Custom Type"}, "id", "name", "custom", "schema.type", "schema.items", "schema.custom")
            : finishCsv(message, list, new String[] {"Id", "Name", "Custom", "Type"}, "id", "name", "custom", "schema.type");
    }

    /**
     * Action: run the action lines for each field.
     */
    public String runFromFieldList(boolean customOnly, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return new RunTrackingHelper(client, true).run(entries(getFieldJsonList(customOnly, limit, pattern), "field", "name", "fieldId", "id"));
    }

    /**
     * The field JSON (custom fields only when asked) whose names match the pattern, up to the limit.
     */
    private List<JSONObject> getFieldJsonList(boolean customOnly, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject json : select(client.getCacheHelper().getAllFieldsJson(), "name", Integer.MAX_VALUE, pattern)) {
            if (list.size() < limit && (!customOnly || JsonUtils.getBoolean(json, "custom"))) {
                list.add(json);
            }
        }
        return list;
    }

    /**
     * Action: add a custom field of a type (a full key, or a short name of the system types) with a searcher; the
     * new id goes to the reference variable when one is named. One with the name already is an error, or with continue
     * an ignored request.
     */
    public String addCustomField(String name, String description, String type, String searcher, String reference, boolean doContinue)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        FieldMeta existing = getCustomField(name, false, false);
        if (existing != null) {
            setVariables(existing.getId(), existing.getName(), reference);
            return failOrIgnore("Custom field " + CliUtils.quoteString(name) + " already exists with id " + existing.getId() + ".", doContinue);
        }
        JSONObject json = JsonUtils.getElementJson("name", name);
        json.put("description", StringUtils.defaultString(description));
        json.put("type", type.contains(":") ? type : CUSTOM_TYPE_PREFIX + type);
        if (StringUtils.isNotBlank(searcher)) {
            json.put("searcherKey", searcher.contains(":") ? searcher : CUSTOM_TYPE_PREFIX + searcher);
        }
        JSONObject answer = send(RequestType.POST, "/field", json);
        setVariables(value(answer, "id"), name, reference);
        return "Custom field " + CliUtils.quoteString(name) + " added with id " + value(answer, "id") + ".";
    }

    /**
     * Action: change the name, description or searcher of a custom field: by REST on Cloud, by the edit form on server.
     */
    public String updateCustomField(String field, String name, String description, String searcher) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        FieldMeta meta = getCustomField(field, true, true);
        Map<String, String> values = new HashMap<>();
        values.put("name", StringUtils.defaultIfBlank(name, meta.getName()));
        if (description != null) {
            values.put("description", description);
        }
        if (StringUtils.isNotBlank(searcher)) {
            values.put(client.isCloud() ? "searcherKey" : "searcher", searcher.contains(":") ? searcher : CUSTOM_TYPE_PREFIX + searcher);
        }
        if (client.isCloud()) {
            send(RequestType.PUT, "/field/" + meta.getId(), new JSONObject(values));
        } else {
            values.put("id", meta.getCustomIdString());
            values.put("Update", "Update");
            postForm("/secure/admin/EditCustomField.jspa", values);
        }
        return "Custom field " + CliUtils.quoteString(values.get("name")) + " updated.";
    }

    /**
     * Action: remove a custom field. A missing one is an error, or with continue an ignored request.
     */
    public String removeCustomField(String field, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        FieldMeta meta = getCustomField(field, true, false);
        if (meta == null) {
            return failOrIgnore(client.getText(I18n.error_fields_invalid, CliUtils.quoteString(field)), doContinue);
        }
        send(RequestType.DELETE, client.isCloud() ? "/field/" + meta.getId() : "/customFields?ids=" + meta.getId(), null);
        return "Custom field " + CliUtils.quoteString(meta.getName()) + " with id " + meta.getId() + " removed.";
    }

    /**
     * Action: the metadata of fields (of an issue's edit screen when an issue is given) as labelled lines; the id of
     * the first field goes to the reference variable when one is named.
     */
    public String getFieldInfo(String issue, String[] fields, String reference) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject editMeta = StringUtils.isBlank(issue) ? null : JsonUtils.getJson(JsonUtils.getJson(getJson("/issue/" + issue, Map.of("expand", "editmeta", "fields", "summary")), "editmeta"), "fields");
        StringBuilder builder = new StringBuilder();
        for (String field : fields) {
            FieldMeta meta = getFieldMeta(FieldConstants.fromCliName(field), true, true);
            JSONObject json = getFieldJson(meta.getId());
            PrettyUtils.appendLine(builder, "Id", meta.getId());
            PrettyUtils.appendLine(builder, "Name", meta.getName());
            PrettyUtils.appendLine(builder, "Custom", CliUtils.getYesNo(meta.getCustom()));
            PrettyUtils.appendLine(builder, "Type", value(json, "schema.type"));
            PrettyUtils.appendLineNotBlank(builder, "Custom type", value(json, "schema.custom"), 0);
            JSONObject fieldEditMeta = editMeta == null ? null : JsonUtils.getJson(editMeta, meta.getId());
            if (editMeta != null) {
                PrettyUtils.appendLine(builder, "On edit screen", CliUtils.getYesNo(fieldEditMeta != null));
                PrettyUtils.appendLineNotBlank(builder, "Allowed values", fieldEditMeta == null ? "" : value(fieldEditMeta, "allowedValues"), 0);
            }
            builder.append('\n');
            if (StringUtils.isNotBlank(reference) && field.equals(fields[0])) {
                client.getReplaceMap().put(reference, meta.getId());
            }
        }
        return client.standardFinishNew("Field information", builder);
    }

    /**
     * Action: the values of fields of an issue. With quiet a single field gives only its value; otherwise one labelled
     * line per field. The first value goes to the reference variable when one is named.
     *
     * @param outputFormat Above 1 labels the lines by field id rather than name.
     */
    public String getFieldValue(String issue, String[] fields, boolean withId, String reference, boolean quiet, int outputFormat)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssueRest(issue);
        client.getIssueHelper().setDefaultConverter(remoteIssue);
        StringBuilder builder = new StringBuilder();
        for (String field : fields) {
            FieldMeta meta = getFieldMeta(FieldConstants.fromCliName(field), true, true);
            String text = getValue(remoteIssue, meta.getId(), withId);
            if (StringUtils.isNotBlank(reference) && field.equals(fields[0])) {
                client.getReplaceMap().put(reference, text);
            }
            if (quiet && fields.length == 1) {
                builder.append(text);
            } else {
                PrettyUtils.appendLine(builder, outputFormat > 1 ? meta.getId() : meta.getName(), text);
            }
        }
        return client.standardFinishNew("Field values of issue " + issue, builder);
    }

    /**
     * Action: set a field of an issue (and a second field when given) to a value: the value, the values (comma
     * separated), or the file's content. appendText adds to the current text; append and subtract add to or take from
     * the values of a list field.
     */
    public String setFieldValue(String issue, String field, String value, String values, String file, String field2, String values2, boolean appendText,
            boolean append, boolean subtract, boolean suppressNotify) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String text = value != null ? value : values != null ? values
            : StringUtils.isNotBlank(file) ? FileUtilities.getFileAsString(file, client.getIn(), client.getEncodingParameter()) : "";
        RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssueRest(issue);
        JSONObject fieldsJson = new JSONObject();
        JSONObject update = new JSONObject();
        putValue(remoteIssue, getFieldMeta(FieldConstants.fromCliName(field), true, true), text, appendText, append, subtract, fieldsJson, update);
        if (StringUtils.isNotBlank(field2)) {
            putValue(remoteIssue, getFieldMeta(FieldConstants.fromCliName(field2), true, true), StringUtils.defaultString(values2), appendText, append, subtract,
                fieldsJson, update);
        }
        client.getIssueHelper().putIssue(issue, fieldsJson, update, suppressNotify);
        return client.getText(I18n.completion_fields_update, CliUtils.quoteString(field), issue);
    }

    /**
     * Action: change the text of a field (and a second field) of an issue with the findReplace and findReplaceRegex
     * parameters.
     */
    public String modifyFieldValue(String issue, String field, String field2, boolean suppressNotify) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssueRest(issue);
        JSONObject fieldsJson = new JSONObject();
        for (String name : StringUtils.isBlank(field2) ? new String[] {field} : new String[] {field, field2}) {
            FieldMeta meta = getFieldMeta(FieldConstants.fromCliName(name), true, true);
            fieldsJson.put(meta.getId(), getJsonValue(meta, client.findReplace(getValue(remoteIssue, meta.getId(), false))));
        }
        client.getIssueHelper().putIssue(issue, fieldsJson, null, suppressNotify);
        return "Field " + CliUtils.quoteString(field) + " of issue " + issue + " modified.";
    }

    /**
     * Action: copy the value of a field of an issue to a field (the same when no second field is given) of another
     * issue (the same when blank).
     */
    public String copyFieldValue(String issue, String toIssue, String field, String field2, boolean suppressNotify) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssueRest(issue);
        FieldMeta from = getFieldMeta(FieldConstants.fromCliName(field), true, true);
        FieldMeta to = StringUtils.isBlank(field2) ? from : getFieldMeta(FieldConstants.fromCliName(field2), true, true);
        String target = StringUtils.defaultIfBlank(toIssue, issue);
        Object json = remoteIssue.getJson().get("fields") instanceof JSONObject ? ((JSONObject) remoteIssue.getJson().get("fields")).get(from.getId()) : null;
        JSONObject fieldsJson = new JSONObject();
        fieldsJson.put(to.getId(), from == to && json != null ? json : getJsonValue(to, getValue(remoteIssue, from.getId(), false)));
        client.getIssueHelper().putIssue(target, fieldsJson, null, suppressNotify);
        return "Field " + CliUtils.quoteString(from.getName()) + " of issue " + issue + " copied to field " + CliUtils.quoteString(to.getName()) + " of issue " + target + ".";
    }

    /**
     * Action: the values of fields of an issue as labelled lines named as substitution references (bracket, field,
     * bracket), so that they can be read as replacement variables. The first value goes to the reference variable when
     * one is named; quiet leaves empty values out.
     */
    public String getSubstitutionValues(String issue, String[] fields, String reference, boolean quiet) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssueRest(issue);
        String bracket = client.getSubstitutionHelper().getBracket();
        StringBuilder builder = new StringBuilder();
        for (String field : fields) {
            FieldMeta meta = getFieldMeta(FieldConstants.fromCliName(field), true, true);
            String text = getValue(remoteIssue, meta.getId(), false);
            if (StringUtils.isNotBlank(reference) && field.equals(fields[0])) {
                client.getReplaceMap().put(reference, text);
            }
            if (!quiet || StringUtils.isNotBlank(text)) {
                PrettyUtils.appendLine(builder, bracket + field + bracket, text);
            }
        }
        return client.standardFinishNew("Substitution values of issue " + issue, builder);
    }

    /**
     * A value given as text in the shape the field's schema asks for: lists for array fields, an object with a value
     * (and child) for options, a name for priorities, versions, components and groups, the account id or user name for
     * users, a number for numbers, else the text.
     */
    public Object getJsonValue(FieldMeta meta, String text) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = getFieldJson(meta.getId());
        String type = value(json, "schema.type");
        if ("array".equals(type)) {
            JSONArray array = new JSONArray();
            String items = value(json, "schema.items");
            List<String> entries = "string".equals(items) && FieldConstants.LABELS.equals(meta.getId())
                ? List.of(StringUtils.split(StringUtils.defaultString(text))) : CsvUtilities.csvDataAsListWithSingleQuote(text);
            for (String entry : entries) {
                array.add("string".equals(items) ? entry : getSingleValue(meta, items, entry));
            }
            return array;
        }
        return getSingleValue(meta, type, text);
    }

    /**
     * One value of a schema type.
     */
    private Object getSingleValue(FieldMeta meta, String type, String text) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        if (StringUtils.isBlank(text)) {
            return null;
        } else if ("option".equals(type)) {
            return JsonUtils.getElementJson("value", text);
        } else if ("option-with-child".equals(type)) {
            JSONObject json = JsonUtils.getElementJson("value", StringUtils.substringBefore(text, FieldConstants.CASCADE_FIELD_CHILD_SEPARATOR));
            if (text.contains(FieldConstants.CASCADE_FIELD_CHILD_SEPARATOR)) {
                json.put("child", JsonUtils.getElementJson("value", StringUtils.substringAfter(text, FieldConstants.CASCADE_FIELD_CHILD_SEPARATOR)));
            }
            return json;
        } else if (BY_NAME.contains(type)) {
            return JsonUtils.getElementJson(CliUtils.getLong(text, -1L) > 0 && !"group".equals(type) ? "id" : "name", text);
        } else if ("user".equals(type)) {
            var user = client.getUserHelper().getRemoteUserInternal(text, true, true);
            return JsonUtils.getElementJson(client.isCloud() ? "accountId" : "name", client.isCloud() ? user.getUserKey() : user.getUserId());
        } else if ("project".equals(type)) {
            return JsonUtils.getElementJson("key", text);
        } else if ("number".equals(type)) {
            try {
                return Double.valueOf(text);
            } catch (NumberFormatException exception) {
                throw new Exceptions.ClientException(client.getText(I18n.error_fields_notAllowedValue, CliUtils.quoteString(text), CliUtils.quoteString(meta.getName())));
            }
        } else if ("date".equals(type)) {
            return client.getDateFormatHelper().convertDateStringWithException(text, "yyyy-MM-dd");
        }
        return text;
    }

    /**
     * Put the value for a field: as an update operation when adding to or taking from a list field, else as the
     * field's new value (after the current text when appending text).
     */
    private void putValue(RemoteIssue issue, FieldMeta meta, String text, boolean appendText, boolean append, boolean subtract, JSONObject fieldsJson,
            JSONObject update) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Object json = getJsonValue(meta, appendText ? getValue(issue, meta.getId(), false) + text : text);
        if ((append || subtract) && json instanceof JSONArray) {
            JSONArray operations = new JSONArray();
            for (Object entry : (JSONArray) json) {
                JSONObject operation = new JSONObject();
                operation.put(append ? "add" : "remove", entry);
                operations.add(operation);
            }
            update.put(meta.getId(), operations);
        } else {
            fieldsJson.put(meta.getId(), json);
        }
    }

    /**
     * The text of a field of an issue, "" when it has none.
     */
    private static String getValue(RemoteIssue issue, String id, boolean withId) {
        Field field = issue.getFields().get(id);
        return field == null ? "" : field.getString(withId);
    }

    /**
     * The JSON of a field from the field list.
     */
    private JSONObject getFieldJson(String id) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = find(client.getCacheHelper().getAllFieldsJson(), id);
        return json == null ? new JSONObject() : json;
    }

    /**
     * The custom field and its id as replacement variables, and the id under the reference name.
     */
    private void setVariables(String id, String name, String reference) {
        client.getReplaceMap().put("customFieldId", id);
        client.getReplaceMap().put("customField", name);
        client.setReferenceReplacement(id);
        if (StringUtils.isNotBlank(reference)) {
            client.getReplaceMap().put(reference, id);
        }
    }
}
