/*
 * Reads the variables of a deployment environment from its REST variables collection and either
 * prints them as CSV or hands them to the client's variable helper to add, update or remove. Each
 * public method first resolves the environment through the client's environment helper by project
 * and environment name. The resolved environment supplies the REST path and is also stored in
 * every RemoteVariable built from the JSON array.
 */
package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.bamboo.cli.objects.RemoteEnvironment;
import com.galdalin.bamboo.cli.objects.RemoteVariable;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

/**
 * Variables of deployment environments: REST /deploy/environment/{id}/variables, changed the
 * way plan variables are.
 */
public class EnvironmentVariableHelper extends Helper {

    public EnvironmentVariableHelper(BambooClient client) {

        super(client);
    }

    /**
     * The REST collection of an environment's variables.
     */
    protected String getRequest(RemoteEnvironment environment) {

        // The id string goes into the path as given, so an id of 42 gives
        // /deploy/environment/42/variables.
        return "/deploy/environment/" + environment.getIdString() + "/variables";
    }

    /**
     * The variables of an environment whose name matches.
     */
    protected List<RemoteVariable> getListInternal(RemoteEnvironment environment, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {

        List<RemoteVariable> list = new ArrayList<>();
        // One GET with no body must return a JSON array whose elements are JSON objects carrying
        // id, name and value.
        for (Object object : rest(DefaultRequestHelper.RequestType.GET, getRequest(environment), null).getResponseJsonArray()) {
            JSONObject json = (JSONObject) object;
            RemoteVariable variable = new RemoteVariable(environment, JsonUtils.getLong(json, "id"), JsonUtils.getString(json, "name"),
                    JsonUtils.getString(json, "value"));
            // The size check comes first and items are added only while below the limit, so the
            // first limit matches in response order are kept while the loop still reads the whole
            // array. With limit 0 the list is always empty. A null pattern keeps every variable,
            // and matches() needs the pattern to cover the whole name, not just part of it.
            if (list.size() < limit && (pattern == null || pattern.matcher(variable.getName()).matches())) {
                list.add(variable);
            }
        }
        return list;
    }

    /**
     * List the variables of an environment.
     */
    public String getVariableList(String deploymentProject, String environment, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {

        List<RemoteVariable> list = getListInternal(client.getEnvironmentHelper().getEnvironmentInternal(deploymentProject, environment), limit,
                pattern);
        StringBuilder builder = new StringBuilder();
        // The header line is skipped when appending to an existing file, so that file doesn't get
        // a second header.
        if (!client.isExistingFileWithAppend()) {
            RemoteVariable.appendCsvHeader(builder, true, false);
            builder.append('\n');
        }
        for (RemoteVariable variable : list) {
            variable.appendCsv(builder);
            builder.append('\n');
        }
        // The flag passed with the count message is true only when at least one variable was
        // listed.
        return client.standardFinishNew(list.size() + " variables in list", list.size() > 0, builder);
    }

    /**
     * Add, update or remove the variables given as field parameters.
     */
    public String addOrRemoveVariables(String deploymentProject, String environment, RemoteVariable.VARIABLE_ACTION action, boolean replace,
            boolean append) throws ClientException, RemoteRestException {

        RemoteEnvironment remoteEnvironment = client.getEnvironmentHelper().getEnvironmentInternal(deploymentProject, environment);
        // The current variables are read in full, with no limit and no pattern, so the change
        // routine gets the environment's whole set along with the REST collection path.
        return client.getVariableHelper().change(getRequest(remoteEnvironment), getListInternal(remoteEnvironment, Integer.MAX_VALUE, null),
                action, replace, append);
    }
}
