/*
 * Models a default-reviewer condition attached to either a project or a repository. It holds the
 * source and target branch matchers, the required approval count and the reviewer list read from
 * REST JSON. In template variables, formatted output and CSV, the repository takes precedence over
 * the project, so the project must be set whenever the repository is null. getAddJson and
 * getUpdateJson build request bodies from the matchers' add-or-update JSON and the reviewer ids.
 */
package com.galdalin.bitbucket.cli.objects;

import com.galdalin.common.cli.entities.IdEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RemoteReviewCondition extends IdEntity {
    protected String scope;
    protected int reviewApprovalCount;
    protected List<RemoteUser> reviewers = new ArrayList<>();
    protected RemoteMatcher to;
    protected RemoteMatcher from;
    protected RemoteProject project;
    protected RemoteRepository repository;

    public RemoteReviewCondition(RemoteProject project, RemoteRepository repository, JSONObject json) {
        super(json);
        scope = JsonUtils.getString(json, "scope", "type");
        reviewApprovalCount = JsonUtils.getInteger(json, "requiredApprovals");
        this.project = project;
        this.repository = repository;
        // The matchers are read from the sourceRefMatcher and targetRefMatcher keys, while the
        // request bodies built below write sourceMatcher and targetMatcher.
        this.from = new RemoteMatcher(JsonUtils.getJson(json, "sourceRefMatcher"));
        this.to = new RemoteMatcher(JsonUtils.getJson(json, "targetRefMatcher"));
        // Entries in the reviewers array that are not JSON objects are skipped.
        JSONArray reviewerArray = JsonUtils.getJsonArray(json, "reviewers");
        for (Object reviewer : reviewerArray) {
            if (reviewer instanceof JSONObject) {
                reviewers.add(new RemoteUser((JSONObject)reviewer));
            }
        }
    }

    @Override
    public void setReplacementVariables(Map<String, String> replace) {
        // With a repository, the project variable uses its JSON-derived key, and the slug and
        // repository id are added. With only a project, just its key is added. conditionId is
        // added in both cases.
        if (repository != null) {
            replace.put("project", this.repository.getProject());
            replace.put("repository", this.repository.getSlug());
            replace.put("repositoryId", this.repository.getIdString());
        } else if (project != null) {
            replace.put("project", this.project.getKey());
        }
        replace.put("conditionId", getIdString());
    }

    @Override
    public void appendFormattedOutput(StringBuilder msg) {
        PrettyUtils.appendLine(msg, "Project", repository == null ? project.getKey() : repository.getProject());
        PrettyUtils.appendLine(msg, "Repository", repository == null ? "" : repository.getSlug());
        PrettyUtils.appendLine(msg, "Id", id);
        PrettyUtils.appendLine(msg, "Scope", getScope());
        from.appendFormattedOutput(msg, "From ");
        to.appendFormattedOutput(msg, "To ");
        PrettyUtils.appendLine(msg, "Review approval count", Integer.valueOf(getReviewApprovalCount()));
        PrettyUtils.appendLine(msg, "Reviewers", RemoteUser.getNameList(reviewers));
    }

    public static void appendCsvHeader(StringBuilder msg) {
        msg.append("\"Project\",\"Repository\",\"Id\",\"Scope\",");
        RemoteMatcher.appendCsvHeader(msg, "From");
        msg.append(",");
        RemoteMatcher.appendCsvHeader(msg, "To");
        msg.append(",\"Review Approval Count\",\"Reviewers\"");
    }

    @Override
    public void appendCsv(StringBuilder msg) {
        // The project and repository columns come first, then super.appendCsv adds the inherited
        // id column, keeping the order of appendCsvHeader. The reviewers column ends the row
        // without a trailing comma.
        CliUtils.appendDoubleQuoteStringWithComma(msg, repository == null ? project.getKey() : repository.getProject());
        CliUtils.appendDoubleQuoteStringWithComma(msg, repository == null ? "" : repository.getSlug());
        super.appendCsv(msg);
        CliUtils.appendDoubleQuoteStringWithComma(msg, getScope());
        from.appendCsv(msg);
        msg.append(",");
        to.appendCsv(msg);
        msg.append(",");
        CliUtils.appendDoubleQuoteStringWithComma(msg, Integer.valueOf(getReviewApprovalCount()));
        CliUtils.appendDoubleQuoteString(msg, RemoteUser.getNameList(reviewers));
    }

    /**
     * A null approval count is sent as 0. The project and repository arguments are not written
     * into the body.
     */
    public static JSONObject getAddJson(RemoteProject project, RemoteRepository repository, RemoteMatcher from, RemoteMatcher to, List<RemoteUser> reviewers,
                                    Integer reviewApprovalCount) {
        JSONObject json = new JSONObject();
        json.put("requiredApprovals", reviewApprovalCount == null ? 0 : reviewApprovalCount.intValue());
        json.put("sourceMatcher", from.getJsonForAddOrUpdate());
        json.put("targetMatcher", to.getJsonForAddOrUpdate());
        json.put("reviewers", getReviewersArray(reviewers));

        return json;
    }

    /**
     * Each reviewer becomes an object holding only its id, so every RemoteUser given needs a
     * non-null id.
     */
    protected static JSONArray getReviewersArray(List<RemoteUser> reviewers) {
        JSONArray result = new JSONArray();
        for (RemoteUser reviewer : reviewers) {
            result.add(JsonUtils.getElementJson("id", reviewer.getId().longValue()));
        }

        return result;
    }

    public JSONObject getUpdateJson(List<RemoteUser> reviewers, Integer reviewApprovalCount) {
        JSONObject json = new JSONObject();

        // With no count passed, the stored count is reused but capped at the new reviewer list
        // size. For example, a stored 3 with two reviewers sends 2, and a stored 1 with two
        // reviewers sends 1.
        if (reviewApprovalCount == null) {
            reviewApprovalCount = this.reviewApprovalCount;
            if (reviewApprovalCount > reviewers.size()) {
                reviewApprovalCount = reviewers.size();
            }
        }
        json.put("requiredApprovals", reviewApprovalCount == null ? 0 : reviewApprovalCount.intValue());
        json.put("reviewers", getReviewersArray(reviewers));
        json.put("sourceMatcher", from.getJsonForAddOrUpdate());
        json.put("targetMatcher", to.getJsonForAddOrUpdate());

        return json;
    }

    public RemoteRepository getRepository() {
        return repository;
    }

    public void setRepository(RemoteRepository repository) {
        this.repository = repository;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public int getReviewApprovalCount() {
        return reviewApprovalCount;
    }

    public void setReviewApprovalCount(int reviewApprovalCount) {
        this.reviewApprovalCount = reviewApprovalCount;
    }

    public RemoteMatcher getTo() {
        return to;
    }

    public void setTo(RemoteMatcher to) {
        this.to = to;
    }

    public RemoteMatcher getFrom() {
        return from;
    }

    public void setFrom(RemoteMatcher from) {
        this.from = from;
    }
}
