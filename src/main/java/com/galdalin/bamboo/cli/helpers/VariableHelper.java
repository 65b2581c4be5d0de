/*
 * Reads and changes Bamboo variables through one REST collection, chosen by getRequest: a plan's
 * collection when a plan is given, otherwise a project's, otherwise the global one.
 * getListInternal fetches the whole collection and keeps entries by limit and name pattern.
 * getVariableList writes that list as CSV. The change and copy paths first fetch the current list
 * of a collection, so each name can be sent as a POST when it is new, a PUT when it exists, or a
 * DELETE. Every write sets the request type and post data on the helper from
 * client.getRequestHelper() immediately before its request.
 */
package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.bamboo.cli.objects.RemotePlan;
import com.galdalin.bamboo.cli.objects.RemoteProject;
import com.galdalin.bamboo.cli.objects.RemoteVariable;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Variables of a plan, of a project, or global ones when neither is given.
 */
public class VariableHelper extends Helper {

    public VariableHelper(BambooClient client) {
        super(client);
    }

    /**
     * A non-blank plan takes precedence, so a project is used only when the plan is blank, and
     * both blank give the global path; for example, plan PRJ-PLAN gives "/plan/" plus the encoded
     * key plus "/variables".
     */
    protected String getRequest(String plan, String project) {
        return StringUtils.isNotBlank(plan) ? "/plan/" + CliUtils.encode(plan) + "/variables"
                : StringUtils.isNotBlank(project) ? "/project/" + CliUtils.encode(project) + "/variables" : "/admin/globalVariables";
    }

    /**
     * The variables whose name matches.
     */
    protected List<RemoteVariable> getListInternal(String plan, String project, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {
        // The owner objects are attached to every variable built below; the project is looked up
        // only when no plan object was obtained, in the same precedence as getRequest.
        RemotePlan remotePlan = StringUtils.isBlank(plan) ? null : client.getPlanHelper().getRemotePlan(plan);
        RemoteProject remoteProject = null;
        if (remotePlan == null && StringUtils.isNotBlank(project)) {
            remoteProject = client.getProjectHelper().getProjectInternal(project, true);
            // Runs before the variables are requested, so an exception from this check ends the
            // call before any variable request is made.
            client.validateReleaseForProjectVariables(remoteProject);
        }
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.makeStandardRequest(getRequest(plan, project));
        List<RemoteVariable> list = new ArrayList<>();
        for (Object object : helper.getResponseJsonArray()) {
            JSONObject json = (JSONObject) object;
            RemoteVariable variable = new RemoteVariable(remotePlan, remoteProject, JsonUtils.getLong(json, "id"),
                    JsonUtils.getString(json, "name"), JsonUtils.getString(json, "value"));
            // The limit caps how many variables are added, not how many are read, and the pattern
            // must match the whole name; with limit 2 and five matching names, the first two in
            // response order are kept, and limit 0 gives an empty list.
            if (list.size() < limit && (pattern == null || pattern.matcher(variable.getName()).matches())) {
                list.add(variable);
            }
        }
        return list;
    }

    /**
     * The variables; with a reference, the value of that variable is also set as replacement
     * variable value.
     */
    public String getVariableList(String plan, String project, String reference, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {
        List<RemoteVariable> list = getListInternal(plan, project, limit, pattern);
        StringBuilder builder = new StringBuilder();
        // The header row is written only when output is not being appended to an existing file, so
        // an appended file keeps a single header.
        if (!client.isExistingFileWithAppend()) {
            // The last argument is true exactly when getRequest picks the project collection, that
            // is, when the plan is blank and a project is given.
            RemoteVariable.appendCsvHeader(builder, false, StringUtils.isBlank(plan) && StringUtils.isNotBlank(project));
            builder.append('\n');
        }
        for (RemoteVariable variable : list) {
            variable.appendCsv(builder);
            builder.append('\n');
            // The name comparison is exact and case-sensitive, and a null reference never matches;
            // if several variables matched, the last one in the list would leave its value under
            // the key "value".
            if (variable.getName().equals(reference)) {
                client.getReplaceMap().put("value", variable.getValue());
            }
        }
        return client.standardFinishNew(list.size() + " variables in list", list.size() > 0, builder);
    }

    /**
     * Add, update or remove the variables given as field parameters (name and value). An add
     * of an existing variable needs replace; an update with append adds to its value.
     */
    public String addOrRemoveVariables(String plan, String project, RemoteVariable.VARIABLE_ACTION action, boolean replace, boolean append)
            throws ClientException, RemoteRestException {
        // The full current list, with no limit and no pattern, is passed so that change can tell
        // existing variables from new ones.
        return change(getRequest(plan, project), getListInternal(plan, project, Integer.MAX_VALUE, null), action, replace, append);
    }

    /**
     * Apply the field parameters to the variables of a REST collection (existing: its current
     * variables).
     */
    protected String change(String request, List<RemoteVariable> existing, RemoteVariable.VARIABLE_ACTION action, boolean replace,
            boolean append) throws ClientException, RemoteRestException {
        // Each name and value pair from the field parameters is handled as one variable, in map
        // order.
        Map<String, String> fields = client.convertFieldParameters("", false);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            RemoteVariable variable = RemoteVariable.lookupVariable(field.getKey(), existing);
            // Adding an existing name fails unless replace is set; with replace, the request below
            // becomes a PUT on the existing variable.
            if (action == RemoteVariable.VARIABLE_ACTION.ADD && variable != null && !replace) {
                throw new ClientException("Variable " + CliUtils.quoteString(field.getKey()) + " already exists. Use replace to replace it.");
            }
            // Update and remove need an existing variable; checks run field by field, so an
            // exception here leaves earlier fields already sent to the server.
            if (action != RemoteVariable.VARIABLE_ACTION.ADD && variable == null) {
                throw new ClientException("Variable " + CliUtils.quoteString(field.getKey()) + " not found.");
            }
            DefaultRequestHelper helper = client.getRequestHelper();
            // An existing variable is addressed by its encoded name under the collection, and a
            // new one is posted to the collection itself.
            String path = request + (variable == null ? "" : "/" + CliUtils.encode(field.getKey()));
            if (action == RemoteVariable.VARIABLE_ACTION.REMOVE) {
                helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
            } else {
                JSONObject json = JsonUtils.getElementJson("name", field.getKey());
                // With append, an existing value "a" and a field value "b" store "ab"; append has
                // no effect when the variable is new.
                json.put("value", append && variable != null ? variable.getValue() + field.getValue() : field.getValue());
                helper.setRequestType(variable == null ? DefaultRequestHelper.RequestType.POST : DefaultRequestHelper.RequestType.PUT);
                helper.setPostData(json);
            }
            helper.makeStandardRequest(path);
        }
        // The count is the number of field parameters, and all of them were sent, because any
        // failing check throws before this line.
        return fields.size() + " variables " + (action == RemoteVariable.VARIABLE_ACTION.ADD ? "added"
                : action == RemoteVariable.VARIABLE_ACTION.UPDATE ? "updated" : "removed") + ".";
    }

    /**
     * Copy the variables whose name matches from a plan or project to another; an existing one
     * is changed only with replace.
     */
    public String copyVariables(String plan, String project, String toPlan, String toProject, boolean replace, Pattern pattern)
            throws ClientException, RemoteRestException {
        // The target list is read once, before copying, so whether a name exists is judged against
        // the target's state before this copy.
        List<RemoteVariable> target = getListInternal(toPlan, toProject, Integer.MAX_VALUE, null);
        int count = 0;
        // Source variables are filtered by the name pattern only, with no limit.
        for (RemoteVariable variable : getListInternal(plan, project, Integer.MAX_VALUE, pattern)) {
            boolean exists = RemoteVariable.lookupVariable(variable.getName(), target) != null;
            // New names are posted; existing names are overwritten with a PUT only when replace is
            // set; skipped ones are not counted in the result.
            if (!exists || replace) {
                JSONObject json = JsonUtils.getElementJson("name", variable.getName());
                json.put("value", variable.getValue());
                DefaultRequestHelper helper = client.getRequestHelper();
                helper.setRequestType(exists ? DefaultRequestHelper.RequestType.PUT : DefaultRequestHelper.RequestType.POST);
                helper.setPostData(json);
                helper.makeStandardRequest(getRequest(toPlan, toProject) + (exists ? "/" + CliUtils.encode(variable.getName()) : ""));
                count++;
            }
        }
        return count + " variables copied.";
    }
}
