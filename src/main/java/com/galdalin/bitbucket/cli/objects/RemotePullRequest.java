/*
 * Wraps one pull request's JSON from the server together with its repository, and builds the
 * request paths and JSON bodies used to create, update and act on pull requests. The constructor
 * makes the title the entity name and collects the reviewer user names. setReviewers and
 * setDescription then change what getUpdateJson sends. getAddJson and getRef build a new pull
 * request body from branch names without needing an instance. Output goes through
 * getFormattedOutput, or through getCsvHeader with appendCsv, whose column orders must stay in
 * step.
 */
package com.galdalin.bitbucket.cli.objects;

import com.galdalin.common.cli.entities.JsonIdNameEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Pull request of a repository. Its name is the title.
 */
public class RemotePullRequest extends JsonIdNameEntity {

    /**
     * The owning repository supplies the base of every request path built here and its own
     * replacement variables.
     */
    protected RemoteRepository repository;
    /**
     * The constructor fills this from the JSON, and setReviewers replaces it wholesale.
     * getUpdateJson sends this list rather than the JSON's reviewers, so a change made here
     * reaches the server on update.
     */
    protected List<String> reviewers = new ArrayList<>();

    public enum DIRECTION {
        INCOMING, OUTGOING;

        public static DIRECTION toDirection(String direction) {
            return RemoteMatcher.toEnum(DIRECTION.class, direction);
        }

        public static String getListOfValues() {
            // Gives INCOMING and OUTGOING in declaration order, joined by the CliUtils separator.
            return CliUtils.listToSeparatedString(Arrays.asList(values()));
        }
    }

    public enum STATE {
        OPEN, DECLINED, MERGED, ALL;

        public static STATE toState(String state) {
            return RemoteMatcher.toEnum(STATE.class, state);
        }

        public static String getListOfValues() {
            // ALL is a constant like the others, so it appears in this list too.
            return CliUtils.listToSeparatedString(Arrays.asList(values()));
        }
    }

    public RemotePullRequest(RemoteRepository repository, JSONObject json) {
        super(json);
        this.repository = repository;
        // The entity name is overwritten with the title, so getName in this class always returns
        // the title.
        setName(JsonUtils.getString(json, "title"));
        // The reviewers value is passed as text to getJsonArray. Entries that are not JSON objects
        // are skipped, and each kept entry adds its user.name.
        for (Object reviewer : JsonUtils.getJsonArray(JsonUtils.getString(json, "reviewers"))) {
            if (reviewer instanceof JSONObject) {
                reviewers.add(JsonUtils.getString((JSONObject) reviewer, "user", "name"));
            }
        }
    }

    public String getUrl() {
        JSONArray links = JsonUtils.getJsonArray(json, "links", "self");
        // Only the first links.self entry is used. A missing array, an empty array or a first
        // entry that is not an object gives an empty string rather than null, so output columns
        // stay filled.
        return links != null && links.size() > 0 && links.get(0) instanceof JSONObject ? JsonUtils.getString((JSONObject) links.get(0), "href") : "";
    }

    public void setDescription(String description) {
        // Writes into the read JSON, which is where getUpdateJson and the formatted output read
        // the description back.
        json.put("description", description);
    }

    public void setReviewers(String reviewerCsv) {
        // Replaces the whole list with the names parsed by
        // CsvUtilities.csvDataAsListWithSingleQuote, dropping those read from the JSON.
        reviewers = CsvUtilities.csvDataAsListWithSingleQuote(reviewerCsv);
    }

    /**
     * Title, description and reviewers, with the version read so the server accepts the change.
     */
    public JSONObject getUpdateJson() {
        JSONObject json = new JSONObject();
        // The version is the one held when this pull request was read. An update built from an
        // instance read earlier therefore carries that earlier version.
        json.put("version", this.json.get("version"));
        json.put("title", getName());
        json.put("description", JsonUtils.getString(this.json, "description"));
        // Reviewers come from the field, so setReviewers changes are sent. The description comes
        // from the JSON, so setDescription changes are sent as well.
        json.put("reviewers", getReviewerArray(reviewers));
        return json;
    }

    protected static JSONArray getReviewerArray(List<String> names) {
        JSONArray array = new JSONArray();
        for (String name : names) {
            // Each name becomes {"user":{"name":name}}, the same shape the constructor reads
            // reviewers from.
            array.add(JsonUtils.getElementJson("user", JsonUtils.getElementJson("name", name)));
        }
        return array;
    }

    /**
     * A branch reference of this repository.
     */
    protected static JSONObject getRef(RemoteRepository repository, String branch) {
        // A branch without the refs/ prefix gets refs/heads/. For example, "main" becomes
        // "refs/heads/main", while "refs/tags/v1" is kept as is.
        JSONObject ref = JsonUtils.getElementJson("id", branch.startsWith("refs/") ? branch : "refs/heads/" + branch);
        JSONObject repositoryJson = JsonUtils.getElementJson("slug", repository.getSlug());
        // The repository is identified by its slug plus a nested project key.
        repositoryJson.put("project", JsonUtils.getElementJson("key", repository.getProject()));
        ref.put("repository", repositoryJson);
        return ref;
    }

    public static JSONObject getAddJson(RemoteRepository repository, String title, String description, String fromBranch,
            String toBranch, String reviewerCsv) {
        JSONObject json = JsonUtils.getElementJson("title", title);
        json.put("description", description);
        // Both refs use the same repository, so the body describes a pull request between two
        // branches of one repository.
        json.put("fromRef", getRef(repository, fromBranch));
        json.put("toRef", getRef(repository, toBranch));
        // Reviewers use the same user/name shape as getUpdateJson.
        json.put("reviewers", getReviewerArray(CsvUtilities.csvDataAsListWithSingleQuote(reviewerCsv)));
        return json;
    }

    public String getRequest() {
        return getRequest(repository, getId());
    }

    /**
     * An action on the pull request (merge, decline); a null version uses the one read.
     */
    public String getRequest(String action, Integer version) {
        // Action "merge" with version 3 gives "<repository
        // request>/pull-requests/<id>/merge?version=3". A null version falls back to the text of
        // the read version.
        return getRequest() + "/" + action + "?version=" + (version == null ? JsonUtils.getString(json, "version") : version);
    }

    public static String getRequest(RemoteRepository repository, long id) {
        // For example, id 42 appends "/pull-requests/42" to the repository's request path.
        return getRequestBase(repository) + "/" + id;
    }

    public static String getRequestBase(RemoteRepository repository) {
        return repository.getRequest() + "/pull-requests";
    }

    protected String getDate(String key, String dateFormat) {
        // Only a numeric value is formatted, read as a long through a new DateFormatHelper on each
        // call. A missing or non-numeric value gives an empty string.
        return json.get(key) instanceof Number ? new DateFormatHelper(dateFormat, null).getLongDateAsString(JsonUtils.getLong(json, key)) : "";
    }

    public String getFormattedOutput(String dateFormat) {
        StringBuilder msg = new StringBuilder();
        PrettyUtils.appendLine(msg, "Id", getIdString());
        PrettyUtils.appendLine(msg, "Name", getName());
        PrettyUtils.appendLine(msg, "Description", JsonUtils.getString(json, "description"));
        PrettyUtils.appendLine(msg, "State", JsonUtils.getString(json, "state"));
        PrettyUtils.appendLine(msg, "From", JsonUtils.getString(json, "fromRef", "displayId"));
        PrettyUtils.appendLine(msg, "To", JsonUtils.getString(json, "toRef", "displayId"));
        PrettyUtils.appendLine(msg, "Author", JsonUtils.getString(json, "author", "user", "name"));
        // Reviewers come from the field, so names set by setReviewers show here before any update.
        PrettyUtils.appendLine(msg, "Reviewers", CliUtils.listToSeparatedString(reviewers));
        PrettyUtils.appendLine(msg, "Created", getDate("createdDate", dateFormat));
        PrettyUtils.appendLine(msg, "Updated", getDate("updatedDate", dateFormat));
        PrettyUtils.appendLine(msg, "URL", getUrl());
        return msg.toString();
    }

    public static String getCsvHeader() {
        // The column order must match appendCsv. Description appears in the formatted output only,
        // not in the CSV.
        return "\"Id\",\"Name\",\"State\",\"From\",\"To\",\"Author\",\"Reviewers\",\"Created\",\"Updated\",\"URL\"";
    }

    public void appendCsv(StringBuilder msg, String dateFormat) {
        CliUtils.appendDoubleQuoteStringWithComma(msg, getIdString());
        CliUtils.appendDoubleQuoteStringWithComma(msg, getName());
        CliUtils.appendDoubleQuoteStringWithComma(msg, JsonUtils.getString(json, "state"));
        CliUtils.appendDoubleQuoteStringWithComma(msg, JsonUtils.getString(json, "fromRef", "displayId"));
        CliUtils.appendDoubleQuoteStringWithComma(msg, JsonUtils.getString(json, "toRef", "displayId"));
        CliUtils.appendDoubleQuoteStringWithComma(msg, JsonUtils.getString(json, "author", "user", "name"));
        CliUtils.appendDoubleQuoteStringWithComma(msg, CliUtils.listToSeparatedString(reviewers));
        CliUtils.appendDoubleQuoteStringWithComma(msg, getDate("createdDate", dateFormat));
        CliUtils.appendDoubleQuoteStringWithComma(msg, getDate("updatedDate", dateFormat));
        // The last column has no trailing comma, and the newline ends the row inside this method.
        CliUtils.appendDoubleQuoteString(msg, getUrl());
        msg.append('\n');
    }

    @Override
    public void setReplacementVariables(Map<String, String> replace) {
        // The repository's variables are put first, then the three pull request keys. pullRequest
        // holds the title.
        repository.setReplacementVariables(replace);
        replace.put("pullRequest", getName());
        replace.put("pullRequestId", getIdString());
        replace.put("pullRequestUrl", getUrl());
    }
}
