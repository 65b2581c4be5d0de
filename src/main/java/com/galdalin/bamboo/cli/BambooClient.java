/*
 * Runs command-line actions against a Bamboo server. handleRequest turns an action name into calls
 * on one of many helper objects, and each helper is created on first use with this client as its
 * back reference. The client also serves those helpers: it caches server info (optionally taken
 * from a parent client), reads parameters, builds field maps, and parses and checks dash-separated
 * plan, job and build result keys. renderRequest loads replacement variables from the project,
 * deployment, plan, job or build result named in the parameters. It then prefixes the URL with
 * that object's browse path before sending the request.
 */
package com.galdalin.bamboo.cli;

import com.galdalin.bamboo.cli.helpers.AgentHelper;
import com.galdalin.bamboo.cli.helpers.ArtifactHelper;
import com.galdalin.bamboo.cli.helpers.BranchHelper;
import com.galdalin.bamboo.cli.helpers.BranchingOptionsHelper;
import com.galdalin.bamboo.cli.helpers.BuildHelper;
import com.galdalin.bamboo.cli.helpers.CapabilityHelper;
import com.galdalin.bamboo.cli.helpers.CommentHelper;
import com.galdalin.bamboo.cli.helpers.CredentialsHelper;
import com.galdalin.bamboo.cli.helpers.DependencyHelper;
import com.galdalin.bamboo.cli.helpers.DeploymentHelper;
import com.galdalin.bamboo.cli.helpers.EnvironmentHelper;
import com.galdalin.bamboo.cli.helpers.EnvironmentNotificationHelper;
import com.galdalin.bamboo.cli.helpers.EnvironmentVariableHelper;
import com.galdalin.bamboo.cli.helpers.ExportHelper;
import com.galdalin.bamboo.cli.helpers.LabelHelper;
import com.galdalin.bamboo.cli.helpers.NotificationHelper;
import com.galdalin.bamboo.cli.helpers.PlanHelper;
import com.galdalin.bamboo.cli.helpers.ProjectHelper;
import com.galdalin.bamboo.cli.helpers.RepositoryHelper;
import com.galdalin.bamboo.cli.helpers.RequirementHelper;
import com.galdalin.bamboo.cli.helpers.SystemHelper;
import com.galdalin.bamboo.cli.helpers.TaskHelper;
import com.galdalin.bamboo.cli.helpers.TriggerHelper;
import com.galdalin.bamboo.cli.helpers.UserHelper;
import com.galdalin.bamboo.cli.helpers.VariableHelper;
import com.galdalin.bamboo.cli.objects.RemoteBuild;
import com.galdalin.bamboo.cli.objects.RemoteJob;
import com.galdalin.bamboo.cli.objects.RemotePlan;
import com.galdalin.bamboo.cli.objects.RemoteProject;
import com.galdalin.bamboo.cli.objects.RemoteVariable;
import com.galdalin.bamboo.cli.requesthelpers.PseudoRequestHelper;
import com.galdalin.bamboo.cli.requesthelpers.RequestHelper;
import com.galdalin.bitbucket.cli.BitbucketClient;
import com.galdalin.cli.cli.CliClient;
import com.galdalin.common.cli.ActionManager;
import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.ClientSpecificException;
import com.galdalin.common.cli.Exceptions.LicenseValidationException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.DefaultRemoteClient;
import com.galdalin.remote.cli.objects.ServerInfo;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.simple.JSONObject;

/**
 * Bamboo command line client.
 */
public class BambooClient extends DefaultRemoteClient {

    /**
     * Helper fields start as null and are filled by the matching getter on its first call; that
     * getter passes this client to the helper's constructor. Reading one of these fields directly,
     * rather than through its getter, can therefore yield null.
     */
    protected SystemHelper systemHelper;
    protected UserHelper userHelper;
    protected ProjectHelper projectHelper;

    protected VariableHelper variableHelper;
    protected EnvironmentVariableHelper environmentVariableHelper;

    protected ArtifactHelper artifactHelper;
    protected TriggerHelper triggerHelper;

    protected RepositoryHelper repositoryHelper;
    protected TaskHelper taskHelper;
    protected PlanHelper planHelper;
    protected BranchHelper branchHelper;
    protected BranchingOptionsHelper branchingOptionsHelper;
    protected AgentHelper agentHelper;
    protected BuildHelper buildHelper;

    protected NotificationHelper notificationHelper;
    protected EnvironmentNotificationHelper environmentNotificationHelper;
    protected DependencyHelper dependencyHelper;
    protected DeploymentHelper deploymentHelper;

    protected EnvironmentHelper environmentHelper;
    protected ExportHelper exportHelper;

    protected LabelHelper labelHelper;
    protected CredentialsHelper credentialsHelper;
    protected CapabilityHelper capabilityHelper;
    protected RequirementHelper requirementHelper;
    protected CommentHelper commentHelper;

    /**
     * Set by getBitbucketClient after the first lookup that returns a Bitbucket client, and reused
     * on later calls.
     */
    protected BitbucketClient bitbucketClient;

    // Configuration type: build plan or deployment
    public static enum CONFIG_TYPE {
        PLAN, DEPLOY;
    }

    //====================
    // Basic Methods
    //====================

    public BambooClient(Base base) {
        // Only the superclass is set up here; no helper or server info is fetched until something
        // asks for it.
        super(base);
    }

    //====================
    // Helper Methods
    //====================

    @Override
    public RequestHelper getRequestHelper() {
        // A new RequestHelper is built on every call, unlike the cached helpers below. A caller
        // that needs the response after a request, as getInfo does, must keep this instance and
        // read the response from it.
        return new RequestHelper(this);
    }

    public PseudoRequestHelper getPseudoRequestHelper() throws ClientException {
        // The personal-access-token check runs first, so a rejected action throws before any
        // PseudoRequestHelper is built.
        validateActionForPersonalAccessToken();
        return new PseudoRequestHelper(this);
    }

    public SystemHelper getSystemHelper() {
        // Lazy creation: the first call builds the helper, and every later call on this client
        // returns that same instance. The getters below follow the same pattern.
        if (systemHelper == null) {
            systemHelper = new SystemHelper(this);
        }
        return systemHelper;
    }

    public UserHelper getUserHelper() {
        if (userHelper == null) {
            userHelper = new UserHelper(this);
        }
        return userHelper;
    }

    public ProjectHelper getProjectHelper() {
        if (projectHelper == null) {
            projectHelper = new ProjectHelper(this);
        }
        return projectHelper;
    }

    public VariableHelper getVariableHelper() {
        if (variableHelper == null) {
            variableHelper = new VariableHelper(this);
        }
        return variableHelper;
    }

    public EnvironmentVariableHelper getEnvironmentVariableHelper() {
        if (environmentVariableHelper == null) {
            environmentVariableHelper = new EnvironmentVariableHelper(this);
        }
        return environmentVariableHelper;
    }

    public ArtifactHelper getArtifactHelper() {
        if (artifactHelper == null) {
            artifactHelper = new ArtifactHelper(this);
        }
        return artifactHelper;
    }

    public TriggerHelper getTriggerHelper() {
        if (triggerHelper == null) {
            triggerHelper = new TriggerHelper(this);
        }
        return triggerHelper;
    }

    public RepositoryHelper getRepositoryHelper() {
        if (repositoryHelper == null) {
            repositoryHelper = new RepositoryHelper(this);
        }
        return repositoryHelper;
    }

    public TaskHelper getTaskHelper() {
        if (taskHelper == null) {
            taskHelper = new TaskHelper(this);
        }
        return taskHelper;
    }

    public PlanHelper getPlanHelper() {
        if (planHelper == null) {
            planHelper = new PlanHelper(this);
        }
        return planHelper;
    }

    public BranchHelper getBranchHelper() {
        if (branchHelper == null) {
            branchHelper = new BranchHelper(this);
        }
        return branchHelper;
    }

    public BranchingOptionsHelper getBranchingOptionsHelper() {
        if (branchingOptionsHelper == null) {
            branchingOptionsHelper = new BranchingOptionsHelper(this);
        }
        return branchingOptionsHelper;

    }

    public AgentHelper getAgentHelper() {
        if (agentHelper == null) {
            agentHelper = new AgentHelper(this);
        }
        return agentHelper;
    }

    public BuildHelper getBuildHelper() {
        if (buildHelper == null) {
            buildHelper = new BuildHelper(this);
        }
        return buildHelper;
    }

    public NotificationHelper getNotificationHelper() {
        if (notificationHelper == null) {
            notificationHelper = new NotificationHelper(this);
        }
        return notificationHelper;
    }

    public EnvironmentNotificationHelper getEnvironmentNotificationHelper() {
        if (environmentNotificationHelper == null) {
            environmentNotificationHelper = new EnvironmentNotificationHelper(this);
        }
        return environmentNotificationHelper;
    }

    public DependencyHelper getDependencyHelper() {
        if (dependencyHelper == null) {
            dependencyHelper = new DependencyHelper(this);
        }
        return dependencyHelper;
    }

    public DeploymentHelper getDeploymentHelper() {
        if (deploymentHelper == null) {
            deploymentHelper = new DeploymentHelper(this);
        }
        return deploymentHelper;
    }

    public EnvironmentHelper getEnvironmentHelper() {
        if (environmentHelper == null) {
            environmentHelper = new EnvironmentHelper(this);
        }
        return environmentHelper;
    }

    public ExportHelper getExportHelper() {
        if (exportHelper == null) {
            exportHelper = new ExportHelper(this);
        }
        return exportHelper;
    }

    public LabelHelper getLabelHelper() {
        if (labelHelper == null) {
            labelHelper = new LabelHelper(this);
        }
        return labelHelper;
    }

    public CredentialsHelper getCredentialsHelper() {
        if (credentialsHelper == null) {
            credentialsHelper = new CredentialsHelper(this);
        }
        return credentialsHelper;
    }

    public CapabilityHelper getCapabilityHelper() {
        if (capabilityHelper == null) {
            capabilityHelper = new CapabilityHelper(this);
        }
        return capabilityHelper;
    }

    public RequirementHelper getRequirementHelper() {
        if (requirementHelper == null) {
            requirementHelper = new RequirementHelper(this);
        }
        return requirementHelper;
    }

    public CommentHelper getCommentHelper() {
        if (commentHelper == null) {
            commentHelper = new CommentHelper(this);
        }
        return commentHelper;
    }

    //====================
    // Remote Methods
    //====================

    public String getServerInfo(boolean extra) throws LicenseValidationException, RemoteRestException, ClientException {
        // Get server info
        getRemoteServerInfo(extra);

        String result;
        // extra is true when handleRequest sees an outputFormat above 1; then the full formatted
        // info is returned instead of the one-line summary.
        if (extra) {
            // Runs when the cached info has no state. getServerInfoAlternate calls getInfo, which
            // keeps the existing serverInfo object because it is not null and only overwrites its
            // state from /info. The returned object is serverInfo itself, so this line copies the
            // fresh state onto it.
            if (StringUtils.isBlank(serverInfo.getState())) {
                // Get the build state
                serverInfo.setState(getServerInfoAlternate().getState());
            }
        
            // Add user info to the server info
            setUserInfo(serverInfo);

            // Format and return result
            result = getServerInfoWithFormat(false);
        } else {
            // Display simple message
            StringBuilder msg = new StringBuilder();
            // Builds e.g. "Bamboo version: V, build: B, date: D", then appends ", url: U" only
            // when a base URL is known.
            msg.append("Bamboo version: ").append(serverInfo.getVersion());
            msg.append(", build: ").append(serverInfo.getBuild());
            msg.append(", date: ").append(serverInfo.getBuildDate(getDateFormatHelper()));
            if (serverInfo.getBaseUrl() != null) {
                msg.append(", url: ").append(serverInfo.getBaseUrl());
            }
            result = standardFinishNew(getServerInfoCompletionMessage(), msg);
        }
        
        // Set version and hosting in the replacementMap
        getReplaceMap().put("version", serverInfo.getVersion());
        // Both keys are written after either branch, so later replacement of version or hosting
        // works for simple and extended output alike.
        getReplaceMap().put("hosting", serverInfo.getHosting());
        return result;
    }

    @Override
    public void setUserInfo(ServerInfo serverInfo) {
        // Only delegates, so behaviour matches the inherited method.
        super.setUserInfo(serverInfo);
    }

    @Override
    public String getAppKey() {
        return "org.swift.bamboo.cli";
    }

    @Override
    public String getUser() {
        // Only tried for personal access tokens, which carry no user id of their own. user is set
        // to an empty string before the lookup, so if the lookup throws, user stays empty rather
        // than null and the check above is false on later calls. A failed lookup is therefore
        // tried only once per client.
        if (user == null && isPersonalAccessToken()) {
            try {
                user = "";
                user = getUserHelper().getCurrentUser().getId();
            } catch (ClientException clientException) {
            } catch (RemoteRestException remoteRestException) {
            }
        }
        return super.getUser();
    }

    //====================
    // serverInfo Methods
    //====================

    @Override
    public ServerInfo getRemoteServerInfo(boolean extra) throws ClientException, RemoteRestException {
        // Info is fetched only while serverInfo is null, so the extra flag matters only on the
        // first call; later calls return the cached object whatever extra is.
        if (serverInfo == null) {
            // A child client that shares its parent's configuration reuses whatever object the
            // parent returns, so both clients then hold the same ServerInfo.
            if (shareParentConfig && parentClient != null && parentClient instanceof BambooClient) {
                serverInfo = ((BambooClient)parentClient).getRemoteServerInfo(extra);
            } else {
                // Uses the app-side endpoint when okToTryGaldalinClient allows it. Otherwise it
                // uses the plain /info lookup, which also assigns serverInfo itself.
                serverInfo =  okToTryGaldalinClient() ? getGaldalinRequestHelper().getServerInfoInternal(extra) : getServerInfoAlternate();
            }
        }

        // The cached value may have been filled by getInfo as a side effect instead of by the
        // assignment above, as the existing comment on that branch notes.
        return serverInfo;
    }

    @Override
    public ServerInfo getServerInfoAlternate() throws ClientException, RemoteRestException {
        // Get server info through old-style method
        serverInfo = getInfo();

        // Complete and return
        getServerInfoAlternateFinish();
        return serverInfo;
    }

    public ServerInfo getInfo() throws ClientException, RemoteRestException {
        // Basic fields are filled only when there was no info object yet. An existing object keeps
        // its version, build and date, and only its state is refreshed below.
        boolean addInfo = serverInfo == null;
        if (addInfo) {
            serverInfo = new ServerInfo();
        }
        
        // Make request
        String request = "/info";
        // This helper instance is kept so that the response JSON read below comes from the request
        // it made.
        DefaultRequestHelper helper = getRequestHelper();
        // Start time for the request. For example, a start at 1000 ms and a finish at 1250 ms
        // records a response time of 250.
        long responseTime = System.currentTimeMillis();
        helper.makeStandardRequest(request);

        // Set info
        JSONObject json = helper.getResponseJson();
        // Product, version, build number, build date and response time come from this /info call
        // only for a newly created object; the license message is set to the fixed text "Not
        // available".
        if (addInfo) {
            serverInfo.setResponseTime(System.currentTimeMillis() - responseTime);
            serverInfo.setProduct("Bamboo");
            serverInfo.setVersion(JsonUtils.getString(json, "version"));
            serverInfo.setBuild(JsonUtils.getString(json, "buildNumber"));
            serverInfo.setBuildDate(JsonUtils.getString(json, "buildDate"));
            serverInfo.setLicenseMessage("Not available");
        }
        
        // Set state
        serverInfo.setState(JsonUtils.getString(json, "state"));
        return serverInfo;
    }

    @Override
    public String handleRequest(String actionString) throws ClientException, RemoteRestException {
        // The superclass handles the actions common to all clients first; a non-null result means
        // it already handled this action.
        String result = super.handleRequest(actionString);
        if (result != null) {
            return result;
        }

        // Conversion happens only for actions the superclass left unhandled.
        Action action = Action.toAction(actionString);

        // Both checks run for every action that gets here, including the four actions that skip
        // the license check below.
        verifyRequiredServer();
        verifyRequiredTokenOrPassword();

        // Ensure a valid license is present
        if (isConnectorRequired() && okToTryGaldalinClient()) {
            // Validating, showing server info, installing an app and getting an app go ahead
            // without a license check; every other action calls validateLicense first when a
            // connector is required and okToTryGaldalinClient allows it.
            switch (action) {
                case VALIDATELICENSE:
                case GETSERVERINFO:
                case INSTALLAPP:
                case GETAPP:
                    break;
                default:
                    validateLicense();
            }
        }

        // Process action
        switch (action) {
            //====================
            // Server commands
            //====================
        
            case VALIDATELICENSE:
                return validateLicense();

            case GETSERVERINFO:
                // For example, outputFormat 2 gives the extended server info, while 1 gives the
                // one-line summary.
                return getServerInfo(getInt("outputFormat") > 1);

            case INSTALLAPP:
                verifyRequired("url", "file", "app");
                // App install and lookup go through the UPM client's app helper rather than one of
                // this client's own helpers.
                return getUpmClient().getAppHelper().installApp(getString("url"), getFileParameter(), getAppParameter(), getString("version"), true);

            case GETAPP:
                return getUpmClient().getAppHelper().getApp(getRequiredAppParameter());


            //====================
            // Run from commands
            //====================
        
            case RUNFROMPROJECTLIST:
                    // Each list-driven action calls runFromSetUp before its helper runs. Agent
                    // assignments are the exception and go straight to the helper.
                    runFromSetUp();
                    return getProjectHelper().runFromProjectList(getInt("limit"), getRegexPattern());
        
            case RUNFROMPLANLIST:
                    runFromSetUp();
                    // Project and plan keys are upper-cased before they reach the helpers here and
                    // in most actions below, so keys typed in lower case still match.
                    return getPlanHelper().runFromPlanList(getRequiredString("project").toUpperCase(), isFavorite(), getFlag("excludeEnabled"), getFlag("excludeDisabled"), getString("labels"), getInteger("limit"), getRegexPatternSafe());
        
            case RUNFROMBUILDLIST:
                    runFromSetUp();
                    return getBuildHelper().runFromBuildList(getRequiredString("plan", "build").toUpperCase(), getString("labels"), getString("issues"), getInteger("limit"));

            case RUNFROMSTAGELIST:
                    runFromSetUp();
                    return getPlanHelper().runFromStageList(getRequiredString("plan").toUpperCase(), getRegexPatternSafe());

            case RUNFROMJOBLIST:
                    runFromSetUp();
                    return getPlanHelper().runFromJobList(getRequiredString("plan").toUpperCase(), getString("stage"), getRegexPatternSafe());

            case RUNFROMREPOSITORYLIST:
                    runFromSetUp();
                    return getRepositoryHelper().runFromRepositoryList(getString("plan").toUpperCase(), getInteger("limit"), getRegexPattern());

            case RUNFROMREQUIREMENTLIST:
                    runFromSetUp();
                    return getRequirementHelper().runFromRequirementList(getRequiredString("plan").toUpperCase(), getRequiredString("job").toUpperCase(), getInteger("limit"), getRegexPattern());

            case RUNFROMAGENTLIST:
                    runFromSetUp();
                    return getAgentHelper().runFromAgentList(getFlag("excludeEnabled"), getFlag("excludeDisabled"), getInteger("limit"), getRegexPatternSafe());

            case RUNFROMAGENTASSIGNMENTLIST:
                    // Unlike the other run-from list actions, runFromSetUp is not called before
                    // this one.
                    return getAgentHelper().runFromAgentAssignmentList(getString("agent"), getStringOrNull("type"), getInteger("limit"), getRegexPatternSafe());

            case RUNFROMDEPLOYMENTPROJECTLIST:
                    runFromSetUp();
                    return getDeploymentHelper().runFromDeploymentProjectList(getInt("limit"), getRegexPattern());

            case RUNFROMENVIRONMENTLIST:
                    runFromSetUp();
                    return getEnvironmentHelper().runFromEnvironmentList(getRequiredString("deploymentProject"), getInt("limit"), getRegexPattern());

            case RUNFROMTRIGGERLIST:
                    runFromSetUp();
                    // Plan triggers and environment triggers share one helper method: a plan key
                    // with null deployment project and environment means plan triggers, and the
                    // reverse means environment triggers, as in the next case.
                    return getTriggerHelper().runFromTriggerList(getRequiredString("plan"), null, null, getInt("limit"), getRegexPattern());

            case RUNFROMENVIRONMENTTRIGGERLIST:
                    runFromSetUp();
                    return getTriggerHelper().runFromTriggerList(null, getRequiredString("deploymentProject"), getRequiredString("environment"), getInt("limit"), getRegexPattern());

            case RUNFROMENVIRONMENTREQUIREMENTLIST:
                    runFromSetUp();
                    return getRequirementHelper().runFromEnvironmentRequirementList(getRequiredString("deploymentProject"), getRequiredString("environment"), getInt("limit"), getRegexPattern());

            case RUNFROMTASKLIST:
                    runFromSetUp();
                    return getTaskHelper().runFromTaskList(getRequiredString("plan").toUpperCase(), getRequiredString("job").toUpperCase(), getInt("limit"), getRegexPattern());

            case RUNFROMUSERLIST:
                    runFromSetUp();
                    return getUserHelper().runFromUserList(getString("group"), getInt("limit"), getRegexPattern());

            case RUNFROMCAPABILITYLIST:
                    runFromSetUp();
                    return getCapabilityHelper().runFromCapabilityList(getString("agent"), getInt("limit"), getRegexPattern());

            case GETPROJECTLIST:
                return getProjectHelper().getProjectList(getInt("limit"), getRegexPattern());

            case GETPLANLIST:
                return getPlanHelper().getPlanList(getRequiredString("project").toUpperCase(), isFavorite(), getFlag("excludeEnabled"), getFlag("excludeDisabled"), getString("labels"), getInteger("outputFormat"), getDateFormatHelper(), getInteger("limit"), getRegexPatternSafe());

            case GETBRANCHLIST:
                return getBranchHelper().getBranchList(getRequiredString("plan").toUpperCase(), getInteger("limit"), getRegexPatternSafe());

            case GETARTIFACTDEFINITIONLIST:
                // job is optional here; an absent job still gives a string, which is upper-cased
                // and passed along.
                return getArtifactHelper().getArtifactDefinitionList(getRequiredString("plan").toUpperCase(), getString("job").toUpperCase(), getInteger("limit"), getRegexPattern());

            case GETARTIFACTDEPENDENCYLIST:
                return getArtifactHelper().getArtifactDependencyList(getRequiredString("plan").toUpperCase(), getString("job").toUpperCase(), getInteger("limit"), getRegexPattern());

            case GETSTAGELIST:
                return getPlanHelper().getStageList(getRequiredString("plan").toUpperCase(), getRegexPatternSafe());

            case GETJOBLIST:
                return getPlanHelper().getJobList(getRequiredString("plan").toUpperCase(), getString("stage"), getInteger("limit"), getRegexPatternSafe());

            case GETTASKLIST:
                return getTaskHelper().getTaskList(getRequiredString("plan").toUpperCase(), getRequiredString("job").toUpperCase(), getInt("limit"), getRegexPattern());

            case GETTASKTYPELIST:
                return getTaskHelper().getTaskTypeList(getInt("limit"), getRegexPattern());

            case GETREPOSITORYLIST:
                return getRepositoryHelper().getRepositoryList(getString("plan").toUpperCase(), getInt("limit"), getRegexPattern());

            case GETVARIABLELIST:
                // Variables can be listed for a plan or a project; reference is passed as null
                // when absent, so the helper can tell that apart from an empty value.
                return getVariableHelper().getVariableList(getString("plan").toUpperCase(), getString("project").toUpperCase(), getStringOrNull("reference"), getInteger("limit"), getRegexPattern());

            case GETBUILDLIST:
                // getFlag tests whether limit was given at all. Without it at most 25 builds are
                // asked for; with limit 100, the helper gets 100.
                int limit = getFlag("limit") ? getInteger("limit") : 25;
                return getBuildHelper().getBuildList(getRequiredString("plan", "build").toUpperCase(), getString("labels"), getString("issues"), limit, getInt("outputFormat"), getDateFormatHelper());

            case GETBUILDREPORTLIST:
                verifyRequired("list", "project");
                // The list parameter is split with csvStandardSplit into separate entries before
                // it reaches the report helper.
                return getBuildHelper().getBuildReportList(csvStandardSplit(getString("list")), getString("project").toUpperCase(), isFavorite(), getFlag("excludeEnabled"), getFlag("excludeDisabled"), getString("labels"), getInteger("outputFormat"), getDateFormatHelper(), getInteger("limit"), getRegexPatternSafe());

            case GETARTIFACTLIST:
                return getArtifactHelper().getArtifactList(getRequiredString("plan", "build"), getStringOrNull("job"), getInteger("number"), getInteger("limit"), getRegexPattern());

            case GETBUILDQUEUELIST:
                // The plan parameter is used when present; otherwise build is used, and that may
                // be null.
                return getBuildHelper().getBuildQueueList(getString("project"), getString("plan", getStringOrNull("build")), getInteger("limit"), getRegexPatternSafe());

            case GETCOMMENTLIST:
                return getCommentHelper().getCommentList(getRequiredString("build").toUpperCase());

            case GETLABELLIST: // Support build as build key and result key
                // Either plan or build may be given. When the upper-cased plan is blank, build is
                // expanded by getRequiredBuildResultKeyFromParameters into a full result key;
                // otherwise that argument is null and the plan is used.
                verifyRequired("plan", "build");
                String plan = getString("plan").toUpperCase();
                return getLabelHelper().getLabelList(plan, !StringUtils.isNotBlank(plan) ? getRequiredBuildResultKeyFromParameters() : null);

            case GETREQUIREMENTLIST:
                return getRequirementHelper().getRequirementList(getRequiredString("plan").toUpperCase(), getRequiredString("job").toUpperCase(), getInteger("limit"), getRegexPattern());

            case GETAGENTLIST:
                return getAgentHelper().getAgentList(getFlag("excludeEnabled"), getFlag("excludeDisabled"), getInteger("limit"), getRegexPatternSafe(), getInt("outputFormat"));

            case GETAGENTASSIGNMENTLIST:
                return getAgentHelper().getAgentAssignmentList(getString("agent"), getStringOrNull("type"), getInteger("limit"), getRegexPatternSafe());

            case GETDEPLOYMENTPROJECTLIST:
                return getDeploymentHelper().getDeploymentProjectList(getInt("limit"), getRegexPattern());

            case GETENVIRONMENTLIST:
                return getEnvironmentHelper().getEnvironmentList(getRequiredString("deploymentProject"), getInt("limit"), getRegexPattern());

            case GETENVIRONMENTTASKLIST:
                return getEnvironmentHelper().getEnvironmentTaskList(getRequiredString("deploymentProject"), getRequiredString("environment"), getInt("limit"), getRegexPattern());

            case GETTRIGGERLIST:
                return getTriggerHelper().getTriggerList(getRequiredString("plan"), null, null, getInt("limit"), getRegexPattern());

            case GETENVIRONMENTTRIGGERLIST:
                return getTriggerHelper().getTriggerList(null, getRequiredString("deploymentProject"), getRequiredString("environment"), getInt("limit"), getRegexPattern());

            case GETENVIRONMENTREQUIREMENTLIST:
                return getRequirementHelper().getEnvironmentRequirementList(getRequiredString("deploymentProject"), getRequiredString("environment"), getInteger("limit"), getRegexPattern());

            case GETENVIRONMENTVARIABLELIST:
                return getEnvironmentVariableHelper().getVariableList(getRequiredString("deploymentProject"), getRequiredString("environment"), getInteger("limit"), getRegexPattern());

            case GETENVIRONMENTNOTIFICATIONLIST:
                return getEnvironmentNotificationHelper().getNotificationList(getRequiredString("deploymentProject"), getRequiredString("environment"), getRegexPattern());

            case GETCREDENTIALSLIST:
                return getCredentialsHelper().getCredentialsList(getInteger("limit"), getRegexPattern());

            case GETCAPABILITYLIST:
                return getCapabilityHelper().getCapabilityList(getString("agent"), getInteger("limit"), getRegexPattern());

            case GETUSERLIST:
                return getUserHelper().getUserList(getString("group"), getInteger("limit"), getRegexPattern());


            //====================
            // CRUD Server commands
            //====================
        
            case GETAPPLICATIONLINKLIST:
                return getApplicationLinksHelper().getApplicationLinkList(getString("type"), getInteger("outputFormat"), getInteger("limit"), getRegexPatternSafe());

            case RUNFROMAPPLICATIONLINKLIST:
                return getApplicationLinksHelper().runFromApplicationLinkList(getString("type"), getInteger("limit"), getRegexPatternSafe());

            case ADDAPPLICATIONLINK:
                return getApplicationLinksHelper().addApplicationLink(getRequiredString("url"), getString("name"), getFlag("continue"));

            case REMOVEAPPLICATIONLINK:
                return getApplicationLinksHelper().removeApplicationLink(getRequiredString("name", "url"), getFlag("continue"));

            case GETAPPLICATIONLINK:
                return getApplicationLinksHelper().getApplicationLink(getRequiredString("name", "url"));

            case ADDUSER:
                return getUserHelper().addUser(getRequiredString("userId"), getString("userPassword"), getRequiredString("userEmail"), getString("userFullName"), getRequiredString("group"), getFlag("continue"));

            case REMOVEUSER:
                return getUserHelper().removeUser(getRequiredString("userId"), getFlag("continue"));

            case ADDGROUP:
                return getUserHelper().addGroup(getRequiredString("group"), getFlag("continue"));

            case REMOVEGROUP:
                return getUserHelper().removeGroup(getRequiredString("group"), getFlag("continue"));

            case PAUSESERVER:
            case RESUMESERVER:
                // One helper call serves both actions; the flag is true only for PAUSESERVER.
                return getSystemHelper().pauseServer(action.equals(Action.PAUSESERVER));

            case RUNBUILDEXPIRY:
                return getSystemHelper().runBuildExpiry();

            case SETEXPIRYOPTIONS:
                // Expiry fields are collected with an empty prefix and without lower-casing keys,
                // then sent along with the schedule text.
                return getSystemHelper().setExpiryOptions(convertFieldParameters("", false), getString("schedule"));

            case ADDCAPABILITY:
                return getCapabilityHelper().addCapability(getString("agent"), getRequiredString("type"), getString("name"), getString("value"), getFlag("replace"), getFlag("continue"));

            case UPDATECAPABILITY:
                return getCapabilityHelper().updateCapability(getString("agent"), getRequiredString("capability"), getString("value"));

            case REMOVECAPABILITY:
                return getCapabilityHelper().removeCapability(getString("agent"), getRequiredString("capability"), getFlag("continue"));


            //====================
            // CRUD Project commands
            //====================
        
            case CREATEPROJECT:
                verifyRequired("project", "name");
                return getProjectHelper().createProject(getRequiredString("project").toUpperCase(), getString("name"), getString("description"));

            case GETPROJECT:
                return getProjectHelper().getProject(getRequiredString("project").toUpperCase());

            case DELETEPROJECT:
                return getProjectHelper().deleteProject(getRequiredString("project").toUpperCase(), getFlag("continue"));

            case ENABLEPROJECT:
                return getProjectHelper().enableProject(getRequiredString("project").toUpperCase(), true);

            case DISABLEPROJECT:
                return getProjectHelper().enableProject(getRequiredString("project").toUpperCase(), false);

            case CLONEPROJECT:
                return getProjectHelper().cloneProject(getRequiredString("project").toUpperCase(), getRequiredString("toProject"), getString("projectName"), getFlag("disable"));


            //====================
            // CRUD Build commands
            //====================
        
            case GETBUILD:
                return getBuildHelper().getBuild(getRequiredString("build", "plan").toUpperCase());

            case GETBUILDLOG:
                return getBuildHelper().getBuildLog(getRequiredString("build", "plan").toUpperCase(), getString("job").toUpperCase(), getInt("limit"), getRegexPatternSafe());

            case REMOVEBUILDHISTORY:
                return getBuildHelper().removeBuildHistory(getRequiredString("build", "plan").toUpperCase(), getFlag("continue"));

            case REMOVEBUILDARTIFACTS:
                return getBuildHelper().removeBuildArtifacts(getRequiredString("build", "plan").toUpperCase(), getString("job"), getFlag("continue"));

            case VERIFYBUILD:
                return getBuildHelper().verifyBuild(getRequiredString("build", "plan").toUpperCase(), getFlag("wait"), getInteger("timeout"));

            case GETLATESTBUILDNUMBER:
                // plan is reused from the label case above. The key must pass the 2-part format
                // check and the plan helper's check before the latest build number is fetched, and
                // that number is returned as text.
                plan = getRequiredString("plan", "build").toUpperCase();
                verifyPlan(plan);
                return Integer.toString(getBuildHelper().getLatestBuildNumber(getPlanHelper().getRemotePlan(plan)));

            case QUEUEBUILD:
                // getIntegerOrNull lets the helper tell an absent number from a given one.
                return getBuildHelper().queueBuild(getRequiredString("plan", "build").toUpperCase(), getIntegerOrNull("number"), getString("branch"), getFlag("wait"), getInteger("timeout"), getString("stage"), getString("revision"), getFlag("continue"), getDateFormatHelper());

            case QUEUEBUILDFROMLIST:
                // The false argument selects a different runFromSetUp variant from the one the
                // run-from list actions use.
                runFromSetUp(false);
                getRequiredString("project", "list"); // validate required
                return getBuildHelper().queueBuildFromList(getString("project").toUpperCase(), getString("list"), getString("labels"), getInteger("timeout"), getInteger("limit"), getRegexPatternSafe(), getFlag("continue"), getFlag("simulate"), getDateFormatHelper());

            case STOPBUILD:
                return getBuildHelper().stopBuild(getRequiredString("plan").toUpperCase(), getFlag("wait"), getInteger("timeout"), getFlag("continue"));

            case RESTARTBUILD:
                return getBuildHelper().restartBuild(getRequiredString("plan").toUpperCase(), getFlag("continue"), getFlag("wait"), getInteger("timeout"), getString("stage"));


            //====================
            // CRUD Artifact commands
            //====================
        
            case GETARTIFACT:
                // The artifact's build result key is built by getBuildResultName from the plan or
                // build key, the optional job and the number parameter; see that method for worked
                // keys.
                return getArtifactHelper().getArtifact(getBuildResultName(getRequiredString("plan", "build"), getStringOrNull("job"), getInteger("number")), getRequiredString("artifact"), getRequiredFileParameter(), getFlag("replace"));

            case ADDARTIFACT:
                return getArtifactHelper().addArtifact(getRequiredString("plan", "build").toUpperCase(), getRequiredString("job").toUpperCase(), getRequiredString("artifact"), getRequiredString("copyPattern"), getString("location"), getFlag("shared"), getFlag("required"));

            case REMOVEARTIFACT:
                return getArtifactHelper().removeArtifact(getRequiredString("plan", "build").toUpperCase(), getString("job").toUpperCase(), getRequiredString("artifact"));


            //====================
            // CRUD Artifact Dependency commands
            //====================
        
            case ADDARTIFACTDEPENDENCY:
                return getArtifactHelper().addArtifactDependency(getRequiredString("plan").toUpperCase(), getRequiredString("job").toUpperCase(), getRequiredString("artifact"), getString("location"));

            case SETDEPENDENCYOPTIONS:
                return getDependencyHelper().setDependencyOptions(getRequiredString("plan").toUpperCase(), getStringOrNull("childPlans"));


            //====================
            // CRUD Comment command
            //====================
        
            case ADDCOMMENT:
                verifyRequired("comment", "file");
                // The comment text first has newline escapes converted and then find/replace
                // applied; a file may be given instead of comment text.
                return getCommentHelper().addComment(getRequiredString("build").toUpperCase(), findReplace(CliUtils.convertNewLine(getString("comment"))), getFileParameter(), getString("encoding"));


            //====================
            // CRUD Label Commands
            //====================
        
            case ADDLABELS:
                verifyRequired("plan", "build");
                plan = getString("plan").toUpperCase();
                return getLabelHelper().addLabels(plan, !StringUtils.isNotBlank(plan) ? getRequiredBuildResultKeyFromParameters() : null, getString("labels"));

            case REMOVELABELS:
                verifyRequired("plan", "build");
                plan = getString("plan").toUpperCase();
                return getLabelHelper().removeLabels(plan, !StringUtils.isNotBlank(plan) ? getRequiredBuildResultKeyFromParameters() : null, getRequiredString("labels"), getFlag("continue"));


            //====================
            // CRUD Plan Commands
            //====================
        
            case CREATEPLAN:
                return getPlanHelper().createPlan(getRequiredString("plan", "build"), getString("name"), CliUtils.convertNewLine(getString("description")), getString("projectName"), getString("repository"), hasOption("addDefaultJob"), hasOption("clear"), getFlag("disable"), getFlag("continue"), getFlag("replace"));

            case UPDATEPLAN:
                return getPlanHelper().updatePlan(getRequiredString("plan", "build").toUpperCase(), getStringOrNull("name"), CliUtils.convertNewLine(getStringOrNull("description")));

            case GETPLAN:
                return getPlanHelper().getPlan(getRequiredString("plan", "build").toUpperCase());

            case ENABLEPLAN:
                return getPlanHelper().enablePlan(getRequiredString("plan", "build").toUpperCase(), true);

            case DISABLEPLAN:
                return getPlanHelper().enablePlan(getRequiredString("plan", "build").toUpperCase(), false);

            case SETFAVORITEPLAN:
                return getPlanHelper().setFavoritePlan(getRequiredString("plan").toUpperCase(), true);

            case UNSETFAVORITEPLAN:
                return getPlanHelper().setFavoritePlan(getRequiredString("plan").toUpperCase(), false);

            case CLONEPLAN:
                return getPlanHelper().clonePlan(getRequiredString("plan", "build").toUpperCase(), getRequiredString("toPlan"), getString("name"), CliUtils.convertNewLine(getString("description")), getString("projectName"), getFlag("disable"));

            case DELETEPLAN:
                return getPlanHelper().deletePlan(getRequiredString("plan", "build").toUpperCase(), getFlag("continue"));

            case MOVEPLANS:
                verifyRequired("project", "plan");
                return getPlanHelper().movePlans(getString("project").toUpperCase(), getRequiredString("toProject").toUpperCase(), getString("plan").toUpperCase(), getString("toPlan"), getString("name"), getFlag("excludeEnabled"), getFlag("excludeDisabled"), getString("labels"), getInteger("limit"), getRegexPatternSafe());


            //====================
            // CRUD Branch Commands
            //====================
        
            case ADDBRANCH:
                return getBranchHelper().addBranch(getRequiredString("plan").toUpperCase(), getRequiredString("branch"), getString("name"), getString("description"), getFlag("enable"), false, getFlag("continue"));

            case REMOVEBRANCH:
                return getBranchHelper().removeBranch(getRequiredString("plan").toUpperCase(), getRequiredString("branch"));

            case GETBRANCH:
                return getBranchHelper().getBranch(getRequiredString("plan").toUpperCase(), getRequiredString("branch"));

            case GETBRANCHINGOPTIONS:
                return getBranchingOptionsHelper().getBranchingOptions(getRequiredString("plan").toUpperCase());

            case UPDATEBRANCHINGOPTIONS:
                return getBranchingOptionsHelper().updateBranchingOptions(getRequiredString("plan").toUpperCase());


            //====================
            // CRUD Stage Commands
            //====================
        
            case ADDSTAGE:
                return getPlanHelper().addStage(getRequiredString("plan", "build").toUpperCase(), getRequiredString("stage", "name"), getString("description"), getFlag("manual"), getFlag("final"), getFlag("continue"));

            case GETSTAGE:
                    return getPlanHelper().getStage(getRequiredString("plan", "build").toUpperCase(), getRequiredString("stage", "name"));

            case UPDATESTAGE:
                    // Three-way choice: with neither manual nor automatic set the value is null;
                    // manual gives TRUE; automatic alone gives FALSE. If both are set, manual wins
                    // and the value is TRUE.
                    Boolean manual = !getFlag("manual") && !getFlag("automatic") ? null : getFlag("manual");
                    return getPlanHelper().updateStage(getRequiredString("plan", "build").toUpperCase(), getRequiredString("stage"), getStringOrNull("name"), getStringOrNull("description"), manual, getFlag("final"));

            case MOVESTAGE:
                    return getPlanHelper().moveStage(getRequiredString("plan").toUpperCase(), getRequiredString("stage"), getString("after"));

            case REMOVESTAGE:
                verifyRequired("stage", "name", "id");
                // The stage may be named by stage or name, or given by a numeric id, which is null
                // when absent.
                return getPlanHelper().removeStage(getRequiredString("plan", "build").toUpperCase(), getStringWithAlternate("stage", "name"), getLongOrNull("id"), getFlag("continue"), getFlag("wait"), getInteger("timeout"));


            //====================
            // CRUD Job Commands
            //====================
        
            case ADDJOB:
                // The type text is mapped to a job isolation type, and the docker value goes along
                // with it.
                return getPlanHelper().addJob(getRequiredString("plan", "build").toUpperCase(), getRequiredString("stage"), getRequiredString("job"), getString("name"), CliUtils.convertNewLine(getString("description")), RemoteJob.ISOLATION_TYPE.toType(getString("type")), getString("docker"), getFlag("disable"));

            case CLONEJOB:
                verifyRequired("toJob", "name");
                return getPlanHelper().cloneJob(getRequiredString("plan").toUpperCase(), getRequiredString("job").toUpperCase(), getString("toPlan").toUpperCase(), getString("stage"), getString("toJob"), getStringOrNull("name"), CliUtils.convertNewLine(getStringOrNull("description")), getFlag("autoStage"));

            case REMOVEJOB:
                return getPlanHelper().removeJob(getRequiredString("plan").toUpperCase(), getRequiredString("job").toUpperCase(), getFlag("continue"));

            case GETJOB:
                return getPlanHelper().getJob(getRequiredString("plan").toUpperCase(), getRequiredString("job").toUpperCase());

            case MOVEJOB:
                return getPlanHelper().moveJob(getRequiredString("plan").toUpperCase(), getRequiredString("job").toUpperCase(), getString("stage"), getFlag("autoStage"));

            case ENABLEJOB:
                return getPlanHelper().enableJob(getRequiredString("plan", "build").toUpperCase(), getRequiredString("job").toUpperCase(), getString("stage"), true);

            case DISABLEJOB:
                return getPlanHelper().enableJob(getRequiredString("plan", "build").toUpperCase(), getRequiredString("job").toUpperCase(), getString("stage"), false);

            case SETJOBOPTIONS:
                // Commas in labels become spaces before passing, e.g. "a,b,c" becomes "a b c".
                return getPlanHelper().setJobOptions(getRequiredString("plan", "build").toUpperCase(), getRequiredString("job").toUpperCase(), getFlag("cleanAfter"), getRegexPatternSafe(), getString("labels").replace(",", " "));

            case SETJOBISOLATIONOPTIONS:
                return getPlanHelper().setJobIsolationOptions(getRequiredString("plan", "build").toUpperCase(), getRequiredString("job").toUpperCase(), RemoteJob.ISOLATION_TYPE.toType(getRequiredString("type")), getString("docker"));


            //====================
            // CRUD Task Commands
            //====================
        
            case ADDTASK:
                // Add and update share addOrUpdateTask, and the last argument is true only for
                // ADDTASK. Update reads description with getStringOrNull, so an update without a
                // description passes null.
                return getTaskHelper().addOrUpdateTask(getRequiredString("plan", "build").toUpperCase(), getRequiredString("job").toUpperCase(), CliUtils.convertNewLine(getString("description")), getEnableFromParameters(), getFlag("final"), true);

            case GETTASK:
                verifyRequired("task", "id");
                return getTaskHelper().getTask(getRequiredString("plan", "build").toUpperCase(), getRequiredString("job").toUpperCase(), getString("task"), getLongOrNull("id"));

            case UPDATETASK:
                verifyRequired("task", "id");
                return getTaskHelper().addOrUpdateTask(getRequiredString("plan", "build").toUpperCase(), getRequiredString("job").toUpperCase(), CliUtils.convertNewLine(getStringOrNull("description")), getEnableFromParameters(), getFlag("final"), false);

            case REMOVETASK:
                verifyRequired("task", "id");
                return getTaskHelper().removeTask(getRequiredString("plan", "build").toUpperCase(), getRequiredString("job").toUpperCase(), getLongOrNull("id"), getString("task"));

            case MOVETASK:
                return getTaskHelper().moveTask(getRequiredString("plan", "build").toUpperCase(), getRequiredString("job").toUpperCase(), getRequiredString("task"), getString("after"), getString("before"), getFlag("final"));


            //====================
            // CRUD Repository Commands
            //====================
        
            case ADDREPOSITORY:
                // The repository comes from repository or name. The plan falls back to the build
                // parameter, and the id is null because a new repository has none.
                return getRepositoryHelper().addOrUpdateRepository(getRequiredString("repository", "name"), getString("name"), null, getString("plan", getString("build")).toUpperCase(), getString("repositoryKey"), getStringOrNull("credentials"), true, getFlag("replace"), getFlag("continue"));

            case UPDATEREPOSITORY:
                verifyRequired("repository", "name", "id");
                String name = getString("name");
                // For an update the repository name falls back to the name parameter, and the id,
                // when given, picks the repository instead.
                return getRepositoryHelper().addOrUpdateRepository(getString("repository", name), name, getLongOrNull("id"), getString("plan").toUpperCase(), null, getStringOrNull("credentials"), false, true, false);

            case REMOVEREPOSITORY:
                verifyRequired("repository", "name", "id");
                return getRepositoryHelper().removeRepository(getString("repository", getString("name")), getLongOrNull("id"), getString("plan", getString("build")).toUpperCase(), getFlag("continue"));

            case GETREPOSITORY:
                return getRepositoryHelper().getRepository(getRequiredString("repository", "name"), getString("plan", getString("build")).toUpperCase());

            case ORDERREPOSITORY:
                return getRepositoryHelper().orderRepository(getRequiredString("repository", "name"), getRequiredString("plan").toUpperCase(), getString("after"));

            case TESTREPOSITORY:
                return getRepositoryHelper().testRepository(getRequiredString("repository", "name"), getString("plan").toUpperCase());


            //====================
            // CRUD Requirement Commands
            //====================
        
            case ADDREQUIREMENT:
                // For an add the requirement type is upper-cased and the id is null. An update
                // passes the id and the type as given, or null when absent.
                return getRequirementHelper().addOrUpdateRequirement(
                    getRequiredString("plan", "build").toUpperCase(),
                    getRequiredString("job").toUpperCase(),
                    null,
                    getRequiredString("requirement"),
                    getString("type").toUpperCase(),
                    getString("value"),
                    true);

            case UPDATEREQUIREMENT:
                    return getRequirementHelper().addOrUpdateRequirement(
                        getRequiredString("plan", "build").toUpperCase(),
                        getRequiredString("job").toUpperCase(),
                        getRequiredLong("id"),
                        null,
                        getStringOrNull("type"),
                        getString("value"),
                        false);

            case REMOVEREQUIREMENT:
                return getRequirementHelper().removeRequirement(getRequiredString("plan", "build").toUpperCase(), getRequiredString("job").toUpperCase(), getRequiredLong("id"));


            //====================
            // CRUD Notification Commands
            //====================
        
            case ADDNOTIFICATION:
                return getNotificationHelper().addNotification(getRequiredString("plan").toUpperCase(), getRequiredString("event"), getRequiredString("recipientType"), getString("recipient"));

            case REMOVENOTIFICATION:
                verifyRequired("event", "id");
                verifyRequired("recipientType", "id");
                // Each pair is checked on its own call: event or id, then recipientType or id.
                return getNotificationHelper().removeNotification(getRequiredString("plan").toUpperCase(), getLongOrNull("id"), getString("event"), getString("recipientType"), getFlag("continue"));

            case GETNOTIFICATIONLIST:
                // Two separate patterns are passed: the default regex parameter and regex2.
                return getNotificationHelper().getNotificationList(getRequiredString("plan").toUpperCase(), getRegexPattern(), getRegexPattern("regex2"));

            case RUNFROMNOTIFICATIONLIST:
                runFromSetUp();
                return getNotificationHelper().runFromNotificationList(getRequiredString("plan").toUpperCase(), getRegexPattern(), getRegexPattern("regex2"));


            //====================
            // System Notification Commands
            //====================
        
            case ADDWEBHOOKTEMPLATE:
                // Throws unless the server reports version 7.1 or higher, before any payload is
                // read.
                validateRelease("7.1", true, null); // Version 7.1 or higher required
                verifyRequired("data", "file");
                String payload = getStringOrNull("data");
                // Inline data wins; the file is read with the given encoding only when data is
                // absent.
                if (payload == null) {
                    payload = getFileAsString(getFileTypeParameter("file", false), getString("encoding"));
                }
        
                // requestType is passed only when that parameter was supplied, otherwise null;
                // header text has newline escapes converted.
                return getNotificationHelper().addWebhookTemplate(getRequiredString("name"), payload, getFlag("requestType") ? getStringOrNull("requestType") : null,
                    CliUtils.convertNewLine(getOptionValue("headers")), getFlag("replace"));
        

            //====================
            // CRUD Variable Commands
            //====================
        
            case ADDVARIABLES:
                // All plan or project variable actions go through addOrRemoveVariables with a
                // VARIABLE_ACTION. append is honoured only for UPDATE, and replace is forced to
                // false for REMOVE.
                return getVariableHelper().addOrRemoveVariables(getString("plan").toUpperCase(), getString("project").toUpperCase(), RemoteVariable.VARIABLE_ACTION.ADD, getFlag("replace"), false);

            case COPYVARIABLES:
                verifyRequired("plan", "project");
                return getVariableHelper().copyVariables(getString("plan").toUpperCase(), getString("project").toUpperCase(), getString("toPlan").toUpperCase(), getString("toProject").toUpperCase(), getFlag("replace"), getRegexPattern());
    
            case UPDATEVARIABLES:
                return getVariableHelper().addOrRemoveVariables(getString("plan").toUpperCase(), getString("project").toUpperCase(), RemoteVariable.VARIABLE_ACTION.UPDATE, getFlag("replace"), getFlag("append"));

            case REMOVEVARIABLES:
                return getVariableHelper().addOrRemoveVariables(getString("plan").toUpperCase(), getString("project").toUpperCase(), RemoteVariable.VARIABLE_ACTION.REMOVE, false, false);
    

            //====================
            // CRUD Trigger Commands
            //====================
        
            case ADDTRIGGER:
                // The trigger description is the description parameter when given, otherwise the
                // name parameter.
                String description = getFlag("description") ? getString("description") : getString("name");
                return getTriggerHelper().addTrigger(getRequiredString("plan").toUpperCase(), description, getRequiredString("type"), getString("schedule"), getString("successfulPlans"), getString("repository"), null, getString("ipRestriction"), getFlag("disable"));

            case REMOVETRIGGER:
                verifyRequired("name", "id");
                return getTriggerHelper().removeTrigger(getRequiredString("plan").toUpperCase(), null, null, getLongOrNull("id"), getStringOrNull("name"), getFlag("continue"));

            case GETTRIGGER:
                verifyRequired("name", "id");
                return getTriggerHelper().getTrigger(getRequiredString("plan").toUpperCase(), null, null, getLongOrNull("id"), getStringOrNull("name"));


            //====================
            // CRUD Agent Commands
            //====================
        
            case ADDAGENT:
                return getAgentHelper().addAgent(getRequiredString("agent", "name"), getString("description"), getFlag("continue"));

            case REMOVEAGENT:
                verifyRequired("agent", "id");
                return getAgentHelper().removeAgent(getString("agent"), getLongOrNull("id"), getFlag("continue"));

            case ENABLEAGENT:
                verifyRequired("agent", "id");
                return getAgentHelper().enableAgent(getString("agent"), getLongOrNull("id"), true);

            case DISABLEAGENT:
                verifyRequired("agent", "id");
                return getAgentHelper().enableAgent(getString("agent"), getLongOrNull("id"), false);


            //====================
            // CRUD Agent Assignment Commands
            //====================
        
            case ADDAGENTASSIGNMENT:
                return getAgentHelper().addOrRemoveAgentAssignment(getRequiredString("agent"), getRequiredString("assignment"), getString("type"), getFlag("continue"), true);

            case REMOVEAGENTASSIGNMENT:
                return getAgentHelper().addOrRemoveAgentAssignment(getRequiredString("agent"), getRequiredString("assignment"), getString("type"), getFlag("continue"), false);

            case RESTOREAGENTASSIGNMENTS:
                return getPlanHelper().restoreAgentAssignments(getRequiredString("plan").toUpperCase());


            //====================
            // CRUD Credentials Commands
            //====================
        
            case ADDCREDENTIALS:
                verifyRequired("userId", "file", "accessKeyId");
                String userId = getStringOrNull("userId");
                String file = getFileParameter();
                // With neither a user id nor a key file, only the access-key path is left, so the
                // access key itself becomes required as well.
                if (userId == null && file == null) {
                    verifyRequired("accessKey");
                }
                return getCredentialsHelper().addOrUpdateCredentials(getRequiredString("credentials", "name"), null, userId, getString("userPassword"), file, getString("sshParaphrase"), getString("accessKeyId"), getString("accessKey"), getFlag("replace"), true);

            case UPDATECREDENTIALS:
                // For an update every value is read as nullable, so unspecified fields arrive as
                // null; replace is true and the final false marks it as an update.
                return getCredentialsHelper().addOrUpdateCredentials(getRequiredString("credentials"), getStringOrNull("name"), getStringOrNull("userId"), getStringOrNull("userPassword"), getFileParameter(), getStringOrNull("sshParaphrase"), getStringOrNull("accessKeyId"), getStringOrNull("accessKey"), true, false);

            case REMOVECREDENTIALS:
                return getCredentialsHelper().removeCredentials(getRequiredString("credentials"), getFlag("continue"));


            //====================
            // CRUD Deployment Project commands
            //====================
        
            case CREATEDEPLOYMENTPROJECT:
                return getDeploymentHelper().createDeploymentProject(getRequiredString("plan").toUpperCase(), getRequiredString("name", "deploymentProject"), getString("description"), getString("branch"), getFlag("continue"));

            case GETDEPLOYMENTPROJECT:
                return getDeploymentHelper().getDeploymentProject(getRequiredString("deploymentProject"));

            case DELETEDEPLOYMENTPROJECT:
                return getDeploymentHelper().deleteDeploymentProject(getRequiredString("deploymentProject"), getFlag("continue"));


            //====================
            // CRUD Environment commands
            //====================
        
            case ADDENVIRONMENT:
                return getEnvironmentHelper().addEnvironment(getRequiredString("deploymentProject"), getRequiredString("environment", "name"), getString("description"));

            case MOVEENVIRONMENT:
                return getEnvironmentHelper().moveEnvironment(getRequiredString("deploymentProject"), getRequiredString("environment"), getString("after"), getString("before"));

            case CLONEENVIRONMENT:
                return getEnvironmentHelper().cloneEnvironment(getRequiredString("deploymentProject"), getRequiredString("environment"), getRequiredString("name"), getString("description"));

            case GETENVIRONMENT:
                return getEnvironmentHelper().getEnvironment(getRequiredString("deploymentProject"), getRequiredString("environment"));

            case REMOVEENVIRONMENT:
                return getEnvironmentHelper().removeEnvironment(getRequiredString("deploymentProject"), getRequiredString("environment"), getFlag("continue"));

            case DEPLOYENVIRONMENT:
                return getEnvironmentHelper().deployEnvironment(getRequiredString("deploymentProject"), getRequiredString("environment"), getRequiredString("version"), getString("build"), getFlag("replace"), getFlag("wait"), getInteger("timeout"));


            //====================
            // CRUD Environment Task Commands
            //====================
        
            case ADDENVIRONMENTTASK:
                return getEnvironmentHelper().addOrUpdateEnvironmentTask(getRequiredString("deploymentProject"), getRequiredString("environment"), getString("description"), getEnableFromParameters(), getFlag("final"), true);

            case MOVEENVIRONMENTTASK:
                return getTaskHelper().moveEnvironmentTask(getRequiredString("deploymentProject"), getRequiredString("environment"), getRequiredString("task"), getString("after"), getString("before"), getFlag("final"));

            case UPDATEENVIRONMENTTASK:
                verifyRequired("task", "id");
                return getEnvironmentHelper().addOrUpdateEnvironmentTask(getRequiredString("deploymentProject"), getRequiredString("environment"), CliUtils.convertNewLine(getStringOrNull("description")), getEnableFromParameters(), getFlag("final"), false);

            case REMOVEENVIRONMENTTASK:
                verifyRequired("task", "id");
                return getEnvironmentHelper().removeEnvironmentTask(getRequiredString("deploymentProject"), getRequiredString("environment"), getLongOrNull("id"), getString("task"));


            //====================
            // CRUD Environment Trigger Commands
            //====================
        
            case ADDENVIRONMENTTRIGGER:
                return getEnvironmentHelper().addEnvironmentTrigger(getRequiredString("deploymentProject"), getRequiredString("environment"), getString("description"), getRequiredString("type"), getString("schedule"), getString("repository"), getStringOrNull("branch"), getString("ipRestriction"), getFlag("disable"));

            case REMOVEENVIRONMENTTRIGGER:
                verifyRequired("name", "id");
                return getTriggerHelper().removeTrigger(null, getRequiredString("deploymentProject"), getRequiredString("environment"), getLongOrNull("id"), getStringOrNull("name"), getFlag("continue"));

            case GETENVIRONMENTTRIGGER:
                verifyRequired("name", "id");
                return getTriggerHelper().getTrigger(null, getRequiredString("deploymentProject"), getRequiredString("environment"), getLongOrNull("id"), getStringOrNull("name"));


            //====================
            // CRUD Environment Requirement Commands
            //====================
        
            case ADDENVIRONMENTREQUIREMENT:
                return getRequirementHelper().addOrUpdateEnvironmentRequirement(
                    getRequiredString("deploymentProject"),
                    getRequiredString("environment"),
                    null,
                    getRequiredString("requirement"),
                    getString("type").toUpperCase(),
                    getString("value"),
                    true);

            case UPDATEENVIRONMENTREQUIREMENT:
                return getRequirementHelper().addOrUpdateEnvironmentRequirement(
                    getRequiredString("deploymentProject"),
                    getRequiredString("environment"),
                    getRequiredLong("id"), null,
                    getStringOrNull("type"),
                    getString("value"),
                    false);

            case REMOVEENVIRONMENTREQUIREMENT:
                return getRequirementHelper().removeEnvironmentRequirement(getRequiredString("deploymentProject"), getRequiredString("environment"), getRequiredLong("id"));


            //====================
            // CRUD Environment Variables Commands
            //====================
        
            case ADDENVIRONMENTVARIABLES:
                return getEnvironmentVariableHelper().addOrRemoveVariables(getRequiredString("deploymentProject"), getRequiredString("environment"), RemoteVariable.VARIABLE_ACTION.ADD, getFlag("replace"), false);

            case UPDATEENVIRONMENTVARIABLES:
                return getEnvironmentVariableHelper().addOrRemoveVariables(getRequiredString("deploymentProject"), getRequiredString("environment"), RemoteVariable.VARIABLE_ACTION.UPDATE, getFlag("replace"), getFlag("append"));

            case REMOVEENVIRONMENTVARIABLES:
                return getEnvironmentVariableHelper().addOrRemoveVariables(getRequiredString("deploymentProject"), getRequiredString("environment"), RemoteVariable.VARIABLE_ACTION.REMOVE, false, false);


            //====================
            // CRUD Environment Notification Commands
            //====================
        
            case ADDENVIRONMENTNOTIFICATION:
                return getEnvironmentNotificationHelper().addNotification(getRequiredString("deploymentProject"), getRequiredString("environment"), getRequiredString("event"), getRequiredString("recipientType"), getString("recipient"));

            case REMOVEENVIRONMENTNOTIFICATION:
                verifyRequired("event", "id");
                verifyRequired("recipientType", "id");
                return getEnvironmentNotificationHelper().removeNotification(getRequiredString("deploymentProject"), getRequiredString("environment"), getLongOrNull("id"), getString("event"), getString("recipientType"), getFlag("continue"));


            //====================
            // Export Action
            //====================
        
            case EXPORTPLAN:
                // Exports are stamped with the server time from the cached server info, written as
                // a JSON date. A job export always uses the CLI type, and an environment export
                // passes a null type.
                return getExportHelper().exportPlan(getRequiredString("plan").toUpperCase(), null, getString("type"), getDateFormatHelper().getJsonDateAsString(getRemoteServerInfo().getTime(), true));

            case EXPORTJOB:
                return getExportHelper().exportPlan(getRequiredString("plan").toUpperCase(), getRequiredString("job").toUpperCase(), ExportHelper.TYPE.CLI.toString(), getDateFormatHelper().getJsonDateAsString(getRemoteServerInfo().getTime(), true));

            case EXPORTDEPLOYMENTPROJECT:
                return getExportHelper().exportDeploymentProject(getRequiredString("deploymentProject"), null, getString("type"), getDateFormatHelper().getJsonDateAsString(getRemoteServerInfo().getTime(), true));

            case EXPORTENVIRONMENT:
                return getExportHelper().exportDeploymentProject(getRequiredString("deploymentProject"), getRequiredString("environment"), null, getDateFormatHelper().getJsonDateAsString(getRemoteServerInfo().getTime(), true));

            case EXPORTSITE:
                return getExportHelper().exportSite(getStringOrNull("name"), getDateFormatHelper());


            //====================
            // Default option
            //====================
        
            default:
        }
        
        // Return null if not handled
        return null;
    }
    
    @Override
    public String getClientName() {
        // Also used, capitalized, in validateRelease messages, e.g. "Bamboo 7.1 or higher is
        // required for this action."
        return "bamboo";
    }

    //====================
    // Helper arguments and methods
    //====================

    protected boolean isFavorite() {
        // Helper method for favorite/favourite
        return getFlag("favorite") || getFlag("favourite");
    }

    protected Boolean getEnableFromParameters() {
        // Three-way result: neither flag gives null; enable alone gives true; disable alone gives
        // false. With both set, disable wins and the result is false.
        return !getFlag("enable") && !getFlag("disable") ? null : getFlag("enable") && !getFlag("disable");
    }

    @Override
    protected void verifyRequiredForRenderRequest() throws ClientException {
        verifyRequired("url", "plan", "build");
    }

    @Override
    protected String renderRequest(String url, String data, DefaultRequestHelper.RequestType requestType, String type, String acceptType, String requestParameters) throws ClientException, RemoteRestException {
        // Ensure a valid license is present
        validateLicense();

        // If project, deploymentProject, or environment is applicable, get its variables to apply
        String project = getStringOrNull("project");
        if (StringUtils.isNotBlank(project)) {
            // Project variables are applied first, so the deployment, plan, job and build
            // variables set later are applied after them.
            getProjectHelper().getProjectInternal(project.toUpperCase(), true).setReplacementVariables(this);
        }
        
        String deploymentProject = getStringOrNull("deploymentProject");
        // An environment's variables are used when an environment is named; otherwise those of the
        // whole deployment project.
        if (StringUtils.isNotBlank(deploymentProject)) {
            String environment = getStringOrNull("environment");
            if (StringUtils.isNotBlank(environment)) {
                getEnvironmentHelper().getEnvironmentInternal(deploymentProject, environment).setReplacementVariables(this);
            } else {
                getDeploymentHelper().getRemoteDeploymentProject(deploymentProject, true).setReplacementVariables(this);
            }
        }

        String plan = getStringOrNull("plan");
        String build = getStringOrNull("build");
        String job = getString("job").toUpperCase();
        // A number without a build moves the plan into build. For example, plan AB-CD with number
        // 5 becomes build AB-CD with no plan, which selects the build result branch below.
        if (build == null && getFlag("number")) {
            // A build number without a build: treat the plan as the build
            build = plan;
            plan = null;
        }

        // The specified plan, job or build result may utilize replacement variables as well. Set them, if available.
        RemotePlan remotePlan = plan == null ? null : getPlanHelper().getRemotePlan(plan.toUpperCase());
        RemoteBuild remoteBuild = null;
        RemoteJob remoteJob = null;
    
        // The plan branch runs only without a number flag; when a number is set and build is
        // present, the build branch runs even if a plan was also given.
        if (remotePlan != null && !getFlag("number")) {
            remotePlan.setReplacementVariables(this);
            if (StringUtils.isNotBlank(job)) {
                remoteJob = getPlanHelper().getRemoteJob(remotePlan.getKey() + "-" + job);
                remoteJob.setReplacementVariables(this);
            }
        } else if (build != null) { // Process build key or build result key
            String lastPart = CliUtils.getLastPartOfSeparatedName(build);
            // "latest" counts as a build number, so AB-CD-latest keeps "latest". Otherwise the
            // number flag supplies it, and an empty number means no build result is fetched.
            boolean hasBuildNumber = NumberUtils.isCreatable(lastPart) || "latest".equals(lastPart);
            String number = hasBuildNumber ? lastPart : getFlag("number") ? Integer.toString(getInteger("number")) : "";
            // Only the first two parts are kept, then upper-cased, e.g. ab-cd-7 becomes AB-CD.
            build = getBuildName(build).toUpperCase();
            if (StringUtils.isBlank(job)) { // No job - plan build or result - job build result remains null
                remotePlan = getPlanHelper().getRemotePlan(build);
                remotePlan.setReplacementVariables(this);
                if (StringUtils.isNotBlank(number)) { // No build result to get if no build number
                    remoteBuild = new RemoteBuild(remotePlan, getBuildHelper().getBuildResult(remotePlan.getKey(), number), true);
                    remoteBuild.setReplacementVariables(this);
                }
            } else { // Job build or job build result
                // The job key is the 2-part build key plus the job, e.g. AB-CD with job JOB1 gives
                // AB-CD-JOB1.
                remoteJob = getPlanHelper().getRemoteJob(build + "-" + job);
                remoteJob.setReplacementVariables(this);
                if (StringUtils.isNotBlank(number)) { // No build result to get if no build number
                    remoteBuild = new RemoteBuild(remoteJob, getBuildHelper().getBuildResult(build, number), true);
                    remoteBuild.setReplacementVariables(this);
                }
            }
        }

        // Prefix other urls with the browse path of the build result, job or plan
        if (remotePlan != null || remoteBuild != null || remoteJob != null) {
            // The leading slash is dropped only for this test. URLs already under browse, chain,
            // project or admin are left as they are.
            String lead = StringUtils.removeStart(url, "/");
            if (!lead.startsWith("browse") && !lead.startsWith("chain") && !lead.startsWith("project") && !lead.startsWith("admin")) {
                // The most specific key wins: build result, then job, then plan. For example, url
                // /log with only plan AB-CD becomes /browse/AB-CD/log.
                url = "/browse/" + (remoteBuild != null ? remoteBuild.getBuildKey() : (remoteJob != null ? remoteJob.getFullKey() : remotePlan.getKey())) + url;
            }
        }

        DefaultRequestHelper helper = getRequestHelper();
        // Explicit data wins; otherwise the post body is built from the request parameters for
        // this request type.
        String postData = data != null ? data : CliUtils.getPostData(requestType, requestParameters);
        return helper.renderRequest(url, postData, requestType, type, acceptType, CliUtils.getRequestParameters(requestType, requestParameters));
    }

    public Map<String, String> convertFieldParameters(String prefix) throws ClientException, RemoteRestException {
        // The one-argument form never lower-cases keys.
        return convertFieldParameters(prefix, false);
    }

    @Override
    public Map<String, String> convertFieldParameters(String prefix, boolean lowerCaseKey) throws ClientException, RemoteRestException {
        // Three sources fill the map in order: fields, then field1/value1 and field2/value2, then
        // each field entry. A later source overwrites an earlier one with the same key.
        Map<String, String> parameters = new HashMap<String, String>();

        // First check if multiple fields have been specified in a single parameter
        String fields = getString("fields");
        // fields is split as CSV honouring single quotes; each entry has its quotes stripped and
        // is split on a colon. For example, priority:High gives key priority and value High, and
        // an entry with no colon gets an empty value.
        List<String> mapList = CsvUtilities.csvDataAsListWithSingleQuote(fields);
        for (String entry : mapList) {
            entry = CliUtils.stripQuotes(entry, '\'');
            List<String> list = CsvUtilities.csvDataAsListWithSingleQuote(entry, ':');
            if (list.size() > 0) {
                String field = list.get(0);
                String value = list.size() > 1 ? substitutionReplace(list.get(1)) : "";
                // A null prefix adds nothing, and a field that already starts with the prefix is
                // left as is. With prefix custom., x becomes custom.x, while custom.x stays
                // custom.x.
                String key = (prefix == null ? "" : field.startsWith(prefix) ? "" : prefix) + field;
                // Every match of specialDoubleQuote, which replaceAll treats as a regular
                // expression, becomes a real double quote.
                parameters.put(lowerCaseKey ? key.toLowerCase() : key, value.replaceAll(specialDoubleQuote, "\""));
            }
        }

        // Next, add the legacy 2 key-value pairs. Check if fields utilize prefix
        for (int i = 1; i <= 2; i++) { // 2 legacy options
            String field = getString("field" + i);
            // An empty field name skips that legacy pair; its value is given newline conversion as
            // well as substitution.
            if (!field.equals("")) {
                String value = CliUtils.convertNewLine(substitutionReplace(getString("value" + i))).replaceAll(
                    specialDoubleQuote, "\"");
                String key = (prefix == null ? "" : field.startsWith(prefix) ? "" : prefix) + field;
                parameters.put(lowerCaseKey ? key.toLowerCase() : key, value);
            }
        }

        // Add the key-value pairs from the field argument and substitute replacement values. Check if fields utilize prefix
        for (String entry : getStringArray("field")) {
            // Each entry is split at the first equals sign, so a=b=c gives field a and value b=c;
            // the field name is trimmed before the prefix rule.
            String field = StringUtils.substringBefore(entry, "=").trim();
            field = (prefix == null ? "" : field.startsWith(prefix) ? "" : prefix) + field;
            String value = CliUtils.convertNewLine(substitutionReplace(StringUtils.substringAfter(entry, "=")));
            if (CliUtils.isQuoted(value)) {
                value = CliUtils.stripQuotes(value, '\'');
            } else {
                // Unquoted values are trimmed; single quote a value to keep surrounding spaces
                value = value.trim();
            }
            parameters.put(lowerCaseKey ? field.toLowerCase() : field, value.replaceAll(specialDoubleQuote, "\""));
        }

        // return the parameters
        return parameters;
    }

    public String getBuildNumber() {
        // Zero or negative numbers mean the newest build, e.g. 0 gives "latest" and 12 gives "12".
        Integer number = getInt("number");
        return number <= 0 ? "latest" : number.toString();
    }

    public String getBuildNumber(String build) throws ClientException {
        // Get the build number from the build key contained in build and throw exception if it isn't valid
        String buildNumber = CliUtils.getDashSeparatedValue(build, 3);
        if (buildNumber.equals("")) {
            buildNumber = getBuildNumber();
        } else {
            // See if the build number is numeric. If not, throw exception
            try {
                Integer.parseInt(buildNumber);
            } catch (Exception e) {
                throw new ClientException(build + " is not a valid build key for this action. Should be a dash separated string with 3 parts and the last part numeric.");
            }
        }
    
        // Return the build number
        return buildNumber;
    }

    public String getBuildNumberNew(String build) throws ClientException {
        return getBuildNumberNew(build, true);
    }

    /**
     * Worked cases: AB-CD has 2 parts and a non-numeric last part, so the number comes from
     * getBuildNumber, or from the raw number parameter when defaultLast is false. AB-CD-JOB1-7
     * gives 7. AB-CD-JOB1-X fails the 4-part rule, and AB fails the part count. isCreatable also
     * accepts forms such as 1.5 as numeric.
     */
    public String getBuildNumberNew(String build, boolean defaultLast) throws ClientException {
        // Check build key and or build result key and return the build number if present and valid. If neither of these
        // are present or valid, throw client exception
        int numberOfParts = StringUtils.countMatches(build, "-") + 1;
        String lastPart = CliUtils.getLastPartOfSeparatedName(build);
        boolean hasBuildNumber = NumberUtils.isCreatable(lastPart);
        String buildNumber = hasBuildNumber ? lastPart : defaultLast ? getBuildNumber() : Integer.toString(getInt("number"));
    
        String errorMessage = build + " is not a valid build key for this action.";
        if (numberOfParts < 2 || numberOfParts > 4) {
            errorMessage = errorMessage + " Should be a dash separated string with 2, 3 or 4 parts.";
        } else if (numberOfParts > 3 && !hasBuildNumber) {
            errorMessage = errorMessage + " Should be a dash separated string with 3 or 4 parts and the last part numeric.";
        } else { // Valid
            errorMessage = null;
        }

        if (errorMessage != null) {
            throw new ClientException(errorMessage);
        }
        
        // Return the build number
        return buildNumber;
    }

    public String getRequiredBuildResultKeyFromParameters() throws ClientException {
        // For example, build ab-cd-12 becomes AB-CD-12, and ab-cd with no number parameter becomes
        // AB-CD-latest.
        return getBuildResultName(getRequiredString("build").toUpperCase());
    }

    /**
     * The second part must exist: AB-CD-12 gives AB-CD, while AB throws.
     */
    public String getBuildName(String build) throws ClientException {
        // Verify the build key
        String key = CliUtils.getDashSeparatedValue(build, 2);
        if (key.equals("")) {
            throw new ClientException(build + " is not a valid build key for this action. Should be a dash separated string with 2 or 3 parts.");
        }
        
        // Return the build key
        return CliUtils.getDashSeparatedValue(build, 1) + "-" + key;
    }

    public String get2PartName(String name) {
        // No checks are made; since a missing part comes back as an empty string, AB gives "AB-".
        return CliUtils.getDashSeparatedValue(name, 1) + "-" + CliUtils.getDashSeparatedValue(name, 2);
    }

    public void verify1PartName(String key) throws ClientException {
        // At least two characters, starting with an uppercase letter and with no lower-casing
        // done: AB1 passes, while A and ab fail.
        if (!key.matches("[A-Z][A-Z0-9]+")) {
            throw new ClientException("A plan key must consist of an uppercase letter followed by one or more uppercase alphanumeric characters. Value was " + CliUtils.quoteString(key) + ".");
        }
    }

    public void verify2PartName(String key) throws ClientException {
        // Exactly two parts: AB-CD passes, while AB and AB-CD-1 both throw.
        if (!CliUtils.getDashSeparatedValue(key, 3).equals("") || CliUtils.getDashSeparatedValue(key, 2).equals("")) {
            throw new ClientException(key + " is not a valid key for this action. Should be a 2-part, dash separated value.");
        }
    }

    public void verifyPlan(String plan) throws ClientException, RemoteRestException {
        // The format check runs before the plan helper is asked, so a malformed key throws here
        // first.
        verify2PartName(plan);
        getPlanHelper().verifyPlan(plan);
    }

    public String getBuildResultName(String build) throws ClientException {
        // Joins the 2-part key with the number from the third part or the parameters, e.g. AB-CD-7
        // gives AB-CD-7 and AB-CD with number 0 gives AB-CD-latest.
        return getBuildName(build) + "-" + getBuildNumber(build);
    }

    /**
     * Worked keys: AB-CD with job JOB1 and number 0 gives AB-CD-JOB1-latest. AB-CD-7 with no job
     * gives AB-CD-7, and with job J gives AB-CD-J-7. AB-CD-JOB1-7 with no job gives AB-CD-JOB1-7.
     * AB-CD with job J and number 5 gives AB-CD-J-5. AB-CD-7 with number 5 throws, and so does
     * AB-CD-JOB1 with job JOB2.
     */
    public String getBuildResultName(String build, String job, int number) throws ClientException {
        // Verify the hierarchy of the build key, job key and build result key
        String project = CliUtils.getDashSeparatedValue(build, 1);
        String plan = CliUtils.getDashSeparatedValue(build, 2);
        if (StringUtils.isBlank(plan)) {
            throw new ClientException(build + " is not a valid key for this action. Should be at least a 2-part, dash separated value.");
        }
        String resultName = project + "-" + plan;

        // A number parameter is not allowed together with a build number in the key
        String part3 = CliUtils.getDashSeparatedValue(build, 3);
        // isDigits is false for an empty part, so a key without a third part is treated as having
        // no number.
        boolean part3IsNumber = NumberUtils.isDigits(part3);
        String part4 = CliUtils.getDashSeparatedValue(build, 4);
        if (StringUtils.isNotBlank(part4) && !NumberUtils.isDigits(part4)) {
            throw new ClientException(build + " is not a valid key for this action. Should have a number in the last part.");
        }
        if (number > 0 && part3IsNumber) {
            throw new ClientException(build + " is not a valid key for this action.");
        }

        if (StringUtils.isNotBlank(job)) {
            resultName = resultName + "-" + job;
            if (StringUtils.isNotBlank(part3) && !part3IsNumber) {
                throw new ClientException(build + " with job also specified is not a valid key for this action.");
            }
        }
    
        if (StringUtils.isNotBlank(part3)) {
            resultName = resultName + "-" + part3;
        }

        // A positive number wins. Otherwise a numeric fourth part ends the key, or else a numeric
        // third part, already appended above. Otherwise "latest" is added, so the result always
        // ends in a number or "latest".
        if (number > 0) {
            resultName = resultName + "-" + Integer.toString(number);
        } else if (StringUtils.isNotBlank(part4)) {
            resultName = resultName + "-" + part4;
        } else if (!part3IsNumber) {
            resultName = resultName + "-latest";
        }

        return resultName;
    }

    public String cleanKey(String name) throws ClientException {
        // Spaces, dots, underscores, commas, parentheses and angle and square brackets are removed
        // before upper-casing; dashes are kept. For example, "My Plan (v2)" becomes MYPLANV2,
        // while a-b becomes A-B and then fails validation.
        String key = name.replaceAll("[ ._,()<>\\[\\]]", "").toUpperCase();
        validateKey(key);
        return key;
    }

    public void validateKey(String key) throws ClientException {
        // Same rule as verify1PartName: an uppercase letter followed by at least one uppercase
        // letter or digit.
        if (!key.matches("[A-Z][A-Z0-9]+")) {
            throw new ClientException("Key is invalid: " + key + ". A key must consist of an uppercase letter followed by one or more uppercase alphanumeric characters.");
        }
    }

    public String cleanKey1PartName(String name) throws ClientException {
        // Strip out dashes to remove all parts, allowing key to be defaulted
        return cleanKey(name.replace("-", ""));
    }

    protected String getFavouriteParameter() {
        // The favourite fragment is returned when either spelling of the flag is set; otherwise
        // the result is empty.
        return isFavorite() ? "&favourite" : "";
    }

    public void validateReleaseForProjectVariables(RemoteProject remoteProject) throws ClientException, RemoteRestException {
        // A null project skips the check; any project requires 7.1 or higher and throws otherwise.
        if (remoteProject != null) {
            validateRelease("7.1", true, null);
        }
    }

    public boolean validateRelease(String version, boolean throwException, String messageSegment) throws ClientException, RemoteRestException {
        // With throwException false an older server gives false; otherwise it throws. A message
        // segment is inserted before "for this action."
        if (!checkRelease(version)) {
            if (throwException) {
                throw new ClientException(StringUtils.capitalize(getClientName()) + " " + version + " or higher is required" + (StringUtils.isBlank(messageSegment) ? "" : " " + messageSegment) + " for this action.");
            }
            return false;
        }

        return true;
    }

    public boolean checkRelease(String version) throws ClientException, RemoteRestException {
        // The server version may be fetched here on first use, then compared with the required
        // version as dot-separated parts.
        return CliUtils.compareSeparatedGreaterThanOrEqual(getRemoteServerInfo().getVersion(), version, ".");
    }

    /**
     * Carries only a message; as a ClientSpecificException subtype it can be caught apart from
     * other client errors.
     */
    public static class ResultException extends ClientSpecificException {
        private static final long serialVersionUID = 1L;

        public ResultException(String message) {
            super(message);
        }
    }

    /**
     * A failed lookup throws before anything is cached, so it is repeated on the next call. A
     * non-null client of another type gets the "must reference a Bitbucket client" message, while
     * a null one gets the "must be a URL or a valid configuration entry" message.
     */
    public BitbucketClient getBitbucketClient() throws RemoteRestException, ClientException {
        if (bitbucketClient == null) {
            String targetServer = getTargetServerParameter();
            CliClient tempClient = ActionManager.getClientForSite(getBase(), targetServer);
            if (!(tempClient instanceof BitbucketClient)) {
                String message = "targetServer parameter " + CliUtils.quoteString(targetServer);
                message = message + (tempClient != null ? " must reference a Bitbucket client." : " must be a URL or a valid configuration entry.");
                throw new ClientException(message);
            }
            bitbucketClient = (BitbucketClient)tempClient;
        }

        return bitbucketClient;
    }
}
