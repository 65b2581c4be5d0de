/*
 * Lists Bitbucket Cloud deployments and environments for one repository, and reads, adds and
 * removes single environments. Single calls go through the client's shared request helper, and
 * lists go through a PagedRequestHelper. The public list methods build their results from the
 * matching Internal methods. Those methods walk the pages, keep entries whose name or id fully
 * matches an optional pattern, and stop at a limit. The results either become CSV text for
 * client.standardFinishNew or are handed to RunTrackingHelper as its items. Deployment listing
 * loads the whole environment list first so each deployment can be linked to its environment, and
 * environment lookups accept either a bracketed UUID, fetched directly, or another identifier
 * resolved against the full list.
 */
package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;
import com.galdalin.bitbucketcloud.cli.UuidUtilities;
import com.galdalin.bitbucketcloud.cli.objects.RemoteDeployment;
import com.galdalin.bitbucketcloud.cli.objects.RemoteEnvironment;
import com.galdalin.bitbucketcloud.cli.objects.RemoteRepository;
import com.galdalin.bitbucketcloud.cli.requesthelpers.PagedRequestHelper;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

public class DeploymentHelper extends Helper {

    //  Constructors

    public DeploymentHelper(final BitbucketCloudClient client) {
        super(client);
    }

    //  Deployment Methods

    public String getDeploymentList(final RemoteRepository repository,
                                    final int limit,
                                    final Pattern namePattern
    ) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // The filtered, limited list is fetched first, and its size decides both the done message
        // and the flag passed to standardFinishNew.
        final List<RemoteDeployment> deployments = getDeploymentListInternal(repository, limit, namePattern);

        final StringBuilder dataString = new StringBuilder();
        // The CSV header row is written only when output is not being appended to an existing
        // file, so appending a second run does not repeat the header.
        if (!client.isExistingFileWithAppend()) {
            RemoteDeployment.appendCsvHeader(dataString);
            dataString.append('\n');
        }
        for (final RemoteDeployment deployment : deployments) {
            // Each deployment writes one CSV row, formatting its dates with the client's date
            // format helper.
            deployment.appendCsv(dataString, client.getDateFormatHelper());
            dataString.append('\n');
        }
        final String doneMessage = deployments.size() + " deployments in list";
        // The second argument tells standardFinishNew whether any rows were produced; an empty
        // list still yields the header line unless appending.
        return client.standardFinishNew(doneMessage, deployments.size() > 0, dataString);
    }

    /**
     * Pages through the repository's deployments, latest start first, and returns at most
     * limitUsed of those accepted by namePattern, each with its environment attached; a null
     * pattern accepts every deployment.
     */
    public List<RemoteDeployment> getDeploymentListInternal(final RemoteRepository repository,
                                                            final int limit,
                                                            final Pattern namePattern
    ) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Integer.MAX_VALUE with no limit flag means the caller gave no limit, so the list is
        // capped at 200. For example, with no limit and 350 deployments on the server, 200 are
        // returned and "350 total deployments available." is printed. An explicit limit, even
        // Integer.MAX_VALUE, is used as given.
        final boolean isDefaultLimit = limit == Integer.MAX_VALUE && !client.getFlag("limit");
        final int limitUsed = isDefaultLimit ? 200 : limit;

        final List<RemoteDeployment> deploymentList = new ArrayList<>();

        final Map<String, String> parameterMap = new HashMap<>();
        // The minus sign asks for descending start time, so a cap keeps the most recent
        // deployments.
        parameterMap.put("sort", "-state.started_on");
        // All environments are read once, unfiltered, before paging, so each deployment's
        // environment UUID is resolved locally instead of with one request per deployment.
        final List<RemoteEnvironment> environmentList = getEnvironmentListInternal(repository, Integer.MAX_VALUE, null);
        final PagedRequestHelper pagedRequestHelper =
                new PagedRequestHelper(this, RemoteDeployment.getRequest(repository.getWorkspace().getKey(), repository.getKey()), parameterMap, 100);
        pagedRequestHelper.setUsePage(true);
        while (pagedRequestHelper.hasNext()) {
            for (final Object deploymentObj : pagedRequestHelper.getNextValueArray()) {
                // Array entries that are not JSON objects are skipped without notice.
                if (deploymentObj instanceof JSONObject) {
                    final RemoteDeployment deployment = new RemoteDeployment(repository, (JSONObject) deploymentObj);
                    // The pattern must match a whole value, and it is tried against name, key and
                    // UUID, so a match on any one of the three is enough.
                    if (namePattern == null
                            || namePattern.matcher(deployment.getName()).matches()
                            || namePattern.matcher(deployment.getKey()).matches()
                            || namePattern.matcher(deployment.getUuid()).matches()) {
                        // The environment is looked up in the preloaded list by the deployment's
                        // environment UUID and stored on the deployment for later output.
                        final RemoteEnvironment environment = RemoteEnvironment.findEnvironment(deployment.getEnvironmentUuid(), environmentList);
                        deployment.setEnvironment(environment);
                        deploymentList.add(deployment);
                        // Breaking here only leaves the current page; the check after the inner
                        // loop stops further page requests.
                        if (deploymentList.size() >= limitUsed) {
                            break;
                        }
                    }
                }
            }
            if (deploymentList.size() >= limitUsed) {
                break;
            }
        }
        // The total is printed only when output is not quiet, the list was cut exactly at the
        // limit and the server reported a larger total, since only then were deployments left out.
        if (!client.getQuiet() && deploymentList.size() == limitUsed && pagedRequestHelper.getTotalAvailable() != null && limitUsed < pagedRequestHelper.getTotalAvailable()) {
            client.getOut().println(pagedRequestHelper.getTotalAvailable() + " total deployments available.");
        }
        return deploymentList;
    }

    /**
     * Runs the same filtered deployment list through RunTrackingHelper; the limit rules of
     * getDeploymentListInternal apply, including the default cap of 200.
     */
    public String runFromDeploymentList(final RemoteRepository repository,
                                        final int limit,
                                        final Pattern namePattern
    ) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        final List<RemoteDeployment> deploymentList = getDeploymentListInternal(repository, limit, namePattern);
        final RunTrackingHelper runTrackingHelper = new RunTrackingHelper(client, true);
        return runTrackingHelper.run(deploymentList);
    }

    //  Environment Methods

    public String getEnvironment(final RemoteRepository repository,
                                 final String hashId
    ) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Passing true makes a missing environment raise NotDefinedException, so environment is
        // non-null below.
        final RemoteEnvironment environment = getEnvironmentInternal(repository, hashId, true);
        final String doneMessage = "Data for environment " + environment.getKey();
        final StringBuilder dataText = new StringBuilder();
        environment.appendFormattedOutput(dataText);

        return client.standardFinishNew(doneMessage, dataText);
    }

    /**
     * Resolves hashId to an environment. A valid UUID in braces is fetched directly, and any other
     * value is searched for in the full environment list with RemoteEnvironment.findEnvironment.
     * Returns null when nothing is found and exceptionIfNotFound is false.
     */
    public RemoteEnvironment getEnvironmentInternal(final RemoteRepository repository,
                                                    final String hashId,
                                                    final boolean exceptionIfNotFound
    ) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        final RemoteEnvironment environment;

        if (UuidUtilities.isValidWithBrackets(hashId)) {
            environment = getEnvironmentByUuid(repository, hashId);
        } else {
            // This path reads every page of environments, so each such lookup costs a full list
            // walk.
            environment = RemoteEnvironment.findEnvironment(hashId, getEnvironmentListInternal(repository, Integer.MAX_VALUE, null));
        }
        if (exceptionIfNotFound && environment == null) {
            throw new Exceptions.NotDefinedException(getNotFoundMessage(hashId));
        }
        return environment;
    }

    protected String getNotFoundMessage(final String hashId) {
        return "Environment " + CliUtils.quoteString(hashId) + " not found.";
    }

    /**
     * Fetches one environment with a single GET on the shared request helper and wraps the JSON
     * response.
     */
    public RemoteEnvironment getEnvironmentByUuid(final RemoteRepository repository,
                                                  final String envUuid
    ) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        final DefaultRequestHelper requestHelper = client.getRequestHelper();
        // The UUID, braces included, is appended URL-encoded to the environments path.
        requestHelper.makeRequest(RemoteEnvironment.getRequestBase(repository) + CliUtils.encode(envUuid));
        final JSONObject variableData = requestHelper.getResponseJson();
        return new RemoteEnvironment(repository, variableData);
    }

    public String addEnvironment(final RemoteRepository repository,
                                 final String environmentName,
                                 final RemoteEnvironment.TYPE environmentType,
                                 final boolean skipIfExists
    ) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String doneMessage;
        // The name is looked up without throwing, so a missing environment leads to creation; a
        // name in bracketed UUID form is looked up by UUID instead.
        RemoteEnvironment environment = getEnvironmentInternal(repository, environmentName, false);
        if (environment == null) {
            // The POST body nests the type under environment_type.name and the admin-only flag
            // under restrictions.admin_only. That flag comes from whether the adminOnly option is
            // set, and rank is always 0.
            final JSONObject requestData = new JSONObject();
            requestData.put("name", environmentName);
            requestData.put("environment_type", JsonUtils.getElementJson("name", environmentType.toString()));
            requestData.put("rank", 0);
            requestData.put("restrictions", JsonUtils.getElementJson("admin_only", client.hasOption("adminOnly")));

            final DefaultRequestHelper requestHelper = client.getRequestHelper();
            // The shared request helper is switched to POST and given the body before the request
            // is made.
            requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
            requestHelper.setPostData(requestData);
            requestHelper.makeRequest(RemoteEnvironment.getRequestBase(repository));

            final JSONObject responseJson = requestHelper.getResponseJson();
            // The environment is rebuilt from the server response, so the key, name and UUID in
            // the message are the ones the server assigned.
            environment = new RemoteEnvironment(repository, responseJson);
            environment.setReplacementVariables(client);

            doneMessage = "Environment " + environment.getKey()
                    + " added with name " + CliUtils.quoteString(environment.getName())
                    + " and UUID " + environment.getUuid() + ".";
        } else {
            // Replacement variables are set here as well as after creation, so later replacements
            // see the environment whether it was created or already present.
            environment.setReplacementVariables(client);

            doneMessage = "Environment " + CliUtils.quoteString(environmentName)
                    + " with type " + environment.getType()
                    + " already exists with UUID " + environment.getUuid() + ".";
            // An existing environment is accepted only when skipIfExists is set and its type
            // equals the requested type, ignoring case. For example, an existing Test environment
            // requested as TEST with skip returns the message with " Ignore." appended, while any
            // other case throws with the same message.
            if (!skipIfExists || !environment.getType().equalsIgnoreCase(environmentType.toString())) {
                throw new Exceptions.ClientException(doneMessage);       //  throw to get error return
            }
            doneMessage += " Ignore.";
        }
        return doneMessage;
    }

    public String removeEnvironment(final RemoteRepository repository,
                                    final String uuidOrKey,
                                    final boolean skipIfNotExists
    ) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String doneMessage;
        // With skipIfNotExists false, a missing environment already throws NotDefinedException
        // inside the lookup. With it true, the lookup returns null, and the not-found message is
        // returned with " Ignore." appended.
        final RemoteEnvironment remoteEnvironment = getEnvironmentInternal(repository, uuidOrKey, !skipIfNotExists);
        if (remoteEnvironment == null) {
            doneMessage = getNotFoundMessage(uuidOrKey);
            if (!skipIfNotExists) {
                throw new Exceptions.NotDefinedException(doneMessage);       //  throw to get error return
            }
            doneMessage += " Ignore.";
        } else {
            // Deletes through the single-environment overload, then builds its own done message.
            removeEnvironment(remoteEnvironment);
            doneMessage = "Environment " + remoteEnvironment.getKey() + " removed.";
        }

        return doneMessage;
    }

    public String removeEnvironment(final RemoteEnvironment environment
    ) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // The shared request helper is switched to DELETE before the environment's own URL is
        // requested.
        final DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        requestHelper.makeRequest(environment.getRequest());

        return "Environment " + environment.getKey() + " removed.";
    }

    public String getEnvironmentList(final RemoteRepository repository,
                                     final int limit,
                                     final Pattern namePattern
    ) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        final List<RemoteEnvironment> environments = getEnvironmentListInternal(repository, limit, namePattern);

        final StringBuilder dataString = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            RemoteEnvironment.appendCsvHeader(dataString);
            dataString.append('\n');
        }
        for (final RemoteEnvironment environment : environments) {
            // Environment rows are written without the date format helper, unlike deployment rows.
            environment.appendCsv(dataString);
            dataString.append('\n');
        }
        final String doneMessage = environments.size() + " environments in list";
        return client.standardFinishNew(doneMessage, environments.size() > 0, dataString);
    }

    /**
     * Pages through all environments of the repository and returns at most limit of those whose
     * name or UUID fully matches namePattern. The key is not tested, and there is no default cap,
     * so Integer.MAX_VALUE returns every environment.
     */
    public List<RemoteEnvironment> getEnvironmentListInternal(final RemoteRepository repository,
                                                              final int limit,
                                                              final Pattern namePattern
    ) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        final List<RemoteEnvironment> envList = new ArrayList<>();
        final PagedRequestHelper pagedRequestHelper =
                new PagedRequestHelper(this, RemoteEnvironment.getRequest(repository.getWorkspace().getKey(), repository.getKey()), null, 50);
        pagedRequestHelper.setUsePage(true);
        while (pagedRequestHelper.hasNext()) {
            for (final Object envObj : pagedRequestHelper.getNextValueArray()) {
                if (envObj instanceof JSONObject) {
                    final RemoteEnvironment environment = new RemoteEnvironment(repository, (JSONObject) envObj);
                    if (namePattern == null
                            || namePattern.matcher(environment.getName()).matches()
                            || namePattern.matcher(environment.getUuid()).matches()) {
                        envList.add(environment);
                        // Stops only this page; the check after the inner loop prevents fetching
                        // more pages.
                        if (envList.size() >= limit) {
                            break;
                        }
                    }
                }
            }
            if (envList.size() >= limit) {
                break;
            }
        }
        return envList;
    }

    public String runFromEnvironmentList(final RemoteRepository repository,
                                         final int limit,
                                         final Pattern namePattern
    ) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // RunTrackingHelper receives the filtered environments as its items.
        final List<RemoteEnvironment> environmentList = getEnvironmentListInternal(repository, limit, namePattern);
        final RunTrackingHelper runTrackingHelper = new RunTrackingHelper(client, true);
        return runTrackingHelper.run(environmentList);
    }
}
