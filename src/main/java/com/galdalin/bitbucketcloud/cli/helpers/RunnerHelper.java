package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;
import com.galdalin.bitbucketcloud.cli.objects.RemotePipeline;
import com.galdalin.bitbucketcloud.cli.objects.RemotePipelineStep;
import com.galdalin.bitbucketcloud.cli.objects.RemoteRepository;
import com.galdalin.bitbucketcloud.cli.objects.RemoteRunner;
import com.galdalin.bitbucketcloud.cli.objects.RemoteWorkspace;
import com.galdalin.bitbucketcloud.cli.requesthelpers.PagedRequestHelper;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.NotDefinedException;
import com.galdalin.common.cli.Exceptions.RemoteDisallowedException;
import com.galdalin.common.cli.Exceptions.RemoteResourceNotFoundException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.entities.UuidKeyNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.json.simple.JSONObject;

/**
 * Adds, removes, finds and lists pipeline runners at workspace or repository scope.
 */
public class RunnerHelper extends Helper {

	public RunnerHelper(BitbucketCloudClient client) {
		super(client);
	}


	public String addRunner(UuidKeyNameEntity scope, String runnerName, Set<String> labelSet) throws ClientException, RemoteRestException {
		RemoteRunner runner = addRunnerInternal(scope, runnerName, labelSet);
		runner.setReplacementVariables(client);
		String text = "Runner " + CliUtils.quoteString(runnerName) + " with UUID " + runner.getUuid() + " added to " + getEntityNameMessageSegment(scope) + ".";
		StringBuilder output = new StringBuilder();
		runner.appendFormattedOutput(output, client.getDateFormatHelper());
		return client.standardFinishNew(text, output);

	}


	protected String getEntityNameMessageSegment(UuidKeyNameEntity scope) {
		// Precondition: scope must be a RemoteRepository or a RemoteWorkspace. Any other entity
		// type fails the cast.
		return (scope instanceof RemoteRepository) ? "repository " + ((RemoteRepository)scope).getFullKey() : "workspace " + ((RemoteWorkspace)scope).getKey();
	}


	/**
	 * Posts the name and labels to the scope's runner endpoint through the internal request
	 * helper. The response JSON becomes the returned runner.
	 */
	protected RemoteRunner addRunnerInternal(UuidKeyNameEntity scope, String runnerName, Set<String> labelSet) throws ClientException, RemoteRestException {
		JSONObject data = new JSONObject();
		data.put("name", runnerName);
		data.put("labels", JsonUtils.asJsonArray(labelSet));

		DefaultRequestHelper requestHelper = client.getInternalRequestHelper();
		requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
		requestHelper.setPostData(data);
		requestHelper.makeRequest(RemoteRunner.getRequestBase(scope));
		return new RemoteRunner(scope, requestHelper.getResponseJson());
	}


	public String removeRunner(UuidKeyNameEntity scope, String runnerId) throws ClientException, RemoteRestException {
		// Resolving first lets the message show the real name and UUID even when runnerId was a
		// name. It also throws NotDefinedException before any delete is sent.
		RemoteRunner runner = getRunnerInternal(scope, runnerId);
		removeRunnerInternal(runner);
		return"Runner " + CliUtils.quoteString(runner.getName()) + " with UUID " + runner.getUuid() + " removed from " + getEntityNameMessageSegment(scope) + ".";
	}


	protected void removeRunnerInternal(RemoteRunner runner) throws ClientException, RemoteRestException {
		DefaultRequestHelper requestHelper = client.getInternalRequestHelper();
		requestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
		requestHelper.makeRequest(RemoteRunner.getRequest(runner.getEntity(), runner.getUuid()));
	}


	/**
	 * Gets runner info, find by uuid, or name.
	 *
	 * @param scopeList - Workspaces and repositories to search.
	 * @param runnerId - Uuid or name of runner.
	 *
	 * @return String
	 * @throws ClientException - ClientException
	 * @throws RemoteRestException - RemoteRestException
	 */
	public String getRunner(Pair<List<RemoteWorkspace>, List<RemoteRepository>> scopeList, String runnerId) throws RemoteRestException, ClientException {
		RemoteRunner runner = getRunnerInternal(scopeList, runnerId, true);
		String text = "Data for runner";
		StringBuilder output = new StringBuilder();
		runner.appendFormattedOutput(output, client.getDateFormatHelper());
		return client.standardFinishNew(text, output);
	}


	protected RemoteRunner getRunnerInternal(Pair<List<RemoteWorkspace>, List<RemoteRepository>> scopeList, String runnerId, boolean throwNotFoundException) throws RemoteRestException, ClientException {
		// Fetches every runner in scope with pipeline detail before matching. A single lookup
		// therefore pays for active pipeline requests on all active runners.
		List<RemoteRunner> runnerList = getRunnerListInternal(scopeList,true,Integer.MAX_VALUE, null);
		RemoteRunner runner = RemoteRunner.findUuidNameEntity(runnerId, runnerList);
		if (throwNotFoundException && runner == null) {
			throw new NotDefinedException("Runner " + CliUtils.quoteString(runnerId) + " not found.");
		}

		return runner;
	}


	protected RemoteRunner getRunnerInternal(UuidKeyNameEntity scope, String runnerId) throws RemoteRestException, ClientException {
		// The list on the scope's side is non-null and holds the scope. For any other entity type
		// both sides are null, nothing is searched, and NotDefinedException follows.
		Pair<List<RemoteWorkspace>, List<RemoteRepository>> scopeList = new ImmutablePair<>(
				(scope instanceof RemoteWorkspace) ? new ArrayList<>() : null,
				(scope instanceof RemoteRepository) ? new ArrayList<>() : null
		);

		if (scopeList.getLeft() != null) {
			scopeList.getLeft().add((RemoteWorkspace)scope);
		} else if (scopeList.getRight() != null) {
			scopeList.getRight().add((RemoteRepository)scope);
		}

		return getRunnerInternal(scopeList, runnerId, true);
	}


	/**
	 * Lists workspace and repository runners.
	 *
	 * @param scopeList - Workspaces and repositories to search.
	 * @param csvFormat - Level of detail in list.
	 * @param listLimit - Maximum number of runners to list.
	 * @return String
	 * @throws RemoteRestException - RemoteRestException
	 * @throws ClientException - ClientException
	 */
	public String getRunnerList(Pair<List<RemoteWorkspace>, List<RemoteRepository>> scopeList, int csvFormat, int listLimit, Pattern pattern) throws RemoteRestException, ClientException {
		// Active pipeline details are gathered only when csvFormat is above 1.
		List<RemoteRunner> runnerList = getRunnerListInternal(scopeList, csvFormat > 1, listLimit, pattern);

		// Format runner result
		StringBuilder output = new StringBuilder();
		if (! client.isExistingFileWithAppend()) {
			RemoteRunner.appendCsvHeader(output, csvFormat);
			output.append('\n');
		}
		for (RemoteRunner runner : runnerList) {
			runner.appendCsv(output, client.getDateFormatHelper(), csvFormat);
			output.append('\n');
		}

		// Create completion message
		String text = runnerList.size() + " runners in list";
		return client.standardFinishNew(text, runnerList.size() > 0, output);
	}


	/**
	 * Returns runner descriptors for workspaces and repositories in scopeList.
	 *
	 * @param scopeList - Workspaces and repositories to search.
	 * @param getPipelineDetail - Collect pipeline details.
	 * @param listLimit - Maximum number of runners to return.
	 * @return - List<RemoteRunner>
	 * @throws RemoteRestException - RemoteRestException
	 * @throws ClientException - ClientException
	 */
	public List<RemoteRunner> getRunnerListInternal(Pair<List<RemoteWorkspace>, List<RemoteRepository>> scopeList, boolean getPipelineDetail, Integer listLimit, Pattern pattern) throws RemoteRestException, ClientException {
		// Workspace runners fill the limit before repository runners, and each scope gets only the
		// remaining allowance. Example: with limit 5 and 3 runners from workspaces, the first
		// repository is asked for at most 2.
		List<RemoteRunner> runnerList = new ArrayList<>();

		// Add runners for workspaces first
		if (scopeList.getLeft() != null) {
			for (RemoteWorkspace scope : scopeList.getLeft()) {
				runnerList.addAll(getRunnerListInternal(scope, null, getPipelineDetail, listLimit - runnerList.size(), pattern));
				if (runnerList.size() >= listLimit) return runnerList;
			}
		}

		// Then add runners for repositories.
		if (scopeList.getRight() != null) {
			for (RemoteRepository scope : scopeList.getRight()) {
				runnerList.addAll(getRunnerListInternal(null, scope, getPipelineDetail, listLimit - runnerList.size(), pattern));
				if (runnerList.size() >= listLimit) return runnerList;
			}
		}

		return runnerList;
	}


	/**
	 * Returns runner descriptors for a workspace or repository.
	 *
	 * @param workspace - Workspace to search, or null to search the repository.
	 * @param repository - Repository to search, used when workspace is null.
	 * @param getPipelineDetail - Collect pipeline details.
	 * @param listLimit - Maximum number of runners to return.
	 * @return - List<RemoteRunner>
	 * @throws RemoteRestException - RemoteRestException
	 * @throws ClientException - ClientException
	 */
	private List<RemoteRunner> getRunnerListInternal(RemoteWorkspace workspace, RemoteRepository repository, boolean getPipelineDetail, int listLimit, Pattern pattern) throws ClientException, RemoteRestException {
		List<RemoteRunner> runnerList = new ArrayList<>();

		Map<String, String> parameters = new HashMap<>();
		parameters.put("sort", "name");
		// Runner endpoints go through the internal service and use page-number paging rather than
		// the default paging.
		PagedRequestHelper requestHelper = new PagedRequestHelper(this, (workspace != null) ? RemoteRunner.getRequestBase(workspace) : RemoteRunner.getRequestBase(repository), parameters);
		requestHelper.setServiceInternal();
		requestHelper.setUsePage(true);

		try {
			while (requestHelper.hasNext()) {

				for (Object valueObject : requestHelper.getNextValueArray()) {
					if (! (valueObject instanceof JSONObject)) continue;
					// With pipeline detail on, the active pipeline lookup runs before the name
					// filter, so runners later filtered out still cost those requests.
					RemoteRunner runner = new RemoteRunner(workspace, repository, (JSONObject) valueObject);

					// Get pipeline details, if necessary
					if (getPipelineDetail) {
						setActivePipeline(runner);
					}

					// Include if runner name matches pattern.
					if (pattern != null &&
							! pattern.matcher(runner.getName()).matches()
					) continue;

					runnerList.add(runner);

					// If list maximum reached, return list
					if (runnerList.size() >= listLimit) break;
				}

				// If list maximum reached, return list
				if (runnerList.size() >= listLimit) break;
			}
		} catch (RemoteResourceNotFoundException e) {

			// Ignore 404 error; the list is returned as collected so far.
			if (client.getDebug()) {
				client.getOut().println("Ignore failure to get runner info for " + ((workspace == null) ? repository.getKey() : workspace.getKey()));
			}

		} catch (RemoteDisallowedException e) {

			// Warn on 403 error and continue
			client.getOut().println("Warning. Not authorized to get runner info for " + ((workspace == null) ? repository.getFullKey() : workspace.getKey()) + ". " + e.getMessage());
		}

		return runnerList;
	}


	protected void setActivePipeline(RemoteRunner runner) throws ClientException, RemoteRestException {
		// Only active runners get a step attached. The runner state must name both a workspace and
		// a repository, and the step is fetched only when both the pipeline and step UUIDs are
		// present.
		if (runner.isActive()) {

			// We gather information about the active pipeline being run by the runner
			JSONObject runnerJson = runner.getStateJson();
			JSONObject workspaceJson = JsonUtils.getJson(runnerJson, "workspace");
			if (workspaceJson != null) {
				JSONObject repositoryJson = JsonUtils.getJson(runnerJson,"repository");
				String pipelineUuid = JsonUtils.getStringOrNull(runnerJson,"pipeline", "uuid");

				if (repositoryJson != null) {
					try {
						RemoteRepository repository = new RemoteRepository(new RemoteWorkspace(workspaceJson), repositoryJson);
						if (pipelineUuid != null) {
							RemotePipeline pipeline = client.getPipelineHelper().getPipelineById(repository, pipelineUuid,true);
							String pipelineStepUuid = JsonUtils.getStringOrNull(runnerJson,"step", "uuid");
							if (pipelineStepUuid != null) {
								RemotePipelineStep pipelineStep = client.getPipelineStepHelper().getPipelineStepByUuid(pipeline, pipelineStepUuid, true);
								runner.setStep(pipelineStep);
							}
						}
					} catch (ClientException|RemoteRestException e) {

						// Output a warning if there is a problem getting the active pipeline of the runner.
						String repositoryId = JsonUtils.getString(repositoryJson, "full_name");
						// A failed lookup only warns: the runner stays in the list without a step,
						// and the full runner state is printed only in verbose mode.
						client.getOut().println("Warning. Unexpected error getting info for active pipeline " + pipelineUuid + " in repository " + repositoryId + ".");
						if (client.getVerbose()) {
							client.getOut().println("Runner response: \n" + JsonUtils.prettyPrint(runnerJson));
						}

					}
				}
			}
		}
	}


	/**
	 * Runs the run tracking helper on all selected runners.
	 */
	public String runFromRunnerList(Pair<List<RemoteWorkspace>, List<RemoteRepository>> scopeList, int listLimit, Pattern pattern) throws ClientException, RemoteRestException {

		// Get list of runners
		List<RemoteRunner> runnerList = getRunnerListInternal(scopeList, false, listLimit, pattern);

		// Every listed runner is passed to the run tracking helper; pipeline detail is not
		// gathered for this path.
		return new RunTrackingHelper(client, true).run(runnerList);
	}
}
