/*
 * Fetches single commits, lists commits newest first as CSV, creates a commit by uploading form
 * data to the repository source endpoint, and approves or unapproves commits. Single lookups and
 * approvals target one repository. The list methods walk a repository list, share one limit across
 * it and filter on either name or key. createCommit depends on the list code: after the upload it
 * searches the newest commits for its message to report the new hash. runFromCommitList hands the
 * collected commits to a RunTrackingHelper.
 */
package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;
import com.galdalin.bitbucketcloud.cli.objects.RemoteCommit;
import com.galdalin.bitbucketcloud.cli.objects.RemoteRepository;
import com.galdalin.bitbucketcloud.cli.requesthelpers.PagedRequestHelper;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class CommitHelper extends Helper {
    public CommitHelper(BitbucketCloudClient client) {
        super(client);
    }

    /**
     * Works on one repository only, unlike the branch lookup over a list; a missing commit raises
     * NotDefinedException because doThrow is true.
     */
    public String getCommit(RemoteRepository repository, String key)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteCommit commit = getCommit(repository, key, true);

        String title = "Data for commit " + commit.getKey();
        StringBuilder output = new StringBuilder();
        commit.appendFormattedOutput(output, client.getDateFormatHelper());
        return client.standardFinishNew(title, output);
    }

    /**
     * Only not-found is absorbed; with doThrow false a missing commit returns null, and other
     * exceptions propagate.
     */
    public RemoteCommit getCommit(RemoteRepository repository, String commitHash, boolean doThrow)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteCommit commit = null;
        try {
            DefaultRequestHelper requestHelper = client.getRequestHelper();
            requestHelper.makeRequest(RemoteCommit.getRequest(repository, commitHash));
            commit = new RemoteCommit(repository, requestHelper.getResponseJson());
        } catch (Exceptions.RemoteResourceNotFoundException resourceNotFoundException) {
            if (doThrow) {
                throw new Exceptions.NotDefinedException(getCommitNotFoundMessage(commitHash));
            }
        }
        return commit;
    }

    /**
     * Requests a full URL rather than a path. Not-found always becomes a ClientException naming
     * that URL, with no option to return null.
     */
    protected RemoteCommit getCommitFromUrl(RemoteRepository remoteRepository, String url)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        try {
            requestHelper.makeUrlRequest(url);
        } catch (Exceptions.RemoteResourceNotFoundException resourceNotFoundException) {
            throw new Exceptions.ClientException("Commit not found using url " + url + ".");
        }
        return new RemoteCommit(remoteRepository, requestHelper.getResponseJson());
    }

    protected String getCommitNotFoundMessage(String commitHash) {
        return "Commit not found with hash " + commitHash + ".";
    }

    public String getCommitList(List<RemoteRepository> repositoryList, Integer limit, Pattern filterPattern)
            throws Exceptions.RemoteRestException, Exceptions.ClientException {
        // A null limit defaults to 100 here, because getCommitListInternal unboxes limit for its
        // arithmetic and so needs a value.
        if (limit == null) {
            limit = 100;
        }
        List<RemoteCommit> commitList = getCommitListInternal(repositoryList, limit, filterPattern);

        StringBuilder output = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            RemoteCommit.appendCsvHeader(output);
            output.append('\n');
        }
        for (RemoteCommit commit : commitList) {
            commit.appendCsv(output, client.getDateFormatHelper());
            output.append('\n');
        }
        String title = commitList.size() + " commits in list";
        return client.standardFinishNew(title, commitList.size() > 0, output);
    }

    /**
     * Uses the same shared-limit scheme as branches: each repository is asked for limit minus the
     * commits already collected.
     */
    public List<RemoteCommit> getCommitListInternal(List<RemoteRepository> repositoryList, Integer limit, Pattern filterPattern)
            throws Exceptions.RemoteRestException, Exceptions.ClientException {
        List<RemoteCommit> commitList = new ArrayList<>();

        for (RemoteRepository repository : repositoryList) {
            commitList.addAll(getCommitListInternal(repository, limit - commitList.size(), filterPattern));
            if (commitList.size() >= limit) {
                break;
            }
        }
        return commitList;
    }

    protected List<RemoteCommit> getCommitListInternal(RemoteRepository repository, int limit, Pattern filterPattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {

        List<RemoteCommit> commitList = new ArrayList<>();
        Map<String, String> parameters = new HashMap<>();
        // "-date" requests newest first, so the limit keeps the most recent matching commits, and
        // createCommit can find the commit it just made.
        parameters.put("sort", "-date");
        PagedRequestHelper requestHelper = new PagedRequestHelper(this, RemoteCommit.getRequestBase(repository), parameters);
        while (requestHelper.hasNext()) {
            for (Object entry : requestHelper.getNextValueArray()) {
                if (!(entry instanceof JSONObject)) {
                    continue; // this should not really happen
                }
                RemoteCommit commit = new RemoteCommit(repository, (JSONObject)entry);
                commit.setRepository(repository);

                // A commit is kept when either its name or its key fully matches, so one pattern
                // can select by message text or by hash.
                if (filterPattern != null) {
                    if (!filterPattern.matcher(commit.getName()).matches() &&
                        !filterPattern.matcher(commit.getKey()).matches()) {
                        continue;
                    }
                }
                commitList.add(commit);
                if (commitList.size() >= limit) {
                    break;
                }
            }
            if (commitList.size() >= limit) {
                break;
            }
        }
        return commitList;
    }

    /**
     * Builds form fields, validates the branch, uploads to the repository's "/src" endpoint, and
     * then looks up the resulting commit by its message.
     */
    public String createCommit(RemoteRepository repository, String message, String branchName, String filePath,
                               String textData, String file)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        boolean isDeleteFile = false;
        RemoteCommit commit = null;
        Map<String, String> formData = new HashMap<>();
        formData.put("message", message);

        // When neither the file nor the data flag is set, filePath goes in the "files" field and
        // isDeleteFile is passed as true. In that case the path is sent without content.
        if (!client.getFlag("file") && !client.getFlag("data")) {
            isDeleteFile = true;
            formData.put("files", filePath);
        }
        if (StringUtils.isNotBlank(textData)) {
            // Text content is sent as a form field whose name is the file path itself.
            formData.put(filePath, textData);
        }
        if (StringUtils.isNotBlank(branchName)) {
            // The branch is checked with doThrow true, so a missing branch fails before anything
            // is uploaded.
            client.getBranchHelper().getBranch(repository, branchName, true);
            formData.put("branch", branchName);
        }
        File inFile = StringUtils.isNotBlank(file) ? new File(file) : null;
        // A MIME type is only derived when a file argument is given; otherwise both the file and
        // the content type stay null.
        String contentType = inFile != null ? FileUtilities.getMimeType(inFile, null) : null;
        // The URL is the server base plus "/2.0", the repository's request path and "/src".
        String url = client.getServer() + "/2.0" + repository.getRequest() + "/src";
        FileUtilities.addFileRest(client, url, inFile, file, null, null, contentType,
                filePath, formData, false, isDeleteFile);
        // The hash is not read from the upload response. Instead, the newest commit whose name
        // matches message is looked up. Pattern.LITERAL makes characters such as "." or "(" in the
        // message plain text. If nothing matches, the returned text omits the hash.
        List<RemoteCommit> commitList = getCommitListInternal(repository, 1, Pattern.compile(message, Pattern.LITERAL));
        if (commitList.size() == 1) {
            commit = commitList.get(0);
            commit.setReplacementVariables(client.getReplaceMap());
        }
        return "Commit created with message " + CliUtils.quoteString(message) + ((commit == null) ? "" :
                " and hash " + commit.getKey()) + ".";
    }

    /**
     * Confirms the commit exists, then sends a DELETE to the approve endpoint when action is
     * "unapprove"; any other action value sends a POST with an empty JSON body.
     */
    public String modifyCommit(RemoteRepository repository, String commitHash, String action, boolean doContinue)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        getCommit(repository, commitHash, true); // validate the commit exists
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        String requestString = RemoteCommit.getRequest(repository, commitHash) + "/approve";

        if ("unapprove".equals(action)) {
            requestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        } else {
            requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
        }
        requestHelper.setPostData(new JSONObject());
        String resultString;
        try {
            requestHelper.makeRequest(requestString);
            // Appending "d" to the action gives "approved" or "unapproved".
            resultString = "Commit " + action + "d with hash " + commitHash +  ".";
        } catch (Exceptions.RemoteConflictException conflictException) {
            resultString = "Commit " + commitHash + " is already approved.";
            if (!doContinue) {
                throw new Exceptions.ClientException(resultString);
            }
            resultString += " Ignore.";
        } catch (Exceptions.RemoteResourceNotFoundException resourceNotFoundException) {
            resultString = "Commit " + commitHash + " has not been approved.";
            if (!doContinue) {
                throw new Exceptions.ClientException(resultString);
            }
            resultString += " Ignore.";
        }
        return resultString;
    }

    public String runFromCommitList(List<RemoteRepository> repositoryList, Integer limit, Pattern filterPattern)
            throws Exceptions.RemoteRestException, Exceptions.ClientException {
        // Collects commits under the shared limit and filter, then returns RunTrackingHelper.run's
        // result for that list.
        List<RemoteCommit> commitList = getCommitListInternal(repositoryList, limit, filterPattern);
        RunTrackingHelper helper = new RunTrackingHelper(client, true);
        return helper.run(commitList);
    }
}
