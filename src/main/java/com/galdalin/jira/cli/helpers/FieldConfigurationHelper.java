/*
 * Lists, creates, renames and deletes Jira field configurations, and each public entry point picks
 * cloud REST calls or server admin form posts from client.isCloud(). Listing goes through the
 * four-argument getFieldConfigurationList: on cloud it pages through /fieldconfiguration and can
 * attach scheme associations, and on server it wraps entities from the config management helper.
 * Both the CSV listing and the run-from-list path use that method. Update and delete resolve their
 * target from an id, a name or the "@default" token through getFieldConfigurationId and
 * getRemoteFieldConfiguration, which fetch the whole unfiltered list and search it. Results are
 * localized messages, and doContinue turns a duplicate on create or a not-found on delete into a
 * message with an ignore segment instead of an exception.
 */
package com.galdalin.jira.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.I18n;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.RemoteConfigEntity;
import com.galdalin.jira.cli.objects.RemoteFieldConfiguration;
import com.galdalin.jira.cli.objects.RemoteFieldConfigurationScheme;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class FieldConfigurationHelper extends Helper {
    public FieldConfigurationHelper(JiraClient client) {
        super(client);
    }

    // Generate a CSV of all field configurations
    public String getFieldConfigurationList(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // The deleteEnabled option narrows the output to deletable entries, and the limit then
        // counts only those entries.
        boolean onlyDeleteEnabled = client.hasOption("deleteEnabled");
        // Schemes are populated here so the CSV rows can carry their scheme associations on cloud.
        List<RemoteFieldConfiguration> list = getFieldConfigurationList(onlyDeleteEnabled, true, limit, pattern);
        // Convert the field configuration objects to a string
        StringBuilder builder = new StringBuilder();
        // Generate the csv header line
        if (!client.isExistingFileWithAppend()) {
            // The header is skipped when appending to an existing file, so it is not written again
            // into the middle of the data.
            RemoteFieldConfiguration.appendCsvHeader(builder);
            builder.append("\n");
        }
        for (RemoteFieldConfiguration entry : list) {
            entry.appendCsv(builder);
            builder.append("\n");
        }
        String message = client.getText(I18n.completion_fieldConfigs_list, list.size());
        // The boolean passed on is true only when at least one row was produced.
        return client.standardFinishNew(message, list.size() > 0, builder);
    }

    // Return a list of field configuration objects
    protected List<RemoteFieldConfiguration> getFieldConfigurationList(boolean onlyDeleteEnabled, boolean populateFieldConfigurationScheme, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // The limit applies to the returned list after any deleteEnabled filtering, and the
        // pattern applies to the configuration name.
        List<RemoteFieldConfiguration> list = new ArrayList<>();
        if (client.isCloud()) {
            // When filtering on deleteEnabled, the full list is needed before the limit applies
            List<RemoteFieldConfiguration> allConfigurations = getFieldConfigurationListCloud(onlyDeleteEnabled ? Integer.MAX_VALUE : limit, pattern);
            // Schemes are loaded whenever filtering on deleteEnabled, even if the caller did not
            // ask for them, because the deletable check below runs on these entries.
            if (populateFieldConfigurationScheme || onlyDeleteEnabled) {
                addFieldConfigurationSchemes(allConfigurations);
            }
            if (onlyDeleteEnabled) {
                // Only keep the entries that can be deleted
                for (RemoteFieldConfiguration entry : allConfigurations) {
                    if (entry.isDeleteEnabled()) {
                        list.add(entry);
                        // The limit is checked after each add, so with limit 3 the loop stops
                        // right after the third deletable entry and skips the rest.
                        if (list.size() >= limit) {
                            break;
                        }
                    }
                }
            } else {
                // Without the filter, the cloud fetch has already applied both the limit and the
                // pattern.
                list.addAll(allConfigurations);
            }
        } else {
            // On server the config management helper applies the pattern, and the limit unless
            // filtering on deleteEnabled. Only the names of
            // related schemes are known here, so each scheme gets a null id and description.
            List<RemoteConfigEntity> remoteConfigEntities = client.getConfigManagementHelper().getFieldConfigurationList(onlyDeleteEnabled ? Integer.MAX_VALUE : limit, pattern);
            for (RemoteConfigEntity entity : remoteConfigEntities) {
                // The config entity's id, name and description are copied directly; only the
                // related scheme names need conversion.
                RemoteFieldConfiguration remoteFieldConfiguration = new RemoteFieldConfiguration(entity.getId(), entity.getName(), entity.getDescription());
                List<String> relatedList = entity.getRelatedList();
                if (relatedList != null && relatedList.size() > 0) {
                    List<RemoteFieldConfigurationScheme> relatedListSchemes = relatedList
                            .stream()
                            .map(name -> new RemoteFieldConfigurationScheme(
                                    null,
                                    name,
                                    null
                            ))
                            .collect(Collectors.toList());
                    remoteFieldConfiguration.getFieldConfigurationSchemes().addAll(relatedListSchemes);
                }
                // Without the filter the helper's limit already holds, so every entity is added;
                // with the filter the limit is enforced here against deletable entries only.
                if (!onlyDeleteEnabled) {
                    list.add(remoteFieldConfiguration);
                } else if (remoteFieldConfiguration.isDeleteEnabled()) {
                    list.add(remoteFieldConfiguration);
                    if (list.size() >= limit) {
                        break;
                    }
                }
            }
        }
        return list;
    }

    // Access the endpoint to get the field configuration list - cloud version
    // This is paged so we loop until we get what we are looking for
    protected List<RemoteFieldConfiguration> getFieldConfigurationListCloud(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Page size sent as maxResults on every request; startAt moves forward by this amount per
        // page.
        final int maxResultsPerRequest = 50;
        List<RemoteFieldConfiguration> configurationList = new ArrayList<>();
        int startAt = 0;
        boolean isLast = false;
        DefaultRequestHelper helper = client.getRequestHelper();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("maxResults", Integer.toString(maxResultsPerRequest));
        // Paging ends when the response reports isLast or when the limit is reached. For example,
        // with limit 120 and no pattern, requests go out at startAt 0, 50 and 100, and the third
        // page stops after its 20th item.
        while (!isLast) {
            parameters.put("startAt", Integer.toString(startAt));
            helper.setParameters(parameters);
            helper.makeStandardRequest("/fieldconfiguration");
            JSONObject json = JsonUtils.getJson(helper.getResponseData());
            isLast = JsonUtils.getBoolean(json, "isLast");
            JSONArray jsonArray = JsonUtils.getJsonArray(json, "values");
            // A response without a values array adds nothing, and paging still follows isLast.
            if (jsonArray != null) {
                for (Object object : jsonArray) {
                    RemoteFieldConfiguration fieldConfiguration = new RemoteFieldConfiguration((JSONObject)object);
                    // matches() requires the whole name to match the pattern; a name that only
                    // contains a match is left out.
                    if (pattern == null || pattern.matcher(fieldConfiguration.getName()).matches()) {
                        configurationList.add(fieldConfiguration);
                        if (configurationList.size() >= limit) {
                            // This only leaves the loop over the current page; the check below
                            // also stops the paging loop.
                            break;
                        }
                    }
                }
            }
            if (configurationList.size() >= limit) {
                break;
            }
            // Advances by the full page size whether or not items on the page matched the pattern.
            startAt += maxResultsPerRequest;
        }
        return configurationList;
    }

    // Add the field configuration schemes to the field configurations
    protected void addFieldConfigurationSchemes(List<RemoteFieldConfiguration> configurations) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Associations are fetched once for the whole batch instead of once per configuration.
        List<FieldConfigurationSchemeHelper.SchemeAssociation> mappings = client.getFieldConfigurationSchemeHelper().getFieldConfigurationSchemeAssociation();
        // Convert the mapping objects to a map
        Map<String, Set<String>> relation = new HashMap<>();
        // Builds a map from configuration id to a set of scheme ids, so a repeated association
        // adds its scheme only once.
        for (FieldConfigurationSchemeHelper.SchemeAssociation mapping : mappings) {
            if (!relation.containsKey(mapping.getFieldConfigurationId())) {
                relation.put(mapping.getFieldConfigurationId(), new HashSet<>());
            }
            relation.get(mapping.getFieldConfigurationId()).add(mapping.getFieldConfigurationSchemeId());
        }
        // Get the scheme list
        List<RemoteFieldConfigurationScheme> schemes = client.getFieldConfigurationSchemeHelper().getFieldConfigurationSchemeList(false, false, false, Integer.MAX_VALUE, null);
        // Lookups use getIdString, so the association ids must match that string form exactly.
        for (RemoteFieldConfiguration configuration : configurations) {
            if (relation.containsKey(configuration.getIdString())) {
                Set<String> values = relation.get(configuration.getIdString());
                for (String id : values) {
                    // Searches the full scheme list fetched above with no limit; an associated id
                    // with no matching scheme is skipped.
                    RemoteFieldConfigurationScheme matched = RemoteFieldConfigurationScheme.findById(id, schemes);
                    if (matched != null) {
                        configuration.getFieldConfigurationSchemes().add(matched);
                    }
                }
            }
        }
    }

    // Add a new field configuration
    public String addFieldConfiguration(String name, String description, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Picks the cloud or server variant; both return the completion message or the
        // already-exists message.
        return client.isCloud()
                ? addFieldConfigurationCloud(name, description, doContinue)
                : addFieldConfigurationServer(name, description, doContinue);
    }

    /**
     * POSTs name and description as JSON, then records the id returned in the response.
     */
    public String addFieldConfigurationCloud(String name, String description, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String message;
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("description", description);
        try {
            DefaultRequestHelper helper = client.getRequestHelper();
            helper.setRequestType(DefaultRequestHelper.RequestType.POST);
            helper.setPostData(json);
            helper.makeStandardRequest("/fieldconfiguration/");
            Long configId = JsonUtils.getLong(helper.getResponseJson(), "id");
            // Update the replacement variables with the new id
            RemoteFieldConfiguration remoteFieldConfiguration = new RemoteFieldConfiguration(configId, name, description);
            // Stores the new id and names in the client's replacement variables so later steps in
            // a run can refer to them.
            remoteFieldConfiguration.setReplacementVariables(client.getReplaceMap());
            message = client.getText(I18n.completion_fieldConfigs_create, CliUtils.quoteString(name), configId.toString());
        }
        catch (Exceptions.RemoteInvalidRequestException e) {
            // Only an invalid-request error whose message contains "already exists" counts as a
            // duplicate; every other error is rethrown unchanged.
            if (!StringUtils.contains(e.getMessage(), "already exists")) {
                throw e;
            }
            message = client.getText(I18n.error_fieldConfigs_alreadyExists, CliUtils.quoteString(name));
            // Without doContinue the duplicate becomes a ClientException; with it the message
            // gains the ignore segment and the method returns normally.
            if (!doContinue) {
                throw new Exceptions.ClientException(message);
            }
            message += client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
        }
        return message;
    }

    /**
     * Creates the configuration by posting the server admin form instead of a REST call, so errors
     * come back inside the HTML page.
     */
    public String addFieldConfigurationServer(String name, String description, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String message = null;
        Map<String, String> parameters = new HashMap<>();
        parameters.put("fieldLayoutName", name);
        // A blank description is left out of the form entirely.
        if (StringUtils.isNotBlank(description)) {
            parameters.put("fieldLayoutDescription", description);
        }
        // The form expects the submit button's name and value among its fields.
        parameters.put("Add", "Add");
        // Admin pages require a websudo login before the post.
        client.doWebSudoLogin();
        String request = "/secure/admin/AddFieldConfiguration.jspa";
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setParameters(parameters);
        helper.makeRequest(request);
        String response = helper.getResponseData();
        // Errors are read from the AUI error markup in the returned page; null means the page
        // showed none.
        String errorData = CliUtils.getAuiErrorMessage(response);
        if (errorData != null) {
            // Any other form error is thrown as a RemoteRestException regardless of doContinue.
            if (!errorData.contains("already exists")) {
                throw new Exceptions.RemoteRestException(errorData);
            }
            // This is the error message we want to capture
            // Display a nice error message
            message = client.getText(I18n.error_fieldConfigs_alreadyExists, CliUtils.quoteString(name));
            if (!doContinue) {
                throw new Exceptions.ClientException(message);
            }
            else {
                message += client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
            }
        }
        else {
            // Update the replacement variables with the new id
            String idString = CliUtils.getQueryParam(helper.getResponseUrl(), "id");
            // Falls back to 0 when the id parameter is missing or not a number.
            Long configId = CliUtils.getLong(idString, 0L);
            RemoteFieldConfiguration remoteFieldConfiguration = new RemoteFieldConfiguration(configId, name, description);
            remoteFieldConfiguration.setReplacementVariables(client.getReplaceMap());
            message = client.getText(I18n.completion_fieldConfigs_create, CliUtils.quoteString(name), configId.toString());
        }
        return message;
    }

    // Update a field configuration
    public String updateFieldConfiguration(Long id, String fieldConfiguration, String name, String description) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return client.isCloud()
                ? updateFieldConfigurationCloud(id, fieldConfiguration, name, description)
                : updateFieldConfigurationServer(id, fieldConfiguration, name, description);
    }

    public String updateFieldConfigurationServer(Long id, String fieldConfiguration, String name, String description) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Passing true makes an unknown name throw here, before any form post.
        Long configurationId = getFieldConfigurationId(id, fieldConfiguration, true);
        Map<String, String> parameters = new HashMap<>();
        RemoteFieldConfiguration remoteFieldConfiguration = null;
        // The edit form is posted with both fields, so the current values are fetched when the
        // name is blank or the description is null.
        if (StringUtils.isBlank(name) || description == null) {
            // If either of these is blank, then we need to get the details to fill out
            remoteFieldConfiguration = getRemoteFieldConfiguration(id, fieldConfiguration, true);
            // Takes the id from the fetched entry, replacing the one resolved above.
            configurationId = remoteFieldConfiguration.getId();
        }
        if (StringUtils.isBlank(name) && remoteFieldConfiguration != null) {
            parameters.put("fieldLayoutName", remoteFieldConfiguration.getName());
        }
        else {
            parameters.put("fieldLayoutName", name);
        }
        // Only a null description keeps the current one; an empty string is posted as is.
        if (description == null && remoteFieldConfiguration != null) {
            parameters.put("fieldLayoutDescription", remoteFieldConfiguration.getDescription());
        }
        else {
            parameters.put("fieldLayoutDescription", description);
        }
        parameters.put("id", configurationId.toString());
        parameters.put("Update", "Update");
        String request = "/secure/admin/EditFieldLayout.jspa";
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setParameters(parameters);
        helper.makeRequest(request);
        // There should be no response, just check for an error
        String errorData = CliUtils.getAuiErrorMessage(helper.getResponseData());
        if (errorData != null) {
            throw new Exceptions.RemoteRestException(errorData);
        }
        return client.getText(I18n.completion_fieldConfigs_update, configurationId.toString());
    }

    public String updateFieldConfigurationCloud(Long id, String fieldConfiguration, String name, String description) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Passing true makes an unknown name throw instead of producing a null id.
        Long configurationId = getFieldConfigurationId(id, fieldConfiguration, true);
        JSONObject json = new JSONObject();
        // The name is always sent, so a blank name is replaced by the current name from the list.
        if (StringUtils.isBlank(name)) {
            RemoteFieldConfiguration remoteFieldConfiguration = getRemoteFieldConfiguration(id, fieldConfiguration, true);
            json.put("name", remoteFieldConfiguration.getName());
        }
        else {
            json.put("name", name);
        }
        // The description is added to the body only when it is not null; an empty string is sent
        // as is.
        if (description != null) {
            json.put("description", description);
        }
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        helper.setPostData(json);
        helper.makeStandardRequest("/fieldconfiguration/" + configurationId);
        return client.getText(I18n.completion_fieldConfigs_update, configurationId.toString());
    }

    // Delete a field configuration
    public String deleteFieldConfiguration(Long id, String fieldConfiguration, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Get the field configuration id we are deleting
        Long configurationId = getFieldConfigurationId(id, fieldConfiguration, false);
        // The id is resolved with throwException false, so a name that is not found yields null
        // instead of an exception.
        String message;
        if (configurationId == null) {
            // Reports the name when no id was given, and the id otherwise.
            message = client.getText(I18n.error_fieldConfigs_notFound, (id == null) ? fieldConfiguration : id.toString());
            if (!doContinue) {
                throw new Exceptions.ClientException(message);
            }
            else {
                message += client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
            }
        }
        else {
            if (client.isCloud()) {
                message = deleteFieldConfigurationCloud(configurationId, doContinue);
            }
            else {
                // Server deletion is delegated to the config management helper, which receives
                // doContinue as well.
                client.getConfigManagementHelper().deleteEntity(ConfigManagementHelper.TYPE.FIELD_CONFIGURATION, configurationId, doContinue, true);
                message = client.getText(I18n.completion_fieldConfigs_delete, configurationId.toString());
            }
        }
        return message;
    }

    /**
     * Sends DELETE to the configuration's REST resource.
     */
    protected String deleteFieldConfigurationCloud(Long id, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String message;
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        try {
            helper.makeStandardRequest("/fieldconfiguration/" + id);
            message = client.getText(I18n.completion_fieldConfigs_delete, id.toString());
        }
        catch (Exceptions.RemoteResourceNotFoundException e) {
            // Only a not-found response can be ignored with doContinue; in that case the
            // exception's own message is returned with the ignore segment.
            if (!doContinue) {
                throw e;
            }
            else {
                message = e.getMessage() + client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
            }
        }
        return message;
    }

    // Run from the list of field configurations
    public String runFromFieldConfigurationList(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // The deleteEnabled option filters here the same way as in the CSV listing.
        boolean onlyDeleteEnabled = client.hasOption("deleteEnabled");
        // Scheme population is not requested, but on cloud deleteEnabled still loads schemes
        // inside the list method.
        List<RemoteFieldConfiguration> list = getFieldConfigurationList(onlyDeleteEnabled, false, limit, pattern);
        String message = new RunTrackingHelper(client, true).run(list);
        return message;
    }

    // Get a field configuration id from an id or name. If it is by name and there is no matching field configuration, return null unless throwException is set
    protected Long getFieldConfigurationId(Long id, String fieldConfiguration, boolean throwException) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Long configId = null;
        // An explicit id wins and needs no request; "@default", in any letter case, maps to the
        // default configuration id without a request.
        if (id != null) {
            configId = id;
        }
        else if ("@default".equalsIgnoreCase(fieldConfiguration)) {
            configId = RemoteFieldConfiguration.DEFAULT_FIELD_CONFIGURATION_ID;
        }
        else {
            // A name lookup loads the full list; with throwException false a miss returns null.
            RemoteFieldConfiguration remoteFieldConfiguration = getRemoteFieldConfiguration(id, fieldConfiguration, throwException);
            if (remoteFieldConfiguration != null) {
                configId = remoteFieldConfiguration.getId();
            }
        }
        return configId;
    }

    protected RemoteFieldConfiguration getRemoteFieldConfiguration(Long id, String fieldConfiguration, boolean throwException) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Loads every configuration with no limit or pattern, so each call costs one full listing.
        List<RemoteFieldConfiguration> list = getFieldConfigurationList(false, false, Integer.MAX_VALUE, null);
        // An explicit id takes precedence over the name and is turned into text so that
        // findByNameOrId can match it against either field.
        fieldConfiguration = (id != null) ? id.toString() : fieldConfiguration;
        if ("@default".equalsIgnoreCase(fieldConfiguration)) {
            fieldConfiguration = RemoteFieldConfiguration.DEFAULT_FIELD_CONFIGURATION_ID.toString();
        }
        RemoteFieldConfiguration remoteFieldConfiguration = RemoteFieldConfiguration.findByNameOrId(fieldConfiguration, list);
        // With throwException false a miss returns null, and the caller must handle that.
        if (remoteFieldConfiguration == null && throwException) {
            throw new Exceptions.ClientException(client.getText(I18n.error_fieldConfigs_notFound, fieldConfiguration));
        }
        return remoteFieldConfiguration;
    }
}
