package com.galdalin.jira.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.IdNameDescriptionEntity;
import com.galdalin.common.cli.entities.IdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.RemoteProjectCategory;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Adds, updates, gets, lists and removes project categories through the REST projectCategory resource, and sets the
 * category of a project through the administration form.
 */
public class ProjectCategoryHelper extends RestHelper {
    private static final String REQUEST = "/projectCategory";

    public ProjectCategoryHelper(JiraClient client) {
        super(client);
    }

    /**
     * Action: a category as labelled lines.
     */
    public String getProjectCategory(String category) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteProjectCategory remoteCategory = getCategory(category, false, true);
        StringBuilder builder = new StringBuilder();
        remoteCategory.appendFormattedOutput(builder);
        setReplacementVariables(remoteCategory);
        return client.standardFinishNew("Project category " + CliUtils.quoteString(remoteCategory.getName()) + " found.", builder);
    }

    /**
     * Action: add a category. One with the name already is an error, or with continue an ignored request.
     */
    public String addProjectCategory(String name, String description, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteProjectCategory existing = getCategory(name, false, false);
        if (existing != null) {
            setReplacementVariables(existing);
            return failOrIgnore("Project category " + CliUtils.quoteString(name) + " already exists with id " + existing.getId() + ".", doContinue);
        }
        JSONObject json = JsonUtils.getElementJson("name", name);
        json.put("description", StringUtils.defaultString(description));
        RemoteProjectCategory remoteCategory = new RemoteProjectCategory(send(RequestType.POST, REQUEST, json));
        setReplacementVariables(remoteCategory);
        return "Project category " + CliUtils.quoteString(name) + " added with id " + remoteCategory.getId() + ".";
    }

    /**
     * Action: update the name and description of a category; null keeps a value.
     */
    public String updateProjectCategory(String category, String name, String description) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteProjectCategory remoteCategory = getCategory(category, false, true);
        JSONObject json = new JSONObject();
        if (name != null) {
            json.put("name", name);
        }
        if (description != null) {
            json.put("description", description);
        }
        send(RequestType.PUT, REQUEST + "/" + remoteCategory.getId(), json);
        return "Project category " + CliUtils.quoteString(remoteCategory.getName()) + " updated.";
    }

    /**
     * Action: remove a category.
     */
    public String removeProjectCategory(String category) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteProjectCategory remoteCategory = getCategory(category, false, true);
        send(RequestType.DELETE, REQUEST + "/" + remoteCategory.getId(), null);
        return "Project category " + CliUtils.quoteString(remoteCategory.getName()) + " removed.";
    }

    /**
     * Action: the categories as CSV.
     */
    public String getProjectCategoryList(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteProjectCategory> list = getCategoryList(limit, pattern);
        return finishEntities(list.size() + " project categories in list", IdNameDescriptionEntity::appendCsvHeader, list);
    }

    /**
     * Action: run the action lines for each category.
     */
    public String runFromProjectCategoryList(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return new RunTrackingHelper(client, true).run(getCategoryList(limit, pattern));
    }

    /**
     * The category with the name or id, null when blank.
     *
     * @param caseSensitive Match the name exactly rather than ignoring case.
     * @param throwIfNotFound Throw rather than return null for an unknown category.
     */
    public RemoteProjectCategory getCategory(String category, boolean caseSensitive, boolean throwIfNotFound) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        if (StringUtils.isBlank(category)) {
            return null;
        }
        List<RemoteProjectCategory> list = getCategoryList(Integer.MAX_VALUE, null);
        RemoteProjectCategory remoteCategory = IdNameEntity.findByNameOrId(category, list, !caseSensitive);
        if (remoteCategory == null && throwIfNotFound) {
            throw new Exceptions.ClientException("Project category " + CliUtils.quoteString(category) + " not found.");
        }
        return remoteCategory;
    }

    /**
     * The id of a category; a blank category gives -1, which clears a project's category.
     */
    public Long getCategoryId(String category) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return StringUtils.isBlank(category) ? -1L : getCategory(category, false, true).getId();
    }

    /**
     * Set the category of a project through the administration form; -1 clears it.
     */
    public void setProjectCategory(String projectId, long categoryId) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("pid", projectId);
        parameters.put("pcid", Long.toString(categoryId));
        postForm("/secure/project/SelectProjectCategory.jspa", parameters);
    }

    /**
     * The categories whose names match the pattern, up to the limit.
     */
    protected List<RemoteProjectCategory> getCategoryList(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteProjectCategory> list = new ArrayList<>();
        for (JSONObject json : select(getArray(REQUEST, null, null), "name", limit, pattern)) {
            list.add(new RemoteProjectCategory(json));
        }
        return list;
    }

    /**
     * The category and its id as replacement variables.
     */
    private void setReplacementVariables(RemoteProjectCategory category) {
        category.setReplacementVariables(client.getReplaceMap());
        client.setReferenceReplacement(category.getIdString());
    }
}
