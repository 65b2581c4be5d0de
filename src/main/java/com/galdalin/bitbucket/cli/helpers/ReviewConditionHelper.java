/*
 * Adds, updates, removes and lists the default reviewer conditions of a project or of one of its
 * repositories. Each public method first calls setScope, which stores the resolved project and
 * optional repository in fields and returns the request base. The JSON builders and
 * getListInternal then read those fields, so setScope must run before them in every operation.
 * Requests go through the client's review condition request helper, and reviewer names are
 * resolved to users before an add or an update.
 */
package com.galdalin.bitbucket.cli.helpers;

import com.galdalin.bitbucket.cli.BitbucketClient;
import com.galdalin.bitbucket.cli.objects.RemoteMatcher;
import com.galdalin.bitbucket.cli.objects.RemoteProject;
import com.galdalin.bitbucket.cli.objects.RemoteRepository;
import com.galdalin.bitbucket.cli.objects.RemoteReviewCondition;
import com.galdalin.bitbucket.cli.objects.RemoteUser;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteResourceNotFoundException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Default reviewer conditions of a project, or of a repository when one is given.
 */
public class ReviewConditionHelper extends Helper {

    /**
     * Set by setScope and read by the later steps of the same operation; a null repository means
     * the scope is the project.
     */
    protected RemoteProject project;
    protected RemoteRepository repository;

    public ReviewConditionHelper(BitbucketClient client) {
        super(client);
    }

    /**
     * Look up the scope and return its request base.
     */
    protected String setScope(String project, String repository) throws ClientException, RemoteRestException {
        // The project is always resolved; the repository is looked up inside it only when a name
        // is given.
        this.project = client.getProjectHelper().getRemoteProject(project, true);
        this.repository = StringUtils.isBlank(repository) ? null
                : client.getRepositoryHelper().getRemoteRepositoryInternal(this.project, repository, true);
        // The request base is the repository's path when there is a repository, and the project's
        // path otherwise.
        return this.repository == null ? this.project.getRequest() : this.repository.getRequest();
    }

    /**
     * The body is set only when JSON is given, so GET and DELETE calls pass null.
     */
    protected DefaultRequestHelper request(DefaultRequestHelper.RequestType type, String request, JSONObject json)
            throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getReviewConditionRequestHelper();
        helper.setRequestType(type);
        if (json != null) {
            helper.setPostData(json);
        }
        helper.makeStandardRequest(request);
        return helper;
    }

    protected List<RemoteUser> getReviewers(String reviewers) throws ClientException, RemoteRestException {
        List<RemoteUser> list = new ArrayList<>();
        // Each name is resolved on its own, and the users keep the order of the input list.
        for (String name : CsvUtilities.csvDataAsListWithSingleQuote(reviewers)) {
            list.add(client.getUserHelper().getUserInternal(name, true));
        }
        return list;
    }

    /**
     * Add a default reviewer condition to a project, or to a repository when given.
     */
    public String addReviewCondition(String project, String repository, RemoteMatcher from, RemoteMatcher to, String reviewers,
            Integer approvals) throws ClientException, RemoteRestException {
        // setScope runs first because getAddJson below reads this.project and this.repository.
        String base = setScope(project, repository);
        JSONObject json = RemoteReviewCondition.getAddJson(this.project, this.repository, from, to, getReviewers(reviewers), approvals);
        RemoteReviewCondition condition = new RemoteReviewCondition(this.project, this.repository,
                request(DefaultRequestHelper.RequestType.POST, base + "/condition", json).getResponseJson());
        condition.setReplacementVariables(client.getReplaceMap());
        return "Review condition " + condition.getId() + " added.";
    }

    /**
     * Update the reviewers and approval count of a default reviewer condition.
     */
    public String updateReviewCondition(String project, String repository, String id, String reviewers, Integer approvals)
            throws ClientException, RemoteRestException {
        String base = setScope(project, repository);
        RemoteReviewCondition condition = null;
        // The full list is scanned with no limit and no pattern, comparing id strings. If two
        // entries share an id, the last one wins, because the loop keeps overwriting.
        for (RemoteReviewCondition entry : getListInternal(base, Integer.MAX_VALUE, null)) {
            condition = id.equals(entry.getIdString()) ? entry : condition;
        }
        // An unknown id fails here, before any PUT is sent.
        if (condition == null) {
            throw new RemoteResourceNotFoundException("Review condition " + id + " not found.");
        }
        // The found entry builds the update body together with the new reviewers and approval
        // count.
        request(DefaultRequestHelper.RequestType.PUT, base + "/condition/" + id, condition.getUpdateJson(getReviewers(reviewers), approvals));
        return "Review condition " + id + " updated.";
    }

    /**
     * Remove a default reviewer condition.
     */
    public String removeReviewCondition(String project, String repository, String id) throws ClientException, RemoteRestException {
        // The id is used as given, with no check that it exists.
        request(DefaultRequestHelper.RequestType.DELETE, setScope(project, repository) + "/condition/" + id, null);
        return "Review condition " + id + " removed.";
    }

    /**
     * Conditions whose source or target branch matches the pattern.
     */
    protected List<RemoteReviewCondition> getListInternal(String base, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        List<RemoteReviewCondition> list = new ArrayList<>();
        // A single GET is made with no paging, so every condition is fetched and the limit only
        // caps how many are kept.
        for (Object object : request(DefaultRequestHelper.RequestType.GET, base + "/conditions", null).getResponseJsonArray()) {
            RemoteReviewCondition condition = new RemoteReviewCondition(project, repository, (JSONObject) object);
            // A condition is kept when the whole display id of its source or its target matches
            // the pattern.
            if (list.size() < limit && (pattern == null || pattern.matcher(condition.getFrom().getDisplayId()).matches()
                    || pattern.matcher(condition.getTo().getDisplayId()).matches())) {
                list.add(condition);
            }
        }
        return list;
    }

    /**
     * List the default reviewer conditions of a project or repository.
     */
    public String getReviewConditionList(String project, String repository, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {
        List<RemoteReviewCondition> list = getListInternal(setScope(project, repository), limit, pattern);
        StringBuilder builder = new StringBuilder();
        // The header is skipped when output is appended to an existing file.
        if (!client.isExistingFileWithAppend()) {
            RemoteReviewCondition.appendCsvHeader(builder);
            builder.append('\n');
        }
        for (RemoteReviewCondition condition : list) {
            condition.appendCsv(builder);
            builder.append('\n');
        }
        return client.standardFinishNew(list.size() + " review conditions in list", list.size() > 0, builder);
    }

    /**
     * Run actions for each default reviewer condition.
     */
    public String runFromReviewConditionList(String project, String repository, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {
        // setScope runs inside the argument list, so the scope fields are set before
        // getListInternal builds the conditions.
        return new RunTrackingHelper(client, true).run(getListInternal(setScope(project, repository), limit, pattern));
    }
}
