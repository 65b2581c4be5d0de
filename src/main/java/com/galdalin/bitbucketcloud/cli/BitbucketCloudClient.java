/*
 * Bitbucket Cloud command-line client that turns an action string plus named parameters into calls
 * on REST API helper objects. handleRequest first gives the action to the superclass; only when
 * that yields null does it check credentials and dispatch to the matching helper. The parameter
 * resolvers turn the workspace, repository, environment, pipeline and step parameters into remote
 * entities, calling the API as needed. Each helper, the Confluence target client and the server
 * info are created on first use and then reused for the life of the client. renderRequest resolves
 * the workspace or repository first so that its replacement variables are set before the request
 * text is rendered.
 */
package com.galdalin.bitbucketcloud.cli;

import com.galdalin.bitbucketcloud.cli.helpers.BranchHelper;
import com.galdalin.bitbucketcloud.cli.helpers.BuildStatusHelper;
import com.galdalin.bitbucketcloud.cli.helpers.CommitHelper;
import com.galdalin.bitbucketcloud.cli.helpers.DeploymentHelper;
import com.galdalin.bitbucketcloud.cli.helpers.DownloadHelper;
import com.galdalin.bitbucketcloud.cli.helpers.ExportHelper;
import com.galdalin.bitbucketcloud.cli.helpers.PipelineCacheHelper;
import com.galdalin.bitbucketcloud.cli.helpers.PipelineHelper;
import com.galdalin.bitbucketcloud.cli.helpers.PipelineStepHelper;
import com.galdalin.bitbucketcloud.cli.helpers.ProjectHelper;
import com.galdalin.bitbucketcloud.cli.helpers.PullRequestHelper;
import com.galdalin.bitbucketcloud.cli.helpers.RepositoryHelper;
import com.galdalin.bitbucketcloud.cli.helpers.RunnerHelper;
import com.galdalin.bitbucketcloud.cli.helpers.SourceHelper;
import com.galdalin.bitbucketcloud.cli.helpers.UserHelper;
import com.galdalin.bitbucketcloud.cli.helpers.VariableHelper;
import com.galdalin.bitbucketcloud.cli.helpers.WorkspaceHelper;
import com.galdalin.bitbucketcloud.cli.objects.RemoteEnvironment;
import com.galdalin.bitbucketcloud.cli.objects.RemotePipeline;
import com.galdalin.bitbucketcloud.cli.objects.RemotePipelineState;
import com.galdalin.bitbucketcloud.cli.objects.RemotePipelineStep;
import com.galdalin.bitbucketcloud.cli.objects.RemoteRepository;
import com.galdalin.bitbucketcloud.cli.objects.RemoteRunner;
import com.galdalin.bitbucketcloud.cli.objects.RemoteWorkspace;
import com.galdalin.bitbucketcloud.cli.requesthelpers.RequestHelper;
import com.galdalin.cli.cli.CliClient;
import com.galdalin.cli.cli.objects.DateSelection;
import com.galdalin.common.cli.ActionManager;
import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.UuidKeyNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.remote.cli.DefaultRemoteClient;
import com.galdalin.remote.cli.objects.ServerInfo;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Client for the API at a fixed host, so any configured server value is not used for REST calls.
 * Every helper receives this client, so helpers read parameters and issue requests through it.
 */
public class BitbucketCloudClient
		extends DefaultRemoteClient {
	/**
	 * Each helper field stays null until its getter is first called; after that the same instance
	 * is returned on every call.
	 */
	protected ProjectHelper projectHelper;
	protected RepositoryHelper repositoryHelper;
	protected SourceHelper sourceHelper;
	protected CommitHelper commitHelper;
	/**
	 * Resolved from the targetServer parameter on first use and kept, so later calls skip the
	 * lookup even if the parameter changes.
	 */
	protected ConfluenceClient confluenceClient;
	protected BranchHelper branchHelper;
	protected PullRequestHelper pullRequestHelper;
	protected PipelineHelper pipelineHelper;
	protected PipelineCacheHelper pipelineCacheHelper;
	protected PipelineStepHelper pipelineStepHelper;
	protected RunnerHelper runnerHelper;
	protected BuildStatusHelper buildStatusHelper;
	protected UserHelper userHelper;
	protected WorkspaceHelper workspaceHelper;
	protected DeploymentHelper deploymentHelper;
	protected VariableHelper variableHelper;
	protected DownloadHelper downloadHelper;
	protected ExportHelper exportHelper;

	/**
	 * Unlike the helpers, a new RequestHelper is built on every call, with the public API path
	 * prefix "/2.0".
	 */
	@Override
	public RequestHelper getRequestHelper() {
		return new RequestHelper(this, "/2.0");
	}

	/**
	 * Same construction as getRequestHelper, but requests go under the "/internal" path prefix
	 * instead of the versioned API.
	 */
	public RequestHelper getInternalRequestHelper() {
		return new RequestHelper(this, "/internal");
	}

	public BitbucketCloudClient(Base base) {
		super(base);
	}

	@Override
	public String getDefaultServiceExtension() {
		return "/rest/api";
	}

	/**
	 * Looks up the client for the targetServer parameter through ActionManager and accepts it only
	 * if it is a Confluence client. For example, a configuration entry that names a different
	 * client type gives the "must reference a Confluence client" error, while a value that
	 * resolves to nothing gives the "must be a URL or a valid configuration entry" error.
	 */
	public ConfluenceClient getConfluenceTargetClient()
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		if (confluenceClient == null) {
			String targetServer = getTargetServerParameter();
			CliClient tempClient = ActionManager.getClientForSite(getBase(), targetServer);
			// instanceof is false for null, so this single test rejects both a missing client and
			// one of the wrong type; the ternary then picks the message.
			if (!(tempClient instanceof ConfluenceClient)) {
				throw new Exceptions.ClientException((tempClient != null)
						? "targetServer parameter " + CliUtils.quoteString(targetServer)
						+ " must reference a Confluence client."
						: "targetServer parameter " + CliUtils.quoteString(targetServer)
						+ " must be a URL or a valid configuration entry.");
			}
			// Cached only after the type check passes, so a failed lookup is retried on the next
			// call.
			confluenceClient = (ConfluenceClient) tempClient;
		}
		return confluenceClient;
	}

	/**
	 * Fixed API host; all REST requests are built against it, whatever server the user configured.
	 */
	@Override
	public String getServer() {
		return "https://api.bitbucket.org";
	}

	/**
	 * Web host rather than the API host, kept apart from getServer for requests that target the
	 * site pages.
	 */
	public String getServerPseudoRequest() {
		return "https://bitbucket.org";
	}

	/**
	 * Lazy getter: creates the helper bound to this client on the first call and returns the
	 * cached instance afterwards; the getters below follow the same pattern.
	 */
	public ProjectHelper getProjectHelper() {
		if (projectHelper == null) {
			projectHelper = new ProjectHelper(this);
		}
		return projectHelper;
	}

	public RepositoryHelper getRepositoryHelper() {
		if (repositoryHelper == null) {
			repositoryHelper = new RepositoryHelper(this);
		}
		return repositoryHelper;
	}

	public SourceHelper getSourceHelper() {
		if (sourceHelper == null) {
			sourceHelper = new SourceHelper(this);
		}
		return sourceHelper;
	}

	public CommitHelper getCommitHelper() {
		if (commitHelper == null) {
			commitHelper = new CommitHelper(this);
		}
		return commitHelper;
	}

	public WorkspaceHelper getWorkspaceHelper() {
		if (workspaceHelper == null) {
			workspaceHelper = new WorkspaceHelper(this);
		}
		return workspaceHelper;
	}

	public BranchHelper getBranchHelper() {
		if (branchHelper == null) {
			branchHelper = new BranchHelper(this);
		}
		return branchHelper;
	}

	public PullRequestHelper getPullRequestHelper() {
		if (pullRequestHelper == null) {
			pullRequestHelper = new PullRequestHelper(this);
		}
		return pullRequestHelper;
	}

	public PipelineHelper getPipelineHelper() {
		if (pipelineHelper == null) {
			pipelineHelper = new PipelineHelper(this);
		}
		return pipelineHelper;
	}

	public PipelineCacheHelper getPipelineCacheHelper() {
		if (pipelineCacheHelper == null) {
			pipelineCacheHelper = new PipelineCacheHelper(this);
		}
		return pipelineCacheHelper;
	}

	public PipelineStepHelper getPipelineStepHelper() {
		if (pipelineStepHelper == null) {
			pipelineStepHelper = new PipelineStepHelper(this);
		}
		return pipelineStepHelper;
	}

	public RunnerHelper getRunnerHelper() {
		if (runnerHelper == null) {
			runnerHelper = new RunnerHelper(this);
		}
		return runnerHelper;
	}

	public BuildStatusHelper getBuildStatusHelper() {
		if (buildStatusHelper == null) {
			buildStatusHelper = new BuildStatusHelper(this);
		}
		return buildStatusHelper;
	}

	public UserHelper getUserHelper() {
		if (userHelper == null) {
			userHelper = new UserHelper(this);
		}
		return userHelper;
	}

	public DeploymentHelper getDeploymentHelper() {
		if (deploymentHelper == null) {
			deploymentHelper = new DeploymentHelper(this);
		}
		return deploymentHelper;
	}

	public VariableHelper getVariableHelper() {
		if (variableHelper == null) {
			variableHelper = new VariableHelper(this);
		}
		return variableHelper;
	}

	public DownloadHelper getDownloadHelper() {
		if (downloadHelper == null) {
			downloadHelper = new DownloadHelper(this);
		}
		return downloadHelper;
	}

	public ExportHelper getExportHelper() {
		if (exportHelper == null) {
			exportHelper = new ExportHelper(this);
		}
		return exportHelper;
	}

	/**
	 * Name under which this client type is known to the shared CLI framework.
	 */
	@Override
	public String getClientName() {
		return "bitbucketcloud";
	}

	/**
	 * Credentials are only checked when no token is set; a supplied token skips every check. With
	 * shareParentConfig and a parent of the same class, the check moves to the parent, which may
	 * in turn defer to its own parent. Otherwise, unless the user is "anonymous" in any letter
	 * case, token and password are passed to verifyRequired.
	 */
	protected void verifyRequiredParameters()
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		if (getStringOrNull("token") == null) {
			if (shareParentConfig && (getParentClient() instanceof com.galdalin.bitbucketcloud.cli.BitbucketCloudClient)) {
				((com.galdalin.bitbucketcloud.cli.BitbucketCloudClient) getParentClient()).verifyRequiredParameters();
			} else if (!"anonymous".equalsIgnoreCase(getUser())) {
				verifyRequired("token", "password");
			}
		}
	}

	/**
	 * Runs the superclass handler first; a non-null result there means the action was already
	 * handled and is returned as is. Only otherwise is the action parsed and dispatched, and an
	 * action that matches no case below leaves result null for the caller.
	 */
	@Override
	public String handleRequest(String actionString)
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		String result = super.handleRequest(actionString);
		if (result == null) {
			Action action = Action.toAction(actionString);
			// Done before any case runs, because most cases resolve parameters such as the
			// repository through API calls that need credentials.
			verifyRequiredParameters();
			// The outer switch has only a default branch, so every action goes straight to the
			// inner switch.
			switch (action) {
				default:
					switch (action) {
						case GETUSER:
							result = getUserHelper().getUser(getString("userId"));
							break;
						// Workspace, role, query, output format, limit and regex filter go to the
						// repository list; an absent workspace means all workspaces.
						case GETREPOSITORYLIST:
							result = getRepositoryHelper()
									.getRepositoryList(getWorkspaceListFromParameter(), getStringOrNull("role"),
											getStringOrNull("query"), getInteger("outputFormat"),
											getInteger("limit"), getRegexPattern());
							break;
						case GETREPOSITORY:
							result = getRepositoryHelper().getRepository(getRequiredRepository());
							break;
						// runFromSetUp is called before the helper resolves and iterates the list
						// it will run actions against.
						case RUNFROMREPOSITORYLIST:
							runFromSetUp();
							result = getRepositoryHelper().runFromRepositoryList(getWorkspaceListFromParameter(),
									getInteger("limit"),getRegexPattern());
							break;
						case GETDEPLOYMENTLIST:
							result = getDeploymentHelper()
									.getDeploymentList(getRequiredRepository(), getInteger("limit"),getRegexPattern());
							break;
						case RUNFROMDEPLOYMENTLIST:
							result = getDeploymentHelper()
									.runFromDeploymentList(getRequiredRepository(), getInteger("limit"),getRegexPattern());
							break;
						case GETENVIRONMENT:
							result = getDeploymentHelper()
									.getEnvironment(getRequiredRepository(), getRequiredString("environment", "name"));
							break;
						// The type string is converted through RemoteEnvironment.TYPE before the
						// call; continue is passed through to the helper.
						case ADDENVIRONMENT:
							result = getDeploymentHelper()
									.addEnvironment(getRequiredRepository(), getRequiredString("environment", "name"),
											RemoteEnvironment.TYPE.to(getRequiredString("type")),
											getFlag("continue"));
							break;
						case REMOVEENVIRONMENT:
							result = getDeploymentHelper()
									.removeEnvironment(getRequiredRepository(), getRequiredString("environment", "name"),
											getFlag("continue"));
							break;
						case GETENVIRONMENTLIST:
							result = getDeploymentHelper()
									.getEnvironmentList(getRequiredRepository(), getInteger("limit"),getRegexPattern());
							break;
						case RUNFROMENVIRONMENTLIST:
							result = getDeploymentHelper()
									.runFromEnvironmentList(getRequiredRepository(), getInteger("limit"),getRegexPattern());
							break;
						case GETFILELIST:
							result = getSourceHelper()
									.getFileList(getRequiredRepository(), getString("path"), getString("revision"),
											getFlag("descendents"), getInteger("outputFormat"),
											getInteger("limit"), getRegexPattern());
							break;
						case GETSOURCE:
							result = getSourceHelper().getSource(getRequiredRepository(), getRequiredString("path"),
									getString("revision"), getString("file"));
							break;
						// Publishes repository source into Confluence; the space, title, parent
						// and replace values describe the target page, and descendents and limit
						// control how much of the path is included.
						case PUBLISHSOURCE:
							result = getSourceHelper()
									.publishSource(getRequiredRepository(), getRequiredString("path"),
											getString("revision"), getRequiredString("space"),
											getRequiredString("title"),
											getString("parent"), getFlag("descendents"),
											getFlag("replace"), getInteger("limit"), getRegexPattern());
							break;
						case GETWORKSPACE:
							result = getWorkspaceHelper().getWorkspace(getRequiredString("workspace"), getInteger("outputFormat"));
							break;
						case GETWORKSPACELIST:
							result = getWorkspaceHelper().getWorkspaceList(getInteger("limit"),getRegexPattern());
							break;
						case RUNFROMWORKSPACELIST:
							runFromSetUp();
							result = getWorkspaceHelper().runFromWorkspaceList(getInteger("limit"),getRegexPattern());
							break;
						case GETPROJECT:
							result = getProjectHelper()
									.getProject(getRequiredString("workspace"), getRequiredString("project"));
							break;
						case GETPROJECTLIST:
							result = getProjectHelper()
									.getProjectList(getWorkspaceListFromParameter(), getInteger("outputFormat"),
											getInteger("limit"), getRegexPattern());
							break;
						case RUNFROMPROJECTLIST:
							runFromSetUp();
							result = getProjectHelper().runFromProjectList(getWorkspaceListFromParameter(),getInteger("limit"),getRegexPattern());
							break;
						// The project key comes from project or, failing that, name; description
						// has its newline escapes converted before sending.
						case CREATEPROJECT:
							result = getProjectHelper()
									.createProject(getRequiredString("workspace"),
											getRequiredString("project", "name"),
											getString("name"), CliUtils.convertNewLine(getString("description")),
											getFlag("public"));
							break;
						// Only parameters that are present are sent: description is converted only
						// when given, else null. Visibility is null when neither public nor
						// private is given, true only for public alone, and false for private
						// alone or when both are given; for example public plus private yields
						// false.
						case UPDATEPROJECT:
							result = getProjectHelper()
									.updateProject(getRequiredString("workspace"), getRequiredString("project"),
											getStringOrNull("name"), (getFlag("description"))
															? CliUtils.convertNewLine(getString("description")) : null,
											(getFlag("public") || getFlag("private"))
													? (getFlag("public") && !getFlag("private")) : null);
							break;
						case DELETEPROJECT:
							result = getProjectHelper()
									.deleteProject(getRequiredString("workspace"), getRequiredString("project"),
											getFlag("continue"));
							break;
						case GETBRANCH:
							// Branch lookups take a repository list, so one repository, a full key
							// or "@all" are all accepted.
							result = getBranchHelper()
									.getBranch(getRepositoryListFromParameters(), getRequiredString("branch"));
							break;
						case GETBRANCHLIST:
							result = getBranchHelper()
									.getBranchList(getRepositoryListFromParameters(), getInteger("limit"),getRegexPattern());
							break;
						case RUNFROMBRANCHLIST:
							runFromSetUp();
							result = getBranchHelper()
									.runFromBranchList(getRepositoryListFromParameters(), getInteger("limit"),getRegexPattern());
							break;
						case CREATEBRANCH:
							result = getBranchHelper()
									.createBranch(getRequiredRepository(),
											getRequiredString("branch", "name"),
											getString("type"), getRequiredString("from"),
											getFlag("continue"));
							break;
						case DELETEBRANCH:
							result = getBranchHelper()
									.deleteBranch(getRequiredRepository(), getRequiredString("branch"),
											getFlag("continue"));
							break;
						case GETPULLREQUEST:
							result = getPullRequestHelper()
									.getPullRequest(getRequiredRepository(), getRequiredString("pullRequest"));
							break;
						case RUNFROMPULLREQUESTLIST:
							runFromSetUp();
							result = getPullRequestHelper().runFromPullRequestList(getRepositoryListFromParameters(), getStringOrNull("state"),
									getInteger("limit"),getRegexPattern());
							break;
						case GETPULLREQUESTLIST:
							result = getPullRequestHelper()
									.getPullRequestList(getRepositoryListFromParameters(), getStringOrNull("state"),
											getInteger("limit"),getRegexPattern());
							break;
						case CREATEPULLREQUEST:
							result = getPullRequestHelper().createPullRequest(getRequiredRepository(),
											getRequiredString("pullRequest", "name"),
											CliUtils.convertNewLine(getString("description")), getRequiredString("from"),
											getString("to"), getStringArray("reviewers"));
							break;
						case UPDATEPULLREQUEST:
							result = getPullRequestHelper().updatePullRequest(getRequiredRepository(), getRequiredString("pullRequest"),
											getString("name"),
											CliUtils.convertNewLine(getString("description")), getString("from"),
											getString("to"), getStringArray("reviewers"));
							break;
						// The four pull request state changes share modifyPullRequest and differ
						// only in the verb string passed to it.
						case APPROVEPULLREQUEST:
							result = getPullRequestHelper()
									.modifyPullRequest(getRequiredRepository(), getRequiredString("pullRequest"),
											"approve", getFlag("continue"));
							break;
						case UNAPPROVEPULLREQUEST:
							result = getPullRequestHelper()
									.modifyPullRequest(getRequiredRepository(), getRequiredString("pullRequest"),
											"unapprove", getFlag("continue"));
							break;
						case DECLINEPULLREQUEST:
							result = getPullRequestHelper()
									.modifyPullRequest(getRequiredRepository(), getRequiredString("pullRequest"),
											"decline", getFlag("continue"));
							break;
						case MERGEPULLREQUEST:
							result = getPullRequestHelper()
									.modifyPullRequest(getRequiredRepository(), getRequiredString("pullRequest"),
											"merge", getFlag("continue"));
							break;
						case GETCOMMIT:
							result = getCommitHelper().getCommit(getRequiredRepository(), getRequiredString("commit"));
							break;
						case GETCOMMITLIST:
							// Uses getIntegerOrNull, so an absent limit reaches the helper as null
							// rather than as an integer value.
							result = getCommitHelper()
									.getCommitList(getRepositoryListFromParameters(), getIntegerOrNull("limit"),getRegexPattern());
							break;
						// Commit content comes from the data parameter or the file parameter; the
						// target path is required, while message name and branch are optional.
						case CREATECOMMIT:
							result = getCommitHelper()
									.createCommit(getRequiredRepository(), getString("name"),
											getString("branch"), getRequiredString("path"),
											getString("data"), getFileParameter());
							break;
						case APPROVECOMMIT:
							result = getCommitHelper()
									.modifyCommit(getRequiredRepository(), getRequiredString("commit"),
											"approve", getFlag("continue"));
							break;
						case UNAPPROVECOMMIT:
							result = getCommitHelper()
									.modifyCommit(getRequiredRepository(), getRequiredString("commit"),
											"unapprove", getFlag("continue"));
							break;
						case RUNFROMCOMMITLIST:
							result = getCommitHelper()
									.runFromCommitList(getRepositoryListFromParameters(), getInteger("limit"),getRegexPattern());
							break;
						case GETPIPELINE:
							result = getPipelineHelper()
									.getPipeline(getRequiredPipeline(), getFlag("wait"), getInteger("timeout"),
											getPipelineStateParameter(), getInteger("outputFormat"));
							break;
						case GETPIPELINELIST:
							result = getPipelineHelper()
									.getPipelineList(getRepositoryListFromParameters(), getStringOrNull("state"), getStringOrNull("branch"),
											getStringOrNull("commit"), getStringOrNull("selector"), getDateSelectionFromParameters(),
											getInteger("limit"),getRegexPattern());
							break;
						// At least one of pullRequest, branch or commit must be present before the
						// pipeline is started; selectorType is lowercased before being passed on.
						case STARTPIPELINE:
							verifyRequired("pullRequest", "branch", "commit");
							result = getPipelineHelper().startPipeline(getRequiredRepository(), getStringOrNull("branch"), getStringOrNull("commit"),
											getStringOrNull("pullRequest"), getStringOrNull("selector"), getString("selectorType").toLowerCase(),
											getFlag("wait"), getInteger("timeout"), getPipelineStateParameter(), getStringOrNull("reference"));
							break;
						case RESTARTPIPELINE:
							result = getPipelineHelper().restartPipeline(getRequiredPipeline(), getFlag("wait"), getInteger("timeout"),
											getPipelineStateParameter());
							break;
						case STOPPIPELINE:
							result = getPipelineHelper().stopPipeline(getRequiredPipeline(), getFlag("continue"));
							break;
						case RUNFROMPIPELINELIST:
							runFromSetUp();
							result = getPipelineHelper()
									.runFromPipelineList(getRepositoryListFromParameters(), getStringOrNull("state"), getStringOrNull("branch"),
											getStringOrNull("commit"), getStringOrNull("selector"), getDateSelectionFromParameters(),
											getInteger("limit"),getRegexPattern());
							break;
						// The step is resolved through its pipeline, which itself needs a
						// repository, so repository, pipeline and step are all required.
						case GETPIPELINESTEP:
							result = getPipelineStepHelper()
									.getPipelineStep(getRequiredPipelineStep(), getFlag("wait"), getInteger("timeout"),
											getPipelineStateParameter());
							break;
						case STARTPIPELINESTEP:
							result = getPipelineStepHelper().startPipelineStep(getRequiredPipelineStep(), getFlag("wait"), getInteger("timeout"),
									getPipelineStateParameter(), getFlag("redeploy"), getFlag("continue"));
							break;
						case GETPIPELINESTEPLIST:
							result = getPipelineStepHelper().getPipelineStepList(getRequiredPipeline(), getInteger("limit"),getRegexPattern());
							break;
						case RUNFROMPIPELINESTEPLIST:
							runFromSetUp();
							result = getPipelineStepHelper().runFromPipelineStepList(getRequiredPipeline(), getInteger("limit"),getRegexPattern());
							break;
						case GETPIPELINECACHELIST:
							result = getPipelineCacheHelper().getPipelineCacheList(getRepositoryListFromParameters(), getInteger("limit"),getRegexPattern());
							break;
						case GETPIPELINECACHE:
							result = getPipelineCacheHelper()
									.getPipelineCache(getRequiredRepository(), getRequiredFileParameter(), getRequiredString("name"));
							break;
						case REMOVEPIPELINECACHE:
							result = getPipelineCacheHelper()
									.removePipelineCache(getRequiredRepository(), getRequiredString("name"), getFlag("continue"));
							break;
						case ADDDOWNLOAD:
							result = getDownloadHelper()
									.addDownload(getRepository(), getRequiredFileParameter(), getString("name"));
							break;
						case REMOVEDOWNLOAD:
							result = getDownloadHelper()
									.removeDownload(getRequiredRepository(), getRequiredString("name"),
											getFlag("continue"));
							break;
						case GETDOWNLOAD:
							result = getDownloadHelper()
									.getDownload(getRequiredRepository(), getRequiredFileParameter(), getString("name"));
							break;
						case GETDOWNLOADLIST:
							// Requires workspace or repository before the repository list is
							// resolved.
							verifyRequired("workspace", "repository");
							result = getDownloadHelper()
									.getDownloadList(getRepositoryListFromParameters(), getDateSelectionFromParameters(), getInteger("limit"),getRegexPattern(),getString("dateFormat"));
							break;
						case RUNFROMDOWNLOADLIST:
							result = getDownloadHelper()
									.runFromDownloadList(getRequiredRepository(), getDateSelectionFromParameters(), getInteger("limit"),getRegexPattern());
							break;
						case GETVARIABLELIST:
							result = getVariableHelper().getVariableList(getWorkspaceOrRepositoryOrEnvironmentList(), getInteger("limit"),getRegexPattern());
							break;
						// The three variable actions share addOrRemoveVariables and differ in the
						// action constant and flags: adding never appends, and removing ignores
						// secured, replace and append.
						case ADDVARIABLES:
							result = getVariableHelper()
									.addOrRemoveVariables(getWorkspaceOrRepositoryOrEnvironment(), getPropertyFileParameter(),
											VariableHelper.VARIABLE_ACTION.ADD, getFlag("secured"), getFlag("replace"), false);
							break;
						case UPDATEVARIABLES:
							result = getVariableHelper()
									.addOrRemoveVariables(getWorkspaceOrRepositoryOrEnvironment(), getPropertyFileParameter(),
											VariableHelper.VARIABLE_ACTION.UPDATE, getFlag("secured"), getFlag("replace"), getFlag("append"));
							break;
						case REMOVEVARIABLES:
							result = getVariableHelper()
									.addOrRemoveVariables(getWorkspaceOrRepositoryOrEnvironment(), getPropertyFileParameter(),
											VariableHelper.VARIABLE_ACTION.REMOVE, false, false, false);
							break;
						// The label set always includes self.hosted and must name a runner type,
						// as enforced in getLabelSetFromParameters.
						case ADDRUNNER:
							result = getRunnerHelper().addRunner(getRequiredWorkspaceOrRepository(),
									getRequiredString("name"), getLabelSetFromParameters());
							break;
						case REMOVERUNNER:
							verifyRequired("workspace", "repository");
							result = getRunnerHelper()
									.removeRunner(getRequiredWorkspaceOrRepository(), getRequiredString("name"));
							break;
						// Runner queries resolve workspace and repository parameters separately,
						// so either or both may be given; a blank one becomes null in the pair.
						case GETRUNNER:
							verifyRequired("workspace", "repository");
							result = getRunnerHelper()
									.getRunner(getWorkspaceAndRepositoryListsFromParameters(), getRequiredString("name"));
							break;
						case GETRUNNERLIST:
							verifyRequired("workspace", "repository");
							result = getRunnerHelper()
									.getRunnerList(getWorkspaceAndRepositoryListsFromParameters(), getInteger("outputFormat"),
											getInteger("limit"),getRegexPattern());
							break;
						case RUNFROMRUNNERLIST:
							verifyRequired("workspace", "repository");
							runFromSetUp();
							result = getRunnerHelper()
									.runFromRunnerList(getWorkspaceAndRepositoryListsFromParameters(), getInteger("limit"),getRegexPattern());
							break;
						// Uses getLimitParameter rather than the raw limit integer used by the
						// other list actions.
						case GETBUILDSTATUSLIST:
							result = getBuildStatusHelper()
									.getBuildStatusList(getRequiredRepository(), getRequiredString("branch"),getLimitParameter(),getRegexPattern());
							break;
						// The export target is the workspace, the repository, or an environment of
						// that repository.
						case EXPORTDATA:
							verifyRequired("workspace", "repository");
							result = getExportHelper()
									.exportData(getWorkspaceOrRepositoryOrEnvironment());
							break;
					}
					break;
			}
		}
		return result;
	}

	/**
	 * Looks up the workspace named by the required workspace parameter through the workspace
	 * helper.
	 */
	protected RemoteWorkspace getWorkspace()
			throws Exceptions.RemoteRestException, Exceptions.ClientException {
		return getWorkspaceHelper().getWorkspace(getRequiredString("workspace"), true);
	}

	/**
	 * Repository may be absent here. When the workspace and repository values form a full key, the
	 * repository is fetched directly by that key; otherwise it is searched for in the workspace
	 * list, which defaults to all workspaces.
	 */
	protected RemoteRepository getRepository()
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		String repository = getString("repository");
		if(getRepositoryHelper().hasFullKey(getString("workspace"), repository)){
			return getRepositoryHelper().getRepositoryByFullKey(repository);
		}else{
			return getRepositoryHelper().getRepository(getWorkspaceListFromParameter(), repository, true);
		}
	}

	/**
	 * Same resolution as getRepository, but fails with a parameter error when repository is not
	 * given.
	 */
	public RemoteRepository getRequiredRepository()
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		String repository = getRequiredString("repository");
		if(getRepositoryHelper().hasFullKey(getString("workspace"), repository)){
			return getRepositoryHelper().getRepositoryByFullKey(repository);
		}else{
			return getRepositoryHelper().getRepository(getWorkspaceListFromParameter(), repository, true);
		}
	}

	/**
	 * When both parameters are present the repository wins, because only the presence of
	 * repository is tested.
	 */
	protected UuidKeyNameEntity getRequiredWorkspaceOrRepository()
			throws Exceptions.RemoteRestException, Exceptions.ClientException {
		verifyRequired("workspace", "repository");
		return (getFlag("repository")) ? getRepository() : getWorkspace();
	}

	/**
	 * A repository takes precedence over a workspace, and an environment narrows the repository
	 * further to one of its deployment environments. hasEnvironment is called first, so an
	 * environment given without a repository fails before any lookup.
	 */
	protected UuidKeyNameEntity getWorkspaceOrRepositoryOrEnvironment()
			throws Exceptions.RemoteRestException, Exceptions.ClientException {
		verifyRequired("workspace", "repository");

		boolean hasEnvironment = hasEnvironment();

		UuidKeyNameEntity entry;
		if (getFlag("repository")) {
			entry = getRepository();
			if (hasEnvironment) {
				// The environment is looked up inside the repository just resolved, so the cast
				// holds: entry is always a repository on this branch.
				entry = getDeploymentHelper().getEnvironmentInternal((RemoteRepository)entry, getString("environment"), true);
			}
		} else {
			entry = getWorkspace();
		}
		return entry;
	}

	protected List<UuidKeyNameEntity> getWorkspaceOrRepositoryOrEnvironmentList()
			throws Exceptions.RemoteRestException, Exceptions.ClientException {
		verifyRequired("workspace", "repository");

		boolean hasEnvironment = hasEnvironment();

		List<UuidKeyNameEntity> list = new ArrayList<>();
		if (hasEnvironment && "@all".equals(getString("environment"))) {
			list.addAll(getDeploymentHelper().getEnvironmentListInternal(getRepository(), Integer.MAX_VALUE, null));
		} else {
			list.add(getWorkspaceOrRepositoryOrEnvironment());
		}
		return list;
	}

	/**
	 * Reports whether an environment was given, and rejects an environment without a repository,
	 * since environments only exist within a repository.
	 */
	protected boolean hasEnvironment() throws Exceptions.ParameterClientException {
		boolean hasEnvironment = getFlag("environment");
		if (hasEnvironment && !getFlag("repository")) {
			throw new Exceptions.ParameterClientException("Repository parameter is required when environment parameter is specified.");
		}
		return hasEnvironment;
	}

	public boolean isWorkspaceAllDefault() {
		String workspace = getStringOrNull("workspace");
		return (workspace == null) || workspace.equalsIgnoreCase("@all");
	}

	public boolean isSingleRepository() {
		boolean result = !isWorkspaceAllDefault();
		if (result) {
			String repository = getStringOrNull("repository");
			result = (repository != null) && !repository.equalsIgnoreCase("@all");
		}
		return result;
	}

	public List<RemoteWorkspace> getWorkspaceListFromParameter()
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		String workspace = getStringOrNull("workspace");
		if (workspace == null) {
			workspace = "@all";
		}
		return getWorkspaceHelper().getWorkspaceListSupportAll(workspace);
	}

	public List<RemoteRepository> getRepositoryListFromParameters()
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		String repository = getRequiredString("repository");

		if(getRepositoryHelper().hasFullKey(repository)){
			List<RemoteRepository> list=new ArrayList<>();
			list.add(getRepositoryHelper().getRepositoryByFullKey(repository));
			return list;
		}else{
			return getRepositoryHelper().getRepositoryListSupportAll(getWorkspaceListFromParameter(), repository);
		}
	}

	protected Pair<List<RemoteWorkspace>,List<RemoteRepository>> getWorkspaceAndRepositoryListsFromParameters()
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		String workspace=getString("workspace");
		String repository=getString("repository");
		// Each side is resolved only when its parameter is non-blank, otherwise it is null; this
		// also keeps the required-repository check in getRepositoryListFromParameters from firing
		// when only a workspace is given.
		return new ImmutablePair<>(StringUtils.isNotBlank(workspace)?getWorkspaceListFromParameter():null,StringUtils.isNotBlank(repository)?getRepositoryListFromParameters():null);
	}

	/**
	 * Finds the required pipeline in the required repository; the optional branch, commit and
	 * selector values are passed along to narrow the lookup.
	 */
	protected RemotePipeline getRequiredPipeline()
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		return getPipelineHelper()
				.getPipeline(getRequiredRepository(), getRequiredString("pipeline"), getStringOrNull("branch"),getStringOrNull("commit"),getStringOrNull("selector"), true);
	}

	/**
	 * Resolves the pipeline first, then the required step within that pipeline.
	 */
	protected RemotePipelineStep getRequiredPipelineStep()
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		RemotePipeline pipeline = getRequiredPipeline();
		return getPipelineStepHelper().getPipelineStep(pipeline, getRequiredString("step"), true);
	}

	/**
	 * An unrecognised state value is an error listing the valid ones. When state is absent the
	 * default is PAUSED; for example, no state gives PAUSED, while state=foo throws.
	 */
	protected RemotePipelineState.STATE getPipelineStateParameter()
			throws Exceptions.ParameterClientException {
		RemotePipelineState.STATE state = RemotePipelineState.STATE.to(getString("state"));
		if (state == null) {
			if (getFlag("state")) {
				throw new Exceptions.ParameterClientException(
						"Invalid state value. Valid values are: " + RemotePipelineState.STATE.getListOfValues() + ".");
			}
			state = RemotePipelineState.STATE.PAUSED;
		}
		return state;
	}

	protected Set<String> getLabelSetFromParameters()
			throws Exceptions.ParameterClientException {
		// self.hosted is added to every label set before the type check, so the caller cannot omit
		// it and adding it twice has no effect on the set.
		Set<String> labels = getArrayParameter("label", false, true);
		labels.add("self.hosted");
		RemoteRunner.TYPE.verifyTypeSpecified(labels);

		return labels;
	}

	protected DateSelection getDateSelectionFromParameters()
			throws Exceptions.ClientException {
		return getDateSelection(getStringOrNull("startDate"), getStringOrNull("endDate"));
	}

	/**
	 * Null means no date filter when neither bound is given; otherwise the selection is built with
	 * this client's date format helper and initialized before it is returned, and a single bound
	 * is enough.
	 */
	public DateSelection getDateSelection(String startDate, String endDate)
			throws Exceptions.ClientException {
		if ((startDate == null) && (endDate == null)) {
			return null;
		}
		DateSelection dateSelection = new DateSelection(startDate, endDate, getDateFormatHelper(), null);
		dateSelection.initialize();

		return dateSelection;
	}

	/**
	 * When a workspace or repository parameter is set, the matching entity is resolved and its
	 * replacement variables are set on this client before rendering, so the URL and data can refer
	 * to them. That resolution applies the same rules as elsewhere, including the
	 * environment-needs-repository check.
	 */
	@Override
	protected String renderRequest(String url, String data,
								   DefaultRequestHelper.RequestType requestType, String type,
								   String acceptType, String requestParameters)
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		if (StringUtils.isNotBlank(getStringOrNull("workspace")) || StringUtils.isNotBlank(getStringOrNull("repository"))) {
			getWorkspaceOrRepositoryOrEnvironment().setReplacementVariables(this);
		}

		DefaultRequestHelper helper = getRequestHelper();
		return helper.renderRequest(url, data, requestType, type, acceptType,requestParameters);
	}

	/**
	 * No remote call is made: a ServerInfo naming the product is created once and reused, and the
	 * extra flag is not used.
	 */
	@Override
	public ServerInfo getRemoteServerInfo(boolean extra)
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		if (serverInfo == null) {
			serverInfo = new ServerInfo();
			serverInfo.setProduct("Bitbucket Cloud");
		}
		return serverInfo;
	}
}
