/*
 * Looks up, lists, creates and deletes branches of remote repositories, and formats the results as
 * text or CSV. A single-branch lookup across a repository list tries each repository in order and
 * stops at the first hit. List lookups page through each repository's branches, keep names that
 * fully match an optional regex, and share one limit across all repositories. Create and delete
 * set the request type on the client's request helper before sending. On the expected failure they
 * either throw or return a message ending in " Ignore.", depending on doContinue.
 * runFromBranchList feeds the collected branches to a RunTrackingHelper.
 */
package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;
import com.galdalin.bitbucketcloud.cli.objects.RemoteBranch;
import com.galdalin.bitbucketcloud.cli.objects.RemoteRepository;
import com.galdalin.bitbucketcloud.cli.requesthelpers.PagedRequestHelper;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class BranchHelper extends Helper {
    public BranchHelper(BitbucketCloudClient client) {
        super(client);
    }

    /**
     * Formats one branch found in any of the given repositories; a miss in every repository raises
     * NotDefinedException because doThrow is passed as true.
     */
    public String getBranch(List<RemoteRepository> repositoryList, String key)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteBranch branch = getBranch(repositoryList, key, true);

        String title = "Data for branch " + branch.getName();
        StringBuilder output = new StringBuilder();
        branch.appendFormattedOutput(output, client.getDateFormatHelper());
        return client.standardFinishNew(title, output);
    }

    /**
     * Each repository is queried with doThrow false, so a miss in one repository does not end the
     * search. The first repository that has the name wins, so a same-named branch in a later
     * repository is never returned. An empty list yields null, or NotDefinedException when doThrow
     * is set.
     */
    public RemoteBranch getBranch(List<RemoteRepository> repositoryList, String branchName, boolean doThrow)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteBranch branch = null;
        for (RemoteRepository repository : repositoryList) {
            branch = getBranch(repository, branchName, false);
            if (branch != null) {
                break;
            }
        }
        if ((branch == null) && doThrow) {
            throw new Exceptions.NotDefinedException(getBranchNotFoundMessage(branchName));
        }

        return branch;
    }

    /**
     * Only a not-found response is absorbed; any other remote or client exception propagates
     * whatever doThrow is. With doThrow false a missing branch returns null.
     */
    public RemoteBranch getBranch(RemoteRepository repository, String branchName, boolean doThrow)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteBranch branch = null;
        try {
            DefaultRequestHelper requestHelper = client.getRequestHelper();
            requestHelper.makeRequest(RemoteBranch.getRequest(repository, branchName));
            branch = new RemoteBranch(repository, requestHelper.getResponseJsonLegacy());
        } catch (Exceptions.RemoteResourceNotFoundException resourceNotFoundException) {
            if (doThrow) {
                throw new Exceptions.NotDefinedException(getBranchNotFoundMessage(branchName));
            }
        }
        return branch;
    }

    protected String getBranchNotFoundMessage(String branchName) {
        return "Branch " + CliUtils.quoteString(branchName) + " not found.";
    }

    public String getBranchList(List<RemoteRepository> repositoryList, int limit, Pattern filterPattern)
            throws Exceptions.RemoteRestException, Exceptions.ClientException {
        List<RemoteBranch> branchList = getBranchListInternal(repositoryList, limit, filterPattern);

        StringBuilder output = new StringBuilder();
        // The CSV header is left out when appending to an existing file, so that file does not get
        // a second header row.
        if (!client.isExistingFileWithAppend()) {
            RemoteBranch.appendCsvHeader(output);
            output.append('\n');
        }
        for (RemoteBranch branch : branchList) {
            branch.appendCsv(output, client.getDateFormatHelper());
            output.append('\n');
        }
        String title = branchList.size() + " branches in list";
        // The boolean tells the finisher whether any rows were produced.
        return client.standardFinishNew(title, branchList.size() > 0, output);
    }

    /**
     * Each repository is asked only for the count still missing. With limit 10 and 4 branches from
     * the first repository, the second is asked for 6, and the loop stops once 10 are collected.
     */
    public List<RemoteBranch> getBranchListInternal(List<RemoteRepository> repositoryList, Integer limit, Pattern filterPattern)
            throws Exceptions.RemoteRestException, Exceptions.ClientException {
        List<RemoteBranch> branchList = new ArrayList<>();
        for (RemoteRepository repository : repositoryList) {
            branchList.addAll(getBranchListInternal(repository, limit - branchList.size(), filterPattern));
            if (branchList.size() >= limit) {
                break;
            }
        }
        return branchList;
    }

    /**
     * Pages through the repository's branches until limit is reached or pages run out. The filter
     * uses matches(), so it must cover the whole name: "release/.*" keeps "release/1.0", but
     * "release" does not. Skipped entries do not count toward the limit.
     */
    protected List<RemoteBranch> getBranchListInternal(RemoteRepository repository, int limit, Pattern filterPattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {

        List<RemoteBranch> branchList = new ArrayList<>();
        PagedRequestHelper requestHelper = new PagedRequestHelper(this, RemoteBranch.getRequestBase(repository), null);
        while (requestHelper.hasNext()) {
            for (Object entry : requestHelper.getNextValueArray()) {
                if (!(entry instanceof JSONObject)) {
                    continue; // this should not really happen
                }
                RemoteBranch branch = new RemoteBranch(repository, (JSONObject)entry);
                if (filterPattern != null) {
                    if (!filterPattern.matcher(branch.getName()).matches()) {
                        continue;
                    }
                }
                branchList.add(branch);
                // This break only leaves the current page; the check after the loop also stops
                // further pages from being fetched.
                if (branchList.size() >= limit) {
                    break;
                }
            }
            if (branchList.size() >= limit) {
                break;
            }
        }
        return branchList;
    }

    public String createBranch(RemoteRepository repository, String branchName, String branchType, String branchFrom,
                               boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject postData = new JSONObject();
        // A non-blank type is trimmed and prefixed, so type " feature " with name "login" gives
        // "feature/login"; a blank type leaves the name unchanged.
        String name = (StringUtils.isNotBlank(branchType) ? branchType.trim() + "/" : "") + branchName;
        postData.put("name", name);
        // The source branch must exist, so a missing one raises NotDefinedException before any
        // POST is sent.
        RemoteBranch target = client.getBranchHelper().getBranch(repository, branchFrom, true);
        JSONObject targetJson = new JSONObject();
        targetJson.put("hash", target.getName());
        postData.put("target", targetJson);
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        // Request type and body must be set before makeRequest, which sends them to the branch
        // collection endpoint.
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
        requestHelper.setPostData(postData);
        String resultString;
        try {
            requestHelper.makeRequest(RemoteBranch.getRequestBase(repository));
            RemoteBranch branch = new RemoteBranch(repository, requestHelper.getResponseJson());
            branch.setReplacementVariables(client.getReplaceMap());
            resultString = "Branch " + CliUtils.quoteString(branch.getName()) + " created.";
        } catch (Exceptions.RemoteInvalidRequestException conflictException) {
            resultString = "Branch with name " + CliUtils.quoteString(name) + " already exists.";
            if (!doContinue) {
                throw new Exceptions.ClientException(resultString);
            }
            resultString += " Ignore.";
        }
        return resultString;
    }

    public String deleteBranch(RemoteRepository repository, String branchName, boolean doContinue)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        String resultString;
        try {
            requestHelper.makeRequest(RemoteBranch.getRequestBase(repository) + "/" + branchName);
            resultString = "Branch " + CliUtils.quoteString(branchName) + " deleted.";
        } catch (Exceptions.RemoteResourceNotFoundException resourceNotFoundException) {
            resultString = getBranchNotFoundMessage(branchName);
            if (!doContinue) {
                throw new Exceptions.ClientException(resultString);
            }
            resultString += " Ignore.";
        }
        return resultString;
    }

    public String runFromBranchList(List<RemoteRepository> repositoryList, int limit, Pattern filterPattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Collects branches under the same shared limit and filter as the list output, then
        // returns RunTrackingHelper.run's result for that list.
        List<RemoteBranch> objectList = getBranchListInternal(repositoryList, limit, filterPattern);
        RunTrackingHelper helper = new RunTrackingHelper(client, true);
        return helper.run(objectList);
    }
}
