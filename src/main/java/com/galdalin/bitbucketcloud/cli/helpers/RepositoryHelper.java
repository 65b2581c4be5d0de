/*
 * Finds and lists Bitbucket Cloud repositories for the CLI, resolving an identifier given by the
 * user as a key, a UUID or a name, and formatting the results as text or CSV. A single lookup
 * first makes a direct request by key or UUID, then falls back to a paged listing filtered by a
 * literal pattern. A lookup across workspaces tries each workspace in order and stops at the first
 * hit. The listing methods share a filter on name, key or UUID and a result limit that shrinks by
 * what earlier workspaces already returned. All remote calls go through the client held by the
 * Helper base class, which also supplies pipeline counts and output formatting.
 */
package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;
import com.galdalin.bitbucketcloud.cli.UuidUtilities;
import com.galdalin.bitbucketcloud.cli.objects.RemoteRepository;
import com.galdalin.bitbucketcloud.cli.objects.RemoteWorkspace;
import com.galdalin.bitbucketcloud.cli.requesthelpers.PagedRequestHelper;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.NotDefinedException;
import com.galdalin.common.cli.Exceptions.RemoteDisallowedException;
import com.galdalin.common.cli.Exceptions.RemoteNotAuthorizedException;
import com.galdalin.common.cli.Exceptions.RemoteResourceNotFoundException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class RepositoryHelper extends Helper {

	public RepositoryHelper(BitbucketCloudClient client) {
		super(client);
	}


	public String getRepository(RemoteRepository repository) throws ClientException, RemoteRestException {

		// Replacement variables and the pipeline count are set on the repository before its
		// formatted output is built from it.
		repository.setReplacementVariables(client);

		// Get pipeline count
		repository.setPipelineCount(client.getPipelineHelper().getPipelineCount(repository));

		StringBuilder output = new StringBuilder();
		repository.appendFormattedOutput(output, client.getDateFormatHelper());
		return client.standardFinishNew("Repository information", output);
	}


	/**
	 * Never returns null: if no workspace yields the repository, a ClientException is thrown. With
	 * the all-workspaces default and a key like "team/app", workspace "team" is tried first for
	 * repository "app". If that fails, or the condition does not hold, the whole key is tried in
	 * each listed workspace.
	 */
	public RemoteRepository getRepository(List<RemoteWorkspace> workspaceList, String repoKey, boolean throwException) throws ClientException, RemoteRestException {
		RemoteRepository repository = null;
		if (client.isWorkspaceAllDefault() && hasFullKey(repoKey)) {

			// First try to get the repo by using the workspace part of the repository
			// key value as the workspace. Skip if the workspace cannot be found.
			RemoteWorkspace workspace = client.getWorkspaceHelper().getWorkspace(StringUtils.substringBefore(repoKey, "/"), false, false);
			if (workspace != null) {
				repository = getRepository(workspace, StringUtils.substringAfter(repoKey, "/"), false);
			}
		}

		if (repository == null) {

			// Get the repository by searching the workspace list.
			for (RemoteWorkspace workspace : workspaceList) {
				// Passing false lets a miss in one workspace move on to the next workspace instead
				// of throwing.
				repository = getRepository(workspace, repoKey, false);
				if (repository != null) break;
			}

			if (repository == null) {
				throw new ClientException(getRepositoryNotFoundMessage(repoKey));
			}
		}

		return repository;
	}

	/**
	 * True for any value containing a slash, such as "team/app"; a null value throws
	 * NullPointerException.
	 */
	public boolean hasFullKey(String value) {
		return value.contains("/");
	}

	/**
	 * True only when workspaceId is blank (null, empty or whitespace) and repoId contains a slash,
	 * so the workspace must come from the repository value itself.
	 */
	public boolean hasFullKey(String workspaceId, String repoId) {
		return repoId.contains("/") && StringUtils.isBlank(workspaceId);
	}


	/**
	 * Gets repository info, find by key, uuid, or name.
	 * This method first tries to get the repository by key or uuid. If that fails, it tries to get
	 * the repository by name. If more than one repository matches by name, a ClientException is thrown.
	 *
	 * @param workspace - Workspace to search.
	 * @param repoId - Key, uuid, or name of repository.
	 * @param throwNotFoundException - If true, throws NotDefinedException if repository not found.
	 *
	 * @return RemoteRepository
	 * @throws ClientException - ClientException
	 * @throws RemoteRestException - RemoteRestException
	 */
	public RemoteRepository getRepository(RemoteWorkspace workspace, String repoId, boolean throwNotFoundException) throws ClientException, RemoteRestException {
		RemoteRepository repository = null;
		// A direct request is tried only for slug-shaped values or UUIDs accepted by
		// isValidWithBrackets; a value like "My Repo" goes straight to the name search.
		if (isValidRepositoryKey(repoId) || UuidUtilities.isValidWithBrackets(repoId)) {
			repository = getRepositoryByKeyOrUuidOrNull(workspace, repoId);
		}

		if (repository == null) {
			// Get repositories by name, ensuring one == repoId. If more than one, throw exception.
			List<RemoteRepository> repositoryList = getRepositoryListInternal(workspace, null, null, 1, 2, Pattern.compile(repoId, Pattern.LITERAL));
			// The search asks for at most 2 matches, so 1 means a unique match and 2 proves
			// ambiguity without paging through everything. Pattern.LITERAL makes regex characters
			// plain text, so "a.b" matches only the exact text "a.b" in a name, key or UUID.
			if (repositoryList.size() == 1) {
				repository = repositoryList.get(0);
			} else if (repositoryList.size() > 1) {
				throw new ClientException("More than one workspace found matching name " + CliUtils.quoteString(repoId) + ". Use the workspace key or UUID to uniquely identify the workspace.");
			} else if (throwNotFoundException) {
				throw new NotDefinedException("Repository " + CliUtils.quoteString(repoId) + " not found.");
			}
		}

		return repository;
	}


	/**
	 * "team/app" splits into workspace "team" and repository "app". With no slash, substringBefore
	 * returns the whole key and substringAfter returns an empty string.
	 */
	public RemoteRepository getRepositoryByFullKey(String key) throws ClientException, RemoteRestException {
		String workspaceId = StringUtils.substringBefore(key, "/");
		String repoId = StringUtils.substringAfter(key, "/");

		RemoteWorkspace workspace;
		try {
			workspace = client.getWorkspaceHelper().getWorkspace(workspaceId, true);
		} catch (RemoteDisallowedException|RemoteNotAuthorizedException e) {
			// When the workspace lookup is refused, a workspace built from the id alone is used so
			// the repository request can still be tried.
			workspace = new RemoteWorkspace(workspaceId);
		}

		return getRepository(workspace, repoId, true);
	}


	/**
	 * Swallows the exception only when the client has a token and the message contains "API"; in
	 * every other case it is rethrown.
	 */
	protected void ignoreResourceRestrictedException(RemoteDisallowedException e) throws RemoteDisallowedException {

		// Ignore if the client uses an api token and the error message mentions API.
		if (client.getToken() != null && e.getMessage().contains("API")) return;

		// Otherwise throw the exception
		throw e;
	}


	/**
	 * Not-found and disallowed responses become null so callers can fall back to the name search;
	 * other failures propagate.
	 */
	public RemoteRepository getRepositoryByKeyOrUuidOrNull(RemoteWorkspace workspace, String repoIdentifier) throws ClientException, RemoteRestException {
		try {
			return getRepositoryByKeyOrUuid(workspace, repoIdentifier);
		} catch (RemoteResourceNotFoundException e) {
			return null;
		} catch (RemoteDisallowedException e) {
			return null;
		}
	}


	public RemoteRepository getRepositoryByKeyOrUuid(RemoteWorkspace workspace, String repoIdentifier) throws ClientException, RemoteRestException {
		DefaultRequestHelper requestHelper = client.getRequestHelper();
		// The response JSON is read from the same request helper right after the request, and the
		// repository is bound to the workspace passed in.
		requestHelper.makeRequest(RemoteRepository.getRequest(workspace, repoIdentifier));
		return new RemoteRepository(workspace, requestHelper.getResponseJson());
	}


	protected boolean isValidRepositoryKey(String repoId) {
		// Accepts only lowercase letters, digits and hyphens, so "my-repo-2" passes while
		// "My_Repo", "repo.name" and null fail.
		return repoId != null && repoId.matches("[-a-z0-9]+");
	}


	protected String getRepositoryNotFoundMessage(String repoId) {
		return "Repository " + CliUtils.quoteString(repoId) + " not found.";
	}


	public RemoteRepository getRepositoryInternal(String workspaceId, String repoName, boolean throwNotFoundException) throws ClientException, RemoteRestException {
		RemoteWorkspace workspace = client.getWorkspaceHelper().getWorkspace(workspaceId, true);
		// At most one literal match is fetched, and findRepository then selects from that list by
		// repoName.
		RemoteRepository repository = RemoteRepository.findRepository(repoName, getRepositoryListInternal(workspace, null, null, 1, 1, Pattern.compile(repoName, Pattern.LITERAL)));
		if (repository == null && throwNotFoundException) {
			throw new ClientException(getRepositoryNotFoundMessage(repoName));
		}

		return repository;
	}


	public List<RemoteRepository> getRepositoryListSupportAll(List<RemoteWorkspace> workspaceList, String all) throws ClientException, RemoteRestException {
		List<RemoteRepository> repositoryList = new ArrayList<>();
		// "@all" in any letter case returns every repository of all the listed workspaces with no
		// limit. Any other value resolves exactly one repository or throws. A null value throws
		// NullPointerException.
		if (all.equalsIgnoreCase("@all")) {
			repositoryList = getRepositoryListInternal(workspaceList, null, null, 1, Integer.MAX_VALUE, null);
		} else {
			RemoteRepository repository = getRepository(workspaceList, all, true);
			repositoryList.add(repository);
		}

		return repositoryList;
	}


	public String getRepositoryList(List<RemoteWorkspace> workspaceList, String access, String query, int csvFormat, int listLimit, Pattern pattern) throws ClientException, RemoteRestException {

		List<RemoteRepository> repositoryList = new ArrayList<>();
		repositoryList = getRepositoryListInternal(workspaceList, access, query, csvFormat, listLimit, pattern);

		// Build result message
		StringBuilder output = new StringBuilder();
		// The header row is left out when appending to an existing file, so the combined CSV keeps
		// a single header.
		if (! client.isExistingFileWithAppend()) {
			RemoteRepository.appendCsvHeader(output, csvFormat);
			output.append('\n');
		}
		for (RemoteRepository repository : repositoryList) {
			repository.appendCsv(output, csvFormat, client.getDateFormatHelper());
			output.append('\n');
		}

		String text = repositoryList.size() + " repositories in list";
		// The second argument tells the finisher whether any repository was found.
		return client.standardFinishNew(text, repositoryList.size() > 0, output);
	}


	public List<RemoteRepository> getRepositoryListInternal(List<RemoteWorkspace> workspaceList, String role, String query, int csvFormat, int listLimit, Pattern pattern) throws ClientException, RemoteRestException {

		// Get the list of repositories from each workspace in the workspace list.
		List<RemoteRepository> repositoryList = new ArrayList<>();
		for (RemoteWorkspace workspace : workspaceList) {
			// Each workspace is asked only for the remaining budget: with a limit of 10 and 7
			// already collected, the next workspace may add at most 3.
			repositoryList.addAll(getRepositoryListInternal(workspace, role, query, csvFormat, listLimit - repositoryList.size(), pattern));
			if (repositoryList.size() >= listLimit) break;
		}

		return repositoryList;
	}


	public List<RemoteRepository> getRepositoryListInternal(String workspaceId, int listLimit, Pattern pattern) throws ClientException, RemoteRestException {
		RemoteWorkspace workspace = client.getWorkspaceHelper().getWorkspace(workspaceId, true);
		return getRepositoryListInternal(workspace, null, null, 1, listLimit, pattern);
	}


	public List<RemoteRepository> getRepositoryListInternal(RemoteWorkspace workspace, String role, String query, int csvFormat, int listLimit, Pattern pattern) throws ClientException, RemoteRestException {
		List<RemoteRepository> repositoryList = new ArrayList<>();

		Map<String, String> parameters = new HashMap<>();
		// Results are sorted by slug; the q and role parameters are sent only when they are not
		// blank.
		parameters.put("sort", "slug");
		if (StringUtils.isNotBlank(query)) {
			parameters.put("q", query);
		}
		if (StringUtils.isNotBlank(role)) {
			parameters.put("role", role);
		}
		PagedRequestHelper requestHelper = new PagedRequestHelper(this, RemoteRepository.getRequest(workspace), parameters);
		while (requestHelper.hasNext()) {

			for (Object valueObject : requestHelper.getNextValueArray()) {
				// Entries in the page array that are not JSON objects are skipped.
				if (! (valueObject instanceof JSONObject)) continue;

				RemoteRepository repository = new RemoteRepository(workspace, (JSONObject) valueObject);

				// Include if repository key or name or uuid matches pattern.
				if (pattern != null &&
						! pattern.matcher(repository.getName()).matches() &&
						! pattern.matcher(repository.getKey()).matches() &&
						! pattern.matcher(repository.getUuid()).matches()
				) continue;

				// Reached only when there is no pattern or the pattern matches the whole name, key
				// or UUID.
				repositoryList.add(repository);

				// Get pipeline count, if necessary
				if (csvFormat > 1) {
					// The pipeline count is fetched only for CSV formats above 1, which costs one
					// extra lookup for each kept repository.
					repository.setPipelineCount(client.getPipelineHelper().getPipelineCount(repository));
				}

				// If list maximum reached, return list
				if (repositoryList.size() >= listLimit) break;
			}

			// If list maximum reached, return list
			if (repositoryList.size() >= listLimit) break;
		}

		return repositoryList;
	}


	public List<RemoteRepository> getRepositoryListPublic(String workspaceId, String query, int listLimit, Pattern pattern) throws ClientException, RemoteRestException {
		boolean useWorkspaceFilter = StringUtils.isNotBlank(workspaceId);
		if (listLimit == Integer.MAX_VALUE && ! useWorkspaceFilter && pattern == null) {
			// An unlimited request with no workspace id and no pattern is capped at 100, so an
			// unfiltered public listing stops there.
			listLimit = 100;
		}

		List<RemoteRepository> repositoryList = new ArrayList<>();

		Map<String, String> parameters = null;
		// Without a query the parameters stay null; with one, the role "member" is added next to
		// q.
		if (StringUtils.isNotBlank(query)) {
			parameters = new HashMap<>();
			parameters.put("q", query);
			if (! parameters.containsKey("role")) {
				parameters.put("role", "member");
			}
		}
		PagedRequestHelper requestHelper = new PagedRequestHelper(this, RemoteRepository.getRequestBase(), parameters);

		while (requestHelper.hasNext()) {

			for (Object valueObject : requestHelper.getNextValueArray()) {
				if (! (valueObject instanceof JSONObject)) continue;

				// Repositories from this listing are built with a null workspace.
				RemoteRepository repository = new RemoteRepository(null, (JSONObject) valueObject);

				// Include if repository key or name or uuid matches pattern.
				if (pattern != null &&
						! pattern.matcher(repository.getName()).matches() &&
						! pattern.matcher(repository.getKey()).matches() &&
						! pattern.matcher(repository.getUuid()).matches()
				) continue;

				repositoryList.add(repository);

				// If list maximum reached, return list
				if (repositoryList.size() >= listLimit) break;
			}

			// If list maximum reached, return list
			if (repositoryList.size() >= listLimit) break;
		}

		return repositoryList;
	}


	/**
	 * Runs the run tracking helper on all selected repositories.
	 */
	public String runFromRepositoryList(List<RemoteWorkspace> workspaceList, int listLimit, Pattern pattern) throws ClientException, RemoteRestException {

		// Get list of repositories
		List<RemoteRepository> repositoryList = getRepositoryListInternal(workspaceList, null, null, 1, listLimit, pattern);

		// The collected repositories, limited and filtered as above, are handed to
		// RunTrackingHelper, whose result text is returned.
		return new RunTrackingHelper(client, true).run(repositoryList);
	}
}
