/*
 * Reads, lists, adds and removes the branches of one repository, which is first resolved through
 * the repository helper. Lookups and lists use the repository's branches resource, paged by
 * PagedRequestHandler. Each result is wrapped as a RemoteBranch, which supplies pretty output, CSV
 * fields and replacement variables. Adding and removing instead send a JSON body to the separate
 * branch utilities service through branchUtils. getBranch, getBranchList and runFromBranchList all
 * build on getBranchListInternal, which applies the server-side order and filter text, then a
 * client-side name pattern and limit.
 */
package com.galdalin.bitbucket.cli.helpers;

import com.galdalin.bitbucket.cli.BitbucketClient;
import com.galdalin.bitbucket.cli.objects.RemoteRepository;
import com.galdalin.bitbucket.cli.requesthelpers.PagedRequestHandler;
import com.galdalin.bitbucket.cli.requesthelpers.RequestHelper;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.ParameterClientException;
import com.galdalin.common.cli.Exceptions.RemoteResourceNotFoundException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Branches of a repository. Adding and removing use the branch utilities service.
 */
public class BranchHelper extends Helper {

    /**
     * Accepted orderBy values; input is upper-cased before the check, so "modification" is
     * accepted and sent as MODIFICATION.
     */
    protected static final List<String> ORDERS = List.of("ALPHABETICAL", "MODIFICATION");

    /**
     * A branch: {id, displayId, latestCommit, isDefault}.
     */
    protected static class RemoteBranch extends AbstractEntity {

        /**
         * Kept so setReplacementVariables can add the repository's variables before the branch's
         * own.
         */
        protected final RemoteRepository repository;
        protected final JSONObject json;

        public RemoteBranch(RemoteRepository repository, JSONObject json) {
            this.repository = repository;
            this.json = json;
        }

        public String getName() {
            // displayId is the name used for output, pattern matching and the branch variable;
            // getBranch also accepts a match on id.
            return JsonUtils.getString(json, "displayId");
        }

        @Override
        public void appendFormattedOutput(StringBuilder msg) {
            PrettyUtils.appendLine(msg, "Branch", getName());
            PrettyUtils.appendLine(msg, "Id", JsonUtils.getString(json, "id"));
            PrettyUtils.appendLine(msg, "Latest commit", JsonUtils.getString(json, "latestCommit"));
            PrettyUtils.appendLine(msg, "Default", CliUtils.getYesNo(JsonUtils.getBoolean(json, "isDefault")));
        }

        @Override
        public void setReplacementVariables(Map<String, String> replace) {
            // Repository variables go in first, so the branch entries written after them win if a
            // key is shared.
            repository.setReplacementVariables(replace);
            replace.put("branch", getName());
            replace.put("latestCommit", JsonUtils.getString(json, "latestCommit"));
        }
    }

    public BranchHelper(BitbucketClient client) {
        super(client);
    }

    /**
     * A branch by name, or the default branch when blank.
     */
    public String getBranch(String project, String repository, String branch, String encoding) throws ClientException, RemoteRestException {
        RemoteRepository remoteRepository = client.getRepositoryHelper().getRemoteRepository(project, repository, true);
        RemoteBranch found = null;
        // A blank name asks the server for the default branch directly instead of scanning the
        // list.
        if (StringUtils.isBlank(branch)) {
            DefaultRequestHelper helper = client.getRequestHelper();
            helper.makeStandardRequest(remoteRepository.getRequest() + "/branches/default");
            found = new RemoteBranch(remoteRepository, helper.getResponseJson());
        } else {
            // The name goes to the server as filterText to narrow the pages, but only an exact
            // match on displayId or id is taken. The first such entry wins.
            for (RemoteBranch entry : getBranchListInternal(remoteRepository, null, branch, Integer.MAX_VALUE, null)) {
                if (branch.equals(entry.getName()) || branch.equals(JsonUtils.getString(entry.json, "id"))) {
                    found = entry;
                    break;
                }
            }
            // Reached only for a named branch with no exact match; the default-branch path never
            // sets found to null.
            if (found == null) {
                throw new RemoteResourceNotFoundException("Branch " + CliUtils.quoteString(branch) + " not found in "
                        + remoteRepository.getMessageSegment() + ".");
            }
        }
        // Publishes repository, branch and latest-commit variables so later actions in the run can
        // use them.
        found.setReplacementVariables(client.getReplaceMap());
        StringBuilder builder = new StringBuilder();
        found.appendFormattedOutput(builder);
        return client.standardFinishNew("Branch " + CliUtils.quoteString(found.getName()) + " found.", builder);
    }

    /**
     * Add a branch to a repository, starting at a commit id.
     */
    public String addBranch(String project, String repository, String branch, String startCommitId, String message)
            throws ClientException, RemoteRestException {
        RemoteRepository remoteRepository = client.getRepositoryHelper().getRemoteRepository(project, repository, true);
        JSONObject json = JsonUtils.getElementJson("name", branch);
        // The new branch starts at startCommitId; the message is only sent when it is not blank.
        json.put("startPoint", startCommitId);
        if (StringUtils.isNotBlank(message)) {
            json.put("message", message);
        }
        branchUtils(DefaultRequestHelper.RequestType.POST, remoteRepository, json);
        // Runs only after branchUtils returns, so a failed add leaves the branch variable
        // unchanged.
        client.getReplaceMap().put("branch", branch);
        return "Branch " + CliUtils.quoteString(branch) + " added " + remoteRepository.getMessageSegment() + ".";
    }

    /**
     * Remove a branch from a repository.
     */
    public String removeBranch(String project, String repository, String branch, boolean doContinue)
            throws ClientException, RemoteRestException {
        RemoteRepository remoteRepository = client.getRepositoryHelper().getRemoteRepository(project, repository, true);
        // Success text is built up front and replaced only when a missing branch is ignored.
        String message = "Branch " + CliUtils.quoteString(branch) + " removed " + remoteRepository.getMessageSegment() + ".";
        try {
            // The delete body names a full ref. For example, "feature/x" becomes
            // "refs/heads/feature/x", while a name already starting with "refs/" is sent as is.
            branchUtils(DefaultRequestHelper.RequestType.DELETE, remoteRepository,
                    JsonUtils.getElementJson("name", branch.startsWith("refs/") ? branch : "refs/heads/" + branch));
        } catch (RemoteResourceNotFoundException exception) {
            if (!doContinue) {
                throw exception;
            }
            message = "Branch " + CliUtils.quoteString(branch) + " not found. Ignore.";
        }
        return message;
    }

    /**
     * Sends the JSON body with the given method to the branch utilities service, version 1.0, at
     * the repository's branches path; the response is not read.
     */
    protected void branchUtils(DefaultRequestHelper.RequestType type, RemoteRepository repository, JSONObject json)
            throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = new RequestHelper(client, "/rest/branch-utils");
        helper.setRequestType(type);
        helper.setPostData(json);
        helper.makeStandardRequest(repository.getRequest() + "/branches", "1.0");
    }

    /**
     * Branches in the order given (ALPHABETICAL or MODIFICATION), filtered on the name.
     */
    protected List<RemoteBranch> getBranchListInternal(RemoteRepository repository, String order, String filter, int limit,
            Pattern pattern) throws ClientException, RemoteRestException {
        Map<String, String> parameters = new HashMap<>();
        if (StringUtils.isNotBlank(order)) {
            // Rejects an unknown order before any request is made; a blank order sends no orderBy.
            if (!ORDERS.contains(order.toUpperCase())) {
                throw new ParameterClientException("Invalid order. Valid values are: " + CliUtils.listToSeparatedString(ORDERS) + ".");
            }
            parameters.put("orderBy", order.toUpperCase());
        }
        // Only null skips the filter; an empty string would still be sent as filterText.
        if (filter != null) {
            parameters.put("filterText", filter);
        }
        List<RemoteBranch> list = new ArrayList<>();
        PagedRequestHandler handler = new PagedRequestHandler(this, repository.getRequest() + "/branches", parameters);
        // Pages are fetched until none remain or the limit is reached. The inner size check stops
        // one page from overshooting: with limit 5 and a page of 25 values, only the first five
        // matches are kept.
        while (handler.hasNext() && list.size() < limit) {
            for (Object object : JsonUtils.getJsonArray(JsonUtils.getString(handler.getNext(), "values"))) {
                RemoteBranch branch = new RemoteBranch(repository, (JSONObject) object);
                // matches() needs the whole displayId to fit the pattern; "rel.*" matches
                // "release/1.0" but not "prerelease".
                if (list.size() < limit && (pattern == null || pattern.matcher(branch.getName()).matches())) {
                    list.add(branch);
                }
            }
        }
        return list;
    }

    /**
     * Branch, default flag and, for output format 2 and above, the latest commit.
     */
    public String getBranchList(String project, String repository, String order, int outputFormat, Pattern pattern)
            throws ClientException, RemoteRestException {
        RemoteRepository remoteRepository = client.getRepositoryHelper().getRemoteRepository(project, repository, true);
        List<RemoteBranch> list = getBranchListInternal(remoteRepository, order, null, Integer.MAX_VALUE, pattern);
        StringBuilder builder = new StringBuilder();
        // Skips the header when appending to an existing file, so the header is not repeated.
        if (!client.isExistingFileWithAppend()) {
            // The header gets a third column only for outputFormat above 1, matching the extra
            // field added to each row below.
            builder.append("\"Branch\",\"Default\"").append(outputFormat > 1 ? ",\"Latest Commit\"\n" : "\n");
        }
        for (RemoteBranch branch : list) {
            CliUtils.appendDoubleQuoteStringWithComma(builder, branch.getName());
            CliUtils.appendDoubleQuoteString(builder, CliUtils.getYesNo(JsonUtils.getBoolean(branch.json, "isDefault")));
            if (outputFormat > 1) {
                // The default field was written without a trailing comma, so the separator for the
                // optional third column is added here.
                builder.append(',');
                CliUtils.appendDoubleQuoteString(builder, JsonUtils.getString(branch.json, "latestCommit"));
            }
            builder.append('\n');
        }
        // The count and the non-empty flag come from the filtered list, not from what the server
        // returned.
        return client.standardFinishNew(list.size() + " branches in list", list.size() > 0, builder);
    }

    /**
     * Run actions for each branch of a repository.
     */
    public String runFromBranchList(String project, String repository, String order, Pattern pattern)
            throws ClientException, RemoteRestException {
        RemoteRepository remoteRepository = client.getRepositoryHelper().getRemoteRepository(project, repository, true);
        // The full filtered list is handed to RunTrackingHelper, and each branch sets its own
        // replacement variables for the actions.
        return new RunTrackingHelper(client, true).run(getBranchListInternal(remoteRepository, order, null, Integer.MAX_VALUE, pattern));
    }
}
