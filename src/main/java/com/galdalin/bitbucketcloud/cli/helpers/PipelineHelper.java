/*
 * Provides pipeline operations for a Bitbucket Cloud command-line client: resolving one pipeline
 * by UUID, number or @last, starting, restarting and stopping pipelines, listing them with
 * filters, and looking up selectors. Starting builds a JSON target body and posts it. When asked
 * to wait, waitForPipeline re-fetches the pipeline every WAIT_POLL_INTERVAL seconds until it
 * reaches the requested state or times out. handleWaitResult then turns the final state into a
 * message and sets the client's replacement variables. Listing pages through results sorted newest
 * first, filters them on the client side and stops early on the limit or a start-date boundary.
 * Every request uses a request helper taken from the inherited client; request type and post data
 * are set on it before makeRequest is called.
 */
package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;
import com.galdalin.bitbucketcloud.cli.UuidUtilities;
import com.galdalin.bitbucketcloud.cli.objects.RemoteBranch;
import com.galdalin.bitbucketcloud.cli.objects.RemoteCommit;
import com.galdalin.bitbucketcloud.cli.objects.RemotePipeline;
import com.galdalin.bitbucketcloud.cli.objects.RemotePipelineState;
import com.galdalin.bitbucketcloud.cli.objects.RemotePullRequest;
import com.galdalin.bitbucketcloud.cli.objects.RemoteRepository;
import com.galdalin.bitbucketcloud.cli.objects.RemoteSelector;
import com.galdalin.bitbucketcloud.cli.requesthelpers.PagedRequestHelper;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.cli.cli.objects.DateSelection;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.NotDefinedException;
import com.galdalin.common.cli.Exceptions.ParameterClientException;
import com.galdalin.common.cli.Exceptions.RemoteDisallowedException;
import com.galdalin.common.cli.Exceptions.RemoteInternalServerErrorException;
import com.galdalin.common.cli.Exceptions.RemoteInvalidRequestException;
import com.galdalin.common.cli.Exceptions.RemoteNotAuthorizedException;
import com.galdalin.common.cli.Exceptions.RemoteResourceNotFoundException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.Exceptions.TimeoutClientException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Relies on the inherited client for output, flags, parsed parameters, request helpers and the
 * commit, branch, pull request and step helpers.
 */
public class PipelineHelper extends Helper {
    /**
     * Seconds between status polls while waiting; waitForPipeline multiplies it by 1000, so each
     * sleep is 15000 ms.
     */
    public static final int WAIT_POLL_INTERVAL = 15;

    public PipelineHelper(BitbucketCloudClient client) {
        super(client);
    }

    /**
     * Returns formatted details for one pipeline. With wait set, it first blocks until the state
     * is reached and prints the wait message, so the details show the last fetched state rather
     * than the one passed in.
     */
    public String getPipeline(RemotePipeline pipeline, boolean wait, int waitTimeout, RemotePipelineState.STATE stateToReach,
                              int formatIndex) throws ClientException, RemoteRestException {
        if (wait) {
            pipeline = waitForPipeline(pipeline, waitTimeout, stateToReach, true);
            // doReturn is the inverse of the continue flag, so without --continue a completed
            // pipeline with an unsuccessful result throws here and no details are printed.
            String result = handleWaitResult(pipeline, stateToReach, !client.getFlag("continue"));
            client.getOut().println(result);
        }

        // Look up the commit without failing when it is missing
        RemoteCommit commit = client.getCommitHelper().getCommit(pipeline.getRepository(), pipeline.getCommitId(), false);
        // The false argument lets the lookup return null, and then the pipeline keeps whatever
        // commit data it already had.
        if (commit != null) {
            pipeline.setCommit(commit);
        }

        // Steps are fetched only for format indexes above 1, with Integer.MAX_VALUE as the limit
        // so every step is read.
        if (formatIndex > 1) {
            pipeline.setStepList(client.getPipelineStepHelper().getPipelineStepListInternal(pipeline, Integer.MAX_VALUE, null));
        }

        String header = "Data for pipeline";
        StringBuilder output = new StringBuilder();
        pipeline.appendFormattedOutput(output, client.getDateFormatHelper());
        return client.standardFinishNew(header, output);
    }

    /**
     * Polls until hasReachedState is true. If the pipeline already satisfies it on entry, nothing
     * is fetched and only the closing blank lines are printed. Returns the last fetched pipeline,
     * which the caller passes to handleWaitResult.
     */
    protected RemotePipeline waitForPipeline(RemotePipeline pipeline, int waitTimeout, RemotePipelineState.STATE stateToReach, boolean waiting)
            throws ClientException, RemoteRestException {
        long waitStart = System.currentTimeMillis();
        // Holds the timeout in milliseconds, for example 60 seconds gives 60000. It stays zero
        // when waitTimeout is zero or negative, and the check below then never fires, so the wait
        // is unlimited.
        long waitTimeoutSec = waitTimeout > 0 ? waitTimeout * 1000 : 0;
        long sleepMilliseconds = WAIT_POLL_INTERVAL * 1000;
        RemotePipelineState.STATE previousState = null;
        String message;

        while (!pipeline.hasReachedState(stateToReach)) {
            // The timeout is checked only before each poll, so the real wait can exceed it by up
            // to one poll interval plus request time.
            if (waitTimeout > 0 && System.currentTimeMillis() - waitStart > waitTimeoutSec) {
                message = "Timeout waiting for pipeline " + pipeline.getNumber() + stateToReachMessage(stateToReach) + ".";

                // With --continue, the loop stops quietly and the stale pipeline is returned.
                // Otherwise a TimeoutClientException ends the command.
                if (client.getFlag("continue")) {
                    message += " Stop waiting." + getCurrentStateMessage(pipeline);
                    client.getOut().println("\n" + message);
                    break;
                }
                throw new TimeoutClientException(message);
            }

            // Prints a dot while the state is unchanged and a full line when it changes. On the
            // first pass previousState is null, so the full line is always printed once.
            message = pipeline.getState().equals(previousState)
                    ? " ."
                    : "\nWaiting for pipeline" + stateToReachMessage(stateToReach) + "." + getCurrentStateMessage(pipeline);

            client.getOut().print(message);
            previousState = pipeline.getState();
            CliUtils.sleep(sleepMilliseconds);

            // Re-fetches by pipeline number. If the pipeline disappears, the lookup throws
            // NotDefinedException and ends the wait.
            pipeline = getPipelineById(pipeline.getRepository(), Integer.toString(pipeline.getNumber()), true);
        }
        // Ends the line of progress dots and adds a blank line.
        client.getOut().println("\n");
        return pipeline;
    }

    /**
     * Builds the text for the target state. For PAUSED it also names COMPLETED, giving " state to
     * reach PAUSED or COMPLETED"; any other state yields only its own name.
     */
    protected String stateToReachMessage(RemotePipelineState.STATE stateToReach) {
        RemotePipelineState.STATE alternate = stateToReach == RemotePipelineState.STATE.PAUSED ? RemotePipelineState.STATE.COMPLETED : null;
        return " state to reach " + stateToReach + (alternate == null ? "" : " or " + alternate);
    }

    /**
     * Builds the final wait message. A result is reported only for COMPLETED pipelines, and the
     * method throws only when doReturn is true and the result is not successful. Any other final
     * state, such as after a --continue timeout, returns just the current state.
     */
    protected String handleWaitResult(RemotePipeline pipeline, RemotePipelineState.STATE stateToReach, boolean doReturn) throws ClientException {
        String message;

        message = "Wait for pipeline " + pipeline.getNumber() + " ended. " + getCurrentStateMessage(pipeline);
        try {
            if (pipeline.getState() == RemotePipelineState.STATE.COMPLETED) {
                message += " Pipeline result is " + pipeline.getResult() + ".";
                if (doReturn && !pipeline.hasSuccessfulResult()) {
                    throw new ClientException(message);
                }
                // Reached for a successful result or when doReturn is false, so both cases end
                // with " Ignore.".
                message += " Ignore.";
            }
        } finally {
            // Runs in finally so the replacement variables are set even when the failure exception
            // is thrown.
            pipeline.setReplacementVariables(client);
        }
        return message;
    }

    protected String getCurrentStateMessage(RemotePipeline pipeline) {
        return " Current state is " + pipeline.getState() + ". ";
    }

    public RemotePipeline getPipeline(RemoteRepository repository, String uuidName, String branchName, String commit, String selector,
                                      boolean verify) throws ClientException, RemoteRestException {
        RemotePipeline pipeline;

        if ("@last".equalsIgnoreCase(uuidName)) {
            // @last finds the most recent pipeline matching the branch, commit and selector filters
            List<RemotePipeline> filteredList = getPipelineListInternal(repository, null,
                    branchName, commit, selector, null, 1, null).getLeft();

            // No match gives the message "Pipeline @last not found.".
            if (filteredList.size() != 1) {
                throw new ClientException(getPipelineNotFoundMessage(uuidName));
            }
            pipeline = filteredList.get(0);
        } else if (UuidUtilities.isValid(uuidName) || UuidUtilities.isValidWithBrackets(uuidName)) {
            // UUIDs are normalized to the braced form before the lookup.
            pipeline = getPipelineById(repository, UuidUtilities.addBrackets(uuidName), verify);
        } else {
            // Anything else must parse as an integer of at least 1. For example, "0" or "abc"
            // fails, while "42" is fetched as pipeline 42.
            Integer pipelineNumber = CliUtils.getInteger(uuidName, null);
            if (pipelineNumber == null || pipelineNumber < 1) {
                throw new ParameterClientException("Pipeline parameter must be a UUID, a positive integer, or @last.");
            }
            pipeline = getPipelineById(repository, Integer.toString(pipelineNumber), verify);            
        }
        return pipeline;
    }

    /**
     * Fetches one pipeline, using either a braced UUID or a pipeline number string as the path
     * key. A 404 becomes NotDefinedException with the not-found message.
     */
    public RemotePipeline getPipelineById(RemoteRepository repository, String uuid, boolean verify) throws ClientException, RemoteRestException {
        DefaultRequestHelper requestHelper;

        try {
            requestHelper = client.getRequestHelper();
            requestHelper.makeRequest(RemotePipeline.getRequest(repository, uuid));
        } catch (RemoteResourceNotFoundException e) {
            throw new NotDefinedException(getPipelineNotFoundMessage(uuid));
        }
        return new RemotePipeline(repository, requestHelper.getResponseJson());
    }

    protected String getPipelineNotFoundMessage(String uuidName) {
        return "Pipeline " + uuidName + " not found.";
    }

    /**
     * Restarts by creating a new run, then reports and optionally waits exactly as a fresh start
     * does.
     */
    public String restartPipeline(RemotePipeline pipeline, boolean wait, int waitTimeout, RemotePipelineState.STATE stateToReach)
            throws ClientException, RemoteRestException {
        pipeline = restartPipelineInternal(pipeline, false);
        return startPipelineFinish(pipeline, wait, waitTimeout, stateToReach);
    }

    /**
     * Resolves the commit and pull request with failing lookups, so an unknown key throws before
     * anything is posted.
     */
    public String startPipeline(RemoteRepository repository, String branchName, String commitKey, String pullRequestId,
                                String selector, String selectorType, boolean wait, int waitTimeout,
                                RemotePipelineState.STATE stateToReach, String UuidSymbol)
            throws ClientException, RemoteRestException {
        RemoteCommit commit = commitKey == null ? null : client.getCommitHelper().getCommit(repository, commitKey, true);
        RemotePullRequest pullRequest = pullRequestId == null ? null
                : client.getPullRequestHelper().getPullRequest(repository, pullRequestId, true);
        RemotePipeline pipeline = startPipeline(repository, branchName, commit, pullRequest, selector, selectorType);
        // Stores the new pipeline number, such as "42", in the client's replace map under the
        // given symbol.
        if (UuidSymbol != null) {
            client.getReplaceMap().put(UuidSymbol, Integer.toString(pipeline.getNumber()));
        }
        return startPipelineFinish(pipeline, wait, waitTimeout, stateToReach);
    }

    /**
     * Without wait, returns the start message after setting replacement variables. With wait,
     * prints the start message and returns the wait result instead. Both paths set replacement
     * variables, the wait path through handleWaitResult's finally block.
     */
    protected String startPipelineFinish(RemotePipeline pipeline, boolean wait, int waitTimeout, RemotePipelineState.STATE stateToReach)
            throws ClientException, RemoteRestException {
        String result = "Pipeline " + pipeline.getNumber() + " started with URL " + pipeline.getUrl() + ".";
        if (wait) {
            client.getOut().println(result);
            pipeline = waitForPipeline(pipeline, waitTimeout, stateToReach, true);
            result = handleWaitResult(pipeline, stateToReach, !client.getFlag("continue"));
        } else {
            pipeline.setReplacementVariables(client);
        }
        return result;
    }

    /**
     * Builds the POST body {"target": ..., "variables": ...} and creates the pipeline. A pull
     * request takes precedence over branch and commit. A branch gives a ref target, optionally
     * pinned to a commit. A selector with neither a pull request nor a branch gives a commit
     * target.
     */
    public RemotePipeline startPipeline(RemoteRepository repository, String branchName, RemoteCommit commit, RemotePullRequest pullRequest,
                                        String selection, String selectorType) throws ClientException, RemoteRestException {
        List<RemoteSelector> selectorList = null;
        JSONObject targetJson = new JSONObject();

        if (pullRequest != null) {
            JSONObject pullRequestJson = new JSONObject();
            pullRequestJson.put("id", pullRequest.getIdString());
            targetJson.put("pullrequest", pullRequestJson);

            targetJson.put("type", "pipeline_pullrequest_target");
            targetJson.put("source", pullRequest.getSourceBranch());
            targetJson.put("destination", pullRequest.getDestinationBranch());
            // Destination and source commits are each wrapped as {"hash": ...} objects.
            targetJson.put("destination_commit", JsonUtils.getElementJson("hash", pullRequest.getDestinationCommit()));
            targetJson.put("commit", JsonUtils.getElementJson("hash", pullRequest.getSourceCommit()));
        } else {
            if (StringUtils.isNotBlank(branchName)) {
                targetJson.put("ref_type", "branch");
                targetJson.put("ref_name", branchName);
                targetJson.put("type", "pipeline_ref_target");
            }
            if (commit != null) {
                JSONObject commitJson = new JSONObject();
                commitJson.put("type", "commit");
                commitJson.put("hash", commit.getKey());
                targetJson.put("commit", commitJson);
            }
        }

        if (StringUtils.isNotBlank(selection)) {
            // The selector type defaults to "custom" without a pull request and to "pull-request"
            // with one, unless given explicitly.
            String type = StringUtils.isNotBlank(selectorType)
                    ? selectorType
                    : pullRequest == null ? "custom" : "pull-request";

            try {
                // The returned selector list is kept only so the yml-not-found handler below can
                // print valid selectors in verbose mode.
                selectorList = validateSelectionType(repository, type, commit, branchName);
            } catch (RemoteNotAuthorizedException e) {
                // Perhaps using an access token with limited access. Cannot check now. Try anyhow.
                if (!client.getParseHelper().getJsapResult().userSpecified("user")) {
                    if (client.getVerbose()) {
                        client.getOut().println("Warning: unable to validate selector type " +
                                "with resource access token authentication. " + e.getMessage() + " Treat as validly specified.");
                    }
                } else {
                    throw e;
                }
            }
            JSONObject selectorJson = new JSONObject();
            selectorJson.put("type", type);
            selectorJson.put("pattern", selection);
            targetJson.put("selector", selectorJson);

            // With a selector but neither pull request nor branch, the target is a commit target
            if (pullRequest == null && StringUtils.isBlank(branchName)) {
                targetJson.put("type", "pipeline_commit_target");
            }
        }

        // Field parameters become pipeline variables only after the target is complete, because
        // addVariablesJson adds a sibling key to this root object.
        JSONObject rootJson = JsonUtils.getElementJson("target", targetJson);
        addVariablesJson(rootJson);

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        // The request type and post data must be set on the helper before makeRequest, which posts
        // to the repository's pipelines base.
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
        requestHelper.setPostData(rootJson);

        try {
            requestHelper.makeRequest(RemotePipeline.getRequestBase(repository));
            return new RemotePipeline(repository, requestHelper.getResponseJson());
        } catch (RemoteInvalidRequestException | RemoteInternalServerErrorException e) {
            // Only the "result-service.pipeline.yml-not-found" error is replaced with a friendlier
            // ClientException. All other invalid-request and server errors are rethrown unchanged.
            if ("result-service.pipeline.yml-not-found".equals(e.getMessage())) {
                // Throw a more helpful ClientException
                if (StringUtils.isNotBlank(selection)) {
                    // The selector list is null when validation was skipped after an authorization
                    // failure, and then nothing is listed.
                    if (client.getVerbose() && selectorList != null) {
                        StringBuilder out = new StringBuilder();
                        out.append("Valid selector patterns and types for this request");
                        for (RemoteSelector selector : selectorList) {
                            selector.appendFormattedOutput(out, 0);
                            out.append("\n");
                        }
                        client.getOut().println(out.toString());
                    }
                    throw new ClientException("Bitbucket reports an error usually caused by incorrect selector setting. Use --verbose for more information.");
                } else {
                    throw new ClientException("Bitbucket reports this was an invalid request. Check your request.");
                }
            }
            throw e;
        }
    }

    /**
     * Checks that some selector at the relevant revision has exactly the requested type, using a
     * case-sensitive match. The revision is the commit key when a commit is given, otherwise the
     * branch's latest commit. A blank type skips all requests and returns null.
     */
    protected List<RemoteSelector> validateSelectionType(RemoteRepository repository, String selectorType, RemoteCommit commit,
                                                         String branchName) throws RemoteRestException, ClientException {
        List<RemoteSelector> selectorList = null;

        if (StringUtils.isNotBlank(selectorType)) {
            String revision;
            if (commit != null) {
                revision = commit.getKey();
            } else {
                RemoteBranch branch = client.getBranchHelper().getBranch(repository, branchName, true);
                revision = branch.getLatestCommit();
            }
            boolean found = false;
            selectorList = getSelectorList(repository, revision);

            for (RemoteSelector selector : selectorList) {
                // The loop stops at the first match, so found is true only if some selector's type
                // equals the request.
                found = selectorType.equals(selector.getType());
                if (found) {
                    break;
                }
            }
            if (!found) {
                throw new ClientException("Selector type " + CliUtils.quoteString(selectorType) + " not valid for this request.");
            }
        }
        return selectorList;
    }

    /**
     * Collects every selector available at the given revision, passing it as the "revision" query
     * variable and reading all pages. Non-object array elements are skipped.
     */
    public List<RemoteSelector> getSelectorList(RemoteRepository repository, String commitId) throws RemoteRestException, ClientException {
        List<RemoteSelector> selectorList = new ArrayList<>();

        Map<String, String> variables = new HashMap<>();
        variables.put("revision", commitId);
        PagedRequestHelper helper = new PagedRequestHelper(this, RemoteSelector.getRequestBase(repository), variables);
        helper.setServiceInternal();
        helper.setUsePage(true);

        while (helper.hasNext()) {
            for (Object arrayElement : helper.getNextValueArray()) {
                if (arrayElement instanceof JSONObject) {
                    RemoteSelector selector = new RemoteSelector(repository, (JSONObject) arrayElement);
                    selectorList.add(selector);
                }
            }
        }
        return selectorList;
    }

    /**
     * Converts the client's field parameters into the "variables" array shown below. When there
     * are no fields, the key is left out entirely.
     */
    protected void addVariablesJson(JSONObject rootJson) throws ClientException, RemoteRestException {
        Map<String, String> fieldMap;

        fieldMap = client.convertFieldParameters("", false);

        if (fieldMap.size() > 0) {
            //{
            //  "variables": [
            //    {"secured": true, "key": "MY_SECURED_VARIABLE", "value": "SECRET"},
            //    {"secured": false, "key": "MY_VARIABLE", "value": "awesome"}
            //  ]
            //}

            JSONArray variablesArray = new JSONArray();

            for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
                JSONObject variableJson = new JSONObject();

                String fieldValue = entry.getValue();

                // A value ending in :secured marks a secured variable
                boolean isSecure = fieldValue.endsWith(":secured");
                if (isSecure) {
                    variableJson.put("secured", "true");
                    fieldValue = StringUtils.substringBeforeLast(fieldValue, ":");
                }

                variableJson.put("key", entry.getKey());
                variableJson.put("value", fieldValue); 
                variablesArray.add(variableJson);
            }
            rootJson.put("variables", variablesArray);
        }
    }

    public String stopPipeline(RemotePipeline pipeline, boolean doReturn) throws ClientException, RemoteRestException {
        return stopPipelineInternal(pipeline, doReturn);
    }

    /**
     * Posts to the pipeline's stopPipeline endpoint with error printing turned off, so an
     * invalid-request error can be reworded here. The completed check uses the state held by the
     * passed object, which is not re-fetched.
     */
    protected String stopPipelineInternal(RemotePipeline pipeline, boolean doReturn) throws ClientException, RemoteRestException {
        String message;

        try {
            DefaultRequestHelper requestHelper = client.getRequestHelper();
            requestHelper.setShouldPrintErrorMessages(false);
            requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
            requestHelper.makeRequest(pipeline.getRequest() + "/stopPipeline");
            message = "Pipeline " + pipeline.getNumber() + " stopped.";
        } catch (RemoteInvalidRequestException e) {
            if (pipeline.getState() != RemotePipelineState.STATE.COMPLETED) {
                message = "Error stopping pipeline " + pipeline.getNumber() + ". " + e.getMessage();
                throw new ClientException(message);
            } else {
                 message = "Pipeline " + pipeline.getNumber() + " already completed with result "
                        + pipeline.getResult() + ".";

                // Stopping an already completed pipeline is an error unless doReturn is true, in
                // which case the message is returned.
                if (!doReturn) {
                    throw new ClientException(message);
                }
            }
        }
        return message;
    }

    /**
     * Posts to the pipeline's runs endpoint and returns the new pipeline object built from the
     * response. Disallowed errors are rewrapped as ClientException with the remote message.
     */
    protected RemotePipeline restartPipelineInternal(RemotePipeline pipeline, boolean doReturn) throws ClientException, RemoteRestException {
        // Restart goes through the internal request helper
        try {
            DefaultRequestHelper requestHelper = client.getInternalRequestHelper();
            requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
            requestHelper.makeRequest(pipeline.getRequest() + "/runs");
            return new RemotePipeline(pipeline.getRepository(), requestHelper.getResponseJson());
        } catch (RemoteDisallowedException e) {
            String message = "Error restarting pipeline " + pipeline.getNumber() + ". Remote error: " + e.getMessage();
            throw new ClientException(message);
        }
    }

    /**
     * Lists pipelines as CSV. When no filter is given and the user did not set limit, the list is
     * restricted to pipelines started in the last 7 days.
     */
    public String getPipelineList(List<RemoteRepository> repositoryList, String state, String branchName, String commit,
                                  String selector, DateSelection dateSelection, int limit, Pattern patternMatch)
            throws RemoteRestException, ClientException {
        String infoMessage = "";
        if (state == null && branchName == null && commit == null && selector == null &&
                patternMatch == null && dateSelection == null &&
                !client.getParseHelper().getJsapResult().userSpecified("limit")) {
            dateSelection = client.getDateSelection("-7d", null);
            infoMessage = ", started in the last 7 days,";
        }

        Pair<List<RemotePipeline>, Integer> returns = getPipelineListInternal(repositoryList, state, branchName, commit,
                selector, dateSelection, limit, patternMatch);
        List<RemotePipeline> filteredList = returns.getLeft();
        Integer totalAvailable = returns.getRight();
        StringBuilder lines = new StringBuilder();

        // The CSV header is left out when appending to an existing file, so the header appears
        // only once.
        if (!client.isExistingFileWithAppend()) {
            RemotePipeline.appendCsvHeader(lines);
            lines.append('\n');
        }
        for (RemotePipeline pipeline : returns.getLeft()) {
            pipeline.appendCsv(lines, client.getDateFormatHelper());
            lines.append('\n');
        }

        // The header reads like "5 of 120 pipelines in list"; " of N" appears only when a total is
        // known, which is not the case for multiple repositories.
        String of = totalAvailable == null ? "" : " of " + totalAvailable;
        String header = filteredList.size() + of + " pipelines" + infoMessage + " in list";
        return client.standardFinishNew(header, filteredList.size() > 0, lines);
    }

    /**
     * Splits a multi-repository request into per-repository calls. Each call gets only the
     * remaining limit; with limit 10, after the first repository yields 4, the next is asked for
     * 6. An empty repository list takes this branch and returns an empty list. The total is null
     * because per-repository totals are not combined.
     */
    protected Pair<List<RemotePipeline>, Integer> getPipelineListInternal(List<RemoteRepository> repositoryList, String state,
                                                                         String branchName, String commit, String selector,
                                                                         DateSelection dateSelection, Integer limit,
                                                                         Pattern patternMatch)
            throws RemoteRestException, ClientException {
        if (repositoryList.size() != 1) {
            List<RemotePipeline> filteredList = new ArrayList<>();
            for (RemoteRepository repository : repositoryList) {
                filteredList.addAll(getPipelineListInternal(repository, state, branchName, commit, selector, dateSelection,
                        limit - filteredList.size(), patternMatch).getLeft());
                if (filteredList.size() >= limit) {
                    break;
                }
            }
            return new ImmutablePair<>(filteredList, null);
        } else {
            return getPipelineListInternal(repositoryList.get(0), state, branchName, commit, selector, dateSelection, limit, patternMatch);
        }
    }

    /**
     * Lists one repository's pipelines, newest first by created_on, and applies all filters on the
     * client side. The commit and branch are resolved first with failing lookups, so an unknown
     * commit or branch throws before paging.
     */
    protected Pair<List<RemotePipeline>, Integer> getPipelineListInternal(RemoteRepository repository, String state, String branchName,
                                                                          String commitId, String selector,
                                                                          DateSelection dateSelection, int limit, Pattern patternMatch)
            throws ClientException, RemoteRestException {
        RemoteCommit commit = StringUtils.isBlank(commitId) ? null : client.getCommitHelper().getCommit(repository, commitId, true);
        RemoteBranch requestedBranch = StringUtils.isBlank(branchName) ? null : client.getBranchHelper().getBranch(repository, branchName, true);
        List<RemotePipeline> filteredList = new ArrayList<>();
        Map<String, String> variables = new HashMap<>();
        variables.put("sort", "-created_on");
        PagedRequestHelper helper = new PagedRequestHelper(this, RemotePipeline.getRequestBase(repository), variables, limit == 0 ? 1 : 0);
        helper.setUsePage(true);

        // The date bounds are printed only in verbose mode, before any page is read.
        if (dateSelection != null && client.getVerbose()) {
            client.getOut().println("Filter by start date: " + dateSelection.getStartCompareDate());
            client.getOut().println("Filter by end date: " + dateSelection.getEndCompareDate());
        }

        boolean filterOk;
        boolean skip = false;
        while (helper.hasNext() && !skip) {
            for (Object arrayElement : helper.getNextValueArray()) {
                if (arrayElement instanceof JSONObject) {
                    RemotePipeline pipeline = new RemotePipeline(repository, (JSONObject) arrayElement);

                    String dateTime = null;
                    if (dateSelection != null) {
                        dateTime = pipeline.getStarted(dateSelection.getDateFormatHelper());
                    }

                    // Because results are newest first, the first pipeline rejected by
                    // selectOnStartDate sets skip. That stops this page and all further paging, so
                    // later pages are never requested.
                    if (dateSelection != null && !dateSelection.selectOnStartDate(dateTime)) {
                        skip = true;
                        break;
                    }

                    // All filters must pass. The selector and pattern are matched against the
                    // pipeline's selector string, and state, commit and branch comparisons ignore
                    // case. The branch filter also requires the pipeline's reference type to be
                    // exactly "branch".
                    filterOk = (dateSelection == null || dateSelection.selectOnEndDate(dateTime)) &&
                            (selector == null || selector.equalsIgnoreCase(pipeline.getSelector().getSelector())) &&
                            (patternMatch == null || patternMatch.matcher(pipeline.getSelector().getSelector()).matches()) &&
                            (state == null || state.equalsIgnoreCase(pipeline.getState().name())) &&
                            (commit == null || commit.getKey().equalsIgnoreCase(pipeline.getCommit().getKey())) &&
                            (requestedBranch == null ||
                                    (pipeline.getReferenceType().equals("branch") &&
                                            requestedBranch.getName().equalsIgnoreCase(pipeline.getReference())));

                    if (filterOk) {
                        filteredList.add(pipeline);
                        // With limit 0, the first match makes the size 1, which already meets the
                        // limit. With no match, the outer check still ends after the first page.
                        if (filteredList.size() >= limit) {
                            break;
                        }
                    }
                }
            }
            if (filteredList.size() >= limit) {
                break;
            }
        }
        // The total comes from the paging helper and may be null.
        return new ImmutablePair<>(filteredList, helper.getTotalAvailable());
    }

    /**
     * Uses limit 0 so only the first page is read, then returns the reported total, or 0 when none
     * is reported.
     */
    public int getPipelineCount(RemoteRepository repository) throws ClientException, RemoteRestException {
        Pair<List<RemotePipeline>, Integer> pair = getPipelineListInternal(repository, null, null, null,
                null, null, 0, null);
        return pair.getRight() == null ? 0 : pair.getRight();
    }

    /**
     * Applies the same filters as getPipelineList, but without the default 7-day window, and hands
     * the matching pipelines to RunTrackingHelper.
     */
    public String runFromPipelineList(List<RemoteRepository> repositoryList, String state, String branchName, String commit, String selector, DateSelection dateSelection, int limit, Pattern patternMatch) throws ClientException, RemoteRestException {
        List<RemotePipeline> filteredList = getPipelineListInternal(repositoryList, state, branchName, commit, selector, dateSelection, limit, patternMatch).getLeft();

        return new RunTrackingHelper(client, true).run(filteredList);
    }
}
