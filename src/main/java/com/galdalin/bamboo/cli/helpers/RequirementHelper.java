/*
 * Reads, lists, adds, updates and removes requirements of a build job or of a deployment
 * environment through REST calls. Each public method resolves its arguments into a remote object
 * and passes it to a protected worker. Plan and job keys become a RemoteJob, and a deployment
 * project and environment become a RemoteEnvironment; one of the two is passed and the other is
 * null. getRequest builds the base path from whichever object is given. Each worker configures the
 * client's request helper (request type, post data) before making the request. Listing either
 * renders CSV rows or hands the filtered list to RunTrackingHelper, which runs actions per entry.
 */
package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.bamboo.cli.objects.RemoteEnvironment;
import com.galdalin.bamboo.cli.objects.RemoteJob;
import com.galdalin.bamboo.cli.objects.RemoteRequirement;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Requirements of jobs and of environments.
 */
public class RequirementHelper extends Helper {

    public RequirementHelper(BambooClient client) {
        super(client);
    }

    /**
     * A non-null job takes precedence; otherwise environment must be non-null. For example, a job
     * whose full key is K gives "/config/job/K/requirement", and an environment with id 5 gives
     * "/config/environment/5/requirement".
     */
    protected String getRequest(RemoteJob job, RemoteEnvironment environment) {
        return job != null ? "/config/job/" + job.getFullKey() + "/requirement" : "/config/environment/" + environment.getId() + "/requirement";
    }

    /**
     * Requirements whose key matches.
     */
    protected List<RemoteRequirement> getListInternal(RemoteJob job, RemoteEnvironment environment, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.makeStandardRequest(getRequest(job, environment));
        List<RemoteRequirement> list = new ArrayList<>();
        for (Object object : helper.getResponseJsonArray()) {
            RemoteRequirement requirement = new RemoteRequirement(job, environment, (JSONObject) object);
            // Every response entry is wrapped, but an entry is kept only while fewer than limit
            // are kept, so later matches are dropped and a limit of 0 yields an empty list. A null
            // pattern keeps entries up to the limit. A pattern must match the whole key, because
            // matches() is used rather than find().
            if (list.size() < limit && (pattern == null || pattern.matcher(requirement.getKey()).matches())) {
                list.add(requirement);
            }
        }
        return list;
    }

    protected String getList(RemoteJob job, RemoteEnvironment environment, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {
        List<RemoteRequirement> list = getListInternal(job, environment, limit, pattern);
        StringBuilder builder = new StringBuilder();
        // The header is skipped when output is appended to an existing file, so it is not
        // repeated. The header variant depends on whether an environment is being listed.
        if (!client.isExistingFileWithAppend()) {
            RemoteRequirement.appendCsvHeader(builder, environment != null);
            builder.append('\n');
        }
        for (RemoteRequirement requirement : list) {
            requirement.appendCsv(builder);
            builder.append('\n');
        }
        // The boolean passed is true only when at least one requirement was listed.
        return client.standardFinishNew(list.size() + " requirements in list", list.size() > 0, builder);
    }

    /**
     * List the requirements.
     */
    public String getRequirementList(String plan, String job, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        // The plan and job keys are joined with a hyphen, so plan "PROJ-PLAN" and job "JOB"
        // resolve the job "PROJ-PLAN-JOB".
        return getList(client.getPlanHelper().getRemoteJob(plan + "-" + job), null, limit, pattern);
    }

    /**
     * Run actions for each entry of the requirement list.
     */
    public String runFromRequirementList(String plan, String job, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        return new RunTrackingHelper(client, true).run(getListInternal(client.getPlanHelper().getRemoteJob(plan + "-" + job), null, limit,
                pattern));
    }

    /**
     * List the environment requirements.
     */
    public String getEnvironmentRequirementList(String deploymentProject, String environment, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {
        return getList(null, client.getEnvironmentHelper().getEnvironmentInternal(deploymentProject, environment), limit, pattern);
    }

    /**
     * Run actions for each entry of the environment requirement list.
     */
    public String runFromEnvironmentRequirementList(String deploymentProject, String environment, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {
        return new RunTrackingHelper(client, true).run(getListInternal(null, client.getEnvironmentHelper().getEnvironmentInternal(
                deploymentProject, environment), limit, pattern));
    }

    /**
     * Add a requirement (key, match type EXISTS, EQUALS or MATCHES, value), or change one by id.
     */
    protected String addOrUpdate(RemoteJob job, RemoteEnvironment environment, Long id, String key, String matchType, String value,
            boolean add) throws ClientException, RemoteRestException {
        JSONObject json = new JSONObject();
        if (key != null) {
            json.put("key", key);
        }
        // A null or blank match type defaults to EXISTS; any other value is uppercased, so
        // "equals" is sent as "EQUALS". The key is left out of the body when null, while
        // matchValue is always put, even when null.
        json.put("matchType", StringUtils.isBlank(matchType) ? "EXISTS" : matchType.toUpperCase());
        json.put("matchValue", value);
        DefaultRequestHelper helper = client.getRequestHelper();
        // Adding POSTs to the collection path. Updating PUTs to that path plus "/" and the id, so
        // id 12 targets ".../requirement/12".
        helper.setRequestType(add ? DefaultRequestHelper.RequestType.POST : DefaultRequestHelper.RequestType.PUT);
        helper.setPostData(json);
        helper.makeStandardRequest(getRequest(job, environment) + (add ? "" : "/" + id));
        RemoteRequirement requirement = new RemoteRequirement(job, environment, helper.getResponseJson());
        // The id of the requirement the server returned is recorded under "requirementId" in the
        // client's replacement map.
        client.getReplaceMap().put("requirementId", requirement.getIdString());
        return "Requirement " + requirement.getIdString() + (add ? " added." : " updated.");
    }

    public String addOrUpdateRequirement(String plan, String job, Long id, String key, String matchType, String value, boolean add)
            throws ClientException, RemoteRestException {
        return addOrUpdate(client.getPlanHelper().getRemoteJob(plan + "-" + job), null, id, key, matchType, value, add);
    }

    public String addOrUpdateEnvironmentRequirement(String deploymentProject, String environment, Long id, String key, String matchType,
            String value, boolean add) throws ClientException, RemoteRestException {
        return addOrUpdate(null, client.getEnvironmentHelper().getEnvironmentInternal(deploymentProject, environment), id, key, matchType,
                value, add);
    }

    /**
     * Sends a DELETE to the base path plus "/" and the id. The result message is built from the
     * given id, not from the response.
     */
    protected String remove(RemoteJob job, RemoteEnvironment environment, long id) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        helper.makeStandardRequest(getRequest(job, environment) + "/" + id);
        return "Requirement " + id + " removed.";
    }

    /**
     * Remove a requirement.
     */
    public String removeRequirement(String plan, String job, long id) throws ClientException, RemoteRestException {
        return remove(client.getPlanHelper().getRemoteJob(plan + "-" + job), null, id);
    }

    /**
     * Remove an environment requirement.
     */
    public String removeEnvironmentRequirement(String deploymentProject, String environment, long id)
            throws ClientException, RemoteRestException {
        return remove(null, client.getEnvironmentHelper().getEnvironmentInternal(deploymentProject, environment), id);
    }
}
