/*
 * Finds, lists, creates, updates and acts on pull requests of remote repositories through the
 * client's request helpers. A lookup first tries a direct fetch by numeric id and then falls back
 * to scanning the listed pull requests for a name or id match. Listing pages through each
 * repository, newest id first, and passes the remaining limit from one repository to the next.
 * Create and update build one JSON body from checked branch names and reviewers, then send it as a
 * POST or a PUT. Actions such as approve turn the server's conflict, not-found and invalid-request
 * answers into messages or errors.
 */
package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;
import com.galdalin.bitbucketcloud.cli.objects.RemotePullRequest;
import com.galdalin.bitbucketcloud.cli.objects.RemoteRepository;
import com.galdalin.bitbucketcloud.cli.objects.RemoteUser;
import com.galdalin.bitbucketcloud.cli.requesthelpers.PagedRequestHelper;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PullRequestHelper extends Helper {

    public PullRequestHelper(BitbucketCloudClient client) {
        super(client);
    }

    /**
     * Passes true for throwIfNotFound, so the pull request is never null here; replacement
     * variables are set before the formatted output is built.
     */
    public String getPullRequest(RemoteRepository repository, String name) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemotePullRequest pullRequest = getPullRequest(repository, name, true);
        pullRequest.setReplacementVariables(client.getReplaceMap());
        String message = "Data for pullRequest " + pullRequest.getName();
        StringBuilder content = new StringBuilder();
        pullRequest.appendFormattedOutput(content, client.getDateFormatHelper());
        return client.standardFinishNew(message, content);
    }

    /**
     * Get a pull request matching id or name. If exactly one match is found, return it. Otherwise, return null
     * or throw exception
     *
     * @param repository
     * @param idOrName
     * @param throwIfNotFound
     * @throws Exceptions.ClientException
     */
    public RemotePullRequest getPullRequest(RemoteRepository repository, String idOrName, boolean throwIfNotFound) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return this.getPullRequest(repository, idOrName, null, throwIfNotFound);
    }

    /**
     * Get a pull request matching id or name and optional state. If exactly one match is found, return it.
     * Otherwise, return null or throw exception
     *
     * @param repository
     * @param idOrName
     * @param state
     * @param throwIfNotFound
     * @throws Exceptions.ClientException
     */
    public RemotePullRequest getPullRequest(RemoteRepository repository, String idOrName, String state, boolean throwIfNotFound) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // IF THIS IS A LONG, THEN FIRST TRY TO GET AN EXACT ID MATCH
        RemotePullRequest pullRequest = null;
        // Only input that CliUtils reads as a positive number, such as 42, is tried as a direct
        // id; other input goes straight to the list search.
        if (CliUtils.getLong(idOrName, 0) > 0) {
            try {
                DefaultRequestHelper requestHelper = client.getRequestHelper();
                // A not-found answer is swallowed so that the list search below still runs. This
                // direct fetch does not check the requested state.
                requestHelper.makeRequest(RemotePullRequest.getRequest(repository, idOrName));
                pullRequest = new RemotePullRequest(repository, requestHelper.getResponseJson());
            } catch (Exceptions.RemoteResourceNotFoundException ignored) {
            }
        }

        // IF NOT FOUND, THEN NOW TRY TO GET NAME/ID MATCH FROM LIST
        if (pullRequest == null) {
            // TODO IMPROVE THE SPEED OF THIS
            List<RemotePullRequest> pullRequestList = getPullRequestListInternal(repository, state, Integer.MAX_VALUE, null);
            // Keeps entries whose name or id string equals the input, ignoring case, and whose
            // state matches when a state is given. For example, "open" matches an OPEN pull
            // request.
            List<RemotePullRequest> matchList = pullRequestList.stream()
                .filter(r -> idOrName.equalsIgnoreCase(r.getName()) || idOrName.equalsIgnoreCase(r.getIdString()))
                .filter(r -> StringUtils.isBlank(state) || r.getState().toString().equalsIgnoreCase(state) || state == null)
                .collect(Collectors.toList());
            if (matchList == null || matchList.size() == 0) {
                // NOT FOUND
                if (throwIfNotFound) throw new Exceptions.NotDefinedException(getPullRequestNotFoundMessage(idOrName));
            } else if (matchList.size() > 1) {
                // Pull requests can share a name, so an ambiguous name is refused rather than
                // guessing. A numeric id selects exactly one.
                throw new Exceptions.ClientException("Multiple pull requests found for name " + idOrName + ". Use pull request id instead.");
            } else {
                // TAKE THE FIRST AND ONLY MATCH
                pullRequest = matchList.get(0);
            }
        }
        if (pullRequest == null && throwIfNotFound) throw new Exceptions.NotDefinedException(getPullRequestNotFoundMessage(idOrName));
        // Null is returned only when throwIfNotFound is false.
        return pullRequest;
    }

    protected String getPullRequestNotFoundMessage(String idOrName) {
        return "Pull request " + idOrName + " not found.";
    }

    public String getPullRequestList(List<RemoteRepository> repositoryList, String state, int limit, Pattern pattern) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        List<RemotePullRequest> pullRequestList = getPullRequestListInternal(repositoryList, state, limit, pattern);
        StringBuilder content = new StringBuilder();
        // The header is skipped when appending to an existing file, so it appears only once in
        // that file.
        if (!client.isExistingFileWithAppend()) {
            RemotePullRequest.appendCsvHeader(content);
            content.append('\n');
        }
        for (RemotePullRequest pullRequest : pullRequestList) {
            pullRequest.appendCsv(content, client.getDateFormatHelper());
            content.append('\n');
        }
        String message = pullRequestList.size() + " pull requests in list";
        return client.standardFinishNew(message, pullRequestList.size() > 0, content);
    }

    /**
     * Return a list of pull requests for the list of repositories
     *
     * @param repositoryList
     * @param state
     * @param limit
     * @param pattern
     * @throws Exceptions.RemoteRestException
     * @throws Exceptions.ClientException
     */
    public List<RemotePullRequest> getPullRequestListInternal(List<RemoteRepository> repositoryList, String state, Integer limit, Pattern pattern) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        List<RemotePullRequest> pullRequestList = new ArrayList<>();
        for (RemoteRepository repository : repositoryList) {
            // Each repository is asked only for the remaining budget. For example, with a limit of
            // 10, if the first repository returns 4, the second is asked for 6. Integer.MAX_VALUE
            // acts as no limit.
            pullRequestList.addAll(getPullRequestListInternal(repository, state, limit - pullRequestList.size(), pattern));
            if (pullRequestList.size() >= limit) break;
        }
        return pullRequestList;
    }

    /**
     * The state is always put into the parameters, even when null. Sorting by "-id" returns the
     * highest ids first, so a limit keeps the newest pull requests.
     */
    private List<RemotePullRequest> getPullRequestListInternal(RemoteRepository repository, String state, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemotePullRequest> pullRequestList = new ArrayList<>();
        Map<String, String> parameterMap = new HashMap<>();
        parameterMap.put("state", state);
        parameterMap.put("sort", "-id");
        PagedRequestHelper pagedRequestHelper = new PagedRequestHelper(this, RemotePullRequest.getRequestBase(repository), parameterMap, PagedRequestHelper.PAGE_LENGTH_ALTERNATE);
        while (pagedRequestHelper.hasNext()) {
            for (Object responseObject : pagedRequestHelper.getNextValueArray()) {
                // Entries in the page that are not JSON objects are ignored.
                if (responseObject instanceof JSONObject) {
                    RemotePullRequest pullRequest = new RemotePullRequest(repository, (JSONObject) responseObject);
                    // matches() needs the pattern to cover the whole name, so "fix.*" matches
                    // "fix-login" but not "hotfix-login".
                    if (pattern != null && !pattern.matcher(pullRequest.getName()).matches()) continue;
                    pullRequestList.add(pullRequest);
                    // This break leaves only the inner loop; the check below stops paging, so no
                    // further pages are requested.
                    if (pullRequestList.size() >= limit) break;
                }
            }
            if (pullRequestList.size() >= limit) {
                return pullRequestList;
            }
        }
        return pullRequestList;
    }

    /**
     * Run the tracked action for each pull request found in the list of repositories
     *
     * @param repositoryList
     * @param state
     * @param limit
     * @param pattern
     * @throws Exceptions.RemoteRestException
     * @throws Exceptions.ClientException
     */
    public String runFromPullRequestList(List<RemoteRepository> repositoryList, String state, int limit, Pattern pattern) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        List<RemotePullRequest> pullRequestList = getPullRequestListInternal(repositoryList, state, limit, pattern);

        // Pull requests are gathered with the same state, limit and pattern rules as the list
        // command before being passed to the tracking helper.
        return new RunTrackingHelper(client, true).run(pullRequestList);
    }

    public String createPullRequest(RemoteRepository repository, String name, String description, String sourceName, String destinationName, String[] reviewers) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Set<String> reviewerSet = getReviewersSet(reviewers);
        // Passing null for the pull request together with isAdd true makes the helper POST to the
        // repository's pull request base URL.
        RemotePullRequest pullRequest = addOrUpdatePullRequest(repository, null, name, description, sourceName, destinationName, reviewerSet, true);
        return "Pull request created with id " + pullRequest.getId() + ", name " + CliUtils.quoteString(pullRequest.getName()) + " and URL " + pullRequest.getUrl();
    }

    public String updatePullRequest(RemoteRepository repository, String idOrName, String name, String description, String sourceName, String destinationName, String[] reviewers) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Only OPEN pull requests are found for update, so a merged or declined one fails here as
        // not found.
        RemotePullRequest pullRequest = getPullRequest(repository, idOrName, RemotePullRequest.STATE.OPEN.toString(), true);
        Set<String> reviewerSet = getReviewersSet(reviewers);
        pullRequest = addOrUpdatePullRequest(repository, pullRequest, name, description, sourceName, destinationName, reviewerSet, false);
        return "Pull request " + pullRequest.getId() + " updated with name " + CliUtils.quoteString(pullRequest.getName());
    }

    public RemotePullRequest addOrUpdatePullRequest(RemoteRepository repository, RemotePullRequest pullRequest, String name, String description, String sourceName, String destinationName, Set<String> reviewers, boolean isAdd) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject postData = new JSONObject();
        // A blank name leaves the title out of the body, so an update keeps the current title.
        if (StringUtils.isNotBlank(name)) postData.put("title", name);
        // Unlike the title, an empty description is still sent, which lets an update clear it;
        // only null leaves the description unchanged.
        if (description != null) postData.put("description", description);

        // SOURCE BRANCH MUST ALREADY EXIST
        if (StringUtils.isNotBlank(sourceName)) {
            // THIS WILL THROW AN EXCEPTION IF THE BRANCH IS NOT VALID
            client.getBranchHelper().getBranch(repository, sourceName, true);
            // Builds the body shape {"branch": {"name": sourceName}}.
            postData.put("source", getBranchReference(sourceName));
        }
        // DESTINATION BRANCH MUST ALREADY EXIST
        if (StringUtils.isNotBlank(destinationName)) {
            // THIS WILL THROW AN EXCEPTION IF THE BRANCH IS NOT VALID
            client.getBranchHelper().getBranch(repository, destinationName, true);
            postData.put("destination", getBranchReference(destinationName));
        }

        // REVIEWERS
        if (reviewers != null && reviewers.size() > 0) {
            postData.put("reviewers", getValidatedUserListReference(repository, reviewers));
        } else if (reviewers != null && reviewers.size() == 0) {
            // getReviewersSet returns an empty set when every array entry is blank, for example
            // ["", " "], so such input clears the reviewers.
            postData.put("reviewers", null);
        }

        // The request type and post data are set on the client's request helper before
        // makeRequest, so these steps must come first.
        DefaultRequestHelper requestHelper = client.getRequestHelper();

        // POST TO CREATE, PUT TO UPDATE
        requestHelper.setRequestType(isAdd ? DefaultRequestHelper.RequestType.POST : DefaultRequestHelper.RequestType.PUT);
        requestHelper.setPostData(postData);
        // The update URL uses the id of the pull request that was passed in, so it must not be
        // null when isAdd is false.
        String requestUrl = isAdd ? RemotePullRequest.getRequestBase(repository) : RemotePullRequest.getRequest(repository, pullRequest.getIdString());
        requestHelper.makeRequest(requestUrl);
        // The result is built from the server's response rather than from the inputs, so it
        // carries the id and URL the server assigned.
        pullRequest = new RemotePullRequest(repository, requestHelper.getResponseJson());
        pullRequest.setReplacementVariables(client.getReplaceMap());
        return pullRequest;
    }

    public String modifyPullRequest(RemoteRepository repository, String idOrName, String type, boolean ignoreError) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemotePullRequest pullRequest = getPullRequest(repository, idOrName, RemotePullRequest.STATE.OPEN.toString(), true);
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        String url = RemotePullRequest.getRequest(repository, pullRequest.getIdString());
        // "unapprove" becomes a DELETE on the approve URL. Any other type is POSTed to its own
        // sub-path; for example, "decline" becomes POST .../decline.
        if ("unapprove".equals(type)) {
            requestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
            url += "/approve";
        } else {
            requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
            url += "/" + type;
        }
        requestHelper.setPostData(new JSONObject());
        String message;
        try {
            requestHelper.makeRequest(url);
            // The message adds "d" to the type, so "approve" reads "approved" and "decline" reads
            // "declined".
            message = "Pull request " + pullRequest.getIdString() + " " + type + "d with name " + CliUtils.quoteString(pullRequest.getName()) + ".";
        } catch (Exceptions.RemoteConflictException e) {
            // REPORTED AS ALREADY APPROVED
            message = "Pull request " + pullRequest.getIdString() + " is already approved.";
            // Without ignoreError, each of these three answers becomes a ClientException carrying
            // the message. With ignoreError, " Ignore." is appended and the message is returned.
            if (!ignoreError) throw new Exceptions.ClientException(message);
            message += " Ignore.";
        } catch (Exceptions.RemoteResourceNotFoundException e) {
            // REPORTED AS NOT APPROVED
            message = "Pull request " + pullRequest.getIdString() + " has not been approved.";
            if (!ignoreError) throw new Exceptions.ClientException(message);
            message += " Ignore.";
        } catch (Exceptions.RemoteInvalidRequestException e) {
            // REPORTED AS ACTION ALREADY DONE
            message = "Pull request " + pullRequest.getIdString() + " is already " + type + "d.";
            if (!ignoreError) throw new Exceptions.ClientException(message);
            message += " Ignore.";
        }
        return message;
    }

    @SuppressWarnings("unchecked")
    private JSONArray getValidatedUserListReference(RemoteRepository repository, Set<String> rawNameList) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        // All workspace members and the current user are fetched once, before the loop, and every
        // name is matched against that list.
        List<RemoteUser> userList = client.getWorkspaceHelper().getMemberListInternal(repository.getWorkspace(), Integer.MAX_VALUE, null);
        RemoteUser currentUser = client.getUserHelper().getCurrentUser();
        Set<String> uuidSet = new HashSet<>();
        JSONArray result = new JSONArray();
        for (String name : rawNameList) {
            // Trimming lets values like " alice" from comma-separated input still match.
            name = name.trim();
            // THE CURRENT USER IS NOT ADDED AS A REVIEWER
            if (name.equalsIgnoreCase(currentUser.getName()) || name.equalsIgnoreCase(currentUser.getKey()) || name.equalsIgnoreCase(currentUser.getUuid()) ||
                    name.equalsIgnoreCase(currentUser.getDisplayName()) || name.equalsIgnoreCase(currentUser.getNickname())) continue;
            // Names that match no workspace member are dropped without an error.
            RemoteUser user = RemoteUser.findUserFromList(name, userList);
            // The uuid set stops one user from being added twice when reached by different names,
            // such as a nickname and a display name.
            if (user != null && !uuidSet.contains(user.getUuid())) {
                JSONObject userObject = new JSONObject();
                userObject.put("uuid", user.getUuid());
                result.add(userObject);
                uuidSet.add(user.getUuid());
            }
        }
        return result;
    }

    /**
     * Builds the nested reference map that the request body uses for both the source and the
     * destination branch.
     */
    protected static Map<String, Object> getBranchReference(String branchName) {
        Map<String, Object> objectReference = new LinkedHashMap<>();
        Map<String, Object> branchMap = new LinkedHashMap<>();
        objectReference.put("branch", branchMap);
        branchMap.put("name", branchName);
        return objectReference;
    }

    /**
     * Each array entry may hold several comma-separated names with single-quote quoting, for
     * example "alice,'bob smith'". The LinkedHashSet keeps input order and drops exact duplicates.
     * A null or empty array returns null, which leaves reviewers unchanged.
     */
    protected Set<String> getReviewersSet(String[] reviewers) {
        Set<String> reviewerSet = null;
        if (reviewers != null && reviewers.length != 0) {
            reviewerSet = new LinkedHashSet<>();
            for (String reviewerList: reviewers) {
                if (StringUtils.isNotBlank(reviewerList)) {
                    for (String reviewer: CsvUtilities.csvDataAsListWithSingleQuote(reviewerList)) {
                        reviewerSet.add(reviewer);
                    }
                }
            }
        }
        return reviewerSet;
    }
}
