package com.galdalin.jira.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.jira.cli.I18n;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.fields.FieldConstants;
import com.galdalin.jira.cli.fields.FieldMeta;
import com.galdalin.jira.cli.objects.RemoteFieldContext;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Lists, adds, enables, disables, updates and removes the options of a custom field in a context (the default context
 * when none is given): by REST on Cloud, by the option forms on server. A cascading child option is written
 * "parent - child"; an update is written "current=new".
 */
public class FieldOptionHelper extends RestHelper {
    private static final int MAX_RESULTS = 1000;

    public FieldOptionHelper(JiraClient client) {
        super(client);
    }

    /**
     * Action: the options of a field in a context whose values match the pattern, up to the limit, as CSV.
     */
    public String getOptionList(String field, String context, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Target target = getTarget(field, context);
        List<JSONObject> list = select(getOptions(target), "value", limit, pattern);
        return finishCsv(list.size() + " options in list for field " + CliUtils.quoteString(target.field.getName()), list,
            new String[] {"Id", "Value", "Parent", "Disabled"}, "id", "value", "parentValue", "disabled");
    }

    /**
     * Action: add options. One that exists is an error, or with continue skipped.
     */
    public String addCustomFieldOptions(String field, String context, List<String> options, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Target target = getTarget(field, context);
        List<JSONObject> existing = getOptions(target);
        int count = 0;
        for (String option : options) {
            if (findOption(existing, option) != null) {
                failOrIgnore("Option " + CliUtils.quoteString(option) + " already exists.", doContinue);
                continue;
            }
            String parent = StringUtils.substringBefore(option, FieldConstants.CASCADE_FIELD_CHILD_SEPARATOR);
            String child = option.contains(FieldConstants.CASCADE_FIELD_CHILD_SEPARATOR) ? StringUtils.substringAfter(option, FieldConstants.CASCADE_FIELD_CHILD_SEPARATOR) : null;
            JSONObject parentOption = child == null ? null : getOption(existing, parent, target);
            if (client.isCloud()) {
                JSONObject json = new JSONObject();
                json.put("value", child == null ? option : child);
                if (parentOption != null) {
                    json.put("optionId", value(parentOption, "id"));
                }
                List<JSONObject> added = changeOptions(target, RequestType.POST, json);
                for (JSONObject addedOption : added) {
                    addedOption.put("parentValue", parentOption == null ? "" : value(parentOption, "value"));
                }
                existing.addAll(added);
            } else {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("addValue", child == null ? option : child);
                if (parentOption != null) {
                    parameters.put("selectedParentOptionId", value(parentOption, "id"));
                }
                postOptionForm(target, "add", parameters);
                existing = getOptions(target);
            }
            count++;
        }
        return count + " options added to field " + CliUtils.quoteString(target.field.getName()) + ".";
    }

    /**
     * Action: enable or disable options. A missing one is an error, or with continue skipped.
     */
    public String toggleCustomFieldOptions(String field, String context, List<String> options, boolean enable, boolean doContinue)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Target target = getTarget(field, context);
        int count = forEachOption(target, options, doContinue, json -> {
            if (client.isCloud()) {
                JSONObject change = new JSONObject();
                change.put("id", value(json, "id"));
                change.put("value", value(json, "value"));
                change.put("disabled", !enable);
                changeOptions(target, RequestType.PUT, change);
            } else {
                postOptionForm(target, enable ? "enable" : "disable", Map.of("selectedValue", value(json, "id")));
            }
        });
        return count + " options " + (enable ? "enabled" : "disabled") + " for field " + CliUtils.quoteString(target.field.getName()) + ".";
    }

    /**
     * Action: change the values of options, each written "current=new".
     */
    public String updateCustomFieldOptions(String field, String context, List<String> options) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Target target = getTarget(field, context);
        List<JSONObject> existing = getOptions(target);
        for (String option : options) {
            if (!option.contains("=")) {
                throw new Exceptions.ClientException("Option update " + CliUtils.quoteString(option) + " must be written current=new.");
            }
            JSONObject json = getOption(existing, StringUtils.substringBefore(option, "="), target);
            String newValue = StringUtils.substringAfter(option, "=");
            if (client.isCloud()) {
                JSONObject change = new JSONObject();
                change.put("id", value(json, "id"));
                change.put("value", newValue);
                changeOptions(target, RequestType.PUT, change);
            } else {
                postOptionForm(target, "edit", Map.of("selectedValue", value(json, "id"), "value", newValue));
            }
        }
        return options.size() + " options updated for field " + CliUtils.quoteString(target.field.getName()) + ".";
    }

    /**
     * Action: remove options. A missing one is an error, or with continue skipped.
     */
    public String removeCustomFieldOptions(String field, String context, List<String> options, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Target target = getTarget(field, context);
        int count = forEachOption(target, options, doContinue, json -> {
            if (client.isCloud()) {
                send(RequestType.DELETE, target.getRequest() + "/" + value(json, "id"), null);
            } else {
                postOptionForm(target, "remove", Map.of("selectedValue", value(json, "id"), "confirm", "true"));
            }
        });
        return count + " options removed from field " + CliUtils.quoteString(target.field.getName()) + ".";
    }

    /**
     * Work on each option named; a missing one is an error, or with continue skipped. The number worked on.
     */
    private int forEachOption(Target target, List<String> options, boolean doContinue, Work work) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<JSONObject> existing = getOptions(target);
        int count = 0;
        for (String option : options) {
            JSONObject json = findOption(existing, option);
            if (json == null) {
                failOrIgnore(client.getText(I18n.error_fields_optionNotFound, CliUtils.quoteString(option), CliUtils.quoteString(target.field.getName())), doContinue);
            } else {
                work.on(json);
                count++;
            }
        }
        return count;
    }

    /**
     * The options of a field in a context; each child option gets its parent's value as parentValue.
     */
    private List<JSONObject> getOptions(Target target) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String request = client.isCloud() ? target.getRequest() : "/customFields/" + target.field.getCustomIdString() + "/options";
        List<JSONObject> list = pages(request, Map.of(), "values", Integer.MAX_VALUE, null, "value", MAX_RESULTS);
        for (JSONObject option : list) {
            JSONObject parent = StringUtils.isBlank(value(option, "optionId")) ? null : find(list, value(option, "optionId"));
            option.put("parentValue", parent == null ? "" : value(parent, "value"));
        }
        return list;
    }

    /**
     * The option written as value or id, or "parent - child" for a child option; null when there is none.
     */
    private static JSONObject findOption(List<JSONObject> options, String option) {
        String parent = option.contains(FieldConstants.CASCADE_FIELD_CHILD_SEPARATOR) ? StringUtils.substringBefore(option, FieldConstants.CASCADE_FIELD_CHILD_SEPARATOR) : "";
        String text = option.contains(FieldConstants.CASCADE_FIELD_CHILD_SEPARATOR) ? StringUtils.substringAfter(option, FieldConstants.CASCADE_FIELD_CHILD_SEPARATOR) : option;
        for (JSONObject json : options) {
            if ((text.equals(value(json, "value")) && parent.equals(value(json, "parentValue"))) || option.equals(value(json, "id"))) {
                return json;
            }
        }
        return null;
    }

    /**
     * The option written as value, id or "parent - child"; an error when there is none.
     */
    private JSONObject getOption(List<JSONObject> options, String option, Target target) throws Exceptions.ClientException {
        JSONObject json = findOption(options, option);
        if (json == null) {
            throw new Exceptions.ClientException(client.getText(I18n.error_fields_optionNotFound, CliUtils.quoteString(option), CliUtils.quoteString(target.field.getName())));
        }
        return json;
    }

    /**
     * Post or put one option on Cloud; the options of the answer.
     */
    private List<JSONObject> changeOptions(Target target, RequestType type, JSONObject option) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONArray array = new JSONArray();
        array.add(option);
        JSONObject answer = send(type, target.getRequest(), new JSONObject(Map.of("options", array)));
        JSONArray options = answer == null ? null : (JSONArray) answer.get("options");
        return select(options == null ? new JSONArray() : options, "value", Integer.MAX_VALUE, null);
    }

    /**
     * Post an option form of the server for the field's configuration.
     */
    private void postOptionForm(Target target, String command, Map<String, String> parameters) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Map<String, String> all = new HashMap<>(parameters);
        all.put("fieldConfigId", target.context.getIdString());
        postForm("/secure/admin/EditCustomFieldOptions!" + command + ".jspa", all);
    }

    /**
     * The custom field and context named.
     */
    private Target getTarget(String field, String context) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        FieldMeta meta = client.getFieldHelper().getCustomField(field, true, true);
        return new Target(meta, client.getFieldContextHelper().getFieldContext(meta, context));
    }

    /**
     * A custom field and one of its contexts.
     */
    private static class Target {
        final FieldMeta field;
        final RemoteFieldContext context;

        Target(FieldMeta field, RemoteFieldContext context) {
            this.field = field;
            this.context = context;
        }

        /**
         * The option request of the context.
         */
        String getRequest() {
            return "/field/" + field.getId() + "/context/" + context.getIdString() + "/option";
        }
    }
}
