/*
 * Finds, lists, starts and waits on the steps of one pipeline through the client's request
 * helpers. Text that has UUID form is looked up by uuid; other text is matched by name against
 * every step of the pipeline. Listing walks pages until the limit is reached. Getting and starting
 * can poll through waitForStep, which refetches the step by uuid every
 * PipelineHelper.WAIT_POLL_INTERVAL seconds until the state is reached or the timeout passes.
 * Results set the client's replacement variables and finish through client.standardFinishNew or
 * RunTrackingHelper.
 */
package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;
import com.galdalin.bitbucketcloud.cli.UuidUtilities;
import com.galdalin.bitbucketcloud.cli.objects.RemotePipeline;
import com.galdalin.bitbucketcloud.cli.objects.RemotePipelineState;
import com.galdalin.bitbucketcloud.cli.objects.RemotePipelineStep;
import com.galdalin.bitbucketcloud.cli.requesthelpers.PagedRequestHelper;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.NotDefinedException;
import com.galdalin.common.cli.Exceptions.RemoteResourceNotFoundException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.Exceptions.TimeoutClientException;
import com.galdalin.common.cli.entities.UuidNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

/**
 * Steps of a pipeline: get (optionally waiting for a state), list, and start or redeploy a step.
 */
public class PipelineStepHelper extends Helper {

    public PipelineStepHelper(BitbucketCloudClient client) {

        super(client);
    }

    /**
     * A step by uuid (with or without braces), else by name.
     */
    public RemotePipelineStep getPipelineStep(RemotePipeline pipeline, String step, boolean throwIfMissing)
            throws ClientException, RemoteRestException {

        // Both bare and braced forms count as a uuid. addBrackets turns "276f955c-…-92d01dca0625"
        // into "{276f955c-…-92d01dca0625}" and leaves a braced value unchanged, so the request
        // always uses the braced form.
        if (UuidUtilities.isValid(step) || UuidUtilities.isValidWithBrackets(step)) {
            return getPipelineStepByUuid(pipeline, UuidUtilities.addBrackets(step), throwIfMissing);
        }
        // Name lookup loads every step, with the limit at Integer.MAX_VALUE and no pattern, and
        // findUuidNameEntity picks the match from that list.
        RemotePipelineStep found = UuidNameEntity.findUuidNameEntity(step, getPipelineStepListInternal(pipeline, Integer.MAX_VALUE, null));
        // When throwIfMissing is false, a name with no match returns null instead.
        if (found == null && throwIfMissing) {
            throw new NotDefinedException(getNotFoundMessage(step));
        }
        return found;
    }

    /**
     * A step by its uuid; a missing step is an error or null.
     */
    public RemotePipelineStep getPipelineStepByUuid(RemotePipeline pipeline, String uuid, boolean throwIfMissing)
            throws ClientException, RemoteRestException {

        try {
            DefaultRequestHelper requestHelper = client.getRequestHelper();
            // The braced uuid is URL-encoded, braces included, and appended to the pipeline's step
            // base path.
            requestHelper.makeRequest(RemotePipelineStep.getRequestBase(pipeline) + CliUtils.encode(uuid));
            return new RemotePipelineStep(pipeline, requestHelper.getResponseJsonLegacy());
        } catch (RemoteResourceNotFoundException e) {
            if (throwIfMissing) {
                throw new NotDefinedException(getNotFoundMessage(uuid));
            }
            return null;
        }
    }

    /**
     * Steps of the pipeline, at most limit, whose name wholly matches the pattern.
     */
    public List<RemotePipelineStep> getPipelineStepListInternal(RemotePipeline pipeline, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {

        List<RemotePipelineStep> stepList = new ArrayList<>();
        PagedRequestHelper requestHelper = new PagedRequestHelper(this, RemotePipelineStep.getRequestBase(pipeline), null);
        // Paging for steps has setUsePage(true), which the project listing in ProjectHelper does
        // not set.
        requestHelper.setUsePage(true);
        // The limit is checked before each page and after each step. With a limit of 5 and a first
        // page of 10 matching steps, the inner loop breaks after the fifth step and no further
        // page is fetched.
        while (requestHelper.hasNext() && stepList.size() < limit) {
            for (Object entry : requestHelper.getNextValueArray()) {
                RemotePipelineStep step = new RemotePipelineStep(pipeline, (JSONObject) entry);
                // matches() needs the whole name. The pattern "build" does not match "build and
                // test", but "build.*" does.
                if (pattern == null || pattern.matcher(step.getName()).matches()) {
                    stepList.add(step);
                }
                if (stepList.size() >= limit) {
                    break;
                }
            }
        }
        return stepList;
    }

    /**
     * Formatted data of a step, after waiting for the state when asked.
     */
    public String getPipelineStep(RemotePipelineStep step, boolean wait, int timeout, RemotePipelineState.STATE state)
            throws ClientException, RemoteRestException {

        if (wait) {
            // After waiting, the freshly fetched step replaces the given one, so the output shows
            // the state reached.
            step = waitForStep(step, timeout, state);
        }
        step.setReplacementVariables(client.getReplaceMap());
        StringBuilder output = new StringBuilder();
        step.appendFormattedOutput(output, client.getDateFormatHelper());
        return client.standardFinishNew("Data for pipeline step " + step.getName(), output);
    }

    /**
     * Starts a pending step, or redeploys a deployment step when asked; then waits when asked.
     */
    public String startPipelineStep(RemotePipelineStep step, boolean wait, int timeout, RemotePipelineState.STATE state, boolean redeploy,
            boolean doContinue) throws ClientException, RemoteRestException {

        // A runnable step is always started, even when redeploy is asked. Redeploy is chosen only
        // when asked and the step is redeployable; otherwise the operation is null.
        String operation = step.isRunnable() ? "start_step" : redeploy && step.isRedeployable() ? "redeploy" : null;
        if (operation == null) {
            String message = "Pipeline step " + step.getName() + " cannot be " + (redeploy ? "redeployed" : "started")
                    + ". Current state is " + step.getState() + ".";
            // With doContinue the refusal is returned as text ending in " Ignore." instead of
            // thrown.
            if (!doContinue) {
                throw new ClientException(message);
            }
            return message + " Ignore.";
        }
        // This POST uses the client's internal request helper, while the reads in this class use
        // getRequestHelper.
        DefaultRequestHelper requestHelper = client.getInternalRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
        // The path ends in "/<encoded uuid>/start_step" or "/<encoded uuid>/redeploy".
        requestHelper.makeRequest(RemotePipelineStep.getRequestBase(step.getPipeline()) + CliUtils.encode(step.getUuid()) + "/" + operation);
        String message = "Pipeline step " + step.getName() + " " + ("redeploy".equals(operation) ? "redeployed" : "started") + ".";
        if (wait) {
            // The start message is printed here because the returned message is replaced by the
            // wait result below.
            client.getOut().println(message);
            // The step is refetched first, so waiting starts from its state after the POST. A
            // missing step raises NotDefinedException.
            step = waitForStep(getPipelineStepByUuid(step.getPipeline(), step.getUuid(), true), timeout, state);
            message = "Wait for pipeline step " + step.getName() + " ended. Current state is " + step.getState() + ".";
            // Only a COMPLETED step without a successful result fails, and only without
            // doContinue. A wait that stopped on timeout under the continue flag returns the
            // message.
            if (step.getState() == RemotePipelineState.STATE.COMPLETED && !step.hasSuccessfulResult() && !doContinue) {
                throw new ClientException(message + " Step result is " + step.getResultString() + ".");
            }
        }
        // When waiting took place, the variables come from the last step fetched.
        step.setReplacementVariables(client.getReplaceMap());
        return message;
    }

    /**
     * Polls the step until it reaches the state or the timeout (seconds, 0 for none) passes.
     */
    protected RemotePipelineStep waitForStep(RemotePipelineStep step, int timeout, RemotePipelineState.STATE state)
            throws ClientException, RemoteRestException {

        long start = System.currentTimeMillis();
        while (!step.hasReachedState(state)) {
            // The timeout is in seconds; zero or less means no limit. For example, a timeout of 60
            // stops once more than 60000 ms have passed. The check runs before each sleep, so the
            // real wait can run over by up to one poll interval plus request time.
            if (timeout > 0 && System.currentTimeMillis() - start > timeout * 1000L) {
                String message = "Timeout waiting for pipeline step " + step.getName() + " state to reach " + state + ".";
                // The client's continue flag decides here, not the doContinue argument of
                // startPipelineStep. With the flag set, the last fetched step is returned.
                if (!client.getFlag("continue")) {
                    throw new TimeoutClientException(message);
                }
                client.getOut().println(message + " Stop waiting.");
                break;
            }
            client.getOut().println("Waiting for pipeline step " + step.getName() + " state to reach " + state + ". Current state is "
                    + step.getState() + ".");
            CliUtils.sleep(PipelineHelper.WAIT_POLL_INTERVAL * 1000L);
            // The refetch uses throwIfMissing true, so a step that disappears during the wait
            // raises NotDefinedException.
            step = getPipelineStepByUuid(step.getPipeline(), step.getUuid(), true);
        }
        return step;
    }

    /**
     * CSV list of the steps of a pipeline.
     */
    public String getPipelineStepList(RemotePipeline pipeline, int limit, Pattern pattern) throws ClientException, RemoteRestException {

        List<RemotePipelineStep> stepList = getPipelineStepListInternal(pipeline, limit, pattern);
        StringBuilder output = new StringBuilder();
        // The header is skipped when appending to an existing file, so it appears only once in
        // that file.
        if (!client.isExistingFileWithAppend()) {
            RemotePipelineStep.appendCsvHeader(output);
            output.append('\n');
        }
        for (RemotePipelineStep step : stepList) {
            step.appendCsv(output, client.getDateFormatHelper());
            output.append('\n');
        }
        // The boolean tells standardFinishNew whether any step was listed.
        return client.standardFinishNew(stepList.size() + " pipeline steps in list", stepList.size() > 0, output);
    }

    /**
     * Runs the action for each step of the pipeline.
     */
    public String runFromPipelineStepList(RemotePipeline pipeline, int limit, Pattern pattern) throws ClientException, RemoteRestException {

        // RunTrackingHelper runs over the same filtered, limited list that the CSV listing uses.
        return new RunTrackingHelper(client, true).run(getPipelineStepListInternal(pipeline, limit, pattern));
    }

    protected String getNotFoundMessage(String step) {

        // The step text is quoted by CliUtils.quoteString, for both uuid and name lookups.
        return "Pipeline step " + CliUtils.quoteString(step) + " not found.";
    }
}
