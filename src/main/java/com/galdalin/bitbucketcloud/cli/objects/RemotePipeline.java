/*
 * Wraps one pipeline run read from JSON, together with its repository, creator, commit, state,
 * selector and an optional step list, and renders it as CSV, as labelled lines or as replacement
 * variables. The constructor pulls the commit, reference and selector from the nested target
 * object, builds the creator and state objects, reads counters and timestamps, and builds the web
 * URL from the repository's full key and the build number. Status, result and formatting methods
 * read the state object, so it must not be null. hasReachedState orders the run states to tell
 * whether a run has got at least as far as a given state. Static helpers build API request paths
 * from the repository request URL and a pipeline UUID.
 */
package com.galdalin.bitbucketcloud.cli.objects;

import com.galdalin.common.cli.entities.UuidEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Defines a Pipeline build on the remote server.
 *
 */
public class RemotePipeline extends UuidEntity
{
    /**
     * The CSV methods dereference the repository and its workspace directly, while the
     * replacement-variable and pretty-output methods skip them when null.
     */
    protected RemoteRepository repository;
    /**
     * Always built by the constructor from the creator JSON entry.
     */
    protected RemoteUser creator;
    protected RemoteCommit commit;
    /**
     * Wraps both the run status and its result; getState returns only its state enum.
     */
    protected RemotePipelineState state;

    //numeric Id of this pipeline
    protected int number;

    /**
     * Read from run_number, separate from the build number that names the pipeline.
     */
    protected int runNumber;

    //pipeline create date/time (JSON ISO format)
    protected String started;
    /**
     * Raw JSON ISO timestamp; the DateFormatHelper overloads convert it for display.
     */
    protected String completed;
    /**
     * Taken from the nested trigger.name key.
     */
    protected String trigger;
    protected String reference;
    protected String referenceType;
    /**
     * Not read from JSON; the constructor builds it from the repository key and build number.
     */
    protected String url;

    protected boolean hasVariables;
    protected boolean expired;
    protected boolean firstSuccessful;
    protected int usedSeconds;
    protected int elapsedSeconds;

    /**
     * Built only when the JSON carries a target object, like commit, reference and referenceType.
     */
    protected RemoteSelector selector;

    //list of steps in this pipeline
    protected List<RemotePipelineStep> stepList;

    /**
     * Constructor
     */
    public RemotePipeline(RemoteRepository iRepository, JSONObject pipelineObject)
    {
        // The superclass receives the whole object before any fields here are read.
        super(pipelineObject);

        repository = iRepository;

        JSONObject targetObject = JsonUtils.getJson(pipelineObject, "target");
        // Commit, reference name, reference type and selector all live under target; when it is
        // absent these four fields stay null.
        if (targetObject != null) {
            commit = new RemoteCommit(iRepository, JsonUtils.getJson(targetObject, "commit"));
            reference = JsonUtils.getString(targetObject, "ref_name");
            referenceType = JsonUtils.getString(targetObject, "ref_type");
            selector = new RemoteSelector(iRepository, JsonUtils.getJson(targetObject, "selector"));
        }

        creator = new RemoteUser(JsonUtils.getJson(pipelineObject, "creator"));
        state = new RemotePipelineState(JsonUtils.getJson(pipelineObject, "state"));

        // build_number becomes the pipeline number shown to users and used in the URL below.
        number = JsonUtils.getInteger(pipelineObject, "build_number");
        runNumber = JsonUtils.getInteger(pipelineObject, "run_number");
        started = JsonUtils.getString(pipelineObject, "created_on");
        completed = JsonUtils.getString(pipelineObject, "completed_on");
        trigger = JsonUtils.getString(pipelineObject, "trigger", "name");

        hasVariables = JsonUtils.getBoolean(pipelineObject, "has_variables");
        expired = JsonUtils.getBoolean(pipelineObject, "expired");
        firstSuccessful = JsonUtils.getBoolean(pipelineObject, "first_successful");
        usedSeconds = JsonUtils.getInteger(pipelineObject, "build_seconds_used");
        elapsedSeconds = JsonUtils.getInteger(pipelineObject, "duration_in_seconds");

        url = "https://bitbucket.org/" + iRepository.getFullKey() + "/pipelines/results/" + number;
    }

    /**
     * Updates replacement variable Map used to replace values in replacement text strings
     */
    @Override
    public void setReplacementVariables(Map<String,String> replaceMap)
    {
        // Pipeline entries are added first and the repository and workspace entries after them, so
        // one map ends up with the whole context.
        replaceMap.put("pipeline", Integer.toString(getNumber()));
        replaceMap.put("pipelineState", CliUtils.toString(getState()));
        // Reads status straight from the state object, so this line needs state to be non-null.
        replaceMap.put("pipelineStatus", CliUtils.toString(state.getStatus()));
        replaceMap.put("pipelineResult", CliUtils.toString(getResult()));
        replaceMap.put("pipelineUuid", getUuid());

        // Repository and workspace variables are optional here, unlike in the CSV methods.
        if (repository != null)
        {
            repository.setReplacementVariables(replaceMap);
            if (repository.getWorkspace() != null)
            {
                repository.getWorkspace().setReplacementVariables(replaceMap);
            }
        }
    }

    //Display and formatting methods
    //------------------------------------------------------------------------------------------------------------------

    /**
     * Appends CSV column headers to a StringBuilder
     */
    public static void appendCsvHeader(StringBuilder out)
    {
        // Column order must match appendCsv: workspace, repository and creator summaries, then the
        // pipeline columns, selector, state, flags and finally URL.
        RemoteWorkspace.appendCsvSummaryHeader(out);
        RemoteRepository.appendCsvSummaryHeader(out);
        RemoteUser.appendCsvSummaryHeader(out, "Creator");

        out.append("\"Pipeline\",\"UUID\",\"Started\",\"Completed\",\"Run Number\",\"Trigger\",\"Reference\",\"Reference Type\"");
        // Ends with a comma because the selector headers follow immediately.
        out.append(",\"Commit\",");
        RemoteSelector.appendCsvHeader(out);
        // Separator between the selector and state column groups, mirrored in appendCsv.
        out.append(",");
        RemotePipelineState.appendCsvHeader(out);
        // The leading comma closes the state group, and URL has no trailing comma, so it ends the
        // header line.
        out.append(",\"Has Variables\",\"Expired\",\"First Successful\",\"Used Seconds\",\"Elapsed Seconds\",\"URL\"");
    }
    /**
     * Appends CSV column headers to a StringBuilder
     */
    public static void appendCsvSummaryHeader(StringBuilder out)
    {
        RemoteWorkspace.appendCsvSummaryHeader(out);
        RemoteRepository.appendCsvSummaryHeader(out);
        out.append("\"Pipeline\",\"Pipeline UUID\"");
    }
    /**
     * Appends CSV column data to a StringBuilder
     */
    @Override
    public void appendCsvSummary(StringBuilder out)
    {
        // Only the workspace, repository, number and UUID columns; both values end with a comma
        // for whatever the caller appends next.
        getRepository().getWorkspace().appendCsvSummary(out);
        getRepository().appendCsvSummary(out);
        CliUtils.appendDoubleQuoteStringWithComma(out, getNumber());
        CliUtils.appendDoubleQuoteStringWithComma(out, getUuid());
    }
    /**
     * Appends CSV column data to a StringBuilder
     */
    @Override
    public void appendCsv(StringBuilder out, DateFormatHelper dateFormatHelper)
    {
        getRepository().getWorkspace().appendCsvSummary(out);
        getRepository().appendCsvSummary(out);
        // The creator is always built by the constructor, so this call has an object to work on.
        getCreator().appendCsvSummary(out);

        CliUtils.appendDoubleQuoteStringWithComma(out, getNumber());
        CliUtils.appendDoubleQuoteStringWithComma(out, getUuid());
        CliUtils.appendDoubleQuoteStringWithComma(out, getStarted(dateFormatHelper));
        CliUtils.appendDoubleQuoteStringWithComma(out, getCompleted(dateFormatHelper));
        CliUtils.appendDoubleQuoteStringWithComma(out, getRunNumber());
        CliUtils.appendDoubleQuoteStringWithComma(out, getTrigger());
        CliUtils.appendDoubleQuoteStringWithComma(out, getReference());
        CliUtils.appendDoubleQuoteStringWithComma(out, getReferenceType());
        // Writes an empty cell when the run has no commit, keeping the column count fixed.
        CliUtils.appendDoubleQuoteStringWithComma(out, getCommitId());

        // Selector columns, a comma, then state columns, matching the header's comma between the
        // two groups.
        selector.appendCsv(out);
        out.append(",");
        state.appendCsv(out);

        // The comma after the state columns stands in for the trailing comma that state.appendCsv
        // does not write.
        out.append(",");
        CliUtils.appendDoubleQuoteStringWithComma(out, hasVariables());
        CliUtils.appendDoubleQuoteStringWithComma(out, isExpired());
        CliUtils.appendDoubleQuoteStringWithComma(out, isFirstSuccessful());
        CliUtils.appendDoubleQuoteStringWithComma(out, getUsedSeconds());
        CliUtils.appendDoubleQuoteStringWithComma(out, getElapsedSeconds());

        // URL is the last cell and is written without a trailing comma.
        CliUtils.appendDoubleQuoteString(out, getUrl());
    }
    /**
     * Appends data to a StringBuilder in pretty format
     */
    @Override
    public void appendFormattedOutput(StringBuilder out, DateFormatHelper dateFormatHelper)
    {
        PrettyUtils.appendLine(out, "Pipeline", getNumber());
        PrettyUtils.appendLine(out, "UUID", getUuid());
        PrettyUtils.appendLine(out, "Started", getStarted(dateFormatHelper));
        PrettyUtils.appendLine(out, "Completed", getCompleted(dateFormatHelper));
        PrettyUtils.appendLine(out, "Run number", getRunNumber());
        PrettyUtils.appendLine(out, "Trigger", getTrigger());
        PrettyUtils.appendLine(out, "Reference", getReference());
        PrettyUtils.appendLine(out, "Reference type", getReferenceType());

        // The commit block is skipped when the JSON had no target, unlike the selector and state
        // blocks below.
        if (getCommit() != null)
        {
            getCommit().appendFormattedOutputSummary(out, dateFormatHelper, 0);
        }

        selector.appendFormattedOutput(out, 0);
        state.appendFormattedOutput(out);

        if (getRepository() != null)
        {
            getRepository().appendFormattedOutputSummary(out, 0);
        }

        if (getCreator() != null)
        {
            getCreator().appendFormattedOutputSummary(out, 0, "Creator");
        }

        PrettyUtils.appendLine(out, "Has variables", hasVariables());
        PrettyUtils.appendLine(out, "Expired", isExpired());
        PrettyUtils.appendLine(out, "First successful", isFirstSuccessful());
        PrettyUtils.appendLine(out, "Used seconds", getUsedSeconds());
        PrettyUtils.appendLine(out, "Elapsed seconds", getElapsedSeconds());
        PrettyUtils.appendLine(out, "URL", getUrl());

        // Steps print only after setStepList has filled the list; each step gets a Step heading at
        // indent 1 and its fields at indent 2.
        if (getStepList() != null)
        {
            PrettyUtils.appendLine(out, "Steps", "");
            for (RemotePipelineStep step : getStepList())
            {
                PrettyUtils.appendLine(out, "Step", "", 1);
                step.appendFormattedOutput(out, dateFormatHelper, 2);
            }
        }
    }

    //General methods
    //------------------------------------------------------------------------------------------------------------------
    /**
     * Returns true if the pipeline has reached a specified state
     */
    public boolean hasReachedState(RemotePipelineState.STATE compareState)
    {
        // Starts true, so a null current state or one equal to compareState counts as reached.
        boolean hasReached = true;

        if ((getState() != null) && (getState() != compareState))
        {
            switch (getState())
            {
                //a pending build has not reached any other state yet
                case PENDING:
                    hasReached = false;
                    break;

                // An in-progress run has passed only PENDING; for example compareState COMPLETED
                // gives false here.
                case IN_PROGRESS:
                    hasReached = (compareState == RemotePipelineState.STATE.PENDING);
                    break;

                // A paused run has passed PENDING and IN_PROGRESS, but not COMPLETED.
                case PAUSED:
                    hasReached = (compareState == RemotePipelineState.STATE.PENDING) ||
                        (compareState == RemotePipelineState.STATE.IN_PROGRESS);
                    break;

                // A completed run has reached every state, so hasReached stays true.
                case COMPLETED:
                    break;
            }
        }

        return(hasReached);
    }

    /**
     * Returns the build result
     *
     */
    public RemotePipelineState.RESULT getResult()
    {
        RemotePipelineState.RESULT result = state.getResult();
        return(result);
    }
    /**
     * Returns build result name, or blank if there is no result
     */
    public String getResultString()
    {
        // Returns an empty string rather than null when the state carries no result, so callers
        // can print it directly.
        return(state.getResult() == null ? "" : state.getResult().name());
    }
    /**
     * Returns true if the build result is successful
     *
     */
    public boolean hasSuccessfulResult()
    {
        // True only for the SUCCESSFUL result; a null result gives false.
        return((state.getResult() != null) && (state.getResult() == RemotePipelineState.RESULT.SUCCESSFUL));
    }

    //Property methods
    //------------------------------------------------------------------------------------------------------------------
    public RemoteUser getCreator() {
        return creator;
    }
    public void setCreator(RemoteUser creator) {
        this.creator = creator;
    }
    public RemoteRepository getRepository() {
        return repository;
    }
    public void setRepository(RemoteRepository iRepository) {
        repository = iRepository;
    }
    public RemoteCommit getCommit() {
        return commit;
    }
    public String getCommitId() {
        // Returns an empty string instead of null so the CSV commit cell is blank.
        return(commit == null ? "" : commit.getKey());
    }
    public void setCommit(RemoteCommit commit) {
        this.commit = commit;
    }
    public RemotePipelineState.STATE getState() {
        // Delegates to the state object and throws if setState was given null.
        return(state.getState());
    }
    public void setState(RemotePipelineState iState) {
        state = iState;
    }
    public int getNumber() {
        return number;
    }
    public void setNumber(int number) {
        this.number = number;
    }
    public String getStarted()
    {
        return started;
    }
    public String getStarted(DateFormatHelper dateFormatHelper)
    {
        // Formats the raw started timestamp through the helper; the plain getter above returns it
        // unchanged.
        return(dateFormatHelper.getJsonDateAsString(getStarted(), true));
    }
    public void setStarted(String dateString) {
        this.started = dateString;
    }
    public String getCompleted()
    {
        return completed;
    }
    public String getCompleted(DateFormatHelper dateFormatHelper)
    {
        return(dateFormatHelper.getJsonDateAsString(getCompleted(), true));
    }
    public void setCompleted(String dateString) {
        this.completed = dateString;
    }
    public int getRunNumber() {
        return runNumber;
    }
    public void setRunNumber(int iRunNumber) {
        runNumber = iRunNumber;
    }
    public String getTrigger() {
        return trigger;
    }
    public void setTrigger(String iTrigger) {
        trigger = iTrigger;
    }
    public String getReference() {
        return reference;
    }
    public void setReference(String iReference) {
        reference = iReference;
    }
    public String getReferenceType() {
        return referenceType;
    }
    public void setReferenceType(String iReferenceType) {
        referenceType = iReferenceType;
    }
    public boolean hasVariables() {
        return hasVariables;
    }
    public void setHasVariables(boolean iHasVariables) {
        hasVariables = iHasVariables;
    }
    public boolean isExpired() {
        return expired;
    }
    public void setExpired(boolean iExpired) {
        expired = iExpired;
    }
    public boolean isFirstSuccessful() {
        return firstSuccessful;
    }
    public void setFirstSuccessful(boolean iFirstSuccessful) {
        firstSuccessful = iFirstSuccessful;
    }
    public int getUsedSeconds() {
        return usedSeconds;
    }
    public void setUsedSeconds(int iUsedSeconds) {
        usedSeconds = iUsedSeconds;
    }
    public int getElapsedSeconds() {
        return elapsedSeconds;
    }
    public void setElapsedSeconds(int iElapsedSeconds) {
        elapsedSeconds = iElapsedSeconds;
    }
    public RemoteSelector getSelector() {
        return selector;
    }
    public void setSelector(RemoteSelector iSelector) {
        selector = iSelector;
    }
    @Override
    public String getUrl() {
        return url;
    }
    public void setUrl(String iUrl) {
        url = iUrl;
    }
    public List<RemotePipelineStep> getStepList()
    {
        return stepList;
    }
    public void setStepList(List<RemotePipelineStep> iStepList)
    {
        stepList = iStepList;
    }

    /**
     *  Returns base URL for Pipelines for the specified repository
     */
    public static String getRequestBase(RemoteRepository repoToAddTo)
    {
        // For a repository request URL R this returns R/pipelines/, to which a pipeline UUID can
        // be appended.
        String urlBase
                = repoToAddTo.getRequest() +
                "/pipelines/";

        return(urlBase);
    }

    /**
     *  Returns URL for the specified repository and pipeline
     */
    public static String getRequest(RemoteRepository repoToAddTo, String uuid)
    {
        // The UUID goes through CliUtils.encode before being appended to the base path.
        return(getRequestBase(repoToAddTo) + CliUtils.encode(uuid));
    }

    /**
     * Returns pipeline's request URL
     */
    public String getRequest()
    {
        // Uses this run's own repository and UUID, so the repository must be set.
        return(getRequest(getRepository(), getUuid()));
    }
}
